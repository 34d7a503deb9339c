/*
 * Shows a dialog about a call or message, built from the intent extras phone, name, duration,
 * directionType, date, callHistoryId, messsageBody and isMessage. Yes opens CreateCallLogActivity
 * with those extras on a task stack that has MainActivity beneath it, while No and cancel just
 * close. If the rules checkbox is ticked, both Yes and No save a rule for the number through
 * DBManager.changeTableRules, passing 0 for Yes and 2 for No. Each of the three dialog outcomes
 * ends with finish().
 */
package com.fenvidex.phone2crm.activity;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.core.app.TaskStackBuilder;
import androidx.core.content.ContextCompat;

import com.fenvidex.phone2crm.R;
import com.fenvidex.phone2crm.database.DBManager;
import com.fenvidex.phone2crm.receivers.CommonBroadcastReceiver;
import com.fenvidex.phone2crm.tools.Log;
import com.fenvidex.phone2crm.tools.Utils;

import java.text.DateFormat;
import java.util.Date;

public class DialogActivity extends ZeroActivity {

	private static final String TAG = "DialogActivity";

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		CommonBroadcastReceiver.sendCommonBroadcast(this, "dlactstrded");

		// touch close notif
		NotificationManager notifManager = (NotificationManager) getSystemService(
				Context.NOTIFICATION_SERVICE);
		// Removes the notification with id 5, so opening this screen clears it.
		notifManager.cancel(5);

		final String phone = getIntent().getStringExtra("phone");
		Log.d(TAG, "onCreate: " + phone);
		final String contact = getIntent().getStringExtra("name");
		// When extras are missing, the defaults are duration 1, directionType 0, date -100 and
		// callHistoryId 0, and on Yes these are forwarded unchanged.
		final long duration = getIntent().getLongExtra("duration", 1);
		final int directionType = getIntent().getIntExtra("directionType", 0);
		final Long date = getIntent().getLongExtra("date", -100);
		final long callHistoryId = getIntent().getLongExtra("callHistoryId", 0);
		// The key is spelled "messsageBody", and the same spelling is used when forwarding it, so
		// the sender and CreateCallLogActivity must use it too.
		String messageBodyExtra = getIntent().getStringExtra("messsageBody");
		final boolean isMessage = getIntent().getBooleanExtra("isMessage", false);
		final String messageBody = messageBodyExtra;
		Utils.fbAnalytics(DialogActivity.this, "DlgAct_Create", "", "", "", 1);
		AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.Mystyle_Dialog);

		LayoutInflater inflater = getLayoutInflater();
		int dialogLayout = R.layout.ask_dialog_layout;
		View dialogView = inflater.inflate(dialogLayout, null);

		final TextView contactName = (TextView) dialogView.findViewById(R.id.contact);
		final TextView phoneTV = (TextView) dialogView.findViewById(R.id.phone);
		final TextView durationTV = (TextView) dialogView.findViewById(R.id.duration);
		final TextView dateTV = (TextView) dialogView.findViewById(R.id.date);
		dateTV.setText(getDateTimeCall(date));

		final CheckBox chBoxRules = (CheckBox) dialogView.findViewById(R.id.chBoxRules);
		chBoxRules.setTextColor(ContextCompat.getColor(this, R.color.text_color));

		// sqlInt is 1 when a contact name was supplied and 0 otherwise, and it is written into any
		// rule saved below.
		int sqlInt;
		if (!TextUtils.isEmpty(contact)) {
			contactName.setText(contact);
			sqlInt = 1 ;
		} else {
			contactName.setText(getString(R.string.uknown_number));
			sqlInt = 0;
		}

		if (phone != null) {
			// An empty phone, or one starting with "-", is shown as unknown with the digits
			// 0000000 in the number field. A null phone leaves the number field as laid out.
			if (phone.equals("") || phone.startsWith("-")) { // Unknown number
				contactName.setText(getString(R.string.save_contact) + " " + getString(R.string.uknown_number) + "?");
				contactName.setTextColor(ContextCompat.getColor(this, R.color.text_color));
				phoneTV.setText("0000000");
			} else {
				phoneTV.setText(phone);
			}
		}
		// For messages, the duration field shows the message text instead.
		if (isMessage) {
			durationTV.setText(messageBody);
		} else {
			durationTV.setText(Utils.ConvertSecondToHHMMString((int) duration));
		}
		Bitmap photo = Utils.retrieveContactPhoto(DialogActivity.this, phone);
		if (photo != null) {
			AppCompatImageView imgView = (AppCompatImageView) dialogView.findViewById(R.id.icon);
			imgView.setImageBitmap(photo);
		}
		// Copied into a final local so the click listeners can read it.
		final int s = sqlInt;

		builder.setView(dialogView)
				.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {

						// MainActivity sits beneath CreateCallLogActivity, so leaving the log
						// screen lands on the main screen.
						TaskStackBuilder stackBuilder = TaskStackBuilder.create(DialogActivity.this);
						Intent intentToMain = new Intent(DialogActivity.this, MainActivity.class);
						stackBuilder.addNextIntent(intentToMain);
						Intent intent = new Intent(DialogActivity.this, CreateCallLogActivity.class);
						intent.putExtra("isDialog", "dialog");
						intent.putExtra("phone", phone);
						intent.putExtra("name", contact);
						intent.putExtra("date", date);
						intent.putExtra("duration", duration);
						intent.putExtra("directionType", directionType);
						intent.putExtra("callHistoryId", callHistoryId);
						Log.hd(TAG, "descriptionText: " + " "+ messageBody);
						intent.putExtra("messsageBody", messageBody);
						intent.putExtra("isMessage", isMessage);
						intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						stackBuilder.addNextIntent(intent);
						Log.hd(TAG, "onClick CreateCallLogActivity start!");
						stackBuilder.startActivities();
						Log.d(TAG, "dialog.yes; chB: " + chBoxRules.isChecked());
						Utils.fbAnalytics(DialogActivity.this, "DlgAct_CallAct_Start", "", "", "", 1);

						if (chBoxRules.isChecked()) {
							// Unknown numbers, meaning a null or empty phone or one starting with
							// "-", are stored as 0000000 under the unknown-number label, matching
							// what the dialog showed.
							if (TextUtils.isEmpty(phone) || phone.startsWith("-")) {
								DBManager.changeTableRules(null, -1, "0000000", getString(R.string.uknown_number), "", s, 0, true);
							} else {
								DBManager.changeTableRules(null, -1, phone, contact, "", s, 0, true);
							}
						}
						// Dismiss errors are ignored because finish() follows either way.
						try {
							dialog.dismiss();
						} catch (Exception e) {
						}
						finish();
					}
				})
				.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						Log.d(TAG, "dialog.no; chB - " + chBoxRules.isChecked());
						if (chBoxRules.isChecked()) {
							if (TextUtils.isEmpty(phone) || phone.startsWith("-")) {
								// Same rule as on Yes, but with 2 in place of 0 for the No choice.
								DBManager.changeTableRules(null, -1, "0000000", getString(R.string.uknown_number), "", s, 2, true);
							} else {
								DBManager.changeTableRules(null, -1, phone, contact, "", s, 2, true);
							}
						}
						try {
							dialog.dismiss();
						} catch (Exception e) {
						}
						finish();
					}
				})
				.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						Log.d(TAG, "dialog.cancel");
						try {
							dialog.dismiss();
						} catch (Exception e) {
						}
						finish();
					}
				});
		final AlertDialog dialog = builder.create();
		// Button colours are set in onShow because getButton returns the buttons only once the
		// dialog is shown.
		dialog.setOnShowListener(new DialogInterface.OnShowListener() {
			@Override
			public void onShow(DialogInterface dialogInterface) {
				dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(getResources().getColor(R.color.application_color));
				dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(getResources().getColor(R.color.text_color));

			}
		});
		Log.d(TAG, "dialog.show(); ", 5);
		dialog.show();
	}

	/**
	 * Formats epoch milliseconds as a short time of day in the device locale and zone, such as
	 * 14:05 or 2:05 PM. The date part is dropped, and the -100 default gives a time just before
	 * the epoch.
	 */
	private String getDateTimeCall(long l) {
		Date d = new Date(l);

		return DateFormat.getTimeInstance(DateFormat.SHORT).format(d);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		Log.hd(TAG,"onDestroy");
	}
}
