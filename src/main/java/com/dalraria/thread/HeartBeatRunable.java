/*
 * Polls a heartbeat URL without end on the thread that runs it, sending one POST every
 * heartInterval seconds with the stored token and the device serial as headers, until the thread
 * is interrupted during its sleep. A 200 reply may carry an orch-logfile header that starts a
 * diagnosis run, and its JSON body's actionDataList becomes disconnect or reconnect messages. Any
 * other status has its body parsed for a 401 code, which becomes an invalid-token or
 * change-password message. Every outcome leaves through the Handler from the ServiceCallback as a
 * Message whose what is a MessageValue and whose obj is the reason text. The static disable401
 * flag is shared by all instances and mutes the 401 messages.
 */
package com.dalraria.thread;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import app.ui.util.LogUtil;

import com.dalraria.BuildConfig;
import com.dalraria.appex.R;
import com.dalraria.enums.MessageValue;
import com.dalraria.interfaces.DoWithLogResult;
import com.dalraria.service.ServiceCallback;
import com.dalraria.util.DeviceUtil;
import com.dalraria.util.DiagnosisUtil;
import com.dalraria.util.PreferenceUtil;

import java.io.IOException;
import java.net.UnknownHostException;
import java.util.Locale;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * 心跳实现类
 *
 */
public class HeartBeatRunable implements Runnable {
    /**
     * URL, interval and token are read once at construction, so a running loop keeps using the
     * values it started with.
     */
    private final String heartUrl;
    private final String token;
    private final ServiceCallback serviceCallback;
    /**
     * Seconds between requests, multiplied by 1000 for Thread.sleep, so 30 gives a 30000 ms pause.
     */
    private final int heartInterval;
    private final Context context;
    /**
     * Static and volatile so that a setDisable401 call from any thread is seen by the loop. run
     * resets it to false when it starts, so a value set before run begins is overwritten.
     */
    private static volatile boolean disable401;
    /**
     * DiagnosisUtil holds the callback only weakly, so it is kept here while the diagnosis runs.
     */
    private DoWithLogResult logResult;

    /**
     * serviceCallback is dereferenced here, so a null one throws at construction even though
     * sendMessage checks for null later.
     */
    public HeartBeatRunable(ServiceCallback serviceCallback, Context context) {
        this.serviceCallback = serviceCallback;
        this.heartUrl = serviceCallback.getHeartUrl();
        this.heartInterval = serviceCallback.getHeartInterval();
        this.context = context;
        token = PreferenceUtil.getValue("TOKEN", "");
    }

    public void run() {
        String jsonString = "";
        disable401 = false;
        // One client and one request are built before the loop and reused for every beat, so the
        // headers stay fixed for the thread's life.
        HttpClient client = new DefaultHttpClient();
        HttpPost post = new HttpPost(heartUrl);
        post.addHeader("X-LW-AUTH-HEADER", token);
        post.addHeader("sn", DeviceUtil.getSn(context));
        // Only an interrupt during the sleep below ends the loop. Exceptions other than the three
        // caught ones escape and end the thread.
        while (true) {
            try {
                HttpResponse response = client.execute(post);
                int statusCode = response.getStatusLine().getStatusCode();
                HttpEntity entity = response.getEntity();
                if (statusCode == 200) {
                    // Only the first orch-logfile header whose value is exactly "true" starts a
                    // diagnosis.
                    Header[] orchLogFileValue = response.getHeaders("orch-logfile");
                    for (Header aOrchLogFileValue : orchLogFileValue) {
                        if ("true".equals(aOrchLogFileValue.getValue())) {
                            LogUtil.i(context.getString(R.string.rec_orch_diag));
                            // Each trigger builds a new callback in the field. Its two methods map
                            // the diagnosis outcomes onto INVALID_TOKEN_CHANGE_PASSWORD and
                            // INVALID_TOKEN messages.
                            logResult = new DoWithLogResult() {
                                @Override
                                public void doCreateChangePassDlg() {
                                    HeartBeatRunable.this.sendMessage(MessageValue.INVALID_TOKEN_CHANGE_PASSWORD);
                                }

                                @Override
                                public void doLogoutForTokenInvalid() {
                                    HeartBeatRunable.this.sendMessage(MessageValue.INVALID_TOKEN);
                                }
                            };
                            // getLog is true and uploadByMobile is false. The diagnosis runs on
                            // its own thread, so the heartbeat carries on without waiting for it.
                            DiagnosisUtil.doDiagnosis(context, true, false, logResult);
                            // Stops the header scan so that duplicate headers cannot start several
                            // runs in one beat.
                            break;
                        }
                    }
                    // The body is read only after the header scan. A body that is not a JSON
                    // object fails the parse or the cast; the catch below logs it, and the loop
                    // sleeps and retries.
                    jsonString = EntityUtils.toString(entity, "UTF-8");
                    JSONObject json = (JSONObject) new JSONTokener(jsonString)
                            .nextValue();
                    if (json.has("actionDataList")) {
                        JSONArray actionList = json
                                .getJSONArray("actionDataList");
                        if (0 < actionList.length()) {
                            LogUtil.d("heartbeat content" + "：" + jsonString);
                            for (int i = 0; i < actionList.length(); i++) {
                                // Each entry is re-parsed from its string form, so a non-object
                                // entry throws ClassCastException and the rest of the list is
                                // dropped for this beat.
                                JSONObject obj = (JSONObject) new JSONTokener(
                                        actionList.get(i).toString())
                                        .nextValue();//解析数据
                                // Entries without an action key default to 0 and are skipped. Only
                                // 1 and 4 are acted on.
                                int action = 0;
                                String reason = null;
                                if (obj.has("action")) {
                                    action = obj.getInt("action");
                                }
                                if (1 == action || 4 == action) {
                                    // SUPPORT_APPEX is true in this build, so reason starts as ""
                                    // and becomes reason_en when that key exists. When
                                    // SUPPORT_APPEX is false, reason_zh is read first and
                                    // reason_en replaces it unless the default locale is zh-CN.
                                    // Example: with reason_zh "X" and reason_en "Y", an en-US
                                    // locale gives Y and zh-CN gives X. A JSON null yields a null
                                    // reason, which is then treated as empty.
                                    if (!BuildConfig.SUPPORT_APPEX && obj.has("reason_zh")) {
                                        reason = obj.isNull("reason_zh") ? null : obj
                                                .getString("reason_zh");
                                    } else {
                                        reason = "";
                                    }
                                    String language = Locale.getDefault().getLanguage();
                                    String country = Locale.getDefault().getCountry();
                                    if (obj.has("reason_en")) {
                                        if (BuildConfig.SUPPORT_APPEX)
                                            reason = obj.isNull("reason_en") ? null : obj
                                                    .getString("reason_en");
                                        else if (!"zh".equals(language) || !"CN".equals(country))
                                            reason = obj.isNull("reason_en") ? null : obj
                                                    .getString("reason_en");

                                    }
                                }

                                // Action 1 breaks out of the action loop, so later entries in the
                                // same list are ignored. Action 4 does not break, so several 4
                                // entries each send a message.
                                if (1 == action) {
                                    if (TextUtils.isEmpty(reason)) {
                                        LogUtil.e(context.getString(R.string.disconnect_orch_log_is_empty));
                                        sendMessage(MessageValue.HEART_BEAT_DISCONNECT);
                                    } else {
                                        LogUtil.e(reason);
                                        sendMessage(MessageValue.HEART_BEAT_DISCONNECT, reason);
                                    }
                                    break;
                                } else if (4 == action) {
                                    if (TextUtils.isEmpty(reason)) {
                                        LogUtil.w(context.getString(R.string.reconnect_orch_log_is_empty));
                                        sendMessage(MessageValue.HEART_BEAT_RECONNECT);
                                    } else {
                                        LogUtil.w(reason);
                                        sendMessage(MessageValue.HEART_BEAT_RECONNECT,
                                                reason);
                                    }
                                }
                            }

                        }
                    }
                } else {
                    // A non-200 body must also be a JSON object. code defaults to 0 when missing,
                    // so only an explicit 401 code in the body is acted on, whatever the HTTP
                    // status.
                    jsonString = EntityUtils.toString(response.getEntity(), "UTF-8");
                    JSONObject jsonObject = (JSONObject) new JSONTokener(
                            jsonString).nextValue();
                    int code = jsonObject.has("code") ? jsonObject.getInt("code")
                            : 0;
                    if (code == 401) {
                        // Any occurrence of "password" in the raw body picks the change-password
                        // message. Example: {"code":401,"msg":"password expired"} sends
                        // INVALID_TOKEN_CHANGE_PASSWORD, while {"code":401} sends INVALID_TOKEN.
                        // Both are suppressed while disable401 is true.
                        boolean passError =
                                jsonString.contains("password");
                        if (!disable401 && !passError) {
                            sendMessage(MessageValue.INVALID_TOKEN);
                        } else if (!disable401 && passError) {
                            sendMessage(MessageValue.INVALID_TOKEN_CHANGE_PASSWORD);
                        }
                    }
                    LogUtil.d(jsonString);
                }
            } catch (UnknownHostException e) {
                // Network and parse failures are only logged, and the loop continues to the sleep
                // and tries again.
                LogUtil.d(context.getString(R.string.heartbeat_exception)
                        + context.getString(R.string.error_3018_cannot_resolve));
            } catch (IOException e) {
                LogUtil.d(context.getString(R.string.heartbeat_exception) + e.getMessage());
            } catch (ClassCastException | JSONException e) {
                LogUtil.d(context.getString(R.string.heartbeat_exception)
                        + jsonString + e.getMessage());
            }

            try {
                Thread.sleep(heartInterval * 1000);
            } catch (InterruptedException e) {
                // Interrupting the thread while it sleeps is the only clean exit; the connection
                // manager is shut down before returning.
                LogUtil.i(context.getString(R.string.heartbeat_exit));
                client.getConnectionManager().shutdown();
                return;
            }
        }
    }

    /**
     * Mutes or re-enables 401 messages for every heartbeat instance at once.
     */
    public static void setDisable401(boolean disable) {
        HeartBeatRunable.disable401 = disable;
    }

    // 通过handle发送心跳相关消息
    private void sendMessage(MessageValue what) {
        // obj carries "" when there is no reason text.
        sendMessage(what, "");
    }

    // 通过handle发送心跳相关消息
    private void sendMessage(MessageValue what, String reason) {
        // Messages are silently dropped when there is no callback or handler. A new Message is
        // built for each send.
        if (serviceCallback != null) {
            Handler handler = serviceCallback.getHandler();
            if (handler != null) {
                Message msg = new Message();
                msg.what = what.getValue();
                msg.obj = reason;
                handler.sendMessage(msg);
            }
        }
    }

}
