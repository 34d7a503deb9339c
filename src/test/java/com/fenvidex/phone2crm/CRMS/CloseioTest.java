/*
 * Exercises the Close connector under Robolectric against the CrmStandIn server "close"; before
 * each test, setUp sets the key the server expects. The main test logs in and searches. It then
 * creates a lead with its contact, looks the lead up by number and by id, logs and updates a call,
 * and sends the call and task forms, which both become task rows in order. The other tests check a
 * wrong key, a task form with an empty title, and a key changed on the server after login.
 */
package com.fenvidex.phone2crm.CRMS;

import static com.fenvidex.phone2crm.tools.CrmSteps.form;
import static com.fenvidex.phone2crm.tools.CrmSteps.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;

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

import standin.CrmStandIn;

/** Close's job: log in with the API key, then a call logged with each form the connector offers. */
@RunWith(RobolectricTestRunner.class)
public class CloseioTest {
    private CrmStandIn.Crm close;

    @Before
    public void setUp() throws Exception {
        close = CrmSteps.standIn("close", "close");
        // The server accepts only this key, so logging in with any other value fails.
        close.secrets.put("key", "api_key_of_ann");
    }

    @Test
    public void logsInAndLogsACallWithEachForm() throws Exception {
        // logInUntilAnswered returns the login screen, which is finishing only after a successful
        // login.
        assertTrue(CrmSteps.logInUntilAnswered("api_key_of_ann").isFinishing());
        assertTrue(CrmData.isLogged());

        EntityBaseConfig crm = CrmData.getConfigureCRM();
        Activity screen = CrmSteps.screen();
        // unknown number: nothing found, so the lead is created with its contact, then found by the number
        assertEquals(0, crm.searchObjectEvent(screen, "12025550123", true).length());
        // The lead is created with a leading plus, yet it is searched for without one.
        ContactInfo ci = CrmSteps.annOfAcme("+12025550123");
        JSONObject created = new JSONObject(crm.createContactInCrm(screen, ci));
        JSONObject lead = close.byId("lead", created.getString("id"));
        assertEquals("Acme|Met at the fair|Ann Lee|+12025550123", lead.getString("name") + "|" + lead.getString("description")
                + "|" + lead.getJSONArray("contacts").getJSONObject(0).getString("name") + "|"
                + lead.getJSONArray("contacts").getJSONObject(0).getJSONArray("phones").getJSONObject(0).getString("phone"));
        JSONArray found = crm.searchObjectEvent(screen, "12025550123", true);
        assertEquals(created.getString("id"), found.getJSONObject(0).getString("Id"));
        assertEquals("+12025550123", found.getJSONObject(0).getString("Phone"));
        // searchObjectID takes a list of Id and Type pairs and returns each record's name and
        // phone.
        JSONArray byId = crm.searchObjectID(screen, new JSONArray().put(new JSONObject().put("Id", created.getString("id")).put("Type", 0)));
        assertEquals("Ann Lee|+12025550123", byId.getJSONObject(0).getString("Name") + "|" + byId.getJSONObject(0).getString("Phone"));

        // the call, then its update: the duration joins the note
        ci.crmId = created.getString("id");
        String callId = crm.sendDataAboutCallToCrm(screen, ci);
        JSONObject activity = close.byId("call", callId);
        // The call keeps the duration of 125 and stores the number formatted with spaces and a
        // dash.
        assertEquals(ci.crmId + "|125|+1 202-555-0123", activity.getString("lead_id") + "|" + activity.getString("duration")
                + "|" + activity.getString("phone"));
        assertTrue(crm.updateDataAboutCallToCrm(screen, callId, "0:42"));
        // The update's text is appended to the note after a space.
        assertEquals("Met at the fair 0:42", activity.getString("note"));

        // each form type the connector offers becomes a task on the lead
        assertTrue(crm.sendDataToCrm(screen, ci, form(crm, screen, "call", v -> type(v, R.id.edTaskTitle, "Call back"))));
        assertTrue(crm.sendDataToCrm(screen, ci, form(crm, screen, "task", v -> type(v, R.id.edTaskTitle, "Send the offer"))));
        assertEquals("Call back|Send the offer", close.table("task").get(0).getString("text") + "|"
                + close.table("task").get(1).getString("text"));
        // Tasks are tied to the lead through lead_id.
        assertEquals(ci.crmId, close.table("task").get(1).getString("lead_id"));
    }

    @Test
    public void aWrongKeyShowsTheClassMessageAndAFormNeedsATitle() throws Exception {
        CrmSteps.logInUntilAnswered("not_the_key");
        // The toast repeats the CRM's own message for the rejected key.
        assertEquals("The API key is not valid", ShadowToast.getTextOfLatestToast());
        assertFalse(CrmData.isLogged());

        EntityBaseConfig crm = CrmData.getConfigureCRM();
        Activity screen = CrmSteps.screen();
        // The task layout is inflated and set up through configureInflateView, with nobody logged
        // in, so that saveDataToJson can be checked on its own.
        View v = LayoutInflater.from(screen).inflate(((Closeio) crm).getInflateResourceId("task"), null);
        crm.configureInflateView(screen, "task", v);
        type(v, R.id.edTaskTitle, "");
        // An empty title makes saveDataToJson refuse the form.
        assertFalse(((Closeio) crm).saveDataToJson());
    }

    @Test
    public void aKeyRevokedLaterSignsTheUserOut() throws Exception {
        CrmSteps.logInUntilAnswered("api_key_of_ann");
        // Changing the key on the server makes the app's key stale, so the next search returns
        // null and logs the user out.
        close.secrets.put("key", "rotated");
        assertNull(CrmData.getConfigureCRM().searchObjectEvent(CrmSteps.screen(), "Acme", true));
        assertFalse(CrmData.isLogged());
    }
}
