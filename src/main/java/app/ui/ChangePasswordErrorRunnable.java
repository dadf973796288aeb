package app.ui;

import android.content.Intent;

import app.ui.auth.ErrorCode;
import app.ui.state.ChangePassState;
import app.ui.util.ToastUtil;

import com.dalraria.AppexMainActivity;
import com.dalraria.ChangePasswordActivity;
import com.dalraria.MainActivity;
import com.dalraria.appex.R;
import com.dalraria.util.PreferenceUtil;

import java.util.HashMap;

/**
 * Acts on the outcome code of a password change once it runs; posting it to the UI thread is left
 * to its caller.
 */
public class ChangePasswordErrorRunnable implements Runnable {
    public final ChangePasswordActivity activity;
    public final int errorCode;
    public final String errorMessage;

    public ChangePasswordErrorRunnable(ChangePasswordActivity activity, int errorCode, String errorMessage) {
        this.activity = activity;
        this.errorCode = errorCode;
        this.errorMessage = errorMessage;
    }

    public void run() {
        // Only code 502 keeps the submit button disabled, because that branch starts a reconnect
        // and another submission would overlap it.
        if (errorCode != 502) {
            activity.submitButton.setEnabled(true);
        }
        if (errorCode != 200) {
            // The pending flag is cleared on every outcome except 200.
            ChangePassState.pending = false;
        }
        // On 200 the three password fields are emptied and the password error is hidden.
        if (errorCode == 200) {
            activity.oldPasswordInput.setText("");
            activity.newPasswordInput.setText("");
            activity.confirmPasswordInput.setText("");
            ChangePasswordActivity.showPasswordError(activity, false);
        } else if (errorCode == ErrorCode.TIMEOUT.getValue().intValue()) {
            ToastUtil.showResToast(activity, R.string.error_3001_conn_timeout);
        } else if (errorCode == ErrorCode.UNKNOWNHOST.getValue().intValue()) {
            ToastUtil.showResToast(activity, R.string.error_3018_cannot_resolve);
        } else if (errorCode == 502) {
            HashMap<String, String> cache = PreferenceUtil.getUserInfo();
            // Missing cache entries become empty strings, so reconnect always receives non-null
            // arguments.
            String customerId = cache.containsKey("CUSTOMERID") ? cache.get("CUSTOMERID") : "";
            String authUrl = cache.containsKey("AUTHURL") ? cache.get("AUTHURL") : "";
            activity.authHelper.reconnect(customerId, authUrl, activity);
        } else {
            // A message containing "401" and "password" flags the password; any other "401" sends
            // the user to the main screen with InvalidToken "1" and closes this activity. A null
            // message, like any message without "401", reaches the text toast.
            if (errorMessage != null && errorMessage.contains("401")) {
                if (errorMessage.contains("password")) {
                    ChangePasswordActivity.showPasswordError(activity, true);
                } else {
                    Intent intent = new Intent();
                    if (AppFlags.appexFlag) {
                        intent.setClass(activity.getApplicationContext(), AppexMainActivity.class);
                    } else {
                        intent.setClass(activity.getApplicationContext(), MainActivity.class);
                    }
                    intent.putExtra("InvalidToken", "1");
                    activity.startActivity(intent);
                    activity.finish();
                }
            } else {
                ToastUtil.showTextToast(activity, errorMessage);
            }
        }
    }
}
