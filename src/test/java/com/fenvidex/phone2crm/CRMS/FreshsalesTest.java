/*
 * Checks the email login path against a CrmStandIn server named freshsales, and the contacts,
 * calls, notes, tasks and appointments the app writes there. After login, the id of the first
 * users row becomes CrmData's security key, and later records must carry it as owner. The main
 * test creates a contact together with a new sales account. It logs a call whose note gets the
 * description and later a URL, then fills the call, task and appointment forms through their
 * views. outcome and entityType look up server ids by name, so the assertions hold no fixed ids.
 */
package com.fenvidex.phone2crm.CRMS;

import static com.fenvidex.phone2crm.tools.CrmSteps.call;
import static com.fenvidex.phone2crm.tools.CrmSteps.form;
import static com.fenvidex.phone2crm.tools.CrmSteps.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.Spinner;

import androidx.appcompat.app.AppCompatActivity;

import com.fenvidex.phone2crm.CrmData;
import com.fenvidex.phone2crm.R;
import com.fenvidex.phone2crm.activity.LoginActivity;
import com.fenvidex.phone2crm.structure.ContactInfo;
import com.fenvidex.phone2crm.tools.CrmSteps;
import com.fenvidex.phone2crm.tools.EntityBaseConfig;
import com.wdullaer.materialdatetimepicker.time.TimePickerDialog;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.TimeZone;

import standin.CrmStandIn;

/** Freshsales' job: log in by email, then a contact, a call with its note and its update, and the call, task and appointment forms. */
@RunWith(RobolectricTestRunner.class)
public class FreshsalesTest {
    private CrmStandIn.Crm fs;

    @Before
    public void setUp() throws Exception {
        fs = CrmSteps.standIn("freshsales", "freshsales");
    }

    @Test
    public void logsInAndLogsACallWithEachForm() throws Exception {
        LoginActivity login = CrmSteps.logInUntilClosed("standin.freshsales.io", "owner@standin.example", fs.secret("password"));
        assertTrue(CrmData.isLogged());
        // The first users row is the owner, and its id is what CrmData keeps as the security key.
        String owner = fs.table("users").get(0).getString("id");
        assertEquals(owner, CrmData.getCrmSecurityKey());

        EntityBaseConfig crm = CrmData.getConfigureCRM();
        Activity screen = CrmSteps.screen();
        // An empty array means no match, since no contact exists yet.
        assertEquals(0, crm.searchObjectEvent(screen, "+1 555 0100", true).length());
        ContactInfo ci = call("+1 555 0100", "Ann", "Lee", 125);
        // Setting company makes a sales account named Acme, and the contact links to it through
        // sales_account_id.
        ci.company = "Acme";
        JSONObject created = new JSONObject(crm.createContactInCrm(screen, ci));
        JSONObject contact = fs.byId("contacts", created.getString("id"));
        JSONObject account = fs.table("sales_accounts").get(0);
        assertEquals("Ann|Lee|+1 555 0100|" + owner + "|Acme|" + account.get("id"), contact.getString("first_name") + "|"
                + contact.getString("last_name") + "|" + contact.getString("mobile_number") + "|" + contact.getString("owner_id")
                + "|" + account.getString("name") + "|" + contact.get("sales_account_id"));
        // The full formatted number finds the contact, returned with its Phone and the type
        // contact.
        JSONObject found = crm.searchObjectEvent(screen, "+1 555 0100", true).getJSONObject(0);
        assertEquals(created.getString("id") + "|+1 555 0100|contact", found.getString("Id") + "|" + found.getString("Phone")
                + "|" + found.getJSONObject("attributes").getString("type"));

        ci.crmId = created.getString("id");
        ci.description = "Asked for a quote";
        // The reference returned here is what updateDataAboutCallToCrm takes. The call's note ends
        // with the description after a Description label followed by two spaces.
        String callRef = crm.sendDataAboutCallToCrm(screen, ci);
        JSONObject phoneCall = fs.table("phone_calls").get(0);
        JSONObject note = fs.byId("notes", phoneCall.get("note_id"));
        assertEquals("true|contact|" + ci.crmId, phoneCall.get("call_direction") + "|" + phoneCall.getString("targetable_type")
                + "|" + phoneCall.getJSONObject("targetable").get("id"));
        assertTrue(note.getString("description").endsWith("Description:  Asked for a quote"));
        // the note cannot be read: it is not overwritten, and the update is left to be tried again
        fs.table("contacts").remove(contact);
        // Without the contact the update returns false and the note keeps its old text. With the
        // contact back, the same reference succeeds.
        assertFalse(crm.updateDataAboutCallToCrm(screen, callRef, "https://files.example/r.mp3"));
        assertTrue(note.getString("description").endsWith("Description:  Asked for a quote"));
        fs.table("contacts").add(contact);
        assertTrue(crm.updateDataAboutCallToCrm(screen, callRef, "https://files.example/r.mp3"));
        // The URL goes on a new line, after a space, right after the existing description.
        assertTrue(note.getString("description").endsWith("Asked for a quote\n https://files.example/r.mp3"));

        // Spinner position 7 in the time zone list must come out as Chennai on the stored call.
        JSONObject callForm = form(crm, screen, "call", v -> {
            type(v, R.id.title_edit, "Call back");
            ((Spinner) v.findViewById(R.id.timezone_spinner)).setSelection(7);
        });
        assertTrue(crm.sendDataToCrm(screen, ci, callForm));
        // Position 1 of the outcome and type spinners must map to the outcome Left voicemail and
        // the type Email, which outcome and entityType resolve to ids.
        JSONObject task = form(crm, screen, "task", v -> {
            type(v, R.id.title_edit, "Send the offer");
            ((Spinner) v.findViewById(R.id.outcome_spinner)).setSelection(1);
            ((Spinner) v.findViewById(R.id.type_spinner)).setSelection(1);
            // the due time picked at 14:30 is sent
            v.findViewById(R.id.start_time_text).performClick();
            // Idling the main looper lets the click show the time picker, so it can then be found
            // by its tag.
            shadowOf(Looper.getMainLooper()).idle();
            TimePickerDialog picker = (TimePickerDialog) ((AppCompatActivity) screen).getSupportFragmentManager().findFragmentByTag("Timepickerdialog");
            // Firing the listener with 14:30:00 is how the due time gets into the form.
            picker.getOnTimeSetListener().onTimeSet(picker, 14, 30, 0);
        });
        assertTrue(crm.sendDataToCrm(screen, ci, task));
        // With all day checked, the appointment must run from 09:00 to 18:00 UTC, as asserted at
        // the end.
        JSONObject meeting = form(crm, screen, "appointment", v -> {
            type(v, R.id.title_edit, "Demo");
            type(v, R.id.note_edit, "At their office");
            ((CheckBox) v.findViewById(R.id.all_day_checkbox)).setChecked(true);
        });
        assertTrue(crm.sendDataToCrm(screen, ci, meeting));

        // Appointments hold the call form at row 0 and the meeting at row 1. Tasks hold only the
        // task.
        JSONObject c = fs.table("appointments").get(0), t = fs.table("tasks").get(0), a = fs.table("appointments").get(1);
        // The call form is not all day. Its outcome is the appointment outcome named Interested,
        // though no outcome was picked in it.
        assertEquals("Call back|Chennai|false|Contact|" + ci.crmId + "|" + outcome("appointment", "Interested"), c.getString("title")
                + "|" + c.getString("time_zone") + "|" + c.get("is_allday") + "|" + c.getString("targetable_type") + "|"
                + c.get("targetable_id") + "|" + c.get("outcome_id"));
        assertEquals("Send the offer|" + outcome("task", "Left voicemail") + "|" + entityType("Email") + "|" + owner,
                t.getString("title") + "|" + t.get("outcome_id") + "|" + t.get("task_type_id") + "|" + t.get("owner_id"));
        // The expected due date is rebuilt as today at 14:30:00 local time, then printed in UTC
        // with a Z suffix. For example, a device at UTC+2 expects 12:30:00Z.
        Calendar due = Calendar.getInstance();
        due.set(Calendar.HOUR_OF_DAY, 14);
        due.set(Calendar.MINUTE, 30);
        due.set(Calendar.SECOND, 0);
        SimpleDateFormat utc = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
        utc.setTimeZone(TimeZone.getTimeZone("UTC"));
        assertEquals(utc.format(due.getTime()), t.getString("due_date"));
        assertEquals("Demo|At their office|true|" + outcome("appointment", "Interested"), a.getString("title") + "|"
                + a.getString("description") + "|" + a.get("is_allday") + "|" + a.get("outcome_id"));
        // Only the time of day is checked, because the date depends on the day the test runs.
        assertTrue(a.getString("from_date").endsWith("T09:00:00Z") && a.getString("end_date").endsWith("T18:00:00Z"));
    }

    @Test
    public void aWrongPasswordShowsTheClasssMessage() throws Exception {
        CrmSteps.logInUntilToast("standin.freshsales.io", "owner@standin.example", "wrong");
        // The whole toast text is compared, error and reason included.
        assertEquals("Error in request. Bad credentials. : Invalid email or password", ShadowToast.getTextOfLatestToast());
        assertFalse(CrmData.isLogged());
    }

    /**
     * Takes the id of the sales activity type whose internal_name is the activity, using the last
     * one if several match. It then returns the first outcome with that type_id and name. If
     * nothing matches it returns ?, which makes the assertion fail. With no matching type, type
     * stays empty and only outcomes whose type_id is empty can match.
     */
    private String outcome(String activity, String name) {
        String type = "";
        for (JSONObject o : fs.table("sales_activity_types"))
            if (o.optString("internal_name").equals(activity))
                type = o.optString("id");
        for (JSONObject o : fs.table("outcomes"))
            if (o.optString("type_id").equals(type) && o.optString("name").equals(name))
                return o.optString("id");
        return "?";
    }

    /**
     * Returns the id of the first entity type with the given name, or ? when none has it.
     */
    private String entityType(String name) {
        for (JSONObject o : fs.table("sales_activity_entity_types"))
            if (o.optString("name").equals(name))
                return o.optString("id");
        return "?";
    }
}
