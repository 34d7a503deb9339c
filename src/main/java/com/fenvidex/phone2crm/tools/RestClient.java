/*
 * Sends one configurable HTTP request. Callers give a RestClient the target url, query or form
 * params, headers, cookies and an optional JSON, XML or file body, then call execute with one of
 * the method constants and read getResponse, getResponseCode, getErrorMessage and getHeader
 * afterwards. execute switches on the constant: every branch except PATCH_JSON_METHOD opens an
 * HttpURLConnection, copies the stored headers and cookies onto it, writes any body and reads the
 * status and response text into fields, while PATCH_JSON_METHOD sends through OkHttp. Each branch
 * adds the default User-Agent unless the caller supplied one. The private getCookies stores
 * response headers and Set-Cookie values in instance state, so an instance carries collected
 * cookies from one execute to the next.
 */
package com.fenvidex.phone2crm.tools;

import android.os.Build;
import android.text.TextUtils;

import com.fenvidex.phone2crm.receivers.CallsReceiver;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.X509TrustManager;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONObject;

/**
 * All request input and the last result live in plain, unsynchronized instance fields. A second
 * execute on the same instance reuses every param, header and cookie added before, because nothing
 * in the class clears those lists.
 */
public class RestClient {
    private static final String LOG_TAG = "RestClient";

    /**
     * Codes passed to execute, used only as switch labels. A value matching none of them, for
     * example 0, still adds the key header and resets the default SSL socket factory, but sends
     * nothing, leaving response null and responseCode 0.
     */
    public static final int GET_METHOD = 1;
    public static final int POST_METHOD = 2;
    public static final int POST_JSON_METHOD = 3;
    public static final int POST_XML_METHOD = 4;

    /**
     * The multipart codes sit out of numeric order after 4; the switch matches them by value, so
     * the order carries no meaning.
     */
    public static final int POST_MULTIPART_METHOD = 9;
    public static final int PUT_MULTIPART_METHOD = 10;
    public static final int DELETE_METHOD = 5;
    public static final int PUT_METHOD = 6;
    public static final int PATCH_JSON_METHOD = 7;
    public static final int PUT_METHOD_NOJSON = 8;

    /**
     * Where params go depends on the method: GET, DELETE, PUT_METHOD and POST_JSON/XML append them
     * to the URL query, POST_METHOD and PUT_METHOD_NOJSON encode them as the urlencoded body, the
     * multipart branches send each one as a form-data part, and PATCH_JSON_METHOD does not read
     * them.
     */
    private ArrayList<NameValuePair> params;
    /**
     * Kept in insertion order with duplicates. They are applied with setRequestProperty (or
     * Request.Builder.header for PATCH), which replaces an earlier value of the same name, so the
     * last entry for a name is the one sent.
     */
    private ArrayList<NameValuePair> headers;
    /**
     * Sent as one Cookie header of name=value pairs joined by ";" with no space, so a=1 then b=2
     * gives "a=1;b=2". The DELETE and POST_MULTIPART branches do not send them.
     */
    private ArrayList<NameValuePair> cookies;
    /**
     * Read only by the two multipart branches, which write these as form-data parts after all
     * params; repeated names become separate parts.
     */
    private ArrayList<NameValuePair> multipleParams;
    /**
     * Holds the name=value segment of each Set-Cookie value received. getCookies and the
     * PUT_METHOD_NOJSON branch append to it and nothing clears it, so it grows across execute
     * calls and getCookies(String) searches all of it.
     */
    private List<String> cookieList = new ArrayList<>();
    private String url;

    /**
     * Reset to 0 at the start of execute and set from the server status once one is read. It stays
     * 0 after an early return, an unknown method code or a failure before any status arrives.
     */
    private int responseCode;
    /**
     * Holds getLocalizedMessage of the last caught exception. execute does not reset it, so a
     * message from an earlier failed call is still returned after a later call succeeds.
     */
    private String errorMessage;

    private String response;
    /**
     * The raw header map from the last connection passed to getCookies. It includes the
     * status-line entry that HttpURLConnection stores under a null key.
     */
    private Map<String, java.util.List<String>> headerFieldsMap;

    /**
     * A flattened copy of headerFieldsMap with the first value of each named header. getCookies
     * rebuilds it and getHeader searches it; DELETE, the multipart branches and PATCH do not
     * refresh it, so after those it still shows an earlier response.
     */
    private ArrayList<NameValuePair> headerList = new ArrayList<>();

    private int usedMethod = 0;
    private boolean usedSelfSignedCertificat = false;
    /**
     * Body text for PUT_METHOD, POST_JSON_METHOD and PATCH_JSON_METHOD. A null value makes
     * PUT_METHOD and POST_JSON_METHOD return early with an error text in response. An empty string
     * passes that null check and sends an empty body.
     */
    private String jsonData = null;
    /**
     * Body text for POST_XML_METHOD, which returns early with an error text unless it is
     * non-empty.
     */
    private String xmlData = null;
    /**
     * The form field name and local file path of the single file part. addMultipartFilePart
     * overwrites both, so only the last file added is sent.
     */
    private String multipartMethodFieldName;
    private String multipartMethodUploadFileName;

    public static final String CONTENT_TYPE_HEADER = "Content-Type";
    public static final String CONTENT_TYPE_JSON_DEFAULT = "application/json";
    public static final String CONTENT_TYPE_XML_DEFAULT = "application/xml";
    public static final String CONTENT_TYPE_POST_DEFAULT = "application/x-www-form-urlencoded; charset=utf-8";
    public static final String USER_AGENT_HEADER = "User-Agent";
    public static final String USER_AGENT_DEFAULT = "Phone2Crm 1.00.00";

    /**
     * Sent as the X-Mashape-Authorization header when isMashapeUrl is true. When it is null or
     * empty, mashapeUpdateIfNeed sends a fixed literal instead.
     */
    private String mashapeKey;
    /**
     * When true, the GET, POST, DELETE, PUT, PUT_METHOD_NOJSON and POST_JSON/XML branches pass
     * their connection to setDefaultProtocolTLS_1_X before sending. It has an effect only for
     * https on devices below API 21.
     */
    private boolean isEnableTLS_1_1 = false;
    /**
     * Multipart bodies separate boundary lines, part headers and part contents with CRLF, so this
     * is written rather than a bare newline.
     */
    private static final String LINE_FEED = "\r\n";
    /**
     * Passed to setInstanceFollowRedirects only in the GET, POST and POST_JSON/XML branches. The
     * other connections keep HttpURLConnection's default.
     */
    private boolean bAllowRedirect = true;
    /**
     * In milliseconds. It is applied only when greater than 0, and only in the GET, POST and
     * POST_JSON/XML branches; 0 leaves the connection's default.
     */
    private int connectTimeout = 0;

    /**
     * Only stores the url. It is first parsed when execute builds a URL or an OkHttp Request from
     * it, so a malformed url shows up during execute.
     */
    public RestClient(String url) {
        this.url = url;
        params = new ArrayList<NameValuePair>();
        headers = new ArrayList<NameValuePair>();
        cookies = new ArrayList<NameValuePair>();
        multipleParams = new ArrayList<NameValuePair>();
    }

    /**
     * Matters only for https connections on devices below API 21; see setDefaultProtocolTLS_1_X.
     */
    public void setEnableTLS_1_1(boolean enableTLS_1_1) {
        isEnableTLS_1_1 = enableTLS_1_1;
    }

    // https configuration
    public static void trustEveryone() {
        // Builds a TLS SSLContext with the default key and trust managers, which the two nulls
        // given to init select, and installs its socket factory as the process-wide default for
        // HttpsURLConnection instances that do not set their own. execute calls this on every
        // request, so it also replaces any default factory another part of the app installed. Any
        // failure is logged and swallowed, and the previous default stays in place.
        try {
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(null, null, new SecureRandom());
            HttpsURLConnection.setDefaultSSLSocketFactory(
                    context.getSocketFactory());
        } catch (Exception e) {
            Log.e(LOG_TAG, "trustEveryone E: " + e.getMessage());
        }
    }

    /**
     * The body text of the last call, with "\n" after each line. It is null after a failed read or
     * an unknown method code, and it is an error string when the JSON/XML body check in execute
     * stops the call.
     */
    public String getResponse() {
        return response;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public int getResponseCode() {
        return responseCode;
    }

    /**
     * The pair is stored raw. execute URL-encodes the value as UTF-8 and writes the name as given.
     * The POST_METHOD branch skips pairs whose value is null or empty.
     */
    public void addParam(String name, String value) {
        params.add(new NameValuePair(name, value));
    }

    /**
     * A Content-Type given here is ignored by the multipart branches, which must send their own
     * boundary type. Elsewhere it suppresses the branch's default Content-Type.
     */
    public void addHeader(String name, String value) {
        headers.add(new NameValuePair(name, value));
    }

    /**
     * Sent only by POST_MULTIPART_METHOD and PUT_MULTIPART_METHOD, after all params.
     */
    public void addMultipleParam(String name, String value) {
        multipleParams.add(new NameValuePair(name, value));
    }

    public void addMultipartFilePart(String fieldName, String uploadFileName) {
        multipartMethodFieldName = fieldName;
        multipartMethodUploadFileName = uploadFileName;
    }

    public void addCookies(String name, String value) {
        cookies.add(new NameValuePair(name, value));
    }

    /**
     * Returns the map from the last connection itself. It is null until a branch that calls
     * getCookies has run.
     */
    public Map<String, java.util.List<String>> getheaderFieldsMap() {
        return headerFieldsMap;
    }

    /**
     * Returns the first collected cookie string that contains cookieName anywhere. For example
     * "sid" matches "sid=abc" but also "oldsid=1". Entries are kept in arrival order across all
     * calls, so the oldest match wins. Returns "" when nothing matches.
     */
    public String getCookies(String cookieName) {
        for (String cookie : cookieList) {
            if (cookie.contains(cookieName)) {
                return cookie;
            }
        }
        return "";
    }

    // Read all cookies
    private void getCookies(HttpURLConnection httpConnect) {
        // HttpURLConnection.getHeaderFields sends the request if it has not gone out yet and waits
        // for the response headers. Every request property therefore has to be set on the
        // connection before this method is called.
        headerFieldsMap = httpConnect.getHeaderFields();
        if (headerFieldsMap != null) {
            // getHeader() searches headerList: it holds the last response's headers.
            headerList.clear();
            // HttpURLConnection keeps the status line under a null key, which this loop skips. For
            // a header that has several values, only the first is kept.
            for (Map.Entry<String, List<String>> h : headerFieldsMap.entrySet())
                if (h.getKey() != null && h.getValue() != null && !h.getValue().isEmpty())
                    headerList.add(new NameValuePair(h.getKey(), h.getValue().get(0)));
            // An exception while parsing is logged and leaves cookieList with whatever was
            // appended before it.
            try {
                Set<String> headerFieldsSet = headerFieldsMap.keySet();
                for (String headerFieldKey : headerFieldsSet) {
                    if ("Set-Cookie".equalsIgnoreCase(headerFieldKey)) {
                        List<String> headerFieldValue = headerFieldsMap.get(headerFieldKey);
                        for (String headerValue : headerFieldValue) {
                            // Splits on ";" and any whitespace after it, so "sid=abc; Path=/;
                            // Secure" becomes ["sid=abc", "Path=/", "Secure"]. Element 0 is the
                            // name=value pair.
                            String[] fields = headerValue.split(";\\s*");
                            String cookieValue = fields[0];
                            String expires = null;
                            String path = null;
                            String domain = null;
                            boolean secure = false;
                            // Parse each field
                            for (int j = 1; j < fields.length; j++) {
                                if ("secure".equalsIgnoreCase(fields[j])) {
                                    secure = true;
                                } else if ((fields[j].indexOf('=') > 0)) {
                                    String[] f = fields[j].split("=");
                                    if ("expires".equalsIgnoreCase(f[0])) {
                                        expires = f[1];
                                    } else if ("domain".equalsIgnoreCase(f[0])) {
                                        domain = f[1];
                                    } else if ("path".equalsIgnoreCase(f[0])) {
                                        path = f[1];
                                    }
                                }
                            }
                            // Only the name=value segment is stored; the attributes parsed above
                            // do not go into cookieList.
                            cookieList.add(cookieValue);
                        }
                    }
                }
            } catch (Exception e) {
                Log.e(LOG_TAG, "Read Cookies; R5: " + e.getMessage());
            }
        }
    }

    /**
     * Matches by substring of the header name, so "type" returns the value of Content-Type. With
     * several matches, the map's iteration order decides which one is returned. Returns "" when
     * nothing matches or before any branch has called getCookies.
     */
    public String getHeader(String headerName) {
        for (NameValuePair param : headerList) {
            if (param.getName().toLowerCase().contains(headerName.toLowerCase())) { // names are case-blind
                return param.getValue();
            }
        }
        return "";
    }

    /**
     * Appends an Authorization header. For example "u" and "p" become "u:p", which encodes to
     * "Basic dTpw". getBytes uses the platform default charset.
     */
    public void addBaseAuthorization(String userName, String password) {
        String baseAuth = userName + ":" + password;
        // NO_WRAP keeps the Base64 output on one line; with the default flags a newline would be
        // added, and a header value cannot contain one.
        String basic = "Basic " + android.util.Base64.encodeToString(baseAuth.getBytes(), android.util.Base64.NO_WRAP);
        addHeader("Authorization", basic);
    }

    /**
     * If toString throws, including when objectJSON is null, jsonData becomes "". That passes the
     * null checks in execute and sends an empty body.
     */
    public void setJSON(JSONObject objectJSON) {
        try {
            jsonData = objectJSON.toString();
        } catch (Exception e) {
            Log.e(LOG_TAG, "setJSON E: " + e.getMessage());
            jsonData = "";
        }
    }

    /**
     * Stored as given. A null here makes PUT_METHOD and POST_JSON_METHOD return early with an
     * error text.
     */
    public void setJSON(String objectJSON) {
        jsonData = objectJSON;
    }

    public void setXML(String xmlData) {
        this.xmlData = xmlData;
    }

    public void setMashapeKey(String mashapeKey) {
        this.mashapeKey = mashapeKey;
    }

    public void setAllowRedirect(boolean bAllowRedirect) {
        this.bAllowRedirect = bAllowRedirect;
    }

    public void setConnectTimeout(int connectTimeout) {
        this.connectTimeout = connectTimeout;
    }

    /**
     * Lowercases both sides with Locale.US so the device locale cannot change the letters being
     * compared. If url is null, the exception is logged and the result is false.
     */
    private boolean isMashapeUrl() {
        boolean result = false;
        try {
            if (url.toLowerCase(Locale.US).indexOf("mashape".toLowerCase(Locale.US)) >= 0) {
                result = true;
            }
        } catch (Exception e) {
            Log.e(LOG_TAG, "isMashapeUrl E: " + e.getMessage());
        }
        return result;
    }

    /**
     * Runs at the start of every execute and appends a new header entry each time. Because headers
     * are applied by name with replacement, only one such header is sent per request.
     */
    private void mashapeUpdateIfNeed() {
        if (isMashapeUrl()) {
            addHeader("X-Mashape-Authorization", TextUtils.isEmpty(mashapeKey) ? "YOUR_MASHAPE_KEY" : mashapeKey);
        }
    }

    /**
     * Performs blocking network I/O on the calling thread. The branches catch most failures
     * themselves and record them in errorMessage. URLEncoder calls placed outside a branch's try
     * block, and any OkHttp failure in the PATCH branch, escape through the throws clause.
     */
    public void execute(int method) throws Exception {
        // Clears the output of an earlier call so an old body or status is not mistaken for this
        // call's. errorMessage is not cleared here.
        response = null;
        responseCode = 0;
        usedMethod = method;

        mashapeUpdateIfNeed(); // add mashape

        // Runs once per request, before any connection is opened, so every HttpsURLConnection
        // created below picks up the default factory it installs.
        RestClient.trustEveryone();
        switch (method) {
            case GET_METHOD:
                //add parameters
                String combinedParams = "";
                // Builds the query string. Params a=1 and q="x y" give "?a=1&q=x+y". The length >
                // 1 test becomes true once anything follows "?", which puts "&" before every param
                // after the first. Names are not encoded.
                if (!params.isEmpty()) {
                    combinedParams += "?";
                    for (NameValuePair p : params) {
                        String paramString = p.getName() + "=" + URLEncoder.encode(p.getValue(), "UTF-8");
                        if (combinedParams.length() > 1) {
                            combinedParams += "&" + paramString;
                        } else {
                            combinedParams += paramString;
                        }
                    }
                }
                if (!TextUtils.isEmpty(combinedParams)) {
                    Log.hd(LOG_TAG, "param=" + combinedParams);
                }

                // create Request
                HttpURLConnection conn = null;
                try {
                    // The query is appended to url as it is, so url is expected to carry no query
                    // of its own.
                    URL nURL = new URL(url + combinedParams);
                    conn = (HttpURLConnection) nURL.openConnection();
                    conn.setInstanceFollowRedirects(bAllowRedirect);
                    // A value of 0 or less skips the call and keeps the connection's own connect
                    // timeout. The read timeout is never changed here.
                    if (this.connectTimeout > 0) {
                        try {
                            conn.setConnectTimeout(this.connectTimeout);
                        } catch (Exception e) {
                            ;
                        }
                    }

                    conn.setRequestMethod("GET");

                    if (isEnableTLS_1_1) {
                        setDefaultProtocolTLS_1_X(conn);
                    }

                    // A caller header named User-Agent, matched ignoring case, suppresses the
                    // default one.
                    boolean needSaveUserAgent = true;
                    // add request header ; add headers
                    for (NameValuePair h : headers) {
                        conn.setRequestProperty(h.getName(), h.getValue());
                        if (h.getName().equalsIgnoreCase(USER_AGENT_HEADER)) {
                            needSaveUserAgent = false;
                        }
                    }
                    if (needSaveUserAgent) {
                        conn.setRequestProperty(USER_AGENT_HEADER, USER_AGENT_DEFAULT);
                    }

                    // add cookies
                    if (!cookies.isEmpty()) {
                        // This local String shadows the cookieList field. It only builds the
                        // outgoing Cookie header and does not touch the collected response
                        // cookies.
                        String cookieList = "";
                        for (NameValuePair c : cookies) {
                            String cookieString = c.getName() + "=" + c.getValue();
                            if (cookieList.length() > 1) {
                                cookieList += ";" + cookieString;
                            } else {
                                cookieList += cookieString;
                            }
                        }
                        if (!TextUtils.isEmpty(cookieList)) {
                            conn.setRequestProperty("Cookie", cookieList);
                        }
                    }

                    // A GET writes no body, so this call's getHeaderFields is the step that sends
                    // the request and waits for the response headers. All headers and cookies must
                    // be set above it.
                    getCookies(conn);

                    // If the retry also throws an IOException, it leaves this block and the outer
                    // catch clauses below handle it.
                    try {
                        responseCode = conn.getResponseCode();
                    } catch (IOException ex) {
                        // retry once
                        responseCode = conn.getResponseCode();
                    }
                    // Read response from connection
                    response = null;
                    BufferedReader rd = null;
                    // Only a status of 200 reads getInputStream directly. For any other status,
                    // getErrorStream is tried first. It returns null for a status below 400, for
                    // example 204, so the InputStreamReader constructor throws and the catch falls
                    // back to getInputStream. For a 4xx or 5xx status, getInputStream throws
                    // instead, and response stays null.
                    if (responseCode == 200) {
                        rd = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                    } else {
                        try {
                            rd = new BufferedReader(new InputStreamReader(conn.getErrorStream()));
                            Log.d(LOG_TAG, "Open ErrorStream: succ!", 9);
                        } catch (Exception e) {
                            rd = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                        }
                    }
                    StringBuilder stringBuilder = new StringBuilder();
                    String liner;
                    // Each line is re-ended with "\n", so "a\r\nb" becomes "a\nb\n". A non-empty
                    // body therefore ends with a newline, and an empty body gives "".
                    while ((liner = rd.readLine()) != null) {
                        stringBuilder.append(liner + "\n");
                    }
                    rd.close();
                    response = stringBuilder.toString();

                } catch (SocketTimeoutException e) {
                    responseCode = conn.getResponseCode();
                    errorMessage = e.getLocalizedMessage();
                    Log.e(LOG_TAG, "ER GET; E1: " + errorMessage);
                    Log.d(LOG_TAG, "ER GET TIMEOUT");
                } catch (Exception e) {
                    errorMessage = e.getLocalizedMessage();
                    try {
                        responseCode = conn.getResponseCode();
                    } catch (Exception e2) {
                        Log.e(LOG_TAG, "ER GET code E: " + e2.getMessage());
                    }
                    Log.e(LOG_TAG, "ER GET; E1: " + errorMessage);
                    Log.d(LOG_TAG, "ER GET code: " + responseCode);
                } finally {
                    try {
                        if (conn != null) {
                            conn.disconnect();
                        }
                    } catch (Exception e) {
                        errorMessage = e.getLocalizedMessage();
                        Log.e(LOG_TAG, "ER GET E2: " + errorMessage);
                        Log.d(LOG_TAG, "ER get responseCode: " + responseCode);
                    }
                }
                break;
            // Form POST. Params become the urlencoded body, and Content-Type defaults to
            // urlencoded UTF-8 unless a caller header of that name exists.
            case POST_METHOD:
                HttpURLConnection httpConn = null;
                // create Request Post
                try {
                    URL nPUrl = new URL(url);
                    httpConn = (HttpURLConnection) nPUrl.openConnection();
                    httpConn.setRequestMethod("POST");
                    httpConn.setInstanceFollowRedirects(bAllowRedirect);
                    if (this.connectTimeout > 0) {
                        try {
                            httpConn.setConnectTimeout(this.connectTimeout);
                        } catch (Exception e) {
                            ;
                        }
                    }
                    if (isEnableTLS_1_1) {
                        setDefaultProtocolTLS_1_X(httpConn);
                    }

                    boolean needSaveContentType = true, needSaveUserAgent = true;
                    // add request header; add headers
                    for (NameValuePair h : headers) {
                        final String value = h.getValue();
                        httpConn.setRequestProperty(h.getName(), value);

                        if (h.getName().equalsIgnoreCase(CONTENT_TYPE_HEADER)) {
                            needSaveContentType = false;
                        }
                        if (h.getName().equalsIgnoreCase(USER_AGENT_HEADER)) {
                            needSaveUserAgent = false;
                        }
                    }
                    if (needSaveUserAgent) {
                        httpConn.setRequestProperty(USER_AGENT_HEADER, USER_AGENT_DEFAULT);
                    }
                    if (needSaveContentType) {
                        httpConn.setRequestProperty(CONTENT_TYPE_HEADER, CONTENT_TYPE_POST_DEFAULT);
                    }

                    // add cookies
                    if (!cookies.isEmpty()) {
                        String cookieList = "";
                        for (NameValuePair c : cookies) {
                            String cookieString = c.getName() + "=" + c.getValue();
                            if (cookieList.length() > 1) {
                                cookieList += ";" + cookieString;
                            } else {
                                cookieList += cookieString;
                            }
                        }
                        if (!TextUtils.isEmpty(cookieList)) {
                            httpConn.setRequestProperty("Cookie", cookieList);
                        }
                    }

                    // add parameters
                    StringBuilder postparams = new StringBuilder();
                    // If an encoding error occurs, it is logged and the body is sent with only the
                    // pairs built before it.
                    try {
                        for (NameValuePair p : params) {
                            // Pairs with a null or empty value are left out of the body entirely.
                            // For example a=1, b="" and c=x give "a=1&c=x".
                            if (!TextUtils.isEmpty(p.getValue())) {
                                String p_encoded = p.getName() + "=" + URLEncoder.encode(p.getValue(), "UTF-8");
                                if (postparams.length() > 1) {
                                    postparams.append("&");
                                    postparams.append(p_encoded);
                                } else {
                                    postparams.append(p_encoded);
                                }
                            }
                        }
                    } catch (Exception e1) {
                        Log.e(LOG_TAG, "ExecuteRequest; E1 - localError: " + e1.getMessage());
                    }

                    if (!TextUtils.isEmpty(postparams.toString())) {
                        Log.hd(LOG_TAG, "param=" + postparams);
                    }

                    // setDoOutput(true) must come before getOutputStream. getOutputStream opens
                    // the connection, so every request property has to be set before the line
                    // below runs.
                    httpConn.setUseCaches(false);
                    httpConn.setDoInput(true);
                    httpConn.setDoOutput(true);
                    // Open communication data
                    DataOutputStream wr = new DataOutputStream(httpConn.getOutputStream());
                    // writeBytes writes one byte per char, which matches the ASCII output of
                    // URLEncoder.
                    wr.writeBytes(postparams.toString());
                    wr.flush();
                    wr.close();

                    // Runs after the body is sent, so getHeaderFields inside it waits for the
                    // response to this POST.
                    getCookies(httpConn);

                    // Read response from connection
                    responseCode = httpConn.getResponseCode();
                    // The status has already been read just above. The body that follows is read
                    // with the same 200, error stream and fallback rules as the GET branch.
                    response = null;

                    BufferedReader rd = null;
                    if (responseCode == 200) {
                        rd = new BufferedReader(new InputStreamReader(httpConn.getInputStream()));
                    } else {
                        try {
                            rd = new BufferedReader(new InputStreamReader(httpConn.getErrorStream()));
                            Log.d(LOG_TAG, "Open ErrorStream: succ!", 9);
                        } catch (Exception e) {
                            rd = new BufferedReader(new InputStreamReader(httpConn.getInputStream()));
                        }
                    }
                    StringBuilder stringBuilder = new StringBuilder();
                    String liner;
                    while ((liner = rd.readLine()) != null) {
                        stringBuilder.append(liner + "\n");
                    }
                    rd.close();
                    response = stringBuilder.toString();
                } catch (Exception e) {
                    responseCode = httpConn.getResponseCode();
                    errorMessage = e.getLocalizedMessage();
                    Log.e(LOG_TAG, "ER POST E1: " + errorMessage);
                    Log.d(LOG_TAG, "ER POST Code: " + responseCode);
                } finally {
                    try {
                        httpConn.disconnect();
                    } catch (Exception e) {
                        errorMessage = e.getLocalizedMessage();
                        Log.e(LOG_TAG, "ER POST E2: " + errorMessage);
                        Log.d(LOG_TAG, "ER POST final Code: " + responseCode);
                    }
                }
                break;
            // DELETE builds its query the same way as GET. It sends no body and no cookies, and
            // applies neither the timeout nor the redirect setting.
            case DELETE_METHOD:
                // add parameters
                String combinedParamsForDelete = "";
                if (!params.isEmpty()) {
                    combinedParamsForDelete += "?";
                    for (NameValuePair p : params) {
                        String paramString = p.getName() + "=" + URLEncoder.encode(p.getValue(), "UTF-8");
                        if (combinedParamsForDelete.length() > 1) {
                            combinedParamsForDelete += "&" + paramString;
                        } else {
                            combinedParamsForDelete += paramString;
                        }
                    }
                }

                // create delete request
                HttpURLConnection connDelete = null;
                try {
                    URL nURL = new URL(url + combinedParamsForDelete);
                    connDelete = (HttpURLConnection) nURL.openConnection();
                    connDelete.setRequestMethod("DELETE");

                    if (isEnableTLS_1_1) {
                        setDefaultProtocolTLS_1_X(connDelete);
                    }

                    boolean needSaveUserAgent = true;
                    // add request header ; add headers
                    for (NameValuePair h : headers) {
                        connDelete.setRequestProperty(h.getName(), h.getValue());
                        if (h.getName().equalsIgnoreCase(USER_AGENT_HEADER)) {
                            needSaveUserAgent = false;
                        }
                    }
                    if (needSaveUserAgent) {
                        connDelete.setRequestProperty(USER_AGENT_HEADER, USER_AGENT_DEFAULT);
                    }

                    // No output was opened, so this getResponseCode call is what sends the DELETE
                    // and waits for the status. Response headers are not collected, so getHeader
                    // still reflects an earlier call.
                    responseCode = connDelete.getResponseCode();
                    response = null;

                    // Read response from connection
                    BufferedReader rd = null;
                    if (responseCode == 200) {
                        rd = new BufferedReader(new InputStreamReader(connDelete.getInputStream()));
                    } else {
                        try {
                            rd = new BufferedReader(new InputStreamReader(connDelete.getErrorStream()));
                            Log.d(LOG_TAG, "Open ErrorStream: succ!", 9);
                        } catch (Exception e) {
                            rd = new BufferedReader(new InputStreamReader(connDelete.getInputStream()));
                        }
                    }
                    StringBuilder stringBuilder = new StringBuilder();
                    String liner;
                    while ((liner = rd.readLine()) != null) {
                        stringBuilder.append(liner + "\n");
                    }
                    rd.close();
                    response = stringBuilder.toString();

                } catch (Exception e) {
                    errorMessage = e.getLocalizedMessage();
                    responseCode = connDelete.getResponseCode();
                    Log.e(LOG_TAG, "ExecuteRequest; E1: " + errorMessage, 1);
                    Log.i(LOG_TAG, "ExecuteRequest; responseCode: " + responseCode + "; DELETE_METHOD", 3);
                } finally {
                    try {
                        connDelete.disconnect();
                    } catch (Exception e) {
                        errorMessage = e.getLocalizedMessage();
                        Log.e(LOG_TAG, "ExecuteRequest; E2: " + errorMessage, 1);
                        Log.i(LOG_TAG, "ExecuteRequest; responseCode: " + responseCode + "; DELETE_METHOD", 3);
                    }
                }
                break;
            // A PUT whose body is jsonData. If jsonData is null, the branch stops with an error
            // text in response and responseCode left at 0.
            case PUT_METHOD:
                if (jsonData == null) {
                    response = "Error; objectJSON == null";
                    return;
                }
                // create Request
                String combinedParamsUrl = "";
                // add parameters to url
                for (NameValuePair p : params) {
                    // Builds the same query as GET, but adds "?" with the first param instead of
                    // up front. Params a=1 and b=2 give "?a=1&b=2"; with no params the string is
                    // "" and url is used unchanged.
                    String paramString = p.getName() + "=" + URLEncoder.encode(p.getValue(), "UTF-8");
                    if (combinedParamsUrl.length() > 1) {
                        combinedParamsUrl += "&" + paramString;
                    } else {
                        combinedParamsUrl += "?" + paramString;
                    }
                }

                HttpURLConnection httpCon = null;
                // create Request Put
                try {
                    URL nPUrl = new URL(url + combinedParamsUrl);
                    httpCon = (HttpURLConnection) nPUrl.openConnection();
                    // Sends an Accept-Charset header asking for a UTF-8 reply. This is set before
                    // the caller headers are copied.
                    httpCon.setRequestProperty("accept-charset", "UTF-8");
                    httpCon.setRequestMethod("PUT");

                    if (isEnableTLS_1_1) {
                        setDefaultProtocolTLS_1_X(httpCon);
                    }

                    boolean needSaveContentType = true, needSaveUserAgent = true;
                    // add request header; add headers
                    for (NameValuePair h : headers) {
                        httpCon.setRequestProperty(h.getName(), h.getValue());

                        if (h.getName().equalsIgnoreCase(CONTENT_TYPE_HEADER)) {
                            needSaveContentType = false;
                        }
                        if (h.getName().equalsIgnoreCase(USER_AGENT_HEADER)) {
                            needSaveUserAgent = false;
                        }
                    }

                    // add cookies
                    if (!cookies.isEmpty()) {
                        String cookieList = "";
                        for (NameValuePair c : cookies) {
                            String cookieString = c.getName() + "=" + c.getValue();
                            if (cookieList.length() > 1) {
                                cookieList += ";" + cookieString;
                            } else {
                                cookieList += cookieString;
                            }
                        }
                        if (!TextUtils.isEmpty(cookieList)) {
                            httpCon.setRequestProperty("Cookie", cookieList);
                        }
                    }

                    if (needSaveUserAgent) {
                        httpCon.setRequestProperty(USER_AGENT_HEADER, USER_AGENT_DEFAULT);
                    }

                    if (needSaveContentType) {
                        // The default Content-Type here is JSON, and it is used only if no caller
                        // header named Content-Type was copied above.
                        httpCon.setRequestProperty(CONTENT_TYPE_HEADER, "application/json");
                    }

                    httpCon.setUseCaches(false);
                    httpCon.setDoInput(true);
                    httpCon.setDoOutput(true);
                    // Open communication data
                    DataOutputStream wr = new DataOutputStream(httpCon.getOutputStream());
                    // The null check at the top of the branch ensures jsonData is present here, so
                    // the body is its UTF-8 bytes.
                    byte[] decoded = jsonData != null ? jsonData.getBytes("UTF-8")
                            : (this.xmlData != null ? this.xmlData.getBytes("UTF-8") : null);
                    wr.write(decoded);
                    wr.flush();
                    wr.close();

                    // Called after the body is written, so the headers and cookies it collects
                    // belong to this PUT's response.
                    getCookies(httpCon);

                    // Read response from connection
                    responseCode = httpCon.getResponseCode();
                    response = null;
                    BufferedReader rd = null;
                    if (responseCode == 200) {
                        rd = new BufferedReader(new InputStreamReader(httpCon.getInputStream()));
                    } else {
                        try {
                            rd = new BufferedReader(new InputStreamReader(httpCon.getErrorStream()));
                            Log.d(LOG_TAG, "Open ErrorStream: succ!", 9);
                        } catch (Exception e) {
                            rd = new BufferedReader(new InputStreamReader(httpCon.getInputStream()));
                        }
                    }
                    StringBuilder stringBuilder = new StringBuilder();
                    String liner;
                    while ((liner = rd.readLine()) != null) {
                        stringBuilder.append(liner + "\n");
                    }
                    rd.close();
                    response = stringBuilder.toString();
                } catch (Exception e) {
                    errorMessage = e.getLocalizedMessage();
                    responseCode = httpCon.getResponseCode();
                    Log.e(LOG_TAG, "ExecuteRequest; E1: " + errorMessage, 1);
                    Log.i(LOG_TAG, "ExecuteRequest; responseCode: " + responseCode + "; PUT_METHOD", 3);
                } finally {
                    try {
                        httpCon.disconnect();
                    } catch (Exception e) {
                        errorMessage = e.getLocalizedMessage();
                        Log.e(LOG_TAG, "ExecuteRequest; E2: " + errorMessage, 1);
                        Log.i(LOG_TAG, "ExecuteRequest; responseCode: " + responseCode + "; PUT_METHOD", 3);
                    }
                }
                break;
            // Multipart POST. No request method is set; HttpURLConnection switches from GET to
            // POST when setDoOutput(true) is used and the output stream is opened. Cookies are not
            // sent, and the TLS, timeout and redirect settings are not applied.
            case POST_MULTIPART_METHOD:
                // The boundary is 14 dashes followed by the current time in milliseconds, for
                // example "--------------123". Each delimiter line in the body adds two more
                // dashes in front of it.
                final String boundary = "--------------" + System.currentTimeMillis();
                HttpURLConnection httpMultiPartConn = null;
                try {
                    URL myUrl = new URL(url);
                    httpMultiPartConn = (HttpURLConnection) myUrl.openConnection();
                    httpMultiPartConn.setUseCaches(false);
                    httpMultiPartConn.setDoOutput(true);
                    httpMultiPartConn.setDoInput(true);
                    // This is set before the caller headers, and the loop below skips any caller
                    // Content-Type. That keeps this header's boundary equal to the one written in
                    // the body.
                    httpMultiPartConn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);

                    boolean wasFoundUserAgent = false;
                    for (NameValuePair h : headers) {
                        if (h.getName().equalsIgnoreCase(CONTENT_TYPE_HEADER)) {
                            continue;
                        }
                        if (h.getName().equalsIgnoreCase(USER_AGENT_HEADER)) {
                            wasFoundUserAgent = true;
                        }
                        httpMultiPartConn.setRequestProperty(h.getName(), h.getValue());
                    }

                    if (!wasFoundUserAgent) {
                        httpMultiPartConn.setRequestProperty(USER_AGENT_HEADER, USER_AGENT_DEFAULT);
                    }

                    // Text and raw bytes share one stream. The PrintWriter encodes part headers
                    // and values as UTF-8, while the file bytes are written straight to
                    // outputStream.
                    DataOutputStream outputStream = new DataOutputStream(httpMultiPartConn.getOutputStream());
                    // Autoflush on a PrintWriter fires only for println, printf and format, not
                    // for append. That is why the code below calls flush explicitly.
                    PrintWriter writer = new PrintWriter(new OutputStreamWriter(outputStream, "UTF-8"), true);

                    // Each param, then each multiPartData value, is sent as its own form-data part.
                    ArrayList<NameValuePair> parts = new ArrayList<>(params);
                    parts.addAll(multipleParams);
                    // Each pair becomes one part: "--B", CRLF, the Content-Disposition line with
                    // the name, CRLF, a blank line, then the value and CRLF. Params come first,
                    // then multipleParams.
                    for (NameValuePair p : parts) {
                        writer.append("--" + boundary).append(LINE_FEED);
                        writer.append("Content-Disposition: form-data; name=\"" + p.getName() + "\"").append(LINE_FEED);
                        writer.append(LINE_FEED);
                        writer.append(p.getValue()).append(LINE_FEED);
                        writer.flush();
                    }

                    // files data
                    File uploadFile = new File(multipartMethodUploadFileName);
                    // File.getName drops the directory, so only the last path segment is sent as
                    // filename.
                    String fileName = uploadFile.getName();
                    writer.append("--" + boundary).append(LINE_FEED);
                    writer.append("Content-Disposition: form-data; name=\"" + multipartMethodFieldName + "\"; filename=\"" + fileName + "\"").append(LINE_FEED);
                    // URLConnection guesses the part's content type from the file name's
                    // extension.
                    writer.append("Content-Type: " + URLConnection.guessContentTypeFromName(fileName)).append(LINE_FEED);
                    writer.append("Content-Transfer-Encoding: binary").append(LINE_FEED);
                    writer.append(LINE_FEED);
                    // This flush must happen before any file bytes go to outputStream. Otherwise
                    // part-header text still held in the writer's buffer would be written after
                    // the file content.
                    writer.flush();

                    // Copies the file in 4096-byte chunks until read returns -1. A missing file
                    // throws FileNotFoundException, which the outer catch handles.
                    FileInputStream inputStream = new FileInputStream(uploadFile);
                    byte[] buffer = new byte[4096];
                    int bytesRead = -1;
                    while ((bytesRead = inputStream.read(buffer)) != -1) {
                        outputStream.write(buffer, 0, bytesRead);
                    }
                    inputStream.close();
                    outputStream.flush();
                    // The CRLF after the file content ends that part before the closing delimiter
                    // line.
                    writer.append(LINE_FEED);

                    // Write the final boundary position plus the two trailing dashes
                    writer.append("--" + boundary + "--").append(LINE_FEED);
                    writer.flush();
                    writer.close();
                    outputStream.close();

                    // Read response from connection
                    responseCode = httpMultiPartConn.getResponseCode();
                    response = null;

                    BufferedReader rd = null;
                    if (responseCode == 200) {
                        rd = new BufferedReader(new InputStreamReader(httpMultiPartConn.getInputStream()));
                    } else {
                        try {
                            rd = new BufferedReader(new InputStreamReader(httpMultiPartConn.getErrorStream()));
                            Log.d(LOG_TAG, "Open ErrorStream: succ!", 5);
                        } catch (Exception e) {
                            rd = new BufferedReader(new InputStreamReader(httpMultiPartConn.getInputStream()));
                        }
                    }
                    StringBuilder stringBuilder = new StringBuilder();
                    String liner;
                    while ((liner = rd.readLine()) != null) {
                        stringBuilder.append(liner + "\n");
                    }
                    rd.close();
                    response = stringBuilder.toString();
                } catch (Exception e) {
                    errorMessage = e.getLocalizedMessage();
                    responseCode = httpMultiPartConn.getResponseCode();
                    Log.e(LOG_TAG, "ExecuteRequest; PM6: " + errorMessage);
                    Log.i(LOG_TAG, "ExecuteRequest; responseCode: " + responseCode + "; POST_MULTIPART_METHOD", 3);
                } finally {
                    try {
                        httpMultiPartConn.disconnect();
                    } catch (Exception e) {
                        errorMessage = e.getLocalizedMessage();
                        responseCode = httpMultiPartConn.getResponseCode();
                        Log.e(LOG_TAG, "ExecuteRequest; PM7: " + errorMessage);
                        Log.i(LOG_TAG, "ExecuteRequest; responseCode: " + responseCode + "; POST_MULTIPART_METHOD", 3);
                    }
                }
                break;
            // Multipart PUT. It is built like POST_MULTIPART_METHOD, but it sets PUT explicitly,
            // sends the stored cookies, and takes its file from CallsReceiver when no path was
            // given. The TLS, timeout and redirect settings are not applied.
            case PUT_MULTIPART_METHOD:
                final String boundaryPut = "--------------" + System.currentTimeMillis();
                HttpURLConnection httpMultiPartConnPut = null;
                try {
                    URL myUrl = new URL(url);
                    httpMultiPartConnPut = (HttpURLConnection) myUrl.openConnection();
                    httpMultiPartConnPut.setUseCaches(false);
                    httpMultiPartConnPut.setRequestMethod("PUT");
                    httpMultiPartConnPut.setDoOutput(true);
                    httpMultiPartConnPut.setDoInput(true);
                    httpMultiPartConnPut.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundaryPut);

                    boolean wasFoundUserAgent = false;
                    for (NameValuePair h : headers) {
                        if (h.getName().equalsIgnoreCase(CONTENT_TYPE_HEADER)) {
                            continue;
                        }
                        if (h.getName().equalsIgnoreCase(USER_AGENT_HEADER)) {
                            wasFoundUserAgent = true;
                        }
                        httpMultiPartConnPut.setRequestProperty(h.getName(), h.getValue());
                    }

                    // add cookies
                    if (!cookies.isEmpty()) {
                        String cookieList = "";
                        for (NameValuePair c : cookies) {
                            String cookieString = c.getName() + "=" + c.getValue();
                            if (cookieList.length() > 1) {
                                cookieList += ";" + cookieString;
                            } else {
                                cookieList += cookieString;
                            }
                        }
                        if (!TextUtils.isEmpty(cookieList)) {
                            httpMultiPartConnPut.setRequestProperty("Cookie", cookieList);
                        }
                    }

                    if (!wasFoundUserAgent) {
                        httpMultiPartConnPut.setRequestProperty(USER_AGENT_HEADER, USER_AGENT_DEFAULT);
                    }

                    DataOutputStream outputStream = new DataOutputStream(httpMultiPartConnPut.getOutputStream());
                    PrintWriter writer = new PrintWriter(new OutputStreamWriter(outputStream, "UTF-8"), true);

                    // Each param, then each multiPartData value, is sent as its own form-data part.
                    ArrayList<NameValuePair> parts = new ArrayList<>(params);
                    parts.addAll(multipleParams);
                    for (NameValuePair p : parts) {
                        writer.append("--" + boundaryPut).append(LINE_FEED);
                        writer.append("Content-Disposition: form-data; name=\"" + p.getName() + "\"").append(LINE_FEED);
                        writer.append(LINE_FEED);
                        writer.append(p.getValue()).append(LINE_FEED);
                        writer.flush();
                    }

                    // files data
                    File uploadFile = TextUtils.isEmpty(multipartMethodUploadFileName) ? null : new File(multipartMethodUploadFileName);
                    Log.d(LOG_TAG, "ExecuteRequest; PM10 file: " + multipartMethodUploadFileName);
                    if (uploadFile == null) {
                        // Used when the path set by addMultipartFilePart is null or empty; the
                        // file comes from CallsReceiver.getAndClearAudioFile.
                        uploadFile = CallsReceiver.getAndClearAudioFile();
                    }
                    Log.d(LOG_TAG, "ExecuteRequest; PM10 uploadFile: " + uploadFile);
                    String fileName = uploadFile.getName();
                    writer.append("--" + boundaryPut).append(LINE_FEED);
                    writer.append("Content-Disposition: form-data; name=\"" + multipartMethodFieldName + "\"; filename=\"" + fileName + "\"").append(LINE_FEED);
                    writer.append("Content-Type: " + URLConnection.guessContentTypeFromName(fileName)).append(LINE_FEED);
                    writer.append("Content-Transfer-Encoding: binary").append(LINE_FEED);
                    writer.append(LINE_FEED);
                    writer.flush();

                    FileInputStream inputStream = new FileInputStream(uploadFile);
                    byte[] buffer = new byte[4096];
                    int bytesRead = -1;
                    while ((bytesRead = inputStream.read(buffer)) != -1) {
                        outputStream.write(buffer, 0, bytesRead);
                    }
                    inputStream.close();
                    outputStream.flush();
                    writer.append(LINE_FEED);

                    // Write the final boundary position plus the two trailing dashes
                    writer.append("--" + boundaryPut + "--").append(LINE_FEED);
                    writer.flush();
                    writer.close();
                    outputStream.close();

                    // Read response from connection
                    try {
                        // The second IOException of a failed retry reaches the outer catch. Unlike
                        // the other branches, that catch does not read the status again, so
                        // responseCode keeps the last value read, or 0 if none was read.
                        responseCode = httpMultiPartConnPut.getResponseCode();
                    } catch (IOException ex) {
                        // retry once
                        responseCode = httpMultiPartConnPut.getResponseCode();
                    }

                    response = null;
                    BufferedReader rd = null;
                    if (responseCode == 200) {
                        rd = new BufferedReader(new InputStreamReader(httpMultiPartConnPut.getInputStream()));
                    } else {
                        try {
                            rd = new BufferedReader(new InputStreamReader(httpMultiPartConnPut.getErrorStream()));
                            Log.d(LOG_TAG, "Open ErrorStream: succ!", 5);
                        } catch (Exception e) {
                            rd = new BufferedReader(new InputStreamReader(httpMultiPartConnPut.getInputStream()));
                        }
                    }
                    StringBuilder stringBuilder = new StringBuilder();
                    String liner;
                    while ((liner = rd.readLine()) != null) {
                        stringBuilder.append(liner + "\n");
                    }
                    rd.close();
                    response = stringBuilder.toString();
                } catch (Exception e) {
                    errorMessage = e.getLocalizedMessage();
                    Log.e(LOG_TAG, "ExecuteRequest; PM10: " + errorMessage);
                    Log.i(LOG_TAG, "ExecuteRequest; responseCode: " + responseCode + "; PUT_MULTIPART_METHOD", 3);
                } finally {
                    try {
                        httpMultiPartConnPut.disconnect();
                    } catch (Exception e) {
                        errorMessage = e.getLocalizedMessage();
                        Log.e(LOG_TAG, "ExecuteRequest; PM10 E: " + errorMessage);
                        Log.i(LOG_TAG, "ExecuteRequest; responseCode: " + responseCode + "; PUT_MULTIPART_METHOD", 3);
                    }
                }
                break;
            // A PUT with a urlencoded form body. Unlike POST_METHOD, pairs with empty values are
            // still sent, for example as "b=". With no params the body is empty.
            case PUT_METHOD_NOJSON:
                HttpURLConnection httpConPut = null;
                // create Request Put
                try {
                    URL nPUrl = new URL(url);
                    httpConPut = (HttpURLConnection) nPUrl.openConnection();
                    httpConPut.setRequestMethod("PUT");

                    if (isEnableTLS_1_1) {
                        setDefaultProtocolTLS_1_X(httpConPut);
                    }

                    boolean needSaveContentType = true, needSaveUserAgent = true;
                    // add request header; add headers
                    for (NameValuePair h : headers) {
                        httpConPut.setRequestProperty(h.getName(), h.getValue());

                        if (h.getName().equalsIgnoreCase(CONTENT_TYPE_HEADER)) {
                            needSaveContentType = false;
                        }
                        if (h.getName().equalsIgnoreCase(USER_AGENT_HEADER)) {
                            needSaveUserAgent = false;
                        }
                    }
                    if (needSaveUserAgent) {
                        httpConPut.setRequestProperty(USER_AGENT_HEADER, USER_AGENT_DEFAULT);
                    }
                    if (needSaveContentType) {
                        httpConPut.setRequestProperty(CONTENT_TYPE_HEADER, CONTENT_TYPE_POST_DEFAULT);
                    }

                    // add cookies
                    if (!cookies.isEmpty()) {
                        String cookieList = "";
                        for (NameValuePair c : cookies) {
                            String cookieString = c.getName() + "=" + c.getValue();
                            if (cookieList.length() > 1) {
                                cookieList += ";" + cookieString;
                            } else {
                                cookieList += cookieString;
                            }
                        }
                        if (!TextUtils.isEmpty(cookieList)) {
                            httpConPut.setRequestProperty("Cookie", cookieList);
                        }
                    }

                    // add parameters to body
                    String putParams = "";
                    for (NameValuePair p : params) {
                        String p_encoded = p.getName() + "=" + URLEncoder.encode(p.getValue(), "UTF-8");
                        // Joins the pairs the same way as the GET query, but without "?": a=1 and
                        // b=2 give "a=1&b=2".
                        if (putParams.length() > 1) {
                            putParams += "&" + p_encoded;
                        } else {
                            putParams += p_encoded;
                        }
                    }

                    if (!TextUtils.isEmpty(putParams)) {
                        Log.hd(LOG_TAG, "param=" + putParams);
                    }

                    httpConPut.setUseCaches(false);
                    httpConPut.setDoInput(true);
                    httpConPut.setDoOutput(true);
                    // Open communication data
                    DataOutputStream wr = new DataOutputStream(httpConPut.getOutputStream());
                    wr.writeBytes(putParams);
                    wr.flush();
                    wr.close();

                    // collect cookies from the Set-Cookie headers
                    Map<String, List<String>> headerFields = httpConPut.getHeaderFields();
                    // getHeaderFields waits for this PUT's response headers. The name=value
                    // segment of each Set-Cookie value is appended to the cookieList field, split
                    // the same way as in getCookies.
                    for (String headerFieldKey : headerFields.keySet()) {
                        if ("Set-Cookie".equalsIgnoreCase(headerFieldKey)) {
                            for (String headerValue : headerFields.get(headerFieldKey)) {
                                String[] fields = headerValue.split(";\\s*");
                                String cookieValue = fields[0];
                                for (int j = 1; j < fields.length; j++) {
                                    if (!"secure".equalsIgnoreCase(fields[j]) && fields[j].indexOf('=') > 0) {
                                        String[] f = fields[j].split("=");
                                        if ("expires".equalsIgnoreCase(f[0])) {
                                            String expires = f[1];
                                        } else if ("domain".equalsIgnoreCase(f[0])) {
                                            String domain = f[1];
                                        } else if ("path".equalsIgnoreCase(f[0])) {
                                            String path = f[1];
                                        }
                                    }
                                }
                                cookieList.add(cookieValue);
                            }
                        }
                    }

                    // Also rebuilds headerList and headerFieldsMap from this response, so
                    // getHeader reflects it.
                    getCookies(httpConPut);

                    // Read response from connection
                    responseCode = httpConPut.getResponseCode();
                    response = null;
                    BufferedReader rd = null;
                    if (responseCode == 200) {
                        rd = new BufferedReader(new InputStreamReader(httpConPut.getInputStream()));
                    } else {
                        try {
                            rd = new BufferedReader(new InputStreamReader(httpConPut.getErrorStream()));
                            Log.d(LOG_TAG, "Open ErrorStream: succ!", 9);
                        } catch (Exception e) {
                            rd = new BufferedReader(new InputStreamReader(httpConPut.getInputStream()));
                        }
                    }
                    StringBuilder stringBuilder = new StringBuilder();
                    String liner;
                    while ((liner = rd.readLine()) != null) {
                        stringBuilder.append(liner + "\n");
                    }
                    rd.close();
                    response = stringBuilder.toString();
                } catch (Exception e) {
                    responseCode = httpConPut.getResponseCode();
                    errorMessage = e.getLocalizedMessage();
                    Log.e(LOG_TAG, "ExecuteRequest; E1: " + errorMessage, 1);
                    Log.i(LOG_TAG, "ExecuteRequest; responseCode: " + responseCode + "; POST_METHOD", 3);
                } finally {
                    try {
                        httpConPut.disconnect();
                    } catch (Exception e) {
                        errorMessage = e.getLocalizedMessage();
                        Log.e(LOG_TAG, "ExecuteRequest; E2: " + errorMessage, 1);
                        Log.i(LOG_TAG, "ExecuteRequest; responseCode: " + responseCode + "; POST_METHOD", 3);
                    }
                }
                break;
            // One branch serves both body types. The content type and log label follow the method.
            // JSON needs non-null jsonData and XML needs non-empty xmlData; failing that, the
            // branch returns with an error text in response and responseCode 0.
            case POST_JSON_METHOD:
            case POST_XML_METHOD:
                final String contentType;
                final String mLogMethodName;
                if (method == POST_JSON_METHOD) {
                    if (jsonData == null) {
                        response = "Error; objectJSON == null";
                        return;
                    }
                    contentType = CONTENT_TYPE_JSON_DEFAULT;
                    mLogMethodName = "POST_JSON_METHOD";
                } else {
                    if (TextUtils.isEmpty(xmlData)) {
                        response = "Error; xmlData is empty";
                        return;
                    }
                    contentType = CONTENT_TYPE_XML_DEFAULT;
                    mLogMethodName = "POST_XML_METHOD";
                }

                // add parameters
                String combinedParamsForJSON = "";
                // Params go into the URL query, built as in PUT_METHOD, while the body carries the
                // JSON or XML.
                for (NameValuePair p : params) {
                    String paramString = p.getName() + "=" + URLEncoder.encode(p.getValue(), "UTF-8");
                    if (combinedParamsForJSON.length() > 1) {
                        combinedParamsForJSON += "&" + paramString;
                    } else {
                        combinedParamsForJSON += "?" + paramString;
                    }
                }

                if (!TextUtils.isEmpty(combinedParamsForJSON)) {
                    Log.hd(LOG_TAG, "param=" + combinedParamsForJSON);
                }

                // create Request Post
                HttpURLConnection jsonHttpConPost = null;
                try {
                    URL nPUrl = new URL(url + combinedParamsForJSON);
                    jsonHttpConPost = (HttpURLConnection) nPUrl.openConnection();
                    if (this.connectTimeout > 0) {
                        try {
                            jsonHttpConPost.setConnectTimeout(this.connectTimeout);
                        } catch (Exception e) {
                            ;
                        }
                    }

                    jsonHttpConPost.setInstanceFollowRedirects(bAllowRedirect);
                    jsonHttpConPost.setRequestProperty("accept-charset", "UTF-8");
                    jsonHttpConPost.setRequestMethod("POST");

                    if (isEnableTLS_1_1) {
                        setDefaultProtocolTLS_1_X(jsonHttpConPost);
                    }

                    boolean needSaveContentType = true, needSaveUserAgent = true;
                    // add request header; add headers
                    for (NameValuePair h : headers) {
                        jsonHttpConPost.setRequestProperty(h.getName(), h.getValue());

                        if (h.getName().equalsIgnoreCase(CONTENT_TYPE_HEADER)) {
                            needSaveContentType = false;
                        }
                        if (h.getName().equalsIgnoreCase(USER_AGENT_HEADER)) {
                            needSaveUserAgent = false;
                        }
                    }

                    // add cookies
                    if (!cookies.isEmpty()) {
                        String cookieList = "";
                        for (NameValuePair c : cookies) {
                            String cookieString = c.getName() + "=" + c.getValue();
                            if (cookieList.length() > 1) {
                                cookieList += ";" + cookieString;
                            } else {
                                cookieList += cookieString;
                            }
                        }
                        if (!TextUtils.isEmpty(cookieList)) {
                            jsonHttpConPost.setRequestProperty("Cookie", cookieList);
                        }
                    }

                    if (needSaveUserAgent) {
                        jsonHttpConPost.setRequestProperty(USER_AGENT_HEADER, USER_AGENT_DEFAULT);
                    }

                    // The content type chosen for the method is used only when no caller header
                    // named Content-Type was copied above.
                    if (needSaveContentType) {
                        jsonHttpConPost.setRequestProperty(CONTENT_TYPE_HEADER, contentType);
                    }

                    jsonHttpConPost.setUseCaches(false);
                    jsonHttpConPost.setDoInput(true);
                    jsonHttpConPost.setDoOutput(true);

                    // Open communication data
                    DataOutputStream wr = new DataOutputStream(jsonHttpConPost.getOutputStream());
                    // The earlier checks mean the chosen text is present here. It is sent as UTF-8
                    // bytes.
                    byte[] decoded = (method == POST_JSON_METHOD) ? jsonData.getBytes("UTF-8") : xmlData.getBytes("UTF-8");
                    wr.write(decoded);
                    wr.flush();
                    wr.close();

                    // Runs after the body is written; see getCookies for why the order matters.
                    getCookies(jsonHttpConPost);


                    // Read response from connection
                    responseCode = jsonHttpConPost.getResponseCode();
                    response = null;
                    BufferedReader rd;
                    if (responseCode == 200) {
                        rd = new BufferedReader(new InputStreamReader(jsonHttpConPost.getInputStream()));
                    } else {
                        try {
                            rd = new BufferedReader(new InputStreamReader(jsonHttpConPost.getErrorStream()));
                            Log.d(LOG_TAG, "Open ErrorStream: succ!", 9);
                        } catch (Exception e) {
                            rd = new BufferedReader(new InputStreamReader(jsonHttpConPost.getInputStream()));
                        }
                    }
                    StringBuilder stringBuilder = new StringBuilder();
                    String liner;
                    while ((liner = rd.readLine()) != null) {
                        stringBuilder.append(liner + "\n");
                    }
                    rd.close();
                    response = stringBuilder.toString();
                } catch (Exception e) {
                    errorMessage = e.getLocalizedMessage();
                    responseCode = jsonHttpConPost.getResponseCode();
                    Log.e(LOG_TAG, "ExecuteRequest; E1: " + errorMessage, 1);
                    Log.i(LOG_TAG, "ExecuteRequest; responseCode: " + responseCode + "; " + mLogMethodName, 3);
                } finally {
                    try {
                        jsonHttpConPost.disconnect();
                    } catch (Exception e) {
                        errorMessage = e.getLocalizedMessage();
                        Log.e(LOG_TAG, "ExecuteRequest; E2: " + errorMessage, 1);
                        Log.i(LOG_TAG, "ExecuteRequest; responseCode: " + responseCode + "; " + mLogMethodName, 3);
                    }
                }
                break;
            // HttpURLConnection.setRequestMethod rejects "PATCH", so this branch sends through
            // OkHttp instead. It runs outside any try block: failures escape execute without
            // setting errorMessage. The TLS, timeout and redirect settings and response-header
            // collection are not applied.
            case PATCH_JSON_METHOD:

                // A new OkHttpClient with default settings is created for each call.
                OkHttpClient client = new OkHttpClient();
                MediaType JSON = MediaType.parse("application/json; charset=utf-8");
                // RequestBody.create encodes the string with the charset given in the media type,
                // UTF-8 here.
                RequestBody body = RequestBody.create(JSON, this.jsonData);
                Request.Builder builderX = new Request.Builder().url(url)
                        .patch(body);

                boolean needSaveContentTypeX = true, needSaveUserAgentX = true;
                for (NameValuePair h : headers) {

                    Log.d(LOG_TAG, "Configure_headers:: " + h.getName());

                    // Request.Builder.header replaces any earlier value of the same name, as
                    // setRequestProperty does in the other branches.
                    builderX.header(h.getName(), h.getValue());

                    if (h.getName().equalsIgnoreCase(CONTENT_TYPE_HEADER)) {
                        needSaveContentTypeX = false;
                    }
                    if (h.getName().equalsIgnoreCase(USER_AGENT_HEADER)) {
                        needSaveUserAgentX = false;
                    }
                }

                if (needSaveUserAgentX) {
                    builderX.header(USER_AGENT_HEADER, USER_AGENT_DEFAULT);
                }

                if (needSaveContentTypeX) {
                    builderX.header(CONTENT_TYPE_HEADER, CONTENT_TYPE_POST_DEFAULT);
                }

                // cookies
                if (!cookies.isEmpty()) {
                    String cookieList = "";
                    for (NameValuePair c : cookies) {
                        String cookieString = c.getName() + "=" + c.getValue();
                        if (cookieList.length() > 1) {
                            cookieList += ";" + cookieString;
                        } else {
                            cookieList += cookieString;
                        }
                    }

                    Log.d(LOG_TAG, "Configure_cookies: " + cookieList);

                    if (!TextUtils.isEmpty(cookieList)) {
                        builderX.header("Cookie", cookieList);
                    }
                }

                Request request = builderX.build();
                // A blocking call on the current thread. An HTTP error status such as 404 returns
                // normally with its code; only I/O failures throw.
                Response responseX = client.newCall(request).execute();
                responseCode = responseX.code();
                // Reads the whole body into one string as received, without the per-line "\n"
                // handling used by the other branches.
                response = responseX.body().string();

                break;
        }
    }

    /**
     * Changes the socket factory only for https connections on devices below API 21, and returns
     * at once for urls starting with "http:" or on API 21 and above. API 19 and below get a new
     * TLSSocketFactory. API 20 gets the factory of a fresh default TLS context. Any failure is
     * logged, and the connection keeps the factory it already had.
     */
    private void setDefaultProtocolTLS_1_X(HttpURLConnection httpCon) {
        try {
            if (url.startsWith("http:") || Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                return;
            }

            SSLContext context = SSLContext.getInstance("TLS");
            context.init(null, null, null);
            SSLSocketFactory tlsFactory;
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT) {
                TLSSocketFactory tlsSocketFactory = new TLSSocketFactory();
                tlsFactory = tlsSocketFactory;
            } else {
                tlsFactory = context.getSocketFactory();
            }
            ((HttpsURLConnection) httpCon).setSSLSocketFactory(tlsFactory);
        } catch (Exception e1) {
            Log.e(LOG_TAG, "setDefaultProtocolTLS_1_X; E1: " + e1.getMessage());
        }
    }

    /**
     * Reads lines the same way as the branches in execute, adding "\n" after each. The stream is
     * closed in finally even after an IOException, and the text read so far is returned.
     */
    private String convertStreamToString(InputStream is) {
        BufferedReader reader = new BufferedReader(new InputStreamReader(is));
        StringBuilder sb = new StringBuilder();
        String line;
        try {
            while ((line = reader.readLine()) != null) {
                sb.append(line + "\n");
            }
        } catch (IOException e) {
            Log.e(LOG_TAG, "ConvertStreamToString; E: " + e.getMessage());
        } finally {
            try {
                is.close();
            } catch (IOException e) {
                Log.e(LOG_TAG, "ConvertStreamToString; fin E: " + e.getMessage());
            }
        }
        return sb.toString();
    }

    /**
     * Returns the internal list itself, so changes made through it apply to later execute calls on
     * this instance.
     */
    public ArrayList<NameValuePair> getHeaders() {
        return headers;
    }

    public void setUsedSelfSignedCertificat(boolean used) {
        usedSelfSignedCertificat = used;
    }
}
