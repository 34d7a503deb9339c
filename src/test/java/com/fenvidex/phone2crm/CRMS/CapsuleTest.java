/*
 * Exercises the Capsule connector under Robolectric against the CrmStandIn server "capsule",
 * signing in through OauthWebActivity with oauthSignIn. The main test searches, creates a person
 * party with its organisation, logs the call as a task, updates it, and sends the call and task
 * forms. Task rows are read by position in creation order. The second test covers a refused
 * sign-in, a refresh of an expired access token through crmLogin, and the sign-out that follows
 * when the refresh token is no longer accepted.
 */
package com.fenvidex.phone2crm.CRMS;

import static com.fenvidex.phone2crm.tools.CrmSteps.form;
import static com.fenvidex.phone2crm.tools.CrmSteps.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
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

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.CrmStandIn;

/** Capsule's job: OAuth sign-in, then a call logged and updated, and the call and task forms. */
@RunWith(RobolectricTestRunner.class)
public class CapsuleTest {
    private CrmStandIn.Crm capsule;

    @Before
    public void setUp() throws Exception {
        capsule = CrmSteps.standIn("capsule", "capsule");
    }

    @Test
    public void signsInAndLogsACallWithEachForm() throws Exception {
        // Passing true approves the sign-in, so the web activity ends with RESULT_OK.
        OauthWebActivity web = CrmSteps.oauthSignIn(true);
        assertEquals(Activity.RESULT_OK, shadowOf(web).getResultCode());
        assertTrue(CrmData.isLogged());
        // The security key keeps the refresh token the server issued.
        assertEquals(capsule.secrets.get("refresh"), CrmData.getCrmSecurityKey());

        EntityBaseConfig crm = CrmData.getConfigureCRM();
        Activity screen = CrmSteps.screen();
        // For this connector an unknown number gives null.
        assertNull(crm.searchObjectEvent(screen, "+1 555 0100", true));
        ContactInfo ci = CrmSteps.annOfAcme("+1 555 0100");
        JSONObject created = new JSONObject(crm.createContactInCrm(screen, ci));
        JSONObject party = capsule.byId("parties", created.getString("id"));
        // The organisation is nested in the party by name, and the description is sent as about.
        assertEquals("person|Ann|Lee|+1 555 0100|Acme|Met at the fair", party.getString("type") + "|" + party.getString("firstName")
                + "|" + party.getString("lastName") + "|" + party.getJSONArray("phoneNumbers").getJSONObject(0).getString("number")
                + "|" + party.getJSONObject("organisation").getString("name") + "|" + party.getString("about"));
        assertEquals(created.getString("id"), crm.searchObjectEvent(screen, "+1 555 0100", true).getJSONObject(0).getString("Id"));

        // the call as a completed task of category Call; the update adds the recording's link to its detail
        ci.crmId = created.getString("id");
        String callId = crm.sendDataAboutCallToCrm(screen, ci);
        JSONObject task = capsule.byId("tasks", callId);
        assertEquals("Call|COMPLETED|" + ci.crmId, task.getJSONObject("category").getString("name") + "|"
                + task.getString("status") + "|" + task.getJSONObject("party").get("id"));
        // The text is appended to the task's detail, and the check passes detail as its message so
        // a failure shows it.
        assertTrue(crm.updateDataAboutCallToCrm(screen, callId, "https://files.example/r.mp3"));
        assertTrue(task.getString("detail"), task.getString("detail").endsWith("https://files.example/r.mp3"));

        JSONObject callForm = form(crm, screen, "call", v -> {
            type(v, R.id.title_edit, "Call back");
            type(v, R.id.note_edit, "Bring the price list");
            ((CheckBox) v.findViewById(R.id.repeatCheck)).setChecked(true);
            // With repeat ticked, 2 becomes the repeat interval, and the frequency comes out as
            // WEEKLY without being typed.
            type(v, R.id.reminderEditText, "2");
        });
        assertTrue(crm.sendDataToCrm(screen, ci, callForm));
        JSONObject taskForm = form(crm, screen, "task", v -> type(v, R.id.title_edit, "Send the offer"));
        assertTrue(crm.sendDataToCrm(screen, ci, taskForm));

        // These are rows 1 and 2 of tasks; row 0 is the call task logged above.
        JSONObject c = capsule.table("tasks").get(1), t = capsule.table("tasks").get(2);
        assertEquals("Call back|Bring the price list|Call|WEEKLY|2", c.getString("description") + "|" + c.getString("detail")
                + "|" + c.getJSONObject("category").getString("name") + "|" + c.getJSONObject("repeat").getString("frequency")
                + "|" + c.getJSONObject("repeat").getInt("interval"));
        // The task form's task has no category, unlike the call form's.
        assertEquals("Send the offer|false", t.getString("description") + "|" + t.has("category"));
    }

    @Test
    public void anExpiredTokenIsRefreshedAndAFailedRefreshSignsOut() throws Exception {
        // Passing false refuses the sign-in, so the activity ends cancelled and nobody is logged
        // in.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(CrmSteps.oauthSignIn(false)).getResultCode());
        assertFalse(CrmData.isLogged());

        CrmSteps.oauthSignIn(true);
        EntityBaseConfig crm = CrmData.getConfigureCRM();
        // An expired access token makes the next crmLogin refresh it: it returns "1" and stores
        // the new token as the CRM password.
        capsule.secrets.put("access", "expired");
        assertEquals("1", crm.crmLogin(CrmSteps.screen(), "", "", "", ""));
        assertEquals(capsule.secrets.get("access"), CrmData.getCrmPassword());

        capsule.secrets.put("access", "expired");
        capsule.secrets.put("refresh", "revoked");
        // With the refresh token also revoked, crmLogin returns null, logs the user out and clears
        // the stored password to an empty string.
        assertNull(crm.crmLogin(CrmSteps.screen(), "", "", "", ""));
        assertFalse(CrmData.isLogged());
        assertEquals("", CrmData.getCrmPassword());
    }
}
