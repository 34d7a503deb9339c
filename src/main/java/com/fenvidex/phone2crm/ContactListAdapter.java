/*
 * Builds each call-log row from a ContactInfo: a name or number title, a direction icon, a
 * sync-state icon, a two-line time and a 1-based position. Sync state comes from two database
 * checks per row: DBManager.existsInCallsTable marks the call as synced, and a query on the
 * records table can upgrade it to "synced, added records". The database is opened through the
 * shared DBManager instance for the query and closed right after, inside the same try block.
 */
package com.fenvidex.phone2crm;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.fenvidex.phone2crm.database.DBManager;
import com.fenvidex.phone2crm.structure.ContactInfo;
import com.fenvidex.phone2crm.tools.Log;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;

public class ContactListAdapter extends ArrayAdapter<ContactInfo> {

	private static final String LOG_TAG = "ContactListAdapter";

	public ContactListAdapter(Context context, ArrayList<ContactInfo> contacts) {
		super(context, 0, contacts);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Get the data item for this position
		ContactInfo contactInfo = getItem(position);

		// Check if an existing view is being reused, otherwise inflate the
		// view
		if (convertView == null) {
			convertView = LayoutInflater.from(getContext())
					.inflate(R.layout.call_logs_list_item_view, parent, false);
		}

		// Lookup view for data population
		TextView tvName = (TextView) convertView.findViewById(R.id.textViewName);
		TextView tvPhone = (TextView) convertView.findViewById(R.id.textViewPhone);
		ImageView imgInOut = (ImageView) convertView.findViewById(R.id.directionImageView);
		TextView tvTime = (TextView) convertView.findViewById(R.id.textViewDateTime);
		ImageView imgSync = (ImageView) convertView.findViewById(R.id.syncStateImageView);

		// Populate the data into the template view using the data object
		if (TextUtils.isEmpty(contactInfo.name)) {
			tvName.setText(contactInfo.number);
			tvPhone.setText(getContext().getResources().getString(R.string.phone)
					+ ": " + contactInfo.number);
		} else {
			tvName.setText(contactInfo.name);
			tvPhone.setText(getContext().getResources().getString(R.string.phone)
					+ ": " + contactInfo.number);
		}

		// Codes 3 and 5 share the missed icon; any other code is only logged, so the image view
		// keeps whatever icon a recycled row last held.
		switch (contactInfo.directionType) {
		case 1: // incoming
			imgInOut.setImageResource(R.drawable.ic_call_in);
			break;
		case 2: // outgoing
			imgInOut.setImageResource(R.drawable.ic_call_out);
			break;
		case 3: // missed
			imgInOut.setImageResource(R.drawable.ic_call_missed);
			break;
		case 5: // rejected
			imgInOut.setImageResource(R.drawable.ic_call_missed);
			break;
		default:
			Log.e(LOG_TAG, "getView contactInfo.directionType = " + contactInfo.directionType);
		}

		SQLiteDatabase db = DBManager.getInstance().openDatabase();

		Cursor cur;
		// Both column names sit in one string; SQLite reads it as two columns, so index 1 of the
		// cursor is path.
		String[] columns = {
				"history_id,path"
		};

		int flagSync = 1; // 1 - will sync; 2 - synced; 3 - synced, added records
		// Starts from 1 (pending) and becomes 2 when the call id is found with type "call".
		if (DBManager.existsInCallsTable(contactInfo.id, "call")) {
			Log.hd(LOG_TAG, "getView SUCC");
			flagSync = 2;
		}

		try {
			// Only records with status 0 for this call are counted, newest first, so column 1 of
			// the first row is the latest path.
			cur = db.query("records", columns,
					"status=0 and history_id="
							+ contactInfo.id, null, null, null, "_id desc");
			// Two or more records, or a single latest path not ending in "3gp", set state 3; one
			// record ending in ".3gp" keeps the state from the calls table check.
			if (cur.moveToFirst()) {
				int count = cur.getCount();
				// check if added records
				if (count >= 2 || !cur.getString(1).endsWith("3gp"))
					flagSync = 3;
			}
			cur.close();
			DBManager.getInstance().closeDatabase();

		} catch (Exception e) {
			Log.e(LOG_TAG, "getView  : E" + e.getMessage());
		}

		if (flagSync == 1)
			imgSync.setImageResource(R.mipmap.cloud_sync_pending_my);
		else if (flagSync == 2)
			imgSync.setImageResource(R.mipmap.cloud_sync_ok_my);
		else if (flagSync == 3)
			imgSync.setImageResource(R.mipmap.cloud_upload_black);

		// The pattern yields two lines, e.g. "14:05 " then "03-27"; Locale.US keeps the digits
		// ASCII.
		SimpleDateFormat sdfDate = new SimpleDateFormat("HH:mm \nMM-dd", Locale.US);
		tvTime.setText(sdfDate.format(contactInfo.date));


		TextView tvPos = (TextView) convertView.findViewById(R.id.textViewPosition);
		// Adapter positions start at 0, so the first row shows "1".
		tvPos.setText(position + 1 + "");

		// Return the completed view to render on screen
		return convertView;
	}
}
