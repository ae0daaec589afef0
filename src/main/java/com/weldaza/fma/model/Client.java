package com.weldaza.fma.model;

/**
 * A client of the studio: the signed-in user's record at a gym.
 */
public class Client {
    private String id;
    private String firstName;
    private String lastName;
    private String email;

    public String getId() {
        return id;
    }
}
