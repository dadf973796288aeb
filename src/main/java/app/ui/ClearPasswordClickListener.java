package app.ui;

import android.view.View;

import com.dalraria.ResetPasswordActivity;

/**
 * Clears the first password field of the reset screen when clicked.
 */
public class ClearPasswordClickListener implements View.OnClickListener {
    public final ResetPasswordActivity activity;

    public ClearPasswordClickListener(ResetPasswordActivity activity) {
        this.activity = activity;
    }

    public void onClick(View view) {
        activity.passwordInput.setText("");
    }
}
