/*
 * Volley request that serializes an optional body to JSON with one shared Gson, parses the answer
 * into clazz on Volley's worker thread, and passes the result to the listener. Headers given to
 * the constructor are copied into MBRequest's map, which Volley reads when it sends the request.
 */
package com.galrelor.data.services.http;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonSyntaxException;

import java.io.UnsupportedEncodingException;
import java.util.Map;

/**
 * Sends its body as JSON and parses the answer into the given class; Void parses to null.
 */
public class GsonRequest<T> extends MBRequest<T> {

    /**
     * Uses the same pattern as ApiCallUtils uses for query dates, with no zone, so Date fields are
     * read and written in the device's default time zone.
     */
    public static final Gson GSON = new GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ss").create();

    private final Class<T> clazz;
    private final Object body;
    private final Response.Listener<T> listener;

    public GsonRequest(int method, String url, Class<T> clazz, Map<String, String> headers, Object body,
                       Response.Listener<T> listener, Response.ErrorListener errorListener) {
        super(method, url, errorListener);
        this.clazz = clazz;
        this.body = body;
        this.listener = listener;
        if (headers != null) {
            for (Map.Entry<String, String> header : headers.entrySet()) {
                updateHeader(header.getKey(), header.getValue());
            }
        }
    }

    @Override
    public String getBodyContentType() {
        return "application/json; charset=utf-8";
    }

    @Override
    public byte[] getBody() {
        // A null body sends no payload; a Map body becomes a JSON object of its entries.
        return body == null ? null : GSON.toJson(body).getBytes();
    }

    @Override
    protected Response<T> parseNetworkResponse(NetworkResponse response) {
        try {
            T result = null;
            // Skipping the body for Void.class means an empty answer still counts as success.
            if (clazz != Void.class) {
                String json = new String(response.data, HttpHeaderParser.parseCharset(response.headers, "UTF-8"));
                result = GSON.fromJson(json, clazz);
            }
            return Response.success(result, HttpHeaderParser.parseCacheHeaders(response));
        } catch (UnsupportedEncodingException | JsonSyntaxException e) {
            return Response.error(new ParseError(e));
        }
    }

    @Override
    protected void deliverResponse(T response) {
        if (listener != null) {
            listener.onResponse(response);
        }
    }
}
