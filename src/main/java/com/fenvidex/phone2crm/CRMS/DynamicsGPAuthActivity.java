/*
 * Signs a user in to a CRM by loading its web login page for a domain passed in the intent, then
 * watching cookies after each page load. Once the session cookies appear, their values are saved
 * as the account credentials and the activity closes. A load error hides the browser and shows a
 * refresh button, and the WebErorr flag stops later page loads from showing the browser again
 * until Refresh clears it.
 */
package com.fenvidex.phone2crm.CRMS;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.fenvidex.phone2crm.CrmData;
import com.fenvidex.phone2crm.R;
import com.fenvidex.phone2crm.activity.BaseActivity;
import com.fenvidex.phone2crm.tools.Log;

public class DynamicsGPAuthActivity extends BaseActivity {

	private static final String LOG_TAG = "DynamicsGPAuthActivity";
	private static String REDIRECT_URI = "https://%s/oauth/show_code?code=";
	private static String AUTHORIZE_PATH = "https://api.capsulecrm.com/oauth/authorise";

	private String crmDomain;
	private WebView webview;
	private Button refreshBtn = null;
	private ProgressBar waitProgressBar = null;

	/**
	 * Set by a load error and cleared only by Refresh; while true, onPageFinished leaves the
	 * browser hidden.
	 */
	private Boolean WebErorr = false;

	String ReqClientId, MSISAuth, MSISAuth1;

	@Override
	protected void onCreate(Bundle savedIinstanceState) {
		super.onCreate(savedIinstanceState);
		Log.d(LOG_TAG, "onCreate");

		if (!TextUtils.isEmpty(getIntent().getStringExtra("domain"))) {
			crmDomain = getIntent().getStringExtra("domain");
		} else {
			Toast.makeText(this, R.string.empty_crm_domain, Toast.LENGTH_LONG)
					.show();
			finish();
			// Return here so the layout and WebView are never set up without a domain.
			return;
		}

		setContentView(R.layout.dynamicsgp_auth);

		refreshBtn = (Button) findViewById(R.id.refreshBtn);
		waitProgressBar = (ProgressBar) findViewById(R.id.progressBarEdit);
		webview = (WebView) findViewById(R.id.LoginWebView);
		webview.getSettings().setJavaScriptEnabled(true);
		// Caching is disabled and cleared so each visit fetches the login page fresh.
		webview.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
		webview.getSettings().setAppCacheEnabled(false);
		webview.clearCache(true);

		webview.setWebViewClient(new WebViewClient() {

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				Log.d(LOG_TAG, "shouldOverrideUrlLoading " + url);
				// Returning false lets the WebView follow every redirect itself, so the login flow
				// stays inside this page.
				return false;
			}

			@Override
			public void onReceivedLoginRequest(WebView view, String realm,
					String account, String args) {
				Log.d(LOG_TAG, "onReceivedLoginRequest: " + args);
				Log.e(LOG_TAG, String.format(
						"onReceivedLoginRequest: err - %s; %s", realm, account));
			}

			@Override
			public void onReceivedError(WebView view, int errorCode,
					String description, String failingUrl) {
				Log.e(LOG_TAG, String.format("onReceivedError errorCode %d - %s - %s",
						errorCode, description, failingUrl));
				WebErorr = true;
				// Hides the browser and shows the refresh button so the user can retry.
				Update(false, true, false);
			}

			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				super.onPageStarted(view, url, favicon);
				Log.d(LOG_TAG, "onPageStarted");
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				String cookies = CookieManager.getInstance().getCookie(url);

				// The session cookies are read only when the cookie string contains a
				// ReqClientId cookie, wherever it appears in the string.
				if (cookies != null && extractFromUrl(cookies, "ReqClientId=") != null) {
					try {
						ReqClientId = extractReqClientId(cookies);
						MSISAuth = extractMSISAuth(cookies);
						MSISAuth1 = extractMSISAuth1(cookies);
						ShowSuccessMessage();
						Update(false, false, false);
						CrmData.setLogged(true);
						// ReqClientId is read but not saved; only the domain and the two MSISAuth
						// values go into the account record, and a missing cookie gives null
						// there.
						CrmData.setAccountParam("", "environment", "default");
						CrmData.saveCrmAccountInfo("", crmDomain, MSISAuth,
								MSISAuth1, "", true);
						finish();
					} catch (Exception e) {
						Log.e(LOG_TAG, "onPageFinished E: " + e.toString());
					}
				}

				// This also runs after a successful login has already called finish.
				if (!WebErorr) {
					Update(true, false, false);
				}
			}
		});

		Refresh();
	}

	public void ShowSuccessMessage() {
		Toast.makeText(this, getString(R.string.login_success),
				Toast.LENGTH_LONG).show();
	}

	public void Refresh() {
		Log.d(LOG_TAG, "Refresh");
		// Clearing the flag first lets the next successful load show the browser again.
		WebErorr = false;
		webview.loadUrl("https://" + crmDomain + ".dynamics.gp/");
	}

	public void Update(Boolean ShowBrowser, Boolean ShowRefresh,
			Boolean ShowWait) {
		Log.d(LOG_TAG, "Update (" + ShowBrowser + "," + ShowRefresh + ","
				+ ShowWait + ")");
		// Any exception while changing visibility is logged, not thrown.
		try {
			webview.setVisibility(ShowBrowser ? View.VISIBLE : View.INVISIBLE);
			refreshBtn.setVisibility(ShowRefresh ? View.VISIBLE : View.GONE);
			waitProgressBar.setVisibility(ShowWait ? View.VISIBLE : View.GONE);
		} catch (Exception e) {
			Log.e(LOG_TAG, "Update E " + e.getMessage());
		}
	}

	private String extractReqClientId(String cookies) throws Exception {
		return extractFromUrl(cookies, "ReqClientId=");
	}

	private String extractMSISAuth(String cookies) throws Exception {
		return extractFromUrl(cookies, "MSISAuth=");
	}

	private String extractMSISAuth1(String cookies) throws Exception {
		return extractFromUrl(cookies, "MSISAuth1=");
	}

	/**
	 * The match includes the '=' in Name, so "MSISAuth=" does not match a "MSISAuth1=x" cookie.
	 * For "a=1; MSISAuth=x=y", the segment " MSISAuth=x=y" matches after trimming and "x=y" is
	 * returned. Returns null when no segment matches.
	 */
	private String extractFromUrl(String cookies, String Name) {
		for (String cookie : cookies.split(";")) {
			if (cookie.trim().startsWith(Name)) {
				// split only at the first '=' so values containing '=' stay whole
				return cookie.split("=", 2)[1];
			}
		}
		return null;
	}

	public void onRefreshClick(View v) {
		Refresh();
	}

	@Override
	public void onBackPressed() {
		Log.d(LOG_TAG, "onBackPressed");
		// Closes the activity at once rather than going back through the WebView history.
		finish();
	}
}
