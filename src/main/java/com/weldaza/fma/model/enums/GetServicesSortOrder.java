/*
 * Pairs each store sort order with the comparator that applies it: names ignoring case, or price
 * from lowest to highest.
 */
package com.weldaza.fma.model.enums;

import com.weldaza.fma.model.Service;

import java.util.Comparator;

/**
 * The order in which a gym lists its store.
 */
public enum GetServicesSortOrder {
    /**
     * A service with a null name throws when it is compared.
     */
    ALPHABETICALLY(Comparator.comparing(Service::getName, String.CASE_INSENSITIVE_ORDER)),
    PRICE(Comparator.comparingDouble(Service::getPrice));

    private final Comparator<Service> comparator;

    GetServicesSortOrder(Comparator<Service> comparator) {
        this.comparator = comparator;
    }

    public Comparator<Service> getComparator() {
        return comparator;
    }
}
