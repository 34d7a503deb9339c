/*
 * Paywall page for the corporate plan. Each onStart reads a boolean argument and calls init, which
 * wires the main button: by default it opens a purchase dialog, but when the argument is true the
 * button says Activate and opens BillingActivity with a flag asking for its corporate view. When
 * the corporate plan is already allowed, the info text shows the stored expiry value instead. The
 * purchase dialog takes a 1- or 12-month package and a user count, logs an analytics event and
 * opens the purchase page in the browser with both as query parameters.
 */
package com.fenvidex.phone2crm.fragments;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.fenvidex.phone2crm.R;
import com.fenvidex.phone2crm.activity.BillingActivity;
import com.fenvidex.phone2crm.tools.Log;
import com.fenvidex.phone2crm.tools.PaymentStatus;
import com.fenvidex.phone2crm.tools.Prefs;
import com.fenvidex.phone2crm.tools.Utils;

public class PaywallCorporateFragment extends Fragment {

    private final String TAG = "PaywallCorporateFragment";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_paywall_corporate,
                container,
                false);
    }

    @Override
    public void onStart() {
        super.onStart();
        View view = getView();

        // getView is null when no view was created, so nothing is wired.
        if (view == null) {
            return;
        }

        boolean onActivateBtnClick = false;
        Bundle bundle = getArguments();
        if (bundle != null) {
            // A missing key reads as false, leaving the default purchase button.
            onActivateBtnClick = bundle
                    .getBoolean(
                            "open_from_create_call_log_activity_bundle_key"
                    );
        }

        init(view, onActivateBtnClick);
    }

    private void init(View contentView, boolean onActivateBtnClick) {
        try {
            Button activateCorporateBtn = contentView.findViewById(R.id.free_trial_corporate_btn);
            // Default listener; it is replaced below when the page was opened from the
            // create-call-log screen.
            activateCorporateBtn.setOnClickListener(freeTrialCorporateBtnListener);

            TextView infoTV = contentView.findViewById(R.id.info_tv);

            if (onActivateBtnClick) {
                infoTV.setText(R.string.have_corp_key_tap_activate);
                activateCorporateBtn.setText(R.string.activate);
                activateCorporateBtn.setOnClickListener(activateCorporateBtnListener);
            }
            // Checked last so the expiry message overrides either info text set above; the expiry
            // value comes from the "expiredcorpdate" preference.
            if (PaymentStatus.getAllowUseCorporatePlan()) {
                String licenseBeforeExpired = Prefs
                        .getStringPrefsByKey(contentView.getContext(), "expiredcorpdate");
                infoTV.setText(
                        String.format("%s %s",
                                getResources().getString(R.string.have_corp_key_message),
                                licenseBeforeExpired));
            }
        } catch (Exception e) {
            Log.e(TAG, "init E: " + e.getMessage());
        }
    }

    /**
     * Runs on click, after the view exists; with no network it only shows a warning and opens no
     * dialog.
     */
    private final View.OnClickListener freeTrialCorporateBtnListener = view -> {
        View fragView = getView();
        if (fragView == null) {
            return;
        }

        Context context = fragView.getContext();
        if (!Utils.isOnline(context)) {
            Utils.showInforamtionAlterDialog(context,
                    R.string.warning,
                    R.string.no_internet);
            return;
        }

        // Analytics event recorded before the purchase dialog opens.
        Utils.fbAnalytics(context,
                "Paywall_Corp_Key_BuyClick",
                "", "", "", 1);
        AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.Mystyle_Dialog);
        View datePickDlg = getLayoutInflater().inflate(R.layout.dlg_corporate_plan, null);
        builder.setView(datePickDlg);

        final AlertDialog dialog = builder.create();
        dialog.show();

        initDlg(context, dialog, datePickDlg);
    };

    private void initDlg(final Context context, final AlertDialog dialog, View contentView) {
        // Reset to 1 month each time the dialog opens, so a choice from an earlier dialog does not
        // carry over.
        currTypePlan = 1;

        Button btnAccept = contentView.findViewById(R.id.btn_ok);
        Button btnCancel = contentView.findViewById(R.id.btn_cancel);
        final RadioGroup rgSubs = contentView.findViewById(R.id.rgSubs);
        final EditText edtCountUsers = contentView.findViewById(R.id.edtCountUsers);

        // The value is the package length in months: 1 or 12; any other id leaves it unchanged.
        rgSubs.setOnCheckedChangeListener((radioGroup, checkedId) -> {
            switch (checkedId) {
                case R.id.rb_1m:
                    currTypePlan = 1;
                    break;
                case R.id.rb_1y:
                    currTypePlan = 12;
                    break;
            }
        });

        btnAccept.setOnClickListener(v -> {
            String countUsersT = edtCountUsers.getText().toString();
            // Only emptiness is checked; the text is URI-encoded when placed in the URL.
            if(TextUtils.isEmpty(countUsersT)) {
                Toast.makeText(context,
                        getResources().getString(R.string.pls_enter_user),
                        Toast.LENGTH_SHORT).show();
                return;
            }

            // For example a 12-month package and "5" users give x-package=12&x-total-users=5.
            String url = "https://vendor.example/corporate/crm/buy.php?x-product=ct&x-plane-type=corporate&x-package=" +
                    currTypePlan + "&x-total-users=" + Uri.encode(countUsersT);
            Utils.fbAnalytics(context,
                    "Paywall_Corp_Key_BuyStart",
                    "", "", "" + currTypePlan, 1);
            Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            startActivity(browserIntent);

            // The dialog closes after the browser is launched.
            dialog.cancel();
        });

        btnCancel.setOnClickListener(v -> dialog.cancel());

    }

    /**
     * Shared between the radio listener and the accept button of the open dialog.
     */
    private int currTypePlan = 1;

    private final View.OnClickListener activateCorporateBtnListener = view -> {
        View fragView = getView();
        if (fragView == null) {
            return;
        }

        Context context = fragView.getContext();
        // The flag tells BillingActivity to open its corporate page.
        Intent intent = new Intent(context, BillingActivity.class);
        intent.putExtra("is_open_corporate_fragment", true);
        context.startActivity(intent);
    };
}
