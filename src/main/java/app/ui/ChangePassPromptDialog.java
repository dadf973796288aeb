/*
 * Builds a single-button prompt whose title comes from a string resource id. The button dismisses
 * it, and outside taps do not, so closing it is a deliberate step.
 */
package app.ui;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.dalraria.appex.R;

/**
 * Simple prompt; titleRes is a string resource id used as the title.
 */
public class ChangePassPromptDialog extends Dialog {
    public ChangePassPromptDialog(Context context, int titleRes) {
        super(context, R.style.custom_dialog);
        this.setContentView(R.layout.dlg_changepass_prompt);
        ((TextView)this.findViewById(R.id.prompt_title_text)).setText(titleRes);
        ((Button)this.findViewById(R.id.btn_change_pass_sure)).setOnClickListener(new View.OnClickListener(){

            public void onClick(View view) {
                ChangePassPromptDialog.this.dismiss();
            }
        });
        // Back can still close the dialog; only taps outside its window are ignored.
        this.setCanceledOnTouchOutside(false);
    }

}
