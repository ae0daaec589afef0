/*
 * Holds one gym read from the bundled JSON list: its names, state, site and location ids, store
 * link and settings, plus a favorite flag. Only favorite has a setter, and the other fields stay
 * as parsed.
 */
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
    /**
     * The only field the app changes after loading, through setFavorite.
     */
    private boolean favorite;
    private String webPaymentsUrl;
    private GymInfo info;

    public String getStudio() {
        return studio;
    }

    public String getState() {
        return state;
    }

    public boolean isFavorite() {
        return favorite;
    }

    public void setFavorite(boolean favorite) {
        this.favorite = favorite;
    }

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
