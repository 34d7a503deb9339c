/*
 * Connects the app's call logging to a Salesforce org through its REST API. It refreshes an OAuth
 * access token, creates Tasks, Events, Opportunities, Leads, Contacts and Accounts, attaches call
 * recordings to a new Task, and searches records with SOSL FIND queries. Every network call goes
 * through salesforceRequest, which reads the stored token and instance URL from CrmData and
 * retries once after refreshing the token on an INVALID_SESSION_ID reply. Outcomes are recorded
 * with CallDetails.event and ErrorLog for the caller to report. The form half wires listeners per
 * tagged view in configureView, restores stored values in afterConfigureInflateView, and copies
 * widget state back in saveDataToJson, which sendDataToCrm later reads.
 */
package com.fenvidex.phone2crm.CRMS;

import android.content.Context;
import android.content.Intent;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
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
import com.fenvidex.phone2crm.tools.RestClient;
import com.fenvidex.phone2crm.tools.Utils;
import com.fenvidex.phone2crm.util.DateTimeUtils;

import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Salesforce implementation of IBaseConfig; the form state used below (context, mainParentView,
 * typeDataSend and the per-tag config entries) is inherited from EntityBaseConfig.
 */
public class SalesForce extends EntityBaseConfig implements IBaseConfig {

    private final String  LOG_TAG           = "SF";
    /**
     * API v36.0 path used only by the lookup by id; all create, read and patch calls use the v20.0
     * path below.
     */
    private final String SALESFORCE_CRM_SEARCH_BY_ID = "services/data/v36.0/sobjects/";
    /**
     * Relative sobject path; getSalesForceCrmApiSaveUrl joins it to the instance URL, and callers
     * append the object name and a trailing slash, e.g. "services/data/v20.0/sobjects/task/".
     */
    private final String SALESFORCE_CRM_URL = "services/data/v20.0/sobjects/";
    /**
     * Search endpoint; callers pass the SOSL text as the "q" parameter, either through the isParam
     * wrapper or already encoded in the URL.
     */
    private final String SALESFORCE_CRM_SEARCH_URL =
            "services/data/v20.0/search/";
    private final String SALESFORCE_CRM_QUERY_URL =
            "services/data/v20.0/query/";
    /**
     * Sent as client_secret in the refresh_token grant made by refreshToken.
     */
    private final String SF_CLIENT_SECRET =
            "YOUR_SALESFORCE_CLIENT_SECRET";
    /**
     * Compared case-insensitively with the account's auth_type parameter; only when they match
     * does salesforceRequest refresh the token after a 401.
     */
    private final String OAUTH = "oauth";
    private final String OAUTH_TYPE = "auth_type";

    /**
     * For a Japanese device locale, the date and time patterns used by the base class for display
     * are replaced with Japanese-style ones; other locales keep the inherited defaults.
     */
    public SalesForce(Context context) {
        super(context);
        if(Locale.getDefault().getLanguage().equalsIgnoreCase("ja")) {
            setDateFormat("yyyy年 MM月 dd日");
            setTimeFormat("HH時 mm分");
        }
    }

    @Override
    public void correctSaveSet(Context context) {
        Utils.corectSaveSets(context);
    }

    @Override
    public String sendDataAboutCallToCrm(Context context, ContactInfo cinf) throws Exception {
        return sendTaskToSalesForceCrm(context, null, cinf);
    }

    @Override
    public boolean sendDataToCrm(Context context, ContactInfo cinf, JSONObject jo)
             throws Exception{
        // Cleared first so that whatever ErrorLog holds after this call comes only from this send.
        ErrorLog.clear();
        if(jo == null){
            Log.e(LOG_TAG, "sendDataToCrm: Empty JSON");
            ErrorLog.set(0, "Empty JSON", "", "");
            return false;
        }
        // typeDataSend is written by the form and selects the record type; a task counts as sent
        // when its id or "ok" string is non-empty, and an unknown type returns false without
        // touching ErrorLog.
        String typeData = jo.optString("typeDataSend");
        if(TextUtils.isEmpty(typeData)){
            Log.e(LOG_TAG, "sendDataToCrm: Unkn TypeDataSend");
            ErrorLog.set(0, "Unkn TypeDataSend", "", "");
            return false;
        }
        if ("task".equalsIgnoreCase(typeData)) {
            return !TextUtils.isEmpty(sendTaskToSalesForceCrm(context, jo, cinf));
        } else if(typeData.equalsIgnoreCase("event")){
            return sendEventToSalesForceCrm(context, jo, cinf);
        } else if(typeData.equalsIgnoreCase("deal")){
            return sendDealToSalesForceCrm(context, jo, cinf);
        }
        return false;
    }

    @Override
    public String crmLogin(Context context, String login, String password, String homeUrl, String bdCrm) throws Exception{
        String acToken = refreshToken(context, true);
        return acToken;
    }

    @Override
    public String createContactInCrm(Context context, ContactInfo cinf) throws Exception {
        return createContactInSalesForceCrm(context, cinf);
    }

    @Override
    public JSONArray searchObjectEvent(Context context, String filter, boolean isNumberSearch) throws Exception {
        // Returns null without a request when not logged in; both search kinds first ask for leads
        // as well and drop them only if the org rejects the lead type.
        if(CrmData.isLogged()) {
            if(isNumberSearch) {
                return getContactFromSalesForceCrmByPhone(context, filter, true);
            } else {
                return getContactFromSalesForceCrmByNameAndPhone
                        (context, filter, true);
            }
        }
        return null;
    }

    @Override
    public JSONArray searchObjectID(Context context, JSONArray js)
            throws Exception{
        return getContactFromSalesforceCrmById(context, js);
    }

    @Override
    public boolean updateDataAboutCallToCrm(Context context, String repId, String recFn)
            throws Exception{
        return updateCall(context, repId, recFn);
    }

    /**
     * Returns the cached access token unless forced; every caller in this class passes true, so
     * each call contacts the token endpoint.
     */
    private String refreshToken(Context context, boolean forceRefresh) throws Exception {
        String crmAcToken = CrmData.getCrmKey();
        if (!forceRefresh && !TextUtils.isEmpty(crmAcToken)) {
            return crmAcToken;
        }
        String refToken = CrmData.getCrmSecurityKey();
        String restServicesUrl = CrmData.getCrmUrl();
        // The token endpoint hangs off the stored CRM URL, so an instance URL U gives
        // "U/services/oauth2/token".
        final String refreshTokenLink =
                String.format("%s/services/oauth2/token",
                        restServicesUrl);
        final RestClient client = new RestClient(refreshTokenLink);
        client.setEnableTLS_1_1(true);
        // Form-encoded OAuth 2.0 refresh_token grant; the Content-Type header below matches the
        // parameter encoding.
        client.addParam("grant_type", "refresh_token");
        client.addParam("client_id", "YOUR_SALESFORCE_CLIENT_ID");
        client.addParam("client_secret", SF_CLIENT_SECRET);
        client.addParam("refresh_token", refToken);
        client.addHeader("Content-Type",
                "application/x-www-form-urlencoded");
        String ans;
        int ansCode;
        try {
            Log.d(LOG_TAG, String.format("r\u0435fr\u0422\u043eken %s",
                    restServicesUrl));
            client.execute(2);
            ans = client.getResponse();
            ansCode = client.getResponseCode();
            Log.d(LOG_TAG, String.format("r\u0435fr\u0435sh\u0422\u043eken code: %d",
                    ansCode));
            // On 200, the access token, instance URL and possibly a new refresh token are read;
            // when the reply carries no refresh_token the stored one is kept so later refreshes
            // still work.
            if(ansCode == HttpURLConnection.HTTP_OK) {
                JSONObject jo = new JSONObject(ans);
                String act = jo.optString("access_token");
                String ins = jo.optString("instance_url");
                String rtk = jo.optString("refresh_token");
                if (TextUtils.isEmpty(rtk)) rtk = refToken;
                String issued_at = jo.optString("issued_at");
                // issued_at must parse as a number; if it is missing or not numeric, the exception
                // lands in the catch below and the method returns "" even though an access token
                // arrived.
                long it = Long.parseLong(issued_at);
                long ct = System.currentTimeMillis();
                if(!TextUtils.isEmpty(act)){
                    // Stores the instance URL and both tokens; later requests read
                    // CrmData.getCrmUrl, so they go to the instance URL from this reply.
                    CrmData.saveCrmAccountInfo(ins, "", "", act, rtk, true);
                    return act;
                }
            } else if(ansCode == HttpURLConnection.HTTP_BAD_REQUEST) {
                launchLoginActivity(context);
            }
        }catch(Exception e){
            Log.e(LOG_TAG, "r\u0435fr\u0435sh\u0422\u043eken E: " + e.getMessage());
        }
        return "";
    }

    private void launchLoginActivity(Context context) {
        // In multi mode no login screen is opened; the caller only sees the empty token.
        if(CrmData.isMultiMode()) return;
        Intent n = new Intent(context, LoginActivity.class);
        context.startActivity(n);
    }

    /**
     * Sends a request to the Salesforce REST API.
     *
     * @param context context
     * @param methodUrl path relative to the instance url
     * @param timeOut request mode passed to RestClient.execute
     * @param jsonRequest json body, or a parameter list when "isParam" is set
     * @param cycle whether to refresh the token and retry once on an invalid session
     * @return response code and body, or null on failure
     */
    private String[] salesforceRequest(Context context, String methodUrl, int timeOut,
                                       String jsonRequest, boolean cycle) {
        try {
            // Read before the request so the retry decision below uses the account's auth type at
            // call time.
            boolean useOAuth = OAUTH.equalsIgnoreCase(CrmData.getAccountParam("", OAUTH_TYPE, ""));
            String acToken = CrmData.getCrmKey();
            // With no stored token, a refresh is tried first; if that also yields nothing the
            // request is not made and null is returned.
            if (TextUtils.isEmpty(acToken)) {
                acToken = refreshToken(context, true);
                if (TextUtils.isEmpty(acToken)) {
                    Log.e(LOG_TAG, "reqSF Err: Access Token Empty");
                    return null;
                }
            }
            Log.d(LOG_TAG, "reqSF url: " + methodUrl);
            // Full URL is the instance URL plus the relative path, with exactly one slash between
            // them.
            String requestUrl = getSalesForceCrmApiSaveUrl(CrmData.getCrmUrl(), methodUrl);
            RestClient client = new RestClient(requestUrl);
            client.setEnableTLS_1_1(true);
            client.addHeader("Content-Type", "application/json");
            client.addHeader("Authorization", "Bearer " + acToken);
            client.addHeader("accept-charset", "UTF-8");
            // A body with "isParam": true is a wrapper: each {key, value} in "params" becomes a
            // request parameter, skipping entries with an empty key or value. Any other JSON is
            // sent as the request body. A null or empty string sends neither.
            if(!TextUtils.isEmpty(jsonRequest)){
                JSONObject joReq = new JSONObject(jsonRequest);
                boolean isParams = joReq.optBoolean("isParam", false);
                if(isParams){
                    JSONArray jaP = joReq.getJSONArray("params");
                    if(jaP != null) {
                        for (int i = 0; i < jaP.length(); i++) {
                            JSONObject p = jaP.optJSONObject(i);
                            if(p != null){
                                String key = p.optString("key");
                                String val = p.optString("value");
                                if(!TextUtils.isEmpty(key) && !TextUtils.isEmpty(val)){
                                    client.addParam(key, val);
                                }
                            }
                        }
                    }
                } else {
                    client.setJSON(jsonRequest);
                }
            }
            // A transport failure returns null rather than a code, so every caller must treat null
            // as failure before reading the array.
            try {
                client.execute(timeOut);
            }catch(Exception e) {
                Log.e(LOG_TAG, "reqSF E1: " + e.getMessage());
                return null;
            }
            int rc = client.getResponseCode();
            String res = client.getResponse();
            Log.d(LOG_TAG, "reqSF res: " + rc + "; " + res);
            // Only a 401 whose body mentions INVALID_SESSION_ID triggers a refresh. The recursive
            // call passes cycle=false, so there is at most one retry. If the refresh fails, the
            // logged flag is cleared and the original 401 is returned.
            if (client.getResponseCode() == HttpURLConnection.HTTP_UNAUTHORIZED
                    && res.contains("INVALID_SESSION_ID")) {
                // try to rеfrеsh
                if(useOAuth && cycle) {
                    String at = refreshToken(context, true);
                    if(TextUtils.isEmpty(at)) {
                        CrmData.setLogged(false);
                    } else {
                        return salesforceRequest(context, methodUrl, timeOut, jsonRequest, false);
                    }
                }
            }
            // Result is {code as text, body}; callers either parse the code with Utils.strToInt or
            // compare it with "200" or "400".
            return new String[]{"" + rc, res};
        }catch(Exception e) {
            Log.e(LOG_TAG, "reqSF E: " + e.getMessage());
            return null;
        }
    }

    // escapes characters reserved in search queries
    private String corectionStringForSearch(String s){
        char[] specialChars = new char[]{
                '\\', '?', '&','|', '!', '{', '}', '[', ']', '(', ')', '^', '~', '*', ':', '\"', '\'', '+', '-'
        };
        if(TextUtils.isEmpty(s)) return s;
        int lenSpCht = specialChars.length;
        for(int i = 0; i < lenSpCht; i++){
            int nChar = specialChars[i];
            s = corectionStrOnChar(s, (char) nChar);
        }
        return s;
    }

    /**
     * Escapes one character recursively: split at its first occurrence, emit the left part, a
     * backslash and the character, then process the rest. Recursion depth equals the number of
     * occurrences. Example: "a-b-c" with '-' gives "a\-b\-c".
     */
    private String corectionStrOnChar(String s, char major){
        int nChar = s.indexOf(major);
        if(nChar < 0) return s;
        String subL = s.substring(0, nChar);
        String subR = s.substring(nChar + 1, s.length());
        // In the format string the Java literal "\\" is a single backslash, which String.format
        // copies unchanged.
        String subReturn = String.format("%s\\%s%s", subL, major, corectionStrOnChar(subR, major));
        return subReturn;
    }

    /**
     * With a null jo this logs a finished call and returns the new Task id. With a form jo it
     * creates the user's Task and returns "ok". Any failure returns "" after recording a -1 event.
     */
    private String sendTaskToSalesForceCrm(Context context, JSONObject jo,
                                       ContactInfo cinfo)throws Exception {
        boolean isCall = true;
        JSONObject joReq = null;
        String cv = null;
        String[] sr = null;
        String entName = "cr_task";
        try {
            joReq = new JSONObject();
            // Account type 0 is a lead, 1 a contact and 2 an account (as
            // createContactInSalesForceCrm maps them); only leads and contacts are linked through
            // WhoId.
            int conType = getAccountType(cinfo);
            if (2 != conType) {
                joReq.put("WhoId", cinfo.crmId);    // one for contact or lead
            }
            joReq.put("CallDurationInSeconds", cinfo.duration);
            if(jo != null) {
                isCall = false;
                // Every form item is a config object holding "value"; a missing item makes
                // getJSONObject throw, which ends in the failure path below.
                JSONObject joItem = jo.getJSONObject("comments");
                String cv1 = joItem.optString("value");
                if (!TextUtils.isEmpty(cv1)) {
                    joReq.put("Description", cv1);
                }
                joItem = jo.getJSONObject("subject");
                joReq.put("Subject", joItem.optString("value"));
                joItem = jo.getJSONObject("status");
                // Picklist values come from getValueFromConfigSpinner; an empty result leaves the
                // field out of the request.
                String valPick = getValueFromConfigSpinner(joItem);
                if (!TextUtils.isEmpty(valPick)) {joReq.put("Status", valPick);}
                joItem = jo.getJSONObject("priority");
                valPick = getValueFromConfigSpinner(joItem);
                if (!TextUtils.isEmpty(valPick)) {joReq.put("Priority", valPick);}
                joItem = jo.getJSONObject("due_date");
                // due_date uses -2 for "no date" (set by the clear icon) and -1 for today; any
                // other value is a timestamp in milliseconds formatted as a date only.
                long dueDt = joItem.optLong("value");
                if (dueDt != -2) {
                    if (dueDt == -1) dueDt = Calendar.getInstance().getTimeInMillis();
                    SimpleDateFormat jsonSDF = new SimpleDateFormat("yyyy-MM-dd");
                    String val = jsonSDF.format(new Date(dueDt));
                    val = val.replaceAll("(\\s\\S+)$", "");
                    joReq.put("ActivityDate", val);
                }
                // The reminder time is the chosen date plus the reminder spinner index times 30
                // minutes, converted to UTC. For example, index 19 passes 570 minutes (09:30).
                boolean isReminder = jo.getJSONObject("rem_chb").optBoolean("value", false);
                // add reminder
                if (isReminder) {
                    JSONObject remDateJo = jo.getJSONObject("rem_date");
                    long dv = remDateJo.optLong("value");
                    Calendar cal = Calendar.getInstance();
                    if (dv == -1) dv = cal.getTimeInMillis();
                    int offVal = jo.getJSONObject("reminder").optInt("value", 0);
                    long reminderDt = DateTimeUtils.convertTrimLocaleDateToUTC(dv, 0, offVal * 30, 0);
                    SimpleDateFormat jsonSDF = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                    jsonSDF.setTimeZone(TimeZone.getTimeZone("UTC"));
                    // The space between date and time becomes 'T', giving the
                    // "yyyy-MM-ddTHH:mm:ss" form sent as ReminderDateTime.
                    String reminderDate = jsonSDF.format(new Date(reminderDt)).replaceAll("[\\s]", "T");
                    joReq.put("ReminderDateTime", reminderDate);
                    joReq.put("IsReminderSet", true);
                }
            } else {
                // Call branch: the Task is created already Completed, titled through
                // getDataSendTitle, and dated from the call timestamp in the device time zone.
                joReq.put("Description", cinfo.description);
                joReq.put("Status", "Completed");
                joReq.put("Subject", getDataSendTitle(context, "Call", cinfo));
                long dv = cinfo.date;
                SimpleDateFormat jsonSDF = new SimpleDateFormat("yyyy-MM-dd");
                String val = jsonSDF.format(new Date(dv));
                val = val.replaceAll("(\\s\\S+)$", "");
                joReq.put("ActivityDate", val);
                // Switches the event name so CallDetails records this as a call rather than a user
                // task.
                entName = "cr_call";
            }
            // /services/data/v20.0/sobjects/{module_name}/
            String salesforceParam = String.format("%s%s/", SALESFORCE_CRM_URL,
                    "task");
            Log.d(LOG_TAG, String.format("sendTask%s jo: %s", isCall ? "(as Call)" : "",
                    joReq.toString()));
            // A successful create returns 201 with a JSON object holding "id" and "success".
            sr = salesforceRequest(context, salesforceParam, 3, joReq.toString(), true);
            cv = sr[1];
            int code = Utils.strToInt(sr[0], 0);
            if(code == HttpURLConnection.HTTP_CREATED) {
                // For a call, the new Task id is recorded first, then each existing recording or
                // voice note is attached to it, and a 1 or -1 event is logged per file.
                if(jo == null) { // is call
                    JSONObject jsonObject = new JSONObject(cv);
                    String tid = jsonObject.getString("id");
                    CallDetails.event(cinfo.callHistoryId, entName, 1, cinfo.number, tid);
                    if(isCall) {
                        if(Utils.isFileExists(cinfo.voice_record_filename)) {
                            String cf = salesForceAttachFiles(context, cinfo.voice_record_filename,
                                    "call record", tid);
                            int cond = 1;
                            if(TextUtils.isEmpty(cf)) {
                                cond = -1;
                            }
                            CallDetails.event(cinfo.callHistoryId, "save_call_rec_crm",
                                    cond, cinfo.voice_record_filename, cinfo.crmId);
                        }
                        if(Utils.isFileExists(cinfo.note_record_filename)) {
                            String cf = salesForceAttachFiles(context, cinfo.note_record_filename,
                                    "voice note", tid);
                            int cond = 1;
                            if(TextUtils.isEmpty(cf)) {
                                cond = -1;
                            }
                            CallDetails.event(cinfo.callHistoryId, "save_voice_note_crm",
                                    cond, cinfo.note_record_filename, cinfo.crmId);
                        }
                    }
                    return tid;
                } else {
                    // For a form task, success=false stores the error code and message in ErrorLog
                    // and records -1, but "ok" is still returned once the reply was 201.
                    JSONObject jsonObject = new JSONObject(cv);
                    int cond = 1;
                    boolean is = jsonObject.getBoolean("success");
                    if (!is) {
                        cond = -1;
                        JSONObject jsonError = jsonObject.getJSONObject("error");
                        String errMess = jsonError.getString("message");
                        ErrorLog.set(code, jsonError.getString("code"), errMess);
                    }
                    CallDetails.event(cinfo.callHistoryId, entName, cond,
                            cinfo.crmId, joReq.toString());
                    return "ok";
                }
            } else {
                // Non-201 replies carry an array of {message, errorCode}; only the first entry
                // goes to ErrorLog.
                JSONArray ans = new JSONArray(cv);
                if(ans.length() > 0) {
                    JSONObject bb = ans.getJSONObject(0);
                    String errMess = bb.getString("message");
                    ErrorLog.set(code, bb.getString("errorCode"), errMess);
                }
            }
        } catch (Exception e) {
            Log.e(LOG_TAG, "sendTask E: " + e.getMessage());
        }
        // Reached from every failure path, including caught exceptions; the response body, when
        // there is one, is stored with the -1 event.
        CallDetails.event(cinfo.callHistoryId, entName, -1,
                cinfo.number, (sr != null) ? sr[1] : "");
        return "";
    }

    /**
     * Uploads a file as an Attachment under parentId, named subject + "." + the extension from
     * Utils.getFileExt. It returns the attachment's URL on success and "" otherwise, including
     * when the file cannot be read into Base64.
     */
    private String salesForceAttachFiles(Context context, String filePath, String subject,
                                         String parentId) {
        String b64 = Utils.fileToBase64(filePath);
        if(TextUtils.isEmpty(b64)) return "";
        JSONObject jo = new JSONObject();
        try {
            jo.put("ParentId", parentId);
            jo.put("Name", subject + "." + Utils.getFileExt(filePath));
            jo.put("body", b64);
            // /services/data/v20.0/sobjects/{module_name}/
            String sheme = "Attachment";
            String salesforceParam = String.format("%s%s/", SALESFORCE_CRM_URL,
                    sheme);
            Log.d(LOG_TAG, "attachFiles " + filePath);
            String[] sr = salesforceRequest(context, salesforceParam, 3,
                    jo.toString(), true);
            if (sr == null) return "";
            int code = Utils.strToInt(sr[0], 0);
            String cv = sr[1];
            // After a 201 with success, the attachment URL is built and appended to the parent
            // Task's Description through updateCall; paths containing "_note" are labelled as a
            // voice note, the others as a call record.
            if(code == HttpURLConnection.HTTP_CREATED) {
                JSONObject jsonObject = new JSONObject(cv);
                boolean is = jsonObject.getBoolean("success");
                if (is) {
                    String t = jsonObject.getString("id");
                    t = getSalesForceCrmApiSaveUrl(CrmData.getCrmUrl(), t);
                    String callRecSubj = context.getString(R.string.fn_record_call_en);
                    updateCall(context, parentId, String.format("%s %s",
                            filePath.contains("_note") ?
                                    context.getString(R.string.fn_voice_note_en) :
                                    callRecSubj,
                            t));
                    Log.d(LOG_TAG, "attachFiles: " + t);
                    return t;
                }
            }
        }catch (Exception e) {
            Log.e(LOG_TAG, String.format("attachFiles E: %s", e.getMessage()));
        }
        return "";
    }

    /**
     * Reads only the Task's Description and returns {"Description": old + " " + updText}, ready
     * for the PATCH in updateCall. A non-200 reply or a parse error gives an empty object; only a
     * failed request gives null.
     */
    private JSONObject getTaskFromSalesforceCrmById(Context context, String id, String updText)
            throws JSONException {
        String salesforceParam = String.format("%stask/%s" +
                                               "?fields=Description",
                SALESFORCE_CRM_URL, id);
        Log.d(LOG_TAG, "getTaskById " + id);
        String[] sr = salesforceRequest(context, salesforceParam, 1, "", true);
        if (sr == null) return null;
        String cv = sr[1];
        int code = Utils.strToInt(sr[0], 0);
        JSONObject jo = new JSONObject();
        if(code == HttpURLConnection.HTTP_OK) {
            try {
                JSONObject ans = new JSONObject(cv);
                String desc = ans.getString("Description");
                desc += " " + updText;
                jo.put("Description", desc);
            } catch (Exception e) {
                Log.e(LOG_TAG, "getTaskById E: " + e.getMessage());
            }
        }
        return jo;
    }

    public boolean updateCall(Context context, String id,
                              String updText) throws JSONException {
        // Two requests in order: read the current description, then write it back with the text
        // appended. An empty object from the read is still sent.
        JSONObject joUpd = getTaskFromSalesforceCrmById(context, id, updText);
        if(joUpd == null) return false;
        Log.d(LOG_TAG, "updateCall");
        // The _HttpMethod=PATCH query parameter is Salesforce's override for clients that cannot
        // send PATCH; success is signalled only by 204 No Content.
        String salesforceParam = String.format("%stask/" + id+"?_HttpMethod=PATCH",
                SALESFORCE_CRM_URL);
        String[] sr = salesforceRequest(context, salesforceParam,
                3, joUpd.toString(), true);
        if (sr == null) return false;
        String cv = sr[1];
        int code = Utils.strToInt(sr[0], 0);
        return code == HttpURLConnection.HTTP_NO_CONTENT ? true : false;
    }

    /**
     * Trims the base URL and adds a slash when it lacks one. Both "U" and "U/" joined with
     * "services/x" give "U/services/x". An empty base gives "".
     */
    public String getSalesForceCrmApiSaveUrl(String url, String append) {
        String restUrl = url.trim();
        if (TextUtils.isEmpty(restUrl)) {
            return "";
        }
        String restUrl1 = restUrl.substring(restUrl.length() - 1);
        String restServicesUrl =
                (!restUrl1.equals("/")) ? restUrl + "/" : restUrl;
        String url1 = restServicesUrl + append;
        return url1;
    }

    /**
     * Creates an Event whose start and end are each a date plus a half-hour slot index. The
     * optional reminder is counted back from the start by the minute value of the chosen reminder
     * entry. It returns true only when Salesforce reports success.
     */
    private boolean sendEventToSalesForceCrm(Context context, JSONObject jo,
                                             ContactInfo cinf) throws Exception {
        JSONObject joReq = new JSONObject();
        String entName = "cr_event";
        try {
            String cv = null;
            int conType = getAccountType(cinf);
            if (2 != conType) {
                joReq.put("WhoId", cinf.crmId);    // one for contact or lead
            }
            JSONObject joItem = jo.getJSONObject("comments");
            String cv1 = joItem.optString("value");
            if(!TextUtils.isEmpty(cv1)){
                joReq.put("Description", cv1);
            }
            joItem = jo.getJSONObject("subject");
            joReq.put("Subject",joItem.optString("value"));
            String formatSalesForce = "yyyy-MM-dd HH:mm:ss";
            Calendar cal = Calendar.getInstance();
            SimpleDateFormat jsonSDF = new SimpleDateFormat(formatSalesForce);

            joItem = jo.getJSONObject("start_date");
            long dv = joItem.optLong("value");
            // -1 means "now", the default when the user never touched the date picker.
            if(dv == -1) dv = cal.getTimeInMillis();
            joItem = jo.getJSONObject("time_spinner");
            int offVal = joItem.optInt("value", 0);
            // A time slot index times 30 is passed as minutes. For example, index 20 passes 600
            // minutes (10:00). The result is formatted in UTC so the server receives an
            // unambiguous time.
            long dt = DateTimeUtils.convertTrimLocaleDateToUTC(dv, 0, offVal * 30, 0);
            jsonSDF.setTimeZone(TimeZone.getTimeZone("UTC"));
            String val = jsonSDF.format(new Date(dt)).replaceAll("[\\s]", "T");
            joReq.put("StartDateTime", val);

            joItem = jo.getJSONObject("end_date");
            dv = joItem.optLong("value");
            if(dv == -1) dv = cal.getTimeInMillis();
            joItem = jo.getJSONObject("time_end_spinner");
            offVal = joItem.optInt("value", 0);
            long endDt = DateTimeUtils.convertTrimLocaleDateToUTC(dv, 0, offVal * 30, 0);
            jsonSDF.setTimeZone(TimeZone.getTimeZone("UTC"));
            val = jsonSDF.format(new Date(endDt)).replaceAll("[\\s]", "T");
            joReq.put("EndDateTime", val);

            // add reminder, counted back from the start time
            boolean isReminder = jo.getJSONObject("rem_event_chb").optBoolean("value", false);
            if(isReminder){
                cal = Calendar.getInstance();
                dv = cal.getTimeInMillis();
                // The reminder index defaults to 3 and picks a minute count from
                // salesforce_spinner_val_array. The display array set in afterConfigureInflateView
                // must list its entries in the same order.
                joItem = jo.getJSONObject("reminder2");
                offVal = joItem.optInt("value", 3);
                String min = context.getResources().getStringArray(R.array.salesforce_spinner_val_array)[offVal];
                long rmln = Integer.parseInt(min);
                // Example: an entry of "15" gives 15 * 60 * 1000 = 900000 ms before the start
                // time.
                long reminderDt = dt - rmln * 60 * 1000;
                jsonSDF = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                jsonSDF.setTimeZone(TimeZone.getTimeZone("UTC"));
                val = jsonSDF.format(new Date(reminderDt)).replaceAll("[\\s]", "T");
                joReq.put("ReminderDateTime", val);
                joReq.put("IsReminderSet", true);
            }

            // /services/data/v20.0/sobjects/{module_name}/
            String salesforceParam = String.format("%s%s/", SALESFORCE_CRM_URL,
                    "event");
            Log.d(LOG_TAG, "sendEvent jo: " + joReq.toString());
            String[] sr = salesforceRequest(context, salesforceParam, 3, joReq.toString(), true);
            cv = sr[1];
            int code = Utils.strToInt(sr[0], 0);
            if(code == HttpURLConnection.HTTP_CREATED) {
                JSONObject jsonObject = new JSONObject(cv);
                boolean is = jsonObject.getBoolean("success");
                if(is) {
                    CallDetails.event(cinf.callHistoryId, entName, 1, cinf.crmId, joReq.toString());
                    return true;
                } else {
                JSONObject jsonError = jsonObject.getJSONObject("error");
                String errMess = jsonError.getString("message");
                ErrorLog.set(code, jsonError.getString("code"), errMess);
                }
            } else {
                // Error replies are an array; the first element's errorCode and message are stored
                // for the caller.
                JSONArray ans = new JSONArray(cv);
                if(ans.length() > 0) {
                    JSONObject bb = ans.getJSONObject(0);
                    String errMess = bb.getString("message");
                    ErrorLog.set(code, bb.getString("errorCode"), errMess);
                }
            }
        }catch(Exception e) {
            Log.e(LOG_TAG, "sendEvent E123: " + e.getMessage());
        }catch(Throwable e) {
            CallDetails.event(cinf.callHistoryId, entName, -1,
                    cinf.crmId, joReq.toString());
            throw e;
        }
        CallDetails.event(cinf.callHistoryId, entName, -1,
                cinf.crmId, joReq.toString());
        return false;
    }

    /**
     * Creates an Opportunity from the deal form: Name from "title" (which saveDataToJson fills
     * with the subject), Probability and Amount as entered, picklists for Type, StageName and
     * LeadSource, and CloseDate from due_date. It returns true only on success.
     */
    private boolean sendDealToSalesForceCrm(Context context, JSONObject jo,
                                             ContactInfo cinf) throws Exception {
        JSONObject joReq = new JSONObject();
        String entName = "cr_deal";
        try {
            // Thrown so that a null form reaches the common failure path and is recorded as a
            // failed deal.
            if(jo == null) throw new Exception("empty jo");
            String cv = null;
            JSONObject joItem = jo.getJSONObject("description");
            String cv1 = joItem.optString("value");
            if(!TextUtils.isEmpty(cv1)){
                joReq.put("Description", cv1);
            }
            joItem = jo.getJSONObject("title");
            joReq.put("Name",joItem.optString("value"));
            joItem = jo.getJSONObject("probability");
            joReq.put("Probability",joItem.optString("value"));
            joItem = jo.getJSONObject("amount");
            joReq.put("Amount",joItem.optString("value"));
            JSONObject joPickJson = jo.getJSONObject("type");
            String valPick = getValueFromConfigSpinner(joPickJson);
            if (!TextUtils.isEmpty(valPick)) {joReq.put("Type", valPick);}
            joPickJson = jo.getJSONObject("stage");
            valPick = getValueFromConfigSpinner(joPickJson);
            if (!TextUtils.isEmpty(valPick)) {joReq.put("StageName", valPick);}
            joPickJson = jo.getJSONObject("lead");
            valPick = getValueFromConfigSpinner(joPickJson);
            if (!TextUtils.isEmpty(valPick)) {joReq.put("LeadSource", valPick);}

            joItem = jo.getJSONObject("due_date");
            long dueDt = joItem.optLong("value");
            // -2 (no date) leaves CloseDate out; saveDataToJson refuses to save a deal with -2, so
            // a date is normally present.
            if (dueDt != -2) {
                if (dueDt == -1) dueDt = Calendar.getInstance().getTimeInMillis();
                SimpleDateFormat jsonSDF = new SimpleDateFormat("yyyy-MM-dd");
                String val = jsonSDF.format(new Date(dueDt));
                val = val.replaceAll("(\\s\\S+)$", "");
                joReq.put("CloseDate", val);
            }

            String salesforceParam = String.format("%s%s/", SALESFORCE_CRM_URL,
                    "Opportunity");
            Log.d(LOG_TAG, "sendDeal jo: " + joReq.toString());
            String[] sr = salesforceRequest(context, salesforceParam, 3, joReq.toString(), true);
            cv = sr[1];
            int code = Utils.strToInt(sr[0], 0);
            if(code == HttpURLConnection.HTTP_CREATED) {
                JSONObject jsonObject = new JSONObject(cv);
                boolean is = jsonObject.getBoolean("success");
                if (is) {
                    CallDetails.event(cinf.callHistoryId, entName, 1, cinf.crmId, joReq.toString());
                    return true;
                }
                JSONObject jsonError = jsonObject.getJSONObject("error");
                String errMess = jsonError.getString("message");
                ErrorLog.set(code, jsonError.getString("code"), errMess);
            } else {
                JSONArray ans = new JSONArray(cv);
                if(ans.length() > 0) {
                    JSONObject bb = ans.getJSONObject(0);
                    String errMess = bb.getString("message");
                    String errCode = bb.getString("errorCode");
                    ErrorLog.set(code, errCode, errMess);
                    Log.e(LOG_TAG, "sendDeal Error code: " + errCode + "; message: " + errMess);
                }
            }
        }catch(Exception e) {
            Log.e(LOG_TAG, "sendDeal E0: " + e.getMessage());
        }catch(Throwable e) {
            CallDetails.event(cinf.callHistoryId, entName, -1,
                    cinf.crmId, joReq.toString());
            throw e;
        }
        CallDetails.event(cinf.callHistoryId, entName, -1,
                cinf.crmId, joReq.toString());
        return false;
    }

    /**
     * Creates the record type given by getAccountType: 0 a Lead, 1 a Contact, 2 an Account. On
     * success it returns {"name", "id"} as a JSON string; on failure the account case returns null
     * and the others "".
     */
    private String createContactInSalesForceCrm(Context context, ContactInfo cinf)
            throws Exception {
        JSONObject joReqAf = null;
        String moduleNme = "lead", trId = "";
        int conType = getAccountType(cinf);
        switch(conType){
            case 0: moduleNme = "lead"; break;
            case 1: moduleNme = "contact";break;
            case 2: {   // add account
                String acId = salesForceAddAccount(context, "", cinf);
                JSONObject joFinAc = null;
                // Status 1 for a created account, -1 otherwise; the event stores the company name
                // and the id, which is empty or null on failure.
                int st_acc = TextUtils.isEmpty(acId) ? -1 : 1;
                if(st_acc == 1) {
                    joFinAc = new JSONObject();
                    joFinAc.put("name", cinf.company);
                    joFinAc.put("id", acId);
                }
                CallDetails.event(cinf.callHistoryId, "cr_account", st_acc, cinf.company, acId);
                return st_acc == 1 ? joFinAc.toString() : null;
            }
        }

        String fName = cinf.firstName;
        String lName = cinf.lastName;
        // LastName must be filled, so a lone first name moves into it: first "Ann", last "" gives
        // FirstName "" and LastName "Ann".
        if(TextUtils.isEmpty(lName)){
            lName = fName;
            fName = "";
        }
        String fullName = (fName + " " + lName).trim();
        String entName = "cr_contact";
        JSONObject joReq = new JSONObject();
        joReq.put("FirstName", fName);
        joReq.put("LastName", lName);
        joReq.put("MobilePhone", cinf.number);
        joReq.put("Title", cinf.title);
        joReq.put("Description", cinf.description);
        if(conType == 0) {          // leads
            entName = "cr_lead";
            // A lead also needs Company; when the contact has none, the person's full name is
            // used.
            if(TextUtils.isEmpty(fullName)) {
                ErrorLog.set(0, Utils.getLastNameRequied(), "");
                Log.e(LOG_TAG, "CrContact L_NAME empty");
                return "";
            }
            String company = cinf.company;
            if(TextUtils.isEmpty(company)) {
                company = fullName;
            }
            joReq.put("Company", company);
        }
        if(conType == 1) {          // contacts
            if(TextUtils.isEmpty(fullName)) {
                ErrorLog.set(0, Utils.getLastNameRequied(), "");
                Log.e(LOG_TAG, "CrContact c L_NAME empty");
                return "";
            }
            // A contact is linked to an account found by exact name, or created when none is
            // found; if both fail, the contact is created without the link.
            if (!TextUtils.isEmpty(cinf.company)) {
                String sRd = salesForceGetAccountId(context, cinf.company.trim());
                if (!TextUtils.isEmpty(sRd)) {
                    joReq.put("accountid", sRd);
                }
            }
        }

        // /services/data/v20.0/sobjects/{module_name}/
        String salesforceParam = String.format("%s%s/", SALESFORCE_CRM_URL,
                moduleNme);
        // Any rejected-field retries happen inside performContactRequest; an empty or null id
        // means the create failed.
        trId = performContactRequest(context, cinf, salesforceParam, joReq);
        int st_acc = TextUtils.isEmpty(trId) ? -1 : 1;
        if(st_acc == 1) {
            joReqAf = new JSONObject();
            joReqAf.put("name", fullName);
            joReqAf.put("id", trId);
        }
        CallDetails.event(cinf.callHistoryId, entName, st_acc, joReq.toString(), trId);
        return joReqAf == null ? "" : joReqAf.toString();
    }

    /**
     * Sends the create and returns the new id, or null on failure. When the reply is 201 with
     * success=false and code INVALID_FIELD, the named field is dropped and the request is sent
     * again. MobilePhone is instead renamed to Phone, keeping the number.
     */
    String performContactRequest(Context context, ContactInfo cinf,
                                 String salesforceParam, JSONObject joReq) {
        Log.d(LOG_TAG, "performCrContact jo: " + joReq.toString());
        String[] sr = salesforceRequest(context, salesforceParam, 3,
                joReq.toString(), true);
        if (sr == null) return null;
        String cv = sr[1];
        int code = Utils.strToInt(sr[0], 0);
        try {
            if (code == HttpURLConnection.HTTP_CREATED) {
                if (TextUtils.isEmpty(cv)) return null;
                JSONObject jsonObject = new JSONObject(cv);
                boolean is = jsonObject.getBoolean("success");
                if (!is) {
                    JSONObject in = jsonObject.getJSONObject("error");
                    String errMess = in.getString("message");
                    String errCode = in.getString("code");
                    ErrorLog.set(code, errCode, errMess);
                    if("INVALID_FIELD".equalsIgnoreCase(errCode)){
                        // the rejected field name is quoted in the message; drop it and retry
                        String field = errMess.substring(errMess.indexOf(" '") + 2,
                                errMess.indexOf("' "));
                        if("MobilePhone".equals(field)) {
                            String mobile = joReq.getString("MobilePhone");
                            if(!TextUtils.isEmpty(mobile)) {
                                joReq.remove(field);
                                joReq.put("Phone", mobile);
                            }
                        } else {
                            joReq.remove(field);
                        }
                        return performContactRequest(context, cinf, salesforceParam, joReq);
                    }
                    return null;
                }
                return jsonObject.getString("id");
            } else {
                JSONArray ans = new JSONArray(cv);
                if(ans.length() > 0) {
                    JSONObject bb = ans.getJSONObject(0);
                    String errMess = bb.getString("message");
                    ErrorLog.set(code, bb.getString("errorCode"), errMess);
                }
            }
        } catch (Exception e) {
            Log.e(LOG_TAG, "performCrContact E: " + e.getMessage());
        }
        return null;
    }

    /**
     * Returns an account id found by exact name, or one newly created under that name when the
     * search finds nothing or fails. Returns "" for a blank name and null if an exception escapes.
     */
    private String salesForceGetAccountId(Context context, String acc){
        String accId  = "";
        if(TextUtils.isEmpty(acc.trim()))return accId;
        try {
            accId = searchSalesForceAccountId(context, acc);
            if(!TextUtils.isEmpty(accId)){
                Log.d(LOG_TAG, String.format("getAccountId found Id: %s", accId));
                return accId;
            } else {
                // create new
                return salesForceAddAccount(context, acc, null);
            }
        }catch(Exception e){
            Log.e(LOG_TAG, "getAccountId E: " + e.getMessage());
        }
        return null;
    }

    /**
     * With a null cinfo only the name is sent. Otherwise the account takes the company, or the
     * phone number when the company is empty, plus Phone and Description when present. Returns the
     * new id, "" when the request failed, and null for other failures.
     */
    private String salesForceAddAccount(Context context, String acc, ContactInfo cinfo){
        try{
            String mod = "account";
            JSONObject jo = new JSONObject();
            if (cinfo == null) {
                jo.put("name", acc);
            } else {
                String cs = cinfo.company;
                if (TextUtils.isEmpty(cs)) cs = cinfo.number;
                jo.put("Name", cs);
                if (!TextUtils.isEmpty(cinfo.number)) {
                    jo.put("Phone", cinfo.number);
                }
                if (!TextUtils.isEmpty(cinfo.description)) {
                    jo.put("Description", cinfo.description);
                }
            }
            // /services/data/v20.0/sobjects/{module_name}/
            String salesforceParam = String.format("%s%s/", SALESFORCE_CRM_URL,
                    mod);
            Log.d(LOG_TAG, "addAccount jo: " + jo.toString());
            String[] sr = salesforceRequest(context, salesforceParam, 3, jo.toString(), true);
            if(sr == null) return "";
            String cv = sr[1];
            int code = Utils.strToInt(sr[0], 0);
            if(code == HttpURLConnection.HTTP_CREATED) {
                JSONObject jsonObject = new JSONObject(cv);
                if(jsonObject.optBoolean("success")) {
                    return jsonObject.getString("id");
                }
            }
        } catch (Exception e) {
            Log.e(LOG_TAG, String.format("addAccount E: %s", e.getMessage()));
        }
        return null;
    }

    private String searchSalesForceAccountId(Context context, String acc){
        try {
            String company = corectionStringForSearch(acc);
            // The escaped name goes inside the SOSL braces and only Name fields are searched,
            // returning Account id and Name.
            String query = "FIND {" + company + "} IN Name Fields RETURNING account(id,Name)";
            JSONArray ja = new JSONArray();
            JSONObject jo = new JSONObject();
            jo.put("value", query);
            jo.put("key", "q");
            // Wrapped with isParam so salesforceRequest sends the query as the "q" parameter
            // instead of a JSON body.
            ja.put(0, jo);
            JSONObject joP = new JSONObject();
            joP.put("isParam", true);
            joP.put("params", ja);
            Log.d(LOG_TAG, "searchAccountId "
                    + " company: " + company);
            String salesforceParam = SALESFORCE_CRM_SEARCH_URL;
            String[] sr = salesforceRequest(context, salesforceParam, 1, joP.toString(), true);
            if (sr == null) return "";
            // The v20.0 search reply is parsed as an array of records. The first record whose Name
            // equals the unescaped input, ignoring case, wins; no match gives "" and a non-200
            // reply gives null.
            if ("200".equalsIgnoreCase(sr[0])) {
                JSONArray jaRes = new JSONArray(sr[1]);
                if(jaRes.length() == 0)return "";
                for(int i = 0; i < jaRes.length(); i++){
                    JSONObject joItem = (JSONObject) jaRes.get(i);
                    if(acc.equalsIgnoreCase(joItem.getString("Name"))) {
                        return joItem.optString("Id");
                    }
                }
                return "";
            } else {
                return null;
            }
        }catch(Exception e){
            Log.e(LOG_TAG, String.format("searchAccountId E: %s", e.getMessage()));
        }
        return null;
    }

    private JSONArray getContactFromSalesForceCrmByPhone(Context context,
                                                                String num, boolean lead)
            throws Exception {
        // Fewer than three characters after trimming shows a toast and returns null without a
        // request.
        if(num.trim().length() < 3) {
            showToastMessage(context, context.getString(R.string.min_lenght_search));
            return null;
        }
        // digits only, used for the retry without leads
        String phoneDb = num.trim().replaceAll("[^\\d]", "");
        // Searches Phone fields and returns Contact, optional Lead and Account records with Id,
        // Name and Phone.
        String query = "FIND {" + corectionStringForSearch(num)
                + "} IN Phone Fields RETURNING Contact(Id,Name,Phone)";
        if(lead)
            query += ", Lead(Id,Name,Phone)";
        query += ", Account(Id,Name,Phone)";
        JSONArray ja = new JSONArray();
        JSONObject jo = new JSONObject();
        jo.put("value", query);
        jo.put("key", "q");
        ja.put(0, jo);
        JSONObject joP = new JSONObject();
        joP.put("isParam", true);
        joP.put("params", ja);
        Log.d(LOG_TAG, "getContactByPhone jo: " + joP.toString());
        String salesforceParam = SALESFORCE_CRM_SEARCH_URL;
        String[] sr = salesforceRequest(context, salesforceParam, 1, joP.toString(), true);
        if (sr == null) return null;
        String cv = sr[1];
        int code = Utils.strToInt(sr[0], 0);
        if(code == HttpURLConnection.HTTP_OK) {
            return new JSONArray(cv);
        }
        // An org without the Lead object answers 400 with that text; the search is then repeated
        // once without leads, using the digits-only number.
        if(code == HttpURLConnection.HTTP_BAD_REQUEST && lead
                && cv.contains("type 'lead' is not supported")){
            return getContactFromSalesForceCrmByPhone(context,phoneDb, false);
        }
        return null;
    }

    /**
     * Name search over all fields that returns Contacts, optional Leads and Accounts. It shares
     * the three-character minimum and the lead fallback with the phone search, but builds the URL
     * itself.
     */
    private JSONArray getContactFromSalesForceCrmByNameAndPhone(Context context, String pName, boolean lead) throws Exception {
        if (pName.trim().length() < 3) {
            showToastMessage(context, context.getString(R.string.min_lenght_search));
            return null;
        }
        String acToken = CrmData.getCrmKey();
        String mint = CrmData.getCrmUrl();
        // The SOSL text is put straight into the URL: %7B and %7D are the braces, and the escaped
        // term is URL-encoded, so "Ann Lee" appears as "Ann+Lee".
        String salesforceParam =
                SALESFORCE_CRM_SEARCH_URL
                        + "?q=FIND+%7B"
                        + URLEncoder.encode(corectionStringForSearch(pName), "UTF-8")
                        + "%7D+RETURNING+contact(id,Name,Phone,MobilePhone)";
        if (lead) {
            salesforceParam += ",+lead(id,Name,Phone,MobilePhone)";
        }
        salesforceParam += ",+account(id,Name,Phone)";
        Log.d(LOG_TAG, "getContactByNameAndPhone");
        // A null request body means no parameters or JSON are added; the query is carried entirely
        // in the URL.
        String[] sr = salesforceRequest(context, salesforceParam, 1, null, true);
        if(sr == null) return null;

        if("200".equals(sr[0])){
            return new JSONArray(sr[1]);
        }

        // Retries once without the Lead clause, keeping the original name.
        if("400".equals(sr[0]) && lead && sr[1].contains("type 'lead' is not supported")){
            return getContactFromSalesForceCrmByNameAndPhone(context, pName, false);
        }
        return null;
    }

    /**
     * Fetches each {Id, Type} entry by id. Type "0" is a Lead, "2" an Account and anything else a
     * Contact. Accounts request Id, Name and Phone; the others also request MobilePhone.
     */
    private JSONArray getContactFromSalesforceCrmById(Context context, JSONArray jaFull)
            throws JSONException{
        JSONArray jaFinish = new JSONArray();
        int inSize = jaFull.length();
        if(inSize == 0) return null;
        for(int i = 0; i < inSize; i++) {
            // each for one
            String id = jaFull.getJSONObject(i).getString("Id");
            String type = jaFull.getJSONObject(i).getString("Type");
            String typeName = "Contact";
            if(type.equalsIgnoreCase("0")){
                typeName = "Lead";
            }
            String params = "Id,Name,Phone,MobilePhone";
            if(type.equalsIgnoreCase("2")){
                params = "Id,Name,Phone";
                typeName = "Account";
            }
            // These reads use the v36.0 sobject path with a fields list, e.g.
            // ".../sobjects/Lead/<id>?fields=Id,Name,Phone,MobilePhone".
            String salesforceParam = String.format("%s%s/%s" + "?fields=" + params,
                    SALESFORCE_CRM_SEARCH_BY_ID, typeName, id);
            Log.d(LOG_TAG, "getContactFromCrmById " + id);
            try {
                String[] sr = salesforceRequest(context, salesforceParam, 1, "", true);
                // A failed request aborts the whole lookup with null, while an entry whose reply
                // cannot be read is logged and skipped.
                if(sr == null) return null;
                String cv = sr[1];
                int code = Utils.strToInt(sr[0], 0);
                if (code == HttpURLConnection.HTTP_OK) {
                        JSONObject ans = new JSONObject(cv);
                        JSONObject one = new JSONObject();
                        ans.getString("Name");
                        one.put("Name", ans.getString("Name"));
                        if(!typeName.equalsIgnoreCase("Account"))
                            one.put("Phone", ans.getString("MobilePhone"));
                        else
                            one.put("Phone", ans.getString("Phone"));
                        one.put("Id", ans.getString("Id"));
                        one.put("attributes", ans.getJSONObject("attributes"));
                        // The record parsed from the reply is appended to the result in input
                        // order.
                        jaFinish.put(jaFinish.length(), ans);
                }
            } catch (Exception e) {
                Log.e(LOG_TAG, "getContactFromCrmById E: " + e.getMessage());
            }
        }
        // Null rather than an empty array when no record could be read.
        return jaFinish.length() > 0 ? jaFinish : null;
    }

    @Override
    public int getInflateResourceId(String type) {
        if(type.equalsIgnoreCase("task")) {
            return R.layout.activity_edit_task_salesforce;
        } else if(type.equalsIgnoreCase("deal")) {
            return R.layout.activity_edit_deal_salesforce;
        }
        return R.layout.activity_edit_event_salesforce;
    }

    @Override
    public void afterConfigureInflateView() {
        // Runs after configureView has attached the listeners. The reminder checkbox is clicked
        // once so its listener always fires and sets the panel's visibility. It is clicked again
        // when the resulting state differs from the stored value, e.g. stored false and initially
        // unchecked gives checked, then unchecked.
        if ("task".equalsIgnoreCase(typeDataSend)) {
            View view = mainParentView.findViewById(R.id.remind_checkbox);
            String tag = ((CheckBox) view).getTag().toString();
            JSONObject jo = getItemConfigureJson(tag);
            boolean v = jo.optBoolean("value", false);
            view.performClick();
            if (((CheckBox) view).isChecked() != v) {
                view.performClick();
            }

            view = mainParentView.findViewById(R.id.due_date_text);
            tag = ((TextView) view).getTag().toString();
            jo = getItemConfigureJson(tag);
            long dt = jo.optLong("value", -2);
            // re-set the text so that text watchers update the clear icon
            TextView text = (TextView) view;
            // Setting a different text and then the original makes the due-date TextWatcher run,
            // so the clear icon matches the current text even if that text did not change.
            String cut = text.getText().toString();
            if(TextUtils.isEmpty(cut)) {
                text.setText("1");
            } else {
                text.setText("");
            }
            text.setText(cut);
        } else if("deal".equalsIgnoreCase(typeDataSend)){
            View view = mainParentView.findViewById(R.id.due_date_text);
            String tag = ((TextView) view).getTag().toString();
            JSONObject jo = getItemConfigureJson(tag);
            long dt = jo.optLong("value", -2);
            TextView text = (TextView) view;
            String cut = text.getText().toString();
            if (TextUtils.isEmpty(cut)) {
                text.setText("1");
            } else {
                text.setText("");
            }
            text.setText(cut);
        } else {
            // event
            View view = (View) mainParentView.findViewById(R.id.reminder2_spinner);
            String stime = ((Spinner) view).getTag().toString();
            JSONObject dateTimeJO = getItemConfigureJson(stime);
            Spinner dpTime = (Spinner) view;
            dpTime.setAdapter(new ArrayAdapter<>(context,
                    R.layout.spinner_row_ex2, R.id.spinner_srm_name,
                    context.getResources().getStringArray(R.array.salesforce_spinner_array)
            ));
            int adapterId = dateTimeJO.optInt("value", -1);
            if(adapterId > -1) {
                dpTime.setSelection(adapterId);
            }
            view = mainParentView.findViewById(R.id.remind_checkbox);
            String tag = ((CheckBox) view).getTag().toString();
            JSONObject jo = getItemConfigureJson(tag);
            boolean v = jo.optBoolean("value", false);
            view.performClick();
            if(((CheckBox)view).isChecked() != v) {
                view.performClick();
            }
            // start spinner
            Spinner spinner = (Spinner)mainParentView.findViewById(R.id.start_spinner);
            // Default start is the hour after now and default end two hours after now, applied
            // only when no value is stored.
            smartSetTimeSpinner(spinner, 1);
            // endspinner
            spinner = (Spinner)mainParentView.findViewById(R.id.end_spinner);
            smartSetTimeSpinner(spinner, 2);
            // start date
            TextView startDate = (TextView) mainParentView.findViewById(R.id.start_date_text);
            // Dates are filled the same way, so a default time that crosses midnight also moves
            // its date.
            smartSetBeginDate(startDate, 1);
            // end date
            startDate = (TextView) mainParentView.findViewById(R.id.end_date_text);
            smartSetBeginDate(startDate, 2);
            dateSetting("start_date", "", "end_date", "");
        }
    }

    /**
     * Only acts when the stored date is -1. It adds offpar hours to now; if that lands on another
     * calendar day, the shifted time is stored and shown. Example: at 23:30 with offpar 1 the date
     * becomes the next day. Otherwise the current time is stored.
     */
    private void smartSetBeginDate(TextView in, int offpar) {
        View view;
        JSONObject jo;
        view = in;
        jo = getItemConfigureJson(view.getTag().toString());
        long dt = jo.optLong("value", -1);
        if (dt == -1) {
            Calendar cal = Calendar.getInstance();
            dt = cal.getTimeInMillis();
            // hour offset
            dt += offpar * 3600000;
            SimpleDateFormat sdf = new SimpleDateFormat(getDateFormatDefault());
            // check date
            if(!sdf.format(dt).equalsIgnoreCase(sdf.format(cal.getTimeInMillis()))){
                setValue(view.getTag().toString(), dt);
                TextView text = (TextView) view;
                text.setText(convertDateTimeToString("date", dt));
            } else {
                // same on current
                setValue(view.getTag().toString(), cal.getTimeInMillis());
            }
        }
    }

    /**
     * With no stored index (-2), it selects the adapter entry "HH:00" for now plus offpar hours,
     * e.g. 14:20 with offpar 1 selects "15:00". It falls back to index 0 when the adapter has no
     * such string. The adapter must already be an ArrayAdapter of strings.
     */
    private void smartSetTimeSpinner(Spinner spinner, int offpar) {
        View view = spinner;
        String viewTag = view.getTag().toString();
        JSONObject jo = getItemConfigureJson(viewTag);
        Spinner sp = (Spinner)view;
        int pos = jo.optInt("value", -2);
        if (pos == -2) {
            // find current
            Calendar cal = Calendar.getInstance();
            long dt = cal.getTimeInMillis();
            // hour offset
            dt += offpar * 3600000;
            Log.e(LOG_TAG,
                    String.format("configureView; spinner - dt: %s ",
                            (new Date(dt)).toString()));
            SimpleDateFormat sdf = new SimpleDateFormat("HH:00");
            String fStr = sdf.format(dt);
            pos = ((ArrayAdapter<String>) sp.getAdapter()).getPosition(fStr);
            if (pos < 0) pos = 0;
        }
        // A stored index beyond the adapter's size is ignored, leaving the spinner's current
        // selection.
        if(pos < sp.getAdapter().getCount()){
            sp.setSelection(pos);
        }
    }

    @Override
    public void configureView(View view) {
        // The listeners below close over jo, the live config entry for the tag, so user changes
        // are written straight into the JSON the send methods read.
        super.configureView(view);
        String tag = (String)view.getTag();
        if(TextUtils.isEmpty(tag)) return;
        JSONObject jo = getItemConfigureJson(tag);
        switch (tag.toLowerCase()){
            // The task reminder checkbox stores its state and shows or hides the reminder panel.
            case "rem_chb":
            {
                if(view instanceof CheckBox) {
                    final LinearLayout ll = (LinearLayout) mainParentView
                            .findViewById(R.id.remind_linearlayout);
                    ((CheckBox)view).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

                        @Override
                        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                            try {
                                jo.put("value", isChecked);
                                if(isChecked) ll.setVisibility(View.VISIBLE);
                                else ll.setVisibility(View.GONE);
                            } catch (Exception e) {
                                Log.e(LOG_TAG, String.format("configureView; setOnCheckedChangeListener - type: %s tag: %s",
                                        typeDataSend, tag));
                            }
                        }
                    });
                }
            }
            break;
            // The event reminder checkbox stores its state and shows or hides the reminder minutes
            // spinner.
            case "rem_event_chb":
            {
                if(view instanceof CheckBox) {
                    final Spinner sp = (Spinner) mainParentView.findViewById(R.id.reminder2_spinner);
                    ((CheckBox)view).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

                        @Override
                        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                            try {
                                jo.put("value", isChecked);
                                if(isChecked) sp.setVisibility(View.VISIBLE);
                                else sp.setVisibility(View.GONE);
                            } catch (Exception e) {
                                Log.e(LOG_TAG, String.format("configureView; setOnCheckedChangeListener - type: %s tag: %s",
                                        typeDataSend, tag));
                            }
                        }
                    });
                }
            }
            break;
            // The clear icon stores -2 in due_date, which means "no date" to the send methods and
            // to saveDataToJson. Emptying the text lets the due-date watcher hide the icon.
            case "duedate_clear":
            {
                if(view instanceof TextView) {
                    ((TextView)view).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            JSONObject jo = getItemConfigureJson("due_date");
                            if(jo == null) return;
                            TextView text = (TextView) mainParentView.findViewById(R.id.due_date_text);
                            try {
                                jo.put("value", -2);
                                text.setText("");
                            } catch (Exception e) {}
                        }
                    });
                }
            }
            break;
            case "time_spinner":
            case "time_end_spinner":
            // These spinners list the day in 30-minute slots, so the selected index times 30 is
            // the minute offset used by the send methods; a stored index is restored when present.
            case "reminder":{
                String[] spinS = Utils.getTimeArrEvry30min();
                if (view instanceof Spinner) {
                    ArrayAdapter<String> adapter = new ArrayAdapter<String>(context,
                            R.layout.spinner_row_ex2, R.id.spinner_srm_name,spinS);
                    ((Spinner) view).setAdapter(adapter);
                    int adapterId = jo.optInt("value", -1);
                    if(adapterId > -1) {
                        ((Spinner) view).setSelection(adapterId);
                    }
                }
            }
            break;
            case "due_date":{
                if(view instanceof TextView) {
                    // Only task and deal forms have the clear icon; its visibility follows whether
                    // the date text is empty.
                    if("task".equalsIgnoreCase(typeDataSend)
                            || typeDataSend.equalsIgnoreCase("deal")){
                        final TextView tv_clear = (TextView) mainParentView.findViewById(R.id.clear_date_icon);
                        ((TextView) view).addTextChangedListener(new TextWatcher() {
                            @Override
                            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                            }

                            @Override
                            public void onTextChanged(CharSequence s, int start, int before, int count) {
                                if (s.length() != 0) {
                                    tv_clear.setVisibility(View.VISIBLE);
                                } else {
                                    tv_clear.setVisibility(View.INVISIBLE);
                                }
                            }

                            @Override
                            public void afterTextChanged(Editable s) {
                            }
                        });
                    }
                }
            }
            break;
            case "descr_icon_invis": {
                // Views with this tag are hidden but keep their place in the layout.
                view.setVisibility(View.INVISIBLE);
            }
            break;
            default:
                break;
        }
    }

    /**
     * Copies form values into the config JSON and returns false to block the save. The subject is
     * required for every type, a close date for deals, and for events the end must not come before
     * the start.
     */
    @Override
    public boolean saveDataToJson() {
        String viewTag;
        View view = mainParentView.findViewById(R.id.subject_edit);
        String subVal = ((EditText) view).getText().toString();
        if(TextUtils.isEmpty(subVal)) {
            String reqFormat = context.getString(R.string.field_required);
            String subject = context.getString(R.string.subject);
            Toast.makeText(context, String.format(reqFormat, subject), Toast.LENGTH_LONG).show();
            view.setFocusableInTouchMode(true);
            view.requestFocus();
            return false;
        }
        viewTag = ((EditText)view).getTag().toString();
        setValue(viewTag, subVal);
        viewTag = ((EditText)view).getTag().toString();
        setValue(viewTag, subVal);
        // The subject is also stored as "title", which sendDealToSalesForceCrm reads as the
        // Opportunity Name.
        setValue("title", subVal);
        view = mainParentView.findViewById(R.id.description_edit);
        String dscrVal = ((EditText)view).getText().toString();
        viewTag = ((EditText)view).getTag().toString();
        setValue(viewTag, dscrVal);

        view = mainParentView.findViewById(R.id.remind_checkbox);
        // reminder in task
        if(typeDataSend.equalsIgnoreCase("task")) {
            view = mainParentView.findViewById(R.id.status_spinner);
            viewTag = ((Spinner) view).getTag().toString();
            // Spinners are stored by position; the status text is also kept under "statusSpinner".
            setValue(viewTag, ((Spinner) view).getSelectedItemPosition());
            setValue("statusSpinner", ((Spinner) view).getSelectedItem().toString());

            view = mainParentView.findViewById(R.id.priority_spinner);
            viewTag = ((Spinner) view).getTag().toString();
            setValue(viewTag, ((Spinner) view).getSelectedItemPosition());

            view = mainParentView.findViewById(R.id.remind_checkbox);
            boolean v = ((CheckBox) view).isChecked();
            // The reminder slot is saved only while the reminder is checked, so an unchecked box
            // keeps the earlier stored index.
            if(v) {
                view = mainParentView.findViewById(R.id.reminder_spinner);
                viewTag = ((Spinner) view).getTag().toString();
                setValue(viewTag, ((Spinner) view).getSelectedItemPosition());
            }
            setValue("viewDateText", -1l);
        } else if(typeDataSend.equalsIgnoreCase("deal")) {
            view = mainParentView.findViewById(R.id.amount_edit);
            dscrVal = ((EditText) view).getText().toString();
            viewTag = ((EditText) view).getTag().toString();
            setValue(viewTag, dscrVal);
            view = mainParentView.findViewById(R.id.probability_edit);
            dscrVal = ((EditText) view).getText().toString();
            viewTag = ((EditText) view).getTag().toString();
            setValue(viewTag, dscrVal);
            view = mainParentView.findViewById(R.id.type_spinner);
            viewTag = ((Spinner) view).getTag().toString();
            setValue(viewTag, ((Spinner) view).getSelectedItemPosition());
            view = mainParentView.findViewById(R.id.lead_spinner);
            viewTag = ((Spinner) view).getTag().toString();
            setValue(viewTag, ((Spinner) view).getSelectedItemPosition());
            view = mainParentView.findViewById(R.id.stage_spinner);
            viewTag = ((Spinner) view).getTag().toString();
            setValue(viewTag, ((Spinner) view).getSelectedItemPosition());
            JSONObject temp = getItemConfigureJson("due_date");
            long dt = temp.optLong("value");
            // -2 means the close date was cleared; the deal cannot be saved without one.
            if (dt == -2) {
                String mess = String.format(context.getString(R.string.field_required),
                        context.getString(R.string.close_date));
                Toast.makeText(context, mess, Toast.LENGTH_LONG).show();
                return false;
            }
            setValue("viewDateText", dt);
        } else { // event
            view = mainParentView.findViewById(R.id.start_spinner);
            viewTag = ((Spinner) view).getTag().toString();
            setValue(viewTag, ((Spinner) view).getSelectedItemPosition());
            view = mainParentView.findViewById(R.id.end_spinner);
            viewTag = ((Spinner) view).getTag().toString();
            setValue(viewTag, ((Spinner) view).getSelectedItemPosition());
            // reminder
            view = mainParentView.findViewById(R.id.remind_checkbox);
            boolean v = ((CheckBox) view).isChecked();
            if(v) {
                view = mainParentView.findViewById(R.id.reminder2_spinner);
                viewTag = ((Spinner) view).getTag().toString();
                setValue(viewTag, ((Spinner) view).getSelectedItemPosition());
            }
            // Start and end use -1 for "now" both in storage and in the computation, with -2
            // mapped to -1 first.
            JSONObject jo = getItemConfigureJson("start_date");
            long dt = jo.optLong("value", -2);
            if(dt == -2) dt = -1;
            setValue("viewDateText", dt);
            // Computed the same way as sendEventToSalesForceCrm: date plus slot index times 30
            // minutes. With the same date, start index 18 passes 540 minutes and end index 17
            // passes 510, so the save is rejected.
            dt = DateTimeUtils.convertTrimLocaleDateToUTC((dt == -1 ||
                    dt == -2) ? Calendar.getInstance().getTimeInMillis() : dt, 0, getItemConfigureJson("time_spinner").
                    optInt("value", 0) * 30, 0);
            // main end date
            jo = getItemConfigureJson("end_date");
            long edt = jo.optLong("value", -2);
            if(edt == -2) edt = -1;
            setValue("viewEndDateText", edt);
            edt = DateTimeUtils.convertTrimLocaleDateToUTC((edt == -1 ||
                    edt == -2) ? Calendar.getInstance().getTimeInMillis() : edt, 0,
                    getItemConfigureJson("time_end_spinner").optInt("value", 0) * 30, 0);
            // Equal start and end are accepted; only an end strictly before the start is refused.
            if(edt < dt){
                Toast.makeText(context, R.string.error_duration_negative, Toast.LENGTH_LONG).show();
                return false;
            }
        }
        return true;
    }
}
