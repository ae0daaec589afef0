/*
 * Holds one booking as parsed from the server, with setters for the fields a caller fills in when
 * it builds a visit itself. Equality and hash use only the id. The visit is parcelled by
 * Java-serializing the whole object, so one sent in an intent arrives as a separate copy with its
 * client, staff and location.
 */
package com.weldaza.fma.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;
import java.util.Date;

/**
 * A booking of the client: a class (ClassID), an appointment (AppointmentID) or, unconfirmed, a
 * place on a waitlist. Visits are equal by id.
 */
public class Visit implements Serializable, Parcelable {
    private int id;
    private Integer classID;
    private Integer appointmentID;
    private String name;
    private Date startDateTime;
    private Date endDateTime;
    private Staff staff;
    private Location location;
    /**
     * Defaults to true, so a visit built without this field counts as booked rather than
     * waitlisted.
     */
    private boolean confirmed = true;
    private boolean visitTimeTBD;
    /**
     * Boolean rather than boolean, so an unknown sign-in state stays null instead of reading
     * false.
     */
    private Boolean signedIn;
    private Client client;

    public int getId() {
        return id;
    }

    public Integer getClassID() {
        return classID;
    }

    public void setClassID(Integer classID) {
        this.classID = classID;
    }

    public void setClient(Client client) {
        this.client = client;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setStartDateTime(Date startDateTime) {
        this.startDateTime = startDateTime;
    }

    public void setEndDateTime(Date endDateTime) {
        this.endDateTime = endDateTime;
    }

    public Boolean getSignedIn() {
        return signedIn;
    }

    public Integer getAppointmentID() {
        return appointmentID;
    }

    public String getName() {
        return name;
    }

    public Date getStartDateTime() {
        return startDateTime;
    }

    public Date getEndDateTime() {
        return endDateTime;
    }

    public Staff getStaff() {
        return staff;
    }

    public Location getLocation() {
        return location;
    }

    public boolean isConfirmed() {
        return confirmed;
    }

    public boolean isVisitTimeTBD() {
        return visitTimeTBD;
    }

    @Override
    public boolean equals(Object o) {
        // Equal ids mean equal visits even when times or names differ, so a set keeps only the
        // first of two copies of one booking.
        return o instanceof Visit && ((Visit) o).id == id;
    }

    @Override
    public int hashCode() {
        return id;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Whole-object serialization keeps this in step with every field without listing them. It
        // does need each field type to be Serializable.
        dest.writeSerializable(this);
    }

    public static final Creator<Visit> CREATOR = new Creator<Visit>() {
        @Override
        public Visit createFromParcel(Parcel source) {
            return (Visit) source.readSerializable();
        }

        @Override
        public Visit[] newArray(int size) {
            return new Visit[size];
        }
    };
}
