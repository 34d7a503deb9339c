/*
 * Base class that reports each screen to analytics. onCreate takes the shared tracker from the
 * application object, names the screen after the concrete subclass and sends one event hit.
 * onStart and onStop report activity start and stop to GoogleAnalytics, and onDestroy and onResume
 * only log with the same class name.
 */
package com.fenvidex.phone2crm.activity;

import android.app.NotificationManager;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.fenvidex.phone2crm.Phone2CrmApplication;
import com.fenvidex.phone2crm.tools.Log;

public class BaseActivity extends AppCompatActivity {

    NotificationManager mNotificationManager;
    private Typeface face = null;

    private static final String LOG_TAG = "BaseActivity";

    public Tracker mTracker;
    /**
     * Holds the runtime subclass's simple name. It is set in onCreate and reused by every
     * lifecycle log, and stays empty before that.
     */
    private String activityClas = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        activityClas = this.getClass().getSimpleName();
        // The cast throws ClassCastException if the running application object is not a
        // Phone2CrmApplication.
        mTracker = ((Phone2CrmApplication) getApplication()).getDefaultTracker();
        // getClass returns the runtime subclass, so an AboutActivity instance is reported as
        // "AboutActivity".
        mTracker.setScreenName(activityClas);
        mTracker.send(new HitBuilders.EventBuilder().setCategory("Action").setAction("Share").build());

        Log.d(LOG_TAG, "onCreate: "+activityClas);

        Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        serviceIntent.setPackage("com.android.vending");

        try {
            int sdkVersion = Build.VERSION.SDK_INT;
        }catch (Exception ex){
            Log.e(LOG_TAG, "startService billing E: "+ex.getMessage());
        }

        face = Typeface.createFromAsset(getAssets(), "fontawesome-webfont.ttf");

    }

    @Override
    protected void onStart() {
        super.onStart();
        try {
            Log.hd(LOG_TAG, "onStart "+ activityClas);
            // A failure in analytics reporting is caught and logged, so it does not break onStart.
            GoogleAnalytics.getInstance(this).reportActivityStart(this);
        }catch (Exception ex){
            Log.e(LOG_TAG, "onStart E: "+ex.getMessage());
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        GoogleAnalytics.getInstance(this).reportActivityStop(this);
        Log.hd(LOG_TAG, "onStop "+ activityClas);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.hd(LOG_TAG, "onDestroy "+ activityClas);
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.hd(LOG_TAG, "onResume "+ activityClas);
    }
}
