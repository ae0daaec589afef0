/*
 * Builds the settings screen from a preference resource and hooks one listener object to each of
 * four preferences; each listener holds the activity and calls back into its package-private
 * helpers. A server URL change only updates its summary, the push switch registers or unregisters
 * the device, the help row opens the help center, and a language change updates the application
 * and then restarts the main screen. Every change listener returns true, so the preference accepts
 * and stores the new value.
 */
package com.weldaza.fma.views;

import android.content.Intent;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;

import com.galrelor.connect.utils.ApiCallUtils;
import com.galrelor.data.services.MBAuth;
import com.galrelor.domain.User;
import com.weldaza.fma.Application;
import com.weldaza.fma.R;
import com.weldaza.fma.util.GCMHelper;
import com.zendesk.HelpCenter;

/**
 * The settings: push notifications, help, language and the server address, each with its listener
 * class below.
 */
public class SettingsActivity extends PreferenceActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The resource must be loaded before the findPreference calls below, otherwise they return
        // null and the listener setup throws.
        addPreferencesFromResource(R.xml.settings);
        Preference serverUrl = findPreference(ApiCallUtils.SERVER_URL_KEY);
        // Shows the stored server URL before any change, since the summary otherwise stays as the
        // resource defines it.
        serverUrl.setSummary(ApiCallUtils.getServerUrl());
        serverUrl.setOnPreferenceChangeListener(new ServerUrlChangeListener(this));
        findPreference("push_notifications").setOnPreferenceChangeListener(new PushNotificationsChangeListener(this));
        findPreference("help").setOnPreferenceClickListener(new HelpClickListener(this));
        findPreference("language").setOnPreferenceChangeListener(new LanguageChangeListener(this));
    }

    /**
     * Used only by the server URL listener, which casts the new value to String before passing it
     * here.
     */
    void onPreferenceChanged(Preference preference, String value) {
        preference.setSummary(value);
    }

    void initZendesk() {
        HelpCenter.show(this, getString(R.string.help_center_url));
    }

    /** Opens the main screen anew, so that it shows the current language. */
    void restartToMainActivity() {
        // CLEAR_TASK together with NEW_TASK empties the task, so no screen drawn in the old
        // language stays on the back stack; finish then closes this one too.
        startActivity(new Intent(this, MainNavigationActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK));
        finish();
    }

    private static class ServerUrlChangeListener implements Preference.OnPreferenceChangeListener {

        final SettingsActivity settingsActivity;

        ServerUrlChangeListener(SettingsActivity settingsActivity) {
            this.settingsActivity = settingsActivity;
        }


        /**
         * Returning true lets the preference store the new URL after its summary is updated.
         */
        public boolean onPreferenceChange(Preference preference, Object value) {
            settingsActivity.onPreferenceChanged(preference, (String)value);
            return true;
        }
    }

    private static class PushNotificationsChangeListener implements Preference.OnPreferenceChangeListener {

        final SettingsActivity settingsActivity;

        PushNotificationsChangeListener(SettingsActivity settingsActivity) {
            this.settingsActivity = settingsActivity;
        }

        @Override
        public boolean onPreferenceChange(Preference preference, Object object) {

            // Boolean.TRUE.equals also treats a null value as off, which unregisters the device.
            if (Boolean.TRUE.equals(object)) {
                // With no signed-in user the device is still registered, with an empty client ID.
                String clientID ="";
                User oAuthUser = MBAuth.getUser();
                if(oAuthUser!=null){
                    clientID = String.valueOf(oAuthUser.getId());
                }

                GCMHelper.registerDevice(settingsActivity, clientID, true);
            } else {
                GCMHelper.unregisterDevice(settingsActivity);
            }
            return true;
        }
    }

    private static class HelpClickListener implements Preference.OnPreferenceClickListener {

        final SettingsActivity settingsActivity;

        HelpClickListener(SettingsActivity settingsActivity) {
            this.settingsActivity = settingsActivity;
        }

        @Override
        public boolean onPreferenceClick(Preference preference) {
            settingsActivity.initZendesk();
            return true;
        }
    }

    private static class LanguageChangeListener implements Preference.OnPreferenceChangeListener {

        final SettingsActivity settingsActivity;

        LanguageChangeListener(SettingsActivity settingsActivity) {
            this.settingsActivity = settingsActivity;
        }

        @Override
        public boolean onPreferenceChange(final Preference preference, Object newValue) {

            // The language is updated before the restart so the new main screen is built with it.
            final Application application = (Application) settingsActivity.getApplication();
            application.updateLanguage((String) newValue);

            settingsActivity.restartToMainActivity();

            return true;
        }
    }
}
