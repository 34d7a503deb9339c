/*
 * Checks login with a service user, a password and an API key against a CrmStandIn server named
 * yetiforce. It then checks the contact, the logged call and the three forms that the app writes
 * to the Calendar table. After the API key is revoked, a call the server refuses returns null. It
 * is recorded in the details table of the app's database with the result -1 for its callHistoryId.
 * The wrong-key test checks the server's message, the field ErrorLog names, and that the login
 * screen stays open.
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
import com.fenvidex.phone2crm.database.DBManager;
import com.fenvidex.phone2crm.structure.ContactInfo;
import com.fenvidex.phone2crm.tools.CrmSteps;
import com.fenvidex.phone2crm.tools.EntityBaseConfig;
import com.fenvidex.phone2crm.tools.ErrorLog;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import standin.CrmStandIn;

/** YetiForce's job: log in with the service user and API key, then a call logged with each form. */
@RunWith(RobolectricTestRunner.class)
public class YetiForceTest {
    private CrmStandIn.Crm yeti;

    @Before
    public void setUp() throws Exception {
        yeti = CrmSteps.standIn("yetiforce", "yetiforce");
    }

    @Test
    public void logsInAndLogsACallWithEachForm() throws Exception {
        // Login takes both the password and the API key, each read from the server's secrets.
        LoginActivity login = CrmSteps.logInUntilClosed(CrmStandIn.httpUrl("yetiforce"), "api", yeti.secret("password"), yeti.secret("apikey"));
        assertTrue(CrmData.isLogged());

        EntityBaseConfig crm = CrmData.getConfigureCRM();
        Activity screen = CrmSteps.screen();
        // Search returns null when nothing matches yet.
        assertNull(crm.searchObjectEvent(screen, "+1 555 0100", true));
        ContactInfo ci = call("+1 555 0100", "Ann", "Lee", 125);
        ci.description = "Met at the fair";
        JSONObject created = new JSONObject(crm.createContactInCrm(screen, ci));
        JSONObject contact = yeti.byId("Contacts", created.getString("id"));
        // The number is stored in phone here, not in mobile.
        assertEquals("Ann|Lee|+1 555 0100|Met at the fair", contact.getString("firstname") + "|"
                + contact.getString("lastname") + "|" + contact.getString("phone") + "|" + contact.getString("description"));
        assertEquals(created.getString("id"), crm.searchObjectEvent(screen, "+1 555 0100", true).getJSONObject(0).getString("Id"));

        ci.crmId = created.getString("id");
        String callId = crm.sendDataAboutCallToCrm(screen, ci);
        JSONObject event = yeti.byId("Calendar", callId);
        // The call is a Calendar row of type Call, and linkextend ties it to the contact.
        assertEquals("Call|" + ci.crmId, event.getString("activitytype") + "|" + event.getString("linkextend"));
        // The text is appended directly, so its leading space separates it from the existing
        // description.
        assertTrue(crm.updateDataAboutCallToCrm(screen, callId, " https://files.example/r.mp3"));
        assertEquals("Met at the fair https://files.example/r.mp3", event.getString("description"));

        // the call's note does not replace a note typed in a form
        JSONObject callForm = form(crm, screen, "call", v -> {
            type(v, R.id.title_edit, "Call back");
            // a start later today, due today
            crm.setValue("fromTimeText", CrmSteps.lateToday());
        });
        assertTrue(crm.sendDataToCrm(screen, ci, callForm));
        JSONObject task = form(crm, screen, "task", v -> {
            type(v, R.id.title_edit, "Send the offer");
            type(v, R.id.note_edit, "Prices for 12 units");
            CrmSteps.startAfterTheEnd(crm, v);
        });
        assertTrue(crm.sendDataToCrm(screen, ci, task));
        JSONObject meeting = form(crm, screen, "event", v -> {
            type(v, R.id.title_edit, "Demo");
            ((CheckBox) v.findViewById(R.id.email_reminder_checkbox)).setChecked(true);
        });
        assertTrue(crm.sendDataToCrm(screen, ci, meeting));

        // Calendar rows 1 to 3 follow the logged call in send order: call, task, event.
        JSONObject c = yeti.table("Calendar").get(1), t = yeti.table("Calendar").get(2), e = yeti.table("Calendar").get(3);
        assertEquals("Call back|Call|Medium", c.getString("subject") + "|" + c.getString("activitytype") + "|" + c.getString("taskpriority"));
        assertEquals("Send the offer|Prices for 12 units|Task", t.getString("subject") + "|" + t.getString("description")
                + "|" + t.getString("activitytype"));
        // With the email reminder checked, the event gets sendnotification 1 and a reminder of 0
        // days, 0 hours and 15 minutes.
        assertEquals("Demo|1|0|0|15|" + ci.crmId, e.getString("subject") + "|" + e.getInt("sendnotification") + "|"
                + e.getInt("remdays") + "|" + e.getInt("remhrs") + "|" + e.getInt("remmin") + "|" + e.getString("linkextend"));

        // a call the server refuses is kept in the call's details as a failure
        ci.callHistoryId = 77;
        // With the key revoked the server refuses the request, and sendDataAboutCallToCrm returns
        // null.
        yeti.secrets.put("apikey", "revoked");
        assertNull(crm.sendDataAboutCallToCrm(screen, ci));
        // The details row for call_id 77, the callHistoryId set above, must hold -1 as its result.
        assertEquals("-1", DBManager.getSingleRow(DBManager.getInstance().openDatabase(), "select result from details where call_id=77", 1)[0]);
        // Closes the database opened for the read above.
        DBManager.getInstance().closeDatabase();
    }

    @Test
    public void aWrongApiKeyShowsTheClasssMessage() throws Exception {
        LoginActivity login = CrmSteps.logInUntilToast(CrmStandIn.httpUrl("yetiforce"), "api", yeti.secret("password"), "wrong");
        assertEquals("Invalid api key. Please provide correct one and try again.", ShadowToast.getTextOfLatestToast());
        // ErrorLog names api_key as the field at fault. The login activity is not finishing, so
        // the user stays on it to correct the key.
        assertEquals("api_key", ErrorLog.getFieldName());
        assertFalse(login.isFinishing());
        assertFalse(CrmData.isLogged());
    }
}
