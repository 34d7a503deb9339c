/*
 * Connects the app to the HubSpot REST API. It logs calls as CALL engagements, creates tasks,
 * deals, contacts and companies, searches and loads contacts, and attaches uploaded recordings,
 * and it also drives the task and deal edit screen inherited from EntityBaseConfig. Every API call
 * except file upload and token refresh goes through hubspotRequest. That method sends the token
 * stored by CrmData as a bearer token, and on a 401 it refreshes the token once through
 * refreshHubspotToken and repeats the request. Logging a call runs in a fixed order: create the
 * engagement, upload each recording file that exists, then rewrite that engagement's body with a
 * link and an attachment id. The edit screen stores field values by key with setValue, and the
 * send methods read keyed objects, each holding a "value".
 */
package com.fenvidex.phone2crm.CRMS;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.fenvidex.phone2crm.CrmData;
import com.fenvidex.phone2crm.Phone2CrmApplication;
import com.fenvidex.phone2crm.R;
import com.fenvidex.phone2crm.interfaces.IBaseConfig;
import com.fenvidex.phone2crm.structure.ContactInfo;
import com.fenvidex.phone2crm.tools.CallDetails;
import com.fenvidex.phone2crm.tools.EntityBaseConfig;
import com.fenvidex.phone2crm.tools.ErrorLog;
import com.fenvidex.phone2crm.tools.Log;
import com.fenvidex.phone2crm.tools.RestClient;
import com.fenvidex.phone2crm.tools.Utils;

import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Hubspot extends EntityBaseConfig implements IBaseConfig {
    public final String HUBSPOT_API_URL = "https://api.hubapi.com/";

    private final String LOG_TAG = "Hubspot";
    private boolean ready = true;

    boolean refreshToken = false;



    public Hubspot(Context context) {
        super(context);
        // Only a Japanese default locale changes the formats; every other locale keeps the formats
        // set by the base class.
        if (Locale.getDefault().getLanguage().equalsIgnoreCase("ja")) {
            setDateFormat("yyyy年 MM月 dd日");
            setTimeFormat("HH時 mm分");
        }
    }



    //================ <IBaseConfig implementation methods> ====================================

    @Override
    public String crmLogin(Context context, String username, String password, String appToken, String securityToken) throws Exception {
        // Username, password and security token are ignored. The check uses the token CrmData
        // already holds, because hubspotRequest reads it there, and appToken is only echoed back
        // on success.
        return loginHubspotOAuth(context, appToken);
    }

    @Override
    public String sendDataAboutCallToCrm(Context context, ContactInfo ci) throws Exception {
        return sendCallToHubspotCrm(context, ci);
    }

    @Override
    public boolean sendDataToCrm(Context context, ContactInfo ci, JSONObject jo) throws Exception {
        // Clears errors first so that any ErrorLog entry after this call comes from this send
        // alone.
        ErrorLog.clear();

        // Check JSONObject
        if (null == jo) {
            Log.e(LOG_TAG, "sendDataToCrm: Empty JSON");
            ErrorLog.set(0, "Empty JSON", "", "");
            return false;
        }

        // Get Type of Data, we want to send to the CRM
        String typeDataSend = jo.optString("typeDataSend");
        if(TextUtils.isEmpty(typeDataSend)) {
            Log.e(LOG_TAG, "sendDataToCrm: Unkn TypeDataSend");
            ErrorLog.set(0, "Unkn TypeDataSend", "", "");
            return false;
        }

        // Only "deal" goes to the deals endpoint; any other non-empty type, such as "call" or
        // "task", becomes a TASK engagement.
        if("deal".equalsIgnoreCase(typeDataSend))
            return sendDealToHubspotCrm(context, ci, jo);

        return sendCallToHubspotCrm(context, ci, jo);
    }

    @Override
    public String createContactInCrm(Context context, ContactInfo ci) throws Exception {
        return createContactInHubspotCrm(context, ci);
    }

    @Override
    public JSONArray searchObjectEvent(Context context, String searchText, boolean searchOnlyContacts) throws Exception {
        // searchOnlyContacts is not used: the search always goes to the contacts query endpoint,
        // so companies are never found here.
        return getContactFromHubspotCrmByNameAndPhone(context, searchText);
    }

    @Override
    public JSONArray searchObjectID(Context context, JSONArray jaContactsID) throws Exception {
        return getContactFromHubspotCrmById(context, jaContactsID);
    }

    @Override
    public boolean updateDataAboutCallToCrm(Context context, String recordID, String uri) throws Exception {
        return updateDataAboutCallById(context, recordID, uri);
    }

    @Override
    public void correctSaveSet(Context context) {
        Utils.corectSaveSets(context);
    }

    //================ <\IBaseConfig implementation methods> ===================================



    private String loginHubspot(Context context, String api_token) {
        // Probes the owners endpoint as a cheap authenticated request; a 200 proves the token
        // works, and it is then saved in the password slot of the account info.
        final String url = "owners/v2/owners";
        Log.d(LOG_TAG, "login url: " + url);
        String[] result = hubspotRequest(context, 1, url, "", null, true);

        String response = result[1];
        int code = Integer.parseInt(result[0]);
        Log.d(LOG_TAG, "login response: " + response + " code: " + code);
        if (code == 200) {
            CrmData.saveCrmAccountInfo("", "", api_token, "", "", true);
            return api_token;
        }

        return null;
    }

    private String loginHubspotOAuth(Context context, String api_token) {
        Log.d(LOG_TAG, "loginHubspotOAuth");
        String[] result = hubspotRequest(context, 1, "owners/v2/owners", "", null, true);

        String response = result[1];
        // Parses the status text that hubspotRequest returns as the first element of its
        // two-element result.
        int code = Integer.parseInt(result[0]);

        // OK
        if (code == 200) {
            return api_token;
        }

        try {
            // A 401 first records the localized alert text; a "message" field in the body, if
            // present, then overwrites it with the server's own wording.
            if (code == 401) {
                ErrorLog.set(code, context.getString(R.string.hubspot_alert_message), "", "password");
            }

            // Show the error message from the response
            JSONObject joMess = new JSONObject(response);
            String errMess = joMess.optString("message");
            if (!TextUtils.isEmpty(errMess)) {
                ErrorLog.set(code, errMess, "", "password");
            }
        } catch(Exception e) {
            Log.e(LOG_TAG, "loginHubspotOAuth E: " + e.getMessage());
        }

        // Failure returns an empty string, not null, while success returns the token; callers must
        // test for emptiness.
        return "";
    }

    private String sendCallToHubspotCrm(Context context, ContactInfo ci) throws Exception {
        JSONObject jo = new JSONObject();
        JSONObject joEng;
        JSONArray ja = new JSONArray();
        String code = null;
        String[] result = null;

        try {
            joEng = new JSONObject();
            joEng.put("active", "false");
            joEng.put("type", "CALL");
            String ts = String.valueOf(ci.date);
            // A date of 0 means the call time is unknown, so the engagement is stamped with the
            // current time instead.
            ts = ("0".equals(ts)) ? ("" + System.currentTimeMillis()) : ts;
            joEng.put("timestamp", ts);
            jo.put("engagement", joEng);


            JSONObject joAssos = new JSONObject();
            // crmId must parse as a long; a NumberFormatException lands in the catch below and the
            // call is recorded as failed.
            ja.put(0, Long.parseLong(ci.crmId));
            // accountType 2 marks a company, which HubSpot associates through companyIds; every
            // other type is treated as a contact.
            String associationType = (ci.accountType == 2) ? "companyIds" : "contactIds";
            joAssos.put(associationType, ja);
            // The owner is optional: when no owner id can be found the engagement is created
            // without ownerIds.
            String owneId = getOwnerId(context);
            if(!TextUtils.isEmpty(owneId)) {
                ja = new JSONArray();
                joAssos.put("ownerIds", ja.put(0, Long.parseLong(owneId)));
            }
            jo.put("associations", joAssos);


            JSONObject joMetaData = new JSONObject();
            joMetaData.put("status", "COMPLETED");
            String callNote = getDataSendTitle(context, "Call", ci);
            // Duration is held in seconds and HubSpot expects milliseconds, so a 75-second call
            // becomes 75000; the L suffix keeps the product in long arithmetic.
            joMetaData.put("durationMilliseconds", (ci.duration * 1000L));

            // The body is sent as HTML, so plain newlines in the description are turned into <br/>
            // to keep the line breaks.
            String description = ci.description.replace("\n", "<br/>");
            joMetaData.put("body", "<p>" + callNote + "<br/>" + description + "</p>");
            jo.put("metadata", joMetaData);


            Log.d(LOG_TAG, "sendCallToCrm " + jo.toString());
            String url = "engagements/v1/engagements";
            result = hubspotRequest(context, 3, url, "", jo, true);

            // Success needs both HTTP 200 and a body without a true "error" flag; anything else
            // falls through to the failure event.
            if (result != null && "200".equals(result[0])) {
                JSONObject joIn = new JSONObject(result[1]);
                if (!joIn.optBoolean("error")) {
                    JSONObject joAr = joIn.getJSONObject("engagement");
                    code = joAr.getString("id");
                    // The new engagement id is recorded against the call history entry, and it is
                    // also the id that the file uploads below attach to.
                    CallDetails.event(ci.callHistoryId, "cr_call", 1, ci.crmId, code);
                    // 1.Add Recording to the Call
                    int status;
                    // Recordings are uploaded only after the engagement exists, because
                    // hubspotAddFile rewrites this engagement id with the file link.
                    if (Utils.isFileExists(ci.voice_record_filename)) {
                        String res = hubspotAddFile(context, ci.voice_record_filename, code);
                        // An empty or null upload result is logged as status -1 and a non-empty
                        // one as 1; an upload failure does not stop the call from counting as
                        // sent.
                        status = (TextUtils.isEmpty(res)) ? -1 : 1;
                        CallDetails.event(ci.callHistoryId, "save_call_rec_crm", status, ci.crmId, ci.voice_record_filename);
                    }
                    // 2.Add Note to the Call
                    if (Utils.isFileExists(ci.note_record_filename)) {
                        String res = hubspotAddFile(context, ci.note_record_filename, code);
                        status = (TextUtils.isEmpty(res)) ? -1 : 1;
                        CallDetails.event(ci.callHistoryId, "save_voice_note_crm", status, ci.crmId, ci.note_record_filename);
                    }

                    return code;
                }
            }
        } catch (Exception e) {
            Log.e(LOG_TAG, String.format("sendCallToHubspotCrm E: %s", e.getMessage()));
        }

        String crmResponse = (result != null) ? result[1] : "";
        // The failure event stores the phone number and the raw response; on a transport exception
        // result is null, so an empty string is stored.
        CallDetails.event(ci.callHistoryId, "cr_call", -1, ci.number, crmResponse);
        return "";
    }

    @SuppressWarnings("Convert2betterWays")
    private JSONObject getDataAboutCallById(Context context, String recordID, String uri) throws Exception {
        String path = "engagements/v1/engagements/" + recordID;
        Log.d(LOG_TAG, String.format("getDataAboutCallById added call: %s", recordID));
        String[] result = hubspotRequest(context, 1, path, "", null, true);

        if (result == null || !"200".equals(result[0]))
            return null;

        JSONObject joIn = new JSONObject(result[1]);

        try {
            if (!joIn.optBoolean("error")) {
                JSONObject joData = new JSONObject();

                // A missing metadata or body throws JSONException, which the outer catch logs
                // before null is returned.
                String body = joIn.getJSONObject("metadata").getString("body");

                // If the upload response cannot be parsed, joData stays empty but is still
                // returned, so the update sends an empty object.
                try {
                    // Save notes
                    getInfoFromJson(uri, body, joData);
                } catch (Exception e) {
                    Log.e(LOG_TAG, String.format("getDataAboutCallById url JO E: ", e.getMessage()));
                }

                return joData;
            }
        } catch (Exception e) {
            Log.d(LOG_TAG, "getDataAboutCallById E:" + e.getMessage());
        }

        return null;
    }

    @SuppressWarnings({"Convert2betterWays", "MnInspection"})
    private boolean getInfoFromJson(String uri, String body, JSONObject jo) throws JSONException {
        JSONObject joFiles = new JSONObject(uri);
        JSONArray jaFiles = joFiles.getJSONArray("objects");
        JSONObject joMetaData = new JSONObject();

        long id = -1;
        String friendly_url;
        JSONArray jafiles = new JSONArray();
        JSONObject joAtt = new JSONObject();
        // An empty "objects" array makes getJSONObject(0) throw, which propagates to
        // getDataAboutCallById's inner catch.
        id = jaFiles.getJSONObject(0).optLong("id", -1);
        friendly_url = jaFiles.getJSONObject(0).optString("friendly_url");
        Context context = Phone2CrmApplication.getAppContext();
        String fn_def = context.getString(R.string.fn_record_call);
        // A file whose friendly_url contains "_note" is labeled as a voice note and every other
        // file as a call recording, matching the file-name test in hubspotAddFile.
        String fileName = String.format("<a href=\"%s\">%s</a>", friendly_url, friendly_url.contains("_note") ? context.getString(R.string.fn_voice_note) : fn_def);
        // The new body wraps the existing body and appends the link, so the original call text
        // stays first.
        joMetaData.put("body", "<p>" + body + "<br/>" + fileName + "  </p>");
        joMetaData.put("recordingUrl", friendly_url);
        jo.put("metadata", joMetaData);

        // The attachment refers to the uploaded file by its numeric id; -1 is used when the upload
        // response has no id.
        joAtt.put("id", id);
        jafiles.put(0, joAtt);
        jo.put("attachments", jafiles);

        return true;
    }

    private boolean updateDataAboutCallById(Context context, String recordID, String uri) throws Exception {
        // Builds the new metadata and attachments from the current engagement plus the upload
        // response before sending them back.
        JSONObject joData = getDataAboutCallById(context, recordID, uri);
        JSONObject joData2 = new JSONObject();
        final String url = "engagements/v1/engagements/" + recordID;

        Log.d(LOG_TAG, "updateDataAboutCallById " + uri);
        // Sends the rebuilt object to the same engagement path with method code 6, the code this
        // class uses only for this update.
        String[] result = hubspotRequest(context, 6, url, "", joData, true);

        if (result == null || !"200".equals(result[0]))
            return false;

        joData2 = new JSONObject(result[1]);
        // As elsewhere, a 200 with "error" set to true still counts as a failure.
        if (!joData2.optBoolean("error")) {
            return true;
        }

        return false;
    }

    @SuppressWarnings("deprecation")
    String getOwnerId(Context context) {
        // The owner is looked up by the stored CRM user name, which is sent as an email filter;
        // without one no owner is assigned.
        String EMAIL = CrmData.getCrmUserName();
        if (TextUtils.isEmpty(EMAIL)) {
            return "";
        }

        // The owner id is cached in the CRM url field
        String ownerId = CrmData.getCrmUrl();
        if (!TextUtils.isEmpty(ownerId)) {
            return ownerId;
        }

        // get ownerId
        try {
            String url = "owners/v2/owners";
            // Sent as a query parameter; hubspotRequest splits it at ":" into the name "email" and
            // the address.
            String param = "email:" + EMAIL;
            String[] result = hubspotRequest(context, 1, url, param, null, true);

            if (result != null) {
                Log.d(LOG_TAG, "getOwnerId code " + result[0] + " res " + result[1], 5);
                if ("200".equals(result[0])) {
                    JSONArray ja = new JSONArray(result[1]);
                    // The first owner in the response is taken; an empty array throws
                    // JSONException, which is caught, and "" is returned.
                    ownerId = ja.getJSONObject(0).getString("ownerId");
                    // Caches the id in the first slot, the one getCrmUrl reads, and writes back
                    // the stored user name, token and security key alongside it.
                    CrmData.saveCrmAccountInfo(ownerId, CrmData.getCrmUserName(), CrmData.getCrmPassword(), "", CrmData.getCrmSecurityKey(), true);
                    return ownerId;
                }
            }
        } catch (JSONException e) {
            Log.e(LOG_TAG, "getOwnerId E: " + e.getMessage());
        }
        return "";
    }

    private boolean isOauth() {
        // A non-empty security key, the slot refreshHubspotToken reads as its refresh token, means
        // OAuth mode; otherwise the stored token is treated as an API key.
        String client_key = CrmData.getCrmSecurityKey();
        return (!TextUtils.isEmpty(client_key));
    }

    @SuppressWarnings("SpellCheckingInspection")
    private String[] hubspotRequest(Context context, int method, String method_name, String prms, JSONObject jo, boolean sensativeDataAllowed) {
        String response = "";
        final String url;

        // The access token lives in the CRM password slot, which refreshHubspotToken overwrites
        // after a refresh.
        String token = CrmData.getCrmPassword();

        url = "https://api.hubapi.com/" + method_name;

        RestClient rc = new RestClient(url);
        rc.addHeader("Content-Type", "application/json;charset=UTF-8");
        Log.d(LOG_TAG, "hubspotRequest url: " + method_name);

        // Auth
        rc.addHeader("Authorization", "Bearer " + token);

        // Add header
        rc.addHeader("Content-Type", "application/json");

        // Add params
        if (!TextUtils.isEmpty(prms)) {
            // prms holds newline-separated "name:value" pairs. For example,
            // "property:firstname\npropertyMode:value_only" becomes two query parameters. Each
            // pair is split at ":" and only the first two pieces are used.
            String[] prm = prms.split("\n");
            if (prm.length > 1) {
                for (String param : prm) {
                    String[] pr = param.split(":");
                    rc.addParam(pr[0], pr[1]);
                }
            } else {
                // A single pair takes this branch and is split the same way; a pair without ":"
                // throws ArrayIndexOutOfBoundsException here, outside the try, so it reaches the
                // caller.
                String[] pr = prms.split(":");
                rc.addParam(pr[0], pr[1]);
            }
        }

        if (null != jo) {
            rc.setJSON(jo);

            Log.d(LOG_TAG, "hubspotRequest jo: " + jo.toString());
        }

        try {
            rc.execute(method);
            response = rc.getResponse();
            int code = rc.getResponseCode();

            Log.d(LOG_TAG, "hubspotRequest code: " + code + "; response: " + response);

            // Refresh token
            if (sensativeDataAllowed && code == 401 && refreshHubspotToken(context)) {
                return hubspotRequest(context, method, method_name, prms, jo, false);
            }
            // The status code is returned as text, which is why callers compare against "200" or
            // parse it with Integer.parseInt.
            return new String[]{"" + code, response};
        } catch (Exception e) {
            Log.e(LOG_TAG, "hubspotRequest E: " + e.getMessage());
        }
        return null;
    }

    public boolean refreshHubspotToken(final Context mContext) throws Exception {
        // The refresh token is stored in the security key slot, so a cleared or empty key makes
        // the token endpoint reject the request.
        String refreshToken = CrmData.getCrmSecurityKey();
        final String url = "https://api.hubapi.com/oauth/v1/token";

        RestClient rc = new RestClient(url);
        rc.addHeader("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8");
        rc.addParam("client_id", "YOUR_HUBSPOT_CLIENT_ID");
        rc.addParam("redirect_uri", "https://localhost/oauth/");
        rc.addParam("refresh_token", refreshToken);
        rc.addParam("grant_type", "refresh_token");
        rc.addParam("client_secret", "YOUR_HUBSPOT_CLIENT_SECRET");

        try {
            long inMillis = Calendar.getInstance().getTimeInMillis() - 200000L;
            // The token request is sent with method code 2 and form parameters instead of JSON,
            // matching the form content type set above.
            rc.execute(2);
            String response = rc.getResponse();
            int code = rc.getResponseCode();
            String response2 = (code == 200) ? Utils.subStr(response, 10, true) : response;

            Log.d(LOG_TAG, "refreshHubspotToken code: " + code + "; response: " + response2);

            // ok
            if (code == 200) {
                // Get new access token
                JSONObject jo = new JSONObject(response);

                // Save access token
                long expires = inMillis + (jo.optInt("expires_in", 0) * 1000L);
                String token_saved_time = String.format("%d", expires);
                String newToken = jo.getString("access_token");
                // Saves the new access token in the password slot and the new refresh token in the
                // security key slot, in the same argument order getOwnerId uses.
                CrmData.saveCrmAccountInfo("", "", newToken, "", jo.getString("refresh_token"), true);
                // Call history id 0 marks this as an account-level event that is not tied to any
                // call.
                CallDetails.event(0L, "refresh_token", 1, "", "");

                // token refreshed, the request can be repeated
                return true;
            }

            // Refresh token rejected
            if (code == 400 && (response.contains("refresh token was not issued to this client") || response.contains("BAD_REFRESH_TOKEN"))) {

                // Clear saved auth data
                CrmData.clearAccountCredential();

                // Token invalid message
                try {
                    // The toast is posted to the main looper because a Toast needs a Looper thread
                    // and this method is reached from network calls that may run elsewhere.
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(mContext, mContext.getString(R.string.hubspot_alert_message), Toast.LENGTH_LONG).show();
                        }
                    });
                } catch (Exception e1) {
                    Log.e(LOG_TAG, "refreshHubspotToken E1: " + e1.getMessage());
                }
            }
        } catch (Exception e) {
            Log.e(LOG_TAG, "refreshHubspotToken E: " + e.getMessage());
        }

        // Every path that does not return true, including exceptions, records one failed refresh
        // event.
        CallDetails.event(0L, "refresh_token", -1, "", "");

        return false;
    }

    @SuppressWarnings({"Convert2betterWays", "SpellCheckingInspection"})
    private boolean sendCallToHubspotCrm(Context context, ContactInfo ci, JSONObject jo) throws Exception {
        JSONObject jo2 = new JSONObject();
        JSONArray ja = new JSONArray();
        JSONArray jaMem = null;
        JSONObject joIn = null;
        String typeDataSend, titleText, notesText, status;
        long reminders_time, titleDate, dueTime, dueDate;
        String[] result = null;
        String eventName = "cr_task";

        typeDataSend = jo.optString("typeDataSend");
        titleText = jo.getJSONObject("titleEdit").getString("value");
        notesText = jo.getJSONObject("notesEdit").getString("value");

        // -100 is the default when a value is absent, while -1 is the screen's marker for "now".
        dueDate = jo.getJSONObject("dueDateText").optLong("value", -100);
        dueTime = jo.getJSONObject("dueTimeText").optLong("value", -100);
        reminders_time = jo.getJSONObject("remindDate").optLong("value", -100);
        // titleDate carries the date part and dueDate is reused here to hold the time part;
        // dateTimeConvert then merges the two into one timestamp.
        titleDate = (dueDate == -1) ? Calendar.getInstance().getTimeInMillis() : dueDate;  // its time for action is now
        dueDate = (dueTime == -1) ? Calendar.getInstance().getTimeInMillis() : dueTime;

        dueDate = dateTimeConvert(titleDate, dueDate);

        JSONObject statusSpinner = jo.getJSONObject("statusSpinner");
        jaMem = statusSpinner.optJSONArray("arr");
        String[] ma_statuses = {"NOT_STARTED", "IN_PROGRESS", "COMPLETED", "DEFERRED", "WAITING"};
        int statusPos = statusSpinner.optInt("value", -1);
        // The spinner position indexes the status list, so position 2 sends "COMPLETED". A
        // negative position sends null, and a position above 4 throws.
        status = (statusPos > -1) ? ma_statuses[statusPos] : null;

        // Send Task
        JSONObject joEng = new JSONObject();
        joEng.put("active", "false");
        joEng.put("type", "TASK");
        // The engagement timestamp is the merged due date and time, not the moment of sending.
        joEng.put("timestamp", String.valueOf(dueDate));
        jo2.put("engagement", joEng);


        JSONObject joAssos = new JSONObject();
        ja.put(0, Long.parseLong(ci.crmId));
        // A company (accountType 2) is associated through companyIds even though forObjectType
        // below stays CONTACT.
        String associationType = (ci.accountType == 2) ? "companyIds" : "contactIds";
        joAssos.put(associationType, ja);
        String ownerId = getOwnerId(context);
        if(!TextUtils.isEmpty(ownerId)) {
            ja = new JSONArray();
            joAssos.put("ownerIds", ja.put(0, Long.parseLong(ownerId)));
        }
        jo2.put("associations", joAssos);


        JSONObject joMetaData = new JSONObject();
        joMetaData.put("status", status);
        joMetaData.put("forObjectType", "CONTACT");
        joMetaData.put("subject", titleText);
        joMetaData.put("body", "<p>" + notesText + "</p>");

        // remindDate comes from saveDataToJson. A value of -3 means no reminder was chosen: it
        // skips sendDefaultReminder but is still written as the reminders value.
        if (reminders_time != 100) {
            if (reminders_time == -3) {
                // no sendDefaultReminder
            } else {
                joMetaData.put("sendDefaultReminder", true);
            }
            joMetaData.put("reminders", reminders_time);
        }

        // A "call" type still creates a TASK engagement, but marks its taskType as CALL and logs
        // under a different event name.
        if ("call".equalsIgnoreCase(typeDataSend)) {
            joMetaData.put("taskType", "CALL");
            eventName = "cr_add_call";
        }

        jo2.put("metadata", joMetaData);

        Log.he(LOG_TAG, "sendCallToHubspotCrm type: " + typeDataSend);

        String url = "engagements/v1/engagements";
        result = hubspotRequest(context, 3, url, "", jo2, true);
        // The body is parsed only after the status check passes; joIn is assigned inside the
        // condition for the error-flag test.
        if (result != null && "200".equals(result[0]) && !(joIn = new JSONObject(result[1])).optBoolean("error")) {
            CallDetails.event(ci.callHistoryId, eventName, 1, ci.crmId, jo2.toString());

            return true;
        }

        String crmResponse = (result != null) ? result[1] : "";
        // On failure the response text goes where the CRM id goes on success, and the request JSON
        // is kept for diagnosis.
        CallDetails.event(ci.callHistoryId, eventName, -1, crmResponse, jo2.toString());
        return false;
    }

    @SuppressWarnings({"unused", "Convert2betterWays", "SpellCheckingInspection"})
    private boolean sendDealToHubspotCrm(Context context, ContactInfo ci, JSONObject jo) throws Exception {
        JSONObject jo2 = new JSONObject();
        JSONArray jaMem = null;
        JSONObject joIn = null;
        String titleText, status, typeDataSend, amountText;
        long dueDate;
        String[] result = null;
        Map<String, String> map = new HashMap<>();


        typeDataSend = jo.optString("typeDataSend");
        titleText = jo.getJSONObject("titleEdit").getString("value");
        amountText = jo.getJSONObject("amountEdit").getString("value");
        dueDate = jo.getJSONObject("dueDateText").optLong("value", -100);
        // -1 means "now"; a missing date stays -100 and is sent as that close date.
        dueDate = (dueDate == -1) ? Calendar.getInstance().getTimeInMillis() : dueDate;  // its time for action is now

        JSONObject stageSpinner = jo.getJSONObject("stageSpinner");
        jaMem = stageSpinner.optJSONArray("arr");
        String[] ma_deal_statuses = {"appointmentscheduled", "qualifiedtobuy", "presentationscheduled", "decisionmakerboughtin", "contractsent", "closedwon", "closedlost"};
        int statusPos = stageSpinner.optInt("value", -1);
        // The stage position indexes the list in order, for example 5 gives "closedwon"; -1 gives
        // null and a position above 6 throws.
        status = (statusPos > -1) ? ma_deal_statuses[statusPos] : null;

        // Deal properties
        map.put("dealname", titleText);
        map.put("amount", amountText);
        map.put("dealstage", status);
        map.put("closedate", String.valueOf(dueDate));
        // Every deal is put in the "default" pipeline, so the stage names above must belong to
        // that pipeline.
        map.put("pipeline", "default");
        String ownerId = getOwnerId(context);
        if(!TextUtils.isEmpty(ownerId)) {
            map.put("hubspot_owner_id", ownerId);
        }

        JSONArray propertiesArray = new JSONArray();
        JSONObject joTmp;
        try {
            // HashMap iteration order is not defined, so the order of entries in the properties
            // array can vary between runs; each becomes a {name, value} pair.
            for (Map.Entry<String, String> pair : map.entrySet()) {
                joTmp = new JSONObject();
                joTmp.put("name", pair.getKey());
                joTmp.put("value", pair.getValue());
                propertiesArray.put(propertiesArray.length(), joTmp);
            }
        } catch (Exception e1) {
            Log.e(LOG_TAG, "sendDealToCrm E1:" + e1.getMessage());
        }


        jo2.put("properties", propertiesArray);
        JSONObject joAssos = new JSONObject();

        JSONArray ja = new JSONArray();
        ja.put(0, Long.parseLong(ci.crmId));
        // The deals endpoint uses different association keys from engagements:
        // associatedCompanyIds for companies and associatedVids for contacts.
        String associationType = (ci.accountType == 2) ? "associatedCompanyIds" : "associatedVids";
        joAssos.put(associationType, ja);
        jo2.put("associations", joAssos);

        Log.d(LOG_TAG, "sendDealToCrm type: " + typeDataSend);

        String url = "deals/v1/deal";
        result = hubspotRequest(context, 3, url, "", jo2, true);
        if (result != null && "200".equals(result[0]) && !(joIn = new JSONObject(result[1])).optBoolean("error")) {
            CallDetails.event(ci.callHistoryId, "cr_deal", 1, ci.crmId, jo2.toString());

            return true;
        }

        String crmResponse = (result != null) ? result[1] : "";
        CallDetails.event(ci.callHistoryId, "cr_deal", -1, crmResponse, jo2.toString());
        return false;
    }

    @SuppressWarnings("Convert2betterWays")
    private String createContactInHubspotCrm(Context context, ContactInfo ci) throws Exception {
        final String propKey = "property";
        JSONArray propertiesArray = new JSONArray();
        JSONObject joTmp = new JSONObject();
        JSONObject joOut = null;
        boolean isPerson = (ci.accountType == 1);


        // JSON property
        if (isPerson) {
            if (!TextUtils.isEmpty(ci.firstName)) {
                joTmp = new JSONObject();
                joTmp.put(propKey, "firstname");
                joTmp.put("value", ci.firstName);
                propertiesArray.put(joTmp);
            }

            if (!TextUtils.isEmpty(ci.lastName)) {
                joTmp = new JSONObject();
                joTmp.put(propKey, "lastname");
                joTmp.put("value", ci.lastName);
                propertiesArray.put(joTmp);
            }

            // Only a person contact gets an owner here; companies are created without
            // hubspot_owner_id.
            String ownerId = getOwnerId(context);
            if(!TextUtils.isEmpty(ownerId)) {
                    joTmp = new JSONObject();
                    joTmp.put(propKey, "hubspot_owner_id");
                    joTmp.put("value", ownerId);
                    propertiesArray.put(joTmp);
            }

        } else if (TextUtils.isEmpty(ci.company)) {
            if (TextUtils.isEmpty(ci.name)) {
                if (!TextUtils.isEmpty(ci.number)) {
                    ci.company = ci.number;
                }
            } else {
                ci.company = ci.name;
            }
        }

        if (!TextUtils.isEmpty(ci.company)) {
            joTmp = new JSONObject();
            // For a person the company is sent as the contact's "company" property; for a company
            // it is the record's own "name".
            joTmp.put(isPerson ? propKey : "name", isPerson ? "company" : "name");
            joTmp.put("value", ci.company);
            propertiesArray.put(joTmp);
        }

        if (!TextUtils.isEmpty(ci.number)) {
            joTmp = new JSONObject();
            joTmp.put(isPerson ? propKey : "name", "phone");
            joTmp.put("value", ci.number);
            propertiesArray.put(joTmp);
        }

        if (!TextUtils.isEmpty(ci.description)) {
            joTmp = new JSONObject();
            // Contacts store the description in "message", companies in "description".
            joTmp.put(isPerson ? propKey : "name", isPerson ? "message" : "description");
            joTmp.put("value", ci.description);
            propertiesArray.put(joTmp);
        }


        JSONObject jo = new JSONObject();
        jo.put("properties", propertiesArray);
        String url = (isPerson) ? "contacts/v1/contact" : "companies/v2/companies";

        logInformation("createContactInCrm contact: " + isPerson, 4);
        String[] result = hubspotRequest(context, 3, url, "", jo, true);

        try {
            // A null result counts as code 0, so a transport failure falls through to the
            // empty-string return.
            int code = (result != null) ? Integer.parseInt(result[0]) : 0;

            if (code == 200) {
                logInformation("createContactInCrm SUCC", 1);

                JSONObject joIn = new JSONObject(result[1]);
                // The new id is read from "vid" for contacts and "companyId" for companies,
                // matching the fields getContactFromHubspotCrmById reads back.
                String id = joIn.optString(isPerson ? "vid" : "companyId");

                joOut = new JSONObject();
                String name = ("" + ci.firstName + " " + ci.lastName).trim();
                joOut.put("name", isPerson ? name : ci.company);
                joOut.put("id", id);

                return joOut.toString();
            }
        } catch (Exception e) {
            Log.e(LOG_TAG, "createContactInCrm E: " + e.getMessage());
        }

        return "";
    }

    @SuppressWarnings({"StringConcatenationMissingWhitespace", "Convert2betterWays"})
    private JSONArray getContactFromHubspotCrmByNameAndPhone(Context context, String name) throws Exception {
        if (TextUtils.isEmpty(name))
            return null;

        // Plus signs are removed, so "+15551234" is searched as "15551234".
        String query = (!name.isEmpty()) ? name.replace("+", "") : name;

        JSONObject joOut;
        JSONArray jaOut = new JSONArray();
        JSONArray jaIn;
        JSONObject joIn;

        logInformation("getContactFromCrmByNm&Phone prm q:" + name, 4);
        // The query travels as the single parameter "q", parsed from "q:..." by hubspotRequest; a
        // query containing ":" keeps only the text before its next colon.
        String[] result = hubspotRequest(context, 1, "contacts/v1/search/query", "q:" + query, null, true);


        if (result != null && "200".equals(result[0])) {
            if (result[1].length() < 1) {
                return null;
            }

            joIn = new JSONObject(result[1]);

            // The loop count is read from the response's "offset" field; a non-numeric value
            // throws NumberFormatException out of the method.
            int count = Integer.parseInt(joIn.optString("offset"));
            jaIn = joIn.optJSONArray("contacts");

            for (int i = 0; i < count; i++) {
                try {
                    // Each index is handled inside its own try, so a missing or malformed entry is
                    // logged and skipped while the rest are still returned.
                    joIn = jaIn.getJSONObject(i);

                    joOut = new JSONObject();
                    String name_First;
                    try {
                        name_First = joIn.getJSONObject("properties").getJSONObject("firstname").getString("value");
                    } catch (Exception e1) {
                        Log.e(LOG_TAG, "getContactFromCrmByNm&Phone Fname E: " + e1.getMessage());
                        name_First = "";
                    }

                    String name_Last;
                    try {
                        name_Last = joIn.getJSONObject("properties").getJSONObject("lastname").getString("value");
                    } catch (Exception e1) {
                        Log.e(LOG_TAG, "getContactFromCrmByNm&Phone Lname E: " + e1.getMessage());
                        name_Last = "";
                    }

                    String phone;
                    try {
                        phone = joIn.getJSONObject("properties").getJSONObject("phone").getString("value");
                    } catch (Exception e1) {
                        Log.e(LOG_TAG, "getContactFromCrmByNm&Phone phone E: " + e1.getMessage());
                        phone = "";
                    }

                    // Missing name parts become "", so a contact with only a last name "Lee" gets
                    // the Name " Lee".
                    joOut.put("Name", "" + name_First + " " + name_Last);
                    joOut.put("Id", "" + joIn.optString("vid"));
                    joOut.put("Phone", phone);

                    JSONObject att = new JSONObject().put("type", "Contacts");
                    joOut.put("attributes", att);

                    jaOut.put(jaOut.length(), joOut);
                } catch (Exception e) {
                    Log.e(LOG_TAG, "getContactFromCrmByNm&Phone E: " + e.getMessage());
                }
            }
        }

        // An empty result is returned as null rather than an empty array, as the other lookup
        // does.
        return (jaOut.length() > 0) ? jaOut : null;
    }

    @SuppressWarnings({"Convert2betterWays", "SpellCheckingInspection"})
    private JSONArray getContactFromHubspotCrmById(Context context, JSONArray adtContactIDs) throws Exception {
        JSONArray jaOut = new JSONArray();
        JSONObject joIn,joOut;

        int count = adtContactIDs.length();
        if (count == 0) {
            return null;
        }

        String urlPathPrm;
        for (int i = 0; i < count; i++) {
            String id = adtContactIDs.getJSONObject(i).getString("Id");
            String type = adtContactIDs.getJSONObject(i).getString("Type");
            logInformation("getContactFromCrmById type: " + type, 1);
            boolean contact = type.equalsIgnoreCase("2");
            // After the inversion, contact is true for every type except "2".
            contact = !contact;
            // http command
            urlPathPrm = "contacts/v1/contact/vid/" + id + "/profile";
            if (!contact) {
                urlPathPrm = "companies/v2/companies/" + id;
            }
            logInformation("getContactFromCrmById id: " + id, 4);
            // Asks only for the three properties used below, in value-only form; hubspotRequest
            // turns each line into a separate query parameter.
            String urlPrms = "property:firstname\nproperty:lastname\nproperty:phone\n"
                    + "propertyMode:value_only";
            String[] result = hubspotRequest(context, 1, urlPathPrm, urlPrms, null, true);

            if (result != null && "200".equals(result[0])) {
                // An empty 200 body ends the whole lookup with null, dropping any records already
                // collected from earlier ids.
                if (result[1].length() < 1) {
                    return null;
                }

                try {
                    joIn = new JSONObject(result[1]);

                    try {
                        JSONObject joInMetA = joIn.getJSONObject("properties");

                        joOut = new JSONObject();

                        String firstName, lastName, phone;

                        // Contact: firstname,lastname. Company: name
                        if (contact) {
                            if (joInMetA.has("firstname")) {
                                try {
                                    firstName = joInMetA.getJSONObject("firstname").getString("value");
                                } catch (Exception e) {
                                    Log.e(LOG_TAG, "getContactFromCrmById Fname E: " + e.getMessage());
                                    firstName = "";
                                }
                            } else {
                                firstName = "";
                            }

                            if (joInMetA.has("lastname")) {
                                try {
                                    lastName = joInMetA.getJSONObject("lastname").getString("value");
                                } catch (Exception e) {
                                    Log.e(LOG_TAG, "getContactFromCrmById Lname E: " + e.getMessage());
                                    lastName = "";
                                }
                            } else {
                                lastName = "";
                            }
                        } else {
                            if (joInMetA.has("name")) {
                                try {
                                    // A company's name is put in lastName with an empty firstName,
                                    // so "Acme" becomes the Name " Acme" below.
                                    lastName = joInMetA.getJSONObject("name").getString("value");
                                    firstName = ""; // Dummy
                                } catch (Exception e) {
                                    Log.e(LOG_TAG, "getContactFromCrmById name E: " + e.getMessage());
                                    firstName = lastName = "";
                                }
                            } else {
                                firstName = lastName = "";
                            }
                        }

                        if (joInMetA.has("phone")) {
                            try {
                                phone = joInMetA.getJSONObject("phone").getString("value");
                            } catch (Exception e) {
                                Log.e(LOG_TAG, "getContactFromCrmById phone E: " + e.getMessage());
                                phone = "";
                            }
                        } else {
                            phone = "";
                        }

                        joOut.put("Name", "" + firstName + " " + lastName);
                        // The id field is "vid" for contacts and "companyId" for companies,
                        // matching what createContactInHubspotCrm returns.
                        joOut.put("Id", "" + joIn.optString(contact ? "vid" : "companyId"));
                        joOut.put("Phone", phone);

                        // attributes.type tells callers which kind of record the entry is:
                        // "Contacts" or "Companies".
                        JSONObject att = new JSONObject().put("type", contact ? "Contacts" : "Companies");
                        joOut.put("attributes", att);

                        jaOut.put(jaOut.length(), joOut);
                    } catch (Exception e) {
                        Log.e(LOG_TAG, "getContactFromCrmById E7: " + e.getMessage());
                    }
                } catch (Exception e) {
                    Log.e(LOG_TAG, "getContactFromCrmById E: " + e.getMessage());
                }
            }
        }

        return (jaOut.length() > 0) ? jaOut : null;
    }

    @SuppressWarnings({"SpellCheckingInspection", "Convert2betterWays"})
    private String hubspotAddFile(Context context, String pathToFile, String taskID) {
        String resultStr = null;
        final String filePath = pathToFile;
        String note = "";
        if (pathToFile.contains("_note")) {
            note = context.getString(R.string.fn_voice_note_en);
        } else {
            note = context.getString(R.string.fn_record_call_en);
        }
        String urlPathPrm;

        // The upload does not use hubspotRequest, so it reads the token itself and gets no
        // automatic refresh on a 401.
        String token = CrmData.getCrmPassword();

        if (TextUtils.isEmpty(filePath)) {
            return null;
        }

        JSONObject joOut = new JSONObject();
        try {
            urlPathPrm = "https://api.hubapi.com/filemanager/api/v3/files/upload";
            logInformation("hubspotAddFile url: " + urlPathPrm, 5);

            // Without OAuth the stored token is sent as the hapikey query parameter; with OAuth it
            // goes in the bearer header instead.
            if (!isOauth()) {
                urlPathPrm = "https://api.hubapi.com/filemanager/api/v3/files/upload?hapikey=" + token;
            }

            RestClient rc = new RestClient(urlPathPrm);

            if (isOauth()) {
                // Auth
                rc.addHeader("Authorization", "Bearer " + token);
            }
            rc.addMultipartFilePart("file", filePath);
            // The file options are sent as a JSON string part, and each upload lands in the
            // "call_tracker" folder.
            joOut.put("access", "PUBLIC_NOT_INDEXABLE");

            rc.addMultipleParam("options", joOut.toString());
            rc.addMultipleParam("folderPath", "call_tracker");

            // Add items to send "multipart request"
            try {
                rc.execute(9);
                String response = rc.getResponse();
                int code = rc.getResponseCode();

                logInformation(String.format("addFile code: %d response: %s ", code, response), 5);

                // OK
                if (code == 200) {
                    if (!TextUtils.isEmpty(response)) {
                        // The upload response is passed as the "uri" that getInfoFromJson parses.
                        // The update's outcome is not checked, so a failed attach still returns
                        // the response.
                        updateDataAboutCallById(context, taskID, response);
                        resultStr = response;
                    }
                }
            } catch (Exception e) {
                Log.e(LOG_TAG, String.format("addFile E0: %s", e.getMessage()));
            }
        } catch (Exception e) {
            Log.e(LOG_TAG, "addFile E: " + e.getMessage());
        }

        return resultStr;
    }



    //================ <EntityBaseConfig inherit methods> ======================================

    @Override
    public int getInflateResourceId(String typeDataSend) {
        // "deal" gets the deal layout; "call", "task" and any other type share the task layout.
        switch(typeDataSend){
            case "deal":
                return R.layout.activity_edit_deal_hubspot;

            case "call": case "task":{
                return R.layout.activity_edit_task_hubspot;

            }

            default:
                return R.layout.activity_edit_task_hubspot;
        }
    }



    @Override
    public void afterConfigureInflateView() {
        // Date and time: now if time == -1
        long nowTime = Calendar.getInstance().getTimeInMillis();
        TextView dueDateText = (TextView) mainParentView.findViewById(R.id.due_date_text);
        String key = dueDateText.getTag().toString();

        try {
            JSONObject itemJob = getItemConfigureJson(key);
            long time = itemJob.getLong("value");
            if(time == -1) {
                setValue(key, nowTime);
            }
        } catch(Exception e) {
            Log.e(LOG_TAG, "afterConfigureInflateView DT E9: " + e.getMessage());
        }

        // The deal layout has only a due date; the time, custom reminder fields and reminder
        // spinner exist only on the task layout.
        if(!typeDataSend.equals("deal")) {
            TextView dueTimeText = (TextView) mainParentView.findViewById(R.id.due_time_text);
            TextView customTimeText = (TextView) mainParentView.findViewById(R.id.custom_time_text);
            TextView customDateText = (TextView) mainParentView.findViewById(R.id.custom_date_text);
            key = dueTimeText.getTag().toString();
            String customTimeKey = customTimeText.getTag().toString();
            String customDateKey = customDateText.getTag().toString();

            try {
                JSONObject itemJob = getItemConfigureJson(key);
                long time = itemJob.getLong("value");
                if(time == -1) {
                    setValue(key, nowTime);
                }
            } catch(Exception e) {
                Log.e(LOG_TAG, "afterConfigureInflateView DT E: " + e.getMessage());
            }

            try {
                JSONObject itemJob = getItemConfigureJson(customTimeKey);
                long time = itemJob.getLong("value");
                if(time == -1) {
                    setValue(customTimeKey, nowTime);
                }
            } catch(Exception e) {
                Log.e(LOG_TAG, "afterConfigureInflateView CDT E: " + e.getMessage());
            }

            try {
                JSONObject itemJob = getItemConfigureJson(customDateKey);
                long time = itemJob.getLong("value");
                if(time == -1) {
                    setValue(customDateKey, nowTime);
                }
            } catch(Exception e) {
                Log.e(LOG_TAG, "afterConfigureInflateView CTT E: " + e.getMessage());
            }

            LinearLayout customLayout = (LinearLayout) mainParentView.findViewById(R.id.custom_layout);
            LinearLayout customDateLayout = (LinearLayout) mainParentView.findViewById(R.id.custom_date_layout);

            try {
                Spinner reminder_type = (Spinner) mainParentView.findViewById(R.id.reminder_type);
                key = reminder_type.getTag().toString();
                JSONObject joItem = getItemConfigureJson(key);
                int result = joItem.getInt("value");
                // Reminder type 3 (custom) shows the custom date row. INVISIBLE keeps its space so
                // the layout does not shift. Type 4 removes the whole custom block with GONE. This
                // mirrors the spinner listener set in configureView.
                if (result == 3) {
                    customDateLayout.setVisibility(View.VISIBLE);
                } else {
                    customDateLayout.setVisibility(View.INVISIBLE);
                }
                if (result == 4) {
                    customLayout.setVisibility(View.GONE);
                } else {
                    customLayout.setVisibility(View.VISIBLE);
                }
            } catch(Exception e) {
                Log.e(LOG_TAG, "afterConfigureInflateView E:" + e.getMessage());
            }
        }
    }

    @Override
    public void configureView(View viewItem) {
        super.configureView(viewItem);
        final long selTimeStamp = Calendar.getInstance().getTimeInMillis();
        String key = (String) viewItem.getTag();

        if(TextUtils.isEmpty(key)) {
            return;
        }
        switch (key){
            case "reminderType":
                if(typeDataSend.equals("deal")) {
                    return;
                }
                Spinner reminderSpinner;
                final LinearLayout customDateLayout, customTimeLayout, customLayout;
                final TextView customTimeText, customDateText;
                reminderSpinner = (Spinner) mainParentView.findViewById(R.id.reminder_type);
                customDateLayout = (LinearLayout) mainParentView.findViewById(R.id.custom_date_layout);
                customTimeLayout = (LinearLayout) mainParentView.findViewById(R.id.custom_time_layout);
                customTimeText = (TextView) mainParentView.findViewById(R.id.custom_time_text);
                customDateText = (TextView) mainParentView.findViewById(R.id.custom_date_text);
                customLayout = (LinearLayout) mainParentView.findViewById(R.id.custom_layout);

                // The listener keeps the custom rows' visibility in step with the selection and
                // records the position as the item's value, using the same position rules as
                // afterConfigureInflateView.
                if(viewItem instanceof Spinner) {
                    final JSONObject jo = getItemConfigureJson(key);
                    Spinner sp = (Spinner) viewItem;
                    sp.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){
                        @Override
                        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                            if (position == 3) {
                                customDateLayout.setVisibility(View.VISIBLE);
                            } else {
                                customDateLayout.setVisibility(View.INVISIBLE);
                            }
                            if (position == 4) {
                                customLayout.setVisibility(View.GONE);
                            } else {
                                customLayout.setVisibility(View.VISIBLE);
                            }

                            try {
                                // A JSONException from put is ignored; in that case the stored
                                // position keeps its previous value.
                                jo.put("value", position);
                            } catch(JSONException e) {
                            }
                        }

                        @Override
                        public void onNothingSelected(AdapterView<?> parent) {
                            // nothing
                        }
                    });
                }

                break;
        }
    }

    @Override
    public boolean saveDataToJson() {
        View thisView = this.mainParentView;
        Log.d(LOG_TAG, "saveDataToJson typeDataSend: " + typeDataSend);

        EditText titleText = (EditText) thisView.findViewById(R.id.title_edit);
        String key = titleText.getTag().toString();
        // The title is stored before the emptiness check, so even a rejected save leaves the empty
        // title in the configuration.
        setValue(key, titleText.getText().toString());
        if(TextUtils.isEmpty(titleText.getText().toString())) {
            String title_required = String.format(context.getString(R.string.field_required), context.getString(R.string.title));
            Toast.makeText(context, title_required, Toast.LENGTH_LONG).show();
            titleText.setFocusableInTouchMode(true);
            titleText.requestFocus();
            return false;
        }

        if(typeDataSend.equals("deal")) {
            EditText amountText = (EditText) thisView.findViewById(R.id.amount_edit);
            Spinner stage_spinner = (Spinner) thisView.findViewById(R.id.stage_spinner);
            key = stage_spinner.getTag().toString();
            setValue(key, stage_spinner.getSelectedItemPosition());
            key = amountText.getTag().toString();
            setValue(key, amountText.getText().toString());

            JSONObject jo = getItemConfigureJson("dueDateText");
            // viewDateText copies the due date, defaulting to -1 for deals and 0 for tasks when no
            // value is set.
            setValue("viewDateText", jo.optLong("value", -1));

        } else {
            Spinner status_spinner = (Spinner) thisView.findViewById(R.id.status_spinner);
            Spinner reminder_type = (Spinner) thisView.findViewById(R.id.reminder_type);
            EditText noteText = (EditText) thisView.findViewById(R.id.note_edit);
            int reminderType = reminder_type.getSelectedItemPosition();

            long dueDate = getItemConfigureJson("dueDateText").optLong("value", -100);
            long customTime = getItemConfigureJson("customTimeText").optLong("value", -100);
            Date date = new Date(dueDate);

            // The reminder position picks a date. 0 is the due date, 1 is one day earlier
            // (86,400,000 ms) and 2 is seven days earlier (604,800,000 ms, still within int
            // range). 3 is the custom date and 4 is the -3 "no reminder" marker.
            switch (reminderType) {
                case 0:
                    break;
                case 1:
                    dueDate = new Date(date.getTime() - 86400000).getTime();
                    break;
                case 2:
                    dueDate = new Date(date.getTime() - (86400000 * 7)).getTime();
                    break;
                case 3:
                    dueDate = getItemConfigureJson("customDateText").optLong("value", -100);
                    break;
                case 4:
                    dueDate = -3;
                    break;
                default:
                    dueDate = 0;
            }
            // All but the -3 marker get the custom time merged in, so for a due date of the 10th
            // with type 1 the reminder falls on the 9th at the chosen custom time.
            dueDate = (dueDate == -3) ? -3 : dateTimeConvert(dueDate, customTime);

            // sendCallToHubspotCrm reads this "remindDate" value when building the task's
            // reminders.
            setValue("remindDate", dueDate);
            key = status_spinner.getTag().toString();
            setValue(key, status_spinner.getSelectedItemPosition());
            JSONObject jo = getItemConfigureJson("dueDateText");
            setValue("viewDateText", jo.optLong("value"));

            key = noteText.getTag().toString();
            setValue(key, noteText.getText().toString());
        }

        if (TextUtils.isEmpty(titleText.getText())) {
            Toast.makeText(context, context.getString(R.string.error_field_required), Toast.LENGTH_LONG).show();
            return false;
        }

        return true;
    }


    /**
     * Forwards to the app's Log with a numeric level; callers here use levels 1, 4 and 5.
     */
    void logInformation(String text, int type) {
        Log.d(LOG_TAG, text, type);
    }
}
