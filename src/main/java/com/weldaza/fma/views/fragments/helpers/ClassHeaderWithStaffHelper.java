/*
 * Looks up the four header TextViews once, in the constructor, and fills them from a ClassData or
 * a ClassTypeObject. setupWithClassData sets all four. setupWithClassObject touches only the
 * capacity and ignores settings and isRed. setElementsEnabled dims or restores the four together.
 * The fragment supplies strings and resources, so it must be attached when these methods run.
 */
package com.weldaza.fma.views.fragments.helpers;

import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.TextView;

import com.galrelor.domain.ClassTypeObject;
import com.weldaza.fma.R;
import com.weldaza.fma.model.ClassData;
import com.weldaza.fma.model.GymSettings;
import com.weldaza.fma.util.DateFormatHelper;

import java.text.DateFormat;

/**
 * The header of the class screens: name, time, staff (a substitute in red where the gym wants
 * it) and how full the class is.
 */
public class ClassHeaderWithStaffHelper {

    private final Fragment fragment;
    private final TextView name;
    private final TextView time;
    private final TextView staff;
    private final TextView capacity;

    /**
     * The view must contain all four ids, because the setup methods call into each field.
     */
    public ClassHeaderWithStaffHelper(Fragment fragment, View v) {
        this.fragment = fragment;
        name = (TextView) v.findViewById(R.id.class_header_name);
        time = (TextView) v.findViewById(R.id.class_header_time);
        staff = (TextView) v.findViewById(R.id.class_header_staff);
        capacity = (TextView) v.findViewById(R.id.class_header_capacity);
    }

    private void showCapacity(Integer booked, Integer total) {
        // Text is shown only when both counts are known; otherwise it is cleared. For example,
        // booked 3 and total 10 fill class_capacity with 3 and 10.
        capacity.setText(booked != null && total != null ? fragment.getString(R.string.class_capacity, booked, total) : null);
    }

    public void setupWithClassData(ClassData classData, GymSettings settings, boolean isRed) {
        DateFormat hours = DateFormatHelper.getSupportedTimeFormatter();
        name.setText(classData.getClassDescription().getName());
        // Full date, then the start and end times in the supported time format: "<full date>
        // <start> - <end>".
        time.setText(String.format("%s %s - %s", DateFormat.getDateInstance(DateFormat.FULL).format(classData.getStartDateTime()),
                hours.format(classData.getStartDateTime()), hours.format(classData.getEndDateTime())));
        // Staff is shown only when the gym allows instructor names and the class has staff.
        // Otherwise the view is GONE and takes no space.
        boolean showStaff = settings.isInstructorNameAvailable() && classData.getStaff() != null;
        staff.setVisibility(showStaff ? View.VISIBLE : View.GONE);
        if (showStaff) {
            staff.setText(classData.getStaff().getName());
            // Red only when the caller asks for it and the class is a substitute. The colour is
            // set either way, because a reused header would otherwise keep the last one.
            staff.setTextColor(fragment.getResources().getColor(isRed && classData.isSubstitute() ? R.color.cancelAction : R.color.menuPrimaryText));
        }
        showCapacity(classData.getTotalBooked(), classData.getCapacity());
    }

    public void setupWithClassObject(ClassTypeObject classObject, GymSettings settings, boolean isRed) {
        // A null class object leaves the capacity text as it was.
        if (classObject != null) {
            showCapacity(classObject.getTotalBooked(), classObject.getCapacity());
        }
    }

    public void setElementsEnabled(boolean enabled) {
        for (TextView view : new TextView[]{name, time, staff, capacity}) {
            view.setEnabled(enabled);
            // Disabled views are drawn at half opacity and enabled ones at full.
            view.setAlpha(enabled ? 1f : 0.5f);
        }
    }
}
