/*
 * Copies the given text to the clipboard when the copy prompt is dismissed after a confirmation,
 * then always hands control back to the activity.
 */
package app.ui;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;

import com.dalraria.BaseMainActivity;

public class ClipboardDismissListener implements DialogInterface.OnDismissListener {
    public final BaseMainActivity activity;
    public final String textToCopy;

    public ClipboardDismissListener(BaseMainActivity activity, String textToCopy) {
        this.activity = activity;
        this.textToCopy = textToCopy;
    }

    public void onDismiss(DialogInterface dialogInterface) {
        // The cast expects this listener to be attached only to a CopyPromptDialog; confirmed is
        // false after a cancel, so nothing is copied then.
        if (((CopyPromptDialog)dialogInterface).confirmed) {
            ClipboardManager clipboardManager = (ClipboardManager)activity.getSystemService(Context.CLIPBOARD_SERVICE);
            if (clipboardManager != null) {
                clipboardManager.setPrimaryClip(ClipData.newPlainText("Label", textToCopy));
            }
        }
        // Runs whether or not text was copied, so the activity hears about every dismissal.
        activity.onCopyDialogDismissed();
    }
}
