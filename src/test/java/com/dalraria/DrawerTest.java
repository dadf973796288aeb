/*
 * Drives the main screen's navigation drawer under Robolectric: its menu entries, the about item's
 * new-version mark, the customer logo in the header, the header's copy-serial prompt, and server
 * notices. Screens are built through mainScreen, which saves a customer and an auth URL before
 * setup. Most tests point that URL at a local ServerSocket that is bound but never accepted from,
 * so no answer reaches the screen. Tests that need answers use the stub server and a token it
 * issued. The w360dp-h640dp qualifier gives a screen tall enough to keep the drawer header.
 */
package com.dalraria;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import app.ui.CopyPromptDialog;
import app.ui.UpgradeDialog;
import app.ui.UpgradeNoticeDialog;
import app.ui.util.LogUtil;

import com.dalraria.appex.R;
import com.dalraria.service.RttService;
import com.dalraria.util.DeviceUtil;
import com.dalraria.util.PreferenceUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.net.ServerSocket;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class DrawerTest extends StubTestSupport {

    private static AppexMainActivity mainScreen(String authUrl) {
        // These are the preferences the main screen reads at setup: FIRSTRUNNING 0, customer 1234
        // and the auth URL it contacts.
        PreferenceUtil.setValue("FIRSTRUNNING", "0");
        PreferenceUtil.setValue("CUSTOMERID", "1234");
        PreferenceUtil.setValue("AUTHURL", authUrl);
        return Robolectric.buildActivity(AppexMainActivity.class).setup().get();
    }

    private static String aboutTitle(AppexMainActivity main) {
        // Reads the about entry's title, which becomes drawer_about_new when a newer version is
        // flagged.
        return main.navigationView.getMenu().findItem(R.id.nav_about).getTitle().toString();
    }

    @Test
    public void drawerItemsOpenTheirScreens() throws Exception {
        // Port 0 picks a free port. Nothing ever accepts or reads from the socket, so requests to
        // the auth URL get no reply, and try-with-resources closes it at the end.
        try (ServerSocket silent = new ServerSocket(0)) {
            AppexMainActivity main = mainScreen("http://127.0.0.1:" + silent.getLocalPort() + "/auth");
            main.onNavigationItemSelected(new RoboMenuItem(R.id.nav_about));
            // Each screen is built from the exact intent the drawer started, so its extras arrive
            // as they would on a device.
            AboutActivity about = Robolectric.buildActivity(AboutActivity.class, awaitStarted(AboutActivity.class))
                    .setup().get();
            // The version line is version_value formatted with the build's VERSION_NAME.
            assertEquals(app().getString(R.string.version_value, BuildConfig.VERSION_NAME),
                    ((TextView) about.findViewById(R.id.about_version)).getText().toString());

            // Two lines are logged in order; the log screen must show both, with the later one
            // last after trimming.
            LogUtil.info("first line");
            LogUtil.info("last line");
            main.onNavigationItemSelected(new RoboMenuItem(R.id.nav_log));
            LogActivity log = Robolectric.buildActivity(LogActivity.class, awaitStarted(LogActivity.class))
                    .setup().get();
            String text = ((TextView) log.findViewById(R.id.log_text)).getText().toString().trim();
            assertTrue(text.endsWith("last line") && text.contains("first line"));

            main.onNavigationItemSelected(new RoboMenuItem(R.id.nav_setting));
            SettingTotalActivity settings = Robolectric.buildActivity(SettingTotalActivity.class,
                    awaitStarted(SettingTotalActivity.class)).setup().get();
            // Settings in turn opens the account info screen from its account entry.
            settings.findViewById(R.id.setting_account_entry).performClick();
            awaitStarted(SettingAccountInfoActivity.class);
        }
    }

    @Test
    public void newerVersionMarksTheMenuAndOffersTheUpgrade() throws Exception {
        try (ServerSocket silent = new ServerSocket(0)) {
            // With the preference at 1, the about title is marked new even though the server stays
            // silent.
            PreferenceUtil.setValue("SHOW_YELLOW_DOTS_IN_SIDEBAR", "1");
            AppexMainActivity kept = mainScreen("http://127.0.0.1:" + silent.getLocalPort() + "/auth");
            assertEquals(app().getString(R.string.drawer_about_new), aboutTitle(kept));
        }
        // The preference is reset here, so the mark seen below comes from the server's answer.
        // That answer advertises version 9.0.0 with upgrade-all, which also raises the upgrade
        // dialog.
        PreferenceUtil.setValue("SHOW_YELLOW_DOTS_IN_SIDEBAR", "0");
        startServer("--version", "9.0.0", "--upgrade-all", "true");
        PreferenceUtil.setValue("TOKEN", server.issueToken());
        AppexMainActivity main = mainScreen(server.baseUrl() + "/auth");
        await(() -> ShadowDialog.getLatestDialog() instanceof UpgradeDialog);
        assertEquals(app().getString(R.string.drawer_about_new), aboutTitle(main));
        // The dialog's download button ends at the login screen with an InvalidToken extra.
        ShadowDialog.getLatestDialog().findViewById(R.id.signin_upgrade_download).performClick();
        assertTrue(awaitStarted(LoginActivity.class).hasExtra("InvalidToken"));
    }

    /**
     * A 640dp-tall screen keeps the drawer header, unlike the default screen used further down.
     */
    @Test
    @Config(qualifiers = "w360dp-h640dp")
    public void customerLogoShowsInTheDrawerHeader() throws Exception {
        try (ServerSocket silent = new ServerSocket(0)) {
            String authUrl = "http://127.0.0.1:" + silent.getLocalPort() + "/auth";
            AppexMainActivity plain = mainScreen(authUrl);
            // A short real wait and then draining the main looper let the header settle before it
            // is read. No logo file exists yet, so the default image row stays visible and the
            // custom image is empty.
            Thread.sleep(300);
            shadowOf(Looper.getMainLooper()).idle();
            View header = plain.navigationView.getHeaderView(0);
            assertEquals(View.VISIBLE, header.findViewById(R.id.imageViewLL).getVisibility());
            assertEquals(null, ((ImageView) header.findViewById(R.id.cusResImg)).getDrawable());

            // With a logo saved under the customer's folder, a new main screen loads it. The image
            // gets a drawable, the default row is hidden and the second row is shown.
            saveLogo();
            AppexMainActivity main = mainScreen(authUrl);
            View logoHeader = main.navigationView.getHeaderView(0);
            await(() -> ((ImageView) logoHeader.findViewById(R.id.cusResImg)).getDrawable() != null);
            assertEquals(View.GONE, logoHeader.findViewById(R.id.imageViewLL).getVisibility());
            assertEquals(View.VISIBLE, logoHeader.findViewById(R.id.imageViewLL1).getVisibility());
        }
    }

    private static void saveLogo() throws Exception {
        // The path under CustomResource uses customer 1234, the same id mainScreen saves; mkdirs
        // must create it fresh.
        File dir = new File(app().getExternalFilesDir("CustomResource"), "1234/pictureLogo");
        assertTrue(dir.mkdirs());
        try (FileOutputStream out = new FileOutputStream(new File(dir, "homeLogo.png"))) {
            // A blank 20 by 20 ARGB bitmap written as PNG is enough for a drawable to load.
            Bitmap.createBitmap(20, 20, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    /** Robolectric's default screen is 470 px tall, so the drawer header is removed. */
    @Test
    public void customerLogoOnASmallScreenWithoutHeader() throws Exception {
        try (ServerSocket silent = new ServerSocket(0)) {
            saveLogo();
            AppexMainActivity main = mainScreen("http://127.0.0.1:" + silent.getLocalPort() + "/auth");
            Thread.sleep(300);
            shadowOf(Looper.getMainLooper()).idle();
            // The logo file is present here too, yet no header view remains to show it.
            assertEquals(0, main.navigationView.getHeaderCount());
        }
    }

    @Test
    @Config(qualifiers = "w360dp-h640dp")
    public void headerTapOffersToCopyTheSerial() throws Exception {
        try (ServerSocket silent = new ServerSocket(0)) {
            AppexMainActivity main = mainScreen("http://127.0.0.1:" + silent.getLocalPort() + "/auth");
            // Opened without animation, so the header is on screen at once for the tap.
            main.drawerLayout.openDrawer(Gravity.START, false);
            main.navigationView.getHeaderView(0).performClick();
            // The cast fails the test if the header tap raised any other dialog.
            CopyPromptDialog dialog = (CopyPromptDialog) ShadowDialog.getLatestDialog();
            dialog.findViewById(R.id.copy_btn_copy).performClick();
            // Ten steps of 100 ms of main-looper time, each followed by computeScroll, drive the
            // drawer's close animation for one second in total. After that, isDrawerOpen reads
            // false.
            for (int i = 0; i < 10; i++) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
                main.drawerLayout.computeScroll();
            }
            ClipboardManager clipboard = (ClipboardManager) app().getSystemService(Context.CLIPBOARD_SERVICE);
            // The clipboard's first item must equal the device serial from DeviceUtil.
            assertEquals(DeviceUtil.getSn(app()), clipboard.getPrimaryClip().getItemAt(0).getText().toString());
            assertFalse(main.drawerLayout.isDrawerOpen(Gravity.START));
        }
    }

    @Test
    public void noticesAndSystemUpgrade() throws Exception {
        startServer();
        PreferenceUtil.setValue("TOKEN", server.issueToken());
        // The server answers with a notice text, which the notice dialog shows. Don't remind then
        // stores notice id 1 in ORCH_UPGRADE_NOTICE_ID.
        server.set("{\"notice\":\"Maintenance tonight\"}");
        mainScreen(server.baseUrl() + "/auth");
        await(() -> ShadowDialog.getLatestDialog() instanceof UpgradeNoticeDialog);
        Dialog shown = ShadowDialog.getLatestDialog();
        assertEquals("Maintenance tonight", ((TextView) shown.findViewById(R.id.notice_text)).getText().toString());
        shown.findViewById(R.id.notice_btn_dont_remind).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("1", PreferenceUtil.getValue("ORCH_UPGRADE_NOTICE_ID", ""));

        // On the second visit the dismissed notice must not return, and the yellow-dot preference
        // goes back to 0. The latest dialog is either the old one or not a notice at all.
        PreferenceUtil.setValue("SHOW_YELLOW_DOTS_IN_SIDEBAR", "1");
        mainScreen(server.baseUrl() + "/auth");
        await(() -> "0".equals(PreferenceUtil.getValue("SHOW_YELLOW_DOTS_IN_SIDEBAR", "")));
        assertTrue(ShadowDialog.getLatestDialog() == shown || !(ShadowDialog.getLatestDialog() instanceof UpgradeNoticeDialog));

        // A new notice id, 2, is not covered by the saved 1, so a fresh notice dialog appears.
        server.set("{\"noticeId\":\"2\"}");
        mainScreen(server.baseUrl() + "/auth");
        await(() -> ShadowDialog.getLatestDialog() != shown
                && ShadowDialog.getLatestDialog() instanceof UpgradeNoticeDialog);

        // An empty notice with systemUpgrading true must toast error_3052 and stop RttService.
        server.set("{\"notice\":\"\",\"systemUpgrading\":true}");
        // Drains earlier stop records, so the final assertion reads only the stop caused by this
        // visit.
        while (shadowOf(app()).getNextStoppedService() != null) {
            continue;
        }
        mainScreen(server.baseUrl() + "/auth");
        await(() -> toast().equals(app().getString(R.string.error_3052_system_upgrading)));
        assertEquals(RttService.class.getName(), shadowOf(app()).getNextStoppedService().getComponent().getClassName());
    }
}
