package com.dalraria;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;

import app.ui.PromptDialog;
import app.ui.UpgradeDialog;
import app.ui.auth.UiStyle;
import app.ui.params.ConnectParams;

import com.dalraria.appex.R;
import com.dalraria.util.PreferenceUtil;

import java.net.ServerSocket;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class SignInTest extends StubTestSupport {

    private static LoginActivity login() {
        return Robolectric.buildActivity(LoginActivity.class).setup().get();
    }

    private static Intent nextStarted() {
        return shadowOf(app()).getNextStartedActivity();
    }

    private static boolean started(Class<?> activity) {
        Intent intent = nextStarted();
        return intent != null && intent.getComponent() != null
                && intent.getComponent().getClassName().equals(activity.getName());
    }

    private static void saveUser(String password) {
        PreferenceUtil.setValue("CUSTOMERID", "1234");
        PreferenceUtil.setValue("USERNAME", "alice");
        PreferenceUtil.setValue("PASSWORD", password);
    }

    @Test
    public void firstStartAsksForThePrivacyPolicy() {
        LoginActivity activity = login();
        Intent privacy = nextStarted();
        assertEquals(PrivacyActivity.class.getName(), privacy.getComponent().getClassName());
        assertTrue(activity.isFinishing());
        PrivacyActivity policy = Robolectric.buildActivity(PrivacyActivity.class, privacy).setup().get();
        policy.findViewById(R.id.signin_privacy_accept).performClick();
        assertEquals("0", PreferenceUtil.getValue("FIRSTRUNNING", "1"));
        assertEquals("1", PreferenceUtil.getValue("ACCEPTPOLICY", "0"));
        Intent back = nextStarted();
        assertEquals(LoginActivity.class.getName(), back.getComponent().getClassName());
        assertTrue(back.hasExtra("privacyReturn"));
    }

    @Test
    public void customerAnswerSwitchesTheForm() throws Exception {
        startServer("--login-type", "ORCH", "--forget", "ENABLE");
        LoginActivity orch = login();
        orch.mCustomerField.setText("1234");
        orch.mContinueButton.performClick();
        await(() -> orch.mUiStyle == UiStyle.USERNAME_ONLY_UI);
        assertEquals(View.VISIBLE, orch.mPasswordField.getVisibility());
        assertEquals(View.VISIBLE, orch.mForgetPasswordTextView.getVisibility());

        server.set("{\"loginType\":\"MIXED\"}");
        LoginActivity mixed = login();
        mixed.mCustomerField.setText("1234");
        mixed.mContinueButton.performClick();
        await(() -> mixed.mUiStyle == UiStyle.MIX_THIRD_PART_UI);
        assertEquals(app().getString(R.string.sso), mixed.mLoginButton.getText().toString());
        assertEquals(View.VISIBLE, mixed.mSwitchButton.getVisibility());

        LoginActivity unknown = login();
        unknown.mCustomerField.setText("999");
        unknown.mContinueButton.performClick();
        await(() -> toast().contains("999"));
    }

    @Test
    public void customerIdChecks() {
        PreferenceUtil.setValue("FIRSTRUNNING", "0");
        LoginActivity activity = login();
        assertEquals(app().getString(R.string.error_3035_empty_customer_id), submit(activity, ""));
        for (String bad : new String[]{"12a", "0123", "12345678901", "4294967295", "-"}) {
            assertEquals(bad, app().getString(R.string.error_3004_invalid_customer), submit(activity, bad));
        }
    }

    private static String submit(LoginActivity activity, String customerId) {
        activity.mCustomerField.setText(customerId);
        activity.mContinueButton.performClick();
        assertFalse(activity.mContinueButton.loading);
        return toast();
    }

    @Test
    public void passwordSignInSavesTheUserAndOpensTheMainScreen() throws Exception {
        startServer();
        PreferenceUtil.setValue("CUSTOMERID", "1234");
        LoginActivity activity = login();
        activity.mUserNameField.setText("alice");
        activity.mPasswordField.setText("secret");
        activity.mLoginButton.performClick();
        await(() -> started(AppexMainActivity.class));
        assertTrue(server.tokenValid(PreferenceUtil.getValue("TOKEN", "")));
        assertEquals("secret", PreferenceUtil.getValue("PASSWORD", ""));
        assertEquals(server.baseUrl() + "/auth", PreferenceUtil.getValue("AUTHURL", ""));
    }

    @Test
    public void refusedSignInsTellWhy() throws Exception {
        startServer();
        saveUser("wrong");
        login();
        await(() -> toast().equals("1108 wrong user name or password"));
        assertEquals("", PreferenceUtil.getValue("PASSWORD", ""));

        server.set("{\"failLogin\":401,\"failMessage\":\"password expired\"}");
        LoginActivity expired = login();
        expired.mPasswordField.setText("secret");
        expired.mLoginButton.performClick();
        await(() -> toast().equals(app().getString(R.string.error_3027_orch_change_pass_sure)));

        try (ServerSocket closed = new ServerSocket(0)) {
            PreferenceUtil.setValue("ASSIGN_AUTH_URL", "http://127.0.0.1:" + closed.getLocalPort());
        }
        LoginActivity refused = login();
        refused.mPasswordField.setText("secret");
        refused.mLoginButton.performClick();
        await(() -> toast().equals(app().getString(R.string.error_3019_cannot_connect)));
    }

    @Test
    public void badGatewayAsksTheAssignServerAgain() throws Exception {
        startServer();
        server.set("{\"failLogin\":502}");
        saveUser("secret");
        login();
        await(() -> started(AppexMainActivity.class));
    }

    @Test
    public void silentServerTimesOutAfterThirtySeconds() throws Exception {
        try (ServerSocket silent = new ServerSocket(0)) {
            PreferenceUtil.setValue("FIRSTRUNNING", "0");
            PreferenceUtil.setValue("CUSTOMERID", "1234");
            LoginActivity activity = login();
            activity.setButtonsLoading(false);
            ConnectParams params = new ConnectParams();
            params.customerId = "1234";
            params.userName = "alice";
            params.password = "secret";
            params.authUrl = "http://127.0.0.1:" + silent.getLocalPort() + "/auth";
            params.uiStyle = UiStyle.USERNAME_ONLY_UI;
            params.authListener = activity;
            params.promptListener = activity;
            params.resultListener = activity;
            activity.onPolicyUpdate(0, "1234", params.authUrl, false, "", "", "", false, params);
            shadowOf(Looper.getMainLooper()).idle();
            assertTrue(activity.mLoginButton.loading);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
            assertFalse(activity.mLoginButton.loading);
            assertEquals(app().getString(R.string.error_3001_conn_timeout), toast());
        }
    }

    @Test
    public void savedCredentialsSignInByThemselves() throws Exception {
        startServer();
        saveUser("secret");
        login();
        await(() -> started(AppexMainActivity.class));
    }

    @Test
    public void newerVersionsAreOffered() throws Exception {
        startServer("--version", "9.0.0", "--upgrade-all", "true");
        saveUser("secret");
        login();
        await(() -> ShadowDialog.getLatestDialog() instanceof UpgradeDialog);
        assertEquals("1", PreferenceUtil.getValue("SHOW_YELLOW_DOTS_IN_SIDEBAR", "0"));
        ShadowDialog.getLatestDialog().findViewById(R.id.signin_upgrade_download).performClick();
        Intent download = nextStarted();
        assertEquals(Intent.ACTION_VIEW, download.getAction());
        assertEquals(server.baseUrl() + "/download", download.getDataString());

        server.set("{\"upgradeAll\":false,\"minVersion\":\"9.0.0\"}");
        login();
        await(() -> ShadowDialog.getLatestDialog() instanceof PromptDialog);
        ShadowDialog.getLatestDialog().findViewById(R.id.signin_prompt_ok).performClick();
        await(() -> ShadowDialog.getLatestDialog() instanceof UpgradeDialog);
    }

    @Test
    public void signOutFromTheDrawer() throws Exception {
        startServer();
        saveUser("secret");
        String token = server.issueToken();
        PreferenceUtil.setValue("TOKEN", token);
        PreferenceUtil.setValue("AUTHURL", server.baseUrl() + "/auth");
        AppexMainActivity main = Robolectric.buildActivity(AppexMainActivity.class).setup().get();
        main.onNavigationItemSelected(new RoboMenuItem(R.id.nav_signout));
        Intent intent;
        do {
            intent = nextStarted();
        } while (!intent.getComponent().getClassName().equals(LoginActivity.class.getName()));
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class, intent).setup().get();
        await(() -> token.equals(server.lastSignoutToken()));
        assertEquals("", PreferenceUtil.getValue("TOKEN", ""));
        assertEquals(View.VISIBLE, activity.mPasswordField.getVisibility());
    }
}
