package app.ui.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import app.text.TextHelper;
import app.ui.auth.AuthType;
import app.ui.auth.ErrorCode;
import app.ui.auth.UiStyle;
import app.ui.callback.AuthResultListener;
import app.ui.callback.LoginCallbacks;
import app.ui.callback.PromptListener;
import app.ui.params.ConnectParams;
import app.ui.upgrade.ServerListFetcher;

import com.dalraria.BaseActivity;
import com.dalraria.BuildConfig;
import com.dalraria.ChangePasswordActivity;
import com.dalraria.LoginActivity;
import com.dalraria.ResetPasswordActivity;
import com.dalraria.appex.R;
import com.dalraria.util.DeviceUtil;
import com.dalraria.util.PreferenceUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Requests of the login screen and of the password reset. Every request runs on a
 * new thread; results go to the listeners (which move to the UI thread themselves) or, for the
 * reset, to a Handler as message 12288.
 */
public class LoginManager {
    public static final String TOKEN_HEADER = "X-LW-AUTH-HEADER";
    /**
     * Bind address shown when a verification answer asks for device binding.
     */
    public static String bindUrl;
    private static String identityProvider = "";
    /**
     * Login address and device serial of the last login request, for buildBindUrl.
     */
    private static String lastAuthUrl = "";
    private static String lastSn = "";
    /**
     * The lowest client version the login server accepts, from the last version check.
     */
    private String minVersion = "";
    public Context context;
    /**
     * State and login address of the browser sign-in in progress, checked by LoginTask.
     */
    public String oauthState;
    public String oauthUrl;

    public LoginManager(Context context) {
        this.context = context;
    }

    /**
     * One HTTP answer: the status and the body text ("" when there is none).
     */
    public static class Reply {
        public final int status;
        public final String body;

        public Reply(int status, String body) {
            this.status = status;
            this.body = body;
        }
    }

    public static String getIdentityProvider() {
        return identityProvider;
    }

    /**
     * Address an administrator opens to bind this device: "<base>/bind?sn=<sn>".
     */
    public static String buildBindUrl() {
        return sibling(lastAuthUrl, "bind") + "?sn=" + lastSn;
    }

    /**
     * The call next to the login address: "http://h/auth" and "sms/send" give "http://h/sms/send".
     */
    public static String sibling(String authUrl, String name) {
        return authUrl.substring(0, authUrl.lastIndexOf('/') + 1) + name;
    }

    /**
     * Base of the assign server, from ASSIGN_AUTH_URL; a bare host gets https://.
     */
    public static String assignBase() {
        String base = PreferenceUtil.getValue("ASSIGN_AUTH_URL", BuildConfig.ASSIGN_AUTH_ORCH_URL);
        return base.contains("://") ? base : "https://" + base;
    }

    /**
     * ErrorCode value of a failed request.
     */
    public static int errorCode(IOException e) {
        if (e instanceof UnknownHostException) {
            return ErrorCode.UNKNOWNHOST.getValue();
        } else if (e instanceof ConnectException) {
            return ErrorCode.CONNECTERROR.getValue();
        } else if (e instanceof SocketTimeoutException) {
            return ErrorCode.TIMEOUT.getValue();
        }
        return ErrorCode.UNKNOWNERROR.getValue();
    }

    /**
     * Toast text of a failed request, for the screens that show it themselves.
     */
    public static int errorText(IOException e) {
        if (e instanceof UnknownHostException) {
            return R.string.error_3018_cannot_resolve;
        } else if (e instanceof SocketTimeoutException) {
            return R.string.error_3001_conn_timeout;
        }
        return R.string.error_3020_cannot_connect;
    }

    /**
     * Text of a refusal: the "message" of a JSON answer, else the body itself.
     */
    public static String refusalText(String body) {
        try {
            return new JSONObject(body).getString("message");
        } catch (JSONException e) {
            return body;
        }
    }

    /**
     * Sends one request with the device header, and the token header when token is not null.
     */
    public Reply send(String method, String url, JSONObject body, String token) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        conn.setRequestMethod(method);
        conn.setConnectTimeout(10000);
        conn.setReadTimeout(15000);
        conn.setRequestProperty("sn", DeviceUtil.getSn(context));
        if (token != null) {
            conn.setRequestProperty(TOKEN_HEADER, token);
        }
        if (body != null) {
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            OutputStream out = conn.getOutputStream();
            out.write(body.toString().getBytes(StandardCharsets.UTF_8));
            out.close();
        }
        int status = conn.getResponseCode();
        InputStream in = status < 400 ? conn.getInputStream() : conn.getErrorStream();
        ByteArrayOutputStream text = new ByteArrayOutputStream();
        if (in != null) {
            byte[] buf = new byte[4096];
            for (int n = in.read(buf); n > 0; n = in.read(buf)) {
                text.write(buf, 0, n);
            }
            in.close();
        }
        conn.disconnect();
        return new Reply(status, text.toString("UTF-8"));
    }

    public Reply post(String url, JSONObject body, String token) throws IOException {
        return send("POST", url, body, token);
    }

    /**
     * Finds the login address when authUrl is empty (the answer may ask for another login
     * screen), checks the client version, then hands the request to onPolicyUpdate, which
     * calls connect. The 13th argument is not used; the caller passes null.
     */
    public void login(final String customerId, final String password, final String username, final String authUrl,
                      final String token, final AuthResultListener authListener, final String code,
                      final String state, final boolean passwordEdited, final UiStyle uiStyle,
                      final boolean manualLogin, final PromptListener promptListener, Object unused,
                      final LoginCallbacks loginCallbacks, final Activity activity) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                String sn = DeviceUtil.getSn(context);
                String url = authUrl;
                if (url == null || url.isEmpty()) {
                    JSONObject answer = findCustomer(customerId, password, username, authListener);
                    if (answer == null) {
                        return;
                    }
                    url = answer.optString("authUrl");
                    identityProvider = answer.optString("identityProvider");
                    String loginType = answer.optString("loginType");
                    boolean forget = "ENABLE".equals(answer.optString("forgetPassword"));
                    PreferenceUtil.setValue("EnableForgetPassword", forget ? "1" : "0");
                    authListener.onForgetPasswordChanged(forget);
                    boolean userStyle = uiStyle == UiStyle.USERNAME_ONLY_UI;
                    boolean mixStyle = uiStyle == UiStyle.MIX_THIRD_PART_UI || uiStyle == UiStyle.MIX_USER_NAME_UI;
                    if (("ORCH".equals(loginType) && !userStyle) || ("MIXED".equals(loginType) && !mixStyle)) {
                        authListener.onAuthResult(AuthType.CUSTOMERID, ErrorCode.CHANGE_LOGIN_UI.getValue(),
                                customerId, password, username, url,
                                loginType + (forget ? " ENABLE" : " DISABLE"), sn);
                        return;
                    }
                }
                ConnectParams params = new ConnectParams();
                params.customerId = customerId;
                params.password = password;
                params.userName = username;
                params.authUrl = url;
                params.token = token;
                params.authListener = authListener;
                params.code = code;
                params.state = state;
                params.passwordEdited = passwordEdited;
                params.uiStyle = uiStyle;
                params.manualLogin = manualLogin;
                params.promptListener = promptListener;
                params.resultListener = loginCallbacks;
                try {
                    Reply reply = send("GET", sibling(url, "version"), null, null);
                    if (reply.status == 502) {
                        loginCallbacks.onPolicyUpdate(502, customerId, url, false, "", "", "", false, params);
                        return;
                    }
                    if (reply.status != 200) {
                        authListener.onAuthResult(AuthType.CUSTOMERID, ErrorCode.CHECK_VERSION_FAILED.getValue(),
                                customerId, password, username, url,
                                activity.getString(R.string.signin_check_version_failed, reply.body), sn);
                        return;
                    }
                    JSONObject version = new JSONObject(reply.body);
                    minVersion = version.optString("minVersion");
                    loginCallbacks.onPolicyUpdate(0, customerId, url, version.optBoolean("upgradeAll"),
                            version.optString("des"), version.optString("version"),
                            version.optString("downloadUrl"), version.optBoolean("force"), params);
                } catch (IOException | JSONException e) {
                    authListener.onAuthResult(AuthType.CUSTOMERID, ErrorCode.CHECK_VERSION_FAILED.getValue(),
                            customerId, password, username, url,
                            activity.getString(R.string.signin_check_version_failed, e.toString()), sn);
                }
            }
        }).start();
    }

    /**
     * Asks the assign server for the customer; a failure is reported and gives null.
     */
    private JSONObject findCustomer(String customerId, String password, String username,
                                    AuthResultListener authListener) {
        String sn = DeviceUtil.getSn(context);
        try {
            JSONObject body = new JSONObject();
            body.put("customerId", customerId);
            Reply reply = post(assignBase() + "/customer", body, null);
            if (reply.status != 200) {
                // A 502 here is the assign server itself; asking it again would not help.
                int result = reply.status == 502 ? ErrorCode.CONNECTERROR.getValue() : reply.status;
                authListener.onAuthResult(AuthType.CUSTOMERID, result, customerId, password, username, "",
                        reply.body, sn);
                return null;
            }
            return new JSONObject(reply.body);
        } catch (IOException e) {
            authListener.onAuthResult(AuthType.CUSTOMERID, errorCode(e), customerId, password, username, "",
                    e.toString(), sn);
        } catch (JSONException e) {
            authListener.onAuthResult(AuthType.CUSTOMERID, ErrorCode.JSONERROR.getValue(), customerId, password,
                    username, "", e.getMessage(), sn);
        }
        return null;
    }

    /**
     * Sends the login. The browser sign-in without a code opens the browser; with a code the code
     * is exchanged for the token. token, passwordEdited, manualLogin, promptListener and
     * resultListener ride along from login and are not needed here.
     */
    public void connect(final String customerId, final String password, final String userName, final String authUrl,
                        String token, final AuthResultListener authListener, final String code, String state,
                        boolean passwordEdited, UiStyle uiStyle, boolean manualLogin,
                        PromptListener promptListener, LoginCallbacks resultListener) {
        final String sn = DeviceUtil.getSn(context);
        lastAuthUrl = authUrl;
        lastSn = sn;
        final boolean oauth = code != null && !code.isEmpty();
        // ShowYellowDot means "a dotted version above this app's version".
        if (ServerListFetcher.checkUpgrade(minVersion, false).get("ShowYellowDot")) {
            authListener.onAuthResult(AuthType.CUSTOMERID, ErrorCode.CLIENT_VERSION_LOW.getValue(), customerId,
                    password, userName, authUrl, minVersion, sn);
            promptListener.showPrompt(context.getString(R.string.signin_version_low, minVersion));
            return;
        }
        if (uiStyle == UiStyle.MIX_THIRD_PART_UI && !oauth) {
            oauthState = UUID.randomUUID().toString().replace("-", "");
            oauthUrl = authUrl;
            Uri uri = Uri.parse(sibling(authUrl, "oauth2/authorize")).buildUpon()
                    .appendQueryParameter("state", oauthState)
                    .appendQueryParameter("redirect_uri", "com.dalraria://oauth2").build();
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            LoginActivity.sIsLoginCalledFromBrowser = true;
            context.startActivity(intent);
            authListener.onAuthResult(AuthType.OAUTH2, ErrorCode.OPEN_BROWSER.getValue(), customerId, password,
                    userName, authUrl, "", sn);
            return;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                AuthType type = oauth ? AuthType.OAUTH2 : AuthType.USER;
                try {
                    JSONObject body = new JSONObject();
                    body.put("customerId", customerId);
                    body.put("sn", sn);
                    Reply reply;
                    if (oauth) {
                        body.put("code", code);
                        reply = post(sibling(authUrl, "oauth2/token"), body, null);
                    } else {
                        body.put("username", userName);
                        body.put("password", password);
                        reply = post(authUrl, body, null);
                    }
                    int result = reply.status == 200 ? 0 : reply.status;
                    if (oauth && reply.status == 401) {
                        result = ErrorCode.OAUTH2_FAILED.getValue();
                    }
                    authListener.onAuthResult(type, result, customerId, password, userName, authUrl, reply.body, sn);
                } catch (IOException e) {
                    authListener.onAuthResult(type, errorCode(e), customerId, password, userName, authUrl,
                            e.toString(), sn);
                } catch (JSONException e) {
                    authListener.onAuthResult(type, ErrorCode.JSONERROR.getValue(), customerId, password, userName,
                            authUrl, e.getMessage(), sn);
                }
            }
        }).start();
    }

    /**
     * The login server answered 502: asks the assign server for the customer's login address again
     * and logs in there with what the login screen holds.
     */
    public void handleRedirect(final String customerId, final String authUrl, final LoginActivity activity) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                final JSONObject answer = findCustomer(customerId, "", "", activity);
                if (answer == null) {
                    return;
                }
                final String url = answer.optString("authUrl");
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        activity.setButtonsLoading(false);
                        activity.submitLogin(customerId, TextHelper.trimmedText(activity.mPasswordField),
                                TextHelper.trimmedText(activity.mUserNameField), url,
                                PreferenceUtil.getValue("TOKEN", ""));
                    }
                });
            }
        }).start();
    }

    /**
     * Asks for a reset code sent to the phone or the mailbox. resend is true for every caller and
     * changes nothing.
     */
    public void sendAuthCode(final String url, String customerId, String username, final String contact,
                             final boolean isPhone, final String middleToken, final Handler handler, boolean resend) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                JSONObject body = new JSONObject();
                try {
                    body.put("contact", contact);
                    body.put("isPhone", isPhone);
                    body.put("middleToken", middleToken);
                } catch (JSONException e) {
                    // Cannot happen for string and boolean values.
                }
                sendReset(sibling(url, "password/code"), body, "SEND_SMS", isPhone, handler);
            }
        }).start();
    }

    public void resetPassword(final String url, final String contact, final boolean isPhone, final String customerId,
                              final String username, final String newPassword, final String code,
                              final String middleToken, final int failCount, final Handler handler) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                JSONObject body = new JSONObject();
                try {
                    body.put("contact", contact);
                    body.put("isPhone", isPhone);
                    body.put("customerId", customerId);
                    body.put("username", username);
                    body.put("password", newPassword);
                    body.put("code", code);
                    body.put("middleToken", middleToken);
                    body.put("failCount", failCount);
                } catch (JSONException e) {
                    // Cannot happen for string, boolean and int values.
                }
                sendReset(sibling(url, "password/reset"), body, "RESET_PASSWORD", isPhone, handler);
            }
        }).start();
    }

    /**
     * Posts a reset request and sends message 12288 with code (200, the HTTP status or an
     * ErrorCode), content, type and isPhone.
     */
    private void sendReset(String url, JSONObject body, String type, boolean isPhone, Handler handler) {
        Bundle data = new Bundle();
        try {
            Reply reply = post(url, body, null);
            data.putInt("code", reply.status);
            data.putString("content", refusalText(reply.body));
        } catch (IOException e) {
            data.putInt("code", errorCode(e));
            data.putString("content", e.toString());
        }
        data.putString("type", type);
        data.putBoolean("isPhone", isPhone);
        Message message = handler.obtainMessage(12288);
        message.setData(data);
        handler.sendMessage(message);
    }

    /**
     * The reset server answered 502: asks the assign server for the customer's address again; the
     * reset screen then sends to the new address.
     */
    public void reconnect(final String customerId, final String url, final BaseActivity activity) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                int text = R.string.error_3020_cannot_connect;
                try {
                    JSONObject body = new JSONObject();
                    body.put("customerId", customerId);
                    Reply reply = post(assignBase() + "/customer", body, null);
                    if (reply.status == 200) {
                        final String authUrl = new JSONObject(reply.body).getString("authUrl");
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (activity instanceof ResetPasswordActivity) {
                                    ((ResetPasswordActivity) activity).url = authUrl;
                                } else {
                                    // The change-password screen reads the saved address.
                                    PreferenceUtil.setValue("AUTHURL", authUrl);
                                    ((ChangePasswordActivity) activity).submitButton.setEnabled(true);
                                }
                                ToastUtil.showToast(activity, R.string.signin_server_moved);
                            }
                        });
                        return;
                    }
                } catch (IOException e) {
                    text = errorText(e);
                } catch (JSONException e) {
                    text = R.string.error_3022_parse_json;
                }
                final int shown = text;
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ToastUtil.showToast(activity, shown);
                    }
                });
            }
        }).start();
    }
}
