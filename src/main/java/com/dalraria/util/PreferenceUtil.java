package com.dalraria.util;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashMap;
import java.util.Map;

/**
 * String settings of the app, kept in the shared preferences "appex". CustomApplication calls
 * init before any other method is used.
 */
public class PreferenceUtil {
    public static final String NAME = "appex";
    /**
     * Keys that make up the saved login of the user.
     */
    private static final String[] USER_KEYS = {"CUSTOMERID", "USERNAME", "PASSWORD", "TOKEN", "AUTHURL",
            "THIRD_PARTY_USER", "OUTERAUTH", "SN", "allowChangePass"};
    private static SharedPreferences preferences;

    public static void init(Context context) {
        preferences = context.getSharedPreferences(NAME, Context.MODE_PRIVATE);
    }

    public static String getValue(String key, String def) {
        return preferences.getString(key, def);
    }

    public static void setValue(String key, String value) {
        preferences.edit().putString(key, value).apply();
    }

    /**
     * Only the login keys that are stored appear in the map.
     */
    public static HashMap<String, String> getUserInfo() {
        HashMap<String, String> userInfo = new HashMap<>();
        for (String key : USER_KEYS) {
            if (preferences.contains(key)) {
                userInfo.put(key, preferences.getString(key, ""));
            }
        }
        return userInfo;
    }

    public static void saveUserInfo(HashMap<String, String> userInfo) {
        SharedPreferences.Editor editor = preferences.edit();
        for (Map.Entry<String, String> entry : userInfo.entrySet()) {
            editor.putString(entry.getKey(), entry.getValue());
        }
        editor.apply();
    }

    /**
     * True when the user signed in through a third-party identity provider.
     */
    public static boolean isOuterAuth() {
        return "1".equals(getValue("OUTERAUTH", ""));
    }

    public static void clearPassword() {
        preferences.edit().remove("PASSWORD").apply();
    }

    /**
     * Drops the token, and the password too when withPassword is true.
     */
    public static void clearLoginInfo(boolean withPassword) {
        SharedPreferences.Editor editor = preferences.edit().remove("TOKEN");
        if (withPassword) {
            editor.remove("PASSWORD");
        }
        editor.apply();
    }

    /**
     * Whether the last failed log upload was allowed over mobile data.
     */
    public static void setIsMobileUpload(boolean mobileUpload) {
        setValue("MOBILE_UPLOAD", mobileUpload ? "1" : "0");
    }
}
