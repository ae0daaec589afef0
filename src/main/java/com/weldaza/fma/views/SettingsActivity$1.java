package com.weldaza.fma.views;

import android.preference.Preference;

/**
 * Forwards every change of the attached preference to the settings activity, casting the new value
 * to String.
 */
class SettingsActivity$1 implements Preference.OnPreferenceChangeListener {

    final SettingsActivity settingsActivity;

    SettingsActivity$1( SettingsActivity settingsActivity) {
        this.settingsActivity = settingsActivity;
    }


    public boolean onPreferenceChange(Preference preference, Object value) {
        settingsActivity.onPreferenceChanged(preference, (String)value);
        // Returning true always lets the preference store the new value.
        return true;
    }
}
