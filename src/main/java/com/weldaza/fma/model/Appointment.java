/*
 * A serializable appointment whose only readable value is its numeric id.
 */
package com.weldaza.fma.model;

import java.io.Serializable;

public class Appointment implements Serializable {
    private int id;
    private String name;

    public int getId() {
        return id;
    }
}
