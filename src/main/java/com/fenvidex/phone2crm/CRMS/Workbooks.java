/*
 * Connects the app's CRM layer to the Workbooks web API. It logs in, searches for people and sales
 * leads, creates them, and posts call records as activity tasks; it also drives the edit-task form
 * that collects the task fields. Every API call goes through workbookCrmRequest, which turns
 * newline-separated key/separator/value text into form parameters, attaches the stored session
 * credentials, and logs in again once on a 401. Login saves a JSON blob of token, session id,
 * database id and queue ids through CrmData, and workbooksSetCredential reads it back, so a
 * successful workbooksCrmLogin must come before any other request. The form side stores field
 * values by view tag through the base class, and sendCallToWorkbooksCrm later reads the same keys
 * back.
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
import com.fenvidex.phone2crm.GlobalVariables;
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
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements IBaseConfig on top of EntityBaseConfig. The public overrides are thin wrappers that
 * pick the matching private Workbooks routine and fix its retry flag, while the private methods do
 * the request building and response parsing.
 */
public class Workbooks extends EntityBaseConfig implements IBaseConfig {
    private static final String LOG_TAG = "Configure Workbooks";
    private static final String PIPEDRIVE_CRM_URL = "";
    /**
     * Base for every request; login and workbookCrmRequest append paths such as "login.api" or
     * "crm/people.api" directly to it, so it has to keep its trailing slash.
     */
    public static final String WORKBOOK_API_URL = "https://secure.workbooks.com/";

	public Workbooks(Context context) {
        super(context);

        // Only a Japanese default locale changes the date and time patterns held by the base
        // class; every other locale keeps the base defaults.
        Locale current = Locale.getDefault();
        if (current.getLanguage().equalsIgnoreCase("ja")){
            this.setDateFormat("yyyy年 MM月 dd日");
            this.setTimeFormat("HH時 mm分");
        }
    }


    @Override
	public void correctSaveSet(Context context) {
        // Delegates entirely to Utils; nothing here depends on Workbooks data.
        Utils.corectSaveSets(context);
    }

    /**
     * Formats a date part and a time part from two separate millisecond values and returns them as
     * {date, time}. Both formatters use UTC, so the device time zone does not shift the result;
     * for example timeMillis 5400000 gives "01:30". The date string follows the yyyy-MM-dd
     * pattern.
     */
    public static String[] convertDataPipeDrive(long dateMillis, long timeMillis) {
        String dateForParse = "";
        String timeForParse = "";
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
        SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm");
        dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        timeFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        Date date = new Date(dateMillis);
        dateForParse = dateFormat.format(date).replaceAll("[\\s]","T");

        date = new Date(timeMillis);
        timeForParse = timeFormat.format(date).replaceAll("[\\s]","T");

        return new String[]{dateForParse , timeForParse};
    }


	@Override
	public String crmLogin(Context _context, String app_Id, String userName, String password, String securityToken)	throws Exception {
        // The app id and security token are not used here. A database id is sent only when
        // GlobalVariables.workbooksDBId is positive; otherwise login runs without one.
        return workbooksCrmLogin(_context, userName, password,
                (GlobalVariables.workbooksDBId > 0 ? (GlobalVariables.workbooksDBId + "") : ""));
	}


	@Override
	public String sendDataAboutCallToCrm(Context context, ContactInfo ci) throws Exception {
        // Returns the id of the created task, or an empty string when the request fails or the
        // server does not confirm success.
        return sendCallToWorkbooksCrm(context, ci);
	}

	@Override
	public boolean sendDataToCrm(Context _context, ContactInfo ci, JSONObject jsonObject) throws Exception {
        boolean result = false;
        // Clearing first keeps an error from an earlier call from being reported against this one.
        ErrorLog.clear();
        if(jsonObject == null) {
            Log.e(LOG_TAG, "sendDataToCrm: Empty JSON");
            ErrorLog.set(0, "Empty JSON", "", "");
            return result;
        }

        // Only presence is checked here; the value is read again inside sendCallToWorkbooksCrm,
        // where it becomes the account type for contacts whose accountType is neither 0 nor 1.
        String typeSend = jsonObject.optString("typeDataSend");

        if(TextUtils.isEmpty(typeSend)) {
            Log.e(LOG_TAG, "sendDataToCrm: Unkn TypeDataSend");
            ErrorLog.set(0, "Unkn TypeDataSend", "", "");
            return result;
        } else {
            result = sendCallToWorkbooksCrm(_context, ci, jsonObject);
        }

        return result;
	}

	@Override
	public String createContactInCrm(Context context, ContactInfo ci) throws Exception {
        // flagRepeat is false, so the method's own re-login branches are skipped;
        // workbookCrmRequest still retries once on a 401 because it is always called with true.
        return sendToWorkbooks(context, ci, false);
	}

	@Override
	public JSONArray searchObjectEvent(Context context, String _contactInfo, boolean _flagDigit) throws Exception {
        JSONArray arrayContacts = null;

        // Result is null when nothing matches or on a database or login failure; otherwise it is
        // one array of Name/Id/Phone/attributes objects, people first and leads after.
        arrayContacts = getContactFromWorkbooksCrmByNameAndPhone(context, _contactInfo, _flagDigit, true);
		return arrayContacts;
	}

	@Override
	public JSONArray searchObjectID(Context context, JSONArray arrayId) throws Exception {
        JSONArray contactsS = null;
        // Passing false disables the success-false re-login inside the lookup, while a 401 is
        // still handled inside workbookCrmRequest.
        contactsS = getContactFromWorkbooksCrmById(context, arrayId, false);
		return contactsS;
	}

	@Override
	public boolean updateDataAboutCallToCrm(Context context, String id, String description)	throws Exception {
        // Reads the task's current description, merges the new text into it and writes it back;
        // the result is true only when the server answers "saved successfully".
        return updateDataAboutCallById(context, id, description);
	}


    /**
     * Returns the authenticity token on success and an empty string otherwise; every caller here
     * treats a non-empty result as logged in. The session blob is saved through CrmData only when
     * the status is 200 and the body carries my_queues with both a person queue id and a lead
     * queue id.
     */
    public static String workbooksCrmLogin(final Context context, String email, String password, String db_name) throws Exception {
        String apiToken = "";
        Log.d(LOG_TAG, "workbooksCrmLogin; " + email, 5);

        RestClient client = new RestClient(WORKBOOK_API_URL+"login.api");
        client.addParam("client", "api");
        client.addParam("api_version", "1");
        client.addParam("username", email);
        client.addParam("password", password);
        // An empty db_name leaves logical_database_id out of the request entirely.
        if(!TextUtils.isEmpty(db_name)) {
            client.addParam("logical_database_id", db_name);
        }

        // Login goes as a form body, the same content type workbookCrmRequest sets for all later
        // calls.
        client.addHeader("Content-Type", "application/x-www-form-urlencoded");
        try {
            // The numeric argument is passed straight to RestClient.execute. A thrown exception
            // returns the empty token without touching stored account data.
            client.execute(2);

        } catch (Exception e) {
            Log.e(LOG_TAG, "workbooksCrmLogin; E: " + e.getMessage());
            return apiToken;
        }

        String response = client.getResponse();

        Log.d(LOG_TAG, String.format("workbooksCrmLogin;  code - %d", client.getResponseCode()), 5);

        // Only 200 counts as a successful login; every path in the else branch below returns the
        // still-empty token.
        if(client.getResponseCode() == 200) {
            Log.d(LOG_TAG, "login; response received", 5);
            JSONObject jsonData;
            JSONObject json = null;
            try {
                json = new JSONObject(response);

                String session_id = json.optString("session_id");
                // getInt throws when logical_database_id is missing. Because the token is read
                // after this line, the catch then leaves apiToken empty and nothing is saved.
                int logical_database_id = json.getInt("logical_database_id");
                apiToken = json.optString("authenticity_token");
                jsonData = json.optJSONObject("my_queues");
                if(jsonData != null) {
                    // -1 marks a missing queue id. A missing activity queue is still saved as -1.
                    // A missing person or lead queue returns the token before anything is saved.
                    int id = jsonData.optInt("Private::Crm::PersonQueue", -1);
                    int lead_id = jsonData.optInt("Private::Crm::SalesLeadQueue", -1);
                    int activity_id = jsonData.optInt("Private::Activity::ActivityQueue", -1);

                    // json is reused for a fresh object whose keys, token, session_id, db_id, id,
                    // lead_id and activity_id, are the ones workbooksSetCredential and the 401
                    // handlers read back.
                    json = new JSONObject();
                    json.put("token", apiToken);
                    json.put("session_id", session_id);
                    json.put("db_id", logical_database_id);
                    if(id <= -1 || lead_id <= -1) return apiToken;

                    json.put("id", id);
                    json.put("lead_id", lead_id);
                    json.put("activity_id", activity_id);
                    CrmData.saveCrmAccountInfo("x", email, password, "", json.toString(), false);
                }
            } catch (Exception e) {
                Log.e(LOG_TAG, "workbooksCrmLogin read response - " + e.getMessage());
            }
        } else {
            try {
                JSONObject json = new JSONObject(response);
                JSONArray jsonDatabases = null;

                // A 403 mentioning no_database_selection_made means the login named no database.
                // The databases list from the body is saved with the last flag true, and the empty
                // token is returned.
                if(client.getResponseCode() == 403
                        && response.contains("no_database_selection_made")) {
                    jsonDatabases = json.getJSONArray("databases");
                    if (jsonDatabases != null) {
                        json = new JSONObject();
                        json.put("databases", jsonDatabases);
                        CrmData.saveCrmAccountInfo("s", "", "", "", json.toString(), true);
                        return apiToken;
                    }
                }

                // For other failures a database list in the body is still stored, with the flag
                // false. Without that list, the failure message is shown.
                String failure_message = json.optString("failure_message");
                jsonDatabases = json.optJSONArray("databases");
                if (jsonDatabases != null) {
                    json = new JSONObject();
                    json.put("databases", jsonDatabases);
                    CrmData.saveCrmAccountInfo("s", "", "", "", json.toString(), false);
                    return apiToken;

                } else if(!TextUtils.isEmpty(failure_message)) {
                    ErrorLog.set(client.getResponseCode(), "", failure_message);
                    return apiToken;
                }


            } catch (Exception e) {
                // A body that is not JSON ends here, and the empty token is returned.
                Log.e(LOG_TAG, "workbooksCrmLogin; error read response E- " + e.getMessage());
            }
        }

        return apiToken;
    }


    // ---------------------------------------------------------------------

    private String[] workbookCrmRequest(Context context, int method, String urlPath, String params, JSONObject json,
                                    String type_account, String symbol, boolean flagRepeat) throws Exception {
        // Returns {status code as text, body}, or null when credentials cannot be added, the
        // request throws, or re-login after a 401 yields no token. Each line of params holds one
        // key, the separator and a value, and must contain symbol. split keeps only the text
        // between the first and second separator, so with ":" the line "_fc[]:a:b" sends "a". The
        // "=" variant lets values such as Private::Crm::Person keep their colons.
        String url = WORKBOOK_API_URL+urlPath;
        Log.d(LOG_TAG, "workbookCrmRequest; url: " + url);
        RestClient client = new RestClient(url);

        // Every request is sent as a form body; parameters and credentials are added as form
        // fields.
        client.addHeader("Content-Type", "application/x-www-form-urlencoded");

        if(!TextUtils.isEmpty(params)) {
            String[] paramLines = params.split("\n");
            if (paramLines.length > 1) {
                for (String param : paramLines) {
                    String data[] = param.split(symbol);
                    client.addParam(data[0], data[1]);
                }
            } else {
                String data[] = params.split(symbol);
                client.addParam(data[0], data[1]);
            }
        }

        // An empty type_account sends the request without assigned_to, token or session cookie.
        if(!TextUtils.isEmpty(type_account)) {
            // workbooksSetCredential has already recorded the reason in ErrorLog.
            if(workbooksSetCredential(context, client, type_account) == false) return null;
        }

        // A JSON body is set only when one is given; every caller in this class passes null and
        // relies on form parameters.
        if(json != null) {
            client.setJSON(json);
            Log.d(LOG_TAG, "workbookCrmRequest; json = " + json.toString());
        }
        String return_msg = null;

        try {
            client.execute(method);
            String response = client.getResponse();
            int respCode = client.getResponseCode();

            return_msg = "workbookCrmRequest;  code: " + respCode + ";  response = " + response;
            Log.d(LOG_TAG, return_msg);

            // On a 401 the stored db_id is used to log in again, and the same request is repeated
            // once with flagRepeat false. A second 401 is therefore returned to the caller as
            // {"401", body} instead of looping. If re-login gives no token, null comes back.
            if(respCode == 401 && flagRepeat == true) {///401 - update session_id
                String jsonData = CrmData.getCrmKey();
                JSONObject jsonObject = new JSONObject(jsonData);
                int dbID = jsonObject.getInt("db_id");
                Log.d(LOG_TAG, "workbookCrmRequest;  db_id: " + dbID);
                String authToken = workbooksCrmLogin(context, CrmData.getCrmUserName(), CrmData.getCrmPassword(), dbID + "");
                if(!TextUtils.isEmpty(authToken)) {
                    return workbookCrmRequest(context, method, urlPath, params, json, type_account, symbol, false);
                }
                return null;
            }

            return new String[] {respCode + "", response};
        } catch (Exception e) {
            Log.e(LOG_TAG, "workbookCrmRequest; E: " + e.getMessage());
        }

        return null;
    }

    ///////////////////////////////////////////////////////////////////
    //// sendToWorkbooks
    ///////////////////////////////////////////////////////////////////
    private String sendToWorkbooks(Context context, ContactInfo ci, boolean flagRepeat){
        // Creates a sales lead or a person; for a person it first resolves or creates the employer
        // organisation. Returns a JSON string {"name","id"} for the new record, or an empty string
        // on any failure. When ci.description is set, a note is attached, and the record is
        // reported only if the note request also answers 200.
        Log.d(LOG_TAG, "sendToWorkbooks;", 3);
        String params = "";
        int typePerson = 0; // 0 - people, 1 - lead
        String urlPath;
        String type_account;

        // getAccountType 0 selects a lead; any other value creates a person.
        if(getAccountType(ci) == 0) {
            type_account = "lead";
            typePerson = 1;
        } else {
            type_account = "contact";
            typePerson = 0;
        }

        // add New Person
        params = "client:api\n" +
                "api_version:1\n" +
                "lock_version:0\n" +
                "id:0\n" +
                "__method:POST";

        if(typePerson == 1) {    // lead
            // The lead's display name is last name first, e.g. "Smith Ann"; the separate
            // previous_person_* fields carry each part only when it is non-empty.
            params += "\nperson_lead_party[name]:" + ci.lastName + " " + ci.firstName;
            if(!TextUtils.isEmpty(ci.lastName)) {
                params += "\nperson_lead_party[previous_person_last_name]:" + ci.lastName;
            }
            if(!TextUtils.isEmpty(ci.company)) {
                params += "\norg_lead_party[name]:" + ci.company;
            }
            if(!TextUtils.isEmpty(ci.firstName)) {
                params += "\nperson_lead_party[previous_person_first_name]:" + ci.firstName;
            }

            if(!TextUtils.isEmpty(ci.number)) {
                // For a lead the number goes to the organisation party's mobile field, and for a
                // person to main_location[telephone]. The search methods filter on these same
                // fields.
                params += "\norg_lead_party[main_location][mobile]:" + ci.number;
            }
            urlPath = "crm/sales_leads.api";

        } else{
            if(!TextUtils.isEmpty(ci.lastName)) {
                params += "\nperson_last_name:" + ci.lastName;
            }
            if(!TextUtils.isEmpty(ci.firstName)) {
                params += "\nperson_first_name:" + ci.firstName;
            }

            if(!TextUtils.isEmpty(ci.number)) {
                params += "\nmain_location[telephone]:" + ci.number;
            }
            urlPath = "crm/people.api";
        }
        try {
            String[] data;

            if(typePerson == 0) {
                String company = "";

                // Resolved before the create call so the employer link travels in the same
                // request; an empty result just leaves the person without an employer.
                company = getWorkbooksOrganisationId(context, ci.company, true);
                if(!TextUtils.isEmpty(company)) {
                    params += "\nemployer_link:" + company;
                }
            }

            // The ":" separator means a name, company or number containing ":" is cut at that
            // character.
            data = workbookCrmRequest(context, 8, urlPath, params, null, type_account, ":", true);

            int respCode = Integer.parseInt(data[0]);
            String response = data[1];

            Log.d(LOG_TAG, String.format("sendToWorkbooks; 1st attempt(%s) code - %d  response - %s",
                    flagRepeat, respCode, Utils.subStr(response, 10000, true)), 5);

            if (respCode == 200) /// success added data
            {
                JSONObject jsonObject = new JSONObject(response);

                boolean success = jsonObject.optBoolean("success", false);

                if (success) {
                    JSONArray arrayData = jsonObject.optJSONArray("affected_objects");
                    if (arrayData != null) {
                        // Only the first affected object is read; its id is the new record's id.
                        JSONObject jsonPerson = arrayData.optJSONObject(0);
                        Log.d(LOG_TAG, String.format("sendToWorkbooks; JSON person info - %s", Utils.subStr(jsonPerson.toString(), 10000, true)), 5);

                        int idNewPerson = jsonPerson.optInt("id");
                        // Without a description the record is reported right away. trim drops the
                        // separator space when one name part is empty, so last "Smith" and first
                        // "" give "Smith".
                        if (TextUtils.isEmpty(ci.description)) {
                            JSONObject jsonContact = new JSONObject();
                            jsonContact.put("name", (ci.lastName + " " + ci.firstName).trim());
                            jsonContact.put("id", idNewPerson);
                            return jsonContact.toString();
                        } else if (idNewPerson > 0) {
                            try {
                                // add note
                                params = "client=api";
                                params +="\napi_version=1";
                                params += "\nlock_version=0";
                                params += "\nid=0";
                                params += "\n__method=POST";
                                // resource_type and resource_id attach the note to the lead or
                                // person just created. These lines use "=" because Private::Crm::
                                // contains colons that the ":" parser would split.
                                params += "\nresource_type=Private::Crm::" + ((typePerson == 1) ? "SalesLead" : "Person");
                                params += "\nresource_id=" + idNewPerson;
                                params += "\nsubject=Call Tracker Info";

                                // Newlines become spaces because a newline would start a new
                                // parameter line in workbookCrmRequest.
                                params += "\ntext=" + ci.description.replace("\n", " ");
                                data = workbookCrmRequest(context, 8, "notes.api", params, null, type_account, "=", true);

                                if (data != null && (data[0].equals("200"))) {
                                    JSONObject jsonContact = new JSONObject();
                                    jsonContact.put("name", (ci.lastName + " " + ci.firstName).trim());
                                    jsonContact.put("id", idNewPerson);
                                    return jsonContact.toString();
                                }
                            } catch (Exception e) {
                                Log.e(LOG_TAG, "sendToWorkbooks; add note E: " + e.getMessage());
                                e.printStackTrace();
                            }
                        }
                    }
                } else {
                    // A create answer with success false triggers one re-login without a database
                    // id and a full retry with flagRepeat false, so the retry cannot recurse
                    // again.
                    if(flagRepeat == true) {
                        String authToken = workbooksCrmLogin(context, CrmData.getCrmUserName(), CrmData.getCrmPassword(), "");
                        if(!TextUtils.isEmpty(authToken)) {
                            return sendToWorkbooks(context, ci, false);
                        }
                    }
                    JSONObject jsonErrors = jsonObject.optJSONObject("errors");
                    String person_last_name;
                    if(jsonErrors != null) {
                        Log.e(LOG_TAG, String.format("sendToWorkbooks; error response - %s", jsonErrors.toString()));

                        String strError = "";

                        // The message is taken two levels deep: the first key under errors, then
                        // the first key of that object, joined as "field : message". For
                        // {"errors":{"p":{"name":"is blank"}}} the result is "name : is blank".
                        JSONArray jsonArray = jsonErrors.names();
                        if(jsonArray != null) {
                            person_last_name = jsonArray.optString(0);
                            if(!TextUtils.isEmpty(person_last_name)) {
                                JSONObject jsonErrorsPerson = jsonErrors.optJSONObject(person_last_name);

                                if (jsonErrorsPerson != null) {
                                    jsonArray = jsonErrorsPerson.names();

                                    if (jsonArray != null) {
                                        person_last_name = jsonArray.optString(0);
                                        if (!TextUtils.isEmpty(person_last_name)) {
                                            strError = jsonErrorsPerson.optString(person_last_name);
                                            if (!TextUtils.isEmpty(strError)) {
                                                strError = person_last_name + " : " + strError;
                                            }
                                        }
                                    }
                                }
                            }
                        }
                        // Only a non-empty message is recorded; otherwise ErrorLog keeps what it
                        // already held.
                        if(!TextUtils.isEmpty(strError)) {
                            ErrorLog.set(0, strError, "", "");
                        }

                    }
                }
            } else if(flagRepeat == true && respCode == 401) {   ///401 - update session_id
                String jsonData = CrmData.getCrmKey();
                JSONObject jsonObject = new JSONObject(jsonData);
                int dbID = jsonObject.getInt("db_id");
                String authToken = workbooksCrmLogin(context, CrmData.getCrmUserName(), CrmData.getCrmPassword(), dbID + "");
                if(!TextUtils.isEmpty(authToken)) {
                    return sendToWorkbooks(context, ci, false);
                }
            }
        } catch (Exception e) {
            Log.e(LOG_TAG, "sendToWorkbooks; E: " + e.getMessage());
        }

        // Reached on every failure path, including exceptions such as indexing a null request
        // result, which the catch above logs.
        return "";
    }


    /**
     * Adds assigned_to, _authenticity_token and the Workbooks-Session cookie from the session blob
     * saved at login. The owner id is the person queue id by default, the lead queue for "lead"
     * and the activity queue for "activity", each falling back to the person id when absent.
     * Returns false and records the exception text when the blob is missing or lacks db_id, id,
     * token or session_id.
     */
    private boolean workbooksSetCredential(Context context, RestClient client, String type_account) {
        JSONObject json = null;

        try{
            Log.d(LOG_TAG, "workbooksSetCredential;");
            json = new JSONObject(CrmData.getCrmSecurityKey());
            // Throws when db_id is absent, so a blob saved without a database id is rejected here.
            json.getInt("db_id");
            int id = json.getInt("id");
            if(type_account.equalsIgnoreCase("lead")){
                id = json.optInt("lead_id", id);
            } else if(type_account.equalsIgnoreCase("activity")) {
                id = json.optInt("activity_id", id);
            }
            client.addParam("assigned_to", id + "");
            client.addParam("_authenticity_token", json.getString("token"));
            client.addCookies("Workbooks-Session", json.getString("session_id"));
            return true;
        } catch(Exception e) {
            ErrorLog.set(0, LOG_TAG + e.getMessage(), "");
        }
        return false;
    }

    /**
     * Returns the id of the first organisation whose name equals company, and creates one when the
     * search gives no usable id. Returns an empty string for an empty company or on failure.
     */
    private String getWorkbooksOrganisationId(Context context, String company, boolean flagRepeat) {
        Log.d(LOG_TAG, "getWorkbooksOrganisationId;", 5);
        String id = "";

        if(TextUtils.isEmpty(company)) {
            return id;
        }
        try {
            String[] data = null;
            String params = "";
            // Exact-match filter (_ft eq) on name; a company containing ":" is cut at that
            // character by the parameter parser.
            params = "client:api\n" +
                    "api_version:1\n" +
                    "_ff[]:name\n" +
                    "_ft[]:eq\n" +
                    "_fc[]:" + company +
                    "\n_select_columns[]:name\n" +
                    "_select_columns[]:id";

            data = workbookCrmRequest(context, 1, "crm/organisations.api", params, null, "contact", ":", true);

            int respCode = Integer.parseInt(data[0]);
            String response = data[1];

            Log.d(LOG_TAG, String.format("getWorkbooksOrganisationId get: 1st attempt(%s) code - %d  response - %s",
                    flagRepeat, respCode, Utils.subStr(response, 200, true)), 5);

            // A non-200 search returns the empty id at once. Creation below is reached only after
            // a 200 answer that produced no usable id.
            if (respCode != 200) {
                return id;
            }

            JSONObject jsonObject = new JSONObject(response);

            boolean success = jsonObject.optBoolean("success", false);

            if (success) {
                int total = jsonObject.optInt("total", 0);
                if(total > 0) {
                    JSONArray arrayData = jsonObject.getJSONArray("data");
                    // When several organisations share the name, the first one returned is used.
                    String orgId = arrayData.getJSONObject(0).optString("id");
                    if (!TextUtils.isEmpty(orgId)) {
                        return orgId;
                    }
                }
            } else {
                // success false allows one re-login without a database id and a full retry with
                // flagRepeat false. If that re-login fails, control falls through to the create
                // step.
                if (flagRepeat == true) {
                    String authToken = workbooksCrmLogin(context, CrmData.getCrmUserName(), CrmData.getCrmPassword(), "");
                    if (!TextUtils.isEmpty(authToken)) {
                        return getWorkbooksOrganisationId(context, company, false);
                    }
                }
            }

        // add organisation
            params = "client:api\n" +
                    "api_version:1\n" +
                    "lock_version:0\n" +
                    "id:0\n" +
                    "name:" + company;

            // The create call passes a different method code to RestClient.execute than the
            // search, and reads the new id from data as an object rather than an array.
            data = workbookCrmRequest(context, 2, "crm/organisations.api", params, null, "contact", ":", true);

            respCode = Integer.parseInt(data[0]);
            response = data[1];

            Log.d(LOG_TAG, String.format("getWorkbooksOrganisationId add: 1st attempt(%s) code - %d  response - %s",
                    flagRepeat, respCode, Utils.subStr(response, 200, true)), 5);

            if (respCode == 200) {
                jsonObject = new JSONObject(response);
                success = jsonObject.optBoolean("success", false);

                if (success) {
                    JSONObject jsonOrganization = jsonObject.getJSONObject("data");
                    if (jsonOrganization != null) {
                        return jsonOrganization.optString("id");
                    }
                }
            }

        } catch (Exception e) {
            Log.e(LOG_TAG, "getWorkbooksOrganisationId; E: " + e.getMessage());
        }

        return id;
    }

    ///////////////////////////////////////////////////////////////////
    //// end sendToWorkbooks
    ///////////////////////////////////////////////////////////////////

    ///////////////////////////////////////////////////////////////////
    //// getContactFromWorkbooksCrmByNameAndPhone
    ///////////////////////////////////////////////////////////////////
    private JSONArray getContactFromWorkbooksCrmByNameAndPhone(Context context, String contactInfo, boolean flagDigit, boolean flagRepeat){
        // Searches people first and then leads, collecting every hit into one array. Returns null
        // when contactInfo is empty, nothing is found, or the server reports a database or login
        // failure.
        Log.d(LOG_TAG, "getContactFromWorkbooksCrmByNameAndPhone;", 5);
        JSONArray arrayResult = new JSONArray();

        if(TextUtils.isEmpty(contactInfo)) {
            return null;
        }

        // the "+" is ignored only when deciding whether this is a phone number search
        String digitCheck = contactInfo.replace("+", "");

        // A caller's false flag is upgraded when the text is all digits once "+" is removed, so
        // "+441234" becomes a phone search while "Ann" stays a name search.
        if(flagDigit == false) {
            if(Utils.isDigitOnly(digitCheck)) {
                flagDigit = true;
            }
        }

        String [] arrayContactsType = {"Peoples", "Leads"};
        for(int index = 0; index < 2; index++) {    // get lead, peoples
            try {
                String[] data = null;
                String params = "";

                String urlPath = "";
                String type_account = "";

                if(arrayContactsType[index].equalsIgnoreCase("Peoples")) {
                    // Name search: contains-filters on last and first name combined with _fm:or,
                    // so the text found in either field is a hit.
                    if(flagDigit == false) {
                        params = "\n_ff[]:person_last_name" +
                                "\n_ft[]:ct" +
                                "\n_fc[]:" + contactInfo +
                                "\n_ff[]:person_first_name" +
                                "\n_ft[]:ct" +
                                "\n_fc[]:" + contactInfo +
                                "\n_select_columns[]:person_last_name" +
                                "\n_select_columns[]:person_first_name" +
                                "\n_select_columns[]:id" +
                                "\n_select_columns[]:main_location[telephone]" +
                                "\n_fm:or";
                    } else {
                        // Contains-filter on the raw contactInfo; the "+" removed for the digit
                        // check is still sent here.
                        params = "\n_ff[]:main_location[telephone]" +
                                "\n_ft[]:ct" +
                                "\n_fc[]:" + contactInfo +
                                "\n_select_columns[]:person_last_name" +
                                "\n_select_columns[]:person_first_name" +
                                "\n_select_columns[]:id" +
                                "\n_select_columns[]:main_location[telephone]";
                    }
                    urlPath = "crm/people.api";
                    type_account = "contact";
                } else {
                    if(flagDigit == false) {
                        params = "\n_ff[]:person_lead_party[person_first_name]" +
                                "\n_ft[]:ct" +
                                "\n_fc[]:" + contactInfo +
                                "\n_ff[]:person_lead_party[person_last_name]" +
                                "\n_ft[]:ct" +
                                "\n_fc[]:" + contactInfo +
                                "\n_select_columns[]:person_lead_party[person_first_name]" +
                                "\n_select_columns[]:person_lead_party[person_last_name]" +
                                "\n_select_columns[]:id" +
                                "\n_select_columns[]:org_lead_party[main_location[mobile]]" +
                                "\n_fm:or";
                    } else {
                        // Lead phone search targets the organisation party's mobile field, the
                        // field sendToWorkbooks writes for leads.
                        params = "\n_ff[]:org_lead_party[main_location][mobile]"+
                                "\n_ft[]:ct"+
                                "\n_fc[]:" + contactInfo +
                                "\n_select_columns[]:person_lead_party[person_first_name]" +
                                "\n_select_columns[]:person_lead_party[person_last_name]" +
                                "\n_select_columns[]:id" +
                                "\n_select_columns[]:org_lead_party[main_location[mobile]]";
                    }
                    type_account = "lead";
                    urlPath = "crm/sales_leads.api";
                }

                // The common prefix is added last; each branch text starts with "\n", so the
                // joined string has one key per line.
                params = "client:api"+
                        "\napi_version:1" +
                        params;

                data = workbookCrmRequest(context, 1, urlPath, params, null, type_account, ":", true);

                int respCode = Integer.parseInt(data[0]);
                String response = data[1];

                Log.d(LOG_TAG, String.format("getContactFromWorkbooksCrmByNameAndPhone get: 1st attempt(%s) code - %d  response - %s",
                        flagRepeat, respCode, Utils.subStr(response, 200, true)), 5);

                if (respCode == 200) {
                    JSONObject jsonObject = new JSONObject(response);

                    boolean success = jsonObject.optBoolean("success", false);

                    if (success) {
                        int total = jsonObject.optInt("total", 0);
                        JSONArray arrayData;
                        if(total > 0) {
                            arrayData = jsonObject.getJSONArray("data");
                            JSONObject jsonPerson;
                            // Loops by the reported total, reading data[i]. If total exceeds the
                            // array length, the exception ends this pass through the outer catch.
                            for(int i = 0; i < total; i++) {
                                JSONObject json = new JSONObject();
                                jsonPerson = arrayData.getJSONObject(i);
                                String fName = "";
                                String lName = "";
                                String phone = "";
                                if(arrayContactsType[index].equalsIgnoreCase("Peoples")) {
                                    try {
                                        fName = jsonPerson.optString("person_first_name");
                                    } catch (Exception e)  {
                                        e.printStackTrace();
                                    }
                                    try {
                                        lName = jsonPerson.optString("person_last_name");
                                    } catch (Exception e)  {
                                        e.printStackTrace();
                                    }
                                    try {
                                        phone = jsonPerson.optString("main_location[telephone]");
                                    } catch (Exception e)  {
                                        e.printStackTrace();
                                    }
                                }
                                if(arrayContactsType[index].equalsIgnoreCase("Leads")) {
                                    try {
                                        fName = jsonPerson.optString("person_lead_party[person_first_name]");
                                    } catch (Exception e)  {
                                        e.printStackTrace();
                                    }
                                    try {
                                        lName = jsonPerson.optString("person_lead_party[person_last_name]");
                                    } catch (Exception e)  {
                                        e.printStackTrace();
                                    }
                                    try {
                                        phone = jsonPerson.optString("org_lead_party[main_location[mobile]]");
                                    } catch (Exception e)  {
                                        e.printStackTrace();
                                    }
                                }
                                // Each hit becomes {Name: "last first", Id, Phone, attributes:
                                // {type: Peoples or Leads}}, the same shape
                                // getContactFromWorkbooksCrmById produces.
                                json.put("Name", lName + " " + fName);
                                json.put("Id", jsonPerson.optString("id") + "");
                                json.put("Phone", phone);
                                json.put("attributes", new JSONObject().put("type", arrayContactsType[index]));

                                arrayResult.put(arrayResult.length(), json);
                            }
                        }
                    } else if( flagRepeat == true) {
                        String authToken = workbooksCrmLogin(context, CrmData.getCrmUserName(), CrmData.getCrmPassword(), "");
                        if (!TextUtils.isEmpty(authToken)) {
                            return getContactFromWorkbooksCrmByNameAndPhone(context, contactInfo, flagDigit, false);
                        }
                    }
                } else {
                    try {
                        JSONObject jsonObject = new JSONObject(response);
                        // A missing database selection ends the search with null; the databases
                        // list is not stored here.
                        if (respCode == 403 && response.contains("no_database_selection_made")) {
                            JSONArray jsonDatabases = jsonObject.getJSONArray("databases");
                            if (jsonDatabases != null) {
                                new JSONObject().put("databases", jsonDatabases);
                                return null;
                            }
                        }
                        String failure_message = jsonObject.optString("failure_message");
                        if (!TextUtils.isEmpty(failure_message)) {
                            // The failure text goes to ErrorLog with the status and the "login"
                            // marker. The search then stops with null, dropping any hits already
                            // collected.
                            ErrorLog.set(respCode, "", failure_message, "login");
                            return null;
                        }
                    } catch (Exception e) {
                        Log.e(LOG_TAG, "workbooksCrmLogin; error read response E- " + e.getMessage());
                    }
                }
            } catch (Exception e) {
                Log.e(LOG_TAG, "getContactFromWorkbooksCrmByNameAndPhone; E: " + e.getMessage());
            }
        }

        if(arrayResult.length() > 0) {
            return arrayResult;
        } else {
            return  null;
        }
	}
    ///////////////////////////////////////////////////////////////////
    //// end getContactFromWorkbooksCrmByNameAndPhone
    ///////////////////////////////////////////////////////////////////

    private JSONArray getContactFromWorkbooksCrmById (Context context, JSONArray arrayId, boolean flagRepeat)
                                                                throws JSONException{
        // Fetches each referenced record by id and returns the same Name/Id/Phone/attributes shape
        // as the search, or null for null or empty input or when nothing is found. Every element
        // of arrayId needs string Id and Type keys. Those reads sit outside the try, so a missing
        // key throws JSONException out of the method.
        Log.d(LOG_TAG, "getContactFromWorkbooksCrmById;",  5);
        JSONArray arrayResult = new JSONArray();

        if(arrayId == null) {
            return null;
        }
        int len = arrayId.length();
        String tempID = "";
        if(len == 0) {
            return null;
        }

        for(int i = 0; i < len; i++) {
            String id = arrayId.getJSONObject(i).getString("Id");
            String type = arrayId.getJSONObject(i).getString("Type");
            // Only a repeat of the immediately preceding id is skipped, case ignored; ids 5, 5, 7,
            // 5 send requests for 5, 7 and 5.
            if(!(TextUtils.isEmpty(tempID))) {
                if(tempID.equalsIgnoreCase(id)) {
                    continue;
                }
            }
            tempID = id;
            String typeData = "Peoples";
            // Type "0" selects a lead; any other value is treated as a person.
            if(type.equalsIgnoreCase("0")) {
                typeData = "Leads";
            }

            try {
                String[] data = null;
                String params = "";
                String urlPath = "";
                String type_account = "";

                // Exact-match filter on id. Only the selected columns come back, and their names
                // are the keys read below.
                params = "client:api\n" +
                        "api_version:1\n" +
                        "_ff[]:id\n" +
                        "_ft[]:eq\n" +
                        "_fc[]:" + id;

                if(typeData.equalsIgnoreCase("Peoples")) {
                    params +=
                            "\n_select_columns[]:person_last_name" +
                                    "\n_select_columns[]:person_first_name" +
                                    "\n_select_columns[]:id" +
                                    "\n_select_columns[]:main_location[telephone]";
                    urlPath = "crm/people.api";
                    type_account = "contact";
                } else {
                    params +=
                            "\n_select_columns[]:person_lead_party[person_first_name]" +
                                    "\n_select_columns[]:person_lead_party[person_last_name]" +
                                    "\n_select_columns[]:id" +
                                    "\n_select_columns[]:org_lead_party[main_location[mobile]]";
                    type_account = "lead";
                    urlPath = "crm/sales_leads.api";
                }

                data = workbookCrmRequest(context, 1, urlPath, params, null, type_account, ":", true);

                int respCode = Integer.parseInt(data[0]);
                String response = data[1];

                Log.d(LOG_TAG, String.format("getContactFromWorkbooksCrmById get: 1st attempt(%s) code - %d  response - %s",
                        flagRepeat, respCode, Utils.subStr(response, 200, true)), 5);

                if (respCode == 200) {
                    JSONObject jsonObject = new JSONObject(response);

                    boolean success = jsonObject.optBoolean("success", false);

                    if (success) {
                        int total = jsonObject.optInt("total", 0);
                        JSONArray arrayData;
                        if(total > 0) {
                            arrayData = jsonObject.getJSONArray("data");
                            JSONObject jsonPerson;
                            for(int indexData = 0; indexData < total; indexData++) {
                                JSONObject json = new JSONObject();
                                jsonPerson = arrayData.getJSONObject(indexData);
                                String fName = "";
                                String lName = "";
                                String phone = "";
                                if(typeData.equalsIgnoreCase("Peoples")) {
                                    try {
                                        fName = jsonPerson.optString("person_first_name");
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                    try {
                                        lName = jsonPerson.optString("person_last_name");
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                    try {
                                        phone = jsonPerson.optString("main_location[telephone]");
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                                if(typeData.equalsIgnoreCase("Leads")) {
                                    try {
                                        fName = jsonPerson.optString("person_lead_party[person_first_name]");
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                    try {
                                        lName = jsonPerson.optString("person_lead_party[person_last_name]");
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                    try {
                                        phone = jsonPerson.optString("org_lead_party[main_location[mobile]]");
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                                json.put("Name", lName + " " + fName);
                                json.put("Id", jsonPerson.optString("id") + "");
                                json.put("Phone", phone);
                                json.put("attributes", new JSONObject().put("type", typeData));

                                arrayResult.put(arrayResult.length(), json);
                            }
                        }
                    } else if( flagRepeat == true) {
                        String authToken = workbooksCrmLogin(context, CrmData.getCrmUserName(), CrmData.getCrmPassword(), "");
                        if (!TextUtils.isEmpty(authToken)) {
                            // The retry starts again from the first id, and its result replaces
                            // the records already collected.
                            return getContactFromWorkbooksCrmById(context, arrayId, false);
                        }
                    }
                }
            } catch (Exception e) {
                Log.e(LOG_TAG, "getContactFromWorkbooksCrmByNameAndPhone; E: " + e.getMessage());
            }
        }


        if(arrayResult.length() > 0) {
            return arrayResult;
        } else {
            return null;
        }
    }

    /**
     * Builds an activity task from the edit form's saved values and posts it. Returns true only
     * when the server answers 200 with success and an affected object id. A missing form key other
     * than notesEdit, or a non-numeric ci.crmId, throws to the caller.
     */
    private boolean sendCallToWorkbooksCrm(Context context, ContactInfo ci, JSONObject jsonData) throws Exception {
        Calendar calendar = Calendar.getInstance();

        String typeDataSend = jsonData.optString("typeDataSend");

        JSONObject json = jsonData.getJSONObject("dueDateText");
        long timeMillis = json.optLong("value");
        // -1 is the form's marker for an unset date, also used by afterConfigureInflateView, and
        // is replaced by the current time.
        if (timeMillis == -1) {
            timeMillis = calendar.getTimeInMillis();
        }
        json = jsonData.getJSONObject("titleEdit");
        String title = json.getString("value");

        json = jsonData.getJSONObject("typeSpinner");
        int type = json.getInt("value");

        json = jsonData.getJSONObject("statusSpinner");
        int status = json.getInt("value");

        json = jsonData.getJSONObject("prioritySpinner");
        int priority = json.getInt("value");

        json = jsonData.getJSONObject("reminderCheckBox");
        boolean isReminder = json.getBoolean("value");

        String dueDate = "";
        String dueTime = "";
        long  rMillisDate = 0;
        long rMillisTime = 0;
        if (isReminder) {
            json = jsonData.getJSONObject("remDateText");
            rMillisDate = json.getLong("value");

            json = jsonData.getJSONObject("remTimeText");
            rMillisTime = json.getLong("value");
        }

        Log.i(LOG_TAG, "addCallToPipedriveCrm(); JSON >>   reminderCheckBox = " + jsonData.getJSONObject("reminderCheckBox").getBoolean("value"));
        Log.i(LOG_TAG, "addCallToPipedriveCrm(); JSON >>   jsonObject = " + jsonData.toString());

        String description = "";
        try {
            json = jsonData.getJSONObject("notesEdit");
            description = json.getString("value");
        } catch (Exception e) {
            Log.e(LOG_TAG, "sendCallToWorkbooksCrm() JSON >> ,  notesEdit ==> E: " + e.getMessage());
        }

        // Spinner positions index these arrays directly, so the spinner entries must stay in this
        // order. Type 0 is "To-do", status 2 is "Underway", priority 1 is "High"; a position past
        // the end throws.
        String []activityType = {"To-do", "Phone call"};
        String []activityStatus = {"New", "Complete", "Underway"};
        String []activityPriority = {"Medium", "High", "Low"};

        // These formatters use the device's default time zone and locale, unlike the UTC date
        // formatter in the two-argument overload.
        SimpleDateFormat formatter = new SimpleDateFormat("EEE MMM dd yyyy");
        SimpleDateFormat timeFormatter = new SimpleDateFormat("HH:mm");

        dueDate = formatter.format(new Date(timeMillis));

        Log.i(LOG_TAG, "addCallToPipedriveCrm(); JSON >>   dateTime = " + dueDate);
        // The reminder moment is the day from remDateText plus the clock time from remTimeText,
        // with ":00" seconds appended. Without a reminder both values stay 0, but the string is
        // sent only when isReminder is true.
        dueTime = formatter.format(new Date(rMillisDate)) + " " +     timeFormatter.format(new Date(rMillisTime)) + ":00";

        // accountType 1 sends as "contact", and 0 as "lead" with the PersonLeadParty contact type.
        // Any other value uses typeDataSend with the Person type.
        String typeApiAcc = (ci.accountType == 1)? "contact" : typeDataSend;
        String typePersonPargy = "Person";

        if(ci.accountType == 0) {
	    	typeApiAcc = "lead";
	    	typePersonPargy = "PersonLeadParty";
	    }

        // This block uses "=" as the separator. A title or description containing "=" is cut at
        // that point, and a newline in the title starts a new param line.
        String params = "client=api" +
                "\napi_version=1"+
                "\nlock_version=0" +
                "\nid=0" +
                "\n__method=POST"+
                "\nactivity_priority="+activityPriority[priority]+
                "\nactivity_status="+activityStatus[status]+
                "\nactivity_type="+activityType[type]+
                "\ndescription= <div>"+ description.replace("\n", "<br>") + "</div>"+
                "\ndue_date="+dueDate+
                "\nname="+title+
                "\nprimary_contact_id="+ Integer.parseInt(ci.crmId)+
                "\nprimary_contact_type=Private::Crm::" + typePersonPargy;

        if (isReminder) {
            params +=  "\nreminder_enabled=on" +
                    "\nreminder_datetime="+dueTime;
        }
        
        Log.i(LOG_TAG, "id: "+ ci.crmId);

         String url = "activity/tasks.api";
         String data[] = null;

         // typeApiAcc decides which queue id workbooksSetCredential sends as assigned_to.
         data = workbookCrmRequest(context, 8, url, params, null, typeApiAcc, "=", true);
         // A null result (no credentials, exception, or failed re-login) and any non-200 status
         // fall through to false.
         if(data!=null && (data[0].equalsIgnoreCase("200"))) {
             JSONObject jsonObject = new JSONObject(data[1]);
             boolean success = jsonObject.optBoolean("success");

             if(success) {
            	  JSONArray jsonArray = jsonObject.getJSONArray("affected_objects");
             	 // Reading the id only confirms it exists; a missing one throws instead of
             	 // returning true.
             	 jsonArray.getJSONObject(0).getString("id");
             
             	 return true;
             }else{
            	 
            	 Log.d(LOG_TAG, String.format("sendCallToWorkbooksCrm; Simple >> added call - %s;", data[1]) );
             }

         }

        return false;
    }

    private String  sendCallToWorkbooksCrm(Context context, ContactInfo ci) throws Exception
    {
        // Posts a finished phone-call task for a call record and returns the new task id, or an
        // empty string when the server does not confirm. Priority, status and type are fixed
        // instead of taken from the form.
        long timeMillis = ci.date;
        
        SimpleDateFormat formatter = new SimpleDateFormat("EEE MMM dd yyyy");
        SimpleDateFormat timeFormatter = new SimpleDateFormat("HH:mm");
        // Only the day formatter is set to UTC, so the day string comes from ci.date in UTC, not
        // local time.
        formatter.setTimeZone(TimeZone.getTimeZone("UTC"));
        
        String dueDate = formatter.format(new Date(timeMillis));
        // completed_date gets the same text as due_date, so the task is recorded as done on the
        // day of the call.
        String dueTime = dueDate;   
        // The title comes from the inherited getDataSendTitle with the "Call" kind and this
        // contact.
        String title = getDataSendTitle(context, "Call", ci); 	        
        JSONObject json = new JSONObject();


        TimeZone utcTz = TimeZone.getTimeZone("UTC");

        SimpleDateFormat dateFormatter = new SimpleDateFormat("mm:ss");
        dateFormatter.setTimeZone(utcTz);

        // Here an accountType other than 0 or 1 leaves type_account empty, so workbookCrmRequest
        // adds no credentials.
        String typeApiAcc = (ci.accountType == 1)? "contact" : "";
        String typePersonPargy = "Person";

        if(ci.accountType == 0) {
            typeApiAcc = "lead";
            typePersonPargy = "PersonLeadParty";
        }
                    
        // The description merges ci.description with the audio-file placeholder string through
        // Utils.changeDescription. updateDataAboutCallById later passes the same placeholder
        // string to Utils.modifyDescription.
        String params = "client=api" +
                    "\napi_version=1"+
                    "\nlock_version=0" +
                    "\nid=0" +
                    "\n__method=POST"+
                    "\nactivity_priority=Medium"+
                    "\nactivity_status=New"+
                    "\nactivity_type=Phone call"+
                    "\ncompleted_date="+dueTime+
                    "\ndescription= <div>"+
                    Utils.changeDescription(ci.description," <br> " + context.getString(R.string.audio_file_add_later)).replace("\n", "<br>")
                    +"</div>"+
                    "\ndue_date="+dueDate+                    
                    "\nname="+title+
                    "\nprimary_contact_id="+ Integer.parseInt(ci.crmId)+
                    "\nprimary_contact_type=Private::Crm::" + typePersonPargy;

         Log.i(LOG_TAG, "id: " + ci.crmId);

    	String data[] = null;

        data = workbookCrmRequest(context, 8, "activity/tasks.api", params, null, typeApiAcc, "=", true);
        if(data!=null && (data[0].equalsIgnoreCase("200"))) {
            JSONObject jsonObject = new JSONObject(data[1]);
            boolean success = jsonObject.optBoolean("success");    

            if(success) {
                JSONArray jsonArray = jsonObject.getJSONArray("affected_objects");
            	// The first affected object's id is returned as text and is the caller's only
            	// handle on the new task.
            	String id = jsonArray.getJSONObject(0).getString("id");

                return id;
            }else{
            	
            	Log.d(LOG_TAG, String.format("sendCallToWorkbooksCrm; Simple >> added call - %s;", data[1]) );
            }

        }
        
        return "";
    }

    private String  getDataAboutCallById(Context context, String id, String description) throws Exception
    {
    	// Returns PUT parameters that update one task's description, an empty string when the
    	// lookup fails, or null when no password is stored. The parameters use "=" and array-style
    	// names such as id[], which updateDataAboutCallById sends as they are.
    	String ctCrmkey = CrmData.getCrmPassword();
    	if (TextUtils.isEmpty(ctCrmkey))
    		return null;
    	
    	Log.d(LOG_TAG, String.format("getDataAboutCallById;  added call - %s;", id) );
    
        JSONObject json = new JSONObject();
        
        String params = "";        
        params = "client:api" +
                "\napi_version:1" +
                "\n_ff[]:id"+                
                "\n_ft[]:eq"+
                "\n_fc[]:"+ id+                
                "\n_select_columns[]:description";

        try {
        	String data[] = null;

             String url = "activity/tasks.api"; 
             
             // Uses the activity queue credentials and ":" parsing; the filter asks only for the
             // description column.
             data = workbookCrmRequest(context, 1, url, params, null, "activity", ":", true);

            Log.d(LOG_TAG, "getDataAboutCallById; get call  - res = "+ data);
            
            if(data!=null && (data[0].equalsIgnoreCase("200"))) {

                JSONObject jsonObject = new JSONObject(data[1]);            
                try {
                	
                	boolean success = jsonObject.optBoolean("success");
                    if(success) {
                    	Log.d(LOG_TAG, String.format("getDataAboutCallById;  added call Succ - code") );
                    	
                    	
                        JSONArray jsonArray = jsonObject.getJSONArray("data");
                        int total = jsonObject.getInt("total");
                        String createdDesc = "";
                        // The old description is used only when exactly one task matches;
                        // otherwise the new text is merged with an empty description.
                        if (total == 1) {
                        	 createdDesc = jsonArray.getJSONObject(0).getString("description");
                        }

                        // lock_version is sent as 0, the same value the create calls use.
                        params="__method[]=PUT"+            						
            						"\nid[]="+id+
            						"\nlock_version[]=0"+
            						"\ndescription[]=" + Utils.modifyDescription(createdDesc, context.getString(R.string.audio_file_add_later), description);
                        return params;
                    }

                } catch (Exception e) {
                    Log.d(LOG_TAG, "getDataAboutCallById; E:" + e.getMessage() );
                }
                Log.d(LOG_TAG, String.format("getDataAboutCallById;  added call - %s;", data[1]) );
            }

        } catch (Exception e) {
            Log.d(LOG_TAG, "getDataAboutCallById; E:" + e.getMessage() );
        }

    	return "";
    }

    private boolean updateDataAboutCallById(Context context, String id, String description)	throws Exception {
    	
    	String data[] = null;
    	
		String params = getDataAboutCallById(context, id, description);	    		
		data = workbookCrmRequest(context, 8, "activity/tasks.api", params, null, "activity", "=", true);
		JSONObject jsonObject = new JSONObject();
        // Success needs a 200 status and a flash text equal to "saved successfully", case ignored.
        // A missing flash key throws JSONException to the caller.
        if(data[0].equalsIgnoreCase("200") && (new JSONObject(data[1])).getString("flash").equalsIgnoreCase("saved successfully"))
        return true;

        return false;
	}

    @Override
    public void afterConfigureInflateView() {
        // Runs after the layout is inflated. It replaces unset (-1) due-date, reminder-date and
        // reminder-time values with the current time, then brings the reminder checkbox and its
        // layout in line with the saved value. View tags are the keys into the configuration JSON.
        View view = mainParentView;
        long currentMillis = Calendar.getInstance().getTimeInMillis();
        JSONObject jsonObject;
        long dateVal;
        long timeVal;

        TextView dateText = (TextView) mainParentView.findViewById(R.id.due_date_text);
        TextView rDateText = (TextView) mainParentView.findViewById(R.id.rem_date_text);
        TextView rTimeText = (TextView) mainParentView.findViewById(R.id.rem_time_text);

        // Each TextView's tag names its entry in the configuration JSON, so these views need a tag
        // before this runs.
        String dateTag = dateText.getTag().toString();
        String rDateTag = rDateText.getTag().toString();
        String rTimeTag = rTimeText.getTag().toString();

        try {
            jsonObject = getItemConfigureJson(dateTag);
            dateVal = jsonObject.getLong("value");
            // A missing value key throws JSONException, which is logged and leaves that entry
            // unchanged.
            if(dateVal == -1) {
                setValue(dateTag, currentMillis);

            }
        } catch (JSONException e) {
            Log.e(LOG_TAG, "afterConfigureInflateView() dateText E: " + e.getMessage());
        }
        try {
            jsonObject = getItemConfigureJson(rDateTag);
            dateVal = jsonObject.getLong("value");
            if(dateVal == -1) {
                setValue(rDateTag, currentMillis);

            }
        } catch (JSONException e) {
            Log.e(LOG_TAG, "afterConfigureInflateView() rDateTag E: " + e.getMessage());
        }
        try {
            jsonObject = getItemConfigureJson(rTimeTag);
            dateVal = jsonObject.getLong("value");
            if(dateVal == -1) {
                setValue(rTimeTag, currentMillis);

            }
        } catch (JSONException e) {
            Log.e(LOG_TAG, "afterConfigureInflateView() rTimeTag E: " + e.getMessage());
        }


        CheckBox reminderCB = (CheckBox) view.findViewById(R.id.reminder_checkbox);
        boolean reminderVal = getItemConfigureJson(reminderCB.getTag().toString()).optBoolean("value", false);
        // The first click always fires the listener installed in configureView, so the reminder
        // layout's visibility is set even when the state ends up unchanged. The second click runs
        // only if the first left the box differing from the saved value. Saved false with an
        // unchecked box clicks twice and ends unchecked; saved true clicks once.
        reminderCB.performClick();
        if(reminderCB.isChecked() != reminderVal) {
            reminderCB.performClick();
        }
    }


    @Override
    public void configureView(View view) {
        // The base class wires the view first; this override adds only the reminder-checkbox
        // behaviour.
        super.configureView(view);

        final String tag = (String) view.getTag();
        final JSONObject itemJson = getItemConfigureJson(tag);

        // An untagged view gets no extra wiring here.
        if (TextUtils.isEmpty(tag)) {
            return;
        }

        switch (tag) {

            case "reminderCheckBox":
                if (view instanceof CheckBox) {
                    final LinearLayout reminderLayout = (LinearLayout) mainParentView.findViewById(R.id.reminder_layout);

                    CheckBox reminderCB = (CheckBox) view;
                    reminderCB.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                            try {
                                // Writes directly into this tag's configuration object, so the
                                // stored reminder value follows every change of the checkbox.
                                itemJson.put("value", isChecked);
                                if (isChecked) {
                                    // GONE, not INVISIBLE, removes the reminder fields from the
                                    // layout so they take no space.
                                    reminderLayout.setVisibility(View.VISIBLE);
                                } else {
                                    reminderLayout.setVisibility(View.GONE);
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

    @Override
	public boolean saveDataToJson() {
        // Validates the form and copies widget values into the configuration JSON by tag. Returns
        // false after a toast when the title is empty or a date check fails. The date checks run
        // after the values are stored, so those stored values remain.
        View mainView = mainParentView;
        final String typeTag = (String) mainParentView.getTag();

        Log.e(LOG_TAG, "saveDataToJson() Start Save Json; typeDataSend =  " + typeDataSend);

        EditText titleEdit = (EditText) mainView.findViewById(R.id.title_edit);

        Spinner typeSpinner = (Spinner) mainView.findViewById(R.id.type_spinner);
        Spinner statusSpinner = (Spinner) mainView.findViewById(R.id.status_spinner);
        Spinner prioritySpinner = (Spinner) mainView.findViewById(R.id.priority_spinner);

        EditText noteEdit = (EditText) mainView.findViewById(R.id.note_edit);
        CheckBox reminderCB = (CheckBox) mainView.findViewById(R.id.reminder_checkbox);

        // Checked before anything is stored, so an empty title leaves the saved configuration
        // untouched.
        if (TextUtils.isEmpty(titleEdit.getText().toString())) {
            Toast.makeText(context, String.format(context.getString(R.string.field_required), context.getString(R.string.title)), Toast.LENGTH_LONG).show();
            titleEdit.setFocusableInTouchMode(true);
            titleEdit.requestFocus();
            return false;
        }

        boolean isReminder = reminderCB.isChecked();

        // Spinner tags are the configuration keys. Positions, not labels, are stored, and
        // sendCallToWorkbooksCrm maps them back through its fixed arrays.
        String val1 = typeSpinner.getTag().toString();
        String val2 = statusSpinner.getTag().toString();
        String val3 = prioritySpinner.getTag().toString();
        setValue(val1, typeSpinner.getSelectedItemPosition());
        setValue(val2, statusSpinner.getSelectedItemPosition());
        setValue(val3, prioritySpinner.getSelectedItemPosition());

        JSONObject jsonObject = getItemConfigureJson("dueDateText");

        long longVal = jsonObject.optLong("value");
        // The due-date value is mirrored under viewDateText.
        setValue("viewDateText", longVal);

        val1 = titleEdit.getTag().toString();
        setValue(val1, titleEdit.getText().toString());

        val2 = noteEdit.getTag().toString();
        setValue(val2, noteEdit.getText().toString());

        if (TextUtils.isEmpty(titleEdit.getText())) {
            Toast.makeText(context, context.getString(R.string.error_field_required), Toast.LENGTH_LONG).show();
            titleEdit.setFocusableInTouchMode(true);
            titleEdit.requestFocus();
            titleEdit.setError(context.getString(R.string.error_field_required));
            return false;

        }

        // Both checks go through require and getDateForCkeck. A failed first check shows
        // error_due_date_val, and a failed reminder check shows error_due_dt_lt_req_dt.
        boolean returnVal = require("dueDateText", "", "", "");
        if (returnVal) {
            if (isReminder){
                returnVal = require("dueDateText", "", "remDateText", "");
                if (!returnVal){
                    Toast.makeText(context, R.string.error_due_dt_lt_req_dt,
                            Toast.LENGTH_LONG).show();
                    return false;
                }
            }
        } else {
            Toast.makeText(context, R.string.error_due_date_val, Toast.LENGTH_LONG).show();
            return false;
        }

        
        return true;
    }

    /**
     * True when the moment built from the second tag pair is equal to or later than the one from
     * the first, so equal moments pass.
     */
    private boolean require(String dateTag, String timeTag, String dateTag2, String timeTag2) {
        long finalDate = getDateForCkeck(dateTag, timeTag);
        long finalReqDate = getDateForCkeck(dateTag2, timeTag2);
        if (finalReqDate >= finalDate) {
            return true;
        }
        return false;
    }

    /**
     * Combines a date value and a time value into one moment through
     * DateTimeUtils.sumDateWithTimeToUTC, with the time-zone flag false. Stored values of -1 and
     * empty tags fall back to the current time. The stored date is read only when timeTag is
     * non-empty.
     */
    private long getDateForCkeck(String dateTag, String timeTag) {
        JSONObject jsonObject = new JSONObject();
        long currentDate = Calendar.getInstance().getTimeInMillis();
        long dateForCkeck;
        long timeForCkeck;
        long finalDate;
        if (!timeTag.equalsIgnoreCase("")) {
            jsonObject = getItemConfigureJson(dateTag);
            dateForCkeck = jsonObject.optLong("value", -1);
            if (dateForCkeck == -1) {
                dateForCkeck = currentDate;
            }
        }
        else {
            dateForCkeck = currentDate;
        }
        if (!timeTag.equalsIgnoreCase("")) {
            jsonObject = getItemConfigureJson(timeTag);
            timeForCkeck = jsonObject.optLong("value", -1);
            if (timeForCkeck == -1) {
                timeForCkeck = currentDate;
            }
        }
        else {
            timeForCkeck = currentDate;
        }

        boolean flagTimeZ = false;
        finalDate = DateTimeUtils.sumDateWithTimeToUTC(dateForCkeck, timeForCkeck, flagTimeZ);
        return finalDate;
    }

    @Override
    public int getInflateResourceId(String type) {
        // The same edit-task layout is returned whatever type is requested.
        int id = R.layout.activity_edit_task_workbooks;
        return id;
    }
}
