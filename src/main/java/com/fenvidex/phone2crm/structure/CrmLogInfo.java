/*
 * Loads one row of the SQLite table log into public fields and edits the JSON settings that row
 * holds. The log_set string holds an accounts array. The active account is picked from
 * active_account or, for the dynamics and hubspot CRMs, from preferences, and its named credential
 * objects (url, login, password and so on) are read and rewritten through getJSON,
 * getCredentialJSON and setActiveAccountJSON. The save_set string decides which extra form views
 * are shown and which hint they get. Setters change only the in-memory strings; save() writes
 * every field back to the row.
 */
package com.fenvidex.phone2crm.structure;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.InputType;
import android.text.TextUtils;
import android.view.View;
import android.widget.RadioButton;
import android.widget.TextView;

import com.google.android.material.textfield.TextInputLayout;
import com.fenvidex.phone2crm.CrmData;
import com.fenvidex.phone2crm.GetJson;
import com.fenvidex.phone2crm.database.DBManager;
import com.fenvidex.phone2crm.tools.Log;
import com.fenvidex.phone2crm.tools.Prefs;
import com.fenvidex.phone2crm.tools.Utils;

import org.json.JSONArray;
import org.json.JSONObject;

public class CrmLogInfo {
    private static final String TAG = "CrmLogInfo";

    /**
     * JSON text with an "accounts" array and an optional "active_account" id; setters rewrite it
     * as a whole string, so it reaches the database only through save().
     */
    public String log_set;
    /**
     * JSON text read by the view fillers and getAdditionParam, keyed by section, then optionally
     * by an edit text's tag.
     */
    public String save_set;
    public String log_set_debug;
    public String nameConn;
    public String type;
    public String crmName;
    /**
     * Stored as 1 or 0 by setLogged; isLogged treats any positive value as logged in.
     */
    public int logged;
    public int itmp;
    public String ttmp;
    /**
     * Row _id of the loaded record; save() inserts a new row when it is negative and then stores
     * the new row id here.
     */
    public int id;

    /**
     * Set only by the Context constructor; passed to GetJson.getCrmName when choosing the active
     * account.
     */
    private Context context;

    public static final String URL = "url";
    public static final String CRM_KEY = "crm_key";
    public static final String PASSWORD = "password";
    public static final String SECRET_KEY = "secret_key";
    public static final String LOGIN = "login";
    /**
     * Property inside each credential object that holds the entered text.
     */
    private static final String VALUE = "value";


    //попытка установить любую активную авторизацию
    public CrmLogInfo( Context context ) {
        // Stored before fillAnyData runs, so lookups during loading can already see the context.
        this.context = context;
        // A failed load throws with an empty message, so a constructed object always holds a row.
        if ( !fillAnyData() )
            throw new RuntimeException( "" );
    }

    //инициализация с указанием id
    public CrmLogInfo( int id ) {
        // Loads exactly the row with this _id; no row means a RuntimeException.
        if ( !fillData( id ) )
            throw new RuntimeException( "" );
    }

    //инициализация без context
    public CrmLogInfo() {
        if ( !fillAnyData() )
            throw new RuntimeException( "" );
    }

    /**
     * Copies every column of the row with the given _id into the fields and returns true only when
     * the row exists; with no match the fields keep their defaults.
     */
    private boolean fillData(int id) {
        Log.d( TAG, "fillData " + id );
        SQLiteDatabase database = DBManager.getInstance().openDatabase();

        // The id is an int, so joining it into the SQL text cannot add other SQL.
        Cursor c = database.rawQuery( "select * from log where _id =" + id, null );

        boolean isConn = false;

        if ( c != null ) {
            if ( c.moveToFirst() ) {
                nameConn = c.getString( c.getColumnIndex( "nameConn" ) );
                type = c.getString( c.getColumnIndex( "tp" ) );
                crmName = c.getString( c.getColumnIndex( "name" ) );
                save_set = c.getString( c.getColumnIndex( "save_set" ) );
                log_set = c.getString( c.getColumnIndex( "log_set" ) );
                logged = c.getInt( c.getColumnIndex( "logged" ) );
                ttmp = c.getString( c.getColumnIndex( "ttmp" ) );
                itmp = c.getInt( c.getColumnIndex( "itmp" ) );
                this.id = id;
                isConn = true;
            }
            // The cursor is closed before the database so the connection is released only after
            // reading ends.
            c.close();
        }

        DBManager.getInstance().closeDatabase();
        return isConn;
    }

    /**
     * Picks the row with the highest logged value and loads it; any failure, including an empty
     * table, is logged and returns false so the constructor throws.
     */
    private boolean fillAnyData() {
        //попытка поиска текущей авторизации
        boolean isConn = false;
        try {
            // Ordering by logged descending puts a logged-in row (1) before logged-out ones (0);
            // only the first row's _id is read.
            String[] ss = DBManager.getSingleRow( DBManager.getInstance().openDatabase(), "select _id from log order by logged desc", 1 );
            if ( ss == null )
                throw new RuntimeException( "Empty table log!" );
            int id = Integer.parseInt( ss[0] );

            isConn = fillData( id );
        } catch ( Exception e ) {
            Log.e( TAG, "fillAnyData E: " + e.getMessage() );
        } finally {
            // Matches the openDatabase call above; fillData opens and closes its own connection in
            // between.
            DBManager.getInstance().closeDatabase();
        }

        return isConn;
    }

    /**
     * Reads save_set[keyLvl0][keyLvl1][key] as a boolean; a parse error or any missing level
     * throws from getJSONObject and falls through to defValue.
     */
    public boolean getAdditionParam( String keyLvl0, String keyLvl1, String key, boolean defValue ) {
        try {
            JSONObject jo = new JSONObject( save_set ).getJSONObject( keyLvl0 );

            if ( jo == null )
                return defValue;

            jo = jo.getJSONObject( keyLvl1 );

            if ( jo == null )
                return defValue;

            return jo.optBoolean( key, defValue );
        } catch ( Exception ignored ) {
        }

        return defValue;
    }

    /**
     * Shows or hides a form view from save_set[key]: a RadioButton uses that section directly, any
     * other view must be a TextInputLayout whose edit text tag names a sub-section. On any
     * exception the view is hidden.
     */
    public void fillAdditionView( String key, View view  ){
        try {
            JSONObject jo = new JSONObject( save_set ).getJSONObject( key );

            if ( jo == null ) {
                view.setVisibility( View.GONE );
                return;
            }

            if (view instanceof RadioButton) {
                // Views are hidden unless the section says "visible": true, since the default
                // passed to optBoolean is false.
                if (!jo.optBoolean("visible", false)) {
                    view.setVisibility(View.GONE);
                    return;
                } else {
                    view.setVisibility(View.VISIBLE);
                    String field_type = jo.optString("field_type");
                    // The label comes from preferences by field_type, not from the JSON itself.
                    String hint = Prefs.getPrefsPtr().getNameFieldWithType(field_type);

                    if (view instanceof RadioButton) {
                        RadioButton rb = (RadioButton) view;
                        rb.setText(hint);
                    }

                    return;
                }
            }

            // A view that is not a TextInputLayout, or an edit text without a String tag, throws
            // here and is hidden by the catch.
            jo = jo.getJSONObject( (String) ((TextInputLayout)view).getEditText().getTag() );

            if ( jo == null ) {
                view.setVisibility( View.GONE );
                return;
            }

            if ( !jo.optBoolean( "visible", false ) )
                view.setVisibility( View.GONE );
            else {
                view.setVisibility( View.VISIBLE );
                String field_type = jo.optString( "field_type" );

                String hint = Prefs.getPrefsPtr().getNameFieldWithType( field_type );

                if ( view instanceof TextInputLayout ) {
                    TextInputLayout editText = ( TextInputLayout ) view;
                    editText.setHint( hint );
                }
            }
        } catch ( Exception E ){
            view.setVisibility( View.GONE );
            Log.e( TAG, "fillAdditionView E: " + E.getMessage() );
        }
    }

    /**
     * Same rules as fillAdditionView, but save_set must also hold a top-level "version" object or
     * the view is hidden.
     */
    public void updateAdditionView( String key, View view  ){
        try {
            JSONObject jo = new JSONObject( save_set);
            // без секции "version" настройки не применяются
            jo.getJSONObject( "version" );
            jo = jo.getJSONObject( key );

            if ( jo == null ) {
                view.setVisibility( View.GONE );
                return;
            }

            if (view instanceof RadioButton) {
                if (!jo.optBoolean("visible", false)) {
                    view.setVisibility(View.GONE);
                    return;
                } else {
                    view.setVisibility(View.VISIBLE);
                    String field_type = jo.optString("field_type");
                    String hint = Prefs.getPrefsPtr().getNameFieldWithType(field_type);

                    if (view instanceof RadioButton) {
                        RadioButton rb = (RadioButton) view;
                        rb.setText(hint);
                    }

                    return;
                }
            }

            jo = jo.getJSONObject( (String) ((TextInputLayout)view).getEditText().getTag() );

            if ( jo == null ) {
                view.setVisibility( View.GONE );
                return;
            }

            if ( !jo.optBoolean( "visible", false ) )
                view.setVisibility( View.GONE );
            else {
                view.setVisibility( View.VISIBLE );
                String field_type = jo.optString( "field_type" );

                String hint = Prefs.getPrefsPtr().getNameFieldWithType( field_type );

                if ( view instanceof TextInputLayout ) {
                    TextInputLayout editText = ( TextInputLayout ) view;
                    editText.setHint( hint );
                }
            }
        } catch ( Exception E ){
            view.setVisibility( View.GONE );
            Log.e( TAG, "updateAdditionView E: " + E.getMessage() );
        }
    }

    /**
     * Fills a credential field of the active account: hides it when the credential is missing or
     * not visible, puts the hint into a plain TextView, and for a TextInputLayout also fills the
     * text and password mode.
     */
    public void fillAuthView(  String key, View view ) {
        JSONObject jo = getCredentialJSON( key );

        if ( jo == null ) {
            view.setVisibility( View.GONE );
            return;
        }

        if ( jo.optBoolean( "visible", false ) ) {
            view.setVisibility( View.VISIBLE );
            String field_type = jo.optString( "field_type" );

            String hint = Prefs.getPrefsPtr().getNameFieldWithType( field_type );

            // A plain TextView only shows the hint as its text and stops; the value and password
            // handling below apply to TextInputLayout.
            if ( view instanceof TextView ){
                if ( !TextUtils.isEmpty( hint) )
                    ((TextView)view).setText( hint );
                return;
            }
            if ( view instanceof TextInputLayout )
                ( ( TextInputLayout ) view ).setHint( hint );

            String txt = jo.optString( VALUE );

            if ( TextUtils.isEmpty( txt ) ) {
                txt = jo.optString( "default" );
                if ( !TextUtils.isEmpty( txt ) ) // нет значения, ставим значение из дефолт
                    txt = jo.optString( "default" );
                else if ( CrmData.isDebugMode() ) {
                    // нет значения и нет дефолт, ставим debug_value
                    try {
                        // Debug values come from a raw resource JSON with the same accounts
                        // layout, not from log_set.
                        JSONObject joDebug = getCredentialJSONDebug( view.getContext(), key );

                        txt = joDebug.optString( VALUE );
                        if ( TextUtils.isEmpty( txt ) ) {
                            txt = joDebug.optString( "default" );

                            if ( TextUtils.isEmpty( txt ) )
                                txt = joDebug.optString( VALUE );
                        }
                    } catch ( Exception e ){
                        Log.e( TAG, "getCredentialJSONDebug ==> no debug json  E:" + e.getMessage() );
                        // A missing debug file or account leaves the field empty instead of
                        // failing the whole fill.
                        txt = "";
                    }
                }
            }

            // Empty text leaves whatever the edit text already shows.
            if ( !TextUtils.isEmpty( txt ) ) {
                ( ( TextInputLayout ) view ).getEditText().setText(txt);
            }

            // Password fields get masked input and a toggle to show the text.
            if ( jo.optBoolean( "password_type" ) ) {
                TextInputLayout textInputLayout = ( ( TextInputLayout ) view );
                textInputLayout.getEditText().setInputType( InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD );

                textInputLayout.setPasswordVisibilityToggleEnabled( true );
            }

        } else
            view.setVisibility( View.GONE );
    }

    /**
     * Parses log_set afresh each call, so the returned object is a detached copy; changes to it
     * reach log_set only through setActiveAccountJSON. Returns null on any error.
     */
    private JSONObject getActiveAccountJSON(){
        try {
            JSONObject jo = new JSONObject( log_set );
            JSONArray jaAcc = jo.getJSONArray( "accounts" );

            // A single account is returned without checking its account_id or active_account.
            if ( jaAcc.length() == 1 )
                return (JSONObject)jaAcc.get( 0 );

            // With several accounts the id starts from active_account, -1 when absent, and may be
            // replaced by the CRM rules below.
            int idAcc = jo.optInt( "active_account", -1 );

            if ( TextUtils.equals( GetJson.getCrmName( context, "" ), "dynamics" ) ) {
                Log.d(TAG, "getActiveAccountJSON; dynamicsgp? - " + Prefs.getPrefsPtr().isDynamicsGP());

                // для dynamics: GP - idAcc = 1, иначе idAcc = 0
                if ( !Prefs.getPrefsPtr().isDynamicsGP() )
                    idAcc = 0;
                else
                    idAcc = 1;
            }

            // For hubspot this replaces the id again, so the hubspot rule wins over
            // active_account.
            idAcc = getActiveAccountForHubspot( idAcc );

            if ( idAcc < 0 )
                throw new RuntimeException( "active_account - undefine!" );

            // Returns the first account whose account_id matches; no match ends the loop and
            // returns null.
            for( int i = 0; i < jaAcc.length(); i++ ){
                jo = (JSONObject)jaAcc.get( i );
                if ( jo.optInt( "account_id" ) == idAcc ) {
                    return jo;
                }
            }
        } catch ( Exception E ){
            Log.e( TAG, "getActiveAccountJSON E: " + E.getMessage() );
        }

        return null;
    }

    /**
     * Same selection as getActiveAccountJSON but over the debug JSON read from a raw resource,
     * without the dynamics rule and with the hubspot rule applied after the negative-id check.
     */
    private JSONObject getActiveAccountJSONDebug( Context context ){
        String s = Utils.getDataFromRawResource( context, GetJson.getLogSetDebug( context ) );

        try {
            JSONObject jo = new JSONObject( s );
            JSONArray jaAcc = jo.getJSONArray( "accounts" );

            if ( jaAcc.length() == 1 )
                return (JSONObject)jaAcc.get( 0 );

            int idAcc = jo.optInt( "active_account", -1 );

            if ( idAcc < 0 )
                throw new RuntimeException( "active_account - undefine!" );

            idAcc = getActiveAccountForHubspot( idAcc );

            for( int i = 0; i < jaAcc.length(); i++ ){
                jo = (JSONObject)jaAcc.get( i );
                if ( jo.optInt( "account_id" ) == idAcc )
                    return jo;
            }
        } catch ( Exception E ){
            Log.e( TAG, "getActiveAccountJSONDebug E: " + E.getMessage() );
        }

        return null;
    }

    /**
     * Writes joNew back into log_set at the position of the active account chosen by the same
     * rules as getActiveAccountJSON; errors are logged and log_set stays unchanged.
     */
    private void setActiveAccountJSON( JSONObject joNew ){

        try {
            JSONObject jo = new JSONObject( log_set );
            JSONArray jaAcc = jo.getJSONArray( "accounts" );

            // With one account the write always goes to index 0.
            int ind = 0;
            if ( jaAcc.length() > 1 ) {

                int idAcc = jo.optInt( "active_account", -1 );
                // the same account getActiveAccountJSON reads: for dynamics GP 1, else 0
                if ( TextUtils.equals( GetJson.getCrmName( context, "" ), "dynamics" ) )
                    idAcc = Prefs.getPrefsPtr().isDynamicsGP() ? 1 : 0;
                if ( idAcc < 0 )
                    throw new RuntimeException( "active_account - undefine!" );

                idAcc = getActiveAccountForHubspot( idAcc );

                boolean isSet = false;
                // The loop does not stop on a match, so with duplicate account_id values the last
                // one is replaced.
                for ( int i = 0; i < jaAcc.length(); i++ ) {
                    if ( ((JSONObject)jaAcc.get( i )).optInt( "account_id" ) == idAcc ) {
                        ind = i;
                        isSet = true;
                    }
                }

                if ( !isSet )
                    throw new RuntimeException( "active_account - dont found!" );
            }

            // JSONArray.put at an existing index replaces that element, so the array length stays
            // the same.
            jaAcc.put( ind, joNew );
            jo.put( "accounts", jaAcc );
            log_set = jo.toString();

            Log.hd( TAG, "setActiveAccountJSON log_set " + log_set );
        } catch ( Exception E ){
            Log.e( TAG, "setActiveAccountJSON E: " + E.getMessage() );
        }
    }

    /**
     * For hubspot the account follows the isoauth preference (true by default): true gives 0,
     * false gives 1; other CRMs keep idAcc.
     */
    private int getActiveAccountForHubspot( int idAcc ){
        if ( TextUtils.equals( GetJson.getCrmName( context, "" ), "hubspot" ) )
            idAcc = Prefs.getPrefsPtr().getPrefsBoolByKey( "isoauth", true ) ? 0 : 1;
        return idAcc;
    }

    /**
     * Stores joNew under key in the active account and writes the account back; a missing account
     * throws before the try, so callers must catch it.
     */
    private void setCredentialJSON( String key, JSONObject joNew ){
        JSONObject jo = getActiveAccountJSON();

        if ( jo == null )
            throw new RuntimeException( "AccountJSON == null" );

        try {
            jo.put( key, joNew );
            setActiveAccountJSON( jo );
        } catch ( Exception E ){
            Log.e( TAG, "setCredentialJSON E: " + E.getMessage() );
        }
    }

    /**
     * Returns the active account's object under key, or null when the account or key is missing.
     */
    private JSONObject getCredentialJSON( String key ){
        JSONObject jo = getActiveAccountJSON();

        if ( jo == null )
            return null;

        try {
            return jo.getJSONObject( key );
        } catch ( Exception E ){
            Log.e( TAG, "getCredentialJSON E: " + E.getMessage() );
        }

        return null;
    }

    /**
     * Debug counterpart of getCredentialJSON, reading from the raw resource JSON for the given
     * context.
     */
    private JSONObject getCredentialJSONDebug( Context context, String key ){
        JSONObject jo = getActiveAccountJSONDebug( context );

        if ( jo == null )
            return null;

        try {
            return jo.getJSONObject( key );
        } catch ( Exception E ){
            Log.he( TAG, "getCredentialJSON E: " + E.getMessage() );
        }

        return null;
    }

    /**
     * Sets param on a credential object, or on the account itself when key is empty, then writes
     * the changed object back into log_set; a missing object ends in the catch and is only logged.
     */
    public void setAccountParam( String key, String param, String valueStr ){
        try {
            JSONObject jo = getJSON( key );

            Log.hd( TAG, String.format( "setAccountParam jo - %s;  ", jo.toString() ) );

            jo.put( param, valueStr );

            if ( TextUtils.isEmpty( key ) )
                setActiveAccountJSON( jo );
            else
                setCredentialJSON( key, jo );
        } catch ( Exception E ){
            Log.e( TAG, String.format( "setAccountParam type: %s; key: %s;  E: %s", key, param, E.getMessage() ) );
        }
    }

    public void setAccountParam( String key, String param, int value ){
        JSONObject jo = getJSON( key );

        try {
            jo.put( param, value );

            if ( TextUtils.isEmpty( key ) )
                setActiveAccountJSON( jo );
            else
                setCredentialJSON( key, jo );
        } catch ( Exception E ){
            Log.e( TAG, String.format( "setAccountParam type: %s; key: %s;  E: %s", key, param, E.getMessage() ) );
        }
    }

    /**
     * Reads param as a string; a missing object or missing param gives defaultValue.
     */
    public String getAccountParam( String key, String param, String defaultValue ){
        JSONObject jo = getJSON( key );
        if ( jo == null )
            return defaultValue;

        try {
            return jo.getString( param );
        } catch ( Exception E ){
            Log.e( TAG, String.format( "getAccountParam type: %s; key: %s;  E: %s", key, param, E.getMessage() ) );
        }

        return defaultValue;
    }

    public boolean getAccountParam( String key, String param, boolean defaultValue ){
        JSONObject jo = getJSON( key );
        if ( jo == null )
            return defaultValue;

        return jo.optBoolean( param, defaultValue );
    }

    /**
     * An empty or null key selects the active account object; any other key selects its credential
     * sub-object of that name.
     */
    private JSONObject getJSON( String key ){
        JSONObject jo;

        if ( TextUtils.isEmpty( key ) )
            jo = getActiveAccountJSON();
        else
            jo = getCredentialJSON( key );

        if ( jo == null )
            Log.e( TAG, "getJSON E: getJSON JSON == null! type: " + key );

        return jo;
    }

    public void setAccountParam( String key, String param, boolean value ){
        JSONObject jo = getJSON( key );

        try {
            jo.put( param, value );

            if ( TextUtils.isEmpty( key ) )
                setActiveAccountJSON( jo );
            else
                setCredentialJSON( key, jo );
        } catch ( Exception E ){
            Log.e( TAG, String.format( "setAccountParam type: %s; key: %s;  E: %s", key, param, E.getMessage() ) );
        }
    }

    /**
     * Uses optInt, so a missing or non-numeric param returns defaultValue without logging.
     */
    public int getAccountParam( String key, String param, int defaultValue ){
        JSONObject jo = getJSON( key );
        if ( jo == null )
            return defaultValue;

        return jo.optInt( param, defaultValue );
    }

    public boolean isLogged(){
        return logged > 0;
    }

    public void setLogged( boolean isOk ){
        logged = isOk ? 1 : 0;
    }

    //////////////// autorization ///////////////
    //////////////// autorization ///////////////
    //////////////// autorization ///////////////
    //////////////// autorization ///////////////
    //////////////// autorization ///////////////
    //////////////// autorization ///////////////

    public String getCrmUrl(){
        // Each credential accessor reads or writes the "value" property of its named credential
        // object, with "" when absent.
        return getAccountParam( URL, VALUE, "" );
    }

    public void setCrmUrl( String value ){
        setAccountParam( URL, VALUE, value );
    }

    public String getCrmKey(){
        return getAccountParam( CRM_KEY, VALUE, "" );
    }

    public void setCrmKey( String value ){
        setAccountParam( CRM_KEY, VALUE, value );
    }

    public String getCrmPassword(){
        return getAccountParam( PASSWORD, VALUE, "" );
    }

    public void setCrmPassword( String value ){
        setAccountParam( PASSWORD, VALUE, value );
    }

    public String getCrmUserName() {
        return getAccountParam( LOGIN, VALUE, "" );
    }

    public void setCrmUserName(String value) {
        setAccountParam( LOGIN, VALUE, value );
    }

    public String getCrmSecurityKey() {
        return getAccountParam( SECRET_KEY, VALUE, "" );
    }

    public void setCrmSecurityKey(String value) {
        setAccountParam( SECRET_KEY, VALUE, value );
    }

    //////////////// save ///////////////
    //////////////// save ///////////////
    //////////////// save ///////////////
    //////////////// save ///////////////
    //////////////// save ///////////////
    //////////////// save ///////////////
    //////////////// save ///////////////

    public boolean save() {
        // A negative id marks a record not yet in the table, so changeTableLog inserts instead of
        // updating.
        boolean isNew = id < 0;

        long result = DBManager.changeTableLog( null, id, log_set, save_set, crmName, type, nameConn, logged, itmp, ttmp, isNew );

        // A result of -1 means the write failed; on insert, for example result 7, id becomes 7 so
        // the next save updates that row.
        if ( result > -1 && isNew )
            id = (int)result;

        return result > -1;
    }
}
