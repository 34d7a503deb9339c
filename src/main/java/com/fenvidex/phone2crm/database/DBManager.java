/*
 * Wraps the app's SQLite database: a singleton shares one writable connection and counts its opens
 * and closes, and static helpers read and write the rules, contacts, log, calls, records and
 * details tables. initializeInstance must run before getInstance, and each openDatabase call needs
 * a matching closeDatabase. Helpers that take an SQLiteDatabase use the one passed in, or open and
 * close their own through the counter when given null, so they nest inside a caller's open
 * connection. changeStatusCall reads details through getDetailsByCall and writes a summary status
 * back into calls. Failures are logged and become null, false, -1 or -10 instead of propagating.
 */
package com.fenvidex.phone2crm.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;

import com.fenvidex.phone2crm.CrmData;
import com.fenvidex.phone2crm.structure.ContactInfo;
import com.fenvidex.phone2crm.tools.Log;
import com.fenvidex.phone2crm.tools.Utils;

import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public class DBManager {

    public static final String KEY_COD = "cod";
    public static final String KEY_RESULT = "result";
    public static final String KEY_EVENT = "event";
    public static final String KEY_DATE = "dt";
    public static final String KEY_CRM_RESULT = "crm_res";
    /**
     * Values stored in calls.status. changeStatusCall only picks rows whose status is above 0 and
     * rewrites them to 0, -2 or -10, all at or below 0, so a call it has settled is not selected
     * again.
     */
    public static final int CALL_STATUS_DEFAULT = 1;
	public static final int CALL_STATUS_SUCCESS = 0;
    public static final int CALL_STATUS_SUCCESS_WARNING = -2;
    public static final int CALL_STATUS_BEGIN = 10;
    public static final int CALL_STATUS_FATAL_ERROR = -10;
    private static final String TAG = "DBManager";
    private static final String TABLE_RULES = "rules";
    private static final String TABLE_CONTACTS = "contacts";
	private static final String TABLE_LOG = "log";
    private static DBManager instance;
    /**
     * Static, and set only by the first initializeInstance call; the shared connection comes from
     * this helper.
     */
    private static SQLiteOpenHelper mDatabaseHelper;
    private SQLiteDatabase mDatabase;

    /**
     * Number of openDatabase calls not yet matched by closeDatabase. The shared connection is
     * closed only when this returns to 0, so a nested open does not close a connection its caller
     * still holds.
     */
    private int mOpenCounter;

    /**
     * Later calls do nothing, so the helper passed first is kept even if a different one is passed
     * afterwards.
     */
    public static synchronized void initializeInstance(SQLiteOpenHelper helper) {
        if (instance == null) {
            instance = new DBManager();
            mDatabaseHelper = helper;
        }
    }

    public static synchronized DBManager getInstance() {

        if (instance == null) {
            throw new IllegalStateException(TAG +
                    " is not initialized, call initializeInstance(..) method first.");
        }

        return instance;
    }

    /**
     * Pairing example: two opens raise the counter to 2, and the first close drops it to 1 with
     * the database still open. Only the second close drops it to 0 and closes the connection.
     */
    public synchronized SQLiteDatabase openDatabase() {
        mOpenCounter++;
        // After a close, the closed object is still held in mDatabase, so the counter returning to
        // 1 is what triggers getting a fresh writable database. The null check covers the first
        // open ever.
        if (mOpenCounter == 1 || mDatabase == null) {

            // Opening new database

            mDatabase = mDatabaseHelper.getWritableDatabase();

        }
        return mDatabase;
    }

    public synchronized void closeDatabase() {
        mOpenCounter--;
        // The reference is kept after closing; the next openDatabase replaces it because the
        // counter is then 1 again.
        if (mOpenCounter == 0) {
            // Closing database
            if (mDatabase != null)
                mDatabase.close();
        }
    }

    /**
     * Runs a statement that returns no rows. The request is logged before the empty check, so an
     * empty request can still be logged. SQL errors are logged and swallowed, so callers cannot
     * tell success from failure.
     */
    public static void executeReq(SQLiteDatabase db, String req, boolean logAll) {

        if (logAll)
            Log.d(TAG, "executeReq req: " + req);

        if (TextUtils.isEmpty(req))
            return;

        boolean newOpened = false;
        if (db == null) {
            db = getInstance().openDatabase();
            newOpened = true;
        }

        try {
            db.execSQL(req);
        } catch (Exception e) {
            Log.e(TAG, "executeReq E: " + e.getMessage());
        }

        if (newOpened)
            getInstance().closeDatabase();
    }

    /**
     * Returns the first row's first countCol columns as strings. It returns null for an empty
     * request, an empty result or a failed query. countCol must not exceed the number of selected
     * columns. existsInCallsTable and existsInRecords rely on the null result to mean that no row
     * exists.
     */
    public static String[] getSingleRow(SQLiteDatabase db, final String req, final int countCol) {

        if (TextUtils.isEmpty(req))
            return null;

        boolean newOpened = false;
        if (db == null) {
            db = getInstance().openDatabase();
            newOpened = true;
        }

        String[] res = null;

        try {
            Cursor cursor = db.rawQuery(req, null);

            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    res = new String[countCol];
                    for (int i = 0; i < countCol; i++)
                        res[i] = cursor.getString(i);
                }
                cursor.close();
            }

        } catch (Exception e) {
            Log.e(TAG, "getSingleRow E : " + e.getMessage());
        }

        if (newOpened)
            getInstance().closeDatabase();

        return res;
    }

    /**
     * Always uses its own open and close, and the finally block rebalances the counter even when
     * the delete fails.
     */
    public static void deleteFtomTableLog(final int id) {

        Log.d(TAG, "deleteFtomTableLog; id = " + id, 5);

        SQLiteDatabase db = getInstance().openDatabase();

        try {
            db.execSQL("delete from " + TABLE_LOG + " where _id=" + id);
        } catch (Exception e) {
            Log.e(TAG, "deleteFtomTableLog;E " + e.getMessage());

        } finally {
            getInstance().closeDatabase();
        }
    }

    public static void deleteFtomTableRules(final long id) {

        Log.d(TAG, "deleteFtomTableRules; id = " + id, 5);

        SQLiteDatabase db = getInstance().openDatabase();

        try {
            db.execSQL("delete from " + TABLE_RULES + " where _id=" + id);
        } catch (Exception e) {
            Log.e(TAG, "deleteFtomTableRules;E " + e.getMessage());

        } finally {
            getInstance().closeDatabase();
        }
    }

    /**
     * Renders a query result as text. The header lists each column name followed by ";", and each
     * row follows on its own line with every value followed by "; ". For columns a and b and one
     * row (1, x), the result is "a;b;\n1; x; \n". With no rows it returns an empty string, and
     * null when an exception occurs.
     */
    public static String testDB(final String req) {

        try {

            SQLiteDatabase db = getInstance().openDatabase();

            if (db == null)
                return null;

            StringBuilder sb = new StringBuilder();
            Cursor cursor = db.rawQuery(req, null);

            if (cursor != null) {
                if (cursor.moveToFirst()) {

                    String tmp = "";

                    final String[] columnNames = cursor.getColumnNames();

                    for (String columnName : columnNames) {
                        tmp = tmp.concat(columnName + ";");
                    }

                    sb.append(tmp + "\n");

                    do {
                        tmp = "";

                        for (int i = 0; i < cursor.getColumnCount(); i++) {
                            tmp = tmp.concat(cursor.getString(i) + "; ");

                        }

                        sb.append(tmp + "\n");

                    } while (cursor.moveToNext());

                }
                cursor.close();
            } else
                Log.d(TAG, "testDB Cursor is null");

            getInstance().closeDatabase();

            return sb.toString();

        } catch (Exception e) {
            Log.e(TAG, "testDB E: " + e.getMessage());
            return null;
        }

    }

    /**
     * Adds a records row: history_id from idd, type from action, path, and destination from descr.
     * The values are bound as arguments rather than pasted into the SQL.
     */
    public void insertIntoRecords(String descr, String idd, String path, final int action) {

        SQLiteDatabase db = null;

        try {

            // Each apostrophe in path becomes the literal text %20xyz. The (?s) flag has no effect
            // here because the pattern contains no dot.
            if (!TextUtils.isEmpty(path)) {
                path = path.replaceAll("(?s)'", "%20xyz");
            }

            if (TextUtils.isEmpty(descr))
                descr = "";

            // An empty history id is stored as "-1".
            if (TextUtils.isEmpty(idd))
                idd = "-1";

            if (TextUtils.isEmpty(path))
                path = "";

            // Opened inside the try, so the finally block closes only when db was actually
            // assigned.
            db = getInstance().openDatabase();

            String event = descr;

            // event is stored with \u2019 in place of '
            if (!TextUtils.isEmpty(event) && event.contains("'")) {
                Log.hd(TAG, "event link has ' : " + event);
                event = event.replaceAll("'", "\u2019");
                Log.hd(TAG, "event descr has ' after: " + event);
            }

            final String req = "insert into records (history_id,type,path,destination) values (?, ?, ?, ?);";
            Log.d(TAG, "insertIntoRecords req: " + req + " [" + idd + ", " + action + ", " + path + ", " + event + "]");
            db.execSQL(req, new Object[] {idd, action, path, event});

        } catch (Exception e) {
            Log.e(TAG, "insertIntoRecords E: " + e.getMessage());
        } finally {
            if (db != null)
                getInstance().closeDatabase();
        }
    }

    /**
     * Instance method using this object's own counter. It returns true only when the insert
     * produced a row id, since insert gives -1 on failure. The passed ContactInfo is changed: a
     * message has its duration set to -1.
     */
    public boolean addCallToLocalDB(ContactInfo info)
    {
        long rc = -1;
        SQLiteDatabase db = null;
        ContentValues values = new ContentValues();

        try {

            // The call starts with CrmData's begin status. changeStatusCall reconsiders it only
            // while that value is above 0.
            int beginStatus = CrmData.getBeginStatusCall();

            db = openDatabase();

            if (db == null)
                return false;

            values.clear();

            values.put("crm_id", info.crmId); // crm id
            values.put("phone_id", info.callHistoryId); // id in phone
            values.put("contact_name", info.callHistoryName);
            values.put("number", info.number);

            // This storageType value ("call" or "message") is what existsInCallsTable filters on.
            String storageType = "call";
            if (info.isMessage) {
                storageType = "message";
                info.duration = -1;
            }

            values.put("storageType", storageType);
            values.put("date_time", info.timeStamp);
            values.put("duration", info.duration);
            values.put("type", info.directionType); // incoming, outcoming. missed call
            values.put("crm_name", info.name);
            values.put("status", beginStatus);

            rc = db.insert("calls", null, values);

            Log.d(TAG, "addCallToLocalDB new _id: " + rc);

        } catch (Exception e) {
            Log.e(TAG, "addCallToLocalDB E: " + e.getMessage());
        }

        if (db != null)
            closeDatabase();

        return rc != -1;

    }

    /**
     * Turns each details row for the given call id, ordered by cod, into a JSON object keyed cod,
     * result, event, crm_res and dt. The crm_result column is stored under the key crm_res. A row
     * that fails conversion is skipped and the rest are kept. The method returns null instead of
     * an empty array when no row is collected.
     */
    public static JSONArray getDetailsByCall(final long calIdTable){

        SQLiteDatabase db = getInstance().openDatabase();


            JSONArray res = new JSONArray();

            String req = String.format("select event,cod,result,dt,crm_result from details where call_id=%d order by cod", calIdTable);

            try {

                Cursor cursor = db.rawQuery(req, null);

                if (cursor != null) {
                    if (cursor.moveToFirst()) {

                        do {
                            JSONObject obj1 = new JSONObject();

                            try {
                                obj1.put(KEY_COD, cursor.getInt(cursor.getColumnIndex(KEY_COD)));
                                obj1.put(KEY_RESULT,  cursor.getInt(cursor.getColumnIndex(KEY_RESULT)));
                                obj1.put(KEY_EVENT, cursor.getString(cursor.getColumnIndex(KEY_EVENT)));
                                obj1.put(KEY_CRM_RESULT, cursor.getString(cursor.getColumnIndex("crm_result")));
                                obj1.put(KEY_DATE, cursor.getString(cursor.getColumnIndex(KEY_DATE)));

                                res.put(res.length(), obj1);

                            } catch(Exception e1) {
                                Log.e(TAG, "getDetailsByCall E1: " + e1.getMessage());
                            }

                        } while (cursor.moveToNext());

                    }
                    cursor.close();
                } else
                    Log.d(TAG, "getDetailsByCall Cursor=null");


            } catch (Exception e1) {
                Log.e(TAG, "getDetailsByCall E: " + e1.getMessage());
            } finally {
                if (db!=null) getInstance().closeDatabase();
            }

            // An empty result becomes null, which changeStatusCall treats as "no details".
            return res.length() == 0 ? null : res;
    }

    /**
     * Settles the status of pending calls from their details results. Any -1 together with any 1
     * gives SUCCESS_WARNING (-2), and any -1 without a 1 gives FATAL_ERROR (-10). Otherwise,
     * including when there are no details at all, the status is SUCCESS (0). For example, results
     * [1, -1] give -2, [-1] gives -10 and [1, 0] give 0. It returns true when at least one row got
     * through its update step without an exception.
     */
    public static boolean changeStatusCall(){

        SQLiteDatabase db = getInstance().openDatabase();

        try {

            boolean rc = false;

            // читаем все звонки со статусом больше 0,
            // которых нет в таблице загруженных разговоров
            String req = "select c.phone_id from calls c where status>0 and not exists (select * from records where history_id=c.phone_id)";

            Cursor cursor = db.rawQuery(req, null);

            if (cursor == null) {

                Log.d(TAG, "changeStatusCall Cursor=null");
                return false;
            }

            if (cursor.moveToFirst()) {

                do {

                    try {

                        // Column 0 is phone_id, so details are looked up and the update is keyed
                        // by the phone's call id, not by calls._id.
                        final long calIdTable = cursor.getLong(0);

                        int status = CALL_STATUS_SUCCESS;

                        // statistic for all rows, by one call
                        boolean successStat = false;
                        boolean errorStat = false;

                        // getDetailsByCall opens through the counter as well. The nested close
                        // only lowers the count, so this method's connection and cursor stay
                        // usable.
                        JSONArray ja = getDetailsByCall(calIdTable);

                        // With no details, status stays at SUCCESS and the call is still written
                        // as settled.
                        if (ja == null || ja.length() <=0) {
                            Log.he(TAG, "changeStatusCall ja=null");
                        } else {

                            for (int i = 0; i < ja.length(); i++){

                                final JSONObject jo = ja.getJSONObject(i);

                                final int result = jo.getInt(KEY_RESULT);

                                if (1 == result)
                                    successStat = true;

                                if (-1 == result)
                                    errorStat = true;

                            }

                            if (errorStat)
                                status = successStat ? CALL_STATUS_SUCCESS_WARNING : CALL_STATUS_FATAL_ERROR;
                            else
                                status = CALL_STATUS_SUCCESS;
                        }

                        final String req2 = String.format("update calls set status=%d where phone_id=%d",
                                status, calIdTable);

                        // Passing db makes executeReq reuse this connection. An SQL error in the
                        // update is logged inside executeReq and not thrown, so rc still becomes
                        // true.
                        executeReq(db, req2, true);

                        rc = true;

                    } catch(Exception e1) {
                        Log.e(TAG, "changeStatusCall E1: " + e1.getMessage());
                    }

                } while (cursor.moveToNext());

            }

            cursor.close();

            return rc;

        } catch (Exception e) {
            Log.e(TAG, "changeStatusCall E: " + e.getMessage());
            return false;
        } finally {
            if (db != null)
                getInstance().closeDatabase();
        }

    }

    /**
     * Writes all eight log columns either as a new row or into the row with the given _id. An
     * insert returns the new row id (-1 on failure), and an update returns the number of rows
     * changed (0 when id is absent). Any exception returns -1.
     */
    public static long changeTableLog(SQLiteDatabase db, int id, String logSet, String saveSet,
                                     String name, String tp, String nameConn, int logged, int itmp, String ttmp, boolean insert) {

        Log.d(TAG, "changeTableLog insert: " + insert);

        boolean newOpened = false;
        if (db == null) {
            db = getInstance().openDatabase();
            newOpened = true;
        }

        ContentValues values = new ContentValues();

        long rc;

        try {
            values.put("nameConn", nameConn);
            values.put("log_set", logSet);
            values.put("save_set", saveSet);
            values.put("name", name);
            values.put("tp", tp);
            values.put("itmp", itmp);
            values.put("ttmp", ttmp);
            values.put("logged", logged);

            if (insert)
                rc = db.insert(TABLE_LOG, null, values);
            else
                rc = db.update(TABLE_LOG, values,
                                                        "_id = " + id,
                                                        null);

            Log.d(TAG, "changeTableLog res: " + rc);

        } catch (Exception e) {
            Log.e(TAG, "changeTableLog E: " + e.getMessage());
            return -1;
        } finally {
            if (newOpened)
                getInstance().closeDatabase();
        }

        return rc;

    }

    /**
     * Inserts or updates a rules row. An insert turns into an update of the existing row when the
     * normalized number is already present, so the same number does not get a second row. The
     * return value follows changeTableLog: a row id or an affected-row count, and -1 on exception.
     */
    public static long changeTableRules(SQLiteDatabase db, int id, String ph, String name, String opt_ph, int unknown, int rule_id, boolean insert) {

        Log.d(TAG, "changeTableRules; insert = " + insert, 5);

        boolean newOpened = false;
        if (db == null) {
            db = getInstance().openDatabase();
            newOpened = true;
        }

        // Without an explicit optimized number, it is ph with every non-digit removed; for example
        // "+1 (555) 010-20" becomes "15550102" followed by "0".
        if (TextUtils.isEmpty(opt_ph))
            opt_ph = ph.replaceAll("[^\\d]","");

        if (insert && !TextUtils.isEmpty(opt_ph)) {
            // An empty name keeps the lookup from renaming the row, and ret_id false makes it
            // return _id. A result of -10 means no match.
            int id_tmp = getInfoFromRulesForNumber(db, opt_ph, "", false);
            if (id_tmp != -10) { // such a phone number is in the table
                insert = false;
                id = id_tmp;
            }
        }

        // Only a real insert defaults the name to the raw number.
        if (TextUtils.isEmpty(name) && insert)
            name = ph;

        ContentValues values = new ContentValues();

        long rc;

        try {

            // On an update, an empty ph or name leaves that column unchanged. rule_id and unknown
            // are written every time.
            if (insert || !TextUtils.isEmpty(ph))
                values.put("number", ph);

            if (insert || !TextUtils.isEmpty(name))
                values.put("name", name);

            values.put("rule_id", rule_id);

            if (!TextUtils.isEmpty(opt_ph))
                values.put("optimize_numb", opt_ph);

            values.put("unknown", unknown);

            if (insert)
                rc = db.insert(TABLE_RULES, null, values);
            else
                rc = db.update(TABLE_RULES, values,
                        "_id = " + id,
                        null);

            Log.d(TAG, "changeTableRules;res = " + rc, 5);

        } catch (Exception e) {
            Log.e(TAG, "changeTableRules; E: " + e.getMessage());
            return -1;
        } finally {
            if (newOpened)
                getInstance().closeDatabase();
        }

        return rc;

    }

    /**
     * Changes only rule_id of the given row. It returns the number of rows changed, so 0 means no
     * such id, and -1 on an exception.
     */
    public static long changeRule(SQLiteDatabase db, int id, int rule) {

        Log.d(TAG, "changeRule; ", 5);

        boolean newOpened = false;
        if (db == null) {
            db = getInstance().openDatabase();
            newOpened = true;
        }

        ContentValues values = new ContentValues();

        long rc;

        try {

            values.put("rule_id", rule);

            rc = db.update(TABLE_RULES, values,
                    "_id = " + id,
                    null);

            Log.d(TAG, "changeRule;res = " + rc, 5);

        } catch (Exception e) {
            Log.e(TAG, "changeRule; E: " + e.getMessage());
            return -1;
        } finally {
            if (newOpened)
                getInstance().closeDatabase();
        }

        return rc;

    }

    /**
     * True when some calls row has this phone_id and storageType. subType is quoted through
     * sqlEscapeString before being placed in the query. A query error also yields false, because
     * getSingleRow returns null.
     */
    public static boolean existsInCallsTable(final long calIdTable, final String subType){

        String[] res = null;

        try {
            res = getSingleRow(null, String.format(
                    "select _id from calls where phone_id=%d and storageType=%s", calIdTable,
                    DatabaseUtils.sqlEscapeString(subType)), 1);
        } catch (Exception e) {
            Log.e(TAG, "existsInCallsTable: " + e.getMessage());
            return false;
        }

        if (res != null)
            return true;
        else
            return false;

    }

    /**
     * True when records already holds a row for this phone call id; query errors count as not
     * found.
     */
    public static boolean existsInRecords(final long calIdTable){

        String[] res = null;

        try {
            res = getSingleRow(null, String.format("select status from records where history_id=%d", calIdTable), 1);
        } catch (Exception e) {
            Log.e(TAG, "existsFromLocalDB: " + e.getMessage());
            return false;
        }

        if (res != null)
            return true;
        else
            return false;

    }

    /**
     * Looks up the rules row whose optimize_numb equals the normalized number. It returns that
     * row's _id, or its rule_id when ret_id is true. It returns -10 when ph is empty, nothing
     * matches, or anything fails, including a non-numeric value.
     */
    public static int getInfoFromRulesForNumber(SQLiteDatabase db, final String ph, final String name, final boolean ret_id) {

        Log.d(TAG, "getInfoFromRulesForNumber number = " + ph, 5);

        if (TextUtils.isEmpty(ph))
            return -10;

        boolean newOpened = false;
        if (db == null) {
            db = getInstance().openDatabase();
            newOpened = true;
        }

        try {

            String req = "select _id,rule_id,name from " + TABLE_RULES + " where optimize_numb = " + DatabaseUtils.sqlEscapeString(Utils.normalizePhoneNumber(ph));
            Log.hd(TAG, "getInfoFromRulesForNumber req: " + req);
            String[] row = getSingleRow(db, req, 3);

            if (row == null) {
                // On a miss, the whole rules table is dumped to the debug log through testDB,
                // which opens and closes through the counter on its own.
                Log.hd(TAG, "getInfoFromRulesForNumber res = UNKNOWN_RULES: " + DBManager.testDB("select * from " + TABLE_RULES + ";"));
                return -10;
            }

            // The name is compared trimmed and case-insensitively. A stored "ann" against "  Ann "
            // is left alone, while "Bob" renames the row and sets unknown=1. A failed rename is
            // logged and the lookup result is still returned.
            if (!TextUtils.isEmpty(name) && !name.trim().equalsIgnoreCase(row[2]))
                try {
                    db.execSQL("update " + TABLE_RULES + " set name=?,unknown=1 where _id=?",
                            new Object[] {name.trim(), row[0]}); // update name + unknown=1 !
                } catch (Exception e) {
                    Log.e(TAG, "getInfoFromRulesForNumber EX: " + e.getMessage());
                }

            Log.d(TAG, "getInfoFromRulesForNumber res: " + row[ret_id ? 1 : 0], 5);

            return Integer.parseInt(row[ret_id ? 1 : 0]);

        } catch (Exception e) {
            Log.e(TAG, "getInfoFromRulesForNumber; res = UNKNOWN_RULES E: " + e.getMessage());
            return -10;
        } finally {
            if (newOpened)
                getInstance().closeDatabase();
        }

    }

    /**
     * Inserts one contacts row with the normalized phone, crm id and type. It returns true only
     * for a positive row id. Empty inputs return false before any connection is opened.
     */
    public static boolean addRowTableContacts(SQLiteDatabase db, String ph, String crmId, int type) {

        Log.d(TAG, "addRowTableContacts insert ph: " + ph, 5);

        if (TextUtils.isEmpty(ph) || TextUtils.isEmpty(crmId))
            return false;

        ph = Utils.normalizePhoneNumber(ph);

        boolean newOpened = false;
        if (db == null) {
            db = getInstance().openDatabase();
            newOpened = true;
        }

        ContentValues values = new ContentValues();

        long rc;

        try {

            // Normalization may leave an empty string, so the phone is checked again. Returning
            // inside the try still runs the finally block, which closes the connection opened
            // above.
            if (TextUtils.isEmpty(ph))
                return false;

            values.put("phone", ph);

            if (TextUtils.isEmpty(crmId))
                return false;

            values.put("crm_id", crmId);
            values.put("type", type);

            rc = db.insert(TABLE_CONTACTS, null, values);

            Log.d(TAG, "addRowTableContacts;res = " + rc, 5);

        } catch (Exception e) {
            Log.e(TAG, "addRowTableContacts E: " + e.getMessage());
            return false;
        } finally {
            if (newOpened)
                getInstance().closeDatabase();
        }

        return rc > 0;

    }

    /**
     * Finds contacts whose normalized phone contains the normalized ph anywhere, through LIKE with
     * % on both sides. Each match becomes an object with Phone, Id and Type. When nothing matches,
     * an empty array is returned, because the JSON text of an empty array is "[]" and not empty;
     * null comes only from an empty ph or an exception.
     */
    public static JSONArray searchRowTableContacts(SQLiteDatabase dba, String ph) {

        Log.d(TAG, "searchRowTableContacts search ph: " + ph, 5);

        if (TextUtils.isEmpty(ph))
            return null;

        JSONArray res = new JSONArray();

        boolean newOpened = false;
        if (dba == null) {
            dba = getInstance().openDatabase();
            newOpened = true;
        }

        ph = Utils.normalizePhoneNumber(ph);

        try {

            Cursor cursor = dba.query(TABLE_CONTACTS, new String[] {"phone", "crm_id", "type"},
                    "phone LIKE ?",
                    new String[] {"%" + ph + "%"}, null, null, null);

            // Keeps only the first row seen per crm_id. Rows with crm ids A, A and B produce two
            // objects, for A and for B.
            Set<String> crmIds = new HashSet<>();

            crmIds.clear();

            if (cursor.moveToFirst()) {
                do {
                    if (!crmIds.contains(cursor.getString(1))) {
                        JSONObject obj = new JSONObject();
                        obj.put("Phone", cursor.getString(0));
                        obj.put("Id", "" + cursor.getString(1));
                        obj.put("Type", cursor.getInt(2));
                        res.put(res.length(), obj);
                        crmIds.add(cursor.getString(1));
                    }
                } while (cursor.moveToNext());
            }

            cursor.close();

            Log.d(TAG, "searchRowTableContacts; res: " + res.toString(), 5);

        } catch (Exception e) {
            Log.e(TAG, "searchRowTableContacts E: " + e.getMessage());
            return null;
        } finally {
            if (newOpened)
                getInstance().closeDatabase();
        }

        return res.toString().isEmpty() ? null : res;

    }

}
