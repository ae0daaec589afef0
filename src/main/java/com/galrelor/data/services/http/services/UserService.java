/*
 * Wraps the account calls: reading the current user and their studio client, looking up a studio
 * client by credentials, creating an account from that client or from a Facebook token, and
 * starting a password reset or activation. Each method builds its URL with ApiCallUtils, sends the
 * bearer headers current at call time, and queues at once through MbDataService, returning the
 * queued request. Bodies are HashMaps that GsonRequest turns into JSON objects.
 */
package com.galrelor.data.services.http.services;

import com.android.volley.Request;
import com.android.volley.Response;
import com.galrelor.connect.utils.ApiCallUtils;
import com.galrelor.data.services.http.GsonRequest;
import com.galrelor.domain.EngageUser;
import com.galrelor.domain.User;
import com.weldaza.fma.model.Client;

import java.util.HashMap;
import java.util.Map;

/**
 * The signed-in user's account and studio client, and the calls that create or recover an account.
 */
public class UserService {
    private MbDataService mbDataService;

    public UserService(MbDataService mbDataService) {
        this.mbDataService = mbDataService;
    }

    public GsonRequest<User> getCurrentUser(Response.Listener<User> callback, Response.ErrorListener failureCallback) {
        // users/me carries no id, so it works before the user's id is known, unlike the methods
        // that call MbDataService.getUser.
        return mbDataService.wrapAsRequest(Request.Method.GET, ApiCallUtils.currentUserUrl(), User.class,
                ApiCallUtils.getBaseHeadersWithToken(), callback, failureCallback);
    }

    public GsonRequest<Client> getSubscriberClient(int siteId, Response.Listener<Client> callback,
                                                   Response.ErrorListener failureCallback) {
        // siteId is sent twice, in the query and as the SiteId header; the user id in the path is
        // 0 when nobody is signed in.
        return mbDataService.wrapAsRequest(Request.Method.GET, ApiCallUtils.subscriberClientUrl(MbDataService.getUser().getId(), siteId),
                Client.class, ApiCallUtils.getBaseHeadersWithToken(String.valueOf(siteId)), callback, failureCallback);
    }

    /** The studio client that these credentials sign in at the site, when it has no account yet. */
    public GsonRequest<EngageUser> findSubscriberUser(String username, String password, int siteId,
                                                      Response.Listener<EngageUser> callback, Response.ErrorListener failureCallback) {
        // Using a Map of Objects keeps siteId a JSON number, so 12 is sent as 12, not "12".
        Map<String, Object> body = new HashMap<>();
        body.put("username", username);
        body.put("password", password);
        body.put("siteId", siteId);
        return mbDataService.wrapAsRequest(Request.Method.POST, ApiCallUtils.subscriberLookupUrl(), EngageUser.class,
                ApiCallUtils.getBaseHeadersWithToken(), body, callback, failureCallback);
    }

    /** Creates the account of a studio client; the server may give it another username. */
    public GsonRequest<User> createUserFromSubscriber(EngageUser engageUser, String username, String password,
                                                      Response.Listener<User> callback, Response.ErrorListener failureCallback) {
        Map<String, Object> body = new HashMap<>();
        // The EngageUser nests as a JSON object of its own fields, such as clientId and siteId; it
        // is the type findSubscriberUser returns.
        body.put("engageUser", engageUser);
        body.put("username", username);
        body.put("password", password);
        return mbDataService.wrapAsRequest(Request.Method.POST, ApiCallUtils.usersUrl(), User.class,
                ApiCallUtils.getBaseHeadersWithToken(), body, callback, failureCallback);
    }

    /** Creates the account linked to the Facebook account, and its studio client at the site. */
    public GsonRequest<User> signUpWithFacebook(String facebookToken, int siteId, Response.Listener<User> callback,
                                                Response.ErrorListener failureCallback) {
        Map<String, Object> body = new HashMap<>();
        body.put("token", facebookToken);
        body.put("siteId", siteId);
        return mbDataService.wrapAsRequest(Request.Method.POST, ApiCallUtils.facebookUsersUrl(), User.class,
                ApiCallUtils.getBaseHeadersWithToken(), body, callback, failureCallback);
    }

    public GsonRequest<Void> resetPassword(String email, Response.Listener<Void> callback, Response.ErrorListener failureCallback) {
        Map<String, Object> body = new HashMap<>();
        body.put("email", email);
        // Void.class means the answer body is never parsed, so on success the callback receives
        // null.
        return mbDataService.wrapAsRequest(Request.Method.POST, ApiCallUtils.passwordResetUrl(), Void.class,
                ApiCallUtils.getBaseHeadersWithToken(), body, callback, failureCallback);
    }

    /** Sends the signed-in user a new link that verifies the account; answers the user. */
    public GsonRequest<User> sendActivationLink(Response.Listener<User> callback, Response.ErrorListener failureCallback) {
        // No body is passed, so the POST goes out empty; the id in the path is the current user's,
        // or 0 when signed out.
        return mbDataService.wrapAsRequest(Request.Method.POST, ApiCallUtils.activationLinkUrl(MbDataService.getUser().getId()),
                User.class, ApiCallUtils.getBaseHeadersWithToken(), callback, failureCallback);
    }
}
