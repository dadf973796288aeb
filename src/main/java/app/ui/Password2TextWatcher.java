package app.ui;

import android.text.Editable;
import android.text.TextWatcher;

import com.dalraria.ResetPasswordActivity;

/**
 * Re-checks the confirmation against the new password on every edit of the confirmation field.
 */
public class Password2TextWatcher implements TextWatcher {
    public final ResetPasswordActivity activity;

    public Password2TextWatcher(ResetPasswordActivity activity) {
        this.activity = activity;
    }

    public void afterTextChanged(Editable editable) {
        ResetPasswordActivity.onPasswordChanged(activity);
    }

    public void beforeTextChanged(CharSequence charSequence, int n, int n2, int n3) {
    }

    public void onTextChanged(CharSequence charSequence, int n, int n2, int n3) {
    }
}
