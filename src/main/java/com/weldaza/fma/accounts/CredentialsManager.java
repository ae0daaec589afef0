/*
 * Answers questions about the current gym and user. The gym always comes live from the
 * application's selected gym, while the studio client is held here and set by whoever fetches it.
 * A user counts as a subscriber only when the auth session is logged in and a client has been
 * stored, so clearing the client makes the user anonymous even while signed in.
 */
package com.weldaza.fma.accounts;

import android.content.Context;

import com.weldaza.fma.Application;
import com.weldaza.fma.model.Client;
import com.weldaza.fma.model.Gym;
import com.weldaza.fma.model.GymInfo;
import com.weldaza.fma.model.LocationMBOSettings;
import com.galrelor.data.services.MBAuth;

/**
 * The selected gym and the studio client of the signed-in user at it.
 */
public class CredentialsManager {

    private final Application application;
    /**
     * Null until setClient receives a fetched client; getClientId and isSubscriberUser both read
     * this field.
     */
    private Client client;

    public CredentialsManager(Application application) {
        this.application = application;
    }

    public static CredentialsManager getInstance(Context context) {
        // Goes through the application context, so any context of the app yields the same manager.
        return ((Application) context.getApplicationContext()).getCredentialsManager();
    }

    public Gym getGymCredentials() {
        return application.getSelectedGym();
    }

    public GymInfo getGymInfo() {
        Gym gym = getGymCredentials();
        return gym != null ? gym.getInfo() : null;
    }

    public void setClient(Client client) {
        this.client = client;
    }

    public String getClientId() {
        return client != null ? client.getId() : null;
    }

    public boolean isSubscriberUser() {
        return MBAuth.isLoggedIn() && client != null;
    }

    public boolean isAnonymousUser() {
        return !isSubscriberUser();
    }

    /** Reviews are the signed-in client's, where the gym has them on. */
    public boolean areReviewsEnabled() {
        // The subscriber check runs first and short-circuits, so gym settings are read only when a
        // client is signed in.
        return isSubscriberUser() && getGymInfo().getSettings().isReviewsEnabled();
    }

    public boolean areReviewNotificationsEnabled() {
        return areReviewsEnabled() && getGymInfo().getSettings().isReviewNotificationsEnabled();
    }

    public LocationMBOSettings getMBOSettings() {
        return getGymInfo().getMboSettings();
    }

    public int getMasterLocationId() {
        return getGymCredentials().getMasterLocationId();
    }
}
