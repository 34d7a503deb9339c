/*
 * Drives the app's login screen and its EntityBaseConfig against a CrmStandIn server named bpm,
 * then checks the rows that server holds. setUp builds the server before each test. logIn has to
 * run before any EntityBaseConfig call, because CrmData.getConfigureCRM is only read after a
 * successful login. The main test follows one ContactInfo through contact creation, search, a call
 * logged with its recording, and a notes update that fails and then succeeds. It then sends the
 * call and task forms. The other two tests cover a rejected password and a session that the server
 * has ended.
 */
package com.fenvidex.phone2crm.CRMS;

import static com.fenvidex.phone2crm.tools.CrmSteps.call;
import static com.fenvidex.phone2crm.tools.CrmSteps.form;
import static com.fenvidex.phone2crm.tools.CrmSteps.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.fenvidex.phone2crm.CrmData;
import com.fenvidex.phone2crm.R;
import com.fenvidex.phone2crm.activity.LoginActivity;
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

/** bpm'online's job: cookie login, a call as an activity with its recording, the call and task forms. */
@RunWith(RobolectricTestRunner.class)
public class BpmTest {
    /**
     * Server the tests talk to. Its secrets map and tables give the expected values, and the tests
     * change them to force failures.
     */
    private CrmStandIn.Crm bpm;

    @Before
    public void setUp() throws Exception {
        // Reassigned before each test. The get(0), get(1) and get(2) lookups below count only rows
        // that this test added.
        bpm = CrmSteps.standIn("bpm", "bpm");
    }

    private void logIn() throws Exception {
        // Logs in as Supervisor with the server's own password. Only the logged-in state is
        // checked afterwards, not the returned activity.
        LoginActivity login = CrmSteps.logInUntilClosed(CrmStandIn.httpUrl("bpm"), "Supervisor", bpm.secret("password"));
        assertTrue(CrmData.isLogged());
    }

    @Test
    public void logsInAndLogsACallWithEachForm() throws Exception {
        logIn();
        // CrmData must hold the session as its key and the csrf value as its security key. Joining
        // the pair compares both in one assertion.
        assertEquals(bpm.secrets.get("session") + "|" + bpm.secrets.get("csrf"), CrmData.getCrmKey() + "|" + CrmData.getCrmSecurityKey());

        EntityBaseConfig crm = CrmData.getConfigureCRM();
        Activity screen = CrmSteps.screen();
        // Before any contact exists, this search returns an empty array rather than null.
        assertEquals(0, crm.searchObjectEvent(screen, "15550100", true).length());
        ContactInfo ci = call("15550100", "Ann", "Lee", 125);
        ci.description = "Met at the fair";
        JSONObject created = new JSONObject(crm.createContactInCrm(screen, ci));
        JSONObject contact = bpm.table("Contact").get(0);
        // Name joins first and last name with a space, and the stored Id must equal the id the app
        // returned.
        assertEquals("Ann Lee|15550100|Met at the fair|" + created.getString("id"), contact.getString("Name") + "|"
                + contact.getString("MobilePhone") + "|" + contact.getString("Notes") + "|" + contact.getString("Id"));
        // Searching 5550100 still finds the contact stored as 15550100, so a partial number
        // matches. The result reports the type Contacts.
        JSONArray found = crm.searchObjectEvent(screen, "5550100", true);
        assertEquals(created.getString("id") + "|Contacts", found.getJSONObject(0).getString("Id") + "|"
                + found.getJSONObject(0).getJSONObject("attributes").getString("type"));

        // the call as an activity, its recording as the activity's file, then its notes updated
        ci.crmId = created.getString("id");
        // The recording is a file in the activity's cache dir. Its text content is looked for
        // later in the server's DataText.
        File rec = new File(screen.getCacheDir(), "call_rec.mp3");
        Files.write(rec.toPath(), "recorded-audio".getBytes());
        ci.voice_record_filename = rec.getPath();
        // Returns the Id of the Activity row it created, and that id ties the ActivityFile row to
        // the call.
        String callId = crm.sendDataAboutCallToCrm(screen, ci);
        JSONObject activity = bpm.table("Activity").get(0);
        assertEquals(callId + "|" + ci.crmId + "|Met at the fair", activity.getString("Id") + "|"
                + activity.getString("ContactId") + "|" + activity.getString("Notes"));
        JSONObject file = bpm.table("ActivityFile").get(0);
        // The file is named from the fn_record_call_en string plus .mp3, not from the local name
        // call_rec.mp3.
        assertEquals(callId + "|" + screen.getString(R.string.fn_record_call_en) + ".mp3", file.getString("ActivityId") + "|" + file.getString("Name"));
        assertTrue(file.getString("DataText").contains("recorded-audio"));
        // the activity cannot be read: nothing is written, and the update is left to be tried again
        bpm.table("Activity").remove(activity);
        assertFalse(crm.updateDataAboutCallToCrm(screen, callId, " Recording: https://files.example/r.mp3"));
        bpm.table("Activity").add(0, activity);
        assertTrue(crm.updateDataAboutCallToCrm(screen, callId, " Recording: https://files.example/r.mp3"));
        // The text is appended to the existing Notes, so the leading space in the argument becomes
        // the separator.
        assertEquals("Met at the fair Recording: https://files.example/r.mp3", activity.getString("Notes"));

        // The JSON that form returns, after the lambda has typed into the call form's views, is
        // what sendDataToCrm receives.
        JSONObject callForm = form(crm, screen, "call", v -> {
            type(v, R.id.title_edit, "Call back");
            type(v, R.id.note_edit, "Price list");
        });
        assertTrue(crm.sendDataToCrm(screen, ci, callForm));
        JSONObject task = form(crm, screen, "task", v -> type(v, R.id.title_edit, "Send the offer"));
        assertTrue(crm.sendDataToCrm(screen, ci, task));
        // Rows 1 and 2 follow the recorded call at row 0, in the order the forms were sent.
        JSONObject c = bpm.table("Activity").get(1), t = bpm.table("Activity").get(2);
        // The call row must carry the fixed CallDirectionId and the contact's id. The task row is
        // checked for its fixed category and priority ids.
        assertEquals("Call back|Price list|53f71b5f-7e17-4cf5-bf14-6a59212db422|" + ci.crmId, c.getString("Title") + "|"
                + c.getString("Notes") + "|" + c.getString("CallDirectionId") + "|" + c.getString("ContactId"));
        assertEquals("Send the offer|f51c4643-58e6-df11-971b-001d60e938c6|ab96fa02-7fe6-df11-971b-001d60e938c6",
                t.getString("Title") + "|" + t.getString("ActivityCategoryId") + "|" + t.getString("PriorityId"));
    }

    @Test
    public void aWrongPasswordShowsTheCrmsMessage() throws Exception {
        // The toast shows the server's message text as it is, and the app stays logged out.
        CrmSteps.logInUntilToast(CrmStandIn.httpUrl("bpm"), "Supervisor", "wrong");
        assertEquals("Invalid user name or password.", ShadowToast.getTextOfLatestToast());
        assertFalse(CrmData.isLogged());
    }

    @Test
    public void anEndedSessionLogsInAgainAndRetries() throws Exception {
        logIn();
        // Marking the server's session as ended makes the next request fail with the session
        // CrmData holds.
        bpm.secrets.put("session", "ended");
        ContactInfo ci = call("15550101", "Bob", "Ray", 5);
        // accountType 0 writes to the Lead table rather than Contact. First name lands in Contact
        // and last name in Account, as asserted below.
        ci.accountType = 0;
        JSONObject created = new JSONObject(CrmData.getConfigureCRM().createContactInCrm(CrmSteps.screen(), ci));
        JSONObject lead = bpm.table("Lead").get(0);
        assertEquals("Bob|Ray|" + created.getString("id"), lead.getString("Contact") + "|" + lead.getString("Account") + "|" + lead.getString("Id"));
        // CrmData's key must equal the session the server now holds, so the app logged in again
        // and kept the new value.
        assertEquals(bpm.secrets.get("session"), CrmData.getCrmKey());
    }
}
