/*
 * Checks the API-key login path against a CrmStandIn server named freshsalesapi, and the lead
 * records it produces. The main test logs in with a full account address and a key. It creates a
 * lead, finds it by number and by id, and logs a call. The call's note is updated only once the
 * lead can be read again. Last, it sends the call and task forms. The other test checks that a
 * rejected key shows the server's own message and leaves the app logged out.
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

/** Freshsales (API key)'s job: log in with the account's address and key, then a lead, a call with its note and update, the call and task forms. */
@RunWith(RobolectricTestRunner.class)
public class FreshsalesApiTest {
    private CrmStandIn.Crm fs;

    @Before
    public void setUp() throws Exception {
        fs = CrmSteps.standIn("freshsalesapi", "freshsalesapi");
    }

    @Test
    public void logsInAndLogsACallWithEachForm() throws Exception {
        // the full address as the account shows it (it once became https://standin..myfreshworks.com)
        LoginActivity login = CrmSteps.logInUntilClosed("https://standin.myfreshworks.com", fs.secret("apikey"));
        assertTrue(CrmData.isLogged());
        // The address is stored exactly as typed, with its scheme and full host.
        assertEquals("https://standin.myfreshworks.com", CrmData.getCrmUrl());

        EntityBaseConfig crm = CrmData.getConfigureCRM();
        Activity screen = CrmSteps.screen();
        ContactInfo ci = call("+1 555 0101", "Bo", "Kim", 60);
        // accountType 0 makes createContactInCrm write to leads. directionType 2 shows up below as
        // call_direction false.
        ci.accountType = 0;
        ci.directionType = 2;
        JSONObject created = new JSONObject(crm.createContactInCrm(screen, ci));
        JSONObject lead = fs.byId("leads", created.getString("id"));
        assertEquals("Bo|Kim|+1 555 0101", lead.getString("first_name") + "|" + lead.getString("last_name") + "|"
                + lead.getString("mobile_number"));
        // Searching by the formatted number returns the new lead with the type lead.
        JSONObject found = crm.searchObjectEvent(screen, "+1 555 0101", true).getJSONObject(0);
        assertEquals(created.getString("id") + "|lead", found.getString("Id") + "|" + found.getJSONObject("attributes").getString("type"));
        // searchObjectID takes an array of Id and Type pairs, with Type 0 matching the lead set
        // above. The row it returns joins first and last name as Name.
        JSONObject byId = crm.searchObjectID(screen, new JSONArray().put(new JSONObject().put("Id", created.get("id")).put("Type", 0)))
                .getJSONObject(0);
        assertEquals("Bo Kim|+1 555 0101", byId.getString("Name") + "|" + byId.getString("Phone"));

        ci.crmId = created.getString("id");
        String callRef = crm.sendDataAboutCallToCrm(screen, ci);
        JSONObject phoneCall = fs.table("phone_calls").get(0);
        // The call must target the lead by its type and id.
        assertEquals("false|lead|" + ci.crmId, phoneCall.get("call_direction") + "|" + phoneCall.getString("targetable_type")
                + "|" + phoneCall.getJSONObject("targetable").get("id"));
        // The call row points at its note through note_id. The note's description is saved first
        // so the failed update can be shown to leave it unchanged.
        JSONObject note = fs.byId("notes", phoneCall.get("note_id"));
        String noted = note.getString("description");
        // the lead cannot be read: its note is not overwritten, and the update is left to be tried again
        fs.table("leads").remove(lead);
        // With the lead removed, the update returns false and writes nothing. Adding the lead back
        // lets the same call reference succeed.
        assertFalse(crm.updateDataAboutCallToCrm(screen, callRef, "https://files.example/r.mp3"));
        assertEquals(noted, note.getString("description"));
        fs.table("leads").add(lead);
        assertTrue(crm.updateDataAboutCallToCrm(screen, callRef, "https://files.example/r.mp3"));
        // The URL is appended on a new line after a space. The note's targetable_type is Lead,
        // capitalised, unlike the call's lead.
        assertTrue(note.getString("description").endsWith("\n https://files.example/r.mp3"));
        assertEquals("Lead", note.getString("targetable_type"));

        // The call form lands in appointments and the task form in tasks.
        assertTrue(crm.sendDataToCrm(screen, ci, form(crm, screen, "call", v -> type(v, R.id.title_edit, "Call back"))));
        assertTrue(crm.sendDataToCrm(screen, ci, form(crm, screen, "task", v -> type(v, R.id.title_edit, "Send the offer"))));
        JSONObject c = fs.table("appointments").get(0), t = fs.table("tasks").get(0);
        // Only the title was typed, and the call still gets the time zone UTC and carries an
        // outcome_id.
        assertEquals("Call back|Lead|UTC|true", c.getString("title") + "|" + c.getString("targetable_type") + "|" + c.getString("time_zone")
                + "|" + c.has("outcome_id"));
        assertEquals("Send the offer|Lead|" + ci.crmId, t.getString("title") + "|" + t.getString("targetable_type") + "|"
                + t.get("targetable_id"));
    }

    @Test
    public void aWrongKeyShowsTheServersMessage() throws Exception {
        // The address here is only standin. The rejected key's message from the server is shown
        // unchanged.
        CrmSteps.logInUntilToast("standin", "wrong");
        assertEquals("You are not authorized to perform this action", ShadowToast.getTextOfLatestToast());
        assertFalse(CrmData.isLogged());
    }
}
