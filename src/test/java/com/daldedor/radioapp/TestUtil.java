package com.daldedor.radioapp;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;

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

    /** The intent with which the launcher opens the screen of that button. */
    public static Intent intentFromLauncher(int intButtonID) {
        UKRDRadioAppHome objHome = Robolectric.buildActivity(UKRDRadioAppHome.class).setup().get();
        objHome.findViewById(intButtonID).performClick();
        return shadowOf(objHome).getNextStartedActivity();
    }
}
