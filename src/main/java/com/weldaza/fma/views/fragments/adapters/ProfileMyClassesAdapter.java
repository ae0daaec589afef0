/*
 * Shows a client's classes and appointments grouped under month-and-year headings, each row with a
 * day box, a time split into number and AM/PM parts, staff, location and confirmation icons.
 * createItemViewHolder builds the row's backgrounds once: a color state list for the row and a
 * recolored copy of a layered state-list drawable for the left time box, tinted separately for
 * normal, pressed and disabled states. bindItemView then fills the MyClassesHolder kept in the
 * view tag; rows whose start is already past lose their chevron and confirmation icon. The
 * formatted time is split at a space so an AM/PM suffix can go in its own view.
 */
package com.weldaza.fma.views.fragments.adapters;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.StateListDrawable;
import android.support.v4.content.ContextCompat;
import android.text.Html;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.weldaza.fma.R;
import com.weldaza.fma.constants.ApplicationConstants;
import com.weldaza.fma.model.Visit;
import com.weldaza.fma.util.ColorHelper;
import com.weldaza.fma.util.DateFormatHelper;
import com.joanzapata.iconify.fonts.FontAwesomeIcons;
import com.joanzapata.iconify.widget.IconTextView;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * Adapter to display a clients classes, and appointements
 *
 */
public class ProfileMyClassesAdapter extends SectionArrayAdapter<Visit> {
    /**
     * Its output is split on a space in bindItemView to separate the AM/PM suffix.
     */
    private final DateFormat timeFormatter = DateFormatHelper.getSupportedTimeFormatter();
    /**
     * Abbreviated weekday and two-digit day of month, so the fifth of a month shows as its weekday
     * and 05.
     */
    private final DateFormat dateFormatter = new SimpleDateFormat("EEE dd");
    private boolean showStaffName;
    /**
     * Set only by the constructor; decides the icon view's visibility on every row.
     */
    private boolean hideWaitlistInfo;

    public ProfileMyClassesAdapter(Context context, List<Visit> objects, boolean canShowStaffName, boolean showWaitlistInfo) {
        super(context, R.layout.appointment_header_row, android.R.id.text1, objects,
                new Sectionizer<Visit>() {
                    // Month name and year, so all visits of one month share a heading; null starts
                    // go to the empty-string section.
                    private DateFormat formatter = new SimpleDateFormat("MMMM yyyy");

                    @Override
                    public String getSection(Visit e) {
                        return e.getStartDateTime() != null ? formatter.format(e.getStartDateTime()).toUpperCase() : "";
                    }
                });
        this.showStaffName = canShowStaffName;
        // Stored inverted as hideWaitlistInfo, so true shows the icon view.
        this.hideWaitlistInfo = !showWaitlistInfo;
    }

    @Override
    protected int getItemResource(int position) {
        return R.layout.profile_myclasses_row;
    }

    @Override
    protected void createItemViewHolder(int position, View v) {
        final Context context = getContext();
        final Resources res = context.getResources();
        MyClassesHolder holder = new MyClassesHolder(v);
        View rowampm = v.findViewById(R.id.class_row_ampm);
        StateListDrawable rowBgDrawableStateList;

        // Built fresh for each row so no two rows share drawable state; pressed, focused and
        // selected all map to the selected color.
        rowBgDrawableStateList = createStateDrawableColorBackground(
                res.getColor(R.color.scheduleBackgroundSelected),
                res.getColor(R.color.scheduleBackgroundNormal),
                res.getColor(R.color.scheduleBackgroundUnavailable)
        );

        holder.row.setBackgroundDrawable(rowBgDrawableStateList);
        // The cast assumes the resource is a state list whose children are layer drawables, as the
        // casts below also need.
        StateListDrawable leftBgDrawableStateList = (StateListDrawable) res.getDrawable(R.drawable.class_row_left_bg);

        rowampm.setBackgroundDrawable(leftBgDrawableStateList);
        int[] currentState;
        LayerDrawable bgDrawable;
        // getCurrent returns the child for the list's present state, taken here as the normal
        // look; mutate keeps the recoloring from leaking into other drawables loaded from the same
        // resource.
        bgDrawable = (LayerDrawable) leftBgDrawableStateList.getCurrent().mutate();
        applyColorToLeftBg(res.getColor(R.color.scheduleBackgroundNormal), bgDrawable);

        // The state is saved, switched to pressed and then to not-enabled to reach and recolor
        // each child in turn, then restored; each getCurrent depends on the setState just before
        // it.
        currentState = leftBgDrawableStateList.getState();
        leftBgDrawableStateList.setState(new int[]{android.R.attr.state_pressed});
        bgDrawable = (LayerDrawable) leftBgDrawableStateList.getCurrent().mutate();
        applyColorToLeftBg(res.getColor(R.color.scheduleBackgroundSelected), bgDrawable);

        // A negated attribute matches when the view is not enabled.
        leftBgDrawableStateList.setState(new int[]{-android.R.attr.state_enabled});
        bgDrawable = (LayerDrawable) leftBgDrawableStateList.getCurrent().mutate();
        applyColorToLeftBg(res.getColor(R.color.scheduleBackgroundUnavailable), bgDrawable);

        // Restoring the saved state lets the drawable show the child matching the view's real
        // state.
        leftBgDrawableStateList.setState(currentState);

        v.setTag(holder);
    }

    /**
     * Finds the border and fill layers by ID and mutates each, then shifts both from the given
     * color: the border by 0.8 of the constant amount, the fill by the full amount.
     */
    private void applyColorToLeftBg(int color, LayerDrawable background) {
        final Context context = getContext();
        final Resources res = context.getResources();

        GradientDrawable selectedBgBorder;
        GradientDrawable selectedBg;
        selectedBgBorder = (GradientDrawable) background.findDrawableByLayerId(R.id.border).mutate();
        selectedBg = (GradientDrawable) background.findDrawableByLayerId(R.id.background).mutate();
        int borderColor = ColorHelper.colorByDarkeningOrLighteningTo(color, ApplicationConstants.CUSTOMIZATIONS_SCHEDULE_TIME_BOX_DARKENING * .8f);
        int darkenBackgroundColor = ColorHelper.colorByDarkeningOrLighteningTo(color, ApplicationConstants.CUSTOMIZATIONS_SCHEDULE_TIME_BOX_DARKENING);
        // Width is cut to whole pixels; dash width and gap make the border dashed.
        selectedBgBorder.setStroke((int) res.getDimension(R.dimen.schedule_time_border_width), borderColor,
                res.getDimension(R.dimen.schedule_time_border_dash_width),
                res.getDimension(R.dimen.schedule_time_border_dash_gap));
        selectedBg.setColor(darkenBackgroundColor);
    }

    /**
     * A StateListDrawable uses the first entry whose states match, so pressed, focused and
     * selected are checked before enabled; an enabled row that is pressed gets the pressed color,
     * not the normal one.
     */
    private StateListDrawable createStateDrawableColorBackground(int pressedColor, int normalColor, int disabledColor) {
        StateListDrawable bgDrawableStateList;
        bgDrawableStateList = new StateListDrawable();
        bgDrawableStateList.addState(
                new int[]{android.R.attr.state_pressed},
                new ColorDrawable(pressedColor));
        bgDrawableStateList.addState(
                new int[]{android.R.attr.state_focused},
                new ColorDrawable(pressedColor));
        bgDrawableStateList.addState(
                new int[]{android.R.attr.state_selected},
                new ColorDrawable(pressedColor));
        bgDrawableStateList.addState(
                new int[]{android.R.attr.state_enabled},
                new ColorDrawable(normalColor));
        // Reached only when the view is not enabled, giving the unavailable color.
        bgDrawableStateList.addState(
                new int[]{-android.R.attr.state_enabled},
                new ColorDrawable(disabledColor));
        return bgDrawableStateList;
    }


    @Override
    protected void bindItemView(int position, View view, ViewGroup parent, int viewType) {
        Visit item = (Visit) getItem(position);

        // Same rule as the attendance list: a null or zero appointment ID means a class.
        boolean isAppointment = item.getAppointmentID() != null && item.getAppointmentID() != 0;
        final MyClassesHolder holder = (MyClassesHolder) view.getTag();
        // A start equal to the current time still counts as enabled; only starts strictly in the
        // past disable the row's extras.
        boolean isEnabled = !item.getStartDateTime().before(Calendar.getInstance().getTime());
        holder.className.setText(Html.fromHtml(item.getName()));

        // Set staff name
        if (showStaffName) {
            // When staff names are on, a missing staff falls back to the empty_message string
            // instead of hiding the view.
            holder.staffName.setVisibility(View.VISIBLE);
            if (item.getStaff() != null) {
                holder.staffName.setText(item.getStaff().getName());
            } else {
                holder.staffName.setText(R.string.empty_message);
            }
        } else {
            holder.staffName.setVisibility(View.GONE);
        }

        // Set location name
        if (item.getLocation() != null) {
            holder.location.setText(item.getLocation().getName());
        } else {
            // Cleared so a reused row does not keep the previous location.
            holder.location.setText(null);
        }

        // Set chevron
        holder.chevron.setVisibility(isEnabled ? View.VISIBLE : View.GONE);
        // Set the signed in icon
        holder.confirmed.setVisibility(isEnabled && !isAppointment ? View.VISIBLE : View.GONE);
        // Check icon in success color when confirmed, warning icon in neutral color otherwise
        FontAwesomeIcons icon = item.isConfirmed() ? FontAwesomeIcons.fa_check_circle_o : FontAwesomeIcons.fa_exclamation_triangle;
        // The icon key wrapped in braces is the markup IconTextView turns into the font glyph.
        holder.confirmed.setText("{" + icon.key() + "}");
        holder.confirmed.setTextColor(ContextCompat.getColor(getContext(), (item.isConfirmed() ? R.color.successAction : R.color.neutralAction)));

        // Shown for every unconfirmed item, past or future, unlike the confirmation icon.
        holder.waitlistUnconfirmed.setVisibility(item.isConfirmed() ? View.GONE : View.VISIBLE);
        // Depends only on the constructor flag, the same for every row.
        holder.iconView.setVisibility(hideWaitlistInfo ? View.GONE : View.VISIBLE);

        Date startDate = item.getStartDateTime();
        // The day box is always filled from the start date, even for TBD times.
        holder.classDate.setText(dateFormatter.format(startDate));

        boolean hasAMPM;
        // Set class time
        String time_ampm[] = (timeFormatter.format(item.getStartDateTime())).split(" ");
        // A 12-hour result such as 9:30 PM splits into two parts, so the suffix view is used; a
        // 24-hour result such as 21:30 gives one part and the suffix view is hidden.
        hasAMPM = (time_ampm.length > 1);

        // Reset to 14sp on every bind because a reused row may still carry the smaller TBD size.
        holder.classTime.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14.0f);
        if (item.isVisitTimeTBD()) {
            holder.classTime.setTextSize(TypedValue.COMPLEX_UNIT_SP, 8.0f);
            hasAMPM = false;
            // The split still runs on the start time first; for TBD only the first part is
            // replaced and the suffix is dropped.
            time_ampm[0] = getContext().getString(R.string.enrollment_time_tbd);
        }

        holder.hourAMPM.setVisibility(hasAMPM ? View.VISIBLE : View.GONE);
        // Cleared when hidden so a reused row shows no stale suffix.
        holder.hourAMPM.setText(hasAMPM ? time_ampm[1] : "");
        holder.classTime.setText(time_ampm[0]);
    }

    @Override
    protected CharSequence getEmptySectionText() {
        return null;
    }

    /**
     * Holder for a class or appointment row.
     */
    private class MyClassesHolder {
        TextView staffName;
        TextView className;
        TextView classDate;
        TextView classTime;
        TextView hourAMPM;
        TextView location;
        IconTextView confirmed;
        TextView waitlistUnconfirmed;
        View iconView;
        IconTextView chevron;
        View row;

        /**
         * Creates the visit holder.
         *
         * @param v The visit view.
         */
        MyClassesHolder(View v) {
            staffName = (TextView) v.findViewById(R.id.class_staff);
            className = (TextView) v.findViewById(R.id.class_name);
            classDate = (TextView) v.findViewById(R.id.class_day);
            classTime = (TextView) v.findViewById(R.id.class_hour);
            hourAMPM = (TextView) v.findViewById(R.id.class_ampm);
            location = (TextView) v.findViewById(R.id.class_location);
            confirmed = (IconTextView) v.findViewById(R.id.confirmed);
            waitlistUnconfirmed = (TextView) v.findViewById(R.id.waitlist_unconfirmed);
            iconView = v.findViewById(R.id.class_confirmed_icon);
            chevron = (IconTextView) v.findViewById(R.id.row_arrow);
            row = v.findViewById(R.id.class_row);
        }
    }
}
