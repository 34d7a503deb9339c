/*
 * Adds the corporate answer to the personal ones, so one listener can take both.
 */
package com.fenvidex.phone2crm.billing;

/**
 * Answers of both plans: the personal subscription and the corporate key requests.
 */
public interface IBillingResult extends IPersonalBillingResult {
    void onCorporateResult(String type, String result);
}
