/*
 * A serializable kind of appointment session, named and renamable through its setter.
 */
package com.weldaza.fma.model;

import java.io.Serializable;

public class SessionType implements Serializable {
    private String name;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
