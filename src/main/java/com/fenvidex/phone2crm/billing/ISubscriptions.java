/*
 * Contract for buying a subscription by SKU, checking it, and delivering result data.
 */
package com.fenvidex.phone2crm.billing;

public interface ISubscriptions {
    void buySubscription(String sku);
    void checkSubscription();
    void onEndConnection(String data);
}
