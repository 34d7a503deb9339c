/*
 * Reads, inserts and deletes device contacts through the ContactsContract provider, using a phone
 * number as the key for lookups. getContactID resolves a number to a contact id through
 * PhoneLookup, and getContactData, getName, getOrg and deleteContact build on that id, with -1
 * standing for not found. insertContact writes a new local contact as one batch: a raw contact
 * plus name, mobile phone and work organization rows. Errors are logged and turned into null,
 * false, -1 or an empty string instead of being thrown.
 */
package com.fenvidex.phone2crm.util;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.net.Uri;
import android.os.RemoteException;
import android.provider.ContactsContract;
import android.text.TextUtils;

import com.fenvidex.phone2crm.tools.Log;

import java.util.ArrayList;

public class ContactHelper {
    private static final String LOG_TAG = "ContactHelper";

    /**
     * Returns phone data rows, one per stored number, so a contact with two numbers appears twice.
     * Rows are sorted by display name. The cursor comes back already moved to its first row; the
     * caller owns it and must close it.
     */
    public static Cursor getContactCursor(ContentResolver cr, String searchName){
        String[] projection = new String[]{
                ContactsContract.CommonDataKinds.Phone._ID,
                ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
                ContactsContract.CommonDataKinds.Phone.NUMBER
        };

        Cursor cursor = null;
        try {
            // A non-empty searchName is matched as a display-name prefix: "Ma" becomes the LIKE
            // argument "Ma%". Null or empty returns every phone row.
            if (searchName!=null&&!searchName.equals(""))
                cursor = cr.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                        projection, ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME + " like ?",
                        new String[]{searchName + "%"}, ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME + " asc");
            else
                cursor = cr.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                        projection, null, null, ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME + " asc");
            cursor.moveToFirst();
        } catch (Exception e) {
            Log.e(LOG_TAG, "getContactCursor E: "+e.getMessage());
        }

        return cursor;
    }


    private static long  getContactID(ContentResolver cr, String number) {
        // The number is URI-encoded so characters such as + or spaces stay inside one path
        // segment, and PhoneLookup then matches it against stored numbers.
        Uri contactUri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number));
        String[] projection = {ContactsContract.Contacts._ID};
        Cursor cursor = null;
        try {
            cursor = cr.query(contactUri, projection, null,
                    null, null);
            // When several contacts share the number, only the first match is used.
            if (cursor.moveToFirst()) {
                int columnIndexID = cursor.getColumnIndex(ContactsContract.PhoneLookup._ID);
                // Value of PhoneLookup._ID is the ID of the contact.

                long contactID = cursor.getLong(columnIndexID);
                return contactID;
            }
        } catch (Exception e) {
            Log.e(LOG_TAG, "getContactID E: " + e.getMessage());
        }finally {
            // The finally block closes the cursor on every path, including the early return of the
            // id.
            if(cursor!=null) cursor.close();
        }
        // -1 means no match or a failed query.
        return -1;
    }


    /**
     * Returns true when the whole batch was applied, and false, after logging, if applyBatch
     * threw. Any of the values may be null; each is stored as given.
     */
    public static boolean insertContact(ContentResolver cr, String firstname, String lastname, String phone, String organization){
        Log.d(LOG_TAG, "insertContact() -->  contact: firstName: "+firstname+"  phone: "
                +phone+"  company:  "+organization
                );
        ArrayList<ContentProviderOperation > ops =
                new ArrayList<ContentProviderOperation>();
        // The first operation creates a raw contact with no account type or name, that is a
        // device-local contact. Its index 0 is what the later rows refer back to.
        ops.add(ContentProviderOperation.newInsert(
                ContactsContract.RawContacts.CONTENT_URI)
                .withValue(ContactsContract.RawContacts.ACCOUNT_TYPE, null)
                .withValue(ContactsContract.RawContacts.ACCOUNT_NAME, null)
                .build());
        // withValueBackReference(..., 0) fills RAW_CONTACT_ID with the id produced by operation 0
        // when the batch runs, so these rows must stay after the raw-contact insert in this list.
        ops.add(ContentProviderOperation.newInsert(
                ContactsContract.Data.CONTENT_URI)
                .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, 0)
                .withValue(ContactsContract.Data.MIMETYPE,
                        ContactsContract.CommonDataKinds.StructuredName.  CONTENT_ITEM_TYPE)
                .withValue(ContactsContract.CommonDataKinds.
                                StructuredName.GIVEN_NAME,
                        firstname)
                .withValue( ContactsContract.CommonDataKinds.
                                StructuredName.FAMILY_NAME,
                        lastname).build());

        // The number is stored as a mobile phone entry.
        ops.add(
                ContentProviderOperation.newInsert(
                        ContactsContract.Data.CONTENT_URI)
                        .withValueBackReference(
                                ContactsContract.CommonDataKinds.Phone.
                                        RAW_CONTACT_ID, 0)
                        .withValue(ContactsContract.Data.MIMETYPE,
                                ContactsContract.CommonDataKinds.Phone.
                                        CONTENT_ITEM_TYPE)
                        .withValue(ContactsContract.CommonDataKinds.Phone.NUMBER,
                                phone)
                        .withValue(ContactsContract.CommonDataKinds.Phone.TYPE,
                                ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE).build());
        ops.add(ContentProviderOperation.
                newInsert(ContactsContract.Data.CONTENT_URI).
                withValueBackReference(ContactsContract.CommonDataKinds.Organization.
                        RAW_CONTACT_ID, 0)
                .withValue(ContactsContract.Data.MIMETYPE,
                        ContactsContract.CommonDataKinds.Organization.
                                CONTENT_ITEM_TYPE)
                .withValue(ContactsContract.CommonDataKinds.Organization.COMPANY,
                        organization)
                .withValue(ContactsContract.CommonDataKinds.Organization.TYPE,
                        ContactsContract.CommonDataKinds.Organization.TYPE_WORK).build());

        try {
            cr.applyBatch(ContactsContract.AUTHORITY, ops);
            return true;
        } catch (Exception e){
            Log.e(LOG_TAG, "insertContact E: "+e.getMessage());
            return false;
        }
    }


    /**
     * Deletes every raw contact whose contact_id matches the contact found for number. When no
     * contact is found, the selection argument is the string "-1". Failures are only logged, and
     * nothing is returned.
     */
    public static void deleteContact(ContentResolver cr, String number){
        ArrayList<ContentProviderOperation > ops =
                new ArrayList<ContentProviderOperation>();
        String[] args = new String[] {
                String.valueOf(getContactID(cr, number))
        };
        ops.add(ContentProviderOperation.
                newDelete(ContactsContract.RawContacts.CONTENT_URI)
                .withSelection( "contact_id=?", args).build());
        try {
            cr.applyBatch(ContactsContract.AUTHORITY, ops);
        } catch (RemoteException | OperationApplicationException e) {
            Log.e(LOG_TAG, "deleteContact E: "+e.getMessage());
        }
    }









    /**
     * Returns {first name, last name, company} for the contact that owns number. Returns null when
     * the number is unknown, when the contact has no structured-name row, or when a query throws.
     * Company is "" when there is no organization row, and the last name may be null.
     */
    public static String[] getContactData(ContentResolver contentResolver, String number) {
        long id=getContactID(contentResolver, number);
        String fName, lName;
        String company ="";
        if(id!=-1) {
            try {
                String[] names = getName(contentResolver, id);
                company = getOrg(contentResolver, id);
                if (names != null) {
                    fName = names[0];
                    lName = names[1];
                    Log.d(LOG_TAG, "getContactData fName: " + fName + " lName: " + lName + " company: " + company + "   ");
                    return new String[]{fName, lName, company};
                }
            } catch (Exception e) {
                Log.e(LOG_TAG, "getContactData E: " + e.getMessage());
            }
        } else
        {
            Log.e(LOG_TAG, "getContactData Err dnt found nbr: "+number);
        }
        return null;
    }



    /**
     * Reads the contact's StructuredName rows from its data directory and uses only the first one.
     * The middle name is appended to the given name: "Ann" with middle "Marie" gives "Ann Marie",
     * and an empty given name with middle "Marie" gives "Marie" after the trim. Returns null when
     * there is no name row or the query returns null.
     */
    private static String[]  getName(ContentResolver contentResolver, long id) {
        String fName = "";
        String lName = "";
        String middleName="";
        Uri uri = Uri.withAppendedPath(ContactsContract.Contacts.
                        CONTENT_URI,
                String.valueOf(id));
        Uri dataUri = Uri.withAppendedPath(uri,
                ContactsContract.Contacts.Data.
                        CONTENT_DIRECTORY);
        Cursor nameCur1 = contentResolver.query(dataUri,
                null, ContactsContract.Data.MIMETYPE + "=?",
                new String[]{ContactsContract.
                        CommonDataKinds.StructuredName.
                        CONTENT_ITEM_TYPE}, null);
        if (nameCur1 != null) {
            if (nameCur1.moveToNext()) {
                fName = nameCur1.getString(nameCur1.getColumnIndex(ContactsContract.
                        CommonDataKinds.StructuredName.GIVEN_NAME));
                lName = nameCur1.getString(nameCur1.getColumnIndex(ContactsContract.
                        CommonDataKinds.StructuredName.FAMILY_NAME));
                middleName =  nameCur1.getString(nameCur1.getColumnIndex(ContactsContract.
                        CommonDataKinds.StructuredName.MIDDLE_NAME));
                nameCur1.close();




                // getString yields null for a missing given name. Replacing it with "" keeps the
                // concatenation below from producing "null Marie".
                if(TextUtils.isEmpty(fName))
                    fName="";
                if(!TextUtils.isEmpty(middleName)){
                    fName+=" "+middleName;
                    fName=fName.trim();
                }
                Log.d(LOG_TAG, "getName fName: " + fName + " lName: " + lName);
                return new String[] {fName, lName};
            }
            // Reached only when the cursor had no rows; the other path closed it above.
            if(nameCur1!=null) nameCur1.close();
        }
        return null;
    }


    /**
     * Looks up Data rows that belong to this contact id and have the Organization MIME type, and
     * returns the COMPANY of the first one. That value can be null if the row has no company. The
     * job title is read only for logging. Returns "" when there is no such row.
     */
    private static String getOrg(ContentResolver contentResolver, long id) {
        String company;
String where = ContactsContract.Data.CONTACT_ID + " = ? AND " + ContactsContract.Data.MIMETYPE + " = ?";
        String[] selApp = new String[2];
selApp[0] = String.valueOf(id);
selApp[1] = ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE;
        Cursor cursor = contentResolver.query(ContactsContract.Data.
                        CONTENT_URI,
                null, where,
                selApp, null);
        if(cursor!=null && cursor.moveToFirst() ){
            company = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Organization.  COMPANY));
           String jobTitle = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Organization.TITLE));
            Log.d(LOG_TAG, "getOrg company: "+company+"   "+jobTitle+"   ");
            cursor.close();
            return company;
        }
        if(cursor!=null) cursor.close();
        return "";
    }


}
