/*
 * Runs the Insightly connector under Robolectric against a CrmStandIn server that holds a known
 * API key. Every check compares what the EntityBaseConfig methods return with the server's tables.
 * The main test logs in with the key, confirms only the task and event forms are offered, and
 * follows one number through lookup, creation with a linked organisation, lookups, a logged call
 * with an uploaded recording and its update, and then both forms. The second test shows that a
 * refused key leaves no login, and that a contact with account type 0 is written as a lead
 * instead.
 */
package com.fenvidex.phone2crm.CRMS;

import static com.fenvidex.phone2crm.tools.CrmSteps.call;
import static com.fenvidex.phone2crm.tools.CrmSteps.form;
import static com.fenvidex.phone2crm.tools.CrmSteps.type;
import static com.fenvidex.phone2crm.tools.CrmSteps.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.Spinner;

import com.fenvidex.phone2crm.CrmData;
import com.fenvidex.phone2crm.R;
import com.fenvidex.phone2crm.structure.ContactInfo;
import com.fenvidex.phone2crm.tools.CrmSteps;
import com.fenvidex.phone2crm.tools.EntityBaseConfig;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

import standin.CrmStandIn;

/** Insightly's job: log in with the API key, then a call (with its recording), a task and an event. */
@RunWith(RobolectricTestRunner.class)
public class InsightlyTest {
    /**
     * Server handle made in setUp. byId and table read back the records the connector wrote, and
     * secrets holds the key the server accepts.
     */
    private CrmStandIn.Crm insightly;

    @Before
    public void setUp() throws Exception {
        insightly = CrmSteps.standIn("insightly", "insightly");
        // The key the server accepts. The first test logs in with it; the second tries a different
        // key before using this one.
        insightly.secrets.put("key", "key-of-ann");
    }

    @Test
    public void logsInAndLogsACallATaskAndAnEvent() throws Exception {
        // logInUntilAnswered returns the login activity, and that activity finishing shows the key
        // was accepted.
        assertTrue(CrmSteps.logInUntilAnswered("key-of-ann").isFinishing());
        // offeredForms is expected to list exactly task and event, separated by a space, with no
        // call form among them.
        assertEquals("the forms its sendDataToCrm sends", "task event", CrmSteps.offeredForms());
        EntityBaseConfig crm = CrmData.getConfigureCRM();
        Activity screen = CrmSteps.screen();
        // With no contact yet, the phone lookup is expected to give null rather than an empty
        // array.
        assertNull(crm.searchObjectEvent(screen, "+12025550123", true));
        ContactInfo ci = CrmSteps.annOfAcme("+12025550123");
        JSONObject created = new JSONObject(crm.createContactInCrm(screen, ci));
        // The organisation is its own row. The contact reaches it through its first LINKS entry
        // rather than a company field, and the phone is the first CONTACTINFOS DETAIL.
        JSONObject contact = insightly.byId("contacts", created.getString("id"));
        JSONObject org = insightly.table("organisations").get(0);
        assertEquals("Acme|" + org.get("ORGANISATION_ID"), org.get("ORGANISATION_NAME") + "|"
                + contact.getJSONArray("LINKS").getJSONObject(0).get("ORGANISATION_ID"));
        assertEquals("Ann|Lee|+12025550123|Met at the fair", contact.get("FIRST_NAME") + "|" + contact.get("LAST_NAME") + "|"
                + contact.getJSONArray("CONTACTINFOS").getJSONObject(0).get("DETAIL") + "|" + contact.get("BACKGROUND"));
        JSONObject found = crm.searchObjectEvent(screen, "+12025550123", true).getJSONObject(0);
        // Both the phone lookup and the id lookup below are expected to give the name in
        // first-then-last order, Ann Lee.
        assertEquals(created.getString("id") + "|Ann Lee|+12025550123", found.getString("Id") + "|" + found.getString("Name")
                + "|" + found.getString("Phone"));
        assertEquals(created.getString("id"), crm.searchObjectEvent(screen, "Lee", false).getJSONObject(0).getString("Id"));
        JSONObject byId = crm.searchObjectID(screen, new JSONArray().put(new JSONObject()
                .put("Id", created.getString("id")).put("Type", 1))).getJSONObject(0);
        assertEquals("Ann Lee|+12025550123", byId.getString("Name") + "|" + byId.getString("Phone"));

        // the call: a completed "Phone Call" task, its recording on a comment; then its update
        File rec = File.createTempFile("call_", ".mp3");
        // The recording holds known text, so the uploaded file's CONTENT can be compared with it
        // exactly.
        Files.write(rec.toPath(), "RIFF-audio".getBytes());
        ci.crmId = created.getString("id");
        // With a recording path set, the call is expected to add a files row tied to the first
        // comment's COMMENT_ID.
        ci.voice_record_filename = rec.getPath();
        String taskId = crm.sendDataAboutCallToCrm(screen, ci);
        JSONObject callTask = insightly.byId("tasks", taskId);
        // The call is expected as a task with STATUS COMPLETED, CATEGORY_ID 11 and COMPLETED true,
        // linked to the contact through its first TASKLINKS entry.
        assertEquals("COMPLETED|11|true|" + ci.crmId, callTask.get("STATUS") + "|" + callTask.get("CATEGORY_ID") + "|"
                + callTask.get("COMPLETED") + "|" + callTask.getJSONArray("TASKLINKS").getJSONObject(0).get("CONTACT_ID"));
        JSONObject file = insightly.table("files").get(0);
        assertEquals("RIFF-audio|" + insightly.table("comments").get(0).get("COMMENT_ID"), file.get("CONTENT") + "|" + file.get("COMMENT_ID"));
        // The update text is expected after the description, separated by CR LF, giving DETAILS as
        // "Met at the fair", CR LF, then the recording line.
        assertTrue(crm.updateDataAboutCallToCrm(screen, taskId, "Recording: https://files.example/r.mp3"));
        assertEquals("Met at the fair\r\nRecording: https://files.example/r.mp3", insightly.byId("tasks", taskId).get("DETAILS"));

        // a task in a category the account lists, and an event
        assertTrue(crm.sendDataToCrm(screen, ci, form(crm, screen, "task", v -> {
            // The category list fills in only after the form opens, so the lambda waits until the
            // spinner has an adapter with three entries. Selecting before then would have no entry
            // 2 to pick.
            Spinner category = v.findViewById(R.id.category_spinner);
            try {
                waitFor("the task categories", () -> category.getAdapter() != null && category.getAdapter().getCount() == 3);
            } catch (InterruptedException e) {
                // An interrupt during the wait fails the test rather than going on with an
                // unfilled spinner.
                throw new AssertionError(e);
            }
            type(v, R.id.subject_edit, "Send the offer");
            // Category entry 2 is expected to arrive as CATEGORY_ID 12. Priority entry 0 is
            // expected as PRIORITY 3, and status entry 1 as IN PROGRESS with COMPLETED false.
            category.setSelection(2);
            ((Spinner) v.findViewById(R.id.priority_spinner)).setSelection(0);
            ((Spinner) v.findViewById(R.id.status_spinner)).setSelection(1);
        })));
        // Row 1 is the form's task, because row 0 is the completed task the logged call made.
        JSONObject task = insightly.table("tasks").get(1);
        assertFalse("dates left empty are not sent", task.has("START_DATE") || task.has("DUE_DATE"));
        assertEquals("Send the offer|12|3|IN PROGRESS|false", task.get("Title") + "|" + task.get("CATEGORY_ID") + "|"
                + task.get("PRIORITY") + "|" + task.get("STATUS") + "|" + task.get("COMPLETED"));
        assertTrue(crm.sendDataToCrm(screen, ci, form(crm, screen, "event", v -> {
            type(v, R.id.subject_edit, "Visit");
            type(v, R.id.location_edit, "Acme's office");
        })));
        // No dates were typed, yet the event is expected to carry both UTC dates, with the end
        // after the start.
        JSONObject event = insightly.table("events").get(0);
        assertEquals("Visit|Acme's office|" + ci.crmId, event.get("TITLE") + "|" + event.get("LOCATION") + "|"
                + event.getJSONArray("EVENTLINKS").getJSONObject(0).get("CONTACT_ID"));
        // Comparing the strings stands in for comparing times only while both dates share one
        // fixed-width format.
        assertTrue(event.getString("END_DATE_UTC").compareTo(event.getString("START_DATE_UTC")) > 0);
    }

    @Test
    public void aWrongKeyIsRefusedAndALeadIsMadeForAnotherAccountType() throws Exception {
        // A refused key is expected to show the server's own message as a toast and leave no
        // login.
        CrmSteps.logInUntilAnswered("not-the-key");
        assertEquals("The API key is not valid", ShadowToast.getTextOfLatestToast());
        assertFalse(CrmData.isLogged());

        // The right key logged in later in the same test shows that the earlier refusal does not
        // block a new attempt.
        CrmSteps.logInUntilAnswered("key-of-ann");
        ContactInfo ci = call("+12025550199", "", "Bo", 10);
        // Account type 0 is expected to send the contact to the leads table. The single name Bo
        // lands in LAST_NAME, the company in ORGANIZATION_NAME and the number in PHONE_NUMBER.
        ci.accountType = 0;
        ci.company = "Bo's shop";
        JSONObject created = new JSONObject(CrmData.getConfigureCRM().createContactInCrm(CrmSteps.screen(), ci));
        JSONObject lead = insightly.byId("leads", created.getString("id"));
        assertEquals("Bo|Bo's shop|+12025550199", lead.get("LAST_NAME") + "|" + lead.get("ORGANIZATION_NAME") + "|" + lead.get("PHONE_NUMBER"));
    }
}
