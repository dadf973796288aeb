/*
 * Robolectric tests of the main screen's connect cycle, driven against the stub server from
 * StubTestSupport. server.set scripts failures, queueHeartbeat scripts heartbeat answers, and
 * runEngine and engine stand for the agent. Network replies and the engine arrive from other
 * threads, so tests mix real-time polling through await with fake-clock steps of the main looper.
 * signedInMainScreen, awaitConnected and stopEngineWhenAsked build the shared path: signed in,
 * connected, stopped. Files and preferences are checked in the app's files dir and PreferenceUtil.
 */
package com.dalraria;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.os.Message;
import android.view.Gravity;
import android.view.View;

import app.ui.ChangePassPromptDialog;
import app.ui.model.ConnectionState;
import app.ui.model.EventCode;

import com.dalraria.appex.R;
import com.dalraria.thread.HeartBeatRunable;
import com.dalraria.util.PreferenceUtil;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class ConnectTest extends StubTestSupport {

    /**
     * The button text stands for the connection state in every assertion.
     */
    private static String label(AppexMainActivity main) {
        return main.connectButton.getText().toString();
    }

    /** Signs in through the login screen, which also copies the engine into the app's files. */
    private AppexMainActivity signedInMainScreen() throws Exception {
        // Saved before the activity is built because setup() runs its whole create-to-resume
        // sequence at once.
        PreferenceUtil.setValue("CUSTOMERID", "1234");
        PreferenceUtil.setValue("USERNAME", "alice");
        PreferenceUtil.setValue("PASSWORD", "secret");
        Robolectric.buildActivity(LoginActivity.class).setup();
        // Reuses the intent the login screen started, so the main screen gets the same extras.
        Intent main = awaitStarted(AppexMainActivity.class);
        return Robolectric.buildActivity(AppexMainActivity.class, main).setup().get();
    }

    /**
     * The app stopped the service: Robolectric only records that, so the test ends it and waits
     * for the ended engine's DISCONNECTION.
     */
    private void stopEngineWhenAsked(AppexMainActivity main) throws InterruptedException {
        // Robolectric only records stopService calls, so the test polls that record and then ends
        // the engine itself.
        await(() -> shadowOf(app()).getNextStoppedService() != null);
        engine.destroy();
        engine = null;
        // Real-time poll of up to 5 s, since DISCONNECTION is posted from the engine's thread. A
        // timeout falls through and shows up as a later assertion failure.
        long end = System.currentTimeMillis() + 5000;
        while (!main.getMessageHandler().hasMessages(ConnectionState.DISCONNECTION.getValue())
                && System.currentTimeMillis() < end) {
            Thread.sleep(10);
        }
        // Runs the queued DISCONNECTION on the main looper.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits for the engine's CONNECTION, then for the 3 s switch to the stop label. */
    private void awaitConnected(AppexMainActivity main) throws InterruptedException {
        runEngine();
        // A cleared connect timeout handler is what the test takes as the sign that CONNECTION was
        // handled.
        await(() -> main.connectTimeoutHandler == null);
        // idleFor advances the looper's clock without sleeping, firing the delayed label switch.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(app().getString(R.string.usa_stop), label(main));
    }

    private static String appLog() throws Exception {
        return new String(Files.readAllBytes(new File(app().getFilesDir(), "app.log").toPath()));
    }

    @Test
    public void connectsByItselfShowsTrafficAndStops() throws Exception {
        startServer();
        AppexMainActivity main = signedInMainScreen();
        // Right after sign-in the label already reads connecting, so connecting needs no click.
        assertTrue(label(main).contains(app().getString(R.string.usa_connecting)));
        awaitConnected(main);
        assertEquals(View.VISIBLE, main.connectTimer.getVisibility());

        String conf = new String(Files.readAllBytes(new File(app().getFilesDir(), "cpeagent.conf").toPath()));
        assertTrue(conf.contains("customerid=1234") && conf.contains("commaddr=127.0.0.1:" + server.port()));
        // Takes the first token after "cpeid=", e.g. "cpeid=ab12\n..." gives "ab12", which must
        // match the saved CPEID.
        assertEquals(conf.split("cpeid=")[1].trim().split("\\s")[0], PreferenceUtil.getValue("CPEID", ""));
        assertEquals("127.0.0.1\n",
                new String(Files.readAllBytes(new File(app().getFilesDir(), "bypass.conf").toPath())));
        assertEquals("/rules/1", PreferenceUtil.getValue("FILTERVERSION", ""));
        assertTrue(new File(app().getFilesDir(), "filter.conf").exists());

        String noTraffic = app().getString(R.string.mb0);
        // A changed traffic label shows that engine traffic reached the view.
        await(() -> !noTraffic.equals(main.mobileTrafficView.getText().toString()));

        // Clicking while connected starts the disconnect.
        main.connectButton.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(app().getString(R.string.usa_disconnecting), label(main));
        stopEngineWhenAsked(main);
        await(() -> label(main).equals(app().getString(R.string.usa_connect)));
    }

    @Test
    public void connectingShowsTipsThenTimesOutAndCancelDropsLateAnswers() throws Exception {
        // Port 0 picks a free port. The socket never accepts, so requests to it wait with no
        // answer.
        try (ServerSocket silent = new ServerSocket(0)) {
            AppexMainActivity main = connectingTo(silent);
            // 600 ms of fake time is enough for the label to gain its first dot.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
            assertTrue(label(main).startsWith(app().getString(R.string.usa_connecting) + "."));
            // 40 s in, the slow-network tip shows; 20 s later (60 s in all) the attempt times out
            // and the label returns to connect.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(40));
            assertEquals(app().getString(R.string.network_slow), toast());
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20));
            assertEquals(app().getString(R.string.error_3010_conn_timeout_agent), toast());
            assertEquals(app().getString(R.string.usa_connect), label(main));
            lateAnswerIsDropped(main);

            // The first click starts an attempt and the second cancels it. The attempt's answer
            // must then be dropped like the timed-out one.
            main.connectButton.performClick();
            shadowOf(Looper.getMainLooper()).idle();
            main.connectButton.performClick();
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(app().getString(R.string.usa_connect), label(main));
            lateAnswerIsDropped(main);
        }
    }

    /** A main screen that connects to a server that never answers. */
    private static AppexMainActivity connectingTo(ServerSocket silent) {
        PreferenceUtil.setValue("FIRSTRUNNING", "0");
        // The main screen is built directly, with the server address pointing at the silent
        // socket.
        PreferenceUtil.setValue("AUTHURL", "http://127.0.0.1:" + silent.getLocalPort() + "/auth");
        return Robolectric.buildActivity(AppexMainActivity.class).setup().get();
    }

    @Test
    public void configThatCannotBeWrittenShowsItsError() throws Exception {
        try (ServerSocket silent = new ServerSocket(0)) {
            AppexMainActivity main = connectingTo(silent);
            // These tests set showErrors before each error-toast assertion.
            main.showErrors = true;
            // A directory at the config path makes writing cpeagent.conf fail.
            assertTrue(new File(app().getFilesDir(), "cpeagent.conf").mkdir());
            // An answer without backup addresses.
            main.onConnectInfo(0, 1234, "127.0.0.1:1", 7, 1, null, "0", "http://127.0.0.1:1/heartbeat", 1,
                    "rules", 1, "cpe", null, null, false);
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(app().getString(R.string.write_config), toast());
            assertEquals(app().getString(R.string.usa_connect), label(main));
        }
    }

    /** The server's answer to an attempt that ended writes no config, starts no engine and shows no Stop. */
    private static void lateAnswerIsDropped(AppexMainActivity main) {
        // Feeds a server answer straight to the activity, as if it arrived after the attempt
        // ended.
        main.onConnectInfo(0, 1234, "127.0.0.1:1", 7, 1, null, "0", "http://127.0.0.1:1/heartbeat", 1,
                "rules", 1, "cpe", null, null, false);
        // Five fake seconds let any delayed step run before the checks.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertFalse(new File(app().getFilesDir(), "cpeagent.conf").exists());
        assertNull(shadowOf(app()).getNextStartedService());
        assertEquals(app().getString(R.string.usa_connect), label(main));
    }

    @Test
    public void filterIsKeptFetchedOrRefused() throws Exception {
        startServer();
        AppexMainActivity main = signedInMainScreen();
        awaitConnected(main);
        main.disconnect(false);
        shadowOf(Looper.getMainLooper()).idle();

        // The second connect meets an unchanged filter version, so only the log records it.
        main.connect();
        runEngine();
        assertTrue(appLog().contains(app().getString(R.string.filter_no_change)));

        // The stub now reports version 2, so the saved path moves to "/rules/2".
        server.set("{\"filterVersion\":2}");
        main.connect();
        runEngine();
        assertEquals("/rules/2", PreferenceUtil.getValue("FILTERVERSION", ""));

        main.showErrors = true;
        // A 200 with an HTML body is an unrecognised reply. The saved version must stay
        // "/rules/2", so a bad reply never advances it.
        main.onFilterResponse("/rules/3", 200, "<html>", "");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(app().getString(R.string.error_3003_wrong_filter, app().getString(R.string.unrecog_response)),
                toast());
        assertEquals("/rules/2", PreferenceUtil.getValue("FILTERVERSION", ""));
    }

    @Test
    public void refusedConnectsAskAgainOrSignOut() throws Exception {
        startServer();
        AppexMainActivity main = signedInMainScreen();
        runEngine();

        // No assertion follows the 502; the next connect just needs this run to have finished.
        server.set("{\"failConnect\":502}");
        main.connect();
        runEngine();

        // A 401 whose message mentions the password leads to the change-password dialog.
        server.set("{\"failConnect\":401,\"failMessage\":\"password expired\"}");
        main.connect();
        await(() -> ShadowDialog.getLatestDialog() instanceof ChangePassPromptDialog);

        server.set("{\"failConnect\":503}");
        main.showErrors = true;
        main.connect();
        // The toast shows the stub's own error text.
        await(() -> toast().equals("503 forced by stub server"));

        server.set("{\"failConnect\":401}");
        main.connect();
        // A plain 401 sends the user back to login with the NeedSignOut extra.
        assertTrue(awaitStarted(LoginActivity.class).hasExtra("NeedSignOut"));
    }

    @Test
    public void heartbeatActions() throws Exception {
        startServer();
        AppexMainActivity main = signedInMainScreen();
        awaitConnected(main);
        // One beat a second (heartInterval 1), also after the idle answer {}.
        int beats = server.heartbeatCount();
        // Two real seconds at one beat a second; the bound of 3 allows timing slack but catches a
        // loop beating faster.
        Thread.sleep(2000);
        assertTrue(server.heartbeatCount() - beats <= 3);

        // Action 4 drops the connection with a notice, and once the engine is stopped the screen
        // connects again by itself with showErrors on.
        server.queueHeartbeat("{\"action\":4,\"reason\":\"moved\"}");
        await(() -> toast().equals(app().getString(R.string.reconnect_orch_notify)));
        assertEquals(app().getString(R.string.usa_connect), label(main));
        stopEngineWhenAsked(main);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(main.showErrors);
        assertTrue(label(main).contains(app().getString(R.string.usa_connecting)));

        awaitConnected(main);
        // Action 1 disconnects with a notice and stays disconnected.
        server.queueHeartbeat("{\"action\":1,\"reason\":\"maintenance\"}");
        await(() -> toast().equals(app().getString(R.string.disconnect_orch_notify))
                && label(main).equals(app().getString(R.string.usa_connect)));
    }

    @Test
    public void heartbeatRefusals() throws Exception {
        startServer();
        AppexMainActivity main = signedInMainScreen();
        awaitConnected(main);
        // With the static switch on, 401 heartbeats over 2.5 s (about two beats) leave the
        // connection up.
        HeartBeatRunable.setDisable401(true);
        server.set("{\"failHeartbeat\":401}");
        Thread.sleep(2500);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(app().getString(R.string.usa_stop), label(main));
        // The switch is static, so it is reset before later steps rely on normal 401 handling.
        HeartBeatRunable.setDisable401(false);

        server.set("{\"failHeartbeat\":401,\"failMessage\":\"password expired\"}");
        await(() -> ShadowDialog.getLatestDialog() instanceof ChangePassPromptDialog);
        stopEngineWhenAsked(main);

        main.connect();
        awaitConnected(main);
        // While connected, a plain 401 heartbeat signs the user out.
        server.set("{\"failHeartbeat\":401}");
        assertTrue(awaitStarted(LoginActivity.class).hasExtra("NeedSignOut"));
    }

    @Test
    public void trafficStatusFromTheEngine() throws Exception {
        startServer();
        AppexMainActivity main = signedInMainScreen();
        awaitConnected(main);
        // Status 1 reports all connections down, 0 clears the flag, and -1 ends the connection.
        main.getMessageHandler().sendMessage(flows(1));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(app().getString(R.string.error_3011_all_connection_down), toast());
        assertTrue(main.allConnectionDown);
        main.getMessageHandler().sendMessage(flows(0));
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(main.allConnectionDown);
        main.getMessageHandler().sendMessage(flows(-1));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(app().getString(R.string.usa_connect), label(main));
    }

    /**
     * Traffic values are fixed, so only status varies between messages.
     */
    private static Message flows(long status) {
        Message msg = Message.obtain(null, EventCode.FLOWS.getValue());
        Bundle data = new Bundle();
        data.putDouble("down", 2048);
        data.putDouble("up", 100);
        data.putDouble("downByte", 2048);
        data.putLong("status", status);
        msg.setData(data);
        return msg;
    }

    @Test
    public void backClosesTheDrawerThenAsksThenExits() throws Exception {
        PreferenceUtil.setValue("FIRSTRUNNING", "0");
        AppexMainActivity main = Robolectric.buildActivity(AppexMainActivity.class).setup().get();
        // Opened without animation, so the drawer starts fully open.
        main.drawerLayout.openDrawer(Gravity.START, false);
        main.onBackPressed();
        // Each fake-clock step is followed by a manual computeScroll, which moves the closing
        // drawer forward.
        for (int i = 0; i < 10; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            main.drawerLayout.computeScroll();
        }
        assertFalse(main.drawerLayout.isDrawerOpen(Gravity.START));
        // After the drawer is closed, the first back press only warns and the second finishes the
        // activity, leaving it disconnected.
        main.onBackPressed();
        assertEquals(app().getString(R.string.show_exit), toast());
        assertFalse(main.isFinishing());
        main.onBackPressed();
        assertTrue(main.isFinishing());
        assertEquals(ConnectionState.DISCONNECTION, main.connectionState);
    }
}
