package com.dalraria.service;

import android.os.Handler;

/**
 * What the tunnel service needs from the screen that started it: the heartbeat target and the
 * handler its messages go to.
 */
public interface ServiceCallback {
    String getHeartUrl();

    /**
     * Seconds between two heartbeats.
     */
    int getHeartInterval();

    /**
     * Null once the screen is gone; messages are then dropped.
     */
    Handler getHandler();
}
