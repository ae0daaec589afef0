package com.weldaza.fma.views;

import android.content.Intent;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;

import com.galrelor.connect.utils.ApiCallUtils;
import com.weldaza.fma.R;
import com.zendesk.HelpCenter;

/**
 * The settings: push notifications, help, language and the server address. Its listeners are the
 * classes SettingsActivity$1 to $4, so it declares no anonymous class of its own.
 */
public class SettingsActivity extends PreferenceActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.settings);
        Preference serverUrl = findPreference(ApiCallUtils.SERVER_URL_KEY);
        serverUrl.setSummary(ApiCallUtils.getServerUrl());
        serverUrl.setOnPreferenceChangeListener(new SettingsActivity$1(this));
        findPreference("push_notifications").setOnPreferenceChangeListener(new SettingsActivity$2(this));
        findPreference("help").setOnPreferenceClickListener(new SettingsActivity$3(this));
        findPreference("language").setOnPreferenceChangeListener(new SettingsActivity$4(this));
    }

    void onPreferenceChanged(Preference preference, String value) {
        preference.setSummary(value);
    }

    void initZendesk() {
        HelpCenter.show(this, getString(R.string.help_center_url));
    }

    /** Opens the main screen anew, so that it shows the current language. */
    void restartToMainActivity() {
        startActivity(new Intent(this, MainNavigationActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK));
        finish();
    }
}
