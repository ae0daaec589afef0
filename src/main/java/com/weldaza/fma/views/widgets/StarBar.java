/*
 * A LinearLayout with five IconTextView children, each showing icon markup for a filled or an
 * empty star. The rating field counts the filled stars. setRatingChangeEnabled attaches click
 * listeners that set the rating to the number of the tapped star.
 */
package com.weldaza.fma.views.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import com.joanzapata.iconify.widget.IconTextView;
import com.weldaza.fma.R;

/**
 * Five stars showing a rating; with setRatingChangeEnabled a tap on a star sets the rating.
 */
public class StarBar extends LinearLayout {

    private int rating;

    public StarBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Stars are added in order, so child index i is star number i + 1.
        for (int i = 1; i <= 5; i++) {
            IconTextView star = new IconTextView(context);
            star.setTextSize(24);
            star.setTextColor(context.getColor(R.color.starColor));
            star.setDuplicateParentStateEnabled(true);
            addView(star);
        }
        // Starts with all five stars empty.
        setStarRating(0);
    }

    public int getStarRating() {
        return rating;
    }

    /**
     * There is no range check: 3 fills indexes 0 to 2 and leaves 3 and 4 empty. Above 5 fills all
     * five, and 0 or less fills none, but the value is stored as given.
     */
    public void setStarRating(int rating) {
        this.rating = rating;
        for (int i = 0; i < getChildCount(); i++) {
            ((IconTextView) getChildAt(i)).setText(i < rating ? "{fa-star}" : "{fa-star-o}");
        }
    }

    public void setRatingChangeEnabled(boolean enabled) {
        for (int i = 0; i < getChildCount(); i++) {
            // A final copy per loop pass lets each lambda keep its own star number, so tapping the
            // third star sets 3.
            final int stars = i + 1;
            // Passing null removes the click listener, so the stars stop reacting.
            getChildAt(i).setOnClickListener(enabled ? v -> setStarRating(stars) : null);
        }
    }
}
