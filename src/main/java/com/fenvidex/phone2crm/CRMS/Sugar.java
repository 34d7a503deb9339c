/*
 * Connects the app to a CRM over its v4_1 REST endpoint and builds the Android forms used to edit
 * calls, tasks and events before they are sent. Each remote operation gets a session id through
 * loginCrm, which reuses the one cached in shared preferences unless a refresh is asked for. It
 * then posts a form-encoded method name with a JSON rest_data payload, mostly through
 * suiteRequest. suiteRequest retries once with a fresh login when the reply carries an
 * invalid-session text, swapping the old id for the new one, which is why some callers reread the
 * cached session afterwards. On the form side, configureView wires listeners,
 * afterConfigureInflateView seeds defaults, and saveDataToJson copies widget state into the
 * configure JSON that sendDataToCrm later reads.
 */
package com.fenvidex.phone2crm.CRMS;

import android.content.Context;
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
 * Each IBaseConfig override delegates to a private method further down; the form methods read
 * typeDataSend, mainParentView and context, which are not declared here and come from the
 * inherited configuration base.
 */
public class Sugar extends EntityBaseConfig implements IBaseConfig {
    private final String LOG_TAG = "Sugar";

    /**
     * Module names placed in the API payloads. Call sites map getAccountType differently:
     * sendCallToSuiteCrm, sendTaskToSuiteCrm and setRelationshipToEntry send 0 to Leads, 2 to
     * Accounts and any other value to Contacts, while createContactInSuiteCrm sends 1 to Contacts,
     * 2 to Accounts and any other value to Leads.
     */
    private final String ACCounts = "Accounts";
    private final String COntacts = "Contacts";
    private final String LEads = "Leads";

    /**
     * Shared-preferences key under which the last session id and its creation time are stored as
     * one JSON object; the instance setter, the static setter and getSessionFromSP all use it, so
     * every Sugar instance sees the same cached session.
     */
    private static final String GET_LAST_SESSION = "gtlstses23";


    public Sugar(Context context) {
        super(context);
        // The US-style defaults are set first and are replaced below only when the device language
        // is Japanese, where a 24-hour clock replaces the hh:mm a pattern.
        setDateFormat("MM/dd/yyyy");
        setTimeFormat("hh:mm a");

        if (Locale.getDefault().getLanguage().equalsIgnoreCase("ja")) {
            setDateFormat("yyyy年 MM月 dd日");
            setTimeFormat("HH時 mm分");
        }

    }

    @Override
    public void correctSaveSet(Context context) {
        Utils.corectSaveSets(context);
    }

    @Override
    public String crmLogin(Context con, String urlApi, String login, String pass, String url) throws Exception {
        // Always performs a fresh login (refrish true), trying the encrypted password first; the
        // url parameter is not used, urlApi serves as the server base, and the result is the
        // session id, or null or empty on failure.
        return loginCrm(con, login, pass, urlApi, true, true);
    }

    @Override
    public String sendDataAboutCallToCrm(Context con, ContactInfo ci) throws Exception {
        // A null form JSON tells sendCallToSuiteCrm to build the call from the ContactInfo alone,
        // log it as cr_call and upload any recorded audio; the new call id, or an empty string,
        // comes back.
        return sendCallToSuiteCrm(con, null, ci);
    }

    @Override
    public boolean sendDataToCrm(Context con, ContactInfo ci, JSONObject jo) throws Exception {

        boolean ret = false;
        // Clearing first means any ErrorLog entry present after this call was produced by this
        // send and not by an earlier one.
        ErrorLog.clear();

        if (jo == null) {
            Log.e(LOG_TAG, "sendDataToCrm: Empty JSON");
            ErrorLog.set(0, "Empty JSON", "", "");
            return false;
        }

        // optString yields an empty string when the key is absent, so a missing type and an empty
        // type are both rejected the same way.
        String tdl = jo.optString("typeDataSend");
        if (TextUtils.isEmpty(tdl)) {
            Log.e(LOG_TAG, "sendDataToCrm: Unkn TypeDataSend");
            ErrorLog.set(0, "Unkn TypeDataSend", "", "");
            return false;
        }

        // Events are not sent to this CRM: the event case, like any unknown type, returns false
        // without recording an ErrorLog entry.
        switch (tdl) {
            case "event":
                break;
            case "task":
                ret = sendTaskToSuiteCrm(con, jo, ci);
                break;
            case "call":
                // A call counts as sent when a non-empty record id comes back; the id itself is
                // not passed on from here.
                String newID = sendCallToSuiteCrm(con, jo, ci);
                return !TextUtils.isEmpty(newID);
            default:
                break;
        }
        return ret;
    }

    @Override
    public JSONArray searchObjectID(Context con, JSONArray ja) throws Exception {
        return getObjectById(con, ja);
    }

    @Override
    public boolean updateDataAboutCallToCrm(Context con, String id, String txt) throws Exception {
        // Appends txt to the existing call description rather than replacing it; see
        // modifyCallDescrById for how the two texts are joined.
        return modifyCallDescrById(con, id, txt);
    }

    @Override
    public String createContactInCrm(Context con, ContactInfo ci) throws Exception {
        // Returns a JSON string holding the created record's display name and id, or null on any
        // failure.
        return createContactInSuiteCrm(con, ci);
    }

    @Override
    public JSONArray searchObjectEvent(Context con, String txt, boolean forceRefrish) throws Exception {
        // Returns null when no user is logged in, the same value that an empty or failed search
        // gives, so callers cannot tell these cases apart.
        if (CrmData.isLogged())
            return getContactFromSuiteCrmByNameAndPhone(con, txt);
        else
            return null;
    }

    /* Codes area */

    private String loginCrm(Context con, String login, String pass, String urlApi, boolean isEncripted,
                            boolean refrish) throws Exception {

        // Returns a session id, or null or empty when login fails. With refrish false a cached
        // session from getSessionFromSP is reused if present; otherwise a login request is posted,
        // and suiteGetSessionId parses a successful reply and caches the id. isEncripted selects
        // Utils.encryptor(pass) as the password; when that attempt yields no id the method calls
        // itself once with isEncripted false, so at most two login requests are made. Exceptions
        // are swallowed and give null.
        String securityKey = null;

        if (!refrish) { // check from SharedPref
            // getSessionFromSP returns null for a missing, malformed or expired entry, which falls
            // through to a real login request.
            String sss = getSessionFromSP();
            if (!TextUtils.isEmpty(sss)) return sss;
        }

        String psw = isEncripted ? Utils.encryptor(pass) : pass;

        JSONObject userAuth = new JSONObject();
        userAuth.put("user_name", login);
        userAuth.put("password", psw);

        JSONObject jo = new JSONObject();
        jo.put("user_auth", userAuth);
        jo.put("application", "application_name");

        // The caller's base address is extended with the REST path, then normalised by
        // Utils.validAndFixURL before the request is built.
        String url = getSuiteCrmApiUrl(urlApi);
        url = Utils.validAndFixURL(url);
        String dt = jo.toString();
        Log.d(LOG_TAG, "loginCrm url: " + url);


        RestClient client = new RestClient(url);
        // The login is form-encoded: the method name and formats travel as separate parameters,
        // and rest_data holds the serialised user_auth object with the application field.
        client.addHeader("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8");
        client.addParam("method", "login");
        client.addParam("input_type", "json");
        client.addParam("response_type", "json");
        client.addParam("rest_data", dt);
        client.setUsedSelfSignedCertificat(true);

        try {

            // The argument is a timeout value of the same kind that crmRequest passes through; the
            // other requests in this class use 1, 2 or 3.
            client.execute(2);

            String response = client.getResponse();
            int code = client.getResponseCode();
            Log.d(LOG_TAG, "loginCrm  code: " + code + "; resp: " + Utils.subStr(response, 10000, true));

            // Only 404 and 5xx codes record the unresolvable-host message; other non-200 codes
            // such as 401 return null with no ErrorLog entry, so the caller sees a bare failure.
            if (code != 200) {
                if (code == 404 || code >= 500) {
                    ErrorLog.set(code, con.getString(R.string.unable_resolve_host), "", "url");
                }
                return null;
            }

            // suiteGetSessionId returns an empty string on any parse failure, which is the signal
            // for the plain-password retry below.
            securityKey = suiteGetSessionId(response, true);
            // Worked case: the encrypted attempt comes back without an id, so the method recurses
            // with isEncripted false; that second call cannot recurse again, and its result,
            // success or not, is returned unchanged.
            if (TextUtils.isEmpty(securityKey) && isEncripted) {
                return loginCrm(con, login, pass, urlApi, false, true);
            }
            // Reached only on the plain-password attempt, since an empty result with encryption
            // returned above. If the reply has no name field, getString throws and the catch turns
            // the result into null; an empty id with any other name returns the empty string.
            if (TextUtils.isEmpty(securityKey) &&
                    new JSONObject(response).getString("name").equalsIgnoreCase("Invalid Login")) {
                ErrorLog.set(0, con.getString(R.string.sugar_invalid_login), "");
            }

        } catch (Exception e) {
            securityKey = null;
            Log.e(LOG_TAG, "loginCrm E: " + e.getMessage());

        }
        return securityKey;

    }

    /**
     * Looks up an Account whose name equals comp, ignoring case, and returns its id. An empty
     * string means the search ran and found no match; null means no login, a failed login, a
     * non-200 reply, a reply under 100 characters or an exception. getCompanyId treats both
     * results as not found.
     */
    private String seekCompanyId(Context con, String comp) {

        if (!CrmData.isLogged()) return null;

        try {
            // refrish false lets a cached session be reused when one is still valid, so no login
            // request is made in that case.
            String secId = loginCrm(con, CrmData.getCrmUserName(), CrmData.getCrmPassword(),
                    CrmData.getCrmUrl(), true, false);

            if (TextUtils.isEmpty(secId)) return null;
            String url = getSuiteCrmApiUrl(CrmData.getCrmUrl());

            // JSONObject.quote escapes comp and wraps it in quotes, so a name containing quotes or
            // backslashes still forms valid JSON; the session id is inserted as it is.
            String searchJSon = String.format("{\"session\":\"%s\",\"search_string\":%s,\"modules\":[\"Accounts\"],\"offset\":0,\"max_results\":100,\"id\":\"\",\"select_fields\":[\"id\",\"name\"],\"unified_search_only\":true,\"deleted\":\"FALSE\"}", secId, JSONObject.quote(comp));

            // This request carries its payload in the URL query rather than the body, which is why
            // the body argument passed to suiteRequest below is empty.
            String urlSrch = url + "?method=search_by_module&input_type=json&response_type=json&rest_data=" + URLEncoder.encode(searchJSon, "UTF-8");

            Log.d(LOG_TAG, "seekCompanyId company: " + comp);

            // The timeout value 1 is the smallest used in this class, the same one the contact
            // search uses.
            String[] resp = suiteRequest(con, 1, urlSrch, "", "");
            if (!"200".equals(resp[0])) return null;

            // A 200 reply shorter than 100 characters is treated as holding no records and gives
            // null, not the empty string.
            if (resp[1].length() < 100) return null;

            JSONObject jItem, joccounts;
            JSONArray jaccounts;


            JSONObject resultAccounts = new JSONObject(resp[1]);
            JSONArray jaccAr = resultAccounts.getJSONArray("entry_list");

            // Each entry_list element carries its own records array; only the Accounts module is
            // requested here.
            for (int ii = 0; ii < jaccAr.length(); ii++) {

                joccounts = jaccAr.getJSONObject(ii);

                jaccounts = joccounts.getJSONArray("records");
                // An element with no records ends the whole search with an empty string at once,
                // without looking at later elements.
                if (jaccounts.length() == 0) {
                    return "";
                }

                for (int jj = 0; jj < jaccounts.length(); jj++) {
                    jItem = jaccounts.getJSONObject(jj);

                    //name check
                    String tmp = suiteGetValueFromJson(jItem.optJSONObject("name"));

                    // Exact match after ignoring case: searching Blue Dock returns the id of a
                    // record named BLUE DOCK but skips Blue Dock Ltd, even if the search lists it.
                    if (!TextUtils.isEmpty(tmp) && tmp.equalsIgnoreCase(comp)) {
                        return suiteGetValueFromJson(jItem.optJSONObject("id"));
                    }
                }
            }
            return "";
        } catch (Exception e) {
            Log.e(LOG_TAG, String.format("seekCompanyId E: %s", e.getMessage()));
            return null;
        }
    }

    /**
     * Returns the id of an existing Account named comp, creating one when the lookup gives null or
     * an empty string, so a failed search also leads to a create attempt. The result is an empty
     * string for an empty name or an exception, and may be null when createAccount fails.
     */
    private String getCompanyId(Context con, String comp) {
        String rc = "";

        if (TextUtils.isEmpty(comp)) return rc;

        try {
            String _id = seekCompanyId(con, comp);
            if (TextUtils.isEmpty(_id)) {
                return createAccount(con, comp);
            }
            return _id;

        } catch (Exception e) {
            Log.e(LOG_TAG, "getCompanyId E: " + e.getMessage());
        }

        return rc;
    }

    /**
     * Pulls the session id from a login reply and the user id from name_value_list.user_id.value,
     * storing the latter through CrmData.setAccountParam; the session is cached in preferences
     * only after both reads succeed.
     */
    private String suiteGetSessionId(String strJso, boolean dbgOut) {
        String ID = "";

        JSONObject jso = null;
        try {

            jso = new JSONObject(strJso);
            ID = jso.getString("id");

            String uc = jso.getJSONObject("name_value_list").getJSONObject("user_id").getString("value");
            CrmData.setAccountParam("secret_key", "value", uc);
            Log.d(LOG_TAG, String.format("suiteGetSessionId USER_CURRENCY_ID: %s  SessionId - %s", uc, ID), 5);
            if (!TextUtils.isEmpty(ID)) setSessionToSP(ID);

        } catch (Exception e1) {

            // dbgOut only decides whether the parse failure is logged; loginCrm passes true.
            if (dbgOut) Log.e(LOG_TAG, "suiteGetSessionId E:" + e1.getMessage());
            else {
                try {
                    jso.optString("name");
                    jso.optString("description");
                } catch (Exception e) {
                    Log.e(LOG_TAG, "suiteGetSessionId E0:" + e1.getMessage());
                }
            }

            // ID was assigned before the user_id lookup, so a reply with an id but no user_id
            // would leave it set; resetting here makes every failure return an empty string.
            ID = "";
        }
        return ID;
    }

    /**
     * Fetches the account_id field of the lead or contact ci.crmId and returns it, or an empty
     * string when the request fails, the reply is not 200 or it has no entries.
     * setRelationshipToEntry calls it only for parents that are not Accounts.
     */
    private String getRelatedAccount(Context con, String secId, ContactInfo ci) {
        String rc = null;
        try {
            rc = "";
            // getAccountType 0 selects Leads and every other value Contacts; the ids are inserted
            // without JSON escaping, so they must not contain quotes.
            String dt = String.format("{\"session\":\"%s\",\"module_name\":\"%s\",\"id\":\"%s\",\"select_fields\":[\"account_name\",\"account_id\"],\"link_name_to_fields_array\":[]}",
                    secId, getAccountType(ci) == 0 ? LEads : COntacts, ci.crmId);

            String url = URLEncoder.encode(dt, "UTF-8");
            String url2 = getSuiteCrmApiUrl(CrmData.getCrmUrl());
            // Unlike the searches, this get_entry request carries its parameters in the POST body
            // through the body argument, with the endpoint URL left bare.
            String extraData = "method=get_entry&input_type=json&response_type=json&rest_data=" + url;
            Log.d(LOG_TAG, "getRelatedAccount");

            String[] res = suiteRequest(con, 3, url2, "", extraData);

            if (res != null) {
                try {
                    if ("200".equals(res[0])) {

                        JSONObject jr = new JSONObject(res[1]);
                        JSONArray jaSearchResult = jr.getJSONArray("entry_list");

                        // Only the first entry is read; an empty entry_list throws here, and the
                        // inner catch leaves rc as an empty string.
                        JSONObject joT = jaSearchResult.getJSONObject(0);
                        rc = getStringFromSearchJson(joT.getJSONObject("name_value_list"), "account_id");

                    }
                } catch (Exception e) {
                    Log.e(LOG_TAG, String.format("getRelatedAccount E1: %s", e.getMessage()));
                }
            }

        } catch (UnsupportedEncodingException e) {
            Log.e(LOG_TAG, String.format("getRelatedAccount E: %s", e.getMessage()));
        }
        return rc;
    }

    /**
     * Links the new call to its parent record and, for a lead or contact parent, also to that
     * person's account. The link field name is the lower-case module name. Failures are logged and
     * swallowed, so the caller's result is not changed by this step.
     */
    private void setRelationshipToEntry(Context con, String secId, String idCall, ContactInfo ci) {

        try {

            String opt = "contacts";
            switch (getAccountType(ci)) {
                case 0:
                    opt = "leads";
                    break;
                case 2:
                    opt = "accounts";
                    break;
            }
            // If the parent link fails, the account link is not attempted.
            if (!setRelationship(con, secId, idCall, opt, ci.crmId)) return;

            if (getAccountType(ci) != 2) {
                // A new lookup with refrish false returns the cached session, which the retry
                // inside setRelationship may have replaced, rather than reusing the secId
                // argument.
                secId = loginCrm(con, CrmData.getCrmUserName(), CrmData.getCrmPassword(),
                        CrmData.getCrmUrl(), true, false);
                if (TextUtils.isEmpty(secId)) return;
                String idAccaunt = getRelatedAccount(con, secId, ci);
                // The second link's result is ignored; an empty account id, as for a contact with
                // no account, skips it.
                if (!TextUtils.isEmpty(idAccaunt)) {
                    setRelationship(con, secId, idCall, "accounts", idAccaunt);
                }

            }

        } catch (Exception e) {
            Log.e(LOG_TAG, String.format("setRelationshipToEntry E: %s", e.getMessage()));
        }

    }

    /**
     * Adds one related id to the Calls record idCall through the link field opt. Success is judged
     * by HTTP 200 alone; the reply body is not examined. All four values are inserted into the
     * JSON by String.format without escaping.
     */
    private boolean setRelationship(Context con, String secId, String idCall, String opt, String id) throws UnsupportedEncodingException {
        String url = URLEncoder.encode(String.format("{\"session\":\"%s\",\"module\":\"Calls\",\"module_id\":\"%s\",\"link_field_name\":\"%s\",\"related_ids\":[\"%s\"],\"name_value_list\":[],\"delete\":0}", secId, idCall, opt, id), "UTF-8");

        String url2 = getSuiteCrmApiUrl(CrmData.getCrmUrl());
        String extraData = "method=set_relationship&input_type=json&response_type=json&rest_data=" + url;

        String[] res = suiteRequest(con, 3, url2, "", extraData);

        // A null from suiteRequest means the request threw before any reply arrived.
        if (res == null) return false;

        return "200".equals(res[0]);
    }

    /**
     * Creates a Calls record for ci and returns its id, or an empty string. With jo null the call
     * is built from ContactInfo fields, logged as cr_call, and recordings are attached afterwards;
     * with a form JSON the fields come from its configure items, the event is cr_add_call and a
     * reminder may be added. Both paths then log in, post set_entry, link the call through
     * setRelationshipToEntry and record the outcome with CallDetails.
     */
    private String sendCallToSuiteCrm(Context con, JSONObject jo, ContactInfo ci) throws Exception {
        String rc = "";
        Log.d(LOG_TAG, "sendCallToSuiteCrm jo = " + (jo != null ? jo.toString() : "null"));

        String dataKind = "cr_add_call";
        String objName = "";

        JSONObject joItems = new JSONObject();

        switch (getAccountType(ci)) {

            case 0:
                objName = LEads;
                break;
            case 2:
                objName = ACCounts;
                break;
            default:
                objName = COntacts;
                break;
        }

        String[] res = null;

        try {
            JSONArray reminder = null;
            boolean isReminderCall = false;
            // Dates go to the server in UTC as yyyy-MM-dd HH:mm:ss; without setTimeZone the
            // formatter would use the device zone.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            sdf.setTimeZone(TimeZone.getTimeZone("UTC"));

            JSONObject innerJo;
            if (jo == null) {
                dataKind = "cr_call";

                joItems.put("name", getDataSendTitle(con, "call", ci));
                if (!TextUtils.isEmpty(ci.description))
                    joItems.put("description", ci.description);

                // The converted duration is split at colons, and the first part is sent as hours
                // and the second as minutes; a result without a colon throws and ends in the
                // failure path.
                String[] stime = Utils.ConvertSecondToHHMMString((int) ci.duration).split(":");
                joItems.put("duration_hours", stime[0]);
                joItems.put("duration_minutes", stime[1]);
                // ci.date is used as epoch milliseconds for the call start.
                joItems.put("date_start", sdf.format(new Date(ci.date)));
                // directionType 1, 3 or 5 is sent as Inbound; any other value, for example 0 or 2,
                // as Outbound.
                joItems.put("direction", ci.directionType == 1 || ci.directionType == 3 || ci.directionType == 5 ? "Inbound" : "Outbound");
                joItems.put("status", "Held");

            } else {

                // Each form item is read with getJSONObject, so a missing item such as comments
                // throws and the whole send fails with an empty result.
                String tmp = jo.getJSONObject("comments").optString("value");
                if (!TextUtils.isEmpty(tmp)) joItems.put("description", tmp);

                tmp = jo.getJSONObject("subject").optString("value");
                joItems.put("name", tmp);

                // Spinner items pass through getValueFromConfigSpinner; when it yields empty text
                // the field is left out of the payload rather than sent empty.
                tmp = getValueFromConfigSpinner(jo.getJSONObject("status"));
                if (!TextUtils.isEmpty(tmp)) joItems.put("status", tmp);

                tmp = getValueFromConfigSpinner(jo.getJSONObject("direction"));
                if (!TextUtils.isEmpty(tmp)) joItems.put("direction", tmp);

                // The free-text hours are checked by parsing the trimmed text: 2 is sent as typed,
                // while an empty field or text such as abc becomes 00.
                String dur = jo.getJSONObject("duration").optString("value");
                if (TextUtils.isEmpty(dur)) {
                    dur = "00";
                } else try {
                    Integer.parseInt(dur.trim());
                } catch (Exception e) {
                    dur = "00";
                }

                joItems.put("duration_hours", dur);

                tmp = getValueFromConfigSpinner(jo.getJSONObject("duration_time"));
                if (!TextUtils.isEmpty(tmp)) joItems.put("duration_minutes", tmp);

                //date gmt
                long curTime = Calendar.getInstance().getTimeInMillis();
                // Missing start_date or start_time values, stored as -1, fall back to the current
                // moment before sumDateWithTimeToUTC joins the date part and the time part into
                // one instant.
                long dateTime = jo.getJSONObject("start_date").optLong("value", -1);
                if(dateTime == -1) dateTime = curTime;

                long timeTime = jo.getJSONObject("start_time").optLong("value", -1);
                if(timeTime == -1) timeTime = curTime;

                dateTime = DateTimeUtils.sumDateWithTimeToUTC(dateTime, timeTime,true);
                joItems.put("date_start", sdf.format(new Date(dateTime)));

                // The reminder block is built only when the rem_chb value is true; otherwise no
                // reminders_data parameter is sent.
                isReminderCall = jo.getJSONObject("rem_chb").optBoolean("value", false);
                if (isReminderCall) {
                    reminder = new JSONArray();

                    innerJo = new JSONObject();
                    innerJo.put("idx", 0);
                    innerJo.put("id", "");

                    innerJo.put("popup", jo.getJSONObject("rem_popup").optBoolean("value", false));
                    innerJo.put("email", jo.getJSONObject("rem_email").optBoolean("value", false));

                    // spinner_val_array supplies the values sent, indexed by the position the
                    // reminder spinners display from spinner_array, so the two arrays must keep
                    // the same order. An index at or past the end falls back to entry 0: with five
                    // entries, a stored 7 sends the first value.
                    String[] remInfo = con.getResources().getStringArray(R.array.spinner_val_array);
                    int val = jo.getJSONObject("reminder").optInt("value", 0);
                    innerJo.put("timer_popup", remInfo[val >= remInfo.length ? 0 : val]);

                    val = jo.getJSONObject("reminder2").optInt("value", 0);
                    innerJo.put("timer_email", remInfo[val >= remInfo.length ? 0 : val]);

                    // Invitees are the parent record and a Users entry whose id is
                    // CrmData.getCrmSecurityKey(), the same value sent below as assigned_user_id.
                    JSONObject invJo = new JSONObject();
                    invJo.put("id", "");
                    invJo.put("module", objName);
                    invJo.put("module_id", ci.crmId);

                    JSONArray invJA = new JSONArray();
                    invJA.put(invJo);
                    invJo = new JSONObject();
                    invJo.put("id", "");
                    invJo.put("module", "Users");
                    invJo.put("module_id", CrmData.getCrmSecurityKey());
                    invJA.put(invJA.length(), invJo);
                    innerJo.put("invitees", invJA);

                    reminder.put(innerJo);

                }

            }

            // Both paths set the parent here, after their own fields, so parent_type uses the same
            // module name as the reminder invitee.
            joItems.put("parent_type", objName);
            joItems.put("parent_id", ci.crmId);

            // login first
            String secId = loginCrm(con, CrmData.getCrmUserName(), CrmData.getCrmPassword(),
                    CrmData.getCrmUrl(), true, false);
            if (TextUtils.isEmpty(secId)) return "";

            joItems.put("assigned_user_id", CrmData.getCrmSecurityKey());

            JSONObject mainjo = new JSONObject();
            mainjo.put("session", secId);
            mainjo.put("module", "Calls");
            mainjo.put("name_value_list", joItems);

            String dt = mainjo.toString();
            String url2 = getSuiteCrmApiUrl(CrmData.getCrmUrl());
            String extraData = "method=set_entry&input_type=json&response_type=json&rest_data=" + URLEncoder.encode(dt, "UTF-8");
            // reminders_data is a separate form parameter beside rest_data and is URL-encoded on
            // its own.
            if (isReminderCall && reminder != null) {
                extraData += "&reminders_data=" + URLEncoder.encode(reminder.toString(), "UTF-8");
            }
            res = suiteRequest(con, 3, url2, "", extraData);

            // A null result from suiteRequest throws here and is handled by the catch, which
            // records a failure event with an empty detail.
            if ("200".equals(res[0])) {

                JSONObject jresp = new JSONObject(res[1]);
                rc = jresp.getString("id");
                // suiteRequest may have logged in again; the later requests take the new session
                secId = getSessionFromSP();
                setRelationshipToEntry(con, secId, rc, ci);
                // The success event is recorded before the attachments, so it stands even if an
                // upload later fails.
                CallDetails.event(ci.callHistoryId, dataKind, 1, ci.number, rc);

                // Recordings are uploaded only for automatically logged calls; a form-entered call
                // never carries them.
                if (jo == null) {
                    if (Utils.isFileExists(ci.voice_record_filename)) {
                        String ResCall = suiteAttachFile(con, secId, CrmData.getCrmSecurityKey(), url2, ci.voice_record_filename, "call record", rc);
                        // suiteAttachFile returns an empty string on any failure, so empty becomes
                        // -1 in the event; the event stores the parent ci.crmId, not the call id.
                        boolean result = TextUtils.isEmpty(ResCall);
                        CallDetails.event(ci.callHistoryId, "save_call_rec_crm", result ? -1 : 1, ci.voice_record_filename, ci.crmId);
                    }
                    if (Utils.isFileExists(ci.note_record_filename)) {
                        String ResCall = suiteAttachFile(con, secId, CrmData.getCrmSecurityKey(), url2, ci.note_record_filename, "voice note", rc);
                        boolean result = TextUtils.isEmpty(ResCall);
                        CallDetails.event(ci.callHistoryId, "save_voice_note_crm", result ? -1 : 1, ci.note_record_filename, ci.crmId);
                    }
                }

                return rc;
            }

        } catch (Exception e) {
            rc = "";
            Log.e(LOG_TAG, String.format("sendCallToSuiteCrm E: %s", e.getMessage()));
        }

        // Reached after a non-200 reply or an exception; a failed login returns earlier without
        // recording any event.
        CallDetails.event(ci.callHistoryId, dataKind, -1, ci.number,
                res != null ? res[1]:"");
        return rc;
    }

    /**
     * Sends one request through crmRequest. When a 200 reply contains Invalid Session ID or
     * Invalid Login, it logs in afresh and sends the request once more with the old session id
     * replaced by the new one. A reply that is not 200, or that lacks both texts, is returned as
     * it is; when the new login fails, the user is marked logged out and the first reply is
     * returned.
     */
    private String[] suiteRequest(Context con, int timeOut, String url, String types, String jo) {
        String[] resp = crmRequest(con, timeOut, url, types, jo);
        if (resp == null) return null;
        //Very simple test present
        if (!"200".equals(resp[0]) || (!resp[1].contains("Invalid Session ID") && !resp[1].contains("Invalid Login")))
            return resp;

        // Read before loginCrm runs, because the login overwrites the cached entry. The swap is a
        // plain text replace, so it finds the id only where it appears in the request exactly as
        // cached; when nothing is cached, the null makes replace throw and the catch returns the
        // first reply.
        String oldSecurityID = getSessionFromSP();
        try {
            String securityID = loginCrm(con, CrmData.getCrmUserName(), CrmData.getCrmPassword(), CrmData.getCrmUrl(), true, true);
            if (!TextUtils.isEmpty(securityID)) {
                url = url.replace(oldSecurityID, securityID);
                types = types.replace(oldSecurityID, securityID);
                jo = jo.replace(oldSecurityID, securityID);
                return crmRequest(con, timeOut, url, types, jo);
            } else {
                CrmData.setLogged(false);
            }

        } catch (Exception e) {
            Log.e("Sugar", "suiteRequest E: " + e.getMessage());
        }

        return resp;

    }

    /**
     * Posts to url and returns a two-element array of the status code as text and the body, with a
     * null body turned into an empty string, or null when execution throws. jo is the raw
     * form-encoded body handed to setJSON, not necessarily JSON.
     */
    private String[] crmRequest(Context con, int timeOut, String url, String types, String jo) {

        RestClient client = new RestClient(url);
        client.addHeader("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8");

        // types holds newline-separated name:value pairs added as parameters; splitting on every
        // colon means a:b:c gives value b, and a line without a colon throws outside the try.
        // Every caller in this class passes an empty string, so the loop does not run here.
        if (!TextUtils.isEmpty(types)) {
            String[] atr = types.split("\n");
            if (atr != null && atr.length > 0) {
                for (int ff = 0; ff < atr.length; ff++) {
                    String[] par = atr[ff].split(":");
                    client.addParam(par[0], par[1]);
                }
            }
        }
        if (!TextUtils.isEmpty(jo)) {
            Log.d(LOG_TAG, "crmRequest jo:" + jo);
            client.setJSON(jo);
        }
        client.setUsedSelfSignedCertificat(true);

        try {
            client.execute(timeOut);
            String resp = client.getResponse();
            if (TextUtils.isEmpty(resp))
                resp = "";
            int code = client.getResponseCode();
            Log.d(LOG_TAG, "crmRequest code: " + code + "; resp: " + Utils.subStr(resp, 10000, true));
            return new String[]{"" + code, resp};

        } catch (Exception e) {
            Log.e(LOG_TAG, "crmRequest E: " + e.getMessage());
        }

        return null;
    }

    /**
     * Builds a Tasks record from the form JSON with subject, description, status, priority and
     * optional start and due moments, attaches it to ci's parent and posts set_entry. It returns
     * true only when the reply is 200 and holds an id. A cr_task event records the outcome, except
     * when login fails, which returns false before it.
     */
    private boolean sendTaskToSuiteCrm(Context con, JSONObject jo, ContactInfo ci) throws Exception {

        boolean rc = false;

        JSONObject joItems = new JSONObject();
        JSONObject mainjo;

        try {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            sdf.setTimeZone(TimeZone.getTimeZone("UTC"));

            String tmp = jo.getJSONObject("comments").optString("value");
            if (!TextUtils.isEmpty(tmp)) joItems.put("description", tmp);

            tmp = jo.getJSONObject("subject").optString("value");
            joItems.put("name", tmp);

            tmp = getValueFromConfigSpinner(jo.getJSONObject("status"));
            if (!TextUtils.isEmpty(tmp)) joItems.put("status", tmp);

            // Priority is put even when empty, unlike status above.
            tmp = getValueFromConfigSpinner(jo.getJSONObject("priority"));
            joItems.put("priority", tmp);

            long curTime = Calendar.getInstance().getTimeInMillis();
            // -2 marks a date that was never set or was cleared with the clear icon in
            // configureView; such a date is left out of the payload. A set date with no time (-1)
            // is joined with the current time.
            long dateTime = jo.getJSONObject("due_date").optLong("value", -2);
            if (dateTime != -2) {
                long timeTime = jo.getJSONObject("due_time").optLong("value", -1);
                if (timeTime == -1) timeTime = curTime;
                dateTime = DateTimeUtils.sumDateWithTimeToUTC(dateTime, timeTime,true);
                joItems.put("date_due", sdf.format(new Date(dateTime)));
            }

            dateTime = jo.getJSONObject("start_date").optLong("value", -2);
            if (dateTime != -2) {
                long timeTime = jo.getJSONObject("start_time").optLong("value", -1);
                if (timeTime == -1) timeTime = curTime;
                dateTime = DateTimeUtils.sumDateWithTimeToUTC(dateTime, timeTime,true);
                joItems.put("date_start", sdf.format(new Date(dateTime)));
            }

            String obj = "Contacts";
            switch (getAccountType(ci)) {

                case 0:
                    obj = "Leads";
                    break;
                case 2:
                    obj = "Accounts";
                    break;
            }
            joItems.put("parent_type", obj);
            joItems.put("parent_id", ci.crmId);

            // login
            String secId = loginCrm(con, CrmData.getCrmUserName(), CrmData.getCrmPassword(),
                    CrmData.getCrmUrl(), true, false);
            if (TextUtils.isEmpty(secId)) return false;

            joItems.put("assigned_user_id", CrmData.getCrmSecurityKey());

            mainjo = new JSONObject();
            mainjo.put("session", secId);
            mainjo.put("module", "Tasks");
            mainjo.put("name_value_list", joItems);

            String dt = mainjo.toString();

            String url2 = getSuiteCrmApiUrl(CrmData.getCrmUrl());
            String extraData = "method=set_entry&input_type=json&response_type=json&rest_data=" + URLEncoder.encode(dt, "UTF-8");

            Log.d(LOG_TAG, "sendTask");

            String[] res = suiteRequest(con, 3, url2, "", extraData);

            // SuiteCRM answers a refusal with 200 too; only a stored task has an id
            if ("200".equals(res[0]) && new JSONObject(res[1]).has("id")) rc = true;

        } catch (Exception e) {
            rc = false;
            Log.e(LOG_TAG, String.format("sendTask E: %s", e.getMessage()));
        }

        // joItems is recorded even on failure, so the event shows what was being sent; it is only
        // partly filled when an exception interrupted building it.
        CallDetails.event(ci.callHistoryId, "cr_task", rc ? 1 : -1, ci.crmId, joItems.toString());

        return rc;
    }

 /**
  * Uploads a file as a Note linked to the call parentID in two steps: set_entry creates the Note,
  * then set_note_attachment sends the Base64 file for that Note id. Returns the attachment reply
  * body on a 200, otherwise an empty string, including for an empty session or a file that
  * converts to empty data.
  */
 private String suiteAttachFile(Context con, String secId, String assigenUserId, String URL, String fullFileName, String shortNameAttach, String parentID) throws Exception {

     if (TextUtils.isEmpty(secId)) return "";
        try {

            String fileData = Utils.fileToBase64(fullFileName);
            if (TextUtils.isEmpty(fileData)) return "";

            JSONObject joItems = new JSONObject();
            joItems.put("assigned_user_id", assigenUserId);
            joItems.put("parent_id", parentID);
            joItems.put("parent_type", "Calls");

            String tmp = con.getString(R.string.fn_record_call_en);
            // The Note title is picked from the path: a path containing _note gets the voice-note
            // string, any other the call-record string.
            if (fullFileName.contains("_note")) tmp = con.getString(R.string.fn_voice_note_en);
            joItems.put("name", tmp);
            joItems.put("description", tmp);

            JSONObject mainjo = new JSONObject();
            mainjo.put("session", secId);
            mainjo.put("module_name", "Notes");
            mainjo.put("name_value_list", joItems);

            String dt = mainjo.toString();

            String url2 = URL;
            String extraData = "method=set_entry&input_type=json&response_type=json&rest_data="
                    + URLEncoder.encode(dt, "UTF-8");

            Log.d(LOG_TAG, "suiteAttachFile create Note");
            String[] res = suiteRequest(con, 3, url2, "", extraData);
            if ("200".equals(res[0])) {
                JSONObject jresp = new JSONObject(res[1]);
                String noteID = jresp.getString("id");

                JSONObject joData = new JSONObject();
                JSONObject joData2 = new JSONObject();
                joData2.put("id", noteID);
                // The stored file name is the short label plus the source extension, so call
                // record with the extension m4a gives call record.m4a.
                joData2.put("filename", shortNameAttach + "." + Utils.getFileExt(fullFileName));
                joData2.put("file", fileData);
                joData.put("session", secId);
                joData.put("note", joData2);

                dt = joData.toString();
                // Only the first 140 characters are logged, so the Base64 data does not fill the
                // log.
                String sm = dt.length() > 140 ? dt.substring(0, 140) : dt;
                Log.d(LOG_TAG, "suiteAttachFile; fileData: " + sm);
                // The upload goes through suiteRequestSendFile directly and so gets none of the
                // session retry that suiteRequest performs.
                String[] res2 = suiteRequestSendFile(con, url2, dt);

                Log.d(LOG_TAG, "suiteAttachFile code: " + res2[0] + "; resp: " + res2[1]);

                if ("200".equals(res2[0]) && res2[1] != null) {

                    return res2[1];
                } else {
                    return "";
                }

            } else return "";

        } catch (Exception e) {
            Log.e(LOG_TAG, String.format("suiteAttachFile E: %s", e.getMessage()));
        }

        return "";
    }

    /**
     * Posts a set_note_attachment request with the URL-encoded JSON as rest_data and returns the
     * status code as text and the body, which may be null here because it is not normalised;
     * returns null on exception. The timeout value is fixed at 3.
     */
    private String[] suiteRequestSendFile(Context con, String url, String jsso) {

        RestClient client = new RestClient(url);
        client.addHeader("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8");

        try {
            String par = URLEncoder.encode(jsso, "UTF-8");
            client.setJSON("method=set_note_attachment&input_type=JSON&response_type=JSON&rest_data=" + par);
            client.setUsedSelfSignedCertificat(true);
            client.execute(3);
            String resp = client.getResponse();
            int code = client.getResponseCode();

            return new String[]{"" + code, resp};

        } catch (Exception e) {
            Log.e(LOG_TAG, "suiteRequestSendFile E: " + e.getMessage());
        }


        return null;
    }

    /**
     * Appends the REST path to the trimmed base URL, adding a slash only when missing: both
     * host/crm and host/crm/ give host/crm/service/v4_1/rest.php. An empty or blank url makes
     * substring throw.
     */
    private String getSuiteCrmApiUrl(String url) {
        String rwUrl = url.trim();

        int len = rwUrl.length();
        if (!rwUrl.substring(len - 1).equals("/")) rwUrl += "/";

        return rwUrl + "service/v4_1/rest.php";

    }

    /**
     * Creates an Accounts record named comp and returns its id, or null when no user is logged in,
     * login fails, the reply is not 200 or it cannot be parsed.
     */
    private String createAccount(Context con, String comp) throws Exception {
        if (!CrmData.isLogged()) return null;
        // login
        String secId = loginCrm(con, CrmData.getCrmUserName(), CrmData.getCrmPassword(),
                CrmData.getCrmUrl(), true, false);

        if (TextUtils.isEmpty(secId)) return null;

        JSONObject mainjo, joItems = new JSONObject();
        joItems.put("name", comp);
        joItems.put("assigned_user_id", CrmData.getCrmSecurityKey());
        joItems.put("lead_source", "CallTracker");
        joItems.put("status", "New");

        mainjo = new JSONObject();
        mainjo.put("session", secId);
        mainjo.put("module", "Accounts");
        mainjo.put("name_value_list", joItems);

        String dt = mainjo.toString();
        String url2 = getSuiteCrmApiUrl(CrmData.getCrmUrl());
        String extraData = "method=set_entry&input_type=json&response_type=json&rest_data=" + URLEncoder.encode(dt, "UTF-8");

        Log.d(LOG_TAG, "createAccount: " + comp);


        String[] res = suiteRequest(con, 3, url2, "", extraData);
        if (res == null) return null;


        try {

            if (!"200".equals(res[0])) return null;

            JSONObject jresp = new JSONObject(res[1]);
            return jresp.getString("id");


        } catch (Exception e) {
            Log.e(LOG_TAG, String.format("createAccount E: %s", e.getMessage()));
        }


        return null;
    }

    /**
     * Creates a Lead, Contact or Account for ci and returns a JSON string with the new record's
     * display name and id, or null on failure. An Account is named after the company, or the phone
     * number when no company is given. A person needs a first or last name, and their company is
     * looked up or created as an Account first, so that Account may exist even if creating the
     * person later fails.
     */
    private String createContactInSuiteCrm(Context con, ContactInfo ci) throws Exception {

        JSONObject joItems = null;
        String objName = "";

        Log.d(LOG_TAG, "createContact");
        if (!CrmData.isLogged()) return null;

        // login
        String secId = loginCrm(con, CrmData.getCrmUserName(), CrmData.getCrmPassword(),
                CrmData.getCrmUrl(), true, false);

        if (TextUtils.isEmpty(secId)) return null;

        String dataSourcType = "cr_lead";
        switch (getAccountType(ci)) {

            case 1:
                objName = COntacts;
                dataSourcType = "cr_contact";
                break;
            case 2:
                objName = ACCounts;
                dataSourcType = "cr_account";
                break;
            default:
                objName = LEads;
                break;
        }

        joItems = new JSONObject();
        String fullNameTxt = "";

        if (getAccountType(ci) == 2)  //accounts
        {
            if (!TextUtils.isEmpty(ci.number)) joItems.put("phone_office", ci.number);
            if (!TextUtils.isEmpty(ci.company)) joItems.put("name", ci.company);
            else joItems.put("name", ci.number);
        } else {

            if (!TextUtils.isEmpty(ci.firstName)) joItems.put("first_name", ci.firstName);
            if (!TextUtils.isEmpty(ci.lastName)) joItems.put("last_name", ci.lastName);

            // With both names empty the joined text is a single space, which trims to empty, so
            // the method stops with the required-name error before any request.
            fullNameTxt = (ci.firstName + " " + ci.lastName).trim();
            if (TextUtils.isEmpty(fullNameTxt)) {
                Log.e(LOG_TAG, "createContact Err: LAST_NAME-empty ");
                ErrorLog.set(0, Utils.getLastNameRequied(), "");
                return null;
            }


            if (!TextUtils.isEmpty(ci.number)) joItems.put("phone_work", ci.number);

            if (!TextUtils.isEmpty(ci.company)) {
                // getCompanyId may create a new Account here; an empty result leaves account_id
                // out of the payload.
                String compId = getCompanyId(con, ci.company);

                if (!TextUtils.isEmpty(compId))
                    joItems.put("account_id", compId);
            }
        }

        if (!TextUtils.isEmpty(ci.description))
            joItems.put("description", ci.description);

        // The assigned user, lead source and status fields are sent for all three record types
        // alike.
        joItems.put("assigned_user_id", CrmData.getCrmSecurityKey());
        joItems.put("lead_source", "CallTracker");
        joItems.put("lead_source_description", "CallTracker " + con.getString(R.string.about_app_sub_title));

        joItems.put("status", "New");

        //set full JSONData
        JSONObject mainjo = new JSONObject();
        mainjo.put("session", secId);
        mainjo.put("module", objName);
        mainjo.put("name_value_list", joItems);

        String dt = mainjo.toString();
        String url2 = getSuiteCrmApiUrl(CrmData.getCrmUrl());
        Log.d(LOG_TAG, String.format("create%s jso2: %s", objName, joItems.toString()));

        String extraData = "method=set_entry&input_type=json&response_type=json&rest_data=" + URLEncoder.encode(dt, "UTF-8");
        String[] res = suiteRequest(con, 3, url2, "", extraData);

        try {

            // A non-200 reply returns null before the failure event below, so only exceptions
            // reach that event.
            if (!"200".equals(res[0])) return null;

            JSONObject jresp = new JSONObject(res[1]);
            String id = jresp.getString("id");
            JSONObject jASID = new JSONObject();

            // The returned name follows the record type: the trimmed company for Accounts, the
            // joined first and last name otherwise.
            if (getAccountType(ci) == 2) jASID.put("name", ci.company.trim());
            else jASID.put("name", fullNameTxt);

            jASID.put("id", id);
            CallDetails.event(ci.callHistoryId, dataSourcType, 1, joItems.toString(), id);

            return jASID.toString();


        } catch (Exception e) {
            Log.e(LOG_TAG, String.format("createContact E: %s", e.getMessage()));
        }

        CallDetails.event(ci.callHistoryId, dataSourcType, -1, joItems.toString(), "");

        return null;
    }

    /**
     * Appends txt to the description of the Calls record id: it reads the record with get_entry,
     * joins the old and new text with a newline, then writes the joined text back with set_entry.
     * Returns true only when both requests succeed with 200.
     */
    private boolean modifyCallDescrById(Context con, String id, String txt) throws Exception {

        Log.d(LOG_TAG, "modifyCallDescrById: " + id, 5);
        if (!CrmData.isLogged()) return false;

        // login
        String secId = loginCrm(con, CrmData.getCrmUserName(), CrmData.getCrmPassword(),
                CrmData.getCrmUrl(), true, false);

        if (TextUtils.isEmpty(secId)) return false;

        try {
            String jsGeneral = String.format("{\"session\":\"%s\",\"module_name\":\"%s\",\"id\":\"%s\",\"select_fields\":\"\",\"link_name_to_fields_array\":[]}",
                    secId, "Calls", id);

            String url2 = getSuiteCrmApiUrl(CrmData.getCrmUrl());
            Log.d(LOG_TAG, "modifyCallDescrById; get call - " + jsGeneral, 7);

            String urlGet = url2 + "?method=get_entry&input_type=json&response_type=json&rest_data=" + URLEncoder.encode(jsGeneral, "UTF-8");
            String[] res = suiteRequest(con, 2, urlGet, "", "");

            if (res == null) return false;

            Log.d(LOG_TAG, "modifyCallDescrById response: " + res[1], 7);

            if (!"200".equalsIgnoreCase(res[0])) return false;

            JSONObject jrr = new JSONObject(res[1]), jobIn;
            JSONArray jaMain = jrr.getJSONArray("entry_list");

            jobIn = jaMain.getJSONObject(0);
            JSONObject jsCall = jobIn.getJSONObject("name_value_list");

            jobIn = jsCall.optJSONObject("description");
            // Worked case: an existing description Talked and txt Follow up become Talked, a
            // newline, then Follow up; a call with no description yields a leading newline before
            // Follow up.
            txt = suiteGetValueFromJson(jobIn) + "\n" + txt;

            // main JSON
            JSONObject jsData = new JSONObject();
            // This write uses a name_value_list keyed by field name, each entry an object with
            // name and value, rather than the flat field map the create calls use; the id entry
            // names the call being written.
            jobIn = new JSONObject();
            jobIn.put("name", "id");
            jobIn.put("value", id);
            jsData.put("id", jobIn);

            jobIn = new JSONObject();
            jobIn.put("name", "description");
            jobIn.put("value", txt);
            jsData.put("description", jobIn);

            // the read above may have logged in again
            secId = getSessionFromSP();
            JSONObject jsonUpdate = new JSONObject();
            jsonUpdate.put("session", secId);
            jsonUpdate.put("module_name", "Calls");
            jsonUpdate.put("name_value_list", jsData);

            jsGeneral = jsonUpdate.toString();
            url2 = getSuiteCrmApiUrl(CrmData.getCrmUrl());
            Log.d(LOG_TAG, "modifyCallDescrById update = " + jsonUpdate.toString(), 5);
            Log.d(LOG_TAG, "modifyCallDescrById update url = " + url2, 5);

            String extraData = "method=set_entry&input_type=json&response_type=json&rest_data=" + URLEncoder.encode(jsGeneral, "UTF-8");
            Log.d(LOG_TAG, String.format("modifyCallDescrById  extraData - %s ", extraData), 5);

            res = suiteRequest(con, 3, url2, "", extraData);

            if (res != null) {
                if ("200".equalsIgnoreCase(res[0])) {
                    return true;
                }
            }


        } catch (Exception e) {
            Log.e(LOG_TAG, String.format("modifyCallDescrById E: %s", e.getMessage()));
        }

        return false;
    }

    /**
     * Resolves a list of Type and Id references into records with Name, Id, Phone and
     * attributes.type. Types 0, 1 and 2 select Leads, Contacts and Accounts; other types, empty
     * ids and items whose request fails are skipped. Returns null when nothing was found, the
     * input is empty, no user is logged in or login fails.
     */
    private JSONArray getObjectById(Context con, JSONArray jasIn) throws Exception {
        int typeInInfos;
        String typeInCrm;
        String itemID;
        String name = "";
        String phone = "";

        JSONObject jsIn;
        JSONObject jrr;
        JSONObject jobIn = null;

        if (!CrmData.isLogged()) return null;

        // login
        String secId = loginCrm(con, CrmData.getCrmUserName(), CrmData.getCrmPassword(),
                CrmData.getCrmUrl(), true, false);

        if (TextUtils.isEmpty(secId)) return null;


        JSONArray jarrayResult = new JSONArray();

        try {
            if (jasIn.length() < 1) return null;

            for (int ii = 0; ii < jasIn.length(); ii++) {
                jsIn = jasIn.getJSONObject(ii);
                if (jsIn == null) continue;
                typeInInfos = jsIn.optInt("Type", -1);
                switch (typeInInfos) {
                    case 0:
                        typeInCrm = "Leads";
                        break;
                    case 1:
                        typeInCrm = "Contacts";
                        break;
                    case 2:
                        typeInCrm = "Accounts";
                        break;
                    default:
                        Log.e(LOG_TAG, String.format("getObjectById Unkn type: %d", typeInInfos));
                        continue;
                }
                itemID = jsIn.optString("Id");
                if (TextUtils.isEmpty(itemID)) continue;

                String queryGet = String.format("{\"session\":\"%s\",\"module_name\":\"%s\",\"id\":\"%s\",\"select_fields\":[\"id\",\"name\",\"phone_office\",\"phone_work\",\"phone_mobile\"],\"link_name_to_fields_array\":[]}",
                        secId, typeInCrm, itemID);


                String url2 = getSuiteCrmApiUrl(CrmData.getCrmUrl());
                Log.d(LOG_TAG, "getObjectById jo: " + queryGet.toString(), 7);
                String url = URLEncoder.encode(queryGet.toString(), "UTF-8");
                String urlGet = url2 + "?method=get_entry&input_type=json&response_type=json&rest_data=" + url;
                // Each item costs one get_entry request, with the parameters in the URL query and
                // a timeout value of 2.
                String[] res = suiteRequest(con, 2, urlGet, "", "");

                if (res != null) {
                    try {
                        if ("200".equals(res[0])) {
                            JSONObject jr = new JSONObject(res[1]);
                            JSONArray jaSearchResult = jr.getJSONArray("entry_list");

                            if (jaSearchResult != null) {
                                jrr = jaSearchResult.getJSONObject(0);
                                if (jrr != null) {
                                    JSONObject jsResult = jrr.getJSONObject("name_value_list");
                                    name = getStringFromSearchJson(jsResult, "name");

                                    // Phone choice matches the search results: accounts use
                                    // phone_office, while people use phone_work and, when that is
                                    // empty, phone_mobile.
                                    if ("Accounts".equalsIgnoreCase(typeInCrm)) {
                                        phone = getStringFromSearchJson(jsResult, "phone_office");
                                    } else {
                                        phone = getStringFromSearchJson(jsResult, "phone_work");
                                        if (TextUtils.isEmpty(phone)) {
                                            phone = getStringFromSearchJson(jsResult, "phone_mobile");
                                        }
                                    }
                                    jobIn = new JSONObject();
                                    jobIn.put("Name", name);
                                    jobIn.put("Id", itemID);
                                    jobIn.put("Phone", phone);
                                    jobIn.put("attributes", new JSONObject().put("type", typeInCrm));
                                    jarrayResult.put(jarrayResult.length(), jobIn);
                                }
                            }
                        }
                    } catch (Exception e) {
                        // A bad reply for one item is logged and the loop moves on to the next
                        // item.
                        Log.e(LOG_TAG, String.format("getObjectById E1: %s", e.getMessage()));
                    }
                }

            }// cycle end
        } catch (Exception e) {
            Log.e(LOG_TAG, String.format("getObjectById E: %s", e.getMessage()));
        }

        if (jarrayResult != null && jarrayResult.length() > 0) return jarrayResult;
        else return null;
    }

    /**
     * Runs a unified search for cont across Leads, Contacts and Accounts and returns matching
     * records as Name, Id, Phone and attributes.type objects, or null when nothing matched or any
     * step fails. Text shorter than three characters after trimming is rejected with an ErrorLog
     * message before any request.
     */
    private JSONArray getContactFromSuiteCrmByNameAndPhone(Context con, String cont) throws Exception {

        if (!CrmData.isLogged()) return null;

        // For example, ab followed by a space trims to two characters and is rejected.
        if (cont.trim().length() < 3) {
            ErrorLog.set(0, con.getString(R.string.min_lenght_search), "");
            return null;
        }

        // login
        String secId = loginCrm(con, CrmData.getCrmUserName(), CrmData.getCrmPassword(),
                CrmData.getCrmUrl(), true, false);

        if (TextUtils.isEmpty(secId)) return null;

        String url = getSuiteCrmApiUrl(CrmData.getCrmUrl());
        String modules = "";

        // Results are capped at 100 with offset 0, so matches beyond the first hundred are not
        // fetched.
        String jsResult = String.format("{\"session\":\"%s\",\"search_string\":%s,\"modules\":[\"Leads\",\"Contacts\",\"Accounts\"],\"offset\":0,\"max_results\":100,\"id\":\"\",\"select_fields\":[\"id\",\"first_name\",\"last_name\",\"phone_work\",\"phone_mobile\",\"name\",\"phone_office\"],\"unified_search_only\":true,\"order_by\":null,\"deleted\":\"FALSE\"}", secId, JSONObject.quote(cont));


        String searchURL = URLEncoder.encode(jsResult, "UTF-8");

        Log.d(LOG_TAG, "getContactByNameAndPhone: " + cont);

        String urlSrch = url + "?method=search_by_module&input_type=json&response_type=json&rest_data=" + searchURL;

        try {

            String[] resp = suiteRequest(con, 1, urlSrch, "", "");


            if (resp == null) return null;
            if (!"200".equals(resp[0])) return null;

            if (resp[1].length() < 100) return null;

            JSONArray jaMain = new JSONArray();
            JSONObject jobIn;
            JSONArray jaResult;


            JSONObject resultAccounts = new JSONObject(resp[1]);
            JSONArray jaccAr = resultAccounts.getJSONArray("entry_list");
            for (int ul = 0; ul < jaccAr.length(); ul++) {
                jobIn = jaccAr.getJSONObject(ul);

                // The entry's name field is the module name, which becomes the attributes.type of
                // its records.
                modules = jobIn.getString("name");

                jaResult = jobIn.getJSONArray("records");
                if (jaResult.length() == 0) continue; // records list

                // The helper appends into jaMain in place and its return value is ignored, so when
                // it stops early on a record without an id, the records already added stay and the
                // next module is still read.
                getContactDataFromSearchingPhoneResult(jaMain, jaResult, modules);
            }

            if (jaMain.length() > 0) return jaMain;


        } catch (Exception e) {

            Log.e(LOG_TAG, String.format("getContactByNameAndPhone E: %s", e.getMessage()));
        }

        return null;
    }

    /**
     * Appends one Name, Id, Phone and attributes.type object per search record to jaOut and
     * returns jaOut. A record without an id stops the loop and returns null, leaving the records
     * before it in jaOut.
     */
    private JSONArray getContactDataFromSearchingPhoneResult(JSONArray jaOut, JSONArray jaResult, String modules)
            throws JSONException {
        JSONObject jItems, jObj;
        for (int jj = 0; jj < jaResult.length(); jj++) {


            jItems = jaResult.getJSONObject(jj);
            String fullName = getStringFromSearchJson(jItems, "name");


            String itemId = getStringFromSearchJson(jItems, "id");
            if (TextUtils.isEmpty(itemId)) return null;

            String phones = "";

            if ("Accounts".equalsIgnoreCase(modules))  //accounts
            {
                phones = getStringFromSearchJson(jItems, "phone_office");
            } else {
                phones = getStringFromSearchJson(jItems, "phone_work");
                if (TextUtils.isEmpty(phones)) {
                    phones = getStringFromSearchJson(jItems, "phone_mobile");
                }
            }


            jObj = new JSONObject();
            jObj.put("Name", fullName);
            jObj.put("Id", itemId);
            jObj.put("Phone", phones);
            jObj.put("attributes", new JSONObject().put("type", modules));
            jaOut.put(jaOut.length(), jObj);

        }
        return jaOut;
    }

    /**
     * Reads field part of a record through suiteGetValueFromJson, so a missing field gives an
     * empty string.
     */
    private String getStringFromSearchJson(JSONObject jsc, String part) {
        return suiteGetValueFromJson(jsc.optJSONObject(part));
    }

    /**
     * Search and get_entry replies wrap each field as an object with a value member; this returns
     * that value, or an empty string when the field object, its value or its text is missing.
     */
    private String suiteGetValueFromJson(JSONObject jsIn) {
        String tmp = "";
        if (jsIn == null) return tmp;
        try {
            tmp = jsIn.getString("value");
            if (TextUtils.isEmpty(tmp)) tmp = "";
        } catch (Exception e) {
        }

        return tmp;
    }


    @Override
    public int getInflateResourceId(String type) {
        // call and task have their own layouts; any other type, including event, uses the event
        // layout.
        switch (type) {
            case "call":
                return R.layout.activity_edit_call_sugar;
            case "task":
                return R.layout.activity_edit_task_sugar;
            default:
                return R.layout.activity_edit_event_sugar;
        }
    }

    @Override
    public void afterConfigureInflateView() {
        // Runs after the form is inflated and fills defaults per typeDataSend: task date labels,
        // event start and end fields through smartSetBeginDate and smartSetBeginTime, and for
        // calls the start moment, reminder spinners and reminder checkbox.
        Log.d(LOG_TAG, "afterConfigureInflateView; " + typeDataSend, 5);
        TextView tv;
        long nowTime, val;

        switch (typeDataSend) {
            case "task":

                tv = (TextView) mainParentView.findViewById(R.id.due_date_text);
                JSONObject jo = getItemConfigureJson(tv.getTag().toString());
                val = jo.optLong("value", -2);
                // -2 marks an unset or cleared date, which is shown as the add-date hint.
                if (val == -2) tv.setHint(R.string.add_date);
                // The text is set to something different and then back, so a TextWatcher attached
                // by configureView sees a change and ends with the real text: empty text leaves
                // the time and clear views hidden, a date shows them.
                String txt = tv.getText().toString();
                if (TextUtils.isEmpty(txt)) {
                    tv.setText("1");
                } else tv.setText("");
                tv.setText(txt);

                tv = (TextView) mainParentView.findViewById(R.id.start_date_text);
                jo = getItemConfigureJson(tv.getTag().toString());
                val = jo.optLong("value", -2);
                if (val == -2) tv.setHint(R.string.add_date);
                txt = tv.getText().toString();
                if (TextUtils.isEmpty(txt)) {
                    tv.setText("1");
                } else tv.setText("");
                tv.setText(txt);

                break;

            case "event":
                tv = (TextView) mainParentView.findViewById(R.id.start_date_text);
                // Start fields are defaulted with shift value 1 and end fields with shift value 2.
                smartSetBeginDate(tv, 1);

                tv = (TextView) mainParentView.findViewById(R.id.start_time_text);
                smartSetBeginTime(tv, 1);

                tv = (TextView) mainParentView.findViewById(R.id.end_date_text);
                smartSetBeginDate(tv, 2);

                tv = (TextView) mainParentView.findViewById(R.id.end_time_text);
                smartSetBeginTime(tv, 2);

                break;
            case "call":

                nowTime = Calendar.getInstance().getTimeInMillis();
                jo = getItemConfigureJson("start_date");

                // Unset (-1) start date and time become the current moment, so a call saved
                // without edits starts now.
                if (jo.optLong("value", -1) == -1) setValue("start_date", nowTime);

                jo = getItemConfigureJson("start_time");

                if (jo.optLong("value", -1) == -1) setValue("start_time", nowTime);

                Spinner sp = (Spinner) mainParentView.findViewById(R.id.reminder2_spinner);
                jo = getItemConfigureJson(sp.getTag().toString());

                // Both reminder spinners show spinner_array labels; sendCallToSuiteCrm later turns
                // their positions into spinner_val_array values.
                ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<String>(context,
                        R.layout.spinner_row_ex2, R.id.spinner_srm_name,
                        context.getResources().getStringArray(R.array.spinner_array));

                spinnerArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_item);
                sp.setAdapter(spinnerArrayAdapter);

                val = jo.optInt("value", -1);
                // With no stored position the adapter's default selection is kept.
                if (val > -1) sp.setSelection((int) val);


                sp = (Spinner) mainParentView.findViewById(R.id.reminder_spinner);
                jo = getItemConfigureJson(sp.getTag().toString());

                spinnerArrayAdapter = new ArrayAdapter<String>(context,
                        R.layout.spinner_row_ex2, R.id.spinner_srm_name,
                        context.getResources().getStringArray(R.array.spinner_array));

                spinnerArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_item);
                sp.setAdapter(spinnerArrayAdapter);
                val = jo.optInt("value", -1);
                if (val > -1) sp.setSelection((int) val);

                CheckBox chCB = (CheckBox) mainParentView.findViewById(R.id.remind_checkbox);
                jo = getItemConfigureJson(chCB.getTag().toString());

                boolean rem = jo.optBoolean("value", false);
                // performClick toggles the box and fires any checked-change listener, such as the
                // one configureView sets, which stores the value and shows or hides the reminder
                // block. Clicking once, then again if the state differs from the saved value,
                // makes sure that listener runs: saved false on an unchecked box goes to checked,
                // then back to unchecked with the block hidden.
                chCB.performClick();
                if (chCB.isChecked() != rem) chCB.performClick();

                break;
            default:

                break;

        }
    }

    /**
     * For an unset value (-1), computes DateTimeUtils.getRoundHour(dateShiftInDays) and compares
     * its day, in the default date format, with today's. A different day is stored and shown; the
     * same day stores the current moment instead and leaves the label text alone. A saved value is
     * not touched.
     */
    private void smartSetBeginDate(TextView tv, int dateShiftInDays) {
        JSONObject jo;

        jo = getItemConfigureJson(tv.getTag().toString());
        long val = jo.optLong("value", -1);

        if (val == -1) { // check if date is same

            // format
            long date = DateTimeUtils.getRoundHour(dateShiftInDays);
            SimpleDateFormat sdf = new SimpleDateFormat(getDateFormatDefault());
            if (!sdf.format(date).equalsIgnoreCase(sdf.format(Calendar.getInstance().getTimeInMillis()))) {
                setValue(tv.getTag().toString(), date);
                tv.setText(convertDateTimeToString("date", date));
            } else {
                setValue(tv.getTag().toString(), Calendar.getInstance().getTimeInMillis());
            }
        }


    }

    /**
     * For an unset value (-1), stores getRoundHour(dateShiftInDays) and shows it in time format; a
     * saved value is not touched.
     */
    private void smartSetBeginTime(TextView tv, int dateShiftInDays) {
        JSONObject jo;

        jo = getItemConfigureJson(tv.getTag().toString());
        long val = jo.optLong("value", -1);

        if (val == -1) {

            long date;
            date = DateTimeUtils.getRoundHour(dateShiftInDays);

            setValue(tv.getTag().toString(), date);
            tv.setText(convertDateTimeToString("time", date));


        }


    }

    @Override
    public void configureView(View vv) {

        // The base class sets the view up first; views are then picked by their tag, compared in
        // lower case, and wired to listeners that keep the configure JSON and the visible widgets
        // in step. Views without a tag are ignored.
        super.configureView(vv);

        final View v = vv;
        final String tagStr = (String) v.getTag();

        if (TextUtils.isEmpty(tagStr)) return;

        // jo is the configure item for this tag; only the rem_chb listener uses it.
        final JSONObject jo = getItemConfigureJson(tagStr);

        String lowTag = tagStr.toLowerCase();
        switch (lowTag) {
            case "duedate_clear":
            case "startdate_clear":
                if (v instanceof TextView) {
                    JSONObject jData;
                    final TextView tvDate;

                    // The clear icons act on the start_date or due_date item rather than on their
                    // own tag's item; without that item no listener is set.
                    if(tagStr.equalsIgnoreCase("startdate_clear")) {
                        jData=getItemConfigureJson("start_date");
                        tvDate = (TextView) mainParentView.findViewById(R.id.start_date_text);
                    }
                    else {
                        jData=getItemConfigureJson("due_date");
                        tvDate = (TextView) mainParentView.findViewById(R.id.due_date_text);
                    }

                    if (jData == null) return;
                    final JSONObject jsonObject=jData;

                    v.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View vv) {
                            try {
                                // -2 is the cleared-date marker that sendTaskToSuiteCrm and
                                // saveDataToJson check; clearing the text also fires the date
                                // watcher, hiding the time field and the icon.
                                jsonObject.put("value",-2);
                                tvDate.setText("");
                                tvDate.setHint(R.string.add_date);
                                } catch (Exception e) {

                            }
                        }
                    });

                }

                break;
            case "start_date":
            case "due_date":
                if (v instanceof TextView) {

                    // The date watcher is wired only for task forms; call and event forms get none
                    // here.
                    if (!typeDataSend.equalsIgnoreCase("task")) return;

                    TextView tv;
                    final TextView tv_time, tv_clear;

                    if(vv.getTag().toString().equalsIgnoreCase("start_date")) {
                        tv = (TextView) mainParentView.findViewById(R.id.start_time_text);
                        tv_time=tv;

                        tv = (TextView) mainParentView.findViewById(R.id.clear_start_date_icon);
                        tv_clear = tv;

                    } else {

                        tv_clear = (TextView) mainParentView.findViewById(R.id.clear_date_icon);
                        tv_time = (TextView) mainParentView.findViewById(R.id.due_time_text);
                    }

                    ((TextView) v).addTextChangedListener(new TextWatcher() {
                        @Override
                        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                        }

                        @Override
                        public void onTextChanged(CharSequence s, int start, int before, int count) {
                            if (s.length() != 0) {
                                // The time field uses GONE and drops out of the layout, while the
                                // clear icon uses INVISIBLE and keeps its space.
                                tv_time.setVisibility(View.VISIBLE);
                                tv_clear.setVisibility(View.VISIBLE);
                            } else {
                                tv_time.setVisibility(View.GONE);
                                tv_clear.setVisibility(View.INVISIBLE);
                            }
                        }

                        @Override
                        public void afterTextChanged(Editable s) {

                        }
                    });
                }
                break;
            case "rem_chb":
                if (vv instanceof CheckBox) {
                    final LinearLayout ll = (LinearLayout) mainParentView.findViewById(R.id.remind_linearlayout);

                    ((CheckBox) vv).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                            try {
                                // The checkbox state is written straight into the configure item
                                // that sendCallToSuiteCrm reads as rem_chb; saveDataToJson does
                                // not copy it.
                                jo.put("value", isChecked);
                                if (isChecked)
                                    ll.setVisibility(View.VISIBLE);
                                else ll.setVisibility(View.GONE);
                            } catch (Exception e) {
                                Log.e(LOG_TAG, String.format("configureView; setOnCheckedChangeListener - type: %s tag: %s", typeDataSend, tagStr));
                            }
                        }
                    });
                }
                break;
            case "descr_icon_invis":
                vv.setVisibility(View.INVISIBLE);
                break;
            default:

                break;
        }

    }

    @Override
    public boolean saveDataToJson() {

        long val;
        String text;

        Log.d(LOG_TAG, "saveDataToJson", 5);

        EditText et = (EditText) mainParentView.findViewById(R.id.subject_edit);
        text = et.getText().toString();

        // With no subject, a toast names the task-name field, focus moves to the subject, and
        // nothing is stored.
        if (TextUtils.isEmpty(text)) {
            Toast.makeText(context, String.format(context.getString(R.string.field_required),
                    context.getString(R.string.task_name)), Toast.LENGTH_LONG).show();
            et.setFocusableInTouchMode(true);
            et.requestFocus();
            return false;
        }
        setValue(et.getTag().toString(), text);
        // The subject is stored twice, under its own tag and under title.
        setValue("title", text);

        et = (EditText) mainParentView.findViewById(R.id.description_edit);
        text = et.getText().toString();
        setValue(et.getTag().toString(), text);

        switch (typeDataSend) {
            case "task":
                Spinner sp = (Spinner) mainParentView.findViewById(R.id.status_spinner);
                setValue(sp.getTag().toString(), sp.getSelectedItemPosition());
                setValue("statusSpinner", sp.getSelectedItem().toString());

                sp = (Spinner) mainParentView.findViewById(R.id.priority_spinner);
                setValue(sp.getTag().toString(), sp.getSelectedItemPosition());

                val = getItemConfigureJson("start_date").optLong("value", -1);
                // -2 (cleared) is stored as -1, so viewDateText never carries the cleared marker;
                // other values pass through unchanged.
                setValue("viewDateText", val == -2 ? -1 : val);
                break;
            case "event":

                long curTime = Calendar.getInstance().getTimeInMillis();

                val = getItemConfigureJson("start_date").optLong("value", -1);
                if (val == -1) val = curTime;
                setValue("viewDateText", val);
                long startDate = val;
                val = getItemConfigureJson("start_time").optLong("value", -1);
                if (val == -1) val = curTime;
                // false is passed here while the send methods pass true; the result is used only
                // for the end-before-start check below.
                long startTime = DateTimeUtils.sumDateWithTimeToUTC(startDate, val, false);

                val = getItemConfigureJson("end_date").optLong("value", -1);
                if (val == -1) val = curTime;
                long endDate = val;

                val = getItemConfigureJson("end_time").optLong("value", -1);
                if (val == -1) val = curTime;
                long endTime = DateTimeUtils.sumDateWithTimeToUTC(endDate, val, false);

                // Worked case: an end an hour before the start gives a toast and false, while the
                // subject and description already written stay in the configure JSON.
                if (endTime < startTime) {
                    Toast.makeText(context, R.string.error_end_dt_lt_start_dt, Toast.LENGTH_LONG).show();
                    return false;
                }

                et = (EditText) mainParentView.findViewById(R.id.budget_edit);
                text = et.getText().toString();

                setValue(et.getTag().toString(), text);
                break;

            case "call":

                Spinner spStatus = (Spinner) mainParentView.findViewById(R.id.status_spinner);
                setValue(spStatus.getTag().toString(), spStatus.getSelectedItemPosition());
                setValue("statusSpinner", spStatus.getSelectedItem().toString());

                spStatus = (Spinner) mainParentView.findViewById(R.id.direction_spinner);
                setValue(spStatus.getTag().toString(), spStatus.getSelectedItemPosition());

                spStatus = (Spinner) mainParentView.findViewById(R.id.duration_spinner);
                setValue(spStatus.getTag().toString(), spStatus.getSelectedItemPosition());


                // due date
                long val2 = getItemConfigureJson("start_date").optLong("value", -1);
                // Unlike the task case, the raw value is kept, so -1 stays -1.
                setValue("viewDateText", val2);


                et = (EditText) mainParentView.findViewById(R.id.duration_edit);
                text = et.getText().toString();
                setValue(et.getTag().toString(), text);

                // reminder
                CheckBox chCB = (CheckBox) mainParentView.findViewById(R.id.remind_checkbox);
                boolean isChecked = chCB.isChecked();

                // With the reminder unchecked the method returns here, so the reminder spinners
                // and the popup and email boxes are not saved; the sender does not read them while
                // rem_chb is false.
                if (!isChecked) {
                    return true;
                }
                sp = (Spinner) mainParentView.findViewById(R.id.reminder_spinner);
                setValue(sp.getTag().toString(), sp.getSelectedItemPosition());

                sp = (Spinner) mainParentView.findViewById(R.id.reminder2_spinner);
                setValue(sp.getTag().toString(), sp.getSelectedItemPosition());

                chCB = (CheckBox) mainParentView.findViewById(R.id.remind_popup_chB);
                setValue(chCB.getTag().toString(), chCB.isChecked());

                chCB = (CheckBox) mainParentView.findViewById(R.id.remind_email_chB);
                setValue(chCB.getTag().toString(), chCB.isChecked());

                break;
            default:

                break;
        }
        return true;
    }

    /*SharedPrefs mgm*/
    private String getSessionFromSP() {
        // Returns the cached session id while it is younger than 200000 seconds, about 55.5 hours:
        // an entry saved 50 hours ago (180000 s) is returned, one from 60 hours ago (216000 s)
        // gives null. A missing or unparsable entry also gives null. The age is truncated to whole
        // seconds before the comparison.
        String security_jData = Prefs.getPrefsPtr().getPrefsByKey(GET_LAST_SESSION);

        if (TextUtils.isEmpty(security_jData)) return null;
        long timeToSessionCreate;
        String idValuePref;
        try {
            JSONObject jsonSession = new JSONObject(security_jData);
            idValuePref = jsonSession.getString("id");
            timeToSessionCreate = jsonSession.getLong("time");

            timeToSessionCreate = System.currentTimeMillis() - timeToSessionCreate;
            Log.hd(LOG_TAG, "getSessionFromSP dif sec: " + timeToSessionCreate / 1000);

            if (timeToSessionCreate / 1000 > 200000) return null;

        } catch (Exception e) {
            Log.e(LOG_TAG, "getSessionFromSP E: " + e.getMessage());
            return null;
        }

        return idValuePref;
    }

    /**
     * Stores the session id with the current time, the age that getSessionFromSP checks; an empty
     * id, or a failure while building the JSON, clears the entry instead.
     */
    public void setSessionToSP(String sessID) {

        if (TextUtils.isEmpty(sessID)) {
            Prefs.getPrefsPtr().savePrefsByKey(GET_LAST_SESSION, "");
            return;
        }
        try {
            JSONObject jsonSession = new JSONObject();
            jsonSession.put("id", sessID);
            jsonSession.put("time", System.currentTimeMillis());
            Prefs.getPrefsPtr().savePrefsByKey(GET_LAST_SESSION, jsonSession.toString());
        } catch (Exception e) {
            Log.e(LOG_TAG, "setSessionToSP E: " + e.getMessage());
            Prefs.getPrefsPtr().savePrefsByKey(GET_LAST_SESSION, "");
        }
    }

    /**
     * Same storage as setSessionToSP but static, so it can be called without a Sugar instance; it
     * writes to the same key, and its failures are not logged.
     */
    static public void setSessionToSPSTAT(String sessID) {

        if (TextUtils.isEmpty(sessID)) {
            Prefs.getPrefsPtr().savePrefsByKey(GET_LAST_SESSION, "");
            return;
        }
        try {
            JSONObject jsonSession = new JSONObject();
            jsonSession.put("id", sessID);
            jsonSession.put("time", System.currentTimeMillis());
            Prefs.getPrefsPtr().savePrefsByKey(GET_LAST_SESSION, jsonSession.toString());
        } catch (Exception e) {
            Prefs.getPrefsPtr().savePrefsByKey(GET_LAST_SESSION, "");
        }
    }

}//class Sugar
