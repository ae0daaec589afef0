/*
 * Account with id, username and email; a new User has id 0, and MbDataService uses one for the
 * anonymous user.
 */
package com.galrelor.domain;

public class User {
    private long id;
    private String username;
    private String email;

    public long getId() {
        return id;
    }

    public String getUsername() {
        return username;
    }

    public String getEmail() {
        return email;
    }
}
