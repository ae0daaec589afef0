/*
 * Shows the user's past visits from the last six months, with their review ratings, in a
 * swipe-refreshable list. Two loads run side by side, the visit schedule and the user's ratings,
 * and an atomic counter set to two before each round lets whichever callback brings it to zero
 * build the adapter. A ReviewEvent passed in the arguments can open a rate dialog for the matching
 * visit once the list is built. A flag that is set when that dialog is dismissed is kept across
 * saved state so the dialog does not reappear.
 */
package com.weldaza.fma.views.fragments;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.weldaza.fma.R;
import com.weldaza.fma.accounts.CredentialsManager;
import com.weldaza.fma.model.GetVisitsResponse;
import com.weldaza.fma.model.Visit;
import com.weldaza.fma.model.views.ReviewEvent;
import com.weldaza.fma.server.api.xml.AsyncGetClientScheduleRequest;
import com.weldaza.fma.server.api.xml.helpers.VisitsFilter;
import com.weldaza.fma.util.DialogHelper;
import com.weldaza.fma.views.fragments.adapters.ProfileMyAttendanceAdapter;
import com.weldaza.fma.views.fragments.dialogs.RateReviewDialog;
import com.joanzapata.iconify.IconDrawable;
import com.joanzapata.iconify.fonts.FontAwesomeIcons;
import com.galrelor.connect.utils.ApiCallUtils;
import com.galrelor.contracts.interfaces.TaskCallback;
import com.galrelor.data.services.MBAuth;
import com.galrelor.data.services.http.services.MBCacheService;
import com.galrelor.data.services.http.services.MbDataService;
import com.galrelor.domain.Rating;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import timber.log.Timber;

public class ProfileMyAttendanceFragment extends ProfileAbstractListFragment {

    /**
     * Bundle key under which reviewDialogDisplayed survives recreation.
     */
    private static final String REVIEW_DIALOG_DISPLAYED_STATE = "reviewDialogDisplayedState";
    /**
     * Number of loads that must finish before the adapter is built: the visits request and the
     * ratings request.
     */
    private static final int NUM_API_CALLS = 2;
    /**
     * Counts down from NUM_API_CALLS; for example it is set to 2, a successful visits response
     * takes it to 1, and the ratings callback takes it to 0 and triggers initListAdapter.
     */
    private AtomicInteger apiCallsPending = new AtomicInteger();
    /**
     * The visits request in flight, or null when none is running; kept so it can be cancelled on
     * pause or on a new load.
     */
    private AsyncGetClientScheduleRequest asyncGetVisitsRequest;
    /**
     * Filtered and sorted visits; this same list instance is handed to the adapter.
     */
    private List<Visit> visits = new ArrayList<Visit>();
    private CredentialsManager credentialsManager;
    protected DialogHelper dialogHelper;
    protected SwipeRefreshLayout refreshLayout;
    private ReviewEvent reviewEvent;
    /**
     * Becomes true once the pending rate dialog has been dismissed, so it is not shown again for
     * this fragment.
     */
    private boolean reviewDialogDisplayed = false;



    /**
     * The framework recreates fragments through a no-argument constructor.
     */
    public ProfileMyAttendanceFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        credentialsManager = getFMAApplication().getCredentialsManager();
        dialogHelper = new DialogHelper(getActivity());
        // Saved state is null on first creation, so the flag keeps its false default.
        if (savedInstanceState != null) {
            reviewDialogDisplayed = savedInstanceState.getBoolean(REVIEW_DIALOG_DISPLAYED_STATE);
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_profile_myclasses, container, false);
        refreshLayout = (SwipeRefreshLayout) v.findViewById(R.id.swipe_container);
        refreshLayout.setColorSchemeResources(R.color.primaryAction,
                R.color.navigationBarBackground,
                R.color.neutralAction,
                R.color.contactAction);
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                refreshData();
            }
        });
        TextView emptyView = (TextView) v.findViewById(android.R.id.empty);
        IconDrawable emptyIcon = new IconDrawable(getActivity(), FontAwesomeIcons.fa_exclamation_circle)
                .colorRes(R.color.menuPrimaryText)
                .sizeDp(150);
        emptyView.setCompoundDrawablesWithIntrinsicBounds(null, emptyIcon, null, null);

        Bundle args = getArguments();
        // The review event is read only while its dialog has not yet been dismissed.
        if (args != null && !reviewDialogDisplayed) {
            reviewEvent = args.getParcelable("ReviewEvent");
        }

        return v;
    }

    @Override
    protected void initialSetup() {
        // The counter is armed before either call starts because getAllUserReviews may decrement
        // it at once, without a network call.
        apiCallsPending.set(NUM_API_CALLS);
        getAsyncGetClientsRequest();
        getAllUserReviews(false);
    }

    protected void refreshData() {
        // A reviews answer still on its way would count against this load.
        MbDataService.getServiceInstance().cancelRequest(ApiCallUtils.getAllMyReviewsUrl(MBAuth.getUser() != null ? MBAuth.getUser().getId() : 0L));
        apiCallsPending.set(NUM_API_CALLS);
        getAsyncGetClientsRequest();
        // Passing true forces the ratings to reload even when the cache has not expired.
        getAllUserReviews(true);
    }

    @Override
    public void onPause() {
        super.onPause();
        // The request is cancelled and forgotten so the next load starts a fresh one.
        if (asyncGetVisitsRequest != null) {
            asyncGetVisitsRequest.cancel();
            asyncGetVisitsRequest = null;
        }

        MbDataService.getServiceInstance().cancelRequest(ApiCallUtils.getAllMyReviewsUrl(MBAuth.getUser() != null ? MBAuth.getUser().getId() : 0L));

        // Both progress indicators are cleared so neither stays visible while the fragment is
        // paused.
        refreshLayout.setRefreshing(false);
        dialogHelper.hideModalProgressDialog();
    }

    private void getAsyncGetClientsRequest() {
        // An earlier request is cancelled before it is replaced by a new one.
        if (asyncGetVisitsRequest != null) {
            asyncGetVisitsRequest.cancel();
        }

        // Non-subscribers get no visits request; only the swipe spinner is stopped.
        if (!credentialsManager.isSubscriberUser()) {
            refreshLayout.setRefreshing(false);
        } else {
            // The modal dialog is shown only for loads not started by a swipe, which already shows
            // its own spinner.
            if (!refreshLayout.isRefreshing()) {
                dialogHelper.showModalProgressDialog();
            }

            // The window runs from six months before now up to now.
            Calendar c = new GregorianCalendar();
            c.add(Calendar.MONTH, -6);
            Date fromStartDate = c.getTime();
            Date toStartDate = Calendar.getInstance().getTime();

            asyncGetVisitsRequest = new AsyncGetClientScheduleRequest(fromStartDate, toStartDate, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    Timber.d(error, "GetClientsRequest error");
                    asyncGetVisitsRequest = null;
                    dialogHelper.hideModalProgressDialog();
                    dialogHelper.showConnectionErrorDialog();
                    refreshLayout.setRefreshing(false);
                }
            }, new Response.Listener<GetVisitsResponse>() {
                @Override
                public void onResponse(GetVisitsResponse response) {
                    Timber.d("GetClientsRequest response=%s", response);
                    asyncGetVisitsRequest = null;

                    // Only a successful response replaces the list and counts toward the adapter
                    // build.
                    if (response.isSuccess()) {
                        visits.clear();
                        List<Visit> filteredList = response.getVisits();
                        // filterList edits the response list in place; subclasses override it to
                        // choose which visits stay.
                        filterList(filteredList);
                        visits.addAll(filteredList);
                        Collections.sort(visits, GetVisitsResponse.getVisitComparatorByDate());
                        // Reversing after the sort leaves the visits in the opposite order to the
                        // comparator's.
                        Collections.reverse(visits);

                        if (apiCallsPending.decrementAndGet() == 0) {
                            initListAdapter();
                        }
                    }
                    dialogHelper.hideModalProgressDialog();
                    refreshLayout.setRefreshing(false);
                }
            });
            asyncGetVisitsRequest.execute();
        }
    }

    private void initListAdapter() {
        // Instructor names count as available only when gym info exists and its settings allow
        // them; missing gym info gives false.
        boolean isInstructorAvailable = credentialsManager.getGymInfo() != null && credentialsManager.getGymInfo().getSettings().isInstructorNameAvailable();
        boolean reviewsDisabled = !credentialsManager.areReviewsEnabled();
        // Callbacks can arrive after the fragment is detached, when there is no activity to build
        // the adapter with.
        if (getActivity() != null) {
            final ProfileMyAttendanceAdapter adapter = new ProfileMyAttendanceAdapter(
                    getActivity(),
                    visits,
                    isInstructorAvailable,
                    reviewsDisabled
            );
            setListAdapter(adapter);

            // The rate dialog opens only when an event was passed in and its dialog has not been
            // dismissed yet.
            if (reviewEvent != null && !reviewDialogDisplayed) {
                displayPendingRateDialog(adapter);
            }
        }
    }

    private void displayPendingRateDialog(final ProfileMyAttendanceAdapter adapter) {
        // Matches the event to a loaded visit by class id; with no match, no dialog is shown.
        Visit reviewVisit = getVisitByClassId(reviewEvent.getEventId());
        if (reviewVisit != null) {
            // The dialog starts from the cached rating for this visit; when it completes, the
            // adapter is refreshed so the row reflects the new rating, and dismissing it sets the
            // displayed flag.
            RateReviewDialog rateReviewDialog = RateReviewDialog.newInstance(reviewVisit,
                    MBCacheService.getInstance().getRating(reviewVisit.getId()), new TaskCallback<Rating>() {
                        @Override
                        public void onTaskComplete(Rating result) {
                            adapter.notifyDataSetChanged();
                        }
                    }, new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            reviewDialogDisplayed = true;
                        }
                    }, true);
            rateReviewDialog.show(getActivity().getSupportFragmentManager(), "RateReviewDialog");
        }
    }

    /**
     * Linear scan returning the first visit whose class id equals classId; visits without a class
     * id are skipped, and null is returned when none match.
     */
    private Visit getVisitByClassId(int classId) {
        Visit reviewVisit = null;
        for (Visit visit : visits) {
            if (visit.getClassID() != null && visit.getClassID().intValue() == classId) {
                reviewVisit = visit;
                break;
            }
        }
        return reviewVisit;
    }

    protected void getAllUserReviews(boolean ignoreCache) {
        // Ratings are fetched only when reviews are enabled and either a reload is forced or the
        // cache has expired.
        if (credentialsManager.areReviewsEnabled() && (ignoreCache || MBCacheService.getInstance().isRatingCacheExpired())) {
            MbDataService.getServiceInstance().loadReviewsService().getAllMyReviews(new Response.Listener<Rating[]>() {
                @Override
                public void onResponse(Rating[] ratings) {
                    // Stores the ratings in the shared cache that the rate dialog reads through
                    // getRating.
                    MBCacheService.getInstance().setAllRatings(ratings);

                    if (apiCallsPending.decrementAndGet() == 0) {
                        initListAdapter();
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    Timber.e(error, "Get all ratings failed");
                    // A failed ratings call still counts as done, so the list can be built without
                    // fresh ratings.
                    if (apiCallsPending.decrementAndGet() == 0) {
                        initListAdapter();
                    }
                }
            });
        } else {
            // With no ratings request needed, this half of the load counts as finished at once.
            if (apiCallsPending.decrementAndGet() == 0) {
                initListAdapter();
            }
        }
    }

    /**
     * Default filter that drops visits after now, keeping past and current visits; subclasses
     * replace it.
     */
    protected void filterList(List<Visit> list) {
        Iterator<Visit> it = list.iterator();

        while (it.hasNext()) {
            Visit visitData = it.next();

            if (VisitsFilter.isAfterNow(visitData)) {
                it.remove();
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Saves whether the rate dialog was dismissed so onCreate can restore it after recreation.
        outState.putBoolean(REVIEW_DIALOG_DISPLAYED_STATE, reviewDialogDisplayed);
        super.onSaveInstanceState(outState);
    }

}
