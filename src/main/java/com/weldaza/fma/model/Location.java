/*
 * A serializable place of a class or visit, known only by its name.
 */
package com.weldaza.fma.model;

import java.io.Serializable;

public class Location implements Serializable {
    private String name;

    public String getName() {
        return name;
    }
}
