/*
 * Two-step upload of a diagnosis zip, returning false on every failure instead of throwing. First,
 * a JSON POST made by LoginManager.post with the caller's token returns a status and a body, and a
 * 200 body must carry uploadUrl. Second, the zip is streamed unbuffered over an HttpURLConnection
 * that open configures, and only a PUT answered with 200 counts. A 401 from the first step is the
 * only case passed to the callback.
 */
package com.dalraria.util;

import android.content.Context;

import app.ui.model.NetworkType;
import app.ui.util.LogUtil;
import app.ui.util.LoginManager;
import app.ui.util.NetworkUtil;

import com.dalraria.interfaces.DoWithDiagnosisResult;
import com.dalraria.interfaces.DoWithLogResult;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Uploads the diagnosis zip: asks the server for an upload URL, then PUTs the file there.
 */
public class HttpClient {
    /**
     * Serves as both the connect and the read timeout of the PUT only; the POST's timeouts belong
     * to LoginManager.
     */
    private static final int TIMEOUT_MS = 15000;
    private final Context context;

    public HttpClient(Context context) {
        this.context = context;
    }

    /**
     * url is the log/url endpoint (DiagnosisUtil builds it from AUTHURL). Returns true when the
     * zip was uploaded. On mobile data the upload runs only when uploadByMobile is set. A 401
     * reaches a DoWithLogResult callback: a body naming "password" asks for a password change,
     * any other means the token is no longer valid.
     */
    public boolean applyUploadUrl(String url, String token, String customerId, int orchId, String fileName,
                                  long fileSize, String zipPath, boolean uploadByMobile, DoWithDiagnosisResult cb) {
        // Only MOBILE is skipped here, so any other network type, disconnected included, goes on
        // to the request.
        if (!uploadByMobile && NetworkUtil.getNetworkType(context) == NetworkType.MOBILE) {
            LogUtil.w("Log upload skipped on mobile data");
            return false;
        }
        try {
            JSONObject request = new JSONObject();
            request.put("customerId", customerId);
            request.put("orchId", orchId);
            request.put("fileName", fileName);
            request.put("fileSize", fileSize);
            // reply.status and reply.body carry the server's answer; no transfer happens until
            // this call returns.
            LoginManager.Reply reply = new LoginManager(context).post(url, request, token);
            int code = reply.status;
            String body = reply.body;
            if (code == 401) {
                LogUtil.e("Log upload refused: " + body);
                // Callbacks that are not DoWithLogResult get no notice and only see the false
                // result.
                if (cb instanceof DoWithLogResult) {
                    // The match is a case-sensitive substring test, so a body such as "password
                    // expired" opens the change-password dialog.
                    if (body.contains("password")) {
                        cb.doCreateChangePassDlg();
                    } else {
                        cb.doLogoutForTokenInvalid();
                    }
                }
                return false;
            }
            if (code != 200) {
                LogUtil.e("Get log upload url failed: " + code + " " + body);
                return false;
            }
            // A 200 body without uploadUrl throws JSONException, which the catch below turns into
            // false.
            String uploadUrl = new JSONObject(body).getString("uploadUrl");

            HttpURLConnection put = open(uploadUrl, "PUT");
            put.setRequestProperty("Content-Type", "application/zip");
            // fileSize becomes the Content-Length and the body is not buffered in memory; if
            // zipPath holds a different number of bytes, HttpURLConnection throws a
            // ProtocolException (an IOException), so the upload returns false.
            put.setFixedLengthStreamingMode(fileSize);
            // Closing the output stream ends the request body, which must happen before
            // getResponseCode reads the reply.
            try (InputStream in = new FileInputStream(zipPath); OutputStream out = put.getOutputStream()) {
                byte[] buf = new byte[8192];
                // read returns -1 at end of file, which ends the loop.
                for (int read = in.read(buf); read > 0; read = in.read(buf)) {
                    out.write(buf, 0, read);
                }
            }
            int putCode = put.getResponseCode();
            put.disconnect();
            // Only exactly 200 succeeds; 201 or 204 are logged as failures.
            if (putCode != 200) {
                LogUtil.e("Upload log failed: " + putCode);
                return false;
            }
            LogUtil.i("Log uploaded as " + fileName);
            return true;
        } catch (IOException | JSONException e) {
            LogUtil.e("Upload log failed: " + e.getMessage());
            return false;
        }
    }

    private static HttpURLConnection open(String url, String method) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setRequestMethod(method);
        connection.setConnectTimeout(TIMEOUT_MS);
        connection.setReadTimeout(TIMEOUT_MS);
        // Required by HttpURLConnection before getOutputStream may be called for the PUT body.
        connection.setDoOutput(true);
        return connection;
    }
}
