/*
 * A serializable client record with an id, a name, an email and three account flags.
 */
package com.weldaza.fma.model;

/**
 * A client of the studio: the signed-in user's record at a gym.
 */
public class Client implements java.io.Serializable {
    private String id;
    private String firstName;
    private String lastName;
    private String email;
    /**
     * Defaults to true, so a record built without setting it counts as verified.
     */
    private boolean verified = true;
    private boolean missingRequiredFields;
    private boolean missingBillingInfo;

    public String getId() {
        return id;
    }

    public boolean isVerified() {
        return verified;
    }

    public boolean isMissingRequiredFields() {
        return missingRequiredFields;
    }

    public boolean isMissingBillingInfo() {
        return missingBillingInfo;
    }
}
