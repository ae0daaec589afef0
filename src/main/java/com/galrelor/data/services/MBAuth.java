/*
 * Keeps the signed-in User and access Token in static fields shared by the whole process;
 * isLoggedIn checks only the user, so a token may be present while nobody is signed in.
 */
package com.galrelor.data.services;

import com.galrelor.domain.Token;
import com.galrelor.domain.User;

/**
 * Holds the signed-in user and the access token in memory.
 */
public class MBAuth {

    private static User user;
    private static Token accessToken;

    public static User getUser() {
        return user;
    }

    public static void setUser(User user) {
        MBAuth.user = user;
    }

    public static Token getAccessToken() {
        return accessToken;
    }

    public static void setAccessToken(Token accessToken) {
        MBAuth.accessToken = accessToken;
    }

    public static boolean isLoggedIn() {
        return user != null;
    }
}
