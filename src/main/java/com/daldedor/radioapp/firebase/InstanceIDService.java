/*
 * Receives each newly issued Firebase Cloud Messaging token and only writes it to the debug log.
 */
package com.daldedor.radioapp.firebase;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.daldedor.lib.Log;

public class InstanceIDService extends FirebaseMessagingService {
	private static final String TAG_NAME = "firebase.InstanceIDService";

	@Override
	public void onNewToken(String strToken) {
		Log.d(TAG_NAME, "New Firebase token: " + strToken);
	}
}
