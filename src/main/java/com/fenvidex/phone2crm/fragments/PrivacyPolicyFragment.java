/*
 * Shows privacy-policy and terms text as HTML with clickable links, plus a consent checkbox whose
 * state depends on how the screen was opened. In onStart, the link placeholders in the terms
 * string are replaced with the two addresses. A fixed color code in that string is swapped for a
 * theme color, and both texts are set as HTML. With the main-activity flag the checkbox is shown
 * checked and locked, and OK goes back; otherwise the checkbox card and next button are shown.
 */
package com.fenvidex.phone2crm.fragments;

import android.app.Activity;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;
import androidx.fragment.app.Fragment;

import com.fenvidex.phone2crm.R;
import com.fenvidex.phone2crm.tools.Utils;

public class PrivacyPolicyFragment extends Fragment {
    private static final String TAG = "PrivacyPolicyFrgm";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_privacy_policy, container, false);
    }

    @Override
    public void onStart() {
        super.onStart();
        init();
    }

    private void init() {
        View rootView = getView();
        if (rootView == null) {
            return;
        }
        TextView cbInfoTV = rootView.findViewById(R.id.policy_cb_info_tv);
        String privacyPolicyUri = "https://app.example/privacy-policy/";
        String termsUri = "https://app.example/support/terms-and-conditions/";
        String info = getString(R.string.terms_policy);
        // replaceAll reads its first argument as a regex. These placeholder names contain no
        // special characters, so every occurrence is replaced literally.
        info = info.replaceAll("URI_PRIVACY_POLICY", privacyPolicyUri);
        info = info.replaceAll("URI_TERMS_CONDITIONS", termsUri);
        // The application color is the default; when Utils.isMulti() is true, green is used
        // instead.
        int color = R.color.application_color;
        if (Utils.isMulti()) {
            color = R.color.green_color;
        }
        // Replaces that hex color in the HTML with the chosen color resource.
        info = Utils.corectColorInStr(getActivity(), info, "#65432f", color);
        setHtmlTextIntoTextView(info, cbInfoTV);
        TextView infoTV = rootView.findViewById(R.id.policy_info_tv);
        // The second text joins two string resources with a space and is also rendered as HTML.
        info = String.format("%s %s", getString(R.string.permissions_info_txt_part_one), getString(R.string.permissions_info_txt_part_two));
        setHtmlTextIntoTextView(info, infoTV);

        changeViewToCurrentActivity(rootView);
    }

    private void changeViewToCurrentActivity(@NonNull View rootView) {
        CardView cardView = rootView.findViewById(R.id.accept_cb_card_view);
        Button nextBtn = rootView.findViewById(R.id.policy_next_btn);
        Button okBtn = rootView.findViewById(R.id.policy_ok_btn);
        CheckBox policyCb = rootView.findViewById(R.id.policy_cb);
        Bundle bundle = getArguments();
        boolean fromMainActivity = false;
        if (bundle != null) {
            fromMainActivity = bundle.getBoolean("open_from_main_activity_bundle_key");
        }
        if (fromMainActivity) {
            // Checked and disabled, so the policy appears already accepted and cannot be unticked.
            policyCb.setChecked(true);
            policyCb.setEnabled(false);
            nextBtn.setVisibility(View.GONE);
            okBtn.setVisibility(View.VISIBLE);
            okBtn.setOnClickListener(okOnClickListener);
        } else {
            cardView.setVisibility(View.VISIBLE);
            nextBtn.setVisibility(View.VISIBLE);
            okBtn.setVisibility(View.GONE);
        }
    }

    private final View.OnClickListener okOnClickListener = v -> {
        View rootView = getView();
        if (rootView == null) {
            return;
        }

        ((Activity)rootView.getContext()).onBackPressed();
    };

    private void setHtmlTextIntoTextView(String info, TextView dstTV) {
        // LinkMovementMethod makes links in the HTML clickable; without it they render but do not
        // respond to taps.
        dstTV.setMovementMethod(LinkMovementMethod.getInstance());
        // The flag-taking fromHtml overload exists from API 24; older versions use the
        // single-argument form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            dstTV.setText(Html.fromHtml(info, Html.FROM_HTML_MODE_LEGACY));
        } else {
            dstTV.setText(Html.fromHtml(info));
        }
    }

}
