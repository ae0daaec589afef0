package com.galrelor.domain;

import java.util.Date;

public class ClassTypeObject {
    private Integer id;
    private String name;
    private ClassStatus status;
    private Location location;
    private Date startDateTime;
    private Date endDateTime;
    private int capacity;
    private int totalBooked;
    private Visit[] visits;

    public Integer getId() {
        return id;
    }

    public ClassStatus getStatus() {
        return status;
    }

    public Location getLocation() {
        return location;
    }

    public int getCapacity() {
        return capacity;
    }

    public int getTotalBooked() {
        return totalBooked;
    }

    public Visit[] getVisits() {
        return visits;
    }
}
