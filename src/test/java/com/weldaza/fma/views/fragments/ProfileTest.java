/*
 * Drives MainNavigationActivity under Robolectric against the ServerTest server to check the
 * member's lists of booked classes, appointments and attendance, the rating dialog, and what a
 * signed-out user sees. Most tests sign in, open a list from the navigation menu with open, wait
 * for it and lay it out with awaitRows, then read entries by adapter item with rows and by child
 * view with row. Some tests change server.data and then refresh with pull, which fakes a drag on
 * the swipe container. The main field always holds the activity built by the latest open, so view
 * lookups after a second open read the new screen.
 */
package com.weldaza.fma.views.fragments;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonParser;
import com.weldaza.fma.R;
import com.weldaza.fma.ServerTest;
import com.weldaza.fma.model.Visit;
import com.weldaza.fma.model.views.ReviewEvent;
import com.weldaza.fma.views.MainNavigationActivity;
import com.weldaza.fma.views.widgets.StarBar;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import static com.weldaza.fma.views.SignInTest.menu;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ProfileTest extends ServerTest {

    /**
     * Set by open and by aReviewEventOpensItsRatingDialogOnce; each call builds a new activity, so
     * earlier references to views stay on the old one.
     */
    private MainNavigationActivity main;

    /**
     * setup runs the activity to the resumed state before the menu item is chosen; the returned
     * list may still have no adapter until its data arrives.
     */
    private ListView open(int menuItem) {
        main = Robolectric.buildActivity(MainNavigationActivity.class).setup().get();
        menu(main).performIdentifierAction(menuItem, 0);
        return (ListView) main.findViewById(android.R.id.list);
    }

    /** Waits for the list's content and lays its rows out. */
    private static ListView awaitRows(ListView list) {
        // Waits for the adapter first, because measuring and laying out a list with no data would
        // leave it with no child views.
        waitFor(() -> list.getAdapter() != null);
        // A fixed 480 by 4000 exact size gives every row room to be laid out, so row can find it
        // through getChildAt and the list stays scrolled to the top.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 4000);
        return list;
    }

    /** The names of the visits, with "#" for each section title, in order. */
    private static List<String> rows(ListView list) {
        List<String> rows = new ArrayList<>();
        // Reads adapter items rather than views, so every entry counts, including any not laid
        // out; each non-Visit item is taken as a section title and becomes "#".
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object row = list.getAdapter().getItem(i);
            rows.add(row instanceof Visit ? ((Visit) row).getName() : "#");
        }
        return rows;
    }

    private static View row(ListView list, String name) {
        // Uses the child index as the adapter position too, which matches only while the first
        // visible row is position 0, as after awaitRows.
        for (int i = 0; i < list.getChildCount(); i++) {
            if (list.getAdapter().getItem(i) instanceof Visit && name.equals(((Visit) list.getAdapter().getItem(i)).getName())) {
                return list.getChildAt(i);
            }
        }
        // Reached when no laid-out row carries the name, so a missing visit fails the test with
        // its name in the message.
        throw new AssertionError("No row " + name);
    }

    private static int shown(View row, int id) {
        // Returns View.VISIBLE, INVISIBLE or GONE; throws if the row has no view with that id.
        return row.findViewById(id).getVisibility();
    }

    private static void pull(View view) {
        // Both events share one down time; the move goes from y 10 to y 400, a 390-pixel downward
        // drag over 50 ms, and no ACTION_UP follows.
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 100, 10, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_MOVE, 100, 400, 0));
    }

    @Test
    public void myClassesShowsUpcomingClassesByMonthAndRefreshes() {
        signInClient();
        ListView list = awaitRows(open(R.id.menu_my_classes));
        assertEquals("#", rows(list).get(0));
        List<String> classes = rows(list);
        // Dropping the section titles leaves only visit names, so the order check does not depend
        // on how many titles there are.
        classes.removeIf("#"::equals);
        assertEquals(List.of("Yoga Flow", "Zumba", "Barre"), classes);
        // Barre shows both the waitlist marker and the confirmed icon, while Zumba hides the
        // waitlist marker.
        assertEquals(View.VISIBLE, shown(row(list, "Barre"), R.id.waitlist_unconfirmed));
        assertEquals(View.VISIBLE, shown(row(list, "Barre"), R.id.class_confirmed_icon));
        assertEquals(View.GONE, shown(row(list, "Zumba"), R.id.waitlist_unconfirmed));
        assertEquals("Zoe Ray", ((TextView) row(list, "Zumba").findViewById(R.id.class_staff)).getText().toString());

        // Books client 100 into class 501 a second time straight in the server's data; after the
        // pull, Yoga Flow must appear twice, which differing first and last indexes prove.
        server.data.getAsJsonArray("visits").add(JsonParser.parseString("{\"id\":806,\"clientId\":\"100\",\"classId\":501}"));
        pull(main.findViewById(R.id.swipe_container));
        waitFor(() -> rows(list).contains("Yoga Flow") && rows(list).lastIndexOf("Yoga Flow") != rows(list).indexOf("Yoga Flow"));
    }

    @Test
    public void aBookedClassOpensFromMyClasses() {
        signInClient();
        ListView list = awaitRows(open(R.id.menu_my_classes));
        list.performItemClick(row(list, "Zumba"), rows(list).indexOf("Zumba"), 0);
        // Lets the detail screen finish loading before its views are read.
        settle();
        assertEquals("Zumba", ((TextView) main.findViewById(R.id.class_header_name)).getText().toString());
        assertTrue(((TextView) main.findViewById(R.id.class_detail)).getText().toString().endsWith("Dance your way fit."));
        // A class the member has already booked offers Cancel.
        assertEquals("Cancel", ((TextView) main.findViewById(R.id.class_button)).getText().toString());
    }

    @Test
    public void appointmentsShowUpcomingOnesAndTheirDetail() {
        signInClient();
        ListView list = awaitRows(open(R.id.menu_appointments));
        assertEquals(List.of("#", "Personal Training"), rows(list));
        // Position 1, because position 0 is the section title.
        list.performItemClick(row(list, "Personal Training"), 1, 1);
        assertEquals("Personal Training", ((TextView) main.findViewById(R.id.appointment_name)).getText().toString());
        assertEquals("Pat Moss", ((TextView) main.findViewById(R.id.appointment_staff)).getText().toString());
        assertEquals("Downtown Studio", ((TextView) main.findViewById(R.id.appointment_location)).getText().toString());

        // Removing the only appointment and opening a new activity leaves an empty adapter, so the
        // list shows its empty text.
        server.data.getAsJsonArray("appointments").remove(0);
        ListView none = awaitRows(open(R.id.menu_appointments));
        assertTrue(none.getAdapter().isEmpty());
        assertEquals(main.getString(R.string.appointment_main_schedule_empty),
                ((TextView) main.findViewById(android.R.id.empty)).getText().toString());
    }

    @Test
    public void attendanceRatesEndedClasses() {
        signInClient();
        ListView list = awaitRows(open(R.id.menu_attendance));
        // Each of the four ended visits sits under its own section title.
        assertEquals(List.of("#", "Spin", "#", "Massage", "#", "Yoga Flow", "#", "Zumba"), rows(list));
        // Massage shows neither rating control.
        assertEquals(View.GONE, shown(row(list, "Massage"), R.id.rate_review_button));
        assertEquals(View.GONE, shown(row(list, "Massage"), R.id.rate_review_starbar));
        // Zumba, already rated 4, shows its stars and no button.
        assertEquals(4, ((StarBar) row(list, "Zumba").findViewById(R.id.rate_review_starbar)).getStarRating());
        assertEquals(View.GONE, shown(row(list, "Zumba"), R.id.rate_review_button));

        row(list, "Yoga Flow").findViewById(R.id.rate_review_button).performClick();
        AlertDialog dialog = awaitAlert();
        ViewGroup stars = (ViewGroup) dialog.findViewById(R.id.rate_review_stars);
        // Child 4 is the fifth star, so the rating sent for visit 804 is 5.
        stars.getChildAt(4).performClick();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> !dialog.isShowing());
        assertEquals(5, server.all("ratings", r -> r.get("visitId").getAsInt() == 804).get(0).get("rating").getAsInt());
        // Lays the list out again so row sees the refreshed Yoga Flow entry, which now shows stars
        // in place of the button.
        awaitRows(list);
        assertEquals(View.VISIBLE, shown(row(list, "Yoga Flow"), R.id.rate_review_starbar));
        assertEquals(View.GONE, shown(row(list, "Yoga Flow"), R.id.rate_review_button));
    }

    @Test
    public void attendanceWithReviewsOffHasNoRatingControls() {
        signInClient();
        // With gym 1002 selected, none of the three classes shows a rating button or stars.
        selectGym(1002);
        ListView list = awaitRows(open(R.id.menu_attendance));
        for (String name : List.of("Spin", "Yoga Flow", "Zumba")) {
            assertEquals(View.GONE, shown(row(list, name), R.id.rate_review_button));
            assertEquals(View.GONE, shown(row(list, name), R.id.rate_review_starbar));
        }
    }

    @Test
    public void aReviewEventOpensItsRatingDialogOnce() {
        signInClient();
        // The ReviewEvent extra in the launching intent makes the new activity open the rating
        // dialog for class 501, titled with its name.
        Intent intent = new Intent().putExtra("ReviewEvent", new ReviewEvent(520, 7, 501, "Downtown Studio", new Date()));
        main = Robolectric.buildActivity(MainNavigationActivity.class, intent).setup().get();
        AlertDialog dialog = awaitAlert();
        assertEquals(main.getString(R.string.rate_review_title, "Yoga Flow"),
                shadowOf(dialog).getTitle().toString());
        click(dialog, DialogInterface.BUTTON_NEGATIVE);
        // Counts the recorded calls so the refresh can be checked to send exactly two more
        // requests.
        int calls = server.calls.size();
        pull(main.findViewById(R.id.swipe_container));
        waitFor(() -> server.calls.size() == calls + 2);
        awaitRows((ListView) main.findViewById(android.R.id.list));
        // The dismissed dialog stays closed and is still the latest alert, so the refresh did not
        // open the rating dialog a second time.
        assertFalse(dialog.isShowing());
        assertEquals(dialog, ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void signedOutListsShowNothingAndAskForNothing() {
        ListView list = open(R.id.menu_my_classes);
        // Signed out, the list gets no adapter and shows its empty text.
        assertNull(list.getAdapter());
        assertEquals(main.getString(R.string.classes_main_schedule_empty),
                ((TextView) main.findViewById(android.R.id.empty)).getText().toString());
        open(R.id.menu_attendance);
        open(R.id.menu_appointments);
        // Every recorded call fetches the classes of location 1, so opening the three lists sent
        // no other request.
        assertTrue(server.calls.stream().allMatch(call -> call.startsWith("GET /rest/locations/1/classes")));
    }
}
