/*
 * Holds one class session, taken from the server's JSON, from a visit when only that is known, or
 * refreshed from a FavoriteClass. Its Parcelable side writes the whole object through Java
 * serialization. Because of that, every type it references must stay Serializable. Its row state
 * comes from the canceled and available flags.
 */
package com.weldaza.fma.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.galrelor.data.services.http.GsonRequest;
import com.galrelor.domain.FavoriteClass;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * One session of a class, as the schedule, its detail screen and the store carry it.
 */
public class ClassData implements Serializable, Parcelable {

    /**
     * The three states a schedule row can show, as getClassState picks them.
     */
    public enum ClassRowState {
        AVAILABLE, CANCELED, NOT_AVAILABLE
    }

    private Integer id;
    private Integer classScheduleId;
    private ClassDescription classDescription;
    private Date startDateTime;
    private Date endDateTime;
    private Location location;
    private Staff staff;
    private boolean substitute;
    private Integer capacity;
    private Integer totalBooked;
    private boolean isEnrolled;
    /**
     * These lists start empty, so a session made by fromVisit has no null lists.
     */
    private List<Visit> visits = new ArrayList<>();
    private WaitlistEntry waitlistEntry;
    private List<Client> clients = new ArrayList<>();
    private List<String> mergedMessages = new ArrayList<>();
    private boolean isCanceled;
    /**
     * available starts true, so a session made by fromVisit reads as AVAILABLE unless it is
     * canceled.
     */
    private boolean available = true;

    /** The class of a visit, to open its screen with until the class itself is loaded. */
    public static ClassData fromVisit(Visit visit) {
        // Fields that are not copied keep their defaults. classScheduleId, capacity and
        // totalBooked stay null, so hasCapacityInfo is false until the class is loaded. The
        // description is empty, not null.
        ClassData classData = new ClassData();
        classData.id = visit.getClassID();
        classData.classDescription = new ClassDescription(visit.getName());
        classData.startDateTime = visit.getStartDateTime();
        classData.endDateTime = visit.getEndDateTime();
        classData.location = visit.getLocation();
        classData.staff = visit.getStaff();
        return classData;
    }

    /** Takes what the class listing answers about the class (its fields have the same names). */
    public void updateClassData(FavoriteClass favoriteClass) {
        // The round trip through the shared Gson copies the fields whose JSON names match. Fields
        // with no match stay null in fresh.
        ClassData fresh = GsonRequest.GSON.fromJson(GsonRequest.GSON.toJson(favoriteClass), ClassData.class);
        // Only these fields are overwritten. substitute, isEnrolled, visits, waitlistEntry,
        // clients, mergedMessages and available keep their current values.
        id = fresh.id;
        classScheduleId = fresh.classScheduleId;
        classDescription = fresh.classDescription;
        startDateTime = fresh.startDateTime;
        endDateTime = fresh.endDateTime;
        location = fresh.location;
        staff = fresh.staff;
        capacity = fresh.capacity;
        totalBooked = fresh.totalBooked;
        isCanceled = fresh.isCanceled;
    }

    public ClassRowState getClassState(boolean allowMobileSignup) {
        // Canceled outranks availability: a canceled session reads CANCELED even while available
        // is true.
        return isCanceled ? ClassRowState.CANCELED : available ? ClassRowState.AVAILABLE : ClassRowState.NOT_AVAILABLE;
    }

    public Integer getId() {
        return id;
    }

    public Integer getClassScheduleId() {
        return classScheduleId;
    }

    public ClassDescription getClassDescription() {
        return classDescription;
    }

    public Date getStartDateTime() {
        return startDateTime;
    }

    public Date getEndDateTime() {
        return endDateTime;
    }

    public Location getLocation() {
        return location;
    }

    public Staff getStaff() {
        return staff;
    }

    public boolean isSubstitute() {
        return substitute;
    }

    public Integer getCapacity() {
        return capacity;
    }

    public boolean hasCapacityInfo() {
        // Places left can only be shown when both counts are known, and a session made by
        // fromVisit has neither.
        return capacity != null && totalBooked != null;
    }

    public Integer getTotalBooked() {
        return totalBooked;
    }

    public void setTotalBooked(Integer totalBooked) {
        this.totalBooked = totalBooked;
    }

    public void setIsEnrolled(boolean isEnrolled) {
        this.isEnrolled = isEnrolled;
    }

    public List<Visit> getVisits() {
        return visits;
    }

    public void setVisits(List<Visit> visits) {
        this.visits = visits;
    }

    public WaitlistEntry getWaitlistEntry() {
        return waitlistEntry;
    }

    public void setWaitlistEntry(WaitlistEntry waitlistEntry) {
        this.waitlistEntry = waitlistEntry;
    }

    public List<Client> getClients() {
        return clients;
    }

    /** The messages of a booking of this class that failed. */
    public List<String> getMergedMessages() {
        return mergedMessages;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Serializes the whole object graph, visits and clients included, so createFromParcel
        // returns a separate copy rather than this instance.
        dest.writeSerializable(this);
    }

    public static final Creator<ClassData> CREATOR = new Creator<ClassData>() {
        @Override
        public ClassData createFromParcel(Parcel source) {
            return (ClassData) source.readSerializable();
        }

        @Override
        public ClassData[] newArray(int size) {
            return new ClassData[size];
        }
    };
}
