/*
 * Holds one notification read from XML, with its id, display name and topic, and ties it to an
 * on/off choice in the app's shared preferences. The choice defaults to on when nothing is stored.
 * subscribe reads that choice and subscribes or unsubscribes the prefixed Firebase topic to match.
 * setReceiveNotifications only stores a new choice and logs an analytics event, so subscribe must
 * run afterwards for Firebase to follow.
 */
package com.daldedor.radioapp.notifications;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.messaging.FirebaseMessaging;
import com.daldedor.lib.Log;
import com.daldedor.radioapp.Station;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

class Notification {

    private static final String TAG_NAME = "Notification";

    /**
     * The parent module's name feeds the preference key, so the stored choice depends on which
     * module this notification was parsed under.
     */
    private Module objModule;
    private String strId;
    private String strName;
    /**
     * Set from the last <topic> element. It stays null when that element is absent, and then no
     * Firebase call is made.
     */
    private String strTopic;

    /**
     * Only the id attribute is required. <topic> and <name> take the last text seen, so an empty
     * element takes earlier text such as whitespace.
     */
    public Notification(Module objParentModule, XmlPullParser objXmlParser) throws IOException, XmlPullParserException {
        objModule = objParentModule;
        strId = objXmlParser.getAttributeValue(null, "id");
        if (strId == null || strId.isEmpty()) {
            throw new XmlPullParserException("Missing ID attribute for <notification> tag");
        }
        int intEventType = objXmlParser.next();
        String strText = "";
        while (intEventType != XmlPullParser.END_DOCUMENT) {
            String strTag = objXmlParser.getName();
            switch (intEventType) {
                case XmlPullParser.START_TAG:
                    break;
                case XmlPullParser.TEXT:
                    strText = objXmlParser.getText();
                    break;
                case XmlPullParser.END_TAG:
                    if (strTag.equalsIgnoreCase("notification")) {
                        return;
                    } else if (strTag.equalsIgnoreCase("topic")) {
                        strTopic = strText;
                    } else if (strTag.equalsIgnoreCase("name")) {
                        strName = strText;
                    }
                    break;
            }
            intEventType = objXmlParser.next();
        }
    }

    /**
     * Returns the empty string, never null, when the topic or the folder prefix is missing, and
     * callers treat that as no topic. No separator is added: folder name "x" with topic "news"
     * gives "xnews".
     */
    private String getFullFirebaseTopic(Context objContext) {
        if (strTopic != null && !strTopic.isEmpty()) {
            String strFolderNameForPackage = Station.getFolderNameForCurrentPackage(objContext);
            if (strFolderNameForPackage != null && !strFolderNameForPackage.isEmpty()) {
                return strFolderNameForPackage + strTopic;
            }
        }

        return "";
    }

    /**
     * The result reflects the stored choice even when there is no topic to change, and Module
     * counts these results to decide its shared topics.
     */
    public boolean subscribe(Context objContext) {
        String strFirebaseTopic = getFullFirebaseTopic(objContext);
        if (userHasSubscribed(objContext)) {
            if (!strFirebaseTopic.isEmpty()) {
                FirebaseMessaging.getInstance().subscribeToTopic(strFirebaseTopic);
            }
            return true;
        } else {
            if (!strFirebaseTopic.isEmpty()) {
                FirebaseMessaging.getInstance().unsubscribeFromTopic(strFirebaseTopic);
            }
            return false;
        }
    }

    public boolean userHasSubscribed(Context objContext) {
        SharedPreferences objSharedPreferences = objContext.getSharedPreferences("UKRDRadioAppPreferences", Context.MODE_PRIVATE);
        // A key that was never written reads as true, so notifications start switched on.
        return objSharedPreferences.getBoolean(getSharedPreferenceId(), true);
    }

    /**
     * The key format must stay stable or stored choices are lost. Module "News" with id 3 gives
     * "com.daldedor.radioapp.notifications.news.3". Module "Sport" with id 2 gives
     * "com.daldedor.radioapp.notifications.Sport.2", keeping the module name's case.
     */
    private String getSharedPreferenceId() {
        // Module names match case-insensitively here, but the fallback key keeps the original
        // case, so modules named "Sport" and "sport" would store their choices apart.
        if (objModule.getName().equalsIgnoreCase("news")) {
            // News preferences are keyed by the notification ID only
            return "com.daldedor.radioapp.notifications.news." + strId;
        } else if (objModule.getName().equalsIgnoreCase("vouchers") && strId.equalsIgnoreCase("1")) {
            // Vouchers notification 1 uses a key without its ID
            return "com.daldedor.radioapp.notifications.vouchers";
        } else {
            return "com.daldedor.radioapp.notifications." + objModule.getName() + "." + strId;
        }
    }

    void setReceiveNotifications(AppCompatActivity objActivity, boolean blnValue) {
        SharedPreferences objSharedPreferences = objActivity.getSharedPreferences("UKRDRadioAppPreferences", Context.MODE_PRIVATE);
        SharedPreferences.Editor objEditor = objSharedPreferences.edit();
        objEditor.putBoolean(getSharedPreferenceId(), blnValue);
        // apply writes to disk in the background, but a read through SharedPreferences right after
        // it already sees the new value.
        objEditor.apply();

        // Set a Firebase Event
        try {
            // Analytics failures are logged and swallowed, so they cannot block or undo the
            // preference written above.
            FirebaseAnalytics objAnalytics = FirebaseAnalytics.getInstance(objActivity);
            Bundle objParams = new Bundle();
            objParams.putString("Category", TAG_NAME);
            objParams.putString("Action", blnValue ? "Subscribed" : "Unsubscribed");
            // strName is null when the XML had no <name>, and the event is still logged.
            objParams.putString("Label", strName);
            objAnalytics.logEvent(TAG_NAME, objParams);
        } catch (Exception e) {
            Log.e(TAG_NAME, "Exception thrown recording FirebaseAnalytics: " + e.toString());
            e.printStackTrace();
        }
    }

}
