/*
 * Connects the phone app to a CRM server through its OData entity service. It logs in with a user
 * name and password, keeps the returned authentication and CSRF cookies through CrmData, and sends
 * most later requests through requestToBpmCrm, which logs in again once when the server answers
 * 401. Searches by phone or name query contacts and then leads, and lookups by ID read single
 * records; both return the same {Id, Name, Phone, attributes.type} shape. After a call it creates
 * a Call record or an activity, links it to the contact or lead, and uploads recordings in two
 * steps. The same class drives a task-editing form: configureView and afterConfigureInflateView
 * fill and wire the views, saveDataToJson copies them into the per-field configuration JSON, and
 * sendAdditionalEventToBpmCrm turns that JSON into a new activity.
 */
package com.fenvidex.phone2crm.CRMS;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.fenvidex.phone2crm.CrmData;
import com.fenvidex.phone2crm.R;
import com.fenvidex.phone2crm.activity.LoginActivity;
import com.fenvidex.phone2crm.interfaces.IBaseConfig;
import com.fenvidex.phone2crm.structure.ContactInfo;
import com.fenvidex.phone2crm.tools.CallDetails;
import com.fenvidex.phone2crm.tools.EntityBaseConfig;
import com.fenvidex.phone2crm.tools.ErrorLog;
import com.fenvidex.phone2crm.tools.Log;
import com.fenvidex.phone2crm.tools.Prefs;
import com.fenvidex.phone2crm.tools.RestClient;
import com.fenvidex.phone2crm.tools.Utils;

import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements the IBaseConfig contract. The public overrides near the top only delegate to the
 * private methods below. The form methods depend on mainParentView, context and the per-tag
 * configuration JSON held by EntityBaseConfig.
 */
public class Bpm extends EntityBaseConfig implements IBaseConfig {
    /**
     * Tag passed to every Log call in this class, so its output can be filtered.
     */
    private final String LOG_TAG = "Bpm";
    /**
     * Login path, appended to the normalized CRM URL. Unlike the data paths below, it has no "/0"
     * prefix.
     */
    private final String authServiceUri = "/ServiceModel/AuthService.svc/Login";
    /**
     * Entity-service root. The other paths extend it with an entity collection name; a single
     * record is addressed by appending "(guid'<id>')".
     */
    private final String selectQueryUri = "/0/ServiceModel/EntityDataService.svc";
    private final String contactsUri = "/0/ServiceModel/EntityDataService.svc/ContactCollection";
    private final String leadsUri = "/0/ServiceModel/EntityDataService.svc/LeadCollection";
    private final String tasksUri = "/0/ServiceModel/EntityDataService.svc/ActivityCollection";
    private final String callUri = "/0/ServiceModel/EntityDataService.svc/CallCollection";
    private final String callFileUri = "/0/ServiceModel/EntityDataService.svc/CallFileCollection";
    private final String activityFileUri = "/0/ServiceModel/EntityDataService.svc/ActivityFileCollection";
    private final int BpmCall = 1;
    private boolean activityOpened;

    /**
     * Sets the formats the base class uses to show dates and times on the form. Month/day/year
     * with a 24-hour clock is the default.
     */
    public Bpm(Context context) {
        super(context);
        setDateFormat("MM/dd/yyyy");
        setTimeFormat("HH:mm");
        // The language check is done once, when the object is built. A locale change afterwards
        // does not alter the formats of an existing instance.
        if (Locale.getDefault().getLanguage().equalsIgnoreCase("ja")) {
            setDateFormat("yyyy年 MM月 dd日");
            setTimeFormat("HH時 mm分");
        }
    }

    @Override
    public String crmLogin(Context context, String crmUrl, String crmUserName, String crmPassword, String unused) throws Exception {
        return loginToBpmCrm(context, crmUrl, crmUserName, crmPassword);
    }

    @Override
    public void correctSaveSet(Context context) {
        Utils.corectSaveSets(context);
    }

    @Override
    public String sendDataAboutCallToCrm(Context context, ContactInfo contactInfo) throws Exception {
        // The save mode comes from shared preferences. The call is stored as a Call entity only
        // when the saved value equals the R.string.tag_call text. An empty, missing or different
        // value stores it as an activity.
        String chosenSaveType = new Prefs(context).getPrefsByKey("savecalltype");
        Log.d(LOG_TAG, "CHS_CRM_TAG sendDataAboutCallToCrm chosenSaveType: " + chosenSaveType);
        return sendCallToBpmCrmAsCall(context, contactInfo, !TextUtils.isEmpty(chosenSaveType) && TextUtils.equals(chosenSaveType, context.getString(R.string.tag_call)));
    }

    @Override
    public boolean sendDataToCrm(Context context, ContactInfo contactInfo, JSONObject jObj) throws Exception {
        // Clears earlier errors, so anything in ErrorLog after this call comes from this send.
        ErrorLog.clear();
        if (jObj == null) {
            Log.e(LOG_TAG, "sendDataToCrm: Empty JSON");
            ErrorLog.set(0, "Empty JSON", "", "");
            return false;
        }
        String typeDataSend = jObj.optString("typeDataSend");
        if (TextUtils.isEmpty(typeDataSend)) {
            Log.e(LOG_TAG, "sendDataToCrm: Unkn TypeDataSend");
            ErrorLog.set(0, "Unkn TypeDataSend", "", "");
            return false;
        } else if (typeDataSend.equalsIgnoreCase("call")) {
            return sendAdditionalEventToBpmCrm(context, contactInfo, jObj, 1);
        } else {
            if (typeDataSend.equalsIgnoreCase("task")) {
                return sendAdditionalEventToBpmCrm(context, contactInfo, jObj, 2);
            }
            // Any other typeDataSend returns false without writing to ErrorLog, unlike the empty
            // and null cases above.
            return false;
        }
    }

    @Override
    public String createContactInCrm(Context context, ContactInfo contactInfo) throws Exception {
        return createContactInBpmCrm(context, contactInfo);
    }

    @Override
    public JSONArray searchObjectEvent(Context context, String number, boolean getBigList) throws Exception {
        return getContactFromBpmCrmByPhone(context, number);
    }

    @Override
    public JSONArray searchObjectID(Context context, JSONArray jArr) throws Exception {
        return getContactFromBpmById(context, jArr);
    }

    @Override
    public boolean updateDataAboutCallToCrm(Context context, String crmId, String description) throws Exception {
        return addCallRecordToTask(crmId, description);
    }

    /**
     * Posts the credentials as JSON to the login path and reads the session cookies from the
     * response. On success it returns the .ASPXAUTH value and stores it, the CSRF value and the
     * credentials through CrmData. On a transport failure or a rejected login it returns "".
     * Request type 3 is the same code requestToBpmCrm uses for requests with a JSON body.
     */
    private String loginToBpmCrm(Context context, String asd, String userName, String password) throws JSONException {
        // asd is normalized only for building this URL. CrmData.saveCrmAccountInfo below stores
        // the URL exactly as it was passed in.
        String asd2 = Utils.trimEndingW(Utils.validAndFixURL(asd)) + authServiceUri;
        Log.d(LOG_TAG, "loginToBpmCrm  url " + asd2, 1);
        RestClient client = new RestClient(asd2);
        try {
            JSONObject jo = new JSONObject();
            jo.put("UserName", userName);
            jo.put("UserPassword", password);
            Log.hd(LOG_TAG, "loginToBpmCrm  user: " + userName);
            client.addHeader("Content-Type", "application/json");
            client.setJSON(jo);
            // Self-signed server certificates are accepted, here and on every other request in
            // this class.
            client.setUsedSelfSignedCertificat(true);
            client.execute(3);
        } catch (Exception e2) {
            Log.e(LOG_TAG, "loginToBpmCrm E: " + e2.getMessage());
            return "";
        }
        String resp = client.getResponse();
        Log.d(LOG_TAG, "loginToBpmCrm resp: " + resp);
        // A body that is not JSON throws JSONException out of this method.
        JSONObject joResp = new JSONObject(resp);
        // The login service reports success with Code "0" in its JSON body, not through the HTTP
        // status.
        if ("0".equals(joResp.optString("Code"))) {
            String sec = "";
            try {
                // The CSRF cookie is optional. The text after the first '=' is taken as the value.
                // If the cookie is missing, the exception is logged and sec stays "", so later
                // requests send no BPMCSRF header.
                sec = client.getCookies("BPMCSRF").split("=")[1];
                Log.d(LOG_TAG, "loginToBpmCrm BPMCSRF received");
            } catch (Exception e) {
                Log.e(LOG_TAG, "loginToBpmCrm BPMCSRF E: " + e.getMessage());
            }
            // The auth cookie, unlike the CSRF cookie, is not guarded. If it is missing, the
            // exception leaves this method and nothing is saved.
            String key = client.getCookies(".ASPXAUTH").split("=")[1];
            Log.d(LOG_TAG, "loginToBpmCrm ASPXAUTH received");
            CrmData.saveCrmAccountInfo(asd, userName, password, key, sec, true);
            return key;
        }
        String msg = joResp.optString("Message");
        // Uses the server's Message when present, otherwise the app's generic invalid-login text.
        // The method still returns "", which callers treat as "not logged in".
        ErrorLog.set(0, "", TextUtils.isEmpty(msg) ? context.getString(R.string.invalid_login_or_passw) : msg, "");
        return "";
    }

    /**
     * Sends one authenticated OData request and returns {status code as text, response body}. It
     * returns null when no session key can be obtained or when the transport throws. reqType is
     * passed on to RestClient. For types 3 and 7, pair must be JSON text; for the others it is an
     * "a=b&c=d" query string. isMayEnter allows a single new login and retry after a 401.
     */
    private String[] requestToBpmCrm(Context context, String url, int reqType, String pair, boolean isMayEnter) throws Exception {
        // Requests go to the stored CRM URL. Endpoint paths passed in url must therefore begin
        // with "/".
        String crmUrl = Utils.trimEndingW(CrmData.getCrmUrl());
        String key = CrmData.getCrmKey();
        // Logs in lazily when no session key is stored yet. If that login also fails, null is
        // returned and nothing is sent.
        if (TextUtils.isEmpty(key)) {
            Log.e(LOG_TAG, "requestToBpmCrm Err: ASPXAUTH is empty 1!");
            key = loginToBpmCrm(context, crmUrl, CrmData.getCrmUserName(), CrmData.getCrmPassword());
            if (TextUtils.isEmpty(key)) {
                Log.e(LOG_TAG, "requestToBpmCrm ASPXAUTH is empty!");
                return null;
            }
        }
        String sec = CrmData.getCrmSecurityKey();
        Log.d(LOG_TAG, "requestToBpmCrm; url: " + url + ";\nparams = " + pair);
        RestClient client = new RestClient(crmUrl + url);
        client.addHeader("Content-Type", "application/json;odata=verbose");
        client.addHeader("Accept", "application/json;odata=verbose");
        client.addCookies(".ASPXAUTH", key);
        // The CSRF value is sent both as a header and as a cookie. Both are left out when the
        // login did not provide one.
        if (!TextUtils.isEmpty(sec)) {
            client.addHeader("BPMCSRF", sec);
            client.addCookies("BPMCSRF", sec);
        }
        if (reqType == 3 || reqType == 7) {
            client.setJSON(new JSONObject(pair));
            Log.d(LOG_TAG, "requestToBpmCrm jo: " + new JSONObject(pair));
        } else if (pair.contains("&")) {
            for (String param : pair.split("&")) {
                client.addParam(param.split("=")[0], param.split("=")[1]);
            }
        } else if (!TextUtils.isEmpty(pair)) {
            client.addParam(pair.split("=")[0], pair.split("=")[1]);
        }
        client.setUsedSelfSignedCertificat(true);
        try {
            client.execute(reqType);
        } catch (Exception e) {
            Log.e(LOG_TAG, "requestToBpmCrm E: " + e.getMessage());
            return null;
        }
        String response = client.getResponse();
        int code = client.getResponseCode();
        // Long bodies are logged in 4000-character pieces, so each log line stays within the
        // logcat line limit. For a 9000-character body the pieces start at 0, 4000 and 8000. The
        // loop stops once i reaches length - 1.
        if (response.length() > 4000) {
            Log.d(LOG_TAG, "requestToBpmCrm code: " + code + "; resp: " + response.substring(0, 4000));
            int i = 4000;
            while (true) {
                int newi = i + 4000;
                if (newi > response.length() - 1) {
                    newi = response.length() - 1;
                }
                if (i >= newi) {
                    break;
                }
                Log.d(LOG_TAG, "requestToBpmCrm cont.. " + response.substring(i, newi));
                i = newi;
            }
        } else {
            Log.d(LOG_TAG, "requestToBpmCrm code: " + code + "; resp: " + response);
        }
        // After a 401, a new login is made from the stored credentials and the request is repeated
        // once with isMayEnter false, so a second 401 is returned to the caller instead of
        // retrying again.
        if (isMayEnter && code == 401 && !TextUtils.isEmpty(loginToBpmCrm(context, CrmData.getCrmUrl(), CrmData.getCrmUserName(), CrmData.getCrmPassword()))) {
            return requestToBpmCrm(context, url, reqType, pair, false);
        }
        // The status code is returned as text, and callers compare it with string literals such as
        // "200".
        return new String[]{"" + code, response};
    }

    /**
     * Both searches append to the same array, so contacts always come before leads. The pattern is
     * true when the input is made only of digits, '+', '*' and non-word characters, such as "+1
     * (555) 123-45". Then the phone fields are searched; any letter switches the search to names.
     */
    private JSONArray getContactFromBpmCrmByPhone(Context context, String phone) throws Exception {
        JSONArray readyArr = new JSONArray();
        getContactOrLeadFromBpmCrm(context, readyArr, phone, true, Pattern.compile("^([\\d+\\W*]+)$").matcher(phone).find());
        getContactOrLeadFromBpmCrm(context, readyArr, phone, false, Pattern.compile("^([\\d+\\W*]+)$").matcher(phone).find());
        Log.d(LOG_TAG, "getContactFromBpmCrmByPhone: " + readyArr);
        return readyArr;
    }

    /**
     * Searches one entity collection with an OData substringof filter and appends matches to
     * readyArr in the {Id, Name, Phone, attributes.type} shape. Failures are logged and only end
     * this search. Nothing is thrown, so the caller's second search still runs.
     */
    private void getContactOrLeadFromBpmCrm(Context context, JSONArray readyArr, String phone, boolean isContact, boolean isPhone) throws Exception {
        // OData string literals escape a single quote by doubling it
        String odataPhone = phone.replace("'", "''");
        String item = "Name";
        if (isPhone) {
            item = "MobilePhone";
        }
        // Example for contacts with phone "555": "$select=Id, Name,
        // MobilePhone&$filter=substringof('555', MobilePhone)". requestToBpmCrm later splits this
        // on '&' and '='.
        String params = "$select=Id, Name, MobilePhone&$filter=substringof('" + odataPhone + "', " + item + ")";
        String contactsUri2 = contactsUri;
        String type = "Contacts";
        if (!isContact) {
            if (!isPhone) {
                item = "LeadName";
            }
            // For leads, BusinesPhone is always tested in addition to the chosen field. A name
            // search can therefore also match a business phone that contains the same text.
            params = "$select=Id, LeadName, MobilePhone, BusinesPhone&$filter=substringof('" + odataPhone + "', " + item + ") or substringof('" + odataPhone + "', BusinesPhone)";
            contactsUri2 = leadsUri;
            type = "Leads";
        }
        Log.d(LOG_TAG, "getContactOrLeadFromBpmCrm type: " + type);
        try {
            String[] reqRes = requestToBpmCrm(context, contactsUri2, 1, params, true);
            String response = reqRes[1];
            // Any status other than 200 adds nothing. Only 400 also stores the server's error code
            // and inner exception message in ErrorLog for display.
            if (!"200".equals(reqRes[0])) {
                if ("400".equals(reqRes[0])) {
                    JSONObject jo = new JSONObject(reqRes[1]);
                    ErrorLog.set(0, "Error in request. Code [" + jo.optJSONObject("error").optString("code") + "]", jo.optJSONObject("error").optJSONObject("innererror").optJSONObject("internalexception").optString("message"), "");
                    Log.e(LOG_TAG, "Error in request 400. Code [" + jo.optJSONObject("error").optString("code") + "]. Message: " + jo.optJSONObject("error").optJSONObject("innererror").optJSONObject("internalexception").optString("message"));
                    return;
                }
                return;
            }
            // The verbose OData format wraps a result list as {"d":{"results":[...]}}.
            JSONArray resArr = new JSONObject(response).optJSONObject("d").optJSONArray("results");
            for (int i = 0; i < resArr.length(); i++) {
                try {
                    JSONObject jobj = resArr.getJSONObject(i);
                    JSONObject jobj2 = new JSONObject();
                    jobj2.put("Id", "" + jobj.optString("Id"));
                    if (isContact) {
                        jobj2.put("Name", jobj.optString("Name"));
                        jobj2.put("Phone", jobj.optString("MobilePhone"));
                    } else {
                        jobj2.put("Name", jobj.optString("LeadName"));
                        // A lead shows its mobile phone, or its business phone when the mobile
                        // field is empty.
                        jobj2.put("Phone", jobj.optString("MobilePhone").isEmpty() ? jobj.optString("BusinesPhone") : jobj.optString("MobilePhone"));
                    }
                    // attributes.type tells later code whether the ID belongs to a Contacts or a
                    // Leads record. getContactFromBpmById uses the same values.
                    jobj2.put("attributes", new JSONObject().put("type", type));
                    readyArr.put(readyArr.length(), jobj2);
                } catch (Exception e1) {
                    Log.e(LOG_TAG, "getContactOrLeadFromBpmCrm E1: " + e1.getMessage());
                    return;
                }
            }
        } catch (Exception e) {
            Log.e(LOG_TAG, "getContactOrLeadFromBpmCrm E: " + e.getMessage());
        }
    }

    /**
     * Creates a contact when accountType is 1, or a lead for any other value, from the caller's
     * contact data. On success it returns JSON text {"name","id"} with the new record's ID; on
     * failure it returns "". Each outcome is recorded through CallDetails.event under cr_contact
     * or cr_lead.
     */
    private String createContactInBpmCrm(Context context, ContactInfo contactInfo) throws Exception {
        // The trim removes the joining space when one part is empty: first name "Ann" with an
        // empty last name gives "Ann". A name that is empty after the trim is not sent.
        String name = (contactInfo.firstName + " " + contactInfo.lastName).trim();
        String phone = contactInfo.number;
        JSONObject content;
        String entityCollection;
        String entityId;
        if (contactInfo.accountType == 1) {
            content = new JSONObject();
            if (!TextUtils.isEmpty(name)) {
                content.put("Name", name);
            }
            entityId = "cr_contact";
            entityCollection = selectQueryUri + "/ContactCollection";
        } else {
            // A lead has no single name field. The first name goes into Contact and the last name
            // into Account.
            content = new JSONObject();
            if (!TextUtils.isEmpty(contactInfo.firstName)) {
                content.put("Contact", contactInfo.firstName);
            }
            if (!TextUtils.isEmpty(contactInfo.lastName)) {
                content.put("Account", contactInfo.lastName);
            }
            entityId = "cr_lead";
            entityCollection = selectQueryUri + "/LeadCollection";
        }
        // The phone number and notes are added only when not empty, for both kinds of record.
        if (!TextUtils.isEmpty(phone)) {
            content.put("MobilePhone", phone);
        }
        if (!TextUtils.isEmpty(contactInfo.description)) {
            content.put("Notes", contactInfo.description);
        }
        String[] reqResult = null;
        try {
            reqResult = requestToBpmCrm(context, entityCollection, 3, content.toString(), true);
            String response = reqResult[1];
            // Both 201 and 200 count as created. The new ID is read from the "d" object of the
            // verbose OData reply.
            if ("201".equals(reqResult[0]) || "200".equals(reqResult[0])) {
                JSONObject respObj = new JSONObject(response);
                JSONObject res = new JSONObject();
                res.put("name", (contactInfo.firstName + " " + contactInfo.lastName).trim());
                String crmId = respObj.optJSONObject("d").optString("Id");
                res.put("id", crmId);
                // Outcome 1 is recorded with the posted JSON and the new CRM ID against the
                // call-history entry.
                CallDetails.event(contactInfo.callHistoryId, entityId, 1, content.toString(), crmId);
                return res.toString();
            } else if ("400".equals(reqResult[0])) {
                JSONObject jo = new JSONObject(reqResult[1]);
                ErrorLog.set(0, "Error in request. Code [" + jo.optJSONObject("error").optString("code") + "]", jo.optJSONObject("error").optJSONObject("innererror").optJSONObject("internalexception").optString("message"), "");
                Log.e(LOG_TAG, "Error in request 400. Code [" + jo.optJSONObject("error").optString("code") + "]. Message: " + jo.optJSONObject("error").optJSONObject("innererror").optJSONObject("internalexception").optString("message"));
            }
        } catch (Exception e) {
            Log.e(LOG_TAG, "createContactInBpmCrm E: " + e.getMessage());
        }
        String str = "";
        // Every failure path ends here, including 400 replies and exceptions. It records outcome
        // -1 with the server body, or "" when no reply was received.
        CallDetails.event(contactInfo.callHistoryId, entityId, -1, contactInfo.number, reqResult != null ? reqResult[1] : str);
        return str;
    }

    /**
     * Saves a finished call for the contact or lead in contactInfo.crmId. When saveAsCall is true
     * it posts a Call entity, otherwise an activity. Then it uploads any voice record and voice
     * note. It returns the new record's ID, or "" on any failure, and records each outcome through
     * CallDetails.event.
     */
    private String sendCallToBpmCrmAsCall(Context context, ContactInfo contactInfo, boolean saveAsCall) throws Exception {
        String typeCallID;
        // Direction IDs are chosen by contactInfo.directionType. Types 1 and 3 share one ID, 2 has
        // its own, and every other value keeps this default.
        String directionId = "c072be2c-3d82-4468-9d4a-6db47d1f4cca";
        switch (contactInfo.directionType) {
            case 1:
                directionId = "1d96a65f-2131-4916-8825-2d142b1000b2";
                break;
            case 2:
                directionId = "53f71b5f-7e17-4cf5-bf14-6a59212db422";
                break;
            case 3:
                directionId = "1d96a65f-2131-4916-8825-2d142b1000b2";
                break;
        }
        long startDate = contactInfo.date;
        // The duration in seconds is widened to long before multiplying, so large durations cannot
        // overflow int. A 90-second call ends 90000 ms after it starts.
        long endDate = contactInfo.date + (((long) contactInfo.duration) * 1000);
        String uri = null;
        String[] reqResult = null;
        SimpleDateFormat sdf2 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        try {
            // The same instant is passed as both the date part and the time part to the base class
            // converter.
            Long callStart = Long.valueOf(dateTimeConvert(startDate, startDate));
            Long callEnd = Long.valueOf(dateTimeConvert(endDate, endDate));
            // The replace chain turns each whitespace character into a plain space. The output
            // keeps the "yyyy-MM-dd HH:mm:ss" form with no offset.
            String startDateTime = sdf2.format(new Date(callStart.longValue())).replaceAll("[\\s]", "T").replace('T', ' ');
            String endDateTime = sdf2.format(new Date(callEnd.longValue())).replaceAll("[\\s]", "T").replace('T', ' ');
            String deepLink = getDataSendTitle(context, "Call", contactInfo);
            String data = "CallerId";
            JSONObject jo = new JSONObject();
            // The two entity types use different field names: an activity takes Title and DueDate,
            // a Call takes Caption and EndDate with TalkTime and Duration.
            if (!saveAsCall) {
                jo.put("Title", deepLink);
                jo.put("StartDate", startDateTime);
                jo.put("DueDate", endDateTime);
                jo.put("TypeId", "fbe0acdc-cfc0-df11-b00f-001d60e938c6");
                jo.put("StatusId", "4bdbb88f-58e6-df11-971b-001d60e938c6");
                jo.put("ActivityCategoryId", "03df85bf-6b19-4dea-8463-d5d49b80bb28");
                jo.put("ShowInScheduler", true);
                // CallDirectionId is left out of the activity when the CRM URL contains
                // "real-estate".
                if (!CrmData.getCrmUrl().contains("real-estate")) {
                    jo.put("CallDirectionId", directionId);
                }
            } else {
                jo.put("Caption", deepLink);
                jo.put("StartDate", startDateTime);
                jo.put("EndDate", endDateTime);
                jo.put("TalkTime", contactInfo.duration);
                jo.put("Duration", contactInfo.duration);
                jo.put("DirectionId", directionId);
                String myNumber = Prefs.getPrefsPtr().getPrefsByKey("myphonnmbr");
                // For direction type 2 the other party's number is CalledId and the user's own
                // number goes into CallerId. For any other type they are the other way round. The
                // own number comes from the "myphonnmbr" preference and is sent only when set.
                if (contactInfo.directionType == 2) {
                    jo.put("CalledId", contactInfo.number);
                } else {
                    jo.put("CallerId", contactInfo.number);
                    data = "CalledId";
                }
                if (!TextUtils.isEmpty(myNumber)) {
                    jo.put(data, myNumber);
                }
            }
            // accountType 0 links the record to a lead; any other value links it to a contact.
            if (contactInfo.accountType == 0) {
                jo.put("LeadId", contactInfo.crmId);
            } else {
                jo.put("ContactId", contactInfo.crmId);
            }
            if (!TextUtils.isEmpty(contactInfo.description)) {
                jo.put("Notes", contactInfo.description.replaceAll("\"", "\\\\\""));
            }
            String body = jo.toString();
            Log.d(LOG_TAG, String.format("sendCallToBpmCrmAsCall asCall:" + saveAsCall));
            // Both modes record their outcome under "cr_call". Only the endpoint differs: the Call
            // collection or the activity collection.
            if (saveAsCall) {
                typeCallID = "cr_call";
                uri = callUri;
            } else {
                typeCallID = "cr_call";
                uri = tasksUri;
            }
            reqResult = requestToBpmCrm(context, uri, 3, body, true);
            if ("200".equals(reqResult[0]) || "201".equals(reqResult[0])) {
                String id = new JSONObject(reqResult[1]).getJSONObject("d").optString("Id");
                // A success status without an ID in "d" is recorded as a failure. Without an ID,
                // no attachment could be linked.
                if (TextUtils.isEmpty(id)) {
                    Log.e(LOG_TAG, String.format("sendCallToBpmCrmAsCall empty ID"));
                    CallDetails.event(contactInfo.callHistoryId, typeCallID, -1, contactInfo.crmId, reqResult[1]);
                    return "";
                }
                CallDetails.event(contactInfo.callHistoryId, typeCallID, 1, contactInfo.crmId, id);
                boolean isVoiceRecSaved = false;
                boolean isVoiceNoteSaved = false;
                // Each file that exists is uploaded and recorded separately under its own event
                // name. A failed upload does not change the returned ID, because the call record
                // already exists.
                if (Utils.isFileExists(contactInfo.voice_record_filename)) {
                    isVoiceRecSaved = addAttachmentToCall(context, contactInfo.voice_record_filename, id, saveAsCall);
                    int i2 = -1;
                    if (isVoiceRecSaved) {
                        i2 = 1;
                    }
                    CallDetails.event(contactInfo.callHistoryId, "save_call_rec_crm", i2, contactInfo.crmId, contactInfo.voice_record_filename);
                }
                if (Utils.isFileExists(contactInfo.note_record_filename)) {
                    isVoiceNoteSaved = addAttachmentToCall(context, contactInfo.note_record_filename, id, saveAsCall);
                    CallDetails.event(contactInfo.callHistoryId, "save_voice_note_crm", isVoiceNoteSaved ? 1 : -1, contactInfo.crmId, contactInfo.note_record_filename);
                }
                Log.d(LOG_TAG, "Is saved voice record: " + isVoiceRecSaved + " | note record: " + isVoiceNoteSaved);
                return id;
            }
            // For 400 replies the server's error code and message are stored in ErrorLog before
            // the failure event below is recorded.
            if ("400".equals(reqResult[0])) {
                JSONObject errObj = new JSONObject(reqResult[1]);
                ErrorLog.set(0, "Error in request. Code [" + errObj.optJSONObject("error").optString("code") + "]", errObj.optJSONObject("error").optJSONObject("innererror").optJSONObject("internalexception").optString("message"), "");
                Log.e(LOG_TAG, "sendCallToBpmCrmAsCall Error in request 400. Code [" + errObj.optJSONObject("error").optString("code") + "]. Message: " + errObj.optJSONObject("error").optJSONObject("innererror").optJSONObject("internalexception").optString("message"));
            }
            CallDetails.event(contactInfo.callHistoryId, "cr_call", -1, contactInfo.crmId, reqResult[1]);
            return "";
        } catch (Exception e) {
            Log.e(LOG_TAG, "sendCallToBpmCrmAsCall E: " + e.getMessage());
            // Exceptions from any step above end here. When no reply was received the event gets
            // the text "null" instead of a body.
            CallDetails.event(contactInfo.callHistoryId, "cr_call", -1, contactInfo.crmId, reqResult == null ? "null" : reqResult[1]);
            return "";
        }
    }

    /**
     * Attaches a file to an existing call or activity in two requests. First a file record holding
     * only metadata is created; then updateFileByIdInCrm uploads the bytes to that record. The
     * display name depends on whether the path contains "_note", and the file's own extension is
     * kept.
     */
    boolean addAttachmentToCall(Context context, String filePath, String callId, boolean saveAsCall) throws Exception {
        String recName = this.context.getString(R.string.fn_record_call_en);
        if (filePath.contains("_note")) {
            recName = this.context.getString(R.string.fn_voice_note_en);
        }
        try {
            JSONObject jo = new JSONObject();
            jo.put("Name", recName + "." + Utils.getFileExt(filePath));
            // The link field and the endpoint must both follow saveAsCall, matching the kind of
            // parent record that was created. A Call uses CallId with the call-file collection, an
            // activity uses ActivityId with the activity-file collection.
            jo.put(saveAsCall ? "CallId" : "ActivityId", callId);
            jo.put("TypeId", "529bc2f8-0ee0-df11-971b-001d60e938c6");
            Log.d(LOG_TAG, String.format("addAttachmentToCall: %s", new Object[]{filePath}));
            String[] reqResult = requestToBpmCrm(this.context, saveAsCall ? callFileUri : activityFileUri, 3, jo.toString(), true);
            if ("200".equals(reqResult[0]) || "201".equals(reqResult[0])) {
                String fileId = new JSONObject(reqResult[1]).optJSONObject("d").optString("Id");
                // The upload runs only when the metadata record was created. Its own result is not
                // checked here.
                updateFileByIdInCrm(context, fileId, filePath, saveAsCall);
            }
        } catch (UnsupportedEncodingException e) {
            Log.e(LOG_TAG, "addAttachmentToCall UnsupportedEncodingException E: " + e.getMessage());
        } catch (Exception e2) {
            Log.e(LOG_TAG, "addAttachmentToCall E: " + e2.getMessage());
        }
        return true;
    }

    /**
     * Uploads the file bytes to the Data property of an existing file record, as a multipart
     * request. It builds its own RestClient with the same cookies and CSRF header as
     * requestToBpmCrm, so it does not get that method's 401 retry. Example URL:
     * "<crm>/0/ServiceModel/EntityDataService.svc/CallFileCollection(guid'<fileId>')/Data".
     */
    boolean updateFileByIdInCrm(Context context, String fileId, String filePath, boolean asCall) throws Exception {
        try {
            String crmUrl = Utils.trimEndingW(CrmData.getCrmUrl());
            String key = CrmData.getCrmKey();
            // Logs in lazily in the same way as requestToBpmCrm when no session key is stored.
            if (TextUtils.isEmpty(key)) {
                key = loginToBpmCrm(context, crmUrl, CrmData.getCrmUserName(), CrmData.getCrmPassword());
                if (TextUtils.isEmpty(key)) {
                    Log.e(LOG_TAG, "updateFileByIdInCrm; ASPXAUTH is empty!");
                    return false;
                }
            }
            String sec = CrmData.getCrmSecurityKey();
            String url = (asCall ? callFileUri : activityFileUri) + ("(guid'" + fileId + "')") + "/Data";
            Log.d(LOG_TAG, "updateFileByIdInCrm; url: " + url);
            RestClient client = new RestClient(crmUrl + url);
            client.addHeader("Content-Type", "application/json;odata=verbose");
            client.addHeader("Accept", "application/json;odata=verbose");
            client.addCookies(".ASPXAUTH", key);
            if (!TextUtils.isEmpty(sec)) {
                client.addHeader("BPMCSRF", sec);
                client.addCookies("BPMCSRF", sec);
            }
            client.addHeader("Content-Type", "multipart/form-data");
            client.addMultipartFilePart("file", filePath);
            client.setUsedSelfSignedCertificat(true);
            try {
                // Request type 10 is the multipart code used with addMultipartFilePart.
                client.execute(10);
            } catch (Exception e) {
                Log.e(LOG_TAG, "updateFileByIdInCrm E1: " + e.getMessage());
                return false;
            }
            String response = client.getResponse();
            int code = client.getResponseCode();
            Log.d(LOG_TAG, "updateFileByIdInCrm code: " + code + "; resp: " + response);
            // Only 204 counts as success. Any other status, including 200, returns false.
            if (code == 204) {
                return true;
            }
            return false;
        } catch (Exception e2) {
            Log.e(LOG_TAG, "updateFileByIdInCrm E: " + e2.getMessage());
            return false;
        }
    }

    /**
     * Creates an activity from the task form. taskObj is the configuration JSON keyed by field
     * tag, each entry holding its value under "value". statusMethod 1 makes a call-type activity
     * recorded as cr_add_call; any other value makes a task recorded as cr_task. It returns true
     * only for a 200 or 201 reply.
     */
    private boolean sendAdditionalEventToBpmCrm(Context context, ContactInfo contactInfo, JSONObject taskObj, int statusMethod) throws Exception {
        String statusId = "384d4b84-58e6-df11-971b-001d60e938c6";
        // Spinner positions are mapped to status IDs. Position 1, and any position outside 0 to 3,
        // keeps the default ID. The priority mapping below works the same way for positions 0 to
        // 2.
        int statusPos = taskObj.getJSONObject("statusSpinner").optInt("value");
        switch (statusPos) {
            case 0:
                statusId = "201cfba8-58e6-df11-971b-001d60e938c6";
                break;
            case 1:
                break;
            case 2:
                statusId = "394d4b84-58e6-df11-971b-001d60e938c6";
                break;
            case 3:
                statusId = "4bdbb88f-58e6-df11-971b-001d60e938c6";
                break;
        }
        String priorityId = "ab96fa02-7fe6-df11-971b-001d60e938c6";
        int priorityPos = taskObj.getJSONObject("prioritySpinner").optInt("value");
        switch (priorityPos) {
            case 0:
                priorityId = "ac96fa02-7fe6-df11-971b-001d60e938c6";
                break;
            case 1:
                break;
            case 2:
                priorityId = "d625a9fc-7ee6-df11-971b-001d60e938c6";
                break;
        }
        JSONObject jo = new JSONObject();
        String typeRefTo = "cr_task";
        int res2 = -1;
        boolean isSaved = false;
        // This lookup runs before the try block. A timezone position outside the table throws out
        // of the method before any event is recorded.
        String timeZoneId = getTimeZone(taskObj.getJSONObject("timezoneSpinner").optInt("value"), false);
        try {
            // -1 is the form's marker for "not set". Each of the four date and time fields falls
            // back to the current moment on its own.
            Long fromDate = Long.valueOf(taskObj.getJSONObject("startDateText").getLong("value"));
            if (fromDate.longValue() == -1) {
                fromDate = Long.valueOf(new Date().getTime());
            }
            Long toDate = Long.valueOf(taskObj.getJSONObject("endDateText").getLong("value"));
            if (toDate.longValue() == -1) {
                toDate = Long.valueOf(new Date().getTime());
            }
            Long fromTime = Long.valueOf(taskObj.getJSONObject("startTimeText").getLong("value"));
            if (fromTime.longValue() == -1) {
                fromTime = Long.valueOf(new Date().getTime());
            }
            Long toTime = Long.valueOf(taskObj.getJSONObject("endTimeText").getLong("value"));
            if (toTime.longValue() == -1) {
                toTime = Long.valueOf(new Date().getTime());
            }
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
            SimpleDateFormat stf = new SimpleDateFormat("HH:mm:ss");
            // Each date value is combined with its time value through the base class converter.
            Long startDate = Long.valueOf(dateTimeConvert(fromDate.longValue(), fromTime.longValue()));
            Long endData = Long.valueOf(dateTimeConvert(toDate.longValue(), toTime.longValue()));
            StringBuilder sb = new StringBuilder();
            SimpleDateFormat sdf2 = sdf;
            // The value is the date, a space, the time and the timezone offset from the table, for
            // example "yyyy-MM-dd 14:30:00+02:00", or "...14:30:00Z" for zero-offset zones. The
            // replace chain only turns whitespace into spaces.
            sb.append(sdf.format(new Date(startDate.longValue())).replaceAll("[\\s]", "T").replace('T', ' '));
            sb.append(" ");
            sb.append(stf.format(new Date(startDate.longValue())).replaceAll("[\\s]", "T").replace('T', ' '));
            sb.append(getTimeZone(taskObj.getJSONObject("timezoneSpinner").optInt("value"), true));
            String startDate2 = sb.toString();
            SimpleDateFormat sdf3 = sdf2;
            String endData2 = sdf3.format(new Date(endData.longValue())).replaceAll("[\\s]", "T").replace('T', ' ') + " " + stf.format(new Date(endData.longValue())).replaceAll("[\\s]", "T").replace('T', ' ') + getTimeZone(taskObj.getJSONObject("timezoneSpinner").optInt("value"), true);
            jo.put("Title", taskObj.getJSONObject("titleEdit").optString("value"));
            jo.put("StartDate", startDate2);
            jo.put("DueDate", endData2);
            jo.put("PriorityId", priorityId);
            jo.put("TypeId", "fbe0acdc-cfc0-df11-b00f-001d60e938c6");
            if (statusMethod == 1) {
                typeRefTo = "cr_add_call";
                jo.put("ActivityCategoryId", "03df85bf-6b19-4dea-8463-d5d49b80bb28");
                jo.put("CallDirectionId", "53f71b5f-7e17-4cf5-bf14-6a59212db422");
            } else {
                jo.put("ActivityCategoryId", "f51c4643-58e6-df11-971b-001d60e938c6");
            }
            jo.put("ShowInScheduler", true);
            jo.put("StatusId", statusId);
            jo.put("TimeZoneId", timeZoneId);
            if (contactInfo.accountType == 0) {
                jo.put("LeadId", contactInfo.crmId);
            } else {
                jo.put("ContactId", contactInfo.crmId);
            }
            // The reminder spinner position counts 30-minute steps, turned into an "HH:mm" time on
            // the reminder date. Position 3 is 90 minutes: hours 90 / 60 = 1, so "01"; minutes 90
            // % 60 = 30, so "30"; the time is "01:30". Position 0 gives "00:00".
            if (taskObj.getJSONObject("rem_chb").optBoolean("value", false)) {
                Long remindDate = Long.valueOf(taskObj.getJSONObject("rem_date").optLong("value"));
                if (remindDate.longValue() == -1) {
                    remindDate = Long.valueOf(Calendar.getInstance().getTimeInMillis());
                }
                int reminderPos2 = taskObj.getJSONObject("reminder").optInt("value", 0);
                int hours = (reminderPos2 * 30) / 60;
                String hoursStr = "" + hours;
                if (hours < 10) {
                    hoursStr = "0" + hours;
                }
                int minutes = (reminderPos2 * 30) % 60;
                String minutesStr = "" + minutes;
                if (minutes < 10) {
                    minutesStr = "0" + minutes;
                }
                String time = hoursStr + ":" + minutesStr;
                // The owner and author reminders are set on their own. saveDataToJson requires at
                // least one of them when reminders are on.
                if (taskObj.getJSONObject("remind_owner").optBoolean("value")) {
                    jo.put("RemindToOwner", true);
                    jo.put("RemindToOwnerDate", new SimpleDateFormat("yyyy-MM-dd").format(new Date(remindDate.longValue())).replaceAll("[\\s]", "T").replace('T', ' ') + " " + time + getTimeZone(taskObj.getJSONObject("timezoneSpinner").optInt("value"), true));
                }
                if (taskObj.getJSONObject("remind_reporter").optBoolean("value")) {
                    jo.put("RemindToAuthor", true);
                    jo.put("RemindToAuthorDate", new SimpleDateFormat("yyyy-MM-dd").format(new Date(remindDate.longValue())).replaceAll("[\\s]", "T").replace('T', ' ') + " " + time + getTimeZone(taskObj.getJSONObject("timezoneSpinner").optInt("value"), true));
                }
            }
            jo.put("Notes", taskObj.getJSONObject("notesEdit").optString("value").replaceAll("\"", "\\\\\""));
            Log.d(LOG_TAG, "sendAdditionalEventToBpmCrm jo: " + jo.toString());
            String[] reqResult = requestToBpmCrm(context, tasksUri, 3, jo.toString(), true);
            if ("200".equals(reqResult[0]) || "201".equals(reqResult[0])) {
                isSaved = true;
                res2 = 1;
            }
        } catch (Exception e) {
            Log.e(LOG_TAG, "sendAdditionalEventToBpmCrm E: " + e.getMessage());
        }
        // The outcome is recorded after the try block whether the request succeeded or failed. It
        // holds the JSON that was built so far.
        CallDetails.event(contactInfo.callHistoryId, typeRefTo, res2, contactInfo.crmId, jo.toString());
        return isSaved;
    }

    /**
     * Reads the Notes field of an activity by ID. It returns "" when the server answers 204 and
     * null when the request or parsing throws. addCallRecordToTask tells these cases apart.
     */
    private String getCallDescription(String callId) throws Exception, UnsupportedEncodingException {
        String url = tasksUri + "(guid'" + callId + "')";
        String result = null;
        try {
            Log.d(LOG_TAG, "getCallDescription");
            String[] reqResult = requestToBpmCrm(context, url, 1, "", true);
            if ("204".equals(reqResult[0])) {
                Log.e(LOG_TAG, "getCallDescription; error: no content/nothing found");
                return "";
            }
            // A missing "d" object makes this line throw, which is caught below and gives null.
            result = new JSONObject(reqResult[1]).optJSONObject("d").optString("Notes");
        } catch (Exception e) {
            Log.e(LOG_TAG, "getCallDescription E: " + e.getMessage());
        }
        return result;
    }

    /**
     * Appends description to the activity's current Notes and writes the result back with request
     * type 7. Existing notes "A" and description "B" give "AB". A null from getCallDescription
     * stops the method before any write. After the write, only a 400 status counts as failure.
     */
    private boolean addCallRecordToTask(String callId, String description) throws Exception {
        String tempDescription = getCallDescription(callId);
        if (tempDescription == null)
            return false;
        String description2 = tempDescription + description;
        String body = "{\"Notes\": \"" + description2 + "\"}";
        String url = tasksUri + "(guid'" + callId + "')";
        try {
            String[] reqResult = requestToBpmCrm(context, url, 7, body, true);
            if ("400".equals(reqResult[0])) {
                Log.e(LOG_TAG, "addCallRecordToTask; E: 400 - Bad Request", 1);
                ErrorLog.set(0, "Error adding record to call.", "Bad Request");
                return false;
            }
            String response = reqResult[1];
            return true;
        } catch (Exception e) {
            Log.e(LOG_TAG, "addCallRecordToTask E: " + e.getMessage());
            return false;
        }
    }

    /**
     * Looks up each {Id, Type} item by ID, where Type "1" means contact and any other value means
     * lead. The matches are returned in the shape used by the phone search. Empty input and an
     * empty overall result both give null. An item with a status other than 200 is skipped, while
     * an empty response object ends the whole lookup with null.
     */
    private JSONArray getContactFromBpmById(Context context, JSONArray incomArr) throws Exception {
        Log.d(LOG_TAG, "getContactFromBpmById; incomArray: " + incomArr.toString());
        JSONArray readyArr = new JSONArray();
        int length = incomArr.length();
        if (length == 0) {
            return null;
        }
        for (int i = 0; i < length; i++) {
            String userId = incomArr.getJSONObject(i).getString("Id");
            String type = incomArr.getJSONObject(i).getString("Type");
            String uri = contactsUri;
            String type2 = "Contacts";
            if (!"1".equals(type)) {
                uri = leadsUri;
                type2 = "Leads";
            }
            Log.d(LOG_TAG, "getContactFromBpmById id: " + userId + "; type: " + type2, 4);
            String[] reqResult = requestToBpmCrm(context, uri + "(guid'" + userId + "')", 1, "", true);
            JSONObject resObj = new JSONObject(reqResult[1]);
            if (!"200".equals(reqResult[0])) {
                continue;
            }
            if (resObj.length() < 1) {
                return null;
            }
            try {
                JSONObject jobj = new JSONObject();
                String userIdBpm = null;
                try {
                    // The ID is taken from result.ID when present, otherwise from d.Id. If neither
                    // is found, userIdBpm stays null or "".
                    JSONObject respJObj = resObj.optJSONObject("result");
                    if (respJObj != null) {
                        userIdBpm = respJObj.optString("ID", "");
                    }
                    if (TextUtils.isEmpty(userIdBpm) && (respJObj = resObj.optJSONObject("d")) != null) {
                        userIdBpm = respJObj.optString("Id", "");
                    }
                } catch (Exception e) {
                    Log.e(LOG_TAG, "getContactFromBpmById no Id in result  JSON; E: " + e.getMessage());
                }
                String lastName = "";
                String name = "";
                String middleName = "";
                String phoneNumber = "";
                try {
                    // URLs containing "real-estate" are read from the "d" object. optString gives
                    // the text "null" for a JSON null, and that text is mapped to "".
                    if (CrmData.getCrmUrl().contains("real-estate")) {
                        Log.e(LOG_TAG, "getContactFromBpmById(); real-estate ");
                        resObj.optJSONObject("d");
                        if ("0".equals(type)) {
                            lastName = resObj.optJSONObject("d").optString("LeadName").equalsIgnoreCase("null") ? "" : resObj.optJSONObject("d").optString("LeadName");
                        } else {
                            name = resObj.optJSONObject("d").optString("Name").equalsIgnoreCase("null") ? "" : " " + resObj.optJSONObject("d").optString("Name");
                        }
                        phoneNumber = !resObj.optJSONObject("d").optString("MobilePhone").equalsIgnoreCase("null") ? " " + resObj.optJSONObject("d").optString("MobilePhone") : "";
                    } else {
                        // Otherwise the "result" layout is tried first. The name is built as last
                        // name, then first name and middle name each with a leading space: "A",
                        // "B", "C" give "A B C". If "result" is missing, the resulting exception
                        // falls back to the "d" fields below.
                        try {
                            if ("0".equals(type)) {
                                lastName = resObj.optJSONObject("result").optString("TITLE").equalsIgnoreCase("null") ? "" : resObj.optJSONObject("result").optString("TITLE");
                            } else {
                                lastName = !resObj.optJSONObject("result").optString("LAST_NAME").equalsIgnoreCase("null") ? resObj.optJSONObject("result").optString("LAST_NAME") : "";
                                name = !resObj.optJSONObject("result").optString("NAME").equalsIgnoreCase("null") ? " " + resObj.optJSONObject("result").optString("NAME") : "";
                                middleName = !resObj.optJSONObject("result").optString("SECOND_NAME").equalsIgnoreCase("null") ? " " + resObj.optJSONObject("result").optString("SECOND_NAME") : "";
                            }
                            // In the "result" layout the first entry of the PHONE array supplies
                            // the phone number.
                            phoneNumber = resObj.optJSONObject("result").optJSONArray("PHONE").optJSONObject(0).optString("VALUE");
                        } catch (Exception e2) {
                            Log.e(LOG_TAG, "getContactFromBpmById no from result JSON; E: " + e2.getMessage());
                            if ("0".equals(type)) {
                                lastName = !resObj.optJSONObject("d").optString("LeadName").equalsIgnoreCase("null") ? resObj.optJSONObject("d").optString("LeadName") : "";
                            } else {
                                name = !resObj.optJSONObject("d").optString("Name").equalsIgnoreCase("null") ? " " + resObj.optJSONObject("d").optString("Name") : "";
                            }
                            // Phone numbers read from "d" keep a leading space when present.
                            phoneNumber = !resObj.optJSONObject("d").optString("MobilePhone").equalsIgnoreCase("null") ? " " + resObj.optJSONObject("d").optString("MobilePhone") : "";
                        }
                    }
                } catch (Exception e3) {
                    Log.e(LOG_TAG, "getContactFromBpmById E2: " + e3.getMessage());
                }
                jobj.put("Id", userIdBpm);
                jobj.put("Name", lastName + name + middleName);
                jobj.put("Phone", phoneNumber);
                jobj.put("attributes", new JSONObject().put("type", type2));
                readyArr.put(readyArr.length(), jobj);
            } catch (Exception e) {
                Log.e(LOG_TAG, "getContactFromBpmById E0: " + e.getMessage());
            }
        }
        // An empty array is returned as null, so callers see the same value as for empty input.
        if (readyArr.length() > 0) {
            return readyArr;
        }
        return null;
    }

    /**
     * Maps a timezone spinner position to a pair of [CRM timezone record ID, UTC offset].
     * onlySygned true returns the offset text ("Z" for zero), otherwise the record ID.
     * saveDataToJson stores the spinner position, and that position is used here directly as the
     * index, so an out-of-range position throws ArrayIndexOutOfBoundsException.
     */
    private String getTimeZone(int pos, boolean onlySygned) {
        String[][] timezones = {new String[]{"68c71d34-55d8-df11-9b2a-001d60e938c6", "-12:00"}, new String[]{"69c71d34-55d8-df11-9b2a-001d60e938c6", "-11:00"}, new String[]{"6ac71d34-55d8-df11-9b2a-001d60e938c6", "+13:00"}, new String[]{"6bc71d34-55d8-df11-9b2a-001d60e938c6", "-10:00"}, new String[]{"6cc71d34-55d8-df11-9b2a-001d60e938c6", "-09:00"}, new String[]{"6dc71d34-55d8-df11-9b2a-001d60e938c6", "-08:00"}, new String[]{"6ec71d34-55d8-df11-9b2a-001d60e938c6", "-08:00"}, new String[]{"6fc71d34-55d8-df11-9b2a-001d60e938c6", "-07:00"}, new String[]{"70c71d34-55d8-df11-9b2a-001d60e938c6", "-07:00"}, new String[]{"71c71d34-55d8-df11-9b2a-001d60e938c6", "-07:00"}, new String[]{"73c71d34-55d8-df11-9b2a-001d60e938c6", "-06:00"}, new String[]{"75c71d34-55d8-df11-9b2a-001d60e938c6", "-06:00"}, new String[]{"76c71d34-55d8-df11-9b2a-001d60e938c6", "-06:00"}, new String[]{"77c71d34-55d8-df11-9b2a-001d60e938c6", "-06:00"}, new String[]{"78c71d34-55d8-df11-9b2a-001d60e938c6", "-05:00"}, new String[]{"79c71d34-55d8-df11-9b2a-001d60e938c6", "-05:00"}, new String[]{"7ac71d34-55d8-df11-9b2a-001d60e938c6", "-05:00"}, new String[]{"7bc71d34-55d8-df11-9b2a-001d60e938c6", "-04:30"}, new String[]{"7cc71d34-55d8-df11-9b2a-001d60e938c6", "-04:00"}, new String[]{"7dc71d34-55d8-df11-9b2a-001d60e938c6", "-04:00"}, new String[]{"7ec71d34-55d8-df11-9b2a-001d60e938c6", "-04:00"}, new String[]{"7fc71d34-55d8-df11-9b2a-001d60e938c6", "-04:00"}, new String[]{"80c71d34-55d8-df11-9b2a-001d60e938c6", "-03:00"}, new String[]{"81c71d34-55d8-df11-9b2a-001d60e938c6", "-03:30"}, new String[]{"82c71d34-55d8-df11-9b2a-001d60e938c6", "-03:00"}, new String[]{"83c71d34-55d8-df11-9b2a-001d60e938c6", "-03:00"}, new String[]{"84c71d34-55d8-df11-9b2a-001d60e938c6", "-03:00"}, new String[]{"85c71d34-55d8-df11-9b2a-001d60e938c6", "-03:00"}, new String[]{"86c71d34-55d8-df11-9b2a-001d60e938c6", "-03:00"}, new String[]{"87c71d34-55d8-df11-9b2a-001d60e938c6", "-02:00"}, new String[]{"88c71d34-55d8-df11-9b2a-001d60e938c6", "-02:00"}, new String[]{"89c71d34-55d8-df11-9b2a-001d60e938c6", "-01:00"}, new String[]{"8ac71d34-55d8-df11-9b2a-001d60e938c6", "-01:00"}, new String[]{"8bc71d34-55d8-df11-9b2a-001d60e938c6", "Z"}, new String[]{"8cc71d34-55d8-df11-9b2a-001d60e938c6", "Z"}, new String[]{"8dc71d34-55d8-df11-9b2a-001d60e938c6", "Z"}, new String[]{"8ec71d34-55d8-df11-9b2a-001d60e938c6", "Z"}, new String[]{"8fc71d34-55d8-df11-9b2a-001d60e938c6", "+01:00"}, new String[]{"90c71d34-55d8-df11-9b2a-001d60e938c6", "+01:00"}, new String[]{"91c71d34-55d8-df11-9b2a-001d60e938c6", "+01:00"}, new String[]{"92c71d34-55d8-df11-9b2a-001d60e938c6", "+01:00"}, new String[]{"93c71d34-55d8-df11-9b2a-001d60e938c6", "+01:00"}, new String[]{"94c71d34-55d8-df11-9b2a-001d60e938c6", "+02:00"}, new String[]{"95c71d34-55d8-df11-9b2a-001d60e938c6", "+02:00"}, new String[]{"96c71d34-55d8-df11-9b2a-001d60e938c6", "+02:00"}, new String[]{"97c71d34-55d8-df11-9b2a-001d60e938c6", "+02:00"}, new String[]{"98c71d34-55d8-df11-9b2a-001d60e938c6", "+01:00"}, new String[]{"99c71d34-55d8-df11-9b2a-001d60e938c6", "+02:00"}, new String[]{"9ac71d34-55d8-df11-9b2a-001d60e938c6", "+02:00"}, new String[]{"9bc71d34-55d8-df11-9b2a-001d60e938c6", "+02:00"}, new String[]{"9cc71d34-55d8-df11-9b2a-001d60e938c6", "+02:00"}, new String[]{"9dc71d34-55d8-df11-9b2a-001d60e938c6", "+02:00"}, new String[]{"9ec71d34-55d8-df11-9b2a-001d60e938c6", "+03:00"}, new String[]{"9fc71d34-55d8-df11-9b2a-001d60e938c6", "+03:00"}, new String[]{"a0c71d34-55d8-df11-9b2a-001d60e938c6", "+03:00"}, new String[]{"a1c71d34-55d8-df11-9b2a-001d60e938c6", "+03:00"}, new String[]{"a2c71d34-55d8-df11-9b2a-001d60e938c6", "+03:30"}, new String[]{"a3c71d34-55d8-df11-9b2a-001d60e938c6", "+04:00"}, new String[]{"a4c71d34-55d8-df11-9b2a-001d60e938c6", "+04:00"}, new String[]{"a6c71d34-55d8-df11-9b2a-001d60e938c6", "+04:00"}, new String[]{"a7c71d34-55d8-df11-9b2a-001d60e938c6", "+04:00"}, new String[]{"a8c71d34-55d8-df11-9b2a-001d60e938c6", "+04:00"}, new String[]{"a9c71d34-55d8-df11-9b2a-001d60e938c6", "+04:30"}, new String[]{"aac71d34-55d8-df11-9b2a-001d60e938c6", "+05:00"}, new String[]{"abc71d34-55d8-df11-9b2a-001d60e938c6", "+05:00"}, new String[]{"acc71d34-55d8-df11-9b2a-001d60e938c6", "+05:00"}, new String[]{"adc71d34-55d8-df11-9b2a-001d60e938c6", "+05:30"}, new String[]{"aec71d34-55d8-df11-9b2a-001d60e938c6", "+05:30"}, new String[]{"afc71d34-55d8-df11-9b2a-001d60e938c6", "+05:45"}, new String[]{"b0c71d34-55d8-df11-9b2a-001d60e938c6", "+06:00"}, new String[]{"b1c71d34-55d8-df11-9b2a-001d60e938c6", "+06:00"}, new String[]{"b2c71d34-55d8-df11-9b2a-001d60e938c6", "+06:00"}, new String[]{"b3c71d34-55d8-df11-9b2a-001d60e938c6", "+06:30"}, new String[]{"b4c71d34-55d8-df11-9b2a-001d60e938c6", "+07:00"}, new String[]{"b5c71d34-55d8-df11-9b2a-001d60e938c6", "+07:00"}, new String[]{"b6c71d34-55d8-df11-9b2a-001d60e938c6", "+08:00"}, new String[]{"b7c71d34-55d8-df11-9b2a-001d60e938c6", "+08:00"}, new String[]{"b8c71d34-55d8-df11-9b2a-001d60e938c6", "+08:00"}, new String[]{"b9c71d34-55d8-df11-9b2a-001d60e938c6", "+08:00"}, new String[]{"bac71d34-55d8-df11-9b2a-001d60e938c6", "+08:00"}, new String[]{"bbc71d34-55d8-df11-9b2a-001d60e938c6", "+08:00"}, new String[]{"bcc71d34-55d8-df11-9b2a-001d60e938c6", "+09:00"}, new String[]{"bdc71d34-55d8-df11-9b2a-001d60e938c6", "+09:00"}, new String[]{"bec71d34-55d8-df11-9b2a-001d60e938c6", "+09:00"}, new String[]{"bfc71d34-55d8-df11-9b2a-001d60e938c6", "+09:30"}, new String[]{"c0c71d34-55d8-df11-9b2a-001d60e938c6", "+09:30"}, new String[]{"c1c71d34-55d8-df11-9b2a-001d60e938c6", "+10:00"}, new String[]{"c2c71d34-55d8-df11-9b2a-001d60e938c6", "+10:00"}, new String[]{"c3c71d34-55d8-df11-9b2a-001d60e938c6", "+10:00"}, new String[]{"c4c71d34-55d8-df11-9b2a-001d60e938c6", "+10:00"}, new String[]{"c5c71d34-55d8-df11-9b2a-001d60e938c6", "+10:00"}, new String[]{"c6c71d34-55d8-df11-9b2a-001d60e938c6", "+11:00"}, new String[]{"c7c71d34-55d8-df11-9b2a-001d60e938c6", "+12:00"}, new String[]{"c8c71d34-55d8-df11-9b2a-001d60e938c6", "+12:00"}, new String[]{"c9c71d34-55d8-df11-9b2a-001d60e938c6", "+12:00"}, new String[]{"cac71d34-55d8-df11-9b2a-001d60e938c6", "+12:00"}, new String[]{"cbc71d34-55d8-df11-9b2a-001d60e938c6", "+13:00"}, new String[]{"fae88097-ce98-45fa-9cab-4a1c826add7c", "+12:00"}, new String[]{"fadc45e4-9a32-48e9-9190-5362b91bfe2e", "-05:00"}, new String[]{"a073d189-a029-4c85-9da9-c382ee3ab850", "+11:00"}, new String[]{"0f20a673-6d51-4800-a1e5-514134ec4a65", "+02:00"}, new String[]{"f4ba0b9c-de6d-4590-a5fa-d656138b7cb3", "+04:00"}, new String[]{"a7141fc9-8eee-43c9-9410-9cb6b6e358e1", "+02:00"}, new String[]{"e872b0a4-a1e6-4ba1-8b99-e849f6b65be8", "+14:00"}, new String[]{"31e6106b-6106-4b8d-bd28-91dbf6f7fb34", "+10:00"}, new String[]{"4195f049-92fd-4222-b3e0-4c4d65615288", "+03:00"}, new String[]{"6629cf21-ab34-42dc-a837-67f90f5dda98", "+08:30"}, new String[]{"bb16c700-5c05-4129-8bca-8302435678e6", "-03:00"}, new String[]{"4e97c463-a06a-48d8-90db-db97f2e3c090", "+02:00"}};
        if (onlySygned) {
            return timezones[pos][1];
        }
        return timezones[pos][0];
    }

    /**
     * Runs after the form is inflated. Date and time fields still at the -1 marker are set to now,
     * and the end time to one hour later with its label updated directly. The reminder checkbox is
     * then brought into line with its saved state.
     */
    public void afterConfigureInflateView() {
        long nowDate = Calendar.getInstance().getTimeInMillis();
        TextView fromDateText = (TextView) this.mainParentView.findViewById(R.id.start_date_text);
        TextView fromTimeText = (TextView) this.mainParentView.findViewById(R.id.start_time_text);
        TextView toDateText = (TextView) this.mainParentView.findViewById(R.id.end_date_text);
        TextView toTimeText = (TextView) this.mainParentView.findViewById(R.id.end_time_text);
        try {
            if (getItemConfigureJson((String) fromDateText.getTag()).getLong("value") == -1) {
                setValue((String) fromDateText.getTag(), nowDate);
            }
        } catch (JSONException e1) {
            Log.e(LOG_TAG, "afterConfigureInflateView() fromDateText E: " + e1.getMessage());
        }
        try {
            if (getItemConfigureJson((String) fromTimeText.getTag()).getLong("value") == -1) {
                setValue((String) fromTimeText.getTag(), nowDate);
            }
        } catch (JSONException e12) {
            Log.e(LOG_TAG, "afterConfigureInflateView() fromTimeText E: " + e12.getMessage());
        }
        try {
            if (getItemConfigureJson((String) toDateText.getTag()).getLong("value") == -1) {
                setValue((String) toDateText.getTag(), nowDate);
            }
        } catch (JSONException e13) {
            Log.e(LOG_TAG, "afterConfigureInflateView() toDateText E: " + e13.getMessage());
        }
        SimpleDateFormat format = new SimpleDateFormat(getTimeFormat());
        JSONObject jobj = getItemConfigureJson((String) toTimeText.getTag());
        try {
            if (jobj.getLong("value") == -1) {
                // Only the end time gets a visible text update here. The other fields change only
                // their stored value.
                setValue((String) toTimeText.getTag(), TimeUnit.MINUTES.toMillis(60) + nowDate);
                toTimeText.setText(format.format(Long.valueOf(TimeUnit.MINUTES.toMillis(60) + nowDate)));
            }
        } catch (JSONException e14) {
            Log.e(LOG_TAG, "afterConfigureInflateView() toTimeText E: " + e14.getMessage());
        }
        CheckBox chb = (CheckBox) this.mainParentView.findViewById(R.id.remind_checkbox);
        boolean isChecked = getItemConfigureJson((String) chb.getTag()).optBoolean("value", false);
        // performClick always toggles the box and fires the rem_chb listener, so the reminder
        // panels are shown or hidden at least once. If the toggled state differs from the saved
        // one, a second click restores it. Example: saved false and box unchecked; the first click
        // checks it, the second unchecks it and hides the panels.
        chb.performClick();
        if (chb.isChecked() != isChecked) {
            chb.performClick();
        }
    }

    /**
     * Sets up one inflated view according to its tag, after the base class has set it up. Views
     * without a tag are ignored. jo is the configuration entry for that tag; the listeners below
     * write into it.
     */
    public void configureView(View view) {
        super.configureView(view);
        String tag = (String) view.getTag();
        if (TextUtils.isEmpty(tag)) {
            return;
        }
        JSONObject jo = getItemConfigureJson(tag);
        String lowerCase = tag.toLowerCase();
        switch (lowerCase) {
            case "texticon":
                if (view instanceof TextView) {
                    // The icon font is applied only when the entry's type is "ico", compared
                    // without regard to case.
                    Typeface font = Typeface.createFromAsset(this.context.getAssets(), "fontawesome-webfont.ttf");
                    String type = jo.optString("type");
                    if (!TextUtils.isEmpty(type) && type.toLowerCase().equals("ico")) {
                        ((TextView) view).setTypeface(font);
                    }
                }
                break;
            case "reminder":
                // The reminder spinner lists 30-minute steps, matching the position * 30 minutes
                // used in sendAdditionalEventToBpmCrm. A stored position of -1 or less leaves the
                // default selection.
                String[] reminder_values_list = Utils.getTimeArrEvry30min();
                if (view instanceof Spinner) {
                    ArrayAdapter adapter = new ArrayAdapter(this.context, R.layout.spinner_row_ex2, R.id.spinner_srm_name, reminder_values_list);
                    Spinner reminderSpinner = (Spinner) view;
                    reminderSpinner.setAdapter(adapter);
                    int pos = jo.optInt("value", -1);
                    if (pos > -1) {
                        reminderSpinner.setSelection(pos);
                    }
                }
                break;
            case "remind_owner":
            case "remind_reporter":
                // These two checkboxes write their state straight into their configuration
                // entries. saveDataToJson reads them but does not store their values itself.
                if (view instanceof CheckBox) {
                    ((CheckBox) view).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                        public void onCheckedChanged(CompoundButton cb, boolean isChecked) {
                            try {
                                jo.put("value", isChecked);
                            } catch (Exception e) {
                                Log.e(Bpm.this.LOG_TAG, String.format("configureView; setOnCheckedChangeListener typ1e: %s tag: %s", new Object[]{Bpm.this.typeDataSend, tag}));
                            }
                        }
                    });
                }
                break;
            case "rem_chb":
                if (view instanceof CheckBox) {
                    // Toggling the reminder checkbox stores its state and shows (0, View.VISIBLE)
                    // or removes (8, View.GONE) the reminder time row and the owner and reporter
                    // checkboxes.
                    LinearLayout remind_linearlayout = (LinearLayout) this.mainParentView.findViewById(R.id.remind_linearlayout);
                    LinearLayout checkboxes = (LinearLayout) this.mainParentView.findViewById(R.id.reminder_checkboxes);
                    ((CheckBox) view).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                        public void onCheckedChanged(CompoundButton cb, boolean isChecked) {
                            try {
                                jo.put("value", isChecked);
                                if (isChecked) {
                                    remind_linearlayout.setVisibility(0);
                                    checkboxes.setVisibility(0);
                                    return;
                                }
                                remind_linearlayout.setVisibility(8);
                                checkboxes.setVisibility(8);
                            } catch (Exception e) {
                                Log.e(Bpm.this.LOG_TAG, String.format("configureView setOnCheckedChangeListener type: %s tag: %s", new Object[]{Bpm.this.typeDataSend, tag}));
                            }
                        }
                    });
                }
                break;
            default:
                break;
        }
    }

    /**
     * One layout is used for every format value.
     */
    public int getInflateResourceId(String frmt) {
        return R.layout.activity_edit_task_bpm;
    }

    /**
     * Copies the form's current values into the configuration JSON and checks them. It returns
     * false with a toast when reminders are on but neither owner nor reporter is checked, or when
     * the title is empty. Values are written before the checks, so a failed check still leaves
     * them stored.
     */
    public boolean saveDataToJson() throws JSONException {
        View parent = this.mainParentView;
        getItemConfigureJson((String) parent.getTag());
        EditText title = (EditText) parent.findViewById(R.id.title_edit);
        Spinner statusSpinner = (Spinner) parent.findViewById(R.id.status_spinner);
        Spinner prioritySpinner = (Spinner) parent.findViewById(R.id.priority_spinner);
        Spinner timezoneSpinner = (Spinner) parent.findViewById(R.id.timezone_spinner);
        EditText noteEdit = (EditText) parent.findViewById(R.id.note_edit);
        CheckBox rem_chb = (CheckBox) this.mainParentView.findViewById(R.id.remind_checkbox);
        setValue((String) title.getTag(), title.getText().toString());
        setValue((String) statusSpinner.getTag(), statusSpinner.getSelectedItemPosition());
        setValue((String) prioritySpinner.getTag(), prioritySpinner.getSelectedItemPosition());
        setValue((String) timezoneSpinner.getTag(), timezoneSpinner.getSelectedItemPosition());
        setValue((String) noteEdit.getTag(), noteEdit.getText().toString());
        // The reminder spinner position is stored only while reminders are turned on.
        if (rem_chb.isChecked()) {
            Spinner reminderSpinner = (Spinner) this.mainParentView.findViewById(R.id.reminder_spinner);
            setValue((String) reminderSpinner.getTag(), reminderSpinner.getSelectedItemPosition());
            CheckBox rem_owner = (CheckBox) this.mainParentView.findViewById(R.id.remind_owner);
            CheckBox rem_reporter = (CheckBox) this.mainParentView.findViewById(R.id.remind_reporter);
            if (!rem_owner.isChecked() && !rem_reporter.isChecked()) {
                Toast.makeText(this.context, "You have to check at least 1 reminder checkbox", 1).show();
                return false;
            }
        }
        // The start and end dates are also stored under the view keys, copied from the values
        // already in the configuration JSON.
        setValue("viewDateText", getItemConfigureJson("startDateText").getLong("value"));
        setValue("viewEndDateText", getItemConfigureJson("endDateText").getLong("value"));
        // An empty title moves focus to the field and shows the required-field error on it as well
        // as in the toast.
        if (!TextUtils.isEmpty(title.getText())) {
            return true;
        }
        Toast.makeText(this.context, this.context.getString(R.string.error_field_required), 1).show();
        title.setFocusableInTouchMode(true);
        title.requestFocus();
        title.setError(this.context.getString(R.string.error_field_required));
        return false;
    }

    public void setValue(String id, long value) {
        super.setValue(id, value);
    }

    public void setValue(String id, String value) {
        super.setValue(id, value);
    }

    public JSONObject getItemConfigureJson(String tag) {
        return super.getItemConfigureJson(tag);
    }

    /**
     * Opens the login screen unless multi mode is active or the login activity is already at the
     * top of the current task. getRunningTasks(1) returns only the top task, and its first entry
     * is read.
     */
    private static void launchLoginActivity(Context mContext) {
        if (!CrmData.isMultiMode() && !((ActivityManager.RunningTaskInfo) ((ActivityManager) mContext.getSystemService("activity")).getRunningTasks(1).get(0)).topActivity.getClassName().equals(LoginActivity.class.getName())) {
            mContext.startActivity(new Intent(mContext, LoginActivity.class));
        }
    }
}
