/*
 * Connects the app's generic CRM contract to one hosted CRM's JSON REST API and drives that CRM's
 * call, task and event edit forms. Every request (credential check, contact search and lookup,
 * contact and company creation, posting records) goes through requestToSolveCrm, which adds Basic
 * auth and returns the status code and body as two strings, or null when the request throws. Form
 * state lives in the base class: typeDataSend picks the record kind, mainParentView holds the
 * layout, and getItemConfigureJson and setValue keep per-key items whose datum sits under "value".
 * saveDataToJson stores widget values, including durationSpinner and onceSpinner, that the
 * get…FromJson builders read into request bodies.
 */
package com.fenvidex.phone2crm.CRMS;

import android.content.Context;
import android.text.TextUtils;
import android.util.Base64;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.fenvidex.phone2crm.CrmData;
import com.fenvidex.phone2crm.R;
import com.fenvidex.phone2crm.interfaces.IBaseConfig;
import com.fenvidex.phone2crm.structure.ContactInfo;
import com.fenvidex.phone2crm.tools.EntityBaseConfig;
import com.fenvidex.phone2crm.tools.ErrorLog;
import com.fenvidex.phone2crm.tools.Log;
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
 * Fields such as typeDataSend, mainParentView and context, and helpers such as setValue,
 * getItemConfigureJson, dateTimeConvert and getDataSendTitle, are not declared here and come from
 * EntityBaseConfig.
 */
public class Solve extends EntityBaseConfig implements IBaseConfig {
    private final String LOG_TAG = "Configure Solve";
    public Solve(Context _context){
        super(_context);

        // Only a Japanese default locale changes the display patterns through setDateFormat and
        // setTimeFormat; other locales keep whatever the base class sets.
        if (Locale.getDefault().getLanguage().equalsIgnoreCase("ja")) {
            setDateFormat("yyyy年 MM月 dd日");
            setTimeFormat("HH時 mm分");
        }

    }

    /**
     * The host name and crmName arguments are not used; only the user name and password reach the
     * credential check. The result is the password on success and an empty string on any failure.
     */
    @Override
    public String crmLogin(Context context, String hostName,String userName, String password, String crmName) throws Exception {
        return solveCrmLogin(context, userName,  password);
    }

    /**
     * Returns "201" when the CRM created the call and an empty string otherwise, including when no
     * password is stored.
     */
    @Override
    public String sendDataAboutCallToCrm(Context context, ContactInfo contactInfo) throws Exception {
        return sendCallToSolveCrm(context,contactInfo);
    }

    @Override
    public void correctSaveSet(Context context) {
         Utils.corectSaveSets( context );
    }

    /**
     * Entry point for form-built records: the config must name a record kind in typeDataSend, and
     * any non-empty kind other than call or task is sent as an event.
     */
    @Override
    public boolean sendDataToCrm(Context context, ContactInfo contactInfo, JSONObject config) throws Exception {
        // Cleared first so that an error read after this method returns belongs to this attempt
        // and not to an earlier one.
        ErrorLog.clear();

        if(config == null)
        {
            Log.e(LOG_TAG, "sendDataToCrm: Empty JSON");
            ErrorLog.set(0,"Empty JSON","","");
            return false;
        }
        // optString yields an empty string for a missing key, so a missing typeDataSend and an
        // empty one are both rejected here before any request is made.
        if (TextUtils.isEmpty(config.optString("typeDataSend"))  ) {
            Log.e(LOG_TAG, "sendDataToCrm: Unkn TypeDataSend");
            ErrorLog.set(0,"Unkn TypeDataSend","","");
            return false;
        }

        return sendCallToSolveCrm(context, contactInfo, config);
    }

    /**
     * Returns a JSON string holding the new contact's name and id on success, or an empty string.
     */
    @Override
    public String createContactInCrm(Context context, ContactInfo contactInfo) throws  Exception{
        return  createContactInSolveCrm(context, contactInfo) ;
    }

    @Override
    public boolean updateDataAboutCallToCrm(Context context, String crmId, String title) throws Exception {
        // Updating a logged call is not done for this CRM: nothing is left to update, so the call counts as done.
        return true;
    }


    /**
     * isNumber is ignored, so names and phone numbers go through the same free-text search; the
     * result is null rather than an empty array when nothing matched.
     */
    @Override
    public JSONArray searchObjectEvent(Context context, String name, boolean isNumber) throws Exception {
        return getContactFromSolveCrmByNameAndPhone(context, name);
    }

    /**
     * Each element of Ids must be an object with an "Id" entry; the result is null when no contact
     * could be fetched.
     */
    @Override
    public JSONArray searchObjectID(Context context, JSONArray Ids) throws Exception {
        return getContactFromSolveCrmById(context, Ids);
    }

        /**
         * Method paths are appended directly, so the trailing slash here is what separates the
         * host from paths such as "contacts/".
         */
        public static final String SOLVE_API_URL = "https://secure.solve360.com/";

    /**
     * Sends one request and reports status and body without interpreting them; callers decide what
     * counts as success. mode is handed unchanged to RestClient.execute, params become request
     * parameters and jsonObject the request body. Returns {code, body}, for example {"200",
     * "{...}"}, or null when executing or reading the response throws.
     */
    public String[] requestToSolveCrm( Context _context, String login, String password, int mode, String method, String params, JSONObject jsonObject) throws  Exception
    {
        String apiURLRequest = SOLVE_API_URL+method;
        Log.d( LOG_TAG,  "requestToSolveCrm; url: " + apiURLRequest , 4);

        RestClient client = new RestClient(apiURLRequest);

        client.addHeader("Content-Type", "application/json;charset=UTF-8");
        client.addHeader("Accept", "application/json");
        // Basic auth: "user:pass" is Base64-encoded, and NO_WRAP keeps the encoded text on one
        // line, since a line break would end the header early. The bytes come from the platform's
        // default charset.
        client.addHeader("Authorization", "Basic " + Base64.encodeToString((login + ":" + password).getBytes(), Base64.NO_WRAP));
        // params are "key:value" pairs separated by new lines
        if (!TextUtils.isEmpty(params)) {
            // Example: "layout:1\nsearchvalue:Ann" splits into two lines and adds layout=1 and
            // searchvalue=Ann. Each pair is cut at ':' and only the first two pieces are used, so
            // keys and values cannot themselves carry ':' or a line break.
            String[] keyValue = params.split("\n");
            if(keyValue.length > 1) {
                for (String _params : keyValue) {
                    String[] paramValue = _params.split(":");
                    client.addParam(paramValue[0], paramValue[1]);
                }
            } else {
                // A single pair such as "limit:1" takes this branch and adds limit=1.
                String[] paramValue = params.split(":");
                client.addParam(paramValue[0], paramValue[1]);
            }
        }

        // Lookups pass null and send no body; creating requests pass the object their caller
        // built.
        if(jsonObject != null) {
            client.setJSON(jsonObject);
            Log.d( LOG_TAG,  "requestToSolveCrm; json = " +jsonObject.toString(), 4);
        }

        try {
            client.execute(mode);
            String _Response=  client.getResponse();
            int _ResponseCode = client.getResponseCode();
            Log.d(LOG_TAG, "requestToSolveCrm;  code: "+_ResponseCode +";  response = " + _Response, 3);

            // The code is turned into a string so callers compare it with "200" or "201" using
            // equalsIgnoreCase.
            return new String[]{""+_ResponseCode, _Response};

        } catch (Exception e) {
            // Returning null instead of rethrowing lets each caller in this class treat a
            // transport failure as a plain failed result; every one of them checks for null first.
            Log.e(LOG_TAG, "requestToSolveCrm; E: " + e.getMessage(), 1);
            return null;
        }
    }


    /**
     * Credentials are checked by asking for a single contact. A 200 reply stores the account
     * through CrmData and returns the password; any other outcome returns an empty string, with an
     * ErrorLog entry when the reply carries an error text or when parsing throws.
     */
    public String solveCrmLogin(Context _context, String userName, String password) throws Exception {
        Log.d( LOG_TAG,  "solveCrmLogin;  "+ userName , 1);

        try {
            // Requesting "limit:1" keeps the reply small; on success only the status is used.
            String res[] = requestToSolveCrm( _context, userName, password,1,"contacts/",  "limit:1",  null);
            // A null result means the request itself threw; nothing is written to ErrorLog on this
            // path.
            if (res == null) return "";

            if (res[0].equalsIgnoreCase("200")) {
                Log.d(LOG_TAG, "solveCrmLogin; SUCC: " + res[1], 1);
                // Account details are saved only after the server has accepted the credentials.
                CrmData.saveCrmAccountInfo("", userName, password, "", "", true );

                return password;
            }
            // Non-200 bodies must be JSON; a parse failure lands in the catch below, which records
            // the exception message.
            JSONObject jsonObject= new JSONObject(res[1]);
            JSONObject jsonErrors= jsonObject.optJSONObject("errors");
            // The error text is the value of the first key inside "errors". An "errors" object
            // with no keys makes next() throw, which the catch also turns into an ErrorLog entry.
            String error = jsonErrors != null ? jsonErrors.optString(jsonErrors.keys().next()) : "";

            if (!TextUtils.isEmpty(error)) {
                // The status string is numeric here, so parseInt gives the HTTP code stored with
                // the invalid-key message and "password" as the last argument.
                ErrorLog.set(Integer.parseInt(res[0]),_context.getString(R.string.invalidApiKey),"","password");
                return "";
            }
        } catch (Exception e){
            Log.e( LOG_TAG,  "solveCrmLogin; E: "+ e.getMessage(), 1);
            ErrorLog.set(0,"",e.getMessage());
            return "";
        }

        // Reached when the status was not 200 and no error text was found: the login fails without
        // any ErrorLog entry.
        return "";
    }


    /**
     * Builds the contact fields, then, if a company name is set, first creates the company and
     * links the contact to its id. The contact is posted with mode 3; on HTTP 201 the new id is
     * read from "item" and returned with the display name as a JSON string, otherwise an empty
     * string comes back.
     */
    public String createContactInSolveCrm(Context _context, ContactInfo _contactInfo) throws Exception {
        JSONObject jsData = new JSONObject();
        jsData.put("firstname", _contactInfo.firstName);
        jsData.put("lastname", _contactInfo.lastName);
        jsData.put("businessphonedirect", _contactInfo.number);
        jsData.put("background", _contactInfo.description);

//create Company
        String companyID = "";
        // A failed company creation is only logged: the contact is still created, just without a
        // link.
        if (!TextUtils.isEmpty(_contactInfo.company)) {
            try {
                String res[] = requestToSolveCrm(_context, CrmData.getCrmUserName(),CrmData.getCrmPassword(), 3, "companies", "",  new JSONObject().put("name", _contactInfo.company));

                // 201 (Created) is the only status treated as success; the new company's id is
                // then read from the reply's "item" object.
                if (res == null || !res[0].equalsIgnoreCase("201")) {
                    Log.e(LOG_TAG, "createContactInSolveCrm(); create company Fail", 1);
                } else {
                    JSONObject jsonRespons = new JSONObject(res[1]);
                    JSONObject item = jsonRespons.optJSONObject("item");

                    if (item != null) {
                        companyID = item.optString("id");
                    }
                }
            } catch (Exception e) {
                Log.d(LOG_TAG, "createContactInSolveCrm(); create company E: " + e.getMessage(), 4);
            }
        }
        // The link is added only when a company id came back.
        if (!TextUtils.isEmpty(companyID)) {
            // The id is inserted without quotes: companyID "42" yields
            // {"add":{"relatedto":{"id":42}}}, so relatedto.id is sent as a number.
            jsData.put("relateditems", new JSONObject(String.format("{\"add\":{\"relatedto\":{\"id\":%s}}}", companyID)));
        }
        Log.d(LOG_TAG, "createContactInSolveCrm(); send to crm", 1);

        try {
            // Credentials for every request after login come from CrmData, not from method
            // arguments.
            String res[] = requestToSolveCrm(_context, CrmData.getCrmUserName(), CrmData.getCrmPassword(), 3,"contacts/", "", jsData );
            if (res == null ) return "";
            if ( res[0].equalsIgnoreCase("201") ) {
                Log.d(LOG_TAG, "createContactInSolveCrm(); SUCC", 1);

                JSONObject jsonObjectResponse = new JSONObject(res[1]);
                JSONObject _item = new JSONObject();
                _item = jsonObjectResponse.optJSONObject("item");
                // If the reply has no "item", _item is null and this line throws; the catch below
                // logs it and the method returns an empty string.
                int Id = _item.getInt("id");
                JSONObject jsonObjectResult= new JSONObject();
                // Example: first "Ann" and last "" give "Ann ", which trim turns into "Ann". The
                // id is stored as a string, so 1234 becomes "1234".
                jsonObjectResult.put("name",(_contactInfo.firstName+" "+ _contactInfo.lastName).trim());
                jsonObjectResult.put("id",String.valueOf(Id));

                return jsonObjectResult.toString();
             } else {
                // Same error handling as solveCrmLogin: the first value inside "errors" decides
                // whether an ErrorLog entry is written.
                JSONObject jsonError= new JSONObject(res[1]);
                JSONObject jsonErrors= jsonError.optJSONObject("errors");
                String error = jsonErrors != null ? jsonErrors.optString(jsonErrors.keys().next()) : "";
                if (!TextUtils.isEmpty(error)) {
                    ErrorLog.set(Integer.parseInt(res[0]),_context.getString(R.string.invalidApiKey),"","password");
                    return "";
                }
            }
        } catch (Exception e) {
            Log.d( LOG_TAG,  "createContactInSolveCrm(); response E: "+ e.getMessage(), 9);
         }

        return "";
    }


    /**
     * Logs a finished phone call against a contact. Nothing is sent when no password is stored.
     * The start instant is formatted in UTC and sent as dateoccured, together with the duration in
     * seconds and a details text built from the title and description; the result is "201" on
     * creation and an empty string otherwise.
     */
    private String sendCallToSolveCrm(Context _context, ContactInfo _contactInfo) throws  Exception
    {
        if (TextUtils.isEmpty(CrmData.getCrmPassword() )) {
           return "";
        }
        // date is in milliseconds and duration in seconds; the 1000L keeps the product in long.
        // Example: date 1,000,000 and duration 90 give an end of 1,090,000.
        long startTime = _contactInfo.date - 0;
        long endTime = _contactInfo.date + _contactInfo.duration*1000L;
        SimpleDateFormat sdf1 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        SimpleDateFormat sdf  = new SimpleDateFormat("yyyy/MM/dd");
        // UTC formatting makes the sent time independent of the device's zone.
        sdf1.setTimeZone(TimeZone.getTimeZone("UTC"));

        String dtStart = sdf1.format(new Date(startTime));
        String dtEnd = sdf1.format(new Date(endTime));
        // getDataSendTitle comes from the base class; "Call" is the label passed for this record
        // kind.
        String title_task = getDataSendTitle(_context, "Call", _contactInfo);
        JSONObject jsonObject = new JSONObject();
        JSONObject _data =  new JSONObject();

        TimeZone tz = TimeZone.getTimeZone("UTC");
        SimpleDateFormat timeFormat = new SimpleDateFormat("mm:ss");
        timeFormat.setTimeZone(tz);
        String dateTest = timeFormat.format(new Date(_contactInfo.duration * 1000L));
        Log.i("Configure Solve","sendCallToPipelineDealsCrm; contactInfo.duration = "+ _contactInfo.duration, 5);
        Log.i("Configure Solve","sendCallToPipelineDealsCrm; dateTime = "+ dtStart, 5);


        // parent is the contact's CRM id and ties the call to that contact.
        jsonObject.put("parent",_contactInfo.crmId);
        _data.put("duration", _contactInfo.duration);
        // details joins the title and the description with " \n ", a line break padded by spaces.
        _data.put("details", title_task + " \n " + _contactInfo.description);
        _data.put("dateoccured", dtStart);
        jsonObject.put("data",_data);

        Log.d("send data",jsonObject.toString());
        Log.d( LOG_TAG,  "sendCallToPipelineDealsCrm; send to crm", 1);
        String pwd = CrmData.getCrmPassword();

        try {
             String res[] = requestToSolveCrm( _context, CrmData.getCrmUserName(), CrmData.getCrmPassword(), 3, "contacts/call/","", jsonObject );

            if (res == null ) return "";
            // HTTP 201 (Created) is the only success; the caller gets that code string back.
            if ( res[0].equalsIgnoreCase("201") ) {
                return "201";
            } else {
                try {
                    // Any non-201 reply is parsed for an "error" text; when present it is recorded
                    // with 401 as its code whatever the actual status. A non-JSON body throws and
                    // is only logged.
                    int Code = Integer.parseInt(res[0]);
                    JSONObject errorMessage = new JSONObject(res[1]);
                    String error = errorMessage.optString("error");
                    if (!TextUtils.isEmpty(error)) {
                        ErrorLog.set(401,"","" + error,"");
                    }
                } catch (Exception e) {
                    Log.e(LOG_TAG, "sendCallToPipelineDealsCrm; response E: " + e.getMessage(), 9);
                }
            }
        } catch (Exception e) {
            Log.e( LOG_TAG,  "sendCallToPipelineDealsCrm; requestToPipelineDealsCrm E: "+ e.getMessage(), 9);
        }

        // Reached after a non-201 reply or a thrown exception.
        return "";
    }

    /**
     * Builds a call body from a form config whose items keep their data under "value". Missing
     * items fall back to defaults: notes "", start date and time 0, duration position 0. The start
     * is combined by dateTimeConvert and formatted in UTC like the direct call path; the result is
     * {"parent": crmId, "data": {duration, details, dateoccured}}.
     */
    public JSONObject getCallFromJson(JSONObject jsonValue, ContactInfo _contactInfo) {
        SimpleDateFormat sdf1 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        sdf1.setTimeZone(TimeZone.getTimeZone("UTC"));
        JSONObject jo = new JSONObject();
        JSONObject jsonObject = new JSONObject();

        Calendar calendar = Calendar.getInstance();
        String typeDataSend = jsonValue.optString("typeDataSend");
        String titleEdit, notesEdit = "";

        try {
            titleEdit = jsonValue.getJSONObject("titleEdit").getString("value");
        } catch (JSONException e) {
            Log.e(LOG_TAG, "getCallFromJson(),  titleEdit ==> E: " + e.getMessage());
        }

        try {
            notesEdit = jsonValue.getJSONObject("notesEdit").getString("value");
        } catch (Exception e) {
            Log.e(LOG_TAG, "getCallFromJson(),  notesEdit ==> E: " + e.getMessage());
        }
        long startDateText = 0;
        long startTimeText = 0;

        try {
            // Both reads share one try: if the date item is missing, the time is not read and both
            // stay 0; if only the time is missing, the date read above is kept.
            startDateText = jsonValue.getJSONObject("startDateText").getLong("value");
            startTimeText = jsonValue.getJSONObject("startTimeText").getLong("value");
        } catch (JSONException e) {
            Log.e(LOG_TAG, "getCallFromJson(),  start...Text ==> E: " + e.getMessage());
        }


        // dateTimeConvert comes from the base class and merges the separate date and time values
        // into one instant in milliseconds.
        long startTime = dateTimeConvert(startDateText, startTimeText);
        String dtStart = sdf1.format(new Date(startTime));



        int durationSpinner = 0;
        try {
            durationSpinner = jsonValue.getJSONObject("durationSpinner").getInt("value");
        } catch (JSONException e) {
            Log.e(LOG_TAG, "getTaskFromJson(), statusSpinner ==> E: " + e.getMessage());
        }
        // Maps spinner positions to minutes sent as text: position 0 gives "1", position 2 gives
        // "10", position 8 gives "60". The last entry is "?" and is sent as it stands.
        String[] durationArray = new String[]{"1", "5", "10", "20", "30", "40", "45", "50", "60", "?"};
        // A position outside 0 to 9 throws ArrayIndexOutOfBoundsException, which this method does
        // not catch.
        String duration = durationArray[durationSpinner];

        TimeZone tz = TimeZone.getTimeZone("UTC");
        SimpleDateFormat timeFormat = new SimpleDateFormat("mm:ss");
        timeFormat.setTimeZone(tz);

        try {
            // jo.put errors are only printed; the caller still gets whatever was added before the
            // failure.
            jo.put("parent", _contactInfo.crmId);

            jsonObject.put("duration", duration);
            jsonObject.put("details", notesEdit);
            jsonObject.put("dateoccured", dtStart);
            jo.put("data", jsonObject);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return jo;
    }

    /**
     * Builds a task body for "contacts/tasklist/". Title, notes, due date and completed flag are
     * read from config items under "value". A due date of -2 means no date: nodate becomes 1 and
     * milestonedate stays empty; otherwise the date is formatted as yyyy-MM-dd.
     */
    public JSONObject getTaskFromJson(JSONObject jsonValue, ContactInfo _contactInfo) {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        JSONObject jo = new JSONObject();
        JSONObject jsonObject = new JSONObject();

        Calendar calendar = Calendar.getInstance();
        String typeDataSend = jsonValue.optString("typeDataSend");
        // titleEdit starts as null, and org.json's put drops a key whose value is null, so a
        // missing title item means no "title" in the body.
        String titleEdit = null, notesEdit = "";

        try {
            titleEdit = jsonValue.getJSONObject("titleEdit").getString("value");
        } catch (JSONException e) {
            Log.e(LOG_TAG, "getTaskFromJson(),  titleEdit ==> E: " + e.getMessage());
        }

        try {
            notesEdit = jsonValue.getJSONObject("notesEdit").getString("value");
        } catch (Exception e) {
            Log.e(LOG_TAG, "getTaskFromJson(),  notesEdit ==> E: " + e.getMessage());
        }

        long dueDateText = 0;
        try {
            // A missing item leaves 0, which is not -2, so the task gets the epoch's calendar date
            // rather than nodate.
            dueDateText = jsonValue.getJSONObject("dueDateText").getLong("value");
        } catch (JSONException e) {
            Log.e(LOG_TAG, "getTaskFromJson(),  due...Text ==> E: " + e.getMessage());
        }
        boolean completedCheckBox;
        try {
            completedCheckBox = jsonValue.getJSONObject("completedCheckBox").getBoolean("value");
        } catch (JSONException e) {
            // A missing checkbox item counts as not completed.
            completedCheckBox=false;
            Log.e(LOG_TAG, "getTaskFromJson(), completedCheckBox ==> E: " + e.getMessage());
        }
        String dueDate="";
        int nodate= 0;
        // -2 marks a task without due date
        if (dueDateText != -2) {
            // sdf has no zone set, so the due date is formatted in the device's default zone,
            // unlike the UTC timestamps of calls and events.
            Date duedate = new Date(dueDateText);
            dueDate = sdf.format(duedate);
        } else { nodate = 1;}
        TimeZone tz = TimeZone.getTimeZone("UTC");
        SimpleDateFormat timeFormat = new SimpleDateFormat("mm:ss");
        timeFormat.setTimeZone(tz);

        try {
            jo.put("parent", _contactInfo.crmId);

            jsonObject.put("title", titleEdit);
            jsonObject.put("nodate", nodate);
            jsonObject.put("description", notesEdit);
            // The flag is sent as 1 or 0 rather than a JSON boolean.
            if (completedCheckBox) {
                jsonObject.put("completed",  1);
            } else {
                jsonObject.put("completed", 0);
            }



            jsonObject.put("milestonedate", dueDate);
            jo.put("data",jsonObject);

        } catch (JSONException e) {
            e.printStackTrace();
        }

        return jo;
    }

/**
 * Formats an event boundary as text in UTC. All-day uses only the date value with "yyyy-MM-dd";
 * otherwise dateTimeConvert merges date and time and the pattern is "yyyy-MM-dd HH:mm:ss". Every
 * whitespace character is then replaced by "T", so the timed form reads yyyy-MM-ddTHH:mm:ss.
 */
public String convertTimeForLead(long startDateText,long startTimeText, boolean allday) {
    long startTime;
    String str = "";
    SimpleDateFormat sdf1;
    // In the all-day case the time value is ignored entirely.
    if (allday) {
        sdf1 = new SimpleDateFormat("yyyy-MM-dd");
        startTime = startDateText;
    } else {
        sdf1 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        startTime = dateTimeConvert(startDateText, startTimeText);
    }

        sdf1.setTimeZone(TimeZone.getTimeZone("UTC"));
        str = sdf1.format(new Date(startTime)).replaceAll("[\\s]", "T");


    return str;
}


    /**
     * Builds an event body for "contacts/event/". Text fields, reminder minutes, start and end
     * text, the all-day flag, keep or remove type, a completed flag and a priority come from
     * config items. Any exception inside the main block is only logged, so the caller may get a
     * body with parent but no "data".
     */
    public JSONObject getEventFromJson(JSONObject jsonValue, ContactInfo _contactInfo) {
        JSONObject jo = new JSONObject();
        JSONObject jsonObject = new JSONObject();

        // Notes and location default to empty text; title becomes null when its item is missing,
        // and org.json's put then leaves "title" out.
        String titleEdit, notesEdit = "", whereEdit = "";

        try {
            titleEdit = jsonValue.getJSONObject("titleEdit").getString("value");
        } catch (JSONException e) {
            titleEdit=null;
            Log.e(LOG_TAG, "getEventFromJson(),  titleEdit ==> E: " + e.getMessage());
        }

        try {
            notesEdit = jsonValue.getJSONObject("notesEdit").getString("value");
        } catch (Exception e) {
            Log.e(LOG_TAG, "getEventFromJson(),  notesEdit ==> E: " + e.getMessage());
        }
        try {
            whereEdit = jsonValue.getJSONObject("whereEdit").getString("value");
        } catch (Exception e) {
            Log.e(LOG_TAG, "getEventFromJson(),  whereEdit ==> E: " + e.getMessage());
        }

        // allDay defaults to false, which makes convertTimeForLead combine date and time.
        boolean allDayCheckBox= false;
        try {
            allDayCheckBox = jsonValue.getJSONObject("allDayCheckBox").getBoolean("value");
        } catch (JSONException e) {
            Log.e(LOG_TAG, "getEventFromJson(),  allDayCheckBox ==> E: " + e.getMessage());
        }

        long fromDateText = 0;
        long fromTimeText = 0;
        long toDateText = 0;
        long toTimeText = 0;

        // From and to are read in separate tries; in each pair a missing date also skips its time,
        // leaving both at 0.
        try {
            fromDateText = jsonValue.getJSONObject("fromDateText").getLong("value");
            fromTimeText = jsonValue.getJSONObject("fromTimeText").getLong("value");
        } catch (JSONException e) {
            Log.e(LOG_TAG, "getEventFromJson(),  start...Text ==> E: " + e.getMessage());
        }
        try {
            toDateText = jsonValue.getJSONObject("toDateText").getLong("value");
            toTimeText = jsonValue.getJSONObject("toTimeText").getLong("value");
        } catch (JSONException e) {
            Log.e(LOG_TAG, "getEventFromJson(),  end...Text ==> E: " + e.getMessage());
        }


        // reminder minutes for each spinner position
        int[] onceInt = new int[]{10,15, 30, 45, 60, 120, 180, 720, 1440, 2880, 4320, 5760, 7200, 8640, 10080};
        // Examples: position 0 sends 10 minutes, position 4 sends 60, position 8 sends 1440 and
        // position 14 sends 10080. A missing item stays at position 0.
        try {
            int onceSpinner = 0;
            try {
                onceSpinner = jsonValue.getJSONObject("onceSpinner").getInt("value");
            } catch (Exception e) {
                Log.e(LOG_TAG, "getEventFromJson(),  onceSpinner ==> E: " + e.getMessage());
            }

            jo.put("parent", _contactInfo.crmId);
            jsonObject.put("title", titleEdit);
            jsonObject.put("details", notesEdit);
            jsonObject.put("location", whereEdit);
            // A position outside 0 to 14 throws here; the outer catch logs it and "data" is never
            // added.
            jsonObject.put("remindtime", onceInt[onceSpinner]);


            // Start and end share the all-day flag, so both are date-only or both carry a time.
            String timestart = convertTimeForLead(fromDateText,fromTimeText,allDayCheckBox);
            String timeend = convertTimeForLead(toDateText,toTimeText,allDayCheckBox);

            jsonObject.put("timestart", timestart);
            jsonObject.put("timeend", timeend);
            jsonObject.put("allDay", allDayCheckBox);

            // remove selects eventtype "remove"; otherwise the type is "keep", and only then is a
            // completed flag read.
            boolean remove = false;
            try {
                remove = jsonValue.getJSONObject("remove").getBoolean("value");
            } catch (Exception e) {
                Log.e(LOG_TAG, "getEventFromJson(),  remove ==> E: " + e.getMessage());
            }
            if (remove) {
                jsonObject.put("eventtype", "remove");
            } else {
                jsonObject.put("eventtype", "keep");
                boolean completedCheckBox = false;
                try {
                    completedCheckBox = jsonValue.getJSONObject("completedCheckBox").getBoolean("value");
                } catch (JSONException e) {
                    Log.e(LOG_TAG, "getEventFromJson(),  completedCheckBox ==> E: " + e.getMessage());
                }
                // completed goes on the outer object beside parent, not inside "data", and only
                // for keep events.
                if (completedCheckBox) {
                    jo.put("completed", 1);
                } else {
                    jo.put("completed", 0);
                }
            }

            // The first true label in the order 1 to 7 wins and becomes 0 to 6. Each getJSONObject
            // throws for a missing item, which stops the chain: with colorLabel1 false and
            // colorLabel2 missing, colorLabelNum stays -1.
            int colorLabelNum = -1;
            try {
                if (jsonValue.getJSONObject("colorLabel1").getBoolean("value")) {
                    colorLabelNum = 0;
                } else if (jsonValue.getJSONObject("colorLabel2").getBoolean("value")) {
                    colorLabelNum = 1;
                } else if (jsonValue.getJSONObject("colorLabel3").getBoolean("value")) {
                    colorLabelNum = 2;
                } else if (jsonValue.getJSONObject("colorLabel4").getBoolean("value")) {
                    colorLabelNum = 3;
                } else if (jsonValue.getJSONObject("colorLabel5").getBoolean("value")) {
                    colorLabelNum = 4;
                } else if (jsonValue.getJSONObject("colorLabel6").getBoolean("value")) {
                    colorLabelNum = 5;
                } else if (jsonValue.getJSONObject("colorLabel7").getBoolean("value")) {
                    colorLabelNum = 6;
                }
            } catch (Exception e) {
                Log.e(LOG_TAG, "getEventFromJson(),  colorLabel1 ==> E: " + e.getMessage());
            }
            // priority
            if (colorLabelNum != -1) {
                // Label positions map straight to priority; with no label chosen the priority is
                // 2, the same value colorLabel3 sends.
                jsonObject.put("priority", colorLabelNum);
            } else {
                jsonObject.put("priority", 2);
            }

            // "data" is attached last, so any throw above leaves it out.
            jo.put("data", jsonObject);
        } catch (Exception e) {
            Log.e(LOG_TAG, "getEventFromJson(),  jo ==> E: " + e.getMessage());
        }
        jo.toString();
        return jo;
    }

    /**
     * Sends a form-built record: typeDataSend picks the body builder and the path, "call" giving
     * contacts/call/, "task" contacts/tasklist/ and anything else contacts/event/, matched
     * ignoring case. The result is true only for HTTP 201.
     */
    private boolean sendCallToSolveCrm(Context _context,  ContactInfo _contactInfo, JSONObject config) throws Exception {
        JSONObject jsonObject = new JSONObject();
        String typeDataSend = config.optString("typeDataSend");
        JSONObject jsonRequest = new JSONObject();

        String methodAdd = "";

        if (typeDataSend.equalsIgnoreCase("call")) {
            jsonRequest = getCallFromJson(config,_contactInfo);
            methodAdd = "contacts/call/";
        } else if (typeDataSend.equalsIgnoreCase("task")) {
            jsonRequest = getTaskFromJson(config,_contactInfo);
            methodAdd = "contacts/tasklist/";
        } else {
            jsonRequest = getEventFromJson(config,_contactInfo);
            methodAdd = "contacts/event/";
        }

        // Uses the stored CrmData credentials and mode 3, the same as the other creating requests.
        String res[] = requestToSolveCrm( _context, CrmData.getCrmUserName(), CrmData.getCrmPassword(), 3, methodAdd,"", jsonRequest );
        // Returns false without an ErrorLog entry when the request threw.
        if (res == null) return false;

        if (res[0].equalsIgnoreCase("201")) {
            return true;
        } else {
            try {
                // Failure handling mirrors the direct call path: a non-empty "error" text is
                // recorded with 401 as its code.
                int Code = Integer.parseInt(res[0]);
                JSONObject errorMessage = new JSONObject(res[1]);
                String error = errorMessage.optString("error");
                if (!TextUtils.isEmpty(error)) {
                    ErrorLog.set(401,"","" + error,"");
                }
            } catch (Exception e) {
                Log.e(LOG_TAG, "sendCallToPipelineDealsCrm; response E: " + e.getMessage(), 9);
            }
        }

        return false;

    }


    /**
     * Searches contacts by free text. Every "+" is removed, so "+1234" is searched as "1234". On
     * HTTP 200 each top-level key except "count" and "status" is read as one contact and turned
     * into {Name, Id, Phone, attributes:{type:"Contacts"}}. Returns null when nothing was found or
     * the request failed.
     */
    private JSONArray getContactFromSolveCrmByNameAndPhone(Context _context, String name) throws  Exception {
        name = name.replace("+", "");
        JSONObject jsonObject = new JSONObject();
        JSONArray jsonArray =  new JSONArray();

        Log.d( LOG_TAG,  "getContactFromSolveCrmByNameAndPhone; send to crm", 1);
        Log.d( LOG_TAG,  "getContactFromSolveCrmByNameAndPhone; query "+ name, 1);
        String pwd = CrmData.getCrmPassword();
        try {
            // The search text is placed in requestToSolveCrm's newline-and-colon format, so a ':'
            // in the name ends the sent value at that point.
            String searchParams = "layout:1\nstart:0\nsortfield:created\nsearchmode:C\nsearchvalue:" + name;
           String res[] = requestToSolveCrm( _context, CrmData.getCrmUserName(),CrmData.getCrmPassword(), 1, "contacts", searchParams, null );

             // null here matches the "nothing found" result below, so callers cannot tell a
             // failure from no match.
             if(res == null) return null;

            if ( res[0].equalsIgnoreCase("200") ) {
                Log.d( LOG_TAG,  "getContactFromSolveCrmByNameAndPhone; SUCC", 1);

                JSONObject jsonObjectResponse= new JSONObject(res[1]);

                JSONObject jsonObjectResult= new JSONObject();

                // every key except "count" and "status" is a contact
                Iterator<String> keys = jsonObjectResponse.keys();
                while (keys.hasNext())
                {
                    String res1 = keys.next();
                    Log.d("res1",res1);
                    if ( res1.equals("count") || res1.equals("status") ) continue;

                    jsonObjectResult= new JSONObject();
                    // A key whose value is not an object throws; the outer catch ends the loop,
                    // and contacts already collected are still returned.
                    JSONObject  _el_1 = jsonObjectResponse.getJSONObject(res1);
                    int Id = _el_1.getInt("id");
                    String Name = _el_1.getString("name");
                    String Phone = "";
                    // cellularphone is preferred; a missing key throws, is logged, and leaves
                    // Phone empty.
                    try {
                        Phone = _el_1.getString("cellularphone");
                    } catch (Exception e) {
                        Log.e(LOG_TAG, "getContactFromSolveCrmByNameAndPhone  cellularphone;  E: " + e.getMessage(), 5);
                    }
                    // An empty or missing cellular number falls back to businessphonedirect; if
                    // both are absent Phone stays "".
                    if ("".equals(Phone)) {
                        try {
                            Phone = _el_1.getString("businessphonedirect");
                        } catch (Exception e2) {
                            Log.e(LOG_TAG, "getContactFromSolveCrmByNameAndPhone  businessphonedirect;  E: " + e2.getMessage(), 5);
                        }
                    }
                        jsonObjectResult.put("Name",Name);
                        // Id is stored as text, so 1234 becomes "1234", the same key and form that
                        // searchObjectID reads back from "Id".
                        jsonObjectResult.put("Id",""+Id);
                        jsonObjectResult.put("Phone",Phone);

                        JSONObject _attributes =  new JSONObject();

                        _attributes.put("type", "Contacts");
                        jsonObjectResult.put("attributes",_attributes);
                        // Putting at index length() appends the entry to the end of the array.
                        jsonArray.put(jsonArray.length(), jsonObjectResult);
                      }


            }
        } catch (Exception e) {
            Log.e( LOG_TAG, "getContactFromSolveCrmByNameAndPhone; param E: "+ e.getMessage(), 5);
        }

        if (jsonArray.length() > 0){ return jsonArray;}  else { return null; }
    }

/**
 * Fetches each listed contact with its own "contacts/<id>" request. Reading "Id" happens outside
 * the try, so an element that is not an object or lacks "Id" throws JSONException out of the
 * method. A failed or non-200 request only skips that id. Each entry carries the requested id, the
 * item's name and fields.businessphonedirect as Phone.
 */
private JSONArray getContactFromSolveCrmById(Context _context, JSONArray contactID_s) throws  JSONException {
    JSONArray jsonArray =  new JSONArray();

    int len = contactID_s.length();
    // An empty list skips the loop and returns null.
    if (len != 0){
        for (int i=0; i < len; i++){
     String id = contactID_s.getJSONObject(i).getString("Id");
        String method =  "contacts/"+id;

    Log.d( LOG_TAG,  "getContactFromSolveCrmByNameAndPhone; send to crm", 1);
    Log.d( LOG_TAG,  "getContactFromSolveCrmByNameAndPhone; id "+ id, 1);
    String pwd = CrmData.getCrmPassword();
    try {
        String res[] = requestToSolveCrm( _context, CrmData.getCrmUserName(),CrmData.getCrmPassword(), 1, method, "", null);
        // Skips this id; the remaining ids are still fetched.
        if(res == null) continue;

            if ( res[0].equalsIgnoreCase("200") ) {
                Log.d( LOG_TAG,  "getContactFromSolveCrmByNameAndPhone; SUCC"+res[1], 1);
                JSONObject jsonObjectResponse= new JSONObject(res[1]);

                JSONObject jsonObjectResult= new JSONObject();
                JSONObject _item = new JSONObject();
                // getJSONObject throws if "item" or its "fields" is missing; the catch below drops
                // this contact only.
                _item = jsonObjectResponse.getJSONObject("item");
                JSONObject _fields = _item.getJSONObject("fields");

                String Name = _item.getString("name");
                String Phone="";
                try {
                    Phone = _fields.getString("businessphonedirect");
                } catch (Exception e) {
                    Log.e(LOG_TAG, "getContactFromSolveCrmByNameAndPhone  businessphonedirect;  E: " + e.getMessage(), 5);
                }

                jsonObjectResult.put("Name",Name);
                // Id is the requested id, not one read from the reply.
                jsonObjectResult.put("Id",""+id);
                jsonObjectResult.put("Phone",Phone);

                JSONObject _attributes =  new JSONObject();

                _attributes.put("type", "Contacts");
                jsonObjectResult.put("attributes",_attributes);
                jsonArray.put(jsonArray.length(), jsonObjectResult);
            }
        } catch (Exception e) {
            Log.e( LOG_TAG, "getContactFromSolveCrmByNameAndPhone; param E: "+ e.getMessage(), 5);
        }
    }
    }

    // As in the name search, an empty result is reported as null.
    if (jsonArray.length() > 0) {
        return jsonArray;
    } else {
        return null;
    }
}
    /**
     * Chooses the edit layout for the record kind: "task" and "event" get their own layouts and
     * anything else gets the call layout. A Japanese default locale selects a separate set of the
     * three layouts.
     */
    @Override
    public int getInflateResourceId(String typeField) {
        if (Locale.getDefault().getLanguage().equalsIgnoreCase("ja")) {
            if (typeField.equalsIgnoreCase("task")) {
                return R.layout.activity_edit_task1_solve;
            } else if (typeField.equalsIgnoreCase("event")) {
                return R.layout.activity_edit_event1_solve;
            } else {
                return R.layout.activity_edit_call1_solve;
            }

        } else {
            if (typeField.equalsIgnoreCase("task")) {
                return R.layout.activity_edit_task_solve;
            } else if (typeField.equalsIgnoreCase("event")) {
                return R.layout.activity_edit_event_solve;
            } else {
                return R.layout.activity_edit_call_solve;
            }
        }
    }

    /**
     * Fills defaults once the layout is inflated. Each date or time widget's tag is its config
     * key; a stored value of -1 means unset and is replaced with the current time. For events it
     * also defaults the end time to an hour ahead and restores the keep/remove and colour-label
     * radio groups from config.
     */
    @Override
    public void afterConfigureInflateView() {
        // currentDate is taken once so every default set in this call uses the same instant.
        final Calendar c = Calendar.getInstance();
        long currentDate = c.getTimeInMillis();
        if (typeDataSend.equalsIgnoreCase("call")) {
            TextView startDateText = (TextView) mainParentView.findViewById(R.id.start_date_text);
            TextView startTimeText = (TextView) mainParentView.findViewById(R.id.start_time_text);
            try {
                // getTag() must be set in the layout, since its text is the config key; a missing
                // item makes getLong throw, which is only logged.
                long value = getItemConfigureJson(startDateText.getTag().toString()).getLong("value");
                if (value == -1) {
                    setValue(startDateText.getTag().toString(), currentDate);
                }
            } catch (JSONException e) {
                Log.e(LOG_TAG, "afterConfigureInflateView() startDateText E: " + e.getMessage());
            }
            try {
                long value = getItemConfigureJson(startTimeText.getTag().toString()).getLong("value");
                if (value == -1) {
                    setValue(startTimeText.getTag().toString(), currentDate);
                }
            } catch (JSONException e) {
                Log.e(LOG_TAG, "afterConfigureInflateView() startTimeText E: " + e.getMessage());
            }
        }
        if (typeDataSend.equalsIgnoreCase("event")) {
            TextView fromDateText = (TextView) mainParentView.findViewById(R.id.from_date_text);
            TextView fromTimeText = (TextView) mainParentView.findViewById(R.id.from_time_text);
            TextView toDateText = (TextView) mainParentView.findViewById(R.id.to_date_text);
            TextView toTimeText = (TextView) mainParentView.findViewById(R.id.to_time_text);

            try {
                long value = getItemConfigureJson(fromDateText.getTag().toString()).getLong("value");
                if (value == -1) {
                    setValue(fromDateText.getTag().toString(), currentDate);
                }
            } catch (JSONException e) {
                Log.e(LOG_TAG, "afterConfigureInflateView() fromDateText E: " + e.getMessage());
            }
            try {
                long value = getItemConfigureJson(fromTimeText.getTag().toString()).getLong("value");
                if (value == -1) {
                    setValue(fromTimeText.getTag().toString(), currentDate);
                }
            } catch (JSONException e) {
                Log.e(LOG_TAG, "afterConfigureInflateView() fromTimeText E: " + e.getMessage());
            }
            try {
                long value = getItemConfigureJson(toDateText.getTag().toString()).getLong("value");
                if (value == -1) {
                    setValue(toDateText.getTag().toString(), currentDate);
                }
            } catch (JSONException e) {
                Log.e(LOG_TAG, "afterConfigureInflateView() toDateText E: " + e.getMessage());
            }

            // default end time is one hour after now
            SimpleDateFormat sdf1 = new SimpleDateFormat(getTimeFormat());
            String tag=toTimeText.getTag().toString();
            JSONObject jo = getItemConfigureJson(tag);
            try {
                long value = jo.getLong("value");
                if (value == -1) {
                    // 60 minutes is 3,600,000 ms, so a current time of t gives a default end of t
                    // + 3,600,000. The text is written here with the base class's time pattern.
                    setValue(tag, currentDate + TimeUnit.MINUTES.toMillis(60));
                    toTimeText.setText( sdf1.format(currentDate + TimeUnit.MINUTES.toMillis(60 ) )  );
                }
            } catch (JSONException e) {
                Log.e(LOG_TAG, "afterConfigureInflateView() toTimeText E: " + e.getMessage());
            }

            // The remove button's tag names the config item that decides which button starts
            // checked; a missing item leaves rb1B false, so keep is checked.
            RadioGroup rbGroup = (RadioGroup) mainParentView.findViewById(R.id.radioR);
            RadioButton rb1 = (RadioButton) mainParentView.findViewById(R.id.remove);
            RadioButton rb2 = (RadioButton) mainParentView.findViewById(R.id.keep);
            tag = rb1.getTag().toString();
            rb2.getTag().toString();
            jo = null;
            jo = getItemConfigureJson(tag);
            boolean rb1B = false;
            try {
                rb1B = jo.getBoolean("value");
            } catch (JSONException e) {
                Log.e(LOG_TAG, "afterConfigureInflateView  rb1B E:" + e.getMessage());
            }


            // completedLayout is hidden in both branches; only the checked button differs.
            if (rb1B) {
                rbGroup.check(R.id.remove);
                LinearLayout completedLayout = (LinearLayout) mainParentView.findViewById(R.id.completedLayout);
                completedLayout.setVisibility(View.GONE);

            } else {
                rbGroup.check(R.id.keep);
                LinearLayout completedLayout = (LinearLayout) mainParentView.findViewById(R.id.completedLayout);
                completedLayout.setVisibility(View.GONE);

            }


            RadioGroup colorLabelrbGroup = (RadioGroup) mainParentView.findViewById(R.id.radioGroup1);
            RadioButton colorLabelrb1 = (RadioButton) mainParentView.findViewById(R.id.colorLabel1);
            RadioButton colorLabelrb2 = (RadioButton) mainParentView.findViewById(R.id.colorLabel2);
            RadioButton colorLabelrb3 = (RadioButton) mainParentView.findViewById(R.id.colorLabel3);
            RadioButton colorLabelrb4 = (RadioButton) mainParentView.findViewById(R.id.colorLabel4);
            RadioButton colorLabelrb5 = (RadioButton) mainParentView.findViewById(R.id.colorLabel5);
            RadioButton colorLabelrb6 = (RadioButton) mainParentView.findViewById(R.id.colorLabel6);
            RadioButton colorLabelrb7 = (RadioButton) mainParentView.findViewById(R.id.colorLabel7);

            String tag1 = colorLabelrb1.getTag().toString();
            String tag2 = colorLabelrb2.getTag().toString();
            String tag3 = colorLabelrb3.getTag().toString();
            String tag4 = colorLabelrb4.getTag().toString();
            String tag5 = colorLabelrb5.getTag().toString();
            String tag6 = colorLabelrb6.getTag().toString();
            String tag7 = colorLabelrb7.getTag().toString();
            boolean rb1B1 = false;
            boolean rb2B2 = false;
            boolean rb3B3 = false;
            boolean rb4B4 = false;
            boolean rb5B5 = false;
            boolean rb6B6 = false;
            boolean rb7B7 = false;
            try {
                rb1B1 = getItemConfigureJson(tag1).getBoolean("value");
            } catch (JSONException e) {
                Log.e(LOG_TAG, "afterConfigureInflateView  rb1B E:" + e.getMessage());
            }
            try {
                rb2B2 = getItemConfigureJson(tag2).getBoolean("value");
            } catch (JSONException e) {
                Log.e(LOG_TAG, "afterConfigureInflateView  rb2B E:" + e.getMessage());
            }
            try {
                rb3B3 = getItemConfigureJson(tag3).getBoolean("value");
            } catch (JSONException e) {
                Log.e(LOG_TAG, "afterConfigureInflateView  rb3B E:" + e.getMessage());
            }
            try {
                rb4B4 = getItemConfigureJson(tag4).getBoolean("value");
            } catch (JSONException e) {
                Log.e(LOG_TAG, "afterConfigureInflateView  rb4B E:" + e.getMessage());
            }
            try {
                rb5B5 = getItemConfigureJson(tag5).getBoolean("value");
            } catch (JSONException e) {
                Log.e(LOG_TAG, "afterConfigureInflateView  rb5B E:" + e.getMessage());
            }
            try {
                rb6B6 = getItemConfigureJson(tag6).getBoolean("value");
            } catch (JSONException e) {
                Log.e(LOG_TAG, "afterConfigureInflateView  rb6B E:" + e.getMessage());
            }
            try {
                rb7B7 = getItemConfigureJson(tag7).getBoolean("value");
            } catch (JSONException e) {
                Log.e(LOG_TAG, "afterConfigureInflateView  rb7B E:" + e.getMessage());
            }
            // The first true label is checked; with none true the group keeps the layout's initial
            // state.
            if (rb1B1) {
                colorLabelrbGroup.check(R.id.colorLabel1);
            } else if (rb2B2) {
                colorLabelrbGroup.check(R.id.colorLabel2);
            } else if (rb3B3) {
                colorLabelrbGroup.check(R.id.colorLabel3);
            } else if (rb4B4) {
                colorLabelrbGroup.check(R.id.colorLabel4);
            } else if (rb5B5) {
                colorLabelrbGroup.check(R.id.colorLabel5);
            } else if (rb6B6) {
                colorLabelrbGroup.check(R.id.colorLabel6);
            } else if (rb7B7) {
                colorLabelrbGroup.check(R.id.colorLabel7);
            }
        }

            if (typeDataSend.equalsIgnoreCase("task")) {
                TextView dueDateText = (TextView) mainParentView.findViewById(R.id.due_date_text);
                try {
                    // Only -1 is replaced, so a task saved with -2 (no due date) keeps that
                    // marker.
                    long value = getItemConfigureJson(dueDateText.getTag().toString()).getLong("value");
                    if (value == -1) {
                        setValue(dueDateText.getTag().toString(), currentDate);
                    }
                } catch (JSONException e) {
                    Log.e(LOG_TAG, "afterConfigureInflateView() dueDateText E: " + e.getMessage());
                }
            }

    }

    /**
     * Called for each view, with super first. Views without a tag are ignored. For events, the
     * "radioR" group writes the remove and keep flags, "radioGroup1" writes a one-hot set of seven
     * colour flags, and "allDayCheckBox" hides or shows the time rows and stores its state. Other
     * kinds get no extra wiring here.
     */
    @Override
    public void configureView(View view) {
        super.configureView(view);

        // The tag is cast to String; TextUtils.isEmpty then covers both a null and an empty tag.
        final String tag = (String)view.getTag();
        if (TextUtils.isEmpty(tag)) {
            return;
        }
        final LinearLayout llFrom;
        final LinearLayout llTo;
        // Looked up once and captured by the checkbox listener, so each toggle writes into this
        // same config item.
        final JSONObject jo = getItemConfigureJson(tag);

        if (typeDataSend.equalsIgnoreCase("event")) {

            switch (tag) {
                case "radioR":

                    final RadioGroup rbGroup = (RadioGroup) view;

                    rbGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(RadioGroup group, int checkedId) {
                            switch (checkedId) {
                                case R.id.keep:
                                    LinearLayout completedLayout = (LinearLayout) mainParentView.findViewById(R.id.completedLayout);
                                    completedLayout.setVisibility(View.GONE);

                                    // getEventFromJson reads the "remove" key to pick the event
                                    // type; both flags are written so exactly one of them is true.
                                    setValue("remove", false);
                                    setValue("keep", true);
                                    break;
                                case R.id.remove:
                                    LinearLayout completedLayout1 = (LinearLayout) mainParentView.findViewById(R.id.completedLayout);
                                    completedLayout1.setVisibility(View.GONE);

                                    setValue("remove", true);
                                    setValue("keep", false);
                                    break;

                            }

                        }
                    });

                    break;
                case "radioGroup1":

                    final RadioGroup rbGroup1 = (RadioGroup) view;

                    rbGroup1.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(RadioGroup group, int checkedId) {
                            switch (checkedId) {
                                // Exactly one label is true after any change, which is what
                                // getEventFromJson's first-true chain reads.
                                case R.id.colorLabel1:
                                    setValue("colorLabel1", true);
                                    setValue("colorLabel2", false);
                                    setValue("colorLabel3", false);
                                    setValue("colorLabel4", false);
                                    setValue("colorLabel5", false);
                                    setValue("colorLabel6", false);
                                    setValue("colorLabel7", false);
                                    break;
                                case R.id.colorLabel2:
                                    setValue("colorLabel1", false);
                                    setValue("colorLabel2", true);
                                    setValue("colorLabel3", false);
                                    setValue("colorLabel4", false);
                                    setValue("colorLabel5", false);
                                    setValue("colorLabel6", false);
                                    setValue("colorLabel7", false);
                                    break;
                                case R.id.colorLabel3:
                                    setValue("colorLabel1", false);
                                    setValue("colorLabel2", false);
                                    setValue("colorLabel3", true);
                                    setValue("colorLabel4", false);
                                    setValue("colorLabel5", false);
                                    setValue("colorLabel6", false);
                                    setValue("colorLabel7", false);
                                    break;
                                case R.id.colorLabel4:
                                    setValue("colorLabel1", false);
                                    setValue("colorLabel2", false);
                                    setValue("colorLabel3", false);
                                    setValue("colorLabel4", true);
                                    setValue("colorLabel5", false);
                                    setValue("colorLabel6", false);
                                    setValue("colorLabel7", false);
                                    break;
                                case R.id.colorLabel5:
                                    setValue("colorLabel1", false);
                                    setValue("colorLabel2", false);
                                    setValue("colorLabel3", false);
                                    setValue("colorLabel4", false);
                                    setValue("colorLabel5", true);
                                    setValue("colorLabel6", false);
                                    setValue("colorLabel7", false);
                                    break;
                                case R.id.colorLabel6:
                                    setValue("colorLabel1", false);
                                    setValue("colorLabel2", false);
                                    setValue("colorLabel3", false);
                                    setValue("colorLabel4", false);
                                    setValue("colorLabel5", false);
                                    setValue("colorLabel6", true);
                                    setValue("colorLabel7", false);
                                    break;
                                case R.id.colorLabel7:
                                    setValue("colorLabel1", false);
                                    setValue("colorLabel2", false);
                                    setValue("colorLabel3", false);
                                    setValue("colorLabel4", false);
                                    setValue("colorLabel5", false);
                                    setValue("colorLabel6", false);
                                    setValue("colorLabel7", true);
                                    break;

                            }

                        }
                    });

                    break;

                case "allDayCheckBox":
                    if (view instanceof CheckBox) {

                         llFrom = (LinearLayout) mainParentView.findViewById(R.id.from_time_layout);
                         llTo = (LinearLayout) mainParentView.findViewById(R.id.to_time_layout);

                        // Initial state comes from the stored value, defaulting to false;
                        // INVISIBLE hides the rows but keeps their space in the layout.
                        if (jo.optBoolean("value", false)) {
                            llFrom.setVisibility(View.INVISIBLE);
                            llTo.setVisibility(View.INVISIBLE);
                        } else {
                            llFrom.setVisibility(View.VISIBLE);
                            llTo.setVisibility(View.VISIBLE);

                        }


                        ((CheckBox) view).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

                            @Override
                            public void onCheckedChanged(CompoundButton arg0, boolean checked) {
                                try {
                                    // The checked state is written straight into the captured
                                    // config item; saveDataToJson writes it again from the
                                    // checkbox.
                                    jo.put("value", checked);
                                    if (checked) {
                                        llFrom.setVisibility(View.INVISIBLE);
                                        llTo.setVisibility(View.INVISIBLE);
                                    } else {
                                        llFrom.setVisibility(View.VISIBLE);
                                        llTo.setVisibility(View.VISIBLE);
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

    }

    /**
     * Copies widget values into config items and validates before sending. Every kind saves notes
     * and, when present, spinner positions; task and event also save completed and title; events
     * save all-day and location; viewDateText, plus viewEndDateText for events, repeats the chosen
     * date. Returns false with a toast when a task or event has no title or an event ends before
     * it starts.
     */
    @Override
    public boolean saveDataToJson() {
        View view = mainParentView;
        String tag=(String)view.getTag();
        JSONObject jo = getItemConfigureJson(tag);
        final EditText titleEdit;
        titleEdit = (EditText) mainParentView.findViewById(R.id.title_edit);
        EditText notesEdit = (EditText) mainParentView.findViewById(R.id.note_edit);
          CheckBox completedCheckBox;
        // Task and event layouts must contain completed_checkbox; call layouts are not searched
        // for it.
        if (!typeDataSend.equalsIgnoreCase("call")) {
            completedCheckBox = (CheckBox) mainParentView.findViewById(R.id.completed_checkbox);
            tag = completedCheckBox.getTag().toString();
            setValue(tag, completedCheckBox.isChecked());
        }
        CheckBox allDayCheckBox;
        EditText whereEdit;

        if (typeDataSend.equalsIgnoreCase("event")) {
            allDayCheckBox = (CheckBox) mainParentView.findViewById(R.id.all_day_checkbox);
            // optLong returns 0 for a missing item, so viewDateText becomes 0 in that case.
            setValue("viewDateText", getItemConfigureJson("fromDateText").optLong("value"));
            setValue("viewEndDateText", getItemConfigureJson("toDateText").optLong("value"));
            tag = allDayCheckBox.getTag().toString();
            setValue(tag, allDayCheckBox.isChecked());
            whereEdit = (EditText) mainParentView.findViewById(R.id.edit_where);
            tag = whereEdit.getTag().toString();
            setValue(tag, whereEdit.getText().toString());
        } else if (typeDataSend.equalsIgnoreCase("call")) {
            setValue("viewDateText", getItemConfigureJson("startDateText").optLong("value"));

        } else if (typeDataSend.equalsIgnoreCase("task")) {
            // A due date of -2 (no date) leaves viewDateText unchanged.
            if(getItemConfigureJson("dueDateText").optLong("value") != -2){ setValue("viewDateText", getItemConfigureJson("dueDateText").optLong("value")); }
        }

        if (!typeDataSend.equalsIgnoreCase("call")) {
            tag = titleEdit.getTag().toString();
            setValue(tag, titleEdit.getText().toString());
        }
        tag = notesEdit.getTag().toString();
        setValue(tag, notesEdit.getText().toString());
        // the call's duration and the event's reminder are sent from these spinners' positions
        for (String spinnerTag : new String[]{"durationSpinner", "onceSpinner"}) {
            // findViewWithTag returns null when the layout has no such spinner, and null fails
            // instanceof, so nothing is written for it.
            View spinner = mainParentView.findViewWithTag(spinnerTag);
            if (spinner instanceof android.widget.Spinner)
                setValue(spinnerTag, ((android.widget.Spinner) spinner).getSelectedItemPosition());
        }
        // check
        if (!typeDataSend.equalsIgnoreCase("call")) {
            // Any non-empty text passes, including spaces only.
            if (!TextUtils.isEmpty(titleEdit.getText())) {
                if (typeDataSend.equalsIgnoreCase("event")) {
                    boolean check = true;
                    // Equal start and end pass; only an end strictly earlier than the start is
                    // rejected.
                    check = require("fromDateText", "fromTimeText", "toDateText", "toTimeText");
                    if (!check) {
                        Toast.makeText(context, R.string.error_end_dt_lt_start_dt, Toast.LENGTH_LONG).show();
                        return false;
                    }
                }


            } else {
                // The error is shown as a toast and on the field itself, which also receives
                // focus.
                Toast.makeText(context, context.getString(R.string.error_field_required), Toast.LENGTH_LONG).show();
                titleEdit.setFocusableInTouchMode(true);
                titleEdit.requestFocus();
                titleEdit.setError(context.getString(R.string.error_field_required));
                return false;
            }
        }
            // For calls no check runs, so the method returns true once the values are saved.
            return true;
        }


    /**
     * Returns false only when the second date-time is earlier than the first. Example: start 10:00
     * and end 09:30 on the same day give check2 < check1, so false.
     */
    private boolean require(String dateField1, String timeField1, String dateField2, String timeField2){
        long check1 = getDateForCkeck(dateField1, timeField1);
        long check2 = getDateForCkeck(dateField2, timeField2);
        if (check2 < check1) {
            return false;
        }
        return true;
    }
    /**
     * Reads a date item and a time item, each under "value"; a missing item or -1 falls back to
     * now. DateTimeUtils.sumDateWithTimeToUTC then merges the two with false as its third
     * argument.
     */
    private long getDateForCkeck(String dateField, String timeField) {
        JSONObject jsonObject = new JSONObject();

        // Both fallbacks use this single Calendar instance, so they share one instant.
        final Calendar c = Calendar.getInstance();
        long fromDate = c.getTimeInMillis();
        long fromTime = c.getTimeInMillis();
        // The date read is guarded by the same timeField check as the time read below; an empty
        // timeField leaves both date and time at now.
        if (!timeField.equalsIgnoreCase("")){
            jsonObject = getItemConfigureJson(dateField);
            fromDate = jsonObject.optLong("value", -1);
            if (fromDate == -1) {
                fromDate = c.getTimeInMillis();
            }
        }
        if (!timeField.equalsIgnoreCase("")){
            jsonObject = getItemConfigureJson(timeField);
            fromTime = jsonObject.optLong("value", -1);
            if (fromTime == -1) {
                fromTime = c.getTimeInMillis();
            }
        }
        return DateTimeUtils.sumDateWithTimeToUTC(fromDate, fromTime,false);
    }
}
