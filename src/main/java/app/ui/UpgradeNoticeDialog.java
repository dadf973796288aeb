package app.ui;

import android.app.Dialog;
import android.view.View;
import android.widget.TextView;

import app.ui.model.UpgradeNotice;

import com.dalraria.BaseActivity;
import com.dalraria.appex.R;

/**
 * Shows a server notice. dontRemind tells the dismiss listener whether the user asked not to
 * see this notice again.
 */
public class UpgradeNoticeDialog extends Dialog {
    public boolean dontRemind;

    /**
     * systemUpgrading marks a notice that the system is upgrading; it is shown every time, so it
     * has no "don't remind me" button.
     */
    public UpgradeNoticeDialog(BaseActivity activity, UpgradeNotice notice, boolean systemUpgrading) {
        super(activity, R.style.custom_dialog);
        setContentView(R.layout.dlg_upgrade_notice);
        ((TextView) findViewById(R.id.notice_text)).setText(notice.getText());
        View dontRemindButton = findViewById(R.id.notice_btn_dont_remind);
        if (systemUpgrading) {
            dontRemindButton.setVisibility(View.GONE);
        }
        dontRemindButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // Set before dismiss() so the dismiss listener reads it.
                dontRemind = true;
                dismiss();
            }
        });
        findViewById(R.id.notice_btn_ok).setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                dismiss();
            }
        });
    }
}
