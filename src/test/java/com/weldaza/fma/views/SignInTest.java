/*
 * Drives AuthenticationActivity through its form, its dialogs and the Facebook button, against the
 * test server's accounts, and checks the results in MBAuth and CredentialsManager. submit always
 * builds a fresh login screen and keeps it in controller and login for the assert helpers that
 * follow. A signed-in result finishes the screen with RESULT_OK, a user and a studio client id.
 * Continuing signed out finishes it with RESULT_CANCELED, no user, but an access token. Other
 * tests also use menu to read the main screen's toolbar menu.
 */
package com.weldaza.fma.views;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.Menu;
import android.support.v7.widget.Toolbar;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.facebook.FacebookSignIn;
import com.galrelor.data.services.MBAuth;
import com.google.android.gms.analytics.Tracker;
import com.weldaza.fma.R;
import com.weldaza.fma.ServerTest;
import com.weldaza.fma.accounts.CredentialsManager;
import com.weldaza.fma.model.Visit;
import com.google.gson.JsonParser;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class SignInTest extends ServerTest {

    private ActivityController<AuthenticationActivity> controller;
    private Activity login;

    /** The toolbar's menu, once the activity has built it. */
    public static Menu menu(Activity activity) {
        // The activity may post work that builds or updates the toolbar menu, so the looper is
        // idled before the menu is read.
        shadowOf(getMainLooper()).idle();
        return ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
    }

    private void submit(String username, String password) {
        // A new screen on each call, so a test can submit again after a dialog without leftover
        // state from the previous attempt.
        controller = Robolectric.buildActivity(AuthenticationActivity.class).setup();
        login = controller.get();
        ((EditText) login.findViewById(R.id.username)).setText(username);
        ((EditText) login.findViewById(R.id.password)).setText(password);
        login.findViewById(R.id.login).performClick();
    }

    private void assertSignedIn(String username, String clientId) {
        // Every check waits for the screen to finish, because the result code and credentials are
        // only final then.
        waitFor(login::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
        assertEquals(username, MBAuth.getUser().getUsername());
        assertEquals(clientId, CredentialsManager.getInstance(login).getClientId());
    }

    private void assertContinuedSignedOut() {
        waitFor(login::isFinishing);
        assertEquals(Activity.RESULT_CANCELED, shadowOf(login).getResultCode());
        assertNull(MBAuth.getUser());
        // Continuing signed out still leaves an access token, so signed-out calls can go on being
        // made.
        assertNotNull(MBAuth.getAccessToken());
    }

    @Test
    public void startShowsTheMenuAndSignInOpensTheLoginScreen() {
        MainNavigationActivity main = Robolectric.buildActivity(MainNavigationActivity.class).setup().get();
        Menu menu = menu(main);
        // Signed out, only the sign-in item shows.
        assertTrue(menu.findItem(R.id.menu_sign_in).isVisible());
        assertFalse(menu.findItem(R.id.menu_sign_out).isVisible());
        menu.performIdentifierAction(R.id.menu_sign_in, 0);
        assertEquals(AuthenticationActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void signInWithPasswordKeepsTheClient() {
        submit("member@example.com", "secret1");
        assertSignedIn("member@example.com", "100");
    }

    @Test
    public void invalidCredentialsShowTheirErrors() {
        // A blank username, a five-character password and a wrong password each give their own
        // message. Each attempt gets a new screen, and the latest alert is read each time.
        submit(" ", "secret1");
        assertEquals(login.getString(R.string.dialog_invalid_username_message), message(awaitAlert()));
        submit("member@example.com", "abc12");
        assertEquals(login.getString(R.string.dialog_invalid_password_message), message(awaitAlert()));
        submit("member@example.com", "wrong12");
        assertEquals(login.getString(R.string.dialog_invalid_login_message), message(awaitAlert()));
        assertNull(MBAuth.getUser());
    }

    @Test
    public void studioCredentialsUpgradeToAnAccount() {
        submit("studio@example.com", "studio1");
        // The first dialog offers to turn studio credentials into an account, and accepting it
        // signs in with studio client 101.
        click(awaitAlert(), DialogInterface.BUTTON_POSITIVE);
        assertSignedIn("studio@example.com", "101");
    }

    @Test
    public void aTakenUsernameSignsInWithTheCreatedOne() {
        submit("coach.studio@example.com", "studio2");
        click(awaitAlert(), DialogInterface.BUTTON_POSITIVE);
        AlertDialog created = awaitAlert();
        // The username was taken, so the server created another one, and the confirmation names
        // it. That new username is the one that ends up signed in.
        assertTrue(message(created).contains("coach2"));
        click(created, DialogInterface.BUTTON_POSITIVE);
        assertSignedIn("coach2", "102");
    }

    @Test
    public void upgradeOfAnEmailWithAnAccountOrCancelled() {
        submit("mia", "studio3");
        click(awaitAlert(), DialogInterface.BUTTON_POSITIVE);
        // The earlier upgrade dialog may still be the latest alert for a while, so the wait lasts
        // until the latest one carries the already-exists message.
        waitFor(() -> login.getString(R.string.dialog_account_already_exists_message).equals(message(awaitAlert())));
        // The upgrade was refused, so the email still belongs to one user only.
        assertEquals(1, server.all("users", u -> u.get("email").getAsString().equals("member@example.com")).size());

        submit("studio@example.com", "studio1");
        // Declining the upgrade continues signed out and records "ConversionCanceled" as the first
        // element of the last tracker event.
        click(awaitAlert(), DialogInterface.BUTTON_NEGATIVE);
        assertContinuedSignedOut();
        assertEquals("ConversionCanceled", Tracker.getEvents().get(Tracker.getEvents().size() - 1)[0]);
    }

    @Test
    public void anUnknownEmailContinuesSignedOut() {
        submit("nobody@example.com", "secret1");
        AlertDialog dialog = awaitAlert();
        assertEquals(login.getString(R.string.username_email_address_donotexist), message(dialog));
        // The neutral button of the unknown-email dialog continues without signing in.
        click(dialog, DialogInterface.BUTTON_NEUTRAL);
        assertContinuedSignedOut();

        // The user leaves the login screen before the token comes back (the server is held).
        MBAuth.setAccessToken(null);
        submit("nobody@example.com", "secret1");
        dialog = awaitAlert();
        // The click and the teardown both run while the server's monitor is held, so the screen is
        // gone before the token request can be answered.
        synchronized (server) {
            click(dialog, DialogInterface.BUTTON_NEUTRAL);
            // Pause, stop and destroy follow the lifecycle order a user leaving the screen would
            // cause.
            controller.pause().stop().destroy();
        }
        settle();
        // The token arrives after the screen is destroyed and is still stored.
        assertNotNull(MBAuth.getAccessToken());
    }

    private void facebook(String token) {
        // Fixes the token the Facebook sign-in returns before the button is pressed, so each token
        // picks an existing, a new or a taken account.
        FacebookSignIn.setToken(token);
        login = Robolectric.buildActivity(AuthenticationActivity.class).setup().get();
        login.findViewById(R.id.fb_login).performClick();
    }

    @Test
    public void facebookSignInAndSignUp() {
        facebook("fb-mia");
        assertSignedIn("member@example.com", "100");

        facebook("fb-new");
        // An unknown Facebook account gets a sign-up dialog, and accepting it signs in as a newly
        // created user.
        click(awaitAlert(), DialogInterface.BUTTON_POSITIVE);
        waitFor(login::isFinishing);
        assertEquals("nia@example.com", MBAuth.getUser().getUsername());
        assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());

        facebook("fb-taken");
        click(awaitAlert(), DialogInterface.BUTTON_POSITIVE);
        waitFor(() -> message(awaitAlert()).equals("An account already has this email address"));
    }

    @Test
    public void forgotPasswordAsksTheServerForALink() {
        login = Robolectric.buildActivity(AuthenticationActivity.class).setup().get();
        login.findViewById(R.id.forgot_password).performClick();
        // Sending with an empty email field gives the invalid-email message before anything goes
        // to the server.
        login.findViewById(R.id.send_reset_link).performClick();
        assertEquals(login.getString(R.string.dialog_invalid_email_message), message(awaitAlert()));
        ((EditText) login.findViewById(R.id.email)).setText("member@example.com");
        login.findViewById(R.id.send_reset_link).performClick();
        waitFor(() -> message(awaitAlert()).contains("member@example.com"));
        // The server records each reset request by its email, and exactly one was made.
        assertEquals("[\"member@example.com\"]", server.data.get("passwordResets").toString());
    }

    @Test
    public void aUserWithoutAClientAtTheGymIsRefusedAndStaysSignedOut() {
        submit("coach", "coach99");
        // The user exists but has no client at the gym, so the login is refused like wrong
        // credentials and no user is kept.
        assertEquals(login.getString(R.string.dialog_invalid_login_message), message(awaitAlert()));
        assertNull(MBAuth.getUser());
        MainNavigationActivity main = Robolectric.buildActivity(MainNavigationActivity.class).setup().get();
        ListView schedule = (ListView) main.findViewById(android.R.id.list);
        waitFor(() -> schedule.getAdapter() != null);
        schedule.performItemClick(schedule, 2, 2);
        settle();
        // The class screen still offers a plain Book, as it does for anyone signed out.
        assertEquals("Book", ((TextView) main.findViewById(R.id.class_button)).getText().toString());
    }

    @Test
    public void theClientFollowsTheChosenGym() {
        submit("member@example.com", "secret1");
        assertSignedIn("member@example.com", "100");
        // A visit for client 104 gives the second gym's client a class, so My classes can show it
        // after the switch.
        server.data.getAsJsonArray("visits").add(JsonParser.parseString("{\"id\":880,\"clientId\":\"104\",\"classId\":601}"));
        MainNavigationActivity main = Robolectric.buildActivity(MainNavigationActivity.class).setup().get();
        menu(main).performIdentifierAction(R.id.menu_gyms, 0);
        ((ViewGroup) awaitAlert().findViewById(R.id.gym_picker_list)).getChildAt(1).performClick();
        settle();
        // Choosing the second gym swaps the stored client id for the user's client at that gym.
        assertEquals("104", CredentialsManager.getInstance(main).getClientId());
        menu(main).performIdentifierAction(R.id.menu_my_classes, 0);
        ListView classes = (ListView) main.findViewById(android.R.id.list);
        waitFor(() -> classes.getAdapter() != null && classes.getAdapter().getCount() == 2);
        assertEquals("River Yoga", ((Visit) classes.getAdapter().getItem(1)).getName());

        // Drops the first of user 7's client ids. Choosing the first gym again finds no client
        // there, which signs the user out and shows sign-in again.
        server.find("users", 7).getAsJsonArray("clientIds").remove(0);
        menu(main).performIdentifierAction(R.id.menu_gyms, 0);
        ((ViewGroup) awaitAlert().findViewById(R.id.gym_picker_list)).getChildAt(0).performClick();
        settle();
        assertFalse(MBAuth.isLoggedIn());
        assertTrue(menu(main).findItem(R.id.menu_sign_in).isVisible());
    }

    @Test
    public void signOutReturnsToSignedOut() {
        submit("member@example.com", "secret1");
        assertSignedIn("member@example.com", "100");
        MainNavigationActivity main = Robolectric.buildActivity(MainNavigationActivity.class).setup().get();
        menu(main).performIdentifierAction(R.id.menu_sign_out, 0);
        // Signing out clears the user, marks the credentials anonymous and brings back the sign-in
        // item.
        assertFalse(MBAuth.isLoggedIn());
        assertTrue(CredentialsManager.getInstance(main).isAnonymousUser());
        assertTrue(menu(main).findItem(R.id.menu_sign_in).isVisible());
    }
}
