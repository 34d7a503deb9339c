/*
 * Shows a full-screen splash with a fading logo, subscribes the device to a Firebase messaging
 * topic, and after a fixed delay on a background thread decides where the user goes next. On a
 * first launch (the "firstOpenApp" flag still true or never set) it opens onboarding and starts
 * the service. Otherwise it marks all tutorials as shown and opens the main screen, starting the
 * service only when a user is logged in. Each creation also resets the "_accept_policy" preference
 * to false.
 */
package com.fenvidex.phone2crm.activity;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import com.google.firebase.messaging.FirebaseMessaging;
import com.fenvidex.phone2crm.CrmData;
import com.fenvidex.phone2crm.GlobalVariables;
import com.fenvidex.phone2crm.R;
import com.fenvidex.phone2crm.services.Phone2CrmService;
import com.fenvidex.phone2crm.tools.Log;
import com.fenvidex.phone2crm.tools.Prefs;

/**
 * Splash screen class
 */
public class SplashScreen extends BaseActivity {

    private static final String LOG_TAG = "SplashScreen";

    /**
     * Delay in milliseconds before leaving the splash: 3000 ms is 3 seconds.
     */
    private final int SPLASH_DISPLAY_LENGTH = 3000;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The portrait lock is skipped only on Android 8.0 (API 26); every other version is
        // locked.
        if(Build.VERSION.SDK_INT != Build.VERSION_CODES.O) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT); // set PORTRAIT orientation only
        }
        // requestWindowFeature must run before setContentView below, because Android rejects
        // window features once content has been added.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE); // no title bar
        Prefs.getPrefsPtr().savePrefsByKey("_accept_policy", false);
        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN); // set full screen
        GlobalVariables.heightScreen = getWindowManager().getDefaultDisplay().getHeight();

	    setContentView(R.layout.splash_screen);

	    setFirebaseSubscribeToTopic();
        StartAnimations();

        // The wait happens on its own thread so the UI thread stays free to play the logo
        // animation; the finally block means the next screen is still launched when the sleep is
        // interrupted.
        Thread splashThread = new Thread() {
            @Override
            public void run() {
                try {
                    sleep(SPLASH_DISPLAY_LENGTH);
                } catch (InterruptedException e) {
                    Log.e(LOG_TAG, "onCreate: " + e.getMessage());
                } finally {
	                launchMainActivity();
                }

            }
        };
        splashThread.start();
    }

	private void setFirebaseSubscribeToTopic() {
		try {
			FirebaseMessaging.getInstance().subscribeToTopic("/topics/release");
		} catch (Exception e) {
			Log.e(LOG_TAG, "onCreate; " + "FirebaseMessaging E - " + e.getMessage());
		}
	}

	/**
	 * Runs on the splash thread, not the UI thread. The splash is finished after the next screen
	 * starts so Back does not return to it; on an exception it only logs and the splash stays
	 * open.
	 */
	private void launchMainActivity() {
        try {
            if (Prefs.getPrefsPtr().getPrefsBoolByKey("firstOpenApp", true)) {
                startActivity(new Intent(SplashScreen.this, OnboardingActivity.class));
                Phone2CrmService.startServiceOrUpdate(this);
            } else {
                turnOffTutorial();
                // Both branches open MainActivity; they differ only in whether the service is
                // started.
                if(!CrmData.isLogged()) {
                    startActivity(new Intent(SplashScreen.this, MainActivity.class));
                } else {
                    startActivity(new Intent(SplashScreen.this, MainActivity.class));
                    Phone2CrmService.startServiceOrUpdate(this);
                }
            }

            SplashScreen.this.finish();
        } catch (Exception e) {
            Log.e(LOG_TAG,"LaunchMainActivity E: " + e.getMessage());
        }
    }

    /**
     * Where turned on tutorial turn off it
     */
    private void turnOffTutorial() {
        // Sets all four tutorial flags to true so a returning user sees none of the tutorials.
        Prefs.saveBoolPrefsByKey(this, "prefstutorialshowedforbilling", true);
        Prefs.saveBoolPrefsByKey(this, "prefstutorialshowedforcreatecall", true);
        Prefs.saveBoolPrefsByKey(this, "prefstutorialshowedforcreatecontact", true);
        Prefs.saveBoolPrefsByKey(this, "prefstutorialshowedforconfig", true);
    }

    private void StartAnimations() {
        Animation anim = AnimationUtils.loadAnimation(this, R.anim.alpha_logo);
        // Rewinds the animation to its start before it is attached to the logo.
        anim.reset();
        ImageView lytSplash = (ImageView) findViewById(R.id.logo);
        lytSplash.clearAnimation();
        lytSplash.startAnimation(anim);
    }

}
