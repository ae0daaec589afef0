package com.weldaza.fma.views;

import android.preference.Preference;

import com.weldaza.fma.util.GCMHelper;
import com.galrelor.data.services.MBAuth;
import com.galrelor.domain.User;

class SettingsActivity$2 implements Preference.OnPreferenceChangeListener {

    final SettingsActivity settingsActivity;

    SettingsActivity$2(SettingsActivity settingsActivity) {
        this.settingsActivity = settingsActivity;
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object object) {

        // True registers the device for push; any other value, including null, unregisters it.
        if (Boolean.TRUE.equals(object)) {
            // Without a signed-in user the device is registered with an empty client ID.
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
