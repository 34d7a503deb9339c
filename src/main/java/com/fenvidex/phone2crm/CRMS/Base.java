/*
 * Connects the app's call logging to a remote CRM's v2 REST API and builds the form used to edit a
 * task for it. The interface overrides hand login, search, contact creation, task posting and task
 * update to private helpers. The data calls go through baseRequest, which adds the bearer key from
 * CrmData and returns {status code, body} or null. On a 401 it can refresh a password-grant token
 * once before logging the user out. Login tries the OAuth password grant first and falls back to
 * treating the password as an API key. The form methods read and write values through the
 * inherited getItemConfigureJson and setValue, and rebuild the reminder spinner whenever the due
 * date or time changes.
 */
package com.fenvidex.phone2crm.CRMS;

import android.content.Context;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.ArrayAdapter;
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
import com.fenvidex.phone2crm.tools.Prefs;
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
 * context, mainParentView, getItemConfigureJson, setValue, getAccountType, getDataSendTitle and
 * showToastMessage are inherited, not declared here; the form methods rely on mainParentView being
 * inflated before they run.
 */
public class Base extends EntityBaseConfig implements IBaseConfig {
	private final String LOG_TAG = "Zendesk";
	/**
	 * Error code text that testApiKey looks for in a 403 body to tell a permissions problem apart
	 * from other failures.
	 */
	private final String INSUFiSIENT_SCOPE = "insufficient_scope";
	/**
	 * Every data endpoint is appended to this base, while the OAuth token endpoint in
	 * baseCrmGetToken is a separate absolute URL.
	 */
	private final String BASE_API_URL = "https://api.getbase.com/v2/";
	/**
	 * The literal text "null" that JSON fields can hold; name, first_name, last_name and phone
	 * values equal to it are treated as empty.
	 */
	private final String NULL = "null" ;


	/**
	 * Reminder offsets in minutes, indexed by the reminder spinner position. 1440 is one day and
	 * 10080 is 1440 * 7, one week. Index 0 is empty and is never parsed: spinnerControll starts at
	 * 1 and sendTaskToBaseCrm only reads indexes above 0.
	 */
	String[] alertValueArr = new String[] {"", "0", "5", "15", "30", "60", "1440", "10080"};


	/**
	 * For a Japanese default locale, replaces the inherited date and time display patterns with
	 * ones that use Japanese unit characters; other locales keep the inherited patterns.
	 */
	public Base(Context context) {
		super(context);
		if (Locale.getDefault().getLanguage().equalsIgnoreCase("ja")) {
			setDateFormat("yyyy年 MM月 dd日");
			setTimeFormat("HH時 mm分");
		}
	}

	/**
	 * prefs and token are ignored; the result is the access token or API key, or an empty string
	 * when both login paths fail.
	 */
	@Override
	public String crmLogin(Context context, String prefs, String user, String password, String token) throws Exception
	{
		return loginBaseCrm(context, user, password);
	}

	/**
	 * A null taskJson makes sendTaskToBaseCrm log the call itself, with the call title plus
	 * description as content, and return the new task id or an empty string.
	 */
	@Override
	public String sendDataAboutCallToCrm(Context context, ContactInfo contactInfo) throws Exception {
		return sendTaskToBaseCrm(context, null, contactInfo);
	}

	@Override
	public boolean sendDataToCrm(Context context, ContactInfo contactInfo, JSONObject taskJson) throws Exception {
		// Clearing first means that a false return carries only the error from this call.
		ErrorLog.clear();
		if(taskJson == null) {
			Log.e(LOG_TAG, "sendDataToCrm: Empty JSON" );
			ErrorLog.set(0, "Empty JSON" ,"","");
			return false;
		}
		String TypeDataSend = taskJson.optString("typeDataSend");
		if(TextUtils.isEmpty(TypeDataSend)) {
			Log.e(LOG_TAG, "sendDataToCrm: Unkn TypeDataSend" );
			ErrorLog.set(0, "Unkn TypeDataSend" ,"","");
			return false;
		}
		// Only the "task" type is handled and any other type returns false; a non-empty result
		// from sendTaskToBaseCrm ("true") counts as success.
		if(TypeDataSend.equalsIgnoreCase("task")) {
			String viewDateText = sendTaskToBaseCrm(context, taskJson, contactInfo);
			if(!TextUtils.isEmpty(viewDateText)) return true;
		}
		return false;
	}

	@Override
	public String createContactInCrm(Context context, ContactInfo contactInfo) throws Exception {
		return createContactInBaseCrm(context, contactInfo);
	}

	@Override
	public JSONArray searchObjectEvent(Context context, String searhText, boolean flagNumber) throws Exception {
		// When no one is logged in, null is returned and no request is made.
		if(CrmData.isLogged()) {
			return getContactFromBaseCrmByNameAndPhone(context, searhText, flagNumber);
		}
		return null;
	}

	@Override 
	public JSONArray searchObjectID(Context context, JSONArray arrId) throws Exception {
		return getContactFromBaseCrmById(context, arrId);
	}

	@Override
	public boolean updateDataAboutCallToCrm(Context context, String taskId, String url) throws Exception {
		return updateDataAboutCallById(context, taskId, url);
	}

	/**
	 * If the password grant returns nothing, the password is tried as an API key, which must list
	 * a user whose email equals user. On success the same value is saved in both the password and
	 * key positions and returned as the token.
	 */
	private String loginBaseCrm(Context context, String user, String password) throws Exception {
		String resp = baseCrmGetToken(context, user, password);
		if(TextUtils.isEmpty(resp) && testApiKey(context, user, password)) {
			CrmData.saveCrmAccountInfo("", user, password, password, "y", false);
			resp = password;
		}
		return resp;
	}

	@Override
	public void correctSaveSet(Context inContext) {
		Utils.corectSaveSets(inContext);
	}

	/**
	 * Searches leads and then contacts, with one request per matching field, and merges the hits
	 * into rows with Name, Id, Phone and attributes.type. Returns null for an empty query, for
	 * fewer than 3 non-blank characters (after a toast), or when nothing is found.
	 */
	private JSONArray getContactFromBaseCrmByNameAndPhone(Context context, String searchStr, boolean flagNumber) throws Exception { 
		Log.d(LOG_TAG, "getContactFromBaseCrmByNameAndPhone: " + searchStr);
		if(TextUtils.isEmpty(searchStr)) return null;
		if(searchStr.trim().length() < 3) {
			showToastMessage(context, context.getResources().getString(R.string.min_lenght_search));
			return null;
		}

		JSONArray arrAnswer = new JSONArray();
		// A digits-only query longer than 5 characters is searched as a number even if the caller
		// did not ask for it: "5551234" switches to phone fields, while "12345" does not.
		if(!flagNumber && (searchStr.length() > 5) && Utils.isDigitOnly(searchStr)) flagNumber = true;

		String lowerCaseQ = searchStr.toLowerCase();
		String[] filds;
		String[] tables = new String[]{"Leads", "Contacts"};
		int[] countField;
		boolean[] flag;
		// countField caps how many entries of filds each table tries. In number mode both tables
		// try phone and mobile; in text mode leads try the first four and only contacts add name.
		if(flagNumber) {
			filds = new String[]{"phone", "mobile"};
			countField = new int[]{2, 2};
			flag = new boolean[]{true, true};
		}
		else {
			filds = new String[]{"first_name", "last_name", "phone", "mobile", "name"};
			countField = new int[]{4, 5};
			flag = new boolean[]{false, false, true, true, false};
		}
		Set<Integer> ids = new HashSet<Integer>();
		for(int i=0; i<tables.length; i++) {
			// Duplicates are suppressed within one table only, so the same id can appear once
			// under Leads and once under Contacts.
			ids.clear();
			String tableName = String.format("%s", tables[i].toLowerCase());
			for(int i1=0; i1<countField[i] ; i1++) {
				// Parameters travel as newline-separated key=value lines, which baseRequest splits
				// back into query params; each request asks for up to 100 records.
				String parm = String.format("%s=%s\nper_page=100", filds[i1], searchStr);
				// flag marks the phone-type fields. A digits-only query is sent only to phone and
				// mobile, and any other query only to the name fields, so in text mode "123" still
				// searches phone and mobile.
				if((Utils.isDigitOnly(searchStr) && flag[i1]) || (!Utils.isDigitOnly(searchStr) && !flag[i1])) {
					String[] ret = baseRequest(context, 1, tableName, parm, "", true);
					if( ret == null) continue;
					if(!"200".equals(ret[0])) {
						Log.e(LOG_TAG, String.format("getContactByNameAndPhone code %s  resp %s", ret[0], ret[1]));
						continue;		  
					}
					if (ret[1].length() < 10) continue;
					JSONArray contactArr = (new JSONObject(ret[1])).getJSONArray("items");
					int len = contactArr.length();
					for(int i2=0; i2<len; i2++) {
						try {
							JSONObject jobj = contactArr.optJSONObject(i2).getJSONObject("data");
							int id = jobj.getInt("id");
							if(ids.contains(id)) continue;
							String name = jobj.optString("name");
							// The display name falls back to "first last", trimmed; a record with
							// neither gives an empty name and is dropped. For example, first "Ann"
							// and last "null" gives "Ann".
							if(TextUtils.isEmpty(name) || NULL.equals(name)) {
								String fn = jobj.optString("first_name");
								if(TextUtils.isEmpty(fn) || NULL.equals(fn)) fn = "";
								String ln = jobj.optString("last_name");
								if(TextUtils.isEmpty(ln) || NULL.equals(ln)) ln = "";
								name = (fn + " " + ln).trim();
								if(TextUtils.isEmpty(name)) continue;
							}
							JSONObject jRow = new JSONObject();
							jRow.put("Name", name);
							jRow.put("Id", id + "");
							String num = jobj.optString("phone");
							// Phone falls back to mobile when phone is empty or "null".
							if(TextUtils.isEmpty(num) || NULL.equals(num)) num = jobj.optString("mobile");
							jRow.put("Phone", num);
							jRow.put("attributes", new JSONObject().put("type", tables[i]));
							arrAnswer.put(arrAnswer.length(), jRow);
							ids.add(id);
						} catch (Exception e) {
							Log.e(LOG_TAG, "getContactFromBaseCrmByNameAndPhone E: " + e.getMessage());
						}
					}
				}
			}
		}
		int len = arrAnswer.length();
		if(len > 0) return arrAnswer;
		return null;
	}
	//--------------------------------------------------------------------------------------
	private int baseAddCompany(Context context, String name)
	{
		Log.d(LOG_TAG, "baseAddCompany: " + name);
		if(TextUtils.isEmpty(name)) return -1;
		int id = -1;
		try {
			// String.split drops the trailing empty line, so only the name and is_organization
			// params are sent, the second as the text "true".
			String parms = String.format("name=%s\nis_organization=%s\n", name, true);
			String[] ret = baseRequest(context, 1, "contacts", parms, "", true);
			if(ret != null && "200".equals(ret[0]) ) {
				try{
					JSONArray arr = (new JSONObject(ret[1])).getJSONArray("items");
					if(arr.length() > 0)
						id =  arr.getJSONObject(0).getJSONObject("data").getInt("id");
				}
				catch (Exception err0) {
					Log.e(LOG_TAG, "baseAddCompany E0: " + err0.getMessage());
				}
			}
			if(id > -1) return id;
			JSONObject jOrg = new JSONObject();
			jOrg.put("name", name);
			jOrg.put("is_organization", true);
			JSONObject jData = new JSONObject().put("data", jOrg);
			Log.d(LOG_TAG, "baseAddCompany jo: " + jData.toString(), 5);
			// Method code 3 is the one used here for every create, 1 for reads and 6 for the task
			// update; payloads are wrapped in a "data" object.
			ret = baseRequest(context, 3, "contacts", "", jData.toString(), true);
			if(ret == null) return id;
			if(!"200".equals(ret[0]))
				return id;
			jData = (new JSONObject(ret[1])).getJSONObject("data");
			id = jData.getInt("id");
		} catch (Exception e) {
			Log.e(LOG_TAG, "baseAddCompany E: " + e.getMessage());
		}
		return id;
	}
	//--------------------------------------------------------------------------------------
	private JSONObject baseCreateJsonSaveContact(Context context, ContactInfo contactInfo) {
		if(contactInfo == null) return null;
		try {
			JSONObject jContact = new JSONObject();
			boolean checkContact = false;
			if(!TextUtils.isEmpty(contactInfo.firstName)) {
				jContact.put("first_name", contactInfo.firstName.trim());
				checkContact = true;
			}
			if(!TextUtils.isEmpty(contactInfo.lastName)) {
				jContact.put("last_name", contactInfo.lastName.trim());
				checkContact = true;
			}
			if(!TextUtils.isEmpty(contactInfo.company)) {
				switch (getAccountType(contactInfo)) {
					case 0: {
						jContact.put("organization_name", contactInfo.company.trim());
						checkContact = true;
						break;
					}
					case 1: {
						int id = baseAddCompany(context, contactInfo.company);
						if(id != -1) {
							jContact.put("contact_id", id);
							checkContact = true;
						}
						break;
					}
					case 2: { //account
						jContact.put("name", contactInfo.company.trim());
						jContact.put("is_organization", true);
						checkContact = true;
						break;
					}
				}
			} else if(2 == getAccountType(contactInfo)) {
				String name = String.format("%s %s", contactInfo.firstName, contactInfo.lastName).trim();
				if(!TextUtils.isEmpty(name)) {
					jContact.put("name", name);
					jContact.put("is_organization", true);
					checkContact = true;
				}
			}
			// The call number is always stored in mobile, not in phone.
			if(!TextUtils.isEmpty(contactInfo.number)) {
				jContact.put("mobile", contactInfo.number.trim());
				checkContact = true;
			}
			if(!TextUtils.isEmpty(contactInfo.description)) {
				jContact.put("description", contactInfo.description.trim());
				checkContact = true;
			}
			if(checkContact) {
				JSONObject jData = new JSONObject().put("data", jContact);
				Log.d(LOG_TAG, "baseCreateJsonSaveContact jo: " + jData.toString(), 5);
				return jData;
			}
		} catch (Exception e) {
			Log.e(LOG_TAG, "baseCreateJsonSaveContact E: " + e.getMessage());
		}
		return null;
	}
	///--------------------------------------------------------------------------------------
	private String baseCrmGetToken(Context context, String user, String password) throws Exception
	{
		Log.d(LOG_TAG, "getToken user: " + user, 5);
		String urlToken = "https://api.getbase.com/oauth2/token";
		RestClient rc = new RestClient(urlToken);
		rc.addParam("grant_type", "password");
		rc.addParam("username", user);
		rc.addParam("password", password);
		rc.addHeader("Content-Type","application/x-www-form-urlencoded");
		rc.addHeader("Authorization","Basic");
		rc.addHeader("Cache-Control","no-store");
		rc.addHeader("Pragma","no-cache");

		try {
			rc.execute(2);
		}
		catch (Exception e) {
			Log.e(LOG_TAG, "getToken E1: " + e.getMessage());
			return "";
		}
		String resp = rc.getResponse();
		if(rc.getResponseCode() == 200) {
			Log.d(LOG_TAG, "getToken response code: " + rc.getResponseCode(), 7);
			try {
				JSONObject  jRoot=new JSONObject(resp);
				String token = jRoot.optString("access_token");
				if(!TextUtils.isEmpty(token)) CrmData.saveCrmAccountInfo("", user, password, token,  "", false);
				return token;
			}
			catch (Exception e) {
				Log.e(LOG_TAG, "getToken E: " + e.getMessage());
			}
			return "";
		}
		else if(rc.getResponseCode() == 400) {
			String mess =context.getString(R.string.invalid_login_or_passw);
			if(password.length() < 32)  mess = context.getString(R.string.use_accesstoken);
			ErrorLog.set(400, mess, "");
		}
		else {
			// Any other code copies error_description into ErrorLog; a body that cannot be parsed
			// leaves ErrorLog unchanged.
			try {
				JSONObject  jRoot=new JSONObject(resp);
				String err = jRoot.getString("error_description");
				if(!TextUtils.isEmpty(err)) {
					ErrorLog.set(rc.getResponseCode(), err, "");
				}
			}
			catch (Exception e) {
			}
		}
		return "";
	}
	///--------------------------------------------------------------------------------------
	private String createContactInBaseCrm(Context context, ContactInfo contactInfo) throws Exception{
		Log.d(LOG_TAG, "createContactInCrm ", 5);
		String eventType = "cr_contact";
		if(!CrmData.isLogged()) return null;
		String id="";
		try {
			JSONObject jSaveContact = baseCreateJsonSaveContact(context, contactInfo);
			if(jSaveContact == null) return null;
			String table = "contacts";
			if(getAccountType(contactInfo) == 0) {
				table = "leads";
				eventType = "cr_lead";
			}
			if(getAccountType(contactInfo) == 2) {
				eventType = "cr_account";
			}
			String[] ret = baseRequest(context, 3, table, "", jSaveContact.toString(), true);
			if(ret == null) {
				CallDetails.event(contactInfo.callHistoryId, eventType, -1, contactInfo.name, "NULL");
				return null;
			}
			if("200".equals(ret[0])) {
				JSONObject jData = (new JSONObject(ret[1])).getJSONObject("data");
				int cid = jData.getInt("id");
				String name = jData.optString("name");
				JSONObject answerJsonData = new JSONObject();
				// When the server sends back no name, it is rebuilt from the first and last name
				// given.
				if(TextUtils.isEmpty(name) || NULL.equals(name))
					name = (contactInfo.firstName + " " + contactInfo.lastName).trim();
				answerJsonData.put("name", name);
				answerJsonData.put("id", cid + "");
				CallDetails.event(contactInfo.callHistoryId, eventType, 1, name, "" + cid);
				return answerJsonData.toString();
			}
			else {
				JSONObject err = (new JSONObject(ret[1]));
				// The first entry's error.details goes into ErrorLog with the status code; a body
				// without that shape throws, and the catch below records the exception message
				// instead.
				JSONArray arr = err.getJSONArray("error");
				if(arr != null && arr.length() > 0)
				{
					String errS = arr.getJSONObject(0).getJSONObject("error").getString("details");
					if(!TextUtils.isEmpty(errS))
						ErrorLog.set( Utils.strToInt(ret[0], 0),errS, "");
				}
				id = ret[1];
			}

		}
		catch (Exception e) {
			id = e.getMessage();
			Log.e(LOG_TAG,"createContactInCrm E: " + id );
		}
		CallDetails.event(contactInfo.callHistoryId, eventType, -1, contactInfo.name, id);
		return null;
	}
	///--------------------------------------------------------------------------------------
	private boolean testApiKey(Context context, String login, String key){
		boolean ret = false;
		Log.d(LOG_TAG, "testAccKey", 5);
		String url = BASE_API_URL+ "users?page=1&per_page=100";
		Log.d(LOG_TAG, String.format("testApiKey url: %s", "users?page=1&per_page=100"), 3);
		RestClient rc = new RestClient(url);
		rc.addHeader("Content-Type","application/json; charset=utf-8");
		rc.addHeader("Accept","application/json");
		rc.addHeader("Authorization","Bearer "+ key);
		try {
			rc.execute(1);
			String resp = rc.getResponse();
			int code = rc.getResponseCode();
			Log.d(LOG_TAG,"testAccKey  code: " + code + "; resp: " + Utils.subStr(resp, 10000, true));
			if(code != 200) {
				if(code == 403 && resp.contains(INSUFiSIENT_SCOPE)) {
					ErrorLog.set(403, context.getString(R.string.base_requst_dont_permit), "");
				}
				return ret;
			}
			JSONArray jItems = (new JSONObject(resp)).getJSONArray("items");
			for(int i=0; i<jItems.length(); i++) {
				JSONObject jUser = jItems.getJSONObject(i).getJSONObject("data");
				if(jUser.getString("email").equalsIgnoreCase(login)) {
					ret = true;
					break;
				}
			}
			if(!ret) Log.e(LOG_TAG,"testAccKey Err dont find login:" + login);
		}
		catch (Exception e) {
			Log.e(LOG_TAG,"testAccKey E: " + e.getMessage());
		}
		return ret;
	}
	///--------------------------------------------------------------------------------------
	private JSONArray getContactFromBaseCrmById(Context context, JSONArray tableArr) throws Exception {
		JSONArray jArrCont = new JSONArray();
		int cntIds = tableArr.length();
		// An empty input array returns null without any request.
		if(cntIds == 0) return null;
		for(int i=0; i<cntIds; i++)
		{
			String id = tableArr.getJSONObject(i).getString("Id");
			String type = tableArr.getJSONObject(i).getString("Type");
			String table1 = "Contacts";
			String table = "contacts/" + id;
			if (type.equalsIgnoreCase("0")) {
				table = "leads/" + id;
				table1 = "Leads";
			}
			Log.d(LOG_TAG, "getContactFromBaseCrmById type:  " + type);
			String[] ret = baseRequest(context, 1, table, "", null, true);
			Log.d(LOG_TAG, "getContactFromBaseCrmById res: " + (ret == null ? "null" : ret.toString()));
			if(ret == null) continue;
			if( !"200".equals(ret[0]))  continue;
			// An empty body on a 200 ends the whole lookup with null, and rows already built are
			// dropped.
			if(ret[1].length() < 1) return null;
			try {
				JSONObject jRoot=new JSONObject(ret[1]);
				try {
					JSONObject jData = jRoot.getJSONObject("data");
					JSONObject jContact = new JSONObject();
					String name = jData.optString("name");
					if(TextUtils.isEmpty(name) || NULL.equals(name)) {
						String fn = jData.optString("first_name");
						if(TextUtils.isEmpty(fn) || NULL.equals(fn)) fn = "";
						String ln = jData.optString("last_name");
						if(TextUtils.isEmpty(ln) || NULL.equals(ln)) ln = "";
						name = ( fn + " "  +  ln).trim();
						if(TextUtils.isEmpty(name)) continue;
					}

					jContact.put("Name",  name);
					jContact.put("Id",  id +"");
					String num = jData.optString("phone");
					if(TextUtils.isEmpty(num) || NULL.equals(num)) num = jData.optString("mobile");
					jContact.put("Phone", num);
					JSONObject jettrib = new JSONObject();
					jettrib.put("type", table1);
					jContact.put("attributes", jettrib);
					jArrCont.put(jArrCont.length(), jContact);
				}
				catch (Exception err)
				{
					Log.e(LOG_TAG, "getContactFromBaseCrmById E1: " + err.getMessage());
				}
			}
			catch (Exception err)
			{
				Log.e(LOG_TAG, "getContactFromBaseCrmById E: " + err.getMessage());
			}
		}
		cntIds = jArrCont.length();
		if(cntIds >0) return jArrCont;
		return null;
	}
	///--------------------------------------------------------------------------------------
	private boolean sendCallToBaseCrm(Context context, String crmId, ContactInfo contactInfo) throws Exception {		
		if(TextUtils.isEmpty(contactInfo.description)) {
			String required = context.getString(R.string.field_required);
			ErrorLog.set(0, String.format(required, Prefs.getPrefsPtr().getNameFieldWithType("description")),"");
			return false;
		}
		JSONObject jTask = new JSONObject();
		jTask.put("content", getDataSendTitle(context, "call", contactInfo));
		jTask.put("resource_type", getAccountType(contactInfo) == 0 ? "lead" : "contact");
		jTask.put("resource_id", Integer.parseInt(contactInfo.crmId));

		Calendar c = Calendar.getInstance();
		long startDate = c.getTimeInMillis();
		// 60 * 2 * 60 * 1000 is two hours in milliseconds, 7,200,000.
		long intervalLong =  60*2L*60*1000;
		long endDate = startDate+intervalLong;

		SimpleDateFormat dateFormatGmt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		dateFormatGmt.setTimeZone(TimeZone.getTimeZone("UTC"));
		// Times are formatted in UTC and the space is replaced by T, so yyyy-MM-dd HH:mm:ss
		// becomes yyyy-MM-ddTHH:mm:ss with no zone suffix.
		String due_date = dateFormatGmt.format(new Date(contactInfo.date)).replaceAll("[\\s]", "T");
		String time_ = dateFormatGmt.format(new Date(endDate)).replaceAll("[\\s]", "T");
		jTask.put("due_date", due_date);

		JSONObject jData = new JSONObject().put("data", jTask);
		Log.i(LOG_TAG, "sendCallToBaseCrm jo: " + jData.toString(), 5);

		String[] ret = baseRequest(context, 3, "tasks", "", jData.toString(), true);
		if(ret == null) return false;
		return  "200".equals(ret[0]);
	}
	///--------------------------------------------------------------------------------------
	private String sendTaskToBaseCrm(Context context, final JSONObject taskJson, ContactInfo contactInfo) throws Exception {
		Log.d(LOG_TAG, "sendTaskToBaseCrm: " + (taskJson == null ? "null" : taskJson.toString()), 5);
		SimpleDateFormat dateFormatGmt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		dateFormatGmt.setTimeZone(TimeZone.getTimeZone("UTC"));
		JSONObject jTask = new JSONObject();
		String eventType = (taskJson != null ? "cr_task" : "cr_call");

		jTask.put("resource_type", getAccountType(contactInfo) == 0 ? "lead" : "contact");
		jTask.put("resource_id", Integer.parseInt(contactInfo.crmId));
		if(taskJson == null) {
			String desc = contactInfo.description;
			if(TextUtils.isEmpty(desc)) desc = "";
			jTask.put("content", (getDataSendTitle(context, "call", contactInfo) + " " + desc).trim());
			jTask.put("due_date", dateFormatGmt.format(new Date(contactInfo.date)).replaceAll("[\\s]", "T"));
		}
		else {
			String title = taskJson.getJSONObject("subject").optString("value");
			if(!TextUtils.isEmpty(title)) jTask.put("content", title);
			Calendar c = Calendar.getInstance();
			long def_time = c.getTimeInMillis();
			// -2 marks a missing due date, as set by the clear control, and then neither due_date
			// nor remind_at is sent; a missing due_time uses the current time.
			long date = taskJson.getJSONObject("due_date").optLong("value", -2);
			if (date != -2) {
				long time = taskJson.getJSONObject("due_time").optLong("value", -1);
				if (time == -1) time = def_time;
				long dateTime = DateTimeUtils.sumDateWithTimeToUTC(date, time, true);
				jTask.put("due_date", dateFormatGmt.format(new Date(dateTime)).replaceAll("[\\s]", "T"));
				int interval = taskJson.getJSONObject("reminder").optInt("value", 0);
				// Index 0 sends no remind_at.
				if (interval > 0) {
					// Maps the spinner index to minutes and subtracts them from the due time;
					// index 6 is 1440 minutes, so remind_at is one day before due_date. The
					// largest value, 10080 minutes, is 604,800,000 ms and still fits in an int.
					interval = Integer.parseInt(alertValueArr[interval]);
					String time_ = dateFormatGmt.format(new Date(dateTime - (interval * 60 * 1000))).replaceAll("[\\s]", "T");
					jTask.put("remind_at", time_);
				}
			}
		}
		JSONObject jData = new JSONObject().put("data", jTask);
		Log.d(LOG_TAG, "sendTaskToBaseCrm jo: " + jData.toString(), 5);
		try {
			String[] ret = baseRequest(context, 3, "tasks", "", jData.toString(), true);
			// A null from baseRequest means the request threw or the session was ended on 401; no
			// event is recorded for it.
			if(ret == null) return "";
			if( !"200".equals(ret[0])) {
				CallDetails.event(contactInfo.callHistoryId, eventType, -1, contactInfo.number, ret[1]);
				return "";
			}
			// Form tasks report success without reading the new id and without a success event.
			if(taskJson != null) return "true";
			try {
				String lientId = ( new JSONObject(ret[1]) ).getJSONObject("data").getString("id");
				CallDetails.event(contactInfo.callHistoryId, eventType, 1, contactInfo.number, lientId);
				return lientId;
			}
			catch (Exception err1) {
				Log.e(LOG_TAG, "sendTaskToBaseCrm E1: " + err1.getMessage());
			}
			return "true";
		}
		catch (Exception TasksE) {
			String err = TasksE.getMessage();
			Log.e(LOG_TAG,"sendTaskToBaseCrm E: " +  err);
			CallDetails.event(contactInfo.callHistoryId, eventType, -1, contactInfo.number, err);
		}
		return "";
	}
	///--------------------------------------------------------------------------------------
	private JSONObject getDataAboutCallById(Context context, String taskId, String audioUrl) throws Exception {
		String url = "tasks/" + taskId;
		Log.d(LOG_TAG, String.format("getDataAboutCallById"));
		JSONObject jAnswr = new JSONObject();
		String[] ret = baseRequest(context, 1, url, "", null, true);
		if( ret == null) return null;
		if(!"200".equals(ret[0]))  return null;
		JSONObject jData = new JSONObject(ret[1]);
		try {
			JSONObject jContent = new JSONObject();
			String content = jData.getJSONObject("data").optString("content");
			String audio = context.getString(R.string.audio_file_add_later);
			content = Utils.modifyDescription(content, audio, audioUrl);
			jContent.put("content", content);
			jAnswr.put("data", jContent);
			return jAnswr;
		}
		catch (Exception e) {
			Log.d(LOG_TAG, "getDataAboutCallById E:" + e.getMessage());
		}
		return null;
	}
	///--------------------------------------------------------------------------------------
	private boolean  updateDataAboutCallById(Context context, String taskId, String audioUrl) throws Exception {
		JSONObject jData = getDataAboutCallById(context, taskId, audioUrl);
		if(jData == null) return false;
		String url = "tasks/" + taskId;
		Log.d(LOG_TAG, String.format("updateDataAboutCallById new url: %s", audioUrl));
		String[] ret = baseRequest(context, 6, url, "", jData.toString(), true);
		if(ret == null) return false;
		return "200".equals(ret[0]);
	}
	//--------------------------------------------------------------------------------------
	private String[] baseRequest(Context context, int typeMethod, String endPoint, String parms, String body, boolean isRetry) {
		String url = BASE_API_URL + endPoint;
		Log.d(LOG_TAG, "baseRequest url: " + endPoint, 3);
		RestClient rc = new RestClient(url);
		rc.addHeader("Content-Type", "application/json; charset=utf-8");
		rc.addHeader("Accept", "application/json");
		rc.addHeader("Authorization", "Bearer "+ CrmData.getCrmKey());

		if(!TextUtils.isEmpty(parms)){
			// Every parms line must have the key=value form, since par[1] is read without a length
			// check.
			String[] sParm=parms.split("\n");
			if(sParm!= null && sParm.length>0) {
				for(int i=0; i<sParm.length; i++) {
					String[] par = sParm[i].split("=");
					rc.addParam(par[0], par[1]);
				}
			}
		}
		if(!TextUtils.isEmpty(body)) rc.setJSON(body);
		try {
			rc.execute(typeMethod);
			String resp = rc.getResponse();
			int code = rc.getResponseCode();
			Log.d(LOG_TAG, "baseRequest code: " + code + "; resp: " + Utils.subStr(resp, 10000, true), 5);
			// A missing-token 401 is retried once, only when the saved password differs from the
			// key. API-key login stores the password as the key, so there is nothing to refresh
			// then. If a new token is obtained, the request repeats with isRetry false; otherwise
			// the user is logged out, the key is cleared and saved, and null is returned.
			if(code == 401 && resp.contains("Required access token"))
			{
				if(isRetry && !TextUtils.equals(CrmData.getCrmPassword(), CrmData.getCrmKey())
						&&
						!TextUtils.isEmpty(baseCrmGetToken(context, CrmData.getCrmUserName(), CrmData.getCrmPassword())))
				{
					return baseRequest(context, typeMethod, endPoint, parms, body, false);
				}
				CrmData.setLogged(false);
				CrmData.getCrmLogInfo().setCrmKey("");
				CrmData.getCrmLogInfo().save();
				ErrorLog.set(401, context.getString(R.string.update_psw_or_accesstoken), "");
				return null;
			}
			return new String[]{"" + code, resp};
		}
		catch (Exception e) {
			Log.e(LOG_TAG, "baseRequest; E: " + e.getMessage());
		}
		return null;
	}
	///--------------------------------------------------------------------------------------
	@Override
	public void afterConfigureInflateView() {
		Log.d(LOG_TAG, "afterConfigureInflateView: " , 5);
		TextView tvDate = (TextView) mainParentView.findViewById(R.id.due_date_text);
		String tag = tvDate.getTag().toString();
		JSONObject jJson = getItemConfigureJson(tag);
		String txt = tvDate.getText().toString();
		if(TextUtils.isEmpty(txt)) tvDate.setText("1");
		else tvDate.setText("");
		tvDate.setText(txt);
		long time = getItemConfigureJson("due_time").optLong("value", -1);
		if(time == -1) setValue("due_time", Calendar.getInstance().getTimeInMillis());
		spinnerControll();
	}
	//---------------------------------------------------------------------------------------------------------
	private void spinnerControll(){
		long date = getItemConfigureJson("due_date").optLong("value", -2);
		if(date == -2) {
			((LinearLayout)mainParentView.findViewById(R.id.remainder_ll)).setVisibility(View.GONE);
			return;
		}
		((LinearLayout)mainParentView.findViewById(R.id.remainder_ll)).setVisibility(View.VISIBLE);
		long time = getItemConfigureJson("due_time").optLong("value", -1);
		if(-1 == time) {
			time = Calendar.getInstance().getTimeInMillis();
		}
		long dateTime = DateTimeUtils.sumDateWithTimeToUTC(date, time, true);
		SimpleDateFormat dateFormatGmt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		Calendar c = Calendar.getInstance();
		long currentTime = c.getTimeInMillis();
		// only offer reminders that still lie in the future
		int limit = alertValueArr.length;
		int i1;
		// limit becomes the first index whose reminder would fall before now, and every entry from
		// there on is cut. For a task due in 20 minutes, offsets 0, 5 and 15 still lie ahead, but
		// 30 would be 10 minutes ago, so limit is 4 and labels 0 to 3 remain.
		for (int i=1; i < alertValueArr.length; i++){
			i1 = Integer.parseInt(alertValueArr[i]);
			if((dateTime - (i1 * 60* 1000)) < currentTime) {
				limit = i;
				break;
			}
		}
		String[] alerts = new String[limit];
		// R.array.alertArray must hold at least limit labels, in the same order as alertValueArr.
		System.arraycopy(context.getResources().getStringArray(R.array.alertArray), 0, alerts, 0, limit);
		Spinner Spin = (Spinner) mainParentView.findViewById(R.id.reminder_spinner);
		Spinner spin =  Spin;
		JSONObject jSpin = getItemConfigureJson(spin.getTag().toString());
		// Records the current position under the spinner's tag before the adapter is replaced.
		setValue(spin.getTag().toString(), spin.getSelectedItemPosition());
		ArrayAdapter<String> spinnerAdapter = new ArrayAdapter<String>(context, R.layout.spinner_row_ex2, R.id.spinner_srm_name, alerts);
		spin.setAdapter(spinnerAdapter);
		int selectPos = jSpin.optInt("value", 0);
		// A saved index that is no longer offered falls back to 0; for example, index 5 with limit
		// 4 becomes 0.
		if(selectPos <0 || selectPos > limit-1) selectPos = 0;
		spin.setSelection(selectPos);
	}
	//--------------------------------------------------------------------------------------
	@Override
	public void configureView(View view) {
		super.configureView(view);

		String tag = (String)view.getTag();
		if(TextUtils.isEmpty(tag))
			return;

		getItemConfigureJson(tag);
		String nameView = tag.toLowerCase();
		switch (nameView)
		{
			case "duedate_clear":
			{
				if(view instanceof TextView)
					((TextView)view).setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							JSONObject jTmp = getItemConfigureJson("due_date");
							if(jTmp == null)
								return;
							TextView tvDueDate = (TextView) mainParentView.findViewById(R.id.due_date_text);
							try {
								// -2 is the no-date marker that spinnerControll, saveDataToJson
								// and sendTaskToBaseCrm all test for.
								jTmp.put("value", -2);
								tvDueDate.setText("");
							}
							catch (Exception e) {
							}
						}
					});
				break;
			}
			case "due_time":
			{

				if(view instanceof TextView)
					((TextView) view).addTextChangedListener(new TextWatcher() {
						@Override
						public void beforeTextChanged(CharSequence s, int start, int count, int after) {
						}
							@Override
							public void onTextChanged(CharSequence s, int start, int before, int count) {
							spinnerControll();
						}
						@Override
						public void afterTextChanged(Editable s) {

						}
					});
				break;
			}
			case "due_date":
			{
				if(view instanceof TextView) {
					final TextView tv_clear = (TextView) mainParentView.findViewById(R.id.clear_date_icon);
					final TextView tv_time = (TextView) mainParentView.findViewById(R.id.due_time_text);
					final TextView tv_dueTime = (TextView) mainParentView.findViewById(R.id.tvDueTime);
					final ImageView img_time = (ImageView) mainParentView.findViewById(R.id.imgTime);
					((TextView) view).addTextChangedListener(new TextWatcher() {
						@Override
						public void beforeTextChanged(CharSequence s, int start, int count, int after) {
						}
							@Override
							public void onTextChanged(CharSequence s, int start, int before, int count) {
							if(s.length() != 0) {
								tv_clear.setVisibility(View.VISIBLE);
								tv_time.setVisibility(View.VISIBLE);
								tv_dueTime.setVisibility(View.VISIBLE);
								img_time.setVisibility(View.VISIBLE);
							} else {
								// The clear icon turns INVISIBLE and keeps its space, while the
								// time controls turn GONE and free theirs.
								tv_clear.setVisibility(View.INVISIBLE);
								tv_time.setVisibility(View.GONE);
								tv_dueTime.setVisibility(View.GONE);
								img_time.setVisibility(View.GONE);
							}
							spinnerControll();
						}
						@Override
						public void afterTextChanged(Editable s) {
						}
					});
				}
				break;
			}
			case "descr_icon_invis":
				view.setVisibility(View.INVISIBLE);
				break;
		}
	}
	//--------------------------------------------------------------------------------------
	@Override
	public boolean saveDataToJson(){
		Log.d(LOG_TAG,"saveDataToJson: ", 5);
		EditText subject = (EditText)this.mainParentView.findViewById(R.id.subject_edit);		
		String str = subject.getText().toString();		
		if ((str.compareTo("") == 0)) {
			Toast.makeText(context, 
					String.format(context.getString(R.string.field_required), context.getString(R.string.task_content) ) ,Toast.LENGTH_LONG).show();
			subject.setFocusableInTouchMode(true);
			subject.requestFocus();
			return false;
		}
		setValue(subject.getTag().toString(), str);
		setValue(subject.getTag().toString(), str);
		setValue("title", str);
		long date = getItemConfigureJson("due_date").optLong("value", -2);
		// The -2 no-date marker is stored as -1 in viewDateText.
		setValue("viewDateText",date == -2? -1 : date);
		long time = getItemConfigureJson("due_time").optLong("value", -1);
		if(time == -1) setValue("due_time", Calendar.getInstance().getTimeInMillis());
		Spinner spin = (Spinner) this.mainParentView.findViewById(R.id.reminder_spinner);
		setValue(spin.getTag().toString(), spin.getSelectedItemPosition());

		return true;
	}

	//--------------------------------------------------------------------------------------
	@Override
	public int getInflateResourceId(String cellId) {
		// The same task-editing layout is returned for every cellId.
		return R.layout.activity_edit_task_base;
	}
	///--------------------------------------------------------------------------------------
}
