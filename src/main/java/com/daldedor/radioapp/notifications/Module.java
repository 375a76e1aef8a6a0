/*
 * Parses a module element into its shared topic names and its Notification entries, then applies
 * the user's stored choices to Firebase Messaging. subscribe first lets each Notification
 * subscribe or unsubscribe its own topic and counts how many the user kept on. It then subscribes
 * all shared topics if that count is above zero, and unsubscribes them otherwise. Topic names are
 * prefixed with the package's folder name from Station, and no shared-topic call is made when that
 * name is null or empty.
 */
package com.daldedor.radioapp.notifications;

import android.content.Context;

import androidx.appcompat.app.AppCompatActivity;

import com.google.firebase.messaging.FirebaseMessaging;
import com.daldedor.lib.Log;
import com.daldedor.radioapp.Station;

import java.io.IOException;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

class Module {

    private static final String TAG_NAME = "notifications.Module";

    private String strName;
    /**
     * Bare names from <topic> elements inside <shared_topics>; the folder prefix is added only
     * when subscribing.
     */
    private ArrayList<String> arrSharedTopics;
    private ArrayList<Notification> arrNotifications;

    /**
     * Expects the parser on the <module> start tag and stops at the matching end tag. The parent
     * category is accepted but not stored.
     */
    Module(Category objCategory, XmlPullParser objXmlParser) throws IOException, XmlPullParserException {
        arrSharedTopics = new ArrayList<String>();
        arrNotifications = new ArrayList<Notification>();
        strName = objXmlParser.getAttributeValue(null, "name");
        if (strName == null || strName.isEmpty()) {
            throw new XmlPullParserException("Missing name attribute for <module> tag");
        }
        int intEventType = objXmlParser.next();
        while (intEventType != XmlPullParser.END_DOCUMENT) {
            String strTag = objXmlParser.getName();
            switch (intEventType) {
                case XmlPullParser.START_TAG:
                    if (strTag.equalsIgnoreCase("shared_topics")) {
                        parseSharedTopicsNode(objXmlParser);
                    } else if (strTag.equalsIgnoreCase("notifications")) {
                        parseNotificationsNode(objXmlParser);
                    }
                    break;
                case XmlPullParser.END_TAG:
                    if (strTag.equalsIgnoreCase("module")) {
                        return;
                    }
                    break;
            }
            intEventType = objXmlParser.next();
        }
    }

    public String getName() {
        return strName;
    }

    /**
     * strText holds the most recent text event, so an empty <topic> adds whatever text came last,
     * such as the whitespace between tags.
     */
    private void parseSharedTopicsNode(XmlPullParser objXmlParser) throws IOException, XmlPullParserException {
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
                    if (strTag.equalsIgnoreCase("shared_topics")) {
                        return;
                    } else if (strTag.equalsIgnoreCase("topic")) {
                        arrSharedTopics.add(strText);
                    }
                    break;
            }
            intEventType = objXmlParser.next();
        }
    }

    /**
     * Each <notification> start tag hands the parser to a Notification, which returns on that
     * notification's end tag.
     */
    private void parseNotificationsNode(XmlPullParser objXmlParser) throws IOException, XmlPullParserException {
        int intEventType = objXmlParser.next();
        while (intEventType != XmlPullParser.END_DOCUMENT) {
            String strTag = objXmlParser.getName();
            switch (intEventType) {
                case XmlPullParser.START_TAG:
                    if (strTag.equalsIgnoreCase("notification")) {
                        arrNotifications.add(new Notification(this, objXmlParser));
                    }
                    break;
                case XmlPullParser.END_TAG:
                    if (strTag.equalsIgnoreCase("notifications")) {
                        return;
                    }
                    break;
            }
            intEventType = objXmlParser.next();
        }
    }

    public void subscribe(Context objContext) {
        int intNotificationsSubscribed = 0;
        for(Notification objNotification: arrNotifications) {
            // Every notification is asked, so each updates its own topic. The sum counts those
            // whose stored choice is on.
            intNotificationsSubscribed += objNotification.subscribe(objContext) ? 1 : 0;
        }
        if (arrSharedTopics != null && arrSharedTopics.size() > 0) {
            try {
                String strFolderNameForPackage = Station.getFolderNameForCurrentPackage(objContext);
                if (strFolderNameForPackage != null && !strFolderNameForPackage.isEmpty()) {
                    FirebaseMessaging objFirebaseMessaging = FirebaseMessaging.getInstance();
                    for (String strFirebaseTopic: arrSharedTopics) {
                        String strSharedTopic = strFolderNameForPackage + strFirebaseTopic;
                        // Shared topics follow the module as a whole. With 3 notifications of
                        // which 1 is on, the count is 1 and every shared topic is subscribed; with
                        // 0 on, every shared topic is unsubscribed. A module with no notifications
                        // therefore always unsubscribes its shared topics.
                        if (intNotificationsSubscribed > 0) {
                            Log.d(TAG_NAME, "Subscribed to Firebase topic: " + strSharedTopic);
                            objFirebaseMessaging.subscribeToTopic(strSharedTopic);
                        } else {
                            Log.d(TAG_NAME, "Unsubscribed from Firebase topic: " + strSharedTopic);
                            objFirebaseMessaging.unsubscribeFromTopic(strSharedTopic);
                        }
                    }
                }
            } catch (Exception e) {
                // Any exception is logged with the context and skips the remaining shared topics,
                // without rethrowing.
                Log.exception(objContext, TAG_NAME, e, "Exception thrown subscribing to firebase topic");
            }
        }
    }

    /**
     * True once any notification's stored choice is on. The || short-circuit skips reading
     * preferences for the rest.
     */
    boolean receiveNotifications(AppCompatActivity objActivity) {
        boolean blnReceiveNotifications = false;
        for(Notification objNotification: arrNotifications) {
            if (blnReceiveNotifications || objNotification.userHasSubscribed(objActivity)) {
                blnReceiveNotifications = true;
            }
        }

        return blnReceiveNotifications;
    }

    /**
     * Stores the value and logs an analytics event for each notification. Firebase topics do not
     * change until subscribe runs.
     */
    public void setReceiveNotifications(AppCompatActivity objActivity, boolean blnValue) {
        for(Notification objNotification: arrNotifications) {
            objNotification.setReceiveNotifications(objActivity, blnValue);
        }
    }
}
