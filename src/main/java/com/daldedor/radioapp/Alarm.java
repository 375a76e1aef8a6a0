/*
 * Holds one alarm row so it can travel between screens inside a Parcel, for example in a delete
 * dialog's arguments. The Parcel carries the id, the title and then the time as epoch
 * milliseconds.
 */
package com.daldedor.radioapp;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Date;

/**
 * A scheduled alarm: its row id in the database, its title and when it goes off.
 */
public class Alarm implements Parcelable {

    public long intID;
    public String strTitle;
    public Date dtAbsolute;

    public Alarm(long intID, String strTitle, Date dtAbsolute) {
        this.intID = intID;
        this.strTitle = strTitle;
        this.dtAbsolute = dtAbsolute;
    }

    private Alarm(Parcel in) {
        // Reads the three values in the order writeToParcel writes them, so changing one side
        // without the other scrambles the fields.
        this(in.readLong(), in.readString(), new Date(in.readLong()));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int intFlags) {
        dest.writeLong(intID);
        dest.writeString(strTitle);
        // dtAbsolute must be set before parcelling, since only its millisecond value is written.
        dest.writeLong(dtAbsolute.getTime());
    }

    public static final Creator<Alarm> CREATOR = new Creator<Alarm>() {
        @Override
        public Alarm createFromParcel(Parcel in) {
            return new Alarm(in);
        }

        @Override
        public Alarm[] newArray(int size) {
            return new Alarm[size];
        }
    };
}
