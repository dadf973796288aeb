/*
 * Shows the bind instructions in a dialog with the custom dialog style; the close image button is
 * its only wired control and dismisses it.
 */
package app.ui;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.ImageButton;

import com.dalraria.appex.R;

public class BindInstructionDialog extends Dialog {
    public BindInstructionDialog(Context context) {
        super(context, R.style.custom_dialog);
        this.setContentView(R.layout.dlg_bind_instru);
        ImageButton imageButton = (ImageButton)this.findViewById(R.id.image_close);
        imageButton.setOnClickListener(new View.OnClickListener(){

            public void onClick(View view) {
                BindInstructionDialog.this.dismiss();
            }
        });
    }

}
