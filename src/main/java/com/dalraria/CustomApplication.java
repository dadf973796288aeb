package com.dalraria;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Bundle;

import app.ui.util.LogUtil;

import com.dalraria.service.RttService;
import com.dalraria.util.DeviceUtil;
import com.dalraria.util.PreferenceUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * The application: sets up preferences and the log, and keeps track of the open activities.
 */
public class CustomApplication extends Application {
    private static CustomApplication instance;
    /**
     * Activities created and not yet destroyed, in creation order.
     */
    private final List<Activity> activities = new ArrayList<>();
    /**
     * The resumed activity, or null while none is; read from worker threads.
     */
    private volatile Activity currentActivity;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        PreferenceUtil.init(this);
        LogUtil.attach(this);
        registerActivityLifecycleCallbacks(new ActivityTracker());
    }

    /**
     * Set-up that waits for the privacy policy to be accepted (LoginActivity calls it then):
     * creates the device serial.
     */
    public static void initialize() {
        DeviceUtil.getSn(instance);
    }

    public Activity getCurrentActivity() {
        return currentActivity;
    }

    /**
     * Closes every activity and stops the tunnel service.
     */
    public void exit() {
        for (Activity activity : new ArrayList<>(activities)) {
            activity.finish();
        }
        stopService(new Intent(this, RttService.class));
    }

    private class ActivityTracker implements ActivityLifecycleCallbacks {
        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            activities.add(activity);
        }

        @Override
        public void onActivityStarted(Activity activity) {
        }

        @Override
        public void onActivityResumed(Activity activity) {
            currentActivity = activity;
        }

        @Override
        public void onActivityPaused(Activity activity) {
            if (currentActivity == activity) {
                currentActivity = null;
            }
        }

        @Override
        public void onActivityStopped(Activity activity) {
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        }

        @Override
        public void onActivityDestroyed(Activity activity) {
            activities.remove(activity);
        }
    }
}
