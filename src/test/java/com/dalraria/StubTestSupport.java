package com.dalraria;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.dalraria.service.RttService;
import com.dalraria.util.PreferenceUtil;

import java.util.function.BooleanSupplier;

import org.junit.After;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;

import stub.StubServer;

/**
 * Starts the stub server on 127.0.0.1, points the ASSIGN_AUTH_URL setting at it, runs the engine
 * service the app starts, and waits for answers that come back through the main looper.
 */
public abstract class StubTestSupport {
    public StubServer server;
    public ServiceController<RttService> engine;

    public StubServer startServer(String... args) throws Exception {
        server = StubServer.start(0, args);
        PreferenceUtil.setValue("ASSIGN_AUTH_URL", server.baseUrl());
        PreferenceUtil.setValue("FIRSTRUNNING", "0");
        return server;
    }

    @After
    public void stopServer() throws InterruptedException {
        if (engine != null) {
            engine.destroy();
        }
        if (server != null) {
            server.stop();
        }
        // Requests still running fail now; their answers are handled here, not in the next test.
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Robolectric only records started services: this runs the one the app started. */
    public void runEngine() throws InterruptedException {
        final Intent[] started = new Intent[1];
        await(() -> (started[0] = shadowOf(app()).getNextStartedService()) != null);
        if (engine != null) {
            engine.destroy();
        }
        engine = Robolectric.buildService(RttService.class, started[0]).create().startCommand(0, 1);
    }

    public static Intent awaitStarted(Class<?> activity) throws InterruptedException {
        final Intent[] found = new Intent[1];
        await(() -> {
            Intent intent = shadowOf(app()).getNextStartedActivity();
            if (intent != null && intent.getComponent() != null
                    && intent.getComponent().getClassName().equals(activity.getName())) {
                found[0] = intent;
            }
            return found[0] != null;
        });
        return found[0];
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
