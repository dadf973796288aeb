package app.ui;

import app.ui.util.ToastUtil;

import com.dalraria.LoginActivity;
import com.dalraria.appex.R;

/**
 * Posted 30 s after a login request starts; when it runs the request took too long.
 */
public class LoginTimeoutRunnable implements Runnable {
    public final LoginActivity activity;

    public LoginTimeoutRunnable(LoginActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        activity.setButtonsLoading(true);
        ToastUtil.showToast(activity, R.string.error_3001_conn_timeout);
    }
}
