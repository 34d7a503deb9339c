/*
 * Runs the OroCRM connector under Robolectric against a CrmStandIn server reached by its http URL.
 * The main test logs in and checks the stored security key. It creates and finds a contact,
 * fetches two contacts in one id lookup, and logs a call with its duration, which it then updates
 * with a link. It then sends the call, task and event forms. A separate test reads the time from
 * DateUtils.getAtomicTime under a zone far from UTC and restores the default zone afterwards. The
 * last test expects the app's invalid_login_or_api toast for a wrong password, and no login.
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

import standin.CrmStandIn;

import java.util.TimeZone;

/** OroCRM's job: WSSE login stamped by the time server, a call and its update, the call, task and event forms. */
@RunWith(RobolectricTestRunner.class)
public class OroTest {
    private CrmStandIn.Crm oro;

    @Before
    public void setUp() throws Exception {
        oro = CrmSteps.standIn("oro", "oro");
    }

    @Test
    public void logsInAndLogsACallWithEachForm() throws Exception {
        // The login takes the server's http URL, the user admin and the password the server holds
        // in its secrets.
        LoginActivity login = CrmSteps.logInUntilClosed(CrmStandIn.httpUrl("oro"), "admin", oro.secret("password"));
        assertTrue(CrmData.isLogged());
        // After login, the stored security key is expected as 1:1.
        assertEquals("1:1", CrmData.getCrmSecurityKey());

        EntityBaseConfig crm = CrmData.getConfigureCRM();
        Activity screen = CrmSteps.screen();
        // With no match, this CRM's phone lookup is expected to give an empty array, not null.
        assertEquals(0, crm.searchObjectEvent(screen, "15550100", true).length());
        ContactInfo ci = call("15550100", "Ann", "Lee", 125);
        ci.description = "Met at the fair";
        JSONObject created = new JSONObject(crm.createContactInCrm(screen, ci));
        JSONObject contact = oro.byId("contacts", created.getString("id"));
        // The contact is expected with primaryPhone set to the number, the description, and owner
        // as the number 1.
        assertEquals("Ann|Lee|15550100|Met at the fair|1", contact.getString("firstName") + "|" + contact.getString("lastName")
                + "|" + contact.getString("primaryPhone") + "|" + contact.getString("description") + "|" + contact.getInt("owner"));
        JSONArray found = crm.searchObjectEvent(screen, "15550100", true);
        assertEquals(created.getString("id") + "|Contacts", found.getJSONObject(0).getString("Id") + "|"
                + found.getJSONObject(0).getJSONObject("attributes").getString("type"));
        // the people this number was saved to before: each is fetched
        String second = new JSONObject(crm.createContactInCrm(screen, call("15550111", "Bo", "Ray", 30))).getString("id");
        // Two ids, each with Type passed as the string 1, are expected to give two results.
        assertEquals(2, crm.searchObjectID(screen, new JSONArray().put(new JSONObject().put("Id", created.getString("id")).put("Type", "1"))
                .put(new JSONObject().put("Id", second).put("Type", "1"))).length());

        ci.crmId = created.getString("id");
        String callId = crm.sendDataAboutCallToCrm(screen, ci);
        JSONObject callRec = oro.byId("calls", callId);
        // The call's fourth argument, 125, read as seconds, is 2 × 60 + 5, so the duration is
        // expected as 00:02:05.
        assertEquals("Met at the fair|00:02:05|" + ci.crmId, callRec.getString("notes") + "|" + callRec.getString("duration")
                + "|" + callRec.getJSONArray("associations").getJSONObject(0).getString("entityId"));
        assertTrue(crm.updateDataAboutCallToCrm(screen, callId, "https://files.example/r.mp3"));
        // The update appends a newline, a space and then the link to the call's notes.
        assertEquals("Met at the fair\n https://files.example/r.mp3", callRec.getString("notes"));

        JSONObject callForm = form(crm, screen, "call", v -> {
            type(v, R.id.title_edit, "Call back");
            type(v, R.id.note_edit, "Price list");
        });
        assertTrue(crm.sendDataToCrm(screen, ci, callForm));
        JSONObject task = form(crm, screen, "task", v -> type(v, R.id.title_edit, "Send the offer"));
        assertTrue(crm.sendDataToCrm(screen, ci, task));
        JSONObject event = form(crm, screen, "event", v -> type(v, R.id.title_edit, "Visit"));
        assertTrue(crm.sendDataToCrm(screen, ci, event));
        // calls row 0 is the logged call, so the call form's record is row 1. Tasks land in task
        // and events in calendarevents.
        JSONObject c = oro.table("calls").get(1), t = oro.table("task").get(0), e = oro.table("calendarevents").get(0);
        // The form's call is expected with direction outgoing and the contact as its first
        // association's entityId.
        assertEquals("Call back|Price list|outgoing|" + ci.crmId, c.getString("subject") + "|" + c.getString("notes") + "|"
                + c.getString("direction") + "|" + c.getJSONArray("associations").getJSONObject(0).getString("entityId"));
        assertEquals("Send the offer|normal|open|false", t.getString("subject") + "|" + t.getString("taskPriority") + "|"
                + t.getString("status") + "|" + t.has("dueDate")); // no due date chosen: none sent
        // The event is expected in calendar 1 and not all-day. The string comparison below works
        // as a time comparison only while start and end share one fixed-width format.
        assertEquals("Visit|1|false", e.getString("title") + "|" + e.getInt("calendar") + "|" + e.getBoolean("allDay"));
        assertTrue(e.getString("end").compareTo(e.getString("start")) > 0);
    }

    /** The WSSE Created stamp's clock: the daytime server named by the setting, its UTC time right in any zone. */
    @Test
    public void theAtomicTimeIsReadFromTheTimeServer() throws Exception {
        // The default zone is saved so the finally block can restore it, keeping the change from
        // reaching later tests.
        TimeZone zone = TimeZone.getDefault();
        // Kolkata is 5 h 30 min from UTC, so a UTC reading shifted by the local offset would be
        // off by 19,800,000 ms, far beyond the 5000 ms allowed.
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Kolkata"));
        try {
            java.util.Calendar atomic = DateUtils.getAtomicTime();
            assertTrue(Math.abs(atomic.getTimeInMillis() - System.currentTimeMillis()) < 5000);
        } finally {
            TimeZone.setDefault(zone);
        }
    }

    @Test
    public void aWrongPasswordShowsTheClasssMessage() throws Exception {
        LoginActivity login = CrmSteps.logInUntilToast(CrmStandIn.httpUrl("oro"), "admin", "wrong");
        // A wrong password is expected to show the app's invalid_login_or_api text, whereas the
        // OnePage test expects the server's message.
        assertEquals(login.getString(R.string.invalid_login_or_api), ShadowToast.getTextOfLatestToast());
        assertFalse(CrmData.isLogged());
    }
}
