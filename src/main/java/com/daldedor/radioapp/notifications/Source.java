/*
 * Fetches this station's notification-category XML and keeps a local copy, then reads the
 * categories from that copy or from a bundled raw resource when the copy is missing or won't
 * parse. updateAndPopulate starts a background task, which downloads to a temp file, parses it as
 * a check, and only then swaps it in as the live file. When the task ends, blnReady is set and the
 * home screen is asked to subscribe. The static subscribe, receiveNotifications and
 * setReceiveNotifications methods each re-read the categories through getCategories and apply one
 * call to every Category in order.
 */
package com.daldedor.radioapp.notifications;

import android.content.Context;
import android.os.AsyncTask;

import androidx.appcompat.app.AppCompatActivity;

import com.daldedor.lib.FileFunctions;
import com.daldedor.lib.HttpFunctions;
import com.daldedor.lib.InputStreamWithConnection;
import com.daldedor.lib.Log;
import com.daldedor.radioapp.R;
import com.daldedor.radioapp.Station;
import com.daldedor.radioapp.UKRDRadioAppHome;

import java.io.File;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class Source {

    private static final String TAG_NAME = "notifications.Source";
    private static final String LIVE_FILENAME = "notifications.xml";
    private static final String TEMP_FILENAME = "notifications.tmp";

    /**
     * Set to true only in onPostExecute, on the main thread, once the update attempt is over,
     * whether or not it succeeded, because updateCacheFile's result is ignored there.
     */
    public boolean blnReady = false;

    /**
     * Returns at once with blnReady still false; the caller learns of completion through
     * subscribeToNotificationsIfReady, not from this return value.
     */
    public static Source updateAndPopulate(UKRDRadioAppHome objParentUKRDRadioAppHome){
        Source objNotificationSource = new Source();
        new UpdateSourceAsync(objParentUKRDRadioAppHome, objNotificationSource).execute();
        return objNotificationSource;
    }

    /**
     * Holds the activity and the Source only weakly, so a pending download does not keep them
     * alive; if either has been collected, both the download and the callback are skipped.
     */
    private static class UpdateSourceAsync extends AsyncTask<Void, Void, Void> {
        private final WeakReference<UKRDRadioAppHome> objParentUKRDRadioAppHome;
        private final WeakReference<Source> objParentSource;

        UpdateSourceAsync(UKRDRadioAppHome objParentUKRDRadioAppHome, Source objParentSource){
            super();
            this.objParentUKRDRadioAppHome = new WeakReference<>(objParentUKRDRadioAppHome);
            this.objParentSource = new WeakReference<>(objParentSource);
        }

        @Override
        protected Void doInBackground(Void... unused){
            UKRDRadioAppHome objParentUKRDRadioAppHome = this.objParentUKRDRadioAppHome.get();
            Source objParentSource = this.objParentSource.get();

            if(objParentUKRDRadioAppHome != null && objParentSource != null) {
                Station objStation = objParentUKRDRadioAppHome.getStationForApp();
                updateCacheFile(objParentUKRDRadioAppHome.getApplicationContext(), objStation);
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void unused){
            UKRDRadioAppHome objParentUKRDRadioAppHome = this.objParentUKRDRadioAppHome.get();
            Source objParentSource = this.objParentSource.get();

            if(objParentUKRDRadioAppHome != null && objParentSource != null) {
                objParentSource.blnReady = true;
                objParentUKRDRadioAppHome.subscribeToNotificationsIfReady();
            }
        }
    }

    /**
     * Returns true only when a stream was opened, written to TEMP_FILENAME, parsed without error,
     * and moved over LIVE_FILENAME. On any earlier failure the live file is left as it was, so
     * getCategories keeps using the last good copy or the bundled resource.
     */
    private static boolean updateCacheFile(Context objContext, Station objStation) {
        InputStreamWithConnection objInputStreamWithConnection = null;
        try {
            // Station specific file unless the station supplies its own URL
            String strURL = "https://www.radiogroup.example/resources/notifications.id." + objStation.strID + ".xml";
            // A null or empty station URL keeps the per-station URL built from strID.
            if (objStation.strNotificationsUrl != null && !objStation.strNotificationsUrl.isEmpty()) {
                strURL = objStation.strNotificationsUrl;
            }
            objInputStreamWithConnection = HttpFunctions.getInputStreamForUrl(strURL);
            // The second request is made only when the first gave no connection or no stream; the
            // half-open first connection is closed before its variable is overwritten.
            if(objInputStreamWithConnection == null || objInputStreamWithConnection.objInputStream == null){
                if(objInputStreamWithConnection != null){
                    try {
                        objInputStreamWithConnection.closeAndDisconnect();
                    } catch (Exception e) { }
                }
                // Fall back to the generic notifications file
                strURL = "https://www.radiogroup.example/resources/notifications.xml";
                objInputStreamWithConnection = HttpFunctions.getInputStreamForUrl(strURL);
            }
            if(objInputStreamWithConnection != null && objInputStreamWithConnection.objInputStream != null){
                HttpFunctions.writeInputStreamToFile(objInputStreamWithConnection.objInputStream, TEMP_FILENAME, objContext);
                objInputStreamWithConnection.closeAndDisconnect();
                // Parsing the temp copy before the swap keeps a truncated or malformed download
                // from replacing a file that parses.
                boolean blnVerified = verifyNotificationsFileContents(TEMP_FILENAME, objContext);
                if(blnVerified && FileFunctions.replaceExistingWithNew(LIVE_FILENAME, TEMP_FILENAME, objContext)){
                    return true;
                }
                // Reached when verification or the file replacement fails; the connection has
                // already been closed above.
                return false;
            }
        }catch (Exception e) {
            Log.exception(objContext, TAG_NAME, e, "Exception thrown updating notifications from online source", false);
        }
        // Reached when neither URL gave a stream, or after an exception, such as a download cut
        // off while it is written, so that its stream and connection are closed too.
        if(objInputStreamWithConnection != null){
            try {
                objInputStreamWithConnection.closeAndDisconnect();
            } catch (Exception e) { }
        }
        return false;
    }

    /**
     * A list that comes back empty still counts as valid; only a null result, which any parse
     * exception produces, fails the check.
     */
    private static boolean verifyNotificationsFileContents(String strFilename, Context objContext) {
        ArrayList<Category> objCategories = null;
        try {
            objCategories = parseFile(strFilename, objContext);
            if (objCategories != null) {
                return true;
            }
        } catch (Exception e) {
            Log.exception(objContext, TAG_NAME, e, "Exception thrown parsing Notifications XML", false);
        }
        return false;
    }

    private static ArrayList<Category> parseFile(String strFilename, Context objContext){
        // try-with-resources closes the file stream even when parsing throws; a missing file ends
        // up in the catch and gives null.
        try (InputStream objInputStream = objContext.openFileInput(strFilename)) {
            return parseFile(objInputStream, objContext);
        }catch (Exception e){
            Log.exception(objContext, TAG_NAME, e, "Exception parsing local notifications xml file");
        }
        return null;
    }

    /**
     * Same contract as the file overload, reading the packaged raw resource instead.
     */
    private static ArrayList<Category> parseFile(int intResourceId, Context objContext){
        try (InputStream objInputStream = objContext.getResources().openRawResource(intResourceId)) {
            return parseFile(objInputStream, objContext);
        }catch (Exception e){
            Log.exception(objContext, TAG_NAME, e, "Exception parsing notifications resource xml file");
        }
        return null;
    }

    /**
     * Returns an empty list when no category tag appears and null on any parser or Category
     * construction error, so callers can tell "no categories" from "unreadable".
     */
    private static ArrayList<Category> parseFile(InputStream objInputStream, Context objContext) {
        ArrayList<Category> objCategories = new ArrayList<>();

        try {
            XmlPullParserFactory objXmlPullParserFactory = XmlPullParserFactory.newInstance();
            objXmlPullParserFactory.setNamespaceAware(true);
            XmlPullParser objXmlPullParser = objXmlPullParserFactory.newPullParser();
            // A null encoding lets the parser take the encoding from the XML declaration.
            objXmlPullParser.setInput(objInputStream, null);
            int eventType = objXmlPullParser.getEventType();
            while (eventType != XmlPullParser.END_DOCUMENT) {
                // getName is null for text and end-document events, but it is only used inside the
                // START_TAG branch.
                String strTagName = objXmlPullParser.getName();
                if (eventType == XmlPullParser.START_TAG) {
                    if(strTagName.equalsIgnoreCase("category")){
                        // Each Category is built straight from the parser while it sits on the
                        // category start tag; the loop then goes on from wherever that constructor
                        // leaves the parser.
                        objCategories.add(new Category(objXmlPullParser));
                    }
                }
                eventType = objXmlPullParser.next();
            }
            return objCategories;
        } catch (Exception e) {
            Log.exception(objContext, TAG_NAME, e, "Exception thrown parsing notification XML", false);
        }
        return null;
    }

    /**
     * A live file that exists but fails to parse is passed over for the bundled resource, as a
     * missing one is.
     */
    private static ArrayList<Category> getCategories(Context objContext){
        // getFilesDir is the folder that openFileInput reads from, so this existence check looks
        // at the same file that parseFile(String, Context) opens.
        File objFileFolder = objContext.getFilesDir();
        File objFile = new File(objFileFolder, LIVE_FILENAME);
        if(objFile.exists()) {
            ArrayList<Category> objCategories = parseFile(LIVE_FILENAME, objContext);
            if(objCategories != null) {
                return objCategories;
            }
        }
        return parseFile(R.raw.notifications, objContext);
    }

    public static void subscribe(Context objContext){
        ArrayList<Category> objCategories = getCategories(objContext);
        for(Category objCategory : objCategories){
            objCategory.subscribe(objContext);
        }
    }

    /**
     * Returns true if at least one category reports true. Once blnReturn is true, the
     * short-circuit skips the remaining categories' receiveNotifications calls.
     */
    public static boolean receiveNotifications(AppCompatActivity objAppCompatActivity){
        ArrayList<Category> objCategories = getCategories(objAppCompatActivity);
        boolean blnReturn = false;
        for(Category objCategory : objCategories){
            if(blnReturn || objCategory.receiveNotifications(objAppCompatActivity)){
                blnReturn = true;
            }
        }
        return blnReturn;
    }

    /**
     * Applies the same flag to every category, so a later receiveNotifications reflects it as long
     * as each Category keeps its own setting.
     */
    public static void setReceiveNotifications(AppCompatActivity objAppCompatActivity, boolean blnReceiveNotifications){
        ArrayList<Category> objCategories = getCategories(objAppCompatActivity);
        for(Category objCategory : objCategories){
            objCategory.setReceiveNotifications(objAppCompatActivity, blnReceiveNotifications);
        }
    }

}
