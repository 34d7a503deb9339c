/*
 * Builds and migrates the app's SQLite schema through SQLiteOpenHelper. onCreate makes the first
 * calls table and then runs every migration step in turn, so a fresh install ends with the same
 * tables as a fully upgraded one. onUpgrade starts at the old version and falls through the later
 * steps. The migration steps share the Context kept statically by the constructor, which
 * crTableVer2 needs in order to read resources that seed the crm and log tables.
 */
package com.fenvidex.phone2crm.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.fenvidex.phone2crm.GetJson;
import com.fenvidex.phone2crm.R;
import com.fenvidex.phone2crm.tools.Log;
import com.fenvidex.phone2crm.tools.Utils;

public class DB extends SQLiteOpenHelper {

    public static final int STS_START = 0;
    public static final int STS_ADDED_TO_CRM = 1;
    public static final int STS_SENDED_FILE_TO_DEST = 2;
    public static final int STS_AUTOMATIC_START = 3;
    public static final int STS_REPEAT_OPERATION_LATER = 11;
    public static final int STS_ERROR = 70;
    public static final int STS_FATAL_ERROR = 80;
    public static final int STS_FINISH = 99;

    /**
     * Static, so it is shared by every instance and replaced by each new constructor call; it must
     * be set before onCreate or onUpgrade runs, because crTableVer2 reads resources through it.
     */
    private static Context context;

    private static final String LOG_TAG = "DB";
    public static final String DATABASE_NAME = "CallTracker_DB_003.db";
    /**
     * Raising this needs a matching new case in onUpgrade and a call in onCreate, or fresh and
     * upgraded databases will differ.
     */
    private static final int DATABASE_VERSION = 8;

    //TYPE FILE
    public static final int TYPE_VOICE_NOTE = 1;
    public static final int TYPE_RECORD_CALL = 4;

    public DB(Context context) {
        // A null CursorFactory makes queries use the default cursors.
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        DB.context = context;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // SQLiteOpenHelper runs onCreate inside a transaction, so rethrowing as a RuntimeException
        // rolls back every table made so far instead of leaving a half-built database.
        try {
            // This is the oldest calls layout, with an integer crm_id; migrateToV7 below rebuilds
            // it with a text crm_id and extra status and res columns.
            db.execSQL("CREATE TABLE calls (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                    + "crm_id INTEGER NOT NULL,"
                    + "phone_id INTEGER NOT NULL,"
                    + "number TEXT,"
                    + "storageType TEXT,"
                    + "date_time INTEGER,"
                    + "duration FLOAT,"
                    + "type INTEGER,"
                    + "contact_name TEXT,"
                    + "crm_name TEXT);");
            // Order matters: crTableVer5 creates records before migrateToV7 replaces it, and
            // migrateToV7 copies from the calls table made just above.
            crTableVer2(db);
            crTableVer3(db);
            crTableVer4(db);
            crTableVer5(db);
            saveVoice(db);
            migrateToV7(db);
            migrateToV8(db);
        } catch (Exception e) {
            Log.e(LOG_TAG, "onCreate; E: " + e.getMessage());
            throw new RuntimeException(e);
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Log.d(LOG_TAG, String.format("--- onUpgrade database %d to %d ---", oldVersion, newVersion), 5);
        // each step falls through to apply all later migrations
        switch (oldVersion) {
            case 1:
                crTableVer2(db);
            case 2:
                crTableVer3(db);
            case 3:
                crTableVer4(db);
            case 4:
                crTableVer5(db);
            case 5:
                saveVoice(db);
            case 6:
                migrateToV7(db);
            case 7:
                migrateToV8(db);
                break;
            default:
                break;
        }
    }

    private void migrateToV7(SQLiteDatabase db) {
        // Dropping first discards any rows the version 5 records table held, so the new records
        // layout with dt, crm_result and i always starts empty.
        db.execSQL("DROP TABLE IF EXISTS records");
        //records (*)
        db.execSQL("CREATE TABLE IF NOT EXISTS records (_id INTEGER PRIMARY KEY AUTOINCREMENT"
                + ",history_id INTEGER NOT NULL"
                + ",type INTEGER default 0"
                + ",status INTEGER default 0"
                + ",path TEXT default ''"
                + ",dt TEXT NOT NULL DEFAULT (datetime('now','localtime'))"
                + ",destination TEXT default ''"
                + ",crm_result TEXT default ''"
                + ",i INTEGER default 0);");

        //journal
        db.execSQL("CREATE TABLE IF NOT EXISTS journal (id INTEGER PRIMARY KEY AUTOINCREMENT"
                + ",history_id INTEGER NOT NULL"
                + ",status INTEGER default 0"
                + ",note TEXT NOT NULL default ''"
                + ",dt TEXT NOT NULL DEFAULT (datetime('now','localtime'))"
                + ",crm_result TEXT default ''"
                + ",i INTEGER default 0);");

        //calls
        db.execSQL("drop table if exists calls1");
        // The table is rebuilt rather than altered so that crm_id can change type; stale copies
        // from an interrupted earlier run are dropped first.
        db.execSQL("CREATE TABLE IF NOT EXISTS calls1 (_id INTEGER PRIMARY KEY AUTOINCREMENT"
                + ",crm_id Text NOT NULL default ''"
                + ",phone_id INTEGER NOT NULL"
                + ",number TEXT"
                + ",storageType TEXT"
                + ",date_time INTEGER"
                + ",duration FLOAT"
                + ",type INTEGER"
                + ",contact_name TEXT"
                + ",crm_name TEXT"
                + ",status INTEGER NOT NULL default 0"
                + ",res Text NOT NULL default '')");
        // The new status and res columns are not listed, so every copied row gets their defaults
        // of 0 and an empty string; keeping _id preserves the existing row ids, and integer crm_id
        // values are stored as text under the new column's affinity.
        db.execSQL("insert into calls1 (_id,crm_id,phone_id,number,storageType,date_time,duration,type,contact_name,crm_name)"
                + " select _id,crm_id,phone_id,number,storageType,date_time,duration,type,contact_name,crm_name from calls");
        // The old table is renamed before the new one takes its name, because two tables cannot
        // both be called calls.
        db.execSQL("ALTER TABLE calls RENAME TO calls_old");
        db.execSQL("ALTER TABLE calls1 RENAME TO calls");
        db.execSQL("drop table if exists calls_old");
    }

    /**
     * Both tables are dropped before being created, so running this step again leaves details and
     * statyst empty rather than failing.
     */
    private void migrateToV8(SQLiteDatabase db) {
        db.execSQL("DROP TABLE IF EXISTS details");

        //journal of operation
        db.execSQL("CREATE TABLE IF NOT EXISTS details (id INTEGER PRIMARY KEY AUTOINCREMENT"
                + ",call_id INTEGER NOT NULL default -1"
                + ",crm INTEGER NOT NULL default -1"
                + ",acc TEXT default ''"
                + ",event TEXT default ''"
                + ",cod INTEGER NOT NULL default -1"
                + ",result INTEGER NOT NULL default -1"
                + ",dt TEXT NOT NULL DEFAULT (datetime('now','localtime'))"
                + ",descr TEXT default ''"
                + ",crm_result TEXT default ''"
                + ",i INTEGER default 0);");

        //statistic
        db.execSQL("DROP TABLE IF EXISTS statyst");
        db.execSQL("CREATE TABLE IF NOT EXISTS statyst (id INTEGER PRIMARY KEY AUTOINCREMENT"
                + ",event TEXT default ''"
                + ",cod INTEGER NOT NULL default -1"
                + ",dt_succ integer NOT NULL DEFAULT 0"
                + ",dt_err integer NOT NULL DEFAULT 0"//time that error happened
                + ",dt_first_err integer NOT NULL DEFAULT 0"//time that first error happened
                + ",attempt integer NOT NULL DEFAULT 0" //attempt number
                + ",descr TEXT default ''" // detailed error information
                + ",i INTEGER default 0);");
    }

    /**
     * Creates the log table only if it is missing, but always rebuilds crm and refills it, then
     * writes one seed row into log through DBManager.changeTableLog using texts loaded by Utils
     * from the resources GetJson selects.
     */
    public void crTableVer2(SQLiteDatabase db) {
        Log.d(LOG_TAG, "--- crTableVer2 ---", 3);
        //log
        db.execSQL("CREATE TABLE IF NOT EXISTS log (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + "log_set TEXT not null default '',"
                + "save_set TEXT not null default '',"
                + "logged integer not null default 0,"
                + "nameConn TEXT,"
                + "name TEXT not null default '',"
                + "tp TEXT not null default '',"
                + "itmp integer not null default 0,"
                + "ttmp TEXT default '');");
        //crm
        db.execSQL("drop TABLE if exists crm;");
        db.execSQL("CREATE TABLE crm (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + "log_set TEXT not null default '',"
                + "save_set TEXT not null default '',"
                + "logged integer not null default 0,"
                + "name  TEXT not null default '',"
                + "tp TEXT not null default '',"
                + "itmp integer not null default 0,"
                + "ttmp TEXT default '',"
                + "def_url TEXT default '', psw_url TEXT default '', show_login integer default 0,"
                + "custom_url integer default 0, mlt integer default 0, lead integer default 0);");
        // Each array entry is pasted as the literal value list for the nine columns named in the
        // insert, so it must hold nine comma-separated SQL values in that order; a malformed entry
        // makes execSQL throw and aborts the whole create or upgrade.
        String[] crm_set_array = context.getResources().getStringArray(R.array.crm_set_array);
        for (int i = 0; i < crm_set_array.length; i++) {
            db.execSQL(String.format("insert into crm (_id,name,def_url,tp,psw_url,show_login,custom_url,mlt,lead) values (%s);"
                    , crm_set_array[i]));
        }
        String log_set = Utils.getDataFromRawResource(context, GetJson.getLogSet(context));
        String save_set = Utils.getDataFromRawResource(context, GetJson.getSaveSet(context));
        DBManager.changeTableLog(db, -1, log_set, save_set,
                context.getString(R.string.intro_crm_name), GetJson.getCrmName(context, ""), "",
                0, 0, "", true);
    }

    /**
     * Adds the rules table, with non-null defaults on every column except _id.
     */
    public void crTableVer3(SQLiteDatabase db) {
        Log.d(LOG_TAG, "--- crTableVer3 ---", 5);
        //Rules
        db.execSQL("CREATE TABLE IF NOT EXISTS rules (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + "number TEXT not null default '',"
                + "optimize_numb TEXT not null default '',"
                + "name TEXT not null default '',"
                + "unknown int not null default 0,"
                + "rule_id integer not null default 0" + ");");
    }

    /**
     * Adds the contacts table; crm_id is text here, unlike the integer it starts as in the first
     * calls layout.
     */
    public void crTableVer4(SQLiteDatabase db) {
        Log.d(LOG_TAG, "--- crTableVer4 ---", 5);
        db.execSQL("CREATE TABLE IF NOT EXISTS contacts (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + "phone TEXT not null default '',"
                + "crm_id TEXT not null default '',"
                + "name TEXT not null default '',"
                + "type INTEGER default 0,"
                + "account_id INTEGER default 0" + ");");
    }

    /**
     * Creates the first records layout, which migrateToV7 later drops and replaces with one that
     * adds dt, crm_result and i.
     */
    public void crTableVer5(SQLiteDatabase db) {
        Log.d(LOG_TAG, "--- crTableVer5 ---", 5);
        db.execSQL("CREATE TABLE IF NOT EXISTS records (_id INTEGER PRIMARY KEY AUTOINCREMENT"
                + ",history_id INTEGER NOT NULL"
                + ",type INTEGER default 0"
                + ",status INTEGER default 0"
                + ",path TEXT default ''"
                + ",destination TEXT default '');");
    }

    /**
     * Adds the voices table, which links a file path to a history_id; nothing in this class
     * changes it after creation.
     */
    public void saveVoice(SQLiteDatabase db) {
        Log.d(LOG_TAG, "--- saveVoice ---", 5);
        db.execSQL("CREATE TABLE IF NOT EXISTS voices"
                + "(_id INTEGER PRIMARY KEY AUTOINCREMENT"
                + ",history_id INTEGER NOT NULL"
                + ",path TEXT default ''"
                + ");");
    }

}
