/*
 * Turns alarm broadcasts into notifications. A review alarm carries a ReviewEvent under the
 * "ReviewEvent" key and shows a review notification. A geofence alarm carries a Visit under
 * EXTRA_VISIT_ALARM and updates the notification as a new check-in. Any other action is ignored.
 * AlarmUtils builds these intents with the same action constants and extra keys.
 */
package com.weldaza.fma.services;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.weldaza.fma.Application;
import com.weldaza.fma.geofence.NotificationFactory;
import com.weldaza.fma.model.Visit;
import com.weldaza.fma.model.views.ReviewEvent;

import timber.log.Timber;

/**
 * Used to handle alarms such as geofence and any reminder events
 */
public class AlarmReceiver extends BroadcastReceiver {

    public static final String ACTION_GEOFENCE_ALARM = Application.PACKAGE_NAME + ".GEOFENCE_ALARM";
    public static final String ACTION_REVIEW_NOTIFICATION_ALARM = Application.PACKAGE_NAME + ".REVIEW_NOTIFICATION_ALARM";

    public static final String EXTRA_VISIT_ALARM = "AlarmReceiver.VISIT";

    @Override
    public void onReceive(Context context, Intent intent) {
        Timber.d("Alarm received with Intent=%s", intent);

        if(ACTION_REVIEW_NOTIFICATION_ALARM.equals(intent.getAction())) {
            // The key is a plain literal that AlarmUtils.addReviewNotificationAlarm also writes,
            // so both places must change together or the event read here comes back null.
            ReviewEvent reviewEvent = intent.getExtras().getParcelable("ReviewEvent");

            NotificationFactory.showReviewNotification(context, reviewEvent);
        }
        else if (ACTION_GEOFENCE_ALARM.equals(intent.getAction())) {
            Visit visit = intent.getExtras().getParcelable(EXTRA_VISIT_ALARM);
            NotificationFactory.updateNotification(context, visit, NotificationFactory.NotificationType.NEW_CHECKIN);
        }
    }

}
