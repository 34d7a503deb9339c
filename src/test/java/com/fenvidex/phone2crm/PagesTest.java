/*
 * Drives the app's other pages under Robolectric. Each test starts MainActivity past the first-run
 * flow, opens a page from the drawer or the options menu, acts on its views, and checks the effect
 * through started intents, toasts, dialogs and rows in the database. openPage and follow let a
 * test walk a chain of screens, each built from the intent the previous one started. The
 * started-intent queue is consumed one entry at a time, so every start a click causes must be
 * taken in order before the next check. Contacts stands in for the phone book during the contact
 * pick.
 */
package com.fenvidex.phone2crm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.fenvidex.phone2crm.activity.AboutActivity;
import com.fenvidex.phone2crm.activity.ChooseCrmActivity;
import com.fenvidex.phone2crm.activity.MainActivity;
import com.fenvidex.phone2crm.activity.PermissionActivity;
import com.fenvidex.phone2crm.activity.PrivacyPolicyActivity;
import com.fenvidex.phone2crm.activity.WizardActivity;
import com.fenvidex.phone2crm.database.DBManager;
import com.fenvidex.phone2crm.fragments.AddRuleFragment;
import com.fenvidex.phone2crm.fragments.PermissionsFragment;
import com.fenvidex.phone2crm.fragments.PrivacyPolicyFragment;
import com.fenvidex.phone2crm.fragments.RulesFragment;
import com.fenvidex.phone2crm.tools.Log;
import com.fenvidex.phone2crm.tools.Prefs;
import com.fenvidex.phone2crm.tools.QueryOnlyProvider;
import com.google.android.material.navigation.NavigationView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Arrays;
import java.util.zip.ZipFile;

/** Rules, support, about, the help wizard and the drawer's permissions and privacy pages, each from the app's start. */
@RunWith(RobolectricTestRunner.class)
public class PagesTest {

    private static void idle() {
        // Runs everything queued on the main looper, so fragment transactions, posted clicks and
        // toasts are done before the next assert.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A later run: the app starts on the main screen. */
    private static MainActivity startMain() throws InterruptedException {
        Prefs.getPrefsPtr().savePrefsByKey("firstOpenApp", false);
        return Robolectric.buildActivity(MainActivity.class, StartTest.startApp()).setup().get();
    }

    private static Fragment openPage(MainActivity main, int navId) {
        NavigationView nav = main.findViewById(R.id.nav_view);
        // Selects the drawer item as if tapped; the idle commits the page's fragment transaction
        // so content_frame holds the new page.
        nav.getMenu().performIdentifierAction(navId, 0);
        idle();
        return main.getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    private static Intent nextStarted(Activity activity) {
        // Started intents queue up in the shadow and each call takes the oldest, so every click
        // that starts something must be matched by one call, in order.
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertNotNull("nothing was started", next);
        return next;
    }

    private static <T extends Activity> T follow(Activity from, Class<T> expected) {
        Intent next = nextStarted(from);
        assertEquals(expected.getName(), next.getComponent().getClassName());
        // Builds the target activity from the intent that was actually started, so it sees the
        // same extras, and runs it through to resumed.
        return Robolectric.buildActivity(expected, next).setup().get();
    }

    private static String toast() {
        idle();
        // Only the latest toast is kept, so this reads the one shown by the last action.
        return ShadowToast.getTextOfLatestToast();
    }

    // ---------------------------------------------------------------- rules

    /** The phone book the contact pick reads: one contact with one number. */
    public static class Contacts extends QueryOnlyProvider {
        /**
         * The pick makes two lookups. The phone numbers URI gets a single number, and only when
         * the selection arguments include "7". Any other URI gets the contact row with id 7 and a
         * display name.
         */
        @Override public Cursor query(Uri uri, String[] projection, String sel, String[] args, String order) {
            if (uri.toString().startsWith(ContactsContract.CommonDataKinds.Phone.CONTENT_URI.toString())) {
                MatrixCursor c = new MatrixCursor(new String[]{ContactsContract.CommonDataKinds.Phone.NUMBER});
                // Matching on the arguments ties the number to contact 7, the id that the test's
                // pick result ends with.
                if (Arrays.asList(args).contains("7")) c.addRow(new Object[]{"+1 555 0177"});
                return c;
            }
            MatrixCursor c = new MatrixCursor(new String[]{ContactsContract.Contacts._ID, ContactsContract.Contacts.DISPLAY_NAME});
            c.addRow(new Object[]{7, "Ann Lee"});
            return c;
        }
    }

    private static View openAddRule(MainActivity main, Fragment rules) {
        // The floating button shows AddRuleFragment, which is then found by its class name used as
        // its tag.
        rules.getView().findViewById(R.id.fab).performClick();
        idle();
        AddRuleFragment add = (AddRuleFragment) main.getSupportFragmentManager().findFragmentByTag(AddRuleFragment.class.getName());
        assertNotNull("the add-rule dialog did not open", add);
        return add.getView();
    }

    private static String rowText(Fragment rules, int row, int viewId) {
        ListView list = rules.getView().findViewById(R.id.listView);
        // Row views are built fresh from the adapter, so the text reflects the list's current
        // contents.
        return ((TextView) list.getAdapter().getView(row, null, list).findViewById(viewId)).getText().toString();
    }

    @Test
    public void rulesAreAddedChangedAndDeleted() throws Exception {
        MainActivity main = startMain();
        Fragment rules = openPage(main, R.id.nav_rules);
        assertTrue(rules instanceof RulesFragment);
        ListView list = rules.getView().findViewById(R.id.listView);
        // The hint shows while there are no rules and hides once the first one is added.
        assertEquals(View.VISIBLE, rules.getView().findViewById(R.id.tvRulesInfo).getVisibility());

        // a typed number with "don't save"
        View add = openAddRule(main, rules);
        ((EditText) add.findViewById(R.id.phone_number)).setText("+1 555 0100");
        ((Spinner) add.findViewById(R.id.rules_spinner)).setSelection(2);
        // With spinner position 2 chosen, the saved rule reads as dont_save in the list.
        add.findViewById(R.id.save_rule).performClick();
        idle();
        assertEquals(1, list.getAdapter().getCount());
        assertEquals(main.getString(R.string.dont_save), rowText(rules, 0, R.id.tvRule));
        assertEquals(View.GONE, rules.getView().findViewById(R.id.tvRulesInfo).getVisibility());

        // a picked contact: its name and number are saved together
        Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
        // The Contacts provider registered just above answers the pick's lookups, and
        // READ_CONTACTS lets the page query it.
        shadowOf((Application) RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);
        add = openAddRule(main, rules);
        add.findViewById(R.id.address_icon).performClick();
        // The address icon starts an ACTION_PICK for a result. receiveResult returns contact 7's
        // URI as if the user had chosen it, and the page fills the phone field from the provider.
        Intent pick = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        shadowOf(main).receiveResult(pick, Activity.RESULT_OK,
                new Intent().setData(Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, "7")));
        assertEquals("+1 555 0177", ((EditText) add.findViewById(R.id.phone_number)).getText().toString());
        // Saved with the spinner left alone, this rule shows never_ask in its row.
        add.findViewById(R.id.save_rule).performClick();
        idle();
        assertEquals(2, list.getAdapter().getCount());
        // sorted by name: "+1 555 0100", "Ann Lee"
        assertEquals("Ann Lee \n+1 555 0177", rowText(rules, 1, R.id.tvName));
        assertEquals(main.getString(R.string.never_ask), rowText(rules, 1, R.id.tvRule));

        // tapping a rule changes it
        list.getAdapter().getView(0, null, list).findViewById(R.id.tvRule).performClick();
        // Tapping the rule text opens a list dialog; item 2 sets always_ask, which is stored as
        // rule_id 1.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
        idle();
        assertEquals(main.getString(R.string.always_ask), rowText(rules, 0, R.id.tvRule));
        // The rule is looked up by optimize_numb: the typed "+1 555 0100" reduced to its digits,
        // 15550100.
        assertEquals("1", DBManager.getSingleRow(null, "select rule_id from rules where optimize_numb='15550100'", 1)[0]);

        // the bin deletes after asking
        list.getAdapter().getView(1, null, list).findViewById(R.id.dropRule).performClick();
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        // The bin deletes only after the confirm dialog's positive button. Row 1, the contact
        // rule, goes, and the typed number remains.
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("+1 555 0100", rowText(rules, 0, R.id.tvName));

        // a rule saved elsewhere (the after-call dialog) shows on a pull to refresh
        DBManager.changeTableRules(null, -1, "+1 555 0199", "Bo", "", 1, 1, true);
        ((RulesFragment) rules).onRefresh();
        // onRefresh rereads the rules table, picking up the rule that changeTableRules wrote
        // directly.
        assertEquals(2, list.getAdapter().getCount());
    }

    @Test
    public void aRuleNeedsANumberAndOnlyOneRulePerNumber() throws Exception {
        MainActivity main = startMain();
        Fragment rules = openPage(main, R.id.nav_rules);
        // A rule for +1 555 0100 is written straight to the table before the dialog opens.
        DBManager.changeTableRules(null, -1, "+1 555 0100", "", "", 1, 0, true);

        View add = openAddRule(main, rules);
        add.findViewById(R.id.save_rule).performClick();
        // Saving with an empty number field is refused with a toast.
        assertEquals("Please type number, or select contact", toast());
        // the same number in another form
        ((EditText) add.findViewById(R.id.phone_number)).setText("15550100");
        add.findViewById(R.id.save_rule).performClick();
        // 15550100 has the same digits as the stored number, so it counts as a duplicate.
        assertEquals("This number actually have a rule", toast());
        assertNotNull("a refused rule leaves the dialog open",
                main.getSupportFragmentManager().findFragmentByTag(AddRuleFragment.class.getName()));
        // Neither refused save wrote a row.
        assertEquals("1", DBManager.getSingleRow(null, "select count(*) from rules", 1)[0]);
    }

    // ---------------------------------------------------------------- support

    @Test
    public void supportRequestMailsTheDescriptionAndTheZippedLogs() throws Exception {
        MainActivity main = startMain();
        Fragment support = openPage(main, R.id.nav_support);
        // Writes a log line so there is a log file to put in the archive.
        Log.hd("PagesTest", "a line for the support logs");
        support.getView().findViewById(R.id.support_request_btn).performClick();
        android.app.Dialog dlg = ShadowDialog.getLatestDialog();
        assertTrue(dlg.isShowing());

        dlg.findViewById(R.id.btn_ok).performClick();
        // An empty description is rejected before anything is started.
        assertEquals(main.getString(R.string.empty_descr), toast());
        assertTrue("an empty description is refused", dlg.isShowing());
        assertNull(shadowOf(main).getNextStartedActivity());

        ((EditText) dlg.findViewById(R.id.edtDesc)).setText("Calls are not saved");
        assertTrue("logs go along by default", ((CheckBox) dlg.findViewById(R.id.chkBoxLog)).isChecked());
        dlg.findViewById(R.id.btn_ok).performClick();
        assertFalse(dlg.isShowing());
        // The started intent is a wrapper whose EXTRA_INTENT holds the mail itself, as a chooser
        // does.
        Intent mail = nextStarted(main).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals("support@company.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).startsWith("Calls are not saved"));
        // The archive goes along as a content URI ending in logs.zip. The file of that name in the
        // log directory holds entries whose names begin with log_.
        Uri logs = mail.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content", logs.getScheme());
        assertEquals("logs.zip", logs.getLastPathSegment());
        try (ZipFile zip = new ZipFile(new File(Log.getLogDir(), "logs.zip"))) {
            assertTrue(zip.entries().nextElement().getName().startsWith("log_"));
        }

        // without the box, no logs
        support.getView().findViewById(R.id.support_request_btn).performClick();
        dlg = ShadowDialog.getLatestDialog();
        ((CheckBox) dlg.findViewById(R.id.chkBoxLog)).setChecked(false);
        ((EditText) dlg.findViewById(R.id.edtDesc)).setText("Another one");
        dlg.findViewById(R.id.btn_ok).performClick();
        mail = nextStarted(main).getParcelableExtra(Intent.EXTRA_INTENT);
        // With the box cleared, the mail goes without an attachment.
        assertNull(mail.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    // ---------------------------------------------------------------- about

    @Test
    public void aboutShowsTheVersionAndOpensStoreLinksAndMail() throws Exception {
        MainActivity main = startMain();
        // The about item of the options menu starts AboutActivity, which follow then builds.
        shadowOf(main).clickMenuItem(R.id.action_about);
        AboutActivity about = follow(main, AboutActivity.class);
        // The version label ends with the app's version name.
        assertTrue(((TextView) about.findViewById(R.id.versionLabel)).getText().toString().endsWith("2.3.159"));

        about.findViewById(R.id.rateButton).performClick();
        // Each link button starts an intent whose data string is its target; the buttons are
        // checked one by one.
        assertEquals("market://details?id=com.fenvidex.phone2crm", nextStarted(about).getDataString());
        about.findViewById(R.id.fb_btn).performClick();
        assertEquals("https://www.facebook.com/exampleapps/", nextStarted(about).getDataString());
        about.findViewById(R.id.tw_btn).performClick();
        assertEquals("https://twitter.com/example_apps/", nextStarted(about).getDataString());
        about.findViewById(R.id.get_more_btn).performClick();
        assertEquals("https://apps.example/", nextStarted(about).getDataString());

        about.findViewById(R.id.support_text).performClick();
        // The contact text wraps a mailto: intent in a chooser, with the recipient and subject
        // taken from string resources.
        Intent mail = nextStarted(about).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("mailto:", mail.getDataString());
        assertEquals(about.getString(R.string.about_contact_email), mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        assertEquals(about.getString(R.string.about_suggestion_email_subj), mail.getStringExtra(Intent.EXTRA_SUBJECT));

        // no store app on the device
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        // After checkActivities(true), starting an activity that nothing resolves fails, so the
        // rate button falls back to the unable_to_find_market_app toast.
        about.findViewById(R.id.rateButton).performClick();
        assertEquals(about.getString(R.string.unable_to_find_market_app), toast());
    }

    // ---------------------------------------------------------------- help wizard

    @Test
    public void helpWizardLeadsThroughPolicyAndPermissionsToTheCrmChoice() throws Exception {
        MainActivity main = startMain();
        // The help item starts WizardActivity, whose pager has three pages.
        shadowOf(main).clickMenuItem(R.id.action_help);
        WizardActivity wizard = follow(main, WizardActivity.class);
        ViewPager pager = wizard.findViewById(R.id.viewPager);
        assertEquals(3, pager.getAdapter().getCount());
        // one dot a page; a dot's tap turns to its page
        idle();
        // The indicator keeps its dots, one per page, inside its first child, so they are counted
        // there. The idle before this lets the indicator build them.
        android.view.ViewGroup dots = (android.view.ViewGroup) ((android.view.ViewGroup) wizard.findViewById(R.id.worm_dots_indicator)).getChildAt(0);
        assertEquals(3, dots.getChildCount());
        dots.getChildAt(1).performClick();
        assertEquals(1, pager.getCurrentItem());
        // On the last page, the wizard is still open.
        pager.setCurrentItem(2, false);
        assertFalse(wizard.isFinishing());
        // one more swipe past the last page closes the wizard; the first time the policy follows
        pager.beginFakeDrag();
        // Dragging left past the last page finishes the wizard.
        pager.fakeDragBy(-100);
        assertTrue(wizard.isFinishing());

        // a user who has not accepted the policy yet
        Prefs.getPrefsPtr().savePrefsByKey("firstOpenApp", true);
        // firstOpenApp is set true before the policy screen is built, so it runs as it would for a
        // user who has not accepted yet.
        PrivacyPolicyActivity policy = follow(wizard, PrivacyPolicyActivity.class);
        // The policy text carries its link as a URLSpan, checked here by its URL.
        URLSpan[] links = ((Spanned) ((TextView) policy.findViewById(R.id.privacy_tv)).getText())
                .getSpans(0, 1000, URLSpan.class);
        assertEquals("https://app.example/privacy-policy/", links[0].getURL());
        policy.findViewById(R.id.privacy_accept).performClick();
        // Accept with the box unticked leaves the screen open; once the box is ticked, accept
        // clears firstOpenApp.
        assertFalse("not ticked: the policy stays", policy.isFinishing());
        ((CheckBox) policy.findViewById(R.id.privacy_cb)).setChecked(true);
        policy.findViewById(R.id.privacy_accept).performClick();
        assertFalse(Prefs.getPrefsPtr().getPrefsBoolByKey("firstOpenApp", true));

        PermissionActivity permissions = follow(policy, PermissionActivity.class);
        // Continue is pressed until the screen finishes, at most three times, so a screen that
        // never finishes fails at follow instead of looping.
        for (int i = 0; i < 3 && !permissions.isFinishing(); i++)
            permissions.findViewById(R.id.continueBtn).performClick();
        ChooseCrmActivity choose = follow(permissions, ChooseCrmActivity.class);
        idle();
        // Start with no CRM selected gives a toast. After a CRM is selected by its index in
        // crm_types_array, start opens the main screen.
        choose.onStartClick(null);
        assertEquals(choose.getString(R.string.choose_you_crm), toast());
        Spinner crms = choose.findViewById(R.id.crmSpinner);
        crms.setSelection(Arrays.asList(choose.getResources().getStringArray(R.array.crm_types_array)).indexOf("pipedrive"));
        idle();
        choose.onStartClick(null);
        assertEquals(MainActivity.class.getName(), nextStarted(choose).getComponent().getClassName());

        // the second time the wizard just closes, and continue on the permissions list goes to the main screen
        wizard = Robolectric.buildActivity(WizardActivity.class).setup().get();
        // With the policy now accepted, skip just finishes the wizard and starts nothing.
        wizard.onWizardSkipClick(null);
        assertTrue(wizard.isFinishing());
        assertNull(shadowOf(wizard).getNextStartedActivity());
        permissions = Robolectric.buildActivity(PermissionActivity.class).setup().get();
        // Built without a starting intent, the permissions screen labels its button back, and
        // continuing from it ends at MainActivity.
        assertEquals(permissions.getString(R.string.back), ((TextView) permissions.findViewById(R.id.btn_text)).getText().toString());
        for (int i = 0; i < 3 && !permissions.isFinishing(); i++)
            permissions.findViewById(R.id.continueBtn).performClick();
        assertEquals(MainActivity.class.getName(), nextStarted(permissions).getComponent().getClassName());
    }

    // ---------------------------------------------------------------- drawer pages

    @Test
    public void drawerPermissionsAndPrivacyPagesShowTheirOkVariants() throws Exception {
        MainActivity main = startMain();
        Fragment privacy = openPage(main, R.id.nav_privacy);
        assertTrue(privacy instanceof PrivacyPolicyFragment);
        View v = privacy.getView();
        // Opened from the drawer, the privacy page shows ok instead of next, and its box is ticked
        // and locked because the policy is already accepted.
        assertEquals(View.VISIBLE, v.findViewById(R.id.policy_ok_btn).getVisibility());
        assertEquals(View.GONE, v.findViewById(R.id.policy_next_btn).getVisibility());
        CheckBox accepted = v.findViewById(R.id.policy_cb);
        assertTrue(accepted.isChecked() && !accepted.isEnabled());

        Fragment permissions = openPage(main, R.id.nav_permissions);
        assertTrue(permissions instanceof PermissionsFragment);
        v = permissions.getView();
        assertEquals(View.VISIBLE, v.findViewById(R.id.permissions_ok_btn).getVisibility());
        assertEquals(View.GONE, v.findViewById(R.id.permissions_next_btn).getVisibility());
        // The ok button on the permissions page finishes the main activity.
        v.findViewById(R.id.permissions_ok_btn).performClick();
        assertTrue("ok goes back", main.isFinishing());
    }

    @Test
    public void faqPageButtonsOpenTheContactSearchAndLogScreens() throws Exception {
        MainActivity main = startMain();
        Fragment faq = openPage(main, R.id.nav_faq);
        // The three FAQ buttons start, in turn, the contact creation screen with a sample number,
        // a search with the same digits as filterValue, and the log screen with a sample name.
        faq.getView().findViewById(R.id.button).performClick();
        Intent create = nextStarted(main);
        assertEquals(com.fenvidex.phone2crm.activity.CreateContactActivity.class.getName(), create.getComponent().getClassName());
        assertEquals("+15555550100", create.getStringExtra("number"));
        faq.getView().findViewById(R.id.button2).performClick();
        assertEquals("15555550100", nextStarted(main).getStringExtra("filterValue"));
        faq.getView().findViewById(R.id.button3).performClick();
        Intent log = nextStarted(main);
        assertEquals(com.fenvidex.phone2crm.activity.CreateCallLogActivity.class.getName(), log.getComponent().getClassName());
        assertEquals("j klgf", log.getStringExtra("name"));
    }
}
