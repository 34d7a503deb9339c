/*
 * Logs in to Apptivo with an access key and an API key, then uses the configured EntityBaseConfig
 * against the server that CrmSteps.standIn opens. The contact is created, then found by phone with
 * its object type, and the call is stored as a call log that is later updated. Both the call form
 * and the task form are sent, and each record is read back from the server's tables. Login also
 * keeps the account's date format in CrmData, and later requests use it.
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

/** Apptivo's job: access-key and API-key login, the contact found or created, the call log and its update, the call and task forms. */
@RunWith(RobolectricTestRunner.class)
public class ApptivoTest {
    private CrmStandIn.Crm apptivo;

    @Before
    public void setUp() throws Exception {
        apptivo = CrmSteps.standIn("apptivo", "apptivo");
    }

    @Test
    public void logsInAndLogsACallWithEachForm() throws Exception {
        // Arguments are the access key and then the API key.
        LoginActivity login = CrmSteps.logInUntilClosed(apptivo.secret("accessKey"), apptivo.secret("apiKey"));
        assertTrue(CrmData.isLogged());

        EntityBaseConfig crm = CrmData.getConfigureCRM();
        Activity screen = CrmSteps.screen();
        // A search with no match returns null.
        assertNull(crm.searchObjectEvent(screen, "+1 555 0100", true));
        ContactInfo ci = CrmSteps.annOfAcme("+1 555 0100");
        JSONObject created = new JSONObject(crm.createContactInCrm(screen, ci));
        JSONObject contact = apptivo.byId("contacts", created.getString("id"));
        assertEquals("Ann Lee|Acme|+1 555 0100|Met at the fair", created.getString("name") + "|" + contact.getString("companyName")
                + "|" + contact.getJSONArray("phoneNumbers").getJSONObject(0).getString("phoneNumber") + "|" + contact.getString("description"));
        JSONObject found = crm.searchObjectEvent(screen, "+1 555 0100", true).getJSONObject(0);
        // A search result carries its object type under attributes, here contacts.
        assertEquals(created.getString("id") + "|contacts", found.getString("Id") + "|" + found.getJSONObject("attributes").getString("type"));

        ci.crmId = created.getString("id");
        String callId = crm.sendDataAboutCallToCrm(screen, ci);
        JSONObject log = apptivo.byId("callLogs", callId);
        JSONObject assoc = log.getJSONArray("associatedObjects").getJSONObject(0);
        // The plain call is logged as Outgoing with its 125-second duration and linked to the
        // contact under objectId 2.
        assertEquals("Outgoing|125|Call Log|" + ci.crmId + "|contacts|2", log.getString("callTypeName") + "|" + log.getInt("duration")
                + "|" + log.getString("activityType") + "|" + assoc.getString("objectRefId") + "|" + assoc.getString("objectName")
                + "|" + assoc.getInt("objectId"));
        // the date format the account answered is kept; the keys stay
        assertEquals("MM/dd/yyyy", CrmData.getTTmp());
        // The API key is kept in CrmData as the CRM password.
        assertEquals(apptivo.secret("apiKey"), CrmData.getCrmPassword());
        assertTrue(crm.updateDataAboutCallToCrm(screen, callId, "https://files.example/r.mp3"));
        // The update appends the link to the description after a newline.
        assertEquals("Met at the fair\nhttps://files.example/r.mp3", log.getString("description"));

        JSONObject callForm = form(crm, screen, "call", v -> {
            type(v, R.id.subject_edit, "Call back");
            // The duration is typed in minutes: the log keeps 7 with durationTypeName Minutes.
            type(v, R.id.duration_edit, "7");
            ((Spinner) v.findViewById(R.id.direction_spinner)).setSelection(1);
        });
        assertTrue(crm.sendDataToCrm(screen, ci, callForm));
        JSONObject task = form(crm, screen, "task", v -> {
            type(v, R.id.subject_edit, "Send the offer");
            ((CheckBox) v.findViewById(R.id.remind_checkbox)).setChecked(true);
        });
        assertTrue(crm.sendDataToCrm(screen, ci, task));

        // Index 1 because index 0 holds the plain call logged above.
        JSONObject c = apptivo.table("callLogs").get(1), t = apptivo.table("tasks").get(0);
        assertEquals("Call back|Outbound|7|Minutes", c.getString("subject") + "|" + c.getString("callTypeName") + "|"
                + c.getInt("duration") + "|" + c.getString("durationTypeName"));
        JSONObject reminder = t.getJSONArray("reminders").getJSONObject(0);
        // Untouched fields give the task Task, New and Medium; the ticked reminder becomes 15
        // minutes.
        assertEquals("Send the offer|Task|New|Medium|MINUTES|15|" + ci.crmId, t.getString("subject") + "|" + t.getString("activityType")
                + "|" + t.getString("statusName") + "|" + t.getString("priorityName") + "|" + reminder.getString("durationType")
                + "|" + reminder.getInt("duration") + "|" + t.getJSONArray("associatedObjects").getJSONObject(0).getString("objectRefId"));
    }

    @Test
    public void wrongKeysShowTheClasssMessage() throws Exception {
        // Wrong keys show Apptivo's own login error text, and the user stays logged out.
        LoginActivity login = CrmSteps.logInUntilToast("wrong", "keys");
        assertEquals(login.getString(R.string.smartErrLoginDescrApptivo), ShadowToast.getTextOfLatestToast());
        assertFalse(CrmData.isLogged());
    }
}
