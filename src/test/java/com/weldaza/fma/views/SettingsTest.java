/*
 * Drives SettingsActivity by tapping rows of its preference list by position. Row 0 toggles push
 * registration, row 1 opens help, row 2 picks a language and row 3 edits the server address. The
 * gym picker is tested from the main screen's menu. The settings field holds one activity for the
 * whole test, so consecutive taps act on the same screen. The default locale and the resource
 * configuration are process-wide, so they are put back after every test.
 */
package com.weldaza.fma.views;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.preference.EditTextPreference;
import android.preference.PreferenceManager;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.galrelor.domain.FavoriteClass;
import com.google.gson.JsonArray;
import com.weldaza.fma.Application;
import com.weldaza.fma.R;
import com.weldaza.fma.ServerTest;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import stubserver.StubServer;

import static com.weldaza.fma.views.SignInTest.menu;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class SettingsTest extends ServerTest {

    /**
     * Captured when the class loads, before any test switches the language, so the After method
     * can restore it.
     */
    private static final Locale LOCALE = Locale.getDefault();
    private final Application app = (Application) RuntimeEnvironment.getApplication();
    private SettingsActivity settings;

    @After
    public void restoreLocale() {
        // The language test changes both the JVM default locale and the app's resource
        // configuration. Both are reset here, or later tests would see the other language's
        // strings.
        Locale.setDefault(LOCALE);
        Configuration configuration = app.getResources().getConfiguration();
        configuration.setLocale(LOCALE);
        app.getResources().updateConfiguration(configuration, app.getResources().getDisplayMetrics());
    }

    /** Taps the row of the preference, as a user does. */
    private void tap(int position) {
        // Built on first use only. A second tap reuses the same activity, so a toggle made by the
        // first tap is still on.
        settings = settings != null ? settings : Robolectric.buildActivity(SettingsActivity.class).setup().get();
        ListView list = settings.getListView();
        // No row view is passed. The position also serves as the item id.
        list.performItemClick(null, position, position);
        waitFor(() -> true);
    }

    private JsonArray devices(StubServer on) {
        // The server's device registrations live in its JSON data under "devices", and a new
        // registration shows up there as soon as it arrives.
        return on.data.getAsJsonArray("devices");
    }

    @Test
    public void pushRegistersThisDeviceForTheClient() {
        signInClient();
        tap(0);
        // The registration records the signed-in user's id, 7, as its clientId, not studio client
        // 100.
        waitFor(() -> devices(server).size() == 1);
        assertEquals("7", devices(server).get(0).getAsJsonObject().get("clientId").getAsString());
        // A second tap on the same toggle turns push off and deletes the registration.
        tap(0);
        waitFor(() -> devices(server).size() == 0);
        // signIn(0) leaves a token, and clearing the user then gives a token without a user. The
        // next registration therefore carries an empty clientId.
        signIn(0);
        com.galrelor.data.services.MBAuth.setUser(null);
        tap(0);
        waitFor(() -> devices(server).size() == 1);
        assertEquals("", devices(server).get(0).getAsJsonObject().get("clientId").getAsString());
    }

    @Test
    public void helpOpensTheHelpCentre() {
        tap(1);
        // The help row hands an ACTION_VIEW intent for the help page to the system instead of
        // showing a screen of its own.
        Intent help = shadowOf(settings).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, help.getAction());
        assertEquals("https://help.example.com/", help.getDataString());
    }

    @Test
    public void aLanguageRestartsTheMainScreenInIt() {
        tap(2);
        AlertDialog languages = awaitAlert();
        // Item 1 of the language list is Spanish, as the later checks on the locale and the menu
        // title show.
        shadowOf(languages).clickOnItem(1);
        // The list posts its dismissal to the dialog's window, which Robolectric leaves waiting.
        languages.dismiss();
        // The screen finishes itself after switching the language, and that is when the restart
        // intent has been started.
        waitFor(() -> settings.isFinishing());
        assertEquals("es", Locale.getDefault().getLanguage());
        Intent restart = shadowOf(settings).getNextStartedActivity();
        // The main screen rebuilt from the restart intent shows its menu in Spanish.
        MainNavigationActivity main = Robolectric.buildActivity(MainNavigationActivity.class, restart).setup().get();
        assertEquals("Horario", menu(main).findItem(R.id.menu_schedule).getTitle().toString());
    }

    @Test
    public void theServerAddressIsShownAndUsed() throws Exception {
        // A second server on a free port shows that requests follow the new address instead of the
        // one set before the test.
        StubServer other = new StubServer(0);
        try {
            tap(3);
            EditTextPreference address = (EditTextPreference) settings.findPreference("server_url");
            // The text is typed into the preference's own EditText, and pressing the dialog's
            // positive button saves it.
            address.getEditText().setText(other.url());
            click(awaitAlert(), DialogInterface.BUTTON_POSITIVE);
            assertEquals(other.url(), address.getSummary().toString());
            tap(0);
            waitFor(() -> devices(other).size() == 1);
            // Only the new server saw the registration, and the original one got nothing.
            assertTrue(devices(server).isEmpty());
        } finally {
            // Stopped even when an assertion fails, so the second server never outlives its test.
            other.stop();
        }
    }

    private List<String> gyms(ViewGroup list) {
        // Reads each row's title in order, so a list also shows where favourites are placed.
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            names.add(((TextView) list.getChildAt(i).findViewById(R.id.pickerTitle)).getText().toString());
        }
        return names;
    }

    @Test
    public void theGymPickerKeepsFavouritesAndSelectsAGym() {
        MainNavigationActivity main = Robolectric.buildActivity(MainNavigationActivity.class).setup().get();
        menu(main).performIdentifierAction(R.id.menu_gyms, 0);
        ViewGroup list = (ViewGroup) awaitAlert().findViewById(R.id.gym_picker_list);
        assertEquals(List.of("Downtown Studio", "Riverside Studio"), gyms(list));
        // Starring the second gym moves it to the top of the list.
        list.getChildAt(1).findViewById(R.id.pickerStar).performClick();
        assertEquals(List.of("Riverside Studio", "Downtown Studio"), gyms(list));

        // Running the Application's onCreate again and rebuilding the activity shows that the
        // favourite order and star come from saved state, not from the previous picker.
        app.onCreate();
        main = Robolectric.buildActivity(MainNavigationActivity.class).setup().get();
        menu(main).performIdentifierAction(R.id.menu_gyms, 0);
        ViewGroup again = (ViewGroup) awaitAlert().findViewById(R.id.gym_picker_list);
        assertEquals(List.of("Riverside Studio", "Downtown Studio"), gyms(again));
        assertTrue(((CheckBox) again.getChildAt(0).findViewById(R.id.pickerStar)).isChecked());
        // Clicking a row selects that gym. The schedule then reloads for it, and its id, 1002, is
        // stored under "selected_gym".
        again.getChildAt(0).performClick();
        ListView schedule = (ListView) main.findViewById(android.R.id.list);
        waitFor(() -> schedule.getAdapter() != null && !schedule.getAdapter().isEmpty());
        assertEquals("River Yoga", ((FavoriteClass) schedule.getAdapter().getItem(0)).getName());
        assertEquals(1002, PreferenceManager.getDefaultSharedPreferences(app).getInt("selected_gym", 0));
    }
}
