/*
 * Runs the OnePage CRM connector under Robolectric against a CrmStandIn server, after a login by
 * email and password. The main test creates a contact for a number and shows that creating the
 * same number again returns that contact instead of adding one. It then logs a call, appends a
 * recording link to it, and sends the call form with chosen status and reminder entries. The
 * second test expects the server's own message in the toast for a wrong password, and no login.
 */
package com.fenvidex.phone2crm.CRMS;

import static com.fenvidex.phone2crm.tools.CrmSteps.form;
import static com.fenvidex.phone2crm.tools.CrmSteps.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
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

/** OnePage CRM's job: login, signed requests, the contact found or created, the call and its update, the call form. */
@RunWith(RobolectricTestRunner.class)
public class OnepageTest {
    private CrmStandIn.Crm onepage;

    @Before
    public void setUp() throws Exception {
        onepage = CrmSteps.standIn("onepage", "onepage");
    }

    @Test
    public void logsInAndLogsACallAndACallForm() throws Exception {
        // The login takes an email and the password the server holds in its secrets.
        LoginActivity login = CrmSteps.logInUntilClosed("ann@example.com", onepage.secret("password"));
        assertTrue(CrmData.isLogged());

        EntityBaseConfig crm = CrmData.getConfigureCRM();
        Activity screen = CrmSteps.screen();
        // With no match, this CRM's phone lookup is expected to give an empty array, not null.
        assertEquals(0, crm.searchObjectEvent(screen, "+44 20 7946 0321", true).length());
        ContactInfo ci = CrmSteps.annOfAcme("+44 20 7946 0321");
        JSONObject created = new JSONObject(crm.createContactInCrm(screen, ci));
        JSONObject contact = onepage.byId("contacts", created.getString("id"));
        // The returned JSON carries the name as Ann Lee. The server row holds company_name,
        // background, the first phone value and the status general.
        assertEquals("Ann Lee|Acme|Met at the fair|+44 20 7946 0321|general", created.getString("name") + "|"
                + contact.getString("company_name") + "|" + contact.getString("background") + "|"
                + contact.getJSONArray("phones").getJSONObject(0).getString("value") + "|" + contact.getString("status"));
        // the same number again: the contact found, none created
        assertEquals(created.getString("id"), new JSONObject(crm.createContactInCrm(screen, ci)).getString("id"));
        // Still only one contacts row after the second create, which confirms the existing contact
        // was reused.
        assertEquals(1, onepage.table("contacts").size());

        ci.crmId = created.getString("id");
        String callId = crm.sendDataAboutCallToCrm(screen, ci);
        JSONObject callRec = onepage.byId("calls", callId);
        // The logged call's text is the contact description, tied to the contact by contact_id.
        assertEquals(ci.crmId + "|Met at the fair", callRec.getString("contact_id") + "|" + callRec.getString("text"));
        assertTrue(crm.updateDataAboutCallToCrm(screen, callId, "https://files.example/r.mp3"));
        // The update appends the link after a single space. recording_link is compared after
        // trimming, so whitespace around it is ignored.
        assertEquals("Met at the fair https://files.example/r.mp3", callRec.getString("text"));
        assertEquals("https://files.example/r.mp3", callRec.getString("recording_link").trim());

        // Status entry 2 is expected to arrive as call_result no_answer with via skype. No field
        // is checked for reminder entry 3.
        JSONObject callForm = form(crm, screen, "call", v -> {
            type(v, R.id.edTaskTitle, "Asked for the price list");
            ((Spinner) v.findViewById(R.id.spinnerStatus)).setSelection(2);
            ((Spinner) v.findViewById(R.id.spinnerReminder)).setSelection(3);
        });
        assertTrue(crm.sendDataToCrm(screen, ci, callForm));
        JSONObject c = onepage.table("calls").get(1);
        assertEquals("Asked for the price list|no_answer|skype|" + ci.crmId, c.getString("text") + "|" + c.getString("call_result")
                + "|" + c.getString("via") + "|" + c.getString("contact_id"));
        // call_time_int is in seconds, so it is compared with the current milliseconds divided by
        // 1000 and must be within 120 seconds.
        assertTrue(Math.abs(c.getLong("call_time_int") - System.currentTimeMillis() / 1000) < 120);
    }

    @Test
    public void aWrongPasswordShowsTheCrmsMessage() throws Exception {
        CrmSteps.logInUntilToast("ann@example.com", "wrong");
        // The toast is expected to show the server's message text rather than one of the app's
        // strings.
        assertEquals("Invalid login or password", ShadowToast.getTextOfLatestToast());
        assertFalse(CrmData.isLogged());
    }
}
