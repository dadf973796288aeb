/*
 * Exercises the diagnosis flow under Robolectric against the stub server and engine from
 * StubTestSupport. It covers a heartbeat that asks for logs, the log screen's diagnose button, and
 * the failures when no token is stored or the upload is refused. Each test calls startServer
 * before signedIn, then compares the uploaded archive with the diagnosis folder in external
 * storage. Several steps hold the DiagnosisUtil class lock to hold log collection at a chosen
 * moment, so the order of lock, click and await matters.
 */
package com.dalraria;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import app.ui.ChangePassPromptDialog;
import app.ui.DiagnosisDialog;

import com.dalraria.appex.R;
import com.dalraria.util.DiagnosisUtil;
import com.dalraria.util.DispatchUtil;
import com.dalraria.util.PreferenceUtil;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.TreeSet;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
public class DiagnosisTest extends StubTestSupport {

    /**
     * Signs in (which copies the engine files) and, as the host does on a device, places the
     * dispatch tool where the app runs it from.
     */
    private AppexMainActivity signedIn() throws Exception {
        // The three saved credentials let the login screen sign in on its own when it is set up,
        // with nothing typed.
        PreferenceUtil.setValue("CUSTOMERID", "1234");
        PreferenceUtil.setValue("USERNAME", "alice");
        PreferenceUtil.setValue("PASSWORD", "secret");
        Robolectric.buildActivity(LoginActivity.class).setup();
        // awaitStarted returns the intent the login screen started; it is reused below so the main
        // screen gets the same extras.
        Intent main = awaitStarted(AppexMainActivity.class);
        File lib = new File(app().getCacheDir(), "lib");
        // mkdirs returns false if the folder already exists, so this assertion also needs a cache
        // without a lib folder.
        assertTrue(lib.mkdirs());
        File tool = new File(lib, "libdispatch.so");
        // Copy fails if sign-in did not put dispatch into the files folder, and also fails if
        // libdispatch.so is already there.
        Files.copy(new File(app().getFilesDir(), "dispatch").toPath(), tool.toPath());
        assertTrue(tool.setExecutable(true));
        // This changes the shared application info, so every screen built after this point looks
        // for native libraries in the new folder.
        app().getApplicationInfo().nativeLibraryDir = lib.getAbsolutePath();
        return Robolectric.buildActivity(AppexMainActivity.class, main).setup().get();
    }

    /**
     * Reads only the entry headers of an in-memory zip. A sorted set makes the comparison with a
     * directory listing independent of order, and duplicate names collapse to one.
     */
    private static TreeSet<String> zipEntries(byte[] zip) throws Exception {
        TreeSet<String> names = new TreeSet<>();
        try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zip))) {
            for (ZipEntry entry = in.getNextEntry(); entry != null; entry = in.getNextEntry()) {
                names.add(entry.getName());
            }
        }
        return names;
    }

    private static File diagnosisDir() {
        // Diagnosis output lives in a folder named diagnosis under external files; the archive
        // checks below compare against its listing.
        return new File(app().getExternalFilesDir(null), "diagnosis");
    }

    @Test
    public void heartbeatAsksForADiagnosis() throws Exception {
        startServer();
        AppexMainActivity main = signedIn();
        runEngine();
        // Waits until the main screen has dropped its connect timeout handler before the heartbeat
        // is queued.
        await(() -> main.connectTimeoutHandler == null);
        // The heartbeat's diagnosis uploads on Wi-Fi only.
        ConnectivityManager connectivity = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
        // A Wi-Fi network reported as connected; the arguments are detailed state, type, subtype,
        // availability and coarse state.
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));

        // A garbage collection while the logs are collected keeps the result.
        synchronized (DiagnosisUtil.class) {
            // This is queued inside the lock. The heartbeat starts a diagnosis whose log
            // collection blocks on this same lock, so IsUIDiagnosisRunning turns true while
            // collection waits and the gc lands mid-run. Releasing the lock lets the run finish.
            server.queueHeartbeat("{\"logfile\":true}");
            await(DiagnosisUtil::IsUIDiagnosisRunning);
            System.gc();
        }
        // Waits for the result dialog before lastUpload is read.
        await(() -> ShadowDialog.getLatestDialog() instanceof DiagnosisDialog);
        assertTrue(server.lastUploadName().startsWith("android_diagnosis_"));
        // Sorted sets on both sides, so the archive must hold exactly the files in the diagnosis
        // folder, in any order.
        TreeSet<String> files = new TreeSet<>(Arrays.asList(diagnosisDir().list()));
        assertEquals(files, zipEntries(server.lastUpload()));
        // These three must be among them: device details, the app log and the datapath log.
        assertTrue(files.containsAll(Arrays.asList("deviceInfo.txt", "app.log", "lw_datapath.log")));

        // Writes the dispatch report into the diagnosis folder under the given name, and it is
        // then read back to check its text.
        DispatchUtil.saveDispatchToFile(app(), "dispatchStart.log");
        String report = new String(Files.readAllBytes(new File(diagnosisDir(), "dispatchStart.log").toPath()));
        assertTrue(report.contains("Begin diagnosis") && report.contains("get_ipset_cmd:"));
        assertTrue(report.contains("appex_srtt=0"));
    }

    @Test
    public void logScreenDiagnosesOnceAndStopsWhenLeft() throws Exception {
        startServer();
        signedIn();
        ActivityController<LogActivity> controller = Robolectric.buildActivity(LogActivity.class).setup();
        LogActivity log = controller.get();
        // There are two quick clicks. The second lands while the first run is active, so it only
        // toasts log_screen_running and starts no second run.
        log.diagnoseButton.performClick();
        log.diagnoseButton.performClick();
        assertEquals(app().getString(R.string.log_screen_running), toast());
        // Both conditions must hold, the result dialog is up and the run has ended, so the upload
        // read next is final.
        await(() -> ShadowDialog.getLatestDialog() instanceof DiagnosisDialog && !DiagnosisUtil.IsUIDiagnosisRunning());
        assertTrue(server.lastUploadName().startsWith("android_diagnosis_"));

        // Holding the lock that log collection takes keeps the new run waiting until the screen is left.
        byte[] first = server.lastUpload();
        // This opens a second log screen. Its run starts inside the lock, and the screen is
        // finished and destroyed before the lock is released. The run must then end without
        // uploading.
        ActivityController<LogActivity> left = Robolectric.buildActivity(LogActivity.class).setup();
        synchronized (DiagnosisUtil.class) {
            left.get().diagnoseButton.performClick();
            left.get().finish();
            left.pause().stop().destroy();
        }
        await(() -> !DiagnosisUtil.IsUIDiagnosisRunning());
        // The check is by identity, not content: the same array object means no upload arrived
        // after the screen was left.
        assertTrue(first == server.lastUpload());
    }

    @Test
    public void missingSessionOrRefusedUpload() throws Exception {
        startServer();
        signedIn();
        // The token is kept so it can be restored after the empty-token case.
        String token = PreferenceUtil.getValue("TOKEN", "");
        // With an empty TOKEN the diagnosis stops before uploading, and the fail_get_token text is
        // written to app.log instead.
        PreferenceUtil.setValue("TOKEN", "");
        LogActivity log = Robolectric.buildActivity(LogActivity.class).setup().get();
        log.diagnoseButton.performClick();
        await(() -> !DiagnosisUtil.IsUIDiagnosisRunning());
        assertNull(server.lastUpload());
        assertTrue(new String(Files.readAllBytes(new File(app().getFilesDir(), "app.log").toPath()))
                .contains(app().getString(R.string.fail_get_token)));

        PreferenceUtil.setValue("TOKEN", token);
        // A refused upload with 401 and a message leads to the change-password prompt, and sets
        // DIAGNOSIS_FAIL and MOBILE_UPLOAD to 1.
        server.set("{\"failLog\":401,\"failMessage\":\"password expired\"}");
        log.diagnoseButton.performClick();
        await(() -> ShadowDialog.getLatestDialog() instanceof ChangePassPromptDialog);
        assertEquals("1", PreferenceUtil.getValue("DIAGNOSIS_FAIL", ""));
        assertEquals("1", PreferenceUtil.getValue("MOBILE_UPLOAD", ""));

        // The same 401 without a message takes the other path: the main screen is started again
        // with InvalidToken set to 1.
        server.set("{\"failLog\":401}");
        log.diagnoseButton.performClick();
        assertEquals("1", awaitStarted(AppexMainActivity.class).getStringExtra("InvalidToken"));
    }
}
