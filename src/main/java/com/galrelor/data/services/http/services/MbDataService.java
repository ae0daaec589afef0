/*
 * Entry point for REST calls. It lazily creates one Volley queue, turns a URL, result class,
 * headers and body into a GsonRequest, and queues it. The load methods return new service objects
 * that call back into this instance, and getUser supplies the user id those services put in their
 * URLs.
 */
package com.galrelor.data.services.http.services;

import android.content.Context;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.toolbox.Volley;
import com.weldaza.fma.Application;
import com.galrelor.data.services.MBAuth;
import com.galrelor.data.services.http.GsonRequest;
import com.galrelor.domain.User;

import java.util.Map;

/**
 * Builds and queues the REST requests and hands out the services built on this instance.
 */
public class MbDataService {

    private static MbDataService serviceInstance;
    private static final User ANONYMOUS_USER = new User();

    private RequestQueue requestQueue;

    public static synchronized MbDataService getServiceInstance() {
        // Created lazily under the class lock, so concurrent first calls still share a single
        // instance.
        if (serviceInstance == null) {
            serviceInstance = new MbDataService();
        }
        return serviceInstance;
    }

    /**
     * The signed-in user, or an anonymous user with id 0 when nobody is signed in.
     */
    public static User getUser() {
        User user = MBAuth.getUser();
        return user != null ? user : ANONYMOUS_USER;
    }

    public synchronized RequestQueue getNoPinningRequestQueue() {
        // Built once from the application context so it outlives any screen; wrapRequest and
        // cancelRequest both use this one queue.
        if (requestQueue == null) {
            requestQueue = Volley.newRequestQueue(Application.getInstance());
        }
        return requestQueue;
    }

    public <T> GsonRequest<T> buildRequest(int method, String url, Class<T> clazz, Map<String, String> headers, Object body,
                                           Response.Listener<T> callback, Response.ErrorListener failureCallback) {
        // Builds the request without queuing it, so a caller can change it first, as TokenService
        // does with caching, and then pass it to wrapRequest.
        return new GsonRequest<>(method, url, clazz, headers, body, callback, failureCallback);
    }

    public <T> GsonRequest<T> wrapAsRequest(int method, String url, Class<T> clazz, Map<String, String> headers, Object body,
                                            Response.Listener<T> callback, Response.ErrorListener failureCallback) {
        // Builds and queues in one step; the request is already in the queue when the caller
        // receives it.
        GsonRequest<T> request = buildRequest(method, url, clazz, headers, body, callback, failureCallback);
        wrapRequest(request, Application.getInstance());
        return request;
    }

    public <T> GsonRequest<T> wrapAsRequest(int method, String url, Class<T> clazz, Map<String, String> headers,
                                            Response.Listener<T> callback, Response.ErrorListener failureCallback) {
        return wrapAsRequest(method, url, clazz, headers, null, callback, failureCallback);
    }

    public <T> void wrapRequest(Request<T> request, Context context) {
        getNoPinningRequestQueue().add(request);
    }

    public void cancelRequest(final String url) {
        // Cancels every queued or in-flight request whose URL string equals url exactly, so the
        // caller must pass the same string the URL builder produced, query included.
        getNoPinningRequestQueue().cancelAll(new RequestQueue.RequestFilter() {
            @Override
            public boolean apply(Request<?> request) {
                return url.equals(request.getUrl());
            }
        });
    }

    public TokenService loadTokenService() {
        return new TokenService(this);
    }

    public UserService loadUserService() {
        return new UserService(this);
    }

    public ReviewsService loadReviewsService() {
        return new ReviewsService(this);
    }

    public ClassService loadClassService() {
        return new ClassService(this);
    }

    public EnrollmentService loadEnrollmentService() {
        return new EnrollmentService(this);
    }

    public LocationService loadLocationService() {
        return new LocationService(this);
    }
}
