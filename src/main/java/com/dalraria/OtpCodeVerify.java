/*
 * onCreate copies the sign-in state from the intent extras into the public fields and wires the
 * button to verify, so those fields are set before any verify call. verify checks the code
 * locally, posts it with the middle token on a new thread and hands the reply or the I/O error
 * back to the UI thread. There onVerifyAnswer either returns the refusal to the caller or saves
 * the login. The button is disabled for the whole round trip and enabled again on every outcome.
 */
package com.dalraria;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import app.text.TextHelper;
import app.ui.AppFlags;
import app.ui.util.LoginManager;
import app.ui.util.ToastUtil;

import com.dalraria.appex.R;
import com.dalraria.util.DeviceUtil;
import com.dalraria.util.PreferenceUtil;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.util.HashMap;

/**
 * One-time password second factor: trades the authenticator code for the token (/otp/verify).
 * Success saves the login as LoginActivity.onAuthResult does and opens the main screen; a refusal
 * returns RESULT_OK with the server text in "content".
 */
public class OtpCodeVerify extends BaseActivity {
    /**
     * Passed in by the screen that opened this one and sent with the code in each verify request.
     */
    public String otpMiddleToken;
    public String user;
    /**
     * Only used to build the saved user info, where a null or empty value is stored as "*****".
     */
    public String password;
    public String url;
    public String customerId;
    public EditText codeInput;
    public View verifyButton;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_signin_otp);
        Intent intent = getIntent();
        otpMiddleToken = intent.getStringExtra("otpMiddleToken");
        user = intent.getStringExtra("user");
        password = intent.getStringExtra("password");
        url = intent.getStringExtra("url");
        customerId = intent.getStringExtra("customerId");
        String account = user;
        // With an identity provider the label reads e.g. "user1 (sso)"; without one it shows just
        // the user name.
        if (intent.hasExtra("identityProvider")) {
            account = user + " (" + intent.getStringExtra("identityProvider") + ")";
        }
        ((TextView) findViewById(R.id.signin_otp_account)).setText(getString(R.string.signin_otp_account, account));
        codeInput = findViewById(R.id.signin_otp_code);
        verifyButton = findViewById(R.id.signin_otp_verify);
        verifyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                verify();
            }
        });
    }

    public final void verify() {
        String code = TextHelper.trimmedText(codeInput);
        // The trimmed code must be exactly six characters: "12345" or "1234567" shows the
        // invalid_auth toast and sends nothing.
        if (code.length() != 6) {
            ToastUtil.showToast(this, R.string.invalid_auth);
            return;
        }
        // Blocks a second tap from posting twice while the request runs.
        verifyButton.setEnabled(false);
        final JSONObject body = new JSONObject();
        try {
            body.put("otpMiddleToken", otpMiddleToken);
            body.put("code", code);
        } catch (JSONException e) {
            // Cannot happen for string values.
        }
        final LoginManager loginManager = new LoginManager(getApplicationContext());
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // The post blocks, so it stays off the UI thread; the result is posted back
                    // because only the UI thread may touch the views.
                    final LoginManager.Reply reply = loginManager.post(LoginManager.sibling(url, "otp/verify"), body, null);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            onVerifyAnswer(reply);
                        }
                    });
                } catch (final IOException e) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            verifyButton.setEnabled(true);
                            ToastUtil.showToast(OtpCodeVerify.this, LoginManager.errorText(e));
                        }
                    });
                }
            }
        }).start();
    }

    private void onVerifyAnswer(LoginManager.Reply reply) {
        verifyButton.setEnabled(true);
        // Any non-200 status, e.g. 401, closes this screen and leaves the caller to show the
        // refusal text.
        if (reply.status != 200) {
            Intent intent = new Intent();
            intent.putExtra("content", LoginManager.refusalText(reply.body));
            setResult(Activity.RESULT_OK, intent);
            finish();
            return;
        }
        try {
            JSONObject jsonObject = new JSONObject(reply.body);
            HashMap<String, String> usrInfo = new HashMap<String, String>();
            // A missing flag counts as allowed; a present one is stored as "1" or "0".
            if (jsonObject.has("allowChangePass")) {
                usrInfo.put("allowChangePass", jsonObject.getBoolean("allowChangePass") ? "1" : "0");
            } else {
                usrInfo.put("allowChangePass", "1");
            }
            usrInfo.put("USERNAME", user);
            usrInfo.put("PASSWORD", (password == null || password.isEmpty()) ? "*****" : password);
            usrInfo.put("CUSTOMERID", customerId);
            usrInfo.put("AUTHURL", url);
            // If the token is absent, getString throws before saveUserInfo, so nothing is saved;
            // the screen stays open with the button enabled for a retry.
            usrInfo.put("TOKEN", jsonObject.getString(LoginManager.TOKEN_HEADER));
            usrInfo.put("SN", DeviceUtil.getSn(this));
            // LoginActivity set OUTERAUTH before opening this screen.
            usrInfo.put("OUTERAUTH", PreferenceUtil.getValue("OUTERAUTH", "0"));
            PreferenceUtil.saveUserInfo(usrInfo);
        } catch (JSONException e) {
            ToastUtil.showToast(this, R.string.error_3008_parse_json);
            return;
        }
        // The login screen is closed so it does not remain beneath the main screen.
        if (LoginActivity.sLoginActivity != null) {
            LoginActivity.sLoginActivity.finish();
        }
        Intent mainIntent = new Intent();
        if (AppFlags.appexFlag) {
            mainIntent.setClass(getApplicationContext(), AppexMainActivity.class);
        } else {
            mainIntent.setClass(getApplicationContext(), MainActivity.class);
        }
        startActivity(mainIntent);
        finish();
    }
}
