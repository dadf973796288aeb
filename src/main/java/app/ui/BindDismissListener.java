/*
 * Reacts to a BindShowDialog closing. Only when the user confirmed it does this put the bind
 * address and device serial on the clipboard and then show BindInstructionDialog over the login
 * screen.
 */
package app.ui;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;

import com.dalraria.LoginActivity;

/**
 * Dismiss listener for a BindShowDialog: on confirm copies the bind address and the device serial,
 * then explains what to do with them.
 */
public class BindDismissListener implements DialogInterface.OnDismissListener {
    public final LoginActivity activity;
    public final String uri;
    public final String sn;

    public BindDismissListener(LoginActivity activity, String uri, String sn) {
        this.activity = activity;
        this.uri = uri;
        this.sn = sn;
    }

    public void onDismiss(DialogInterface dialogInterface) {
        // The cast holds only while this listener is attached to a BindShowDialog. Closing that
        // dialog without confirming does nothing.
        if (((BindShowDialog) dialogInterface).confirmed) {
            ClipboardManager clipboardManager = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
            if (clipboardManager != null) {
                // The clipboard text is the address and the serial on two lines.
                clipboardManager.setPrimaryClip(ClipData.newPlainText("Label", uri + "\n" + sn));
            }
            // The instruction dialog is shown only while the activity is not finishing.
            if (!activity.isFinishing()) {
                new BindInstructionDialog(activity).show();
            }
        }
    }
}
