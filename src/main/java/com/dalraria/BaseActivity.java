package com.dalraria;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.MenuItem;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import app.ui.ChangePassDialogRunnable;
import app.ui.DiagnosisDialogRunnable;
import app.ui.UpgradeNoticeDialog;
import app.ui.UpgradeNoticeRunnable;
import app.ui.UpgradingNoticeRunnable;
import app.ui.model.UpgradeNotice;

import com.dalraria.appex.R;
import com.dalraria.service.RttService;
import com.dalraria.util.PreferenceUtil;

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
    public UpgradeNoticeDialog upgradeNoticeDialog;

    /**
     * May be called from a worker thread.
     */
    public void showDiagnosisResult(boolean isNetNormal, boolean hasDiagnosed, Activity activity) {
        runOnUiThread(new DiagnosisDialogRunnable(this, activity, isNetNormal, hasDiagnosed));
    }

    /**
     * Tells the user the password must be changed; closing the prompt opens the change screen.
     */
    public void showChangePassDialog(Activity activity) {
        runOnUiThread(new ChangePassDialogRunnable(this, activity));
    }

    public static void onChangePassPromptDismissed(BaseActivity baseActivity, Activity activity) {
        Intent intent = new Intent(activity, ChangePasswordActivity.class);
        activity.startActivity(intent);
    }

    /**
     * Shows the notice unless the user asked not to be reminded of this id; a notice that the
     * system is upgrading is always shown.
     */
    public void showUpgradeNotice(UpgradeNotice notice, boolean systemUpgrading) {
        if (!systemUpgrading && notice.getId().equals(PreferenceUtil.getValue("ORCH_UPGRADE_NOTICE_ID", ""))) {
            return;
        }
        runOnUiThread(new UpgradeNoticeRunnable(this, notice, systemUpgrading));
    }

    /**
     * The server is upgrading (error 3052) and sent no notice text.
     */
    public void showUpgradingNotice() {
        runOnUiThread(new UpgradingNoticeRunnable(this));
    }

    /**
     * While the system upgrades the tunnel cannot work, so its service is stopped.
     */
    public void handleSystemUpgrade() {
        stopService(new Intent(this, RttService.class));
    }

    /**
     * For the screens opened from another one: the layout's Toolbar (id toolbar) becomes the
     * action bar, with an Up arrow and no title.
     */
    public void showUpToolbar() {
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowTitleEnabled(false);
        }
    }

    /**
     * Up closes the screen.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (android.R.id.home == item.getItemId()) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
