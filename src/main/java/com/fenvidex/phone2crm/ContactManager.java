/*
 * Resolves phone numbers to contact details and a private or work status, caching results in
 * memory, and also adds new contacts to the device's contacts provider. A lookup checks the cached
 * list first; on a miss it queries PhoneLookup and then, for each matching contact, the custom
 * Data rows that tag a number with a subtype. The result goes into the cache either straight away
 * or, through an AsyncTask, once the background query finishes. addNewContact writes those same
 * custom rows, so contacts it creates carry a status that later lookups can read. clearCache
 * evicts entries by timestamp, and CheckLogNotification cancels a fixed notification once five
 * minutes have passed.
 */
package com.fenvidex.phone2crm;

import android.app.NotificationManager;
import android.content.ContentProviderOperation;
import android.content.Context;
import android.content.ContextWrapper;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Im;
import android.provider.ContactsContract.CommonDataKinds.Nickname;
import android.provider.ContactsContract.CommonDataKinds.Organization;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.CommonDataKinds.StructuredPostal;
import android.provider.ContactsContract.CommonDataKinds.Website;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.PhoneLookup;
import android.provider.ContactsContract.RawContacts;
import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;

import com.fenvidex.phone2crm.structure.ContactInfo;
import com.fenvidex.phone2crm.tools.ErrorLog;
import com.fenvidex.phone2crm.tools.Log;
import com.fenvidex.phone2crm.tools.Utils;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;

/**
 * Extends ContextWrapper so the content resolver and the application context can be called
 * directly on the wrapped context.
 */
public class ContactManager extends ContextWrapper
{
	private static final String LOG_TAG = "ContactManager";
	/**
	 * MIME type of the Data rows holding a number's subtype, with the subtype in DATA1, the number
	 * in DATA2 and a fixed tag in DATA3. addNewContact writes these three columns and
	 * getContactInfoFromContactsByNumber matches on them, so the two must stay in step.
	 */
	String CUSTOM_MIME_TYPE = "vnd.com.google.cursor.item/contact_user_defined_field";
	
	
	/**
	 * Id that HideLogNotification cancels.
	 */
	private static final int CALLS_NOTIFICATION_MSG_ID = 3;
	private NotificationManager mNotificationManager;
	/**
	 * Milliseconds compared with the current time in CheckLogNotification; while it is 0, any
	 * notification marked as shown counts as expired.
	 */
	private long lastNotificationShow = 0;
	private boolean bIsNotificationShowed = false;

	/**
	 * Values stored in ContactInfo.status. UNKNOWN means no typed marker was found, and addToCache
	 * never lets it overwrite a cached status.
	 */
	public static final int NUMBER_STATUS_UNKNOWN = -1;
	public static final int NUMBER_STATUS_PRIVATE = 0;
	public static final int NUMBER_STATUS_WORK = 1;
	
	public static final int NUMBER_DIRECTION_OUTGOING = 0;
	public static final int NUMBER_DIRECTION_INCOMING = 1;
	
    /**
     * Cache searched linearly with comparePhoneNumbers, so differently formatted forms of one
     * number resolve to the same entry; each entry's timeStamp drives clearCache.
     */
    private ArrayList<ContactInfo> contactInfoArray = new ArrayList<ContactInfo>();

    
    public ContactManager(Context base) {
		super(base);
    	this.mNotificationManager = (NotificationManager)getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
	}

    /**
     * A timestamp of 0 empties the cache. Otherwise only entries strictly older are removed: with
     * entries at 1000 and 2000 and a timestamp of 1500, only the 2000 entry is kept.
     */
    public void clearCache(long currentTimestamp)
    {
       Log.d(LOG_TAG, "ClearCache; time = " + currentTimestamp, 9);
       if (currentTimestamp == 0)
    	   contactInfoArray.clear();
       else
       {
    	   if (contactInfoArray != null)
           {
           	if (contactInfoArray.size() > 0)
           	{
           		try
           		{	
           			Iterator<ContactInfo> it = contactInfoArray.iterator();
           			while (it.hasNext())
           			{
           				if (it.next().timeStamp < currentTimestamp)
           				{
           					// Removing through the iterator avoids a
           					// ConcurrentModificationException, which list.remove would raise
           					// inside the loop.
           					it.remove();
           				}
           			}
           		}
           		catch (Exception ex)
           		{
           			Log.e(LOG_TAG,"ClearCache; E: " + ex.getMessage(),1);
           		}
           	}
           }
       }
    }

    /**
     * Starts a background lookup only for numbers that are not cached. The cache is filled only
     * when the task finishes, so a cache read straight afterwards may still miss, and repeated
     * calls before then start repeated tasks; addToCache keeps that from creating duplicate
     * entries.
     */
    public void addToCacheInBackgroundTask(String number)
    {
        Log.i(LOG_TAG, "AddToCacheInBackgroundTask [start]", 8);
        Log.i(LOG_TAG, "AddToCacheInBackgroundTask; isExistPhoneNumberInCache(number) = " + isExistPhoneNumberInCache(number), 10);
        if (!isExistPhoneNumberInCache(number))
        {
        	
            // AsyncTask runs doInBackground off the main thread and onPostExecute back on it, so
            // this call has to be made from the main thread.
            new UpdateContactInfoTask().execute(number);
            Log.i(LOG_TAG, "AddToCacheInBackgroundTask : start task, number - " + number, 9);
            
        }
    }
	
	/**
	 * Returns null only when the number normalizes to empty. A number with no contact still yields
	 * an UNKNOWN-status ContactInfo, which is cached like any other result.
	 */
	public ContactInfo getContactInfoByNumber(String number) 
	{
		ContactInfo ci_in_cache = getContactInfoFromCacheByNumber(number);

		if (ci_in_cache != null) return ci_in_cache;

		ContactInfo ci_from_contacts =  getContactInfoFromContactsByNumber(number);

		if (ci_from_contacts != null)
		{
			addToCache(ci_from_contacts);
		}

		return ci_from_contacts;
        
	}
	
	/**
	 * Returns the first cached entry whose number compares equal, or null. An exception during the
	 * scan is logged and also gives null.
	 */
	public ContactInfo getContactInfoFromCacheByNumber(String number)
	{
		ContactInfo result = null;

		if (contactInfoArray == null) return result;
		
		try
		{
			for (ContactInfo ci : contactInfoArray)
			{
				if (comparePhoneNumbers(number, ci.number))
				{
					result = ci;
					break;
				}
			}
		}
		catch (Exception ex)
		{
			Log.e(LOG_TAG,"getContactInfoByNumberFromCache E: " + ex.getMessage());
		}
		
		return result;
		
	}
	
	public boolean isExistPhoneNumberInCache(String number)
    {
		return (getContactInfoFromCacheByNumber(number) != null);
    }
	
	/**
	 * Changes only the status of the first matching entry and does nothing when the number is not
	 * cached.
	 */
	public void updateContactInfoByNumberInCache(String number, int status)
    {
		if (contactInfoArray != null)
        {
            	try
            	{
            		for (ContactInfo ci : contactInfoArray)
            		{
            			if (comparePhoneNumbers(number, ci.number))
            			{
            				ci.status = status;
            				break;
            			}
            		}
            	}
            	catch (Exception ex)
            	{
            		Log.e(LOG_TAG,"updateContactInfoByNumberInCache E: " + ex.getMessage());
            	}
        }
    }
	
	/**
	 * A new number is appended. For a number already cached, only the status is copied and only if
	 * it is known, so the cached name and number stay as they are.
	 */
	private void addToCache(ContactInfo ci)
    {
        if (ci != null)
        {
            if (contactInfoArray != null)
            {
                if (!isExistPhoneNumberInCache(ci.number))
                    contactInfoArray.add(ci);
                else
                {
                    if (ci.status != ContactManager.NUMBER_STATUS_UNKNOWN)
                    {
                        updateContactInfoByNumberInCache(ci.number, ci.status);
                    }
                }
            }
        }
    }
	
	/**
	 * Goes through PhoneLookup rows for the normalized number and, for each distinct contact,
	 * looks for a marker row whose number matches. The first contact with a private or work marker
	 * is returned at once with that status. If none has one, the result is UNKNOWN. Example:
	 * contacts 5 and 9 both match but only 9 has a work marker, giving WORK with contact 9's name.
	 * Any exception, including a null cursor, is logged and leads to the UNKNOWN result.
	 */
	private ContactInfo getContactInfoFromContactsByNumber(String number) 
	{
    	Log.d(LOG_TAG, "getContactInfoFromContactsByNumber number: " + number);
		
		String new_phone = Utils.normalizePhoneNumber(number);
		if (TextUtils.isEmpty(new_phone)) return null;

		long currentTimeStamp = new Date().getTime();
		
		ContactInfo ci = new ContactInfo();
	    
	    Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(new_phone));

	    String[] projection = new String[] {
	            PhoneLookup._ID,
	            PhoneLookup.NUMBER,
	            PhoneLookup.DISPLAY_NAME,
	            PhoneLookup.TYPE
	        };
	    
	    // Sorting by _ID keeps all rows of one contact next to each other, which the prev_id check
	    // depends on.
	    Cursor cur = this.getContentResolver().query(uri, projection, null, null,  PhoneLookup._ID + " asc");
	    // longest number and last name seen, also used when no typed entry matches
	    String TMPnumberSW = new_phone;
	    String nameSW = "";
	    try {
	            Log.hd(LOG_TAG, "getContactInfoFromContactsByNumber cur.getCount: " + cur.getCount());
	            int prev_id = 0;
	            while(cur.moveToNext())
	            {
	            	// Only the first row of each contact is handled; later rows with the same _ID
	            	// are skipped.
	            	if (prev_id != cur.getInt(cur.getColumnIndex(PhoneLookup._ID)))
					{
	            		prev_id = cur.getInt(cur.getColumnIndex(PhoneLookup._ID));
	            		nameSW = cur.getString(cur.getColumnIndex(PhoneLookup.DISPLAY_NAME));
	            		// Keeps the longer of the stored and normalized numbers, so a 12-character
	            		// stored form replaces a 10-character input. The longest number across all
	            		// contacts scanned so far is kept, not only this contact's.
	            		if (cur.getString(cur.getColumnIndex(PhoneLookup.NUMBER)).length() > TMPnumberSW.length())
							TMPnumberSW = cur.getString(cur.getColumnIndex(PhoneLookup.NUMBER));
				

		            	String where = ContactsContract.Data.CONTACT_ID + " = ? and "
		                    	   + ContactsContract.Data.MIMETYPE + " = ? and "
		                    	   + ContactsContract.Data.DATA3 + " = ?";
						// Binding the contact id, the custom MIME type and the fixed tag restricts
						// the query to marker rows of the kind addNewContact writes.
						String Args[] = {""+prev_id, CUSTOM_MIME_TYPE, "CallTracker"};

						
						Cursor crSW = this.getContentResolver().query(ContactsContract.Data.CONTENT_URI, null, where, Args, null);
						
						int type = NUMBER_STATUS_UNKNOWN;					
						boolean isFound = false;
						
						while (crSW.moveToNext()) {
							String TMPnumberSW2 = crSW.getString(crSW.getColumnIndex(ContactsContract.Data.DATA2));
							String dataSubType = crSW.getString(crSW.getColumnIndex(ContactsContract.Data.DATA1));
							// A contact can carry markers for several of its numbers, so the
							// marker's own number must match the one being looked up.
							if (comparePhoneNumbers(new_phone, TMPnumberSW2))
							{
								if (!TextUtils.isEmpty(dataSubType)) 
								{
									if (dataSubType.equals("phone2crm.private"))
									{
										type = NUMBER_STATUS_PRIVATE;
									}
									else if (dataSubType.equals("phone2crm.work"))
									{
										type = NUMBER_STATUS_WORK;
									}
								}
								
								// A matching row with an empty or unrecognised subtype leaves
								// isFound false, so the later rows are still checked.
								isFound = type != NUMBER_STATUS_UNKNOWN;
							}		
							
							if (isFound)
								break;
							
						}
						crSW.close();
						
						// no typed entry for this contact, try the next one
						if (!isFound)
							continue;
						
						// The result pairs this contact's name with the longest number seen so
						// far.
						ci.Set(type, TMPnumberSW, nameSW, "", -1, 0);	
						if (crSW != null)
			            	crSW.close();
						return ci;
	            	}
	            }
	    } catch (Exception ex) {
	    	Log.e(LOG_TAG, "getContactInfoFromContactsByNumber E: " + ex.getMessage());
	    } finally {
	        if (cur != null) {
	            cur.close();
	        }
	    }
	    
	    // Fallback when no contact had a typed marker: the name of the last contact scanned, or
	    // empty if there were no rows.
	    ci.Set(NUMBER_STATUS_UNKNOWN, TMPnumberSW, nameSW, "", -1, 0);
	   
	    return ci;
	}

	/**
	 * PhoneNumberUtils.compare tolerates formatting differences. Every cache match and marker
	 * match goes through this method.
	 */
	public boolean comparePhoneNumbers(String phoneNumber1,String phoneNumber2)
	{
		return PhoneNumberUtils.compare(phoneNumber1, phoneNumber2);
	}

	public void HideLogNotification()
	{
		mNotificationManager.cancel(CALLS_NOTIFICATION_MSG_ID);
		bIsNotificationShowed = false;
				
	}
	
	/**
	 * 300000 ms is five minutes after lastNotificationShow.
	 */
	public void CheckLogNotification()
	{
		if (bIsNotificationShowed && lastNotificationShow <= (System.currentTimeMillis() - 300000))
			HideLogNotification();
	}
	
	/**
	 * Looks up the number exactly as passed, without normalizing it first, and returns true if
	 * PhoneLookup gives any row.
	 */
	public boolean contactExists(String number) {
	    Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number));
	    final String[] PROJECTION = new String[] { ContactsContract.PhoneLookup._ID,
	        ContactsContract.PhoneLookup.NUMBER,  ContactsContract.PhoneLookup.DISPLAY_NAME };
	    Cursor cur = this.getContentResolver().query(uri, PROJECTION, null, null, null);
	    try {
	            if (cur.moveToFirst()) {
	                return true;
	            }
	    } finally {
	        if (cur != null)
	            cur.close();
	    }
	    return false;
	} // contactExists
	
	/**
	 * Takes the contact id from the first PhoneLookup row, then the first positive RAW_CONTACT_ID
	 * among that contact's Phone rows. Returns 0 when the number or its phone rows are not found.
	 */
	private int getRawContactIdForNumber(String number)
	{
		String new_phone = Utils.normalizePhoneNumber(number);
		int contactID = 0;
		int rawContactId = 0;
		
		Log.d(LOG_TAG, "getRawContactIdForNumber; number new: " + new_phone);
		
		Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(new_phone));
		String[] projection = new String[] {
	            PhoneLookup._ID,
	            PhoneLookup.NUMBER,
	            PhoneLookup.DISPLAY_NAME
	        };
	   
		Cursor cur = this.getContentResolver().query(uri, projection, null, null,  null);
		try {
	        	Log.d(LOG_TAG, "getRawContactIdForNumber cur.getCount: " + cur.getCount());
	        	if (cur.moveToFirst())
	        	{
	        		contactID = cur.getInt(cur.getColumnIndex(PhoneLookup._ID));
	        	}
		} finally {
	        if (cur != null) {
	            cur.close();
	        }
	    }	   

		
		if (contactID > 0)
		{
			Cursor c =  getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null, 
		    	            Phone.CONTACT_ID + " = " + contactID, null, null);
			
		    while (c.moveToNext()) 
		    {  	
		    	String num = c.getString(c.getColumnIndex(Phone.NUMBER));
		    	int id = c.getInt(c.getColumnIndex(Phone.RAW_CONTACT_ID));
		    	
		    	if (id > 0)
		    	{
		    		rawContactId = id;
		    		break;
		    	}
		    }
		    c.close();
		}
		return rawContactId;
	}
	
	/**
	 * Builds one batch: operation 0 inserts the raw contact, and each later insert is attached to
	 * it through a back reference. Empty fields add no row. A failing batch is only logged, so the
	 * caller cannot tell whether the contact was created.
	 */
	public void addNewContact (String account, String contactName, String nickName, String organizationName, String phoneNumber, String subType, String phone2, String email,  String address,  String webSite, String imHandle)
	{
		ArrayList<ContentProviderOperation> operationList = new ArrayList<ContentProviderOperation>();
		ContentProviderOperation.Builder builder = ContentProviderOperation.newInsert(ContactsContract.RawContacts.CONTENT_URI);
		builder.withValue(RawContacts.ACCOUNT_TYPE, null);
		builder.withValue(RawContacts.ACCOUNT_NAME, account);
		// Turning aggregation off keeps the provider from merging this raw contact into an
		// existing contact on its own.
		builder.withValue(RawContacts.AGGREGATION_MODE,RawContacts.AGGREGATION_MODE_DISABLED);
		operationList.add(builder.build());

		//Name
		if (!TextUtils.isEmpty(contactName))
		{
			builder = ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI);
			// Back reference to operation 0 fills in the id of the raw contact inserted in this
			// same batch.
			builder.withValueBackReference(Data.RAW_CONTACT_ID, 0);
			builder.withValue(Data.MIMETYPE, StructuredName.CONTENT_ITEM_TYPE);
			builder.withValue(StructuredName.DISPLAY_NAME, contactName);
			operationList.add(builder.build());
		}
		
		//NickName
		if (!TextUtils.isEmpty(nickName))
		{
			builder = ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI);
			builder.withValueBackReference(Data.RAW_CONTACT_ID, 0);
			builder.withValue(Data.MIMETYPE, Nickname.CONTENT_ITEM_TYPE);
			builder.withValue(Nickname.NAME, nickName);
			operationList.add(builder.build());
		}
		
		//Organization
		if (!TextUtils.isEmpty(organizationName))
		{
			builder = ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI);
			builder.withValueBackReference(Data.RAW_CONTACT_ID, 0);
			builder.withValue(Data.MIMETYPE, Organization.CONTENT_ITEM_TYPE);
			builder.withValue(Organization.COMPANY, organizationName);
			builder.withValue(Organization.TYPE, Organization.TYPE_WORK);
			operationList.add(builder.build());
		}
		
		//Phone
		if (!TextUtils.isEmpty(phoneNumber))
		{
			// The private subtype maps to TYPE_HOME and the work subtype to TYPE_WORK. An empty or
			// other subtype gives TYPE_MOBILE.
			int ph_subType = Phone.TYPE_MOBILE;
			if (!TextUtils.isEmpty(subType))
			{
				ph_subType = subType.equals("phone2crm.private") ? Phone.TYPE_HOME : Phone.TYPE_MOBILE;
				ph_subType = subType.equals("phone2crm.work") ? Phone.TYPE_WORK:ph_subType;
			}
			
			builder = ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI);
			builder.withValueBackReference(Data.RAW_CONTACT_ID, 0);
			builder.withValue(Data.MIMETYPE, Phone.CONTENT_ITEM_TYPE);
			builder.withValue(Phone.NUMBER, phoneNumber);
			builder.withValue(Phone.TYPE, ph_subType);
			operationList.add(builder.build());
		}
		
		//Phone subtype marker
		if (!TextUtils.isEmpty(subType))
		{
		
			// This marker row is what getContactInfoFromContactsByNumber reads back to set the
			// status. It is added whenever subType is set, even if phoneNumber is empty.
			builder = ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI);
			builder.withValueBackReference(Data.RAW_CONTACT_ID, 0);
			builder.withValue(Data.MIMETYPE, CUSTOM_MIME_TYPE);
			builder.withValue(ContactsContract.Data.DATA1, subType);
			builder.withValue(ContactsContract.Data.DATA2, phoneNumber);
			builder.withValue(ContactsContract.Data.DATA3, "CallTracker");
			operationList.add(builder.build());
		}
		
		//Second phone number
		if (!TextUtils.isEmpty(phone2))
		{
			builder = ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI);
			builder.withValueBackReference(Data.RAW_CONTACT_ID, 0);
			builder.withValue(Data.MIMETYPE, Phone.CONTENT_ITEM_TYPE);
			builder.withValue(Phone.NUMBER, phone2);
			// The second number is stored with the work fax type.
			builder.withValue(Phone.TYPE, Phone.TYPE_FAX_WORK);
			operationList.add(builder.build());
		}
		
		//E-mail
		if (!TextUtils.isEmpty(email))
		{
			builder = ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI);
			builder.withValueBackReference(Data.RAW_CONTACT_ID, 0);
			builder.withValue(Data.MIMETYPE, Email.CONTENT_ITEM_TYPE);
			builder.withValue(Email.DATA, email);
			builder.withValue(Email.TYPE, Email.TYPE_HOME);
			operationList.add(builder.build());
		}
		
		//Address
		if (!TextUtils.isEmpty(address))
		{
			builder = ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI);
			builder.withValueBackReference(Data.RAW_CONTACT_ID, 0);
			builder.withValue(Data.MIMETYPE, StructuredPostal.CONTENT_ITEM_TYPE);
			builder.withValue(StructuredPostal.STREET, address);
			builder.withValue(StructuredPostal.TYPE, StructuredPostal.TYPE_WORK);
			operationList.add(builder.build());
		}
		
		//Website
		if (!TextUtils.isEmpty(webSite))
		{
			builder = ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI);
			builder.withValueBackReference(Data.RAW_CONTACT_ID, 0);
			builder.withValue(Data.MIMETYPE, Website.CONTENT_ITEM_TYPE);
			builder.withValue(Website.URL, webSite);
			builder.withValue(Website.TYPE, Website.TYPE_WORK);
			operationList.add(builder.build());
		}
		
		//IM
		if (!TextUtils.isEmpty(imHandle))
		{
			builder = ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI);
			builder.withValueBackReference(Data.RAW_CONTACT_ID, 0);
			builder.withValue(Data.MIMETYPE, Im.CONTENT_ITEM_TYPE);
			builder.withValue(Im.DATA, imHandle);
			// The IM handle is always stored under this one fixed protocol constant.
			builder.withValue(Im.PROTOCOL, Im.PROTOCOL_QQ);
			operationList.add(builder.build());
		}
		
		try {
			getContentResolver().applyBatch(ContactsContract.AUTHORITY, operationList);
		}
		catch (Exception ex)
		{
			Log.e(LOG_TAG,"addContact E: " + ex.getMessage());			
		}
	}

	/**
	 * Runs the contacts query in the background and adds the result to the cache in onPostExecute,
	 * so on this path the cache is changed only on the main thread.
	 */
	class UpdateContactInfoTask extends AsyncTask<String,Void,Void>
    {
        ContactInfo mCI;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Resets the result before each run so that a failed lookup cannot leave an old value
            // to be cached.
            mCI = null;
        }

        @Override
        protected Void doInBackground(String... value) {
            try
            {
            	ErrorLog.clear();
                // Only the first argument passed to execute is looked up.
                final String number = value[0];
                mCI = getContactInfoFromContactsByNumber(number);
            }
            catch (Exception ex)
            {
            	Log.e(LOG_TAG,"doInBackground E: "+ ex.getMessage());
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void v) {
            super.onPostExecute(v);
            // mCI is null when the lookup threw or the number normalized to empty; in that case
            // nothing is cached.
            if (mCI != null)
            {
                addToCache(mCI);
            }
        }
    }

}
