/*
 * Checks the Workbooks connector against a CrmStandIn server. The login takes only an e-mail and a
 * password. After that, the EntityBaseConfig from CrmData searches for the number, then creates a
 * person together with an organisation and a note. It logs the call as a task, appends a recording
 * link and sends a task form. Each write is found in the server's tables, either by the id the
 * connector returns or by insertion order.
 */
package com.fenvidex.phone2crm.CRMS;

import static com.fenvidex.phone2crm.tools.CrmSteps.form;
import static com.fenvidex.phone2crm.tools.CrmSteps.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.Spinner;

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

/** Workbooks' job: login with its session and queues, the person with employer and note found or created, the call task and its update, the task form. */
@RunWith(RobolectricTestRunner.class)
public class WorkbooksTest {
    /**
     * Handle on the server for the current test, giving access to its tables, rows by id, and
     * secrets.
     */
    private CrmStandIn.Crm wb;

    @Before
    public void setUp() throws Exception {
        wb = CrmSteps.standIn("workbooks", "workbooks");
    }

    @Test
    public void logsInAndLogsACallAndATask() throws Exception {
        // Unlike the other connectors no address is passed, only the e-mail and the server's
        // password.
        LoginActivity login = CrmSteps.logInUntilClosed("ann@example.com", wb.secret("password"));
        assertTrue(CrmData.isLogged());

        EntityBaseConfig crm = CrmData.getConfigureCRM();
        Activity screen = CrmSteps.screen();
        assertNull(crm.searchObjectEvent(screen, "+1 555 0100", true));
        // annOfAcme supplies the contact the assertions expect: first name Ann, last name Lee,
        // organisation Acme, and the description Met at the fair.
        ContactInfo ci = CrmSteps.annOfAcme("+1 555 0100");
        JSONObject created = new JSONObject(crm.createContactInCrm(screen, ci));
        JSONObject person = wb.byId("crm/people", created.getString("id"));
        JSONObject org = wb.table("crm/organisations").get(0);
        JSONObject note = wb.table("notes").get(0);
        // The returned name puts the last name first ("Lee Ann"), while the person row keeps both
        // parts apart; the number lands in main_location.telephone.
        assertEquals("Lee Ann|Lee|Ann|+1 555 0100|11|Acme", created.getString("name") + "|" + person.getString("person_last_name")
                + "|" + person.getString("person_first_name") + "|" + person.getString("main_location.telephone")
                + "|" + person.getString("assigned_to") + "|" + org.getString("name"));
        // The person points at the new organisation through employer_link, and the description
        // becomes a note attached to the person by resource type and id.
        assertEquals(org.get("id") + "|Private::Crm::Person|" + person.get("id") + "|Met at the fair", person.getString("employer_link")
                + "|" + note.getString("resource_type") + "|" + note.getString("resource_id") + "|" + note.getString("text"));
        assertEquals(created.getString("id"), crm.searchObjectEvent(screen, "+1 555 0100", true).getJSONObject(0).getString("Id"));

        ci.crmId = created.getString("id");
        String callId = crm.sendDataAboutCallToCrm(screen, ci);
        // The task is looked up by the id the connector returned, and the same object is checked
        // again after the update below.
        JSONObject task = wb.byId("activity/tasks", callId);
        assertEquals("Phone call|New|" + ci.crmId + "|Private::Crm::Person", task.getString("activity_type") + "|"
                + task.getString("activity_status") + "|" + task.getString("primary_contact_id") + "|" + task.getString("primary_contact_type"));
        // Only containment is asserted here; the exact description text is asserted after the
        // update.
        assertTrue(task.getString("description").contains("Met at the fair"));
        assertTrue(crm.updateDataAboutCallToCrm(screen, callId, "https://files.example/r.mp3"));
        // Unlike vtiger, the link is passed without a leading space; the update wraps the old text
        // and the link in a div with a <br> between them, and the whole value starts with a space.
        assertEquals(" <div>Met at the fair <br> https://files.example/r.mp3</div>", task.getString("description"));

        // The title becomes the task name and the note becomes the div-wrapped description;
        // spinner position 1 is stored as priority High.
        JSONObject form = form(crm, screen, "task", v -> {
            type(v, R.id.title_edit, "Send the offer");
            type(v, R.id.note_edit, "With the price list");
            ((Spinner) v.findViewById(R.id.priority_spinner)).setSelection(1);
        });
        assertTrue(crm.sendDataToCrm(screen, ci, form));
        // Row 1, because row 0 is the task created for the call.
        JSONObject t = wb.table("activity/tasks").get(1);
        assertEquals("Send the offer| <div>With the price list</div>|To-do|New|High|" + ci.crmId, t.getString("name") + "|"
                + t.getString("description") + "|" + t.getString("activity_type") + "|" + t.getString("activity_status") + "|"
                + t.getString("activity_priority") + "|" + t.getString("primary_contact_id"));
    }

    @Test
    public void aWrongPasswordShowsTheCrmsMessage() throws Exception {
        CrmSteps.logInUntilToast("ann@example.com", "wrong");
        // Here the toast carries the server's own message text rather than an app string resource.
        assertEquals("Invalid username or password", ShadowToast.getTextOfLatestToast());
        assertFalse(CrmData.isLogged());
    }
}
