/*
 * Exercises the Salesforce connector after an OAuth sign-in that stores the instance URL and
 * access token in CrmData. The shared EntityBaseConfig then searches by phone and by name, looks
 * records up by id, creates an account and contact, and logs the call as a task. The call's
 * recording is uploaded as an attachment whose link goes into the task's description. Task, event
 * and deal forms follow, and a second test covers the refresh and revocation paths. Unlike most
 * other connectors, a search with no match gives an empty array, not null.
 */
package com.fenvidex.phone2crm.CRMS;

import static com.fenvidex.phone2crm.tools.CrmSteps.form;
import static com.fenvidex.phone2crm.tools.CrmSteps.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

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

import java.io.File;
import java.nio.file.Files;

import standin.CrmStandIn;

/** Salesforce's job: OAuth sign-in to the instance, then a call (with its recording), a task, an event and a deal. */
@RunWith(RobolectricTestRunner.class)
public class SalesForceTest {
    private CrmStandIn.Crm sf;

    @Before
    public void setUp() throws Exception {
        sf = CrmSteps.standIn("salesforce", "salesforce");
    }

    /**
     * Finds a row by its Id field with a linear scan, and fails the test with the table and id in
     * the message when none matches.
     */
    private JSONObject record(String table, String id) throws Exception {
        for (JSONObject o : sf.table(table))
            if (id.equals(o.optString("Id")))
                return o;
        throw new AssertionError("no " + table + " " + id);
    }

    @Test
    public void signsInAndLogsACallATaskAnEventAndADeal() throws Exception {
        assertEquals(Activity.RESULT_OK, shadowOf(CrmSteps.oauthSignIn(true)).getResultCode());
        assertTrue(CrmData.isLogged());
        assertEquals("https://na1.salesforce.com|" + sf.secrets.get("access"), CrmData.getCrmUrl() + "|" + CrmData.getCrmKey());

        // The offered forms are compared as one space-separated string, so both their order and
        // their set are checked.
        assertEquals("the forms its sendDataToCrm sends", "task event deal", CrmSteps.offeredForms());
        EntityBaseConfig crm = CrmData.getConfigureCRM();
        Activity screen = CrmSteps.screen();
        // No match here means an empty array, so length is checked instead of null.
        assertEquals(0, crm.searchObjectEvent(screen, "+12025550123", true).length());
        ContactInfo ci = CrmSteps.annOfAcme("+12025550123");
        JSONObject created = new JSONObject(crm.createContactInCrm(screen, ci));
        JSONObject contact = record("contact", created.getString("id"));
        JSONObject account = sf.table("account").get(0);
        assertEquals("Acme|" + account.get("Id") + "|Ann Lee|+12025550123", account.get("Name") + "|" + contact.get("AccountId")
                + "|" + contact.get("Name") + "|" + contact.get("MobilePhone"));
        JSONObject found = crm.searchObjectEvent(screen, "+12025550123", true).getJSONObject(0);
        assertEquals(created.getString("id") + "|Ann Lee|Contact", found.getString("Id") + "|" + found.getString("Name")
                + "|" + found.getJSONObject("attributes").getString("type"));
        // With false as the last argument, the last name Lee alone finds the contact.
        assertEquals(created.getString("id"), crm.searchObjectEvent(screen, "Lee", false).getJSONObject(0).getString("Id"));
        // searchObjectID takes an array of {Id, Type} pairs and returns full records; Type 1 here
        // resolves to the contact.
        assertEquals("Ann Lee", crm.searchObjectID(screen, new JSONArray().put(new JSONObject()
                .put("Id", created.getString("id")).put("Type", 1))).getJSONObject(0).getString("Name"));

        // the call, its recording attached and linked into the task's description
        File rec = File.createTempFile("call_", ".mp3");
        // A real temporary file is written because the connector reads the recording from
        // ci.voice_record_filename and uploads its bytes.
        Files.write(rec.toPath(), "RIFF-audio".getBytes());
        ci.crmId = created.getString("id");
        ci.voice_record_filename = rec.getPath();
        String taskId = crm.sendDataAboutCallToCrm(screen, ci);
        JSONObject callTask = record("task", taskId);
        JSONObject att = sf.table("attachment").get(0);
        // The call task is Completed with a duration of 125 seconds and is tied to the contact
        // through WhoId; the attachment's ParentId must be that task's id, and its Body is checked
        // against a fixed expected value.
        assertEquals(ci.crmId + "|125|Completed|" + taskId + "|UklGRi1hdWRpbw==", callTask.get("WhoId") + "|"
                + callTask.get("CallDurationInSeconds") + "|" + callTask.get("Status") + "|" + att.get("ParentId") + "|" + att.get("Body"));
        // The description is the contact's note, then "Call recording", then the instance URL
        // followed by the attachment id, so the link depends on the attachment being stored before
        // the task text is written.
        assertTrue(callTask.getString("Description"), callTask.getString("Description")
                .startsWith("Met at the fair Call recording https://na1.salesforce.com/" + att.get("Id")));

        assertTrue(crm.sendDataToCrm(screen, ci, form(crm, screen, "task", v -> {
            type(v, R.id.subject_edit, "Send the offer");
            ((Spinner) v.findViewById(R.id.priority_spinner)).setSelection(0);
            ((Spinner) v.findViewById(R.id.status_spinner)).setSelection(1);
        })));
        // Row 0 is the call task, so the form's task is row 1; priority index 0 is expected to
        // give High and status index 1 In Progress.
        JSONObject task = sf.table("task").get(1);
        assertEquals("Send the offer|High|In Progress|" + ci.crmId, task.get("Subject") + "|" + task.get("Priority") + "|"
                + task.get("Status") + "|" + task.get("WhoId"));
        assertTrue(crm.sendDataToCrm(screen, ci, form(crm, screen, "event", v -> type(v, R.id.subject_edit, "Visit"))));
        JSONObject event = sf.table("event").get(0);
        // With only a subject typed, the event still gets an end time after its start; ISO-style
        // timestamps sort correctly as strings.
        assertTrue(event.getString("EndDateTime").compareTo(event.getString("StartDateTime")) > 0);
        assertTrue(crm.sendDataToCrm(screen, ci, form(crm, screen, "deal", v -> {
            type(v, R.id.subject_edit, "Acme order");
            type(v, R.id.amount_edit, "1200");
            ((Spinner) v.findViewById(R.id.stage_spinner)).setSelection(8);
        })));
        JSONObject deal = sf.table("opportunity").get(0);
        assertEquals("Acme order|1200|Closed Won|Web", deal.get("Name") + "|" + deal.get("Amount") + "|" + deal.get("StageName")
                + "|" + deal.get("LeadSource"));
    }

    /**
     * An expired token is refreshed once and the search goes on; a revoked refresh token ends the
     * session instead.
     */
    @Test
    public void anExpiredSessionIsRefreshedOnceAndARevokedOneSignsOut() throws Exception {
        CrmSteps.oauthSignIn(true);
        EntityBaseConfig crm = CrmData.getConfigureCRM();
        sf.secrets.put("access", "expired");
        assertEquals(0, crm.searchObjectEvent(CrmSteps.screen(), "+12025550123", true).length());
        assertEquals(sf.secrets.get("access"), CrmData.getCrmKey());

        sf.secrets.put("access", "expired");
        sf.secrets.put("refresh", "revoked");
        crm.searchObjectEvent(CrmSteps.screen(), "+12025550123", true);
        // The search's return value is ignored; only the resulting sign-out is checked.
        assertFalse(CrmData.isLogged());
    }
}
