/*
 * Pairs a site id with release text; no accessors.
 */
package com.galrelor.domain;

public class LiabilityRelease {
    private int siteId;
    private String text;
}
