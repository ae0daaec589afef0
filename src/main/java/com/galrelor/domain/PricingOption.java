/*
 * Id, name and a double price, with no accessors.
 */
package com.galrelor.domain;

public class PricingOption {
    private int id;
    private String name;
    private double price;
}
