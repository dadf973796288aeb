package app.ui.upgrade;

import com.dalraria.BuildConfig;

import java.util.HashMap;
import java.util.Map;

/**
 * Server requests of the main screen, and the upgrade decision.
 */
public class ServerListFetcher {

    /**
     * "ShowYellowDot" is true when newVersion is a dotted version above this app's version;
     * "PopupDlg" is true when, in addition, the server asks every client to upgrade.
     */
    public static Map<String, Boolean> checkUpgrade(String newVersion, boolean upgradeAll) {
        boolean newer = isNewerVersion(newVersion, BuildConfig.VERSION_NAME);
        Map<String, Boolean> result = new HashMap<>();
        result.put("ShowYellowDot", newer);
        result.put("PopupDlg", newer && upgradeAll);
        return result;
    }

    /**
     * Compares part by part, a missing part counts as 0: "5.7" is above "5.6.30".
     */
    private static boolean isNewerVersion(String version, String current) {
        if (version == null || !version.matches("\\d+(\\.\\d+)*")) {
            return false;
        }
        String[] newParts = version.split("\\.");
        String[] oldParts = current.split("\\.");
        for (int i = 0; i < Math.max(newParts.length, oldParts.length); i++) {
            int newPart = i < newParts.length ? Integer.parseInt(newParts[i]) : 0;
            int oldPart = i < oldParts.length ? Integer.parseInt(oldParts[i]) : 0;
            if (newPart != oldPart) {
                return newPart > oldPart;
            }
        }
        return false;
    }
}
