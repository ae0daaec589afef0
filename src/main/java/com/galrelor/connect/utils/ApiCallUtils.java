/*
 * Turns endpoint paths and typed parameters into full request URLs, and builds the Authorization
 * and SiteId header maps the services attach to requests. Every URL method starts from rest, which
 * prefixes the current server setting and "rest/". Optional parameters go through add, which
 * formats dates, arrays and lists and skips nulls. Each header map is a new HashMap, so callers
 * may add to it, and the bearer token is read from MBAuth at call time.
 */
package com.galrelor.connect.utils;

import android.net.Uri;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.weldaza.fma.Application;
import com.weldaza.fma.R;
import com.galrelor.data.services.MBAuth;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Builds the URLs and headers of the REST API calls. The server address is the server_url setting,
 * read on each call.
 */
public class ApiCallUtils {

    public static final String SERVER_URL_KEY = "server_url";

    /**
     * Reads the preference on every call, so a changed setting applies to the next URL built; the
     * resource string is used only while the key is unset.
     */
    public static String getServerUrl() {
        Application app = Application.getInstance();
        return PreferenceManager.getDefaultSharedPreferences(app)
                .getString(SERVER_URL_KEY, app.getString(R.string.default_server_url));
    }

    /**
     * The setting and "rest/" are joined by plain concatenation, so the setting must end with a
     * slash: a setting S gives S + "rest/token" for tokenUrl.
     */
    private static Uri.Builder rest(String path) {
        return Uri.parse(getServerUrl() + "rest/" + path).buildUpon();
    }

    /**
     * Appends nothing for null, so an Integer, array or list passed as null leaves the parameter
     * out, while primitives such as count 0 or false are always sent. Calendars become
     * year-month-day, "T", then hours, minutes and seconds, in the default time zone with no
     * offset. Arrays and lists are joined with commas, so int[]{4, 7} becomes "4,7".
     */
    private static void add(Uri.Builder builder, String name, Object value) {
        if (value instanceof Calendar) {
            value = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US).format(((Calendar) value).getTime());
        } else if (value instanceof int[]) {
            value = TextUtils.join(",", Arrays.stream((int[]) value).boxed().toArray());
        } else if (value instanceof Object[]) {
            value = TextUtils.join(",", (Object[]) value);
        } else if (value instanceof Iterable) {
            value = TextUtils.join(",", (Iterable<?>) value);
        }
        // Uri.Builder percent-encodes the value, so the commas and colons produced above arrive
        // encoded.
        if (value != null) {
            builder.appendQueryParameter(name, value.toString());
        }
    }

    /**
     * With no token in MBAuth the map is empty, so the request is sent without an Authorization
     * header instead of failing here.
     */
    public static Map<String, String> getBaseHeadersWithToken() {
        Map<String, String> headers = new HashMap<>();
        if (MBAuth.getAccessToken() != null) {
            headers.put("Authorization", "Bearer " + MBAuth.getAccessToken().getAccessToken());
        }
        return headers;
    }

    /**
     * Starts from the token headers and adds SiteId, giving one or two entries depending on
     * whether a token is present.
     */
    public static Map<String, String> getBaseHeadersWithToken(String siteId) {
        Map<String, String> headers = getBaseHeadersWithToken();
        headers.put("SiteId", siteId);
        return headers;
    }

    public static Map<String, String> getSiteIdHeaders(int siteId) {
        Map<String, String> headers = new HashMap<>();
        headers.put("SiteId", String.valueOf(siteId));
        return headers;
    }

    public static String addClientToWaitlistUrl(long userId) {
        return rest("users/" + userId + "/waitlist").toString();
    }

    public static String removeClientFromWaitlistUrl(long userId, long waitlistId) {
        return rest("users/" + userId + "/waitlist/" + waitlistId).toString();
    }

    public static String signUpClientIntoClassUrl(long userId) {
        return rest("users/" + userId + "/signups").toString();
    }

    public static String addClientToClassUrl(long userId) {
        return rest("users/" + userId + "/enrollments").toString();
    }

    public static String removeClientFromClassUrl(long userId, long visitId) {
        return rest("users/" + userId + "/visits/" + visitId).toString();
    }

    public static String checkoutUrl() {
        return rest("checkout").toString();
    }

    public static String splitCheckoutUrl() {
        return rest("checkout/split").toString();
    }

    /**
     * Passing null for either bound leaves it out of the query.
     */
    public static String getScheduleUrl(long userId, Calendar startRange, Calendar endRange) {
        Uri.Builder builder = rest("users/" + userId + "/schedule");
        add(builder, "startDate", startRange);
        add(builder, "endDate", endRange);
        return builder.toString();
    }

    /**
     * count and the three flags are primitives and always appear; only startRange can be dropped.
     * Example: count 10, ascending, null start, both includes false gives
     * "?count=10&sortAscending=true&includeWaitlist=false&includeEnrollments=false".
     */
    public static String getClassVisits(long userId, int count, boolean isAscending, Calendar startRange,
                                        boolean includeWaitlist, boolean includeEnrollments) {
        Uri.Builder builder = rest("users/" + userId + "/visits");
        add(builder, "count", count);
        add(builder, "sortAscending", isAscending);
        add(builder, "startDate", startRange);
        add(builder, "includeWaitlist", includeWaitlist);
        add(builder, "includeEnrollments", includeEnrollments);
        return builder.toString();
    }

    public static String getClassPaymentStatusUrl(long classId, long userId) {
        Uri.Builder builder = rest("classes/" + classId + "/paymentstatus");
        add(builder, "userId", userId);
        return builder.toString();
    }

    public static String getIntroOffersBasedOnLocationIdUrl(int siteLocationId, Integer limit) {
        Uri.Builder builder = rest("locations/" + siteLocationId + "/introoffers");
        add(builder, "limit", limit);
        return builder.toString();
    }

    public static String getQualifiedClassesUrl(Integer siteLocationId, Integer count, int[] programIds, Integer sessionTypeId,
                                                Calendar startDate, Calendar endDate, long userId) {
        // Passes a null classId, which add leaves out.
        return getQualifiedClassesUrl(siteLocationId, count, programIds, sessionTypeId, startDate, endDate, userId, null);
    }

    public static String getQualifiedClassesUrl(Integer siteLocationId, Integer count, int[] programIds, Integer sessionTypeId,
                                                Calendar startDate, Calendar endDate, long userId, Integer classId) {
        // Parameters keep the order they are added in. userId is a primitive long and is always
        // sent, including 0 when MbDataService.getUser falls back to the anonymous user.
        Uri.Builder builder = rest("classes");
        add(builder, "locationId", siteLocationId);
        add(builder, "count", count);
        add(builder, "programIds", programIds);
        add(builder, "sessionTypeId", sessionTypeId);
        add(builder, "startDate", startDate);
        add(builder, "endDate", endDate);
        add(builder, "userId", userId);
        add(builder, "classId", classId);
        return builder.toString();
    }

    public static String getEnrollmentsUrl(long userId, List<Integer> programIds, Integer enrollmentId, Calendar startRange,
                                           Calendar endRange, int siteLocationId, Integer count) {
        // programIds is a List and takes add's Iterable branch, so a list of 3 and 8 becomes
        // "3,8"; siteLocationId is an int and is always sent.
        Uri.Builder builder = rest("enrollments");
        add(builder, "userId", userId);
        add(builder, "programIds", programIds);
        add(builder, "enrollmentId", enrollmentId);
        add(builder, "startDate", startRange);
        add(builder, "endDate", endRange);
        add(builder, "locationId", siteLocationId);
        add(builder, "count", count);
        return builder.toString();
    }

    public static String getQualifiedEnrollmentsUrl(int siteLocationId, Integer count, int[] programIds, Integer[] productIds,
                                                    Integer sessionTypeId, Calendar startDate, Calendar endDate, long userId) {
        // Same "enrollments" path as getEnrollmentsUrl but with a different set of parameters.
        Uri.Builder builder = rest("enrollments");
        add(builder, "locationId", siteLocationId);
        add(builder, "count", count);
        add(builder, "programIds", programIds);
        add(builder, "productIds", productIds);
        add(builder, "sessionTypeId", sessionTypeId);
        add(builder, "startDate", startDate);
        add(builder, "endDate", endDate);
        add(builder, "userId", userId);
        return builder.toString();
    }

    public static String getPricingOptionsUrl(int enrollmentId, long userId) {
        Uri.Builder builder = rest("enrollments/" + enrollmentId + "/pricingoptions");
        add(builder, "userId", userId);
        return builder.toString();
    }

    public static String getLocationFromIdUrl(int locationId) {
        return rest("locations/" + locationId).toString();
    }

    public static String getBusinessClassesUrl(int siteLocationId, long userId, Calendar startDate, Calendar endDate) {
        return getBusinessClassesUrl(siteLocationId, userId, startDate, endDate, null);
    }

    public static String getBusinessClassesUrl(int siteLocationId, long userId, Calendar startDate, Calendar endDate, Integer limit) {
        Uri.Builder builder = rest("locations/" + siteLocationId + "/classes");
        add(builder, "userId", userId);
        add(builder, "startDate", startDate);
        add(builder, "endDate", endDate);
        add(builder, "limit", limit);
        return builder.toString();
    }

    public static String getAllLocationsForStudio() {
        return rest("locations").toString();
    }

    public static String getLiabilityReleaseUrl() {
        return rest("liabilityrelease").toString();
    }

    public static String tokenUrl() {
        return rest("token").toString();
    }

    public static String currentUserUrl() {
        return rest("users/me").toString();
    }

    public static String usersUrl() {
        return rest("users").toString();
    }

    public static String facebookUsersUrl() {
        return rest("users/facebook").toString();
    }

    public static String subscriberClientUrl(long userId, int siteId) {
        // siteId goes in the query; UserService also sends it as a SiteId header.
        Uri.Builder builder = rest("users/" + userId + "/clients");
        add(builder, "siteId", siteId);
        return builder.toString();
    }

    public static String subscriberLookupUrl() {
        return rest("subscriberclients/lookup").toString();
    }

    public static String passwordResetUrl() {
        return rest("passwordreset").toString();
    }

    public static String getAllMyReviewsUrl(long userId) {
        // ReviewsService uses this single URL both to read reviews (GET) and to add one (POST).
        return rest("users/" + userId + "/reviews").toString();
    }

    public static String devicesUrl() {
        return rest("devices").toString();
    }

    public static String activationLinkUrl(long userId) {
        return rest("users/" + userId + "/activationlink").toString();
    }
}
