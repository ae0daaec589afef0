package com.weldaza.fma.constants;

/**
 * All of these are compile-time constants, which Java copies into the classes that read them, so
 * rebuild those after a change.
 */
public class ApplicationConstants {

    /**
     * Root of the Perkville API; request classes append the method's relative URI.
     */
    public static final String PKV_API_URI = "https://api.perkville.com/v2/";

    /** Whether this build sells nothing in the app (a class that needs a pass cannot be paid for). */
    public static final boolean CUSTOMIZATIONS_DISABLE_CHECKOUT = false;

    /** How much the time box of a schedule row is darkened (or lightened) from the row's color. */
    public static final float CUSTOMIZATIONS_SCHEDULE_TIME_BOX_DARKENING = 0.15f;
}
