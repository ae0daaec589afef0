package com.weldaza.fma.util;

import android.app.Activity;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.provider.CalendarContract;

import com.weldaza.fma.R;
import com.weldaza.fma.model.ClassData;

import java.util.List;
import java.util.TimeZone;

/**
 * Puts classes in the device's calendar and takes them out; the caller holds WRITE_CALENDAR.
 */
public class CalendarHelper {

    private static final long CALENDAR_ID = 1;

    /** Inserts an event per class, then a dialog says so; its button calls the listener. */
    public static void addClassesToCalendar(Activity activity, List<ClassData> classes, DialogInterface.OnClickListener listener) {
        for (ClassData classData : classes) {
            ContentValues event = new ContentValues();
            event.put(CalendarContract.Events.CALENDAR_ID, CALENDAR_ID);
            event.put(CalendarContract.Events.TITLE, classData.getClassDescription().getName());
            event.put(CalendarContract.Events.DTSTART, classData.getStartDateTime().getTime());
            event.put(CalendarContract.Events.DTEND, classData.getEndDateTime().getTime());
            event.put(CalendarContract.Events.EVENT_TIMEZONE, TimeZone.getDefault().getID());
            activity.getContentResolver().insert(CalendarContract.Events.CONTENT_URI, event);
        }
        new DialogHelper(activity).showSuccessDialog(activity.getString(R.string.calendar_added_message), listener);
    }

    /** Deletes the events of the classes, then calls the listener. */
    public static void removeClassesFromCalendar(Activity activity, List<ClassData> classes, DialogInterface.OnClickListener listener) {
        for (ClassData classData : classes) {
            activity.getContentResolver().delete(CalendarContract.Events.CONTENT_URI,
                    CalendarContract.Events.TITLE + " = ? AND " + CalendarContract.Events.DTSTART + " = ?",
                    new String[]{classData.getClassDescription().getName(), String.valueOf(classData.getStartDateTime().getTime())});
        }
        listener.onClick(null, DialogInterface.BUTTON_POSITIVE);
    }
}
