/*
 * Runs the browser half of an OAuth code grant in a WebView, then does the token exchange and CRM
 * login off the main thread. onCreate loads auth_url, and a WebViewClient watches each navigation.
 * The one that starts with redirect_uri is stopped; its code parameter is taken and passed to
 * exchangeCode on a new thread, whose result goes back to onSignedIn on the UI thread. onSignedIn
 * is the only exit: it shows a toast, sets RESULT_OK or RESULT_CANCELED and finishes.
 */
package com.fenvidex.phone2crm.activity;

import android.os.Bundle;
import android.text.TextUtils;
import android.util.Base64;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.fenvidex.phone2crm.CrmData;
import com.fenvidex.phone2crm.R;
import com.fenvidex.phone2crm.tools.ErrorLog;
import com.fenvidex.phone2crm.tools.Log;
import com.fenvidex.phone2crm.tools.RestClient;

import org.json.JSONObject;

/**
 * Sign-in on the CRM's own page, for the CRMs whose log_set says auth_type "oauth". The account's
 * auth_url is loaded; the page's redirect to redirect_uri carries the code, which is exchanged at
 * token_url for the access and refresh tokens. The connectors keep these as their password and
 * security key (as their refresh code saves them); then the connector's crmLogin checks them.
 */
public class OauthWebActivity extends AppCompatActivity {
    private static final String TAG = "OauthWebActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_oauth_web);
        WebView webView = findViewById(R.id.oauth_webview);
        webView.getSettings().setJavaScriptEnabled(true);
        // This is read once; with an empty redirect_uri no navigation is intercepted.
        final String redirect = CrmData.getAccountParam("", "redirect_uri", "");
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Returning false lets the WebView load every other address itself; returning true
                // below keeps it from loading the redirect page.
                if (TextUtils.isEmpty(redirect) || !url.startsWith(redirect))
                    return false;
                // For example, a redirect to redirect_uri?code=abc&state=x gives "abc"; a redirect
                // without a code, such as one carrying only an error, ends the sign-in as failed
                // through onSignedIn(null).
                String code = android.net.Uri.parse(url).getQueryParameter("code");
                if (TextUtils.isEmpty(code)) {
                    onSignedIn(null);
                    return true;
                }
                findViewById(R.id.oauth_progress).setVisibility(View.VISIBLE);
                // The exchange and login do network work, so they run on a new thread; onSignedIn
                // touches views, so it is posted back with runOnUiThread.
                new Thread(() -> {
                    String result = exchangeCode(code, redirect);
                    runOnUiThread(() -> onSignedIn(result));
                }).start();
                return true;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                // Hides the progress after each page load; it is shown again only while the code
                // is being exchanged.
                findViewById(R.id.oauth_progress).setVisibility(View.GONE);
            }
        });
        webView.loadUrl(CrmData.getAccountParam("", "auth_url", ""));
    }

    /**
     * The code for tokens at the account's token_url: a form with the client's Basic credentials, or a
     * JSON body with client_id when the account says token_body "json"; then the connector's login.
     */
    private String exchangeCode(String code, String redirect) {
        try {
            String clientId = CrmData.getAccountParam("", "client_id", "");
            String secret = CrmData.getAccountParam("", "client_secret", "");
            RestClient rest = new RestClient(CrmData.getAccountParam("", "token_url", ""));
            int method;
            // The JSON body sends client_id but no secret and no Authorization header. The form
            // case authenticates with Basic clientId:secret in base64, encoded without line wraps
            // so the header stays on one line.
            if ("json".equals(CrmData.getAccountParam("", "token_body", ""))) {
                rest.setJSON(new JSONObject().put("client_id", clientId).put("code", code)
                        .put("redirect_uri", redirect).put("grant_type", "authorization_code"));
                method = 3;
            } else {
                rest.addHeader("Content-Type", "application/x-www-form-urlencoded");
                rest.addHeader("Authorization", "Basic " + Base64.encodeToString((clientId + ":" + secret).getBytes(),
                        Base64.NO_WRAP));
                rest.addParam("grant_type", "authorization_code");
                rest.addParam("code", code);
                rest.addParam("redirect_uri", redirect);
                method = 2;
            }
            rest.execute(method);
            Log.d(TAG, "token code: " + rest.getResponseCode());
            // Any status other than 200 is a failure: the body's error field goes to ErrorLog for
            // onSignedIn's message. A body that isn't JSON throws here and ends in the catch, also
            // giving null.
            if (rest.getResponseCode() != 200) {
                ErrorLog.set(rest.getResponseCode(), new JSONObject(rest.getResponse()).optString("error"), "");
                return null;
            }
            JSONObject jo = new JSONObject(rest.getResponse());
            // A missing refresh_token gives "" through optString; a missing access_token throws,
            // and the exchange fails.
            CrmData.saveCrmAccountInfo("", "", jo.getString("access_token"), "", jo.optString("refresh_token"), true);
            // The sign-in counts only when the connector's login then succeeds; onSignedIn tests
            // the text it returns for emptiness.
            return LoginActivity.runCrmLogin(this);
        } catch (Exception e) {
            // Every failure comes back as null, which onSignedIn reports as a failed sign-in.
            Log.e(TAG, "exchangeCode E: " + e.getMessage());
            return null;
        }
    }

    private void onSignedIn(String result) {
        findViewById(R.id.oauth_progress).setVisibility(View.GONE);
        // Empty or null means failure; the message is ErrorLog's view text when one was set, else
        // the generic login_failed string.
        if (TextUtils.isEmpty(result)) {
            String msg = ErrorLog.getViewMsg();
            Toast.makeText(this, TextUtils.isEmpty(msg) ? getString(R.string.login_failed) : msg, Toast.LENGTH_LONG).show();
            setResult(RESULT_CANCELED);
        } else {
            Toast.makeText(this, R.string.login_ok, Toast.LENGTH_SHORT).show();
            setResult(RESULT_OK);
        }
        finish();
    }
}
