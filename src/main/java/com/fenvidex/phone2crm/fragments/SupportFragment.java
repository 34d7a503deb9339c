/*
 * Shows the support screen and wires its button. Each tap logs an analytics event that records
 * whether logs will be attached, read from the SEND_WITH_LOGS preference with a default of false,
 * and then opens the support request dialog from SupportRequest.
 */
package com.fenvidex.phone2crm.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.fragment.app.FragmentActivity;

import com.fenvidex.phone2crm.R;
import com.fenvidex.phone2crm.tools.Prefs;
import com.fenvidex.phone2crm.tools.SupportRequest;
import com.fenvidex.phone2crm.tools.Utils;
import com.fenvidex.phone2crm.util.Constants;

import java.util.Objects;

public class SupportFragment extends BaseFragment {

    private final String FIREBASE_KEY_ID = "Support Fragment";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.support_layout, container, false);

        // requireNonNull throws if the fragment is not attached to an activity at this point.
        Objects.requireNonNull(getActivity()).setTitle(getActivity().getResources().getString(R.string.log_email_subject));

        init(view);
        return view;
    }

    private void init(View view) {


        Button supportButton = view.findViewById(R.id.support_request_btn);
        // The preference is read on each tap, so a change made after the view was built is
        // reflected in the event.
        supportButton.setOnClickListener(view1 -> {

            Utils.firebaseAnalytics(getContext(), FIREBASE_KEY_ID, getString(R.string.support),
                    "support is attached logs: " + Prefs.getPrefsPtr().getPrefsBoolByKey(Constants.SEND_WITH_LOGS, false));

            new SupportRequest(getContext()).createSupportDialog();
        });
    }
}
