/*
 * Drives booking from a class screen. Each request goes on the shared queue tagged with this
 * object, and each answer or error becomes one listener call. A booking takes two steps that share
 * state. First, bookCrossRegionalClass, or asyncGetClassesWithDescriptionId for a recurring set,
 * stores the pending class ids and the booking kind, and verifyClientInSubscriber reports whether
 * the client may book. Then the screen calls executeBooking, which sends whatever booking was
 * stored last. getRecurringDates and dayOf are static helpers that turn a recurrence form into
 * concrete dates.
 */
package com.weldaza.fma.domain.view;

import android.content.res.Resources;
import android.support.v4.app.Fragment;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.galrelor.data.services.MBAuth;
import com.galrelor.data.services.http.services.ClassService;
import com.galrelor.data.services.http.services.MbDataService;
import com.galrelor.domain.FavoriteClass;
import com.galrelor.domain.User;
import com.weldaza.fma.Application;
import com.weldaza.fma.R;
import com.weldaza.fma.accounts.CredentialsManager;
import com.weldaza.fma.exception.ApplicationException;
import com.weldaza.fma.model.AddClientsToClassesResponse;
import com.weldaza.fma.model.ClassData;
import com.weldaza.fma.model.ClassSchedule;
import com.weldaza.fma.model.Client;
import com.weldaza.fma.model.GetClassScheduleResponse;
import com.weldaza.fma.model.GetClassesResponse;
import com.weldaza.fma.model.GetVisitsResponse;
import com.weldaza.fma.model.GetWaitlistEntriesResponse;
import com.weldaza.fma.model.Visit;
import com.weldaza.fma.server.api.xml.AsyncGetClientScheduleRequest;
import com.weldaza.fma.server.api.xml.AsyncXmlRequest;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

/**
 * Booking on the class screens: a class's data for the client, a single booking or waitlist place,
 * a recurring booking, cancels, check-in. A booking first verifies the client
 * (verifyClientInSubscriber); the screen then calls executeBooking for the pending one.
 */
public class BookingClassesViewDomain {

    /**
     * The screen's callbacks: every request method here ends in one of these calls, or in none if
     * onPause cancelled the request first.
     */
    public interface BookingClassesDomainListener {
        void bookingFinishedWithErrors(Exception exception);

        void userHasMissingRequiredFields();

        void userHasMissingBillingInfo();

        void retrieveClientWaitlistFinishedWithErrors(Exception error);

        void retrieveClientWaitlistFinished(GetWaitlistEntriesResponse response);

        void retrieveClassDataFinishedWithErrors(Exception error);

        void retrieveClassDataFinished(FavoriteClass[] response);

        void removeFromWaitlistFinishedWithErrors(Exception error);

        void removeFromWaitlistFinished();

        void removeClientFromClassFinishedWithErrors(Exception error);

        void removeClientFromClassFinished(boolean lateCancel);

        void bookClassesFinished(Integer[] classIds, boolean isWaitList, AddClientsToClassesResponse response);

        void bookCrossRegionalClassesFinished(long classID);

        void waitlistCrossRegionalClassesFinished(long classID);

        void retrieveClassScheduleSuccess(ClassSchedule classSchedule);

        void userIsNotVerified();

        void checkingSucceed(Visit visit);

        void checkingFailed(Exception error);

        void fetchClientVisitsFailed(Exception error);

        void fetchClientVisitsSucceed(List<Visit> visits);

        void subscriberUserVerified();
    }

    private final Fragment host;
    private final CredentialsManager credentialsManager;
    private final BookingClassesDomainListener listener;
    /**
     * A single shared service; its no-pinning queue carries every request sent or cancelled from
     * this class.
     */
    private final MbDataService data = MbDataService.getServiceInstance();
    private final ClassService classService = data.loadClassService();

    /**
     * The pending booking is written by bookCrossRegionalClass or by the GetClasses answer, and
     * read by executeBooking. It stays null until one of them runs.
     */
    private Integer[] pendingClassIds;
    private boolean pendingWaitlist;
    private boolean pendingRecurring;

    public BookingClassesViewDomain(Fragment host, CredentialsManager credentialsManager, BookingClassesDomainListener listener) {
        this.host = host;
        this.credentialsManager = credentialsManager;
        this.listener = listener;
    }

    /** Answers still on their way are dropped. */
    public void onPause() {
        // cancelAll(this) drops every request on this queue that is tagged with this object, so
        // their listeners are not called after the pause.
        data.getNoPinningRequestQueue().cancelAll(this);
    }

    /** Marks a request of this screen, so that onPause drops its answer. */
    private void tag(Request<?> request) {
        request.setTag(this);
    }

    private void send(Request<?> request) {
        // The tag has to be set before the request is added, so that a later cancelAll can find
        // it.
        tag(request);
        data.getNoPinningRequestQueue().add(request);
    }

    private String siteId() {
        // Gives the site id as text for the class service calls; the user service call in
        // verifyClientInSubscriber takes it as an int.
        return String.valueOf(credentialsManager.getGymCredentials().getSiteId());
    }

    private Response.ErrorListener bookingError() {
        return new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Turns the network error into an application exception before the listener sees
                // it. The other error paths in this class pass the raw error.
                listener.bookingFinishedWithErrors(ApplicationException.fromServer(error));
            }
        };
    }

    /**
     * The days from start to end that are on one of the selected weekdays, in every N-th week (or
     * month) counted from start, each at the class's time of day.
     */
    public static List<Date> getRecurringDates(String[] daysOfWeekArray, String everyAmountValue, boolean[] daysOfWeekSelectionArray,
                                               String everyKindValue, ClassData classData, Date startDate, Date endDate) {
        Resources res = Application.getInstance().getResources();
        // Counts by calendar months only when the chosen kind equals the second entry of the
        // every_types array; any other value counts in weeks.
        boolean months = everyKindValue.equals(res.getStringArray(R.array.every_types)[1]);
        // Must be a positive whole number. Non-numeric text throws NumberFormatException, and zero
        // makes the period % every test below throw ArithmeticException.
        int every = Integer.parseInt(everyAmountValue);
        List<String> days = new ArrayList<>();
        // Keeps the lower-cased names of the weekdays whose flag is set. The two arrays are
        // matched by index, so the flag array must be at least as long as the names array.
        for (int i = 0; i < daysOfWeekArray.length; i++) {
            if (daysOfWeekSelectionArray[i]) {
                days.add(daysOfWeekArray[i].toLowerCase());
            }
        }
        // Only the hour and minute of the class's start are used later.
        Calendar time = Calendar.getInstance();
        time.setTime(classData.getStartDateTime());
        Calendar first = dayOf(startDate);
        Calendar last = dayOf(endDate);
        List<Date> dates = new ArrayList<>();
        // Walks one day at a time from start's midnight through end's midnight, with both days
        // included. An end before the start gives an empty list.
        for (Calendar day = dayOf(startDate); !day.after(last); day.add(Calendar.DAY_OF_YEAR, 1)) {
            // For weeks, the whole days since the first day are rounded, so a daylight-saving hour
            // cannot shift the count, and then divided by 7: day 13 gives 13/7 = week 1. For
            // months, the count is the calendar month difference, so January 31 to February 1 is
            // period 1. With every = 2, periods 0, 2, 4 and so on are kept.
            long period = months ? (day.get(Calendar.YEAR) - first.get(Calendar.YEAR)) * 12 + day.get(Calendar.MONTH) - first.get(Calendar.MONTH)
                    : Math.round((day.getTimeInMillis() - first.getTimeInMillis()) / 86400000.0) / 7;
            // %ta gives the day's short weekday name in the default locale. The entries of
            // daysOfWeekArray must be those same short names, or no day matches.
            if (days.contains(String.format("%ta", day).toLowerCase()) && period % every == 0) {
                // Cloned so that the loop's day stays at midnight. Seconds and milliseconds are
                // already zero from dayOf.
                Calendar date = (Calendar) day.clone();
                date.set(Calendar.HOUR_OF_DAY, time.get(Calendar.HOUR_OF_DAY));
                date.set(Calendar.MINUTE, time.get(Calendar.MINUTE));
                dates.add(date.getTime());
            }
        }
        return dates;
    }

    /** Midnight of the date's day. */
    public static Calendar dayOf(Date date) {
        Calendar day = Calendar.getInstance();
        day.setTime(date);
        // A GregorianCalendar built from year, month and day has its hour, minute, second and
        // millisecond all zero, in the default time zone.
        return new GregorianCalendar(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
    }

    /** The days of week of the class's schedule. */
    public void getClassSchedule(ClassData classData) {
        // Errors go to the class-data error callback, since the listener has no error callback for
        // schedules.
        send(new AsyncXmlRequest<>("GetClassSchedule", GetClassScheduleResponse.class, new Response.Listener<GetClassScheduleResponse>() {
            @Override
            public void onResponse(GetClassScheduleResponse response) {
                listener.retrieveClassScheduleSuccess(response.getClassSchedule());
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                listener.retrieveClassDataFinishedWithErrors(error);
            }
        }).param("ClassScheduleID", classData.getClassScheduleId()));
    }

    /** Finds the classes of the description on the dates, then verifies the client to book them. */
    public void asyncGetClassesWithDescriptionId(CredentialsManager credentialsManager, final List<Date> selectedDates, Date startDate,
                                                 Date endDate, Integer classDescriptionId) {
        // The end date sent to the server is the midnight after endDate, so classes on the last
        // day are included.
        Calendar end = dayOf(endDate);
        end.add(Calendar.DAY_OF_YEAR, 1);
        send(new AsyncXmlRequest<>("GetClasses", GetClassesResponse.class, new Response.Listener<GetClassesResponse>() {
            @Override
            public void onResponse(GetClassesResponse response) {
                List<Integer> ids = new ArrayList<>();
                for (ClassData classData : response.getClasses()) {
                    // Matches by exact Date equality, so a class is kept only if it starts at the
                    // very millisecond of one of the dates from getRecurringDates.
                    if (selectedDates.contains(classData.getStartDateTime())) {
                        ids.add(classData.getId());
                    }
                }
                // If no class falls on any chosen date, the booking ends with an error and the
                // client is not verified.
                if (ids.isEmpty()) {
                    listener.bookingFinishedWithErrors(new ApplicationException(host.getString(R.string.class_signup_no_classes)));
                } else {
                    pendingClassIds = ids.toArray(new Integer[0]);
                    // Marks the set as recurring, so executeBooking sends all the ids in one
                    // AddClientsToClasses request; that branch never reads pendingWaitlist.
                    pendingRecurring = true;
                    verifyClientInSubscriber();
                }
            }
        }, bookingError()).param("ClassDescriptionID", classDescriptionId).param("StartDate", dayOf(startDate).getTime())
                .param("EndDate", end.getTime()));
    }

    /** Books the class, or puts the client on its waitlist, once the client is verified. */
    public void bookCrossRegionalClass(Integer classId, boolean isWaitList) {
        pendingClassIds = new Integer[]{classId};
        pendingWaitlist = isWaitList;
        // Clears any recurring flag left by an earlier request, so executeBooking takes a
        // single-class branch.
        pendingRecurring = false;
        verifyClientInSubscriber();
    }

    /** Tells the listener whether the client can book: verified, with the fields and billing the studio needs. */
    public void verifyClientInSubscriber() {
        // Reads the site id from the selected gym on every call, so the check follows a change of
        // gym.
        tag(data.loadUserService().getSubscriberClient(credentialsManager.getGymCredentials().getSiteId(), new Response.Listener<Client>() {
            @Override
            public void onResponse(Client client) {
                // The checks run in order, so a client who is unverified and also missing fields
                // hears only userIsNotVerified.
                if (!client.isVerified()) {
                    listener.userIsNotVerified();
                } else if (client.isMissingRequiredFields()) {
                    listener.userHasMissingRequiredFields();
                } else if (client.isMissingBillingInfo()) {
                    listener.userHasMissingBillingInfo();
                } else {
                    listener.subscriberUserVerified();
                }
            }
        }, bookingError()));
    }

    /** Books the pending classes: several at once for a recurring booking, else the single one. */
    public void executeBooking() {
        // Copied into a final local, so the callbacks report the ids that were actually sent even
        // if a new booking overwrites the pending fields before the answer arrives.
        final Integer[] classIds = pendingClassIds;
        // Recurring is checked first, so a recurring set is always booked and never waitlisted,
        // and its callback passes false for isWaitList.
        if (pendingRecurring) {
            send(new AsyncXmlRequest<>("AddClientsToClasses", AddClientsToClassesResponse.class, new Response.Listener<AddClientsToClassesResponse>() {
                @Override
                public void onResponse(AddClientsToClassesResponse response) {
                    listener.bookClassesFinished(classIds, false, response);
                }
            }, bookingError()).param("ClientID", credentialsManager.getClientId()).param("ClassIDs", android.text.TextUtils.join(",", classIds)));
        } else if (pendingWaitlist) {
            // The single-class branches use only the first pending id.
            tag(classService.addClientToWaitlist(siteId(), classIds[0], new Response.Listener<Void>() {
                @Override
                public void onResponse(Void response) {
                    listener.waitlistCrossRegionalClassesFinished(classIds[0]);
                }
            }, bookingError()));
        } else {
            tag(classService.addClientToClass(siteId(), classIds[0], new Response.Listener<Void>() {
                @Override
                public void onResponse(Void response) {
                    listener.bookCrossRegionalClassesFinished(classIds[0]);
                }
            }, bookingError()));
        }
    }

    public void resendActivationLink(final ClientViewDomain.ClientActivationLinkListener activationListener) {
        tag(data.loadUserService().sendActivationLink(new Response.Listener<User>() {
            @Override
            public void onResponse(User user) {
                // Reports the e-mail address carried by the returned user.
                activationListener.activationLinkSent(user.getEmail());
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                activationListener.activationLinkFinishedWithError(error);
            }
        }));
    }

    /** The class for the caller; signed in, then the client's waitlist places and visits. */
    public void retrieveClassData(final Integer classId) {
        tag(classService.getClassesById(siteId(), classId, new Response.Listener<FavoriteClass[]>() {
            @Override
            public void onResponse(FavoriteClass[] response) {
                // The listener gets the classes first. The follow-up requests run only for a
                // signed-in client, and only when at least one class came back.
                listener.retrieveClassDataFinished(response);
                if (credentialsManager.isSubscriberUser() && response.length > 0) {
                    // Only the first class is looked up.
                    retrieveClientBookings(response[0]);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                listener.retrieveClassDataFinishedWithErrors(error);
            }
        }));
    }

    private void retrieveClientBookings(FavoriteClass favoriteClass) {
        // The waitlist request and the visits request go out together and may answer in either
        // order; each one reports to its own callbacks.
        send(new AsyncXmlRequest<>("GetWaitlistEntries", GetWaitlistEntriesResponse.class, new Response.Listener<GetWaitlistEntriesResponse>() {
            @Override
            public void onResponse(GetWaitlistEntriesResponse response) {
                listener.retrieveClientWaitlistFinished(response);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                listener.retrieveClientWaitlistFinishedWithErrors(error);
            }
        }).param("ClientID", credentialsManager.getClientId()));
        Date start = favoriteClass.getStartDateTime();
        // The class's start is passed as both ends of the range. This constructor takes its error
        // listener before its success listener.
        send(new AsyncGetClientScheduleRequest(start, start, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                listener.fetchClientVisitsFailed(error);
            }
        }, new Response.Listener<GetVisitsResponse>() {
            @Override
            public void onResponse(GetVisitsResponse response) {
                listener.fetchClientVisitsSucceed(response.getVisits());
            }
        }));
    }

    public void removeClientFromClass(long visitId, final boolean lateCancel) {
        tag(classService.removeClientFromClasses(siteId(), visitId, new Response.Listener<Void>() {
            @Override
            public void onResponse(Void response) {
                // Passes the caller's lateCancel value back unchanged; the value is never sent to
                // the server.
                listener.removeClientFromClassFinished(lateCancel);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                listener.removeClientFromClassFinishedWithErrors(error);
            }
        }));
    }

    public void removeFromWaitlist(Long waitlistId) {
        // The waitlist id is narrowed to an int and must not be null. This service call takes the
        // id before the site id, the reverse of the other class service calls.
        tag(classService.removeClientFromWaitlist(waitlistId.intValue(), siteId(), new Response.Listener<Void>() {
            @Override
            public void onResponse(Void response) {
                listener.removeFromWaitlistFinished();
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                listener.removeFromWaitlistFinishedWithErrors(error);
            }
        }));
    }

    /** Checks the client in to the first of the visits. */
    public void checkinVisit(List<Visit> visits) {
        // Only the first visit is checked in, so the list must not be empty. The first visit in
        // the answer is what reaches the listener.
        send(new AsyncXmlRequest<>("CheckIn", GetVisitsResponse.class, new Response.Listener<GetVisitsResponse>() {
            @Override
            public void onResponse(GetVisitsResponse response) {
                listener.checkingSucceed(response.getVisits().get(0));
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                listener.checkingFailed(error);
            }
        }).param("ClientID", credentialsManager.getClientId()).param("VisitID", visits.get(0).getId()));
    }
}
