/*
 * Every show method ends in show, which cancels the kept toast before making the new one, so only
 * the latest message stays on screen. The int overloads first turn the resource id into a string.
 * All of them use the short duration except showLongToast. The static field current is the only
 * state, and cancel and show both read and replace it.
 */
package app.ui.util;

import android.content.Context;
import android.widget.Toast;

/**
 * Toasts of the app. Only one is kept at a time: a new toast replaces the current one, and
 * cancel() hides it.
 */
public class ToastUtil {
    /**
     * The toast last shown and not yet cancelled; null when there is none.
     */
    private static Toast current;

    public static void showText(Context context, String text) {
        show(context, text, Toast.LENGTH_SHORT);
    }

    public static void showToast(Context context, int resId) {
        showText(context, context.getString(resId));
    }

    public static void showLongToast(Context context, int resId) {
        show(context, context.getString(resId), Toast.LENGTH_LONG);
    }

    public static void showResToast(Context context, int resId) {
        showToast(context, resId);
    }

    public static void showSuccess(Context context, int resId) {
        showToast(context, resId);
    }

    public static void showError(Context context, int resId) {
        showToast(context, resId);
    }

    public static void showTip(Context context, int resId) {
        showToast(context, resId);
    }

    public static void showInfo(Context context, int resId) {
        showToast(context, resId);
    }

    public static void showTextToast(Context context, String text) {
        showText(context, text);
    }

    public static void showMessage(Context context, String text) {
        showText(context, text);
    }

    public static void showErrorText(Context context, String text) {
        showText(context, text);
    }

    public static void cancel() {
        // current is cleared after cancelling, so a second cancel, or the cancel at the start of
        // show, does nothing.
        if (current != null) {
            current.cancel();
            current = null;
        }
    }

    /**
     * Uses the application context, so the kept toast holds no activity.
     */
    private static void show(Context context, String text, int duration) {
        // Hides the earlier toast so it does not stay on screen after the new one appears.
        cancel();
        current = Toast.makeText(context.getApplicationContext(), text, duration);
        current.show();
    }
}
