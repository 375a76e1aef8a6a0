/*
 * Lists the scheduled alarms held in the database and lets the user delete one through a
 * confirmation dialog. populateView runs on every resume: it counts the alarms, picks the "found"
 * or "none found" text and binds a ScheduleAlarmsAdapter to the list. Tapping a row opens
 * DeleteAlarmDialog, which calls back onDeleteAlarmDialogDelete. That method deletes the alarm,
 * refreshes the adapter and the text, and removes the dialog. The current station and the list's
 * scroll state survive recreation through saved state.
 */
package com.daldedor.radioapp;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;

import com.daldedor.radioapp.dialog.DeleteAlarmDialog;
import com.daldedor.radioapp.epg.ScheduleAlarmsAdapter;

public class ScheduleAlarmsList extends AppCompatChildActivity implements DeleteAlarmDialog.DeleteAlarmDialogListener {

    /**
     * Set only when populateView finds alarms; onDeleteAlarmDialogDelete refreshes it through
     * update().
     */
    private ScheduleAlarmsAdapter objScheduleAlarmsAdapter;

    /**
     * Tag the dialog is shown under; the delete callback uses it to find the dialog and remove it.
     */
    private static final String FRAGMENT_DELETE_ALARM_DIALOG = "delete_alarm_dialog";

    @Override
    public void onCreate(Bundle instance) {
        super.onCreate(instance);
        setContentView(R.layout.schedule_alarms_list);
    }

    @Override
    protected void onResume() {
        super.onResume();

        populateView();
    }

    @Override
    protected void onSaveInstanceState(@NonNull Bundle outState) {
        ListView objScheduleAlarmsListView;

        // The station is saved so that populateView can still read its colours after recreation.
        outState.putParcelable("com.daldedor.radioapp.currentStation", objCurrentStation);

        objScheduleAlarmsListView = findViewById(R.id.scheduleAlarmsListView);
        // Saves the ListView's own state, including the scroll position, so it comes back where it
        // was.
        outState.putParcelable("com.daldedor.radioapp.intScrollViewPosition", objScheduleAlarmsListView.onSaveInstanceState());

        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onRestoreInstanceState(@NonNull Bundle savedInstanceState) {
        ListView objScheduleAlarmsListView;

        super.onRestoreInstanceState(savedInstanceState);

        // Restored before onResume, so populateView has the station when it colours the list.
        objCurrentStation = savedInstanceState.getParcelable("com.daldedor.radioapp.currentStation");

        objScheduleAlarmsListView = findViewById(R.id.scheduleAlarmsListView);
        objScheduleAlarmsListView.onRestoreInstanceState(savedInstanceState.getParcelable("com.daldedor.radioapp.intScrollViewPosition"));
    }

    private void populateView() {
        TextView objTextView;
        ListView objScheduleAlarmsListView;
        DbAdapter objDbAdapter;

        setupActivity(R.string.alarm_schedule_alarms_title_bar);

        // The database is opened for this method only and closed at its end, after the count and
        // the adapter have been made.
        objDbAdapter = new DbAdapter(this);
        objDbAdapter.open();

        objTextView = findViewById(R.id.scheduleAlarmsInfo);
        objScheduleAlarmsListView = findViewById(R.id.scheduleAlarmsListView);
        objScheduleAlarmsListView.setBackgroundColor(objCurrentStation.getColour("app_background", ContextCompat.getColor(this, R.color.background)));
        // The count decides between binding the list with a row-click handler and clearing the
        // list.
        if (objDbAdapter.countScheduleAlarms() > 0) {
            objTextView.setText(R.string.alarm_schedule_alarms_found);

            objScheduleAlarmsAdapter = new ScheduleAlarmsAdapter(this, objDbAdapter);
            objScheduleAlarmsListView.setAdapter(objScheduleAlarmsAdapter);
            objScheduleAlarmsListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    Alarm objAlarm;
                    DeleteAlarmDialog objDeleteAlarmDialog;
                    FragmentManager objFragmentManager;

                    // Rows hold Alarm objects, so the tapped row's item is passed straight to the
                    // dialog.
                    objAlarm = (Alarm) parent.getAdapter().getItem(position);

                    objFragmentManager = getFragmentManager();
                    // Shown through the framework FragmentManager under the tag that the delete
                    // callback looks up later.
                    objDeleteAlarmDialog = DeleteAlarmDialog.newInstance(objAlarm);
                    objDeleteAlarmDialog.show(objFragmentManager, FRAGMENT_DELETE_ALARM_DIALOG);
                }
            });
        } else {
            objTextView.setText(R.string.alarm_schedule_alarms_none_found);
            // Alarms listed before may all have been removed elsewhere
            objScheduleAlarmsListView.setAdapter(null);
        }

        objDbAdapter.close();
    }

    @Override
    public void onDeleteAlarmDialogDelete(Alarm objAlarm) {
        DbAdapter objDbAdapter;
        Fragment objPrevious;
        FragmentManager objFragmentManager;
        FragmentTransaction objFragmentTransaction;
        int intNumberOfAlarms;
        TextView objTextView;

        // The delete and the new count happen in one open session, so the message below matches
        // what is left.
        objDbAdapter = new DbAdapter(this);
        objDbAdapter.open();
        objDbAdapter.deleteAlarm(objAlarm);
        intNumberOfAlarms = objDbAdapter.countScheduleAlarms();
        objDbAdapter.close();

        // Refreshes the list rows after the delete.
        objScheduleAlarmsAdapter.update();

        objTextView = findViewById(R.id.scheduleAlarmsInfo);
        // Chooses the same "found" or "none found" text that populateView would use, from the new
        // count.
        if (intNumberOfAlarms > 0) {
            objTextView.setText(R.string.alarm_schedule_alarms_found);
        } else {
            objTextView.setText(R.string.alarm_schedule_alarms_none_found);
        }

        // commitAllowingStateLoss lets the dialog removal go ahead even after the state has been
        // saved, where commit() would throw.
        objFragmentManager = getFragmentManager();
        objPrevious = objFragmentManager.findFragmentByTag(FRAGMENT_DELETE_ALARM_DIALOG);
        if (objPrevious != null) {
            objFragmentTransaction = objFragmentManager.beginTransaction();
            objFragmentTransaction.remove(objPrevious);
            objFragmentTransaction.commitAllowingStateLoss();
        }
    }
}
