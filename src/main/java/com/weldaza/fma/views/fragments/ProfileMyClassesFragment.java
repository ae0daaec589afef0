/*
 * Loads the client's schedule from now to three months ahead whenever the screen resumes or the
 * user swipes to refresh, removes appointments and visits already started, sorts the rest by date
 * and shows them through ProfileMyClassesAdapter. The running request is kept in a field so
 * onPause can cancel it, and both callbacks clear that field. A user who is not a subscriber gets
 * no request, so the empty text stays. A tapped row opens the class detail screen on the main
 * activity's fragment stack.
 */
package com.weldaza.fma.views.fragments;

import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.weldaza.fma.R;
import com.weldaza.fma.accounts.CredentialsManager;
import com.weldaza.fma.model.ClassData;
import com.weldaza.fma.model.GetVisitsResponse;
import com.weldaza.fma.model.GymSettings;
import com.weldaza.fma.model.Visit;
import com.weldaza.fma.server.api.xml.AsyncGetClientScheduleRequest;
import com.weldaza.fma.server.api.xml.helpers.VisitsFilter;
import com.weldaza.fma.util.DialogHelper;
import com.weldaza.fma.util.NavigationActivityHelper;
import com.weldaza.fma.views.MainNavigationActivity;
import com.weldaza.fma.views.fragments.adapters.ProfileMyClassesAdapter;

import java.util.Calendar;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * The signed-in client's upcoming classes, by month; signed out it shows its empty message.
 */
public class ProfileMyClassesFragment extends ProfileAbstractListFragment {

    /**
     * Calendar.add clamps the day: starting on 31 January, three months ahead ends on 30 April.
     */
    private static final int MONTHS_AHEAD = 3;

    protected DialogHelper dialogHelper;
    protected SwipeRefreshLayout refreshLayout;
    private AsyncGetClientScheduleRequest asyncGetVisitsRequest;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_profile_myclasses, container, false);
        dialogHelper = new DialogHelper(getActivity());
        refreshLayout = (SwipeRefreshLayout) v.findViewById(R.id.swipe_container);
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                refreshData();
            }
        });
        ((TextView) v.findViewById(android.R.id.empty)).setText(getEmptyMessage());
        return v;
    }

    @Override
    protected void initialSetup() {
        getAsyncGetVisitsRequest();
    }

    protected void refreshData() {
        getAsyncGetVisitsRequest();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Cancelling stops a late response from touching a paused screen; the spinner and modal
        // dialog are dismissed so neither stays showing.
        if (asyncGetVisitsRequest != null) {
            asyncGetVisitsRequest.cancel();
            asyncGetVisitsRequest = null;
        }
        refreshLayout.setRefreshing(false);
        dialogHelper.hideModalProgressDialog();
    }

    protected void getAsyncGetVisitsRequest() {
        final CredentialsManager credentialsManager = getFMAApplication().getCredentialsManager();
        // Not a subscriber: only the swipe spinner is stopped, and the list is neither loaded nor
        // cleared.
        if (!credentialsManager.isSubscriberUser()) {
            refreshLayout.setRefreshing(false);
            return;
        }
        // A swipe already shows its own spinner, so the modal dialog is shown only for loads
        // started on resume.
        if (!refreshLayout.isRefreshing()) {
            dialogHelper.showModalProgressDialog();
        }
        Calendar end = Calendar.getInstance();
        end.add(Calendar.MONTH, MONTHS_AHEAD);
        asyncGetVisitsRequest = new AsyncGetClientScheduleRequest(Calendar.getInstance().getTime(), end.getTime(),
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // Cleared so onPause does not cancel a request that has already finished.
                        asyncGetVisitsRequest = null;
                        dialogHelper.showConnectionErrorDialog();
                        refreshLayout.setRefreshing(false);
                    }
                }, new Response.Listener<GetVisitsResponse>() {
                    @Override
                    public void onResponse(GetVisitsResponse response) {
                        asyncGetVisitsRequest = null;
                        // The fragment may be detached while the request runs; then, or on an
                        // unsuccessful response, the previous list is kept.
                        if (response.isSuccess() && getActivity() != null) {
                            List<Visit> visits = response.getVisits();
                            filterList(visits);
                            // Sorting follows filtering, so only the remaining visits are sorted.
                            Collections.sort(visits, GetVisitsResponse.getVisitComparatorByDate());
                            // Gym settings decide whether the adapter shows the instructor name
                            // and waitlist details.
                            GymSettings settings = credentialsManager.getGymInfo().getSettings();
                            setListAdapter(new ProfileMyClassesAdapter(getActivity(), visits,
                                    settings.isInstructorNameAvailable(), settings.isShowWaitlistInfo()));
                        }
                        dialogHelper.hideModalProgressDialog();
                        refreshLayout.setRefreshing(false);
                    }
                });
        asyncGetVisitsRequest.execute();
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        ((MainNavigationActivity) getActivity()).addFragmentToStack(
                NavigationActivityHelper.getScheduleClassDetailFragment(ClassData.fromVisit((Visit) l.getItemAtPosition(position))));
    }

    /** Keeps the classes that have not started yet. */
    protected void filterList(List<Visit> list) {
        Iterator<Visit> it = list.iterator();
        while (it.hasNext()) {
            Visit visit = it.next();
            // Appointments are also removed; removing through the iterator avoids the
            // ConcurrentModificationException that removing during a for-each would raise.
            if (VisitsFilter.isAppointment(visit) || VisitsFilter.isBeforeNow(visit)) {
                it.remove();
            }
        }
    }

    protected String getEmptyMessage() {
        return getString(R.string.classes_main_schedule_empty);
    }
}
