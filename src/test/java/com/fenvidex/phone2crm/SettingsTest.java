/*
 * Robolectric tests for the settings page (ConfigurationFragment) shown inside MainActivity. Each
 * test first seeds preferences and database rows, usually through chooseCrm, and then opens the
 * page from the navigation drawer with openSettings. It then works the page's widgets and checks
 * what lands in Prefs, the database, dialogs, toasts, guides and started activities. The seeding
 * comes before openSettings, so the page is built from that state. Work done on other threads is
 * awaited by idling the main looper in bounded polling loops with short sleeps. The
 * connection-test helpers at the end run ConnectionActivity against CrmStandIn.
 */
package com.fenvidex.phone2crm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.fenvidex.phone2crm.activity.LoginActivity;
import com.fenvidex.phone2crm.activity.MainActivity;
import com.fenvidex.phone2crm.database.DBManager;
import com.fenvidex.phone2crm.fragments.ConfigurationFragment;
import com.fenvidex.phone2crm.structure.CrmLogInfo;
import com.fenvidex.phone2crm.tools.CorporateSets;
import com.fenvidex.phone2crm.tools.Prefs;
import com.fenvidex.phone2crm.tools.ShowDlg;
import com.fenvidex.phone2crm.tools.Utils;
import com.google.android.material.navigation.NavigationView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;

import smartdevelop.ir.eram.showcaseviewlib.GuideView;

/** The settings page, its sign-out and corporate part: reached through the main screen's drawer. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    /**
     * Runs the tasks queued so far on the main looper, so posted fragment transactions, dialog
     * shows and listener callbacks take effect before the next assertion.
     */
    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Starts the app (a later run: onboarding done, tutorials off) and opens the settings page from the drawer. */
    public static MainActivity openSettings() throws Exception {
        // Written before StartTest.startApp, so the start path it returns is a later run's rather
        // than the first-open flow.
        Prefs.getPrefsPtr().savePrefsByKey("firstOpenApp", false);
        // startApp returns the Intent of the screen that would open next; handing it to
        // buildActivity starts MainActivity with that intent's extras.
        Intent next = StartTest.startApp();
        // setup() takes the activity through create, start, resume and visible, so its drawer and
        // views exist for the calls below.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_settings, 0);
        idle();
        assertTrue(page(main) instanceof ConfigurationFragment);
        return main;
    }

    /**
     * Idles first so a pending fragment transaction is committed, then returns whatever fragment
     * fills content_frame, or null if none does.
     */
    static Fragment page(MainActivity main) {
        idle();
        return main.getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    /** Chooses the CRM as the onboarding does, and logs its account in with a user and password. */
    static void chooseCrm(String type, boolean logged) {
        Application app = RuntimeEnvironment.getApplication();
        // The position in crm_types_array is the same index the page's spinner uses, which
        // typeIndex also computes.
        int pos = Arrays.asList(app.getResources().getStringArray(R.array.crm_types_array)).indexOf(type);
        Prefs.saveIntPrefsByKey(app, "crm_position", pos);
        Prefs.getPrefsPtr().savePrefsByKey("TypeCRM", type);
        // updateDB with "log_set" and "save_set" loads the chosen type's sets into the row CrmData
        // reads; the switch test compares these columns with raw resources named after the type,
        // such as log_set_vtiger.
        Utils.updateDB(app, "log_set");
        Utils.updateDB(app, "save_set");
        // When logged, credentials and the logged flag are saved before the page is built, so it
        // opens signed in; the sign-out test expects status "online" and a locked spinner.
        if (logged) {
            CrmLogInfo info = CrmData.getCrmLogInfo();
            info.setCrmUserName("ann");
            info.setCrmPassword("secret");
            info.setLogged(true);
            info.save();
        }
    }

    /**
     * Returns -1 for a type missing from crm_types_array.
     */
    private static int typeIndex(String type) {
        return Arrays.asList(RuntimeEnvironment.getApplication().getResources().getStringArray(R.array.crm_types_array)).indexOf(type);
    }

    /**
     * Idles first because the spinner's selection listener and the ShowDlg fragment transaction
     * are posted; idles again after the click so the button's work runs. buttonId is a view id
     * inside the dialog's own layout.
     */
    private static void clickShowDlg(MainActivity main, int buttonId) {
        idle();
        ShowDlg dlg = (ShowDlg) main.getSupportFragmentManager().findFragmentByTag("ShowDlg");
        assertNotNull("no confirmation shown", dlg);
        dlg.getDialog().findViewById(buttonId).performClick();
        idle();
    }

    /**
     * getSingleRow reads one column of the single result row; the count comes back as text and is
     * parsed. closeDatabase pairs the openDatabase call on the line itself.
     */
    private static long count(String table) {
        String n = DBManager.getSingleRow(DBManager.getInstance().openDatabase(), "select count(*) from " + table, 1)[0];
        DBManager.getInstance().closeDatabase();
        return Long.parseLong(n);
    }

    /**
     * which is DialogInterface.BUTTON_POSITIVE or BUTTON_NEGATIVE; the latest dialog must be an
     * appcompat AlertDialog, so the recording test's platform dialog is clicked without this
     * helper.
     */
    private static void clickDialogButton(int which) {
        ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(which).performClick();
        idle();
    }

    @Test
    public void pickingAnotherCrmAsksClearsOldDataLoadsNewSetsAndOpensLogin() throws Exception {
        // Not logged in, so the spinner stays enabled and a new selection asks for confirmation.
        chooseCrm("pipedrive", false);
        android.database.sqlite.SQLiteDatabase db = DBManager.getInstance().openDatabase();
        // One contact and one recording row are seeded so the clearing can be seen as the counts
        // going from 1 to 0.
        db.execSQL("insert into contacts (phone, crm_id, name) values ('15555550100', '7', 'Ann')");
        db.execSQL("insert into records (history_id, path) values (1, '/x.mp4')");
        DBManager.getInstance().closeDatabase();
        MainActivity main = openSettings();
        Spinner spinner = main.findViewById(R.id.crmSpinner);
        assertTrue(spinner.isEnabled());

        // "no" restores the choice and changes nothing
        spinner.setSelection(typeIndex("sugarcrm"));
        // Setting the selection fires the spinner's listener, which shows ShowDlg; the negative
        // button must put the spinner back to pipedrive and leave type and data alone.
        clickShowDlg(main, R.id.negativeBtnCaption);
        assertEquals(typeIndex("pipedrive"), spinner.getSelectedItemPosition());
        assertEquals("pipedrive", Prefs.getPrefsPtr().getPrefsByKey("TypeCRM"));
        assertEquals(1, count("contacts"));

        // yes: old data cleared on a worker, the new CRM's sets loaded and its login opened
        spinner.setSelection(typeIndex("vtiger"));
        clickShowDlg(main, R.id.positiveBtnCaption);
        Intent login = null;
        // Polls up to 50 times with 50 ms sleeps, about 2.5 s: the clearing runs off the main
        // thread and the login start is posted back to the looper. getNextStartedActivity consumes
        // the intent it returns, so the loop ends on the first one.
        for (int i = 0; i < 50 && login == null; i++) {
            Thread.sleep(50);
            idle();
            login = shadowOf(main).getNextStartedActivity();
        }
        assertNotNull("the login did not open", login);
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        assertEquals("vtiger", Prefs.getPrefsPtr().getPrefsByKey("TypeCRM"));
        // crm_position follows the new choice as the spinner index.
        assertEquals(typeIndex("vtiger"), Prefs.getIntPrefsByKey(main, "crm_position", -1));
        assertEquals(0, count("contacts"));
        assertEquals(0, count("records"));
        // The log info row now holds the new type and the contents of its raw resources, which
        // shows the sets were reloaded and not just renamed.
        CrmLogInfo info = CrmData.getCrmLogInfo();
        assertEquals("vtiger", info.type);
        assertEquals(Utils.getDataFromRawResource(main, R.raw.log_set_vtiger), info.log_set);
        assertEquals(Utils.getDataFromRawResource(main, R.raw.save_set_vtiger), info.save_set);
    }

    @Test
    public void aConfirmationOpenWhenTheScreenIsRecreatedIsNotShownEmpty() throws Exception {
        chooseCrm("pipedrive", false);
        MainActivity main = openSettings();
        ((Spinner) main.findViewById(R.id.crmSpinner)).setSelection(typeIndex("sugarcrm"));
        idle();
        // Recreates the activity while the confirmation is pending. The loop checks that every
        // dialog still showing has the change_crm_dlg title, so a dialog restored with no content
        // fails the test.
        main.recreate();
        idle();
        // the page asks again; no confirmation is left without its texts, buttons and actions
        for (Dialog shown : ShadowDialog.getShownDialogs())
            if (shown.isShowing())
                assertEquals(main.getString(R.string.change_crm_dlg), ((TextView) shown.findViewById(R.id.txt_title)).getText().toString());
        // No answer was given, so the stored type is unchanged.
        assertEquals("pipedrive", Prefs.getPrefsPtr().getPrefsByKey("TypeCRM"));
    }

    @Test
    public void signOutAsksThenClearsCredentialsAndRebuildsThePageLoggedOut() throws Exception {
        chooseCrm("vtiger", true);
        MainActivity main = openSettings();
        // while logged in the CRM choice is locked
        assertFalse(main.findViewById(R.id.crmSpinner).isEnabled());
        assertEquals("online", ((TextView) main.findViewById(R.id.loginStatus)).getText().toString());
        Button logOut = main.findViewById(R.id.log_out_button);
        assertEquals(View.VISIBLE, logOut.getVisibility());

        logOut.performClick();
        // Declining keeps the account signed in.
        clickDialogButton(DialogInterface.BUTTON_NEGATIVE);
        assertTrue(CrmData.isLogged());

        // The old fragment is kept so that identity can be compared after the sign-out.
        Fragment before = page(main);
        logOut.performClick();
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        assertFalse(CrmData.isLogged());
        // The password is cleared to an empty string, not to null.
        assertEquals("", CrmData.getCrmPassword());
        Fragment after = page(main);
        assertTrue(after instanceof ConfigurationFragment);
        // Reference inequality proves a new ConfigurationFragment instance replaced the old one,
        // not that the old one was refreshed in place.
        assertTrue("the page was not rebuilt", after != before);
        // Logged out, the page swaps the sign-out button for the sign-in one, reports "offline"
        // and unlocks the CRM choice.
        assertEquals(View.GONE, main.findViewById(R.id.log_out_button).getVisibility());
        assertEquals(View.VISIBLE, main.findViewById(R.id.open_new_activity_button).getVisibility());
        assertEquals("offline", ((TextView) main.findViewById(R.id.loginStatus)).getText().toString());
        assertTrue(main.findViewById(R.id.crmSpinner).isEnabled());
    }

    @Test
    public void settingsAreSavedAndTheSmsPageFollowsSmsLogging() throws Exception {
        // sugarcrm rather than bpm, so the bpm-only rows are expected to be hidden at the end.
        chooseCrm("sugarcrm", false);
        MainActivity main = openSettings();

        ((RadioButton) main.findViewById(R.id.save_to_sd)).setChecked(true);
        // Choosing SD stores false; the corporate test shows the reverse, with main memory kept
        // and getSaveFolder true.
        assertFalse(Prefs.getPrefsPtr().getSaveFolder());
        ((CheckBox) main.findViewById(R.id.cbDeleteAfterUpload)).setChecked(false);
        assertFalse(Prefs.getPrefsPtr().getDeleteAfterUpload());
        ((CheckBox) main.findViewById(R.id.globalRuleCBox)).setChecked(true);
        assertTrue(Prefs.getPrefsPtr().getPrefsBoolByKey("GlobalRule", false));

        // the rule is stored as the choice's index; only "save automatically" offers the entity
        int[] rules = {R.id.never_ask, R.id.always_ask, R.id.dont_save, R.id.save_automatically};
        // The array's order is the stored index: never_ask 0, always_ask 1, dont_save 2,
        // save_automatically 3. The corporate test's "rule":"1" therefore keeps always_ask.
        for (int i = 0; i < rules.length; i++) {
            ((RadioButton) main.findViewById(rules[i])).setChecked(true);
            assertEquals(i, Prefs.getPrefsPtr().getPrefsIntByKey("rule"));
            // Only i == 3, save automatically, shows the entity choice; the other three hide it
            // with GONE.
            assertEquals(i == 3 ? View.VISIBLE : View.GONE, main.findViewById(R.id.auto_entity).getVisibility());
        }
        // The loop ends on save_automatically, so the entity radios are visible here.
        assertEquals(View.VISIBLE, main.findViewById(R.id.account_rb).getVisibility());
        ((RadioButton) main.findViewById(R.id.account_rb)).setChecked(true);
        // The entity is stored as a number: account 2, contact 1.
        assertEquals(2, Prefs.getPrefsPtr().getPrefsIntByKey("accountKey"));
        ((RadioButton) main.findViewById(R.id.contact_rb)).setChecked(true);
        assertEquals(1, Prefs.getPrefsPtr().getPrefsIntByKey("accountKey"));

        NavigationView nav = main.findViewById(R.id.nav_view);
        ((CheckBox) main.findViewById(R.id.getSMS)).setChecked(true);
        assertTrue(Prefs.getPrefsPtr().getPrefsBoolByKey("logSMS", false));
        // The drawer's SMS item follows the checkbox at once, without reopening the page.
        assertTrue(nav.getMenu().findItem(R.id.nav_sms_logs).isVisible());
        ((CheckBox) main.findViewById(R.id.getSMS)).setChecked(false);
        assertFalse(nav.getMenu().findItem(R.id.nav_sms_logs).isVisible());

        // an info row shows its dialog
        main.findViewById(R.id.const_info_rules).performClick();
        // Any dialog showing is enough; its content is not checked.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        // my phone number and save-as belong to bpm only
        assertEquals(View.GONE, main.findViewById(R.id.myPhoneLinear).getVisibility());
        // Both bpm-only rows are GONE for sugarcrm.
        assertEquals(View.GONE, main.findViewById(R.id.mainSaveAsLinear).getVisibility());
    }

    @Test
    public void bpmShowsMyPhoneAndSaveAs() throws Exception {
        chooseCrm("bpm", false);
        MainActivity main = openSettings();
        assertEquals(View.VISIBLE, main.findViewById(R.id.myPhoneLinear).getVisibility());
        ((EditText) main.findViewById(R.id.etMyPhone)).setText("15555550123");
        // Typing is saved as it happens, under the key myphonnmbr, with no save button.
        assertEquals("15555550123", Prefs.getPrefsPtr().getPrefsByKey("myphonnmbr"));
        // Activity is the preselected save-as choice for bpm.
        assertTrue(((RadioButton) main.findViewById(R.id.rb_save_as_activity)).isChecked());
        ((RadioButton) main.findViewById(R.id.rb_save_as_task)).setChecked(true);
        // The choice is stored as the tag_call_task string, not as an index.
        assertEquals(main.getString(R.string.tag_call_task), Prefs.getPrefsPtr().getPrefsByKey("savecalltype"));
    }

    @Test
    public void recordCallsAsksLegalConfirmOnceThenTheMicrophoneAndDenialUnticks() throws Exception {
        // No CRM is chosen first; only the recording preferences and the permission flow are
        // checked.
        MainActivity main = openSettings();
        CheckBox record = main.findViewById(R.id.chkRecordCall);
        ConfigurationFragment settings = (ConfigurationFragment) page(main);

        // Ticking shows the legal confirmation first, a platform AlertDialog, hence the
        // android.app cast below.
        record.setChecked(true);
        android.app.AlertDialog legal = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
        legal.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(Prefs.getBoolPrefsByKey(main, "prefsisconfirmrecording", false));
        // Confirming stores the confirmation flag, but recording stays off until the microphone
        // permission is granted.
        assertFalse("nothing stored before the permission", Prefs.getBoolPrefsByKey(main, "prefsisrecordcall", false));
        // ShadowActivity records the permission request; its first entry must be RECORD_AUDIO.
        String[] asked = shadowOf(main).getLastRequestedPermission().requestedPermissions;
        assertEquals(Manifest.permission.RECORD_AUDIO, asked[0]);

        // denied: the box is unticked with a toast
        settings.onRequestPermissionsResult(5570, asked, new int[]{-1});
        assertFalse(record.isChecked());
        assertFalse(Prefs.getBoolPrefsByKey(main, "prefsisrecordcall", false));

        // the second time no legal dialog: granted, recording is on
        shadowOf((Application) RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // The latest dialog is remembered so the identity check below proves no new dialog
        // appeared.
        android.app.Dialog shown = ShadowDialog.getLatestDialog();
        record.setChecked(true);
        assertTrue(ShadowDialog.getLatestDialog() == shown);
        // The permission is already granted at app level, so ticking stores the flag directly
        // without a new request.
        assertTrue(Prefs.getBoolPrefsByKey(main, "prefsisrecordcall", false));
    }

    @Test
    public void clearRecordsAsksDeletesTheRecordingsAndShowsTheNewSize() throws Exception {
        MainActivity main = openSettings();
        // The recordings folder the page measures and clears: RecordedCalls under
        // FileHelper.getFilePath().
        File dir = new File(FileHelper.getFilePath(), "RecordedCalls");
        dir.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(dir, "call_1.mp4"))) {
            out.write(new byte[4096]);
        }
        ((RadioButton) main.findViewById(R.id.save_to_main_memory)).setChecked(false);
        ((RadioButton) main.findViewById(R.id.save_to_main_memory)).setChecked(true);
        // The main-memory radio was unticked then ticked above, so its listener fires even if it
        // was already chosen and recomputes this label after the file was written.
        TextView size = main.findViewById(R.id.audiosize);
        // 4096 bytes divided by 1024 gives 4, which the label shows between spaces.
        assertTrue(size.getText().toString(), size.getText().toString().contains(" 4 "));

        main.findViewById(R.id.clear_button).performClick();
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        // Clearing deletes the files but keeps the folder itself.
        assertEquals(0, dir.listFiles().length);
        assertTrue(size.getText().toString(), size.getText().toString().contains(" 0 "));
    }

    @Test
    public void tutorialShowsOnceAndStepsOnDismiss() throws Exception {
        MainActivity main = openSettings();
        // Resets the shown flag and reopens the page so the guide chain starts again.
        Prefs.saveBoolPrefsByKey(main, "prefstutorialshowedforconfig", false);
        ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_settings, 0);
        // idleFor advances the looper clock by 200 ms, so work posted with a delay also runs, not
        // only work due now.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(200));
        GuideView first = guide(main);
        assertEquals(main.getString(R.string.crm), first.getTitle());
        // The flag is set as soon as the first step shows, not at the end of the chain.
        assertTrue(Prefs.getBoolPrefsByKey(main, "prefstutorialshowedforconfig", false));
        // Dismissing a step adds the next GuideView to the window's decor view.
        first.dismiss();
        GuideView second = guide(main);
        assertEquals(main.getString(R.string.login), second.getTitle());
        second.dismiss();

        // the chain goes on to the last step, then ends
        String[] rest = {main.getString(R.string.rules), main.getString(R.string.my_subscription),
                main.getString(R.string.how_to_save_calls_into_crm), main.getString(R.string.voise_note_settings),
                main.getString(R.string.test_connection)};
        // Seven steps in all: crm, login, then these five in order.
        for (String title : rest) {
            GuideView step = guide(main);
            assertEquals(title, step.getTitle());
            step.dismiss();
        }
        // shown once: the page opened again has no guide
        ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_settings, 0);
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(200));
        // The flag is still set, so reopening the page adds no guide.
        assertNull(guide(main));
    }

    /**
     * Scans the decor view's children from last to first, so the most recently added GuideView is
     * returned, or null when none is attached.
     */
    private static GuideView guide(MainActivity main) {
        android.view.ViewGroup decor = (android.view.ViewGroup) main.getWindow().getDecorView();
        for (int i = decor.getChildCount() - 1; i >= 0; i--)
            if (decor.getChildAt(i) instanceof GuideView)
                return (GuideView) decor.getChildAt(i);
        return null;
    }

    @Test
    public void changesTheCorporateConfigurationForbidsAreRevertedWithItsMessage() throws Exception {
        chooseCrm("sugarcrm", false);
        // Corporate values as strings: rule 1 (always ask), SD saving off, deletion after upload
        // on, recording off, save_to 2.
        CorporateSets.setAllSetting(new JSONObject("{\"rule\":\"1\",\"ignore_personal\":\"false\",\"file_save_sd\":\"false\","
                + "\"file_delete_after\":\"true\",\"save_record\":\"false\",\"save_to\":\"2\"}"));
        MainActivity main = openSettings();

        ((RadioButton) main.findViewById(R.id.dont_save)).setChecked(true);
        // The forbidden choice is reverted to always_ask, with the corporate_set_locked toast, and
        // rule keeps index 1.
        assertTrue(((RadioButton) main.findViewById(R.id.always_ask)).isChecked());
        assertEquals(main.getString(R.string.corporate_set_locked), ShadowToast.getTextOfLatestToast());
        assertEquals(1, Prefs.getPrefsPtr().getPrefsIntByKey("rule"));

        ((CheckBox) main.findViewById(R.id.globalRuleCBox)).setChecked(true);
        // Ticking the global rule box is undone at once.
        assertFalse(((CheckBox) main.findViewById(R.id.globalRuleCBox)).isChecked());
        ((RadioButton) main.findViewById(R.id.save_to_sd)).setChecked(true);
        // file_save_sd false keeps main memory selected, and getSaveFolder stays true.
        assertTrue(((RadioButton) main.findViewById(R.id.save_to_main_memory)).isChecked());
        assertTrue(Prefs.getPrefsPtr().getSaveFolder());
        ((CheckBox) main.findViewById(R.id.cbDeleteAfterUpload)).setChecked(false);
        // file_delete_after true keeps the box ticked; save_record false keeps recording unticked.
        assertTrue(((CheckBox) main.findViewById(R.id.cbDeleteAfterUpload)).isChecked());
        ((CheckBox) main.findViewById(R.id.chkRecordCall)).setChecked(true);
        assertFalse(((CheckBox) main.findViewById(R.id.chkRecordCall)).isChecked());
    }

    /** Opens the connection test from the settings page's button. */
    private static com.fenvidex.phone2crm.activity.ConnectionActivity openConnectionTest(MainActivity main) {
        main.findViewById(R.id.testconnection_button).performClick();
        // The button starts ConnectionActivity; its intent is rebuilt into a live activity with
        // the same extras.
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(com.fenvidex.phone2crm.activity.ConnectionActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(com.fenvidex.phone2crm.activity.ConnectionActivity.class, intent).setup().get();
    }

    /** Runs the connection test (opened from the settings page) until its button says "done". */
    private static com.fenvidex.phone2crm.activity.ConnectionActivity runConnectionTest(MainActivity main) throws Exception {
        com.fenvidex.phone2crm.activity.ConnectionActivity test = openConnectionTest(main);
        Button button = test.findViewById(R.id.button_test);
        button.performClick();
        // Polls up to 100 times with 50 ms sleeps, about 5 s, until the button reads done; the
        // checks run on other threads and post back to the looper.
        for (int i = 0; i < 100 && !button.getText().toString().equals(test.getString(R.string.done)); i++) {
            Thread.sleep(50);
            idle();
        }
        assertEquals(test.getString(R.string.done), button.getText().toString());
        assertEquals(View.GONE, test.findViewById(R.id.progress_bar).getVisibility());
        // Play services are missing here: the Drive check reports it
        android.view.ViewGroup driveRows = test.findViewById(R.id.llGDriveData);
        // Exactly one Drive row, whose text contains con_acquireGS.
        assertEquals(1, driveRows.getChildCount());
        assertTrue(((TextView) driveRows.getChildAt(0)).getText().toString().contains(test.getString(R.string.con_acquireGS)));
        return test;
    }

    /**
     * Joins each CRM row's text with newlines and trims the last one; a child that is not a
     * TextView throws ClassCastException.
     */
    private static String crmRows(com.fenvidex.phone2crm.activity.ConnectionActivity test) {
        android.view.ViewGroup rows = test.findViewById(R.id.llCrmData);
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < rows.getChildCount(); i++)
            text.append(((TextView) rows.getChildAt(i)).getText()).append('\n');
        return text.toString().trim();
    }

    @Test
    public void connectionTestReportsTheCrmAndDriveRowsAndEndsDone() throws Exception {
        // Pipedrive signed in as its OAuth sign-in leaves it; its stand-in knows the token
        standin.CrmStandIn.start();
        // reset empties the CRM accounts before "at-test" is registered as pipedrive's access
        // secret, the same value saved as the app's token below.
        standin.CrmStandIn.reset();
        standin.CrmStandIn.crm("pipedrive").secrets.put("access", "at-test");
        chooseCrm("pipedrive", false);
        CrmData.saveCrmAccountInfo("", "", "at-test", "", "rt-test", true);
        // Marked logged after saving the account info, as a finished OAuth sign-in would leave it.
        CrmData.setLogged(true);
        MainActivity main = openSettings();

        android.net.ConnectivityManager cm = (android.net.ConnectivityManager) main.getSystemService(android.content.Context.CONNECTIVITY_SERVICE);
        // The current network info is kept so it can be restored after the offline check.
        android.net.NetworkInfo online = cm.getActiveNetworkInfo();
        shadowOf(cm).setActiveNetworkInfo(null);
        com.fenvidex.phone2crm.activity.ConnectionActivity test = openConnectionTest(main);
        test.findViewById(R.id.button_test).performClick();
        idle();
        // With no active network the test stops at the no-internet dialog before any check runs.
        assertTrue("offline: the no-internet dialog", ShadowDialog.getLatestDialog().isShowing());
        shadowOf(cm).setActiveNetworkInfo(online);

        // the CRM out of reach: the error row and the sign-in button
        standin.CrmStandIn.stop();
        // The finally block restarts CrmStandIn even if the run fails, so the next step finds it
        // running.
        try {
            test = runConnectionTest(main);
        } finally {
            standin.CrmStandIn.start();
        }
        // Unreachable CRM: one row in the form connected - error(need account).
        assertEquals(test.getString(R.string.con_connected) + " - " + test.getString(R.string.con_error) + "(" + test.getString(R.string.con_need_acc) + ")",
                crmRows(test));
        assertEquals(View.VISIBLE, test.findViewById(R.id.btnAuthCrm).getVisibility());

        // the CRM answers the stored token: the success row
        test = runConnectionTest(main);
        // Once CRM is reachable and holds the stored token, the row reads connected - success, the
        // sign-in button hides and the account stays logged in.
        assertEquals(test.getString(R.string.con_connected) + " - " + test.getString(R.string.con_success), crmRows(test));
        assertEquals(View.GONE, test.findViewById(R.id.btnAuthCrm).getVisibility());
        assertTrue(CrmData.isLogged());
    }
}
