/*
 * Reads and posts the signed-in client's reviews through the shared MbDataService, with one
 * user-specific URL used for both.
 */
package com.galrelor.data.services.http.services;

import com.android.volley.Request;
import com.android.volley.Response;
import com.galrelor.connect.utils.ApiCallUtils;
import com.galrelor.data.services.http.GsonRequest;
import com.galrelor.domain.Rating;

public class ReviewsService {
    private MbDataService mbDataService;

    public ReviewsService(MbDataService mbDataService) {
        this.mbDataService = mbDataService;
    }

    public GsonRequest<Rating[]> getAllMyReviews(Response.Listener<Rating[]> callback, Response.ErrorListener failureCallback) {
        // Sends the current bearer headers and the current user's id, which is 0 when nobody is
        // signed in. The Rating[] answer has the type MBCacheService.setAllRatings takes.
        return mbDataService.wrapAsRequest(Request.Method.GET, ApiCallUtils.getAllMyReviewsUrl(MbDataService.getUser().getId()),
                Rating[].class, ApiCallUtils.getBaseHeadersWithToken(), callback, failureCallback);
    }

    public GsonRequest<Rating> postReview(Rating rating, Response.Listener<Rating> callback, Response.ErrorListener failureCallback) {
        // POSTs the rating as a JSON body to the same URL and parses the answer as a single
        // Rating.
        return mbDataService.wrapAsRequest(Request.Method.POST, ApiCallUtils.getAllMyReviewsUrl(MbDataService.getUser().getId()),
                Rating.class, ApiCallUtils.getBaseHeadersWithToken(), rating, callback, failureCallback);
    }
}
