/*
 * Connects the app's call handling to the Agiled web API, where a call's contact is stored as a
 * lead. Login checks an API key; after that every request goes through reqToCrm, which reads the
 * saved key and the logged-in flag from CrmData, and then requestToAgiled, which builds the HTTP
 * call and returns status and body. Lookups by phone or by lead Id turn lead responses into flat
 * Name/Id/Phone entries. Writers create leads, log calls, append notes and create tasks, and most
 * record their outcome with CallDetails.event. The task form's values are read from views into the
 * inherited item configuration before a task is sent.
 */
package com.fenvidex.phone2crm.CRMS;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber.PhoneNumber;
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
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

public class Agiled extends EntityBaseConfig implements IBaseConfig {
    private final String LOG_TAG = "Agiled";
    /**
     * Every request path, such as "lead/" or "activity/call/42", is appended to this base, so the
     * paths must not start with a slash.
     */
    private final String AGILED_API_URL = "https://my.agiled.app/api/v1/";

    public Agiled(Context context) {
        super(context);
    }

    @Override
    public String crmLogin(Context ctx, String __login, String __pass, String __dom, String loginUrl) throws Exception {
        try {
            // The key passed as __dom is logged only in masked form through Utils.hidePartStr.
            Log.d(LOG_TAG, "crmLogin:  " + Utils.hidePartStr(__dom, "(\\w{4})(.*)(\\w{2})", 2, "..."));
            // A GET-style request (type 1) for "users" with the candidate key; a 200 answer is
            // taken as proof that the key works.
            String[] res = requestToAgiled(ctx, __dom, 1, "users", "", null);
            if ("200".equals(res[0])) {
                // Succeeding stores the key and marks the account logged in, which reqToCrm later
                // requires before it sends anything.
                CrmData.saveCrmAccountInfo("", "", __dom, "", "", true);
                return "+";
            } else {
                String str = new JSONObject(res[1]).optString("error");
                String val = "password";
                // An error is recorded only when the body has a non-empty "error" field; a 401
                // gets the localized invalid-key text and is tied to the "password" field. A null
                // result from requestToAgiled fails on indexing and is handled by the catch.
                if (!TextUtils.isEmpty(str)) {
                    if ("401".equals(res[0])) {
                        ErrorLog.set(Integer.parseInt(res[0]), ctx.getString(R.string.invalidApiKey), "", val);
                    } else {
                        ErrorLog.set(Integer.parseInt(res[0]), str, "", "");
                    }
                }
            }
        } catch (Exception e) {
            Log.e(LOG_TAG, "crmLogin E: " + e.getMessage());
            ErrorLog.set(0, "", e.getMessage(), "password");
        }
        // Any outcome other than a 200 returns an empty string, while success returns "+".
        return "";
    }

    @Override
    public void correctSaveSet(Context cx) {
        Utils.corectSaveSets(cx);
    }

    @Override
    public JSONArray searchObjectEvent(Context ctx, String id, boolean b) throws Exception {
        return getContactByNameAndPh(ctx, id);
    }

    @Override
    public JSONArray searchObjectID(Context ctx, JSONArray jsonA) throws Exception {
        return getContactById(ctx, jsonA);
    }

    @Override
    public boolean updateDataAboutCallToCrm(Context ctx, String callActId, String descr) throws Exception {
        // The current call activity is fetched first so that its existing note can be kept and
        // extended.
        String str = getTask(callActId);
        if (TextUtils.isEmpty(str)) {
            return false;
        }
        try {
            String un = new JSONObject(str).getString("note");
            // The new text is appended after a space and trimmed; for example note "Called" and
            // descr "back later" give "Called back later", and an empty note gives just "back
            // later". A missing "note" key throws and ends in false.
            str = (un + " " + descr).trim();

            JSONObject jo = new JSONObject();
            jo.put("note", str);
            String url = "activity/call/" + callActId + "/";
            jo = (new JSONObject()).put("note", str);
            Log.d(LOG_TAG, "updateDataAboutCall: " + str);
            // Request type 6 against the trailing-slash path carries only the merged note.
            String[] res = reqToCrm(ctx, 6, url, "", jo);
            if ("200".equals(res[0])) {
                return true;
            }
        } catch (Exception e) {
            Log.e(LOG_TAG, "updateDataAboutCall E: " + e.getMessage());
        }
        return false;
    }

    public String getTask(String id) {
        String url = "activity/call/" + id;
        try {
            Log.d(LOG_TAG, "getTask");
            // Uses the inherited context, not a caller's, and returns the raw response body on
            // 200; any other status, a null result or an exception yields null.
            String[] res = reqToCrm(context, 1, url, "", null);
            if ("200".equals(res[0])) {
                return res[1];
            }
        } catch (Exception e) {
            Log.d(LOG_TAG, "getTask E: " + e.getMessage());
        }
        return null;

    }


    @Override
    public String sendDataAboutCallToCrm(Context ctx, ContactInfo data) throws Exception {
        return sendDataAboutCallToCloseioCrm(ctx, data);
    }

    @Override
    public boolean sendDataToCrm(Context ctx, ContactInfo data, JSONObject jParams) throws Exception {
        ErrorLog.clear();
        // Parameters must be present and carry a non-empty typeDataSend; every non-empty value
        // takes the same task path.
        if (jParams == null) {
            Log.e(LOG_TAG, "sendDataToCrm: Empty JSON");
            ErrorLog.set(0, "Empty JSON", "", "");
            return false;
        }
        String typeSend = jParams.optString("typeDataSend");
        if (TextUtils.isEmpty(typeSend)) {
            Log.e(LOG_TAG, "sendDataToCrm: Unkn TypeDataSend");
            ErrorLog.set(0, "Unkn TypeDataSend", "", "");
            return false;
        }
        return sendTaskToClose(ctx, data, jParams, typeSend);
    }

    @Override
    public String createContactInCrm(Context ctx, ContactInfo data) throws Exception {
        return createContact(ctx, data);
    }

    public JSONArray getContactByNameAndPh(Context ctx, String phone) throws Exception {
        JSONArray cntcsList = new JSONArray();
        String paramUrl = "lead/";
        try {
            Log.d(LOG_TAG, "getContactByNameAndPh");
            // The phone is sent as the "query" parameter; body text in "name:value" form becomes
            // request parameters in requestToAgiled.
            String[] res = reqToCrm(ctx, 1, paramUrl, "query:" + phone, null);
            if ("200".equals(res[0])) {
                // A 200 with an empty body gives null, and a 200 with leads but no phones gives an
                // empty array, so callers see different results for those cases.
                if (TextUtils.isEmpty(res[1])) return null;
                JSONArray jA = (new JSONObject(res[1])).optJSONArray("data");
                for (int ii = 0; ii < jA.length(); ii++) {
                    JSONObject ljo = jA.getJSONObject(ii);
                    String lnId = ljo.getString("id");
                    String un = ljo.getString("name");
                    String lnNm = TextUtils.isEmpty(un) ? "no_name" : un;
                    JSONArray conts = ljo.getJSONArray("contacts");
                    for (int ji = 0; ji < conts.length(); ji++) {
                        JSONObject jO = conts.getJSONObject(ji);
                        un = jO.getString("name");
                        String nam = TextUtils.isEmpty(un) ? lnNm : un;

                        try {
                            // One entry is added per element of the contact's phones array. Each
                            // entry carries that element's phone number and the lead's Id, typed
                            // as Leads. A contact without phones is logged and skipped.
                            JSONArray phones = jO.getJSONArray("phones");
                            for (int i2 = 0; i2 < phones.length(); i2++) {
                                // A phone element may be an object with a "phone" field or a plain
                                // string. For example lead {id:"7", name:"", contacts:[{name:"",
                                // phones:[{phone:"555"},"556"]}]} yields two entries named
                                // "no_name" with Id "7" and phones "555" and "556".
                                String ph = phones.opt(i2) instanceof JSONObject ? phones.getJSONObject(i2).optString("phone") : phones.optString(i2);
                                JSONObject jot = (new JSONObject()).put("Name", nam)
                                        .put("Id", lnId).put("Phone", ph)
                                        .put("attributes", (new JSONObject()).put("type", "Leads"));
                                cntcsList.put(jot);
                            }
                        } catch (Exception e) {
                            Log.e(LOG_TAG, "getContactByNameAndPh E1: " + e.getMessage());
                        }

                    }
                }
                return cntcsList;
            }
        } catch (Exception e) {
            Log.e(LOG_TAG, "getContactByNameAndPh E: " + e.getMessage());
        }
        // A non-200 status, a null result or a parse error outside the per-contact try yields
        // null.
        return null;
    }

    private JSONArray getContactById(Context ctx, JSONArray lids) throws Exception {
        JSONArray cntcsList = new JSONArray();
        // Returns null for an empty input and when no lead answers 200 with a contact phone.
        int size = lids.length();
        if (size == 0) {
            return null;
        }
        for (int ii = 0; ii < size; ii++) {
            // Each input element must have "Id" and "Type" keys; these reads sit outside the try,
            // so a missing key throws out of the whole method.
            String lnId = lids.getJSONObject(ii).getString("Id");
            lids.getJSONObject(ii).getString("Type");
            String paramUrl = "lead/" + lnId;
            try {
                Log.d(LOG_TAG, "getContactById");
                String[] res = reqToCrm(ctx, 1, paramUrl, "", null);
                // A null result means no key, not logged in or a failed transport, and only that
                // lead is skipped.
                if (res == null) {
                    continue;
                }
                if ("200".equals(res[0])) {
                    JSONObject ljo = new JSONObject(res[1]);
                    String un = ljo.getString("name");
                    String lnNm = TextUtils.isEmpty(un) ? "no_name" : un;
                    JSONArray conts = ljo.getJSONArray("contacts");
                    // Entries are built exactly as in getContactByNameAndPh: the contact's name,
                    // or the lead name, or "no_name", with one entry per phone element.
                    for (int ji = 0; ji < conts.length(); ji++) {
                        JSONObject jO = conts.getJSONObject(ji);
                        un = jO.getString("name");
                        String nam = TextUtils.isEmpty(un) ? lnNm : un;
                        try {
                            JSONArray phones = jO.getJSONArray("phones");
                            for (int i2 = 0; i2 < phones.length(); i2++) {
                                String ph = phones.opt(i2) instanceof JSONObject ? phones.getJSONObject(i2).optString("phone") : phones.optString(i2);
                                JSONObject jot = (new JSONObject()).put("Name", nam)
                                        .put("Id", lnId).put("Phone", ph)
                                        .put("attributes", (new JSONObject()).put("type", "Leads"));
                                cntcsList.put(jot);
                            }
                        } catch (Exception e) {
                            Log.e(LOG_TAG, "getContactById E1: " + e.getMessage());
                        }

                    }
                }

            } catch (Exception e) {
                Log.d(LOG_TAG, "getContactById E: " + e.getMessage());
            }
        }
        return cntcsList.length() > 0 ? cntcsList : null;
    }
    public String[] requestToAgiled(Context ctx, String key, int reqType, String paramUrl,
                                 String body, JSONObject jo) throws Exception {
        String url = AGILED_API_URL + paramUrl;
        Log.d(LOG_TAG, "requestToCrm url: " + paramUrl);
        RestClient ac = new RestClient(url);
        // Request type 1 is the only one sent without JSON content headers; every write in this
        // file uses another type.
        if (reqType != 1) {
            ac.addHeader("Content-Type", "application/json");
            ac.addHeader("Accept", "application/json");
        }

        if(!TextUtils.isEmpty(body)) {
            // Several parameters are separated by newlines, each as "name:value". Only the text
            // between the first and second colon becomes the value, and a line without a colon
            // throws on arr[1].
            String[] arrS = body.split("\n");
            if(arrS.length > 1) {
                for (String allStr:arrS) {
                    String[] arr = allStr.split(":");
                    ac.addParam(arr[0], arr[1]);
                }
            } else {
                String[] arr = body.split(":");
                ac.addParam(arr[0], arr[1]);
            }
        }

        // The API key always travels as the api_token parameter, added after any body parameters.
        ac.addParam("api_token", key);
        if (jo != null) {
            ac.setJSON(jo);
            Log.d(LOG_TAG, "requestToCrm jo: " + jo.toString());
        }
        try {
            ac.execute(reqType);
            String resp = ac.getResponse();
            int status = ac.getResponseCode();
            Log.d(LOG_TAG, "requestToCrm code: " + status + "; resp: " + Utils.subStr(resp, 10000, true));
            // The status code is returned as a string in slot 0 and the body in slot 1; callers
            // compare slot 0 with "200" or "201".
            return new String[]{"" + status, resp};
        } catch (Exception e) {
            Log.e(LOG_TAG, "requestToCrm E: " + e.getMessage());
        }
        // Transport failures are logged and turned into null instead of thrown.
        return null;
    }


    private String[] reqToCrm(Context ctx, int reqType, String paramUrl, String body, JSONObject jo) throws Exception {
        String token = CrmData.getCrmPassword();
        // Nothing is sent without a saved key and the logged-in flag, so after a 401 every call
        // returns null until login succeeds again.
        if (TextUtils.isEmpty(token) || !CrmData.isLogged()) {
            return null;
        }
        try {
            String[] res = requestToAgiled(ctx, token, reqType, paramUrl, body, jo);
            if(res != null && "401".equals(res[0])) {
                ErrorLog.set(Integer.parseInt(res[0]), ctx.getString(R.string.invalidApiKey), "", "password");
                // A 401 anywhere clears the logged-in flag and records the invalid-key error
                // against the password field.
                CrmData.setLogged(false);
            }
            return res;
        } catch (Exception e) {
            Log.e(LOG_TAG, "reqToCrm E: " + e.getMessage());
        }
        return null;
    }

    private String sendDataAboutCallToCloseioCrm(Context ctx, ContactInfo data) throws Exception {
        JSONObject jo = new JSONObject();
        jo.put("lead_id", data.crmId);
        // Contact's number in the international format
        String cc = ctx.getResources().getConfiguration().locale.getCountry();
        PhoneNumberUtil pnu = PhoneNumberUtil.getInstance();
        // The device locale's country is the default region for numbers without a country code;
        // for example "2025550123" with region US formats as "+1 202-555-0123". A number that
        // cannot be parsed throws out of the method before any request.
        PhoneNumber phoneNumber = pnu.parse(data.number, cc);
        String tel_num_int = pnu.format(phoneNumber, PhoneNumberUtil.PhoneNumberFormat.INTERNATIONAL);

        jo.put("phone", tel_num_int);
        jo.put("duration", data.duration);

        jo.put("note", data.description);

        TimeZone tz = TimeZone.getTimeZone("UTC");
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
        df.setTimeZone(tz);
        // data.date is epoch milliseconds written in UTC with a literal Z, so 0 becomes
        // "1970-01-01T00:00:00Z".
        jo.put("date_created", df.format(new Date(data.date)));

        String callDirection = "inbound";
        // Only directionType 2 counts as outbound; every other value is sent as inbound.
        if (data.directionType == 2) {
            callDirection = "outbound";
        }
        jo.put("direction", callDirection);
        String[] res = null;
        String response;
        try {
            Log.d(LOG_TAG, "sendCall");
            res = reqToCrm(ctx, 3, "activity/call/", "", jo);
            // A null result from reqToCrm fails on indexing and is handled by the catch, which
            // falls through to the failure event with an empty error text.
            if ("200".equals(res[0])) {
                JSONObject jO = new JSONObject(res[1]);
                response = jO.getString("id");
                // On success the event links the call history entry, the lead Id and the new call
                // activity Id, which is also returned for later note updates.
                CallDetails.event(data.callHistoryId, "cr_call", 1, data.crmId, response);
                return response;
            }
        } catch (Exception e) {
            Log.e(LOG_TAG, "sendCall E: " + e.getMessage());
        }
        String po_err;
        if (res == null) {
            po_err = "";
        } else {
            po_err = res[1];
        }
        CallDetails.event(data.callHistoryId, "cr_call", -1, data.crmId, po_err);
        return "";
    }

    private boolean sendTaskToClose(Context ctx, ContactInfo data, JSONObject ljo, String typeSend) {
        JSONObject jo = new JSONObject();
        int evRes = -1;
        boolean ret = false;
        try {
            // The title, duedate and duetime entries must exist, and both values must parse as
            // long; otherwise the catch records a failure event.
            jo.put("text", ljo.getJSONObject("title").optString("value"));
            jo.put("lead_id", data.crmId);
            jo.put("is_complete", false);
            String v, d;
            d = ljo.getJSONObject("duedate").getString("value");
            long duedate = Long.parseLong(d);

            v = ljo.getJSONObject("duetime").getString("value");

            long duetm = Long.parseLong(v);

            // -1 means the date or time was not set; the current moment fills in
            if (duedate != -1 && duetm != -1) {
                // Date and time are merged by the inherited dateTimeConvert. For example a set
                // date with duetime -1 takes the current moment as the time, and both -1 gives
                // simply now.
                duedate = dateTimeConvert(duedate, duetm);
            } else if (duedate == -1 && duetm != -1) {
                duedate = dateTimeConvert(System.currentTimeMillis(), duetm);
            } else if (duetm == -1 && duedate != -1) {
                duedate = dateTimeConvert(duedate, System.currentTimeMillis());
            } else if (duetm == -1 && duedate == -1) {
                duedate = System.currentTimeMillis();
            }

            TimeZone tz = TimeZone.getTimeZone("UTC");
            SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
            df.setTimeZone(tz);
            jo.put("date", df.format(new Date(duedate)));
            Log.d(LOG_TAG, "sendTask");

            String[] res = reqToCrm(ctx, 3, "task/", "", jo);
            if (res != null && "200".equals(res[0])) {
                evRes = 1;
                ret = true;
            }
        } catch (Exception e) {
            evRes = -1;
            Log.e(LOG_TAG, "sendTask E: " + e.getMessage());
        }
        // The event is logged on success and on failure, with the task JSON as far as it was
        // built.
        CallDetails.event(data.callHistoryId, "cr_task", evRes, data.crmId, jo.toString());
        return ret;
    }

    public String createContact(Context ctx, ContactInfo data) throws Exception {

        JSONObject jo = new JSONObject();
        if (!TextUtils.isEmpty(data.company)) {
            jo.put("company_name", data.company);
        }
        jo.put("note", data.description);

        // The number is sent unformatted, unlike in sendDataAboutCallToCloseioCrm.
        jo.put("mobile", data.number);

        // A placeholder e-mail built from the number and the call direction
        String at = "inbound";
            if (data.directionType == 2) {
                at = "outbound";
            }
            String fn = String.format("%s@%s.com", data.number.replaceAll("\\D", ""), at);
            jo.put("client_email", fn);

        String firstName = data.firstName + " " + data.lastName;
        firstName = firstName.trim();
        jo.put("client_name", firstName);
        firstName = data.company;
        if (TextUtils.isEmpty(firstName)) {
            firstName = data.firstName + " " + data.lastName;
            firstName = firstName.trim();
        }
        // This replaces the company_name put earlier: it is the company when set, otherwise the
        // trimmed full name.
        jo.put("company_name", firstName);


        String response = "";
        try {
            Log.d(LOG_TAG, "createContact");
            String[] res = reqToCrm(ctx, 3, "leads", "", jo);
            // Lead creation counts as successful only on 201, and the new lead's data must be
            // nested under "data".
            if ("201".equals(res[0])) {
                JSONObject jor = new JSONObject(res[1]);
                JSONObject jO = jor.getJSONObject("data");
                String cl_name = jO.optString("client_name");
                String cl_id = jO.optString("id");
                CallDetails.event(data.callHistoryId, "cr_contact", 1, jo.toString(), cl_id);
                // The caller receives a JSON string with name and id, or an empty string on any
                // failure.
                response = new JSONObject().put("name", cl_name).put("id", cl_id).toString();
                return response;
            }
        } catch (Exception e) {
            Log.d(LOG_TAG, "createContact E: " + e.getMessage());
        }
        CallDetails.event(data.callHistoryId, "cr_contact", -1, jo.toString(), "");
        return "";
    }

    @Override
    public void configureView(View mView) {
        super.configureView(mView);
        // Views without a string tag get no handling beyond the base configuration.
        String tagId = (String) mView.getTag();
        if(TextUtils.isEmpty(tagId)) {
            return;
        }

    }

    @Override
    public boolean saveDataToJson() {
        View mB = mainParentView;
        String tagId = (String) mB.getTag();
        getItemConfigureJson(tagId);

        // All six views must exist in mainParentView and each of them except the two date views
        // must carry a tag, because the tags name the configuration keys the values are stored
        // under.
        EditText mTextSubject = mB.findViewById(R.id.edTaskTitle);
        EditText mNoteTxet = mB.findViewById(R.id.notes_edit);
        TextView tv = mB.findViewById(R.id.set_date);
        TextView tv_time = mB.findViewById(R.id.set_time);
        Spinner spS = mB.findViewById(R.id.spinnerStatus);
        Spinner spR = mB.findViewById(R.id.spinnerReminder);

        // Spinner positions are ints, so they go through the long overload of setValue.
        setValue(spS.getTag().toString(), spS.getSelectedItemPosition());
        setValue(spR.getTag().toString(), spR.getSelectedItemPosition());
        setValue(mTextSubject.getTag().toString(), mTextSubject.getText().toString());
        setValue(mNoteTxet.getTag().toString(), mNoteTxet.getText().toString());

        // The due date chosen earlier is copied to "viewDateText", and 0 is stored when it has no
        // value.
        setValue("viewDateText", getItemConfigureJson("duedate").optLong("value"));
        // Values are stored before this check, so a form with an empty title keeps its edits but
        // returns false after showing the required-field error.
        if (!TextUtils.isEmpty(mTextSubject.getText())) {
            return true;
        } else {
            Toast.makeText(context, context.getString(R.string.error_field_required), Toast.LENGTH_LONG).show();
            mTextSubject.setFocusableInTouchMode(true);
            mTextSubject.requestFocus();
            mTextSubject.setError(context.getString(R.string.error_field_required));
        }
        return false;
    }

    @Override
    public void setValue(String tag, long value) {
        super.setValue(tag, value);
    }

    @Override
    public void setValue(String tag, String value) {
        super.setValue(tag, value);
    }


    @Override
    public JSONObject getItemConfigureJson(String tagName) {
        return super.getItemConfigureJson(tagName);
    }

    @Override
    public int getInflateResourceId(String crmName) {
        // The same task layout is returned whatever crmName is passed.
        return R.layout.activity_edit_task_closeio;
    }

    @Override
    public void afterConfigureInflateView() {

    }}
