/*
 * Shows a three-page swipeable help wizard with a worm-style dot indicator and a zoom-out page
 * transition. The last page is the only one with a visible button, labelled with the skip text.
 * Pressing Back, tapping skip, or scrolling again while on the last page all go through
 * closeActivity. On the first run that method clears the "firstOpenWizard" flag and opens the
 * privacy policy screen before finishing, so the policy screen follows the wizard only once.
 */
package com.fenvidex.phone2crm.activity;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import androidx.viewpager.widget.ViewPager;

import com.fenvidex.phone2crm.R;
import com.fenvidex.phone2crm.tools.HelpWizardFragmentPage;
import com.fenvidex.phone2crm.tools.HelpWizardSwipeAdapter;
import com.fenvidex.phone2crm.tools.Prefs;
import com.tbuonomo.viewpagerdotsindicator.WormDotsIndicator;

import java.util.ArrayList;
import java.util.List;

public class WizardActivity extends BaseActivity {

    private final static String TAG = "WizardActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if(Build.VERSION.SDK_INT != Build.VERSION_CODES.O) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT); // set PORTRAIT orientation only
        }

        setContentView(R.layout.activity_wizard);

        init();
    }

    private void init() {
        try {
            Prefs.getPrefsPtr().getPrefsBoolByKey("firstOpenWizard", true);

            getSupportActionBar().hide();

            // The list order sets the page index, so the third entry (index 2) is the last page
            // that the scroll listener checks. Each page takes an icon, a title, a body, a button
            // label and that button's visibility.
            final List<HelpWizardFragmentPage> fragmentPages = new ArrayList<>();
            fragmentPages.add(new HelpWizardFragmentPage(R.drawable.ic_track_call,
                    getString(R.string.easily_track_calls_title),
                    getString(R.string.easily_track_calls_body), null, View.GONE));
            fragmentPages.add(new HelpWizardFragmentPage(R.drawable.ic_voice_cm,
                    getString(R.string.create_comments_title),
                    getString(R.string.create_comments_body), null, View.GONE));
            fragmentPages.add(new HelpWizardFragmentPage(R.drawable.ic_crm,
                    getString(R.string.save),
                    getString(R.string.desc_save), getString(R.string.skip), View.VISIBLE));

            HelpWizardSwipeAdapter adapter = new HelpWizardSwipeAdapter(fragmentPages, this);
            ViewPager viewPager = (ViewPager) findViewById(R.id.viewPager);
            viewPager.setAdapter(adapter);

            viewPager.setPadding(0, 0, 0, 0);

            // Add a zoom transformation to the paged views
            viewPager.setPageTransformer(true, new ZoomOutPageTransformer());

            WormDotsIndicator wormDotsIndicator = (WormDotsIndicator) findViewById(R.id.worm_dots_indicator);
            HelpWizardSwipeAdapter wizardAdapter = new HelpWizardSwipeAdapter(fragmentPages, this);
            viewPager.setAdapter(wizardAdapter);

            // On each scroll callback the flag is first cleared if the position is not the last
            // page, then acted on, then set. A flag set in one callback therefore only takes
            // effect in a later one. With three pages, the first callback reporting position 2
            // sets the flag. The next callback that still reports position 2 calls onBackPressed,
            // while any callback reporting 0 or 1 resets the flag.
            viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                // set once the last page is reached; a further scroll there closes the wizard
                boolean swipeClose = false;
                @Override
                public void onPageScrolled(int i, float v, int i1) {
                    android.util.Log.d(TAG, "fragmentPages.size(): " + fragmentPages.size());
                    if (i != fragmentPages.size() - 1) swipeClose = false;
                    if (swipeClose) onBackPressed();
                    if (i == fragmentPages.size() - 1) {
                        swipeClose = true;
                    }
                }

                @Override
                public void onPageSelected(int i) {

                }

                @Override
                public void onPageScrollStateChanged(int i) {

                }
            });

            // Bound after the final adapter is attached so the dots follow the pager that is
            // actually shown.
            wormDotsIndicator.setViewPager(viewPager);

        } catch (Exception e) {
            Log.e(TAG, "onCreate: " + e.getMessage());
        }
    }

    /**
     * Back is routed through closeActivity, so the system Back key also clears the first-run flag
     * and can open the policy screen.
     */
    @Override
    public void onBackPressed() {
        closeActivity();
    }

    /**
     * Public, with a single View parameter: the signature a layout onClick handler needs.
     */
    public void onWizardSkipClick(View view) {
        onBackPressed();
    }

    private void closeActivity() {
        // A default of true means a missing key counts as the first run; writing false here keeps
        // the policy screen from opening on later closes.
        if (Prefs.getPrefsPtr().getPrefsBoolByKey("firstOpenWizard", true)) {
            Prefs.getPrefsPtr().savePrefsByKey("firstOpenWizard", false);
            startActivity(new Intent(WizardActivity.this, PrivacyPolicyActivity.class));
        }
        finish();
    }
}
