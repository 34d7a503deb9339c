/*
 * Binds a JSON form configuration to an Android view tree, collects the user's edits back into
 * that JSON, and gives do-nothing defaults for the IBaseConfig CRM operations. The constructor
 * parses a raw resource into a master object with one section per data type. configureInflateView
 * then takes one section as the working JSON, walks every child view, and configures each view by
 * its tag. Date and time views open picker dialogs. The clicked tag is saved in Prefs under
 * DATE_CALLBACK_PARAM, and the dialog callback reads it back, formats the picked value and writes
 * it into both the working JSON and the view. When dateSetting has registered a start/end pair,
 * the callback adjusts both ends through compare.
 */
package com.fenvidex.phone2crm.tools;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.textfield.TextInputLayout;
import com.fenvidex.phone2crm.GetJson;
import com.fenvidex.phone2crm.R;
import com.fenvidex.phone2crm.interfaces.IBaseConfig;
import com.fenvidex.phone2crm.structure.ContactInfo;
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog;
import com.wdullaer.materialdatetimepicker.time.TimePickerDialog;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Subclasses supply CRM behaviour by overriding the IBaseConfig methods and the protected hooks.
 * Every read or write of form values goes through configDataJSON, so one instance serves one form
 * at a time.
 */
public class EntityBaseConfig  implements IBaseConfig {
    /**
     * Prefs key that holds the tag of the clicked date/time view until the picker dialog reports
     * back. The tag may be preceded by a view id and a space.
     */
    private final String DATE_CALLBACK_PARAM = "date_param";
    private final String TAG = "EntityBaseConfig";
    public final int MIM_LENGHT_SEARCH_QUERY_INSIGHTLY = 3;

    /**
     * Holds the whole parsed configuration resource, one child object per data type. It stays null
     * when the constructor's load or parse fails, and then every configureInflateView call that
     * takes a type name throws.
     */
    private JSONObject configEtalonJSON = null;
    /**
     * Working configuration for the current form: each key is a view tag, and each value is an
     * object with keys such as "value", "type", "visible", "arr", "hint" and "childtag". It holds
     * a deep copy of a configEtalonJSON section, or the caller's own object when the JSONObject
     * overload is used; in that case setValue writes straight into the caller's object.
     */
    private JSONObject configDataJSON = null;
    protected String typeDataSend = null;

    /**
     * An empty string means "use the default". The constructor fills dateFormat and timeFormat
     * from Utils.getSystemDateFormat, and the setters replace them.
     */
    private String dateFormat = "";
    private String timeFormat = "";
    private String dateTimeFormat = "";

    /**
     * Fallback patterns, used when a configured format is empty or SimpleDateFormat rejects it.
     */
    private final String dateFormatDefault = "yyyy-MM-dd";
    /**
     * Key inside each tag's object that holds the field's current value. Every setValue overload
     * writes it, and configureView reads it.
     */
    public final String VALUE = "value";
    private final String timeFormatDefault = "HH:mm";
    private final String dateTimeFormatDefault = "yyyy-MM-dd HH:mm";

    /**
     * Sentinel for "no stored value". configureView and getValueFromConfigSpinner pass the same
     * number, -100, as their optLong/optInt fallback, so the two must stay equal.
     */
    public final long UNDEFINE_VALUE = -100L;

    private long dateInMillisec;

    /**
     * Set context of parent
     */
    public Context context = null;

    /**
     * Write from layout method configureInflateView(...);
     */
    public View mainParentView = null;


    /**
     * Records this instance in the static ptr. This constructor leaves context and
     * configEtalonJSON null, so configureInflateView with a type name throws until a configuration
     * is loaded.
     */
    public EntityBaseConfig() {
        ptr = this;
    }

    /**
     * Any failure, such as a missing resource or malformed JSON, is logged and swallowed. Fields
     * not yet assigned keep their initial values: null for configEtalonJSON and empty for the
     * formats.
     */
    public EntityBaseConfig(Context contextParent) {
        context = contextParent;
        try {

            final String crmName = GetJson.getCrmName(contextParent,"");
            Log.d(TAG, "getting config_data_send.json JSON file: "+crmName);
            String dataConfigJson = "";
            // When the CRM name is "dynamics" and Prefs reports the GP flag, a fixed resource is
            // read. Otherwise the resource name comes from GetJson.getConfigData.
            if ("dynamics".equals(crmName) && Prefs.getPrefsPtr().isDynamicsGP()) {
                dataConfigJson = Utils.getDataFromRawResource(contextParent, "config_data_send_gp");
            } else {

                dataConfigJson = Utils.getDataFromRawResource(contextParent, GetJson.getConfigData(contextParent));
                // The replacements run on the raw JSON text, so they change keys as well as
                // values. "mins" is replaced before "min" so the longer unit leaves no trailing
                // letter: "30 mins" becomes "30 分" rather than "30 分s".
                if(Locale.getDefault().getLanguage().equalsIgnoreCase("ja") && "solve".equals(crmName)) {//change time dimension
                    dataConfigJson = dataConfigJson.replaceAll("mins", "分").replaceAll("min", "分").replaceAll("hours","時間");
                    Log.d("sJson", dataConfigJson);
                }

            }
            Log.d(TAG, String.format("Configs; %s", dataConfigJson), 10);
            // Parsing happens before the formats are read, so a parse error skips both format
            // lookups.
            configEtalonJSON = new JSONObject(dataConfigJson);

            dateFormat = Utils.getSystemDateFormat(contextParent, "date");
            timeFormat = Utils.getSystemDateFormat(contextParent, "time");

        } catch (Exception e) {
            Log.e(TAG, "Constructor; E0: " + e.getMessage());
        }
    }

    /**
     * Метод для расширения класса, можно вызывать и напрямую
     * переопределить в потомке данный метод, будет вызван в конце configureInflateView
     */
    protected void afterConfigureInflateView() {
        // Runs as the last step of either configureInflateView overload, after every view has been
        // configured, so an override can adjust views the scan has set up.
        Log.d(TAG, "afterConfigureInflateView", 5);
    }



    /**
     * Переопределить данный метод, при необходимости вывода меню
     * @return R.layout.file_name.xml
     */
    protected int getInflateResourceId(String typeDataSend) {
        // An override can choose a layout per typeDataSend; this version ignores the argument.
        return R.layout.activity_edit_task_main;
    }
    /**
     * Сохранение в JSON необходимый данных.
     * @return состояние успешности операции
     */
    protected boolean saveDataToJson() throws JSONException {
        // The base version stores nothing and reports success.
        return true;
    }

    /**
     * Метод для создания других Объектов в CRM, переопределяется в потомке
     * @param jsonObject - для упрощения, передача данных объекта
     * @return созданный объект либо null
     */
    protected JSONObject createOtherObject(Context contextApp, JSONObject jsonObject) {
        // The base version only logs and returns null, so callers get no object.
        Log.e(TAG, "createOtherObject dont override");
        return null;
    }

    /**
     * Вызвать данный метод, для настройки всех вложенных View по конфигурации
     * @param view - корневой View формы
     */
    public void configureInflateView(Context contextApp, String typeDataSend, View view) {

        // The section is copied before the null-view check, so a caller can pass a null view just
        // to load configDataJSON for a type and then use setValue or getItemConfigureJson without
        // a form. Throws RuntimeException when the type has no section.
        setDataConfigJSON(typeDataSend);

        this.typeDataSend = typeDataSend;
        if (view == null) {
            return;
        }

        context = contextApp;
        mainParentView = view;

        // viewsScan casts the root to ViewGroup, so the view passed here must be a layout
        // container.
        viewsScan(mainParentView);

        afterConfigureInflateView();
    }

    public void configureInflateView(Context contextApp, JSONObject dataJSON, View view) {

        // The object must carry its own "typeDataSend" string. It becomes the working JSON as is,
        // without a copy, so later setValue calls are visible through the caller's reference.
        if (dataJSON == null) {
            throw new RuntimeException("configureInflateView: Data JSON - Empty!");
        }
        typeDataSend = dataJSON.optString("typeDataSend");
        if (TextUtils.isEmpty(typeDataSend)) {
            throw new RuntimeException("configureInflateView: unkn type Data JSON!");
        }

        setDataConfigJSON(dataJSON);

        if (view == null) {
            return;
        }

        context = contextApp;
        mainParentView = view;

        viewsScan(mainParentView);

        afterConfigureInflateView();
    }

    /**
     * Returns the live working object, not a copy. Changes the caller makes affect later reads and
     * setValue calls.
     */
    public JSONObject getConfigureDataJson() {
        return configDataJSON;
    }

    /**
     * Static slot written only by the no-argument constructor; the last instance built that way
     * replaces any earlier one.
     */
    private static EntityBaseConfig ptr = null;

    /**
     * Shared handler for both picker dialogs. For a date, parm1..parm3 are year, zero-based month
     * and day. For a time, they are hour, minute and second, and the date part is set to 0,0,0.
     * The handler finds the target view from the Prefs entry saved at click time and formats the
     * value. It then writes one value or, when the view belongs to a registered start/end pair,
     * adjusts both ends.
     */
    private void callBackDateTimeDlg(boolean isTimePicker, int parm1, int parm2, int parm3) {
        GregorianCalendar calendar = new GregorianCalendar();
        // clear() zeroes every field first, so fields that are not set (such as milliseconds) do
        // not carry the current time into the result.
        calendar.clear();

        String dateTimeFormat = getDateFormat();
        String dateTimeDef = getDateFormatDefault();

        if (isTimePicker) { // FOR TIME
            dateTimeFormat = getTimeFormat();
            dateTimeDef = getTimeFormatDefault();
            calendar.set(0,0,0, parm1, parm2, parm3);
        }
        else {
            calendar.set(parm1, parm2, parm3);
        }
        //
        TextView tv = null;
        // Two forms are accepted. In "id tag", the first word is parsed as a view id and the
        // second is the JSON key; a bare tag is both the key and the view tag. Example: "2131
        // start" looks up view id 2131 and key "start", while "start" finds the view tagged
        // "start". An empty entry leaves tv null, so nothing is written.
        String param = Prefs.getPrefsPtr().getPrefsByKey(DATE_CALLBACK_PARAM);
        String onlyParam = "";
        if (!TextUtils.isEmpty(param)) {
            String argvs[] = param.split(" ");

            if (argvs.length > 1) {
                tv = (TextView) mainParentView.findViewById(Integer.parseInt(argvs[0]));
                onlyParam = argvs[1];
            }
            else {
                onlyParam = argvs[0];
                tv = (TextView) mainParentView.findViewWithTag(onlyParam);
            }
        }


        //
        SimpleDateFormat sdf;
        String tagName = "";
        // The outer catch handles an empty format, and the inner catch handles a pattern
        // SimpleDateFormat rejects. Both fall back to the matching default pattern, so sdf is
        // assigned before it is used below.
        try {
            if (TextUtils.isEmpty(dateTimeFormat))
                throw new RuntimeException("empty dateTimeFormat  (is TimePicker)=" + isTimePicker);

            try {
                sdf = new SimpleDateFormat(dateTimeFormat);
                tagName = sdf.format(calendar.getTimeInMillis());
            }
            catch (Exception e) {
                Log.e(TAG, String.format("callBackDateTimeDlg; E: %s", e.getMessage()));
                sdf = new SimpleDateFormat(dateTimeDef);
                tagName = sdf.format(calendar.getTimeInMillis());
            }
        }
        catch (Exception e) {
            Log.e(TAG, String.format("callBackDateTimeDlg; E: %s", e.getMessage()));
            sdf = new SimpleDateFormat(dateTimeDef);
            tagName = sdf.format(calendar.getTimeInMillis());
        } // END catch


        // A value is stored only when a target view was found; with no view, the picked value is
        // dropped.
        if (tv == null) {
            return;
        }
        // "dateValue" is the JSON written by dateSetting. "sdate" and "edate" hold the pair's tag
        // names, and each tag name maps to its recorded millis.
        String dateData = Prefs.getPrefsPtr().getPrefsByKey("dateValue");
        long longDate = calendar.getTimeInMillis();
        if (!TextUtils.isEmpty(dateData)) {
            JSONObject dataJson = getDataJsonFromEtalonJson(typeDataSend);
            try {
                JSONObject jsonObject = new JSONObject(dateData);
                String startDateTag = jsonObject.getString("sdate");
                String endDateTag = jsonObject.getString("edate");
                // Membership is checked against the type's section in configEtalonJSON, not the
                // working JSON. The pair path is taken only when the picked tag is the start or
                // the end; any other tag falls to the single-value branch.
                boolean startDateContains = dataJson.has(startDateTag);
                boolean endDateContains = dataJson.has(endDateTag);
                if ((startDateContains && endDateContains) && (startDateTag.equals(onlyParam) || endDateTag.equals(onlyParam))) {

                    long longDate1 = jsonObject.getLong(startDateTag);
                    long longDate1back, longDate2back;
                    long longDate2 = jsonObject.getLong(endDateTag);
                    Log.hd(TAG, "TAG  longDate1  "+longDate1);
                    Log.hd(TAG, "TAG  longDate2  "+longDate2);
                    longDate1back = longDate1;
                    longDate2back = longDate2;
                    // Only the picked side is replaced. The other side keeps the millis recorded
                    // in "dateValue", and the back copies give compare the previous pair.
                    if(onlyParam.equals(startDateTag)){
                        longDate1 = longDate;
                    }
                    if(onlyParam.equals(endDateTag)){
                        longDate2 = longDate;
                    }
                    long longs[] = compare(longDate1back, longDate1, longDate2back, longDate2);
                    if(longs != null){
                        // Both ends are written to configDataJSON, shown in views found by tag
                        // (not by the id form), and saved back to "dateValue", so the next pick
                        // compares against the new pair.
                        setValue(startDateTag, longs[0]);
                        setValue(endDateTag, longs[1]);
                        String startDateString = sdf.format(longs[0]);
                        String endDateString = sdf.format(longs[1]);
                        Log.d(TAG, "d data " + startDateTag + " " + endDateTag + " s1 " + startDateString + " s2 " + endDateString);

                        tv = (TextView) mainParentView.findViewWithTag(startDateTag);
                        tv.setText(startDateString);


                        tv = (TextView) mainParentView.findViewWithTag(endDateTag);
                        tv.setText(endDateString);

                        jsonObject.remove(startDateTag);
                        jsonObject.put(startDateTag, longs[0]);
                        jsonObject.remove(endDateTag);
                        jsonObject.put(endDateTag, longs[1]);

                        Prefs.getPrefsPtr().savePrefsByKey("dateValue", jsonObject.toString());

                    }
                }
                else{
                    // Without a pair match, only the picked key changes and "dateValue" keeps its
                    // earlier content.
                    setValue(onlyParam, calendar.getTimeInMillis());
                    tv.setText(tagName);
                }
            }catch (Exception e){
                Log.e(TAG, "callBackDateTimeDlg E: "+e.getMessage());
            }


        }
        else{
            setValue(onlyParam, calendar.getTimeInMillis());
            tv.setText(tagName);
        }
        Log.d(TAG, "callBackDateTimeDlg() getTimeInMillis - " + calendar.getTimeInMillis());

    }

    private long timeinMillisec;

    public long getTimeinMillisec() {
        return timeinMillisec;
    }

    /**
     * Never returns an empty string: an empty dateFormat falls back to "yyyy-MM-dd".
     */
    public String getDateFormat() {
        if (TextUtils.isEmpty(dateFormat)) {
            return dateFormatDefault;
        }
        else {
            return dateFormat;
        }
    }

    /**
     * Never returns an empty string: an empty timeFormat falls back to "HH:mm".
     */
    public String getTimeFormat() {
        if (TextUtils.isEmpty(timeFormat)) {
            return timeFormatDefault;
        }
        else {
            return timeFormat;
        }
    }

    public void setDateFormat(String dateFormat) {
        this.dateFormat = dateFormat;
    }

    public void setTimeFormat(String timeFormat) {
        this.timeFormat = timeFormat;
    }

    public void setDateTimeFormat(String dateTimeFormat) {
        this.dateTimeFormat = dateTimeFormat;
    }

    /**
     * Stores the value under "value" in the tag's object, creating that object when the tag is
     * new, then re-puts it so a new object becomes part of configDataJSON. configDataJSON must be
     * non-null, because the lookup before the try would throw out of the method. Example:
     * setValue("start", 1000L) on {} gives {"start":{"value":1000}}.
     */
    public void setValue(String tagNameJSONOBJ, long value) {
        JSONObject obj = configDataJSON.optJSONObject(tagNameJSONOBJ);
        try {
            if (obj == null) {
                obj = new JSONObject();
            }
            obj.put(VALUE, value);
            configDataJSON.put(tagNameJSONOBJ, obj);
        }
        catch (Exception e) {
            Log.e(TAG, "setValue (long); E: " + e.getMessage());
        }
    }

    /**
     * Works like setValue, but the key inside the tag's object is the value argument. Example:
     * setOtherValue("start", "end", 5L) on {} gives {"start":{"end":5}}.
     */
    public void setOtherValue(String tagNameJSONOBJ, String value, long value2) {
        JSONObject obj = configDataJSON.optJSONObject(tagNameJSONOBJ);
        try {
            if (obj == null) {
                obj = new JSONObject();
            }
            obj.put(value, value2);
            configDataJSON.put(tagNameJSONOBJ, obj);
        }
        catch (Exception e) {
            Log.e(TAG, "setOtherValue (long); E: " + e.getMessage());
        }
    }


    /**
     * Boolean form, read back by configureView for CheckBox views.
     */
    public void setValue(String tagNameJSONOBJ, boolean value) {
        JSONObject obj = configDataJSON.optJSONObject(tagNameJSONOBJ);
        try {
            if (obj == null) {
                obj = new JSONObject();
            }
            obj.put(VALUE, value);
            configDataJSON.put(tagNameJSONOBJ, obj);
        }
        catch (Exception e) {
            Log.e(TAG, "setValue (boolean); E: " + e.getMessage());
        }
    }

    /**
     * String form, read back by configureView for EditText views.
     */
    public void setValue(String tagNameJSONOBJ, String value) {
        JSONObject obj = configDataJSON.optJSONObject(tagNameJSONOBJ);
        try {
            if (obj == null) {
                obj = new JSONObject();
            }
            obj.put(VALUE, value);
            configDataJSON.put(tagNameJSONOBJ, obj);
        }
        catch (Exception e) {
            Log.e(TAG, "setValue (String); E: " + e.getMessage());
        }
    }

    /**
     * The section is copied through its string form, so edits to configDataJSON never reach
     * configEtalonJSON, and a later call for the same type starts again from the resource values.
     * A missing section makes toString throw, which becomes a RuntimeException after
     * configDataJSON is cleared.
     */
    private void setDataConfigJSON(String typeDataSend) {
        try {
            JSONObject dataJsonFromEtalonJson = getDataJsonFromEtalonJson(typeDataSend);

            configDataJSON = new JSONObject(dataJsonFromEtalonJson.toString());
        } catch (Exception e) {
            configDataJSON = null;
            Log.e(TAG, "setDataConfigJSON  E: " + e.getMessage());
            throw new RuntimeException("setDataConfigJSON");
        }
    }

    private void setDataConfigJSON(JSONObject obj) {
        configDataJSON = obj;
    }



    /**
     * Depth-first walk over every descendant, with the root cast to ViewGroup without a check.
     * configureView runs on each child before the recursion test, so a group it hides with GONE is
     * not descended into. A LinearLayout or ScrollView that returns early from configureView is
     * still scanned if it is not GONE.
     */
    private void viewsScan(View view) {
        if (view == null) {
            return;
        }

        View childPtr;
        for (int i = 0; i < ((ViewGroup)view).getChildCount(); i++) {
            childPtr = ((ViewGroup)view).getChildAt(i);

            configureView(childPtr);

            // Рекурсивно проверяем вложенные ViewGroup, если они не скрыты
            if ( (childPtr instanceof ViewGroup  && childPtr.getVisibility() != View.GONE) ) {
                viewsScan(childPtr);
            }
        } // END for
    }

    /*
       ////////////////////////// DatePicker implementation ///////////////////////
   */
    Calendar cal = Calendar.getInstance();

    /**
     * Opens a date picker set to millis; the -1 and -2 markers and UNDEFINE_VALUE leave it at the
     * current date. The minimum selectable date is cal, which holds the time this object was
     * created, so earlier days cannot be picked. context must be an AppCompatActivity, or the cast
     * throws.
     */
    public void dateOnClick(long millis) {

        Calendar calendar = Calendar.getInstance();

        // -1 (current time) and -2 (empty date) are markers, not real dates
        if (millis != UNDEFINE_VALUE && millis != -1L  && millis != -2L) {
            calendar.setTimeInMillis(millis);
        }
        month = calendar.get(Calendar.MONTH);
        day = calendar.get(Calendar.DAY_OF_MONTH);
        year = calendar.get(Calendar.YEAR);

        DatePickerDialog date_dlg = DatePickerDialog.newInstance(datePicker, year, month, day);
        date_dlg.setMinDate(cal);
        date_dlg.show(((AppCompatActivity) context).getSupportFragmentManager(), "Datepickerdialog");
    }

    /**
     * Initial date of the last dialog opened by dateOnClick, overwritten on each call.
     */
    int month, day, year;
    /**
     * monthOfYear is zero-based, matching Calendar, so it goes straight to calendar.set in
     * callBackDateTimeDlg.
     */
    DatePickerDialog.OnDateSetListener datePicker = new DatePickerDialog.OnDateSetListener() {
        @Override
        public void onDateSet(DatePickerDialog datePickerDialog, int year, int monthOfYear, int dayOfMonth) {
            callBackDateTimeDlg(false, year, monthOfYear, dayOfMonth);
        }
    };

    /*
       ////////////////////////// End DatePicker ///////////////////////
   */


    /*
       ////////////////////////// TimePicker implementation ///////////////////////
   */

    int hour, min;

    /**
     * Opens a time picker at the stored or current hour and minute, with seconds starting at zero.
     * Like dateOnClick, it needs an AppCompatActivity context.
     */
    public void timeOnClick(long millis) {

        Calendar calendar = Calendar.getInstance();

        // -1 (current time) and -2 (empty date) are markers, not real dates
        if (millis != UNDEFINE_VALUE && millis != -1L  && millis != -2L) {
            calendar.setTimeInMillis(millis);
        }
        hour = calendar.get(Calendar.HOUR_OF_DAY);
        min = calendar.get(Calendar.MINUTE);
        Log.d(TAG, String.format("timeOnClick %d %d: ", hour, min));

        TimePickerDialog time_dlg = TimePickerDialog.newInstance(timePicker, hour, min, 0, false);
        time_dlg.show(((AppCompatActivity) context).getSupportFragmentManager(), "Timepickerdialog");
    }

    /**
     * The three ints are hour of day, minute and second, passed through as parm1..parm3.
     */
    TimePickerDialog.OnTimeSetListener timePicker = new TimePickerDialog.OnTimeSetListener() {

        @Override
        public void onTimeSet(TimePickerDialog timePickerDialog, int i, int i1, int i2) {
            callBackDateTimeDlg(true, i, i1, i2);
        }
    };

    /*
       ////////////////////////// End TimePicker ///////////////////////
   */


    /**
     * Configure input view for send to CRM
     * @param view - view for data input
     */
    protected void configureView(View view) {

        // Set font awesome
        Typeface font = Typeface.createFromAsset(context.getAssets(), "fontawesome-webfont.ttf");

        if (view == null) {
            return;
        }

        // Any exception in this block hides the view through the final catch, for example a
        // ClassCastException from a tag that is not a String.
        try {
            String tag = (String)view.getTag();
            JSONObject objConfig = getItemConfigureJson(tag);

            view.getId();

            // if ScrollView
            if (view instanceof ScrollView) {
                return;
            }
            //////////////////////////////////////////////////

            // PATH FOR TIME AND DATE VIEW BLOCK
            if (view instanceof LinearLayout) {
                // A LinearLayout is handled only as a clickable container for a date or time
                // field. With no config, no type, or a type other than date/time, it is left
                // untouched (not hidden). In every case it returns before the visibility and
                // widget rules below, and its "childtag" names the entry that holds the value.
                if (objConfig == null) {
                    return;
                }
                String typeDate = objConfig.optString("type");
                if(TextUtils.isEmpty(typeDate)) {
                    return;
                }
                boolean isTimePicker = false;

                switch (typeDate.toLowerCase()) {
                    case "date":
                        isTimePicker = false;
                        break;
                    case "time":
                        isTimePicker = true;
                        break;
                    default:
                        return;
                }

                final String childTag = objConfig.optString("childtag");
                if (TextUtils.isEmpty(childTag)) {
                    return;
                }

                // If childtag has no config entry, objTmp is null and the optLong call throws, so
                // the outer catch hides the whole block.
                JSONObject objTmp = getItemConfigureJson(childTag);

                long millis = objTmp.optLong(VALUE, -100);

                final boolean finalIsTimePicker = isTimePicker;
                view.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        // The config is looked up again at click time rather than captured, so the
                        // picker opens with values written by setValue after configuration.
                        if (!view.isEnabled()) {
                            return;
                        }

                        String tag = (String) view.getTag();
                        JSONObject objConfig = getItemConfigureJson(tag);
                        if(objConfig == null) {
                            return;
                        }
                        String childTag = objConfig.optString("childtag");
                        if (TextUtils.isEmpty(childTag)) {
                            return;
                        }

                        JSONObject objTmp = getItemConfigureJson(childTag);
                        if(objTmp == null) {
                            return;
                        }

                        long millis = objTmp.optLong(VALUE, -100);

                        // The child tag is saved, not the block's own tag, so the picker callback
                        // updates the child's value and the view tagged with it.
                        Prefs.getPrefsPtr().savePrefsByKey(DATE_CALLBACK_PARAM, childTag);

                        if (finalIsTimePicker) {
                            timeOnClick(millis);
                        }
                        else {
                            dateOnClick(millis);
                        }
                    }
                });

                return;
            }
            //////////////////////////////////////////////////

            if (TextUtils.isEmpty(tag)) {
                Log.d(TAG, "configureView; empty tag " + view.toString());
                view.setVisibility(View.GONE);
                return;
            }

            if (objConfig == null) {
                Log.e(TAG, String.format("configureView; dont find set jsonobj - type: %s tag: %s", typeDataSend, tag));
                view.setVisibility(View.GONE);
                return;
            }

            // "visible" defaults to true. An explicit false hides the view, and true shows a view
            // that an earlier pass may have hidden.
            final boolean visibleView = objConfig.optBoolean("visible", true);
            if (!visibleView) {
                view.setVisibility(View.GONE);
                return;
            }
            else {
                view.setVisibility(View.VISIBLE);
            }
            //

            if (view instanceof  Spinner){
                // "arr" supplies the entries and "value" the selected index. A missing or negative
                // index keeps the adapter's default selection.
                JSONArray jArr = objConfig.optJSONArray("arr");
                if (jArr != null) {
                    String datas[] = new String[jArr.length()];
                    for (int i = 0; i < datas.length; i++) {
                        datas[i] = jArr.optString(i);
                    }

                    ArrayAdapter<String> adapter = new ArrayAdapter<String>(this.context, R.layout.spinner_row_ex2, R.id.spinner_srm_name, datas);

                    ((Spinner) view).setAdapter(adapter);

                    int numberPosition = objConfig.optInt("value", -1);
                    if (numberPosition > -1) {
                        ((Spinner) view).setSelection(numberPosition);
                    }
                }
            }

            // EditText and CheckBox are TextView subclasses, so they pass through here too. A
            // non-empty "type" other than "ico", "date" or "time" returns at the default case and
            // skips the TextInputLayout, CheckBox and EditText steps below.
            if (view instanceof TextView) {
                final String typeDate = objConfig.optString("type");
                if (!TextUtils.isEmpty(typeDate)) {
                    boolean isTimePicker = false;
                    switch (typeDate.toLowerCase()) {
                        case "ico":
                            ((TextView)view).setTypeface(font);
                            return;
                        case "date":
                            isTimePicker = false;
                            break;
                        case "time":
                            isTimePicker = true;
                            break;
                        default:
                            return;
                    }

                    // -100 means no stored value, so the view keeps its layout text. -1 and -2 are
                    // passed on for convertDateTimeToString to resolve.
                    long millis = objConfig.optLong(VALUE, -100);
                    if (millis != -100) {
                        String txt = convertDateTimeToString(typeDate.toLowerCase(), millis);
                        ((TextView)view).setText(txt);
                    }

                    final boolean finalIsTimePicker = isTimePicker;
                    view.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View view) {
                            if (!view.isEnabled()) {
                                return;
                            }

                            String tag = (String) view.getTag();
                            JSONObject objConfig = getItemConfigureJson(tag);
                            if(objConfig == null) {
                                return;
                            }
                            long millis = objConfig.optLong(VALUE, -100);
                            // The view's own tag is saved here, so the callback updates this
                            // view's entry directly, unlike the LinearLayout case, which saves the
                            // child tag.
                            Prefs.getPrefsPtr().savePrefsByKey(DATE_CALLBACK_PARAM, tag);

                            if (finalIsTimePicker) {
                                timeOnClick(millis);
                            }
                            else {
                                dateOnClick(millis);
                            }
                        }
                    });
                }
            }

            if (view instanceof TextInputLayout) {
                // The "hint" string is put into the inner EditText as its text, so a missing hint
                // clears the field.
                String hint = objConfig.optString("hint");
                ((TextInputLayout)view).getEditText().setText(hint);
            }


            if (view instanceof CheckBox) {
                // A CheckBox is unchecked when "value" is missing.
                boolean checkState = objConfig.optBoolean(VALUE, false);
                ((CheckBox)view).setChecked(checkState);
            }

            if (view instanceof EditText) {
                // A non-empty "value" wins. Otherwise a tag containing "title" or "subject" gets a
                // localised word for the current typeDataSend; other types set empty text.
                // Example: typeDataSend "task" with tag "task_title" shows R.string.task.
                String value  = objConfig.optString(VALUE);
                if (!TextUtils.isEmpty(value)) {
                    ((EditText)view).setText(value);
                }
                else if (tag.contains("title") || tag.contains("subject")) {
                    String prefix = "";
                    switch (typeDataSend) {
                        case "call": prefix = context.getString(R.string.call); break;
                        case "deal": prefix = context.getString(R.string.deal); break;
                        case "task": prefix = context.getString(R.string.task); break;
                        case "event": prefix = context.getString(R.string.event); break;
                        case "meeting": prefix = context.getString(R.string.meeting); break;
                        default:
                            break;
                    }
                    ((EditText)view).setText(prefix);
                }
            }

        } catch (Exception e) {
            // A view whose configuration fails at any step is hidden, even if earlier steps
            // already made it visible.
            view.setVisibility(View.GONE);
            Log.e(TAG, String.format("configureView; E: %s", e.getMessage()));
        }
    }


    /**
     * Formats millis with the instance's date or time pattern, or with the system pattern from
     * Utils when that field is empty. -2 returns "" before the type is checked, and -1 is replaced
     * by the current time. An unknown type or a pattern SimpleDateFormat rejects also yields "".
     * Example: type "time" with pattern "HH:mm" and millis for a quarter past two in the afternoon
     * gives "14:15".
     */
    public String convertDateTimeToString(String typeDate, long milis) {
        String format = "";
        // -2 marks an empty date
        if(milis == -2L){
            return "";
        }
        switch (typeDate) {
            case "time":
                format = (TextUtils.isEmpty(timeFormat))?Utils.getSystemDateFormat(context, "time"):timeFormat;
                break;
            case "date":
                format = (TextUtils.isEmpty(dateFormat))?Utils.getSystemDateFormat(context, "date"):dateFormat;
                break;
            default:
                Log.e(TAG, String.format("convertDateTimeToString; unkn typeDt E: %s", typeDate));
                return "";
        }

        // -1 marks the current time
        if(milis == -1L){
            milis = Calendar.getInstance().getTimeInMillis();
        }

        try {
            SimpleDateFormat sdf = new SimpleDateFormat(format);
            return sdf.format(milis);
        } catch (Exception e) {
            Log.e(TAG, String.format("convertDateTimeToString; unkn typeDt E: %s", typeDate));
            return "";
        }

    } // END

    /**
     * @param tag - tag attribute EDITVIEW item
     * @return object JSONObject
     */
    public JSONObject getItemConfigureJson(String tag) {
        // Returns the object stored under the tag in configDataJSON. It returns null when no
        // working JSON is loaded, or when the tag has no entry or its entry is not an object.
        String key = tag;

        if(configDataJSON == null){
                return null;
            }
            JSONObject jObj = configDataJSON.optJSONObject(key);
        if(jObj == null){
                return null;
            }

            return jObj;
    } // END

    /**
     * Same lookup against configEtalonJSON, keyed by data type name instead of view tag.
     */
    private JSONObject getDataJsonFromEtalonJson(String key) {
        JSONObject jObj = null;
        if (configEtalonJSON == null) {
            return null;
        }
        jObj = configEtalonJSON.optJSONObject(key);
        if(jObj == null){
            return null;
        }

        return jObj;

    } // END


    public String getValueFromConfigSpinner(JSONObject obj) {
        // Resolves a spinner's stored index to its text. Example: {"value":2,"arr":["a","b","c"]}
        // gives "c". A value of 3, a missing "value" or a missing "arr" gives null.
        int position = obj.optInt(VALUE, -100);
        if (position == -100) {
            return null;
        }

        JSONArray jArr = obj.optJSONArray("arr");
        if (jArr == null) {
            return null;
        }

        if (position >= jArr.length() ) {
            return null;
        }

        return jArr.optString(position);
    } // END


    /*
        ////////////// OVERRIDES Methods //////////////////////////////
     */
    @Override
    public String crmLogin(Context contextApp, String userName, String pwd, String url, String token) throws Exception {
        // The base versions of the IBaseConfig operations only log, and callers get null or false.
        Log.e(TAG, "crmLogin Err dont Override!");
        return null;
    }

    @Override
    public String crmTestAll(Context contextApp, String userName, String pwd, String url, String token) throws Exception {
        Log.e(TAG, "crmTestAll Err dont Override!");
        // Delegates to crmLogin, so a subclass that overrides only crmLogin gets its test through
        // that method.
        return crmLogin(contextApp, userName, pwd, url, token);
    }

    @Override
    public void correctSaveSet(Context contextApp) {
        // The base version does nothing.
        ;
    }


    @Override
    public String sendDataAboutCallToCrm(Context contextApp, ContactInfo ci) throws Exception {
        Log.e(TAG, "sendDataAboutCallToCrm Err dont Override!");
        return null;
    }

    @Override
    public boolean sendDataToCrm(Context contextApp, ContactInfo ci, JSONObject dataJson) throws Exception {
        Log.e(TAG, "sendDataToCrm Err dont Override!");
        return false;
    }

    @Override
    public String createContactInCrm(Context contextApp, ContactInfo ci) throws Exception {
        Log.e(TAG, "createContactInCrm Err dont Override!");
        return null;
    }

    @Override
    public JSONArray searchObjectEvent(Context contextApp, String query, boolean bOnlyGood) throws Exception {
        Log.e(TAG, "searchObjectEvent Err dont Override!");
        return null;
    }

    @Override
    public JSONArray searchOtherObject(Context contextApp, JSONObject others) throws Exception {
        Log.e(TAG, "searchOtherObject Err dont Override!");
        return null;
    }

    @Override
    public JSONArray searchObjectID(Context contextApp, JSONArray arr) throws Exception {
        Log.e(TAG, "searchObjectID Err dont Override!");
        return null;
    }

    @Override
    public boolean updateDataAboutCallToCrm(Context contextApp, String crmObjID, String dataJSON) throws Exception {
        Log.e(TAG, "updateDataAboutCallToCrm Err dont Override!");
        return false;
    }


    /*
       ////////////// Validator method //////////////////////////////
   */
    private boolean require(String startTag, String endTag){
        // Always returns true, whatever the tags.
        return true;
    }

    public String getDateFormatDefault(){
        return dateFormatDefault;
    }

    public String getTimeFormatDefault(){
        return timeFormatDefault;
    }

    public TextView setInDateText() {
        // Both of these return null here.
        return null;
    }

    public TextView setInTimeText() {
        return null;
    }

    /**
     * Get Data for SEND TITLE CRM server
     * @param context - context app
     * @return - title data for server
     */
    public String getDataSendTitle(Context context, String typeDate, ContactInfo ci) {
        // Builds "<type> to <name> (<duration>)", leaving out the name part when ci.name is empty
        // and the duration part when ci.duration is not positive. Only the ends are trimmed, so a
        // missing name leaves two spaces in the middle: type "Call" with no name and a duration
        // gives "Call  (...)". For messages, the type word is replaced by "Message" with the same
        // name and duration parts.
        String duration = "";
        if (ci.duration > 0) {
            duration = String.format("(%s)", Utils.ConvertSecondToHHMMString((int) ci.duration));
        }

        String name = "";
        if (!TextUtils.isEmpty(ci.name)) {
            name = "to " + ci.name;
        }

        String title = String.format("%s %s %s", typeDate, name, duration).trim();

        try {
            Log.d(TAG, "getDataSendTitle isMessage "+ci.isMessage);
            if(ci.isMessage){
                title = String.format("%s %s %s", "Message", name, duration).trim();
            }
        } catch (Exception e) {
            Log.e(TAG, "getDataSendTitle E: "+e.getMessage());
        }
        return title;

    } // END

    public int getAccountType(ContactInfo ci) {
        return ci.accountType;
    }

    /**
     * Show Toast message in UI thread
     *
     * @param context        - context APP
     * @param messageForUser - message for USER
     */
    public void showToastMessage(final Context context, final String messageForUser) {
        // context must be an Activity. Any other Context makes the cast throw, which is caught and
        // logged, so no toast appears.
        try {
            ((Activity) context).runOnUiThread(new Runnable() {
                public void run() {
                    Toast.makeText(context, messageForUser, Toast.LENGTH_SHORT).show();
                }
            });
        } catch (Exception e) {
            Log.e(TAG, String.format("showToastMessage;  E: %s", e.getMessage()));
        }
    }

    /**
     * Joins the calendar date of date with the clock time of time, both read in the default time
     * zone. The result is parsed through Utils with "yyyy-MM-dd HH:mm", so seconds and
     * milliseconds are dropped. Locale.US fixes digits and symbols whatever the device locale,
     * matching the pattern used for the parse.
     */
    public long dateTimeConvert(long date, long time){
        String dates = "", times = "", datesAndTimes = "";
        SimpleDateFormat sdf = new SimpleDateFormat(dateFormatDefault, Locale.US);//"yyyy-MM-dd"
        dates = sdf.format(date);
        sdf = new SimpleDateFormat(timeFormatDefault, Locale.US);//"HH:mm"
        times = sdf.format(time);
        datesAndTimes = dates + " " + times;

        Log.d("Date in Text ======", datesAndTimes);
        return Utils.getTimeInMillisecFromSpring1(datesAndTimes, dateTimeFormatDefault);//"yyyy-MM-dd HH:mm"
    }

    /**
     * Returns {start, end} after one side of a pair was picked. If only the start changed and
     * moved later, the end moves by the same amount; if it moved earlier, the end stays. Example:
     * old 1000–5000 with new start 3000 gives 3000–7000, and new start 500 gives 500–5000. If only
     * the end changed, the old pair is kept and a toast shown when timeEnd − currentEnd +
     * currentStart is before now; for old 1000–5000 and new end 6000, that sum is 2000. Otherwise
     * the new values are used.
     */
    private long[] compare(long currentStart, long timeStart, long currentEnd, long timeEnd){
        long currentDiff = currentEnd - currentStart;
        long now = Calendar.getInstance().getTimeInMillis();
        long dateStart =0;
        long endDate = 0;
        long array[];
        if (currentEnd == timeEnd && currentStart != timeStart ) {
            // start changed: shift the end by the same period
            if(timeStart - currentStart > 0){
                 endDate = currentDiff + timeStart;
            }else{
                endDate = timeEnd;
            }
            dateStart = timeStart;

        } else if(currentStart == timeStart && currentEnd != timeEnd && timeEnd - currentEnd + currentStart < now){
            // end changed into the past: keep the previous values
            dateStart = currentStart;
            endDate = currentEnd;
            Toast.makeText(context, "Date is before now", Toast.LENGTH_LONG).show();
        }
        else{
            dateStart = timeStart;
            endDate = timeEnd;
        }
        array = new long[]{dateStart, endDate};
        return array;
    }

    /**
     * Same logic and result as getDateByTag.
     */
    private long getDateForCheck(String tag){
        JSONObject jsonObject = new JSONObject();
        long nowTime = Calendar.getInstance().getTimeInMillis();
        long resTime = nowTime;
        if(!tag.equalsIgnoreCase("")) {
            jsonObject = getItemConfigureJson(tag);
            resTime = jsonObject.optLong(VALUE, -1);
            if(resTime == -1){
                resTime = nowTime;
            }
        }
        return resTime;
    }

    /**
     * Returns the stored millis for the tag, or the current time when the tag is empty or its
     * "value" is missing or -1. Other markers, such as -2, come back unchanged. A non-empty tag
     * with no config entry makes getItemConfigureJson return null, and the optLong call then
     * throws.
     */
    public long getDateByTag(String tag){
        JSONObject jsonObject = new JSONObject();
        long nowTime = Calendar.getInstance().getTimeInMillis();
        long res = nowTime;
        if(!tag.equalsIgnoreCase("")) {
            jsonObject = getItemConfigureJson(tag);
            res = jsonObject.optLong(VALUE, -1);
            if(res == -1){
                res = nowTime;
            }
        }
        return res;
    }

    /**
     * Registers a start/end pair for callBackDateTimeDlg by saving JSON under "dateValue". It
     * holds the four tag names under "sdate", "stime", "edate" and "etime", and each tag name maps
     * to its current millis from getDateByTag. Example: dateSetting("sd","st","ed","et") saves
     * {"sdate":"sd","sd":<millis>,"stime":"st","st":<millis>,...}. Call it after
     * configureInflateView, because getDateByTag reads configDataJSON.
     */
    public void dateSetting(String sDate, String sTime, String eDate,String eTime){
        try {
            JSONObject dDateTime = new JSONObject();
            dDateTime.put("sdate", sDate);
            dDateTime.put(sDate, getDateByTag(sDate));
            dDateTime.put("stime", sTime);
            dDateTime.put(sTime, getDateByTag(sTime));
            dDateTime.put("edate", eDate);
            dDateTime.put(eDate, getDateByTag(eDate));
            dDateTime.put("etime", eTime);
            dDateTime.put(eTime, getDateByTag(eTime));
            Prefs.getPrefsPtr().savePrefsByKey("dateValue", dDateTime.toString());
        }catch (Exception e) {
            Log.e(TAG, "dateSetting E: "+ e.getMessage());
        }
    }


}
