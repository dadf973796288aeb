/*
 * Logging is one static class: the short names d, i, event and e forward to debug, info, notice
 * and error, and all of them end in write. The application context stored by attach is shared
 * state, so until attach runs, lines reach only android.util.Log and cpLogForDiagnos does nothing.
 * write and the copy are synchronized on the class, so a copy never overlaps an append.
 */
package app.ui.util;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * The app log: each line goes to android.util.Log and, once attach has run, to
 * <files>/app.log as "yyyy-MM-dd HH:mm:ss LEVEL message".
 */
public class LogUtil {
    private static final String TAG = "appex";
    private static final String LOG_FILE = "app.log";
    private static Context appContext;

    public static void attach(Context context) {
        // Stores the application context rather than the caller's, so an activity passed here is
        // not held by the static field.
        appContext = context.getApplicationContext();
    }

    /**
     * Marks the start of a session in the log.
     */
    public static void init() {
        info("---- session start ----");
    }

    public static void debug(String message) {
        write(Log.DEBUG, "DEBUG", message);
    }

    public static void info(String message) {
        write(Log.INFO, "INFO", message);
    }

    public static void notice(String message) {
        // NOTICE uses Android's INFO priority; only the file line tells it apart from INFO.
        write(Log.INFO, "NOTICE", message);
    }

    public static void w(String message) {
        write(Log.WARN, "WARN", message);
    }

    public static void error(String message) {
        write(Log.ERROR, "ERROR", message);
    }

    public static void d(String message) {
        debug(message);
    }

    public static void i(String message) {
        info(message);
    }

    public static void event(String message) {
        notice(message);
    }

    public static void e(String message) {
        error(message);
    }

    /**
     * Copies app.log into <external files>/diagnosis/ for the diagnosis zip.
     */
    public static synchronized void cpLogForDiagnos() {
        if (appContext == null) {
            return;
        }
        File dir = new File(appContext.getExternalFilesDir(null), "diagnosis");
        // If the folder cannot be made, opening the output throws and the copy ends in the catch
        // below.
        dir.mkdirs();
        byte[] buf = new byte[8192];
        try (InputStream in = new FileInputStream(new File(appContext.getFilesDir(), LOG_FILE));
             OutputStream out = new FileOutputStream(new File(dir, LOG_FILE))) {
            // read gives -1 at end of file, which stops the loop.
            for (int read = in.read(buf); read > 0; read = in.read(buf)) {
                out.write(buf, 0, read);
            }
        } catch (IOException e) {
            Log.e(TAG, "Copy log failed: " + e.getMessage());
        }
    }

    private static synchronized void write(int priority, String level, String message) {
        // A null message becomes the text "null" rather than reaching Log.println as null.
        String text = String.valueOf(message);
        Log.println(priority, TAG, text);
        if (appContext == null) {
            return;
        }
        // Locale.US keeps the digits in the timestamp ASCII whatever the device language.
        String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date());
        // true opens in append mode, so lines from earlier sessions stay in the file.
        try (FileWriter writer = new FileWriter(new File(appContext.getFilesDir(), LOG_FILE), true)) {
            writer.write(time + " " + level + " " + text + "\n");
        } catch (IOException e) {
            // The failure goes only to Android's log, since calling write again would hit the same
            // file.
            Log.e(TAG, "Write log failed: " + e.getMessage());
        }
    }
}
