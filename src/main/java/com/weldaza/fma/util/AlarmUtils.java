/*
 * Schedules and cancels AlarmManager broadcasts for AlarmReceiver. Review alarms are set and
 * cancelled on a new thread, keyed by the hashCode of a ReviewEvent built from the caller's values
 * and the current user's id, so a cancel finds the alarm only when that hash comes out the same.
 * Geofence alarms fire a few minutes before a visit starts. Each of their request codes is stored
 * in default SharedPreferences as a serialized list, so unregisterGeofenceAlarms can rebuild every
 * pending intent, cancel it, and then clear the list.
 */
package com.weldaza.fma.util;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.preference.PreferenceManager;

import com.weldaza.fma.accounts.CredentialsManager;
import com.weldaza.fma.geofence.NotificationFactory;
import com.weldaza.fma.model.Visit;
import com.weldaza.fma.model.views.ReviewEvent;
import com.weldaza.fma.services.AlarmReceiver;
import com.galrelor.data.services.MBAuth;
import com.galrelor.domain.User;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import timber.log.Timber;

/**
 * Helper class to queue alarms related to events such as notifications
 */
public class AlarmUtils {

    public static final int REVIEW_NOTIFICATION_DELAY_MINUTES = 5;

    private static final String REVIEW_ALARM_SCHEME = "reviewalarm";

    public static void addReviewNotificationAlarm(final Context context, final int eventId, final int masterLocationId, final String locationName, final Date visitEndTime) {
        final User user = MBAuth.getUser();
        // With no signed-in user nothing is scheduled and the caller gets no signal.
        if(user != null) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

                    Intent intent = new Intent(context, AlarmReceiver.class).setAction(AlarmReceiver.ACTION_REVIEW_NOTIFICATION_ALARM);
                    Bundle extras = new Bundle();
                    ReviewEvent reviewEvent = new ReviewEvent(eventId, user.getId(), masterLocationId, locationName, visitEndTime);
                    extras.putParcelable("ReviewEvent", reviewEvent);
                    intent.putExtras(extras);
                    // Intent matching ignores extras, so this per-event data URI keeps alarms for
                    // different events from collapsing into one pending intent.
                    intent.setData(new Uri.Builder().scheme(REVIEW_ALARM_SCHEME).authority(Integer.toString(reviewEvent.hashCode())).build());

                    Calendar notificationAlarm = Calendar.getInstance();
                    notificationAlarm.setTime(visitEndTime);
                    // For example, a visit ending at 18:00 gets its review notification at 18:05.
                    notificationAlarm.add(Calendar.MINUTE, REVIEW_NOTIFICATION_DELAY_MINUTES);

                    // FLAG_UPDATE_CURRENT swaps in the new extras when the same event is added
                    // again, and set() with a matching pending intent replaces the earlier alarm
                    // rather than adding a second one.
                    PendingIntent pendingIntent = PendingIntent.getBroadcast(context, reviewEvent.hashCode(), intent, PendingIntent.FLAG_UPDATE_CURRENT);
                    alarmManager.set(AlarmManager.RTC_WAKEUP, notificationAlarm.getTimeInMillis(), pendingIntent);
                }
            }).start();
        }
    }

    /**
     * Needs the same five values passed to addReviewNotificationAlarm, because it rebuilds the
     * action, data URI and request code from them; extras are left out since they play no part in
     * matching.
     */
    public static void cancelReviewNotificationAlarm(final Context context, final int eventId, final int masterLocationId, final String locationName, final Date visitEndTime) {
        final User user = MBAuth.getUser();

        if(user != null) {
            new Thread(new Runnable(){
                @Override
                public void run() {
                    AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

                    Intent intent = new Intent(context, AlarmReceiver.class).setAction(AlarmReceiver.ACTION_REVIEW_NOTIFICATION_ALARM);
                    ReviewEvent reviewEvent = new ReviewEvent(eventId, user.getId(), masterLocationId, locationName, visitEndTime);
                    intent.setData(new Uri.Builder().scheme(REVIEW_ALARM_SCHEME).authority(Integer.toString(reviewEvent.hashCode())).build());

                    PendingIntent pendingIntent = PendingIntent.getBroadcast(context, reviewEvent.hashCode(), intent, PendingIntent.FLAG_UPDATE_CURRENT);

                    alarmManager.cancel(pendingIntent);
                }
            }).start();
        }
    }

    //*********************************************************************
    //Geofence Alarms

    private static final String SAVED_ALARM_IDS = "GeofenceAlarmReceiver.SAVED_ALARM_IDS";

    public static final int ALARM_END_ID = 10;
    /**
     * Added to the visit's hashCode to form the geofence request code.
     */
    public static final int ALARM_START_ID = 11;
    /**
     * Minutes before a visit's start that its alarm fires, used when the gym settings give no
     * value.
     */
    public static final int DEFAULT_GEOFENCE_TIME_ALLOWANCE = 10;

    /**
     * Adds an alarm for this visit to trigger N minutes before the start date/time.
     * <p/>
     * The alarm causes the check-in notification to be updated.
     */
    public static void registerGeofenceAlarm(Context context, Visit visit) {
        CredentialsManager credMgr = CredentialsManager.getInstance(context);
        //default to 10 if we don't have a setting from the server
        int geofenceTimeAllowance = AlarmUtils.DEFAULT_GEOFENCE_TIME_ALLOWANCE;
        // A missing gym info, settings object or setting value all fall back to the default
        // allowance.
        if ((credMgr.getGymInfo() != null && credMgr.getGymInfo().getSettings() != null)) {
            Integer time = credMgr.getGymInfo().getSettings().getSelfCheckinAlarmMin();
            geofenceTimeAllowance = (time == null) ? AlarmUtils.DEFAULT_GEOFENCE_TIME_ALLOWANCE : time;
        }

        Calendar calendar = Calendar.getInstance();
        Calendar visitCalendar = Calendar.getInstance();
        visitCalendar.setTime(visit.getStartDateTime());
        //if we are past the visit or there is a visit time To Be Determined then skip setting an alarm
        if (calendar.after(visitCalendar) || visit.isVisitTimeTBD()) {
            // Past or TBD visits get neither an alarm nor a saved ID.
            return;
        }
        //the milliseconds left until the visit starts
        long diffMillis = (visitCalendar.getTimeInMillis() - calendar.getTimeInMillis());
        //minutes used to calculate the alarm trigger date
        int min = (diffMillis < (60 * 1000 * geofenceTimeAllowance)) ? (int) (diffMillis / (1000 * 60)) : geofenceTimeAllowance;
        // When the visit is closer than the allowance, the alarm moves up to whole minutes left,
        // truncated. With an allowance of 10 and a start 7.5 minutes away, diffMillis is 450000,
        // below 600000, so min is 7. A start 60 minutes away keeps min at 10.
        Timber.d("Geofence Alarm setting alarm before %1$d minutes", min);
        //subtract out TimeAllowance
        visitCalendar.add(Calendar.MINUTE, -min);
        // Zeroing seconds can put the trigger slightly in the past; AlarmManager then delivers it
        // right away.
        visitCalendar.set(Calendar.SECOND, 0);
        visitCalendar.set(Calendar.MILLISECOND, 0);

        // The intent names no component and is matched by action and request code alone, which
        // unregisterGeofenceAlarm relies on.
        Intent geofenceAlarmIntent = new Intent(AlarmReceiver.ACTION_GEOFENCE_ALARM);
        geofenceAlarmIntent.putExtra(AlarmReceiver.EXTRA_VISIT_ALARM, (Parcelable) visit);
        //the visit "Alarm ID"
        int alarmID = (visit.hashCode() + ALARM_START_ID);
        // Registering the same visit again reuses the request code, and FLAG_UPDATE_CURRENT
        // replaces its Visit extra.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, alarmID, geofenceAlarmIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        ArrayList<Integer> alarmIDs = loadGeofenceAlarmIDs(context);

        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // RTC does not wake the device, so the broadcast may wait until the device is next awake.
        am.set(AlarmManager.RTC, visitCalendar.getTimeInMillis(), pendingIntent);

        // The same ID can be saved more than once; cancelling it twice later does no harm.
        alarmIDs.add(alarmID);
        saveGeofenceAlarmIDs(context, alarmIDs);

        Timber.d("Geofence Alarm (%1$d) registered for %2$s", alarmID, visitCalendar);
    }


    /**
     * Cancels all pending alarms created to track manual/automatic check in based on geofence proximity.
     */
    public static void unregisterGeofenceAlarms(Context context) {
        // Every saved ID is cancelled, then the saved list is cleared and all notifications are
        // removed.
        ArrayList<Integer> alarmIDs = loadGeofenceAlarmIDs(context);
        for (Integer ID : alarmIDs) {
            unregisterGeofenceAlarm(context, ID);
        }
        //Removed saved ids.
        saveGeofenceAlarmIDs(context, null);

        //lastly, cancel any notifications that may have been pushed
        NotificationFactory.cancelAllNotification(context);
    }

    private static void unregisterGeofenceAlarm(Context context, Integer alarmID) {

        Intent intent = new Intent(AlarmReceiver.ACTION_GEOFENCE_ALARM);
        // Rebuilt with only the action and request code, since extras take no part in matching.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, alarmID, intent, PendingIntent.FLAG_CANCEL_CURRENT);
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        am.cancel(pendingIntent);
    }


    /**
     * Loads the locally saved list of geofence alarm IDs that have been queued up.
     * The IDs are used to rebuild the pending intents when the alarms are cancelled.
     */
    private static ArrayList<Integer> loadGeofenceAlarmIDs(Context context) {
        // Null until an ID list has been saved, or after it has been cleared.
        String alarmListString = PreferenceManager.getDefaultSharedPreferences(context).getString(SAVED_ALARM_IDS, null);
        ArrayList<Integer> alarmIDs = null;
        if (alarmListString != null) {
            try {
                // Unreadable stored data is logged and treated as empty, so callers always get a
                // non-null, mutable list.
                alarmIDs = (ArrayList<Integer>) ObjectSerializer.deserialize(alarmListString);
            } catch (Exception e) {
                Timber.e(e, "Error while trying to load alarmListString data from preferences");
            }
        }
        if (alarmIDs == null) {
            alarmIDs = new ArrayList<Integer>();
        }
        return alarmIDs;
    }

    private static void saveGeofenceAlarmIDs(Context context, ArrayList<Integer> alarmIDs) {
        SharedPreferences preference = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = preference.edit();
        String alarmListString = null;
        try {
            // If serializing fails, the string stays null and the stored entry is removed.
            alarmListString = ObjectSerializer.serialize(alarmIDs);
        } catch (Exception e) {
            Timber.e(e, "Error while trying to save locationSettings data");
        }
        editor.putString(SAVED_ALARM_IDS, alarmListString);
        // commit() writes synchronously, so the next load sees the new list.
        editor.commit();
    }
}
