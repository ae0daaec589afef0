// Stand-in for Google Analytics, which is not rebuilt: it keeps the events it was sent, in order,
// each as {category, action}, for all trackers of the process, and sends nothing anywhere.
package com.google.android.gms.analytics;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class Tracker {

    private static final List<String[]> EVENTS = new ArrayList<>();

    public Tracker(Context context) {
    }

    public void sendEvent(String category, String action) {
        EVENTS.add(new String[]{category, action});
    }

    public static List<String[]> getEvents() {
        return EVENTS;
    }
}
