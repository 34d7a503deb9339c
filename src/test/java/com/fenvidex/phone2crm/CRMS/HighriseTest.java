/*
 * Drives the Highrise connector against the in-process server from CrmSteps.standIn. It checks the
 * sign-in that yields the API token and the login form's visible fields. It then checks a person
 * that is not duplicated, searches by name and by id, and a call kept as a task and then updated.
 * The call and task forms come last. Each assertion joins several stored values with "|" so one
 * failure shows them all.
 */
package com.fenvidex.phone2crm.CRMS;

import static com.fenvidex.phone2crm.tools.CrmSteps.call;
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

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import standin.CrmStandIn;

/** Highrise's job: log in for the API token, then a person, a call kept as a task and its update, the call and task forms. */
@RunWith(RobolectricTestRunner.class)
public class HighriseTest {
    private CrmStandIn.Crm hr;

    @Before
    public void setUp() throws Exception {
        hr = CrmSteps.standIn("highrise", "highrise");
    }

    @Test
    public void logsInAndLogsACallWithEachForm() throws Exception {
        LoginActivity login = CrmSteps.logInUntilClosed(CrmStandIn.httpUrl("highrise"), "ann", hr.secret("password"));
        assertTrue(CrmData.isLogged());
        // After login, the visible fields must be URL, user name and password in that order; hints
        // skips hidden ones.
        android.widget.LinearLayout fields = login.findViewById(R.id.login_fields_container);
        assertEquals("each shown field is named by its field_type", login.getString(R.string.prompt_url) + "|"
                + login.getString(R.string.user_name) + "|" + login.getString(R.string.prompt_password),
                hints(fields));
        // The app keeps the server's token, not the password, as the CRM key.
        assertEquals(hr.secret("token"), CrmData.getCrmKey());

        EntityBaseConfig crm = CrmData.getConfigureCRM();
        Activity screen = CrmSteps.screen();
        assertEquals(0, crm.searchObjectEvent(screen, "+1 555 0100", true).length());
        ContactInfo ci = call("+1 555 0100", "Ann", "Lee", 125);
        ci.company = "Acme";
        JSONObject created = new JSONObject(crm.createContactInCrm(screen, ci));
        JSONObject person = hr.byId("people", created.getString("id"));
        // The number is stored with location "Work".
        assertEquals("Ann|Lee|Acme|+1 555 0100|Work", person.getString("first-name") + "|" + person.getString("last-name") + "|"
                + person.getString("company-name") + "|" + person.getString("number") + "|" + person.getString("location"));
        // the same number again: the person the CRM holds, not a second one
        assertEquals(created.getString("id"), new JSONObject(crm.createContactInCrm(screen, ci)).getString("id"));
        // The size proves the second create looked up the existing person instead of adding one
        // with the same number.
        assertEquals(1, hr.table("people").size());
        // Search matches a last name as well as a phone number.
        JSONObject byName = crm.searchObjectEvent(screen, "Lee", true).getJSONObject(0);
        assertEquals(created.getString("id") + "|Ann Lee|+1 555 0100", byName.getString("Id") + "|" + byName.getString("Name")
                + "|" + byName.getString("Phone"));
        assertEquals("Ann Lee", crm.searchObjectID(screen, new JSONArray().put(new JSONObject().put("Id", created.get("id"))))
                .getJSONObject(0).getString("Name"));

        ci.crmId = created.getString("id");
        ci.description = "Asked for a quote";
        String taskId = crm.sendDataAboutCallToCrm(screen, ci);
        JSONObject task = hr.byId("tasks", taskId);
        // The call is filed under the second task category, index 1, which the call form also uses
        // below.
        String callCategory = hr.table("task-categories").get(1).getString("id");
        assertEquals(ci.crmId + "|later|" + callCategory, task.getString("subject-id") + "|" + task.getString("frame") + "|"
                + task.getString("category-id"));
        assertTrue(task.getString("body").endsWith(". Asked for a quote"));
        // task is the stored row read earlier, so the update must change it in place; the link is
        // appended after a space.
        assertTrue(crm.updateDataAboutCallToCrm(screen, taskId, "https://files.example/r.mp3"));
        assertTrue(task.getString("body").endsWith(". Asked for a quote https://files.example/r.mp3"));

        assertTrue(crm.sendDataToCrm(screen, ci, form(crm, screen, "call", v -> type(v, R.id.edTaskTitle, "Call back"))));
        // Reminder position 5 is sent as recurring-period "7"; unlike the call form, the task form
        // sets no category-id.
        assertTrue(crm.sendDataToCrm(screen, ci, form(crm, screen, "task", v -> {
            type(v, R.id.edTaskTitle, "Send the offer");
            ((Spinner) v.findViewById(R.id.spinnerReminder)).setSelection(5);
        })));
        JSONObject c = hr.table("tasks").get(1), t = hr.table("tasks").get(2);
        assertEquals("Call back|" + ci.crmId + "|" + callCategory, c.getString("body") + "|" + c.getString("subject-id") + "|"
                + c.getString("category-id"));
        assertEquals("Send the offer|7|false", t.getString("body") + "|" + t.getString("recurring-period") + "|" + t.has("category-id"));
        // due-at is checked to the minute with no seconds, unlike the other connectors' dates.
        assertTrue(t.getString("due-at").matches("\\d{4}-\\d\\d-\\d\\dT\\d\\d:\\d\\dZ"));
    }

    /**
     * Joins the hints of the visible children with "|", giving "" when none is visible. Every
     * visible child must be a TextInputLayout, or the cast throws.
     */
    private static String hints(android.widget.LinearLayout fields) {
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < fields.getChildCount(); i++)
            if (fields.getChildAt(i).getVisibility() == android.view.View.VISIBLE)
                s.append(s.length() > 0 ? "|" : "").append(((com.google.android.material.textfield.TextInputLayout) fields.getChildAt(i)).getHint());
        return s.toString();
    }

    @Test
    public void aWrongPasswordShowsTheClasssMessage() throws Exception {
        LoginActivity login = CrmSteps.logInUntilToast(CrmStandIn.httpUrl("highrise"), "ann", "wrong");
        // The toast is the app's own string rather than the server's text.
        assertEquals(login.getString(R.string.authentication_fail), ShadowToast.getTextOfLatestToast());
        assertFalse(CrmData.isLogged());
    }
}
