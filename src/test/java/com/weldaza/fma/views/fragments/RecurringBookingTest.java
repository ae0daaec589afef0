/*
 * Tests the recurring booking screen for class 501, whose five rows hold the repeat period, the
 * weekdays, the start and end dates and the number of classes that will be booked. open signs in
 * and pushes the screen, clickRow opens a row's dialog, pickDate sets a date row to a day offset
 * from the class start, and bookThreeWeeks books and returns the summary dialog. One test calls
 * BookingClassesViewDomain.getRecurringDates directly. The booking tests continue into scheduled
 * alarms, calendar inserts behind the WRITE_CALENDAR permission, and the messages shown to a
 * member who cannot book.
 */
package com.weldaza.fma.views.fragments;

import android.Manifest;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.provider.CalendarContract;
import android.widget.ListView;
import android.widget.TextView;

import com.galrelor.data.services.http.GsonRequest;
import com.weldaza.fma.R;
import com.weldaza.fma.ServerTest;
import com.weldaza.fma.domain.view.BookingClassesViewDomain;
import com.weldaza.fma.model.ClassData;
import com.weldaza.fma.util.NavigationActivityHelper;
import com.weldaza.fma.views.MainNavigationActivity;
import com.weldaza.fma.views.widgets.calendarview.CalendarView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.Calendar;
import java.util.List;

import kankan.wheel.widget.WheelView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class RecurringBookingTest extends ServerTest {

    /**
     * Kept so a test can pause and resume the activity after the permission has been denied twice.
     */
    private ActivityController<MainNavigationActivity> controller;
    private MainNavigationActivity main;
    private ListView rows;

    /** Opens the screen for Yoga Flow tomorrow, as the class screen does, and waits for its schedule. */
    private void open() {
        signInClient();
        // Turns the server's JSON for class 501 into ClassData with the app's own Gson, so the
        // screen gets the same object a server reply would give.
        ClassData yoga = GsonRequest.GSON.fromJson(server.classData(server.find("classes", 501), null, null).toString(), ClassData.class);
        controller = Robolectric.buildActivity(MainNavigationActivity.class).setup();
        main = controller.get();
        main.addFragmentToStack(NavigationActivityHelper.getScheduleClassSignupFragment(main, yoga));
        rows = (ListView) main.findViewById(R.id.class_reservation_list);
        // The screen is only filled after its schedule request; the always-true wait and the idle
        // main looper then run posted work before rows are read.
        waitFor(() -> server.calls.contains("POST /xml/GetClassSchedule"));
        waitFor(() -> true);
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    private String row(int position) {
        return ((com.weldaza.fma.model.views.ReservationCellInfo) rows.getAdapter().getItem(position)).getText();
    }

    private AlertDialog clickRow(int position) {
        // Passes the list as the clicked view and the position as the id too; only the position
        // decides which dialog opens.
        rows.performItemClick(rows, position, position);
        return awaitAlert();
    }

    /**
     * row is 2 for the start date or 3 for the end date; daysFromClass may be negative to pick a
     * day before the class.
     */
    private void pickDate(int row, int daysFromClass) {
        AlertDialog dialog = clickRow(row);
        Calendar day = Calendar.getInstance();
        // Days are counted from class 501's start time in epoch milliseconds.
        day.setTimeInMillis(server.find("classes", 501).get("start").getAsLong());
        day.add(Calendar.DAY_OF_YEAR, daysFromClass);
        ((CalendarView) dialog.findViewById(R.id.calendar)).setDate(day.getTimeInMillis());
        click(dialog, DialogInterface.BUTTON_POSITIVE);
    }

    private AlertDialog bookThreeWeeks() {
        // An end date 14 days after the class, at one week apart, gives three classes on days 0, 7
        // and 14, so the summary has three lines.
        pickDate(3, 14);
        main.findViewById(R.id.class_reservation_recurring).performClick();
        return awaitAlert();
    }

    @Test
    public void theScreenShowsTheClassAndFiveRows() {
        open();
        assertEquals("Yoga Flow", ((TextView) main.findViewById(R.id.class_header_name)).getText().toString());
        assertEquals(5, rows.getAdapter().getCount());
        // By default the period is one week, the weekday is the class's own (short name from %ta),
        // start equals end, and one class is counted.
        assertEquals("Every 1 week(s)", row(0));
        assertEquals(String.format("%ta", new java.util.Date(server.find("classes", 501).get("start").getAsLong())), row(1));
        assertEquals(row(2), row(3));
        assertEquals("1", row(4));
    }

    @Test
    public void everyDaysStartAndEndChangeTheCount() {
        open();
        // Ending 28 days after the class gives days 0, 7, 14, 21 and 28, so five classes.
        pickDate(3, 28);
        assertEquals("5", row(4));
        AlertDialog every = clickRow(0);
        ((WheelView) every.findViewById(R.id.every_amount_wheel)).setCurrentItem(1);
        assertEquals("Every 2 week(s)", row(0));
        assertEquals("3", row(4));
        ((WheelView) every.findViewById(R.id.every_amount_wheel)).setCurrentItem(0);
        click(every, DialogInterface.BUTTON_POSITIVE);

        AlertDialog days = clickRow(1);
        // Adding the second weekday in the list raises the count from 5 to 9; moving the start 7
        // days later then drops it to 7.
        days.getListView().performItemClick(days.getListView(), 1, 1);
        click(days, DialogInterface.BUTTON_POSITIVE);
        assertEquals("9", row(4));
        pickDate(2, 7);
        assertEquals("7", row(4));

        // A start before the class is refused; the start stays at 7 days, so an end 6 days after
        // the class falls before it and gets the other error.
        pickDate(2, -1);
        assertEquals(main.getString(R.string.class_signup_date_start_before_class), message(awaitAlert()));
        click(awaitAlert(), DialogInterface.BUTTON_POSITIVE);
        pickDate(3, 6);
        assertEquals(main.getString(R.string.class_signup_date_end_before_start), message(awaitAlert()));
    }

    @Test
    public void recurringDatesFollowTheWeekdaysAndThePeriod() {
        ClassData monday = GsonRequest.GSON.fromJson("{\"startDateTime\":\"2027-01-04T09:30:00\"}", ClassData.class);
        String[] days = {"Mon", "Wed"};
        Calendar end = new java.util.GregorianCalendar(2027, Calendar.MARCH, 31);
        // Mondays only (first flag), every 2 months from Monday 4 January 2027 to 31 March:
        // January 4, 11, 18 and 25, February skipped, then March 1, 8, 15, 22 and 29.
        List<java.util.Date> months = BookingClassesViewDomain.getRecurringDates(days, "2", new boolean[]{true, false}, "month(s)",
                monday, monday.getStartDateTime(), end.getTime());
        assertEquals(List.of(4, 11, 18, 25, 1, 8, 15, 22, 29), months.stream().map(d -> d.getDate()).collect(java.util.stream.Collectors.toList()));
        // Every date keeps the class's 9:30 start time.
        assertTrue(months.stream().allMatch(d -> d.getHours() == 9 && d.getMinutes() == 30));
        List<java.util.Date> weeks = BookingClassesViewDomain.getRecurringDates(days, "3", new boolean[]{true, true}, "week(s)",
                monday, new java.util.GregorianCalendar(2027, Calendar.JANUARY, 5).getTime(), new java.util.GregorianCalendar(2027, Calendar.FEBRUARY, 1).getTime());
        assertEquals(List.of(6, 11, 27, 1), weeks.stream().map(d -> d.getDate()).collect(java.util.stream.Collectors.toList()));
    }

    @Test
    public void bookingListsTheClassesAndAddsThemToTheCalendar() {
        open();
        AlertDialog summary = bookThreeWeeks();
        assertEquals(main.getString(R.string.booking_summary), shadowOf(summary).getTitle().toString());
        String[] lines = message(summary).split("\n");
        assertEquals(3, lines.length);
        assertTrue(lines[2].endsWith("The class is full"));
        // Only two visits exist for classes 501 or 507 because the third summary line says the
        // class is full.
        assertEquals(2, server.all("visits", v -> v.get("classId").getAsInt() == 501 || v.get("classId").getAsInt() == 507).size());
        // Booking schedules at least one alarm.
        waitFor(() -> !shadowOf(main.getSystemService(AlarmManager.class)).getScheduledAlarms().isEmpty());

        click(summary, DialogInterface.BUTTON_POSITIVE);
        // Pressing the positive button asks for WRITE_CALENDAR; the test grants it and delivers
        // the result itself with request code 273.
        assertEquals(Manifest.permission.WRITE_CALENDAR, shadowOf(main).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_CALENDAR);
        main.onRequestPermissionsResult(273, new String[]{Manifest.permission.WRITE_CALENDAR}, new int[]{PackageManager.PERMISSION_GRANTED});
        // One event is inserted into the calendar for each of the two booked classes; the final
        // dialog's button then closes the screen.
        assertEquals(2, shadowOf(main.getContentResolver()).getInsertStatements().size());
        assertEquals(CalendarContract.Events.CONTENT_URI, shadowOf(main.getContentResolver()).getInsertStatements().get(0).getUri());
        click(awaitAlert(), DialogInterface.BUTTON_POSITIVE);
        assertNull(main.findViewById(R.id.class_reservation_list));
    }

    @Test
    public void shareCloseAndACalendarDeniedThenDeniedForGood() {
        open();
        AlertDialog summary = bookThreeWeeks();
        summary.findViewById(R.id.dialog_share).performClick();
        // Share starts a chooser, and the negative button closes the screen.
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(main).getNextStartedActivity().getAction());
        click(summary, DialogInterface.BUTTON_NEGATIVE);
        assertNull(main.findViewById(R.id.class_reservation_list));

        open();
        click(bookThreeWeeks(), DialogInterface.BUTTON_POSITIVE);
        // With the rationale flag on, a denial shows the calendar rationale naming the app, and
        // its positive button asks again.
        shadowOf(main.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.WRITE_CALENDAR, true);
        main.onRequestPermissionsResult(273, new String[]{Manifest.permission.WRITE_CALENDAR}, new int[]{PackageManager.PERMISSION_DENIED});
        AlertDialog rationale = awaitAlert();
        assertEquals(main.getString(R.string.permissions_request_calendar, main.getString(R.string.app_name)), message(rationale));
        shadowOf(main.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.WRITE_CALENDAR, false);
        click(rationale, DialogInterface.BUTTON_POSITIVE);
        assertEquals(Manifest.permission.WRITE_CALENDAR, shadowOf(main).getLastRequestedPermission().requestedPermissions[0]);
        main.onRequestPermissionsResult(273, new String[]{Manifest.permission.WRITE_CALENDAR}, new int[]{PackageManager.PERMISSION_DENIED});
        // A second denial without the rationale flag leaves the screen open until the activity is
        // paused and resumed.
        assertFalse(main.findViewById(R.id.class_reservation_list) == null);
        controller.pause().resume();
        assertNull(main.findViewById(R.id.class_reservation_list));
    }

    @Test
    public void aClientWhoCannotBookIsToldWhy() {
        open();
        // An unverified user 7 gets the not-verified message; its positive button makes the server
        // record an activation link for the member's email, shown in the next alert.
        server.find("users", 7).addProperty("verified", false);
        main.findViewById(R.id.class_reservation_recurring).performClick();
        AlertDialog notVerified = awaitAlert();
        assertEquals(main.getString(R.string.dialog_user_not_verified_message), message(notVerified));
        click(notVerified, DialogInterface.BUTTON_POSITIVE);
        waitFor(() -> message(awaitAlert()).contains("member@example.com"));
        assertEquals("[\"member@example.com\"]", server.data.get("activationLinks").toString());

        server.find("users", 7).addProperty("verified", true);
        // Missing required fields and then missing billing info each get their own message, and no
        // visit to class 501 is made in any of the three cases.
        server.find("clients", 100).addProperty("missingRequiredFields", true);
        main.findViewById(R.id.class_reservation_recurring).performClick();
        waitFor(() -> main.getString(R.string.dialog_missing_required_fields_message).equals(message(awaitAlert())));
        server.find("clients", 100).addProperty("missingRequiredFields", false);
        server.find("clients", 100).addProperty("missingBillingInfo", true);
        main.findViewById(R.id.class_reservation_recurring).performClick();
        waitFor(() -> main.getString(R.string.dialog_missing_billing_info_message).equals(message(awaitAlert())));
        assertTrue(server.all("visits", v -> v.get("classId").getAsInt() == 501).isEmpty());
    }
}
