/*
 * Holds a gym's feature switches and limits as parsed from its settings. Most of them are
 * primitive booleans, which read false when absent. A few are Boolean or Integer, so a missing
 * value stays null and callers can tell "not set" apart from false or zero.
 */
package com.weldaza.fma.model;

import com.weldaza.fma.model.enums.GetServicesSortOrder;

/**
 * The features a gym turns on or off in the app.
 */
public class GymSettings {
    private boolean hideFacebookLogin;
    private boolean disableForgotPassword;
    private boolean instructorNameAvailable;
    private boolean showWaitlistInfo;
    private boolean reviewsEnabled;
    private boolean reviewNotificationsEnabled;
    private Integer selfCheckinAlarmMin;
    /**
     * Nullable: callers must check for null before unboxing, or they get a NullPointerException.
     */
    private Boolean allowMobileSignup;
    private boolean enableLiveEdit;
    private boolean recurringReservations;
    private boolean disableGPSSignIn;
    /**
     * Nullable in the same way as allowMobileSignup.
     */
    private Boolean disableAddToCalendar;
    private boolean enableBuyServicesTab;
    private int[] serviceCategoriesIdsFilter;
    /**
     * Alphabetical order is the default when the gym names no order.
     */
    private GetServicesSortOrder getServicesSortOrder = GetServicesSortOrder.ALPHABETICALLY;

    public boolean getHideFacebookLogin() {
        return hideFacebookLogin;
    }

    public boolean getDisableForgotPassword() {
        return disableForgotPassword;
    }

    public boolean isInstructorNameAvailable() {
        return instructorNameAvailable;
    }

    public boolean isShowWaitlistInfo() {
        return showWaitlistInfo;
    }

    public boolean isReviewsEnabled() {
        return reviewsEnabled;
    }

    public boolean isReviewNotificationsEnabled() {
        return reviewNotificationsEnabled;
    }

    /** Minutes before a class that its check-in reminder comes; null for the app's default. */
    public Integer getSelfCheckinAlarmMin() {
        return selfCheckinAlarmMin;
    }

    /** The categories of services the store shows; null for all. */
    public int[] getServiceCategoriesIdsFilter() {
        return serviceCategoriesIdsFilter;
    }

    public GetServicesSortOrder getGetServicesSortOrder() {
        return getServicesSortOrder;
    }

    public Boolean isAllowMobileSignup() {
        return allowMobileSignup;
    }

    public boolean getEnableLiveEdit() {
        return enableLiveEdit;
    }

    public boolean isRecurringReservations() {
        return recurringReservations;
    }

    public boolean getDisableGPSSignIn() {
        return disableGPSSignIn;
    }

    public Boolean getDisableAddToCalendar() {
        return disableAddToCalendar;
    }

    public boolean getEnableBuyServicesTab() {
        return enableBuyServicesTab;
    }
}
