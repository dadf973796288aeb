package app.ui;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.dalraria.appex.R;

/**
 * Offers to copy the device serial; confirmed tells the dismiss listener whether to copy.
 */
public class CopyPromptDialog extends Dialog {
    public boolean confirmed;

    public CopyPromptDialog(Context context, String text) {
        super(context, R.style.custom_dialog);
        setContentView(R.layout.dlg_copy_prompt);
        ((TextView) findViewById(R.id.copy_text)).setText(text);
        findViewById(R.id.copy_btn_copy).setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // Set before dismiss() so the dismiss listener reads it.
                confirmed = true;
                dismiss();
            }
        });
        findViewById(R.id.copy_btn_cancel).setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                dismiss();
            }
        });
    }
}
