/*
 * Logs in to Agiled with a site address, user and API token, then uses the configured
 * EntityBaseConfig against the server that CrmSteps.standIn opens. The lead is created from call
 * details, found again by phone, linked to a call record that is later updated, and given a task
 * from the task form. Each step is checked by reading the server's leads, calls and tasks tables.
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

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import standin.CrmStandIn;

/** Agiled's job: API-key login, the lead found by phone or created, the call and its update, the task form. */
@RunWith(RobolectricTestRunner.class)
public class AgiledTest {
    private CrmStandIn.Crm agiled;

    @Before
    public void setUp() throws Exception {
        agiled = CrmSteps.standIn("agiled", "agiled");
    }

    @Test
    public void logsInAndLogsACallAndATask() throws Exception {
        // Arguments are the site address, user name and API token.
        LoginActivity login = CrmSteps.logInUntilClosed("https://my.agiled.app", "me", agiled.secret("api_token"));
        assertTrue(CrmData.isLogged());

        EntityBaseConfig crm = CrmData.getConfigureCRM();
        Activity screen = CrmSteps.screen();
        // Unlike the ACT and Apptivo tests, a search with no match returns an empty array here,
        // not null.
        assertEquals(0, crm.searchObjectEvent(screen, "+1 555 0100", true).length());
        // Builds the call details with phone, first name, last name and a 125-second duration.
        ContactInfo ci = call("+1 555 0100", "Ann", "Lee", 125);
        ci.description = "Met at the fair";
        JSONObject created = new JSONObject(crm.createContactInCrm(screen, ci));
        JSONObject lead = agiled.byId("leads", created.getString("id"));
        // Traced: with no company given, company_name takes the full name "Ann Lee", and the
        // e-mail is built from the phone's digits, 15550100, plus @inbound.com.
        assertEquals("Ann Lee|Ann Lee|+1 555 0100|15550100@inbound.com|Met at the fair", created.getString("name") + "|"
                + lead.getString("company_name") + "|" + lead.getString("mobile") + "|" + lead.getString("client_email")
                + "|" + lead.getString("note"));
        assertEquals(created.getString("id"), crm.searchObjectEvent(screen, "+1 555 0100", true).getJSONObject(0).getString("Id"));

        ci.crmId = created.getString("id");
        String callId = crm.sendDataAboutCallToCrm(screen, ci);
        JSONObject callRec = agiled.byId("calls", callId);
        // The call keeps its 125-second duration, is inbound, and points at the lead.
        assertEquals(ci.crmId + "|125|inbound", callRec.getString("lead_id") + "|" + callRec.getString("duration")
                + "|" + callRec.getString("direction"));
        assertTrue(crm.updateDataAboutCallToCrm(screen, callId, "https://files.example/r.mp3"));
        // The update appends the recording link to the note after a space.
        assertEquals("Met at the fair https://files.example/r.mp3", callRec.getString("note"));

        JSONObject task = form(crm, screen, "task", v -> type(v, R.id.edTaskTitle, "Send the offer"));
        assertTrue(crm.sendDataToCrm(screen, ci, task));
        JSONObject t = agiled.table("tasks").get(0);
        // The task is linked to the lead and starts out not complete.
        assertEquals("Send the offer|" + ci.crmId + "|false", t.getString("text") + "|" + t.getString("lead_id")
                + "|" + t.getBoolean("is_complete"));
    }

    @Test
    public void aWrongKeyShowsTheClasssMessage() throws Exception {
        LoginActivity login = CrmSteps.logInUntilToast("https://my.agiled.app", "me", "wrong");
        assertEquals(login.getString(R.string.invalidApiKey), ShadowToast.getTextOfLatestToast());
        assertFalse(CrmData.isLogged());
    }
}
