package com.daldedor.radioapp;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.imagepipeline.core.ImagePipelineConfig;
import com.facebook.imagepipeline.core.MemoryChunkType;
import com.daldedor.lib.Log;
import com.daldedor.radioapp.notifications.Source;

import java.io.InputStream;
import java.util.Scanner;

import org.json.JSONObject;

/**
 * The app's start. It refreshes the notifications file and the topics the user keeps, and opens
 * the other screens with the app's station.
 */
public class UKRDRadioAppHome extends AppCompatActivity {

    private static final String TAG_NAME = "UKRDRadioAppHome";

    private Station objStation;
    private Source objNotificationSource;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The favourite rows draw station icons with Fresco's SimpleDraweeView. Images are held in
        // Java buffers, as in firebase.MessagingService.
        if (!Fresco.hasBeenInitialized()) {
            Fresco.initialize(this, ImagePipelineConfig.newBuilder(this).setMemoryChunkType(MemoryChunkType.BUFFER_MEMORY).build());
        }

        setContentView(R.layout.home);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager objNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            objNotificationManager.createNotificationChannel(new NotificationChannel("news", getString(R.string.notification_channel_news), NotificationManager.IMPORTANCE_DEFAULT));
        }

        findViewById(R.id.cmdHomeSettings).setOnClickListener(v -> {
            boolean blnUserIsLoggedIn = !getSharedPreferences("UKRDRadioAppPreferences", Context.MODE_PRIVATE).getString("com.daldedor.radioapp.user_cookies", "").isEmpty();
            startActivity(getIntentWithStation(Settings.class)
                .putExtra("com.daldedor.radioapp.transmitter", 0)
                .putExtra("com.daldedor.radioapp.userLoggedIn", blnUserIsLoggedIn));
        });
        findViewById(R.id.cmdHomeScheduleAlarms).setOnClickListener(v -> startActivity(getIntentWithStation(ScheduleAlarmsList.class)));
        findViewById(R.id.cmdHomeClientVoucherValidator).setOnClickListener(v -> startActivity(getIntentWithStation(ClientVoucherValidator.class)));

        objNotificationSource = Source.updateAndPopulate(this);

        // Opened from a notification that carries a URL (see firebase.MessagingService).
        Bundle objBundle = getIntent().getExtras();
        if (objBundle != null && objBundle.getInt("com.daldedor.radioapp.UKRDRadioAppHome.showViewOnLoad") == 5) {
            String strURL = objBundle.getString("com.daldedor.radioapp.UKRDRadioAppHome.showUrlOnLoad");
            if (strURL != null && !strURL.isEmpty()) {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(strURL)));
            }
        }
    }

    private Intent getIntentWithStation(Class<?> objActivityClass) {
        return new Intent(this, objActivityClass).putExtra("com.daldedor.radioapp.currentStation", getStationForApp());
    }

    /**
     * The station that this build of the app is for, read from the station data that it ships
     * (raw/station.json). Also called from the notifications update off the main thread.
     */
    public synchronized Station getStationForApp() {
        if (objStation == null) {
            try (InputStream objInputStream = getResources().openRawResource(R.raw.station)) {
                objStation = new Station(new JSONObject(new Scanner(objInputStream, "UTF-8").useDelimiter("\\A").next()));
            } catch (Exception e) {
                Log.exception(this, TAG_NAME, e, "Exception thrown reading the station data");
            }
        }
        return objStation;
    }

    /**
     * Once the notifications file has been refreshed, subscribes to the Firebase topics of the
     * notifications that the user keeps and unsubscribes from the others.
     */
    public void subscribeToNotificationsIfReady() {
        if (objNotificationSource != null && objNotificationSource.blnReady) {
            Source.subscribe(this);
        }
    }
}
