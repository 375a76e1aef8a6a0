package com.daldedor.radioapp.mlkit;

import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.firebase.ml.vision.barcode.FirebaseVisionBarcode;
import com.google.firebase.perf.network.FirebasePerfUrlConnection;
import com.daldedor.lib.Log;
import com.daldedor.radioapp.Station;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

import org.json.JSONObject;

/**
 * A Barcode handler.
 *
 * This Barcode class takes a FirebaseVisionBarcode, and attempts to
 * check it against the server to ascertain its status.
 *
 * Activities / Fragments can register to be informed when the status of the
 * barcode changes, so that they can update the User Interface.
 */
@SuppressWarnings("unused")
public class Barcode implements Parcelable {
    public static final Parcelable.Creator<Barcode> CREATOR = new Parcelable.Creator<Barcode>() {
        public Barcode createFromParcel(Parcel in) {
            return new Barcode(in);
        }

        public Barcode[] newArray(int size) {
            return new Barcode[size];
        }
    };
    private static final String TAG_NAME = "Barcode";
    private Station objCurrentStation;
    private String strBarcodeRawValue = "", strProductCode = "", strDetails = "", strPurchased = "", strExpires = "",
            strRedeemed = "", strUnredeemed = "", strRefunded = "", strProductTitle = "", strInstanceTitle = "";
    /**
     * -1 marks a date the server did not send. Other values are milliseconds.
     */
    private long intPurchasedTimestamp = -1, intExpiresTimestamp = -1, intRedeemedTimestamp = -1, intUnredeemedTimestamp = -1, intRefundedTimestamp = -1;

    /**
     * BarcodeStatus defines the different statuses that determine whether a barcode
     * is valid.
     */
    public enum Status {
        CHECKING, RECOGNISED_SUCCESSFULLY_REDEEMED, RECOGNISED_PREVIOUSLY_REDEEMED, RECOGNISED_PREVIOUSLY_REFUNDED, UNRECOGNISED, UNABLE_TO_CHECK, RECOGNISED_UNREDEEMED
    }

    private Status objStatus;
    /**
     * Listeners are not parcelled. A Barcode recreated from a Parcel has no listeners and no
     * request in flight.
     */
    private ArrayList<BarcodeListener> arrListeners = new ArrayList<>();

    /**
     * A basic Barcode constructor.
     *
     * @param context           The Application Context to use.
     * @param objCurrentStation The current Station to check against.
     * @param objFirebaseBarcode The Firebase Vision Barcode to handle.
     */
    public Barcode(Context context, Station objCurrentStation, FirebaseVisionBarcode objFirebaseBarcode) {
        reset();
        this.objCurrentStation = objCurrentStation;
        this.strBarcodeRawValue = objFirebaseBarcode.getRawValue();
        this.objStatus = Status.CHECKING;
        // A new Barcode starts as CHECKING and immediately asks the server to redeem it. When it
        // is constructed on the main thread, listeners added straight afterwards are still in
        // place before onPostExecute runs.
        new Validate(this, context).execute();
    }

    private Barcode(Parcel in) {
        readFromParcel(in);
    }

    /**
     * Reset internal fields.
     */
    private void reset() {
        strDetails = "";
        intPurchasedTimestamp = -1;
        strPurchased = "";
        intExpiresTimestamp = -1;
        strExpires = "";
        intRedeemedTimestamp = -1;
        strRedeemed = "";
        intUnredeemedTimestamp = -1;
        strUnredeemed = "";
        intRefundedTimestamp = -1;
        strRefunded = "";
    }

    /**
     * Checks and updates the barcode status.
     *
     * @param objContext        The Application Context to use.
     * @param blnForceRedeemed  True to redeem the barcode, false to reset it to unredeemed.
     */
    public void updateBarcodeStatus(Context objContext, boolean blnForceRedeemed) {
        // Listeners hear about CHECKING before the request starts so rows can show the spinner.
        // They hear again from onPostExecute with the result.
        objStatus = Status.CHECKING;

        for (BarcodeListener listener : arrListeners) {
            listener.onBarcodeStatusUpdated(this);
        }
        new Validate(this, objContext, blnForceRedeemed).execute();
    }

    /**
     * Use the JSONObject from the AsyncTask to update the class properties.
     *
     * @param objData   The JSONObject to use as a data source.
     */
    private void populateFromJson(JSONObject objData) {
        // This clears the dates from any earlier check, e.g. a redeemed date before a toggle back
        // to unredeemed. Product code and titles are not touched by reset(), but they are
        // overwritten below.
        reset();
        // A missing key makes getString or getLong throw. The exception is only logged, so fields
        // read before it keep their new values and later fields stay as reset() left them.
        try {
            strDetails = objData.getString("message");
            strProductCode = objData.getString("product_code");
            strProductTitle = objData.getString("product_title");
            strInstanceTitle = objData.getString("instance_title");
            // The server sends timestamps in seconds and they are stored as milliseconds, e.g.
            // 1500000000 becomes 1500000000000. A value of -1 means the date was not sent, and the
            // adapter only shows a date whose timestamp is above zero.
            intPurchasedTimestamp = objData.getLong("purchased_timestamp") * 1000;
            strPurchased = objData.getString("purchased");
            intExpiresTimestamp = objData.getLong("expires_timestamp") * 1000;
            strExpires = objData.getString("expires");
            // A refund takes precedence. When refunded_timestamp is present, the redeemed and
            // unredeemed dates stay at -1 even if the server sent them.
            if (objData.has("refunded_timestamp")) {
                intRefundedTimestamp = objData.getLong("refunded_timestamp") * 1000;
                strRefunded = objData.getString("refunded");
            }else {
                if (objData.has("redeemed_timestamp")) {
                    intRedeemedTimestamp = objData.getLong("redeemed_timestamp") * 1000;
                    strRedeemed = objData.getString("redeemed");
                }
                // The unredeemed date is only taken while the status is "unredeemed". An absent
                // "status" key throws here and ends population.
                if (objData.getString("status").equalsIgnoreCase("unredeemed") && objData.has("unredeemed_timestamp")) {
                    intUnredeemedTimestamp = objData.getLong("unredeemed_timestamp") * 1000;
                    strUnredeemed = objData.getString("unredeemed");
                }
            }
        } catch (Exception e) {
            Log.e(TAG_NAME, "Exception thrown populating Barcode from JSON: " + e.toString());
            e.printStackTrace();
        }
    }

    /************************************************************************************
     * Getters
     *
     * The below methods return the properties of the Firebase Barcode
     *
     *************************************************************************************/
    public String getFirebaseVisionBarcodeRawValue() {
        return strBarcodeRawValue;
    }

    public Status getStatus() {
        return objStatus;
    }

    public String getDetails() {
        return strDetails;
    }

    public String getPurchased() {
        return strPurchased;
    }
    public long getPurchasedTimestamp() {
        return intPurchasedTimestamp;
    }

    public String getExpiry() {
        return strExpires;
    }
    public long getExpiryTimestamp() {
        return intExpiresTimestamp;
    }

    public String getRedeemed() {
        return strRedeemed;
    }
    public long getRedeemedTimestamp() {
        return intRedeemedTimestamp;
    }

    public String getUnredeemed() {
        return strUnredeemed;
    }
    public long getUnredeemedTimestamp() {
        return intUnredeemedTimestamp;
    }

    public String getRefunded() {
        return strRefunded;
    }
    public long getRefundedTimestamp() {
        return intRefundedTimestamp;
    }

    public String getProductCode() {
        return strProductCode;
    }

    public String getInstanceOrProductTitle() {
        // A non-empty instance title wins. Otherwise the product title is returned, even when it
        // is empty.
        if (strInstanceTitle != null && !strInstanceTitle.isEmpty()) {
            return strInstanceTitle;
        } else if (strProductTitle != null) {
            return strProductTitle;
        } else {
            return "";
        }
    }

    /************************************************************************************
     * Listener controlling
     *
     * Interface and functionality for placing a listener that will be called
     * when the BarcodeStatus property changes
     *
     *************************************************************************************/

    /**
     * BarcodeListener is called when the class status changes.
     */
    public interface BarcodeListener {
        void onBarcodeStatusUpdated(Barcode objBarcode);
    }

    public void addBarcodeListener(BarcodeListener objBarcodeListener) {
        arrListeners.add(objBarcodeListener);
    }

    /*************************************************************************************
     *
     * AsyncTask class that makes a call to the server to ascertain the
     * state of the defined Firebase Vision Barcode.
     *
     *************************************************************************************/

    private static class Validate extends AsyncTask<Void, Void, Void> {
        private InputStream objInputStream;
        private final WeakReference<Barcode> objParent;
        private final WeakReference<Context> objParentContext;
        private final boolean blnRedeemed;

        Validate(Barcode instance, Context context) {
            objParent = new WeakReference<>(instance);
            objParentContext = new WeakReference<>(context);
            // The two-argument form always redeems. The constructor uses it for the first check of
            // a newly scanned code.
            blnRedeemed = true;
        }
        Validate(Barcode instance, Context context, boolean blnRedeemed) {
            objParent = new WeakReference<>(instance);
            objParentContext = new WeakReference<>(context);
            this.blnRedeemed = blnRedeemed;
        }

        @Override
        protected Void doInBackground(Void... voids) {
            // The task holds only weak references. If the Barcode or Context has been collected,
            // no request is made and no listener is notified.
            Barcode objBarcode = objParent.get();
            Context objContext = objParentContext.get();
            if (objBarcode == null || objContext == null) {
                return null;
            }
            HttpURLConnection objHttpUrlConnection = null;
            try {
                // Build the url to make the AJAX call
                String strUserAjaxUrl = objBarcode.objCurrentStation.strURL + "vp/shop/product-codes/client/redeem/";
                Log.d(TAG_NAME, "strUserAjaxUrl: " + strUserAjaxUrl);

                boolean blnTryAgain = true;

                // Retrieve the preference for the Cookie, so that the user can be validated at the same time
                String strCookie = objContext.getSharedPreferences("UKRDRadioAppPreferences", Context.MODE_PRIVATE).getString("com.daldedor.radioapp.user_cookies", "");

                String strCodes = objBarcode.strBarcodeRawValue;

                // Repeat the POST while the server answers with a redirect
                while (blnTryAgain) {
                    objHttpUrlConnection = (HttpURLConnection) FirebasePerfUrlConnection.instrument(new URL(strUserAjaxUrl).openConnection());
                    // Assign cookies to request
                    objHttpUrlConnection.setRequestProperty("Cookie", strCookie);
                    // Switch the connection to POST, with a request body
                    objHttpUrlConnection.setRequestMethod("POST");
                    objHttpUrlConnection.setDoOutput(true);
                    // Define post parameters
                    String strEncodedPostParameters = new Uri.Builder()
                            .appendQueryParameter("format", "json")
                            .appendQueryParameter("codes", strCodes)
                            .appendQueryParameter("reset", blnRedeemed ? "0" : "1")
                            .build().getEncodedQuery();
                    OutputStream objOutputStream = objHttpUrlConnection.getOutputStream();
                    BufferedWriter objBufferedWriter = new BufferedWriter(new OutputStreamWriter(objOutputStream, "UTF-8"));
                    objBufferedWriter.write(strEncodedPostParameters);
                    objBufferedWriter.flush();
                    objBufferedWriter.close();
                    objOutputStream.close();
                    objHttpUrlConnection.connect();

                    // Check whether the request has resulted in a redirect, 301 or 302
                    int intResponseCode = objHttpUrlConnection.getResponseCode();
                    if (intResponseCode == HttpURLConnection.HTTP_MOVED_PERM || intResponseCode == HttpURLConnection.HTTP_MOVED_TEMP) {
                        String strNewUri = objHttpUrlConnection.getHeaderField("Location");
                        URL objUserAjaxUrl = new URL(strUserAjaxUrl);
                        // Location may be absolute or relative. Resolving it against the current
                        // URL handles both.
                        URL objNewUri = new URL(objUserAjaxUrl, strNewUri);
                        strUserAjaxUrl = objNewUri.toExternalForm();
                        objHttpUrlConnection.disconnect();
                        blnTryAgain = true;
                    } else {
                        // Response wasn't redirect, therefore, don't do it again
                        blnTryAgain = false;
                    }
                }

                // Read the response body as JSON.
                objInputStream = new BufferedInputStream(objHttpUrlConnection.getInputStream());
                try {
                    BufferedReader objBufferedReader = new BufferedReader(new InputStreamReader(objInputStream, "utf-8"), 8);
                    StringBuilder objStringBuilder = new StringBuilder();

                    String strLine;
                    while ((strLine = objBufferedReader.readLine()) != null) {
                        objStringBuilder.append(strLine).append("\n");
                    }
                    objInputStream.close();
                    String strJSON = objStringBuilder.toString();
                    Log.d(TAG_NAME, "Voucher JSON:" + strJSON);
                    // Initialize a new JSON Object from the server response, and
                    // populate the class properties from the JSON parameters.
                    JSONObject objJSON = new JSONObject(strJSON);
                    // The response is keyed by the raw value sent as "codes". If that key is
                    // absent, getJSONObject throws and the catch below marks the barcode
                    // UNRECOGNISED.
                    JSONObject objData = objJSON.getJSONObject(objBarcode.strBarcodeRawValue);
                    if (objData.has("ok") && objData.getBoolean("ok")) {
                        objBarcode.populateFromJson(objData);
                        // Set the barcode status, and inform the user as to what has happened.
                        objBarcode.objStatus = objData.getString("status").equalsIgnoreCase("unredeemed") ? Barcode.Status.RECOGNISED_UNREDEEMED : Barcode.Status.RECOGNISED_SUCCESSFULLY_REDEEMED;
                        // This replaces the server "message" that populateFromJson stored in
                        // strDetails.
                        objBarcode.strDetails = "Barcode VALID and has been flagged as " + objData.getString("status") + ".";
                    } else {
                        // "repeat" and "refunded" are recognised rejections. Data is still
                        // populated so their dates can be shown, and strDetails keeps the server
                        // message.
                        if (objData.has("status") && objData.getString("status").equalsIgnoreCase("repeat")) {
                            objBarcode.populateFromJson(objData);
                            objBarcode.objStatus = Barcode.Status.RECOGNISED_PREVIOUSLY_REDEEMED;
                        }else if (objData.has("status") && objData.getString("status").equalsIgnoreCase("refunded")) {
                            objBarcode.populateFromJson(objData);
                            objBarcode.objStatus = Barcode.Status.RECOGNISED_PREVIOUSLY_REFUNDED;
                        } else {
                            objBarcode.objStatus = Barcode.Status.UNRECOGNISED;
                            objBarcode.strDetails = "Sorry, unable to process barcode.\r\nStatus: " +
                                    (objData.has("status") ? objData.getString("status").substring(0, 1).toUpperCase() + objData.getString("status").substring(1) : "unknown") +
                                    "\r\nMessage: " + (objData.has("message") ? objData.getString("message") : "unknown");
                        }
                    }
                } catch (IOException e) {
                    throw e;
                } catch (Exception e) {
                    // Parse failures such as bad JSON or a missing key count as UNRECOGNISED.
                    // Connection failures are handled by the outer catch as UNABLE_TO_CHECK
                    // instead.
                    Log.e(TAG_NAME, "Error converting result " + e.toString());
                    objBarcode.objStatus = Barcode.Status.UNRECOGNISED;
                    objBarcode.strDetails = "Sorry, there was an error processing the barcode: " + e.toString();
                }
                objHttpUrlConnection.disconnect();
            } catch(IOException | IllegalStateException e){
                Log.e(TAG_NAME, e.toString());
                e.printStackTrace();
                if (objHttpUrlConnection != null) {
                    objHttpUrlConnection.disconnect();
                }
                objBarcode.objStatus = Barcode.Status.UNABLE_TO_CHECK;
                objBarcode.strDetails = "Unable to check barcode status, please try again later.";
            }
            return null;

        }

        @Override
        protected void onPostExecute(Void result) {
            // This runs on the main thread after doInBackground has set every field, so listeners
            // can update views directly.
            Barcode objBarcode = objParent.get();
            if (objBarcode != null) {
                for (BarcodeListener listener : objBarcode.arrListeners) {
                    listener.onBarcodeStatusUpdated(objBarcode);
                }
            }
        }
    }

    /************************************************************************************
     * Parcelable functionality
     *
     * This class can now be used as a Parcelable, meaning that it can be
     * passed between Activities / Intents.
     *
     *************************************************************************************/
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Save the object to the destination <code>Parcel</code>.
     *
     * @param dest  The Parcel to write the properties to.
     * @param intFlags Additional options about this object.
     */
    @Override
    public void writeToParcel(Parcel dest, int intFlags) {
        dest.writeString(strBarcodeRawValue);
        dest.writeString(strProductCode);
        dest.writeParcelable(objCurrentStation, intFlags);
        // The status travels by enum name and comes back through valueOf. Fields must be read in
        // exactly the order they are written here.
        dest.writeString(objStatus.name());
        dest.writeString(strDetails);
        dest.writeLong(intPurchasedTimestamp);
        dest.writeString(strPurchased);
        dest.writeLong(intExpiresTimestamp);
        dest.writeString(strExpires);
        dest.writeLong(intRedeemedTimestamp);
        dest.writeString(strRedeemed);
        dest.writeLong(intUnredeemedTimestamp);
        dest.writeString(strUnredeemed);
        dest.writeLong(intRefundedTimestamp);
        dest.writeString(strRefunded);
        dest.writeString(strProductTitle);
        dest.writeString(strInstanceTitle);
    }

    /**
     * Recreate a created object from a <code>Parcel</code>.
     *
     * @param in Parcel for this class to pull values out of.
     */
    private void readFromParcel(Parcel in) {
        strBarcodeRawValue = in.readString();
        strProductCode = in.readString();
        this.objCurrentStation = in.readParcelable(Station.class.getClassLoader());
        this.objStatus = Status.valueOf(in.readString());
        strDetails = in.readString();
        intPurchasedTimestamp = in.readLong();
        strPurchased = in.readString();
        intExpiresTimestamp = in.readLong();
        strExpires = in.readString();
        intRedeemedTimestamp = in.readLong();
        strRedeemed = in.readString();
        intUnredeemedTimestamp = in.readLong();
        strUnredeemed = in.readString();
        intRefundedTimestamp = in.readLong();
        strRefunded = in.readString();
        strProductTitle = in.readString();
        strInstanceTitle = in.readString();
    }
}
