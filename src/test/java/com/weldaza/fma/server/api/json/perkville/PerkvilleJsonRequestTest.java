/*
 * Checks the request plumbing of PerkvilleJsonRequest through a small subclass, TextRequest,
 * against the test server. One test covers the Authorization header, query-string building, a good
 * answer, an unknown call, an unreadable error body and a stopped server, in that order. The
 * server is stopped last, because after that point no request can reach it.
 */
package com.weldaza.fma.server.api.json.perkville;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.weldaza.fma.ServerTest;
import com.weldaza.fma.constants.ApplicationConstants;

import org.json.JSONObject;
import org.junit.Test;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class PerkvilleJsonRequestTest extends ServerTest {

    /** A short Perkville request that answers the "message" or "text" of the JSON body. */
    static class TextRequest extends PerkvilleJsonRequest<String> {
        TextRequest(String url, Answer<String> answer) {
            super(Request.Method.GET, url, answer, answer, "member", "pa:ss");
            updateHeader("SiteId", "1002");
        }

        @Override
        protected String parseResponse(JSONObject response) {
            // optString with a fallback returns "text" when the key exists and otherwise
            // "message", so it reads the release body and the server's unknown-call body alike.
            return response.optString("text", response.optString("message"));
        }

        /**
         * Exposes the protected static buildFullUri so the test can check the URI format without
         * sending anything.
         */
        static String uri(String method, Map<String, String> params) {
            return buildFullUri(method, params);
        }
    }

    @Test
    public void headerUriBodyAndErrors() throws Exception {
        Answer<String> ok = new Answer<>();
        TextRequest request = new TextRequest(server.url() + "rest/liabilityrelease", ok);
        // The expected value is the Basic scheme built from the username and password passed in
        // TextRequest's constructor.
        assertEquals("Basic bWVtYmVyOnBhOnNz", request.getHeaders().get("Authorization"));
        Map<String, String> params = new LinkedHashMap<>();
        params.put("q", "a b&c");
        params.put("n", "1");
        // A LinkedHashMap keeps q before n. The space becomes "+", the ampersand becomes "%26",
        // and every pair, the last included, ends with "&", all after the method name appended to
        // PKV_API_URI.
        assertEquals(ApplicationConstants.PKV_API_URI + "Rewards?q=a+b%26c&n=1&", TextRequest.uri("Rewards", params));

        request.execute();
        assertTrue(ok.await().value.startsWith("Riverside release"));

        Answer<String> notFound = new Answer<>();
        new TextRequest(server.url() + "rest/nothing", notFound).execute();
        // The server's unknown-call body still reaches the response listener as parsed text, and
        // the error stays null.
        assertEquals("Unknown call GET /rest/nothing", notFound.await().value);
        assertNull(notFound.error);

        Answer<String> unreadable = new Answer<>();
        // A 400 answer whose body is not JSON cannot be parsed, so the request reports a
        // ParseError instead of any value.
        new TextRequest(server.url() + "rest/nothing", unreadable).deliverError(
                new VolleyError(new NetworkResponse(400, "Bad request".getBytes(), new HashMap<>(), false)));
        assertNull(unreadable.value);
        assertTrue(unreadable.error instanceof ParseError);

        Answer<String> refused = new Answer<>();
        server.stop();
        new TextRequest(server.url() + "rest/liabilityrelease", refused).execute();
        assertNull(refused.await().value);
        // A refused connection has no network response at all, unlike the 400 case above.
        assertTrue(refused.error.networkResponse == null);
    }
}
