/*
 * Contract for checking corporate keys, requesting trial keys, and delivering each result tagged
 * with its request type.
 */
package com.fenvidex.phone2crm.billing;

public interface ICorporate {
    void checkCorporateKey(String corpKey, String phoneEmail);
    void generateTrialKey(String phoneEmail, int expiredDays, String displayName, String companyName, String countUsers, String stateValue);
    void onEndConnection(String type, String data);
}
