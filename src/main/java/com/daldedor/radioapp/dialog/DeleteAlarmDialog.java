package com.daldedor.radioapp.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;

import com.daldedor.radioapp.Alarm;
import com.daldedor.radioapp.R;

/**
 * Asks whether to delete an alarm. The activity that shows it implements
 * DeleteAlarmDialogListener and deletes the alarm when the user confirms.
 */
public class DeleteAlarmDialog extends DialogFragment {

    private static final String KEY_ALARM = "com.daldedor.radioapp.alarm";

    public interface DeleteAlarmDialogListener {
        void onDeleteAlarmDialogDelete(Alarm objAlarm);
    }

    /**
     * The alarm travels in the arguments, so that the dialog survives recreation.
     */
    public static DeleteAlarmDialog newInstance(Alarm objAlarm) {
        DeleteAlarmDialog objDialog = new DeleteAlarmDialog();
        Bundle objArguments = new Bundle();
        objArguments.putParcelable(KEY_ALARM, objAlarm);
        objDialog.setArguments(objArguments);
        return objDialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Alarm objAlarm = getArguments().getParcelable(KEY_ALARM);

        return new AlertDialog.Builder(getActivity())
            .setTitle(R.string.alarm_delete_alarm_title)
            .setMessage(objAlarm.strTitle)
            .setPositiveButton(R.string.alarm_delete_alarm, (objDialog, intWhich) ->
                ((DeleteAlarmDialogListener) getActivity()).onDeleteAlarmDialogDelete(objAlarm))
            .setNegativeButton(R.string.alarm_delete_alarm_cancel, null)
            .create();
    }
}
