/*
 * Base fragment that logs the concrete subclass name when its activity is created. It also
 * inflates the navigation header layout without attaching it, logging any failure. mTracker is a
 * public field that no code in this class assigns.
 */
package com.fenvidex.phone2crm.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;

import androidx.fragment.app.Fragment;

import com.google.android.gms.analytics.Tracker;
import com.fenvidex.phone2crm.R;
import com.fenvidex.phone2crm.tools.Log;

public class BaseFragment extends Fragment {

    public Tracker mTracker;
    private static final String LOG_TAG = "BaseFragment";


    private String className = "";


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // getSimpleName gives the runtime subclass name, not "BaseFragment".
        className = getClass().getSimpleName();
        Log.hd(LOG_TAG, "onActivityCreated " + className);

        try {
            LayoutInflater inflater = getActivity().getLayoutInflater();
            // The inflated view is discarded, and a failure such as a null activity is only
            // logged.
            inflater.inflate(R.layout.nav_header_main, null);
        } catch (Exception e) {
            Log.e(LOG_TAG, "onActivityCreated: " + e.getMessage());
        }

    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }
}
