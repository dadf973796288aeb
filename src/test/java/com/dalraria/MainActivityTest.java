/*
 * Runs MainActivity through one session: sign-in through the login screen, connecting once the
 * engine runs, traffic and timer on screen, stop, and then exit by back press.
 */
package com.dalraria;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;

import com.dalraria.appex.R;
import com.dalraria.util.PreferenceUtil;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest extends StubTestSupport {

    @Test
    public void connectsShowsTrafficAndStops() throws Exception {
        startServer();
        PreferenceUtil.setValue("CUSTOMERID", "1234");
        PreferenceUtil.setValue("USERNAME", "alice");
        PreferenceUtil.setValue("PASSWORD", "secret");
        // The login screen copies the engine into the app's files and signs in.
        Robolectric.buildActivity(LoginActivity.class).setup();
        awaitStarted(AppexMainActivity.class);

        // Built after sign-in; before runEngine it shows connecting.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(app().getString(R.string.connecting), main.connstat.getText().toString());
        runEngine();
        await(() -> main.connstat.getText().toString().equals(app().getString(R.string.connected)));
        // Advances main-looper time by three seconds before the timer and stop button are checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(View.VISIBLE, main.timer.getVisibility());
        assertEquals(View.VISIBLE, main.btnStop.getVisibility());
        String noTraffic = app().getString(R.string.mb0);
        // The traffic text must move away from the mb0 value, which shows that usage figures
        // arrive.
        await(() -> !noTraffic.equals(main.text_mobile.getText().toString()));

        main.btnStop.performClick();
        // Stop must end a service. The test then destroys the engine and clears the field itself,
        // and only after that does the status return to click_conn.
        await(() -> shadowOf(app()).getNextStoppedService() != null);
        engine.destroy();
        engine = null;
        await(() -> main.connstat.getText().toString().equals(app().getString(R.string.click_conn)));

        main.onNavigationItemSelected(new RoboMenuItem(R.id.nav_about));
        awaitStarted(AboutActivity.class);
        // The first back press only toasts show_exit; the second finishes the screen.
        main.onBackPressed();
        assertEquals(app().getString(R.string.show_exit), toast());
        main.onBackPressed();
        assertTrue(main.isFinishing());
    }
}
