package com.galrelor.domain.apiModels;

import java.util.List;

/**
 * Pays for the given services with one payment of the given amount.
 */
public class CheckoutModel {
    /**
     * Gson sends this as {"items":[...],"amount":n}, one payment for all items.
     */
    private List<Integer> items;
    private double amount;

    public CheckoutModel(List<Integer> items, double amount) {
        this.items = items;
        this.amount = amount;
    }
}
