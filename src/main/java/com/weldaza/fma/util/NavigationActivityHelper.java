package com.weldaza.fma.util;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import java.util.ArrayList;

import com.weldaza.fma.Application;
import com.weldaza.fma.model.Appointment;
import com.weldaza.fma.model.ClassData;
import com.weldaza.fma.model.ClassSchedule;
import com.weldaza.fma.model.ScheduleItem;
import com.weldaza.fma.model.Service;
import com.weldaza.fma.model.Visit;
import com.weldaza.fma.views.AuthenticationActivity;
import com.weldaza.fma.views.fragments.AppointmentDetailFragment;
import com.weldaza.fma.views.fragments.BuyServicesFragment;
import com.weldaza.fma.views.fragments.LiveEditBrowserFragment;
import com.weldaza.fma.views.fragments.ScheduleClassDetail;
import com.weldaza.fma.views.fragments.ScheduleClassSignupFragment;
import com.weldaza.fma.views.fragments.ShoppingCartFragment;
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

    public static Fragment getShoppingCartFragment(ArrayList<Service> services, ClassData classToBuy, Appointment appointmentToBuy,
                                                   ClassSchedule enrollmentToBuy, boolean isForWaitlist) {
        Fragment fragment = new ShoppingCartFragment();
        Bundle args = new Bundle();
        args.putSerializable(ShoppingCartFragment.ARG_SERVICES, services);
        args.putSerializable(BuyServicesFragment.ARG_CLASS, classToBuy);
        args.putSerializable(BuyServicesFragment.ARG_APPOINTMENT, appointmentToBuy);
        args.putSerializable(BuyServicesFragment.ARG_ENROLLMENT, enrollmentToBuy);
        args.putBoolean(BuyServicesFragment.ARG_IS_FOR_WAITLIST, isForWaitlist);
        fragment.setArguments(args);
        return fragment;
    }

    /** The store; with web payments, the gym's web store instead. */
    public static Fragment getBuyServicesFragment(Bundle args, boolean webPaymentsEnabled) {
        if (webPaymentsEnabled) {
            return LiveEditBrowserFragment.newInstance(Application.getInstance().getSelectedGym().getWebPaymentsUrl());
        }
        Fragment fragment = new BuyServicesFragment();
        fragment.setArguments(args);
        return fragment;
    }

    public static Fragment getScheduleClassSignupFragment(Activity activity, ClassData classData) {
        Fragment fragment = new ScheduleClassSignupFragment();
        Bundle args = new Bundle();
        args.putSerializable(ScheduleClassSignupFragment.ARG_CLASS, classData);
        fragment.setArguments(args);
        return fragment;
    }

    public static Fragment getScheduleClassDetailFragment(ClassData classData) {
        Fragment fragment = new ScheduleClassDetail();
        Bundle args = new Bundle();
        args.putSerializable(ScheduleClassDetail.ARGS_CLASS, classData);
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
