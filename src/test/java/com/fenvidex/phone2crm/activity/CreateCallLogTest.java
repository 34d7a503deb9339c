/*
 * Robolectric tests drive the log-a-call screen (CreateCallLogActivity) through its NewCall item
 * forms, contact creation, search and the after-call dialog. Each then starts LineService so the
 * queued call reaches the pipedrive CRM that CrmStandIn serves, and checks that CRM's tables and
 * the app's local DB (detail rows, the calls status, the records queue). setUp gives every test an
 * empty CRM and a signed-in account, and tearDown leaves CrmStandIn running. The form helpers
 * share formRequest: form records the request that a later save answers, so save must follow a
 * form call on the same screen.
 */
package com.fenvidex.phone2crm.activity;

import static com.fenvidex.phone2crm.tools.CrmSteps.type;
import static com.fenvidex.phone2crm.tools.CrmSteps.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.provider.CallLog;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.fenvidex.phone2crm.CallsTest;
import com.fenvidex.phone2crm.R;
import com.fenvidex.phone2crm.database.DBManager;
import com.fenvidex.phone2crm.fragments.PaywallFragment;
import com.fenvidex.phone2crm.services.LineService;
import com.fenvidex.phone2crm.structure.ContactInfo;
import com.fenvidex.phone2crm.tools.CrmSteps;
import com.fenvidex.phone2crm.tools.NewCall;
import com.fenvidex.phone2crm.tools.PaymentStatus;
import com.fenvidex.phone2crm.tools.Prefs;
import com.fenvidex.phone2crm.tools.Utils;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import standin.CrmStandIn;

/** A call logged from the history, from the after-call dialog or saved automatically reaches the CRM stand-in (Pipedrive). */
@RunWith(RobolectricTestRunner.class)
public class CreateCallLogTest {
    /**
     * The CRM's tables for the current test; setUp replaces it with an empty one each time.
     */
    private CrmStandIn.Crm pipedrive;

    @Before
    public void setUp() throws Exception {
        // standIn starts and resets CrmStandIn, then chooses the connector type in the app's
        // prefs, so every test starts with empty persons, leads and activities tables.
        pipedrive = CrmSteps.standIn("pipedrive", "pipedrive");
        // signed in as the OAuth sign-in leaves it (PipedriveTest covers the sign-in itself)
        pipedrive.secrets.put("access", "at-test");
        // The same access and refresh values go both into the CRM's secrets and into CrmData's
        // saved account, so both sides hold the same tokens without running the OAuth flow.
        pipedrive.secrets.put("refresh", "rt-test");
        com.fenvidex.phone2crm.CrmData.saveCrmAccountInfo("", "", "at-test", "", "rt-test", true);
        com.fenvidex.phone2crm.CrmData.setLogged(true);
    }

    /** The personal plan paid for and checked today (the billing stand-in would answer unpaid). */
    public static void paid() {
        // Both are needed: the plan allowed and a check date of today;
        // unpaidLoggingShowsThePaywall calls neither and so gets the paywall.
        PaymentStatus.setAllowUsePersonalPlan(true);
        PaymentStatus.setDateSubscriptChecked(Utils.getTodayYYYYMMDD());
    }

    @After
    public void tearDown() throws Exception {
        // aFailedStepIsRecordedAndRetried stops CrmStandIn; starting it here keeps it running for
        // the next test even when that test fails before its own restart.
        CrmStandIn.start();
    }

    /** The screen as the call history opens it for a call (CallHistoryBaseFragment's extras). */
    private CreateCallLogActivity openFromHistory(long id) {
        // The 125 s duration is what the CRM shows: 125 s is 2 min 5 s, so the subject ends
        // "(00:02:05)" and the duration field is "00:02". The call started 200 s ago, and
        // callHistoryId is the key the test later looks up in the details, calls and records
        // tables.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CreateCallLogActivity.class)
                .putExtra("duration", 125L).putExtra("phone", "+1 555 0100")
                .putExtra("date", System.currentTimeMillis() - 200000).putExtra("callHistoryId", id)
                .putExtra("directionType", 2).putExtra("isMessage", false);
        // setup() takes the activity through create, start and resume, so its views and listeners
        // exist before the test clicks.
        return Robolectric.buildActivity(CreateCallLogActivity.class, intent).setup().get();
    }

    /**
     * The request of the NewCall form last opened by form(); save() answers this request, so it is
     * only valid for the form that form() just opened.
     */
    private Intent formRequest;

    /** Opens the form NewCall shows for the request the screen started, types the title (if any) and taps save. */
    private NewCall form(CreateCallLogActivity screen, String title) {
        // The started request is taken off the shadow's queue, so every add or edit click must be
        // matched by exactly one form() call, in the same order.
        formRequest = shadowOf(screen).getNextStartedActivityForResult().intent;
        NewCall form = Robolectric.buildActivity(NewCall.class, formRequest).setup().get();
        // Idling lets work that the form posted while it was set up finish before the title is
        // typed.
        shadowOf(Looper.getMainLooper()).idle();
        return title == null ? form : save(screen, form, title);
    }

    /** Types the title into the open form and taps save; the screen gets the result when the form closes. */
    private NewCall save(CreateCallLogActivity screen, NewCall form, String title) {
        type(form.findViewById(R.id.hubsp), R.id.title_edit, title);
        form.findViewById(R.id.new_call_create_btn).performClick();
        // A refused save, such as an empty title, leaves the form open, and the screen then gets
        // no result; the first test relies on this when it saves "" and later retypes a title into
        // the same form.
        if (form.isFinishing())
            shadowOf(screen).receiveResult(formRequest, shadowOf(form).getResultCode(), shadowOf(form).getResultIntent());
        return form;
    }

    /** The refresh broadcasts the history pages got so far: one per pass of the sender. */
    private static int passes() {
        // The shadow keeps every broadcast since the app started, so this count only grows, and
        // callers compare it with a count taken before the pass.
        int n = 0;
        for (Intent i : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents())
            n += LineService.ACTION_NEED_REFRESH.equals(i.getAction()) ? 1 : 0;
        return n;
    }

    /** Runs the sender the app started (Utils.launchLiveService) until its pass is over. */
    private static void runSender() throws InterruptedException {
        // The next started service is taken off the queue, and it must be LineService; a test
        // whose code started no service fails here with a null intent.
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(LineService.class.getName(), started.getComponent().getClassName());
        int before = passes();
        // startCommand(0, 1) passes flags 0 and start id 1; the pass runs in the background, hence
        // the wait that follows.
        Robolectric.buildService(LineService.class, started).create().startCommand(0, 1);
        // waitFor polls the main looper for about 5 s (200 rounds of 25 ms) until a new
        // ACTION_NEED_REFRESH shows the pass ended.
        waitFor("the sender's pass", () -> passes() > before);
    }

    private static List<String> details(long id) throws Exception {
        // Each detail row becomes "event:result", for example "cr_contact:-1" for a failed contact
        // step and "cr_call:1" for a sent call; null rows give an empty list, printed as "[]".
        JSONArray rows = DBManager.getDetailsByCall(id);
        List<String> res = new ArrayList<>();
        for (int i = 0; rows != null && i < rows.length(); i++)
            res.add(rows.getJSONObject(i).getString("event") + ":" + rows.getJSONObject(i).getInt("result"));
        return res;
    }

    private static String callStatus(long id) {
        // Null when the calls table has no row for the history id, which is how the unpaid tests
        // show that nothing was queued.
        String[] row = DBManager.getSingleRow(null, "select status from calls where phone_id=" + id, 1);
        return row == null ? null : row[0];
    }

    @Test
    public void aCallFromTheHistoryIsSentWithItsNoteAndTask() throws Exception {
        // Paid before the screen opens; otherwise save shows the paywall instead of queuing the
        // call.
        paid();
        CreateCallLogActivity screen = openFromHistory(42);
        type(screen.getWindow().getDecorView(), R.id.contact_first_name, "Ann");
        type(screen.getWindow().getDecorView(), R.id.contact_last_name, "Lee");
        type(screen.getWindow().getDecorView(), R.id.call_description, "Met at the fair");

        // an empty task is refused with the connector's message; then two tasks, one edited, one deleted
        View addTask = screen.findViewById(R.id.add_item_buttons).findViewWithTag("task");
        addTask.performClick();
        // Saving an empty title must keep the form open and toast field_required naming the title
        // field.
        NewCall taskForm = save(screen, form(screen, null), "");
        assertFalse(taskForm.isFinishing());
        assertEquals(screen.getString(R.string.field_required, screen.getString(R.string.title)),
                ShadowToast.getTextOfLatestToast());
        save(screen, taskForm, "Send the offer");
        addTask.performClick();
        // A second task is added, then deleted from row 1 after confirming the dialog, and row 0
        // is edited. The edit form opens pre-filled, and saving it replaces the task, so the list
        // stays at one item.
        form(screen, "Drop this one");
        ListView list = screen.findViewById(R.id.items_list);
        assertEquals(2, list.getAdapter().getCount());
        list.getAdapter().getView(1, null, list).findViewById(R.id.delete).performClick();
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        list.getAdapter().getView(0, null, list).findViewById(R.id.edit).performClick();
        NewCall editForm = form(screen, null);
        assertEquals("Send the offer", ((EditText) editForm.findViewById(R.id.title_edit)).getText().toString());
        save(screen, editForm, "Send the offer today");
        assertEquals(1, list.getAdapter().getCount());

        // a voice note recorded (the mic's count-down shown) and stopped
        android.widget.Button record = screen.findViewById(R.id.voice_note_record_btn);
        record.performClick();
        // Two seconds of main-looper time let the recording's timer tick before the texts are
        // checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(screen.getString(R.string.voice_note_stop), record.getText().toString());
        assertEquals("28", ((android.widget.TextView) screen.findViewById(R.id.voice_note_info)).getText().toString());
        record.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(screen.getString(R.string.voice_note_record), record.getText().toString());

        // Saving closes the screen and adds a records row for history id 42; nothing reaches the
        // CRM until runSender.
        screen.findViewById(R.id.save_call_btn).performClick();
        assertTrue(screen.isFinishing());
        assertTrue(DBManager.existsInRecords(42));
        runSender();

        JSONObject person = pipedrive.table("persons").get(0);
        assertEquals("Ann Lee", person.getString("name"));
        JSONObject call = pipedrive.table("activities").get(0), task = pipedrive.table("activities").get(1);
        // 125 s from openFromHistory is 0 h 2 min 5 s, so the hours:minutes duration is "00:02",
        // while the subject below keeps the seconds.
        assertEquals("call|" + person.get("id") + "|00:02", call.getString("type") + "|" + call.get("person_id") + "|" + call.get("duration"));
        assertTrue(call.getString("note").startsWith("Met at the fair"));
        assertEquals("the name typed titles the call", "Call to Ann Lee (00:02:05)", call.getString("subject"));
        assertFalse(call.getString("note").contains(screen.getString(R.string.audio_file_add_later)));
        assertEquals("task|Send the offer today|" + person.get("id"), task.getString("type") + "|" + task.get("subject") + "|" + task.get("person_id"));
        assertEquals(2, pipedrive.table("activities").size());
        // details lists each event; the history shows the call as saved (status 0), no longer in processing
        assertEquals("[cr_contact:1, cr_call:1, cr_task:1, upd_descr_about_call:1]", details(42).toString());
        assertEquals(String.valueOf(DBManager.CALL_STATUS_SUCCESS), callStatus(42));
        // The calls row stays with its final status, while the records row, the queue of unsent
        // work, is removed once the pass succeeds.
        assertFalse(DBManager.existsInRecords(42));
        // the history pages were told to refresh (runSender waits for ACTION_NEED_REFRESH)
        boolean rowsTold = false;
        // Besides the refresh that runSender waits for, the sender also broadcasts
        // ACTION_ADAPTER_UPDATE.
        for (Intent i : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents())
            rowsTold |= LineService.ACTION_ADAPTER_UPDATE.equals(i.getAction());
        assertTrue(rowsTold);
    }

    @Test
    public void aContactCreatedFromTheScreenGetsTheCallAndTaskWithoutASearch() throws Exception {
        paid();
        CreateCallLogActivity screen = openFromHistory(44);
        screen.findViewById(R.id.create_contact_btn).performClick();
        // The create-contact button starts CreateContactActivity for a result and passes the
        // call's number as "number".
        Intent request = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals("+1 555 0100", request.getStringExtra("number"));
        CreateContactActivity create = Robolectric.buildActivity(CreateContactActivity.class, request).setup().get();
        create.findViewById(R.id.contact_rb).performClick();
        type(create.getWindow().getDecorView(), R.id.first_name_edit, "Dee");
        type(create.getWindow().getDecorView(), R.id.last_name_edit, "Fox");
        create.findViewById(R.id.save_contact_button).performClick();
        // The contact is created in the background, so the test waits for the screen to finish
        // before taking its result.
        waitFor("the contact's creation", create::isFinishing);
        shadowOf(screen).receiveResult(request, shadowOf(create).getResultCode(), shadowOf(create).getResultIntent());
        // The returned contact fills crm_contact; the details below show no cr_contact step,
        // because the call is already linked to that CRM person.
        assertEquals("Dee Fox", ((android.widget.TextView) screen.findViewById(R.id.crm_contact)).getText().toString());

        screen.findViewById(R.id.add_item_buttons).findViewWithTag("task").performClick();
        form(screen, "Call back");
        screen.findViewById(R.id.save_call_btn).performClick();
        runSender();
        // the call and the task go to the person made on the screen: no search, no second person
        String id = pipedrive.table("persons").get(0).getString("id");
        assertEquals(1, pipedrive.table("persons").size());
        assertEquals(id + "|" + id, pipedrive.table("activities").get(0).get("person_id") + "|"
                + pipedrive.table("activities").get(1).get("person_id"));
        // Unlike the first test, there is no cr_contact row: the sender neither searches nor
        // creates a person.
        assertEquals("[cr_call:1, cr_task:1, upd_descr_about_call:1]", details(44).toString());
    }

    @Test
    public void aCallLoggedFromTheAfterCallDialogGoesToThePickedContact() throws Exception {
        paid();
        android.app.Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(android.Manifest.permission.READ_CALL_LOG);
        // Registering CallsTest's providers under the call log and contacts authorities makes the
        // app's queries read the rows the test adds, such as callLog.add below.
        CallsTest.CallLogProvider callLog = Robolectric.setupContentProvider(CallsTest.CallLogProvider.class, CallLog.AUTHORITY);
        Robolectric.setupContentProvider(CallsTest.ContactsProvider.class, "com.android.contacts");
        // two persons with the call's number: the sender's own search would take the first
        pipedrive.add("persons", new JSONObject().put("name", "Ann Lee (old)")
                .put("phone", new JSONArray().put(new JSONObject().put("value", "+15550100"))));
        JSONObject ann = pipedrive.add("persons", new JSONObject().put("name", "Ann Lee")
                .put("phone", new JSONArray().put(new JSONObject().put("value", "+15550100"))));
        CallsTest.startAppAndService();

        // a finished call: the service asks, yes opens the screen with the dialog's extras
        callLog.add("+15550100", 75);
        shadowOf(Looper.getMainLooper()).idle();
        // The service's question is a DialogActivity; its positive button starts
        // CreateCallLogActivity, which is built next from the next started activity.
        Robolectric.buildActivity(DialogActivity.class, shadowOf(app).getNextStartedActivity()).setup();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        CreateCallLogActivity screen = Robolectric.buildActivity(CreateCallLogActivity.class,
                shadowOf(app).getNextStartedActivity()).setup().get();
        // the name the dialog showed comes along: on the screen and in the call's subject
        assertEquals("Ann Lee", ((android.widget.TextView) screen.findViewById(R.id.call_name)).getText().toString());

        // the second one picked from the search by the call's number
        screen.findViewById(R.id.find_contact_btn).performClick();
        Intent request = shadowOf(screen).getNextStartedActivityForResult().intent;
        SearchActivity search = Robolectric.buildActivity(SearchActivity.class, request).setup().get();
        // The search button turns enabled again when the search has answered, so its state is the
        // signal to wait for.
        waitFor("the search", () -> search.findViewById(R.id.search_button).isEnabled());
        // Row 1 is the second person added, the one kept in ann; this relies on the search listing
        // persons in the order the CRM returns them.
        shadowOf((ListView) search.findViewById(R.id.search_list)).performItemClick(1);
        shadowOf(screen).receiveResult(request, shadowOf(search).getResultCode(), shadowOf(search).getResultIntent());

        type(screen.getWindow().getDecorView(), R.id.call_description, "Wants a quote");
        screen.findViewById(R.id.add_item_buttons).findViewWithTag("task").performClick();
        form(screen, "Send the quote");
        screen.findViewById(R.id.save_call_btn).performClick();
        runSender();
        JSONObject call = pipedrive.table("activities").get(0), task = pipedrive.table("activities").get(1);
        // Still two persons: the pick reused an existing person and the sender created none.
        assertEquals(2, pipedrive.table("persons").size());
        assertEquals("call|" + ann.get("id") + "|true|Call to Ann Lee (00:01:15)", call.getString("type") + "|"
                + call.get("person_id") + "|" + call.getString("note").startsWith("Wants a quote") + "|" + call.get("subject"));
        assertEquals("task|Send the quote|" + ann.get("id"), task.getString("type") + "|" + task.get("subject") + "|" + task.get("person_id"));
    }

    /** A picked search result's connector type gives the kind the call is linked to (0 lead, 1 contact, 2 account, 3 deal). */
    @Test
    public void aPickedObjectsTypeGivesTheKindTheCallIsLinkedTo() throws Exception {
        StringBuilder kinds = new StringBuilder();
        // "Leads" gives 0, "Persons" and "Contacts" 1, "Companies" and "Accounts" 2, "Deals" 3,
        // and an empty type gives 1, as does a null object below, hence "01122311".
        for (String type : new String[]{"Leads", "Persons", "Contacts", "Companies", "Accounts", "Deals", ""})
            kinds.append(CreateCallLogActivity.accountTypeOf(new JSONObject().put("type", type)));
        assertEquals("01122311", kinds.toString() + CreateCallLogActivity.accountTypeOf(null));
    }

    @Test
    public void unpaidLoggingShowsThePaywallWithoutSkipAndQueuesNothing() {
        // Without paid() the account is unpaid, so save must show the paywall, hide its skip
        // button, keep the screen open and write no calls row.
        CreateCallLogActivity screen = openFromHistory(43);
        screen.findViewById(R.id.save_call_btn).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        PaywallFragment paywall = (PaywallFragment) screen.getSupportFragmentManager().findFragmentById(R.id.paywall_container);
        assertEquals(View.GONE, paywall.getView().findViewById(R.id.paywall_skip_btn).getVisibility());
        assertFalse(screen.isFinishing());
        assertNull(callStatus(43));
    }

    /**
     * A finished call queued without the screen as the service queues it under "save automatically"
     * (Phone2CrmService, branch i7): a row of calls, then the sender started.
     */
    private static void queuedByTheService(long id, String name) {
        // crmId is left empty so the sender must find or create the CRM entity itself, using the
        // account rules; rule 0 led to a lead and rule 1 to a person in the automatic test.
        ContactInfo ci = new ContactInfo();
        ci.Set(id, -1, "+1 555 0199", name, "", System.currentTimeMillis() - 60000, 61, 1);
        ci.callHistoryId = id;
        ci.callHistoryName = name;
        ci.crmId = "";
        // addCallToLocalDB must succeed before the sender starts, or the pass would find nothing
        // to send; launchLiveService starts the LineService that runSender picks up.
        assertTrue(DBManager.getInstance().addCallToLocalDB(ci));
        Utils.launchLiveService();
    }

    @Test
    public void aCallSavedAutomaticallyReachesTheCrmAsTheSetEntityOnlyWhenPaid() throws Exception {
        android.app.Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(android.Manifest.permission.READ_CALL_LOG);
        CallsTest.CallLogProvider callLog = Robolectric.setupContentProvider(CallsTest.CallLogProvider.class, CallLog.AUTHORITY);
        Robolectric.setupContentProvider(CallsTest.ContactsProvider.class, "com.android.contacts");
        CallsTest.startAppAndService();
        // Rule 0 for the account kind makes the automatic call create a lead, as the leads table
        // checked below shows.
        Prefs.getPrefsPtr().saveRules(3);
        Prefs.getPrefsPtr().saveAccountRules(0);
        // unpaid: the finished call stays in the call history, for the screen and its paywall
        callLog.add("+15550100", 61);
        shadowOf(Looper.getMainLooper()).idle();
        // lastId is the id of the call the provider added last, used as the history id in the
        // app's tables.
        assertNull(callStatus(callLog.lastId));
        assertNull(shadowOf(app).getNextStartedService());

        paid();
        callLog.add("+15550100", 61);
        shadowOf(Looper.getMainLooper()).idle();
        runSender();
        // Paid, the same kind of call goes through: a lead from the call's name, then the call
        // activity, with no contact step.
        assertEquals("Ann Lee", pipedrive.table("leads").get(0).getString("title"));
        assertEquals("call", pipedrive.table("activities").get(0).getString("type"));
        assertEquals("[cr_lead:1, cr_call:1, upd_descr_about_call:1]", details(callLog.lastId).toString());
        assertEquals(String.valueOf(DBManager.CALL_STATUS_SUCCESS), callStatus(callLog.lastId));

        // Rule 1 switches the kind to a person; the call activity is index 1 because the lead's
        // call already holds index 0.
        Prefs.getPrefsPtr().saveAccountRules(1);
        queuedByTheService(52, "Cy Dale");
        runSender();
        JSONObject person = pipedrive.table("persons").get(0);
        assertEquals("Cy Dale", person.getString("name"));
        assertEquals(person.getString("id"), pipedrive.table("activities").get(1).getString("person_id"));
    }

    @Test
    public void aFailedStepIsRecordedAndRetriedUntilTheCrmIsBack() throws Exception {
        // With CrmStandIn stopped every request fails, so the first step fails with -1 and the
        // pass stops before any call step.
        CrmStandIn.stop();
        queuedByTheService(60, "Ann Lee");
        runSender();
        assertEquals("[cr_contact:-1]", details(60).toString());
        // The call stays at CALL_STATUS_BEGIN and its records row stays queued for the next pass.
        assertEquals(String.valueOf(DBManager.CALL_STATUS_BEGIN), callStatus(60));
        assertEquals("1", DBManager.getSingleRow(null, "select status from records where history_id=60", 1)[0]);

        CrmStandIn.start();
        int before = passes();
        // Advancing the main looper by MIN_SEC_BETWEEN_LAUNCH seconds lets the sender's next
        // launch run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(LineService.MIN_SEC_BETWEEN_LAUNCH));
        waitFor("the retry", () -> passes() > before);
        assertFalse(DBManager.existsInRecords(60));
        // The failed row is kept and the retry's rows are appended after it; a failure followed by
        // success gives CALL_STATUS_SUCCESS_WARNING.
        assertEquals("[cr_contact:-1, cr_contact:1, cr_call:1, upd_descr_about_call:1]", details(60).toString());
        // a failure, then success: saved with a warning
        assertEquals(String.valueOf(DBManager.CALL_STATUS_SUCCESS_WARNING), callStatus(60));
        // One activity only: the failed pass sent nothing, so the retry does not duplicate the
        // call.
        assertEquals(1, pipedrive.table("activities").size());
    }
}
