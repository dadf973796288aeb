package app.ui;

import android.content.DialogInterface;
import android.content.Intent;

import com.dalraria.LoginActivity;
import com.dalraria.ResetPasswordActivity;
import com.dalraria.util.PreferenceUtil;

/**
 * When the dismissed dialog closes, clears the saved login with
 * PreferenceUtil.clearLoginInfo(true) and replaces the reset screen with the login screen. The
 * login screen receives the extra ChangePass "1".
 */
public class LoginRedirectListener implements DialogInterface.OnDismissListener {
    public final ResetPasswordActivity activity;

    public LoginRedirectListener(ResetPasswordActivity activity) {
        this.activity = activity;
    }

    public void onDismiss(DialogInterface dialogInterface) {
        // Login data is cleared before the navigation, so the login screen starts without the old
        // session.
        PreferenceUtil.clearLoginInfo(true);
        Intent intent = new Intent();
        intent.putExtra("ChangePass", "1");
        intent.setClass(activity.getApplicationContext(), LoginActivity.class);
        activity.startActivity(intent);
        activity.finish();
    }
}
