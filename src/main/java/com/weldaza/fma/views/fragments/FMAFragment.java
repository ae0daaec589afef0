/*
 * Base fragment giving subclasses the app's Application; it works only while attached, since
 * getActivity() is null otherwise.
 */
package com.weldaza.fma.views.fragments;

import android.support.v4.app.Fragment;

import com.weldaza.fma.Application;

/**
 * A screen of the app.
 */
public class FMAFragment extends Fragment {

    public Application getFMAApplication() {
        return (Application) getActivity().getApplication();
    }
}
