/*
 * A serializable program that a class belongs to; only its schedule type can be read.
 */
package com.weldaza.fma.model;

import java.io.Serializable;

public class Program implements Serializable {
    private int id;
    private String name;
    private String scheduleType;

    public String getScheduleType() {
        return scheduleType;
    }
}
