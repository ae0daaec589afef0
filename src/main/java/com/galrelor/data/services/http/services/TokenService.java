/*
 * Requests access tokens by POSTing a grant map as JSON to the token endpoint, with one public
 * method for each grant type. All three go through requestToken, which sends no headers and turns
 * off Volley caching. The Token is only passed to the callback; nothing here stores it in MBAuth,
 * so getBaseHeadersWithToken uses it only after a caller saves it there.
 */
package com.galrelor.data.services.http.services;

import com.android.volley.Request;
import com.android.volley.Response;
import com.galrelor.connect.utils.ApiCallUtils;
import com.galrelor.data.services.http.GsonRequest;
import com.galrelor.domain.Token;

import java.util.HashMap;
import java.util.Map;

/**
 * Access tokens: anonymous (the app's own), for a username and password, or for a Facebook token.
 */
public class TokenService {
    private MbDataService mbDataService;

    public TokenService(MbDataService mbDataService) {
        this.mbDataService = mbDataService;
    }

    private GsonRequest<Token> requestToken(Map<String, String> grant, Response.Listener<Token> callback,
                                            Response.ErrorListener failureCallback) {
        // Null headers means no Authorization header, since the token is what is being requested.
        GsonRequest<Token> request = mbDataService.buildRequest(Request.Method.POST, ApiCallUtils.tokenUrl(), Token.class,
                null, grant, callback, failureCallback);
        // Must run before wrapRequest queues the request; it keeps token answers out of Volley's
        // response cache, so a later request cannot be given a stored token.
        request.setShouldCache(false);
        mbDataService.wrapRequest(request, null);
        return request;
    }

    public GsonRequest<Token> getAccessToken(Response.Listener<Token> callback, Response.ErrorListener failureCallback) {
        Map<String, String> grant = new HashMap<>();
        grant.put("grantType", "client_credentials");
        return requestToken(grant, callback, failureCallback);
    }

    public GsonRequest<Token> getAccessToken(String username, String password, Response.Listener<Token> callback,
                                             Response.ErrorListener failureCallback) {
        Map<String, String> grant = new HashMap<>();
        // Serialized as a JSON object with grantType, username and password; HashMap has no fixed
        // order, so the key order in the JSON may vary.
        grant.put("grantType", "password");
        grant.put("username", username);
        grant.put("password", password);
        return requestToken(grant, callback, failureCallback);
    }

    public GsonRequest<Token> getAccessTokenForFacebook(String facebookToken, Response.Listener<Token> callback,
                                                        Response.ErrorListener failureCallback) {
        Map<String, String> grant = new HashMap<>();
        grant.put("grantType", "facebook");
        grant.put("token", facebookToken);
        return requestToken(grant, callback, failureCallback);
    }
}
