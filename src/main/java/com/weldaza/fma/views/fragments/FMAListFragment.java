package com.weldaza.fma.views.fragments;

import android.support.v4.app.ListFragment;

import com.weldaza.fma.Application;

/**
 * A screen of the app that shows a list.
 */
public class FMAListFragment extends ListFragment {

    /**
     * Valid only while attached, since getActivity() is null otherwise and this throws.
     */
    public Application getFMAApplication() {
        return (Application) getActivity().getApplication();
    }
}
