/*
 * Checks the alarm list screen against rows written straight into the app's database. Alarms
 * should be listed by time, with weekday and ordinal-day labels. A tap on a row opens a dialog
 * whose positive button deletes the alarm from both the list and the database. When no alarms
 * remain, the none-found message should appear after a resume.
 */
package com.daldedor.radioapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Calendar;
import java.util.GregorianCalendar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class ScheduleAlarmsListTest {

    /**
     * Opening and closing a DbAdapter first lets it set up the database, so the raw INSERT finds
     * its table; only title and absolute (the time in epoch milliseconds) are given.
     */
    private static void storeAlarm(String strTitle, Calendar objWhen) {
        Context objContext = RuntimeEnvironment.getApplication();
        new DbAdapter(objContext).open().close();
        SQLiteDatabase objDatabase = objContext.openOrCreateDatabase(DbAdapter.DATABASE_NAME, Context.MODE_PRIVATE, null);
        objDatabase.execSQL("INSERT INTO " + DbAdapter.TABLE_SCHEDULE_ALARMS + " (title, absolute) VALUES (?, ?)",
            new Object[]{strTitle, objWhen.getTimeInMillis()});
        objDatabase.close();
    }

    /**
     * A null row reads the view from the activity itself, as for the info line.
     */
    private static String text(ScheduleAlarmsList objList, View objRow, int intID) {
        return ((TextView) (objRow == null ? objList.findViewById(intID) : objRow.findViewById(intID))).getText().toString();
    }

    @Test
    public void listsTheAlarmsAndDeletesOneThroughTheDialog() {
        // Rows are inserted out of time order, so the expected order of the list shows that the
        // screen sorts by time; GregorianCalendar uses the default time zone, the same one the
        // labels are built in.
        storeAlarm("Breakfast Show", new GregorianCalendar(2027, Calendar.FEBRUARY, 1, 7, 30));
        storeAlarm("Drivetime", new GregorianCalendar(2027, Calendar.FEBRUARY, 22, 17, 0));
        storeAlarm("Late Show", new GregorianCalendar(2027, Calendar.FEBRUARY, 12, 22, 0));
        ScheduleAlarmsList objList = Robolectric.buildActivity(ScheduleAlarmsList.class, TestUtil.intentFromLauncher(R.id.cmdHomeScheduleAlarms)).setup().get();
        ListView objListView = objList.findViewById(R.id.scheduleAlarmsListView);
        assertEquals(3, objListView.getAdapter().getCount());
        View objRow = objListView.getAdapter().getView(0, null, objListView);
        // Each label is the weekday, then the day of the month with its ordinal suffix, then a
        // trailing comma.
        assertEquals("Monday 1st,", text(objList, objRow, R.id.scheduleAlarmRowDate));
        assertEquals("Breakfast Show", text(objList, objRow, R.id.scheduleAlarmRowTitle));
        assertEquals("Friday 12th,", text(objList, objListView.getAdapter().getView(1, null, objListView), R.id.scheduleAlarmRowDate));
        assertEquals("Monday 22nd,", text(objList, objListView.getAdapter().getView(2, null, objListView), R.id.scheduleAlarmRowDate));
        assertEquals(objList.getString(R.string.alarm_schedule_alarms_found), text(objList, null, R.id.scheduleAlarmsInfo));

        // Tapping row 0 opens a confirmation dialog; idling the main looper lets it show, and
        // idling again after the positive button lets the deletion and the list refresh take
        // effect.
        objListView.performItemClick(objRow, 0, 0);
        shadowOf(Looper.getMainLooper()).idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // The earliest alarm is gone, so the next one by time becomes row 0, and the database
        // count agrees.
        assertEquals(2, objListView.getAdapter().getCount());
        assertEquals("Late Show", text(objList, objListView.getAdapter().getView(0, null, objListView), R.id.scheduleAlarmRowTitle));
        DbAdapter objDbAdapter = new DbAdapter(objList).open();
        assertEquals(2, objDbAdapter.countScheduleAlarms());
        objDbAdapter.close();
    }

    @Test
    public void saysSoWhenNoAlarmsAreScheduledAnyMore() {
        storeAlarm("Breakfast Show", new GregorianCalendar(2027, Calendar.FEBRUARY, 1, 7, 30));
        ActivityController<ScheduleAlarmsList> objController = Robolectric.buildActivity(ScheduleAlarmsList.class, TestUtil.intentFromLauncher(R.id.cmdHomeScheduleAlarms)).setup();
        ScheduleAlarmsList objList = objController.get();
        DbAdapter objDbAdapter = new DbAdapter(objList).open();
        // Deletes through a separate DbAdapter, behind the screen's back, so the screen only
        // learns of it by reloading.
        objDbAdapter.deleteAlarm((Alarm) ((ListView) objList.findViewById(R.id.scheduleAlarmsListView)).getAdapter().getItem(0));
        objDbAdapter.close();

        // Pausing and resuming makes the screen read the database again; it is expected to show
        // the none-found text and drop the list's adapter rather than keep an empty one.
        objController.pause().resume();

        assertEquals(objList.getString(R.string.alarm_schedule_alarms_none_found), text(objList, null, R.id.scheduleAlarmsInfo));
        assertNull(((ListView) objList.findViewById(R.id.scheduleAlarmsListView)).getAdapter());
    }
}
