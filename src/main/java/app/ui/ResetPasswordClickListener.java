package app.ui;

import android.view.View;

import app.text.TextHelper;
import app.ui.util.LogUtil;
import app.ui.util.LoginManager;
import app.ui.util.ToastUtil;

import com.dalraria.ResetPasswordActivity;
import com.dalraria.appex.R;

/**
 * Submits a password reset with the verification code for the selected mode, phone or mailbox. It
 * stops early while a request is loading, while submitting is disabled, or when the code is not
 * six characters long.
 */
public class ResetPasswordClickListener implements View.OnClickListener {
    public final ResetPasswordActivity activity;

    public ResetPasswordClickListener(ResetPasswordActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        // The loading state started below ignores repeated taps until the request finishes.
        if (activity.submitButton.loading) {
            return;
        }
        if (!activity.submitEnabled) {
            LogUtil.d("the reset password button is not clickable");
            return;
        }
        String password = TextHelper.trimmedText(activity.passwordInput);
        boolean phoneMode = activity.isPhoneMode();
        String code = phoneMode
            ? TextHelper.trimmedText(activity.authCodePhoneInput)
            : TextHelper.trimmedText(activity.authCodeMailInput);
        // Only exact length is checked: "12345" and "1234567" are both rejected, and any six
        // characters pass.
        if (code.length() != 6) {
            ToastUtil.showResToast(activity, R.string.invalid_auth);
            return;
        }
        // Loading starts only after every check has passed, so a rejected tap never leaves the
        // button spinning.
        activity.submitButton.startLoading();
        LoginManager loginManager = new LoginManager(activity.getApplicationContext());
        // Phone mode sends the phone number with true, the phone middle token and the phone fail
        // count; mail mode sends the mailbox with false and the mail token and count.
        if (phoneMode) {
            loginManager.resetPassword(
                activity.url,
                activity.phone,
                true,
                activity.customerId,
                activity.username,
                password,
                code,
                activity.phoneMiddleToken,
                activity.phoneFailCount,
                activity.messageHandler
            );
        } else {
            loginManager.resetPassword(
                activity.url,
                activity.mailbox,
                false,
                activity.customerId,
                activity.username,
                password,
                code,
                activity.mailboxMiddleToken,
                activity.mailFailCount,
                activity.messageHandler
            );
        }
    }
}
