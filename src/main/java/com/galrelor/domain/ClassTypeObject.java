/*
 * Class record with schedule, staff, status, capacity and visits. isFull reads the status id, and
 * updateClassObject copies the parts that change from a newer FavoriteClass.
 */
package com.galrelor.domain;

import java.util.Date;

public class ClassTypeObject {
    private Integer id;
    private Integer classScheduleId;
    private String name;
    private com.weldaza.fma.model.ClassDescription classDescription;
    private com.weldaza.fma.model.Staff staff;
    private boolean isCanceled;
    private boolean isWaitlistable;
    private boolean classTimeTBD;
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

    public String getName() {
        return name;
    }

    public Date getStartDateTime() {
        return startDateTime;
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

    /** Full as the server's status 5 says it: nobody can be booked or waitlisted. */
    public boolean isFull() {
        // A null status counts as not full, as does any id other than 5.
        return status != null && status.getId() == 5;
    }

    public boolean isWaitlistable() {
        return isWaitlistable;
    }

    public boolean isClassTimeTBD() {
        return classTimeTBD;
    }

    /** Takes the client's status, the booked count and the visits of a fresh answer. */
    public void updateClassObject(FavoriteClass favoriteClass) {
        // The upcast is needed because private fields cannot be reached through a subclass-typed
        // reference, while fresh.status compiles inside this class.
        ClassTypeObject fresh = favoriteClass;
        // id, name, dates, location and the other fields stay as they were; visits is assigned by
        // reference, so both objects then share one array.
        status = fresh.status;
        capacity = fresh.capacity;
        totalBooked = fresh.totalBooked;
        visits = fresh.visits;
    }
}
