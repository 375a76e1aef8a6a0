/*
 * Checks the settings screen by reading its preference file directly. The tests cover the defaults
 * and stored values for the switches and the snooze spinner. They check that the notification
 * section appears for the launcher's station and is hidden once its transmitter's now-playing type
 * is "unique". They also check that logout removes the cookies and stays disabled after
 * recreation.
 */
package com.daldedor.radioapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.Switch;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    /**
     * Read directly, so each test checks what the screen stored, not only what it shows.
     */
    private final SharedPreferences objPreferences = RuntimeEnvironment.getApplication().getSharedPreferences("UKRDRadioAppPreferences", Context.MODE_PRIVATE);

    @Test
    public void switchesAndSnoozeDurationAreStored() {
        Settings objSettings = Robolectric.buildActivity(Settings.class, TestUtil.intentFromLauncher(R.id.cmdHomeSettings)).setup().get();
        Switch objAutoPlay = objSettings.findViewById(R.id.chkSettingsAutplay);
        Spinner objSnooze = objSettings.findViewById(R.id.ddlSettingsSnoozeDuration);
        assertTrue(objAutoPlay.isChecked());
        assertFalse(((Switch) objSettings.findViewById(R.id.chkSettingsAlwaysUseHighBitRate)).isChecked());
        // Snooze defaults to spinner position 9.
        assertEquals(9, objSnooze.getSelectedItemPosition());

        objAutoPlay.performClick();
        // Position 15 is stored as 20 minutes, so positions are not minutes; idling runs the
        // spinner's selection callback, which arrives through the main looper.
        objSnooze.setSelection(15);
        shadowOf(Looper.getMainLooper()).idle();

        assertFalse(objPreferences.getBoolean("com.daldedor.radioapp.autoPlay", true));
        assertEquals(20, objPreferences.getInt("com.daldedor.radioapp.snooze_duration", 0));
        assertEquals("20 minutes", objSnooze.getSelectedItem().toString());
    }

    @Test
    public void notificationSectionOnlyForASocketServerAndLinksToTheSystemSettings() {
        Intent objIntent = TestUtil.intentFromLauncher(R.id.cmdHomeSettings);
        Settings objSettings = Robolectric.buildActivity(Settings.class, objIntent).setup().get();
        assertEquals(View.VISIBLE, objSettings.findViewById(R.id.settingsNotifications).getVisibility());
        // The section is shown but its in-app switch is hidden; its link is expected to start the
        // system's app notification settings for this package.
        assertEquals(View.GONE, objSettings.findViewById(R.id.chkReceiveNotifications).getVisibility());
        objSettings.findViewById(R.id.txtSettingsNotificationsManageInAndroidSettings).performClick();
        Intent objStarted = shadowOf(objSettings).getNextStartedActivity();
        assertEquals("android.settings.APP_NOTIFICATION_SETTINGS", objStarted.getAction());
        assertEquals("com.daldedor.radioapp", objStarted.getStringExtra("android.provider.extra.APP_PACKAGE"));

        // Changes the first transmitter's now-playing type and puts the station back into the
        // intent, so the next screen built from it reads the new type.
        Station objStation = objIntent.getParcelableExtra("com.daldedor.radioapp.currentStation");
        objStation.arrTransmitters.get(0).objNowPlaying.strType = "unique";
        objIntent.putExtra("com.daldedor.radioapp.currentStation", objStation);
        objSettings = Robolectric.buildActivity(Settings.class, objIntent).setup().get();
        assertEquals(View.GONE, objSettings.findViewById(R.id.settingsNotifications).getVisibility());
    }

    @Test
    public void logoutDropsTheCookiesAndStaysDisabledAfterRecreation() {
        // Cookies are stored before the screen starts, so logout begins enabled.
        objPreferences.edit().putString("com.daldedor.radioapp.user_cookies", "session=1").commit();
        ActivityController<Settings> objController = Robolectric.buildActivity(Settings.class, TestUtil.intentFromLauncher(R.id.cmdHomeSettings)).setup();
        Button objLogout = objController.get().findViewById(R.id.cmdSettingsUserLogout);
        assertTrue(objLogout.isEnabled());

        objLogout.performClick();
        assertFalse(objLogout.isEnabled());
        assertFalse(objPreferences.contains("com.daldedor.radioapp.user_cookies"));

        // The cookies stay removed, and the rebuilt screen is also expected to show logout
        // disabled.
        objController.recreate();
        assertFalse(objController.get().findViewById(R.id.cmdSettingsUserLogout).isEnabled());
    }
}
