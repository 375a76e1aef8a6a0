/*
 * Builds a station from its JSON description and carries it between screens inside a Parcel. The
 * JSON constructor requires "id" and takes the URLs as optional strings. It copies every colour
 * pair and builds one Transmitter per element of "transmitters". The Parcel constructor and
 * writeToParcel handle the same six fields in the same order. Colours stay as strings until
 * getColour parses them, and getStationByID finds a station in a list by id.
 */
package com.daldedor.radioapp;

import android.content.Context;
import android.graphics.Color;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import androidx.appcompat.app.AppCompatActivity;

import com.facebook.drawee.view.SimpleDraweeView;
import com.daldedor.radioapp.station.transmitter.Transmitter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A radio station as the station data describes it: its CMS, notifications file, icon, colours
 * and transmitters.
 */
public class Station implements Parcelable {

    public String strID;
    public String strURL;
    public String strNotificationsUrl;
    public String strIconUrl;
    public HashMap<String, String> arrColours = new HashMap<>();
    public ArrayList<Transmitter> arrTransmitters = new ArrayList<>();

    public Station(JSONObject objJSON) throws JSONException {
        strID = objJSON.getString("id");
        // optString gives an empty string, not null, when a key is absent, so these URLs are empty
        // rather than null for a station built from JSON.
        strURL = objJSON.optString("url");
        strNotificationsUrl = objJSON.optString("notifications_url");
        strIconUrl = objJSON.optString("icon_url");

        // A missing "colours" or "transmitters" leaves the map or list empty instead of failing.
        JSONObject objColours = objJSON.optJSONObject("colours");
        if (objColours != null) {
            for (Iterator<String> objKeys = objColours.keys(); objKeys.hasNext(); ) {
                String strKey = objKeys.next();
                arrColours.put(strKey, objColours.getString(strKey));
            }
        }

        JSONArray arrJSONTransmitters = objJSON.optJSONArray("transmitters");
        if (arrJSONTransmitters != null) {
            for (int i = 0; i < arrJSONTransmitters.length(); i++) {
                // getJSONObject throws JSONException when an element is not an object, and that
                // fails the whole Station.
                arrTransmitters.add(new Transmitter(arrJSONTransmitters.getJSONObject(i)));
            }
        }
    }

    private Station(Parcel in) {
        strID = in.readString();
        strURL = in.readString();
        strNotificationsUrl = in.readString();
        strIconUrl = in.readString();
        // readMap and readTypedList fill the collections the field initialisers have already
        // created, in the order writeToParcel wrote them.
        in.readMap(arrColours, String.class.getClassLoader());
        in.readTypedList(arrTransmitters, Transmitter.CREATOR);
    }

    /**
     * The station's colour of that name, or black when it has none.
     */
    public int getColour(String strName) {
        return getColour(strName, Color.BLACK);
    }

    public int getColour(String strName, int intDefaultColour) {
        String strColour = arrColours.get(strName);
        if (strColour == null) {
            return intDefaultColour;
        }
        // parseColor accepts forms such as "#RRGGBB" or "#AARRGGBB". For example, "#FF0000" gives
        // opaque red, and a string it cannot parse throws IllegalArgumentException.
        return Color.parseColor(strColour);
    }

    public static Station getStationByID(ArrayList<Station> arrStations, String strID) {
        for (Station objStation : arrStations) {
            // The first station whose id matches is returned. The result is null when none
            // matches, so callers must check it.
            if (objStation.strID.equals(strID)) {
                return objStation;
            }
        }
        return null;
    }

    /**
     * Each build of the app carries its station's folder as the last part of its package name;
     * the station's Firebase topics start with it.
     */
    public static String getFolderNameForCurrentPackage(Context objContext) {
        String strPackageName = objContext.getPackageName();
        // For a package "a.b.somestation" this gives "somestation". With no dot, lastIndexOf
        // returns -1 and the whole name comes back.
        return strPackageName.substring(strPackageName.lastIndexOf('.') + 1);
    }

    public void setIconImage(AppCompatActivity objActivity, SimpleDraweeView objImageView) {
        // The activity is passed as Fresco's caller context for the request.
        objImageView.setImageURI(Uri.parse(strIconUrl), objActivity);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int intFlags) {
        dest.writeString(strID);
        dest.writeString(strURL);
        dest.writeString(strNotificationsUrl);
        dest.writeString(strIconUrl);
        dest.writeMap(arrColours);
        dest.writeTypedList(arrTransmitters);
    }

    public static final Creator<Station> CREATOR = new Creator<Station>() {
        @Override
        public Station createFromParcel(Parcel in) {
            return new Station(in);
        }

        @Override
        public Station[] newArray(int size) {
            return new Station[size];
        }
    };
}
