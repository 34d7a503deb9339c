/*
 * Lets the user pick a personal subscription from two radio groups and starts the purchase through
 * Subscriptions, acting as its IPersonalBillingResult callback. Each start finds the views and
 * links the groups so that a choice in one clears the other. It also asks Subscriptions to check
 * for an existing subscription. A non-empty result in onSubscriptionResult hides the choices and
 * shows a have-subscription message; onSubscriptionDetail only logs product ids and prices.
 */
package com.fenvidex.phone2crm.fragments;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.android.billingclient.api.SkuDetails;
import com.fenvidex.phone2crm.R;
import com.fenvidex.phone2crm.billing.IPersonalBillingResult;
import com.fenvidex.phone2crm.billing.Subscriptions;
import com.fenvidex.phone2crm.tools.Log;
import com.fenvidex.phone2crm.tools.Utils;

import java.util.List;

public class PaywallPersonalFragment extends Fragment implements IPersonalBillingResult {
    private static final String TAG = "PaywallPersonalFragment";

    /**
     * Made visible when a purchase starts, and hidden again in onSubscriptionResult.
     */
    private ProgressBar personalPb;
    private RadioGroup rg_1m6m;
    private RadioGroup rg_3m1y;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_paywall_personal, container, false);
    }

    @Override
    public void onStart() {
        super.onStart();
        View rootView = getView();
        if (rootView == null) {
            return;
        }
        init(rootView);
    }

    private void init(@NonNull View rootView) {
        personalPb = rootView.findViewById(R.id.personal_pb);
        rg_1m6m = rootView.findViewById(R.id.rg_1m6m);
        rg_3m1y = rootView.findViewById(R.id.rg_3m1y);
        rg_1m6m.setOnCheckedChangeListener(listenerFor1m6mRg);
        rg_3m1y.setOnCheckedChangeListener(listenerFor3m1yRg);
        // A new Subscriptions object is created here and again on each purchase click; each one
        // reports back to this fragment.
        Subscriptions subscriptions = new Subscriptions(rootView.getContext(), this);
        subscriptions.checkSubscription();
        Button freeTrialBtn = rootView.findViewById(R.id.free_trial_personal_btn);
        freeTrialBtn.setOnClickListener(freeTrialPersonalBtnListener);
    }

    private final View.OnClickListener freeTrialPersonalBtnListener = v -> {
        View rootView = getView();
        if (rootView == null) {
            return;
        }

        Context context = rootView.getContext();
        if (!Utils.isOnline(context)) {
            Utils.showInforamtionAlterDialog(context, R.string.warning, R.string.no_internet);
            return;
        }
        // The group listeners keep at most one group checked, so the id comes from whichever group
        // is checked; -1 means nothing is checked in that group. Example: 1m6m gives -1 and 3m1y
        // gives an id, so n is the 3m1y id.
        int selectedId1m6m = rg_1m6m.getCheckedRadioButtonId();
        int selectedId3m1y = rg_3m1y.getCheckedRadioButtonId();
        int n = selectedId1m6m == -1 ? selectedId3m1y : selectedId1m6m;
        RadioButton r = rootView.findViewById(n);
        // The radio button's tag holds the product id, which is passed to the purchase and to the
        // analytics event.
        String productId = r.getTag().toString();
        personalPb.setVisibility(View.VISIBLE);
        Subscriptions subscriptions = new Subscriptions(context, this);
        subscriptions.buySubscription(productId);
        Utils.fbAnalytics(context, "Paywall_Subscript_Clicked", "", "", productId, 1);
    };

    private final RadioGroup.OnCheckedChangeListener listenerFor1m6mRg = new RadioGroup.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(RadioGroup group, int checkedId) {
            // clearCheck reports -1. Ignoring -1 stops a group that was just cleared from clearing
            // its partner in turn.
            if (checkedId != -1) {
                // The other group's listener is detached before clearCheck so that clearing does
                // not fire it; it is reattached right after.
                rg_3m1y.setOnCheckedChangeListener(null);
                rg_3m1y.clearCheck();
                rg_3m1y.setOnCheckedChangeListener(listenerFor3m1yRg);
            }
        }
    };

    private final RadioGroup.OnCheckedChangeListener listenerFor3m1yRg = new RadioGroup.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(RadioGroup group, int checkedId) {
            // Mirrors the 1m6m listener: a real selection here clears 1m6m with its listener
            // detached during the clear.
            if (checkedId != -1) {
                rg_1m6m.setOnCheckedChangeListener(null);
                rg_1m6m.clearCheck();
                rg_1m6m.setOnCheckedChangeListener(listenerFor1m6mRg);
            }
        }
    };






    // ------------------------ IPersonalBillingResult interface implemantation ------------------------
    @Override
    public void onSubscriptionResult(String result) {
        try {
            // Progress is hidden on every result. An empty result means no subscription, so the
            // choices stay visible.
            personalPb.setVisibility(View.GONE);
            if (TextUtils.isEmpty(result)) {
                return;
            }
            View rootView = getView();
            if (rootView == null) {
                return;
            }
            String msg = String.format("%s", getResources().getString(R.string.have_subscription_message));
            LinearLayout ll = rootView.findViewById(R.id.rg_linear);
            ll.setVisibility(View.GONE);
            TextView tv = rootView.findViewById(R.id.info_tv);
            tv.setVisibility(View.VISIBLE);
            tv.setText(msg);
        } catch (Exception e) {
            // Failures while updating the views, such as resource lookups after the fragment has
            // detached, are logged rather than thrown back into the billing callback.
            Log.e(TAG, "onSubscriptionResult: " + e.getMessage());
        }
    }

    @Override
    public void onSubscriptionDetail(List<SkuDetails> skuDetailsList) {
        Log.hd(TAG, "onSubscriptionDetail : "  + skuDetailsList);
        // A null list is only logged; each entry logs its product id and price.
        if (skuDetailsList != null) {
            for(SkuDetails skuDetails : skuDetailsList) {
                Log.he(TAG, String.format("sku %s price %s", skuDetails.getSku(), skuDetails.getPrice()));
            }
        }
    }
}
