package com.weldaza.fma;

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
import java.util.List;
import java.util.Map;

import timber.log.Timber;

/**
 * The application object: the gyms the app serves, the selected one, and the app-wide helpers.
 */
public class Application extends android.app.Application {

    public static final String PACKAGE_NAME = "com.weldaza.fma";

    private static final String SELECTED_GYM_KEY = "selected_gym";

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
        instance = this;
        Timber.plant(new Timber.DebugTree());
        Iconify.with(new FontAwesomeModule());
        gyms = new ArrayList<>(Arrays.asList(new Gson().fromJson(
                new InputStreamReader(getResources().openRawResource(R.raw.gyms)), Gym[].class)));
        credentialsManager = new CredentialsManager(this);
        tracker = new Tracker(this);
    }

    public CredentialsManager getCredentialsManager() {
        return credentialsManager;
    }

    public boolean hasOneGym() {
        return gyms.size() == 1;
    }

    /** The gym chosen in the gym picker, or the first gym. */
    public Gym getSelectedGym() {
        int siteId = PreferenceManager.getDefaultSharedPreferences(this).getInt(SELECTED_GYM_KEY, gyms.get(0).getSiteId());
        for (Gym gym : gyms) {
            if (gym.getSiteId() == siteId) {
                return gym;
            }
        }
        return gyms.get(0);
    }

    public boolean isWebPaymentsEnabledForSelectedGym() {
        String url = getSelectedGym().getWebPaymentsUrl();
        return url != null && !url.isEmpty();
    }

    public void sendGAEvent(String category, String action) {
        tracker.sendEvent(category, action);
    }

    /** A new map of the parameters every analytics event carries; callers add their own. */
    public Map<String, String> getFlurryParameters() {
        Map<String, String> parameters = new HashMap<>();
        parameters.put("gym", getSelectedGym().getName());
        return parameters;
    }
}
