/*
 * Tests the store screen: the signed-out prompt, buying services through the cart once billing is
 * approved, the narrowed service lists when opened for a class, appointment or enrollment, a gym's
 * web store and the connection error. openStore opens it from the menu, while openStoreFor pushes
 * it with one argument the way the class screen does. names waits for the list and reads service
 * names from the adapter, and passes counts the passes stored on the server for a service.
 */
package com.weldaza.fma.views.fragments;

import android.app.AlertDialog;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.galrelor.data.services.http.GsonRequest;
import com.weldaza.fma.R;
import com.weldaza.fma.ServerTest;
import com.weldaza.fma.model.Appointment;
import com.weldaza.fma.model.ClassData;
import com.weldaza.fma.model.ClassSchedule;
import com.weldaza.fma.model.Service;
import com.weldaza.fma.util.NavigationActivityHelper;
import com.weldaza.fma.views.MainNavigationActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import static com.weldaza.fma.views.SignInTest.menu;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

public class StoreTest extends ServerTest {

    /**
     * Set only by openStore, so signedOutTheStoreAsksToSignIn can pause and resume that activity.
     */
    private ActivityController<MainNavigationActivity> controller;
    private MainNavigationActivity main;

    private ListView openStore() {
        controller = Robolectric.buildActivity(MainNavigationActivity.class).setup();
        main = controller.get();
        menu(main).performIdentifierAction(R.id.menu_store, 0);
        return (ListView) main.findViewById(android.R.id.list);
    }

    /** Opens the store from the main screen with one argument, as the class screen does. */
    private ListView openStoreFor(String key, Serializable value) {
        main = Robolectric.buildActivity(MainNavigationActivity.class).setup().get();
        Bundle args = new Bundle();
        args.putSerializable(key, value);
        // The fragment gets a bundle holding only the one argument, with false as its second
        // parameter.
        main.addFragmentToStack(NavigationActivityHelper.getBuyServicesFragment(args, false));
        return (ListView) main.findViewById(android.R.id.list);
    }

    private static List<String> names(ListView list) {
        // Waits for the adapter because services load after the fragment opens.
        waitFor(() -> list.getAdapter() != null);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            names.add(((Service) list.getAdapter().getItem(i)).getName());
        }
        return names;
    }

    private void pay() {
        main.findViewById(R.id.cart_pay).performClick();
    }

    private int passes(int serviceId) {
        // Counts passes in the server's data, so a purchase shows up here only once the server has
        // stored it.
        return server.all("passes", p -> p.get("serviceId").getAsInt() == serviceId).size();
    }

    @Test
    public void signedOutTheStoreAsksToSignIn() {
        ListView list = openStore();
        assertEquals(View.VISIBLE, main.findViewById(R.id.store_loggedout).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.store_loggedin).getVisibility());

        // Signed in from the menu, the store resumes with its services.
        signInClient();
        // After signing in, a pause and resume reloads the store into the same list, which then
        // holds four services.
        controller.pause().resume();
        assertEquals(4, names(list).size());
        assertEquals(View.GONE, main.findViewById(R.id.store_loggedout).getVisibility());
        assertEquals(View.VISIBLE, main.findViewById(R.id.store_loggedin).getVisibility());
    }

    @Test
    public void chosenServicesAreBoughtOnceBillingApproves() {
        signInClient();
        ListView list = openStore();
        assertEquals(List.of("Intro Week", "Boxing Drop-in", "Workshop Pass", "10 Class Pass"), names(list));
        assertEquals(View.GONE, main.findViewById(R.id.almost_there).getVisibility());
        // Choosing positions 0 and 1 puts Intro Week and Boxing Drop-in in the cart: two lines
        // totalling $35.00.
        list.performItemClick(list, 0, 0);
        list.performItemClick(list, 1, 1);
        main.findViewById(R.id.getclasses_checkout).performClick();
        assertEquals(2, ((ListView) main.findViewById(R.id.cart_list)).getAdapter().getCount());
        assertEquals("Total: $35.00", ((TextView) main.findViewById(R.id.cart_total)).getText().toString());
        // Billing is not yet approved, so the first payment is declined and no pass for service
        // 202 exists.
        pay();
        assertEquals("The payment was declined", message(awaitAlert()));
        assertEquals(0, passes(202));

        // Once billing is approved, paying again stores one pass each for services 202 and 203.
        server.approveBilling();
        pay();
        waitFor(() -> main.getString(R.string.cart_paid_message).equals(message(awaitAlert())));
        assertEquals(1, passes(202));
        assertEquals(1, passes(203));
    }

    @Test
    public void payingForAClassReturnsToItsScreen() {
        signInClient();
        server.approveBilling();
        // A Class-type class 505 narrows the store to two services, allows one choice only, and
        // names the single visit in the banner.
        ClassData boxing = GsonRequest.GSON.fromJson("{\"id\":505,\"classScheduleId\":41,\"classDescription\":{\"program\":{\"scheduleType\":\"Class\"}}}", ClassData.class);
        ListView list = openStoreFor(BuyServicesFragment.ARG_CLASS, boxing);
        assertEquals("Almost there! Choose a pass to pay for 1 visit.", ((TextView) main.findViewById(R.id.almost_there)).getText().toString());
        assertEquals(List.of("Intro Week", "Boxing Drop-in"), names(list));
        assertEquals(ListView.CHOICE_MODE_SINGLE, list.getChoiceMode());
        list.performItemClick(list, 1, 1);
        main.findViewById(R.id.getclasses_checkout).performClick();
        pay();
        // The activity's fragment result must reach 4095, after which both store views are gone
        // and one pass for service 202 exists.
        waitFor(() -> main.getFragmentResult() == 4095);
        assertNull(main.findViewById(R.id.cart_pay));
        assertNull(main.findViewById(R.id.almost_there));
        assertEquals(1, passes(202));

        // An Enrollment-type class gets only the workshop pass.
        ClassData workshop = GsonRequest.GSON.fromJson("{\"id\":530,\"classScheduleId\":301,\"classDescription\":{\"program\":{\"scheduleType\":\"Enrollment\"}}}", ClassData.class);
        assertEquals(List.of("Workshop Pass"), names(openStoreFor(BuyServicesFragment.ARG_CLASS, workshop)));
    }

    @Test
    public void anAppointmentOrAnEnrollmentGetsItsServices() {
        signInClient();
        Appointment training = GsonRequest.GSON.fromJson("{\"id\":701}", Appointment.class);
        // Appointment 701 lists only PT Session, and class schedule 302 opened as an enrollment
        // lists only Workshop Pass.
        assertEquals(List.of("PT Session"), names(openStoreFor(BuyServicesFragment.ARG_APPOINTMENT, training)));
        ClassSchedule workshop = GsonRequest.GSON.fromJson("{\"id\":302}", ClassSchedule.class);
        assertEquals(List.of("Workshop Pass"), names(openStoreFor(BuyServicesFragment.ARG_ENROLLMENT, workshop)));
    }

    @Test
    public void aGymWithWebPaymentsOpensItsWebStore() {
        signInClient();
        // Gym 1002 takes payments on the web, so the container's first child is a WebView loading
        // that gym's shop page.
        selectGym(1002);
        openStore();
        WebView page = (WebView) ((ViewGroup) main.findViewById(R.id.container)).getChildAt(0);
        assertEquals("https://shop.example.com/riverside", shadowOf(page).getLastLoadedUrl());
    }

    @Test
    public void aFailingRequestShowsTheConnectionError() {
        signInClient();
        // With the server stopped, opening the store shows the connection error and leaves the
        // refresh spinner off.
        server.stop();
        openStore();
        AlertDialog error = awaitAlert();
        assertEquals(main.getString(R.string.dialog_connection_error_message), message(error));
        assertFalse(((SwipeRefreshLayout) main.findViewById(R.id.swipe_container)).isRefreshing());
    }
}
