package com.dalraria;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import app.text.TextHelper;
import app.ui.ChangePasswordErrorRunnable;
import app.ui.state.ChangePassState;
import app.ui.util.LoginManager;
import app.ui.util.ToastUtil;

import com.dalraria.appex.R;
import com.dalraria.util.PreferenceUtil;
import com.dalraria.view.LoadingButton;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;

/**
 * Screen for changing the password of the signed-in account. The answer is handled by
 * ChangePasswordErrorRunnable.
 */
public class ChangePasswordActivity extends BaseActivity {
    public EditText oldPasswordInput;
    public EditText newPasswordInput;
    public EditText confirmPasswordInput;
    public TextView oldPasswordTips;
    public LoadingButton submitButton;
    /**
     * Fetches the server address again when the change is answered with 502.
     */
    public LoginManager authHelper;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_change_password);
        authHelper = new LoginManager(getApplicationContext());
        oldPasswordInput = findViewById(R.id.old_password);
        oldPasswordTips = findViewById(R.id.old_password_tips);
        newPasswordInput = findViewById(R.id.new_password);
        confirmPasswordInput = findViewById(R.id.confirm_password);
        submitButton = findViewById(R.id.change_submit);
        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                submit();
            }
        });

        showUpToolbar();
    }

    /**
     * Shows or hides the "current password is wrong" error.
     */
    public static void showPasswordError(ChangePasswordActivity activity, boolean show) {
        if (show) {
            activity.oldPasswordInput.setBackgroundResource(R.drawable.rectangle_password_red);
            activity.oldPasswordTips.setVisibility(View.VISIBLE);
        } else {
            activity.oldPasswordInput.setBackgroundResource(R.drawable.rectangle_password);
            activity.oldPasswordTips.setVisibility(View.GONE);
        }
    }

    /**
     * The new password must be given twice alike; the change is then sent on a worker thread
     * with the button disabled until the answer comes.
     */
    public void submit() {
        final String oldPassword = TextHelper.trimmedText(oldPasswordInput);
        final String newPassword = TextHelper.trimmedText(newPasswordInput);
        if (TextUtils.isEmpty(newPassword)) {
            ToastUtil.showResToast(this, R.string.enter_pwd);
            return;
        }
        if (!newPassword.equals(TextHelper.trimmedText(confirmPasswordInput))) {
            ToastUtil.showResToast(this, R.string.IDS_PASSWORD_NOT_MATCH);
            return;
        }
        // The saved AUTHURL ends in "/auth"; the change call is its sibling "/password/change".
        final String authUrl = PreferenceUtil.getValue("AUTHURL", "");
        final String token = PreferenceUtil.getValue("TOKEN", "");
        submitButton.setEnabled(false);
        ChangePassState.pending = true;
        new Thread(new Runnable() {
            @Override
            public void run() {
                sendChange(authUrl, token, oldPassword, newPassword);
            }
        }).start();
    }

    /**
     * Runs on the worker thread. The code given to ChangePasswordErrorRunnable is the HTTP status,
     * or an ErrorCode value when no answer came; the message is the answer's body.
     */
    public void sendChange(String authUrl, String token, String oldPassword, String newPassword) {
        JSONObject body = new JSONObject();
        try {
            body.put("oldPassword", oldPassword);
            body.put("newPassword", newPassword);
        } catch (JSONException e) {
            // Cannot happen for string values.
        }
        int code;
        String message;
        try {
            LoginManager.Reply reply = authHelper.post(LoginManager.sibling(authUrl, "password/change"), body, token);
            code = reply.status;
            message = reply.body;
        } catch (IOException e) {
            code = LoginManager.errorCode(e);
            message = getString(LoginManager.errorText(e));
        }
        runOnUiThread(new ChangePasswordErrorRunnable(this, code, message));
        if (code == 200) {
            PreferenceUtil.setValue("PASSWORD", newPassword);
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    ToastUtil.showSuccess(ChangePasswordActivity.this, R.string.change_pass_ok);
                }
            });
        }
    }
}
