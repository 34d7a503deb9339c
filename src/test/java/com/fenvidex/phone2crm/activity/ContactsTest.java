/*
 * Robolectric tests for CreateContactActivity and SearchActivity against a Pipedrive account kept
 * by CrmStandIn. setUp signs in by giving the CRM and the app the same token. Each test then fills
 * a form or a search field and waits with waitFor for the background request. handedBack reads the
 * JSON the activity returns in its "personGet" result extra. Writes to the phone's contacts are
 * read back from the content resolver's recorded operations, and PhoneContacts answers the phone's
 * contact lookups.
 */
package com.fenvidex.phone2crm.activity;

import static com.fenvidex.phone2crm.tools.CrmSteps.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.fenvidex.phone2crm.CrmData;
import com.fenvidex.phone2crm.R;
import com.fenvidex.phone2crm.tools.CrmSteps;
import com.fenvidex.phone2crm.tools.QueryOnlyProvider;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import standin.CrmStandIn;

/** Contacts created and CRM objects found, on the screens FaqFragment and the log-a-call screen open, against Pipedrive's stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ContactsTest {
    /**
     * Set up again for every test, so each test starts from its own account.
     */
    private CrmStandIn.Crm pipedrive;

    @Before
    public void setUp() throws Exception {
        pipedrive = CrmSteps.standIn("pipedrive", "pipedrive");
        // signed in: the token the CRM issued is the one stored
        pipedrive.secrets.put("access", "at-contacts");
        CrmData.saveCrmAccountInfo("", "", "at-contacts", "", "", false);
        CrmData.setLogged(true);
    }

    /** FaqFragment's first button: ACTION_MAIN with the number. */
    private static CreateContactActivity createContact(String number) {
        // Explicit class plus ACTION_MAIN, with the number in the "number" extra.
        Intent intent = new Intent(Intent.ACTION_MAIN).setClass(RuntimeEnvironment.getApplication(), CreateContactActivity.class)
                .putExtra("number", number);
        return Robolectric.buildActivity(CreateContactActivity.class, intent).setup().get();
    }

    /** FaqFragment's second button: the filter without the plus sign; the search runs at once. */
    private static SearchActivity search(String filter) throws InterruptedException {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SearchActivity.class).putExtra("filterValue", filter);
        SearchActivity s = Robolectric.buildActivity(SearchActivity.class, intent).setup().get();
        // The search button is disabled while a search runs, so its being enabled again marks the
        // end.
        waitFor("the search", () -> s.findViewById(R.id.search_button).isEnabled());
        return s;
    }

    private static int rows(Activity a) {
        ListView list = a.findViewById(R.id.search_list);
        // No adapter yet counts as zero rows.
        return list.getAdapter() == null ? 0 : list.getAdapter().getCount();
    }

    private static JSONObject handedBack(Activity a) throws Exception {
        // Fails unless the activity finished with RESULT_OK and put parseable JSON in "personGet".
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        return new JSONObject(shadowOf(a).getResultIntent().getStringExtra("personGet"));
    }

    @Test
    public void createsTheContactInTheCrmAndOnThePhoneAndASearchByItsPhoneFindsIt() throws Exception {
        // Without WRITE_CONTACTS the phone contact would not be written.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_CONTACTS);
        CreateContactActivity form = createContact("+15555550100");
        assertEquals("+15555550100", ((EditText) form.findViewById(R.id.phone_edit)).getText().toString());
        // Pipedrive's save_set offers leads and persons, not accounts
        assertEquals(View.VISIBLE, form.findViewById(R.id.lead_rb).getVisibility());
        assertEquals(View.GONE, form.findViewById(R.id.account_rb).getVisibility());

        // Chooses a person rather than a lead.
        form.findViewById(R.id.contact_rb).performClick();
        ((EditText) form.findViewById(R.id.first_name_edit)).setText("Ann");
        ((EditText) form.findViewById(R.id.last_name_edit)).setText("Lee");
        ((EditText) form.findViewById(R.id.company_edit)).setText("Acme");
        // The click ticks the box that also saves the contact on the phone.
        form.findViewById(R.id.save_phone_checkbox).performClick();
        form.findViewById(R.id.save_contact_button).performClick();
        waitFor("the contact's creation", form::isFinishing);

        JSONObject person = pipedrive.table("persons").get(0);
        // Joined into one string so a single assertion shows name, phone and company; the company
        // is found through org_id, proving it became an organization.
        assertEquals("Ann Lee|+15555550100|Acme", person.getString("name") + "|"
                + person.getJSONArray("phone").getJSONObject(0).getString("value") + "|"
                + pipedrive.byId("organizations", person.get("org_id")).getString("name"));
        assertEquals(person.getString("id"), handedBack(form).getString("Id"));

        // the phone's contact, with the work marker on its number
        List<ContentValues> rows = new ArrayList<>();
        // The batch's later operations refer back to the first insert; giving them one result, raw
        // contact 1, resolves those references so each operation's values can be read.
        ContentProviderResult[] raw = {new ContentProviderResult(Uri.parse("content://com.android.contacts/raw_contacts/1"))};
        for (ContentProviderOperation op : shadowOf(form.getContentResolver()).getContentProviderOperations(ContactsContract.AUTHORITY))
            rows.add(op.resolveValueBackReferences(raw, 1));
        assertTrue(rows.toString(), rows.toString().contains("data1=phone2crm.work")
                && rows.toString().contains("data2=+15555550100") && rows.toString().contains("data1=Ann Lee"));

        // a later search by its phone finds it once (known number and the CRM's search agree)
        SearchActivity s = search("15555550100");
        assertEquals(1, rows(s));
        shadowOf((ListView) s.findViewById(R.id.search_list)).performItemClick(0);
        assertEquals(person.getString("id"), handedBack(s).getString("Id"));
    }

    @Test
    public void anEmptyNameIsRefusedWithAMessage() {
        CreateContactActivity form = createContact("+15555550100");
        ((EditText) form.findViewById(R.id.company_edit)).setText("Acme");
        form.findViewById(R.id.save_contact_button).performClick();
        // The form is validated before any request: a toast, the form stays open, and neither
        // persons nor leads gets a row.
        assertEquals("Name is required", ShadowToast.getTextOfLatestToast());
        assertFalse(form.isFinishing());
        assertTrue(pipedrive.table("persons").isEmpty() && pipedrive.table("leads").isEmpty());
    }

    @Test
    public void aContactTheCrmRefusesKeepsTheFormAndSaysWhy() throws Exception {
        // A token that no longer matches makes the CRM refuse; its error text ends up in the
        // toast.
        pipedrive.secrets.put("access", "revoked");
        CreateContactActivity form = createContact("+15555550100");
        ((EditText) form.findViewById(R.id.first_name_edit)).setText("Ann");
        form.findViewById(R.id.save_contact_button).performClick();
        // The button is enabled again once the CRM has answered.
        waitFor("the CRM's answer", () -> form.findViewById(R.id.save_contact_button).isEnabled());
        assertEquals("Invalid token: access token is invalid", ShadowToast.getTextOfLatestToast());
        assertFalse(form.isFinishing());
    }

    /** The phone's contacts as ContactHelper reads them: one contact, Ann Lee of Acme, at +1 555 555 0100. */
    public static class PhoneContacts extends QueryOnlyProvider {
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            // Phone lookups match by the last ten digits after stripping non-digits, so
            // "+15555550100" and "15555550100" both give contact 7; any other number gives an
            // empty cursor.
            if (uri.getPath().startsWith("/phone_lookup/")) {
                MatrixCursor c = new MatrixCursor(new String[]{ContactsContract.PhoneLookup._ID});
                if (uri.getLastPathSegment().replaceAll("[^0-9]", "").endsWith("5555550100"))
                    c.addRow(new Object[]{7});
                return c;
            }
            // Other queries are told apart by the mimetype in the last selection argument: name
            // rows give given, family and middle name, and organization rows give company and
            // title.
            boolean name = ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE.equals(args[args.length - 1]);
            MatrixCursor c = new MatrixCursor(name ? new String[]{"data2", "data3", "data5"} : new String[]{"data1", "data4"});
            c.addRow(name ? new Object[]{"Ann", "Lee", null} : new Object[]{"Acme", null});
            return c;
        }
    }

    @Test
    public void aNumberKnownOnThePhoneFillsInTheNameAndCompany() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);
        // Registered under the contacts authority, so the form's lookups reach this provider.
        Robolectric.setupContentProvider(PhoneContacts.class, ContactsContract.AUTHORITY);
        CreateContactActivity form = createContact("+15555550100");
        String[] shown = new String[3];
        int[] ids = {R.id.first_name_edit, R.id.last_name_edit, R.id.company_edit};
        for (int i = 0; i < ids.length; i++)
            shown[i] = ((EditText) form.findViewById(ids[i])).getText().toString();
        // Name and company come from the phone's contact without any typing.
        assertEquals("Ann|Lee|Acme", String.join("|", shown));
    }

    @Test
    public void aSearchByNameListsBothAndHandsBackThePickedOne() throws Exception {
        // Two persons share "lee", so the search lists both.
        pipedrive.add("persons", new JSONObject().put("name", "Ann Lee"));
        JSONObject second = pipedrive.add("persons", new JSONObject().put("name", "Bob Lee"));
        SearchActivity s = search("");
        ((EditText) s.findViewById(R.id.search_edit)).setText("lee");
        s.findViewById(R.id.search_button).performClick();
        waitFor("the search", () -> rows(s) == 2);
        // Position 1 is the second row, expected to be the second person added.
        shadowOf((ListView) s.findViewById(R.id.search_list)).performItemClick(1);
        JSONObject picked = handedBack(s);
        assertEquals(second.getString("id") + " Bob Lee Persons",
                picked.getString("Id") + " " + picked.getString("Name") + " " + picked.getJSONObject("attributes").getString("type"));
    }

    @Test
    public void aSearchWithNoResultSaysSo() throws Exception {
        SearchActivity s = search("15555559999");
        assertEquals(0, rows(s));
        TextView empty = s.findViewById(R.id.search_empty);
        assertEquals(View.VISIBLE, empty.getVisibility());
        assertEquals("Nothing found", empty.getText().toString());
    }

    @Test
    public void withAnObjectIdItsRelatedObjectsAreListedFirst() throws Exception {
        JSONObject ann = pipedrive.add("persons", new JSONObject().put("name", "Ann Lee"));
        // Only the second deal is certainly tied to this person's id; the related one must still
        // be listed first.
        pipedrive.add("deals", new JSONObject().put("title", "Other order").put("person_id", 1));
        pipedrive.add("deals", new JSONObject().put("title", "Acme order").put("person_id", ann.get("id")));
        // Passes an object id instead of a filter; the search starts with the button click below.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SearchActivity.class).putExtra("id", ann.getString("id"));
        SearchActivity s = Robolectric.buildActivity(SearchActivity.class, intent).setup().get();
        s.findViewById(R.id.search_button).performClick();
        waitFor("the deals", () -> rows(s) == 2);
        shadowOf((ListView) s.findViewById(R.id.search_list)).performItemClick(0);
        assertEquals("Acme order", handedBack(s).getString("Name"));
    }
}
