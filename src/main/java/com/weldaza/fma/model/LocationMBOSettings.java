package com.weldaza.fma.model;

/**
 * The studio software's settings for a gym.
 */
public class LocationMBOSettings {
    private boolean subsInRed;

    /** Whether a substitute teacher's name shows in red. */
    public boolean getSubsInRed() {
        return subsInRed;
    }
}
