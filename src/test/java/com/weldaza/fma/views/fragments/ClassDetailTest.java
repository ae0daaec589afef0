/*
 * Opens class screens of MainNavigationActivity on the test server's seed classes, presses their
 * buttons as a user would, and checks dialogs, server records, alarms, calendar writes and
 * permission requests. start builds the main screen and keeps controller and main. open rebuilds
 * it and pushes the detail fragment for a class, and the helpers read and press buttons on that
 * screen. settle follows each step, so a check runs only after the server has stopped receiving
 * calls and every answer has been handled. Bookings and sign-in changes go into the server data
 * shared by the whole test.
 */
package com.weldaza.fma.views.fragments;

import android.Manifest;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.galrelor.data.services.http.GsonRequest;
import com.google.gson.JsonParser;
import com.weldaza.fma.R;
import com.weldaza.fma.ServerTest;
import com.weldaza.fma.geofence.GeofenceRegistrationReceiver;
import com.weldaza.fma.model.ClassData;
import com.weldaza.fma.util.NavigationActivityHelper;
import com.weldaza.fma.views.AuthenticationActivity;
import com.weldaza.fma.views.MainNavigationActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import static com.weldaza.fma.views.SignInTest.menu;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ClassDetailTest extends ServerTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private ActivityController<MainNavigationActivity> controller;
    private MainNavigationActivity main;

    private void start() {
        controller = Robolectric.buildActivity(MainNavigationActivity.class).setup();
        main = controller.get();
        // Waits for the schedule's first calls, so later steps do not race them.
        settle();
    }

    /** Opens the class screen as the schedule does, for a class of any day. */
    private void open(int classId) {
        start();
        // The server's JSON for the class is parsed into ClassData with the app's own Gson, as a
        // schedule row would give it, for a class on any date.
        ClassData classData = GsonRequest.GSON.fromJson(server.classData(server.find("classes", classId), null, null).toString(), ClassData.class);
        // Pushes the detail fragment directly instead of finding the class in the day's list.
        main.addFragmentToStack(NavigationActivityHelper.getScheduleClassDetailFragment(classData));
        settle();
    }

    private Button button() {
        return (Button) main.findViewById(R.id.class_button);
    }

    private Button second() {
        return (Button) main.findViewById(R.id.book_multiple);
    }

    private String text(int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    /** Clicks the button as a user can: only when it is shown and enabled. */
    private void press(Button button) {
        // Fails the test instead of clicking a hidden or disabled button that no user could press.
        assertTrue(button.isShown() && button.isEnabled());
        button.performClick();
    }

    private AlertDialog tap(Button button) {
        press(button);
        settle();
        // Returns the alert shown after the server calls triggered by the press have finished.
        return awaitAlert();
    }

    private void grant(String permission, int requestCode) {
        // The permission is granted first, so a check the screen makes after the callback also
        // passes.
        shadowOf(app).grantPermissions(permission);
        // Delivers the answer with the request code the screen asked with, as the system would
        // after the permission prompt.
        main.onRequestPermissionsResult(requestCode, new String[]{permission}, new int[]{PackageManager.PERMISSION_GRANTED});
        settle();
    }

    /** Signs the member in through the login screen that the class screen started, and hands its
     * result back. */
    private void signInThrough(Intent signIn) {
        android.app.Activity login = Robolectric.buildActivity(AuthenticationActivity.class, signIn).setup().get();
        ((EditText) login.findViewById(R.id.username)).setText("member@example.com");
        ((EditText) login.findViewById(R.id.password)).setText("secret1");
        login.findViewById(R.id.login).performClick();
        // The login screen has finished and its result code is ready.
        waitFor(login::isFinishing);
        // Pausing, delivering the result and resuming follows the order in which a returning
        // activity gets onActivityResult. The settle afterwards lets the booking that follows
        // sign-in complete.
        controller.pause();
        shadowOf(main).receiveResult(signIn, shadowOf(login).getResultCode(), null);
        controller.resume();
        settle();
    }

    private void book(int classId) {
        // The visit id is 900 plus the class id, so booking class 514 creates visit 1414, which
        // the check-in test reads back.
        server.data.getAsJsonArray("visits").add(JsonParser.parseString("{\"id\":" + (900 + classId) + ",\"clientId\":\"100\",\"signedIn\":false,\"classId\":" + classId + "}"));
    }

    @Test
    public void theScheduleOpensAClassWithItsDescription() {
        start();
        ListView schedule = (ListView) main.findViewById(android.R.id.list);
        waitFor(() -> schedule.getAdapter() != null);
        assertEquals("Downtown Studio", main.getTitle().toString());
        // The seed gives the first gym 13 schedule rows, and row 2 is Yoga Flow.
        assertEquals(13, schedule.getAdapter().getCount());
        schedule.performItemClick(schedule, 2, 2);
        settle();
        assertEquals("Yoga Flow", text(R.id.class_header_name));
        assertTrue(text(R.id.class_detail).startsWith("At Downtown Studio\n\nA flowing vinyasa class"));
        assertEquals("Book", button().getText().toString());

        open(509);
        // Class 509 is cancelled, so its description starts with the cancelled notice and it
        // cannot be booked.
        assertTrue(text(R.id.class_detail).startsWith(main.getString(R.string.class_has_been_canceled)));
        assertFalse(button().isEnabled());
    }

    @Test
    public void signedOutBookSignsInAndThenBooks() {
        open(501);
        press(button());
        // Booking while signed out starts the login screen first, and the booking happens once its
        // result comes back.
        Intent signIn = shadowOf(main).getNextStartedActivity();
        assertEquals(AuthenticationActivity.class.getName(), signIn.getComponent().getClassName());
        signInThrough(signIn);
        assertEquals(main.getString(R.string.dialog_now_you_registered_message, "Yoga Flow"), message(awaitAlert()));
        // Exactly one visit exists for class 501 after signing in, so the booking was made once.
        assertEquals(1, server.all("visits", v -> v.get("classId").getAsInt() == 501).size());
    }

    @Test
    public void bookAddAReminderAndRegisterCheckIns() {
        signInClient();
        open(501);
        AlertDialog booked = tap(button());
        assertEquals(main.getString(R.string.dialog_now_you_registered_message, "Yoga Flow"), message(booked));
        assertEquals("Cancel", button().getText().toString());
        // Booking also schedules an alarm right away.
        assertFalse(shadowOf(app.getSystemService(AlarmManager.class)).getScheduledAlarms().isEmpty());
        click(booked, DialogInterface.BUTTON_NEUTRAL);
        // The neutral button of the booked dialog asks for fine location before check-in reminders
        // can be registered.
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, shadowOf(main).getLastRequestedPermission().requestedPermissions[0]);
        grant(Manifest.permission.ACCESS_FINE_LOCATION, 171);
        // Once location is granted, the screen broadcasts the geofence register action.
        assertTrue(shadowOf(app).getBroadcastIntents().stream().anyMatch(i -> GeofenceRegistrationReceiver.ACTION_GEOFENCE_REGISTER.equals(i.getAction())));

        open(507);
        // For class 507 the booked dialog's positive button adds the class to the calendar. Once
        // the calendar permission is granted, exactly one row is inserted.
        click(tap(button()), DialogInterface.BUTTON_POSITIVE);
        grant(Manifest.permission.WRITE_CALENDAR, 273);
        assertEquals(1, shadowOf(main.getContentResolver()).getInsertStatements().size());
        assertEquals(main.getString(R.string.calendar_added_message), message(awaitAlert()));
    }

    @Test
    public void joinAndLeaveAWaitlist() {
        signInClient();
        open(502);
        assertEquals("Join waitlist", button().getText().toString());
        // Class 502 is full, so the button joins the waitlist. It then offers to leave it, and
        // leaving removes the class's waitlist entries from the server.
        assertEquals(main.getString(R.string.dialog_client_added_to_wait_list_message, "Spin"), message(tap(button())));
        assertEquals("Cancel waitlist", button().getText().toString());
        click(tap(button()), DialogInterface.BUTTON_POSITIVE);
        settle();
        assertEquals(main.getString(R.string.dialog_has_been_removed_waitlist_message, "Spin"), message(awaitAlert()));
        assertTrue(server.all("waitlist", w -> w.get("classId").getAsInt() == 502).isEmpty());
    }

    @Test
    public void cancelABookingLateOrNotAllowed() {
        signInClient();
        // Granted up front, so cancelling can also delete the calendar entry, which shows as one
        // delete statement.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_CALENDAR);
        open(512);
        AlertDialog confirm = tap(button());
        assertEquals(main.getString(R.string.class_cancel_warning_msg, "Zumba"), message(confirm));
        click(confirm, DialogInterface.BUTTON_POSITIVE);
        settle();
        assertEquals(main.getString(R.string.dialog_class_has_been_canceled_message, "Zumba"), message(awaitAlert()));
        assertEquals(1, shadowOf(main.getContentResolver()).getDeleteStatements().size());
        assertTrue(server.all("visits", v -> v.get("classId").getAsInt() == 512).isEmpty());

        open(504);
        // Class 504 is already booked but within the late-cancel period, so the warning changes.
        assertEquals(main.getString(R.string.class_late_cancel_warning_msg, "Yoga Flow"), message(tap(button())));
        // Each server starts fresh, so classes 503 and 510 are booked here before their cancel
        // buttons can show.
        book(503);
        open(503);
        assertEquals(main.getString(R.string.class_cancel_warning_msg, "Pilates"), message(tap(button())));
        book(510);
        open(510);
        // For class 510 the studio's own text comes before the app's not-allowed message.
        assertEquals("Please call us at 555-0100.\n" + main.getString(R.string.class_cancel_not_allowed), message(tap(button())));
    }

    @Test
    public void aClassThatNeedsAPassIsBoughtThenBooked() {
        signInClient();
        // Lets purchases through on the server, so the cart can be paid.
        server.approveBilling();
        open(505);
        press(button());
        settle();
        ListView services = (ListView) main.findViewById(android.R.id.list);
        // A class that needs a pass opens a list of two services. The second is bought, and the
        // class is then booked.
        waitFor(() -> services.getAdapter() != null && services.getAdapter().getCount() == 2);
        services.performItemClick(services, 1, 1);
        main.findViewById(R.id.getclasses_checkout).performClick();
        main.findViewById(R.id.cart_pay).performClick();
        settle();
        assertEquals(main.getString(R.string.dialog_now_you_registered_message, "Boxing"), message(awaitAlert()));
        assertEquals(1, server.all("visits", v -> v.get("classId").getAsInt() == 505).size());
    }

    @Test
    public void otherStatusesExplainThemselves() {
        signInClient();
        // Each pair is a class id and the message that pressing its button should show.
        int[][] errors = {{511, R.string.class_error_client_already_booked}, {515, R.string.class_error_outside_schedule_window},
                {508, R.string.class_error_client_dont_meet_prereqs}, {516, R.string.class_error_client_already_in_waitlist}};
        for (int[] error : errors) {
            // Each class is opened on a freshly built screen, so the result of one pair cannot
            // carry over to the next.
            open(error[0]);
            assertEquals(main.getString(error[1]), message(tap(button())));
        }
        open(503);
        // Class 503 is full and has no waitlist, so the button only shows Full and stays disabled.
        assertEquals("Full", button().getText().toString());
        assertFalse(button().isEnabled());
        open(506);
        assertEquals(main.getString(R.string.class_add_to_calendar), button().getText().toString());
    }

    @Test
    public void liveEditSignsInAndOpensWithTheClientOfTheGym() {
        // Selects the second gym while signed out, so class 601 is shown under that gym.
        selectGym(1002);
        open(601);
        assertEquals("Reserve on our site", button().getText().toString());
        press(button());
        signInThrough(shadowOf(main).getNextStartedActivity());
        WebView page = (WebView) ((android.view.ViewGroup) main.findViewById(R.id.container)).getChildAt(0);
        // The booking page is opened with client 104, the member's client at this gym, not the 100
        // used at the first gym.
        assertEquals("https://book.example.com/riverside?classId=601&scheduleId=61&clientId=104", shadowOf(page).getLastLoadedUrl());
    }

    @Test
    public void checkMeInSignsTheVisitIn() {
        signInClient();
        book(514);
        open(514);
        assertEquals("Check me in", second().getText().toString());
        press(second());
        settle();
        // book(514) created visit 1414, and checking in marks it as signed in on the server.
        assertTrue(server.find("visits", 1414).get("signedIn").getAsBoolean());
    }

    @Test
    public void recurringShareAndAnUnverifiedClient() {
        signInClient();
        open(501);
        // The share button is in the action bar's custom view and opens a system chooser.
        main.getActionBarCustomView().findViewById(R.id.schedule_share).performClick();
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(main).getNextStartedActivity().getAction());
        assertEquals(main.getString(R.string.class_signup_book_recurring_classes), second().getText().toString());
        press(second());
        settle();
        // The recurring option lists the five coming classes that can be reserved.
        assertEquals(5, ((ListView) main.findViewById(R.id.class_reservation_list)).getAdapter().getCount());

        // Marks user 7 as unverified on the server, so the next booking asks for verification and
        // sends an activation link to the member's email.
        server.find("users", 7).addProperty("verified", false);
        open(501);
        click(tap(button()), DialogInterface.BUTTON_POSITIVE);
        settle();
        assertEquals(main.getString(R.string.dialog_activation_link_sent_message, "member@example.com"), message(awaitAlert()));
    }
}
