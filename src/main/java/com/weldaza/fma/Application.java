/*
 * Loads the gym list once at start from a bundled JSON resource, marks each gym's favorite flag
 * from the saved set of site ids, and reapplies any saved language before building the shared
 * credentials manager and analytics tracker. The selected gym, the favorites and the language live
 * in default shared preferences, so they outlive the process. The gym list lives only in memory,
 * and getGyms hands out that same list. getInstance returns a usable object only after onCreate
 * has run, because onCreate is where the static instance is set.
 */
package com.weldaza.fma;

import android.content.res.Configuration;
import android.preference.PreferenceManager;

import com.google.android.gms.analytics.Tracker;
import com.google.gson.Gson;
import com.joanzapata.iconify.Iconify;
import com.joanzapata.iconify.fonts.FontAwesomeModule;
import com.weldaza.fma.accounts.CredentialsManager;
import com.weldaza.fma.model.Gym;

import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import timber.log.Timber;

/**
 * The application object: the gyms the app serves, the selected one, and the app-wide helpers.
 */
public class Application extends android.app.Application {

    public static final String PACKAGE_NAME = "com.weldaza.fma";

    private static final String SELECTED_GYM_KEY = "selected_gym";
    private static final String FAVORITE_GYMS_KEY = "favorite_gyms";
    private static final String LANGUAGE_KEY = "language";

    /**
     * Set in onCreate, so it is null until the platform has created the application.
     */
    private static Application instance;

    private List<Gym> gyms;
    private CredentialsManager credentialsManager;
    private Tracker tracker;

    public static Application getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Assigned first so that later steps in onCreate, and static callers such as the
        // recurrence helper, can reach this object through getInstance.
        instance = this;
        Timber.plant(new Timber.DebugTree());
        Iconify.with(new FontAwesomeModule());
        // Parses the whole raw resource into an array and copies it into a mutable list.
        gyms = new ArrayList<>(Arrays.asList(new Gson().fromJson(
                new InputStreamReader(getResources().openRawResource(R.raw.gyms)), Gym[].class)));
        // Favorites are saved as site ids in string form, so the check below converts each id with
        // String.valueOf. With nothing saved, the empty set leaves every gym unmarked.
        Set<String> favorites = PreferenceManager.getDefaultSharedPreferences(this).getStringSet(FAVORITE_GYMS_KEY, new HashSet<String>());
        for (Gym gym : gyms) {
            gym.setFavorite(favorites.contains(String.valueOf(gym.getSiteId())));
        }
        // A saved language must be applied again at each start, because updateLanguage changes
        // only the running resources. When no language is saved, the device locale stays.
        String language = PreferenceManager.getDefaultSharedPreferences(this).getString(LANGUAGE_KEY, null);
        if (language != null) {
            updateLanguage(language);
        }
        // Built after the gym list is loaded, because the manager reads the selected gym through
        // this object.
        credentialsManager = new CredentialsManager(this);
        tracker = new Tracker(this);
    }

    public CredentialsManager getCredentialsManager() {
        return credentialsManager;
    }

    public List<Gym> getGyms() {
        return gyms;
    }

    /** Keeps the gym a favourite, or no longer, after a restart too. */
    public void setFavorite(Gym gym, boolean favorite) {
        gym.setFavorite(favorite);
        // The saved set is rebuilt from every gym's flag rather than edited, so it always matches
        // the in-memory list. For example, marking site 7 while site 3 is already marked saves
        // {"3", "7"}.
        Set<String> favorites = new HashSet<>();
        for (Gym each : gyms) {
            if (each.isFavorite()) {
                favorites.add(String.valueOf(each.getSiteId()));
            }
        }
        PreferenceManager.getDefaultSharedPreferences(this).edit().putStringSet(FAVORITE_GYMS_KEY, favorites).apply();
    }

    public void setSelectedGym(Gym gym) {
        // Stores only the site id; getSelectedGym maps it back to a gym from the list.
        PreferenceManager.getDefaultSharedPreferences(this).edit().putInt(SELECTED_GYM_KEY, gym.getSiteId()).apply();
    }

    /** Shows the app in the language (a language code such as "es") from now on, and keeps it. */
    public void updateLanguage(String language) {
        // Saved first, so the next onCreate reapplies the same code.
        PreferenceManager.getDefaultSharedPreferences(this).edit().putString(LANGUAGE_KEY, language).apply();
        Locale locale = new Locale(language);
        Locale.setDefault(locale);
        Configuration configuration = getResources().getConfiguration();
        configuration.setLocale(locale);
        // Pushes the changed configuration into the app's resources, so that later string lookups
        // use the new locale.
        getResources().updateConfiguration(configuration, getResources().getDisplayMetrics());
    }

    public boolean hasOneGym() {
        return gyms.size() == 1;
    }

    /** The gym chosen in the gym picker, or the first gym. */
    public Gym getSelectedGym() {
        // Falls back to the first gym's id when nothing is stored, so the list must hold at least
        // one gym.
        int siteId = PreferenceManager.getDefaultSharedPreferences(this).getInt(SELECTED_GYM_KEY, gyms.get(0).getSiteId());
        for (Gym gym : gyms) {
            if (gym.getSiteId() == siteId) {
                return gym;
            }
        }
        // Reached when the stored id matches no gym in the current list.
        return gyms.get(0);
    }

    public boolean isWebPaymentsEnabledForSelectedGym() {
        String url = getSelectedGym().getWebPaymentsUrl();
        // A null URL and an empty URL both mean web payments are off.
        return url != null && !url.isEmpty();
    }

    public void sendGAEvent(String category, String action) {
        tracker.sendEvent(category, action);
    }

    /** A new map of the parameters every analytics event carries; callers add their own. */
    public Map<String, String> getFlurryParameters() {
        // A fresh map on each call, so one caller's additions never reach another event.
        Map<String, String> parameters = new HashMap<>();
        parameters.put("gym", getSelectedGym().getName());
        return parameters;
    }
}
