/*
 * Volley base request with its own header map; updateHeader replaces any value under the same
 * name, and getHeaders gives Volley the live map, not a copy.
 */
package com.galrelor.data.services.http;

import com.android.volley.Request;
import com.android.volley.Response;

import java.util.HashMap;
import java.util.Map;

/**
 * A Volley request that carries its own headers.
 */
public abstract class MBRequest<T> extends Request<T> {

    private final Map<String, String> headers = new HashMap<>();

    public MBRequest(int method, String url, Response.ErrorListener errorListener) {
        super(method, url, errorListener);
    }

    public void updateHeader(String name, String value) {
        headers.put(name, value);
    }

    @Override
    public Map<String, String> getHeaders() {
        return headers;
    }
}
