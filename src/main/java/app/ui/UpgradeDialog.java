package app.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import app.ui.callback.ActionCallback;

import com.dalraria.appex.R;

/**
 * Offers the new version: "download" opens downloadUrl in the browser, "later" (not offered when
 * the upgrade is forced) closes it. fromLogin (true on the login screen) changes nothing here.
 */
public class UpgradeDialog extends Dialog {

    public UpgradeDialog(final Activity activity, boolean fromLogin, boolean force, String des, String newVersion,
                         final String downloadUrl, final ActionCallback callback) {
        super(activity, R.style.custom_dialog);
        this.setContentView(R.layout.dlg_signin_upgrade);
        ((TextView) this.findViewById(R.id.signin_upgrade_version))
                .setText(activity.getString(R.string.signin_upgrade_version, newVersion));
        ((TextView) this.findViewById(R.id.signin_upgrade_des)).setText(des);
        Button later = (Button) this.findViewById(R.id.signin_upgrade_later);
        ((Button) this.findViewById(R.id.signin_upgrade_download)).setOnClickListener(new View.OnClickListener() {

            public void onClick(View view) {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(downloadUrl));
                activity.startActivity(intent);
                UpgradeDialog.this.dismiss();
                if (callback != null) {
                    callback.onAction();
                }
            }
        });
        later.setOnClickListener(new View.OnClickListener() {

            public void onClick(View view) {
                UpgradeDialog.this.dismiss();
            }
        });
        if (force) {
            later.setVisibility(View.GONE);
        }
        // A forced upgrade cannot be closed with Back either.
        this.setCancelable(!force);
        this.setCanceledOnTouchOutside(false);
    }
}
