package com.fenvidex.phone2crm.activity;

import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AppCompatActivity;

import com.fenvidex.phone2crm.CrmData;
import com.fenvidex.phone2crm.R;

/**
 * Sign-in on the CRM's own page, for the CRMs whose log_set says auth_type "oauth".
 */
public class OauthWebActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_oauth_web);
        WebView webView = findViewById(R.id.oauth_webview);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient());
        webView.loadUrl(CrmData.getAccountParam("", "auth_url", ""));
    }
}
