/*
 * Checks that AlarmUtils schedules, fires and cancels reminders through the shadow AlarmManager
 * and NotificationManager. The review reminder only appears once a client is signed in. It goes
 * off five minutes after the class ends, and tapping its notification opens the main screen on a
 * rating dialog. Check-in alarms come from the geofence register broadcast, one for each upcoming
 * booked class, fifteen minutes before it starts. Firing an alarm means sending its PendingIntent
 * by hand, and tapping a notification means building MainNavigationActivity from the intent that
 * the notification saved.
 */
package com.weldaza.fma.util;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.widget.TextView;

import com.google.gson.JsonParser;
import com.weldaza.fma.R;
import com.weldaza.fma.ServerTest;
import com.weldaza.fma.geofence.GeofenceRegistrationReceiver;
import com.weldaza.fma.views.MainNavigationActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.Date;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ReminderTest extends ServerTest {

    private final Application app = RuntimeEnvironment.getApplication();

    private List<ShadowAlarmManager.ScheduledAlarm> alarms() {
        // Reads the alarms that the shadow AlarmManager holds right now, so each call reflects the
        // latest scheduling and cancelling.
        return shadowOf(app.getSystemService(AlarmManager.class)).getScheduledAlarms();
    }

    private List<Notification> notifications() {
        return shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications();
    }

    private long classStart(int classId) {
        // The class record's "start" field, in milliseconds, as the test server's data holds it.
        return server.find("classes", classId).get("start").getAsLong();
    }

    @Test
    public void reviewReminderFiresOpensTheRatingAndCancels() throws Exception {
        // The class end is taken from the server's own record, so the expected trigger time
        // follows the seed data.
        Date end = new Date(server.find("classes", 520).get("end").getAsLong());
        AlarmUtils.addReviewNotificationAlarm(app, 520, 501, "Downtown Studio", end);
        // Absence cannot be waited for, so a short sleep gives any asynchronous scheduling time to
        // happen before the test checks that signed out nothing was set.
        Thread.sleep(100);
        assertTrue(alarms().isEmpty());

        signInClient();
        AlarmUtils.addReviewNotificationAlarm(app, 520, 501, "Downtown Studio", end);
        waitFor(() -> alarms().size() == 1);
        // Five minutes after the end: with the class ending at time E, the alarm fires at E +
        // 300000 ms.
        assertEquals(end.getTime() + 5 * 60000, alarms().get(0).getTriggerAtMs());
        // Sending the alarm's PendingIntent runs the reminder as the system would when the alarm
        // goes off.
        alarms().get(0).operation.send();
        waitFor(() -> notifications().size() == 1);
        Intent tap = shadowOf(notifications().get(0).contentIntent).getSavedIntent();
        MainNavigationActivity main = Robolectric.buildActivity(MainNavigationActivity.class, tap).setup().get();
        AlertDialog rate = awaitAlert();
        assertEquals("How was Yoga Flow?", shadowOf(rate).getTitle().toString());

        // Cancelling takes the same class, visit, gym and end time as the add call, and the alarm
        // then disappears.
        AlarmUtils.cancelReviewNotificationAlarm(app, 520, 501, "Downtown Studio", new Date(end.getTime()));
        waitFor(() -> alarms().isEmpty());
    }

    @Test
    public void checkInAlarmsComeBeforeEachUpcomingClass() throws Exception {
        signInClient();
        // Books class 514 for client 100, so that it becomes the third upcoming class to get a
        // check-in alarm.
        server.data.getAsJsonArray("visits").add(JsonParser.parseString("{\"id\":807,\"clientId\":\"100\",\"classId\":514,\"signedIn\":false}"));
        app.sendBroadcast(new Intent(GeofenceRegistrationReceiver.ACTION_GEOFENCE_REGISTER));
        // Three alarms are expected, two of them fifteen minutes before classes 504 and 512.
        waitFor(() -> alarms().size() == 3);
        long inAWhile = classStart(504) - 15 * 60000;
        assertTrue(alarms().stream().anyMatch(a -> a.getTriggerAtMs() == inAWhile));
        assertTrue(alarms().stream().anyMatch(a -> a.getTriggerAtMs() == classStart(512) - 15 * 60000));
        ShadowAlarmManager.ScheduledAlarm soon = alarms().get(0);
        // The remaining alarm is due within a minute of now, which is the one this test fires.
        assertTrue(Math.abs(soon.getTriggerAtMs() - System.currentTimeMillis()) < 60000);

        soon.operation.send();
        waitFor(() -> notifications().size() == 1);
        // The notification names the class that is about to start.
        assertEquals("Core Express starts soon. Tap to check in.", shadowOf(notifications().get(0)).getContentText().toString());
        Intent tap = shadowOf(notifications().get(0).contentIntent).getSavedIntent();
        MainNavigationActivity main = Robolectric.buildActivity(MainNavigationActivity.class, tap).setup().get();
        // Lets the class screen finish its server calls before its header and its second button
        // are read.
        settle();
        assertEquals("Core Express", ((TextView) main.findViewById(R.id.class_header_name)).getText().toString());
        assertEquals("Check me in", ((TextView) main.findViewById(R.id.book_multiple)).getText().toString());
        AlarmUtils.unregisterGeofenceAlarms(app);
        assertTrue(alarms().isEmpty());
        // Unregistering removes both the scheduled alarms and any check-in notification already
        // posted.
        assertTrue(notifications().isEmpty());
    }
}
