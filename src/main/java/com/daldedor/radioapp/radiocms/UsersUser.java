/*
 * Holds a user profile that can be filled from a JSON object, from values saved earlier in shared
 * preferences, or from a Parcel. Building from JSON also saves every field under prefixed keys
 * along with a logged-in flag. The Context constructor restores fields only while that flag is
 * set. clearSharedPreferences removes all of these keys, so later loads return a blank object. The
 * Parcel methods move the same nine fields between screens in a fixed order.
 */
package com.daldedor.radioapp.radiocms;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Parcel;
import android.os.Parcelable;

import com.daldedor.lib.Log;

import org.json.JSONObject;

public class UsersUser implements Parcelable {

     private static final String TAG_NAME = "UsersUser";

     /**
      * Marker key: loadFromSharedPreferences reads the other keys only when this is true, and it
      * is written only after a JSON load that completes without an exception.
      */
     private static final String PREFERENCE_USER_LOGGED_IN = "logged_in";

     private static final String JSON_PKID   = "pk_id";
     private static final String JSON_NAME   = "name";

     private static final String JSON_FIRST_NAME = "first_name";
     private static final String JSON_LAST_NAME  = "last_name";

     private static final String JSON_DATE_OF_BIRTH = "dob";
     private static final String JSON_GENDER        = "gender";

     private static final String JSON_EMAIL     = "email";

     private static final String JSON_LATITUDE  = "latitude";
     private static final String JSON_LONGITUDE = "longitude";

     /**
      * Prefixing every key keeps these entries apart from other values in the shared
      * "UKRDRadioAppPreferences" file.
      */
     private static final String PREFERENCES_PREFIX = "com.daldedor.radioapp.usersuser.";


    public int intPkid;
     public String strName;

     public String strFirstName;
     public String strLastName;

     public int    intDateOfBirth;
     public String strGender;

     public String strEmail;

     public double dblLatitude;
     public double dblLongitude;

     /**
      * Fields keep Java defaults: zero for numbers and null for strings.
      */
     public UsersUser() {
    }

    /**
     * If no user is marked as logged in, nothing is read and the fields stay at their defaults.
     */
    public UsersUser(Context context) {
        loadFromSharedPreferences(context);
    }

    /**
     * A key that is absent or JSON null leaves its field at the default. If any read throws, such
     * as a pk_id that is not a number, the later fields stay unset and saveToSharedPreferences is
     * skipped, so the stored profile and its logged-in flag are left as before.
     */
    public UsersUser(Context context, JSONObject json_UsersUser) {
        super();
        try {
            if (!json_UsersUser.isNull(JSON_PKID)) this.intPkid = json_UsersUser.getInt(JSON_PKID);
            if (!json_UsersUser.isNull(JSON_NAME)) this.strName = json_UsersUser.getString(JSON_NAME);

            if (!json_UsersUser.isNull(JSON_FIRST_NAME)) this.strFirstName = json_UsersUser.getString(JSON_FIRST_NAME);
            if (!json_UsersUser.isNull(JSON_LAST_NAME)) this.strLastName = json_UsersUser.getString(JSON_LAST_NAME);

            if (!json_UsersUser.isNull(JSON_EMAIL)) this.strEmail = json_UsersUser.getString(JSON_EMAIL);

            if (!json_UsersUser.isNull(JSON_GENDER)) this.strGender = json_UsersUser.getString(JSON_GENDER);
            if (!json_UsersUser.isNull(JSON_LATITUDE)) this.dblLatitude = json_UsersUser.getDouble(JSON_LATITUDE);
            if (!json_UsersUser.isNull(JSON_LONGITUDE)) this.dblLongitude = json_UsersUser.getDouble(JSON_LONGITUDE);

            if (!json_UsersUser.isNull(JSON_DATE_OF_BIRTH))
                this.intDateOfBirth = json_UsersUser.getInt(JSON_DATE_OF_BIRTH);

            saveToSharedPreferences(context);
        }catch (Exception e){
            Log.e(TAG_NAME, "Exception thrown while populating UsersUser object from JSON object");
            e.printStackTrace();
        }
    }

    public UsersUser(Parcel in) {
        super();
        this.readFromParcel(in);
    }

    //region SAVE / LOAD SHARED PREFERENCES


    private void saveToSharedPreferences(Context context) {
        // The file name must match the one used in loadFromSharedPreferences and
        // clearSharedPreferences, or saved values would not be found or removed.
        SharedPreferences preferences = context.getSharedPreferences("UKRDRadioAppPreferences", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();

        editor.putInt   (PREFERENCES_PREFIX + JSON_PKID, intPkid);
        editor.putString(PREFERENCES_PREFIX + JSON_NAME, strName);

        editor.putString(PREFERENCES_PREFIX + JSON_FIRST_NAME, strFirstName);
        editor.putString(PREFERENCES_PREFIX + JSON_LAST_NAME, strLastName);

        editor.putString(PREFERENCES_PREFIX + JSON_EMAIL, strEmail);

        editor.putString(PREFERENCES_PREFIX + JSON_GENDER, strGender);

        // SharedPreferences has no double type, so the raw IEEE-754 bit pattern is stored as a
        // long and turned back with longBitsToDouble when loaded. A missing key's default of 0
        // decodes to 0.0.
        editor.putLong   (PREFERENCES_PREFIX + JSON_LATITUDE,    Double.doubleToLongBits(dblLatitude));
        editor.putLong   (PREFERENCES_PREFIX + JSON_LONGITUDE,   Double.doubleToLongBits(dblLongitude));

        editor.putInt   (PREFERENCES_PREFIX + JSON_DATE_OF_BIRTH, intDateOfBirth);

        // The flag goes in the same editor batch as the fields, so the in-memory preferences never
        // show the flag without the values. apply writes to disk in the background.
        editor.putBoolean(PREFERENCES_PREFIX + PREFERENCE_USER_LOGGED_IN, true);
        editor.apply();
    }

    private void loadFromSharedPreferences(Context context) {
        SharedPreferences preferences = context.getSharedPreferences("UKRDRadioAppPreferences", Context.MODE_PRIVATE);
        boolean blnUserIsLoggedIn = preferences.getBoolean(PREFERENCES_PREFIX + PREFERENCE_USER_LOGGED_IN, false);
        if(blnUserIsLoggedIn) {
            // The -1 defaults for pk_id and date of birth apply only if the flag is set but those
            // keys are missing.
            this.intPkid = preferences.getInt(PREFERENCES_PREFIX + JSON_PKID, -1);
            this.strName = preferences.getString(PREFERENCES_PREFIX + JSON_NAME, null);

            this.strFirstName = preferences.getString(PREFERENCES_PREFIX + JSON_FIRST_NAME, null);
            this.strLastName  = preferences.getString(PREFERENCES_PREFIX + JSON_LAST_NAME, null);

            this.strEmail = preferences.getString(PREFERENCES_PREFIX + JSON_EMAIL, null);

            this.strGender = preferences.getString(PREFERENCES_PREFIX + JSON_GENDER, null);

            this.dblLatitude  = Double.longBitsToDouble(preferences.getLong(PREFERENCES_PREFIX + JSON_LATITUDE, 0));
            this.dblLongitude = Double.longBitsToDouble(preferences.getLong(PREFERENCES_PREFIX + JSON_LONGITUDE, 0));

            this.intDateOfBirth = preferences.getInt(PREFERENCES_PREFIX + JSON_DATE_OF_BIRTH, -1);
        }
    }

    /**
     * Static, so logging out needs no instance. The flag removal makes the Context constructor
     * return a blank object afterwards.
     */
    public static void clearSharedPreferences(Context context) {
        SharedPreferences preferences = context.getSharedPreferences("UKRDRadioAppPreferences", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.remove(PREFERENCES_PREFIX + JSON_PKID);
        editor.remove(PREFERENCES_PREFIX + JSON_NAME);
        editor.remove(PREFERENCES_PREFIX + JSON_FIRST_NAME);
        editor.remove(PREFERENCES_PREFIX + JSON_LAST_NAME);
        editor.remove(PREFERENCES_PREFIX + JSON_EMAIL);
        editor.remove(PREFERENCES_PREFIX + JSON_GENDER);
        editor.remove(PREFERENCES_PREFIX + JSON_LATITUDE);
        editor.remove(PREFERENCES_PREFIX + JSON_LONGITUDE);
        editor.remove(PREFERENCES_PREFIX + JSON_DATE_OF_BIRTH);
        editor.remove(PREFERENCES_PREFIX + PREFERENCE_USER_LOGGED_IN);
        editor.apply();
    }

    //endregion

    @Override
    public int describeContents() {
        // Zero means the parcel carries no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        // The write order must match readFromParcel exactly: int, five strings, two doubles, int.
        // Reordering one side without the other would shift values into the wrong fields.
        parcel.writeInt(this.intPkid);
        parcel.writeString(this.strName);

        parcel.writeString(this.strFirstName);
        parcel.writeString(this.strLastName);

        parcel.writeString(this.strEmail);

        parcel.writeString(this.strGender);
        parcel.writeDouble(this.dblLatitude);
        parcel.writeDouble(this.dblLongitude);
        parcel.writeInt(this.intDateOfBirth);
    }

    private void readFromParcel(Parcel parcel) {
        this.intPkid = parcel.readInt();
        this.strName = parcel.readString();

        this.strFirstName = parcel.readString();
        this.strLastName = parcel.readString();


        this.strEmail = parcel.readString();

        this.strGender = parcel.readString();
        this.dblLatitude = parcel.readDouble();
        this.dblLongitude = parcel.readDouble();
        this.intDateOfBirth = parcel.readInt();
    }

    /**
     * Android unmarshalling looks up this static field by name to rebuild instances through the
     * Parcel constructor.
     */
    public static final Creator<UsersUser> CREATOR = new Creator<UsersUser>() {
        @Override
        public UsersUser createFromParcel(Parcel in) {
            return new UsersUser(in);
        }

        @Override
        public UsersUser[] newArray(int size) {
            return new UsersUser[size];
        }
    };
}
