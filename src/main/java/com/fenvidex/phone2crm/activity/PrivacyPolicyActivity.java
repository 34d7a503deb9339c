/*
 * Shows the privacy policy text with clickable links and, on first launch, asks for consent before
 * opening PermissionActivity. The "firstOpenApp" preference decides the mode. While it is true,
 * accept requires the checkbox and then saves false. Afterwards the accept button and a layout
 * block are hidden, and reject, relabeled back, just closes the screen.
 */
package com.fenvidex.phone2crm.activity;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.fenvidex.phone2crm.R;
import com.fenvidex.phone2crm.tools.Prefs;
import com.fenvidex.phone2crm.tools.Utils;

public class PrivacyPolicyActivity extends AppCompatActivity {

    private CheckBox cb_privacy;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_privacy_policy);
        init();
    }

    private void init() {
        // Defaults to true, so consent is asked until accept has saved false.
        boolean isFirstOpen = Prefs.getPrefsPtr().getPrefsBoolByKey("firstOpenApp", true);
        getSupportActionBar().hide();
        Typeface font = Typeface.createFromAsset(getAssets(), "fontawesome-webfont.ttf");
        Button accept = findViewById(R.id.privacy_accept);
        Button reject = findViewById(R.id.privacy_reject);
        cb_privacy = findViewById(R.id.privacy_cb);
        TextView privacy = findViewById(R.id.privacy_tv);
        TextView info = findViewById(R.id.info_txt);
        TextView i = findViewById(R.id.icon);
        i.setTypeface(font);

        if (!isFirstOpen) {
            accept.setVisibility(View.GONE);
            findViewById(R.id.linearLayout3).setVisibility(View.GONE);
            reject.setText(getResources().getString(R.string.back));
        }

        // the links' placeholders, replaced as PrivacyPolicyFragment does
        String terms = getString(R.string.terms_policy).replace("URI_PRIVACY_POLICY", "https://app.example/privacy-policy/")
                .replace("URI_TERMS_CONDITIONS", "https://app.example/support/terms-and-conditions/");
        // Utils.corectColorInStr is given the link text, the color string "#65432f" and a color
        // resource chosen by Utils.isMulti(): green_color when it is true, application_color
        // otherwise.
        String strPrivacyPolicy = Utils.corectColorInStr(this, terms,
                "#65432f", Utils.isMulti() ? R.color.green_color : R.color.application_color);

        setHtmlTextIntoTextView(strPrivacyPolicy, privacy);
        // The two info parts are joined with one space and then parsed as HTML, like the policy
        // text.
        String strInfo = String.format("%s %s", getString(R.string.permissions_info_txt_part_one),
                        getString(R.string.permissions_info_txt_part_two));
        setHtmlTextIntoTextView(strInfo, info);

        accept.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Without consent, the checkbox is focused for 100 ms and the scroll view jumps to
                // its end. Nothing is saved and the screen stays open.
                if (cb_privacy.isChecked()) {
                    Prefs.getPrefsPtr().savePrefsByKey("firstOpenApp", false);
                    Intent i = new Intent(PrivacyPolicyActivity.this, PermissionActivity.class);
                    startActivity(i);
                    finish();
                } else {
                    cb_privacy.setFocusableInTouchMode(true);
                    cb_privacy.requestFocus();
                    Handler handler = new Handler(Looper.getMainLooper());
                    handler.postDelayed(() -> {
                        cb_privacy.clearFocus();
                        cb_privacy.setFocusableInTouchMode(false);
                    }, 100);
                    ScrollView scroll = findViewById(R.id.scroll_policy);
                    scroll.fullScroll(ScrollView.FOCUS_DOWN);

                }
            }
        });

        // Reject only closes this screen. firstOpenApp stays true, so consent is asked again on
        // the next launch.
        reject.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    public void onBackClick(View view) {
        onBackPressed();
        finish();
    }

    /**
     * LinkMovementMethod makes links in the parsed HTML clickable. API 24 and later use the flags
     * overload, and older versions use the single-argument form.
     */
    private void setHtmlTextIntoTextView(String txt, TextView tv) {
        tv.setMovementMethod(LinkMovementMethod.getInstance());
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
            tv.setText(Html.fromHtml(txt, Html.FROM_HTML_MODE_LEGACY));
        else
            tv.setText(Html.fromHtml(txt));
    }
}
