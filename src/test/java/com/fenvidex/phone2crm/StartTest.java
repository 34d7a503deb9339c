/*
 * Robolectric tests that drive the app from its launcher entry and check the database a fresh
 * install creates. startApp resolves the launch intent, runs SplashScreen, waits for the screen it
 * starts and returns that intent. Robolectric only records a started activity, so each test builds
 * that screen itself from the intent. The onboarding test steps through the fragments in
 * R.id.frame_container: current settles pending fragment transactions before reading the shown
 * step, and next clicks a button and drains the main looper. The screen the splash picks depends
 * on the "firstOpenApp" preference, which the second test sets first.
 */
package com.fenvidex.phone2crm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.Spinner;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import org.robolectric.RuntimeEnvironment;

import com.fenvidex.phone2crm.activity.MainActivity;
import com.fenvidex.phone2crm.activity.OnboardingActivity;
import com.fenvidex.phone2crm.activity.SplashScreen;
import com.fenvidex.phone2crm.database.DBManager;
import com.fenvidex.phone2crm.fragments.AllowPopupFragment;
import com.fenvidex.phone2crm.fragments.PaywallFragment;
import com.fenvidex.phone2crm.fragments.PermissionsFragment;
import com.fenvidex.phone2crm.fragments.PrivacyPolicyFragment;
import com.fenvidex.phone2crm.fragments.SelectCrmFragment;
import com.fenvidex.phone2crm.fragments.UniquePermissionFragment;
import com.fenvidex.phone2crm.fragments.WizardFragment;
import com.fenvidex.phone2crm.tools.Prefs;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSettings;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/** The app's start, onboarding, and the database a fresh install gets. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    /** Creates the launcher activity as Android does, lets its 3-second splash run out and reports the screen reached. */
    static Intent startApp() throws InterruptedException {
        // The intent comes from the package manager's launcher entry rather than naming
        // SplashScreen, so the assertion below checks the manifest too.
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        assertEquals(SplashScreen.class.getName(), launch.getComponent().getClassName());
        // setup() runs create, start and resume, but the splash opens the next screen on its own
        // thread, so nothing is recorded yet and the loop below polls.
        SplashScreen splash = Robolectric.buildActivity(SplashScreen.class, launch).setup().get();
        Application app = RuntimeEnvironment.getApplication();
        Intent next = null;
        // Polls at most 50 times at 100 ms, about 5 seconds in all, and stops at the first
        // recorded start.
        for (int i = 0; i < 50 && next == null; i++) {
            Thread.sleep(100);
            // getNextStartedActivity takes the intent off the shadow's queue, so the returned
            // intent is the only record of it and a second call would not see it.
            next = shadowOf(app).getNextStartedActivity();
        }
        assertNotNull("the splash screen opened nothing", next);
        // Waits up to 20 × 50 ms = 1 s more, because finishing comes after the start that was just
        // seen.
        for (int i = 0; i < 20 && !splash.isFinishing(); i++)
            Thread.sleep(50); // its thread starts the next screen, then finishes
        assertTrue(splash.isFinishing());
        System.out.println("App start reached: " + next.getComponent().getShortClassName());
        return next;
    }

    /**
     * Fragment commits are asynchronous; idling the main looper first applies them, otherwise this
     * would return the previous step.
     */
    private static Fragment current(FragmentActivity activity) {
        shadowOf(Looper.getMainLooper()).idle();
        return activity.getSupportFragmentManager().findFragmentById(R.id.frame_container);
    }

    /**
     * Idling after the click lets the handler's posted work and the fragment replacement run
     * before the caller asserts.
     */
    private static void next(Activity activity, int buttonId) {
        activity.findViewById(buttonId).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void firstRunWalksOnboardingToMainScreen() throws Exception {
        // With no stored preferences, as on a fresh install, the splash leads to onboarding.
        Intent next = startApp();
        assertEquals(OnboardingActivity.class.getName(), next.getComponent().getClassName());

        OnboardingActivity onboarding = Robolectric.buildActivity(OnboardingActivity.class, next).setup().get();
        assertTrue(current(onboarding) instanceof WizardFragment);
        next(onboarding, R.id.wizard_next_btn);
        assertTrue(current(onboarding) instanceof SelectCrmFragment);

        // no CRM chosen yet: the step stays
        next(onboarding, R.id.select_crm_next_btn);
        assertTrue(current(onboarding) instanceof SelectCrmFragment);
        Spinner spinner = onboarding.findViewById(R.id.crm_spinner);
        // The position is looked up by value in R.array.crm_types_array, so reordering that array
        // does not break the test; a missing entry would give -1.
        int pipedrive = Arrays.asList(onboarding.getResources().getStringArray(R.array.crm_types_array)).indexOf("pipedrive");
        spinner.setSelection(pipedrive);
        // Idling lets the spinner's selection listener run; that listener is what stores
        // "TypeCRM", checked next.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("pipedrive", Prefs.getPrefsPtr().getPrefsByKey("TypeCRM"));
        next(onboarding, R.id.select_crm_next_btn);
        assertTrue(current(onboarding) instanceof PaywallFragment);

        // Skipping the paywall moves on without a purchase.
        next(onboarding, R.id.paywall_skip_btn);
        assertTrue(current(onboarding) instanceof PrivacyPolicyFragment);
        next(onboarding, R.id.policy_next_btn);
        assertTrue("policy not accepted: the step stays", current(onboarding) instanceof PrivacyPolicyFragment);
        ((CheckBox) onboarding.findViewById(R.id.policy_cb)).setChecked(true);
        next(onboarding, R.id.policy_next_btn);
        assertTrue(current(onboarding) instanceof PermissionsFragment);

        // Granting every permission in Constants.PERMISSIONS_REQUIRED lets the permissions step
        // pass.
        shadowOf((Application) RuntimeEnvironment.getApplication()).grantPermissions(
                com.fenvidex.phone2crm.util.Constants.PERMISSIONS_REQUIRED);
        next(onboarding, R.id.permissions_next_btn);
        assertTrue(current(onboarding) instanceof AllowPopupFragment);

        // Overlay drawing reported as allowed, so the popup step ends onboarding instead of
        // staying.
        ShadowSettings.setCanDrawOverlays(true);
        next(onboarding, R.id.allow_popup_next_btn);
        Intent main = shadowOf(onboarding).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        assertTrue(onboarding.isFinishing());
        // The default passed is true, so reading false proves the flag was written, not merely
        // absent.
        assertFalse(Prefs.getPrefsPtr().getPrefsBoolByKey("firstOpenApp", true));
    }

    @Test
    public void laterRunGoesStraightToMainScreen() throws Exception {
        // Stored before the start so the splash skips onboarding.
        Prefs.getPrefsPtr().savePrefsByKey("firstOpenApp", false);
        Intent next = startApp();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        assertNotNull(main.findViewById(R.id.content_frame));
        // the SMS page is offered only while SMS logging is on
        com.google.android.material.navigation.NavigationView nav = main.findViewById(R.id.nav_view);
        // SMS logging is off on a fresh install, so the item is hidden.
        assertFalse(nav.getMenu().findItem(R.id.nav_sms_logs).isVisible());
    }

    @Test
    public void singleStepModeOpensOnlyItsStepAndLeavesOnboardingUndone() {
        // CODE_ONLY_ADD_PERM makes the activity show just the single-permission step instead of
        // the wizard.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), OnboardingActivity.class)
                .putExtra(OnboardingActivity.EXT_CODE, OnboardingActivity.CODE_ONLY_ADD_PERM);
        ActivityController<OnboardingActivity> controller = Robolectric.buildActivity(OnboardingActivity.class, intent).setup();
        OnboardingActivity onboarding = controller.get();
        assertTrue(current(onboarding) instanceof UniquePermissionFragment);
        next(onboarding, R.id.allow_unique_permission_btn);
        // the vendor's permission screen answers; whatever it says, the main screen follows
        Intent vendor = shadowOf(onboarding).getNextStartedActivityForResult().intent;
        shadowOf(onboarding).receiveResult(vendor, Activity.RESULT_CANCELED, null);
        assertEquals(MainActivity.class.getName(), shadowOf(onboarding).getNextStartedActivity().getComponent().getClassName());
        // Still true with a true default: the single step did not mark onboarding as done.
        assertTrue(Prefs.getPrefsPtr().getPrefsBoolByKey("firstOpenApp", true));
    }

    @Test
    public void freshDatabaseHasAllTablesAndTheLoginRow() {
        // Opened through the singleton and closed at the end, so the pair stays balanced.
        SQLiteDatabase db = DBManager.getInstance().openDatabase();
        Set<String> tables = new HashSet<>();
        // sqlite_master lists the schema; try-with-resources closes the cursor before the
        // assertions.
        try (Cursor c = db.rawQuery("select name from sqlite_master where type='table'", null)) {
            while (c.moveToNext())
                tables.add(c.getString(0));
        }
        // containsAll lets extra tables, such as the metadata table Android adds, pass; the
        // message prints the names found.
        assertTrue(tables.toString(), tables.containsAll(Arrays.asList("calls", "log", "crm", "rules", "contacts",
                "records", "voices", "journal", "details", "statyst")));
        // The crm table is seeded with one row per entry of R.array.crm_set_array; the count is
        // compared as a string because getSingleRow returns strings.
        assertEquals(String.valueOf(RuntimeEnvironment.getApplication().getResources()
                .getStringArray(R.array.crm_set_array).length), DBManager.getSingleRow(db, "select count(*) from crm", 1)[0]);
        // A fresh log table holds exactly one row.
        assertEquals("1", DBManager.getSingleRow(db, "select count(*) from log", 1)[0]);
        DBManager.getInstance().closeDatabase();
    }
}
