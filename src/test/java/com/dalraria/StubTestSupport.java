package com.dalraria;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.dalraria.util.PreferenceUtil;

import java.util.function.BooleanSupplier;

import org.junit.After;
import org.robolectric.shadows.ShadowToast;

import stub.StubServer;

/**
 * Starts the stub server on 127.0.0.1, points the ASSIGN_AUTH_URL setting at it, and waits for
 * answers that come back through the main looper.
 */
public abstract class StubTestSupport {
    public StubServer server;

    public StubServer startServer(String... args) throws Exception {
        server = StubServer.start(0, args);
        PreferenceUtil.setValue("ASSIGN_AUTH_URL", server.baseUrl());
        PreferenceUtil.setValue("FIRSTRUNNING", "0");
        return server;
    }

    @After
    public void stopServer() throws InterruptedException {
        if (server != null) {
            server.stop();
        }
        // Requests still running fail now; their answers are handled here, not in the next test.
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static void await(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting");
            }
            Thread.sleep(20);
        }
    }

    public static String toast() {
        return ShadowToast.getTextOfLatestToast() == null ? "" : ShadowToast.getTextOfLatestToast().toString();
    }
}
