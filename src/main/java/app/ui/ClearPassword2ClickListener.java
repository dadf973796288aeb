package app.ui;

import android.view.View;

import com.dalraria.ResetPasswordActivity;

/**
 * Clears the second password field of the reset screen when clicked.
 */
public class ClearPassword2ClickListener implements View.OnClickListener {
    public final ResetPasswordActivity activity;

    public ClearPassword2ClickListener(ResetPasswordActivity activity) {
        this.activity = activity;
    }

    public void onClick(View view) {
        activity.password2Input.setText("");
    }
}
