package com.galrelor.domain;

/**
 * The booking status of a class for the caller, computed by the server (see the status ids in the
 * class screen).
 */
public class ClassStatus {
    /**
     * id is the status code, and 5 means full, as isFull reads it.
     */
    private int id;
    private String name;

    public int getId() {
        return id;
    }
}
