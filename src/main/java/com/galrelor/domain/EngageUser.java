package com.galrelor.domain;

/**
 * A studio client who has no account yet, as the account created from it will hold it.
 */
public class EngageUser {
    /**
     * clientId is a string, while siteId is an int.
     */
    private String clientId;
    private int siteId;
    private String username;
    private String email;
    private String firstName;
    private String lastName;

    public String getEmail() {
        return email;
    }
}
