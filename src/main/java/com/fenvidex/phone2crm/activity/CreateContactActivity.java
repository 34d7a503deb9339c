/*
 * Creates a CRM object from a form whose kinds and fields follow the CRM's save_set, and can also
 * write it to the phone's contacts. onCreate sets up the kind buttons, checks a starting kind and
 * prefills the form. Each change of kind runs showFields. save validates the form, first asks for
 * WRITE_CONTACTS when needed (the answer re-enters save), then runs createInCrm on a worker
 * thread. The answer goes to onCreated on the UI thread, which stores the number-to-object link,
 * optionally adds the phone contact and returns the result.
 */
package com.fenvidex.phone2crm.activity;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.fenvidex.phone2crm.ContactManager;
import com.fenvidex.phone2crm.CrmData;
import com.fenvidex.phone2crm.R;
import com.fenvidex.phone2crm.database.DBManager;
import com.fenvidex.phone2crm.structure.ContactInfo;
import com.fenvidex.phone2crm.structure.CrmLogInfo;
import com.fenvidex.phone2crm.tools.EntityBaseConfig;
import com.fenvidex.phone2crm.tools.ErrorLog;
import com.fenvidex.phone2crm.tools.Log;
import com.fenvidex.phone2crm.tools.Prefs;
import com.fenvidex.phone2crm.util.ContactHelper;
import com.google.android.material.textfield.TextInputLayout;

import org.json.JSONObject;

/**
 * Creates a lead, contact or account in the chosen CRM (the kinds and fields its save_set shows) and, when
 * ticked, the same contact on the phone with its private/work marker. Started with the extra "number" (the
 * caller's phone, also looked up in the phone's contacts to fill the name and company). The created object
 * goes back to the caller under "personGet", in the shape of a search result: {Id, Name, Phone, Type,
 * attributes:{type}}.
 */
public class CreateContactActivity extends AppCompatActivity {
    private static final String TAG = "CreateContactActivity";
    /**
     * Request code matched in onRequestPermissionsResult.
     */
    private static final int REQUEST_WRITE_CONTACTS = 1;
    /** save_set keys of the kinds, indexed by ContactInfo.accountType (0 lead, 1 contact, 2 account). */
    private static final String[] KINDS = {"lead", "contact", "account"};
    /**
     * Same order as KINDS, so an index into either is a ContactInfo.accountType.
     */
    private static final int[] KIND_IDS = {R.id.lead_rb, R.id.contact_rb, R.id.account_rb};
    /**
     * The input layouts that showFields shows or hides for the chosen kind.
     */
    private static final int[] FIELD_IDS = {R.id.first_name_layout, R.id.last_name_layout, R.id.company_layout,
            R.id.phone_layout, R.id.description_layout};

    private RadioGroup kindGroup;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_create_contact);
        setTitle(R.string.create_contact_title);

        CrmLogInfo info = CrmData.getCrmLogInfo();
        kindGroup = findViewById(R.id.account_type_group);
        for (int id : KIND_IDS) {
            // Each button's tag is its save_set kind key; fillAdditionView decides, among other
            // things, the visibility the starting-kind check below relies on.
            RadioButton rb = findViewById(id);
            if (info != null)
                info.fillAdditionView((String) rb.getTag(), rb);
        }
        // Set before kindGroup.check, so the first check also runs showFields for the starting
        // kind.
        kindGroup.setOnCheckedChangeListener((group, checkedId) -> showFields());
        // the kind the settings save calls as, else the first the CRM offers
        int kind = Prefs.getPrefsPtr().getPrefsIntByKey("accountKey");
        // An out-of-range or hidden stored kind falls back to the first visible one. For example,
        // with lead hidden and contact shown this gives 1. If none is visible the loop stops at 2,
        // account.
        if (kind < 0 || kind >= KINDS.length || findViewById(KIND_IDS[kind]).getVisibility() != View.VISIBLE) {
            kind = 0;
            while (kind < KINDS.length - 1 && findViewById(KIND_IDS[kind]).getVisibility() != View.VISIBLE)
                kind++;
        }
        kindGroup.check(KIND_IDS[kind]);

        // A missing number shows as an empty field, because setText maps null to "".
        String number = getIntent().getStringExtra("number");
        setText(R.id.phone_edit, number);
        fillFromPhoneContacts(number);

        findViewById(R.id.save_contact_button).setOnClickListener(v -> save());
    }

    /** The fields the CRM's save_set shows for the chosen kind, with its labels. */
    private void showFields() {
        CrmLogInfo info = CrmData.getCrmLogInfo();
        if (info == null)
            return;
        for (int id : FIELD_IDS)
            info.updateAdditionView(KINDS[getAccountType()], findViewById(id));
    }

    /** Name and company of the number as the phone's contacts know it. */
    private void fillFromPhoneContacts(String number) {
        // Without READ_CONTACTS the fields stay empty; the permission is not requested here. The
        // returned data is first name, last name, then company.
        if (TextUtils.isEmpty(number) || ContextCompat.checkSelfPermission(this, Manifest.permission.READ_CONTACTS)
                != PackageManager.PERMISSION_GRANTED)
            return;
        String[] data = ContactHelper.getContactData(getContentResolver(), number);
        if (data == null)
            return;
        setText(R.id.first_name_edit, data[0]);
        setText(R.id.last_name_edit, data[1]);
        setText(R.id.company_edit, data[2]);
    }

    private int getAccountType() {
        // Falls back to 1, contact, when no button is checked or the id is unknown.
        int checked = kindGroup.getCheckedRadioButtonId();
        for (int i = 0; i < KIND_IDS.length; i++)
            if (KIND_IDS[i] == checked)
                return i;
        return 1;
    }

    private void setText(int id, String text) {
        ((EditText) findViewById(id)).setText(text == null ? "" : text);
    }

    /** A field's text, or "" when the CRM doesn't show it for this kind. */
    private String field(int layoutId) {
        // Reading hidden fields as "" keeps prefilled values of hidden fields away from the
        // connector.
        TextInputLayout layout = findViewById(layoutId);
        if (layout.getVisibility() != View.VISIBLE)
            return "";
        return layout.getEditText().getText().toString().trim();
    }

    /** The form as the connector takes it; the name is the first and last name, or the company when neither is shown. */
    private ContactInfo readForm() {
        ContactInfo ci = new ContactInfo();
        ci.accountType = getAccountType();
        ci.firstName = field(R.id.first_name_layout);
        ci.lastName = field(R.id.last_name_layout);
        ci.company = field(R.id.company_layout);
        ci.number = field(R.id.phone_layout);
        ci.description = field(R.id.description_layout);
        // First "Ann" with an empty last name gives "Ann". When both name fields are hidden, the
        // company is the name.
        ci.name = (ci.firstName + " " + ci.lastName).trim();
        if (findViewById(R.id.first_name_layout).getVisibility() != View.VISIBLE
                && findViewById(R.id.last_name_layout).getVisibility() != View.VISIBLE)
            ci.name = ci.company;
        return ci;
    }

    private void save() {
        final ContactInfo ci = readForm();
        // A name is the only required value.
        if (TextUtils.isEmpty(ci.name)) {
            Toast.makeText(this, String.format(getString(R.string.field_required), getString(R.string.name)),
                    Toast.LENGTH_LONG).show();
            return;
        }
        // Asks only when the phone copy is ticked and the permission is missing; this save stops
        // here.
        if (((CheckBox) findViewById(R.id.save_phone_checkbox)).isChecked() && ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
            // the answer comes to onRequestPermissionsResult, which saves
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_CONTACTS}, REQUEST_WRITE_CONTACTS);
            return;
        }
        // The button stays disabled until onCreated, so a second tap cannot start a second create.
        findViewById(R.id.create_contact_progress).setVisibility(View.VISIBLE);
        findViewById(R.id.save_contact_button).setEnabled(false);
        // The connector call runs off the main thread; its answer is handed back to the UI thread.
        new Thread(() -> {
            String result = createInCrm(this, ci);
            runOnUiThread(() -> onCreated(ci, result));
        }).start();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode != REQUEST_WRITE_CONTACTS)
            return;
        // A refusal unticks the phone copy, so the next tap saves to the CRM only; the user has to
        // tap save again.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            save();
        else
            ((CheckBox) findViewById(R.id.save_phone_checkbox)).setChecked(false);
    }

    /** The connector's answer ({"name","id"} as text), or null/"" when it failed (ErrorLog tells why). */
    static String createInCrm(android.content.Context context, ContactInfo ci) {
        // Clearing first makes ErrorLog hold only this attempt's message. Any exception from the
        // connector is logged and turns into null.
        ErrorLog.clear();
        EntityBaseConfig crm = CrmData.getConfigureCRM();
        if (crm == null) {
            ErrorLog.set(0, context.getString(R.string.no_crm_connector), "");
            return null;
        }
        try {
            return crm.createContactInCrm(context, ci);
        } catch (Exception e) {
            Log.e(TAG, "createContactInCrm E: " + e.getMessage());
            return null;
        }
    }

    /**
     * The form is enabled again first, whatever the outcome. A null, empty or unparsable answer,
     * or one without "id", counts as a failure and shows ErrorLog's message or a generic one.
     */
    private void onCreated(ContactInfo ci, String result) {
        findViewById(R.id.create_contact_progress).setVisibility(View.GONE);
        findViewById(R.id.save_contact_button).setEnabled(true);
        String id = "";
        try {
            id = TextUtils.isEmpty(result) ? "" : new JSONObject(result).optString("id");
        } catch (Exception e) {
            Log.e(TAG, "onCreated E: " + e.getMessage());
        }
        if (TextUtils.isEmpty(id)) {
            String msg = ErrorLog.getViewMsg();
            Toast.makeText(this, TextUtils.isEmpty(msg) ? getString(R.string.create_contact_failed) : msg,
                    Toast.LENGTH_LONG).show();
            return;
        }
        // later calls from this number go to this object
        DBManager.addRowTableContacts(null, ci.number, id, ci.accountType);
        if (((CheckBox) findViewById(R.id.save_phone_checkbox)).isChecked()) {
            // Marks the phone contact as private or work with one of two subtype strings.
            String subType = ((RadioButton) findViewById(R.id.private_rb)).isChecked() ? "phone2crm.private" : "phone2crm.work";
            // the company as typed: a connector may have put its own default into ci
            new ContactManager(this).addNewContact(null, ci.name, null, field(R.id.company_layout), ci.number, subType, null,
                    ((EditText) findViewById(R.id.email_edit)).getText().toString().trim(), null, null, null);
        }
        // a connector that found the number already there says so and gives that object
        String msg = ErrorLog.getViewMsg();
        // Without a connector message, the standard saved text is shown.
        Toast.makeText(this, TextUtils.isEmpty(msg) ? getString(R.string.create_contact_saved) : msg, Toast.LENGTH_SHORT).show();
        try {
            // accountType comes from getAccountType and is always 0 to 2, so KINDS is indexed
            // safely. CreateCallLogActivity.pickContact reads Type directly from this object.
            JSONObject picked = new JSONObject().put("Id", id).put("Name", ci.name).put("Phone", ci.number)
                    .put("Type", ci.accountType).put("attributes", new JSONObject().put("type", KINDS[ci.accountType]));
            setResult(RESULT_OK, new Intent().putExtra("personGet", picked.toString()));
        } catch (Exception e) {
            Log.e(TAG, "onCreated result E: " + e.getMessage());
        }
        // If building the result failed, finish leaves the default RESULT_CANCELED.
        finish();
    }
}
