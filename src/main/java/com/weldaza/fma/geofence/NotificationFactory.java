/*
 * Builds and posts the app's two reminders through one shared helper: a rating prompt for a
 * finished class and a check-in prompt for a visit. Each public method picks a notification id, a
 * title, a text and an intent that opens MainNavigationActivity with the event or visit as an
 * extra. The helper makes sure the channel exists and then posts. Check-in notifications share one
 * fixed id, so a newer one replaces the older one. Rating prompts are keyed by their event's hash,
 * so they can stack.
 */
package com.weldaza.fma.geofence;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Parcelable;

import com.weldaza.fma.R;
import com.weldaza.fma.model.Visit;
import com.weldaza.fma.model.views.ReviewEvent;
import com.weldaza.fma.services.AlarmReceiver;
import com.weldaza.fma.views.MainNavigationActivity;

/**
 * The reminders the app posts: rate a class that is over, and check in to a class about to start.
 * A tap opens the app.
 */
public class NotificationFactory {

    public enum NotificationType {
        NEW_CHECKIN
    }

    private static final String CHANNEL_ID = "reminders";
    private static final int CHECKIN_NOTIFICATION_ID = 1;

    /**
     * On Android 8 and later the channel must exist before notify, and creating it again with the
     * same id does not reset it. The notification id is also the PendingIntent request code, so
     * intents with different ids keep their own extras. With a repeated id, FLAG_UPDATE_CURRENT
     * swaps in the new extras.
     */
    private static void show(Context context, int id, String title, String text, Intent open) {
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                context.getString(R.string.notification_channel), NotificationManager.IMPORTANCE_DEFAULT));
        // NEW_TASK lets the activity start from a non-activity context such as a receiver.
        // CLEAR_TOP reuses a running MainNavigationActivity by finishing the screens above it.
        open.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        manager.notify(id, new Notification.Builder(context, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_notification)
                .setContentTitle(title)
                .setContentText(text)
                .setAutoCancel(true)
                .setContentIntent(PendingIntent.getActivity(context, id, open,
                        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE))
                .build());
    }

    /** Its tap opens the attendance list with the rating dialog for the class. */
    public static void showReviewNotification(Context context, ReviewEvent reviewEvent) {
        // Two events with equal fields get the same id and replace each other. Different events
        // usually get different ids, though hash collisions can make one replace another.
        show(context, reviewEvent.hashCode(), context.getString(R.string.review_notification_title),
                context.getString(R.string.review_notification_text, reviewEvent.getLocationName()),
                new Intent(context, MainNavigationActivity.class).putExtra("ReviewEvent", reviewEvent));
    }

    /** Its tap opens the class screen, where the client checks in. */
    public static void updateNotification(Context context, Visit visit, NotificationType type) {
        // The Parcelable cast picks the parcelable putExtra overload. Visit is also Serializable,
        // so without the cast the call would be ambiguous.
        show(context, CHECKIN_NOTIFICATION_ID, context.getString(R.string.checkin_notification_title),
                context.getString(R.string.checkin_notification_text, visit.getName()),
                new Intent(context, MainNavigationActivity.class).putExtra(AlarmReceiver.EXTRA_VISIT_ALARM, (Parcelable) visit));
    }

    /**
     * Clears every notification the app has posted, of both kinds.
     */
    public static void cancelAllNotification(Context context) {
        context.getSystemService(NotificationManager.class).cancelAll();
    }
}
