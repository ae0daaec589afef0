/*
 * The contact details of a gym, here only its phone number.
 */
package com.weldaza.fma.model;

public class GymContact {
    private String phone;

    public String getPhone() {
        return phone;
    }
}
