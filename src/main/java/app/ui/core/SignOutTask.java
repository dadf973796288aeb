/*
 * Posts this device's uuid as JSON to signoutUrl, authorised by the token, and only logs the
 * outcome. Neither an error status nor a failure is reported back to the caller.
 */
package app.ui.core;

import app.ui.util.LogUtil;
import app.ui.util.LoginManager;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;

/**
 * Tells the server that this device signed out: POST <base>/signout {uuid} with the token.
 */
public class SignOutTask implements Runnable {
    public final LoginManager loginManager;
    public final String signoutUrl;
    public final String token;
    public final String uuid;

    public SignOutTask(LoginManager loginManager, String signoutUrl, String token, String uuid) {
        this.loginManager = loginManager;
        this.signoutUrl = signoutUrl;
        this.token = token;
        this.uuid = uuid;
    }

    @Override
    public void run() {
        try {
            JSONObject body = new JSONObject();
            body.put("uuid", uuid);
            LoginManager.Reply reply = loginManager.post(signoutUrl, body, token);
            // Any status, error statuses included, is only logged.
            LogUtil.info("Sign out: " + reply.status);
        } catch (IOException | JSONException e) {
            LogUtil.error("Sign out failed: " + e);
        }
    }
}
