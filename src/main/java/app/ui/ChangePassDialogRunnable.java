/*
 * Replaces the activity's change-password prompt with a fresh one, sizes and centers its window,
 * and shows it unless the host activity is finishing. The dialog is stored in
 * baseActivity.changePassDialog, which DiagnosisDialogRunnable also checks before it shows
 * anything. When the prompt closes, control returns to BaseActivity.onChangePassPromptDismissed
 * with both activities.
 */
package app.ui;

import android.app.Activity;
import android.content.DialogInterface;
import android.view.Gravity;
import android.view.Window;
import android.view.WindowManager;

import app.ui.util.LogUtil;

import com.dalraria.BaseActivity;
import com.dalraria.appex.R;

public class ChangePassDialogRunnable
implements Runnable {
    public final BaseActivity baseActivity;
    public final Activity dialogActivity;

    public ChangePassDialogRunnable(BaseActivity baseActivity, Activity activity) {
        this.baseActivity = baseActivity;
        this.dialogActivity = activity;
    }

    public void run() {
        // A prompt that is still visible is dismissed first, so at most one prompt is on screen
        // and the field always points at the newest one.
        if (this.baseActivity.changePassDialog != null && this.baseActivity.changePassDialog.isShowing()) {
            this.baseActivity.changePassDialog.dismiss();
        }
        this.baseActivity.changePassDialog = new ChangePassPromptDialog(this.dialogActivity, R.string.orch_change_pass_sure);
        Window window = this.baseActivity.changePassDialog.getWindow();
        if (window != null) {
            WindowManager.LayoutParams layoutParams = window.getAttributes();
            // Width is 85% of the screen, height three fifths of that width.
            layoutParams.width = (int)(this.baseActivity.getResources().getDisplayMetrics().widthPixels * 0.85);
            // With a 1080 px wide screen the width is 918 px and the height is 918 * 3 / 5 = 550
            // px, since integer division drops the fraction.
            layoutParams.height = layoutParams.width * 3 / 5;
            window.setGravity(Gravity.CENTER);
            window.setAttributes(layoutParams);
        }
        // A window cannot be shown for a finishing activity, and a bad window token is logged
        // instead of crashing.
        if (!this.dialogActivity.isFinishing()) {
            try {
                this.baseActivity.changePassDialog.show();
            }
            catch (WindowManager.BadTokenException badTokenException) {
                LogUtil.e(this.baseActivity.getString(R.string.prompt_dlg_error) + badTokenException.getMessage());
            }
        }
        // The listener is attached after show and even when the dialog was never shown, so it only
        // fires once the prompt is actually dismissed.
        this.baseActivity.changePassDialog.setOnDismissListener(new DialogInterface.OnDismissListener(){

            public void onDismiss(DialogInterface dialogInterface) {
                BaseActivity.onChangePassPromptDismissed(ChangePassDialogRunnable.this.baseActivity, ChangePassDialogRunnable.this.dialogActivity);
            }
        });
    }
}
