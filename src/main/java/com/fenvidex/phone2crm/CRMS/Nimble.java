/*
 * Connects the app to a CRM's REST API: it logs in, creates person contacts, logs calls and
 * user-entered tasks as tasks, and searches contacts by name, phone or id. Every network call goes
 * through nimbleCrmRequest, which adds a bearer token from CrmData and, on a 401, calls
 * nimbleRefresh once and repeats the request. The interface overrides near the top only delegate
 * to private helpers, which build the JSON bodies and record each outcome through
 * CallDetails.event with 1 for success and -1 for failure. The lower part drives the task editor:
 * it fills empty due date and time fields with the current time, and saveDataToJson stores the
 * form values that sendDataToCrm later reads back.
 */
package com.fenvidex.phone2crm.CRMS;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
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

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * CRM adapter: EntityBaseConfig supplies the view and config storage (mainParentView,
 * getItemConfigureJson, setValue), and IBaseConfig is the contract the rest of the app calls.
 */
public class Nimble extends EntityBaseConfig implements IBaseConfig {
    private static final String NIMBLE_CRM_URL = "https://app.nimble.com/api/v1/";
    private final String LOG_TAG = "Nimble";

    public Nimble(Context context) {
        super(context);

        // Only the language code is compared, case-insensitively, so every Japanese locale
        // switches to Japanese-style date and time patterns; other languages keep the base class
        // formats.
        if (Locale.getDefault().getLanguage().equalsIgnoreCase("ja")){
            setDateFormat("yyyy年 MM月 dd日");
            setTimeFormat("HH時 mm分");
        }
    }

    @Override
    public String crmLogin(Context context, String crmName, String crmPassword, String RTField, String tokenField) throws Exception {
        // The name, password and field arguments are ignored; the bearer token held by CrmData is
        // all the login uses.
        return loginNimbleCrm(context);
    }

    @Override
    public void correctSaveSet(Context context) {
        Utils.corectSaveSets(context);
    }

    @Override
    public String sendDataAboutCallToCrm(Context context, ContactInfo contactInfo) throws Exception {
        return sendCallToNimbleCrm(context, contactInfo);
    }

    @Override
    public JSONArray searchObjectID(Context context, JSONArray tmp) throws Exception {
        return getContactFromNimbleCrmById(context, tmp);
    }

    /**
     * Only the "task" type is handled; any other non-empty type returns false without writing to
     * ErrorLog.
     */
    @Override
    public boolean sendDataToCrm(Context context, ContactInfo contactInfo, JSONObject jo) throws Exception {
        // Cleared first so an ErrorLog entry left by an earlier call is not reported for this one.
        ErrorLog.clear();
        if(jo == null ){
            Log.e(LOG_TAG, "sendDataToCrm: Empty JSON");
            ErrorLog.set(0, "Empty JSON", "", "");
            return  false;
        }

        String type = jo.optString("typeDataSend");
        if(TextUtils.isEmpty(type)) {
            Log.e(LOG_TAG, "sendDataToCrm: Unkn TypeDataSend");
            ErrorLog.set(0, "Unkn TypeDataSend", "", "");
            return false;
        }
        if(type.equalsIgnoreCase("task")) {
            return sendCallToNimbleCrm(context, contactInfo, jo);
        }
        return false;
    }

    @Override
    public String createContactInCrm(Context context, ContactInfo contactInfo) throws Exception {
        return createContactInNimbleCrm(context, contactInfo);
    }


    @Override
    public JSONArray searchObjectEvent(Context context, String tmp, boolean bInner) throws Exception{
        return getContactFromNimbleCrmByNameAndPhone(context, tmp);
    }

    /***     H E L P E R    F U N C T I O N S      ***/

    private String loginNimbleCrm(Context context) throws Exception {
        Log.d(LOG_TAG,"loginNimbleCrm");
        String ret = null;
        JSONObject jo = null;

        // Method code 1 on "myself" with no body; the token check is on, so an expired token is
        // refreshed before the result comes back.
        String[] respValues = nimbleCrmRequest(context, 1, "myself", null, jo, true);
        if ("200".equals(respValues[0])) {
            Log.d(LOG_TAG,"loginNimbleCrm resp: " + respValues[1]);
            JSONObject responseJson = new JSONObject(respValues[1]);
            // Login success means status 200 with a user_id; optString yields "" if that key is
            // missing, so a 200 without it still returns a non-null value.
            ret = responseJson.optString("user_id");
        } else {
            ret = null;
        }
        return ret;
    }

    /**
     * Returns a JSON string {"name","id"} on status 201, otherwise "". Each field is an array
     * holding one {modifier, value} object.
     */
    private String createContactInNimbleCrm(Context context, ContactInfo contactInfo) throws Exception{
        JSONObject contactJo = new JSONObject();
        try {
            JSONObject fieldsJo = new JSONObject();
            //firstName
            JSONArray fNameJa = new JSONArray();
            String fName = contactInfo.firstName;
            // An empty first name is sent as a single space rather than "", so the first name
            // field always has a value.
            if (TextUtils.isEmpty(fName)) { fName = " "; }
            JSONObject fnJo = new JSONObject();
            fnJo.put("modifier", "");
            fnJo.put("value", fName);
            fNameJa.put(fNameJa.length(), fnJo);
            //lastName
            JSONArray lNameJa = new JSONArray();
            JSONObject lnJo = new JSONObject();
            lnJo.put("modifier", "");
            lnJo.put("value", contactInfo.lastName);
            lNameJa.put(lNameJa.length(), lnJo);
            //phone
            JSONArray phoneJa = new JSONArray();
            JSONObject pJo = new JSONObject();
            pJo.put("modifier", "work");
            pJo.put("value", contactInfo.number);
            phoneJa.put(phoneJa.length(), pJo);
            //company
            JSONArray compJa = new JSONArray();
            JSONObject cJo = new JSONObject();
            cJo.put("modifier", "");
            cJo.put("value", contactInfo.company);
            compJa.put(compJa.length(), cJo);

            //description
            JSONArray descrJa = new JSONArray();
            String descr = contactInfo.description;
            // Same single-space substitution as the first name, so the description field is never
            // sent empty.
            if (TextUtils.isEmpty(descr)) { descr = " "; }
            JSONObject dJo = new JSONObject();
            dJo.put("modifier", "twitter");
            dJo.put("value", descr);
            descrJa.put(descrJa.length(), dJo);

            fieldsJo.put("first name", fNameJa);
            fieldsJo.put("last name", lNameJa);
            fieldsJo.put("phone", phoneJa);
            // The company entry is built every time, but it is only attached when a company is
            // set.
            if (!TextUtils.isEmpty(contactInfo.company)) {
                fieldsJo.put("parent company", compJa);
            }
            fieldsJo.put("description", descrJa);
            contactJo.put("fields", fieldsJo);
            contactJo.put("record_type", "person");

            Log.d(LOG_TAG, String.format("createContact: %s %s", contactInfo.firstName, contactInfo.lastName));
            // Method code 3 on "contact"; only status 201 counts as created, so a 200 or any other
            // code falls through to the failure event.
            String[] respValues = nimbleCrmRequest(context, 3, "contact", null, contactJo, true);
            if("201".equals(respValues[0])) {
                JSONObject responseJsonObject = new JSONObject(respValues[1]);
                JSONObject retJo = new JSONObject();
                // Trimming removes the gap when one name part is empty: firstName "Ann" and
                // lastName "" give "Ann".
                retJo.put("name", (contactInfo.firstName +" "+ contactInfo.lastName).trim());
                String id = responseJsonObject.getString("id");
                retJo.put("id", id);

                CallDetails.event(contactInfo.callHistoryId, "cr_contact", 1, contactJo.toString(), id + "");
                return retJo.toString();
            }
        } catch (Exception e) {
            // Exceptions are swallowed here, so a null response, bad JSON or a missing id all end
            // at the -1 event and the "" result.
            Log.e(LOG_TAG,"createContact E: " + e.getMessage());
        }

        CallDetails.event(contactInfo.callHistoryId, "cr_contact", -1, contactJo.toString(), "");
        return "";
    }

    /**
     * Returns {status code as a string, body}, or null if execute or reading the response throws.
     * Each params entry must be "name=value" and is split at "=": "fields=last name,first
     * name,phone" becomes name "fields" with value "last name,first name,phone".
     */
    private String[] nimbleCrmRequest(final Context ctx, int method, String nimbleUri, String[] params, JSONObject jo, boolean needCheckTokenExpired) throws Exception {
        String url = NIMBLE_CRM_URL + nimbleUri;
        Log.d(LOG_TAG, "nimbleCrmRequest url: " + nimbleUri);
        RestClient client = new RestClient(url);
        client.addHeader("Content-Type","application/json;charset=UTF-8");
        // Every request authenticates with the credential from CrmData.getCrmPassword as a bearer
        // token, so it must be stored before any call.
        client.addHeader("Authorization","Bearer "+ CrmData.getCrmPassword());
        client.addHeader("accept","application/json;charset=UTF-8");
        client.addHeader("Accept-Encoding", "gzip, deflate, compress");

        if (params != null) {
            for (int i = 0; i < params.length; i++) {
                String[] nameVal = params[i].split("=");
                client.addParam(nameVal[0],nameVal[1]);
            }
        }
        if (jo != null) {
            client.setJSON(jo);
            Log.d(LOG_TAG, "nimbleCrmRequest jo: " + jo.toString());
        }

        String []ret = new String[2];

        try {
            client.execute(method);
            String resp = client.getResponse();
            int code = client.getResponseCode();

            Log.d(LOG_TAG,"nimbleCrmRequest code: " + code + "; resp: " + resp);

            // on an expired token refresh it once and repeat the request
            if(needCheckTokenExpired && (code == 401) ) {
                if (nimbleRefresh(ctx)) {
                    // The retry passes false for needCheckTokenExpired, so a second 401 comes back
                    // as a result instead of starting another refresh. This caps each call at two
                    // requests.
                    return nimbleCrmRequest(ctx, method, nimbleUri, params, jo, false);
                }
            }
            // The code is reached on every path that does not throw. After a failed refresh the
            // original 401 is returned to the caller.
            ret[0] = "" + code;
            ret[1] = resp;
        } catch (Exception e) {
            Log.e(LOG_TAG,"nimbleCrmRequest E: " +e.getMessage());
            ret = null;
        }
        return ret;
    }

    /**
     * Returns true only when the token endpoint answers 200. On any other code or exception it
     * records a -1 refresh_token event and clears the stored account credentials, so the user must
     * sign in again.
     */
    private boolean nimbleRefresh(Context ctx) throws Exception{
        // Builds the token endpoint query with grant_type refresh_token; the current refresh token
        // comes from CrmData.getCrmSecurityKey.
        String url = String.format("https://api.nimble.com/oauth/token?client_id=%s&redirect_uri=%s&refresh_token=%s&client_secret=%s&grant_type=refresh_token",
        "YOUR_NIMBLE_CLIENT_ID",
                "http://localhost/oauth/",
                CrmData.getCrmSecurityKey(),
                "YOUR_NIMBLE_CLIENT_SECRET"
                );
        try {
            Log.hd(LOG_TAG,"nimbleRefresh url: https://api.nimble.com/oauth/token");
            RestClient client = new RestClient(url);
            client.addHeader("Content-Type","application/x-www-form-urlencoded;charset=UTF-8");
            // Method code 2 with no body; all parameters travel in the query string.
            client.execute(2);

            String resp = client.getResponse();
            int code = client.getResponseCode();

            Log.d(LOG_TAG,"nimbleRefresh  code: " + code);

            if (code == 200) {
                JSONObject responseJson = new JSONObject(resp);
                // The new access token and refresh token are both saved, so the next bearer header
                // and the next refresh use fresh values.
                CrmData.setAccountParam("", "environment", "default");
                CrmData.saveCrmAccountInfo("", "",responseJson.getString("access_token"),
                        "", responseJson.getString("refresh_token"), true);

                CallDetails.event(0, "refresh_token", 1, "", "");
                return true;
            }
        } catch (Exception e) {
            Log.e(LOG_TAG,"nimbleRefresh E: " + e.getMessage());
        }
        Log.d(LOG_TAG, "refreshOAuthToken CLEAR CREDENTIONS");
        CallDetails.event(0, "refresh_token", -1, "", "");
        CrmData.clearAccountCredential();
        return false;
    }

    /**
     * Logs a finished call as a task linked to contactInfo.crmId, due at the call time. It returns
     * the new task id on status 201, otherwise "".
     */
    private String sendCallToNimbleCrm(Context context, ContactInfo contactInfo) throws Exception {
        Date callDate = new Date(contactInfo.date);
        // The pattern puts a single space between date and time; replaceAll turns it into "T",
        // giving the shape yyyy-MM-ddTHH:mm:ss in the device's local time.
        String dateStr = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(contactInfo.date);
        dateStr = dateStr.replaceAll("[\\s]", "T");

        JSONObject contactJo = new JSONObject();
        JSONObject jo = new JSONObject();

        jo.put("subject", getDataSendTitle(context, "Call", contactInfo));
        String descr = contactInfo.description;
        // An empty description becomes " ", so the notes field is never an empty string.
        if(TextUtils.isEmpty(descr)) { descr = " ";}
        jo.put("notes", descr);
        JSONArray contactsJa = new JSONArray();
        contactsJa.put(contactsJa.length(), contactInfo.crmId);
        jo.put("related_to", contactsJa);
        jo.put("due_date", dateStr);

        Log.d(LOG_TAG, "sendCallToNimbleCrm");

        String[] respValues=null;
        try {
            respValues = nimbleCrmRequest(context, 3, "activities/task", null, jo, true);
            if("201".equals(respValues[0])) {
                JSONObject responseJsonObject = new JSONObject(respValues[1]);
                JSONObject retJo = new JSONObject();

                String id = responseJsonObject.getString("id");
                retJo.put("id", id);

                CallDetails.event(contactInfo.callHistoryId, "cr_call", 1, contactInfo.crmId, id+"");
                return id;
            }
        } catch (Exception e) {
            Log.e(LOG_TAG,"sendCallToNimbleCrm E: " + e.getMessage());
        }
        // When a response arrived, its body is stored with the failure event; when
        // nimbleCrmRequest returned null or threw, an empty string is stored.
        CallDetails.event(contactInfo.callHistoryId, "cr_call", -1, contactInfo.crmId, respValues != null ? respValues[1] : "");
        return "";
    }

    /**
     * Sends a task built from the editor values that saveDataToJson stored, rather than from the
     * call itself. Returns true only on status 201.
     */
    private boolean sendCallToNimbleCrm(Context context, ContactInfo contactInfo, JSONObject jo) throws Exception {
        // If a value key is missing, -100 goes into dateTimeConvert; getJSONObject still throws if
        // dueDateText or dueTimeText itself is absent, and that exception leaves this method.
        long date = jo.getJSONObject("dueDateText").optLong("value", -100);
        long time = jo.getJSONObject("dueTimeText").optLong("value", -100);
        long dateTime = dateTimeConvert(date, time);
        String dateStr = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(dateTime));
        dateStr = dateStr.replaceAll("[\\s]", "T");

        JSONObject contactJo = new JSONObject();
        JSONObject taskJo = new JSONObject();
        String TaskSubject = new String();
        try {
            // A missing titleEdit block or value turns into an empty subject instead of aborting
            // the send.
            TaskSubject = jo.getJSONObject("titleEdit").getString("value");
        } catch ( JSONException ex) {
            TaskSubject = "";
        }
        String note = "";
        try {
            note = jo.getJSONObject("notesEdit").getString("value");
            // A notes value that is present but empty becomes " ", while a missing notes block
            // gives "".
            if(TextUtils.isEmpty(note)) { note = " ";}
        } catch (Exception ex) {
            note = "";
        }
        taskJo.put("subject", TaskSubject);
        taskJo.put("notes", note);
        JSONArray contactsJa = new JSONArray();
        contactsJa.put(contactsJa.length(), contactInfo.crmId);
        taskJo.put("related_to", contactsJa);
        taskJo.put("due_date", dateStr);

        Log.d(LOG_TAG, "sendCallToNimbleCrm2");

        String[] respValues=null;
        try {
            respValues = nimbleCrmRequest(context, 3, "activities/task", null, taskJo, true);
            if("201".equals(respValues[0])) {
                CallDetails.event(contactInfo.callHistoryId, "cr_task", 1, contactInfo.crmId, "");
                return true;
            }
        } catch (Exception e) {
            Log.e(LOG_TAG,"sendCallToNimbleCrm2 E: " + e.getMessage());
        }
        // The whole task body is stored with the failure event, so the attempted payload can be
        // inspected later.
        CallDetails.event(contactInfo.callHistoryId, "cr_task", -1, contactInfo.crmId, taskJo.toString());
        return false;
    }

    /**
     * Input made only of digits, once "+" signs are removed, searches person records by phone;
     * anything else searches first or last name. For example "+123" searches phone containing
     * "123", while "Ann" matches people whose first or last name contains "Ann".
     */
    private JSONArray getContactFromNimbleCrmByNameAndPhone(Context context, String name) throws Exception{
        JSONArray ret = new JSONArray();

        String digits = name.replace("+", "");
        JSONObject tmpJo = new JSONObject();
        JSONObject searchJo;
        if(Utils.isDigitOnly(digits)) {
            tmpJo.put("contain", digits);
            JSONArray contJa = new JSONArray();
            contJa.put(contJa.length(), new JSONObject(" {\"record type\": {\"is\": \"person\"}}"));
            contJa.put(contJa.length(), tmpJo);
            searchJo = new JSONObject(String.format(" {\"and\": [{\"phone\": {\"contain\": \"%s\"}}, {\"record type\": {\"is\": \"person\"}}]}", digits));
        } else {
            // JSONObject.quote escapes and wraps the name in quotes, so names containing quotes or
            // backslashes still form valid query JSON.
            searchJo = new JSONObject(String.format("{\"or\": [{\"and\": [{\"first name\": {\"contain\": %s}}, {\"record type\": {\"is\": \"person\"}}]},{\"and\": [{\"last name\": {\"contain\": %s}}, {\"record type\": {\"is\": \"person\"}}]}]}", JSONObject.quote(name), JSONObject.quote(name)));
        }
        Log.d(LOG_TAG, "getContactByNameAndPhone: " + searchJo.toString());

        String[] params = {
                "fields=last name,first name,phone",
                "query="+ searchJo.toString()};
        try {
            String[] respValues = nimbleCrmRequest(context, 1, "contacts", params, null, true);
            if("200".equals(respValues[0])) {
                JSONObject jo = new JSONObject(respValues[1]);
                JSONObject metaJo = jo.getJSONObject("meta");
                // The loop bound is meta.total, not the length of the resources array.
                int recCount = metaJo.getInt("total");
                JSONArray resArray = jo.getJSONArray("resources");
                for (int i = 0; i < recCount; i++) {
                    JSONObject recJo = resArray.getJSONObject(i);
                    JSONObject fieldsJo = recJo.getJSONObject("fields");

                    String lName = "";
                    try {
                        // Only the first value of each multi-value field is used. A contact
                        // without that field keeps "" and stays in the results.
                        lName = fieldsJo.getJSONArray("last name").getJSONObject(0).getString("value");
                    } catch (JSONException e) {
                        Log.e(LOG_TAG, "getContactByNameAndPhone lName E: " + e.getMessage());
                    }
                    String fName = "";
                    try {
                        fName = fieldsJo.getJSONArray("first name").getJSONObject(0).getString("value");
                    } catch (JSONException e) {
                        Log.e(LOG_TAG, "getContactByNameAndPhone fName E: " + e.getMessage());
                    }
                    String phone = "";
                    try {
                        phone = fieldsJo.getJSONArray("phone").getJSONObject(0).getString("value");
                    } catch (JSONException e) {
                        Log.e(LOG_TAG, "getContactByNameAndPhone phone E: " + e.getMessage());
                    }

                    JSONObject retJo = new JSONObject();
                    retJo.put("Name", (fName + " " + lName).trim());
                    retJo.put("Id", "" + recJo.optString("id"));
                    retJo.put("Phone", phone);
                    // Each entry gets the Name, Id, Phone and attributes.type shape that the other
                    // methods here also produce.
                    retJo.put("attributes", new JSONObject().put("type", "Contacts"));

                    ret.put(ret.length(), retJo);
                }
            }
        } catch (Exception e) {
            Log.e(LOG_TAG,"getContactByNameAndPhone E: " + e.getMessage());
        }
        // An empty result is returned as null, not as an empty array, so callers must check for
        // null.
        if(ret.length() > 0) {
            return ret;
        } else {
            return null;
        }
    }

    /**
     * Each input entry must carry string keys "Id" and "Type", or getString throws out of the
     * method. Each id is fetched with its own request, and one failed lookup only drops that
     * entry.
     */
    private JSONArray getContactFromNimbleCrmById(Context context, JSONArray tmp) throws Exception{
        JSONArray ret = new JSONArray();

        int recCount = tmp.length();
        for (int i = 0; i < recCount; i++) {
            String oId = tmp.getJSONObject(i).getString("Id");
            String oType = tmp.getJSONObject(i).getString("Type");

            JSONObject jo = new JSONObject();
            Log.d(LOG_TAG, "getContactById jo: " + jo.toString());

            String[] params = {
                    "fields=last name,first name,phone"};
            try {
                String[] respValues = nimbleCrmRequest(context, 1, "contact/" + oId, params, null, true);
                if("200".equals(respValues[0])) {
                    JSONObject jo2 = new JSONObject(respValues[1]);
                    // A contact lookup answers with a resources array; only its first record is
                    // used.
                    JSONObject recJo = jo2.getJSONArray("resources").getJSONObject(0);
                    JSONObject fieldsJo = recJo.getJSONObject("fields");
                    String lName = "";
                    try {
                        lName = fieldsJo.getJSONArray("last name").getJSONObject(0).getString("value");
                    } catch (JSONException e) {
                        Log.e(LOG_TAG, "getContactById lName E: " + e.getMessage());
                    }
                    String fName = "";
                    try {
                        fName = fieldsJo.getJSONArray("first name").getJSONObject(0).getString("value");
                    } catch (JSONException e) {
                        Log.e(LOG_TAG, "getContactById fName E: " + e.getMessage());
                    }
                    String phone = "";
                    try {
                        phone = fieldsJo.getJSONArray("phone").getJSONObject(0).getString("value");
                    } catch (JSONException e) {
                        Log.e(LOG_TAG, "getContactById phone E: " + e.getMessage());
                    }

                    JSONObject retJo = new JSONObject();
                    // Unlike the name search, this name is not trimmed, so a missing last name
                    // leaves a trailing space.
                    retJo.put("Name", fName +" "+ lName);
                    retJo.put("Id", ""+ recJo.optString("id"));
                    retJo.put("Phone", phone);
                    retJo.put("attributes", new JSONObject().put("type", "Contacts"));

                    ret.put(ret.length(), retJo);
                }
            } catch (Exception e) {
                Log.e(LOG_TAG,"getContactById E: " + e.getMessage());
            }
        }
        if(ret.length() > 0) {
            return ret;
        } else {
            return null;
        }
    }

    /////////////////////////////////////////////////////////////////////////////////////

    @Override
    public void afterConfigureInflateView() {
        // The same timestamp fills both fields, so the date and time defaults always agree.
        Calendar calendar = Calendar.getInstance();
        long currentTime = calendar.getTimeInMillis();
        TextView dueDateTV = (TextView)mainParentView.findViewById(R.id.due_date_text);
        TextView dueTimeTV = (TextView)mainParentView.findViewById(R.id.due_time_text);
        try {
            // A stored value of -1 marks a date that was never set; only those are replaced with
            // now, so saved choices survive inflation.
            if(getItemConfigureJson(dueDateTV.getTag().toString()).getLong("value") == -1) {
                setValue(dueDateTV.getTag().toString(), currentTime);
            }
        } catch (Exception e) {
            Log.e(LOG_TAG, "afterConfigureInflateView DT E: "+ e.getMessage());
        }
        // Kept in a separate try so a failure on the date field does not stop the time default.
        try {
            if(getItemConfigureJson(dueTimeTV.getTag().toString()).getLong("value") == -1) {
                setValue(dueTimeTV.getTag().toString(), currentTime);
            }
        } catch (Exception e) {
            Log.e(LOG_TAG, "afterConfigureInflateView TT E: "+ e.getMessage());
        }
    }

    @Override
    public boolean updateDataAboutCallToCrm(Context context, String crmId, String callHistoryId){
        // Always reports success without contacting the CRM.
        return true;
    }

    @Override
    public void configureView(View view) {
        super.configureView(view);

        String tag = (String) view.getTag();

        // Looked up before the empty-tag check, so getItemConfigureJson also runs for views
        // without a tag.
        JSONObject jo = getItemConfigureJson(tag);

        if(TextUtils.isEmpty(tag)) {
            return;
        }
        switch (tag) {
            case "viewDate":
                break;
            case "viewDueTime":
                break;
        }
    }

    @Override
    public int getInflateResourceId(String taskType) {
        // The same layout is used for every task type.
        return R.layout.activity_edit_task_nimble;
    }


    @Override
    public boolean saveDataToJson() {
        View v = mainParentView;
        JSONObject jo = getItemConfigureJson((String) v.getTag());

        EditText title = (EditText)v.findViewById(R.id.title_edit);
        EditText notes = (EditText)v.findViewById(R.id.note_edit);
        // The values are stored before validation, so an empty title is saved even when the method
        // returns false.
        setValue(title.getTag().toString(), title.getText().toString());
        // Copies the chosen due date under viewDateText; optLong gives 0 if dueDateText has no
        // value.
        setValue("viewDateText", this.getItemConfigureJson("dueDateText").optLong("value"));
        setValue(notes.getTag().toString(), notes.getText().toString());

        // An empty title is the only case that blocks saving. The error shows both on the field
        // and as a toast.
        if (TextUtils.isEmpty(title.getText())) {
            title.setError(context.getString(R.string.error_field_required));
            Toast.makeText(context, context.getString(R.string.error_field_required), Toast.LENGTH_LONG).show();
            return false;
        } else {
            return true;
        }
    }
}
