/*
 * Lets posted main-thread work and background threads both progress while a test waits.
 */
package com.valvonex.sdk.testing;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.time.Duration;
import java.util.function.BooleanSupplier;

public class Wait {
    /**
     * Runs the main looper, and moves its clock on, until the condition holds (10 s at most).
     */
    public static void until(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000L;
        while (!condition.getAsBoolean()) {
            assertTrue("Timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            // A real sleep, so background threads such as the local server make progress too.
            Thread.sleep(20);
        }
        // A final idle runs whatever the satisfying step posted.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
