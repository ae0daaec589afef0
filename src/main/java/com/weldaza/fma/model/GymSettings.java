package com.weldaza.fma.model;

/**
 * The features a gym turns on or off in the app.
 */
public class GymSettings {
    private boolean hideFacebookLogin;
    private boolean disableForgotPassword;

    public boolean getHideFacebookLogin() {
        return hideFacebookLogin;
    }

    public boolean getDisableForgotPassword() {
        return disableForgotPassword;
    }
}
