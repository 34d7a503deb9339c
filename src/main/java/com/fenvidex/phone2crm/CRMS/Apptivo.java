/*
 * Connects the app's call logging to a CRM REST API. It checks credentials, searches for and
 * creates leads, contacts and customers, records call logs and tasks, and appends text to an
 * existing call log's description. Every remote call except the description update goes through
 * apptivoRequest, which builds a RestClient from a newline/colon parameter string, adds the stored
 * key pair from CrmData and returns the status code and body. The rest of the class drives the
 * edit form inherited from EntityBaseConfig: it picks a layout, wires the reminder checkbox, seeds
 * date and time defaults, and on save copies widget values into the per-tag config JSON that
 * saveDataToCrm later reads back under the same tag names. Most outcomes are reported through
 * CallDetails.event and ErrorLog rather than thrown.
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
import com.fenvidex.phone2crm.tools.RestClient;
import com.fenvidex.phone2crm.tools.Utils;
import com.fenvidex.phone2crm.util.DateTimeUtils;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The fields context, mainParentView and typeDataSend, and the helpers getItemConfigureJson,
 * setValue and getAccountType, come from EntityBaseConfig, not from this class.
 */
public class Apptivo extends EntityBaseConfig implements IBaseConfig {

    private final String LOG_TAG = "Apptivo";
    /**
     * apptivoRequest appends the node name to this base for every node except "activities", which
     * goes to the second base below.
     */
    private final String APPTIVO_API_URL = "https://api.apptivo.com/app/dao/v6/";
    private final String APPTIVO_API_URL_ACTIVITY = "https://www.apptivo.com/app/dao/";   //activities

    private final String CR = "\n";

    /**
     * When the device's default language is Japanese, the date and time patterns are replaced with
     * Japanese ones. Every other locale keeps whatever patterns the base constructor left.
     */
    public Apptivo(Context context) {
        super(context);
        if (Locale.getDefault().getLanguage().equalsIgnoreCase("ja")) {
            setDateFormat("yyyy年 MM月 dd日");
            setTimeFormat("HH時 mm分");

        }
    }

    @Override
    public void correctSaveSet(Context c) {
        Utils.corectSaveSets(c);
    }

    /**
     * The name and param arguments are ignored. The username becomes the access key and the
     * password becomes the API key. The result is "ok" on success and "" on any failure.
     */
    @Override
    public String crmLogin(Context c, String name, String username, String password, String param) throws Exception {
        return loginApptivo(c, username, password);
    }

    /**
     * A null JSON tells saveDataToCrm to build a call log from ContactInfo alone. The result is
     * the new activity id, or "" on failure.
     */
    @Override
    public String sendDataAboutCallToCrm(Context c, ContactInfo contactInfo) throws Exception {

        return saveDataToCrm(c, null, contactInfo);
    }

    @Override
    public boolean sendDataToCrm(Context c, ContactInfo contactInfo, JSONObject jsonObject) throws Exception {

        // Cleared first so that any error left in ErrorLog afterwards belongs to this send.
        ErrorLog.clear();

        if (jsonObject == null) {
            Log.e(LOG_TAG, "sendDataToCrm: Empty JSON");
            ErrorLog.set(0, "Empty JSON", "", "");
            return false;
        }
        // typeDataSend must be present because saveDataToCrm uses it to choose the endpoint.
        // "task" posts a task, and any other value posts a call log.
        String typeDataSend = jsonObject.optString("typeDataSend");
        if (TextUtils.isEmpty(typeDataSend)) {
            Log.e(LOG_TAG, "sendDataToCrm: Unkn TypeDataSend");
            ErrorLog.set(0, "Unkn TypeDataSend", "", "");
            return false;
        }

        String returnCrmActId = saveDataToCrm(c, jsonObject, contactInfo);
        // Success means only that the CRM returned a non-empty activity id.
        return !TextUtils.isEmpty(returnCrmActId);
    }

    @Override
    public String createContactInCrm(Context c, ContactInfo contactInfo) throws Exception {

        return createContactInApptivoCrm(c, contactInfo);
    }

    @Override
    public org.json.JSONArray searchObjectEvent(Context c, String value, boolean createObj) throws Exception {
        // When not logged in this returns null, the same value the search returns for "no
        // matches".
        if (CrmData.isLogged()) {
            return getContactFromApptivoCrmByNameAndPhone(c, value, createObj);
        }
        return null;
    }

    @Override
    public org.json.JSONArray searchObjectID(Context c, JSONArray listID) throws Exception {

        return getContactById(c, listID);
    }

    @Override
    public boolean updateDataAboutCallToCrm(Context c, String crmObjId, String data) throws Exception {

        return updateDataAboutCallById(c, crmObjId, data);
    }

    /**
     * Validates a key pair by asking for a single lead through an advanced search. The keys are
     * written straight into the query, and loginData=true stops apptivoRequest from adding the
     * stored keys or running its wrong-key logout check.
     */
    private String loginApptivo(Context c, String key, String token) throws Exception {
        String resultLogin = "";

        try {
            String apiKey = token;
            String accessKey = key;
            String numRecords = "1";

            // The doubled %% become single % signs after formatting, so the query keeps its
            // already-encoded search objects. modeUri and nodeValueName are empty, so the whole
            // query string travels inside the node part of the URL. apptivoRequest logs only the
            // first 20 characters of it, which ends before the key values.
            String[] resp = apptivoRequest(c, 1, String.format("leads?a=getAllByAdvancedSearch&numRecords=%s&searchData=%%7B%%7D&multiSelectData=%%7B%%7D&apiKey=%s&accessKey=%s",
                    numRecords, apiKey, accessKey), "", "", null, true);
            if (resp == null) {
                return resultLogin;
            }

            // A 200 reply carrying a "data" array counts as a successful login. A 200 reply
            // carrying a "reason" stores that text in ErrorLog. Every other outcome falls through
            // to the generic login error message.
            if ("200".equals(resp[0])) {
                JSONObject jObj = new JSONObject(resp[1]);
                JSONArray jArr = jObj.optJSONArray("data");
                if (jArr != null) {  //no error
                    return "ok";
                } else {
                    String strErr = jObj.optString("reason");
                    if (!TextUtils.isEmpty(strErr)) {
                        ErrorLog.set(0, strErr, "");
                        return resultLogin;
                    }

                }
            }

            ErrorLog.set(0, c.getString(R.string.smartErrLoginDescrApptivo), "");

        } catch (Exception e) {
            // On an exception only the log is written: ErrorLog is not set and the result stays
            // "".
            Log.e(LOG_TAG, "loginApptivo E: " + e.getMessage());
        }

        return resultLogin;
    }

    /**
     * Returns a JSON string {"name","id"} for the created record. It returns "" when a required
     * customer name is missing, when there is nothing to send, or when apptivoRequest gives null.
     * It returns null when not logged in, on a non-200 reply, when the reply lacks the record
     * node, or on an exception.
     */
    private String createContactInApptivoCrm(Context c, ContactInfo contactInfo) throws Exception {
        if (!CrmData.isLogged()) {  //check Apptivo login
            return null;
        }
        Log.he(LOG_TAG, "createContactInCrm contactInfo: " + contactInfo.toString());
        //make JSON for send and do req
        String uri;
        String nodeName, nodeNameParam;
        String crmSobjType = "cr_contact";
        String error = "";

        JSONObject valueForSend = new JSONObject();
        JSONArray phones = new JSONArray();
        try {
            boolean dataHasFill = false;
            boolean useNames = true;
            // getAccountType picks the endpoint: 0 is a lead, 1 a contact and 2 a customer. Any
            // other value saves a contact with no name or company, so only the phone and
            // description can fill it.
            switch (getAccountType(contactInfo)) {
                case 0:     //lead
                    uri = "leads";
                    nodeName = "leadData";
                    nodeNameParam = "firstName";
                    crmSobjType = "cr_lead";
                    break;
                case 1:     //contact
                    uri = "contacts";
                    nodeName = "contactData";
                    nodeNameParam = "firstName";
                    crmSobjType = "cr_contact";
                    break;
                case 2:     //customer
                    uri = "customers";
                    nodeName = "customerData";
                    nodeNameParam = "customerName";
                    crmSobjType = "cr_account";
                    break;
                default:
                    //unknown account type: names are not sent
                    uri = "contacts";
                    nodeName = "contactData";
                    nodeNameParam = "firstName";
                    useNames = false;
                    break;
            }


            // Customers take a single customerName. "Ann" plus "Lee" gives "Ann Lee". A last name
            // alone, "Lee", formats to " Lee" and is trimmed to "Lee". If both are empty, a
            // required-field error is set and "" is returned before any request is made.
            if (nodeName.equalsIgnoreCase("customerData")) {
                String fullName = "";
                if (!TextUtils.isEmpty(contactInfo.firstName)) {
                    fullName = contactInfo.firstName;
                }
                if (!TextUtils.isEmpty(contactInfo.lastName)) {
                    fullName = String.format("%s %s", fullName, contactInfo.lastName);
                    fullName = fullName.trim();
                }

                if (TextUtils.isEmpty(fullName)) {
                    ErrorLog.set(0, String.format(c.getString(R.string.field_required), c.getString(R.string.name)), "");
                    return "";
                }
                valueForSend.put("customerName", fullName.trim());


                dataHasFill = true;

            } else if (useNames) {
                if (!TextUtils.isEmpty(contactInfo.firstName)) {
                    valueForSend.put(nodeNameParam, contactInfo.firstName.trim());
                    dataHasFill = true;
                }

                if (!TextUtils.isEmpty(contactInfo.lastName)) {
                    valueForSend.put("lastName", contactInfo.lastName.trim());
                    dataHasFill = true;
                }

                if (!TextUtils.isEmpty(contactInfo.company)) {
                    valueForSend.put("companyName", contactInfo.company.trim());
                    dataHasFill = true;
                }
            }

            if (!TextUtils.isEmpty(contactInfo.number)) {

                //business phone entry of the record
                String phoneJson = String.format("{\"phoneTypeCode\": \"PHONE_BUSINESS\",\"phoneType\": \"Business\",\"phoneNumber\":\"%s\", \"id\": \"%s_phone_input\"}", contactInfo.number, uri);
                JSONObject jOB = new JSONObject(phoneJson);
                phones.put(jOB);
                valueForSend.put("phoneNumbers", phones);
                dataHasFill = true;
            }
            if (!TextUtils.isEmpty(contactInfo.description)) {
                // Newlines in the description become spaces so it is stored as one line.
                valueForSend.put("description", contactInfo.description.trim().replaceAll("\n", " "));
                dataHasFill = true;
            }

            // With no field set, nothing is sent and no CallDetails event is recorded.
            if (!dataHasFill) {
                return "";
            }
            Log.d(LOG_TAG, "createContactInCrm send to crm: " + valueForSend.toString());
            // "a:save" becomes the parameter a=save, and the record is sent as a form parameter
            // named after nodeName (leadData, contactData or customerData).
            String[] resp = apptivoRequest(c, 1, uri, "a:save", nodeName, valueForSend, false);
            if (resp == null) {
                // A null response means either a transport failure or a wrong-key logout inside
                // apptivoRequest. Both are recorded with the text "NULL".
                CallDetails.event(contactInfo.callHistoryId, crmSobjType, -1, contactInfo.name, "NULL");
                return "";
            }

            if ("200".equals(resp[0])) {
                JSONObject jObj = new JSONObject(resp[1]);

                String nodeAfterToCreate = "", idName = "";

                // The reply nests the saved record under "lead", "contact" or "customer". Its id
                // is read from "id", "contactId" or "customerId", and its display name from
                // fullName, or from customerName for the default branch.
                switch (getAccountType(contactInfo)) {
                    case 0:     //lead
                        nodeAfterToCreate = "lead";
                        idName = "id";
                        nodeNameParam = "fullName";
                        break;
                    case 1:     //contact
                        nodeAfterToCreate = "contact";
                        idName = "contactId";
                        nodeNameParam = "fullName";
                        break;
                    default:    //customer
                        nodeAfterToCreate = "customer";
                        idName = "customerId";
                        nodeNameParam = "customerName";
                        break;
                }

                JSONObject jsonObjectContact = jObj.optJSONObject(nodeAfterToCreate);
                if (jsonObjectContact == null) {
                    Log.e(LOG_TAG, "createContactInCrm Err: dont find JO");
                    return null;
                }
                // getString throws when the id or name is absent. The catch below then records an
                // error event and returns null.
                String id = jsonObjectContact.getString(idName);
                String name = jsonObjectContact.getString(nodeNameParam);

                JSONObject jsonObject = new JSONObject();
                jsonObject.put("name", name);
                jsonObject.put("id", id);
                CallDetails.event(contactInfo.callHistoryId, crmSobjType, 1, name, id);
                return jsonObject.toString();
            } else {
                error = resp[1];
            }
        } catch (Exception e) {
            error = e.getMessage();
            Log.e(LOG_TAG, "createContactInCrm E: " + error);
        }
        // Reached on a non-200 reply, where error holds the body, or after an exception, where
        // error holds its message.
        CallDetails.event(contactInfo.callHistoryId, crmSobjType, -1, contactInfo.name, error);
        return null;
    }

    /**
     * Builds and posts either a call log taken from ContactInfo (jsonObject null) or a call log or
     * task taken from the edit form's config JSON. Returns the new activityId, or "" on any
     * failure.
     */
    private String saveDataToCrm(Context c, JSONObject jsonObject, ContactInfo contactInfo) throws Exception {
        //send call data or data from the edit form (call log / task)
        String nodeFatalName = "callLogData";

        // The CRM's date format is cached in CrmData. The first call fetches it through
        // getConfigData and saves it, so later calls skip the request. If the fetch fails, the
        // cache stays empty and the next call tries again.
        String dateFormat = CrmData.getTTmp();
        if (TextUtils.isEmpty(dateFormat)) {
            try {
                String[] resp = apptivoRequest(c, 1, "leads", "a:getConfigData", "", null, false);
                if (resp != null) {
                    JSONObject jObj = new JSONObject(resp[1]);
                    dateFormat = jObj.getString("dateFormat");
                    if (!TextUtils.isEmpty(dateFormat)) {
                        CrmData.setTTmp(dateFormat);
                        CrmData.saveCrmAccountInfo("", CrmData.getCrmUserName(), "", "", "", true); //save date
                    }
                }

            } catch (Exception e) {
                Log.e(LOG_TAG, "saveDataToCrm E11: " + e.getMessage());
            }
        }
        if (TextUtils.isEmpty(dateFormat)) {
            dateFormat = "MM/dd/yyyy";
        }
        // The pattern is the server date format followed by " HH:mm", so the text before the first
        // space of a formatted value is the date part sent as startDate or endDate.
        SimpleDateFormat sdf = new SimpleDateFormat(dateFormat + " HH:mm");
        String dt = sdf.format(new Date());

        long nowTime = Calendar.getInstance().getTimeInMillis();
        String typeDataSend = "";
        String typeActivity = "Call Log";
        String crmSobjType = "cr_call";

        try {
            JSONObject valueForSend = new JSONObject();
            String name;
            String comment;

            if (jsonObject == null) {   //send call data
                // directionType 1 maps to Incoming with code 0, and every other value maps to
                // Outgoing with code 1. Durations from ContactInfo are always sent in seconds
                // (code 0).
                if (contactInfo.directionType == 1) {
                    valueForSend.put("callTypeCode", 0);
                    valueForSend.put("callTypeName", "Incoming");
                } else {
                    valueForSend.put("callTypeCode", 1);
                    valueForSend.put("callTypeName", "Outgoing");
                }
                valueForSend.put("durationTypeCode", 0);
                valueForSend.put("durationTypeName", "Seconds");
                valueForSend.put("duration", contactInfo.duration);

                name = getDataSendTitle(c, typeActivity, contactInfo);
                comment = contactInfo.description;

                long gmtCallTime = nowTime;
                // A positive contactInfo.date replaces "now" for both the start date text and the
                // start time fields.
                if (contactInfo.date > 0L) {
                    dt = sdf.format(new Date(contactInfo.date));
                    gmtCallTime = contactInfo.date;
                }

                String dateNow = dt.split(" ")[0];

                // false makes the meridian the text "AM" or "PM" on this path. The form path below
                // passes true, which sends 0 or 1 instead.
                convertAndFillDataTime(0, gmtCallTime, valueForSend, false);
                valueForSend.put("startDate", dateNow);
            } else {    //have data send set

                // Any typeDataSend other than "task" keeps the "Call Log" activity and records the
                // event as cr_add_call instead of cr_call.
                typeDataSend = jsonObject.optString("typeDataSend");
                if (typeDataSend.equalsIgnoreCase("task")) {   //new Task
                    typeActivity = "task";
                } else {
                    crmSobjType = "cr_add_call";
                }
                //get data from send data or do def val
                JSONObject obj = jsonObject.getJSONObject("start_date");
                long date = obj.optLong("value", -1L);  //gmt
                long GMTTimeStartDT = nowTime;
                if (date != -1L) {
                    obj = jsonObject.getJSONObject("start_time");
                    long time = obj.optLong("value", -1L);  //gmt
                    if (time != -1L) {
                        GMTTimeStartDT = time;
                    }
                }
                //make time when call
                long GMTTimeDT = DateTimeUtils.sumDateWithTimeToUTC(date, GMTTimeStartDT, true);
                String dateFrom = sdf.format(new Date(GMTTimeDT));
                dateFrom = dateFrom.split(" ")[0];
                convertAndFillDataTime(0, GMTTimeDT, valueForSend, true);

                //add start date
                valueForSend.put("startDate", dateFrom);

                obj = jsonObject.getJSONObject("comments");
                comment = obj.optString("value");
                obj = jsonObject.getJSONObject("subject");
                name = obj.optString("value");

                // typeActivity is lowercased here, so "Call Log" matches "call log" and "task"
                // matches "task".
                switch (typeActivity.toLowerCase()) {
                    case "call log": //Call Log
                        obj = jsonObject.getJSONObject("direction");
                        // The direction spinner index is used directly as callTypeCode, and the
                        // spinner's label text is used as the name.
                        valueForSend.put("callTypeCode", obj.optInt("value"));
                        valueForSend.put("callTypeName", getValueFromConfigSpinner(obj));

                        obj = jsonObject.getJSONObject("duration_time");
                        valueForSend.put("durationTypeCode", obj.optInt("value"));
                        valueForSend.put("durationTypeName", getValueFromConfigSpinner(obj));

                        obj = jsonObject.getJSONObject("duration");
                        int duration = obj.optInt("value", 0);
                        valueForSend.put("duration", duration);

                        break;

                    case "task": //Task
                        nodeFatalName = "taskData";
                        crmSobjType = "cr_task";

                        obj = jsonObject.getJSONObject("end_date");
                        long date2 = obj.optLong("value", -1L);
                        long GMTTimeEndDT = nowTime;
                        if (date2 != -1L) {
                            obj = jsonObject.getJSONObject("end_time");
                            long time = obj.optLong("value", -1L);  //gmt
                            if (time != -1) {
                                GMTTimeEndDT = time;
                            }
                        }
                        //make end time
                        long GMTTimeDT2 = DateTimeUtils.sumDateWithTimeToUTC(date2, GMTTimeEndDT, true);
                        String dateFrom2 = sdf.format(new Date(GMTTimeDT2));

                        dateFrom2 = dateFrom2.split(" ")[0];

                        convertAndFillDataTime(1, GMTTimeDT2, valueForSend, true);

                        //add end date
                        valueForSend.put("endDate", dateFrom2);

                        obj = jsonObject.getJSONObject("status");
                        // Status and priority codes are the spinner index plus one, so the first
                        // item is sent as code 1.
                        valueForSend.put("statusCode", obj.optInt("value") + 1);
                        valueForSend.put("statusName", getValueFromConfigSpinner(obj));

                        obj = jsonObject.getJSONObject("priority");
                        valueForSend.put("priorityCode", obj.optInt("value") + 1);
                        valueForSend.put("priorityName", getValueFromConfigSpinner(obj));

                        // Reminders are added only when the checkbox value is true. A reminder is
                        // a pop-up whose durationType is the reminder spinner's label in upper
                        // case and whose count defaults to 0.
                        obj = jsonObject.getJSONObject("rem_chb");
                        boolean useReminder = obj.optBoolean("value", false);
                        if (useReminder) {
                            JSONObject joReminder = new JSONObject();
                            joReminder.put("reminderType", "Pop-up");
                            obj = jsonObject.getJSONObject("reminder");
                            joReminder.put("durationType", getValueFromConfigSpinner(obj).toUpperCase());
                            obj = jsonObject.getJSONObject("rem_count");
                            int remCount = obj.optInt("value", 0);
                            joReminder.put("duration", remCount);

                            JSONArray jArr = new JSONArray();
                            jArr.put(joReminder);
                            valueForSend.put("reminders", jArr);
                        }
                        // Reset to the capitalised form that is sent as activityType.
                        typeActivity = "Task";
                        break;

                    default:
                        Log.e(LOG_TAG, "saveDataToCrm Err dont supported type: " + typeActivity);
                        return "";
                }

            }

            // description is always present, and it is an empty string when there is no comment.
            if (!TextUtils.isEmpty(comment)) {
                comment = comment.replaceAll("\n", " ");
                valueForSend.put("description", comment);
            } else {
                valueForSend.put("description", "");
            }
            if (!TextUtils.isEmpty(name)) {
                valueForSend.put("subject", name);
            }

            valueForSend.put("activityType", typeActivity);

            //add Account
            String accountName = "contact";
            int accountCode = 2;
            switch (getAccountType(contactInfo)) {
                case 0:     //lead
                    accountCode = 4;
                    accountName = "lead";
                    break;
                case 1:     //contact
                    break;
                case 2:     //customer
                    accountCode = 3;
                    accountName = "customer";
            }
            JSONArray accObj = new JSONArray();
            JSONObject attachedContact = new JSONObject();
            attachedContact.put("objectRefId", contactInfo.crmId);
            attachedContact.put("objectName", accountName + "s");
            attachedContact.put("objectRefName", contactInfo.name);
            attachedContact.put("objectId", accountCode);
            accObj.put(attachedContact);

            valueForSend.put("associatedObjects", accObj);
            Log.d(LOG_TAG, String.format("saveDataToCrm jo: %s", valueForSend.toString()));
            //run request
            String[] resp = apptivoRequest(c, 1, "activities", typeDataSend.equalsIgnoreCase("task") ? "a:createTask" : "a:createCallLog", nodeFatalName, valueForSend, false);
            if (resp == null) {
                CallDetails.event(contactInfo.callHistoryId, crmSobjType, -1, contactInfo.number, "NULL");
                return "";
            }

            if ("200".equals(resp[0])) {
                // A 200 body of 10 characters or fewer is not parsed and falls through to a
                // failure event carrying that body.
                if (resp[1].length() > 10) {
                    JSONObject jObj = new JSONObject(resp[1]);
                    String sid = jObj.getString("activityId");

                    CallDetails.event(contactInfo.callHistoryId, crmSobjType, 1, contactInfo.number, sid);

                    return sid;
                }

            }

            // resp is non-null here, so a non-200 code or a short body is recorded with the raw
            // body as the error text.
            CallDetails.event(contactInfo.callHistoryId, crmSobjType, -1, contactInfo.number, resp[1]);

        } catch (Exception e) {
            Log.e(LOG_TAG, String.format("saveDataToCrm E: %s", e.getMessage()));
            CallDetails.event(contactInfo.callHistoryId, crmSobjType, -1, contactInfo.number, e.getMessage());

        }

        return "";
    }

    /**
     * Fetches a call log and returns a copy of its fields with the new text appended to the
     * description, ready for updateCallLog. Being logged in is judged only by a non-empty stored
     * API key.
     */
    private JSONObject getDataAboutCallById(Context c, String sid, String data) throws Exception {
        if (TextUtils.isEmpty(CrmData.getCrmPassword())) {  //check Apptivo login
            return null;
        }

        // apptivoRequest splits this into the parameters a=getCallLog and activityId=<sid>.
        // "callLogData" is ignored because no body object is passed.
        String uri = "a:getCallLog\nactivityId:" + sid;

        Log.d(LOG_TAG, String.format("getDataAboutCallById added call: %s", sid));

        JSONObject joResp = new JSONObject();
        //run request
        String[] resp = apptivoRequest(c, 1, "activities", uri, "callLogData", null, false);
        if (resp == null) {
            return null;
        }

        if ("200".equals(resp[0])) {
            JSONObject jsonObject = new JSONObject(resp[1]);
            try {
                // These getInt and getString reads throw when a field is missing. The catch then
                // logs the error and the method returns null.
                joResp.put("callTypeCode", jsonObject.getInt("callTypeCode"));
                joResp.put("durationTypeCode", jsonObject.getInt("durationTypeCode"));
                joResp.put("duration", jsonObject.getInt("duration"));
                joResp.put("callTypeName", jsonObject.getString("callTypeName"));
                joResp.put("callTypeName", jsonObject.getString("callTypeName"));
                joResp.put("durationTypeName", jsonObject.getString("durationTypeName"));
                joResp.put("startTimeMeridian", jsonObject.getString("startTimeMeridian"));

                joResp.put("startTimeHour", jsonObject.getString("startTimeHour"));
                joResp.put("startTimeMinute", jsonObject.getString("startTimeMinute"));

                joResp.put("startDate", jsonObject.getString("startDate"));

                joResp.put("subject", jsonObject.getString("subject"));
                joResp.put("activityType", jsonObject.getString("activityType"));

                // Each assignee is reduced to its objectRefId and objectId.
                JSONArray jaTmp = jsonObject.getJSONArray("assigneeDetails");
                int lengthJA = jaTmp.length();

                JSONArray jArr = new JSONArray();
                if (lengthJA != 0) {

                    for (int i = 0; i < lengthJA; i++) {
                        JSONObject jsonObjectTmp = jaTmp.getJSONObject(i);

                        JSONObject joItems = new JSONObject();
                        joItems.put("objectRefId", jsonObjectTmp.getInt("objectRefId"));
                        joItems.put("objectId", jsonObjectTmp.getInt("objectId"));

                        jArr.put(jArr.length(), joItems);
                    }

                }
                jaTmp = jsonObject.getJSONArray("associatedObjects");
                lengthJA = jaTmp.length();
                JSONArray jArr2 = new JSONArray();
                if (lengthJA != 0) {
                    // Each associated object keeps only the numeric ids that are present, with -1
                    // standing for absent, and only the names that are non-empty.
                    String[] paramList = new String[]{"objectRefId", "parentObjectId", "objectId", "parentObjectRefId"};
                    for (int i = 0; i < lengthJA; i++) {
                        JSONObject jsonObjectTmp = jaTmp.getJSONObject(i);

                        JSONObject joItems = new JSONObject();
                        for (int y = 0; y < 4; y++) {
                            int val = jsonObjectTmp.optInt(paramList[y], -1);
                            if (val != -1) {
                                joItems.put(paramList[y], val);
                            }
                        }
                        String valStr;
                        valStr = jsonObjectTmp.optString("objectName", "");
                        if (!TextUtils.isEmpty(valStr)) {
                            joItems.put("objectName", valStr);
                        }

                        valStr = jsonObjectTmp.optString("objectRefName", "");
                        if (!TextUtils.isEmpty(valStr)) {
                            joItems.put("objectRefName", valStr);
                        }

                        jArr2.put(jArr2.length(), joItems);
                    }
                }

                joResp.put("assigneeDetails", jArr);
                joResp.put("associatedObjects", jArr2);

                joResp.put("activityId", jsonObject.getInt("activityId"));
                joResp.put("objectId", jsonObject.getInt("objectId"));
                joResp.put("done", jsonObject.optBoolean("done"));

                joResp.put("type", jsonObject.optString("type"));
                joResp.put("due_date", jsonObject.optString("due_date"));
                joResp.put("due_time", jsonObject.optString("due_time"));
                joResp.put("duration", jsonObject.optString("duration"));

                //get data
                joResp.put("subject", jsonObject.optString("subject"));
                joResp.put("person_id", jsonObject.optInt("person_id"));

                // Old "Call ok" plus new "Follow up" gives "Call ok\nFollow up". With no old text,
                // the separator becomes a space and trim() leaves "Follow up".
                String descriptOld = jsonObject.optString("description");
                String cr = "\n";
                if (TextUtils.isEmpty(descriptOld)) {
                    descriptOld = "";
                    cr = " ";
                }
                data = String.format("%s%s%s", descriptOld, cr, data);
                data = data.trim();
                joResp.put("description", data);

                return joResp;
            } catch (Exception e) {
                Log.d(LOG_TAG, "getDataAboutCallById E:" + e.getMessage());
            }
        }

        return null;
    }

    /**
     * Appends data to a call log's description. It reads the full record first, then posts it back
     * with attributeName naming only the description. It builds its own RestClient, so the
     * wrong-key logout check in apptivoRequest does not apply here.
     */
    private boolean updateDataAboutCallById(Context c, String sid, String data) throws Exception {
        if (TextUtils.isEmpty(CrmData.getCrmPassword())) {  //check Apptivo login
            return false;
        }

        JSONObject jo = getDataAboutCallById(c, sid, data);
        if (jo == null) {
            return false;
        }
        Log.d(LOG_TAG, "updateDataAboutCallById jo: " + jo.toString());
        //run upload
        String uri = "activities";   //activities

        String modeUri = APPTIVO_API_URL_ACTIVITY + uri;


        Log.d(LOG_TAG, String.format("updateDataAboutCallById url: %s", uri), 2);
        String resp = "";

        RestClient client;

        client = new RestClient(modeUri);
        client.addHeader("Content-Type", "application/json;charset=UTF-8");

        String param = "updateCallLog";
        client.addParam("a", param);

        client.addParam("actType", "home");
        client.addParam("activityId", sid);
        client.addParam("attributeName", "[description]");
        // The same merged record is sent under both callLogData and idxData.
        client.addParam("callLogData", jo.toString());
        client.addParam("idxData", jo.toString());

        client.addParam("apiKey", CrmData.getCrmPassword());
        client.addParam("accessKey", CrmData.getCrmUserName());
        try {
            // Mode 1 is the same execute mode that every apptivoRequest call in this class uses.
            client.execute(1);

            resp = client.getResponse();
            int responseCode = client.getResponseCode();

            Log.d(LOG_TAG, "updateDataAboutCallById code: " + responseCode + "; response: " + Utils.subStr(resp, 10000, true), 4);

            // Only a completed request with a 200 response code and no FAILURE in the answer
            // returns true.
            return responseCode == 200 && !resp.contains("FAILURE");

        } catch (Exception e) {
            Log.e(LOG_TAG, "updateDataAboutCallById E: " + e.getMessage());
        }

        return false;
    }

    /**
     * Searches leads, contacts and customers in turn, with up to 50 hits each, and merges the
     * results. The search needs at least 3 characters after trimming; shorter text shows a toast
     * and returns null. An empty merged list also returns null.
     */
    private JSONArray getContactFromApptivoCrmByNameAndPhone(Context c, String search, boolean createRV) throws Exception {
        if (TextUtils.isEmpty(search)) {
            return null;
        }
        if (search.trim().length() < 3) {
            showToastMessage(c, c.getString(R.string.min_lenght_search));
            return null;
        }

        JSONArray arr = new JSONArray();

        String[] nodes;
        nodes = new String[]{"leads", "contacts", "customers"};
        String[] paramList = new String[]{"leadId", "contactId", "customerId"};

        //run request by all type of account
        String modeUri = "a:getAllBySearchText\nnumRecords:50\nsearchText:" + search;

        for (int y = 0; y < 3; y++) {

            // A failed request for one type is skipped, so results from the other types can still
            // be returned.
            String[] resp = apptivoRequest(c, 1, nodes[y], modeUri, "", null, false);
            if (resp == null) {
                continue;
            }

            if ("200".equals(resp[0])) {
                // Bodies shorter than 100 characters are treated as holding no results and are not
                // parsed.
                if (resp[1].length() >= 100) {

                    JSONObject jo = new JSONObject(resp[1]);
                    JSONArray jaTmp = jo.getJSONArray("data");

                    int lengthJA = jaTmp.length();

                    for (int i = 0; i < lengthJA; i++) {
                        // Each item is parsed inside its own try, so one malformed record is
                        // logged and skipped without losing the rest.
                        try {
                            JSONObject jsonObjectTmp = jaTmp.optJSONObject(i);
                            String id = jsonObjectTmp.getString(paramList[y]);
                            String name;
                            String nodeNameParam = "fullName";
                            // Customers carry their name in customerName, and leads and contacts
                            // in fullName. When that is empty, first and last names are joined,
                            // and records that are still nameless are skipped.
                            if (y == 2) {   //ACCOUNT
                                nodeNameParam = "customerName";
                            }
                            name = jsonObjectTmp.optString(nodeNameParam);
                            if (TextUtils.isEmpty(name)) {
                                String fName = jsonObjectTmp.optString("firstName");
                                if (TextUtils.isEmpty(fName)) {
                                    fName = "";
                                }
                                String sName = jsonObjectTmp.optString("lastName");
                                if (TextUtils.isEmpty(sName)) {
                                    sName = "";
                                }
                                name = fName + " " + sName;
                                name = name.trim();
                                if (TextUtils.isEmpty(name)) {
                                    continue;
                                }
                            }

                            // Every hit uses the shape Name/Id/Phone/attributes.type, with Phone
                            // left empty. Customers are reported with the type "accounts".
                            JSONObject jsnObj = new JSONObject();  //{Name:'',Id:'',
                            jsnObj.put("Name", name);
                            jsnObj.put("Id", "" + id);
                            jsnObj.put("Phone", "");

                            JSONObject jotmp = new JSONObject();
                            jotmp.put("type", (y < 2 ? nodes[y] : "accounts"));
                            jsnObj.put("attributes", jotmp);

                            arr.put(arr.length(), jsnObj);

                        } catch (Exception e) {
                            Log.e(LOG_TAG, "getContactFromApptivoCrmByNameAndPhone E: " + e.getMessage());
                        }
                    }

                }
            }
        }

        if (arr.length() > 0) {
            return arr;
        }

        return null;
    }

    /**
     * Looks up each {Type, Id, Phone} entry by id and returns the same result shape as the search,
     * or null when nothing resolves. Type values above 2 are looked up as leads.
     */
    private JSONArray getContactById(Context c, JSONArray listID) throws Exception {
        if (listID != null && listID.length() == 0) {
            Log.e(LOG_TAG, "getContactById JSONArray = null || length() == 0");
            return null;

        } else {
            Log.d(LOG_TAG, "getContactById JSONArray: " + listID.toString());
        }

        String[] nodes = {"leads", "contacts", "customers"};
        String[] paramList = new String[]{"leadId", "contactId", "customerId"};

        JSONArray arrTmp = new JSONArray();
        try {

            for (int i = 0; i < listID.length(); i++) {
                try {
                    JSONObject jsonObject = listID.getJSONObject(i);
                    int typeIndex = jsonObject.getInt("Type");
                    String phone = jsonObject.optString("Phone");

                    if (typeIndex > 2) {
                        typeIndex = 0;
                    }
                    String sid = jsonObject.getString("Id");

                    // Type 1 with Id "77" gives "a:getById\nac:contacts\ncontactId:77\n". Java's
                    // split drops the trailing empty line, which leaves three parameters.
                    String modeUri = String.format("a:getById\nac:%s\n%s:%s\n", nodes[typeIndex], paramList[typeIndex], sid);

                    String node = nodes[typeIndex];
                    Log.d(LOG_TAG, "getContactById");


                    String[] resp = apptivoRequest(c, 1, node, modeUri, "", null, false);
                    if (resp == null) {
                        continue;
                    }

                    if ("200".equals(resp[0])) {
                        if (resp[1].length() >= 100) {

                            JSONObject jsonObjectTmp = new JSONObject(resp[1]);
                            // Only lead replies are wrapped in a "lead" object. Contact and
                            // customer fields are read from the top level of the reply.
                            if (typeIndex == 0) {
                                jsonObjectTmp = jsonObjectTmp.getJSONObject("lead");
                            }

                            String name = "";
                            String nodeNameParam = "fullName";
                            if (typeIndex == 2) {
                                nodeNameParam = "customerName";
                            }

                            name = jsonObjectTmp.optString(nodeNameParam);

                            if (TextUtils.isEmpty(name)) {
                                String fName = jsonObjectTmp.optString("firstName");
                                if (TextUtils.isEmpty(fName)) {
                                    fName = "";
                                }
                                String sName = jsonObjectTmp.optString("lastName");
                                if (TextUtils.isEmpty(sName)) {
                                    sName = "";
                                }
                                name = fName + " " + sName;
                                name = name.trim();
                                if (TextUtils.isEmpty(name)) {
                                    continue;
                                }
                            }

                            JSONObject jsnObj = new JSONObject();  //{Name:'',Id:'',
                            jsnObj.put("Name", name);
                            jsnObj.put("Id", sid);
                            // Phone is copied from the request entry, not from the CRM reply.
                            jsnObj.put("Phone", phone);

                            JSONObject jotmp = new JSONObject();
                            jotmp.put("type", (typeIndex < 2 ? nodes[typeIndex] : "accounts"));
                            jsnObj.put("attributes", jotmp);

                            arrTmp.put(arrTmp.length(), jsnObj);

                        }
                    }
                } catch (Exception e) {
                    Log.e(LOG_TAG, "getContactById E1: " + e.getMessage());
                }
            }

        } catch (Exception e) {
            Log.e(LOG_TAG, "getContactById E: " + e.getMessage());
        }

        if (arrTmp.length() > 0) {
            return arrTmp;

        }
        return null;
    }

    //**** Called from saving data method ****
    private void convertAndFillDataTime(int dateTimeIndex, long gmtPickTime, JSONObject joItems, boolean useNumbAsType) {
        try {
            String typeIO = "start";
            if (dateTimeIndex != 0) {
                typeIO = "end";
            }
            SimpleDateFormat sdf = new SimpleDateFormat("hh:mm a", Locale.US);
            String nowTime = sdf.format(gmtPickTime);
            Log.d(LOG_TAG, "convertAndFillDataTime nowTime: " + nowTime);
            String[] param;
            String meridian = "AM";
            int typeTime = 0;     //0 = AM,  1-PM

            param = nowTime.split(" ");
            // Any AM/PM marker that does not contain a "p" counts as AM (meridian 0). The marker
            // comes from the US locale, so it is always "AM" or "PM".
            if (param[1].toLowerCase().contains("p")) {
                meridian = "PM";
                typeTime = 1;
            }

            String[] timList = param[0].split(":");
            // The hour is padded back to two digits, and a non-numeric hour becomes 0. The minute
            // text is passed through as it was formatted.
            int hour = Utils.strToInt(timList[0], 0);

            if (useNumbAsType) {
                joItems.put(typeIO + "TimeMeridian", typeTime);
            } else {
                joItems.put(typeIO + "TimeMeridian", meridian);
            }

            joItems.put(typeIO + "TimeHour", String.format("%02d", hour));
            joItems.put(typeIO + "TimeMinute", timList[1]);


        } catch (Exception e) {
            Log.e(LOG_TAG, String.format("convertAndFillDataTime E: %s", e.getMessage()));
        }
    }

    //resp[0] - response code in string; resp[1] - response body
    private String[] apptivoRequest(Context c, int mode, String node, String modeUri, String nodeValueName, JSONObject jsonObjectSend, boolean loginData) throws Exception {
        String resp = "", accessKey, accessToken;
        String param;

        accessKey = CrmData.getCrmUserName();
        accessToken = CrmData.getCrmPassword();

        // The activities endpoints live under a separate base URL from the other objects.
        String uri = "activities".equalsIgnoreCase(node) ? APPTIVO_API_URL_ACTIVITY : APPTIVO_API_URL;
        String urlStr = uri + node;

        Log.d(LOG_TAG, "crmReq url: " + (loginData ? node.substring(0, 20) : node));
        if (!TextUtils.isEmpty(modeUri)) {
            Log.d(LOG_TAG, "crmReq param: " + modeUri);
        }
        RestClient client = new RestClient(urlStr);
        client.addHeader("Content-Type", "application/json;charset=UTF-8");

        if (!TextUtils.isEmpty(modeUri)) {
            param = modeUri;
            String[] listParam = param.split("\n");
            if (listParam.length > 1) {
                for (String aListParam : listParam) {
                    String[] lParam = aListParam.split(":");
                    client.addParam(lParam[0], lParam[1]);
                }
            } else {
                String[] lParam = param.split(":");
                client.addParam(lParam[0], lParam[1]);
            }
        }

        // A record is attached only when both its parameter name and its object are given. The
        // object is sent as its JSON text.
        if (!TextUtils.isEmpty(nodeValueName) && jsonObjectSend != null) {
            client.addParam(nodeValueName, jsonObjectSend.toString());
        }

        if (!loginData) {
            client.addParam("apiKey", accessToken);
            client.addParam("accessKey", accessKey);

        }
        try {

            client.execute(mode);

            resp = client.getResponse();
            int responseCode = client.getResponseCode();

            Log.d(LOG_TAG, "crmReq code: " + responseCode + "; resp:" + Utils.subStr(resp, 10000, true));

            // A reply saying the access key is wrong clears the stored credentials, sets the login
            // error and returns null. Callers therefore handle it like a transport failure.
            if (!loginData && resp.contains("Access Key Wrong") && resp.contains("FAILURE")) {//Logout
                CrmData.clearAccountCredential();
                ErrorLog.set(0, c.getString(R.string.smartErrLoginDescrApptivo), "");
                return null;
            }

            // The status code is returned as a string, which is why callers compare it with "200".
            return new String[]{"" + responseCode, resp};

        } catch (Exception e) {
            Log.e(LOG_TAG, "crmReq E: " + e.getMessage());
        }

        return null;
    }

    /**
     * "task" inflates the task layout, and every other type inflates the call layout.
     */
    @Override
    public int getInflateResourceId(String typeDataSend) {

        switch (typeDataSend) {
            case "task":
                return R.layout.activity_edit_task_apptivo;
        }

        return R.layout.activity_edit_call_apptivo;
    }

    /**
     * After the base setup, views without a tag are ignored. The rem_chb checkbox gets a listener
     * that stores its checked state in the config "value", which saveDataToCrm reads, and that
     * shows or hides the reminder block.
     */
    @Override
    public void configureView(View view) {
        super.configureView(view);

        //check usable only data with TAG
        final String tag = (String) view.getTag();

        if (TextUtils.isEmpty(tag)) {
            return;
        }

        final JSONObject jo = getItemConfigureJson(tag);

        switch (tag.toLowerCase()) {
            case "rem_chb":
                if (view instanceof CheckBox) {
                    // The reminder block is looked up once here and captured by the listener.
                    final LinearLayout ll = (LinearLayout) mainParentView.findViewById(R.id.remind_linearlayout);

                    ((CheckBox) view).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                            try {
                                jo.put("value", isChecked);
                                if (isChecked) {
                                    ll.setVisibility(View.VISIBLE);
                                } else {
                                    ll.setVisibility(View.GONE);
                                }
                            } catch (Exception e) {
                                Log.e(LOG_TAG, String.format("configureView; setOnCheckedChangeListener - type: %s tag: %s", typeDataSend, tag));
                            }
                        }
                    });
                }
                break;
        }

    }

    /**
     * For a call, an unset start date or time defaults to "now". For a task, the start is seeded
     * one hour ahead and the end two hours ahead, through the rounding helpers below.
     */
    @Override
    public void afterConfigureInflateView() {

        switch (typeDataSend) {
            case "call":
                long nowTime = Calendar.getInstance().getTimeInMillis();    //gmt
                JSONObject jo = getItemConfigureJson("start_date");
                if (jo.optLong("value", -1L) == -1L) {
                    setValue("start_date", nowTime);
                }
                jo = getItemConfigureJson("start_time");
                if (jo.optLong("value", -1L) == -1L) {
                    setValue("start_time", nowTime);
                }

                break;
            case "task":

                TextView tView = (TextView) mainParentView.findViewById(R.id.start_date_text);
                smartSetBeginDate(tView, 1);

                tView = (TextView) mainParentView.findViewById(R.id.start_time_text);
                smartSetBeginTime(tView, 1);

                //End date/time
                tView = (TextView) mainParentView.findViewById(R.id.end_date_text);
                smartSetBeginDate(tView, 2);

                tView = (TextView) mainParentView.findViewById(R.id.end_time_text);
                smartSetBeginTime(tView, 2);

                CheckBox remindChb = (CheckBox) mainParentView.findViewById(R.id.remind_checkbox);
                JSONObject jObj = getItemConfigureJson(remindChb.getTag().toString());

                boolean remBool = jObj.optBoolean("value", false);
                // performClick toggles the box and fires the listener, so the reminder block's
                // visibility is updated. If the toggled state differs from the stored value, a
                // second click restores it. For example, with a stored false and an unchecked box,
                // the first click checks it and the second unchecks it and hides the block.
                remindChb.performClick();
                if (remindChb.isChecked() != remBool) {  //revert
                    remindChb.performClick();
                }

                break;
        }

    }

    /**
     * Runs only when the date is unset. It stores today, unless the rounded time from
     * getRoundHour(addHours) falls on a different calendar day under the default date format; in
     * that case it stores the rounded time and also updates the label.
     */
    private void smartSetBeginDate(TextView tView, int addHours) {
        JSONObject jObj = getItemConfigureJson(tView.getTag().toString());
        long date = jObj.optLong("value", -1L);

        if (date == -1L) {
            long time = Calendar.getInstance().getTimeInMillis();
            long roundTime = DateTimeUtils.getRoundHour(addHours);

            SimpleDateFormat sdf = new SimpleDateFormat(getDateFormatDefault());
            String dt = sdf.format(time);
            String dt2 = sdf.format(roundTime);

            if (!dt.equalsIgnoreCase(dt2)) {  //diff day
                setValue(tView.getTag().toString(), roundTime);
                tView.setText(convertDateTimeToString("date", roundTime));
            } else {
                setValue(tView.getTag().toString(), time);

            }

        }
    }

    /**
     * Runs only when the time is unset. It stores the rounded time from getRoundHour(addHour) and
     * shows it on the label.
     */
    private void smartSetBeginTime(TextView tView, int addHour) {
        JSONObject jObj = getItemConfigureJson(tView.getTag().toString());
        long date = jObj.optLong("value", -1L);
        if (date == -1L) {
            //get rounded time
            long time = DateTimeUtils.getRoundHour(addHour);
            setValue(tView.getTag().toString(), time);
            tView.setText(convertDateTimeToString("time", time));
        }
    }

    /**
     * Copies the form widgets into the config JSON under each widget's tag. It returns false,
     * which blocks saving, when the subject is empty or a task ends before it starts.
     */
    @Override
    public boolean saveDataToJson() {

        EditText editText = (EditText) mainParentView.findViewById(R.id.subject_edit);
        String subject = editText.getText().toString();
        if (TextUtils.isEmpty(subject)) {
            Toast.makeText(context, String.format(context.getString(R.string.field_required), context.getString(R.string.call_subject)), Toast.LENGTH_LONG).show();
            editText.setFocusableInTouchMode(true);
            editText.requestFocus();
            return false;
        }
        String nodeName = editText.getTag().toString();
        setValue(nodeName, subject);
        // The subject is also stored under "title".
        setValue("title", subject);

        editText = (EditText) mainParentView.findViewById(R.id.description_edit);
        String description = editText.getText().toString();
        nodeName = editText.getTag().toString();
        setValue(nodeName, description);

        editText = (EditText) mainParentView.findViewById(R.id.duration_edit);
        String durationStr = editText.getText().toString();
        // An empty or non-numeric duration is saved as 0.
        int duration = 0;
        try {
            if (!TextUtils.isEmpty(durationStr)) {
                duration = Integer.parseInt(durationStr);
            }
        } catch (Exception ignored) {
        }

        nodeName = editText.getTag().toString();
        setValue(nodeName, duration);


        switch (typeDataSend) {
            case "call":
                Spinner spinner = (Spinner) mainParentView.findViewById(R.id.direction_spinner);
                int spinnerIndex = spinner.getSelectedItemPosition();  //
                nodeName = spinner.getTag().toString();
                // The selected index is saved as the value, which saveDataToCrm sends as a code.
                // The label is also kept under "statusSpinner".
                setValue(nodeName, spinnerIndex);

                setValue("statusSpinner", spinner.getSelectedItem().toString());

                spinner = (Spinner) mainParentView.findViewById(R.id.duration_spinner);
                spinnerIndex = spinner.getSelectedItemPosition();  //
                nodeName = spinner.getTag().toString();
                setValue(nodeName, spinnerIndex);
                JSONObject jObj = getItemConfigureJson("start_date");
                setValue("viewDateText", jObj.optLong("value", -1L));
                break;
            case "task":

                Spinner spinnerTask = (Spinner) mainParentView.findViewById(R.id.status_spinner);
                spinnerIndex = spinnerTask.getSelectedItemPosition();
                nodeName = spinnerTask.getTag().toString();
                setValue(nodeName, spinnerIndex);
                setValue("statusSpinner", spinnerTask.getSelectedItem().toString());


                spinnerTask = (Spinner) mainParentView.findViewById(R.id.priority_spinner);
                spinnerIndex = spinnerTask.getSelectedItemPosition();
                nodeName = spinnerTask.getTag().toString();
                setValue(nodeName, spinnerIndex);

                long nowTime = Calendar.getInstance().getTimeInMillis();    //gmt
                jObj = getItemConfigureJson("start_date");
                long date = jObj.optLong("value", -1L);  //gmt
                if (date == -1L) {
                    date = nowTime;
                }
                setValue("viewDateText", date);
                jObj = getItemConfigureJson("start_time");
                long time = jObj.optLong("value", -1L);  //gmt
                if (time == -1L) {
                    time = nowTime;
                }
                //make start time
                date = DateTimeUtils.sumDateWithTimeToUTC(date, time, false);

                jObj = getItemConfigureJson("end_date");
                long date2 = jObj.optLong("value", -1L);  //gmt
                if (date2 == -1L) {
                    date2 = nowTime;
                }

                jObj = getItemConfigureJson("end_time");
                long time2 = jObj.optLong("value", -1L);  //gmt
                if (time2 == -1L) {
                    time2 = nowTime;
                }
                //make end time
                date2 = DateTimeUtils.sumDateWithTimeToUTC(date2, time2, false);
                // An end earlier than the start is rejected, while an end equal to the start is
                // accepted.
                if (date2 < date) {
                    Toast.makeText(context, R.string.error_end_dt_lt_start_dt, Toast.LENGTH_LONG).show();
                    return false;
                }

                // The reminder type and count are saved only while the box is checked. Otherwise
                // the values already stored under those tags are left as they were.
                CheckBox checkBox = (CheckBox) mainParentView.findViewById(R.id.remind_checkbox);
                if (checkBox.isChecked()) {  //checked
                    Spinner rSpinner = (Spinner) mainParentView.findViewById(R.id.reminder_spinner);
                    int rIndex = rSpinner.getSelectedItemPosition();

                    setValue(rSpinner.getTag().toString(), rIndex);

                    EditText editRemEdit = (EditText) mainParentView.findViewById(R.id.remind_edit);
                    String sTmp = editRemEdit.getText().toString();
                    int rVal = 0;
                    try {
                        if (!TextUtils.isEmpty(sTmp)) {
                            rVal = Integer.parseInt(sTmp);
                        }
                    } catch (Exception ignored) {

                    }
                    setValue(editRemEdit.getTag().toString(), rVal);

                }

                break;
        }

        return true;
    }

}
