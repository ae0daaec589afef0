package com.weldaza.fma.model;

/**
 * What a gym ships with the app beside its address: its settings.
 */
public class GymInfo {
    private GymSettings settings;
    private LocationMBOSettings mboSettings;

    public GymSettings getSettings() {
        return settings;
    }

    public LocationMBOSettings getMboSettings() {
        return mboSettings;
    }
}
