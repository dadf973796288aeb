/*
 * Replaces any open upgrade notice with a new one built from the notice data. It shows the notice
 * unless the activity is finishing and hands system upgrades to handleSystemUpgrade. When the
 * notice closes, a checked dontRemind stores the notice id under ORCH_UPGRADE_NOTICE_ID. The field
 * upgradeNoticeDialog is cleared only if it still holds the dialog being dismissed.
 */
package app.ui;

import android.content.DialogInterface;
import android.view.WindowManager;

import app.ui.model.UpgradeNotice;
import app.ui.util.LogUtil;

import com.dalraria.BaseActivity;
import com.dalraria.appex.R;
import com.dalraria.util.PreferenceUtil;

public class UpgradeNoticeRunnable
implements Runnable {
    public final BaseActivity baseActivity;
    public final UpgradeNotice dialogInfo;
    public final boolean systemUpgrading;

    public UpgradeNoticeRunnable(BaseActivity baseActivity, UpgradeNotice notice, boolean systemUpgrading) {
        this.baseActivity = baseActivity;
        this.dialogInfo = notice;
        this.systemUpgrading = systemUpgrading;
    }

    public void run() {
        // A visible older notice is dismissed first, so at most one notice is on screen.
        if (this.baseActivity.upgradeNoticeDialog != null && this.baseActivity.upgradeNoticeDialog.isShowing()) {
            this.baseActivity.upgradeNoticeDialog.dismiss();
        }
        this.baseActivity.upgradeNoticeDialog = new UpgradeNoticeDialog(this.baseActivity, this.dialogInfo, this.systemUpgrading);
        if (!this.baseActivity.isFinishing()) {
            try {
                this.baseActivity.upgradeNoticeDialog.show();
            }
            catch (WindowManager.BadTokenException badTokenException) {
                LogUtil.e(this.baseActivity.getString(R.string.prompt_dlg_error) + badTokenException.getMessage());
            }
            // Runs even if show failed with a bad token; only a finishing activity skips it.
            if (this.systemUpgrading) {
                this.baseActivity.handleSystemUpgrade();
            }
        }
        // Attached even when the dialog was not shown, so it fires only after a real dismissal.
        this.baseActivity.upgradeNoticeDialog.setOnDismissListener(new DialogInterface.OnDismissListener(){

            public void onDismiss(DialogInterface dialogInterface) {
                // The stored id lets later checks recognise a notice the user asked not to see
                // again.
                if (((UpgradeNoticeDialog)dialogInterface).dontRemind) {
                    PreferenceUtil.setValue("ORCH_UPGRADE_NOTICE_ID", UpgradeNoticeRunnable.this.dialogInfo.getId());
                }
                // Cleared so the next run finds no dialog to dismiss.
                // A newer notice that already replaced this one keeps its field.
                if (UpgradeNoticeRunnable.this.baseActivity.upgradeNoticeDialog == dialogInterface) {
                    UpgradeNoticeRunnable.this.baseActivity.upgradeNoticeDialog = null;
                }
            }
        });
    }

}
