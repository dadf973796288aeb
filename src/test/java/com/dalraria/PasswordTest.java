/*
 * Covers password reset and change against the stub server. forgotPassword goes from login through
 * the verification info screen to the reset screen, and returns the intent it started; later tests
 * build ResetPasswordActivity from that intent. The reset tests check the extras passed on, codes
 * sent by phone and mail, wrong and right codes, and the live rule tips. The last test starts from
 * a 401 on the main screen, changes the password and then meets a refused token.
 */
package com.dalraria;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import app.ui.ChangePassPromptDialog;
import app.ui.MessageDialog;
import app.ui.model.PwdRule;

import com.dalraria.appex.R;
import com.dalraria.util.PreferenceUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class PasswordTest extends StubTestSupport {

    private static void type(Activity activity, int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
    }

    private static String text(Activity activity, int id) {
        // Reads a field's current text as a plain string.
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** The login screen's forgot-password link up to the reset screen's intent. */
    private Intent forgotPassword() throws Exception {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // Customer 1234 is entered and continued. The forgot-password link is awaited rather than
        // clicked at once, since it turns visible later.
        login.mCustomerField.setText("1234");
        login.mContinueButton.performClick();
        await(() -> login.mForgetPasswordTextView.getVisibility() == View.VISIBLE);
        login.mForgetPasswordTextView.performClick();
        Intent info = awaitStarted(VerificationInfoActivity.class);
        VerificationInfoActivity activity = Robolectric.buildActivity(VerificationInfoActivity.class, info).setup().get();
        activity.usernameInput.setText("alice");
        activity.nextButton.performClick();
        // The reset intent is kept for the caller; the reset screen itself is not built here.
        Intent reset = awaitStarted(ResetPasswordActivity.class);
        // A result carrying content text is handed back to the verification screen, which shows
        // that text as a toast.
        Intent back = new Intent().putExtra("content", "1043 wrong code");
        shadowOf(activity).receiveResult(reset, Activity.RESULT_OK, back);
        assertEquals("1043 wrong code", toast());
        return reset;
    }

    @Test
    public void forgottenPasswordOpensTheResetScreen() throws Exception {
        startServer("--forget", "ENABLE");
        Intent reset = forgotPassword();
        // These are the extras from the forgot flow: the customer, the auth URL from the server's
        // base, the masked phone, and a rule set holding two rules.
        assertEquals("1234", reset.getStringExtra("customerId"));
        assertEquals(server.baseUrl() + "/auth", reset.getStringExtra("url"));
        assertEquals("138****1234", reset.getStringExtra("phone"));
        assertEquals(2, ((PwdRule) reset.getSerializableExtra("pwdRule")).getRuleArr().size());
    }

    @Test
    public void resetByPhoneAndMail() throws Exception {
        startServer("--forget", "ENABLE");
        ResetPasswordActivity activity = Robolectric.buildActivity(ResetPasswordActivity.class, forgotPassword())
                .setup().get();
        // Once a phone code is sent, the send button stops being clickable.
        activity.sendCodePhone.performClick();
        await(() -> toast().equals(app().getString(R.string.sms_password_ok)));
        assertFalse(activity.sendCodePhone.isClickable());
        // Switching the verify type leaves phone mode, so the mail code button and field are used
        // next.
        activity.verifyUseType.performClick();
        assertFalse(activity.isPhoneMode());
        activity.sendCodeMail.performClick();
        await(() -> toast().equals(app().getString(R.string.email_password_ok)));

        activity.passwordInput.setText("abcdefg1");
        activity.password2Input.setText("abcdefg1");
        // The code is chosen so it cannot match: 111111 when the real one is 000000, otherwise
        // 000000. The screen finishes with a result whose content carries 1043.
        activity.authCodeMailInput.setText("000000".equals(server.lastResetCode()) ? "111111" : "000000");
        activity.submitButton.performClick();
        await(activity::isFinishing);
        assertTrue(shadowOf(activity).getResultIntent().getStringExtra("content").contains("1043"));

        // This builds a new screen from the same intent, and the type switch is clicked again
        // before the mail code is sent.
        activity = Robolectric.buildActivity(ResetPasswordActivity.class, activity.getIntent()).setup().get();
        activity.verifyUseType.performClick();
        // The last code is saved so the await can tell when a new one has been issued.
        String used = server.lastResetCode();
        activity.sendCodeMail.performClick();
        await(() -> !used.equals(server.lastResetCode()));
        activity.passwordInput.setText("abcdefg1");
        activity.password2Input.setText("abcdefg1");
        activity.authCodeMailInput.setText(server.lastResetCode());
        activity.submitButton.performClick();
        // The right code changes the server password. Dismissing the success dialog returns to
        // login with a ChangePass extra.
        await(() -> ShadowDialog.getLatestDialog() instanceof MessageDialog);
        assertEquals("abcdefg1", server.password());
        ShadowDialog.getLatestDialog().dismiss();
        Intent login = awaitStarted(LoginActivity.class);
        assertTrue(login.hasExtra("ChangePass"));
    }

    @Test
    public void newPasswordRulesMatchAndCodeLength() throws Exception {
        startServer("--forget", "ENABLE");
        Intent reset = forgotPassword();
        ResetPasswordActivity activity = Robolectric.buildActivity(ResetPasswordActivity.class, reset).setup().get();
        // Tips follow the rules in order: too short first, then a missing digit. abcdefg1 meets
        // both and hides the tips.
        activity.passwordInput.setText("abc");
        assertEquals("At least 8 characters", activity.passwordTips.getText().toString());
        activity.passwordInput.setText("abcdefgh");
        assertEquals("At least one digit", activity.passwordTips.getText().toString());
        activity.passwordInput.setText("abcdefg1");
        assertEquals(View.GONE, activity.passwordTips.getVisibility());
        activity.password2Input.setText("abcdefg2");
        assertEquals("The passwords differ", activity.password2Tips.getText().toString());
        // Uses a five-digit code. Submit stays off while the passwords differ and turns on once
        // they match, yet the click is refused with invalid_auth.
        activity.authCodePhoneInput.setText("12345");
        assertFalse(activity.submitEnabled);
        activity.password2Input.setText("abcdefg1");
        assertTrue(activity.submitEnabled);
        activity.submitButton.performClick();
        assertEquals(app().getString(R.string.invalid_auth), toast());

        // Without pwdRule a length limit still applies: 65 characters show error_3006, and 64
        // pass.
        reset.removeExtra("pwdRule");
        activity = Robolectric.buildActivity(ResetPasswordActivity.class, reset).setup().get();
        activity.passwordInput.setText(new String(new char[65]).replace('\0', 'a'));
        assertEquals(app().getString(R.string.error_3006_invalid_password), activity.passwordTips.getText().toString());
        activity.passwordInput.setText(new String(new char[64]).replace('\0', 'a'));
        assertEquals(View.GONE, activity.passwordTips.getVisibility());
    }

    @Test
    public void passwordChangeAfterTheServerAsksForIt() throws Exception {
        startServer();
        PreferenceUtil.setValue("CUSTOMERID", "1234");
        PreferenceUtil.setValue("AUTHURL", server.baseUrl() + "/auth");
        PreferenceUtil.setValue("TOKEN", server.issueToken());
        AppexMainActivity main = Robolectric.buildActivity(AppexMainActivity.class).setup().get();
        // A 401 with a password-expired message raises the change-password prompt, whose confirm
        // button opens ChangePasswordActivity.
        main.onAuthFailure(401, "401 password expired");
        await(() -> ShadowDialog.getLatestDialog() instanceof ChangePassPromptDialog);
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_change_pass_sure).performClick();
        Intent intent = awaitStarted(ChangePasswordActivity.class);
        ChangePasswordActivity activity = Robolectric.buildActivity(ChangePasswordActivity.class, intent).setup().get();

        // With a wrong old password, the old password tip shows and submit is enabled again for
        // another try.
        activity.oldPasswordInput.setText("wrong");
        activity.newPasswordInput.setText("newpass1");
        activity.confirmPasswordInput.setText("newpass1");
        activity.submitButton.performClick();
        await(() -> activity.oldPasswordTips.getVisibility() == View.VISIBLE && activity.submitButton.isEnabled());

        // A 502 from the server toasts signin_server_moved and also re-enables submit.
        server.set("{\"failPassword\":502}");
        activity.submitButton.performClick();
        await(() -> toast().equals(app().getString(R.string.signin_server_moved)) && activity.submitButton.isEnabled());

        // The right old password, secret, changes the server password and clears the new password
        // field. The stored PASSWORD follows and is awaited on its own.
        activity.oldPasswordInput.setText("secret");
        activity.submitButton.performClick();
        await(() -> "newpass1".equals(server.password()) && text(activity, R.id.new_password).isEmpty());
        await(() -> "newpass1".equals(PreferenceUtil.getValue("PASSWORD", "")));

        // With a token the server refuses, the screen sends the user to the main screen with
        // InvalidToken 1. The main screen built from that intent passes InvalidToken on to login.
        PreferenceUtil.setValue("TOKEN", "refused");
        activity.newPasswordInput.setText("newpass2");
        activity.confirmPasswordInput.setText("newpass2");
        activity.submitButton.performClick();
        Intent back = awaitStarted(AppexMainActivity.class);
        assertEquals("1", back.getStringExtra("InvalidToken"));
        Robolectric.buildActivity(AppexMainActivity.class, back).setup();
        assertTrue(awaitStarted(LoginActivity.class).hasExtra("InvalidToken"));
    }
}
