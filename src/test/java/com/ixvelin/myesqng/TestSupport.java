/*
 * Static helpers for the tests: one starts Backend on the port from the app's own login URL, the
 * other idles the main looper until a condition holds.
 */
package com.ixvelin.myesqng;

import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.ixvelin.myesqng.backend.Backend;

import java.net.URL;
import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/** What the tests share: the backend stand-in, and waiting for the app's background work. */
public class TestSupport {

    /** Starts the backend stand-in in-process on the port the app's URL strings name. */
    public static Backend backend() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        return Backend.start(new URL(context.getString(R.string.LOGIN_URL)).getPort());
    }

    /** Runs the main looper until the condition holds: AsyncTasks finish on other threads. */
    public static void waitUntil(BooleanSupplier condition) throws InterruptedException {
        // At most 500 rounds with 10 ms sleeps, about five seconds, before the final check fails
        // the test.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }
        // A last idle delivers results posted during the final sleep.
        ShadowLooper.idleMainLooper();
        assertTrue("the app's background work did not finish", condition.getAsBoolean());
    }
}
