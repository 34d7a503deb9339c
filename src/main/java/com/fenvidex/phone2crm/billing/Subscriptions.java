/*
 * Talks to the store's billing client in connect-then-act steps. connect starts a connection and
 * runs its action only when setup succeeds; otherwise it answers "" at once. checkSubscription
 * asks for the plans' details and the owned subscriptions. buySubscription looks up the chosen
 * plan's details and opens the purchase screen, whose outcome comes back through the builder's
 * purchase listener. Every path ends in onEndConnection, which records the answer and ends the
 * connection, so each check or purchase starts a fresh connection.
 */
package com.fenvidex.phone2crm.billing;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.fenvidex.phone2crm.tools.Log;
import com.fenvidex.phone2crm.tools.PaymentStatus;
import com.fenvidex.phone2crm.tools.Utils;

import java.util.Arrays;
import java.util.List;

/**
 * The personal subscription through the store's billing client. The answer, the active
 * subscription's SKU or "" for none, goes to the listener and sets PaymentStatus's personal flag.
 */
public class Subscriptions implements ISubscriptions {
    private static final String TAG = "Subscriptions";
    /** The plans: the tags of the paywall's radio buttons. */
    public static final List<String> SKUS = Arrays.asList("subscription_1_month", "subscription_3_months",
            "subscription_6_months", "subscription_1_year");

    private final Context context;
    private final IPersonalBillingResult listener;
    private final BillingClient billingClient;

    public Subscriptions(Context context) {
        this(context, null);
    }

    public Subscriptions(Context context, IPersonalBillingResult listener) {
        this.context = context;
        this.listener = listener;
        // The billing library requires enablePendingPurchases before build. Purchases completed in
        // the purchase screen arrive in this listener and are answered the same way as a check.
        billingClient = BillingClient.newBuilder(context).enablePendingPurchases()
                .setListener((result, purchases) -> onEndConnection(activeSku(result, purchases))).build();
    }

    @Override
    public void checkSubscription() {
        connect(() -> {
            // The details query and the purchase query run side by side; the details go only to
            // the listener, not to PaymentStatus.
            querySkuDetails(details -> {
                if (listener != null)
                    listener.onSubscriptionDetail(details);
            });
            billingClient.queryPurchasesAsync(BillingClient.SkuType.SUBS,
                    (result, purchases) -> onEndConnection(activeSku(result, purchases)));
        });
    }

    @Override
    public void buySubscription(String sku) {
        connect(() -> querySkuDetails(details -> {
            for (SkuDetails d : details) {
                // The plan must be among the details the store returned, and the purchase screen
                // needs an Activity; otherwise the answer is "" and the screen is not opened.
                if (TextUtils.equals(d.getSku(), sku) && context instanceof Activity) {
                    billingClient.launchBillingFlow((Activity) context,
                            BillingFlowParams.newBuilder().setSkuDetails(d).build());
                    return;
                }
            }
            onEndConnection("");
        }));
    }

    @Override
    public void onEndConnection(String data) {
        Log.d(TAG, "onEndConnection: " + data);
        // For example, "subscription_1_month" turns the personal plan on and "" turns it off;
        // either way the check date is set to today.
        PaymentStatus.setAllowUsePersonalPlan(!TextUtils.isEmpty(data));
        PaymentStatus.setDateSubscriptChecked(Utils.getTodayYYYYMMDD());
        if (listener != null)
            listener.onSubscriptionResult(data);
        billingClient.endConnection();
    }

    private void connect(Runnable onReady) {
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult result) {
                // Any other setup code ends in "", the same answer as having no subscription.
                if (result.getResponseCode() == BillingClient.BillingResponseCode.OK)
                    onReady.run();
                else
                    onEndConnection("");
            }

            @Override
            public void onBillingServiceDisconnected() {
                // This is only logged; nothing reconnects here, and the next call to connect
                // starts a new connection.
                Log.d(TAG, "onBillingServiceDisconnected");
            }
        });
    }

    private interface DetailsListener {
        void onDetails(List<SkuDetails> details);
    }

    private void querySkuDetails(DetailsListener detailsListener) {
        billingClient.querySkuDetailsAsync(
                SkuDetailsParams.newBuilder().setSkusList(SKUS).setType(BillingClient.SkuType.SUBS).build(),
                (result, details) -> detailsListener.onDetails(details == null ? java.util.Collections.emptyList() : details));
    }

    /** The SKU of the first purchased subscription, or "". */
    private static String activeSku(BillingResult result, List<Purchase> purchases) {
        // A failed query or a missing list means no subscription. Pending purchases are skipped
        // because only PURCHASED counts, and the purchase's first SKU is taken.
        if (result.getResponseCode() != BillingClient.BillingResponseCode.OK || purchases == null)
            return "";
        for (Purchase p : purchases) {
            if (p.getPurchaseState() == Purchase.PurchaseState.PURCHASED && !p.getSkus().isEmpty())
                return p.getSkus().get(0);
        }
        return "";
    }
}
