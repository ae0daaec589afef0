package com.weldaza.fma;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.preference.PreferenceManager;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.galrelor.connect.utils.ApiCallUtils;
import com.galrelor.data.services.MBAuth;
import com.galrelor.data.services.http.GsonRequest;
import com.galrelor.domain.Token;
import com.galrelor.domain.User;
import com.google.gson.JsonElement;
import com.weldaza.fma.accounts.CredentialsManager;
import com.weldaza.fma.model.Client;
import com.google.gson.JsonParser;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import stubserver.StubServer;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Starts a fresh stub server for each test, points the server_url setting at it and starts signed
 * out.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class ServerTest {

    /**
     * A new server per test, so state written by one test never reaches the next.
     */
    protected StubServer server;

    @Before
    public void startServer() throws Exception {
        // The setting below is written from url() after construction, so it holds whatever address
        // this server got.
        server = new StubServer(0);
        // commit() writes synchronously, unlike apply(), so the address is stored before the test
        // makes its first call.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString(ApiCallUtils.SERVER_URL_KEY, server.url()).commit();
        // MBAuth is set through static calls, so a user or token left by an earlier test would
        // carry over; each test starts with neither.
        MBAuth.setUser(null);
        MBAuth.setAccessToken(null);
    }

    @After
    public void stopServer() {
        // Tests that start a second server stop it themselves; this stops only the one every test
        // gets.
        server.stop();
    }

    /** Signs the user in as the token service does: the user and a token of theirs. */
    protected void signIn(long userId) {
        // Built from JSON through the app's Gson, as a server answer would be; only the id is set.
        MBAuth.setUser(GsonRequest.GSON.fromJson("{\"id\":" + userId + "}", User.class));
        // The token is the one the server gives for this user, so calls made as this user carry
        // it.
        MBAuth.setAccessToken(GsonRequest.GSON.fromJson("{\"accessToken\":\"" + server.tokenFor(userId) + "\"}", Token.class));
    }

    /** Signs in the member of the seed, whose studio client at the first gym is 100. */
    protected void signInClient() {
        // User 7 is the seed member. The client 100 is set directly, not looked up from the
        // server.
        signIn(7);
        CredentialsManager.getInstance(RuntimeEnvironment.getApplication())
                .setClient(GsonRequest.GSON.fromJson("{\"id\":\"100\"}", Client.class));
    }

    /** Selects the gym of the site, as the gym picker does. */
    protected void selectGym(int siteId) {
        // Written under the same key the gym picker uses (SettingsTest reads "selected_gym" back),
        // and committed before the next screen reads it.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putInt("selected_gym", siteId).commit();
    }

    /** Idles the main looper, where Volley answers, until the condition holds. */
    public static void waitFor(BooleanSupplier condition) {
        // Every wait is capped at 10 seconds, so a hung call fails the test instead of blocking
        // it.
        long end = System.currentTimeMillis() + 10000;
        // The condition is checked before any idling, so a condition already true returns without
        // running queued tasks.
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("Timed out");
            }
            // Runs tasks posted to the main looper, including the answers that Volley delivers
            // there.
            shadowOf(getMainLooper()).idle();
            try {
                // Gives the network and server threads time to progress between checks.
                Thread.sleep(5);
            } catch (InterruptedException e) {
                // Rethrown unchecked because a BooleanSupplier wait cannot declare the checked
                // exception.
                throw new RuntimeException(e);
            }
        }
    }

    /** Idles until the server has had no call for a while and every answer is handled. */
    public void settle() {
        // -1 never equals a call count, so the first pass records the count and starts the quiet
        // window.
        int seen = -1;
        long quietSince = 0;
        // Ends only after 300 ms with no new call. For example, calls at 0 ms and 200 ms mean no
        // return before 500 ms.
        while (seen != server.calls.size() || System.currentTimeMillis() - quietSince < 300) {
            if (seen != server.calls.size()) {
                seen = server.calls.size();
                quietSince = System.currentTimeMillis();
            }
            waitFor(() -> true);
            // Handling an answer can start further calls, and those reset the quiet window above.
            shadowOf(getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /** The alert dialog on screen, once it shows (the progress dialog aside). */
    public static AlertDialog awaitAlert() {
        waitFor(() -> {
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            // ProgressDialog is an AlertDialog too, so without this check a loading spinner would
            // be returned.
            return dialog != null && dialog.isShowing() && !(dialog instanceof ProgressDialog);
        });
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /** Clicks the button of the dialog and lets the dialog close. */
    public static void click(AlertDialog dialog, int button) {
        // getButton gives null for a button the dialog lacks, so a wrong button constant fails
        // here.
        dialog.getButton(button).performClick();
        // Lets the posted click handler and dismissal run before the caller checks the result.
        shadowOf(getMainLooper()).idle();
    }

    public static String message(AlertDialog dialog) {
        return shadowOf(dialog).getMessage().toString();
    }

    /** The ids of the items of an answer, in order. */
    public static List<String> ids(Object answer) {
        List<String> ids = new ArrayList<>();
        // Any list whose items carry "id" works. An answer that isn't a JSON array, or an item
        // with no id, throws.
        for (JsonElement item : JsonParser.parseString(GsonRequest.GSON.toJson(answer)).getAsJsonArray()) {
            // Numeric ids come out as strings, e.g. 100 becomes "100".
            ids.add(item.getAsJsonObject().get("id").getAsString());
        }
        return ids;
    }

    /** Listens for one answer of a call, a response or an error. */
    public static class Answer<T> implements Response.Listener<T>, Response.ErrorListener {
        public T value;
        public VolleyError error;
        /**
         * Answers arrive while waitFor idles the main looper on the test thread, so this flag is
         * read and written on one thread.
         */
        private boolean done;

        @Override
        public void onResponse(T response) {
            value = response;
            // The flag, not the value, marks completion, because a response may itself be null.
            done = true;
        }

        @Override
        public void onErrorResponse(VolleyError error) {
            this.error = error;
            done = true;
        }

        public Answer<T> await() {
            waitFor(() -> done);
            return this;
        }

        /**
         * A null value, as after an error, gives "null".
         */
        public String json() {
            return GsonRequest.GSON.toJson(value);
        }
    }
}
