/*
 * Shows the result of a network diagnosis as two status lines, one for the network state and one
 * for whether the log was uploaded. The dialog closes through its OK button.
 */
package app.ui;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.widget.TextView;

import com.dalraria.appex.R;

/**
 * Result of a diagnosis: whether the network is normal and whether the log was uploaded.
 */
public class DiagnosisDialog extends Dialog {

    public DiagnosisDialog(Activity activity, boolean isNetNormal, boolean hasDiagnosed) {
        super(activity, R.style.custom_dialog);
        // The layout must be set before the findViewById lookups below, or they find no views.
        setContentView(R.layout.dlg_diagnosis);
        ((TextView) findViewById(R.id.diag_net_state)).setText(isNetNormal
                ? R.string.dlg_diag_net_normal : R.string.dlg_diag_net_abnormal);
        ((TextView) findViewById(R.id.diag_log_state)).setText(hasDiagnosed
                ? R.string.dlg_diag_log_uploaded : R.string.dlg_diag_log_not_uploaded);
        findViewById(R.id.diag_btn_ok).setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                dismiss();
            }
        });
    }
}
