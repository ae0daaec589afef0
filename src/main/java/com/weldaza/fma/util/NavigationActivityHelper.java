package com.weldaza.fma.util;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.weldaza.fma.model.ScheduleItem;
import com.weldaza.fma.model.Visit;
import com.weldaza.fma.views.AuthenticationActivity;
import com.weldaza.fma.views.fragments.AppointmentDetailFragment;
import com.weldaza.fma.views.fragments.ForgotPasswordFragment;

/**
 * Builds the screens one screen opens from another.
 */
public class NavigationActivityHelper {

    public static Fragment getAppointmentDetailFragment(ScheduleItem scheduleItem, Visit visit) {
        Fragment fragment = new AppointmentDetailFragment();
        Bundle args = new Bundle();
        args.putSerializable(AppointmentDetailFragment.ARG_SCHEDULE_ITEM, scheduleItem);
        fragment.setArguments(args);
        return fragment;
    }

    public static Fragment getForgotPasswordFragment() {
        return new ForgotPasswordFragment();
    }

    /** Opens sign-in; its result comes back to the fragment's onActivityResult. */
    public static void startAuthenticationActivityForResult(Fragment fragment, int requestCode) {
        fragment.startActivityForResult(new Intent(fragment.getActivity(), AuthenticationActivity.class), requestCode);
    }
}
