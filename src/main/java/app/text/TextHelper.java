package app.text;

import android.widget.EditText;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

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

    public static String appendViewState(RecyclerView recyclerView, StringBuilder sb0) {
        sb0.append(recyclerView.z());
        return sb0.toString();
    }

    public static String concatInt(String s, int i) {
        return s + i;
    }

    public static String concatFragment(String s, Fragment fragment, String s0) {
        return s + fragment + s0;
    }

    public static String concatTwo(String s, String s0) {
        return s + s0;
    }

    public static String concatThree(String s, String s0, String s1) {
        return s + s0 + s1;
    }

    public static String appendParserPosition(XmlPullParser xmlPullParser, StringBuilder sb0, String s) {
        sb0.append(xmlPullParser.getPositionDescription());
        sb0.append(s);
        return sb0.toString();
    }

    public static StringBuffer newStringBuffer(String s) {
        return new StringBuffer().append(s);
    }

    public static StringBuilder newStringBuilder(String s) {
        return new StringBuilder().append(s);
    }
}
