/*
 * Links the app to a CRM's webservice REST API. It logs in with Basic auth plus an api key to get
 * a session token. It then creates Contacts or Leads records, searches them by phone or last name,
 * reads them back by id, and adds or edits Calendar records for calls and follow-up tasks. Every
 * call after login goes through requestToYetiForceCrm, which builds its auth headers from CrmData
 * (filled by yetiForceLogin through saveCrmAccountInfo on success), and gives up when no user name
 * is stored there. Failures become user text in handleErrorMessages and are recorded through
 * ErrorLog and CallDetails events. The lower half drives an inflated form:
 * afterConfigureInflateView and configureView fill and wire its views, and saveDataToJson writes
 * their values under tags such as titleEdit and fromDateText, the same keys
 * sendAdditionalCallToYetiForce reads from its obj argument.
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
import com.fenvidex.phone2crm.tools.CallDetails;
import com.fenvidex.phone2crm.tools.EntityBaseConfig;
import com.fenvidex.phone2crm.tools.ErrorLog;
import com.fenvidex.phone2crm.tools.Log;
import com.fenvidex.phone2crm.tools.Prefs;
import com.fenvidex.phone2crm.tools.RestClient;
import com.fenvidex.phone2crm.tools.Utils;
import com.fenvidex.phone2crm.util.DateTimeUtils;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Each public override forwards to a private helper that speaks the CRM's JSON webservice, and the
 * form methods below it work on the inherited mainParentView, typeDataSend, context and per-tag
 * config JSON.
 */
public class YetiForce extends EntityBaseConfig implements IBaseConfig {
    /**
     * Preference keys for the CRM user name and password; yetiForceLogin writes them on success or
     * clears them on an empty 200 reply, and crmLogin reads them back.
     */
    public final static String YETIFORCE_USERNAME_KEY = "yetiforce_user_name";
    public final static String YETIFORCE_PASSWORD_KEY = "yetiforce_password";
    public final static boolean TEST_YETIFORCE_CONNECTION = false;
    private final String LOG_TAG = "YetiForce";
    /**
     * Paths relative to the CRM base URL, joined by getApiUrl; in the templates the first %s is
     * the module and the second the record id, so String.format(API_URL_GET_RECORD, "Calendar",
     * "42") gives "webservice/Calendar/Record/42".
     */
    public final String API_URL_LOGIN = "webservice/Users/Login";
    public final String API_URL_GET_RECORD = "webservice/%s/Record/%s";
    public final String API_URL_GET_RECORD_LIST = "webservice/%s/RecordsList";
    public final String API_URL_EDIT_RECORD = "webservice/%s/Record/%s";
    public final String API_URL_ADD_RECORD = "webservice/%s/Record";
    /**
     * Module names used both in request paths and as attributes.type in the search results this
     * class returns.
     */
    public final String MODULE_CONTACTS = "Contacts";
    public final String MODULE_LEADS = "Leads";
    public final String MODULE_ACCOUNTS = "Accounts";
    private String yfUsername;
    private String yfPassword;

    public YetiForce(Context context) {
        super(context);
        // Under a Japanese default locale the inherited date and time patterns switch to
        // kanji-marked formats; afterConfigureInflateView and the click handlers format view text
        // with these patterns.
        if (Locale.getDefault().getLanguage().equalsIgnoreCase("ja")) {
            setDateFormat("yyyy年 MM月 dd日");
            setTimeFormat("HH時 mm分");
        }
    }

    @Override
    public void correctSaveSet(Context context) {
        Utils.corectSaveSets(context);
    }

    /**
     * The stored user name and password are sent only when the "yetiforce_access" preference holds
     * "yetiforce_user_data_set"; otherwise both stay empty and yetiForceLogin skips its form
     * parameters.
     */
    @Override
    public String crmLogin(Context context, final String token, final String security_key, final String url, final String crmId) throws Exception {
        String username = "";
        String password = "";
        String crmUserDataSet = Prefs.getPrefsPtr().getPrefsByKey("yetiforce_access");
        if ("yetiforce_user_data_set".equalsIgnoreCase(crmUserDataSet)) {
            username = Prefs.getPrefsPtr().getPrefsByKey(YETIFORCE_USERNAME_KEY);
            password = Prefs.getPrefsPtr().getPrefsByKey(YETIFORCE_PASSWORD_KEY);
        }
        // The flag is cleared before every attempt, so stored credentials are used for one login
        // only; yetiForceLogin sets it to "yetiforce_access" again when the server reports invalid
        // data access.
        Prefs.getPrefsPtr().savePrefsByKey("yetiforce_access", "");
        // Arguments map by position onto yetiForceLogin's parameters, so token is its url,
        // security_key the Basic-auth user name, url the Basic-auth password, and username and
        // password become its crmUserName and crmPwd.
        return yetiForceLogin(context, token, security_key, url, username, password, crmId);
    }

    /**
     * Returns the new Calendar record id, or null when the call could not be stored.
     */
    @Override
    public String sendDataAboutCallToCrm(Context context, ContactInfo callInfo) throws Exception {
        return sendCallToYetiForce(context, callInfo);
    }

    /**
     * Only checks that obj is present and names a typeDataSend before handing off; the content of
     * obj is read field by field in sendAdditionalCallToYetiForce.
     */
    @Override
    public boolean sendDataToCrm(Context context, ContactInfo callInfo, JSONObject obj) throws Exception {
        // Cleared first so that any error left in ErrorLog afterwards comes from this call.
        ErrorLog.clear();
        if (obj == null) {
            Log.e(LOG_TAG, "sendDataToCrm: Empty JSON");
            ErrorLog.set(0, "Empty JSON", "", "");
            return false;
        }
        String typeDataSend = obj.optString("typeDataSend");
        if (TextUtils.isEmpty(typeDataSend)) {
            Log.e(LOG_TAG, "sendDataToCrm: Unkn TypeDataSend");
            ErrorLog.set(0, "Unkn TypeDataSend", "", "");
            return false;
        }

        return sendAdditionalCallToYetiForce(context, callInfo, obj);
    }

    /**
     * Returns a JSON string holding the new record's name and id, or null on any failure.
     */
    @Override
    public String createContactInCrm(Context context, ContactInfo callInfo) throws Exception {
        return createContactInYetiForce(context, callInfo);
    }

    /**
     * getLastDeal has no effect; the phone argument may also be a name, which the helper matches
     * against lastname.
     */
    @Override
    public JSONArray searchObjectEvent(Context context, String phone, boolean getLastDeal) throws Exception {
        return getContactFromYetiForceCrmByNameAndPhone(context, phone);
    }

    /**
     * Expects each element of contactObj to carry "Id" and "Type" and returns one record per id
     * found, or null.
     */
    @Override
    public JSONArray searchObjectID(Context context, JSONArray contactObj) throws Exception {
        return getContactFromYetiForceCrmById(context, contactObj);
    }

    /**
     * foldId is a Calendar record id; its description is fetched, rewritten with number and saved
     * back.
     */
    @Override
    public boolean updateDataAboutCallToCrm(Context context, String foldId, String number) throws Exception {
        return updateCallYetiForceById(context, foldId, number);
    }

    /**
     * Has three outcomes: the session token on success, "" when the server answered but login must
     * not proceed, and null when the reply could not be used at all or an exception was thrown.
     */
    private String yetiForceLogin(Context context, String url, String username, String password, String crmUserName, String crmPwd, String crmId) {
        String apiUrl = getApiUrl(url, API_URL_LOGIN);
        Log.d(LOG_TAG, "yetiForceLogin url: " + apiUrl, 5);
        RestClient client = new RestClient(apiUrl);
        // The Basic header comes from this method's username and password parameters, while
        // crmUserName and crmPwd travel separately as form fields.
        String basic = Base64.encodeToString((username + ":" + password).getBytes(), Base64.NO_WRAP);
        client.addHeader("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8");
        client.addHeader("Authorization", "Basic " + basic);
        client.addHeader("x-api-key", crmId);
        client.addHeader("X-ENCRYPTED", "0");
        client.addHeader("Accept", "application/json");
        try {
            // The form fields are added only when both values are non-empty, so a login without
            // stored user credentials relies on the headers alone.
            if (!TextUtils.isEmpty(crmUserName) && !TextUtils.isEmpty(crmPwd)) {
                client.addParam("userName", crmUserName);
                client.addParam("password", crmPwd);
            }
            client.setUsedSelfSignedCertificat(false);
            // The request type is passed as a plain number to RestClient; every call below also
            // passes a bare type number chosen per operation.
            client.execute(2);
            String response = client.getResponse();
            int code = client.getResponseCode();
            Log.d(LOG_TAG, "yetiForceLogin; code: " + code, 5);
            if (code == 200) {
                // A null body with code 200 marks the account logged out but leaves the stored
                // credentials alone.
                if (response == null) {
                    CrmData.setLogged(false);
                    return "";
                }
                // An empty body with code 200 also wipes the stored user name and password, so the
                // next crmLogin cannot reuse them.
                if (TextUtils.isEmpty(response)) {
                    CrmData.setLogged(false);
                    Prefs.getPrefsPtr().savePrefsByKey(YETIFORCE_USERNAME_KEY, "");
                    Prefs.getPrefsPtr().savePrefsByKey(YETIFORCE_PASSWORD_KEY, "");
                    return "";
                }
                JSONObject jsonResponse = new JSONObject(response);
                // The server reports success as the string "1" in "status"; optString falls back
                // to "0", so a reply without status falls through to the final return null.
                if (jsonResponse.optString("status", "0").equalsIgnoreCase("1")) {
                    JSONObject rootJson = jsonResponse.getJSONObject("result");
                    String sessionID = rootJson.getString("token");
                    JSONObject requestCredentials = new JSONObject();
                    requestCredentials.put("x-api-key", crmId);
                    requestCredentials.put("X-ENCRYPTED", "0");
                    requestCredentials.put("Authorization", "Basic " + basic);
                    requestCredentials.put("x-token", sessionID);
                    Log.d(LOG_TAG, "yetiForceLogin; requestCredentials " + requestCredentials.names(), 5);

                    // On success the user credentials, the account data with the new token and a
                    // positive login event are all recorded before the token is returned.
                    Prefs.getPrefsPtr().savePrefsByKey(YETIFORCE_USERNAME_KEY, crmUserName);
                    Prefs.getPrefsPtr().savePrefsByKey(YETIFORCE_PASSWORD_KEY, crmPwd);
                    CrmData.saveCrmAccountInfo(url, username, password, sessionID, crmId, true);
                    CallDetails.event(0L, "crm_login", 1, "", "");
                    Log.d(LOG_TAG, "yetiForceLogin; ok ", 5);
                    return sessionID;
                }
            } else {
                // A non-200 reply is mapped through handleErrorMessages; if its body has no error
                // object the message is null and the method ends with null.
                ErrorMessage message = handleErrorMessages(context, response);
                if (message != null) {
                    // A data-access error only raises the preference flag, so crmLogin sends the
                    // stored user credentials on its next run; any other error is logged and
                    // counted as a failed login.
                    if ("yetiforce_access".equalsIgnoreCase(message.action)) {
                        Prefs.getPrefsPtr().savePrefsByKey("yetiforce_access", "yetiforce_access");
                    } else {
                        ErrorLog.set(code, message.message, message.action, message.point);
                        CallDetails.event(0L, "crm_login", -1, "", "");
                    }
                    return "";
                }
            }
        } catch (Exception e) {
            Log.e(LOG_TAG, "yetiForceLogin E: " + e.getMessage());
        }
        // Reached on exceptions, on a 200 reply whose status is not "1", and on an error reply
        // that cannot be parsed.
        return null;
    }

    /**
     * Returns a two-element array of the HTTP code as a string and the raw body, or null when no
     * CRM user name is stored or anything throws; callers test for null before indexing.
     */
    public String[] requestToYetiForceCrm(Context context, int type, String url, String id, JSONObject headers, JSONObject json) {
        try {
            String crmUrl = CrmData.getCrmUrl();
            String apiUrl = getApiUrl(crmUrl, url);
            Log.d(LOG_TAG, "requestToYetiForceCrm url: " + apiUrl, 5);
            RestClient client = new RestClient(apiUrl);
            String crmUserName = CrmData.getCrmUserName();
            String crmPwd = CrmData.getCrmPassword();
            String crmToken = CrmData.getCrmKey();
            String crmId = CrmData.getCrmSecurityKey();
            Log.d(LOG_TAG, "requestToYetiForceCrm; requestCredentials " + crmUserName, 5);
            // No user name means no login has stored account data, so the request is not sent at
            // all.
            if (TextUtils.isEmpty(crmUserName)) {
                return null;
            }

            // Every request carries the same Basic, api key and token headers that login used,
            // rebuilt from CrmData each time.
            String basic = Base64.encodeToString((crmUserName + ":" + crmPwd).getBytes(), Base64.NO_WRAP);
            client.addHeader("Accept", "application/json");
            client.addHeader("X-ENCRYPTED", "0");
            client.addHeader("Authorization", "Basic " + basic);
            client.addHeader("x-api-key", crmId);
            client.addHeader("x-token", crmToken);
            client.addHeader("Content-Type", "application/json");
            // Caller headers are added after the fixed ones; each value is cast to String, so a
            // non-string value throws ClassCastException, which the outer catch turns into a null
            // return.
            if (headers != null && headers.length() > 0) {
                Iterator<?> keys = headers.keys();
                while (keys.hasNext()) {
                    String key = (String) keys.next();
                    String value = (String) headers.get(key);
                    client.addHeader(key, value);
                    Log.d(LOG_TAG, "requestToYetiForceCrm; header = " + key + " " + value, 4);
                }
            }
            // A null json sends no body, which the read and search calls rely on.
            if (json != null) {
                client.setJSON(json);
                Log.d(LOG_TAG, "requestToYetiForceCrm; json = " + json.toString(), 4);
            }
            client.execute(type);
            String response = client.getResponse();
            int code = client.getResponseCode();
            Log.d(LOG_TAG, "requestToYetiForceCrm; code: " + code + ";  response = " + response);
            // The code is stored as text, so callers compare it with strings such as "200" and
            // parse it with Integer.parseInt for ErrorLog.
            return new String[]{"" + code, response};
        } catch (Exception e) {
            Log.e(LOG_TAG, "requestToYetiForceCrm E: " + e.getMessage());
        }
        return null;
    }

    /**
     * Joins base and path with exactly one slash when the base has none or one at its end:
     * "host/crm" and "host/crm/" both give "host/crm/webservice/Users/Login".
     */
    private String getApiUrl(String url, String uri) {
        // url must be non-null and non-empty after trimming, since substring(length - 1) throws on
        // an empty string; both callers run this inside a try that catches it.
        String urlReturn = url.trim();
        String substring = urlReturn.substring(urlReturn.length() - 1);
        String temp = substring.equals("/") ? urlReturn : urlReturn + "/";
        return temp + uri;
    }

    private String createContactInYetiForce(Context context, ContactInfo callInfo) {
        JSONObject json = new JSONObject();
        try {
            String url;
            String module = MODULE_CONTACTS;
            // getAccountType is inherited; any value other than 0 or 1 reaches the default branch,
            // which leaves module as Contacts and sends only the description if one is set.
            int accountType = getAccountType(callInfo);
            // 0 - lead, 1 - contact
            switch (accountType) {
                case 0:
                    module = MODULE_LEADS;
                    // Clearing firstName changes callInfo itself, so the name returned at the end
                    // also lacks it; with first and last name both "Ann", company becomes "Ann"
                    // rather than "Ann Ann".
                    if (TextUtils.equals(callInfo.lastName, callInfo.firstName)) {
                        callInfo.firstName = "";
                    }
                    // The lead's company falls back from the person's name to callInfo.company and
                    // then to the phone number; with no names and company "Acme" the field is
                    // "Acme", and with no company either it is the number.
                    String company = String.format("%s %s", callInfo.firstName, callInfo.lastName).trim();
                    if (TextUtils.isEmpty(company)) {
                        company = callInfo.company;
                    }
                    if (TextUtils.isEmpty(company)) {
                        company = callInfo.number;
                    }
                    if (!TextUtils.isEmpty(company)) {
                        json.put("company", company);
                    }
                    // The lead's lastname is filled from the company, not from the person's last
                    // name.
                    if (!TextUtils.isEmpty(callInfo.company)) {
                        json.put("lastname", callInfo.company);
                    }
                    if (!TextUtils.isEmpty(callInfo.number)) {
                        json.put("phone", callInfo.number);
                    }
                    // Every new lead is created with the same fixed lead status.
                    json.put("leadstatus", "PLL_PENDING");
                    break;
                case 1:
                    if (!TextUtils.isEmpty(callInfo.firstName)) {
                        json.put("firstname", callInfo.firstName);
                    }
                    if (!TextUtils.isEmpty(callInfo.lastName)) {
                        json.put("lastname", callInfo.lastName);
                    }
                    if (!TextUtils.isEmpty(callInfo.number)) {
                        json.put("phone", callInfo.number);
                    }
                    break;
                default:
                    break;
            }
            if (!TextUtils.isEmpty(callInfo.description)) {
                json.put("description", callInfo.description);
            }
            url = String.format(API_URL_ADD_RECORD, module);
            Log.d(LOG_TAG, "createContactInYetiForce " + " = " + url + "; jsonData = " + json.toString(), 5);
            // Type 3 with no extra headers posts the JSON body; the same type is used for every
            // record creation here.
            String[] response = requestToYetiForceCrm(context, 3, url, null, null, json);
            if (response == null) {
                CallDetails.event(callInfo.callHistoryId, "cr_contact", -1, json.toString(), "");
                return null;
            }
            // Only a 200 reply whose status is "1" counts as created; a 200 reply with another
            // status falls to the failure event at the end.
            if ("200".equals(response[0])) {
                String jsonResponse = response[1];
                if (TextUtils.isEmpty(jsonResponse)) {
                    return null;
                }
                JSONObject jObj = new JSONObject(jsonResponse);
                if (jObj.optString("status", "0").equalsIgnoreCase("1")) {
                    JSONObject rootJson = jObj.getJSONObject("result");
                    String objectID = rootJson.getString("id");
                    JSONObject contactObj = new JSONObject();
                    // The returned name joins firstName and lastName and trims, so a missing part
                    // leaves no stray space.
                    contactObj.put("name", (callInfo.firstName + " " + callInfo.lastName).trim());
                    contactObj.put("id", objectID);
                    CallDetails.event(callInfo.callHistoryId, "cr_contact", 1, json.toString(), "" + objectID);
                    return contactObj.toString();
                }
            } else if ("406".equals(response[0])) {
                String jsonResponse = response[1];
                if (TextUtils.isEmpty(jsonResponse)) {
                    return null;
                }
                String msg = new JSONObject(jsonResponse).getJSONObject("error").getString("message");
                if (!TextUtils.isEmpty(msg)) {
                    StringBuilder errorText = new StringBuilder();
                    if (msg.contains("ERR_ILLEGAL_FIELD_VALUE")) {
                        errorText.append("Illegal value \"");
                    }
                    // For "ERR_ILLEGAL_FIELD_VALUE||phone||x||abc" the text reads Illegal value
                    // "abc" in field, followed directly by "phone" and then the phone format hint.
                    String[] arrMsg = msg.split("\\|\\|");
                    if (arrMsg.length == 4) {
                        errorText.append(arrMsg[3]);
                        errorText.append("\" in field");
                        final String field = arrMsg[1];
                        errorText.append(field);
                        if (field.equals("phone")) {
                            errorText.append("Please provide phone number in format +XX XX XXX XXXX");
                        }
                        // ErrorLog receives the text only in the four-part case; other 406
                        // messages are not logged, though the failure event is still recorded
                        // below.
                        ErrorLog.set(Integer.parseInt(response[0]), errorText.toString(), "", "");
                    }
                }
            } else {
                // Other codes go through the shared error mapping, whose message and action end up
                // in ErrorLog.
                ErrorMessage message = handleErrorMessages(context, response[1]);
                if (message != null) {
                    ErrorLog.set(Integer.parseInt(response[0]), message.message, message.action, "");
                }
            }
        } catch (JSONException e) {
            Log.e(LOG_TAG, "createContactInYetiForce E: " + e.getMessage());
        }
        // Reached after every failure except a null request result (which records its own event)
        // and an empty 200 or 406 body (which returns with no event).
        CallDetails.event(callInfo.callHistoryId, "cr_contact", -1, json.toString(), "");
        return null;
    }

    /**
     * Returns an array of {Name, Id, Phone, attributes.type} objects gathered from Contacts and
     * then Leads, or null when nothing was found or a request failed outright.
     */
    private JSONArray getContactFromYetiForceCrmByNameAndPhone(Context context, String inputNumber) {
        JSONArray arrData = new JSONArray();
        try {
            if (TextUtils.isEmpty(inputNumber)) {
                return null;
            }
            JSONObject json = new JSONObject();
            // 'c' =>Contains
            String t = Utils.isDigitOnly(inputNumber) ? "phone" : "lastname";
            // A digits-only input searches the phone field and anything else searches lastname;
            // "c" asks for a contains match.
            JSONObject jsonEvent = new JSONObject();
            jsonEvent.put("fieldName", t);
            jsonEvent.put("value", inputNumber);
            jsonEvent.put("operator", "c");
            jsonEvent.put("group", true);
            // The condition travels as the x-condition request header, holding the condition
            // object serialized to a string, not as a body.
            json.put("x-condition", jsonEvent.toString());
            String[] modules = {MODULE_CONTACTS, MODULE_LEADS};
            for (String module : modules) {
                String[] response = requestToYetiForceCrm(context, 1, String.format(API_URL_GET_RECORD_LIST, module), null, json, null);
                // A null result or an empty 200 body for either module returns null at once, so
                // Contacts matches already collected are not returned.
                if (response == null) {
                    return null;
                }
                if ("200".equals(response[0])) {
                    String jsonResponse = response[1];
                    if (TextUtils.isEmpty(jsonResponse)) {
                        return null;
                    }
                    JSONObject jObj = new JSONObject(jsonResponse);
                    if (jObj.optString("status", "0").equalsIgnoreCase("1")) {
                        JSONObject rootJson = jObj.getJSONObject("result").getJSONObject("records");
                        if (rootJson.length() > 0) {
                            Iterator<String> keys = rootJson.keys();
                            while (keys.hasNext()) {
                                JSONObject contactObj = new JSONObject();
                                String id = keys.next();
                                JSONObject jsonContact = rootJson.optJSONObject(id);
                                // Contacts are named "first last" and Leads by their company
                                // field.
                                if ("Contacts".equalsIgnoreCase(module)) {
                                    String firstName = jsonContact.getString("firstname");
                                    String lastName = jsonContact.getString("lastname");
                                    String name = firstName + " " + lastName;
                                    contactObj.put("Name", name);
                                } else if ("Leads".equalsIgnoreCase(module)) {
                                    contactObj.put("Name", jsonContact.getString("company"));
                                }
                                contactObj.put("Id", "" + id);
                                // getString throws when a record has no phone field; the catch
                                // below then ends the loop, and records collected so far are still
                                // returned.
                                String phone = jsonContact.getString("phone");
                                if (!TextUtils.isEmpty(phone)) {
                                    contactObj.put("Phone", phone);
                                }
                                contactObj.put("attributes", new JSONObject().put("type", module));
                                // Appending at index length() adds to the end, so Contacts matches
                                // come before Leads matches.
                                arrData.put(arrData.length(), contactObj);
                            }
                        }
                    }
                } else if ("403".equals(response[0])) {
                    String error = getErrorMessageFromRequest(response[1]);
                    Log.e(LOG_TAG, "getContactFromYetiForceCrmByNameAndPhone " + error);
                } else {
                    ErrorMessage message = handleErrorMessages(context, response[1]);
                    if (message != null) {
                        ErrorLog.set(Integer.parseInt(response[0]), message.message, message.action, "");
                    }
                }
            }
        } catch (JSONException e) {
            Log.e(LOG_TAG, "getContactFromYetiForceCrmByNameAndPhone E: " + e.getMessage());
        }
        // An empty result becomes null, so callers get null both for no matches and for failed
        // requests.
        if (arrData.length() > 0) {
            return arrData;
        } else {
            return null;
        }
    }

    /**
     * Input elements must carry "Id" and "Type"; a missing key throws JSONException, which ends
     * the loop and returns whatever was already read.
     */
    private JSONArray getContactFromYetiForceCrmById(Context context, JSONArray argJSONData) {
        JSONArray arrData = new JSONArray();
        try {
            int lCount = argJSONData.length();
            if (lCount == 0) {
                return null;
            }
            for (int i = 0; i < lCount; i++) {
                String objectID = argJSONData.getJSONObject(i).getString("Id");
                String type = argJSONData.getJSONObject(i).getString("Type");
                Log.d(LOG_TAG, "getContactFromYetiForceCrmById type = " + type, 5);
                String module = MODULE_CONTACTS;
                // Type "0" selects Leads and any other value Contacts, matching the 0 lead, 1
                // contact convention of createContactInYetiForce.
                if ("0".equalsIgnoreCase(type)) {
                    module = MODULE_LEADS;
                }
                // Each id costs one GET-style request; a null result or an empty 200 body aborts
                // the whole lookup with null.
                String[] response = requestToYetiForceCrm(context, 1, String.format(API_URL_GET_RECORD, module, objectID), null, null, null);
                if (response == null) {
                    return null;
                }
                if ("200".equals(response[0])) {
                    String jsonResponse = response[1];
                    if (TextUtils.isEmpty(jsonResponse)) {
                        return null;
                    }
                    JSONObject jObj = new JSONObject(jsonResponse);
                    if (jObj.optString("status", "0").equalsIgnoreCase("1")) {
                        JSONObject rootJson = jObj.getJSONObject("result");
                        JSONObject contactObj = new JSONObject();
                        // Unlike the search, the name comes from the record's "name" field and the
                        // phone from its data object.
                        String name = rootJson.getString("name");
                        JSONObject data = rootJson.getJSONObject("data");
                        String number = data.getString("phone");
                        contactObj.put("Name", name);
                        contactObj.put("Phone", number);
                        contactObj.put("Id", objectID);
                        contactObj.put("attributes", new JSONObject().put("type", module));
                        arrData.put(arrData.length(), contactObj);
                    }
                } else if ("404".equals(response[0])) {
                    String error = getErrorMessageFromRequest(response[1]);
                    Log.e(LOG_TAG, "getContactFromYetiForceCrmById " + error);
                } else {
                    ErrorMessage message = handleErrorMessages(context, response[1]);
                    if (message != null) {
                        ErrorLog.set(Integer.parseInt(response[0]), message.message, message.action, "");
                    }
                }
            }
        } catch (JSONException e) {
            Log.e(LOG_TAG, "getContactFromYetiForceCrmById E: " + e.getMessage());
        }
        if (arrData.length() > 0) {
            return arrData;
        } else {
            return null;
        }
    }

    /**
     * Stores a finished call as a Calendar record of activity type "Call" linked to the contact or
     * lead in callInfo.crmId, and returns the new record id or null.
     */
    private String sendCallToYetiForce(Context context, ContactInfo callInfo) throws Exception {
        try {
            JSONObject json = new JSONObject();
            long start = callInfo.date;
            // Duration is in seconds; a call starting at 10:00:00 UTC lasting 90 s ends at
            // 10:01:30, so time_start is "10:00" and time_end "10:01".
            long end = start + callInfo.duration * 1000L;
            String startDate = getDateTime(start, "yyyy-MM-dd");
            String startTime = getDateTime(start, "HH:mm");
            String endDate = getDateTime(end, "yyyy-MM-dd");
            String endTime = getDateTime(end, "HH:mm");
            String subject = getDataSendTitle(context, "Call", callInfo);
            json.put("subject", subject);
            json.put("activitytype", "Call");
            json.put("date_start", startDate);
            json.put("time_start", startTime);
            json.put("due_date", endDate);
            json.put("time_end", endTime);
            if (!TextUtils.isEmpty(callInfo.description)) {
                json.put("description", callInfo.description);
            }
            // Leads are linked through "link" and contacts through "linkextend"; any other
            // accountType sends the record with no link.
            if (callInfo.accountType == 0) {
                json.put("link", callInfo.crmId);
            }
            if (callInfo.accountType == 1) {
                json.put("linkextend", callInfo.crmId);
            }

            // Created with the same request type as contacts, under the Calendar module.
            String[] response = requestToYetiForceCrm(context, 3, String.format(API_URL_ADD_RECORD, "Calendar"), null, null, json);
            if (response == null) {
                CallDetails.event(callInfo.callHistoryId, "cr_call", -1, callInfo.crmId, "");
                return null;
            }
            if ("200".equals(response[0])) {
                String jsonResponse = response[1];
                if (TextUtils.isEmpty(jsonResponse)) {
                    return null;
                }
                JSONObject jObj = new JSONObject(jsonResponse);
                if (jObj.optString("status", "0").equalsIgnoreCase("1")) {
                    JSONObject rootJson = jObj.getJSONObject("result");
                    String eventID = rootJson.getString("id");
                    CallDetails.event(callInfo.callHistoryId, "cr_call", 1, callInfo.crmId, "" + eventID);
                    return eventID;
                }
            } else {
                ErrorMessage message = handleErrorMessages(context, response[1]);
                if (message != null) {
                    ErrorLog.set(Integer.parseInt(response[0]), message.message, message.action, "");
                }
                // The raw error body is stored with the failure event so it can be read later.
                CallDetails.event(callInfo.callHistoryId, "cr_call", -1, callInfo.crmId, response[1]);
            }
        } catch (JSONException e) {
            Log.e(LOG_TAG, "sendCallToYetiForce E: " + e.getMessage());
        }
        return null;
    }

    /**
     * Makes two requests in order: a read of the event to build the new description, then an edit
     * that sends only that description.
     */
    private boolean updateCallYetiForceById(Context context, String foldId, String number) throws Exception {
        try {
            JSONObject json = getDataAboutCallYetiForceById(context, foldId, number);
            if (json == null) {
                return false;
            }
            // Type 6 with an edit path changes only the fields in json, here just description.
            String[] response = requestToYetiForceCrm(context, 6, String.format(API_URL_EDIT_RECORD, "Calendar", foldId), null, null, json);
            if (response == null) {
                return false;
            }
            if ("200".equals(response[0])) {
                String jsonResponse = response[1];
                if (TextUtils.isEmpty(jsonResponse)) {
                    return false;
                }
                JSONObject jObj = new JSONObject(jsonResponse);
                if (jObj.optString("status", "0").equalsIgnoreCase("1")) {
                    return true;
                }
            } else {
                ErrorMessage message = handleErrorMessages(context, response[1]);
                if (message != null) {
                    ErrorLog.set(Integer.parseInt(response[0]), message.message, message.action, "");
                }
            }
        } catch (Exception e) {
            Log.e(LOG_TAG, "updateCallYetiForceById E: " + e.getMessage());
        }
        return false;
    }

    /**
     * Returns a JSON object holding only the rewritten description, or null when the event cannot
     * be read.
     */
    private JSONObject getDataAboutCallYetiForceById(Context context, String eventId, String number) throws Exception {
        try {
            String[] response = requestToYetiForceCrm(context, 1, String.format(API_URL_GET_RECORD, "Calendar", eventId), null, null, null);
            if (response == null) {
                return null;
            }
            if ("200".equals(response[0])) {
                String jsonResponse = response[1];
                if (TextUtils.isEmpty(jsonResponse)) {
                    return null;
                }
                JSONObject jObj = new JSONObject(jsonResponse);
                if (jObj.optString("status", "0").equalsIgnoreCase("1")) {
                    JSONObject rootJson = jObj.getJSONObject("result");
                    JSONObject descJSON = new JSONObject();
                    JSONObject data = rootJson.getJSONObject("data");
                    // getString throws when the event has no description field, which the catch
                    // turns into a null result.
                    String description = data.getString("description");
                    // Utils.modifyDescription merges the number into the existing text; the empty
                    // second argument is passed as it stands.
                    description = Utils.modifyDescription(description, "", number);
                    descJSON.put("description", description);
                    return descJSON;
                }
            } else {
                ErrorMessage message = handleErrorMessages(context, response[1]);
                if (message != null) {
                    ErrorLog.set(Integer.parseInt(response[0]), message.message, message.action, "");
                }
            }
        } catch (JSONException e) {
            Log.e(LOG_TAG, "getDataAboutCallYetiForceById E: " + e.getMessage());
        }
        return null;
    }

    /**
     * Builds a Calendar record from the form values saved by saveDataToJson; each entry in obj is
     * an object whose "value" holds the field.
     */
    private boolean sendAdditionalCallToYetiForce(Context context, ContactInfo callInfo, JSONObject obj) throws Exception {
        try {
            JSONObject json = new JSONObject();
            String typeDataSend = obj.optString("typeDataSend");
            String titleEdit = getValueFromJsonByTag(obj, "titleEdit");
            String noteEdit = getValueFromJsonByTag(obj, "notesEdit");
            // Dates and times are stored as epoch milliseconds and formatted in UTC; a missing
            // entry formats the current moment instead.
            String fromDateText = getDateTime(getLongValueFromJsonByTag(obj, "fromDateText"), "yyyy-MM-dd");
            String fromTimeText = getDateTime(getLongValueFromJsonByTag(obj, "fromTimeText"), "HH:mm");
            String toDateText = getDateTime(getLongValueFromJsonByTag(obj, "toDateText"), "yyyy-MM-dd");
            String toTimeText = getDateTime(getLongValueFromJsonByTag(obj, "toTimeText"), "HH:mm");
            String callTypeSpinner = getSpinnerValueFromJsonByTag(obj, "callTypeSpinner");
            String priority = getSpinnerValueFromJsonByTag(obj, "prioritySpinner");
            json.put("subject", titleEdit);
            if (!TextUtils.isEmpty(noteEdit)) {
                json.put("description", noteEdit);
            }
            // The "To Do" spinner choice is sent as activity type "Task"; other choices are sent
            // as shown, and a missing spinner entry puts null in the field.
            json.put("activitytype", !TextUtils.isEmpty(callTypeSpinner) && callTypeSpinner.equalsIgnoreCase("To Do") ? "Task" : callTypeSpinner);
            json.put("date_start", fromDateText);
            json.put("time_start", fromTimeText);
            json.put("due_date", toDateText);
            json.put("time_end", toTimeText);
            if (!TextUtils.isEmpty(priority)) {
                json.put("taskpriority", priority);
            }
            // A non-empty callInfo.description fills the note when none was typed.
            if (TextUtils.isEmpty(noteEdit) && !TextUtils.isEmpty(callInfo.description)) {
                json.put("description", callInfo.description);
            }
            if (callInfo.accountType == 0) {
                json.put("link", callInfo.crmId);
            }
            if (callInfo.accountType == 1) {
                json.put("linkextend", callInfo.crmId);
            }

            // The reminder checkbox entry is required: without it getJSONObject throws, the catch
            // returns false, and no event is recorded.
            JSONObject emailReminderCheckBox = obj.getJSONObject("emailReminderCheckBox");
            boolean isEmailSPecified = emailReminderCheckBox.getBoolean("value");
            if (isEmailSPecified) {
                int daysSpinnerValue = obj.getJSONObject("daysSpinner").getInt("value");
                int hoursSpinnerValue = obj.getJSONObject("hoursSpinner").getInt("value");
                int minutesSpinnerValue = obj.getJSONObject("minutesSpinner").getInt("value");
                // The spinners store positions, so they are mapped back through arrays built with
                // the same ranges as the adapters in afterConfigureInflateView; a position outside
                // an array throws ArrayIndexOutOfBoundsException, which this method's catch does
                // not handle.
                String[] days = Utils.getSpicificArr(0, 31);
                String[] hours = Utils.getSpicificArr(0, 23);
                String[] minutes = Utils.getSpicificArr(1, 59);

                int remdays = Integer.parseInt(days[daysSpinnerValue]);
                int remhrs = Integer.parseInt(hours[hoursSpinnerValue]);
                int remmin = Integer.parseInt(minutes[minutesSpinnerValue]);

                // The reminder fields are sent only when the checkbox value is true.
                json.put("sendnotification", 1);
                json.put("reminder_time", 1);
                json.put("remdays", remdays);
                json.put("remhrs", remhrs);
                json.put("remmin", remmin);
            }

            // Created with the same request type and Calendar path as sendCallToYetiForce.
            String[] response = requestToYetiForceCrm(context, 3, String.format(API_URL_ADD_RECORD, "Calendar"), null, null, json);
            if (response == null) {
                CallDetails.event(callInfo.callHistoryId, "cr_call", -1, callInfo.crmId, "");
                return false;
            }
            if ("200".equals(response[0])) {
                String jsonResponse = response[1];
                if (TextUtils.isEmpty(jsonResponse)) {
                    return false;
                }
                JSONObject jObj = new JSONObject(jsonResponse);
                if (jObj.optString("status", "0").equalsIgnoreCase("1")) {
                    JSONObject rootJson = jObj.getJSONObject("result");
                    String eventID = rootJson.getString("id");
                    CallDetails.event(callInfo.callHistoryId, "cr_call", 1, callInfo.crmId, "" + eventID);
                    return true;
                }
            } else {
                ErrorMessage message = handleErrorMessages(context, response[1]);
                if (message != null) {
                    ErrorLog.set(Integer.parseInt(response[0]), message.message, message.action, "");
                }
                CallDetails.event(callInfo.callHistoryId, "cr_call", -1, callInfo.crmId, response[1]);
            }
        } catch (JSONException e) {
            Log.e(LOG_TAG, "sendAdditionalCallToYetiForce E: " + e.getMessage());
        }

        return false;
    }

    /**
     * Returns "" when the entry or its value is missing, so callers never see null here.
     */
    private String getValueFromJsonByTag(JSONObject jsonData, String key) {
        try {
            JSONObject json = jsonData.getJSONObject(key);
            return json.getString("value");
        } catch (JSONException e) {
            Log.e(LOG_TAG, "getValueFromJsonByTag E: " + e.getMessage());
        }
        return "";
    }

    /**
     * Returns null, not "", when the entry is missing; getValueFromConfigSpinner is inherited and
     * decides how a stored entry becomes text.
     */
    private String getSpinnerValueFromJsonByTag(JSONObject jsonData, String key) {
        try {
            JSONObject json = jsonData.getJSONObject(key);
            return getValueFromConfigSpinner(json);
        } catch (JSONException e) {
            Log.e(LOG_TAG, "getSpinnerValueFromJsonByTag E: " + e.getMessage());
        }
        return null;
    }

    /**
     * A missing entry or value falls back to the current time, so a form date never left blank is
     * sent as now.
     */
    private long getLongValueFromJsonByTag(JSONObject jsonData, String key) {
        try {
            JSONObject json = jsonData.getJSONObject(key);
            return json.getLong("value");
        } catch (JSONException e) {
            Log.e(LOG_TAG, "getLongValueFromJsonByTag E: " + e.getMessage());
        }
        return new Date().getTime();
    }

    /**
     * Always formats in UTC rather than the device zone; for time 0 and "yyyy-MM-dd" it returns
     * "1970-01-01", and an empty pattern gives "".
     */
    private String getDateTime(long time, String dateFormat) {
        if (TextUtils.isEmpty(dateFormat)) {
            return "";
        }
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat(dateFormat);
        simpleDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        String strDate = simpleDateFormat.format(new Date(time));
        return strDate;
    }

    /**
     * Returns error.message from a reply body, or null when the body is empty or has no such
     * field.
     */
    private String getErrorMessageFromRequest(String response) {
        try {
            if (TextUtils.isEmpty(response)) {
                return null;
            }
            JSONObject jObj = new JSONObject(response);
            return jObj.getJSONObject("error").getString("message");
        } catch (JSONException e) {
            Log.e(LOG_TAG, "getErrorMessageFromRequest E: " + e.getMessage());
        }
        return null;
    }

    /**
     * Returns the reply's error code and message with well-known messages replaced by user text,
     * or null when the body is empty or lacks error.code or error.message.
     */
    private ErrorMessage handleErrorMessages(Context context, String response) {
        try {
            if (TextUtils.isEmpty(response)) {
                return null;
            }
            JSONObject jObj = new JSONObject(response);
            ErrorMessage message = new ErrorMessage();
            message.code = jObj.getJSONObject("error").getString("code");
            message.message = jObj.getJSONObject("error").getString("message");
            // The checks run in order and the first contained phrase wins; a message matching none
            // keeps the server's own text, with action and point left null.
            if (message.message.contains("Invalid token")) {
                message.message = context.getString(R.string.hubspot_alert_message);
            } else if (message.message.contains("Invalid api key")) {
                message.message = "Invalid api key. Please provide correct one and try again.";
                // point names the setting the user should correct; only the api key case sets it.
                message.point = "api_key";
            } else if (message.message.contains("Wrong Credentials")) {
                message.message = "Wrong Service Credentials. Please provide correct one and try again.";
            } else if (message.message.contains("Invalid data access")) {
                message.message = "Invalid data access. Wrong User Credentials. Please provide correct one and try again.";
                // This action makes yetiForceLogin raise the "yetiforce_access" preference instead
                // of logging an error.
                message.action = "yetiforce_access";
            } else if (message.message.contains("Unauthorized")) {
                message.message = context.getString(R.string.hubspot_alert_message);
            }
            return message;
        } catch (JSONException e) {
            Log.e(LOG_TAG, "handleErrorMessages E: " + e.getMessage());
        }
        return null;
    }

    /**
     * Carries one parsed error reply: code and message from the server, with action and point set
     * only for the cases handleErrorMessages maps.
     */
    public class ErrorMessage {
        public String code;
        public String message;
        public String action;
        public String point;
    }

    //*Dynamic Layout
    @Override
    public int getInflateResourceId(String dataSendt) {
        // Japanese locales get their own layout; the dataSendt argument does not change the
        // choice.
        if (Locale.getDefault().getLanguage().equalsIgnoreCase("ja")) {
            return R.layout.activity_edit_call1_vtiger;
        }
        return R.layout.activity_edit_call_vtiger;
    }

    /**
     * Defaults unset form values to now and restores saved spinner and toggle states; it relies on
     * mainParentView already being inflated and each view's tag naming its entry in the config
     * JSON.
     */
    @Override
    public void afterConfigureInflateView() {

        long currentTime = Calendar.getInstance().getTimeInMillis();

        final TextView startDateText = (TextView) mainParentView.findViewById(R.id.from_date_text);
        final TextView startTimeText = (TextView) mainParentView.findViewById(R.id.from_time_text);
        TextView endDateText = (TextView) mainParentView.findViewById(R.id.to_date_text);

        // A value of -1 marks a date or time the user has not set yet; each field is tried on its
        // own so one missing entry does not stop the others.
        try {
            JSONObject jsonObg1 = getItemConfigureJson(startDateText.getTag().toString());
            long val = jsonObg1.getLong("value");
            if (val == -1) {
                setValue(startDateText.getTag().toString(), currentTime);
            }

        } catch (JSONException e) {
            Log.e(LOG_TAG, "afterConfigureInflateView() startDateText E: " + e.getMessage());
        }

        try {
            JSONObject jsonObg1 = getItemConfigureJson(startTimeText.getTag().toString());
            long val = jsonObg1.getLong("value");
            if (val == -1) {
                setValue(startTimeText.getTag().toString(), currentTime);
            }

        } catch (JSONException e) {
            Log.e(LOG_TAG, "afterConfigureInflateView() startTimeText E: " + e.getMessage());
        }

        try {
            JSONObject jsonObg1 = getItemConfigureJson(endDateText.getTag().toString());
            long val = jsonObg1.getLong("value");
            if (val == -1) {
                setValue(endDateText.getTag().toString(), currentTime);
            }

        } catch (JSONException e) {
            Log.e(LOG_TAG, "afterConfigureInflateView() endDateText E: " + e.getMessage());
        }

        // dateSetting is inherited and runs after the defaults are stored, so it sees the current
        // time rather than -1; the empty last argument means no end-time field.
        dateSetting(startDateText.getTag().toString(), startTimeText.getTag().toString(), endDateText.getTag().toString(), "");

        // Event forms have an end-time view whose tag is passed as the end-time field to
        // dateSetting.
        if (typeDataSend.equalsIgnoreCase("event")) {

            SimpleDateFormat formatter = new SimpleDateFormat(getTimeFormat());
            TextView startTimeText1 = (TextView) mainParentView.findViewById(R.id.from_time_text1);
            String toTimeText = startTimeText1.getTag().toString();
            JSONObject toTimeTextConfig = getItemConfigureJson(toTimeText);
            long val = 0;
            try {
                val = toTimeTextConfig.getLong("value");
                if (val == -1) {
                    // An unset end time defaults to five minutes after now, so at 14:00 the view
                    // shows 14:05 in the form's time pattern, keeping the end after the start.
                    setValue(toTimeText, currentTime + TimeUnit.MINUTES.toMillis(5));
                    ((TextView) mainParentView.findViewById(R.id.from_time_text1)).setText(formatter.format(currentTime + TimeUnit.MINUTES.toMillis(5)));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

            dateSetting(startDateText.getTag().toString(), startTimeText.getTag().toString(), endDateText.getTag().toString(), toTimeText);
        }

        //daySpinner
        ArrayAdapter<String> dayAdapter = new ArrayAdapter(context, R.layout.spinner_row_ex2, R.id.spinner_srm_name, Utils.getSpicificArr(0, 31));
        // Each reminder spinner gets an adapter over a fixed range and then its saved position;
        // optInt returns -1 when no value is stored, which leaves the default selection.
        Spinner daysSpinner = ((Spinner) mainParentView.findViewById(R.id.days_spinner));
        daysSpinner.setAdapter(dayAdapter);
        JSONObject daysSpinnerConfig = getItemConfigureJson(((Spinner) mainParentView.findViewById(R.id.days_spinner)).getTag().toString());
        int daySpinnerVal = daysSpinnerConfig.optInt("value", -1);
        if (daySpinnerVal > -1) {
            ((Spinner) mainParentView.findViewById(R.id.days_spinner)).setSelection(daySpinnerVal);
        }

        //minuteSpinner
        ArrayAdapter<String> minuteAdapter = new ArrayAdapter(context, R.layout.spinner_row_ex2, R.id.spinner_srm_name, Utils.getSpicificArr(1, 59));
        Spinner minuteSpinner = ((Spinner) mainParentView.findViewById(R.id.minutes_spinner));
        minuteSpinner.setAdapter(minuteAdapter);
        JSONObject minuteSpinnerConfig = getItemConfigureJson(((Spinner) mainParentView.findViewById(R.id.minutes_spinner)).getTag().toString());
        int minuteSpinnerVal = minuteSpinnerConfig.optInt("value", -1);
        if (minuteSpinnerVal > -1) {
            ((Spinner) mainParentView.findViewById(R.id.minutes_spinner)).setSelection(minuteSpinnerVal);
        }

        //hourSpinner
        ArrayAdapter<String> hourAdapter = new ArrayAdapter(context, R.layout.spinner_row_ex2, R.id.spinner_srm_name, Utils.getSpicificArr(0, 23));
        Spinner hourSpinner = ((Spinner) mainParentView.findViewById(R.id.hours_spinner));
        hourSpinner.setAdapter(hourAdapter);
        JSONObject hourSpinnerConfig = getItemConfigureJson(((Spinner) mainParentView.findViewById(R.id.hours_spinner)).getTag().toString());
        int hourSpinnerVal = hourSpinnerConfig.optInt("value", -1);
        if (hourSpinnerVal > -1) {
            ((Spinner) mainParentView.findViewById(R.id.hours_spinner)).setSelection(hourSpinnerVal);
        }

        // Position 1 of the repeat-type spinner shows the weekly options, position 2 the monthly
        // ones, and any other position hides both, the same rule the spinner's listener in
        // configureView applies.
        if (typeDataSend.equalsIgnoreCase("event")) {
            // onceTypeSpinner
            try {
                JSONObject onceTypeSpinnerConfig = getItemConfigureJson(((Spinner) mainParentView.findViewById(R.id.once_type_spinner)).getTag().toString());
                final LinearLayout weeks_layout = (LinearLayout) mainParentView.findViewById(R.id.weeks_layout);
                final LinearLayout months_layout = (LinearLayout) mainParentView.findViewById(R.id.months_layout);

                int sel = onceTypeSpinnerConfig.getInt("value");
                if (sel == 1) {
                    weeks_layout.setVisibility(View.VISIBLE);
                } else {
                    weeks_layout.setVisibility(View.GONE);
                }
                if (sel == 2) {
                    months_layout.setVisibility(View.VISIBLE);
                } else {
                    months_layout.setVisibility(View.GONE);
                }

            } catch (JSONException e) {
                Log.e(LOG_TAG, "afterConfigureInflateView E:" + e.getMessage());
            }
            //onceSpinner
            ArrayAdapter<String> onceAdapter = new ArrayAdapter(context, R.layout.spinner_row_ex2, R.id.spinner_srm_name, Utils.getSpicificArr(1, 59));
            Spinner onceSpinner = ((Spinner) mainParentView.findViewById(R.id.once_spinner));
            onceSpinner.setAdapter(onceAdapter);
            JSONObject onceSpinnerConfig = getItemConfigureJson(((Spinner) mainParentView.findViewById(R.id.once_spinner)).getTag().toString());
            int onceSpinnerVal = onceSpinnerConfig.optInt("value", -1);
            if (onceSpinnerVal > -1) {
                ((Spinner) mainParentView.findViewById(R.id.once_spinner)).setSelection(onceSpinnerVal);
            }

            CheckBox repeatCheckBox = (CheckBox) mainParentView.findViewById(R.id.repeat_check_box);
            LinearLayout repeatLayout = (LinearLayout) mainParentView.findViewById(R.id.repeat_layout);
            LinearLayout untilRepeatLayout = (LinearLayout) mainParentView.findViewById(R.id.until_repeat_layout);
            JSONObject repeatCheckBoxConfig = getItemConfigureJson(repeatCheckBox.getTag().toString());
            // The repeat checkbox value decides whether both the repeat block and the until block
            // are shown.
            boolean ch = false;
            ch = repeatCheckBoxConfig.optBoolean("value", false);
            if (ch) {
                repeatLayout.setVisibility(View.VISIBLE);
                untilRepeatLayout.setVisibility(View.VISIBLE);
            } else {
                repeatLayout.setVisibility(View.GONE);
                untilRepeatLayout.setVisibility(View.GONE);
            }

            RadioGroup r = (RadioGroup) mainParentView.findViewById(R.id.radioV);
            RadioButton rb1 = ((RadioButton) mainParentView.findViewById(R.id.first_month_rb));
            RadioButton rb2 = ((RadioButton) mainParentView.findViewById(R.id.second_month_rb));

            String tag1 = rb1.getTag().toString();
            String tag2 = rb2.getTag().toString();

            // A missing or unreadable value for the first radio leaves rb1B false, so the second
            // option is checked.
            boolean rb1B = false;
            try {
                rb1B = getItemConfigureJson(tag1).getBoolean("value");
            } catch (JSONException e) {
                Log.e(LOG_TAG, "afterConfigureInflateView  rb1B E:" + e.getMessage());
            }

            try {
                getItemConfigureJson(tag2).getBoolean("value");
            } catch (JSONException e) {
                Log.e(LOG_TAG, "afterConfigureInflateView  rb2B E:" + e.getMessage());
            }

            // The option that is not chosen has the children of its layout disabled, matching what
            // the monthRG listener does on later changes.
            if (!rb1B) {
                r.check(R.id.second_month_rb);
                LinearLayout first_m = (LinearLayout) mainParentView.findViewById(R.id.first_month_rb_layout);
                for (int i = 0; i < first_m.getChildCount(); i++) {
                    View vv = first_m.getChildAt(i);
                    vv.setEnabled(false);
                }
            } else {
                r.check(R.id.first_month_rb);
                LinearLayout s_m = (LinearLayout) mainParentView.findViewById(R.id.second_month_rb_layout);
                for (int i = 0; i < s_m.getChildCount(); i++) {
                    View vv = s_m.getChildAt(i);
                    vv.setEnabled(false);
                }
            }
        }
    }

    /**
     * Called per view with its tag; the base class configures it first, then the tags handled here
     * get listeners that keep the config JSON and dependent views in step.
     */
    @Override
    public void configureView(final View view) {
        super.configureView(view);

        Log.d("3333333", "");

        final String tag = (String) view.getTag();
        // Views without a tag have no config entry, so nothing else is done for them.
        if (TextUtils.isEmpty(tag)) {
            return;
        }
        final JSONObject itemJson = getItemConfigureJson(tag);

        switch (tag) {
            case "fromDateLayout": {
                // Tapping the start-date row pulls the end date forward when it lies before the
                // start: a start of day 10 and end of day 8 sets the end to day 10 in both the
                // view and the stored value.
                if (view instanceof LinearLayout) {
                    ((LinearLayout) view).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            try {
                                JSONObject item_start = getItemConfigureJson("fromDateText");
                                long start_val = item_start.getLong("value");
                                item_start = getItemConfigureJson("toDateText");
                                long end_value = item_start.getLong("value");

                                Log.d("1111111111111", String.valueOf(start_val) + "   " + String.valueOf(end_value));
                                if (end_value < start_val) {
                                    Log.d("2222222222222", "");
                                    SimpleDateFormat format = new SimpleDateFormat(getDateFormat());
                                    ((TextView) mainParentView.findViewById(R.id.to_date_text)).setText(format.format(start_val));
                                    setValue("toDateText", start_val);
                                }

                            } catch (JSONException e) {
                                Log.e(LOG_TAG, "fromDateLayout() set toDateText() ");
                            }
                        }
                    });
                }
                break;
            }
            case "emailReminderCheckBox": {
                if (view instanceof CheckBox) {
                    final LinearLayout llFrom = (LinearLayout) mainParentView.findViewById(R.id.email_reminder_layout);
                    // The reminder layout is first shown or hidden from the stored value; the
                    // listener then writes each change into the object getItemConfigureJson
                    // returned for this tag before toggling the layout.
                    boolean ch = itemJson.optBoolean("value", false);
                    if (ch) {
                        llFrom.setVisibility(View.VISIBLE);
                    } else {
                        llFrom.setVisibility(View.GONE);
                    }
                    ((CheckBox) view).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                            try {
                                itemJson.put("value", isChecked);
                                if (isChecked) {
                                    llFrom.setVisibility(View.VISIBLE);
                                } else {
                                    llFrom.setVisibility(View.GONE);
                                }
                            } catch (Exception e) {
                                Log.e(LOG_TAG, String.format("configureView;  ssetOnCheckedChangeListener - type: %s tag: %s", typeDataSend, tag));
                            }
                        }
                    });
                }
                break;
            }
        }

        // The handlers below exist only on event forms, since only their layout has these views.
        if (typeDataSend.equalsIgnoreCase("event")) {

            switch (tag) {
                // Changes are written into itemJson and both the repeat and until layouts follow
                // the checkbox.
                case "repeatCheckBox":
                    if (view instanceof CheckBox) {
                        final LinearLayout llFrom = (LinearLayout) mainParentView.findViewById(R.id.repeat_layout);
                        final LinearLayout until_repeat_layout = (LinearLayout) mainParentView.findViewById(R.id.until_repeat_layout);

                        ((CheckBox) view).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                            @Override
                            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                                try {
                                    itemJson.put("value", isChecked);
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

                // The view is cast to RadioGroup without a type test, so this tag must only be on
                // a RadioGroup.
                case "monthRG":
                    ((RadioGroup) view).setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(RadioGroup group, int checkedId) {
                            // Checking one monthly option enables its row and disables the other,
                            // and both radio values are stored so afterConfigureInflateView can
                            // restore the choice.
                            switch (checkedId) {
                                case R.id.first_month_rb: {
                                    LinearLayout viewById = (LinearLayout) mainParentView.findViewById(R.id.first_month_rb_layout);
                                    for (int i = 0; i < viewById.getChildCount(); i++) {
                                        View v = viewById.getChildAt(i);
                                        v.setEnabled(true);
                                    }
                                    LinearLayout viewById2 = (LinearLayout) mainParentView.findViewById(R.id.second_month_rb_layout);
                                    for (int i = 0; i < viewById2.getChildCount(); i++) {
                                        View v = viewById2.getChildAt(i);
                                        v.setEnabled(false);
                                    }

                                    setValue("firstMonthRB", true);
                                    setValue("secondMonthRB", false);
                                }
                                break;

                                case R.id.second_month_rb: {
                                    LinearLayout viewById = (LinearLayout) mainParentView.findViewById(R.id.first_month_rb_layout);
                                    for (int i = 0; i < viewById.getChildCount(); i++) {
                                        View v = viewById.getChildAt(i);
                                        v.setEnabled(false);
                                    }
                                    LinearLayout viewById2 = (LinearLayout) mainParentView.findViewById(R.id.second_month_rb_layout);
                                    for (int i = 0; i < viewById2.getChildCount(); i++) {
                                        View v = viewById2.getChildAt(i);
                                        v.setEnabled(true);
                                    }

                                    setValue("firstMonthRB", false);
                                    setValue("secondMonthRB", true);
                                }
                                break;
                            }
                        }
                    });
                    break;

                case "onceTypeSpinner":
                    final LinearLayout weeks_layout = (LinearLayout) mainParentView.findViewById(R.id.weeks_layout);
                    final LinearLayout months_layout = (LinearLayout) mainParentView.findViewById(R.id.months_layout);
                    // Uses the same 1 weekly, 2 monthly mapping as afterConfigureInflateView.
                    if (view instanceof Spinner) {
                        ((Spinner) view).setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                            @Override
                            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                                if (position == 1) {
                                    weeks_layout.setVisibility(View.VISIBLE);
                                } else {
                                    weeks_layout.setVisibility(View.GONE);
                                }

                                if (position == 2) {
                                    months_layout.setVisibility(View.VISIBLE);
                                } else {
                                    months_layout.setVisibility(View.GONE);
                                }
                                // The position is stored both through setValue and directly into
                                // itemJson.
                                setValue("onceTypeSpinner", position);
                                try {
                                    itemJson.put("value", position);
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
    }

    /**
     * Copies every form field into the config JSON and returns true only when the title is filled
     * and the end is not before the start; on false a toast tells the user why.
     */
    @Override
    public boolean saveDataToJson() {
        final View mainParentView = this.mainParentView;
        String typeDataSend = this.typeDataSend;
        String tag = (String) mainParentView.getTag();

        Log.e(LOG_TAG, "saveDataToJson() Start Save Json; typeDataSend =  " + typeDataSend);

        getItemConfigureJson(tag);

        final EditText titleEdit = (EditText) mainParentView.findViewById(R.id.title_edit);
        final Spinner taskStatusSpinner = ((Spinner) mainParentView.findViewById(R.id.status_spinner));
        final EditText noteEdit = ((EditText) mainParentView.findViewById(R.id.note_edit));
        final Spinner prioritySpinner = ((Spinner) mainParentView.findViewById(R.id.priority_spinner));

        // An empty title stops saving before anything is written and puts focus on the field.
        if (TextUtils.isEmpty(titleEdit.getText().toString())) {
            Toast.makeText(context, String.format(context.getString(R.string.field_required), context.getString(R.string.title)), Toast.LENGTH_LONG).show();
            titleEdit.setFocusableInTouchMode(true);
            titleEdit.requestFocus();
            return false;
        }

        // Spinners store their selected position, not the item text.
        setValue(taskStatusSpinner.getTag().toString(), taskStatusSpinner.getSelectedItemPosition());


        // The event-only fields (call type, weekdays, monthly choices and repeat count) are
        // written only for event forms, whose layout contains them.
        if (typeDataSend.equalsIgnoreCase("event")) {
            final Spinner f_spinner = ((Spinner) mainParentView.findViewById(R.id.call_type_spinner));
            setValue(f_spinner.getTag().toString(), f_spinner.getSelectedItemPosition());

            CheckBox sunB = (CheckBox) mainParentView.findViewById(R.id.sunCheckBox);
            CheckBox monB = (CheckBox) mainParentView.findViewById(R.id.monCheckBox);
            CheckBox tueB = (CheckBox) mainParentView.findViewById(R.id.tueCheckBox);
            CheckBox wedB = (CheckBox) mainParentView.findViewById(R.id.wedCheckBox);
            CheckBox thrB = (CheckBox) mainParentView.findViewById(R.id.thrCheckBox);
            CheckBox friB = (CheckBox) mainParentView.findViewById(R.id.friCheckBox);
            CheckBox satB = (CheckBox) mainParentView.findViewById(R.id.satCheckBox);

            setValue(sunB.getTag().toString(), sunB.isChecked());
            setValue(monB.getTag().toString(), monB.isChecked());
            setValue(tueB.getTag().toString(), tueB.isChecked());
            setValue(wedB.getTag().toString(), wedB.isChecked());
            setValue(thrB.getTag().toString(), thrB.isChecked());
            setValue(friB.getTag().toString(), friB.isChecked());
            setValue(satB.getTag().toString(), satB.isChecked());

            final EditText first_month_edit = (EditText) mainParentView.findViewById(R.id.first_month_edit);
            setValue(first_month_edit.getTag().toString(), first_month_edit.getText().toString());

            Spinner f_m_spinner = ((Spinner) mainParentView.findViewById(R.id.f_month_spinner));
            Spinner s_spinner = ((Spinner) mainParentView.findViewById(R.id.s_month_spinner));
            setValue(f_m_spinner.getTag().toString(), f_m_spinner.getSelectedItemPosition());
            setValue(s_spinner.getTag().toString(), s_spinner.getSelectedItemPosition());

            Spinner once_spinner = ((Spinner) mainParentView.findViewById(R.id.once_spinner));
            setValue(once_spinner.getTag().toString(), once_spinner.getSelectedItemPosition());

            // Event forms also check the end time; the check below for all forms checks the end date.
            boolean n0 = require("fromDateText", "fromTimeText", "toDateText", "toTimeText");
            // A failed end-time check on an event form returns before the shared fields below are
            // saved.
            if (!n0) {
                Toast.makeText(context, R.string.error_end_dt_lt_start_dt, Toast.LENGTH_LONG).show();
                return false;
            }
        }

        setValue(prioritySpinner.getTag().toString(), prioritySpinner.getSelectedItemPosition());
        // The chosen end and start dates are copied under viewEndDateText and viewDateText;
        // optLong yields 0 when no value is stored.
        long endDateTxt = getItemConfigureJson("toDateText").optLong("value");
        setValue("viewEndDateText", endDateTxt);
        long startDateTxt = getItemConfigureJson("fromDateText").optLong("value");
        setValue("viewDateText", startDateTxt);
        setValue(titleEdit.getTag().toString(), titleEdit.getText().toString());
        setValue(noteEdit.getTag().toString(), noteEdit.getText().toString());

        Spinner days_spinner = ((Spinner) mainParentView.findViewById(R.id.days_spinner));
        Spinner hours_spinner = ((Spinner) mainParentView.findViewById(R.id.hours_spinner));
        Spinner minuts_spinner = ((Spinner) mainParentView.findViewById(R.id.minutes_spinner));
        // Reminder spinners store positions that sendAdditionalCallToYetiForce maps back to
        // numbers through the same arrays.
        setValue(days_spinner.getTag().toString(), days_spinner.getSelectedItemPosition());
        setValue(hours_spinner.getTag().toString(), hours_spinner.getSelectedItemPosition());
        setValue(minuts_spinner.getTag().toString(), minuts_spinner.getSelectedItemPosition());

        // The title was already checked above, so this test passes here and the else branch's
        // prompt does not run after that early return.
        if (!TextUtils.isEmpty(titleEdit.getText())) {
            // With an empty end-time tag, require checks the end date at the start's time of day.
            boolean b = require("fromDateText", "fromTimeText", "toDateText", "");
            // A failed date check shows the toast but still ends with false, although the fields
            // above are already saved.
            if (!b) {
                Toast.makeText(context, R.string.error_end_dt_lt_start_dt, Toast.LENGTH_LONG).show();
            } else {
                return true;
            }
        } else {
            Toast.makeText(context, context.getString(R.string.error_field_required), Toast.LENGTH_LONG).show();
            titleEdit.setFocusableInTouchMode(true);
            titleEdit.requestFocus();
            titleEdit.setError(context.getString(R.string.error_field_required));
        }
        return false;
    }

    /**
     * Replaces each missing value (-1) with the current time. Each date is merged with its time
     * through DateTimeUtils.sumDateWithTimeToUTC, and the check passes when end >= start, so equal
     * instants pass. An empty endTime tag takes the start's time of day for the end.
     */
    private boolean require(String startDate, String startTime, String endDate, String endTime) {

        // Every missing value is replaced by this same moment, so two unset fields compare as
        // equal.
        long currentTime = Calendar.getInstance().getTimeInMillis();

        JSONObject jsonObject = getItemConfigureJson(startDate);
        long sval = jsonObject.optLong("value", -1);
        long sdVal = sval == -1 ? currentTime : sval;

        jsonObject = getItemConfigureJson(startTime);
        long st_t = jsonObject.optLong("value", -1);
        sval = (st_t == -1 ? currentTime : st_t);
        // The start instant merges the start date with the start time; an unset time uses now.
        sval = DateTimeUtils.sumDateWithTimeToUTC(sdVal, sval, false);


        //eval
        jsonObject = getItemConfigureJson(endDate);
        long end_d = jsonObject.optLong("value", -1);
        end_d = end_d == -1 ? currentTime : end_d;

        // With no end-time tag the end uses the start's time of day, so the check compares dates
        // only: start day 5 at 09:00 and end day 5 give equal instants and pass, while end day 4
        // fails.
        long val = st_t == -1 ? currentTime : st_t;
        if (!endTime.equalsIgnoreCase("")) {
            jsonObject = getItemConfigureJson(endTime);
            long end_t = jsonObject.optLong("value", -1);
            val = end_t == -1 ? currentTime : end_t;
        }
        val = DateTimeUtils.sumDateWithTimeToUTC(end_d, val, false);
        // The comparison uses >=, so an end equal to the start is accepted.
        return val >= sval;
    }
    //*endDynamicLayout
}
