/*
 * Connects the app to a Freshsales CRM account over its REST API: it signs in for a token, finds
 * contacts and leads by phone number or id, creates contacts or leads, logs calls with a note,
 * appends text to that note, and posts tasks or appointments built from an edit form. Nearly every
 * API call goes through requestToFreshsalesCrm, which turns the stored account name into an https
 * base URL, signs in again when no token is stored, and returns the status code and body, or null.
 * CrmData holds the base URL, token and owner id, while Prefs caches activity type ids and outcome
 * lists. The form half inflates a task or event layout, fills in default dates, and writes widget
 * values into the config JSON that the send step later reads.
 */
package com.fenvidex.phone2crm.CRMS;

import android.content.Context;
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

import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Freshsales implementation of IBaseConfig; the base class supplies context, typeDataSend,
 * mainParentView and the per-tag config JSON that the form methods read and write.
 */
@SuppressWarnings({"SameParameterValue", "WeakerAccess"})
public class Freshsales extends EntityBaseConfig implements IBaseConfig {
    private final String authUrl = "/api/sign_in";
    private final String queryUrl = "/api/";
    private final String contactsUrl = "/api/contacts";
    private final String leadsUrl = "/api/leads";
    private final String searchUrl = "/api/search";
    private final String notesUrl = "/api/notes";
    private final String callsUrl = "/api/phone_calls";
    private final String tasksUrl = "/api/tasks";
    private final String appointmentsUrl = "/api/appointments";
    private final String ownersUrl = "/api/selector/owners";
    private final String outcomesUrl = "/api/selector/sales_activity_outcomes";
    private final String activityTypesUrl = "/api/selector/sales_activity_types";
    private final String activityEntityTypesUrl = "/api/selector/sales_activity_entity_types";
    // Used both as a Prefs key and as the name of the JSON array in the entity types response.
    private static final String TASK_ENTITY_TYPES = "sales_activity_entity_types";
    // Name of the array in an outcomes response and the last path segment of the outcomes URL.
    private static final String OUTCOMES = "sales_activity_outcomes";
    // TASK and APPOINTMENT are matched against typeDataSend, serve as Prefs keys for the cached
    // activity type ids, and become the root key of the posted body.
    private static final String TASK = "task";
    private static final String APPOINTMENT = "appointment";
    // Prefs keys for the cached outcome lists of tasks and of appointments.
    private static final String OUTCOMES_TASK = "outcomes_task";
    private static final String OUTCOMES_APPOINTMENT = "outcomes_appointment";
    private final int FSALES_CALL = 1;
    private final int FSALES_TASK = 2;
    private final int FSALES_APPOINTMENT = 3;
    private final String LOG_TAG = "FreshSales";

    // Sets the date and time patterns kept by the base class; under a Japanese default locale they
    // are swapped for patterns with the 年/月/日 and 時/分 markers.
    public Freshsales(Context context) {
        super(context);

        setDateFormat("MM/dd/yyyy");
        setTimeFormat("HH:mm");

        if (Locale.getDefault().getLanguage().equalsIgnoreCase("ja")) {
            setDateFormat("yyyy年 MM月 dd日");
            setTimeFormat("HH時 mm分");
        }
    }

    // Returns the token from loginToFreshsalesCrm, or "" when sign-in fails.
    @Override
    public String crmLogin(Context context, String loginCrm, String password, String key, String securityKey) throws Exception {
        return loginToFreshsalesCrm(context, loginCrm, password, key);
    }

    // ErrorLog is cleared first so any message left afterwards comes from this send. Type names
    // are matched without regard to case; any other value returns false and sets no error.
    @Override
    public boolean sendDataToCrm(Context context, ContactInfo curContact, JSONObject jo) throws Exception {
        ErrorLog.clear();
        if (jo == null) {
            Log.e(LOG_TAG, "sendDataToCrm: Empty JSON");
            ErrorLog.set(0, "Empty JSON", "", "");
            return false;
        }
        String typeDataSend = jo.optString("typeDataSend");
        if (TextUtils.isEmpty(typeDataSend)) {
            Log.e(LOG_TAG, "sendDataToCrm: Unkn TypeDataSend");
            ErrorLog.set(0, "Unkn TypeDataSend", "", "");
            return false;
        }
        // A "call" form is posted to the appointments endpoint, because
        // sendAdditionalEventToFreshsalesCrm treats every type except "task" as an appointment.
        if (typeDataSend.equalsIgnoreCase("call")) {
            return sendAdditionalEventToFreshsalesCrm(context, curContact, jo, FSALES_CALL);
        } else if (typeDataSend.equalsIgnoreCase(TASK)) {
            return sendAdditionalEventToFreshsalesCrm(context, curContact, jo, FSALES_TASK);
        } else if (typeDataSend.equalsIgnoreCase(APPOINTMENT)) {
            return sendAdditionalEventToFreshsalesCrm(context, curContact, jo, FSALES_APPOINTMENT);
        }
        return false;
    }

    // Returns {"name","id"} JSON for the new record, or "" on failure.
    @Override
    public String createContactInCrm(Context context, ContactInfo curContact) throws Exception {
        return createContactInFreshsalesCrm(context, curContact);
    }

    // Returns the call and note ids as JSON, or "" on failure.
    @Override
    public String sendDataAboutCallToCrm(Context context, ContactInfo curEventContact) throws Exception {
        return sendCallToFreshsalesCrm(context, curEventContact);
    }

    // description carries the JSON returned by sendDataAboutCallToCrm, and the second argument is
    // the text added to that call's note.
    @Override
    public boolean updateDataAboutCallToCrm(Context context, String description, String JSONDataForUpdate) throws Exception {
        return chandeDescriptionWithPath(description, JSONDataForUpdate);
    }

    // Returns the matches as {Id, Name, Phone, attributes.type} objects; the array is empty when
    // nothing matches or the request fails.
    @Override
    public JSONArray searchObjectEvent(Context context, String phoneNumber, boolean contactFromServer) throws Exception {
        return getContactFromFreshsalesCrmByPhone(context, phoneNumber);
    }

    // Returns null when nothing could be loaded.
    @Override
    public JSONArray searchObjectID(Context context, JSONArray objects) throws Exception {
        return getContactFromFreshsalesById(context, objects);
    }

    // Signs in with the second argument as the email and the third as the password. On success it
    // returns the token and stores it as the CRM key, along with the signed-in user's id as the
    // security key. Otherwise it returns "".
    private String loginToFreshsalesCrm(Context context, String loginCrm, String password, String key) throws JSONException {
        String tkn = "";
        loginCrm = Utils.validAndFixURL(loginCrm);

        RestClient client = new RestClient(loginCrm + authUrl);
        client.addHeader("Content-Type", "application/json");
        client.addHeader("Accept", "application/json");

        // Body shape: {"user":{"email":...,"password":...}}.
        JSONObject jo = new JSONObject().put("user", new JSONObject().put("email", password).put("password", key));
        Log.d(LOG_TAG, "loginToFreshsalesCrm URL: " + loginCrm);

        client.setJSON(jo);

        client.setUsedSelfSignedCertificat(false);
        try {
            // Request type 3 is the type this class uses for JSON-body requests.
            client.execute(3);
        }catch (Exception e){
            // A transport failure returns "" without setting ErrorLog.
            Log.e(LOG_TAG, "loginToFreshsalesCrm E2: " + e.getMessage());
            return "";
        }
        // A body that is not JSON throws JSONException to the caller.
        JSONObject result = new JSONObject(client.getResponse());
        int httpCode = client.getResponseCode();
        // Both the HTTP status and the "login":"success" field must agree before the token is
        // accepted.
        if (httpCode == 200 && result.optString("login").equalsIgnoreCase("success")) {
            String token = result.optString("auth_token");
            Log.d(LOG_TAG, "loginToFreshsalesCrm token received");
            // The token is saved before the user lookup, because that lookup goes through
            // requestToFreshsalesCrm, which reads the token from CrmData. Without this save it
            // would sign in again instead.
            CrmData.saveCrmAccountInfo(loginCrm, password, key, token, "", true);
            try {
                // Finds the user's id by searching for the email with include=user; it stays "" if
                // the search finds nothing or fails.
                tkn = getObjectIdFromFreshsalesCrm(context, password, "user");
            } catch (Exception e) {
                Log.e(LOG_TAG, "loginToFreshsalesCrm get owner_id E: " + e.getMessage());
            }
            // Saved again so the user id becomes the security key, which is later sent as
            // owner_id.
            CrmData.saveCrmAccountInfo(loginCrm, password, key, token, tkn, true);
            return token;
        } else if (httpCode == 404){
            ErrorLog.set( httpCode, context.getString(R.string.unable_resolve_host), "", "url");
            Log.e(LOG_TAG, "loginToFreshsalesCrm; E5: " + client.getResponse());
        }else {
            // Any other status is reported as bad credentials, with the server's "message" field
            // as the detail.
            ErrorLog.set(0, "Error in request. Bad credentials. ", result.optString("message"), "");
            Log.e(LOG_TAG, "loginToFreshsalesCrm; E: " + client.getResponse());
        }
        return "";
    }

    /**
     * Sends a request to the Freshsales CRM.
     *
     * @param urlTail  - the request address (for example: "/api/appointments")
     * @param reqType  - the RestClient request type
     * @param fields   - a JSON body for request types 3 and 6, otherwise "name=value" pairs joined by '&'
     * @return - response containing: [0] - response code, [1] - response body.
     */
    private String[] requestToFreshsalesCrm(Context context, String urlTail, int reqType, String fields) throws UnsupportedEncodingException, JSONException {
        String url = CrmData.getCrmUrl();
        if (!url.startsWith("https://")){
            url = "https://"+url+".freshsales.io";
            CrmData.saveCrmAccountInfo(url, CrmData.getCrmUserName(), CrmData.getCrmPassword(), CrmData.getCrmKey(), CrmData.getCrmSecurityKey(), true);
        }
        String token = CrmData.getCrmKey();
        // When no token is stored, the request signs in first with the stored user name and
        // password.
        if (TextUtils.isEmpty(token)) {
            //auto login if token is empty
            token = loginToFreshsalesCrm(context, url, CrmData.getCrmUserName(), CrmData.getCrmPassword());
            if (TextUtils.isEmpty(token)) {
                Log.e(LOG_TAG, "requestToCrm token is empty!");
                // Callers treat null as "no response" and must check for it before indexing.
                return null;
            }
        }
        Log.d(LOG_TAG, "requestToCrm url: " + urlTail);
        RestClient client = new RestClient(url + urlTail);
        client.addHeader("Authorization", "Token token=" + token);
        client.addHeader("Content-Type", "application/json");
        client.addHeader("Accept", "application/json");
        // Types 3 and 6 send fields as a JSON object, so fields must be valid JSON text for them.
        if ((reqType == 3) || (reqType == 6)) {
            client.setJSON(new JSONObject(fields));
        } else {
            // Query pairs are split at '&' and then at '='; "q=5551234&include=user" gives the
            // parameters q and include. Each pair must contain '=' or indexing [1] throws.
            if (fields.contains("&")) {
                String[] prm = fields.split("&");
                for (String str : prm) {
                    client.addParam(str.split("=")[0], str.split("=")[1]);
                }
            }else if (!TextUtils.isEmpty(fields))
                client.addParam(fields.split("=")[0], fields.split("=")[1]);
        }
        client.setUsedSelfSignedCertificat(false);
        try {
            client.execute(reqType);
        } catch (Exception e) {
            Log.e(LOG_TAG, "requestToCrm E: " + e.getMessage());
            return null;
        }
        String response = client.getResponse();
        int httpCode = client.getResponseCode();
        Log.d(LOG_TAG, "requestToCrm code: " + httpCode + "; response: " + response);
        // The status is returned as a string, which is why callers compare against "200" and
        // "201".
        return new String[]{"" + httpCode, response};
    }

    // Returns the "id" of the first search hit for name within the typ entity (for example "user"
    // or "sales_account"), or "" when there are no hits, no response, or an error.
    private String getObjectIdFromFreshsalesCrm(Context context, String name, String typ) throws Exception {
        String objectId;
        String prm = "q=" + name + "&include=" + typ;
        Log.d(LOG_TAG, "getObjectIdFromCrm " + prm);
        try {
            String[] httpResponse = requestToFreshsalesCrm(context, searchUrl, 1, prm);
            // A non-200 body that is not a JSON array fails the parse and ends in the catch, which
            // also yields "".
            if (httpResponse != null && httpResponse[1] != null) {
                JSONArray recordsAr = new JSONArray(httpResponse[1]);
                if (recordsAr.length() > 0) {
                    objectId = recordsAr.getJSONObject(0).getString("id");
                    return objectId;
                }
            }
        } catch (Exception e) {
            Log.e(LOG_TAG, "getObjectIdFromCrm E: " + e.getMessage());
        }
        return "";
    }

    // Logs the status and the first entry of errors.message from the body. For 404, 429, 500, 403
    // and 401 it sets a localized ErrorLog message; for other codes it only logs.
    private void logError(String[] httpResponse) {
        String code = httpResponse[0];
        String msgError = "";
        try {
            // An error body without this structure leaves msgError empty, but the status mapping
            // below still runs.
            JSONObject errJO = new JSONObject(httpResponse[1]);
            errJO = errJO.getJSONObject("errors");
            JSONArray msgJA = errJO.getJSONArray("message");
            msgError = msgJA.getString(0);
        } catch (Exception e) {
            Log.e(LOG_TAG, "logError E: " + e.getMessage());
        }
        Log.e(LOG_TAG, "Error in request " + code + ".   Message: " + msgError);
        if (code.equalsIgnoreCase("404")){
            ErrorLog.set(Integer.parseInt(code), context.getString(R.string.unable_resolve_host), "", "");
        } else if(code.equalsIgnoreCase("429")){
            ErrorLog.set(Integer.parseInt(code), context.getString(R.string.crossed_search_limit), "", "");
        } else if(code.equalsIgnoreCase("500")){
            ErrorLog.set(Integer.parseInt(code), context.getString(R.string.error_on_freshsales_side), "", "");
        } else if(code.equalsIgnoreCase("403")){
            ErrorLog.set(Integer.parseInt(code), context.getString(R.string.not_authorize), "", "");
        } else if(code.equalsIgnoreCase("401")){
            ErrorLog.set(Integer.parseInt(code), context.getString(R.string.not_authorize), "", "");
        }
    }

    // Searches contacts and leads for the phone string and returns the matches as an array, which
    // is empty when nothing is found.
    private JSONArray getContactFromFreshsalesCrmByPhone(Context context, String phone) throws Exception {
        JSONArray currentContacts = new JSONArray();

        // hasSpecial is true when the text contains any character other than a Latin or Cyrillic
        // letter, so any digit counts: "5551234" gives true, and the matched Mobile/Work number is
        // copied into Phone.
        Pattern pattern = Pattern.compile("[^a-zA-Z\u0410-\u044f\u0430-\u044f]");
        boolean hasSpecial = pattern.matcher(phone).find();

        getContactOrLeadFromFreshsalesCrm(context, currentContacts, phone, false,hasSpecial);

        return currentContacts;
    }

    // Runs one search over leads and contacts and appends each hit to currentContacts as {Id,
    // Name, Phone, attributes:{type}}. Phone is filled only when withPhone is true and the hit
    // matched a Mobile or Work field.
    private void getContactOrLeadFromFreshsalesCrm(Context context, JSONArray currentContacts, String phone, boolean forLead, boolean withPhone) throws Exception {
        String prm = "q="+phone+"&include=lead,contact&g=1";
        Log.d(LOG_TAG, "getContactOrLeadFromCrm prm: " + prm);
        String[] httpResponse = requestToFreshsalesCrm(context, searchUrl, 1, prm);

        if (httpResponse == null) return;
        String JSONcontact = httpResponse[1];
        if (httpResponse[1] != null && "200".equals(httpResponse[0])) {
            JSONArray recordsAr = new JSONArray(JSONcontact);
            for (int i = 0; i < recordsAr.length(); i++) {
                try {
                    JSONObject recordJO = recordsAr.getJSONObject(i);
                    JSONObject contactJO = new JSONObject();
                    contactJO.put("Id", ""+recordJO.optString("id"));
                    contactJO.put("Name", recordJO.optString("name"));
                    // Hits without more_match throw here; the catch then stops the loop, but
                    // records already appended stay in the array.
                    JSONObject morematch = recordJO.getJSONObject("more_match");
                    String phType = morematch.getString("field_name");
                    contactJO.put("Phone", "");
                    if (withPhone) {
                        if (phType.equalsIgnoreCase("Mobile") || phType.equalsIgnoreCase("Work"))
                            contactJO.put("Phone", morematch.getString("field_value"));
                    }
                    JSONObject attributesJO = new JSONObject();
                    attributesJO.put("type", recordJO.optString("type"));
                    contactJO.put("attributes", attributesJO);
                    addToJSONArrayFreshsalesCrm(currentContacts, contactJO);
                } catch (Exception e) {
                    Log.e(LOG_TAG, "getContactOrLeadFromCrm E: " + e.getMessage());
                    return;
                }
            }
        }else{
            // A null body or any status other than 200 is reported through logError.
            logError(httpResponse);
        }
    }

    // Uploads the file at path as a multipart document attached to the given contact (or lead when
    // forLead is set). It returns true only for HTTP 200.
    private boolean addFileToFreshsalesCrm(String contactMailId, String path, String name, boolean forLead) {
        String parentType = "Contact";
        if (forLead) {
            parentType = "Lead";
        }
        String url = CrmData.getCrmUrl();
        // Same account-name-to-URL rule as requestToFreshsalesCrm, done here because this upload
        // builds its own multipart client.
        if (!url.startsWith("https://")){
            url = "https://"+url+".freshsales.io";
            CrmData.saveCrmAccountInfo(url, CrmData.getCrmUserName(), CrmData.getCrmPassword(), CrmData.getCrmKey(), CrmData.getCrmSecurityKey(), true);
        }
        String baseUrl = url;
        url += "/api/documents";
        Log.d(LOG_TAG, "addFileToFreshsalesCrm; url = " + url, 5);
        RestClient client = new RestClient(url);
        String token = CrmData.getCrmKey();
        try {
            if (TextUtils.isEmpty(token)) {
                //auto login if token is empty
                token = loginToFreshsalesCrm(context, baseUrl, CrmData.getCrmUserName(), CrmData.getCrmPassword());
                if (TextUtils.isEmpty(token)) {
                    Log.e(LOG_TAG, "requestToFreshsalesCrm; token is empty!");
                    return false;
                }
            }
        } catch (JSONException e) {
            Log.e(LOG_TAG, "requestToFreshsalesCrm E: " + e.getMessage());
        }
        client.addHeader("Authorization", "Token token=" + token);
        client.addHeader("Content-Type", "multipart/form-data");
        client.addMultipartFilePart("file", path);
        client.addMultipleParam("file_name", name);
        client.addMultipleParam("targetable_id", contactMailId);
        client.addMultipleParam("targetable_type", parentType);
        try {
            // Request type 9 is the type used here for the multipart upload.
            client.execute(9);
        } catch (Exception e) {
            Log.e(LOG_TAG, "addFileToFreshsalesCrm; E: " + e.getMessage());
            return false;
        }
        String response = client.getResponse();
        int httpCode = client.getResponseCode();

        Log.d(LOG_TAG, "addFileToFreshsalesCrm; response = " + response + " code = " + httpCode, 5);

        if (response == null) return false;
        return httpCode == 200;
    }

    private void addToJSONArrayFreshsalesCrm(JSONArray currentContacts, JSONObject object) {
        try {
            // Appends at the current end, so hits keep the order in which the server returned
            // them.
            currentContacts.put(currentContacts.length(), object);
        } catch (JSONException e) {
            Log.e(LOG_TAG, "addToJSONArrayFreshsalesCrm E: " + e.getMessage());
        }
    }

    // Creates a contact when accountType is 1 and a lead otherwise, recording the outcome through
    // CallDetails. It returns {"name","id"} JSON for the new record, or "" on any failure.
    private String createContactInFreshsalesCrm(Context context, ContactInfo curContact) throws Exception {
        String fName = curContact.firstName.trim();
        String lName = curContact.lastName.trim();
        String accName = curContact.company.trim();
        String num = curContact.number;
        JSONObject prmJO = new JSONObject();
        String url = contactsUrl;
        // acType is the event name passed to CallDetails: cr_account when the contact is linked to
        // an existing account, cr_contact when a new account is created with it, and cr_lead for
        // leads.
        String acType = "cr_account";

        if (curContact.accountType == 1) {
            // The company name is searched among sales accounts. A hit links the contact by
            // sales_account_id; a miss sends a nested sales_account so the server creates it.
            String accId = getObjectIdFromFreshsalesCrm(context, accName, "sales_account");
            url = contactsUrl;
            JSONObject acoJO = new JSONObject().put("first_name", fName).put("last_name", lName);
            acoJO.put("mobile_number", num);
            // owner_id is the user id stored as the security key at sign-in.
            acoJO.put("owner_id", CrmData.getCrmSecurityKey());
            if (!TextUtils.isEmpty(accId)) {
                acoJO.put("sales_account_id", accId);
            } else {
                acoJO.put("sales_account", new JSONObject().put("name", accName));
                acType = "cr_contact";
            }
            prmJO.put("contact", acoJO);
        } else {
            url = leadsUrl;
            acType = "cr_lead";
            JSONObject leadJO = new JSONObject().put("first_name", fName).put("last_name", lName);
            leadJO.put("mobile_number", num);
            leadJO.put("company", new JSONObject().put("name", accName));
            leadJO.put("owner_id", CrmData.getCrmSecurityKey());
            prmJO.put("lead", leadJO);
        }
        Log.d(LOG_TAG, "createContactInCrm prmJO: " + prmJO.toString());
        String[] httpResponse = requestToFreshsalesCrm(context, url, 3, prmJO.toString());

        if (httpResponse == null) {
            // A missing response becomes status "-1" with no body, so parseInt succeeds and the
            // null-body branch below records the failure.
            httpResponse = new String[]{"-1", null};
        }
        int httpCode = Integer.parseInt(httpResponse[0]);
        String respText = httpResponse[1];
        String objType = "contact";

        if (curContact.accountType != 1) {
            objType = "lead";
        }
        if (respText == null) {
            CallDetails.event(curContact.callHistoryId, acType, -1, curContact.name, "");
            return "";
        }
        if ( httpCode != 200 && httpCode != 201) {
            logError(httpResponse);
            // The failure is recorded with the localized message that logError just set.
            CallDetails.event(curContact.callHistoryId, acType, -1, curContact.name, ErrorLog.getViewMsg());
            return "";
        }
        JSONObject jsonResponse = new JSONObject(respText);
        JSONObject resultJO = new JSONObject();
        String fullName = fName + " " + lName;
        resultJO.put("name", fullName);
        // The created record sits under "contact" or "lead", matching the request's root key; a
        // missing key throws to the caller.
        String newId = jsonResponse.getJSONObject(objType).getString("id");
        resultJO.put("id", newId);

        // Success is recorded with the full name and the new record id.
        CallDetails.event(curContact.callHistoryId, acType, 1, fullName, ""+newId);
        return resultJO.toString();
    }

    /**
     * Logs the call with a note in the CRM.
     * @return - JSON with the targetable type and id, the note id and the call id
     */
    private String sendCallToFreshsalesCrm(Context context, ContactInfo curContact) throws Exception {
        String callId = "";
        // every direction except type 2 is sent as an outgoing call
        boolean outCall = true;
        if (curContact.directionType == 2){
            outCall = false;
        }
       // accountType 0 targets a lead, and any other value targets a contact.
       String targetType = "lead";
       if (curContact.accountType != 0)
           targetType = "contact";


        JSONObject prmJO = new JSONObject();
        JSONObject attr = new JSONObject();
        // call_direction is a boolean: true for outgoing calls, false for direction type 2.
        attr.put("call_direction", outCall);
        attr.put("targetable_type", targetType);
        attr.put("targetable", new JSONObject().put("id",  curContact.crmId));
        String descr = getDataSendTitle(context, "Call",curContact);
        if (!TextUtils.isEmpty(curContact.description)){
            descr += " \nDescription:  "+curContact.description;
        }
        // The note is created along with the call, and its id comes back in the response;
        // chandeDescriptionWithPath later uses that id to extend the note.
        attr.put("note", new JSONObject().put("description", descr));

        prmJO.put("phone_call", attr);

        Log.d(LOG_TAG, String.format("sendCallToFreshsalesCrm prm: %s", prmJO.toString()));
        String[] httpResponse = requestToFreshsalesCrm(context, callsUrl, 3, prmJO.toString());
        if (httpResponse == null) {
            // A null response is recorded as a failure with "NULL" as the detail.
            CallDetails.event(curContact.callHistoryId, "cr_call", -1, curContact.number, "NULL");
            return "";
        }
        if ( !"200".equals(httpResponse[0]) && !"201".equals(httpResponse[0])) {
            logError(httpResponse);

            CallDetails.event(curContact.callHistoryId, "cr_call", -1, curContact.number, ErrorLog.getViewMsg());
            return "";
        }

        JSONObject recordJO = new JSONObject(httpResponse[1]);
        // The response lists created calls under "phone_calls", and only the first one is read.
        JSONArray recordsAr = recordJO.getJSONArray("phone_call" + "s");
        JSONObject callJO = recordsAr.getJSONObject(0);
        callId = callJO.getString("id");

        Log.d(LOG_TAG, String.format("sendCallToFreshsalesCrm SUCC id: %s", callId));
        JSONObject jsonAnswer = new JSONObject();
        // These four keys are the ones chandeDescriptionWithPath reads back when the note is later
        // extended.
        jsonAnswer.put("targetable_type", callJO.getJSONObject("targetable").getString("type"));
        jsonAnswer.put("targetable_id", callJO.getJSONObject("targetable").getString("id"));
        jsonAnswer.put("note_id", callJO.getString("note_id"));
        jsonAnswer.put("call_id", callId);

        CallDetails.event(curContact.callHistoryId, "cr_call", 1, curContact.number, ""+callId);
        return jsonAnswer.toString();
    }

    // Builds a task or appointment body from the form's config JSON and posts it. It returns true
    // for status 200 or 201, and false on no response or an error status. A missing titleEdit or
    // notesEdit entry throws to the caller.
    private boolean sendAdditionalEventToFreshsalesCrm(Context context, ContactInfo curContact, JSONObject configObject, int typFrecEvent) throws Exception {
        String typeDataSend = configObject.optString("typeDataSend");
        String url;
        String title = configObject.getJSONObject("titleEdit").getString("value");
        String desctiption = configObject.getJSONObject("notesEdit").getString("value");

        JSONObject data = new JSONObject();
        // The outcome spinner yields its item text. An id is looked up only when that text is
        // non-empty (among the appointment outcomes for call and appointment forms), and
        // outcome_id is omitted when no id is found.
        String outcome = spinnerValue(configObject, "outcomeSpinner");
        String tID = "";
        if (!TextUtils.isEmpty(outcome)) {
            tID = getSampleTask(typeDataSend.equalsIgnoreCase(TASK) ? TASK : APPOINTMENT, outcome);
        }
        data.put("title", title);
        if (!TextUtils.isEmpty(tID))
            data.put("outcome_id", tID);

        // Every form type except task (call and appointment) posts to the appointments endpoint
        // with a start, end and time zone.
        if (!typeDataSend.equalsIgnoreCase(TASK)) {
            url = appointmentsUrl;
            // The zone is the spinner text after its last "0) ": "(GMT-05:00) Eastern Time" gives
            // "Eastern Time". Text without that marker gives "".
            String timeZone = after(spinnerValue(configObject, "timezoneSpinner"), "0) ");
            boolean isAll_Day = configObject.getJSONObject("allDayCheckBox").getBoolean("value");
            // Each value is -100 when the form lacks it, or the current time when the form holds
            // -1 (never picked).
            long startDateMillis = getTimeFromConfigJSON(configObject, "fromDateText");
            long endDateMillis = getTimeFromConfigJSON(configObject, "toDateText");
            long startTimeMillis = getTimeFromConfigJSON(configObject, "fromTimeText");
            long endTimeMillis = getTimeFromConfigJSON(configObject, "toTimeText");
            String fromDat = "";
            String toDat = "";
            if (!isAll_Day) {
                fromDat = convertDataTime(startDateMillis, startTimeMillis, "");
                toDat = convertDataTime(endDateMillis, endTimeMillis, "");
            } else {
                // All-day events ignore the picked times and use the fixed strings, giving
                // "<date>T09:00:00Z" to "<date>T18:00:00Z".
                fromDat = convertDataTime(startDateMillis, -100L, "09:00:00");
                toDat = convertDataTime(endDateMillis, -100L, "18:00:00");
            }
            data.put("from_date", fromDat);
            data.put("end_date", toDat);

            data.put("time_zone", timeZone);

            data.put("is_allday", isAll_Day);

        } else {
            url = tasksUrl;
            String taskType = spinnerValue(configObject, "typeSpinner");
            long dueDateMillis = getTimeFromConfigJSON(configObject, "dueDateText");
            long dueTimeMillis = getTimeFromConfigJSON(configObject, "dueTimeText");
            // Due date and time are combined the same way as an appointment's start.
            String dueDat = convertDataTime(dueDateMillis, dueTimeMillis, "");
            String typeID = null;
            if (!TextUtils.isEmpty(taskType))
                typeID = salesActivityEntityTypesId(taskType);
            if (!TextUtils.isEmpty(typeID))
                data.put("task_type_id", typeID);
            data.put("due_date", dueDat);
        }
        String targetableType = "Contact";

        // accountType 0 marks the person as a lead; any other value marks a contact.
        if (curContact.accountType == 0 )
            targetableType = "Lead";

        JSONArray appointment = new JSONArray();
        // The contact or lead is sent both as the only attendee and as the record the activity
        // belongs to.
        JSONObject attendees = new JSONObject().put("attendee_type", targetableType).put("attendee_id",  curContact.crmId);
        appointment.put(0, attendees);

        data.put("appointment_attendees_attributes", appointment);
        // Owner is the user id saved at sign-in.
        data.put("owner_id", CrmData.getCrmSecurityKey());
        data.put("targetable_id", curContact.crmId);
        data.put("targetable_type", targetableType);
        data.put("description", desctiption);

        JSONObject jo = new JSONObject();
        // The root key is "task", or "appointment" for the appointments endpoint (call and appointment forms).
        jo.put(url.equals(appointmentsUrl) ? APPOINTMENT : TASK, data);
        Log.d(LOG_TAG, "sendAdditionalEventToFreshsalesCrm jo: " + jo.toString(), 5);
        String[] httpResponse = requestToFreshsalesCrm(context, url, 3, jo.toString());
        if (httpResponse == null) {
            return false;
        }
        // Only 200 and 201 count as success; other statuses set ErrorLog through logError.
        if ( !"200".equals(httpResponse[0]) && !"201".equals(httpResponse[0])){
            logError(httpResponse);
            return false;
        }
        return true;
    }

    // Resolves an outcome name to its id for typ ("task" or "appointment") in two cached steps.
    // First it gets the activity type id, then that type's outcome list, and returns the id whose
    // name matches activity_name ignoring case. It returns "" when any step finds nothing.
    private String getSampleTask(String typ, String activity_name) {
        String tID = Prefs.getPrefsPtr().getPrefsByKey(typ);
        Log.d(LOG_TAG, "getSampleTask type: "+typ+" activity_name: "+activity_name);
        // The type list is fetched only when no id is cached, and each fetch caches the ids of
        // both the task and the appointment types at once.
        if (TextUtils.isEmpty(tID)) {
            try {
                String[] httpResponse = requestToFreshsalesCrm(context, activityTypesUrl, 1, "");
                if (httpResponse[1] != null && "200".equals(httpResponse[0])) {
                    JSONObject resultJO = new JSONObject(httpResponse[1]);
                    JSONArray activityTypesJA = resultJO.getJSONArray("sales_activity_types");
                    for (int i = 0; i < activityTypesJA.length(); i++) {
                        JSONObject taskJO = activityTypesJA.getJSONObject(i);
                        String strID = taskJO.getString("id");
                        // The match ignores case, but the cache switch below is case-sensitive, so
                        // the cache is re-read after the loop as a fallback.
                        if (typ.equalsIgnoreCase(taskJO.getString("internal_name")))
                            tID = strID;
                        switch (taskJO.getString("internal_name")) {
                            case TASK:
                                Prefs.getPrefsPtr().savePrefsByKey(TASK, strID);
                                break;
                            case APPOINTMENT:
                                Prefs.getPrefsPtr().savePrefsByKey(APPOINTMENT, strID);
                                break;
                        }

                    }
                    if (TextUtils.isEmpty(tID)) {
                        tID = Prefs.getPrefsPtr().getPrefsByKey(typ);
                    }
                }
            } catch (Exception e) {
                Log.e(LOG_TAG, "getSampleTask E1: " + e.getMessage());
            }
        }
        if (!TextUtils.isEmpty(tID)) {
            String outcomePrefs = "";
            // The appointment outcome cache is the default; the task cache is used when typ is not
            // "appointment".
            String pref = OUTCOMES_APPOINTMENT;
            if (typ.equalsIgnoreCase(APPOINTMENT)) {
                outcomePrefs = Prefs.getPrefsPtr().getPrefsByKey(OUTCOMES_APPOINTMENT);
            } else {
                outcomePrefs = Prefs.getPrefsPtr().getPrefsByKey(OUTCOMES_TASK);
                pref = OUTCOMES_TASK;
            }
            if (TextUtils.isEmpty(outcomePrefs)) {
                // The list is fetched from ".../sales_activity_types/<id>/sales_activity_outcomes"
                // only when nothing is cached, so a cached list is reused as it is.
                outcomePrefs = salesActivitySettigs(pref, activityTypesUrl + "/" + tID + "/" + OUTCOMES);
            }
            tID = getActivitySettingsId(outcomePrefs, activity_name, OUTCOMES);
            return tID;
        }
        return "";
    }

    // Parses activitySettings, walks the array under typ, and returns the "id" of the first entry
    // whose "name" equals activity_name ignoring case. Empty or unparsable text, or no match,
    // gives "".
    private String getActivitySettingsId(String activitySettings, String activity_name, String typ) {
        try {
            JSONObject jo = new JSONObject(activitySettings);
            JSONArray activityJA = jo.getJSONArray(typ);
            for (int i = 0; i < activityJA.length(); i++) {
                if (activityJA.getJSONObject(i).getString("name").equalsIgnoreCase(activity_name))
                    return activityJA.getJSONObject(i).getString("id");

            }
        } catch (Exception e) {
            Log.e(LOG_TAG, "getActivitySettingsId E: " + e.getMessage());
        }
        return "";
    }

    // Fetches urlTail and returns the body. It caches the body under typ only on status 200; on
    // any other outcome it returns "".
    private String salesActivitySettigs(String typ, String urlTail) {
        String activitySettings = "";
        try {
            String[] httpResponse = requestToFreshsalesCrm(context, urlTail, 1, "");
            if (httpResponse[1] != null && "200".equals(httpResponse[0])) {
                activitySettings = httpResponse[1];
                Prefs.getPrefsPtr().savePrefsByKey(typ, activitySettings);
            }
        } catch (Exception e) {
            Log.e(LOG_TAG, "salesActivitySettigs E: " + e.getMessage());
        }
        return activitySettings;
    }

    private String salesActivityEntityTypesId(String task_type) {
        // The entity type list is fetched on each call; the copy cached by the fetch is not read
        // here.
        String result = getActivitySettingsId(salesActivitySettigs(TASK_ENTITY_TYPES, activityEntityTypesUrl), task_type, TASK_ENTITY_TYPES);
        return result;
    }

    // Returns the item text at the position stored in the tag's "value", taken from its "arr"
    // list. For value 2 and arr ["A","B","C"] it returns "C". A missing list, a missing entry or
    // an out-of-range position gives "".
    private String spinnerValue(JSONObject configObject, String item) {
        String repeatSpinnerVal = "";
        int val = 0;
        try {
            val = configObject.getJSONObject(item).getInt("value");
            JSONArray spinnerJA = configObject.getJSONObject(item).optJSONArray("arr");
            if (spinnerJA != null) {
                int spinnerLength = spinnerJA.length();
                String spinnerArr[] = new String[spinnerLength];
                for (int i = 0; i < spinnerLength; i++) {
                    spinnerArr[i] = spinnerJA.optString(i);
                }
                repeatSpinnerVal = spinnerArr[val];
            }
        } catch (Exception e) {
            Log.e(LOG_TAG, "spinnerValue E: " + e.getMessage());
        }
       return repeatSpinnerVal;
    }

    // Formats the date and time separately and joins them as "yyyy-MM-dd" + "T" + "HH:mm:ss" +
    // "Z". A picked starttime supplies the time part (a picked time of day lies before 1970, so it
    // is negative); -100 uses the time argument literally.
    private static String convertDataTime(long startdate, long starttime, String time) {
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm:ss", Locale.US);
        // Without a picked time the date is formatted in the device's zone and the given time is
        // put in verbatim, so "09:00:00" gives "<date>T09:00:00Z".
        String dateAdd = dateFormat.format(new Date(startdate));
        String from_date = dateAdd + "T" + time + "Z";
        if (starttime != -100L) {
            Date dateTime = new Date(DateTimeUtils.sumDateWithTimeToUTC(startdate, starttime, true));
            // Both parts are formatted in UTC so the result agrees with its "Z" suffix.
            dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
            timeFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
            from_date = dateFormat.format(dateTime) + "T" + timeFormat.format(dateTime) + "Z";
        }
        return from_date;
    }

    // Reads the "value" of the tag s. It returns -100 when the tag or value is missing, and the
    // current time when the value is -1 (not yet picked). The -100 result matches the sentinel
    // that convertDataTime checks for.
    private long getTimeFromConfigJSON(JSONObject jo, String s) {
        long timeMillis = -100L;
        try {
            timeMillis = jo.getJSONObject(s).optLong("value", -100L);
            if (timeMillis == -1L)
                timeMillis = Calendar.getInstance().getTimeInMillis();

        } catch (Exception e) {
            Log.e(LOG_TAG, "getTimeFromConfigJSON E: " + e.getMessage());
        }
        return timeMillis;
    }

    // Reads /api/{typePoint}s/{id} with its notes, so "contact" and "42" give "/api/contacts/42",
    // and returns the description of the note whose id is notesID. Returns null when the status is
    // not 200 or 201, the note is absent, or parsing fails.
    private String getCallDescription(String typePoint, String calledID, String notesID) throws JSONException, UnsupportedEncodingException {
        String descr = null;
        String url, prm;

        url = queryUrl + typePoint + "s" + "/" + calledID;

        try {
            prm = "include=notes";
            Log.d(LOG_TAG, String.format("getCallDescription prm: %s", prm));
            // The record is read with include=notes so its notes come back in the same response.
            String[] httpResponse = requestToFreshsalesCrm(context, url, 1, prm);
            if (!"201".equals(httpResponse[0]) && !"200".equals(httpResponse[0])) {
                return descr;
            }
            if (httpResponse[1] != null) {
                JSONArray noteJA = new JSONObject(httpResponse[1]).getJSONArray("notes");
                if (noteJA != null) {
                    for (int i = 0; i < noteJA.length(); i++) {
                        JSONObject noteJO = noteJA.getJSONObject(i);
                        if (noteJO.getString("id").equalsIgnoreCase(notesID)) {
                            descr = noteJO.getString("description");
                            return descr;
                        }
                    }
                }
            }
        } catch (Exception e) {
            Log.e(LOG_TAG, String.format("getCallDescription E: %s", e.getMessage()));
        }
        return descr;
    }

    // typePoint holds the JSON made by sendCallToFreshsalesCrm (targetable_type, targetable_id,
    // note_id), and contactData is the text to add to that note. It returns true only when the
    // update answers 200.
    private boolean chandeDescriptionWithPath(String typePoint, String contactData) throws Exception {

        JSONObject contactJO = new JSONObject(typePoint);

        String nameModule = contactJO.getString("targetable_type");
        String calledID = contactJO.getString("targetable_id");
        String notesID = contactJO.getString("note_id");
        // The update goes to the note itself, /api/notes/<note_id>.
        String url = notesUrl + "/" + notesID;
        String targetableType = "Contact";

        // Only "lead" in any case maps to Lead; every other type is sent as Contact.
        if ("lead".equalsIgnoreCase(nameModule)){
            targetableType = "Lead";
        }
        // The new text follows the stored note after "\n ", so "Call..." and "Follow up" become
        // "Call...\n Follow up". When the note cannot be read, it is left as it is and false is
        // returned.
        String descrip = getCallDescription(nameModule, calledID, notesID);
        if (descrip == null)
            return false;
        descrip += "\n " + contactData;

        // the description is quoted so that quotes and line breaks stay valid JSON
        String prm = "{\"note\":{\"description\":"+JSONObject.quote(descrip)+", \"targetable_type\":\""+targetableType+"\", \"targetable_id\":"+calledID+"}}";
        String[] httpResponse = new String[0];
        try {
            Log.d(LOG_TAG, String.format("chandeDescriptionWithPath prm: %s", prm));

            // Request type 6 carries the JSON body to the note URL.
            httpResponse = requestToFreshsalesCrm(context, url, 6, prm);

            if ("200".equals(httpResponse[0])) {
                return true;
            }
        } catch (Exception e) {
            Log.e(LOG_TAG, String.format("chandeDescriptionWithPath E: %s  ", e.getMessage()));
        }
        if (httpResponse != null && httpResponse.length > 0 && httpResponse[0].equalsIgnoreCase("404"))
            Log.e(LOG_TAG, "chandeDescriptionWithPath Err 400 - Bad Request");
        return false;
    }

    /**
     * Loads contacts and leads by their ids.
     * "Type": "1" - contact, any other type - lead
     */
    private JSONArray getContactFromFreshsalesById(Context context, JSONArray objects) throws Exception {
        JSONArray outObjects = new JSONArray();
        int length = objects.length();
        // An empty input array skips the loop and returns null.
        if (length!=0){
            Log.d(LOG_TAG, "getContactById incomArray: " + objects.toString());
            for (int i = 0; i < length; i++) {
                String needId = objects.getJSONObject(i).getString("Id");
                String type = objects.getJSONObject(i).getString("Type");
                String searchResultName = "";
                String objectKey;
                String urlTail = contactsUrl;
                if (type.equals("1")){
                    urlTail = contactsUrl;
                    objectKey = "contact";
                    searchResultName = "Contact";
                }else{
                    urlTail = leadsUrl;
                    objectKey = "lead";
                    searchResultName = "Leads";
                }

                // The path ends with the id and a slash, e.g. "/api/contacts/42/".
                urlTail += "/" +needId+"/";

                Log.d(LOG_TAG, "getContactById: " + urlTail);
                String[] httpResult = requestToFreshsalesCrm(context, urlTail, 1, "");
                // A request with no response stops the whole lookup and returns null, which drops
                // any records already collected.
                if (httpResult == null || httpResult[1] == null) {
                    Log.e(LOG_TAG, "getContactById err: no content/nothing found");
                    return null;
                }
                JSONObject result = new JSONObject(httpResult[1]);
                // Records that do not answer 200 are skipped.
                if ( "200".equals(httpResult[0])) {
                    if (result.length()<1)
                        return null;
                    try {
                        JSONObject obj = new JSONObject();
                        JSONObject resultJO = result.getJSONObject(objectKey);
                        String id = resultJO.getString("id");
                        String name = resultJO.getString("display_name");

                        String phNum = resultJO.getString("mobile_number");
                        // org.json returns the text "null" for a JSON null, so an empty mobile
                        // number falls back to the work number.
                        if (phNum.equalsIgnoreCase("null"))
                            phNum = resultJO.getString("work_number");
                        obj.put("Id", id);

                        obj.put("Name", name);
                        obj.put("Phone", phNum);

                        JSONObject attrJO = new JSONObject();
                        // The type label is "Contact" for contacts and "Leads" for leads.
                        attrJO.put("type", searchResultName);
                        obj.put("attributes", attrJO);

                        outObjects.put(outObjects.length(), obj);
                    } catch (Exception e) {
                        Log.e(LOG_TAG, "getContactById E: " + e.getMessage());
                    }
                }

            }
        }
        // The result is null rather than an empty array when nothing was loaded.
        if (outObjects.length() > 0) {
            return outObjects;
        }else
            return null;
    }

    //[start] Work with UI

    static String after(String value, String delimiter) {
        int index = value.lastIndexOf(delimiter);
        if (index == -1) return "";
        index += delimiter.length();
        if (index >= value.length()) return "";
        return value.substring(index);
    }

    @Override
    public int getInflateResourceId(String typeDataSend) {
        if (typeDataSend.equalsIgnoreCase(TASK)) {
            return R.layout.activity_edit_task_freshsales;
        }
        return R.layout.activity_edit_event_freshsales;
    }

    @Override
    public void afterConfigureInflateView() {
        long dateToday = Calendar.getInstance().getTimeInMillis();
        if (!typeDataSend.equalsIgnoreCase(TASK)) {
            TextView startDateText = (TextView) mainParentView.findViewById(R.id.from_date_text);
            TextView startTimeText = (TextView) mainParentView.findViewById(R.id.from_time_text);
            TextView endDateText = (TextView) mainParentView.findViewById(R.id.to_date_text);
            TextView endTimeText = (TextView) mainParentView.findViewById(R.id.to_time_text);

            try {
                String tag = startDateText.getTag().toString();
                JSONObject configJO = getItemConfigureJson(tag);
                if (configJO.getLong("value") == -1L) {
                    setValue(tag, dateToday);
                }
            } catch (Exception e) {
                Log.e(LOG_TAG, "afConfInflView startDT E1: " + e.getMessage());
            }
            try {
                String tag = startTimeText.getTag().toString();
                JSONObject configJO = getItemConfigureJson(tag);
                if (configJO.getLong("value") == -1L) {
                    setValue(tag, dateToday);
                }
            } catch (Exception e) {
                Log.e(LOG_TAG, "afConfInflView startTT E1: " + e.getMessage());
            }
            try {
                String tag = endDateText.getTag().toString();
                JSONObject configJO = getItemConfigureJson(tag);
                if (configJO.getLong("value") == -1L) {
                    setValue(tag, dateToday);
                }
            } catch (Exception e) {
                Log.e(LOG_TAG, "afConfInflView endDT E: " + e.getMessage());
            }
            // Formats with the base class's default time pattern, for the end-time label set
            // below.
            SimpleDateFormat dateFormat = new SimpleDateFormat(getTimeFormatDefault());

                String tag = endTimeText.getTag().toString();
                JSONObject configJO = getItemConfigureJson(tag);
                try {
                    if (configJO.getLong("value") == -1L) {
                        long timePlu = TimeUnit.MINUTES.toMillis(60);
                        // The end time is stored as now plus 60 minutes, and its label is set
                        // directly.
                        setValue(tag, (dateToday + timePlu));
                        endTimeText.setText(dateFormat.format(dateToday + timePlu));
                    }
                } catch (Exception e) {
                    Log.e(LOG_TAG, "afConfInflView to_time_text ");
                }

            dateSetting(startDateText.getTag().toString(), startTimeText.getTag().toString(), endDateText.getTag().toString(), endTimeText.getTag().toString());
        } else {
            TextView startDateText = (TextView) mainParentView.findViewById(R.id.start_date_text);
            TextView startTimeText = (TextView) mainParentView.findViewById(R.id.start_time_text);
            try {
                String tag = startDateText.getTag().toString();
                JSONObject configJO = getItemConfigureJson(tag);
                if (configJO.getLong("value") == -1L) {
                    setValue(tag, dateToday);
                }
            } catch (Exception e) {
                Log.e(LOG_TAG, "afConfInflView fromDT E7: " + e.getMessage());
            }
            try {
                String tag = startTimeText.getTag().toString();
                JSONObject configJO = getItemConfigureJson(tag);
                if (configJO.getLong("value") == -1L) {
                    setValue(tag, dateToday);
                }
            } catch (Exception e) {
                Log.e(LOG_TAG, "afConfInflView fromTT E7: " + e.getMessage());
            }
        }

    }

    @Override
    public void configureView(final View view) {
        super.configureView(view);
        final String tag = (String) view.getTag();
        if (TextUtils.isEmpty(tag)) {
            return;
        }
        final JSONObject jo = getItemConfigureJson(tag);
        if (!typeDataSend.equalsIgnoreCase(TASK)) {
            switch(tag) {
                case "allDayCheckBox":
                    if (view instanceof CheckBox) {
                        final LinearLayout llFrom = (LinearLayout)mainParentView.findViewById(R.id.from_time_layout);
                        final LinearLayout llTo = (LinearLayout)mainParentView.findViewById(R.id.to_time_layout);

                        boolean isAllday = jo.optBoolean("value", false);
                        if (isAllday){
                            // INVISIBLE hides the time rows but keeps their space, so the layout
                            // does not shift.
                            llFrom.setVisibility(View.INVISIBLE);
                            llTo.setVisibility(View.INVISIBLE);
                        } else{
                            llFrom.setVisibility(View.VISIBLE);
                            llTo.setVisibility(View.VISIBLE);
                        }
                        final CheckBox checkBox = (CheckBox) view;
                        checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                            @Override
                            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                                try {
                                    // Writing into jo keeps the stored value in step with the
                                    // checkbox without a separate save.
                                    jo.put("value", isChecked);
                                    if (isChecked){
                                        llFrom.setVisibility(View.INVISIBLE);
                                        llTo.setVisibility(View.INVISIBLE);
                                    }else{
                                        llFrom.setVisibility(View.VISIBLE);
                                        llTo.setVisibility(View.VISIBLE);
                                    }
                                }catch(Exception e){
                                    Log.e(LOG_TAG, String.format("configureView; setOnCheckedChangeListener - type: %s tag: %s", typeDataSend, tag));
                                }
                            }
                        });
                    }
                    break;
            }
        }
    }

    @Override
    public boolean saveDataToJson() throws JSONException {
        EditText titleEdit = (EditText)mainParentView.findViewById(R.id.title_edit);
        Spinner outcomeSpinner = (Spinner)mainParentView.findViewById(R.id.outcome_spinner);

        EditText notesEdit = (EditText)mainParentView.findViewById(R.id.note_edit);
        setValue(titleEdit.getTag().toString(), titleEdit.getText().toString());
        if (typeDataSend.equalsIgnoreCase(TASK)){
            Spinner typeSpinner = (Spinner)mainParentView.findViewById(R.id.type_spinner);
            // The spinner is stored by position; spinnerValue later turns that position back into
            // item text.
            setValue(typeSpinner.getTag().toString(), typeSpinner.getSelectedItemPosition());
            String key = "dueDateText";
            JSONObject configJO = getItemConfigureJson(key);
            setValue("viewDateText", configJO.getLong("value"));
        }else{
            Spinner timezoneSpinner = (Spinner)mainParentView.findViewById(R.id.timezone_spinner);
            setValue(timezoneSpinner.getTag().toString(), timezoneSpinner.getSelectedItemPosition());
            String key = "fromDateText";
            JSONObject configJO = getItemConfigureJson(key);
            setValue("viewDateText", configJO.getLong("value"));
            String key_ = "toDateText";
            JSONObject configJO_ = getItemConfigureJson(key_);
            setValue("viewEndDateText", configJO_.getLong("value"));
        }

        setValue(outcomeSpinner.getTag().toString(), outcomeSpinner.getSelectedItemPosition()); // saved list item position
        setValue(notesEdit.getTag().toString(), notesEdit.getText().toString());

        // Values are saved before this check, so edits stay in the config even when the method
        // returns false.
        if (TextUtils.isEmpty(titleEdit.getText())) {
            Toast.makeText(context,  context.getString(R.string.error_field_required) ,Toast.LENGTH_LONG).show();
            titleEdit.setFocusableInTouchMode(true);
            titleEdit.requestFocus();
            titleEdit.setError(context.getString(R.string.error_field_required));
            return false;
        }
        return true;
    }

    @Override
    public void setValue(String tag, long longVal) {
        super.setValue(tag,longVal);

    }

    @Override
    public void setValue(String tag, String text) {
        super.setValue(tag,text);
    }

    @Override
    public JSONObject getItemConfigureJson(String key) {
        return super.getItemConfigureJson(key);
    }

    @Override
    public void correctSaveSet(Context context) {

    }

    //[end] Work with UI
}
