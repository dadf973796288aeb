package app.text;

import android.widget.EditText;

import androidx.fragment.app.Fragment;

import app.ui.util.LogUtil;

import org.xbill.DNS.TextParseException;
import org.xbill.DNS.Tokenizer;
import org.xmlpull.v1.XmlPullParser;

public class TextHelper {
    /**
     * Maps v linearly: subtract offset v0, scale by v1, add base v2. Example: v=5, v0=2, v1=3,
     * v2=10 gives 10 + 3*3 = 19.
     */
    public static float scaleWithOffset(float v, float v0, float v1, float v2) {
        return v2 + (v - v0) * v1;
    }

    /**
     * Surrounding whitespace is dropped, so input of only spaces yields an empty string.
     */
    public static String trimmedText(EditText editText) {
        return editText.getText().toString().trim();
    }

    /**
     * The exception message is s immediately followed by s0, with no separator.
     */
    public static TextParseException tokenizerException(String s, String s0, Tokenizer t) {
        return t.exception(new StringBuffer().append(s).append(s0).toString());
    }

    /**
     * Appends to the caller's builder, so its existing prefix leads the log line. A null exception
     * message is appended as "null".
     */
    public static void logExceptionMessage(Exception e, StringBuilder sb0, String s) {
        sb0.append(e.getMessage());
        sb0.append(s);
        LogUtil.e(sb0.toString());
    }

    public static void appendSeparated(StringBuilder sb0, String s, char c, String s0) {
        sb0.append(s);
        sb0.append(c);
        sb0.append(s0);
    }

    public static String concatFragment(String s, Fragment fragment, String s0) {
        return s + fragment + s0;
    }

    public static String concatTwo(String s, String s0) {
        return s + s0;
    }

    public static String appendParserPosition(XmlPullParser xmlPullParser, StringBuilder sb0, String s) {
        sb0.append(xmlPullParser.getPositionDescription());
        sb0.append(s);
        return sb0.toString();
    }

    public static StringBuffer newStringBuffer(String s) {
        return new StringBuffer().append(s);
    }

    /**
     * Byte count with one decimal and a unit from B to GB, e.g. 1536 gives "1.5KB".
     */
    public static String formatTraffic(double bytes) {
        String[] parts = splitSize(bytes);
        return parts[0] + parts[1];
    }

    /**
     * Bytes per second as value and unit in one string, e.g. 1228.8 gives "1.2KB/s".
     */
    public static String formatSpeed(double bytesPerSecond) {
        String[] parts = splitSpeed(bytesPerSecond);
        return parts[0] + parts[1];
    }

    /**
     * Bytes per second split into {value, unit}, e.g. 1228.8 gives {"1.2", "KB/s"}.
     */
    public static String[] splitSpeed(double bytesPerSecond) {
        String[] parts = splitSize(bytesPerSecond);
        parts[1] = parts[1] + "/s";
        return parts;
    }

    private static String[] splitSize(double bytes) {
        String[] units = {"B", "KB", "MB", "GB"};
        int unit = 0;
        double value = bytes;
        while (value >= 1024 && unit < units.length - 1) {
            value /= 1024;
            unit++;
        }
        return new String[]{String.format(java.util.Locale.US, "%.1f", value), units[unit]};
    }

    /**
     * Lower-case hex MD5 of the UTF-8 bytes of s; "" for null or empty s.
     */
    public static String md5(String s) {
        if (s == null || s.isEmpty()) {
            return "";
        }
        try {
            byte[] digest = java.security.MessageDigest.getInstance("MD5")
                    .digest(s.getBytes(java.nio.charset.StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) {
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Host part of an address: "https://a.example:8443/x" and "a.example:8443" give "a.example",
     * "[::1]:443" gives "::1".
     */
    public static String hostOf(String address) {
        String host = address;
        int scheme = host.indexOf("://");
        if (scheme != -1) {
            host = host.substring(scheme + 3);
        }
        int slash = host.indexOf('/');
        if (slash != -1) {
            host = host.substring(0, slash);
        }
        if (host.startsWith("[")) {
            return host.substring(1, host.indexOf(']'));
        }
        // A single colon separates the port; a bare IPv6 address has several and is kept whole.
        int colon = host.indexOf(':');
        if (colon != -1 && colon == host.lastIndexOf(':')) {
            host = host.substring(0, colon);
        }
        return host;
    }
}
