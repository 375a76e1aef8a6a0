/*
 * Wraps one SQLite file holding the scheduled alarms table. The helper creates the table the first
 * time the file is opened. open() must come before any count, query or delete, since they all use
 * the database it fetches, and close() closes the helper. Alarms go in and out as Alarm objects,
 * with their time stored as epoch milliseconds.
 */
package com.daldedor.radioapp;

import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.Date;

/**
 * The app's SQLite database. Open it before use and close it after.
 */
public class DbAdapter {

    public static final String DATABASE_NAME = "radioapp.db";
    private static final int DATABASE_VERSION = 1;

    /** Each alarm's absolute time is held in milliseconds. */
    public static final String TABLE_SCHEDULE_ALARMS = "schedule_alarms";

    private final DatabaseHelper objDatabaseHelper;
    private SQLiteDatabase objDatabase;

    private static class DatabaseHelper extends SQLiteOpenHelper {

        DatabaseHelper(Context objContext) {
            super(objContext, DATABASE_NAME, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase objDatabase) {
            // AUTOINCREMENT keeps SQLite from reusing the ids of deleted alarms, and absolute
            // holds Date.getTime() values.
            objDatabase.execSQL("CREATE TABLE " + TABLE_SCHEDULE_ALARMS
                + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, title TEXT NOT NULL, absolute INTEGER NOT NULL)");
        }

        @Override
        public void onUpgrade(SQLiteDatabase objDatabase, int intOldVersion, int intNewVersion) {
        }
    }

    public DbAdapter(Context objContext) {
        objDatabaseHelper = new DatabaseHelper(objContext);
    }

    public DbAdapter open() {
        // The first call creates the file and runs onCreate before the database is returned.
        objDatabase = objDatabaseHelper.getWritableDatabase();
        return this;
    }

    public void close() {
        objDatabaseHelper.close();
    }

    public int countScheduleAlarms() {
        // queryNumEntries returns a long, and the cast assumes the count fits in an int.
        return (int) DatabaseUtils.queryNumEntries(objDatabase, TABLE_SCHEDULE_ALARMS);
    }

    /**
     * Every scheduled alarm, soonest first.
     */
    public ArrayList<Alarm> getScheduleAlarms() {
        ArrayList<Alarm> arrAlarms = new ArrayList<>();
        // Columns are read by position, so this projection order must match the indexes 0, 1 and 2
        // below. Try-with-resources closes the cursor even when a read throws.
        try (Cursor objCursor = objDatabase.query(TABLE_SCHEDULE_ALARMS, new String[]{"_id", "title", "absolute"}, null, null, null, null, "absolute")) {
            while (objCursor.moveToNext()) {
                arrAlarms.add(new Alarm(objCursor.getLong(0), objCursor.getString(1), new Date(objCursor.getLong(2))));
            }
        }
        return arrAlarms;
    }

    public void deleteAlarm(Alarm objAlarm) {
        // Matches on the id alone, so any Alarm with the same intID removes the same row, and an
        // id that is no longer there deletes nothing.
        objDatabase.delete(TABLE_SCHEDULE_ALARMS, "_id = ?", new String[]{String.valueOf(objAlarm.intID)});
    }
}
