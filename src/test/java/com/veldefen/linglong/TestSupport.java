package com.veldefen.linglong;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.concurrent.Callable;

import server.StandInServer;

/** Runs the main looper while the app's background work (Volley, tasks) answers. */
public final class TestSupport {

    private TestSupport() {
    }

    public static StandInServer server() throws Exception {
        return StandInServer.start();
    }

    public static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.nanoTime() + 10_000_000_000L;
        while (!condition.call()) {
            if (System.nanoTime() > end) {
                fail("timed out");
            }
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
    }
}
