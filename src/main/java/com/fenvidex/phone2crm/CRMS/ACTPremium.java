/*
 * Connects the app's CRM interface to a REST CRM and drives the edit-call form for it. Most
 * interface methods hand off to a worker that builds JSON, calls requestToActPremCrm and maps 401,
 * 400 and 500 replies to ErrorLog entries. requestToActPremCrm first trades Basic credentials and
 * a database name for a bearer token, then makes the real call and may attach a note. The login
 * path uses the credentials it is given and stores them only after a 200; every other call reads
 * them from CrmData each time. afterConfigureInflateView fills the form from the configure JSON
 * reached through getItemConfigureJson and setValue, configureView's listeners and saveDataToJson
 * write it back, and the form-based sendCallToACTPremiumCrm reads those keys to build the activity
 * and its recurrence.
 */
package com.fenvidex.phone2crm.CRMS;

import android.content.Context;
import android.text.TextUtils;
import android.util.Base64;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.fenvidex.phone2crm.CrmData;
import com.fenvidex.phone2crm.R;
import com.fenvidex.phone2crm.interfaces.IBaseConfig;
import com.fenvidex.phone2crm.structure.ContactInfo;
import com.fenvidex.phone2crm.tools.EntityBaseConfig;
import com.fenvidex.phone2crm.tools.ErrorLog;
import com.fenvidex.phone2crm.tools.Log;
import com.fenvidex.phone2crm.tools.RestClient;
import com.fenvidex.phone2crm.tools.Utils;
import com.fenvidex.phone2crm.util.DateTimeUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps no form state in its own fields. It works through the inherited mainParentView, context
 * and configure JSON, so the view methods below can only run once the form has been inflated into
 * mainParentView.
 */
public class ACTPremium extends EntityBaseConfig implements IBaseConfig {
    /**
     * getActPremCrmApiUrl appends this directly to the database segment with no slash in between,
     * so database db gives a last segment of db-api followed by act.web.api/. Every request path,
     * such as authorize or api/contacts, is then added after the trailing slash.
     */
    public final String ACT_PREM_API_URL = "-api/act.web.api/";
    private final String LOG_TAG = "Configure";


    /**
     * Only the default locale's language is checked. For ja both display patterns are replaced,
     * and the time pattern is the one afterConfigureInflateView later reads through getTimeFormat.
     * Other locales keep the inherited patterns.
     */
    public ACTPremium(Context context) {
        super(context);
        if (Locale.getDefault().getLanguage().equalsIgnoreCase("ja")) { //japanese
            setDateFormat("yyyy\u5e74 MM\u6708 dd\u65e5");
            setTimeFormat("HH\u6642 mm\u5206");
        }
    }

    /**
     * baseLogin becomes baseUrl in requestToActPremCrm and secret_key becomes the database-name
     * header. The result is the text ok after a 200 authorize reply and an empty string otherwise.
     */
    @Override
    public String crmLogin(Context context, String baseLogin, String userLogin, String password, String secret_key) throws Exception {
        return actpremCrmLogin(context, userLogin, password, baseLogin, secret_key);
    }

    @Override
    public void correctSaveSet(Context context) {
        Utils.corectSaveSets(context);
    }

    /**
     * Quick path that needs no form input. The result is the new activity id, the kind of id the
     * api/activities/{id} read and update below take, or an empty string on any failure.
     */
    @Override
    public String sendDataAboutCallToCrm(Context context, ContactInfo contactInfo) throws Exception {
        return sendCallToACTPremiumCrm(context, contactInfo);
    }

    /**
     * Form-based path. The result is true only when the activity or series was created with a 201.
     */
    @Override
    public boolean sendDataToCrm(Context context, ContactInfo contactInfo, JSONObject jsonObject) throws Exception {
        // Cleared first, so that after this call ErrorLog holds only what this call and its worker
        // set.
        ErrorLog.clear();
        if (jsonObject == null) {
            Log.e(LOG_TAG, "sendDataToCrm: Empty JSON");
            ErrorLog.set(0, "Empty JSON", "", "");
            return false;
        }
        // optString gives an empty string for a missing key, so a missing and an empty
        // typeDataSend both fall to the error below. Any other value takes the form-based path,
        // whatever that value is.
        if (!TextUtils.isEmpty(jsonObject.optString("typeDataSend"))) {
            return sendCallToACTPremiumCrm(context, contactInfo, jsonObject);
        }
        Log.e(LOG_TAG, "sendDataToCrm: Unkn TypeDataSend");
        ErrorLog.set(0, "Unkn TypeDataSend", "", "");
        return false;
    }

    /**
     * The result is JSON text with name and id on success, and an empty string otherwise.
     */
    @Override
    public String createContactInCrm(Context context, ContactInfo contactInfo) throws Exception {
        return createContactInACTPremiumCrm(context, contactInfo);
    }

    /**
     * s may be a phone number or a name, and the worker picks the fields to search from it. null
     * comes back when nothing matched.
     */
    @Override
    public JSONArray searchObjectEvent(Context context, String s, boolean b) throws Exception {
        return getContactFromACTPremiumCrmByNameAndPhone(context, s);
    }

    /**
     * incomePhones is an array of objects, each with Id and Type keys. Each Id is fetched as one
     * contact, and null comes back when none could be read.
     */
    @Override
    public JSONArray searchObjectID(Context context, JSONArray incomePhones) throws Exception {
        return getContactFromACTEssentialCrmById(context, incomePhones);
    }

    /**
     * details is merged into the stored activity details by the worker. false covers both a
     * missing password and any failed step.
     */
    @Override
    public boolean updateDataAboutCallToCrm(Context context, String CrmCallId, String details) throws Exception {
        return updateDataAboutCallById(context, CrmCallId, details);
    }

    public String corectWithClearHttp(String baseUrl) {
        return baseUrl.trim().toLowerCase().replaceFirst("^http[s]?://", "");
    }

    private String[] getActPremCrmUrlAndUserBase(String runUrl) {
        String[] url = new String[2];
        url[0] = "";
        url[1] = "";
        String crmUrl = corectWithClearHttp(runUrl.trim());
        if (crmUrl.endsWith("/")) {
            crmUrl = crmUrl.substring(0, crmUrl.length() - 1).trim();
        }
        int delimer = crmUrl.indexOf("/");
        // A URL with no path, such as srv, or srv/ once its slash is cut, has no database segment.
        // It gives null here, which makes getActPremCrmApiUrl and then requestToActPremCrm return
        // null.
        if (delimer == -1) {
            return null;
        }
        url[0] = "https://" + crmUrl.substring(0, delimer).trim();
        url[1] = crmUrl.substring(delimer + 1, crmUrl.length()).trim();
        return url;
    }


    /**
     * Authorize-only check. On any code other than 200, the reply body must be JSON with an
     * exceptionMessage key. Otherwise getString throws into the catch, which only logs, and no
     * ErrorLog entry is made. The result is an empty string in every case but 200, including a
     * null reply.
     */
    public String actpremCrmLogin(Context context, String userLogin, String password, String baseLogin, String secret_key) throws Exception {
        String crmID = "";
        try {
            String[] responce = requestToActPremCrm(context, userLogin, password, baseLogin, secret_key, 1, "", "", null, "", true);
            if (responce == null) {
                return "";
            }
            if (responce[0].equalsIgnoreCase("200")) {
                Log.d(LOG_TAG, "actpremCrmLogin; SUCC: ", 1);
                // This class stores the account nowhere else, so a failed login leaves the CrmData
                // values that the other calls read as they were.
                CrmData.saveCrmAccountInfo(baseLogin, userLogin, password, "", secret_key, false);
                return responce[1];
            }
            final JSONObject jRecieve = new JSONObject(responce[1]);
            final String exceptionMessage = jRecieve.getString("exceptionMessage");
            // For 401, a second ErrorLog.set follows the general login message when the server
            // reports a missing database, and this one names the secret_key field instead.
            if (responce[0].equalsIgnoreCase("401")) {
                ErrorLog.set(Integer.parseInt(responce[0]), context.getString(R.string.invalid_login_or_passw), "");
                if (exceptionMessage.contains("not find any database named")) {
                    ErrorLog.set(Integer.parseInt(responce[0]), context.getString(R.string.invalid_data_base), "", "secret_key");
                }
            }
            if (responce[0].equalsIgnoreCase("400")) {
                ErrorLog.set(Integer.parseInt(responce[0]), context.getString(R.string.bad_request), "");
            }
            if (responce[0].equalsIgnoreCase("500")) {
                ErrorLog.set(Integer.parseInt(responce[0]), context.getString(R.string.unexpected_error), "");
            }
        } catch (Exception e) {
            Log.e(LOG_TAG, "actpremCrmLogin; E: " + e.getMessage(), 1);
        }
        return crmID;
    }

    /**
     * Creates a contact from the call's name, number and company.
     */
    public String createContactInACTPremiumCrm(Context context, ContactInfo contactInfo) throws Exception {
        // The description goes in as details. After a 201, requestToActPremCrm therefore also
        // posts it as a note and returns the note reply instead of the contact reply. With an
        // empty description, the contact reply itself comes back.
        String queryParametrs = contactInfo.description;
        JSONObject json = new JSONObject();
        json.put("firstName", contactInfo.firstName);
        json.put("lastName", contactInfo.lastName);
        json.put("businessPhone", contactInfo.number);
        json.put("company", contactInfo.company);
        Log.d(LOG_TAG, "createContactInACTPremiumCrm; send to crm: json.toString()", 1);
        try {
            // Request type 3 to api/contacts with the four fields as body and no query parameters.
            String[] responce = requestToActPremCrm(context,
                    CrmData.getCrmUserName(), CrmData.getCrmPassword(), CrmData.getCrmUrl(), CrmData.getCrmSecurityKey(), 3, "api/contacts", queryParametrs, json, "", false);
            if (responce == null) {
                return "";
            }
            if (responce != null && responce[0].equalsIgnoreCase("201")) {
                Log.d(LOG_TAG, "createContactInACTPremiumCrm; SUCC res = " + responce[1], 1);
                // This shape matches the note body, whose contacts array carries the new contact's
                // id, so after a note this try reads that id. A reply without the array gives null
                // from optJSONArray, and the resulting exception falls through to the
                // single-object try.
                try {//response holds an array of contacts
                    JSONObject jsonResponce = new JSONObject(responce[1]);
                    jsonResponce = jsonResponce.optJSONArray("contacts").getJSONObject(0);
                    String contactId = jsonResponce.getString("id");
                    if (contactId != null) {
                        JSONObject sendJSON = new JSONObject();
                        // First and last name are joined by a space and trimmed, so a contact with
                        // only a first name gets no trailing space.
                        sendJSON.put("name", (contactInfo.firstName + " " + contactInfo.lastName).trim());
                        sendJSON.put("id", contactId);
                        return sendJSON.toString();
                    }
                } catch (Exception e) {

                }

                // Reached only when the first try threw. The top-level id of a plain contact reply
                // is read instead. If this also fails, the method ends with an empty string.
                try {//response holds a single object
                    JSONObject jsonResponce = new JSONObject(responce[1]);
                    String contactId = jsonResponce.getString("id");
                    if (contactId != null) {
                        JSONObject sendJSON = new JSONObject();
                        sendJSON.put("name", (contactInfo.firstName + " " + contactInfo.lastName).trim());
                        sendJSON.put("id", contactId);
                        return sendJSON.toString();
                    }
                } catch (Exception e) {
                    Log.d(LOG_TAG, "createContactInACTPremiumCrm; response E: " + e.getMessage(), 5);
                }
            } else {
                // A null reply has already returned above, so here responce holds some code other
                // than 201. Only 401, 400 and 500 set an ErrorLog entry, and any other code leaves
                // ErrorLog untouched.
                if (responce[0].equalsIgnoreCase("401")) {
                    ErrorLog.set(Integer.parseInt(responce[0]), context.getString(R.string.invalid_password), "");
                }
                if (responce[0].equalsIgnoreCase("400")) {
                    ErrorLog.set(Integer.parseInt(responce[0]), context.getString(R.string.bad_request), "");
                }
                if (responce[0].equalsIgnoreCase("500")) {
                    ErrorLog.set(Integer.parseInt(responce[0]), context.getString(R.string.unexpected_error), "");
                }
            }
        } catch (Exception e) {
            Log.d(LOG_TAG, "createContactInACTPremiumCrm; response E: " + e.getMessage(), 5);
        }
        return "";
    }


    /**
     * Sends one request per field. When Utils.isDigitOnly accepts the text with plus signs
     * removed, the search covers businessPhone, mobilePhone and homePhone; otherwise it covers
     * firstName and lastName. Matches from all requests are appended in order without removing
     * duplicates, so a contact hit in two fields appears twice.
     */
    public JSONArray getContactFromACTPremiumCrmByNameAndPhone(Context context, String phoneNumberFromRequest) throws Exception {
        String isValidNumber = phoneNumberFromRequest.replace("+", "");
        String[] keyFound;
        if (Utils.isDigitOnly(isValidNumber)) {
            keyFound = new String[]{"businessPhone", "mobilePhone", "homePhone"};
        } else {
            keyFound = new String[]{"firstName", "lastName"};
        }
        JSONObject jSend = new JSONObject();
        JSONArray crmIdPhones = new JSONArray();
        Log.d(LOG_TAG, "getContactFromACTPremiumCrmByNameAndPhone; send to crm: " + jSend.toString(), 1);
        // single quotes are doubled so the value stays inside the OData string literal
        String filterValue = phoneNumberFromRequest.replace("'", "''");
        for (int i = 0; i < keyFound.length; i++) {
            try {
                // Two lines in the name:value form that requestToActPremCrm turns into query
                // parameters: $filter with a contains test on the current field, and $select for
                // the four fields read below. A search text holding a colon is cut at that colon,
                // because each line is split on every colon.
                String requestParams = "$filter:(contains(" + keyFound[i] + ",'" + filterValue + "'))\n$select:firstName,lastName,id,businessPhone";
                String[] responce = requestToActPremCrm(context,
                        CrmData.getCrmUserName(), CrmData.getCrmPassword(), CrmData.getCrmUrl(), CrmData.getCrmSecurityKey(), 1, "api/contacts", "", null, requestParams, false);
                // The reply is parsed as a top-level JSON array. Each element becomes one result
                // entry, even when some of its fields are missing.
                if (responce != null && responce[0].equalsIgnoreCase("200")) {
                    Log.d(LOG_TAG, "getContactFromACTPremiumCrmByNameAndPhone; SUCC", 1);
                    final JSONArray jArrayRecieve = new JSONArray(responce[1]);
                    for (int z = 0; z < jArrayRecieve.length(); z++) {
                        JSONObject jRecieve = jArrayRecieve.getJSONObject(z);
                        JSONObject sendJSON = new JSONObject();
                        jRecieve = jArrayRecieve.getJSONObject(z);
                        // id stays null when absent, and the "" + id below then stores the text
                        // null as Id. Name and phone fall back to empty strings.
                        String id = null;
                        try {
                            id = jRecieve.getString("id");
                        } catch (Exception e) {
                            Log.e(LOG_TAG, "getContactFromACTEssentialCrmById; id E: " + e.getMessage(), 1);
                        }
                        String firstName = "";
                        try {
                            firstName = jRecieve.getString("firstName");
                        } catch (JSONException e) {
                            Log.e(LOG_TAG, "getContactFromACTEssentialCrmById; firstName E: " + e.getMessage(), 1);
                        }
                        String lastName = "";
                        try {
                            lastName = jRecieve.getString("lastName");
                        } catch (JSONException e) {
                            Log.e(LOG_TAG, "getContactFromACTEssentialCrmById; lastName E: " + e.getMessage(), 1);
                        }
                        String businessPhone = "";
                        try {
                            businessPhone = jRecieve.getString("businessPhone");
                        } catch (JSONException e) {
                            Log.e(LOG_TAG, "getContactFromACTEssentialCrmById; businessPhone E: " + e.getMessage(), 1);
                        }
                        // Each result uses Name, Id, Phone and attributes.type set to Contacts,
                        // the same shape getContactFromACTEssentialCrmById builds. JSONObject.put
                        // returns its object, so attributes receives the filled object.
                        sendJSON.put("Name", (firstName + " " + lastName).trim());
                        sendJSON.put("Id", "" + id);
                        sendJSON.put("Phone", businessPhone);
                        JSONObject attribut = new JSONObject();
                        sendJSON.put("attributes", attribut.put("type", "Contacts"));
                        crmIdPhones.put(crmIdPhones.length(), sendJSON);
                    }
                } else {
                    // A failed field search only records its status. The loop goes on with the
                    // next field and keeps the matches gathered so far, and an exception in one
                    // field is handled the same way by the catch below.
                    if (responce[0].equalsIgnoreCase("401")) {
                        ErrorLog.set(Integer.parseInt(responce[0]), context.getString(R.string.invalid_password), "");
                    }
                    if (responce[0].equalsIgnoreCase("400")) {
                        ErrorLog.set(Integer.parseInt(responce[0]), context.getString(R.string.bad_request), "");
                    }
                    if (responce[0].equalsIgnoreCase("500")) {
                        ErrorLog.set(Integer.parseInt(responce[0]), context.getString(R.string.unexpected_error), "");
                    }
                }
            } catch (Exception e) {
                Log.e(LOG_TAG, "getContactFromACTPremiumCrmByNameAndPhone(); response E: " + e.getMessage(), 5);
            }

        }
        // null, not an empty array, signals that nothing matched.
        return (crmIdPhones.length() > 0) ? crmIdPhones : null;
    }

    /**
     * Looks up each given Id with its own request to api/contacts/{Id}. Every entry needs Id and
     * Type keys, because they are read outside the try: a missing key ends the whole method with
     * JSONException and drops the matches already found. The Id in each result is the requested
     * one, not one read from the reply.
     */
    private JSONArray getContactFromACTEssentialCrmById(Context context, JSONArray jArray) throws Exception {
        JSONObject jSend = new JSONObject();
        JSONArray crmIdPhones = new JSONArray();
        String param;
        String id = "";
        final int length = jArray.length();
        // An empty input array skips all requests and returns null.
        if (length != 0) {
            for (int i = 0; i < length; i++) {
                id = jArray.getJSONObject(i).getString("Id");
                String type = jArray.getJSONObject(i).getString("Type");
                param = "api/contacts/" + id;
                Log.d(LOG_TAG, "getContactFromACTEssentialCrmById; send to crm: " + jSend.toString(), 1);
                try {
                    // Request type 1 with no body, details or query.
                    String[] responce = requestToActPremCrm(context,
                            CrmData.getCrmUserName(), CrmData.getCrmPassword(), CrmData.getCrmUrl(), CrmData.getCrmSecurityKey(), 1, param, "", null, "", false);
                    if (responce != null && responce[0].equalsIgnoreCase("200")) {
                        Log.d(LOG_TAG, "getContactFromACTEssentialCrmById; SUCC", 1);
                        // Here the reply is a single contact object, unlike the array the name and
                        // phone search reads.
                        final JSONObject jRecieve = new JSONObject(responce[1]);
                        try {
                            JSONObject sendJSON = new JSONObject();
                            String firstName = "";
                            try {
                                firstName = jRecieve.getString("firstName");
                            } catch (JSONException e) {
                                Log.e(LOG_TAG, "getContactFromACTEssentialCrmById; firstName E: " + e.getMessage(), 1);
                            }
                            String lastName = "";
                            try {
                                lastName = jRecieve.getString("lastName");
                            } catch (JSONException e) {
                                Log.e(LOG_TAG, "getContactFromACTEssentialCrmById; lastName E: " + e.getMessage(), 1);
                            }
                            String businessPhone = "";
                            try {
                                businessPhone = jRecieve.getString("businessPhone");
                            } catch (JSONException e) {
                                Log.e(LOG_TAG, "getContactFromACTEssentialCrmById; businessPhone E: " + e.getMessage(), 1);
                            }
                            sendJSON.put("Name", (firstName + " " + lastName).trim());
                            sendJSON.put("Id", "" + id);
                            sendJSON.put("Phone", businessPhone);
                            JSONObject attribut = new JSONObject();
                            sendJSON.put("attributes", attribut.put("type", "Contacts"));

                            crmIdPhones.put(crmIdPhones.length(), sendJSON);
                        } catch (Exception e) {
                            Log.e(LOG_TAG, "getContactFromACTEssentialCrmById; response E: " + e.getMessage(), 4);
                        }
                    } else {
                        if (responce[0].equalsIgnoreCase("401")) {
                            // On this lookup a 401 is reported with the invalidApiKey text, not
                            // the invalid_password text used by the search and create calls.
                            ErrorLog.set(Integer.parseInt(responce[0]), context.getString(R.string.invalidApiKey), "");
                        }
                        if (responce[0].equalsIgnoreCase("400")) {
                            ErrorLog.set(Integer.parseInt(responce[0]), context.getString(R.string.bad_request), "");
                        }
                        if (responce[0].equalsIgnoreCase("500")) {
                            ErrorLog.set(Integer.parseInt(responce[0]), context.getString(R.string.unexpected_error), "");
                        }
                    }
                } catch (Exception e) {
                    Log.d(LOG_TAG, "getContactFromACTEssentialCrmById; response E: " + e.getMessage(), 4);
                }
            }
        }
        return (crmIdPhones.length() > 0) ? crmIdPhones : null;
    }

    /**
     * Builds a Call activity from the call record alone. The start is contactInfo.date in
     * milliseconds and the end adds duration in seconds, so a 90-second call ends 90000 ms after
     * its start. The activity is linked to one contact by crmId and display name and posted to
     * api/activities. Its id comes back on 201; otherwise the result is an empty string.
     */
    private String sendCallToACTPremiumCrm(Context context, ContactInfo contactInfo)//simple
            throws Exception {
        JSONArray jcontacts = new JSONArray();
        Calendar _calendar = Calendar.getInstance();
        SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");
        SimpleDateFormat sdfShort = new SimpleDateFormat("HH:mm");
        SimpleDateFormat sdf_s = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        // The pattern writes a literal Z, so the formatter is set to UTC to make the text a real
        // UTC time. With the device zone, the same instant would carry the local clock time under
        // a Z.
        sdf_s.setTimeZone(TimeZone.getTimeZone("UTC"));
        Log.d("sendCallToACTPremiumCrm Time zone", "=" + _calendar.getTimeZone().getDisplayName());
        long d = contactInfo.date;
        long d2 = d + (contactInfo.duration * 1000L);
        long duration = contactInfo.duration;

        String start_date = sdf_s.format(new Date(d));
        String end_date = sdf_s.format(new Date(d2));

        final String simpleSubj = getDataSendTitle(context, "Call", contactInfo);
        JSONObject jCall = new JSONObject();
        jCall.put("activityTypeName", "Call");
        jCall.put("subject", simpleSubj);
        // Utils.changeDescription adds the placeholder text for a later audio file to the
        // description. getDataAboutCallById passes the same resource string to
        // Utils.modifyDescription when the call is updated, which ties the two steps together.
        final String simpleDetails = Utils.changeDescription(contactInfo.description, " \n " + context.getString(R.string.audio_file_add_later));
        jCall.put("details", simpleDetails);
        jCall.put("startTime", start_date);
        jCall.put("endTime", end_date);

        JSONObject jContactAdd = new JSONObject();
        jContactAdd.put("id", contactInfo.crmId);
        jContactAdd.put("displayName", contactInfo.name);
        jcontacts.put(jcontacts.length(), jContactAdd);

        jCall.put("contacts", jcontacts);

        Log.d(LOG_TAG, "sendCallToACTPremiumCrm; Simple >> send to crm: " + jCall.toString(), 1);
        try {
            // Details are empty here, so requestToActPremCrm posts no note and the reply is the
            // activity itself, whose id is read below.
            String[] responce = requestToActPremCrm(context,
                    CrmData.getCrmUserName(), CrmData.getCrmPassword(), CrmData.getCrmUrl(), CrmData.getCrmSecurityKey(), 3, "api/activities", "", jCall, "", false);
            if (responce != null && responce[0].equalsIgnoreCase("201")) {
                JSONObject jsonResponce = new JSONObject(responce[1]);
                return jsonResponce.getString("id");

            } else {
                if (responce[0].equalsIgnoreCase("401")) {
                    ErrorLog.set(Integer.parseInt(responce[0]), context.getString(R.string.invalid_password), "");
                }
                if (responce[0].equalsIgnoreCase("400")) {
                    ErrorLog.set(Integer.parseInt(responce[0]), context.getString(R.string.bad_request), "");
                }
                if (responce[0].equalsIgnoreCase("500")) {
                    ErrorLog.set(Integer.parseInt(responce[0]), context.getString(R.string.unexpected_error), "");
                }
            }
        } catch (Exception e) {
            Log.e(LOG_TAG, "sendCallToACTPremiumCrm(); Simple >> E: " + e.getMessage(), 1);
        }
        return "";
    }

    /**
     * Reads the stored activity back and rebuilds a body for the update. activityTypeName,
     * subject, startTime and endTime are copied unchanged and must be present, since a missing one
     * throws into the catch and yields null. details may be absent, in which case optString gives
     * an empty string; it is merged with the new text by Utils.modifyDescription around the audio
     * placeholder.
     */
    private JSONObject getDataAboutCallById(Context context, String CrmCallId, String details) throws Exception {
        String param = "api/activities/" + CrmCallId;
        try {
            String[] responce = requestToActPremCrm(context,
                    CrmData.getCrmUserName(), CrmData.getCrmPassword(), CrmData.getCrmUrl(), CrmData.getCrmSecurityKey(), 1, param, "", null, "", false);
            if (responce != null && responce[0].equalsIgnoreCase("200")) {
                JSONObject jReturn = new JSONObject(responce[1]);
                JSONObject jRecieve = new JSONObject();
                jRecieve.put("activityTypeName", jReturn.getString("activityTypeName"));
                jRecieve.put("subject", jReturn.getString("subject"));
                jRecieve.put("details", Utils.modifyDescription(jReturn.optString("details"), context.getString(R.string.audio_file_add_later), details));

                jRecieve.put("startTime", jReturn.getString("startTime"));
                jRecieve.put("endTime", jReturn.getString("endTime"));

                Log.d(LOG_TAG, "getDataAboutCallById taraditional; get JSON from CRM: " + jRecieve.toString(), 1);
                return jRecieve;
            } else {
                if (responce[0].equalsIgnoreCase("401")) {
                    ErrorLog.set(Integer.parseInt(responce[0]), context.getString(R.string.invalidApiKey), "");
                }
                if (responce[0].equalsIgnoreCase("400")) {
                    ErrorLog.set(Integer.parseInt(responce[0]), context.getString(R.string.bad_request), "");
                }
                if (responce[0].equalsIgnoreCase("500")) {
                    ErrorLog.set(Integer.parseInt(responce[0]), context.getString(R.string.unexpected_error), "");
                }
            }
        } catch (Exception e) {
            Log.e(LOG_TAG, "getDataAboutCallById taraditional; send to crm: " + e.getMessage(), 1);
        }
        // null stands for any failure here: a non-200 code, a null reply or a parse error.
        return null;
    }

    /**
     * Returns false without any request when no password is stored. Success is only a 200 reply.
     * The merged activity is sent back with PUT; when the read-back fails, jSend is null and no
     * update goes out.
     */
    private boolean updateDataAboutCallById(Context context, String CrmCallIndex, String details) throws Exception {
        String password = CrmData.getCrmPassword();
        if (TextUtils.isEmpty(password)) {
            return false;
        }
        // The read-back runs before the write and uses the same path. The update therefore sends
        // the stored fields with only details changed.
        JSONObject jSend = getDataAboutCallById(context, CrmCallIndex, details);
        String param = "api/activities/" + CrmCallIndex;
        try {
            // Request type 6 with the merged body from the read-back.
            String[] responce = requestToActPremCrm(context,
                    CrmData.getCrmUserName(), CrmData.getCrmPassword(), CrmData.getCrmUrl(), CrmData.getCrmSecurityKey(), 6, param, "", jSend, "", false);
            if (responce != null && responce[0].equalsIgnoreCase("200")) {
                Log.d(LOG_TAG, "updateDataAboutCallById taraditional; get JSON from CRM: ", 1);
                return true;
            } else {
                if (responce[0].equalsIgnoreCase("401")) {
                    ErrorLog.set(Integer.parseInt(responce[0]), context.getString(R.string.invalidApiKey), "");
                }
                if (responce[0].equalsIgnoreCase("400")) {
                    ErrorLog.set(Integer.parseInt(responce[0]), context.getString(R.string.bad_request), "");
                }
                if (responce[0].equalsIgnoreCase("500")) {
                    ErrorLog.set(Integer.parseInt(responce[0]), context.getString(R.string.unexpected_error), "");
                }
            }
        } catch (Exception e) {
            Log.e(LOG_TAG, "updateDataAboutCallById taraditional; send to crm: " + e.getMessage(), 1);
        }
        return false;
    }


    /**
     * Builds a Call activity from the saved form JSON. When repeatCheckBox is on, it also builds a
     * recurrence spec, which sends the call to api/activitySeries instead. Keys read outside any
     * try, such as the four date objects and the prioritySpinner and regardingSpinner objects,
     * must exist, or the method throws to its caller.
     */
    private boolean sendCallToACTPremiumCrm(Context context, ContactInfo contactInfo, JSONObject jOlistCRM)//std
            throws Exception {
        JSONArray jcontacts = new JSONArray();
        Calendar _calendar = Calendar.getInstance();
        SimpleDateFormat sdf_s = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        sdf_s.setTimeZone(TimeZone.getTimeZone("UTC"));
        Log.d("Time zone", "=" + _calendar.getTimeZone().getDisplayName());
        String start_date;
        long startTime;
        // Each of the four date and time values uses -1 to mean unset and then takes the current
        // time. A missing value key gives 0 from optLong and stays 0; it is not replaced.
        long startTimeSet = jOlistCRM.getJSONObject("fromDateText").optLong("value");
        if (startTimeSet == -1) {
            startTimeSet = _calendar.getTimeInMillis();
        }
        long startTimeTime = jOlistCRM.getJSONObject("fromTimeText").optLong("value");
        if (startTimeTime == -1) {
            startTimeTime = _calendar.getTimeInMillis();
        }
        // The date value and the time value are passed together to dateTimeConvert, which yields
        // the single start instant formatted below. The end is built the same way from the to
        // fields.
        startTime = dateTimeConvert(startTimeSet, startTimeTime);

        String end_date;
        long endTime;
        long endTimeSet = jOlistCRM.getJSONObject("toDateText").optLong("value");
        if (endTimeSet == -1) {
            endTimeSet = _calendar.getTimeInMillis();
        }
        long endTimeTime = jOlistCRM.getJSONObject("toTimeText").optLong("value");
        if (endTimeTime == -1) {
            endTimeTime = _calendar.getTimeInMillis();
        }
        endTime = dateTimeConvert(endTimeSet, endTimeTime);

        int priorityIndex;
        try {
            // A missing or non-integer value falls back to index 0. The prioritySpinner object
            // itself is read again below outside any try, so it must exist.
            priorityIndex = jOlistCRM.getJSONObject("prioritySpinner").getInt("value");
        } catch (Exception e) {
            Log.e(LOG_TAG, "sendCallToACTPremiumCrm(), JSON >>  prioritySpinner ==> E: " + e.getMessage());
            priorityIndex = 0;
        }
        // The option labels travel with the form in arr, and the chosen index picks one: an arr of
        // Low, Medium, High with value 2 gives High. The index has to lie inside arr. Without arr,
        // the priority is an empty string.
        JSONArray priorityArr = jOlistCRM.getJSONObject("prioritySpinner").optJSONArray("arr");
        String priority;
        if (priorityArr != null) {
            String[] priorities = new String[priorityArr.length()];
            for (int i = 0; i < priorityArr.length(); i++) {
                priorities[i] = priorityArr.optString(i);
            }
            priority = priorities[priorityIndex];
        } else {
            priority = "";
        }
        int regardingIndex;
        try {
            regardingIndex = jOlistCRM.getJSONObject("regardingSpinner").getInt("value");
        } catch (Exception e) {
            Log.e(LOG_TAG, "sendCallToACTPremiumCrm(), JSON >>  regardingSpinner ==> E: " + e.getMessage());
            regardingIndex = 0;
        }
        JSONArray regardingArr = jOlistCRM.getJSONObject("regardingSpinner").optJSONArray("arr");
        String regarding;
        if (regardingArr != null) {
            String[] regardings = new String[regardingArr.length()];
            for (int i = 0; i < regardingArr.length(); i++) {
                regardings[i] = regardingArr.optString(i);
            }
            regarding = regardings[regardingIndex];
        } else {
            // Without arr the subject is null. JSONObject.put with a null value removes the key,
            // so the activity is then sent without a subject.
            regarding = null;
        }
        String view_details;
        try {
            // A missing detailEdit value gives empty details.
            view_details = jOlistCRM.getJSONObject("detailEdit").getString("value");
        } catch (Exception e) {
            view_details = "";
            Log.e(LOG_TAG, "sendCallToACTPremiumCrm(), JSON >>   detailEdit ==> E: " + e.getMessage());
        }
        // Same UTC formatter as the quick path, so both paths send times in one format.
        start_date = sdf_s.format(new Date(startTime));
        end_date = sdf_s.format(new Date(endTime));

        JSONObject jCall = new JSONObject();
        jCall.put("activityTypeName", "Call");
        jCall.put("activityPriorityName", priority);
        jCall.put("subject", regarding);
        jCall.put("details", view_details);
        jCall.put("startTime", start_date);
        jCall.put("endTime", end_date);
        JSONObject jContactAdd = new JSONObject();
        jContactAdd.put("id", contactInfo.crmId);
        jContactAdd.put("displayName", contactInfo.name);
        jcontacts.put(jcontacts.length(), jContactAdd);
        jCall.put("contacts", jcontacts);
        // jRecur stays empty unless repeat is on. Only a non-empty jRecur is attached, and only a
        // non-empty one switches the endpoint.
        JSONObject jRecur = new JSONObject();

        String recurType;
        JSONObject jDay = new JSONObject();
        JSONArray day;
        int month = 0;
        int frequency;
        int selectedRB;
        String sendToActCrm;

        try {
            // getBoolean runs inside the try, so a missing repeatCheckBox key throws before
            // anything is put into jRecur, and the call goes to api/activities with no recurrence.
            if (jOlistCRM.getJSONObject("repeatCheckBox").getBoolean("value")) {
                // The position picks the type: 0 Once, 1 Daily, 2 Weekly, 3 Monthly, 4 Yearly. Any
                // other value throws on the array before recurType is put, so the call goes out
                // with no recurrence.
                final int onceTypeSpinnerValue = jOlistCRM.getJSONObject("onceTypeSpinner").getInt("value");
                String[] recurTypes = {"Once", "Daily", "Weekly", "Monthly", "Yearly"};
                recurType = recurTypes[onceTypeSpinnerValue];
                jRecur.put("recurType", recurType);
                switch (onceTypeSpinnerValue) {
                    // daily
                    case 1:
                        // The first daily option sends the interval stored for daylySpinner. The
                        // second sends the weekday form with a fixed frequency of 0.
                        selectedRB = jOlistCRM.getJSONObject("fdailyRB").getBoolean("value") ? 0 : 1;
                        if (selectedRB == 0) {
                            jDay = new JSONObject("{\"dayAsInt\":1,\"daysOfWeek\":null,\"typedDay\":\"Day\",\"dayType\":\"Typed\",\"ordinal\":\"None\"}");
                            frequency = jOlistCRM.getJSONObject("daylySpinner").getInt("value");
                        } else {
                            jDay = new JSONObject("{\"dayAsInt\":2,\"daysOfWeek\":null,\"typedDay\":\"Weekday\",\"dayType\":\"Typed\",\"ordinal\":\"None\"}");
                            frequency = 0;
                        }
                        break;
                    // weekly
                    case 2: {
                        // Weekly: the fixed day object gets a daysOfWeek array built from the
                        // seven checkboxes in Sunday-to-Saturday order, so Monday and Friday
                        // checked give Monday, Friday. With none checked, the array is empty. All
                        // seven checkbox keys must exist, or getBoolean throws.
                        jDay = new JSONObject(String.format("{\"dayAsInt\":74,\"typedDay\":\"None\",\"dayType\":\"Typed\",\"ordinal\":\"Named\"}"));
                        frequency = jOlistCRM.getJSONObject("weeklySpinner").getInt("value");
                        List<String> arrDays = new ArrayList<String>();
                        if (jOlistCRM.getJSONObject("sunCheckBox").getBoolean("value")) {
                            arrDays.add("Sunday");
                        }
                        if (jOlistCRM.getJSONObject("monCheckBox").getBoolean("value")) {
                            arrDays.add("Monday");
                        }
                        if (jOlistCRM.getJSONObject("tueCheckBox").getBoolean("value")) {
                            arrDays.add("Tuesday");
                        }
                        if (jOlistCRM.getJSONObject("wedCheckBox").getBoolean("value")) {
                            arrDays.add("Wednesday");
                        }
                        if (jOlistCRM.getJSONObject("thrCheckBox").getBoolean("value")) {
                            arrDays.add("Thursday");
                        }
                        if (jOlistCRM.getJSONObject("friCheckBox").getBoolean("value")) {
                            arrDays.add("Friday");
                        }
                        if (jOlistCRM.getJSONObject("satCheckBox").getBoolean("value")) {
                            arrDays.add("Saturday");
                        }

                        int arrToInt[] = new int[arrDays.size()];
                        day = new JSONArray();
                        if (arrDays.size() > 0) {
                            for (int i = 0; i < arrDays.size(); i++) {
                                day.put(day.length(), arrDays.get(i));
                            }
                        }
                        jDay.put("daysOfWeek", day);
                    }
                    break;
                    // monthly
                    case 3: {
                        // Monthly, first option: a numbered day taken from the fMSpinner position
                        // plus one, so position 0 means day 1 and position 14 means day 15.
                        selectedRB = jOlistCRM.getJSONObject("fmonthlyRB").getBoolean("value") ? 0 : 1;
                        if (selectedRB == 0) {
                            int day_numD = jOlistCRM.getJSONObject("fMSpinner").getInt("value");
                            jDay = new JSONObject(String.format("{\"dayAsInt\": %d, \"typedDay\": \"None\", \"dayType\": \"Numbered\", \"ordinal\": \"None\"}", day_numD + 1));
                        } else {
                            // Second option: an ordinal and a weekday, both by position, so
                            // sTypeMSpinner 1 with sDayMSpinner 3 gives Second and Wednesday.
                            // Positions past the 7 weekdays or the 5 ordinals throw.
                            int ordinalNum = jOlistCRM.getJSONObject("sTypeMSpinner").getInt("value");
                            int day_numW = jOlistCRM.getJSONObject("sDayMSpinner").getInt("value");
                            String[] arrWeek = {"Sunday", "Monday", "Tuesday", "Wednesday", "Thursday", "Friday", "Saturday"};
                            String[] arrord = {"First", "Second", "Third", "Fourth", "Last"};
                            jDay = new JSONObject(String.format("{\"dayAsInt\":2,\"daysOfWeek\":[%s],\"typedDay\":\"None\",\"dayType\":\"Named\",\"ordinal\":\"%s\"}", arrWeek[day_numW], arrord[ordinalNum]));
                        }

                        frequency = jOlistCRM.getJSONObject("monthlySpinner").getInt("value");
                    }
                    break;
                    // yearly
                    case 4:
                        // Yearly: fMonthYSpinner and fNumYSpinner are read in both branches, so
                        // their keys must exist even when the second option is chosen. The month
                        // is the position plus one, so position 0 sends month 1. The second branch
                        // replaces it with the sMonthYSpinner position plus one.
                        selectedRB = jOlistCRM.getJSONObject("fyearlyRB").getBoolean("value") ? 0 : 1;
                        int selectedMonthType = jOlistCRM.getJSONObject("fMonthYSpinner").getInt("value");
                        int selectedDayNum = jOlistCRM.getJSONObject("fNumYSpinner").getInt("value");
                        month = selectedMonthType + 1;
                        if (selectedRB == 0) {
                            // Numbered day of the month from the fNumYSpinner position plus one.
                            jDay = new JSONObject(String.format("{\"dayAsInt\":%d," +
                                    "\"daysOfWeek\":null," +
                                    "\"typedDay\":\"None\"," +
                                    "\"dayType\":\"Numbered\"," +
                                    "\"ordinal\":\"None\"}", selectedDayNum + 1));
                        } else {
                            final int selectedWeek = jOlistCRM.getJSONObject("sTypeYSpinner").getInt("value");
                            int selectedWeekDay = jOlistCRM.getJSONObject("sDayYSpinner").getInt("value");
                            String[] weekParams = {"Sunday", "Monday", "Tuesday", "Wednesday", "Thursday", "Friday", "Saturday"};
                            String[] ordinalParams = {"First", "Second", "Third", "Fourth", "Last"};
                            // Named form: the weekday and ordinal are picked by position, as in
                            // the monthly case, with sTypeYSpinner choosing the ordinal and
                            // sDayYSpinner the weekday.
                            jDay = new JSONObject(String.format("{\"dayAsInt\":16," +
                                    "\"daysOfWeek\":[%s]," +
                                    "\"typedDay\":\"None\"," +
                                    "\"dayType\":\"Named\"," +
                                    "\"ordinal\":%s}", weekParams[selectedWeekDay], ordinalParams[selectedWeek]));
                            int selectedMonth = jOlistCRM.getJSONObject("sMonthYSpinner").getInt("value");
                            month = selectedMonth + 1;
                        }

                        frequency = jOlistCRM.getJSONObject("yearlySpinner").getInt("value");

                        break;
                    // Once, position 0, lands here with frequency 0, month 0 and an empty jDay,
                    // which is then left out of the spec.
                    default:
                        frequency = 0;
                }

                // These patterns put fixed clock times and a literal Z around the date. Unlike
                // sdf_s they keep the device time zone, so the date is the local calendar day of
                // the value: seriesStart is that day at 00:00:00 and seriesEnd is it at 23:59:59.
                SimpleDateFormat sdf_start = new SimpleDateFormat("yyyy-MM-dd'T'00:00:00'Z'", Locale.US);
                SimpleDateFormat sdf_end = new SimpleDateFormat("yyyy-MM-dd'T'23:59:59'Z'", Locale.US);
                // Stored spinner positions are 0-based, so every frequency is sent one higher.
                // Position 0 gives 1, and the fixed weekday value 0 in the daily branch gives 1.
                jRecur.put("frequency", frequency + 1);
                // month stays 0 for every type except Yearly.
                jRecur.put("month", month);
                // seriesStart comes from the untilDateText value passed with the current time
                // through dateTimeConvert, and seriesEnd from rangeDateText. Both keys need a long
                // value, as getLong throws without one.
                long dateUntil = jOlistCRM.getJSONObject("untilDateText").getLong("value");
                startTimeTime = dateTimeConvert(dateUntil, _calendar.getTimeInMillis());
                start_date = sdf_start.format(new Date(startTimeTime));
                jRecur.put("seriesStart", start_date);
                long rangeDate = jOlistCRM.getJSONObject("rangeDateText").getLong("value");
                end_date = sdf_end.format(new Date(rangeDate));
                // A Once spec has an empty jDay and so no day entry.
                if (jDay.length() != 0) {
                    jRecur.put("day", jDay);
                }
                // isEndless follows the first range option, and seriesEnd is still sent.
                jRecur.put("isEndless", jOlistCRM.getJSONObject("fRangeRB").optBoolean("value", false));
                jRecur.put("seriesEnd", end_date);
            }
            // A recurrence spec sends the call to api/activitySeries, otherwise to api/activities.
            // api/activities is also used when the recurrence block throws. In that case, any
            // fields already put into jRecur are still attached below.
            sendToActCrm = jRecur.length() != 0 ? "api/activitySeries" : "api/activities";
        } catch (Exception e) {
            Log.e(LOG_TAG, " recurSpec;     E: " + jDay.toString() + "  " + e.getMessage(), 1);
            sendToActCrm = "api/activities";
        }
        if (jRecur.length() != 0) {
            jCall.put("recurSpec", jRecur);
        }
        Log.d(LOG_TAG, "sendCallToACTPremiumCrm(), JSON >>  sendToActCrm; send to crm: " + jCall.toString(), 1);
        try {
            // Request type 3 to the chosen path with no details, so no note is added.
            String[] responce = requestToActPremCrm(context,
                    CrmData.getCrmUserName(), CrmData.getCrmPassword(), CrmData.getCrmUrl(), CrmData.getCrmSecurityKey(), 3, sendToActCrm, "", jCall, "", false);
            if (responce != null && responce[0].equalsIgnoreCase("201")) {
                return true;
            } else {
                if (responce[0].equalsIgnoreCase("401")) {
                    ErrorLog.set(Integer.parseInt(responce[0]), context.getString(R.string.invalid_password), "");
                }
                if (responce[0].equalsIgnoreCase("400")) {
                    ErrorLog.set(Integer.parseInt(responce[0]), context.getString(R.string.bad_request), "");
                }
                if (responce[0].equalsIgnoreCase("500")) {
                    ErrorLog.set(Integer.parseInt(responce[0]), context.getString(R.string.unexpected_error), "");
                }
            }
        } catch (Exception e) {
            Log.e(LOG_TAG, "sendCallToACTPremiumCrm(), JSON >>  E: " + e.getMessage(), 1);
        }
        return false;
    }


    /**
     * Makes two requests. An authorize call with Basic credentials and the database-name header
     * returns a token, which is then sent as a Bearer header on the call to jsonArg. SET_TYPE goes
     * to RestClient.execute for the main call and any note. The result is {code, body} as strings,
     * or null when the URL cannot be built, secret_key is null, a request throws, or a note cannot
     * be linked.
     */
    public String[] requestToActPremCrm(Context context, String userName, String password, String baseUrl, String secret_key, int SET_TYPE,
                                        String jsonArg, String details, JSONObject json, String typeRequest, boolean getCrmId)
            throws Exception {
        String actPremCrmApiUrl = getActPremCrmApiUrl(baseUrl);
        if (actPremCrmApiUrl == null) {
            return null;
        }
        if (secret_key == null) {
            return null;
        }
        RestClient client = new RestClient(actPremCrmApiUrl + "authorize");
        // NO_WRAP keeps the Base64 text on one line, as a header value needs; the default flags
        // end it with a line break.
        String basic = Base64.encodeToString((userName + ":" + password).getBytes(), Base64.NO_WRAP);
        client.addHeader("Authorization", "Basic " + basic);//login:password Base64
        client.addHeader("Act-Database-Name", secret_key);
        String key = null;
        try {
            // The authorize request is executed with type 1, whatever SET_TYPE the main call uses.
            client.execute(1);
            // the token without the line end RestClient adds to the body
            key = client.getResponse() == null ? null : client.getResponse().trim();
            int response = client.getResponseCode();
            Log.d(LOG_TAG, "requestToActPremCrm;  code: " + response, 5);
            // Code 0 with an empty body is taken as an unreachable host and reported against the
            // url field.
            if (response == 0 && TextUtils.isEmpty(client.getResponse())) {
                ErrorLog.set(response, context.getString(R.string.unable_resolve_host), "", "url");//url
                return null;
            }
            // Login checks stop here. The pair is {code, "ok"} on 200, otherwise {code, the reply},
            // and no API call follows.
            if (getCrmId) {
                return new String[]{"" + response, response == 200 ? "ok" : key};
            }
        } catch (Exception e) {
            Log.e(LOG_TAG, "requestToActPremCrm; E0: " + e.getMessage(), 1);
            return null;
        }
        // A new client is built for the API path. It gets the bearer token and the JSON headers;
        // the Basic and database headers are not added to it.
        client = new RestClient(actPremCrmApiUrl + jsonArg);
        client.addHeader("Authorization", "Bearer " + key);
        client.addHeader("Content-Type", "application/json");
        client.addHeader("Accept", "application/json");
        // query parameters come as "name:value" lines
        if (!TextUtils.isEmpty(typeRequest)) {
            String[] pair;
            // Each line must contain a colon: the name is the text before the first colon and the
            // value is the text up to the next one. A line without a colon throws
            // ArrayIndexOutOfBoundsException out of this method, because this block is outside the
            // try. A one-line string takes the else branch and is split the same way.
            String strArr[] = typeRequest.split("\n");
            if (strArr.length > 1) {
                for (String anArr : strArr) {
                    pair = anArr.split(":");
                    client.addParam(pair[0], pair[1]);
                }
            } else {
                pair = typeRequest.split(":");
                client.addParam(pair[0], pair[1]);
            }
        }
        // With json null no body is set, so such a call carries no JSON.
        if (json != null) {
            client.setJSON(json);
            Log.d(LOG_TAG, "requestToActCrm; json = " + json.toString(), 5);
        }
        Log.d(LOG_TAG, "requestToActPremCrm; url: " + actPremCrmApiUrl + jsonArg, 5);
        try {
            client.execute(SET_TYPE);
            String response = client.getResponse();
            int code = client.getResponseCode();
            Log.d(LOG_TAG, "requestToActPremCrm;  code: " + code + ";  response = " + response, 7);
            // a created object with details gets them attached as a note
            if (code == 201 && !TextUtils.isEmpty(details)) {
                // After a 201 with non-empty details, the created object's id is read and a note
                // with the details text is posted to api/Notes, linked through its contacts array.
                // The note uses the same SET_TYPE as the create. Its code and body are returned
                // instead of the create's, so a caller checking for 201 sees the note's status. An
                // empty id gives null, and so does a failed note request.
                String activityId = new JSONObject(response).optString("id");
                if (TextUtils.isEmpty(activityId)) {
                    return null;
                }
                JSONObject jNoties = new JSONObject();
                jNoties.put("noteText", details);
                JSONArray jContacts = new JSONArray();
                jContacts.put(new JSONObject(String.format("{\"id\": \"%s\"}", activityId)));
                jNoties.put("contacts", jContacts);
                client = new RestClient(actPremCrmApiUrl + "api/Notes");
                client.addHeader("Authorization", "Bearer " + key);
                client.addHeader("Content-Type", "application/json");
                client.addHeader("Accept", "application/json");
                client.setJSON(jNoties);
                Log.d(LOG_TAG, "requestToActCrm; json = " + jNoties.toString(), 5);
                try {
                    client.execute(SET_TYPE);
                    String responseNotes = client.getResponse();
                    int codeNotes = client.getResponseCode();
                    Log.d(LOG_TAG, "requestToActPremCrm; add notes  code: " + codeNotes + ";  response = " + responseNotes, 5);
                    return new String[]{"" + codeNotes, responseNotes};
                } catch (Exception e) {
                    Log.e(LOG_TAG, "requestToActPremCrm; add notes E: " + e.getMessage(), 1);
                    return null;
                }
            }
            // Any other code, including errors, is returned unchanged for the caller to map.
            return new String[]{"" + code, response};
        } catch (Exception e) {
            Log.e(LOG_TAG, "requestToActPremCrm; E: " + e.getMessage(), 1);
            return null;
        }

    }

    // builds https://{host}/{database}-api/act.web.api/
    private String getActPremCrmApiUrl(String runUrl) {
        Log.d(LOG_TAG, "getActPremCrmApiUrl " + "baseUrl:" + runUrl);
        String[] urlAndUserBase = getActPremCrmUrlAndUserBase(runUrl);
        // null for a URL without a path. The two empty checks catch an empty host, as for input
        // /db, where the slash is at index 0, and an empty rest.
        if (urlAndUserBase == null) {
            return null;
        }
        if (TextUtils.isEmpty(urlAndUserBase[0])) {
            return null;
        }
        if (TextUtils.isEmpty(urlAndUserBase[1])) {
            return null;
        }
        return urlAndUserBase[0] + "/" + urlAndUserBase[1] + ACT_PREM_API_URL;
    }


    /////////////  INIT  VIEW //////////

    @Override
    public int getInflateResourceId(String typeSend) {
        // Both branches name the same layout, so every locale and every typeSend gets
        // activity_edit_call_premium.
        return Locale.getDefault().getLanguage().equalsIgnoreCase("ja") ? R.layout.activity_edit_call_premium : R.layout.activity_edit_call_premium;
    }

    /**
     * Brings the inflated form in line with the stored configure JSON. Unset dates become now,
     * spinners get their option lists and saved positions, the repeat and type sections are shown
     * or hidden, and each radio group is checked with its dependent rows enabled to match. Values
     * are written back only where they were unset.
     */
    @Override
    public void afterConfigureInflateView() {
        Calendar _calendar = Calendar.getInstance();
        long currentTime = _calendar.getTimeInMillis();

        TextView startDateText = (TextView) mainParentView.findViewById(R.id.from_date_text);
        TextView startTimeText = (TextView) mainParentView.findViewById(R.id.from_time_text);
        TextView endDateText = (TextView) mainParentView.findViewById(R.id.to_date_text);
        TextView until_date_text = (TextView) mainParentView.findViewById(R.id.until_date_text);
        TextView rangeDateText = (TextView) mainParentView.findViewById(R.id.range_date_text);
        try {
            // Each date field's tag is its configure key. A stored -1 means unset and is replaced
            // with the current time. A key without a numeric value throws JSONException, which is
            // logged and leaves the field as it was.
            final String startDateTextValue = getItemConfigureJson(startDateText.getTag().toString()).getLong("value") + "";
            if (Long.parseLong(startDateTextValue) == -1) {
                setValue(startDateText.getTag().toString(), currentTime);
            }
        } catch (JSONException e) {
            Log.e(LOG_TAG, "afterConfigureInflateView() startDateText E: " + e.getMessage());
        }
        try {
            final String startTimeTextValue = getItemConfigureJson(startTimeText.getTag().toString()).getLong("value") + "";
            if (Long.parseLong(startTimeTextValue) == -1) {
                setValue(startTimeText.getTag().toString(), currentTime);
            }
        } catch (JSONException e) {
            Log.e(LOG_TAG, "afterConfigureInflateView() startTimeText E: " + e.getMessage());
        }
        try {
            final String endDateTextValue = getItemConfigureJson(endDateText.getTag().toString()).getLong("value") + "";
            if (Long.parseLong(endDateTextValue) == -1) {
                setValue(endDateText.getTag().toString(), currentTime);
            }
        } catch (JSONException e) {
            Log.e(LOG_TAG, "afterConfigureInflateView() endDateText E: " + e.getMessage());
        }
        try {
            final String until_date_textValue = getItemConfigureJson(until_date_text.getTag().toString()).getLong("value") + "";
            if (Long.parseLong(until_date_textValue) == -1) {
                setValue(until_date_text.getTag().toString(), currentTime);
            }
        } catch (JSONException e) {
            Log.e(LOG_TAG, "afterConfigureInflateView() until_date_text E: " + e.getMessage());
        }
        try {
            final String rangeDateTextValue = getItemConfigureJson(rangeDateText.getTag().toString()).getLong("value") + "";
            if (Long.parseLong(rangeDateTextValue) == -1) {
                setValue(rangeDateText.getTag().toString(), currentTime);
            }
        } catch (JSONException e) {
            Log.e(LOG_TAG, "afterConfigureInflateView() range_date_text E: " + e.getMessage());
        }

        // Option lists for the interval spinners: weeklySpinner and monthlySpinner use
        // Utils.getSpicificArr(1, 12); daylySpinner, fMSpinner and fNumYSpinner use (1, 31);
        // yearlySpinner uses (1, 10). Their positions are what saveDataToJson stores for the
        // sender.
        String[] weeks = Utils.getSpicificArr(1, 12);
        String[] days = Utils.getSpicificArr(1, 31);
        Spinner durationSpinner = (Spinner) mainParentView.findViewById(R.id.weeklySpinner);
        setSpinner(durationSpinner, weeks);
        Spinner daylySpinner = (Spinner) mainParentView.findViewById(R.id.daylySpinner);
        setSpinner(daylySpinner, days);
        Spinner fMSpinner = (Spinner) mainParentView.findViewById(R.id.fMSpinner);
        setSpinner(fMSpinner, days);
        Spinner monthlySpinner = (Spinner) mainParentView.findViewById(R.id.monthlySpinner);
        setSpinner(monthlySpinner, weeks);
        String[] years = Utils.getSpicificArr(1, 10);
        Spinner yearlySpinner = (Spinner) mainParentView.findViewById(R.id.yearlySpinner);
        setSpinner(yearlySpinner, years);
        Spinner fNumYSpinner = (Spinner) mainParentView.findViewById(R.id.fNumYSpinner);
        setSpinner(fNumYSpinner, days);


        // from_time_text1 gets a default ten minutes ahead. At 14:05 the stored value becomes now
        // plus 600000 ms, and the text shows 14:15 in the pattern from getTimeFormat. Only an
        // unset value of -1 is changed.
        SimpleDateFormat sdf = new SimpleDateFormat(getTimeFormat());
        TextView startTimeText1 = (TextView) mainParentView.findViewById(R.id.from_time_text1);
        final String viewTime = startTimeText1.getTag().toString();
        JSONObject viewTimeJson = getItemConfigureJson(viewTime);
        try {
            if (viewTimeJson.getLong("value") == -1) {
                setValue(viewTime, currentTime + TimeUnit.MINUTES.toMillis(10));
                long startTime1 = currentTime + TimeUnit.MINUTES.toMillis(10);
                startTimeText1.setText(sdf.format(startTime1));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }


        CheckBox repeatCheckBox = (CheckBox) mainParentView.findViewById(R.id.repeat_check_box);
        LinearLayout llFrom = (LinearLayout) mainParentView.findViewById(R.id.repeat_layout);
        LinearLayout until_repeat_layout = (LinearLayout) mainParentView.findViewById(R.id.rangeLayout);
        // The repeat section and the range section share the repeatCheckBox flag, which counts as
        // false when absent.
        if (getItemConfigureJson(repeatCheckBox.getTag().toString()).optBoolean("value", false)) {
            llFrom.setVisibility(View.VISIBLE);
            until_repeat_layout.setVisibility(View.VISIBLE);
        } else {
            llFrom.setVisibility(View.GONE);
            until_repeat_layout.setVisibility(View.GONE);
        }

        try {
            final Spinner onceTypeSpinner = (Spinner) mainParentView.findViewById(R.id.once_type_spinner);
            // Only the section for the stored type is shown: 1 daily, 2 weekly, 3 monthly, 4
            // yearly. 0 or any other value hides all four, and a missing value throws, leaving the
            // visibilities as inflated.
            final int selectedDuration = getItemConfigureJson(onceTypeSpinner.getTag().toString()).getInt("value");

            LinearLayout daily = (LinearLayout) mainParentView.findViewById(R.id.daily);
            LinearLayout weekly = (LinearLayout) mainParentView.findViewById(R.id.weekly);
            LinearLayout monthly = (LinearLayout) mainParentView.findViewById(R.id.monthly);
            LinearLayout yearly = (LinearLayout) mainParentView.findViewById(R.id.yearly);

            if (selectedDuration == 1) {
                daily.setVisibility(View.VISIBLE);
            } else {
                daily.setVisibility(View.GONE);
            }
            if (selectedDuration == 2) {
                weekly.setVisibility(View.VISIBLE);
            } else {
                weekly.setVisibility(View.GONE);
            }
            if (selectedDuration == 3) {
                monthly.setVisibility(View.VISIBLE);
            } else {
                monthly.setVisibility(View.GONE);
            }
            if (selectedDuration == 4) {
                yearly.setVisibility(View.VISIBLE);
            } else {
                yearly.setVisibility(View.GONE);
            }
        } catch (JSONException e) {
            Log.e(LOG_TAG, "afterConfigureInflateView E:" + e.getMessage());
        }
        int selectedRB = 0;
        RadioButton rb2B;
        //daily
        RadioGroup general1RadioGroup = (RadioGroup) mainParentView.findViewById(R.id.dailyRG);
        RadioButton rb1B = (RadioButton) mainParentView.findViewById(R.id.fdailyRB);
        rb2B = (RadioButton) mainParentView.findViewById(R.id.sdailyRB);
        final String fdailyRB = rb1B.getTag().toString();
        rb2B.getTag().toString();
        boolean fdailyRBValue = false;
        try {
            fdailyRBValue = getItemConfigureJson(fdailyRB).getBoolean("value");
        } catch (JSONException e) {
            Log.e(LOG_TAG, "afterConfigureInflateView  rb1B E:" + e.getMessage());
        }
        // Only the first option's flag is read, so a missing or false flag checks the second
        // option. The first daily option enables fDLayout's children and the second disables them,
        // matching the sender reading daylySpinner only for the first option.
        if (fdailyRBValue) {
            selectedRB = R.id.fdailyRB;
        } else {
            selectedRB = R.id.sdailyRB;
        }
        if (selectedRB == R.id.fdailyRB) {
            general1RadioGroup.check(R.id.fdailyRB);
            LinearLayout fDLayout = (LinearLayout) mainParentView.findViewById(R.id.fDLayout);
            disableLayout(fDLayout, true);
        } else {
            general1RadioGroup.check(R.id.sdailyRB);
            LinearLayout fDLayout = (LinearLayout) mainParentView.findViewById(R.id.fDLayout);
            disableLayout(fDLayout, false);
        }
        //monthly
        RadioGroup monthlyRG = (RadioGroup) mainParentView.findViewById(R.id.monthlyRG);
        rb1B = (RadioButton) mainParentView.findViewById(R.id.fmonthlyRB);
        rb2B = (RadioButton) mainParentView.findViewById(R.id.smonthlyRB);
        final String fMonthlyRB = rb1B.getTag().toString();
        rb2B.getTag().toString();
        boolean fMonthlyRBValue = false;
        try {
            fMonthlyRBValue = getItemConfigureJson(fMonthlyRB).getBoolean("value");
        } catch (JSONException e) {
            Log.e(LOG_TAG, "afterConfigureInflateView  rb1B E:" + e.getMessage());
        }
        if (fMonthlyRBValue) {
            selectedRB = R.id.fmonthlyRB;
        } else {
            selectedRB = R.id.smonthlyRB;
        }
        // The two monthly rows exclude each other: the checked option's row is enabled and the
        // other's disabled, as the monthlyRG listener in configureView also does.
        if (selectedRB == R.id.fmonthlyRB) {
            monthlyRG.check(R.id.fmonthlyRB);
            LinearLayout fMLayout = (LinearLayout) mainParentView.findViewById(R.id.fMLayout);
            disableLayout(fMLayout, true);
            LinearLayout sMLayout = (LinearLayout) mainParentView.findViewById(R.id.sMLayout);
            disableLayout(sMLayout, false);
        } else {
            monthlyRG.check(R.id.smonthlyRB);
            LinearLayout sMLayout = (LinearLayout) mainParentView.findViewById(R.id.sMLayout);
            disableLayout(sMLayout, true);
            LinearLayout fMLayout = (LinearLayout) mainParentView.findViewById(R.id.fMLayout);
            disableLayout(fMLayout, false);
        }
        //yearly
        RadioGroup yearlyRG = (RadioGroup) mainParentView.findViewById(R.id.yearlyRG);
        rb1B = (RadioButton) mainParentView.findViewById(R.id.fyearlyRB);
        rb2B = (RadioButton) mainParentView.findViewById(R.id.syearlyRB);
        final String fyearlyRB = rb1B.getTag().toString();
        rb2B.getTag().toString();
        boolean fyearlyRBValue = false;
        try {
            fyearlyRBValue = getItemConfigureJson(fyearlyRB).getBoolean("value");
        } catch (JSONException e) {
            Log.e(LOG_TAG, "afterConfigureInflateView  rb1B E:" + e.getMessage());
        }
        if (fyearlyRBValue) {
            selectedRB = R.id.fyearlyRB;
        } else {
            selectedRB = R.id.syearlyRB;
        }
        // Yearly rows follow the same rule. Only enabled state differs, and the sender still reads
        // fMonthYSpinner and fNumYSpinner for either option.
        if (selectedRB == R.id.fyearlyRB) {
            yearlyRG.check(R.id.fyearlyRB);
            LinearLayout fYLayout = (LinearLayout) mainParentView.findViewById(R.id.fYLayout);
            disableLayout(fYLayout, true);
            LinearLayout sYLayout = (LinearLayout) mainParentView.findViewById(R.id.sYLayout);
            disableLayout(sYLayout, false);
        } else {
            yearlyRG.check(R.id.syearlyRB);
            LinearLayout sYLayout = (LinearLayout) mainParentView.findViewById(R.id.sYLayout);
            disableLayout(sYLayout, true);
            LinearLayout fYLayout = (LinearLayout) mainParentView.findViewById(R.id.fYLayout);
            disableLayout(fYLayout, false);
        }
        //range
        RadioGroup rangeRG = (RadioGroup) mainParentView.findViewById(R.id.rangeRG);
        rb1B = (RadioButton) mainParentView.findViewById(R.id.fRangeRB);
        rb2B = (RadioButton) mainParentView.findViewById(R.id.sRangeRB);
        final String fRangeRB = rb1B.getTag().toString();
        rb2B.getTag().toString();
        boolean fRangeRBValue = false;
        try {
            fRangeRBValue = getItemConfigureJson(fRangeRB).getBoolean("value");
        } catch (JSONException e) {
            Log.e(LOG_TAG, "afterConfigureInflateView  rb1B E:" + e.getMessage());
        }
        if (fRangeRBValue) {
            selectedRB = R.id.fRangeRB;
        } else {
            selectedRB = R.id.sRangeRB;
        }
        // The range group runs the other way: the first option disables rangeDateLayout and the
        // second enables it. The first option's flag is what the sender sends as isEndless, so the
        // date row is off when the series has no end.
        if (selectedRB == R.id.fRangeRB) {
            rangeRG.check(R.id.fRangeRB);
            LinearLayout rangeDateLayout = (LinearLayout) mainParentView.findViewById(R.id.rangeDateLayout);
            disableLayout(rangeDateLayout, false);
        } else {
            rangeRG.check(R.id.sRangeRB);
            LinearLayout rangeDateLayout = (LinearLayout) mainParentView.findViewById(R.id.rangeDateLayout);
            disableLayout(rangeDateLayout, true);
        }

    }

    /**
     * The adapter is set before the selection, because setSelection picks a position among the
     * adapter's items. A stored -1 or a missing value leaves the spinner on its first item. The
     * tag must map to a configure entry.
     */
    public void setSpinner(Spinner spinner, String[] arr) {
        ArrayAdapter<String> spinnerArrayAdapter1 = new ArrayAdapter<String>(context, android.R.layout.simple_spinner_item, arr);
        spinnerArrayAdapter1.setDropDownViewResource(android.R.layout.simple_spinner_item);
        spinner.setAdapter(spinnerArrayAdapter1);
        JSONObject jsonObject = getItemConfigureJson(spinner.getTag().toString());
        int value = jsonObject.optInt("value", -1);
        if (value > -1) {
            spinner.setSelection(value);
        }
    }

    /**
     * The flag is passed straight to setEnabled, so true enables and false disables. Only direct
     * children change; views nested deeper keep their own state.
     */
    private void disableLayout(LinearLayout linearLayout, boolean isEnabled) {
        for (int i = 0; i < linearLayout.getChildCount(); i++) {
            View view = linearLayout.getChildAt(i);
            view.setEnabled(isEnabled);
        }
    }

    /**
     * Runs the inherited setup for one view, then adds listeners by tag for the radio groups, the
     * repeat checkbox and the type spinner. The listeners update the configure JSON at once, using
     * the literal keys the sender reads, such as fyearlyRB, fmonthlyRB, fRangeRB, fdailyRB and
     * onceTypeSpinner.
     */
    @Override
    public void configureView(View view) {
        super.configureView(view);
        final String tag = (String) view.getTag();
        final JSONObject jo = getItemConfigureJson(tag);
        // Views without a tag get only the inherited setup.
        if (TextUtils.isEmpty(tag)) {
            return;
        }
        switch (tag) {
            case "yearlyRG":
                RadioGroup yearlyRG = (RadioGroup) view;
                yearlyRG.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(RadioGroup group, int checkedId) {
                        if (checkedId == R.id.fyearlyRB) {
                            LinearLayout fYLayout = (LinearLayout) mainParentView.findViewById(R.id.fYLayout);
                            disableLayout(fYLayout, true);
                            LinearLayout sYLayout = (LinearLayout) mainParentView.findViewById(R.id.sYLayout);
                            disableLayout(sYLayout, false);
                            // Both flags of the pair are written so that exactly one is true. The
                            // sender reads only the first.
                            setValue("fyearlyRB", true);
                            setValue("syearlyRB", false);
                        } else if (checkedId == R.id.syearlyRB) {
                            LinearLayout sYLayout = (LinearLayout) mainParentView.findViewById(R.id.sYLayout);
                            disableLayout(sYLayout, true);
                            LinearLayout fYLayout = (LinearLayout) mainParentView.findViewById(R.id.fYLayout);
                            disableLayout(fYLayout, false);
                            setValue("fyearlyRB", false);
                            setValue("syearlyRB", true);
                        }
                    }
                });
                break;
            case "monthlyRG":
                RadioGroup monthlyRG = (RadioGroup) view;
                monthlyRG.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(RadioGroup group, int checkedId) {
                        if (checkedId == R.id.fmonthlyRB) {
                            LinearLayout fMLayout = (LinearLayout) mainParentView.findViewById(R.id.fMLayout);
                            disableLayout(fMLayout, true);
                            LinearLayout sMLayout = (LinearLayout) mainParentView.findViewById(R.id.sMLayout);
                            disableLayout(sMLayout, false);
                            setValue("fmonthlyRB", true);
                            setValue("smonthlyRB", false);
                        } else if (checkedId == R.id.smonthlyRB) {
                            LinearLayout fMLayout = (LinearLayout) mainParentView.findViewById(R.id.fMLayout);
                            disableLayout(fMLayout, false);
                            LinearLayout sMLayout = (LinearLayout) mainParentView.findViewById(R.id.sMLayout);
                            disableLayout(sMLayout, true);
                            setValue("fmonthlyRB", false);
                            setValue("smonthlyRB", true);
                        }
                    }
                });
                break;
            case "repeatCheckBox":
                if (view instanceof CheckBox) {
                    // The section views are looked up once, when the listener is attached, and
                    // reused on every change.
                    final LinearLayout llFrom = (LinearLayout) mainParentView.findViewById(R.id.repeat_layout);
                    final LinearLayout until_repeat_layout = (LinearLayout) mainParentView.findViewById(R.id.rangeLayout);
                    ((CheckBox) view).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                            try {
                                // Writes into the jo captured above instead of calling setValue,
                                // so the flag changes in the configure object this tag maps to.
                                jo.put("value", isChecked);
                                if (isChecked) {
                                    llFrom.setVisibility(View.VISIBLE);
                                    until_repeat_layout.setVisibility(View.VISIBLE);
                                } else {
                                    llFrom.setVisibility(View.GONE);
                                    until_repeat_layout.setVisibility(View.GONE);
                                }

                            } catch (Exception e) {
                                Log.e(LOG_TAG, String.format("configureView;  ssetOnCheckedChangeListener - type: %s tag: %s", typeDataSend, tag));
                            }
                        }
                    });
                }
                break;
            case "rangeRG":
                RadioGroup rangeRG = (RadioGroup) view;
                rangeRG.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(RadioGroup group, int checkedId) {
                        // The first option, the one sent as isEndless, turns the end-date row off,
                        // and the second turns it on, as in afterConfigureInflateView.
                        if (checkedId == R.id.fRangeRB) {
                            LinearLayout rangeDateLayout = (LinearLayout) mainParentView.findViewById(R.id.rangeDateLayout);
                            disableLayout(rangeDateLayout, false);
                            setValue("fRangeRB", true);
                            setValue("sRangeRB", false);
                        } else if (checkedId == R.id.sRangeRB) {
                            LinearLayout rangeDateLayout = (LinearLayout) mainParentView.findViewById(R.id.rangeDateLayout);
                            disableLayout(rangeDateLayout, true);
                            setValue("fRangeRB", false);
                            setValue("sRangeRB", true);
                        }
                    }
                });
                break;
            case "dailyRG":
                RadioGroup dailyRG = (RadioGroup) view;
                dailyRG.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(RadioGroup group, int checkedId) {
                        // Same rule as at inflate time: the first daily option enables the
                        // interval row and the second disables it.
                        if (checkedId == R.id.fdailyRB) {
                            LinearLayout fdLayout = (LinearLayout) mainParentView.findViewById(R.id.fDLayout);
                            disableLayout(fdLayout, true);
                            setValue("fdailyRB", true);
                            setValue("sdailyRB", false);
                        } else if (checkedId == R.id.sdailyRB) {
                            LinearLayout fdLayout = (LinearLayout) mainParentView.findViewById(R.id.fDLayout);
                            disableLayout(fdLayout, false);
                            setValue("fdailyRB", false);
                            setValue("sdailyRB", true);
                        }
                    }
                });
                break;
            case "onceTypeSpinner":
                final LinearLayout daily = (LinearLayout) mainParentView.findViewById(R.id.daily);
                final LinearLayout weekly = (LinearLayout) mainParentView.findViewById(R.id.weekly);
                final LinearLayout monthly = (LinearLayout) mainParentView.findViewById(R.id.monthly);
                final LinearLayout yearly = (LinearLayout) mainParentView.findViewById(R.id.yearly);
                if (view instanceof Spinner) {
                    Spinner spinner = (Spinner) view;
                    spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                        @Override
                        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                            // Android also calls this for the initial selection, so the stored
                            // type and the enabled rows are refreshed as soon as the spinner is
                            // laid out. Daily, position 1, disables rangeDateLayout and rangeL;
                            // every other position enables both.
                            if (position == 1) {
                                daily.setVisibility(View.VISIBLE);
                                LinearLayout rangeDateLayout = (LinearLayout) mainParentView.findViewById(R.id.rangeDateLayout);
                                disableLayout(rangeDateLayout, false);
                                LinearLayout rangeL = (LinearLayout) mainParentView.findViewById(R.id.rangeL);
                                disableLayout(rangeL, false);

                            } else {
                                daily.setVisibility(View.GONE);
                                LinearLayout rangeDateLayout = (LinearLayout) mainParentView.findViewById(R.id.rangeDateLayout);
                                disableLayout(rangeDateLayout, true);
                                LinearLayout rangeL = (LinearLayout) mainParentView.findViewById(R.id.rangeL);
                                disableLayout(rangeL, true);
                            }
                            if (position == 2) {
                                weekly.setVisibility(View.VISIBLE);
                            } else {
                                weekly.setVisibility(View.GONE);
                            }
                            if (position == 3) {
                                monthly.setVisibility(View.VISIBLE);
                            } else {
                                monthly.setVisibility(View.GONE);
                            }
                            if (position == 4) {
                                yearly.setVisibility(View.VISIBLE);
                            } else {
                                yearly.setVisibility(View.GONE);
                            }
                            setValue("onceTypeSpinner", position);
                            try {
                                jo.put("value", position);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }

                        }

                        @Override
                        public void onNothingSelected(AdapterView<?> parent) {

                        }
                    });
                }
                break;

        }
    }


    /**
     * Copies widget state into the configure JSON under each widget's tag: checkbox states,
     * spinner positions and the details text. The dates are not read from views here. require
     * checks the stored values, and the method returns true only when the end is not before the
     * start; otherwise it shows a toast and returns false.
     */
    @Override
    public boolean saveDataToJson() {
        View parentView = mainParentView;
        final String addDataTag = (String) parentView.getTag();
        Log.e(LOG_TAG, "saveDataToJson() Start Save Json; typeDataSend =  " + typeDataSend);
        getItemConfigureJson(addDataTag);
        Spinner regarding_spinner = (Spinner) parentView.findViewById(R.id.regarding_spinner);
        EditText details_edit = (EditText) parentView.findViewById(R.id.details_edit);


        final TextView tvTimeSet = (TextView) parentView.findViewById(R.id.set_time);
        CheckBox sunCheckBox = (CheckBox) mainParentView.findViewById(R.id.sunCheckBox);
        CheckBox monCheckBox = (CheckBox) mainParentView.findViewById(R.id.monCheckBox);
        CheckBox tueCheckBox = (CheckBox) mainParentView.findViewById(R.id.tueCheckBox);
        CheckBox wedCheckBox = (CheckBox) mainParentView.findViewById(R.id.wedCheckBox);
        CheckBox thrCheckBox = (CheckBox) mainParentView.findViewById(R.id.thrCheckBox);
        CheckBox friCheckBox = (CheckBox) mainParentView.findViewById(R.id.friCheckBox);
        CheckBox satCheckBox = (CheckBox) mainParentView.findViewById(R.id.satCheckBox);
        setValue(sunCheckBox.getTag().toString(), sunCheckBox.isChecked());
        setValue(monCheckBox.getTag().toString(), monCheckBox.isChecked());
        setValue(tueCheckBox.getTag().toString(), tueCheckBox.isChecked());
        setValue(wedCheckBox.getTag().toString(), wedCheckBox.isChecked());
        setValue(thrCheckBox.getTag().toString(), thrCheckBox.isChecked());
        setValue(friCheckBox.getTag().toString(), friCheckBox.isChecked());
        setValue(satCheckBox.getTag().toString(), satCheckBox.isChecked());


        Spinner daylySpinner = (Spinner) mainParentView.findViewById(R.id.daylySpinner);
        // getSelectedItemPosition is stored unchanged as a 0-based position.
        setValue(daylySpinner.getTag().toString(), daylySpinner.getSelectedItemPosition());

        Spinner weeklySpinner = (Spinner) mainParentView.findViewById(R.id.weeklySpinner);
        setValue(weeklySpinner.getTag().toString(), weeklySpinner.getSelectedItemPosition());

        Spinner fMSpinner = (Spinner) mainParentView.findViewById(R.id.fMSpinner);
        setValue(fMSpinner.getTag().toString(), fMSpinner.getSelectedItemPosition());
        
        Spinner sTypeMSpinner = (Spinner) mainParentView.findViewById(R.id.sTypeMSpinner);
        setValue(sTypeMSpinner.getTag().toString(), sTypeMSpinner.getSelectedItemPosition());
        Spinner sDayMSpinner = (Spinner) mainParentView.findViewById(R.id.sDayMSpinner);
        setValue(sDayMSpinner.getTag().toString(), sDayMSpinner.getSelectedItemPosition());
        Spinner monthlySpinner = (Spinner) mainParentView.findViewById(R.id.monthlySpinner);
        setValue(monthlySpinner.getTag().toString(), monthlySpinner.getSelectedItemPosition());
        Spinner yearlySpinner = (Spinner) mainParentView.findViewById(R.id.yearlySpinner);
        setValue(yearlySpinner.getTag().toString(), yearlySpinner.getSelectedItemPosition());
        
        Spinner fMonthYSpinner = (Spinner) mainParentView.findViewById(R.id.fMonthYSpinner);
        setValue(fMonthYSpinner.getTag().toString(), fMonthYSpinner.getSelectedItemPosition());
       
        Spinner fNumYSpinner = (Spinner) mainParentView.findViewById(R.id.fNumYSpinner);
        setValue(fNumYSpinner.getTag().toString(), fNumYSpinner.getSelectedItemPosition());
       
        Spinner sTypeYSpinner = (Spinner) mainParentView.findViewById(R.id.sTypeYSpinner);
        setValue(sTypeYSpinner.getTag().toString(), sTypeYSpinner.getSelectedItemPosition());
        Spinner sDayYSpinner = (Spinner) mainParentView.findViewById(R.id.sDayYSpinner);
        setValue(sDayYSpinner.getTag().toString(), sDayYSpinner.getSelectedItemPosition());
        Spinner sMonthYSpinner = (Spinner) mainParentView.findViewById(R.id.sMonthYSpinner);
        setValue(sMonthYSpinner.getTag().toString(), sMonthYSpinner.getSelectedItemPosition());

        Spinner prioritySpinner = (Spinner) mainParentView.findViewById(R.id.priority_spinner);
        setValue(prioritySpinner.getTag().toString(), prioritySpinner.getSelectedItemPosition());
        setValue(regarding_spinner.getTag().toString(), regarding_spinner.getSelectedItemPosition());
        // viewDateText gets a copy of the start date value, or 0 when fromDateText has no value.
        setValue("viewDateText", getItemConfigureJson("fromDateText").optLong("value"));
        //details_edit
        setValue(details_edit.getTag().toString(), details_edit.getText().toString());
        // Validation runs after the save, so the values stay stored even when false is returned.
        if (require("fromDateText", "fromTimeText", "toDateText", "toTimeText"))
            return true;
        else {
            Toast.makeText(context, R.string.error_end_dt_lt_start_dt, Toast.LENGTH_LONG).show();
            return false;
        }
    }

    /**
     * Rebuilds the start and end instants from the stored values and accepts equal times. An unset
     * -1 or missing part takes the current time, and each date is joined with its time by
     * DateTimeUtils.sumDateWithTimeToUTC with isRecur false. On one day, a start of 10:00 with an
     * end of 09:30 gives false, and an end of 10:00 gives true. An empty endTime key name makes
     * the end time the current time.
     */
    private boolean require(String startDate, String startTime, String endDate, String endTime) {
        JSONObject jRecur = new JSONObject();
        long date_start, sumStart, date_end, sumEnd;
        boolean isRecur = false;
        Calendar _calendar = Calendar.getInstance();
        long currentTime = _calendar.getTimeInMillis();
        date_start = getItemConfigureJson(startDate).optLong("value", -1);
        date_start = date_start != -1 ? date_start : currentTime;
        sumStart = getItemConfigureJson(startTime).optLong("value", -1);
        sumStart = DateTimeUtils.sumDateWithTimeToUTC(date_start, sumStart != -1 ? sumStart : currentTime, isRecur);
        date_end = getItemConfigureJson(endDate).optLong("value", -1);
        date_end = date_end != -1 ? date_end : currentTime;
        if (!endTime.equalsIgnoreCase("")) {
            sumEnd = getItemConfigureJson(endTime).optLong("value", -1);
        } else {
            sumEnd = currentTime;
        }
        sumEnd = DateTimeUtils.sumDateWithTimeToUTC(date_end, sumEnd != -1 ? sumEnd : currentTime, isRecur);
        return (sumEnd >= sumStart);
    }


}
