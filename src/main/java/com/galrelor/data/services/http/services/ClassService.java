/*
 * Builds Volley requests for a signed-in client's class bookings, waitlist entries, checkouts,
 * schedules, visits, payment status, intro offers and class searches, each aimed at a URL from
 * ApiCallUtils. Most methods put the current user's id from MbDataService.getUser() into the URL
 * and turn a site id into token headers. Each call then hands the HTTP method, URL, response type,
 * headers, an optional body and the two listeners to the shared MbDataService. Most calls go
 * through wrapAsRequest. The two checkout calls instead build the request, switch off caching and
 * then pass it to wrapRequest.
 */
package com.galrelor.data.services.http.services;

import android.content.Context;

import com.android.volley.Request;
import com.android.volley.Response;
import com.weldaza.fma.Application;
import com.galrelor.connect.utils.ApiCallUtils;
import com.galrelor.data.services.http.GsonRequest;
import com.galrelor.domain.ClassPaymentStatus;
import com.galrelor.domain.ClassTypeObject;
import com.galrelor.domain.ClassTypeVisit;
import com.galrelor.domain.FavoriteClass;
import com.galrelor.domain.Location;
import com.galrelor.domain.PricingOption;
import com.galrelor.domain.Visit;
import com.galrelor.domain.apiModels.AddClientToClassModel;
import com.galrelor.domain.apiModels.CheckoutModel;
import com.galrelor.domain.checkout.SplitCheckoutModel;

import java.util.Calendar;

public class ClassService {
    /**
     * Captured from the application instance when the service is constructed; in this class only
     * checkout and splitCheckout read it, handing it to wrapRequest.
     */
    private Context _context = Application.getInstance();
    private MbDataService mbDataService;

    /**
     * The given MbDataService is kept as is and used by every call below; it is not checked for
     * null here.
     */
    public ClassService(MbDataService mbDataService) {
        this.mbDataService = mbDataService;
    }

    public GsonRequest<Void> addClientToWaitlist(final String siteID, final long classId, Response.Listener<Void> callback,
                                                   Response.ErrorListener failureCallback) {
        AddClientToClassModel model = new AddClientToClassModel(classId);
        // The POST body is an AddClientToClassModel built from classId, the same body
        // addClientToClass sends; only the URL, from addClientToWaitlistUrl, differs. The built
        // request is returned so the caller can keep a handle on it.
        return mbDataService.wrapAsRequest(Request.Method.POST, ApiCallUtils.addClientToWaitlistUrl(MbDataService.getUser().getId()), Void.class, ApiCallUtils.getBaseHeadersWithToken(siteID), model, callback, failureCallback);
    }

    /**
     * Takes the waitlist id before the site id, the reverse of addClientToWaitlist's order. The
     * user id and waitlist id form the DELETE URL and the site id picks the headers; no body is
     * sent, so the overload of wrapAsRequest without a model is used.
     */
    public GsonRequest<Void> removeClientFromWaitlist(final int waitlistID,final String siteID, Response.Listener<Void> callback,
                                                   Response.ErrorListener failureCallback) {
        return mbDataService.wrapAsRequest(Request.Method.DELETE, ApiCallUtils.removeClientFromWaitlistUrl(MbDataService.getUser().getId(), waitlistID), Void.class, ApiCallUtils.getBaseHeadersWithToken(siteID), callback, failureCallback);
    }

    public void checkout(final String siteId, CheckoutModel model, Response.Listener<Void> callback,
                         Response.ErrorListener failureCallback) {
        // Unlike the other calls, the request is built first and passed on afterwards, so caching
        // can be switched off on it before wrapRequest receives it along with the application
        // context.
        GsonRequest<Void> req = mbDataService.buildRequest(Request.Method.POST, ApiCallUtils.checkoutUrl(), Void.class, ApiCallUtils.getBaseHeadersWithToken(siteId), model, callback, failureCallback);
        // With Volley caching off, a stored response is neither reused nor saved for this checkout
        // POST.
        req.setShouldCache(false);
        mbDataService.wrapRequest(req, _context);
    }

    public void splitCheckout(final String siteId, SplitCheckoutModel model, Response.Listener<Void> callback,
                              Response.ErrorListener failureCallback) {
        // Same build, no-cache and wrap sequence as checkout, only with the split checkout URL and
        // a SplitCheckoutModel body.
        GsonRequest<Void> req = mbDataService.buildRequest(Request.Method.POST, ApiCallUtils.splitCheckoutUrl(), Void.class, ApiCallUtils.getBaseHeadersWithToken(siteId), model, callback, failureCallback);
        req.setShouldCache(false);
        mbDataService.wrapRequest(req, _context);
    }

    public void getClientSchedule(Calendar startRange, Calendar endRange, Response.Listener<Visit[]> callback,
                                  Response.ErrorListener failureCallback) {
        // The built request is dropped, so callers have no handle on it; the headers carry the
        // token but no site id, unlike the site-specific calls here.
        mbDataService.wrapAsRequest(Request.Method.GET, ApiCallUtils.getScheduleUrl(MbDataService.getUser().getId(), startRange, endRange), Visit[].class, ApiCallUtils.getBaseHeadersWithToken(), callback, failureCallback);
    }

    public void getClassTypeVisits(int count, boolean isAscending, Calendar startRange, boolean includeWaitlist,
                           boolean includeEnrollments, Response.Listener<ClassTypeVisit[]> callback,
                           Response.ErrorListener failureCallback) {
        // Same URL as getClassVisits below, but the response is parsed as ClassTypeVisit[]. Count,
        // sort order, start date and the waitlist and enrollment flags all go to getClassVisits to
        // build the query.
        mbDataService.wrapAsRequest(Request.Method.GET, ApiCallUtils.getClassVisits(MbDataService.getUser().getId(), count, isAscending, startRange, includeWaitlist, includeEnrollments), ClassTypeVisit[].class, ApiCallUtils.getBaseHeadersWithToken(), callback, failureCallback);
    }

    /**
     * Marked deprecated; it requests the same URL as getClassTypeVisits and differs only in
     * parsing the response into Visit[].
     */
    @Deprecated
    public void getClassVisits(int count, boolean isAscending, Calendar startRange, boolean includeWaitlist,
                               boolean includeEnrollments, Response.Listener<Visit[]> callback,
                               Response.ErrorListener failureCallback) {
        mbDataService.wrapAsRequest(Request.Method.GET, ApiCallUtils.getClassVisits(MbDataService.getUser().getId(), count, isAscending, startRange, includeWaitlist, includeEnrollments), Visit[].class, ApiCallUtils.getBaseHeadersWithToken(), callback, failureCallback);
    }

    /**
     * This api call books a client into a session, a.k.a. a class.
     * This call returns a plain void.
     */
    public GsonRequest<Void> addClientToClass(final String siteId, final long classId, Response.Listener<Void> callback,
                                                    Response.ErrorListener failureCallback) {
        // The body holds only the class id; the client is picked by the user id in the
        // signUpClientIntoClassUrl path.
        AddClientToClassModel model = new AddClientToClassModel(classId);
        return mbDataService.wrapAsRequest(Request.Method.POST, ApiCallUtils.signUpClientIntoClassUrl(MbDataService.getUser().getId()), Void.class, ApiCallUtils.getBaseHeadersWithToken(siteId), model, callback, failureCallback);
    }

    public GsonRequest<ClassPaymentStatus> getPaymentStatus(ClassTypeObject classTypeObject, Response.Listener<ClassPaymentStatus> callback,
                                                            Response.ErrorListener failureCallback) {
        // The site header comes from the class's own location, e.g. a location with site id 42
        // yields the header value "42". classTypeObject and its location must be non-null, or this
        // line throws.
        String siteID = String.valueOf(classTypeObject.getLocation().getSiteId());
        return mbDataService.wrapAsRequest(Request.Method.GET, ApiCallUtils.getClassPaymentStatusUrl(classTypeObject.getId(),
                                     MbDataService.getUser().getId()), ClassPaymentStatus.class,
                ApiCallUtils.getBaseHeadersWithToken(siteID), callback, failureCallback);
    }

    public void getIntroOffersBasedOnLocationId(Location location, Integer limit, Response.Listener<PricingOption[]> callback, Response.ErrorListener failureCallback) {
        // Only two values of the location are used: the site id picks the header, and the
        // site-location id goes into the URL together with limit. The request is not returned.
        String siteID = String.valueOf(location.getSiteId());
        mbDataService.wrapAsRequest(Request.Method.GET, ApiCallUtils.getIntroOffersBasedOnLocationIdUrl(location.getSiteLocationId(), limit), PricingOption[].class, ApiCallUtils.getBaseHeadersWithToken(siteID), callback, failureCallback);
    }

    public GsonRequest<FavoriteClass[]> getClassesBasedOnProgramId(Location location, Integer count, int[] programIds, Integer sessionTypeId,
                                                                  Response.Listener<FavoriteClass[]> callback, Response.ErrorListener failureCallback) {
        String siteID = String.valueOf(location.getSiteId());
        // The two date slots are passed as null here, so the search is narrowed by count, program
        // ids and session type instead of a time window.
        return mbDataService.wrapAsRequest(Request.Method.GET, ApiCallUtils.getQualifiedClassesUrl(location.getSiteLocationId(), count, programIds, sessionTypeId
                ,null, null, MbDataService.getUser().getId()), FavoriteClass[].class, ApiCallUtils.getBaseHeadersWithToken(siteID), callback, failureCallback);
    }

    public GsonRequest<FavoriteClass[]> getClassesByProgramId(Location location, Calendar startDate, Calendar endDate, int[] programIds, Response.Listener<FavoriteClass[]> callback,
                                  Response.ErrorListener failureCallback) {
        String siteID = String.valueOf(location.getSiteId());
        // The mirror of getClassesBasedOnProgramId: count and session type are null, and the start
        // and end dates fill the two slots that call leaves empty.
        return mbDataService.wrapAsRequest(Request.Method.GET, ApiCallUtils.getQualifiedClassesUrl(location.getSiteLocationId(), null, programIds, null,
                startDate, endDate, MbDataService.getUser().getId()), FavoriteClass[].class, ApiCallUtils.getBaseHeadersWithToken(siteID), callback, failureCallback);
    }

    /**
     * This overload of getQualifiedClassesUrl takes the class id as an extra last argument; the
     * answer is still parsed as an array of FavoriteClass even though one class id is asked for.
     */
    public GsonRequest<FavoriteClass[]> getClassesById(String siteID, int classId, Response.Listener<FavoriteClass[]> callback, Response.ErrorListener failureCallback) {
        // Location, count, program ids and session type are null, so only the class id narrows
        // the query.
        return mbDataService.wrapAsRequest(Request.Method.GET, ApiCallUtils.getQualifiedClassesUrl(null, null, null, null,
                null, null, MbDataService.getUser().getId(), classId), FavoriteClass[].class, ApiCallUtils.getBaseHeadersWithToken(siteID), callback, failureCallback);
    }

    public GsonRequest<Void> removeClientFromClasses(final String siteID, long visitId,
                                                           Response.Listener<Void> callback,
                                                           Response.ErrorListener failureCallback) {
        // The visit id, not a class id, goes into the DELETE URL next to the user id; no body is
        // sent.
        return mbDataService.wrapAsRequest(Request.Method.DELETE, ApiCallUtils.removeClientFromClassUrl(MbDataService.getUser().getId(), visitId), Void.class, ApiCallUtils.getBaseHeadersWithToken(siteID), callback, failureCallback);
    }

}
