/*
 * Checks login and the records written to a CrmStandIn server named sugar. After login, user id 1
 * is kept as the security key and becomes the new contact's assigned user. The main test ends the
 * server session before logging the call, before updating it and before one last task. The first
 * two must still succeed. The last, with the password also changed, must report failure and add no
 * task. The call is linked to the contact and its account through relationships, and its recording
 * is stored as a note.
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

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import standin.CrmStandIn;

/** SugarCRM's job: log in, then a call (with its recording as a note) and the call and task forms. */
@RunWith(RobolectricTestRunner.class)
public class SugarTest {
    private CrmStandIn.Crm sugar;

    @Before
    public void setUp() throws Exception {
        sugar = CrmSteps.standIn("sugar", "sugarcrm");
    }

    @Test
    public void logsInAndLogsACallWithEachForm() throws Exception {
        LoginActivity login = CrmSteps.logInUntilClosed(CrmStandIn.httpUrl("sugar"), "admin", sugar.secret("password"));
        assertTrue(CrmData.isLogged());
        // The security key holds the server's user id, which is asserted later as
        // assigned_user_id.
        assertEquals("1", CrmData.getCrmSecurityKey());

        // offeredForms gives the offered form names separated by spaces, and only call and task
        // are expected.
        assertEquals("the forms its sendDataToCrm sends", "call task", CrmSteps.offeredForms());
        EntityBaseConfig crm = CrmData.getConfigureCRM();
        Activity screen = CrmSteps.screen();
        // Before any contact exists, this search returns null rather than an empty array.
        assertNull(crm.searchObjectEvent(screen, "+1 555 0100", true));
        // annOfAcme supplies the ContactInfo whose names, number, description and company are
        // asserted below.
        ContactInfo ci = CrmSteps.annOfAcme("+1 555 0100");
        JSONObject created = new JSONObject(crm.createContactInCrm(screen, ci));
        JSONObject contact = sugar.byId("Contacts", created.getString("id"));
        JSONObject account = sugar.table("Accounts").get(0);
        assertEquals("Ann|Lee|+1 555 0100|Met at the fair|1|Acme", contact.getString("first_name") + "|"
                + contact.getString("last_name") + "|" + contact.getString("phone_work") + "|" + contact.getString("description")
                + "|" + contact.getString("assigned_user_id") + "|" + account.getString("name"));
        assertEquals(account.get("id"), contact.get("account_id"));
        assertEquals(created.getString("id"), crm.searchObjectEvent(screen, "+1 555 0100", true).getJSONObject(0).getString("Id"));

        // the call, tied to the contact and its account, its recording kept as a note
        ci.crmId = created.getString("id");
        File rec = new File(screen.getCacheDir(), "call_rec.mp3");
        // Four bytes are written so that file_size can be checked as 4.
        Files.write(rec.toPath(), new byte[]{1, 2, 3, 4});
        ci.voice_record_filename = rec.getPath();
        // With the session ended, the call must still be created, as the assertions below require.
        sugar.secrets.put("session", "ended"); // the saved session went idle on the server
        String callId = crm.sendDataAboutCallToCrm(screen, ci);
        JSONObject callRec = sugar.byId("Calls", callId);
        // The call is stored as Held and Outbound, its duration split into two-digit hours and
        // minutes fields, and its parent is the contact.
        assertEquals("Held|Outbound|00|02|Contacts|" + ci.crmId, callRec.getString("status") + "|"
                + callRec.getString("direction") + "|" + callRec.getString("duration_hours") + "|"
                + callRec.getString("duration_minutes") + "|" + callRec.getString("parent_type") + "|" + callRec.getString("parent_id"));
        // Each relationship is flattened to module:link:related, so that contents and order
        // compare as one list string. The contacts link must come before the accounts link.
        List<String> related = new ArrayList<>();
        for (JSONObject r : sugar.table("relationships"))
            related.add(r.getString("module_id") + ":" + r.getString("link_field_name") + ":" + r.getString("related_id"));
        assertEquals("[" + callId + ":contacts:" + ci.crmId + ", " + callId + ":accounts:" + account.get("id") + "]", related.toString());
        JSONObject note = sugar.table("Notes").get(0);
        // The note's file name is call record.mp3, not the local file's name, and file_size counts
        // the four bytes written.
        assertEquals("Calls|" + callId + "|call record.mp3|4", note.getString("parent_type") + "|" + note.getString("parent_id")
                + "|" + note.getString("filename") + "|" + note.getInt("file_size"));
        // The session is ended again, so the update must succeed without the session the app
        // holds.
        sugar.secrets.put("session", "ended");
        assertTrue(crm.updateDataAboutCallToCrm(screen, callId, "https://files.example/r.mp3"));
        // The URL is added to the description on a new line.
        assertEquals("Met at the fair\nhttps://files.example/r.mp3", callRec.getString("description"));

        // This call form uses subject_edit and description_edit. Checking remind yields a
        // timer_popup of 60 in reminders_data.
        JSONObject callForm = form(crm, screen, "call", v -> {
            type(v, R.id.subject_edit, "Call back");
            type(v, R.id.description_edit, "Bring the price list");
            ((CheckBox) v.findViewById(R.id.remind_checkbox)).setChecked(true);
        });
        assertTrue(crm.sendDataToCrm(screen, ci, callForm));
        JSONObject task = form(crm, screen, "task", v -> type(v, R.id.subject_edit, "Send the offer"));
        assertTrue(crm.sendDataToCrm(screen, ci, task));

        // Calls row 1 is the form's call, after the logged call at row 0.
        JSONObject c = sugar.table("Calls").get(1), t = sugar.table("Tasks").get(0);
        assertEquals("Call back|Bring the price list|Held|60|" + ci.crmId, c.getString("name") + "|" + c.getString("description")
                + "|" + c.getString("status") + "|" + c.getJSONArray("reminders_data").getJSONObject(0).getString("timer_popup")
                + "|" + c.getString("parent_id"));
        assertEquals("Send the offer|Not Started|Medium|Contacts", t.getString("name") + "|" + t.getString("status") + "|"
                + t.getString("priority") + "|" + t.getString("parent_type"));

        // a task the server refuses (its session ended, the password changed) is not reported as sent
        sugar.secrets.put("session", "ended");
        sugar.secrets.put("password", "changed");
        assertFalse(crm.sendDataToCrm(screen, ci, task));
        assertEquals(1, sugar.table("Tasks").size());
    }

    @Test
    public void aWrongPasswordShowsTheClasssMessage() throws Exception {
        LoginActivity login = CrmSteps.logInUntilToast(CrmStandIn.httpUrl("sugar"), "admin", "wrong");
        // The toast is the app's own sugar_invalid_login string, not text from the server.
        assertEquals(login.getString(R.string.sugar_invalid_login), ShadowToast.getTextOfLatestToast());
        assertFalse(CrmData.isLogged());
    }
}
