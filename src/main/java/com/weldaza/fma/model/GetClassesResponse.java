/*
 * An XML API answer listing class sessions, with a comparator that orders them by start time.
 */
package com.weldaza.fma.model;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

public class GetClassesResponse extends XmlResponse {
    private List<ClassData> classes = new ArrayList<>();

    public List<ClassData> getClasses() {
        return classes;
    }

    /**
     * Earliest start comes first, and a session with a null start throws.
     */
    public static Comparator<ClassData> getClassDataComparatorByDate() {
        return new Comparator<ClassData>() {
            @Override
            public int compare(ClassData a, ClassData b) {
                return a.getStartDateTime().compareTo(b.getStartDateTime());
            }
        };
    }
}
