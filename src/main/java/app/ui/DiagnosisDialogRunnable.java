/*
 * Builds the diagnosis dialog from the network state and the diagnosed flag, widens it to 85% of
 * the screen, centers it and shows it. The change-password prompt takes precedence, because a
 * visible one makes this runnable return without creating a dialog. The new dialog is kept in
 * baseActivity.diagnosisDialog.
 */
package app.ui;

import android.app.Activity;
import android.view.Gravity;
import android.view.Window;
import android.view.WindowManager;

import app.ui.util.LogUtil;

import com.dalraria.BaseActivity;

public class DiagnosisDialogRunnable
implements Runnable {
    public final BaseActivity baseActivity;
    public final Activity dialogActivity;
    public final boolean hasDiagnosed;
    public final boolean isNetNormal;

    public DiagnosisDialogRunnable(BaseActivity baseActivity, Activity activity, boolean isNetNormal, boolean hasDiagnosed) {
        this.baseActivity = baseActivity;
        this.dialogActivity = activity;
        this.isNetNormal = isNetNormal;
        this.hasDiagnosed = hasDiagnosed;
    }

    @Override
    public void run() {
        // An open change-password prompt suppresses the diagnosis, and diagnosisDialog keeps
        // whatever value it held before.
        if (this.baseActivity.changePassDialog != null && this.baseActivity.changePassDialog.isShowing()) {
            LogUtil.d("The diagnostic results are not displayed because there is a password reset dialog");
            return;
        }
        this.baseActivity.diagnosisDialog = new DiagnosisDialog(this.dialogActivity, this.isNetNormal, this.hasDiagnosed);
        // Any exception from sizing or showing the window is logged, so a failed show leaves the
        // activity running.
        try {
            Window window = this.baseActivity.diagnosisDialog.getWindow();
            if (window != null) {
                WindowManager.LayoutParams layoutParams = window.getAttributes();
                // Dialog width is 85% of screen width, e.g. 1080 px gives 918 px.
                layoutParams.width = (int)(this.baseActivity.getResources().getDisplayMetrics().widthPixels * 0.85);
                window.setAttributes(layoutParams);
                window.setGravity(Gravity.CENTER);
            }
            if (this.baseActivity.diagnosisDialog != null) {
                this.baseActivity.diagnosisDialog.show();
            }
        }
        catch (Exception exception) {
            LogUtil.e("Diagnosis dialog: " + exception.getMessage());
        }
    }
}
