package com.dalraria.util;

import android.content.Context;

import app.ui.model.NetworkType;
import app.ui.util.LogUtil;
import app.ui.util.NetworkUtil;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URI;

/**
 * Network checks of a diagnosis; each result goes to the app log.
 */
public class NetworkCheckUtil {
    private static final int CONNECT_TIMEOUT_MS = 3000;

    /**
     * Runs on the diagnosis thread: checks that a network is up and that the saved login server
     * (AUTHURL) accepts a TCP connection. Returns whether the network is normal.
     */
    public static boolean checkNetwork(Context context) {
        NetworkType type = NetworkUtil.getNetworkType(context);
        boolean connected = NetworkUtil.networkConnected;
        LogUtil.i("Network type: " + type + ", connected: " + connected);
        if (!connected) {
            return false;
        }

        String authUrl = PreferenceUtil.getValue("AUTHURL", "");
        URI uri = URI.create(authUrl);
        String host = uri.getHost();
        if (host == null) {
            // Nothing saved to reach yet; the connectivity check alone decides.
            LogUtil.w("No server address saved, server check skipped");
            return true;
        }
        int port = uri.getPort();
        if (port == -1) {
            port = "http".equals(uri.getScheme()) ? 80 : 443;
        }
        try (Socket socket = new Socket()) {
            socket.connect(new InetSocketAddress(host, port), CONNECT_TIMEOUT_MS);
            LogUtil.i("Server " + host + ":" + port + " reachable");
            return true;
        } catch (IOException e) {
            LogUtil.e("Server " + host + ":" + port + " unreachable: " + e.getMessage());
            return false;
        }
    }
}
