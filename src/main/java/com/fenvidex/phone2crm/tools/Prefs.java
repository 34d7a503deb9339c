/*
 * Stores and reads the app's settings as key-value pairs in the private SharedPreferences file
 * named Prefs. Static helpers take a Context, while instance methods use the wrapped Context, and
 * every write is committed synchronously. Higher-level methods build on these values: choosing
 * where recordings go, mapping CRM field-type keys to on-screen labels, checking login and opening
 * the matching login screen, sending analytics events, and dumping all settings to a log file. The
 * first instance constructed becomes the shared one returned by getPrefsPtr. The static
 * collections are shared by every caller in the process.
 */
package com.fenvidex.phone2crm.tools;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.widget.Toast;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.fenvidex.phone2crm.CrmData;
import com.fenvidex.phone2crm.GetJson;
import com.fenvidex.phone2crm.Phone2CrmApplication;
import com.fenvidex.phone2crm.R;
import com.fenvidex.phone2crm.activity.LoginActivity;
import com.fenvidex.phone2crm.activity.MainActivity;
import com.fenvidex.phone2crm.activity.OauthWebActivity;

import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class Prefs extends ContextWrapper {
    private static final String LOG_TAG = "Prefs";

    /**
     * Maps an id to an action code; getDataFromMap reads it and falls back to 1 when the id is
     * absent.
     */
    public static HashMap<Long, Integer> mapInfoWithAndroid = new HashMap<>();
    public static ArrayList<String> mainPersonList = new ArrayList<>();
    public static long mainCallHistoryID = -1;
    public static int shPrefInt = 0;

    private boolean mIsSubscribed = false;

    private static Prefs prefsPtr;
    private boolean isAuth = false;

    private Context context = null;
    private boolean isDynamicsGP = false;

    /**
     * Returns null until some Prefs has been constructed, so callers must not dereference it
     * before that.
     */
    public static Prefs getPrefsPtr() {
        return prefsPtr;
    }

    public Prefs(Context base) {
        super(base);
        context = base;

        // Only the first instance constructed becomes the shared one; later instances work as
        // ordinary wrappers but do not replace it.
        if (prefsPtr == null) {
            Log.d(LOG_TAG, "Init prefsPtr == null");
            prefsPtr = this;
        }
    }
    //==============================================================================================
    // склад методов

    /**
     * вытаскивает данные из sh prefs
     */
    public static String getStringPrefsByKey(Context ctx, String key) {
        // Every helper here uses the same file Prefs in mode 0, so keys written by static and
        // instance methods are interchangeable; a missing key yields the empty string.
        SharedPreferences prefs = ctx.getSharedPreferences("Prefs", 0);
        return prefs.getString(key, "");
    }

    /**
     * сохраняет данные в sh prefs
     */
    public static void saveStringPrefsByKey(Context ctx, String key, String data) {
        SharedPreferences pref = ctx.getSharedPreferences("Prefs", 0);
        SharedPreferences.Editor editor = pref.edit();
        editor.putString(key, data);
        // commit writes synchronously and blocks until the value is stored, so a read straight
        // after sees the new value.
        editor.commit();

        // Writes to the TypeCRM key are also logged with their value through the project's Log.he.
        if ("TypeCRM".equals(key)) {
            Log.he(LOG_TAG, "ALARM static data: " + data);
        }
    }

    public static int getIntPrefsByKey(Context ctx, String key, int def) {
        SharedPreferences prefs = ctx.getSharedPreferences("Prefs", 0);
        return prefs.getInt(key, def);
    }

    public static void saveBoolPrefsByKey(Context ctx, String key, boolean data) {
        SharedPreferences pref = ctx.getSharedPreferences("Prefs", 0);
        SharedPreferences.Editor editor = pref.edit();
        editor.putBoolean(key, data);
        editor.commit();
    }

    public static boolean getBoolPrefsByKey(Context ctx, String key, boolean def) {
        SharedPreferences pref = ctx.getSharedPreferences("Prefs", 0);
        return pref.getBoolean(key, def);
    }

    public static void saveIntPrefsByKey(Context ctx, String key, int int_val) {
        SharedPreferences prefs = ctx.getSharedPreferences("Prefs", 0);
        SharedPreferences.Editor ed = prefs.edit();
        ed.putInt(key, int_val);
        ed.commit();
    }

    public static void savePrefsByKey(Context ctx, String key, long value) {
        SharedPreferences pref = ctx.getSharedPreferences("Prefs", 0);
        SharedPreferences.Editor editor = pref.edit();
        editor.putLong(key, value);
        editor.commit();
    }

    /**
     * Removing an absent key changes nothing; any exception, such as a NullPointerException from a
     * null ctx, is logged and swallowed.
     */
    public static void deletePrefsByKey(Context ctx, String key) {
        try {
            SharedPreferences pref = ctx.getSharedPreferences("Prefs", 0);
            SharedPreferences.Editor editor = pref.edit();
            editor.remove(key);
            editor.commit();
        } catch (Exception e) {
            Log.e(LOG_TAG, "deletePrefsByKey E: " + e.getMessage());
        }
    }

    public void setSaveFolder(boolean folder) {
        savePrefsByKey(getString(R.string.savefolder), folder);
    }

    /**
     * Defaults to true when the setting has never been stored; getDeleteAfterUpload below follows
     * the same rule.
     */
    public boolean getSaveFolder() {
        SharedPreferences pref = getSharedPreferences("Prefs", 0);
        return pref.getBoolean(getString(R.string.savefolder), true);
    }

    public void setDeleteAfterUpload(boolean del) {
        savePrefsByKey(getString(R.string.deleteafterupload), del);
    }

    public boolean getDeleteAfterUpload() {
        SharedPreferences pref = getSharedPreferences("Prefs", 0);
        return pref.getBoolean(getString(R.string.deleteafterupload), true);
    }

    public void saveRules(Integer rule) {
        SharedPreferences pref = getSharedPreferences("Prefs", 0);
        SharedPreferences.Editor editor = pref.edit();
        // Values outside 0..3 are ignored and the stored rule stays as it was, though commit still
        // runs; getRuleStr maps 0..3 to ALWAYS, ASK, DONT and AUTO.
        if (rule >= 0 && rule <= 3) {
            editor.putInt("rule", rule);
        }

        editor.commit();
    }

    public void saveAccountRules(Integer account) {
        SharedPreferences pref = getSharedPreferences("Prefs", 0);
        SharedPreferences.Editor editor = pref.edit();
        // Only 0, 1 or 2 are stored; any other value leaves accountKey unchanged.
        if (account >= 0 && account <= 2) {
            editor.putInt("accountKey", account);
        }

        editor.commit();
    }

    public void saveRateRules(boolean isRate) {
        SharedPreferences pref = getSharedPreferences("Prefs", 0);

        SharedPreferences.Editor editor = pref.edit();
        editor.putBoolean("rateLater", isRate);
        editor.commit();
    }

    public long getLongPrefsByKey(String key, long def) {
        SharedPreferences prefs = context.getSharedPreferences("Prefs", 0);
        return prefs.getLong(key, def);
    }

    public void sendStatistic(Tracker tracker, String cat, String action, String label, long val) {
        // While CrmData reports debug mode, nothing is logged or sent.
        if (CrmData.isDebugMode()) return;

        Log.d(LOG_TAG, String.format("sendStatistic " +
                        "tracker: %s; category: %s; action: %s; label: %s; val: %d"
                , tracker, cat, action, label, val));

        // The category sent with every hit comes from the intro_crm_name string resource; a null
        // tracker stops here after logging, and send failures are only logged.
        String category = context.getResources().getString(R.string.intro_crm_name);

        if (tracker == null) return;

        try {
            tracker.send(new HitBuilders.EventBuilder().setCategory(category)
                    .setAction(action).setLabel(label).setValue(val).build());
        } catch (Exception e) {
            Log.e(LOG_TAG, "sendStatistic  E: " + e.getMessage());
        }
    }

    /**
     * Maps a CRM field-type key to its localized label. Null or empty input gives the empty
     * string, as does token_url; database_name gives a fixed English text; an unknown key comes
     * back with five exclamation marks appended, e.g. fax becomes fax!!!!!.
     */
    public String getNameFieldWithType(String str) {
        if (TextUtils.isEmpty(str)) return "";

        String s_name = "";
        switch (str) {
            case "person":
                s_name = getString(R.string.person);
                break;
            case "people":
                s_name = getString(R.string.people);
                break;
            case "contact":
                s_name = getString(R.string.contact);
                break;
            case "call_log":
                s_name = getString(R.string.call_log);
                break;
            case "call":
                s_name = getString(R.string.call);
                break;
            case "lead":
                s_name = getString(R.string.lead);
                break;
            case "task":
                s_name = getString(R.string.task);
                break;
            case "account":
                s_name = getString(R.string.account);
                break;
            case "meeting":
                s_name = getString(R.string.meeting);
                break;
            case "event":
                s_name = getString(R.string.event);
                break;
            case "name":
                s_name = getString(R.string.name);
                break;
            case "title":
                s_name = getString(R.string.title);
                break;
            case "first_name":
                s_name = getString(R.string.first_name);
                break;
            case "last_name":
                s_name = getString(R.string.last_name);
                break;
            case "phone":
                s_name = getString(R.string.phone);
                break;
            case "organization":
                s_name = getString(R.string.organization);
                break;
            case "account_name":
                s_name = getString(R.string.account_name);
                break;
            case "company_name":
                s_name = getString(R.string.company_name);
                break;
            case "email":
                s_name = getString(R.string.prompt_email);
                break;
            case "company":
                s_name = getString(R.string.company);
                break;
            case "customer":
                s_name = getString(R.string.customer);
                break;
            case "description":
                s_name = getString(R.string.description);
                break;
            case "middle_name":
                s_name = getString(R.string.middle_name);
                break;
            case "access_key":
                s_name = getString(R.string.access_key);
                break;
            case "api_token":
                s_name = getString(R.string.api_token);
                break;
            case "service_name":
                s_name = getString(R.string.service_name);
                break;
            case "password":
                s_name = getString(R.string.prompt_password);
                break;
            case "secret_key":
                s_name = getString(R.string.prompt_secret_key);
                break;
            case "password_or_a\u0441\u0441token":
                s_name = getString(R.string.password_or_aссtoken);
                break;
            case "url":
                s_name = getString(R.string.prompt_url);
                break;
            case "url_or_crm_domain":
                s_name = getString(R.string.url_or_crm_domain);
                break;
            case "login":
                s_name = getString(R.string.login);
                break;
            case "user_name":
                s_name = getString(R.string.user_name);
                break;
            case "crm_domain":
                s_name = getString(R.string.crm_domain);
                break;
            case "service_key":
                s_name = getString(R.string.service_key);
                break;
            case "token_url":
                break;
            case "contact_name":
                s_name = getString(R.string.contact_Name);
                break;
            case "api_key":
                s_name = getString(R.string.api_key);
                break;
            case "database_name":
                s_name = "Database Name";
                break;
            case "service_password":
                s_name = getString(R.string.service_password);
                break;
            case "webhook_url":
                s_name = getString(R.string.webhook_url);
                break;
            default:
                s_name += str + "!!!!!";
                break;
        }
        return s_name;
    }

    public int getPrefsIntByKey(String key) {
        SharedPreferences pref = getSharedPreferences("Prefs", 0);
        // Returns -1 when the key was never stored, which getRuleStr turns into UNKN and getRule
        // passes through unchanged.
        return pref.getInt(key, -1);
    }

    public boolean getPrefsBoolByKey(String key, boolean def) {
        SharedPreferences pref = getSharedPreferences("Prefs", 0);
        return pref.getBoolean(key, def);
    }

    public String getPrefsByKey(String key) {
        SharedPreferences pref = getSharedPreferences("Prefs", 0);
        return pref.getString(key, "");
    }

    /**
     * записывать звонки
     */
    public boolean isRecordCall() {
        // Call recording stays off until the savecall setting is stored as true.
        return getPrefsBoolByKey(getString(R.string.savecall), false);
    }

    /**
     * писать в ftp?
     */
    public boolean getFtp() {
        return getPrefsBoolByKey(getString(R.string.savetoftp), false);
    }

    public void setFtp(boolean ftp) {
        // Resolves to the boolean overload of savePrefsByKey, so the flag is stored with
        // putBoolean and getFtp can read it back.
        savePrefsByKey(getString(R.string.savetoftp), ftp);
    }

    public String getFtpIp() {
        return getPrefsByKey(getString(R.string.ftpip));
    }

    public String getGoogleDriveAccount() {
        // Uses the literal key accountName rather than a string resource; an empty result means no
        // Google Drive account, which getVoiceCloud relies on.
        return getPrefsByKey("accountName");
    }

    public void setFtpIp(String ftpip) {
        savePrefsByKey(getString(R.string.ftpip), ftpip);
    }

    public String getFtpPort() {
        return getPrefsByKey(getString(R.string.ftpport));
    }

    public void setFtpPort(String ftpport) {
        savePrefsByKey(getString(R.string.ftpport), ftpport);
    }

    public String getFtpLogin() {
        return getPrefsByKey(getString(R.string.ftplogin));
    }

    public void setFtpLogin(String ftplogin) {
        savePrefsByKey(getString(R.string.ftplogin), ftplogin);
    }

    public String getFtpPassword() {
        return getPrefsByKey(getString(R.string.ftppassword));
    }

    public void setFtpPassword(String ftppassword) {
        savePrefsByKey(getString(R.string.ftppassword), ftppassword);
    }

    public String getFtpFolder() {
        return getPrefsByKey(getString(R.string.ftpfolder));
    }

    public void setFtpFolder(String ftpfolder) {
        savePrefsByKey(getString(R.string.ftpfolder), ftpfolder);
    }

    /**
     * Picks the destination by priority. CRM wins whenever isFileAttachIntoCRM is true. Otherwise
     * ftp is chosen only when no Google Drive account is stored and FTP is enabled. Otherwise the
     * result is googledrive if an account exists, else the empty string. For example, an
     * FTP-enabled user with a stored account and a CRM outside the attach list gets googledrive.
     */
    public String getVoiceCloud() {
        if (isFileAttachIntoCRM()) {
            return "crm";
        }

        String account = getGoogleDriveAccount();
        if (TextUtils.isEmpty(account) && getFtp())
            return "ftp";
        return TextUtils.isEmpty(account) ? "" : "googledrive";
    }

    public void setVoiceCloud(String voiceecloud) {
        savePrefsByKey(getString(R.string.voice_cloud), voiceecloud);
    }

    /**
     * The overload is chosen by the static type of the value, so an int, long, String or boolean
     * is stored under the matching SharedPreferences type; reading it back with a getter for
     * another type throws ClassCastException.
     */
    public void savePrefsByKey(String key, int key_val) {
        SharedPreferences prefs = context.getSharedPreferences("Prefs", 0);
        SharedPreferences.Editor ed = prefs.edit();
        ed.putInt(key, key_val);
        ed.commit();
    }

    public void savePrefsByKey(String key, long value) {
        SharedPreferences pref = context.getSharedPreferences("Prefs", 0);
        SharedPreferences.Editor editor = pref.edit();
        editor.putLong(key, value);
        editor.commit();
    }

    public void savePrefsByKey(String key, String data) {
        SharedPreferences pref = context.getSharedPreferences("Prefs", 0);
        SharedPreferences.Editor editor = pref.edit();
        editor.putString(key, data);
        editor.commit();

        if ("TypeCRM".equals(key)) {
            Log.he(LOG_TAG, "ALARM data: " + data);
        }
    }

    public void savePrefsByKey(String key, boolean data) {
        SharedPreferences pref = context.getSharedPreferences("Prefs", 0);
        SharedPreferences.Editor editor = pref.edit();
        editor.putBoolean(key, data);
        editor.commit();
    }

    /**
     * выгружает все sh prefs в файл лога
     */
    public void copyShPrefsToLog(int level) {
        // Writes every entry of the Prefs file as one key: value line, replacing the previous dump
        // each time because FileWriter is opened without append.
        SharedPreferences sh = context.getSharedPreferences("Prefs", 0);

        // The Logs directory is not created here; if it is missing, opening the writer throws and
        // the exception is only logged.
        File write = new File(context.getApplicationContext()
                .getExternalFilesDir(null).getPath() + "/CallTrackerMulti/Logs/");

        File fW = new File(write, "v\u0430r.l\u043eg");
        Log.he(LOG_TAG, "\u043a\u043e\u043f\u0428\u0440\u041f\u0440\u0444 :" + fW.getAbsolutePath());

        try {
            FileWriter log0 = new FileWriter(fW);
            PrintWriter pw = new PrintWriter(log0);

            // пароль ftp в лог не пишем
            String ftpPasswordKey = getString(R.string.ftppassword);
            Map<String, ?> all = sh.getAll();
            StringBuilder sb = new StringBuilder();
            for (Map.Entry<String, ?> sETL : all.entrySet()) {
                String value = sETL.getValue().toString();
                // The FTP password is written as *** instead of its value; every other value is
                // written through toString.
                if (ftpPasswordKey.equals(sETL.getKey())) {
                    value = "***";
                }
                // The builder is reused across entries, so it is cleared before each line.
                sb.setLength(0);
                sb.append(sETL.getKey()).append(": ")
                        .append(value);

                pw.println(sb.toString());
            }
            pw.close();
            log0.close();
        } catch (Exception e) {
            Log.e(LOG_TAG, "\u043a\u043e\u043f\u0428\u0440\u041f\u0440\u0444 E:" + e.getMessage());
        }
    }

    //вынимает тип crm и решает помещать на сайт ссылку или в файл
    public boolean isFileAttachIntoCRM() {
        // An empty CRM name gives false, and so does any name not listed below; getVoiceCloud then
        // moves on to its FTP and Google Drive checks.
        String cType = GetJson.getCrmName(context, "");
        if (TextUtils.isEmpty(cType)) return false;

        switch (cType) {
            case "suitecrm":
            case "zoho":
            case "sugarcrm":
            case "megaplan":
            case "bpm":
            case "bitrix24":
            case "hubspot":
            case "dynamics":
            case "salesforce":
            case "insightly":
                return true;
            default:
                return false;
        }
    }

    // 0 - всегда; 1 - спрашивать; 2 - никогда; 3 - не убывать
    public int getRule(String str) {
        return getPrefsIntByKey("rule");
    }

    public int getAccount(String str) {
        return getPrefsIntByKey("accountKey");
    }

    /**
     * Returns true only when CrmData reports a login; otherwise it reacts according to the stored
     * CRM name and always returns false.
     */
    public boolean isAuthAndRequestIfNeed() {
        if (!CrmData.isLogged()) {
            String currCRM = GetJson.getCrmName(context, "");
            Log.e(LOG_TAG, "isAuthAndReq dont logged " + currCRM);
            // Branches are tested in order. If no CRM is chosen, a toast appears. If MainActivity
            // is not running, only a debug-mode toast appears and no screen opens. The listed
            // OAuth CRMs open OauthWebActivity only when auth_type is oauth. Outlook CRM opens its
            // activity by reflection. Dynamics gets no screen, and any other CRM opens
            // LoginActivity.
            if (TextUtils.equals(currCRM, "choosecrm")) {
                Toast.makeText(this, this.getResources()
                        .getString(R.string.choose_crm), Toast.LENGTH_SHORT).show();
            } else if (!MainActivity.isMainActivityLaunched()) {
                if (Utils.isDebugMode(Phone2CrmApplication.getAppContext())) {
                    Toast.makeText(this, this.getResources()
                            .getString(R.string.msg_set_connection), Toast.LENGTH_SHORT).show();
                }
            } else if (TextUtils.equals(currCRM, "nimble")
                    || TextUtils.equals(currCRM, "infusionsoft")
                    || TextUtils.equals(currCRM, "pipedrive") ||
                      TextUtils.equals(currCRM, "hubspot")  ||
                    TextUtils.equals(currCRM, "capsule")
                    || TextUtils.equals(currCRM, "amo") || TextUtils.equals(currCRM, "zoho")) {
                if ("oauth".equalsIgnoreCase(CrmData.getAccountParam("" , "auth_type" ,"" ))) {
                    Log.e(LOG_TAG, "isAuthAndReq try start OAUTH " );
                    Intent intent = new Intent(context, OauthWebActivity.class);
                    // FLAG_ACTIVITY_NEW_TASK is required because the activity is started from a
                    // non-Activity context.
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                }else {
                    Log.e(LOG_TAG, "isAuthAndReq simply false" );
                }
            } else if (TextUtils.equals(currCRM, "Outlook CRM")) {
                if (CrmData.getAccountParam("" , "auth_type"
                        ,"" ).equalsIgnoreCase("oauth")) {
                    Intent intent;
                    try {
                        // The class is resolved by name at run time; if it cannot be found, the
                        // method returns false without starting anything.
                        intent = new Intent(context,
                                Class.forName("entity.OutlookAuthActivity"));
                    } catch (ClassNotFoundException e) {
                        Log.e(LOG_TAG, "entity.OutlookAuthActivity not found; " + e.getMessage());
                        return false;
                    }
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                }
            } else if (!TextUtils.equals(currCRM, "dynamics")) {
                Intent intent = new Intent(context, LoginActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            }
            return false;
        }
        return true;
    }

    //достает данные мапы. Если ее нет, присваиваем 1.
    //1 - всегда спрашиввать
    public int getDataFromMap(long id) {
        // Stays 1 when the map is empty, the id is absent or an exception interrupts the scan;
        // otherwise it becomes the stored action, e.g. an entry 42 to 0 makes getDataFromMap(42)
        // return 0.
        int action = 1;
        try {
            if (mapInfoWithAndroid.size() == 0) return action;

            for (long number : mapInfoWithAndroid.keySet()) if (number == id)
                action = mapInfoWithAndroid.get(number);
        } catch (Exception e) {
            Log.e(LOG_TAG, "getDataFromMap E: " + e.getMessage());
        }
        return action;
    }

    public boolean isDynamicsGP() {
        return isDynamicsGP;
    }

    /**
     * Held only in this instance, not in SharedPreferences, so it starts as false for every new
     * Prefs and after a process restart.
     */
    public void setDynamicsGP(boolean dynamicsGP) {
        if (isDynamicsGP() != dynamicsGP) {
            isDynamicsGP = dynamicsGP;
        }
    }

    //--------------------------------------------------------------------------
    //метод для определения первого вхождения
    public boolean checkFirstAction() {
        // Uses its own file MyPrefsFile, separate from Prefs; the first call stores my_first_time
        // as false and returns true, and later calls return false until app data is cleared.
        SharedPreferences wmbPreference = getSharedPreferences("MyPrefsFile", 0);
        boolean isFirstStart = wmbPreference.getBoolean("my_first_time", true);
        if (isFirstStart) {
            Log.d("Comments", "First time");
            SharedPreferences.Editor editor = wmbPreference.edit();
            editor.putBoolean("my_first_time", false);
            editor.commit();//Let's write these into shared preferences
            return true;
        } else
            return false;
    }

    public String getRuleStr() {
        // UNKN covers -1 from a rule that was never saved and any value outside 0..3.
        String rule = "UNKN";

        int pref = getPrefsIntByKey("rule");

        switch (pref) {
            case 0:
                rule = "ALWAYS";
                break;
            case 1:
                rule = "ASK";
                break;
            case 2:
                rule = "DONT";
                break;
            case 3:
                rule = "AUTO";
                break;
        }

        return rule;
    }

    public int getCrmSaveRule() {
        // Returns 1 whatever settings are stored.
        return 1;
    }

    public String getEmailLog() {
        return "support@company.example";
    }
}
