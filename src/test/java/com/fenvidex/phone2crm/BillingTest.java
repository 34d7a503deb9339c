/*
 * Drives BillingActivity, Subscriptions, Corporate, PaymentStatus and LogUsers under Robolectric,
 * with LicenceServer and LoggingServer as local HTTP endpoints. Work from the billing client and
 * the network runs off the main thread and posts back, so waitFor alternates sleeping with idling
 * the main looper until a condition holds. billingAnswers counts finished subscription checks from
 * the log tag, which lets a test wait for the next one. PaymentStatus is static, so every test
 * starts by reading values left by the app's own calls.
 */
package com.fenvidex.phone2crm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import com.android.billingclient.api.SkuDetails;
import com.fenvidex.phone2crm.activity.BillingActivity;
import com.fenvidex.phone2crm.billing.Corporate;
import com.fenvidex.phone2crm.billing.IBillingResult;
import com.fenvidex.phone2crm.billing.Subscriptions;
import com.fenvidex.phone2crm.tools.LogUsers;
import com.fenvidex.phone2crm.tools.PaymentStatus;
import com.fenvidex.phone2crm.tools.Prefs;
import com.fenvidex.phone2crm.tools.Utils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import standin.LicenceServer;
import standin.LoggingServer;

/** Subscriptions and the corporate licence: against the billing client (no store here) and the licence stand-in. */
@RunWith(RobolectricTestRunner.class)
public class BillingTest {

    /**
     * Polls up to 100 times with 50 ms sleeps, about 5 seconds in all. Each pass idles the main
     * looper so callbacks posted from worker threads actually run.
     */
    static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // One more idle after the loop, so callbacks posted on the last pass run before the test
        // reads state; then it fails with "timed out" if the condition still does not hold.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue("timed out", done.getAsBoolean());
    }

    /**
     * Counts log lines under the Subscriptions tag that start with onEndConnection. The tests
     * treat each one as a finished billing answer: 1 after opening, 2 after a subscribe click.
     */
    private static long billingAnswers() {
        return ShadowLog.getLogsForTag("Phone2CRM->Subscriptions").stream()
                .filter(l -> l.msg.startsWith("onEndConnection")).count();
    }

    /**
     * Opens BillingActivity and waits for its first subscription check, so later calls to
     * billingAnswers count from 1.
     */
    private static BillingActivity openBilling(boolean corporate) throws InterruptedException {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), BillingActivity.class);
        if (corporate) // as the corporate paywall's "activate" opens it; settings' subscribe button sends no extra
            intent.putExtra("is_open_corporate_fragment", true);
        // setup() takes the activity through create, start and resume, which starts the check
        // waited on below.
        BillingActivity billing = Robolectric.buildActivity(BillingActivity.class, intent).setup().get();
        waitFor(() -> billingAnswers() == 1); // the subscription check at the start
        return billing;
    }

    private static void type(BillingActivity billing, int id, String text) {
        ((EditText) billing.findViewById(id)).setText(text);
    }

    /**
     * Idles the main looper after the click so the handlers it posted run before the next
     * assertion.
     */
    private static void click(View view) {
        view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void buyingAPlanStartsThePurchaseAndEndsUnpaid() throws Exception {
        BillingActivity billing = openBilling(false);
        assertEquals(View.VISIBLE, billing.findViewById(R.id.subscribe_button).getVisibility());
        // Picks the six-month plan before subscribing.
        click(billing.findViewById(R.id.rb_6m));
        click(billing.findViewById(R.id.subscribe_button));
        // The purchase attempt ends in a second billing answer; with no store behind the client it
        // finds no purchase.
        waitFor(() -> billingAnswers() == 2);
        // Unpaid, yet the check date is still set to today and no toast appears.
        assertFalse(PaymentStatus.getAllowUsePersonalPlan());
        assertEquals(Utils.getTodayYYYYMMDD(), PaymentStatus.getDateSubscriptChecked());
        assertNull(ShadowToast.getTextOfLatestToast());

        // only a test's own call sets paid
        new Subscriptions(billing, billing).onEndConnection("subscription_6_months");
        // A product id passed to onEndConnection turns the personal plan on and shows the
        // have_subscription_message toast.
        assertTrue(PaymentStatus.getAllowUsePersonalPlan());
        assertEquals(billing.getString(R.string.have_subscription_message), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void corporateKeyIsRefusedAndThePlanStaysOff() throws Exception {
        // try-with-resources closes both servers even when an assertion fails.
        try (LicenceServer licence = new LicenceServer().start(); LoggingServer logging = new LoggingServer().start()) {
            BillingActivity billing = openBilling(false);
            click(billing.findViewById(R.id.btn_corporate_key));
            type(billing, R.id.etCorpKey, "TEAM-4242");
            type(billing, R.id.etEmail, "ann@firm.example");
            click(billing.findViewById(R.id.btn_activate));
            // The toast is the sign that the licence answer has come back.
            waitFor(() -> ShadowToast.getTextOfLatestToast() != null);

            // The first check LicenceServer recorded carries the typed key and e-mail.
            Map<String, String> check = licence.keyChecks.get(0);
            assertEquals("TEAM-4242", check.get("key"));
            assertEquals("ann@firm.example", check.get("email"));
            assertEquals(billing.getString(R.string.code_key_not_found), ShadowToast.getTextOfLatestToast());
            assertFalse(PaymentStatus.getAllowUseCorporatePlan());
            assertTrue(PaymentStatus.getNeedBuySubscriptStatus());
            // A refused key sends nothing to LoggingServer.
            assertTrue(logging.posts.isEmpty());
            // The e-mail is saved under prefsuseremail even though the key was refused.
            assertEquals("ann@firm.example", Prefs.getStringPrefsByKey(billing, "prefsuseremail"));
            assertEquals(View.VISIBLE, billing.findViewById(R.id.btn_activate).getVisibility());
            assertEquals(View.GONE, billing.findViewById(R.id.btn_deactivate).getVisibility());
        }
    }

    @Test
    public void trialKeyRequestIsRefused() throws Exception {
        try (LicenceServer licence = new LicenceServer().start()) {
            // The extra opens the corporate fragment directly, the way the paywall's activate
            // does.
            BillingActivity billing = openBilling(true);
            type(billing, R.id.etEmail, "ann@firm.example");
            click(billing.findViewById(R.id.btn_trial_key));
            // The trial form is the latest dialog; its name, company and user-count fields must be
            // filled before OK sends anything.
            AlertDialog form = (AlertDialog) ShadowDialog.getLatestDialog();
            ((EditText) form.findViewById(R.id.edtName)).setText("Ann Lee");
            ((EditText) form.findViewById(R.id.edtCompany)).setText("Firm");
            ((EditText) form.findViewById(R.id.edtCountUsers)).setText("5");
            click(form.findViewById(R.id.btn_ok));
            // Waits until the answer dialog replaces the form.
            waitFor(() -> ShadowDialog.getLatestDialog() != form);

            Map<String, String> request = licence.trialRequests.get(0);
            assertEquals("ann@firm.example", request.get("email"));
            // The request asks for 30 days of the corporate type, with the user count typed in the
            // form.
            assertEquals("30", request.get("days"));
            assertEquals("corporate", request.get("type"));
            assertEquals("5", request.get("users"));
            AlertDialog answer = (AlertDialog) ShadowDialog.getLatestDialog();
            assertEquals(billing.getString(R.string.trial_key_refused),
                    ((android.widget.TextView) answer.findViewById(android.R.id.message)).getText().toString());
            // A refused trial stores no corporate key.
            assertTrue(PaymentStatus.getCorporateKey() == null || PaymentStatus.getCorporateKey().isEmpty());
        }
    }

    @Test
    public void corporatePageShowsTheMistakesItChecks() throws Exception {
        try (LicenceServer licence = new LicenceServer().start()) {
            BillingActivity billing = openBilling(true);
            // Both fields are still empty, so the key is checked first and enter_corp_key is
            // shown.
            click(billing.findViewById(R.id.btn_activate));
            assertEquals(billing.getString(R.string.enter_corp_key), ShadowToast.getTextOfLatestToast());
            type(billing, R.id.etCorpKey, "TEAM-4242");
            // With the key given, an address without "@" fails the e-mail check.
            type(billing, R.id.etEmail, "ann at firm");
            click(billing.findViewById(R.id.btn_activate));
            assertEquals(billing.getString(R.string.enter_valid_email), ShadowToast.getTextOfLatestToast());

            type(billing, R.id.etEmail, "ann@firm.example");
            click(billing.findViewById(R.id.btn_trial_key));
            AlertDialog form = (AlertDialog) ShadowDialog.getLatestDialog();
            // OK on an empty form shows fill_all_fields and leaves the form open.
            click(form.findViewById(R.id.btn_ok));
            assertEquals(billing.getString(R.string.fill_all_fields), ShadowToast.getTextOfLatestToast());
            assertTrue(form.isShowing());
            // Gives any stray request time to reach the server before the test asserts that none
            // came.
            Thread.sleep(200);
            assertTrue(licence.keyChecks.isEmpty() && licence.trialRequests.isEmpty());
        }
    }

    /** Corporate's handling of no answer (the licence server down): only a key whose saved expiry has passed goes. */
    @Test
    public void noAnswerDeactivatesOnlyAnExpiredKey() throws Exception {
        // No LicenceServer is started here, so every key check gets no answer.
        Application app = RuntimeEnvironment.getApplication();
        List<String> results = new ArrayList<>();
        IBillingResult listener = new IBillingResult() {
            public void onCorporateResult(String type, String result) { results.add(type + ":" + result); }
            public void onSubscriptionResult(String result) { }
            public void onSubscriptionDetail(List<SkuDetails> list) { }
        };
        PaymentStatus.setCorporateKey("TEAM-4242");
        PaymentStatus.setAllowUseCorporatePlan(true);
        // The saved expiry lies far ahead, so a missing answer must leave the key alone.
        Prefs.saveStringPrefsByKey(app, "expiredcorpdate", "2999-01-01");
        new Corporate(app, listener).checkCorporateKey("TEAM-4242", "ann@firm.example");
        // Nothing is expected to arrive, so waitFor cannot be used; a fixed sleep and one idle let
        // any wrong result surface.
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(results.isEmpty());
        assertTrue(PaymentStatus.getAllowUseCorporatePlan());

        // The expiry is now in the past, so the next missing answer deactivates the key.
        Prefs.saveStringPrefsByKey(app, "expiredcorpdate", "2000-01-01");
        new Corporate(app, listener).checkCorporateKey("TEAM-4242", "ann@firm.example");
        waitFor(() -> !results.isEmpty());
        // The result is reported under CHECK_CORP_KEY_ASYNC with the text_for_corp message, and
        // the key, the plan and the need-to-buy flag all change to match.
        assertEquals(Corporate.CHECK_CORP_KEY_ASYNC + ":" + app.getString(R.string.text_for_corp), results.get(0));
        assertFalse(PaymentStatus.getAllowUseCorporatePlan());
        assertTrue(PaymentStatus.getCorporateKey() == null || PaymentStatus.getCorporateKey().isEmpty());
        assertTrue(PaymentStatus.getNeedBuySubscriptStatus());
    }

    @Test
    public void statusOfSubscriptionFollowsThePlans() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // With no plan set, the status is SUBSCR_NO.
        assertEquals(PaymentStatus.SUBSCR_NO, PaymentStatus.getStatusSubscr());

        try (LicenceServer licence = new LicenceServer().start()) {
            PaymentStatus.setAllowUseCorporatePlan(true);
            PaymentStatus.setDateCorpKeyChecked(Utils.getTodayYYYYMMDD());
            // A corporate plan checked today counts as YES without asking the server.
            assertEquals(PaymentStatus.SUBSCR_YES, PaymentStatus.getStatusSubscr()); // checked today

            // An old check date forces a new check, which needs the saved e-mail.
            PaymentStatus.setDateCorpKeyChecked(20000101);
            PaymentStatus.setCorporateKey("TEAM-4242");
            assertEquals(PaymentStatus.SUBSCR_NO, PaymentStatus.getStatusSubscr()); // no e-mail to check with

            Prefs.saveStringPrefsByKey(app, "prefsuseremail", "ann@firm.example");
            // With the e-mail present, YES is returned at once while the check runs in the
            // background.
            assertEquals(PaymentStatus.SUBSCR_YES, PaymentStatus.getStatusSubscr()); // YES while the check runs
            // LicenceServer refuses the key, so the plan flag drops once the answer is handled.
            waitFor(() -> !PaymentStatus.getAllowUseCorporatePlan()); // the licence server refuses
            assertEquals("TEAM-4242", licence.keyChecks.get(0).get("key"));
        }

        PaymentStatus.setAllowUsePersonalPlan(true);
        // The personal plan reads YES right away and starts a store query.
        assertEquals(PaymentStatus.SUBSCR_YES, PaymentStatus.getStatusSubscr()); // YES while the store is asked
        waitFor(() -> !PaymentStatus.getAllowUsePersonalPlan()); // no store: unpaid
        assertEquals(Utils.getTodayYYYYMMDD(), PaymentStatus.getDateSubscriptChecked());
        // The failed store query sets the check date and clears the plan, so the status falls back
        // to NO.
        assertEquals(PaymentStatus.SUBSCR_NO, PaymentStatus.getStatusSubscr());
    }

    @Test
    public void logUsersPostsToTheLoggingServer() throws Exception {
        try (LoggingServer logging = new LoggingServer().start()) {
            Application app = RuntimeEnvironment.getApplication();
            // Posts the user's e-mail, id, key and app details to LoggingServer in the background.
            new LogUsers(app, "ann@firm.example", "U-1", "TEAM-4242", "", "v.1; Android").execute();
            waitFor(() -> !logging.posts.isEmpty());
            Map<String, String> post = logging.posts.get(0);
            assertEquals("ann@firm.example", post.get("email"));
            assertEquals("TEAM-4242", post.get("userKey"));
            // With no CRM selected in the app, typeCRM carries the usr_dnt_select_crm text.
            assertEquals(app.getString(R.string.usr_dnt_select_crm), post.get("typeCRM"));
            // The date is sent as yyyy-MM-dd HH:mm:ss.
            assertTrue(post.get("userCurrentDate").matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d"));
        }
    }
}
