/*
 * Sends call records and contacts to a CRM over an XML-RPC endpoint, and renews its tokens through
 * a separate form-encoded endpoint. Most CRM-facing overrides hand off to a private worker. The
 * worker builds a methodCall document with createRequestInInfusionsoftCrm or
 * searchRequestInInfusionsoftCrm and sends it through infusionsoftXmlRequest. It then converts the
 * XML reply to JSON with org.json XML and walks methodResponse/params/param/value to the part it
 * needs. State lives in CrmData rather than in fields: the access token in the getCrmPassword
 * slot, the refresh token in getCrmSecurityKey, an "app" cookie in getCrmUrl and a user id in
 * getCrmUserName. The last methods bind the task-editing layout to the configure JSON that the
 * send path reads back.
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
import com.fenvidex.phone2crm.tools.EntityBaseConfig;
import com.fenvidex.phone2crm.tools.ErrorLog;
import com.fenvidex.phone2crm.tools.Log;
import com.fenvidex.phone2crm.tools.RestClient;
import com.fenvidex.phone2crm.tools.Utils;

import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.Objects;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.TransformerFactoryConfigurationError;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.XML;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Builds on EntityBaseConfig, which supplies the mainParentView, getItemConfigureJson, setValue
 * and typeDataSend members used by the view methods at the end.
 */
public class Infusionsoft extends EntityBaseConfig implements IBaseConfig {
    public final String INFUSIONSOFT_API_URL = "https://api.infusionsoft.com/crm/rest/v1/";
    /**
     * Target of every XML-RPC call here, the data calls and the cookie-fetching getAppSetting call
     * alike; only the token refresh posts elsewhere.
     */
    public final String INFUSIONSOFT_XML_URL = "https://api.infusionsoft.com/crm/xmlrpc/v1";
    private final String LOG_TAG = "Configure Infusionsoft";
    private boolean ready = true;
    boolean refreshToken = false;

    public Infusionsoft(Context _context) {
        super(_context);
    }

    /**
     * No request is made: the password argument is handed back as the credential, with null or
     * empty becoming "". Later requests send whatever CrmData.getCrmPassword returns as the access
     * token, both in the access_token parameter and as the first XML-RPC param.
     */
    @Override
    public String crmLogin(Context context, String crmUrl, String code, String username, String password) throws Exception {
        return TextUtils.isEmpty(password) ? "" : password;
    }

    /**
     * Returns the new ContactAction id as text, or "" when the request fails, the reply holds a
     * fault or no refresh token is stored.
     */
    @Override
    public String sendDataAboutCallToCrm(Context context, ContactInfo contInfo) throws Exception {
        String RESULT = "";
        RESULT = sendCallToInfusionsoftCrm(context, contInfo);
        return RESULT;
    }

    /**
     * Delegates entirely to Utils.corectSaveSets; nothing CRM-specific happens here.
     */
    @Override
    public void correctSaveSet(Context context) {
        Utils.corectSaveSets(context);
    }

    @Override
    public boolean sendDataToCrm(Context context, ContactInfo contInfo, JSONObject jsonObject) throws Exception {
        // Cleared first so that ErrorLog only holds the failure of this attempt.
        ErrorLog.clear();
        boolean RESULT = false;
        if (jsonObject == null) {
            Log.e(LOG_TAG, "sendDataToCrm: Empty JSON");
            ErrorLog.set(0, "Empty JSON", "", "");
            return RESULT;
        }
        // Only the presence of typeDataSend is checked. Whether a Call or a Task is created comes
        // from the typeSpinner entry that the worker reads.
        String typeData = jsonObject.optString("typeDataSend");
        if (TextUtils.isEmpty(typeData)) {
            Log.e(LOG_TAG, "sendDataToCrm: Unkn TypeDataSend");
            ErrorLog.set(0, "Unkn TypeDataSend", "", "");
            return RESULT;
        }
        RESULT = sendCallToInfusionsoftCrm(context, contInfo, jsonObject);
        return RESULT;
    }

    /**
     * On success the string is a JSON object with "name" and "id" for the new contact; otherwise
     * it is "".
     */
    @Override
    public String createContactInCrm(Context context, ContactInfo contInfo) throws Exception {
        String RESULT = "";

        RESULT = createContactInInfusionsoftCrm(context, contInfo);

        return RESULT;
    }

    /**
     * isEvent plays no part: the search always targets contacts. It searches by phone when the
     * text is digits once '+' is dropped, and by first and last name otherwise. Returns null when
     * nothing matched.
     */
    @Override
    public JSONArray searchObjectEvent(Context context, String paramSearch, boolean isEvent) throws Exception {
        JSONArray JARRAY = null;
        JARRAY = getContactFromInfusionsoftCrmByNameAndPhone(context, paramSearch);
        return JARRAY;
    }

    /**
     * Loads each contact listed in jArray by its "Id" entry; null when the array is empty or no
     * load succeeded.
     */
    @Override
    public JSONArray searchObjectID(Context context, JSONArray jArray) throws Exception {
        JSONArray JARRAY = null;
        JARRAY = getContactFromInfusionsoftCrmById(context, jArray);
        return JARRAY;
    }

    /**
     * crmID is used as a ContactAction id, the kind sendDataAboutCallToCrm returns. The record's
     * stored CreationNotes are merged with callDescription and written back.
     */
    @Override
    public boolean updateDataAboutCallToCrm(Context context, String crmID, String callDescription) throws Exception {
        boolean RESULT = false;
        RESULT = updateDataAboutCallById(context, crmID, callDescription);
        return RESULT;
    }

    /**
     * Exchanges the stored refresh token for new tokens. On HTTP 200 the new access token goes
     * into the third argument of saveCrmAccountInfo and the new refresh token into the fifth.
     * These are the slots that the other save calls fill from getCrmPassword and
     * getCrmSecurityKey. The method then returns {"200", access token}. Any other status, a
     * non-JSON body or a request failure is logged and gives null, so callers must check for null
     * first.
     */
    private String[] refreshInfusionsoftToken(Context _context) throws Exception {
        String resultStr = "";
        int code = -100;
        String[] result = null;
        try {
            Log.d(LOG_TAG, "refreshInfusionsoftToken; url: " + "https://api.infusionsoft.com/token", 4);
            String paramStr = "";
            // Fields are packed one per line as name=value and split apart below into form
            // parameters, e.g. the first line becomes grant_type with value refresh_token.
            String param = "grant_type=refresh_token\n" +
                    "refresh_token=" + CrmData.getCrmSecurityKey();
            RestClient restClient = new RestClient("https://api.infusionsoft.com/token");
            restClient.addHeader("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8");
            // Client id and secret are joined by ':' and Base64-encoded with NO_WRAP, since a line
            // break inside the encoded text would break the header value.
            restClient.addHeader("Authorization", "Basic " + Base64.encodeToString(String.format("%s:%s", "YOUR_CLIENT_ID", "YOUR_CLIENT_SECRET").getBytes(), Base64.NO_WRAP));
            if (!TextUtils.isEmpty(param)) {
                String[] keys = param.split("\n");
                if (keys.length > 1) {
                    for (String key : keys) {
                        String[] val = key.split("=");
                        restClient.addParam(val[0], val[1]);
                    }
                } else {
                    String[] val = param.split("=");
                    restClient.addParam(val[0], val[1]);
                }
            }
            try {
                restClient.execute(2);
                resultStr = restClient.getResponse();
                code = restClient.getResponseCode();
                Log.d(LOG_TAG, "refreshInfusionsoftToken;  code: " + code);
                Log.i(LOG_TAG, "refreshInfusionsoftToken;  code:  " + code, 4);
                // The body is parsed before the status check, so a non-JSON error body throws into
                // the catch below and yields null like any other failure.
                JSONObject jsObj = new JSONObject(resultStr);
                if (code == 200) {
                    // The cookie and user-id values are written back unchanged and the empty
                    // paramStr fills the fourth slot.
                    CrmData.saveCrmAccountInfo(CrmData.getCrmUrl(), CrmData.getCrmUserName(), jsObj.getString("access_token"), paramStr, jsObj.getString("refresh_token"), true);
                    result = new String[2];
                    result[0] = "" + code;
                    result[1] = jsObj.getString("access_token");
                }
            } catch (Exception e) {
                Log.e(LOG_TAG, "refreshInfusionsoftToken; E: " + e.getMessage(), 1);
            }
        } catch (Exception e) {
            throw e;
        }
        return result;
    }

    /**
     * Takes the calendar day from dateLong and the clock time from timeLong, both in the default
     * time zone, and joins them as yyyyMMdd'T'HH:mm:ss. That form is sent as a dateTime.iso8601
     * member. Passing one instant twice gives that instant to the second, with milliseconds
     * dropped.
     */
    private static String convertDataInfusionsoft(long dateLong, long timeLong) {
        SimpleDateFormat sdfDate = new SimpleDateFormat("yyyyMMdd", Locale.US);
        SimpleDateFormat sdfTime = new SimpleDateFormat("HH:mm:ss", Locale.US);
        Date resultDate = new Date(dateLong);

        String date = sdfDate.format(resultDate);
        date += "T" + sdfTime.format(new Date(timeLong));
        return date;
    }

    private String sendCallToInfusionsoftCrm(Context _context, ContactInfo contInfo) throws Exception {
        String RESULT = "";
        String taskType = "Call";
        // contInfo.date serves as both the day and the time of ActionDate.
        long startDate = contInfo.date, endDate = contInfo.date;
        // Notes are newline-separated name:value lines that createRequestInInfusionsoftCrm turns
        // into struct members, ActionDescription first.
        String allNotes = "ActionDescription:" + getDataSendTitle(_context, "Call", contInfo);
        if (!TextUtils.isEmpty(contInfo.description)) allNotes += "\nCreationNotes:" + contInfo.description;
        if (!TextUtils.isEmpty(contInfo.crmId))
            allNotes += "\nContactId:" + contInfo.crmId;
        try {
            // The user id comes from CrmData first; only when it is empty is the first CRM user
            // looked up, which also caches it. A failure there is swallowed, so the call is still
            // sent, just without a UserID line.
            String uId = CrmData.getCrmUserName();
            if (TextUtils.isEmpty(uId)) {
                uId = searchUserInInfusionsoftCrm(_context);
            }
            if (!TextUtils.isEmpty(uId))
                allNotes += "\nUserID:" + uId;
        } catch (Exception e) {
            e.printStackTrace();
        }

        // This overload always files priority 3 and type Call; the form-driven overload takes both
        // from spinners.
        allNotes += "\nPriority:3";
        allNotes += "\nObjectType:" + taskType;
        String xmltext = "";

        xmltext = createRequestInInfusionsoftCrm(_context, "DataService.add", "ContactAction", "", allNotes, "ActionDate#" + convertDataInfusionsoft(startDate, endDate));
        // The reply's i4 element carries the new record id, which becomes the result as a string.
        String[] result = infusionsoftXmlRequest(_context, CrmData.getCrmPassword(), 4, "", "", xmltext);
        if (result != null) {
            try {
                JSONObject xmlJSONObj = null;
                xmlJSONObj = XML.toJSONObject(result[1]);
                Log.d(LOG_TAG, "sendCallToInfusionsoftCrm(); aded done call xmlJSONObj = " + xmlJSONObj.toString());
                // Success needs status 200 and no "fault" text anywhere in the raw body, because
                // an XML-RPC fault can still arrive with status 200.
                if (result[0].equals("200") && !result[1].contains("fault")) {
                    xmlJSONObj = xmlJSONObj.getJSONObject("methodResponse");
                    xmlJSONObj = xmlJSONObj.getJSONObject("params").getJSONObject("param").getJSONObject("value");
                    RESULT = xmlJSONObj.getString("i4");
                }
            } catch (org.json.JSONException e) {
                Log.d(LOG_TAG, "sendCallToInfusionsoftCrm(); E: " + e.getMessage());
                e.printStackTrace();
            }
        }
        return RESULT;
    }

    /**
     * Loads one ContactAction by id, asking only for CreationNotes. The limit is only written for
     * query calls, so it plays no part in this load. The stored notes, the audio_file_add_later
     * string and the new description go to Utils.modifyDescription, and its result is returned.
     * null means the load failed or faulted.
     */
    private String getDataAboutCallById(Context _context, String callID, String newCallDescription) throws Exception {
        String RESULT = null;
        String searchFields = "CreationNotes";
        int limit = 1000;
        Log.d(LOG_TAG, "getDataAboutCallById(); param = " + callID, 4);
        String[] callResult = searchRequestInInfusionsoftCrm(_context, "DataService.load", "ContactAction", "", callID, limit, new String[]{searchFields});
        if (callResult != null) {
            try {
                JSONObject xmlJSONObj = null;
                xmlJSONObj = XML.toJSONObject(callResult[1]);
                Log.d(LOG_TAG, "getDataAboutCallById();  search xmlJSONObj = " + xmlJSONObj.toString());
                if (callResult[0].equals("200") && !callResult[1].contains("fault")) {
                    xmlJSONObj = xmlJSONObj.getJSONObject("methodResponse");
                    // One field was requested, so the struct holds a single member and member is
                    // an object. Any reply without this path throws a JSONException, which is
                    // caught below and leaves null.
                    String existCallDescription = xmlJSONObj.getJSONObject("params").getJSONObject("param").getJSONObject("value").getJSONObject("struct").getJSONObject("member").getString("value");
                    existCallDescription = Utils.modifyDescription(existCallDescription, _context.getString(R.string.audio_file_add_later), newCallDescription);
                    RESULT = existCallDescription;
                }
            } catch (org.json.JSONException e) {
                Log.e(LOG_TAG, " getDataAboutCallById() E: => " + e.getMessage());
                e.printStackTrace();
            }
        }
        return RESULT;
    }

    /**
     * Two round trips: a load that merges the notes, then DataService.update carrying callID and a
     * single CreationNotes member. A null merge result sends nothing and returns false. True needs
     * a fault-free 200 reply with an i4 value.
     */
    private boolean updateDataAboutCallById(Context _context, String callID, String newCallDescription) throws Exception {
        boolean RESULT = false;
        String methodName = "DataService.update";
        String tableName = "ContactAction";
        String xmltext = "";
        String allNotes = "";
        String existDescription = getDataAboutCallById(_context, callID, newCallDescription);
        if (existDescription == null) return RESULT;
        // The merged text goes through the request builder's line splitting. A line inside it that
        // starts with a listed field name and ':', such as "Priority:", is sent as its own member
        // rather than as part of CreationNotes.
        allNotes = "CreationNotes:" + existDescription;

        xmltext = createRequestInInfusionsoftCrm(_context, methodName, tableName, callID, allNotes, "");
        String[] result = infusionsoftXmlRequest(_context, CrmData.getCrmPassword(), 4, "", "", xmltext);
        if (result != null) {
            JSONObject xmlJSONObj = null;
            try {
                xmlJSONObj = XML.toJSONObject(result[1]);
                Log.d(LOG_TAG, "updateDataAboutCallById(); aded done call xmlJSONObj = " + xmlJSONObj.toString());
                if (result[0].equals("200") && !result[1].contains("fault")) {
                    xmlJSONObj = xmlJSONObj.getJSONObject("methodResponse");
                    xmlJSONObj = xmlJSONObj.getJSONObject("params").getJSONObject("param").getJSONObject("value");
                    String idStr = xmlJSONObj.getString("i4");
                    RESULT = true;
                }
            } catch (JSONException e) {
                Log.d(LOG_TAG, "updateDataAboutCallById(); E: " + e.getMessage());
                e.printStackTrace();
            }
        }
        return RESULT;
    }

    /**
     * Sends a prepared methodCall body, with param sent as the access_token parameter and type
     * handed to RestClient.execute. Returns {status code as text, body}. It returns null when no
     * refresh token is stored, when the request throws, or when a 401 could not be cured by a
     * refresh. After a successful refresh it calls itself with the new access token and returns
     * that call's result.
     */
    private String[] infusionsoftXmlRequest(Context _context, String param, int type, String param1, String param2, String xmltext) {
        String[] result = null;
        String tokenStr = CrmData.getCrmSecurityKey();
        // An empty refresh token stops the request before anything is sent.
        if (TextUtils.isEmpty(tokenStr)) return result;
        // When the cookie slot is empty, a getAppSetting call runs first so that its reply can
        // fill the slot. Every caller here passes an empty param1, so a second attempt follows if
        // the slot is still empty. The request is then sent with or without the Cookie header.
        if (TextUtils.isEmpty(CrmData.getCrmUrl())) {
            Log.d(LOG_TAG, "infusionsoftRequest; Not cookie !!!!!!!!!: ");
            getCookieInInfusionsoftCrm(_context, param, type, param1, param2, xmltext);
        }
        if (TextUtils.isEmpty(CrmData.getCrmUrl())) {
            Log.d(LOG_TAG, "infusionsoftRequest;  url + cookie");
            if (TextUtils.isEmpty(param1)) {
                Log.d(LOG_TAG, "infusionsoftRequest;  url + cookie");
                getCookieInInfusionsoftCrm(_context, param, type, param1, param2, xmltext);
            }
        }

        Log.d(LOG_TAG, "infusionsoftRequest;  url: " + INFUSIONSOFT_XML_URL);
        RestClient restClient = new RestClient(INFUSIONSOFT_XML_URL);
        restClient.addParam("access_token", param);
        restClient.addHeader("Content-Type", "text/xml");
        // The cookie saved by getCookieInInfusionsoftCrm is read back from the getCrmUrl slot.
        String urlCookie = CrmData.getCrmUrl();
        if (!TextUtils.isEmpty(urlCookie))
            restClient.addHeader("Cookie", urlCookie);
        restClient.setXML(xmltext);
        try {
            restClient.execute(type);
            String resultStr = restClient.getResponse();
            int code = restClient.getResponseCode();
            Log.d(LOG_TAG, "infusionsoftRequest;  code: " + code + ";  response = " + resultStr);
            if (code == 401) {
                result = refreshInfusionsoftToken(_context);
                // result is either null or {"200", token}, because refreshInfusionsoftToken
                // returns nothing else. When it is null, that null is returned below.
                if (result != null && result[0].equalsIgnoreCase("200")) {
                    String param2New = result[1];
                    return infusionsoftXmlRequest(_context, param2New, type, param1, param2, xmltext);
                }

            } else {
                // Every status except 401 is passed back with its body, so callers make their own
                // success checks.
                result = new String[2];
                result[0] = "" + code;
                result[1] = resultStr;
            }
        } catch (Exception e) {
            // result is still null whenever this catch runs, so a failed request returns null.
            Log.e(LOG_TAG, "createContactInHighriseCrm; E: " + e.getMessage() + "; code - " + restClient.getResponseCode(), 1);
        }
        return result;
    }

    /**
     * Sends DataService.getAppSetting only to obtain an "app" cookie from the reply headers. On a
     * 200 reply with a body, a non-empty cookie goes into the first slot of saveCrmAccountInfo,
     * the one read by getCrmUrl. Both tokens are kept, but the user-id slot is written empty. It
     * always returns null, so callers read CrmData.getCrmUrl afterwards.
     */
    private String getCookieInInfusionsoftCrm(Context _context, String param, int type, String param1, String param2, String xmltext) {
        String resultStr = "";
        String resultCookie = "";
        String requestXml = "";
        DocumentBuilderFactory dbf = null;
        try {
            dbf = DocumentBuilderFactory.newInstance();
            DocumentBuilder db = dbf.newDocumentBuilder();
            Document document = db.newDocument();

            Element element = document.createElement("methodCall");
            document.appendChild(element);

            String methodName = "DataService.getAppSetting";
            addItemToXmlForInfusionCrm(document, element, "methodName", methodName);
            Element elementP = document.createElement("params");
            element.appendChild(elementP);
            // Params are positional: the token, then the table name, then the setting name, each
            // as <param><value><string>…</string></value></param>.
            addItemExToXmlForInfusionCrmCredential(document, elementP, "string", param);
            addItemExToXmlForInfusionCrmCredential(document, elementP, "string", "Contact");
            addItemExToXmlForInfusionCrmCredential(document, elementP, "string", "optionphonetypes");

            DOMSource domSource = new DOMSource(document);
            StringWriter writer = new StringWriter();
            StreamResult result = new StreamResult(writer);
            TransformerFactory tf = TransformerFactory.newInstance();
            Transformer transformer = tf.newTransformer();
            transformer.transform(domSource, result);
            requestXml = writer.toString();
        } catch (ParserConfigurationException e) {
            Log.e(LOG_TAG, "getCookieInInfusionsoftCrm; E1: " + e.getMessage(), 1);
        } catch (TransformerException e) {
            Log.e(LOG_TAG, "getCookieInInfusionsoftCrm; E2: " + e.getMessage(), 1);
        } catch (Exception e) {
            e.printStackTrace();
            Log.e(LOG_TAG, "getCookieInInfusionsoftCrm; E2: " + e.getMessage(), 1);
        }

        Log.d(LOG_TAG, "getCookieInInfusionsoftCrm;  url: " + INFUSIONSOFT_XML_URL);
        RestClient restClient = new RestClient(INFUSIONSOFT_XML_URL);
        restClient.addParam("access_token", param);
        restClient.addHeader("Content-Type", "text/xml");
        restClient.setXML(requestXml);
        try {
            restClient.execute(4);
            resultStr = restClient.getResponse();
            int code = restClient.getResponseCode();

            if (code == 200 && !TextUtils.isEmpty(resultStr)) {
                // Only a 200 reply with a non-empty body is trusted to carry the cookie.
                resultCookie = restClient.getCookies("app");
                if (!TextUtils.isEmpty(resultCookie)) {
                    CrmData.saveCrmAccountInfo(resultCookie, "", CrmData.getCrmPassword(), "", CrmData.getCrmSecurityKey(), true);
                }
            }
            Log.d(LOG_TAG, "getCookieInInfusionsoftCrm;  app: " + restClient.getCookies("app"));
            Log.d(LOG_TAG, "getCookieInInfusionsoftCrm;  code: " + code + ";  response = " + resultStr);
            // The JSON conversion only feeds the log line; nothing from the parsed reply is kept.
            if (resultStr != null) {
                try {
                    {
                        JSONObject xmlJSONObj = null;
                        xmlJSONObj = XML.toJSONObject(resultStr);
                        Log.d(LOG_TAG, "getCookieInInfusionsoftCrm(); xmlJSONObj = " + xmlJSONObj.toString(), 1);
                    }
                } catch (org.json.JSONException e) {
                    e.printStackTrace();
                }
            }
        } catch (Exception e) {
            Log.e(LOG_TAG, "getCookieInInfusionsoftCrm; E: " + e.getMessage() + "; code - " + restClient.getResponseCode(), 1);
        }
        return null;
    }

    /**
     * Builds a ContactAction from the edit form's saved JSON. titleEdit and notesEdit give
     * ActionDescription and CreationNotes, dueDateText and dueTimeText give ActionDate, and
     * typeSpinner and prioritySpinner give ObjectType and Priority. Returns false without a stored
     * access token, or unless the reply is a fault-free 200 with an i4 id. If any of the
     * titleEdit, notesEdit or spinner entries is missing, getJSONObject throws out of the method.
     */
    private boolean sendCallToInfusionsoftCrm(Context mContext, ContactInfo contInfo, JSONObject jObj) throws Exception {
        boolean RESULT = false;
        String tokenStr = CrmData.getCrmPassword();
        if (TextUtils.isEmpty(tokenStr)) return RESULT;
        String title = jObj.getJSONObject("titleEdit").getString("value");
        String notes = jObj.getJSONObject("notesEdit").getString("value");
        // A stored -1 means "now" and is replaced with the current time. An absent value gets the
        // default -100, which is not replaced and is passed on as a millisecond count.
        long startDate = jObj.getJSONObject("dueDateText").optLong("value", -100);
        long endDate = jObj.getJSONObject("dueTimeText").optLong("value", -100);

        if (startDate == -1) {
            Calendar currentDateTime = Calendar.getInstance();
            startDate = currentDateTime.getTimeInMillis();
        }
        if (endDate == -1) {
            Calendar currentDateTime = Calendar.getInstance();
            endDate = currentDateTime.getTimeInMillis();
        }
        JSONObject typeV = jObj.getJSONObject("typeSpinner");
        JSONObject prioV = jObj.getJSONObject("prioritySpinner");
        // Spinner positions index this array, so only positions 0 and 1 are valid for the type
        // spinner, and 1 gives "Task". Priority is the position plus one, e.g. position 2 gives
        // "3". A missing or -1 position leaves the field "", producing a line such as "Priority:"
        // with an empty value.
        String[] ls = {"Call", "Task"};
        String taskType = "", priority = "";
        int val = typeV.optInt("value", -1);
        if (val > -1) taskType = ls[val];
        val = prioV.optInt("value", -1);
        if (val > -1) priority = "" + (val + 1);

        String allNotes = "ActionDescription:" + title;
        if (!TextUtils.isEmpty(notes)) allNotes += "\nCreationNotes:" + notes;
        if (!TextUtils.isEmpty(contInfo.crmId))
            allNotes += "\nContactId:" + contInfo.crmId;
        try {
            String uId = CrmData.getCrmUserName();
            if (TextUtils.isEmpty(uId)) {
                uId = searchUserInInfusionsoftCrm(mContext);
            }
            if (!TextUtils.isEmpty(uId)) allNotes += "\nUserID:" + uId;
        } catch (Exception e) {
            e.printStackTrace();
        }
        allNotes += "\nPriority:" + priority;
        allNotes += "\nObjectType:" + taskType;

        String methodName = "DataService.add";
        String tableName = "ContactAction";
        String xmltext = "";
        // ActionDate is passed as a name#value line so that it becomes a dateTime member rather
        // than a string.
        xmltext = createRequestInInfusionsoftCrm(mContext, methodName, tableName, "", allNotes, "ActionDate#" + convertDataInfusionsoft(startDate, endDate));
        String[] result = infusionsoftXmlRequest(mContext, CrmData.getCrmPassword(), 4, "", "", xmltext);
        if (result != null) {
            JSONObject xmlJSONObj = null;
            try {
                xmlJSONObj = XML.toJSONObject(result[1]);
                Log.d(LOG_TAG, "sendCallToInfusionsoftCrm(); aded done call xmlJSONObj = " + xmlJSONObj.toString());
                if (result[0].equals("200") && !result[1].contains("fault")) {
                    xmlJSONObj = xmlJSONObj.getJSONObject("methodResponse");
                    xmlJSONObj = xmlJSONObj.getJSONObject("params").getJSONObject("param").getJSONObject("value");
                    String idStr = xmlJSONObj.getString("i4");
                    RESULT = true;
                }
            } catch (org.json.JSONException e) {
                Log.d(LOG_TAG, "sendCallToInfusionsoftCrm(); E: " + e.getMessage());
                e.printStackTrace();
            }
        }
        return RESULT;
    }

    /**
     * Builds a methodCall whose params are, in order: the access token, creatingField (a table
     * name, if non-empty), id (if non-empty) and one struct of members. Add calls pass only the
     * table, while update calls also pass the id. Returns the XML text, or "" if any step throws.
     * That includes a notes line without ':' or a date line without '#'.
     */
    private String createRequestInInfusionsoftCrm(Context mContext, String methodName, String creatingField, String id, String creatingFieldVal, String otherFieldVal) throws Exception {
        String tokenStr = CrmData.getCrmPassword();
        String xmltext = "";

        Log.d(LOG_TAG, "createRequestInInfusionsoftCrm(); creatingField = " + creatingField);
        Log.d(LOG_TAG, "createRequestInInfusionsoftCrm(); methodName = " + methodName);
        DocumentBuilderFactory dbf = null;
        try {
            dbf = DocumentBuilderFactory.newInstance();
            DocumentBuilder db = dbf.newDocumentBuilder();
            Document document = db.newDocument();
            Element element = document.createElement("methodCall");
            document.appendChild(element);

            addItemToXmlForInfusionCrm(document, element, "methodName", methodName);

            Element elementP = document.createElement("params");
            element.appendChild(elementP);
            addItemExToXmlForInfusionCrmCredential(document, elementP, "string", tokenStr);
            // Skipping an empty value drops the param entirely, which shifts the positions of
            // those after it.
            if (!TextUtils.isEmpty(creatingField)) {
                addItemExToXmlForInfusionCrmCredential(document, elementP, "string", creatingField);
            }
            if (!TextUtils.isEmpty(id)) {
                addItemExToXmlForInfusionCrmCredential(document, elementP, "string", id);
            }
            {
                Element elementP1 = document.createElement("param");
                elementP.appendChild(elementP1);
                Element valE = document.createElement("value");
                elementP1.appendChild(valE);
                Element singleValE = document.createElement("struct");
                valE.appendChild(singleValE);
                // "name:value" lines become string members
                if (!TextUtils.isEmpty(creatingFieldVal)) {
                    // Each field starts a line as "name:value"; the value is all the text after the
                    // first ':' (a link's "https://" included) and may be empty. A line that does not
                    // start with one of the field names written here continues the value above.
                    String[] keys = creatingFieldVal.split("\n(?=(CreationNotes|ContactId|UserID|Priority|ObjectType|FirstName|ContactNotes|Phone1|Phone1Type|CompanyID):)");
                    // For "ActionDescription:Call\nCreationNotes:x\ny\nPriority:3" the split gives
                    // three pieces. ActionDescription gets "Call", CreationNotes gets "x\ny" and
                    // Priority gets "3", because the line "y" starts with no listed name.
                    if (keys.length > 1) {
                        for (String key : keys) {
                            // A block starting with "\n" plus a listed name, as when a contact has
                            // no last name, yields an empty first piece that is skipped here.
                            if (TextUtils.isEmpty(key)) continue;
                            String[] val = key.split(":", 2);
                            addItemExToXmlForInfusionCrm(document, singleValE, "string", val[0], val[1]);
                        }
                    } else {
                        // A single line still needs its ':', e.g. "Company:X" becomes member
                        // Company with string value X; without one, val[1] is out of range and the
                        // whole request comes back "".
                        String[] val = creatingFieldVal.split(":", 2);
                        addItemExToXmlForInfusionCrm(document, singleValE, "string", val[0], val[1]);
                    }
                }
                // "name#value" lines become dateTime members
                if (!TextUtils.isEmpty(otherFieldVal)) {
                    // Lines are name#value, split on every '#', so the value is only the text
                    // between the first and second '#'. "ActionDate#…" becomes member ActionDate
                    // with a dateTime.iso8601 value.
                    String[] keys = otherFieldVal.split("\n");
                    if (keys.length > 1) {
                        for (String key : keys) {
                            String[] val = key.split("#");
                            addItemExToXmlForInfusionCrm(document, singleValE, "dateTime.iso8601", val[0], val[1]);
                        }
                    } else {
                        String[] val = otherFieldVal.split("#");
                        addItemExToXmlForInfusionCrm(document, singleValE, "dateTime.iso8601", val[0], val[1]);
                    }
                }

            }

            // The identity Transformer from newTransformer writes the DOM out as text; the other
            // builders here use the same pattern.
            DOMSource domSource = new DOMSource(document);
            StringWriter writer = new StringWriter();
            StreamResult result = new StreamResult(writer);
            TransformerFactory tf = TransformerFactory.newInstance();
            Transformer transformer = tf.newTransformer();
            transformer.transform(domSource, result);
            xmltext = writer.toString();

        } catch (Exception ex) {
            ex.printStackTrace();
            Log.e(LOG_TAG, "createRequestInInfusionsoftCrm(); E:  " + ex.getMessage());
        } catch (TransformerFactoryConfigurationError error) {
            error.printStackTrace();
            Log.e(LOG_TAG, "createRequestInInfusionsoftCrm(); E:  " + error.getMessage());
        }

        return xmltext;
    }

    /**
     * Assembles LastName, FirstName, ContactNotes, Phone1 with Phone1Type Work, and CompanyID,
     * each only when its source is non-empty. The company step runs first and may issue a query
     * and an add of its own. On success it returns {"name", "id"} as a JSON string. For example,
     * first name "Sam" with an empty last name gives the name "Sam" after trimming. Otherwise it
     * returns "".
     */
    private String createContactInInfusionsoftCrm(Context mContext, ContactInfo contInfo) throws Exception {
        String RESULT = "";

        String allNotes = "";
        if (!TextUtils.isEmpty(contInfo.lastName))
            allNotes = "LastName:" + contInfo.lastName;
        if (!TextUtils.isEmpty(contInfo.firstName))
            allNotes += "\nFirstName:" + contInfo.firstName;
        if (!TextUtils.isEmpty(contInfo.description))
            allNotes += "\nContactNotes:" + contInfo.description;

        if (!TextUtils.isEmpty(contInfo.number)) {
            allNotes += "\nPhone1:" + contInfo.number;
            allNotes += "\nPhone1Type:Work";
        }
        // An empty cID, from several matching companies or a failed lookup, leaves the contact
        // without a CompanyID line.
        if (!TextUtils.isEmpty(contInfo.company)) {
            String cID = searchOrAddCompanyInInfusionsoftCrm(mContext, contInfo.company);
            if (!TextUtils.isEmpty(cID))
                allNotes += "\nCompanyID:" + cID;
        }

        String methodName = "DataService.add";
        String tableName = "Contact";
        String xmltext = "";

        xmltext = createRequestInInfusionsoftCrm(mContext, methodName, tableName, "", allNotes, "");
        String[] result = infusionsoftXmlRequest(mContext, CrmData.getCrmPassword(), 4, "", "", xmltext);
        if (result != null) {
            JSONObject xmlJSONObj = null;
            try {
                xmlJSONObj = XML.toJSONObject(result[1]);
                Log.d(LOG_TAG, "createContactInInfusionsoftCrm(); xmlJSONObj = " + xmlJSONObj.toString());
                if (result[0].equals("200") && !result[1].contains("fault")) {
                    xmlJSONObj = xmlJSONObj.getJSONObject("methodResponse");
                    xmlJSONObj = xmlJSONObj.getJSONObject("params").getJSONObject("param").getJSONObject("value");
                    String idStr = xmlJSONObj.getString("i4");
                    xmlJSONObj = new JSONObject();
                    xmlJSONObj.put("name", (contInfo.firstName + " " + contInfo.lastName).trim());
                    xmlJSONObj.put("id", idStr);
                    RESULT = xmlJSONObj.toString();
                }
            } catch (org.json.JSONException e) {
                e.printStackTrace();
            }
        }
        return RESULT;
    }

    /**
     * Appends <name>nameValue</name> under element. An empty or null value gives an empty element
     * such as <string/>, with no text node.
     */
    private void addItemToXmlForInfusionCrm(Document doc, Element element, String name, String nameValue) throws Exception {
        Element eName = doc.createElement(name);
        if (!TextUtils.isEmpty(nameValue))
            eName.appendChild(doc.createTextNode(nameValue));
        element.appendChild(eName);
    }

    /**
     * Writes one struct member,
     * <member><name>nameValue</name><value><type>typeValue</type></value></member>, where type is
     * an XML-RPC tag such as string or dateTime.iso8601.
     */
    private void addItemExToXmlForInfusionCrm(Document doc, Element element, String type, String nameValue, String typeValue) throws Exception {
        Element eMember = doc.createElement("member");
        element.appendChild(eMember);
        addItemToXmlForInfusionCrm(doc, eMember, "name", nameValue);
        Element eValue = doc.createElement("value");
        eMember.appendChild(eValue);
        addItemToXmlForInfusionCrm(doc, eValue, type, typeValue);
    }

    /**
     * Writes one positional parameter, <param><value><type>typeValue</type></value></param>; used
     * for the token, table name, id and query ints.
     */
    private void addItemExToXmlForInfusionCrmCredential(Document doc, Element element, String type, String typeValue) throws Exception {
        Element eMember = doc.createElement("param");
        element.appendChild(eMember);
        Element eValue = doc.createElement("value");
        eMember.appendChild(eValue);
        addItemToXmlForInfusionCrm(doc, eValue, type, typeValue);
    }

    /**
     * Wraps one name/value pair in a struct parameter, the search criterion of a query call; the
     * value may hold '%' wildcards.
     */
    private void addSearchValueItemExToXmlForInfusionCrm(Document doc, Element element, String nameValue, String typeValue) throws Exception {
        Element paramE = doc.createElement("param");
        element.appendChild(paramE);
        Element eValue = doc.createElement("value");
        paramE.appendChild(eValue);
        Element singleValE = doc.createElement("struct");
        eValue.appendChild(singleValE);
        addItemExToXmlForInfusionCrm(doc, singleValE, "string", nameValue, typeValue);
    }

    /**
     * Writes the names of the fields to return as an array parameter of string values; an empty
     * array gives an empty <data/>.
     */
    private void addSearchRetFieldItemExToXmlForInfusionCrm(Document doc, Element element, String[] fields) throws Exception {
        Element paramE = doc.createElement("param");
        element.appendChild(paramE);
        Element eValue = doc.createElement("value");
        paramE.appendChild(eValue);
        Element singleValE = doc.createElement("array");
        eValue.appendChild(singleValE);
        Element dataE = doc.createElement("data");
        singleValE.appendChild(dataE);
        for (int i = 0; i < fields.length; i++) {
            Element eValue1 = doc.createElement("value");
            dataE.appendChild(eValue1);
            addItemToXmlForInfusionCrm(doc, eValue1, "string", fields[i]);
        }
    }

    /**
     * Queries Company for records matching cName (sent without wildcards), returning only Id. One
     * match returns its id, and several matches, where value converts to an array, return "". No
     * match, where data has no nested object and getJSONObject throws, creates the company and
     * returns the new id. A parse failure returns "" without creating anything.
     */
    private String searchOrAddCompanyInInfusionsoftCrm(Context mContext, String cName) throws Exception {
        String cID = "";
        String searchingTerms = "Company";
        String callID = cName;
        String searchFields = "Id";
        int limit = 1000;

        String[] callResult = searchRequestInInfusionsoftCrm(mContext, "DataService.query", "Company", searchingTerms, callID, limit, new String[]{searchFields});
        if (callResult != null) {
            try {
                JSONObject xmlJSONObj = null;
                xmlJSONObj = XML.toJSONObject(callResult[1]);
                Log.d(LOG_TAG, "searchOrAddCompanyInInfusionsoftCrm();  search xmlJSONObj = " + xmlJSONObj.toString());
                if (callResult[0].equals("200") && !callResult[1].contains("fault")) {
                    xmlJSONObj = xmlJSONObj.getJSONObject("methodResponse");
                    xmlJSONObj = xmlJSONObj.getJSONObject("params").getJSONObject("param").getJSONObject("value").getJSONObject("array");
                    JSONObject existCallDescription = null;
                    try {
                        existCallDescription = xmlJSONObj.getJSONObject("data");
                    } catch (org.json.JSONException e) {
                        Log.e(LOG_TAG, " searchOrAddCompanyInInfusionsoftCrm() Not Find company E: => " + e.getMessage());
                        e.printStackTrace();
                    }
                    if (existCallDescription != null) {
                        if (existCallDescription.optJSONArray("value") == null) {
                            JSONObject tempValue = existCallDescription.getJSONObject("value");
                            if (tempValue != null) {
                                // Only Id was requested, so the struct holds one member and member
                                // is an object, not an array.
                                cID = tempValue.getJSONObject("struct").getJSONObject("member").getJSONObject("value").getString("i4");
                            }
                        }
                    } else {
                        cID = createCompanyInInfusionsoftCrm(mContext, cName);
                    }
                }
            } catch (org.json.JSONException e) {
                Log.e(LOG_TAG, " searchOrAddCompanyInInfusionsoftCrm() E: => " + e.getMessage());
                e.printStackTrace();
            }
        }
        return cID;
    }

    /**
     * Adds a Company record whose single Company field is cName and returns its i4 id as text. It
     * returns "" when no access token is stored or the request fails.
     */
    private String createCompanyInInfusionsoftCrm(Context mContext, String cName) throws Exception {
        String RESULT = "";
        String tokenStr = CrmData.getCrmPassword();
        if (TextUtils.isEmpty(tokenStr)) return RESULT;

        Log.d(LOG_TAG, "createCompanyInInfusionsoftCrm();  Company:" + cName);
        String xmltext = "";
        try {
            xmltext = createRequestInInfusionsoftCrm(mContext, "DataService.add", "Company", "", "Company:" + cName, "");
            String[] result = infusionsoftXmlRequest(mContext, CrmData.getCrmPassword(), 4, "", "", xmltext);
            if (result != null) {
                JSONObject xmlJSONObj = null;
                try {
                    xmlJSONObj = XML.toJSONObject(result[1]);
                    Log.d(LOG_TAG, "createCompanyInInfusionsoftCrm(); xmlJSONObj = " + xmlJSONObj.toString());
                    if (result[0].equals("200") && !result[1].contains("fault")) {
                        xmlJSONObj = xmlJSONObj.getJSONObject("methodResponse");
                        xmlJSONObj = xmlJSONObj.getJSONObject("params").getJSONObject("param").getJSONObject("value");
                        String idStr = xmlJSONObj.getString("i4");
                        RESULT = idStr;
                    }
                } catch (org.json.JSONException e) {
                    Log.e(LOG_TAG, "createCompanyInInfusionsoftCrm(); E:  " + e.getMessage());
                    e.printStackTrace();
                }
            }
        } catch (org.json.JSONException e) {
            Log.e(LOG_TAG, "createCompanyInInfusionsoftCrm(); E:  " + e.getMessage());
            e.printStackTrace();
        }
        return RESULT;
    }

    /**
     * Builds and sends a read call and returns infusionsoftXmlRequest's pair or null. When the
     * method name contains "query", the params after the token and table are the limit, a fixed 0,
     * the search struct and the return fields. Any other method name, a load, gets the id string
     * and then the return fields instead. If building fails, an empty body is sent anyway.
     */
    private String[] searchRequestInInfusionsoftCrm(Context mContext, String methodName, String tableName, String searchTerm, String searchValue, int limit, String[] searchFields) throws Exception {

        String xmltext = "";
        String tokenStr = CrmData.getCrmPassword();
        try {
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            DocumentBuilder db = dbf.newDocumentBuilder();
            Document document = db.newDocument();

            Element element = document.createElement("methodCall");
            document.appendChild(element);
            addItemToXmlForInfusionCrm(document, element, "methodName", methodName);
            Element elementP = document.createElement("params");
            element.appendChild(elementP);
            addItemExToXmlForInfusionCrmCredential(document, elementP, "string", tokenStr);
            addItemExToXmlForInfusionCrmCredential(document, elementP, "string", tableName);
            if (methodName.contains("query")) {
                addItemExToXmlForInfusionCrmCredential(document, elementP, "int", limit + "");
                addItemExToXmlForInfusionCrmCredential(document, elementP, "int", "" + 0);
                addSearchValueItemExToXmlForInfusionCrm(document, elementP, searchTerm, searchValue);
            } else {
                addItemExToXmlForInfusionCrmCredential(document, elementP, "string", searchValue);
            }

            addSearchRetFieldItemExToXmlForInfusionCrm(document, elementP, searchFields);
            DOMSource domSource = new DOMSource(document);
            StringWriter writer = new StringWriter();
            StreamResult result = new StreamResult(writer);
            TransformerFactory tf = TransformerFactory.newInstance();
            Transformer transformer = tf.newTransformer();
            transformer.transform(domSource, result);
            xmltext = writer.toString();
        } catch (Exception | TransformerFactoryConfigurationError e) {
            Log.e(LOG_TAG, "searchRequestInInfusionsoftCrm(); E:  " + e.getMessage());
        }
        String[] result = infusionsoftXmlRequest(mContext, CrmData.getCrmPassword(), 4, "", "", xmltext);
        return result;
    }

    /**
     * Queries User with Id matching "%" and limit 1, so it takes the first user in the reply. The
     * id is returned and cached in the user slot, so later sends skip this lookup until a cookie
     * save clears that slot again. Returns "" when nothing came back.
     */
    private String searchUserInInfusionsoftCrm(Context mContext) throws Exception {
        String RESULT = "";
        String searchingVal = "Id";
        String callID = "%";
        String searchFields = "Id";
        int limit = 1;

        String[] callResult = searchRequestInInfusionsoftCrm(mContext, "DataService.query", "User", searchingVal, callID, limit, new String[]{searchFields});
        if (callResult != null) {
            try {
                JSONObject xmlJSONObj = null;
                xmlJSONObj = XML.toJSONObject(callResult[1]);
                Log.d(LOG_TAG, "searchUserInInfusionsoftCrm();  search xmlJSONObj = " + xmlJSONObj.toString());
                if (callResult[0].equals("200") && !callResult[1].contains("fault")) {
                    xmlJSONObj = xmlJSONObj.getJSONObject("methodResponse");
                    xmlJSONObj = xmlJSONObj.getJSONObject("params").getJSONObject("param").getJSONObject("value").getJSONObject("array");
                    JSONObject existUserDescription = null;
                    try {
                        existUserDescription = xmlJSONObj.getJSONObject("data");
                    } catch (org.json.JSONException e) {
                        Log.e(LOG_TAG, " searchUserInInfusionsoftCrm() Not Find company E: => " + e.getMessage());
                        e.printStackTrace();
                    }
                    if (existUserDescription != null) {
                        // With limit 1 the data holds at most one value, so it is read as an
                        // object.
                        JSONObject tempValue = existUserDescription.getJSONObject("value");
                        if (tempValue != null) {
                            RESULT = tempValue.getJSONObject("struct").getJSONObject("member").getJSONObject("value").getString("i4");
                            CrmData.saveCrmAccountInfo(CrmData.getCrmUrl(), RESULT, CrmData.getCrmPassword(), "", CrmData.getCrmSecurityKey(), true);
                        }
                    }
                }
            } catch (org.json.JSONException e) {
                Log.e(LOG_TAG, " searchUserInInfusionsoftCrm() E: => " + e.getMessage());
                e.printStackTrace();
            }
        }
        return RESULT;
    }

    /**
     * Searches contacts with "%term%" queries that return FirstName, LastName, Id and Phone1, and
     * turns each matching record into one result object. Empty input returns null at once. Results
     * are appended without merging, so a contact found by two queries appears twice. null comes
     * back when nothing matched.
     */
    private JSONArray getContactFromInfusionsoftCrmByNameAndPhone(Context mContext, String paramSearch) throws Exception {
        JSONArray RESULT = null;

        Log.d(LOG_TAG, "getContactFromInfusionsoftCrmByNameAndPhone(); param = " + paramSearch, 4);
        if (TextUtils.isEmpty(paramSearch)) return RESULT;
        String lowerNumber;
        if (!paramSearch.isEmpty()) {
            lowerNumber = paramSearch.replace("+", "");
        } else {
            lowerNumber = paramSearch;
        }
        RESULT = new JSONArray();
        int limit = 1000;
        String[] callResult = null;
        String[] searchFields = new String[]{"FirstName", "LastName", "Id", "Phone1"};
        String[] searchingTerms = new String[]{"FirstName", "LastName"};
        // If Utils.isDigitOnly accepts the text once '+' is dropped, "+15551234" becomes
        // "15551234" and one Phone1 query runs with "%15551234%". Otherwise, "Ann" runs two
        // queries, FirstName then LastName, each with "%Ann%".
        if (Utils.isDigitOnly(lowerNumber)) {
            searchingTerms = new String[]{"Phone1"};
        } else {
            // The name search uses the text as typed, so a '+' removed above comes back.
            lowerNumber = paramSearch;
        }
        for (int i = 0; i < searchingTerms.length; i++) {
            callResult = searchRequestInInfusionsoftCrm(mContext, "DataService.query", "Contact", searchingTerms[i], "%" + lowerNumber + "%", limit, searchFields);
            if (callResult != null) {
                try {
                    JSONObject xmlJSONObj = null;
                    xmlJSONObj = XML.toJSONObject(callResult[1]);
                    Log.d(LOG_TAG, "getContactFromInfusionsoftCrmByNameAndPhone();  search xmlJSONObj = " + xmlJSONObj.toString());
                    if (callResult[0].equals("200") && !callResult[1].contains("fault")) {
                        xmlJSONObj = xmlJSONObj.getJSONObject("methodResponse");
                        xmlJSONObj = xmlJSONObj.getJSONObject("params").getJSONObject("param").getJSONObject("value").getJSONObject("array");
                        JSONObject existDataDescription = null;
                        try {
                            existDataDescription = xmlJSONObj.getJSONObject("data");
                        } catch (org.json.JSONException e) {
                            Log.e(LOG_TAG, " getContactFromInfusionsoftCrmByNameAndPhone() Not Find contact E: => " + e.getMessage());
                            e.printStackTrace();
                        }
                        if (existDataDescription != null) {
                            // org.json XML turns a single <value> into an object and repeated ones
                            // into an array, so both shapes are handled and each struct becomes
                            // one result.
                            JSONArray tempA = existDataDescription.optJSONArray("value");
                            if (tempA == null) {
                                JSONObject tempValue = existDataDescription.getJSONObject("value");
                                if (tempValue != null) {
                                    tempA = tempValue.getJSONObject("struct").optJSONArray("member");
                                    RESULT.put(RESULT.length(), infusionsoftCrmRetrieveDara(mContext, tempA));
                                }
                            } else {
                                for (int j = 0; j < tempA.length(); j++) {
                                    JSONArray members = tempA.getJSONObject(j).getJSONObject("struct").optJSONArray("member");
                                    RESULT.put(RESULT.length(), infusionsoftCrmRetrieveDara(mContext, members));
                                }
                            }
                        }

                    }
                } catch (org.json.JSONException e) {
                    Log.e(LOG_TAG, " getContactFromInfusionsoftCrmByNameAndPhone() E: => " + e.getMessage());
                    e.printStackTrace();
                }
            }
        }
        // An empty result becomes null so that callers see a single "not found" value.
        if (RESULT.length() <= 0)
            RESULT = null;
        return RESULT;
    }

    /**
     * Turns one record's member list into {"Name", "Id", "Phone", "attributes": {"type":
     * "Contacts"}}. Name is the last name then the first name, trimmed, so last "X" and first "Y"
     * give "X Y". Id comes from the i4 element, and the other fields from the plain value text. A
     * null list or a malformed member is caught here, leaving whatever was already put, possibly
     * an empty object.
     */
    private JSONObject infusionsoftCrmRetrieveDara(Context mContext, JSONArray tempA) {
        JSONObject result = new JSONObject();
        try {
            String keyval = "";
            String id = "";
            String llName = "";
            String ffName = "";
            String phon = "";
            JSONObject obj1;
            for (int v = 0; v < tempA.length(); v++) {
                obj1 = tempA.getJSONObject(v);
                keyval = obj1.getString("name");
                if (keyval.equalsIgnoreCase("Id"))
                    id = obj1.getJSONObject("value").getString("i4");
                if (keyval.equalsIgnoreCase("LastName"))
                    llName = obj1.getString("value");
                if (keyval.equalsIgnoreCase("FirstName"))
                    ffName = obj1.getString("value");
                if (keyval.equalsIgnoreCase("Phone1")) {
                    keyval = obj1.getString("value");
                    if (!TextUtils.isEmpty(keyval))
                        phon = keyval;
                }
                // These puts run on every pass, so the object only holds complete values once the
                // last member has been read.
                result.put("Name", (llName + " " + ffName).trim());
                result.put("Id", (id + ""));
                result.put("Phone", phon);
                result.put("attributes", new JSONObject().put("type", "Contacts"));
            }
        } catch (Exception e) {
            Log.e(LOG_TAG, "  infusionsoftCrmRetrieveDara() => " + e.getMessage());
        }
        Log.d(LOG_TAG, "  infusionsoftCrmRetrieveDara() => " + result.toString());
        return result;
    }

    /**
     * Each jArray entry must carry "Id" and "Type" strings. Those reads sit outside the try, so a
     * missing one throws out of the method. Every entry triggers its own load of FirstName,
     * LastName, Id and Phone1, and each successful load adds one object.
     */
    private JSONArray getContactFromInfusionsoftCrmById(Context mContext, JSONArray jArray) throws Exception {
        JSONArray RESULT = new JSONArray();

        int nAct = jArray.length();
        // An empty input returns null at once, the same value as "nothing found".
        if (nAct == 0) return null;
        for (int i = 0; i < nAct; i++) {
            String param = jArray.getJSONObject(i).getString("Id");
            String type = jArray.getJSONObject(i).getString("Type");
            Log.d(LOG_TAG, "getContactFromInfusionsoftCrmById(); param = " + param, 4);

            String searchTerm = "";
            String searchValue = param;
            int limit = 1000;
            String[] callResult = searchRequestInInfusionsoftCrm(mContext, "DataService.load", "Contact", searchTerm, searchValue, limit, new String[]{"FirstName", "LastName", "Id", "Phone1"});
            if (callResult != null) {
                try {
                    JSONObject xmlJSONObj = null;
                    xmlJSONObj = XML.toJSONObject(callResult[1]);
                    Log.d(LOG_TAG, "getContactFromInfusionsoftCrmById();  search xmlJSONObj = " + xmlJSONObj.toString());
                    if (callResult[0].equals("200") && !callResult[1].contains("fault")) {
                        xmlJSONObj = xmlJSONObj.getJSONObject("methodResponse");
                        xmlJSONObj = xmlJSONObj.getJSONObject("params").getJSONObject("param").getJSONObject("value").getJSONObject("struct");
                        JSONArray tempA = xmlJSONObj.optJSONArray("member");
                        RESULT.put(RESULT.length(), infusionsoftCrmRetrieveDara(mContext, tempA));
                    }
                } catch (org.json.JSONException e) {
                    Log.e(LOG_TAG, " getContactFromInfusionsoftCrmById() E: => " + e.getMessage());
                    e.printStackTrace();
                }
            }
        }
        if (RESULT.length() <= 0)
            RESULT = null;
        return RESULT;
    }

    /**
     * The due date and due time views carry configure-JSON keys as tags. An entry still at -1 is
     * set to the current time, with the same instant for both. The send path would read -1 as
     * "now" anyway, but the form then shows a concrete time. A missing or non-numeric value is
     * logged and left unchanged.
     */
    @Override
    public void afterConfigureInflateView() {
        long dateValue = Calendar.getInstance().getTimeInMillis();
        TextView dueDateText = (TextView) mainParentView.findViewById(R.id.due_date_text);
        TextView dueTimeText = (TextView) mainParentView.findViewById(R.id.due_time_text);
        String dateKey = dueDateText.getTag().toString();
        String timeKey = dueTimeText.getTag().toString();
        JSONObject dateText = getItemConfigureJson(dateKey);
        try {
            long oldvalue = dateText.getLong("value");
            if (oldvalue == -1)
                setValue(dateKey, dateValue);
        } catch (JSONException e) {
            Log.e(LOG_TAG, "afterConfigureInflateView() dateText E: " + e.getMessage());
        }
        dateText = getItemConfigureJson(timeKey);
        try {
            long oldvalue = dateText.getLong("value");
            if (oldvalue == -1)
                setValue(timeKey, dateValue);
        } catch (JSONException e) {
            Log.e(LOG_TAG, "afterConfigureInflateView() dateText E: " + e.getMessage());
        }
    }

    /**
     * Runs the base setup, then reads the view's tag as a String; an empty or missing tag ends the
     * method early.
     */
    @Override
    public void configureView(final View mainView) {
        super.configureView(mainView);
        long dateValue = Calendar.getInstance().getTimeInMillis();
        String dateTimeValue = (String) mainView.getTag();
        if (TextUtils.isEmpty(dateTimeValue)) {
            return;
        }
        Objects.requireNonNull(dateTimeValue);
    }

    /**
     * The same task layout is inflated whatever typeData is.
     */
    @Override
    public int getInflateResourceId(String typeData) {
        return R.layout.activity_edit_task_infusionsoft;
    }

    /**
     * The title is required. When it is empty, a toast built from field_required and title is
     * shown, focus moves to the title field, and false is returned with nothing saved. Otherwise
     * the spinner positions, title and notes are stored under their views' tags and the stored
     * dueDateText value is copied to viewDateText. The send path reads entries back under
     * titleEdit, notesEdit, typeSpinner, prioritySpinner, dueDateText and dueTimeText.
     */
    @Override
    public boolean saveDataToJson() {
        boolean RESULT = false;
        View mainView = mainParentView;
        JSONObject json = null;
        String tag = (String) mainView.getTag();
        Log.e("Configure Infusionsoft", "saveDataToJson() Start Save Json; typeDataSend =  " + typeDataSend);
        String jsonViewStr = tag;
        json = getItemConfigureJson(jsonViewStr);

        EditText titleEdit = (EditText) mainView.findViewById(R.id.title_edit);
        Spinner priority_spinner = (Spinner) mainView.findViewById(R.id.priority_spinner);
        Spinner type_spinner = (Spinner) mainView.findViewById(R.id.type_spinner);
        EditText notes_edit = (EditText) mainView.findViewById(R.id.note_edit);

        if (TextUtils.isEmpty(titleEdit.getText().toString())) {
            Toast.makeText(context, String.format(context.getString(R.string.field_required), context.getString(R.string.title)), Toast.LENGTH_LONG).show();
            titleEdit.setFocusableInTouchMode(true);
            titleEdit.requestFocus();
            return RESULT;
        }
        // Positions are stored as ints. The send path uses the type position as an index into its
        // Call/Task list and adds one to the priority position.
        setValue(priority_spinner.getTag().toString(), priority_spinner.getSelectedItemPosition());
        setValue(type_spinner.getTag().toString(), type_spinner.getSelectedItemPosition());
        setValue("viewDateText", getItemConfigureJson("dueDateText").optLong("value"));
        setValue(titleEdit.getTag().toString(), titleEdit.getText().toString());
        setValue(notes_edit.getTag().toString(), notes_edit.getText().toString());
        RESULT = true;
        return RESULT;
    }
}
