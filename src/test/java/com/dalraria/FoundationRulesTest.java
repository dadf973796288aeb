/*
 * Checks helpers that need no server: user info saved in preferences, and TextHelper's traffic,
 * speed and MD5 formatting.
 */
package com.dalraria;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import app.text.TextHelper;

import com.dalraria.util.PreferenceUtil;

import java.util.HashMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FoundationRulesTest {

    @Test
    public void userInfoIsSavedReadBackAndCleared() {
        HashMap<String, String> info = new HashMap<>();
        info.put("CUSTOMERID", "1234");
        info.put("PASSWORD", "secret");
        info.put("TOKEN", "t1");
        // The round trip returns the same three pairs. clearLoginInfo(false) drops TOKEN but keeps
        // PASSWORD, while clearLoginInfo(true) also clears PASSWORD, which then reads back as the
        // default empty string.
        PreferenceUtil.saveUserInfo(info);
        assertEquals(info, PreferenceUtil.getUserInfo());
        PreferenceUtil.clearLoginInfo(false);
        assertFalse(PreferenceUtil.getUserInfo().containsKey("TOKEN"));
        assertEquals("secret", PreferenceUtil.getValue("PASSWORD", ""));
        PreferenceUtil.clearLoginInfo(true);
        assertEquals("", PreferenceUtil.getValue("PASSWORD", ""));
    }

    @Test
    public void trafficFormats() {
        // Units step by 1024 with one decimal place. 12.3 × 1024 × 1024 bytes gives 12.3MB, and
        // 1228.8 / 1024 = 1.2 gives 1.2KB/s. 1024³ splits into the number 1.0 and the unit GB/s.
        assertEquals("0.0B", TextHelper.formatTraffic(0));
        assertEquals("12.3MB", TextHelper.formatTraffic(12.3 * 1024 * 1024));
        assertEquals("1.2KB/s", TextHelper.formatSpeed(1228.8));
        assertArrayEquals(new String[]{"1.0", "GB/s"}, TextHelper.splitSpeed(1024.0 * 1024 * 1024));
    }

    @Test
    public void md5OfEmptyTextIsEmpty() {
        // Empty input yields an empty string rather than a digest; other input yields a lowercase
        // hex digest.
        assertEquals("", TextHelper.md5(""));
        assertEquals("900150983cd24fb0d6963f7d28e17f72", TextHelper.md5("abc"));
    }
}
