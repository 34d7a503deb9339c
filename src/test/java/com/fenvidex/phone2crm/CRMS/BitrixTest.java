/*
 * Exercises the Bitrix24 connector under Robolectric against the CrmStandIn server "bitrix",
 * logging in with a webhook URL that setUp builds. The main test runs in order: search, create the
 * contact with its company, log a call whose recording file is uploaded, then send the call, task
 * and deal forms and check the row each one leaves. Ids flow forward through ci.crmId and callId.
 * Later checks read rows by position, so the call logged first is row 0 of activity and the call
 * form's activity is row 1. The second test swaps the webhook's secret to make the login fail.
 */
package com.fenvidex.phone2crm.CRMS;

import static com.fenvidex.phone2crm.tools.CrmSteps.form;
import static com.fenvidex.phone2crm.tools.CrmSteps.type;
import static com.fenvidex.phone2crm.tools.CrmSteps.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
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

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

import standin.CrmStandIn;

/** Bitrix24's job: log in with the webhook address, then a call logged with each form, its recording uploaded. */
@RunWith(RobolectricTestRunner.class)
public class BitrixTest {
    private CrmStandIn.Crm bitrix;
    private String webhook;

    @Before
    public void setUp() throws Exception {
        bitrix = CrmSteps.standIn("bitrix", "bitrix24");
        // The webhook is the server's base URL, then /rest/1/, then the webhook secret, ending in
        // a slash.
        webhook = CrmStandIn.httpUrl("bitrix") + "/rest/1/" + bitrix.secret("webhook") + "/";
    }

    @Test
    public void logsInAndLogsACallWithEachForm() throws Exception {
        LoginActivity login = CrmSteps.logInUntilClosed(webhook);
        assertTrue(CrmData.isLogged());
        // After login, the CRM key holds the user name the CRM reports, not the webhook.
        assertEquals("Stand-in User", CrmData.getCrmKey());

        EntityBaseConfig crm = CrmData.getConfigureCRM();
        Activity screen = CrmSteps.screen();
        // Here an unknown number gives an empty array.
        assertEquals(0, crm.searchObjectEvent(screen, "+1 555 0100", true).length());
        ContactInfo ci = CrmSteps.annOfAcme("+1 555 0100");
        JSONObject created = new JSONObject(crm.createContactInCrm(screen, ci));
        JSONObject contact = bitrix.byId("contact", created.getString("id"));
        // PHONE is a list of entries, and the first entry's VALUE carries the number.
        assertEquals("Ann|Lee|+1 555 0100|Met at the fair", contact.getString("NAME") + "|" + contact.getString("LAST_NAME")
                + "|" + contact.getJSONArray("PHONE").getJSONObject(0).getString("VALUE") + "|" + contact.getString("COMMENTS"));
        // The company is created along with the contact, and the contact points to it through
        // COMPANY_ID.
        assertEquals(bitrix.table("company").get(0).getString("ID"), contact.getString("COMPANY_ID"));
        JSONArray found = crm.searchObjectEvent(screen, "+1 555 0100", true);
        assertEquals(created.getString("id"), found.getJSONObject(0).getString("Id"));

        // the call with its recording: uploaded to the user's folder and linked in the call's description
        ci.crmId = created.getString("id");
        File rec = new File(screen.getCacheDir(), "call_rec.mp3");
        // Four bytes are written so the uploaded file's SIZE can be checked as 4.
        Files.write(rec.toPath(), new byte[]{1, 2, 3, 4});
        // Putting a recording path on ContactInfo makes sendDataAboutCallToCrm upload that file as
        // well.
        ci.voice_record_filename = rec.getPath();
        String callId = crm.sendDataAboutCallToCrm(screen, ci);
        JSONObject activity = bitrix.byId("activity", callId);
        assertEquals("3|" + ci.crmId + "|Y", activity.getString("OWNER_TYPE_ID") + "|" + activity.getString("OWNER_ID")
                + "|" + activity.getString("COMPLETED"));
        JSONObject file = bitrix.table("files").get(0);
        assertEquals("call_rec.mp3", file.getString("NAME"));
        assertEquals(4, file.getInt("SIZE"));
        // The description is passed as the failure message so that a mismatch shows the whole
        // text.
        assertTrue(activity.getString("DESCRIPTION"), activity.getString("DESCRIPTION").contains(file.getString("DETAIL_URL")));

        JSONObject callForm = form(crm, screen, "call", v -> {
            type(v, R.id.title_edit, "Call back");
            type(v, R.id.note_edit, "Bring the price list");
            ((CheckBox) v.findViewById(R.id.remind_checkbox)).setChecked(true);
            // With the reminder box ticked, 30 is sent as NOTIFY_VALUE.
            type(v, R.id.reminder_value, "30");
        });
        assertTrue(crm.sendDataToCrm(screen, ci, callForm));
        JSONObject task = form(crm, screen, "task", v -> type(v, R.id.title_edit, "Send the offer"));
        assertTrue(crm.sendDataToCrm(screen, ci, task));
        JSONObject deal = form(crm, screen, "deal", v -> {
            try {
                // The stage spinner gets its adapter only once the stage list arrives, so the deal
                // form waits for it. The InterruptedException is rethrown as an AssertionError
                // because the lambda cannot throw a checked exception.
                waitFor("the stage list", () -> ((Spinner) v.findViewById(R.id.stage_spinner)).getAdapter() != null);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            type(v, R.id.title_edit, "Acme order");
            type(v, R.id.income_edit, "1200");
            type(v, R.id.probability_edit, "40");
        });
        assertTrue(crm.sendDataToCrm(screen, ci, deal));

        // This is row 1 of activity, since row 0 is the call logged with the recording.
        JSONObject a = bitrix.table("activity").get(1);
        assertEquals("Call back|30|1|Bring the price list", a.getString("SUBJECT") + "|" + a.getString("NOTIFY_VALUE") + "|"
                + a.getString("NOTIFY_TYPE") + "|" + a.optString("DESCRIPTION"));
        JSONObject t = bitrix.table("tasks").get(0);
        // The task links to the contact through UF_CRM_TASK, as C_ followed by the contact id.
        assertEquals("Send the offer|C_" + ci.crmId, t.getString("TITLE") + "|" + t.getJSONArray("UF_CRM_TASK").getString(0));
        JSONObject d = bitrix.table("deal").get(0);
        // Stage and currency are not typed, so NEW and USD come from whatever the form or the
        // connector fills in.
        assertEquals("Acme order|NEW|1200|40|USD|" + ci.crmId, d.getString("TITLE") + "|" + d.getString("STAGE_ID") + "|"
                + d.getString("OPPORTUNITY") + "|" + d.getString("PROBABILITY") + "|" + d.getString("CURRENCY_ID") + "|" + d.getString("CONTACT_ID"));
    }

    @Test
    public void aWrongWebhookShowsTheClasssMessage() throws Exception {
        // Only the secret part of the webhook changes, so the URL keeps its shape but the server
        // rejects it.
        LoginActivity login = CrmSteps.logInUntilToast(webhook.replace(bitrix.secret("webhook"), "wrongtoken"));
        assertEquals(login.getString(R.string.url_invalid), ShadowToast.getTextOfLatestToast());
        // A failed login leaves LoginActivity open.
        assertFalse(login.isFinishing());
        assertFalse(CrmData.isLogged());
    }
}
