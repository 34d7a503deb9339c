/*
 * Connects the app to a hosted CRM through its JSON REST API. It logs in with an email and API
 * token, searches and fetches leads and people, creates contacts (finding or creating their
 * company), posts call activities and tasks, and adds a file link to an existing activity's
 * details. Every network call goes through requestToProsperWorksCrm, which returns a code/body
 * pair or null, and most outcomes are recorded with CallDetails.event. The class also drives the
 * task edit form inherited from EntityBaseConfig: afterConfigureInflateView and configureView
 * prepare dates, time spinners and reminder visibility, saveDataToJson stores widget values, and
 * getTaskFromJson later turns those stored values into a task request.
 */
package com.fenvidex.phone2crm.CRMS;

import android.content.Context;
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
import com.fenvidex.phone2crm.interfaces.IBaseConfig;
import com.fenvidex.phone2crm.structure.ContactInfo;
import com.fenvidex.phone2crm.tools.CallDetails;
import com.fenvidex.phone2crm.tools.EntityBaseConfig;
import com.fenvidex.phone2crm.tools.ErrorLog;
import com.fenvidex.phone2crm.tools.Log;
import com.fenvidex.phone2crm.tools.RestClient;
import com.fenvidex.phone2crm.tools.Utils;
import com.fenvidex.phone2crm.util.DateTimeUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ProsperWorks extends EntityBaseConfig implements IBaseConfig {
    /**
     * Base of every request URL; callers pass a relative path such as "users/" or "activities/"
     * followed by an id, which is appended as is.
     */
    private static final String PROSPER_WORKS_API_URL = "https://api.prosperworks.com/developer_api/v1/";
    private final String LOG_TAG = "Copper";

    /**
     * Only the date and time patterns change here: when the device language is "ja",
     * Japanese-style patterns replace the defaults kept by the base class.
     */
    public ProsperWorks(Context context) {
        super(context);
        if (Locale.getDefault().getLanguage().equalsIgnoreCase("ja")) {
            setDateFormat("yyyy年 MM月 dd日");
            setTimeFormat("HH時 mm分");
        }
    }

    @Override
    public String crmLogin(Context context, String url, String login, String passwd, String securityKey) throws Exception {
        return prosperWorksCrmLogin(context, login, passwd);
    }

    @Override
    public void correctSaveSet(Context context) {
        Utils.corectSaveSets(context);
    }

    /**
     * Clears the error log first, so any error set here or in the task send belongs to this call;
     * a null JSON or a missing "typeDataSend" fails before any request is made.
     */
    @Override
    public boolean sendDataToCrm(Context context, ContactInfo ci, JSONObject jsonObject) throws Exception {
        ErrorLog.clear();
        if (jsonObject == null) {
            Log.e(LOG_TAG, "sendDataToCrm: Empty JSON");
            ErrorLog.set(0, "Empty JSON", "", "");
            return false;
        }
        String typeDataSend = jsonObject.optString("typeDataSend");
        if (TextUtils.isEmpty(typeDataSend)) {
            Log.e(LOG_TAG, "sendDataToCrm: Unkn TypeDataSend");
            ErrorLog.set(0, "Unkn TypeDataSend", "", "");
            return false;
        }
        return sendCallToProsperWorksCrm(context, ci, jsonObject);
    }

    @Override
    public String sendDataAboutCallToCrm(Context context, ContactInfo ci) throws Exception {
        return sendCallToProsperWorksCrm(context, ci);
    }

    @Override
    public String createContactInCrm(Context context, ContactInfo ci) throws Exception {
        return createContactInProsperWorksCrm(context, ci);
    }

    @Override
    public JSONArray searchObjectEvent(Context context, String searchStr, boolean showMessage) throws Exception {
        return getContactFromProsperWorksCrmByNameAndPhone(context, searchStr);
    }

    @Override
    public JSONArray searchObjectID(Context context, JSONArray arr) throws Exception {
        return getContactFromProsperWorksCrmById(context, arr);
    }

    @Override
    public boolean updateDataAboutCallToCrm(Context context, String id, String linkToFile) throws Exception {
        return updateCallFromProsperWorksByCrm(context, id, linkToFile);
    }

    /**
     * Uses the stored account credentials, so a successful login must have saved them before any
     * other request works.
     */
    public String[] requestToCrm(Context context, int method, String path, JSONObject jsonObject){
        return requestToProsperWorksCrm(context, CrmData.getCrmUserName(), CrmData.getCrmPassword(), method, path, jsonObject);
    }

    /**
     * Returns {status code as text, response body}, or null if building or executing the request
     * throws. The password is sent as the access token header and the login as the user email
     * header, and the method code is passed to RestClient unchanged.
     */
    public String[] requestToProsperWorksCrm(Context context, String login,  String passwd, int method, String path, JSONObject jsonObject){

        String url = PROSPER_WORKS_API_URL + path;
        Log.d(LOG_TAG, "requestToCrm url: "+path);

        RestClient client = new RestClient(url);
        client.addHeader("Content-Type","application/json");
        client.addHeader("X-PW-AccessToken", passwd);
        client.addHeader("X-PW-Application", "developer_api");
        client.addHeader("X-PW-UserEmail", login);

        String[] res;
        String code;
        String response;

        // A null body means no JSON is attached, which the read-only calls in this class rely on.
        if (jsonObject!=null) {
            client.setJSON(jsonObject);
            Log.d(LOG_TAG, "requestToCrm jo: "+jsonObject.toString());
        }

        try {
            client.execute(method);
            response = client.getResponse();
            int codeNum = client.getResponseCode();
            Log.d(LOG_TAG, "requestToCrm code: "+codeNum+"; resp: "+response);
            code = ""+codeNum;
            // A 401 marks the session as logged out so later calls see that the stored credentials
            // no longer work.
            if(codeNum==401){
                CrmData.setLogged(false);
            }
            res= new String[]{code, response};
        } catch (Exception e) {
            Log.e(LOG_TAG, "requestToCrm E: "+e.getMessage());
            return null;
        }

        return res;
    }

  /**
   * Returns the API key itself as the token on success and "" otherwise. The key is checked by
   * listing users: a 200 answer counts as a valid login, the user's id is looked up by email, and
   * the account is saved as logged in.
   */
  public String prosperWorksCrmLogin(Context context, String login, String keyU) throws Exception {
        Log.d(LOG_TAG, "crmLogin: "+login);

        String response;
        String token="";

        try {
            // Calls the lower-level method directly because the credentials being tested are not
            // saved yet.
            String[] strArr = requestToProsperWorksCrm(context, login, keyU,1,"users/",null);
            if(strArr==null) return "";
            if("200".equals(strArr[0])) {
                response = strArr[1];
                token = keyU;
                String id = getUserId(response, login);
                CrmData.saveCrmAccountInfo("", login, keyU,"",id,true);
                return keyU;
            } else {
                // Only a 401 gets a specific "invalid login" error; other failure codes return ""
                // without setting an error.
                if("401".equals(strArr[0])) {
                    ErrorLog.set(Integer.parseInt(strArr[0]), context.getString(R.string.invalid_login_or_api),"","password");
                    CrmData.setLogged(false);
                }
            }
        } catch (Exception e) {
            Log.e(LOG_TAG, "crmLogin E: "+e.getMessage());
            ErrorLog.set(0, "", e.getMessage());
        }

        return token;
    }

    private String getUserId(String response, String login){
        try {
            JSONArray jarr = new JSONArray(response);
            JSONObject results;
            for(int i=0; i< jarr.length(); i++) {
                results = jarr.getJSONObject(i);
                if(results.getString("email").equalsIgnoreCase(login)){
                    String id = results.getString("id");
                    Log.d(LOG_TAG, "getUserId id: "+id);
                    return id;
                }
            }
        } catch (Exception e) {
            Log.e(LOG_TAG, "getUserId E: "+e.getMessage());
        }

        return "";
    }

    /**
     * Creates a lead or a person with one mobile phone number and returns {"name", "id"} as a JSON
     * string, or "" on any failure; both outcomes are logged with CallDetails.event under
     * "cr_lead" or "cr_contact".
     */
    public String createContactInProsperWorksCrm(Context context, ContactInfo ci) throws Exception {

        JSONObject contact = new JSONObject();

        JSONObject phoneNumber = new JSONObject(String.format("{\"number\":\"%s\",\"category\":\"mobile\"}", ci.number));
        JSONArray phoneNumbers = new JSONArray();
        phoneNumbers.put(phoneNumbers.length(),phoneNumber);


        contact.put("phone_numbers", phoneNumbers);

        // The stored security key must parse as an integer; otherwise the exception leaves this
        // method before any request is sent.
        contact.put("assignee_id", Integer.parseInt(CrmData.getCrmSecurityKey()));

        // Trimming covers an empty first or last name: "" and "Doe" give " Doe", which becomes
        // "Doe".
        String name = (ci.firstName+" "+ci.lastName).trim();
        contact.put("name", name);

        // Account type 0 selects the leads endpoint and event type; any other value creates a
        // person.
        int accountType = getAccountType(ci);
        String path = (accountType==0)?"leads/":"people/";
        String crmType = (accountType==0)?"cr_lead":"cr_contact";

        // Leads take the company as plain text, while people are linked by id; if no id is found,
        // the person is created without a company.
        if(!TextUtils.isEmpty(ci.company)){
            String compId="";
            if(accountType==0) contact.put("company_name", ci.company);
            else {
                compId = findCompany(ci.company);
                if(!TextUtils.isEmpty(compId)) contact.put("company_id", compId);
            }

        }

        if(!TextUtils.isEmpty(ci.description)){
            contact.put("details", ci.description);
        }

        Log.d(LOG_TAG, "createContact");
        String[] strArr = null;

        try {
            strArr = requestToCrm(context, 3,path,contact);
            // Only status 200 counts as success; the new numeric id is returned as text so callers
            // handle it like the search results.
            if("200".equals(strArr[0])){
                JSONObject jo = new JSONObject(strArr[1]);
                JSONObject res = new JSONObject();
                int id = jo.getInt("id");
                res.put("name", name);
                res.put("id", String.valueOf(id));
                CallDetails.event(ci.callHistoryId, crmType, 1, contact.toString(), ""+id );
                return res.toString();
            }
        } catch (Exception e) {
            Log.e(LOG_TAG, "createContact E: "+e.getMessage());
        }
        // Reached on a non-200 answer or on any exception inside the request block, and records
        // the attempted request with status -1.
        CallDetails.event(ci.callHistoryId, crmType, -1, contact.toString(), "" );
        return "";
    } // end createContactInProsperWorksCrm

    /**
     * Returns the id of an existing company whose name matches ignoring case, the id of a newly
     * created company when the search finds nothing, or null on a failed search, a failed create,
     * or results without an exact match.
     */
    private String findCompany(String companyName){
        final JSONArray res;
        try {
            Log.d(LOG_TAG, "findCompany: "+companyName);
            JSONObject jo = new JSONObject();
            jo.put("name", companyName);
            String[] strArr = requestToCrm(context,3,"companies/search", jo);
            // A failed search returns null and does not fall through to creating a company.
            if(!"200".equals(strArr[0])) return null;
            String response = strArr[1];
            res = new JSONArray(response);
        }catch(Exception e){
            Log.e(LOG_TAG, "findCompany E: "+e.getMessage());
            return null;
        }
        try {
            int len = 0;
            try{
                len = res.length();
            }catch(Exception e){
                Log.e(LOG_TAG, "findCompany E1: "+e.getMessage());
            }

            // no company with this name yet: create it
            if(len==0){
                // The new company gets the same assignee as contacts, but here the id is sent as a
                // string rather than a number.
                int assigneeId = Integer.parseInt(CrmData.getCrmSecurityKey());
                Log.d(LOG_TAG, "findCompany add company: "+companyName);
                JSONObject jo = new JSONObject();
                jo.put("name", companyName);
                jo.put("assignee_id", String.valueOf(assigneeId));
                String[] strArr = requestToCrm(context,3,"companies",jo);
                if(strArr==null) return "";
                if("200".equals(strArr[0])){
                    String response = strArr[1];
                    jo = new JSONObject(response);
                    return jo.getString("id");
                } else return null;
            }
            JSONObject obj;
            // Reached only when the search returned at least one company; the first exact name
            // match wins, for example "Acme" matches "ACME" but not "Acme Ltd".
            for (int i = 0; i < res.length(); i++) {
                obj = res.getJSONObject(i);
                String name = obj.getString("name");
                if(name.equalsIgnoreCase(companyName)){
                    return obj.getString("id");
                }
            }
        }catch(Exception e){
            Log.e(LOG_TAG, "findCompany E2: "+e.getMessage());
        }
        return null;
    }

    /**
     * Posts a call activity attached to the contact ci.crmId and returns the new activity id, or
     * "" on failure; both outcomes are logged as "cr_call", with the response body kept on failure
     * when one was received.
     */
    private String sendCallToProsperWorksCrm(Context context, ContactInfo ci) throws Exception {
        int parentId = Integer.parseInt(ci.crmId);
        JSONObject ev = new JSONObject(); // Only Activity
        JSONObject parent = new JSONObject();
        // Account type 0 attaches the activity to a lead, any other value to a person.
        String parentStr = (ci.accountType==0)?"lead":"person";
        parent.put("type", parentStr);
        parent.put("id", parentId);
        ev.put("parent", parent);
        // The API takes epoch seconds, so the call time in milliseconds is divided by 1000, e.g.
        // 1700000000123 becomes 1700000000.
        ev.put("activity_date", ci.date/1000L); // Activity: date, time

        ev.put("user_id", Integer.parseInt(CrmData.getCrmSecurityKey()));

        // This needs an extra request before the post; if no "Phone Call" type is found, -1 is
        // placed in the type object's id.
        int typeId = getCallActivityTypeProsperWorksCrm(context);
        String details = "{\"id\":%d,\"category\":\"user\",\"name\":\"Phone Call\",\"is_disabled\":false,\"count_as_interaction\":true}";
        JSONObject jo = new JSONObject (String.format(details,typeId));

        ev.put("type", jo);

        // The details text is the base class call title, a line break, then the call description.
        String desc = getDataSendTitle(context, "Call", ci)+" \n "+ci.description;
        ev.put("details", desc);

        String[] strArr = null;
        String eventId = "";
        try {
            Log.d(LOG_TAG, "sendCallToCrm");
            strArr = requestToCrm(context, 3,"activities", ev);
            if("200".equals(strArr[0])){
                jo = new JSONObject(strArr[1]);
                eventId = jo.getString("id");
                CallDetails.event(ci.callHistoryId, "cr_call", 1, ci.crmId, eventId);
                return eventId;
            }
        } catch (Exception e) {
            Log.e(LOG_TAG, "sendCallToCrm E: "+e.getMessage());
        }
        // strArr is null when requestToCrm failed, so an empty result is logged instead of a
        // response body.
        CallDetails.event(ci.callHistoryId, "cr_call", -1, ci.crmId, (strArr!=null)? strArr[1]:"" );
        return "";

    }

    /**
     * Reads the "user" array of activity types and returns the id of the first entry named exactly
     * "Phone Call"; returns -1 when the request fails, the list is empty or no name matches. An
     * entry that fails to parse is logged and skipped.
     */
    private int getCallActivityTypeProsperWorksCrm(Context context) throws Exception {

        Log.d(LOG_TAG, "getActivityTypes");
        JSONObject ev;
        String[] strArr = requestToCrm(context, 1,"activity_types", (JSONObject)null);
        if(strArr!=null && "200".equals(strArr[0])) {
            ev = new JSONObject(strArr[1]);
            JSONArray arr = ev.getJSONArray("user");
            int l = arr.length();
            if(l==0) return -1;
            for(int i=0;i<l;i++){
                try {
                    ev = arr.getJSONObject(i);
                    String name = ev.getString("name");
                    if("Phone Call".equals(name)){
                        return ev.getInt("id");
                    }
                }catch(Exception e){
                    Log.e(LOG_TAG, "getActivityTypes E: "+e.getMessage());
                }
            }
        }
        return -1;
    }

    /**
     * Fetches the activity and builds a body holding only "details", with the file link merged
     * into the existing text by Utils.modifyDescription using the "audio file added later" string;
     * returns null if the fetch fails.
     */
    private JSONObject getCallFromProsperWorksByCrm(Context context, String id, String linkToFile) throws Exception {
        String path = "activities/"+id;
        JSONObject objectRequest = new JSONObject();
        String[] strArr;

        try {
            Log.d(LOG_TAG, "getCallById: "+id);
            strArr = requestToCrm(context, 1,path,null);
            if(strArr==null) return null;
            if("200".equals(strArr[0])){
                String response = strArr[1];
                JSONObject obj = new JSONObject(response);
                String details = obj.optString("details");
                details = Utils.modifyDescription(details, context.getString(R.string.audio_file_add_later), linkToFile);
                objectRequest.put("details",details);
                return objectRequest;
            }
        } catch (Exception e) {
            Log.e(LOG_TAG, "getCallById E: "+e.getMessage());
        }
        return null;

    }

    /**
     * Two requests run in order: the current details are read first, so the link is merged into
     * them instead of replacing them, and the merged body is then sent with method code 6. Returns
     * true only on status 200.
     */
    private boolean updateCallFromProsperWorksByCrm(Context context, String id, String linkToFile) throws Exception {
        String path = "activities/"+id;
        JSONObject objectRequest = getCallFromProsperWorksByCrm(context, id, linkToFile);
        String[] strArr;
        JSONObject objectResult = new JSONObject();

        try {
            Log.d(LOG_TAG, "updateCallById: "+id, 5);
            strArr = requestToCrm(context, 6,path,objectRequest);
            if("200".equals(strArr[0])){
                return true;
            }
        } catch (Exception e) {
            Log.e(LOG_TAG, "updateCallById E: "+e.getMessage());
        }
        return false;
    }

    /**
     * Builds the task request from the form values that saveDataToJson stored, each read from a
     * field's "value" key. A missing field is logged and its default kept (null title, empty
     * notes, zero dates, priority index 0, reminder off), so a partly filled form still produces a
     * request.
     */
    public JSONObject getTaskFromJson(JSONObject jsonObject, ContactInfo ci) {
        JSONObject objectRequest = new JSONObject();
        JSONObject resp = new JSONObject();
        long deadlineT =0;
        Calendar calendar = Calendar.getInstance();
        String TypeDataSend = jsonObject.optString("typeDataSend");

        String titleEditS=null;
        try {
            titleEditS = jsonObject.getJSONObject("titleEdit").getString("value");
        } catch (JSONException e) {
            Log.e(LOG_TAG, "getTaskFromJson titleEdit => E: "+e.getMessage());
        }

        String notesEditS = "";
        try {
            notesEditS = jsonObject.getJSONObject("notesEdit").getString("value");
        } catch (Exception e) {
            Log.e(LOG_TAG, "getTaskFromJson notesEdit => E: "+e.getMessage());
        }

        // The due moment combines the stored day with the chosen half-hour slot; the value from
        // dateTimeConvert is only logged, and the one sent comes from dayAtTimeSlot.
        long deadline = 0;
        try {
            deadline = jsonObject.getJSONObject("dueDateText").getLong("value");
            int i = jsonObject.getJSONObject("dueTimeSpinner").getInt("value");
            List arr = getHoursArrInDay();
           String  it=(String) arr.get(i);
            Log.d("due ==================",it);

            deadlineT =  dateTimeConvert(deadline, timeConvert(it));

            Log.d("Date in due   ======","now ============ "+String.valueOf(deadlineT/1000L));

            deadlineT = dayAtTimeSlot(deadline , it);
            Log.d("Date in due   ======",String.valueOf(deadlineT/1000L));
        } catch (JSONException e) {
            Log.e(LOG_TAG, "getTaskFromJson due...Text => E: "+e.getMessage());
        }

        long remDateT= 0;
        try {
            String it ;
            // The reminder moment is built the same way as the due moment from its own date field
            // and time spinner.
            long remDate = jsonObject.getJSONObject("remDateText").getLong("value");
            int i = jsonObject.getJSONObject("remTimeSpinner").getInt("value");
            List arr = getHoursArrInDay();
            it=(String) arr.get(i);
            long time =timeConvert(it);
            Log.d("rem ==================",it);

            remDateT = dateTimeConvert(remDate,time);

            remDateT = dayAtTimeSlot(remDate,it);

        } catch (JSONException e) {
            Log.e(LOG_TAG, "getTaskFromJson rem...Text => E: "+e.getMessage());
        }

        // Spinner index 0 maps to "None" and 1 to "High".
        String[] priorityArr = {"None", "High"};
        int i=0;
        try {
            i = jsonObject.getJSONObject("prioritySpinner").getInt("value");
        } catch (JSONException e) {
            Log.e(LOG_TAG, "getTaskFromJson prioritySpinner => E: "+e.getMessage());
        }
        String priority = priorityArr[i];

        boolean reminderCheckBoxB = false;
        try {
            reminderCheckBoxB = jsonObject.getJSONObject("reminderCheckBox").getBoolean("value");
        } catch (JSONException e) {
            Log.e(LOG_TAG, "getTaskFromJson reminderCheckBox => E: "+e.getMessage());
        }

        try {
            JSONObject related = new JSONObject();
            int crmId = Integer.parseInt(ci.crmId);
            if (ci.accountType == 0)
                related.put("type", "lead");
            else
                related.put("type", "person");

            related.put("id", crmId);
            objectRequest.put("name", titleEditS);
            objectRequest.put("related_resource", related);
            objectRequest.put("assignee_id", Integer.parseInt(CrmData.getCrmSecurityKey()));
            objectRequest.put("due_date", deadlineT/1000L);
            // The reminder date is sent only when the checkbox was ticked; both dates go out in
            // epoch seconds.
            if (reminderCheckBoxB) objectRequest.put("reminder_date", remDateT/1000L);
            objectRequest.put("priority", priority);
            objectRequest.put("status", "Open");
            objectRequest.put("details", notesEditS);
        } catch (Exception e) {
            Log.e(LOG_TAG, "getTaskFromJson E: "+e.getMessage());
        }
        return objectRequest;
    }

    /**
     * Keeps the calendar day of the given milliseconds in the default time zone and replaces its
     * time with the slot text, e.g. a day D plus "09:30 AM" parses back as 9:30 in the morning of
     * day D.
     */
    public long dayAtTimeSlot (long deadline ,String it){
        String timeOf = new SimpleDateFormat("yyyy-MM-dd",Locale.ENGLISH).format(deadline)+" "+it;
        return getTimeInMillisecFromSpring(timeOf,"yyyy-MM-dd hh:mm a");
    }

    /**
     * Returns 0 when the text does not match the pattern, so callers get the epoch instead of an
     * exception.
     */
    private long getTimeInMillisecFromSpring(String dateString, String format){

        long mills=0;
        SimpleDateFormat sdf = new SimpleDateFormat(format,Locale.ENGLISH);
        try {
            Date d = sdf.parse(dateString);
            mills = d.getTime();
        } catch (ParseException e) {
            Log.e(LOG_TAG, "getTimeInMillisecFromSpring E: "+e.getMessage());
        }
        return mills;
    }

    /**
     * Sends a form-based entry and reports success as a boolean; the attempt is logged as
     * "cr_task" with status 1 or -1 and the request body.
     */
    private boolean sendCallToProsperWorksCrm(Context context, ContactInfo ci, JSONObject jsonObject) throws Exception {
        String TypeDataSend = jsonObject.optString("typeDataSend");
        String response;
        String path="";
        boolean statusRequest = false;
        JSONObject objectRequest = new JSONObject();
        JSONObject objectResult = new JSONObject();

        // Only the "task" type fills the request body and path.
        if ("task".equalsIgnoreCase(TypeDataSend)) {
            objectRequest = getTaskFromJson(jsonObject, ci);
            path = "tasks";

        }
        String[] strArr = null;
        Log.d(LOG_TAG, "sendTask");
        strArr = requestToCrm(context, 3,path,objectRequest);
        statusRequest = strArr!=null && "200".equals(strArr[0]);
        int status = (statusRequest)?1:-1;
        CallDetails.event(ci.callHistoryId, "cr_task", status, ci.crmId, objectRequest.toString());
        return statusRequest;
    }

    /**
     * Searches leads, then people, by phone number when the input holds only digits (after
     * removing "+"), otherwise by name. Each hit becomes {"Name", "Id", "Phone", "attributes":
     * {"type"}} with type "Leads" or "Peoples". Returns null instead of an empty array when
     * nothing is found.
     */
    private JSONArray getContactFromProsperWorksCrmByNameAndPhone(Context context, String phoneNumber) throws Exception {

        phoneNumber = phoneNumber.replace("+","");
        String type;
        String response;
        String path;
        String[] strArr;
        String[] listName = {"Leads", "Peoples"};
        JSONObject param = new JSONObject();
        JSONArray returnVarCrm = new JSONArray();

        String fieldType = (Utils.isDigitOnly(phoneNumber))?"phone_number":"name";
        param.put(fieldType, phoneNumber);

        for (int i = 0; i < listName.length; i++) {
            type = listName[i];
            // "Leads" matches ignoring case and maps to the leads endpoint; "Peoples" maps to
            // people.
            path = ("leads".equalsIgnoreCase(type))?"leads":"people";
            Log.d(LOG_TAG, String.format("getContactByNameAndPhone %s:%s ",path,phoneNumber));
            try {
                strArr = requestToCrm(context, 3,path+"/search",param);
                // A failed or non-200 search for one type is skipped, so people can still be found
                // when the lead search fails.
                if(strArr==null) continue;
                if(!"200".equals(strArr[0])) continue;
            }catch (Exception e) {
                Log.e(LOG_TAG, "getContactByNameAndPhone E: "+e.getMessage());
                continue;
            }
            try {
                response = strArr[1];
                JSONArray jsonArray = new JSONArray(response);
                if (jsonArray.length() == 0) continue;
                for (int j = 0; j < jsonArray.length(); j++) {
                    try {
                        JSONObject jo = jsonArray.getJSONObject(j);
                        JSONObject obj = new JSONObject();
                        String name = jo.optString("name");
                        JSONArray phones = jo.getJSONArray("phone_numbers");
                        String phone = "";
                        // Stops at the number equal to the search text; with no match, the loop
                        // ends on the last number, e.g. numbers ["111", "222"] searched by "333"
                        // give "222".
                        for(int k=0;k<phones.length();k++){
                            phone = phones.getJSONObject(k).getString("number");
                            if(phoneNumber.equals(phone)) break;
                        }

                        String id = jo.optString("id","");
                        obj.put("Name", name);
                        obj.put("Id", "" + id);
                        obj.put("Phone", phone);
                        JSONObject atributes = new JSONObject();
                        atributes = atributes.put("type", listName[i]);
                        obj.put("attributes", atributes);
                        returnVarCrm.put(returnVarCrm.length(), obj);
                    }catch (Exception e){
                        Log.e(LOG_TAG, "getContactByNameAndPhone E1: "+e.getMessage());
                    }
                }
            }catch (Exception e) {
                Log.e(LOG_TAG, "getContactByNameAndPhone E2: "+e.getMessage());
            }
        }

        return (returnVarCrm.length() > 0) ? returnVarCrm : null;
    } // end getContactFromProsperWorksCrmByNameAndPhone

    /**
     * Fetches each contact listed as {"Id", "Type"} and returns entries in the same shape as the
     * search results, or null when the input is empty or no fetch succeeds. A failed fetch is
     * skipped.
     */
    private JSONArray getContactFromProsperWorksCrmById(Context context, JSONArray ids) throws Exception {
        String id;
        String type;
        String response;
        String path;
        String[] strArr;

        JSONArray objectCrm = new JSONArray();


        int iterationCount = ids.length();
        if (iterationCount == 0) return null;

        for (int i = 0; i < iterationCount; i++) {
            id = ids.getJSONObject(i).getString("Id");
            type = ids.getJSONObject(i).getString("Type");

            // type "0" is a lead, anything else a person
            path = ("0".equals(type))?"leads":"people";
            JSONObject atributes;
            String offer = "/";
            String element=path+offer+id;
            try {
                Log.d(LOG_TAG, "getContactById");
                strArr = requestToCrm(context, 1,element,null);
                if(strArr==null) continue;
                if("200".equals(strArr[0])){
                    response = strArr[1];
                    JSONObject obj = new JSONObject(response);
                    JSONObject subObj = new JSONObject();
                    String name = obj.optString("name");
                    JSONArray phones = obj.getJSONArray("phone_numbers");
                    String phone = "";
                    // The loop keeps overwriting the value, so the last listed number is reported,
                    // or "" when the contact has no numbers.
                    for(int k=0;k<phones.length();k++){
                        phone = phones.getJSONObject(k).getString("number");
                    }
                    subObj.put("Name", name);
                    subObj.put("Id", "" + id);
                    subObj.put("Phone", phone);
                    atributes = new JSONObject();
                    // Type "0" is labelled "Leads" and anything else "Peoples", matching the
                    // labels the search method gives.
                    atributes = atributes.put("type", ("0".equals(type))? "Leads": "Peoples");
                    subObj.put("attributes", atributes);
                    objectCrm.put(objectCrm.length(), subObj);
                }
            } catch (Exception e) {
                Log.e(LOG_TAG, "getContactById E: "+e.getMessage());
            }
        }
        return (objectCrm.length() > 0) ? objectCrm : null;
    } // end getContactFromProsperWorksCrmById

    /**
     * Builds 48 labels, two per hour: index 0 is "12:00 AM", 1 is "12:30 AM", 19 is "09:30 AM", 24
     * is "12:00 PM" and 47 is "11:30 PM". Spinner positions are stored as indexes into this list,
     * so its order must not change.
     */
    private List<String> getHoursArrInDay() {
        List<String> arr = new ArrayList<String>();

        // half-hour steps over a day in 12-hour format: 12 AM .. 11:30 PM
        for (int i = 12; i < 36; i++) {
            int j = i;
            // Maps the loop counter to a 12-hour clock: 12 stays 12, 13..24 become 1..12, and
            // 25..35 become 1..11 (for example 25 - 24 = 1).
            j = (i <= 12) ? i : ((i - 12) > 12) ? i - 24 : i - 12;
            String it;
            if (j < 10) {

                it = "0" + Integer.toString(j);
            } else {
                it = Integer.toString(j);
            }
            String a = "AM";
            // Counters 12..23 are AM and 24..35 are PM, so counter 24 yields "12:00 PM" (noon).
            a =  (i!=12) ? (i>23) ? "PM" : a : a ;

            String b = ":00 ";
            String c =  ":30 ";

            arr.add(it+b+a);
            arr.add(it+c+a);
        }

        return arr;
    }

    /**
     * Parses a slot such as "01:30 PM" with no date, so the result is that time on the epoch day
     * in the default time zone; on a parse error it returns 0.
     */
    public long timeConvert (String hour){
        String time  = hour;
        long timeMillis = 0;
        SimpleDateFormat sdf = new SimpleDateFormat("hh:mm a",Locale.ENGLISH);
        try {
            Date d = sdf.parse(time);
            timeMillis = d.getTime();
        } catch (ParseException e) {
            Log.e(LOG_TAG, "timeConvert E: "+e.getMessage());
        }

        return timeMillis;
    }

    @Override
    public int getInflateResourceId(String typeDataSend) {
        if (typeDataSend.equalsIgnoreCase("task")) {
            return R.layout.activity_edit_task_prosperworks;
        }
        return R.layout.activity_edit_call_prosperworks;
    }

    @Override
    public void afterConfigureInflateView() {
        long now = Calendar.getInstance().getTimeInMillis();
        if (typeDataSend.equalsIgnoreCase("task")) {
            // inflate initial date
            TextView dueDateTextTV = (TextView) mainParentView.findViewById(R.id.due_date_text);
            TextView remDateTextTV = (TextView) mainParentView.findViewById(R.id.rem_date_text);

            String dueDateTextS = dueDateTextTV.getTag().toString();
            String remDateTextS = remDateTextTV.getTag().toString();

            SimpleDateFormat sdfTime = new SimpleDateFormat(getTimeFormat());

            JSONObject jsonObject = getItemConfigureJson(dueDateTextS);
            try {
                if (jsonObject.getLong("value") == -1)
                    setValue(dueDateTextS, now);
            } catch (JSONException e) {
                    Log.e(LOG_TAG, "afterConfigureInflateView DT E: "+e.getMessage());
            }
            try {
                if (getItemConfigureJson(remDateTextS).getLong("value") == -1)
                    setValue(remDateTextS, now);
            } catch (JSONException e) {
                Log.e(LOG_TAG, "afterConfigureInflateView CDT E: "+e.getMessage());
            }
            // This looked-up layout is not used below; only the reminder date and time rows are
            // switched here.
            LinearLayout reminderLayoutLL = (LinearLayout)  mainParentView.findViewById(R.id.reminder_layout);
            try {

                CheckBox checkBox =(CheckBox) mainParentView.findViewById(R.id.reminder_checkbox);
                JSONObject joR = getItemConfigureJson(checkBox.getTag().toString());
                boolean booleanR = joR.getBoolean("value");

                LinearLayout remDateLayoutLL = (LinearLayout) mainParentView.findViewById(R.id.rem_date_layout);
                LinearLayout remTimeLayoutLL = (LinearLayout) mainParentView.findViewById(R.id.rem_time_layout);

                // Must agree with the checkbox listener in configureView, which also switches
                // these two rows.
                if (booleanR) {
                    remDateLayoutLL.setVisibility(View.VISIBLE);
                    remTimeLayoutLL.setVisibility(View.VISIBLE);
                } else {
                    remDateLayoutLL.setVisibility(View.GONE);
                    remTimeLayoutLL.setVisibility(View.GONE);
                }

            } catch (JSONException e) {
                Log.e(LOG_TAG, "afterConfigureInflateView E:"+e.getMessage());
            }

            Spinner spinner = (Spinner) mainParentView.findViewById(R.id.remTimeSpinner);

            List arr = getHoursArrInDay();
            controlSpinner(spinner, arr);

            Spinner spinner2 = (Spinner)mainParentView.findViewById(R.id.dueTimeSpinner);
            controlSpinner(spinner2, getHoursArrInDay());
        }
    } // end afterConfigureInflateView

    /**
     * Fills the spinner with the slot labels and restores the saved position; a missing or
     * negative value leaves the adapter's default first item.
     */
    private void controlSpinner(Spinner spinner,List arr) {
        ArrayAdapter adapter = new ArrayAdapter(context, R.layout.spinner_row_ex2, R.id.spinner_srm_name, arr);
        spinner.setAdapter(adapter);

        JSONObject jsonObject = getItemConfigureJson(spinner.getTag().toString());
        int iii = jsonObject.optInt("value",-1);
        if(iii>-1) spinner.setSelection(iii);
    }

    @Override
    public void configureView(View customFieldView) {
        super.configureView(customFieldView);
        String tag = (String) customFieldView.getTag();
        String typeDataSend = (String) this.typeDataSend;
        if (TextUtils.isEmpty(tag)) return;
        JSONObject jo = getItemConfigureJson(tag);

        if (typeDataSend.equalsIgnoreCase("task")) {
            switch (tag) {
                case "reminderCheckBox": {
                    if (customFieldView instanceof CheckBox) {

                        final LinearLayout remDateLayout = (LinearLayout) mainParentView.findViewById(R.id.rem_date_layout);
                        final LinearLayout reminderLayout = (LinearLayout) mainParentView.findViewById(R.id.reminder_layout);
                        final LinearLayout remTimeLayout = (LinearLayout)mainParentView.findViewById(R.id.rem_time_layout);

                        ((CheckBox) customFieldView).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                            // Writes the new checked state straight into the field's stored JSON,
                            // so saveDataToJson and getTaskFromJson see it, and shows or hides the
                            // reminder layout together with its date and time rows.
                            @Override
                            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                                try {
                                    jo.put("value", b);

                                    if (b) {
                                        remDateLayout.setVisibility(View.VISIBLE);
                                        reminderLayout.setVisibility(View.VISIBLE);
                                        remTimeLayout.setVisibility(View.VISIBLE);
                                    } else {
                                        reminderLayout.setVisibility(View.GONE);
                                        remDateLayout.setVisibility(View.GONE);
                                        remTimeLayout.setVisibility(View.GONE);
                                    }
                                } catch (Exception e) {
                                    Log.e(LOG_TAG, String.format("configureView;  ssetOnCheckedChangeListener - type: %s tag: %s", typeDataSend, tag));
                                }
                            }
                        });
                    }
                }
            }
        }
    } // end configureView


    @Override
    public boolean saveDataToJson() {


        View mainLayout = mainParentView;
        String mainTag = (String) mainLayout.getTag();
        JSONObject mainObject = getItemConfigureJson(mainTag);

        EditText titleEdit = (EditText) mainParentView.findViewById(R.id.title_edit);
        EditText noteEdit = (EditText) mainParentView.findViewById(R.id.note_edit);
        Spinner prioritySpinner =(Spinner)mainParentView.findViewById(R.id.priority_spinner);
        Spinner dueTimeSpinner = (Spinner)mainParentView.findViewById(R.id.dueTimeSpinner);
        Spinner remTimeSpinner =(Spinner)mainParentView.findViewById(R.id.remTimeSpinner);

        // The due date already sits in the stored JSON, set by the date picker or the default from
        // afterConfigureInflateView; it is copied to "viewDateText" as well.
        long dueDateL = getItemConfigureJson("dueDateText").optLong("value");
        setValue("viewDateText", dueDateL);

        setValue(titleEdit.getTag().toString(),titleEdit.getText().toString());
        setValue(noteEdit.getTag().toString(),noteEdit.getText().toString());

        setValue(prioritySpinner.getTag().toString(),prioritySpinner.getSelectedItemPosition());
        setValue(dueTimeSpinner.getTag().toString(),dueTimeSpinner.getSelectedItemPosition());
        setValue(remTimeSpinner.getTag().toString(),remTimeSpinner.getSelectedItemPosition());

        if (!TextUtils.isEmpty(titleEdit.getText())) {
            return true;
        } else {
            Toast.makeText(context, context.getString(R.string.error_field_required), Toast.LENGTH_LONG).show();
            titleEdit.setFocusableInTouchMode(true);
            titleEdit.requestFocus();
            titleEdit.setError(context.getString(R.string.error_field_required));
            return false;
        }
    }

    /**
     * True when the reminder moment is at or after the due moment, each built from its stored date
     * and time values.
     */
    private boolean require(String dueDateTextS,String dueTimeText,String remDateTextS,String remTimeText) {
        long dueDateTextL = getDateForCkeck(dueDateTextS,dueTimeText);
        long remDateTextL = getDateForCkeck(remDateTextS,remTimeText);
        return (remDateTextL>=dueDateTextL);
    }

    /**
     * Reads the stored date and time under the given keys, falls back to the current time for any
     * missing or -1 value, and merges them with DateTimeUtils.sumDateWithTimeToUTC.
     */
    private long getDateForCkeck(String DateTextS,String TimeTextS) {
        JSONObject jsonObject = new JSONObject();
        Calendar calendar = Calendar.getInstance();
        long nowMillis = calendar.getTimeInMillis();

        // without a time key the current date and time are used
        long nowDateMillis = (!TimeTextS.equalsIgnoreCase("")) ? getItemConfigureJson(DateTextS).optLong("value",-1) : nowMillis;
        nowDateMillis = (nowDateMillis != -1) ? nowDateMillis : nowMillis;

        long nowTimeMillis = (!TimeTextS.equalsIgnoreCase("")) ? getItemConfigureJson(TimeTextS).optLong("value",-1) : nowMillis;
        nowTimeMillis = (nowTimeMillis != -1) ? nowTimeMillis: nowMillis;

        return DateTimeUtils.sumDateWithTimeToUTC(nowDateMillis, nowTimeMillis,false);
    }
}
