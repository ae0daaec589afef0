package com.weldaza.fma.model;

import java.io.Serializable;

/**
 * The schedule a class repeats on; an enrollment is bought by its schedule.
 */
public class ClassSchedule implements Serializable {
    private Integer id;

    public Integer getId() {
        return id;
    }
}
