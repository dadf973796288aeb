/*
 * Text watcher on the phone verification-code field that has ResetPasswordActivity re-check the
 * submit button after every edit.
 */
package app.ui;

import android.text.Editable;
import android.text.TextWatcher;

import com.dalraria.ResetPasswordActivity;

/**
 * Refreshes the submit button when the phone code is edited.
 */
public class AuthCodePhoneTextWatcher implements TextWatcher {
    public final ResetPasswordActivity activity;

    public AuthCodePhoneTextWatcher(ResetPasswordActivity activity) {
        this.activity = activity;
    }

    public void afterTextChanged(Editable editable) {
        // This runs after the Editable already holds the new text, so the check sees the current
        // code.
        ResetPasswordActivity.updateSubmitState(activity);
    }

    public void beforeTextChanged(CharSequence charSequence, int n, int n2, int n3) {
    }

    public void onTextChanged(CharSequence charSequence, int n, int n2, int n3) {
    }
}
