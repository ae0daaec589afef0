/*
 * An AlertDialog whose whole content is a CalendarView preset to the given day. OK reads the
 * selected time back through a Calendar in the default time zone and reports the year, the
 * zero-based month and the day of month. Cancel only dismisses.
 */
package com.weldaza.fma.views.widgets.calendarview;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.weldaza.fma.R;

import java.util.Calendar;
import java.util.GregorianCalendar;

/**
 * A dialog with a calendar; OK hands the chosen day to the listener.
 */
public class CalendarDatePickerDialog extends AlertDialog {

    public interface OnDateSetListener {
        void onDateSet(CalendarView view, int year, int monthOfYear, int dayOfMonth);
    }

    public CalendarDatePickerDialog(Context context, final OnDateSetListener listener, int year, int monthOfYear, int dayOfMonth) {
        super(context);
        final CalendarView calendar = new CalendarView(context);
        calendar.setId(R.id.calendar);
        // GregorianCalendar takes a zero-based month and sets local midnight of that day, e.g.
        // month 0 and day 1 is the first of January.
        calendar.setDate(new GregorianCalendar(year, monthOfYear, dayOfMonth).getTimeInMillis());
        setView(calendar);
        setButton(BUTTON_POSITIVE, context.getString(android.R.string.ok), (dialog, which) -> {
            Calendar date = Calendar.getInstance();
            // The millis are split into fields in the default time zone, the same zone used when
            // the date was set above.
            date.setTimeInMillis(calendar.getDate());
            listener.onDateSet(calendar, date.get(Calendar.YEAR), date.get(Calendar.MONTH), date.get(Calendar.DAY_OF_MONTH));
        });
        // The cast selects the OnClickListener overload of setButton over the Message one. A null
        // listener just dismisses.
        setButton(BUTTON_NEGATIVE, context.getString(android.R.string.cancel), (DialogInterface.OnClickListener) null);
    }
}
