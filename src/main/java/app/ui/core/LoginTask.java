/*
 * Runnable that completes a browser sign-in. It parses the redirect URI and reports an error
 * result to LoginActivity when the state differs from the one LoginManager stored or no code came
 * back. Otherwise it clears the stored state and calls LoginManager.connect with the code, the
 * state and the saved token.
 */
package app.ui.core;

import android.net.Uri;

import app.ui.auth.AuthType;
import app.ui.auth.ErrorCode;
import app.ui.util.LoginManager;

import com.dalraria.LoginActivity;
import com.dalraria.util.DeviceUtil;
import com.dalraria.util.PreferenceUtil;

/**
 * Finishes the browser sign-in: reads code and state from the redirect
 * (com.dalraria://oauth2?code=..&state=..) and exchanges the code for the token.
 */
public class LoginTask implements Runnable {
    public final LoginManager loginManager;
    public final LoginActivity activity;
    public final String customerId;
    public final String redirectUri;

    public LoginTask(LoginManager loginManager, LoginActivity activity, String customerId, String redirectUri) {
        this.loginManager = loginManager;
        this.activity = activity;
        this.customerId = customerId;
        this.redirectUri = redirectUri;
    }

    @Override
    public void run() {
        Uri uri = Uri.parse(redirectUri);
        String code = uri.getQueryParameter("code");
        String state = uri.getQueryParameter("state");
        String sn = DeviceUtil.getSn(activity);
        // The state is checked first, so a redirect with a wrong or missing state is refused even
        // if it carries a code.
        if (state == null || !state.equals(loginManager.oauthState)) {
            activity.onAuthResult(AuthType.OAUTH2, ErrorCode.INVALID_STATE_PARAM.getValue(), customerId, "", "",
                    loginManager.oauthUrl, "", sn);
        } else if (code == null || code.isEmpty()) {
            activity.onAuthResult(AuthType.OAUTH2, ErrorCode.NO_RESULT_RETURN_BROWSER.getValue(), customerId, "", "",
                    loginManager.oauthUrl, "", sn);
        } else {
            // A state is good for one redirect only.
            loginManager.oauthState = null;
            // Username and password are passed empty. The code and state go along with the saved
            // TOKEN preference, or "" when none is stored.
            loginManager.connect(customerId, "", "", loginManager.oauthUrl, PreferenceUtil.getValue("TOKEN", ""),
                    activity, code, state, false, activity.mUiStyle, true, activity, activity);
        }
    }
}
