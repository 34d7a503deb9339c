/*
 * Checks login with a user name and an access key against a CrmStandIn server named vtiger, and
 * the records written there. Login stores 19x1 as CrmData's key. The created contact is assigned
 * to that value and linked to a new account. Search is checked against both the mobile and the
 * phone field. The logged call and the task, event and call forms all land in the Events table, in
 * the order they were sent.
 */
package com.fenvidex.phone2crm.CRMS;

import static com.fenvidex.phone2crm.tools.CrmSteps.call;
import static com.fenvidex.phone2crm.tools.CrmSteps.form;
import static com.fenvidex.phone2crm.tools.CrmSteps.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.CheckBox;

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

/** vtiger's job: log in with user name and access key, then a call logged with each form. */
@RunWith(RobolectricTestRunner.class)
public class VtigerTest {
    private CrmStandIn.Crm vtiger;

    @Before
    public void setUp() throws Exception {
        vtiger = CrmSteps.standIn("vtiger", "vtiger");
    }

    @Test
    public void logsInAndLogsACallWithEachForm() throws Exception {
        // The address is given with a trailing slash, and login still succeeds.
        LoginActivity login = CrmSteps.logInUntilClosed(CrmStandIn.httpUrl("vtiger") + "/", "admin", vtiger.secret("accesskey"));
        assertTrue(CrmData.isLogged());
        // This key value comes back later as the contact's assigned_user_id.
        assertEquals("19x1", CrmData.getCrmKey());

        EntityBaseConfig crm = CrmData.getConfigureCRM();
        Activity screen = CrmSteps.screen();
        // Search returns null, not an empty array, when nothing matches.
        assertNull(crm.searchObjectEvent(screen, "+1 555 0100", true));
        ContactInfo ci = call("+1 555 0100", "Ann", "Lee", 125);
        // Both company and account are set, and the contact is linked by account_id to the one
        // Accounts row.
        ci.company = ci.account = "Acme";
        ci.description = "Met at the fair";
        JSONObject created = new JSONObject(crm.createContactInCrm(screen, ci));
        JSONObject contact = vtiger.table("Contacts").get(0);
        assertEquals(created.getString("id"), contact.getString("id"));
        assertEquals("Ann|Lee|+1 555 0100|Met at the fair|19x1", contact.getString("firstname") + "|"
                + contact.getString("lastname") + "|" + contact.getString("mobile") + "|" + contact.getString("description")
                + "|" + contact.getString("assigned_user_id"));
        assertEquals(vtiger.table("Accounts").get(0).getString("id"), contact.getString("account_id"));
        assertEquals(created.getString("id"), crm.searchObjectEvent(screen, "+1 555 0100", true).getJSONObject(0).getString("Id"));
        // a number kept in the office phone field is found too
        JSONObject bo = vtiger.add("Contacts", new JSONObject().put("firstname", "Bo").put("lastname", "Kim").put("phone", "+1 555 0177"));
        assertEquals(bo.getString("id"), crm.searchObjectEvent(screen, "+1 555 0177", true).getJSONObject(0).getString("Id"));

        ci.crmId = created.getString("id");
        String callId = crm.sendDataAboutCallToCrm(screen, ci);
        JSONObject event = vtiger.table("Events").get(0);
        assertEquals(callId, event.getString("id"));
        // The call is an Events row of type Call linked to the contact, with defaultCallDuration
        // equal to the 125 passed to call.
        assertEquals("Call|" + ci.crmId + "|125", event.getString("activitytype") + "|" + event.getString("contact_id")
                + "|" + event.getString("defaultCallDuration"));
        // The text is appended directly, so its leading space separates it from the description.
        assertTrue(crm.updateDataAboutCallToCrm(screen, callId, " https://files.example/r.mp3"));
        assertEquals("Met at the fair https://files.example/r.mp3", event.getString("description"));

        JSONObject task = form(crm, screen, "task", v -> {
            type(v, R.id.title_edit, "Send the offer");
            type(v, R.id.note_edit, "Prices for 12 units");
            CrmSteps.startAfterTheEnd(crm, v);
        });
        assertTrue(crm.sendDataToCrm(screen, ci, task));
        // Checking the email reminder must give sendnotification on and a reminder_time of 900.
        JSONObject meeting = form(crm, screen, "event", v -> {
            type(v, R.id.title_edit, "Demo");
            ((CheckBox) v.findViewById(R.id.email_reminder_checkbox)).setChecked(true);
        });
        assertTrue(crm.sendDataToCrm(screen, ci, meeting));
        JSONObject callForm = form(crm, screen, "call", v -> {
            type(v, R.id.title_edit, "Call back");
            // a start later today, due today
            crm.setValue("fromTimeText", CrmSteps.lateToday());
        });
        assertTrue(crm.sendDataToCrm(screen, ci, callForm));

        // Rows 1 to 3 follow the logged call at row 0 in send order: task, event, call.
        JSONObject t = vtiger.table("Events").get(1), e = vtiger.table("Events").get(2), c = vtiger.table("Events").get(3);
        assertEquals("Send the offer|Prices for 12 units|Task|Not Started|Medium|" + ci.crmId, t.getString("subject") + "|"
                + t.getString("description") + "|" + t.getString("activitytype") + "|" + t.getString("taskstatus") + "|"
                + t.getString("taskpriority") + "|" + t.getString("contact_id"));
        // The event form's row is stored with activitytype Call and status Planned.
        assertEquals("Demo|Call|Planned|on|900", e.getString("subject") + "|" + e.getString("activitytype") + "|"
                + e.getString("eventstatus") + "|" + e.getString("sendnotification") + "|" + e.getInt("reminder_time"));
        assertEquals("Call back", c.getString("subject"));
    }

    @Test
    public void aWrongAccessKeyShowsTheClasssMessage() throws Exception {
        LoginActivity login = CrmSteps.logInUntilToast(CrmStandIn.httpUrl("vtiger"), "admin", "wrong");
        // The toast is the app's autorization_error string, not text from the server.
        assertEquals(login.getString(R.string.autorization_error), ShadowToast.getTextOfLatestToast());
        assertFalse(CrmData.isLogged());
    }
}
