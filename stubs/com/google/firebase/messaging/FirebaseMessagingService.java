/*
 * Stand-in for Firebase Cloud Messaging's service base class, whose client needs Google's servers
 * and Play services on a device. A message reaches the app as FCM delivers it: by a call of
 * onMessageReceived; a new token by a call of onNewToken.
 */
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    public void onMessageReceived(RemoteMessage remoteMessage) {
    }

    public void onNewToken(String token) {
    }
}
