/*
 * Describes one now-playing source, filled either from JSON or from a Parcel. The JSON constructor
 * uses opt getters throughout, so absent keys give empty strings, port 0 and an update of 30.
 * equals and hashCode cover all six fields, so a copy rebuilt from a Parcel still matches the
 * original as a map or set key.
 */
package com.daldedor.radioapp.station.transmitter;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Objects;

import org.json.JSONObject;

/**
 * Where a transmitter's now-playing information comes from: a socket server feed (strHost,
 * intPort, strSocketServerFeedName) or a document polled at strURL. Copies with the same fields
 * are equal, so that the now-playing service finds a source by any copy of it.
 */
public class NowPlaying implements Parcelable {

    public String strType;
    public String strURL;
    public String strHost;
    public int intPort;
    public String strSocketServerFeedName;
    /** Seconds between polls while the track is unchanged. */
    public int intUpdate;

    public NowPlaying(JSONObject objJSON) {
        strType = objJSON.optString("type");
        strURL = objJSON.optString("url");
        strHost = objJSON.optString("host");
        intPort = objJSON.optInt("port");
        strSocketServerFeedName = objJSON.optString("socket_server_feed_name");
        // A missing or unreadable "update" gives 30 seconds.
        intUpdate = objJSON.optInt("update", 30);
    }

    /**
     * Reads the fields in exactly the order writeToParcel writes them.
     */
    private NowPlaying(Parcel in) {
        strType = in.readString();
        strURL = in.readString();
        strHost = in.readString();
        intPort = in.readInt();
        strSocketServerFeedName = in.readString();
        intUpdate = in.readInt();
    }

    @Override
    public boolean equals(Object objOther) {
        if (!(objOther instanceof NowPlaying)) {
            return false;
        }
        NowPlaying objNowPlaying = (NowPlaying) objOther;
        // Objects.equals treats two nulls as equal, so string fields read back as null from a
        // Parcel still compare without throwing.
        return Objects.equals(strType, objNowPlaying.strType) && Objects.equals(strURL, objNowPlaying.strURL)
            && Objects.equals(strHost, objNowPlaying.strHost) && intPort == objNowPlaying.intPort
            && Objects.equals(strSocketServerFeedName, objNowPlaying.strSocketServerFeedName) && intUpdate == objNowPlaying.intUpdate;
    }

    @Override
    public int hashCode() {
        // Hashes the same six fields that equals compares, so equal sources always get equal hash
        // codes.
        return Objects.hash(strType, strURL, strHost, intPort, strSocketServerFeedName, intUpdate);
    }

    @Override
    public String toString() {
        // An empty strURL selects the socket form. For example, type "x", host "h", port 5000 and
        // feed "f" give "x:h:5000/f". Otherwise the result is "x:" followed by the URL.
        return strType + ":" + (strURL.isEmpty() ? strHost + ":" + intPort + "/" + strSocketServerFeedName : strURL);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int intFlags) {
        dest.writeString(strType);
        dest.writeString(strURL);
        dest.writeString(strHost);
        dest.writeInt(intPort);
        dest.writeString(strSocketServerFeedName);
        dest.writeInt(intUpdate);
    }

    public static final Creator<NowPlaying> CREATOR = new Creator<NowPlaying>() {
        @Override
        public NowPlaying createFromParcel(Parcel in) {
            return new NowPlaying(in);
        }

        @Override
        public NowPlaying[] newArray(int size) {
            return new NowPlaying[size];
        }
    };
}
