package com.weldaza.fma.exception;

/**
 * An error whose message is shown to the user as it is.
 */
public class ApplicationException extends Exception {

    public ApplicationException(String message) {
        super(message);
    }
}
