/*
 * Connects the app's CRM interface to two backends and picks one on every call through
 * Prefs.getPrefsPtr().isDynamicsGP(). One backend is the 2011 organization-data OData service at
 * CrmData.getCrmUrl(), which takes a bearer token. That token comes from a password grant against
 * login.windows.net, addressed by a tenant key scraped from the organization page. The other
 * backend is a v8.0 web API on a host built from the stored user name, which authenticates with a
 * cookie. Credentials and keys are shared through CrmData, and failures are reported through
 * ErrorLog, which callers check afterwards. The class also fills the task-editing form: it picks
 * the layout, seeds empty dates and times, and copies widget values into the item configuration.
 */
package com.fenvidex.phone2crm.CRMS;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.fenvidex.phone2crm.CrmData;
import com.fenvidex.phone2crm.R;
import com.fenvidex.phone2crm.activity.LoginActivity;
import com.fenvidex.phone2crm.interfaces.IBaseConfig;
import com.fenvidex.phone2crm.structure.ContactInfo;
import com.fenvidex.phone2crm.tools.EntityBaseConfig;
import com.fenvidex.phone2crm.tools.ErrorLog;
import com.fenvidex.phone2crm.tools.Log;
import com.fenvidex.phone2crm.tools.Prefs;
import com.fenvidex.phone2crm.tools.RestClient;

import java.io.UnsupportedEncodingException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Each public override tests the isDynamicsGP flag itself rather than caching it, so changing the
 * preference reroutes the next call without building a new instance.
 */
public class DynamicsGP extends EntityBaseConfig implements IBaseConfig {

	/**
	 * Sets US-style date and time patterns for the inherited form code. The later getTimeFormat
	 * call in afterConfigureInflateView reads these patterns back.
	 */
	public DynamicsGP(Context context) {
		super(context);
		setDateFormat("MM/dd/yyyy");
		setTimeFormat("hh:mm a");
		// Runs after the defaults so that it overrides them. Under a Japanese default locale, the
		// 12-hour "hh:mm a" is replaced by a 24-hour HH pattern.
		if (Locale.getDefault().getLanguage().equalsIgnoreCase("ja")) {
			setDateFormat("yyyy年 MM月 dd日");
			setTimeFormat("HH時 mm分");
		}
	}

	private final String selectQueryUri = "api/data/v8.0";
	/**
	 * Relative paths that requestToDynamicsGP appends to its host. Single-record reads add "(id)",
	 * for example contactsUri + "(abc)".
	 */
	private final String contactsUri = "api/data/v8.0/contacts";
	private final String leadsUri = "api/data/v8.0/leads";

	/**
	 * Activity collections. sendAdditionalEventToDynamicsGP picks one from its type code, and
	 * callsUrl + "(id)" also addresses one existing call for reading and updating.
	 */
	private final String callsUrl = "api/data/v8.0/phonecalls";
	private final String tasksUrl = "api/data/v8.0/tasks";
	private final String appointmentUrl = "api/data/v8.0/appointments";


	/**
	 * Type codes for sendAdditionalEventToDynamicsGP. Any other value is sent as an appointment.
	 */
	private final int DynamicsCall = 1;
	private final int DynamicsTask = 2;




	private final String LOG_TAG = "Configure";



	/**
	 * The domain argument is ignored, and login always goes through the bearer-token path. The
	 * result is a token, an empty string when no key or token could be obtained, or null after a
	 * network exception.
	 */
	@Override
	public String crmLogin(Context context, String crmUrl, String login, String password, String domain) throws Exception {
		return msdynamicsCrmLogin(context, login, password, crmUrl);
	}

	/**
	 * Returns the id of the created activity, which is later passed back as callID to
	 * updateDataAboutCallToCrm, or an empty string on failure.
	 */
	@Override
	public String sendDataAboutCallToCrm(Context context, ContactInfo contactInfo) throws Exception {
		if (Prefs.getPrefsPtr().isDynamicsGP()) {
			return sendCallToDynamicsGP(context, contactInfo);
		} else {
			return sendCallToMsDynamicsCrm(context, contactInfo.crmId, contactInfo, true);
		}
	}

	/**
	 * Clears ErrorLog first so that the error checks made here and by the caller reflect only this
	 * send. The returned flag is the helper's own result: true only when the backend accepted the
	 * record.
	 */
	@Override
	public boolean sendDataToCrm(Context context, ContactInfo contactInfo, JSONObject json) throws Exception {
		boolean error = false;
		ErrorLog.clear();
		if (json == null) {
			Log.e(LOG_TAG, "sendDataToCrm: Empty JSON");
			ErrorLog.set(0, "Empty JSON", "", "");
			return false;
		}
		// The type must be non-empty. In one mode only "call" and "task" are accepted, ignoring
		// case, and any other value returns false without an ErrorLog entry. In the other mode the
		// string is passed through, and anything other than "call" becomes a task.
		String type = json.optString("typeDataSend");
		if (TextUtils.isEmpty(type)) {
			Log.e(LOG_TAG, "sendDataToCrm: Unkn TypeDataSend");
			ErrorLog.set(0, "Unkn TypeDataSend", "", "");
			return false;
		}
		if (Prefs.getPrefsPtr().isDynamicsGP()) {
			if (type.equalsIgnoreCase("call")) {
				error = sendAdditionalEventToDynamicsGP(context, contactInfo, json, DynamicsCall);
			}else if (type.equalsIgnoreCase("task")) {
				error = sendAdditionalEventToDynamicsGP(context, contactInfo, json, DynamicsTask);
			}else {
				return false;
			}
		} else {
			error = sendSomeCallsToMSDynamicsCrm(context, contactInfo, json, type);
		}

		return error;
	}

	/**
	 * Returns a JSON string of the form {"name": ..., "id": ...} on success and an empty string on
	 * failure. The non-GP path gets no custom fields here.
	 */
	@Override
	public String createContactInCrm(Context context,
			ContactInfo contactInfo) throws Exception {
		if (Prefs.getPrefsPtr().isDynamicsGP()) {
			return createContactInDynamicsGP(context, contactInfo);
		} else {
			return createContactInMSDynamicsCrm(context, contactInfo, null);
		}
	}

	/**
	 * onlyContact is not consulted. Both backends search contacts first and then leads, and return
	 * one merged array.
	 */
	@Override
	public JSONArray searchObjectEvent(Context context, String term, boolean onlyContact) throws Exception {
		if(Prefs.getPrefsPtr().isDynamicsGP()){
			// on search by phone number
			return getContactFromDynamicsGPByPhone(context, term);
		} else {
			return getContactFromMSDynamicsCrmByNameAndPhone(context, term);
		}
	}

	/**
	 * The two backends read the Type field of each entry differently. The GP path treats "contact"
	 * as a contact and anything else as a lead. The other path treats "0" as a lead and anything
	 * else as a contact.
	 */
	@Override
	public JSONArray searchObjectID(Context context, JSONArray array)
			throws Exception {
		if (Prefs.getPrefsPtr().isDynamicsGP()) {
			return getContactFromDynamicsGPById(context, array);
		} else {
			return getContactFromMSDynamicsCrmById(context, array);
		}

	}

	/**
	 * callID is the activity id returned earlier by sendDataAboutCallToCrm. Both branches add
	 * audioName to that activity's existing description rather than replacing it.
	 */
	@Override
	public boolean updateDataAboutCallToCrm(Context context, String callID, String audioName) throws Exception {
		boolean result;
		if (Prefs.getPrefsPtr().isDynamicsGP()) {
			result = addCallRecordToTaskGP(callID, audioName);
		} else {
			result = updateDataAboutCallToCrmByDynamicsCrm(context, callID, audioName);
		}
		return result;
	}

	private String trimEndingW(String str) {
		if (!TextUtils.isEmpty(str)) {
			Pattern pEnd = Pattern.compile("(.*\\w)\\W*");
			Matcher pm = pEnd.matcher(str);
			if (pm.matches()) {
				str = pm.group(1);
			}
		}
		return str;
	}

	/**
	 * Rebuilds only the first match, joining its capture groups in order and putting replaceStr in
	 * place of group numbGr. Any text outside the match is dropped. For example, the pattern
	 * "(^\W*)(\w[\w\-]+)\/\.*" with group 1 replaced by "" turns " 'abc-1/x" into "abc-1". Returns
	 * "" when numbGr is below 1, nothing matches, there are too few groups, or the pattern fails
	 * to compile.
	 */
	private String hidePartStr(String str, String patern, int numbGr, String replaceStr) {
		if (numbGr < 1) {
			Log.e(LOG_TAG, "hidePartStr; E0: numbGr < 1");
			return "";
		}
		try {
			Pattern pEnd = Pattern.compile(patern);
			Matcher pm = pEnd.matcher(str);
			if (pm.find()) {
				if (pm.groupCount() < numbGr) {
					return "";
				}
				StringBuffer sb = new StringBuffer();
				for (int i = 1; i < (1 + pm.groupCount()); i++) {
					if (i == numbGr) {
						sb.append(replaceStr);
					} else {
						sb.append(pm.group(i));
					}
				}
				return sb.toString();
			} else {
				return "";
			}
		} catch (Exception e) {
			Log.e(LOG_TAG, "hidePartStr; E: " + e.getMessage(), 1);
			return "";
		}

	}

	/**
	 * Looks only at the 80 characters after the marker and takes the first word-and-hyphen run
	 * that is followed by "/". If fewer than 80 characters remain, substring throws, and the
	 * caller's catch turns that into an empty key. A missing marker gives null.
	 */
	private String findMsDynamBaseUrlInResponse(String res, String substr) {
		String baseUrl = null;
		int pos = res.indexOf(substr);
		if (pos < 0)
			return null;
		String strPart = res.substring(pos + substr.length(), pos + substr.length() + 80);
		baseUrl = hidePartStr(strPart, "(^\\W*)(\\w[\\w\\-]+)\\/\\.*", 1, "");
		return baseUrl;
	}


	/**
	 * The URL is trimmed here and again inside msdynamicsCrmGetToken, so a trailing slash or
	 * punctuation in the entered address is harmless. An exception leaves null and records
	 * unable_resolve_host.
	 */
	private String msdynamicsCrmLogin(Context context, String login, String password, String gCrmUrl) {
		String gToken = null;
		gCrmUrl = trimEndingW(gCrmUrl);
		try {
			gToken = msdynamicsCrmGetToken(context, login, password, gCrmUrl, true);
		} catch (Exception e) {
			Log.e(LOG_TAG, "msdynamicsCrmLogin; E: " + e.getMessage());
			ErrorLog.set(0, context.getString(R.string.unable_resolve_host), "");
		}
		return gToken;
	}

	/**
	 * Returns the stored security key unless it is empty or toUpdateKey is set. Otherwise it loads
	 * the organization-data endpoint with execute(1) and scrapes the tenant segment from the page.
	 * The result is a key, an empty string on a non-200 response or an exception, or null when no
	 * marker yields a value.
	 */
	private String getMsdynamicsCrmConstantBaseUrl(Context context, String gCrmUrl, boolean toUpdateKey) {
		Log.d(LOG_TAG, "getMsdynamicsCrmConstantBaseUrl", 5);
		String key = CrmData.getCrmSecurityKey();
		if (TextUtils.isEmpty(key) || toUpdateKey) {
			try {
				gCrmUrl = trimEndingW(gCrmUrl);
				gCrmUrl += "/xrmservices/2011/organizationdata.svc";
				Log.d(LOG_TAG, "getMsdynamicsCrmConstantBaseUrl1; url: " + gCrmUrl, 10);
				RestClient restClient = new RestClient(gCrmUrl);
				restClient.execute(1);
				String res = restClient.getResponse();
				if (restClient.getResponseCode() == 200) {
					String findVal = "Constants.BASE_URL";
					// Tries three markers in order: BASE_URL, then SIGNOUTFORGET_URL_TEMPLATE,
					// then the form's post action. It stops at the first one that yields a
					// non-empty value. After the third try, key holds whatever that try returned,
					// which may be null.
					for (int i = 0; i < 3; i++) {
						key = findMsDynamBaseUrlInResponse(res, findVal);
						if (!TextUtils.isEmpty(key))
							break;
						// Switches to the second marker after the first pass and to the third
						// after the second. The assignment made on the last pass is never read,
						// because the loop ends.
						if (i == 0)
							findVal = "Constants.SIGNOUTFORGET_URL_TEMPLATE";
						else
							findVal = "post\" action";
					}
				} else {
					// A non-200 response and an exception both produce "", so callers can treat
					// every failure with a single TextUtils.isEmpty check.
					Log.e(LOG_TAG, "getMsdynamicsCrmConstantBaseUrl response " + res);
					key = "";
				}
			} catch (Exception e) {
				Log.e(LOG_TAG, "getMsdynamicsCrmConstantBaseUrl E: " + e.getMessage());
				key = "";
			}
		}
		return key;
	}

	/**
	 * Gets a token by password grant. It posts a form body with execute(3) to the token endpoint,
	 * whose path segment is the tenant key. On 200 it saves the URL, login, password and
	 * access_token through CrmData.saveCrmAccountInfo and returns the token. On 400 it records a
	 * shortened error message. Other statuses return "", and an exception returns null with
	 * unable_resolve_host in ErrorLog.
	 */
	private String msdynamicsCrmGetToken(Context context, String login, String password, String crmUrl, boolean isLog) throws Exception {
		Log.d(LOG_TAG, String.format("msdynamicsCrmGetToken "), 5);
		String clientId = "YOUR_CLIENT_ID";
		crmUrl = trimEndingW(crmUrl);
		String key = CrmData.getCrmSecurityKey();
		Log.d(LOG_TAG, "msdynamicsCrmGetToken " + key, 5);
		// The key is scraped only when none is stored. Without a key the token endpoint cannot be
		// addressed, so the method returns "" before making any request.
		if (TextUtils.isEmpty(key))
			key = getMsdynamicsCrmConstantBaseUrl(context, crmUrl, true);
		if (TextUtils.isEmpty(key))
			return "";
		// The body is form-encoded text, not JSON. It goes through setJSON as a raw string, and
		// the matching Content-Type header is added just below.
		String ccode = String.format("grant_type=password&scope=openid&client_id=%s&resource=%s&username=%s&password=%s", clientId, crmUrl, login,
				password);
		String codeUrl = String.format(" https://login.windows.net/%s/oauth2/token", key);
		try {
			RestClient rcl = new RestClient(codeUrl);
			rcl.setJSON(ccode);
			rcl.addHeader("Content-Type", "application/x-www-form-urlencoded");
			rcl.execute(3);
			Log.d(LOG_TAG, String.format("msdynamicsCrmGetToken token cod - %d", rcl.getResponseCode()), 5);

			if (rcl.getResponseCode() == 200) {
				JSONObject jo = new JSONObject(rcl.getResponse());
				CrmData.saveCrmAccountInfo(crmUrl, login, password, jo.optString("access_token"), "", false);
				return jo.optString("access_token");
			}

			if (rcl.getResponseCode() == 400) {
				JSONObject jo = new JSONObject(rcl.getResponse());
				String msg = jo.optString("error_description");
				if (!TextUtils.isEmpty(msg)) {
					// This error means the tenant key is stale. When isLog is true, the key is
					// scraped again, and the token request is retried once with isLog false, so
					// the recursion never goes deeper than one level. If the fresh key equals the
					// old one, no retry is made, since it would fail the same way.
					if (msg.contains("No service namespace named")) {
						if (isLog) {
							String key2 = getMsdynamicsCrmConstantBaseUrl(context, crmUrl, true);
							if (!key2.equalsIgnoreCase(key)) {
								return msdynamicsCrmGetToken(context, login, password, crmUrl, false);
							}
						}
					}
					// Keeps only the readable middle of error_description. For "CODE1: Invalid
					// password. Trace ID: x", group 1 "CODE1" is replaced by "", and group 2 gives
					// "Invalid password". A message without a Trace suffix does not match and
					// becomes "".
					msg = hidePartStr(msg, "^([^:]+)\\W*(\\w.*\\w)\\W*Trace.*", 1, "");
					Log.d(LOG_TAG, String.format("msdynamicsCrmGetToken err ") + msg, 5);
					ErrorLog.set(rcl.getResponseCode(), msg, "");
				}
			}
			return "";
		} catch (Exception e) {
			Log.e(LOG_TAG, "msdynamicsCrmGetToken E: " + e.getMessage());
			ErrorLog.set(0, context.getString(R.string.unable_resolve_host), "");
			return null;
		}
	}

	/**
	 * Fetches a single record ($top=1) from LeadSet or ContactSet and returns the raw response
	 * body, from which a caller can read the available field names. With an empty key and no
	 * recorded error it returns "" at once. With an error already recorded it still sends the
	 * request, with an empty bearer.
	 */
	public String getCustomFields(Context context, boolean lead) {

		try {
			String key = CrmData.getCrmKey();

			if (TextUtils.isEmpty(key) && !ErrorLog.isError())
				return "";
			Log.d(LOG_TAG, "getCustomFields " + " lead - " + lead, 5);
			String url;
			if (lead) {
				url = "/xrmservices/2011/organizationdata.svc/LeadSet?$top=1";
			} else {
				url = "/xrmservices/2011/organizationdata.svc/ContactSet?$top=1";
			}
			url = String.format("%s%s", trimEndingW(CrmData.getCrmUrl()), url);
			RestClient rcl = new RestClient(url);
			rcl.addHeader("Content-Type", "application/json");
			rcl.addHeader("Authorization", "Bearer " + key);
			Log.d(LOG_TAG, "getCustomFields; url: " + url, 3);
			JSONObject sendJo = new JSONObject();
			rcl.setJSON(sendJo);
			rcl.execute(1);
			String response = rcl.getResponse();
			Log.d(LOG_TAG, "responcecode: " + rcl.getResponseCode());
			if (!TextUtils.isEmpty(response))
				Log.d(LOG_TAG, "getCustomFields; response = " + response.substring(0, Math.min(500, response.length())), 5);

			// The 401 pattern shared by all bearer requests: note the current key, re-scrape, and
			// call again only if CrmData.getCrmKey() has changed. Otherwise control falls through
			// to return "".
			if (rcl.getResponseCode() == 201 || rcl.getResponseCode() == 200) {
				return response;
			} else if (rcl.getResponseCode() == 401) {
				String key2 = CrmData.getCrmKey();
				getMsdynamicsCrmConstantBaseUrl(context, CrmData.getCrmUrl(), true);
				if (!TextUtils.equals(CrmData.getCrmKey(), key2)) {
					Log.d(LOG_TAG, "getCustomFields; try 2nd attempt", 5);
					return getCustomFields(context, lead);
				}
			} else {
				// Any other status is parsed as an OData error body, and the result is "" in every
				// case. A body that is not JSON throws, and the catch below records
				// unable_resolve_host.
				JSONObject jo = new JSONObject(response);
				String message = jo.getJSONObject("error").getJSONObject("message").optString("value");
				if (!TextUtils.isEmpty(message)) {
					return "";
				}
			}
		} catch (Exception e) {
			Log.e(LOG_TAG, "getCustomFields; E: " + e.getMessage());
			ErrorLog.set(0, context.getString(R.string.unable_resolve_host), "");
		}
		return "";

	}

	/**
	 * Field names follow the 2011 PascalCase schema. In org.json, put with a null value removes
	 * the key, so any null ContactInfo field is simply left out of the body.
	 */
	private JSONObject getMsDynamicsContactJson(Context context, ContactInfo contactInfo) {
		JSONObject sendJo = new JSONObject();
		try {
			sendJo.put("FirstName", contactInfo.firstName);
			sendJo.put("LastName", contactInfo.lastName);
			sendJo.put("Description", contactInfo.description);
			sendJo.put("Telephone1", contactInfo.number);
			sendJo.put("Company", contactInfo.company);
		} catch (JSONException e) {
			Log.e(LOG_TAG, "getMsDynamicsContactJson; E: " + e.getMessage());
		}
		return sendJo;
	}

	/**
	 * RegardingObjectId links the activity to its record: accountType 1 links a contact, and any
	 * other value links a lead. ScheduledEnd is the current moment in UTC, in the
	 * yyyy-MM-ddTHH:mm:ssZ layout.
	 */
	private JSONObject getMsDynamicsCallJson(Context context, String crmId, ContactInfo contactInfo, boolean call) {
		JSONObject sendJo = new JSONObject();
		try {

			sendJo.put("Description", contactInfo.description);

			JSONObject regObjId = new JSONObject();
			if (contactInfo.accountType == 1) { // contact
				regObjId.put("LogicalName", "contact");
			} else {
				regObjId.put("LogicalName", "lead");
			}

			regObjId.put("Id", crmId);

			final TimeZone tz = TimeZone.getTimeZone("UTC");
			DateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US); // Quoted "Z" to indicate UTC, no timezone offset
			df.setTimeZone(tz);
			String nowAsISO = df.format(new Date(System.currentTimeMillis()));
			Log.d("1234kkk1", nowAsISO);
			sendJo.put("ScheduledEnd", nowAsISO);

			// Duration is in seconds and is rounded up to whole minutes, with at least 1. For
			// example, 0 s gives 1, 59 s gives 1, 60 s gives 2 and 125 s gives 3.
			long dur = contactInfo.duration / 60 + 1;

			if (call) {
				sendJo.put("Subject", getDataSendTitle(context, "call", contactInfo));
				sendJo.put("ActualDurationMinutes", dur);
			} else
				sendJo.put("Subject", getDataSendTitle(context, "task", contactInfo));

			sendJo.put("RegardingObjectId", regObjId);
		} catch (JSONException e) {
			Log.e(LOG_TAG, "getMsDynamicsCallJson; E: " + e.getMessage());
			ErrorLog.set(0, context.getString(R.string.cannot_parse), "");
		}
		return sendJo;
	}

	/**
	 * Posts a phone call or task to PhoneCallSet or TaskSet, built by getMsDynamicsCallJson. On
	 * 200 or 201 it returns the GUID of the new record, and otherwise it returns "". An empty key
	 * with no recorded error skips the request.
	 */
	private String sendCallToMsDynamicsCrm(Context context, String crmId, ContactInfo contactInfo, boolean call) {

		try {
			String key = CrmData.getCrmKey();

			if (TextUtils.isEmpty(key) && !ErrorLog.isError())
				return "";
			Log.d(LOG_TAG, "sendToMsDynamicsCrm" + " " + " lead - " + call, 5);
			JSONObject sendJo = getMsDynamicsCallJson(context, crmId, contactInfo, call);

			String url;
			if (call) {
				url = "/xrmservices/2011/organizationdata.svc/PhoneCallSet";
			} else {
				url = "/xrmservices/2011/organizationdata.svc/TaskSet";
			}
			String url1 = String.format("%s%s", trimEndingW(CrmData.getCrmUrl()), url);
			RestClient rcl = new RestClient(url1);
			rcl.addHeader("Content-Type", "application/json");
			rcl.addHeader("Accept", "application/json");
			rcl.addHeader("Authorization", "Bearer " + key);
			rcl.setJSON(sendJo);
			Log.d(LOG_TAG, "sendToCrm; url: " + url1, 3);
			Log.d(LOG_TAG, "sendToCrm; Json: " + sendJo.toString(), 3);
			rcl.execute(3);
			String response = rcl.getResponse();
			if (!TextUtils.isEmpty(response))
				Log.d(LOG_TAG, "sendToCrm; response = " + response.substring(0, Math.min(500, response.length())), 5);

			if (rcl.getResponseCode() == 201 || rcl.getResponseCode() == 200) {
				// crmId
				int start = response.indexOf("(guid'");
				int end = response.indexOf("')");
				String crmIdd = response.substring(start + 6, end);
				return crmIdd;
			} else if (rcl.getResponseCode() == 401) {
				// Records a 400 entry before the key refresh, so ErrorLog shows a failure even
				// when the following retry runs.
				ErrorLog.set(400, context.getString(R.string.unable_resolve_host), "");
				String key2 = CrmData.getCrmKey();
				getMsdynamicsCrmConstantBaseUrl(context, CrmData.getCrmUrl(), true);
				if (!TextUtils.equals(CrmData.getCrmKey(), key2)) {
					Log.d(LOG_TAG, "sendToMsDynamicsCrm; try 2nd attempt", 5);
					sendCallToMsDynamicsCrm(context, crmId, contactInfo, call);
				}
			} else {
				JSONObject jo = new JSONObject(response);
				String message = jo.getJSONObject("error").getJSONObject("message").optString("value");
				if (!TextUtils.isEmpty(message)) {
					Log.d(LOG_TAG, "sendCallToMsDynamicsCrm; message: " + message);
					return "";
				}
			}
		} catch (Exception e) {
			Log.e(LOG_TAG, "sendCallToMsDynamicsCrm; E: " + e.getMessage());

		}
		return "";

	}

	/**
	 * Reads one phone call by GUID and returns a compact JSON string with its Description and its
	 * owner's Id and LogicalName. updateDataAboutCallToCrmByDynamicsCrm needs all three to rewrite
	 * the record. getString throws when Description is absent or null, and the catch then makes
	 * the result "".
	 */
	private String getTask(String crmId) {
		try {
			String key = CrmData.getCrmKey();

			if (TextUtils.isEmpty(key) && !ErrorLog.isError())
				return "";

			String url = "/xrmservices/2011/organizationdata.svc/PhoneCallSet(guid'" + crmId + "')";
			String url1 = String.format("%s%s", trimEndingW(CrmData.getCrmUrl()), url);
			RestClient rcl = new RestClient(url1);
			rcl.addHeader("Content-Type", "application/json");
			rcl.addHeader("Accept", "application/json");
			rcl.addHeader("Authorization", "Bearer " + key);
			Log.d(LOG_TAG, "getTask; url: " + url1, 3);
			JSONObject sendJo = new JSONObject();
			rcl.setJSON(sendJo);
			rcl.execute(1);
			String response = rcl.getResponse();
			if (!TextUtils.isEmpty(response))
				Log.d(LOG_TAG, "getTask; response = " + response.substring(0, Math.min(500, response.length())), 5);

			if (rcl.getResponseCode() == 201 || rcl.getResponseCode() == 200) {
				JSONObject jsonObject = new JSONObject(response);
				String desc = jsonObject.getJSONObject("d").getString("Description");
				JSONObject jsonOwnerId = jsonObject.getJSONObject("d").getJSONObject("OwnerId");
				String owId = jsonOwnerId.getString("Id");
				String owLN = jsonOwnerId.getString("LogicalName");

				JSONObject jo = new JSONObject().put("Description", desc);
				jo.put("Id", owId);
				jo.put("LogicalName", owLN);

				Log.d(LOG_TAG, "getTask responce; " + jo.toString(), 5);
				return jo.toString();
			} else if (rcl.getResponseCode() == 401) {
				String key2 = CrmData.getCrmKey();
				getMsdynamicsCrmConstantBaseUrl(context, CrmData.getCrmUrl(), true);
				if (!TextUtils.equals(CrmData.getCrmKey(), key2)) {
					Log.d(LOG_TAG, "getTask; try 2nd attempt", 5);
					return getTask(crmId);
				}
			} else {
				JSONObject jo = new JSONObject(response);
				String message = jo.getJSONObject("error").getJSONObject("message").optString("value");
				if (!TextUtils.isEmpty(message)) {
					return "";
				}
			}
		} catch (Exception e) {
			Log.e(LOG_TAG, "getTask; E: " + e.getMessage());
			ErrorLog.set(0, context.getString(R.string.unable_resolve_host), "");
		}
		return "";
	}

	/**
	 * Works in two steps: getTask reads the current description and owner, then a MERGE (a POST
	 * carrying X-HTTP-Method) writes the description with recName appended. An empty result from
	 * getTask makes the JSONObject constructor throw outside the try, so that exception reaches
	 * the caller.
	 */
	public boolean updateDataAboutCallToCrmByDynamicsCrm(Context context, String crmId, String recName) throws Exception {

		JSONObject task = new JSONObject(getTask(crmId));
		String description = task.optString("Description");
		String logicalName = task.optString("LogicalName");
		String id = task.optString("Id");

		// The owner is sent back unchanged, together with StateCode Value 1. For example, a
		// description "Note" and recName "rec1.mp3" produce the Description "Note rec1.mp3".
		String raw = "{\"Description\":\"%s\",\"OwnerId\":{\"Id\":\"%s\",\"LogicalName\": \"%s\"},\"StateCode\":{\"Value\":1}}";
		String resDesc = description + " " + recName;
		String json = String.format(raw, resDesc, id, logicalName);

		try {
			String key = CrmData.getCrmKey();

			if (TextUtils.isEmpty(key) && !ErrorLog.isError())
				return false;

			String url = "/xrmservices/2011/organizationdata.svc/PhoneCallSet(guid'" + crmId + "')";
			String url1 = String.format("%s%s", trimEndingW(CrmData.getCrmUrl()), url);
			RestClient rcl = new RestClient(url1);
			rcl.addHeader("Content-Type", "application/json");
			rcl.addHeader("Accept", "application/json");
			rcl.addHeader("Authorization", "Bearer " + key);
			rcl.addHeader("X-HTTP-Method", "MERGE");
			rcl.setJSON(json);
			rcl.execute(3);
			String response = rcl.getResponse();
			Log.d(LOG_TAG, "responcecode: " + rcl.getResponseCode());

			if (!TextUtils.isEmpty(response))
				Log.d(LOG_TAG, "updateDataAboutCallToCrm; response = " + response.substring(0, Math.min(500, response.length())), 5);
			// 204 counts as success because a MERGE answers with no content.
			if (rcl.getResponseCode() == 201 || rcl.getResponseCode() == 200|| rcl.getResponseCode() == 204) {
				return true;

			} else if (rcl.getResponseCode() == 401) {
				String key2 = CrmData.getCrmKey();
				getMsdynamicsCrmConstantBaseUrl(context, CrmData.getCrmUrl(), true);
				if (!TextUtils.equals(CrmData.getCrmKey(), key2)) {
					Log.d(LOG_TAG, "updateDataAboutCallToCrm; try 2nd attempt", 5);
					return updateDataAboutCallToCrmByDynamicsCrm(context, crmId, recName);
				}
			} else {
				JSONObject jo = new JSONObject(response);
				String message = jo.getJSONObject("error").getJSONObject("message").optString("value");
				if (!TextUtils.isEmpty(message)) {
					return false;
				}
			}
		} catch (Exception e) {
			Log.e(LOG_TAG, "updateDataAboutCallToCrm; E: " + e.getMessage());
			ErrorLog.set(0, context.getString(R.string.unable_resolve_host), "");
		}
		return false;
	}

	/**
	 * Unlike the contact body, a lead uses CompanyName and carries a fixed Subject. Null values
	 * are dropped by put in the same way.
	 */
	private JSONObject getMsDynamicsLeadJson(Context context, ContactInfo contactInfo) {
		JSONObject sendJo = new JSONObject();
		try {
			sendJo.put("FirstName", contactInfo.firstName);
			sendJo.put("LastName", contactInfo.lastName);
			sendJo.put("Description", contactInfo.description);
			sendJo.put("Telephone1", contactInfo.number);
			sendJo.put("CompanyName", contactInfo.company);
			sendJo.put("Subject", "CallTracker for MS DynamicsGP");
		} catch (JSONException e) {
			Log.e(LOG_TAG, "getMsDynamicsLeadJson; E: " + e.getMessage());
		}
		return sendJo;
	}

	/**
	 * accountType 0 creates a lead. Type 1, and any other value, leaves lead false and creates a
	 * contact. Custom fields are merged into the body before posting. On 201 the method returns
	 * {"name": "First Last", "id": GUID}, and it returns "" otherwise.
	 */
	public String createContactInMSDynamicsCrm(Context context, ContactInfo contactInfo, JSONObject jocustomfields) {
		try {
			String key = CrmData.getCrmKey();

			// Unlike the other bearer methods, an empty key always stops here. token_missing is
			// recorded if no earlier error is present.
			if (TextUtils.isEmpty(key)) {
				if (!ErrorLog.isError())
					ErrorLog.set(0, context.getString(R.string.token_missing), "");
				return "";
			}
			boolean lead = false;
			if (contactInfo.accountType == 1) { // contact
				// send Contact
				lead = false;
			} else if (contactInfo.accountType == 0) { // lead
				lead = true;
			}

			Log.d(LOG_TAG, "sendToMsDynamicsCrm" + " " + " lead - " + lead, 5);
			JSONObject sendJo;
			if (lead) {
				sendJo = getMsDynamicsLeadJson(context, contactInfo);
			} else {
				sendJo = getMsDynamicsContactJson(context, contactInfo);
			}

			String url;
			if (lead) {
				url = "/xrmservices/2011/organizationdata.svc/LeadSet";
			} else {
				url = "/xrmservices/2011/organizationdata.svc/ContactSet";
			}

			if (jocustomfields != null) {
				// Work with jocustomfields
				Log.d(LOG_TAG, "transferredcustomentity- "+jocustomfields.toString(),5);
				// Each custom key is copied into the request body. Nested objects, such as
				// option-set values with a Value field, are copied whole, and other values are
				// copied in their string form. A key that matches a standard field overwrites it.
				Iterator<String> keys = jocustomfields.keys();
				String key1;
				while (keys.hasNext()) {
					key1 = keys.next();
					if (jocustomfields.optJSONObject(key1) != null) {
						if ((jocustomfields.optJSONObject(key1).optString("Value") != null) && (jocustomfields.optJSONObject(key1).optString("Value") != null)) {
							sendJo.put(key1, jocustomfields.optJSONObject(key1));
						}
					} else {
						if (jocustomfields.optString(key1) != null) {
							sendJo.put(key1, jocustomfields.optString(key1));
						}
					}
				}
			}

			String url1 = String.format("%s%s", trimEndingW(CrmData.getCrmUrl()), url);
			RestClient rcl = new RestClient(url1);
			rcl.addHeader("Content-Type", "application/json");
			rcl.addHeader("Accept", "application/json");
			rcl.addHeader("Authorization", "Bearer " + key);
			rcl.setJSON(sendJo);
			Log.d(LOG_TAG, "sendToCrm; url: " + url1, 3);
			Log.d(LOG_TAG, "sendToCrm; Json: " + sendJo.toString(), 3);

			rcl.execute(3);
			String response = rcl.getResponse();
			if (!TextUtils.isEmpty(response)) {
				Log.d(LOG_TAG, "sendToCrm; response = " + response.substring(0, Math.min(500, response.length())), 5);
			}

			if (rcl.getResponseCode() == 201) {
				// crmId
				String crmIdd = "";
				// The id lies between the first "guid'" and the first "')". Adding 5 skips that
				// five-character marker.
				int start = response.indexOf("guid'");
				int end = response.indexOf("')");
				crmIdd = response.substring(start + 5, end);
				String name = sendJo.getString("FirstName");
				name = name.concat(" ").concat(sendJo.getString("LastName"));

				JSONObject newjson = new JSONObject().put("name", name);
				newjson.put("id", crmIdd);
				return newjson.toString();
			} else if (rcl.getResponseCode() == 401) {
				String key2 = CrmData.getCrmKey();
				getMsdynamicsCrmConstantBaseUrl(context, CrmData.getCrmUrl(), true);
				if (!TextUtils.equals(CrmData.getCrmKey(), key2)) {
					Log.d(LOG_TAG, "createContactInMSDynamicsCrm; try 2nd attempt", 5);
					// The retry after a key refresh passes null for the custom fields, so the
					// second attempt sends only the standard fields.
					return createContactInMSDynamicsCrm(context, contactInfo, null);
				}
			} else {
				JSONObject jo = new JSONObject(response);
				String message = jo.getJSONObject("error").getJSONObject("message").optString("value");
				if (!TextUtils.isEmpty(message)) {
					Log.d(LOG_TAG, "createContactInMSDynamicsCrm; message: " + message);
					return "";
				}
			}
		} catch (Exception e) {
			Log.e(LOG_TAG, "createContactInMSDynamicsCrm; E: " + e.getMessage());
		}
		return "";
	}

	/**
	 * Runs the contact search and then the lead search, mapping each hit to {Name, Id, Phone,
	 * attributes{type}}. If searchContacts returns "", the JSONObject constructor throws, so a
	 * failed contact search also skips the lead search. An empty final array records no_results.
	 */
	private JSONArray getContactFromMSDynamicsCrmByNameAndPhone(Context context, String toSearch) {
		JSONArray jArray = new JSONArray();
		try {
			String serand = searchContacts(context, false, toSearch);
			JSONObject jo = new JSONObject(serand);
			jo = jo.getJSONObject("d");
			JSONArray array = jo.getJSONArray("results");
			int len = array.length(); // Now you can very conveniently get the length of the list of users returned.
			for (int i = 0; i < len; i++) {
				jo = array.getJSONObject(i);
				String fullName = jo.getString("FirstName") + " " + jo.getString("LastName");

				String crmId = jo.getString("ContactId");
				String phone = jo.optString("Telephone1");

				JSONObject attr = new JSONObject().put("type", "Contacts");
				jArray.put(new JSONObject().put("Name", fullName).put("Id", crmId).put("Phone", phone).put("attributes", attr));
			}


			serand = searchContacts(context, true, toSearch);
			jo = new JSONObject(serand);
			jo = jo.getJSONObject("d");
			array = jo.getJSONArray("results");
			len = array.length(); // Now you can very conveniently get the length of the list of leads returned.
			for (int i = 0; i < len; i++) {
				jo = array.getJSONObject(i);
				String fullName = jo.getString("FirstName") + " " + jo.getString("LastName");

				String crmId = jo.getString("LeadId");
				String phone = jo.optString("Telephone1");

				JSONObject attr = new JSONObject().put("type", "Leads");
				jArray.put(new JSONObject().put("Name", fullName).put("Id", crmId).put("Phone", phone).put("attributes", attr));

			}

		} catch (JSONException e) {
			Log.e(LOG_TAG, "getContactFromMSDynamicsCrmByNameAndPhone; E: " + e.getMessage());
		}
		if (jArray.length() < 1)
			ErrorLog.set(0, context.getString(R.string.no_results), "");
		return jArray;
	}

	/**
	 * Builds an OData 2011 $filter that ORs substringof over the first name, last name, Telephone1
	 * and MobilePhone, with spaces written as %20. For example, "555" yields
	 * substringof('555',FirstName)%20or%20... The search text is inserted exactly as given.
	 * Returns the raw body on 200 or 201, and "" otherwise.
	 */
	private String searchContacts(Context context, boolean lead, String toSearch) {

		try {
			String key = CrmData.getCrmKey();

			Log.d(LOG_TAG, "sendToMsDynamicsCrm" + " " + " lead - " + lead, 5);
			String url;
			if (lead) {
				url = "/xrmservices/2011/organizationdata.svc/LeadSet?" + "$select=FirstName,LastName,Telephone1,LeadId" + "&$filter="
						+ "substringof('" + toSearch + "',FirstName)" + "%20or%20" + "substringof('" + toSearch + "',Telephone1)" + "%20or%20"
						+ "substringof('" + toSearch + "',MobilePhone)" + "%20or%20" + "substringof('" + toSearch + "',LastName)";
			} else {
				url = "/xrmservices/2011/organizationdata.svc/ContactSet?" + "$select=FirstName,LastName,Telephone1,MobilePhone,ContactId"
						+ "&$filter=" + "substringof('" + toSearch + "',FirstName)" + "%20or%20" + "substringof('" + toSearch + "',MobilePhone)"
						+ "%20or%20" + "substringof('" + toSearch + "',Telephone1)" + "%20or%20" + "substringof('" + toSearch + "',LastName)";
			}
			String url1 = String.format("%s%s", trimEndingW(CrmData.getCrmUrl()), url);
			RestClient rcl = new RestClient(url1);
			rcl.addHeader("Content-Type", "application/json");
			rcl.addHeader("Accept", "application/json");
			rcl.addHeader("Authorization", "Bearer " + key);
			Log.d(LOG_TAG, "searchContacts; url: " + url1, 3);
			JSONObject sendJo = new JSONObject();
			rcl.setJSON(sendJo);

			rcl.execute(1);
			String response = rcl.getResponse();
			Log.d(LOG_TAG, "responcecode: " + rcl.getResponseCode());
			// Parse failures in this block are only logged, so a body that is not JSON still
			// reaches the status checks below.
			try {
				if (!TextUtils.isEmpty(response)) {
					Log.d(LOG_TAG, "searchContacts; response = " + response.substring(0, Math.min(500, response.length())), 5);
					JSONObject jsonObject = new JSONObject(response);
					String message = jsonObject.optString("Message");
					// When the server reports this generic processing error, a new token is
					// requested with the stored credentials, saved, and the search is repeated.
					// After that the method goes on to evaluate the status code of this first
					// response.
					if (message.equalsIgnoreCase("There was an error processing the request.")) {
						Log.d(LOG_TAG, "searchContacts; isbadresponce ", 5);
						if (!ErrorLog.isError())
							Log.d(LOG_TAG, "searchContacts; isbadresponce 2", 5);
						String token = msdynamicsCrmGetToken(context, CrmData.getCrmUserName(), CrmData.getCrmPassword(), trimEndingW(CrmData.getCrmUrl()), true);
						if (!TextUtils.isEmpty(token)) {
							CrmData.saveCrmAccountInfo(CrmData.getCrmUrl(), CrmData.getCrmUserName(), CrmData.getCrmPassword(), token, CrmData.getCrmSecurityKey(), false);
							searchContacts(context, lead, toSearch);
							Log.d(LOG_TAG, "searchContacts; isbadresponce 4" , 5);
						}else {
							if (!ErrorLog.isError())
								Log.d(LOG_TAG, "searchContacts; isbadresponce 3", 5);
							return "";
						}

					}

				}
			}catch (Exception e){
				Log.d(LOG_TAG, "searchContacts; E1" + e.getMessage(), 5);
			}

			if (rcl.getResponseCode() == 201 || rcl.getResponseCode() == 200) {
				return response;
			} else if (rcl.getResponseCode() == 401) {
				String key2 = CrmData.getCrmKey();
				getMsdynamicsCrmConstantBaseUrl(context, CrmData.getCrmUrl(), true);
				if (!TextUtils.equals(CrmData.getCrmKey(), key2)) {
					Log.d(LOG_TAG, "searchContacts; try 2nd attempt", 5);
					return searchContacts(context, lead, toSearch);
				}
			} else {
				JSONObject jo = new JSONObject(response);
				String message = jo.getJSONObject("error").getJSONObject("message").optString("value");
				if (!TextUtils.isEmpty(message)) {
					return "";
				}
			}
		} catch (Exception e) {
			Log.e(LOG_TAG, "searchContacts; E: " + e.getMessage());
			ErrorLog.set(0, context.getString(R.string.unable_resolve_host), "");
		}
		return "";
	}

	/**
	 * Matches a whole string made of three word characters, then "_", then word characters only,
	 * except where all of the first three come from a, c, i and "_". For example, "new_field"
	 * gives true, while "aci_field" and "new_fi-eld" give false.
	 */
	public boolean checkString(String target) {
		return target.matches("^[\\d\\w]{3}[_][\\d\\w]*") && !target.matches("^[aci_]{3}[_][\\d\\w]*");
	}

	/**
	 * Sends an activity built from the form JSON instead of from ContactInfo. A type of "call"
	 * goes to PhoneCallSet and anything else to TaskSet. Returns true only on 200 or 201.
	 */
	private boolean sendSomeCallsToMSDynamicsCrm(Context context, ContactInfo contactInfo, JSONObject json, String taskType ) {

		try {
			String key = CrmData.getCrmKey();

			if (TextUtils.isEmpty(key) && !ErrorLog.isError())
				return false;
			boolean call = taskType.equalsIgnoreCase("call");
			Log.d(LOG_TAG, "sendToMsDynamicsCrm" + " " + " lead - " + call, 5);
			JSONObject sendJo = getMsDynamicsCall(context, contactInfo.crmId, contactInfo, call, json);

			String url;
			if (call) {
				url = "/xrmservices/2011/organizationdata.svc/PhoneCallSet";
			} else {
				url = "/xrmservices/2011/organizationdata.svc/TaskSet";
			}
			String url1 = String.format("%s%s", trimEndingW(CrmData.getCrmUrl()), url);
			RestClient rcl = new RestClient(url1);
			rcl.addHeader("Content-Type", "application/json");
			rcl.addHeader("Accept", "application/json");
			rcl.addHeader("Authorization", "Bearer " + key);
			rcl.setJSON(sendJo);
			Log.d(LOG_TAG, "sendToCrm; url: " + url1, 3);
			Log.d(LOG_TAG, "sendToCrm; Json: " + sendJo.toString(), 3);
			rcl.execute(3);
			String response = rcl.getResponse();
			if (!TextUtils.isEmpty(response))
				Log.d(LOG_TAG, "sendToCrm; response = " + response.substring(0, Math.min(500, response.length())), 5);

			if (rcl.getResponseCode() == 201 || rcl.getResponseCode() == 200) {
				return true;
			} else if (rcl.getResponseCode() == 401) {
				ErrorLog.set(400, context.getString(R.string.unable_resolve_host), "");
				String key2 = CrmData.getCrmKey();
				getMsdynamicsCrmConstantBaseUrl(context, CrmData.getCrmUrl(), true);
				if (!TextUtils.equals(CrmData.getCrmKey(), key2)) {
					Log.d(LOG_TAG, "sendToMsDynamicsCrm; try 2nd attempt", 5);
					sendSomeCallsToMSDynamicsCrm(context, contactInfo, json, taskType );
				}
			} else {
				JSONObject jo = new JSONObject(response);
				String message = jo.getJSONObject("error").getJSONObject("message").optString("value");
				if (!TextUtils.isEmpty(message)) {
					Log.d(LOG_TAG, "sendCallToMsDynamicsCrm; message: " + message);
					return false;
				}
			}

		} catch (Exception e) {
			Log.e(LOG_TAG, "sendCallToMsDynamicsCrm; E: " + e.getMessage());
		}
		return false;

	}


	/**
	 * Reads form entries by name: title becomes Description and notes becomes Subject. A call also
	 * gets the rounded-up duration in minutes. A task gets PriorityCode.Value from the status
	 * entry and a ScheduledEnd built from duedate and duetime. A missing entry throws
	 * JSONException, which returns the partial body with cannot_parse recorded.
	 */
	private JSONObject getMsDynamicsCall(Context context, String crmId, ContactInfo contactInfo, boolean call, JSONObject json) {

		Log.d("1234jsonbeforecall", json.toString());
		JSONObject sendJo = new JSONObject();
		try {
			String title = json.getJSONObject("title").optString("value");
			String notes = json.getJSONObject("notes").optString("value");

			sendJo.put("Description", title);

			JSONObject regObjId = new JSONObject();
			JSONObject prioCode = new JSONObject();
			if (contactInfo.accountType == 1) { // contact
				regObjId.put("LogicalName", "contact");
			} else {
				regObjId.put("LogicalName", "lead");
			}

			regObjId.put("Id", crmId);

			if (call) {
				long dur = contactInfo.duration / 60 + 1;
				sendJo.put("Subject", notes);
				sendJo.put("ActualDurationMinutes", dur);
			} else {
				prioCode.put("Value", json.getJSONObject("status").getString("value"));

				long dateLong = Long.parseLong(json.getJSONObject("duedate").getString("value"));
				long timeLonh = Long.parseLong(json.getJSONObject("duetime").getString("value"));
				// -1 marks an unset date or time, and the current time is used for the missing
				// part before dateTimeConvert combines them. When both are -1, now is used
				// directly. For a call, prioCode stays an empty object and is still sent.
				long newDate = -1;
				if (dateLong != -1 && timeLonh != -1) {
					newDate = dateTimeConvert(dateLong, timeLonh);
				} else if (dateLong == -1 && timeLonh != -1) {
					newDate = dateTimeConvert(System.currentTimeMillis(), timeLonh);
				} else if (timeLonh == -1 && dateLong != -1) {
					newDate = dateTimeConvert(dateLong, System.currentTimeMillis());
				} else if (timeLonh == -1 && dateLong == -1) {
					newDate = System.currentTimeMillis();
				}


				final TimeZone tz = TimeZone.getTimeZone("UTC");
				DateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US); // Quoted "Z" to indicate UTC, no timezone offset
				df.setTimeZone(tz);
				String nowAsISO = df.format(new Date(newDate));
				sendJo.put("ScheduledEnd", nowAsISO);
				sendJo.put("Subject", notes);
			}

			sendJo.put("RegardingObjectId", regObjId);
			sendJo.put("PriorityCode", prioCode);
		} catch (JSONException e) {
			Log.e(LOG_TAG, "getMsDynamicsCallJson; E: " + e.getMessage());
			ErrorLog.set(0, context.getString(R.string.cannot_parse), "");
		}
		return sendJo;
	}

	/**
	 * The id argument is a relative path built by the caller, such as
	 * ".../ContactSet(guid'x')?&$select=...", and it is appended to the CRM URL unchanged. Returns
	 * the raw body on 200 or 201, and "" otherwise.
	 */
	private String getContactById(Context context, String id) {
		try {
			String key = CrmData.getCrmKey();

			if (TextUtils.isEmpty(key) && !ErrorLog.isError())
				return "";

			Log.d(LOG_TAG, "sendToMsDynamicsCrm" + " " + " lead - " + id, 5);
			String url = id;

			String url1 = String.format("%s%s", trimEndingW(CrmData.getCrmUrl()), url);
			RestClient rcl = new RestClient(url1);
			rcl.addHeader("Content-Type", "application/json");
			rcl.addHeader("Accept", "application/json");
			rcl.addHeader("Authorization", "Bearer " + key);
			Log.d(LOG_TAG, "searchContacts; url: " + url1, 3);
			JSONObject sendJo = new JSONObject();
			rcl.setJSON(sendJo);

			rcl.execute(1);
			String response = rcl.getResponse();
			Log.d(LOG_TAG, "responcecode: " + rcl.getResponseCode());
			if (!TextUtils.isEmpty(response))
				Log.d(LOG_TAG, "searchContacts; response = " + response.substring(0, Math.min(500, response.length())), 5);
			if (rcl.getResponseCode() == 201 || rcl.getResponseCode() == 200) {
				return response;
			} else if (rcl.getResponseCode() == 401) {
				String key2 = CrmData.getCrmKey();
				getMsdynamicsCrmConstantBaseUrl(context, CrmData.getCrmUrl(), true);
				if (!TextUtils.equals(CrmData.getCrmKey(), key2)) {
					Log.d(LOG_TAG, "searchContacts; try 2nd attempt", 5);
					return getContactById(context, id);
				}
			} else {
				JSONObject jo = new JSONObject(response);
				String message = jo.getJSONObject("error").getJSONObject("message").optString("value");
				if (!TextUtils.isEmpty(message)) {
					return "";
				}
			}
		} catch (Exception e) {
			Log.e(LOG_TAG, "searchContacts; E: " + e.getMessage());
			ErrorLog.set(0, context.getString(R.string.unable_resolve_host), "");
		}
		return "";
	}

	/**
	 * Fetches each referenced record by GUID. Type "0" is looked up in LeadSet and anything else
	 * in ContactSet. The output Id is the one from the input, not the one read back. A failure on
	 * one item skips only that item. no_results is recorded whenever the array is still empty
	 * after an item.
	 */
	public JSONArray getContactFromMSDynamicsCrmById(Context context, JSONArray jsonArray) throws JSONException {
		JSONArray jArray = new JSONArray();
		int len = jsonArray.length();
		if (len == 0)
			return jArray;
		String id, typ, url, responseS, fName, LName, cId, cPhone, cFullN;
		String typeP;
		String typeS;
		String unParsId="";

		for (int i = 0; i < len; i++) {
			id = jsonArray.getJSONObject(i).getString("Id");
			typ = jsonArray.getJSONObject(i).getString("Type");
			if (typ.equalsIgnoreCase("0")) {
				url = "LeadSet";
				unParsId="LeadId";
				typeP = "Telephone1";
				typeS = "Leads";
			} else {
				url = "ContactSet";
				typeP = "Telephone1";
				typeS = "Contacts";
				unParsId="ContactId";
			}
			try {
				url = "/xrmservices/2011/organizationdata.svc/"+url+"(guid'" + id + "')?&$select=FirstName,LastName," +typeP+ ","+unParsId;
				responseS = getContactById(context,url);
				JSONObject jsonObject = new JSONObject(responseS);
				jsonObject = jsonObject.getJSONObject("d");
				fName = jsonObject.getString("FirstName");
				LName = jsonObject.getString("LastName");
				cFullN = fName + " " + LName;
				cId = jsonObject.getString(unParsId);
				cPhone = jsonObject.optString(typeP);
				jArray.put(new JSONObject().put("Name", cFullN).put("Id", id).put("Phone", cPhone).put("attributes", new JSONObject().put("type", typeS)));
			} catch (JSONException e) {
				Log.e(LOG_TAG, "getContactFromMSDynamicsCrmById; E: " + e.getMessage());
			}
			if (jArray.length() < 1)
				ErrorLog.set(0, context.getString(R.string.no_results), "");
		}
		return jArray;
	}


	// DynamicsGP methods:
	private String[] requestToDynamicsGP(Context context, String url, int method, String param)
			throws UnsupportedEncodingException, JSONException {
		String response;
		String code;
		String login = CrmData.getCrmUserName();
		url = "https://" + login + ".dynamics.gp/" + url; // crmUrl
		String MSISAuth = CrmData.getCrmPassword();
		String key = CrmData.getCrmKey();

		if (TextUtils.isEmpty(MSISAuth) || TextUtils.isEmpty(key)) {
			launchLoginActivity(context);
			return null;
		}
		Log.d(LOG_TAG, "requestToDynamicsGP; url = " + url + ";\nparams = " + param, 7);
		// create rest client
		RestClient rc = new RestClient(url);
		rc.addHeader("Content-Type", "application/json; charset=utf-8");
		rc.addHeader("Accept", "application/json");
		rc.addCookies("MSISAuth", MSISAuth);// add cookies
		// add params; methods 3 and 7 send a JSON body
		if (method == 3 || method == 7) {
			rc.setJSON(new JSONObject(param));
			Log.d(LOG_TAG, "requestToDynamicsGP; method=POST_JSON_METHOD, json: " + new JSONObject(param));
		} else {
			// Query text is split at "&" and each pair at "=". For example,
			// "$select=fullname,telephone1&$filter=contains(fullname, '5')" becomes two
			// parameters, "$select" and "$filter". Empty param text adds nothing.
			if (param.contains("&")) {
				String[] parArr = param.split("&");
				for (String str : parArr) {
					rc.addParam(str.split("=")[0], str.split("=")[1]);
				}
			} else if (!TextUtils.isEmpty(param)) {
				rc.addParam(param.split("=")[0], param.split("=")[1]);
			}
		}
		// execute the request; using self-signed certificate!
		rc.setUsedSelfSignedCertificat(true);
		try {
			rc.execute(method);
		} catch (Exception e) {
			Log.e(LOG_TAG, "requestToDynamicsGP; E: " + e.getMessage(), 1);
			return null;
		}
		// read response
		response = rc.getResponse();
		int responseCode = rc.getResponseCode();
		Log.d(LOG_TAG, "requestToDynamicsGP; code: " + responseCode + ";  response = " + response);
		code = responseCode + "";

		// Create requests answer 204 with no body, so the new record's id is read from this header
		// by the callers.
		return new String[] { code, response, rc.getHeader("OData-EntityId") };
	}

	/**
	 * Searches contacts and then leads, adding both sets of results to one shared array in that
	 * order. When either request fails or is rejected, whatever was already gathered is still
	 * returned.
	 */
	private JSONArray getContactFromDynamicsGPByPhone(Context context, String cpp) throws Exception {
		JSONArray jArray = new JSONArray();
		Pattern pattern = Pattern.compile("[^a-zA-ZА-яа-я]"); // the pattern to search for
		Matcher hasSpecial = pattern.matcher(cpp);
		boolean hasSpecialChar = hasSpecial.find();

		getContactOrLeadFromDynamicsGP(context, jArray, cpp, true, hasSpecialChar);  // search in Contact
		getContactOrLeadFromDynamicsGP(context, jArray, cpp, false, hasSpecialChar); // search in Lead
		Log.d(LOG_TAG, "getContactFromDynamicsGPByPhone:: " + jArray);
		return jArray;
	}


	/**
	 * Strips "+" from the search text, so "+15551234" searches "15551234". It then matches
	 * contacts on fullname or telephone1 and leads on fullname or mobilephone using OData
	 * contains. A 400 response records the server's code and message, and a 401 opens the login
	 * screen.
	 */
	private void getContactOrLeadFromDynamicsGP(Context context, JSONArray jArray, String searchWord, boolean toGetContact, boolean hasSpecial) throws Exception {

		String param, set, responseS, typP, typeS;

		searchWord = searchWord.replace("+", "");
		String cpp = searchWord;

		if (toGetContact) {
			param = "$select=fullname,telephone1" + "&$filter=" + "contains(fullname, '" + cpp + "')" + " or " + "contains(telephone1, '" + cpp + "')";
			set = "api/data/v8.0/contacts";
			typP = "telephone1";
			typeS = "Contacts";
		} else {
			param = "$select=fullname,mobilephone" + "&$filter=" + "contains(fullname, '" + cpp + "')" + " or " + "contains(mobilephone, '" + cpp + "')";
			set = "api/data/v8.0/leads";
			typP = "mobilephone";
			typeS = "Leads";
		}

		int len;
		String fName;
		String phone;
		String[] result = requestToDynamicsGP(context, set, 1, param);
		if (result == null) return;

		Log.d(LOG_TAG, "getContactOrLeadFromDynamicsGP; code - " + result[0] + "; response - " + result[1]);
		responseS = result[1];
		if (result[0].equalsIgnoreCase("200")) {
			// Removes a leading Unicode byte-order mark, which would otherwise make the JSONObject
			// constructor reject the body.
			responseS = responseS.replaceFirst("\uFEFF", "");
			Log.d(LOG_TAG, "getContactOrLeadFromDynamicsGP; response = " + responseS, 7);
			JSONArray ja = new JSONObject(responseS).optJSONArray("value");
			Log.d(LOG_TAG, "getContactOrLeadFromDynamicsGP; response = " + responseS, 7);
			len = ja.length();
			for (int i = 0; i < len; i++) {
				try {
					JSONObject jo = ja.getJSONObject(i);
					JSONObject regObjId = new JSONObject();
					if (toGetContact) {
						regObjId.put("Id", "" + jo.optString("contactid"));
						phone = jo.optString(typP);
					} else {
						regObjId.put("Id", "" + jo.optString("leadid"));
						phone = jo.optString(typP);
					}
					fName = jo.optString("fullname");
					regObjId.put("Name", fName);
					regObjId.put("Phone", phone);

					regObjId.put("attributes", new JSONObject().put("type", typeS));

					addToJSONArrayDynamicsGP(jArray, regObjId);


				} catch (Exception e) {
					Log.e(LOG_TAG, "getContactOrLeadFromDynamicsGP; E: " + e.getMessage());
					return;
				}
			}
			Log.d(LOG_TAG, "getContactOrLeadFromDynamicsGP; ja = " + jArray, 7);
		} else if (result[0].equalsIgnoreCase("400")) {
			JSONObject jerr = new JSONObject(result[1]);
			ErrorLog.set(0, "Error in request. Code [" + jerr.optJSONObject("error").optString("code") + "]",
					jerr.optJSONObject("error").optString("message"), "");
			Log.e(LOG_TAG, "Error in request 400. Code [" + jerr.optJSONObject("error").optString("code") + "]. Message: "
					+ jerr.optJSONObject("error").optString("message"));
		} else if (result[0].equalsIgnoreCase("401")) {
			launchLoginActivity(context);
			return;
		}
	}

	/**
	 * Does nothing in multi mode, so a background failure in that mode only leaves its error
	 * rather than opening the login screen.
	 */
	private static void launchLoginActivity(Context context) {
		if (CrmData.isMultiMode())
			return;
		Intent intent = new Intent(context, LoginActivity.class);
		context.startActivity(intent);
	}

	/**
	 * Putting at index length() appends the object to the end of the array.
	 */
	private void addToJSONArrayDynamicsGP(JSONArray jsonArr, JSONObject jo) {
		try {
			jsonArr.put(jsonArr.length(), jo);
		} catch (JSONException e) {
			Log.e(LOG_TAG, "addToJSONArrayDynamicsGP; error: " + e.getMessage());
			return;
		}
		Log.d(LOG_TAG, "addToJSONArrayDynamicsGP; jsonArray: " + jsonArr);
	}

	/**
	 * The request body is assembled by string concatenation, so a last name containing a quote is
	 * refused before any request is sent. accountType 1 posts a contact with telephone1, and any
	 * other value posts a lead with mobilephone.
	 */
	private String createContactInDynamicsGP(Context context, ContactInfo contactInfo) throws Exception {
		if (contactInfo.lastName.contains("\"") || contactInfo.lastName.contains("'")) {
			ErrorLog.set(0, context.getString(R.string.not_allowed_symbol), "");
			return "";
		}
		String jo, set;
		String[] res;
		String number = contactInfo.number;
		if (contactInfo.accountType == 1) { // If it is a contacts
			jo = "{\"firstname\": \"" + contactInfo.firstName.trim() + "\",\"lastname\": \"" + contactInfo.lastName.trim() + "\",\"telephone1\": \""
					+ number + "\",\"description\": \"" + contactInfo.description + "\"}";
			set = contactsUri;
		} else { // If it is lead
			jo = "{\"firstname\": \"" + contactInfo.firstName.trim() + "\",\"lastname\": \"" + contactInfo.lastName.trim() + "\",\"mobilephone\": \""
					+ number + "\",\"description\": \"" + contactInfo.description + "\"}";
			set = leadsUri;
		}
		res = requestToDynamicsGP(context, set, 3, jo);
		if (res == null) return "";

		// On 204 the id is the text inside the first parentheses of OData-EntityId. For example,
		// ".../contacts(ab-12)" gives "ab-12", and with no parentheses the id is "". Other
		// statuses return "".
		if (res[0].equalsIgnoreCase("204")) { // right response is http_code 204('no content')
			Log.d(LOG_TAG, "createContactInDynamicsGP; success");

			JSONObject rjson = new JSONObject();
			rjson.put("name", (contactInfo.firstName + " " + contactInfo.lastName).trim());
			Pattern pat = Pattern.compile("\\(([^)]+)\\)");
			Matcher mat = pat.matcher(res[2]);
			if (mat.find())
				rjson.put("id", mat.group(1)); // Id
			else
				rjson.put("id", "");
			Log.d(LOG_TAG, "createContactInDynamicsGP; resultJson: " + rjson.toString());
			return rjson.toString();
		} else if (res[0].equalsIgnoreCase("400")) {
			JSONObject jerr = new JSONObject(res[1]);
			ErrorLog.set(0, "Error in request. Code [" + jerr.optJSONObject("error").optString("code") + "]",
					jerr.optJSONObject("error").optString("message"), "");
			Log.e(LOG_TAG, "Error in request 400. Code [" + jerr.optJSONObject("error").optString("code") + "]. Message: "
					+ jerr.optJSONObject("error").optString("message"));
		} else if (res[0].equalsIgnoreCase("401")) {
			launchLoginActivity(context);
			return "";
		}
		return "";
	}

	// create call:
	private String sendCallToDynamicsGP(Context context, ContactInfo contactInfo) throws Exception {
		// check note:
		if (TextUtils.isEmpty(contactInfo.description)) {
			// The description is required. An empty one records field_required with the configured
			// field name and stops before any request is made.
			ErrorLog.set(0, String.format(context.getString(R.string.field_required),
					Prefs.getPrefsPtr().getNameFieldWithType("description")), ""); // required field
			return "";
		}
		// directionType 1 sends directioncode false, and every other value sends true. The start
		// is the call's date and the end is the date plus duration seconds times 1000. Each is
		// passed through dateTimeConvert, then formatted in UTC with the space replaced by "T" and
		// "Z" appended.
		boolean isOutbound = (contactInfo.directionType != 1);
		long beginDate = contactInfo.date;
		long endDate = contactInfo.date + (1000L * contactInfo.duration);
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
		beginDate = dateTimeConvert(beginDate, beginDate);
		endDate = dateTimeConvert(endDate, endDate);
		String beginDateS = sdf.format(new Date(beginDate)).replaceAll("[\\s]", "T") + "Z"; // e.g. "2007-04-12 13:10:59";
		String endDateS = sdf.format(new Date(endDate)).replaceAll("[\\s]", "T") + "Z";
		// Duration is in seconds and is rounded up to whole minutes: 90 s gives 90/60 + 1 = 2, and
		// 0 s gives 1.
		int sec = (int) (contactInfo.duration / 60) + 1;

		String jos = "{";
			jos += "\"subject\":" + "\"" + getDataSendTitle(context, "Call", contactInfo)	+ "\",";
			jos += "\"scheduledstart\":" + "\"" + beginDateS + "\",";
			jos += "\"scheduledend\":" + "\"" + endDateS + "\",";
			jos += "\"actualdurationminutes\":" + sec + ",";
			// Double quotes in the description are backslash-escaped so that the hand-built JSON
			// stays valid. The subject is inserted without escaping.
			jos += "\"description\":" + "\"" + contactInfo.description.replaceAll("\"", "\\\\\"") + "\",";
			jos += "\"activitytypecode\":" + "\"phonecall\",";
			jos += "\"directioncode\":" + isOutbound; // direction
			jos += "}"; // end
		String[] res = requestToDynamicsGP(context, callsUrl, 3, jos);
		if(res==null) return "";
		// Get activity ID
		if (res[0].equalsIgnoreCase("200") || res[0].equalsIgnoreCase("201") || res[0].equalsIgnoreCase("204")) {
			Log.d(LOG_TAG, String.format("sendCallToDynamicsGP; success: code - %s  res - %s", res[0], res[1]));
			String responseHeader = res[2];
			Pattern p = Pattern.compile("\\(([^)]+)\\)");
			Matcher m = p.matcher(responseHeader);
			if (m.find()) {
				return m.group(1); // Id
			} else {
				Log.e(LOG_TAG, "sendCallToDynamicsGP; Can't get callID from response.");
				ErrorLog.set(Integer.parseInt(res[0]), "Sorry, we can not get call ID from response. Try again later.", "");
				return "";
			}
		} else if (res[0].equalsIgnoreCase("400")) {
			JSONObject jerr = new JSONObject(res[1]);
			ErrorLog.set(0, "Error in request. Code [" + jerr.optJSONObject("error").optString("code") + "]",
					jerr.optJSONObject("error").optString("message"), "");
			Log.e(LOG_TAG, "Error in request 400. Code [" + jerr.optJSONObject("error").optString("code") + "]. Message: "
					+ jerr.optJSONObject("error").optString("message"));
		} else if (res[0].equalsIgnoreCase("401")) {
			launchLoginActivity(context);

		}
		Log.e(LOG_TAG, String.format("sendCallToDynamicsGP; create: code - %s  res - %s", res[0], res[1]));
		return "";
	}




	private boolean sendAdditionalEventToDynamicsGP(Context context, ContactInfo contactInfo, JSONObject json, int type) throws Exception {


		String startDate, endDate, startTime, endTime;
		int priority;
		int status = json.getJSONObject("statusSpinner").optInt("value");
		priority = json.getJSONObject("prioritySpinner").optInt("value");
		// Each -1 entry is replaced by the current time. A missing entry makes getJSONObject
		// throw, and that exception propagates to sendDataToCrm.
		long startD = json.getJSONObject("startDateText").getLong("value")!=-1?json.getJSONObject("startDateText").getLong("value"):new Date().getTime();
		long endD = json.getJSONObject("endDateText").getLong("value")!=-1?json.getJSONObject("endDateText").getLong("value"):new Date().getTime();
		long startT = json.getJSONObject("startTimeText").getLong("value")!=-1?json.getJSONObject("startTimeText").getLong("value"):new Date().getTime();
		long endT = json.getJSONObject("endTimeText").getLong("value")!=-1?json.getJSONObject("endTimeText").getLong("value"):new Date().getTime();



		SimpleDateFormat sdfDate = new SimpleDateFormat("yyyy-MM-dd");
		SimpleDateFormat sdfTime = new SimpleDateFormat("HH:mm:ss");
		sdfDate.setTimeZone(TimeZone.getTimeZone("UTC"));
		sdfTime.setTimeZone(TimeZone.getTimeZone("UTC"));

		// The date and time parts are combined by dateTimeConvert. Date and time are then
		// formatted separately in UTC and joined into yyyy-MM-ddTHH:mm:ssZ.
		long startDateTimeLong = dateTimeConvert(startD, startT);
		long endDateTimeLong = dateTimeConvert(endD, endT);

		startDate = sdfDate.format(new Date(startDateTimeLong)).replaceAll("[\\s]", "T");
		startTime = sdfTime.format(new Date(startDateTimeLong)).replaceAll("[\\s]", "T") + "Z";
		endDate = sdfDate.format(new Date(endDateTimeLong)).replaceAll("[\\s]", "T");
		endTime = sdfTime.format(new Date(endDateTimeLong)).replaceAll("[\\s]", "T") + "Z";

		startDate +=  "T" + startTime;
		endDate +=  "T" + endTime;
		String jos = "{" ;
			jos += "\"subject\":" + "\"" + json.getJSONObject("titleEdit").optString("value").replaceAll("\"", "\\\\\"") + "\",";
			jos += "\"scheduledstart\":" + "\"" + startDate + "\",";
			jos += "\"scheduledend\":" + "\"" + endDate + "\",";
			// The priority is sent as the spinner's zero-based position, quoted as a string.
			jos += "\"prioritycode\":" + "\"" + priority + "\",";

			// accountType 0 binds to "/leads(id)", and any other value binds to "/contacts(id)".
			// Both use contactInfo.crmId.
			if (contactInfo.accountType==0){
				jos += "\"regardingobjectid_lead@odata.bind\":" + "\"/leads(" + contactInfo.crmId + ")\",";
			}else {
				jos += "\"regardingobjectid_contact@odata.bind\":" + "\"/contacts(" + contactInfo.crmId + ")\",";
			}
			String urlOfEntity;
			if(type == DynamicsCall) {
				jos += "\"activitytypecode\":" + "\"phonecall\",";
				urlOfEntity = callsUrl;
			}else 	if(type == DynamicsTask) {
				jos += "\"activitytypecode\":" + "\"task\",";
				urlOfEntity = tasksUrl;
			}else {
				jos += "\"activitytypecode\":" + "\"appointment\",";
				urlOfEntity = appointmentUrl;
			}

			jos += "\"description\":" + "\"" + json.getJSONObject("notesEdit").optString("value").replaceAll("\"", "\\\\\"") + "\"";

			jos += "}"; // end
		Log.d(LOG_TAG, "sendAdditionalEventToDynamicsGP; jo - " + jos,5);

		String[] res = requestToDynamicsGP(context, urlOfEntity, 3, jos);
		if(res==null) return false;
		if (res[0].equalsIgnoreCase("204")) {
			Log.d(LOG_TAG, String.format("sendAdditionalEventToDynamicsGP; success: code - %s  res - %s", res[0], res[1]));
			return true;
		} else if (res[0].equalsIgnoreCase("400")) {
			JSONObject jerr = new JSONObject(res[1]);
			ErrorLog.set(0, "Error in request. Code [" + jerr.optJSONObject("error").optString("code") + "]", jerr.optJSONObject("error").optString("message"), "");
			Log.e(LOG_TAG, "Error in request 400. Code [" + jerr.optJSONObject("error").optString("code") + "]. Message: " + jerr.optJSONObject("error").optString("message"));
		} else if (res[0].equalsIgnoreCase("401")) {
			launchLoginActivity(context);
		}
		Log.e(LOG_TAG, String.format("sendAdditionalEventToDynamicsGP; create: code - %s  res - %s", res[0], res[1]));
		return false;
	}

	/**
	 * Returns null when the request could not be made, "" on 404, and otherwise the description
	 * field, which is "" when absent. A body that is not JSON throws to the caller.
	 */
	private String getCallDescription(String crmId) throws JSONException, UnsupportedEncodingException {
		String paramOv = callsUrl + "(" + crmId + ")";
		String[] res = requestToDynamicsGP(context, paramOv, 1, "");
		if (res == null) return null;
		if (res[0].equalsIgnoreCase("404")) {
			Log.e(LOG_TAG, "getCallDescription; error: record with this id (" + crmId + ") do not found.");
			return "";
		}
		JSONObject json = new JSONObject(res[1]);
		return json.optString("description");
	}

	/**
	 * Reads the current description, appends a line with the audio location, and writes it back
	 * with method 7, which sends a JSON body. Only a null description stops the update, so on a
	 * 404 the update is still sent with just the new line.
	 */
	private boolean addCallRecordToTaskGP(String crmId, String audioFileLocation) throws Exception {
		String oldDesc = getCallDescription(crmId);
		if (oldDesc == null) return false;
		String newDesc = oldDesc + "\nAudio record of this call you can find here: " + audioFileLocation;
		String params = new JSONObject().put("description", newDesc).toString();
		String url = callsUrl + "(" + crmId + ")";
		String[] res = requestToDynamicsGP(context, url, 7, params);
		if (res == null) // error
			return false;

		// PATCH-style updates normally answer 204, so 200, 201 and 204 are all accepted. Any other
		// status returns false, and only 400 records an error.
		if (res[0].equalsIgnoreCase("200") || res[0].equalsIgnoreCase("201") || res[0].equalsIgnoreCase("204")) { // 204 is no content(OK result for patch)
			Log.d(LOG_TAG, "addCallRecordToTask; success; code - " + res[0] + "\nresponse: " + res[1], 3);

		} else {
			if (res[0].equalsIgnoreCase("400")) {
				Log.e(LOG_TAG, "addCallRecordToTask; E: " + 400 + " - " + "Bad Request", 1);
				ErrorLog.set(0, "Error adding record to call.", "Bad Request");
			}
			return false;
		}
		return true;
	}

	/**
	 * Type "contact" reads from contacts and any other value reads from leads. This method returns
	 * null rather than an empty array when the input is empty, when any lookup returns 404, when a
	 * body is empty JSON, or when nothing was collected.
	 */
	private JSONArray getContactFromDynamicsGPById(Context context, JSONArray incomArray) throws Exception {

		Log.d(LOG_TAG, "getContactFromDynamicsGPById; incomArray: " + incomArray.toString(), 1);
		JSONArray jsonArr = new JSONArray();
		int len = incomArray.length();
		if (len == 0)
			return null;
		String id, type, url;
		for (int i = 0; i < len; i++) {
			id = incomArray.getJSONObject(i).getString("Id");
			type = incomArray.getJSONObject(i).getString("Type");
			String typeS;
			String[] result;
			boolean isContact = (type.equalsIgnoreCase("contact"));
			if (isContact) {
				url = contactsUri + "(" + id + ")";

				result = requestToDynamicsGP(context, url, 1, "");
				typeS = "Contacts";
			} else {
				url = leadsUri + "(" + id + ")";
				result = requestToDynamicsGP(context, url, 1, "");
				typeS = "Leads";
			}
			// A failed request skips the entry. The body is parsed before the status check, so a
			// non-200 body that is not JSON throws out of the method.
			if (result == null) continue;
			if (result[0].equalsIgnoreCase("404")) {
				Log.e(LOG_TAG, "getContactFromDynamicsGPById; error: no content/nothing found");
				return null;
			}
			Log.d(LOG_TAG, "getContactFromDynamicsGPById(); id = " + id + "; type: " + type, 4);

			JSONObject json = new JSONObject(result[1]);
			if (!result[0].equalsIgnoreCase("200")) {
				continue;
			}
			if (json.length() < 1)
				return null;
			// reparse json
			try {
				JSONObject rjson = new JSONObject();
				String name = json.optString("fullname");
				String idd = "";
				String number = "";
				// The fields read depend on Type: "lead" reads leadid and mobilephone, and
				// "contact" reads contactid and telephone1. Any other Type was fetched from leads
				// but leaves Id and Phone empty.
				if (type.equalsIgnoreCase("lead")) {
					idd = json.optString("leadid");
					number = json.optString("mobilephone");
				}
				else if (type.equalsIgnoreCase("contact")) {
					idd = json.optString("contactid");
					number = json.optString("telephone1");
				}
				rjson.put("Id", idd);
				rjson.put("Name", name);
				rjson.put("Phone", number);
				JSONObject jo = new JSONObject();
				jo.put("type", typeS);
				rjson.put("attributes", jo);
				jsonArr.put(jsonArr.length(), rjson);
			} catch (Exception e) {
				Log.e(LOG_TAG, "getContactFromDynamicsGPById(); JSON; E: " + e.getMessage());
			}
			Log.d(LOG_TAG, "getContactFromDynamicsGPById; jsonArray " + jsonArr.toString());
		}

		if (jsonArr.length() > 0)
			return jsonArr;
		else
			return null;
	}

	/**
	 * The type argument is not used. The layout depends only on the backend flag, and the ids read
	 * in afterConfigureInflateView and saveDataToJson must exist in the layout chosen here.
	 */
	@Override
	public int getInflateResourceId(String type) {
		if (Prefs.getPrefsPtr().isDynamicsGP()) {
			return R.layout.activity_edit_task_gp;
		}else {
			return R.layout.activity_edit_task_dynamicsgp;
		}

	}

	/**
	 * Fills in any form value still at -1 with the current time. In GP mode the end time is set an
	 * hour later and shown with getTimeFormat, so a form opened at 10:15 shows an end time of
	 * 11:15. In the other mode the due date and time are set to now.
	 */
	@Override
	public void afterConfigureInflateView() {
		if(Prefs.getPrefsPtr().isDynamicsGP()) {
			// set date and time
			long dateGlobal = Calendar.getInstance().getTimeInMillis();
			JSONObject jsonItem;
			String tagName, format;
			TextView fromDateText = (TextView) mainParentView.findViewById(R.id.start_date_text);
			TextView fromTimeText = (TextView) mainParentView.findViewById(R.id.start_time_text);
			TextView toDateText = (TextView) mainParentView.findViewById(R.id.end_date_text);
			TextView toTimeText = (TextView) mainParentView.findViewById(R.id.end_time_text);
			// date set
			tagName = fromDateText.getTag().toString();
			try {
				jsonItem = getItemConfigureJson(fromDateText.getTag().toString());
				if (jsonItem.getLong("value") == -1) {
					setValue(tagName, dateGlobal);
				}
			} catch (JSONException e) {
				Log.e(LOG_TAG, "afterConfigureInflateView() fromDateText E: " + e.getMessage());
			}
			// time set
			tagName = fromTimeText.getTag().toString();
			try {
				jsonItem = getItemConfigureJson(fromTimeText.getTag().toString());
				if (jsonItem.getLong("value") == -1) {
					setValue(tagName, dateGlobal);
				}
			} catch (JSONException e) {
				Log.e(LOG_TAG, "afterConfigureInflateView() fromTimeText E: " + e.getMessage());
			}
			// date set
			tagName = toDateText.getTag().toString();
			try {
				jsonItem = getItemConfigureJson(toDateText.getTag().toString());
				if (jsonItem.getLong("value") == -1) {
					setValue(tagName, dateGlobal);
				}
			} catch (JSONException e) {
				Log.e(LOG_TAG, "afterConfigureInflateView() toDateText E: " + e.getMessage());
			}
			// time set
			format = getTimeFormat();
			SimpleDateFormat formatter = new SimpleDateFormat(format);
			tagName = toTimeText.getTag().toString();
			jsonItem = getItemConfigureJson(tagName);
			try {
				if (jsonItem.getLong("value") == -1) {
					setValue(tagName, dateGlobal + TimeUnit.MINUTES.toMillis(60));
					toTimeText.setText(formatter.format(dateGlobal + TimeUnit.MINUTES.toMillis(60)));
				}
			} catch (JSONException e) {
				Log.e(LOG_TAG, "afterConfigureInflateView() toTimeText E: " + e.getMessage());
			}
		} else {
			String tagName;
			JSONObject json;
			TextView setDate = (TextView) mainParentView.findViewById(R.id.set_date);
			tagName = setDate.getTag().toString();
			json = getItemConfigureJson(tagName);
			try {
				if (json.getLong("value") == -1) {
					setValue(tagName, System.currentTimeMillis());
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			TextView setTime = (TextView) mainParentView.findViewById(R.id.set_time);
			tagName = setTime.getTag().toString();
			json = getItemConfigureJson(tagName);
			try {
				if (json.getLong("value") == -1) {
					setValue(tagName, System.currentTimeMillis());
				}

			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * After the base configuration, and only in GP mode, a view tagged "texticon" whose
	 * configuration type is "ico" gets the fontawesome-webfont.ttf font from assets. Glyph
	 * characters in its text then draw as icons. Views without a tag are left as the base class
	 * set them.
	 */
	@Override
	public void configureView(View v) {
		super.configureView(v);
		String tag = (String) v.getTag();
		if (TextUtils.isEmpty(tag)) return;
		if(Prefs.getPrefsPtr().isDynamicsGP()) {
			JSONObject jsonItem = getItemConfigureJson(tag);
			switch (tag.toLowerCase()) {
				case "texticon":
					if (v instanceof TextView) {
						final Typeface font = Typeface.createFromAsset(context.getAssets(), "fontawesome-webfont.ttf");

						String type = jsonItem.optString("type");
						if (!TextUtils.isEmpty(type)) {
							switch (type.toLowerCase()) {
								case "ico":
									TextView tv = (TextView) v;
									tv.setTypeface(font);
									break;
							}
						}
					}
			}

		}
	}

	/**
	 * Copies each widget's value into the item configuration under the widget's tag, storing
	 * spinners as their zero-based selected position. The start and end dates are also copied to
	 * viewDateText and viewEndDateText. Values are saved even when the title is empty, but the
	 * method then returns false and marks the title field with an error.
	 */
	@Override
	public boolean saveDataToJson() throws JSONException {
		View view = this.mainParentView;
		EditText titlefield;
		if(Prefs.getPrefsPtr().isDynamicsGP()) {
			titlefield = (EditText) view.findViewById(R.id.title_edit);
			Spinner status = (Spinner) view.findViewById(R.id.status_spinner);
			Spinner priority = (Spinner) view.findViewById(R.id.priority_spinner);
			EditText note = (EditText) view.findViewById(R.id.note_edit);
			setValue(titlefield.getTag().toString(), titlefield.getText().toString());
			setValue(status.getTag().toString(), status.getSelectedItemPosition());
			setValue(priority.getTag().toString(), priority.getSelectedItemPosition());
			setValue(note.getTag().toString(), note.getText().toString());


			// set the value of view for keyB
			setValue("viewDateText", getItemConfigureJson("startDateText").getLong("value"));
			setValue("viewEndDateText", getItemConfigureJson("endDateText").getLong("value"));

		}else {
			titlefield = (EditText) this.mainParentView.findViewById(R.id.edTaskTitle);
			EditText note = (EditText) this.mainParentView.findViewById(R.id.notes_edit);
			TextView dueDate = (TextView) view.findViewById(R.id.set_date);
			TextView dueTime = (TextView) view.findViewById(R.id.set_time);
			Spinner status = (Spinner) view.findViewById(R.id.spinnerStatus);
			Spinner reminder = (Spinner) view.findViewById(R.id.spinnerReminder);

			setValue(status.getTag().toString(), status.getSelectedItemPosition());
			setValue(reminder.getTag().toString(), reminder.getSelectedItemPosition());
			setValue(titlefield.getTag().toString(), titlefield.getText().toString());
			setValue(note.getTag().toString(), note.getText().toString());

			setValue( "viewDateText", getItemConfigureJson("duedate").optLong("value"));
		}
		if (!TextUtils.isEmpty(titlefield.getText())) {
			return true;
		} else {
			Toast.makeText(this.context, this.context.getString(R.string.error_field_required), Toast.LENGTH_LONG).show();
			titlefield.setFocusableInTouchMode(true);
			titlefield.requestFocus();
			titlefield.setError(context.getString(R.string.error_field_required));
			return false;
		}
	}

	/**
	 * These overrides only forward to EntityBaseConfig. The values they store are the ones read
	 * back through getItemConfigureJson by the -1 checks and date copies above.
	 */
	@Override
	public void setValue(String tag, long value) {
		super.setValue(tag, value);
	}

	@Override
	public void setValue(String tag, String value) {
		super.setValue(tag, value);
	}

	@Override
	public JSONObject getItemConfigureJson(String tag)  {
		return super.getItemConfigureJson(tag);
	}
}
