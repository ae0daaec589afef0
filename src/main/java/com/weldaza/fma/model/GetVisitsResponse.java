/*
 * An XML API answer listing the client's visits, with a comparator that orders them by start time.
 */
package com.weldaza.fma.model;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

public class GetVisitsResponse extends XmlResponse {
    private List<Visit> visits = new ArrayList<>();

    public List<Visit> getVisits() {
        return visits;
    }

    /**
     * Earliest start comes first, so both visits must have a start time.
     */
    public static Comparator<Visit> getVisitComparatorByDate() {
        return new Comparator<Visit>() {
            @Override
            public int compare(Visit a, Visit b) {
                return a.getStartDateTime().compareTo(b.getStartDateTime());
            }
        };
    }
}
