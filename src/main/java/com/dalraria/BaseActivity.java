package com.dalraria;

import android.app.Activity;
import android.app.Dialog;

import androidx.appcompat.app.AppCompatActivity;

import app.ui.model.UpgradeNotice;


/**
 * Base of the app's screens: holds the dialogs that can pop up over any screen and posts them to
 * the UI thread.
 */
public class BaseActivity extends AppCompatActivity {
    /**
     * Whether an app screen is in the foreground; LoginActivity keeps it.
     */
    public static boolean isForeground;
    public Dialog changePassDialog;
    public Dialog diagnosisDialog;
    public Dialog upgradeNoticeDialog;

    /**
     * May be called from a worker thread.
     */
    public void showDiagnosisResult(boolean isNetNormal, boolean hasDiagnosed, Activity activity) {
        throw new UnsupportedOperationException("Diagnosis: collect, report, zip and upload");
    }

    /**
     * Tells the user the password must be changed; closing the prompt opens the change screen.
     */
    public void showChangePassDialog(Activity activity) {
        throw new UnsupportedOperationException("Forgotten and changed passwords");
    }

    public static void onChangePassPromptDismissed(BaseActivity baseActivity, Activity activity) {
        throw new UnsupportedOperationException("Forgotten and changed passwords");
    }

    /**
     * Shows the notice unless the user asked not to be reminded of this id; a notice that the
     * system is upgrading is always shown.
     */
    public void showUpgradeNotice(UpgradeNotice notice, boolean systemUpgrading) {
        throw new UnsupportedOperationException("Drawer screens, customer logo, upgrades and notices");
    }

    /**
     * The server is upgrading (error 3052) and sent no notice text.
     */
    public void showUpgradingNotice() {
        throw new UnsupportedOperationException("Drawer screens, customer logo, upgrades and notices");
    }

    /**
     * While the system upgrades the tunnel cannot work, so its service is stopped.
     */
    public void handleSystemUpgrade() {
        throw new UnsupportedOperationException("Drawer screens, customer logo, upgrades and notices");
    }
}
