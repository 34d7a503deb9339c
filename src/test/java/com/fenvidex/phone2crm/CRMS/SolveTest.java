package com.fenvidex.phone2crm.CRMS;

import static com.fenvidex.phone2crm.tools.CrmSteps.form;
import static com.fenvidex.phone2crm.tools.CrmSteps.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.RadioButton;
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

/** Solve360's job: e-mail and token login, the contact with its company found or created, the call, and the call, task and event forms. */
@RunWith(RobolectricTestRunner.class)
public class SolveTest {
    private CrmStandIn.Crm solve;

    @Before
    public void setUp() throws Exception {
        solve = CrmSteps.standIn("solve", "solve");
    }

    @Test
    public void logsInAndLogsACallWithEachForm() throws Exception {
        LoginActivity login = CrmSteps.logInUntilClosed("ann@example.com", solve.secret("token"));
        assertTrue(CrmData.isLogged());

        EntityBaseConfig crm = CrmData.getConfigureCRM();
        Activity screen = CrmSteps.screen();
        assertNull(crm.searchObjectEvent(screen, "+1 555 0100", true));
        ContactInfo ci = CrmSteps.annOfAcme("+1 555 0100");
        JSONObject created = new JSONObject(crm.createContactInCrm(screen, ci));
        JSONObject contact = solve.byId("contacts", created.getString("id"));
        JSONObject company = solve.table("companies").get(0);
        assertEquals("Ann Lee|+1 555 0100|Met at the fair|Acme", created.getString("name") + "|" + contact.getString("businessphonedirect")
                + "|" + contact.getString("background") + "|" + company.getString("name"));
        // The company link is nested as relateditems.add.relatedto.id in the contact record.
        assertEquals(company.get("id"), contact.getJSONObject("relateditems").getJSONObject("add").getJSONObject("relatedto").get("id"));
        assertEquals(created.getString("id"), crm.searchObjectEvent(screen, "+1 555 0100", true).getJSONObject(0).getString("Id"));

        ci.crmId = created.getString("id");
        // The call logger returns the fixed string 201, not a record id, and the same value is
        // what the update below receives.
        assertEquals("201", crm.sendDataAboutCallToCrm(screen, ci));
        JSONObject logged = solve.table("call").get(0);
        // The call is stored under the contact through parent, with a duration of 125 in seconds.
        assertEquals(ci.crmId + "|125", logged.getString("parent") + "|" + logged.getJSONObject("data").getInt("duration"));
        assertTrue(logged.getJSONObject("data").getString("details").endsWith("Met at the fair"));
        // The update has nothing to send for this CRM and still reports success, even with an
        // empty text.
        assertTrue("no update is left for the sender", crm.updateDataAboutCallToCrm(screen, "201", ""));

        JSONObject callForm = form(crm, screen, "call", v -> {
            type(v, R.id.note_edit, "Asked for the price list");
            ((Spinner) v.findViewWithTag("durationSpinner")).setSelection(3);
        });
        assertTrue(crm.sendDataToCrm(screen, ci, callForm));
        JSONObject task = form(crm, screen, "task", v -> type(v, R.id.title_edit, "Send the offer"));
        assertTrue(crm.sendDataToCrm(screen, ci, task));
        JSONObject event = form(crm, screen, "event", v -> {
            type(v, R.id.title_edit, "Demo");
            type(v, R.id.edit_where, "Their office");
            ((Spinner) v.findViewWithTag("onceSpinner")).setSelection(4);
            ((RadioButton) v.findViewById(R.id.keep)).setChecked(true);
            ((RadioButton) v.findViewById(R.id.colorLabel3)).setChecked(true);
        });
        assertTrue(crm.sendDataToCrm(screen, ci, event));

        // Row 0 of the call table is the logged call, so the call form's row is 1.
        JSONObject c = solve.table("call").get(1).getJSONObject("data");
        JSONObject t = solve.table("tasklist").get(0).getJSONObject("data");
        JSONObject e = solve.table("event").get(0).getJSONObject("data");
        assertEquals("Asked for the price list|20", c.getString("details") + "|" + c.getString("duration"));
        // A task with no date and no completion arrives with nodate 0 and completed 0.
        assertEquals("Send the offer|0|0", t.getString("title") + "|" + t.getInt("nodate") + "|" + t.getInt("completed"));
        assertEquals("Demo|Their office|60|keep|2", e.getString("title") + "|" + e.getString("location") + "|"
                + e.getInt("remindtime") + "|" + e.getString("eventtype") + "|" + e.getInt("priority"));
    }

    /**
     * A rejected token keeps the login screen open, shows invalidApiKey and leaves CrmData logged
     * out.
     */
    @Test
    public void aWrongTokenShowsTheClasssMessage() throws Exception {
        LoginActivity login = CrmSteps.logInUntilToast("ann@example.com", "wrong");
        assertEquals(login.getString(R.string.invalidApiKey), ShadowToast.getTextOfLatestToast());
        assertFalse(CrmData.isLogged());
    }
}
