package com.fenvidex.phone2crm.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.fenvidex.phone2crm.R;
import com.fenvidex.phone2crm.tools.Log;

/**
 * Shows the allow-popup layout inflated into its container. Its only other behaviour is a debug
 * log on view creation and an onStart that just calls super.
 */
public class AllowPopupFragment extends Fragment
{
    private static final String TAG = "AllowPopupFr";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d(TAG, "onCreateView");
        return inflater.inflate(R.layout.fragment_allow_popup, container, false);
    }

    @Override
    public void onStart() {
        super.onStart();
    }
}
