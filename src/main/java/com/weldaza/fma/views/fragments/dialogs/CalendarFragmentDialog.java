/*
 * Wraps a CalendarDatePickerDialog in a DialogFragment, passing on the listener and the starting
 * day given to newInstance. The values are plain fields on the instance, not fragment arguments,
 * so only the instance built by newInstance has them.
 */
package com.weldaza.fma.views.fragments.dialogs;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import com.weldaza.fma.views.widgets.calendarview.CalendarDatePickerDialog;

public class CalendarFragmentDialog extends DialogFragment {

    private CalendarDatePickerDialog.OnDateSetListener listener;
    private int year;
    private int month;
    private int day;

    /**
     * The month goes unchanged to GregorianCalendar, so it is zero-based: 0 is January.
     */
    public static CalendarFragmentDialog newInstance(CalendarDatePickerDialog.OnDateSetListener listener, int year, int month, int day) {
        CalendarFragmentDialog dialog = new CalendarFragmentDialog();
        dialog.listener = listener;
        dialog.year = year;
        dialog.month = month;
        dialog.day = day;
        return dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new CalendarDatePickerDialog(getActivity(), listener, year, month, day);
    }
}
