/*
 * Declares the operations used to talk to a CRM: logging in and testing credentials for a domain,
 * pushing contact and call data, updating a recorded call by its history id, and searching for
 * objects, IDs and events by request, field list or phone number. Every method takes an Android
 * Context. All but correctSaveSet declare Exception, so callers must handle a failure from each
 * CRM call.
 */
package com.fenvidex.phone2crm.interfaces;

import android.content.Context;

import com.fenvidex.phone2crm.structure.ContactInfo;

import org.json.JSONArray;
import org.json.JSONObject;

public interface IBaseConfig {
    String crmLogin(final Context context, final String domain, final String login, final String pass, final String accessKey) throws Exception;
    String crmTestAll(final Context context, final String domain, final String login, final String pass, final String accessKey) throws Exception;
    boolean sendDataToCrm(final Context context, final ContactInfo info, final JSONObject customFieldsValues) throws Exception;
    String createContactInCrm(final Context context, final ContactInfo info) throws Exception;
    String sendDataAboutCallToCrm(final Context context, final ContactInfo info) throws Exception;
    boolean updateDataAboutCallToCrm(final Context context, final String callHistoryId, final String agId) throws Exception;
    JSONArray searchOtherObject(final Context context, final JSONObject currRequest) throws Exception;
    JSONArray searchObjectID(final Context context, final JSONArray callFields) throws Exception;
    JSONArray searchObjectEvent(final Context context, final String num, final boolean withUA) throws Exception;
    void correctSaveSet(final Context context);
}
