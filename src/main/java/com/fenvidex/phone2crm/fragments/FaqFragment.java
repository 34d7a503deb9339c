/*
 * A screen with three buttons, each launching another activity with fixed sample data: contact
 * creation with a number, search with a filter value, and call-log creation with a number and a
 * name. logCalls reads the newest call-log row and writes its fields to the log; it stops early on
 * API 23 and later when READ_CALL_LOG is not granted, and it logs only when that row's id differs
 * from prevId. Here logCalls is reached through test4, and every failure inside it ends in a
 * logged message.
 */
package com.fenvidex.phone2crm.fragments;

import android.Manifest;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.CallLog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.core.app.ActivityCompat;

import com.fenvidex.phone2crm.R;
import com.fenvidex.phone2crm.activity.CreateCallLogActivity;
import com.fenvidex.phone2crm.activity.CreateContactActivity;
import com.fenvidex.phone2crm.activity.SearchActivity;
import com.fenvidex.phone2crm.structure.ContactInfo;
import com.fenvidex.phone2crm.tools.Log;

import java.util.Date;

public class FaqFragment extends BaseFragment {

    private final static String LOG_TAG     = "RulesFragment";

    View        myView;
    /**
     * Compared with the newest call-log id in logCalls; starting at -1 means the first read always
     * logs.
     */
    private long     prevId = -1;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        myView = inflater.inflate(R.layout.faq_layout, container, false);
        init(myView);

        return myView;
    }

    /**
     * Each button is bound to one launch method; one local variable is reused for all three
     * lookups.
     */
    private void init(View v) {
        Button btn = v.findViewById(R.id.button);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                test1();
            }
        });

        btn = v.findViewById(R.id.button2);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                test2();
            }
        });

        btn = v.findViewById(R.id.button3);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                test3();
            }
        });
    }

    private void test1() {
        ContactInfo ci = new ContactInfo();
        // Only the number is sent, under the "number" extra.
        ci.number = "+15555550100";
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_MAIN);
        intent.setClass(getActivity(), CreateContactActivity.class);
        intent.putExtra("number", ci.number);
        startActivity(intent);
    }

    private void test2() {
        Intent intent = new Intent(getActivity(), SearchActivity.class);
        // The filter value is the same sample number without the plus sign.
        intent.putExtra("filterValue", "15555550100");
        startActivity(intent);
    }

    private void test3() {
        // Passed as the "phone" and "name" extras that CreateCallLogActivity reads.
        String number = "15555550100", name = "j klgf";

        Intent intent = new Intent(getActivity(), CreateCallLogActivity.class);
        intent.putExtra("phone", number);
        intent.putExtra("name", name);
        startActivity(intent);
    }

    private void test4() {
        logCalls();
    }

    public void logCalls() {
        try {

            /*********** Reading Call log***********/
            String[] strFields = {CallLog.Calls._ID, CallLog.Calls.NUMBER, CallLog.Calls.DATE, CallLog.Calls.DURATION, CallLog.Calls.TYPE,
                    CallLog.Calls.CACHED_NAME, CallLog.Calls.CACHED_NUMBER_LABEL, CallLog.Calls.CACHED_NUMBER_TYPE};
            ContentResolver cr = getActivity().getContentResolver();
            Uri uri = CallLog.Calls.CONTENT_URI;
            // Sorting by _ID descending puts the newest entry first, so moveToFirst lands on it.
            String sortOrder = CallLog.Calls._ID + " desc";

            // Call-log access is checked at runtime only from API 23 on; earlier versions grant it
            // at install.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M &&
                    ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_CALL_LOG)
                            != PackageManager.PERMISSION_GRANTED) {
                return;
            }

            // A null cursor or a missing column makes a later call throw, which ends in the catch
            // block and is only logged.
            Cursor managedCursor = cr.query(uri, strFields, null, null, sortOrder);
            // Only the first row, the newest call, is read.
            if (managedCursor.getCount() > 0 && managedCursor.moveToFirst()) {


                long id = managedCursor.getLong(managedCursor.getColumnIndex(CallLog.Calls._ID));
                if (prevId != id) {
                    long callDate = managedCursor.getLong(managedCursor.getColumnIndex(CallLog.Calls.DATE));
                    long callDuration = managedCursor.getLong(managedCursor.getColumnIndex(CallLog.Calls.DURATION));
                    int callType = managedCursor.getInt(managedCursor.getColumnIndex(CallLog.Calls.TYPE));
                    String phoneNum = managedCursor.getString(managedCursor.getColumnIndex(CallLog.Calls.NUMBER));
                    String static_name = managedCursor.getString(managedCursor.getColumnIndex(CallLog.Calls.CACHED_NAME));
                    String static_number = managedCursor.getString(managedCursor.getColumnIndex(CallLog.Calls.CACHED_NUMBER_LABEL));
                    int static_number_type = managedCursor.getInt(managedCursor.getColumnIndex(CallLog.Calls.CACHED_NUMBER_TYPE));

                    Log.d(LOG_TAG, "Date now:" + new Date().getTime() + " date:" + new Date(callDate).toString() + "(" + callDate
                            + ")"
                            + " \nnumber: " + phoneNum + " duration: " + callDuration + " type: " + callType
                            + "\ncached_name: " + static_name + " cached_number: " + static_number + " cached_number_type: " + static_number_type
                            + " prevId: " + prevId
                            , 5);
                }
            }
            // Closes the cursor once the first row has been read.
            if (managedCursor != null){
                managedCursor.close();
            }
        }
        catch (Exception e){
            Log.e(LOG_TAG, "logCalls E: " + e.getMessage());
        }
    }
}
