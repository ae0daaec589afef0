package com.weldaza.fma.model;

import java.io.Serializable;

/**
 * The client's place on a class's waitlist.
 */
public class WaitlistEntry implements Serializable {
    /**
     * The entry's own id; classID is the class it waits for.
     */
    private Long id;
    private Integer classID;

    public Long getID() {
        return id;
    }

    public Integer getClassID() {
        return classID;
    }
}
