/*
 * Shows the services a logged-in subscriber can buy, lets them pick one or more, and sends the
 * picks to a shopping cart fragment. onCreateView reads the purchase target (class, appointment,
 * enrollment, waitlist flag) from the arguments or the saved state, and onResume starts a fetch
 * for non-anonymous users. asyncGetServices sends a first request whose filter depends on the
 * target. onResponse then chains a second request for the client's own services, and only services
 * found in both results are kept, deduplicated and sorted into the adapter. Checking list rows
 * starts a checkout action mode, and onPause cancels pending requests and empties the adapter.
 */
package com.weldaza.fma.views.fragments;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.view.MarginLayoutParamsCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.view.ViewCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.view.ActionMode;
import android.support.v7.view.StandaloneActionMode;
import android.support.v7.widget.Toolbar;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.weldaza.fma.R;
import com.weldaza.fma.accounts.CredentialsManager;
import com.weldaza.fma.model.Appointment;
import com.weldaza.fma.model.ClassData;
import com.weldaza.fma.model.ClassDescription;
import com.weldaza.fma.model.ClassSchedule;
import com.weldaza.fma.model.GetServicesResponse;
import com.weldaza.fma.model.GymSettings;
import com.weldaza.fma.model.Program;
import com.weldaza.fma.model.Service;
import com.weldaza.fma.model.enums.GetServicesSortOrder;
import com.weldaza.fma.server.api.xml.AsyncGetServicesForClientRequest;
import com.weldaza.fma.server.api.xml.AsyncGetServicesRequest;
import com.weldaza.fma.util.DialogHelper;
import com.weldaza.fma.util.NavigationActivityHelper;
import com.weldaza.fma.views.MainNavigationActivity;
import com.weldaza.fma.views.fragments.adapters.ServicesArrayAdapter;
import com.joanzapata.iconify.IconDrawable;
import com.joanzapata.iconify.fonts.FontAwesomeIcons;
import com.newrelic.agent.android.instrumentation.AsyncTaskInstrumentation;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

import timber.log.Timber;

public class BuyServicesFragment extends FMAListFragment implements Response.Listener<GetServicesResponse>,
		Response.ErrorListener {
	/**
	 * These keys are used both for the fragment arguments and for the saved instance state bundle.
	 */
	public static final String ARG_CLASS = "BuyServicesFragment.ARG_CLASS";
    public static final String ARG_APPOINTMENT = "BuyServicesFragment.ARG_APPOINTMENT";
    public static final String ARG_ENROLLMENT = "BuyServicesFragment.ARG_ENROLLMENT";
	public static final String ARG_IS_FOR_WAITLIST = "BuyServicesFragment.ARG_IS_FOR_WAITLIST";

	protected SwipeRefreshLayout refreshLayout;
	private TextView loggedOutText;
	private ViewGroup loggedInView;
	/**
	 * Holds the filtered, deduplicated and sorted services; it is rebuilt on each successful
	 * client-services response.
	 */
	private List<Service> list;

	private DialogHelper dialogHelper;

	/**
	 * Pending requests are kept so onPause can cancel them; the first one is set to null once it
	 * answers or fails.
	 */
	private AsyncGetServicesRequest asyncGetServicesRequest;
	private AsyncGetServicesForClientRequest asyncGetServicesForClientRequest;

	/**
	 * When any of these targets is set, the list uses single choice and the "almost there" banner
	 * shows; asyncGetServices checks them in the order class, appointment, enrollment.
	 */
	private ClassData classToBuy;
	private Appointment appointmentToBuy;
    private ClassSchedule enrollmentToBuy;
	private boolean isForWaitlist;

	/**
	 * The checkout action mode; it is non-null only while the checkout item is on screen.
	 */
	private ActionMode mMode;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		dialogHelper = new DialogHelper(getActivity());
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_buyservices, container, false);

        refreshLayout = (SwipeRefreshLayout) v.findViewById(R.id.swipe_container);
		loggedOutText = (TextView) v.findViewById(R.id.store_loggedout);
		loggedInView = (ViewGroup) v.findViewById(R.id.store_loggedin);
		TextView almostThereTextView = (TextView) v.findViewById(R.id.almost_there);

		refreshLayout.setColorSchemeResources(R.color.primaryAction, R.color.navigationBarBackground,
				R.color.neutralAction, R.color.contactAction);
		refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh() {
				// A pull-to-refresh reruns the whole two-request fetch, and because the layout is
				// already refreshing no modal dialog is added.
				asyncGetServices();
			}
		});

		// retrieve arguments...they will be nulls if this frag was started without arguments
		Bundle args = getArguments();

		ListView listView = (ListView) v.findViewById(android.R.id.list);
		ViewCompat.setNestedScrollingEnabled(listView, true);

		// Buying for a specific target allows one service; the plain store view allows several.
		if (args != null && !args.isEmpty()) {
			// retrieve the parameters that were passed to us
			classToBuy = (ClassData) args.getSerializable(ARG_CLASS);
			appointmentToBuy = (Appointment) args.getSerializable(ARG_APPOINTMENT);
            enrollmentToBuy = (ClassSchedule) args.getSerializable(ARG_ENROLLMENT);
			isForWaitlist = args.getBoolean(ARG_IS_FOR_WAITLIST);

			listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		}
		else {
			classToBuy = null;
            enrollmentToBuy = null;
			appointmentToBuy = null;
			isForWaitlist = false;

			listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
		}

		// Saved state overrides the arguments' targets, but the choice mode set above still
		// follows the arguments.
		if (savedInstanceState != null) {
			// use any relevant state restoration, if the saved state is non-null
			appointmentToBuy = (Appointment) savedInstanceState.getSerializable(ARG_APPOINTMENT);
            enrollmentToBuy = (ClassSchedule) savedInstanceState.getSerializable(ARG_ENROLLMENT);
            classToBuy = (ClassData) savedInstanceState.getSerializable(ARG_CLASS);
			isForWaitlist = savedInstanceState.getBoolean(ARG_IS_FOR_WAITLIST);
		}

		// The banner shows when at least one target is set.
		final boolean showAlmostThere = !(appointmentToBuy == null && enrollmentToBuy == null && classToBuy == null);
		if (showAlmostThere) {
			// show extra UI elements to notify the user that some classes are waiting for payment
			int amountOfVisits = 1;
			almostThereTextView.setText(getString(R.string.getclasses_almost_there, amountOfVisits));
		}
		almostThereTextView.setVisibility(showAlmostThere ? View.VISIBLE : View.GONE);

		TextView emptyView = (TextView) v.findViewById(android.R.id.empty);
		IconDrawable emptyIcon = new IconDrawable(getActivity(),
				FontAwesomeIcons.fa_exclamation_circle)
				.colorRes(R.color.menuPrimaryText)
				.sizeDp(150);
		emptyView.setCompoundDrawablesWithIntrinsicBounds(null, emptyIcon, null, null);

		return v;
	}


	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putSerializable(ARG_CLASS, classToBuy);
		outState.putSerializable(ARG_APPOINTMENT, appointmentToBuy);
        outState.putSerializable(ARG_ENROLLMENT, enrollmentToBuy);
		outState.putBoolean(ARG_IS_FOR_WAITLIST, isForWaitlist);
	}

	@Override
	public void onResume() {
		super.onResume();

		// show the correct subviews
		boolean isAnonymousUser = getFMAApplication().getCredentialsManager().isAnonymousUser();
		// Both branches switch views the same way; only a logged-in user triggers a fetch.
		if (isAnonymousUser) {
			showLoggedInViews(isAnonymousUser);
		}
		else {
			showLoggedInViews(isAnonymousUser);
			asyncGetServices();
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		// Ends any checkout action mode so it does not outlive the screen.
		setCheckoutItemVisible(false);

		if (asyncGetServicesRequest != null) {
			asyncGetServicesRequest.cancel();
		}
		if (asyncGetServicesForClientRequest != null) {
			asyncGetServicesForClientRequest.cancel();
		}

		// dismiss any dialogs that we might still be showing
		dialogHelper.hideModalProgressDialog();

		// clean up list
		if (getListAdapter() != null) {
			((ServicesArrayAdapter) getListAdapter()).clear();
		}
	}

	private void showLoggedInViews(boolean isAnonymousUser) {
		loggedOutText.setVisibility(isAnonymousUser ? View.VISIBLE : View.GONE);
		loggedInView.setVisibility(!isAnonymousUser ? View.VISIBLE : View.GONE);
	}

	protected void asyncGetServices() {
		// Finishing the mode runs onDestroyActionMode, which clears checked positions before the
		// list is replaced.
		if(mMode!=null){
			mMode.finish();
			mMode = null;
		}

		// Non-subscribers get no request; the progress indicators are just stopped.
		if (!getFMAApplication().getCredentialsManager().isSubscriberUser()) {
			dialogHelper.hideModalProgressDialog();
			refreshLayout.setRefreshing(false);
		}
		else {
			// The modal dialog is shown only for fetches not started by the swipe gesture, which
			// has its own spinner.
			if (!refreshLayout.isRefreshing()) {
				dialogHelper.showModalProgressDialog(R.string.progress_dialog_loading_message);
			}

			CredentialsManager credMgr = getFMAApplication().getCredentialsManager();
			if (classToBuy != null) {
			    //use the class description to determine if we need to fetch
                //services by schedule id or klass id
				boolean classIsEnrollment = false;
				ClassDescription cDesc = classToBuy.getClassDescription();
				// A class whose program schedule type is "Enrollment" is fetched by its schedule
				// id; any other class is fetched by its class id.
				if(cDesc != null){
					Program cProgram = cDesc.getProgram();
					String classType = cProgram.getScheduleType();
					if ((classType != null) && ("Enrollment".equals(classType))) {
						classIsEnrollment = true;
					}
					
				}
				int classScheduleId = classToBuy.getClassScheduleId();
			    Integer classID = classToBuy.getId();
			    if(classIsEnrollment){
			    	asyncGetServicesRequest = new AsyncGetServicesRequest(classScheduleId, this, this);
			    }else{
				    asyncGetServicesRequest = new AsyncGetServicesRequest(classID, this, this);
			    }
			}
			else if (appointmentToBuy != null) {
				asyncGetServicesRequest = new AsyncGetServicesRequest(appointmentToBuy, this, this);
			}
            else if (enrollmentToBuy != null) {
                // The Integer id is unboxed to match the int-based request constructor.
                asyncGetServicesRequest = new AsyncGetServicesRequest(enrollmentToBuy.getId().intValue(), this, this);
            }
			else {
                // With no target, services are filtered by the gym's configured service category
                // ids.
                GymSettings settings = credMgr.getGymInfo().getSettings();
				asyncGetServicesRequest = new AsyncGetServicesRequest(settings.getServiceCategoriesIdsFilter(), this, this);
			}
			asyncGetServicesRequest.execute();
		}
	}

	@Override
	public void onResponse(GetServicesResponse response) {
		Timber.d("GetServices response=" + response);
		// Cleared so onPause does not try to cancel a request that has already answered.
		asyncGetServicesRequest = null;
		if (response.isSuccess()) {
			final CredentialsManager credMgr = getFMAApplication().getCredentialsManager();
			final List<Service> servicesArray = response.getServices();

            // Second step: fetch the services for the current client; the shown list is the
            // overlap of this result with the first one.
            asyncGetServicesForClientRequest =
					new AsyncGetServicesForClientRequest(credMgr.getClientId(), new Response.ErrorListener() {
						@Override
						public void onErrorResponse(VolleyError error) {
							Timber.d("GetServicesForClient error=" + error);
							asyncGetServicesRequest = null;
							dialogHelper.hideModalProgressDialog();
							dialogHelper.showConnectionErrorDialog();
							refreshLayout.setRefreshing(false);
						}
					}, new Response.Listener<GetServicesResponse>() {
						@Override
						public void onResponse(GetServicesResponse responseClient) {

							if (responseClient.isSuccess()) {
								final List<Service> userServicesArray = responseClient.getServices();
								list = new ArrayList<Service>();

								// An empty gym location id is treated like none, so a service with
								// a location cannot match it.
								String locationID = null;
								if (credMgr != null && credMgr.getGymCredentials() != null) {
									locationID = credMgr.getGymCredentials().getLocationid();
									if ("".equals(locationID)) {
										locationID = null;
									}
								}

								for (Service service : userServicesArray) {

									// Example: gym location "3"; a client service at "3" or with
									// no location is kept if it is also in the first result, one
									// at "5" is dropped.
									final boolean serviceHasLocation = (service.getLocationID() != null
											&& !"".equals(service.getLocationID()));

									if (servicesArray.contains(service) &&
											(!serviceHasLocation || service.getLocationID().equals(locationID))) {
										// The entry from the first result is kept, with type
										// group, description and category copied over from the
										// client's entry.
										final Service newService = servicesArray.get
												(servicesArray.indexOf(service));
										newService.setTypeGroup(service.getTypeGroup());
										newService.setTypeGroupID(service.getTypeGroupID());
										newService.setDescription(service.getDescription());
										newService.setCategoryID(service.getCategoryID());
										list.add(newService);
									}

								}

								//remove duplicates
								final HashSet<Service> uniqueList = new HashSet<Service>(list);
								list.clear();
								list.addAll(uniqueList);

								// Alphabetical order is used when there is no gym info to read a
								// sort setting from.
								final GymSettings settings = credMgr.getGymInfo() == null ? null :
										credMgr.getGymInfo().getSettings();
								GetServicesSortOrder order = settings == null ?
										GetServicesSortOrder.ALPHABETICALLY :
										settings.getGetServicesSortOrder();

								Collections.sort(list, order.getComparator());

								// A new adapter is created on every successful fetch, replacing
								// the previous one.
								setListAdapter(new ServicesArrayAdapter(getActivity(),
										credMgr, list));
							}

							// Runs whether or not the client response reports success; network
							// errors go through the error listener instead.
							dialogHelper.hideModalProgressDialog();
							refreshLayout.setRefreshing(false);
						}
					});
			asyncGetServicesForClientRequest.execute();
		}
		else {
			dialogHelper.hideModalProgressDialog();
			refreshLayout.setRefreshing(false);
		}
	}

	@Override
	public void onErrorResponse(VolleyError exception) {
		// Handles a failure of the first request only; the client request has its own error
		// listener.
		Timber.d("GetServices error=" + exception);
		asyncGetServicesRequest = null;
		dialogHelper.hideModalProgressDialog();
		dialogHelper.showConnectionErrorDialog();
		refreshLayout.setRefreshing(false);
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);

		// By the time this runs the ListView has already updated its check state, so the count
		// includes this click. Entries can hold false: checking and then unchecking one row leaves
		// a false entry, countChoice is 0, and the action mode ends.
		SparseBooleanArray checkedItems = l.getCheckedItemPositions();
		int countChoice = 0;
		for(int i = 0; i < checkedItems.size(); i++){
			if(checkedItems.get(checkedItems.keyAt(i),false)){
				countChoice++;
			}
		}

		// In single-choice mode the adapter's highlights are cleared first, so only the tapped row
		// stays marked.
		if(l.getChoiceMode()== ListView.CHOICE_MODE_SINGLE){
			((ServicesArrayAdapter)l.getAdapter()).clearSelections();
		}
		((ServicesArrayAdapter)l.getAdapter()).toggleItemAtPosition(position);

		// The action mode appears once at least one row is checked and goes away when none are.
		setCheckoutItemVisible(countChoice > 0);
	}

	private void setCheckoutItemVisible(boolean visible){
		// Repeated calls with true keep the existing mode instead of starting another.
		if(visible && mMode == null) {
			mMode = ((AppCompatActivity)getActivity()).startSupportActionMode(new ActionModeCheckout());
		}
		else if (!visible && mMode != null) {
			mMode.finish();
			mMode = null;
		}
	}

	private void onCheckoutButtonClick() {
		ArrayList<Service> itemList = new ArrayList<Service>();
		// Positions are mapped back to Service objects through the ListView, and only entries
		// whose value is true are added.
		SparseBooleanArray checkedItems = getListView().getCheckedItemPositions();

        for (int i = 0; i < checkedItems.size(); i++) {
            int index = checkedItems.keyAt(i);
			if(checkedItems.get(index,false)){
				Service item = (Service) getListView().getItemAtPosition(index);
				itemList.add(item);
			}
		}

		//save the fragment state so if the user hits the back button while in shopping cart, they'll
		//get them back
		((MainNavigationActivity) getActivity()).addFragmentToStack(NavigationActivityHelper.getShoppingCartFragment(itemList, classToBuy, appointmentToBuy, enrollmentToBuy, isForWaitlist));
	}

	class ActionModeCheckout implements ActionMode.Callback {
		/**
		 * Created only from setCheckoutItemVisible; it shares mMode and the list with the
		 * fragment.
		 */
		private ActionModeCheckout() {}

		@Override
		public boolean onCreateActionMode(ActionMode mode, Menu menu) {
			Toolbar toolbar = (Toolbar) getActivity().findViewById(R.id.toolbar);
			// The toolbar's tag holds the current mode while it is open.
			toolbar.setTag(mode);
			StandaloneActionMode standaloneActionMode = (StandaloneActionMode)mode;
			try{
				// Uses reflection on StandaloneActionMode's private context view to set its start
				// margin and match its width to the toolbar. If the field is missing or not
				// accessible, the stack trace is printed and the mode opens without the layout
				// change.
				Field mContextView = StandaloneActionMode.class.getDeclaredField("mContextView");

				if(mContextView!=null && toolbar!=null){
					mContextView.setAccessible(true);
					View contextView = (View) mContextView.get(standaloneActionMode);
					ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) contextView.getLayoutParams();
					MarginLayoutParamsCompat.setMarginStart(params,
							(int)getResources().getDimension(R.dimen.actionModeMargin));
					params.width = toolbar.getWidth();
				}

			} catch(NoSuchFieldException f){
				f.printStackTrace();
			} catch (IllegalAccessException i){
				i.printStackTrace();
			}

			// The only item is checkout, always shown as an action.
			MenuItem item = menu.add(Menu.NONE, R.id.getclasses_checkout, 0, R.string.getclasses_checkout);
			MenuItemCompat.setShowAsAction(item, MenuItem.SHOW_AS_ACTION_ALWAYS);
			return true;
		}

		@Override
		public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
			AsyncTask<Void, Void, Void> testTask = new AsyncTask<Void, Void, Void>() {
				@Override
				protected Void doInBackground(Void... voids) {
					return null;
				}
			};
			AsyncTaskInstrumentation.execute(testTask);

			// Returning false reports that the menu was not changed.
			return false;
		}

		@Override
		public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
			boolean ret;
			switch (item.getItemId()) {
				case R.id.getclasses_checkout:
					onCheckoutButtonClick();
					ret = true;
					break;
				default:
					ret = false;
					break;
			}
			// Any item click ends the mode, which runs onDestroyActionMode and clears all
			// selections, even after checkout.
			mode.finish();
			return ret;
		}

		@Override
		public void onDestroyActionMode(ActionMode mode) {
			// Clears both the ListView's check state and the adapter's highlights so they stay in
			// step, and resets mMode so the next selection starts a fresh mode.
			getListView().getCheckedItemPositions().clear();
			((ServicesArrayAdapter)getListAdapter()).clearSelections();
			mMode = null;
		}
	}
}
