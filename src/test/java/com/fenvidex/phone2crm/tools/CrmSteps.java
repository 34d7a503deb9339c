package com.fenvidex.phone2crm.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.fenvidex.phone2crm.R;
import com.fenvidex.phone2crm.activity.LoginActivity;
import com.fenvidex.phone2crm.structure.ContactInfo;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import standin.CrmStandIn;

/** The steps a user takes with a CRM connector, as the app's screens take them (shared by the connector tests). */
public class CrmSteps {

    /** Chooses the CRM as the CRM step of onboarding does (position, name, type, then its log_set and save_set). */
    public static void chooseCrm(String type) {
        android.content.Context ctx = RuntimeEnvironment.getApplication();
        new Prefs(ctx).checkFirstAction(); // the app's first start has passed
        String[] types = ctx.getResources().getStringArray(R.array.crm_types_array);
        int pos = Arrays.asList(types).indexOf(type);
        assertTrue(type + " is not offered", pos >= 0);
        Prefs.saveIntPrefsByKey(ctx, "crm_position", pos);
        new Prefs(ctx).savePrefsByKey("NameCRM", ctx.getResources().getStringArray(R.array.crm_names_array)[pos]);
        new Prefs(ctx).savePrefsByKey("TypeCRM", type);
        Utils.updateDB(ctx, "save_set");
        Utils.updateDB(ctx, "log_set");
    }

    /** Runs the main looper until the condition holds (background work posts its results there). */
    public static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 200; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean())
                return;
            Thread.sleep(25);
        }
        fail("timed out waiting for " + what);
    }

    /** Opens the login screen, fills the shown fields in order with the values and taps log in. */
    public static LoginActivity logIn(String... values) throws InterruptedException {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        android.widget.LinearLayout fields = login.findViewById(R.id.login_fields_container);
        int v = 0;
        for (int i = 0; i < fields.getChildCount() && v < values.length; i++) {
            com.google.android.material.textfield.TextInputLayout f =
                    (com.google.android.material.textfield.TextInputLayout) fields.getChildAt(i);
            if (f.getVisibility() == View.VISIBLE)
                f.getEditText().setText(values[v++]);
        }
        login.findViewById(R.id.login_button).performClick();
        return login;
    }

    public static Activity screen() {
        return Robolectric.buildActivity(AppCompatActivity.class).setup().get();
    }

    /**
     * The form of one type as the log-a-call screen shows it (the connector's layout, configured), filled by
     * the user, then saved: the JSON the sender gets.
     */
    public static JSONObject form(EntityBaseConfig crm, Activity screen, String type, Consumer<View> fill) {
        View root = LayoutInflater.from(screen).inflate(crm.getInflateResourceId(type), null);
        crm.configureInflateView(screen, type, root);
        shadowOf(Looper.getMainLooper()).idle();
        fill.accept(root);
        try {
            assertTrue("the form refused its data", crm.saveDataToJson());
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        return crm.getConfigureDataJson();
    }

    /**
     * A start date picked three days after the end date, then a tap on the start row: the end moves up to it,
     * shown as a date.
     */
    public static void startAfterTheEnd(EntityBaseConfig crm, View form) {
        long later = System.currentTimeMillis() + TimeUnit.DAYS.toMillis(3);
        crm.setValue("fromDateText", later);
        form.findViewById(R.id.from_date_layout).performClick();
        assertEquals(new SimpleDateFormat(crm.getDateFormat()).format(later), ((TextView) form.findViewById(R.id.to_date_text)).getText().toString());
    }

    /** 23:59 today, a start time later today (but in the day's last minute). */
    public static long lateToday() {
        Calendar late = Calendar.getInstance();
        late.set(Calendar.HOUR_OF_DAY, 23);
        late.set(Calendar.MINUTE, 59);
        return late.getTimeInMillis();
    }

    public static void type(View root, int id, String text) {
        ((EditText) root.findViewById(id)).setText(text);
    }

    /** A finished call from the number, as the call history gives it to the sender. */
    public static ContactInfo call(String number, String first, String last, long durationSec) {
        ContactInfo ci = new ContactInfo();
        ci.Set(1, number, (first + " " + last).trim(), "", System.currentTimeMillis() - durationSec * 1000, durationSec);
        ci.firstName = first;
        ci.lastName = last;
        ci.company = "";
        ci.description = "";
        ci.accountType = 1;
        return ci;
    }

    /**
     * The user signs in on the CRM's page at url (not rebuilt here): the stand-in answers with the redirect
     * that carries the code; returns where it points.
     */
    public static String signInOnCrmPage(String url) throws Exception {
        java.net.HttpURLConnection c = (java.net.HttpURLConnection) new java.net.URL(url).openConnection();
        c.setInstanceFollowRedirects(false);
        c.setConnectTimeout(5000);
        c.setReadTimeout(5000);
        assertTrue("the sign-in page did not redirect: " + c.getResponseCode(), c.getResponseCode() == 302);
        return c.getHeaderField("Location");
    }

    /**
     * OAuth log-in: the login screen opens the CRM's page, the user signs in there and its redirect carries
     * the code (stale when keepCode is false), which the sign-in screen exchanges; the login screen gets the
     * answer. Returns the sign-in screen once it has finished.
     */
    public static com.fenvidex.phone2crm.activity.OauthWebActivity oauthSignIn(boolean keepCode) throws Exception {
        LoginActivity login = logIn();
        android.content.Intent intent = shadowOf(login).getNextStartedActivityForResult().intent;
        com.fenvidex.phone2crm.activity.OauthWebActivity web =
                Robolectric.buildActivity(com.fenvidex.phone2crm.activity.OauthWebActivity.class, intent).setup().get();
        android.webkit.WebView view = web.findViewById(R.id.oauth_webview);
        String redirect = signInOnCrmPage(shadowOf(view).getLastLoadedUrl());
        if (!keepCode)
            redirect = redirect.replaceAll("code=.*", "code=stale");
        assertTrue(shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, redirect));
        waitFor("the sign-in's end", web::isFinishing);
        shadowOf(login).receiveResult(intent, shadowOf(web).getResultCode(), null);
        return web;
    }

    /** The CRM's stand-in started and emptied (a fresh CRM account), and the CRM chosen by its type in the app. */
    public static CrmStandIn.Crm standIn(String name, String type) throws Exception {
        CrmStandIn.start();
        CrmStandIn.reset();
        CrmStandIn.Crm crm = CrmStandIn.crm(name);
        chooseCrm(type);
        return crm;
    }

    /** Logs in with the values and waits until the login screen closes (the connector accepted them). */
    public static LoginActivity logInUntilClosed(String... values) throws InterruptedException {
        LoginActivity login = logIn(values);
        waitFor("the login", login::isFinishing);
        return login;
    }

    /** Logs in with the values and waits until the login screen shows a toast (the connector's refusal). */
    public static LoginActivity logInUntilToast(String... values) throws InterruptedException {
        LoginActivity login = logIn(values);
        waitFor("the login's answer", () -> ShadowToast.getTextOfLatestToast() != null);
        return login;
    }

    /** Logs in with the values and waits for either answer: the screen closes or a toast is shown. */
    public static LoginActivity logInUntilAnswered(String... values) throws InterruptedException {
        ShadowToast.reset();
        LoginActivity login = logIn(values);
        waitFor("the login's answer", () -> login.isFinishing() || ShadowToast.getLatestToast() != null);
        return login;
    }

    /** The forms the log-a-call screen offers for the chosen CRM: the tags of its "add" buttons, in order. */
    public static String offeredForms() {
        android.view.ViewGroup box = Robolectric.buildActivity(com.fenvidex.phone2crm.activity.CreateCallLogActivity.class)
                .setup().get().findViewById(R.id.add_item_buttons);
        StringBuilder tags = new StringBuilder();
        for (int i = 0; i < box.getChildCount(); i++)
            tags.append(i > 0 ? " " : "").append(box.getChildAt(i).getTag());
        return tags.toString();
    }

    /** The connector tests' first call: 125 s from Ann Lee of Acme, whom the user "Met at the fair". */
    public static ContactInfo annOfAcme(String number) {
        ContactInfo ci = call(number, "Ann", "Lee", 125);
        ci.company = "Acme";
        ci.description = "Met at the fair";
        return ci;
    }
}
