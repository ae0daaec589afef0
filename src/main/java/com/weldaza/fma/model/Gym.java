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
}
