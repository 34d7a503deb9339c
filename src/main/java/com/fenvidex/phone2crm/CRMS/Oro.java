/*
 * Connects the app to a CRM over its REST API. It logs a user in, looks up leads and contacts by
 * phone, name or ID, creates leads or contacts, and posts calls, tasks and calendar events built
 * from edit forms. Every request goes through requestToOroCrm, which signs it with a WSSE
 * UsernameToken header built from the user name and password and returns the status code and body
 * as a two-element array, or null when the transport fails. Most callers share one retry pattern:
 * up to MAX_ATTEMPT tries, a repeat on 401, ErrorLog entries for 404/405 and a final 401, and an
 * immediate stop on a null result. The "id:flag" string produced at login is stored through
 * CrmData and later split to fill owner fields and to choose between associations and contexts.
 * The form methods at the end fill defaults, toggle layouts and validate dates, keeping widget
 * values in the item configuration JSON that getCallFromJson, getTaskFromJson and getEventFromJson
 * later read.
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
import android.widget.Spinner;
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

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements the CRM configuration interface for one CRM. The overrides near the top only forward
 * to the helper methods below. EntityBaseConfig supplies the shared form state that the view
 * methods at the end use: typeDataSend, mainParentView, the context field and the item
 * configuration JSON.
 */
public class Oro extends EntityBaseConfig implements IBaseConfig {

    private static final String LOG_TAG = "Configure ORO";

    /**
     * Upper bound on tries in each request loop. With 3, a server that keeps answering 401 is
     * asked three times before the invalid-login error is recorded. A null transport result is
     * never retried.
     */
    private final static int MAX_ATTEMPT = 3;

    /**
     * Path appended by getOroCrmApiUrl when isNew is false. Login, creation, name search, lookups
     * by ID, calls and call updates use it.
     */
    public final String ORO_API_URL = "api/rest/latest/";
    /**
     * Shorter path chosen when isNew is true. In this class only the phone filters for leads and
     * contacts and sendTaskToOroCrm use it.
     */
    public final String ORO_API_URL_NEW = "api/";
    public static final String VTIGER_CRM_URL = "webservice.php";

    public Oro(Context code) {
        super(code);
    }

    /**
     * Function for a final clear saves sets(filters) selected by user
     **/
    @Override
    public void correctSaveSet(Context context) {
        Utils.corectSaveSets(context);
    }

    @Override
    public String crmLogin(Context context, String crmUrl, String username,
                           String password, String userId) throws Exception {
        // The interface passes the URL before the credentials, while oroCrmLogin expects name,
        // password, then URL, so the arguments are reordered here. userId is not used. The result
        // is "id:flag" on success and an empty string otherwise.
        return oroCrmLogin(context, username, password, crmUrl);
    }

    @Override
    public String sendDataAboutCallToCrm(Context context, ContactInfo contactInfo) throws Exception {
        // Returns the id of the created call, or an empty string when the call could not be
        // stored.
        return sendCallToOroCrm(context, contactInfo);
    }

    @Override
    public boolean sendDataToCrm(Context context, ContactInfo contactInfo,
                                 JSONObject data) throws Exception {
        // init ErrorLog
        ErrorLog.clear();
        // A null payload is rejected before any request and logged with error code 0. ErrorLog was
        // cleared just above, so every entry from here on belongs to this send.
        if (data == null) {
            Log.e(LOG_TAG, "sendDataToCrm: Empty JSON");
            ErrorLog.set(0, "Empty JSON", "", "");
            return false;
        }

        // optString yields an empty string for a missing key, so a payload without typeDataSend is
        // caught by the emptiness check below.
        String typeDataSend = data.optString("typeDataSend");
        if (TextUtils.isEmpty(typeDataSend)) {
            Log.e(LOG_TAG, "sendDataToCrm: Unkn TypeDataSend");
            ErrorLog.set(0, "Unkn TypeDataSend", "", "");
            return false;
        }

        // All three known types take the same path. sendCallToOroCrm(context, contactInfo, data)
        // reads typeDataSend again to choose the payload and the endpoint. Any other non-empty
        // value falls out of the switch and returns false, with no request and no ErrorLog entry.
        switch (typeDataSend) {
            case "call":
                return sendCallToOroCrm(context, contactInfo, data);
            case "task":
                return sendCallToOroCrm(context, contactInfo, data);
            case "event":
                return sendCallToOroCrm(context, contactInfo, data);
        }

        return false;
    }

    @Override
    public String createContactInCrm(Context context, ContactInfo contactInfo) throws Exception {
        // Returns {"name":...,"id":...} as text when the CRM created the record, or an empty
        // string on any failure.
        return createContactInOroCrm(context, contactInfo);
    }

    @Override
    public JSONArray searchObjectEvent(Context context, String name, boolean orderby) throws Exception {
        JSONArray jsonArray;
        // When Utils.isDigitOnly accepts the query with every '+' removed, it is treated as a
        // phone number and searched among leads and contacts. Any other query goes to the name
        // search, which can return null.
        if (Utils.isDigitOnly(name.replace("+", ""))) {

            // 1st try search by lead's phone
            JSONArray resultLead = getContactFromOroCrmByPhoneInLead(context, name);
            // 2nd try search by contact's phone
            JSONArray resultContact = getContactFromOroCrmByPhoneInContact(context, name);
            // Leads come first in the merged array. Either phone search may return null, which
            // concatArray tolerates, so this branch never returns null.
            jsonArray = concatArray(resultLead, resultContact);
            Log.d(LOG_TAG, "jsonArray   " + jsonArray.toString());
        } else
            jsonArray = getContactFromOroCrmByName(context, name);

        // On the name branch this can be null, while the phone branch yields an array that may be
        // empty.
        return jsonArray;
    }

    @Override
    public JSONArray searchObjectID(Context context, JSONArray jsonArray) throws Exception {
        // Expects entries with "Id" and "Type" keys, as read by getContactFromOroCrmById. Returns
        // null when nothing was found.
        return getContactFromOroCrmById(context, jsonArray);
    }

    @Override
    public boolean updateDataAboutCallToCrm(Context context, String crmId, String dataToWrite) throws Exception {
        // Appends dataToWrite to the call's notes. The result is true only when the server answers
        // 204.
        return updateDataAboutCallById(context, crmId, dataToWrite);
    }

    ////////////////////////////////////////////////////////////////////////////

    private JSONArray concatArray(JSONArray resultLead, JSONArray resultContact) throws JSONException {
        // Copies the lead entries, then the contact entries, into a new array. A null input makes
        // length() throw, which the matching catch logs, so that side adds nothing. With both
        // inputs null the result is an empty array, never null.
        JSONArray sum = new JSONArray();
        try {
            if (resultLead.length() != 0) {
                for (int i = 0; i < resultLead.length(); i++) {
                    sum.put(resultLead.get(i));
                }
            }
        } catch (Exception e) {
            Log.e(LOG_TAG, "concatArray  lead E:" + e.getMessage());
        }

        try {
            if (resultContact.length() != 0) {
                for (int i = 0; i < resultContact.length(); i++) {
                    sum.put(resultContact.get(i));
                }
            }
        } catch (Exception e) {
            Log.e(LOG_TAG, "concatArray   contacts E:" + e.getMessage());
        }
        return sum;
    }


    /**
     * Authorization in the CRM.
     */
    public String oroCrmLogin(Context context, String name, String password, String urlCrm) throws Exception {
        // Looks up the user record at user/filter.json with the given credentials. On 200 it
        // builds "id:flag", saves it through CrmData and returns it. A 401 retries, 404/405 record
        // a host error, and any other code ends the loop. Every failure path returns an empty
        // string.
        Log.d(LOG_TAG, "oroCrmLogin;  " + urlCrm, 1);
        int iTryGetUserID = 0;
        String ret = "";
        String[] resultData = null;
        try {
            // send to CRM
            while (iTryGetUserID < MAX_ATTEMPT) {
                iTryGetUserID++;
                Log.d(LOG_TAG, "getUsetId; attempt log : " + iTryGetUserID, 1);
                String apiPath = getOroCrmApiUrl(urlCrm, false);
                String methodControle = "user/filter.json";
                // Parameters travel as "key:value" lines. requestToOroCrm splits them on the
                // newline and then on ':', so only the text before any ':' in the user name
                // reaches the request.
                String param = "username:" + name + "\n" + "_format:json";
                resultData = requestToOroCrm(context,
                        name, password, apiPath,
                        1, methodControle,
                        param, null);
                // A null result means the transport failed inside requestToOroCrm. It is not
                // retried and adds nothing to ErrorLog here.
                if (null == resultData) return "";
                if (resultData[0].equalsIgnoreCase("200")) {

                    JSONObject joContact = new JSONObject(resultData[1]);
                    Log.d(LOG_TAG, "getUsetId; SUCC: " + resultData[1], 1);
                    // get security keys
                    String seKeys = "";
                    // getJSONArray throws when "roles" is missing. The catch below then records
                    // the message, and the method returns an empty string.
                    JSONArray roles = joContact.getJSONArray("roles");
                    int len = roles.length();
                    if (len != 0) {
                        // Each role overwrites seKeys, so only the last entry decides the flag:
                        // "1" if its name contains ROLE_ADMINISTRATOR, otherwise "0". For example,
                        // roles [ROLE_USER, ROLE_ADMINISTRATOR] give "1". With an empty roles
                        // array the flag stays empty.
                        for (int l = 0; l < len; l++) {
                            JSONObject jo = roles.getJSONObject(l);
                            String nameselect = jo.getString("role");
                            if (nameselect.contains("ROLE_ADMINISTRATOR"))
                                seKeys = "1";
                            else
                                seKeys = "0";
                        }
                    }
                    // Saves the URL, the credentials and the "id:flag" string through CrmData. The
                    // payload builders below read a value of the same "id:flag" shape from
                    // CrmData.getCrmSecurityKey().
                    CrmData.saveCrmAccountInfo(urlCrm, name, password, "", joContact.getString("id") + ":" + seKeys, false);
                    return joContact.getString("id") + ":" + seKeys;
                } else if (resultData[0].equalsIgnoreCase("401")) {
                    // A 401 repeats the request. After MAX_ATTEMPT such answers the loop ends, and
                    // the check after it records the invalid-login message.
                    continue;
                } else if (resultData[0].equalsIgnoreCase("404") ||
                        resultData[0].equalsIgnoreCase("405")) {
                    ErrorLog.set(Integer.parseInt(resultData[0]),
                            "",
                            context.getString(R.string.unable_resolve_host),
                            "");
                }
                // Any other status, including 404/405 once logged, ends the attempts.
                break;
            }

            // Because the loop breaks on every code except 401, a 401 here means all attempts were
            // rejected.
            if (resultData[0].equalsIgnoreCase("401")) {
                // invalid login or password or api key
                ErrorLog.set(Integer.parseInt(resultData[0]),
                        "",
                        context.getString(R.string.invalid_login_or_api),
                        "");
            }

        } catch (Exception e) {
            Log.e(LOG_TAG, "oroCrmLogin; E: " + e.getMessage(), 1);
            ErrorLog.set(0, "", e.getMessage(), "");
        }
        return ret;
    }

    /**
     * Runs the same lookup and flag logic as oroCrmLogin but returns "id:flag" without saving
     * anything through CrmData. No context is passed in, so it uses the context field from the
     * base class.
     */
    private String getUsetId(String urlCrm, String name, String password) {
        int iTryGetUserID = 0;
        String ret = "";
        String[] resultData = null;
        try {
            // send to CRM
            while (iTryGetUserID < MAX_ATTEMPT) {
                iTryGetUserID++;
                Log.d(LOG_TAG, "getUsetId; attempt log : " + iTryGetUserID, 1);
                String apiPath = getOroCrmApiUrl(urlCrm, false);
                String methodControle = "user/filter.json";
                String param = "username:" + name + "\n" + "_format:json";
                resultData = requestToOroCrm(context,
                        name, password, apiPath,
                        1, methodControle,
                        param, null);
                if (null == resultData) return "";
                if (resultData[0].equalsIgnoreCase("200")) {

                    JSONObject joContact = new JSONObject(resultData[1]);
                    Log.d(LOG_TAG, "getUsetId; SUCC: " + resultData[1], 1);
                    // get security keys
                    String seKeys = "";
                    JSONArray roles = joContact.getJSONArray("roles");
                    int len = roles.length();
                    if (len != 0) {
                        for (int l = 0; l < len; l++) {
                            JSONObject jo = roles.getJSONObject(l);
                            String nameselect = jo.getString("role");
                            if (nameselect.contains("ROLE_ADMINISTRATOR"))
                                seKeys = "1";
                            else
                                seKeys = "0";
                        }
                    }

                    return joContact.getString("id") + ":" + seKeys;
                } else if (resultData[0].equalsIgnoreCase("401")) {
                    continue;
                } else if (resultData[0].equalsIgnoreCase("404") ||
                        resultData[0].equalsIgnoreCase("405")) {
                    ErrorLog.set(Integer.parseInt(resultData[0]),
                            "",
                            context.getString(R.string.unable_resolve_host),
                            "");
                }
                break;
            }

            if (resultData[0].equalsIgnoreCase("401")) {
                // invalid login or password or api key
                ErrorLog.set(Integer.parseInt(resultData[0]),
                        "",
                        context.getString(R.string.invalid_login_or_api),
                        "");
            }

        } catch (Exception e) {
            Log.e(LOG_TAG, "getUsetId; E: " + e.getMessage(), 1);
            ErrorLog.set(0, "", e.getMessage(), "");
        }
        return ret;
    }

    /**
     * Builds len+2 random letters and keeps the first len. Each draw r in 0..25 is added to 'A'
     * when even and to 'a' when odd. So r=4 gives 'E' and r=3 gives 'd', and 13 letters of each
     * case can occur. requestToOroCrm uses the result as the WSSE nonce text.
     */
    public String randomLiteralStr(int len) {

        // SecureRandom is used so the nonce is hard to predict from earlier requests.
        Random random = new SecureRandom();

        String abc = "";
        for (int i = 0; i < (len + 2); i++) {
            long result = random.nextInt(26);
            char ch = 65;
            if (result % 2 == 1) ch = 97;
            abc += String.format("%s", (char) (ch + result));
        }

        return abc.substring(0, len);
    }

    /**
     * Formats the date in the default time zone with a numeric offset. It then turns "+hhmm" into
     * "+hh:mm" by inserting a colon before the last two characters, so +0300 becomes +03:00 and
     * -0500 becomes -05:00. requestToOroCrm signs the result as the WSSE Created value.
     */
    public String getW3CDTFDate(Date date) {
        SimpleDateFormat isoFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
        SimpleDateFormat format1 = new SimpleDateFormat("EEE, d MMM yyyy HH:mm:ss Z");
        SimpleDateFormat format2 = new SimpleDateFormat("EEE, d MMM yyyy HH:mm:ss Z", Locale.ENGLISH);

        SimpleDateFormat format3 = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.US);
        String resS = format3.format(date);
        // The last two characters are always the offset minutes, because the pattern ends with Z
        // and the Locale.US formatter produces a four-digit offset.
        resS = resS.substring(0, resS.length() - 2) + ":" + resS.substring(resS.length() - 2);
        return resS;
    }

    /**
     * Returns the 20-byte SHA-1 digest of the UTF-8 bytes of text. It returns null when either the
     * algorithm or the encoding is unavailable.
     */
    public byte[] sha1ToByte(String text) {
        byte[] sha1hash = null;
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-1");
            md.reset();
            md.update(text.getBytes("UTF-8"));
            sha1hash = md.digest();
        } catch (NoSuchAlgorithmException e) {
            Log.e(LOG_TAG, "sha1 NoSuchAlgorithmException " + e.getMessage(), 1);
        } catch (UnsupportedEncodingException e) {
            Log.e(LOG_TAG, "sha1 UnsupportedEncodingException " + e.getMessage(), 1);
        }
        return sha1hash;
    }

    ///////////////////////////////////////////////////////////////////////////

    public String getOroCrmApiUrl(String url, boolean isNew) {
        // Adds a '/' to the base when it lacks one and then appends the API suffix. A base of
        // "host" becomes "host/api/rest/latest/", or "host/api/" with isNew. The trim is applied
        // only when the slash is added, and a null url throws.
        String correctUrl = url;
        if (!correctUrl.trim().endsWith("/"))
            correctUrl = correctUrl.trim() + "/";
        if (!isNew) return correctUrl + ORO_API_URL;
        return correctUrl + ORO_API_URL_NEW;
    }

    public String[] requestToOroCrm(Context context,
                                    String login, String password, String host,
                                    int method, String url, String param,
                                    JSONObject json) throws Exception {
        // Joins host and endpoint without a separator, so host must end with '/', as
        // getOroCrmApiUrl ensures.
        String realPath = host + url;
        Log.d(LOG_TAG, "requestToOroCrm; url: " + realPath, 5);
        // A fresh client per call, so headers and parameters never leak from one request into the
        // next.
        RestClient client = new RestClient(realPath);
        client.addHeader("Content-Type", "application/json;charset=UTF-8");
        client.addHeader("Accept", "application/json");
        // This fixed Authorization value only names the WSSE profile. The actual credentials
        // travel in the X-WSSE header built below.
        client.addHeader("Authorization", "WSSE profile=\"UsernameToken\"");

        // header x-wsse

        String user = login;
        String secret = password;

        // A 16-letter nonce. It goes raw into the digest input and Base64-encoded into the header.
        String nonceTx = randomLiteralStr(16);
        Calendar dataC;
        // Created comes from DateUtils.getAtomicTime when that succeeds and from the device clock
        // when it throws.
        try {
            dataC = DateUtils.getAtomicTime();
        } catch (Exception e) {
            Log.e(LOG_TAG, "requestToOroCrm; get atomic time E: "
                    + e.getMessage(), 5);
            dataC = Calendar.getInstance();
        }

        Date data = new Date(dataC.getTimeInMillis());
        String created = getW3CDTFDate(data);
        // PasswordDigest is Base64(SHA-1(nonce + created + password)), with the raw nonce text,
        // not its Base64 form, as the prefix. This is the standard WSSE UsernameToken order, so
        // the three parts must stay in this order and use the same Created text that goes into the
        // header.
        String line = nonceTx + created + secret;
        String line64 = Base64.encodeToString(sha1ToByte(line), Base64.NO_WRAP);
        Log.d(LOG_TAG, String.format("line  - %s ...", nonceTx + created), 5);
        // The header Nonce is the Base64 of the nonce text in the default charset. Every nonce
        // character is an ASCII letter, so these are the same bytes that were hashed as UTF-8
        // above.
        String nonce12 = Base64.encodeToString(nonceTx.getBytes(), Base64.NO_WRAP);
        String wsse = String.format("UsernameToken Username=\"%s\", "
                        + "PasswordDigest=\"%s\", "
                        + "Nonce=\"%s\",  "
                        + "Created=\"%s\"",
                user, line64, nonce12, created);
        client.addHeader("X-WSSE", wsse);
        Log.d(LOG_TAG, String.format("wsse - created %s", created), 5);
        // add url params
        if (!TextUtils.isEmpty(param)) {
            // split
            String[] params = null;
            // Parameter text is "key:value" pairs separated by newlines. Each pair is split on ':'
            // and only parts 0 and 1 are used, so text after a second ':' is dropped. A pair
            // without ':' throws ArrayIndexOutOfBoundsException out of this method, because it is
            // outside the try. For example, "search:Ann\n_format:json" adds search=Ann and
            // _format=json.
            params = param.split("\n");
            // A one-pair string splits into a single element and is handled directly, with the
            // same result the loop would give.
            if (params.length > 1) {
                for (String str : params) {
                    String[] keyVal = str.split(":");
                    client.addParam(keyVal[0], keyVal[1]);
                }
            } else {
                String[] keyVal = param.split(":");
                client.addParam(keyVal[0], keyVal[1]);
            }
        }

        // Only a non-null json becomes the body. A null from a failed payload builder produces a
        // request without a body.
        if (json != null) {
            client.setJSON(json);
            Log.d(LOG_TAG, "requestToOroCrm; json = " + json.toString(), 5);
        }

        // Any exception from execute or from reading the response is logged and turned into null.
        // Every caller in this class treats that as a final failure and does not retry.
        try {
            client.execute(method);
            // The response is read before the code. Both come from the same executed client, so
            // the order only affects the log line.
            String responseReq = client.getResponse();
            int errorCodeResp = client.getResponseCode();
            Log.d(LOG_TAG, "requestToOroCrm;  code: " +
                            errorCodeResp + ";  " + "response = "
                            + Utils.subStr(responseReq, 5550, true)
                    , 5);
            // Index 0 is the status code as text and index 1 the raw body. Callers compare index 0
            // with strings such as "200", "201" or "204".
            return new String[]{String.valueOf(errorCodeResp), responseReq};
        } catch (Exception e) {
            Log.e(LOG_TAG, "requestToOroCrm; E: " + e.getMessage(), 1);
            return null;
        }
    }

    /**
     * Builds one entry such as {"phone":"5551234","primary":true}, keyed by type. Returns null
     * only if put throws.
     */
    private JSONObject getSubJsonForOroCrm(String type, String number, boolean flag) {
        try {
            JSONObject result = new JSONObject();
            result.put(type, number);
            result.put("primary", flag);
            return result;
        } catch (Exception e) {
            Log.e(LOG_TAG, "getSubJsonForOroCrm; E:" + e.getMessage(), 1);
        }
        return null;
    }

    /**
     * Builds {"contact":{firstName, lastName, phones, owner, description}}. Returns null when any
     * step throws, for example when the owner id is not numeric, and createContactInOroCrm then
     * skips the request.
     */
    private JSONObject getContactJsonForOroCrm(ContactInfo contactInfo) {
        JSONArray phones = new JSONArray();
        JSONObject jsonItem;
        try {
            // Simple JSON
            jsonItem = new JSONObject();
            jsonItem.put("firstName", contactInfo.firstName);
            jsonItem.put("lastName", contactInfo.lastName);
            // The only phone sent is the call's number, marked primary.
            phones.put(getSubJsonForOroCrm("phone", contactInfo.number, true));
            String ownerID = "";

            String secKeys = CrmData.getCrmSecurityKey();
            if (!TextUtils.isEmpty(secKeys)) {
                // The stored key has the form "id:flag", as built by oroCrmLogin. Only the id is
                // used here, as the owner.
                String[] parts = secKeys.split(":");
                ownerID = parts[0];
                String flag = parts[1];
            }
            // With no stored key the owner field is left out. parseInt requires a numeric id and
            // otherwise throws into the catch, which returns null.
            if (!ownerID.isEmpty())
                jsonItem.put("owner", Integer.parseInt(ownerID));
            jsonItem.put("description", contactInfo.description);

            jsonItem.put("phones", phones);
            // contact
            JSONObject contacts = new JSONObject();
            contacts.put("contact", jsonItem);
            return contacts;
        } catch (Exception e) {
            Log.e(LOG_TAG, "getContactJsonForOroCrm; E:" + e.getMessage(), 1);
        }
        return null;
    }

    /**
     * Builds {"lead":{...}} with name, first and last name, company, notes, phones and owner. name
     * joins the two name parts with no space, so "Ann" and "Lee" give "AnnLee", while
     * createContactInOroCrm reports "Ann Lee". On an exception it returns whatever contacts holds,
     * which is null if the failure came before the wrapper was made.
     */
    private JSONObject getLeadJsonForOroCrm(ContactInfo contact) {
        JSONArray phones = new JSONArray();
        JSONObject contacts = null;
        try {
            JSONObject jsonItem = new JSONObject();
            JSONObject lead = new JSONObject();
            JSONObject status = new JSONObject();
            JSONObject source = new JSONObject();
            JSONObject type = new JSONObject();
            JSONObject owner = new JSONObject();
            phones.put(getSubJsonForOroCrm("phone", contact.number, true));
            jsonItem.put("name",((contact.firstName + contact.lastName)));
            jsonItem.put("firstName", (contact.firstName));
            jsonItem.put("lastName", (contact.lastName));
            jsonItem.put("phones", phones);
            jsonItem.put("companyName",(contact.company) );
            jsonItem.put("notes", contact.description);
            String ownerID = "";

            String secKeys = CrmData.getCrmSecurityKey();
            if (!TextUtils.isEmpty(secKeys)) {
                String[] parts = secKeys.split(":");
                ownerID = parts[0];
                String flag = parts[1];
            }
            if (!ownerID.isEmpty())
                jsonItem.put("owner", Integer.parseInt(ownerID));
            contacts = new JSONObject();
            contacts.put("lead", jsonItem);
            // Logs the full lead payload at info level, including the phone number and notes.
            Log.i(LOG_TAG, "getLeadJsonForOroCrm; json data " + contacts.toString(), 1);
            return contacts;
        } catch (Exception e) {
            Log.e(LOG_TAG, "getLeadJsonForOroCrm; E:" + e.getMessage(), 1);
        }
        return contacts;
    }

    /**
     * Searches the error JSON depth first for the first object with an "errors" array. It records
     * "KEY - first message" in ErrorLog, so {"lastName":{"errors":["blank"]}} gives "LASTNAME -
     * blank". Returns true once something was recorded and false for empty text or no match. A
     * non-object element inside an array makes getJSONObject throw, which ends the search with
     * false.
     */
    private boolean obtainErrorOraCrm(String jsonData) {
        // parse data
        if (TextUtils.isEmpty(jsonData)) return false;
        try {

            JSONObject jo_inside = new JSONObject(jsonData);

            // Key order follows the JSONObject's iteration order, which decides which field's
            // error is found first.
            Iterator<?> it = jo_inside.keys();

            while (it.hasNext()) {
                String keyStr = (String) it.next();
                JSONObject jo = jo_inside.optJSONObject(keyStr);
                if (jo != null) {
                    JSONArray errors = jo.optJSONArray("errors");
                    if (errors != null) {
                        // Only the first message of the first matching field is kept. The search
                        // stops here, so errors in other fields are not reported.
                        ErrorLog.set(0, keyStr.toUpperCase() + " - " + errors.get(0), "", "");
                        return true;
                    } else {
                        if (obtainErrorOraCrm(jo.toString())) {
                            return true;

                        }
                    }
                } else {
                    // Values that are neither objects nor arrays are skipped. Each array element
                    // is searched by parsing its text again.
                    JSONArray ja = jo_inside.optJSONArray(keyStr);
                    if (ja != null) {
                        for (int l = 0; l < ja.length(); l++) {
                            JSONObject joo = ja.getJSONObject(l);
                            if (joo != null)
                                if (obtainErrorOraCrm(joo.toString()))
                                    return true;

                        }
                    }
                }
            }

        } catch (Exception e) {
            Log.e(LOG_TAG, "obtainErrorOraCrm; E: " + e.getMessage(), 1);
        }
        return false;
    }

    public static int getRequestResult2(int a, int b){

        int f=a+b;

        return f;

    }

    /**
     * Sends contact to the CRM.
     *
     */
    public String createContactInOroCrm(Context context, ContactInfo contactInfo) throws Exception {
        try {
            Log.d(LOG_TAG, "sendToOroCrm; send to crm ", 1);
            String urlCommand = "contact";

            // check data
            String typeOfAccCont = "";
            // getAccountType comes from the base class. 0 selects a lead. Any other value, not
            // just 1, ends in the contact branch below, because typeOfAccCont then differs from
            // "Leads".
            int accountType = getAccountType(contactInfo);
            if (accountType == 0)
                typeOfAccCont = "Leads";
            else if (accountType == 1)
                typeOfAccCont = "Contacts";

            JSONObject joSend = null;
            if (typeOfAccCont.equalsIgnoreCase("Leads")) {
                // Leads and contacts differ in both the endpoint ("lead" or "contact") and the
                // payload wrapper.
                urlCommand = "lead";
                joSend = getLeadJsonForOroCrm(contactInfo);
            } else {
                joSend = getContactJsonForOroCrm(contactInfo);
            }

            if (null != joSend) {
                String[] resultData = null;
                // send to CRM
                int iTryGetUserID = 0;
                while (iTryGetUserID < MAX_ATTEMPT) {
                    try {
                        iTryGetUserID++;
                        Log.d(LOG_TAG, "sendToOroCrm; attempt log : " + iTryGetUserID, 1);
                        // Waits half a second before every attempt, including the first. Three 401
                        // answers therefore spend at least 1.5 seconds asleep on the calling
                        // thread.
                        Thread.sleep(500, 1);
                        // The URL and credentials are read from CrmData on each attempt, so this
                        // method needs a prior successful login to have stored them.
                        String apiPath = getOroCrmApiUrl(CrmData.getCrmUrl(), false);
                        String methodControle = urlCommand;
                        String param = "";
                        resultData = requestToOroCrm(context,
                                CrmData.getCrmUserName(), CrmData.getCrmPassword(), apiPath,
                                3, methodControle, param, joSend);
                        if (null == resultData) return "";
                        // Creation answers 201. The new id and the trimmed display name are
                        // returned as {"name":...,"id":...}. For firstName "Ann" and an empty
                        // lastName, "Ann " trims to "Ann".
                        if (resultData[0].equalsIgnoreCase("201")) {
                            // send OK
                            Log.d(LOG_TAG, "sendToOroCrm; SUCC: " + resultData[1], 1);
                            // A 201 body without "id" throws here. The inner catch records it and
                            // the method returns an empty string.
                            JSONObject joContact = new JSONObject(resultData[1]);
                            String nameS = contactInfo.firstName + " " + contactInfo.lastName;
                            nameS = nameS.trim();
                            JSONObject jsonResult = new JSONObject();
                            jsonResult.put("name", nameS);
                            jsonResult.put("id", joContact.getString("id"));
                            return jsonResult.toString();
                        } else if (resultData[0].equalsIgnoreCase("401")) {
                            continue;
                        } else if (resultData[0].equalsIgnoreCase("404") ||
                                resultData[0].equalsIgnoreCase("405")) {
                            ErrorLog.set(Integer.parseInt(resultData[0]),
                                    "",
                                    context.getString(R.string.unable_resolve_host),
                                    "");
                        }

                        // A 400 carries validation details under "errors", and obtainErrorOraCrm
                        // turns the first one into an ErrorLog entry. Any status other than 201 or
                        // 401 then ends the attempts, and the method returns an empty string.
                        if (resultData[0].equalsIgnoreCase("400")) {
                            String data = resultData[1];
                            if (!TextUtils.isEmpty(data)) {
                                JSONObject jsonResp = new JSONObject(data);
                                JSONObject joError = jsonResp.optJSONObject("errors");
                                if (joError != null)
                                    obtainErrorOraCrm(joError.toString());
                            }
                        }
                        break;
                    } catch (Exception e) {
                        Log.e(LOG_TAG, "sendToOroCrm; E: " + e.getMessage(), 1);
                        ErrorLog.set(0, "", e.getMessage(), "");
                        break;
                    }
                }
            }
        } catch (Exception e) {
            // The outer catch only logs and leaves ErrorLog unchanged. Every failure path ends
            // with an empty string.
            Log.e(LOG_TAG, "sendToOroCrm; E1:" + e.getMessage(), 1);
        }
        return "";
    }

    private JSONArray getContactFromOroCrmByName(Context context,
                                                 String namePhone) throws Exception {

        // The outer loop makes one pass per entry, but the type name is not part of the request:
        // each pass sends the same unified search. A second pass happens only after the first has
        // ended with three 401 answers.
        String[] exictingTypeIds = new String[]{"Leads", "Contacts"};
        String[] columns = new String[]{"name", "firstName", "lastName"};
        String[] orderBy = new String[]{"firstName", "lastName"};

        // A query that Utils.isDigitOnly accepts returns null at once. searchObjectEvent sends
        // such queries to the phone searches instead.
        if (Utils.isDigitOnly(namePhone.replace("+", "")))
            return null;

        JSONArray jsonArray = new JSONArray();
        JSONObject filterObj = new JSONObject();

        Log.d(LOG_TAG, "getContactFromOroCrmByNameAndPhone; filter json : " + filterObj.toString(), 1);

        for (int n = 0; n < exictingTypeIds.length; n++) {
            String[] resultData = new String[0];
            // send to CRM
            int iTryGetUserID = 0;
            try {
                while (iTryGetUserID < MAX_ATTEMPT) {
                    iTryGetUserID++;
                    Log.d(LOG_TAG, "getContactFromOroCrmByNameAndPhone; attempt log : " + iTryGetUserID, 1);
                    String apiPath = getOroCrmApiUrl(CrmData.getCrmUrl(), false);
                    String methodControle = "search.json";
                    // Sends search=<query> and _format=json to search.json. getRequestResult
                    // parses the reply into Name/Id/attributes.type entries with an empty Phone.
                    String param = "search" + ":" + namePhone + "\n" + "_format" + ":" + "json";

                    resultData = requestToOroCrm(context,
                            CrmData.getCrmUserName(), CrmData.getCrmPassword(), apiPath,
                            1, methodControle, param, null);
                    if (null == resultData) return null;
                    if (resultData[0].equalsIgnoreCase("200")) {
                        Log.d(LOG_TAG, "getContactFromOroCrmByNameAndPhone; SUCC: " + resultData[1], 1);

                        // A 200 answer returns at once, so the results come from one request.
                        // getRequestResult yields null when nothing matched.
                        return getRequestResult(resultData[1]);

                    } else if (resultData[0].equalsIgnoreCase("401")) {
                        continue;
                    } else if (resultData[0].equalsIgnoreCase("404") ||
                            resultData[0].equalsIgnoreCase("405")) {
                        ErrorLog.set(Integer.parseInt(resultData[0]),
                                "",
                                context.getString(R.string.unable_resolve_host),
                                "");
                    }
                    // Any code other than 200 or 401 ends the whole search with null. Only three
                    // 401 answers in a row reach the check below and the next pass.
                    return null;
                }

                if (resultData[0].equalsIgnoreCase("401")) {
                    // invalid login or password
                    ErrorLog.set(Integer.parseInt(resultData[0]),
                            "",
                            context.getString(R.string.invalid_login_or_api),
                            "");
                }
            } catch (Exception e) {
                Log.e(LOG_TAG, "getContactFromOroCrmByNameAndPhone; E: "
                        + e.getMessage(), 1);
                ErrorLog.set(0, "", e.getMessage(), "");
            }
        }

        // This method never adds anything to jsonArray, so falling through here returns null.
        if (jsonArray.length() > 0)
            return jsonArray;
        return null;
    }

    private JSONArray getContactFromOroCrmByPhoneInLead(Context context,
                                                        String namePhone) throws Exception {

        // get data from CRM
        JSONArray jsonArray = new JSONArray();
        JSONObject filterObj = new JSONObject();

        Log.d(LOG_TAG, "getContactFromOroCrmByPhoneInLead; filter json : " + filterObj.toString(), 1);
        String[] resultData = new String[0];
        // send to CRM
        int iTryGetUserID = 0;

        try {
            while (iTryGetUserID < MAX_ATTEMPT) {
                iTryGetUserID++;
                Log.d(LOG_TAG, "getContactFromOroCrmByPhoneInLead; attempt log : " + iTryGetUserID, 1);
                // Uses the shorter API path with filter[phones]=<number> on the leads collection.
                // The 200 body must be a JSON array, otherwise the JSONArray constructor throws,
                // and the catch below logs it and records ErrorLog code 0.
                String apiPath = getOroCrmApiUrl(CrmData.getCrmUrl(), true);
                String methodControle = "leads";
                String param = "filter[phones]" + ":" + namePhone;

                resultData = requestToOroCrm(context,
                        CrmData.getCrmUserName(), CrmData.getCrmPassword(), apiPath,
                        1, methodControle, param, null);
                if (null == resultData) return null;
                if (resultData[0].equalsIgnoreCase("200")) {
                    Log.d(LOG_TAG, "getContactFromOroCrmByPhoneInLead; SUCC: " + resultData[1], 1);

                    JSONArray phoneArray = new JSONArray(resultData[1]);
                    int lenPhones = phoneArray.length();

                    // Each lead record becomes a Name/Id/Phone entry tagged "Leads". The result is
                    // null when no record could be mapped.
                    return getRequestResultPhoneSearsh(resultData[1], namePhone, "Leads");
                } else if (resultData[0].equalsIgnoreCase("401")) {
                    continue;
                } else if (resultData[0].equalsIgnoreCase("404") ||
                        resultData[0].equalsIgnoreCase("405")) {
                    ErrorLog.set(Integer.parseInt(resultData[0]),
                            "",
                            context.getString(R.string.unable_resolve_host),
                            "");
                }
                // Every status except 200 and 401 returns null, after any 404/405 logging.
                return null;
            }

            if (resultData[0].equalsIgnoreCase("401")) {
                // invalid login or password
                ErrorLog.set(Integer.parseInt(resultData[0]),
                        "",
                        context.getString(R.string.invalid_login_or_api),
                        "");
            }
        } catch (Exception e) {
            Log.e(LOG_TAG, "getContactFromOroCrmByPhoneInLead; E: "
                    + e.getMessage(), 1);
            ErrorLog.set(0, "", e.getMessage(), "");
        }

        // jsonArray stays empty in this method, so reaching here after three 401 answers or an
        // exception returns null.
        if (jsonArray.length() > 0)
            return jsonArray;
        return null;
    }


    private JSONArray getContactFromOroCrmById(Context context,
                                               JSONArray namePhone) throws Exception {

        JSONArray jsonArray = new JSONArray();

        // Input entries look like {"Id":12,"Type":"0"}. Each id is fetched with its own request,
        // and found records are appended in input order. An empty input returns null without any
        // request.
        int idCount = namePhone.length();

        if (idCount != 0) {
            for (int a = 0; a < idCount; a++) {
                // getInt throws when "Id" is missing or not numeric. That exception leaves the
                // method, because it is outside the per-id try.
                int b = namePhone.getJSONObject(a).getInt("Id");
                String filedType = namePhone.getJSONObject(a).getString("Type");
                String typeOfAccCont = "";
                String nameTypeRes = "";
                // Type "0" maps to leads. Any other text, including "1" or "2", maps to contacts,
                // both for the returned type and for the endpoint below.
                if (!filedType.equalsIgnoreCase("0"))
                    typeOfAccCont = "Contacts";
                else
                    typeOfAccCont = "Leads";


                if (!filedType.equalsIgnoreCase("0"))
                    nameTypeRes = "contacts";
                else
                    nameTypeRes = "leads";

                Log.d(LOG_TAG, "getContactFromOroCrmById; filter type : " + filedType, 1);
                String[] resultData = null;
                // send to CRM
                int iTryGetUserID = 0;

                try {
                    while (iTryGetUserID < MAX_ATTEMPT) {
                        iTryGetUserID++;
                        Log.d(LOG_TAG, "getContactFromOroCrmById; attempt log : " + iTryGetUserID, 1);
                        String apiPath = getOroCrmApiUrl(CrmData.getCrmUrl(), false);
                        // For Type "0" and Id 12 the endpoint is "leads/12.json". The fields
                        // parameter asks only for phone, firstName and lastName.
                        String methodControle = nameTypeRes + "/" + b + ".json";
                        String param = "fields[" + nameTypeRes + "]" + ":" + "phone,firstName,lastName";

                        resultData = requestToOroCrm(context,
                                CrmData.getCrmUserName(), CrmData.getCrmPassword(), apiPath,
                                1, methodControle, param, null);
                        // A transport failure on any id returns null for the whole lookup, so
                        // records already collected for earlier ids are not returned.
                        if (null == resultData) return null;
                        if (resultData[0].equalsIgnoreCase("200")) {
                            Log.d(LOG_TAG, "getContactFromOroCrmById; SUCC: " + resultData[1], 1);

                            JSONObject ob = null;
                            String name = null;
                            String id_o = null;
                            String phone = null;
                            String phone_int = null;
                            try {
                                ob = new JSONObject(resultData[1]);
                                JSONObject ob_w = new JSONObject();
                                try {
                                    // Each field is guarded separately, so a missing name part
                                    // leaves Name out while Id, Phone and the type are still
                                    // recorded.
                                    name = ob.getString("firstName") + " " + ob.getString("lastName");
                                    ob_w.put("Name", name);
                                } catch (Exception e) {
                                    Log.e(LOG_TAG, "getRequestResult Name E: " + e.getMessage(), 5);
                                }

                                try {
                                    id_o = ob.getString("id");
                                    ob_w.put("Id", id_o);
                                } catch (Exception e) {
                                    Log.e(LOG_TAG, "getRequestResult Id E: " + e.getMessage(), 5);
                                }

                                // Phone resolution: phone_int starts as primaryPhone, or "" if
                                // that is missing. A non-empty phones array replaces it with the
                                // first entry's phone, and an empty array sets it to "". A missing
                                // phones key keeps primaryPhone. So phones [{"phone":"111"}] with
                                // primaryPhone "222" gives "111", and phones [] gives "".
                                try {
                                    phone_int = ob.getString("primaryPhone");
                                } catch (Exception e) {
                                    Log.e(LOG_TAG, "getRequestResult Phone E: " + e.getMessage(), 5);
                                    phone_int = "";
                                }
                                try {

                                    JSONArray ph = ob.getJSONArray("phones");
                                    int ln = ph.length();
                                    if (ln != 0) {
                                        JSONObject jo = ph.getJSONObject(0);
                                        phone = jo.getString("phone");
                                        phone_int = phone;
                                    } else {
                                        phone_int = "";
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }

                                // phone is still null only when the phones array was missing or
                                // its first entry had no phone. The primaryPhone-based value is
                                // then used.
                                if (null == phone) phone = phone_int;
                                ob_w.put("Phone", phone);
                                JSONObject ob_attrib = new JSONObject();

                                ob_attrib.put("type", typeOfAccCont);
                                ob_w.put("attributes", ob_attrib);

                                // Putting at index length() appends. The break then ends the
                                // retries for this id, so one record is stored per id.
                                jsonArray.put(jsonArray.length(), ob_w);

                                Log.d(LOG_TAG, "getRequestResult   RRRRRRRR: " + jsonArray.toString(), 5);

                                break;
                            } catch (JSONException e) {
                                Log.e(LOG_TAG, "getRequestResult E: " + e.getMessage(), 5);
                            }
                        }
                        // any other answer is retried
                        if (resultData[0].equalsIgnoreCase("404") ||
                                resultData[0].equalsIgnoreCase("405")) {
                            ErrorLog.set(Integer.parseInt(resultData[0]),
                                    "",
                                    context.getString(R.string.unable_resolve_host),
                                    "");
                        }
                    }

                    // After a success the last code is "200" and nothing is recorded. Otherwise
                    // only a final 401 adds the invalid-login message, and codes such as 500 end
                    // silently after three tries.
                    if (resultData[0].equalsIgnoreCase("401")) {
                        // invalid login or password
                        ErrorLog.set(Integer.parseInt(resultData[0]),
                                "",
                                context.getString(R.string.invalid_login_or_api),
                                "");
                    }
                } catch (Exception e) {
                    Log.e(LOG_TAG, "getContactFromOroCrmById; E: "
                            + e.getMessage(), 1);
                    ErrorLog.set(0, "", e.getMessage(), "");
                }
            }
        }

        if (jsonArray.length() > 0)
            return jsonArray;
        return null;
    }

    /**
     * Maps a single-record body
     * {"data":{"id","type","attributes":{firstName,lastName,primaryPhone}}} into a one-element
     * array of Name, Id, Phone and attributes.type. A type containing neither "lead" nor "contact"
     * gets no attributes. Any missing field ends the mapping, and the method returns null.
     */
    private JSONArray getRequestResultIdSearsh(String resultData) {
        JSONArray jo = new JSONArray();
        JSONObject joData;
        try {
            joData = new JSONObject(resultData);
        } catch (JSONException e) {
            Log.e(LOG_TAG, "getRequestResult E: " + e.getMessage(), 5);
            return null;
        }

        int iResult = joData.length();

        try {
            JSONObject data = joData.getJSONObject("data");
            JSONObject jObAttributes = data.getJSONObject("attributes");
            JSONObject joItem = new JSONObject();
            joItem.put("Name", jObAttributes.getString("firstName") + " " + jObAttributes.getString("lastName"));
            joItem.put("Id", data.getString("id"));
            joItem.put("Phone", jObAttributes.getString("primaryPhone"));

            // The "lead" test comes first, so a type naming both is tagged as Leads.
            if (data.getString("type").contains("lead")){
                JSONObject ob_attrib = new JSONObject();
                ob_attrib.put("type", "Leads");
                joItem.put("attributes", ob_attrib);
            }
            else if (data.getString("type").contains("contact")){
                JSONObject ob_attrib = new JSONObject();
                ob_attrib.put("type", "Contacts");
                joItem.put("attributes", ob_attrib);
            }

            jo.put(jo.length(), joItem);

        } catch (JSONException e) {
            Log.e(LOG_TAG, "getRequestResult E: " + e.getMessage(), 5);
        }

        if (jo.length() > 0) return jo;
        return null;
    }

    private JSONArray getContactFromOroCrmByPhoneInContact(Context context, String Phone) throws Exception {

        // get data from CRM
        JSONArray jsonArray = new JSONArray();
        JSONObject filterObj = new JSONObject();

        Log.d(LOG_TAG, "getContactFromOroCrmByPhoneInContact; filter json : " + filterObj.toString(), 1);
        String[] resultData = new String[0];
        // send to CRM
        int iTryGetUserID = 0;

        try {
            while (iTryGetUserID < MAX_ATTEMPT) {
                iTryGetUserID++;
                Log.d(LOG_TAG, "getContactFromOroCrmByPhoneInContact; attempt log : " + iTryGetUserID, 1);
                String apiPath = getOroCrmApiUrl(CrmData.getCrmUrl(), true);
                String methodControle = "contacts";
                // The same request as the lead search, sent to the contacts collection. Matches
                // are tagged "Contacts".
                String param = "filter[phones]" + ":" + Phone;

                resultData = requestToOroCrm(context,
                        CrmData.getCrmUserName(), CrmData.getCrmPassword(), apiPath,
                        1, methodControle, param, null);
                if (null == resultData) return null;
                if (resultData[0].equalsIgnoreCase("200")) {
                    Log.d(LOG_TAG, "getContactFromOroCrmByPhoneInContact; SUCC: " + resultData[1], 1);

                    JSONArray phoneArray = new JSONArray(resultData[1]);

                    // getRequestResultPhoneSearsh handles its own JSON errors, so this catch sees
                    // only other exceptions. After it, control falls to the return null below.
                    try {
                        int lenPhones = phoneArray.length();
                        return getRequestResultPhoneSearsh(resultData[1], Phone, "Contacts");
                    } catch (Exception e) {
                        Log.e(LOG_TAG, "getContactFromOroCrmByPhoneInContact  data.length() > 0==false  "
                                + e.getMessage(), 1);
                    }
                } else if (resultData[0].equalsIgnoreCase("401")) {
                    continue;
                } else if (resultData[0].equalsIgnoreCase("404") ||
                        resultData[0].equalsIgnoreCase("405")) {
                    ErrorLog.set(Integer.parseInt(resultData[0]),
                            "",
                            context.getString(R.string.unable_resolve_host),
                            "");
                }
                // Any status other than 200 or 401 returns null here, as does a 200 whose mapping
                // threw.
                return null;
            }

            if (resultData[0].equalsIgnoreCase("401")) {
                // invalid login or password
                ErrorLog.set(Integer.parseInt(resultData[0]),
                        "",
                        context.getString(R.string.invalid_login_or_api),
                        "");
            }
        } catch (Exception e) {
            Log.e(LOG_TAG, "getContactFromOroCrmByPhoneInContact; E: "
                    + e.getMessage(), 1);
            ErrorLog.set(0, "", e.getMessage(), "");
        }

        if (jsonArray.length() > 0)
            return jsonArray;
        return null;
    }

    /**
     * Get contacts from the search result
     */
    public static JSONArray getRequestResult(String resultData) {
        if (resultData == "[]") {return null;}
        JSONArray jo = new JSONArray();
        JSONObject joData;
        JSONObject res_data = null;
        try {
            joData = new JSONObject(resultData);
        } catch (JSONException e) {
            Log.e(LOG_TAG, "getRequestResult E: " + e.getMessage(), 5);
            return null;
        }

        try {

            // Expects {"records_count":n,"data":[...]}. Exactly the first n entries of data are
            // read. A count larger than the array makes getJSONObject throw, and the outer catch
            // keeps only the entries built so far.
            int iResult = joData.getInt("records_count");

            JSONArray data = joData.getJSONArray("data");

            for (int a = 0; a < iResult; a++) {
                res_data = data.getJSONObject(a);

                JSONObject jObAttributes = new JSONObject();
                // The record URL decides the type: containing "lead" gives Leads, otherwise
                // containing "contact" gives Contacts, and anything else is skipped. Lead is
                // tested first, so a URL with both words counts as a lead. Phone is left empty for
                // search hits.
                if (res_data.getString("record_url").contains("lead")){

                    try {
                        jObAttributes.put("Name", res_data.getString("record_string"));
                        jObAttributes.put("Id", res_data.getString("record_id"));
                        jObAttributes.put("Phone", "");
                        JSONObject ob_attrib = new JSONObject();
                        ob_attrib.put("type", "Leads");
                        jObAttributes.put("attributes", ob_attrib);

                        jo.put(jo.length(), jObAttributes);

                    } catch (JSONException e) {
                        Log.e(LOG_TAG, "getRequestResult E: " + e.getMessage(), 5);
                    }
                }
                else if (res_data.getString("record_url").contains("contact")){

                    try {
                        jObAttributes.put("Name", res_data.getString("record_string"));
                        jObAttributes.put("Id", res_data.getString("record_id"));
                        jObAttributes.put("Phone", "");
                        JSONObject ob_attrib = new JSONObject();
                        ob_attrib.put("type", "Contacts");
                        jObAttributes.put("attributes", ob_attrib);

                        jo.put(jo.length(), jObAttributes);

                    } catch (JSONException e) {
                        Log.e(LOG_TAG, "getRequestResult E: " + e.getMessage(), 5);
                    }
                }

            }

        } catch (JSONException e) {
            Log.e(LOG_TAG, "getRequestResult E: " + e.getMessage(), 5);
        }

        if (jo.length() > 0) return jo;
        return null;
    }


    public JSONArray getRequestResultPhoneSearsh(String resultData, String phone, String type) {
        JSONArray resultS = new JSONArray();
        List<String> phones = new ArrayList<String>();
        JSONArray joData;
        JSONObject res_data = null;
        try {
            // Maps each record of the JSON array to Name ("first last"), Id and Phone, and tags
            // every record with the given type. A missing required field ends the loop through the
            // outer catch, which keeps the records mapped before it.
            joData = new JSONArray(resultData);

            for (int a = 0; a < joData.length(); a++) {
                res_data = joData.getJSONObject(a);

                JSONObject jObAttributes = new JSONObject();

                jObAttributes.put("Name", res_data.getString("firstName") + " " + res_data.getString("lastName"));
                jObAttributes.put("Id", res_data.getString("id"));
                // primaryPhone is required. getString throws when it is missing, and the remaining
                // records are skipped.
                String Phone = res_data.getString("primaryPhone");

                try {
                    JSONArray phoneArr = res_data.getJSONArray("phones");
                    int lenPhones = phoneArr.length();

                    JSONObject ob = null;
                    for (int l = 0; l < lenPhones; l++) {
                        ob = phoneArr.getJSONObject(l);
                        String objects = ob.getString("phone");
                        phones.add(objects);
                    }

                    // Picks the last collected phone entry that contains the searched number as a
                    // substring. A search for "5551234" therefore picks "+1 5551234" over a
                    // primary "5550000". With no match, Phone stays primaryPhone.
                    for (int i = 0; i < phones.size(); i++) {

                        String lastPh = phones.get(i);
                        if (lastPh.contains(phone))
                            Phone = lastPh;

                    }
                } catch (Exception e) {
                    Log.e(LOG_TAG, "getRequestResultPhoneSearsh; E: " + e.getMessage(), 1);
                }

                // fall back to the primary phone
                if (!(TextUtils.isEmpty(Phone)))
                    jObAttributes.put("Phone", Phone);
                else
                    jObAttributes.put("Phone", res_data.getString("primaryPhone"));

                JSONObject ob_attrib = new JSONObject();

                ob_attrib.put("type", type);
                jObAttributes.put("attributes", ob_attrib);

                resultS.put(resultS.length(), jObAttributes);

                Log.d(LOG_TAG, "getRequestResultPhoneSearsh; SUCC: " + resultS.toString(), 1);
            }
        } catch (JSONException e) {
            Log.e(LOG_TAG, "getRequestResultPhoneSearsh E: " + type + " " + e.getMessage(), 5);
        }

        if (resultS.length() > 0)
            return resultS;

        return null;
    }

    /**
     * Sends call to the CRM
     *
     */
    private String sendCallToOroCrm(Context context, ContactInfo contactInfo) throws Exception {
        JSONObject jsonData = new JSONObject();
        Calendar calendar = java.util.Calendar.getInstance();
        long timeCallMillis = contactInfo.date;
        SimpleDateFormat dateFormatDFlt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        SimpleDateFormat dateFormat = new SimpleDateFormat("dd-MM-yyy");
        SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm:ss");
        SimpleDateFormat timeFormat2 = new SimpleDateFormat("HH:mm");
        dateFormatDFlt.setTimeZone(TimeZone.getTimeZone("UTC"));
        timeFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        timeFormat2.setTimeZone(TimeZone.getTimeZone("UTC"));

        // callDateTime is the call start in UTC with the space replaced by 'T'. It has the form
        // yyyy-MM-ddTHH:mm:ss and no zone suffix.
        String date = dateFormatDFlt.format(new Date(timeCallMillis)).replaceAll("[\\s]", "T");
        // The duration in seconds is formatted as a UTC clock time: 125 s becomes 125000 ms and
        // prints as "00:02:05". Values of 24 hours or more wrap, so 90000 s gives "01:00:00".
        String duration = timeFormat.format(new Date(contactInfo.duration * 1000L)).replaceAll("[\\s]", "T");

        String subject = getDataSendTitle(context, "Call", contactInfo);

        jsonData.put("subject", subject);
        jsonData.put("notes", contactInfo.description);
        jsonData.put("phoneNumber", contactInfo.number);
        jsonData.put("callDateTime", date);
        // A call logged this way is always marked completed and incoming, whatever contactInfo
        // holds.
        jsonData.put("callStatus", "completed");
        jsonData.put("direction", "incoming");
        jsonData.put("duration", duration);
        String ownerID = "";

        // Same "id:flag" split as in the builders above, but this one runs outside any try. A
        // stored key without a second part throws out of the method.
        String secKeys = CrmData.getCrmSecurityKey();
        if (!TextUtils.isEmpty(secKeys)) {
            String[] parts = secKeys.split(":");
            ownerID = parts[0];
            String flag = parts[1];
        }
        if (!ownerID.isEmpty())
            jsonData.put("owner", Integer.parseInt(ownerID));

        JSONObject callData = new JSONObject();

            // accountType 0 links the call to the lead entity and 1 to the contact entity, with
            // crmId as entityId. Any other type leaves an empty object in the associations array.
            if (contactInfo.accountType == 0) {
                // The doubled escapes in the Java literal become escaped backslashes in the JSON
                // text, so the parsed entityName holds single backslashes between its namespace
                // parts.
                String asso = String.format("{\"entityName\":\"Oro\\\\Bundle\\\\SalesBundle\\\\Entity\\\\Lead\"," +
                        "\"entityId\":\"%s\"," +
                        "\"type\":\"activity\"}",contactInfo.crmId);
                callData = new JSONObject(asso);
            }
            if (contactInfo.accountType == 1) {
                String asso = String.format("{\"entityName\":\"Oro\\\\Bundle\\\\Contact\\\\Bundle\\\\Entity\\\\Contact\"," +
                        "\"entityId\":\"%s\"," +
                        "\"type\":\"activity\"}",contactInfo.crmId);
                callData = new JSONObject(asso);
            }


        JSONArray ja = new JSONArray();
        ja.put(ja.length(), callData);
        jsonData.put("associations", ja);

        JSONObject callPath = new JSONObject();
        callPath.put("call", jsonData);
        Log.i(LOG_TAG,"sendCallToOroCrm; jsonData = " + jsonData.toString(),5);

        // all params ok
        try {
            String[] resultData = new String[0];
            // send to CRM
            int iTryGetUserID = 0;
            while (iTryGetUserID < MAX_ATTEMPT) {
                iTryGetUserID++;
                Log.d(LOG_TAG, "getContactFromOroCrmByNameAndPhone; attempt log : " + iTryGetUserID, 1);
                String apiPath = getOroCrmApiUrl(CrmData.getCrmUrl(), false);
                String methodControle = "calls";
                String param = "";
                resultData = requestToOroCrm(context,
                        CrmData.getCrmUserName(), CrmData.getCrmPassword(), apiPath,
                        3, methodControle, param, callPath);
                if (null == resultData) return "";
                // Success is 201 with the new call's id in the body. That id is returned, and
                // every other outcome returns an empty string.
                if (resultData[0].equalsIgnoreCase("201")) {
                    Log.d(LOG_TAG, "getContactFromOroCrmByNameAndPhone; SUCC: " + resultData[1], 1);

                    JSONObject joData = new JSONObject(resultData[1]);
                    return joData.getString("id");
                } else if (resultData[0].equalsIgnoreCase("401")) {
                    continue;
                } else if (resultData[0].equalsIgnoreCase("404") ||
                        resultData[0].equalsIgnoreCase("405")) {
                    ErrorLog.set(Integer.parseInt(resultData[0]),
                            "",
                            context.getString(R.string.unable_resolve_host),
                            "");
                }
                return "";
            }

            if (resultData[0].equalsIgnoreCase("401")) {
                // invalid login or password
                ErrorLog.set(Integer.parseInt(resultData[0]),
                        "",
                        context.getString(R.string.invalid_login_or_api),
                        "");
            }

        } catch (Exception e) {
            Log.e(LOG_TAG, "oroCrmLogin; E: " + e.getMessage(), 1);
            ErrorLog.set(0, "", e.getMessage(), "");
        }
        return "";

    }

    /**
     * Gets data about the call by ID from CRM
     */
    private JSONObject getDataAboutCallById(Context context, String crmId, String dataToWrite) throws Exception {
        Log.d(LOG_TAG, "getDataAboutCallById; START : ", 1);
        try {

            String[] resultData = new String[0];
            // send to CRM
            int iTryGetUserID = 0;
            while (iTryGetUserID < MAX_ATTEMPT) {
                iTryGetUserID++;
                Log.d(LOG_TAG, "getDataAboutCallById; attempt log : " + iTryGetUserID, 1);
                String apiPath = getOroCrmApiUrl(CrmData.getCrmUrl(), false);
                // crmId goes into the path as-is, so the GET reads calls/<crmId>.json on the
                // longer API path.
                String methodControle = "calls/" + crmId + ".json";
                String param = "_format:json";
                resultData = requestToOroCrm(context,
                        CrmData.getCrmUserName(), CrmData.getCrmPassword(), apiPath,
                        1, methodControle, param, null);
                if (null == resultData) return null;
                if (resultData[0].equalsIgnoreCase("200")) {
                    Log.d(LOG_TAG, "getDataAboutCallById; SUCC: " + resultData[1], 1);

                    // Builds the update body from the current notes, a newline and a space, then
                    // dataToWrite. Notes "Called" and "Follow up" give "Called\n Follow up". A
                    // missing notes key makes getString throw, which is recorded in ErrorLog and
                    // yields null.
                    JSONObject joData = new JSONObject(resultData[1]);
                    JSONObject joResult = new JSONObject();
                    String notes = joData.getString("notes");
                    joResult.put("notes", notes + "\n " + dataToWrite);
                    return joResult;
                } else if (resultData[0].equalsIgnoreCase("401")) {
                    continue;
                } else if (resultData[0].equalsIgnoreCase("404") ||
                        resultData[0].equalsIgnoreCase("405")) {
                    ErrorLog.set(Integer.parseInt(resultData[0]),
                            "",
                            context.getString(R.string.unable_resolve_host),
                            "");
                }
                return null;
            }

            if (resultData[0].equalsIgnoreCase("401")) {
                // invalid login or password
                ErrorLog.set(Integer.parseInt(resultData[0]),
                        "",
                        context.getString(R.string.invalid_login_or_api),
                        "");
            }

        } catch (Exception e) {
            Log.e(LOG_TAG, "getDataAboutCallById; E: " + e.getMessage(), 1);
            ErrorLog.set(0, "", e.getMessage(), "");
        }
        return null;
    }

    /**
     * Updates data about the call by ID in CRM
     *
     */
    private boolean updateDataAboutCallById(Context context, String crmId, String dataToWrite) throws Exception {
        // check
        String password = CrmData.getCrmPassword();
        Log.d(LOG_TAG, "updateDataAboutCallById; START : ", 1);
        // check
        if (TextUtils.isEmpty(password)) return false;
        // Reads the call first to build the appended notes. If that fails, joInfo is null and the
        // update below is sent without a body.
        JSONObject joInfo = getDataAboutCallById(context, crmId, dataToWrite);
        try {

            String[] resultData = new String[0];
            // send to CRM
            int iTryGetUserID = 0;
            while (iTryGetUserID < MAX_ATTEMPT) {
                iTryGetUserID++;
                Log.d(LOG_TAG, "updateDataAboutCallById; attempt log : " + iTryGetUserID, 1);
                String apiPath = getOroCrmApiUrl(CrmData.getCrmUrl(), false);
                String methodControle = "calls/" + crmId + ".json";
                String param = "_format:json";
                resultData = requestToOroCrm(context,
                        CrmData.getCrmUserName(), CrmData.getCrmPassword(), apiPath,
                        6, methodControle, param, joInfo); // PUT: a GET drops the body
                if (null == resultData) return false;
                // Only 204 counts as success. Any other code except 401 returns false, after any
                // 404/405 logging.
                if (resultData[0].equalsIgnoreCase("204")) {
                    Log.d(LOG_TAG, "4updateDataAboutCallById; SUCC: " + resultData[1], 1);
                    return true;
                } else if (resultData[0].equalsIgnoreCase("401")) {
                    continue;
                } else if (resultData[0].equalsIgnoreCase("404") ||
                        resultData[0].equalsIgnoreCase("405")) {
                    ErrorLog.set(Integer.parseInt(resultData[0]),
                            "",
                            context.getString(R.string.unable_resolve_host),
                            "");
                }
                return false;
            }

            if (resultData[0].equalsIgnoreCase("401")) {
                // invalid login or password
                ErrorLog.set(Integer.parseInt(resultData[0]),
                        "",
                        context.getString(R.string.invalid_login_or_api),
                        "");
            }

        } catch (Exception e) {
            Log.e(LOG_TAG, "updateDataAboutCallById; E: " + e.getMessage(), 1);
            ErrorLog.set(0, "", e.getMessage(), "");
        }
        return false;
    }

    private void editData(JSONObject jo) throws JSONException {
        JSONObject joError = jo.getJSONObject("errors");

        String inDex = joError.getString("errors");

        JSONArray arrError = jo.getJSONArray("");
    }

    /**
     * Sends call to the CRM whit settings
     *
     */
    private boolean sendCallToOroCrm(Context context, ContactInfo contactInfo,
                                     JSONObject jsonData) throws Exception {

        String urlCommand = "call";
        JSONObject jsonData2 = new JSONObject();
        Calendar calendar = java.util.Calendar.getInstance();
        // Chooses the payload builder and endpoint from typeDataSend. "call" posts
        // getCallFromJson's {"call":{...}} to "call", "task" posts getTaskFromJson's fields to
        // "task", and any other value posts getEventFromJson's fields to "calendarevents", all on
        // the longer API path.
        String typeDataSend = jsonData.optString("typeDataSend");
        JSONObject joInfo = new JSONObject();
        if (typeDataSend.equalsIgnoreCase("call"))
            joInfo=getCallFromJson( jsonData,  contactInfo);
        else if (typeDataSend.equalsIgnoreCase("task")){
            urlCommand = "task";
            joInfo=getTaskFromJson( jsonData,  contactInfo);}
        else{ urlCommand = "calendarevents";
            joInfo=getEventFromJson( jsonData,  contactInfo);}
        Log.i(LOG_TAG,"sendCallToOroCrm; jsonData = " + joInfo,5);
        // all params ok
        try {
            String[] resultData = new String[0];
            // send to CRM
            int iTryGetUserID = 0;
            while (iTryGetUserID < MAX_ATTEMPT) {
                iTryGetUserID++;
                Log.d(LOG_TAG, "getContactFromOroCrmByNameAndPhone; attempt log : " + iTryGetUserID, 1);
                String apiPath = getOroCrmApiUrl(CrmData.getCrmUrl(), false);
                String methodControle = urlCommand;
                String param = "";
                resultData = requestToOroCrm(context,
                        CrmData.getCrmUserName(), CrmData.getCrmPassword(), apiPath,
                        3, methodControle, param, joInfo);
                if (null == resultData) return false;
                // Only 201 returns true. No id is kept from the body.
                if (resultData[0].equalsIgnoreCase("201")) {
                    Log.d(LOG_TAG, "getContactFromOroCrmByNameAndPhone; SUCC: " + resultData[1], 1);

                    return true;
                } else if (resultData[0].equalsIgnoreCase("401")) {
                    continue;
                } else if (resultData[0].equalsIgnoreCase("404") ||
                        resultData[0].equalsIgnoreCase("405")) {
                    ErrorLog.set(Integer.parseInt(resultData[0]),
                            "",
                            context.getString(R.string.unable_resolve_host),
                            "");
                }
                return false;
            }

            if (resultData[0].equalsIgnoreCase("401")) {
                // invalid login or password
                ErrorLog.set(Integer.parseInt(resultData[0]),
                        "",
                        context.getString(R.string.invalid_login_or_api),
                        "");
            }

        } catch (Exception e) {
            Log.e(LOG_TAG, "oroCrmLogin; E: " + e.getMessage(), 1);
            ErrorLog.set(0, "", e.getMessage(), "");
        }
        return false;

    }

    private boolean sendTaskToOroCrm(Context context, ContactInfo contactInfo,
                                     JSONObject jsonData) throws Exception {
        JSONObject jsonData2 = new JSONObject();
        Calendar calendar = java.util.Calendar.getInstance();
        String typeDataSend = jsonData.optString("typeDataSend");

        // Posts a task built by getTaskFromJson to "tasks" on the shorter API path. It follows the
        // same retry rules as the other senders and returns true only on 201.
        jsonData2 = getTaskFromJson(jsonData, contactInfo);
        Log.i(LOG_TAG, "sendTaskToOroCrm; jsonData = " + jsonData2, 4);
        // all params ok
        try {
            String[] resultData = new String[0];
            // send to CRM
            int iTryGetUserID = 0;
            while (iTryGetUserID < MAX_ATTEMPT) {
                iTryGetUserID++;
                Log.d(LOG_TAG, "getContactFromOroCrmByNameAndPhone; attempt log : " + iTryGetUserID, 1);
                String apiPath = getOroCrmApiUrl(CrmData.getCrmUrl(), true);
                String methodControle = "tasks";
                String param = "";
                resultData = requestToOroCrm(context,
                        CrmData.getCrmUserName(), CrmData.getCrmPassword(), apiPath,
                        3, methodControle, param, jsonData2);
                if (null == resultData) return false;
                if (resultData[0].equalsIgnoreCase("201")) {
                    Log.d(LOG_TAG, "getContactFromOroCrmByNameAndPhone; SUCC: " + resultData[1], 1);

                    return true;
                } else if (resultData[0].equalsIgnoreCase("401")) {
                    continue;
                } else if (resultData[0].equalsIgnoreCase("404") ||
                        resultData[0].equalsIgnoreCase("405")) {
                    ErrorLog.set(Integer.parseInt(resultData[0]),
                            "",
                            context.getString(R.string.unable_resolve_host),
                            "");
                }
                return false;
            }

            if (resultData[0].equalsIgnoreCase("401")) {
                // invalid login or password
                ErrorLog.set(Integer.parseInt(resultData[0]),
                        "",
                        context.getString(R.string.invalid_login_or_api),
                        "");
            }

        } catch (Exception e) {
            Log.e(LOG_TAG, "oroCrmLogin; E: " + e.getMessage(), 1);
            ErrorLog.set(0, "", e.getMessage(), "");
        }
        return false;

    }

    /**
     * Builds {"call":{...}} for a planned outgoing call from form values in data. Each value is
     * read from a {"value":...} object under keys such as titleEdit and startDateText. A missing
     * title leaves subject null and missing notes leave "". Missing start fields leave both parts
     * at 0 before they are combined. Status, direction and duration are fixed to in_progress,
     * outgoing and 00:00:00.
     */
    public JSONObject getCallFromJson(JSONObject data,ContactInfo contactInfo) {

        JSONObject jsonData = new JSONObject();
        JSONObject jsonPath = new JSONObject();
        Calendar calendar = java.util.Calendar.getInstance();
        String typeDataSend = data.optString("typeDataSend");

        ////////// build data
        try {

            String subject = null;
            try {
                subject = data.getJSONObject("titleEdit").getString("value");
            } catch (JSONException e) {
                Log.e(LOG_TAG, "getCallFromJson(),  titleEdit ==> E: " + e.getMessage());
            }
            String notes = "";
            try {
                notes = data.getJSONObject("notesEdit").getString("value");
            } catch (Exception e) {
                Log.e(LOG_TAG, "getCallFromJson(),  notesEdit ==> E: " + e.getMessage());
            }

            long startDate = 0;
            long startTime = 0;
            try {
                startDate = data.getJSONObject("startDateText").getLong("value");
                startTime = data.getJSONObject("startTimeText").getLong("value");
            } catch (JSONException e) {
                Log.e(LOG_TAG, "getCallFromJson(),  start...Text ==> E: " + e.getMessage());
            }

            // dateTimeConvert, from the base class, takes the separate date and time values and
            // gives the single timestamp formatted below.
            long timestamp = dateTimeConvert(startDate, startTime);

            Log.d("timestamppppppppppppppp" + Long.valueOf(timestamp),
                    " calendar ================" + Long.valueOf(calendar.getTimeInMillis()));

            TimeZone tz = TimeZone.getTimeZone("UTC");
            SimpleDateFormat gmtDateFormat = new SimpleDateFormat("mm:ss");
            gmtDateFormat.setTimeZone(tz);

            SimpleDateFormat dateFormatDFlt= new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

            dateFormatDFlt.setTimeZone(TimeZone.getTimeZone("UTC"));
            // Same UTC yyyy-MM-ddTHH:mm:ss form as in the call logger, with no zone suffix.
            String date_Dflt = dateFormatDFlt.format(new Date(timestamp)).replaceAll("[\\s]", "T");

            jsonData.put("subject", subject);
            jsonData.put("notes", notes);
            // When the contact has no number, getPhone fetches the first phone stored for crmId,
            // which costs an extra request. It returns null on a transport failure.
            if (contactInfo.number.equalsIgnoreCase(""))
                jsonData.put("phoneNumber", getPhone(contactInfo));
            else
                jsonData.put("phoneNumber", contactInfo.number);
            jsonData.put("callDateTime", date_Dflt);
            jsonData.put("callStatus", "in_progress");
            jsonData.put("direction", "outgoing");
            jsonData.put("duration", "00:00:00");
            String ownerID = "";

            String secKeys = CrmData.getCrmSecurityKey();
            if (!TextUtils.isEmpty(secKeys)) {
                String[] parts = secKeys.split(":");
                ownerID = parts[0];
                String flag = parts[1];
            }
            if (!ownerID.isEmpty())
                jsonData.put("owner", Integer.parseInt(ownerID));


            JSONObject relatedContact = new JSONObject();
            // accountType 0 links the call to the lead entity and 1 to the contact entity. Other
            // values leave an empty object in the associations array.
            if (contactInfo.accountType == 0) {
                String asso = String.format("{\"entityName\":\"Oro\\\\Bundle\\\\SalesBundle\\\\Entity\\\\Lead\"," +
                        "\"entityId\":\"%s\"," +
                        "\"type\":\"activity\"}",contactInfo.crmId);
                relatedContact = new JSONObject(asso);
            }
            if (contactInfo.accountType == 1) {
                String asso = String.format("{\"entityName\":\"Oro\\\\Bundle\\\\Contact\\\\Bundle\\\\Entity\\\\Contact\"," +
                        "\"entityId\":\"%s\"," +
                        "\"type\":\"activity\"}",contactInfo.crmId);
                relatedContact = new JSONObject(asso);
            }


            JSONArray ja = new JSONArray();
            ja.put(ja.length(), relatedContact);
            jsonData.put("associations", ja);
            jsonPath.put("call", jsonData);
            String reRe = jsonData.toString();

        } catch (Exception e) {
            Log.e(LOG_TAG, "getCallFromJson(),  notesEdit ==> E: " + e.getMessage());
        }

        return jsonPath;
    }

    /**
     * Requests contacts/<crmId>/phones.json and returns the first entry's phone. It returns ""
     * when the list is empty or the answer is not usable, and null only when the transport fails.
     * It uses the context field from the base class.
     */
    private String getPhone(ContactInfo contactInfo) {
        String[] resultData = new String[0];
        JSONArray jsonArray = new JSONArray();
        JSONObject filterObj = new JSONObject();

        Log.d(LOG_TAG, "getContactFromOroCrmByPhoneInContact; filter json : " + filterObj.toString(), 1);

        // send to CRM
        int iTryGetUserID = 0;

        try {

            while (iTryGetUserID < MAX_ATTEMPT) {
                iTryGetUserID++;
                Log.d(LOG_TAG, "getContactFromOroCrmByPhoneInContact; attempt log : " + iTryGetUserID, 1);
                String apiPath = getOroCrmApiUrl(CrmData.getCrmUrl(), false);
                String methodControle = "contacts/"+contactInfo.crmId +"/phones.json";
                String param = "";


                resultData = requestToOroCrm(context,
                        CrmData.getCrmUserName(), CrmData.getCrmPassword(), apiPath,
                        1, methodControle, param, null);
                if (null == resultData) return null;
                if (resultData[1] == "[]"){ return "";}
                if (resultData[0].equalsIgnoreCase("200")) {
                    Log.d(LOG_TAG, "getContactFromOroCrmByPhoneInContact; SUCC: " + resultData[1], 1);

                    JSONArray phoneArray = new JSONArray(resultData[1]);


                    try {
                        // An empty array returns "" without calling getPhoneFromRes.
                        if (phoneArray.length() > 0) {
                            return getPhoneFromRes(resultData[1]);
                        }
                        return "";
                    } catch (Exception e) {
                        Log.e(LOG_TAG, "getContactFromOroCrmByPhoneInContact  data.length() > 0==false  "
                                + e.getMessage(), 1);
                    }
                } else if (resultData[0].equalsIgnoreCase("401")) {
                    continue;
                } else if (resultData[0].equalsIgnoreCase("404") ||
                        resultData[0].equalsIgnoreCase("405")) {
                    ErrorLog.set(Integer.parseInt(resultData[0]),
                            "",
                            context.getString(R.string.unable_resolve_host),
                            "");
                }
                return "";
            }

            if (resultData[0].equalsIgnoreCase("401")) {
                // invalid login or password
                ErrorLog.set(Integer.parseInt(resultData[0]),
                        "",
                        context.getString(R.string.invalid_login_or_api),
                        "");
            }

        } catch (Exception e) {
            Log.e(LOG_TAG, "getContactFromOroCrmByPhoneInContact; E: "
                    + e.getMessage(), 1);
            ErrorLog.set(0, "", e.getMessage(), "");
        }
        return "";

    }

    /**
     * Returns the "phone" of the first array element, so [{"phone":"111"},{"phone":"222"}] gives
     * "111". An empty array or unparsable text gives "".
     */
    private String getPhoneFromRes(String res) {
        if (res.equalsIgnoreCase("[]")){ return "";}
        JSONArray jsonP = new JSONArray();
        JSONArray ja;
        try {
            ja = new JSONArray(res);
            if (ja.length() > 0){
                JSONObject jo = ja.getJSONObject(0);
                return jo.getString("phone");}

        } catch (JSONException e) {
            Log.e(LOG_TAG, "getPhoneFromRes E: " +e.getMessage() ,4);
        }
        return"";
    }

    /**
     * Builds the task fields, not wrapped under a key: subject, description, an optional dueDate,
     * priority, status "open", owner, an optional reminder and the lead or contact link. An
     * exception part-way is logged, and the fields built so far are returned.
     */
    public JSONObject getTaskFromJson(JSONObject data, ContactInfo contactInfo){

        JSONObject jsonData = new JSONObject();
        JSONObject jsonPath = new JSONObject();
        Calendar calendar = java.util.Calendar.getInstance();

////////// build data
        try {

            String subject=null;
            try {
                subject = data.getJSONObject("titleEdit").getString("value");
            } catch (JSONException e) {
                Log.e(LOG_TAG, "getTaskFromJson(),  titleEdit ==> E: " + e.getMessage());
            }
            String notes = "";
            try{
                notes = data.getJSONObject("notesEdit").getString("value");
            } catch (Exception e) {
                Log.e(LOG_TAG, "getTaskFromJson(),  notesEdit ==> E: " + e.getMessage());
            }

            long startDate = 0;
            long startTime = 0;
            try{
                startDate = data.getJSONObject("dueDateText").getLong("value");
                startTime = data.getJSONObject("dueTimeText").getLong("value");
            } catch (JSONException e) {
                Log.e(LOG_TAG, "getTaskFromJson(),  due...Text ==> E: " + e.getMessage());
            }

            long timestamp = 0;
            // -2 in either due field means no due date was chosen. timestamp then stays 0 and no
            // dueDate key is sent.
            if (startDate != -2 && startTime != -2) {
              timestamp = dateTimeConvert(startDate, startTime);
            }


            Log.d("timestamppppppppppppppp" + Long.valueOf(timestamp),
                   " calendar ================" + Long.valueOf(calendar.getTimeInMillis()));

            int prioritySpinner = 0;
            try
            {
                // A missing priority keeps index 0, so the task goes out as "low".
                prioritySpinner = data.getJSONObject("prioritySpinner").getInt("value");
            } catch (JSONException e) {
                Log.e(LOG_TAG, "getTaskFromJson(), statusSpinner ==> E: " + e.getMessage());
            }

            TimeZone tz = TimeZone.getTimeZone("UTC");
            SimpleDateFormat gmtDateFormat = new SimpleDateFormat("mm:ss");
            gmtDateFormat.setTimeZone(tz);


            // prioritySpinner indexes this list: 0 is low, 1 normal, 2 high. An index past 2
            // throws into the outer catch before subject and the later fields are added.
            final String[] itemPriority = new String[]{    "low","normal","high"};

            // Unlike the call builder, the due date is formatted in UTC and ends with a literal Z,
            // as yyyy-MM-ddTHH:mm:ssZ.
            SimpleDateFormat dateFormatDFlt = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);

            dateFormatDFlt.setTimeZone(TimeZone.getTimeZone("UTC"));
            String date_Dflt = "";

            if (timestamp !=0 )
               date_Dflt = dateFormatDFlt.format(new Date(timestamp)).replaceAll("[\\s]", "T");

            String taskPriority = itemPriority[prioritySpinner];

            jsonData.put("subject",subject);
            jsonData.put("description",notes);
            if (!(date_Dflt == "") )
                   jsonData.put("dueDate", date_Dflt);
            jsonData.put("taskPriority",taskPriority);
            jsonData.put("status", "open");
            String ownerID = "";
            String addType = "";

            String secKeys = CrmData.getCrmSecurityKey();
            if (!TextUtils.isEmpty(secKeys)) {
                String[] parts = secKeys.split(":");
                ownerID = parts[0];
                // Here the flag part is kept as addType. Below it decides whether the link goes
                // under associations or contexts.
                addType = parts[1];
            }
            if (!ownerID.isEmpty())
                jsonData.put("owner", Integer.parseInt(ownerID));
            JSONObject reminderInterval =  reminderJsonSett(data);

            JSONArray ja = new JSONArray();

            // reminderJsonSett returns null unless the repeat box is checked, so reminders appear
            // only for repeating tasks.
            if (!(reminderInterval == null)) {
                ja.put(ja.length(), reminderInterval);
                jsonData.put("reminders", ja);
            }


            JSONObject callData =  new JSONObject();

            if (contactInfo.accountType == 0) {
                String asso = String.format("{\"entityName\":\"Oro\\\\Bundle\\\\SalesBundle\\\\Entity\\\\Lead\"," +
                        "\"entityId\":\"%s\"," +
                        "\"type\":\"activity\"}",contactInfo.crmId);
                callData = new JSONObject(asso);
            }
            if (contactInfo.accountType == 1) {
                String asso = String.format("{\"entityName\":\"Oro\\\\Bundle\\\\Contact\\\\Bundle\\\\Entity\\\\Contact\"," +
                        "\"entityId\":\"%s\"," +
                        "\"type\":\"activity\"}",contactInfo.crmId);
                callData = new JSONObject(asso);
            }

            JSONArray ja_as = new JSONArray();
            ja_as.put(ja_as.length(), callData);

            // Flag 1 sends the link as "associations", and any other number sends it as
            // "contexts". An empty flag makes parseInt throw, so the task is returned without
            // either key.
            if (Integer.parseInt(addType) == 1) {
                jsonData.put("associations", ja_as);}
            else  jsonData.put("contexts", ja_as);
           }
        catch (Exception e) {
             Log.e(LOG_TAG, "getTaskFromJson(),  jo ==> E: " + e.getMessage());
           }

         return jsonData;
         }

    /**
     * Builds calendar event fields: title, description, calendar 1, start and end from
     * convertTimeForLead, allDay, an optional reminder and the lead or contact link. An exception
     * part-way is logged, and the fields built so far are returned.
     */
    public JSONObject getEventFromJson(JSONObject data,ContactInfo contactInfo) {

        JSONObject jsonData = new JSONObject();
        JSONObject jsonPath = new JSONObject();
        Calendar calendar = java.util.Calendar.getInstance();

        ////////// build data
        try {

            String subject = null;
            try {
                subject = data.getJSONObject("titleEdit").getString("value");
            } catch (JSONException e) {
                Log.e(LOG_TAG, "getEventFromJson(),  titleEdit ==> E: " + e.getMessage());
            }
            String notes = "";
            try {
                notes = data.getJSONObject("notesEdit").getString("value");
            } catch (Exception e) {
                Log.e(LOG_TAG, "getEventFromJson(),  notesEdit ==> E: " + e.getMessage());
            }

            boolean allDay = false;
            try {
                // A missing all-day value keeps false, so start and end then include the time of
                // day.
                allDay = data.getJSONObject("allDayCheckBox").getBoolean("value");

            } catch (JSONException e) {
                Log.e(LOG_TAG, "getEventFromJson(),  allDayCheckBox ==> E: " + e.getMessage());
            }


            long startDate = 0;
            long startTime = 0;
            try {
                startDate = data.getJSONObject("startDateText").getLong("value");
                startTime = data.getJSONObject("startTimeText").getLong("value");
            } catch (JSONException e) {
                Log.e(LOG_TAG, "getEventFromJson(),  start...Text ==> E: " + e.getMessage());
            }
            long timestamp = 0;

            Log.d("timestamppppppppppppppp" + Long.valueOf(timestamp),
                    " calendar ================" + Long.valueOf(calendar.getTimeInMillis()));


            long endDate = 0;
            long endTime = 0;
            try {
                endDate = data.getJSONObject("endDateText").getLong("value");
                endTime = data.getJSONObject("endTimeText").getLong("value");
            } catch (JSONException e) {
                Log.e(LOG_TAG, "getEventFromJson(),  end...Text ==> E: " + e.getMessage());
            }

            jsonData.put("title", subject);
            jsonData.put("description", notes);
            // The calendar is always 1 in this payload.
            jsonData.put("calendar", 1);
            String ownerID = "";
            String addType = "";

            String secKeys = CrmData.getCrmSecurityKey();
            if (!TextUtils.isEmpty(secKeys)) {
                String[] parts = secKeys.split(":");
                ownerID = parts[0];
                addType = parts[1];
            }
            // Unlike tasks, events set the owner only when the stored flag is "1".
            if (!(ownerID.isEmpty()) && addType.equals("1"))
                jsonData.put("owner", Integer.parseInt(ownerID));
            try {
                // start has its own try, so a conversion failure only leaves start out. A failure
                // while converting end goes to the outer catch and skips every field added after
                // it.
                jsonData.put("start", convertTimeForLead(startDate, startTime, allDay));
            } catch (Exception e) {
                Log.e(LOG_TAG, "getEventFromJson(),  start ==> E: " + e.getMessage());
            }

            jsonData.put("end", convertTimeForLead(endDate, endTime, allDay));
            jsonData.put("allDay", allDay);

            JSONObject reminderInterval =  reminderJsonSett(data);

            JSONArray remaind_ja = new JSONArray();

            if (!(reminderInterval == null )) {
                remaind_ja.put(remaind_ja.length(), reminderInterval);
                jsonData.put("reminders", remaind_ja);
            }


            JSONObject callData =  new JSONObject();

            if (contactInfo.accountType == 0) {
                String asso = String.format("{\"entityName\":\"Oro\\\\Bundle\\\\SalesBundle\\\\Entity\\\\Lead\"," +
                        "\"entityId\":\"%s\"," +
                        "\"type\":\"activity\"}",contactInfo.crmId);
                callData = new JSONObject(asso);
            }
            if (contactInfo.accountType == 1) {
                String asso = String.format("{\"entityName\":\"Oro\\\\Bundle\\\\Contact\\\\Bundle\\\\Entity\\\\Contact\"," +
                        "\"entityId\":\"%s\"," +
                        "\"type\":\"activity\"}",contactInfo.crmId);
                callData = new JSONObject(asso);
            }

            JSONArray ja_as = new JSONArray();
            ja_as.put(ja_as.length(), callData);

            // Same link rule as for tasks: flag 1 uses associations, other numbers use contexts,
            // and an empty flag throws into the catch.
            if (Integer.parseInt(addType) == 1) {
                jsonData.put("associations", ja_as);}
            else  jsonData.put("contexts", ja_as);

        } catch (Exception e) {
            Log.e(LOG_TAG, "getEventFromJson(),  jo ==> E: " + e.getMessage());
        }

        String reRe = jsonData.toString();

        return jsonData;
    }

    /**
     * All-day values keep only the UTC calendar day of the date millis, as yyyy-MM-dd, and ignore
     * time. Otherwise date and time go through dateTimeConvert and are formatted as
     * yyyy-MM-ddTHH:mm:ssZ in UTC.
     */
    public String convertTimeForLead(long date, long time, boolean isChecked) {

        String timeDate = "";
        if (isChecked){
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
            dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
            timeDate = dateFormat.format(new Date(date));
        }else {
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
            dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
            long timestamp_s = dateTimeConvert(date, time);
            timeDate = dateFormat.format(new Date(timestamp_s)).replaceAll("[\\s]", "T");
        }
        return timeDate;
    }


    /**
     * Builds one reminder from the repeat controls. For example, typeSpinner 1, daySpinner 2 and
     * repeatEdit "3" give {"method":"web_socket","interval":{"number":3,"unit":"D"}}. An empty
     * repeatEdit gives number 1.
     */
    public JSONObject reminderJsonSett(JSONObject data){
        String[] nameMar =  new String[] {"email","web_socket"};
        String[] shortHDName = new String[]{"M", "H", "D", "W",};

        boolean isLoot = false;
        try {
            isLoot = data.getJSONObject("repeatCheckBox").getBoolean("value");
        } catch (JSONException e) {
            Log.e(LOG_TAG, "reminderJsonSett(),  repeatCheckBox ==> E: " + e.getMessage());
        }

        JSONObject remJson = new JSONObject();
        int typeEnd = 0;
        int daySpinner = 0;
        String typeNumber ="";
        // Returns null when the repeat box is unchecked or missing, so callers add no reminders
        // key.
        if(isLoot){
            try{
                typeNumber = data.getJSONObject("repeatEdit").getString("value");
            } catch (JSONException e) {
                Log.e(LOG_TAG, "reminderJsonSett(),  repeatEdit ==> E: " + e.getMessage());
            }
           try {
                typeEnd = data.getJSONObject("typeSpinner").getInt("value");
            } catch (JSONException e) {
                Log.e(LOG_TAG, "reminderJsonSett(),  typeSpinner ==> E: " + e.getMessage());
            }
           try {
                daySpinner = data.getJSONObject("daySpinner").getInt("value");
            } catch (JSONException e) {
                Log.e(LOG_TAG, "reminderJsonSett(),  daySpinner ==> E: " + e.getMessage());
            }
            // Only JSONException is caught here. A method index outside 0..1, a unit index outside
            // 0..3 or a non-numeric count throws out to the caller.
            try {
                remJson.put("method", nameMar[typeEnd]);
                JSONObject remJsonSett = new JSONObject();
                if (!TextUtils.isEmpty(typeNumber))
                    remJsonSett.put("number", Integer.parseInt(typeNumber));
                else remJsonSett.put("number", 1);
                remJsonSett.put("unit", shortHDName[daySpinner]);
                remJson.put("interval", remJsonSett);
            } catch (JSONException e) {
                Log.e(LOG_TAG, "reminderJsonSett(),  remJson ==> E: " + e.getMessage());
                remJson =null;
            }
            return remJson;
        }

        return null;
    }



    @Override
        public int getInflateResourceId (String type){
            // Anything other than task or call, including event and unknown types, gets the event
            // layout.
            if (type.equalsIgnoreCase("task"))
                return R.layout.activity_edit_task_oro;
            if (type.equalsIgnoreCase("call"))
                return R.layout.activity_edit_call_oro;

            return R.layout.activity_edit_event_oro;
        }

        @Override
        public void afterConfigureInflateView () {
            // A stored value of -1 marks an unset field. For a call, the start date and time both
            // default to the current moment.
            if (typeDataSend.equalsIgnoreCase("call")) {
                TextView start_date = (TextView) mainParentView.findViewById(R.id.start_date_text);
                TextView start_time = (TextView) mainParentView.findViewById(R.id.start_time_text);
                long nowTi = java.util.Calendar.getInstance().getTimeInMillis();

                try {
                    // The view's tag is the key into the item configuration. A missing "value"
                    // makes getLong throw, which is only logged.
                    JSONObject joDt = getItemConfigureJson(start_date.getTag().toString());
                    if (joDt.getLong("value") == -1) {
                        setValue(start_date.getTag().toString(), nowTi);
                    }
                } catch (JSONException e) {
                    Log.e(LOG_TAG, "afterConfigureInflateView() start_date_text E: " + e.getMessage());
                }
                try {
                    JSONObject joDt = getItemConfigureJson(start_time.getTag().toString());
                    if (joDt.getLong("value") == -1) {
                        setValue(start_time.getTag().toString(), nowTi);
                    }
                } catch (JSONException e) {
                    Log.e(LOG_TAG, "afterConfigureInflateView() end_date_text E: " + e.getMessage());
                }
            }
            ///////////////////////////////////////////////
            if (typeDataSend.equalsIgnoreCase("event")) {
                // For events, the start date, end date and start time default to the current
                // moment when unset.
                TextView start_date = (TextView) mainParentView.findViewById(R.id.start_date_text);
                TextView end_date = (TextView) mainParentView.findViewById(R.id.end_date_text);
                TextView start_time = (TextView) mainParentView.findViewById(R.id.start_time_text);
                long nowTi = java.util.Calendar.getInstance().getTimeInMillis();

                //set start date
                try {
                    JSONObject joDt = getItemConfigureJson(start_date.getTag().toString());
                    if (joDt.getLong("value") == -1) {
                        setValue(start_date.getTag().toString(), nowTi);
                    }
                } catch (JSONException e) {
                    Log.e(LOG_TAG, "afterConfigureInflateView() start_date_text E: " + e.getMessage());
                }
                try {
                    JSONObject joDt = getItemConfigureJson(end_date.getTag().toString());
                    if (joDt.getLong("value") == -1) {
                        setValue(end_date.getTag().toString(), nowTi);
                    }
                } catch (JSONException e) {
                    Log.e(LOG_TAG, "afterConfigureInflateView() end_date_text E: " + e.getMessage());
                }


                try {
                    JSONObject joDt = getItemConfigureJson(start_time.getTag().toString());
                    if (joDt.getLong("value") == -1) {
                        setValue(start_time.getTag().toString(), nowTi);
                    }
                } catch (JSONException e) {
                    Log.e(LOG_TAG, "afterConfigureInflateView() start_time_text E: " + e.getMessage());
                }

                /////////////End Time
                java.text.DateFormat timeLabelF1 = new java.text.SimpleDateFormat(getTimeFormatDefault());
                TextView end_time = ((TextView) mainParentView.findViewById(R.id.end_time_text));
                String labelId = end_time.getTag().toString();
                JSONObject joDt = getItemConfigureJson(labelId);

                try {
                    if (joDt.getLong("value") == -1) {
                        // The end time defaults to one hour after now, so a new event spans an
                        // hour.
                        setValue(labelId,nowTi + TimeUnit.MINUTES.toMillis(60));
                        ((TextView) mainParentView.findViewById(R.id.end_time_text))
                                .setText(timeLabelF1.format(nowTi + TimeUnit.MINUTES.toMillis(60)));
                    }
                } catch (JSONException e) {
                    Log.e(LOG_TAG, "afterConfigureInflateView() end_time_text E: " + e.getMessage());
                }
            }
            // Tasks and events show the reminder block only when the stored repeat value is true.
            // A missing value counts as false.
            if (!(typeDataSend.equalsIgnoreCase("call"))) {
                LinearLayout reminderLayout = (LinearLayout) mainParentView.findViewById(R.id.reminderLayout);
                CheckBox repeatCheckBox = (CheckBox) mainParentView.findViewById(R.id.repeat_check_box);
                JSONObject jo = getItemConfigureJson(repeatCheckBox.getTag().toString());
                if (jo.optBoolean("value", false)) {
                    reminderLayout.setVisibility(View.VISIBLE);

                } else reminderLayout.setVisibility(View.GONE);
            }
        }

        @Override
        public void configureView (View view){
            // The base class configures the view first. Untagged views are left as they are.
            super.configureView(view);
            String tag = (String) view.getTag();
            if (TextUtils.isEmpty(tag))
                return;

            JSONObject jo = getItemConfigureJson(tag);
            // jo is the configuration object for this view's tag. The listeners below write the
            // checked state into it.
            if (typeDataSend.equalsIgnoreCase("event")) {
                switch (tag) {
                    case "allDayCheckBox":
                        if (view instanceof CheckBox) {
                            final LinearLayout llFrom = (LinearLayout) mainParentView.findViewById(R.id.from_time_layout);
                            final LinearLayout llTo = (LinearLayout) mainParentView.findViewById(R.id.to_time_layout);
                            // INVISIBLE hides the time rows but keeps their space, so checking
                            // all-day does not shift the controls below them.
                            if (jo.optBoolean("value", false)) {
                                llFrom.setVisibility(View.INVISIBLE);
                                llTo.setVisibility(View.INVISIBLE);
                            } else {
                                llFrom.setVisibility(View.VISIBLE);
                                llTo.setVisibility(View.VISIBLE);
                            }
                            ((CheckBox) view).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                                @Override
                                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                                    try {
                                        // The checked state goes into jo before the layouts are
                                        // toggled. An exception is only logged, so the rows may
                                        // then keep their old visibility.
                                        jo.put("value", isChecked);
                                        if (isChecked) {
                                            llFrom.setVisibility(View.INVISIBLE);
                                            llTo.setVisibility(View.INVISIBLE);
                                        } else {
                                            llFrom.setVisibility(View.VISIBLE);
                                            llTo.setVisibility(View.VISIBLE);
                                        }

                                    } catch (Exception e) {
                                        Log.e(LOG_TAG,
                                                String.format("configureView;  ssetOnCheckedChangeListener - type: %s tag: %s",
                                                        typeDataSend, tag));

                                    }
                                }
                            });
                        }
                        break;
                }
            }
            if (!typeDataSend.equalsIgnoreCase("call")) {
                switch (tag) {
                    case "repeatCheckBox":
                        if (view instanceof CheckBox) {
                            final LinearLayout llFrom = (LinearLayout) mainParentView.findViewById(R.id.reminderLayout);
                            ((CheckBox) view).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                                @Override
                                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                                    try {
                                        jo.put("value", isChecked);
                                        // The reminder block uses GONE, unlike the all-day rows,
                                        // so it takes no space while hidden.
                                        if (isChecked) {
                                            llFrom.setVisibility(View.VISIBLE);
                                        } else {
                                            llFrom.setVisibility(View.GONE);
                                        }

                                    } catch (Exception e) {
                                        Log.e(LOG_TAG,
                                                String.format("configureView;  ssetOnCheckedChangeListener - type: %s tag: %s",
                                                        typeDataSend, tag));

                                    }
                                }
                            });
                        }
                        break;
                }
            }
        }



        @Override
        public boolean saveDataToJson () {

            // Copies widget state into the item configuration, then validates. Every type needs a
            // non-empty title, and tasks, events and calls each get their own date checks. Returns
            // false after a toast when the user must correct something.
            View view = mainParentView;
            JSONObject jo = getItemConfigureJson((String) view.getTag());
            EditText title = (EditText) view.findViewById(R.id.title_edit);
            EditText note = (EditText) view.findViewById(R.id.note_edit);
            Spinner typeSpinner=null;
            Spinner daySpinner = null;
            EditText repeatEdit = null;
            if (!typeDataSend.equalsIgnoreCase("call")) {
            typeSpinner = (Spinner) mainParentView.findViewById(R.id.typeSpinner);
            daySpinner = (Spinner) view.findViewById(R.id.daySpinner);
            // Spinner positions are stored as indexes, which reminderJsonSett later uses to pick
            // the method and the unit.
            setValue(typeSpinner.getTag().toString(), typeSpinner.getSelectedItemPosition());
            setValue(daySpinner.getTag().toString(), daySpinner.getSelectedItemPosition());
            repeatEdit = (EditText) view.findViewById(R.id.repeatEdit);
            setValue(repeatEdit.getTag().toString(), repeatEdit.getText().toString());
            }

            if (typeDataSend.equalsIgnoreCase("call")) {
                JSONObject joDt = getItemConfigureJson("startDateText");
                // For calls, viewDateText copies the start date.
                setValue("viewDateText", joDt.optLong("value"));
            }

            Spinner priority = null;
            Spinner status = null;
            if (typeDataSend.equalsIgnoreCase("task")) {
                 priority = (Spinner) mainParentView.findViewById(R.id.priority_spinner);
                setValue(priority.getTag().toString(), priority.getSelectedItemPosition());
                 status = (Spinner) mainParentView.findViewById(R.id.status_spinner);
                setValue(status.getTag().toString(), status.getSelectedItemPosition());
                // -2 means no due date, and viewDateText is then left unchanged.
                if (getItemConfigureJson("dueDateText").optLong("value") != -2L) {

                    setValue("viewDateText",
                            getItemConfigureJson("dueDateText").optLong("value"));

                }
            } else if (typeDataSend.equalsIgnoreCase("event")) {
                setValue("viewDateText",
                        getItemConfigureJson("startDateText").optLong("value"));
                setValue("viewEndDateText",
                        getItemConfigureJson("endDateText").optLong("value"));

            }

            // Title and notes are stored before the title check, so they are saved even when
            // validation fails.
            setValue(title.getTag().toString(), title.getText().toString());
            setValue(note.getTag().toString(), note.getText().toString());

            // isOk is true from here on, so the later "return !isOk" statements return false.
            boolean isOk = !TextUtils.isEmpty(title.getText());
            if (!isOk) {
                Toast.makeText(context, context.getString(R.string.error_field_required), Toast.LENGTH_LONG).show();
                title.setFocusableInTouchMode(true);
                title.requestFocus();
                title.setError(context.getString(R.string.error_field_required));
                return false;
            }
            //
            if (typeDataSend.equalsIgnoreCase("task")) {

                CheckBox defaultCheckBox = (CheckBox) this.mainParentView.
                        findViewById(R.id.repeat_check_box);

                // Only a task with the repeat box checked gets the due-date checks. Without it the
                // task saves as soon as the title is present.
                if (getItemConfigureJson(defaultCheckBox.getTag().toString())
                        .optBoolean("value", false)) {
                    // 1. check due date
                    if (getItemConfigureJson("dueTimeText").optLong("value") == -2L
                            || getItemConfigureJson("dueDateText").optLong("value") != -2L) {

                        // When the due time is unset (-2) or a due date was chosen, the due date
                        // is reset to now. require then compares the due date and time with the
                        // current moment used for both parts. Passing returns true, and failing
                        // shows the invalid-date toast.
                        setValue("dueDateText", Calendar.getInstance().getTimeInMillis());
                        if (require("", "", "dueDateText", "dueTimeText")) {
                            return true;
                        }
                        Toast.makeText(context, R.string.error_due_date_val, Toast.LENGTH_LONG).show();
                        return false;
                    }
                    // Reached only when the due time is set and the due date is -2. That
                    // combination is rejected with its own message.
                    if (getItemConfigureJson("dueDateText").optLong("value") == -2L) {
                        Toast.makeText(context, context.getString(R.string.error_due_date), Toast.LENGTH_LONG).show();
                        return false;
                    }
                }

                return true;
            } else if (typeDataSend.equalsIgnoreCase("event")) {
                //
                if (!require("startDateText", "startTimeText", "endDateText", "endTimeText")){
                    // An end earlier than the start blocks saving for events, while equal instants
                    // pass.
                    Toast.makeText(context, R.string.error_end_dt_lt_start_dt, Toast.LENGTH_LONG).show();
                    return !isOk;}

            }else if (typeDataSend.equalsIgnoreCase("call")) {
                // For calls, the start date and time are compared with the current moment built by
                // getDateForCkeck("", "").
                if (!require("", "", "startDateText", "startTimeText")){
                    Toast.makeText(context, R.string.error_due_date_val, Toast.LENGTH_LONG).show();
                    return !isOk;}
            }

            return true;
        }

        private boolean require(String s1,String s2, String s3, String st4) {
        // Returns false only when the end instant is strictly before the start. Both instants come
        // from getDateForCkeck, so a pair of empty keys stands for now.
        long timestamp_s = getDateForCkeck(s1,s2);
        long timestamp_e = getDateForCkeck(s3,st4);

            if (timestamp_e < timestamp_s)
                    return false;
        return true;
    }
    /**
     * Both parts default to the current time. The date key is read only when the time key is
     * non-empty, and a stored -1 keeps the default. DateTimeUtils.sumDateWithTimeToUTC then
     * combines the two parts, so getDateForCkeck("", "") uses now for both.
     */
    private long getDateForCkeck(String sD, String sT) {
        long ostInMillis = 0;
        JSONObject jokk = new JSONObject();
        JSONObject jo;
        long now_timestamp = java.util.Calendar.getInstance().getTimeInMillis();
        ostInMillis = now_timestamp;
        if (!sT.equalsIgnoreCase("")) {
            jo = getItemConfigureJson(sD);
            long joDt = jo.optLong("value", -1L);
            if (joDt != -1L)
                ostInMillis = joDt;
        }
        long timeInMillis = now_timestamp;
        if (!sT.equalsIgnoreCase("")) {
            jo = getItemConfigureJson(sT);
            long time = jo.optLong("value", -1L);
            if (time != -1L)
                timeInMillis = time;
        }
        return DateTimeUtils.sumDateWithTimeToUTC(ostInMillis, timeInMillis, false);
    }
}
