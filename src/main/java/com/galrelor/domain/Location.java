/*
 * Carries both a site id and a site-location id; only those two have getters.
 */
package com.galrelor.domain;

public class Location {
    private int id;
    private int siteId;
    private int siteLocationId;
    private String name;

    public int getSiteId() {
        return siteId;
    }

    public int getSiteLocationId() {
        return siteLocationId;
    }
}
