package com.weldaza.fma.views;

import android.preference.Preference;

import com.weldaza.fma.Application;

class SettingsActivity$4 implements Preference.OnPreferenceChangeListener {

    final SettingsActivity settingsActivity;

    SettingsActivity$4(SettingsActivity settingsActivity) {
        this.settingsActivity = settingsActivity;
    }

    @Override
    public boolean onPreferenceChange(final Preference preference, Object newValue) {

        // The new language is applied application-wide before the restart, so the reopened main
        // activity picks it up.
        final Application application = (Application) settingsActivity.getApplication();
        application.updateLanguage((String) newValue);

        // The activity restarts into the main screen so already created screens show the new
        // language.
        settingsActivity.restartToMainActivity();

        return true;
    }
}
