/*
 * Reads a transmitter's now-playing source from the "now_playing" object of its JSON, and carries
 * it between components as a Parcelable whose parcel holds only that NowPlaying's own fields.
 */
package com.daldedor.radioapp.station.transmitter;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One of a station's transmitters, with the source of its now-playing information.
 */
public class Transmitter implements Parcelable {

    public NowPlaying objNowPlaying;

    /**
     * getJSONObject throws JSONException when "now_playing" is missing or is not an object, so a
     * Transmitter is never built without a NowPlaying.
     */
    public Transmitter(JSONObject objJSON) throws JSONException {
        objNowPlaying = new NowPlaying(objJSON.getJSONObject("now_playing"));
    }

    /**
     * Reads back exactly what writeToParcel writes, so the two must change together.
     */
    private Transmitter(Parcel in) {
        objNowPlaying = NowPlaying.CREATOR.createFromParcel(in);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int intFlags) {
        objNowPlaying.writeToParcel(dest, intFlags);
    }

    public static final Creator<Transmitter> CREATOR = new Creator<Transmitter>() {
        @Override
        public Transmitter createFromParcel(Parcel in) {
            return new Transmitter(in);
        }

        @Override
        public Transmitter[] newArray(int size) {
            return new Transmitter[size];
        }
    };
}
