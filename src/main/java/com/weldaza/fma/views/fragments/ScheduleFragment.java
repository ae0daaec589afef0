/*
 * On every resume, titles the activity with the selected gym and asks the location service for
 * that gym's classes from now to seven days ahead, then lists each as two lines, name and start
 * date with time. A tapped class is copied into a ClassData and opened as the class detail
 * fragment on the main activity's stack. A failed load shows the connection error dialog and
 * leaves the list as it was.
 */
package com.weldaza.fma.views.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.galrelor.data.services.http.services.MbDataService;
import com.galrelor.domain.FavoriteClass;
import com.weldaza.fma.R;
import com.weldaza.fma.model.ClassData;
import com.weldaza.fma.model.Gym;
import com.weldaza.fma.util.DateFormatHelper;
import com.weldaza.fma.util.DialogHelper;
import com.weldaza.fma.util.NavigationActivityHelper;
import com.weldaza.fma.views.MainNavigationActivity;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;

/**
 * The first screen: this week's classes at the selected gym; a class opens its screen.
 */
public class ScheduleFragment extends FMAListFragment {

    private DialogHelper dialogHelper;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Created here, before onResume runs, because the error callback uses it; the default list
        // layout comes from super.
        dialogHelper = new DialogHelper(getActivity());
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
        Gym gym = getFMAApplication().getSelectedGym();
        getActivity().setTitle(gym.getName());
        Calendar end = Calendar.getInstance();
        // Adding to DAY_OF_YEAR rolls into the next month or year: 28 December plus 7 gives 4
        // January.
        end.add(Calendar.DAY_OF_YEAR, 7);
        MbDataService.getServiceInstance().loadLocationService().getClassesForSpecificLocation(gym.getSiteId(), gym.getSiteLocationId(),
                Calendar.getInstance(), end, new Response.Listener<FavoriteClass[]>() {
                    @Override
                    public void onResponse(FavoriteClass[] classes) {
                        // The response may arrive after the fragment is detached, when
                        // getActivity() is null; the adapter is then skipped.
                        if (getActivity() != null) {
                            setListAdapter(new ArrayAdapter<FavoriteClass>(getActivity(), android.R.layout.simple_list_item_2,
                                    android.R.id.text1, Arrays.asList(classes)) {
                                @Override
                                public View getView(int position, View convertView, ViewGroup parent) {
                                    // super reuses convertView when the list offers one, so only
                                    // the texts need resetting.
                                    View row = super.getView(position, convertView, parent);
                                    // The date part uses the default locale, giving for example
                                    // "Mon 3 Jun" followed by the start time.
                                    FavoriteClass item = getItem(position);
                                    ((TextView) row.findViewById(android.R.id.text1)).setText(item.getName());
                                    ((TextView) row.findViewById(android.R.id.text2)).setText(new SimpleDateFormat("EEE d MMM").format(item.getStartDateTime())
                                            + "  " + DateFormatHelper.getSupportedTimeFormatter().format(item.getStartDateTime()));
                                    return row;
                                }
                            });
                        }
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        dialogHelper.showConnectionErrorDialog();
                    }
                });
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        ClassData classData = new ClassData();
        // Rows hold FavoriteClass objects, since the adapter is built from the service's array.
        classData.updateClassData((FavoriteClass) l.getItemAtPosition(position));
        ((MainNavigationActivity) getActivity()).addFragmentToStack(NavigationActivityHelper.getScheduleClassDetailFragment(classData));
    }
}
