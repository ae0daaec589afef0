package com.galrelor.domain.checkout;

import java.util.List;

/**
 * Pays for the given services with several payments that together make the total.
 */
public class SplitCheckoutModel {
    /**
     * Keeps the caller's lists themselves, not copies, so later changes to them show here.
     */
    private List<Integer> items;
    private List<Double> payments;

    public SplitCheckoutModel(List<Integer> items, List<Double> payments) {
        this.items = items;
        this.payments = payments;
    }
}
