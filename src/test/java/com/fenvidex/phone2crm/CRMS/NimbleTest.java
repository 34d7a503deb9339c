/*
 * Runs the Nimble connector under Robolectric against a CrmStandIn server after an OAuth sign-in.
 * The main test confirms only the task form is offered. It then creates a contact whose fields are
 * read through value, finds it by phone, name and id, logs a call as a task due at the call's
 * date, and sends a task form. The second test renews an expired access token through crmLogin. It
 * then shows that a refused refresh token makes crmLogin return null, clears the stored password
 * and logs the account out.
 */
package com.fenvidex.phone2crm.CRMS;

import static com.fenvidex.phone2crm.tools.CrmSteps.form;
import static com.fenvidex.phone2crm.tools.CrmSteps.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import com.fenvidex.phone2crm.CrmData;
import com.fenvidex.phone2crm.R;
import com.fenvidex.phone2crm.structure.ContactInfo;
import com.fenvidex.phone2crm.tools.CrmSteps;
import com.fenvidex.phone2crm.tools.EntityBaseConfig;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.text.SimpleDateFormat;
import java.util.Date;

import standin.CrmStandIn;

/** Nimble's job: OAuth sign-in, then a call and a task logged for a contact found or created by phone. */
@RunWith(RobolectricTestRunner.class)
public class NimbleTest {
    private CrmStandIn.Crm nimble;

    @Before
    public void setUp() throws Exception {
        nimble = CrmSteps.standIn("nimble", "nimble");
    }

    @Test
    public void signsInAndLogsACallAndATask() throws Exception {
        // The sign-in activity must finish with RESULT_OK before the stored login is checked.
        assertEquals(Activity.RESULT_OK, shadowOf(CrmSteps.oauthSignIn(true)).getResultCode());
        assertTrue(CrmData.isLogged());

        // Only the task form is expected to be offered for this CRM.
        assertEquals("the forms its sendDataToCrm sends", "task", CrmSteps.offeredForms());
        EntityBaseConfig crm = CrmData.getConfigureCRM();
        Activity screen = CrmSteps.screen();
        // With no contact yet, the phone lookup is expected to give null rather than an empty
        // array.
        assertNull(crm.searchObjectEvent(screen, "+12025550123", true));
        ContactInfo ci = CrmSteps.annOfAcme("+12025550123");
        JSONObject created = new JSONObject(crm.createContactInCrm(screen, ci));
        // Each contact field is kept as a list of value objects under fields, so value reads the
        // first entry of the named list.
        JSONObject fields = nimble.byId("contacts", created.getString("id")).getJSONObject("fields");
        assertEquals("Ann|Lee|+12025550123|Acme|Met at the fair", value(fields, "first name") + "|" + value(fields, "last name")
                + "|" + value(fields, "phone") + "|" + value(fields, "parent company") + "|" + value(fields, "description"));
        JSONObject byPhone = crm.searchObjectEvent(screen, "+12025550123", true).getJSONObject(0);
        assertEquals(created.getString("id") + "|Ann Lee|+12025550123", byPhone.getString("Id") + "|"
                + byPhone.getString("Name") + "|" + byPhone.getString("Phone"));
        // The last name alone finds the contact here, with the third argument true.
        assertEquals(created.getString("id"), crm.searchObjectEvent(screen, "Lee", true).getJSONObject(0).getString("Id"));
        assertEquals("Ann Lee", crm.searchObjectID(screen, new JSONArray().put(new JSONObject()
                .put("Id", created.getString("id")).put("Type", 1))).getJSONObject(0).getString("Name"));

        ci.crmId = created.getString("id");
        // The call is expected as a task whose notes carry the description and whose first
        // related_to entry is the contact id.
        String callId = crm.sendDataAboutCallToCrm(screen, ci);
        JSONObject callTask = nimble.byId("tasks", callId);
        // due_date is expected as ci.date formatted yyyy-MM-dd'T'HH:mm:ss in the test's default
        // zone, with no zone suffix.
        assertEquals("Met at the fair|" + ci.crmId + "|" + new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss").format(new Date(ci.date)),
                callTask.getString("notes") + "|" + callTask.getJSONArray("related_to").get(0) + "|" + callTask.getString("due_date"));
        assertTrue(callTask.getString("subject").startsWith("Call to Ann Lee"));

        assertTrue(crm.sendDataToCrm(screen, ci, form(crm, screen, "task", v -> {
            type(v, R.id.title_edit, "Send the offer");
            type(v, R.id.note_edit, "Prices for 12 units");
        })));
        JSONObject task = nimble.table("tasks").get(1);
        assertEquals("Send the offer|Prices for 12 units", task.getString("subject") + "|" + task.getString("notes"));
        // No due date was typed, so the task's due_date is expected on the current day. Only the
        // date prefix is checked, and the time of day may be anything.
        assertTrue(task.getString("due_date").startsWith(new SimpleDateFormat("yyyy-MM-dd'T'").format(new Date())));
    }

    @Test
    public void anExpiredTokenIsRefreshedOnceAndARevokedOneClearsTheAccount() throws Exception {
        CrmSteps.oauthSignIn(true);
        EntityBaseConfig crm = CrmData.getConfigureCRM();
        nimble.secrets.put("access", "expired");
        // With the server's token marked expired, crmLogin with empty arguments is expected to
        // renew it and return the user id u-1. The renewed token then becomes the stored password.
        assertEquals("u-1", crm.crmLogin(CrmSteps.screen(), "", "", "", ""));
        assertEquals(nimble.secrets.get("access"), CrmData.getCrmPassword());

        nimble.secrets.put("access", "expired");
        nimble.secrets.put("refresh", "revoked");
        // When the refresh is refused as well, crmLogin returns null and the account is cleared,
        // leaving an empty password and no login.
        assertNull(crm.crmLogin(CrmSteps.screen(), "", "", "", ""));
        assertEquals("", CrmData.getCrmPassword());
        assertFalse(CrmData.isLogged());
    }

    /**
     * Reads the first value of a named field list, and throws, failing the test, when that list is
     * missing or empty.
     */
    private static String value(JSONObject fields, String name) throws Exception {
        return fields.getJSONArray(name).getJSONObject(0).getString("value");
    }
}
