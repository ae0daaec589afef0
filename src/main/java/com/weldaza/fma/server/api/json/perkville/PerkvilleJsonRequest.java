package com.weldaza.fma.server.api.json.perkville;

import android.util.Base64;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.weldaza.fma.constants.ApplicationConstants;
import com.galrelor.data.services.http.MBRequest;
import com.galrelor.data.services.http.services.MbDataService;
import com.newrelic.agent.android.instrumentation.JSONObjectInstrumentation;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

/**
 * Abstract JSON Request performed on the Perkville API endpoint. <p> <p> Wrapper for {@link MBRequest} that provides some convenience methods
 * for making common Perkville JSON requests.
 */
public abstract class PerkvilleJsonRequest<T> extends MBRequest<T> {

    private Response.Listener<T> listener;

    public PerkvilleJsonRequest(int method, String url, Response.Listener<T> listener,
                                Response.ErrorListener errorListener, String perkvilleUsername,
                                String perkvillePassword) {
        super(method, url, errorListener);
        this.listener = listener;
        // Builds an HTTP Basic credential from "username:password"; NO_WRAP keeps the Base64 on
        // one line, since a line break would corrupt the header value.
        String usernameAndPassword = String.format("%s:%s", perkvilleUsername, perkvillePassword);
        String authHeader = "Basic "
                + Base64.encodeToString(usernameAndPassword.getBytes(),
                                        Base64.NO_WRAP);
        updateHeader("Authorization", authHeader);
    }


    /**
     * Get a GET URL for the given {@code uri} and {@code params}.
     */
    private static String getGetUrl(String uri, Map<String, String> params) {
        // A null or empty map returns the uri unchanged, with no trailing '?'.
        if (params != null && params.size() != 0) {
            StringBuilder builder = new StringBuilder();
            builder.append(uri).append('?');
            for (Map.Entry<String, String> entry : params.entrySet()) {
                // If encoding fails the key is still appended, with an empty value.
                String encodedValue = "";
                try {
                    encodedValue =
                            URLEncoder.encode(entry.getValue(), "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    Timber.e("Caught UnsupportedEncodingException");
                }
                // Only values are URL-encoded; keys are appended as given.
                builder.append(entry.getKey()).append('=').append(encodedValue);
                // Every pair ends with '&', so {"a":"1"} on "x" yields "x?a=1&".
                builder.append('&');
            }
            uri = builder.toString();
        }
        return uri;
    }

    /**
     * Helper method for building an API URI.
     *
     * @param relativeApiMethodUri The relative API URI, such as ClientRewards/CancelPendingLiquidate
     * .
     * @return The full URI for a request to Perkville endpoint.
     */
    protected static String buildFullUri(String relativeApiMethodUri, Map<String, String> uriParams) {
        String uri = ApplicationConstants.PKV_API_URI + relativeApiMethodUri;
        return getGetUrl(uri, uriParams);
    }

    /**
     * Helper method for building an API URI without query parameters.
     */
    protected static String buildFullUri(String relativeApiMethodUri) {
        // Same as the two-argument form with a null map, since getGetUrl returns the uri unchanged
        // for null.
        return ApplicationConstants.PKV_API_URI + relativeApiMethodUri;
    }

    /**
     * Generic parseNetworkResponse method behavior which uses the conversion method
     * parseResponse.
     */
    @Override
    protected Response<T> parseNetworkResponse(NetworkResponse response) {
        Response<T> parsedResponse;
        try {
            // Decodes with the charset named in the response headers; HttpHeaderParser falls back
            // to its default when none is given.
            String jsonString = new String(response.data, HttpHeaderParser
                    .parseCharset(response.headers));
            JSONObject jsonObject = JSONObjectInstrumentation.init(jsonString);
            // The result is cached according to the response's cache headers.
            parsedResponse = Response.success(parseResponse(jsonObject), HttpHeaderParser.parseCacheHeaders(response));
        } catch (JSONException | UnsupportedEncodingException e) {
            Timber.e("Failed to parse JSON");
            // A body that is not a JSON object, or an unknown charset, becomes a ParseError
            // instead of a thrown exception.
            parsedResponse = Response.error(new ParseError(e));
        }
        return parsedResponse;
    }

    /**
     * Internal response converter. This should be overridden by concrete subclasses.
     */
    protected abstract T parseResponse(JSONObject response);

    /**
     * Generic on success behavior which just invokes the inner listener's onResponse method.
     */
    @Override
    protected void deliverResponse(T response) {
        if (listener != null) {
            listener.onResponse(response);
        }
    }

    /**
     * Specialized delivery error which allows for handling of error response data
     */
    @Override
    public void deliverError(VolleyError error) {
        // Only 4xx responses are treated as data; no response, or any status outside 400 to 499,
        // goes to the error listener.
        if (error.networkResponse == null || error.networkResponse.statusCode < 400 || error.networkResponse.statusCode > 499) {
            super.deliverError(error);
        } else {
            // A 4xx body is parsed like a success and handed to the success listener; a body that
            // fails to parse goes to the error listener.
            Response<T> parsedResponse = parseNetworkResponse(error.networkResponse);
            if (parsedResponse.isSuccess()) {
                deliverResponse(parsedResponse.result);
            } else {
                super.deliverError(parsedResponse.error);
            }
        }
    }


    public void execute() {
        // Requests go on the queue without certificate pinning.
        MbDataService.getServiceInstance().getNoPinningRequestQueue().add(this);
    }
}
