/*
 * Integration tests that drive the class, enrollment and location services of MbDataService
 * against the server set up by ServerTest. They check both the parsed replies and the server's
 * stored records through server.find and server.all. Each test first signs in with signIn(7). Each
 * call gets one Answer as both its success and its error listener, and await() is then read for
 * its value or error. The tests assert exact status codes and exact id orders, so they depend on
 * the server's fixture data.
 */
package com.galrelor.data.services.http.services;

import com.galrelor.data.services.MBAuth;
import com.galrelor.data.services.http.GsonRequest;
import com.galrelor.domain.ClassPaymentStatus;
import com.galrelor.domain.ClassTypeVisit;
import com.galrelor.domain.Enrollment;
import com.galrelor.domain.FavoriteClass;
import com.galrelor.domain.LiabilityRelease;
import com.galrelor.domain.Location;
import com.galrelor.domain.PricingOption;
import com.galrelor.domain.User;
import com.galrelor.domain.Visit;
import com.galrelor.domain.apiModels.AddClientToClassModel;
import com.galrelor.domain.apiModels.CheckoutModel;
import com.galrelor.domain.checkout.SplitCheckoutModel;
import com.google.gson.JsonObject;
import com.weldaza.fma.ServerTest;

import org.junit.Test;

import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class RestServicesTest extends ServerTest {

    /**
     * One service instance, obtained once, serves every test.
     */
    private final MbDataService data = MbDataService.getServiceInstance();

    /**
     * Shifts the current time by whole days, keeping the time of day; -7 gives a week ago.
     */
    private Calendar daysFromNow(int days) {
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.DAY_OF_YEAR, days);
        return calendar;
    }

    private Location location(int siteId, int siteLocationId) {
        // Builds a Location from JSON with only the two ids set, e.g. location(1001, 1) parses
        // {"siteId":1001,"siteLocationId":1}.
        return GsonRequest.GSON.fromJson("{\"siteId\":" + siteId + ",\"siteLocationId\":" + siteLocationId + "}", Location.class);
    }

    /**
     * Fetches one class of studio "1001" and takes the first element of the reply.
     */
    private FavoriteClass classById(int classId) {
        Answer<FavoriteClass[]> answer = new Answer<>();
        data.loadClassService().getClassesById("1001", classId, answer, answer);
        return answer.await().value[0];
    }

    private int booked(int classId) {
        // Reads the count straight from the server's record, bypassing the API, to check what the
        // server stored.
        return server.find("classes", classId).get("booked").getAsInt();
    }

    @Test
    public void bookingWaitlistAndCancelChangeTheClass() {
        signIn(7);
        ClassService classes = data.loadClassService();
        Answer<Void> book = new Answer<>();
        classes.addClientToClass("1001", 501, book, book);
        assertNull(book.await().error);
        FavoriteClass booked = classById(501);
        // Status ids are compared as raw fixture numbers. The count goes from 3 to 4 on booking
        // and back to 3 after the cancel below.
        assertEquals(2, booked.getStatus().getId());
        assertEquals(4, booked.getTotalBooked());

        Answer<Void> cancel = new Answer<>();
        // Cancelling uses the site visit id of the booking's first visit, not the class id.
        classes.removeClientFromClasses("1001", booked.getVisits()[0].getSiteVisitId(), cancel, cancel);
        assertNull(cancel.await().error);
        assertEquals(1, classById(501).getStatus().getId());
        assertEquals(3, booked(501));

        Answer<Void> join = new Answer<>();
        classes.addClientToWaitlist("1001", 502, join, join);
        assertNull(join.await().error);
        // Joining the waitlist gives status 13, and leaving it gives 6.
        assertEquals(13, classById(502).getStatus().getId());
        Answer<Void> leave = new Answer<>();
        // The join call returns nothing, so the entry id is taken from the server's waitlist
        // records for class 502.
        int entry = server.all("waitlist", w -> w.get("classId").getAsInt() == 502).get(0).get("id").getAsInt();
        classes.removeClientFromWaitlist(entry, "1001", leave, leave);
        assertNull(leave.await().error);
        assertEquals(6, classById(502).getStatus().getId());
    }

    @Test
    public void bookingTwiceOrAFullClassFails() {
        signIn(7);
        ClassService classes = data.loadClassService();
        Answer<Void> twice = new Answer<>();
        classes.addClientToClass("1001", 512, twice, twice);
        // Each refusal is checked by status: 512 is already booked (409), 503 is refused as full
        // (409), and 505 without a pass gets 402.
        assertEquals(409, twice.await().error.networkResponse.statusCode);
        Answer<Void> full = new Answer<>();
        classes.addClientToClass("1001", 503, full, full);
        assertEquals(409, full.await().error.networkResponse.statusCode);
        Answer<Void> noPass = new Answer<>();
        classes.addClientToClass("1001", 505, noPass, noPass);
        assertEquals(402, noPass.await().error.networkResponse.statusCode);
        // The refused bookings leave 503's stored count at 5.
        assertEquals(5, booked(503));
    }

    @Test
    public void anotherUsersTokenIsRefused() {
        signIn(7);
        // After signing in as 7, the current user is switched to id 8 without signing in again.
        // The server answers 403 and stores no waitlist entry.
        MBAuth.setUser(GsonRequest.GSON.fromJson("{\"id\":8}", User.class));
        Answer<Void> book = new Answer<>();
        data.loadClassService().addClientToWaitlist("1001", 502, book, book);
        assertEquals(403, book.await().error.networkResponse.statusCode);
        assertTrue(server.all("waitlist", w -> w.get("classId").getAsInt() == 502).isEmpty());
    }

    @Test
    public void paymentIsDeclinedUntilBillingIsApproved() {
        signIn(7);
        ClassService classes = data.loadClassService();
        Answer<Void> declined = new Answer<>();
        classes.checkout("1001", new CheckoutModel(Collections.singletonList(202), 20.0), declined, declined);
        // Before billing is approved, both a full and a split checkout of service 202 get 402, and
        // no pass is created.
        assertEquals(402, declined.await().error.networkResponse.statusCode);
        Answer<Void> split = new Answer<>();
        classes.splitCheckout("1001", new SplitCheckoutModel(Collections.singletonList(202), Arrays.asList(5.0, 15.0)), split, split);
        assertEquals(402, split.await().error.networkResponse.statusCode);
        assertTrue(server.all("passes", p -> p.get("serviceId").getAsInt() == 202).isEmpty());

        server.approveBilling();
        Answer<Void> wrongTotal = new Answer<>();
        classes.splitCheckout("1001", new SplitCheckoutModel(Collections.singletonList(202), Arrays.asList(5.0, 5.0)), wrongTotal, wrongTotal);
        // After approval, splits of 5.0 + 5.0 = 10.0 do not match the 20.0 the full checkout pays,
        // and are refused with 400.
        assertEquals(400, wrongTotal.await().error.networkResponse.statusCode);
        Answer<Void> paid = new Answer<>();
        classes.checkout("1001", new CheckoutModel(Collections.singletonList(202), 20.0), paid, paid);
        assertNull(paid.await().error);
        JsonObject pass = server.all("passes", p -> p.get("serviceId").getAsInt() == 202).get(0);
        // The bought pass is stored for client id 100.
        assertEquals("100", pass.get("clientId").getAsString());
        Answer<Void> boxing = new Answer<>();
        // Class 505, refused with 402 without a pass, books once the 202 pass exists.
        classes.addClientToClass("1001", 505, boxing, boxing);
        assertNull(boxing.await().error);
    }

    @Test
    public void scheduleVisitsAndPaymentStatusOfTheClient() {
        signIn(7);
        ClassService classes = data.loadClassService();
        Answer<Visit[]> schedule = new Answer<>();
        classes.getClientSchedule(Calendar.getInstance(), daysFromNow(7), schedule, schedule);
        // The next seven days hold two visits. Their order is checked by the position of each
        // class id in the raw JSON: 504 before 512.
        assertEquals(2, schedule.await().value.length);
        assertTrue(schedule.json().indexOf("\"classId\":504") < schedule.json().indexOf("\"classId\":512"));

        Answer<ClassTypeVisit[]> recent = new Answer<>();
        classes.getClassTypeVisits(2, false, daysFromNow(-7), false, false, recent, recent);
        assertEquals(2, recent.await().value.length);
        // Past visits come in the reverse order, 512 before 504, each with its class type object
        // inlined.
        assertTrue(recent.json().indexOf("\"classId\":512") < recent.json().indexOf("\"classId\":504"));
        assertTrue(recent.json().contains("\"classTypeObject\":{\"id\":512"));
        Answer<Visit[]> visits = new Answer<>();
        classes.getClassVisits(10, true, daysFromNow(-7), false, false, visits, visits);
        // The JSON must start exactly with visit 803 of class 506.
        assertTrue(visits.await().json().startsWith("[{\"siteVisitId\":803,\"classId\":506"));

        Answer<ClassPaymentStatus> payment = new Answer<>();
        classes.getPaymentStatus(classById(505), payment, payment);
        // Payment status is compared as whole JSON: 505 has no payment option, and 501 has one
        // with 5 visits left.
        assertEquals("{\"hasPaymentOption\":false,\"remainingVisits\":0}", payment.await().json());
        Answer<ClassPaymentStatus> covered = new Answer<>();
        classes.getPaymentStatus(classById(501), covered, covered);
        assertEquals("{\"hasPaymentOption\":true,\"remainingVisits\":5}", covered.await().json());
    }

    @Test
    public void findClassesByProgramIdLocationAndIntroOffers() {
        signIn(7);
        ClassService classes = data.loadClassService();
        Answer<FavoriteClass[]> byProgram = new Answer<>();
        classes.getClassesBasedOnProgramId(location(1001, 1), 1, new int[]{11, 13}, 32, byProgram, byProgram);
        assertEquals(Arrays.asList("506"), ids(byProgram.await().value));
        Answer<FavoriteClass[]> byDates = new Answer<>();
        classes.getClassesByProgramId(location(1001, 1), daysFromNow(1), daysFromNow(3), new int[]{13}, byDates, byDates);
        assertEquals(Arrays.asList("505"), ids(byDates.await().value));
        assertEquals(Integer.valueOf(512), classById(512).getId());
        assertEquals(2, classById(512).getStatus().getId());

        LocationService locations = data.loadLocationService();
        Answer<FavoriteClass[]> week = new Answer<>();
        locations.getClassesForSpecificLocation(1001, 1, Calendar.getInstance(), daysFromNow(7), week, week);
        // The full week at location 1001/1 in exact order, so adding or moving a fixture class
        // breaks this.
        assertEquals(Arrays.asList("514", "504", "501", "502", "503", "505", "512", "511", "508", "509", "510", "513", "516"), ids(week.await().value));
        Answer<FavoriteClass[]> limited = new Answer<>();
        locations.getClassesForSpecificLocation(1002, 2, 1, Calendar.getInstance(), daysFromNow(7), limited, limited);
        // The call with an extra 1 before the dates returns only 601 at location 1002/2.
        assertEquals(Arrays.asList("601"), ids(limited.await().value));

        Answer<PricingOption[]> offers = new Answer<>();
        classes.getIntroOffersBasedOnLocationId(location(1001, 1), null, offers, offers);
        assertEquals(Arrays.asList("203"), ids(offers.await().value));
    }

    @Test
    public void enrollmentsFilterPriceAndBook() {
        signIn(7);
        EnrollmentService enrollments = data.loadEnrollmentService();
        Answer<Enrollment[]> all = new Answer<>();
        enrollments.getSingleDayEnrollments("1001", 1, Collections.singletonList(12), null, null, null, null, all, all);
        // Filtering by program 12 gives 301 and 302. The date window of 5 to 10 days plus the
        // value 1 gives only 302, and id 301 gives only 301.
        assertEquals(Arrays.asList("301", "302"), ids(all.await().value));
        Answer<Enrollment[]> filtered = new Answer<>();
        enrollments.getSingleDayEnrollments("1001", 1, null, null, daysFromNow(5), daysFromNow(10), 1, filtered, filtered);
        assertEquals(Arrays.asList("302"), ids(filtered.await().value));
        Answer<Enrollment[]> byId = new Answer<>();
        enrollments.getSingleDayEnrollments("1001", 1, null, 301, null, null, null, byId, byId);
        assertEquals(Arrays.asList("301"), ids(byId.await().value));
        Answer<Enrollment[]> byProgram = new Answer<>();
        enrollments.getEnrollmentsBasedOnProgramId(location(1001, 1), 1, new int[]{12}, null, null, byProgram, byProgram);
        assertEquals(Arrays.asList("301"), ids(byProgram.await().value));

        Answer<PricingOption[]> prices = new Answer<>();
        // Uses the enrollment fetched by id above, so that call must have been awaited first.
        enrollments.getPricingOptions(byId.value[0], location(1001, 1), prices, prices);
        assertEquals(Arrays.asList("204"), ids(prices.await().value));
        Answer<Void> noPass = new Answer<>();
        enrollments.addClientToEnrollment(location(1001, 1), new AddClientToClassModel(301), noPass, noPass);
        // Enrolling without a pass gets 402. After approval and a 40.0 checkout of option 204 it
        // succeeds, and the stored count becomes 1.
        assertEquals(402, noPass.await().error.networkResponse.statusCode);
        server.approveBilling();
        Answer<Void> paid = new Answer<>();
        data.loadClassService().checkout("1001", new CheckoutModel(Collections.singletonList(204), 40.0), paid, paid);
        assertNull(paid.await().error);
        Answer<Void> book = new Answer<>();
        enrollments.addClientToEnrollment(location(1001, 1), new AddClientToClassModel(301), book, book);
        assertNull(book.await().error);
        assertEquals(1, server.find("enrollments", 301).get("booked").getAsInt());
    }

    @Test
    public void locationsOfTheStudio() {
        signIn(7);
        LocationService locations = data.loadLocationService();
        Answer<Location[]> byId = new Answer<>();
        locations.getLocationBasedOnId(2, byId, byId);
        // Location id 2 belongs to site 1002. Site 1001's first location has id 1. Site 1002's
        // release JSON contains the expected text.
        assertEquals(1002, byId.await().value[0].getSiteId());
        Answer<Location[]> studio = new Answer<>();
        locations.getAllLocationsForStudio(1001, studio, studio);
        assertEquals(1, studio.await().value[0].getSiteLocationId());
        Answer<LiabilityRelease> release = new Answer<>();
        locations.getLiabilityReleaseForStudio(1002, release, release);
        assertTrue(release.await().json().contains("Riverside release"));
        assertNotNull(release.value);
    }
}
