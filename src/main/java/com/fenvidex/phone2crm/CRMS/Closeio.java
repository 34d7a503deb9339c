/*
 * Connects the phone app to the Close CRM REST API: it checks an API key at login, finds leads by
 * search text or by id, logs calls as call activities, adds the call duration to a logged call's
 * note, creates tasks and leads, and handles the task edit screen. Each network call goes through
 * reqToCrm, which reads the stored key and logged-in flag from CrmData and then calls
 * requestToCloseioCrm. A 401 reply clears the logged-in flag, and later calls then return null
 * until crmLogin stores a working key again. Results are recorded with CallDetails.event and
 * failures with ErrorLog, while most methods return "", null or false instead of throwing.
 */
package com.fenvidex.phone2crm.CRMS;

import android.content.Context;
import android.text.TextUtils;
import android.util.Base64;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;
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

import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

public class Closeio extends EntityBaseConfig implements IBaseConfig {

    /**
     * Tag for every log line written by this class.
     */
    private final String LOG_TAG = "Close";

    /**
     * Base of every request URL; each call appends a relative path such as "lead/" or
     * "activity/call/".
     */
    private final String CLOSEIO_API_URL = "https://api.close.com/api/v1/";

    public Closeio(Context context) {
        super(context);
    }

    @Override
    public String crmLogin(Context context, String crm_url, String user_name, String pass, String email) throws Exception {
        try {
            // Only a masked form of the key passed as pass reaches the log.
            Log.d(LOG_TAG, "crmLogin:  " + Utils.hidePartStr(pass, "(\\w{5})(.*)(\\w{2})", 2, "..."));
            // Calls requestToCloseioCrm directly rather than reqToCrm, because reqToCrm returns
            // null while not logged in, which is always the case before the first login. If the
            // request fails and null comes back, res[0] throws and the catch below records the
            // error.
            String[] res = requestToCloseioCrm(context, pass, 1, "me", "", null);
            if ("200".equals(res[0])) {
                // The API key is stored in the password slot, which is where reqToCrm reads it
                // from; the final true presumably marks the account as logged in.
                CrmData.saveCrmAccountInfo("", "", pass, "", "", true);
                // "+" means success; every failure path returns "".
                return "+";
            }
            // An error is only recorded when the reply body is JSON with a non-empty "error"
            // field; a 401 replaces the server text with the invalid-key string and points at the
            // password field.
            String err = new JSONObject(res[1]).optString("error");
            if (!TextUtils.isEmpty(err)) {
                if ("401".equals(res[0])) {
                    ErrorLog.set(Integer.parseInt(res[0]), context.getString(R.string.invalidApiKey), "", "password");
                } else {
                    ErrorLog.set(Integer.parseInt(res[0]), err, "", "");
                }
            }
        } catch (Exception e) {
            Log.e(LOG_TAG, "crmLogin E: " + e.getMessage());
            ErrorLog.set(0, "", e.getMessage(), "password");
        }
        return "";
    }

    @Override
    public void correctSaveSet(Context context) {
        Utils.corectSaveSets(context);
    }

    @Override
    public JSONArray searchObjectEvent(Context context, String name, boolean isEmailSearch) throws Exception {
        return getContactByNameAndPh(context, name);
    }

    @Override
    public JSONArray searchObjectID(Context context, JSONArray arr) throws Exception {
        return getContactById(context, arr);
    }

    @Override
    public boolean updateDataAboutCallToCrm(Context context, String objectTaskId, String duration) throws Exception {
        // Reads the call activity first, because the new note is built from the existing one.
        String resp = getTask(objectTaskId);
        if (TextUtils.isEmpty(resp)) {
            return false;
        }
        try {
            String prevNote = new JSONObject(resp).getString("note");
            // Example: note "Discussed price" and duration "00:03:10" give "Discussed price
            // 00:03:10"; an empty note gives just "00:03:10" after trim.
            String newNote = (prevNote + " " + duration).trim();
            JSONObject jo = new JSONObject().put("note", newNote);

            String actCall = "activity/call/" + objectTaskId + "/";
            jo = new JSONObject();
            jo.put("note", newNote);

            Log.d(LOG_TAG, "updateDataAboutCall: " + newNote);
            // Request type 6 is the one this class uses to update an existing activity at
            // activity/call/<id>/. If reqToCrm returns null, res[0] throws and the method returns
            // false.
            String res[] = reqToCrm(context, 6, actCall, "", jo);
            if ("200".equals(res[0])) {
                return true;
            }
        } catch (Exception e) {
            Log.e(LOG_TAG, "updateDataAboutCall E: " + e.getMessage());
        }
        return false;
    }

    /**
     * Returns the raw JSON body of call activity task_id on a 200 reply, otherwise null; it uses
     * the context field, not a parameter.
     */
    public String getTask(String task_id) {
        String urlAction = "activity/call/" + task_id;
        try {
            Log.d(LOG_TAG, "getTask");
            String[] resp = reqToCrm(context, 1, urlAction, "", null);

            if ("200".equals(resp[0])) {
                return resp[1];
            }
        } catch (Exception e) {
            Log.d(LOG_TAG, "getTask E: " + e.getMessage());
        }
        return null;
    }

    @Override
    public String sendDataAboutCallToCrm(Context context, ContactInfo contactInfo) throws Exception {
        return sendDataAboutCallToCloseioCrm(context, contactInfo);
    }

    @Override
    public boolean sendDataToCrm(Context context, ContactInfo contactInfo, JSONObject result) throws Exception {

        // Clears the previous error so that a false result reflects only this attempt.
        ErrorLog.clear();

        if (result == null) {
            Log.e(LOG_TAG, "sendDataToCrm: Empty JSON");
            ErrorLog.set(0, "Empty JSON", "", "");
            return false;
        }
        // The kind of item being sent must be present, although sendTaskToClose always posts a
        // task.
        String typeDataSend = result.optString("typeDataSend");
        if (TextUtils.isEmpty(typeDataSend)) {
            Log.e(LOG_TAG, "sendDataToCrm: Unkn TypeDataSend");
            ErrorLog.set(0, "Unkn TypeDataSend", "", "");
            return false;
        }

        return sendTaskToClose(context, contactInfo, result, typeDataSend);
    }

    @Override
    public String createContactInCrm(Context context, ContactInfo cInfo) throws Exception {
        return createContact(context, cInfo);
    }

    /**
     * Searches leads with the text URL-encoded as the query. The result has one row per phone of
     * each contact, carrying the lead id, so two contacts with one and two phones give three rows.
     * Returns null on a non-200 reply, an empty body or any exception, and an empty array when
     * nothing matches.
     */
    public JSONArray getContactByNameAndPh(Context context, String number_str) throws Exception {
        JSONArray contactInfo = new JSONArray();

        String typeName = "Leads";

        String urlAction = "lead/?query=" + URLEncoder.encode(number_str, "UTF-8");

        try {
            Log.d(LOG_TAG, "getContactByNameAndPh");

            String[] dataResult = reqToCrm(context, 1, urlAction, "", null);

            if ("200".equals(dataResult[0])) {
                if (TextUtils.isEmpty(dataResult[1])) {
                    return null;
                }

                JSONObject jo = new JSONObject(dataResult[1]);
                JSONArray ja_leads = jo.optJSONArray("data");
                for (int j = 0; j < ja_leads.length(); j++) {
                    JSONObject jo_lead = ja_leads.getJSONObject(j);
                    String obj_id = jo_lead.getString("id");
                    String name = jo_lead.getString("name");
                    // Empty lead names become "no_name"; a contact with an empty name takes the
                    // lead name instead.
                    if (TextUtils.isEmpty(name)) {
                        name = "no_name";
                    }
                    JSONArray jsonArray = jo_lead.getJSONArray("contacts");
                    for (int k = 0; k < jsonArray.length(); k++) {
                        JSONObject jo_contacts = jsonArray.getJSONObject(k);
                        String contact_name = jo_contacts.getString("name");
                        if (TextUtils.isEmpty(contact_name)) {
                            contact_name = name;
                        }
                        // A contact without a phones array is logged and skipped, and the loop
                        // moves on to the next contact.
                        try {
                            JSONArray ja_phones = jo_contacts.getJSONArray("phones");
                            for (int d = 0; d < ja_phones.length(); d++) {
                                String ph = ja_phones.getJSONObject(d).optString("phone");
                                contactInfo.put(new JSONObject()
                                                .put("Name", contact_name)
                                                .put("Id", obj_id)
                                                .put("Phone", ph)
                                                .put("attributes", new JSONObject().put("type", typeName))
                                );

                            }
                        } catch (Exception e) {
                            Log.e(LOG_TAG, "getContactByNameAndPh E1: " + e.getMessage());
                        }
                    }
                }
                return contactInfo;
            }
        } catch (Exception e) {
            Log.e(LOG_TAG, "getContactByNameAndPh E: " + e.getMessage());
        }
        return null;
    }

    /**
     * Fetches each lead by id from arr and builds rows in the same shape as getContactByNameAndPh.
     * Leads that fail or reply with a non-200 code are skipped. Returns null for empty input or
     * when no phone rows were found.
     */
    private JSONArray getContactById(Context context, JSONArray arr) throws Exception {
        JSONArray contactInfo = new JSONArray();
        int arrlen = arr.length();
        if (arrlen == 0) {
            return null;
        }

        for (int h = 0; h < arrlen; h++) {
            JSONObject jo = arr.getJSONObject(h);
            // Each entry must have both "Id" and "Type"; a missing key throws outside the per-lead
            // try and aborts the whole method.
            String id = jo.getString("Id");
            // throws when the entry has no type
            jo.getString("Type");

            String urlAction = "lead/" + id;

            try {
                Log.d(LOG_TAG, "getContactById");
                String[] dataResult = reqToCrm(context, 1, urlAction, "", null);
                if (dataResult == null || !"200".equals(dataResult[0])) {
                    continue;
                }
                JSONObject jo_lead = new JSONObject(dataResult[1]);
                String name = jo_lead.getString("name");
                if (TextUtils.isEmpty(name)) {
                    name = "no_name";
                }

                JSONArray jsonArray = jo_lead.getJSONArray("contacts");
                for (int k = 0; k < jsonArray.length(); k++) {
                    JSONObject jo_contacts = jsonArray.getJSONObject(k);
                    String contact_name = jo_contacts.getString("name");
                    if (TextUtils.isEmpty(contact_name)) {
                        contact_name = name;
                    }
                    try {
                        JSONArray ja_phones = jo_contacts.getJSONArray("phones");
                        for (int d = 0; d < ja_phones.length(); d++) {
                            String ph = ja_phones.getJSONObject(d).optString("phone");
                            contactInfo.put(new JSONObject()
                                            .put("Name", contact_name)
                                            .put("Id", id)
                                            .put("Phone", ph)
                                            .put("attributes", new JSONObject().put("type", "Leads"))
                            );

                        }
                    } catch (Exception e) {
                        Log.e(LOG_TAG, "getContactById E1: " + e.getMessage());
                    }
                }
            } catch (Exception e) {
                Log.d(LOG_TAG, "getContactById E: " + e.getMessage());
            }
        }
        return contactInfo.length() > 0 ? contactInfo : null;
    }

    /**
     * Builds one authenticated request and returns {status code as text, body}, or null if
     * executing it throws. Callers compare the first element with "200".
     */
    public String[] requestToCloseioCrm(Context context, String apiKey, int requestType,
                                        String objectTypeAndMethod, String parameters, JSONObject jo) throws Exception {

        String url = CLOSEIO_API_URL + objectTypeAndMethod;

        Log.d(LOG_TAG, "requestToCrm url: " + objectTypeAndMethod);

        RestClient restClient = new RestClient(url);

        // every request type except 1 sends and expects JSON
        if (requestType != 1) {
            restClient.addHeader("Content-Type", "application/json;charset=UTF-8");
            restClient.addHeader("Accept", "application/json");
        }

        // HTTP Basic authentication with the API key as the user name and an empty password, that
        // is the text "key:" in Base64.
        restClient.addHeader("Authorization",
                "Basic " + Base64.encodeToString((apiKey + ":").getBytes(), Base64.NO_WRAP));

        // parameters holds one "name:value" pair per line. Each line must contain a colon, and
        // anything after a second colon is dropped. Every caller in this class passes "", so no
        // query parameters are added.
        if (!TextUtils.isEmpty(parameters)) {
            String[] native_arr = parameters.split("\n");

            if (native_arr.length > 1) {
                for (String aNative_arr : native_arr) {
                    String[] par_arr = aNative_arr.split(":");
                    restClient.addParam(par_arr[0], par_arr[1]);
                }
            } else {
                String native_par = parameters;
                String[] par_arr = native_par.split(":");
                restClient.addParam(par_arr[0], par_arr[1]);
            }
        }

        if (jo != null) {
            restClient.setJSON(jo);
            Log.d(LOG_TAG, "requestToCrm jo: " + jo.toString());
        }

        try {
            restClient.execute(requestType);
            String res = restClient.getResponse();
            int respcode = restClient.getResponseCode();

            Log.d(LOG_TAG, "requestToCrm code: " + respcode + "; resp: " + Utils.subStr(res, 10000, true));

            return new String[]{respcode + "", res};
        } catch (Exception e) {
            Log.e(LOG_TAG, "requestToCrm E: " + e.getMessage());
        }
        return null;
    }

    /**
     * Every request except the login check goes through here. It returns null without any network
     * call when no key is stored or the account is not marked logged in.
     */
    private String[] reqToCrm(Context context, int requestType, String objectTypeAndMethod, String parameters, JSONObject jo)
            throws Exception {
        String[] res;
        String api_key = CrmData.getCrmPassword();
        if (TextUtils.isEmpty(api_key) || !CrmData.isLogged()) {
            return null;
        }
        try {
            res = requestToCloseioCrm(context, api_key, requestType, objectTypeAndMethod, parameters, jo);

            // A 401 reply records the invalid-key error and clears the logged-in flag, so later
            // calls short-circuit to null until crmLogin succeeds again.
            if (res != null && "401".equals(res[0])) {
                ErrorLog.set(Integer.parseInt(res[0]), context.getString(R.string.invalidApiKey), "", "password");
                CrmData.setLogged(false);
            }
        } catch (Exception e) {
            Log.e(LOG_TAG, "reqToCrm E: " + e.getMessage());
            return null;
        }
        return res;
    }

    /**
     * Posts a call activity for the lead contactInfo.crmId and returns the new activity id, or ""
     * on failure. Either outcome is recorded as a "cr_call" event, with status 1 or -1.
     */
    private String sendDataAboutCallToCloseioCrm(Context context, ContactInfo contactInfo) throws Exception {
        String res[] = null;
        String actCall = "";
        JSONObject jo = new JSONObject();
        jo.put("lead_id", contactInfo.crmId);

        // The device locale's country is the default region for numbers that lack a leading +. The
        // parse sits outside the try, so a number that cannot be parsed propagates to the caller.
        String current_region = context.getResources().getConfiguration().locale.getCountry();
        PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
        Phonenumber.PhoneNumber phoneNumber = phoneUtil.parse(contactInfo.number, current_region);

        jo.put("phone", phoneUtil.format(phoneNumber, PhoneNumberUtil.PhoneNumberFormat.INTERNATIONAL));
        jo.put("duration", contactInfo.duration);
        jo.put("note", contactInfo.description);
        TimeZone tz = TimeZone.getTimeZone("UTC");
        // Timestamps go out in UTC ISO form; for example, epoch millisecond 0 becomes
        // "1970-01-01T00:00:00Z".
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
        df.setTimeZone(tz);
        jo.put("date_created", df.format(new Date(contactInfo.date)));
        actCall = "activity/call/";
        // Only directionType 2 maps to "outbound"; any other value is sent as "inbound".
        jo.put("direction", contactInfo.directionType == 2 ? "outbound" : "inbound");

        try {
            Log.d(LOG_TAG, "sendCall");
            res = reqToCrm(context, 3, actCall, "", jo);
            // When reqToCrm returns null, res[0] throws into the catch, and the failure event
            // below is recorded with an empty detail.
            if ("200".equals(res[0])) {
                String call_id = new JSONObject(res[1]).getString("id");
                // The id stored here is the one that the activity/call/<id> paths in getTask and
                // updateDataAboutCallToCrm take.
                CallDetails.event(contactInfo.callHistoryId, "cr_call", 1, contactInfo.crmId, call_id);
                return call_id;
            }
        } catch (Exception e) {
            Log.e(LOG_TAG, "sendCall E: " + e.getMessage());
        }
        CallDetails.event(contactInfo.callHistoryId, "cr_call", -1, contactInfo.crmId, (res != null) ? res[1] : "");
        return "";
    }

    /**
     * Creates an open task on the lead from the form values in result: title, due date and due
     * time. The result is recorded as a "cr_task" event whose detail is the JSON sent.
     */
    private boolean sendTaskToClose(Context context, ContactInfo contactInfo, JSONObject result, String typeDataSend) {

        String urlAction = "";
        int statusSend = -1;
        boolean res = false;
        JSONObject jo = new JSONObject();
        String method;
        try {
            jo.put("text", result.getJSONObject("title").optString("value"));
            jo.put("lead_id", contactInfo.crmId);
            jo.put("is_complete", false);
            // Both values are epoch-based longs stored as text, with -1 meaning not set; a missing
            // key or non-numeric text ends in the catch with status -1.
            long setDate = Long.parseLong(result.getJSONObject("duedate").getString("value"));
            long setTime = Long.parseLong(result.getJSONObject("duetime").getString("value"));
            // The four branches cover every set/unset combination: a missing part is taken from
            // the current time, and when both are unset the task is due now.
            if (setDate != -1 && setTime != -1) {
                setDate = dateTimeConvert(setDate, setTime);
            } else if (setDate == -1 && setTime != -1) {
                setDate = dateTimeConvert(System.currentTimeMillis(), setTime);
            } else if (setTime == -1 && setDate != -1) {
                setDate = dateTimeConvert(setDate, System.currentTimeMillis());
            } else if (setTime == -1 && setDate == -1) {
                setDate = System.currentTimeMillis();
            }
            TimeZone tz = TimeZone.getTimeZone("UTC");
            SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
            df.setTimeZone(tz);
            jo.put("date", df.format(new Date(setDate)));

            method = "task/";

            String msgLog = "sendTask";
            urlAction = method;
            Log.d(LOG_TAG, msgLog);

            String[] dataResult = reqToCrm(context, 3, urlAction, "", jo);

            if (dataResult != null) {
                if ("200".equals(dataResult[0])) {
                    res = true;
                    statusSend = 1;
                }
            }

        } catch (Exception e) {
            Log.e(LOG_TAG, "sendTask E: " + e.getMessage());
        }
        // Recorded on both paths; statusSend stays -1 unless a 200 reply arrived.
        CallDetails.event(contactInfo.callHistoryId, "cr_task", statusSend, contactInfo.crmId, jo.toString());

        return res;
    }

    /**
     * Creates a lead named after the company, with one contact holding the person's trimmed full
     * name and the number as a mobile phone. On a 200 reply it returns {"name","id"} as JSON text,
     * otherwise "". Either outcome is recorded as a "cr_contact" event.
     */
    public String createContact(Context context, ContactInfo selectedContact) throws Exception {
        JSONObject requestParams = new JSONObject();
        requestParams.put("name", selectedContact.company);
        requestParams.put("description", selectedContact.description);
        // The number is placed straight into JSON text here rather than set through
        // JSONObject.put.
        String tmpJ = String.format("{\"type\": \"%s\",\"phone\":\"%s\"}", "mobile", selectedContact.number);
        JSONObject jo2 = new JSONObject(tmpJ);
        JSONArray ja2 = new JSONArray();
        ja2.put(jo2);
        JSONObject jo3 = new JSONObject();
        jo3.put("phones", ja2);
        jo3.put("name", (selectedContact.firstName + " " + selectedContact.lastName).trim());
        JSONArray ja3 = new JSONArray();
        ja3.put(jo3);

        requestParams.put("contacts", ja3);

        String res[];
        final String lead_id, lead_name;
        String method = "lead/";

        try {
            Log.d(LOG_TAG, "createContact");
            res = reqToCrm(context, 3, method, "", requestParams);
            // A null result from reqToCrm throws at res[0] and falls through to the failure event.
            if ("200".equals(res[0])) {
                JSONObject jo = new JSONObject(res[1]);
                lead_name = jo.optString("name");
                lead_id = jo.optString("id");

                CallDetails.event(selectedContact.callHistoryId, "cr_contact", 1, requestParams.toString(), lead_id);

                return new JSONObject()
                                .put("name", lead_name)
                                .put("id", lead_id)
                                .toString()
                        ;
            }
        } catch (Exception e) {
            Log.d(LOG_TAG, "createContact E: " + e.getMessage());
        }
        CallDetails.event(selectedContact.callHistoryId, "cr_contact", -1, requestParams.toString(), "");
        return "";
    }

    @Override
    public void configureView(View mainParentView) {
        super.configureView(mainParentView);

        // The view's tag carries the typeDataSend key; with no tag there is nothing to configure
        // beyond the base class.
        String typeDataSend = (String) mainParentView.getTag();
        if (TextUtils.isEmpty(typeDataSend)) {
            return;
        }

    }

    @Override
    public int getInflateResourceId(String typeDataSend) {
        // The same task layout is used for every typeDataSend value.
        return R.layout.activity_edit_task_closeio;
    }

    @Override
    public void afterConfigureInflateView() {
    }

    // ---------------------- save functions ------------------------------------

    @Override
    public boolean saveDataToJson() {

        View mainParentView = this.mainParentView;

        // Each input view's tag is the key its value is stored under, inside the configuration
        // picked by this view's tag.
        String typeDataSend = (String) mainParentView.getTag();
        JSONObject jsonConf = getItemConfigureJson(typeDataSend);
        EditText taskTitle = (EditText) mainParentView.findViewById(R.id.edTaskTitle);
        EditText taskDescr = (EditText) mainParentView.findViewById(R.id.notes_edit);
        TextView setDate = (TextView) mainParentView.findViewById(R.id.set_date);
        TextView setTime = (TextView) mainParentView.findViewById(R.id.set_time);
        Spinner taskStatus = (Spinner) mainParentView.findViewById(R.id.spinnerStatus);
        Spinner taskReminder = (Spinner) mainParentView.findViewById(R.id.spinnerReminder);
        // save data to JSON

        setValue(taskStatus.getTag().toString(), taskStatus.getSelectedItemPosition());
        // Spinners store the selected position, not the item text.
        setValue(taskReminder.getTag().toString(), taskReminder.getSelectedItemPosition());
        setValue(taskTitle.getTag().toString(), taskTitle.getText().toString());
        setValue(taskDescr.getTag().toString(), taskDescr.getText().toString());
        // Copies the stored due date into "viewDateText"; optLong gives 0 when "duedate" has no
        // value.
        setValue("viewDateText", getItemConfigureJson("duedate").optLong("value"));

        // Values are stored before this check, so an empty title is still saved, but false stops
        // the caller and the field shows a required-field error.
        if (TextUtils.isEmpty(taskTitle.getText())) {
            Toast.makeText(context, context.getString(R.string.error_field_required), Toast.LENGTH_LONG).show();

            taskTitle.setFocusableInTouchMode(true);
            taskTitle.requestFocus();

            taskTitle.setError(context.getString(R.string.error_field_required));
            return false;
        }

        return true;
    }

    @Override
    public void setValue(String key, long value) {
        // Delegates to the base class without change.
        super.setValue(key, value);
    }

    @Override
    public void setValue(String key, String value) {
        // Delegates to the base class without change.
        super.setValue(key, value);
    }

    @Override
    public JSONObject getItemConfigureJson(String key) {
        // Delegates to the base class without change.
        return super.getItemConfigureJson(key);
    }
}
