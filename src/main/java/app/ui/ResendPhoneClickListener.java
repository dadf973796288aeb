package app.ui;

import android.view.View;

import app.ui.util.LoginManager;

import com.dalraria.ResetPasswordActivity;

/**
 * Asks the server again for a phone verification code through LoginManager.sendAuthCode.
 */
public class ResendPhoneClickListener implements View.OnClickListener {
    public final ResetPasswordActivity activity;

    public ResendPhoneClickListener(ResetPasswordActivity activity) {
        this.activity = activity;
    }

    public void onClick(View view) {
        LoginManager loginManager = new LoginManager(activity.getApplicationContext());
        // The send-code control is refreshed before the request is made, so its state changes at
        // once while the request runs.
        ResetPasswordActivity.refreshSendCode(activity, false, true);
        loginManager.sendAuthCode(activity.url, activity.customerId, activity.username, activity.phone, true, activity.phoneMiddleToken, activity.messageHandler, true);
    }
}
