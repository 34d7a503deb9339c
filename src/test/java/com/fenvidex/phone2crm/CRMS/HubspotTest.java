/*
 * Drives the HubSpot connector against the in-process server from CrmSteps.standIn after an OAuth
 * sign-in through CrmSteps.oauthSignIn. It checks the contact, the search results, the call
 * engagement with its uploaded recording, and the call, task and deal forms. The last test changes
 * the server's secrets to force a token refresh and then a refused refresh. Each time it checks
 * what crmLogin leaves in CrmData.
 */
package com.fenvidex.phone2crm.CRMS;

import static com.fenvidex.phone2crm.tools.CrmSteps.form;
import static com.fenvidex.phone2crm.tools.CrmSteps.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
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
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

import standin.CrmStandIn;

/** HubSpot's job: OAuth sign-in, then a call (with its recording) logged with each form the connector offers. */
@RunWith(RobolectricTestRunner.class)
public class HubspotTest {
    private CrmStandIn.Crm hubspot;

    @Before
    public void setUp() throws Exception {
        hubspot = CrmSteps.standIn("hubspot", "hubspot");
    }

    @Test
    public void signsInAndLogsACallWithEachForm() throws Exception {
        // oauthSignIn(true) accepts the code, and the sign-in activity must finish with RESULT_OK.
        assertEquals(Activity.RESULT_OK, shadowOf(CrmSteps.oauthSignIn(true)).getResultCode());
        assertTrue(CrmData.isLogged());

        EntityBaseConfig crm = CrmData.getConfigureCRM();
        Activity screen = CrmSteps.screen();
        // With no contact yet, this connector's search returns null rather than an empty array.
        assertNull(crm.searchObjectEvent(screen, "+12025550123", true));
        ContactInfo ci = CrmSteps.annOfAcme("+12025550123");
        JSONObject created = new JSONObject(crm.createContactInCrm(screen, ci));
        JSONObject props = hubspot.byId("contacts", created.getString("id")).getJSONObject("properties");
        // The call's description is stored in the contact's message property.
        assertEquals("Ann|Lee|Acme|+12025550123|Met at the fair", props.getJSONObject("firstname").get("value") + "|"
                + props.getJSONObject("lastname").get("value") + "|" + props.getJSONObject("company").get("value") + "|"
                + props.getJSONObject("phone").get("value") + "|" + props.getJSONObject("message").get("value"));
        JSONObject found = crm.searchObjectEvent(screen, "+12025550123", true).getJSONObject(0);
        assertEquals(created.getString("id") + "|Ann Lee|+12025550123", found.getString("Id") + "|" + found.getString("Name")
                + "|" + found.getString("Phone"));
        // Type 1 asks for a contact; trim keeps the check independent of spaces around the
        // returned name.
        assertEquals("Ann Lee", crm.searchObjectID(screen, new JSONArray().put(new JSONObject()
                .put("Id", created.getString("id")).put("Type", 1))).getJSONObject(0).getString("Name").trim());

        // the call with its recording: uploaded, then linked into the engagement
        File rec = File.createTempFile("call_", ".mp3");
        Files.write(rec.toPath(), "RIFF-audio".getBytes());
        ci.crmId = created.getString("id");
        ci.voice_record_filename = rec.getPath();
        // The returned id is the engagement's, and the duration is sent in milliseconds, here
        // 125000.
        String callId = crm.sendDataAboutCallToCrm(screen, ci);
        JSONObject eng = hubspot.byId("engagements", callId);
        assertEquals("CALL|" + ci.crmId + "|125000", eng.getJSONObject("engagement").getString("type") + "|"
                + eng.getJSONObject("associations").getJSONArray("contactIds").get(0) + "|"
                + eng.getJSONObject("metadata").get("durationMilliseconds"));
        JSONObject file = hubspot.table("files").get(0);
        // The uploaded file holds the recording's bytes in folder call_tracker. Its friendly_url
        // becomes recordingUrl and its id the attachment, which ties the two together.
        assertEquals("RIFF-audio|call_tracker", file.getString("content") + "|" + file.getString("folderPath"));
        assertEquals(file.getString("friendly_url"), eng.getJSONObject("metadata").getString("recordingUrl"));
        assertEquals(file.get("id"), eng.getJSONArray("attachments").getJSONObject(0).get("id"));
        assertTrue(eng.getJSONObject("metadata").getString("body").contains("Met at the fair"));

        // each form type: a call task reminded on its due date (now), a task without reminder, a deal
        long before = System.currentTimeMillis() - 120_000;
        // Status position 2 is sent as COMPLETED, and the note becomes a paragraph-wrapped body.
        assertTrue(crm.sendDataToCrm(screen, ci, form(crm, screen, "call", v -> {
            type(v, R.id.title_edit, "Call back");
            type(v, R.id.note_edit, "Bring the price list");
            ((Spinner) v.findViewById(R.id.status_spinner)).setSelection(2);
        })));
        // Reminder position 4 is sent as reminders -3, with no default-reminder flag.
        assertTrue(crm.sendDataToCrm(screen, ci, form(crm, screen, "task", v -> {
            type(v, R.id.title_edit, "Send the offer");
            ((Spinner) v.findViewById(R.id.reminder_type)).setSelection(4);
        })));
        // Stage position 5 is sent as dealstage closedwon. Properties form a name/value list, so
        // they are matched as text.
        assertTrue(crm.sendDataToCrm(screen, ci, form(crm, screen, "deal", v -> {
            type(v, R.id.title_edit, "Acme order");
            type(v, R.id.amount_edit, "1200");
            ((Spinner) v.findViewById(R.id.stage_spinner)).setSelection(5);
        })));
        // Engagement 0 is the logged call, so the forms' engagements start at index 1.
        JSONObject m1 = hubspot.table("engagements").get(1).getJSONObject("metadata");
        assertEquals("Call back|<p>Bring the price list</p>|COMPLETED|CALL|true", m1.get("subject") + "|" + m1.get("body")
                + "|" + m1.get("status") + "|" + m1.get("taskType") + "|" + m1.get("sendDefaultReminder"));
        assertTrue("reminded at the due time", Math.abs(m1.getLong("reminders") - before) < 240_000);
        JSONObject m2 = hubspot.table("engagements").get(2).getJSONObject("metadata");
        assertEquals("Send the offer|NOT_STARTED|-3|false", m2.get("subject") + "|" + m2.get("status") + "|"
                + m2.get("reminders") + "|" + m2.has("sendDefaultReminder"));
        JSONArray deal = hubspot.table("deals").get(0).getJSONArray("properties");
        assertTrue(deal.toString(), deal.toString().contains("{\"name\":\"dealname\",\"value\":\"Acme order\"}")
                && deal.toString().contains("{\"name\":\"amount\",\"value\":\"1200\"}")
                && deal.toString().contains("{\"name\":\"dealstage\",\"value\":\"closedwon\"}"));
        assertEquals(ci.crmId, hubspot.table("deals").get(0).getJSONObject("associations").getJSONArray("associatedVids").get(0).toString());
    }

    @Test
    public void aRefusedCodeLeavesTheUserLoggedOut() throws Exception {
        assertEquals(Activity.RESULT_CANCELED, shadowOf(CrmSteps.oauthSignIn(false)).getResultCode());
        // A refused code still shows a toast and finishes with RESULT_CANCELED.
        assertNotNull(ShadowToast.getTextOfLatestToast());
        assertFalse(CrmData.isLogged());
    }

    @Test
    public void anExpiredTokenIsRefreshedOnceAndARevokedOneClearsTheAccount() throws Exception {
        CrmSteps.oauthSignIn(true);
        EntityBaseConfig crm = CrmData.getConfigureCRM();
        // The stored access token no longer matches the server, so crmLogin, given only that
        // token, must refresh it. CrmData then holds the server's new token as its password.
        hubspot.secrets.put("access", "expired");
        assertNotNull(crm.crmLogin(CrmSteps.screen(), "", "", CrmData.getCrmPassword(), ""));
        assertEquals(hubspot.secrets.get("access"), CrmData.getCrmPassword());

        hubspot.secrets.put("access", "expired");
        // With the refresh token revoked too, the refresh fails: crmLogin returns "", the security
        // key is cleared and the user is logged out.
        hubspot.secrets.put("refresh", "revoked");
        assertEquals("", crm.crmLogin(CrmSteps.screen(), "", "", CrmData.getCrmPassword(), ""));
        assertEquals("", CrmData.getCrmSecurityKey());
        assertFalse(CrmData.isLogged());
    }
}
