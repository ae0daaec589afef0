/*
 * Shows the detail screen for one scheduled class and runs the actions a client can take on it:
 * booking, joining or leaving a waitlist, cancelling, checking in, adding it to the calendar,
 * opening a live-edit page or sharing. The class arrives as a serialized ClassData in the
 * arguments or the saved state. Each resume builds a BookingClassesViewDomain and, when allowed,
 * asks it for fresh class data. That result fills classObject and re-renders the screen through
 * updateClassData and updateClassButton. Button handlers start requests on the domain object
 * behind a modal progress dialog, and the domain answers through the listener callbacks below,
 * which hide the dialog, show the outcome and usually reload the class. The autoSignUp flag
 * carries an intended button press across a login or a payment return, and permission requests
 * keep their pending work in the fragment arguments so it can resume later.
 */
package com.weldaza.fma.views.fragments;

import android.Manifest;
import android.app.Activity;
import android.app.EngageDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.method.LinkMovementMethod;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.weldaza.fma.Application;
import com.weldaza.fma.R;
import com.weldaza.fma.accounts.CredentialsManager;
import com.weldaza.fma.constants.ApplicationConstants;
import com.weldaza.fma.domain.view.BookingClassesViewDomain;
import com.weldaza.fma.domain.view.ClientViewDomain;
import com.weldaza.fma.exception.ApplicationException;
import com.weldaza.fma.geofence.GeofenceRegistrationReceiver;
import com.weldaza.fma.model.AddClientsToClassesResponse;
import com.weldaza.fma.model.ClassData;
import com.weldaza.fma.model.ClassDescription;
import com.weldaza.fma.model.ClassSchedule;
import com.weldaza.fma.model.GetWaitlistEntriesResponse;
import com.weldaza.fma.model.GymLiveEdit;
import com.weldaza.fma.model.GymSettings;
import com.weldaza.fma.model.LocationMBOSettings;
import com.weldaza.fma.model.WaitlistEntry;
import com.weldaza.fma.util.AlarmUtils;
import com.weldaza.fma.util.CalendarHelper;
import com.weldaza.fma.util.ColorHelper;
import com.weldaza.fma.util.DialogHelper;
import com.weldaza.fma.util.FMAButtonHelper;
import com.weldaza.fma.util.NavigationActivityHelper;
import com.weldaza.fma.util.ShareIntentHelper;
import com.weldaza.fma.views.MainNavigationActivity;
import com.weldaza.fma.views.fragments.helpers.ClassHeaderWithStaffHelper;
import com.flurry.android.FlurryAgent;
import com.joanzapata.iconify.fonts.FontAwesomeIcons;
import com.joanzapata.iconify.widget.IconTextView;
import com.galrelor.data.services.MBAuth;
import com.galrelor.domain.ClassTypeObject;
import com.galrelor.domain.FavoriteClass;
import com.galrelor.domain.Visit;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import timber.log.Timber;

/**
 * Implements the booking domain listener so every network result for this class lands back in this
 * fragment. It also implements the share listener, which the action bar share icon reuses.
 */
public class ScheduleClassDetail extends FMAFragment implements BookingClassesViewDomain.BookingClassesDomainListener,
        EngageDialog.OnShareButtonClickListener {

    /**
     * When this key is present, it supplies the class and asks for an automatic press of the main
     * button once fresh data arrives. onCreate removes it so the press happens only once.
     */
    public static final String ARGS_CLASS_READY_FOR_BOOK = "ScheduleClassDetail.ARGS_CLASS_READY_FOR_BOOK";
    /**
     * Normal key for the class to show; its value is replaced when ARGS_CLASS_READY_FOR_BOOK is
     * also present.
     */
    public static final String ARGS_CLASS = "ScheduleClassDetail.ARGS_CLASS";
    /**
     * Key under which onSaveInstanceState stores classData and onCreateView reads it back.
     */
    public static final String SAVED_INSTANCE_CLASSES = "ScheduleClassDetail.SAVED_INSTANCE_CLASSES";
    public static final String SAVED_INSTANCE_CLASS_INDEX = "ScheduleClassDetail.SAVED_INSTANCE_CLASS_INDEX";

    protected DialogHelper dialogHelper;

    /**
     * The class being shown. Callbacks change it in place (visits, waitlist entry, refreshed
     * fields) and then call updateClassData to redraw from it.
     */
    private ClassData classData;

    private TextView classDescription;

    private Button classButton;
    private Button bookMultipleButton;
    private ClassHeaderWithStaffHelper classHeader;
    private BookingClassesViewDomain mBookingClassesViewDomain;
    /**
     * Server record whose status id chooses the button layout and the sign-up action. It stays
     * null until the first retrieveClassDataFinished, and until then both buttons stay hidden.
     */
    private ClassTypeObject classObject;
    /**
     * When true, getRestClassData reloads even if the gym does not allow mobile signup. It is set
     * before sending the user to login and after an automatic press.
     */
    private boolean refreshClassVisits;
    private CredentialsManager credentialsManager;

    /**
     * Request codes for the login screen started from the book, live-edit and book-recurring
     * buttons; onActivityResult handles all three the same way.
     */
    private static final int LOGIN_CODE_SCHEDULE_CLASS_BOOK = 47802;
    private static final int LOGIN_CODE_SCHEDULE_CLASS_LIVE_EDIT = 47803;
    private static final int LOGIN_CODE_SCHEDULE_CLASS_BOOK_MULTIPLE = 47804;

    /**
     * Pending automatic press of the main button, carried out by retrieveClassDataFinished after
     * the buttons have been rebuilt.
     */
    private boolean autoSignUp = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if (args != null) {
            // Arguments are optional; without them classData stays null until onCreateView
            // restores it from saved state.
            classData = (ClassData) args.getSerializable(ARGS_CLASS);
            autoSignUp = false;
            // The ready-for-book key overrides ARGS_CLASS. It is removed from the arguments so
            // that re-creating the fragment from the same arguments does not press the button a
            // second time.
            if (args.containsKey(ARGS_CLASS_READY_FOR_BOOK)) {
                classData = (ClassData) args.getSerializable(ARGS_CLASS_READY_FOR_BOOK);
                autoSignUp = true;
                args.remove(ARGS_CLASS_READY_FOR_BOOK);
            }
        }

        dialogHelper = new DialogHelper(getActivity());
        // No forced reload until a login or automatic press asks for one.
        refreshClassVisits = false;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_schedule_class_detail, container, false);

        // Restore the class data when the fragment is recreated.
        if (savedInstanceState != null) {
            // Saved state overrides the arguments read in onCreate, so changes made to classData
            // before re-creation are kept.
            classData = (ClassData) savedInstanceState.getSerializable(SAVED_INSTANCE_CLASSES);
        }

        classButton = (Button) v.findViewById(R.id.class_button);
        bookMultipleButton = (Button) v.findViewById(R.id.book_multiple);
        classDescription = (TextView) v.findViewById(R.id.class_detail);
        // The header helper is bound to this fragment and the freshly inflated root;
        // updateClassData later fills it from both classData and classObject.
        classHeader = new ClassHeaderWithStaffHelper(this, v);

        FMAButtonHelper.setButtonBackgroundColor(classButton, getResources().getColor(R.color.successAction));
        FMAButtonHelper.setButtonBackgroundColor(bookMultipleButton, getResources().getColor(R.color.neutralAction));

        View classDetailBackground = v.findViewById(R.id.classDetailBackground);
        // The detail background uses the configured colour passed through adjustAlpha with a
        // factor of 0.8.
        classDetailBackground.setBackgroundDrawable(new ColorDrawable(ColorHelper.adjustAlpha(
                getResources().getColor(R.color.classDetailTextBackground), 0.8f)));

        // Assumes the host activity is MainNavigationActivity. The share icon lives in a custom
        // action bar view installed here, shown in onResume and hidden in onPause.
        MainNavigationActivity activity = (MainNavigationActivity) getActivity();

        activity.setActionBarCustomView(R.layout.schedule_detail_custom_navigation);

        IconTextView shareButton = (IconTextView) activity.getActionBarCustomView().findViewById(R.id.schedule_share);

        shareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The share handler ignores its dialog argument, so null is passed when the press
                // comes from the action bar.
                onShareButtonClick(null);
            }
        });

        return v;
    }

    @Override
    public void onResume() {
        super.onResume();

        // A new domain object is built on every resume and paired with the
        // mBookingClassesViewDomain.onPause call in onPause.
        credentialsManager = getFMAApplication().getCredentialsManager();
        mBookingClassesViewDomain = new BookingClassesViewDomain(this, getFMAApplication().getCredentialsManager(), this);
        Bundle args = getArguments();

        // This flag is set only by a calendar permission denial with no rationale. When present,
        // it is consumed here and replaces the normal render and reload for this resume.
        if (args != null && args.containsKey("CalendarHelper.ARG_SHOULD_POP_FRAGMENT")) {

            boolean shouldPopFragment = args.getBoolean("CalendarHelper.ARG_SHOULD_POP_FRAGMENT");

            // Removed before acting, so the next resume renders normally if the pop is not
            // performed.
            args.remove("CalendarHelper.ARG_SHOULD_POP_FRAGMENT");

            if (shouldPopFragment) {
                ((MainNavigationActivity) getActivity()).popFragmentStack();
            }
        } else {
            // Renders from the cached classData first, so the screen is filled while the reload is
            // still pending.
            updateClassData();

            MainNavigationActivity activity = (MainNavigationActivity) getActivity();
            activity.showActionBarCustomView();

            // A pending fragment result (the class was paid for) reloads the class and then repeats
            // the button action, so that the click sees the paid status.
            if (activity.getFragmentResult() == 4095) {

                // Cleared before reloading so the same fragment result is not handled twice;
                // autoSignUp then presses the main button after the reload.
                activity.setFragmentResult(0);
                autoSignUp = true;
                getRestClassData(classData);
            } else {
                getRestClassData(classData);
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stops a progress dialog from outliving the screen if a request is still running when the
        // fragment pauses.
        dialogHelper.hideModalProgressDialog();
        mBookingClassesViewDomain.onPause();
        MainNavigationActivity activity = (MainNavigationActivity) getActivity();
        activity.hideActionBarCustomView();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only classData is saved; classObject is rebuilt by the reload in onResume.
        outState.putSerializable(SAVED_INSTANCE_CLASSES, classData);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // A cancelled login changes nothing, and the user stays on the detail screen as before.
        if (resultCode != Activity.RESULT_CANCELED) {
            MainNavigationActivity activity = (MainNavigationActivity) getActivity();

            switch (requestCode) {
                case LOGIN_CODE_SCHEDULE_CLASS_BOOK:
                case LOGIN_CODE_SCHEDULE_CLASS_LIVE_EDIT:
                case LOGIN_CODE_SCHEDULE_CLASS_BOOK_MULTIPLE:
                    if (resultCode == Activity.RESULT_OK) {
                        activity.updateMenuTabs();
                        refreshClassVisits = false;
                        // onActivityResult runs before the fragment resumes, so the reload started
                        // in onResume sees this flag and presses the main button again. That
                        // repeats the action the user began before logging in.
                        autoSignUp = true;
                    }
                    break;
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        switch (requestCode) {
            // Code 171 is the one used for the location permission requests in this class.
            // Granting it sends the geofence registration broadcast.
            case 171:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    sendGeofenceBroadcast();
                } else {
                    // If the system would show a rationale, explain it and request again once the
                    // dialog is dismissed; otherwise the denial is accepted without further
                    // prompts.
                    if (shouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION)) {
                        String title = getString(R.string.permissions_request_title);
                        String message = getString(R.string.permissions_request_location,  getString(R.string.app_name));

                        dialogHelper.showInfoDialog(title, message, FontAwesomeIcons.fa_location_arrow, R.color.primaryAction, new DialogInterface.OnDismissListener() {
                            @Override
                            public void onDismiss(DialogInterface dialog) {
                                requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 171);
                            }
                        });
                    }
                }
                break;
            case 273:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Code 273 is the calendar permission request from addClassesToCalendar, which
                    // stored the pending classes in the arguments under this key. They are added
                    // now without popping the screen afterwards.
                    ArrayList<ClassData> classes = getArguments().getParcelableArrayList("CalendarHelper.SAVED_PERMISSION_OBJECT");
                    addClassesToCalendar(classes, false);
                } else {
                    if (shouldShowRequestPermissionRationale(Manifest.permission.WRITE_CALENDAR)) {
                        String title = getString(R.string.permissions_request_title);
                        String message = getString(R.string.permissions_request_calendar, getString(R.string.app_name));

                        dialogHelper.showInfoDialog(title, message, FontAwesomeIcons.fa_calendar, R.color.primaryAction, new DialogInterface.OnDismissListener() {
                            @Override
                            public void onDismiss(DialogInterface dialog) {
                                requestPermissions(new String[]{Manifest.permission.WRITE_CALENDAR}, 273);
                            }
                        });
                    } else {
                        // Denied with no rationale to show: the arguments are marked so the next
                        // onResume pops this screen instead of rendering it. Arguments are created
                        // first if the fragment had none.
                        Bundle fragmentArguments = getArguments();
                        if (fragmentArguments == null) {
                            fragmentArguments = new Bundle();
                            setArguments(fragmentArguments);
                        }
                        fragmentArguments.putBoolean("CalendarHelper.ARG_SHOULD_POP_FRAGMENT", true);
                    }
                }
                break;
            default:
                // Any other request code goes to the default handling.
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
    }

    /**
     * Redraws the whole screen from classData and classObject: description text, header, buttons
     * and enabled state. Every callback that changes either object calls it again.
     */
    private void updateClassData() {
        GymSettings settings = CredentialsManager.getInstance(getActivity()).getGymInfo().getSettings();
        LocationMBOSettings mboSettings = CredentialsManager.getInstance(getActivity()).getMBOSettings();

        ClassDescription classDesc = classData.getClassDescription();
        // isAllowMobileSignup returns a Boolean that may be null; null counts as false.
        boolean allowMobileSignup = (settings.isAllowMobileSignup() != null && settings.isAllowMobileSignup());
        ClassData.ClassRowState state = classData.getClassState(allowMobileSignup);
        boolean classCanceled = (state == ClassData.ClassRowState.CANCELED);
        // The subs-in-red flag is false when no MBO settings are stored.
        boolean isSubsInRed = mboSettings != null && mboSettings.getSubsInRed();

        SpannableStringBuilder classDescriptionText = new SpannableStringBuilder();
        // The text is built in order: a cancellation line, the studio line when the app serves
        // more than one gym, one blank line if either was added, then the HTML description. A
        // canceled class in a multi-gym app gets two lines, a blank line, then the description.
        if (classCanceled) {
            classDescriptionText.append(getString(R.string.class_has_been_canceled)).append("\n");
        }

        Application app = getFMAApplication();
        if (!app.hasOneGym())
        {
            // Only read when there are several gyms, so classData must carry a location in that
            // case.
            String studioName = classData.getLocation().getName();

            classDescriptionText.append(getString(R.string.class_location, studioName)).append("\n");
        }

        // Adds the blank separator only when a prefix line exists, so a plain class starts
        // directly with its description.
        if (classDescriptionText.length() > 0) {
            classDescriptionText.append("\n");
        }

        if (classDesc != null) {
            classDescriptionText.append(Html.fromHtml(classDesc.getDescription()));

            // Needed for links to be clickable.
            classDescription.setMovementMethod(LinkMovementMethod.getInstance());
        }

        // A class without a description still gets its prefix lines, or empty text when there are
        // none.
        classDescription.setText(classDescriptionText);

        // The header is filled from classData first and then from classObject, which can still be
        // null before the first reload.
        classHeader.setupWithClassData(classData, settings, isSubsInRed);
        classHeader.setupWithClassObject(classObject, settings, isSubsInRed);

        // Buttons are rebuilt before enableUIElements, so a disabled state computed below
        // overrides the setEnabled(true) calls inside updateClassButton.
        updateClassButton(classObject);

        // Disable Additional Elements for Class Detail
        boolean isClassFull = classObject != null && classObject.isFull();
        // A canceled class, a NOT_AVAILABLE state or a full classObject disables header, text and
        // both buttons. For example, a full class disables the cancel button even though its
        // status branch enabled it.
        boolean enabled = !(classCanceled || state == ClassData.ClassRowState.NOT_AVAILABLE || isClassFull);
        enableUIElements(enabled);
    }

    /**
     * Applies one enabled state to the header elements, the description and both buttons together.
     */
    private void enableUIElements(boolean enabled) {
        classHeader.setElementsEnabled(enabled);
        classDescription.setEnabled(enabled);
        classButton.setEnabled(enabled);
        bookMultipleButton.setEnabled(enabled);
    }

    // Sets up both buttons according to the status id of the class object.
    private void updateClassButton(final ClassTypeObject data) {
        // Both buttons start hidden on every call, so a button that belonged to an earlier status
        // does not stay visible after the status changes.
        classButton.setVisibility(View.GONE);
        bookMultipleButton.setVisibility(View.GONE);

        // Without a class object both buttons stay hidden
        if (data != null) {
            classButton.setVisibility(View.VISIBLE);
            GymSettings settings = CredentialsManager.getInstance(getActivity()).getGymInfo().getSettings();
            boolean isLiveEdit = settings.getEnableLiveEdit();
            boolean allowMobileSignup = (settings.isAllowMobileSignup() != null && settings.isAllowMobileSignup());

            //this is a catch for disabling signups on class detail when mobile signups are not allowed.
            int status;
            if (!allowMobileSignup) {
                // Status 11 lands in the add-to-calendar branch below. With signup off, the main
                // button therefore offers a calendar entry, or is hidden when that is disabled
                // too.
                status = 11;
            } else {
                status = data.getStatus().getId();
            }

            // Each branch sets the main button's text, colour, enabled state and click listener,
            // and some also reveal the secondary button. Status ids are grouped exactly as the
            // cases list them.
            switch (status) {
                case 1:
                case 3:
                case 4:
                case 7:
                case 8:
                case 10:
                    // Every status in this group shows the sign-up label. Which of them books and
                    // which shows an error is decided later by onSignUpButtonClick.
                    classButton.setText(R.string.class_signup_button);
                    FMAButtonHelper.setButtonBackgroundColor(classButton, ContextCompat.getColor(getContext(), R.color.successAction));
                    // With live edit on, the label comes from the gym's live-edit settings, and a
                    // press opens the live-edit page instead of booking.
                    if (isLiveEdit) {
                        final GymLiveEdit liveEditData = credentialsManager.getGymInfo().getLiveEdit();
                        classButton.setText(liveEditData.getButtonName());
                        classButton.setOnClickListener(new View.OnClickListener() {
                            public void onClick(View v) {
                                onLiveEditButtonClick(liveEditData);
                            }
                        });
                    } else {
                        if (settings.isRecurringReservations() && status != 18) {
                            // If class is recurrence let the existing "Book" button be a Book button
                            // for the single class and make the secondary button setup for
                            // "Book Recurring Sessions" functionality
                            FMAButtonHelper.setButtonBackgroundColor(bookMultipleButton, ContextCompat.getColor(getContext(), R.color.neutralAction));
                            bookMultipleButton.setText(R.string.class_signup_book_recurring_classes);
                            bookMultipleButton.setVisibility(View.VISIBLE);
                            bookMultipleButton.setOnClickListener(new View.OnClickListener() {
                                public void onClick(View v) {
                                    onMultipleBookButtonClick();
                                }
                            });
                        }
                        // Re-enabled here because an earlier render may have disabled it;
                        // updateClassData can still disable it afterwards.
                        classButton.setEnabled(true);
                        classButton.setOnClickListener(new View.OnClickListener() {
                            public void onClick(View v) { onSignUpButtonClick(data); }
                        });

                    }
                    break;
                case 2:
                case 12:
                case 14:
                case 16: {
                    // Cancel group: the main button becomes a cancel button, and the secondary
                    // button may become a check-in button below.
                    classButton.setText(R.string.class_cancel_button);
                    classButton.setEnabled(true);
                    FMAButtonHelper.setButtonBackgroundColor(classButton, ContextCompat.getColor(getContext(), R.color.cancelAction));
                    // Copied to a final local so the listener sees the status current at setup
                    // time, while the status-12 test inside reads the object's status at press
                    // time.
                    final int classState = status;
                    classButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // With no visit there is nothing to cancel, so the press does nothing.
                            if (data.getVisits().length <= 0) {
                                return;
                            }

                            // Status 12 never cancels; it shows an error and, when the gym has a
                            // phone number, prefixes the message with a line to call it.
                            if (data.getStatus().getId() == 12) {
                                String phoneNumber = credentialsManager.getGymInfo().getContact().getPhone();

                                String message = "";
                                if (phoneNumber != null && !phoneNumber.isEmpty()) {
                                    message = getString(R.string.class_cancel_not_allowed_call_us, phoneNumber) + "\n";
                                }

                                message += getString(R.string.class_cancel_not_allowed);

                                ApplicationException exception = new ApplicationException(message);
                                dialogHelper.showErrorDialog(exception);
                            } else {
                                // Cancels the first visit. Status 14 at setup time makes it a late
                                // cancel, with its own warning text and flag.
                                Visit classVisit = data.getVisits()[0];
                                cancelClass(classVisit.getSiteVisitId(), classState == 14);
                            }
                        }
                    });

                    // Check-in is only offered for classes with a fixed start time.
                    if (!data.isClassTimeTBD()) {
                        // Minutes before start when self check-in opens, defaulting to 10 when the
                        // gym setting is absent.
                        int geofenceTimeAllowance = 10;
                        if (settings != null) {
                            Integer time = settings.getSelfCheckinAlarmMin();
                            if (time != null) {
                                geofenceTimeAllowance = time;
                            }
                        }

                        long diffMillis = classData.getStartDateTime().getTime() - System.currentTimeMillis();
                        // True when the class starts within the allowance, and also once it has
                        // started, since diffMillis is then negative. With the default of 10 the
                        // limit is 60 * 1000 * 10 = 600000 ms, so a class starting in 9 minutes
                        // qualifies and one starting in 11 does not.
                        boolean selfCheckinTimeAllowance = diffMillis < (60 * 1000 * geofenceTimeAllowance);

                        if (!settings.getDisableGPSSignIn() && selfCheckinTimeAllowance) {
                            List<com.weldaza.fma.model.Visit> classVisits = classData.getVisits();
                            boolean hasVisits = classVisits != null && !classVisits.isEmpty();
                            // Only a first visit explicitly marked as not signed in offers
                            // check-in; a null signed-in value does not, because
                            // Boolean.FALSE.equals(null) is false.
                            if (hasVisits && Boolean.FALSE.equals(classVisits.get(0).getSignedIn())) {
                                bookMultipleButton.setText(R.string.class_check_me_in_button);
                                FMAButtonHelper.setButtonBackgroundColor(bookMultipleButton,
                                        ContextCompat.getColor(getContext(), R.color.successAction));
                                bookMultipleButton.setVisibility(View.VISIBLE);
                                bookMultipleButton.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        onCheckMeInButtonClick();
                                    }
                                });
                            }
                        }
                    }
                    break;
                }

                case 5:
                case 19:
                    // Full statuses show a disabled button with no new listener.
                    classButton.setText(R.string.class_signup_button_full);
                    classButton.setEnabled(false);
                    break;
                case 6:
                case 17:
                    // The waitlist press also goes to onSignUpButtonClick, which joins the
                    // waitlist for status 6 and sends status 17 through subscriber verification to
                    // payment.
                    classButton.setText(R.string.class_waitlist_button);
                    classButton.setEnabled(true);
                    FMAButtonHelper.setButtonBackgroundColor(classButton, ContextCompat.getColor(getContext(), R.color.successAction));
                    classButton.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) { onSignUpButtonClick(data); }
                    });
                    break;
                case 9:
                case 11:

                    // A missing disable-calendar setting means calendar entries are allowed.
                    boolean isAddToCalendarDisabled = settings.getDisableAddToCalendar() != null && settings.getDisableAddToCalendar();

                    if (!isAddToCalendarDisabled) {
                        classButton.setText(R.string.class_add_to_calendar);
                        classButton.setVisibility(View.VISIBLE);
                        FMAButtonHelper.setButtonBackgroundColor(classButton, ContextCompat.getColor(getContext(), R.color.successAction));

                        classButton.setEnabled(true);
                        classButton.setOnClickListener(new View.OnClickListener() {
                            public void onClick(View v) { onAddClassToCalendarClick(classData); }
                        });
                        break;
                    } else {
                        classButton.setVisibility(View.GONE);
                        break;
                    }
                case 13:
                    // Leaving the waitlist asks for confirmation in cancelWaitlist before any
                    // request is sent.
                    classButton.setText(R.string.class_cancel_waitlist_button);
                    classButton.setEnabled(true);
                    FMAButtonHelper.setButtonBackgroundColor(classButton, ContextCompat.getColor(getContext(), R.color.cancelAction));

                    classButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            cancelWaitlist();
                        }
                    });
                    break;
                case 18:
                case 20:
                    // These statuses only log an error; no text, colour or listener is set here.
                    Timber.e("Class detail has unresolved cross regional status");
                    break;
                default:
                    // Unknown statuses keep the button's space in the layout but hide it, because
                    // INVISIBLE is used rather than GONE.
                    classButton.setVisibility(View.INVISIBLE);
                    break;
            }
        }
    }

    /**
     * Logged-out users go to login first. refreshClassVisits makes the reload after login run even
     * when mobile signup is off.
     */
    protected void onLiveEditButtonClick(GymLiveEdit liveEditData) {
        if (!MBAuth.isLoggedIn()) {
            refreshClassVisits = true;
            NavigationActivityHelper.startAuthenticationActivityForResult(this, LOGIN_CODE_SCHEDULE_CLASS_LIVE_EDIT);
        } else {
            MainNavigationActivity mainNavigationActivity = (MainNavigationActivity) getActivity();
            // The live-edit page gets the class id, schedule id and client id, with the two class
            // ids narrowed to int.
            mainNavigationActivity.addFragmentToStack(LiveEditBrowserFragment.getFragment(liveEditData, classData.getId().intValue(), classData.getClassScheduleId().intValue(), credentialsManager.getClientId()));
        }
    }

    /**
     * Wraps the single class in a list for addClassesToCalendar and asks it to pop this screen
     * once the calendar dialog is confirmed.
     */
    protected void onAddClassToCalendarClick(ClassData currentClass) {
        ArrayList<ClassData> selectedClasses = new ArrayList<>();
        selectedClasses.add(currentClass);

        addClassesToCalendar(selectedClasses, true);
    }

    /**
     * Logged-out users go to login first. Otherwise the status of classObject decides: 1 books, 6
     * joins the waitlist, 8 and 17 verify the subscriber before payment, and every other id shows
     * an error dialog.
     */
    protected void onSignUpButtonClick(ClassTypeObject data) {
        if (!MBAuth.isLoggedIn()) {
            refreshClassVisits = true;
            NavigationActivityHelper.startAuthenticationActivityForResult(this, LOGIN_CODE_SCHEDULE_CLASS_BOOK);
        } else {
            ApplicationException exception;
            GymSettings settings = CredentialsManager.getInstance(getActivity()).getGymInfo().getSettings();

            switch (classObject.getStatus().getId()) {
                case 1:
                    // Books the class; the progress dialog stays up until a booking callback hides
                    // it.
                    asyncAddClientsToClasses(data.getId(), false);
                    break;
                case 3:
                    exception = new ApplicationException(getString(R.string.class_error_client_already_booked));
                    dialogHelper.showErrorDialog(getString(R.string.dialog_error_title), exception);
                    break;
                case 4: {
                    exception = new ApplicationException(getString(R.string.class_error_outside_schedule_window));
                    dialogHelper.showErrorDialog(getString(R.string.dialog_error_title), exception);
                    break;
                }
                case 6:
                    asyncAddClientsToClasses(data.getId(), true);
                    break;
                case 7:
                    exception = new ApplicationException(getString(R.string.class_error_client_already_in_waitlist));
                    dialogHelper.showErrorDialog(getString(R.string.dialog_error_title), exception);
                    break;
                case 8:
                case 17:
                    // Without a buy-services tab, or with checkout disabled by the build constant,
                    // there is no way to pay. Otherwise the subscriber check answers through
                    // subscriberUserVerified, which opens the shop for these two statuses.
                    if (!settings.getEnableBuyServicesTab() || ApplicationConstants.CUSTOMIZATIONS_DISABLE_CHECKOUT) {
                        // Without checkout the client has no way to pay for the class
                        exception = new ApplicationException(getString(R.string.class_error_no_payment_options));
                        dialogHelper.showErrorDialog(getString(R.string.dialog_error_title), exception);
                    } else {
                        dialogHelper.showModalProgressDialog();
                        mBookingClassesViewDomain.verifyClientInSubscriber();
                    }
                    break;
                case 10: {
                    exception = new ApplicationException(getString(R.string.class_error_client_dont_meet_prereqs));
                    dialogHelper.showErrorDialog(getString(R.string.dialog_error_title), exception);
                    break;
                }
                default:
                    // Any status without its own message asks the client to call to sign up.
                    exception = new ApplicationException(getString(R.string.action_call_to_sign_up));
                    dialogHelper.showErrorDialog(getString(R.string.dialog_error_title), exception);
                    break;
            }
        }
    }

    /**
     * Logged-out users go to login first; otherwise the recurring-booking screen for this class is
     * pushed on top of this one.
     */
    protected void onMultipleBookButtonClick() {
        if (!MBAuth.isLoggedIn()) {
            refreshClassVisits = true;
            NavigationActivityHelper.startAuthenticationActivityForResult(this, LOGIN_CODE_SCHEDULE_CLASS_BOOK_MULTIPLE);
        } else {
            MainNavigationActivity mainNavigationActivity = (MainNavigationActivity) getActivity();

            Fragment fragment = NavigationActivityHelper.getScheduleClassSignupFragment(getActivity(), classData);

            mainNavigationActivity.addFragmentToStack(fragment);
        }
    }

    /**
     * Replaces the progress dialog with the not-verified prompt. The positive button asks for a
     * new activation link and reports its result; the neutral button only closes the prompt.
     */
    private void showNotVerifiedDialog() {
        dialogHelper.hideModalProgressDialog();
        dialogHelper.showUserNotVerifiedDialog(new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        dialogHelper.showModalProgressDialog();
                        // A progress dialog covers the resend request, and each of the two
                        // outcomes hides it before showing its own message.
                        mBookingClassesViewDomain.resendActivationLink(new ClientViewDomain.ClientActivationLinkListener() {
                            @Override
                            public void activationLinkSent(String email) {
                                dialogHelper.hideModalProgressDialog();
                                dialogHelper.showResendActivationLinkSuccess(email);
                            }

                            @Override
                            public void activationLinkFinishedWithError(Exception exception) {
                                dialogHelper.hideModalProgressDialog();
                                dialogHelper.showErrorDialog(exception);
                            }
                        });
                        break;
                    }
                    case DialogInterface.BUTTON_NEUTRAL:
                        break;
                }
            }
        });
    }

    /**
     * Create a fragment that will take care of the shopping cart functionality.
     *
     * @param unpaidClasses class to pay for, or null to open the shop without a class
     * @param isWaitlist    whether or not the class is joining the waitlist or booking.
     */
    private void goToBuyServices(ClassData unpaidClasses, boolean isWaitlist) {
        Bundle arg = new Bundle();

        if (unpaidClasses != null) {
            arg.putBoolean(BuyServicesFragment.ARG_IS_FOR_WAITLIST, isWaitlist);
            arg.putSerializable(BuyServicesFragment.ARG_CLASS, unpaidClasses);
        }

        // Which shop fragment is returned depends on whether web payments are enabled for the
        // selected gym.
        Fragment buyServices = NavigationActivityHelper.getBuyServicesFragment(arg, getFMAApplication().isWebPaymentsEnabledForSelectedGym());
        MainNavigationActivity mainNavigationActivity = (MainNavigationActivity) getActivity();
        mainNavigationActivity.addFragmentToStack(buyServices);
    }

    /**
     * Asks for confirmation first, and only the positive button sends the removal. classData must
     * hold a waitlist entry by then, since its id is read without a null check.
     */
    protected void cancelWaitlist() {
        String message = getString(R.string.class_remove_waitlist_warning_msg,
                classData.getClassDescription().getName());
        String title = getString(R.string.dialog_attention_title);

        dialogHelper.showAlertYesNoDialog(title, message,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                WaitlistEntry waitlistEntry = classData.getWaitlistEntry();

                                asyncRemoveWaitlistRequest(waitlistEntry.getID());
                                break;
                        }
                    }
                });
    }

    /**
     * The progress dialog stays up until removeFromWaitlistFinished or
     * removeFromWaitlistFinishedWithErrors hides it.
     */
    protected void asyncRemoveWaitlistRequest(Long waitlistID) {
        dialogHelper.showModalProgressDialog(R.string.progress_dialog_processing_message);
        mBookingClassesViewDomain.removeFromWaitlist(waitlistID);
    }

    /**
     * The warning text depends on whether this is a late cancel. Only the positive button sends
     * the request, and it keeps the same visit id and late flag.
     */
    protected void cancelClass(final long visitId, final boolean lateCancel) {

        String message;
        if (lateCancel) {
            message = getString(R.string.class_late_cancel_warning_msg,
                    classData.getClassDescription().getName());
        } else {
            message = getString(R.string.class_cancel_warning_msg,
                    classData.getClassDescription().getName());
        }
        String title = getString(R.string.dialog_attention_title);

        dialogHelper.showAlertYesNoDialog(title, message,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                asyncRemoveClientFromClassRequest(visitId, lateCancel);
                                break;
                        }
                    }
                });
    }

    /**
     * The result returns through removeClientFromClassFinished, with the same lateCancel flag, or
     * through removeClientFromClassFinishedWithErrors.
     */
    protected void asyncRemoveClientFromClassRequest(long visitId, boolean lateCancel) {
        mBookingClassesViewDomain.removeClientFromClass(visitId, lateCancel);
        dialogHelper.showModalProgressDialog(R.string.progress_dialog_processing_message);
    }

    /**
     * Bookings and waitlist joins use the same cross-regional call, differing only in the waitlist
     * flag; the outcome comes back through the listener callbacks below.
     */
    protected void asyncAddClientsToClasses(Integer classId, boolean isWaitList) {
        dialogHelper.showModalProgressDialog(R.string.progress_dialog_processing_message);
        mBookingClassesViewDomain.bookCrossRegionalClass(classId, isWaitList);
    }

    /**
     * Reloads only when mobile signup is allowed or a refresh was requested; otherwise the cached
     * data stays and no progress dialog appears. The parameter shadows the field, and the answer
     * arrives in retrieveClassDataFinished or retrieveClassDataFinishedWithErrors.
     */
    protected void getRestClassData(ClassData classData) {
        GymSettings settings = CredentialsManager.getInstance(getActivity()).getGymInfo().getSettings();
        boolean allowMobileSignup = (settings.isAllowMobileSignup() != null && settings.isAllowMobileSignup());
        if (allowMobileSignup || refreshClassVisits) {
            dialogHelper.showModalProgressDialog(R.string.progress_dialog_checking_sign_up_message);
            mBookingClassesViewDomain.retrieveClassData(classData.getId());
        }
    }

    /**
     * Logs an analytics event with the class id, the waitlistable flag and the error message.
     * classObject is read without a null check, which relies on it being loaded before any booking
     * starts.
     */
    @Override
    public void bookingFinishedWithErrors(Exception exception) {
        Map<String, String> parameters = getFMAApplication().getFlurryParameters();
        parameters.put("classID", String.valueOf(classObject.getId()));
        parameters.put("isWaitList", String.valueOf(classObject.isWaitlistable()));
        parameters.put("ErrorMessage", exception.getMessage());
        FlurryAgent.logEvent("CrossRegionalAddClientsToClasses", parameters);

        // Volley failures are reported as connection problems; any other exception shows its own
        // message.
        if (exception instanceof VolleyError) {
            dialogHelper.hideModalProgressDialog();
            dialogHelper.showConnectionErrorDialog();
        } else {
            dialogHelper.hideModalProgressDialog();
            dialogHelper.showErrorDialog(exception);
        }
    }

    @Override
    public void userHasMissingRequiredFields() {
        dialogHelper.hideModalProgressDialog();
        dialogHelper.showMissingRequiredFieldsDialog();
    }

    @Override
    public void userHasMissingBillingInfo() {
        dialogHelper.hideModalProgressDialog();
        dialogHelper.showMissingBillingInformationDialog();
    }

    @Override
    public void removeFromWaitlistFinishedWithErrors(Exception error) {
        dialogHelper.hideModalProgressDialog();
        dialogHelper.showConnectionErrorDialog();
    }

    /**
     * The class and waitlist ids are read before the entry is cleared below, since after
     * setWaitlistEntry(null) the id can no longer be read.
     */
    @Override
    public void removeFromWaitlistFinished() {
        Map<String, String> parameters = getFMAApplication().getFlurryParameters();
        Integer classID = classData.getId();
        Long waitlistID = classData.getWaitlistEntry().getID();
        parameters.put("classID", String.valueOf(classID));
        parameters.put("waitlistEntryID", String.valueOf(waitlistID));

        dialogHelper.hideModalProgressDialog();

        // Cleared locally and redrawn at once; the server reload waits until the success dialog is
        // pressed.
        classData.setWaitlistEntry(null);
        updateClassData();

        String message = getString(R.string.dialog_has_been_removed_waitlist_message,
                classData.getClassDescription().getName());
        dialogHelper.showSuccessDialog(message, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Reload the class data from the server
                getRestClassData(classData);
            }
        });
        // The analytics event is sent after the dialog is shown, using the ids captured before the
        // entry was cleared.
        FlurryAgent.logEvent("RemoveWaitlist", parameters);
    }

    @Override
    public void retrieveClientWaitlistFinishedWithErrors(Exception error) {
        dialogHelper.hideModalProgressDialog();
        dialogHelper.showConnectionErrorDialog();
    }

    /**
     * Attaches the first waitlist entry whose class id matches this class. If none matches, the
     * previous entry stays, and the screen is redrawn either way.
     */
    @Override
    public void retrieveClientWaitlistFinished(GetWaitlistEntriesResponse response) {
        for (WaitlistEntry waitlistEntry : response.getWaitlistEntries()) {
            Integer classID = waitlistEntry.getClassID();
            if (classID.equals(classData.getId())) {
                classData.setWaitlistEntry(waitlistEntry);
                break;
            }
        }

        updateClassData();

        dialogHelper.hideModalProgressDialog();
    }

    @Override
    public void removeClientFromClassFinishedWithErrors(Exception error) {
        dialogHelper.hideModalProgressDialog();
        dialogHelper.showConnectionErrorDialog();
    }

    /**
     * With calendar permission, the class's calendar entry is removed first and the reload waits
     * for two dialog presses. Without it, the reload starts at once and no success dialog is
     * shown.
     */
    @Override
    public void removeClientFromClassFinished(final boolean lateCancel) {
        dialogHelper.hideModalProgressDialog();
        Map<String, String> parameters = getFMAApplication().getFlurryParameters();
        parameters.put("classID", String.valueOf(classData.getId()));
        parameters.put("lateCancel", String.valueOf(lateCancel));
        // A one-element list, because the calendar helper works on lists of classes.
        List<ClassData> classList = new ArrayList<>();
        classList.add(classData);
        FlurryAgent.logEvent("RemoveClientsFromClasses", parameters);

        int hasWriteCalendarPermission = ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.WRITE_CALENDAR);

        if (hasWriteCalendarPermission == PackageManager.PERMISSION_GRANTED) {
            CalendarHelper.removeClassesFromCalendar(getActivity(), classList, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    String title = getString(R.string.dialog_success_title);
                    String message = getString(R.string.dialog_class_has_been_canceled_message,
                            classData.getClassDescription().getName());
                    dialogHelper.showSuccessDialog(title, message, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Reload the class data from the server
                            getRestClassData(classData);
                        }
                    });
                }
            });
        } else {
            getRestClassData(classData);
        }

        // When review notifications are on, the review alarm is cancelled with the same class id,
        // location, gym name and end time used to add it after booking. The gym name falls back to
        // the app name when no gym is selected.
        if (credentialsManager.areReviewNotificationsEnabled()) {
            String gymName =
                    getFMAApplication().getSelectedGym() != null ?
                            getFMAApplication().getSelectedGym().getName() :
                            getString(R.string.app_name);

            AlarmUtils.cancelReviewNotificationAlarm(getContext(),
                    classData.getId(),
                    credentialsManager.getMasterLocationId(),
                    gymName,
                    classData.getEndDateTime());
        }
    }

    /**
     * Empty; nothing on this screen reacts to this callback.
     */
    @Override
    public void bookClassesFinished(Integer[] ids, boolean isWaitList, AddClientsToClassesResponse response) {
    }

    /**
     * Hides progress, reloads the class and shows the success dialog. Review alarms and analytics
     * are handled after the dialog is opened.
     */
    @Override
    public void bookCrossRegionalClassesFinished(long classID) {
        dialogHelper.hideModalProgressDialog();

        Map<String, String> parameters = getFMAApplication().getFlurryParameters();
        parameters.put("classID", String.valueOf(classID));

        final ArrayList<ClassData> bookedClasses = new ArrayList<>();
        bookedClasses.add(classData);

        String addCalendarButtonLabel = getString(R.string.booking_add_reminder);
        // Labels for the close and add-reminder buttons; the third label is null.
        SparseArray<CharSequence> buttonLabels = DialogHelper.createDialogsButtonsLabelsArray(getString(R.string.close), addCalendarButtonLabel, null);
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    // Adds the booked class to the calendar without popping this screen when the
                    // reminder is confirmed.
                    case DialogInterface.BUTTON_POSITIVE:
                        addClassesToCalendar(bookedClasses, false);
                        break;
                    case DialogInterface.BUTTON_NEUTRAL: {
                        // The neutral button starts geofence registration, asking for location
                        // permission first if it has not been granted.
                        int hasFineLocationPermission = ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION);

                        if (hasFineLocationPermission == PackageManager.PERMISSION_GRANTED) {
                            sendGeofenceBroadcast();
                        } else {
                            if (shouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION)) {
                                String title = getString(R.string.permissions_request_title);
                                String message = getString(R.string.permissions_request_location,  getString(R.string.app_name));
                                dialogHelper.showInfoDialog(title, message, FontAwesomeIcons.fa_location_arrow, R.color.primaryAction, new DialogInterface.OnDismissListener() {
                                    @Override
                                    public void onDismiss(DialogInterface dialog) {
                                        requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 171);
                                    }
                                });
                            } else {
                                // With no rationale to show, permission is requested straight
                                // away; the answer comes back to onRequestPermissionsResult under
                                // code 171.
                                requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 171);
                            }
                        }
                    }
                    break;
                }
            }
        };

        String message = getString(R.string.dialog_now_you_registered_message,
                classData.getClassDescription().getName());

        // Reload the class data from the server
        getRestClassData(classData);
        dialogHelper.showSuccessDialog(message, buttonLabels, listener, this);

        if (credentialsManager.areReviewNotificationsEnabled()) {
            String gymName =
                    getFMAApplication().getSelectedGym() != null ?
                            getFMAApplication().getSelectedGym().getName() :
                            getString(R.string.app_name);

            // Schedules the review reminder for this class's end time;
            // removeClientFromClassFinished cancels it with the same arguments.
            AlarmUtils.addReviewNotificationAlarm(getContext(),
                    classData.getId(),
                    credentialsManager.getMasterLocationId(),
                    gymName,
                    classData.getEndDateTime());
        }

        FlurryAgent.logEvent("CrossRegionalAddClientsToClasses", parameters);
    }

    /**
     * Same flow as a booking but without calendar, location or review steps; the success dialog
     * has no listener.
     */
    @Override
    public void waitlistCrossRegionalClassesFinished(long classID) {
        dialogHelper.hideModalProgressDialog();

        Map<String, String> parameters = getFMAApplication().getFlurryParameters();
        parameters.put("classID", String.valueOf(classID));

        // Reload the class data from the server
        getRestClassData(classData);

        String message = getString(R.string.dialog_client_added_to_wait_list_message,
                classData.getClassDescription().getName());

        dialogHelper.showSuccessDialog(message, null);
        FlurryAgent.logEvent("CrossRegionalWaitlistClientsToClasses", parameters);
    }

    @Override
    public void retrieveClassDataFinishedWithErrors(Exception error) {
        dialogHelper.hideModalProgressDialog();
        dialogHelper.showConnectionErrorDialog();
    }

    /**
     * Only the first returned record is used: it refreshes classData and either updates
     * classObject or becomes it. An empty array shows a server data error and leaves the screen
     * unchanged.
     */
    @Override
    public void retrieveClassDataFinished(FavoriteClass[] response) {
        dialogHelper.hideModalProgressDialog();
        if (response.length > 0) {
            classData.updateClassData(response[0]);
            if (classObject != null) {
                classObject.updateClassObject(response[0]);
            } else {
                classObject = response[0];
            }

            updateClassData();

            // Continue the booking flow once the class data is loaded
            if (autoSignUp) {
                // Both flags are set before performClick, so the press cannot start another
                // automatic press. The press runs whatever listener updateClassButton just
                // attached, such as booking or live edit.
                refreshClassVisits = true;
                autoSignUp = false;
                classButton.performClick();
            }
        } else {
            ApplicationException e = new ApplicationException(getString(R.string.server_data_error));
            dialogHelper.showErrorDialog(e);
        }
    }

    @Override
    public void onShareButtonClick(DialogInterface d) {
        // Builds the share intent from the current classData; the dialog argument is unused.
        getActivity().startActivity(ShareIntentHelper.createShareClassIntent(
                getActivity(), credentialsManager, classData));
    }

    /**
     * Empty; schedule results are not used on this screen.
     */
    @Override
    public void retrieveClassScheduleSuccess(ClassSchedule schedule) {
    }

    @Override
    public void userIsNotVerified() {
        showNotVerifiedDialog();
    }

    /**
     * Sends every visit of the class to the check-in request; checkingSucceed then replaces them
     * with the single updated visit.
     */
    private void onCheckMeInButtonClick() {
        dialogHelper.showModalProgressDialog();
        mBookingClassesViewDomain.checkinVisit(classData.getVisits());
    }

    @Override
    public void checkingSucceed(com.weldaza.fma.model.Visit updatedVisit) {
        // Replacing the list with the updated visit lets updateClassButton see it as signed in and
        // drop the check-in button on redraw.
        classData.getVisits().clear();
        classData.getVisits().add(updatedVisit);
        updateClassData();
        dialogHelper.hideModalProgressDialog();
    }

    @Override
    public void checkingFailed(Exception error) {
        dialogHelper.hideModalProgressDialog();
        dialogHelper.showConnectionErrorDialog();
    }

    @Override
    public void fetchClientVisitsFailed(Exception error) {
        dialogHelper.hideModalProgressDialog();
    }

    /**
     * Keeps only the first visit whose class id matches, replacing the visit list. If none
     * matches, the old visits stay but the screen is redrawn anyway; a null list skips the redraw.
     */
    @Override
    public void fetchClientVisitsSucceed(List<com.weldaza.fma.model.Visit> visits) {
        if (visits != null) {
            for (com.weldaza.fma.model.Visit visit : visits) {
                if (classData.getId().equals(visit.getClassID())) {
                    List<com.weldaza.fma.model.Visit> classVisits = new ArrayList<>();
                    classVisits.add(visit);
                    classData.setVisits(classVisits);
                    break;
                }
            }
            updateClassData();
        }

        dialogHelper.hideModalProgressDialog();
    }

    /**
     * Called when the user has been verified to be a subscriber.
     */
    @Override
    public void subscriberUserVerified() {
        // Sign up for class or join the waitlist.
        switch (classObject.getStatus().getId()) {
            // Statuses 1, 6, 18 and 20 book at once and leave the progress dialog for the booking
            // callbacks to hide. 8 and 17 open the shop instead, with 17 marked as a waitlist
            // purchase.
            case 1:
            case 6:
            case 18:
            case 20:
                mBookingClassesViewDomain.executeBooking();
                break;
            case 8:
            case 17:
                dialogHelper.hideModalProgressDialog();
                goToBuyServices(classData, classObject.getStatus().getId() == 17);
                break;
            default:
                dialogHelper.hideModalProgressDialog();
                break;
        }
    }

    /**
     * Without calendar permission, the classes are stored in the arguments and the permission is
     * requested under code 273; onRequestPermissionsResult later calls back here with
     * popFragmentAfter false. With permission, the helper adds them and, if asked, pops this
     * screen once its dialog is pressed.
     */
    private void addClassesToCalendar(ArrayList<ClassData> classesToAddToCalendar, final boolean popFragmentAfter) {
        int hasWriteCalendarPermission = ContextCompat.checkSelfPermission(getActivity(),
                Manifest.permission.WRITE_CALENDAR);

        if (hasWriteCalendarPermission != PackageManager.PERMISSION_GRANTED) {
            Bundle fragmentArguments = getArguments();
            if (fragmentArguments == null) {
                fragmentArguments = new Bundle();
                setArguments(fragmentArguments);
            }

            // Kept in the fragment arguments rather than a field, so the pending list survives the
            // fragment being re-created while the permission prompt is open.
            fragmentArguments.putParcelableArrayList("CalendarHelper.SAVED_PERMISSION_OBJECT", classesToAddToCalendar);

            if (shouldShowRequestPermissionRationale(Manifest.permission.WRITE_CALENDAR)) {
                String title = getString(R.string.permissions_request_title);
                String message = getString(R.string.permissions_request_calendar, getString(R.string.app_name));
                dialogHelper.showInfoDialog(title, message, FontAwesomeIcons.fa_calendar, R.color.primaryAction, new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        requestPermissions(new String[]{Manifest.permission.WRITE_CALENDAR}, 273);
                    }
                });
            } else {
                requestPermissions(new String[]{Manifest.permission.WRITE_CALENDAR}, 273);
            }
        } else {
            CalendarHelper.addClassesToCalendar(getActivity(), classesToAddToCalendar, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (popFragmentAfter) {
                        ((MainNavigationActivity) getActivity()).popFragmentStack();
                    }
                }
            });
        }
    }

    /**
     * Runs only once location permission is granted, either already or through the code 171
     * result.
     */
    private void sendGeofenceBroadcast() {
        Intent registerGeofence = new Intent(GeofenceRegistrationReceiver.ACTION_GEOFENCE_REGISTER);
        getActivity().sendBroadcast(registerGeofence);
    }
}
