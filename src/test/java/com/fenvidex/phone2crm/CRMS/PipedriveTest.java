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
import android.widget.CheckBox;

import com.fenvidex.phone2crm.CrmData;
import com.fenvidex.phone2crm.R;
import com.fenvidex.phone2crm.activity.OauthWebActivity;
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

/** Pipedrive's job: OAuth sign-in, then a call logged with each form the connector offers. */
@RunWith(RobolectricTestRunner.class)
public class PipedriveTest {
    private CrmStandIn.Crm pipedrive;

    @Before
    public void setUp() throws Exception {
        pipedrive = CrmSteps.standIn("pipedrive", "pipedrive");
    }

    /**
     * One long scenario because each step feeds the next: the created contact's id becomes
     * ci.crmId, and the id of the logged call is what the update is sent to.
     */
    @Test
    public void signsInAndLogsACallWithEachForm() throws Exception {
        OauthWebActivity web = CrmSteps.oauthSignIn(true);
        assertEquals(Activity.RESULT_OK, shadowOf(web).getResultCode());
        assertTrue(CrmData.isLogged());
        // The access token is kept as the CRM password and the refresh token as the security key,
        // so later refresh logic reads them from those two slots.
        assertEquals(pipedrive.secrets.get("access"), CrmData.getCrmPassword());
        assertEquals(pipedrive.secrets.get("refresh"), CrmData.getCrmSecurityKey());

        EntityBaseConfig crm = CrmData.getConfigureCRM();
        Activity screen = CrmSteps.screen();
        // unknown number: nothing found, so the contact is created, then found by its number
        assertNull(crm.searchObjectEvent(screen, "+1 555 0100", true));
        ContactInfo ci = CrmSteps.annOfAcme("+1 555 0100");
        JSONObject created = new JSONObject(crm.createContactInCrm(screen, ci));
        JSONObject person = pipedrive.byId("persons", created.getString("id"));
        assertEquals("Ann Lee", person.getString("name"));
        // The contact's note is stored under the key of the first custom person field, so the key
        // is looked up in personFields rather than hard-coded.
        assertEquals("Met at the fair", person.getString(pipedrive.table("personFields").get(0).getString("key")));
        // Giving a company makes the connector create an organization and link the person to it,
        // so org_id must equal that organization's id.
        assertEquals(pipedrive.table("organizations").get(0).get("id"), person.get("org_id"));
        // Searching the digits alone, 15550100, still finds the contact created as +1 555 0100, so
        // matching ignores spaces and the plus sign.
        JSONArray found = crm.searchObjectEvent(screen, "15550100", true);
        assertEquals(created.getString("id"), found.getJSONObject(0).getString("Id"));

        // the call, then its update with the recording's link in place of the "later" note
        ci.crmId = created.getString("id");
        String callId = crm.sendDataAboutCallToCrm(screen, ci);
        JSONObject activity = pipedrive.byId("activities", callId);
        assertEquals("call", activity.getString("type"));
        // Duration is written as hours:minutes; a 125-second call, as the Solve360 and Salesforce
        // tests record for the same helper contact, gives 00:02 with the 5 seconds dropped.
        assertEquals("00:02", activity.getString("duration"));
        assertEquals(ci.crmId, activity.getString("person_id"));
        // Until a recording link exists, the note carries the app's placeholder string, which the
        // update below replaces.
        assertTrue(activity.getString("note").contains(screen.getString(R.string.audio_file_add_later)));
        assertTrue(crm.updateDataAboutCallToCrm(screen, callId, "Recording: https://files.example/r.mp3"));
        // After the update, the note is the original text, then " \n ", then the given text, with
        // the placeholder gone.
        assertEquals("Met at the fair \n Recording: https://files.example/r.mp3", activity.getString("note"));

        // each form type the connector offers
        JSONObject callForm = form(crm, screen, "call", v -> {
            type(v, R.id.title_edit, "Call back");
            type(v, R.id.note_edit, "Bring the price list");
            ((CheckBox) v.findViewById(R.id.status_checkbox)).setChecked(true);
        });
        // The call form marks its checkbox, which must arrive as done = 1 on the second activity
        // row.
        assertTrue(crm.sendDataToCrm(screen, ci, callForm));
        JSONObject task = form(crm, screen, "task", v -> type(v, R.id.title_edit, "Send the offer"));
        assertTrue(crm.sendDataToCrm(screen, ci, task));
        JSONObject deal = form(crm, screen, "deal", v -> {
            type(v, R.id.title_edit, "Acme order");
            type(v, R.id.value_edit, "1200");
            type(v, R.id.note_edit, "Needs 12 units");
        });
        assertTrue(crm.sendDataToCrm(screen, ci, deal));

        // Row 0 is the call logged above, so the call form's activity is row 1 and the task's is
        // row 2.
        JSONObject a1 = pipedrive.table("activities").get(1), a2 = pipedrive.table("activities").get(2);
        assertEquals("call|Call back|Bring the price list|1", a1.getString("type") + "|" + a1.getString("subject")
                + "|" + a1.getString("note") + "|" + a1.getString("done"));
        assertEquals("task|Send the offer|0", a2.getString("type") + "|" + a2.getString("subject") + "|" + a2.getString("done"));
        JSONObject d = pipedrive.table("deals").get(0);
        assertEquals("Acme order|1200|" + ci.crmId, d.getString("title") + "|" + d.getString("value") + "|" + d.getString("person_id"));
        assertEquals(pipedrive.table("stages").get(0).get("id"), d.getInt("stage_id"));
        // The deal form's note is not stored on the deal itself but as a separate record in the
        // notes table.
        assertEquals("Needs 12 units", pipedrive.table("notes").get(0).getString("content"));
    }

    /**
     * A refused authorization code must cancel the sign-in activity and show the CRM's own error
     * text as the toast.
     */
    @Test
    public void aRefusedCodeShowsTheCrmsErrorAndLeavesTheUserLoggedOut() throws Exception {
        OauthWebActivity web = CrmSteps.oauthSignIn(false);
        assertEquals(Activity.RESULT_CANCELED, shadowOf(web).getResultCode());
        assertEquals("invalid_grant", ShadowToast.getTextOfLatestToast());
        assertFalse(CrmData.isLogged());
    }

    /**
     * Refresh succeeds once for an expired access token; if the refresh token is also refused,
     * login fails and the session is cleared.
     */
    @Test
    public void anExpiredTokenIsRefreshedOnceAndARevokedOneAsksToLogInAgain() throws Exception {
        CrmSteps.oauthSignIn(true);
        EntityBaseConfig crm = CrmData.getConfigureCRM();
        pipedrive.secrets.put("access", "expired");
        assertNotNull(crm.crmLogin(CrmSteps.screen(), "", "", "", ""));
        assertEquals(pipedrive.secrets.get("access"), CrmData.getCrmPassword());

        pipedrive.secrets.put("access", "expired");
        pipedrive.secrets.put("refresh", "revoked");
        // Here both tokens are refused, so crmLogin returns null and CrmData reports the user as
        // logged out.
        assertNull(crm.crmLogin(CrmSteps.screen(), "", "", "", ""));
        assertFalse(CrmData.isLogged());
    }
}
