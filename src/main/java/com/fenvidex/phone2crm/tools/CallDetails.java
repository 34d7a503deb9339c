/*
 * Appends one journal row per CRM event of a call to table details. It tags the row with the CRM
 * position and the account type from Prefs, and numbers the events of each call in order.
 * getCodeName turns an event code into its string resource for display.
 */
package com.fenvidex.phone2crm.tools;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.fenvidex.phone2crm.database.DBManager;

/**
 * The journal of what happened to a call in the CRM: one row of table details per event
 * ("cr_contact", "cr_call", "cr_task", ...), result 1 for done or -1 for failed.
 */
public class CallDetails {
    private static final String TAG = "CallDetails";

    public static void event(long callHistoryId, String event, int result, String descr, String crmRes) {
        // Each open is matched by the closeDatabase in finally, so a failed insert still releases
        // the database.
        SQLiteDatabase db = DBManager.getInstance().openDatabase();
        try {
            // cod is the number of rows already logged for this call, so events are numbered 0, 1,
            // 2 in order. A call with two earlier events gets cod 2; an unreadable count gives 0.
            String[] count = DBManager.getSingleRow(db, "select count(*) from details where call_id=" + callHistoryId, 1);
            ContentValues values = new ContentValues();
            values.put("call_id", callHistoryId);
            values.put("crm", Prefs.getPrefsPtr().getPrefsIntByKey("crm_position"));
            values.put("acc", Prefs.getPrefsPtr().getPrefsByKey("TypeCRM"));
            values.put("event", event);
            values.put("cod", count == null ? 0 : Integer.parseInt(count[0]));
            values.put("result", result);
            values.put("descr", descr);
            values.put("crm_result", crmRes);
            db.insert("details", null, values);
        } catch (Exception e) {
            Log.e(TAG, "event E: " + e.getMessage());
        } finally {
            DBManager.getInstance().closeDatabase();
        }
    }

    /** The event's name for the user (string event_<code>), or "" for an event that has none. */
    public static String getCodeName(Context context, String event) {
        // getIdentifier returns 0 when no resource exists; for example, event "cr_call" looks up
        // event_cr_call.
        int id = context.getResources().getIdentifier("event_" + event, "string", context.getPackageName());
        return id == 0 ? "" : context.getString(id);
    }
}
