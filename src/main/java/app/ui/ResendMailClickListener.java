package app.ui;

import android.view.View;

import app.ui.util.LoginManager;

import com.dalraria.ResetPasswordActivity;

/**
 * Sends the verification code to the mailbox, using the mailbox token and false.
 */
public class ResendMailClickListener implements View.OnClickListener {
    public final ResetPasswordActivity activity;

    public ResendMailClickListener(ResetPasswordActivity activity) {
        this.activity = activity;
    }

    public void onClick(View view) {
        LoginManager loginManager = new LoginManager(activity.getApplicationContext());
        // The mail send-code control is made unclickable before the request starts.
        ResetPasswordActivity.refreshSendCode(activity, false, false);
        loginManager.sendAuthCode(activity.url, activity.customerId, activity.username, activity.mailbox, false, activity.mailboxMiddleToken, activity.messageHandler, true);
    }
}
