package com.fenvidex.phone2crm.CRMS;

import static com.fenvidex.phone2crm.tools.CrmSteps.call;
import static com.fenvidex.phone2crm.tools.CrmSteps.form;
import static com.fenvidex.phone2crm.tools.CrmSteps.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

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
import java.util.concurrent.TimeUnit;

import standin.CrmStandIn;

/** Megaplan's job: log in for a token, then a person, a call kept as a todo with its recording, and the call and task forms. */
@RunWith(RobolectricTestRunner.class)
public class MegaPlanTest {
    private CrmStandIn.Crm mp;

    @Before
    public void setUp() throws Exception {
        // Runs before every test, so each test works against the server this call returns.
        mp = CrmSteps.standIn("megaplan", "megaplan");
    }

    @Test
    public void logsInAndLogsACallWithEachForm() throws Exception {
        // The login takes the account address, the user and the password the server holds in its
        // secrets.
        LoginActivity login = CrmSteps.logInUntilClosed("https://standin.megaplan.ru", "ann", mp.secret("password"));
        assertTrue(CrmData.isLogged());

        EntityBaseConfig crm = CrmData.getConfigureCRM();
        Activity screen = CrmSteps.screen();
        // With no match, this CRM's phone lookup is expected to give an empty array, not null.
        assertEquals(0, crm.searchObjectEvent(screen, "+1 555 0100", true).length());
        ContactInfo ci = call("+1 555 0100", "Ann", "Lee", 125);
        ci.company = "Acme";
        JSONObject created = new JSONObject(crm.createContactInCrm(screen, ci));
        JSONObject person = mp.byId("contractors", created.getString("id"));
        // The person is expected as a ContractorHuman, with the company as a plain field and the
        // phone as the first contactInfo value.
        assertEquals("ContractorHuman|Ann|Lee|Acme|+1 555 0100", person.getString("contentType") + "|" + person.getString("firstName")
                + "|" + person.getString("lastName") + "|" + person.getString("company") + "|"
                + person.getJSONArray("contactInfo").getJSONObject(0).getString("value"));
        JSONObject found = crm.searchObjectEvent(screen, "+1 555 0100", true).getJSONObject(0);
        // A found person is expected to carry attributes.type Contacts alongside its Id and Name.
        assertEquals(created.getString("id") + "|Ann Lee|Contacts", found.getString("Id") + "|" + found.getString("Name") + "|"
                + found.getJSONObject("attributes").getString("type"));
        // The id lookup here passes Id and Phone rather than Type, and still expects the name Ann
        // Lee.
        assertEquals("Ann Lee", crm.searchObjectID(screen, new JSONArray().put(new JSONObject().put("Id", created.get("id"))
                .put("Phone", "+1 555 0100"))).getJSONObject(0).getString("Name"));

        ci.crmId = created.getString("id");
        ci.directionType = 2;
        File rec = new File(screen.getCacheDir(), "call_rec.mp3");
        // Four bytes are written, so the uploaded file's size is expected as 4.
        Files.write(rec.toPath(), new byte[]{65, 66, 67, 68});
        ci.voice_record_filename = rec.getPath();
        String todoId = crm.sendDataAboutCallToCrm(screen, ci);
        JSONObject todo = mp.byId("todo", todoId);
        JSONObject file = mp.table("files").get(0);
        assertEquals("9|" + ci.crmId + "|ContractorHuman|" + file.get("id") + "|4", todo.getJSONObject("category").get("id") + "|"
                + todo.getJSONArray("participants").getJSONObject(0).getJSONObject("subject").get("id") + "|"
                + todo.getJSONArray("participants").getJSONObject(0).getJSONObject("subject").get("contentType") + "|"
                + todo.getJSONArray("attaches").getJSONObject(0).get("id") + "|" + file.get("size"));

        // One day is 86,400,000 ms, so both forms below get an end date a day after the current
        // time.
        long tomorrow = System.currentTimeMillis() + TimeUnit.DAYS.toMillis(1);
        assertTrue(crm.sendDataToCrm(screen, ci, form(crm, screen, "call", v -> {
            type(v, R.id.title_edit, "Call back");
            type(v, R.id.note_edit, "Bring the price list");
            // The end date is set on crm under the key endDateText rather than typed into a view.
            crm.setValue("endDateText", tomorrow);
        })));
        assertTrue(crm.sendDataToCrm(screen, ci, form(crm, screen, "task", v -> {
            type(v, R.id.title_edit, "Send the offer");
            crm.setValue("endDateText", tomorrow);
        })));
        JSONObject c = mp.table("todo").get(1), t = mp.table("task").get(0);
        assertEquals("Call back|Bring the price list|" + ci.crmId, c.getString("name") + "|" + c.getString("description") + "|"
                + c.getJSONArray("participants").getJSONObject(0).getJSONObject("subject").get("id"));
        assertEquals("Send the offer|" + ci.crmId, t.getString("name") + "|" + t.getJSONObject("contractor").get("id"));
        // The deadline must be a date and time to the second, with no zone suffix.
        assertTrue(t.getJSONObject("deadline").getString("value").matches("\\d{4}-\\d\\d-\\d\\dT\\d\\d:\\d\\d:\\d\\d"));
    }

    @Test
    public void aWrongPasswordIsRefused() throws Exception {
        LoginActivity login = CrmSteps.logInUntilToast("https://standin.megaplan.ru", "ann", "wrong");
        assertEquals(login.getString(R.string.login_failed), ShadowToast.getTextOfLatestToast());
        // The login_failed text must arrive with any format placeholder filled, so no percent sign
        // remains in the toast.
        assertFalse("no placeholder shown", ShadowToast.getTextOfLatestToast().contains("%"));
        assertFalse(CrmData.isLogged());
    }
}
