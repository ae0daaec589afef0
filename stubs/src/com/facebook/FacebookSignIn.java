// Stand-in for Facebook sign-in, which is not rebuilt: instead of Facebook's own screens it hands
// back the access token chosen with setToken (null when none was chosen: the user cancelled).
package com.facebook;

import android.app.Activity;

public class FacebookSignIn {

    private static String token;

    public static void setToken(String accessToken) {
        token = accessToken;
    }

    public static String logIn(Activity activity) {
        return token;
    }
}
