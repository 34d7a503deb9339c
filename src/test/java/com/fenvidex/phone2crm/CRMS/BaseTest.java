/*
 * Drives the app's connector for "zendesksell" against a CrmStandIn server under Robolectric, and
 * checks what each step leaves in the server's tables. setUp gets the server before each test. The
 * first test then runs in a fixed order: log in, search, create the contact, search again, log the
 * call, update it and send a task form. Later steps reuse ids from earlier ones through ci.crmId
 * and callId, and rows are read by position, so reordering the steps changes which row each check
 * sees. The second test uses only the login screen.
 */
package com.fenvidex.phone2crm.CRMS;

import static com.fenvidex.phone2crm.tools.CrmSteps.form;
import static com.fenvidex.phone2crm.tools.CrmSteps.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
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

/** Zendesk Sell's job: password-grant login, the contact with its organisation, the call as a task and its update, the task form. */
@RunWith(RobolectricTestRunner.class)
public class BaseTest {
    private CrmStandIn.Crm base;

    @Before
    public void setUp() throws Exception {
        base = CrmSteps.standIn("base", "zendesksell");
    }

    @Test
    public void logsInAndLogsACallAndATask() throws Exception {
        LoginActivity login = CrmSteps.logInUntilClosed("ann@example.com", base.secret("password"));
        assertTrue(CrmData.isLogged());
        assertEquals(base.secret("token"), CrmData.getCrmKey());

        EntityBaseConfig crm = CrmData.getConfigureCRM();
        Activity screen = CrmSteps.screen();
        // For this connector an unknown number gives null rather than an empty array.
        assertNull(crm.searchObjectEvent(screen, "+1 555 0100", true));
        ContactInfo ci = CrmSteps.annOfAcme("+1 555 0100");
        JSONObject created = new JSONObject(crm.createContactInCrm(screen, ci));
        JSONObject contact = base.byId("contacts", created.getString("id"));
        // Row 0 of contacts is the organisation, which is created before the person, so the
        // person's contact_id must equal its id.
        JSONObject org = base.table("contacts").get(0);
        assertEquals("Ann|Lee|+1 555 0100|Met at the fair|Acme|true", contact.getString("first_name") + "|"
                + contact.getString("last_name") + "|" + contact.getString("mobile") + "|" + contact.getString("description")
                + "|" + org.getString("name") + "|" + org.getBoolean("is_organization"));
        assertEquals(org.get("id"), contact.get("contact_id"));
        // The search result comes back in the connector's common shape, with Id and an
        // attributes.type of Contacts.
        JSONObject found = crm.searchObjectEvent(screen, "+1 555 0100", true).getJSONObject(0);
        assertEquals(created.getString("id") + "|Contacts", found.getString("Id") + "|" + found.getJSONObject("attributes").getString("type"));

        // Setting crmId ties the call and the later form to the contact just created.
        ci.crmId = created.getString("id");
        String callId = crm.sendDataAboutCallToCrm(screen, ci);
        JSONObject callTask = base.byId("tasks", callId);
        assertEquals("contact|" + ci.crmId, callTask.getString("resource_type") + "|" + callTask.get("resource_id"));
        assertTrue(callTask.getString("content").endsWith("Met at the fair"));
        // The text passed is appended to the task's content as given, and its leading space
        // separates it from the description.
        assertTrue(crm.updateDataAboutCallToCrm(screen, callId, " https://files.example/r.mp3"));
        assertTrue(callTask.getString("content").endsWith("Met at the fair https://files.example/r.mp3"));

        JSONObject task = form(crm, screen, "task", v -> type(v, R.id.subject_edit, "Send the offer"));
        assertTrue(crm.sendDataToCrm(screen, ci, task));
        // This is row 1 because row 0 of tasks is the call logged above.
        JSONObject t = base.table("tasks").get(1);
        // No due date was entered, so the task is sent without a due_date field.
        assertEquals("Send the offer|contact|" + ci.crmId + "|false", t.getString("content") + "|"
                + t.getString("resource_type") + "|" + t.get("resource_id") + "|" + t.has("due_date"));
    }

    @Test
    public void aWrongPasswordShowsTheClasssMessage() throws Exception {
        LoginActivity login = CrmSteps.logInUntilToast("ann@example.com", "wrong");
        // The toast shows the app's own use_accesstoken string rather than text from the CRM.
        assertEquals(login.getString(R.string.use_accesstoken), ShadowToast.getTextOfLatestToast());
        assertFalse(CrmData.isLogged());
    }
}
