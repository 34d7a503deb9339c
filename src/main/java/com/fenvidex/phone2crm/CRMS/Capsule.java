/*
 * Connects the app to the Capsule CRM v2 REST API and drives the task edit dialog used before
 * sending a task or call. Every network call goes through crmRequest, which sends the access token
 * from CrmData as a Bearer header. On a 401 it calls refreshToken and retries once; if the refresh
 * fails, the stored credentials are cleared. Party and task results are turned into JSON objects
 * with Name, Id, Phone and attributes.type. Outcomes are recorded through CallDetails.event. The
 * dialog methods store view values under their view tags in the base configuration JSON, and
 * sendDataToCrm later reads those values back by key.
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
import org.json.JSONObject;

public class Capsule  extends EntityBaseConfig implements IBaseConfig{
    private final  String LOG_TAG = "Capsule";
    public Capsule(Context context){
        super(context);
    }
    /**
     * The URL, user name and password are not used here; whether login succeeds depends only on
     * the token already stored in CrmData, checked through loginCapsuleCrm.
     */
    @Override
    public String crmLogin(Context context, String checkUrl, String username, String password,String crmTypeStr) throws Exception {
        return loginCapsuleCrm(context, crmTypeStr);
    }

    /**
     * Returns the id of the completed Call task that was created, or an empty string when creation
     * failed.
     */
    @Override
    public String sendDataAboutCallToCrm(Context context, ContactInfo rowContact) throws Exception {
        return sendCallToCapsuleCrm(context, rowContact);
    }

    @Override
    public boolean sendDataToCrm(Context context, ContactInfo rowContact, JSONObject fieldDataArr) throws Exception {
        // Starts with a cleared ErrorLog; only the two validation failures below set a new entry.
        ErrorLog.clear();
        if (fieldDataArr == null) {
            Log.e(LOG_TAG, "sendDataToCrm: Empty JSON");
            ErrorLog.set(0,"Empty JSON","","");
            return false;
        }

        String typeDataSend = fieldDataArr.optString("typeDataSend");
        if (TextUtils.isEmpty(typeDataSend)){
            Log.e(LOG_TAG, "sendDataToCrm: Unkn TypeDataSend");
            ErrorLog.set(0,"Unkn TypeDataSend","","");
            return false;
        }

        // Both "task" and "call" post to the same tasks endpoint. The type only decides whether a
        // Call category is attached and which event name is recorded. Any other value falls
        // through to return false without an ErrorLog entry.
        if(typeDataSend.equalsIgnoreCase("task")){
            return  sendCallToCapsuleCrm(context, rowContact,  "task", fieldDataArr);
        }else if(typeDataSend.equalsIgnoreCase("call")){
            return  sendCallToCapsuleCrm(context, rowContact,  "call", fieldDataArr);
        }

        return false;
    }

    @Override
    public String createContactInCrm(Context context, ContactInfo rowContact) throws Exception {
        return createContactInCapsuleCrm(context, rowContact);
    }

    @Override
    public JSONArray searchObjectEvent(Context context, String phone, boolean isPhone) throws Exception {
        // isPhone is ignored; the phone string is used as a free-text party search.
        return  getContactFromCapsuleCrmByNameAndPhone(context,phone);
    }

    @Override
    public JSONArray searchObjectID(Context context, JSONArray data) throws Exception {
        return  getContactFromCapsuleCrmByID(context,data);
    }

    @Override
    public boolean updateDataAboutCallToCrm(Context context, String meetTaskID, String info) throws Exception {
        return  updateDataAboutCallToCrmCapsule(context, meetTaskID,info);
    }

    /**
     * Delegates settings correction to Utils; nothing here is specific to Capsule.
     */
    @Override
    public void correctSaveSet(Context mContext){
        Utils.corectSaveSets(mContext);
    }
    //-----------------------------------------------
    // save
    //-----------------------------------------------
    private String loginCapsuleCrm(Context context, String checkUrl) throws Exception {
        Log.d(LOG_TAG, "loginCapsuleCrm");
        String result = null;
        String[] results = crmRequest(context, 1, "users/current",null, null,true);


        if (results != null && "200".equals(results[0])) {
            Log.d(LOG_TAG, "loginNimbleCrm resp: "+results[1]);

            result = new JSONObject(results[1]).getJSONObject("user").optString("id");

        }

        return result;

    }

    /**
     * Builds a person party from the non-empty contact fields and posts it. On 201 it returns a
     * small JSON string holding the display name and new party id; on any other outcome it returns
     * an empty string.
     */
    private String createContactInCapsuleCrm(Context context, ContactInfo rowContact)  throws Exception {
        JSONObject jo = new JSONObject();
        JSONObject jou = new JSONObject();
        try {

            jou.put("type", "person");

            // The number is tagged Mobile, which is the type
            // getContactFromCapsuleCrmByNameAndPhone prefers when it later picks a phone from
            // search results.
            if (!TextUtils.isEmpty(rowContact.number)) {
                JSONArray photoNumbers = new JSONArray();
                JSONObject photoNumbersj = new JSONObject();
                photoNumbersj.put("type", "Mobile");
                photoNumbersj.put("number", rowContact.number);
                photoNumbers.put(photoNumbersj);
                jou.put("phoneNumbers", photoNumbers);
            }

            if (!TextUtils.isEmpty(rowContact.firstName)) {
                jou.put("firstName", rowContact.firstName.toString());
            }

            if (!TextUtils.isEmpty(rowContact.lastName)) {
                jou.put("lastName", rowContact.lastName.toString());
            }
            // The company is sent as a nested organisation object holding only a name.
            if (!TextUtils.isEmpty(rowContact.company)) {
                JSONObject orgj = new JSONObject();
                orgj.put("name", rowContact.company.toString() );
                jou.put("organisation", orgj);
            }

            if (!TextUtils.isEmpty(rowContact.description)) {
                jou.put("about", rowContact.description.toString());
            }

            jo = new JSONObject();
            jo.put("party", jou);

            Log.d(LOG_TAG, "createContact: "+jo.toString());

            // Request type 3 is the type this class uses for every create call; only status 201
            // counts as success.
            String[] results = crmRequest(context, 3, "parties", null, jo,true);
            if ("201".equals(results[0])) {
                JSONObject theObject = new JSONObject(results[1]).getJSONObject("party");
                String dimid = theObject.getString("id");
                JSONObject theObjectu = new JSONObject();
                // The display name joins the names with a space and trims it, for example "Ann"
                // and "Lee" give "Ann Lee", and "Ann" with an empty last name gives "Ann".
                theObjectu.put("name", (rowContact.firstName + " " + rowContact.lastName).trim());
                theObjectu.put("id", dimid);
                // The success event keeps the request body together with the new party id.
                CallDetails.event(rowContact.callHistoryId, "cr_contact",1,jo.toString(),""+dimid);
                return theObjectu.toString();
            }


        } catch (Exception e) {
            Log.e(LOG_TAG, "createContact E: "+e.getMessage());
        }

        // Reached for a non-201 status and after any caught exception. The failure event stores
        // the request body and an empty id.
        CallDetails.event(rowContact.callHistoryId, "cr_contact",-1,jo.toString(),"");

        return "";
    }

    /**
     * Sends one request and returns {status code as string, body}, or null if execute throws.
     * doubleRefreshAccesToken allows at most one token refresh and retry for each logical call.
     */
    private String[] crmRequest(Context context, int typeRequest, String subUrl, String[] urlParam, JSONObject jo, boolean doubleRefreshAccesToken) throws Exception {

        String url = "https://api.capsulecrm.com/api/v2/"+subUrl;

        Log.d(LOG_TAG, "crmRequest url: "+subUrl);

        int responseCode = 0;
        String response = "";


        RestClient crmRequest = new RestClient(url);
        crmRequest.addHeader("Content-Type", "application/json;charset=UTF-8");
        crmRequest.addHeader("Authorization", "Bearer "+ CrmData.getCrmPassword());
        crmRequest.addHeader("Accept", "application/json;charset=UTF-8");

        // Each entry must have the form key=value, for example "page=2" becomes param "page" with
        // value "2". An entry without '=' makes pair[1] throw before the request is sent.
        if(urlParam!=null) {
            for (int i = 0; i < urlParam.length; i++) {
                String[] pair = urlParam[i].split("=");
                crmRequest.addParam(pair[0], pair[1]);
            }
        }

        if(jo!=null){
            crmRequest.setJSON(jo);
            Log.d(LOG_TAG,"crmRequest jo: "+jo.toString());
        }

        try {
            crmRequest.execute(typeRequest);
            response = crmRequest.getResponse();
            responseCode = crmRequest.getResponseCode();

            Log.d(LOG_TAG, "crmRequest code: " + responseCode + "; resp: " + response);

            // on 401 refresh the access token and retry once
            if( doubleRefreshAccesToken &&  responseCode==401){
                if(refreshToken(context)){
                    return crmRequest( context,  typeRequest,  subUrl,  urlParam,  jo,false);
                }
            }

        } catch (Exception e) {
            Log.e(LOG_TAG,"crmRequest E: "+e.getMessage());
            return null;

        }
        return new String[]{"" + responseCode, response};

    }

    /**
     * Exchanges the stored refresh token (held in CrmData's security key) for new tokens. It
     * returns true only on status 200 after saving the tokens.
     */
    private boolean refreshToken(Context context) throws Exception {
        String url = String.format("https://api.capsulecrm.com/oauth/token");
        JSONObject jo = null;
        try {
            jo = new JSONObject();
            jo.put("client_id","YOUR_CAPSULE_CLIENT_ID");
            jo.put("refresh_token", CrmData.getCrmSecurityKey());
            jo.put("grant_type","refresh_token");

            Log.hd(LOG_TAG, "refreshToken url: "+url);

            String response = "";
            int responseCode = 0;
            RestClient crmRequest = new RestClient(url);
            crmRequest.addHeader("Content-Type","application/json");
            crmRequest.setJSON(jo);
            crmRequest.execute(3);
            response = crmRequest.getResponse();
            responseCode = crmRequest.getResponseCode();
            Log.d(LOG_TAG, "refreshToken  code: " + responseCode);


            if(responseCode==200) {

                JSONObject newTokens = new JSONObject(response);

                // Both the access token and the rotated refresh token are saved; the access token
                // goes into the slot that crmRequest reads with getCrmPassword.
                CrmData.saveCrmAccountInfo("", "",
                        newTokens.getString("access_token"), "", newTokens.getString("refresh_token"), true);

                CallDetails.event(0, "refresh_token", 1, "", "");
                return true;
            }


        } catch (Exception e) {
            Log.e(LOG_TAG,"refreshToken E: "+e.getMessage());

        }
        // Reached for any non-200 reply or exception. Clearing the credentials means later
        // requests carry no valid token until the account is connected again.
        Log.d(LOG_TAG,"refreshOAuthToken CLEAR CREDENTIONS");
        CallDetails.event(0, "refresh_token", -1, "", "");
        CrmData.clearAccountCredential();
        return false;
    }

    /**
     * Logs a finished call as a completed task in the Call category. Its due date and time are the
     * call's own start time, formatted in the device's default time zone.
     */
    private String sendCallToCapsuleCrm(Context context, ContactInfo rowContact)  throws Exception {
        long t1 = rowContact.date;

        SimpleDateFormat sdfDate = new SimpleDateFormat("yyyy-MM-dd");
        SimpleDateFormat sdfTime = new SimpleDateFormat("HH:mm:ss");

        String calDate = sdfDate.format(rowContact.date);
        String calTime = sdfTime.format(rowContact.date);

        JSONObject jo = new JSONObject();
        JSONObject jou = new JSONObject();

        // The description is the call title from getDataSendTitle, a space, then the contact
        // description.
        String phoneNumberStr = getDataSendTitle(context,"Call",rowContact);

        String callInfo = phoneNumberStr + " "+rowContact.description;

        jou.put("description", callInfo);

        JSONObject dimj = new JSONObject();
        // crmId must be a numeric string; otherwise Long.valueOf throws here, outside the try, and
        // the exception leaves this method.
        dimj.put("id", Long.valueOf(rowContact.crmId));

        jou.put("party", dimj);

             jou.put("dueOn", calDate);
                jou.put("dueTime", calTime);

        JSONObject cat = new JSONObject();
        cat.put("name", "Call");
        jou.put("category", cat);
        jou.put("status", "COMPLETED");

        jo.put("task", jou);


        Log.d(LOG_TAG, "sendCallToCapsuleCrm: "+ callInfo );


    int typeRequest = 3;

        String[] results = null;
        try {
            // Success needs status 201. If crmRequest returned null, reading results[0] throws,
            // and the catch leads to the failure event.
            results = crmRequest(context, typeRequest, "tasks", null, jo,true);
            if ("201".equals(results[0])) {
                JSONObject theObject = new JSONObject(results[1]).getJSONObject("task");
                String idTaskint = theObject.getString("id");
                CallDetails.event(rowContact.callHistoryId, "cr_call", 1, rowContact.crmId, idTaskint);
                return idTaskint;
            }
        } catch (Exception e) {
            Log.e(LOG_TAG, "sendCallToCapsuleCrm E: " + e.getMessage());
        }

        // The failure event stores the response body when one was received, otherwise an empty
        // string.
        CallDetails.event(rowContact.callHistoryId, "cr_call", -1, rowContact.crmId, results != null ? results[1] : "");
        return "";
    }

    /**
     * Builds a task from the dialog values saved in dataJO and posts it to tasks, returning true
     * on 201. subUrl only selects between the "call" and task variants.
     */
    private boolean sendCallToCapsuleCrm(Context context, ContactInfo rowContact, String subUrl, JSONObject dataJO) throws Exception {
        // A missing value yields -2, which is passed on unchanged. A value of -1 means "now" and
        // is replaced below.
        long startDateLong = dataJO.getJSONObject("startDateText").optLong("value",-2);
        long startTimeLong = dataJO.getJSONObject("startTimeText").optLong("value",-2);

        if(startDateLong==-1) startDateLong = Calendar.getInstance().getTimeInMillis();
        if(startTimeLong==-1) startTimeLong = Calendar.getInstance().getTimeInMillis();

        // The date and time parts are merged into one epoch value by dateTimeConvert, then
        // formatted into Capsule's separate dueOn and dueTime fields.
        startDateLong = dateTimeConvert(startDateLong,startTimeLong);

        SimpleDateFormat calSdfDate = new SimpleDateFormat("yyyy-MM-dd");
        SimpleDateFormat calSdfTime = new SimpleDateFormat("HH:mm:ss");

        String calDate = calSdfDate.format(new Date(startDateLong)).replaceAll("[\\s]","T");
        String calTime = calSdfTime.format(new Date(startDateLong)).replaceAll("[\\s]","T");


        JSONObject jo = new JSONObject();
        JSONObject jou = new JSONObject();

        // The title becomes the task description only when it is non-empty. saveDataToJson already
        // refuses an empty title.
        if ( !TextUtils.isEmpty(dataJO.getJSONObject("titleEdit").optString("value")) ) {
            jou.put("description", dataJO.getJSONObject("titleEdit").getString("value"));
        }

        JSONObject dimj = new JSONObject();
        dimj.put("id", Long.valueOf(rowContact.crmId));

        jou.put("party", dimj);
        jou.put("dueOn", calDate);
        jou.put("dueTime", calTime);

        String eventType = "";
        if("call".equalsIgnoreCase(subUrl)) {
            JSONObject cat = new JSONObject();
            cat.put("name", "Call");

            jou.put("category", cat);
            eventType = "cr_add_call";
        }else{
            eventType = "cr_task";
        }

        // Spinner position 1 marks the task COMPLETED; any other position leaves status out, so
        // the server default applies.
        if ( dataJO.getJSONObject("statusSpinner").getInt("value") == 1 ) {
            jou.put("status", "COMPLETED");
        }

        // The repeat block is sent only when the saved checkbox value is true, and the
        // configureView listener keeps that value in step with the checkbox.
        if(dataJO.optJSONObject("repeatCheckBox").optBoolean("value")) {

            JSONObject rep = new JSONObject();

            // Reminder spinner positions map 0 to WEEKLY, 1 to MONTHLY, and anything else, such as
            // 2, to YEARLY.
            if(dataJO.optJSONObject("reminderSpinner").optInt("value")==0) {
                rep.put("frequency", "WEEKLY");
            }else if(dataJO.optJSONObject("reminderSpinner").optInt("value")==1){
                rep.put("frequency", "MONTHLY");
            }else{
                rep.put("frequency", "YEARLY");
            }

            // The interval comes from the edit text's saved string through optInt, so "3" becomes
            // 3 and non-numeric text becomes 0.
            rep.put("interval", dataJO.optJSONObject("reminderEditText").optInt("value"));
            jou.put("repeat", rep);

        }
        if( !TextUtils.isEmpty(dataJO.optJSONObject("notesEdit").optString("value")) ) {
            jou.put("detail", dataJO.optJSONObject("notesEdit").getString("value"));
        }

        jo.put("task", jou);

        Log.d(LOG_TAG, "sendCallToCapsuleCrm2 jo: "+jo.toString() );

        int typeRequest = 3;

        String[] results = null;
        try {


            results = crmRequest(context, typeRequest, "tasks", null, jo,true);
            if ("201".equals(results[0])) {

                // The success event has an empty result field, unlike the single-call variant,
                // which stores the task id.
                CallDetails.event(rowContact.callHistoryId, eventType, 1, rowContact.crmId, "");

                return true;
            }
        } catch (Exception e) {
            Log.e(LOG_TAG, "sendCallToNimbleCrm2 E: " + e.getMessage());
        }

        // On failure the event stores the request body rather than the response, so the attempted
        // payload can be inspected.
        CallDetails.event(rowContact.callHistoryId, eventType, -1, rowContact.crmId, jo.toString());

        return false;

    }
    /**
     * Runs a free-text party search and returns the whole parsed response. It returns null for a
     * non-200 status or an exception.
     */
    private JSONObject capsuleGetData(Context context, String Name) throws Exception {
        // Strips every character outside Latin and Cyrillic letters and digits, so "+1 (555)
        // 010-2000" becomes "15550102000" before it is put into the query string.
        String userFullNamet = Name.replaceAll("[^A-Za-zА-Яа-я0-9]", "");
        String updParams = "parties/search?q="+userFullNamet;
        Log.d(LOG_TAG, "capsuleGetData Seach: "+userFullNamet);

        JSONObject theObject = null;
        try {
            String[] results = crmRequest(context, 1, updParams, null,null,true);

            if ("200".equals(results[0])) {
                theObject = new JSONObject(results[1]);
                return theObject;

            }

        } catch (Exception e) {
            Log.e(LOG_TAG, "capsuleGetData E: "+e.getMessage());
        }
        return null;
    }


    /**
     * Turns the search hits into contact objects and returns null instead of an empty array when
     * nothing matched.
     */
    private JSONArray getContactFromCapsuleCrmByNameAndPhone(Context context, String phone) throws Exception {

        JSONArray contacts = new JSONArray();
        JSONObject contactRecords = capsuleGetData(context, phone);

        int contactCount = contactRecords == null ? 0 : contactRecords.getJSONArray("parties").length();
        if (contactCount != 0) {
            for (int i = 0; i < contactCount; i++) {
                JSONObject contactRecord = contactRecords.getJSONArray("parties").getJSONObject(i);
                String contactType= contactRecord.optString("type");
                JSONObject contact = new JSONObject();
                String contactName = "";
                String contactCrmType = "";

                // Organisations use their single name field and are typed Company; every other
                // party type is treated as a person and typed Contacts.
                if("organisation".equals(contactType)){
                    contactName = contactRecord.optString("name");
                    contactCrmType = "Company";
                }else{
                    contactName = (contactRecord.optString("firstName") + " " + contactRecord.optString("lastName")).trim();
                    contactCrmType = "Contacts";
                }

                // first phone number as fallback, a "Mobile" one preferred
                String contactPhone = "";

                String contactPhoneMobile= null;
                    // Example: numbers [Work 111, Mobile 222] set contactPhone to 111 on the first
                    // pass, then find Mobile 222 and stop, so 222 is used. With only Work 111, 111
                    // is used. A record without a phoneNumbers array makes getJSONArray throw out
                    // of this method.
                    if (contactRecord.getJSONArray("phoneNumbers").length() != 0) {
                        for (int contactPhoneIndex = 0; contactPhoneIndex < contactRecord.getJSONArray("phoneNumbers").length(); contactPhoneIndex++) {
                            if(TextUtils.isEmpty(contactPhone)) contactPhone = contactRecord.getJSONArray("phoneNumbers").getJSONObject(contactPhoneIndex).getString("number");
                            if( contactRecord.getJSONArray("phoneNumbers").getJSONObject(contactPhoneIndex).getString("type").equals("Mobile")) {
                                contactPhoneMobile = contactRecord.getJSONArray("phoneNumbers").getJSONObject(contactPhoneIndex).getString("number");
                                break;
                            }
                        }
                    }

                // Falls back to the first number found; with no numbers at all, Phone stays null.
                if(TextUtils.isEmpty(contactPhoneMobile) && !TextUtils.isEmpty(contactPhone)) contactPhoneMobile = contactPhone;

                String contactId = contactRecord.optString("id");
                contact.put("Name", contactName);
                contact.put("Id", contactId);
                contact.put("Phone", contactPhoneMobile);
                JSONObject attr = new JSONObject().put("type", contactCrmType);
                contact.put("attributes", attr);

                contacts.put(contacts.length(), contact);

            }
        } else Log.d(LOG_TAG, "getContactByNameAndPhone: Not Found");

        return ((contacts.length() > 0)?contacts:null);
    }


    @Override
    public int getInflateResourceId(String crm) {
        String ln =Locale.getDefault().getLanguage();
        boolean isCyrrilic = ln.equalsIgnoreCase("ja");

        return R.layout.activity_edit_task_capsule;
    }

    @Override
    public void afterConfigureInflateView() {
        CheckBox repeatCheckBox=(CheckBox) mainParentView.findViewById(R.id.repeatCheck);
        LinearLayout linearReminder =(LinearLayout)mainParentView.findViewById(R.id.linearReminder);
        JSONObject jsonData = getItemConfigureJson(repeatCheckBox.getTag().toString());
        if(jsonData.optBoolean("value",false)) {
            linearReminder.setVisibility(View.VISIBLE);
        }else{
            linearReminder.setVisibility(View.GONE);
        }
    }
    @Override
    public void configureView(View view) {

        super.configureView(view);

        String viewTag = ((String)view.getTag());

        JSONObject jsonData = getItemConfigureJson(viewTag);

        // Untagged views get only the base configuration.
        if(TextUtils.isEmpty(viewTag)) return;

        final String tag = viewTag;
        switch(viewTag) {
            case "repeatCheckBox":
                if(view instanceof  CheckBox) {
                    final LinearLayout reminderJO = (LinearLayout) mainParentView.findViewById(R.id.linearReminder);
                    ((CheckBox)view).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

                        @Override
                        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                            // Writes the new checked state into this tag's configuration JSON and
                            // toggles the reminder row, so the saved state and the visible layout
                            // stay in step.
                            try {

                                jsonData.put("value", isChecked);
                                if (isChecked) {
                                    reminderJO.setVisibility(View.VISIBLE);
                                } else {
                                    reminderJO.setVisibility(View.GONE);
                                }


                            } catch (Exception e) {
                                Log.e(LOG_TAG, String.format("configureView: setOnCheckedChangeListener type: %s tag: %s", typeDataSend, tag));
                            }

                        }
                    });
                }
                break;

        }

    }

    @Override
    public boolean saveDataToJson() {
        View mainDialogJO = mainParentView;
        getItemConfigureJson((String) mainDialogJO.getTag());

        EditText titleEdit = ((EditText)mainDialogJO.findViewById(R.id.title_edit));
        Spinner statusSpinner = ((Spinner)mainDialogJO.findViewById(R.id.status_spinner));
        Spinner reminderSpinner= ((Spinner)mainDialogJO.findViewById(R.id.reminder_spinner));
        EditText remindereddittView = ((EditText)mainDialogJO.findViewById(R.id.reminderEditText));
        EditText notesEdit = ((EditText)mainDialogJO.findViewById(R.id.note_edit));
        CheckBox repeatCheck = ((CheckBox)mainDialogJO.findViewById(R.id.repeatCheck));

        // Spinners are stored by position, not by label; the task sender maps these positions to
        // status and frequency.
        setValue(statusSpinner.getTag().toString(), statusSpinner.getSelectedItemPosition());
        setValue(reminderSpinner.getTag().toString(), reminderSpinner.getSelectedItemPosition());
        setValue(titleEdit.getTag().toString(), titleEdit.getText().toString());

        // Copies the chosen start date value across under viewDateText.
        setValue("viewDateText",getItemConfigureJson("startDateText").optLong("value"));
        setValue(remindereddittView.getTag().toString(),remindereddittView.getText().toString());
        setValue(notesEdit.getTag().toString(), notesEdit.getText().toString());

        // The values above are already stored even when this check fails, so a rejected save still
        // updates the JSON.
        if(TextUtils.isEmpty(titleEdit.getText())){
            titleEdit.setError(context.getString(R.string.error_field_required));
            Toast.makeText(context,context.getString(R.string.error_field_required),Toast.LENGTH_LONG).show();
            return false;
        }


        // The reminder count is required only while repeat is checked.
        if(repeatCheck.isChecked()){
            if(TextUtils.isEmpty(remindereddittView.getText())){
                remindereddittView.setError(context.getString(R.string.error_field_required));
                Toast.makeText(context,context.getString(R.string.error_field_required),Toast.LENGTH_LONG).show();
                return false;
            }
        }

        return  true;

    }

    /**
     * Re-reads each party by the Id in dats and builds fresh Name and type fields. The Phone from
     * the input entry is kept, and ids whose lookup fails are skipped.
     */
    private JSONArray getContactFromCapsuleCrmByID(Context context, JSONArray dats) throws Exception {
        JSONArray contacts = new JSONArray();
        int contactCount = dats.length();
        if (contactCount != 0) {
            for (int i = 0; i < contactCount; i++) {
                JSONObject partyRecord = capsuleGetID(context, dats.getJSONObject(i).getString("Id"));
                if (partyRecord == null) continue;
                JSONObject contactRecord = partyRecord.getJSONObject("party");

                String contactType= contactRecord.optString("type");
                JSONObject contact = new JSONObject();
                String contactName = "";
                String contactCrmType = "";
                if("organisation".equals(contactType)){
                    contactName = contactRecord.optString("name");
                    contactCrmType = "Company";
                }else{
                    contactName = (contactRecord.optString("firstName") + " " + contactRecord.optString("lastName")).trim();
                    contactCrmType = "Contacts";
                }

                contact.put("Name", contactName);
                contact.put("Id", "" + contactRecord.getString("id"));
                contact.put("Phone", dats.getJSONObject(i).getString("Phone"));

                JSONObject attr = new JSONObject().put("type", contactCrmType);
                contact.put("attributes", attr);

                contacts.put(contacts.length(), contact);

            }
        }
        return ((contacts.length() > 0)?contacts:null);
    }

    /**
     * Fetches a single party by id; it returns the parsed body on 200 and null otherwise.
     */
    private JSONObject capsuleGetID(Context context, String dimID) throws Exception {
        String updParams = "parties/"+ dimID;
        Log.d(LOG_TAG, "capsuleGetID: "+dimID);

        JSONObject theObject = null;
        try {
            String[] results = crmRequest(context, 1, updParams, null,null,true);

            if ("200".equals(results[0])) {
                theObject = new JSONObject(results[1]);
                return theObject;

            }

        } catch (Exception e) {
            Log.e(LOG_TAG, "capsuleGetID E: "+e.getMessage());
        }
        return null;
    }

    /**
     * Fetches a single task by id; it returns the parsed body on 200 and null otherwise.
     */
    private JSONObject capsuleGetTaskID(Context context, String taskId) throws Exception {
        String updParams = "tasks/"+taskId;
        Log.d(LOG_TAG, "capsuleGetTaskID: "+taskId);

        JSONObject theObject = null;
        try {
            String[] results = crmRequest(context, 1, updParams, null,null,true);
            if ("200".equals(results[0])) {
                theObject = new JSONObject(results[1]);
                return theObject;

            }

        } catch (Exception e) {
            Log.e(LOG_TAG, "capsuleGetTaskID E: "+e.getMessage());
        }
        return null;
    }

    /**
     * Appends info to an existing task's detail text and saves it with request type 6. It returns
     * false when the task cannot be read or the update does not answer 200.
     */
    boolean updateDataAboutCallToCrmCapsule(Context context, String meetTaskID, String info) throws Exception {

        String taskBody = "";

        JSONObject taskRecord = capsuleGetTaskID(context,meetTaskID);
        if (taskRecord == null) return false;
        // optString yields an empty string when the task has no detail field.
        String description =  taskRecord.getJSONObject("task").optString("detail");

        if(description!="null") {
            // The existing detail and the new info are joined with a space, newline and space.
            taskBody = description+ " \n "+info;
        }else{
            taskBody = info;
        }

        JSONObject jo = new JSONObject();
        JSONObject jou = new JSONObject();
        // Only the detail field is sent, so the other task fields are not part of this request.
        jou.put("detail", taskBody);
        jo.put("task", jou);

        String updParams = "tasks/"+meetTaskID;

        Log.d(LOG_TAG, "updateDataAboutCall: "+jo.toString());
        int typeRequest = 6;

        String[] results = crmRequest(context, typeRequest, updParams, null,jo,true);
        if ( results != null && "200".equals(results[0]) ) return true;


        return false;
    }

    /**
     * These overrides only delegate to the base configuration storage.
     */
    @Override
    public void setValue(String key, long value) {
        super.setValue(key, value);
    }

    @Override
    public void setValue(String key, String value) {
        super.setValue(key, value);
    }

    @Override
    public JSONObject getItemConfigureJson(String tag) {
        return super.getItemConfigureJson(tag);
    }
}
