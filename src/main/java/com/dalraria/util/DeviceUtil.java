/*
 * Holds only static helpers; the one piece of state is the serial kept in the shared preferences
 * named PreferenceUtil.NAME, which saveDeviceInfoToFiles reads back through getSn.
 */
package com.dalraria.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

import app.ui.util.LogUtil;

import com.dalraria.BuildConfig;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.UUID;

/**
 * Device id, screen units and device facts for the diagnosis.
 */
public class DeviceUtil {

    /**
     * Serial of this installation: 16 hex characters, made once and kept under "DEVICE_SN".
     */
    public static synchronized String getSn(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(PreferenceUtil.NAME, Context.MODE_PRIVATE);
        String sn = preferences.getString("DEVICE_SN", "");
        // An empty value means no serial yet: a random UUID's 32 hex digits, dashes removed, are
        // cut to the first 16; synchronized keeps two threads from making different ones.
        if (sn.isEmpty()) {
            sn = UUID.randomUUID().toString().replace("-", "").substring(0, 16);
            preferences.edit().putString("DEVICE_SN", sn).apply();
        }
        return sn;
    }

    public static int dp2px(Context context, int dp) {
        // Adding 0.5 before the cast rounds to nearest: 3 dp at density 2.625 gives 7.875 + 0.5,
        // so 8 px.
        return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
    }

    /**
     * Writes model, manufacturer, SDK level, app version and serial to
     * <external files>/diagnosis/deviceInfo.txt.
     */
    public static void saveDeviceInfoToFiles(Context context) {
        File dir = new File(context.getExternalFilesDir(null), "diagnosis");
        dir.mkdirs();
        String s = System.getProperty("line.separator");
        // FileWriter replaces any earlier file; a write error is only logged.
        try (FileWriter writer = new FileWriter(new File(dir, "deviceInfo.txt"))) {
            writer.write("model=" + Build.MODEL + s);
            writer.write("manufacturer=" + Build.MANUFACTURER + s);
            writer.write("sdk=" + Build.VERSION.SDK_INT + s);
            writer.write("appVersion=" + BuildConfig.VERSION_NAME + s);
            writer.write("sn=" + getSn(context) + s);
        } catch (IOException e) {
            LogUtil.e("Save device info failed: " + e.getMessage());
        }
    }
}
