/*
 * Connects the app's call and contact features to the CRM's v3 REST API and supplies the settings
 * form for logging an extra call. Login posts the user's credentials and stores the returned user
 * id and auth key as one string, "<user_id> <auth_key>". Every later request goes through
 * requestToOnePageCrm, which checks the login flag, signs the request in reqToCrm, and on a 401
 * logs in again and retries once. Contact search and fetch by id turn each CRM contact into one
 * flat entry per phone number, with Id, Name, Phone and attributes.type. Call creation and update
 * post or put JSON to the calls endpoints, and the outcome is recorded through CallDetails.event
 * and ErrorLog.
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

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Formatter;
import java.util.Locale;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("ALL")
public class Onepage extends EntityBaseConfig implements IBaseConfig {
    private final static String TAG = "OnepageConfig";
    private final String LOG_TAG = "OnePage";
    /**
     * Base of every API URL; reqToCrm appends each relative path below, and the full URL, query
     * string included, is what gets hashed into the signature.
     */
    private final static String ONEPAGE_API_URL = "https://app.onepagecrm.com/api/v3/";
private final static String ONEPAGE_CONTACT_API_URL = "contacts.json";
    /**
     * Formatted with a call id, e.g. "calls/abc.json"; used to read a call and, with "?partial=1"
     * appended, to update it.
     */
    private final static String ONEPAGE_CALLS_API_URL = "calls/%s.json";
    private final static String ONEPAGE_STATUS_API_URL = "statuses.json";
    /**
     * The phone number is appended URL-encoded by searchOnepageByNameAndPhone.
     */
    private final static String ONEPAGE_CONTACT_SEARCH_API_URL = "contacts.json?search=";
    /**
     * The contact id goes between this and ONEPAGE_CALL_SUFIX_API_URL, giving
     * "calls.json?contact_id=<id>&partial=1".
     */
    private final static String ONEPAGE_CALL_CREATE_API_URL = "calls.json?contact_id=";
    private final static String ONEPAGE_CALL_SUFIX_API_URL = "&partial=1";
 /**
  * Indexed by the status spinner position saved in saveDataToJson; e.g. position 2 sends
  * call_result "no_answer". An index outside 0..3 throws inside createCallFromJson's try, so the
  * call is not sent.
  */
 final String[] statuses={"interested","not_interested","no_answer","left_message"};
 /**
  * Indexed by the saved reminder spinner position and sent as "via"; e.g. position 3 gives
  * "skype".
  */
 final String[] call_sources={"unknown","jabber","talkdesk","skype"};
    public Onepage(Context c) {
        super(c);
        // Only a default locale whose language is Japanese switches the form's date and time
        // patterns; every other locale keeps the base class formats.
        if ("ja".equalsIgnoreCase(Locale.getDefault().getLanguage())){
            setDateFormat("yyyy年 MM月 dd日");
            setTimeFormat("HH時 mm分");
        }
    }
    @Override
    public void correctSaveSet(Context context) {
        Utils.corectSaveSets(context);
    }

    @Override
    public String crmLogin(Context context, String opcrmUrl, String userName, String password, String opcrmKey) throws Exception {
        // opcrmUrl and opcrmKey are ignored; the login endpoint is always the fixed API base plus
        // "login.json".
        return onepageCrmLogin(context, userName, password);
    }

    @Override
    public String sendDataAboutCallToCrm(Context context, ContactInfo ci) throws Exception {
        // ci.crmId is used as the contact the new call is attached to.
        return createCall(context,ci.crmId,ci);
    }

    @Override
    public boolean sendDataToCrm(Context context, ContactInfo ci, JSONObject jo) throws Exception {

        // Cleared first so any error left afterwards belongs to this attempt.
        ErrorLog.clear();

        if (jo == null){
            Log.e(LOG_TAG,"sendDataToCrm: Empty JSON");
            ErrorLog.set(0, "Empty JSON","","");
            return false;
        }
        // typeDataSend only has to be present and non-empty; its value does not change which path
        // runs.
        String typeDataSend = jo.optString("typeDataSend");
        if (TextUtils.isEmpty(typeDataSend)){
            Log.e(LOG_TAG,"sendDataToCrm: Unkn TypeDataSend");
            ErrorLog.set(0, "Unkn TypeDataSend","","");
            return false;
        }

        return  createCallFromJson(context, ci,jo);
    }

    @Override
    public String createContactInCrm(Context context, ContactInfo ci) throws Exception {
        return onepageCreateContact(context, ci);
    }

    @Override
    public JSONArray searchObjectEvent(Context context, String number, boolean objectReq) throws Exception
    {
        return searchOnepageByNameAndPhone(context, number,objectReq);
    }

    @Override
    public JSONArray searchObjectID(Context context, JSONArray jsonArrayIDs) throws Exception
    {
        return getContactFromOnepageCrmById(context, jsonArrayIDs);
    }

    @Override
    public boolean updateDataAboutCallToCrm(Context context, String tasckID, String url) throws Exception {
        return updateDataAboutCallToOP(tasckID,url);
    }

    /**
     * Returns the 40-character uppercase hex SHA-1 of the UTF-8 bytes, or "" if the digest or
     * encoding is unavailable; calcOnePageSignature lowercases the result before use.
     */
    public String sha1(String s) {
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-1");
            md.reset();
            byte[] buffer = s.getBytes("UTF-8");
            md.update(buffer);
            byte[] digest = md.digest();

            String hexStr = "";
            for (int i = 0; i < digest.length; i++) {
                // Masking with 0xFF turns a negative byte such as -1 into 255, so each byte always
                // prints as exactly two hex digits.
                hexStr += String.format("%02X", 0xFF & digest[i]);
            }
            return hexStr;
        } catch (NoSuchAlgorithmException nsae) {
            Log.e(LOG_TAG,"sha1 NoSuchAlgorithmException " + nsae.getMessage());
        } catch (UnsupportedEncodingException ucee) {
            Log.e(LOG_TAG,"sha1 UnsupportedEncodingException " + ucee.getMessage());
        }
        return "";
    }

    /**
     * Lowercase hex of the bytes; for a Byte argument %x prints the unsigned value, so -1 becomes
     * "ff" and a 32-byte HMAC yields 64 characters.
     */
    public String byteToHex(final byte[] hash) {
        Formatter formatter = new Formatter();
        for (byte b : hash) {
            formatter.format("%02x", b);
        }
        String result = formatter.toString();
        formatter.close();
        return result;
    }

    /**
     * HMAC-SHA256 over the UTF-8 bytes of aData with the raw key bytes, returned as lowercase hex
     * via byteToHex.
     */
    private String makeHMACSHA256Signature(final byte[] aKey, final String aData) {
        byte[] lDataArray = aData.getBytes(Charset.forName("UTF-8"));
        SecretKeySpec keySpec = new SecretKeySpec(aKey, "HMACSHA256");
        Mac mac = null;
        try {
            mac = Mac.getInstance("HMACSHA256");
        } catch (NoSuchAlgorithmException e) {
            Log.e(LOG_TAG,"makeHMACSHA256Signature; E0: " + e.getMessage());
        }
        try {
            mac.init(keySpec);
        } catch (InvalidKeyException e) {
            Log.e(LOG_TAG,"makeHMACSHA256Signature; E1: " + e.getMessage());
        }
        return new String(byteToHex(mac.doFinal(lDataArray)));
    }

    /**
     * Builds "uid.ts.METHOD.sha1(url)" and, for POST or PUT with a non-null body, appends
     * ".sha1(body)"; aBodySHA1 holds the raw body and is hashed here. E.g. uid "u1", ts T, GET
     * gives "u1.T.GET.<40 hex>". The string is signed with the base64-decoded auth key, and "" is
     * returned if decoding fails.
     */
    private String calcOnePageSignature(final String aURI,
                                        final String aUid, final String aAccessKeyBase64,
                                        String aBodySHA1, final String aMethod, final int anUnixTS) {
        final byte[] lKey;
        try {
            byte[] lAccessKeyBase64UTF8 = aAccessKeyBase64.getBytes("UTF-8");
            lKey = Base64.decode(lAccessKeyBase64UTF8, Base64.DEFAULT);
        } catch (IOException e) {
            Log.e(LOG_TAG,"calcOnePageSignature; IOE: "+e.getMessage());
            return "";
        } catch (Exception e) {
            Log.e(LOG_TAG,"calcOnePageSignature; E0: "+e.getMessage());
            return "";
        }

        String lUriSHA1 = sha1(aURI).toLowerCase();
        String lStrToSign = aUid + "." + anUnixTS + "." + aMethod.toUpperCase() + "." + lUriSHA1;
        // The comparison is case-sensitive, so only the exact "POST" and "PUT" that reqToCrm
        // produces add a body hash. A POST with no JSON still arrives with body "" and therefore
        // appends the hash of the empty string.
        if("POST".equals(aMethod)|| "PUT".equals(aMethod)){
            if (aBodySHA1 != null) {
                aBodySHA1 = sha1(aBodySHA1).toLowerCase();
                lStrToSign +=	"."+aBodySHA1;
            }
        }
        return makeHMACSHA256Signature(lKey, lStrToSign).toLowerCase();
    }


    /**
     * Returns null without a network call when the app is not marked as logged in. On a 401 it
     * logs in again, which stores a fresh key, and returns the second response as it is, even if
     * that is another 401. If the login fails it clears the login flag and returns null.
     */
    private String[] requestToOnePageCrm(Context context, int reqType, String url, JSONObject jsonObject) throws Exception
    {
        if (!CrmData.isLogged()) // проверяем залогинен ли клиент
            return null;

        String resp[] = reqToCrm(context, reqType, url, jsonObject);
        if (resp != null && "401".equals(resp[0])){// invalid auth: log in again and retry
            String key = onepageCrmLogin(context, CrmData.getCrmUserName(), CrmData.getCrmPassword());
            if (TextUtils.isEmpty(key)) {
                Log.e(LOG_TAG, "requestToOnePageCrm apiKey Error");
                CrmData.setLogged(false);
                return null;
            }
            return reqToCrm(context, reqType, url, jsonObject);
        }
      return resp;
    }
    /**
     * Returns {status code as text, response body}, or null if no key can be obtained or the
     * request throws. An empty stored key triggers a login first. reqType 1 signs as GET, 6 as
     * PUT, and any other value as POST, and the same reqType is passed to RestClient.execute.
     */
    private String[] reqToCrm(Context context, int reqType, String url, JSONObject jsonObject) throws Exception
    {
        String apiKey = CrmData.getCrmKey();
        if (TextUtils.isEmpty(apiKey))
            apiKey = onepageCrmLogin(context, CrmData.getCrmUserName(), CrmData.getCrmPassword());
        if (TextUtils.isEmpty(apiKey)) {
            Log.e(LOG_TAG, "reqToCrm apiKey Error");
            CrmData.setLogged(false);
            return null;
        }
        // Unix time in seconds; the same value must go into the signature and the X-OnePageCRM-TS
        // header, because it is part of the signed string.
        int time=(int)(System.currentTimeMillis()/1000);

        // stored key is "<user_id> <auth_key>"
        String []auth=apiKey.split(" ");
        // auth[0] is the user id and auth[1] the base64 auth key, matching the "<user_id>
        // <auth_key>" form that onepageCrmLogin stores.
        String finalAPI_URL= ONEPAGE_API_URL+url;

        Log.d(LOG_TAG, "reqToCrm url: " + url);
        RestClient restClient = new RestClient(finalAPI_URL);
        String json = "";
        // Without a JSON body the empty string is signed, so the signature and the sent body stay
        // consistent.
        if (jsonObject != null)
        {
            json = jsonObject.toString();
            restClient.setJSON(jsonObject);
            Log.d(LOG_TAG,"reqToCrm jo: " + json);
        }

        String reqRestType="POST";
        switch (reqType){
            case 1:
                reqRestType="GET";
                break;
            case 6:
                reqRestType="PUT";
                break;
        }
        String key= calcOnePageSignature(finalAPI_URL,auth[0],auth[1],json,reqRestType,time);
        restClient.addHeader("Content-Type", "application/json;charset=UTF-8");
        restClient.addHeader("X-OnePageCRM-UID",auth[0]);
        restClient.addHeader("X-OnePageCRM-TS", ""+time);
        restClient.addHeader("X-OnePageCRM-Auth", key);
        try {
            restClient.execute(reqType);
            String outToReturn = restClient.getResponse();
            int cod=restClient.getResponseCode();
            Log.d(LOG_TAG,"reqToCrm code: " + cod+"; resp: " + outToReturn);
            String[] resp={cod+"",outToReturn};
            return resp;
        }
        catch (Exception e) {
            Log.e(LOG_TAG,"reqToCrm E: " + e.getMessage());
        }
        return null;
    }
    /**
     * Posts login and password as JSON (execute type 3). Only a 201 whose data object has a
     * non-empty auth_key and user_id succeeds: both are saved through CrmData.saveCrmAccountInfo,
     * and "<user_id> <auth_key>" is returned. Every other outcome returns "".
     */
    public String onepageCrmLogin(Context context, String emailString, String password)
    {
        RestClient restClient = new RestClient(getOnePageCrmApiUrl1()+"login.json");
        restClient.addHeader("Content-Type", "application/json");
        restClient.addHeader("Accept", "application/json");

        JSONObject jo = new JSONObject();
        try {
            jo.put("login", emailString);
            jo.put("password", password);

            restClient.setJSON(jo);
            restClient.execute(3);
        } catch (Exception e) {
            Log.e(LOG_TAG, "crmLogin E0: " + e.getMessage());
            ErrorLog.set(0, context.getString(R.string.unknown_error),e.getMessage());
            return "";
        }
        String outToReturn = restClient.getResponse();
        Log.d(LOG_TAG, String.format("crmLogin cod:%d resp: %s",restClient.getResponseCode(),Utils.subStr(outToReturn, 500,true)));
        if (restClient.getResponseCode() == 201)
        {
            try
            {
                JSONObject js=new JSONObject(outToReturn);

                js=js.optJSONObject("data");
                if (js==null)
                    return "";
                String api_key = js.optString("auth_key").trim();
                String user_id = js.optString("user_id").trim();
                if (TextUtils.isEmpty(api_key)||TextUtils.isEmpty(user_id))
                    return "";
                // Saving here is what lets requestToOnePageCrm's retry pick up the new key,
                // because reqToCrm reads it back from CrmData.
                CrmData.saveCrmAccountInfo(getOnePageCrmApiUrl1()+"login.json", emailString, password,user_id+" "+api_key,"",false);
                api_key=user_id+" "+api_key;
                Log.he(LOG_TAG, "crmLogin: " + user_id);
                return api_key;
            } catch (Exception e) {
                Log.e(LOG_TAG, "crmLogin obtain api key E:  " + e.getMessage());
            }
        }
        else
        {
            try
            {
                // On a non-201 response, the body's status and error_message go to ErrorLog; if
                // status is not a number, parseInt throws and no error is recorded.
                JSONObject joError = new JSONObject(outToReturn);
                String error_message = joError.optString("error_message");
                String status = joError.optString("status");

                int err = Integer.parseInt(status);
                if (!TextUtils.isEmpty(error_message))
                    ErrorLog.set(err,error_message, "");
                return "";
            } catch (Exception e) {
                Log.e(LOG_TAG, "crmLogin E: " + e.getMessage());
                return "";
            }
        }
        return "";
    }
    /**
     * Fetches all statuses and returns the id of the first whose status text equals name, ignoring
     * case, or "" if none matches or anything fails. E.g. name "general" matches "General".
     */
    private String getOnepageStatus(Context context, String name) {
        String status = "";
        try {
            Log.d(LOG_TAG, "getStatus");
            String[] resp = requestToOnePageCrm(context, 1, ONEPAGE_STATUS_API_URL , null);


            JSONObject jarray = new JSONObject(resp[1]);
            JSONArray status_array=jarray.getJSONArray("data");

            for (int i = 0; i < status_array.length(); i++) {
                JSONObject status_obj=status_array.getJSONObject(i).getJSONObject("status");
                String n=status_obj.getString("status");
                if(n.equalsIgnoreCase( name)) {
                    status = status_obj.getString("id");
                    break;
                }
            }
        } catch (Exception e) {
            Log.e(LOG_TAG, "getStatus E: " + e.getMessage());
            ErrorLog.set(0, context.getString(R.string.unknown_error),e.getMessage());
        }
        return status;

    }

    /**
     * Searches by the number first. If an entry's Phone equals ci.number exactly (ignoring case),
     * it records a number_exist message and returns that contact as {"name","id"} instead of
     * creating one. A search exception returns null, and a non-200 search returns "". On a 201
     * create it returns {"name","id"} of the new contact; on other failures it returns "" after
     * logging a -1 cr_contact event.
     */
    private String onepageCreateContact(Context context,ContactInfo ci) {
            JSONArray objects=null;
            try{
                objects =searchOnepageByNameAndPhone(context, ci.number,false);
            }catch (Exception e){
                Log.e(LOG_TAG, "crContact E1: " + e.getMessage());
                return null;
            }
            if (objects == null)
                return "";
            for (int i=0;i<objects.length();i++) {
                JSONObject jsonObject = null;
                try{
                    jsonObject = objects.getJSONObject(i);
                }catch (Exception e){
                    Log.e(LOG_TAG, "crContact E2: " + e.getMessage());
                }
                try {
                    if ((jsonObject.getString("Phone")).equalsIgnoreCase(ci.number)) {
                        ErrorLog.set(0, context.getString(R.string.number_exist),"");
                        Log.d(LOG_TAG, "crContact same contact entered ");

                        try {
                            return new JSONObject().put("name", jsonObject.getString("Name")).put("id", jsonObject.getString("Id")).toString();
                        }catch (Exception e){
                            Log.e(LOG_TAG, "crContact E4: " + e.getMessage());
                        }

                    }
                }catch (Exception e){
                    Log.e(LOG_TAG, "crContact E3: " + e.getMessage());
                }
            }

            JSONObject joContact = new JSONObject();

            // Only accountType 1 sends a status_id, which is looked up by name as "general"; if
            // the lookup fails, "" is sent.
            if(ci.accountType==1){
                try {
                    String status = getOnepageStatus(context, "general");
                    joContact.put("status_id", status);

                } catch (JSONException e) {
                    Log.e(LOG_TAG, "crContact E5: " + e.getMessage());
                }

            }
            try {
                String last_name = ci.lastName.trim();
                String first_name = ci.firstName.trim();

                // A lone first name is moved into last_name; e.g. first "Ann", last "" is sent as
                // first "" and last "Ann".
                if(TextUtils.isEmpty(last_name)) {
                    last_name=first_name;
                    first_name="";
                }
                // At least a last name (after the move above) or a company is required, otherwise
                // nothing is sent.
                if(TextUtils.isEmpty(last_name) && TextUtils.isEmpty(ci.company)){
                    ErrorLog.set(0, Utils.getLastNameRequied(),"");
                    Log.e(LOG_TAG, "CrContact L_NAME empty" );
                    return "";
                }

                joContact.put("first_name",first_name);
                joContact.put("last_name", last_name);
                joContact.put("company_name",ci.company);
                joContact.put("background",ci.description);


                JSONObject joPhone=new JSONObject();
                joPhone.put("value",ci.number);
                JSONArray phones=new JSONArray().put(joPhone);
                joContact.put("phones",phones);




                String[] resp = new String[0];
                try{
                    Log.d(LOG_TAG, "crContact" );
                    resp = requestToOnePageCrm(context, 3,ONEPAGE_CONTACT_API_URL,joContact);
                } catch (Exception e) {
                    Log.e(LOG_TAG,"crContact E6:" +e.getMessage());

                }
                if ( "201".equals(resp[0])) {

                    JSONObject contact = new JSONObject(resp[1]).getJSONObject("data").getJSONObject("contact");
                    JSONObject jo=new JSONObject();

                    String id=contact.getString("id");
                    // The display name is "first last" trimmed, falling back to company_name when
                    // both are blank; the same rule is used for search and fetch results.
                    String name=(contact.getString("first_name")+" "+contact.getString("last_name")).trim();
                    if(TextUtils.isEmpty(name))
                        name=contact.getString("company_name");

                    jo.put("name", name);
                    jo.put("id", id);
                    // The event stores the request body sent and the new id, so the call history
                    // can be tied to the created contact.
                    CallDetails.event(ci.callHistoryId, "cr_contact", 1, joContact.toString(), id);
                    return jo.toString();
                }
                else {
                    JSONObject joError=new JSONObject(resp[1]);
                    int status=Integer.parseInt(resp[0]);
                    String error_message=joError.optString("error_message");
                    ErrorLog.set(status, error_message,"");
                }

        }catch (Exception e){
            Log.e(LOG_TAG, "crContact E:" +e.getMessage());
        }
        CallDetails.event(ci.callHistoryId, "cr_contact", -1, joContact.toString(), "");

        return "";
    }

    /**
     * GETs a contact search for the number. On 200, each contact yields one entry per phone,
     * sharing Id, Name and attributes.type ("Leads" when status is "lead", else "Contacts") but
     * each with its own Phone. A contact with two phones gives two entries, and one with none
     * gives none. Any non-200 returns null.
     */
    private JSONArray searchOnepageByNameAndPhone(Context context,String number, boolean objectSearch) throws Exception{
        Log.d(LOG_TAG, "searchByNameAndPhone" );

        String[] resp = requestToOnePageCrm(context, 1, ONEPAGE_CONTACT_SEARCH_API_URL+URLEncoder.encode(number, "UTF-8"), null);
        JSONArray arrayObjects=new JSONArray();
        if ( "200".equals(resp[0])) {
            JSONObject jarray = new JSONObject(resp[1]);
            JSONArray contacts = jarray.getJSONObject("data").getJSONArray("contacts");

            for (int i=0;i<contacts.length();i++){
                JSONObject contact=contacts.getJSONObject(i).getJSONObject("contact");
                JSONObject jo=new JSONObject();
                jo.put("Id",contact.getString("id"));
                String name=(contact.getString("first_name")+" "+contact.getString("last_name")).trim();
                if(TextUtils.isEmpty(name))
                    name=contact.getString("company_name");
                jo.put("Name", name);

                String type="Contacts";
                if(contact.getString("status").equalsIgnoreCase("lead"))
                    type="Leads";

                jo.put("attributes",new JSONObject().put("type",type));
                JSONArray phones=contact.getJSONArray("phones");
                for(int j=0;j<phones.length();j++) {
                    // Copying through toString gives every phone entry its own object, so adding
                    // Phone does not change the entries already put in the array.
                    JSONObject joPhoneEntry=new JSONObject(jo.toString());
                    joPhoneEntry.put("Phone",phones.getJSONObject(j).getString("value"));
                    arrayObjects.put(arrayObjects.length(), joPhoneEntry);
                }



            }
            return arrayObjects;
        }
        else {
            return null;
        }

    }
    /**
     * GETs calls/<id>.json and returns the whole parsed response, or null if the request or
     * parsing fails. context is the field inherited from the base class.
     */
    public JSONObject getTask(String taskID){
        JSONObject taskObject=null;
        try {

            Log.d(LOG_TAG, "getTask: " + taskID);
            String[] resp = requestToOnePageCrm(context, 1, String.format(ONEPAGE_CALLS_API_URL,taskID), null);

            taskObject = new JSONObject(resp[1]);
        }catch (Exception e){
            Log.e(LOG_TAG,"getTask E:"+e.getMessage());
        }
        return taskObject;
    }
    /**
     * Reads the call, then PUTs it with partial=1, appending audioLink after a space to both
     * recording_link and text. E.g. text "Met" plus link "L" gives "Met L", and an empty text
     * gives "L" after trim. Returns false only when the call cannot be read; the PUT's response is
     * not checked.
     */
    public boolean updateDataAboutCallToOP(String taskId, String audioLink) throws Exception {
        JSONObject fullTaskObject=getTask(taskId);
        Log.d(LOG_TAG, "updateDataAboutCallToOP found: " +fullTaskObject );
        if(fullTaskObject==null) {
            return false;
        }
        JSONObject taskObject = fullTaskObject.getJSONObject("data").getJSONObject("call");
        JSONObject jo = new JSONObject();
        String prevText = taskObject.optString("text", "");
        // A JSON null read with optString comes back as the text "null", so it is treated as no
        // previous text.
        if("null".equals(prevText))
            prevText="";
        String text = String.format("%s %s", prevText, audioLink).trim();
        jo.put("recording_link", taskObject.getString("recording_link") + " " + audioLink);
        jo.put("text", text);
        Log.d(LOG_TAG, "updateDataAboutCallToOP " );
        requestToOnePageCrm(context, 6,String.format(ONEPAGE_CALLS_API_URL+"?partial=1",taskId),jo);
        return true;
    }
    /**
     * Returns null when no CRM password is stored or the input is empty. Each element must have
     * both Id and Type, since these reads sit outside the try and a missing key throws
     * JSONException to the caller. Each contact then fetched with a 200 is flattened into one
     * entry per phone, as in searchOnepageByNameAndPhone; a failing id is logged and skipped. An
     * all-empty result returns null.
     */
    private JSONArray getContactFromOnepageCrmById(Context context,JSONArray array) throws JSONException {
        JSONArray resultArray = new JSONArray();
        if (TextUtils.isEmpty(CrmData.getCrmPassword()))
            return null;

        int mass_length =array.length();
        if (mass_length==0)
            return resultArray.length() > 0 ? resultArray : null;
        // Each id is fetched; ids that fail or throw are skipped.
        for (int j=0; j<mass_length ; j++){
            String id =array.getJSONObject(j).getString("Id");
            array.getJSONObject(j).getString("Type");
            String url="contacts/"+id+".json";
            try {

                Log.d(LOG_TAG, "getContactById: " + id);
                String[] resp = requestToOnePageCrm(context, 1, url, null);

                if ( "200".equalsIgnoreCase(resp[0])) {
                    JSONObject jarray = new JSONObject(resp[1]);
                    JSONObject contact = jarray.getJSONObject("data").getJSONObject("contact");
                    JSONObject jo=new JSONObject();
                    jo.put("Id",contact.getString("id"));
                    String name=(contact.getString("first_name")+" "+contact.getString("last_name")).trim();
                    if(TextUtils.isEmpty(name))
                        name=contact.getString("company_name");
                    jo.put("Name", name);

                    String type="Contacts";
                    // optString here means a contact without status is typed "Contacts" rather
                    // than skipped.
                    if(contact.optString("status").equalsIgnoreCase("lead"))
                        type="Leads";

                    jo.put("attributes",new JSONObject().put("type",type));
                    JSONArray phones=contact.getJSONArray("phones");
                    for(int i=0;i<phones.length();i++) {
                        JSONObject joPhoneEntry=new JSONObject(jo.toString());
                        joPhoneEntry.put("Phone",phones.getJSONObject(i).getString("value"));
                        resultArray.put(resultArray.length(), joPhoneEntry);
                    }

                }

            } catch (Exception e) {
                Log.e(LOG_TAG,"getContactById E: " + e.getMessage());
            }
        }
        return resultArray.length()>0?resultArray:null;
    }


    /**
     * Posts a call for contactId with the description as text if present. A 200 or 201 returns the
     * id from data.call and logs a successful cr_call event. Otherwise it records error_message
     * from the body, logs a -1 event with the raw response (or "" when there was none), and
     * returns "".
     */
    private  String createCall(Context context,String contactId, ContactInfo ci) {

        String[] resp=null;
        JSONObject joCall = new JSONObject();
        try {
            if (!TextUtils.isEmpty(ci.description))
                joCall.put("text", ci.description);
            Log.d(LOG_TAG, "createCall" );
            String url=ONEPAGE_CALL_CREATE_API_URL+contactId+ONEPAGE_CALL_SUFIX_API_URL;
            resp = requestToOnePageCrm(context, 3,url,joCall);
            if ("200".equals(resp[0])||"201".equals(resp[0])) {


                JSONObject jobjectResult = new JSONObject(resp[1]);
                JSONObject data=jobjectResult.getJSONObject("data").getJSONObject("call");
                String id = data.getString("id");
                CallDetails.event( ci.callHistoryId,"cr_call",1, ci.number,id);
                return  id;
            }
                else
                {
                    JSONObject jo=new JSONObject(resp[1]);
                    ErrorLog.set(Integer.parseInt(resp[0]),jo.getString("error_message"),"");
                }
        } catch (Exception e) {
            Log.e(LOG_TAG, "createCall E: " + e.getMessage());
        }
        CallDetails.event( ci.callHistoryId,"cr_call",-1, ci.number,(resp!=null?resp[1]:""));

        return "";
    }

    /**
     * Reads the form values saved by saveDataToJson, each under "value": duedate, duetime, status
     * and reminder indexes, and title. It posts them as an extra call for ci.crmId and returns
     * true only on 200 or 201. Every path logs one cr_add_call event with the outcome and the body
     * built so far.
     */
    private boolean createCallFromJson(Context context, ContactInfo ci, JSONObject jo) {
        int callResult=-1;
        String contactId=ci.crmId;
        JSONObject joAdditionalCall = new JSONObject();
        boolean isOK = false;
         try{
             long date=Long.parseLong(jo.getJSONObject("duedate").getString("value"));
             int status_code=Integer.parseInt(jo.getJSONObject("status").getString("value"));
             joAdditionalCall.put("call_result",statuses[status_code]);
             int reminder_code=Integer.parseInt(jo.getJSONObject("reminder").getString("value"));
             joAdditionalCall.put("via",call_sources[reminder_code]);
             long time=Long.parseLong(jo.getJSONObject("duetime").getString("value"));
             long call_time=System.currentTimeMillis();

             // -1 marks an unset date or time; the unset one is replaced with the current time
             // before combining. E.g. date set, time -1 combines the date with now. When both are
             // -1, call_time_int is left out.
             if(date!=-1 && time!=-1){
                 call_time= dateTimeConvert(date, time);
             }else if(date==-1 && time!=-1){
                 date=System.currentTimeMillis();
                 call_time= dateTimeConvert(date,time);
             }
             else if(time==-1 && date!=-1){
                 time=System.currentTimeMillis();
                 call_time= dateTimeConvert(date,time);
             }
             String description=jo.getJSONObject("title").optString("value");
             if(!TextUtils.isEmpty(description))
                joAdditionalCall.put("text",description);
             if(date!=-1 || time!=-1) {
                 // The combined value is treated as milliseconds, like currentTimeMillis, and sent
                 // in seconds; e.g. 5000 becomes 5.
                 call_time=call_time/1000;
                 joAdditionalCall.put("call_time_int", call_time);
             }
             String resp[] = null;
             Log.d(LOG_TAG, "crAdditCall" );
             String url=ONEPAGE_CALL_CREATE_API_URL+contactId+ONEPAGE_CALL_SUFIX_API_URL;
             resp = requestToOnePageCrm(context, 3,url,joAdditionalCall);
             if ( "201".equals(resp[0])||"200".equals(resp[0])) {
                     callResult = 1;
                     isOK = true;
             }else {
                 jo = new JSONObject(resp[1]);
                 int status = Integer.parseInt(resp[0]);
                 ErrorLog.set(status,jo.getString("error_message"),"");
                 callResult = -1;
             }

         } catch (Exception e) {
            Log.e(LOG_TAG, "crAdditCall E:" +e.getMessage());
             callResult = -1;
         }
         CallDetails.event( ci.callHistoryId,"cr_add_call",callResult, ci.crmId, joAdditionalCall.toString());


        return isOK;
    }

    /**
     * When the stored date or time value is -1, it is seeded with the current time, so the form
     * opens on now instead of an empty field. The config keys come from the views' tags.
     */
    @Override
    public void afterConfigureInflateView() {
        TextView tvDate=(TextView)mainParentView.findViewById(R.id.set_date);
        String key=tvDate.getTag().toString();
        JSONObject json = getItemConfigureJson(key);
        try {
            long date = json.getLong("value");
            if(date==-1){
                setValue(key,System.currentTimeMillis());
            }

            TextView tvTime=(TextView)mainParentView.findViewById(R.id.set_time);
            key=tvTime.getTag().toString();
            json = getItemConfigureJson(key);
            long time = json.getLong("value");
            if(time==-1)
                 setValue(key,System.currentTimeMillis());



        }catch (Exception e){
            Log.e(LOG_TAG,"afterConfigureInflateView; E:"+e.getMessage());
        }
    }

    @Override
    public void configureView(View mainParentView) {
        super.configureView(mainParentView);
        TextUtils.isEmpty((String) mainParentView.getTag());
    }
    /**
     * Copies the spinner positions, which later index statuses and call_sources, and the title
     * into the config. It also copies duedate into viewDateText. The values are stored before
     * validation, so a rejected save still keeps them. An empty title shows a toast and a field
     * error and returns false.
     */
    @Override
    public boolean saveDataToJson()
    {
        String key=(String)mainParentView.getTag();
        getItemConfigureJson(key);
        EditText edTaskTitle=(EditText)mainParentView.findViewById(R.id.edTaskTitle);
        TextView tvDate=(TextView)mainParentView.findViewById(R.id.set_date);
        TextView tvTime=(TextView)mainParentView.findViewById(R.id.set_time);
        Spinner tvStatus=(Spinner)mainParentView.findViewById(R.id.spinnerStatus);
        Spinner tvReminder=(Spinner)mainParentView.findViewById(R.id.spinnerReminder);
        try
        {
            long date = getItemConfigureJson("duedate").getLong("value");
            setValue("viewDateText", date);
        } catch (Exception e) {
            Log.e(LOG_TAG,"saveDataToJson; E:"+e.getMessage());
        }
        setValue(tvStatus.getTag().toString(),tvStatus.getSelectedItemPosition());
        setValue(tvReminder.getTag().toString(),tvReminder.getSelectedItemPosition());
        setValue(edTaskTitle.getTag().toString(), edTaskTitle.getText().toString());
        if (TextUtils.isEmpty(edTaskTitle.getText())){
            Toast.makeText(context, context.getString(R.string.error_field_required), Toast.LENGTH_LONG).show();
            edTaskTitle.setFocusableInTouchMode(true);
            edTaskTitle.requestFocus();
            edTaskTitle.setError(context.getString(R.string.error_field_required));

            return false;
        }

        return true;
    }
    @Override
    public void setValue(String key, long val)
    {
        super.setValue(key, val);
    }
    @Override
    public void setValue(String key, String val)
    {
        super.setValue(key, val);
    }

    @Override
    public JSONObject getItemConfigureJson(String key)
    {
        return super.getItemConfigureJson(key);
    }

    @Override
    public int getInflateResourceId(String type)
    {
        // Every type inflates the same call form layout.
        return R.layout.activity_edit_task_onepage;
    }

  /**
   * Used to build the login URL and the account URL saved in onepageCrmLogin.
   */
  public String getOnePageCrmApiUrl1(){
        return ONEPAGE_API_URL;
  }
}
