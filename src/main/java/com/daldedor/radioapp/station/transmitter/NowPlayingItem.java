package com.daldedor.radioapp.station.transmitter;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONObject;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * One now-playing item. intType is 1 for an item that holds a track, the only kind that the
 * now-playing service passes on, and 0 for an empty one.
 */
public class NowPlayingItem implements Parcelable {

    public int intType;
    public String strStationID = "";
    public Track objTrack = new Track();

    public static class Track {
        public String strTitle = "";
        /** Seconds. */
        public int intDuration;
        public Artist objArtist = new Artist();
    }

    public static class Artist {
        public String strName = "";
    }

    /**
     * An empty item, of type 0.
     */
    public NowPlayingItem() {
    }

    /**
     * From the first of the <nowplaying> elements of a Manx or Rhema XML: its title, artist and
     * duration child elements.
     */
    public NowPlayingItem(NodeList arrNodes) {
        Element objElement = (Element) arrNodes.item(0);
        setTrack(getChildText(objElement, "title"), getChildText(objElement, "artist"), getChildText(objElement, "duration"));
    }

    /**
     * From the attributes of a Unique XML playoutItem: title, artist and duration.
     */
    public NowPlayingItem(NamedNodeMap arrAttributes) {
        setTrack(getAttributeText(arrAttributes, "title"), getAttributeText(arrAttributes, "artist"), getAttributeText(arrAttributes, "duration"));
    }

    /**
     * From a JSON item of a "socketserver" feed, which also names its station, or of a
     * "ubc_audiomatch" feed: title, artist and duration.
     */
    public NowPlayingItem(JSONObject objJSON, String strType) {
        if (strType.equalsIgnoreCase("socketserver")) {
            strStationID = objJSON.optString("station_id");
        }
        setTrack(objJSON.optString("title"), objJSON.optString("artist"), objJSON.optString("duration"));
    }

    private void setTrack(String strTitle, String strArtist, String strDuration) {
        objTrack.strTitle = strTitle.trim();
        objTrack.objArtist.strName = strArtist.trim();
        try {
            objTrack.intDuration = Integer.parseInt(strDuration.trim());
        } catch (NumberFormatException e) {
            objTrack.intDuration = 0;
        }
        intType = objTrack.strTitle.isEmpty() ? 0 : 1;
    }

    private static String getChildText(Element objElement, String strTagName) {
        NodeList arrChildren = objElement.getElementsByTagName(strTagName);
        return arrChildren.getLength() > 0 ? arrChildren.item(0).getTextContent() : "";
    }

    private static String getAttributeText(NamedNodeMap arrAttributes, String strName) {
        Node objAttribute = arrAttributes.getNamedItem(strName);
        return objAttribute != null ? objAttribute.getNodeValue() : "";
    }

    private NowPlayingItem(Parcel in) {
        intType = in.readInt();
        strStationID = in.readString();
        objTrack.strTitle = in.readString();
        objTrack.intDuration = in.readInt();
        objTrack.objArtist.strName = in.readString();
    }

    @Override
    public String toString() {
        return objTrack.strTitle + " - " + objTrack.objArtist.strName;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int intFlags) {
        dest.writeInt(intType);
        dest.writeString(strStationID);
        dest.writeString(objTrack.strTitle);
        dest.writeInt(objTrack.intDuration);
        dest.writeString(objTrack.objArtist.strName);
    }

    public static final Creator<NowPlayingItem> CREATOR = new Creator<NowPlayingItem>() {
        @Override
        public NowPlayingItem createFromParcel(Parcel in) {
            return new NowPlayingItem(in);
        }

        @Override
        public NowPlayingItem[] newArray(int size) {
            return new NowPlayingItem[size];
        }
    };
}
