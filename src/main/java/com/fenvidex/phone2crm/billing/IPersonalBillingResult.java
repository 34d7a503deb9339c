/*
 * The callbacks a Subscriptions instance calls: the answer of a check or purchase, and the plans'
 * store details.
 */
package com.fenvidex.phone2crm.billing;

import com.android.billingclient.api.SkuDetails;

import java.util.List;

/**
 * Answers of the personal subscription: the active subscription ("" for none) and the plans' details.
 */
public interface IPersonalBillingResult {
    void onSubscriptionResult(String result);
    void onSubscriptionDetail(List<SkuDetails> skuDetailsList);
}
