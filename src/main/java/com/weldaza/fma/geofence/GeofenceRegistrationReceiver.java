/*
 * On a broadcast, fetches the signed-in subscriber's visits from now to seven days ahead and sets
 * a check-in alarm for each confirmed one that VisitsFilter does not mark as an appointment. The
 * request runs asynchronously. Its success listener walks the visits and hands each one that
 * passes to AlarmUtils. A failure is only logged, so that run sets no alarms.
 */
package com.weldaza.fma.geofence;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.weldaza.fma.Application;
import com.weldaza.fma.model.GetVisitsResponse;
import com.weldaza.fma.model.Visit;
import com.weldaza.fma.server.api.xml.AsyncGetClientScheduleRequest;
import com.weldaza.fma.server.api.xml.helpers.VisitsFilter;
import com.weldaza.fma.util.AlarmUtils;

import java.util.Calendar;

import timber.log.Timber;

/**
 * Registers a check-in alarm for each upcoming class of the signed-in client.
 */
public class GeofenceRegistrationReceiver extends BroadcastReceiver {

    public static final String ACTION_GEOFENCE_REGISTER = Application.PACKAGE_NAME + ".GEOFENCE_REGISTER";

    private static final int DAYS_AHEAD = 7;

    @Override
    public void onReceive(final Context context, Intent intent) {
        // Users who are not subscribers get no alarms, and the receiver returns before any request
        // is made.
        if (!Application.getInstance().getCredentialsManager().isSubscriberUser()) {
            return;
        }
        // Adding to DAY_OF_YEAR rolls into the next year, so a call on 28 December gives a window
        // ending on 4 January.
        Calendar end = Calendar.getInstance();
        end.add(Calendar.DAY_OF_YEAR, DAYS_AHEAD);
        new AsyncGetClientScheduleRequest(Calendar.getInstance().getTime(), end.getTime(), new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Timber.e(error, "Could not fetch the visits to register check-in alarms for");
            }
        }, new Response.Listener<GetVisitsResponse>() {
            @Override
            public void onResponse(GetVisitsResponse response) {
                for (Visit visit : response.getVisits()) {
                    // Unconfirmed visits (waitlist places) and appointments are skipped.
                    if (visit.isConfirmed() && !VisitsFilter.isAppointment(visit)) {
                        AlarmUtils.registerGeofenceAlarm(context, visit);
                    }
                }
            }
        }).execute();
    }
}
