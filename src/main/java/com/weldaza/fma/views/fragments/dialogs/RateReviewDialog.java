/*
 * Shows a star bar and a comment field for a visit, prefilled with the stars of any existing
 * rating. Submit replaces the AlertDialog's default button handling, so the dialog stays open
 * while the rating is posted through the reviews service. On success the returned rating goes to
 * the cache, the dialog closes and the callback receives it. On failure a connection error is
 * shown and the dialog stays open. Every dismissal is forwarded to the optional dismiss listener.
 */
package com.weldaza.fma.views.fragments.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.EditText;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.galrelor.contracts.interfaces.TaskCallback;
import com.galrelor.data.services.http.services.MBCacheService;
import com.galrelor.data.services.http.services.MbDataService;
import com.galrelor.domain.Rating;
import com.weldaza.fma.Application;
import com.weldaza.fma.R;
import com.weldaza.fma.model.Visit;
import com.weldaza.fma.util.DialogHelper;
import com.weldaza.fma.views.widgets.StarBar;

/**
 * Rates a visit with stars and a comment; Submit posts the rating, keeps it in the cache and
 * hands it to the callback.
 */
public class RateReviewDialog extends DialogFragment {

    private Visit visit;
    private Rating rating;
    private TaskCallback<Rating> callback;
    private DialogInterface.OnDismissListener dismissListener;
    /**
     * Used only to choose the analytics event label.
     */
    private boolean fromReminder;

    public static RateReviewDialog newInstance(Visit visit, Rating rating, TaskCallback<Rating> callback) {
        // The short form has no dismiss listener and counts as not coming from the reminder.
        return newInstance(visit, rating, callback, null, false);
    }

    /** fromReminder: the user came from the review reminder. */
    public static RateReviewDialog newInstance(Visit visit, Rating rating, TaskCallback<Rating> callback,
                                               DialogInterface.OnDismissListener dismissListener, boolean fromReminder) {
        RateReviewDialog dialog = new RateReviewDialog();
        dialog.visit = visit;
        dialog.rating = rating;
        dialog.callback = callback;
        dialog.dismissListener = dismissListener;
        dialog.fromReminder = fromReminder;
        return dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        View v = getActivity().getLayoutInflater().inflate(R.layout.dialog_rate_review, null);
        final StarBar stars = (StarBar) v.findViewById(R.id.rate_review_stars);
        final EditText comment = (EditText) v.findViewById(R.id.rate_review_comment);
        stars.setRatingChangeEnabled(true);
        // With no rating the bar starts at 0 stars, which also keeps Submit inert until a star is
        // tapped.
        stars.setStarRating(rating != null ? rating.getRating() : 0);
        // Built here with the activity so the error callback can show its dialog later.
        final DialogHelper dialogHelper = new DialogHelper(getActivity());
        // The positive button gets no listener here; its click handling is set once the dialog
        // exists. Cancel just dismisses.
        AlertDialog dialog = new AlertDialog.Builder(getActivity())
                .setTitle(getString(R.string.rate_review_title, visit.getName()))
                .setView(v)
                .setNegativeButton(R.string.cancel, null)
                .setPositiveButton(R.string.rate_review_submit, null)
                .create();
        // Created now so that Submit can stay open while the rating is posted.
        dialog.create();
        // getButton returns the button only after the create call above. A listener set on the
        // button itself replaces the dialog's own click handling, which would dismiss it, so only
        // a successful post closes the dialog.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(button -> {
            // Zero stars counts as no rating: the tap is ignored without a message.
            if (stars.getStarRating() == 0) {
                return;
            }
            // Labels the event by source: FromReminder or FromAttendance.
            Application.getInstance().sendGAEvent("Review", fromReminder ? "FromReminder" : "FromAttendance");
            // The new Rating is built from the visit id, the star count and the comment text.
            // Every valid tap posts again.
            MbDataService.getServiceInstance().loadReviewsService().postReview(
                    new Rating(visit.getId(), stars.getStarRating(), comment.getText().toString()),
                    new Response.Listener<Rating>() {
                        @Override
                        public void onResponse(Rating saved) {
                            // The cache is updated before the callback runs, so code reached from
                            // the callback reads the new rating.
                            MBCacheService.getInstance().setRating(saved);
                            dismiss();
                            // The callback gets the server's returned rating, not the one built
                            // locally.
                            callback.onTaskComplete(saved);
                        }
                    }, new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            // The dialog stays open with the entered stars and comment, so Submit
                            // can be tapped again.
                            dialogHelper.showConnectionErrorDialog();
                        }
                    });
        });
        return dialog;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // The fragment's own dismissal runs first, then the listener is told, whether the dialog
        // was closed by Cancel, by a successful submit or otherwise.
        super.onDismiss(dialog);
        if (dismissListener != null) {
            dismissListener.onDismiss(dialog);
        }
    }
}
