package com.dalraria.service;

import android.content.Intent;
import android.os.Handler;

import app.ui.util.LogUtil;

import com.dalraria.BaseMainActivity;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

/**
 * Starts and stops RttService for the main screen, and tells the service where the heartbeat
 * goes and which handler gets the engine's messages.
 */
public class TunnelManager implements ServiceCallback {
    public final BaseMainActivity activity;
    private volatile Handler handler;

    public TunnelManager(BaseMainActivity activity) {
        this.activity = activity;
    }

    /**
     * Starts the engine; a running engine is restarted with the current config files.
     */
    public void start() {
        // The hosts of the server addresses stay outside the tunnel: the engine's bypass list.
        try (FileWriter out = new FileWriter(new File(activity.getFilesDir(), "bypass.conf"))) {
            for (String host : activity.commAddressList) {
                out.write(host + "\n");
            }
        } catch (IOException e) {
            LogUtil.e("Write bypass list failed: " + e.getMessage());
        }
        handler = activity.getMessageHandler();
        RttService.callback = this;
        activity.startService(new Intent(activity, RttService.class));
    }

    /**
     * Stops the service, which ends the engine and the heartbeat.
     */
    public void stop() {
        activity.stopService(new Intent(activity, RttService.class));
    }

    /**
     * The activity is going away: the service posts nothing more to it.
     */
    public void detach() {
        handler = null;
        if (RttService.callback == this) {
            RttService.callback = null;
        }
    }

    @Override
    public String getHeartUrl() {
        return activity.getCommAddress();
    }

    @Override
    public int getHeartInterval() {
        return activity.getServerCode();
    }

    @Override
    public Handler getHandler() {
        return handler;
    }
}
