package com.dalraria.service;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;

import app.ui.model.ConnectionState;
import app.ui.model.EventCode;
import app.ui.util.LogUtil;

import com.dalraria.thread.HeartBeatRunable;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;

/**
 * Runs the datapath engine <files>/dp and passes its status lines to the main screen:
 * "STATE n" becomes message n (a ConnectionState), "FLOWS down up downByte status" becomes
 * EventCode.FLOWS with the numbers in its data. The heartbeat runs while the engine is connected.
 */
public class RttService extends Service {
    /**
     * Set by TunnelManager before it starts the service.
     */
    public static volatile ServiceCallback callback;
    /**
     * The running engine; null when none. Only the current engine's lines are passed on.
     */
    private volatile Process engine;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        stopEngine();
        File dir = getFilesDir();
        ProcessBuilder builder = new ProcessBuilder(new File(dir, "dp").getAbsolutePath(),
                new File(dir, "engine.conf").getAbsolutePath(), new File(dir, "cpeagent.conf").getAbsolutePath(),
                new File(dir, "filter.conf").getAbsolutePath(), new File(dir, "bypass.conf").getAbsolutePath());
        builder.directory(dir);
        builder.redirectErrorStream(true);
        try {
            engine = builder.start();
        } catch (IOException e) {
            LogUtil.e("Engine start failed: " + e.getMessage());
            send(callback, Message.obtain(null, ConnectionState.DISCONNECTION.getValue()));
            return START_NOT_STICKY;
        }
        new Thread(new EngineReader(engine, callback)).start();
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        stopEngine();
        super.onDestroy();
    }

    /**
     * SIGTERM; the engine prints its last lines and exits, and its reader ends the heartbeat.
     */
    private void stopEngine() {
        Process old = engine;
        engine = null;
        if (old != null) {
            old.destroy();
        }
    }

    private static void send(ServiceCallback cb, Message msg) {
        Handler handler = cb == null ? null : cb.getHandler();
        if (handler != null) {
            handler.sendMessage(msg);
        }
    }

    /**
     * Reads one engine's output until it exits.
     */
    private class EngineReader implements Runnable {
        private final Process process;
        private final ServiceCallback cb;
        private Thread heartBeat;

        EngineReader(Process process, ServiceCallback cb) {
            this.process = process;
            this.cb = cb;
        }

        public void run() {
            try {
                BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
                for (String line = reader.readLine(); line != null; line = reader.readLine()) {
                    handleLine(line);
                }
                reader.close();
            } catch (IOException e) {
                LogUtil.d("Engine output closed: " + e.getMessage());
            }
            if (heartBeat != null) {
                heartBeat.interrupt();
            }
            // An engine that ends, on its own or stopped by the app, takes the tunnel down; one
            // replaced by a newer engine does not post, so it can't touch the next session.
            if (engine == process || engine == null) {
                engine = null;
                send(cb, Message.obtain(null, ConnectionState.DISCONNECTION.getValue()));
            }
        }

        private void handleLine(String line) {
            // A stopped engine's last lines still count; a replaced one's do not.
            if (engine != process && engine != null) {
                return;
            }
            String[] words = line.trim().split("\\s+");
            try {
                if (words[0].equals("STATE") && words.length == 2) {
                    int state = Integer.parseInt(words[1]);
                    if (state == ConnectionState.CONNECTION.getValue() && heartBeat == null) {
                        heartBeat = new Thread(new HeartBeatRunable(cb, getApplicationContext()));
                        heartBeat.start();
                    }
                    send(cb, Message.obtain(null, state));
                } else if (words[0].equals("FLOWS") && words.length == 5) {
                    Message msg = Message.obtain(null, EventCode.FLOWS.getValue());
                    Bundle data = new Bundle();
                    data.putDouble("down", Double.parseDouble(words[1]));
                    data.putDouble("up", Double.parseDouble(words[2]));
                    data.putDouble("downByte", Double.parseDouble(words[3]));
                    data.putLong("status", Long.parseLong(words[4]));
                    msg.setData(data);
                    send(cb, msg);
                } else {
                    LogUtil.d("dp: " + line);
                }
            } catch (NumberFormatException e) {
                LogUtil.w("Engine line not understood: " + line);
            }
        }
    }
}
