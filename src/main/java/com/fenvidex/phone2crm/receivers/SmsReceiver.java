/*
 * Reacts to incoming SMS broadcasts only while the logSMS preference is true. It decodes each PDU
 * and builds the sender and body, skipping repeats and senders that are not numeric. It then looks
 * up the sender's contact name, shows it in a toast and logs the message. The last part's
 * user-data length and the full body are saved in GlobalVariables so that a later identical
 * broadcast is ignored.
 */
package com.fenvidex.phone2crm.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.telephony.SmsMessage;
import android.widget.Toast;

import com.fenvidex.phone2crm.GlobalVariables;
import com.fenvidex.phone2crm.tools.Log;
import com.fenvidex.phone2crm.tools.Prefs;
import com.fenvidex.phone2crm.tools.Utils;

import java.util.Date;

public class SmsReceiver extends BroadcastReceiver {
	
	private static final String LOG_TAG = "SmsReceiver";
	
	@Override
	public void onReceive(final Context context, final Intent intent) {
		try {
			final Bundle bundle = intent.getExtras();		
			SmsMessage[] msgs = null;
			String str = "";

            String contactName="";
			
			Log.d(LOG_TAG, "onReceive INCOMING SMS ");

            if (!Prefs.getPrefsPtr().getPrefsBoolByKey("logSMS", false)) {
                return;
            }

			if (null != bundle) {
				// Each entry in pdus is one raw byte[] message part, and a multipart message
				// arrives as several entries.
				final Object [] pdus = (Object[]) bundle.get("pdus");
				msgs = new SmsMessage[pdus.length];

				long userDataLength = 0;
				String messageBody = "";
							
				for (int i = 0; i < msgs.length; i++) {
					msgs[i] = SmsMessage.createFromPdu((byte[])pdus[i]);
					str += msgs[i].getOriginatingAddress();
					userDataLength = msgs[i].getUserData().length;
					messageBody += msgs[i].getMessageBody();

                    //костыль убирающий задвоение номера
                    final int index = str.length()/2;
                    final String[] parts = {str.substring(0, index), str.substring(index)};

                    if (parts[0].equals(parts[1])) {
                        if (str.length() > 5) {
                            str = parts[0];
                        }
                    }

					// Compares against the values stored after the previous broadcast; on a match
					// the whole broadcast is dropped.
					if ((GlobalVariables.lastTimeSms == userDataLength) && GlobalVariables.lastSmsBody.equals(messageBody)) {
						return;
					}

					if (Utils.isDigitOnly(str)) { //всё ок это телефон
						if (str.startsWith("-") || str.startsWith("*")) {
							return;
						}
                    } else {
                        return;
                    }
		
					final Uri lookupUri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(str));
					final Cursor c = context.getContentResolver().query(lookupUri, new String[] { ContactsContract.PhoneLookup.DISPLAY_NAME },	null, null, null);
					
					try {
						// An unknown number leaves the cursor empty, so getString throws, the
						// error is logged and no toast is shown; the cursor is still closed.
						c.moveToFirst();
						contactName = c.getString(0);
						Toast.makeText(context, contactName, Toast.LENGTH_LONG).show();
					} catch (Exception e) {
						Log.e(LOG_TAG,"onReceive => get contact name => E1: " + e.getMessage());
					} finally {
						c.close();
					}

					Log.hd(LOG_TAG, "INCOMING message number: " + str + " contactName: " + contactName + " body: " + messageBody);
				}

                //защита от повторов
				GlobalVariables.lastTimeSms = userDataLength;
				// Stored only when the loop finishes without returning early.
				GlobalVariables.lastSmsBody = messageBody;
				(new Date()).getTime();
			}
		} catch (Exception exp) {
			Log.e(LOG_TAG, "onReceive E2: " + exp.getMessage());
		}
	}
}
