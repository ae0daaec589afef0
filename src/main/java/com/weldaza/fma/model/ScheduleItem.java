/*
 * Holds an appointment's times, session type, staff and location as plain mutable fields, each
 * with a getter and a setter. Being Serializable, it can travel whole as an intent extra or in a
 * Bundle. For that to work, every field type must stay Serializable.
 */
package com.weldaza.fma.model;

import java.io.Serializable;
import java.util.Date;

/**
 * A booked time of the client (an appointment) as its detail screen shows it.
 */
public class ScheduleItem implements Serializable {
    /**
     * Start and end are set separately, and nothing checks that the end comes after the start.
     */
    private Date startDateTime;
    private Date endDateTime;
    private SessionType sessionType;
    private Staff staff;
    private Location location;

    public Date getStartDateTime() {
        return startDateTime;
    }

    public void setStartDateTime(Date startDateTime) {
        this.startDateTime = startDateTime;
    }

    public Date getEndDateTime() {
        return endDateTime;
    }

    public void setEndDateTime(Date endDateTime) {
        this.endDateTime = endDateTime;
    }

    public SessionType getSessionType() {
        return sessionType;
    }

    public void setSessionType(SessionType sessionType) {
        this.sessionType = sessionType;
    }

    public Staff getStaff() {
        return staff;
    }

    public void setStaff(Staff staff) {
        this.staff = staff;
    }

    public Location getLocation() {
        return location;
    }

    public void setLocation(Location location) {
        this.location = location;
    }
}
