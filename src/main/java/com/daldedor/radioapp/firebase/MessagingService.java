/*
 * Turns incoming Firebase data messages into one system notification that opens UKRDRadioAppHome.
 * onMessageReceived takes the topic name from the sender, filters news messages against the user's
 * breaking-news and category preferences, and picks the view and the small icon. It then loads the
 * optional image through Fresco at the size of a notification large icon. displayNotification runs
 * when that image arrives, when it fails, or at once when there is none, and builds the intent,
 * channel and sound. Analytics events for receipt and delivery delay are logged after the image
 * request starts, without waiting for it.
 */
package com.daldedor.radioapp.firebase;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;

import androidx.core.app.NotificationCompat;
import androidx.core.content.FileProvider;

import com.crashlytics.android.Crashlytics;
import com.facebook.common.executors.UiThreadImmediateExecutorService;
import com.facebook.common.references.CloseableReference;
import com.facebook.datasource.DataSource;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.imagepipeline.core.ImagePipelineConfig;
import com.facebook.imagepipeline.core.MemoryChunkType;
import com.facebook.imagepipeline.datasource.BaseBitmapDataSubscriber;
import com.facebook.imagepipeline.image.CloseableImage;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.daldedor.lib.ImageFunctions;
import com.daldedor.lib.Log;
import com.daldedor.radioapp.R;
import com.daldedor.radioapp.UKRDRadioAppHome;

import io.fabric.sdk.android.Fabric;

import java.io.File;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.json.JSONObject;

public class MessagingService extends FirebaseMessagingService {
  private static final String TAG_NAME = "firebase.MessagingService";

  @Override
  public void onCreate() {
    // This runs before super.onCreate() and the Fresco setup, so Crashlytics is registered first.
    Fabric.with(this, new Crashlytics());

    Log.d(TAG_NAME, "onCreate()");

    super.onCreate();

    // The guard keeps a second initialize from running when the service is recreated in the same
    // process. Images are held in Java buffers: Fresco's native memory needs a native library that
    // the app's host can't load.
    if (!Fresco.hasBeenInitialized()) {
      Fresco.initialize(this, ImagePipelineConfig.newBuilder(this).setDownsampleEnabled(true).setMemoryChunkType(MemoryChunkType.BUFFER_MEMORY).build());
    }
  }

  @Override
  public void onMessageReceived(RemoteMessage objRemoteMessage) {
    Log.d(TAG_NAME, "onMessageReceived()");

    super.onMessageReceived(objRemoteMessage);

    try {
      Log.d(TAG_NAME, " From: " + objRemoteMessage.getFrom());

      final Map<String, String> mapData = objRemoteMessage.getData();

      // Everything below reads its fields from the data map, so a message without one is dropped
      // here.
      if (mapData == null || mapData.size() == 0) {
        Log.e(TAG_NAME, "No data found in message");
        return;
      }

      // displayNotification reads this same preference file again for the channel and sound
      // settings.
      SharedPreferences prefs = this.getSharedPreferences("UKRDRadioAppPreferences", Context.MODE_PRIVATE);
      String strTopicName;

      try {
        // The topic is the segment between ".radio-cms." and the next dot of the sender, so
        // "x.radio-cms.news.y" gives "news". When nothing matches, the message is treated as not
        // news and is not filtered.
        Pattern objPattern = Pattern.compile("\\.radio-cms\\.([^.]*)\\.");
        Matcher objMatcher = objPattern.matcher(objRemoteMessage.getFrom());

        if (objMatcher.find()) {
          strTopicName = objMatcher.group(1);
        } else {
          strTopicName = null;
        }
      } catch (PatternSyntaxException e) {
        strTopicName = null;
      }

      // News messages get the news button icon. All others, including those with no topic found,
      // get the general notification icon.
      final int intSmallIconResource = (strTopicName != null && strTopicName.equalsIgnoreCase("news") ?
        R.drawable.button_news_30dp : R.drawable.notification_icon);

      // Every value from the map is a string, and org.json's getBoolean still accepts "true" and
      // "false" as text. A missing required key throws JSONException, which the outer catch logs,
      // and no notification is shown.
      final JSONObject objData = new JSONObject(mapData);

      if (strTopicName != null && strTopicName.equalsIgnoreCase("news")) {
        boolean blnShowMessage = false;

        // The breaking-news preference defaults to false, so this path only shows the message once
        // the user has turned it on.
        if (objData.getBoolean("breaking")) {
          //Check if we should show breaking news
          if (prefs.getBoolean("com.daldedor.radioapp.notifications.news.breaking", false)) {
            blnShowMessage = true;
          }
        }

        if (!blnShowMessage) {
          //Not a breaking news message, or was disabled, so check for a selected category
          String strCategoriesTemp = objData.getString("commonCategoryNamePkids").replace("[", "").replace("]", "");
          String[] arrCategories = strCategoriesTemp.split(",");

          for (String strCategoryName : arrCategories) {
            if (prefs.getBoolean("com.daldedor.radioapp.notifications.news." + strCategoryName, true)) {
              blnShowMessage = true;
            }
          }

        }

        if (!blnShowMessage) {
          return;
        }
      }

      final int intViewToShow;

      // View ids understood by UKRDRadioAppHome: 5 opens the url, 0 the home view, also when the
      // message has no url
      if (!objData.optString("url").isEmpty()) {
        intViewToShow = 5;
      } else {
        intViewToShow = 0;
      }

      // The requested size is the platform's notification large icon width and height. If the data
      // source is null, the notification is shown without a large icon.
      DataSource<CloseableReference<CloseableImage>> dataSource = ImageFunctions.getFrescoImageDataSource(this,
        objData.optString("imageUrl", ""), 0,
        (int) getResources().getDimension(android.R.dimen.notification_large_icon_width),
        (int) getResources().getDimension(android.R.dimen.notification_large_icon_height));

      if (dataSource != null) {
        // Each callback shows the notification, one with the loaded bitmap and the other without
        // an icon.
        dataSource.subscribe(new BaseBitmapDataSubscriber() {
          @Override
          protected void onNewResultImpl(Bitmap objLargeIcon) {
            // The callback runs on the UI thread. A missing bitmap, as for an image that is not a
            // plain bitmap, or one that is already recycled is not passed to the builder.
            displayNotification(objData, intSmallIconResource, (objLargeIcon == null || objLargeIcon.isRecycled() ? null : objLargeIcon), intViewToShow);
          }

          @Override
          protected void onFailureImpl(DataSource<CloseableReference<CloseableImage>> dataSource) {
            displayNotification(objData, intSmallIconResource, null, intViewToShow);
          }
        }, UiThreadImmediateExecutorService.getInstance());

      } else {
        displayNotification(objData, intSmallIconResource, null, intViewToShow);
      }

      // Analytics errors are caught here and never reach the outer handler. The notification has
      // already been started above.
      try {
        FirebaseAnalytics objFirebaseAnalytics = FirebaseAnalytics.getInstance(this);

        Bundle params = new Bundle();
        params.putString("Category", "Notification");
        params.putString("Action", objRemoteMessage.getFrom());
        params.putString("Label", objData.getString("title"));
        objFirebaseAnalytics.logEvent("Notification", params);

        // getString throws when "posted" is missing, and parseInt throws when it is not a number.
        // Either lands in the catch below after the receipt event has been logged.
        String strDelayThreshold = objData.getString("posted");

        if (strDelayThreshold != null && !strDelayThreshold.isEmpty()) {
          int intDelayThreshold = Integer.parseInt(objData.getString("posted"));

          //Check if we received a posted time
          if (intDelayThreshold > 0) {
            // Gives the current time in seconds, corrected by the stored device-to-server
            // difference in milliseconds, which defaults to 0. E.g. 1,000,500,000 ms now with a
            // delta of 500,000 ms gives 1,000,000 s; with posted = 999,990 the delay is 10 s.
            long intCurrentTime = ((System.currentTimeMillis() - prefs.getLong("com.daldedor.exaget.time_delta_between_device_and_server", 0L)) / 1000);

            long intDelay = intCurrentTime - intDelayThreshold;

            Log.d(TAG_NAME, " => Delay: " + intDelay);

            params = new Bundle();
            params.putString("Category", "Notification");
            params.putString("Action", "Delivery Delay");
            params.putFloat("Value", intDelay);
            objFirebaseAnalytics.logEvent("Notification_delivery_delay", params);
          }
        }
      } catch (Exception e) {
        Log.e(TAG_NAME, "Exception thrown recording FirebaseAnalytics: " + e.toString());
        e.printStackTrace();
      }
    } catch (Exception e) {
      Log.exception(this, TAG_NAME, e, "Error handling notification message");
    }
  }

  /**
   * Passes intViewToLoad for both view arguments.
   */
  private void displayNotification(final JSONObject objData, final int intSmallIconResource, final Bitmap objLargeIcon, final int intViewToLoad) {
    displayNotification(objData, intSmallIconResource, objLargeIcon, intViewToLoad, intViewToLoad);
  }

  private void displayNotification(final JSONObject objData, final int intSmallIconResource, final Bitmap objLargeIcon, final int intViewToLoad, final int intViewToLoadIfURLDoesntExist) {
    try {
      Intent objIntent = new Intent(this, UKRDRadioAppHome.class);
      // CLEAR_TOP finishes any activities above an existing UKRDRadioAppHome in the task.
      objIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
      objIntent.putExtra("com.daldedor.radioapp.UKRDRadioAppHome.showViewOnLoad", intViewToLoad);

      try {
        // getString throws when "url" is absent, and the empty catch then leaves the extra out,
        // just as for an empty url.
        if (!objData.getString("url").isEmpty()) {
          objIntent.putExtra("com.daldedor.radioapp.UKRDRadioAppHome.showUrlOnLoad", objData.getString("url"));
        }
      } catch (Exception e) {
        //Do nothing - url field is not in data
      }

      try {
        if (objData.getBoolean("play")) {
          objIntent.putExtra("com.daldedor.radioapp.UKRDRadioAppHome.force_start_playing", true);
        }
      } catch (Exception e) {
        //Do nothing - play field is not in data
      }

      // Request code 0 together with FLAG_UPDATE_CURRENT reuses one PendingIntent and replaces its
      // extras, so they follow the newest message.
      PendingIntent objPendingIntent = PendingIntent.getActivity(this, 0, objIntent, PendingIntent.FLAG_UPDATE_CURRENT);

      SharedPreferences prefs = this.getSharedPreferences("UKRDRadioAppPreferences", Context.MODE_PRIVATE);
      int intNewsChannelID = prefs.getInt("com.daldedor.radioapp.notifications.news.channel_id", -1);

      // E.g. a stored id of 3 gives channel "news_3". With no stored id (-1), the channel is plain
      // "news". Channels only take effect from Android 8.0.
      String strChannelID = "news" + (intNewsChannelID > -1 ? "_" + intNewsChannelID : "");

      NotificationCompat.Builder objNotificationBuilder = new NotificationCompat.Builder(this, strChannelID)
        .setSmallIcon(intSmallIconResource)
        .setContentTitle(objData.getString("title"))
        .setContentText(objData.getString("description"))
        .setAutoCancel(true)
        .setContentIntent(objPendingIntent);

      File objNotificationSoundFile = new File(getFilesDir(), "push_notification_sound.mp3");

      // Before Android 8.0 the sound is set on each notification; from 8.0 the channel decides it,
      // so this step is skipped there. The app's own sound file is used first, then a raw resource
      // named notification, then the system default.
      if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O && prefs.getBoolean("com.daldedor.radioapp.play_notification_sounds", true)) {
        Uri objDefaultSound = null;

        if (objNotificationSoundFile.exists()) {
          // System UI plays the sound and needs read access to this app-private file, through a
          // content URI: a file URI throws FileUriExposedException from Android 7.
          objDefaultSound = FileProvider.getUriForFile(this, getPackageName() + ".fileprovider", objNotificationSoundFile);
          grantUriPermission("com.android.systemui", objDefaultSound, Intent.FLAG_GRANT_READ_URI_PERMISSION);
        } else {
          // getIdentifier returns 0 when no such resource exists.
          int intResourceID = getApplicationContext().getResources().getIdentifier("notification", "raw", getApplicationContext().getPackageName());

          if (intResourceID > 0) {
            objDefaultSound = Uri.parse("android.resource://" + getApplicationContext().getPackageName() + "/raw/notification");
          } else {
            objDefaultSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
          }
        }

        objNotificationBuilder.setSound(objDefaultSound);
      }

      if (objLargeIcon != null) {
        objNotificationBuilder.setLargeIcon(objLargeIcon);
      }

      NotificationManager objNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
      // The fixed id 0 makes each new notification replace the one shown before it.
      objNotificationManager.notify(0, objNotificationBuilder.build());
    } catch (Exception e) {
      // Any failure here, such as a missing title or description, is logged and no notification is
      // shown.
      Log.e(TAG_NAME, "Exception thrown creating message notification:" + e.toString());
      e.printStackTrace();
    }
  }

}
