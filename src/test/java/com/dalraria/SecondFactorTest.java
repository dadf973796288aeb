/*
 * Signs in through each second factor the stub server can demand: SMS code, OTP key, browser
 * redirect and device binding. Tests store a user with saveUser and then build LoginActivity,
 * which signs in with those values and shows that factor's dialog or screen. Wrong codes are
 * picked so they never equal the server's real one. Each success is confirmed by the server
 * accepting the stored token. The browser helpers share the static sIsLoginCalledFromBrowser flag
 * and the queue of started activities.
 */
package com.dalraria;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.widget.TextView;

import app.ui.BindInstructionDialog;
import app.ui.BindShowDialog;
import app.ui.VerificationDialog;
import app.ui.auth.UiStyle;
import app.ui.util.LoginManager;

import com.dalraria.appex.R;
import com.dalraria.util.DeviceUtil;
import com.dalraria.util.PreferenceUtil;

import java.net.HttpURLConnection;
import java.net.URL;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class SecondFactorTest extends StubTestSupport {

    private static void saveUser() {
        PreferenceUtil.setValue("CUSTOMERID", "1234");
        PreferenceUtil.setValue("USERNAME", "alice");
        PreferenceUtil.setValue("PASSWORD", "secret");
    }

    @Test
    public void smsCodeSignsIn() throws Exception {
        startServer("--factor", "sms");
        saveUser();
        ActivityController<LoginActivity> controller = Robolectric.buildActivity(LoginActivity.class).setup();
        LoginActivity activity = controller.get();
        // Waits for both the dialog and its countdown; while the countdown exists, the send button
        // is unclickable and gray.
        await(() -> activity.mVericationDlg != null && activity.mVericationDlg.countdown != null);
        VerificationDialog dialog = activity.mVericationDlg;
        assertTrue(((TextView) dialog.findViewById(R.id.signin_verify_phone)).getText().toString().contains("138****1234"));
        assertFalse(dialog.sendCodeButton.isClickable());
        assertEquals(Color.GRAY, dialog.sendCodeButton.getCurrentTextColor());

        // The code differs from the server's SMS code: 111111 if that is 000000, else 000000. The
        // refusal toast contains 1043.
        dialog.codeInput.setText(server.lastSmsCode().equals("000000") ? "111111" : "000000");
        dialog.findViewById(R.id.signin_verify_ok).performClick();
        await(() -> toast().contains("1043"));

        // Pausing and resuming rebuild the dialog as a new object. It keeps the typed code and the
        // disabled send button.
        controller.pause().resume();
        VerificationDialog rebuilt = activity.mVericationDlg;
        assertNotSame(dialog, rebuilt);
        assertEquals(dialog.codeInput.getText().toString(), rebuilt.codeInput.getText().toString());
        assertFalse(rebuilt.sendCodeButton.isClickable());

        // The real code signs in: the main screen starts, the stored token is valid on the server,
        // and mOtpDlgOpened ends false.
        rebuilt.codeInput.setText(server.lastSmsCode());
        rebuilt.findViewById(R.id.signin_verify_ok).performClick();
        awaitStarted(AppexMainActivity.class);
        assertTrue(server.tokenValid(PreferenceUtil.getValue("TOKEN", "")));
        assertFalse(activity.mOtpDlgOpened);
    }

    @Test
    public void otpCodeSignsInOrIsRefused() throws Exception {
        startServer("--factor", "otpkey");
        saveUser();
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // The OTP factor opens OtpActivity, whose key field shows the otpkey extra.
        Intent otp = awaitStarted(OtpActivity.class);
        OtpActivity activity = Robolectric.buildActivity(OtpActivity.class, otp).setup().get();
        assertEquals(otp.getStringExtra("otpkey"),
                ((TextView) activity.findViewById(R.id.signin_otp_key)).getText().toString());

        ((TextView) activity.findViewById(R.id.signin_otp_code)).setText("000000".equals(server.currentOtp()) ? "111111" : "000000");
        // The code typed just above is chosen to differ from currentOtp. The screen then finishes
        // with RESULT_OK and a refusal intent.
        activity.findViewById(R.id.signin_otp_verify).performClick();
        await(activity::isFinishing);
        Intent refusal = shadowOf(activity).getResultIntent();
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        // The refusal is handed to the login screen with request code 10001. Login toasts its
        // content and clears the saved password.
        login.onActivityResult(10001, Activity.RESULT_OK, refusal);
        assertEquals(refusal.getStringExtra("content"), toast());
        assertEquals("", PreferenceUtil.getValue("PASSWORD", ""));

        // OtpCodeVerify, built from the same intent, accepts the current code, and the sign-in
        // also finishes the login screen.
        OtpCodeVerify verify = Robolectric.buildActivity(OtpCodeVerify.class, otp).setup().get();
        ((TextView) verify.findViewById(R.id.signin_otp_code)).setText(server.currentOtp());
        verify.findViewById(R.id.signin_otp_verify).performClick();
        awaitStarted(AppexMainActivity.class);
        assertTrue(server.tokenValid(PreferenceUtil.getValue("TOKEN", "")));
        assertTrue(login.isFinishing());
    }

    private static LoginActivity openBrowserSignIn(ActivityController<LoginActivity> controller) throws Exception {
        // Reaches the mixed third-party layout, entering the customer id first if the customer
        // layout is showing. The wait also requires neither button to be loading before the login
        // click.
        LoginActivity activity = controller.get();
        if (activity.mUiStyle == UiStyle.CUSTOMER_UI) {
            activity.mCustomerField.setText("1234");
            activity.mContinueButton.performClick();
        }
        await(() -> activity.mUiStyle == UiStyle.MIX_THIRD_PART_UI && !activity.mLoginButton.loading
                && !activity.mContinueButton.loading);
        activity.mLoginButton.performClick();
        // The static flag is the sign that login has handed off to the browser.
        await(() -> LoginActivity.sIsLoginCalledFromBrowser);
        return activity;
    }

    private static Intent browserIntent() {
        Intent intent;
        // Skips started intents until one has ACTION_VIEW, consuming the skipped ones. An
        // ACTION_VIEW intent must have been started, or the loop reaches a null intent.
        do {
            intent = shadowOf(app()).getNextStartedActivity();
        } while (!Intent.ACTION_VIEW.equals(intent.getAction()));
        return intent;
    }

    @Test
    public void browserSignInReturnsThroughTheRedirect() throws Exception {
        startServer("--login-type", "MIXED");
        ActivityController<LoginActivity> controller = Robolectric.buildActivity(LoginActivity.class).setup();
        openBrowserSignIn(controller);
        await(() -> toast().equals(app().getString(R.string.open_browser_prompt)));
        // Opens the browser URL directly with redirects off, so the server answers 302. Its
        // Location is delivered to the login screen as a new VIEW intent, which completes sign-in
        // and stores OUTERAUTH 1.
        HttpURLConnection browser = (HttpURLConnection) new URL(browserIntent().getDataString()).openConnection();
        browser.setInstanceFollowRedirects(false);
        assertEquals(302, browser.getResponseCode());
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(browser.getHeaderField("Location"))));
        awaitStarted(AppexMainActivity.class);
        assertEquals("1", PreferenceUtil.getValue("OUTERAUTH", ""));
    }

    @Test
    public void browserRedirectErrors() throws Exception {
        startServer("--login-type", "MIXED");
        ActivityController<LoginActivity> controller = Robolectric.buildActivity(LoginActivity.class).setup();
        // Each case pairs a redirect query with the expected toast. STATE is replaced by that
        // round's state from the browser URL, so only the named part is wrong: a wrong state, no
        // code, or an unknown code.
        String[][] cases = {
            {"code=x&state=wrong", app().getString(R.string.error_3038_invalid_state_param)},
            {"state=STATE", app().getString(R.string.error_3029_auth_code_empty)},
            {"code=unknown&state=STATE", app().getString(R.string.error_3030_oauth_failed)},
        };
        for (String[] c : cases) {
            // The same controller is reused for every case, so each round first opens a new
            // browser sign-in.
            openBrowserSignIn(controller);
            String state = Uri.parse(browserIntent().getDataString()).getQueryParameter("state");
            controller.newIntent(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("com.dalraria://oauth2?" + c[0].replace("STATE", state))));
            await(() -> toast().equals(c[1]));
        }
    }

    @Test
    public void bindingCopiesTheAddressAndShowsTheSteps() throws Exception {
        startServer("--factor", "binding");
        saveUser();
        Robolectric.buildActivity(LoginActivity.class).setup();
        // The binding factor shows BindShowDialog, which holds the bind URL and the device serial.
        await(() -> ShadowDialog.getLatestDialog() instanceof BindShowDialog);
        BindShowDialog dialog = (BindShowDialog) ShadowDialog.getLatestDialog();
        String sn = DeviceUtil.getSn(app());
        assertTrue(((TextView) dialog.findViewById(R.id.usernameInfo)).getText().toString()
                .contains(LoginManager.buildBindUrl()));
        assertTrue(((TextView) dialog.findViewById(R.id.deviceIdInfo)).getText().toString().contains(sn));
        // Copy raises the instruction dialog and puts text holding both values on the clipboard.
        dialog.findViewById(R.id.btnConfirmCopy).performClick();
        await(() -> ShadowDialog.getLatestDialog() instanceof BindInstructionDialog);
        ClipboardManager clipboard = (ClipboardManager) app().getSystemService(Context.CLIPBOARD_SERVICE);
        String copied = clipboard.getPrimaryClip().getItemAt(0).getText().toString();
        assertTrue(copied.contains(LoginManager.buildBindUrl()) && copied.contains(sn));
    }
}
