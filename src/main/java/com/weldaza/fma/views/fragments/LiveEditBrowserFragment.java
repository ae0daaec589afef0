/*
 * Keeps a URL in the fragment arguments and shows it in a WebView with JavaScript on; getFragment
 * first appends class, schedule and client query parameters to the gym's base URL.
 */
package com.weldaza.fma.views.fragments;

import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.weldaza.fma.model.GymLiveEdit;

/**
 * A page of the gym's own web site (its web store or its booking page) inside the app.
 */
public class LiveEditBrowserFragment extends FMAFragment {

    public static final String ARG_URL = "LiveEditBrowserFragment.ARG_URL";

    /** The gym's booking page for the class and the client. */
    public static LiveEditBrowserFragment getFragment(GymLiveEdit liveEdit, int classId, int scheduleId, String clientId) {
        // Uri.Builder encodes the values and keeps any query already present; a URL ending in
        // /book with classId 12, scheduleId 34 and clientId "56" becomes
        // /book?classId=12&scheduleId=34&clientId=56.
        return newInstance(Uri.parse(liveEdit.getUrl()).buildUpon().appendQueryParameter("classId", String.valueOf(classId))
                .appendQueryParameter("scheduleId", String.valueOf(scheduleId)).appendQueryParameter("clientId", clientId).toString());
    }

    public static LiveEditBrowserFragment newInstance(String url) {
        LiveEditBrowserFragment fragment = new LiveEditBrowserFragment();
        Bundle args = new Bundle();
        // The URL goes into arguments, so it survives the fragment being recreated.
        args.putString(ARG_URL, url);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        WebView webView = new WebView(getActivity());
        webView.getSettings().setJavaScriptEnabled(true);
        // A plain WebViewClient keeps link navigation inside this WebView instead of handing links
        // to an outside browser.
        webView.setWebViewClient(new WebViewClient());
        webView.loadUrl(getArguments().getString(ARG_URL));
        return webView;
    }
}
