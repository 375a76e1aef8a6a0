/*
 * Checks how MessagingService turns FCM data messages into notifications, by calling
 * onMessageReceived directly with RemoteMessage objects built in the test. StationServer serves
 * the icon at imageUrl, so the large icon can be loaded from 127.0.0.1. Robolectric's shadow
 * NotificationManager records every notification that is posted. The tests cover a news message, a
 * message without a URL, and messages that are filtered out by stored category preferences or by
 * having no data.
 */
package com.daldedor.radioapp.firebase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.daldedor.radioapp.ShadowReusingBitmapFactory;
import com.daldedor.radioapp.TestUtil;
import com.daldedor.radioapp.UKRDRadioAppHome;
import com.google.firebase.messaging.RemoteMessage;

import java.util.HashMap;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowNotificationManager;

import standin.StationServer;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowReusingBitmapFactory.class)
public class MessagingServiceTest {

    private StationServer objServer;
    private MessagingService objService;
    private ShadowNotificationManager objNotifications;

    @Before
    public void setUp() throws Exception {
        objServer = StationServer.start();
        objService = Robolectric.setupService(MessagingService.class);
        // The shadow is what the assertions read: its size counts the notifications that were
        // posted.
        objNotifications = shadowOf((NotificationManager) objService.getSystemService(Context.NOTIFICATION_SERVICE));
    }

    @After
    public void tearDown() throws Exception {
        objServer.stop();
    }

    /**
     * Builds a complete news payload in which only the breaking flag and the category list vary.
     * "play" is "true", so the content intent is expected to ask for playback.
     */
    private static Map<String, String> newsData(String strBreaking, String strCategories) {
        Map<String, String> mapData = new HashMap<>();
        mapData.put("title", "Bridge reopens");
        mapData.put("description", "The bridge reopened this morning.");
        mapData.put("url", "https://news.example/bridge");
        mapData.put("imageUrl", "http://127.0.0.1:8642/resources/icon.png");
        mapData.put("play", "true");
        mapData.put("breaking", strBreaking);
        mapData.put("commonCategoryNamePkids", strCategories);
        mapData.put("posted", "0");
        return mapData;
    }

    @Test
    public void aNewsMessageOfAKeptCategoryBecomesANotification() throws Exception {
        // The topic carries news category 1. With no preferences stored, the message is expected
        // to be kept.
        objService.onMessageReceived(new RemoteMessage("/topics/radioapp.radio-cms.news.1", newsData("false", "[1,3]")));

        // Polls, because the notification may only be posted after the icon has been downloaded.
        TestUtil.waitFor(() -> objNotifications.size() == 1);
        Notification objNotification = objNotifications.getAllNotifications().get(0);
        assertEquals("Bridge reopens", objNotification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("The bridge reopened this morning.", objNotification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals("news", objNotification.getChannelId());
        assertNotNull(objNotification.getLargeIcon());
        Intent objIntent = shadowOf(objNotification.contentIntent).getSavedIntent();
        assertEquals(UKRDRadioAppHome.class.getName(), objIntent.getComponent().getClassName());
        // A URL in the payload is expected to open view 5 and pass the URL along, as separate
        // extras.
        assertEquals(5, objIntent.getIntExtra("com.daldedor.radioapp.UKRDRadioAppHome.showViewOnLoad", 0));
        assertEquals("https://news.example/bridge", objIntent.getStringExtra("com.daldedor.radioapp.UKRDRadioAppHome.showUrlOnLoad"));
        assertTrue(objIntent.getBooleanExtra("com.daldedor.radioapp.UKRDRadioAppHome.force_start_playing", false));
    }

    @Test
    public void aMessageWithoutAUrlOpensTheHomeView() throws Exception {
        Map<String, String> mapData = new HashMap<>();
        mapData.put("title", "Win tickets");
        mapData.put("description", "Call the studio now.");
        objService.onMessageReceived(new RemoteMessage("/topics/radioapp.radio-cms.competitions.1", mapData));

        TestUtil.waitFor(() -> objNotifications.size() == 1);
        Intent objIntent = shadowOf(objNotifications.getAllNotifications().get(0).contentIntent).getSavedIntent();
        // Defaulting to -1 makes a missing extra fail the check, rather than look like view 0.
        assertEquals(0, objIntent.getIntExtra("com.daldedor.radioapp.UKRDRadioAppHome.showViewOnLoad", -1));
        assertFalse(objIntent.hasExtra("com.daldedor.radioapp.UKRDRadioAppHome.showUrlOnLoad"));
    }

    @Test
    public void dropsNewsOfCategoriesTurnedOffUnlessBreakingIsKeptAndMessagesWithoutData() throws Exception {
        // Turns category 1 off but keeps breaking news. commit writes synchronously, so the
        // preferences are in place before any message arrives.
        objService.getSharedPreferences("UKRDRadioAppPreferences", Context.MODE_PRIVATE).edit()
            .putBoolean("com.daldedor.radioapp.notifications.news.1", false)
            .putBoolean("com.daldedor.radioapp.notifications.news.breaking", true).commit();

        objService.onMessageReceived(new RemoteMessage("/topics/radioapp.radio-cms.news.1", newsData("false", "[1]")));
        objService.onMessageReceived(new RemoteMessage("/topics/radioapp.radio-cms.news.1", new HashMap<>()));
        // Drains the main looper so any pending work from both dropped messages has run before
        // zero is asserted.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, objNotifications.size());

        // The same category with breaking set to "true" gets through, because the breaking
        // preference overrides the category switch.
        objService.onMessageReceived(new RemoteMessage("/topics/radioapp.radio-cms.news.1", newsData("true", "[1]")));
        TestUtil.waitFor(() -> objNotifications.size() == 1);
    }
}
