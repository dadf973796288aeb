/*
 * Modal dialog that shows one string resource with an OK button that dismisses it. Unlike
 * PromptDialog it records no choice.
 */
package app.ui;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.dalraria.appex.R;

/**
 * A message with one OK button that closes it.
 */
public class MessageDialog extends Dialog {
    public MessageDialog(Context context, int messageResId) {
        super(context, R.style.custom_dialog);
        // The content view is set first so the message and button lookups below find their views.
        this.setContentView(R.layout.dlg_message);
        ((TextView)this.findViewById(R.id.message_text)).setText(messageResId);
        ((Button)this.findViewById(R.id.btn_message_ok)).setOnClickListener(new View.OnClickListener(){

            public void onClick(View view) {
                MessageDialog.this.dismiss();
            }
        });
    }

}
