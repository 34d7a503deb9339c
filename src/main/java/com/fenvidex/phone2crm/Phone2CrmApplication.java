/*
 * Process-wide startup for the app: onCreate runs once per process and sets up analytics, push
 * topics, logging, preferences, the database and work scheduling, in an order where later steps
 * depend on earlier ones. Outside multi mode it then picks and saves a CRM type on first launch
 * and migrates old settings. After that it builds CrmData, which can switch on debug logging of
 * recent table rows. Finally it creates the notification channel and restarts the live service
 * when unfinished records remain. The application context is kept in a static field so other code
 * can reach it through getAppContext.
 */
package com.fenvidex.phone2crm;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import androidx.multidex.MultiDexApplication;

import com.amplitude.api.Amplitude;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.google.firebase.FirebaseApp;
import com.google.firebase.messaging.FirebaseMessaging;
import com.fenvidex.phone2crm.database.DB;
import com.fenvidex.phone2crm.database.DBManager;
import com.fenvidex.phone2crm.tools.Log;
import com.fenvidex.phone2crm.tools.PaymentStatus;
import com.fenvidex.phone2crm.tools.Prefs;
import com.fenvidex.phone2crm.tools.Utils;
import com.fenvidex.phone2crm.tools.WorkHelper;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class Phone2CrmApplication extends MultiDexApplication {
    public static final String CHANNEL_ID = "com.fenvidex.phone2crm";
    private static final String LOG_TAG = "Phone2CrmApplication";
    /**
     * Assigned in onCreate, so it is null for any code that reads it before onCreate has run.
     */
    private static Context context;
    private static Prefs m_Prefs;
    private static Tracker mTracker;
    private static GoogleAnalytics sAnalytics;

    /**
     * Synchronized so that concurrent first calls create only one tracker. It reads sAnalytics,
     * which is set in onCreate, so a call made before onCreate would throw a NullPointerException.
     */
    synchronized public Tracker getDefaultTracker() {
        if (mTracker == null) {
            // Tracker options specify a xml resource file for app-specific configuration.
            mTracker = sAnalytics.newTracker(R.xml.global_tracker);
            mTracker.enableAdvertisingIdCollection(true);
        }
        return mTracker;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Set first so that getDefaultTracker works for any code that runs later.
        sAnalytics = GoogleAnalytics.getInstance(this);

        Phone2CrmApplication.context = getApplicationContext();
        // Initialize the firebase instance before we return the application context
        try {
            // A Firebase failure is swallowed so the rest of startup still runs.
            FirebaseApp.initializeApp(this);
        } catch (Exception ignore) {
        }

        new Log(this, "Phone2CRM->", "/Phone2CRM/Logs/");
        Log.clearOldLogs(this, 50);

        // Topic subscription and Amplitude setup share one try block, so a failure in the
        // subscription also skips the Amplitude initialization.
        try {
            FirebaseMessaging.getInstance().subscribeToTopic("CT");

            Amplitude.getInstance().initialize(this, "YOUR_AMPLITUDE_API_KEY").enableForegroundTracking(this);
        } catch (Exception ex) {
            Log.e(LOG_TAG, "onCreate FirebaseMessaging E: " + ex.getMessage());
        }

        // Prefs is constructed before the getPrefsPtr calls that follow. lastShowNotifDate is
        // reset to 0 on every process start.
        m_Prefs = new Prefs(this);
        Prefs.getPrefsPtr().savePrefsByKey("lastShowNotifDate", 0);

        try {
            // A user id is filled in only when Amplitude has none, taken from the stored
            // useruniquekey. If that key is empty, the id stays unset.
            if (TextUtils.isEmpty(Amplitude.getInstance().getUserId())) {
                String esn = Prefs.getStringPrefsByKey(this, "useruniquekey");
                if (!TextUtils.isEmpty(esn))
                    Amplitude.getInstance().setUserId(esn);
            }
        } catch (Exception ex) {
            Log.e(LOG_TAG, "onCreate ampl UserId E: " + ex.getMessage());
        }

        // Must run before the testDB and getSingleRow queries later in this method and in
        // createNotificationChanel.
        DBManager.initializeInstance(new DB(this));

        new WorkHelper(this);

        // In multi mode both the first-launch CRM choice and the settings migration are skipped.
        if (!Utils.isMulti()) {
            String crm = Prefs.getPrefsPtr().getPrefsByKey("TypeCRM");
            Log.he(LOG_TAG, "onCreate crm: " + crm);
            //При первом запуске устанавливаем CRM и сохраняем название
            if (TextUtils.isEmpty(crm)) {
                try {
                    crm = CrmData.getCrmTypeFromSet();
                    int posCRM = CrmData.getNumberCRM(crm);
                    // If posCRM falls outside crm_names_array, the exception is caught below and
                    // nothing more is saved.
                    String nameCRM = getResources().getStringArray(R.array.crm_names_array)[posCRM];
                    Prefs.saveIntPrefsByKey(this, "crm_position", posCRM);

                    new Prefs(this).savePrefsByKey("NameCRM", nameCRM); //Сохраняем наименование и тип crm
                    new Prefs(this).savePrefsByKey("TypeCRM", crm);

                    Log.he(LOG_TAG, "onCreate after crm: " + nameCRM);
                } catch (Exception ex) {
                    Log.e(LOG_TAG, "onCreate crm start config E: " + ex.getMessage());
                }
            }
            convertOldSettingsToNew();
        }

        // Built after TypeCRM is saved, so on first launch it sees the type chosen above.
        new CrmData(this, Utils.isMulti());

        // Debug mode only: subscribes to a debug topic and logs the newest rows of the calls,
        // details and records tables.
        if (CrmData.isDebugMode()) {
            int key = Prefs.getPrefsPtr().getPrefsIntByKey("accountKey");
            Log.he(LOG_TAG, "onCreate DEBUG autosave to: " + key);
            try {
                FirebaseMessaging.getInstance().subscribeToTopic("debug");
            } catch (Exception ex) {
                Log.he(LOG_TAG, "onCreate FirebaseMessaging debug E: " + ex.getMessage());
            }

            String tblCallsResult = DBManager.testDB("select * from calls order by _id desc limit 20");
            Log.hd(LOG_TAG, "DBManager.calls " + tblCallsResult);

            tblCallsResult = DBManager.testDB("select * from details order by id desc limit 10");
            Log.he(LOG_TAG, "DBManager.detals: " + tblCallsResult);

            tblCallsResult = DBManager.testDB("select * from records order by _id desc limit 10");
            Log.hd(LOG_TAG, "DBManager. record " + tblCallsResult);

            TextUtils.isEmpty(CrmData.getCrmPassword());
        }

        // This query runs on every start, whatever the mode.
        String tblCallsResult = DBManager.testDB("select * from statyst");
        Log.d(LOG_TAG, "onCreate stat: " + tblCallsResult);

        try {
            createNotificationChanel();
            Log.d(LOG_TAG, String.format("START v.%s crm:%s", "", CrmData.getCrmTypeFromSet()));
        } catch (Exception ex) {
            Log.e(LOG_TAG, "onCreate E: " + ex.getMessage());
        }
    }

    /**
     * On Android O and later, the CHANNEL_ID channel must exist before notifications can be posted
     * on it. The record check runs on every version: getSingleRow returning a row with status
     * below 80 means at least one record remains, and the live service is then launched.
     */
    private void createNotificationChanel() {
        try {
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                        "Call Tracker Service Channel",
                        NotificationManager.IMPORTANCE_DEFAULT);
                channel.enableVibration(true);
                NotificationManager notificationManager = getSystemService(NotificationManager.class);
                if (notificationManager != null) {
                    notificationManager.createNotificationChannel(channel);
                }
            }

            // Restart the live service if there are records not yet fully processed
            if (DBManager.getSingleRow(null,
                    String.format("select _id from records where status<%d limit 1", 80), 1) != null)
                Utils.launchLiveService();
        } catch (Exception ex) {
            Log.e(LOG_TAG, "createNotificationChanel: " + ex.getMessage());
        }
    }

    /**
     * Runs the migration at most once. It returns while showPrivacyPolicyActivity is still true,
     * and also once firstOpenApp is false. Example: with showPrivacyPolicyActivity=false and
     * firstOpenApp=true it migrates and sets firstOpenApp to false, so the next start returns at
     * the second check.
     */
    private void convertOldSettingsToNew() {
        boolean getPrivacyActivity = Prefs.getPrefsPtr().getPrefsBoolByKey("showPrivacyPolicyActivity", true);
        if (getPrivacyActivity) {
            Log.d(LOG_TAG, "convOldSettingsToNew frst launh");
            return;
        }
        boolean getPrivacyActivityNext = Prefs.getPrefsPtr().getPrefsBoolByKey("firstOpenApp", true);
        if (!getPrivacyActivityNext) {
            Log.d(LOG_TAG, "convOldSettingsToNew next launch");
            return;
        }

        Log.he(LOG_TAG, "convOldSettingsToNew PREFS_CORPORATE_KEY bef: " + Prefs.getPrefsPtr().getPrefsByKey("prefscorporatekey"));

        Prefs.getPrefsPtr().savePrefsByKey("showPrivacyPolicyActivity", false);
        Prefs.getPrefsPtr().savePrefsByKey("firstOpenApp", false);

        String corpKey = Prefs.getPrefsPtr().getPrefsByKey("prefscorporatekey");
        if (!TextUtils.isEmpty(corpKey))
            PaymentStatus.setCorporateKey(corpKey);

        // Only a true value is passed on; false leaves PaymentStatus unchanged.
        boolean useCorp = Prefs.getPrefsPtr().getPrefsBoolByKey("allowUnexpectedUseCorporateKey", false);
        if (useCorp)
            PaymentStatus.setAllowUseCorporatePlan(useCorp);

        // The old keys are deleted only after their values have been copied into PaymentStatus.
        Prefs.deletePrefsByKey(this, "prefscorporatekey");
        Prefs.deletePrefsByKey(this, "allowUnexpectedUseCorporateKey");
    }

    /**
     * The loop walks from the last index down to 0, appending each object to jaN and removing it
     * from ja. With the four stages it runs i = 3, 2, 1, 0, so jaN ends in reverse order (order 4,
     * 3, 2, 1) and ja ends empty.
     */
    private void test() {
        try {
            JSONArray ja = new JSONArray("[{\"id\":23,\"name\":\"Stage 3\",\"order\":1},{\"id\":22,\"name\":\"Stage 2\",\"order\":2},{\"id\":24,\"name\":\"Stage 14\",\"order\":3},{\"id\":21,\"name\":\"Stage 1\",\"order\":4}]");
            JSONArray jaN = new JSONArray();
            for (int i = ja.length() - 1; i > -1; i--) {
                JSONObject jo = ja.getJSONObject(i);
                jaN.put(jaN.length(), jo);
                ja.remove(i);
                Log.he(LOG_TAG, "test i: " + i);
            }
            Log.he(LOG_TAG, "test af jaN: " + jaN);
            Log.he(LOG_TAG, "test af ja: " + ja);
        } catch (Exception ex) {
            Log.e(LOG_TAG, "test E: " + ex.getMessage());
        }
    }

    /**
     * Returns 0 when parsing fails. dt1, the current time in the same format, is only logged.
     */
    public long timeConvert(String dt) {
        long time = 0;
        // Parses a fixed sample time; the argument is not used
        String sampleTime = "10:07 PM";
        Log.he(LOG_TAG, "timeConvert dt: " + sampleTime);
        long timeSystem = System.currentTimeMillis();
        SimpleDateFormat sdf = new SimpleDateFormat("hh:mm a", Locale.ENGLISH);
        String dt1 = sdf.format(timeSystem);
        Log.he(LOG_TAG, "timeConvert dt1: " + dt1);
        try {
            // The pattern has no date fields, so the parsed Date falls on 1 January 1970 in the
            // default time zone. The result is therefore the time since the epoch to that time of
            // day; in UTC, 10:07 PM gives 22 h 7 min = 79,620,000 ms.
            Date mDate = sdf.parse(sampleTime);
            time = mDate.getTime();
        } catch (ParseException ex) {
            Log.e(LOG_TAG, "timeConvert E: " + ex.getMessage());
        }
        return time;
    }

    //Helper статический метод для получения контекста в необходимых местах
    public static Context getAppContext() {
        return Phone2CrmApplication.context;
    }
}
