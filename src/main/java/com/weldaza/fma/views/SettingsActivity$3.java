package com.weldaza.fma.views;

import android.preference.Preference;

/**
 * A click on the attached preference starts the Zendesk setup in the settings activity.
 */
class SettingsActivity$3 implements Preference.OnPreferenceClickListener {

    final SettingsActivity settingsActivity;

    SettingsActivity$3(SettingsActivity settingsActivity) {
        this.settingsActivity = settingsActivity;
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        settingsActivity.initZendesk();
        // True marks the click as handled.
        return true;
    }
}
