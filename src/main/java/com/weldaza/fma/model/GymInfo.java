package com.weldaza.fma.model;

/**
 * What a gym ships with the app beside its address: its settings.
 */
public class GymInfo {
    private GymSettings settings;
    /**
     * The studio software's own settings, kept apart from the features in settings.
     */
    private LocationMBOSettings mboSettings;
    private GymLiveEdit liveEdit;
    private GymContact contact;

    public GymLiveEdit getLiveEdit() {
        return liveEdit;
    }

    public GymContact getContact() {
        return contact;
    }

    public GymSettings getSettings() {
        return settings;
    }

    public LocationMBOSettings getMboSettings() {
        return mboSettings;
    }
}
