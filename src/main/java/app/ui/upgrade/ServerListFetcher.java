package app.ui.upgrade;

import app.text.TextHelper;
import app.ui.auth.ErrorCode;
import app.ui.model.ConnectionState;
import app.ui.model.UpgradeNotice;
import app.ui.util.LogUtil;
import app.ui.util.LoginManager;

import com.dalraria.BaseMainActivity;
import com.dalraria.BuildConfig;
import com.dalraria.util.PreferenceUtil;

import java.io.IOException;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Server requests of the main screen, and the upgrade decision.
 */
public class ServerListFetcher {

    /**
     * "ShowYellowDot" is true when newVersion is a dotted version above this app's version;
     * "PopupDlg" is true when, in addition, the server asks every client to upgrade.
     */
    public static HashMap<String, Boolean> checkUpgrade(String newVersion, boolean upgradeAll) {
        boolean newer = isNewerVersion(newVersion, BuildConfig.VERSION_NAME);
        HashMap<String, Boolean> result = new HashMap<>();
        result.put("ShowYellowDot", newer);
        result.put("PopupDlg", newer && upgradeAll);
        return result;
    }

    /**
     * Asks the server for this device's connection (POST <base>/connect with the saved TOKEN). 0
     * and the parsed answer go to onConnectInfo; a failed request gives its ErrorCode value, a
     * refusal its HTTP status with the body as error message. 401 drops the state and goes to
     * onAuthFailure.
     */
    public void connect(final BaseMainActivity activity) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                requestConnect(activity, false);
            }
        }).start();
    }

    /**
     * afterRedirect: this is the second try after requestCommAddress, so another 502 ends as
     * CONNECTERROR instead of asking the assign server again.
     */
    private void requestConnect(BaseMainActivity activity, boolean afterRedirect) {
        String url = LoginManager.sibling(PreferenceUtil.getValue("AUTHURL", ""), "connect");
        try {
            LoginManager.Reply reply = new LoginManager(activity).post(url, new JSONObject(),
                    PreferenceUtil.getValue("TOKEN", ""));
            if (reply.status == 200) {
                JSONObject json = new JSONObject(reply.body);
                activity.onConnectInfo(0, optInteger(json, "customerId"), json.optString("commAddr", null),
                        optInteger(json, "cpeId"), optInteger(json, "orchId"), null,
                        json.optString("serverTime", null), json.optString("heartUrl", null),
                        optInteger(json, "heartInterval"), json.optString("filterPath", null),
                        optInteger(json, "filterVersion"), json.optString("cpeSerial", ""),
                        json.optJSONArray("bakCommAddrs"), json.optJSONArray("commAddrs"),
                        json.optBoolean("commPolicy"));
            } else if (reply.status == 401) {
                activity.setConnectionState(ConnectionState.DISCONNECTION, false);
                activity.onAuthFailure(reply.status, reply.body);
            } else if (reply.status == 502 && afterRedirect) {
                failConnect(activity, ErrorCode.CONNECTERROR.getValue(), null);
            } else {
                failConnect(activity, reply.status, LoginManager.refusalText(reply.body));
            }
        } catch (IOException e) {
            failConnect(activity, LoginManager.errorCode(e), e.toString());
        } catch (JSONException e) {
            failConnect(activity, ErrorCode.JSONERROR.getValue(), e.getMessage());
        }
    }

    private static void failConnect(BaseMainActivity activity, int resultCode, String errorMessage) {
        activity.onConnectInfo(resultCode, null, null, null, null, errorMessage, null, null, null, null, null,
                null, null, null, false);
    }

    /**
     * The number under key, or null when the answer lacks it.
     */
    private static Integer optInteger(JSONObject json, String key) throws JSONException {
        return json.has(key) ? json.getInt(key) : null;
    }

    /**
     * Downloads the filter (GET <base>/filter<filterVersion>, e.g. <base>/filter/rules/7) and
     * passes status, body and the body's md5 to onFilterResponse. A failed request passes its
     * ErrorCode value with an empty body.
     */
    public void loadFilter(final String filterVersion, final String serverTime, final BaseMainActivity activity) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                LogUtil.d("Filter " + filterVersion + ", server time " + serverTime);
                String url = LoginManager.sibling(PreferenceUtil.getValue("AUTHURL", ""), "filter" + filterVersion);
                try {
                    LoginManager.Reply reply = new LoginManager(activity).send("GET", url, null,
                            PreferenceUtil.getValue("TOKEN", ""));
                    activity.onFilterResponse(filterVersion, reply.status, reply.body, TextHelper.md5(reply.body));
                } catch (IOException e) {
                    int code = LoginManager.errorCode(e);
                    activity.onFilterResponse(filterVersion, code, "", String.valueOf(code));
                }
            }
        }).start();
    }

    /**
     * The server answered 502: asks the assign server for the customer's login address again,
     * saves it as AUTHURL and connects once more.
     */
    public void requestCommAddress(final String customerId, final String authUrl,
            final BaseMainActivity activity) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                LogUtil.info("Server " + authUrl + " unavailable, asking for the customer's address");
                try {
                    JSONObject body = new JSONObject();
                    body.put("customerId", customerId);
                    LoginManager.Reply reply = new LoginManager(activity).post(LoginManager.assignBase() + "/customer",
                            body, null);
                    if (reply.status != 200) {
                        failConnect(activity, reply.status, LoginManager.refusalText(reply.body));
                        return;
                    }
                    PreferenceUtil.setValue("AUTHURL", new JSONObject(reply.body).getString("authUrl"));
                } catch (IOException e) {
                    failConnect(activity, LoginManager.errorCode(e), e.toString());
                    return;
                } catch (JSONException e) {
                    failConnect(activity, ErrorCode.JSONERROR.getValue(), e.getMessage());
                    return;
                }
                requestConnect(activity, true);
            }
        }).start();
    }

    /**
     * Asks for the current client version (GET <base>/version) and passes it to onPolicyUpdate; a
     * notice in the answer, or the flag that the system is upgrading, is shown too. A failed check
     * is only logged: the main screen works without it.
     */
    public void checkVersion(final BaseMainActivity activity) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                String authUrl = PreferenceUtil.getValue("AUTHURL", "");
                try {
                    LoginManager.Reply reply = new LoginManager(activity).send("GET",
                            LoginManager.sibling(authUrl, "version"), null, null);
                    if (reply.status != 200) {
                        LogUtil.w("Version check failed: " + reply.status + " " + reply.body);
                        return;
                    }
                    JSONObject version = new JSONObject(reply.body);
                    boolean systemUpgrading = version.optBoolean("systemUpgrading");
                    JSONObject notice = version.optJSONObject("notice");
                    if (notice != null) {
                        activity.showUpgradeNotice(new UpgradeNotice(notice.getString("id"), notice.getString("text")),
                                systemUpgrading);
                    } else if (systemUpgrading) {
                        activity.showUpgradingNotice();
                    }
                    activity.onPolicyUpdate(0, PreferenceUtil.getValue("CUSTOMERID", ""), authUrl,
                            version.optBoolean("upgradeAll"), version.optString("des"), version.optString("version"),
                            version.optString("downloadUrl"), version.optBoolean("force"), null);
                } catch (IOException | JSONException e) {
                    LogUtil.w("Version check failed: " + e);
                }
            }
        }).start();
    }

    /**
     * Compares part by part, a missing part counts as 0: "5.7" is above "5.6.30".
     */
    private static boolean isNewerVersion(String version, String current) {
        if (version == null || !version.matches("\\d+(\\.\\d+)*")) {
            return false;
        }
        String[] newParts = version.split("\\.");
        String[] oldParts = current.split("\\.");
        for (int i = 0; i < Math.max(newParts.length, oldParts.length); i++) {
            int newPart = i < newParts.length ? Integer.parseInt(newParts[i]) : 0;
            int oldPart = i < oldParts.length ? Integer.parseInt(oldParts[i]) : 0;
            if (newPart != oldPart) {
                return newPart > oldPart;
            }
        }
        return false;
    }
}
