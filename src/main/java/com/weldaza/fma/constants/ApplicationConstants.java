package com.weldaza.fma.constants;

public class ApplicationConstants {

    /**
     * Root of the Perkville API; request classes append the method's relative URI.
     */
    public static final String PKV_API_URI = "https://api.perkville.com/v2/";
}
