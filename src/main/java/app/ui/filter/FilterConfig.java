package app.ui.filter;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The traffic filter downloaded from the server; the engine reads it from files/filter.conf.
 */
public class FilterConfig {
    /**
     * The last filter body that parsed; null until one did.
     */
    public String content;

    /**
     * A filter is a JSON object with a "rules" array. Only then is the body kept in content.
     */
    public boolean parse(String body) {
        try {
            new JSONObject(body).getJSONArray("rules");
        } catch (JSONException e) {
            return false;
        }
        content = body;
        return true;
    }

    /**
     * Writes content to <files>/filter.conf, replacing the previous filter.
     */
    public void applyFilter(Context context) throws IOException {
        FileOutputStream out = new FileOutputStream(new File(context.getFilesDir(), "filter.conf"));
        try {
            out.write(content.getBytes(StandardCharsets.UTF_8));
        } finally {
            out.close();
        }
    }
}
