/*
 * Connects the app to a vtiger CRM web service and builds the edit form used to log a call, event
 * or task there. Login runs in two steps: vtigerCrmChallenge fetches a token, then loginVtigerCrm
 * sends an access key derived from it and stores the session through CrmData. Every later
 * operation (search, retrieve, create, update) goes through requestToCrm, which attaches that
 * stored session and logs in again once if the server reports a lost session. The form methods
 * read and write per-tag configuration objects through getItemConfigureJson and setValue.
 * saveDataToJson stores spinner positions, and the three-argument sendCallToVtigerCrm maps them
 * back to labels.
 */
package com.fenvidex.phone2crm.CRMS;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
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
import com.fenvidex.phone2crm.tools.NameValuePair;
import com.fenvidex.phone2crm.tools.RestClient;
import com.fenvidex.phone2crm.tools.Utils;
import com.fenvidex.phone2crm.util.DateTimeUtils;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A crm configuration.
 */
public class Vtiger extends EntityBaseConfig implements IBaseConfig {

	/**
	 * Tag passed to every Log call in this class, so all of its messages can be filtered together.
	 */
	private final String LOG_TAG = "Vtiger";


	/**
	 * Path appended to the CRM base address by vtigerCrmGetApiUrl; every login, query, create and
	 * update request in this class is sent to that one endpoint.
	 */
	public final static String VTIGER_CRM_URL = "/webservice.php";
	/**
	 * Module names, used as elementType values and in query from-clauses. They are final and set
	 * from literals, which makes them constant variables, so the switch in
	 * getRequestSeekPhoneAndName can use them as case labels.
	 */
	private final String LEADS = "Leads";
	private final String CONTACTS ="Contacts";
	private final String ACCOUNTS = "Accounts";
	private final String EVENTS ="Events";
	/**
	 * Used both as the value of the operation parameter and as the name of the parameter that
	 * carries the query text.
	 */
	private final String QUERY = "query";
	private final String ELEMENT = "element";
	private final String ELEM_TYPE = "elementType";
	private final String CREATE = "create";
	private final String OPERATION = "operation";
	private final String SUCC = "success";
	private final String RESULT = "result";
	/**
	 * Field name for the record owner; creates fill it from CrmData.getCrmKey, and the update path
	 * copies it from the retrieved event.
	 */
	private final String ASSIGN_USR_ID = "assigned_user_id";


	/**
	 * The base constructor runs first. Under a Japanese default locale, the date and time patterns
	 * are then replaced; afterConfigureInflateView and the fromDateLayout click listener later use
	 * them through getTimeFormat and getDateFormat. Other locales keep the base class patterns.
	 */
	public Vtiger(Context ctx) {
		super(ctx);
		Locale current = Locale.getDefault();
		if (current.getLanguage().equalsIgnoreCase("ja")) {
			setDateFormat("yyyy年 MM月 dd日");
			setTimeFormat("HH時 mm分");
		}
	}


	/**
	 * Delegates to Utils.corectSaveSets; nothing specific to vtiger happens here.
	 */
	@Override
	public void correctSaveSet(Context ctx) {
		Utils.corectSaveSets(ctx);
	}


	/**
	 * The parameters are reordered for loginVtigerCrm: ut is the CRM address, un is the user name
	 * and pw is the user key. ver is not used. The result is the user id, the session name as a
	 * fallback, or an empty string on failure.
	 */
	@Override
	public String crmLogin(Context conn, String ut, String un, String pw, String ver) throws Exception {
		return loginVtigerCrm(conn, un, pw, ut);
	}

	/**
	 * Creates a plain Call event from the ContactInfo alone and returns the new event id, or an
	 * empty string.
	 */
	@Override
	public String sendDataAboutCallToCrm(Context conn, ContactInfo co) throws Exception {
		return sendCallToVtigerCrm(conn, co);
	}

	/**
	 * Clears ErrorLog first, so any error a caller reads afterwards comes from this send only. A
	 * null form JSON is rejected before any network call is made.
	 */
	@Override
	public boolean sendDataToCrm(Context conn, ContactInfo co, JSONObject jo) throws Exception {
		ErrorLog.clear();
		if (jo == null) {
			Log.e(LOG_TAG, "sendDataToCrm: Empty JSON");
			ErrorLog.set(0, "Empty JSON", "", "");
			return false;
		}
		// optString returns an empty string for a missing key, so a missing typeDataSend and an
		// empty one are both rejected here.
		if (TextUtils.isEmpty(jo.optString("typeDataSend"))) {
			Log.e(LOG_TAG, "sendDataToCrm: Unkn TypeDataSend");
			ErrorLog.set(0, "Unkn TypeDataSend", "", "");
			return false;
		}

		// Only the value "event" (in any case) builds an event; any other non-empty value builds a
		// task in the three-argument overload.
		return sendCallToVtigerCrm(conn, co, jo);
	}

	@Override
	public String createContactInCrm(Context conn, ContactInfo co) throws Exception {
		return createContactInVtigerCrm(conn, co);
	}

	/**
	 * bLog is not used. The search covers Leads, Contacts and Accounts, and the result is null
	 * when none of them match.
	 */
	@Override
	public JSONArray searchObjectEvent(Context conn, String name, boolean bLog) throws Exception {
		return getContactFromVtigerCrmByNameAndPhone(conn, name);
	}

	/**
	 * Each element of ja must carry "Id" and "Type" strings; see getContactFromVtigerCrmById.
	 */
	@Override
	public JSONArray searchObjectID(Context conn, JSONArray ja) throws Exception {
		return getContactFromVtigerCrmById(conn, ja);
	}

	/**
	 * Returns true only when both the retrieve step and the update step succeed.
	 */
	@Override
	public boolean updateDataAboutCallToCrm(Context conn, String callId, String filePath) throws Exception {
		return updateDataAboutCallById(conn, callId, filePath);
	}


	/**
	 * Logs into CRM.
	 *
	 * @param conn       the Context.
	 * @param userName   the userName.
	 * @param userKey    the userKey.
	 * @param crmAddress the crmAddress.
	 */
	private String loginVtigerCrm(Context conn, final String userName, final String userKey, String crmAddress) throws Exception {
		// The challenge must come first, because the access key below is built from the token it
		// returns. An empty token skips the login request entirely, and the method returns an
		// empty string.
		String token = vtigerCrmChallenge(conn, userName, crmAddress);
		Log.d(LOG_TAG, "loginVtigerCrm token: " + token);
		String userId = "";
		if (!TextUtils.isEmpty(token)) {
			// The access key is the result of Utils.encryptor applied to the challenge token
			// followed by the user key. A new challenge token needs a new key.
			String accesKey = Utils.encryptor(token + userKey);
			String teamLocationUrl = vtigerCrmGetApiUrl(crmAddress);
			Log.d(LOG_TAG, "loginVtigerCrm; teamLocationUrl: " + teamLocationUrl, 2);
			RestClient client = new RestClient(teamLocationUrl);
			client.addHeader("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8");
			client.addParam(OPERATION, "login");
			client.addParam("username", userName);
			client.addParam("accessKey", accesKey);

			// Self-signed certificates are accepted only when the address uses https and is not on
			// the hosted .vtiger.com domain. Plain http addresses and hosted addresses keep the
			// client's default certificate handling. requestToCrm applies the same rule.
			if (!crmAddress.toLowerCase().contains(".vtiger.com") && crmAddress.toLowerCase().contains("https://")) {
				client.setUsedSelfSignedCertificat(true);
			}
			try {
				// Request type 2 is the one the create and update calls use; the challenge and
				// read requests use type 1. A transport failure returns an empty string without
				// writing to ErrorLog.
				client.execute(2);
			} catch (Exception e) {
				Log.e(LOG_TAG, "loginVtigerCrm E1: " + e.getMessage());
				return "";
			}
			try {
				String resp = client.getResponse();
				Log.d(LOG_TAG, "loginVtigerCrm resp received");
				JSONObject jo = new JSONObject(resp);
				// getBoolean throws if "success" is missing. The catch below only logs that, and
				// the method then returns whatever userId holds, normally an empty string.
				if (jo.getBoolean(SUCC)) {
					JSONObject data = jo.getJSONObject(RESULT);
					String mCrmAuthToken = data.optString("sessionName");
					userId = data.optString("userId");
					// The session name and user id are saved before the fallback below, so the
					// stored user id can be empty even when the method returns a non-empty value.
					CrmData.saveCrmAccountInfo(crmAddress, userName, userKey, userId, mCrmAuthToken, true);

					// fall back to the session name when no user id was returned
					if (TextUtils.isEmpty(userId)) {
						userId = mCrmAuthToken;
					}
				}
				else {
					// Maps the server's error code or message to an ErrorLog entry that contains
					// the autorization_error string. requestToCrm checks ErrorLog for that string
					// to decide that the stored credentials no longer work.
					JSONObject error = jo.getJSONObject("error");
					String code = error.getString("code");
					String message = error.getString("message");
					Log.d("code" + code, "message" + message);
					// The three checks are independent if-statements. The fourth ErrorLog argument
					// is "login" for an unknown user, "password" for bad credentials, and absent
					// for an expired token.
					if (code.equalsIgnoreCase("ACCESS_DENIED") || message.equalsIgnoreCase("username does not exists")) {
						ErrorLog.set(0, conn.getString(R.string.autorization_error), "", "login");
					}
					if (code.equalsIgnoreCase("INVALID_USER_CREDENTIALS") || message.equalsIgnoreCase("Invalid username or password")) {
						ErrorLog.set(0, conn.getString(R.string.autorization_error), "", "password");
					}
					if (code.equalsIgnoreCase("INVALID_AUTH_TOKEN") || message.equalsIgnoreCase("Specified token is invalid or expired")) {
						ErrorLog.set(0, conn.getString(R.string.autorization_error), "");
					}
				}
			} catch (Exception E) {
				// Malformed JSON or a missing result object ends up here. The log is the only
				// trace, and userId keeps the value it had at that point.
				Log.e(LOG_TAG, "loginVtigerCrm E: " + E.getMessage());
			}
		}
		return userId;
	}

	/**
	 * Do request with additional handling for invalid session.
	 *
	 * @param c                   Context.
	 * @param type                request type.
	 * @param params              parameters of request.
	 * @param requestNewSessionId used in recursive method call to prevent infinite loop.
	 * @return String[].
	 */
	private String[] requestToCrm(final Context c, final int type, final ArrayList<NameValuePair> params, boolean requestNewSessionId) {
		// Without a logged-in state, no request is sent and the result is null. Callers that index
		// the result directly rely on their own catch blocks to handle that.
		if (!CrmData.isLogged()) {
			Log.e(LOG_TAG, "requestToCrm Err: No_Logged!");
			return null;
		}
		// The URL and session are read from CrmData on every call. A retry after re-login
		// therefore builds a new client that carries the new session name.
		String teamLocationUrl = vtigerCrmGetApiUrl(CrmData.getCrmUrl());
		RestClient client = new RestClient(teamLocationUrl);
		client.addHeader("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8");
		if (!CrmData.getCrmUrl().toLowerCase().contains(".vtiger.com") && CrmData.getCrmUrl().toLowerCase().contains("https://")) {
			client.setUsedSelfSignedCertificat(true);
		}
		// The session goes in before the caller's parameters; params may be null for a request
		// that needs no extra fields.
		client.addParam("sessionName", CrmData.getCrmSecurityKey());

		if (params != null) {
			for (int i = 0; i < params.size(); i++) {
				client.addParam(params.get(i).getName(), params.get(i).getValue());
			}
		}
		try {
			client.execute(type);
			String response = client.getResponse();
			int code = client.getResponseCode();
			Log.d(LOG_TAG, String.format("requestToCrm c:%d resp: %s", code, response));
			// Session recovery works on a substring match of the raw body. It logs in again with
			// the stored credentials and retries once with requestNewSessionId false, so the
			// recursion is never deeper than one level.
			if (requestNewSessionId && (response.contains("ACCESS_DENIED") || response.contains("INVALID_SESSIONID"))) {

				ErrorLog.clear();
				// The stored password is passed in the user-key position, because loginVtigerCrm
				// builds the access key from it.
				String newSessionId = loginVtigerCrm(c, CrmData.getCrmUserName(), CrmData.getCrmPassword(), CrmData.getCrmUrl());
				if (!TextUtils.isEmpty(newSessionId)) {
					// The retried request's status code and body replace those of the rejected
					// request.
					return requestToCrm(c, type, params, false);
				}

				//Check if login process return error
				//This mean that not possible to login to crm
				//e.g. login/password not correct
				if (ErrorLog.isError() && ErrorLog.get().contains(c.getString(R.string.autorization_error))) {
					CrmData.setLogged(false);
				}
			}
			// The result is always two elements, the HTTP status code as a string and the body.
			// Callers compare element 0 with "200".
			return new String[]{code + "", response};

		} catch (Exception e) {
			// Any transport or read exception makes the method return null instead of throwing.
			Log.e(LOG_TAG, "requestToCrm E: " + e.getMessage());
			return null;
		}
	}

	/**
	 * Do Challenge CRM.
	 *
	 * @param userName   the userName.
	 * @param crmAddress the crmAddress.
	 * @throws Exception
	 */
	private String vtigerCrmChallenge(Context conn, final String userName, String crmAddress) throws Exception {

		// The token stays empty on any failure. A transport failure adds nothing to ErrorLog,
		// while a server-side refusal records the server's message, or the autorization_error
		// string when the message is empty.
		String token = "";
		String teamLocationUrl = vtigerCrmGetApiUrl(crmAddress);
		RestClient client = new RestClient(teamLocationUrl);
		client.addHeader("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8");
		client.addParam(OPERATION, "getchallenge");
		client.addParam("username", userName);
		try {
			client.execute(1);
		} catch (Exception e) {
			Log.e(LOG_TAG, "vtigerCrmChallenge E1: " + e.getMessage());
			return "";
		}
		try {
			String resp = client.getResponse();
			Log.d(LOG_TAG, "vtigerCrmChallenge resp:" + resp);
			JSONObject jo = new JSONObject(resp);
			if (jo.getBoolean(SUCC)) {
				JSONObject data = jo.getJSONObject(RESULT);
				token = data.getString("token");
			} else {
				JSONObject error = jo.getJSONObject("error");
				error.getString("code");
				String message = error.getString("message");
				// The "login" marker matches the one loginVtigerCrm uses for an unknown user.
				ErrorLog.set(0, TextUtils.isEmpty(message) ? conn.getString(R.string.autorization_error) : message, "", "login");
			}
		} catch (Exception E) {
			Log.e(LOG_TAG, "vtigerCrmChallenge E: " + E.getMessage());
		}
		return token;
	}

	/**
	 * Returns Api address
	 *
	 * @param crmAddress crm address
	 * @return Api address string
	 */
	private String vtigerCrmGetApiUrl(String crmAddress) {
		// Utils.trimEndingW adjusts the end of the configured address before "/webservice.php" is
		// appended.
		return Utils.trimEndingW(crmAddress) + VTIGER_CRM_URL;
	}

	/**
	 * Generate and return query string for search object in crm
	 *
	 * @param searchType element type.
	 * @param name       the name.
	 * @return the formed query string.
	 */
	private String getRequestSeekPhoneAndName(String searchType, String name) {
		// Builds one vtiger query for a module. A search text made only of digits is matched
		// against phone fields; any other text is matched against name fields.
		String key, query = "";
		String str = "firstname,lastname,phone,mobile,id";
		// A leading "+" is removed before the digit test, so "+4912345" becomes "4912345" and is
		// searched as a phone number.
		name = name.replace("+", "");
		boolean isDigit = Utils.isDigitOnly(name);
		// Escaping runs after the digit test and before the value is placed inside the quoted LIKE
		// patterns.
		name = escapeQueryValue(name);
		// This name match is the default; Leads keep it for non-digit input together with the
		// default field list.
		key = "firstname LIKE '%" + name + "%' OR  lastname LIKE '%" + name + "%'";
		switch (searchType) {
			case CONTACTS:
				// For digits, each of the four phone fields is matched both directly and with a
				// "00" prefix. A number given as "+4912" therefore also matches a stored
				// "004912…".
				if (isDigit)
					key = "phone LIKE '%" + name + "%' OR mobile LIKE '%" + name + "%' OR homephone LIKE '%" + name + "%' OR otherphone LIKE '%" + name + "%' OR phone LIKE '%00" + name + "%' OR mobile LIKE '%00" + name + "%' OR homephone LIKE '%00" + name + "%' OR otherphone LIKE '%00" + name + "%'";
				str = "firstname,lastname,phone,mobile,homephone,otherphone,id";
				break;
			case LEADS:
				if (isDigit)
					key = "phone LIKE '%" + name + "%' OR mobile LIKE '%" + name + "%' OR phone LIKE '%00" + name + "%' OR mobile LIKE '%00" + name + "%'";
				break;
			case ACCOUNTS:
				// Accounts have one phone field here, and a name search uses accountname instead
				// of first and last names.
				if (isDigit) key = "phone LIKE '%" + name + "%'";
				else key = "accountname LIKE '%" + name + "%'";
				str = "accountname,phone,id";
				break;
			default:
				str = null;
				break;
		}
		// Example for Leads with "Ann": "select firstname,lastname,phone,mobile,id from Leads
		// where firstname LIKE '%Ann%' OR  lastname LIKE '%Ann%' ;".
		query = "select " + str + " from " + searchType + " where " + key + " ;";
		return query;
	}

	/**
	 * Escapes a value for use inside a quoted string literal of a query.
	 *
	 * @param value the raw value.
	 * @return the escaped value.
	 */
	private static String escapeQueryValue(String value) {
		// Null becomes an empty string, so the query is still well formed.
		if (value == null) return "";
		// Backslashes are doubled before quotes are escaped. The other order would double the
		// backslash just added in front of each quote. Example: O'Neil becomes O\'Neil.
		return value.replace("\\", "\\\\").replace("'", "\\'");
	}

	/**
	 * Do request to crm for search contacts by search-string.
	 *
	 * @param conn the Context.
	 * @param text the search-string.
	 * @return the JSONArray.
	 */
	private JSONArray getContactFromVtigerCrmByNameAndPhone(Context conn, String text) throws Exception {
		// Runs one query per module in the order Leads, Contacts, Accounts and merges the hits
		// into one array. Each element is {Name, Id, Phone, attributes.type}, where type is the
		// module name.
		String[] types = new String[]{LEADS, CONTACTS, ACCOUNTS};
		JSONArray ja = new JSONArray();
		String[] request;
		for (int k = 0; k < types.length; k++) {
			String query = getRequestSeekPhoneAndName(types[k], text);
			ArrayList<NameValuePair> params = new ArrayList<>();
			params.add(new NameValuePair(OPERATION, QUERY));
			params.add(new NameValuePair(QUERY, query));
			Log.d(LOG_TAG, "getContactByNameAndPhone  " + types[k]);
			// A module whose request returns null or a status other than 200 is skipped, and the
			// remaining modules are still searched.
			request = requestToCrm(conn, 1, params, true);
			if (request != null && "200".equals(request[0])) {
				JSONObject jo = new JSONObject(request[1]);
				if (jo.getBoolean(SUCC)) {
					JSONArray jo3 = jo.optJSONArray(RESULT);
					for (int i = 0; i < jo3.length(); i++) {
						try {
							JSONObject jo2 = jo3.getJSONObject(i);
							JSONObject elem = new JSONObject();
							String fname = "";
							String lname = "";
							// For accounts, Name comes from accountname and lname stays empty, so
							// the trim below leaves just the account name.
							if (ACCOUNTS.equalsIgnoreCase(types[k])) {
								fname = jo2.optString("accountname");
							} else {
								try {
									fname = jo2.optString("firstname");
								} catch (Exception ez) {
									Log.e(LOG_TAG, "getContactByNameAndPhone fn E: " + ez.getMessage());
								}
								try {
									lname = jo2.optString("lastname");
								} catch (Exception ez) {
									Log.e(LOG_TAG, "getContactByNameAndPhone ln E: " + ez.getMessage());
								}
							}
							String phone = "";
							// While the phone value is empty, it falls back in turn to mobile,
							// homephone and otherphone.
							try {
								phone = jo2.getString("phone");
								if (TextUtils.isEmpty(phone)) {
									phone = jo2.optString("mobile");
								}
								if (TextUtils.isEmpty(phone)) {
									phone = jo2.optString("homephone");
								}
								if (TextUtils.isEmpty(phone)) {
									phone = jo2.optString("otherphone");
								}
							} catch (Exception ez) {
								Log.e(LOG_TAG, "getContactByNameAndPhone phone E: " + ez.getMessage());
							}

							String id = jo2.optString("id");
							// Joining and trimming means a record with only one name part gets no
							// stray space.
							fname = (fname + " " + lname).trim();
							elem.put("Name", fname);
							elem.put("Id", "" + id);
							elem.put("Phone", phone);
							// The module name is recorded so later steps can tell what kind of
							// record each hit is.
							elem.put("attributes", new JSONObject().put("type", types[k]));
							// Putting at index length appends the element to the end.
							ja.put(ja.length(), elem);
						} catch (Exception e) {

							// A failure while building one record drops only that record; the loop
							// continues with the next one.
							Log.e(LOG_TAG, "getContactByNameAndPhone E: " + e.getMessage());
						}
					}
				}
			}
		}
		// An empty search yields null, not an empty array.
		return (ja.length() > 0) ? ja : null;
	}

	/**
	 * Do request to get contact (know by id)
	 *
	 * @param c  Context.
	 * @param ja the JSONArray with with contact id`s
	 * @return the JSONArray with defined by contact configuration fields list.
	 */
	private JSONArray getContactFromVtigerCrmById(Context c, JSONArray ja) throws Exception {

		// Each input element gives an Id and a Type. Type "0" is looked up as a lead, "2" is
		// labelled as an account, and any other value as a contact. An empty input returns null
		// immediately.
		JSONArray crmarr = new JSONArray();
		String id;
		int len = ja.length();
		if (len == 0) return null;
		for (int j = 0; j < len; j++) {
			JSONObject elem;
			id = ja.getJSONObject(j).getString("Id");
			String tp = ja.getJSONObject(j).getString("Type");
			Log.d(LOG_TAG, "getContactById tp: " + tp);
			// Only "0" maps to Leads at this point; the account case is applied further down.
			String searchType = ("0".equalsIgnoreCase(tp)) ? LEADS :  CONTACTS;
			ArrayList<NameValuePair> params = new ArrayList<>();
			params.add(new NameValuePair(OPERATION, "retrieve"));
			params.add(new NameValuePair("id", id));
			try {
				// One retrieve request per id. A null result makes request[1] throw, and the outer
				// catch skips that id.
				String[] request = requestToCrm(c, 1, params, true);
				JSONObject jo = new JSONObject(request[1]);
				if (jo.getBoolean(SUCC)) {
					JSONObject jo2 = jo.getJSONObject(RESULT);
					try {
						elem = new JSONObject();
						String fname = "";
						try {
							fname = jo2.getString("firstname");
						} catch (Exception ez) {
							Log.e(LOG_TAG, "getContactById fn E: " + ez.getMessage());
						}
						String lname = "";
						try {
							lname = jo2.getString("lastname");
						} catch (Exception ez) {
							Log.e(LOG_TAG, "getContactById ln E: " + ez.getMessage());
						}
						String name1 = (fname + " " + lname).trim();

						// An account with no first or last name takes its Name from accountname.
						// If that field is missing too, the record is dropped by the inner catch.
						if (TextUtils.isEmpty(name1) && "2".equals(tp)) {
							name1 = jo2.getString("accountname");
						}
						String phone = "";
						try {
							phone = jo2.optString("phone");
							if (TextUtils.isEmpty(phone)) phone = jo2.optString("mobile");
							if (TextUtils.isEmpty(phone)) phone = jo2.optString("homephone");
							if (TextUtils.isEmpty(phone)) phone = jo2.optString("otherphone");
						} catch (Exception ez) {
							Log.e(LOG_TAG, "getContactById phone E: " + ez.getMessage());
						}
						elem.put("Name", name1);
						elem.put("Id", "" + id);
						elem.put("Phone", phone);
						// Type "2" overrides the module label to Accounts, whichever module
						// searchType chose.
						searchType = "2".equals(tp) ? ACCOUNTS : searchType;
						elem.put("attributes", new JSONObject().put("type", searchType));
						crmarr.put(crmarr.length(), elem);
					} catch (Exception e1) {
						Log.e(LOG_TAG, "getContactById E1: " + e1.getMessage());
					}
				}
			} catch (Exception e) {
				Log.e(LOG_TAG, "getContactById E: " + e.getMessage());
			}
		}
		// As in the name search, no results give null.
		return (crmarr.length() > 0) ? crmarr : null;
	}

	/**
	 * Create Contact in Crm.
	 *
	 * @param conn the Context.
	 * @param co   the ContactInfo object.
	 */
	private String createContactInVtigerCrm(Context conn, ContactInfo co) throws Exception {

		//typeContact: 0-Lead;1-Contact;2-Account
		String elementType = CONTACTS, cat = "cr_contact";
		// Leads and accounts store the number in phone; contacts store it in mobile.
		String phoneField = "phone";
		String recordName = "";
		JSONObject jo = new JSONObject();
		try {
			// Values other than 0, 1 and 2 fall through with the Contacts defaults set above, but
			// without contacttype or an account link.
			int accountType = getAccountType(co);
			switch (accountType) {
				case 0:
					elementType = LEADS;
					cat = "cr_lead";
					// A lead carries the company name directly as text.
					jo.put("company", co.company);
					break;
				case 1:
					try {
						jo.put("contacttype", "Other");
						phoneField = "mobile";
						// For a contact with an account name, Accounts are queried by exact name.
						// No match creates a new account; several matches go to
						// vtigerCrmSerchOrAddCompany. account_id is set only when a non-empty id
						// comes back.
						if (!TextUtils.isEmpty(co.account)) {
							String query = "select accountname,id from Accounts where accountname='" + escapeQueryValue(co.account.trim()) + "' ;";
							ArrayList<NameValuePair> params = new ArrayList<>();
							params.add(new NameValuePair(OPERATION, QUERY));
							params.add(new NameValuePair(QUERY, query));
							String[] req = requestToCrm(conn, 1, params, true);
							if (req != null && "200".equals(req[0])) {
								JSONObject jo3 = new JSONObject(req[1]);
								if (jo3.optBoolean(SUCC)) {
									JSONArray jo2 = jo3.optJSONArray(RESULT);
									String companyid = null;
									if (jo2 == null || jo2.length() == 0) {
										Log.d(LOG_TAG, "createContact company=null " + co.company);
										companyid = vtigerCrmAddCompany(conn, co.account.trim());
									} else {//in case of more than 1 account with same name
										companyid = vtigerCrmSerchOrAddCompany(conn, co.account.trim(), jo2);
									}
									if (!TextUtils.isEmpty(companyid)) jo.put("account_id", companyid);
								}
							}
						}
					} catch (Exception ez) {
						// A failure in the account lookup aborts the whole create with null. No
						// CallDetails event is written, unlike the empty-string failure at the
						// end.
						Log.e(LOG_TAG, "createContact EA: " + ez.getMessage());
						return null;
					}
					break;
				case 2:
					elementType = ACCOUNTS;
					cat = "cr_account";
					// The account name is the company, falling back to lastName and then
					// firstName.
					recordName = co.company;
					if (TextUtils.isEmpty(recordName)) {
						recordName = !TextUtils.isEmpty(co.lastName) ? co.lastName : co.firstName;
					}
					jo.put("accountname", recordName);
					break;
			}
			// A missing last name is filled from the first name. This changes the caller's
			// ContactInfo: first "Ann" with an empty last name becomes lastname "Ann" and
			// firstname "".
			if (accountType != 2) {
				if (TextUtils.isEmpty(co.lastName)) {
					co.lastName = co.firstName;
					co.firstName = "";
				}
				if (!TextUtils.isEmpty(co.lastName)) jo.put("lastname", co.lastName);
				if (!TextUtils.isEmpty(co.firstName)) jo.put("firstname", co.firstName);
				// recordName is returned to the caller in the success JSON as "name".
				recordName = (co.firstName + " " + co.lastName).trim();
			}
			if (!TextUtils.isEmpty(co.description)) jo.put("description", co.description);
			if (!TextUtils.isEmpty(co.number))
				jo.put(phoneField, co.number);
			// The new record is owned by the user id taken from CrmData.
			jo.put(ASSIGN_USR_ID, CrmData.getCrmKey());
			String ct = jo.toString();
			Log.d(LOG_TAG, "createContact jo: " + ct);
			ArrayList<NameValuePair> params = new ArrayList<>();
			params.add(new NameValuePair(OPERATION, CREATE));
			params.add(new NameValuePair(ELEM_TYPE, elementType));
			params.add(new NameValuePair(ELEMENT, ct));
			// If requestToCrm returns null, resp[1] throws and the catch leads to the failure
			// event below.
			String[] resp = requestToCrm(conn, 2, params, true);
			JSONObject res = new JSONObject(resp[1]);
			if (res.getBoolean(SUCC)) {
				JSONObject jo2 = new JSONObject();
				jo2.put("name", recordName);
				// On success, returns {"name","id"} as a string and records a success event with
				// the sent payload and the new id.
				String id = res.getJSONObject(RESULT).getString("id");
				jo2.put("id", id);
				CallDetails.event(co.callHistoryId, cat, 1, jo.toString(), id);
				return jo2.toString();
			}
		} catch (Exception E) {
			Log.e(LOG_TAG, "createContact E: " + E.getMessage());
		}
		// Every failure that reaches this point records a -1 event with the payload built so far
		// and returns an empty string.
		CallDetails.event(co.callHistoryId, cat, -1, jo.toString(), "");
		return "";
	}

	private String vtigerCrmSerchOrAddCompany(Context conn, String company, JSONArray ja) {
		// Returns the id of the first result whose accountname equals the company ignoring case,
		// and creates a new account when none does. The result is an empty string if creation
		// fails too.
		String needCompany = "";
		try {
			for (int i = 0; i < ja.length(); i++) {
				JSONObject jo2 = (JSONObject) ja.get(i);
				String accName = jo2.optString("accountname");
				// Results without an account name cannot match and are passed over.
				if (TextUtils.isEmpty(accName)) continue;
				if (company.equalsIgnoreCase(accName)) {
					needCompany = jo2.optString("id");
					Log.d(LOG_TAG, "vtigerCrmSerchOrAddCompany id: " + needCompany);
					return needCompany;
				}
			}
		} catch (Exception e) {
			// search failed, a new company is added below
		}
		// if needed company not found, need add obtein new company
		try {
			// Creation errors are absorbed here, so this method never throws.
			needCompany = vtigerCrmAddCompany(conn, company);
		} catch (Exception e) {
		}
		// Either a matched id, a new id, or an empty string.
		return needCompany;
	}

	private String vtigerCrmAddCompany(Context conn, String companyname) throws Exception {
		try {
			// Creates an Accounts record with only the name and the owner. Any failure, including
			// a null response, is caught here, and the method returns an empty string.
			JSONObject jo = new JSONObject();
			jo.put("accountname", companyname);
			jo.put(ASSIGN_USR_ID, CrmData.getCrmKey());
			String ct = jo.toString();
			ArrayList<NameValuePair> params = new ArrayList<>();
			params.add(new NameValuePair(OPERATION, CREATE));
			params.add(new NameValuePair(ELEM_TYPE, ACCOUNTS));
			params.add(new NameValuePair(ELEMENT, ct));
			Log.d(LOG_TAG, "addCompany: " + companyname);
			String[] resp = requestToCrm(conn, 2, params, true);
			jo = new JSONObject(resp[1]);
			if (jo.getBoolean(SUCC)) {
				return jo.getJSONObject(RESULT).optString("id");
			}
		} catch (Exception E) {
			Log.e(LOG_TAG, "addCompany E: " + E.getMessage());
		}
		return "";
	}

	/**
	 * Send data about call to crm.
	 *
	 * @param c  Context.
	 * @param co ContactInfo object.
	 * @return the id of the created event, or empty string on failure.
	 */
	private String sendCallToVtigerCrm(Context c, ContactInfo co) throws Exception {
		// Builds a "Call" event from co.date, the start time in milliseconds, and co.duration, in
		// seconds. Returns the new event id, or an empty string on failure.
		String id = "";
		JSONObject jo = new JSONObject();
		String[] resp = null;
		try {
			long startD = co.date;
			// End = start + duration × 1000; the long literal makes the product long. Example:
			// start 1,000,000 ms and 90 s give an end of 1,090,000 ms.
			long endD = co.duration * 1000L + startD;
			SimpleDateFormat dateType1 = new SimpleDateFormat("yyyy-MM-dd");
			SimpleDateFormat dateDue = new SimpleDateFormat("dd-MM-yyy");
			SimpleDateFormat timeType2 = new SimpleDateFormat("HH:mm:ss");
			SimpleDateFormat timeType3 = new SimpleDateFormat("HH:mm:ss");
			SimpleDateFormat duration = new SimpleDateFormat("HH:mm");
			// Dates and times are formatted in UTC, so date_start and time_start are UTC values,
			// not device-local ones.
			dateType1.setTimeZone(TimeZone.getTimeZone("UTC"));
			timeType2.setTimeZone(TimeZone.getTimeZone("UTC"));
			timeType3.setTimeZone(TimeZone.getTimeZone("UTC"));
			duration.setTimeZone(TimeZone.getTimeZone("UTC"));

			String dateStart = dateType1.format(new Date(startD));
			String timeStart = timeType3.format(new Date(startD));
			String timeEnd = timeType3.format(new Date(endD));


			jo.put("subject", getDataSendTitle(c, "Call", co));
			if (!TextUtils.isEmpty(co.description)) jo.put("description", co.description);
			jo.put("defaultCallDuration", co.duration);
			jo.put("defaultOtherEventDuration", "0");
			jo.put("sendnotification", "0");
			jo.put("visibility", "Public");
			jo.put("eventstatus", "Not Held");
			jo.put("activitytype", "Call");
			dateStart = dateStart.replaceAll("[\\s]", "T");
			// due_date comes from the end time, so a call that crosses UTC midnight gets the next
			// day as its due date.
			String dateDuueStr = dateType1.format(new Date(endD));
			jo.put("date_start", dateStart);
			jo.put("time_start", timeStart);
			jo.put("due_date", dateDuueStr);
			jo.put("time_end", timeEnd);
			//0-crm lead; 1-crm contact; 2-crm account
			jo.put((co.accountType == 1) ? "contact_id" : "parent_id", co.crmId);
			jo.put(ASSIGN_USR_ID, CrmData.getCrmKey());
			// duration_hours is the whole-hour part of the duration formatted in UTC. "HH" wraps
			// at 24. Example: 5400 s gives "01".
			Date durationInfo = new Date(co.duration * 1000L);
			SimpleDateFormat hoursFormat = new SimpleDateFormat("HH");
			hoursFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
			String h = hoursFormat.format(durationInfo);
			jo.put("duration_hours", h);
			String ct = jo.toString();
			Log.d(LOG_TAG, "sendCallToVtigerCrm jo: " + ct);
			ArrayList<NameValuePair> params = new ArrayList<>();
			params.add(new NameValuePair(OPERATION, CREATE));
			params.add(new NameValuePair(ELEM_TYPE, EVENTS));
			params.add(new NameValuePair(ELEMENT, ct));
			// A null result throws at resp[1] and ends in the failure event below.
			resp = requestToCrm(c, 2, params, true);
			JSONObject res = new JSONObject(resp[1]);
			if (res.getBoolean(SUCC)) {
				id = res.getJSONObject(RESULT).getString("id");
				// The success event records the linked CRM id and the new event id.
				CallDetails.event(co.callHistoryId, "cr_call", 1, co.crmId, id);
				return id;
			}
		} catch (Exception e) {
			Log.e(LOG_TAG, "sendCallToVtigerCrm E: " + e.getMessage());
		}
		// The failure event carries the raw response body when one was received, otherwise an
		// empty string.
		CallDetails.event(co.callHistoryId, "cr_call", -1, co.crmId, resp != null ? resp[1] : "");
		return "";
	}

	/**
	 * Do request to crm for defined event.
	 *
	 * @param c        Context.
	 * @param id       the event id.
	 * @param filePath the audio-record file path.
	 * @return the JSONObject with updated fields.
	 */
	private JSONObject getDataAboutCallById(Context c, String id, String filePath) throws Exception {
		// Retrieves the event and copies the fields the update needs into a new object. The
		// description is rewritten by Utils.modifyDescription using the audio_file_add_later text
		// and filePath.
		Log.d(LOG_TAG, String.format("getDataAboutCallById id: %s", id));
		ArrayList<NameValuePair> params = new ArrayList<>();
		params.add(new NameValuePair(OPERATION, "retrieve"));
		params.add(new NameValuePair("id", id));
		String[] req = requestToCrm(c, 1, params, true);
		// Returns null on a failed request, a non-200 status, success false, or any required field
		// missing, because getString throws and the catch below handles it.
		if (req != null && "200".equals(req[0])) {
			JSONObject jo = new JSONObject(req[1]);
			try {
				if (jo.getBoolean(SUCC)) {
					// Get elem from data result
					JSONObject jo2 = jo.getJSONObject(RESULT);
					JSONObject newJo = new JSONObject();
					newJo.put("subject", jo2.getString("subject"));
					newJo.put(ASSIGN_USR_ID, jo2.getString(ASSIGN_USR_ID));
					newJo.put("date_start", jo2.getString("date_start"));
					newJo.put("time_start", jo2.getString("time_start"));
					newJo.put("due_date", jo2.getString("due_date"));
					newJo.put("time_end", jo2.getString("time_end"));
					newJo.put("eventstatus", jo2.getString("eventstatus"));
					newJo.put("activitytype", jo2.getString("activitytype"));
					// The link fields are optional, so they default to empty strings.
					newJo.put("parent_id", jo2.optString("parent_id", ""));
					newJo.put("contact_id", jo2.optString("contact_id", ""));
					String strDesk = jo2.getString("description");
					strDesk = Utils.modifyDescription(strDesk, c.getString(R.string.audio_file_add_later), filePath);
					newJo.put("description", strDesk);

					// Each duration field is copied only if present; a missing one is left out
					// without failing the update.
					try {
						newJo.put("defaultCallDuration", jo2.getString("defaultCallDuration"));
					} catch (Exception E) {
					}
					try {
						newJo.put("defaultOtherEventDuration", jo2.getString("defaultOtherEventDuration"));
					} catch (Exception E) {
					}
					newJo.put("sendnotification", jo2.getString("sendnotification"));
					newJo.put("visibility", jo2.getString("visibility"));
					// The id is included so the update below targets the same record.
					newJo.put("id", jo2.getString("id"));

					newJo.put("duration_hours", jo2.getString("duration_hours"));
					Log.d(LOG_TAG, "getDataAboutCallById new jo:  " + newJo.toString());
					return newJo;
				} else {
					jo.optBoolean("error");
				}
			} catch (Exception E) {
				Log.d(LOG_TAG, "getDataAboutCallById E:" + E.getMessage());
			}
		}
		return null;
	}

	/**
	 * Update defined event by id in crm.
	 *
	 * @param conn     Context.
	 * @param callId   the callId of defined event.
	 * @param filePath the file path.
	 */
	private boolean updateDataAboutCallById(Context conn, String callId, String filePath) throws Exception {
		// Read-modify-write: the retrieved fields, with the new description, are sent back as a
		// full element.
		JSONObject jo = getDataAboutCallById(conn, callId, filePath);
		if (jo == null) return false;

		ArrayList<NameValuePair> params = new ArrayList<>();
		params.add(new NameValuePair(OPERATION, "update"));
		params.add(new NameValuePair(ELEMENT, jo.toString()));
		// Returns true only when the status is 200 and the body reports success; every other
		// outcome returns false.
		String[] req = requestToCrm(conn, 2, params, true);
		Log.d(LOG_TAG, String.format("updateDataAboutCallById: %s", callId));
		if (req != null && "200".equals(req[0])) {
			JSONObject jo2 = new JSONObject(req[1]);
			try {
				if (jo2.getBoolean(SUCC)) return true;
			} catch (Exception e) {
				Log.e(LOG_TAG, "updateDataAboutCallById  E: " + e.getMessage());
			}
		}
		return false;
	}

	/**
	 * Send data about call to crm.
	 *
	 * @param c  Context.
	 * @param co ContactInfo object.
	 * @param jo Some JSONObject.
	 * @return the boolean result of sending.
	 */
	private boolean sendCallToVtigerCrm(Context c, ContactInfo co, JSONObject jo) throws Exception {
		// Builds an event or task from the form JSON. Each field is an object with "value";
		// spinners also carry an "arr" of labels, and their value is an index into it.
		boolean bRet = false;
		JSONObject jo2 = new JSONObject();
		int type_res = -1;
		// The category is "cr_event" for events and "cr_task" otherwise; it labels the CallDetails
		// entry written at the end.
		String cat = "cr_task";
		try {
			String typeDataSend = jo.optString("typeDataSend");
			// title, the three dates, status and priority are required. A missing one throws, the
			// catch makes the method return false, and a failure event is still recorded.
			String title = jo.getJSONObject("titleEdit").getString("value");
			String note = "";
			try {
				note = jo.getJSONObject("notesEdit").getString("value");
				cat = "cr_task";
			} catch (Exception ez) {
				Log.e(LOG_TAG, "sendCall2 E1: " + ez.getMessage());
			}
			long fromDateText = jo.getJSONObject("fromDateText").getLong("value");
			long fromTimeText = jo.getJSONObject("fromTimeText").getLong("value");
			long toDateText = jo.getJSONObject("toDateText").getLong("value");
			// For tasks, toTimeText stays 0 and its formatted value is not sent; tasks send
			// time_end "00:00:00" instead.
			long toTimeText = 0;

			boolean isEvent = "event".equalsIgnoreCase(typeDataSend);
			if (isEvent) {
				toTimeText = jo.getJSONObject("toTimeText").getLong("value");
				cat = "cr_event";
			}
			// callTypeSpinner is optional and its index defaults to 0; it is used only for events.
			int statusSpinner = jo.getJSONObject("statusSpinner").getInt("value");
			int callTypeSpinnerInt = 0;
			try {
				callTypeSpinnerInt = jo.getJSONObject("callTypeSpinner").getInt("value");
			} catch (Exception ez) {
				// call type is optional
			}
			int prioritySpinner = jo.getJSONObject("prioritySpinner").getInt("value");

			// Maps the stored index to its label. Example: arr ["Planned","Held"] with value 1
			// gives st "Held".
			JSONArray arrstat = jo.getJSONObject("statusSpinner").optJSONArray("arr");
			String callType = "";
			String st = "";
			String pr = "";
			if (arrstat != null) {
				int l = arrstat.length();
				String[] strStat = new String[l];
				for (int i = 0; i < l; i++) strStat[i] = arrstat.optString(i);
				st = strStat[statusSpinner];
			}
			// The call-type label becomes activitytype for events; tasks use the fixed value
			// "Task".
			if (isEvent) {
				JSONArray arrCalltype = jo.getJSONObject("callTypeSpinner").optJSONArray("arr");
				if (arrCalltype != null) {
					int l = arrCalltype.length();
					String[] strCallType = new String[l];
					for (int i = 0; i < l; i++) strCallType[i] = arrCalltype.optString(i);
					callType = strCallType[callTypeSpinnerInt];
				}
			}
			JSONArray arrPrior = jo.getJSONObject("prioritySpinner").optJSONArray("arr");
			if (arrPrior != null) {
				int l = arrPrior.length();
				String[] strPrior = new String[l];
				for (int i = 0; i < l; i++) strPrior[i] = arrPrior.optString(i);
				pr = strPrior[prioritySpinner];
			}
			TimeZone utc = TimeZone.getTimeZone("UTC");
			SimpleDateFormat inputParser = new SimpleDateFormat("mm:ss");
			inputParser.setTimeZone(utc);

			SimpleDateFormat dueDate1 = new SimpleDateFormat("yyyy-MM-dd");
			SimpleDateFormat dueDate2 = new SimpleDateFormat("HH:mm:ss");
			SimpleDateFormat dueDate3 = new SimpleDateFormat("HH:mm");
			dueDate1.setTimeZone(utc);
			dueDate2.setTimeZone(utc);
			dueDate3.setTimeZone(utc);
			// The date part and the time part are formatted from separate millisecond values, both
			// in UTC.
			String dateStart = dueDate1.format(new Date(fromDateText));
			String timeStart = dueDate2.format(new Date(fromTimeText));
			String dueDate = dueDate1.format(new Date(toDateText));
			String timeEnd = dueDate2.format(new Date(toTimeText));
			timeStart = timeStart.replaceAll("[\\s]", "T");
			dueDate = dueDate.replaceAll("[\\s]", "T");
			SimpleDateFormat dateDue = new SimpleDateFormat("dd-MM-yyy");
			dateDue.setTimeZone(utc);
			if (isEvent)
				timeEnd = timeEnd.replaceAll("[\\s]", "T");

			jo2.put(ASSIGN_USR_ID, CrmData.getCrmKey());
			// Same whole-hour UTC formatting as in the one-argument sendCallToVtigerCrm; here the
			// other-event duration sent is "5" instead of "0".
			Date durationInfo = new Date(co.duration * 1000L);
			DateFormat df = new SimpleDateFormat("HH");
			df.setTimeZone(utc);
			String h = df.format(durationInfo);
			jo2.put("duration_hours", h);
			jo2.put("subject", title);
			jo2.put("description", note);
			jo2.put("defaultCallDuration", co.duration);
			jo2.put("defaultOtherEventDuration", "5");
			jo2.put("visibility", "Public");
			// The status label goes into eventstatus for both kinds; tasks also get it as
			// taskstatus.
			jo2.put("eventstatus", st);
			if (!isEvent) {
				jo2.put("taskstatus", st);
				jo2.put("activitytype", "Task");
			} else {
				jo2.put("activitytype", callType);
			}
			jo2.put("taskpriority", pr);
			jo2.put("date_start", dateStart);
			jo2.put("time_start", timeStart);
			jo2.put("due_date", dueDate);
			if (!isEvent)
				jo2.put("time_end", "00:00:00");
			else jo2.put("time_end", timeEnd);

			// Contacts are linked through contact_id; other account types use parent_id, as in the
			// one-argument sendCallToVtigerCrm.
			jo2.put((co.accountType == 1) ? "contact_id" : "parent_id", co.crmId);
			// email reminder settings

			if (jo.getJSONObject("emailReminderCheckBox").getBoolean("value")) {
				// The reminder is added only when emailReminderCheckBox is checked; otherwise
				// neither sendnotification nor reminder_time is sent.
				int daysSpinner = jo.getJSONObject("daysSpinner").getInt("value");
				int hoursSpinner = jo.getJSONObject("hoursSpinner").getInt("value");
				int minutesSpinner = jo.getJSONObject("minutesSpinner").getInt("value");
				// These ranges match the ones afterConfigureInflateView uses to fill the three
				// spinners, so stored positions point to the same labels, which are then parsed as
				// numbers.
				String[] daysStr = Utils.getSpicificArr(0, 31);
				String[] hoursStr = Utils.getSpicificArr(0, 23);
				String[] minuteStr = Utils.getSpicificArr(1, 59);
				int days = Integer.parseInt(daysStr[daysSpinner]);
				int hours = Integer.parseInt(hoursStr[hoursSpinner]);
				int minutes = Integer.parseInt(minuteStr[minutesSpinner]);
				// Events send "on" and tasks send the number 1.
				if (isEvent)
					jo2.put("sendnotification", "on");
				else jo2.put("sendnotification", 1);
				// Reminder in seconds. Example: 1 day, 2 hours and 30 minutes give 86400 + 7200 +
				// 1800 = 95400.
				int alarmInSeconds = (days * 3600 * 24) + (hours * 3600) + (minutes * 60);
				jo2.put("reminder_time", alarmInSeconds);
			}
			String ct = jo2.toString();
			Log.d(LOG_TAG, String.format("sendCall2 isEvent:%s jo:%s", isEvent, ct));
			ArrayList<NameValuePair> params = new ArrayList<>();
			params.add(new NameValuePair(OPERATION, CREATE));
			params.add(new NameValuePair(ELEM_TYPE, EVENTS));
			params.add(new NameValuePair(ELEMENT, ct));
			// A null result throws at resp[1], and the catch marks the send as failed.
			String[] resp = requestToCrm(c, 2, params, true);
			JSONObject res = new JSONObject(resp[1]);
			bRet = res.getBoolean(SUCC);
			type_res = bRet ? 1 : -1;
		} catch (Exception E) {
			Log.e(LOG_TAG, " sendCall2 E: " + E.getMessage());
			bRet = false;
			type_res = -1;
		}
		// Recorded on both paths, with result 1 or -1 and the payload built so far.
		CallDetails.event(co.callHistoryId, cat, type_res, co.crmId, jo2.toString());
		return bRet;
	}

	/**
	 * This method returns id layout for Call and Task
	 *
	 * @return resource id
	 */
	@Override
	public int getInflateResourceId(String typeDataSend) {
		// A Japanese default locale selects the "1" layout variants. "event" selects the call
		// layout, and any other value selects the task layout.
		Locale current = Locale.getDefault();
		int layoutID = 0;
		if (current.getLanguage().equalsIgnoreCase("ja")) { //Japanese
			if(typeDataSend.equalsIgnoreCase("event")) {
				layoutID = R.layout.activity_edit_call1_vtiger;
			}else{
				layoutID = R.layout.activity_edit_task1_vtiger;
			}
		} else {
			if (typeDataSend.equalsIgnoreCase("event")) {
				layoutID = R.layout.activity_edit_call_vtiger;
			}else{
				layoutID = R.layout.activity_edit_task_vtiger;
			}
		}
		return layoutID;
	}


	@Override
	public void afterConfigureInflateView() {

		// A single timestamp is used for all defaults, so the from and to fields start consistent.
		// A stored value of -1 means unset and is replaced.
		final long currentTime = Calendar.getInstance().getTimeInMillis();

		//from date - initialize with current date if value == -1
		TextView tv_fromDate = (TextView) mainParentView.findViewById(R.id.from_date_text);
		TextView tv_fromTime = (TextView) mainParentView.findViewById(R.id.from_time_text);
		TextView toDate = (TextView) mainParentView.findViewById(R.id.to_date_text);
		try {
			// A JSONException here leaves the field as stored and continues with the next one.
			long timeValue = getItemConfigureJson(tv_fromDate.getTag().toString()).getLong("value");
			if (timeValue == -1) {
				setValue(tv_fromDate.getTag().toString(), currentTime);
			}
		} catch (JSONException ex) {
		}

		//from time - initialize with current time if value == -1
		try {
			long timeValue = getItemConfigureJson(tv_fromTime.getTag().toString()).getLong("value");
			if (timeValue == -1) {
				setValue(tv_fromTime.getTag().toString(), currentTime);
			}
		} catch (JSONException ex) {
		}

		//to date - initalize with current date if value == -1
		try {
			long timeValue = getItemConfigureJson(toDate.getTag().toString()).getLong("value");
			if (timeValue == -1) {
				setValue(toDate.getTag().toString(), currentTime);
			}
		} catch (JSONException ex) {
		}

		// The first dateSetting call passes an empty to-time tag; events call it again below with
		// the to-time tag once that has a default.
		dateSetting(tv_fromDate.getTag().toString(), tv_fromTime.getTag().toString(), toDate.getTag().toString(), "");

		// Events only: an unset end time defaults to now plus 5 minutes, for example 10:00 becomes
		// 10:05. The label is updated directly in the current time format.
		if (typeDataSend.equalsIgnoreCase("event")) {
			//to time - initialize with current time plus 5 min if value == -1
			SimpleDateFormat formatter = new SimpleDateFormat(getTimeFormat());
			TextView toTime = (TextView) mainParentView.findViewById(R.id.from_time_text1);
			String tag = toTime.getTag().toString();
			JSONObject jo = getItemConfigureJson(tag);

			try {
				long timeValue = jo.getLong("value");

				if (timeValue == -1) {
					setValue(tag, currentTime + TimeUnit.MINUTES.toMillis(5));
					((TextView) mainParentView.findViewById(R.id.from_time_text1)).setText(formatter.format(currentTime + TimeUnit.MINUTES.toMillis(5)));
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}

			dateSetting(tv_fromDate.getTag().toString(), tv_fromTime.getTag().toString(), toDate.getTag().toString(), tag);
		}
		final String accSpecArr[];

		//days
		accSpecArr = Utils.getSpicificArr(0, 31);
		// The reminder spinners store positions. A stored -1, or a missing value, leaves the
		// adapter's first item selected.
		ArrayAdapter<CharSequence> spinItemsDays = new ArrayAdapter<CharSequence>(context, R.layout.spinner_row_ex2, R.id.spinner_srm_name, accSpecArr);
		((Spinner) mainParentView.findViewById(R.id.days_spinner)).setAdapter(spinItemsDays);
		int selectedDaysSpinnerValue = getItemConfigureJson(((Spinner) mainParentView.findViewById(R.id.days_spinner)).getTag().toString()).optInt("value", -1);
		if (selectedDaysSpinnerValue > -1)
			((Spinner) mainParentView.findViewById(R.id.days_spinner)).setSelection(selectedDaysSpinnerValue);

		//minutes
		final String minuteSpecArr[];
		minuteSpecArr = Utils.getSpicificArr(1, 59);
		ArrayAdapter<CharSequence> spinItemsMinutes = new ArrayAdapter<CharSequence>(context, R.layout.spinner_row_ex2, R.id.spinner_srm_name, minuteSpecArr);
		((Spinner) mainParentView.findViewById(R.id.minutes_spinner)).setAdapter(spinItemsMinutes);
		int selectedMinutesSpinnerValue = getItemConfigureJson(((Spinner) mainParentView.findViewById(R.id.minutes_spinner)).getTag().toString()).optInt("value", -1);
		if (selectedMinutesSpinnerValue > -1)
			((Spinner) mainParentView.findViewById(R.id.minutes_spinner)).setSelection(selectedMinutesSpinnerValue);

		//hours
		final String hoursSpecArr[];
		hoursSpecArr = Utils.getSpicificArr(0, 23);
		ArrayAdapter<CharSequence> spinItemsHours = new ArrayAdapter<CharSequence>(context, R.layout.spinner_row_ex2, R.id.spinner_srm_name, hoursSpecArr);
		((Spinner) mainParentView.findViewById(R.id.hours_spinner)).setAdapter(spinItemsHours);
		int selectedHoursSpinnerValue = getItemConfigureJson(((Spinner) mainParentView.findViewById(R.id.hours_spinner)).getTag().toString()).optInt("value", -1);
		if (selectedHoursSpinnerValue > -1)
			((Spinner) mainParentView.findViewById(R.id.hours_spinner)).setSelection(selectedHoursSpinnerValue);

		// Events only: recurrence widgets. onceType 1 shows the weekly options, 2 shows the
		// monthly options, and any other value hides both.
		if (typeDataSend.equalsIgnoreCase("event")) {
			String viewDateText = ((Spinner) mainParentView.findViewById(R.id.once_type_spinner)).getTag().toString();

			LinearLayout weeks_layout = (LinearLayout) mainParentView.findViewById(R.id.weeks_layout);
			LinearLayout months_layout = (LinearLayout) mainParentView.findViewById(R.id.months_layout);

			try {
				JSONObject jo = getItemConfigureJson(viewDateText);
				int onceTypeValue = jo.getInt("value");
				if (onceTypeValue == 1) {
					weeks_layout.setVisibility(View.VISIBLE);
				} else {
					weeks_layout.setVisibility(View.GONE);
				}

				if (onceTypeValue == 2) {
					months_layout.setVisibility(View.VISIBLE);
				} else {
					months_layout.setVisibility(View.GONE);
				}
			} catch (JSONException e) {
				Log.e(LOG_TAG, "afterConfigureInflateView E:" + e.getMessage());
			}
			// Same 1..59 range as the minutes spinner; the stored position is restored when it is
			// not negative.
			final String accSpecNumbersArr[] = Utils.getSpicificArr(1, 59);
			ArrayAdapter<CharSequence> spinItemsNumbers = new ArrayAdapter<CharSequence>(context, R.layout.spinner_row_ex2, R.id.spinner_srm_name, accSpecNumbersArr);
			((Spinner) mainParentView.findViewById(R.id.once_spinner)).setAdapter(spinItemsNumbers);
			String viewDateText1 = ((Spinner) mainParentView.findViewById(R.id.once_spinner)).getTag().toString();
			int viewDateText1Value = getItemConfigureJson(viewDateText1).optInt("value", -1);

			if (viewDateText1Value > -1)
				((Spinner) mainParentView.findViewById(R.id.once_spinner)).setSelection(viewDateText1Value);

			//repeat layout
			CheckBox cb_repeat = (CheckBox) mainParentView.findViewById(R.id.repeat_check_box);
			LinearLayout repeat_layout = (LinearLayout) mainParentView.findViewById(R.id.repeat_layout);
			LinearLayout until_repeat_layout = (LinearLayout) mainParentView.findViewById(R.id.until_repeat_layout);
			JSONObject jo = getItemConfigureJson(cb_repeat.getTag().toString());
			// The repeat flag shows or hides the repeat and until sections together; missing means
			// false.
			boolean repeat = jo.optBoolean("value", false);

			if (repeat) {
				repeat_layout.setVisibility(View.VISIBLE);
				until_repeat_layout.setVisibility(View.VISIBLE);
			} else {
				repeat_layout.setVisibility(View.GONE);
				until_repeat_layout.setVisibility(View.GONE);
			}

			RadioGroup rg = (RadioGroup) mainParentView.findViewById(R.id.radioV);
			RadioButton rb = (RadioButton) mainParentView.findViewById(R.id.first_month_rb);
			RadioButton rb1 = (RadioButton) mainParentView.findViewById(R.id.second_month_rb);
			String tagRb1 = rb.getTag().toString();
			String tagRb2 = rb1.getTag().toString();

			// Only the first radio's stored flag decides which monthly option is active; false or
			// unreadable selects the second. The children of the inactive option are disabled.
			boolean flag1 = false;

			try {
				flag1 = getItemConfigureJson(tagRb1).getBoolean("value");
			} catch (JSONException e) {
				Log.e(LOG_TAG, "afCnfInfl rb1B E:" + e.getMessage());
			}
			try {
				getItemConfigureJson(tagRb2).getBoolean("value");
			} catch (JSONException e) {
				Log.e(LOG_TAG, "afCnfInfl rb2B E:" + e.getMessage());
			}
			if (!flag1) {
				rg.check(R.id.second_month_rb);
				LinearLayout first_month_rb_layout = (LinearLayout) mainParentView.findViewById(R.id.first_month_rb_layout);
				for (int i = 0; i < first_month_rb_layout.getChildCount(); i++) {
					View view = first_month_rb_layout.getChildAt(i);
					view.setEnabled(false);
				}
			} else {
				rg.check(R.id.first_month_rb);
				LinearLayout second_month_rb_layout = (LinearLayout) mainParentView.findViewById(R.id.second_month_rb_layout);
				for (int i = 0; i < second_month_rb_layout.getChildCount(); i++) {
					View view = second_month_rb_layout.getChildAt(i);
					view.setEnabled(false);
				}
			}
		}
	}

	@Override
	public void configureView(View v) {
		// The base class configures the view first; the tag-specific listeners are then added on
		// top.
		super.configureView(v);

		final String tag = (String) v.getTag();

		// Views without a tag get only the base configuration.
		if (TextUtils.isEmpty(tag))
			return;

		// The listeners below write into this per-tag object, so the stored value follows the
		// widget.
		final JSONObject jo = getItemConfigureJson(tag);

		if (tag.equals("emailReminderCheckBox")) {

			//define click listener for view
			if (v instanceof CheckBox) {
				// The reminder section's initial visibility comes from the stored value, and the
				// listener keeps the value and the visibility in step.
				final LinearLayout llFrom = (LinearLayout) mainParentView.findViewById(R.id.email_reminder_layout);
				if (jo.optBoolean("value", false)) {
					llFrom.setVisibility(View.VISIBLE);
				} else {
					llFrom.setVisibility(View.GONE);
				}

				((CheckBox) v).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

					@Override
					public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
						try {
							jo.put("value", isChecked);
							if (isChecked) {
								llFrom.setVisibility(View.VISIBLE);
							} else {
								llFrom.setVisibility(View.GONE);
							}
						} catch (Exception ez) {
							Log.e(LOG_TAG, String.format("configureView;  ssetOnCheckedChangeListener - type: %s tag: %s", typeDataSend, tag));
						}
					}
				});
			}
		} else if (tag.equals("fromDateLayout") && v instanceof LinearLayout) {
			((LinearLayout) v).setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					try {
						// When the from date moves past the to date, the to date is pulled up to
						// it in both the label and the stored value. Example: from the 5th with to
						// the 3rd sets to the 5th.
						long value = getItemConfigureJson("fromDateText").getLong("value");
						long value2 = getItemConfigureJson("toDateText").getLong("value");
						if (value2 < value) {
							SimpleDateFormat formatter = new SimpleDateFormat(getDateFormat());
							((TextView) mainParentView.findViewById(R.id.to_date_text)).setText(formatter.format(value));
							setValue("toDateText", value);
						}
					} catch (JSONException ex) {
						Log.e(LOG_TAG, "fromDateLayout() set toDateText() ");
					}
				}

			});
		}
		// Recurrence controls exist only in the event layout, so their listeners are set up only
		// for events.
		if (typeDataSend.equalsIgnoreCase("event")) {
			switch (tag) {
				case "repeatCheckBox":
					if (v instanceof CheckBox) {
						final LinearLayout llFrom = (LinearLayout) mainParentView.findViewById(R.id.repeat_layout);
						final LinearLayout until_repeat_layout = (LinearLayout) mainParentView.findViewById(R.id.until_repeat_layout);
						((CheckBox) v).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

							@Override
							public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
								try {
									// The repeat and until sections are shown and hidden together,
									// matching afterConfigureInflateView.
									jo.put("value", isChecked);
									if (isChecked) {
										llFrom.setVisibility(View.VISIBLE);
										until_repeat_layout.setVisibility(View.VISIBLE);
									} else {
										llFrom.setVisibility(View.GONE);
										until_repeat_layout.setVisibility(View.GONE);
									}
								} catch (Exception ez) {
									Log.e(LOG_TAG, String.format("configureView;  ssetOnCheckedChangeListener - type: %s tag: %s", typeDataSend, tag));
								}
							}
						});
					}
					break;

				// Enables the children of the chosen monthly option, disables the other's, and
				// stores firstMonthRB and secondMonthRB as an exclusive pair.
				case "monthRG":
					((RadioGroup) v).setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

						@Override
						public void onCheckedChanged(RadioGroup group, int checkedId) {
							if (checkedId == R.id.first_month_rb) {
								LinearLayout first_month_rb_layout = (LinearLayout) mainParentView.findViewById(R.id.first_month_rb_layout);
								for (int i = 0; i < first_month_rb_layout.getChildCount(); i++) {
									View view = first_month_rb_layout.getChildAt(i);
									view.setEnabled(true);
								}

								LinearLayout second_month_rb_layout = (LinearLayout) mainParentView.findViewById(R.id.second_month_rb_layout);
								for (int i = 0; i < second_month_rb_layout.getChildCount(); i++) {
									View view = second_month_rb_layout.getChildAt(i);
									view.setEnabled(false);
								}

								setValue("firstMonthRB", true);
								setValue("secondMonthRB", false);
							} else if (checkedId == R.id.second_month_rb) {
								LinearLayout first_month_rb_layout1 = (LinearLayout) mainParentView.findViewById(R.id.first_month_rb_layout);
								for (int i = 0; i < first_month_rb_layout1.getChildCount(); i++) {
									View view = first_month_rb_layout1.getChildAt(i);
									view.setEnabled(false);
								}

								LinearLayout second_month_rb_layout1 = (LinearLayout) mainParentView.findViewById(R.id.second_month_rb_layout);
								for (int i = 0; i < second_month_rb_layout1.getChildCount(); i++) {
									View view = second_month_rb_layout1.getChildAt(i);
									view.setEnabled(true);
								}

								setValue("firstMonthRB", false);
								setValue("secondMonthRB", true);
							}
						}
					});
					break;
				case "onceTypeSpinner": {
					//define layout for spinner value
					final LinearLayout weeks_layout = (LinearLayout) mainParentView.findViewById(R.id.weeks_layout);
					final LinearLayout months_layout = (LinearLayout) mainParentView.findViewById(R.id.months_layout);
					if (v instanceof Spinner)
						((Spinner) v).setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
							@Override
							public void onItemSelected(AdapterView<?> arg0, View arg1, int pos, long arg3) {
								// Same mapping as afterConfigureInflateView: position 1 shows the
								// weekly options and 2 the monthly ones. The position is stored
								// both through setValue and in jo.
								if (pos == 1) {
									weeks_layout.setVisibility(View.VISIBLE);
								} else {
									weeks_layout.setVisibility(View.GONE);
								}

								if (pos == 2) {
									months_layout.setVisibility(View.VISIBLE);
								} else {
									months_layout.setVisibility(View.GONE);
								}

								setValue("onceTypeSpinner", pos);
								try {
									jo.put("value", pos);
								} catch (JSONException e) {
									e.printStackTrace();
								}
							}

							@Override
							public void onNothingSelected(AdapterView<?> arg0) {
							}
						});
					break;
				}
				default:
					break;
			}


		}
	}

	/**
	 * This method should return true to confirm data saving,
	 * otherwise false
	 * Use <b>mainParentView</b>
	 * It can be used by view without config file also
	 * to update json parsed from config xml
	 *
	 * @return
	 */
	@Override
	public boolean saveDataToJson() {
		// Copies widget state into the configuration by view tag. Returns false when the title is
		// empty or the end comes before the start.
		View view = mainParentView;
		getItemConfigureJson((String) view.getTag());
		EditText titleEdit = ((EditText) view.findViewById(R.id.title_edit));
		Spinner statusSpinner = ((Spinner) view.findViewById(R.id.status_spinner));
		EditText notesEdit = ((EditText) view.findViewById(R.id.note_edit));
		Spinner prioritySpinner = ((Spinner) view.findViewById(R.id.priority_spinner));

		boolean valid;
		// With an empty title nothing is saved; the method shows a toast, focuses the field and
		// returns false.
		if (TextUtils.isEmpty(titleEdit.getText().toString())) {
			String errMes = String.format(context.getString(R.string.field_required), context.getString(R.string.title));
			Toast.makeText(context, errMes, Toast.LENGTH_LONG).show();
			titleEdit.setFocusableInTouchMode(true);
			titleEdit.requestFocus();
			valid = false;
		} else {
			// Spinners are stored as positions, not labels; the three-argument sendCallToVtigerCrm
			// maps them back through each "arr".
			setValue(statusSpinner.getTag().toString(), statusSpinner.getSelectedItemPosition());
			if (typeDataSend.equalsIgnoreCase("event")) {
				Spinner callTypeSpinner = ((Spinner) view.findViewById(R.id.call_type_spinner));
				setValue(callTypeSpinner.getTag().toString(), callTypeSpinner.getSelectedItemPosition());
				CheckBox sunCheckBox = (CheckBox) mainParentView.findViewById(R.id.sunCheckBox);
				CheckBox monCheckBox = (CheckBox) mainParentView.findViewById(R.id.monCheckBox);
				CheckBox tueCheckBox = (CheckBox) mainParentView.findViewById(R.id.tueCheckBox);
				CheckBox wedCheckBox = (CheckBox) mainParentView.findViewById(R.id.wedCheckBox);
				CheckBox thrCheckBox = (CheckBox) mainParentView.findViewById(R.id.thrCheckBox);
				CheckBox friCheckBox = (CheckBox) mainParentView.findViewById(R.id.friCheckBox);
				CheckBox satCheckBox = (CheckBox) mainParentView.findViewById(R.id.satCheckBox);

				setValue(sunCheckBox.getTag().toString(), sunCheckBox.isChecked());
				setValue(monCheckBox.getTag().toString(), monCheckBox.isChecked());
				setValue(tueCheckBox.getTag().toString(), tueCheckBox.isChecked());
				setValue(wedCheckBox.getTag().toString(), wedCheckBox.isChecked());
				setValue(thrCheckBox.getTag().toString(), thrCheckBox.isChecked());
				setValue(friCheckBox.getTag().toString(), friCheckBox.isChecked());
				setValue(satCheckBox.getTag().toString(), satCheckBox.isChecked());

				EditText firstMonthEdit = ((EditText) view.findViewById(R.id.first_month_edit));
				setValue(firstMonthEdit.getTag().toString(), firstMonthEdit.getText().toString());

				Spinner fMonthSpinner = ((Spinner) view.findViewById(R.id.f_month_spinner));
				Spinner sMonthSpinner = ((Spinner) view.findViewById(R.id.s_month_spinner));
				setValue(fMonthSpinner.getTag().toString(), fMonthSpinner.getSelectedItemPosition());
				setValue(sMonthSpinner.getTag().toString(), sMonthSpinner.getSelectedItemPosition());

				Spinner onceSpinner = ((Spinner) view.findViewById(R.id.once_spinner));
				setValue(onceSpinner.getTag().toString(), onceSpinner.getSelectedItemPosition());

				// Events compare end date plus end time with the start. On failure the method
				// returns at once, but the values already written above stay in the configuration.
				boolean required = require("fromDateText", "fromTimeText", "toDateText", "toTimeText");
				if (!required) {
					Toast.makeText(context, R.string.error_end_dt_lt_start_dt, Toast.LENGTH_LONG).show();
					return false;
				}
			}

			setValue(prioritySpinner.getTag().toString(), prioritySpinner.getSelectedItemPosition());
			// The view date keys mirror the stored to and from dates.
			setValue("viewEndDateText", getItemConfigureJson("toDateText").optLong("value"));
			setValue("viewDateText", getItemConfigureJson("fromDateText").optLong("value"));
			setValue(titleEdit.getTag().toString(), titleEdit.getText().toString());
			setValue(notesEdit.getTag().toString(), notesEdit.getText().toString());

			Spinner daysSpinner = ((Spinner) view.findViewById(R.id.days_spinner));
			Spinner hoursSpinner = ((Spinner) view.findViewById(R.id.hours_spinner));
			Spinner minutesSpinner = ((Spinner) view.findViewById(R.id.minutes_spinner));
			setValue(daysSpinner.getTag().toString(), daysSpinner.getSelectedItemPosition());
			setValue(hoursSpinner.getTag().toString(), hoursSpinner.getSelectedItemPosition());
			setValue(minutesSpinner.getTag().toString(), minutesSpinner.getSelectedItemPosition());

			// This check passes an empty end-time tag, so the end is the to date combined with the
			// start time. Example: from the 5th at 10:00 to the 5th compares 10:00 with 10:00 and
			// is valid.
			if (!TextUtils.isEmpty(titleEdit.getText())) {
				if (require("fromDateText", "fromTimeText", "toDateText", "")) {
					valid = true;
				} else {
					Toast.makeText(context, R.string.error_end_dt_lt_start_dt, Toast.LENGTH_LONG).show();
					valid = false;
				}
			} else {
				Toast.makeText(context, context.getString(R.string.error_field_required), Toast.LENGTH_LONG).show();
				titleEdit.setFocusableInTouchMode(true);
				titleEdit.requestFocus();
				titleEdit.setError(context.getString(R.string.error_field_required));
				valid = false;
			}

		}
		return valid;
	}

	/**
	 * This method returns true iff to date is not before from date
	 *
	 * @param tag1 tag of from date view
	 * @param tag2 tag of from time view
	 * @param tag3 tag of to date view
	 * @param tag4 tag of to time view, empty to use the from time
	 * @return true iff to date is not before from date
	 */
	private boolean require(String tag1, String tag2, String tag3, String tag4) {
		new JSONObject();
		// Unset values (-1 or missing) are replaced with the current time before the comparison.
		Calendar instance = Calendar.getInstance();
		long currentTime = instance.getTimeInMillis();
		long value = getItemConfigureJson(tag1).optLong("value", -1);
		if (value == -1)
			value = currentTime;
		long mergeDateWithTimeUTC = value;
		long value2 = getItemConfigureJson(tag2).optLong("value", -1);
		if (value2 == -1)
			value2 = currentTime;
		// Start = date from tag1 combined with time from tag2 through
		// DateTimeUtils.sumDateWithTimeToUTC.
		mergeDateWithTimeUTC = DateTimeUtils.sumDateWithTimeToUTC(value, value2, false);

		long value3 = getItemConfigureJson(tag3).optLong("value", -1);
		if (value3 == -1)
			value3 = currentTime;
		// The end time defaults to the start time; a set tag4 value replaces it.
		long value4 = value2;
		if (!tag4.equalsIgnoreCase("")) {
			long value5 = getItemConfigureJson(tag4).optLong("value", -1);
			if (value5 != -1)
				value4 = value5;
		}
		// End = date from tag3 combined with the chosen end time, built the same way as the start.
		value4 = DateTimeUtils.sumDateWithTimeToUTC(value3, value4, false);
		// An end equal to the start counts as valid; only an earlier end fails.
		return value4 < mergeDateWithTimeUTC ? false : true;
	}

}
