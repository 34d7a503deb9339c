/*
 * Shows the permissions screen with either a next button or an OK button, chosen in onStart from
 * an argument. With the main-activity flag, OK is shown and goes back; otherwise next is shown and
 * gets no listener here.
 */
package com.fenvidex.phone2crm.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.fenvidex.phone2crm.R;

public class PermissionsFragment extends Fragment {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_permissions, container, false);
    }

    @Override
    public void onStart() {
        super.onStart();
        View v = getView();
        if (v == null) {
            return;
        }

        init(v);
    }

    private void init(@NonNull View rootView) {
        Button nextBtn = rootView.findViewById(R.id.permissions_next_btn);
        Button okBtn = rootView.findViewById(R.id.permissions_ok_btn);
        Bundle bundle = getArguments();
        boolean fromMainActivity = false;
        if (bundle != null) {
            fromMainActivity = bundle.getBoolean("open_from_main_activity_bundle_key");
        }
        // getBoolean is false when the key is missing, so no arguments means the next-button
        // variant.
        if (fromMainActivity) {
            nextBtn.setVisibility(View.GONE);
            okBtn.setVisibility(View.VISIBLE);
            okBtn.setOnClickListener(okOnClickListener);
        } else {
            nextBtn.setVisibility(View.VISIBLE);
            okBtn.setVisibility(View.GONE);
        }
    }

    /**
     * Casts the view's context to Activity, so the layout must be inflated with an activity
     * context for this to work.
     */
    private final View.OnClickListener okOnClickListener = v -> {
        View rootView = getView();
        if (rootView == null) {
            return;
        }

        ((Activity)rootView.getContext()).onBackPressed();
    };
}
