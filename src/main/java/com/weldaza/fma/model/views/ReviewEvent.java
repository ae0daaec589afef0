/*
 * Carries the five fields that identify one class to rate: event, user, location id, location name
 * and end time. Equality and hash cover all five, so two events match only when every field does.
 * The hash serves as the notification id in NotificationFactory. The event is parcelled field by
 * field in a fixed order, and createFromParcel reads the fields back in that same order.
 */
package com.weldaza.fma.model.views;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Date;
import java.util.Objects;

/**
 * A class the user may rate once it is over: its reminder alarm is found again by these fields.
 */
public class ReviewEvent implements Parcelable {
    private final int eventId;
    private final long userId;
    private final int masterLocationId;
    private final String locationName;
    private final Date visitEndTime;

    public ReviewEvent(int eventId, long userId, int masterLocationId, String locationName, Date visitEndTime) {
        this.eventId = eventId;
        this.userId = userId;
        this.masterLocationId = masterLocationId;
        this.locationName = locationName;
        this.visitEndTime = visitEndTime;
    }

    public int getEventId() {
        return eventId;
    }

    public String getLocationName() {
        return locationName;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof ReviewEvent)) {
            return false;
        }
        ReviewEvent other = (ReviewEvent) o;
        return eventId == other.eventId && userId == other.userId && masterLocationId == other.masterLocationId
                && Objects.equals(locationName, other.locationName) && Objects.equals(visitEndTime, other.visitEndTime);
    }

    @Override
    public int hashCode() {
        // Objects.hash boxes the fields into an array, and a null name or end time counts as zero
        // in its slot.
        return Objects.hash(eventId, userId, masterLocationId, locationName, visitEndTime);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(eventId);
        dest.writeLong(userId);
        dest.writeInt(masterLocationId);
        dest.writeString(locationName);
        // The end time is written as epoch milliseconds, and a null visitEndTime throws here, so
        // every parcelled event needs one.
        dest.writeLong(visitEndTime.getTime());
    }

    public static final Creator<ReviewEvent> CREATOR = new Creator<ReviewEvent>() {
        @Override
        public ReviewEvent createFromParcel(Parcel in) {
            // Reads in exactly the write order: int, long, int, string, long. Changing only one
            // side scrambles the fields.
            return new ReviewEvent(in.readInt(), in.readLong(), in.readInt(), in.readString(), new Date(in.readLong()));
        }

        @Override
        public ReviewEvent[] newArray(int size) {
            return new ReviewEvent[size];
        }
    };
}
