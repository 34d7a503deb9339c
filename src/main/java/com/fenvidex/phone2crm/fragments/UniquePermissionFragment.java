/*
 * A static onboarding page: it only inflates its layout, and the layout's button does the work.
 */
package com.fenvidex.phone2crm.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.fenvidex.phone2crm.R;

/**
 * Onboarding step for the device's own extra permission; its button goes to
 * OnboardingActivity.onNextBtnClick.
 */
public class UniquePermissionFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the view to the container
        // itself.
        return inflater.inflate(R.layout.fragment_unique_permission, container, false);
    }
}
