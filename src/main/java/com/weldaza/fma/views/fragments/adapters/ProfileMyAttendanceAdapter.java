/*
 * Shows a client's visits in a list grouped under day headings, each row showing staff, location,
 * visit name, time and, for finished classes, a rating control. The constructor gives the
 * superclass a sectionizer that turns each visit's start into an upper-cased weekday and date
 * label. createItemViewHolder stores a VisitHolder as the row's tag and bindItemView reads it
 * back, so a row must be created before it is bound. VisitHolder.setVisit fills the fields and
 * decides between a rate button and a star bar, using the saved rating held by the MBCacheService
 * singleton. When the rating dialog completes, the row's rating is re-read and the whole list is
 * refreshed.
 */
package com.weldaza.fma.views.fragments.adapters;

import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.weldaza.fma.R;
import com.weldaza.fma.model.Visit;
import com.weldaza.fma.util.DateFormatHelper;
import com.weldaza.fma.util.FMAButtonHelper;
import com.weldaza.fma.views.fragments.dialogs.RateReviewDialog;
import com.weldaza.fma.views.widgets.StarBar;
import com.galrelor.contracts.interfaces.TaskCallback;
import com.galrelor.data.services.http.services.MBCacheService;
import com.galrelor.domain.Rating;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.List;

/**
 * Adapter to display clients attendance
 */
public class ProfileMyAttendanceAdapter extends SectionArrayAdapter<Visit> {
    /**
     * Formats both start and end times for the time label in setVisit.
     */
    private final DateFormat timeFormatter = DateFormatHelper.getSupportedTimeFormatter();
    /**
     * When true, no row shows the rate button or star bar, whatever the visit's state.
     */
    private final boolean hideRateReview;
    private boolean showStaffName;
    /**
     * Kept so the rating dialog can be shown through its support fragment manager.
     */
    private FragmentActivity activity;

    public ProfileMyAttendanceAdapter(FragmentActivity activity, List<Visit> objects, boolean canShowStaffName, boolean hideRateReview) {
        super(activity, R.layout.appointment_header_row, android.R.id.text1, objects,
                new Sectionizer<Visit>() {
                    // Day name, a slash, then month name and day of month; SimpleDateFormat uses
                    // the default locale, and the result is upper-cased, so both names appear in
                    // capitals.
                    private DateFormat formatter = new SimpleDateFormat("EEEE / MMMM d");

                    @Override
                    public String getSection(Visit e) {
                        // Visits with no start time all fall under the empty-string section.
                        return e.getStartDateTime() != null ? formatter.format(e.getStartDateTime()).toUpperCase() : "";
                    }
                });
        showStaffName = canShowStaffName;
        this.hideRateReview = hideRateReview;
        this.activity = activity;
    }

    @Override
    protected int getItemResource(int position) {
        // Every item row uses the same layout, whatever its position.
        return R.layout.profile_myattendance_row;
    }

    @Override
    protected void createItemViewHolder(int position, View v) {
        // One holder per inflated row, kept as the view tag so bindItemView can cast it back
        // without repeating the view lookups.
        VisitHolder holder = new VisitHolder(v);
        v.setTag(holder);
    }

    @Override
    protected void bindItemView(int position, View view, ViewGroup parent, int viewType) {
        Visit item = (Visit) getItem(position);
        VisitHolder holder = (VisitHolder) view.getTag();
        holder.setVisit(item);
    }

    @Override
    protected CharSequence getEmptySectionText() {
        return null;
    }

    /**
     * Holder for a visit
     */
    private class VisitHolder {
        private TextView staffName;
        private TextView visitName;
        private TextView visitTime;
        private TextView location;
        private Button rateReviewButton;
        private View row;
        private StarBar starBar;

        /**
         * Creates the visit holder.
         *
         * @param v The visit view.
         */
        VisitHolder(View v) {
            staffName = (TextView) v.findViewById(R.id.visit_staff);
            visitName = (TextView) v.findViewById(R.id.visit_name);
            visitTime = (TextView) v.findViewById(R.id.visit_time);
            location = (TextView) v.findViewById(R.id.visit_location);
            rateReviewButton = (Button) v.findViewById(R.id.rate_review_button);
            starBar = (StarBar) v.findViewById(R.id.rate_review_starbar);
            row = v.findViewById(R.id.class_row);
            // The button is tinted once when the holder is built, not on each bind.
            FMAButtonHelper.setButtonBackgroundColor(rateReviewButton, ContextCompat.getColor(getContext(), R.color.successAction));
        }

        /**
         * Sets the visit.
         *
         * @param visit The visit to display.
         */
        void setVisit(final Visit visit) {
            // A null or zero appointment ID both count as a class, not an appointment.
            boolean isAppointment = visit.getAppointmentID() != null && visit.getAppointmentID() != 0;

            // Set staff name
            if (showStaffName && visit.getStaff() != null && !TextUtils.isEmpty(visit.getStaff().getName())) {
                // Shown only when the adapter flag is set and the staff has a non-empty name;
                // otherwise GONE, so the row collapses the space.
                staffName.setVisibility(View.VISIBLE);
                staffName.setText(visit.getStaff().getName());
            } else {
                staffName.setVisibility(View.GONE);
            }
            if (visit.getLocation() != null) {
                location.setText(visit.getLocation().getName());
            } else {
                // Cleared explicitly so a reused row does not keep the previous visit's location.
                location.setText(null);
            }
            // Set visit name
            visitName.setText(Html.fromHtml(visit.getName()));

            // Set visit time
            String visitTimeString = "";
            // A TBD flag or a missing start gives the TBD string, so an end time is never shown
            // without a start.
            if (visit.isVisitTimeTBD() || visit.getStartDateTime() == null) {
                visitTimeString = getContext().getString(R.string.enrollment_time_tbd);
            } else {
                if (visit.getEndDateTime() == null) {
                    visitTimeString = timeFormatter.format(visit.getStartDateTime());
                } else {
                    // With both times present the label reads start, space, dash, space, end in
                    // the supported time format.
                    visitTimeString = String.format("%s - %s", timeFormatter.format(visit.getStartDateTime()), timeFormatter.format(visit.getEndDateTime()));
                }
            }
            visitTime.setText(visitTimeString);

            // Rating controls appear only for classes that have an end time strictly before now;
            // an end equal to the current millisecond still counts as not finished, and
            // appointments never get them.
            if (hideRateReview || isAppointment || visit.getEndDateTime() == null || visit.getEndDateTime().getTime() >= System.currentTimeMillis()) {
                hideRating();
            } else {
                setRating(visit);
            }
        }

        /**
         * Sets the rating that is displayed and adds click listener to visit.
         *
         * @param visit Visit to be clicked on
         */
        void setRating(final Visit visit) {
            // One listener serves both the button and the star bar; it re-reads the cached rating
            // at click time, so the dialog opens with any rating saved after the row was bound.
            final View.OnClickListener onClickListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    RateReviewDialog.newInstance(visit, MBCacheService.getInstance().getRating(visit.getId()),
                            new TaskCallback<Rating>() {
                                @Override
                                public void onTaskComplete(Rating rating) {
                                    // Re-running setRating switches this row from button to stars
                                    // once a rating is cached, and notifyDataSetChanged rebinds
                                    // the other rows.
                                    setRating(visit);
                                    notifyDataSetChanged();
                                }
                            }).show(activity.getSupportFragmentManager(), "RateReviewDialog");
                }
            };

            Rating rating = MBCacheService.getInstance().getRating(visit.getId());
            // A null cache result means no rating is saved yet, so the rate button is offered
            // instead of stars.
            if (rating == null) {
                //if rating could not be gotten from MBCache, ie do we still need to display the rating button
                rateReviewButton.setVisibility(View.VISIBLE);
                starBar.setVisibility(View.GONE);
                rateReviewButton.setOnClickListener(onClickListener);
            } else {
                rateReviewButton.setVisibility(View.GONE);
                starBar.setVisibility(View.VISIBLE);
                // The star bar shows the saved value and also opens the dialog, so an existing
                // rating can be changed.
                starBar.setStarRating(rating.getRating());
                starBar.setOnClickListener(onClickListener);
            }
        }

        void hideRating() {
            // Both controls are hidden so a reused row does not carry rating controls into a visit
            // that should have none.
            rateReviewButton.setVisibility(View.GONE);
            starBar.setVisibility(View.GONE);
        }
    }
}
