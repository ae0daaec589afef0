/*
 * Shows only the user's upcoming appointments by replacing the parent list screen's visit filter,
 * keeping visits that are appointments and not before now. Swipe refresh reissues the parent's
 * visits request. Tapping a row builds a ScheduleItem from the chosen visit and pushes the
 * appointment detail screen onto the activity's stack.
 */
package com.weldaza.fma.views.fragments;

import android.view.View;
import android.widget.ListView;

import com.weldaza.fma.R;
import com.weldaza.fma.model.ScheduleItem;
import com.weldaza.fma.model.SessionType;
import com.weldaza.fma.model.Visit;
import com.weldaza.fma.server.api.xml.helpers.VisitsFilter;
import com.weldaza.fma.util.NavigationActivityHelper;
import com.weldaza.fma.views.MainNavigationActivity;

import java.util.Iterator;
import java.util.List;

public class ProfileMyAppointmentsFragment extends ProfileMyClassesFragment {

    @Override
    protected void filterList(List<Visit> list) {
        Iterator<Visit> it = list.iterator();

        while (it.hasNext()) {
            Visit visitData = it.next();

            // A visit is dropped if it is not an appointment or if it is already in the past, so
            // only future appointments remain; removing through the iterator keeps the loop valid
            // while the list shrinks.
            if (!VisitsFilter.isAppointment(visitData) || VisitsFilter.isBeforeNow(visitData)) {
                it.remove();
            }
        }
    }

    @Override
    protected void refreshData() {
        // Refresh reloads only the visits; the request method is inherited from the parent
        // fragment.
        getAsyncGetVisitsRequest();
    }


    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        Visit visit = (Visit) l.getItemAtPosition(position);
        // The detail screen takes a ScheduleItem, so one is assembled from the visit's times,
        // staff and location.
        ScheduleItem scheduleItem = new ScheduleItem();
        // The session type carries only the visit's name; no other session fields are set.
        SessionType sessionType = new SessionType();
        sessionType.setName(visit.getName());

        scheduleItem.setStartDateTime(visit.getStartDateTime());
        scheduleItem.setEndDateTime(visit.getEndDateTime());
        scheduleItem.setSessionType(sessionType);
        scheduleItem.setStaff(visit.getStaff());
        scheduleItem.setLocation(visit.getLocation());

        ((MainNavigationActivity) getActivity()).addFragmentToStack(NavigationActivityHelper.getAppointmentDetailFragment(scheduleItem, visit));
    }

    @Override
    protected String getEmptyMessage() {
        // The text shown when the filtered list has no rows.
        return getString(R.string.appointment_main_schedule_empty);
    }

}
