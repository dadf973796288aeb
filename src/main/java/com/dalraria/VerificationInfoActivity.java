package com.dalraria;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import app.text.TextHelper;
import app.ui.model.PwdRule;
import app.ui.util.LoginManager;
import app.ui.util.ToastUtil;

import com.dalraria.appex.R;
import com.dalraria.util.PreferenceUtil;
import com.dalraria.view.LoadingButton;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;

/**
 * First step of "forgot password": the user names the account, the server answers where the code
 * can be sent, and ResetPasswordActivity takes over.
 */
public class VerificationInfoActivity extends BaseActivity {
    public static final int REQUEST_RESET = 1;

    public String customerId = "";
    public EditText usernameInput;
    public LoadingButton nextButton;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_verification_info);
        // LoginActivity passes the text of a TextView, so the extra is a CharSequence.
        CharSequence extra = getIntent().getCharSequenceExtra("customerId");
        if (extra != null) {
            customerId = extra.toString();
        }
        ((TextView) findViewById(R.id.verify_customer_id)).setText(customerId);
        usernameInput = findViewById(R.id.verify_username);
        nextButton = findViewById(R.id.verify_next);
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                next();
            }
        });

        showUpToolbar();
    }

    /**
     * Asks the server for the reset info of the typed user name on a worker thread.
     */
    public void next() {
        final String username = TextHelper.trimmedText(usernameInput);
        if (TextUtils.isEmpty(username)) {
            ToastUtil.showResToast(this, R.string.error_3005_invalid_username);
            return;
        }
        // The saved AUTHURL ends in "/auth"; the info call is its sibling "/password/info".
        final String authUrl = PreferenceUtil.getValue("AUTHURL", "");
        nextButton.startLoading();
        new Thread(new Runnable() {
            @Override
            public void run() {
                requestInfo(authUrl, username);
            }
        }).start();
    }

    /**
     * Runs on the worker thread; the answer is handled on the UI thread.
     */
    public void requestInfo(String authUrl, String username) {
        String error = null;
        Intent intent = null;
        try {
            JSONObject body = new JSONObject();
            body.put("customerId", customerId);
            LoginManager manager = new LoginManager(getApplicationContext());
            LoginManager.Reply reply = null;
            if (authUrl.isEmpty()) {
                // Not signed in on this device yet: the assign server names the login address.
                reply = manager.post(LoginManager.assignBase() + "/customer", body, null);
                if (reply.status == 200) {
                    authUrl = new JSONObject(reply.body).getString("authUrl");
                }
            }
            if (reply == null || reply.status == 200) {
                body.put("username", username);
                reply = manager.post(LoginManager.sibling(authUrl, "password/info"), body, null);
            }
            if (reply.status == 200) {
                JSONObject json = new JSONObject(reply.body);
                intent = new Intent(getApplicationContext(), ResetPasswordActivity.class);
                intent.putExtra("url", authUrl);
                intent.putExtra("customerId", customerId);
                intent.putExtra("username", username);
                intent.putExtra("phone", json.optString("phone"));
                intent.putExtra("mailbox", json.optString("mailbox"));
                intent.putExtra("phoneMiddleToken", json.optString("phoneMiddleToken"));
                intent.putExtra("mailboxMiddleToken", json.optString("mailboxMiddleToken"));
                JSONObject rule = json.optJSONObject("pwdRule");
                if (rule != null) {
                    intent.putExtra("pwdRule", PwdRule.fromJson(rule));
                }
            } else {
                error = LoginManager.refusalText(reply.body);
            }
        } catch (IOException e) {
            error = getString(LoginManager.errorText(e));
        } catch (JSONException e) {
            error = getString(R.string.error_3008_parse_json);
        }
        final String message = error;
        final Intent resetIntent = intent;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                nextButton.stopLoading();
                if (resetIntent != null) {
                    startActivityForResult(resetIntent, REQUEST_RESET);
                } else {
                    ToastUtil.showText(VerificationInfoActivity.this, message);
                }
            }
        });
    }

    /**
     * ResetPasswordActivity returns the server text when the reset cannot go on.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_RESET && resultCode == Activity.RESULT_OK && data != null
                && data.hasExtra("content")) {
            ToastUtil.showText(this, data.getStringExtra("content"));
        }
    }
}
