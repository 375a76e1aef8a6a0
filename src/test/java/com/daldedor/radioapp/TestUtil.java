package com.daldedor.radioapp;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.function.BooleanSupplier;

/**
 * Runs the main looper until work done on other threads (AsyncTasks, sockets, the stand-in
 * server) has come back to it.
 */
public class TestUtil {

    public static void waitFor(BooleanSupplier objCondition) throws InterruptedException {
        long intDeadline = System.currentTimeMillis() + 15000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (objCondition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > intDeadline) {
                throw new AssertionError("Timed out waiting");
            }
            Thread.sleep(20);
        }
    }
}
