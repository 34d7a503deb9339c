/*
 * Logs in to Act! Premium with a server address, user, password and database name, then uses the
 * configured EntityBaseConfig against the server that CrmSteps.standIn opens. Asserts read the
 * stored records back: the contact and the separate note for its description, the call activity
 * and its update, a monthly series from the call form, and a plain task. The second test shows how
 * the login screen tells a bad password from a bad database name.
 */
package com.fenvidex.phone2crm.CRMS;

import static com.fenvidex.phone2crm.tools.CrmSteps.form;
import static com.fenvidex.phone2crm.tools.CrmSteps.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.CheckBox;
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

/** Act! Premium's job: log in to the server's database, then a contact with its note, a call and its update, a repeating call and a task. */
@RunWith(RobolectricTestRunner.class)
public class ACTPremiumTest {
    private CrmStandIn.Crm act;

    @Before
    public void setUp() throws Exception {
        // The CRM key and the server name passed here are the same value.
        act = CrmSteps.standIn("actpremium", "actpremium");
    }

    @Test
    public void logsInAndLogsACallWithEachForm() throws Exception {
        // Arguments are the server address, user name, password and database name.
        LoginActivity login = CrmSteps.logInUntilClosed("act.standin.example/crm", "ann", act.secret("password"), "crm");
        assertTrue(CrmData.isLogged());

        EntityBaseConfig crm = CrmData.getConfigureCRM();
        Activity screen = CrmSteps.screen();
        assertNull(crm.searchObjectEvent(screen, "+1 555 0100", true));
        ContactInfo ci = CrmSteps.annOfAcme("+1 555 0100");
        JSONObject created = new JSONObject(crm.createContactInCrm(screen, ci));
        JSONObject contact = act.byId("contacts", created.getString("id"));
        assertEquals("Ann|Lee|Acme|+1 555 0100", contact.getString("firstName") + "|" + contact.getString("lastName") + "|"
                + contact.getString("company") + "|" + contact.getString("businessPhone"));
        // The description goes into a separate note, not onto the contact.
        assertEquals("Met at the fair", act.table("notes").get(0).getString("noteText"));
        assertEquals(created.getString("id"), crm.searchObjectEvent(screen, "+1 555 0100", true).getJSONObject(0).getString("Id"));

        ci.crmId = created.getString("id");
        String callId = crm.sendDataAboutCallToCrm(screen, ci);
        JSONObject activity = act.byId("activities", callId);
        // The plain call becomes an activity of type Call, linked to the contact.
        assertEquals("Call|" + ci.crmId, activity.getString("activityTypeName") + "|"
                + activity.getJSONArray("contacts").getJSONObject(0).get("id"));
        assertTrue(crm.updateDataAboutCallToCrm(screen, callId, "https://files.example/r.mp3"));
        // The update joins the old details and the link with " \n ".
        assertEquals("Met at the fair \n https://files.example/r.mp3", activity.getString("details"));

        // every 2 months on day 15, then a plain task
        assertTrue(crm.sendDataToCrm(screen, ci, form(crm, screen, "call", v -> {
            type(v, R.id.details_edit, "Monthly review");
            ((Spinner) v.findViewById(R.id.regarding_spinner)).setSelection(2);
            ((CheckBox) v.findViewById(R.id.repeat_check_box)).setChecked(true);
            ((Spinner) v.findViewById(R.id.once_type_spinner)).setSelection(3);
            ((Spinner) v.findViewById(R.id.monthlySpinner)).setSelection(1);
            ((Spinner) v.findViewById(R.id.fMSpinner)).setSelection(14);
        })));
        assertTrue(crm.sendDataToCrm(screen, ci, form(crm, screen, "task", v -> {
            type(v, R.id.details_edit, "Send the offer");
            ((Spinner) v.findViewById(R.id.priority_spinner)).setSelection(2);
        })));
        // The task is at index 1 because index 0 holds the call sent earlier; the repeating call
        // goes to activitySeries.
        JSONObject series = act.table("activitySeries").get(0), task = act.table("activities").get(1);
        JSONObject recur = series.getJSONObject("recurSpec");
        // Traced: monthlySpinner at position 1 gives frequency 2, and fMSpinner at position 14
        // gives day 15 because positions start at 0; the series is Monthly with a Numbered day.
        assertEquals("Meeting|Monthly review|Monthly|2|15|Numbered", series.getString("subject") + "|" + series.getString("details")
                + "|" + recur.getString("recurType") + "|" + recur.get("frequency") + "|" + recur.getJSONObject("day").get("dayAsInt")
                + "|" + recur.getJSONObject("day").get("dayType"));
        // priority_spinner at position 2 maps to High, and the task has no recurSpec because
        // repeat was never ticked.
        assertEquals("Send the offer|High|false", task.getString("details") + "|" + task.getString("activityPriorityName") + "|"
                + task.has("recurSpec"));
    }

    @Test
    public void aWrongPasswordOrDatabaseShowsTheClasssMessage() throws Exception {
        LoginActivity login = CrmSteps.logInUntilToast("act.standin.example/crm", "ann", "wrong", "crm");
        assertEquals(login.getString(R.string.invalid_login_or_passw), ShadowToast.getTextOfLatestToast());
        // The reset clears the first toast so the next assert reads only the new one.
        ShadowToast.reset();
        // The right password with an unknown database yields invalid_data_base instead.
        login = CrmSteps.logInUntilToast("act.standin.example/crm", "ann", act.secret("password"), "sales");
        assertEquals(login.getString(R.string.invalid_data_base), ShadowToast.getTextOfLatestToast());
        assertFalse(CrmData.isLogged());
    }
}
