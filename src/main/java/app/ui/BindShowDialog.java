/*
 * Shows the username and the device serial from DeviceUtil.getSn in a non-cancelable dialog. Any
 * of the three buttons dismisses it, and only the confirm button sets confirmed first. Code
 * watching the dismissal reads confirmed to tell a confirmation from a cancel or close.
 */
package app.ui;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import com.dalraria.appex.R;
import com.dalraria.util.DeviceUtil;

public class BindShowDialog extends Dialog {
    /**
     * Starts false and only the confirm button sets it, so a dismissal listener sees true for
     * confirm and false for cancel or close.
     */
    public boolean confirmed;

    public BindShowDialog(Context context, String username) {
        super(context, R.style.custom_dialog);
        this.setContentView(R.layout.dlg_bind_show);
        TextView usernameView = (TextView)this.findViewById(R.id.usernameInfo);
        TextView deviceIdView = (TextView)this.findViewById(R.id.deviceIdInfo);
        Button confirmButton = (Button)this.findViewById(R.id.btnConfirmCopy);
        Button cancelButton = (Button)this.findViewById(R.id.btnCancel);
        ImageButton closeButton = (ImageButton)this.findViewById(R.id.image_close);
        usernameView.setText(context.getString(R.string.username) + ":" + username);
        deviceIdView.setText(context.getString(R.string.device_id) + ":" + DeviceUtil.getSn(context));
        // Back and outside taps cannot close the dialog, so every dismissal passes through one of
        // the three buttons below.
        this.setCancelable(false);
        confirmButton.setOnClickListener(new View.OnClickListener(){

            public void onClick(View view) {
                BindShowDialog.this.confirmed = true;
                BindShowDialog.this.dismiss();
            }
        });
        cancelButton.setOnClickListener(new View.OnClickListener(){

            public void onClick(View view) {
                BindShowDialog.this.dismiss();
            }
        });
        closeButton.setOnClickListener(new View.OnClickListener(){

            public void onClick(View view) {
                BindShowDialog.this.dismiss();
            }
        });
    }

}
