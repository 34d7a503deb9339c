/*
 * Drives the Dynamics connector end to end against the in-process CRM server returned by
 * CrmSteps.standIn, whose tables and secrets the tests both read and change. Each test first signs
 * in through LoginActivity. It then calls the EntityBaseConfig from CrmData.getConfigureCRM and
 * checks the rows the server stored. Several values are joined with "|" into one string per
 * assertion, so a single failure message shows all of them. The custom-field test also passes
 * through the settings screen and FieldList, and its later searches depend on the preference that
 * FieldList saves.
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
import android.content.Intent;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.LinearLayout;

import com.fenvidex.phone2crm.CrmData;
import com.fenvidex.phone2crm.R;
import com.fenvidex.phone2crm.SettingsTest;
import com.fenvidex.phone2crm.activity.LoginActivity;
import com.fenvidex.phone2crm.activity.MainActivity;
import com.fenvidex.phone2crm.structure.ContactInfo;
import com.fenvidex.phone2crm.tools.CrmSteps;
import com.fenvidex.phone2crm.tools.EntityBaseConfig;
import com.fenvidex.phone2crm.tools.FieldList;
import com.fenvidex.phone2crm.tools.Prefs;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import standin.CrmStandIn;

/** MS Dynamics' job: tenant discovery and password grant, a call with each form, custom fields. */
@RunWith(RobolectricTestRunner.class)
public class DynamicsTest {
    private static final String USER = "admin@contoso.example";
    private CrmStandIn.Crm dynamics;

    @Before
    public void setUp() throws Exception {
        // Reassigned before every test. The checks that read row 0 of a table count on that table
        // being empty until the test writes to it.
        dynamics = CrmSteps.standIn("dynamics", "dynamics");
    }

    private void logIn() throws Exception {
        // Waits in CrmSteps until the login screen closes. The password is read from the server's
        // own secrets, and the assertion after it fails if the sign-in did not stick.
        LoginActivity login = CrmSteps.logInUntilClosed(CrmStandIn.httpUrl("dynamics"), USER, dynamics.secret("password"));
        assertTrue(CrmData.isLogged());
    }

    @Test
    public void logsInAndLogsACallWithEachForm() throws Exception {
        logIn();
        // The security key is stored as a JSON string. It must hold both the URL key and an access
        // token equal to the server's current "access" secret.
        JSONObject key = new JSONObject(CrmData.getCrmSecurityKey());
        assertEquals("2f9c2a64-5d1e-4c3b-9a7e-0d0f1a2b3c4d|" + dynamics.secrets.get("access"),
                key.getString("dyn_url_key") + "|" + key.getString("dyn_access_token"));

        EntityBaseConfig crm = CrmData.getConfigureCRM();
        Activity screen = CrmSteps.screen();
        // Before any contact exists the search returns an empty array, not null; the HubSpot
        // connector returns null in the same case.
        assertEquals(0, crm.searchObjectEvent(screen, "+15550100", true).length());
        ContactInfo ci = CrmSteps.annOfAcme("+15550100");
        JSONObject created = new JSONObject(crm.createContactInCrm(screen, ci));
        JSONObject contact = dynamics.table("Contact").get(0);
        assertEquals("Ann|Lee|+15550100|Acme|" + created.getString("id"), contact.getString("FirstName") + "|"
                + contact.getString("LastName") + "|" + contact.getString("Telephone1") + "|" + contact.getString("Company")
                + "|" + contact.getString("ContactId"));
        JSONArray found = crm.searchObjectEvent(screen, "+15550100", true); // the "+" reaches the CRM
        assertEquals(created.getString("id") + "|Contacts", found.getJSONObject(0).getString("Id") + "|"
                + found.getJSONObject(0).getJSONObject("attributes").getString("type"));

        // the call with its recording as a note on the contact, then the recording's link added
        Prefs.getPrefsPtr().setVoiceCloud("crm");
        // The call is tied to the new contact by its CRM id. With the voice cloud set to "crm",
        // the recording file is attached inside the CRM itself.
        ci.crmId = created.getString("id");
        File rec = new File(screen.getCacheDir(), "call_rec.mp3");
        // Three known bytes let the note body be checked exactly: "AQID" is their Base64 form.
        Files.write(rec.toPath(), new byte[]{1, 2, 3});
        ci.voice_record_filename = rec.getPath();
        String callId = crm.sendDataAboutCallToCrm(screen, ci);
        JSONObject phoneCall = dynamics.table("PhoneCall").get(0);
        assertEquals(callId + "|3|Met at the fair|" + ci.crmId, phoneCall.getString("PhoneCallId") + "|"
                + phoneCall.getInt("ActualDurationMinutes") + "|" + phoneCall.getString("Description") + "|"
                + phoneCall.getJSONObject("RegardingObjectId").getString("Id"));
        JSONObject note = dynamics.table("Annotation").get(0);
        // The note takes the fixed name "Voice Call.mp3" rather than the cache file's name, and
        // hangs off the contact entity.
        assertEquals("AQID|Voice Call.mp3|contact", note.getString("DocumentBody") + "|" + note.getString("FileName")
                + "|" + note.getJSONObject("ObjectId").getString("LogicalName"));
        // phoneCall is the record read before the update, so the next check passes only if the
        // update changes the stored record in place. The link is appended after a space and
        // StateCode becomes 1.
        assertTrue(crm.updateDataAboutCallToCrm(screen, callId, "https://files.example/r.mp3"));
        assertEquals("Met at the fair https://files.example/r.mp3|1", phoneCall.getString("Description") + "|"
                + phoneCall.getJSONObject("StateCode").getInt("Value"));

        // form fills the connector's "call" form through the lambda and returns the JSON that
        // sendDataToCrm takes. As asserted below, the title lands in the PhoneCall's Description
        // and the notes in its Subject.
        JSONObject callForm = form(crm, screen, "call", v -> {
            type(v, R.id.edTaskTitle, "Call back");
            type(v, R.id.notes_edit, "Price list");
        });
        assertTrue(crm.sendDataToCrm(screen, ci, callForm));
        JSONObject task = form(crm, screen, "task", v -> type(v, R.id.edTaskTitle, "Send the offer"));
        assertTrue(crm.sendDataToCrm(screen, ci, task));
        // The form's PhoneCall is at index 1 because the call logged earlier took index 0.
        JSONObject c = dynamics.table("PhoneCall").get(1), t = dynamics.table("Task").get(0);
        assertEquals("Call back|Price list|" + ci.crmId, c.getString("Description") + "|" + c.getString("Subject") + "|"
                + c.getJSONObject("RegardingObjectId").getString("Id"));
        // The lambda picks no priority, so PriorityCode "1" is the connector's own value.
        assertEquals("Send the offer|1|contact", t.getString("Description") + "|" + t.getJSONObject("PriorityCode").getString("Value")
                + "|" + t.getJSONObject("RegardingObjectId").getString("LogicalName"));
        // ScheduledEnd must be a UTC time to the second in ISO 8601 form, ending in Z.
        assertTrue(t.getString("ScheduledEnd").matches("\\d{4}-\\d\\d-\\d\\dT\\d\\d:\\d\\d:\\d\\dZ"));
    }

    @Test
    public void aWrongPasswordShowsTheClasssMessage() throws Exception {
        LoginActivity login = CrmSteps.logInUntilToast(CrmStandIn.httpUrl("dynamics"), USER, "wrong");
        assertEquals(login.getString(R.string.autorization_error), ShadowToast.getTextOfLatestToast());
        assertFalse(CrmData.isLogged());
    }

    @Test
    public void anExpiredTokenIsRefreshedOnceAndTheRequestRetried() throws Exception {
        logIn();
        // Changing the server's access secret makes the token the app holds stale, so the next
        // request fails until the connector refreshes it and retries.
        dynamics.secrets.put("access", "expired");
        ContactInfo ci = call("15550101", "Bob", "Ray", 10);
        // accountType 0 makes createContactInCrm create a Lead instead of a Contact, which is why
        // the Lead table is read.
        ci.accountType = 0;
        JSONObject created = new JSONObject(CrmData.getConfigureCRM().createContactInCrm(CrmSteps.screen(), ci));
        JSONObject lead = dynamics.table("Lead").get(0);
        assertEquals(created.getString("id") + "|CallTracker for MS Dynamics", lead.getString("LeadId") + "|" + lead.getString("Subject"));
        assertEquals(dynamics.secrets.get("refresh"), new JSONObject(CrmData.getCrmSecurityKey()).getString("dyn_refresh_token"));
    }

    /** The settings' custom-field switch lists the organization's custom fields; while on, the chosen ones are searched. */
    @Test
    public void customFieldsChosenInTheSettingsAreSearchedWhileTheSwitchIsOn() throws Exception {
        logIn();
        MainActivity main = SettingsTest.openSettings();
        CheckBox withCustom = main.findViewById(R.id.search_dynamics_fields1);
        withCustom.performClick();
        // The click posts work to the main looper. Idling it lets that work run, so the FieldList
        // start is recorded before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent = shadowOf(main).getNextStartedActivity();
        // FieldList is built from the recorded intent, so it receives whatever the settings screen
        // put into it.
        FieldList list = Robolectric.buildActivity(FieldList.class, intent).setup().get();
        LinearLayout container = list.findViewById(R.id.field_list_container);
        List<String> shown = new ArrayList<>();
        for (int i = 0; i < container.getChildCount(); i++)
            if (container.getChildAt(i) instanceof CheckBox)
                shown.add(((CheckBox) container.getChildAt(i)).getText().toString());
        assertEquals("[new_loyaltycard, new_segment, new_source]", shown.toString());
        ((CheckBox) container.getChildAt(1)).setChecked(true);
        list.findViewById(R.id.field_list_save).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(list).getResultCode());
        // The choice is saved as JSON keyed by entity; leads get an empty list since only a
        // contact field was checked.
        assertEquals("{\"contact\":[\"new_loyaltycard\"],\"lead\":[]}", Prefs.getPrefsPtr().getPrefsByKey(FieldList.PREF_KEY));

        // a caller whose number the CRM holds only in the chosen field is found, so no duplicate is made
        dynamics.add("Contact", new JSONObject().put("FirstName", "Cy").put("LastName", "Dale")
                .put("new_loyaltycard", "+15550177").put("ContactId", "cy-dale"));
        EntityBaseConfig crm = CrmData.getConfigureCRM();
        // The number is held only in new_loyaltycard, so a single hit proves the chosen field is
        // part of the search.
        JSONArray found = crm.searchObjectEvent(CrmSteps.screen(), "+15550177", true);
        assertEquals("1|cy-dale", found.length() + "|" + found.getJSONObject(0).getString("Id"));
        // Clicking again turns the switch off. The same number is then no longer found, even
        // though the saved field list is still in place.
        withCustom.performClick();
        assertEquals(0, crm.searchObjectEvent(CrmSteps.screen(), "+15550177", true).length());
    }
}
