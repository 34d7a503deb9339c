/*
 * Logs in to Act! Essentials through LoginActivity and then calls the configured EntityBaseConfig
 * directly against the server that CrmSteps.standIn opens. Each step reads the server's tables
 * back to show what was stored: contact fields, the search results, the interaction a call
 * becomes, its later update, and a series built from the repeat controls of the call form. Login
 * has to succeed first, because CrmData.getConfigureCRM returns the logged-in CRM's config.
 */
package com.fenvidex.phone2crm.CRMS;

import static com.fenvidex.phone2crm.tools.CrmSteps.form;
import static com.fenvidex.phone2crm.tools.CrmSteps.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.CheckBox;
import android.widget.RadioGroup;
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

/** Act! Essentials' job: log in with the API key, then a contact, a call kept as an interaction and its update, and a repeating call. */
@RunWith(RobolectricTestRunner.class)
public class ACTEssentialTest {
    /**
     * The server for this CRM, whose tables and secrets the asserts read.
     */
    private CrmStandIn.Crm act;

    @Before
    public void setUp() throws Exception {
        act = CrmSteps.standIn("actessential", "actessential");
    }

    @Test
    public void logsInAndLogsACallWithItsForm() throws Exception {
        // The API key is the only credential on this login.
        LoginActivity login = CrmSteps.logInUntilClosed(act.secret("apikey"));
        assertTrue(CrmData.isLogged());

        // "call" is the only form this CRM offers for sendDataToCrm.
        assertEquals("the forms its sendDataToCrm sends", "call", CrmSteps.offeredForms());
        EntityBaseConfig crm = CrmData.getConfigureCRM();
        Activity screen = CrmSteps.screen();
        // A search with no match returns null rather than an empty array.
        assertNull(crm.searchObjectEvent(screen, "+1 555 0100", true));
        ContactInfo ci = CrmSteps.annOfAcme("+1 555 0100");
        JSONObject created = new JSONObject(crm.createContactInCrm(screen, ci));
        JSONObject contact = act.byId("contacts", created.getString("id"));
        // The contact's description is stored in customField1.
        assertEquals("Ann|Lee|Acme|+1 555 0100|Met at the fair", contact.getString("firstName") + "|" + contact.getString("lastName")
                + "|" + contact.getString("company") + "|" + contact.getString("businessPhone") + "|" + contact.getString("customField1"));
        assertEquals(created.getString("id"), crm.searchObjectEvent(screen, "+1 555 0100", true).getJSONObject(0).getString("Id"));
        // Searching by last name finds her too, with Name holding first and last name.
        assertEquals("Ann Lee", crm.searchObjectEvent(screen, "Lee", true).getJSONObject(0).getString("Name"));
        // searchObjectID looks the contact up by its Id with Type 1 and returns her phone.
        assertEquals("+1 555 0100", crm.searchObjectID(screen, new JSONArray().put(new JSONObject().put("Id", created.get("id"))
                .put("Type", 1))).getJSONObject(0).getString("Phone"));

        ci.crmId = created.getString("id");
        String callId = crm.sendDataAboutCallToCrm(screen, ci);
        JSONObject interaction = act.byId("interactions", callId);
        // A plain call is stored as a completed interaction of type Call, with the description as
        // its notes and linked to the contact.
        assertEquals("Call|Met at the fair|true|" + ci.crmId, interaction.getString("type") + "|" + interaction.getString("notes")
                + "|" + interaction.getString("isCompleted") + "|" + interaction.getJSONArray("contacts").getJSONObject(0).get("id"));
        // The update appends the recording link to the notes after a space.
        assertTrue(crm.updateDataAboutCallToCrm(screen, callId, "https://files.example/r.mp3"));
        assertEquals("Met at the fair https://files.example/r.mp3", interaction.getString("notes"));

        // a call every 2 weeks on Monday and Wednesday, 3 times
        assertTrue(crm.sendDataToCrm(screen, ci, form(crm, screen, "call", v -> {
            type(v, R.id.title_edit, "Weekly check-in");
            type(v, R.id.details_edit, "Status of the order");
            ((CheckBox) v.findViewById(R.id.repeat_check_box)).setChecked(true);
            ((Spinner) v.findViewById(R.id.once_type_spinner)).setSelection(1);
            ((Spinner) v.findViewById(R.id.once_spinner)).setSelection(1);
            ((CheckBox) v.findViewById(R.id.monCheckBox)).setChecked(true);
            ((CheckBox) v.findViewById(R.id.wedCheckBox)).setChecked(true);
            ((RadioGroup) v.findViewById(R.id.endsRG)).check(R.id.secondERB);
            type(v, R.id.after_edit, "3");
        })));
        // The repeating call is stored in interactionSeries, not in interactions.
        JSONObject series = act.table("interactionSeries").get(0);
        JSONObject recur = series.getJSONObject("recurSpec");
        assertEquals("Weekly check-in|Status of the order|" + ci.crmId, series.getString("subject") + "|" + series.getString("details")
                + "|" + series.getJSONArray("contacts").getJSONObject(0).get("id"));
        // Traced: Monday and Wednesday become days [1,3], the interval spinner at position 1 gives
        // frequency 2, and the "after" end choice gives endType 1 with 3 occurrences.
        assertEquals("1|[1,3]|2|1|3", recur.get("recurType") + "|" + recur.getJSONObject("recurDay").getJSONArray("daysOfWeek") + "|"
                + recur.get("frequency") + "|" + recur.getJSONObject("seriesEnd").get("endType") + "|"
                + recur.getJSONObject("seriesEnd").get("maxOccurrences"));
    }

    @Test
    public void aWrongKeyShowsTheClasssMessage() throws Exception {
        // A rejected key leaves the screen open with a toast rather than closing it.
        LoginActivity login = CrmSteps.logInUntilToast("wrong");
        assertEquals(login.getString(R.string.invalidApiKey), ShadowToast.getTextOfLatestToast());
        assertFalse(CrmData.isLogged());
    }
}
