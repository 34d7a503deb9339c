/*
 * Exercises the Dynamics GP connector under Robolectric against the CrmStandIn server
 * "dynamicsgp", with the GP option set in Prefs before each test so the app picks that connector.
 * signIn walks through the web sign-in. The login screen starts DynamicsGPAuthActivity for a
 * result, and the test posts the credentials itself and hands the returned cookies to
 * CookieManager. It then fires onPageFinished and passes the result back to the login screen. The
 * main test searches, creates a contact, logs and updates a phone call, and sends the call and
 * task forms. The other tests check a wrong password and a contact the CRM refuses.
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
import android.webkit.CookieManager;
import android.webkit.WebView;

import com.fenvidex.phone2crm.CrmData;
import com.fenvidex.phone2crm.R;
import com.fenvidex.phone2crm.activity.LoginActivity;
import com.fenvidex.phone2crm.structure.ContactInfo;
import com.fenvidex.phone2crm.tools.CrmSteps;
import com.fenvidex.phone2crm.tools.EntityBaseConfig;
import com.fenvidex.phone2crm.tools.ErrorLog;
import com.fenvidex.phone2crm.tools.Prefs;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import standin.CrmStandIn;

/** Dynamics GP's job, chosen in the CRM list: web sign-in for the domain, a call with each form. */
@RunWith(RobolectricTestRunner.class)
public class DynamicsGPTest {
    private CrmStandIn.Crm gp;

    @Before
    public void setUp() throws Exception {
        gp = CrmSteps.standIn("dynamicsgp", "dynamics");
        Prefs.getPrefsPtr().setDynamicsGP(true); // "Dynamics GP" chosen in the settings' dialog
    }

    /** Types the domain at login; the GP page opens; the user signs in there with the password given. */
    private DynamicsGPAuthActivity signIn(String password) throws Exception {
        LoginActivity login = CrmSteps.logIn("contoso");
        // The intent the login screen started for a result is reused to build the auth activity
        // and, later, to return its result.
        Intent intent = shadowOf(login).getNextStartedActivityForResult().intent;
        DynamicsGPAuthActivity web = Robolectric.buildActivity(DynamicsGPAuthActivity.class, intent).setup().get();
        WebView view = web.findViewById(R.id.LoginWebView);
        String page = shadowOf(view).getLastLoadedUrl();
        // The page address is built from the domain typed at login.
        assertEquals("https://contoso.dynamics.gp/", page);
        HttpURLConnection c = (HttpURLConnection) new URL(page + "adfs/ls").openConnection();
        // Redirects are not followed, so the Set-Cookie headers read below come from this response
        // itself.
        c.setInstanceFollowRedirects(false);
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        try (OutputStream out = c.getOutputStream()) {
            out.write(("UserName=gpuser&Password=" + password).getBytes(StandardCharsets.UTF_8));
        }
        // Header keys are read from index 1 because HttpURLConnection gives the status line at
        // index 0 with a null key, and the loop stops at the first null key after it.
        for (int i = 1; c.getHeaderFieldKey(i) != null; i++) // the browser keeps the cookies in the order sent
            if (c.getHeaderFieldKey(i).equalsIgnoreCase("Set-Cookie"))
                CookieManager.getInstance().setCookie(page, c.getHeaderField(i));
        // Calling onPageFinished by hand lets the activity's WebViewClient act on the cookies and
        // decide whether to finish.
        shadowOf(view).getWebViewClient().onPageFinished(view, page);
        // The auth activity's result code goes back to LoginActivity as if that activity had
        // returned it.
        shadowOf(login).receiveResult(intent, shadowOf(web).getResultCode(), null);
        return web;
    }

    @Test
    public void signsInAndLogsACallWithEachForm() throws Exception {
        assertTrue(signIn(gp.secret("password")).isFinishing());
        assertTrue(CrmData.isLogged());
        // The user name holds the domain, and the password holds the session cookie's value.
        assertEquals("contoso|" + gp.secrets.get("session"), CrmData.getCrmUserName() + "|" + CrmData.getCrmPassword());

        EntityBaseConfig crm = CrmData.getConfigureCRM();
        // This holds only because the GP option was set in setUp.
        assertTrue(crm instanceof DynamicsGP);
        Activity screen = CrmSteps.screen();
        assertEquals(0, crm.searchObjectEvent(screen, "15550100", true).length());
        ContactInfo ci = call("15550100", "Ann", "Lee", 125);
        ci.description = "Met at the fair";
        JSONObject created = new JSONObject(crm.createContactInCrm(screen, ci));
        JSONObject contact = gp.table("contacts").get(0);
        assertEquals("Ann Lee|15550100|" + created.getString("id"), contact.getString("fullname") + "|"
                + contact.getString("telephone1") + "|" + contact.getString("contactid"));
        // Part of the number is enough to find the contact.
        JSONArray found = crm.searchObjectEvent(screen, "5550100", true);
        assertEquals(created.getString("id") + "|Contacts", found.getJSONObject(0).getString("Id") + "|"
                + found.getJSONObject(0).getJSONObject("attributes").getString("type"));

        ci.crmId = created.getString("id");
        String callId = crm.sendDataAboutCallToCrm(screen, ci);
        JSONObject phoneCall = gp.table("phonecalls").get(0);
        // The 125 given to call comes out as 3 in actualdurationminutes.
        assertEquals(callId + "|3|Met at the fair|phonecall", phoneCall.getString("phonecallid") + "|"
                + phoneCall.getInt("actualdurationminutes") + "|" + phoneCall.getString("description") + "|"
                + phoneCall.getString("activitytypecode"));
        assertTrue(crm.updateDataAboutCallToCrm(screen, callId, "https://files.example/r.mp3"));
        // The update adds a new line and a fixed sentence before the text, rather than appending
        // the text as given.
        assertEquals("Met at the fair\nAudio record of this call you can find here: https://files.example/r.mp3",
                phoneCall.getString("description"));

        JSONObject callForm = form(crm, screen, "call", v -> {
            type(v, R.id.title_edit, "Call back");
            type(v, R.id.note_edit, "Price list");
        });
        assertTrue(crm.sendDataToCrm(screen, ci, callForm));
        JSONObject task = form(crm, screen, "task", v -> type(v, R.id.title_edit, "Send the offer"));
        assertTrue(crm.sendDataToCrm(screen, ci, task));
        JSONObject c = gp.table("phonecalls").get(1), t = gp.table("tasks").get(0);
        // The call form's phone call points at the contact through an OData bind of the form
        // /contacts(id).
        assertEquals("Call back|Price list|/contacts(" + ci.crmId + ")", c.getString("subject") + "|"
                + c.getString("description") + "|" + c.getString("regardingobjectid_contact@odata.bind"));
        // prioritycode comes out as 1 though no priority was typed.
        assertEquals("Send the offer|1|task", t.getString("subject") + "|" + t.getString("prioritycode") + "|"
                + t.getString("activitytypecode"));
    }

    @Test
    public void aWrongPasswordLeavesTheUserOnTheSignInPage() throws Exception {
        // With a wrong password the sign-in page does not finish, and nobody is logged in.
        assertFalse(signIn("wrong").isFinishing());
        assertFalse(CrmData.isLogged());
    }

    @Test
    public void aRefusedRecordKeepsTheCrmsErrorCode() throws Exception {
        signIn(gp.secret("password"));
        ContactInfo ci = call("15550101", "Bob", "", 5);
        ci.description = "no last name";
        // An empty last name makes the CRM refuse the contact: createContactInCrm returns an empty
        // string, ErrorLog keeps the CRM's error code, and no contact row is written.
        assertEquals("", CrmData.getConfigureCRM().createContactInCrm(CrmSteps.screen(), ci));
        assertEquals("Error in request. Code [0x80040203]", ErrorLog.get());
        assertEquals(0, gp.table("contacts").size());
    }
}
