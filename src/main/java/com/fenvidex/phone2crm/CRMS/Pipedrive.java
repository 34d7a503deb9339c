/*
 * Connects the app's CRM layer to the Pipedrive REST API: it checks the stored token at login,
 * searches persons and deals, creates persons, leads, organizations, deals and notes, and records
 * calls and tasks as activities. Every network call goes through pipedriveCrmRequest, which adds
 * the bearer token from CrmData and, on a 401 "Invalid token" reply, refreshes the token through
 * OAuth and retries once. Outcomes of sends are reported through CallDetails.event, and readable
 * failures go to ErrorLog. The same object drives the task and deal edit forms.
 * afterConfigureInflateView fills the duration, pipeline, stage and currency spinners from lists
 * cached in Prefs, and saveDataToJson reads the widgets back into the config values that
 * sendDataToCrm later receives as JSON.
 */
package com.fenvidex.phone2crm.CRMS;

import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Base64;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.fenvidex.phone2crm.CrmData;
import com.fenvidex.phone2crm.R;
import com.fenvidex.phone2crm.database.DBManager;
import com.fenvidex.phone2crm.interfaces.IBaseConfig;
import com.fenvidex.phone2crm.structure.ContactInfo;
import com.fenvidex.phone2crm.tools.CallDetails;
import com.fenvidex.phone2crm.tools.EntityBaseConfig;
import com.fenvidex.phone2crm.tools.ErrorLog;
import com.fenvidex.phone2crm.tools.Log;
import com.fenvidex.phone2crm.tools.Prefs;
import com.fenvidex.phone2crm.tools.RestClient;
import com.fenvidex.phone2crm.tools.Utils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Members used here but not declared in this class, such as context, mainParentView, typeDataSend,
 * setValue and getItemConfigureJson, come from its supertypes. The form state built by the UI
 * methods lives in the fields below and is shared between afterConfigureInflateView and
 * saveDataToJson.
 */
public class Pipedrive extends EntityBaseConfig implements IBaseConfig {

    /**
     * Every request path is appended to this base, so paths such as "deals/search" or
     * "persons/12/deals" are written without a leading slash.
     */
    public static String PIPEDRIVE_CRM_URL = "https://api.pipedrive.com/v1/";
    private final String LOG_TAG = "Pipedrive";
    /**
     * Prefs key for the raw JSON body of the currencies endpoint; afterConfigureInflateView parses
     * it instead of calling the API again when it is present.
     */
    private final String CURRENCY_LIST = "pipedriveStageList";
    /**
     * Prefs key holding the day (from Utils.getTodayYYYYMMDD) of the last successful
     * pipelines-and-stages download; isTodayLoadStages reads it so the download runs at most once
     * per day.
     */
    private final String PREF_TODAY_GET_STAGES = "pptdgtsts";
    /**
     * Holds a currency code. It is seeded from the users/me response at login only while empty,
     * then overwritten by whatever currency the user picks on the deal form, and used to preselect
     * the currency spinner.
     */
    public static final String PREF_DEFAULT_CURRENCY = "ppdrvdfcurren";
    /**
     * Prefs key for the cached pipelines array, each entry shaped {id, name, order, stages:[{id,
     * name, order}]} and sorted by order; written by getPipelinesAndStages, read by
     * controlPipelineSpinner.
     */
    private final String PREF_DEAL_STAGES = "ppdealstages";

	/**
	 * Key under which a person's most recent deals (from getDealsByPerson) are attached to search
	 * and lookup results.
	 */
	public static String DEALS = "deals";

    /**
     * Flat list of every stage of every cached pipeline, each row tagged with plId, the pipeline's
     * position in the cached array rather than its Pipedrive id; rebuilt on each
     * controlPipelineSpinner call.
     */
    private JSONArray allStagesJA = null;
    /**
     * Stages of the pipeline currently shown; its indexes match the stage spinner's positions one
     * to one, which lets saveDataToJson turn the selected position into a stage id.
     */
    private JSONArray stagesJA = null;

	/**
	 * Parallel lists: position i of the names list and position i of the codes list describe the
	 * same currency. Both stay null until getCurrency first runs, and controlSpinnerCategory hides
	 * the currency row while the names list is null.
	 */
	private List<String> currenciesList = null;
    private List<String> currenciesCodeList = null;

    public Pipedrive(Context context) {
        super(context);
        // Under a Japanese locale the inherited display formats for date and time are replaced
        // with Japanese-style patterns.
        if (Locale.getDefault().getLanguage().equalsIgnoreCase("ja")) {
            setDateFormat("yyyy年 MM月 dd日");
            setTimeFormat("HH時 mm分");
        }
    }

    /**
     * Formats two separate epoch-millisecond values in UTC: the date part comes from longDate and
     * the time part from longTime, so a date and a time chosen on different pickers combine
     * without one overriding the other. Example: longDate 0 and longTime 3600000 give
     * {"1970-01-01", "01:00"}. Because the zone is UTC, a local time of 00:30 on a device at UTC+2
     * is sent as 22:30 of the previous day.
     */
    public static String[] convertDataPipeDrive(long longDate, long longTime) {

        SimpleDateFormat sdfDateU = new SimpleDateFormat("yyyy-MM-dd");
        SimpleDateFormat sdfTimeU = new SimpleDateFormat("HH:mm");
        sdfDateU.setTimeZone(TimeZone.getTimeZone("UTC"));
        sdfTimeU.setTimeZone(TimeZone.getTimeZone("UTC"));
        String dateStr = sdfDateU.format(new Date(longDate));
        String timeStr = sdfTimeU.format(new Date(longTime));
        dateStr = dateStr.replaceAll("[\\s]","T");
        timeStr = timeStr.replaceAll("[\\s]","T");

        return new String[]{dateStr, timeStr};
    }

    /**
     * Only the context is used; the stored API token decides the result, which is that token on
     * success, null when the users/me call fails, and "" when no token is stored.
     */
    public String crmLogin(Context context, String login,
                           String password, String server_number, String description) throws Exception {
	  return	loginPipeDrive(context);
    }

    /**
     * Returns the id of the created "call" activity as a string, or "" on any failure.
     */
    public String sendDataAboutCallToCrm(Context context,
                                         ContactInfo contactInfo) throws Exception {
        return sendCallToPipedriveCrm(context, contactInfo);
    }

    @Override
    public boolean sendDataToCrm(Context context, ContactInfo contactInfo, JSONObject jo) throws Exception {
        // Cleared first so that ErrorLog afterwards holds only errors from this send.
        ErrorLog.clear();
        if (jo == null) {
            Log.e(LOG_TAG, "sendDataToCrm: Empty JSON");
            ErrorLog.set(0, "Empty JSON","","");
            return false;
        }
        String typeDataSend = jo.optString("typeDataSend");
		 if (TextUtils.isEmpty(typeDataSend)) {
			 Log.e(LOG_TAG, "sendDataToCrm: Unkn TypeDataSend");
			 ErrorLog.set(0, "Unkn TypeDataSend","","");
		     return false;
		 }

		// "call" and "task" both become Pipedrive activities whose type is that word. "deal"
		// creates a deal and, on success, stores a local contact row linking the phone number to
		// the new deal id with account type 3, the same value the activity senders map to deal_id.
		// Any other type, or a failed deal, returns false.
		switch (typeDataSend) {
            case "call":
            case "task":
                return sendCallToPipedriveCrm(context, contactInfo, jo);
            case "deal":
                String resultCreateDeal = createDealsInPipedriveCrm(context, contactInfo, jo);
                if (!TextUtils.isEmpty(resultCreateDeal)) {
                    // The string parsed here is the {name, id} JSON produced by
                    // createDealsInPipedriveCrm, where id is the new deal's id.
                    JSONObject joCreateDeal = new JSONObject(resultCreateDeal);
                    DBManager.addRowTableContacts(null, contactInfo.number, joCreateDeal.getString("id"), 3);
                    return true;
                }
                break;
        }
        return  false;
    }

    public String createContactInCrm(Context context,
                                     ContactInfo contactInfo) throws Exception {
        return createContactInPipedriveCrm(context, contactInfo);
    }

    /**
     * isSearch is not used. Results are objects with Name, Id, Phone and attributes.type
     * ("Persons" or "Deals"), plus a deals array for persons that have one.
     */
    public JSONArray searchObjectEvent(Context context, String subStrName, boolean isSearch) throws Exception {
        return getContactFromPipedriveCrmByNameAndPhone(context, subStrName);
    }

	@Override
	public JSONArray searchOtherObject(Context context, JSONObject param) throws Exception {
		Log.e(LOG_TAG, "searchOtherObject");
		return searchDeals(context, param);
	}

	/**
	 * arr holds objects with a string "Id" each; every id is looked up as a person.
	 */
	public JSONArray searchObjectID(Context context, JSONArray arr) throws Exception {
        return getContactFromPipedriveCrmById(context, arr);
    }

    /**
     * Rewrites the note of an existing activity with a new description, keeping its person and
     * deal links; see getDataAboutCallById.
     */
    public boolean updateDataAboutCallToCrm(Context context,
                                            String crmId, String descriptionCall) throws Exception {
        return updateDataAboutCallById(context, crmId, descriptionCall);
    }

    @Override
    public void correctSaveSet(Context context) {
        Utils.corectSaveSets(context);
    }

	/**
	 * A 200 reply from users/me is what counts as a successful login; the returned "password" is
	 * the API token itself, which later requests read again from CrmData.
	 */
	private String loginPipeDrive(Context context) {
			String result = null;
			Log.d(LOG_TAG, "login");

			try {
				String[] resCrmRequest = pipedriveCrmRequest(context, 1, "users/me", "", null, true);
				if (resCrmRequest == null) return "";
				if (!"200".equalsIgnoreCase(resCrmRequest[0])) {
				}
				else {
                    // The default currency is taken from the account only if none is saved yet, so
                    // a currency picked later on the deal form is not reset by each login.
                    JSONObject joData = new JSONObject(resCrmRequest[1]).optJSONObject("data");
                    String defCurrencyPipedrive = Prefs.getPrefsPtr().getPrefsByKey(Pipedrive.PREF_DEFAULT_CURRENCY);
                    if (TextUtils.isEmpty(defCurrencyPipedrive)) {
                        defCurrencyPipedrive = joData.optString("default_currency", "");
                        if (!TextUtils.isEmpty(defCurrencyPipedrive))
                            Prefs.getPrefsPtr().savePrefsByKey(Pipedrive.PREF_DEFAULT_CURRENCY, defCurrencyPipedrive);
                    }
                    result = CrmData.getCrmPassword();
				}
			} catch (Exception e) {
				Log.e(LOG_TAG, "login E:" + e.getMessage());
			}

			return result;
	}

    /**
     * Returns {status code as text, response body}, or null when no token is stored or the client
     * throws. params is a list of "key:value" lines joined by "\n"; for example "sort:add_time
     * DESC\nlimit:20\n" sends sort=add_time DESC and limit=20. Each line is split on ":" and only
     * the first two pieces are used, so a value must not contain a colon, and a line without one
     * throws out of this method before any request is made.
     */
    private String[] pipedriveCrmRequest( Context context, int method, String urlPipedrive, String params,
								  JSONObject jo, boolean isLog) throws Exception {

        String PIPEDRIVE_API_TOKEN_VALUE = CrmData.getCrmPassword();

	    if (TextUtils.isEmpty(PIPEDRIVE_API_TOKEN_VALUE)) {
		    Log.e(LOG_TAG, "crmRequest Empty Access Token!");
		    return null;
	    } else
		{
			Log.he(LOG_TAG, "crmRequest Access Token set");
		}

	    String urlConnect = PIPEDRIVE_CRM_URL + urlPipedrive;
	    Log.d(LOG_TAG, "crmRequest url: " + urlPipedrive);
		RestClient restClient = new RestClient(urlConnect);
		restClient.addHeader("Content-Type", "application/json");
	    // The token from CrmData is sent as an OAuth bearer token; pipedriveRefreshToken replaces
	    // it in CrmData when it expires.
	    restClient.addHeader("Authorization", "Bearer " + PIPEDRIVE_API_TOKEN_VALUE);

		if (!TextUtils.isEmpty(params)) {
			String[] ar = params.split("\n");
			if (ar.length > 1)
				for(String tmp :ar) {
					String[] arPar = tmp.split(":");
					restClient.addParam(arPar[0], arPar[1]);
				}
			else {
				String[] arPar = ar[0].split(":");
				restClient.addParam(arPar[0], arPar[1]);
			}
		}
		if (jo != null) {
			restClient.setJSON(jo);
			Log.d(LOG_TAG, "crmRequest jo: " + jo.toString());
		}

		int respCode = -1;
		String responseStr = "";

		try {
			restClient.execute(method);
			responseStr = restClient.getResponse();
				respCode = restClient.getResponseCode();
				Log.d(LOG_TAG, "crmRequest  code: " + respCode + "; resp: "  + responseStr);
            // isLog doubles as a retry guard: the retry passes false, so one call makes at most
            // one refresh and one repeat. The repeat reads the token again from CrmData, where
            // pipedriveRefreshToken has just stored the new one.
            if (isLog) {
				if (respCode == 401 && responseStr.contains("Invalid token")) {
					if (!TextUtils.isEmpty(pipedriveRefreshToken(context))) {
						return  pipedriveCrmRequest(context, method, urlPipedrive, params, jo, false);
					}
				}
			}
		}
		catch (Exception e) {
			Log.e(LOG_TAG, "crmRequest E: " + e.getMessage());
			return  null;
		}

		// The status is returned as text, which is why callers compare it with "200" or "201".
		return new String[] {""+ respCode, responseStr};
	}


	@Override
	public JSONObject createOtherObject(Context context, JSONObject jo) {
		Log.d(LOG_TAG, "createOtherObject deal");
		return createDeal(context, jo);
	}

	/**
	 * Runs two lookups: up to 20 deals tied to the given person (all deals when the id is empty),
	 * then up to 50 deals of any person. Both use the same query, and the results are merged with
	 * the person's deals first and duplicates dropped by Id. Any failure yields null.
	 */
	private JSONArray searchDeals(Context context, JSONObject param) {
		JSONArray arrRes = null;

		try
		{
			Log.d(LOG_TAG, "searchDeals " + param.toString());

			if (param == null) return null;
			String query = param.optString("q");
			String id = param.optString("id");

			JSONArray arrPersona = getDeals(id, query,20);
			if (arrPersona != null) Log.hd(LOG_TAG, "searchDeals personArr:" + arrPersona.toString());
			JSONArray arrAll = getDeals("", query, 50);
			if (arrAll != null) Log.hd(LOG_TAG, "searchDeals allDealsArr:" + arrAll.toString());
			return  joinArrays(arrPersona, arrAll);
		}
		catch (Exception e) {
			Log.e(LOG_TAG, "searchDeals E: " + e.getMessage());
		}

		return  arrRes;
	}

	/**
	 * Appends to arrA every item of arrB whose Id is not already in arrA, then returns arrA
	 * itself, which is modified. Example: Ids [5, 7] and [7, 9] give [5, 7, 9]. When either side
	 * is null or empty the other is returned unchanged, so the result is null only when both are
	 * empty or null. Id values are strings, and getInt parses them as numbers.
	 */
	private JSONArray joinArrays(JSONArray arrA, JSONArray arrB) {
		JSONArray arrRes = null;

		try
		{
			boolean isA = (arrA != null && arrA.length() > 0);
			boolean isB = (arrB != null && arrB.length() > 0);
			if (isA && isB) {
				int[] arrIdA = new int[arrA.length()];
				for (int i = 0; i< arrA.length(); i++) {
					JSONObject joTmp = arrA.getJSONObject(i);
					arrIdA[i] = joTmp.getInt("Id");
				}

				for (int i = 0; i< arrB.length(); i++) {
					JSONObject joTmp = arrB.getJSONObject(i);
					if (!contain(arrIdA, joTmp.getInt("Id")))
						arrA.put(arrA.length(), joTmp);
				}
				return arrA;
			}
			else {
				if (isA)
					return arrA;
				return  arrB;
			}
		}
		catch (Exception e ) {
			Log.e(LOG_TAG, "joinArrays E: " + e.getMessage());
		}

		return arrRes;
	}

	private boolean contain(int[] arr, int val) {
		for(int i =0; i< arr.length; i++)
			if (arr[i] == val)
				return true;
		return false;
	}

	/**
	 * A query shorter than two characters lists deals (the person's own, or all) and the reply's
	 * data is a plain array. Otherwise deals/search matches the title, with an optional person
	 * filter, and each hit sits in data.items[].item. Example: query "ab", person "12", limit 20
	 * send "term:ab\nfields:title\nperson_id:12\nsort:add_time DESC\nlimit:20\n". Every deal is
	 * reshaped to {Id, Name, attributes.type "Deals"} so it matches the person search results.
	 */
	private JSONArray getDeals(String idPersona, String query, int limit) {
        JSONArray arrRes = null;
	    try {
		    Log.d(LOG_TAG, "getDeals id: " + idPersona);
		    String url, params = "";
		    boolean isCorrectAllDeals = false;

			if (TextUtils.isEmpty(query) || query.length() < 2) {
				if (TextUtils.isEmpty(idPersona))
					url = "deals";
				else
					url = "persons/" + idPersona + "/deals";
				isCorrectAllDeals = true;
			}
			else {
			    url = "deals/search";
				params = String.format("term:%s\nfields:title\n", query);
				if (!TextUtils.isEmpty(idPersona))
					params = String.format("%sperson_id:%s\n", params, idPersona);
			}

		    params += String.format("sort:add_time DESC\nlimit:%d\n", limit);
		    // Uses the inherited context field, since this method takes none as a parameter.
		    String[] resCRM = pipedriveCrmRequest( context, 1, url, params, null, true);

		    if ("200".equalsIgnoreCase(resCRM[0])) {
			    JSONObject joRes = new JSONObject(resCRM[1]);
			    if (joRes.getBoolean("success")) {
                    JSONArray jaDeals = null;
					if (isCorrectAllDeals)
					    jaDeals = joRes.getJSONArray("data");
					else
                        jaDeals = joRes.getJSONObject("data").getJSONArray("items");

                    if (jaDeals != null && jaDeals.length() > 0) {
                        arrRes = new JSONArray();
				    	JSONObject joDeals = null;
	                    for (int i = 0; i< jaDeals.length(); i++) {
		                    joDeals = jaDeals.getJSONObject(i);
	                    	if (!isCorrectAllDeals)
		                   		joDeals = joDeals.getJSONObject("item");

							JSONObject joContact = new JSONObject();
		                    joContact.put("Id", joDeals.getString("id"));
		                    joContact.put("Name", joDeals.getString("title"));
		                    joContact.put("attributes", new JSONObject().put("type", "Deals"));
		                    arrRes.put(arrRes.length(), joContact);
	                    }
                    }
			    }
		    }
	    }
	    catch (Exception e) {
		    Log.e(LOG_TAG, "searchDeals E: " + e.getMessage());
	    }

	    return  arrRes;
    }

	/**
	 * Reads form values stored under stageSpinner, currVCode, titleEdit and valueEdit; a missing
	 * entry becomes 0 for the stage and null for the others. The title is sent only when
	 * non-empty, and putting a null value or currency into a JSONObject leaves that key out of the
	 * request. Returns {id, name} only on a 201 reply with success true, otherwise null, with any
	 * Pipedrive "error" text copied to ErrorLog.
	 */
	private JSONObject createDeal(Context context, JSONObject dataJO) {
		JSONObject joRes = null;

		try {
			int stageId = 0;
			JSONObject jo = dataJO.optJSONObject("stageSpinner");
			stageId = jo != null ? jo.optInt("value", 0) : 0;
			String currency = null;
			jo = dataJO.optJSONObject("currVCode");
			currency = jo != null ? jo.optString("value", null) : null;
			String title = null;
			jo = dataJO.optJSONObject("titleEdit");
			title = jo != null ? jo.optString("value", null) : null;
			String value = null;
			jo = dataJO.optJSONObject("valueEdit");
			value = jo != null ? jo.optString("value", null) : null;

			JSONObject joNewDeal = new JSONObject();
			if (!TextUtils.isEmpty(title)) joNewDeal.put("title", title);
			joNewDeal.put("value", value);
			joNewDeal.put("currency", currency);
			joNewDeal.put("stage_id", stageId);

			String crmId = dataJO.optString("crmId");
			// crmId, when present, links the new deal to that person.
			if (!TextUtils.isEmpty(crmId))
				joNewDeal.put("person_id", crmId);

			Log.d(LOG_TAG, "createDeal");
			String[] resCRM = pipedriveCrmRequest( context, 3, "deals",
					"", joNewDeal, true);

			if ("201".equalsIgnoreCase(resCRM[0])) {
				JSONObject joResponse = new JSONObject(resCRM[1]);
				if (joResponse.getBoolean("success")) {
					JSONObject data = joResponse.getJSONObject("data");
					joRes = new JSONObject();
					joRes.put("id", "" + data.getInt("id"));
					joRes.put("name", data.getString("title"));
				}
			}
			else {
				JSONObject joError = new JSONObject(resCRM[1]);
				String errorText = joError.optString("error");
				if (!TextUtils.isEmpty(errorText))
					ErrorLog.set(Utils.strToInt(resCRM[0], 0), errorText, "");
			}
		}
		catch (Exception e) {
			Log.e(LOG_TAG, "crDeal E: " + e.getMessage());
		}

		return  joRes;
	}

	/**
	 * Builds an activity from the form JSON. dueDateText and dueTimeText hold epoch milliseconds,
	 * with -1 meaning unset, which is replaced by the current time. durationSpinner holds an index
	 * into Utils.getTimeArrEvry15min, and the string at that index is sent as the duration.
	 * Missing titleEdit, durationSpinner or statusCheckBox entries throw out to the caller; only
	 * the notes are optional.
	 */
	private boolean sendCallToPipedriveCrm(Context context,
										   ContactInfo contactInfo, JSONObject jo) throws Exception {

		Calendar cal = Calendar.getInstance();

		String typeDataSend = jo.optString("typeDataSend");

	long dueDate = jo.getJSONObject("dueDateText").optLong("value");
	if (dueDate == -1) dueDate = cal.getTimeInMillis();
	String title = jo.getJSONObject("titleEdit").getString("value");


	long dueTime = jo.getJSONObject("dueTimeText").optLong("value");
	if (dueTime == -1)  dueTime = cal.getTimeInMillis();
	int indexDuration = jo.getJSONObject("durationSpinner").getInt("value");
	String duration = (String) Utils.getTimeArrEvry15min().get(indexDuration);
	boolean doneBoolean = jo.getJSONObject("statusCheckBox").getBoolean("value");
	String done = doneBoolean ? "1" : "0";

		String description = "";
		Log.d(LOG_TAG, "sendCall2");
		try {
			description = jo.getJSONObject("notesEdit").getString("value");
		}
		catch (Exception e1) {
			Log.e(LOG_TAG, "sendCall2 E3: " + e1.getMessage());
		}

		long time = cal.getTimeInMillis();
		JSONObject joNote = new JSONObject();
		SimpleDateFormat sdfTime = new SimpleDateFormat("HH:mm");
		SimpleDateFormat sdfHour = new SimpleDateFormat("HH");
		SimpleDateFormat sdfMin = new SimpleDateFormat("mm");

		// Both due fields are converted to UTC text; the date comes from dueDate and the time from
		// dueTime.
		String timeU = convertDataPipeDrive(dueDate, dueTime)[1];
		String dateU = convertDataPipeDrive(dueDate, dueTime)[0];

		// Account type 1 links the activity to a person and 3 to a deal; for any other type the
		// activity is created without a link.
		if (contactInfo.accountType == 1)
			joNote.put("person_id", contactInfo.crmId);
		if (contactInfo.accountType == 3)
			joNote.put("deal_id", contactInfo.crmId);

			joNote.put("due_date", dateU);
			joNote.put("due_time", timeU);
			joNote.put("type", typeDataSend);
			joNote.put("subject", title);
			joNote.put("duration", duration);

		if (!TextUtils.isEmpty(description))
			joNote.put("note", description);

		joNote.put("done", done);

		Log.d(LOG_TAG, String.format("sendCall2 type: %s; id: %s", typeDataSend, contactInfo.crmId));
        // The callback name lets CallDetails tell task events from call events.
        String respCallbackName = "task".equals(typeDataSend) ? "cr_task" : "cr_add_call";

		boolean isActOK = false;
		int crmCallId = -1;
		String[] res = pipedriveCrmRequest(context, 3, "activities", "",
				joNote, true);
		if ("201".equalsIgnoreCase(res[0])) {
			JSONObject joRes = new JSONObject(res[1]);
		if (joRes.optBoolean("success")) {
					isActOK = true;
					// The event records 1 on success or -1 on failure, and the sent payload,
					// rather than the new activity's id.
					crmCallId = 1;
			}
		}

        CallDetails.event(contactInfo.callHistoryId, respCallbackName, crmCallId, contactInfo.crmId, joNote.toString());
		return isActOK;
	}

	/**
	 * Sends a finished call to Pipedrive as a "call" activity.
	 */
	private String sendCallToPipedriveCrm(Context context,
										  ContactInfo contactInfo) throws Exception {

		// The call's single timestamp supplies both the due date and the due time, each formatted
		// in UTC.
		long time = contactInfo.date;
		JSONObject joNote = new JSONObject();

		String[] res = null;

		try {
			SimpleDateFormat sdfDateU = new SimpleDateFormat("yyyy-MM-dd");
			SimpleDateFormat sdfTimeU = new SimpleDateFormat("HH:mm");
			sdfDateU.setTimeZone(TimeZone.getTimeZone("UTC"));
			sdfTimeU.setTimeZone(TimeZone.getTimeZone("UTC"));
			String dateU = sdfDateU.format(new Date(time));
			String timeU = sdfTimeU.format(new Date(time));
			dateU = dateU.replaceAll("[\\s]", "T");
			timeU = timeU.replaceAll("[\\s]", "T");
			String subject = getDataSendTitle(context, "Call", contactInfo);
			TimeZone tz = TimeZone.getTimeZone("UTC");
			SimpleDateFormat sdfDur = new SimpleDateFormat("HH:mm:ss");
			sdfDur.setTimeZone(tz);
			String durationU = sdfDur.format(new Date(contactInfo.duration * 1000L));

			if (contactInfo.accountType == 1)
				joNote.put("person_id", contactInfo.crmId);

			if (contactInfo.accountType == 3)
				joNote.put("deal_id", contactInfo.crmId);

			// When tmp holds a JSON array of objects with an id, the first one's id is sent as
			// deal_id and replaces any deal_id set from crmId; a value that does not parse is
			// logged and the call is sent without it.
			if (!TextUtils.isEmpty(contactInfo.tmp)) {
				try {
					Log.hd(LOG_TAG, "sendCall deals: " + contactInfo.tmp);
					JSONArray arrTmp = new JSONArray(contactInfo.tmp);
					if (arrTmp.length() > 0) {
						JSONObject joDeals = arrTmp.getJSONObject(0);
						joNote.put("deal_id", joDeals.getInt("id"));
					}
				}
				catch (Exception e) {
					Log.e(LOG_TAG, "sendCall set deals E: " + e.getMessage());
				}
			}

			// The "audio file added later" text is appended here; getDataAboutCallById passes the
			// same resource string to Utils.modifyDescription when the note is rewritten, so the
			// two must keep using the same string.
			String desc = Utils.changeDescription(contactInfo.description, " \n "+context.getString(R.string.audio_file_add_later));

			String durationArr[] = durationU.split(":");
			String hour = durationArr[1];
			String sec = durationArr[2];

			int duration = (int)contactInfo.duration;
			// Pipedrive gets the duration as "HH:MM" text from the call length in seconds; see
			// secToHH_MM.
			durationU = secToHH_MM(duration);

			joNote.put("note", desc);
			joNote.put("duration", durationU);
			joNote.put("subject", subject);
			joNote.put("type", "call");
			joNote.put("due_date", dateU);
			joNote.put("due_time", timeU);
			joNote.put("done", "1");

			Log.d(LOG_TAG, " sendCall id: " + contactInfo.crmId);
			res = pipedriveCrmRequest(context, 3, "activities", "",
					joNote, true);
			// On a 201 reply with success true the new activity id is both returned and recorded
			// in a cr_call event. Every other path falls through to a -1 event carrying the raw
			// reply body, or "" if no reply was received.
			if ("201".equalsIgnoreCase(res[0])) {
			JSONObject joRes = new JSONObject(res[1]);
			if (joRes.optBoolean("success")) {
					String idCrmCall = joRes.optJSONObject("data").getString("id");
                    CallDetails.event(contactInfo.callHistoryId, "cr_call",
                            1, contactInfo.crmId, idCrmCall);
                    return idCrmCall;
				}
			}
		}
		catch (Exception e) {
			Log.e("Pipedrive", "sendCall E: " + e.getMessage());
		}

        CallDetails.event(contactInfo.callHistoryId, "cr_call",
                -1, contactInfo.crmId, res != null ? res[1] : "");
        return "";
	}

	/**
	 * Turns seconds into "HH:MM" and drops the leftover seconds. Examples: 59 gives "00:00", 125
	 * gives "00:02" and 3725 gives 62 minutes, which is 1 hour and 2 minutes, so "01:02". Hours of
	 * 100 or more are printed with all their digits.
	 */
	private String secToHH_MM(int sec) {
		String res = "";
		if (sec < 60) {
			return "00:00";
		}


		int s = sec % 60;
		int m = sec / 60;

		if (m >= 60) {
			int h = m / 60;
			m = m % 60;

			if (h < 10) res += "0" + h;
			else res += h;

			res += ":";
			if (m < 10) res += "0" + m;
			else res += m;
			return res;
		}

		res += "00:";
		if (m < 10) res += "0" + m;
		else res += m;
		return res;
	}

	/**
	 * Fetches the activity and builds a minimal update body: person_id and deal_id are kept only
	 * when set, since optString returns "null" for a JSON null, and the note is rewritten with the
	 * new description. Returns null on a non-200 reply or when the reply has no "note" field,
	 * because getString then throws into the catch below.
	 */
	private JSONObject getDataAboutCallById(Context context, String crmId, String desc) throws Exception {

	    String url = "activities/" + crmId;
		Log.d(LOG_TAG, String.format("getDataAboutCallById: %s", crmId));
		JSONObject joNote = new JSONObject();

        String[] resCRM = pipedriveCrmRequest( context, 1, url, "", null, true);
        if ("200".equalsIgnoreCase(resCRM[0])) {
			JSONObject joRes = new JSONObject(resCRM[1]);
		try {
			if (joRes.optBoolean("success")) {
					JSONObject joNoteData = joRes.optJSONObject("data");
					String note = joNoteData.getString("note");

                    try {
                        String strTmp = joNoteData.optString("person_id");
                        if (!TextUtils.isEmpty(strTmp) && !"null".equals(strTmp))
					        joNote.put("person_id", strTmp);
                    } catch (Exception e) {
                        Log.e(LOG_TAG, "getDataAboutCallById person_id E:" + e.getMessage());
                    }



                    try {
                        String strTmp = joNoteData.getString("deal_id");
                        if (!TextUtils.isEmpty(strTmp) && !"null".equals(strTmp))
                            joNote.put("deal_id", strTmp);
                    }catch (Exception e) {
                        Log.e(LOG_TAG, "getDataAboutCallById deal_id E:" + e.getMessage());
                    }

					joNote.put("note", Utils.modifyDescription(note, context.getString(R.string.audio_file_add_later), desc));
					return joNote;
				}
			}
			catch (Exception e) {
				Log.e(LOG_TAG, "getDataAboutCallById E:" + e.getMessage());
			}
		}

		return null;
	}

	/**
	 * Sends the rebuilt body back to the same activities path. If getDataAboutCallById returned
	 * null, the request goes out with no JSON body, because pipedriveCrmRequest only attaches one
	 * when it is non-null. Success needs a 200 reply with success true.
	 */
	private boolean updateDataAboutCallById(Context context, String crmId, String desc) throws Exception {
		boolean isOK = false;
		JSONObject joNote = getDataAboutCallById(context, crmId, desc);

	    String url = "activities/" + crmId;
		Log.d(LOG_TAG, "updateDataAboutCallById");
		String[] res = pipedriveCrmRequest(context, 6, url, "",
				joNote, true);
		if ("200".equalsIgnoreCase(res[0])) {
			JSONObject joRes = new JSONObject(res[1]);
		if (joRes.optBoolean("success")) {
					isOK = true;
			}
		}
		return isOK;
	}

	/**
	 * Account type 0 creates a lead: it posts to leads, uses title for the name and
	 * organization_id for the company, and fills in "Call Tracker" as the company when none is
	 * given. This changes the caller's ContactInfo. Any other type creates a person with name,
	 * org_id and phone. Returns the {name, id} JSON as a string on success, "" on failure, and
	 * null when the organization search reply does not parse.
	 */
	private String createContactInPipedriveCrm(Context context,
											   ContactInfo contactInfo) throws Exception {

		String orgKey = "org_id";
		String nameKey = "name";
		String saveUrl = "persons";
		String respCallbackName = "cr_contact";
		String orgKeyCustom = "organization_id";
		String description = contactInfo.description;
		boolean isLead = false;

		if (contactInfo.accountType == 0) {
			if (TextUtils.isEmpty(contactInfo.company))
				contactInfo.company = "Call Tracker";
			saveUrl = "leads";
			nameKey = "title";
			respCallbackName = "cr_lead";
			orgKey = orgKeyCustom;
			isLead = true;
		}

		boolean isAdd;
		String customFieldKey = "";
		JSONObject joCreate = new JSONObject();

		// Resolves the company to an organization id: when the search reply has no items array a
		// new organization is created, otherwise an exact name match ignoring case is used or a
		// new one is created. The id is added only when it is not -1, so a failed lookup still
		// creates the contact without a company.
		if (!TextUtils.isEmpty(contactInfo.company)) {
	    	String[] resCRM = pipedriveCrmRequest(context, 1, "organizations/search",
		    		"term:" + contactInfo.company, null, true);
		    if ("200".equalsIgnoreCase(resCRM[0])) {
			    try {
				    JSONObject joRes = new JSONObject(resCRM[1]);
				    boolean errorRes = joRes.optBoolean("success");
				    if (errorRes)
					{
						JSONObject data = joRes.optJSONObject("data");
						JSONArray arr = null;
						if (data != null)
							arr = joRes.optJSONObject("data").optJSONArray("items");
						int id = -1;
					    if (arr == null) {
    					    Log.d(LOG_TAG, "createContactInCrm org = null " + contactInfo.company);
                            id = pipedriveCrmAddCompany(context, contactInfo.company);
					    } else {
					    	id = pipedriveCrmSerchOrAddCompany(context, contactInfo.company, arr);
					    }
					    if (id != -1)
						    joCreate.put(orgKey, id);
					}
				}
				catch (Exception e) {
					Log.e(LOG_TAG, "createContactInCrm E: " + e.getMessage());
					return null;
				}
			}
		}
		String name = (contactInfo.firstName + " " + contactInfo.lastName).trim();
		if (!TextUtils.isEmpty(name)) {
			joCreate.put(nameKey, name);
		}

		// Leads carry the description in their "note" field. Persons need the custom "Call Tracker
		// Notes" field, whose key is found or created by pipedriveSetCustomField, and that lookup
		// runs only when there is a description to store. An empty key leaves the description out.
		if (isLead) {
			customFieldKey = "note";
		}
		else
		{
			if (!TextUtils.isEmpty(description)) {
                customFieldKey = pipedriveSetCustomField(context);
			}
		}

		isAdd = !TextUtils.isEmpty(customFieldKey);

		if (!isLead && !TextUtils.isEmpty(contactInfo.number))
			joCreate.put("phone", contactInfo.number);

		// Leads get no phone field here, so the number is appended to the description instead:
		// "VIP" with "+100" becomes "VIP phone.+100", and an empty description gives "phone.+100"
		// after trimming.
		if (isLead) {
			if (isLead && !TextUtils.isEmpty(contactInfo.number))
				description = String.format("%s phone.%s", TextUtils.isEmpty(description) ? "" : description, contactInfo.number).trim();
		}

		if (!TextUtils.isEmpty(description) && isAdd) {
			if (!TextUtils.isEmpty(description))
			joCreate.put(customFieldKey,  description);
		}

		Log.d(LOG_TAG, "createContactInCrm");

		try {
		String[] resCRM = pipedriveCrmRequest(context, 3, saveUrl, "", joCreate, true);
		// A 201 reply with success true returns the new id and records the payload and id in the
		// event. On other codes the Pipedrive "error" text goes to ErrorLog with the numeric
		// status.
		if ("201".equalsIgnoreCase(resCRM[0])) {
			JSONObject jo = new JSONObject(resCRM[1]);
			boolean errorRes = jo.getBoolean("success");
			if (errorRes) {
				Log.d(LOG_TAG, "createContactInCrm ok");
				JSONObject joRes = new JSONObject();
				JSONObject data = jo.getJSONObject("data");

				joRes.put("name", (contactInfo.firstName + " " + contactInfo.lastName).trim());
				String crmId = data.getString("id");
				joRes.put("id", crmId);
                CallDetails.event(contactInfo.callHistoryId, respCallbackName, 1, joCreate.toString(), crmId);
				return joRes.toString();
			}
		}
		else
			{
				JSONObject joError = new JSONObject(resCRM[1]);
				String errorText = joError.optString("error");
					if (!TextUtils.isEmpty(errorText))
						ErrorLog.set(Integer.parseInt(resCRM[0]), errorText, "");
				}
		} catch (Exception e) {
			Log.d(LOG_TAG, "createContactInCrm E: " + e.getMessage());
		}

        // Every failure path ends here with a -1 event holding the payload that was sent.
        CallDetails.event(contactInfo.callHistoryId, respCallbackName, -1, joCreate.toString(), "");
        return "";
	}

	/**
	 * Each form value is read on its own, so a missing one is logged and left at 0 for the stage
	 * or null for the rest. Only account type 1 links the deal to a person. After a successful
	 * deal with non-empty notes, a note pinned to the deal is created, and the method returns
	 * {name, id} only if that also succeeds; a failed note falls through to the -1 event and ""
	 * even though the deal exists.
	 */
	private String createDealsInPipedriveCrm(Context context,
											 ContactInfo contactInfo, JSONObject dataJO) throws Exception {

		String typeDataSend = dataJO.optString("typeDataSend");

		int stageId = 0;

		try
		{
			stageId = dataJO.getJSONObject("stageSpinner").getInt("value");
		}
		catch (Exception e) {
			Log.e(LOG_TAG, "createDeals E4: " + e.getMessage());
		}

		String currency = null;
		try {
			currency = dataJO.getJSONObject("currVCode").getString("value");
		} catch (Exception e) {
			Log.e(LOG_TAG, "createDeals E5: " + e.getMessage());
		}

		String notes = null;
		try {
			notes = dataJO.getJSONObject("notesEdit").getString("value");
		} catch (Exception e) {
			Log.e(LOG_TAG, "createDeals E6: " + e.getMessage());
		}

		String title = null;
		try {
			title = dataJO.getJSONObject("titleEdit").getString("value");
		} catch (Exception e) {
			Log.e(LOG_TAG, "createDeals E7: " + e.getMessage());
		}

		String value = null;
		try {
			value = dataJO.getJSONObject("valueEdit").getString("value");
		} catch (Exception e) {
			Log.e(LOG_TAG, "createDeals E8: " + e.getMessage());
		}

		JSONObject joNewDeal = new JSONObject();
		if (!TextUtils.isEmpty(title)) joNewDeal.put("title", title);
		joNewDeal.put("value", value);
		joNewDeal.put("currency", currency);
		joNewDeal.put("stage_id", stageId);

		SimpleDateFormat correctUDTF = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		correctUDTF.setTimeZone(TimeZone.getTimeZone("UTC"));

		if (contactInfo.accountType == 1)
			joNewDeal.put("person_id", contactInfo.crmId);

		Log.d(LOG_TAG, "createDeals");
		String[] resCRM = pipedriveCrmRequest(context, 3, "deals",
				"", joNewDeal, true);

		if ("201".equalsIgnoreCase(resCRM[0])) {
			JSONObject jo = new JSONObject(resCRM[1]);
			boolean errorRes = jo.getBoolean("success");
			if (errorRes) {
				JSONObject joRes = new JSONObject();
				JSONObject joTmp = jo.getJSONObject("data");
				String crmId = joTmp.getString("id");
				joRes.put("name", contactInfo.lastName);
				joRes.put("id", crmId);

                CallDetails.event(contactInfo.callHistoryId, "cr_deal", 1, joNewDeal.toString(), crmId);

				if (TextUtils.isEmpty(notes))
					return joRes.toString();
				else {
					JSONObject joNotes = new JSONObject();
					joNotes.put("content", notes);
					joNotes.put("deal_id", crmId);
					joNotes.put("pinned_to_deal_flag", "1");

					Log.d(LOG_TAG, "createDeals add note");
					resCRM = pipedriveCrmRequest(context, 3, "notes",
							"", joNotes, true);
					if ("201".equalsIgnoreCase(resCRM[0])) {
						JSONObject joError = new JSONObject(resCRM[1]);
						errorRes = joError.getBoolean("success");

						if (errorRes) {
							return  joRes.toString();
						}
					}
				}
			}
		}

        CallDetails.event(contactInfo.callHistoryId, "cr_deal", -1, joNewDeal.toString(), "");
        return "";
	}

    /**
     * Exchanges the stored refresh token, read from CrmData's security key, for a new access
     * token, using form encoding and Basic client credentials. A 200 reply saves both new tokens
     * and returns the access token. A 400 reply saying the refresh token is invalid or expired
     * logs the user out, clears the saved account and sets the re-login error. Every other outcome
     * returns "".
     */
    private String pipedriveRefreshToken(Context context) {
	    String result = "";
	    RestClient rest = new RestClient("https://oauth.pipedrive.com/oauth/token");
		String apiToken = "YOUR_CLIENT_ID:YOUR_CLIENT_SECRET";
	    String authToken = Base64.encodeToString(apiToken.getBytes(),
			    Base64.NO_WRAP);
		rest.addHeader("Content-Type", "application/x-www-form-urlencoded");
	    rest.addHeader("Authorization", "Basic " + authToken);
	    rest.addParam("refresh_token", CrmData.getCrmSecurityKey());
		rest.addParam("grant_type", "refresh_token");

	    try {
		    rest.execute(2);
		    String resp = rest.getResponse();
		    int respCode = rest.getResponseCode();
		    Log.d(LOG_TAG, "pipedriveRefreshToken;  code: " + respCode);
		    if (respCode == 200 && !TextUtils.isEmpty(resp)) {
			    JSONObject jO = new JSONObject(resp);
			    CrmData.saveCrmAccountInfo("", "", jO.getString("access_token"), "", jO.getString("refresh_token"), true);
			    return jO.getString("access_token");
		    } else if (respCode == 400)
			{
				if (resp.contains("refresh token is invalid") || resp.contains("refresh token has expired"))
				{
					CrmData.setLogged(false);
					CrmData.saveCrmAccountInfo("", "", "", "", "", true);
					ErrorLog.set(respCode, "", context.getString(R.string.need_relogin),"");
				}
			}
	    } catch (Exception e) {
		    Log.e(LOG_TAG, "pipedriveRefreshToken E: " + e.getMessage());
	    }
	    return result;
    }


	/**
	 * Returns the id of the first search item whose name equals org ignoring case. If none
	 * matches, or the items cannot be read, a new organization is created, and -1 comes back when
	 * that creation fails or throws.
	 */
	private int pipedriveCrmSerchOrAddCompany(Context context, String org, JSONArray arr) {
		int id = -1;

		try
		{
			for(int i=0; i <arr.length(); i++) {
				JSONObject jo = arr.getJSONObject(i);
				JSONObject data = jo.optJSONObject("item");
				String nameTmp = data.optString("name");
				if (!TextUtils.isEmpty(nameTmp) && org.equalsIgnoreCase(nameTmp)) {
					id = data.optInt("id");
					Log.d(LOG_TAG, "serchOrAddCompanyToPipedriveCrm id: " + id);
					return id;
				}
			}
		}
		catch (Exception e) {
			id = -1;
		}

		try
		{
			id = pipedriveCrmAddCompany(context, org);
		}
		catch (Exception e) {
		}

		return  id;
	}

	/**
	 * Creates an organization with just a name and returns its id, or -1 unless the reply is a 201
	 * with success true and a data object.
	 */
	private int pipedriveCrmAddCompany(Context context, String companyName) throws Exception {
		String url = "organizations";

		JSONObject joCreate = new JSONObject();
		joCreate.put("name", companyName);

		int id = -1;
		Log.d(LOG_TAG, String.format("addCompany company: %s", companyName));
		String[] resCRM = pipedriveCrmRequest(context, 3, url, "", joCreate, true);

		if (resCRM == null) return id;

		if (!"201".equalsIgnoreCase(resCRM[0])) {
		}
		else
		{
			JSONObject jo = new JSONObject(resCRM[1]);
			boolean errorRes =  jo.optBoolean("success");
			if (!errorRes)
				return  id;

			JSONObject data = jo.optJSONObject("data");
			if (data == null)
				return id;

			id = data.optInt("id");
		}
		return id;
	}

	/**
	 * Looks for a person field named "Call Tracker Notes", scanning from the end of the list, and
	 * returns its key. If none exists, it creates one as a varchar field and returns the new key.
	 * Returns "" on any failure, which makes the caller leave the description out.
	 */
	private String pipedriveSetCustomField(Context context) {
		Log.d(LOG_TAG, "pipedriveSetCustomField");
		try
		{
			String[] resCRM = pipedriveCrmRequest(context, 1, "personFields", "", null, true);

			if (resCRM == null) return "";

			if (!"200".equalsIgnoreCase(resCRM[0])) {
				Log.e(LOG_TAG, "pipedriveSetCustomField FAIL code: " + resCRM[0]);
				return "";
			}
			else {

				JSONObject jo = new JSONObject(resCRM[1]);
				JSONArray arr = jo.optJSONArray("data");
				if (arr == null) return "";
				JSONObject data = null;

				String keyCustom = "";
				String name = "";
				boolean errorRes;

				for(int i = arr.length()-1; i > -1; i--) {
					data = (JSONObject)arr.get(i);
					if (data == null) return "";
					keyCustom = data.optString("key");
					name = data.optString("name");
					if (name.equalsIgnoreCase("Call Tracker Notes")) {
						Log.d(LOG_TAG, "pipedriveSetCustomField Seek key: " + keyCustom + " name : " + name);
						return  keyCustom;
					}
				}

				jo = new JSONObject();
				jo.put("name", "Call Tracker Notes");
				jo.put("field_type", "varchar");
				resCRM = pipedriveCrmRequest(context, 3, "personFields", "", jo, true);

				if (resCRM == null) return "";
				if (!"201".equalsIgnoreCase(resCRM[0])) {
					Log.e(LOG_TAG, "pipedriveSetCustomField CREATE FAIL code: " + resCRM[0]);
					return "";
				}
				else {
					jo = new JSONObject(resCRM[1]);
					errorRes = jo.getBoolean("success");
					if (errorRes) {
						data = jo.getJSONObject("data");
						name = data.optString("name");
						keyCustom = data.optString("key");
						Log.d(LOG_TAG, "pipedriveSetCustomField Create key: " + keyCustom + " name : " + name);
						return  keyCustom;
					}
				}
			}
		}
		catch (Exception e)
		{
			Log.e(LOG_TAG, "pipedriveSetCustomField E: " + e.getMessage());
		}
		return "";
	}

	/**
	 * Returns the person's newest deals, limited when limit is above 0, as {id, name} objects with
	 * a numeric id and lowercase keys, unlike the Id/Name shape of getDeals. Returns null when the
	 * id is empty, nothing is found or a request fails.
	 */
	private JSONArray getDealsByPerson(Context context, String idPersona, int limit) {
		Log.d(LOG_TAG, "getDealsByPerson id: " + idPersona);

		if (TextUtils.isEmpty(idPersona)) return null;
		String url = "persons/" + idPersona + "/deals";
		String params = "";

		if (limit > 0)
			params = "sort:add_time DESC\nlimit:" + limit;
		else
			params = "sort:add_time DESC\n";

		try
		{
			String[] resCRM = pipedriveCrmRequest(context, 1, url, params, null, true);

			if ("200".equals(resCRM[0]))
			{
				JSONObject joRes = new JSONObject(resCRM[1]);
				if (joRes.getBoolean("success"))
				{
					JSONArray jaDeals = joRes.optJSONArray("data");
					if (jaDeals != null && jaDeals.length() > 0)
					{
						JSONArray arrRes = new JSONArray();
						JSONObject joDeals = null;
						for (int i = 0; i< jaDeals.length(); i++) {
							joDeals = jaDeals.getJSONObject(i);
							JSONObject joContact = new JSONObject();
							joContact.put("id", joDeals.getInt("id"));
							joContact.put("name", joDeals.getString("title"));
							arrRes.put(arrRes.length(), joContact);
						}
						return  arrRes;
					}
				}
			}
		}
		catch (Exception e) {
			Log.e(LOG_TAG, "getDealsByPerson E: " + e.getMessage());
		}

		return  null;
	}

	/**
	 * Searches persons and then deals for the term; shorter than two characters shows a toast and
	 * returns null. A person row takes its name and first phone, and a deal row is named
	 * "title[person_name]" with an empty phone. Each person hit costs one more request to attach
	 * its newest deal. Returns null rather than an empty array when nothing matched.
	 */
	private JSONArray getContactFromPipedriveCrmByNameAndPhone(Context context, String subStrName) throws Exception {
		JSONArray arrPerson = null;
		String url = "";
		String params = "";

		Log.d(LOG_TAG, "getContactByNameAndPhone q: " + subStrName);

		if (TextUtils.isEmpty(subStrName)) {
			return  null;
		}

		if (subStrName.trim().length() < 2) {
			showToastMessage(context, context.getString(R.string.min_lenght_search));
			return  null;

		}
		arrPerson = new JSONArray();
		String[] arrtyps = {"Persons", "Deals"};
		String phone = "";
		String name = "";

		for (int t = 0; t < arrtyps.length; t++) {
			String typeSearch = arrtyps[t].equalsIgnoreCase("Persons") ? "persons" : "deals";
			url = typeSearch + "/search";
			params = "term:" + subStrName;

			String[] resCRM = pipedriveCrmRequest(context, 1, url, params, null, true);

			if ("200".equalsIgnoreCase(resCRM[0])) {
				JSONObject joRes = new JSONObject(resCRM[1]);
				boolean errorRes = joRes.optBoolean("success");
				if (errorRes) {
					JSONObject data = joRes.optJSONObject("data");
					if (data != null) {
						JSONArray arr = data.optJSONArray("items");
						if (arr != null) {
							JSONObject jo = null;
							for (int i = 0; i < arr.length(); i++) {
								try {
									jo = arr.getJSONObject(i);
									jo = jo.getJSONObject("item");
									JSONObject joPerson = new JSONObject();
									try {
										if ("persons".equals(typeSearch))
											name = jo.getString("name");
										else
											name = jo.getString("title") + "[" + jo.getString("person_name") + "]";
									} catch (Exception e1) {
										Log.e(LOG_TAG, "getContactByNameAndPhone name E: " + e1.getMessage());
										name = "";
									}

									try {
										JSONArray jaTmp = null;
										if ("persons".equals(typeSearch)) {
											jaTmp = jo.optJSONArray("phones");
											if (jaTmp != null && jaTmp.length() > 0)
												phone = jaTmp.getString(0);
											else
												phone = "";
										}
										else
											phone = "";
									} catch (Exception e1) {
										Log.e(LOG_TAG, "getContactByNameAndPhone phone E: " + e1.getMessage());
										phone = "";
									}

									joPerson.put("Name", name);
									joPerson.put("Id", "" + jo.optString("id"));
									joPerson.put("Phone", phone);
									joPerson.put("attributes", new JSONObject().put("type", arrtyps[t]));

									// Only the person pass (t == 0) attaches deals; deal rows
									// carry none.
									if (t == 0) {
                                        JSONArray arrDeals = getDealsByPerson(context, jo.optString("id"), 1);
                                        if (arrDeals != null)
                                            joPerson.put(DEALS, arrDeals);
                                    }
									arrPerson.put(arrPerson.length(), joPerson);
								} catch (Exception e) {
									Log.e(LOG_TAG, "getContactByNameAndPhone E: " + e.getMessage());
								}
							}

							// Reached on each pass with an items array, but once
							// getPipelinesAndStages has saved today's date the later pass skips
							// the download.
							if (!isTodayLoadStages(context)) getPipelinesAndStages(context);
						}
					}

				}
			} else {
				// On a non-200 reply the body is parsed for Pipedrive's "error" text; a body that
				// is not JSON throws out of the method.
				Log.he(LOG_TAG, "getContactByNameAndPhone get Error");
				JSONObject joError = new JSONObject(resCRM[1]);
				String errorText = joError.optString("error");
				if (!TextUtils.isEmpty(errorText))
					ErrorLog.set(Integer.parseInt(resCRM[0]), errorText, "");
			}
		}

		return arrPerson.length() > 0 ? arrPerson : null;
	}

	/**
	 * Downloads every pipeline and then the stages of each one, dropping pipelines whose stage
	 * request yields nothing. The list is sorted by order_nr and saved with today's date. When
	 * nothing is collected, neither key is written, so the next search tries again.
	 */
	private void getPipelinesAndStages(Context context) {
		try
		{
			Log.d(LOG_TAG, "getPipelinesAndStages");
			String[] resCRM = pipedriveCrmRequest(context, 1, "pipelines", "", null, true);
			if (resCRM != null && "200".equals(resCRM[0])) {
				JSONObject joRes = new JSONObject(resCRM[1]);
				if (joRes.optBoolean("success", false))
				{
					JSONArray arrTmp = joRes.getJSONArray("data");
					if (arrTmp.length() > 0)
					{
						JSONObject joTmp = null;
						JSONArray arrStages = null;
						JSONArray arrRes = new JSONArray();
						for(int i = 0; i < arrTmp.length(); i++)
						{
							joTmp = arrTmp.getJSONObject(i);
							int id = joTmp.getInt("id");
							arrStages = getStagesByPipeline(id);
							if (arrStages != null)
							{
								JSONObject joRow = new JSONObject();
								joRow.put("id", id);
								joRow.put("name", joTmp.getString("name"));
								joRow.put("order", joTmp.optInt("order_nr", 0));
								joRow.put("stages", arrStages);
								arrRes.put(arrRes.length(), joRow);
							}
						}

						if (arrRes.length() > 0)
						{
							if (arrRes.length() > 1)
								arrRes = sortArrByAttr(arrRes, "order");
							String resStr = arrRes.toString();
							Prefs.getPrefsPtr().savePrefsByKey(PREF_DEAL_STAGES, resStr);
							Prefs.getPrefsPtr().savePrefsByKey(PREF_TODAY_GET_STAGES, Utils.getTodayYYYYMMDD());
							Log.d(LOG_TAG, "getPipelinesAndStages res: " + resStr);
						}
					}
				}
			}
		}
		catch (Exception e) {
			Log.e(LOG_TAG, "getPipelinesAndStages E: " + e.getMessage());
		}
	}

	/**
	 * Fetches stages filtered by pipeline id and returns {id, name, order} rows sorted by order,
	 * or null when there are none or the request fails.
	 */
	private JSONArray getStagesByPipeline(int idPipeline) {
		JSONArray arrRes = null;

		try
		{
			Log.d(LOG_TAG, "getStagesByPipeline " + idPipeline);
			String params = String.format("pipeline_id:%d\n", idPipeline);
			String[] resCRM = pipedriveCrmRequest(context, 1, "stages", params, null, true);

			if (resCRM != null && "200".equals(resCRM[0]))
			{
				JSONObject joRes = new JSONObject(resCRM[1]);
				if (joRes.optBoolean("success", false))
				{
					JSONArray arrTmp = joRes.getJSONArray("data");
					if (arrTmp.length() > 0)
					{
						JSONObject joTmp = null;
						JSONObject joRow = null;
						arrRes = new JSONArray();
						for(int i = 0; i < arrTmp.length(); i++)
						{
							joTmp = arrTmp.getJSONObject(i);
							joRow = new JSONObject();
							joRow.put("id", joTmp.getInt("id"));
							joRow.put("name", joTmp.getString("name"));
							joRow.put("order", joTmp.optInt("order_nr", 0));
							arrRes.put(arrRes.length(), joRow);
						}

						if (arrRes.length() > 0)
						{
							if (arrRes.length() > 1)
								arrRes = sortArrByAttr(arrRes, "order");
							Log.hd(LOG_TAG, "getStagesByPipeline res: " + arrRes.toString());
							return  arrRes;
						}
					}
				}
			}
		}
		catch (Exception e) {
			Log.e(LOG_TAG, "getStagesByPipeline E: " + e.getMessage());
		}
		return  null;
	}

	/**
	 * Sorts by repeatedly moving the smallest remaining element from a copy into the result, which
	 * is quadratic but fine for short lists. Example: orders [3, 1, 2] take index 1 (1), then
	 * index 1 of [3, 2] (2), then 3, giving [1, 2, 3]. Because the first minimum is taken, equal
	 * values keep their order. The input is returned unchanged on error.
	 */
	private JSONArray sortArrByAttr(JSONArray arr, String attr) {
		if (arr != null && arr.length() > 0) {
			try
			{
				JSONArray arrTmp = new JSONArray(arr.toString());
				JSONArray arrRes = new JSONArray();
				while (arrTmp.length() > 0) {
					int min = getMinValOfArr(arrTmp, attr);
					arrRes.put(arrRes.length(), arrTmp.getJSONObject(min));
					arrTmp.remove(min);
				}

				if (arrRes.length() > 0)
					return arrRes;
			}
			catch (Exception e)
			{
				Log.e(LOG_TAG, "sortArrByAttr E: " + e.getMessage());
			}
		}
		return arr;
	}

	/**
	 * Returns the index of the first element with the smallest attr value; a missing attribute
	 * counts as 0, and an empty array gives 0.
	 */
	private int getMinValOfArr(JSONArray arr, String attr) {
		int index = 0;
		try
		{
			JSONObject jo = null;
			int val = 0;
			int min = 0;
			for(int i = 0; i < arr.length(); i++)
			{
				jo = arr.getJSONObject(i);
				val = jo.optInt(attr, 0);
				if (i == 0)
					min = val;
				else
					if (val < min)
					{
						min = val;
						index = i;
					}
			}
		}
		catch (Exception e)
		{
			Log.e(LOG_TAG, "getMinValOfArr E: " + e.getMessage());
		}
		return  index;
	}

	/**
	 * True while the day stored under the stages key does not count as a new day for
	 * Utils.isNextDay.
	 */
	private boolean isTodayLoadStages(Context context) {
		return !Utils.isNextDay(context, PREF_TODAY_GET_STAGES);
	}

	/**
	 * Looks up each id as a person. A person is added only if its "phone" array exists and has at
	 * least one entry, since reading it or its first value otherwise throws into the inner catch
	 * and skips that person. The first phone value is used, and the newest deal is attached.
	 * Returns null when no person was built.
	 */
	private JSONArray getContactFromPipedriveCrmById(Context context, JSONArray arrIds) throws JSONException {
		String url = "";

		JSONArray arrPerson = new JSONArray();
		int cId = arrIds.length();

		if (cId != 0) {
			for (int i = 0; i < cId; i++) {
				// Reading "Id" sits outside the per-id try, so an entry without it throws
				// JSONException out of the whole lookup.
				String id = arrIds.getJSONObject(i).getString("Id");
					url = "persons/" + id;
				try
				{
				Log.d(LOG_TAG, "getContactFromCrmById " + id);
				String[] resCRM = pipedriveCrmRequest(context, 1, url, "", null, true);

				if ("200".equalsIgnoreCase(resCRM[0]))
					{
					JSONObject joRes = new JSONObject(resCRM[1]);
					boolean errorRes = joRes.optBoolean("success");
						if (errorRes)
					{
							JSONObject jo = joRes.getJSONObject("data");

				try
				{
						JSONObject joPerson = new JSONObject();
							String name = "";
							try {
						    	name = jo.getString("name");
						}
						catch (Exception e3) {
							Log.e(LOG_TAG, "getContactFromCrmById name E: " + e3.getMessage());
						}

                        JSONArray arrPhones = jo.getJSONArray("phone");

                        if (arrPhones.length() > 0) {
                            for (int ii = 0; ii < arrPhones.length(); ii++) {
                            	JSONObject joPhone = arrPhones.getJSONObject(ii);
                            	String phoneNum = joPhone.getString("value");
                            }
                        }
                        String phone = arrPhones.getJSONObject(0).getString("value");
                        joPerson.put("Name", name);
                        joPerson.put("Id", "" + jo.optString("id"));
                        joPerson.put("Phone", phone);
					        joPerson.put("attributes", new JSONObject().put("type", "Persons"));
                        JSONArray arrDeals = getDealsByPerson(context, jo.optString("id"), 1);
                        if (arrDeals != null)
					    joPerson.put(DEALS, arrDeals);
                        arrPerson.put(arrPerson.length(), joPerson);
                    }
						catch (Exception e1) {
							Log.e(LOG_TAG, "getContactFromCrmById E1: " + e1.getMessage());
                }
						try
						{
							// Refreshes the cached pipelines and stages once a day after a
							// successful person lookup, so the deal form has stages to show.
							if (!isTodayLoadStages(context)) getPipelinesAndStages(context);
					}
					catch (Exception e2) {
						Log.e(LOG_TAG, "getContactFromCrmById E: " + e2.getMessage());
						}
					}
					}
				}
				catch (Exception e) {
					Log.e(LOG_TAG, "getContactFromCrmById E: " + e.getMessage());
				}
			}
        }

		if (arrPerson.length() > 0)
			return arrPerson;
		return  null;
	}

	/**
	 * An optional term filters the currencies. On a 200 reply the raw body is cached in Prefs
	 * under the currency key and parsed by getCurrency, which fills the currency name and code
	 * lists used by the deal form.
	 */
	public List<String> pipedriveGetCurrency(Context context, String term) {
		String params = "";

		if (!TextUtils.isEmpty(term)) params = "term:" + term;

		Log.d(LOG_TAG, "getCurrency");
		String[] resCrmRequest = new String[0];
		try {
			resCrmRequest = pipedriveCrmRequest(context, 1, "currencies", params, null, true);
		} catch (Exception e) {
			Log.e(LOG_TAG, "getCurrency E1: " + e.getMessage());
		}

		if (resCrmRequest == null) return null;

		if (!"200".equalsIgnoreCase(resCrmRequest[0])) {
			return null;
		}
		try {
			JSONObject jo = new JSONObject(resCrmRequest[1]);
			Prefs.getPrefsPtr().savePrefsByKey(CURRENCY_LIST, resCrmRequest[1]);
			getCurrency(jo);
		} catch (JSONException e) {
			Log.e(LOG_TAG, "getCurrency E: " + e.getMessage());
		}

		return null;
	}

	/**
	 * Replaces both lists with new empty lists before parsing, so after any call they are non-null
	 * and controlSpinnerCategory shows the row even if parsing left them empty. Names and codes
	 * are added in reply order, keeping the two lists parallel.
	 */
	private List<String> getCurrency(JSONObject joRes) throws JSONException {

		String currency = "";
		String code = "";
		currenciesList = new ArrayList<String>();
		currenciesCodeList = new ArrayList<String>();

		try {
			if (joRes.getBoolean("success")) {
				JSONArray data = joRes.getJSONArray("data");
				if (data != null) {
					JSONObject joTmp = null;
					for (int i = 0; i < data.length(); i++) {
						joTmp = (JSONObject) data.get(i);
						if (joTmp == null) return null;
						currency = joTmp.optString("name");
						code = joTmp.optString("code");
						currenciesList.add(currency);
						currenciesCodeList.add(code);
					}

					return currenciesList;
				}
			}
		} catch (Exception e) {
			Log.e(LOG_TAG, "getCurrency E: " + e.getMessage());
		}
		return  null;
	}

	/**
	 * The deal form has its own layout; "call" and "task" share the task layout.
	 */
	@Override
	public int getInflateResourceId(String type) {
		if (type.equals("deal"))
			return R.layout.activity_edit_deal_pipedrive;
		return R.layout.activity_edit_task_pipedrive;
	}

	/**
	 * For a Spinner tagged "btn" (matched ignoring case), each new selection's position is written
	 * to the config item stored under the view's tag.
	 */
	@Override
	public void configureView(View view) {
		super.configureView(view);

		String tag = (String) view.getTag();
		if (TextUtils.isEmpty(tag)) return;

		switch (tag.toLowerCase()) {
			case "btn":
				if (view instanceof Spinner) {
					final JSONObject jo = getItemConfigureJson(tag);
					Spinner spinner = ((Spinner) view);
					spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
						@Override
						public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
							try {
								jo.put("value", i);
							} catch (Exception e) {
								Log.e("Pipedrive","onItemSelected E44: " + e.getMessage());
							}
						}

						@Override
						public void onNothingSelected(AdapterView<?> adapterView) {

						}
					});
				}
				break;
		}
	}

	/**
	 * Copies the form into the config values and returns false to keep the form open when the
	 * title is empty. Title and notes are stored for every type. Tasks and calls also store the
	 * duration position, the done state and a copy of the due date under viewDateText. Deals store
	 * the value, the currency position, the stage id mapped through stagesJA, and the currency
	 * name and code through the parallel lists.
	 */
	@Override
	public boolean saveDataToJson() {
		View aV = mainParentView;
		String tag = (String)aV.getTag();

		Log.d(LOG_TAG, "saveDataToJson typeDataSend: " + typeDataSend);

		EditText etTmpT = (EditText)aV.findViewById(R.id.title_edit);
		EditText etTmpDsc = (EditText)aV.findViewById(R.id.note_edit);

		setValue(etTmpT.getTag().toString(), etTmpT.getText().toString());
		setValue(etTmpDsc.getTag().toString(), etTmpDsc.getText().toString());

		if (!"deal".equalsIgnoreCase(typeDataSend))
		{
			Spinner spTmpD = (Spinner)aV.findViewById(R.id.duration_spinner);
			CheckBox chTmpC = (CheckBox)aV.findViewById(R.id.status_checkbox);

			if (TextUtils.isEmpty(etTmpT.getText().toString())) {
				Toast.makeText(context, String.format(context.getString(R.string.field_required), context.getString(R.string.title)), Toast.LENGTH_LONG).show();
				etTmpT.setFocusableInTouchMode(true);
				etTmpT.requestFocus();
				return false;
			}

			boolean check = chTmpC.isChecked();

        setValue(spTmpD.getTag().toString(), spTmpD.getSelectedItemPosition());
        setValue(chTmpC.getTag().toString(), chTmpC.isChecked());
        setValue("viewDateText", getItemConfigureJson("dueDateText").optLong("value"));
		}
		else {
			EditText etTmpValue = (EditText) aV.findViewById(R.id.value_edit);
			Spinner spTmpCur = (Spinner) aV.findViewById(R.id.currency_spinner);
			Spinner spTmpStage = (Spinner) aV.findViewById(R.id.stage_spinner);

			setValue(etTmpValue.getTag().toString(), etTmpValue.getText().toString());
			setValue(spTmpCur.getTag().toString(), spTmpCur.getSelectedItemPosition());

			// The stage spinner's config value holds a Pipedrive stage id, not a position, which
			// is how controlPipelineSpinner reads it back; if the lookup fails, the stored value
			// is left as it was.
			int indexStage = spTmpStage.getSelectedItemPosition();
			int stageId = -1;

			try {
				JSONObject joStage = stagesJA.getJSONObject(indexStage);
				stageId = joStage.getInt("id");
				Log.he(LOG_TAG, "saveDataToJson stage id: " + stageId);
				setValue(spTmpStage.getTag().toString(), stageId);
			} catch (Exception e) {
				Log.e(LOG_TAG, "saveDataToJson stage E: " + e.getMessage());
			}

			try {
				String currencyCode = currenciesCodeList.get(spTmpCur.getSelectedItemPosition());
				String currencyText = currenciesList.get(spTmpCur.getSelectedItemPosition());
				setValue("currVText", currencyText);
				setValue("currVCode", currencyCode);
				// The chosen code also becomes the default currency, so the next deal form
				// preselects it.
				if (!TextUtils.isEmpty(currencyCode))
					Prefs.getPrefsPtr().savePrefsByKey(Pipedrive.PREF_DEFAULT_CURRENCY, currencyCode);
			} catch (Exception e) {
				Log.e(LOG_TAG, "saveDataToJson E: " + e.getMessage());
			}
		}

		// This final title check is the one that applies to deals, whose branch above does not
		// test the title.
		if (!TextUtils.isEmpty(etTmpT.getText())) {
			return true;
		}else {
			Toast.makeText(context, context.getString(R.string.error_field_required), Toast.LENGTH_LONG).show();
			etTmpT.setFocusableInTouchMode(true);
			etTmpT.requestFocus();
			etTmpT.setError(context.getString(R.string.error_field_required));
			return false;
		}
	}

	/**
	 * For tasks and calls it fills the duration spinner from the 15-minute list, restores the
	 * saved position and replaces an unset (-1) due date or time with the current time. For deals
	 * it builds the pipeline and stage spinners from the cached stages, then loads currencies from
	 * the Prefs cache or, if absent, in the background.
	 */
	@Override
	public void afterConfigureInflateView() {
		View aV = mainParentView;

		if (!"deal".equalsIgnoreCase(typeDataSend)) {
			ArrayAdapter<String> adapter = new ArrayAdapter<String>(context,
					R.layout.spinner_row_ex2,
					R.id.spinner_srm_name, Utils.getTimeArrEvry15min());
			((Spinner)mainParentView.findViewById(R.id.duration_spinner)).setAdapter(adapter);

			JSONObject joDH = getItemConfigureJson(((Spinner)mainParentView.findViewById(R.id.duration_spinner)).getTag().toString());
			int index = joDH.optInt("value", -1);
			if (index > -1) ((Spinner)mainParentView.findViewById(R.id.duration_spinner)).setSelection(index);

			long curDate = Calendar.getInstance().getTimeInMillis();

			TextView textView_dueDateText = (TextView)mainParentView.findViewById(R.id.due_date_text);
			TextView textView_dueTimeText = (TextView)mainParentView.findViewById(R.id.due_time_text);

			String txTag =  textView_dueDateText.getTag().toString();
			String tTag =  textView_dueTimeText.getTag().toString();

			try
			{
				JSONObject joTmp = getItemConfigureJson(txTag);
				long tmp = joTmp.getLong("value");
				if (tmp == -1)
					setValue(txTag, curDate);
			}
			catch (JSONException e)
			{
				Log.e(LOG_TAG, "afterConfigureInflateView DT E: " + e.getMessage());
			}
			try {
				JSONObject joTmp = getItemConfigureJson(tTag);
				long tmp2 = joTmp.getLong("value");
				if (tmp2 == -1)
					setValue(tTag, curDate);
			}
			catch (JSONException e1) {
				Log.e(LOG_TAG, "afterConfigureInflateView DT2 E: " + e1.getMessage());
			}
		}
		else {
			controlPipelineSpinner();
			View v = mainParentView;
			Spinner spinner = (Spinner) v.findViewById(R.id.currency_spinner);
			String stageListStr = Prefs.getPrefsPtr().getPrefsByKey(CURRENCY_LIST);
			Log.d(LOG_TAG, "afterConfigureInflateView curr: " + Utils.subStr(stageListStr, 100, true));
			// With no cached currencies the list is fetched off the main thread and the spinner is
			// filled in onPostExecute; otherwise the cache is parsed and applied at once.
			if (TextUtils.isEmpty(stageListStr)) {
				new PipedriveAsyncTask(context, spinner).execute();
			}
			else {
				try {
					JSONObject jo = new JSONObject(stageListStr);
					getCurrency(jo);
				} catch (JSONException e) {
					Log.e("Pipedrive","afterConfigureInflateView E: " + e.getMessage());
				}
				controlSpinnerCategory(spinner);
			}
		}
	}

	/**
	 * Reads the saved stage id, flattens the cached pipelines into allStagesJA and selects the
	 * pipeline that contains that stage, or the first one, before filling the stage spinner.
	 * Without cached stages it returns and leaves both spinners empty.
	 */
	private void controlPipelineSpinner() {
		Spinner spStage = (Spinner)mainParentView.findViewById(R.id.stage_spinner);
		Spinner spinnerPipeline = (Spinner)mainParentView.findViewById(R.id.pipeline_spinner);

		try
		{
			String key = spStage.getTag().toString();
			JSONObject joSP = getItemConfigureJson(key);
			Log.he(LOG_TAG, String.format("controlPipelineSpinner jo: %s", joSP));
			int selectedStageId = joSP.optInt("value", -1);
			boolean isStageId = selectedStageId != -1;

			String prefsStages = Prefs.getPrefsPtr().getPrefsByKey(PREF_DEAL_STAGES);
			if (TextUtils.isEmpty(prefsStages)) return;

			JSONArray jaTmp = new JSONArray(prefsStages);

            int indexSelectedPipeline = 0;
			allStagesJA = new JSONArray();
			String[] strPipeline = new String[jaTmp.length()];

			for(int i = 0; i < jaTmp.length(); i++)
			{
				JSONObject joTmp = jaTmp.getJSONObject(i);
				strPipeline[i] = joTmp.getString("name");

				JSONArray jaStages = joTmp.getJSONArray("stages");
				for(int i2 = 0; i2 < jaStages.length(); i2++)
				{
					JSONObject joStage = jaStages.getJSONObject(i2);
					JSONObject joRow = new JSONObject();

					// plId is the loop index i, which is also the pipeline's spinner position
					// because strPipeline is filled in the same order; stage filtering therefore
					// works with positions, not Pipedrive ids.
					joRow.put("plId", i);
					joRow.put("id", joStage.getInt("id"));
					joRow.put("name", joStage.getString("name"));

					allStagesJA.put(allStagesJA.length(), joRow);

					if (isStageId && selectedStageId == joStage.getInt("id"))
					    indexSelectedPipeline = i;
				}
			}

			ArrayAdapter<String> adapterPipeline = new ArrayAdapter<String>( context,
					R.layout.spinner_row_ex2,
					R.id.spinner_srm_name, strPipeline);
			spinnerPipeline.setAdapter(adapterPipeline);

			if (indexSelectedPipeline > -1) {
				spinnerPipeline.setSelection(indexSelectedPipeline);
				fillStageSpinner(indexSelectedPipeline, selectedStageId);
			}
			else fillStageSpinner(0, selectedStageId);

			// With several pipelines, the pipeline listener is attached after a 200 ms background
			// wait, so the setSelection above is not passed on to spPipelineListener, which would
			// refill the stages with no stage preselected. With one pipeline the choice cannot
			// change and no listener is needed.
			if (jaTmp.length() > 1) {
				new PipedriveAsyncTask(context, spinnerPipeline, 200).execute();
			}
		}
		catch (Exception e)
		{
			Log.e(LOG_TAG, "controlPipelineSpinner E: " + e.getMessage());
		}
	}

	/**
	 * Keeps the stages whose plId equals the given pipeline position, in the same order as the
	 * spinner entries, and preselects the one with the given id, or the first. Example: plIds [0,
	 * 0, 1, 1] with ids [10, 11, 20, 21], pipeline 1 and stage 21 give stagesJA [20, 21] and
	 * selection 1. When no stage matches, the stage row is hidden.
	 */
	private void fillStageSpinner(int idPipeline, int selectedIdStage) {
		Log.he(LOG_TAG, String.format("fillStageSpinner pipelineId: %d stageId:%d",  idPipeline, selectedIdStage));
		Spinner spinnerStage = (Spinner)mainParentView.findViewById(R.id.stage_spinner);

		try
		{
			int indexSelectedStage = 0;
			stagesJA = new JSONArray();
			String[] strStages = new String[allStagesJA.length()];

			for(int i = 0; i < allStagesJA.length(); i++)
			{
				JSONObject jo = allStagesJA.getJSONObject(i);
				int pipelineId = jo.getInt("plId");
				if (pipelineId == idPipeline)
				{
					// strStages is sized for all stages but filled from the front, and the filled
					// part is cut off with copyOfRange below.
					strStages[stagesJA.length()] = jo.getString("name");
					if (jo.getInt("id") == selectedIdStage)
					    indexSelectedStage = stagesJA.length();
					stagesJA.put(stagesJA.length(), jo);
				}
			}

			if (stagesJA.length() > 0) {
				String[] strResStages = Arrays.copyOfRange(strStages, 0, stagesJA.length());
				ArrayAdapter<String> adapterStage = new ArrayAdapter<String>(context,
						R.layout.spinner_row_ex2,
						R.id.spinner_srm_name, strResStages);
				spinnerStage.setAdapter(adapterStage);
				if (indexSelectedStage > -1)
                    spinnerStage.setSelection(indexSelectedStage);
            }
			else
				((View)mainParentView.findViewById(R.id.ll_stage)).setVisibility(View.GONE);
		}
		catch (Exception e) {
			Log.e(LOG_TAG, "fillStageSpinner E: " + e.getMessage());
		}
	}

	/**
	 * A pipeline change refills the stages with stage id 0, which matches no stage, so the first
	 * stage of the new pipeline is selected.
	 */
	AdapterView.OnItemSelectedListener spPipelineListener = new AdapterView.OnItemSelectedListener() {
		@Override
		public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
			try {
				fillStageSpinner(position, 0);
		}
			catch (Exception e) {
				Log.e(LOG_TAG, "onItemSelected spPipeline E4: " + e.getMessage());
			}
		}

		@Override
		public void onNothingSelected(AdapterView<?> parent) {

		}
	};

	/**
	 * When currencies are loaded it shows the currency row, fills the spinner and restores the
	 * saved position. Position 0 counts as no choice and is replaced by the position of the
	 * default currency code when that code is in the list. Example: a saved 0 with "EUR" at index
	 * 4 selects 4. With no list loaded the row is hidden.
	 */
	private void controlSpinnerCategory(Spinner spinner) {

		Log.d(LOG_TAG, "controlSpinnerCategory");

		if (currenciesList != null) {
			((LinearLayout) mainParentView.findViewById(R.id.st_lay)).setVisibility(View.VISIBLE);
			JSONObject joSP = getItemConfigureJson(spinner.getTag().toString());
			Log.he(LOG_TAG, "controlSpinnerCategory jo: " + joSP.toString());
			ArrayAdapter<String> adapterSpinner = new ArrayAdapter<String>(context,
					R.layout.spinner_row_ex2,
					R.id.spinner_srm_name, currenciesList);
			spinner.setAdapter(adapterSpinner);

			int indexSPinner = joSP.optInt("value", -1);


			if (indexSPinner > -1 && indexSPinner < currenciesList.size()) {
				if (indexSPinner == 0) {
					String defCurrency = Prefs.getPrefsPtr().getPrefsByKey(Pipedrive.PREF_DEFAULT_CURRENCY);
					if (!TextUtils.isEmpty(defCurrency)) {
						int indexTmp = currenciesCodeList.indexOf(defCurrency);
						if (indexTmp > -1)
							indexSPinner = indexTmp;
					}
				}
				spinner.setSelection(indexSPinner);
			}
		}
		else
		{
			((LinearLayout) mainParentView.findViewById(R.id.st_lay)).setVisibility(View.GONE);
		}

	}

	/**
	 * Runs one of two jobs: GET_CURRENCY downloads currencies off the main thread and fills the
	 * currency spinner afterwards, and SET_SPINNER_LISTENER waits delay milliseconds and then
	 * attaches spPipelineListener. As an inner class it uses the outer object's context, lists and
	 * listener.
	 */
	class PipedriveAsyncTask extends AsyncTask<Void, Void, Void> {
		Spinner spinner = null;
		int delay = 0;
		final int GET_CURRENCY = 0;
		final int SET_SPINNER_LISTENER = 1;
		int taskType = 0;

		List<String> currencies = new ArrayList<String>();

		PipedriveAsyncTask(Context context, Spinner spinner) {
			this.spinner = spinner;
			taskType = GET_CURRENCY;
		}

		PipedriveAsyncTask(Context context, Spinner spinner, int spinNUm) {
			this.spinner = spinner;
			delay = spinNUm;
			taskType = SET_SPINNER_LISTENER;
		}

		@Override
		protected Void doInBackground(Void... voids) {
			Log.d(LOG_TAG, "PipedriveAsyncTask->doInBackground");
			try {
				// The spinner is later filled from the outer currenciesList, which getCurrency
				// sets while pipedriveGetCurrency runs, not from this task's own currencies field.
				if (taskType == GET_CURRENCY)
					currencies = pipedriveGetCurrency(context, "");
				else
					Thread.sleep(delay);
			} catch (Exception e) {
				Log.e(LOG_TAG, "PipedriveAsyncTask->doInBackground E: " + e.getLocalizedMessage());
			}
			return null;
		}

		/**
		 * onPostExecute runs on the UI thread, so the spinner can be changed here but not in
		 * doInBackground.
		 */
		@Override
		protected void onPostExecute(Void voids) {
			if (taskType == GET_CURRENCY)
				controlSpinnerCategory(spinner);
			else
				spinner.setOnItemSelectedListener(spPipelineListener);
		}
	}
}
