/*
 * Serves in-memory SQLite tables as the content provider behind the call log, SMS and contacts
 * authorities in Robolectric tests. install registers one provider instance for all three
 * authorities. addCall and addSms then write rows through the application's ContentResolver, so
 * each insert reaches this provider and lands in the calls or sms table chosen from the URI's
 * authority. Queries that carry a limit in a Bundle become an ordered, limited SQL query, plain
 * queries go straight to SQLite, and contacts queries always come back empty. The database exists
 * only after onCreate, so install must run before any helper or query.
 */
package com.fenvidex.phone2crm;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.provider.CallLog;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * The phone's call log (content://call_log/calls), SMS store (content://sms) and an empty address
 * book for tests: the host has none of them, so this provider keeps the rows in SQLite and answers
 * the queries the pages make.
 */
public class PhoneLogProvider extends ContentProvider {
    /**
     * Anonymous in-memory database created in onCreate; its rows live only as long as this
     * provider instance.
     */
    private SQLiteDatabase db;

    /** Registers the provider for both authorities. */
    public static void install() {
        android.content.pm.ProviderInfo info = new android.content.pm.ProviderInfo();
        // The authority field takes several authorities separated by semicolons, so this one
        // registration answers the call log, sms and contacts authorities.
        info.authority = CallLog.AUTHORITY + ";sms;" + android.provider.ContactsContract.AUTHORITY;
        Robolectric.buildContentProvider(PhoneLogProvider.class).create(info);
    }

    /**
     * Goes through the resolver rather than the database so the row arrives exactly as an app
     * insert would; _id is the primary key, so repeating an id adds no second row.
     */
    public static void addCall(long id, String number, long date, long duration, int type) {
        ContentValues v = new ContentValues();
        v.put(CallLog.Calls._ID, id);
        v.put(CallLog.Calls.NUMBER, number);
        v.put(CallLog.Calls.DATE, date);
        v.put(CallLog.Calls.DURATION, duration);
        v.put(CallLog.Calls.TYPE, type);
        RuntimeEnvironment.getApplication().getContentResolver().insert(CallLog.Calls.CONTENT_URI, v);
    }

    /**
     * Same path as addCall; the sms authority of the Uri is what routes the row to the sms table.
     */
    public static void addSms(long id, String address, String body, long date, int type) {
        ContentValues v = new ContentValues();
        v.put("_id", id);
        v.put("address", address);
        v.put("body", body);
        v.put("date", date);
        v.put("type", type);
        RuntimeEnvironment.getApplication().getContentResolver().insert(Uri.parse("content://sms/"), v);
    }

    private static String table(Uri uri) {
        return "sms".equals(uri.getAuthority()) ? "sms" : "calls";
    }

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        // The calls columns cover those addCall writes plus name, numberlabel and numbertype,
        // which stay null or 0 unless a caller writes them.
        db.execSQL("create table calls (_id integer primary key, number text, date integer, duration integer,"
                + " type integer, name text, numberlabel text, numbertype integer default 0)");
        db.execSQL("create table sms (_id integer primary key, address text, person integer, body text,"
                + " date integer, type integer)");
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, Bundle queryArgs, CancellationSignal signal) {
        // Without a limit, the base ContentProvider unpacks the Bundle and ends in the
        // five-argument query below.
        if (queryArgs == null || !queryArgs.containsKey(ContentResolver.QUERY_ARG_LIMIT))
            return super.query(uri, projection, queryArgs, signal);
        String[] columns = queryArgs.getStringArray(ContentResolver.QUERY_ARG_SORT_COLUMNS);
        // Only the first sort column is used, and _id is the default; for example sort columns
        // {date} with the descending direction give the order clause "date desc". Selection
        // arguments in the Bundle are not applied on this path.
        String order = (columns == null ? "_id" : columns[0])
                + (queryArgs.getInt(ContentResolver.QUERY_ARG_SORT_DIRECTION) == ContentResolver.QUERY_SORT_DIRECTION_DESCENDING ? " desc" : "");
        // The limit is passed to SQLite as text, so a limit of 5 becomes LIMIT 5 after the order
        // clause.
        return db.query(table(uri), projection, null, null, null, null, order,
                String.valueOf(queryArgs.getInt(ContentResolver.QUERY_ARG_LIMIT)));
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
        if (android.provider.ContactsContract.AUTHORITY.equals(uri.getAuthority()))
            return new android.database.MatrixCursor(projection == null ? new String[]{"_id"} : projection);
        return db.query(table(uri), projection, selection, args, null, null, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return Uri.withAppendedPath(uri, String.valueOf(db.insert(table(uri), null, values)));
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        return db.delete(table(uri), selection, args);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        return db.update(table(uri), values, selection, args);
    }
}
