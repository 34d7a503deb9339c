/*
 * Connects the app's call logging to a cloud CRM's REST API and drives the call-editing form used
 * for it. The interface overrides hand off to helpers that build JSON bodies and send them through
 * requestToCrm, which checks the login state and clears it on a 401. requestToCrm in turn calls
 * requestToActCrm, which builds the authenticated HTTP request and returns the status code and
 * body as two strings. Contact search and lookup turn CRM records into objects with Name, Id,
 * Phone and attributes, while call logging posts interactions or interaction series and records
 * the outcome with CallDetails.event. On the form side, each widget's value lives in the inherited
 * per-tag configuration JSON: afterConfigureInflateView fills defaults, configureView wires
 * listeners, saveDataToJson copies widget state back and validates it, and sendDataToCrm later
 * reads the same keys.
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
 * The constructor fixes the date and time display formats the base class works with; the time
 * format is read back through getTimeFormat() when the form fills its default end time.
 */
public class ACTEssential extends EntityBaseConfig implements IBaseConfig {
    /**
     * Every request path is appended to this base, so callers pass relative paths such as
     * "contacts" or "interactions/" + id with no leading slash.
     */
    public final String ACT_API_URL = "https://mycloud.act.com/act/api/";
    /**
     * Joined after the user's API key to form the Basic credentials on every request.
     */
    public final String ACT_API_DEVELOPER_KEY = "YOUR_ACT_DEVELOPER_KEY";
    private final String LOG_TAG = "Act";


    public ACTEssential(Context context) {
        super(context);
        // "hh:mm a" is a 12-hour clock with an AM/PM marker, so 14:05 displays as "02:05 PM".
        setDateFormat("MM/dd/yyyy");
        setTimeFormat("hh:mm a");
    }

    @Override
    public String sendDataAboutCallToCrm(Context context, ContactInfo ci) throws Exception {
        return sendCallToACTEssentialCrm(context, ci);
    }

    @Override
    public boolean sendDataToCrm(Context context, ContactInfo ci, JSONObject jsonData) throws Exception {
        // Cleared first so an error left by an earlier send cannot be reported for this one.
        ErrorLog.clear();
        if (jsonData == null) {
            Log.e(LOG_TAG, "sendDataToCrm: Empty JSON");
            ErrorLog.set(0, "Empty JSON", "", "");
            return false;
        }

        // jsonData is the form configuration built by saveDataToJson, and its "typeDataSend" key
        // picks the kind of record to create.
        String typeDataSend = jsonData.optString("typeDataSend");
        if (TextUtils.isEmpty(typeDataSend)) {
            Log.e(LOG_TAG, "sendDataToCrm: Unkn TypeDataSend");
            ErrorLog.set(0, "Unkn TypeDataSend", "", "");
            return false;
        }

        // Only "call" is handled; any other non-empty type falls through to false without setting
        // an ErrorLog entry.
        switch (typeDataSend) {
            case "call": return sendCallToACTEssentialCrm(context, jsonData, ci);
        }

        return false;
    }

    @Override
    public void correctSaveSet(Context context) {
        Utils.corectSaveSets(context);
    }

    @Override
    public String createContactInCrm(Context context, ContactInfo ci) throws Exception {
        return createContactInACTEssentialCrm(context, ci);
    }

    @Override
    public JSONArray searchObjectEvent(Context context, String textSearch, boolean isClientId) throws Exception {
        return getContactFromACTEssentialCrmByNameAndPhone(context, textSearch);
    }

    @Override
    public JSONArray searchObjectID(Context context, JSONArray ja) throws Exception {
        return getContactFromACTEssentialCrmById(context, ja);
    }

    @Override
    public boolean updateDataAboutCallToCrm(Context context, String crmId, String descr) throws Exception {
        return updateDataAboutCallById(context, crmId, descr);
    }

    @Override
    public String crmLogin(Context context, String login, String password, String key, String secret) throws Exception {
        // Only the key argument is used: login, password and secret are ignored, and the key
        // itself is returned as the session credential on success.
        return loginACTEssentialCrm(context, key);
    }

    public String loginACTEssentialCrm(Context context, String apikey) throws Exception {
        try {
            Log.d(LOG_TAG, "loginACTEssentialCrm");
            // Calls requestToActCrm directly, because requestToCrm returns null until a key is
            // stored and the account is marked logged in, which is what this call is meant to
            // establish.
            String[] results = requestToActCrm(context, apikey, 1, "userinfos/", "", null);
            if (results == null) {
                return "";
            }

            // The userinfos request succeeding with 200 is taken as proof the key works; the key
            // is then stored through CrmData.saveCrmAccountInfo and returned.
            if ("200".equals(results[0])) {
                CrmData.saveCrmAccountInfo("", "", apikey, "", "",  false);
                return apikey;
            } else if ("401".equals(results[0])) {
                // Only a 401 records a user-facing error, tagged with the "password" field; other
                // non-200 codes return "" with no ErrorLog entry.
                ErrorLog.set(Integer.parseInt(results[0]), context.getString(R.string.invalidApiKey), "", "password");
            }
        } catch (Exception ex) {
            // Exceptions are logged and swallowed, so callers see "" for network failures as well
            // as for rejected keys.
            Log.e(LOG_TAG, "loginACTEssentialCrm E: " + ex.getMessage());
        }

        return "";
    }

    /**
     * REQUEST
     */
    public String[] requestToCrm(Context context, int requestType, String url, String searchKey, JSONObject jo) throws Exception {
        // Gate for every request after login: with no logged-in state or an empty stored key it
        // returns null without touching the network, and every caller treats null as failure.
        String apikey = CrmData.getCrmPassword();
        if (!CrmData.isLogged() || TextUtils.isEmpty(apikey)) {
            Log.d(LOG_TAG, "requestToCrm not logged!");
            return null;
        }
        String[] results = requestToActCrm(context, apikey, requestType, url, searchKey, jo);
        // A 401 here means the stored key stopped working, so the account is marked logged out;
        // every later requestToCrm call then returns null until a new login succeeds.
        if (results != null && "401".equals(results[0])) {
            ErrorLog.set(Integer.parseInt(results[0]), context.getString(R.string.invalidApiKey), "", "password");
            CrmData.setLogged(false);
        }
        return results;
    }

    /**
     * Returns {status code, body} as strings, so callers compare with literals such as "200" or
     * "201"; returns null only when executing the request throws.
     */
    public String[] requestToActCrm(Context context, String apikey, int requestType, String url, String searchKey, JSONObject jo) throws Exception {
        String fullUrl = ACT_API_URL + url;

        RestClient client = null;

        Log.d(LOG_TAG, "requestToActCrm url: " + url, 4);

        client = new RestClient(fullUrl);
        client.addHeader("Content-Type", "application/json;charset=UTF-8");
        client.addHeader("Accept", "application/json");

        // Basic authentication over "apikey:developerKey"; NO_WRAP keeps Base64 from adding a line
        // break, which would corrupt the header value.
        String auth = apikey + ":" + ACT_API_DEVELOPER_KEY;
        client.addHeader(
                "Authorization",
                "Basic " + Base64.encodeToString(auth.getBytes(), Base64.NO_WRAP));

        // searchKey holds "name:value" pairs separated by newlines, and each pair is split on ":"
        // into a query parameter name and value; for example "$filter:(contains(firstName,'Ann'))"
        // becomes parameter "$filter" with value "(contains(firstName,'Ann'))".
        if (!TextUtils.isEmpty(searchKey)) {
            String[] searchArr = searchKey.split("\n");
            // With several lines each one becomes its own parameter; a single line is added as one
            // pair.
            if (searchArr.length > 1) {
                for (String sr1 : searchArr) {
                    String[] sarr = sr1.split(":");
                    client.addParam(sarr[0], sarr[1]);
                }
            } else {
                String[] sarr = searchKey.split(":");
                client.addParam(sarr[0], sarr[1]);
            }
        }

        // A body is attached only when one is given, so reads pass null and send no JSON.
        if (jo != null) {
            client.setJSON(jo);
            Log.d(LOG_TAG, "requestToActCrm jo: " + jo.toString());
        }

        try {
            int code = 0;
            String resp = "";

            // The request must run before the response body and code can be read from the client.
            client.execute(requestType);
            resp = client.getResponse();
            code = client.getResponseCode();

            Log.d(LOG_TAG, "requestToActCrm code: " + code + "; resp: " + Utils.subStr(resp, 5000, true));

            // The int code is turned into a string by concatenation, so 201 becomes "201".
            return new String[]{"" + code, resp};
        } catch (Exception ex) {
            Log.e(LOG_TAG, "requestToActCrm E: " + ex.getMessage());
        }
        return null;
    }


    /**
     * CONTACTS
     */
    public String createContactInACTEssentialCrm(Context context, ContactInfo ci) throws Exception {
        // Either name alone is enough, because the check runs on the concatenation; only when both
        // trim to empty is the last-name-required error set and "" returned.
        String checkFirstLastName = ci.firstName + ci.lastName;
        if (TextUtils.isEmpty(checkFirstLastName.trim())) {
            ErrorLog.set(0, String.format(context.getString(R.string.field_required), context.getString(R.string.last_name)), "");
            return "";
        }

        // Field mapping: the contact's number goes to businessPhone and its description to
        // customField1.
        JSONObject data = new JSONObject();
        data.put("firstName", ci.firstName);
        data.put("lastName", ci.lastName);
        data.put("company", ci.company);
        data.put("businessPhone", ci.number);
        data.put("customField1", ci.description);

        Log.d(LOG_TAG, "createContact");
        try {
            // Creation counts as successful only on status 201; any other code, a null result or
            // an exception falls through to the failure event below.
            String[] results = requestToCrm(context, 3, "contacts", "", data);
            if (results != null) {
                if ("201".equals(results[0])) {
                    JSONObject jo = new JSONObject(results[1]);

                    try {
                        // getString throws when the response has no "id", and that is caught just
                        // below, so the method still ends with the failure event and "".
                        String id = jo.getString("id");
                        if (id != null) {
                            JSONObject jor = new JSONObject();
                            // The result is {"name","id"}, with the name trimmed so a blank part
                            // leaves no stray space; for example first "" and last "Doe" gives
                            // "Doe".
                            jor.put("name", (ci.firstName + " " + ci.lastName).trim());
                            jor.put("id", id);
                            // Logs the success against the call history entry, with the request
                            // body and the new contact id.
                            CallDetails.event(ci.callHistoryId, "cr_contact", 1, data.toString(), id);
                            return jor.toString();
                        }
                    } catch (Exception ex) {
                        Log.d(LOG_TAG, "createContact E1: " + ex.getMessage());
                    }
                }
            }
        } catch (Exception ex) {
            Log.d(LOG_TAG, "createContact E: " + ex.getMessage());
        }

        // Failure event with status -1, reached for every path that did not return above.
        CallDetails.event(ci.callHistoryId, "cr_contact", -1, data.toString(), "");
        return "";
    }

    /**
     * Searches contacts by phone or name with one filtered request per field and concatenates all
     * matches; a contact matching several fields appears once per field, and null is returned
     * instead of an empty array when nothing matches.
     */
    public JSONArray getContactFromACTEssentialCrmByNameAndPhone(Context context, String name) throws Exception {
        // "+" is removed so an international number such as "+123" is tested and searched as
        // "123".
        String searchBy = name.replace("+", "");

        String[] searchTypeStr = null;

        // When Utils.isDigitOnly accepts the stripped text, three phone fields are searched;
        // otherwise the first and last name fields are searched.
        if (Utils.isDigitOnly(searchBy)) {
            //search by phone
            searchTypeStr = new String[]{"businessPhone", "mobilePhone", "homePhone"};
        } else {
            //search by name
            searchTypeStr = new String[]{"firstName", "lastName"};
        }

        JSONObject jo = new JSONObject();
        JSONArray jaOut = new JSONArray();

        Log.d(LOG_TAG, "getContactByNameAndPhone");
        for (int k=0; k<searchTypeStr.length; k++) {
            try {
                // single quotes are doubled to keep the search text inside the OData string literal
                String[] results = requestToCrm(
                        context,
                        1,
                        "contacts",
                        String.format("$filter:(contains(%s,'%s'))", searchTypeStr[k], searchBy.replace("'", "''")),
                        null);
                // A failed or non-200 request for one field only skips that field, and the
                // remaining fields are still searched.
                if (results == null || !"200".equals(results[0])) {
                    continue;
                }

                // The body is parsed as a JSON array of contact records; if parsing fails, the
                // outer catch logs it and moves on to the next field.
                JSONArray jaRez = new JSONArray(results[1]);
                try {
                    // An error on one record stops the rest of this field's records, but records
                    // already added stay in the output.
                    for (int i=0; i<jaRez.length(); i++) {
                        jo = new JSONObject();
                        JSONObject jRezI = jaRez.getJSONObject(i);

                        // "id" is required, because its getString is not guarded, while missing
                        // name parts silently become "" and a missing businessPhone is logged and
                        // left as "".
                        String id = jRezI.getString("id");
                        String firstName = "";
                        try {
                            firstName = jRezI.getString("firstName");
                        } catch (JSONException ex) { }
                        String lastName = "";
                        try {
                            lastName = jRezI.getString("lastName");
                        } catch (JSONException ex) { }
                        String phone = "";
                        try {
                            phone = jRezI.getString("businessPhone");
                        } catch (JSONException ex) {
                            Log.e(LOG_TAG, "getContactByNameAndPhone ph E: " + ex.getMessage());
                        }

                        // This output shape (Name, Id, Phone, attributes.type "Contacts") matches
                        // getContactFromACTEssentialCrmById, so callers can handle search and
                        // lookup results the same way.
                        jo.put("Name", (firstName + " " + lastName).trim());
                        jo.put("Id", "" + id);
                        jo.put("Phone", phone);
                        jo.put("attributes", new JSONObject().put("type", "Contacts"));

                        // Appends at the current length, so records keep the order of fields and
                        // then of the server's results.
                        jaOut.put(jaOut.length(), jo);
                    }
                } catch (Exception ex) {
                    Log.e(LOG_TAG, "getContactByNameAndPhone E1: " + ex.getMessage());
                }
            } catch (Exception ex) {
                Log.d(LOG_TAG, "getContactByNameAndPhone E: " + ex.getMessage());
                continue;
            }
        }

        // An empty result becomes null, the same value callers get from the id lookup when nothing
        // matches.
        if (jaOut.length() > 0) {
            return jaOut;
        }
        return null;
    }

    /**
     * Fetches each referenced contact by id and returns the records in the same shape as the
     * search; an id that fails to load is skipped, and null is returned when none load.
     */
    private JSONArray getContactFromACTEssentialCrmById(Context context, JSONArray ja) throws Exception {
        JSONObject jo = new JSONObject();
        JSONArray jaOut = new JSONArray();

        int len = ja.length();
        // Empty input returns null at once, with no requests made.
        if (len == 0) {
            return null;
        }

        for (int i=0; i<len; i++) {
            // Id and Type are read outside the try, so an element missing either key throws out of
            // the whole method instead of being skipped.
            String id1 = ja.getJSONObject(i).getString("Id");
            String type1 = ja.getJSONObject(i).getString("Type");

            // The id is appended to the path as given, producing for example "contacts/42".
            String url = "contacts/" + id1;

            Log.d(LOG_TAG, "getContactById");
            try {
                String[] results = requestToCrm(context, 1, url, "", null);
                // A non-200 result for one id skips only that id.
                if (results == null || !"200".equals(results[0])) {
                    continue;
                }

                JSONObject jRezI = new JSONObject(results[1]);

                try {
                    jo = new JSONObject();

                    String firstName = "";
                    try {
                        firstName = jRezI.getString("firstName");
                    } catch (JSONException ex) { }
                    String lastName = "";
                    try {
                        lastName = jRezI.getString("lastName");
                    } catch (JSONException ex) { }
                    String phone = "";
                    try {
                        phone = jRezI.getString("businessPhone");
                    } catch (JSONException ex) {
                        Log.e(LOG_TAG, "getContactById ph E: " + ex.getMessage());
                    }

                    jo.put("Name", (firstName + " " + lastName).trim());
                    // Id is taken from the request input rather than the response, so it matches
                    // what the caller asked for.
                    jo.put("Id", "" + id1);
                    jo.put("Phone", phone);
                    jo.put("attributes", new JSONObject().put("type", "Contacts"));

                    jaOut.put(jaOut.length(), jo);
                } catch (Exception ex) {
                    Log.e(LOG_TAG, "getContactById E1: " + ex.getMessage());
                }

            } catch (Exception ex) {
                Log.d(LOG_TAG, "getContactById E: " + ex.getMessage());
            }
        }

        if (jaOut.length() > 0) {
            return jaOut;
        }
        return null;
    }


    /**
     * CALLS
     */
    private String sendCallToACTEssentialCrm(Context context, ContactInfo ci) throws Exception {
        // Logs a finished call for ci as a "Call" interaction linked to ci.crmId, returning the
        // new interaction id or "" when creation fails.
        JSONArray contactsA = new JSONArray();

        Calendar mCalendar = Calendar.getInstance();

        // A literal 'Z' combined with the UTC zone gives true UTC timestamps, and Locale.US keeps
        // the digits ASCII whatever the device locale is.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
        SimpleDateFormat sdf1 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        sdf1.setTimeZone(TimeZone.getTimeZone("UTC"));

        String isoDate2 = sdf.format(new Date(mCalendar.getTimeInMillis()));
        isoDate2 = isoDate2.replaceAll("[\\s]", "T");

        mCalendar.getTimeZone().getDisplayName();
        Log.d("Time zone", "="+mCalendar.getTimeZone().getDisplayName());

        long from = ci.date;
        // ci.duration is treated as seconds and converted to milliseconds with a long
        // multiplication; for example from 60,000 ms with duration 90 gives to 150,000 ms.
        long to = from + ci.duration * 1000L;

        String fromUtc = sdf.format(new Date(from));
        String toUtc = sdf.format(new Date(to));

        // The subject comes from the base class's getDataSendTitle for the "Call" type and this
        // contact.
        String subject = getDataSendTitle(context, "Call", ci);

        JSONObject data = new JSONObject();
        data.put("type", "Call");

        Calendar calendar = Calendar.getInstance();
        TimeZone tz = calendar.getTimeZone();

        data.put("subject", subject);
        // notes is sent only when the description has text, so an empty description leaves the
        // field out.
        if (!TextUtils.isEmpty(ci.description)) {
            data.put("notes", ci.description);
        }
        data.put("startTime", fromUtc);
        data.put("endTime", toUtc);
        // isCompleted is sent as the string "true" rather than a JSON boolean.
        data.put("isCompleted", "true");
        // The device time zone ID is sent alongside the UTC start and end times.
        data.put("timeZone", tz.getID());

        JSONObject jo2 = new JSONObject();
        // The interaction is tied to one contact, identified by ci.crmId and labelled with
        // ci.name.
        jo2.put("id", ci.crmId);
        jo2.put("displayName", ci.name);

        contactsA.put(contactsA.length(), jo2);
        data.put("contacts", contactsA);

        Log.d(LOG_TAG, "sendCall");
        String[] results = null;
        try {
            // Only status 201 with an "id" in the body counts as success; a missing id throws and
            // is caught, ending in the failure event.
            results = requestToCrm(context, 3, "interactions", "", data);
            if (results != null) {
                if ("201".equals(results[0])) {
                    JSONObject jo = new JSONObject(results[1]);
                    String id = jo.getString("id");
                    CallDetails.event(ci.callHistoryId, "cr_call", 1, ci.crmId, id);
                    return id;
                }
            }
        } catch (Exception ex) {
            Log.e(LOG_TAG, "sendCall E: " + ex.getMessage());
        }

        // The failure event keeps the server's response body when a response came back, otherwise
        // "".
        CallDetails.event(ci.callHistoryId, "cr_call", -1, ci.crmId, results != null ? results[1] : "");
        return "";
    }

    /**
     * Reads an interaction and appends descr to its existing notes, separated by a space and
     * trimmed; for example notes "Left message" with descr "Called back" becomes "Left message
     * Called back", and no notes gives "Called back". It returns the whole modified object, or
     * null on any failure.
     */
    private JSONObject getDataAboutCallById(Context context, String id, String descr) throws Exception {
        String url = "interactions/" + id;

        JSONObject jaOut = null;

        try {
            Log.d(LOG_TAG, "getDataAboutCallById");
            String[] results = requestToCrm(context, 1, url, "", null);
            if (results != null) {
                if ("200".equals(results[0])) {
                    JSONObject jo = new JSONObject(results[1]);
                    jo.put("notes", String.format("%s %s", jo.optString("notes", ""), descr).trim());
                    return jo;
                }
            }
        } catch (Exception ex) {
            Log.e(LOG_TAG, "getDataAboutCallById E: " + ex.getMessage());
        }

        return jaOut;
    }

    private boolean updateDataAboutCallById(Context context, String id, String descr) throws Exception {
        // Read-modify-write: the fetched object, with its notes already extended, is sent back in
        // full, so the server's other fields are returned unchanged.
        JSONObject jo = getDataAboutCallById(context, id, descr);
        if (jo == null) {
            return false;
        }

        String url = "interactions/" + id;

        try {
            Log.d(LOG_TAG, "updateDataAboutCallById");
            // Sends the object back to the same "interactions/" + id path; only status 200 counts
            // as an update.
            String[] results = requestToCrm(context, 6, url, "", jo);
            if (results != null) {
                if ("200".equals(results[0])) {
                    return true;
                }
            }
        } catch (Exception ex) {
            Log.e(LOG_TAG, "updateDataAboutCallById E: " + ex.getMessage());
        }
        return false;
    }

    /**
     * Creates a call interaction series from the saved form values in jsonData, keyed by the
     * widget tags that saveDataToJson writes. Required keys are read without guards, so a missing
     * one throws JSONException to the caller, while only the notes field is optional.
     */
    private boolean sendCallToACTEssentialCrm(Context context, JSONObject jsonData, ContactInfo callInfo) throws Exception {
        String crmId = callInfo.crmId;

        String apikey = CrmData.getCrmPassword();

        Calendar mCalendar = Calendar.getInstance();
        String typeDataSend = jsonData.optString("typeDataSend");

        // Each date and time pair is merged into one instant by dateTimeConvert; optLong yields 0
        // when "value" is absent.
        long viewDate = jsonData.getJSONObject("fromDateText").optLong("value");
        long viewTime = jsonData.getJSONObject("fromTimeText").optLong("value");

        long from = dateTimeConvert(viewDate, viewTime);

        viewDate = jsonData.getJSONObject("toDateText").optLong("value");
        viewTime = jsonData.getJSONObject("toTimeText").optLong("value");

        long to = dateTimeConvert(viewDate, viewTime);

        String subject = jsonData.getJSONObject("titleEdit").getString("value");
        String description = jsonData.getJSONObject("detailEdit").getString("value");

        boolean statusCheckBox = jsonData.getJSONObject("statusCheckBox").getBoolean("value");
        // The checkbox state is sent as the string "true" or "false", matching the other call
        // path.
        String status = statusCheckBox ? "true" : "false";

        String notes = "";
        try {
            notes = jsonData.getJSONObject("notesEdit").getString("value");
        } catch (Exception ex) {
            Log.e(LOG_TAG, "sendCall2 E: " + ex.getMessage());
        }

        JSONArray contactsA = new JSONArray();

        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));

        String startTime = sdf.format(new Date(from));
        String endTime = sdf.format(new Date(to));

        JSONObject data = new JSONObject();
        data.put("type", "Call");
        data.put("subject", subject);
        data.put("details", description);
        // notes is always sent here, as "" when the notes field is missing, unlike the other call
        // path, which leaves it out.
        data.put("notes", notes);
        data.put("startTime", startTime);
        data.put("endTime", endTime);
        data.put("isCompleted", "" + status);

        JSONObject recurSpec = new JSONObject();
        JSONObject erJo = new JSONObject();
        JSONObject recurDayJo = new JSONObject();

        try {
            // Recurrence fields are built only when the repeat box is checked; any exception while
            // building them returns false before a request is sent and without a CallDetails
            // event.
            if (jsonData.getJSONObject("repeatCheckBox").getBoolean("value")) {
                int onceType = jsonData.getJSONObject("onceTypeSpinner").getInt("value");
                // recurType is the zero-based position of the type spinner, and positions 1 and 2
                // add the extra day settings below.
                recurSpec.put("recurType", onceType);

                switch (onceType) {
                    case 1: {
                        // Days are numbered from 0 for Sunday through 6 for Saturday, in checkbox
                        // order; for example Monday and Wednesday checked gives [1,3].
                        List<Object> daysOfWeeka = new ArrayList<Object>();
                        if (jsonData.getJSONObject("sunCheckBox").getBoolean("value")) {
                            daysOfWeeka.add(0);
                        }
                        if (jsonData.getJSONObject("monCheckBox").getBoolean("value")) {
                            daysOfWeeka.add(1);
                        }
                        if (jsonData.getJSONObject("tueCheckBox").getBoolean("value")) {
                            daysOfWeeka.add(2);
                        }
                        if (jsonData.getJSONObject("wedCheckBox").getBoolean("value")) {
                            daysOfWeeka.add(3);
                        }
                        if (jsonData.getJSONObject("thrCheckBox").getBoolean("value")) {
                            daysOfWeeka.add(4);
                        }
                        if (jsonData.getJSONObject("friCheckBox").getBoolean("value")) {
                            daysOfWeeka.add(5);
                        }
                        if (jsonData.getJSONObject("satCheckBox").getBoolean("value")) {
                            daysOfWeeka.add(6);
                        }

                        JSONObject jo2 = new JSONObject();
                        JSONArray daysOfWeek = new JSONArray();
                        // With no day checked, an empty daysOfWeek array is still sent.
                        if (daysOfWeeka.size() > 0) {
                            for (int k=0; k<daysOfWeeka.size(); k++) {
                                daysOfWeek.put(daysOfWeek.length(), daysOfWeeka.get(k));
                            }
                        }
                        jo2.put("daysOfWeek", daysOfWeek);
                        recurSpec.put("recurDay", jo2);
                        break;
                    }
                    case 2: {
                        // firstMonthRB selects dayType 0, anything else dayType 1; the object is
                        // stored in recurSpec only after the end condition is built.
                        if (jsonData.getJSONObject("firstMonthRB").getBoolean("value")) {
                            recurDayJo = new JSONObject("{\"dayType\":0}");
                        } else {
                            recurDayJo = new JSONObject("{\"dayType\":1}");
                        }
                        break;
                    }
                }
                // The spinner position is zero-based, so position 0 sends frequency 1 and position
                // 4 sends 5.
                recurSpec.put("frequency", jsonData.getJSONObject("onceSpinner").getInt("value") + 1);

                // seriesStart is taken from the untilDateText and untilTimeText pair, merged with
                // dateTimeConvert and formatted in UTC.
                viewDate = jsonData.getJSONObject("untilDateText").getLong("value");
                viewTime = jsonData.getJSONObject("untilTimeText").getLong("value");

                viewDate = dateTimeConvert(viewDate, viewTime);
                recurSpec.put("seriesStart", sdf.format(new Date(viewDate)));

                //End condition
                if (jsonData.getJSONObject("secondERB").getBoolean("value")) {
                    // The occurrence count is parsed from the afterEdit text; for example "5"
                    // gives {"endType": 1, "maxOccurrences": 5}, and non-numeric text throws
                    // NumberFormatException, which is caught and returns false.
                    int afterEvents = Integer.parseInt(jsonData.getJSONObject("afterEdit").getString("value"));
                    erJo = new JSONObject( String.format("{\"endType\": 1, \"maxOccurrences\": %d}", afterEvents));

                }
                // Checked after secondERB, so if both flags are true the end date replaces the
                // count; only the date field's value is used, formatted as a UTC timestamp.
                if (jsonData.getJSONObject("thirdERB").getBoolean("value")) {
                    viewDate = jsonData.getJSONObject("onDateText").getLong("value");

                    String onText = sdf.format(new Date(viewDate));
                    erJo = new JSONObject( String.format("{\"endType\": 2, \"maxOccurrences\": null, \"endDate\": \"%s\"}", onText));

                }

                // recurDayJo is filled only in the position-2 branch, so for position 1 the
                // daysOfWeek object put earlier stays in place.
                if (recurDayJo.length() != 0) {
                    recurSpec.put("recurDay", recurDayJo);
                }

                // With firstERB selected neither end branch runs, erJo stays empty and seriesEnd
                // is left out.
                if (erJo.length() != 0) {
                    recurSpec.put("seriesEnd", erJo);
                }
            }
        } catch (Exception ex) {
            Log.e(LOG_TAG, "sendCall2 cr jo E: " + ex.getMessage());
            return false;
        }

        // When repeat is off, recurSpec is empty and the field is left out of the body.
        if (recurSpec.length() != 0) {
            data.put("recurSpec", recurSpec);
        }

        Calendar calendar = Calendar.getInstance();
        TimeZone tz = calendar.getTimeZone();
        data.put("timeZone", tz.getID());

        JSONObject jo2 = new JSONObject();
        jo2.put("id", crmId);
        jo2.put("displayName", callInfo.name);

        contactsA.put(contactsA.length(), jo2);
        data.put("contacts", contactsA);

        Log.d(LOG_TAG, "sendCall2");
        String[] results = null;
        int success = -1;
        boolean returnValue = false;
        try {
            // The series endpoint is used whether or not recurrence was set; only status 201
            // counts as success.
            results = requestToCrm(context, 3, "interactionSeries", "", data);
            if (results != null) {
                if ("201".equals(results[0])) {
                    success = 1;
                    returnValue = true;
                }
            }
        } catch (Exception ex) {
            Log.e(LOG_TAG, "sendCall2 E: " + ex.getMessage());
        }

        // Logged for success (1) and failure (-1) alike, recording the full request body.
        CallDetails.event(callInfo.callHistoryId, "cr_add_call", success, crmId, data.toString());

        return returnValue;
    }

    @Override
    public int getInflateResourceId(String langIso) {
        // Both branches return the same layout, so neither langIso nor the device language changes
        // the result.
        String current = Locale.getDefault().getLanguage();

        boolean compare = current.equalsIgnoreCase("ja");

        if (compare){

            return R.layout.activity_edit_call_essential;
        }
        else {
            return R.layout.activity_edit_call_essential;
        }
    }

    @Override
    public void afterConfigureInflateView() {
        // One "now" is shared by every default below, so the start, end, until and on fields all
        // get the same instant.
        long atDate = Calendar.getInstance().getTimeInMillis();

        TextView currentDateTextView = (TextView) mainParentView.findViewById(R.id.from_date_text);
        TextView currentTimeTextView = (TextView) mainParentView.findViewById(R.id.from_time_text);

        TextView currentDateTextView1 = (TextView) mainParentView.findViewById(R.id.to_date_text);
        TextView currentDateTextView2 = (TextView) mainParentView.findViewById(R.id.until_date_text);
        TextView currentTimeTextView2 = (TextView) mainParentView.findViewById(R.id.until_time_text);
        TextView currentDateTextView4 = (TextView) mainParentView.findViewById(R.id.on_date_text);

        try {
            // Each view's tag is its key in the configuration JSON; a stored value of -1 means
            // unset and is replaced with now, while a missing "value" throws and is only logged.
            long value = getItemConfigureJson(currentDateTextView.getTag().toString()).getLong("value");
            if (value == -1L) {
                setValue(currentDateTextView.getTag().toString(), atDate);
            }
        } catch (JSONException e) {
            Log.e(LOG_TAG, "afterConfigureInflateView() startDateText E: " + e.getMessage());
        }

        try {
            long value = getItemConfigureJson(currentTimeTextView.getTag().toString()).getLong("value");
            if (value == -1L) {
                setValue(currentTimeTextView.getTag().toString(), atDate);
            }
        } catch (JSONException e) {
            Log.e(LOG_TAG, "afterConfigureInflateView() startTimeText E: " + e.getMessage());
        }

        try {
            long value = getItemConfigureJson(currentDateTextView1.getTag().toString()).getLong("value");
            if (value == -1L) {
                setValue(currentDateTextView1.getTag().toString(), atDate);
            }
        } catch (JSONException e) {
            Log.e(LOG_TAG, "afterConfigureInflateView() endDateText E: " + e.getMessage());
        }

        try {
            long value = getItemConfigureJson(currentDateTextView2.getTag().toString()).getLong("value");
            if (value == -1L) {
                setValue(currentDateTextView2.getTag().toString(), atDate);
            }
        } catch (JSONException e) {
            Log.e(LOG_TAG, "afterConfigureInflateView() until_date_text E: " + e.getMessage());
        }

        try {
            long value = getItemConfigureJson(currentTimeTextView2.getTag().toString()).getLong("value");
            if (value == -1L) {
                setValue(currentTimeTextView2.getTag().toString(), atDate);
            }
        } catch (JSONException e) {
            Log.e(LOG_TAG, "afterConfigureInflateView() until_time_text E: " + e.getMessage());
        }

        try {
            long value = getItemConfigureJson(currentDateTextView4.getTag().toString()).getLong("value");
            if (value == -1L) {
                setValue(currentDateTextView4.getTag().toString(), atDate);
            }
        } catch (JSONException e) {
            Log.e(LOG_TAG, "afterConfigureInflateView() on_date_text E: " + e.getMessage());
        }

        // Formats with the "hh:mm a" pattern from the constructor so the default end time text
        // matches the other time fields.
        SimpleDateFormat sdf = new SimpleDateFormat(getTimeFormat());
        TextView tv = (TextView) mainParentView.findViewById(R.id.from_time_text1);
        String toTimeTag = tv.getTag().toString();

        JSONObject jsonConf = getItemConfigureJson(toTimeTag);
        try {
            long value = jsonConf.getLong("value");
            if (value == -1L) {
                // The end time defaults to one hour after now (3,600,000 ms); for example 14:00
                // shows "03:00 PM". The text is set directly because only the stored value would
                // otherwise change.
                setValue(toTimeTag, atDate + TimeUnit.MINUTES.toMillis(60));
                TextView viewElem = (TextView) mainParentView.findViewById(R.id.from_time_text1);
                viewElem.setText(sdf.format(atDate + TimeUnit.MINUTES.toMillis(60)));
            }
        } catch (JSONException ex) {
            Log.e(LOG_TAG, "afterConfigureInflateView; E71:" + ex.getMessage());
        }

        // The spinner needs its adapter before the saved selection can be restored below.
        ArrayAdapter adapter = new ArrayAdapter(
            context,
            R.layout.spinner_row_ex2,
            R.id.spinner_srm_name,
            Utils.getSpicificArr(1, 31));
        Spinner spin = (Spinner) mainParentView.findViewById(R.id.once_spinner);
        spin.setAdapter(adapter);


        String onceSpinnerTag = spin.getTag().toString();

        jsonConf = getItemConfigureJson(onceSpinnerTag);

        // optInt falls back to -1 when nothing is saved, leaving the spinner at its default
        // position.
        int once_spinner_value = jsonConf.optInt("value", -1);
        if (once_spinner_value > -1) {
            ((Spinner) mainParentView.findViewById(R.id.once_spinner)).setSelection(once_spinner_value);
        }

        CheckBox checkBox1 = (CheckBox) mainParentView.findViewById(R.id.repeat_check_box);
        LinearLayout linearLayout1 = (LinearLayout) mainParentView.findViewById(R.id.repeat_layout);
        jsonConf = getItemConfigureJson(checkBox1.getTag().toString());
        // The repeat section's visibility follows the saved flag and stays hidden when the flag is
        // missing.
        if (jsonConf.optBoolean("value", false)) {
            linearLayout1.setVisibility(View.VISIBLE);
        } else {
            linearLayout1.setVisibility(View.GONE);
        }

        try {
            // Position 1 shows the weekday row and position 2 the month row, the same rule the
            // onceTypeSpinner listener applies; a missing value leaves both layouts as inflated.
            jsonConf = getItemConfigureJson(((Spinner) mainParentView.findViewById(R.id.once_type_spinner)).getTag().toString());
            int selectedItemPosition = jsonConf.getInt("value");
            LinearLayout weeksLayout = (LinearLayout) mainParentView.findViewById(R.id.weeks_layout);
            LinearLayout monthLayout = (LinearLayout) mainParentView.findViewById(R.id.months_layout);

            if (selectedItemPosition == 1) {
                weeksLayout.setVisibility(View.VISIBLE);
            } else {
                weeksLayout.setVisibility(View.GONE);
            }

            if (selectedItemPosition == 2) {
                monthLayout.setVisibility(View.VISIBLE);
            } else {
                monthLayout.setVisibility(View.GONE);
            }

        } catch (JSONException ex) {
            Log.e(LOG_TAG, "afterConfigureInflateView() E:" + ex.getMessage());
        }


        /*END CONDITION*/
        RadioGroup rbBEndsOn = (RadioGroup) mainParentView.findViewById(R.id.endsRG);
        RadioButton rb1 = (RadioButton) mainParentView.findViewById(R.id.firstERB);
        RadioButton rb2 = (RadioButton) mainParentView.findViewById(R.id.secondERB);
        RadioButton rb3 = (RadioButton) mainParentView.findViewById(R.id.thirdERB);

        String rb1Tag = rb1.getTag().toString();
        String rb2Tag = rb2.getTag().toString();

        boolean rb1B = false;
        boolean rb2B = false;

        try {
            rb1B = getItemConfigureJson(rb1Tag).getBoolean("value");
        } catch (JSONException ex) {
            Log.e(LOG_TAG, "afterConfigureInflateView()  rb1B E:" + ex.getMessage());
        }

        try {
            rb2B = getItemConfigureJson(rb2Tag).getBoolean("value");
        } catch (JSONException ex) {
            Log.e(LOG_TAG, "afterConfigureInflateView()  rb2B E:" + ex.getMessage());
        }

        // Restores the end-condition choice: firstERB disables both the count and date inputs,
        // secondERB disables only the date inputs, and otherwise thirdERB is checked and only the
        // count inputs are disabled.
        if (rb1B) {
            rbBEndsOn.check(R.id.firstERB);
            LinearLayout linearLayout2 = (LinearLayout) mainParentView.findViewById(R.id.second_rb_layout);
            disableLayout(linearLayout2, false);
            LinearLayout linearLayout4 = (LinearLayout) mainParentView.findViewById(R.id.onDateLayout);
            disableLayout(linearLayout4, false);
        } else if (rb2B) {
            rbBEndsOn.check(R.id.secondERB);
            LinearLayout linearLayout4 = (LinearLayout) mainParentView.findViewById(R.id.onDateLayout);
            disableLayout(linearLayout4, false);
        } else {
            rbBEndsOn.check(R.id.thirdERB);
            LinearLayout linearLayout2 = (LinearLayout) mainParentView.findViewById(R.id.second_rb_layout);
            disableLayout(linearLayout2, false);
        }

        RadioGroup radioButton = (RadioGroup) mainParentView.findViewById(R.id.radioR);
        RadioButton rb1B1 = (RadioButton) mainParentView.findViewById(R.id.firstMonthRB);
        RadioButton rb2B1 = (RadioButton) mainParentView.findViewById(R.id.secondMonthRB);

        String rb1B1Tag = rb1B1.getTag().toString();
        String rb2B1Tag = rb2B1.getTag().toString();

        boolean rbB = false;
        boolean rb1B2 = false;

        try {
            rbB = getItemConfigureJson(rb1B1Tag).getBoolean("value");
        } catch (JSONException ex) {
            Log.e(LOG_TAG, "afterConfigureInflateView()  rb1B E:" + ex.getMessage());
        }

        try {
            rb1B2 = getItemConfigureJson(rb2B1Tag).getBoolean("value");
        } catch (JSONException ex) {
            Log.e(LOG_TAG, "afterConfigureInflateView()  rb2B E:" + ex.getMessage());
        }

        // The choice rests only on firstMonthRB's flag, so when neither flag is saved the second
        // option is checked.
        if (rbB) {
            radioButton.check(R.id.firstMonthRB);
        } else {
            radioButton.check(R.id.secondMonthRB);
        }

    }

    /**
     * Sets the enabled state of the layout's direct children only; views nested deeper keep their
     * state.
     */
    private void disableLayout(LinearLayout layout, boolean isEnabled) {
        for (int i = 0; i < layout.getChildCount(); i++) {
            View child = layout.getChildAt(i);
            child.setEnabled(isEnabled);
        }
    }

    @Override
    public void configureView(View view) {
        // The base class configures the view first; the switch then adds listeners by tag. jo is
        // that tag's configuration object, captured so listeners can write straight into the
        // stored configuration.
        super.configureView(view);
        final String tag = (String) view.getTag();
        final JSONObject jo = getItemConfigureJson(tag);

        if (TextUtils.isEmpty(tag)) {
            return;
        }

        switch (tag) {
            // Keeps the three end-condition flags mutually exclusive in the configuration and
            // enables only the inputs that belong to the checked option.
            case "endsRG": {
                RadioGroup radioButtonGroup = ((RadioGroup) view);

                radioButtonGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(RadioGroup radioGroup, int i) {
                        if (i == R.id.firstERB) {
                            LinearLayout linearLayout2 = (LinearLayout) mainParentView.findViewById(R.id.second_rb_layout);
                            disableLayout(linearLayout2,false);
                            LinearLayout linearLayout4 = (LinearLayout) mainParentView.findViewById(R.id.onDateLayout);
                            disableLayout(linearLayout4,false);
                            ACTEssential.this.setValue("firstERB", true);
                            ACTEssential.this.setValue("secondERB", false);
                            ACTEssential.this.setValue("thirdERB", false);
                        } else if (i == R.id.secondERB) {
                            LinearLayout linearLayout2 = (LinearLayout) mainParentView.findViewById(R.id.second_rb_layout);
                            disableLayout(linearLayout2,true);
                            LinearLayout linearLayout4 = (LinearLayout) mainParentView.findViewById(R.id.onDateLayout);
                            disableLayout(linearLayout4,false);
                            ACTEssential.this.setValue("firstERB", false);
                            ACTEssential.this.setValue("secondERB", true);
                            ACTEssential.this.setValue("thirdERB", false);
                        } else if (i == R.id.thirdERB) {
                            LinearLayout linearLayout2 = (LinearLayout) mainParentView.findViewById(R.id.second_rb_layout);
                            disableLayout(linearLayout2,false);
                            LinearLayout linearLayout4 = (LinearLayout) mainParentView.findViewById(R.id.onDateLayout);
                            disableLayout(linearLayout4,true);
                            ACTEssential.this.setValue("firstERB", false);
                            ACTEssential.this.setValue("secondERB", false);
                            ACTEssential.this.setValue("thirdERB", true);
                        }
                    }
                });
                break;
            }
            // Keeps the two month-option flags mutually exclusive, mirroring what the user checks.
            case "radioR": {
                RadioGroup radioButtonGroup = ((RadioGroup) view);

                radioButtonGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(RadioGroup radioGroup, int i) {
                        if (i == R.id.firstMonthRB) {
                            ACTEssential.this.setValue("firstMonthRB", true);
                            ACTEssential.this.setValue("secondMonthRB", false);
                        } else if (i == R.id.secondMonthRB) {
                            ACTEssential.this.setValue("firstMonthRB", false);
                            ACTEssential.this.setValue("secondMonthRB", true);
                        }
                    }
                });
                break;
            }
            // Stores the repeat flag in this tag's configuration object and shows or hides the
            // recurrence section as soon as the box changes.
            case "repeatCheckBox": {
                if (view instanceof CheckBox) {
                    final LinearLayout llFrom = (LinearLayout) mainParentView.findViewById(R.id.repeat_layout);
                    
                    ((CheckBox) view).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                            try {
                                jo.put("value", isChecked);

                                if (isChecked) {
                                    llFrom.setVisibility(View.VISIBLE);
                                } else {
                                    llFrom.setVisibility(View.GONE);
                                }
                            } catch (Exception ex) {
                                // The log records the send type and tag, since the exception
                                // itself is not logged.
                                Log.e(LOG_TAG, String.format("configureView;  ssetOnCheckedChangeListener - type: %s tag: %s", typeDataSend, tag));
                            }
                        }
                    });
                }
                break;
            }

            // Last case with no break, so it simply falls out of the switch. The listener toggles
            // the weekday and month rows by position, using the same rule as
            // afterConfigureInflateView.
            case "onceTypeSpinner": {
                final LinearLayout weeksLayout = (LinearLayout) mainParentView.findViewById(R.id.weeks_layout);
                final LinearLayout monthsLayout = (LinearLayout) mainParentView.findViewById(R.id.months_layout);

                if (view instanceof Spinner) {
                    ((Spinner) view).setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                        @Override
                        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                            if (position == 1) {
                                weeksLayout.setVisibility(View.VISIBLE);
                            } else {
                                weeksLayout.setVisibility(View.GONE);
                            }

                            if (position == 2) {
                                monthsLayout.setVisibility(View.VISIBLE);
                            } else {
                                monthsLayout.setVisibility(View.GONE);
                            }
                            // Stores the position both through setValue and on the captured
                            // configuration object, so the value is saved before saveDataToJson
                            // runs.
                            ACTEssential.this.setValue("onceTypeSpinner", position);

                            try {
                                jo.put("value", position);
                            } catch (JSONException ex) {
                                Log.d(LOG_TAG, "configureView; E1:" + ex.getMessage());
                            }
                        }

                        @Override
                        public void onNothingSelected(AdapterView<?> parent) {

                        }
                    });
                }
            }
        }


    }

    @Override
    public boolean saveDataToJson() {
        // Copies the current widget state into the configuration JSON by tag, then validates it.
        // All values are written before validation, so they persist even when false is returned.
        View mainView = mainParentView;

        String mainParentViewTag = (String) mainView.getTag();

        EditText title = (EditText) mainView.findViewById(R.id.title_edit);

        EditText details = (EditText) mainView.findViewById(R.id.details_edit);

        EditText notes = (EditText) mainView.findViewById(R.id.note_edit);
        CheckBox statusCheckBox = (CheckBox) mainView.findViewById(R.id.status_checkbox);

        Spinner onceTypeSpinner = (Spinner) mainView.findViewById(R.id.once_type_spinner);

        EditText afterEdit = (EditText) mainView.findViewById(R.id.after_edit);

        setValue(statusCheckBox.getTag().toString(), statusCheckBox.isChecked());
        setValue(onceTypeSpinner.getTag().toString(), onceTypeSpinner.getSelectedItemPosition());
        Spinner onceSpinner = (Spinner) mainView.findViewById(R.id.once_spinner);
        setValue(onceSpinner.getTag().toString(), onceSpinner.getSelectedItemPosition());

        // viewDateText mirrors the stored start date; optLong gives 0 when it is unset.
        long viewDate = getItemConfigureJson("fromDateText").optLong("value");
        setValue("viewDateText", viewDate);

        setValue(title.getTag().toString(), title.getText().toString());
        setValue(afterEdit.getTag().toString(), afterEdit.getText().toString());
        setValue(notes.getTag().toString(), notes.getText().toString());
        setValue(details.getTag().toString(), details.getText().toString());

        CheckBox sunCheckBox = (CheckBox) mainView.findViewById(R.id.sunCheckBox);
        CheckBox monCheckBox = (CheckBox) mainView.findViewById(R.id.monCheckBox);
        CheckBox tueCheckBox = (CheckBox) mainView.findViewById(R.id.tueCheckBox);
        CheckBox wedCheckBox = (CheckBox) mainView.findViewById(R.id.wedCheckBox);
        CheckBox thrCheckBox = (CheckBox) mainView.findViewById(R.id.thrCheckBox);
        CheckBox friCheckBox = (CheckBox) mainView.findViewById(R.id.friCheckBox);
        CheckBox satCheckBox = (CheckBox) mainView.findViewById(R.id.satCheckBox);

        setValue(sunCheckBox.getTag().toString(),  sunCheckBox.isChecked());
        setValue(monCheckBox.getTag().toString(),  monCheckBox.isChecked());
        setValue(tueCheckBox.getTag().toString(),  tueCheckBox.isChecked());
        setValue(wedCheckBox.getTag().toString(),  wedCheckBox.isChecked());
        setValue(thrCheckBox.getTag().toString(),  thrCheckBox.isChecked());
        setValue(friCheckBox.getTag().toString(),  friCheckBox.isChecked());
        setValue(satCheckBox.getTag().toString(),  satCheckBox.isChecked());

        // The title is required: the user gets a toast, focus on the field and an inline error,
        // and the form is not accepted.
        if (TextUtils.isEmpty(title.getText())) {
            Toast.makeText(context, context.getString(R.string.error_field_required), Toast.LENGTH_LONG).show();
            title.setFocusableInTouchMode(true);
            title.requestFocus();
            title.setError(context.getString(R.string.error_field_required));
            return false;
        }

        // Accepts when the end is not before the start; equal times pass.
        if (require("fromDateText", "fromTimeText", "toDateText", "toTimeText")) {
            return true;
        } else {
            Toast.makeText(context, R.string.error_end_dt_lt_start_dt, Toast.LENGTH_LONG).show();
            return false;
        }
    }

    /**
     * Compares the merged end and start instants, with any -1 (unset) part replaced by the current
     * time; for example start date D at 10:00 and end date D at 09:00 gives setTo < setFrom and
     * returns false.
     */
    private boolean require(String from, String fromhrs, String to, String tohrs) {
        JSONObject jsonConfig = new JSONObject();
        long currentTime = Calendar.getInstance().getTimeInMillis();
        long setTo, setFrom;

        long value1 = getItemConfigureJson(from).optLong("value", -1L);
        setFrom = (value1 == -1L) ? currentTime : value1;

        long value2 = getItemConfigureJson(fromhrs).optLong("value", -1L);
        long value3 = (value2 == -1L) ? currentTime : value2;
        // DateTimeUtils.sumDateWithTimeToUTC merges the date part and the time part into one
        // instant for comparison.
        setFrom = DateTimeUtils.sumDateWithTimeToUTC(setFrom, value3, false);


        long value4 = getItemConfigureJson(to).optLong("value", -1L);
        setTo = (value4 == -1L) ? currentTime : value4;

        long toTime = currentTime;
        // An empty key for the end time skips the lookup, so the current time is used as the end
        // time.
        if (!tohrs.equalsIgnoreCase("")) {
            long value5 = getItemConfigureJson(tohrs).optLong("value", -1L);
            if (value5 != -1L) {
                toTime = value5;
            }
        }

        setTo = DateTimeUtils.sumDateWithTimeToUTC(setTo, toTime, false);

        // Strictly earlier fails, so a zero-length call with equal start and end is accepted.
        if (setTo < setFrom) {
            return false;
        } else {
            return true;
        }
    }
}
