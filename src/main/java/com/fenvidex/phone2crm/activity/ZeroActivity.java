/*
 * Base activity that locks portrait orientation (except on Android 8.0), logs lifecycle events,
 * and reports one screen view to Google Analytics on each creation. The screen is named after the
 * concrete subclass's simple name. On stop, it also reports the activity stop to Google Analytics.
 */
package com.fenvidex.phone2crm.activity;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.os.Bundle;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.fenvidex.phone2crm.Phone2CrmApplication;
import com.fenvidex.phone2crm.tools.Log;

/**
 * Activity that logs lifecycle methods and reports screen views to the GA Tracker
 */
public class ZeroActivity extends Activity {
    private static final String LOG_TAG = "ZeroActivity";
    public Tracker mTracker; // Google Analytics

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // getClass() returns the runtime subclass, so the log names the actual screen rather than
        // ZeroActivity.
        Log.d(LOG_TAG,String.format("onCreate; class: %s ", getClass().getSimpleName()),5);
        super.onCreate(savedInstanceState);
        if(Build.VERSION.SDK_INT != Build.VERSION_CODES.O) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT); // set PORTRAIT orientation only
        }

        // Get tracker. Google Analytics
        Phone2CrmApplication application = (Phone2CrmApplication) getApplication();
        mTracker = application.getDefaultTracker();
        // The screen name is set on the tracker before the hit is built so the sent screen view
        // carries it.
        mTracker.setScreenName(this.getClass().getSimpleName());
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());
    }

    @Override
    protected void onStop() {
        super.onStop();
        Log.hd(LOG_TAG, "onStop");
        GoogleAnalytics.getInstance(this).reportActivityStop(this); // for GA
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.hd(LOG_TAG,"onResume");
    }
    @Override
    protected void onDestroy() {
        Log.hd(LOG_TAG,"onDestroy");
        super.onDestroy();
    }

}
