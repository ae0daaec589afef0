/*
 * Shows the application's gyms in a RecyclerView, ordered by the favourite comparator, with this
 * fragment as the adapter's listener. Checking a row's star records the favourite flag in
 * Application. Selecting a row stores the selected gym, closes the dialog and shows the schedule.
 * When signed in, it then refetches the subscriber client and updates the menu tabs whatever the
 * outcome.
 */
package com.weldaza.fma.views.fragments.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.widget.RecyclerView;

import com.galrelor.data.services.MBAuth;
import com.weldaza.fma.Application;
import com.weldaza.fma.R;
import com.weldaza.fma.accounts.CredentialsManager;
import com.weldaza.fma.domain.view.ClientViewDomain;
import com.weldaza.fma.model.Gym;
import com.weldaza.fma.server.api.json.helpers.GymLocationComparator;
import com.weldaza.fma.views.MainNavigationActivity;
import com.weldaza.fma.views.fragments.adapters.QuickPickerItemArrayAdapter;

import java.util.ArrayList;

/**
 * The gyms, favourites first; a star keeps a favourite, a row selects the gym.
 */
public class GymPickerDialogFragment extends DialogFragment implements QuickPickerItemArrayAdapter.PickerItemListener {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Sorting a new ArrayList leaves the order of the Application's own gym collection
        // untouched.
        ArrayList<Gym> gyms = new ArrayList<>(((Application) getActivity().getApplication()).getGyms());
        gyms.sort(GymLocationComparator.getComparatorByFavorite());
        RecyclerView list = new RecyclerView(getActivity());
        list.setId(R.id.gym_picker_list);
        list.setAdapter(new QuickPickerItemArrayAdapter(getActivity(), gyms, this));
        return new AlertDialog.Builder(getActivity()).setTitle(R.string.gyms).setView(list).create();
    }

    /**
     * The position indexes the adapter, so the flag goes to the gym on that row. The list is not
     * re-sorted while the dialog is open.
     */
    @Override
    public void itemChecked(QuickPickerItemArrayAdapter adapter, int position, boolean isChecked) {
        ((Application) getActivity().getApplication()).setFavorite(adapter.getItem(position), isChecked);
    }

    @Override
    public void itemSelected(Gym gym) {
        // The activity is held in a local before dismiss, so showSchedule and the later fetch
        // callbacks still reach it once the fragment is gone.
        final MainNavigationActivity activity = (MainNavigationActivity) getActivity();
        ((Application) activity.getApplication()).setSelectedGym(gym);
        dismiss();
        activity.showSchedule();
        // The studio client follows the gym, as at sign-in.
        if (MBAuth.isLoggedIn()) {
            // The success and error callbacks both update the menu tabs, so the tabs refresh even
            // when the fetch fails.
            ClientViewDomain.fetchSubscriberClient(CredentialsManager.getInstance(activity),
                    client -> activity.updateMenuTabs(), error -> activity.updateMenuTabs());
        }
    }
}
