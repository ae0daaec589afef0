/*
 * Builds Volley requests for enrollments: searching a user's enrollments, fetching pricing options
 * for one, signing up for one and finding qualified enrollments by program. Each method turns a
 * site id into token headers and asks ApiCallUtils for a URL. It then gives both, with the
 * response type and listeners, to the shared MbDataService through wrapAsRequest. Two methods
 * return the built request; the other two drop it.
 */
package com.galrelor.data.services.http.services;

import android.support.annotation.Nullable;

import com.android.volley.Request;
import com.android.volley.Response;
import com.galrelor.connect.utils.ApiCallUtils;
import com.galrelor.data.services.MBAuth;
import com.galrelor.data.services.http.GsonRequest;
import com.galrelor.domain.Enrollment;
import com.galrelor.domain.Location;
import com.galrelor.domain.PricingOption;
import com.galrelor.domain.apiModels.AddClientToClassModel;

import java.util.Calendar;
import java.util.List;

public class EnrollmentService {
    private MbDataService mbDataService;

    public EnrollmentService(MbDataService mbDataService) {
        this.mbDataService = mbDataService;
    }

    public GsonRequest<Enrollment[]> getSingleDayEnrollments(String siteId, int siteLocationId, @Nullable List<Integer> programIds, @Nullable Integer enrollmentId, @Nullable Calendar startRange, @Nullable Calendar endRange,
                                                                 @Nullable Integer count, Response.Listener<Enrollment[]> callback, Response.ErrorListener failureCallback) {

        // Each nullable filter is passed to getEnrollmentsUrl as given, so that call decides which
        // ones narrow the search; siteLocationId is a plain int and is always supplied. The days
        // covered follow startRange and endRange as passed.
        return mbDataService.wrapAsRequest(Request.Method.GET, ApiCallUtils.getEnrollmentsUrl(
                MbDataService.getUser().getId(), programIds, enrollmentId,
                startRange, endRange, siteLocationId, count), Enrollment[].class,
                ApiCallUtils.getBaseHeadersWithToken(siteId), callback, failureCallback);
    }

    public void getPricingOptions(Enrollment enrollment,Location location,Response.Listener<PricingOption[]> callback, Response.ErrorListener failureCallback) {
        // The location serves only to pick the site header; the enrollment's id and the user id
        // form the URL.
        String siteID = String.valueOf(location.getSiteId());
        mbDataService.wrapAsRequest(Request.Method.GET, ApiCallUtils.getPricingOptionsUrl(enrollment.getId(),
                MbDataService.getUser().getId()), PricingOption[].class,
                ApiCallUtils.getBaseHeadersWithToken(siteID), callback, failureCallback);
    }

    /**
     * This api call books a client into a class.
     * This call returns a plain void
     */
    public void addClientToEnrollment(Location location, AddClientToClassModel model,
                                Response.Listener<Void> callback, Response.ErrorListener failureCallback) {

        // Unlike ClassService's booking call, the caller builds the AddClientToClassModel body. It
        // is posted to addClientToClassUrl for the current user, and the request is not returned.
        String siteID = String.valueOf(location.getSiteId());
        mbDataService.wrapAsRequest(Request.Method.POST, ApiCallUtils.addClientToClassUrl(MbDataService.getUser().getId()), Void.class, ApiCallUtils.getBaseHeadersWithToken(siteID), model,
                callback, failureCallback);
    }

    public GsonRequest<Enrollment[]> getEnrollmentsBasedOnProgramId(Location location, Integer count, int[] programIds, Integer[] productIds, Integer sessionTypeId,
                               Response.Listener<Enrollment[]> callback, Response.ErrorListener failureCallback) {
        String siteID = String.valueOf(location.getSiteId());
        // The date slots are null, so count, program ids, product ids and session type narrow the
        // search; the user id here comes from MBAuth.getUser() rather than
        // MbDataService.getUser().
        return mbDataService.wrapAsRequest(Request.Method.GET, ApiCallUtils.getQualifiedEnrollmentsUrl
                        (location.getSiteLocationId(), count, programIds, productIds, sessionTypeId,
                        null, null, MBAuth.getUser().getId()),
                Enrollment[].class, ApiCallUtils.getBaseHeadersWithToken(siteID), callback, failureCallback);
    }
}
