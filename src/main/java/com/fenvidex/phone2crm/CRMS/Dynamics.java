package com.fenvidex.phone2crm.CRMS;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Base64;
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
import com.fenvidex.phone2crm.tools.FieldList;
import com.fenvidex.phone2crm.tools.Log;
import com.fenvidex.phone2crm.tools.MSDynamicsCustom;
import com.fenvidex.phone2crm.tools.Prefs;
import com.fenvidex.phone2crm.tools.RestClient;
import com.fenvidex.phone2crm.tools.Utils;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * The form state used below (mainParentView, context, the configure JSON and the date and time
 * patterns) is inherited from EntityBaseConfig. Each public CRM operation reads the GP flag when
 * it runs, so a change to that preference takes effect on the next call without recreating this
 * object.
 */
public class Dynamics extends EntityBaseConfig implements IBaseConfig {
    /**
     * Relative path of the organization-data service. getMsdynamicsCrmConstantBaseUrl requests it
     * as a last probe when the redirect holds no 36-character key, and the OData request paths
     * below repeat the same prefix inline.
     */
    public static final String MS_DYNAMICS_API_URL = "/xrmservices/2011/organizationdata.svc";

    private static final String LOG_TAG = "Configure";

    /**
     * Client id sent with both the password grant and the refresh grant to the login.windows.net
     * token endpoint.
     */
    private static final String DYN_CLIENT_ID = "YOUR_AZURE_AD_CLIENT_ID";
    /**
     * Field names inside the stored security-key JSON: the tenant key that goes into the token
     * URL, plus the access and refresh tokens. msdynamicsCrmGetToken writes all three, and
     * msdynamicsRefreshToken rewrites the two token fields in the same JSON.
     */
    private static final String DYN_URL_KEY = "dyn_url_key";
    private static final String DYN_ACCESS_TOKEN = "dyn_access_token";
    private static final String DYN_REFRESH_TOKEN = "dyn_refresh_token";

    /**
     * Relative Web API paths, used only by the GP branch. requestToDynamicsGP appends them to its
     * host URL, and single-record reads and updates add the id in parentheses, e.g. contactsUri +
     * "(42)" gives api/data/v8.0/contacts(42).
     */
    private final String selectQueryUri = "api/data/v8.0";
    private final String contactsUri = selectQueryUri + "/contacts";
    private final String leadsUri = selectQueryUri + "/leads";
    private final String callsUrl = selectQueryUri + "/phonecalls";
    private final String tasksUrl = selectQueryUri + "/tasks";
    private final String appointmentUrl = selectQueryUri + "/appointments";

    /**
     * Event kinds passed to sendAdditionalEventToDynamicsGP; any other value makes it post an
     * appointment instead.
     */
    private final int DynamicsCall = 1;
    private final int DynamicsTask = 2;

    /**
     * Sets the display patterns used by the edit-task form's date and time fields. When the
     * device's default language is Japanese, both patterns are replaced with locale-specific ones,
     * and the time pattern changes from 12-hour with AM/PM to 24-hour.
     */
    public Dynamics(Context c) {
        super(c);
        setDateFormat("MM/dd/yyyy");
        setTimeFormat("hh:mm a");
        if (Locale.getDefault().getLanguage().equalsIgnoreCase("ja")) {//If locale is japanese then change date/time format
            setDateFormat("yyyy\u5E74 MM\u6708 dd\u65E5");
            setTimeFormat("HH\u6642 mm\u5206");
        }
    }

    @Override
    public void correctSaveSet(Context context) {
        Utils.corectSaveSets(context);
    }

    /**
     * custom_attr is ignored, and the arguments reach msdynamicsCrmLogin in a different order
     * (login, pass, url). The result is the bearer token or cookie JSON, an empty string when the
     * host probe fails, or null when the token step throws.
     */
    @Override
    public String crmLogin(Context c, String url, String login, String pass, String custom_attr) throws Exception {
        return msdynamicsCrmLogin(c, login, pass, url);
    }

    /**
     * Returns the id of the created phone-call activity, or an empty string on failure; the OData
     * branch can also return null when no request could be made. The OData branch always creates a
     * PhoneCall, because isCall is passed as true.
     */
    @Override
    public String sendDataAboutCallToCrm(Context c, ContactInfo ci) throws Exception {
        if (Prefs.getPrefsPtr().isDynamicsGP()) {
            return sendCallToDynamicsGP(c, ci);
        } else
            return sendCallToMsDynamicsCrm(c, ci.crmId, ci, true);
    }

    /**
     * Sends a follow-up activity built from the edit-task form's JSON. ErrorLog is cleared first,
     * so any message left afterwards comes from this send.
     */
    @Override
    public boolean sendDataToCrm(Context c, ContactInfo ci, JSONObject inputobj) throws Exception {
        ErrorLog.clear();
        if (inputobj == null) {
            Log.e(LOG_TAG, "sendDataToCrm: Empty JSON");
            ErrorLog.set(0, "Empty JSON", "", "");
            return false;
        }
        // optString yields an empty string when the key is missing, so a form JSON without
        // typeDataSend is rejected by the emptiness check that follows.
        String typeDataSend = (inputobj.optString("typeDataSend"));
        if (TextUtils.isEmpty(typeDataSend)) {
            Log.e(LOG_TAG, "sendDataToCrm: Unkn TypeDataSend");
            ErrorLog.set(0, "Unkn TypeDataSend", "", "");
            return false;
        }
        // The GP branch accepts only "call" and "task" (in any letter case) and returns false for
        // anything else, without setting an error.
        if (Prefs.getPrefsPtr().isDynamicsGP()) {
            if (typeDataSend.equalsIgnoreCase("call"))
                return sendAdditionalEventToDynamicsGP(c, ci, inputobj, DynamicsCall);
            else if (typeDataSend.equalsIgnoreCase("task"))
                return sendAdditionalEventToDynamicsGP(c, ci, inputobj, DynamicsTask);
            else
                return false;
        } else {
            // The OData branch treats any value other than "call" as a Task, so an unknown type
            // still creates a Task record.
            return sendSomeCallsToMSDynamicsCrm(c, ci, inputobj, typeDataSend);
        }
    }

    /**
     * On success both branches return a JSON string holding "name" and "id"; on failure they
     * return an empty string, or null from the OData branch when no token could be obtained.
     */
    @Override
    public String createContactInCrm(Context c, ContactInfo ci) throws Exception {
        if (Prefs.getPrefsPtr().isDynamicsGP()) {
            return createContactInDynamicsGP(c, ci);
        } else
            return createContactInMSDynamicsCrm(c, ci, null);
    }

    /**
     * Free-text search over contacts and leads; fromCallLog is not used. The GP branch returns
     * contacts first and leads after them in one array, and the OData branch does the same but
     * returns null when the contact query yields nothing usable.
     */
    @Override
    public JSONArray searchObjectEvent(Context c, String data, boolean fromCallLog) throws Exception {
        if (Prefs.getPrefsPtr().isDynamicsGP()) {
            return getContactFromDynamicsGPByPhone(c, data);
        } else
            return getContactFromMSDynamicsCrmByNameAndPhone(c, data);
    }

    /**
     * Each item in ja must hold "Id" and "Type". The branches read Type differently: the OData
     * branch treats "0" as a lead and anything else as a contact, while the GP branch treats
     * "contact" as a contact and anything else as a lead.
     */
    @Override
    public JSONArray searchObjectID(Context c, JSONArray ja) throws Exception {
        if (Prefs.getPrefsPtr().isDynamicsGP()) {
            return getContactFromDynamicsGPById(c, ja);
        } else
            return getContactFromMSDynamicsCrmById(c, ja);
    }

    /**
     * Appends the recording link to an existing call activity's description: a PATCH-style update
     * on GP, a MERGE that also closes the activity on OData.
     */
    @Override
    public boolean updateDataAboutCallToCrm(Context c, String callId, String audioLink) throws Exception {
        if (Prefs.getPrefsPtr().isDynamicsGP()) {
            return addCallRecordToTaskGP(callId, audioLink);
        } else
            return updateDataAboutCallToCrmByDynamicsCrm(c, callId, audioLink);
    }


    /**
     * Pulls a short id-like token out of an HTML or script page. It takes the 80 characters that
     * follow the marker, then reduces them with the word-character pattern through
     * Utils.hidePartStr. For example, a marker of length 17 found at index 100 gives the slice
     * from 117 to 197.
     */
    private static String findMsDynamBaseUrlInResponse(String response, String searchPattern) {
        String baseUrl = "";
        int b = response.indexOf(searchPattern);
        // A missing marker gives null, which the caller's TextUtils.isEmpty check treats the same
        // as an empty result, so the next marker is tried.
        if (b < 0) return null;
        baseUrl = response.substring(b + searchPattern.length(), b + searchPattern.length() + 80);
        baseUrl = Utils.hidePartStr(baseUrl, "(^\\W*)(\\w[\\w\\-]+)\\/\\.*", 1, "");
        return baseUrl;
    }

    /**
     * The host probe runs first, so an unreachable or unrecognized server is reported as
     * unable_resolve_host before any credentials are sent to the token endpoint.
     */
    private String msdynamicsCrmLogin(Context context, String username, String password, String url) {
        url = Utils.trimEndingW(url);
        String key = null;
        ErrorLog.clear();
        try {
            // Here to check available of the hosts
            String res = getMsdynamicsCrmConstantBaseUrl(context, url, username, password, true);
            if (TextUtils.isEmpty(res)) {
                // A message already set during the probe (for example bad_request from federated
                // sign-in) is kept instead of being replaced by the generic host message.
                if (!ErrorLog.isError())
                    ErrorLog.set(0, context.getString(R.string.unable_resolve_host), "");
                return "";
            }
            // msdynamicsCrmGetToken clears ErrorLog and reads the security key the probe has just
            // saved, so this call must come after the probe. It returns the access token, cookie
            // JSON, an empty string, or null after an exception.
            key = msdynamicsCrmGetToken(context, username, password, url, true);
        } catch (Exception e) {
            Log.e(LOG_TAG, "msdynamicsCrmLogin; E: " + e.getMessage());
            ErrorLog.set(0, context.getString(R.string.unable_resolve_host), "");
        }
        return key;
    }

    /**
     * Finds the security key for a CRM URL by requesting it without following redirects. It
     * returns a 36-character tenant key cut from the redirect, a cookie JSON string from federated
     * sign-in, a marker-derived key from the service page, or an empty string or null when nothing
     * matches. Each success is also passed to CrmData.saveCrmAccountInfo together with the
     * credentials.
     */
    private static String getMsdynamicsCrmConstantBaseUrl(Context context, String url, String userName, String password, boolean renew) {
        Log.d(LOG_TAG, "getMsdynamicsCrmConstantBaseUrl", 5);
        String dynUrlKey = CrmData.getCrmSecurityKey();
        // A cached key is reused only when renew is false; every caller in this class passes true,
        // so the network probe always runs.
        if (!TextUtils.isEmpty(dynUrlKey) && !renew)
            return dynUrlKey;
        String base_url = null;
        try {
            String trimmedUrl = Utils.trimEndingW(url);
            Log.d(LOG_TAG, "getMsdynamicsCrmConstantBaseUrl1 url: " + trimmedUrl, 5);
            RestClient rc = new RestClient(trimmedUrl);
            // Redirects are disabled so the 302 status and its Location header stay visible; that
            // header is where the tenant key or the federated sign-in address comes from.
            rc.setAllowRedirect(false);
            rc.execute(1);
            int code = rc.getResponseCode();
            String response = rc.getResponse();
            Log.d(LOG_TAG, String.format("getMsdynamicsCrmConstantBaseUrl code: %d resp: %s", code, Utils.subStr(response, 100, true)), 5);
            // Only a 302 is handled. Any other status, including 200 from a server that does not
            // redirect, reaches the error log below and ends with an empty string.
            if (code == 302) {
                Log.d(LOG_TAG, String.format("getMsdynamicsCrmConstantBaseUrl code: 302"), 5);
                Map<String, List<String>> headerFieldsMap = rc.getheaderFieldsMap();
                if (headerFieldsMap == null) {
                    Log.e(LOG_TAG, String.format("getMsdynamicsCrmConstantBaseUrl headerFieldsMap == null"));
                    return "";
                }
                List<String> locacion = headerFieldsMap.get("Location");
                if (locacion == null) {
                    Log.e(LOG_TAG, String.format("getMsdynamicsCrmConstantBaseUrl locacion == null"));
                    return "";
                }
                String redirectUrl = locacion.get(0);
                if (TextUtils.isEmpty(redirectUrl)) {
                    Log.e(LOG_TAG, String.format("getMsdynamicsCrmConstantBaseUrl redirectUrl == null"));
                    return "";
                }
                // A redirect to a federated sign-in page (the /adfs/ls/ path) switches to the
                // cookie-based login, whose cookie JSON string then serves as the security key.
                if (redirectUrl.contains("/adfs/ls/")) {
                    return msdynamicsAlternateAuth(context, url, userName, password, redirectUrl);
                }
                Log.d(LOG_TAG, String.format("getMsdynamicsCrmConstantBaseUrl redirect: %s", Utils.subStr(redirectUrl, 100, true)), 5);
                String path = Uri.parse(redirectUrl).getPath();
                if (!TextUtils.isEmpty(path)) {
                    Log.d(LOG_TAG, String.format("getMsdynamicsCrmConstantBaseUrl; URI path %s", path), 5);
                    dynUrlKey = Utils.hidePartStr(redirectUrl, "\\/([A-Za-z0-9-]{36})\\/(.*)", 2, "");
                    Log.d(LOG_TAG, String.format("getMsdynamicsCrmConstantBaseUrl key %s", dynUrlKey), 5);
                    if (!TextUtils.isEmpty(dynUrlKey)) {
                        CrmData.saveCrmAccountInfo(url, userName, password, "", dynUrlKey, false);
                        return dynUrlKey;
                    }
                }
                // try to find the 36-char key in the redirect url
                dynUrlKey = Utils.hidePartStr(redirectUrl, "\\/([A-Za-z0-9-]{36})\\/(.*)", 2, "");
                // This retry runs the same pattern on the same URL when the path check above did
                // not lead to a return, but it accepts the result only when it is exactly 36
                // characters long.
                if (!TextUtils.isEmpty(dynUrlKey) && dynUrlKey.length() == 36) {
                    Log.d(LOG_TAG, String.format("getMsdynamicsCrmConstantBaseUrl 3th path %s", dynUrlKey), 5);
                    CrmData.saveCrmAccountInfo(url, userName, password, "", dynUrlKey, false);
                    return dynUrlKey;
                }

                // Last resort: a normal request for the organization-data service page, which is
                // then searched for known script and form markers that precede the key.
                rc = new RestClient((MSDynamicsCustom.trimEndingW(url) + MS_DYNAMICS_API_URL));
                rc.execute(1);
                response = rc.getResponse();
                code = rc.getResponseCode();
                if (code == 200) {
                    // Get dyn_url_key
                    String[] searchParts = new String[]{"Constants.BASE_URL", "Constants.SIGNOUTFORGET_URL_TEMPLATE", "post\" action"};
                    for (int i = 0; i < searchParts.length; i++) {
                        base_url = findMsDynamBaseUrlInResponse(response, searchParts[i]);
                        if (!TextUtils.isEmpty(base_url)) {
                            CrmData.saveCrmAccountInfo(url, userName, password, "", base_url, false);
                            return base_url;
                        }
                    }
                    return base_url;
                }
            }
            Log.e(LOG_TAG, "getMsdynamicsCrmConstantBaseUrl dn response " + response);
        } catch (Exception e) {
            Log.e(LOG_TAG, "getMsdynamicsCrmConstantBaseUrl dn E: " + e.getMessage());
        }
        return "";
    }

    /**
     * Performs a forms login against a federated sign-in server and returns the resulting MSISAuth
     * cookies as JSON: {"cookie":[{"name":…,"value":…}], "time": millis}. The steps must run in
     * order: post the credentials, replay the MSISAuth cookie to get the signed token page, then
     * post that token to the return URL carried inside the MSISSignOut cookie. Any step that fails
     * returns an empty string.
     */
    private static String msdynamicsAlternateAuth(Context context, String url, String userName, String password, String redirectUrl) {
        Log.d(LOG_TAG, "msdynamicsAlternateAuth redir: " + redirectUrl, 5);
        if (!redirectUrl.contains("/adfs/ls/")) {
            Log.e(LOG_TAG, "msdynamicsAlternateAuth UNKN format");
            return "";
        }
        try {
            Uri redir = Uri.parse(redirectUrl);
            // wa, wtrealm and wctx come from the redirect's query string and are sent back in
            // every later step. The extra path appended to wctx makes the final redirect land on
            // the authenticate page.
            String wa = redir.getQueryParameter("wa");
            String wtrealm = redir.getQueryParameter("wtrealm");
            String wctx = redir.getQueryParameter("wctx");
            redir.getQueryParameter("wauth");
            wctx = wctx + "%2f/_layouts/15/Authenticate.aspx";
            // New basic url
            String new_url = redir.toString();
            new_url = new_url.substring(0, new_url.indexOf("/adfs/ls/") + 9);
            Log.d(LOG_TAG, "msdynamicsAlternateAuth new url: " + new_url, 5);
            RestClient rc = new RestClient(new_url);
            rc.setAllowRedirect(false);
            rc.addHeader("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8");
            rc.addParam("wa", wa);
            rc.addParam("wtrealm", wtrealm);
            rc.addParam("wctx", wctx);
            // Only the password is URL-encoded here; the user name goes into the form body as
            // typed.
            String jsonStr = String.format("UserName=%s&Password=%s&AuthMethod=FormsAuthentication", userName, URLEncoder.encode(password, "UTF-8"));
            rc.setJSON(jsonStr);
            rc.execute(3);
            int code = rc.getResponseCode();
            String response = rc.getResponse();
            Log.d(LOG_TAG, String.format("msdynamicsAlternateAuth; 20 code: %d response: %s", code, Utils.subStr(response, 100, true)));
            // A successful forms login answers with a redirect. A 200 means the sign-in page came
            // back again, which is reported as bad_request with code 401 so the UI can point to
            // the credentials.
            if (code != 302) {
                Log.e(LOG_TAG, "msdynamicsAlternateAuth dont redirect");
                if (code == 200)
                    ErrorLog.set(401, context.getString(R.string.bad_request), "");
                return "";
            }
            String ms_auth_cookie = rc.getCookies("MSISAuth");
            if (TextUtils.isEmpty(ms_auth_cookie)) {
                Log.e(LOG_TAG, "msdynamicsAlternateAuth MSISAuth dont find");
                return "";
            }

            Map<String, List<String>> headerFieldsMap = rc.getheaderFieldsMap();
            // Get cookies
            JSONObject json = msdynamicsGetAuthCookies(headerFieldsMap);

            // The same realm and context are sent again, now as query parameters, together with
            // ssoCookie=MSISAuth and the cookies just collected. The server answers with a page
            // holding the signed token.
            String post_url = String.format("%s?wa=%s&wtrealm=%s&ssoCookie=MSISAuth&wctx=%s", new_url, wa, wtrealm, wctx);
            rc = new RestClient(post_url);
            Log.d(LOG_TAG, String.format("msdynamicsAlternateAuth url: %s", post_url));
            rc.addHeader("Content-Type", "application/x-www-form-urlencoded");
            rc.addHeader("Accept-Encoding", "gzip, deflate");
            if (!msdynamicsFillCookiesFromJson(rc, json))
                return "";
            rc.execute(2);
            code = rc.getResponseCode();
            response = rc.getResponse();
            // The slice runs from "<body>" to the end of the closing tag: 7 is the length of
            // "</body" plus one more character for ">". If "</body" starts at 500, the slice ends
            // at 507.
            int like_head = response.indexOf("<body>");
            int like_foot = response.indexOf("</body") + 7;
            String body = response.substring(like_head, like_foot);
            Log.d(LOG_TAG, String.format("msdynamicsAlternateAuth 30 code: %d body: %s", code, Utils.subStr(body, 70, true)));


            // This step succeeds only with both a 200 status and an MSISSignOut cookie, because
            // the next POST's target URL is read from that cookie.
            String msisSignIn = rc.getCookies("MSISSignOut");
            if (TextUtils.isEmpty(msisSignIn) || code != 200) {
                Log.e(LOG_TAG, String.format("msdynamicsAlternateAuth 30 empty!"));
                return "";
            }
            msisSignIn = msisSignIn.substring(12, msisSignIn.length());
            String token = "";
            try {
                int i;
                Document doc = Utils.getDocument(body);
                // Try to read & parse xml
                if (doc != null) {
                    // The token is the value of the second input element inside the first form of
                    // the page body; cnt skips the first input.
                    NodeList nodes = doc.getElementsByTagName("form").item(0).getChildNodes();
                    int cnt = 0;
                    for (i = 0; i < nodes.getLength(); i++) {
                        Element e = (Element) nodes.item(i);
                        if ("input".equalsIgnoreCase(e.getNodeName())) {
                            if (cnt == 1) {
                                token = e.getAttribute("value");
                                break;
                            }
                            cnt++;
                        }
                    }
                    Log.d(LOG_TAG, "msdynamicsAlternateAuth token " + Utils.subStr(token, 30, true));
                }
            } catch (Exception e) {
                Log.e(LOG_TAG, "msdynamicsAlternateAuth decode xml E: " + e.getMessage());
                return "";
            }
            // MSISSignOut holds a base64-encoded cookie; its last part carries the return url
            byte[] data = Base64.decode(msisSignIn, Base64.DEFAULT);
            String val = new String(data);
            // Keeps the part after the last ';' of the decoded cookie, then its third
            // '&'-separated field (index 2), URL-decoded, as the address to post the token to.
            String[] valParts = val.split(";");
            val = valParts[valParts.length - 1];
            String[] urlParts = val.split("&");
            String url2 = urlParts[2];
            url2 = URLDecoder.decode(url2, "UTF-8");

            Log.d(LOG_TAG, "msdynamicsAlternateAuth new url " + url2, 5);

            // The final form post carries wa, wctx and the signed token as wresult, each
            // URL-encoded, in the request body.
            String strParam = String.format("wa=%s&wctx=%s&wresult=%s", URLEncoder.encode(wa, "UTF-8"), URLEncoder.encode(wctx, "UTF-8"), URLEncoder.encode(token, "UTF-8"));


            RestClient rc2 = new RestClient(url2);
            rc2.setAllowRedirect(false);
            rc2.addHeader("Content-Type", "application/x-www-form-urlencoded");
            rc2.addHeader("Accept-Encoding", "gzip, deflate");
            rc2.setJSON(strParam);
            rc2.execute(3);
            code = rc2.getResponseCode();
            response = rc2.getResponse();
            Log.d(LOG_TAG, String.format("msdynamicsAlternateAuth 40 code: %d resp: %s", code, response), 5);

            // The MSISAuth cookies set by this last response replace the earlier ones. The JSON is
            // saved as the account's security key and returned; its "time" field lets
            // msdynamicsCrmGetToken reuse it for 15 minutes.
            headerFieldsMap = rc2.getheaderFieldsMap();
            json = msdynamicsGetAuthCookies(headerFieldsMap);
            Log.d(LOG_TAG, String.format("msdynamicsAlternateAuth json: %s", Utils.subStr(json.toString(), 70, true)), 5);
            CrmData.saveCrmAccountInfo(url, userName, password, "", json.toString(), false);
            return json.toString();
        } catch (Exception e) {
            Log.e(LOG_TAG, "msdynamicsAlternateAuth E: " + e.getMessage());
        }

        return "";
    }

    /**
     * Copies each {"name","value"} entry of the "cookie" array onto the request. It returns false
     * for an empty array, a null json, or a missing or malformed array, so callers can stop before
     * sending an unauthenticated request.
     */
    public static boolean msdynamicsFillCookiesFromJson(RestClient rc, JSONObject json) {
        try {
            JSONArray ja = json.getJSONArray("cookie");
            if (ja.length() == 0) {
                Log.e(LOG_TAG, "msdynamicsFillCookiesFromJson empty array ");
                return false;
            } else {
                for (int i = 0; i < ja.length(); i++) {
                    JSONObject obj = ja.getJSONObject(i);
                    rc.addCookies(obj.getString("name"), obj.getString("value"));
                }
                return true;
            }
        } catch (Exception e) {
            Log.e(LOG_TAG, "msdynamicsFillCookiesFromJson E: " + e.getMessage());
        }
        return false;
    }


    /**
     * Builds the cookie JSON from the Set-Cookie headers, keeping only entries whose name starts
     * with MSISAuth. For example, "MSISAuth=abc; path=/; secure" gives name "MSISAuth" and value
     * "abc". An entry without "; " is skipped. The result is null when no such cookie exists or
     * the header is absent.
     */
    private static JSONObject msdynamicsGetAuthCookies(Map<String, List<String>> headerFieldsMap) {
        JSONObject json = new JSONObject();
        JSONArray ja = new JSONArray();
        try {
            List<String> locacion = headerFieldsMap.get("Set-Cookie");
            for (String res : locacion) {
                if (res.startsWith("MSISAuth")) {
                    int endIndex = res.indexOf("; ", 0);
                    if (endIndex > -1) {
                        String cookie = res.substring(0, endIndex);
                        endIndex = cookie.indexOf("=", 0);
                        String cname = cookie.substring(0, endIndex);
                        String value = cookie.substring(endIndex + 1, cookie.length());
                        JSONObject obj = new JSONObject();
                        obj.put("name", cname);
                        obj.put("value", value);
                        ja.put(ja.length(), obj);
                    }
                }
            }
            if (ja.length() == 0) return null;
            json.put("cookie", ja);
            // The capture time is what msdynamicsCrmGetToken compares against its 15-minute
            // window.
            json.put("time", Calendar.getInstance().getTimeInMillis());
        } catch (Exception e) {
            Log.e(LOG_TAG, "msdynamicsGetAuthCookies E: " + e.getMessage());
            return null;
        }
        return json;
    }


    /**
     * OData contact fields for ContactSet. The lead variant below differs in using CompanyName and
     * a fixed Subject.
     */
    private static JSONObject getMsDynamicsContactJson(Context context, ContactInfo ci) {
        JSONObject jo = new JSONObject();
        try {
            jo.put("FirstName", ci.firstName);
            jo.put("LastName", ci.lastName);
            jo.put("Description", ci.description);
            jo.put("Telephone1", ci.number);
            jo.put("Company", ci.company);
        } catch (JSONException e) {
            Log.e("Configure", "getMsDynamicsContactJson; E: " + e.getMessage());
        }
        return jo;
    }

    /**
     * Builds the PhoneCall or Task record for the OData service: a regarding link to the contact
     * (accountType 1) or lead (any other type) with id crmId, and ScheduledEnd set to the current
     * UTC time.
     */
    private JSONObject getMsDynamicsCallJson(Context context, String crmId, ContactInfo ci, boolean isCall) {
        JSONObject jo = new JSONObject();
        try {
            jo.put("Description", ci.description);

            JSONObject regrObject = new JSONObject();
            regrObject.put("LogicalName", (ci.accountType == 1) ?
                    "contact" : "lead");
            regrObject.put("Id", crmId);

            TimeZone tz = TimeZone.getTimeZone("UTC");
            DateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US); // Quoted "Z" to indicate UTC, no timezone offset
            df.setTimeZone(tz);

            String nowAsISO = df.format(new Date(System.currentTimeMillis()));
            jo.put("ScheduledEnd", nowAsISO);

            if (isCall) {
                // Durations round up to whole minutes plus one: 125 seconds gives 125/60 + 1 = 3,
                // 0 seconds gives 1, and exactly 60 seconds gives 2.
                long duration_min = ci.duration / 60 + 1;

                jo.put("Subject", getDataSendTitle(context, "call", ci));
                jo.put("ActualDurationMinutes", duration_min);
            } else
                jo.put("Subject", getDataSendTitle(context, "task", ci));
            jo.put("RegardingObjectId", regrObject);
        } catch (JSONException e) {
            Log.e(LOG_TAG, "getMsDynamicsCallJson; E: " + e.getMessage());
            ErrorLog.set(0, context.getString(R.string.cannot_parse), "");
        }
        return jo;
    }

    /**
     * Creates the activity through msDynamicsRequest and returns the new record's id from the
     * response body. It returns null when no request could be made and an empty string when the
     * server reports an error.
     */
    private String sendCallToMsDynamicsCrm(Context context, String accId, ContactInfo ci, boolean isCall) {
        try {
            Log.d(LOG_TAG, "sendToMsDynamicsCrm lead - " + isCall);

            boolean isLead = ci.accountType != 1;

            JSONObject callJsonObject = getMsDynamicsCallJson(context, accId, ci, isCall);

            String urlRequest = String.format("/xrmservices/2011/organizationdata.svc/%sSet", isCall ? "PhoneCall" : "Task");
            // Method 3 with a JSON body and an empty hax, so the record is created rather than
            // merged; first is true, which allows one token refresh and retry.
            String[] res = msDynamicsRequest(context, (String.format("%s%s", Utils.trimEndingW(CrmData.getCrmUrl()), urlRequest)),
                    3, "", callJsonObject.toString(), true);

            if (res == null) return null;

            Log.d(LOG_TAG, String.format("msDynamicsGetAccountId seek res: code - %s;  response - %s ", res[0], Utils.subStr(res[1], 300, true)));

            if ("201".equals(res[0]) || "200".equals(res[0])) {
                // The id sits between "(guid'" and the next "')" in the response; 6 is the length
                // of "(guid'". For example, "…PhoneCallSet(guid'abc')…" gives "abc".
                String id = res[1].substring(res[1].indexOf("(guid'") + 6, res[1].indexOf("')"));
                // Recordings are uploaded only when the voice-cloud setting is "crm". Each file is
                // attached as a note on the contact or lead (accId), not on the new call.
                if (Prefs.getPrefsPtr().getVoiceCloud().equalsIgnoreCase("crm")) {//Send files to CRM if it chosen in settings
                    if (Utils.isFileExists(ci.voice_record_filename))
                        msDynamicsAttachFile(context, ci.voice_record_filename, "Voice Call", accId, isLead);
                    if (Utils.isFileExists(ci.note_record_filename))
                        msDynamicsAttachFile(context, ci.note_record_filename, "Note Call", accId, isLead);
                }
                return id;
            } else {
                // The error text is read from error.message.value. A response without that
                // structure throws and is caught below, so the result is still an empty string.
                String message = (new JSONObject(res[1])).getJSONObject("error").getJSONObject("message").optString("value");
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
     * Uploads a recording as an OData annotation linked to a contact or lead. Empty names,
     * zero-length files and an empty Base64 conversion are skipped, returning an empty string. It
     * returns "true" only on a 201 answer.
     */
    private String msDynamicsAttachFile(Context context, String filename, String type, String accId, boolean lead) {
        if (TextUtils.isEmpty(filename)) return "";
        Log.d(LOG_TAG, String.format("msDynamicsAttachFile; send file: %s", filename));
        try {
            File f = new File(filename);
            if (f.length() == 0) return "";
            String data = Utils.fileToBase64(filename);
            if (TextUtils.isEmpty(data)) return "";

            String noteText = context.getString(R.string.fn_record_call_en);
            // A file whose path contains "_note" is labelled as a voice note. The same string also
            // replaces type, so the uploaded file name becomes that label plus the original
            // extension.
            if (filename.contains("_note")) {
                type = noteText = context.getString(R.string.fn_voice_note_en);
            }
            // send file
            String urlRequest = "/xrmservices/2011/organizationdata.svc/AnnotationSet";
            String url = String.format("%s%s", Utils.trimEndingW(CrmData.getCrmUrl()), urlRequest);
            JSONObject jo = new JSONObject();
            JSONObject jo2 = new JSONObject();
            jo.put("NoteText", (TextUtils.isEmpty(noteText) ? "Note" : noteText));
            jo2.put("Id", accId);
            if (lead)
                jo2.put("LogicalName", "lead");
            else
                jo2.put("LogicalName", "contact");
            jo.put("ObjectId", jo2);
            jo.put("DocumentBody", data);
            // FileName combines the label with the local file's extension, e.g. type "Voice Call"
            // and record.amr give "Voice Call.amr".
            jo.put("FileName", type + "." + Utils.getFileExt(filename));
            try {
                String res[] = msDynamicsRequest(context, url,
                        3, "", jo.toString(), true);
                Log.d(LOG_TAG, String.format("msDynamicsAttachFile; send file;  code - %s response - %s ", res[0], Utils.subStr(res[1], 300, true)));
                if ("201".equalsIgnoreCase(res[0]))
                    return "true";
            } catch (Exception e) {
                Log.e(LOG_TAG, String.format("msDynamicsAttachFile; E23 %s", e.getMessage()));
            }
        } catch (Exception e) {
            Log.e(LOG_TAG, "msDynamicsAttachFile; E: " + e.getMessage());
        }
        return "";
    }

    /**
     * Reads a phone call's description and owner using the stored CRM key as a bearer token on its
     * own request, instead of going through msDynamicsRequest.
     */
    private String getTaskOld(String callId) {
        try {
            String token = CrmData.getCrmKey();
            if (TextUtils.isEmpty(token) && !ErrorLog.isError()) {
                return "";
            }
            String taskUrl = "/xrmservices/2011/organizationdata.svc/PhoneCallSet(guid'" + callId + "')";
            String url = String.format("%s%s", Utils.trimEndingW(CrmData.getCrmUrl()), taskUrl);

            RestClient rc = new RestClient(url);
            rc.addHeader("Content-Type", "application/json");
            rc.addHeader("Accept", "application/json");
            rc.addHeader("Authorization", "Bearer " + token);
            Log.d(LOG_TAG, "getTask; url: " + url, 3);
            JSONObject jObject = new JSONObject();
            rc.setJSON(jObject);
            rc.execute(1);
            String response = rc.getResponse();
            if (!TextUtils.isEmpty(response))
                Log.d(LOG_TAG, "getTask; response = " + response.substring(0, Math.min(500, response.length())), 5);

            if (rc.getResponseCode() == 201 || rc.getResponseCode() == 200) {
                String description = new JSONObject(response).getJSONObject("d").getString("Description");
                String ownerId = (new JSONObject(response)).getJSONObject("d").getJSONObject("OwnerId").getString("Id");
                String ownerLogic = (new JSONObject(response)).getJSONObject("d").getJSONObject("OwnerId").getString("LogicalName");
                JSONObject result = new JSONObject().put("Description", description);
                result.put("Id", ownerId);
                result.put("LogicalName", ownerLogic);
                Log.d(LOG_TAG, "getTask responce; " + result.toString(), 5);
                return result.toString();
            } else if (rc.getResponseCode() == 401) {
                String str = CrmData.getCrmKey();
                String res = getMsdynamicsCrmConstantBaseUrl(context, CrmData.getCrmUrl(), CrmData.getCrmUserName(), CrmData.getCrmPassword(), true);
                if (!res.equalsIgnoreCase(str)) {
                    Log.d(LOG_TAG, "getTask; try 2nd attempt", 5);
                    return getTaskOld(callId);
                }
            } else {
                String message = (new JSONObject(response)).getJSONObject("error").getJSONObject("message").optString("value");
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
     * Reads a phone call's description and owner through msDynamicsRequest and returns them as
     * JSON: {"Description","Id","LogicalName"}, with Id and LogicalName taken from OwnerId. It
     * returns null when no request could be made and an empty string on other failures.
     */
    private String getTask(String callId) {
        try {
            String taskUrl = "/xrmservices/2011/organizationdata.svc/PhoneCallSet(guid'" + callId + "')";
            String url = String.format("%s%s", Utils.trimEndingW(CrmData.getCrmUrl()), taskUrl);
            Log.d(LOG_TAG, "getTask; url: " + url, 3);
            JSONObject jObject = new JSONObject();
            String[] res = msDynamicsRequest(context, url,
                    1, "", jObject.toString(), true);
            if (res == null) return null;

            String response = res[1];
            if (!TextUtils.isEmpty(response))
                Log.d(LOG_TAG, "getTask; response = " + response.substring(0, Math.min(500, response.length())), 5);

            if ("201".equals(res[0]) || "200".equals(res[0])) {
                String description = new JSONObject(response).getJSONObject("d").getString("Description");
                String ownerId = (new JSONObject(response)).getJSONObject("d").getJSONObject("OwnerId").getString("Id");
                String ownerLogic = (new JSONObject(response)).getJSONObject("d").getJSONObject("OwnerId").getString("LogicalName");
                JSONObject result = new JSONObject().put("Description", description);
                result.put("Id", ownerId);
                result.put("LogicalName", ownerLogic);
                Log.d(LOG_TAG, "getTask responce; " + result.toString(), 5);
                return result.toString();
            } else {
                String message = (new JSONObject(response)).getJSONObject("error").getJSONObject("message").optString("value");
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
     * Appends audioLink to a phone call's description and closes it (StateCode 1), using the
     * stored CRM key as either a cookie JSON or a bearer token. On 401 it renews the key and, if
     * the key changed, hands over to updateDataAboutCallToCrmByDynamicsCrm.
     */
    public boolean updateDataAboutCallToCrmByDynamicsCrmOld(Context context, String callId, String audioLink) throws Exception {
        String result = getTask(callId);

        String description = new JSONObject(result).optString("Description");
        String logicalName = new JSONObject(result).optString("LogicalName");
        String id = new JSONObject(result).optString("Id");
        // The description text is placed between quotes as it stands, with no JSON escaping.
        String jsonStr = String.format("{\"Description\":\"%s\",\"OwnerId\":{\"Id\":\"%s\",\"LogicalName\": \"%s\"},\"StateCode\":{\"Value\":1}}",
                description + " " + audioLink, id, logicalName);
        try {
            String token = CrmData.getCrmKey();
            if (TextUtils.isEmpty(token) && !ErrorLog.isError()) {
                return false;
            }
            String taskUrl = "/xrmservices/2011/organizationdata.svc/PhoneCallSet(guid'" + callId + "')";
            String url = String.format("%s%s", Utils.trimEndingW(CrmData.getCrmUrl()), taskUrl);

            RestClient rc = new RestClient(url);
            rc.addHeader("Content-Type", "application/json");
            rc.addHeader("Accept", "application/json");
            // A key that parses as JSON is sent as cookies, and an empty cookie array stops the
            // update. A key that does not parse lands in the catch block and is sent as a bearer
            // token instead.
            boolean cookie = false;
            try {
                JSONObject json = new JSONObject(token);
                cookie = msdynamicsFillCookiesFromJson(rc, json);
                if (!cookie)
                    return false;

            } catch (Exception e) {
                Log.d(LOG_TAG, "msDynamicsRequest; auth dont cookie:", 3);
                rc.addHeader("Authorization", "Bearer " + token);
            }

            // The MERGE method header makes the request update only the fields in the body rather
            // than replace the record.
            rc.addHeader("X-HTTP-Method", "MERGE");
            rc.setJSON(jsonStr);
            rc.execute(3);
            String response = rc.getResponse();
            Log.d(LOG_TAG, "responcecode: " + rc.getResponseCode());
            if (!TextUtils.isEmpty(response))
                Log.d(LOG_TAG, "updateDataAboutCallToCrm; response = " + response.substring(0, Math.min(500, response.length())), 5);

            if (rc.getResponseCode() == 201 || rc.getResponseCode() == 200 || rc.getResponseCode() == 204) {
                return true;
            } else if (rc.getResponseCode() == 401) {
                String str = CrmData.getCrmKey();
                String res = getMsdynamicsCrmConstantBaseUrl(context, CrmData.getCrmUrl(), CrmData.getCrmUserName(), CrmData.getCrmPassword(), true);
                if (!res.equalsIgnoreCase(str)) {
                    Log.d(LOG_TAG, "updateDataAboutCallToCrm; try 2nd attempt", 5);
                    return updateDataAboutCallToCrmByDynamicsCrm(context, callId, audioLink);
                }
            } else {
                String message = (new JSONObject(response)).getJSONObject("error").getJSONObject("message").optString("value");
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
     * Merges the owner, the appended description and StateCode 1 into an existing phone call.
     * Success means 200, 201 or 204, since a merge usually answers with no content. getTask must
     * succeed first, because its owner id and logical name are sent back unchanged.
     */
    public boolean updateDataAboutCallToCrmByDynamicsCrm(Context context, String callId, String audioLink) throws Exception {
        String result = getTask(callId);

        String description = new JSONObject(result).optString("Description");
        String logicalName = new JSONObject(result).optString("LogicalName");
        String id = new JSONObject(result).optString("Id");
        String jsonStr = String.format("{\"Description\":%s,\"OwnerId\":{\"Id\":\"%s\",\"LogicalName\": \"%s\"},\"StateCode\":{\"Value\":1}}",
                JSONObject.quote(description + " " + audioLink), id, logicalName);
        try {
            String taskUrl = "/xrmservices/2011/organizationdata.svc/PhoneCallSet(guid'" + callId + "')";
            String[] res = msDynamicsRequest(context, (String.format("%s%s", Utils.trimEndingW(CrmData.getCrmUrl()), taskUrl)),
                    3, "x", jsonStr, true);
            if (res == null) return false;

            String response = res[1];
            Log.d(LOG_TAG, "responcecode: " + res[0]);
            if (!TextUtils.isEmpty(response))
                Log.d(LOG_TAG, "updateDataAboutCallToCrm; response = " + response.substring(0, Math.min(500, response.length())), 5);
            if ("201".equals(res[0]) || "200".equals(res[0]) || "204".equals(res[0])) {
                return true;
            } else {
                String message = (new JSONObject(response)).getJSONObject("error").getJSONObject("message").optString("value");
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
     * Lead fields for LeadSet. A lead uses CompanyName instead of Company and always gets the same
     * fixed Subject line.
     */
    private static JSONObject getMsDynamicsLeadJson(Context context, ContactInfo ci) {
        JSONObject jo = new JSONObject();
        try {
            jo.put("FirstName", ci.firstName);
            jo.put("LastName", ci.lastName);
            jo.put("Description", ci.description);
            jo.put("Telephone1", ci.number);
            jo.put("CompanyName", ci.company);
            jo.put("Subject", "CallTracker for MS Dynamics");
        } catch (JSONException e) {
            Log.e("Configure", "getMsDynamicsLeadJson; E: " + e.getMessage());
        }
        return jo;
    }

    /**
     * Creates a contact (accountType 1 or any unknown type) or a lead (accountType 0) and returns
     * {"name","id"} as a JSON string. Extra fields in ja are added to the record before posting.
     * It returns null when no request could be made and an empty string on server errors.
     */
    public static String createContactInMSDynamicsCrm(Context c, ContactInfo ci, JSONObject ja) {
        try {
            boolean isLead;
            if (ci.accountType == 1)
                isLead = false;
            else if (ci.accountType == 0)
                isLead = true;
            else // unknown type
                isLead = false;

            Log.d(LOG_TAG, "sendToMsDynamicsCrm  lead - " + isLead, 5);

            JSONObject contactJsonObject;
            if (isLead) {
                contactJsonObject = getMsDynamicsLeadJson(c, ci);
            } else {
                contactJsonObject = getMsDynamicsContactJson(c, ci);
            }
            String urlRequest = String.format("/xrmservices/2011/organizationdata.svc/%sSet", isLead ? "Lead" : "Contact");

            // Custom fields are merged into the record. A value that is a JSON object, e.g. an
            // option set {"Value":2}, is copied as an object; any other value is copied as a
            // string. A key that already exists, such as FirstName, is overwritten.
            if (ja != null) {
                Log.d(LOG_TAG, "transferredcustomentity- "+ja.toString(), 5);
                for (Iterator iter = ja.keys(); iter.hasNext(); ) {
                    String key = (String) iter.next();
                    if (ja.optJSONObject(key) != null) {
                        if (ja.optJSONObject(key).optString("Value") != null) {
                            if (ja.optJSONObject(key).optString("Value") != null) {
                                contactJsonObject.put(key, ja.optJSONObject(key));
                            }
                        }
                    } else {
                        if (ja.optString(key) != null) {
                            contactJsonObject.put(key, ja.optString(key));
                        }
                    }

                }
            }

            String url = String.format("%s%s", Utils.trimEndingW(CrmData.getCrmUrl()), urlRequest);
            Log.d(LOG_TAG, "sendToCrm; url: " + url, 3);
            Log.d(LOG_TAG, "sendToCrm; Json: " + contactJsonObject.toString(), 3);

            String res[] = msDynamicsRequest(c, url,
                    3, "", contactJsonObject.toString(), true);

            // In case ERROR code - check the cause and response to user
            if (res == null) return null;
            String response = res[1];
            Log.d(LOG_TAG, "responcecode: " + res[0]);
            if (!TextUtils.isEmpty(response))
                Log.d(LOG_TAG, "sendToCrm; response = " + response.substring(0, Math.min(500, response.length())), 5);
            // Only 201 counts as created here. The id is read between "guid'" and the next "')" in
            // the response; 5 is the length of "guid'".
            if ("201".equals(res[0])) {
                String id = response.substring(response.indexOf("guid'") + 5,
                        response.indexOf("')"));
                // The returned name is rebuilt from the posted FirstName and LastName. getString
                // throws if either is missing, and that lands in the catch below, so the result is
                // an empty string.
                String name = contactJsonObject.getString("FirstName") + " " + contactJsonObject.getString("LastName");
                JSONObject result = new JSONObject().put("name", name);
                result.put("id", id);
                return result.toString();
            } else {
                String message = (new JSONObject(response)).getJSONObject("error").getJSONObject("message").optString("value");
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
     * Searches contacts first and leads second and merges both into one list of
     * {"Name","Id","Phone","attributes":{"type"}} entries. If the lead query returns an empty
     * string, parsing it throws a JSONException and the contacts found so far are still returned.
     */
    private JSONArray getContactFromMSDynamicsCrmByNameAndPhone
            (Context context, String data) {
        JSONArray ja = new JSONArray();
        try {
            String accounts = null;
            boolean isLead = false;

            accounts = searchContacts(context, isLead, data);

            // When the contact query fails, the method returns null before leads are searched and
            // without setting the no_results error.
            if (accounts == null || TextUtils.isEmpty(accounts)) return null;

            JSONObject accJo = new JSONObject(accounts);
            JSONArray searchArray = accJo.getJSONObject("d").getJSONArray("results");
            for (int i = 0; i < searchArray.length(); i++) {
                JSONObject jo = searchArray.getJSONObject(i);
                String name = jo.getString("FirstName") + " " + jo.getString("LastName");
                String id = jo.getString("ContactId");
                String phone = jo.optString("Telephone1");
                ja.put(new JSONObject().put("Name", name)
                        .put("Id", id).put("Phone", phone)
                        .put("attributes", new JSONObject().put("type", "Contacts")));
            }

            isLead = true;
            accounts = searchContacts(context, isLead, data);
            accJo = new JSONObject(accounts);
            searchArray = accJo.getJSONObject("d").getJSONArray("results");

            for (int i = 0; i < searchArray.length(); i++) {
                JSONObject jo = searchArray.getJSONObject(i);
                String name = jo.getString("FirstName") + " " + jo.getString("LastName");
                String id = jo.getString("LeadId");
                String phone = jo.optString("Telephone1");
                ja.put(new JSONObject().put("Name", name)
                        .put("Id", id).put("Phone", phone)
                        .put("attributes", new JSONObject().put("type", "Leads")));
            }

        } catch (JSONException e) {
            Log.e(LOG_TAG, "getContactFromMSDynamicsCrmByNameAndPhone; E: " + e.getMessage());
        }
        // An empty list also records no_results, so callers can show a message while still
        // receiving an array.
        if (ja.length() < 1) {
            ErrorLog.set(0, context.getString(R.string.no_results), "");
        }
        return ja;
    }


    /**
     * Builds an OData substringof filter that matches the keyword against names and phone numbers
     * of leads or contacts, and returns the raw response body or an empty string. Uri.encode turns
     * spaces into %20, e.g. "ann smith" becomes "ann%20smith", and the or operators are already
     * written encoded.
     */
    private String searchContacts(Context context, boolean isLead, String inputStr) {
        try {
            // Single quotes are doubled to keep the OData string literal intact, then encoded for the URL
            String keyword = inputStr == null ? null : Uri.encode(inputStr.replace("'", "''"));
            // Leads are matched on FirstName, Telephone1, MobilePhone and LastName but do not
            // select MobilePhone. Contacts select MobilePhone as well.
            String searchUrl = isLead ?
                    "/xrmservices/2011/organizationdata.svc/LeadSet?$select=FirstName,LastName,Telephone1,LeadId" +
                            "&$filter=substringof('" + keyword + "',FirstName)" +
                            "%20or%20substringof('" + keyword + "',Telephone1)" +
                            "%20or%20substringof('" + keyword + "',MobilePhone)" +
                            "%20or%20substringof('" + keyword + "',LastName)"
                    :
                    "/xrmservices/2011/organizationdata.svc/ContactSet?$select=FirstName,LastName,Telephone1,MobilePhone,ContactId" +
                            "&$filter=substringof('" + keyword + "',FirstName)" +
                            "%20or%20substringof('" + keyword + "',MobilePhone)" +
                            "%20or%20substringof('" + keyword + "',Telephone1)" +
                            "%20or%20substringof('" + keyword + "',LastName)";
            // "Search with Dynamics custom fields": the chosen fields of this kind (FieldList) are searched too
            String chosen = Prefs.getPrefsPtr().getPrefsByKey(FieldList.PREF_KEY);
            // The saved field list is JSON with "lead" and "contact" arrays of field names. Each
            // name adds one more or-clause, e.g. ["new_code"] appends
            // "%20or%20substringof('kw',new_code)".
            JSONArray custom = Prefs.getPrefsPtr().getPrefsBoolByKey("dynamicsCustom", false) && !TextUtils.isEmpty(chosen)
                    ? new JSONObject(chosen).optJSONArray(isLead ? "lead" : "contact") : null;
            for (int i = 0; custom != null && i < custom.length(); i++)
                searchUrl += "%20or%20substringof('" + keyword + "'," + custom.getString(i) + ")";

            String url = String.format("%s%s", Utils.trimEndingW(CrmData.getCrmUrl()), searchUrl);
            Log.d(LOG_TAG, "searchContacts q: " + inputStr);
            JSONObject jObject = new JSONObject();

            String[] res = msDynamicsRequest(context, url,
                    1, "", jObject.toString(), true);
            if (res == null) return "";
            String response = res[1];
            // Both 200 and 201 count as success. Any other status is expected to carry an OData
            // error body; one that does not parse lands in the catch block, which records
            // unable_resolve_host.
            if ("201".equals(res[0]) || "200".equals(res[0]))
                return response;
            else {
                String message = (new JSONObject(response)).getJSONObject("error").getJSONObject("message").optString("value");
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
     * Accepts strings of three word characters, an underscore and then any word characters, unless
     * those first three are all drawn from a, c, i and underscore. For example, "abc_12" passes,
     * "aci_x" fails the second test, and "ab_x" fails the first because "ab_" uses up the three
     * characters and "x" is not an underscore.
     */
    public boolean checkString(String tasksData) {
        if (!tasksData.matches("^[\\d\\w]{3}[_][\\d\\w]*"))
            return false;
        if (tasksData.matches("^[aci_]{3}[_][\\d\\w]*"))
            return false;
        return true;
    }

    /**
     * Posts a call or task built from the edit-task form to the OData service. It returns true
     * only on 200 or 201, and false otherwise, including when no request could be made.
     */
    private boolean sendSomeCallsToMSDynamicsCrm(Context context, ContactInfo ci, JSONObject ja, String typeDataSend) {
        try {

            boolean isCall = "call".equalsIgnoreCase(typeDataSend);
            String what = isCall ? "PhoneCall" : "Task";
            JSONObject callJsonObject = getMsDynamicsCall(context, ci.crmId, ci, isCall, ja);

            String urlRequest = String.format("/xrmservices/2011/organizationdata.svc/%sSet", what);
            String url = String.format("%s%s", Utils.trimEndingW(CrmData.getCrmUrl()), urlRequest);
            Log.d("Configure", "sendToCrm: " + what);

            String[] res = msDynamicsRequest(context, url, 3, "", callJsonObject.toString(), true);
            if (res == null) return false;
            String response = res[1];
            if ("201".equals(res[0]) || "200".equals(res[0]))
                return true;
            else {
                String message = (new JSONObject(response)).getJSONObject("error").getJSONObject("message").optString("value");
                if (!TextUtils.isEmpty(message)) {
                    Log.d(LOG_TAG, "sendCallToMsDynamicsCrm message: " + message);
                    return false;
                }
            }

        } catch (Exception e) {
            Log.e(LOG_TAG, "sendCallToMsDynamicsCrm E: " + e.getMessage());
        }
        return false;
    }

    /**
     * Maps the edit-task form JSON to an OData PhoneCall or Task. The form's title becomes
     * Description and its notes become Subject. A call gets ActualDurationMinutes from
     * ci.duration, while a task gets ScheduledEnd and a PriorityCode built from the status value.
     * A missing form key throws a JSONException, which sets cannot_parse and returns the fields
     * added so far.
     */
    private JSONObject getMsDynamicsCall(Context context, String accId, ContactInfo ci, boolean isCall, JSONObject ja) {
        Log.d("1234jsonbeforecall", ja.toString());
        JSONObject jo = new JSONObject();
        try {
            String title = ja.getJSONObject("title").optString("value");
            String notes = ja.getJSONObject("notes").optString("value");
            jo.put("Description", title);

            JSONObject regrObject = new JSONObject();
            JSONObject subject = new JSONObject();
            if (ci.accountType == 1)
                regrObject.put("LogicalName", "contact");
            else
                regrObject.put("LogicalName", "lead");
            regrObject.put("Id", accId);

            if (isCall) {
                long duration_min = ci.duration / 60 + 1;
                jo.put("Subject", notes);
                jo.put("ActualDurationMinutes", duration_min);
            } else {
                //ISO Format
                subject.put("Value", ja.getJSONObject("status").getString("value"));
                // A value of -1 marks an unset due date or time. The branches fill the unset side
                // with the current time before passing both to dateTimeConvert. When both are
                // unset, the current time is used directly with no conversion.
                long startDate = (Long.parseLong(ja.getJSONObject("duedate").getString("value")));
                long startTime = (Long.parseLong(ja.getJSONObject("duetime").getString("value")));
                if (startDate == -1 && startTime == -1) {
                    startTime = System.currentTimeMillis();
                    startDate = System.currentTimeMillis();
                } else if (startDate != -1 && startTime == -1) {
                    startTime = System.currentTimeMillis();
                    startDate = dateTimeConvert(startDate, startTime);
                } else if (startTime != -1 && startDate == -1) {
                    startDate = System.currentTimeMillis();
                    startDate = dateTimeConvert(startDate, startTime);
                } else {
                    startDate = dateTimeConvert(startDate, startTime);
                    startTime = startDate;
                }
                TimeZone tz = TimeZone.getTimeZone("UTC");
                DateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US); // Quoted "Z" to indicate UTC, no timezone offset
                df.setTimeZone(tz);

                // The chosen instant is formatted in UTC with a literal Z, matching the format
                // getMsDynamicsCallJson uses.
                String nowAsISO = df.format(new Date(startDate));

                jo.put("ScheduledEnd", nowAsISO);
                jo.put("Subject", notes);
            }
            jo.put("RegardingObjectId", regrObject);
            // For a call, subject is never filled, so PriorityCode is sent as an empty object;
            // only a task carries {"Value": status}.
            jo.put("PriorityCode", subject);
        } catch (JSONException e) {
            Log.e(LOG_TAG, "getMsDynamicsCallJson; E: " + e.getMessage());
            ErrorLog.set(0, context.getString(R.string.cannot_parse), "");
        }
        return jo;
    }


    /**
     * GETs a relative OData path and returns the body on 200 or 201. A server error message is
     * copied into ErrorLog so the caller's no_results check does not replace it. Any other failure
     * returns an empty string.
     */
    private String getContactById(Context context, String url) {
        try {
            Log.d(LOG_TAG, "getContactById: " + url);
            String requestUrl = String.format("%s%s", Utils.trimEndingW(CrmData.getCrmUrl()), url);
            JSONObject jObject = new JSONObject();
            String[] res = msDynamicsRequest(context, requestUrl, 1, "", jObject.toString(), true);
            if (res == null) return "";
            String response = res[1];
            if ("201".equals(res[0]) || "200".equals(res[0]))
                return response;
            else {
                String message = (new JSONObject(response)).getJSONObject("error").getJSONObject("message").optString("value");
                if (!TextUtils.isEmpty(message)) {
                    ErrorLog.set(0, message, "");
                    return "";
                }
            }
        } catch (Exception e) {
            Log.e(LOG_TAG, "getContactById E: " + e.getMessage());
        }
        return "";
    }


    /**
     * Every OData request goes through here: it attaches the current credentials, sends once, and
     * on a 302 to the OAuth authorize page or on a 401 refreshes the token and repeats the request
     * once with first set to false, so it can never loop. It returns {status, body}; {"0","Unknown
     * error!"} when a cookie key has no cookies; or null when no token exists or an exception is
     * thrown.
     */
    public static String[] msDynamicsRequest(Context context, String urlRequest, int updateMethod, String hax, String request, boolean first) {
        try {
            // The token is fetched on every request. Inside its 15-minute window a cookie JSON
            // comes back without any network call; otherwise this may re-probe the host or run a
            // password grant.
            String token = msdynamicsCrmGetToken(context, CrmData.getCrmUserName(), CrmData.getCrmPassword(), CrmData.getCrmUrl(), true);
            if (TextUtils.isEmpty(token)) {
                if (!ErrorLog.isError())
                    ErrorLog.set(0, context.getString(R.string.autorization_error), "");
                return null;
            } else {
                Log.hd(LOG_TAG, "crmRequest token: " + token);

                RestClient rc = new RestClient(urlRequest);
                rc.setAllowRedirect(false);
                rc.addHeader("Content-Type", "application/json");
                rc.addHeader("Accept", "application/json");

                // A token that parses as JSON is treated as the federated cookie set. A plain
                // access token makes the JSONObject constructor throw, so the catch block sends it
                // as a bearer header instead.
                try {
                    JSONObject json = new JSONObject(token);
                    if (!msdynamicsFillCookiesFromJson(rc, json))
                        return new String[]{"0", "Unknown error!"};
                } catch (Exception e) {
                    Log.d(LOG_TAG, "crmRequest auth dont cookie");
                    rc.addHeader("Authorization", "Bearer " + token);
                }
                // Any non-empty hax turns the request into a MERGE of the fields in the body.
                if (!TextUtils.isEmpty(hax))
                    rc.addHeader("X-HTTP-Method", "MERGE");
                if (!TextUtils.isEmpty(request))
                    rc.setJSON(request);
                int code = 0;
                String response;
                Log.d(LOG_TAG, String.format("crmRequest firstAtt: %s url: %s", first, urlRequest));
                rc.execute(updateMethod);
                code = rc.getResponseCode();
                response = rc.getResponse();
                Log.d(LOG_TAG, String.format("crmRequest code: %d resp: %s", code, Utils.subStr(response, 500, true)));
                // The retry applies only to the first attempt. A redirect elsewhere, or a failed
                // refresh, falls through and returns the original status and body.
                if (first && (code == 302 || code == 401)) {
                    if (code == 302) {
                        Map<String, List<String>> headerFieldsMap = rc.getheaderFieldsMap();
                        if (headerFieldsMap == null) {
                            Log.e(LOG_TAG, String.format("crmRequest 302 headerFieldsMap == null"));
                            return new String[]{code + "", response};
                        }
                        List<String> locacion = headerFieldsMap.get("Location");
                        if (locacion == null) {
                            Log.e(LOG_TAG, String.format("crmRequest 302; locacion == null"));
                            return new String[]{code + "", response};
                        }
                        String redirectUrl = locacion.get(0);
                        if (TextUtils.isEmpty(redirectUrl)) {
                            Log.e(LOG_TAG, String.format("crmRequest 302 redirectUrl == null"));
                            return new String[]{code + "", response};
                        }
                        String path = Uri.parse(redirectUrl).getPath();
                        if (!TextUtils.isEmpty(path) && path.contains("oauth2/authorize")) {
                            Log.e(LOG_TAG, String.format("crmRequest 302 need refresh token"));
                            if (!TextUtils.isEmpty(msdynamicsRefreshToken(context)))
                                return msDynamicsRequest(context, urlRequest, updateMethod, hax, request, false);
                        }
                    } else {
                        Log.e(LOG_TAG, String.format("crmRequest 401 need refresh token"));
                        // An expired password cannot be fixed by refreshing, so it returns a
                        // synthetic 401 with the invalid_password text and skips the refresh.
                        if (response.contains("user_password_expired")) {
                            ErrorLog.set(401, context.getString(R.string.invalid_password), "");
                            return new String[]{"401", context.getString(R.string.invalid_password)};
                        }
                        if (!TextUtils.isEmpty(msdynamicsRefreshToken(context)))
                            return msDynamicsRequest(context, urlRequest, updateMethod, hax, request, false);
                    }
                }


                return new String[]{code + "", response};
            }
        } catch (Exception e) {
            Log.e(LOG_TAG, "crmRequest E: " + e.getMessage());
        }
        return null;
    }

    /**
     * Uses the stored refresh token to get a new access token and saves both back into the
     * security-key JSON. It returns the new access token, or an empty string on any failure. A 400
     * answer sets need_relogin, since the refresh token is no longer accepted.
     */
    private static String msdynamicsRefreshToken(Context context) throws Exception {
        try {
            String key = CrmData.getCrmSecurityKey();
            JSONObject json = new JSONObject(key);
            // The old access token is removed and saved before the refresh request. If the refresh
            // fails, msdynamicsCrmGetToken then finds no access token and falls back to a full
            // password grant instead of reusing the rejected token.
            json.remove(DYN_ACCESS_TOKEN);
            CrmData.saveCrmSecurityKey(json.toString());

            // The resource is the CRM URL itself, and the tenant key from the same JSON selects
            // the token endpoint. A key that is not this JSON form, or that lacks these fields,
            // throws here and gives an empty result.
            String jsonStr = String.format("grant_type=refresh_token&client_id=%s&resource=%s&refresh_token=%s", DYN_CLIENT_ID, Utils.trimEndingW(CrmData.getCrmUrl()), json.getString(DYN_REFRESH_TOKEN));
            String url = String.format("https://login.windows.net/%s/oauth2/token", json.getString(DYN_URL_KEY));
            Log.hd(LOG_TAG, String.format("refreshToken body %s\n%s", jsonStr, url));
            int code = 0;
            RestClient rc = new RestClient(url);
            rc.setJSON(jsonStr);
            rc.addHeader("Content-Type", "application/x-www-form-urlencoded");
            rc.execute(3);
            code = rc.getResponseCode();
            Log.d(LOG_TAG, String.format("refreshToken code: %d", code));

            if (code == 200) {
                JSONObject resJson = new JSONObject(rc.getResponse());
                json.put(DYN_ACCESS_TOKEN, resJson.getString("access_token"));
                json.put(DYN_REFRESH_TOKEN, resJson.getString("refresh_token"));
                CrmData.saveCrmSecurityKey(json.toString());
                return resJson.getString("access_token");
            } else if (code == 400) {
                ErrorLog.set(code, context.getString(R.string.need_relogin), "");
            }
        } catch (Exception e) {
            Log.e(LOG_TAG, "refreshToken E: " + e.getMessage());
        }
        return "";
    }

    /**
     * Turns the stored security key into something msDynamicsRequest can send. A cookie JSON
     * younger than 15 minutes is returned as it is; an older one triggers a fresh host probe. A
     * token JSON returns its access token, or falls through to a password grant when that token is
     * empty. A plain tenant key also goes straight to a password grant. It returns an empty string
     * on failure and null after an exception.
     */
    private static String msdynamicsCrmGetToken(Context context, String username, String password, String uri, boolean allowReget) throws Exception {
        Log.d(LOG_TAG, String.format("msdynamicsCrmGetToken"));
        ErrorLog.clear();
        uri = Utils.trimEndingW(uri);
        String dynUrlKey = CrmData.getCrmSecurityKey();
        if (Utils.isDebugMode(context))
            Log.d(LOG_TAG, "msdynamicsCrmLogin const: " + dynUrlKey);
        // With no stored key, the host is probed first. The probe also saves what it finds, which
        // may be a cookie JSON that the freshness check below accepts at once.
        if (TextUtils.isEmpty(dynUrlKey)) {
            dynUrlKey = getMsdynamicsCrmConstantBaseUrl(context, uri, username, password, true);
        }
        if (TextUtils.isEmpty(dynUrlKey)) {
            if (!ErrorLog.isError())
                ErrorLog.set(0, String.format("%s\n%s", context.getString(R.string.unable_resolve_host), uri), "");
            return "";
        }
        // Check if we have cookie and if time more than 15 min - already expired
        try {
            // A plain 36-character key is not JSON, so the constructor throws and control skips to
            // the password grant with dynUrlKey unchanged.
            JSONObject jo = new JSONObject(dynUrlKey);
            long time = jo.optLong("time", -1);
            if (time == -1) { // old format
                // dynUrlKey is replaced by the tenant key held inside the token JSON. That value
                // is what the password grant below puts into the token URL when no access token is
                // stored.
                dynUrlKey = jo.optString(DYN_URL_KEY, "");
                String tokenTime = jo.optString(DYN_ACCESS_TOKEN, "");
                if (!TextUtils.isEmpty(tokenTime)) {
                    return tokenTime;
                }
            } else if (Calendar.getInstance().getTimeInMillis() - time < 900000) {
                // ok use existing cookies
                return dynUrlKey;
            } else { // need relogin
                // A cookie set older than 900000 ms (15 minutes) is replaced by running the full
                // probe again, which for federated servers repeats the forms login and saves new
                // cookies.
                String newKey = getMsdynamicsCrmConstantBaseUrl(context, uri, username, password, true);
                if (TextUtils.isEmpty(newKey)) {
                    ErrorLog.set(0, String.format("%s\n%s", context.getString(R.string.unable_resolve_host), uri), "");
                    return "";
                }
                return newKey;
            }
        } catch (Exception e) {
            Log.e(LOG_TAG, "msdynamicsCrmLogin dont via cookie");
        }

        String response = "";
        // Resource-owner password grant with the OpenID scope. Only the password is URL-encoded,
        // and uri is the trimmed CRM URL.
        String jsonStr = String.format("grant_type=password&scope=openid&client_id=%s&resource=%s&username=%s&password=%s", DYN_CLIENT_ID, uri, username, URLEncoder.encode(password, "UTF-8"));
        String url = String.format("https://login.windows.net/%s/oauth2/token", dynUrlKey);
        int code = 0;
        try {
            RestClient rc = new RestClient(url);
            rc.setJSON(jsonStr);
            rc.addHeader("Content-Type", "application/x-www-form-urlencoded");
            rc.execute(3);
            code = rc.getResponseCode();
            Log.d(LOG_TAG, String.format("msdynamicsCrmGetToken token cod - %d ", code), 5);

            // A successful grant overwrites the security key with a fresh JSON holding the tenant
            // key and both tokens, which is the form msdynamicsRefreshToken expects.
            if (code == 200) {
                JSONObject resJson = new JSONObject(rc.getResponse());
                JSONObject jucrm = new JSONObject();
                jucrm.put(DYN_URL_KEY, dynUrlKey);
                jucrm.put(DYN_ACCESS_TOKEN, resJson.optString("access_token"));
                jucrm.put(DYN_REFRESH_TOKEN, resJson.optString("refresh_token"));
                CrmData.saveCrmSecurityKey(jucrm.toString());
                return resJson.optString("access_token");

            } else if (code == 400) {
                response = (new JSONObject(rc.getResponse())).optString("error_description");
                if (!TextUtils.isEmpty(response)) {
                    // An unknown tenant namespace may mean the stored key is out of date. The host
                    // is probed once more, and the grant is retried only if the probe returned a
                    // different key; allowReget false stops any further retries.
                    if (response.contains("No service namespace named") && allowReget) {
                        String key = getMsdynamicsCrmConstantBaseUrl(context, uri, username, password, true);
                        if (!key.equalsIgnoreCase(dynUrlKey))
                            return msdynamicsCrmGetToken(context, username, password, uri, false);
                    }

                    // The message is only logged. The user-facing error set below is always the
                    // generic autorization_error together with the HTTP status.
                    String message = Utils.hidePartStr(response, "^([^:]+)\\W*(\\w.*\\w)\\W*Trace.*", 1, "");
                    Log.d(LOG_TAG, String.format("msdynamicsCrmGetToken err ") + message, 5);
                }
            }
            ErrorLog.set(code, context.getString(R.string.autorization_error), "");
            return "";
        } catch (Exception e) {
            Log.e(LOG_TAG, "msdynamicsCrmGetToken E: " + e.getMessage());
        }
        return null;
    }

    /**
     * Fetches each listed contact or lead by GUID and returns
     * {"Name","Id","Phone","attributes":{"type"}} entries, using the requested id rather than the
     * one in the response. A failed lookup is logged and skipped, so the other ids are still
     * tried.
     */
    public JSONArray getContactFromMSDynamicsCrmById(Context c, JSONArray ja) throws JSONException {
        JSONArray jsonArray = new JSONArray();
        int length = ja.length();
        if (length != 0) {
            for (int i = 0; i < length; i++) {
                String id = ja.getJSONObject(i).getString("Id");
                String type = ja.getJSONObject(i).getString("Type");
                String attributeTypeContact;
                String attributeTypeAccount;
                String part_type_crm;
                if (type.equalsIgnoreCase("0")) {
                    attributeTypeContact = "LeadId";
                    attributeTypeAccount = "LeadSet";
                    part_type_crm = "Leads";
                } else {
                    attributeTypeContact = "ContactId";
                    attributeTypeAccount = "ContactSet";
                    part_type_crm = "Contacts";
                }
                // For example, Type "0" and id abc give
                // /xrmservices/2011/organizationdata.svc/LeadSet(guid'abc')?&$select=FirstName,LastName,Telephone1,LeadId.
                String url = "/xrmservices/2011/organizationdata.svc/" + attributeTypeAccount + "(guid'" + id + "')?&$select=FirstName,LastName,Telephone1," + attributeTypeContact;

                try {
                    String accounts = getContactById(c, url);
                    JSONObject accJo = new JSONObject(accounts);
                    JSONObject jo = accJo.getJSONObject("d");
                    String name = jo.getString("FirstName") + " " + jo.getString("LastName");
                    jo.getString(attributeTypeContact);
                    String phone = jo.optString("Telephone1");
                    jsonArray.put(new JSONObject().put("Name", name)
                            .put("Id", id).put("Phone", phone)
                            .put("attributes", new JSONObject().put("type", part_type_crm)));
                } catch (JSONException e) {
                    Log.e(LOG_TAG, "getContactById E: " + e.getMessage());
                }

                // The check runs after each item, so no_results is set while the list is still
                // empty, even if a later id succeeds.
                if (jsonArray.length() < 1) {
                    ErrorLog.set(0, c.getString(R.string.no_results), "");
                }

            }
        }
        return jsonArray;
    }

    //==================================
//== Dynamics GP functions
//==================================

    private String[] requestToDynamicsGP(Context context, String req, int method, String postData)
            throws UnsupportedEncodingException, JSONException {

        String crmURL = "https://" + CrmData.getCrmUserName() + ".dynamics.gp/";

        String password = CrmData.getCrmPassword();
        String msisAUTH = CrmData.getCrmKey();
        // Both the password and the CRM key must be stored. Otherwise the login screen is opened
        // (outside multi mode) and null is returned, which every caller treats as a failed
        // request.
        if (TextUtils.isEmpty(password) || TextUtils.isEmpty(msisAUTH)) {
            launchLoginActivity(context);
            return null;
        }

        Log.d(LOG_TAG, "requestToDynamicsGP url: " + crmURL + req + ";\nparams: " + postData);
        RestClient rc = new RestClient(crmURL + req);
        rc.addHeader("Content-Type", "application/json; charset=utf-8");
        rc.addHeader("Accept", "application/json");
        // The stored password is what goes into the MSISAuth cookie value.
        rc.addCookies("MSISAuth", password);

        // Methods 3 and 7 send postData as a JSON body and require it to parse as a JSON object.
        // Every other method splits "k=v&k=v" into query parameters, e.g.
        // "$select=fullname,telephone1&$filter=…" becomes two parameters, cut at the first '=' of
        // each pair.
        switch (method) {
            case 3:
            case 7:// these methods send the data as a json body
                rc.setJSON(new JSONObject(postData));
                Log.d(LOG_TAG, "requestToDynamicsGP method=POST_JSON_METHOD, jo: " + new JSONObject(postData));
                break;
            default://All other methods get the data as url parameters
                if (postData.contains("&")) {
                    String[] pairs = postData.split("&");
                    for (String s : pairs) {
                        rc.addParam(s.split("=")[0], s.split("=")[1]);
                    }
                } else if (!TextUtils.isEmpty(postData))
                    rc.addParam(postData.split("=")[0], postData.split("=")[1]);
                break;
        }
        try {
            rc.execute(method);
        } catch (Exception e) {
            Log.e(LOG_TAG, "requestToDynamicsGP E: " + e.getMessage());
            return null;
        }
        String response = rc.getResponse();
        int code = rc.getResponseCode();
        Log.d(LOG_TAG, "requestToDynamicsGP code: " + code + "; resp: " + response);
        // The third element is the OData-EntityId header. Create calls read the new record's id
        // from it, because a 204 answer has no body.
        return new String[]{code + "", response, rc.getHeader("OData-EntityId")};
    }


    /**
     * Searches GP contacts and then leads with the same text, appending both into one array.
     * isNumber is true as soon as data has any character outside the letter ranges of the pattern,
     * so "+1 555" and "John Smith" (the space counts) both set it.
     */
    private JSONArray getContactFromDynamicsGPByPhone(Context context, String data) throws Exception {
        JSONArray jsonArray = new JSONArray();
        String inputStr = data;

        boolean isNumber = false;
        Pattern pattern = Pattern.compile("[^a-zA-Z\u0410-\u044f\u0430-\u044f]");//Find non-alphabetic characters
        Matcher matcher = pattern.matcher(data);
        boolean hasSpecial = matcher.find();
        if (hasSpecial)//if searching string contains some special symbols it`s phone number
            isNumber = true;

        getContactOrLeadFromDynamicsGP(context, jsonArray, inputStr, true, isNumber);//Get matching contacts
        getContactOrLeadFromDynamicsGP(context, jsonArray, inputStr, false, isNumber);//Get matching leads
        Log.d(LOG_TAG, "getContactFromDynamicsGPByPhone: " + jsonArray);
        return jsonArray;
    }

    /**
     * Appends the matching records of one kind to ja as
     * {"Id","Phone","Name","attributes":{"type"}}. Contacts use contactid and telephone1; leads
     * use leadid and mobilephone.
     */
    private void getContactOrLeadFromDynamicsGP(Context context, JSONArray ja, String input, boolean searchContacts, boolean isPhoneNumber) throws Exception {
        String filters;
        // Plus signs are removed so a number saved without the international prefix still matches,
        // e.g. "+4912" searches for "4912".
        input = input.replace("+", "");

        // Single quotes are doubled to keep the OData string literal intact
        String inputEscaped = input.replace("'", "''");

        String typeFromServer = "Leads";
        String phoneFromServer = "mobilephone";
        String select = leadsUri;
        if (searchContacts) {
            typeFromServer = "Contacts";
            phoneFromServer = "telephone1";
            select = contactsUri;
        }
        // The filter matches the text in either fullname or the phone field, e.g. for contacts:
        // $select=fullname,telephone1&$filter=contains(fullname, 'ann') or contains(telephone1,
        // 'ann').
        filters = "$select=fullname," + phoneFromServer + "&$filter=contains(fullname, '" + inputEscaped + "') or contains(" + phoneFromServer + ", '" + inputEscaped + "')";

        Log.d(LOG_TAG, "getContactOrLeadGP");
        String[] res = requestToDynamicsGP(context, select, 1, filters);
        if (res == null) return;

        String response = res[1];
        // Only 200 adds results. Any other status leaves ja unchanged without setting an error.
        if (res[0].equalsIgnoreCase("200")) {//Success status "OK"
            JSONObject accJo = new JSONObject(response);
            JSONArray searchArray = accJo.optJSONArray("value");
            for (int i = 0; i < searchArray.length(); i++) {
                try {
                    JSONObject accObj = searchArray.getJSONObject(i);
                    JSONObject result = new JSONObject();
                    if (searchContacts) {
                        result.put("Id", "" + accObj.optString("contactid"));
                        result.put("Phone", accObj.optString("telephone1"));
                    } else {
                        result.put("Id", "" + accObj.optString("leadid"));
                        result.put("Phone", accObj.optString("mobilephone"));
                    }
                    result.put("Name", accObj.optString("fullname"));
                    result.put("attributes", new JSONObject().put("type", typeFromServer));
                    addToJSONArrayDynamicsGP(ja, result);
                } catch (Exception e) {
                    Log.e(LOG_TAG, "getContactOrLeadGP E: " + e.getMessage());
                    // One entry that cannot be converted stops the loop for this record kind, so
                    // later matches of the same kind are dropped.
                    return;
                }
            }
        }
    }

    private void addToJSONArrayDynamicsGP(JSONArray ja, JSONObject jo) {
        try {
            int length = ja.length();
            ja.put(length, jo);
        } catch (JSONException e) {
            Log.e(LOG_TAG, "addToJSONArrayDynamicsGP error: " + e.getMessage());
            return;
        }
        Log.d(LOG_TAG, "addToJSONArrayDynamicsGP ja: " + ja);
    }


    // Creates a contact or lead in Dynamics GP
    private String createContactInDynamicsGP(Context context, ContactInfo ci) throws Exception {
        // Returns {"name","id"} on 204, where the name is rebuilt from the request because the
        // response has no body; it returns an empty string otherwise.
        String id = "";
        String jsonStr = "";
        String contactName;

        // A last name containing a double or single quote is rejected with not_allowed_symbol
        // before anything is sent.
        if (ci.lastName.contains("\"") || ci.lastName.contains("\'")) {
            ErrorLog.set(0, context.getString(R.string.not_allowed_symbol), "");
            return "";
        }
        String number = ci.number;
        String url = "";
        String lastname = "lastname";
        String firstname = "firstname";
        String phone = "";

        String[] res_register = null;
        if (ci.accountType == 1) {
            phone = "telephone1";
            // The JSON is built by concatenation. Contacts store the number in telephone1 and
            // leads in mobilephone; first and last names are trimmed.
            jsonStr = "{\"" + firstname + "\": \"" + ci.firstName.trim() + "\",\"" + lastname + "\": \"" + ci.lastName.trim() + "\",\"" + phone + "\": \"" + number + "\",\"description\": \"" + ci.description + "\"}";
            url = contactsUri;
        } else {
            phone = "mobilephone";
            jsonStr = "{\"" + firstname + "\": \"" + ci.firstName.trim() + "\",\"" + lastname + "\": \"" + ci.lastName.trim() + "\",\"" + phone + "\": \"" + number + "\",\"description\": \"" + ci.description + "\"}";
            url = leadsUri;
        }

        Log.d(LOG_TAG, "createContactsGP");
        res_register = requestToDynamicsGP(context, url, 3, jsonStr);
        if (res_register == null) return "";

        if (res_register[0].equalsIgnoreCase("204")) {//Success status "OK"
            JSONObject accJo = new JSONObject();
            contactName = (ci.firstName + " " + ci.lastName).trim();
            accJo.put("name", contactName);//name from the request because server returns 204 NO CONTENT
            String text = res_register[2];
            // The id is the text inside the first pair of parentheses of the entity URL, e.g.
            // ".../api/data/v8.0/contacts(42)" gives "42".
            Pattern pattern = Pattern.compile("\\(([^)]+)\\)");
            Matcher matcher = pattern.matcher(text);
            if (matcher.find())
                id = matcher.group(1);//Get contact id from this text
            accJo.put("id", id);
            return accJo.toString();
        } else
            return "";
    }


    /**
     * In multi mode the login screen is not opened; the caller still gets its null result.
     */
    private static void launchLoginActivity(Context context) {
        if (CrmData.isMultiMode())
            return;
        Intent loginRequest = new Intent(context, LoginActivity.class);
        context.startActivity(loginRequest);
    }


    /**
     * Posts a phone-call activity to GP and returns its id from the OData-EntityId header, or an
     * empty string. A description is required, and its absence is reported with the configured
     * field name.
     */
    private String sendCallToDynamicsGP(Context context, ContactInfo ci) throws Exception {
        if(TextUtils.isEmpty(ci.description)){
            ErrorLog.set(0,String.format(context.getString(R.string.field_required), Prefs.getPrefsPtr().getNameFieldWithType("description")),"");
            return "";
        }
        //send call to crm
        boolean isOutgoing = true;
        // Every direction value other than 1 counts as outgoing.
        if (ci.directionType != 1)
            isOutgoing = true;
        else
            isOutgoing = false;

        String jsonStr = "";
        long callStart = ci.date;
        // The end time is the start plus the duration converted from seconds to milliseconds, e.g.
        // a 90-second call ends 90000 ms after ci.date.
        long callEnd = ci.date + ci.duration * 1000;
        String scheduledstart = "";
        String scheduledend = "";
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));

        // Each instant is passed to dateTimeConvert as both the date and the time argument before
        // being formatted.
        callStart = dateTimeConvert(callStart, callStart);
        callEnd = dateTimeConvert(callEnd, callEnd);

        scheduledstart = dateFormat.format(new Date(callStart));
        // Replacing the space with T and adding Z turns "yyyy-MM-dd HH:mm:ss" into the ISO form
        // yyyy-MM-ddTHH:mm:ssZ expected by the Web API.
        scheduledstart = scheduledstart.replaceAll("[\\s]", "T") + "Z";

        scheduledend = dateFormat.format(new Date(callEnd));
        scheduledend = scheduledend.replaceAll("[\\s]", "T") + "Z";
        long actualTime = ci.duration / 60 + 1;
        jsonStr = "{";
        // The subject reads "Call to [name] [start]" or "Call from …", with the start turned back
        // into the space-separated form by removing T and Z.
        jsonStr += "\"subject\":\"Call " + (isOutgoing ? "to" : "from") + " [" + ci.name + "] [" + scheduledstart.replace("T", " ").replace("Z", "") + "]\",";
        jsonStr += "\"scheduledstart\":\"" + scheduledstart + "\",";
        jsonStr += "\"scheduledend\":\"" + scheduledend + "\",";
        jsonStr += "\"actualdurationminutes\":" + actualTime + ",";
        // Each double quote in the description is escaped with a backslash so the hand-built JSON
        // stays valid.
        jsonStr += "\"description\":\"" + ci.description.replaceAll("\"", "\\\\\"") + "\",";
        jsonStr += "\"activitytypecode\":\"phonecall\",";
        // directioncode is written as the boolean literal true for outgoing calls and false for
        // incoming ones.
        jsonStr += "\"directioncode\":" + isOutgoing + "";
        jsonStr += "}";

        Log.d(LOG_TAG, "sendCallToGP");
        String[] res_register = requestToDynamicsGP(context, callsUrl, 3, jsonStr);
        if (res_register == null) return "";
        // 200, 201 and 204 are accepted; any other status returns an empty string without
        // recording an error.
        if (!"200".equals(res_register[0]) && !"201".equals(res_register[0]) && !"204".equals(res_register[0]))
            return "";

        String text = res_register[2];
        Pattern pattern = Pattern.compile("\\(([^)]+)\\)");
        Matcher matcher = pattern.matcher(text);
        if (matcher.find()) {
            return matcher.group(1);
        }
        Log.e(LOG_TAG, "sendCallToDynamicsGP; Can't get callID from response.");
        // A success status without an id in the header is reported with that status code, which
        // parses cleanly because it matched one of the three accepted values.
        ErrorLog.set(Integer.parseInt(res_register[0]), "Sorry, we can not get call ID from response. Try again later.", "");
        return "";
    }

    /**
     * Posts a GP phone call, task or appointment built from the edit-task form and linked to the
     * selected contact or lead. It returns true only on 204.
     */
    private boolean sendAdditionalEventToDynamicsGP(Context context, ContactInfo ci, JSONObject additionalJson, int type) throws Exception {
        additionalJson.getJSONObject("statusSpinner").optInt("value");
        int reminder = additionalJson.getJSONObject("prioritySpinner").optInt("value");
        // A form value of -1 means unset and is replaced by the current time for each of the four
        // date and time fields.
        long startDate = additionalJson.getJSONObject("startDateText").getLong("value") != -1 ? additionalJson.getJSONObject("startDateText").getLong("value") : (new Date()).getTime();
        long endDate = additionalJson.getJSONObject("endDateText").getLong("value") != -1 ? additionalJson.getJSONObject("endDateText").getLong("value") : (new Date()).getTime();
        long startTime = additionalJson.getJSONObject("startTimeText").getLong("value") != -1 ? additionalJson.getJSONObject("startTimeText").getLong("value") : (new Date()).getTime();
        long endTime = additionalJson.getJSONObject("endTimeText").getLong("value") != -1 ? additionalJson.getJSONObject("endTimeText").getLong("value") : (new Date()).getTime();

        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
        SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm:ss");
        dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        timeFormat.setTimeZone(TimeZone.getTimeZone("UTC"));

        // dateTimeConvert receives each date together with its matching time value, and the
        // results are formatted in UTC below.
        startDate = dateTimeConvert(startDate, startTime);
        endDate = dateTimeConvert(endDate, endTime);

        String scheduledstart = "";
        String scheduledend = "";

        // The UTC date and time are joined as dateTtimeZ, e.g. date 2024-… and time 09:30:00 give
        // …T09:30:00Z.
        String startD = dateFormat.format(new Date(startDate));
        scheduledstart = startD.replaceAll("[\\s]", "T");

        startD = timeFormat.format(new Date(startDate));
        scheduledstart = scheduledstart + "T" + startD.replaceAll("[\\s]", "T") + "Z";


        String endD = dateFormat.format(new Date(endDate));
        scheduledend = endD.replaceAll("[\\s]", "T");

        endD = timeFormat.format(new Date(endDate));
        scheduledend = scheduledend + "T" + endD.replaceAll("[\\s]", "T") + "Z";

        String ownerId = ci.crmId;//Current selected contact/lead id
        String subject = additionalJson.getJSONObject("titleEdit").optString("value");
        String jsonStr = "{\"subject\":\"" + subject.replaceAll("\"", "\\\\\"") + "\",";
        jsonStr += "\"scheduledstart\":\"" + scheduledstart + "\",";
        jsonStr += "\"scheduledend\":\"" + scheduledend + "\",";
        // The priority spinner's position index is sent as prioritycode.
        jsonStr += "\"prioritycode\":\"" + reminder + "\",";
        // The regarding binding points to /leads(id) when accountType is 0, and to /contacts(id)
        // otherwise.
        if (ci.accountType == 0)
            jsonStr += "\"regardingobjectid_lead@odata.bind\":\"/leads(" + ownerId + ")\",";//If lead
        else
            jsonStr += "\"regardingobjectid_contact@odata.bind\":\"/contacts(" + ownerId + ")\",";//If contact

        String url = "";
        if (type == DynamicsCall) {
            jsonStr += "\"activitytypecode\":\"phonecall\",";
            url = callsUrl;
        } else if (type == DynamicsTask) {
            jsonStr += "\"activitytypecode\":\"task\",";
            url = tasksUrl;
        } else {
            jsonStr += "\"activitytypecode\":\"appointment\",";
            url = appointmentUrl;
        }

        jsonStr += "\"description\":\"" + additionalJson.getJSONObject("notesEdit").optString("value").replaceAll("\"", "\\\\\"") + "\"";
        jsonStr += "}";
        Log.d(LOG_TAG, "sendAdditionalEventGP jo: " + jsonStr);
        String[] res_register = requestToDynamicsGP(context, url, 3, jsonStr);
        if (res_register == null) return false;

        if ("204".equals(res_register[0])) {//Success status "OK"
            return true;
        } else {
            return false;
        }
    }

    /**
     * Returns a GP call's description, or an empty string when the call is not found (404). A null
     * result from the request throws a NullPointerException to the caller.
     */
    private String getCallDescription(String callId) throws JSONException, UnsupportedEncodingException {
        String[] res = requestToDynamicsGP(context, callsUrl + "(" + callId + ")", 1, "");
        String resp = res[0];

        if (resp.equalsIgnoreCase("404")) {
            Log.e(LOG_TAG, "getCallDescription; error: record with this id (" + callId + ") do not found.");
            return "";
        } else {
            JSONObject jo = new JSONObject(res[1]);
            return jo.optString("description");
        }
    }

    private boolean addCallRecordToTaskGP(String callId, String recordLink) throws Exception {
        // The new description is the existing one followed by a newline, a fixed sentence and the
        // recording link.
        String description = getCallDescription(callId) + "\nAudio record of this call you can find here: " + recordLink;
        String jsonStr = new JSONObject().put("description", description).toString();
        // Method 7 sends the JSON body to the call's own URL, updating its description field.
        String[] res = requestToDynamicsGP(context, callsUrl + "(" + callId + ")", 7, jsonStr);
        return res != null && ("200".equals(res[0]) || "201".equals(res[0]) || "204".equals(res[0]));
    }

    /**
     * Fetches each listed GP contact or lead by id and returns the found entries, or null when
     * none were found. It also returns null right away when any 200 response holds an empty
     * object, discarding the entries collected so far.
     */
    private JSONArray getContactFromDynamicsGPById(Context c, JSONArray ja) throws Exception {
        JSONArray jsonArray = new JSONArray();
        int length = ja.length();
        if (length != 0) {
            int i = 0;
            do {
                String id = ja.getJSONObject(i).getString("Id");
                String type = ja.getJSONObject(i).getString("Type");
                String selectFromServer;
                String typeFromServer;
                // Only Type "contact" selects contacts; every other value, including "lead", is
                // looked up as a lead.
                if (type.equalsIgnoreCase("contact")) {
                    selectFromServer = contactsUri;
                    typeFromServer = "Contacts";
                } else {
                    typeFromServer = "Leads";
                    selectFromServer = leadsUri;
                }
                Log.d(LOG_TAG, "getContactGPById id: " + id + "; type: " + type);
                selectFromServer = selectFromServer + "(" + id + ")";//Set id of lead/contact to our query

                String[] res = requestToDynamicsGP(c, selectFromServer, 1, "");
                String response = res[0];

                if (response.equalsIgnoreCase("404")) {
                    Log.e(LOG_TAG, "getContactGPById err: no content/nothing found");
                } else {
                    JSONObject accObj = new JSONObject(res[1]);
                    if (res[0].equalsIgnoreCase("200")) {//If status "OK"
                        if (accObj.length() < 1) {
                            return null;
                        }
                        try {
                            JSONObject result = new JSONObject();
                            String name = accObj.optString("fullname");
                            String resultId = "";
                            String phone_number = "";
                            // Id and phone are filled only for the exact types "lead" and
                            // "contact", ignoring letter case. Any other type is fetched as a lead
                            // but keeps an empty Id and phone.
                            if (type.equalsIgnoreCase("lead")) {
                                resultId = accObj.optString("leadid");
                                phone_number = accObj.optString("mobilephone");
                            } else if (type.equalsIgnoreCase("contact")) {
                                resultId = accObj.optString("contactid");
                                phone_number = accObj.optString("telephone1");
                            }

                            result.put("Id", resultId);
                            result.put("Name", name);
                            result.put("Phone", phone_number);
                            result.put("attributes", new JSONObject().put("type", typeFromServer));
                            jsonArray.put(jsonArray.length(), result);
                        } catch (Exception e) {
                            Log.e(LOG_TAG, "getContactGPById E: " + e.getMessage());
                        }
                    }
                }
            } while (++i < length);
        }
        if (jsonArray.length() > 0)
            return jsonArray;
        else
            return null;
    }

    /**
     * The GP flag picks the edit-task layout, and each layout's tagged views must match the keys
     * that saveDataToJson and the send methods read.
     */
    @Override
    public int getInflateResourceId(String parentType) {

        if (Prefs.getPrefsPtr().isDynamicsGP())
            return R.layout.activity_edit_task_gp;
        return R.layout.activity_edit_task_dynamics;
    }

    /**
     * After the form is inflated, every date or time still holding -1 is set to now. The one
     * exception is the GP end time, which is set to one hour later (3600000 ms), and its label is
     * also updated because it is written after the view was bound.
     */
    @Override
    public void afterConfigureInflateView() {
        if (Prefs.getPrefsPtr().isDynamicsGP()) {
            Calendar calendar = Calendar.getInstance();
            long currentDate = calendar.getTimeInMillis();
            TextView fromDateText = (TextView) mainParentView.findViewById(R.id.start_date_text);
            TextView fromTimeText = (TextView) mainParentView.findViewById(R.id.start_time_text);
            TextView toDateText = (TextView) mainParentView.findViewById(R.id.end_date_text);
            TextView toTimeText = (TextView) mainParentView.findViewById(R.id.end_time_text);

            try {
                // Each view's tag is the key of its entry in the configure JSON, so the tag links
                // the widget to the value the send methods read later.
                if (getItemConfigureJson(fromDateText.getTag().toString()).getLong("value") == -1)
                    setValue(fromDateText.getTag().toString(), currentDate);
            } catch (JSONException e) {
                Log.e(LOG_TAG, "afterConfigureInflateView() fromDateText E: " + e.getMessage());
            }
            try {
                if (getItemConfigureJson(fromTimeText.getTag().toString()).getLong("value") == -1)
                    setValue(fromTimeText.getTag().toString(), currentDate);
            } catch (JSONException e) {
                Log.e(LOG_TAG, "afterConfigureInflateView() fromTimeText E: " + e.getMessage());
            }
            try {
                if (getItemConfigureJson(toDateText.getTag().toString()).getLong("value") == -1)
                    setValue(toDateText.getTag().toString(), currentDate);
            } catch (JSONException e) {
                Log.e(LOG_TAG, "afterConfigureInflateView() toDateText E: " + e.getMessage());
            }

            // The end-time label is formatted with the locale-dependent time pattern set in the
            // constructor.
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat(getTimeFormat());
            String timeTextTag = toTimeText.getTag().toString();
            JSONObject time_text_tag = getItemConfigureJson(timeTextTag);
            try {
                if (time_text_tag.getLong("value") == -1) {
                    setValue(timeTextTag, (currentDate + TimeUnit.MINUTES.toMillis(60)));
                    toTimeText.setText(simpleDateFormat.format(currentDate + TimeUnit.MINUTES.toMillis(60)));
                }
            } catch (JSONException e) {
                Log.e(LOG_TAG, "afterConfigureInflateView() toTimeText E: " + e.getMessage());
            }
        } else {
            // In the OData layout only the start date and start time are defaulted; the due date
            // and time read later come from these entries.
            TextView fromTextName = (TextView) mainParentView.findViewById(R.id.start_date_text);
            String dateTextTag = fromTextName.getTag().toString();
            JSONObject date_text_tag = getItemConfigureJson(dateTextTag);
            try {
                if (date_text_tag.getLong("value") == -1)
                    setValue(dateTextTag, System.currentTimeMillis());
            } catch (JSONException e) {
                e.printStackTrace();
            }

            TextView timeTextName = (TextView) mainParentView.findViewById(R.id.start_time_text);
            String timeTextTag = timeTextName.getTag().toString();
            JSONObject time_text_tag = getItemConfigureJson(timeTextTag);
            try {
                Log.d("Dyn", "setvalue timeL -> time_text_tag " + time_text_tag.getLong("value"));
                if (time_text_tag.getLong("value") == -1)
                    setValue(timeTextTag, System.currentTimeMillis());
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * After the base setup, the GP layout gives an icon font, loaded from the app assets, to any
     * TextView tagged "texticon" whose configure entry has type "ico".
     */
    @Override
    public void configureView(View childView) {
        super.configureView(childView);
        String tag = (String) childView.getTag();
        if (TextUtils.isEmpty(tag))
            return;
        if (Prefs.getPrefsPtr().isDynamicsGP()) {
            JSONObject jo = getItemConfigureJson(tag);
            switch (tag.toLowerCase()) {
                case "texticon":
                    if (childView instanceof TextView) {
                        Typeface typeFace = Typeface.createFromAsset(context.getAssets(), "fontawesome-webfont.ttf");
                        String type = jo.optString("type");
                        if (!TextUtils.isEmpty(type))
                            switch (type.toLowerCase()) {
                                case "text":
                                    break;
                                case "ico":
                                    ((TextView) childView).setTypeface(typeFace);
                                    break;
                            }
                    }
                    break;
            }
        }
    }

    /**
     * Copies the title, notes and both spinner positions into the configure JSON under each view's
     * tag, then checks that the title is not empty. The values are stored even when false is
     * returned, so the form keeps them after the error.
     */
    @Override
    public boolean saveDataToJson() throws JSONException {
        boolean res = true;
        View view = mainParentView;
        EditText title;
        EditText notes;
        if (Prefs.getPrefsPtr().isDynamicsGP()) {
            title = (EditText) view.findViewById(R.id.edTaskTitle);
            Spinner status = (Spinner) view.findViewById(R.id.spinnerStatus);
            Spinner reminder = (Spinner) view.findViewById(R.id.spinnerReminder);
            notes = (EditText) view.findViewById(R.id.notes_edit);
            setValue(title.getTag().toString(), title.getText().toString());
            setValue(status.getTag().toString(), status.getSelectedItemPosition());
            setValue(reminder.getTag().toString(), reminder.getSelectedItemPosition());
            setValue(notes.getTag().toString(), notes.getText().toString());
            try {
                // The chosen start and end dates are copied to viewDateText and viewEndDateText; a
                // missing or non-numeric value is only logged.
                setValue("viewDateText",getItemConfigureJson("startDateText").getLong("value"));
            } catch (JSONException e) {
                Log.d("Dynamics", "startDateText E: "+e.getMessage());
            }
            try {
                setValue("viewEndDateText",getItemConfigureJson("endDateText").getLong("value"));
            } catch (JSONException e) {
                Log.d("Dynamics", "endDateText E: "+e.getMessage());
            }
        } else {
            // The OData task has no end time, so that row is hidden each time the form is saved.
            mainParentView.findViewById(R.id.end_time).setVisibility(View.GONE);
            title = (EditText) view.findViewById(R.id.edTaskTitle);
            notes = (EditText) view.findViewById(R.id.notes_edit);
            Spinner status = (Spinner) mainParentView.findViewById(R.id.spinnerStatus);
            Spinner reminder = (Spinner) mainParentView.findViewById(R.id.spinnerReminder);
            setValue(status.getTag().toString(), status.getSelectedItemPosition());
            setValue(reminder.getTag().toString(), reminder.getSelectedItemPosition());
            setValue(title.getTag().toString(), title.getText().toString());
            setValue(notes.getTag().toString(), notes.getText().toString());
            // The due date and start time are copied to viewDateText and dueTimeText. optLong
            // gives 0 for a missing due date, while a missing time value throws a JSONException to
            // the caller.
            setValue("viewDateText", getItemConfigureJson("duedate").optLong("value"));

            TextView timeTextName = (TextView) mainParentView.findViewById(R.id.start_time_text);
            String timeTextTag = timeTextName.getTag().toString();
            JSONObject time_text_tag = getItemConfigureJson(timeTextTag);
            Log.d("Dyn", "setvalue timeL -> time_text_tag " + time_text_tag.getLong("value"));
            setValue("dueTimeText", time_text_tag.getLong("value"));
        }
        // An empty title shows a toast, focuses the field and marks it with an error, and false is
        // returned so the caller does not send the form.
        if (TextUtils.isEmpty(title.getText())) {
            Toast.makeText(context, context.getString(R.string.error_field_required), Toast.LENGTH_LONG).show();
            title.setFocusableInTouchMode(true);
            title.requestFocus();
            title.setError(context.getString(R.string.error_field_required));
            res = false;
        }
        return res;
    }

    @Override
    public void setValue(String tag, long newDate) {
        super.setValue(tag, newDate);
    }

    @Override
    public void setValue(String tag, String newDate) {
        super.setValue(tag, newDate);
    }

    @Override
    public JSONObject getItemConfigureJson(String tagId) {
        return super.getItemConfigureJson(tagId);
    }
}
