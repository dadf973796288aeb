package app.ui;

import android.view.View;

import com.dalraria.ResetPasswordActivity;

/**
 * Switches the reset screen between phone and mail verification, and recomputes the submit button
 * for the new mode.
 */
public class ToggleVerifyModeClickListener implements View.OnClickListener {
    public final ResetPasswordActivity activity;

    public ToggleVerifyModeClickListener(ResetPasswordActivity activity) {
        this.activity = activity;
    }

    public void onClick(View view) {
        if (ResetPasswordActivity.checkPhoneMode(activity)) {
            activity.switchVerifyMode(false, false);
        } else {
            activity.switchVerifyMode(true, false);
        }
        // Submission depends on which code field is active, so it is re-evaluated after every
        // switch.
        activity.updateSubmitButton();
    }
}
