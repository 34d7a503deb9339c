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

import java.text.SimpleDateFormat;
import java.util.Date;

import standin.CrmStandIn;

/** PipelineDeals' job: API-key login, the person found or created, the call and its update, the task and event forms. */
@RunWith(RobolectricTestRunner.class)
public class PipelineDealsTest {
    private CrmStandIn.Crm pd;

    @Before
    public void setUp() throws Exception {
        // Reassigned before each test, so the tests never share records.
        pd = CrmSteps.standIn("pipelinedeals", "pipelinedeals");
    }

    @Test
    public void logsInAndLogsACallWithEachForm() throws Exception {
        LoginActivity login = CrmSteps.logInUntilClosed(pd.secret("api_key"));
        assertTrue(CrmData.isLogged());

        EntityBaseConfig crm = CrmData.getConfigureCRM();
        Activity screen = CrmSteps.screen();
        assertNull(crm.searchObjectEvent(screen, "+1 555 0100", true));
        ContactInfo ci = CrmSteps.annOfAcme("+1 555 0100");
        JSONObject created = new JSONObject(crm.createContactInCrm(screen, ci));
        JSONObject person = pd.byId("people", created.getString("id"));
        // One joined string compares five fields at once; the person is created with the type
        // Contact and the note goes into summary.
        assertEquals("Ann Lee|+1 555 0100|Acme|Met at the fair|Contact", created.getString("name") + "|" + person.getString("mobile")
                + "|" + person.getString("company_name") + "|" + person.getString("summary") + "|" + person.getString("type"));
        JSONObject found = crm.searchObjectEvent(screen, "+1 555 0100", true).getJSONObject(0);
        // The search result uses its own shape: Id plus an attributes.type of Contacts, the
        // plural.
        assertEquals(created.getString("id") + "|Contacts", found.getString("Id") + "|" + found.getJSONObject("attributes").getString("type"));

        ci.crmId = created.getString("id");
        String callId = crm.sendDataAboutCallToCrm(screen, ci);
        JSONObject entry = pd.byId("calendar_entries", callId);
        // The call is a completed CalendarEvent tied to the person through association_id and
        // association_type Person, and its description starts as the contact's note.
        assertEquals(ci.crmId + "|Person|CalendarEvent|true|Met at the fair", entry.getString("association_id") + "|"
                + entry.getString("association_type") + "|" + entry.getString("type") + "|" + entry.getBoolean("complete")
                + "|" + entry.getString("description"));
        assertTrue(crm.updateDataAboutCallToCrm(screen, callId, "https://files.example/r.mp3"));
        // The update appends the link after two spaces, with no placeholder removed.
        assertEquals("Met at the fair  https://files.example/r.mp3", entry.getString("description"));

        // Choosing index 1 in the type spinner is expected to store category_id 627391 on the task
        // row.
        JSONObject task = form(crm, screen, "task", v -> {
            type(v, R.id.title_edit, "Send the offer");
            ((Spinner) v.findViewById(R.id.typeSpinner)).setSelection(1);
        });
        assertTrue(crm.sendDataToCrm(screen, ci, task));
        JSONObject event = form(crm, screen, "event", v -> {
            type(v, R.id.title_edit, "Demo");
            type(v, R.id.note_edit, "At their office");
            ((CheckBox) v.findViewById(R.id.all_day_checkbox)).setChecked(true);
        });
        assertTrue(crm.sendDataToCrm(screen, ci, event));
        assertTrue(crm.sendDataToCrm(screen, ci, form(crm, screen, "call", v -> {
            type(v, R.id.title_edit, "Call back");
            ((CheckBox) v.findViewById(R.id.repeat_check_box)).setChecked(true); // repeats "Daily", the first choice
        })));

        // Row 0 is the logged call, so the task, event and call form occupy rows 1, 2 and 3 in the
        // order they were sent.
        JSONObject t = pd.table("calendar_entries").get(1), e = pd.table("calendar_entries").get(2);
        // A task with no date picked is due today, formatted as yyyy-MM-dd.
        assertEquals("Send the offer|CalendarTask|627391|" + new SimpleDateFormat("yyyy-MM-dd").format(new Date()),
                t.getString("name") + "|" + t.getString("type") + "|" + t.getString("category_id") + "|" + t.getString("due_date"));
        assertEquals("Demo|At their office|CalendarEvent|true|" + ci.crmId, e.getString("name") + "|" + e.getString("description")
                + "|" + e.getString("type") + "|" + e.getBoolean("all_day") + "|" + e.getString("association_id"));
        assertEquals("Call back|" + ci.crmId, pd.table("calendar_entries").get(3).getString("name") + "|"
                + pd.table("calendar_entries").get(3).getString("association_id"));
        // optString is used so that a missing rrule gives a failed assertion rather than an
        // exception.
        assertTrue(pd.table("calendar_entries").get(3).optString("rrule").startsWith("FREQ=DAILY;"));
    }

    /**
     * A rejected key keeps the login screen open, shows the invalidApiKey string and leaves
     * CrmData logged out.
     */
    @Test
    public void aWrongKeyShowsTheClasssMessage() throws Exception {
        LoginActivity login = CrmSteps.logInUntilToast("wrong");
        assertEquals(login.getString(R.string.invalidApiKey), ShadowToast.getTextOfLatestToast());
        assertFalse(CrmData.isLogged());
    }
}
