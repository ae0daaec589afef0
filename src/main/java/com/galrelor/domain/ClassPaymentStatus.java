/*
 * Two private fields with no accessors: a payment-option flag and a visit count.
 */
package com.galrelor.domain;

public class ClassPaymentStatus {
    private boolean hasPaymentOption;
    private int remainingVisits;
}
