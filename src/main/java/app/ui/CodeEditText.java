package app.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;

/**
 * Code field of the verification dialog; setEditContent puts back text kept across a rebuild.
 */
public class CodeEditText extends EditText {

    public CodeEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setEditContent(String content) {
        setText(content);
        setSelection(getText().length());
    }
}
