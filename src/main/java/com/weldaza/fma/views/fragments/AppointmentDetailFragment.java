/*
 * Inflates the appointment layout and fills its four text views from the ScheduleItem passed as a
 * serializable argument under ARG_SCHEDULE_ITEM; the time line joins the full date of the start
 * with the start and end times in the app's supported time format.
 */
package com.weldaza.fma.views.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.weldaza.fma.R;
import com.weldaza.fma.model.ScheduleItem;
import com.weldaza.fma.util.DateFormatHelper;

import java.text.DateFormat;

/**
 * An appointment: its name, time, staff and location.
 */
public class AppointmentDetailFragment extends FMAFragment {

    public static final String ARG_SCHEDULE_ITEM = "AppointmentDetailFragment.ARG_SCHEDULE_ITEM";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_appointment_detail, container, false);
        // The arguments must hold the item, and the item its session type; staff and location may
        // be null, and then their text views show nothing.
        ScheduleItem item = (ScheduleItem) getArguments().getSerializable(ARG_SCHEDULE_ITEM);
        // With start 9:00 and end 10:00 the time line reads the full start date, then "9:00 -
        // 10:00" in whatever form this formatter gives.
        DateFormat time = DateFormatHelper.getSupportedTimeFormatter();
        ((TextView) v.findViewById(R.id.appointment_name)).setText(item.getSessionType().getName());
        ((TextView) v.findViewById(R.id.appointment_time)).setText(String.format("%s %s - %s",
                DateFormat.getDateInstance(DateFormat.FULL).format(item.getStartDateTime()),
                time.format(item.getStartDateTime()), time.format(item.getEndDateTime())));
        ((TextView) v.findViewById(R.id.appointment_staff)).setText(item.getStaff() != null ? item.getStaff().getName() : null);
        ((TextView) v.findViewById(R.id.appointment_location)).setText(item.getLocation() != null ? item.getLocation().getName() : null);
        return v;
    }
}
