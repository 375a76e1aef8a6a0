/*
 * Starts the home screen against a StationServer and watches the set of subscribed messaging
 * topics, which the screen fills from a notifications XML. Each test first clears that set.
 * startAndWaitForTopics treats the vouchers topic of station 1 as the sign that subscribing has
 * finished. The tests cover the station chosen at start, the user's opt-outs, the screens opened
 * with that station, and opening a notification's URL. They also check which notifications file is
 * used when the download fails or is malformed.
 */
package com.daldedor.radioapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;


import com.google.firebase.messaging.FirebaseMessaging;

import java.io.File;
import java.nio.file.Files;
import java.util.Set;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.StationServer;

@RunWith(RobolectricTestRunner.class)
public class UKRDRadioAppHomeTest {

    private StationServer objServer;
    /**
     * Taken once per test instance, since JUnit builds a new instance for each test; setUp clears
     * it so topics from an earlier run do not count.
     */
    private final Set<String> setTopics = FirebaseMessaging.getInstance().getSubscribedTopics();

    @Before
    public void setUp() throws Exception {
        objServer = StationServer.start();
        setTopics.clear();
    }

    @After
    public void tearDown() throws Exception {
        objServer.stop();
    }

    private UKRDRadioAppHome startAndWaitForTopics() throws InterruptedException {
        UKRDRadioAppHome objHome = Robolectric.buildActivity(UKRDRadioAppHome.class).setup().get();
        // Topics are added off the main thread, so this polls rather than checking at once.
        TestUtil.waitFor(() -> setTopics.contains("radioapp.radio-cms.vouchers.1"));
        return objHome;
    }

    @Test
    public void startsWithStationAndKeepsTheTopicsTheUserKeeps() throws Exception {
        Context objContext = RuntimeEnvironment.getApplication();
        // The user has turned off news for station 1 yet is still subscribed to it; the screen
        // must drop that topic while adding news.2 and plain news, and it must create a "news"
        // notification channel.
        objContext.getSharedPreferences("UKRDRadioAppPreferences", Context.MODE_PRIVATE).edit()
            .putBoolean("com.daldedor.radioapp.notifications.news.1", false).commit();
        setTopics.add("radioapp.radio-cms.news.1");

        UKRDRadioAppHome objHome = startAndWaitForTopics();

        assertEquals("1", objHome.getStationForApp().strID);
        assertTrue(setTopics.contains("radioapp.radio-cms.news.2"));
        assertTrue(setTopics.contains("radioapp.radio-cms.news"));
        assertFalse(setTopics.contains("radioapp.radio-cms.news.1"));
        NotificationManager objNotificationManager = objContext.getSystemService(NotificationManager.class);
        assertNotNull(objNotificationManager.getNotificationChannel("news"));
    }

    @Test
    public void opensItsScreensWithTheStation() throws Exception {
        UKRDRadioAppHome objHome = startAndWaitForTopics();

        objHome.findViewById(R.id.cmdHomeSettings).performClick();
        Intent objIntent = shadowOf(objHome).getNextStartedActivity();
        assertEquals(Settings.class.getName(), objIntent.getComponent().getClassName());
        Bundle objExtras = objIntent.getExtras();
        // Station is an app class, so the Bundle needs the app's class loader to unparcel it.
        objExtras.setClassLoader(Station.class.getClassLoader());
        assertEquals("1", ((Station) objExtras.getParcelable("com.daldedor.radioapp.currentStation")).strID);
        // The screens are expected to open with userLoggedIn false in this setup.
        assertFalse(objExtras.getBoolean("com.daldedor.radioapp.userLoggedIn"));

        objHome.findViewById(R.id.cmdHomeScheduleAlarms).performClick();
        assertEquals(ScheduleAlarmsList.class.getName(), shadowOf(objHome).getNextStartedActivity().getComponent().getClassName());
        objHome.findViewById(R.id.cmdHomeClientVoucherValidator).performClick();
        assertEquals(ClientVoucherValidator.class.getName(), shadowOf(objHome).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void opensTheUrlOfATappedNotification() {
        // Sets the extras a tapped notification carries, view 5 and a URL; the screen is expected
        // to open that URL with ACTION_VIEW straight away.
        Intent objIntent = new Intent(RuntimeEnvironment.getApplication(), UKRDRadioAppHome.class)
            .putExtra("com.daldedor.radioapp.UKRDRadioAppHome.showViewOnLoad", 5)
            .putExtra("com.daldedor.radioapp.UKRDRadioAppHome.showUrlOnLoad", "https://news.example/story");
        UKRDRadioAppHome objHome = Robolectric.buildActivity(UKRDRadioAppHome.class, objIntent).setup().get();

        Intent objStarted = shadowOf(objHome).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, objStarted.getAction());
        assertEquals("https://news.example/story", objStarted.getDataString());
    }

    @Test
    public void usesTheBundledFileWhenTheDownloadFailsAndTheCachedOneIsMissingOrUnreadable() throws Exception {
        // With the server down and no cached file, the bundled file is used; it names news.1 but
        // not news.2, unlike the served file.
        objServer.stop();

        startAndWaitForTopics();

        assertTrue(setTopics.contains("radioapp.radio-cms.news.1"));
        assertFalse(setTopics.contains("radioapp.radio-cms.news.2"));

        // A truncated cached file counts as unreadable, so the bundled file is used again; the
        // restart leaves tearDown a running server to stop.
        Files.write(new File(RuntimeEnvironment.getApplication().getFilesDir(), "notifications.xml").toPath(), "<notifications><category".getBytes());
        setTopics.clear();
        startAndWaitForTopics();
        assertTrue(setTopics.contains("radioapp.radio-cms.news.1"));
        objServer = StationServer.start();
    }

    @Test
    public void keepsTheCachedFileWhenTheDownloadIsMalformed() throws Exception {
        // The first start caches the served file; the server then serves cut-off XML, and the
        // second start is expected to keep the cached copy, whose news.2 topic is subscribed
        // again.
        startAndWaitForTopics();
        objServer.setNotifications("<notifications><category><module name=\"news\">");
        setTopics.clear();

        startAndWaitForTopics();

        assertTrue(setTopics.contains("radioapp.radio-cms.news.2"));
    }
}
