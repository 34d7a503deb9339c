/*
 * Drives the Infusionsoft connector end to end under Robolectric, against a CrmStandIn server.
 * Each check compares what the EntityBaseConfig methods return with the rows that end up in that
 * server's tables. setUp gives every test a fresh server handle, and each test signs in before it
 * touches CrmData.getConfigureCRM. The main test follows one phone number through a failed lookup,
 * contact creation, lookups by phone, name and id, a logged call and its update, and then two
 * forms. The second test checks the app cookie fetched by the first request and the renewal of an
 * expired token.
 */
package com.fenvidex.phone2crm.CRMS;

import static com.fenvidex.phone2crm.tools.CrmSteps.call;
import static com.fenvidex.phone2crm.tools.CrmSteps.form;
import static com.fenvidex.phone2crm.tools.CrmSteps.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.Spinner;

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

import standin.CrmStandIn;

/** Infusionsoft's job: OAuth sign-in, then a call and each form over XML-RPC for a contact found or created by phone. */
@RunWith(RobolectricTestRunner.class)
public class InfusionsoftTest {
    /**
     * Server handle made in setUp. Its table and byId calls read back the records the connector
     * wrote, and the token test changes its secrets map.
     */
    private CrmStandIn.Crm keap;

    @Before
    public void setUp() throws Exception {
        // Runs before every test, so each test works against the server this call returns rather
        // than one an earlier test has changed.
        keap = CrmSteps.standIn("infusionsoft", "infusionsoft");
    }

    @Test
    public void signsInAndLogsACallAndEachForm() throws Exception {
        // oauthSignIn(true) returns the sign-in activity, whose result code must be RESULT_OK
        // before the stored login is checked.
        assertEquals(Activity.RESULT_OK, shadowOf(CrmSteps.oauthSignIn(true)).getResultCode());
        assertTrue(CrmData.isLogged());

        EntityBaseConfig crm = CrmData.getConfigureCRM();
        Activity screen = CrmSteps.screen();
        // When nothing matches, this CRM's phone lookup is expected to give null rather than an
        // empty array. The Megaplan, OnePage and Oro tests expect an empty array instead, so
        // callers of searchObjectEvent must handle both.
        assertNull(crm.searchObjectEvent(screen, "+12025550123", true));
        ContactInfo ci = CrmSteps.annOfAcme("+12025550123");
        // createContactInCrm returns JSON text whose id is the new contact's key. The company is
        // expected as its own Company row, the first one, and the contact's CompanyID points to
        // that row.
        JSONObject created = new JSONObject(crm.createContactInCrm(screen, ci));
        JSONObject contact = keap.byId("Contact", created.getString("id"));
        JSONObject company = keap.table("Company").get(0);
        assertEquals("Ann|Lee|+12025550123|Work|Met at the fair|Acme|" + company.get("id"), contact.get("FirstName") + "|"
                + contact.get("LastName") + "|" + contact.get("Phone1") + "|" + contact.get("Phone1Type") + "|"
                + contact.get("ContactNotes") + "|" + company.get("Company") + "|" + contact.get("CompanyID"));
        // The found Name is expected as last name then first, Lee Ann, whereas the Insightly,
        // Nimble and OnePage tests expect Ann Lee.
        JSONObject found = crm.searchObjectEvent(screen, "+12025550123", true).getJSONObject(0);
        assertEquals(created.getString("id") + "|Lee Ann|+12025550123", found.getString("Id") + "|" + found.getString("Name")
                + "|" + found.getString("Phone"));
        // A search on the last name alone, with the third argument false, still returns the same
        // contact id.
        assertEquals(created.getString("id"), crm.searchObjectEvent(screen, "Lee", false).getJSONObject(0).getString("Id"));
        // searchObjectID takes an array of objects holding Id and Type and answers with one object
        // per match. Here Type goes as a number.
        assertEquals("Lee Ann", crm.searchObjectID(screen, new JSONArray().put(new JSONObject()
                .put("Id", created.getString("id")).put("Type", 1))).getJSONObject(0).getString("Name"));

        // the call, then its update: the recording's link replaces the "later" note
        ci.crmId = created.getString("id");
        // The description ends with the app's audio_file_add_later text. The update below is then
        // expected to leave "Price asked. " followed by the link, so only that tail is swapped.
        ci.description = "Price asked. " + screen.getString(R.string.audio_file_add_later);
        // The returned string is the ContactAction id that updateDataAboutCallToCrm takes
        // afterwards.
        String actionId = crm.sendDataAboutCallToCrm(screen, ci);
        JSONObject action = keap.byId("ContactAction", actionId);
        // A logged call is expected to carry UserID 100, Priority 3 and ObjectType Call, tied to
        // the contact just made.
        assertEquals(ci.crmId + "|100|3|Call", action.get("ContactId") + "|" + action.get("UserID") + "|"
                + action.get("Priority") + "|" + action.get("ObjectType"));
        assertTrue(action.getString("ActionDescription").startsWith("Call to Ann Lee"));
        assertTrue(crm.updateDataAboutCallToCrm(screen, actionId, "https://files.example/r.mp3"));
        // The description and its replacement are expected in CreationNotes, while
        // ActionDescription holds the call title checked above.
        assertEquals("Price asked. https://files.example/r.mp3", action.get("CreationNotes"));

        // form fills the named form's views through the lambda and returns the values that
        // sendDataToCrm sends. Priority entry 0 is expected to arrive as Priority 1.
        assertTrue(crm.sendDataToCrm(screen, ci, form(crm, screen, "task", v -> {
            type(v, R.id.title_edit, "Send the offer");
            // The newline typed into the note is expected to reach CreationNotes unchanged.
            type(v, R.id.note_edit, "12 units\n10:30 call back");
            ((Spinner) v.findViewById(R.id.priority_spinner)).setSelection(0);
        })));
        assertTrue(crm.sendDataToCrm(screen, ci, form(crm, screen, "call", v -> type(v, R.id.title_edit, "Call back"))));
        // The rows are read by position: 0 is the logged call, 1 the task and 2 the call form.
        // Reordering the sends above would break these reads.
        JSONObject task = keap.table("ContactAction").get(1), callBack = keap.table("ContactAction").get(2);
        assertEquals("Send the offer|12 units\n10:30 call back|1|Task|" + ci.crmId, task.get("ActionDescription") + "|" + task.get("CreationNotes")
                + "|" + task.get("Priority") + "|" + task.get("ObjectType") + "|" + task.get("ContactId"));
        // The call form's priority was left untouched and is expected as 2.
        assertEquals("Call back|2|Call", callBack.get("ActionDescription") + "|" + callBack.get("Priority") + "|" + callBack.get("ObjectType"));
    }

    @Test
    public void theFirstRequestIsSentOnceAndAnExpiredTokenIsRefreshed() throws Exception {
        CrmSteps.oauthSignIn(true);
        EntityBaseConfig crm = CrmData.getConfigureCRM();
        // the first request also fetches the "app" cookie
        crm.createContactInCrm(CrmSteps.screen(), call("+12025550199", "", "Bo", 10));
        // A single Contact row shows the create was sent once, even though this first request also
        // had to fetch the cookie.
        assertEquals(1, keap.table("Contact").size());
        // The fetched cookie is kept where CrmData.getCrmUrl reads it, as a value starting with
        // app=.
        assertTrue(CrmData.getCrmUrl().startsWith("app="));

        // Changing the server's access secret leaves the app holding a token that no longer
        // matches it.
        keap.secrets.put("access", "expired");
        assertEquals("Bo", crm.searchObjectEvent(CrmSteps.screen(), "Bo", false).getJSONObject(0).getString("Name"));
        // The search succeeded with that mismatched token, and afterwards the stored password
        // equals the server's current access secret. Together these show the renewed token was
        // saved.
        assertEquals(keap.secrets.get("access"), CrmData.getCrmPassword());
    }
}
