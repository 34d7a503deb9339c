/*
 * Connects the app to a CRM's REST API using an API token. It validates and normalizes the site
 * address at login, searches leads and contacts by phone, fetches records by id, and creates
 * contacts or leads. It also logs calls as phone_call records with a note, appends text to that
 * note later, and posts tasks or appointments built from an edit form. Every request after login
 * goes through reqToCrm, which reads the base URL and token that login saved in CrmData, so login
 * must succeed first. Sales activity type ids and outcome lists are cached in Prefs under fixed
 * keys, and failed responses become user-facing messages through logError and ErrorLog.
 */
package com.fenvidex.phone2crm.CRMS;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.fenvidex.phone2crm.CrmData;
import com.fenvidex.phone2crm.R;
import com.fenvidex.phone2crm.interfaces.IBaseConfig;
import com.fenvidex.phone2crm.structure.ContactInfo;
import com.fenvidex.phone2crm.tools.CallDetails;
import com.fenvidex.phone2crm.tools.EntityBaseConfig;
import com.fenvidex.phone2crm.tools.ErrorLog;
import com.fenvidex.phone2crm.tools.Log;
import com.fenvidex.phone2crm.tools.Prefs;
import com.fenvidex.phone2crm.tools.RestClient;
import com.fenvidex.phone2crm.tools.Utils;
import com.fenvidex.phone2crm.util.DateTimeUtils;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Relies on state inherited from EntityBaseConfig: context, typeDataSend, mainParentView and the
 * per-item configure JSON that setValue and getItemConfigureJson read and write, keyed by each
 * widget's tag.
 */
public class FreshsalesApi extends EntityBaseConfig implements IBaseConfig {

    final String FRESHSL_DOMEN = "myfreshworks.com";
    /**
     * Path appended to the normalized site URL by loginToFreshsalesCrmOld for its email and
     * password sign-in request.
     */
    private final String authUrl = "/api/sign_in";

    /**
     * One of these codes is passed to sendAdditionalEventToCrm as typeEvent, but that method picks
     * its endpoint and JSON shape from the form's typeDataSend string.
     */
    private final int FSALES_CALL = 1, FSALES_TASK = 2, FSALES_APPOINTMENT = 3;
    /**
     * TASK and APPOINTMENT serve three roles: form type names, Prefs keys for cached sales
     * activity type ids, and values matched against the CRM's internal_name field.
     */
    private static final String TASK = "task";
    private static final String APPOINTMENT = "appointment";
    /**
     * Prefs keys holding the raw JSON list of outcomes for each activity type, so the list is
     * fetched only when its key is empty.
     */
    private static final String OUTCOMES_TASK = "outcomes_task";
    private static final String OUTCOMES_APPOINTMENT = "outcomes_appointment";
    /**
     * Used both as the Prefs key and as the root array name in the entity types response, which
     * getActivitySettingsId indexes by this same string.
     */
    private static final String TASK_ENTITY_TYPES = "sales_activity_entity_types";

    private final String LOG_TAG = "FreshSalesApi";

    /**
     * Date and time patterns set here are the base class's display formats. Only the language is
     * checked, so any region of Japanese gets the Japanese-style patterns.
     */
    public FreshsalesApi(Context context) {
        super(context);
        setDateFormat("MM/dd/yyyy");
        setTimeFormat("HH:mm");
        if (Locale.getDefault().getLanguage().equalsIgnoreCase("ja")){
            setDateFormat("yyyy年 MM月 dd日");
            setTimeFormat("HH時 mm分");
        }
    }

    /**
     * The login and host arguments are ignored, and the password argument carries the API token.
     * Returns the normalized base URL on success, or "" with ErrorLog usually set.
     */
    @Override
    public String crmLogin(Context context, String crmUrl, String login, String password, String host) throws Exception {
        return freshsalesLoginCrm(context, crmUrl, password);
    }

    /**
     * On success the returned JSON holds targetable_type, targetable_id, note_id and call_id.
     * updateDataAboutCallToCrm later takes this string back as objEvent.
     */
    @Override
    public String sendDataAboutCallToCrm(Context context, ContactInfo ci) throws Exception {
        return sendCallToCrm(context, ci);
    }

    @Override
    public boolean sendDataToCrm(Context context, ContactInfo ci, JSONObject jo) throws Exception {
        // Cleared first so that a false result reports only this attempt's message.
        ErrorLog.clear();

        if (jo == null) {
            Log.e(LOG_TAG, "sendDataToCrm: Empty JSON");
            ErrorLog.set(0, "Empty JSON", "" ,"");
            return false;
        }

        // optString returns "" for a missing key, so a form JSON without typeDataSend takes the
        // empty branch below.
        String typeDataSendValue = jo.optString("typeDataSend");
        if (TextUtils.isEmpty(typeDataSendValue)){
            Log.e(LOG_TAG, "sendDataToCrm: Unkn TypeDataSend");
            ErrorLog.set(0, "Unkn TypeDataSend", "" ,"");
            return false;
        }

        // Matching ignores case. An unrecognized type falls through to false without setting any
        // ErrorLog message.
        if ("call".equalsIgnoreCase(typeDataSendValue)) {
            return sendAdditionalEventToCrm(context, ci, jo, FSALES_CALL);
        } else if (TASK.equalsIgnoreCase(typeDataSendValue)) {
            return sendAdditionalEventToCrm(context, ci, jo, FSALES_TASK);
        } else if (APPOINTMENT.equalsIgnoreCase(typeDataSendValue)) {
            return sendAdditionalEventToCrm(context, ci, jo, FSALES_APPOINTMENT);
        }
        return false;
    }

    @Override
    public String createContactInCrm(Context context, ContactInfo ci) throws Exception {
        return createContactInFreshsalesCrm(context, ci);
    }

    @Override
    public JSONArray searchObjectEvent(Context context, String phone, boolean exactMatch) throws Exception {
        // exactMatch is not passed on: the search always sends the raw string as the query across
        // leads and contacts.
        return getContactFromCrmByPhone(context, phone);
    }

    @Override
    public JSONArray searchObjectID(Context context, JSONArray contactIds) throws Exception {
        // Each element of contactIds must carry "Id" and "Type" keys, which getContactById reads.
        return getContactById(context, contactIds);
    }

    @Override
    public boolean updateDataAboutCallToCrm(Context context, String objEvent, String descriptonEvent) throws Exception {
        // objEvent must be the JSON string that sendDataAboutCallToCrm returned, because its
        // targetable and note ids locate the note to extend.
        return changeDescriptionWithPath(objEvent, descriptonEvent);
    }

    /**
     * Checks the API token by requesting the contact filters endpoint under the normalized URL. A
     * 200 response saves the account and returns the base URL. Any other response or exception
     * returns "".
     */
    private String freshsalesLoginCrm(final Context c, String url, String api_token) {
        final String call_api = "/crm/sales/api/contacts/filters";

        //"Authorization" : "Token token=<VALID_API_KEY>"

        try {
            // validAndFixURL returns null on any exception, and TextUtils.isEmpty treats null as
            // empty, so a bad address stops here with a host error.
            String baseUrl = validAndFixURL(url);
            if (TextUtils.isEmpty(baseUrl)) {
                Log.e(LOG_TAG, String.format("freshsalesLoginCrm invalid URL %s", url));
                ErrorLog.set(0, c.getString(R.string.unable_resolve_host), "", "url");
                return "";
            }

            url = baseUrl + call_api;
            Log.hd(LOG_TAG, String.format("freshsalesLoginCrm base: %s", baseUrl));
            RestClient client = new RestClient(url);
            client.addHeader("Content-Type", "application/json");
            client.addHeader("Accept", "application/json");
            client.addHeader("Authorization", "Token token=" + api_token);

            try {
                // Uses request type 1, the same type as the search calls, with no parameters
                // added.
                client.execute(1);
                String resp = client.getResponse();
                int code = client.getResponseCode();
                Log.d(LOG_TAG, "freshsalesLoginCrm resp: " + Utils.subStr(resp, 500, true) + " code: " + code);

                if (code == 200) {
                    // The token goes into the password slot because reqToCrm reads it back with
                    // CrmData.getCrmPassword. The owner slot is stored empty.
                    CrmData.saveCrmAccountInfo(baseUrl, "", api_token, api_token ,"", true);
                    return baseUrl;
                } else {
                    // A non-JSON error body throws here, and the inner catch only logs, so
                    // ErrorLog stays unset for that failure.
                    JSONObject jo = new JSONObject(resp);
                    String msg = jo.optString("message", "");
                    // The literal text "null" is treated like a missing message. The code then
                    // falls back to the first entry of errors.message, for example
                    // {"errors":{"message":["Invalid token"]}} gives "Invalid token".
                    if (TextUtils.isEmpty(msg) || msg.equalsIgnoreCase("null")) {
                        jo = jo.optJSONObject("errors");

                        if (jo != null) {
                            JSONArray ja = jo.optJSONArray("message");

                            if (ja != null && ja.length() > 0) {
                                msg = ja.getString(0);
                            }

                            // If an errors object exists but has no non-empty message array, no
                            // ErrorLog entry is written.
                            if (!TextUtils.isEmpty(msg)) {
                                ErrorLog.set(code, msg, "");
                            }
                        } else {
                            ErrorLog.set(code, c.getString(R.string.authentication_fail), "");
                        }
                    } else {
                        ErrorLog.set(code, msg, "");
                    }
                }

            } catch (Exception e) {
                Log.e(LOG_TAG, "freshsalesLoginCrm E0: " + e.getMessage());
            }
        } catch (Exception e) {
            Log.e(LOG_TAG, "freshsalesLoginCrm E: " + e.getMessage());
        }
        return "";
    }

    /**
     * Returns {code, body} as strings, or null when the stored URL or token is empty (also marking
     * the account logged out) or when execute throws. Non-success HTTP codes are returned, not
     * thrown, so every caller must check the code itself.
     */
    private String[] reqToCrm(Context c, String url, int typeReq, String prm) throws Exception {
        String baseUrl = CrmData.getCrmUrl();
        String baseToken = CrmData.getCrmPassword();

        if (TextUtils.isEmpty(baseUrl) || TextUtils.isEmpty(baseToken)) {
            CrmData.setLogged(false);
            Log.e(LOG_TAG, "reqToCrm token or url is empty!");
            return null;
        }

        Log.d(LOG_TAG, "reqToCrm url: " + url);

        RestClient client = new RestClient(baseUrl + url);
        client.addHeader("Authorization", "Token token=" + baseToken);
        client.addHeader("Content-Type", "application/json");
        client.addHeader("Accept", "application/json");

        // 3 and 6 send a JSON body, other request types send query parameters
        if (typeReq == 6 || typeReq == 3){
            // For JSON request types, prm must be a valid JSON object string, or the JSONException
            // propagates to the caller.
            client.setJSON(new JSONObject(prm));
        } else {
            // Query text is split on '&' and then on '=', so "q=555&include=lead" adds q=555 and
            // include=lead. A pair without '=' or with nothing after it makes index 1 fail and
            // throws out of this method.
            if (prm.contains("&")) {
                for (String str : prm.split("&")) {
                    client.addParam(str.split("=")[0], str.split("=")[1]);
                }
            } else if (!TextUtils.isEmpty(prm)){
                // Empty prm adds nothing, which the selector and by-id lookups rely on.
                client.addParam(prm.split("=")[0], prm.split("=")[1]);
            }
        }

        client.setUsedSelfSignedCertificat(false);

        try {
            client.execute(typeReq);
        } catch (Exception e) {
            Log.e(LOG_TAG, "reqToCrm E: " + e.getMessage());
            return null;
        }

        String resp = client.getResponse();
        int code = client.getResponseCode();
        Log.d(LOG_TAG, "reqToCrm code: " + code + "; resp: " + resp);

        // The code is kept as text so callers compare it with "200" or "201". logError parses it
        // back to an int.
        String[] res = {String.valueOf(code), resp};
        return res;
    }

    /**
     * Returns the id of the first search hit of the given include type, or "" when there are no
     * hits, the request fails or parsing throws.
     */
    private String getObjIdFromCrm(Context c, String paramValue, String include) throws Exception {
        String prm = "q=" + paramValue + "&include=" + include;
        Log.d(LOG_TAG, "getObjIdFromCrm " + prm);
        try {
            String params[] = reqToCrm(c, "/crm/sales/api/search", 1, prm);

            if (params != null && params[1] != null) {
                JSONArray dataArray = new JSONArray(params[1]);
                JSONObject firstItem;

                if (dataArray.length() > 0) {
                    firstItem = dataArray.getJSONObject(0);
                    return firstItem.getString("id");
                }
            }
        } catch (Exception e) {
            Log.e(LOG_TAG, "getObjIdFromCrm E: " + e.getMessage());
        }
        return "";
    }

    /**
     * Expects non-null params. The server text at errors.message[0] is used only for codes not
     * listed below. Listed codes get a fixed localized message instead, and an unlisted code with
     * no server message leaves ErrorLog untouched.
     */
    private void logError(String[] params){
        String code = params[0], er_msg = "";
        try {
            JSONObject errorObject = new JSONObject(params[1]);
            errorObject = errorObject.getJSONObject("errors");
            JSONArray jsonArray = errorObject.getJSONArray("message");
            er_msg = jsonArray.getString(0);
        } catch (Exception e) {
            Log.e(LOG_TAG, "logError E: " + e.getMessage());
        }

        Log.e(LOG_TAG, "Error in request " + code + ". Message: " + er_msg);
        if (code.equalsIgnoreCase("404")) {
            // Uses the inherited context field rather than a parameter, so it depends on the
            // instance's own context.
            ErrorLog.set(Integer.parseInt(code), context.getString(R.string.unable_resolve_host), "", "");
        } else if (code.equalsIgnoreCase("429")) {// Search API limit exceeded.
            ErrorLog.set(Integer.parseInt(code), context.getString(R.string.crossed_search_limit), "", "");
        } else if (code.equalsIgnoreCase("500")) {
            ErrorLog.set(Integer.parseInt(code), context.getString(R.string.error_on_freshsales_side), "", "");
        } else if (code.equalsIgnoreCase("403")) {// Not authorized.
            ErrorLog.set(Integer.parseInt(code), context.getString(R.string.not_authorize), "", "");
        } else if (code.equalsIgnoreCase("401")) {// Authentication required.
            ErrorLog.set(Integer.parseInt(code), context.getString(R.string.not_authorize), "", "");
        } else if (!TextUtils.isEmpty(er_msg)) {
            ErrorLog.set(Integer.parseInt(code), er_msg, "", "");
        }

    }

    /**
     * isSimilarPhone becomes true when the input has at least one character outside the class's
     * Latin and Cyrillic letter ranges. For example "+1 555" has digits and sets it, while a
     * pure-letter name does not, so no matched phone is returned for such searches.
     */
    private JSONArray getContactFromCrmByPhone(Context c, String strNumber) throws Exception {
        JSONArray ja = new JSONArray();

        boolean isSimilarPhone = false;
        Matcher m = Pattern.compile("[^a-zA-Zа-яА-я]").matcher(strNumber);
        if (m.find()) {
            isSimilarPhone = true;
        }

        getContactOrLeadFromCrm(c, ja, strNumber, false, isSimilarPhone);

        return ja;
    }

    /**
     * Each hit is appended to ja as {Id, Name, Phone, attributes:{type}}. Phone is filled only for
     * a similar-phone search whose match came from a Mobile or Work field, and otherwise is "".
     */
    private void getContactOrLeadFromCrm(Context c, JSONArray ja, String strNumber, boolean isLead, boolean isSimilarPhone) throws Exception{
        String prm = "q=" + strNumber + "&include=lead,contact&g=1";
        Log.d(LOG_TAG, "getContactOrLeadFromCrm prm: " + prm);

        String[] params = reqToCrm(c, "/crm/sales/api/search", 1, prm);
        // A null result means not logged in or a network failure. ja stays empty and no ErrorLog
        // is set here.
        if (params == null) {
            return;
        }
        String body = params[1];

        JSONObject  jo;
        if (params[1] != null) {
            String resp_code = params[0];
            if ("200".equals(resp_code)) {
                // A 200 body is expected to be a top-level array. Any other shape throws out of
                // this method to the caller.
                JSONArray jsonArrayAnswer = new JSONArray(body);
                for (int i = 0; i < jsonArrayAnswer.length(); i++) {
                    try {
                        JSONObject jObj = jsonArrayAnswer.getJSONObject(i);
                        jo = new JSONObject();
                        jo.put("Id", "" + jObj.optString("id"));
                        jo.put("Name", jObj.optString("name"));
                        // A hit without more_match throws here. The catch breaks the loop, so
                        // later hits are skipped while hits already added stay in ja.
                        String phoneType = jObj.getJSONObject("more_match").getString("field_name");
                        String phone = "";
                        if (isSimilarPhone && (phoneType.equalsIgnoreCase("Mobile") || phoneType.equalsIgnoreCase("Work"))){
                                phone = jObj.getJSONObject("more_match").getString("field_value");
                        }
                        jo.put("Phone", phone);
                        jo.put("attributes", new JSONObject().put("type", jObj.optString("type")));
                        addToJSONArrayCrm(ja, jo);
                    } catch (Exception e) {
                        Log.e(LOG_TAG, "getContactOrLeadFromCrm E: " + e.getMessage());
                        break;
                    }
                }
                return;
            }
        }

        // Reached for non-200 codes and for a null body.
        logError(params);
    }

    private void addToJSONArrayCrm(JSONArray ja, JSONObject jo) {
        try {
            // Writing at index length appends at the end of the array.
            int id = ja.length();
            ja.put(id, jo);
        } catch (JSONException e) {
            Log.e(LOG_TAG, "addToJSONArrayCrm E: " + e.getMessage());
        }
    }

    /**
     * accountType 1 creates a contact, which may include an email. Any other value creates a lead
     * without one. The outcome is recorded through CallDetails.event with status 1 or -1. Success
     * returns {"name":"First Last","id":...}, and any failure returns "".
     */
    private String createContactInFreshsalesCrm(Context c, ContactInfo ci) throws Exception {
        String firstname = ci.firstName.trim();
        String lastname = ci.lastName.trim();
        // The value sent as email is taken from ci.company.
        String email = ci.company.trim();
        String phone = ci.number;
        String url = "/crm/sales/api/contacts";

        JSONObject jo = new JSONObject(), jTmp;
        Log.d(LOG_TAG, "createContactInCrm ci: " + ci.toString());
        String typeEvent = "cr_contact";
        String objContact = "contact";
        String format = "mobile_number";

        if (ci.accountType == 1) {
            jTmp = new JSONObject().put("first_name", firstname).put("last_name", lastname).put(format, phone);
            if (!TextUtils.isEmpty(email)) {
                jTmp.put("email", email);
            }
            jo.put(objContact, jTmp);
        } else {
            url = "/crm/sales/api/leads";
            typeEvent = "cr_lead";
            objContact = "lead";
            jTmp = new JSONObject().put("first_name", firstname).put("last_name", lastname).put(format, phone);
            jo.put(objContact, jTmp);
        }

        Log.d(LOG_TAG, "createContactInCrm prmJO: " + jo.toString());

        String[] params = reqToCrm(c, url, 3, jo.toString());
        if (params == null) {
            CallDetails.event(ci.callHistoryId, typeEvent, -1, ci.name, "");
            return "";
        }
        JSONObject objectAnswer;
        // Safe to parse because reqToCrm built this text from an int response code.
        int resp_code = Integer.parseInt(params[0]);
        String body = params[1];

        if (body == null) {
            CallDetails.event(ci.callHistoryId, typeEvent, -1, ci.name, "");
            return "";
        }

        if (resp_code == 200 || resp_code == 201) {
            objectAnswer = new JSONObject(body);
            JSONObject jsObj = new JSONObject();
            String n = firstname + " " + lastname;
            jsObj.put("name", n);
            // The response wraps the created record under the same key the request used, "contact"
            // or "lead".
            String id = objectAnswer.getJSONObject(objContact).getString("id");
            jsObj.put("id", id);
            CallDetails.event(ci.callHistoryId, typeEvent, 1, n, "" + id);
            return jsObj.toString();
        } else {
            logError(params);
            // logError runs first so that getViewMsg returns the message just set for this
            // failure.
            CallDetails.event(ci.callHistoryId, typeEvent, -1, ci.name, ErrorLog.getViewMsg());
            return "";
        }
    }

    /**
     * Posts a phone_call linked to the lead or contact in ci.crmId, with a note holding the
     * generated title and optional description. Success records the call id through
     * CallDetails.event and returns the JSON that changeDescriptionWithPath needs to edit the note
     * later.
     */
    private String sendCallToCrm(Context context, ContactInfo ci) throws Exception {
        boolean is_incoming = false;
        // The condition is true for every directionType except 2. For example 1 and 3 give true,
        // and 2 gives false. The result is sent as the boolean call_direction.
        if (ci.directionType == 1 || ci.directionType != 2){
            is_incoming = true;
        }

        String activity_name = "phone_call";
        String obj_IdName = "lead";
        // accountType 0 maps to lead and any other value to contact.
        if (ci.accountType != 0) {
            obj_IdName = "contact";
        }

        JSONObject jInnPhCall = new JSONObject();
        jInnPhCall.put("call_direction", is_incoming);
        jInnPhCall.put("targetable_type", obj_IdName);
        jInnPhCall.put("targetable", new JSONObject().put("id", ci.crmId));

        String noteDescription = getDataSendTitle(context, "Call", ci);
        if (!TextUtils.isEmpty(ci.description)) {
            noteDescription += " \nDescription:  " + ci.description;
        }
        jInnPhCall.put("note", new JSONObject().put("description", noteDescription));

        JSONObject jsonOut = new JSONObject();
        jsonOut.put("phone_call", jInnPhCall);


        Log.d(LOG_TAG, String.format("sendCallToCrm prm: %s", jsonOut.toString()));

        String[] params = reqToCrm(context, "/crm/sales/api/phone_calls", 3, jsonOut.toString());

        if (params == null) {
            CallDetails.event(ci.callHistoryId, "cr_call", -1, ci.number, "NULL");
            return "";
        }
        String body = params[1];

        if ("200".equals(params[0]) || "201".equals(params[0])) {
            // The record is read from the "phone_calls" array, formed as activity_name plus "s",
            // at index 0.
            JSONObject jo = new JSONObject(body).getJSONArray(activity_name + "s").getJSONObject(0);
            String data = jo.getString("id");
            Log.d(LOG_TAG, String.format("sendCallToCrm SUCC id: %s", data));
            jInnPhCall = new JSONObject();
            jInnPhCall.put("targetable_type", jo.getJSONObject("targetable").getString("type"));
            jInnPhCall.put("targetable_id", jo.getJSONObject("targetable").getString("id"));
            jInnPhCall.put("note_id", jo.getString("note_id"));
            jInnPhCall.put("call_id", data);
            CallDetails.event(ci.callHistoryId, "cr_call", 1, ci.number, data);
            return jInnPhCall.toString();
        } else {
            logError(params);
            CallDetails.event(ci.callHistoryId, "cr_call", -1, ci.number, ErrorLog.getViewMsg());
            return "";
        }
    }

    /**
     * Resolves an outcome name to its id in three steps. It gets the activity type id from Prefs
     * or from the selector list, which also caches both task and appointment ids. It then gets the
     * outcome list for that type from Prefs or fetches and caches it. Finally it finds the entry
     * whose name matches, ignoring case. Returns "" if any step finds nothing.
     */
    private String getSampleTask(String typeDataSend, String outcome_name){
        String sales_activity_type_id = Prefs.getPrefsPtr().getPrefsByKey(typeDataSend);
        Log.d(LOG_TAG, "getSampleTask type: " + typeDataSend + " activity_name: " + outcome_name);
        if (TextUtils.isEmpty(sales_activity_type_id)) {
            try {
                String[] params = reqToCrm(context, "/crm/sales/api/selector/sales_activity_types", 1, "");

                // If reqToCrm returned null, this dereference throws and the catch below only
                // logs, so the type id stays empty and the method returns "".
                if (params[1] != null && "200".equals(params[0])) {
                    JSONObject jsonObjectAnswer = new JSONObject(params[1]);
                    JSONArray sales_activity_types = jsonObjectAnswer.getJSONArray("sales_activity_types");
                    JSONObject jObj;
                    for (int i = 0; i < sales_activity_types.length(); i++) {
                        jObj = sales_activity_types.getJSONObject(i);
                        String id = sales_activity_types.getJSONObject(i).getString("id");
                        if (typeDataSend.equalsIgnoreCase(jObj.getString("internal_name"))){
                            sales_activity_type_id = id;
                        }

                        // Both known types are saved on every fetch, so a later lookup of the
                        // other type reads Prefs without another request.
                        switch (jObj.getString("internal_name")){
                            case TASK:
                                Prefs.getPrefsPtr().savePrefsByKey(TASK, id);
                                break;
                            case APPOINTMENT:
                                Prefs.getPrefsPtr().savePrefsByKey(APPOINTMENT, id);
                                break;
                        }
                    }

                    // Re-reads Prefs in case the loop saved the id under this key.
                    if (TextUtils.isEmpty(sales_activity_type_id)){
                        sales_activity_type_id = Prefs.getPrefsPtr().getPrefsByKey(typeDataSend);
                    }
                }
            } catch (Exception e){
                Log.e(LOG_TAG, "getSampleTask E1: " + e.getMessage());
            }
        }

        if (!TextUtils.isEmpty(sales_activity_type_id)){
            String key;
            String allOut;

            // Any typeDataSend other than appointment uses the task outcome cache key.
            if (typeDataSend.equalsIgnoreCase(APPOINTMENT)){
                key = OUTCOMES_APPOINTMENT;//appointment outcome id
                allOut = Prefs.getPrefsPtr().getPrefsByKey(key);
            } else {
                key = OUTCOMES_TASK;
                allOut = Prefs.getPrefsPtr().getPrefsByKey(key);
            }

            if (TextUtils.isEmpty(allOut)){
                String url = "/crm/sales/api/selector/sales_activity_types/" + sales_activity_type_id + "/sales_activity_outcomes";
                // salesActivitySettigs caches the body only on a 200, so a failed fetch leaves the
                // key empty and it is tried again next time.
                allOut = salesActivitySettigs(key, url);
            }

            return getActivitySettingsId(allOut, outcome_name, "sales_activity_outcomes");
        }

        return "";
    }

    /**
     * Parses jsonResp as an object, takes the array under rootJSON and returns the id of the first
     * entry whose name matches, ignoring case. For example
     * {"sales_activity_outcomes":[{"id":5,"name":"Interested"}]} with "interested" gives "5".
     * Empty or invalid JSON gives "".
     */
    private String getActivitySettingsId(String jsonResp, String name_outc, String rootJSON){
        String aOutcomeID = "";

        try {
            JSONObject jsonObjectAnswer = new JSONObject(jsonResp);
            JSONArray sales_activity_outcomes = jsonObjectAnswer.getJSONArray(rootJSON);

            JSONObject jObj;
            for (int i = 0; i < sales_activity_outcomes.length(); i++) {
                jObj = sales_activity_outcomes.getJSONObject(i);
                if (jObj.getString("name").equalsIgnoreCase(name_outc)){
                    aOutcomeID = sales_activity_outcomes.getJSONObject(i).getString("id");
                    break;
                }
            }
        } catch (Exception e) {
            Log.e(LOG_TAG, "getActivitySettingsId E: " + e.getMessage());
        }
         return aOutcomeID;
    }

    /**
     * Requests on every call without reading Prefs. A 200 body is stored raw under key and
     * returned. Any other code, a null result or an exception returns "".
     */
    private String salesActivitySettigs(String key, String url){
        String aOutcomeResponse = "";

        try {
            Log.d(LOG_TAG, "salesActivitySettigs key: " + key);
            String[] params = reqToCrm(context, url, 1, "");
            if (params[1] != null && "200".equals(params[0])) {
                Prefs.getPrefsPtr().savePrefsByKey(key, params[1]);
                aOutcomeResponse = params[1];
            }
        } catch (Exception e) {
            Log.e(LOG_TAG, "salesActivitySettigs E: " + e.getMessage());
        }

        return aOutcomeResponse;
    }

    /**
     * The entity types list is fetched and overwrites its cache on each call. Its root array name
     * equals the cache key, which is why key is passed as rootJSON.
     */
    private String salesActivityEntityTypesId(String task_type_name){
        String key = TASK_ENTITY_TYPES, url = "/crm/sales/api/selector/sales_activity_entity_types";
        url = salesActivitySettigs(key, url);

        return getActivitySettingsId(url, task_type_name, key);
    }

    /**
     * The item holds "value", the selected position saved by saveDataToJson, and an optional "arr"
     * of labels. For example value 2 with arr ["a","b","c"] returns "c". No arr, a missing item or
     * a position outside the array gives "".
     */
    private String spinnerValue(JSONObject jo, String item_tag){
        int position;
        String[] names;
        try {
            position = jo.getJSONObject(item_tag).getInt("value");
            JSONArray ja = jo.getJSONObject(item_tag).optJSONArray("arr");
            if (ja != null) {
                names = new String[ja.length()];
                for (int i = 0; i < names.length; i++) {
                    names[i] = ja.optString(i);
                }
                // return item
                 return names[position];
            }
        } catch (Exception e) {
            Log.e(LOG_TAG, "spinnerValue E: " + e.getMessage());
        }
        return "";
    }

    /**
     * Date and time come from two separate instants joined as "yyyy-MM-ddTHH:mm:ssZ". A time of -100
     * uses no_time instead, so all-day values read "<date>T09:00:00Z". A picked time is
     * joined to the date in the device's default time zone and written in UTC. With no_time, the
     * date uses the device's default time zone and the Z is fixed text.
     */
    private static String convertDataTime(long date, long time, String no_time){
        // New formatters per call, because setTimeZone below changes them and SimpleDateFormat
        // instances are not thread-safe. Locale.US keeps the digits ASCII whatever the device
        // locale.
        DateFormat fmt1 = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        DateFormat fmt3 = new SimpleDateFormat("HH:mm:ss", Locale.US);

        String s1 = fmt1.format(new Date(date));
        String s2 = no_time;
        if (time != -100){
            Date dateTime = new Date(DateTimeUtils.sumDateWithTimeToUTC(date, time, true));
            fmt1.setTimeZone(TimeZone.getTimeZone("UTC"));
            fmt3.setTimeZone(TimeZone.getTimeZone("UTC"));
            s1 = fmt1.format(dateTime);
            s2 = fmt3.format(dateTime);
        }
        return s1 + "T" + s2 + "Z";
    }

    /**
     * Returns -100 when the item or its value is missing, which convertDataTime reads as "no time"
     * and fills with its no_time argument. A stored -1 means "now" and becomes the current millis.
     */
    private long getTimeFromConfigJSON(JSONObject jo, String item_tag){
        long time = -100;
        try {
            time = jo.getJSONObject(item_tag).optLong("value", time);
            if (time == -1){
                Calendar calendar = Calendar.getInstance();
                time = calendar.getTimeInMillis();
            }
        } catch (Exception e) {
            Log.e(LOG_TAG, "getTimeFromConfigJSON E: " + e.getMessage());
        }
        return time;
    }

    /**
     * Returns the text after the last occurrence of a, or "" when a is absent or ends the string.
     * For example "(GMT-05:00) Eastern" with "0) " gives "Eastern".
     */
    static String after(String value, String a) {
        // Returns a substring containing all characters after a string.
        int posA = value.lastIndexOf(a);
        if (posA == -1) {
            return "";
        }
        int adjustedPosA = posA + a.length();
        if (adjustedPosA >= value.length()) {
            return "";
        }
        return value.substring(adjustedPosA);
    }

    /**
     * Builds a task or appointment from the form JSON and posts it. The title and notes items must
     * exist, or their JSONException propagates. Returns true only for a 200 or 201 response.
     */
    private boolean sendAdditionalEventToCrm(Context context, ContactInfo ci, JSONObject jo, int typeEvent) throws Exception {
        boolean isAllDay;
        boolean isServerSucc = false;
        String dataSendValue = jo.optString("typeDataSend");
        String title = jo.getJSONObject("titleEdit").getString("value");
        String note = jo.getJSONObject("notesEdit").getString("value");

        JSONObject jTmp = new JSONObject();
        String outcomeID = "";

        // The outcome is sent only when a label is selected and its id can be resolved. Otherwise
        // outcome_id is left out of the body.
        String temp = spinnerValue(jo, "outcomeSpinner");
        if (!TextUtils.isEmpty(temp)) {
            // call and appointment forms both take an appointment outcome
            outcomeID = getSampleTask(TASK.equalsIgnoreCase(dataSendValue) ? TASK : APPOINTMENT, temp);
        }

        jTmp.put("title", title);
        if (!TextUtils.isEmpty(outcomeID)) {
            jTmp.put("outcome_id", outcomeID);
        }

        String url;
        if (!TASK.equalsIgnoreCase(dataSendValue)) {
            // The time zone sent is the label text after the last "0) ", as the after helper
            // shows.
            String time_zone = after(spinnerValue(jo, "timezoneSpinner"), "0) ");

            isAllDay = jo.getJSONObject("allDayCheckBox").getBoolean("value");
            long fromDate = getTimeFromConfigJSON(jo, "fromDateText");
            long endDate = getTimeFromConfigJSON(jo, "toDateText");
            long fromTime = getTimeFromConfigJSON(jo, "fromTimeText");
            long endTime = getTimeFromConfigJSON(jo, "toTimeText");

            String fd;
            String ed;
            // With a picked time, both ends are converted to UTC. For all-day events, the date is
            // formatted in the device zone and the times are fixed at 09:00:00 and 18:00:00.
            if (!isAllDay) {
                fd = convertDataTime(fromDate, fromTime, "");
                ed = convertDataTime(endDate, endTime, "");
            } else {
                fd = convertDataTime(fromDate, -100, "09:00:00");
                ed = convertDataTime(endDate, -100, "18:00:00");
            }

            jTmp.put("from_date", fd);
            jTmp.put("end_date", ed);
            jTmp.put("time_zone", time_zone);
            jTmp.put("is_allday", isAllDay);

            url = "/crm/sales/api/appointments";
        } else {
            temp = spinnerValue(jo, "typeSpinner");

            long dueDate = getTimeFromConfigJSON(jo, "dueDateText");
            long dueTime = getTimeFromConfigJSON(jo, "dueTimeText");
            String dt = convertDataTime(dueDate, dueTime, "");

            String task_type_id = null;
            if (!TextUtils.isEmpty(temp)){
                // The task type label is resolved to an id through the entity types list. The
                // field is sent only when an id is found.
                task_type_id = salesActivityEntityTypesId(temp);
            }

            if (!TextUtils.isEmpty(task_type_id)){
                jTmp.put("task_type_id", task_type_id);
            }

            jTmp.put("due_date", dt);
            url = "/crm/sales/api/tasks";
        }

        String type = "Contact";
        // accountType 0 maps to Lead and any other value to Contact, the same split as
        // sendCallToCrm.
        if (ci.accountType == 0){
            type = "Lead";
        }

        // The attendee list, owner and target fields are added to both task and appointment
        // bodies.
        jTmp.put("appointment_attendees_attributes",
                new JSONArray().put(0, new JSONObject().put("attendee_type", type).put("attendee_id", ci.crmId)));
        jTmp.put("owner_id", CrmData.getCrmSecurityKey());
        jTmp.put("targetable_id", ci.crmId);
        jTmp.put("targetable_type", type);

        jTmp.put("description", note);

        JSONObject jorig = new JSONObject();
        // The wrapper key is "task", or "appointment" for the appointments endpoint (call and appointment forms).
        jorig.put(url.endsWith("/appointments") ? APPOINTMENT : TASK, jTmp);
        Log.d(LOG_TAG, "sendAdditionalEventToCrm jo: " + jorig.toString());

        String[] params = reqToCrm(context, url, 3, jorig.toString());

        // A null result means not logged in or a network failure. It returns false without setting
        // any ErrorLog message.
        if (params == null) {
            return false;
        }

        if ("200".equals(params[0]) || "201".equals(params[0])) {
            isServerSucc = true;
        } else {
            logError(params);
        }

        return isServerSucc;
    }

    /**
     * Returns null when the note is not found or the request fails, and
     * changeDescriptionWithPath then leaves the note as it is.
     */
    private String getCallDescription(String targetable_type, String targetable_id, String note_id) throws Exception {
        String description = null;
        // targetable_type plus "s" forms the collection path, for example "lead" and 42 give
        // "/crm/sales/api/leads/42".
        String url = "/crm/sales/api/" + targetable_type + "s/" + targetable_id;
        String include = "notes";
        String prm = "include=" + include;
        String body;

        try {
            Log.d(LOG_TAG, String.format("getCallDescription prm: %s", prm));

            String[] params = reqToCrm(context, url, 1, prm);
            // A null params throws here, and the catch turns it into a null return, so the caller
            // skips the update.
            if ("201".equals(params[0]) || "200".equals(params[0])){
                if (params[1] != null) {
                    body = params[1];
                    JSONObject json = new JSONObject(body);
                    JSONArray jArray = json.getJSONArray(include);

                    if(jArray != null) {
                        for (int i=0;i<jArray.length();i++){
                            JSONObject jCall = jArray.getJSONObject(i);
                            // Note ids are compared as strings, ignoring case. The first match
                            // wins.
                            if (jCall.getString("id").equalsIgnoreCase(note_id)){
                                description = jCall.getString("description");
                                break;
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            Log.e(LOG_TAG, String.format("getCallDescription E: %s", e.getMessage()));
        }

        return description;
    }

    /**
     * Reads the note's current text, appends "\n " and the new text, then writes it back with
     * request type 6. For example "Call at 10:00" plus "Follow up" becomes "Call at 10:00\n Follow
     * up". Missing keys in objEvent throw out of this method. Only a 200 response counts as
     * success.
     */
    private boolean changeDescriptionWithPath(String objEvent, String descriptonEvent) throws Exception {

        JSONObject jsonObjectCall = new JSONObject(objEvent);
        String typeObj = jsonObjectCall.getString("targetable_type");
        String idObj = jsonObjectCall.getString("targetable_id");
        String note_id = jsonObjectCall.getString("note_id");
        String url = "/crm/sales/api/notes/" + note_id;
        String typeStr;
        if ("lead".equalsIgnoreCase(typeObj)) {
            typeStr = "Lead";
        } else {
            typeStr = "Contact";
        }

        String desc = getCallDescription(typeObj, idObj, note_id);
        if (desc == null)
            return false;
        desc += "\n " + descriptonEvent;

        // The description is escaped with JSONObject.quote. targetable_id is inserted without
        // quotes, so it must be numeric text to keep the body valid JSON.
        String content = "{\"note\":{\"description\":" + JSONObject.quote(desc) + ", \"targetable_type\":\"" + typeStr + "\", \"targetable_id\":" + idObj + "}}";
        boolean isServerSucc = true;
        try {
            // PUT
            Log.d(LOG_TAG, String.format("changeDescriptionWithPath prm: %s", content));

            String[] params = reqToCrm(context, url, 6, content);
            // A null params makes this throw, and the catch reports it as a failure.
            String resp_code = params[0];

            if (!"200".equals(resp_code)) {
                isServerSucc = false;
            }
        } catch (Exception e) {
            isServerSucc = false;
            Log.e(LOG_TAG, String.format("changeDescriptionWithPath E: %s  ", e.getMessage()));
        }

        return isServerSucc;
    }

    /**
     * Fetches each id as a contact when Type is "1" and as a lead otherwise, and collects {Id,
     * Name, Phone, attributes:{type}}. Returns null for empty input or when nothing was collected.
     */
    private JSONArray getContactById(Context c, JSONArray incomArray) throws Exception {

        String url;
        JSONObject jo, jTmp;
        JSONArray ja = new JSONArray();

        int len = incomArray.length();

        if (len == 0) {
            return null;
        }

        String resp_code;
        String name, id, type, typeInFS, phone;
        Log.d(LOG_TAG, "getContactById incomArray: " + incomArray.toString());

        for (int i = 0; i < (len); i++) {
            id = incomArray.getJSONObject(i).getString("Id");

            // The type labels written to attributes are "Contact" and "Leads".
            if (incomArray.getJSONObject(i).getString("Type").equals("1")){
                typeInFS = "contact";
                type = "Contact";
            } else {
                typeInFS = "lead";
                type = "Leads";
            }

            url = "/crm/sales/api/" + typeInFS + "s/" + id + "/";
            Log.d(LOG_TAG, "getContactById: " + url);
            String[] params = reqToCrm(c, url, 1, "");

            // A missing response for any id returns null at once, dropping results already
            // gathered for earlier ids.
            if (params == null || params[1] == null) {
                Log.e(LOG_TAG, "getContactById err: no content/nothing found");
                return null;
            }

            // A non-JSON body throws out of the method. Non-200 codes are skipped silently,
            // without logError.
            jTmp = new JSONObject(params[1]);
            resp_code = params[0];

            if ("200".equals(resp_code)) {
                if (jTmp.length() < 1) {
                    return null;
                }

                try {
                    jo = new JSONObject();
                    jTmp = jTmp.getJSONObject(typeInFS);

                    id = jTmp.getString("id");
                    name = jTmp.getString("display_name");
                    phone = jTmp.getString("mobile_number");
                    // getString turns a JSON null into the text "null". A contact without a mobile
                    // number therefore falls back to work_number, which may itself be "null".
                    if (phone.equalsIgnoreCase("null")) {
                        phone = jTmp.getString("work_number");
                    }
                    jo.put("Id", id);
                    jo.put("Name", name);
                    jo.put("Phone", phone);
                    jo.put("attributes", new JSONObject().put("type", type));
                    addToJSONArrayCrm(ja, jo);
                } catch (Exception e) {
                    Log.e(LOG_TAG, "getContactById E: " + e.getMessage());
                }
            }
        }

        if (ja.length() > 0){
            return ja;
        } else {
            return null;
        }
    }

    @Override
    public int getInflateResourceId(String inflatSection){
        // Only the task section gets the task layout. Any other section name, including call, gets
        // the event layout.
        if (inflatSection.equalsIgnoreCase(TASK)) {
            return R.layout.activity_edit_task_freshsales;
        }
        return R.layout.activity_edit_event_freshsales;
    }

    // date and time values of -1 are replaced with the current time
    @Override
    public void afterConfigureInflateView() {
        Calendar calendar = Calendar.getInstance();
        long timeInM = calendar.getTimeInMillis();

        // Event forms fill from date, from time and to date with now, and the to time with now
        // plus one hour. Task forms fill only their start date and time. Each field is changed
        // only when its stored value is -1.
        if (!typeDataSend.equalsIgnoreCase(TASK)) {
            TextView startDateText = (TextView) mainParentView.findViewById(R.id.from_date_text);
            TextView startTimeText = (TextView) mainParentView.findViewById(R.id.from_time_text);
            TextView endDateText = (TextView) mainParentView.findViewById(R.id.to_date_text);
            TextView endTimeText = (TextView) mainParentView.findViewById(R.id.to_time_text);

            try {
                JSONObject jo = getItemConfigureJson(startDateText.getTag().toString());
                    if (jo.getLong("value") == -1){
                        setValue(startDateText.getTag().toString(), timeInM);
                    }
            } catch (Exception e) {
                Log.e(LOG_TAG, "afConfInflView startDT E1: " + e.getMessage());
            }

            try {
                JSONObject jo = getItemConfigureJson(startTimeText.getTag().toString());
                if (jo.getLong("value") == -1){
                    setValue(startTimeText.getTag().toString(), timeInM);
                }
            } catch (Exception e) {
                Log.e(LOG_TAG, "afConfInflView startTT E1: " + e.getMessage());
            }

            try {
                JSONObject jo = getItemConfigureJson(endDateText.getTag().toString());
                if (jo.getLong("value") == -1){
                    setValue(endDateText.getTag().toString(), timeInM);
                }
            } catch (Exception e) {
                Log.e(LOG_TAG, "afConfInflView endDT E: " + e.getMessage());
            }

            // Uses the base class's default time pattern with the device's default locale for the
            // end-time text shown on screen.
            DateFormat fmt2 = new SimpleDateFormat(getTimeFormatDefault());

            String tag =  endTimeText.getTag().toString();
            JSONObject jo = getItemConfigureJson(tag);
            try {
                if (jo.getLong("value") == -1){
                    // The hour is added only after the start values were set with the unshifted
                    // time, so the order matters. For example a start of 14:10 gives an end of
                    // 15:10.
                    timeInM = timeInM + TimeUnit.MINUTES.toMillis(60);
                    setValue(tag, timeInM);
                    String f = fmt2.format(timeInM);
                    endTimeText.setText(f);
                }
            } catch (Exception e) {
                Log.e(LOG_TAG, "afConfInflView to_time_text ");
            }
            dateSetting(startDateText.getTag().toString(), startTimeText.getTag().toString(), endDateText.getTag().toString(), endTimeText.getTag().toString());

        } else {
            TextView startDateText = (TextView) mainParentView.findViewById(R.id.start_date_text);
            TextView startTimeText = (TextView) mainParentView.findViewById(R.id.start_time_text);

            try {
                JSONObject jo = getItemConfigureJson(startDateText.getTag().toString());
                if (jo.getLong("value") == -1){
                    setValue(startDateText.getTag().toString(), timeInM);
                }
            } catch (Exception e) {
                Log.e(LOG_TAG, "afConfInflView fromDT E7: " + e.getMessage());
            }

            try {
                JSONObject jo = getItemConfigureJson(startTimeText.getTag().toString());
                if (jo.getLong("value") == -1){
                    setValue(startTimeText.getTag().toString(), timeInM);
                }
            } catch (Exception e) {
                Log.e(LOG_TAG, "afConfInflView fromTT E7: " + e.getMessage());
            }
        }
    }

    @Override
    public void correctSaveSet(Context c){
    }

    @Override
    public void configureView(final View view) {
        // The base configuration runs first, then the form-specific wiring below for the view's
        // tag.
        super.configureView(view);
        String tag = (String)view.getTag();
        if (TextUtils.isEmpty(tag)) {
            return;
        }
        final JSONObject jo = getItemConfigureJson(tag);

        // Only event forms have the all-day checkbox and the from and to time rows. Task forms
        // skip this.
        if (!typeDataSend.equalsIgnoreCase(TASK)) {
            switch (tag) {
                case "allDayCheckBox":
                    if (view instanceof CheckBox) {
                        final LinearLayout llFrom = (LinearLayout) mainParentView.findViewById(R.id.from_time_layout);
                        final LinearLayout llTo = (LinearLayout) mainParentView.findViewById(R.id.to_time_layout);
                        boolean cBOxValue = jo.optBoolean("value", false);

                        if (cBOxValue) {
                            // INVISIBLE rather than GONE keeps the rows' space in the layout, so
                            // the form does not shift when toggled.
                            llFrom.setVisibility(View.INVISIBLE);
                            llTo.setVisibility(View.INVISIBLE);
                        } else {
                            llFrom.setVisibility(View.VISIBLE);
                            llTo.setVisibility(View.VISIBLE);
                        }

                        ((CheckBox) view).setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
                            @Override
                            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                                try {
                                    // Writes the checked state into the item JSON for this tag
                                    // under "value", where sendAdditionalEventToCrm reads
                                    // allDayCheckBox.
                                    jo.put("value", isChecked);
                                    if (isChecked) {
                                        llFrom.setVisibility(View.INVISIBLE);
                                        llTo.setVisibility(View.INVISIBLE);
                                    } else {
                                        llFrom.setVisibility(View.VISIBLE);
                                        llTo.setVisibility(View.VISIBLE);
                                    }
                                } catch (Exception e) {
                                    Log.e(LOG_TAG, String.format("configureView; setOnCheckedChangeListener - type: %s tag: %s", typeDataSend, tag));
                                }

                            }
                        });
                    }
                    break;
                default:
                    break;
            }
        }
    }

    // Stores the entered event values in the configure json.
    @Override
    public boolean saveDataToJson() throws JSONException {
        EditText title = (EditText) mainParentView.findViewById(R.id.title_edit);
        Spinner outSp = (Spinner) mainParentView.findViewById(R.id.outcome_spinner);
        EditText note = (EditText) mainParentView.findViewById(R.id.note_edit);

        // Values are stored before the title check, so they remain in the configure JSON even when
        // this returns false.
        setValue(title.getTag().toString(), title.getText().toString());
        if (TASK.equalsIgnoreCase(this.typeDataSend)) {
            Spinner typeSpinner = (Spinner) mainParentView.findViewById(R.id.type_spinner);
            // Spinner positions are stored, not labels. The int widens to the long overload, and
            // spinnerValue later maps the position back to a label through "arr".
            setValue(typeSpinner.getTag().toString(), typeSpinner.getSelectedItemPosition());

            // The date values are copied from items already in the configure JSON, not read from
            // widgets, into the view date keys.
            long dt = getItemConfigureJson("dueDateText").getLong("value");
            setValue("viewDateText", dt);
        } else {
            Spinner timezoneSpinner = (Spinner) mainParentView.findViewById(R.id.timezone_spinner);
            setValue(timezoneSpinner.getTag().toString(), timezoneSpinner.getSelectedItemPosition());

            long dt = getItemConfigureJson("fromDateText").getLong("value");
            setValue("viewDateText", dt);

            long dt_end = getItemConfigureJson("toDateText").getLong("value");
            setValue("viewEndDateText", dt_end);
        }

        setValue(outSp.getTag().toString(), outSp.getSelectedItemPosition());
        setValue(note.getTag().toString(), note.getText().toString());

        // An empty title returns false after showing a toast and an error on the field.
        if (TextUtils.isEmpty(title.getText())) {
            Toast.makeText(this.context, this.context.getString(R.string.error_field_required), Toast.LENGTH_LONG).show();
            title.setFocusableInTouchMode(true);
            title.requestFocus();
            title.setError(this.context.getString(R.string.error_field_required));
            return false;
        }
        return true;
    }

    /**
     * These overrides only delegate to EntityBaseConfig.
     */
    @Override
    public void setValue(String prm, long value) {
        super.setValue(prm, value);
    }
    @Override
    public void setValue(String prm, String value) {
        super.setValue(prm, value);
    }
    @Override
    public JSONObject getItemConfigureJson(String ItemId) {
        return super.getItemConfigureJson(ItemId);
    }

    private String validAndFixURL(String url){
        String outUrl = null;

        try {
            // Spaces are removed first, so "ac me" becomes "acme" before parsing.
            url = url.replaceAll(" ", "");

            Uri uri = Uri.parse(url);
            Log.d(LOG_TAG, "uri.getScheme(): " + uri.getScheme());
            Log.d(LOG_TAG, "uri.getAuthority(): " + uri.getAuthority());
            Log.d(LOG_TAG, "uri.getPath(): " + uri.getPath());
            Log.d(LOG_TAG, "uri.getSchemeSpecificPart(): " + uri.getSchemeSpecificPart());
            Log.d(LOG_TAG, "uri.getHost = " + uri.getHost());

            // A colon within the first seven characters is taken as a scheme. The URL is then
            // rebuilt as https plus the parsed authority and path.
            if (url.contains(":") && url.indexOf(":") <= 6) {
                String http = "http";
                String https = "https";
                if (uri.getScheme() == null || uri.getScheme().equals(http)) {
                    // any scheme is replaced with https
                } else if (uri.getScheme().equals(https)) {
                    // any scheme is replaced with https
                }
                outUrl = https + "://";
                if (uri.getAuthority() != null) {
                    outUrl += uri.getAuthority();
                }
                if (uri.getPath() != null) {
                    outUrl += uri.getPath();
                }

                // Covers inputs whose parse has neither authority nor path, keeping the
                // scheme-specific text instead.
                if (uri.getAuthority() == null && uri.getPath() == null) {
                    outUrl += uri.getSchemeSpecificPart();
                }
            } else {
                String strHttps = "https";
                String strHttp = "http";
                String strS = strHttps + "://";
                int skip = 0;

                if (url.indexOf(strHttps) == 0) {
                    skip = 5;
                } else if (url.indexOf(strHttp) == 0) {
                    skip = 4;
                }
                if (url.indexOf("/") != -1 && url.indexOf("/") <= 6) {
                    if (url.toCharArray()[url.indexOf("/") + 1] == '/') {
                        outUrl = strS + url.substring(url.indexOf("/") + 2, url.length());
                    } else {
                        outUrl = strS + url.substring(url.indexOf("/") + 1, url.length());
                    }
                } else {
                    outUrl = strS + url.substring(0, url.length());
                }
            }
            //formatting
            url = outUrl;
            uri = Uri.parse(url);
            outUrl = uri.getSchemeSpecificPart().toLowerCase().replaceAll("(^\\W*)", "");

            String suffix = "myfreshworks.com";
            String phost = "";
            // Only the text before the first occurrence of the suffix is kept. Without the suffix,
            // the whole remaining text is used as the subdomain.
            int idx = outUrl.indexOf(suffix);
            if (idx > -1) {
                phost = outUrl.substring(0, idx);
            } else {
                phost = outUrl;
            }

            // Trailing dots are removed, so "acme." becomes "acme" before the suffix is appended
            // again.
            phost = Utils.trimEndingW(phost).replaceAll("\\.+$", "");
            outUrl = String.format("https://%s.%s", phost, suffix);
            Log.hd("FreshSalesApi", "validAndFixURL newUrl: " + outUrl);
        } catch (Exception e) {
            Log.e(LOG_TAG, "validAndFixURL E: " + e.getMessage());
            outUrl = null;
        }
        return outUrl;
    }

    /**
     * Signs in with email and password. Success requires a 200 and login "success", and returns
     * the auth token, or "" otherwise. The account is saved before getObjIdFromCrm runs because
     * reqToCrm reads the stored URL and credentials. It is then saved again with the owner id
     * found by the user search.
     */
    @SuppressWarnings("unused")
    private String loginToFreshsalesCrmOld(Context c, String url, String login, String password) throws JSONException {

        // Uses Utils.validAndFixURL rather than this class's own validAndFixURL.
        String fsUrl = Utils.validAndFixURL(url);
        String ownerId = "";

        RestClient client = new RestClient(fsUrl + authUrl);
        client.addHeader("Content-Type", "application/json");
        client.addHeader("Accept", "application/json");
        JSONObject jo;
        jo = new JSONObject().put("user", new JSONObject().put("email", login).put("password", password));
        Log.d(LOG_TAG, "loginToFreshsalesCrm URL: " + fsUrl);
        client.setJSON(jo);
        client.setUsedSelfSignedCertificat(false);

        try {
            client.execute(3);
        } catch (Exception e) {
            Log.e(LOG_TAG, "loginToFreshsalesCrm E2: " + e.getMessage());
            return "";
        }

        // A non-JSON response body throws JSONException out of this method, because only execute
        // is inside the try.
        JSONObject jsonRootObject = new JSONObject(client.getResponse());
        int code = client.getResponseCode();
        String crmToken;

        if (code == 200 && jsonRootObject.optString("login").equalsIgnoreCase("success")) {
            //Login successfull
            crmToken = jsonRootObject.optString("auth_token");
            Log.d(LOG_TAG, "loginToFreshsalesCrm token received");
            CrmData.saveCrmAccountInfo(fsUrl, login, password, crmToken, "", true);
            try {
                ownerId = getObjIdFromCrm(c, login, "user");
            } catch (Exception e) {
                Log.e(LOG_TAG, "loginToFreshsalesCrm get owner_id E: " + e.getMessage());
            }

            CrmData.saveCrmAccountInfo(fsUrl, login, password, crmToken, ownerId, true);
        } else {
            // A 404 is reported as an unresolvable host with the "url" field. Any other failure is
            // reported as bad credentials with the server's message.
            if (code == 404) {
                ErrorLog.set(code, c.getString(R.string.unable_resolve_host), "", "url");
                Log.e(LOG_TAG, "loginToFreshsalesCrm; E5: " + client.getResponse());
            } else {
                ErrorLog.set(0, "Error in request. Bad credentials. ", jsonRootObject.optString("message"), "");
                Log.e(LOG_TAG, "loginToFreshsalesCrm; E: " + client.getResponse());
            }
            crmToken = "";
        }
        return crmToken;
    }
}
