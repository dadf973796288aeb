/*
 * Validates the new-password field of the reset screen after each edit and records the result in
 * the activity. It updates the clear button, passwordValid and the error text, calls
 * validatePasswords after a non-empty entry, and always ends with updateSubmitButton. Validation
 * uses the server's regex rules when hasNewPwdRule is set and otherwise only a length limit. The
 * input is trimmed first, so leading and trailing spaces never count.
 */
package app.ui;

import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;

import app.text.TextHelper;
import app.ui.model.PwdRuleItem;

import com.dalraria.ResetPasswordActivity;
import com.dalraria.appex.R;

import java.util.ArrayList;
import java.util.regex.Pattern;

public class PasswordTextWatcher implements TextWatcher {
    public final ResetPasswordActivity activity;

    public PasswordTextWatcher(ResetPasswordActivity activity) {
        this.activity = activity;
    }

    public void afterTextChanged(Editable editable) {
        ResetPasswordActivity resetPasswordActivity = this.activity;
        String s = TextHelper.trimmedText(resetPasswordActivity.passwordInput);
        // The clear button is visible only while the trimmed text is non-empty; a field holding
        // only spaces hides it.
        if (TextUtils.isEmpty(s)) {
            resetPasswordActivity.clearPassword.setVisibility(View.GONE);
        } else {
            resetPasswordActivity.clearPassword.setVisibility(View.VISIBLE);
        }
        if (!TextUtils.isEmpty(s)) {
            if (resetPasswordActivity.hasNewPwdRule) {
                // Rules are checked in order. Each rule that matches marks the password valid, and
                // the first rule that does not match marks it invalid, shows that rule's client
                // name and stops. With an empty rule list, passwordValid keeps its previous value.
                ArrayList<PwdRuleItem> arrayList = resetPasswordActivity.pwdRule.getRuleArr();
                for (int i = 0; i < arrayList.size(); ++i) {
                    PwdRuleItem pwdRuleItem = arrayList.get(i);
                    if (Pattern.matches(pwdRuleItem.getPwdRegularStr(), s)) {
                        resetPasswordActivity.passwordValid = true;
                        resetPasswordActivity.showPasswordError(false, "");
                        continue;
                    }
                    resetPasswordActivity.passwordValid = false;
                    resetPasswordActivity.showPasswordError(true, pwdRuleItem.getClientName());
                    break;
                }
            } else {
                // Without rules, only length counts: a 64-character password passes and a
                // 65-character one fails.
                resetPasswordActivity.passwordValid = s.length() <= 64;
                if (resetPasswordActivity.passwordValid) {
                    resetPasswordActivity.showPasswordError(false, "");
                } else {
                    resetPasswordActivity.passwordValid = false;
                    resetPasswordActivity.showPasswordError(true, resetPasswordActivity.getResources().getString(R.string.error_3006_invalid_password));
                }
            }
            // Runs after this field's verdict is stored, so validatePasswords sees the current
            // passwordValid.
            resetPasswordActivity.validatePasswords();
        } else {
            resetPasswordActivity.passwordValid = false;
            resetPasswordActivity.showPasswordError(true, resetPasswordActivity.getResources().getString(R.string.enter_pwd));
        }
        // Runs on every branch, so the submit button always reflects the latest field state.
        resetPasswordActivity.updateSubmitButton();
    }

    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }
}
