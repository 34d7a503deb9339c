/*
 * Connects the app's call logging to a CRM's XML REST API and backs a task-edit form for that CRM.
 * The public interface methods hand off to private helpers, which build request bodies as DOM
 * documents and send them through crmRequest. crmRequest checks the login state and key held in
 * CrmData, fetching a token first when the key is empty, and crmRequestEx retries once after a
 * 401. Responses are parsed with Utils.getDocument; failures go to ErrorLog, and each send or
 * create is recorded through CallDetails.event. The form methods read and write values in the base
 * class's configuration JSON, keyed by each view's tag.
 */
package com.fenvidex.phone2crm.CRMS;

import android.content.Context;
import android.text.TextUtils;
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
import com.fenvidex.phone2crm.util.DateTimeUtils;

import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class Highrise extends EntityBaseConfig implements IBaseConfig {
    private final String LOG_TAG = "Highrise";

    /**
     * Request paths are relative to the account's base URL and are joined to it by
     * getHighriseCrmApiUrl. The ones containing %s are filled with an id through String.format, so
     * peopleIdUrl with "42" becomes "people/42.xml".
     */
    public static final String peopleSearchUrl = "people/search.xml";
    public static final String partySearchUrl = "parties/search.xml";
    public static final String peopleUrl = "people.xml";
    public static final String taskUrl = "tasks.xml";
    public static final String meUrl = "me";
    public static final String peopleIdUrl = "people/%s.xml";
    public static final String taskCategoryUrl = "task_categories.xml";
    public static final String taskIdUrl = "tasks/%s.xml";

    /**
     * Under a Japanese default locale, the form's date and time formats are replaced with
     * Japanese-style patterns. Every other locale keeps whatever the base class sets.
     */
    public Highrise (Context ctx) {
        super(ctx);

        if (Locale.getDefault().getLanguage().equalsIgnoreCase("ja")) {
            setDateFormat("yyyy年 MM月 dd日");
            setTimeFormat("HH時 mm分");
        }
    }

    @Override
    public String crmLogin(Context context, String crmUrl, String crmUserName, String crmPassword, String domain) throws Exception {
        return loginHighrise(context, crmUserName, crmPassword, crmUrl);
    }

    @Override
    public String sendDataAboutCallToCrm(Context context, ContactInfo contact) throws Exception {
        return sendCallToHighriseCrm(context, contact);
    }

    @Override
    public void correctSaveSet(Context context) {
        Utils.corectSaveSets(context);
    }

    /**
     * Clears ErrorLog before anything else, so any error left afterwards comes from this send. The
     * note must carry a non-empty "typeDataSend". Without it, or with a null note, an error is
     * logged and false is returned without any request.
     */
    @Override
    public boolean sendDataToCrm(Context context, ContactInfo contact, JSONObject jsonNoteCurrentTaskSelected) throws Exception {
        ErrorLog.clear();

        if (jsonNoteCurrentTaskSelected != null) {
            String typeDataSend = jsonNoteCurrentTaskSelected.optString("typeDataSend");
            if (!TextUtils.isEmpty(typeDataSend)) {
                return sendSomeCallsToHighriseCrm(context, contact, jsonNoteCurrentTaskSelected, typeDataSend);
            } else {
                Log.e(LOG_TAG, "sendDataToCrm: Unkn TypeDataSend");
                ErrorLog.set(0, "Unkn TypeDataSend", "", "");
            }
        } else {
            Log.e(LOG_TAG, "sendDataToCrm: Empty JSON");
            ErrorLog.set(0, "Empty JSON", "", "");
        }

        return false;
    }

    @Override
    public String createContactInCrm(Context context, ContactInfo contact) throws Exception {
        return  createContactInHighriseCrm(context, contact);
    }

    /**
     * Searches by the given text only. withoutKeys has no effect on the result.
     */
    @Override
    public JSONArray searchObjectEvent(Context context, String objName, boolean withoutKeys) throws Exception {
        return getContactFromHighriseCrm(context, objName);
    }

    @Override
    public JSONArray searchObjectID(Context context, JSONArray jsonArrayGetItemSelected) throws Exception {
        return getContactFromHighriseCrmById(context, jsonArrayGetItemSelected);
    }

    @Override
    public boolean updateDataAboutCallToCrm(Context context, String taskId, String data) throws Exception {
        return updateDataAboutCallToCrm(taskId , data);
    }

    /**
     * Logs in by fetching the token directly; the argument order is rearranged for
     * highriseCrmGetToken.
     */
    private String loginHighrise (Context context, String crmUserName, String crmPassword, String crmUrl_) {
        String crmKey = highriseCrmGetToken(context, crmUserName, crmPassword, crmUrl_);
        return crmKey;
    }

    /**
     * Calls the "me" path with the user name and password as basic auth and takes the first
     * non-empty <token> found inside any <user> element. A token is saved to CrmData together with
     * the URL and credentials, so later requests can use it as their key. Returns "" on a network
     * exception, a parse failure, a non-200 status or a missing token, with ErrorLog set to say
     * why.
     */
    private String highriseCrmGetToken(Context context, String crmUserName, String crmPassword, String crmUrl_) {
        String url = getHighriseCrmApiUrl(crmUrl_, meUrl);

        url = Utils.validAndFixURL(url);
        RestClient rClient = new RestClient(url);
        rClient.addBaseAuthorization(crmUserName, crmPassword);
        rClient.addHeader("Content-Type", "application/xml");

        try {
            // Uses method code 1, the same code as the read requests further down.
            rClient.execute(1);
        } catch (Exception e) {
            String errText = context.getString(R.string.unable_resolve_host);
            ErrorLog.set(0,errText,"","");
            Log.e(LOG_TAG, "highriseCrmGetToken; E: " + e.getMessage());

            return "";
        }

        String response = rClient.getResponse();
        String val = "";
        // The response carries the account token, so only the code is logged
        Log.d(LOG_TAG, "highriseCrmGetToken code " + rClient.getResponseCode());

        if (rClient.getResponseCode() == 200) {
            Document document;

            try {
                String s = response;
                document = Utils.getDocument(s);

                if (document != null) {
                    NodeList todoNode = document.getElementsByTagName("user");
                    for(int indexTodo = 0;indexTodo < todoNode.getLength();indexTodo++) {
                        Element todoElementOut = (Element)todoNode.item(indexTodo);
                        String todoTitle = Utils.getXmlValue(todoElementOut, "token");

                        if (!TextUtils.isEmpty(todoTitle)) {
                            val = todoTitle;
                            break;
                        }
                    }
                }

                // Account data is saved only when a token was found, so a 200 response without one
                // leaves the stored account unchanged.
                if (!TextUtils.isEmpty(val)) {
                    CrmData.saveCrmAccountInfo(crmUrl_, crmUserName, crmPassword, val, "", false);
                }
            } catch (Exception e) {
                String errText = context.getString(R.string.token_missing);
                ErrorLog.set(0,errText,"","");
                Log.e(LOG_TAG, "highriseCrmGetToken E: " + e.getMessage());

                return "";
            }

            return val;
        } else {

            // On a non-200 status, ErrorLog is set in this order: 7 for no response body, 8 for an
            // "Access denied" body, then 401 or 404 by status. For those two statuses the response
            // is blanked before it is logged.
            response = rClient.getResponse();
            if(response==null) {
                ErrorLog.set(7, context.getString(R.string.url_invalid), "","url");
            }
            if(response != null && response.contains("Access denied")) {
                ErrorLog.set(8, context.getString(R.string.url_invalid), "","url");
            }
            switch(rClient.getResponseCode()) {
                case 401:
                    ErrorLog.set(401,context.getString(R.string.authentication_fail),"","");
                    response = "";
                    break;
                case 404:
                    ErrorLog.set(404,context.getString(R.string.unable_resolve_host),"","url");
                    response = "";
                    break;
            }
            Log.e(LOG_TAG, "highriseCrmGetToken Err: " + response);
        }

        return "";
    }

    /**
     * Shared gate for every request after login. Returns null when CrmData is not logged in, or
     * when no key exists and a fresh token cannot be fetched; in that second case it also clears
     * the logged flag. Otherwise it returns {status code as text, body} from crmRequestEx. A 401
     * that survives the retry there marks the session as logged out.
     */
    private String[] crmRequest(Context context, String url, int methodCode, String jsonSerialize) {
        String[] arrRes = null;

        if (!CrmData.isLogged()) {
            Log.d("Highrise", "crmRequest not logged");
            return null;
        }

        String key = CrmData.getCrmKey();
        if (TextUtils.isEmpty(key)) {
            key = highriseCrmGetToken(context, CrmData.getCrmUserName(), CrmData.getCrmPassword(), CrmData.getCrmUrl());
        }

        if (TextUtils.isEmpty(key)) {
            CrmData.setLogged(false);
            ErrorLog.set(0, context.getString(R.string.authentication_fail),"");
            return null;
        }

        arrRes = crmRequestEx(context, url, methodCode, jsonSerialize, true);

        if (arrRes != null && "401".equals(arrRes[0])) {
            CrmData.setLogged(false);
        }

        return arrRes;
    }

    /**
     * Reads the stored password into urlInner and the stored CRM URL into mPassword, then sends
     * basic auth using the key as user name and urlInner as password. The body is attached only
     * when jsonSerialize is non-empty, through setJSON for method code 6 and setXML otherwise. On
     * a 401 with getOneMore set, it fetches a token again and, if one is returned, calls itself
     * once with getOneMore false, which rereads the key from CrmData. This allows at most one
     * retry. An exception gives null.
     */
    private String[] crmRequestEx(Context context, String url, int methodCode, String jsonSerialize, boolean getOneMore) {
        String urlInner = CrmData.getCrmPassword();
        String mPassword = CrmData.getCrmUrl();
        String key = CrmData.getCrmKey();

        String url_ = getHighriseCrmApiUrl(mPassword, url);
        Log.d(LOG_TAG, "crmRequest url: " + url);

        RestClient rClient = new RestClient(url_);
        rClient.addBaseAuthorization(key, urlInner);
        rClient.addHeader("Content-Type", "application/xml");

        if (!TextUtils.isEmpty(jsonSerialize)) {
            Log.d(LOG_TAG, "crmRequest data: " + jsonSerialize);

            if (methodCode == 6) {
                rClient.setJSON(jsonSerialize);
            } else {
                rClient.setXML(jsonSerialize);
            }
        }

        String res = "";
        Integer responseCode = -1;

        try {
            rClient.execute(methodCode);
            res = rClient.getResponse();
            responseCode = rClient.getResponseCode();
            Log.d(LOG_TAG, "crmRequestEx resp: " + res + "; code - " + responseCode);

            if (responseCode == 401) {
                if (getOneMore) {
                    Log.d(LOG_TAG, "crmRequestEx try refr token");

                    String tKey = highriseCrmGetToken(context, CrmData.getCrmUserName(), urlInner, mPassword);
                    if (!TextUtils.isEmpty(tKey)) {
                        return crmRequestEx(context, url, methodCode, jsonSerialize, false);
                    }
                }
            }
        } catch (Exception e) {
            ErrorLog.set(0, e.getMessage(),"");
            Log.e(LOG_TAG, "crmRequestEx E: " + e.getMessage());
            return null;
        }

        // The status is turned into a string, so callers compare it with literals such as "200" or
        // parse it back. A code of -1 cannot reach here because any exception returns earlier.
        return new String[]{"" + responseCode, res};
    }

    /**
     * The base URL goes through Utils.trimEndingW before "/" and the path are appended.
     */
    public static String getHighriseCrmApiUrl(String apiUrl, String apiParams) {
        String retUrl = Utils.trimEndingW(apiUrl) + "/" + apiParams;
        return retUrl;
    }

    /**
     * Adds <nameItem>data</nameItem> under element only when both the name and the data are
     * non-empty. An empty or null value therefore leaves the tag out of the request instead of
     * sending an empty one.
     */
    public void addItemToXml (Document doc, Element element, String nameItem, String data) throws Exception {
        if (!TextUtils.isEmpty(data) && !TextUtils.isEmpty(nameItem)) {
            Element textElem = doc.createElement(nameItem);
            textElem.setTextContent(data);
            element.appendChild(textElem);
        }
    }

    /**
     * Formats epoch milliseconds as UTC at minute precision with a literal Z. For example, 0 gives
     * "1970-01-01T00:00Z" and 90061000 gives "1970-01-02T01:01Z"; seconds are dropped.
     */
    String dateCall (long dateMSec) {
        TimeZone tz = TimeZone.getTimeZone("UTC");
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm'Z'", Locale.US); // Quoted "Z" to indicate UTC, no timezone offset
        df.setTimeZone(tz);

        return df.format(new Date(dateMSec));
    }

    /**
     * Posts the call as a task tied to contact.crmId. Its body is the send title, ". " and the
     * description, and created-at and due-at both hold the call time. The optional "Call" category
     * id costs one extra request. Returns the new task's id on status 201, or "" otherwise, and
     * records a "cr_call" event as 1 or -1. If building the XML throws, the exception is only
     * logged and the request still goes out with an empty body.
     */
    public String sendCallToHighriseCrm(Context context, ContactInfo contact) {
        String xmlReturnCData = "";

        try {
            DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();
            DocumentBuilder docBuilder = docFactory.newDocumentBuilder();

            // root elements
            Document doc = docBuilder.newDocument();
            Element interaction = doc.createElement("task");

            addItemToXml(doc, interaction, "body", getDataSendTitle(context, "Call", contact).concat(". ").concat(contact.description));

            String callDate = dateCall(contact.date);

            addItemToXml(doc, interaction, "created-at", callDate);
            addItemToXml(doc, interaction, "subject-id", contact.crmId);
            addItemToXml(doc, interaction, "frame", "later");
            addItemToXml(doc, interaction, "subject_type", "Party");

            String crmUserId = highriseCategorySearch(context);
            if (!TextUtils.isEmpty(crmUserId)) {
                addItemToXml(doc, interaction, "category-id", crmUserId);
            }

            addItemToXml(doc, interaction, "due-at", callDate);

            doc.appendChild(interaction);

            DOMSource domSource = new DOMSource(doc);
            StringWriter stringOut = new StringWriter();
            StreamResult res = new StreamResult(stringOut);
            Transformer t = TransformerFactory.newInstance().newTransformer();
            t.transform(domSource, res);
            xmlReturnCData = stringOut.toString();
        } catch (ParserConfigurationException e) {
            Log.e(LOG_TAG, "sendCall E1: " + e.getMessage());
        } catch (TransformerException e) {
            Log.e(LOG_TAG, "sendCall E2: " + e.getMessage());
        } catch (Exception e) {
            Log.e(LOG_TAG, "sendCall E3: " + e.getMessage());
        }

        Log.d(LOG_TAG, "sendCall");

        // Method code 4 is used for every create request in this class, and success is judged by
        // status 201.
        String[] arrRes = crmRequest(context, taskUrl, 4, xmlReturnCData);

        // A null result means no request was made or it failed with an exception, so there is no
        // response text to record with the event.
        if (arrRes == null) {
            CallDetails.event(contact.callHistoryId, "cr_call", -1, contact.crmId, "");
            return "";
        }

        String response = arrRes[1];

        // The id comes from the first <task> element in the reply. A 201 reply without one falls
        // through and is recorded as a failure, with the body as the event data.
        if (Integer.parseInt(arrRes[0]) == 201) {
            Document document = Utils.getDocument(response);
            if (document != null) {
                NodeList todoNode = document.getElementsByTagName("task");
                if (todoNode.getLength() > 0) {
                    Element todoElementOut = (Element)todoNode.item(0);
                    String todoTitle = Utils.getXmlValue(todoElementOut, "id");

                    CallDetails.event(contact.callHistoryId, "cr_call", 1, contact.crmId, todoTitle);
                    return todoTitle;
                }
            }
        }

        CallDetails.event(contact.callHistoryId, "cr_call", -1, contact.crmId, arrRes[1]);
        return "";
    }

    /**
     * Fetches a task's XML through crmRequest using the class-level context. Returns the body only
     * for status 200, and null otherwise or on an exception.
     */
    public String getTaskString(String taskId) {
        String task_url = String.format(taskIdUrl, taskId);

        try {
            Log.d(LOG_TAG, "getTaskString");

            String[] arrRes = crmRequest(context, task_url, 1, null);
            if (arrRes == null) {
                return null;
            }

            String response = arrRes[1];
            if (Integer.parseInt(arrRes[0]) == 200) {
                return response;
            }
        } catch (Exception e) {
            Log.e(LOG_TAG, "getTaskString E: " + e.getMessage());
        }

        return null;
    }

    /**
     * Appends text to an existing task's body by editing its fetched XML as a plain string and
     * sending it back with method code 6. For example, "<body>Call</body>" with data "done"
     * becomes "<body>Call done</body>". Returns true only for status 200, and false when the task
     * cannot be fetched.
     */
    public boolean updateDataAboutCallToCrm(String taskId, String data) throws Exception {
        String strGotTask = getTaskString(taskId);

        if (TextUtils.isEmpty(strGotTask)) {
            return false;
        }

        String task_url = String.format(taskIdUrl, taskId);

        StringBuilder strGotTaskSB = new StringBuilder(strGotTask);

        // The fetched text must contain "</body>". Otherwise indexOf gives -1, insert throws, and
        // the exception leaves this method because it is outside the try.
        int indexAdd = strGotTask.indexOf("</body>");
        strGotTaskSB.insert(indexAdd, " " + data);
        strGotTask = strGotTaskSB.toString();
        Log.d(LOG_TAG, "updateDataAboutCallToCrm task " + strGotTask);

        try {
            String s = crmRequest(context, task_url, 6, strGotTask)[0];
            if ("200".equals(s)) {
                return true;
            }
        } catch (Exception e) {
            Log.e(LOG_TAG, "updateDataAboutCallToCrm E: " + e.getMessage());
        }

        return false;
    }

    /**
     * Returns the id of the first task category named "Call", compared without case, or "" when
     * none matches or the request fails. It makes one request on every call, with no caching.
     */
    private String highriseCategorySearch(Context context) {
        try {
            Log.d(LOG_TAG, String.format("categorySearch"));
            String[] arrRes = crmRequest(context, taskCategoryUrl, 1, null);

            if ("200".equals(arrRes[0])) {
                Document document;
                String categoryId = "";

                try {
                    String s = arrRes[1];
                    document = Utils.getDocument(s);

                    if (document != null) {
                        NodeList categListNode = document.getElementsByTagName("task-category");

                        for(int indexTodo = 0;indexTodo < categListNode.getLength();indexTodo++) {
                            Element categElementOut = (Element)categListNode.item(indexTodo);
                            String categName = Utils.getXmlValue(categElementOut, "name");

                            if (categName.equalsIgnoreCase("Call")) {
                                categoryId = Utils.getXmlValue(categElementOut, "id");
                                return categoryId;
                            }
                        }
                    }
                } catch (Exception e) {
                    Log.e(LOG_TAG, "categorySearch E1: " + e.getMessage());
                }
            }
        } catch (Exception e) {
            Log.e(LOG_TAG, "categorySearch E: " + e.getMessage());
        }

        return "";
    }

    /**
     * Looks up contacts by phone number or by text. An input made only of digits uses the parties
     * search with a phone parameter and reads <party> elements. Anything else uses the people
     * search with a term parameter and reads <person> elements. Returns an array of records,
     * possibly empty, when the reply parses. It returns null for empty input, a non-200 status, no
     * request or a parse failure.
     */
    private JSONArray getContactFromHighriseCrm(Context context, String numberPhone) {
        if (TextUtils.isEmpty(numberPhone)) {
            return null;
        }

        if (numberPhone.length() > 7) {
            numberPhone.substring(numberPhone.length() -8, numberPhone.length());
        }

        // Uri.encode escapes the search text so spaces or '+' in a number do not break the query
        // string.
        String url = peopleSearchUrl + "?term=" + android.net.Uri.encode(numberPhone);
        String searchPatternTag = "person";

        if (Utils.isDigitOnly(numberPhone)) {
            url = partySearchUrl + "?phone=" + android.net.Uri.encode(numberPhone);
            searchPatternTag = "party";
        }

        JSONArray jsonArr = new JSONArray();
        try {
            Log.d(LOG_TAG, "getContact");
            String[] arrRes = crmRequest(context, url, 1, null);

            if (arrRes != null && "200".equals(arrRes[0])) {
                Document document;

                try {
                    String s = arrRes[1];
                    document = Utils.getDocument(s);

                    if (document != null) {
                        NodeList todoNode = document.getElementsByTagName(searchPatternTag);

                        for(int indexTodo = 0;indexTodo < todoNode.getLength();indexTodo++) {
                            Element todoElementOut = (Element)todoNode.item(indexTodo);
                            // Records that getElementFromResponse cannot build are skipped, so the
                            // array may hold fewer items than there were matching elements.
                            JSONObject newRecord = getElementFromResponse(todoElementOut);

                            if (newRecord != null) {
                                jsonArr.put(newRecord);
                            }
                        }

                        return jsonArr;
                    }
                } catch (Exception e) {
                    Log.e(LOG_TAG, "getContact E1: " + e.getMessage());
                }
            }
        } catch (NumberFormatException e) {
            Log.e(LOG_TAG, "getContact E: " + e.getMessage());
        }

        return null;
    }

    /**
     * Fetches people by the "Id" of each selected item. Ids with a non-200 status are passed over,
     * and null comes back when no person was found.
     */
    private JSONArray getContactFromHighriseCrmById(Context context, JSONArray jsonArrayGetItemSelected) {
        JSONArray jsonArr = new JSONArray();

        // Each selected item must carry an "Id" key. A missing key or a non-object entry throws,
        // and the outer catch then stops processing the remaining items.
        int countResponseId = jsonArrayGetItemSelected.length();
        if (countResponseId == 0) {
            return null;
        } else {
            try {
                for (int i =0; i < countResponseId; i++) {
                    JSONObject obj = jsonArrayGetItemSelected.getJSONObject(i);
                    String contactId = obj.getString("Id");

                    String url = String.format(peopleIdUrl, contactId);

                    Log.d(LOG_TAG, String.format("getContactById"));

                    // One request is sent per selected id, so n selected items mean n calls in
                    // sequence.
                    String[] arrRes = crmRequest(context, url, 1, null);

                    if ("200".equals(arrRes[0])) {
                        Document document;

                        try {
                            String s = arrRes[1];
                            document = Utils.getDocument(s);

                            if (document != null) {
                                NodeList todoNode = document.getElementsByTagName("person");

                                for(int indexTodo = 0;indexTodo < todoNode.getLength();indexTodo++) {
                                    Element todoElementOut = (Element)todoNode.item(indexTodo);
                                    JSONObject newRecord = getElementFromResponse(todoElementOut);

                                    if (newRecord != null) {
                                        jsonArr.put(newRecord);
                                    }
                                }
                            }
                        } catch (Exception e) {
                            Log.e(LOG_TAG, "getContactById E1: " + e.getMessage());
                        }
                    }
                }
            } catch (Exception e) {
                Log.e(LOG_TAG, "getContactById E: " + e.getMessage());
            }
        }

        // Partial results are kept: if two of three ids return a person, an array of two records
        // comes back.
        return jsonArr.length() > 0 ? jsonArr : null;
    }

    /**
     * Builds the record shape the callers share: "Name" is first and last name joined by a space,
     * "Id" is the element's id, and attributes.type is "persons". Every <number> under the element
     * writes to "Phone", so only the last number is kept. Any exception gives null.
     */
    public JSONObject getElementFromResponse(Element eNode) {
        try {
            JSONObject newRecord = new JSONObject();
            String firstName = Utils.getXmlValue(eNode, "first-name");
            String lastName = Utils.getXmlValue(eNode, "last-name");

            newRecord.put("Name", firstName.concat(" ").concat(lastName));
            newRecord.put("Id", Utils.getXmlValue(eNode, "id"));

            newRecord.put("attributes", new JSONObject().put("type", "persons"));

            NodeList todoNode = eNode.getElementsByTagName("number");
            for(int indexTodo = 0;indexTodo < todoNode.getLength();indexTodo++) {
                Element todoElementOut = (Element)todoNode.item(indexTodo);
                newRecord.put("Phone", todoElementOut.getTextContent());
            }

            return newRecord;
        } catch (Exception e) {
            Log.e(LOG_TAG, "getElementFromResponse E: " + e.getMessage());

        }

        return null;
    }

    /**
     * Creates a person unless one with the same number already exists. At least one of the first
     * and last names is required. Returns a JSON string with "id" and "name" for the new or
     * existing contact, or "" on failure. Creation attempts are recorded as "cr_contact" events
     * with the request XML as data.
     */
    private String createContactInHighriseCrm(Context context, ContactInfo contact) {
        String contactName = (contact.firstName + contact.lastName).trim();

        if (TextUtils.isEmpty(contactName)) {
            String errText = String.format(context.getString(R.string.field_required), context.getString(R.string.last_name));
            ErrorLog.set(0, errText, "");

            return "";
        }

        // A contact with only a last name is sent with that value as the first name and an empty
        // last name, which addItemToXml then leaves out.
        if (TextUtils.isEmpty(contact.firstName)) {
            contact.firstName = contact.lastName;
            contact.lastName = "";
        }

        String contactNumberEnter = contact.number;

        try {
            // Checks for duplicates by exact phone match, ignoring case, against the search
            // results. If the search gives null, or a result lacks "Phone", the exception is
            // logged and creation goes ahead.
            JSONArray contactArrayExist = getContactFromHighriseCrm(context, contactNumberEnter);

            for (int i = 0; i< contactArrayExist.length(); i++) {
                JSONObject existEvent = contactArrayExist.getJSONObject(i);
                String numberPhoneExist = existEvent.getString("Phone");

                if (numberPhoneExist.equalsIgnoreCase(contactNumberEnter)) {
                    ErrorLog.set(0, context.getString(R.string.number_exist),"");
                    Log.d(LOG_TAG, "createContactInHighriseCrm same contact entered ");

                    // The existing match is returned in the same {"name","id"} shape as a newly
                    // created contact, with ErrorLog set to number_exist so the caller can tell
                    // the two apart.
                    return new JSONObject().put("name", existEvent.getString("Name")).put("id", existEvent.getString("Id")).toString();
                }
            }
        } catch (Exception e) {
            Log.e(LOG_TAG, "createContact E1: " + e.getMessage());
        }

        String xmlReturnCData = "";

        try {
            DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();
            DocumentBuilder docBuilder = docFactory.newDocumentBuilder();

            // root elements
            Document doc = docBuilder.newDocument();
            Element contactXml = doc.createElement("person");

            addItemToXml(doc, contactXml, "first-name", contact.firstName);
            addItemToXml(doc, contactXml, "last-name", contact.lastName);
            addItemToXml(doc, contactXml, "company-name", contact.company);
            addItemToXml(doc, contactXml, "title", contact.title);

            // The number is nested as contact-data > phone-numbers > phone-number, with the
            // location fixed to "Work".
            Element contactsData = doc.createElement("contact-data");
            Element contactPhonesNumber = doc.createElement("phone-numbers");
            Element contactPhoneNumber = doc.createElement("phone-number");
            addItemToXml(doc, contactPhoneNumber, "number", contact.number);

            addItemToXml(doc, contactPhoneNumber, "location", "Work");

            contactPhonesNumber.appendChild(contactPhoneNumber);
            contactsData.appendChild(contactPhonesNumber);
            contactXml.appendChild(contactsData);

            doc.appendChild(contactXml);
            DOMSource domSource = new DOMSource(doc);
            StringWriter stringOut = new StringWriter();
            StreamResult res = new StreamResult(stringOut);
            Transformer t = TransformerFactory.newInstance().newTransformer();
            t.transform(domSource, res);
            xmlReturnCData = stringOut.toString();

        } catch (ParserConfigurationException e) {
            String errText = context.getString(R.string.cannot_parse);
            ErrorLog.set(0,errText,"");
            Log.e(LOG_TAG, "createContact E51: " + e.getMessage());
        } catch (TransformerException e) {
            String errText = context.getString(R.string.cannot_parse);
            ErrorLog.set(0,errText,"");
            Log.e(LOG_TAG, "createContact E2: " + e.getMessage());
        } catch (Exception e) {
            Log.e(LOG_TAG, "createContact E3: " + e.getMessage());
        }

        try {
            Log.d(LOG_TAG, "createContact");

            String[] arrRes = crmRequest(context, peopleUrl, 4, xmlReturnCData);

            // Only status 201 counts as created, and the id is read from the first <person> in the
            // reply. The returned name is built from the local fields, not from the reply.
            if ("201".equals(arrRes[0])) {
                Document document;

                try {
                    String s = arrRes[1];
                    document = Utils.getDocument(s);

                    if (document != null) {
                        NodeList todoNode = document.getElementsByTagName("person");

                        Element eNode = (Element)todoNode.item(0);

                        JSONObject retObj = new JSONObject();
                        String contactId = Utils.getXmlValue(eNode, "id");
                        retObj.put("id",contactId);
                        retObj.put("name", (contact.firstName + " " + contact.lastName).trim());

                        CallDetails.event(contact.callHistoryId, "cr_contact", 1, xmlReturnCData, contactId);
                        return retObj.toString();
                    }
                } catch (Exception e) {
                    ErrorLog.set(0, context.getString(R.string.contact_creating_error), "");
                    Log.e(LOG_TAG, "createContact E1: " + e.getMessage());
                }
            }
        } catch (Exception e) {
            Log.e(LOG_TAG, "createContact E: " + e.getMessage());
        }

        CallDetails.event(contact.callHistoryId, "cr_contact", -1, xmlReturnCData, "");
        return "";
    }

    /**
     * Posts a task or call built from the form's note JSON. The note needs "title", "reminder",
     * "duedate" and "duetime" objects, each with a "value"; a missing object throws JSONException,
     * which is caught, and false is returned. Returns true only for status 201. The event is
     * recorded as 1 or -1 together with the request XML.
     */
    private boolean sendSomeCallsToHighriseCrm(Context context, ContactInfo contact, JSONObject jsonNote, String typeDataSend) {
        String xmlReturnCData = "";
        boolean bRes = false;
        int c = -1;
        String event = "cr_add_call";

        try {
            DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();
            DocumentBuilder docBuilder = docFactory.newDocumentBuilder();

            // root elements
            Document doc = docBuilder.newDocument();
            Element interaction = doc.createElement("task");

            // Common for tasks and calls
            String desc = jsonNote.getJSONObject("title").optString("value");
            int reminder = jsonNote.getJSONObject("reminder").optInt("value");

            // Date and time default to -1 when absent, and DateTimeUtils.sumDateWithTimeToUTC
            // combines them into one epoch value for due-at.
            long duedate = jsonNote.getJSONObject("duedate").optLong("value", -1l);
            long duetime = jsonNote.getJSONObject("duetime").optLong("value", -1l);

            long dateTime = DateTimeUtils.sumDateWithTimeToUTC(duedate, duetime, true);

            addItemToXml(doc, interaction, "body", desc);
            addItemToXml(doc, interaction, "due-at", dateCall(dateTime));
            addItemToXml(doc, interaction, "subject-id", contact.crmId);

            // A reminder value of -1 leaves out recurring-period. Values below 5 are sent as they
            // are, 5 is sent as 7, 6 is sent as 5, and 7 or more are also sent as they are. For
            // example, a reminder of 2 becomes "2".
            if (reminder != -1) {
                String repeat = String.valueOf(reminder);

                doc.createElement("recurring-period");

                if (reminder < 5) {
                    repeat = String.valueOf(reminder);
                } else if (reminder == 5) {
                    repeat = String.valueOf(7);
                } else if (reminder == 6) {
                    repeat = String.valueOf(5);
                }

                addItemToXml(doc, interaction, "recurring-period", repeat);
            }

            addItemToXml(doc, interaction, "frame", "later");

            // Only the "call" type, compared without case, adds the "Call" category id and is
            // recorded as "cr_task"; other types stay "cr_add_call".
            if (typeDataSend.equalsIgnoreCase("call")) {
                event = "cr_task";

                String crmUserId = highriseCategorySearch(context);
                if (!TextUtils.isEmpty(crmUserId)) {
                    addItemToXml(doc, interaction, "category-id", crmUserId);
                }
            }

            doc.appendChild(interaction);

            DOMSource domSource = new DOMSource(doc);
            StringWriter stringOut = new StringWriter();
            StreamResult res = new StreamResult(stringOut);
            Transformer t = TransformerFactory.newInstance().newTransformer();
            t.transform(domSource, res);
            xmlReturnCData = stringOut.toString();

            Log.d(LOG_TAG, "sendCall2");

            String[] arrRes = crmRequest(context, taskUrl, 4, xmlReturnCData);

            // A null result from crmRequest makes this line throw, and the catch leaves the result
            // false with event code -1.
            bRes = "201".equals(arrRes[0]);

            if (bRes) {
                c = 1;
            }
        } catch (ParserConfigurationException e) {
            Log.e(LOG_TAG, "sendCall2 E1: " + e.getMessage());
        } catch (TransformerException e) {
            Log.e(LOG_TAG, "sendCall2 E2: " + e.getMessage());
        } catch (JSONException e) {
            Log.e(LOG_TAG, "sendCall2 E3: " + e.getMessage());
        } catch (Exception e) {
            Log.e(LOG_TAG, "sendCall2 E: " + e.getMessage());
        }

        CallDetails.event(contact.callHistoryId, event, c, contact.crmId, xmlReturnCData);
        return bRes;
    }

    @Override
    public void afterConfigureInflateView() {
        View taskEdit = mainParentView;

        String currentView = ((TextView)taskEdit.findViewById(R.id.set_date)).getTag().toString();
        JSONObject jsonObject = getItemConfigureJson(currentView);

        try {
            long taskDate = jsonObject.getLong("value");

            if (taskDate == -1) {
                setValue(currentView, System.currentTimeMillis());
            }
        } catch (JSONException e) {
            Log.e(LOG_TAG, "afterConfigureInflateView; E: " + e.getMessage(), 1);
        }

        currentView = ((TextView)taskEdit.findViewById(R.id.set_time)).getTag().toString();
        jsonObject = getItemConfigureJson(currentView);

        try {
            long taskTime = jsonObject.getLong("value");

            if (taskTime == -1) {
                setValue(currentView, System.currentTimeMillis());
            }
        } catch (JSONException e) {
            Log.e(LOG_TAG, "afterConfigureInflateView; E1: " + e.getMessage(), 1);
        }
    }

    @Override
    public void configureView(View promptsView) {
        super.configureView(promptsView);

        String tag = (String)promptsView.getTag();
        TextUtils.isEmpty(tag);
    }

    /**
     * Copies the form into the configuration JSON. The spinners store their selected positions,
     * the title stores its text, and "viewDateText" takes the current due date. Returns false and
     * marks the title field with an error and a toast when the title is empty, though the empty
     * title is still stored.
     */
    @Override
    public boolean saveDataToJson() {
        boolean result = true;
        View taskEdit = mainParentView;

        String currentView = (String)taskEdit.getTag();

        JSONObject jsonObject = getItemConfigureJson(currentView);
        EditText taskTitle = (EditText)mainParentView.findViewById(R.id.edTaskTitle);
        TextView taskDate = (TextView)taskEdit.findViewById(R.id.set_date);
        TextView taskTime = (TextView)taskEdit.findViewById(R.id.set_time);
        Spinner taskStatus = (Spinner)taskEdit.findViewById(R.id.spinnerStatus);
        Spinner taskReminder = (Spinner)taskEdit.findViewById(R.id.spinnerReminder);

        setValue(taskStatus.getTag().toString(), taskStatus.getSelectedItemPosition());
        setValue(taskReminder.getTag().toString(), taskReminder.getSelectedItemPosition());

        setValue(taskTitle.getTag().toString(), taskTitle.getText().toString());

        // viewDateText is copied before the due date is defaulted, so it can still hold -1 while
        // duedate receives the current time.
        setValue("viewDateText", getItemConfigureJson("duedate").optLong("value"));

        // Date
        if (getItemConfigureJson("duedate").optLong("value") == -1) {
            setValue("duedate", Calendar.getInstance().getTimeInMillis());
        }

        if (getItemConfigureJson("duedate").optLong("value") == -1) {
            setValue("duedate", Calendar.getInstance().getTimeInMillis());
        }

        if (TextUtils.isEmpty(taskTitle.getText())) {
            result = false;
            Toast.makeText(context, context.getString(R.string.error_field_required), Toast.LENGTH_LONG).show();
            taskTitle.setFocusableInTouchMode(true);
            taskTitle.requestFocus();
            taskTitle.setError(context.getString(R.string.error_field_required));
        }

        return result;
    }

    @Override
    public void setValue(String tagIndex, long data) {
        super.setValue(tagIndex, data);
    }

    @Override
    public void setValue(String tagIndex, String data) {
        super.setValue(tagIndex, data);
    }

    @Override
    public JSONObject getItemConfigureJson(String tagIndex) {
        return super.getItemConfigureJson(tagIndex);
    }

    @Override
    public int getInflateResourceId(String act) {
        return R.layout.activity_edit_task_highrise;
    }
}
