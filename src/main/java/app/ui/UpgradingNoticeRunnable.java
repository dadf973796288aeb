package app.ui;

import app.ui.util.ToastUtil;

import com.dalraria.BaseActivity;
import com.dalraria.appex.R;

/**
 * When the activity is still active, shows the system-upgrading toast and then calls
 * handleSystemUpgrade; a finishing activity gets neither.
 */
public class UpgradingNoticeRunnable
implements Runnable {
    public final BaseActivity activity;

    public UpgradingNoticeRunnable(BaseActivity baseActivity) {
        this.activity = baseActivity;
    }

    public void run() {
        if (!this.activity.isFinishing()) {
            ToastUtil.showTextToast(this.activity, this.activity.getResources().getString(R.string.error_3052_system_upgrading));
            this.activity.handleSystemUpgrade();
        }
    }
}
