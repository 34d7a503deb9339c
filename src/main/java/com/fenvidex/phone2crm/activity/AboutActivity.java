/*
 * Shows the app's about screen. onCreate replaces the action bar title with a custom view,
 * attaches a swipe gesture through Slidr and then calls init. init fills the version, info and
 * support texts and wires each button to one of the click listener fields. Those listeners open a
 * browser view intent, the store rating helper or an email composer, and onBackClick leaves the
 * screen.
 */
package com.fenvidex.phone2crm.activity;

import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;

import com.fenvidex.phone2crm.R;
import com.fenvidex.phone2crm.tools.Log;
import com.fenvidex.phone2crm.tools.Utils;
import com.r0adkll.slidr.Slidr;

public class AboutActivity extends BaseActivity {

    private static final String TAG = "AboutActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);

        ActionBar mActionBar = getSupportActionBar();
        mActionBar.setDisplayHomeAsUpEnabled(true);
        mActionBar.setBackgroundDrawable(getResources().getDrawable(R.color.colorExpGroup));

        // The view is inflated with no parent because it is handed to the action bar, which
        // applies its own layout parameters.
        LayoutInflater mInflater = (LayoutInflater) this.getSystemService(this.LAYOUT_INFLATER_SERVICE);
        View mCustomView = mInflater.inflate(R.layout.tool_layout, null);
        TextView mTitleTextView = mCustomView.findViewById(R.id.tvTitleTest);
        mTitleTextView.setText(getResources().getString(R.string.action_about));
        // Passing a single flag replaces the whole option set, so only the custom view option
        // stays enabled after this call.
        mActionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        mActionBar.setCustomView(mCustomView);

        // Slidr.attach lets a swipe gesture close this activity.
        Slidr.attach(this);

        init();
    }

    private void init(){
        // The icon font is loaded from assets and applied only to the stars text, so its glyphs
        // render as icons.
        Typeface typeface = Typeface.createFromAsset(getAssets(), "fontawesome-webfont.ttf");
        ((Button) findViewById(R.id.rateButton)).setOnClickListener(onRateUsClick);

        ((Button) findViewById(R.id.fb_btn)).setOnClickListener(onOurSocialClick);

        ((Button) findViewById(R.id.tw_btn)).setOnClickListener(onOurSocialClick);

        ((Button) findViewById(R.id.get_more_btn)).setOnClickListener(onGetMoreClick);

        ((TextView) findViewById(R.id.starsText)).setTypeface(typeface);

        // The label is the localized prefix plus a number fixed in code, so it does not change
        // unless this literal is edited.
        String ver = getResources().getString(R.string.about_version) + " 2.3.159";
        ((TextView) findViewById(R.id.versionLabel)).setText(ver);

        TextView aboutInfo = findViewById(R.id.info_text);
        TextView supportText = findViewById(R.id.support_text);
        // Tapping the support line opens the email composer through onSendEmailClick.
        supportText.setOnClickListener(onSendEmailClick);

        // From API 24 (N) the two-argument Html.fromHtml with FROM_HTML_MODE_LEGACY is used, and
        // older devices use the one-argument form. Both branches produce the same two texts.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
            aboutInfo.setText(Html.fromHtml(getResources().getString(R.string.about_text_application), Html.FROM_HTML_MODE_LEGACY));
            // The support text joins the localized lead-in and the contact address with one space
            // before it is parsed as HTML.
            String s1 = getResources().getString(R.string.we_are_here) + " " + getResources().getString(R.string.about_contact_email);
            supportText.setText(Html.fromHtml(s1, Html.FROM_HTML_MODE_LEGACY));
        } else {
            aboutInfo.setText(Html.fromHtml(getResources().getString(R.string.about_text_application)));
            String s1 = getResources().getString(R.string.we_are_here) + " " + getResources().getString(R.string.about_contact_email);
            supportText.setText(Html.fromHtml(s1));
        }
    }

    /**
     * The listeners are field initializers, so they already exist when onCreate calls init and
     * assigns them to views.
     */
    View.OnClickListener onSendEmailClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The address, subject and body all come from string resources and are passed on
            // unchanged.
            Log.sendSuggestionsByEmail(AboutActivity.this,
                    getString(R.string.about_contact_email),
                    getString(R.string.about_suggestion_email_subj),
                    getString(R.string.about_suggestion_email_body));
        }
    };

    View.OnClickListener onOurSocialClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Intent intent;
            // One listener serves both social buttons and branches on the view id. Any other id
            // matches no case and does nothing.
            switch (v.getId()) {
                case R.id.fb_btn:
                    intent = new Intent(Intent.ACTION_VIEW,
                            Uri.parse("https://www.facebook.com/exampleapps/"));
                    startActivity(intent);
                    break;
                case R.id.tw_btn:
                    intent = new Intent(Intent.ACTION_VIEW,
                            Uri.parse("https://twitter.com/example_apps/"));
                    startActivity(intent);
                    break;
            }
        }
    };

    View.OnClickListener onGetMoreClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Intent browse = new Intent(Intent.ACTION_VIEW,
                    Uri.parse("https://apps.example/"));
            startActivity(browse);
        }
    };


    View.OnClickListener onRateUsClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The second argument is an empty string, and the third is the resource message passed
            // to the helper.
            Utils.RateApp(AboutActivity.this, "", getString(R.string.unable_to_find_market_app));

        }
    };

    /**
     * The normal back handling runs first and then finish is called. Any exception is logged by
     * its message instead of being thrown.
     */
    public void onBackClick(View v) {
        try {
            onBackPressed();
            finish();
        } catch (Exception ex) {
            Log.e(TAG, "onBackClick: " + ex.getMessage());
        }
    }
}
