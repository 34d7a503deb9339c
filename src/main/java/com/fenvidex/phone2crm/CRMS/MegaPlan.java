/*
 * Connects the app's CRM actions to a REST API under "api/v3/": public entry points hand off to
 * private helpers that build JSON, send it through requestToCrm and turn replies into small JSON
 * results or ids. Login posts a multipart form through the inner RestClientM and stores the URL,
 * credentials and tokens in CrmData. Later requests read them back from CrmData and, on a 401, log
 * in once more and retry. Call records upload any audio files first, then create the call entry.
 * Extra tasks or calls come from a form JSON filled and checked by the view methods, and every
 * outcome is recorded with CallDetails.event under the call history id.
 */
package com.fenvidex.phone2crm.CRMS;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.fenvidex.phone2crm.CrmData;
import com.fenvidex.phone2crm.Phone2CrmApplication;
import com.fenvidex.phone2crm.R;
import com.fenvidex.phone2crm.activity.LoginActivity;
import com.fenvidex.phone2crm.structure.ContactInfo;
import com.fenvidex.phone2crm.tools.CallDetails;
import com.fenvidex.phone2crm.tools.EntityBaseConfig;
import com.fenvidex.phone2crm.tools.ErrorLog;
import com.fenvidex.phone2crm.tools.Log;
import com.fenvidex.phone2crm.tools.NameValuePair;
import com.fenvidex.phone2crm.tools.RestClient;
import com.fenvidex.phone2crm.tools.Utils;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLEncoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Extends EntityBaseConfig, which supplies the view state the form methods rely on:
 * mainParentView, context, the date and time formats, and the per-tag configuration JSON reached
 * through setValue and getItemConfigureJson.
 */
public class MegaPlan extends EntityBaseConfig {

	/**
	 * Method codes switched on by RestClientM.execute; there only 1 and 0 are handled, so any
	 * other code leaves the response and status untouched.
	 */
	public final static int GET = 1;
	public final static int POST = 0;

	private final String LOG_TAG = "MegaPlan";

	/**
	 * Path prefix placed between the base URL plus "/" and the endpoint name, giving for example
	 * base + "/api/v3/auth/access_token".
	 */
	private final String MEGAPLAN_API = "api/v3/";
	/**
	 * Pattern for outgoing date-times; callers then replace the space with "T", so the server
	 * receives the form yyyy-MM-ddTHH:mm:ss.
	 */
	private final String Y4MMDDHHMMSS = "yyyy-MM-dd HH:mm:ss";

	/**
	 * Sets the default form formats, a month-first date and a 24-hour time; when the device
	 * language is Japanese, both are replaced by Japanese-style patterns, which saveDataToJson
	 * later uses to parse the time labels.
	 */
	public MegaPlan(Context context) {
		super(context);

		setDateFormat("MM/dd/yyyy");
        setTimeFormat("HH:mm");
		if (Locale.getDefault().getLanguage().equalsIgnoreCase("ja")) {
			setDateFormat("yyyy年 MM月 dd日");
			setTimeFormat("HH時 mm分");
		}
	}
	
	/**
	 * Returns the access token from loginToMegaPlan, or an empty string when the request fails or
	 * no token comes back.
	 */
	public String crmLogin(Context context, String crm_url, String username, String password, String c) throws Exception {
		String nt = null;
		
		nt = loginToMegaPlan(context, crm_url, username, password);
		
		return nt;
	}

	/**
	 * Returns the id of the created call entry, or an empty string when creation did not return
	 * 200.
	 */
	public String sendDataAboutCallToCrm(Context context, ContactInfo ci) throws Exception {
		String nt = null;		

		nt = sendCallToMegaPlan(context, ci);
		
		return nt;
	}

	public void correctSaveSet(Context context){
		Utils.corectSaveSets(context);
	}

	/**
	 * Clears ErrorLog first so that only errors from this call remain. A null JSON or a missing or
	 * empty "typeDataSend" returns false with an ErrorLog entry and sends nothing; otherwise the
	 * type string picks the event kind in sendAdditionalEventToMegaPlan.
	 */
	public boolean sendDataToCrm(Context context, ContactInfo ci, JSONObject jo) throws Exception{
		boolean res = false;
		ErrorLog.clear();
		if(jo == null){
			Log.e(LOG_TAG, "sendDataToCrm: Empty JSON");
			ErrorLog.set(0, "Empty JSON", "", "");
			return res;
		}

		String type = jo.optString("typeDataSend");
		
		if(TextUtils.isEmpty(type)){
			Log.e(LOG_TAG, "sendDataToCrm: Unkn TypeDataSend");
			ErrorLog.set(0, "Unkn TypeDataSend", "", "");
			return res;
		}
		
		res = sendAdditionalEventToMegaPlan(context, ci, jo, type);
		
		return res;
	}


	public boolean updateDataAboutCallToCrm(Context ctx, String contactId, String callResultJson) throws Exception{
		boolean res = true;
		
		return res;
	}

	/**
	 * Returns a JSON string holding the new contractor's "name" and "id", or an empty string on
	 * failure.
	 */
	public String createContactInCrm(Context ctx, ContactInfo ci) throws Exception {
		String nt = null;
        
		nt = createContactInMegaPlan(ctx, ci);

		return nt;
	}


	/**
	 * pName is checked for phone-like characters to pick a phone or a name search; the returned
	 * array is never null but may be empty.
	 */
	public JSONArray searchObjectEvent(Context ctx, String pName, boolean search_id) throws Exception{
		JSONArray ja = null;
		
		ja = getContactFromMegaPlanByPhone(ctx, pName);
				
		return ja;
	}

	/**
	 * Returns null when the input is empty or when no entry could be resolved on the server.
	 */
	public JSONArray searchObjectID(Context ctx,JSONArray ja) throws Exception{		
		JSONArray res = null;		
		
		res = getContactFromMegaPlanById(ctx, ja);			
		
		return res;
	}


	/**
	 * Posts username, password and grant_type=password as multipart fields to auth/access_token. A
	 * transport exception returns "" at once. A 200 reply must contain both access_token and
	 * refresh_token, or getString throws a JSONException to the caller. A non-empty access token
	 * is saved and returned; any other status falls through to the "" return.
	 */
	private String loginToMegaPlan(Context ctx, String crm_url, String username, String password) throws JSONException {
		String t = "";
		// Normalizing before the save means CrmData holds the corrected URL, which requestToCrm
		// and attachFile normalize again on every use.
		crm_url = corectBaseUrl(crm_url);
		
		String url = crm_url + "/" + MEGAPLAN_API + "auth/access_token";
		Log.d(LOG_TAG, "loginToMegaPlan url: " + url);
		RestClientM client = new RestClientM(url);
		
		client.addMultipleParam("username", username);
		client.addMultipleParam("password", password);
		client.addMultipleParam("grant_type", "password");
		
		try{
			client.execute(POST);			
		}
		catch (Exception e){
			Log.e(LOG_TAG, "loginToMegaPlan; E: " + e.getMessage());
		
			return "";
		}

		String response = client.getResponse();
		int code = client.getResponseCode();
		
		Log.e(LOG_TAG, "loginToMegaPlan code: " + code);

		if (200 == code) {
			JSONObject data = new JSONObject(response);			
			String ak = data.getString("access_token"); // access token
			String rt = data.getString("refresh_token"); // refresh token
			
			if(!TextUtils.isEmpty(ak)){
				t = ak;

				// Stores the normalized URL, the credentials and both tokens; requestToCrm reads
				// the key back through CrmData.getCrmKey on each request, including its retry.
				CrmData.saveCrmAccountInfo(crm_url, username, password, t, rt, true);
				return t;
			}
		}		

		Log.e(LOG_TAG, "loginToMegaPlan E: can't retrieve token");
		return t;
	}
	
	private String corectBaseUrl(String crm_url){
		crm_url = crm_url.startsWith("http:") ? "https" + crm_url.substring(4) : crm_url;
		crm_url = Utils.trimEndingW(crm_url);

		return crm_url;
	}

	//--------------------------------------------------------
	// MegaPlan REST
	private String attachFile(Context ctx, String name, String filename) throws Exception {
		// Uploads the file at path name as the multipart part "files[]" with the bearer token. An
		// exception in execute is only logged, and the status is still read. On 200 it returns the
		// id of the first entry in the reply's "data" array; otherwise it returns null, which
		// callers treat as a failed upload.
		String nt = null;
		
		String crm_url = CrmData.getCrmUrl();
		String token = CrmData.getCrmKey();
		
		crm_url = corectBaseUrl(crm_url);
		
		// This upload endpoint is built without the MEGAPLAN_API prefix, unlike the ones in
		// requestToCrm.
		String url = String.format("%s/api/file", crm_url);						
		Log.d(LOG_TAG, "attachFile url: " + url);
		
		RestClient client = new RestClient(url);
		
		client.addHeader("AUTHORIZATION", "Bearer " + token);
		client.addMultipartFilePart("files[]", name);

		try{
			client.execute(9);			
		}
		catch (Exception e){
			Log.e(LOG_TAG, "attachFile E1: " + e.getMessage());
		}
		
		int code = client.getResponseCode();
		String response = client.getResponse();

		Log.d(LOG_TAG, "attachFile code: " + code + " resp: " + response);

		if (200 == code){
			JSONObject joFile = new JSONObject(response);			
			JSONArray ja = joFile.getJSONArray("data");
			JSONObject jo = ja.getJSONObject(0);
			nt = jo.getString("id");
		}
		
		return nt;
	}	
	
	/**
	 * Builds base + "/api/v3/" + serv_name, asks for JSON and sends the stored key as a bearer
	 * token, with jo as the body when given; typeReq goes straight to RestClient. It returns
	 * {status as text, body}, or null when any exception is thrown along the way.
	 */
	private String[] requestToCrm(Context ctx, String serv_name, int typeReq, String acOperation, JSONObject jo, boolean tryAuth) throws Exception{
		String st[] = null;
		
		String url = String.format("%s/%s%s", corectBaseUrl(CrmData.getCrmUrl()), MEGAPLAN_API, serv_name);
		Log.d(LOG_TAG, "requestToCrm url: " + serv_name);
		
		RestClient client = new RestClient(url);

		client.addHeader("Accept", "application/json");
		client.addHeader("AUTHORIZATION", "Bearer " + CrmData.getCrmKey());
		
		if(jo != null){
			client.setJSON(jo);
			Log.d(LOG_TAG, "requestToCrm jo: " + jo.toString());
		}
		
		try{
			client.execute(typeReq);
			
			String servDataResponse = client.getResponse();
			int code = client.getResponseCode();

			Log.d(LOG_TAG, "requestToCrm code: " + code + " resp: " + servDataResponse);

			// On 401 with tryAuth set, it logs in again. An empty token marks the account logged
			// out, and the 401 code and body are returned. A new token leads to one recursive call
			// with tryAuth false, so a second 401 is returned as it is instead of looping.
			if (code == 401 && tryAuth) {
				String at = loginToMegaPlan(ctx, CrmData.getCrmUrl(), CrmData.getCrmUserName(), CrmData.getCrmPassword());
				if(TextUtils.isEmpty(at)){
					CrmData.setLogged(false);
				}
				else{
					return requestToCrm(ctx, serv_name, typeReq, acOperation, jo, false);
				}
			}

			// The status is stored as a string, so callers compare with "200" and must check the
			// array for null first.
			st = new String[2];
			st[0] = "" + code;
			st[1] = servDataResponse;
			
		}
		catch (Exception e){
			Log.e(LOG_TAG, "requestToCrm E: " + e.getMessage());
		}
		
		return st;
	}
	
	
	/**
	 * The character class accepts digits, "+", "*" and non-word characters such as spaces, dashes
	 * and brackets, so "+1 (23) 45-6" counts as a phone while any letter, or an empty string,
	 * selects a name search.
	 */
	private JSONArray getContactFromMegaPlanByPhone(Context ctx, String name) throws Exception {
		
		JSONArray ja = new JSONArray();
		
		Pattern p = Pattern.compile("^([\\d+\\W*]+)$");
		Matcher m = p.matcher(name);
		
		getContactFromMegaPlan(ctx, ja, name, m.find());
		
		Log.d(LOG_TAG, "getContactByPhone: " + ja.toString());
		
		return ja;
	}	
	
	/**
	 * Fills ja in place. A phone search strips every non-digit, turning "+1 (23) 45-6" into
	 * "123456" against field "phone", while a name search sends the text unchanged against "name".
	 */
	private void getContactFromMegaPlan(Context ctx, JSONArray ja, String name, boolean search_phone) throws Exception {

		String field = null,
				value = null;

		if(!search_phone){
			field = "name";
			value = name;
		}
		else{
			value = name.replaceAll("\\D", "");
			field = "phone";
		}

		// The filter asks for contractors whose field contains the value, sorted by name
		// descending and capped at 25 results, returning only the listed fields.
		String jsonFilter = String.format("{\"fields\":[\"name\",\"type\",\"company\",\"description\",\"contactInfo\"],\"sortBy\":[{\"contentType\":\"SortField\",\"fieldName\":\"name\",\"desc\":true}],\"filter\":{\"contentType\":\"CrmFilter\",\"id\":null,\"config\":{\"contentType\":\"FilterConfig\",\"termGroup\":{\"contentType\":\"FilterTermGroup\",\"join\":\"and\",\"terms\":[{\"contentType\":\"FilterTermString\",\"field\":\"%s\",\"comparison\":\"contains\",\"value\":\"%s\"}]}}},\"limit\":25}", field, value);
		Log.d(LOG_TAG, String.format("getContact field:%s val:%s", field, value));

		// The whole filter JSON is URL-encoded and becomes the raw query string after
		// "contractor?", not a key=value pair.
		jsonFilter = URLEncoder.encode(jsonFilter, "UTF-8");

		String servName = "contractor?" + jsonFilter;

		String st[] = requestToCrm(ctx, servName, 1, null, null, true);		

		// Any non-200 reply or null result leaves ja as it was, which is empty when called from
		// getContactFromMegaPlanByPhone.
		if (st != null && "200".equals(st[0])) {
			JSONObject joFound = new JSONObject(st[1]);
			
			JSONArray ca = joFound.getJSONArray("data");
			if(ca != null && ca.length() != 0){
				for(int ii=0; ii< ca.length(); ii++){					
					JSONObject jo = ca.getJSONObject(ii);	
					
					// A contentType containing "Human" marks a person, whose name is first and
					// last name joined and trimmed; anything else is a company named by its "name"
					// field. A missing contentType throws.
					boolean isContact = jo.getString("contentType").contains("Human");
					
					String s = null;
					if(isContact){
						String fn = jo.optString("firstName");
						String ln = jo.optString("lastName");

						fn = TextUtils.isEmpty(fn) ? "" : fn;
						ln = TextUtils.isEmpty(ln) ? "" : ln;

						s = (fn + " " + ln).trim();
					}
					else{
						s = jo.optString("name");
					}
					
					// Entries with an empty display name or without a contactInfo array are
					// skipped. The phone is the value of the first contactInfo item typed "phone",
					// or "" when there is none.
					if(!TextUtils.isEmpty(s)){
						JSONArray ciArray = jo.optJSONArray("contactInfo");
						if (ciArray == null) {
							continue;
						}

						String lId = jo.optString("id");
						String lP = "";

						for (int kk = 0; kk < ciArray.length(); kk++) {
							JSONObject jj_ci = ciArray.getJSONObject(kk);
							String type = jj_ci.optString("type");
							if ("phone".equals(type)) {
								lP = jj_ci.getString("value");					
								break;
							}
						}

						JSONObject contact = new JSONObject();
						contact.put("Name", s);
						contact.put("Id", lId);
						contact.put("Phone", lP);

						JSONObject atts = new JSONObject();
						atts.put("type", isContact ? "Contacts" : "Companies");

						contact.put("attributes", atts);

						// Appends at the current length, so results keep the server's order.
						ja.put(ja.length(), contact);
					}
				}				
			}
			
		}		
	}

	/**
	 * accountType 1 creates a person through contractorHuman, adding company, firstName and
	 * lastName only when non-empty; any other type creates a company. The description and a single
	 * phone entry are added when present. Success and failure are both logged to CallDetails with
	 * the sent payload.
	 */
	private String createContactInMegaPlan(Context ctx, ContactInfo ci) throws Exception {
		String t = "";

		int nType = ci.accountType;
		Log.d(LOG_TAG, "createContactInMegaPlan accountType: " + nType);

		String disp_name = "";
		String oper = "";
		String oper2 = "";

		String desc = ci.description;
		
		JSONObject jo = new JSONObject();
		
		if (nType == 1) {
			if(!TextUtils.isEmpty(ci.company)){
				jo.put("company", ci.company);
			}
			
			if(!TextUtils.isEmpty(ci.firstName)){
				jo.put("firstName", ci.firstName);
			}
			
			if(!TextUtils.isEmpty(ci.lastName)){
				jo.put("lastName", ci.lastName);
			}
			
			// The display name is trimmed, so an empty first name with last name "Lee" gives
			// "Lee".
			disp_name = (ci.firstName + " " + ci.lastName).trim();
			
			oper = "contractorHuman";
			oper2 = "cr_contact";
		} else {
			if(TextUtils.isEmpty(ci.company)){
				// Writes the fallback back into ci.company, so the caller's ContactInfo also
				// carries the name used.
				ci.company = ci.name;
			}
			jo.put("name", ci.company);
			disp_name = ci.company;
			
			oper = "contractorCompany";
			oper2 = "cr_account";
		}

		if (!TextUtils.isEmpty(desc)){
			jo.put("description", desc);
		}

		if(!TextUtils.isEmpty(ci.number)){
			JSONArray phArr = new JSONArray();
			
			JSONObject ph = new JSONObject();
			ph.put("type", "phone");
			ph.put("value", ci.number);
			
			phArr.put(ph);
			
			jo.put("contactInfo", phArr);
		}
		
		String st[] = requestToCrm(ctx, oper, 3, null, jo, true);

		// On 200 the server's data.id is both returned inside the JSON string and recorded as the
		// CallDetails result; otherwise an empty string is returned.
		if (st != null && "200".equals(st[0])) {
			JSONObject joCrID = new JSONObject(st[1]);
			
			JSONObject jsonr = new JSONObject();			
			jsonr.put("name", disp_name.trim());			
			
			JSONObject data = joCrID.getJSONObject("data");
			String str = data.getString("id");
			jsonr.put("id", str);

			CallDetails.event(ci.callHistoryId, oper2, 1, jo.toString(), str);
			
			t = jsonr.toString();
		}
		else{
			CallDetails.event(ci.callHistoryId, oper2, -1, jo.toString(), "");
		}
		
		return t;
	}	
	
	/**
	 * The end time is the start plus the duration in seconds, so a call at time T lasting 90 s
	 * ends at T + 90000 ms. Both times pass through dateTimeConvert with the same value as both
	 * arguments before formatting. Files are uploaded before the call entry is created so their
	 * ids can go into "attaches".
	 */
	private String sendCallToMegaPlan(Context ctx, ContactInfo ci) throws Exception {
		String t = "";

		long startTimeCall = ci.date;
		long endTimeCall = ci.date + ci.duration * 1000L;
		
		SimpleDateFormat sdf = new SimpleDateFormat(Y4MMDDHHMMSS);
		
		startTimeCall = dateTimeConvert(startTimeCall, startTimeCall);			
		endTimeCall = dateTimeConvert(endTimeCall, endTimeCall);			
		
		String sa = sdf.format(new Date(startTimeCall));						
		sa = sa.replaceAll("[\\s]", "T");
		String se = sdf.format(new Date(endTimeCall));						
		se = se.replaceAll("[\\s]", "T");
		
		// Category id comes from directionType: 2 gives "9", 1 gives "8", and any other value
		// keeps "1".
		int catInt = 1;
		if (ci.directionType == 2) {
			catInt = 9;
		} else if (ci.directionType == 1) {
			catInt = 8;
		}
		
		String whatType = "Call";
		String eventName = getDataSendTitle(ctx, whatType, ci);		
		String oper = "todo";		
		
		JSONObject req = new JSONObject();
		req.put("name", eventName);					

		String desc = ci.description;
		if(!TextUtils.isEmpty(desc)){
			req.put("description", desc);
		}			
		
		JSONObject jc = new JSONObject();
		jc.put("id", "" + catInt);		
		
		req.put("category", jc);
		
		JSONObject jw = new JSONObject();
		
		JSONObject jWFrom = new JSONObject();			
		jWFrom.put("value", sa);
		jWFrom.put("contentType", "DateTime");		
		jw.put("from", jWFrom);
		
		JSONObject jWTo = new JSONObject();			
		jWTo.put("value", se);
		jWTo.put("contentType", "DateTime");		
		jw.put("to", jWTo);
				
		req.put("when", jw);
		
		JSONObject jp = new JSONObject();
		jp.put("contentType", "Participant");

		// The participant's contentType must match the kind of record ci.crmId points to, chosen
		// by the same accountType rule as createContactInMegaPlan.
		String objJ = ci.accountType == 1 ? "ContractorHuman" : "ContractorCompany";
		
		JSONObject jPCont = new JSONObject();
		jPCont.put("id", ci.crmId);
		jPCont.put("contentType", objJ);			
		jp.put("subject", jPCont);
		
		JSONArray ja = new JSONArray();
		ja.put(jp);
		
		req.put("participants", ja);		
		
		//attach records
		JSONArray arra = new JSONArray();
		
		// Each existing file is uploaded on its own and logged with 1 or -1. Only successful
		// uploads add a File reference, so a failed upload does not stop the call entry from being
		// created.
		if(Utils.isFileExists(ci.voice_record_filename)){
			Log.d(LOG_TAG, "sendCall voice_filename: " + ci.voice_record_filename);
			
			int res = -1;
			
			String fileName = Phone2CrmApplication.getAppContext().getString(R.string.call_record);
			String fileId = attachFile(ctx, ci.voice_record_filename, fileName);
			if(!TextUtils.isEmpty(fileId)){
				JSONObject jFile = new JSONObject();
				
				jFile.put("contentType", "File");
				jFile.put("id", fileId);
				
				arra.put(arra.length(), jFile);
				res = 1;
			}
			
			CallDetails.event(ci.callHistoryId, "save_call_rec_crm", res, ci.crmId, ci.voice_record_filename);
		}
		
		if(Utils.isFileExists(ci.note_record_filename)){
			Log.d(LOG_TAG, "sendCall note_filename: " + ci.note_record_filename, 10);
			
			int res = -1;
			
			String fileName = Phone2CrmApplication.getAppContext().getString(R.string.voice_note);
			String fileId = attachFile(ctx, ci.note_record_filename, fileName);
			if(!TextUtils.isEmpty(fileId)){
				JSONObject jFile = new JSONObject();

				jFile.put("contentType", "File");
				jFile.put("id", fileId);

				arra.put(arra.length(), jFile);
				res = 1;
			}
			
			CallDetails.event(ci.callHistoryId, "save_voice_note_crm", res, ci.crmId, ci.note_record_filename);
		}
		
		// "attaches" is sent only when at least one upload returned an id.
		if(arra.length() > 0){
			req.put("attaches", arra);			
		}
		
		Log.d(LOG_TAG, "sendCall jo: " + req.toString());
		
		String st[] = requestToCrm(ctx, oper, 3, null, req, true);
		
		if (st != null && "200".equals(st[0])) {
			JSONObject joCrID = new JSONObject(st[1]);			
						
			JSONObject jdata = joCrID.getJSONObject("data");
			String str = jdata.getString("id");
			
			CallDetails.event(ci.callHistoryId, "cr_call", 1, ci.crmId, str);
			
			t = str;
		}		
		else{
			// The failure log carries the server's body when a reply came back, or "" when
			// requestToCrm returned null.
			CallDetails.event(ci.callHistoryId,  "cr_call", -1, ci.crmId, st != null ? st[1] : "");
		}
		return t;		

	}
	
	/**
	 * Reads four form fields whose "value" is -1 when unset; each unset one becomes the current
	 * time. The start and end dates are each merged with their time through dateTimeConvert. Only
	 * "task" and "call" types send anything. Any missing form object throws a JSONException.
	 */
	private boolean sendAdditionalEventToMegaPlan(Context ctx, ContactInfo ci, JSONObject jo, String type) throws Exception {
		boolean res = false;
		
		Log.he(LOG_TAG, "sendAdditionalEvent jo: " + jo.toString());
		
		long ds = jo.getJSONObject("startDateText").getLong("value") != -1 ? jo.getJSONObject("startDateText").getLong("value") : new Date().getTime();

		long toDate = jo.getJSONObject("endDateText").getLong("value");
		toDate = (toDate != -1) ? toDate : new Date().getTime();

		long ts = jo.getJSONObject("startTimeText").getLong("value") != -1 ? jo.getJSONObject("startTimeText").getLong("value") : new Date().getTime();
		long te = jo.getJSONObject("endTimeText").getLong("value") != -1 ? jo.getJSONObject("endTimeText").getLong("value") : new Date().getTime();

		SimpleDateFormat sdf = new SimpleDateFormat(Y4MMDDHHMMSS);

		ds = dateTimeConvert(ds, ts);
		toDate = dateTimeConvert(toDate, te);

		String sa = sdf.format(new Date(ds));
		sa = sa.replaceAll("[\\s]", "T");
		String se = sdf.format(new Date(toDate));
		se = se.replaceAll("[\\s]", "T");

		//send event
		JSONObject req = new JSONObject();		
		// field that receives the notes text
		String notesKey = "";

		String eventName = jo.getJSONObject("titleEdit").optString("value");
		req.put("name", eventName);
		
		String objJ = ci.accountType == 1 ? "ContractorHuman" : "ContractorCompany";
		
		JSONObject jPCont = new JSONObject();
		jPCont.put("id", ci.crmId);
		jPCont.put("contentType", objJ);			
		String oper = "";
		String event_server = "";
		
		// The type decides the endpoint, the CallDetails event name and which request field
		// receives the notes text.
		switch(type){

		case "task":
			oper = "task";
			event_server = "cr_task";
			notesKey = "statement";
			
			JSONObject jDurMi = new JSONObject();
			jDurMi.put("value", se);
			jDurMi.put("contentType", "DateTime");

			// A task has no start in the request; its deadline is the formatted end date-time.
			req.put("deadline", jDurMi);						

			req.put("isUrgent", false);			
			req.put("isTemplate", false);

			req.put("contractor", jPCont);
			
			// The responsible employee is a fixed object written in the code, not taken from the
			// form or the account.
			JSONObject jOwner = new JSONObject("{\"id\":\"1000003\",\"contentType\":\"Employee\"}");
			req.put("responsible", jOwner);
			break;
			
		case "call":
			oper = "todo";
			event_server = "cr_add_call";
			notesKey = "description";
			
			// org.json accepts the unquoted keys in this literal, so it parses into a normal
			// object.
			req.put("category", new JSONObject("{id: \"1\", contentType: \"TodoCategory\"}"));
			
			JSONObject jw = new JSONObject();
			
			JSONObject jWFrom = new JSONObject();			
			jWFrom.put("value", sa);
			jWFrom.put("contentType", "DateTime");		
			jw.put("from", jWFrom);
			
			JSONObject jWTo = new JSONObject();			
			jWTo.put("value", se);
			jWTo.put("contentType", "DateTime");		
			jw.put("to", jWTo);
					
			req.put("when", jw);
			
			JSONObject jp = new JSONObject();
			jp.put("contentType", "Participant");					
			
			jp.put("subject", jPCont);
			
			JSONArray ja = new JSONArray();
			ja.put(jp);
			
			req.put("participants", ja);
			
			break;
			
		// Unknown types return false before any request is made, and no CallDetails event is
		// logged.
		default:
			Log.e(LOG_TAG, "sendAdditionalEvent Unkn Type: " + type);
			return res;
			
		}		
		
		JSONObject jnotes = jo.getJSONObject("notesEdit");
	    String notes = jnotes.optString("value");

	    // Notes go in only when non-empty, under "statement" for tasks and "description" for
	    // calls.
	    if(!notes.isEmpty()){
	    	req.put(notesKey, jo.getJSONObject("notesEdit").optString("value"));
	    }
		
		Log.d(LOG_TAG, "sendAdditionalEvent type: " + type);
		String st[] = requestToCrm(ctx, oper, 3, null, req, true);			
		
		// Both the logged code and the result depend only on a "200" status; the sent payload is
		// logged either way.
		int code = (st != null && "200".equals(st[0])) ? 1 : -1;
		res = (st != null && "200".equals(st[0])) ? true : false;
		
		CallDetails.event(ci.callHistoryId, event_server, code, ci.crmId, req.toString());		
		
		return res;
	}
	
	/**
	 * Sends one GET per input entry to contractor/{Id}, so a list of n entries makes n requests in
	 * sequence. An entry is kept only if its request returns 200, its display name is non-empty
	 * and contactInfo is present. The output uses the same Name/Id/Phone/attributes shape as the
	 * search results. An input item without "Id" throws.
	 */
	private JSONArray getContactFromMegaPlanById(Context ctx, JSONArray jo) throws Exception {

		Log.d(LOG_TAG, "getContactById incomJA: " + jo.toString());

		JSONArray ja = new JSONArray();

		int len = jo.length();
		if (len == 0)
			return null;

		for (int ii = 0; ii < len; ii++) {
			JSONObject jObj = jo.getJSONObject(ii);

			String lId = jObj.getString("Id");

			String servName = "contractor/" + lId;			

			String st[] = requestToCrm(ctx, servName, 1, null, null, true);		
						
			if (st != null && "200".equals(st[0])) {
				JSONObject joFound = new JSONObject(st[1]);

				JSONObject joData = joFound.getJSONObject("data");
				
				boolean isContact = joData.getString("contentType").contains("Human");
				
				String cName = null;
				if(isContact){
					String fn = joData.optString("firstName");
					String ln = joData.optString("lastName");

					fn = TextUtils.isEmpty(fn) ? "" : fn;
					ln = TextUtils.isEmpty(ln) ? "" : ln;

					cName = (fn + " " + ln).trim();
				}
				else{
					cName = joData.optString("name");	
				}

				if(!TextUtils.isEmpty(cName) && joData.optJSONArray("contactInfo") != null){
					// The phone is copied from the input entry, not read again from the server's
					// contactInfo.
					String lP = jo.getJSONObject(ii).getString("Phone");
					String disp_name = cName;			

					JSONObject contact = new JSONObject();
					contact.put("Name", disp_name);
					contact.put("Id", lId);
					contact.put("Phone", lP);

					JSONObject atts = new JSONObject();
					atts.put("type", isContact ? "Contacts" : "Companies");

					contact.put("attributes", atts);

					ja.put(ja.length(), contact);
				}	
			}

		}

		if (ja.length() > 0) {
			return ja;
		}
		return null;
	}	
		

	//---------------------- custom view configurations ----------------    
    @Override
    public void afterConfigureInflateView(){
        // Each view's tag is its key in the configuration JSON. Start date, start time and end
        // date that are still -1 get the current time; a JSONException on one field is logged and
        // does not stop the others.
        long currTime = Calendar.getInstance().getTimeInMillis();

        TextView sdt = (TextView) mainParentView.findViewById(R.id.start_date_text);
        TextView stt = (TextView) mainParentView.findViewById(R.id.start_time_text);
        TextView edt = (TextView) mainParentView.findViewById(R.id.end_date_text);
        TextView ett = (TextView) mainParentView.findViewById(R.id.end_time_text);

		JSONObject jConf = null;

        try {
			jConf = getItemConfigureJson(sdt.getTag().toString());
            if(jConf.getLong("value") == -1){
                setValue(sdt.getTag().toString(), currTime);
            }
        }
        catch (JSONException e) {
            Log.e(LOG_TAG, "afterConfigureInflateView fDT E: " + e.getMessage());
        }

        try {
			jConf = getItemConfigureJson(stt.getTag().toString());
            if(jConf.getLong("value") == -1){
                setValue(stt.getTag().toString(), currTime);
            }
        }
        catch (JSONException e) {
            Log.e(LOG_TAG, "afterConfigureInflateView fTT E: " + e.getMessage());
        }

        try {
			jConf = getItemConfigureJson(edt.getTag().toString());
            if(jConf.getLong("value") == -1){
                setValue(edt.getTag().toString(), currTime);
            }
        }
        catch (JSONException e) {
            Log.e(LOG_TAG, "afterConfigureInflateView DT E: " + e.getMessage());
        }

        String sFormat = getTimeFormat();
        SimpleDateFormat sdf = new SimpleDateFormat(sFormat);

				jConf = getItemConfigureJson(ett.getTag().toString());
        try {
            if(jConf.getLong("value") == -1){
                // The end time defaults to one hour ahead, so a form opened at 14:05 shows 15:05.
                // This is the only label this method writes text to, and currTime is shifted only
                // after the earlier fields were set.
                currTime = currTime + TimeUnit.MINUTES.toMillis(60);
                setValue(ett.getTag().toString(), currTime);
                ett.setText(sdf.format(currTime));
            }
        }
        catch (JSONException e) {
            Log.e(LOG_TAG, "afterConfigureInflateView TT E: " + e.getMessage());
        }
    }

	@Override
	public void configureView(final View v){
		// The base configuration runs first. Views without a tag stop there, and tags are
		// lowercased before matching, so "BTN" and "btn" are treated alike.
		super.configureView(v);

		String sa = (String) v.getTag();

		if(TextUtils.isEmpty(sa)){
			return;
		}

		sa = sa.toLowerCase();

		switch(sa){
			case "btn" :
				v.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						Toast.makeText(context, "test click", Toast.LENGTH_SHORT).show();
					}
				});
				break;

			default:
				break;
		}
	}

    /**
     * Copies the date values and the title and note text into the configuration before any check,
     * so they are stored even when the method returns false. Each failed check shows a toast,
     * focuses the field and sets its error.
     */
    @Override
    public boolean saveDataToJson() throws JSONException{
        View eTmp = mainParentView;

		String ai = (String) eTmp.getTag();

		EditText title_edit = (EditText) eTmp.findViewById(R.id.title_edit);
		EditText note_edit = (EditText) eTmp.findViewById(R.id.note_edit);
		TextView ett = (TextView) eTmp.findViewById(R.id.end_date_text);

		View v = null;

        setValue("viewDateText", getItemConfigureJson("startDateText").getLong("value"));
        setValue("viewEndDateText", getItemConfigureJson("endDateText").getLong("value"));

        setValue(title_edit.getTag().toString(), title_edit.getText().toString());
        setValue(note_edit.getTag().toString(), note_edit.getText().toString());

        if(TextUtils.isEmpty(title_edit.getText())){
            Toast.makeText(context, context.getString(R.string.error_field_required), Toast.LENGTH_LONG).show();
            v = title_edit;
            v.setFocusableInTouchMode(true);
            v.requestFocus();
            ((EditText)v).setError(context.getString(R.string.error_field_required));
            return false;
        }

        // The start date after the end date is rejected, with the error shown on the end date
        // field.
        if(getItemConfigureJson("startDateText").getLong("value") > getItemConfigureJson("endDateText").getLong("value")){
            Toast.makeText(context, context.getString(R.string.date_range_error), Toast.LENGTH_LONG).show();
            v = ett;
            v.setFocusableInTouchMode(true);
            v.requestFocus();
            ((TextView)v).setError(context.getString(R.string.date_range_error));
            return false;
        }

		// When both dates are equal, the displayed time labels are parsed with the current time
		// format and compared. A parse failure returns false with only a log entry. Equal times
		// pass because after is strict, while 15:00 to 14:00 is rejected.
		if(getItemConfigureJson("startDateText").getLong("value") == getItemConfigureJson("endDateText").getLong("value")){
			TextView stt = (TextView) eTmp.findViewById(R.id.start_time_text);
			TextView ett2 = (TextView) eTmp.findViewById(R.id.end_time_text);
			SimpleDateFormat sdf = new SimpleDateFormat(getTimeFormat());
			Date d1 = null;
			Date d2 = null;

			try{
				d1 = sdf.parse(stt.getText().toString());
				d2 = sdf.parse(ett2.getText().toString());
			}
			catch(ParseException pe){
				Log.e(LOG_TAG, "saveDataToJson; comparing time error parse: " + pe.getMessage());
				return false;
			}

			if(d1.after(d2)){
				Toast.makeText(context, context.getString(R.string.date_range_error), Toast.LENGTH_LONG).show();
				v = stt;
				v.setFocusableInTouchMode(true);
				v.requestFocus();
				((TextView)v).setError(context.getString(R.string.date_range_error));
				return false;
			}
		}
        return true;
    }

	@Override
	public void setValue(String src, long time){
		super.setValue(src, time);
	}

	@Override
	public void setValue(String src, String value){
		super.setValue(src, value);
	}

	@Override
	public JSONObject getItemConfigureJson(String src){
		return super.getItemConfigureJson(src);
	}

	/**
	 * Does nothing in multi mode; otherwise it opens the login screen from the given context.
	 */
	private void launchLoginActivity(Context ctx){
		if(CrmData.isMultiMode()){
			return;
		}

		Intent intent = new Intent(ctx, LoginActivity.class);
		ctx.startActivity(intent);
	}

	/**
	 * Every source key maps to the same task/call form layout.
	 */
	@Override
	public int getInflateResourceId(String src){
		return R.layout.activity_edit_task_megaplan;
	}
	
	//------------------------------------------------------------
	private class RestClientM {

		/**
		 * params build only the GET query string, multipleParams only the POST multipart body, and
		 * headers are applied to both.
		 */
		private ArrayList <NameValuePair> params;
		private ArrayList <NameValuePair> headers;
		private ArrayList <NameValuePair> multipleParams;

		private String url = "";

		/**
		 * These fields hold the result of the last execute. response is reset to null before
		 * reading, so it stays null if reading the body fails; errorMessage is only logged.
		 */
		private int responseCode;
		private String errorMessage;
		private String response;

		public String getResponse() {
			return response;
		}

		public int getResponseCode() {
			return responseCode;
		}

		public void addMultipleParam(String name, String value) {
			multipleParams.add(new NameValuePair(name, value));
		}

		public void addParam(String name, String value) {
			params.add(new NameValuePair(name, value));
		}

		public void addHeader(String name, String value) {
			headers.add(new NameValuePair(name, value));
		}

		public RestClientM(String url) {
			this.url = url;
			params = new ArrayList<>();
			headers = new ArrayList<>();
			multipleParams = new ArrayList<>();
		}

		String ERROR_STREAM_SUCC = "Open ErrorStream - succ!";
		/**
		 * Only GET and POST are handled. Errors are caught and logged here, and the status is read
		 * again, so callers inspect getResponseCode and getResponse rather than relying on
		 * exceptions.
		 */
		public void execute(int method) throws Exception  {
			switch(method) {
				case GET: {
					//add parameters
					String combinedParams = "";

					HttpURLConnection urlConnection = null;

					try {
						// Values are URL-encoded but names are not. For params (q,"a b") and
						// (n,"2"), the "?" prefix has length 1, so the first pair goes in without
						// "&", giving "?q=a+b&n=2".
						if(!params.isEmpty()){
							combinedParams += "?";
							for(NameValuePair p : params)
							{
								String paramString = p.getName() + "=" + URLEncoder.encode(p.getValue(),"UTF-8");
								if(combinedParams.length() > 1)
								{
									combinedParams  +=  "&" + paramString;
								}
								else
								{
									combinedParams += paramString;
								}
							}
						}
						if(!TextUtils.isEmpty(combinedParams)){
							Log.hd(LOG_TAG, "param=" + combinedParams);
						}

						URL ur = new URL(url + combinedParams);
						urlConnection = (HttpURLConnection) ur.openConnection();
						urlConnection.setRequestMethod("GET");

						//handle headers
						for (NameValuePair h : headers){
							urlConnection.setRequestProperty(h.getName(), h.getValue());
						}

						int respCode = 400;

						// If the first status read throws an IOException, it is read once more; an
						// exception from the second read goes to the outer handlers.
						try {
							respCode = urlConnection.getResponseCode();
						}
						catch (IOException e){
							respCode = urlConnection.getResponseCode();
						}

						responseCode = respCode;
						response = null;

						BufferedReader br = null;
						// A 200 reply is read from the input stream; other statuses read the error
						// stream. A null error stream makes the reader constructor throw, which
						// also falls back to the input stream.
						if(respCode == 200){
							br = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
						}
						else {
							try{
								br = new BufferedReader(new InputStreamReader(urlConnection.getErrorStream()));
								Log.d(LOG_TAG, ERROR_STREAM_SUCC, 9);
							}
							catch (Exception p){
								br = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
							}
						}

						String line = "";
						StringBuilder responseOutput = new StringBuilder();
						// Each line gets "\n" added, so a non-empty response always ends with a
						// newline.
						while((line = br.readLine()) != null) {
							responseOutput.append(line + "\n");
						}

						br.close();

						response = responseOutput.toString();
					}
					catch (SocketTimeoutException ee){
						responseCode = urlConnection.getResponseCode();

						errorMessage = ee.getLocalizedMessage();
						Log.e(LOG_TAG, "ER GET; E1: " + errorMessage);
						Log.d(LOG_TAG, "ER GET TIMEOUT");
					} catch (Exception e) {
						responseCode = urlConnection.getResponseCode();

						errorMessage = e.getLocalizedMessage();
						Log.e(LOG_TAG, "ER GET; E1: " + errorMessage);
						Log.d(LOG_TAG, "ER GET code: " + responseCode);
					} finally{
						try{
							urlConnection.disconnect();
						}
						catch (Exception ee){
							errorMessage = ee.getLocalizedMessage();
							Log.e(LOG_TAG, "ER GET E2: " + errorMessage);
							Log.d(LOG_TAG, "ER get responseCode: " + responseCode);
						}
					}
					break;
				}
				case POST:{
					HttpURLConnection conn = null;

					try {

						URL url = new URL(this.url);

						conn = (HttpURLConnection) url.openConnection();
						conn.setUseCaches(false);
						conn.setDoOutput(true);

						conn.setDoInput(true);

						// The boundary uses the current time in milliseconds and is repeated in
						// the Content-Type header and in the body, so both must use the same
						// value.
						final String boundary = "--------------" + System.currentTimeMillis();

						conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);

						// Custom headers are applied after Content-Type, so one with the same name
						// would replace the multipart type.
						for (NameValuePair h : headers){
							conn.setRequestProperty(h.getName(), h.getValue());
						}

						DataOutputStream outputStream = new DataOutputStream(conn.getOutputStream());
						PrintWriter writer = new PrintWriter(new OutputStreamWriter(outputStream, "UTF-8"), true); // true = autoFlush, important!

						outputStream.writeBytes("");

						if(multipleParams.size() > 0){

							StringBuilder sb = new StringBuilder();

					        // each body parameter is separated by the boundary
							for (int index = 0; index <multipleParams.size(); index ++) {
								NameValuePair nvp = multipleParams.get(index);
								sb.append("--" + boundary);
								sb.append(LINE_FEED);
								sb.append("Content-Disposition: form-data; name=\"" + nvp.getName() + "\"");
								sb.append(LINE_FEED);
								sb.append(LINE_FEED);
								sb.append(nvp.getValue());
								sb.append(LINE_FEED);
							}

							sb.append("--" + boundary);

							sb.append("--");
							sb.append(LINE_FEED);
							writer.append(sb.toString());
							writer.flush();
						}

						// Closing the writer completes the body before getResponseCode, which
						// waits for the server reply.
						writer.close();

						outputStream.close();

						responseCode = conn.getResponseCode();
						response = null;

						BufferedReader br = null;
						if(responseCode == 200){
							br = new BufferedReader(new InputStreamReader(conn.getInputStream()));
						}
						else {
							try {
								br = new BufferedReader(new InputStreamReader(conn.getErrorStream()));
								Log.d(LOG_TAG, ERROR_STREAM_SUCC, 5);
							} catch (Exception t) {
								br = new BufferedReader(new InputStreamReader(conn.getInputStream()));
							}
						}

						StringBuilder responseOutput = new StringBuilder();
						String line = "";
						while ((line = br.readLine()) != null) {
							responseOutput.append(line + "\n");
						}
						br.close();

						response = responseOutput.toString();
				    }
					catch(Exception re){
						errorMessage = re.getLocalizedMessage();
						responseCode = conn.getResponseCode();

						Log.e(LOG_TAG, "ExecuteRequest; PM6: " + errorMessage);
						Log.i(LOG_TAG, "ExecuteRequest; responseCode: " + responseCode + "; POST_MULTIPART_METHOD", 3);
					} finally{
						try{
							conn.disconnect();
						}
						catch(Exception rer){
							errorMessage = rer.getLocalizedMessage();
							responseCode = conn.getResponseCode();

							Log.e(LOG_TAG, "ExecuteRequest; PM7: " + errorMessage);
							Log.i(LOG_TAG, "ExecuteRequest; responseCode: "  + responseCode + "; POST_MULTIPART_METHOD", 3);
						}
					}
					break;
				}
			}
		}
		/**
		 * Multipart bodies use CRLF line endings between boundaries, headers and values.
		 */
		private static final String LINE_FEED = "\r\n";
	}
}
