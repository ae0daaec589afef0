package com.weldaza.fma.model;

/**
 * A gym of res/raw/gyms.json.
 */
public class Gym {
    private String name;
    private String studio;
    private String state;
    private int siteId;
    private int siteLocationId;
    private int masterLocationId;
    private String locationid;
    private String webPaymentsUrl;
    private GymInfo info;

    public String getName() {
        return name;
    }

    public int getSiteId() {
        return siteId;
    }

    public GymInfo getInfo() {
        return info;
    }

    public String getLocationid() {
        return locationid;
    }

    /** The gym's web store, or empty when the app's store sells its services. */
    public String getWebPaymentsUrl() {
        return webPaymentsUrl;
    }

    public int getMasterLocationId() {
        return masterLocationId;
    }

    public int getSiteLocationId() {
        return siteLocationId;
    }
}
