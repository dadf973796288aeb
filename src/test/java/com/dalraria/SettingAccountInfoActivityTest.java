package com.dalraria;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import com.dalraria.appex.R;
import com.dalraria.util.DeviceUtil;
import com.dalraria.util.PreferenceUtil;

import java.util.HashMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;

@RunWith(RobolectricTestRunner.class)
public class SettingAccountInfoActivityTest {

    private static HashMap<String, String> user(String outerAuth) {
        HashMap<String, String> info = new HashMap<>();
        info.put("CUSTOMERID", "1234");
        info.put("USERNAME", "alice");
        info.put("OUTERAUTH", outerAuth);
        return info;
    }

    private static String text(SettingAccountInfoActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void showsSavedAccountAndUpCloses() {
        PreferenceUtil.saveUserInfo(user("0"));
        SettingAccountInfoActivity activity = Robolectric.buildActivity(SettingAccountInfoActivity.class).setup().get();
        assertEquals("1234", text(activity, R.id.customer_id_value));
        assertEquals("alice", text(activity, R.id.username_value));
        String sn = DeviceUtil.getSn(RuntimeEnvironment.getApplication());
        assertEquals(sn.toUpperCase(), text(activity, R.id.serial_num_value));
        activity.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void outerAuthShowsThirdPartyUser() {
        PreferenceUtil.saveUserInfo(user("1"));
        PreferenceUtil.setValue("THIRD_PARTY_USER", "bob@idp");
        SettingAccountInfoActivity activity = Robolectric.buildActivity(SettingAccountInfoActivity.class).setup().get();
        assertEquals("bob@idp", text(activity, R.id.username_value));
    }
}
