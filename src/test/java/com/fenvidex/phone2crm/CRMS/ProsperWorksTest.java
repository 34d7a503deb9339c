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

import java.util.Calendar;

import standin.CrmStandIn;

/** Copper's job: e-mail and API-key login, the person with its company found or created, the call activity and its update, the task form. */
@RunWith(RobolectricTestRunner.class)
public class ProsperWorksTest {
    private CrmStandIn.Crm copper;

    @Before
    public void setUp() throws Exception {
        copper = CrmSteps.standIn("copper", "copper");
    }

    @Test
    public void logsInAndLogsACallAndATask() throws Exception {
        // The e-mail is sent with the key; success must close the login screen.
        LoginActivity login = CrmSteps.logInUntilClosed("ann@example.com", copper.secret("api_key"));
        assertTrue(CrmData.isLogged());
        // The security key is the signed-in user's id, 7, which reappears below as the person's
        // assignee_id and the activity's user_id.
        assertEquals("7", CrmData.getCrmSecurityKey());

        EntityBaseConfig crm = CrmData.getConfigureCRM();
        Activity screen = CrmSteps.screen();
        assertNull(crm.searchObjectEvent(screen, "+1 555 0100", true));
        ContactInfo ci = CrmSteps.annOfAcme("+1 555 0100");
        JSONObject created = new JSONObject(crm.createContactInCrm(screen, ci));
        JSONObject person = copper.byId("people", created.getString("id"));
        JSONObject company = copper.table("companies").get(0);
        // The phone is stored in the first entry of a phone_numbers array, not in a flat field,
        // and the note goes into details.
        assertEquals("Ann Lee|+1 555 0100|7|Met at the fair|Acme", person.getString("name") + "|"
                + person.getJSONArray("phone_numbers").getJSONObject(0).getString("number") + "|" + person.getInt("assignee_id")
                + "|" + person.getString("details") + "|" + company.getString("name"));
        assertEquals(company.getString("id"), person.getString("company_id"));
        JSONObject found = crm.searchObjectEvent(screen, "+1 555 0100", true).getJSONObject(0);
        // Search results report the type Peoples, which differs from the Contacts used by other
        // connectors.
        assertEquals(created.getString("id") + "|Peoples", found.getString("Id") + "|" + found.getJSONObject("attributes").getString("type"));

        ci.crmId = created.getString("id");
        String callId = crm.sendDataAboutCallToCrm(screen, ci);
        JSONObject activity = copper.byId("activities", callId);
        // The activity's parent is the person, and its type id must be 3.
        assertEquals("person|" + ci.crmId + "|3|7", activity.getJSONObject("parent").getString("type") + "|"
                + activity.getJSONObject("parent").get("id") + "|" + activity.getJSONObject("type").getInt("id") + "|" + activity.getInt("user_id"));
        assertTrue(activity.getString("details").endsWith("Met at the fair"));
        // The update appends the argument as given, so the leading space in the argument is what
        // separates it from the note.
        assertTrue(crm.updateDataAboutCallToCrm(screen, callId, " https://files.example/r.mp3"));
        assertTrue(activity.getString("details").endsWith("Met at the fair https://files.example/r.mp3"));

        JSONObject task = form(crm, screen, "task", v -> {
            type(v, R.id.title_edit, "Send the offer");
            ((Spinner) v.findViewById(R.id.priority_spinner)).setSelection(1);
        });
        assertTrue(crm.sendDataToCrm(screen, ci, task));
        JSONObject t = copper.table("tasks").get(0);
        // With no date picked, the task is due today at 09:00:00.000 local time, and due_date
        // holds that moment in whole seconds, hence the division by 1000.
        Calendar nine = Calendar.getInstance();
        nine.set(Calendar.HOUR_OF_DAY, 9);
        nine.set(Calendar.MINUTE, 0);
        nine.set(Calendar.SECOND, 0);
        nine.set(Calendar.MILLISECOND, 0);
        assertEquals("Send the offer|person|" + ci.crmId + "|High|Open|" + nine.getTimeInMillis() / 1000, t.getString("name") + "|"
                + t.getJSONObject("related_resource").getString("type") + "|" + t.getJSONObject("related_resource").get("id")
                + "|" + t.getString("priority") + "|" + t.getString("status") + "|" + t.getLong("due_date"));
    }

    /**
     * A rejected key keeps the login screen open, shows invalid_login_or_api and leaves CrmData
     * logged out.
     */
    @Test
    public void aWrongKeyShowsTheClasssMessage() throws Exception {
        LoginActivity login = CrmSteps.logInUntilToast("ann@example.com", "wrong");
        assertEquals(login.getString(R.string.invalid_login_or_api), ShadowToast.getTextOfLatestToast());
        assertFalse(CrmData.isLogged());
    }
}
