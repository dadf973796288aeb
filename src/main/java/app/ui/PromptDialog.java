/*
 * Two-button confirmation dialog showing a message from the caller. OK sets the public confirmed
 * flag and then dismisses, while Cancel only dismisses, so a dismiss listener tells the choice
 * apart by reading the flag.
 */
package app.ui;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.dalraria.appex.R;

/**
 * A message with OK and Cancel; confirmed tells dismiss listeners that OK was chosen.
 */
public class PromptDialog extends Dialog {
    /**
     * This stays false after Cancel and after Back, since only the OK handler sets it.
     */
    public boolean confirmed;

    public PromptDialog(Context context, String message) {
        super(context, R.style.custom_dialog);
        this.setContentView(R.layout.dlg_signin_prompt);
        ((TextView) this.findViewById(R.id.signin_prompt_text)).setText(message);
        ((Button) this.findViewById(R.id.signin_prompt_ok)).setOnClickListener(new View.OnClickListener() {

            public void onClick(View view) {
                // Set before dismiss() so listeners read true.
                PromptDialog.this.confirmed = true;
                PromptDialog.this.dismiss();
            }
        });
        ((Button) this.findViewById(R.id.signin_prompt_cancel)).setOnClickListener(new View.OnClickListener() {

            public void onClick(View view) {
                PromptDialog.this.dismiss();
            }
        });
        // Touching outside cannot close the dialog, so it ends only through a button or Back.
        this.setCanceledOnTouchOutside(false);
    }
}
