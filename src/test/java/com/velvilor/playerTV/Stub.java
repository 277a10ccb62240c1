package com.velvilor.playerTV;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.velvilor.playerTV.utils.VelviLorUtils;

import java.io.File;
import java.io.IOException;
import java.util.function.BooleanSupplier;

import stub.WebServer;

/**
 * The stub web server, started once for all tests, and the app's server setting pointed at it.
 */
public final class Stub {
    public static WebServer server;

    public static WebServer server() throws IOException {
        if (server == null) {
            server = new WebServer(0, new File("stubs/server/data"), new File(System.getProperty("stubRoot")));
            System.setProperty("playerTV.server", server.url(""));
        }
        return server;
    }

    /** Runs the main looper until the condition holds, for at most 10 s. */
    public static void await(BooleanSupplier condition) {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            VelviLorUtils.sleep(20);
        }
        assertTrue(condition.getAsBoolean());
    }
}
