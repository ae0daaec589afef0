package com.weldaza.fma.exception;

import com.android.volley.VolleyError;

import org.json.JSONObject;

/**
 * An error whose message is shown to the user as it is.
 */
public class ApplicationException extends Exception {

    public ApplicationException(String message) {
        super(message);
    }

    /** The server's message of a refused call, or the error itself when it has none. */
    public static Exception fromServer(VolleyError error) {
        // Any failure falls back to the Volley error itself: no response body, a body that is not
        // JSON, or JSON without a "message" key.
        try {
            return new ApplicationException(new JSONObject(new String(error.networkResponse.data)).getString("message"));
        } catch (Exception e) {
            return error;
        }
    }
}
