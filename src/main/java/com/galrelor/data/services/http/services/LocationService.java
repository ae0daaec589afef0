/*
 * Builds Volley requests for studio locations: one location by id, a location's classes in a date
 * range, all locations of a studio and the studio's liability release. Each method picks a URL
 * from ApiCallUtils, adds headers and returns the GsonRequest made by the shared MbDataService's
 * wrapAsRequest. The studio lookups send the numeric site id through getSiteIdHeaders. The lookup
 * by location id uses the token headers instead.
 */
package com.galrelor.data.services.http.services;

import android.content.Context;

import com.android.volley.Request;
import com.android.volley.Response;
import com.weldaza.fma.Application;
import com.galrelor.connect.utils.ApiCallUtils;
import com.galrelor.data.services.http.GsonRequest;
import com.galrelor.domain.FavoriteClass;
import com.galrelor.domain.LiabilityRelease;
import com.galrelor.domain.Location;

import java.util.Calendar;

public class LocationService {
    private Context _context = Application.getInstance();
    private MbDataService mbDataService;

    public LocationService(MbDataService mbDataService) {
        this.mbDataService = mbDataService;
    }

    public GsonRequest<Location[]> getLocationBasedOnId(int locationId, Response.Listener<Location[]> callback,
                                                        Response.ErrorListener failureCallback) {
        // Only the location id selects the record, yet the answer is parsed as an array of
        // Location.
        return mbDataService.wrapAsRequest(Request.Method.GET, ApiCallUtils.getLocationFromIdUrl(locationId), Location[].class,
                ApiCallUtils.getBaseHeadersWithToken(), callback, failureCallback);
    }

    public GsonRequest<FavoriteClass[]> getClassesForSpecificLocation(int siteId, int siteLocationID, int limit, Calendar startDate, Calendar endDate,
                                  Response.Listener<FavoriteClass[]> callback, Response.ErrorListener failureCallback) {
        // limit is passed to getBusinessClassesUrl as its last argument; the overload below is the
        // same call without it.
        return mbDataService.wrapAsRequest(Request.Method.GET, ApiCallUtils.getBusinessClassesUrl(siteLocationID,
                MbDataService.getUser().getId(), startDate, endDate, limit)
                , FavoriteClass[].class,ApiCallUtils.getSiteIdHeaders(siteId), callback, failureCallback);
    }

    public GsonRequest<FavoriteClass[]> getClassesForSpecificLocation(int siteId, int siteLocationID, Calendar startDate, Calendar endDate,
                                                                      Response.Listener<FavoriteClass[]> callback, Response.ErrorListener failureCallback) {
        // Identical to the overload above except that no limit is given to getBusinessClassesUrl.
        return mbDataService.wrapAsRequest(Request.Method.GET, ApiCallUtils.getBusinessClassesUrl(siteLocationID,
                MbDataService.getUser().getId(), startDate, endDate)
                , FavoriteClass[].class,ApiCallUtils.getSiteIdHeaders(siteId), callback, failureCallback);
    }

    public GsonRequest<Location[]> getAllLocationsForStudio(int siteId, Response.Listener<Location[]> callback, Response.ErrorListener failureCallback) {
        // The URL takes no arguments, so the studio is chosen only by the site id header.
        return mbDataService.wrapAsRequest(Request.Method.GET, ApiCallUtils.getAllLocationsForStudio() , Location[].class,
                ApiCallUtils.getSiteIdHeaders(siteId), callback, failureCallback);
    }

    public GsonRequest<LiabilityRelease> getLiabilityReleaseForStudio(int siteId, Response.Listener<LiabilityRelease> callback, Response.ErrorListener failureCallback) {
        // Same header-only selection as getAllLocationsForStudio, but a single LiabilityRelease
        // object is expected rather than an array.
        return mbDataService.wrapAsRequest(Request.Method.GET, ApiCallUtils.getLiabilityReleaseUrl() , LiabilityRelease.class,
                ApiCallUtils.getSiteIdHeaders(siteId), callback, failureCallback);
    }
}
