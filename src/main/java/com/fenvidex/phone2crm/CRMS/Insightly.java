/*
 * Connects the app to the Insightly REST API: it checks an API key, creates tasks and events from
 * an edit form or from a finished call, creates contacts or leads, and looks records up by name,
 * phone or id. Every CRM request goes through reqToCrm, which checks the stored key and login
 * state, and then through insightlyRequest, which returns a two-element array holding the status
 * code as text and the response body. The form side uses per-tag config JSON objects.
 * configureView attaches listeners keyed by view tag, afterConfigureInflateView fills defaults and
 * relies on those listeners, and saveDataToJson writes widget values back. sendDataToCrm then
 * reads an object keyed the same way (subject, status, start_date and so on). In that config a
 * date value of -1 means not yet set, and -2 means the user cleared it.
 */
package com.fenvidex.phone2crm.CRMS;

import android.content.Context;
import android.os.AsyncTask;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Base64;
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
import com.fenvidex.phone2crm.structure.ContactInfo;
import com.fenvidex.phone2crm.tools.CallDetails;
import com.fenvidex.phone2crm.tools.EntityBaseConfig;
import com.fenvidex.phone2crm.tools.ErrorLog;
import com.fenvidex.phone2crm.tools.Log;
import com.fenvidex.phone2crm.tools.RestClient;
import com.fenvidex.phone2crm.tools.Utils;
import com.fenvidex.phone2crm.util.DateTimeUtils;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds per-instance state across form openings: the category lists cached after the first task
 * form, together with the inherited view, context and config helpers that every form method uses.
 */
public class Insightly extends EntityBaseConfig {


    private final String LOG_TAG = "Insightly";

    final String ORGANIZATION_NAME = "ORGANIZATION_NAME";
    final String ORGANISATION_ID = "ORGANISATION_ID";
    /**
     * Each request URL is this root followed by a relative function path such as tasks, events,
     * Contacts/ or Leads/.
     */
    final String INSIGHTLY_API_URL = "https://api.insight.ly/v2.2/";


    /**
     * The names and ids are parallel arrays filled by GeTInsightlyCategor. Index 0 is always the
     * empty no-category entry, with id -1, and entry n of the names belongs to entry n of the ids.
     * Null means the list is not loaded yet or failed to load, and controlSpinnerCategory then
     * hides the category row.
     */
    private String[] categoryTasks = null;
    private int[] categoryTasksId = null;

    final String MESSAGE = "Message";


    /**
     * Sets the patterns that convertDateTimeToString uses for display: a day-month-year date and a
     * 12-hour time with an AM/PM marker. When the default locale's language is Japanese, both
     * patterns are replaced with Japanese ones, and the time uses a 24-hour clock.
     */
    public Insightly(Context context) {
        super(context);

        setDateFormat("dd MMM yyyy");
        setTimeFormat("hh:mm a");

        if (Locale.getDefault().getLanguage().equalsIgnoreCase("ja")) {
            setDateFormat("yyyy\u5e74 MM\u6708 dd\u65e5");
            setTimeFormat("HH\u6642 mm\u5206");
        }

    }


    @Override
    public String crmLogin(Context context, String crmUrl, String crmLangCode, String crmUserName, String crmPassword) throws Exception {
        return loginInsightly(context, crmUserName);
    }


    @Override
    public String sendDataAboutCallToCrm(Context context, ContactInfo contactInfo) throws Exception {
        return sendTaskToInsightlyCrm(context,
                null, //  JSONObject jo
                contactInfo
        );

    }


    @Override
    public int getInflateResourceId(String typeDataSend) {
        if (typeDataSend.equalsIgnoreCase("task")) {
            return R.layout.activity_edit_task_insightly;
        } else {
            return R.layout.activity_edit_event_insightly;
        }

    }


    @Override
    public void afterConfigureInflateView() {

        Log.d(LOG_TAG, "afterConfigureInflateView:", 5);

        if (typeDataSend.equalsIgnoreCase("task")) {

            // Spinner category;
            Spinner category = (Spinner) mainParentView.findViewById(R.id.category_spinner);
            // Categories are fetched once per instance. A form opened again reuses the cached
            // arrays without a network call, including the null result of a failed fetch.
            if (categoryTasks == null) {
                new GeTInsightlyCategor(context, category).execute();
            } else {
                controlSpinnerCategory(category);
            }


            // Insightly tasks set only a date

            // Date dueDate; the text is toggled so that the clear-icon watcher runs
            TextView tv = (TextView) mainParentView.findViewById(R.id.due_date_text);
            JSONObject jo = getItemConfigureJson(tv.getTag().toString());
            String s = tv.getText().toString();

            // The text ends up as it was, but the watcher sees the final change. For example,
            // empty text becomes 1 and then empty again, which leaves the clear icon invisible. A
            // shown date becomes empty and then the date again, which leaves the icon visible.
            if (TextUtils.isEmpty(s)) {
                tv.setText("1");
            } else {
                tv.setText("");
            }
            tv.setText(s);

            // Date startDate;
            tv = (TextView) mainParentView.findViewById(R.id.start_date_text);
            jo = getItemConfigureJson(tv.getTag().toString());

            s = tv.getText().toString();

            // Does the same for the start date. Its watcher drives clear_start_date_icon rather
            // than clear_date_icon.
            if (TextUtils.isEmpty(s)) {
                tv.setText("1");
            } else {
                tv.setText("");
            }
            tv.setText(s);


            // Date reminderDat;
            tv = (TextView) mainParentView.findViewById(R.id.rem_date_text);
            // The reminder date and time get defaults only while their config value is still -1,
            // so a form opened again keeps what the user picked.
            smartSetBeginDate(tv, 1);

            // Time reminderTime;
            tv = (TextView) mainParentView.findViewById(R.id.rem_time_text);
            smartSetBeginTime(tv, 1);

            //isReminderOn;
            CheckBox chb = (CheckBox) mainParentView.findViewById(R.id.remind_checkbox);
            // isC is read before any click, because each performClick runs the rem_chb listener,
            // which overwrites the stored value. Example: saved true and box unchecked gives one
            // click, ending checked. Saved false and box unchecked gives two clicks, ending
            // unchecked. Either way the listener runs at least once, so the reminder row's
            // visibility matches the box.
            jo = getItemConfigureJson(chb.getTag().toString());
            boolean isC = jo.optBoolean("value", false);
            chb.performClick();
            if (chb.isChecked() != isC) {
                chb.performClick();
            }
        } else {

            // Date viewStartDateBegin;
            TextView tv = (TextView) mainParentView.findViewById(R.id.start_date_text);
            // Event start and end get defaults only when unset. The end uses shift 2, so it lies
            // one step after the start that shift 1 gives.
            smartSetBeginDate(tv, 1);

            // Time viewStartTimeBegin;
            tv = (TextView) mainParentView.findViewById(R.id.start_time_text);
            smartSetBeginTime(tv, 1);


            // Date viewEndDateBegin;
            tv = (TextView) mainParentView.findViewById(R.id.end_date_text);
            smartSetBeginDate(tv, 2);

            // Time viewEndTimeBegin;
            tv = (TextView) mainParentView.findViewById(R.id.end_time_text);
            smartSetBeginTime(tv, 2);


        }

    }


    /**
     * Runs on the UI thread, called either from afterConfigureInflateView with cached arrays or
     * from the category task's onPostExecute.
     */
    private void controlSpinnerCategory(Spinner spinner) {

        Log.d(LOG_TAG, "controlSpinnerCategory:", 5);

        if (categoryTasks == null) {
            //hide category
            LinearLayout ll = (LinearLayout) mainParentView.findViewById(R.id.category_ll);
            // With no category list the row is hidden, and the stored value is forced to 0, which
            // sendTaskToInsightlyCrm treats as no category.
            ll.setVisibility(View.GONE);
            setValue(spinner.getTag().toString(), 0L);

        } else {
            JSONObject jo = getItemConfigureJson(spinner.getTag().toString());
            ArrayAdapter adapter = new ArrayAdapter(context, R.layout.spinner_row_ex2, R.id.spinner_srm_name, categoryTasks);
            spinner.setAdapter(adapter);

            // A saved position is restored only when it lies inside the list. Example: a saved 4
            // with three entries leaves the adapter on its first, empty entry.
            int sel = jo.optInt("value", -1);
            if (sel > -1 && sel < categoryTasks.length) {
                spinner.setSelection(sel);
            }
        }

    }


    /**
     * Runs only for a value of -1. If the rounded hour falls on a different day than now, as
     * printed with the default date pattern, it is stored and shown. Example: at 23:40 a next-hour
     * rounding lands on tomorrow, so tomorrow's date is stored. Otherwise the current time is
     * stored, and only the day part counts later.
     */
    private void smartSetBeginDate(TextView tv, int shift) {

        if (getItemConfigureJson(tv.getTag().toString()).optLong("value", -1L) == -1L) {
            long now = Calendar.getInstance().getTimeInMillis();
            long roundHour = DateTimeUtils.getRoundHour(shift);
            SimpleDateFormat sdf = new SimpleDateFormat(getDateFormatDefault());

            // the rounded hour may fall on the next day
            if (!sdf.format(now).equalsIgnoreCase(sdf.format(roundHour))) {
                setValue(tv.getTag().toString(), roundHour);
                tv.setText(convertDateTimeToString("date", roundHour));
            } else {
                setValue(tv.getTag().toString(), now);
            }
        }

    }


    /**
     * Runs only for a value of -1. It stores the rounded hour for the given shift and shows it in
     * the time format.
     */
    private void smartSetBeginTime(TextView tv, int shift) {

        if (getItemConfigureJson(tv.getTag().toString()).optLong("value", -1L) == -1L) {
            long roundHour = DateTimeUtils.getRoundHour(shift);
            setValue(tv.getTag().toString(), roundHour);
            tv.setText(convertDateTimeToString("time", roundHour));
        }

    }


    @Override
    public void configureView(View view) {
        super.configureView(view);

        final String tag = (String) view.getTag();
        if (TextUtils.isEmpty(tag)) {
            return;
        }

        final JSONObject jo = getItemConfigureJson(tag);

        switch (tag.toLowerCase()) {
            // Each clear icon is tied to its own date: startdate_clear to start_date, and every
            // other tag reaching here to due_date. If that date has no config object, no listener
            // is attached.
            case "duedate_clear":
            case "startdate_clear":
                if (view instanceof TextView) {
                    final JSONObject joDate;
                    final TextView tvDate;
                    if (tag.equalsIgnoreCase("startdate_clear")) {
                        joDate = getItemConfigureJson("start_date");
                        tvDate = (TextView) mainParentView.findViewById(R.id.start_date_text);
                    } else {
                        joDate = getItemConfigureJson("due_date");
                        tvDate = (TextView) mainParentView.findViewById(R.id.due_date_text);
                    }

                    if (joDate == null) {
                        return;
                    }

                    view.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            try {
                                // The value -2 marks the date as cleared by the user.
                                // saveDataToJson and sendTaskToInsightlyCrm then leave it out of
                                // the request. Emptying the text also fires the date's watcher,
                                // which hides this icon.
                                joDate.put("value", -2);
                                tvDate.setText("");
                            } catch (Exception e) {
                            }
                        }
                    });
                }
                break;

            case "start_date":
            case "due_date":
                if (view instanceof TextView) {
                    // Only task forms have clear icons, so event date fields get no watcher.
                    if (!typeDataSend.equalsIgnoreCase("task")) {
                        return;
                    }

                    // The start_date tag drives clear_start_date_icon, and due_date drives
                    // clear_date_icon.
                    final TextView tvClear = view.getTag().toString().equalsIgnoreCase("start_date")
                            ? (TextView) mainParentView.findViewById(R.id.clear_start_date_icon)
                            : (TextView) mainParentView.findViewById(R.id.clear_date_icon);

                    // the clear icon is shown only while a date is set
                    ((TextView) view).addTextChangedListener(new TextWatcher() {
                        @Override
                        public void onTextChanged(CharSequence s, int start, int before, int count) {
                            if (s.length() != 0) {
                                tvClear.setVisibility(View.VISIBLE);
                            } else {
                                tvClear.setVisibility(View.INVISIBLE);
                            }
                        }

                        @Override
                        public void afterTextChanged(Editable s) {
                        }

                        @Override
                        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                        }
                    });
                }
                break;

            // Views tagged this way are hidden but still take up their layout space.
            case "descr_icon_invis":
                view.setVisibility(View.INVISIBLE);
                break;

            case "rem_chb":
                if (view instanceof CheckBox) {
                    final LinearLayout ll = (LinearLayout) mainParentView.findViewById(R.id.remind_linearlayout);
                    ((CheckBox) view).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                            try {
                                // Writes the state straight into this checkbox's own config
                                // object. sendTaskToInsightlyCrm later reads it under rem_chb to
                                // decide whether to send REMINDER_DATE_UTC.
                                jo.put("value", isChecked);
                                if (isChecked) {
                                    ll.setVisibility(View.VISIBLE);
                                } else {
                                    ll.setVisibility(View.GONE);
                                }
                            } catch (Exception e) {
                                Log.e(LOG_TAG, String.format("configureView; setOnCheckedChangeListener - type: %s tag: %s",
                                        typeDataSend, tag));
                            }
                        }
                    });
                }
                break;

            default:
                break;
        }
    }


    @Override
    public boolean saveDataToJson() {

        Log.d(LOG_TAG, "saveDataToJso:", 5);

        EditText etSubject = (EditText) mainParentView.findViewById(R.id.subject_edit);
        String subject = etSubject.getText().toString();
        // The subject is required for both types. Focus moves to its field so the user can type
        // straight away.
        if (TextUtils.isEmpty(subject)) {
            Toast.makeText(context,
                    String.format(context.getString(R.string.field_required), context.getString(R.string.task_name)),
                    Toast.LENGTH_LONG).show();
            etSubject.setFocusableInTouchMode(true);
            etSubject.requestFocus();
            return false;
        }
        setValue(etSubject.getTag().toString(), subject);
        // The subject is stored twice: under its own tag and under title.
        setValue("title", subject);

        EditText etDescription = (EditText) mainParentView.findViewById(R.id.description_edit);
        setValue(etDescription.getTag().toString(), etDescription.getText().toString());

        if (typeDataSend.equalsIgnoreCase("task")) {

            Spinner category = (Spinner) mainParentView.findViewById(R.id.category_spinner);
            // The spinner position and the category id are stored together. Example: position 2
            // stores categoryTasksId[2]. Position 0 stores -1, the id of the empty entry. With no
            // id list, the value becomes 0, which sendTaskToInsightlyCrm reads as no category.
            setValue(category.getTag().toString(), category.getSelectedItemPosition());
            if (categoryTasksId != null && category.getSelectedItemPosition() < categoryTasksId.length) {
                setOtherValue(category.getTag().toString(), "categoryId",
                        categoryTasksId[category.getSelectedItemPosition()]);
            } else {
                setValue(category.getTag().toString(), 0L);
            }

            Spinner status = (Spinner) mainParentView.findViewById(R.id.status_spinner);
            setValue(status.getTag().toString(), status.getSelectedItemPosition());
            // Besides the position, the status label text is kept under statusSpinner.
            setValue("statusSpinner", status.getSelectedItem().toString());

            Spinner priority = (Spinner) mainParentView.findViewById(R.id.priority_spinner);
            setValue(priority.getTag().toString(), priority.getSelectedItemPosition());

            Spinner visibility = (Spinner) mainParentView.findViewById(R.id.visibility_spinner);
            setValue(visibility.getTag().toString(), visibility.getSelectedItemPosition());

            // A cleared start date (-2) is stored as -1 in viewDateText. Any other value passes
            // through unchanged.
            long startDate = getItemConfigureJson("start_date").optLong("value", -2L);
            setValue("viewDateText", startDate != -2L ? startDate : -1L);

        } else {

            // Unset event dates and times fall back to the current time, the same fallback that
            // sendEventToInsightlyCrm uses.
            long now = Calendar.getInstance().getTimeInMillis();

            long startDate = getItemConfigureJson("start_date").optLong("value", -1L);
            if (startDate == -1L) {
                startDate = now;
            }
            setValue("viewDateText", startDate);

            long startTime = getItemConfigureJson("start_time").optLong("value", -1L);
            long startDateTime = DateTimeUtils.sumDateWithTimeToUTC(startDate, startTime == -1L ? now : startTime, false);

            long endDate = getItemConfigureJson("end_date").optLong("value", -1L);
            if (endDate == -1L) {
                endDate = now;
            }
            long endTime = getItemConfigureJson("end_time").optLong("value", -1L);

            // Example: start and end on the same day, with start at 10:00 and end at 09:00. The
            // combined end is earlier, so the toast is shown and nothing is saved. An end equal to
            // the start passes.
            if (DateTimeUtils.sumDateWithTimeToUTC(endDate, endTime != -1L ? endTime : now, false) < startDateTime) {
                Toast.makeText(context, R.string.error_end_dt_lt_start_dt, Toast.LENGTH_LONG).show();
                return false;
            }

            // dateSetting receives the four event config keys only after the range check has
            // passed.
            dateSetting("start_date", "start_time", "end_date", "end_time");

            Spinner status = (Spinner) mainParentView.findViewById(R.id.status_spinner);
            setValue(status.getTag().toString(), status.getSelectedItemPosition());

            Spinner visibility = (Spinner) mainParentView.findViewById(R.id.visibility_spinner);
            setValue(visibility.getTag().toString(), visibility.getSelectedItemPosition());

            EditText etLocation = (EditText) mainParentView.findViewById(R.id.location_edit);
            setValue(etLocation.getTag().toString(), etLocation.getText().toString());
        }

        return true;
    }


    /**
     * Loads task categories without blocking the UI. doInBackground performs the request on a
     * worker thread. onPostExecute parses the result and updates the spinner on the UI thread, so
     * the shared category arrays are written only there.
     */
    class GeTInsightlyCategor extends AsyncTask<Void, Void, Void> {

        Spinner spinner = null;
        /**
         * Starts empty. A failed request also yields an empty string, because
         * insightlyGetCattegory_PhoneCall returns one on failure.
         */
        String response = "";


        /**
         * The context argument is not kept; the task uses the enclosing instance's context.
         */
        GeTInsightlyCategor(Context context, Spinner spinner) {
            this.spinner = spinner;
        }

        @Override
        protected Void doInBackground(Void... params) {
            Log.d(LOG_TAG, "GeTInsightlyCategor->doInBackground;start:", 5);

            try {
                // Passing true returns the raw JSON body of all categories instead of the id of a
                // single one.
                response = insightlyGetCattegory_PhoneCall(context, true);
            } catch (Exception e) {
                Log.e(LOG_TAG, "GeTInsightlyCategor->doInBackground; E: " + e.getLocalizedMessage());
            }

            return null;
        }

        /**
         * An empty or malformed body makes the JSONArray constructor throw. categoryTasks is then
         * set to null, so controlSpinnerCategory hides the row.
         */
        private void fillCategoryTasksArr() {
            if (response != null) {

                JSONArray response_array = null;
                try {
                    response_array = new JSONArray(response);
                    JSONObject jsonObject;
                    String tmp_CATEGORY_NAME;
                    int tmp_CATEGORY_ID;

                    String[] aCatStr = new String[response_array.length()];
                    int[] aCatInt = new int[response_array.length()];

                    int cnt = 0;
                    for (int i = 0; i < response_array.length(); i++) {
                        jsonObject = response_array.getJSONObject(i);
                        // Only active categories that have a name and an id are kept. Example:
                        // four categories, one inactive and one without a name, give cnt 2, and
                        // the arrays then have 3 entries including the empty first one.
                        if (jsonObject.optBoolean("ACTIVE", false)) {
                            tmp_CATEGORY_NAME = jsonObject.optString("CATEGORY_NAME");
                            tmp_CATEGORY_ID = jsonObject.optInt("CATEGORY_ID", -1);
                            if (!TextUtils.isEmpty(tmp_CATEGORY_NAME) && tmp_CATEGORY_ID != -1) {
                                aCatStr[cnt] = tmp_CATEGORY_NAME;
                                aCatInt[cnt] = tmp_CATEGORY_ID;
                                cnt += 1;
                            }
                        }
                    }

                    // first item is the empty "no category" entry
                    categoryTasks = new String[cnt + 1];
                    categoryTasks[0] = "";
                    categoryTasksId = new int[cnt + 1];
                    categoryTasksId[0] = -1;

                    // Copies only the filled part of the temporary arrays, shifted by one to sit
                    // after the empty entry.
                    if(cnt > 0){
                        System.arraycopy(aCatStr, 0, categoryTasks, 1, cnt);
                        System.arraycopy(aCatInt, 0, categoryTasksId, 1, cnt);
                    }

                } catch (Exception e) {
                    categoryTasks = null;
                    Log.e(LOG_TAG, String.format("fillCategoryTasksArr;  E: %s", e.getMessage()));
                }
            }
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            fillCategoryTasksArr();
            controlSpinnerCategory(spinner);
        }
    }


    @Override
    public boolean sendDataToCrm(Context context, ContactInfo contactInfo, JSONObject jo) throws Exception {

        // The error log is cleared first, so after a failure it holds only this send's error.
        ErrorLog.clear();
        if (jo == null) {
            Log.e(LOG_TAG, "sendDataToCrm: Empty JSON");
            ErrorLog.set(0, "Empty JSON", "", "");
            return false;
        }

        String typeData = jo.optString("typeDataSend");

        if (TextUtils.isEmpty(typeData)) {
            Log.e(LOG_TAG, "sendDataToCrm: Unkn TypeDataSend");
            ErrorLog.set(0, "Unkn TypeDataSend", "", "");
            return false;
        }

        if (typeData.equalsIgnoreCase("task")) {
            // For a task, success means the CRM returned a non-empty task id.
            return !TextUtils.isEmpty(sendTaskToInsightlyCrm(context, jo, contactInfo));

        } else if (typeData.equalsIgnoreCase("event")) {
            return sendEventToInsightlyCrm(context, jo, contactInfo);

        }

        // Any type other than task or event fails without sending a request.
        return false;

    }


    @Override
    public boolean updateDataAboutCallToCrm(Context context, String crmCallId, String note) throws Exception {
        // Appends the note to the task whose id was returned when the call was logged.
        return updateTaskDescription(context, crmCallId, note);
    }


    @Override
    public String createContactInCrm(Context context, ContactInfo contactInfo) throws Exception {
        return createContactInInsightlyCrm(context, contactInfo);

    }


    @Override
    public JSONArray searchObjectEvent(Context context, String srchName, boolean isPhoneNumber) throws Exception {
        // Searches run only while logged in. Otherwise null is returned, the same result as no
        // matches.
        if (CrmData.isLogged()) {
            return getContactFromInsightlyCrmByNameAndPhone(context, srchName, isPhoneNumber);
        }
        return null;
    }


    @Override
    public void correctSaveSet(Context context) {
        // Delegates to Utils.corectSaveSets.
        Utils.corectSaveSets(context);
    }


    @Override
    public JSONArray searchObjectID(Context context, JSONArray jsonArray) throws Exception {

        // As with the name search, this returns null without any request when not logged in.
        if (CrmData.isLogged()) {
            return getContactFromInsightlyCrmById(context, jsonArray);
        }
        return null;
    }


    /**
     * Does a read-modify-write of one task. It fetches the task, appends the new text to DETAILS,
     * and sends the whole object back. Returns true only when both requests answer 200; any error
     * is logged and yields false.
     */
    private boolean updateTaskDescription(Context context, String taskId, String newTxt) throws Exception {

        Log.d(LOG_TAG, "updateTaskDescription: ", 5);

        String url = String.format("tasks/%s", taskId);

        Log.d(LOG_TAG, "updateTaskDescription; url: " + url, 9);


        try {
            String[] response = reqToCrm(context, 1, url, "", null);

            if (response == null) {
                Log.e(LOG_TAG, "updateTaskDescription; RESP == NULL");
                return false;
            }

            // A non-200 status on the read stops the update, so a missing task id or a revoked key
            // changes nothing.
            if (!response[0].equalsIgnoreCase("200")) {
                Log.e(LOG_TAG, String.format("updateTaskDescription; Err: code - %s  resp - %s",
                        response[0],
                        response[1]));

                return false;
            }

            //update node
            JSONObject jo = new JSONObject(response[1]);

            String tmp = jo.optString("DETAILS");
            // The JSON library returns the text null for a JSON null, and that is treated as no
            // details.
            if (tmp == null || tmp.equalsIgnoreCase("null")) {
                tmp = "";
            }

            // Example: DETAILS "Called back" and note "Send offer" give "Called back", a CRLF,
            // then "Send offer". With no earlier details, the result starts with the CRLF.
            String newDet = String.format("%s\r\n%s", tmp, newTxt);

            Log.d(LOG_TAG, "updateTaskDescription;new descr: " + newDet, 5);

            jo.put("DETAILS", newDet);


            // The full fetched object goes back, not only DETAILS, so the other fields keep their
            // server values.
            response = reqToCrm(context, 6, "tasks", "", jo);

            if (!"200".equals(response[0])) {
                return false;
            }

            Log.d(LOG_TAG, "updateTaskDescription; SUCC: " + response[1], 5);

            return true;

        } catch (Exception e) {
            Log.e(LOG_TAG, "updateTaskDescription; E: " + e.getMessage());
        }


        return false;

    }


    private String loginInsightly(Context context, String pwd)
            throws Exception {

        Log.d(LOG_TAG, "loginInsightly: ", 5);

        String url = "users/me";
        Log.d(LOG_TAG, "insightlyCrmLogin; url: " + url, 9);

        String response[] = insightlyRequest(context, pwd, 1, url, "", null);

        if ("200".equals(response[0])) {
            return response[0];

        } else if ("401".equals(response[0])) {
            ErrorLog.set(
                    401,
                    "",
                    context.getString(R.string.invalid_api_key),
                    "password");
        }

        return "";

    }


    /**
     * This is the gate for every call made after login. It returns null when no key is stored or
     * the login flag is off, and it returns the raw code and body array otherwise. A 401 also
     * clears the login flag, so every later call returns null until the user logs in again.
     */
    private String[] reqToCrm(Context context, int type, String function, String urlParams, JSONObject root) throws Exception {

        // The stored CRM password is used as the API key.
        String apiKey = CrmData.getCrmPassword();// Insightly API key

        if (TextUtils.isEmpty(apiKey) || !CrmData.isLogged()) {
            return null;
        }

        String[] response = null;

        try {

            response = insightlyRequest(context, apiKey, type, function, urlParams, root);

            if (response != null && "401".equals(response[0])) {
                ErrorLog.set(
                        Integer.parseInt(response[0]),
                        context.getString(R.string.invalidApiKey),
                        "",
                        "password");
                CrmData.setLogged(false);
            }

        } catch (Exception e) {
            Log.e(LOG_TAG, "reqToCrm E: " + e.getMessage());
        }

        return response;

    }


    /**
     * Builds and runs one REST call. type is passed straight to RestClient.execute. urlParams
     * carries at most one name:value query pair, and root becomes the JSON body when it is
     * present. Returns the status code as text and the response body, or null if execution throws.
     */
    private String[] insightlyRequest(Context context, String apiKey, int type, String function, String urlParams, JSONObject root) {

        String[] response = null;

        String urlRoot = INSIGHTLY_API_URL;

        String url = urlRoot + function;

        Log.d(LOG_TAG, "req url: " + function);

        RestClient client = new RestClient(url);
        client.addHeader("Content-Type", "application/json;charset=UTF-8");

        // Basic access authentication with the API key
        String data = Base64.encodeToString(apiKey.getBytes(), Base64.NO_WRAP);
        client.addHeader("Authorization", "Basic " + data);

        if (!TextUtils.isEmpty(urlParams)) {
            // The string is split at colons. The first part is the parameter name, and the text up
            // to the next colon is its value. Example: LAST_NAME:Smith sends LAST_NAME=Smith.
            String[] params = urlParams.split(":");
            client.addParam(params[0], params[1]);

        }

        if (root != null) {
            client.setJSON(root);
            Log.d(LOG_TAG, "req jo: " + root.toString());
        }


        try {
            client.execute(type);
            String resp = client.getResponse();
            int code = client.getResponseCode();

            Log.d(LOG_TAG, "req code: " + code + "; resp: " + Utils.subStr(resp, 10000, true));
            // Index 0 holds the HTTP status as text, which callers compare with string literals
            // such as "200" and "201".
            response = new String[]{"" + code, resp};
        } catch (Exception e) {
            Log.e(LOG_TAG, "req E: " + e.getMessage());
            response = null;
        }

        return response;

    }


    private String sendTaskToInsightlyCrm(Context context, JSONObject jo, ContactInfo contactInfo) throws Exception {

        String nodeName = "";
        String phCallCategoryId = "";
        boolean isPhoneCall = false;
        if (jo == null) {
            // A missing Phone Call category is only logged. The call task is still sent, just
            // without CATEGORY_ID.
            phCallCategoryId = insightlyGetCattegory_PhoneCall(context, false);

            if (TextUtils.isEmpty(phCallCategoryId)) {
                Log.d(LOG_TAG, "sendTask phCallCategoryId empty");
            }

            isPhoneCall = true;
            nodeName = "cr_call";
        } else {
            nodeName = "cr_task";
        }


        // START_DATE and DUE_DATE carry only the local calendar day in yyyy-MM-dd form followed by
        // T00:00:00, so any time of day is dropped.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");

        // only a logged call is sent as completed
        boolean isCompleted = jo == null;


        JSONObject jsonNewTask = new JSONObject();

        if (jo == null) {

            // The title comes from getDataSendTitle with the Call label and the contact.
            jsonNewTask.put("Title", getDataSendTitle(context, "Call", contactInfo));

            if (!TextUtils.isEmpty(contactInfo.description)) {
                jsonNewTask.put("DETAILS", contactInfo.description);
            }
            if (!TextUtils.isEmpty(phCallCategoryId)) {
                jsonNewTask.put("CATEGORY_ID", phCallCategoryId);
            }

            jsonNewTask.put("STATUS", "COMPLETED");
            jsonNewTask.put("PUBLICLY_VISIBLE", true);

            long callDate = contactInfo.date;

            // The task starts at midnight of the local day on which the call happened.
            jsonNewTask.put("START_DATE", sdf.format(new Date(callDate)).replaceAll("[\\s]", "T") + "T00:00:00");


        } else {

            String tmp;
            //DETAILS    String   No
            tmp = jo.getJSONObject("comments").optString("value");
            if (!TextUtils.isEmpty(tmp)) {
                jsonNewTask.put("DETAILS", tmp);
            }

            // TITLE	-  string   No
            tmp = jo.getJSONObject("subject").optString("value");
            jsonNewTask.put("Title", tmp);

            // STATUS	-  string   No
            tmp = getValueFromConfigSpinner(jo.getJSONObject("status"));
            if (!TextUtils.isEmpty(tmp)) {
                jsonNewTask.put("STATUS", tmp);
            }


            // PUBLICLY_VISIBLE	-  boolean    No
            boolean aTrueValue = jo.getJSONObject("visibility").optInt("value") == 0;
            jsonNewTask.put("PUBLICLY_VISIBLE", aTrueValue);

            // PRIORITY	-  int32    No
            int tmpInt = jo.getJSONObject("priority").optInt("value");
            // The spinner order is the reverse of the CRM scale. Example: position 0 sends
            // priority 3, and position 2 sends 1.
            tmpInt = 3 - tmpInt;
            jsonNewTask.put("PRIORITY", tmpInt);


            // START_DATE	-  dateTime    No
            long tmpLong = jo.getJSONObject("start_date").optLong("value", -2);
            // -2 is the default passed to optLong here and is also the value the clear icon
            // stores, so both a missing and a cleared date are left out.
            if (tmpLong != -2) {
                jsonNewTask.put("START_DATE", sdf.format(new Date(tmpLong)).replaceAll("[\\s]", "T") + "T00:00:00");
            }

            // DUE_DATE	-  dateTime    No
            tmpLong = jo.getJSONObject("due_date").optLong("value", -2);
            if (tmpLong != -2) {
                jsonNewTask.put("DUE_DATE", sdf.format(new Date(tmpLong)).replaceAll("[\\s]", "T") + "T00:00:00");
            }

            // CATEGORY_ID	-  int32    No
            JSONObject josec = jo.getJSONObject("category");
            String category_id = "";
            // A category goes out only when a real entry was picked (position above 0) and its
            // stored id is not -1.
            if (josec.optInt("value") > 0) {
                int tmpInt2 = josec.optInt("categoryId", -1);
                if (tmpInt2 != -1) {
                    category_id = "" + tmpInt2;
                }
            }

            if (!TextUtils.isEmpty(category_id)) {
                jsonNewTask.put("CATEGORY_ID", category_id);
            }

            // REMINDER_DATE_UTC -  dateTime    No
            josec = jo.getJSONObject("rem_chb");
            // A reminder is sent only while the box is checked. Its date and time are combined
            // into one instant and written in UTC with a T between date and time.
            if (josec.optBoolean("value", false)) {
                sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

                sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
                jsonNewTask.put("REMINDER_DATE_UTC", sdf.format(DateTimeUtils.sumDateWithTimeToUTC(
                        jo.getJSONObject("rem_date").optLong("value", -1),
                        jo.getJSONObject("rem_time").optLong("value", -1), true)
                )
                        .replaceAll("[\\s]", "T"));

            }


        }

        // COMPLETED -	boolean  Yes
        jsonNewTask.put("COMPLETED", isCompleted);


        // TASKLINKS	array   No
        String strLeadOrContactId = getAccountType(contactInfo) == 1 ?
                "CONTACT_ID" : "LEAD_ID";


        JSONArray jsonArrLinks = new JSONArray();
        JSONObject jsonTaskLink = new JSONObject();
        // The link type follows the account type: 1 links a CONTACT_ID, and any other value links
        // a LEAD_ID.
        jsonTaskLink.put(strLeadOrContactId, contactInfo.crmId);
        jsonArrLinks.put(jsonTaskLink);

        jsonNewTask.put("TASKLINKS", jsonArrLinks);


        Log.d(LOG_TAG, "sendTask " + (isPhoneCall ? "(as Call)" : ""));

        String[] response = null;

        try {

            // On success the CRM answers 201 with the created task, which includes TASK_ID.
            response = reqToCrm(context, 3, "tasks", "", jsonNewTask);

            if ("201".equals(response[0])) {
                long cid = (new JSONObject(response[1])).getLong("TASK_ID");

                // Only logged calls carry recordings. Each existing file becomes a comment with an
                // attachment, and each outcome is recorded separately: 1 on success, -1 on
                // failure.
                if (jo == null) {

                    // attach the call record and the voice note as task comments
                    if (Utils.isFileExists(contactInfo.voice_record_filename)) {

                        boolean fileAttach = addTaskComment(context, cid + "", contactInfo.voice_record_filename);
                        CallDetails.event(contactInfo.callHistoryId, "save_call_rec_crm", fileAttach ? 1 : -1, contactInfo.voice_record_filename, contactInfo.crmId);
                    }

                    if (Utils.isFileExists(contactInfo.note_record_filename)) {

                        boolean fileAttach = addTaskComment(context, cid + "", contactInfo.note_record_filename);
                        CallDetails.event(contactInfo.callHistoryId, "save_voice_note_crm", fileAttach ? 1 : -1, contactInfo.note_record_filename, contactInfo.crmId);
                    }
                }

                // The task itself is recorded as cr_call or cr_task, with the phone number and the
                // new id.
                CallDetails.event(contactInfo.callHistoryId, nodeName, 1, contactInfo.number, cid + "");
                return cid + "";

            }

            // On a non-201 status, the server's Message field, if any, goes to ErrorLog with the
            // numeric status, or 0 when the status text is not a number.
            String message = new JSONObject(response[1]).optString("Message");
            if (!TextUtils.isEmpty(message)) {
                ErrorLog.set(Utils.strToInt(response[0], 0), message, "");
            }

        } catch (Exception e) {
            Log.e(LOG_TAG, String.format("sendTask E: %s", e.getMessage()));
        }


        // Every path that does not return an id ends here. It records a failure event, using the
        // response body when there is one.
        CallDetails.event(contactInfo.callHistoryId, nodeName, -1, contactInfo.number, response != null ? response[1] : "");

        return "";

    }


    /**
     * Attaches one audio file to a task in two steps. It first posts a comment whose body is a
     * localized label, then uploads the file to that comment. Returns true only when the upload
     * reports a URL.
     */
    private boolean addTaskComment(Context context, String taskId, String recordFileName) throws Exception {

        String function = String.format("tasks/%s/comments", taskId);

        String commentId;
        try {
            JSONObject json = new JSONObject();

            String body = context.getString(R.string.fn_record_call_en);
            String cou = "RCall";

            // A file name containing _note marks a voice note, which gets the voice-note label.
            // Every other file gets the call-recording label.
            if (recordFileName.contains("_note")) {
                body = context.getString(R.string.fn_voice_note_en);
                cou = "VNote";
            }

            // body	-  string   Yes
            json.put("body", body);

            Log.d(LOG_TAG, "addTaskComment " + cou);

            String[] response = reqToCrm(context, 3, function, "", json);

            if ("201".equals(response[0])) {
                // The new comment's id is needed because files are uploaded to the comment, not to
                // the task.
                commentId = (new JSONObject(response[1])).getString("COMMENT_ID");

            } else {
                return false;
            }

        } catch (Exception e) {
            Log.e(LOG_TAG, "addTaskComment E: " + e.getMessage());
            return false;
        }

        // The key is read again from CrmData, because reqToCrm does not return the key it used.
        return !TextUtils.isEmpty(insightlyAttachFiles(context, CrmData.getCrmPassword(), recordFileName, commentId));

    }


    /**
     * Uploads one file as a multipart part named file, with the same Basic credential as
     * insightlyRequest. Returns the URL field of the JSON reply. An empty string covers any
     * failure, including a reply without URL.
     */
    private String insightlyAttachFiles(Context context, String apiKey, String destination, String commentId) throws Exception {

        String urlRoot = INSIGHTLY_API_URL;
        String function = String.format("Comments/%s/FileAttachments", commentId);


        String url = urlRoot + function;

        Log.d(LOG_TAG, "attachFiles url: " + url);

        String resp = "";
        try {

            RestClient client = new RestClient(url);
            client.addHeader("Content-Type", "application/json;charset=UTF-8");

            String creds = apiKey;
            String data = Base64.encodeToString(creds.getBytes(), Base64.NO_WRAP);
            client.addHeader("Authorization", "Basic " + data);

            client.addMultipartFilePart("file", destination);
            client.execute(9);
            resp = client.getResponse();
            int code = client.getResponseCode();

            Log.d(LOG_TAG, "attachFiles code: " + code + " resp: " + resp);


            JSONObject json_response = new JSONObject(resp);

            String tmp = "";

            tmp = json_response.getString("URL");

            return tmp;

        } catch (Exception e) {
            Log.e(LOG_TAG, "attachFile E: " + e.getMessage());
        }


        return "";


    }


    /**
     * Builds and posts an event from the form config. Missing dates and times default to the
     * current moment, and start and end are sent as UTC date-times. The outcome is recorded as
     * cr_event with result 1 or -1 together with the whole form JSON. Returns true only on a 201
     * answer.
     */
    private boolean sendEventToInsightlyCrm(Context context, JSONObject jo, ContactInfo contactInfo) throws Exception {


        JSONObject jsonNewTask = new JSONObject();

        String tmp;
        //DETAILS    String   No
        tmp = jo.getJSONObject("comments").optString("value");
        if (!TextUtils.isEmpty(tmp)) {
            jsonNewTask.put("DETAILS", tmp);
        }

        // TITLE	-  string   No
        tmp = jo.getJSONObject("subject").optString("value");
        if (!TextUtils.isEmpty(tmp)) {
            jsonNewTask.put("TITLE", tmp);
        }

        // LOCATION	-  string   No
        tmp = jo.getJSONObject("location").optString("value");
        if (!TextUtils.isEmpty(tmp)) {
            jsonNewTask.put("LOCATION", tmp);
        }


        // PUBLICLY_VISIBLE	-  boolean    No
        boolean aTrueValue = jo.getJSONObject("visibility").optInt("value") == 0;
        jsonNewTask.put("PUBLICLY_VISIBLE", aTrueValue);

        // All-day follows the same convention as visibility: value 0 means true.
        aTrueValue = jo.getJSONObject("all_day_event").optInt("value") == 0;
        jsonNewTask.put("ALL_DAY", aTrueValue);


        // current time is the default for missing dates and times
        long startDate = Calendar.getInstance().getTimeInMillis();

        // Date viewStartDateBegin;
        long tmpLong = jo.getJSONObject("start_date").optLong("value", -1);

        // One captured current time serves as the fallback for all four values, so an event with
        // nothing picked starts and ends at the same instant.
        if (tmpLong == -1) {
            tmpLong = startDate;
        }

        // Time viewStartTimeBegin;
        long startTime = jo.getJSONObject("start_time").optLong("value", -1);

        if (startTime == -1) {
            startTime = startDate;
        }

        // The date's day and the time's clock time are combined into one instant, which is then
        // printed in UTC.
        long nodeDateTime = DateTimeUtils.sumDateWithTimeToUTC(tmpLong, startTime, true);


        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));

        // Replacing the space gives the form yyyy-MM-ddTHH:mm:ss in UTC.
        jsonNewTask.put("START_DATE_UTC", sdf.format(nodeDateTime).replaceAll("[\\s]", "T"));


        // Date viewEndDateBegin;
        long endDate = jo.getJSONObject("end_date").optLong("value", -1);

        if (endDate == -1) {
            endDate = startDate;
        }


        // Time viewEndTimeBegin;
        long endTime = jo.getJSONObject("end_time").optLong("value", -1);

        if (endTime == -1) {
            endTime = startDate;
        }

        nodeDateTime = DateTimeUtils.sumDateWithTimeToUTC(endDate, endTime, true);


        jsonNewTask.put("END_DATE_UTC", sdf.format(nodeDateTime).replaceAll("[\\s]", "T"));


        String strLeadOrContactId = (getAccountType(contactInfo) == 1) ? "CONTACT_ID" : "LEAD_ID";

        JSONArray jsonArrLinks = new JSONArray();
        JSONObject jsonTaskLink = new JSONObject();
        jsonTaskLink.put(strLeadOrContactId, contactInfo.crmId);
        jsonArrLinks.put(jsonTaskLink);

        jsonNewTask.put("EVENTLINKS", jsonArrLinks);

        int result = -1;
        try {

            Log.d(LOG_TAG, "sendEvent");

            // Any failure, including an exception while parsing the error body, leaves result at
            // -1.
            String[] resp = reqToCrm(context, 3, "events", "", jsonNewTask);
            if ("201".equals(resp[0])) {
                result = 1;
            } else {

                String message = (new JSONObject(resp[1])).optString("Message");
                if (!TextUtils.isEmpty(message)) {
                    ErrorLog.set(Utils.strToInt(resp[0], 0), message, "");
                }

            }

        } catch (Exception e) {
            Log.e(LOG_TAG, String.format("sendEvent E: %s", e.getMessage()));
            result = -1;
        }

        CallDetails.event(contactInfo.callHistoryId, "cr_event", result, contactInfo.crmId, jo.toString());


        return result == 1;


    }


    /**
     * With isFullJson true it returns the raw body of all task categories. Otherwise it returns
     * the CATEGORY_ID of the first category named Phone Call, compared without regard to case and
     * whether or not it is active. An empty string means no match or a failed request.
     */
    public String insightlyGetCattegory_PhoneCall(Context context, boolean isFullJson) {

        Log.d(LOG_TAG, "getCattegory_PhoneCall");

        try {

            String[] response = reqToCrm(context, 1, "taskcategories", "", null);

            // A status other than 200 falls through to the empty result.
            if ("200".equals(response[0])) {

                if (isFullJson) {
                    return response[1];

                } else {

                    JSONArray response_array = new JSONArray(response[1]);
                    JSONObject jsonObject;
                    String tmp_CATEGORY_NAME;
                    for (int i = 0; i < response_array.length(); i++) {
                        jsonObject = (JSONObject) response_array.get(i);
                        tmp_CATEGORY_NAME = jsonObject.optString("CATEGORY_NAME");
                        if (!TextUtils.isEmpty(tmp_CATEGORY_NAME) && tmp_CATEGORY_NAME.equalsIgnoreCase("Phone Call")) {
                            return jsonObject.optString("CATEGORY_ID");
                        }
                    }

                }
            }


        } catch (Exception e) {
            Log.e(LOG_TAG, "getCattegory_PhoneCall E: " + e.getMessage());
        }

        return "";

    }


    /**
     * Builds the create body for a contact or a lead, choosing field names by account type: 1
     * means contact. Returns null, after setting ErrorLog, when both names are empty. Returns null
     * on any exception as well.
     */
    private JSONObject insightlyCreateJsonSaveContact(Context context, ContactInfo contactInfo) {

        JSONObject jsonNewContact;

        if (contactInfo == null) {
            return null;
        }

        try {

            String fn, ln, tmp;
            jsonNewContact = new JSONObject();

            fn = contactInfo.firstName.trim();
            ln = contactInfo.lastName.trim();

            boolean hasValue = false;

            // last name is required; the first name is used when it is missing
            if (TextUtils.isEmpty(ln)) {

                if (TextUtils.isEmpty(fn)) {
                    ErrorLog.set(0, Utils.getLastNameRequied(), "");
                    return null;
                } else {
                    ln = fn;
                    fn = "";
                }

            }


            if (!TextUtils.isEmpty(fn)) {
                jsonNewContact.put("FIRST_NAME", fn);
                hasValue = true;
            }

            if (!TextUtils.isEmpty(ln)) {
                jsonNewContact.put("LAST_NAME", ln);
                hasValue = true;
            }


            if (!TextUtils.isEmpty(contactInfo.company)) {
                // Contacts refer to an organisation by id, so the company is first found or
                // created through insightlyAddCompany. If that yields no id, the company is
                // silently left out.
                if (getAccountType(contactInfo) == 1) {

                    // a contact is linked to an organisation instead of having a company name
                    String organisationId = insightlyAddCompany(context, contactInfo.company);
                    if (!TextUtils.isEmpty(organisationId)) {
                        JSONObject jo = new JSONObject().put("ORGANISATION_ID", organisationId);
                        jsonNewContact.put("LINKS", new JSONArray().put(jo));
                        hasValue = true;
                    }

                } else {
                    jsonNewContact.put("ORGANIZATION_NAME", contactInfo.company.trim());
                    hasValue = true;
                }


            }


            if (!TextUtils.isEmpty(contactInfo.number)) {

                // A contact's phone goes into CONTACTINFOS as a WORK phone entry. A lead's phone
                // goes into the flat PHONE_NUMBER field.
                if (getAccountType(contactInfo) == 1) {

                    JSONObject jo = new JSONObject();
                    jo.put("TYPE", "PHONE");
                    jo.put("LABEL", "WORK");
                    jo.put("DETAIL", contactInfo.number.trim());

                    jsonNewContact.put("CONTACTINFOS", new JSONArray().put(jo));

                } else {
                    jsonNewContact.put("PHONE_NUMBER", contactInfo.number.trim());
                }
                hasValue = true;
            }

            if (!TextUtils.isEmpty(contactInfo.description)) {
                // The description goes to BACKGROUND for contacts and to LEAD_DESCRIPTION for
                // leads.
                tmp = (getAccountType(contactInfo) == 1) ? "BACKGROUND" : "LEAD_DESCRIPTION";
                jsonNewContact.put(tmp, contactInfo.description.trim());
                hasValue = true;

            }

            if (!hasValue) {
                Log.d(LOG_TAG, "createJsonSaveContact: nothing fill");
                return null;
            }

            return jsonNewContact;

        } catch (Exception e) {
            Log.d(LOG_TAG, "createJsonSaveContact E: " + e.getMessage());
        }
        return null;

    }


    /**
     * Returns the ORGANISATION_ID for a company name, or an empty string when the search fails or
     * creation does not answer 201.
     */
    private String insightlyAddCompany(Context context, String companyName) {
        String ret = "";
        // The search sends one query pair of the form organisation_name:name, which
        // insightlyRequest splits at the colon.
        String search_company = "organisation_name:" + companyName.trim();

        try {
            Log.d(LOG_TAG, "addCompany searchCompany:" + companyName);

            String[] response = reqToCrm(context, 1, "organisations/Search/", search_company, null);

            if (!"200".equals(response[0])) {
                return ret;
            }

            // nothing found - create the organisation
            if (response[1].length() < 10) {

                JSONObject jo = new JSONObject().put("ORGANISATION_NAME", companyName.trim());

                Log.d(LOG_TAG, "addCompany: " + companyName);
                String[] resp_ = reqToCrm(context, 3, "organisations/", "", jo);

                if ("201".equals(resp_[0])) {
                    ret = (new JSONObject(resp_[1]).optString("ORGANISATION_ID"));

                }


            } else {

                String tmp_company;
                JSONArray arr_org = new JSONArray(response[1]);
                // Returns the first result whose name matches exactly, ignoring case. If results
                // exist but none matches, ret stays empty and no organisation is created.
                for (int i = 0; i < arr_org.length(); i++) {
                    JSONObject jo = arr_org.optJSONObject(i);
                    tmp_company = jo.optString("ORGANISATION_NAME");

                    if (!TextUtils.isEmpty(tmp_company) && tmp_company.equalsIgnoreCase(companyName.trim())) {
                        return jo.optString("ORGANISATION_ID");
                    }
                }


            }


        } catch (Exception e) {
            Log.e(LOG_TAG, "addCompany E: " + e.getMessage());
        }

        return ret;

    }


    /**
     * Creates a Contact or a Lead, depending on the account type.
     *
     * @return JSON string with "name" and "id", or null on failure
     */
    private String createContactInInsightlyCrm(Context context, ContactInfo contactInfo) throws Exception {

        // Any null from the builder, whether missing names or a build error, ends here without a
        // request. ErrorLog keeps whatever the builder set.
        JSONObject jsonNewContact = insightlyCreateJsonSaveContact(context, contactInfo);

        if (jsonNewContact == null) {
            return null;
        }


        String strId = "";


        String nodeName = "";
        String function = "";

        // Account type 1 posts to Contacts/ and reads CONTACT_ID back. Every other type posts to
        // Leads/ and reads LEAD_ID.
        if (getAccountType(contactInfo) == 1) {
            strId = "CONTACT_ID";
            nodeName = "cr_contact";
            function = "Contacts/";

        } else {
            strId = "LEAD_ID";
            nodeName = "cr_lead";
            function = "Leads/";
        }


        try {

            Log.d(LOG_TAG, "crContact");

            String[] response = reqToCrm(context, 3, function, "", jsonNewContact);

            if ("201".equals(response[0])) {
                JSONObject resp_obj = new JSONObject(response[1]);

                String cID = resp_obj.getString(strId);
                JSONObject jbo = new JSONObject();
                String tmp, fn, ln;
                fn = resp_obj.optString("FIRST_NAME", "");
                if ("null".equalsIgnoreCase(fn)) {
                    fn = "";
                }

                ln = resp_obj.optString("LAST_NAME", "");
                if ("null".equalsIgnoreCase(ln)) {
                    ln = "";
                }

                // Example: FIRST_NAME Ann with a JSON null LAST_NAME gives the name Ann. The
                // result is a JSON string with name and id, recorded with the sent body as
                // cr_contact or cr_lead.
                tmp = String.format("%s %s", fn, ln)
                        .trim();

                jbo.put("name", tmp);
                jbo.put("id", cID);

                CallDetails.event(contactInfo.callHistoryId, nodeName, 1, jsonNewContact.toString(), cID);
                return jbo.toString();

            } else {

                String message = response[1];

                // The error text comes from Message in an object body, or from Message of the
                // first element in an array body. Any other body is used as the message itself.
                if (response[1].startsWith("{")) {
                    message = new JSONObject(response[1]).optString("Message");

                } else if (response[1].startsWith("[")) {

                    message = new JSONArray(response[1]).getJSONObject(0).optString("Message");

                }
                if (!TextUtils.isEmpty(message)) {
                    ErrorLog.set(Utils.strToInt(response[0], 0), message, "");
                }

            }


        } catch (Exception e) {
            Log.e(LOG_TAG, "crContact E: " + e.getMessage());
        }

        CallDetails.event(contactInfo.callHistoryId, nodeName, -1, jsonNewContact.toString(), "");

        return null;


    }


    /**
     * Searches Leads and Contacts.
     *
     * @param isFindByPhone - true -> find only by phone, else find only by name
     **/
    private JSONArray getContactFromInsightlyCrmByNameAndPhone(Context context, String srchName, boolean isFindByPhone) throws Exception {

        // Returns an array of objects with Name, Id, Phone and attributes.type, which is Leads or
        // Contacts. Returns null for an empty query or no matches. Queries shorter than three
        // characters, after trimming, show a toast and are not sent.
        if (TextUtils.isEmpty(srchName)) {
            return null;
        }

        if (srchName.trim().length() < 3) {
            showToastMessage(context, context.getString(R.string.min_lenght_search));
            return null;
        }

        JSONArray result = new JSONArray();

        // Phone mode also turns on by itself for an all-digit query longer than five characters.
        // Example: 12345 stays in name mode, while 123456 switches to phone mode.
        isFindByPhone = isFindByPhone || ((srchName.length() > 5) && Utils.isDigitOnly(srchName));

        String srchNameLower = srchName.toLowerCase();

        String[] aDictionary_typeObj_cur = new String[]{"Leads", "Contacts"};
        String[] aDictionary_LeadOrContactID = new String[]{"LEAD_ID", "CONTACT_ID"};

        String[] aDictionary_names;
        // number of fields searched for Leads and for Contacts
        int[] aDictionary_namesCount;
        // which of aDictionary_names are phone fields
        boolean[] aDictionary_isPhone;

        if (isFindByPhone) {
            aDictionary_names = new String[]{"PHONE_NUMBER", "MOBILE_PHONE_NUMBER"};
            // The counts limit which fields each type searches, Leads first and Contacts second.
            // In name mode, Leads may use all four fields but Contacts only the two name fields.
            aDictionary_namesCount = new int[]{2, 2};
            aDictionary_isPhone = new boolean[]{true, true};

        } else {
            aDictionary_names = new String[]{"FIRST_NAME", "LAST_NAME", "PHONE_NUMBER", "MOBILE_PHONE_NUMBER"};
            aDictionary_namesCount = new int[]{4, 2};
            aDictionary_isPhone = new boolean[]{false, false, true, true};

        }

        // Duplicates are removed per record type, so the same id can appear once as a lead and
        // once as a contact.
        Set<Integer> staticSetIntegers = new HashSet<>();

        for (int i = 0; i < aDictionary_typeObj_cur.length; i++) {

            staticSetIntegers.clear();

            String currFunction = String.format("%s/Search/", aDictionary_typeObj_cur[i]);

            for (int iu = 0; iu < aDictionary_namesCount[i]; iu++) {

                // Example: the query 12345 in name mode searches only the two Lead phone fields.
                // Contacts get no request, because their two fields are names and a digit-only
                // query uses phone fields only.
                String searchStr = String.format("%s:%s", aDictionary_names[iu], srchName);

                // digits are searched in phone fields only, text in name fields only
                if (Utils.isDigitOnly(srchName) ? aDictionary_isPhone[iu] : !aDictionary_isPhone[iu]) {

                    Log.d(LOG_TAG, "getContactByNameAndPhone " + searchStr);

                    String[] response = reqToCrm(context, 1, currFunction, searchStr, null);

                    // A body under 10 characters is treated as no results, without parsing.
                    if ("200".equals(response[0]) && response[1].length() >= 10) {

                        JSONArray response_array = new JSONArray(response[1]);

                        for (int k = 0; k < response_array.length(); k++) {

                            JSONObject jo_tmp;
                            String phone;
                            int lead_id_curr;

                            try {
                                jo_tmp = response_array.optJSONObject(k);
                                phone = "";

                                // Lead hits are checked again on the client: the searched field
                                // must contain the query, ignoring case, or the record is skipped.
                                if (aDictionary_typeObj_cur[i].equalsIgnoreCase("Leads")) {

                                    String value = jo_tmp.optString(aDictionary_names[iu]);
                                    if (TextUtils.isEmpty(value) || !value.toLowerCase().contains(srchNameLower)) {
                                        continue;
                                    }

                                } else if (aDictionary_isPhone[iu]) {

                                    // contacts keep their phones in CONTACTINFOS
                                    JSONArray jsonArray = jo_tmp.optJSONArray("CONTACTINFOS");
                                    if (jsonArray != null) {
                                        for (int ix = 0; ix < jsonArray.length(); ix++) {
                                            JSONObject jsonObject = jsonArray.optJSONObject(ix);
                                            if (jsonObject == null) {
                                                continue;
                                            }

                                            String detail = jsonObject.optString("DETAIL");
                                            if (!TextUtils.isEmpty(detail) && detail.equalsIgnoreCase(srchName)) {
                                                phone = detail;
                                                break;
                                            }
                                        }
                                    }

                                    if (TextUtils.isEmpty(phone)) {
                                        continue;
                                    }
                                }

                                // A record without a numeric id is logged and skipped, not treated
                                // as an error for the whole search.
                                lead_id_curr = jo_tmp.getInt(aDictionary_LeadOrContactID[i]);

                            } catch (Exception e) {
                                Log.e(LOG_TAG, "getContactByNameAndPhone E: " + e.getMessage());
                                continue;
                            }

                            try {

                                if (staticSetIntegers.contains(lead_id_curr)) {
                                    continue;
                                }

                                String tmpFn = jo_tmp.optString("FIRST_NAME");
                                String tmpLn = jo_tmp.optString("LAST_NAME");

                                if ("null".equalsIgnoreCase(tmpFn) || TextUtils.isEmpty(tmpFn)) {
                                    tmpFn = "";
                                }

                                if ("null".equalsIgnoreCase(tmpLn) || TextUtils.isEmpty(tmpLn)) {
                                    tmpLn = "";
                                }

                                String tmp = (tmpFn + " " + tmpLn).trim();

                                // Records with neither a first nor a last name are dropped, since
                                // the result needs a display name.
                                if (TextUtils.isEmpty(tmp)) {
                                    continue;
                                }

                                JSONObject jsonObject = new JSONObject();
                                jsonObject.put("Name", tmp);
                                jsonObject.put("Id", "" + lead_id_curr);

                                // Leads report their PHONE_NUMBER. Contacts report the matched
                                // detail, which stays empty for name searches.
                                if (i == 0) {
                                    jsonObject.put("Phone", jo_tmp.optString("PHONE_NUMBER"));
                                } else {
                                    jsonObject.put("Phone", phone);
                                }

                                jsonObject.put("attributes", new JSONObject().put("type", aDictionary_typeObj_cur[i]));

                                result.put(result.length(), jsonObject);
                                staticSetIntegers.add(lead_id_curr);

                            } catch (Exception e) {
                                Log.e(LOG_TAG, "getContactByNameAndPhone E: " + e.getMessage());
                            }
                        }
                    }
                }
            }
        }

        return result.length() > 0 ? result : null;
    }


    /**
     * Reloads saved records by id. Each input item carries Type, where 0 means lead, and Id. A
     * failed or empty lookup skips that item only. A malformed input item aborts the whole call
     * with null.
     */
    private JSONArray getContactFromInsightlyCrmById(Context context, JSONArray jsonArray) throws Exception {

        if (jsonArray == null) {
            Log.e(LOG_TAG, "getContactById: jsonArray = null");
            return null;
        }

        JSONArray result = null;
        JSONObject jsonObject;


        String[] response;

        String function, strId, tmp;

        try {

            result = new JSONArray();
            for (int i = 0; i < jsonArray.length(); i++) {
                jsonObject = jsonArray.getJSONObject(i);

                boolean isLead = (jsonObject.getInt("Type") == 0);
                String resultStr = jsonObject.optString("Id");

                if (TextUtils.isEmpty(resultStr)) {
                    continue;
                }

                // Each record is read from Contacts/id or Leads/id, and the same name becomes the
                // attributes type, matching what the search results use.
                function = "Contacts";
                if (isLead) {
                    function = "Leads";
                }

                try {

                    Log.d(LOG_TAG, "getContactById " + function);

                    response = reqToCrm(context, 1, function + "/" + resultStr, "", null);

                    // A non-200 status or a body under 20 characters skips this record.
                    if (!"200".equals(response[0]) || response[1].length() < 20) {
                        continue;
                    }

                    JSONObject resp_obj = new JSONObject(response[1]);

                    String fn, ln;

                    fn = resp_obj.optString("FIRST_NAME");
                    if ("null".equalsIgnoreCase(fn) || TextUtils.isEmpty(fn)) {
                        fn = "";
                    }

                    ln = resp_obj.optString("LAST_NAME");
                    if ("null".equalsIgnoreCase(ln) || TextUtils.isEmpty(ln)) {
                        ln = "";
                    }

                    tmp = String.format("%s %s", fn, ln)
                            .trim();

                    if (TextUtils.isEmpty(tmp)) {
                        continue;
                    }


                    // Leads keep phones in PHONE_NUMBER / MOBILE_PHONE_NUMBER,
                    // Contacts in CONTACTINFOS
                    String ph = "";
                    // A lead's phone is PHONE_NUMBER, falling back to MOBILE_PHONE_NUMBER.
                    if (isLead) {
                        ph = resp_obj.optString("PHONE_NUMBER");
                        if (TextUtils.isEmpty(ph)) {
                            ph = resp_obj.optString("MOBILE_PHONE_NUMBER");
                        }

                        if (TextUtils.isEmpty(ph)) {
                            ph = "";
                        }
                        strId = "LEAD_ID";

                    } else {


                        strId = "CONTACT_ID";


                        JSONArray jsonArr_CONTACTINFOS = resp_obj.optJSONArray("CONTACTINFOS");

                        if (jsonArr_CONTACTINFOS != null && jsonArr_CONTACTINFOS.length() > 0) {

                            JSONObject jo;
                            for (int k = 0; k < jsonArr_CONTACTINFOS.length(); k++) {
                                jo = jsonArr_CONTACTINFOS.optJSONObject(k);

                                if (jo != null) {
                                    if (jo.optString("TYPE").equalsIgnoreCase("Phone")) {

                                        String typ_contact = jo.optString("LABEL");

                                        String det_contact = jo.optString("DETAIL");

                                        // WORK phone wins, then MOBILE, then the first one found
                                        if (!TextUtils.isEmpty(det_contact) && !TextUtils.isEmpty(typ_contact)) {
                                            if (typ_contact.equalsIgnoreCase("WORK")) {
                                                ph = det_contact;
                                                break;
                                            } else if (typ_contact.equalsIgnoreCase("MOBILE")) {
                                                ph = det_contact;
                                            } else if (TextUtils.isEmpty(ph)) {
                                                ph = det_contact;
                                            }
                                        }
                                    }
                                }

                            }

                        }

                        if (TextUtils.isEmpty(ph)) {
                            ph = "";
                        }

                    }


                    jsonObject = new JSONObject();
                    jsonObject.put("Name", tmp);
                    // The id is taken from the fetched record, under LEAD_ID or CONTACT_ID, not
                    // from the input item.
                    jsonObject.put("Id", "" + resp_obj.optString(strId));
                    jsonObject.put("Phone", ph);
                    jsonObject.put("attributes", new JSONObject().put("type", function));


                    result.put(result.length(), jsonObject);

                } catch (Exception e) {
                    Log.e(LOG_TAG, "getContactById GET Ex: " + e.getMessage());
                }


            }


        } catch (Exception e) {
            Log.e(LOG_TAG, "getContactById E: " + e.getMessage());
            return null;
        }

        // An empty result is returned as null, the same as in the name and phone search.
        return result.length() > 0 ? result : null;

    }

}
