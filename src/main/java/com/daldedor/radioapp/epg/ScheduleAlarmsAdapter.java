/*
 * Supplies a list view with the scheduled alarms read from DbAdapter, one row per alarm showing
 * its date, time and title. The constructor loads the list once. update() reloads it between an
 * open and a close of the database, then asks the view to redraw. getView inflates a row only when
 * no recycled row is passed in, and keeps that row's child views in a ViewHolder stored as its
 * tag.
 */
package com.daldedor.radioapp.epg;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.daldedor.lib.StringFunctions;
import com.daldedor.radioapp.Alarm;
import com.daldedor.radioapp.DbAdapter;
import com.daldedor.radioapp.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;

public class ScheduleAlarmsAdapter extends BaseAdapter {
  private final DbAdapter objDB;
  private final LayoutInflater objInflater;
  /**
   * Both formats are built once and reused by every getView call. The fixed UK locale keeps day
   * names and AM/PM text from following the device's language.
   */
  private final SimpleDateFormat objStartTimeDateFormat, objStartTimeTimeFormat;
  private ArrayList<Alarm> arrAlarms;

  public ScheduleAlarmsAdapter(AppCompatActivity activity, DbAdapter objDB) {
    objInflater = activity.getLayoutInflater();
    this.objDB = objDB;
    fetchAlarmsFromDatabase();

    objStartTimeDateFormat = new SimpleDateFormat("EEEE d'#,'", Locale.UK);
    objStartTimeTimeFormat = new SimpleDateFormat("h:mm a", Locale.UK);
  }

  /**
   * Unlike update(), this does not open or close the database itself, so the constructor reads
   * objDB in whatever state it was passed in.
   */
  private void fetchAlarmsFromDatabase() {
    arrAlarms = objDB.getScheduleAlarms();
  }

  @Override
  public int getCount() {
    return arrAlarms.size();
  }

  @Override
  public Object getItem(int intPosition) {
    return arrAlarms.get(intPosition);
  }

  @Override
  public long getItemId(int intPosition) {
    return 0;
  }

  public void update() {
    objDB.open();
    fetchAlarmsFromDatabase();
    objDB.close();

    // This comes after the new list is in place, so the view's calls to getCount and getView see
    // the reloaded alarms.
    notifyDataSetChanged();
  }

  @Override
  public View getView(int intPosition, View objView, ViewGroup objParent) {
    ViewHolder objHolder;
    RelativeLayout objRelativeLayout;

    // A null objView means there is no row to reuse. A new row is inflated without being attached
    // to the parent, and its looked-up children are saved in the tag so a reused row skips
    // findViewById.
    if (objView == null) {
      objRelativeLayout = (RelativeLayout) objInflater.inflate(R.layout.schedule_alarm_row, objParent, false);

      objHolder = new ViewHolder();
      objHolder.objDate = objRelativeLayout.findViewById(R.id.scheduleAlarmRowDate);
      objHolder.objTime = objRelativeLayout.findViewById(R.id.scheduleAlarmRowTime);
      objHolder.objTitle = objRelativeLayout.findViewById(R.id.scheduleAlarmRowTitle);
      objHolder.objArrowIcon = objRelativeLayout.findViewById(R.id.scheduleAlarmRowArrow);
      objRelativeLayout.setTag(objHolder);

    } else {
      objRelativeLayout = (RelativeLayout) objView;
      objHolder = (ViewHolder) objRelativeLayout.getTag();
    }

    Alarm objAlarm = arrAlarms.get(intPosition);

    // The pattern gives e.g. "Tuesday 3#,". The '#' is then replaced by the text getOrdinalForInt
    // returns for 3, the day of the month.
    String strDate = objStartTimeDateFormat.format(objAlarm.dtAbsolute)
      .replace("#", StringFunctions.getOrdinalForInt(objAlarm.dtAbsolute.getDate()));
    objHolder.objDate.setText(strDate);
    objHolder.objTime.setText(objStartTimeTimeFormat.format(objAlarm.dtAbsolute));
    objHolder.objTitle.setText(objAlarm.strTitle);
    objRelativeLayout.setId((int) objAlarm.intID);
    // This is set on every call, reused rows included.
    objHolder.objArrowIcon.setImageResource(R.drawable.ic_alarm_off_24dp);

    return objRelativeLayout;
  }

  private static class ViewHolder {
    ImageView objArrowIcon;
    TextView objDate, objTime, objTitle;
  }
}
