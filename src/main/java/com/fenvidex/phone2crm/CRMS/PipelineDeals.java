/*
 * Adapts the app's CRM interface to the PipelineDeals v3 REST API and drives the screen for
 * editing a task or event logged against a call. Authenticated requests go through requestToCrm,
 * which reads the stored API token and passes it to requestToPipelineDealsCrm to build and run a
 * RestClient request; login calls the low-level method directly with the key being tested. Form
 * state lives in per-tag JSON objects kept by the base class. afterConfigureInflateView fills
 * unset (-1) dates, configureView makes checkboxes write back into those objects, saveDataToJson
 * copies the widgets in and validates them, and the saved JSON later drives the calendar-entry
 * request. Create and send outcomes are reported to CallDetails as 1 or -1.
 */
package com.fenvidex.phone2crm.CRMS;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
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

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PipelineDeals extends EntityBaseConfig implements IBaseConfig {

    /**
     * Tag prefixed to every debug and error line written by this class.
     */
    private final String LOG_TAG = "PipelineDeals";

    /**
     * Base prefix that requestToPipelineDealsCrm puts in front of each relative path, such as
     * people.json or calendar_entries/{id}.json.
     */
    private final static String PIPELINEDEALS_API_URL = "https://api.pipelinedeals.com/api/v3/";

    /**
     * Keeps the base class's default date and time patterns unless the device language is
     * Japanese. In that case it swaps in patterns with Japanese unit markers, which the time
     * formatter in afterConfigureInflateView then uses.
     */
    public PipelineDeals(Context context) {
        super(context);
        Locale locale = Locale.getDefault();
        if (locale.getLanguage().equalsIgnoreCase("ja")) {
            setDateFormat("yyyy年 MM月 dd日");
            setTimeFormat("HH時 mm分");
        }
    }

    @Override
    public void correctSaveSet(Context context) {
        Utils.corectSaveSets(context);
    }

    /**
     * Only the password argument is used, and it is tested as the API key. The method returns the
     * key on success and an empty string on failure, with the reason left in ErrorLog.
     */
    @Override
    public String crmLogin(Context mContext, String crmName, String login, String password, String callHistoryId) throws Exception {
        return loginPipelineDeals(mContext, password);
    }

    @Override
    public String sendDataAboutCallToCrm(Context context, ContactInfo contactInfo) throws Exception {
        return sendCallToPipelineDealsCrm(context, contactInfo);
    }

    /**
     * Clears ErrorLog first, so a failure reported by the caller can only come from this attempt.
     * A null JSON or one without typeDataSend is logged and returns false without any request.
     * Otherwise the edited form JSON is sent as a calendar task or event.
     */
    @Override
    public boolean sendDataToCrm(Context context, ContactInfo contactInfo, JSONObject jo) throws Exception {
        ErrorLog.clear();
        if (jo != null) {
            if (!TextUtils.isEmpty(jo.optString("typeDataSend"))) {
                return sendCallToPipelineDealsCrm(context, contactInfo, jo);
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
    public String createContactInCrm(Context context, ContactInfo contactInfo) throws Exception {
        return createContactInPipelineDealsCrm(context, contactInfo);
    }

    /**
     * Searches people by phone number or by name. Returns null rather than an empty array when
     * nothing matches, and the retBool flag does not affect the result.
     */
    @Override
    public JSONArray searchObjectEvent(Context mContext, String searchPhone, boolean retBool) throws Exception {
        return getContactFromPiplineDealCrmByNameAndPhone(mContext, searchPhone);
    }

    @Override
    public JSONArray searchObjectID(Context mContext, JSONArray jArr) throws Exception {
        return getContactFromPiplineDealCrmById(mContext, jArr);
    }

    @Override
    public boolean updateDataAboutCallToCrm(Context context, String callHistoryId, String notes) throws Exception {
        return updateDataAboutCallById(context, callHistoryId, notes);
    }


    /**
     * Chooses the layout by comparing the type without regard to case. Only "task" gets the task
     * layout; every other value, including "event", gets the event layout.
     */
    @Override
    public int getInflateResourceId(String type) {
        if (type.equalsIgnoreCase("task")) {
            return R.layout.activity_edit_task_pipelinedeals;
        }
        return R.layout.activity_edit_event_pipelinedeals;
    }

    /**
     * Runs after the view is inflated and fills in defaults. A stored value of -1 marks a field as
     * unset and is replaced with the current time. Event-only fields are skipped when the type is
     * task, but the until date and the repeat section apply to both types.
     */
    @Override
    public void afterConfigureInflateView() {
        long dt = Calendar.getInstance().getTimeInMillis();
        if (!typeDataSend.equalsIgnoreCase("task")) {
            TextView startDateText = (TextView) mainParentView.findViewById(R.id.start_date_text);
            TextView startTimeText = (TextView) mainParentView.findViewById(R.id.start_time_text);
            TextView endDateText = (TextView) mainParentView.findViewById(R.id.end_date_text);
            try {
                // Each field is looked up by its view tag. A JSONException from one field is
                // logged and does not stop the other fields from being filled.
                JSONObject startDateJson = getItemConfigureJson(startDateText.getTag().toString());
                if (startDateJson.getLong("value") == -1) {
                    setValue(startDateText.getTag().toString(), dt);
                }
            } catch (JSONException E) {
                Log.e(LOG_TAG, "afterConfigureInflateView() startDateText E: " + E.getMessage());
            }
            try {
                JSONObject startTimeJson = getItemConfigureJson(startTimeText.getTag().toString());
                if (startTimeJson.getLong("value") == -1) {
                    setValue(startTimeText.getTag().toString(), dt);
                }
            } catch (JSONException E) {
                Log.e(LOG_TAG, "afterConfigureInflateView() startTimeText E: " + E.getMessage());
            }

            try {
                JSONObject endDateJson = getItemConfigureJson(endDateText.getTag().toString());
                if (endDateJson.getLong("value") == -1) {
                    setValue(endDateText.getTag().toString(), dt);
                }
            } catch (JSONException E) {
                Log.e(LOG_TAG, "afterConfigureInflateView() endDateText E: " + E.getMessage());
            }

            // Only the end time label is rewritten here. The other fields change only their stored
            // values, so their labels depend on how the base class renders them.
            SimpleDateFormat sdfHM = new SimpleDateFormat(getTimeFormat());

            TextView endTime = (TextView) mainParentView.findViewById(R.id.end_time_text);
            String tag = endTime.getTag().toString();
            JSONObject endTimeJson = getItemConfigureJson(tag);
            try {
                if (endTimeJson.getLong("value") == -1) {
                    // The default end is one hour after now: TimeUnit turns 60 minutes into
                    // 3,600,000 ms, which is added to the current timestamp.
                    setValue(tag, dt + TimeUnit.MINUTES.toMillis(60));
                    endTime.setText(sdfHM.format(dt + TimeUnit.MINUTES.toMillis(60)));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

        }

        // The until-date label is always made visible. Whether the user can see it depends on
        // repeatLayout, whose visibility is set from the stored repeat flag below.
        TextView repeatText = (TextView) mainParentView.findViewById(R.id.until_date_text);
        repeatText.setVisibility(View.VISIBLE);
        try {
            JSONObject repeatTextJson = getItemConfigureJson(repeatText.getTag().toString());
            if (repeatTextJson.getLong("value") == -1) {
                setValue(repeatText.getTag().toString(), dt);
            }
        } catch (JSONException E) {
            Log.e(LOG_TAG, "afterConfigureInflateView() repeatText E: " + E.getMessage());
        }
        CheckBox repeatCb = (CheckBox) mainParentView.findViewById(R.id.repeat_check_box);
        LinearLayout repeatLayout = (LinearLayout) mainParentView.findViewById(R.id.repeatLayout);
        JSONObject joRepeat = getItemConfigureJson(repeatCb.getTag().toString());
        if (joRepeat.optBoolean("value", false)) {
            repeatLayout.setVisibility(View.VISIBLE);
        } else {
            repeatLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Adds type-specific behaviour on top of the base configuration. Views without a tag are left
     * as the base class set them. The listeners write isChecked into the same JSON object that
     * getItemConfigureJson returned, so the stored value follows the checkbox without a separate
     * save step.
     */
    @Override
    public void configureView(final View view) {
        super.configureView(view);
        final String tag = (String) view.getTag();
        if (TextUtils.isEmpty(tag))
            return;
        final JSONObject jo = getItemConfigureJson(tag);
        if (typeDataSend.equalsIgnoreCase("event")) {
            switch (tag) {
                // The all-day switch is only wired for events. The starting state hides the from
                // and to time rows but not the two clock icons; the listener below hides and shows
                // both rows and icons together.
                case "allDayCheckBox":
                    if (view instanceof CheckBox) {
                        final LinearLayout llFrom = (LinearLayout) mainParentView.findViewById(R.id.from_time_layout);
                        final LinearLayout llTo = (LinearLayout) mainParentView.findViewById(R.id.to_time_layout);
                        final ImageView img_endTime = (ImageView) mainParentView.findViewById(R.id.img_endTime);
                        final ImageView img_startTime = (ImageView) mainParentView.findViewById(R.id.img_startTime);

                        if (jo.optBoolean("value", false)) {
                            // INVISIBLE rather than GONE keeps the space of the hidden rows, so
                            // the layout does not shift when all-day is toggled.
                            llFrom.setVisibility(View.INVISIBLE);
                            llTo.setVisibility(View.INVISIBLE);
                        } else {
                            llFrom.setVisibility(View.VISIBLE);
                            llTo.setVisibility(View.VISIBLE);
                        }

                        ((CheckBox) view).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

                            @Override
                            public void onCheckedChanged(CompoundButton buttonView,
                                                         boolean isChecked) {

                                try {
                                    jo.put("value", isChecked);
                                    if (isChecked) {
                                        llFrom.setVisibility(View.INVISIBLE);
                                        img_endTime.setVisibility(View.INVISIBLE);
                                        img_startTime.setVisibility(View.INVISIBLE);
                                        llTo.setVisibility(View.INVISIBLE);
                                    } else {
                                        llFrom.setVisibility(View.VISIBLE);
                                        img_endTime.setVisibility(View.VISIBLE);
                                        img_startTime.setVisibility(View.VISIBLE);
                                        llTo.setVisibility(View.VISIBLE);
                                    }
                                } catch (Exception e) {
                                    Log.e(LOG_TAG, String.format("configureView;  ssetOnCheckedChangeListener - type: %s tag: %s", typeDataSend, tag));
                                }
                            }
                        });
                    }
            }
        }
        // Runs for both tasks and events. This switch is separate from the event-only one above,
        // so the repeat checkbox is wired whatever typeDataSend is.
        switch (tag) {
            case "repeatCheckBox":
                if (view instanceof CheckBox) {
                    final LinearLayout llFrom = (LinearLayout) mainParentView.findViewById(R.id.repeatLayout);

                    ((CheckBox) view).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

                        @Override
                        public void onCheckedChanged(CompoundButton buttonView,
                                                     boolean isChecked) {

                            try {
                                jo.put("value", isChecked);
                                if (isChecked) {
                                    llFrom.setVisibility(View.VISIBLE);
                                } else {
                                    // GONE removes the repeat section from the layout entirely.
                                    // afterConfigureInflateView uses the same choice when it
                                    // restores the initial state.
                                    llFrom.setVisibility(View.GONE);
                                }
                            } catch (Exception e) {
                                Log.e(LOG_TAG, String.format("configureView;  ssetOnCheckedChangeListener - type: %s tag: %s", typeDataSend, tag));
                            }
                        }
                    });
                }
        }
    }


    /**
     * Copies every editable widget into its tag's JSON value, then validates. It returns true only
     * when the title is non-empty and the date range passes require. A false result comes with a
     * Toast, and for an empty title also a focus request and an inline error on the title.
     */
    @Override
    public boolean saveDataToJson() {
        View view = mainParentView;
        String tag = (String) view.getTag();
        Log.d(LOG_TAG, String.format("saveDataToJson();    - type: %s start save", typeDataSend));
        // The result of this lookup on the root view's tag is discarded; the tag variable is
        // reassigned before it is used again.
        getItemConfigureJson(tag);
        EditText title = (EditText) view.findViewById(R.id.title_edit);
        EditText notes = (EditText) view.findViewById(R.id.note_edit);
        Spinner repeatSpinner = (Spinner) mainParentView.findViewById(R.id.once_spinner);
        Spinner typeSpinner = (Spinner) mainParentView.findViewById(R.id.typeSpinner);

        if (typeDataSend.equalsIgnoreCase("event")) {
            CheckBox allDay = (CheckBox) view.findViewById(R.id.all_day_checkbox);
            JSONObject startDate = getItemConfigureJson("startDateText");
            // viewDateText mirrors the start date for events and the due date for tasks, so later
            // code can read one key whatever the type. optLong gives 0 if the source key has no
            // value.
            setValue("viewDateText", startDate.optLong("value"));
            tag = (allDay.getTag()).toString();
            setValue(tag, allDay.isChecked());

        } else {
            JSONObject startDate = getItemConfigureJson("dueDateText");
            setValue("viewDateText", startDate.optLong("value"));
        }

        tag = (title.getTag()).toString();
        setValue(tag, title.getText().toString());

        tag = (notes.getTag()).toString();
        setValue(tag, notes.getText().toString());

        tag = (repeatSpinner.getTag()).toString();
        // Spinners are stored by selected position, not by item text. sendCallToPipelineDealsCrm
        // turns these positions into a recurrence rule and a category id.
        setValue(tag, repeatSpinner.getSelectedItemPosition());

        tag = (typeSpinner.getTag()).toString();
        setValue(tag, typeSpinner.getSelectedItemPosition());

        if (!TextUtils.isEmpty(title.getText())) {
            // A task needs a range check only when repeat is on. Passing empty time tags makes
            // require compare the due date with the until date using the current time on both
            // sides.
            if (typeDataSend.equalsIgnoreCase("task")) {
                CheckBox cb = (CheckBox) mainParentView.findViewById(R.id.repeat_check_box);
                if (cb.isChecked()) {
                    if (require("dueDateText", "", "untilDateText", ""))
                        return true;
                    else {
                        Toast.makeText(context, R.string.error_due_dt_lt_req_dt, Toast.LENGTH_LONG).show();
                    }
                    return false;
                }
                return true;
            }
            if (require("startDateText", "startTimeText", "endDateText", "endTimeText"))
                return true;
            else {
                Toast.makeText(context, R.string.error_end_dt_lt_start_dt, Toast.LENGTH_LONG).show();
                return false;
            }
        }

        Toast.makeText(context, context.getString(R.string.error_field_required), Toast.LENGTH_LONG).show();
        title.setFocusableInTouchMode(true);
        title.requestFocus();
        title.setError(context.getString(R.string.error_field_required));
        return false;
    }

    /**
     * Compares an end with a start by combining each date value with a time value through
     * DateTimeUtils.sumDateWithTimeToUTC, and returns true when the end is not earlier than the
     * start; equal moments pass. Any -1 (unset) value is replaced with the current time. Both time
     * lookups depend only on whether endTime is empty, so with empty time tags both sides use the
     * same time of day and the check reduces to comparing dates.
     */
    private boolean require(String startDate, String startTime, String endDate, String endTime) {
        JSONObject json = new JSONObject();
        long dt = Calendar.getInstance().getTimeInMillis();

        json = getItemConfigureJson(startDate);
        long dateValS = json.optLong("value", -1);
        if (dateValS == -1)
            dateValS = dt;

        long timeValS;
        // For the task case ("dueDateText", "", "untilDateText", "") both times become now. A due
        // date one day after the until date then fails, and the same dates pass.
        if (!endTime.equalsIgnoreCase("")) {
            json = getItemConfigureJson(startTime);
            timeValS = json.optLong("value", -1);
            if (timeValS == -1)
                timeValS = dt;
        } else {
            timeValS = dt;
        }

        long startDateTime = DateTimeUtils.sumDateWithTimeToUTC(dateValS, timeValS, false);


        json = getItemConfigureJson(endDate);
        long dateValE = json.optLong("value", -1);
        if (dateValE == -1)
            dateValE = dt;

        long timeValE;
        if (!endTime.equalsIgnoreCase("")) {
            json = getItemConfigureJson(endTime);
            timeValE = json.optLong("value", -1);
            if (timeValE == -1)
                timeValE = dt;
        } else {
            timeValE = dt;
        }

        long endDateTime = DateTimeUtils.sumDateWithTimeToUTC(dateValE, timeValE, false);

        return (endDateTime >= startDateTime);
    }


    /**
     * Entry point for every request made after login. It sends nothing and returns null when the
     * app is not marked as logged in or no token is stored. A 401 response records an invalid-key
     * error against the password field and clears the logged-in flag, so later calls return null
     * until the user logs in again. Otherwise the {code, body} pair is returned unchanged.
     */
    public String[] requestToCrm(Context context, int type, String url, String params, JSONObject jo) throws Exception {
        String token = CrmData.getCrmPassword();
        if (CrmData.isLogged() && !TextUtils.isEmpty(token)) {
            String[] resp = requestToPipelineDealsCrm(context, token, type, url, params, jo);
            if (resp != null) {
                if ("401".equals(resp[0])) {
                    ErrorLog.set(Integer.parseInt(resp[0]), context.getString(R.string.invalidApiKey), "", "password");
                    CrmData.setLogged(false);
                }
            }
            return resp;
        } else {
            Log.d(LOG_TAG, "requestToCrm not logged!");
        }
        return null;
    }


    // params: "key:value" pairs separated by "\n"
    private String[] requestToPipelineDealsCrm(Context context, String token, int type, String url, String params, JSONObject jo) throws Exception {
        String myURL = PIPELINEDEALS_API_URL + url;
        Log.d(LOG_TAG, "requestToCrm url: " + url);
        RestClient client = new RestClient(myURL);
        client.addHeader("Content-Type", "application/json;charset=UTF-8");
        client.addParam("api_key", token);
        if (!TextUtils.isEmpty(params)) {
            String[] tParams;
            tParams = params.split("\n");
            // The single-pair branch gives the same result as the loop would for one line.
            if (tParams.length > 1) {
                for (String param : tParams) {
                    String[] keyAndParm = param.split(":");
                    client.addParam(keyAndParm[0], keyAndParm[1]);
                }
            } else {
                String[] keyAndParm = params.split(":");
                client.addParam(keyAndParm[0], keyAndParm[1]);
            }
        }
        if (jo != null) {
            client.setJSON(jo);
            Log.d(LOG_TAG, "requestToCrm jo: " + jo.toString());
        }
        try {
            client.execute(type);
            String response = client.getResponse();
            int responseCode = client.getResponseCode();
            Log.d(LOG_TAG, "requestToCrm code: " + responseCode + "; resp: " + response);
            return new String[]{responseCode + "", response};
        } catch (Exception e) {
            Log.e(LOG_TAG, "requestToCrm E: " + e.getMessage());
        }
        return null;
    }

    /**
     * Checks a candidate key by requesting one user (per_page 1, page 1). On 200 the key is saved
     * as the CRM password with the logged-in flag set and is returned. Otherwise the message is
     * taken from "error", falling back to "errors", and is written to ErrorLog only when one of
     * them is present. A 401 is reported as an invalid key tied to the password field.
     */
    private String loginPipelineDeals(Context context, String token) throws Exception {
        try {
            String[] resp = requestToPipelineDealsCrm(context, token, 1, "users.json", "per_page:1\npage:1", null);
            if ("200".equals(resp[0])) {
                CrmData.saveCrmAccountInfo("", "", token, "", "", true);
                return token;
            } else {
                String authResult = new JSONObject(resp[1]).optString("error");
                if (TextUtils.isEmpty(authResult)) {
                    authResult = new JSONObject(resp[1]).optString("errors");
                }
                if (!TextUtils.isEmpty(authResult)) {
                    if ("401".equals(resp[0])) {
                        ErrorLog.set(Integer.parseInt(resp[0]), context.getString(R.string.invalidApiKey), "", "password");
                    } else {
                        ErrorLog.set(Integer.parseInt(resp[0]), authResult, "", "");
                    }
                }
            }
        } catch (Exception e) {
            Log.e(LOG_TAG, "loginPipelineDeals E: " + e.getMessage());
            ErrorLog.set(0, "", e.getMessage(), "password");
        }
        return "";
    }

    /**
     * Creates a person and returns a small JSON string {name, id} built from the response, or an
     * empty string on failure. The first and last name are concatenated without a space for the
     * emptiness check, so one of them is enough.
     */
    public String createContactInPipelineDealsCrm(Context context, ContactInfo contactData) throws Exception {
        String firstName = contactData.firstName;
        String lastName = contactData.lastName;
        if (TextUtils.isEmpty((firstName + lastName).trim())) {
            ErrorLog.set(0, String.format(context.getString(R.string.field_required),
                    context.getString(R.string.last_name)), "");
            return "";
        }
        String type = null;
        // Account type 0 becomes "Lead" and 1 becomes "Contact"; any other value leaves type null.
        int accType = getAccountType(contactData);
        if (accType == 0) {
            type = "Lead";
        } else if (accType == 1) {
            type = "Contact";
        }
        JSONObject jo = new JSONObject();
        jo.put("first_name", contactData.firstName);
        jo.put("last_name", contactData.lastName);
        jo.put("mobile", contactData.number);
        jo.put("company_name", contactData.company);
        jo.put("summary", contactData.description);
        jo.put("type", type);
        JSONObject json = new JSONObject();
        json.put("person", jo);
        String[] resp;
        Log.d(LOG_TAG, "createContact");
        try {
            resp = requestToCrm(context, 3, "people.json", "", json);
            if ("200".equals(resp[0])) {
                JSONObject jObj = new JSONObject();
                // The new id is taken from the response body and recorded with the cr_contact
                // event, together with the person fields that were sent.
                String i = new JSONObject(resp[1]).getString("id");
                jObj.put("name", (firstName + " " + lastName).trim());
                jObj.put("id", i);
                CallDetails.event(contactData.callHistoryId, "cr_contact", 1, jo.toString(), i);
                return jObj.toString();
            }
        } catch (Exception E) {
            Log.e(LOG_TAG, "createContact E: " + E.getMessage());
        }
        // Reached after a non-200 status or any exception. The failure event still carries the
        // person fields that were sent.
        CallDetails.event(contactData.callHistoryId, "cr_contact", -1, jo.toString(), "");
        return "";
    }


    /**
     * Logs a finished call as a completed, not-all-day calendar event on the contact, starting at
     * the call time and ending after its duration. Returns the new entry id, or an empty string
     * when the request fails.
     */
    private String sendCallToPipelineDealsCrm(Context context, ContactInfo contactData) throws Exception {
        long dt = contactData.date;
        SimpleDateFormat sdfN = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        SimpleDateFormat sdfD = new SimpleDateFormat("yyyy/MM/dd");
        String subject = getDataSendTitle(context, "Call", contactData);

        String dueDate = sdfN.format(new Date(dt));
        // duration is in seconds and is widened to milliseconds as a long. A 90-second call ends
        // 90,000 ms after it starts.
        String endTime = sdfN.format(new Date(dt + contactData.duration * 1000L));

        JSONObject jo = new JSONObject();
        SimpleDateFormat sdfHM = new SimpleDateFormat("mm:ss");
        String time = sdfHM.format(new Date(contactData.duration * 1000L));

        jo.put("association_id", contactData.crmId);
        jo.put("association_type", "Person");
        jo.put("association_name", contactData.name);
        if (!TextUtils.isEmpty(contactData.description)) {
            jo.put("description", contactData.description);
        }
        jo.put("name", subject);
        // The category id is a fixed value. It is the same id that sendCallToPipelineDealsCrm uses
        // for type spinner position 0 and for unknown positions.
        jo.put("category_id", "627388");
        jo.put("type", "CalendarEvent");
        jo.put("all_day", false);
        jo.put("start_time", dueDate);
        jo.put("end_time", endTime);
        jo.put("complete", true);

        JSONObject json = new JSONObject();
        json.put("calendar_entry", jo);
        String[] resp = null;

        Log.d(LOG_TAG, "sendCall");
        try {
            resp = requestToCrm(context, 3, "calendar_entries.json", "", json);
            if ("200".equals(resp[0])) {
                String i = new JSONObject(resp[1]).getString("id");
                CallDetails.event(contactData.callHistoryId, "cr_call", 1, contactData.crmId, i);
                return i;
            }
        } catch (Exception E) {
            Log.e(LOG_TAG, "sendCall E: " + E.getMessage());
        }
        // The failure event includes the response body when a response came back, so a non-200
        // error text is kept with the call history.
        CallDetails.event(contactData.callHistoryId, "cr_call", -1, contactData.crmId, resp != null ? resp[1] : "");
        return "";
    }


    /**
     * Builds the body for updating an entry's notes. It reads the current entry and appends the
     * new notes to its description, separated by two spaces and trimmed. For example, "Met" plus
     * "follow up" gives "Met  follow up", and an empty description gives just "follow up". Returns
     * null when the read fails or is not 200.
     */
    private JSONObject getDataAboutCallById(Context context, String id, String notes) throws Exception {
        String url = "calendar_entries/" + id + ".json";
        String[] resp = null;
        String val = "";
        Log.d(LOG_TAG, String.format("getDataAboutCallById: " + id));
        JSONObject json = new JSONObject();
        resp = requestToCrm(context, 1, url, "", null);
        if (resp != null) {
            if ("200".equals(resp[0])) {
                JSONObject j = new JSONObject(resp[1]);
                try {
                    JSONObject ret = new JSONObject();
                    String descr = j.optString("description", "");
                    // Treats the text "null" like an empty description, so a null field read as a
                    // string does not end up in the merged notes.
                    if (TextUtils.isEmpty(descr) || "null".equals(descr)) {
                        descr = val;
                    }
                    json.put("description", (descr + "  " + notes).trim());
                    ret.put("calendar_entry", json);
                    return ret;
                } catch (Exception E) {
                    Log.e(LOG_TAG, "getDataAboutCallById; E:" + E.getMessage());
                    return null;
                }
            }
        }
        return null;

    }

    /**
     * Read-then-write update: fails without a write request when the current entry cannot be read.
     * Then it sends only the merged description under calendar_entry using request type 6, and
     * returns true only on status 200.
     */
    private boolean updateDataAboutCallById(Context context, String id, String notes) throws Exception {
        String[] resp = null;
        JSONObject json = getDataAboutCallById(context, id, notes);
        if (json == null)
            return false;
        String url = "calendar_entries/" + id + ".json";
        resp = requestToCrm(context, 6, url, "", json);
        if (resp != null) {
            if ("200".equals(resp[0])) {
                return true;
            }
        }
        return false;

    }


    /**
     * Turns the saved form JSON into one calendar entry and returns whether the CRM answered 200.
     * The title and the date fields for the type are required, and a missing one throws. Notes,
     * repeat settings, the until date and the category are optional: a missing one is logged and a
     * default is used.
     */
    private boolean sendCallToPipelineDealsCrm(Context context, ContactInfo contactData, JSONObject joEdit) throws Exception {
        Calendar dt = Calendar.getInstance();
        long dateValueStart = 0, dateValueEnd = 0;
        long timeValueStart = 0, timeValueEnd = 0;

        long dateValue = 0;
        String clientDate = "";

        String title = joEdit.getJSONObject("titleEdit").getString("value");
        String typeDataSend = joEdit.optString("typeDataSend");
        boolean isAllDay = false;
        if (typeDataSend.equalsIgnoreCase("task")) {
            dateValue = joEdit.getJSONObject("dueDateText").optLong("value");
            clientDate = "";
            // -1 means unset and becomes now. A value of -2 leaves clientDate empty, so the task
            // is sent without a due_date.
            if (dateValue == -1) {
                dateValue = dt.getTimeInMillis();
            }
            if (dateValue != -2) {
                SimpleDateFormat sdfD = new SimpleDateFormat("yyyy-MM-dd");
                clientDate = sdfD.format(new Date(dateValue));
            }
        } else {
            dateValueStart = joEdit.getJSONObject("startDateText").optLong("value");
            if (dateValueStart == -1) {
                dateValueStart = dt.getTimeInMillis();
            }
            dateValueEnd = joEdit.getJSONObject("endDateText").optLong("value");
            if (dateValueEnd == -1) {
                dateValueEnd = dt.getTimeInMillis();
            }
            timeValueStart = joEdit.getJSONObject("startTimeText").optLong("value");
            if (timeValueStart == -1) {
                timeValueStart = dt.getTimeInMillis();
            }

            timeValueEnd = joEdit.getJSONObject("endTimeText").optLong("value");
            if (timeValueEnd == -1) {
                timeValueEnd = dt.getTimeInMillis();
            }

            // For all-day events only the date values are used. Otherwise dateTimeConvert merges
            // each date with its time value before formatting.
            isAllDay = joEdit.getJSONObject("allDayCheckBox").getBoolean("value");

            long sdt = dateValueStart;
            long edt = dateValueEnd;

            if (!isAllDay) {
                sdt = dateTimeConvert(dateValueStart, timeValueStart);
                edt = dateTimeConvert(dateValueEnd, timeValueEnd);
            }

            dateValueStart = sdt;
            dateValueEnd = edt;
        }
        String notes = "";
        try {
            notes = joEdit.getJSONObject("notesEdit").getString("value");
        } catch (Exception e) {
            Log.e(LOG_TAG, "sendCall2 notesEdit E: " + e.getMessage());
        }

        // The onceSpinner position indexes this list. Each pattern takes the until date in
        // yyyyMMdd form: position 2 with until D gives FREQ=WEEKLY;UNTIL=DT235959Z.
        String[] repeatFrom = new String[]{"FREQ=DAILY;UNTIL=%sT235959Z",
                "FREQ=WEEKLY;BYDAY=MO,TU,WE,TH,FR;UNTIL=%sT235959Z",
                "FREQ=WEEKLY;UNTIL=%sT235959Z",
                "FREQ=WEEKLY;BYDAY=MO,WE,FR;UNTIL=%sT235959Z",
                "FREQ=WEEKLY;BYDAY=TU,TH;UNTIL=%sT235959Z",
                "FREQ=WEEKLY;INTERVAL=2;UNTIL=%sT235959Z",
                "FREQ=MONTHLY;UNTIL=%sT235959Z",
                "FREQ=YEARLY;;UNTIL=%sT235959Z",
        };

        int isOnceSp = -1;
        try {
            isOnceSp = joEdit.getJSONObject("onceSpinner").getInt("value");
        } catch (Exception E) {
            Log.e(LOG_TAG, "sendCall2 onSp E: " + E.getMessage());
        }
        boolean isRepCb = false;
        try {
            isRepCb = joEdit.getJSONObject("repeatCheckBox").getBoolean("value");
        } catch (Exception E) {
            Log.e(LOG_TAG, "sendCall2 repeatCheckBox E: " + E.getMessage());
        }
        long dateValueEndR = 0;
        try {
            // An until date that is missing, zero or negative leaves clientDateEndR empty, so any
            // recurrence rule built below ends in UNTIL=T235959Z.
            dateValueEndR = joEdit.getJSONObject("untilDateText").getLong("value");
        } catch (Exception E) {
            Log.e(LOG_TAG, "sendCall2 untilDateText E: " + E.getMessage());
        }
        String clientDateEndR = "";
        if (dateValueEndR > 0) {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
            SimpleDateFormat sdfD = new SimpleDateFormat("yyyy-MM-dd");
            clientDateEndR = sdf.format(new Date(dateValueEndR));
        }

        SimpleDateFormat sdfU = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        SimpleDateFormat sdfD = new SimpleDateFormat("yyyy-MM-dd");
        String subject;
        subject = title;
        // The start and end strings are sent only in the event branch. For tasks they format the
        // initial zero values and are not put into the request.
        String dueDate = sdfU.format(new Date(dateValueStart));

        String endTime = sdfU.format(new Date(dateValueEnd));

        String duration = sdfU.format(new Date(dateValueStart + contactData.duration * 1000L));

        DateFormat formatter = android.text.format.DateFormat.getDateFormat(context);
        if (formatter instanceof SimpleDateFormat) {
            SimpleDateFormat mSdf = (SimpleDateFormat) formatter;
        }

        JSONObject jo = new JSONObject();
        SimpleDateFormat sdfHM = new SimpleDateFormat("mm:ss");

        jo.put("association_id", contactData.crmId);
        jo.put("association_type", "Person");
        jo.put("association_name", contactData.name);
        jo.put("description", notes);
        jo.put("name", subject);
        int categorySpinner = 0;

        try {
            categorySpinner = joEdit.getJSONObject("typeSpinner").getInt("value");
        } catch (Exception E) {
            Log.e(LOG_TAG, "sendCall2 typeSpinner E: " + E.getMessage());
        }
        // Maps the type spinner position to a fixed category id. Positions outside 0 to 4, and a
        // missing spinner value, fall back to the id used for position 0.
        switch (categorySpinner) {
            case 0:
                jo.put("category_id", "627388");
                break;
            case 1:
                jo.put("category_id", "627391");
                break;
            case 2:
                jo.put("category_id", "627394");
                break;
            case 3:
                jo.put("category_id", "627400");
                break;
            case 4:
                jo.put("category_id", "627397");
                break;
            default:
                jo.put("category_id", "627388");
                break;
        }
        String cr_typeCrm = "cr_event";
        if (typeDataSend.equalsIgnoreCase("event")) {
            jo.put("type", "CalendarEvent");
            jo.put("start_time", dueDate);
            jo.put("end_time", endTime);
            jo.put("all_day", isAllDay);
            cr_typeCrm = "cr_event";

        } else {
            if (!TextUtils.isEmpty(clientDate))
                jo.put("due_date", clientDate);
            jo.put("type", "CalendarTask");
            cr_typeCrm = "cr_task";
        }
        // A missing spinner value (-1) adds no rule, but the entry is still flagged as part of a
        // recurring series.
        if (isRepCb) {
            if (isOnceSp >= 0) {
                jo.put("rrule", String.format(repeatFrom[isOnceSp], clientDateEndR));
                // recurrence_end uses the same until date as the rule, with a fixed time and zero
                // offset appended, for example DT01:59:59+00:00.
                jo.put("recurrence_end", clientDateEndR + "T01:59:59+00:00");
            }

            jo.put("part_of_recurring_series", true);
        }

        JSONObject json = new JSONObject();
        json.put("calendar_entry", jo);

        Log.d(LOG_TAG, "sendCall2");
        boolean succes = false;
        int cres = -1;
        try {
            String[] resp = requestToCrm(context, 3, "calendar_entries.json", "", json);
            // Assignment inside the condition: succes holds whether the status was 200, and cres
            // becomes 1 only then. An exception leaves both at their failure values.
            if (succes = "200".equals(resp[0])) {
                cres = 1;
            }
        } catch (Exception E) {
            Log.e(LOG_TAG, "sendCall2 E: " + E.getMessage());
        }
        // Recorded on success and on failure alike, with the payload that was sent rather than the
        // response.
        CallDetails.event(contactData.callHistoryId, cr_typeCrm, cres, contactData.crmId, jo.toString());
        return succes;
    }


    /**
     * Picks the search fields from the input with "+" removed. An all-digit value is tried against
     * phone, home_phone and mobile, one request each; anything else is tried against name. The
     * query uses the original value, plus sign included. Matches from all requests are appended
     * without removing duplicates, so one person found by two fields appears twice.
     */
    private JSONArray getContactFromPiplineDealCrmByNameAndPhone(Context context, String value) throws Exception {
        String val = value.replace("+", "");
        String[] params = null;
        if (Utils.isDigitOnly(val))
            params = new String[]{"phone", "home_phone", "mobile"};
        else {
            params = new String[]{"name"};
        }
        JSONArray ja = new JSONArray();
        String[] resp;
        Log.d(LOG_TAG, "getContactByNameAndPhone");
        for (int i = 0; i < params.length; i++) {
            try {
                resp = requestToCrm(context, 1, "people.json", "conditions[person_" + params[i] + "]:" + value, null);
                if (resp != null) {
                    if ("200".equals(resp[0])) {
                        JSONObject jObj = new JSONObject(resp[1]);
                        try {
                            JSONArray dataJArr = jObj.getJSONArray("entries");
                            try {
                                for (int j = 0; j < dataJArr.length(); j++) {
                                    JSONObject object = new JSONObject();
                                    JSONObject j3 = dataJArr.getJSONObject(j);
                                    String id = j3.getString("id");
                                    String fn = "";
                                    try {
                                        fn = j3.getString("first_name");
                                    } catch (JSONException E) {
                                        Log.e(LOG_TAG, "getContactByNameAndPhone fn  E: " + E.getMessage());
                                    }
                                    String ln = "";
                                    try {
                                        ln = j3.getString("last_name");
                                    } catch (JSONException E) {
                                        Log.e(LOG_TAG, "getContactByNameAndPhone ln E: " + E.getMessage());
                                    }
                                    String type = null;
                                    try {
                                        type = j3.getString("type");
                                    } catch (JSONException E) {
                                        Log.e(LOG_TAG, "getContactByNameAndPhone type E: " + E.getMessage());
                                    }
                                    String staticRange = "";
                                    if (Utils.isDigitOnly(val)) {
                                        // For phone searches the returned Phone is the field that
                                        // matched. For name searches it is always the mobile
                                        // field, and an entry without one throws, which ends the
                                        // loop for that response.
                                        staticRange = j3.getString(params[i]);
                                    } else {
                                        staticRange = j3.getString("mobile");
                                    }

                                    object.put("Name", (fn + " " + ln).trim());
                                    object.put("Id", id + "");
                                    object.put("Phone", staticRange);
                                    // The type gets an "s" added, so "Lead" becomes "Leads", in
                                    // the same attribute shape used by
                                    // getContactFromPiplineDealCrmById.
                                    object.put("attributes", new JSONObject().put("type", type + "s"));
                                    ja.put(ja.length(), object);
                                }
                            } catch (Exception E) {
                                Log.e(LOG_TAG, "getContactByNameAndPhone E1: " + E.getMessage());
                            }
                        } catch (Exception e) {
                            // A 200 body without an entries array is skipped, and the next search
                            // field is still tried.
                            continue;
                        }

                    }
                }

            } catch (Exception E) {
                Log.e(LOG_TAG, "getContactByNameAndPhone E: " + E.getMessage());
            }
        }
        // No matches returns null rather than an empty array, as callers of searchObjectEvent
        // receive it.
        if (ja.length() > 0) {
            return ja;
        }
        return null;
    }


    /**
     * Looks up each {Id, Type} item one at a time through people/{id}.json and returns entries in
     * the same Name/Id/Phone/attributes shape as the search. The Type from the input is replaced
     * by the one in the response. An item whose request or parsing fails is skipped. Returns null
     * for empty input or when nothing could be read.
     */
    private JSONArray getContactFromPiplineDealCrmById(Context context, JSONArray value) throws JSONException {
        JSONArray ja = new JSONArray();
        String phone = "";
        int j = value.length();
        if (j == 0)
            return null;
        for (int i = 0; i < j; i++) {
            // A missing Id or Type in an input item throws out of the method instead of being
            // skipped, because these reads sit outside the try block.
            String id = value.getJSONObject(i).getString("Id");
            String type = value.getJSONObject(i).getString("Type");

            JSONObject jObj = null;
            JSONObject jo;
            String url = "people/" + id + ".json";
            try {
                Log.d(LOG_TAG, "getContactById");
                String[] resp = requestToCrm(context, 1, url, "", null);
                if (resp != null) {
                    if ("200".equals(resp[0])) {
                        jObj = new JSONObject(resp[1]);
                        try {
                            jo = new JSONObject();
                            id = jObj.getString("id");
                            String name = "";
                            try {
                                name = jObj.optString("full_name", "");
                            } catch (Exception E) {
                                Log.e(LOG_TAG, "getContactById full_name E: " + E.getMessage());
                            }

                            type = jObj.getString("type");
                            // mobile is required here; a person without it throws inside the inner
                            // try and is left out of the results.
                            phone = jObj.getString("mobile");
                            jo.put("Name", name);
                            jo.put("Id", id + "");
                            jo.put("Phone", phone);
                            jo.put("attributes", new JSONObject().put("type", type + "s"));
                            ja.put(ja.length(), jo);
                        } catch (Exception E1) {
                            Log.e(LOG_TAG, "getContactById E1: " + E1.getMessage());
                        }
                    }
                }
            } catch (Exception E) {
                Log.e(LOG_TAG, "getContactById E: " + E.getMessage());
            }
        }
        if (ja.length() > 0)
            return ja;
        else
            return null;
    }

}
