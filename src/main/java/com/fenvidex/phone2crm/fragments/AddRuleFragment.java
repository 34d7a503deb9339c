/*
 * Shows a dialog for adding a call-handling rule for one phone number. The number is typed in or
 * filled from a contact picked in the system contacts app. onActivityResult passes the picked
 * contact URI to renderContact, which reads the number and display name through two
 * content-resolver helpers. Saving goes through DBManager, which must report no existing rule for
 * the number first. Dismissal is forwarded to an optional listener that the host supplies through
 * setOnDismissListener.
 */
package com.fenvidex.phone2crm.fragments;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.fenvidex.phone2crm.R;
import com.fenvidex.phone2crm.database.DBManager;
import com.fenvidex.phone2crm.tools.Log;
import com.fenvidex.phone2crm.tools.Utils;

import java.util.Objects;

public class AddRuleFragment extends DialogFragment {

    private static final String LOG_TAG = "AddRuleFragment";
    private static final int PICK_CONTACT_REQUEST_CODE = 1;
    private Spinner rulesSpinner;
    private EditText phoneNum;
    /**
     * Starts empty and is replaced only by a non-empty name from a contact pick, so a later pick
     * without a name keeps the earlier name.
     */
    private String contactName = "";
    private TextView nameContact;
    /**
     * Set through setOnDismissListener and called from onDismiss after the dialog closes.
     */
    public DialogInterface.OnDismissListener onDismissListener;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_add_rule, null);

        ((LinearLayout) view.findViewById(R.id.main_layout)).setBackgroundColor(android.R.color.transparent);

        // The array order fixes the stored rule value, because the saved value is the spinner
        // position: 0 for the first entry, 1 for the second, 2 for the third.
        String[] rules = new String[]{getResources().getString(R.string.never_ask), getResources().getString(R.string.always_ask), getResources().getString(R.string.dont_save)};

        phoneNum = view.findViewById(R.id.phone_number);

        nameContact = view.findViewById(R.id.nameContact);

        rulesSpinner = view.findViewById(R.id.rules_spinner);

        // Hidden until renderContact receives a non-empty display name.
        nameContact.setVisibility(View.GONE);

        final ArrayAdapter<String> adapter = new ArrayAdapter<>(getActivity(), R.layout.spinner_row_ex2, R.id.spinner_srm_name, rules);
        rulesSpinner.setAdapter(adapter);
        rulesSpinner.setSelection(0);

        // requireNonNull throws if the fragment has no dialog, so this view is only built when it
        // is shown as a dialog.
        Objects.requireNonNull(getDialog()).getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        getDialog().getWindow().setBackgroundDrawableResource(android.R.color.transparent);

        Typeface font = Typeface.createFromAsset(Objects.requireNonNull(getActivity()).getAssets(), "fontawesome-webfont.ttf");
        TextView listIcon = view.findViewById(R.id.address_icon);
        listIcon.setTypeface(font);

        // Opens the system contact picker, and its result comes back to onActivityResult under
        // PICK_CONTACT_REQUEST_CODE.
        listIcon.setOnClickListener(view1 -> {

            Intent pickIntent = new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);
            startActivityForResult(pickIntent, PICK_CONTACT_REQUEST_CODE);

        });

        try {
            // Reads the label once at creation, and later picks update contactName directly in
            // renderContact.
            contactName = nameContact.getText().toString();
        } catch (Exception e) {
            e.printStackTrace();
        }

        TextView saveHotKey = view.findViewById(R.id.save_rule);
        saveHotKey.setOnClickListener(view12 -> {
            String num = phoneNum.getText().toString();
            // Rejects an empty field and any text with a dash, so "12-34" shows the toast and
            // saves nothing.
            if (TextUtils.isEmpty(num) || num.contains("-")) {

                Toast.makeText(getActivity(), "Please type number, or select contact", Toast.LENGTH_LONG).show();
            } else {
                boolean canSave = true;
                // Any result other than -10 counts as an existing rule, so a second rule for the
                // same number is refused.
                int result = DBManager.getInfoFromRulesForNumber(null, num, contactName, true);
                if (result == -10) // no number in DB
                {
                    canSave = true;
                } else {
                    canSave = false;
                }
                if (canSave) {
                    // contactName is the name from the last successful contact pick, or empty if
                    // none was made, and the flag stored with the rule is 1 only with a name. The
                    // number is read again from the field, so any edits after the pick are kept.
                    DBManager.changeTableRules(null, -1, phoneNum.getText().toString(), contactName, "", TextUtils.isEmpty(contactName) ? 0 : 1, rulesSpinner.getSelectedItemPosition(), true);
                    // Logs the label of the chosen rule, not its position.
                    Utils.fbAnalytics(getActivity(), "Rule_Save", "", rulesSpinner.getSelectedItem().toString(), "", 0);
                    // Dismissing runs onDismiss, which notifies the host listener.
                    dismiss();
                } else {
                    Toast.makeText(getActivity(), "This number actually have a rule", Toast.LENGTH_LONG).show();
                }
            }

        });

        TextView cancelHotKeyButton = view.findViewById(R.id.cancel_rule);
        cancelHotKeyButton.setOnClickListener(view13 -> dismiss());

        return view;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        final FragmentActivity activity = getActivity();

        // getActivity is null once the fragment is detached, and then the result is dropped.
        if (activity == null) return;

        // Without READ_CONTACTS only the permission request is made and the picked contact is not
        // read, so the user has to pick again after granting it.
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(activity,
                    new String[]{Manifest.permission.READ_CONTACTS}, 1);

        } else if (requestCode == PICK_CONTACT_REQUEST_CODE) {
            if (Activity.RESULT_OK == resultCode) {

                // Any failure while reading the contact, such as missing result data, ends in the
                // toast rather than a crash.
                try {
                    Log.d("selection", data.toString());
                    Uri uri = data.getData();
                    renderContact(activity, uri);
                } catch (Exception e) {
                    Toast.makeText(getActivity(), getResources().getString(R.string.dnt_choose_contact), Toast.LENGTH_LONG).show();
                    Log.e(LOG_TAG, "onCreateView click on iconBook: " + e.getMessage());
                }
            }
        }
    }


    /**
     * The number field is overwritten even when no phone row is found, in which case it becomes
     * empty. The name label changes only for a non-empty name.
     */
    public void renderContact(Activity activity, Uri uri) {
        if (uri != null) {
            String phoneNumber = getPhoneNumber(activity, uri);
            phoneNum.setText(phoneNumber);

            String contactNameV = getContactName(activity, uri);
            if (!TextUtils.isEmpty(contactNameV)) {
                contactName = contactNameV;

                nameContact.setVisibility(View.VISIBLE);
                nameContact.setText(contactNameV);
            }
        }
    }

    /**
     * Queries the picked contact URI for all columns and returns DISPLAY_NAME from the first row,
     * or null when the query returns no rows.
     */
    private String getContactName(Activity activity, Uri uri) {

        String name = null;

        Cursor cursor = activity.getContentResolver().query(uri, null, null, null, null);

        if (cursor.moveToFirst()) {
            name = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
        }

        cursor.close();
        Log.d("contactName", "Contact Name: " + name);
        return name;
    }

    /**
     * Takes two queries: the contact _ID from the picked URI, then the phone rows whose CONTACT_ID
     * matches it. Only the first matching number is returned, and the result is "" when there is
     * none.
     */
    private String getPhoneNumber(Activity activity, Uri uri) {
        // getting contacts ID
        String contactId = null;
        Cursor cursorID = activity.getContentResolver().query(uri,
                new String[]{ContactsContract.Contacts._ID},
                null, null, null);

        if (cursorID.moveToFirst()) {
            contactId = cursorID.getString(cursorID.getColumnIndex(ContactsContract.Contacts._ID));
        }
        cursorID.close();
        Log.d("Contact ID: ", "Contact ID: " + contactId);

        // Using the contact ID now we will get contact phone number
        Cursor cursorPhone = activity.getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                new String[]{ContactsContract.CommonDataKinds.Phone.NUMBER},
                ContactsContract.CommonDataKinds.Phone.CONTACT_ID + "=?",
                new String[]{contactId},
                null);

        String contactNumber = "";
        if (cursorPhone.moveToFirst()) {
            contactNumber = cursorPhone.getString(cursorPhone.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
        }

        cursorPhone.close();
        Log.d("Contacts nomer", "Contact N: " + contactNumber);
        return contactNumber;

    }

    // Slightly ugly solution to setOnDismissListener for DF
    public void setOnDismissListener(DialogInterface.OnDismissListener listener) {
        this.onDismissListener = listener;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // Copies the field into a local before the null check, so the check and the call use the
        // same value.
        DialogInterface.OnDismissListener listener = onDismissListener;
        if (listener != null) {
            listener.onDismiss(dialog);
        }
    }


}
