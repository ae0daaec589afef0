/*
 * Lets the user turn one class into a recurring booking by choosing a repeat interval, weekdays,
 * and a start and end date, and then books every matching date. onCreate reads the ClassData
 * argument, and onCreateView builds five list rows from it with defaults. Each row click opens a
 * dialog whose listener writes the shared fields (everyAmountValue, everyKindValue, the two day
 * arrays, startDate, endDate), rewrites its row and recounts the dates. The button passes those
 * same fields to BookingClassesViewDomain, whose callbacks show the summary and then add the
 * booked classes to the device calendar, asking for calendar permission first if needed.
 */
package com.weldaza.fma.views.fragments;

import android.Manifest;
import android.app.EngageDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;

import com.android.volley.VolleyError;
import com.weldaza.fma.R;
import com.weldaza.fma.accounts.CredentialsManager;
import com.weldaza.fma.domain.view.BookingClassesViewDomain;
import com.weldaza.fma.domain.view.ClientViewDomain;
import com.weldaza.fma.exception.ApplicationException;
import com.weldaza.fma.geofence.GeofenceRegistrationReceiver;
import com.weldaza.fma.model.AddClientsToClassesResponse;
import com.weldaza.fma.model.ClassData;
import com.weldaza.fma.model.ClassSchedule;
import com.weldaza.fma.model.GetClassesResponse;
import com.weldaza.fma.model.GetWaitlistEntriesResponse;
import com.weldaza.fma.model.GymSettings;
import com.weldaza.fma.model.LocationMBOSettings;
import com.weldaza.fma.model.Visit;
import com.weldaza.fma.model.views.ReservationCellInfo;
import com.weldaza.fma.util.AlarmUtils;
import com.weldaza.fma.util.CalendarHelper;
import com.weldaza.fma.util.ColorHelper;
import com.weldaza.fma.util.DialogHelper;
import com.weldaza.fma.util.FMAButtonHelper;
import com.weldaza.fma.util.ShareIntentHelper;
import com.weldaza.fma.util.StringUtil;
import com.weldaza.fma.views.MainNavigationActivity;
import com.weldaza.fma.views.fragments.adapters.ReservationArrayAdapter;
import com.weldaza.fma.views.fragments.dialogs.CalendarFragmentDialog;
import com.weldaza.fma.views.fragments.dialogs.EveryMonthWeekWheelDialogFragment;
import com.weldaza.fma.views.fragments.dialogs.MultipleStringItemsFragmentDialog;
import com.weldaza.fma.views.fragments.dialogs.RecurringClassesFragmentDialog;
import com.weldaza.fma.views.fragments.helpers.ClassHeaderWithStaffHelper;
import com.weldaza.fma.views.widgets.calendarview.CalendarDatePickerDialog;
import com.weldaza.fma.views.widgets.calendarview.CalendarView;
import com.flurry.android.FlurryAgent;
import com.joanzapata.iconify.fonts.FontAwesomeIcons;
import com.galrelor.data.services.MBAuth;
import com.galrelor.domain.FavoriteClass;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import kankan.wheel.widget.WheelView;

/**
 * Row clicks arrive through onItemClick, and the booking domain reports its results through the
 * listener methods further down. Several of those listener methods have empty bodies, so those
 * results cause no change here.
 */
public class ScheduleClassSignupFragment extends FMAFragment implements AdapterView.OnItemClickListener, BookingClassesViewDomain.BookingClassesDomainListener {


    public static final String ARG_CLASS = "ScheduleClassSignupFragment.ARG_CLASS";
    /**
     * The dialog IDs equal the list row positions 0 to 3, so onItemClick can pass the clicked
     * position straight to getDialogFragment. Row 4 has no ID, so clicking it opens nothing.
     */
    protected static final int EVERY_DIALOG_ID = 0;
    /**
     * In an English locale, "EEE" gives an abbreviated weekday such as "Tue", and "EEEE MMM/d"
     * gives text such as "Tuesday Mar/5".
     */
    public static final String DATE_FORMAT_DOW = "EEE";
    public static final String DATE_FORMAT_DOW_TIME = "EEEE MMM/d";
    protected static final int DAYS_OF_WEEK_DIALOG_ID = 1;
    protected static final int STARTDATE_DIALOG_ID = 2;
    protected static final int ENDDATE_DIALOG_ID = 3;

    private final SimpleDateFormat formatterDOW = new SimpleDateFormat(DATE_FORMAT_DOW, Locale.getDefault());
    private final SimpleDateFormat formatterDOWTime = new SimpleDateFormat(DATE_FORMAT_DOW_TIME, Locale.getDefault());
    private ClassHeaderWithStaffHelper classHeader;
    private Button classRecurringReservationButton;
    private ListView recurringReservationListView;

    /**
     * Records which date dialog was built last, because both date pickers share mDateSetListener
     * and this field is the only way to tell them apart.
     */
    private int datePickerIndex;
    /**
     * These hold the strings picked on the interval wheel, starting with the first entries of the
     * resource arrays. They are passed unparsed to getRecurringDates.
     */
    private String everyAmountValue;
    private String everyKindValue;
    private Date startDate;
    private Date endDate;
    /**
     * daysOfWeekSelectionArray runs parallel to daysOfWeekArray: entry i is true when weekday i is
     * selected.
     */
    private boolean[] daysOfWeekSelectionArray;
    private String[] daysOfWeekArray;

    private ClassData mClassData;
    /**
     * Rows are addressed by fixed index: 0 is the interval, 1 the weekdays, 2 the start date, 3
     * the end date and 4 the number of matching dates.
     */
    private List<ReservationCellInfo> reservationList;
    private ReservationArrayAdapter listAdapter;
    /**
     * These two dialogs are created on first use and reused afterwards, so they keep the arrays
     * they were given at that time.
     */
    private DialogFragment everyMonthWeekDialog;
    private DialogFragment daysOfWeekDialog;
    private BookingClassesViewDomain mBookingClassesViewDomain;
    private DialogHelper dialogHelper;
    private CredentialsManager mCredentialsManager;

    private CalendarDatePickerDialog.OnDateSetListener mDateSetListener =
            new CalendarDatePickerDialog.OnDateSetListener() {
                public void onDateSet(CalendarView view, int year, int monthOfYear, int dayOfMonth) {

                    // Only a start or end picker sets datePickerIndex, so any other value leaves
                    // both dates unchanged.
                    if (datePickerIndex == STARTDATE_DIALOG_ID) {
                        changeStartDate(dayOfMonth, monthOfYear, year);
                    } else if (datePickerIndex == ENDDATE_DIALOG_ID) {
                        changeEndDate(dayOfMonth, monthOfYear, year);
                    }
                }
            };

    private EveryMonthWeekWheelDialogFragment.OnEveryMonthWeekValueWheelChangedListener everyMonthWeekValueChangeListener = new EveryMonthWeekWheelDialogFragment.OnEveryMonthWeekValueWheelChangedListener() {

        @Override
        public void onSingleValueChanged(WheelView wheel, String kind, String value) {
            // A new wheel value updates both interval fields, the text of row 0 and the count in
            // row 4. notifyDataSetChanged then redraws the list.
            everyAmountValue = value;
            everyKindValue = kind;

            String text = getString(R.string.reservation_weeks_row, everyAmountValue, everyKindValue);
            final ReservationCellInfo info = reservationList.get(0);
            info.setText(text);
            updateAmountOfReservations();
            listAdapter.notifyDataSetChanged();
        }
    };
    private MultipleStringItemsFragmentDialog.OnMultipleStringItemsFragmentDialogListener daysOfWeekDialogListener = new MultipleStringItemsFragmentDialog.OnMultipleStringItemsFragmentDialogListener() {

        @Override
        public void onPositiveClickFragmentDialog(String[] items, boolean[] selectedPositions) {

            // Keeps the chosen labels in order. For example, items {Mon, Wed, Fri} with selection
            // {true, false, true} give {Mon, Fri}, j = 2 and the row text "Mon - Fri".
            // selectedPositions must be at least as long as items.
            final String[] tempSelection = new String[items.length];
            int j = 0;
            for (int i = 0; i < items.length; i++) {
                if (selectedPositions[i]) {
                    tempSelection[j] = items[i];
                    j++;
                }
            }
            final String[] selectedDaysArray = new String[j];
            System.arraycopy(tempSelection, 0, selectedDaysArray, 0, selectedDaysArray.length);

            // The dialog's own array becomes the selection used by every later recount and by the
            // booking.
            daysOfWeekSelectionArray = selectedPositions;

            final ReservationCellInfo info = reservationList.get(1);
            info.setText(StringUtil.join(selectedDaysArray, " - "));
            updateAmountOfReservations();
            listAdapter.notifyDataSetChanged();

        }
    };

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Every method below relies on this ClassData, so the ARG_CLASS argument is required.
        mClassData = (ClassData) getArguments().getSerializable(ARG_CLASS);
        dialogHelper = new DialogHelper(getActivity());
        mCredentialsManager = getFMAApplication().getCredentialsManager();
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        final View v = inflater.inflate(R.layout.fragment_schedule_class_signup, container, false);

        classHeader = new ClassHeaderWithStaffHelper(this, v);

        final View classDetailBackground = v.findViewById(R.id.classDetailBackground);
        // Draws the detail background in the theme color at 80% of its alpha.
        classDetailBackground.setBackgroundDrawable(new ColorDrawable(
                ColorHelper.adjustAlpha(ContextCompat.getColor(getContext(),
                        R.color.classDetailTextBackground), 0.8f)));

        classRecurringReservationButton = (Button) v.findViewById(R.id.class_reservation_recurring);
        recurringReservationListView = (ListView) v.findViewById(R.id.class_reservation_list);

        // Both dates start at the class's start time as two separate Date objects. That is why the
        // count row can begin at "1".
        startDate = new Date(mClassData.getStartDateTime().getTime());
        endDate = new Date(mClassData.getStartDateTime().getTime());

        // This call must run before any listener fires, because it creates reservationList and
        // listAdapter, which every listener indexes.
        updateRecurringReservationInfo();

        classRecurringReservationButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // Booking is asynchronous. The result comes back through bookClassesFinished or
                // one of the error callbacks.
                signUpToRecurringClass(mClassData.getId(), mClassData.getClassDescription().getId());

            }
        });

        FMAButtonHelper.setButtonBackgroundColor(classRecurringReservationButton, getResources().getColor(R.color.successAction));

        updateClassData();

        return v;
    }

    @Override
    public void onResume() {
        super.onResume();

        final Bundle args = getArguments();
        // The flag is set in onRequestPermissionsResult when calendar permission is refused
        // without a rationale. It is removed before it is acted on, so it works only once. While
        // it is present, no domain is created and no schedule is fetched.
        if (args != null && args.containsKey("CalendarHelper.ARG_SHOULD_POP_FRAGMENT")) {
            boolean shouldPopFragment = args.getBoolean("CalendarHelper.ARG_SHOULD_POP_FRAGMENT");
            args.remove("CalendarHelper.ARG_SHOULD_POP_FRAGMENT");
            if (shouldPopFragment) {
                ((MainNavigationActivity) getActivity()).popFragmentStack();
            }
        } else {
            // A new domain is created on every resume that is not a pending pop, and onPause
            // forwards to it.
            mBookingClassesViewDomain = new BookingClassesViewDomain(this, getFMAApplication().getCredentialsManager(), this);

            final MainNavigationActivity activity = (MainNavigationActivity) getActivity();
            // A fragment result of 4095 is cleared to 0 and the booking button click is replayed,
            // so booking restarts without a tap. In that case the schedule is not fetched.
            if (activity.getFragmentResult() == 4095) {
                activity.setFragmentResult(0);
                classRecurringReservationButton.performClick();
            } else {
                asyncGetClassSchedule();
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        switch (requestCode) {
            // 273 is the request code passed to every requestPermissions call in this class.
            case 273: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    // Permission was granted, add the booked classes to the calendar.
                    ArrayList<ClassData> bookedClasses = getArguments().
                            getParcelableArrayList("CalendarHelper.SAVED_PERMISSION_OBJECT");
                    // The list was stored in the arguments by addBookedClassesToCalendar before
                    // permission was requested. That method now finds the permission granted and
                    // writes the classes.
                    addBookedClassesToCalendar(bookedClasses);
                } else {

                    // permission denied... notify user
                    if (shouldShowRequestPermissionRationale(Manifest.permission.WRITE_CALENDAR)) {

                        // While the system still allows a rationale, dismissing this dialog asks
                        // again. The cycle ends on a grant, or on a refusal that no longer offers
                        // a rationale.
                        String title = getString(R.string.permissions_request_title);
                        String message = getString(R.string.permissions_request_calendar, getString(R.string.app_name));
                        DialogInterface.OnDismissListener dismissListener = new DialogInterface.OnDismissListener() {
                            @Override
                            public void onDismiss(DialogInterface dialog) {
                                requestPermissions(
                                        new String[]{Manifest.permission.WRITE_CALENDAR},
                                        273);
                            }
                        };


                        dialogHelper.showInfoDialog(title, message, FontAwesomeIcons.fa_calendar, R.color.primaryAction, dismissListener);

                    } else {
                        // With no rationale left, the screen is only marked to close. onResume
                        // reads the mark and pops the fragment.
                        Bundle fragmentArguments = getArguments();

                        if (fragmentArguments == null) {
                            fragmentArguments = new Bundle();
                            setArguments(fragmentArguments);
                        }

                        fragmentArguments.putBoolean("CalendarHelper.ARG_SHOULD_POP_FRAGMENT", true);

                    }
                }
                return;
            }

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

    }

    /**
     * Builds the starting state: the only weekday is the class's own weekday, already selected,
     * and the interval uses the first entry of each array. One row is made per reservation_items
     * entry; any index beyond 4 shows "Error".
     */
    private void updateRecurringReservationInfo() {
        final Resources res = getResources();

        final String[] everyTypeItems = res.getStringArray(R.array.every_types);
        final String[] everyAmountItems = res.getStringArray(R.array.every_amount);

        daysOfWeekArray = new String[]{formatterDOW.format(mClassData.getStartDateTime())};
        daysOfWeekSelectionArray = new boolean[]{true};
        everyAmountValue = everyAmountItems[0];
        everyKindValue = everyTypeItems[0];

        reservationList = new ArrayList<>();
        final String[] reservationItems = getResources().getStringArray(R.array.reservation_items);

        for (int i = 0; i < reservationItems.length; i++) {
            final ReservationCellInfo info = new ReservationCellInfo();
            info.setTitle(reservationItems[i]);
            String text;
            switch (i) {
                case 0:

                    // Uses the same format string as the wheel listener, so row 0 reads the same
                    // before and after the user edits it.
                    text = getString(R.string.reservation_weeks_row, everyAmountItems[0], everyTypeItems[0]);

                    break;
                case 1:
                    text = daysOfWeekArray[0];
                    break;
                case 2:
                    text = String.format("(%s)", formatterDOWTime.format(startDate));
                    break;
                case 3:
                    text = String.format("(%s)", formatterDOWTime.format(endDate));
                    break;
                case 4:
                    // The start and end dates are equal and one weekday is selected, so one date
                    // is shown before any recount.
                    text = "1";
                    break;
                default:
                    text = "Error";
                    break;
            }

            info.setText(text);
            reservationList.add(info);
        }

        listAdapter = new ReservationArrayAdapter(getActivity(), reservationList);

        recurringReservationListView.setAdapter(listAdapter);
        recurringReservationListView.setOnItemClickListener(this);

    }

    /**
     * isRed is false when there are no MBO settings, so the header still builds without them.
     */
    private void updateClassData() {
        final GymSettings settings = CredentialsManager.getInstance(getActivity()).getGymInfo()
                .getSettings();

        final LocationMBOSettings mboSettings = CredentialsManager.getInstance(getActivity()).getMBOSettings();
        boolean isRed = mboSettings != null && mboSettings.getSubsInRed();
        classHeader.setupWithClassData(mClassData, settings, isRed);
    }

    /**
     * Returns null for any position without a dialog, such as row 4. The date dialogs are built
     * anew on each click so that they open on the current date, and they set datePickerIndex
     * before they are shown.
     */
    protected DialogFragment getDialogFragment(final int id) {
        DialogFragment df = null;
        switch (id) {
            case EVERY_DIALOG_ID:
                if (everyMonthWeekDialog == null) {
                    everyMonthWeekDialog = EveryMonthWeekWheelDialogFragment.newInstance(R.string.class_signup_make_this_reservation_every, everyMonthWeekValueChangeListener);
                }
                df = everyMonthWeekDialog;

                break;
            case DAYS_OF_WEEK_DIALOG_ID:
                if (daysOfWeekDialog == null) {
                    daysOfWeekDialog = MultipleStringItemsFragmentDialog.newInstance(R.string.class_signup_select_day, daysOfWeekArray, daysOfWeekSelectionArray, daysOfWeekDialogListener);
                }
                df = daysOfWeekDialog;

                break;
            case STARTDATE_DIALOG_ID: {
                final Calendar cal = new GregorianCalendar();
                // Calendar.MONTH is zero-based, and the picker returns the month the same way, so
                // changeStartDate can pass it straight to GregorianCalendar.
                cal.setTime(startDate);
                final int mYear = cal.get(Calendar.YEAR);
                final int mMonth = cal.get(Calendar.MONTH);
                final int mDay = cal.get(Calendar.DAY_OF_MONTH);
                datePickerIndex = STARTDATE_DIALOG_ID;
                df = CalendarFragmentDialog.newInstance(mDateSetListener, mYear, mMonth, mDay);
            }
            break;
            case ENDDATE_DIALOG_ID: {
                final Calendar cal = new GregorianCalendar();
                cal.setTime(endDate);
                final int mYear = cal.get(Calendar.YEAR);
                final int mMonth = cal.get(Calendar.MONTH);
                final int mDay = cal.get(Calendar.DAY_OF_MONTH);
                datePickerIndex = ENDDATE_DIALOG_ID;
                df = CalendarFragmentDialog.newInstance(mDateSetListener, mYear, mMonth, mDay);
            }
            break;
        }
        return df;

    }

    /**
     * Rejects a start date before the class's day and shows an error. Otherwise the start date is
     * stored, and an end date that is now earlier is moved to the same day. For example, a class
     * on Mar 5 with an end of Mar 10 and a picked start of Mar 12 sets both the start and the end
     * to Mar 12.
     */
    private void changeStartDate(final int day, final int month, final int year) {
        // The picked date is midnight on that day, so it is compared with the class's day.
        final Calendar selectedDateCalendar = new GregorianCalendar(year, month, day);
        final Date selectedDate = selectedDateCalendar.getTime();
        if (selectedDate.compareTo(BookingClassesViewDomain.dayOf(mClassData.getStartDateTime()).getTime()) < 0) {
            final ApplicationException e = new ApplicationException(getString(R.string.class_signup_date_start_before_class));
            dialogHelper.showErrorDialog(e);
        } else {
            startDate = selectedDate;

            if (startDate.after(endDate)) {
                // changeEndDate runs after startDate has been assigned, so the same day passes its
                // check because compareTo returns 0. It also updates row 3.
                changeEndDate(day, month, year);
            }

            final String text = String.format("(%s)", formatterDOWTime.format(startDate));
            final ReservationCellInfo info = reservationList.get(2);
            info.setText(text);
            updateAmountOfReservations();
            listAdapter.notifyDataSetChanged();
        }
    }

    /**
     * An end date on the start date's day is accepted. Any earlier day keeps the old end date and
     * shows an error.
     */
    private void changeEndDate(final int day, final int month, final int year) {
        Date selectedDate = new GregorianCalendar(year, month, day).getTime();
        // The end date is checked against the day of the current startDate.
        if (selectedDate.compareTo(BookingClassesViewDomain.dayOf(startDate).getTime()) < 0) {
            final ApplicationException e = new ApplicationException(getString(R.string.class_signup_date_end_before_start));
            dialogHelper.showErrorDialog(e);
        } else {
            endDate = selectedDate;

            final String text = String.format("(%s)", formatterDOWTime.format(endDate));
            final ReservationCellInfo info = reservationList.get(3);
            info.setText(text);
            updateAmountOfReservations();
            listAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Recomputes the dates from all six selection fields and writes only their count into row 4.
     * Every caller follows this with notifyDataSetChanged.
     */
    private void updateAmountOfReservations() {

        final List<Date> selectedDates = BookingClassesViewDomain.getRecurringDates(daysOfWeekArray, everyAmountValue, daysOfWeekSelectionArray, everyKindValue, mClassData, startDate, endDate);

        final ReservationCellInfo info = reservationList.get(4);
        info.setText(selectedDates.size() + "");
    }

    @Override
    public void onPause() {
        super.onPause();
        mBookingClassesViewDomain.onPause();
    }

    protected void signUpToRecurringClass(final Integer classId, final Integer classDescriptionId) {
        // The progress dialog stays up until one of the domain callbacks hides it.
        dialogHelper.showModalProgressDialog(R.string.progress_dialog_processing_message);

        // The dates are computed exactly as for the count row, so the number booked matches what
        // row 4 showed.
        final List<Date> selectedDates = BookingClassesViewDomain.getRecurringDates(daysOfWeekArray, everyAmountValue, daysOfWeekSelectionArray, everyKindValue, mClassData, startDate, endDate);

        mBookingClassesViewDomain.asyncGetClassesWithDescriptionId(getFMAApplication().getCredentialsManager(), selectedDates, startDate, endDate, classDescriptionId);
    }

    protected void asyncGetClassSchedule() {
        // The schedule result replaces the weekday choices in retrieveClassScheduleSuccess, which
        // also hides this progress dialog.
        dialogHelper.showModalProgressDialog(R.string.progress_dialog_processing_message);
        mBookingClassesViewDomain.getClassSchedule(mClassData);
    }

    @Override
    public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {
        // The clicked position is used directly as the dialog ID.
        final DialogFragment df = getDialogFragment(position);
        if (df != null) {
            DialogHelper.showFragmentDialog(getActivity(), df);
        }
    }

    private void shareButtonClick() {
        getActivity().startActivity(ShareIntentHelper.createShareClassIntent(getActivity(), mCredentialsManager, mClassData));
    }

    private void showNotVerifiedDialog() {

        // Only the positive button resends the activation link. The progress dialog is hidden on
        // both the success path and the error path.
        dialogHelper.showUserNotVerifiedDialog(new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (which == DialogInterface.BUTTON_POSITIVE) {
                    dialogHelper.showModalProgressDialog();
                    mBookingClassesViewDomain.resendActivationLink(new ClientViewDomain.ClientActivationLinkListener() {

                        @Override
                        public void activationLinkSent(final String email) {
                            dialogHelper.hideModalProgressDialog();
                            dialogHelper.showResendActivationLinkSuccess(email);
                        }

                        @Override
                        public void activationLinkFinishedWithError(final Exception exception) {
                            dialogHelper.hideModalProgressDialog();
                            dialogHelper.showErrorDialog(exception);
                        }
                    });
                }
            }
        });
    }

    @Override
    public void bookingFinishedWithErrors(Exception exception) {
        // Network failures from Volley get the generic connection dialog. Any other exception is
        // shown with its own message.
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
    public void retrieveClientWaitlistFinishedWithErrors(Exception error) {
        dialogHelper.hideModalProgressDialog();
        dialogHelper.showConnectionErrorDialog();
    }

    @Override
    public void retrieveClientWaitlistFinished(GetWaitlistEntriesResponse response) {
        dialogHelper.hideModalProgressDialog();
    }

    @Override
    public void retrieveClassDataFinishedWithErrors(Exception error) {
        dialogHelper.hideModalProgressDialog();
        dialogHelper.showConnectionErrorDialog();
    }

    /**
     * The returned favorite classes are not used on this screen.
     */
    @Override
    public void retrieveClassDataFinished(FavoriteClass[] response) {
    }

    @Override
    public void removeFromWaitlistFinishedWithErrors(Exception error) {
        dialogHelper.hideModalProgressDialog();
        dialogHelper.showConnectionErrorDialog();
    }

    @Override
    public void removeFromWaitlistFinished() {

    }

    @Override
    public void removeClientFromClassFinishedWithErrors(Exception error) {

    }

    @Override
    public void removeClientFromClassFinished(boolean lateCancel) {

    }

    @Override
    public void bookClassesFinished(final Integer[] classIds, boolean isWaitList, final AddClientsToClassesResponse response) {
        // Analytics parameters are collected on both outcomes. The event is logged only after the
        // summary dialog is shown.
        dialogHelper.hideModalProgressDialog();
        final Map<String, String> parameters = getFMAApplication().getFlurryParameters();
        parameters.put("clientID", String.valueOf(MBAuth.getUser().getId()));
        parameters.put("classIDs", TextUtils.join(",", classIds));
        parameters.put("isWaitList", String.valueOf(isWaitList));
        parameters.put("API response Status", response.getStatus());

        // Copying the list lets the sort below reorder it without touching the response's own
        // list.
        final ArrayList<ClassData> classes = new ArrayList<>(response.getClasses());
        if (response.isSuccess()) {
            // Adjust the data model
            Collections.sort(classes, GetClassesResponse.getClassDataComparatorByDate());
            // On success the list must not be empty. After sorting, index 0 is the earliest booked
            // class, and it becomes the one visit recorded on mClassData.
            final ClassData classData = classes.get(0);
            mClassData.setIsEnrolled(true);
            final Visit classVisit = new Visit();
            classVisit.setClassID(classData.getId());
            // The visit takes the first client listed on that class.
            classVisit.setClient(classData.getClients().get(0));
            classVisit.setName(mClassData.getClassDescription().getName());
            classVisit.setStartDateTime(classData.getStartDateTime());
            classVisit.setEndDateTime(classData.getEndDateTime());

            if (mCredentialsManager.areReviewNotificationsEnabled()) {
                String gymName = getFMAApplication().getSelectedGym() != null ? getFMAApplication().getSelectedGym().getName() : getString(R.string.app_name);
                // The review reminder is tied to the earliest class's end time, using the selected
                // gym's name or, if none is selected, the app name.
                AlarmUtils.addReviewNotificationAlarm(getContext(), classData.getId(), mCredentialsManager.getMasterLocationId(), gymName, classData.getEndDateTime());
            }

            List<Visit> visits = new ArrayList<>();
            visits.add(classVisit);
            mClassData.setVisits(visits);

            if (mClassData.hasCapacityInfo()) {
                // However many dates were booked, this class's booked total rises by one.
                mClassData.setTotalBooked(mClassData.getTotalBooked() + 1);
            }

            // Handle location tracking permission here
            int hasLocationPermission = ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION);
            // The geofence register broadcast is sent only when fine location is granted.
            if (hasLocationPermission == PackageManager.PERMISSION_GRANTED) {
                Intent registerGeofence = new Intent(GeofenceRegistrationReceiver.ACTION_GEOFENCE_REGISTER);
                getActivity().sendBroadcast(registerGeofence);
            }
        } else {
            // On failure there is no model change. The merged error text is added to the analytics
            // parameters, and the summary dialog is still shown.
            parameters.put("ErrorMessage", response.getMergedErrorMessages());
        }

        final DialogFragment df = RecurringClassesFragmentDialog.newInstance(R.string.booking_summary, classes, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:

                        // Only classes with no merged messages go to the calendar. For example, if
                        // one of three returned classes carries a message, two are added.
                        ArrayList<ClassData> filteredClasses = new ArrayList<>();
                        for (ClassData classData : classes) {

                            if (classData.getMergedMessages() != null && classData.getMergedMessages().size() != 0) {
                                continue;
                            }
                            filteredClasses.add(classData);
                        }
                        addBookedClassesToCalendar(filteredClasses);

                        break;
                    case DialogInterface.BUTTON_NEGATIVE:

                    // BUTTON_NEGATIVE falls through to default, so both close the screen.
                    default:
                        ((MainNavigationActivity) getActivity()).popFragmentStack();
                }
            }
        }, new EngageDialog.OnShareButtonClickListener() {
            @Override
            public void onShareButtonClick(DialogInterface d) {
                shareButtonClick();
            }
        });
        DialogHelper.showFragmentDialog(getActivity(), df);

        FlurryAgent.logEvent("AddClientsToClasses", parameters);

    }

    @Override
    public void bookCrossRegionalClassesFinished(long classID) {

    }

    @Override
    public void waitlistCrossRegionalClassesFinished(long classID) {

    }

    @Override
    public void retrieveClassScheduleSuccess(final ClassSchedule classSchedule) {

        // Replaces the initial single weekday with the schedule's map keys, in key-set order. Each
        // selection starts false, and only the key matching the class's weekday is set. Row 1's
        // text is not rewritten here.
        final Map<String, Integer> daysOfWeekMap = classSchedule.getDaysOfWeekString();
        final Set<String> daysOfWeek = daysOfWeekMap.keySet();
        daysOfWeekArray = new String[daysOfWeek.size()];
        daysOfWeekSelectionArray = new boolean[daysOfWeekArray.length];
        daysOfWeekArray = daysOfWeek.toArray(daysOfWeekArray);
        for (int i = 0; i < daysOfWeekArray.length; i++) {
            // %ta formats the weekday as a short name in the default locale and is compared
            // ignoring case. For example, a Tuesday class with keys {Mon, Tue, Thu} gives the
            // selection {false, true, false}.
            if (String.format("%ta", mClassData.getStartDateTime()).equalsIgnoreCase(daysOfWeekArray[i])) {
                daysOfWeekSelectionArray[i] = true;
            }
        }
        dialogHelper.hideModalProgressDialog();
    }

    @Override
    public void userIsNotVerified() {
        showNotVerifiedDialog();
    }

    @Override
    public void checkingSucceed(Visit visit) {

    }

    @Override
    public void checkingFailed(Exception error) {

    }

    @Override
    public void fetchClientVisitsFailed(Exception error) {

    }

    @Override
    public void fetchClientVisitsSucceed(List<Visit> visits) {

    }

    @Override
    public void subscriberUserVerified() {
        // Once verification is reported, the domain carries on with the booking it had pending.
        mBookingClassesViewDomain.executeBooking();
    }

    /**
     * Without WRITE_CALENDAR, the classes are parked in the arguments and permission is requested,
     * directly or after a rationale dialog. onRequestPermissionsResult reads them back on a grant.
     * With the permission, they are written now, and the screen closes when the user clicks the
     * resulting dialog.
     */
    private void addBookedClassesToCalendar(ArrayList<ClassData> filteredClasses) {
        int writeCalendarPermission = ContextCompat.checkSelfPermission(getActivity(),
                Manifest.permission.WRITE_CALENDAR);

        if (writeCalendarPermission != PackageManager.PERMISSION_GRANTED) {

            Bundle fragmentArguments = getArguments();

            if (fragmentArguments == null) {
                // Arguments may be absent, so a new Bundle is attached to hold the saved classes.
                fragmentArguments = new Bundle();
                setArguments(fragmentArguments);
            }

            // This key must match the one read in onRequestPermissionsResult, or the classes are
            // lost after the grant.
            fragmentArguments.putParcelableArrayList("CalendarHelper.SAVED_PERMISSION_OBJECT", filteredClasses);


            // Should we show an explanation?
            if (shouldShowRequestPermissionRationale(Manifest.permission.WRITE_CALENDAR)) {

                String title = getString(R.string.permissions_request_title);
                String message = getString(R.string.permissions_request_calendar, getString(R.string.app_name));
                DialogInterface.OnDismissListener dismissListener = new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        requestPermissions(
                                new String[]{Manifest.permission.WRITE_CALENDAR},
                                273);
                    }
                };


                dialogHelper.showInfoDialog(title, message, FontAwesomeIcons.fa_calendar, R.color.primaryAction, dismissListener);

            } else {
                // No explanation needed, we can request the permission.
                requestPermissions(
                        new String[]{Manifest.permission.WRITE_CALENDAR},
                        273);

            }

        } else {

            CalendarHelper.addClassesToCalendar(getActivity(), filteredClasses, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    ((MainNavigationActivity) getActivity()).popFragmentStack();
                }
            });
        }
    }
}
