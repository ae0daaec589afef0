package com.weldaza.fma.util;

import com.weldaza.fma.Application;

import java.text.DateFormat;
import java.text.SimpleDateFormat;

public class DateFormatHelper {

    /** Hours and minutes in the device's 12 or 24 hour style ("9:00 AM" or "09:00"). */
    public static DateFormat getSupportedTimeFormatter() {
        return new SimpleDateFormat(android.text.format.DateFormat.is24HourFormat(Application.getInstance()) ? "HH:mm" : "h:mm a");
    }
}
