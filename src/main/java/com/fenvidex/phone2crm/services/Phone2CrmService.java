/*
 * Runs as a foreground service that watches the call log and decides, for each call that ends,
 * whether to ignore it, queue it for the CRM or ask the user. onStartCommand posts the
 * notification and then registers a ContentObserver. Registering records the newest row id first,
 * so only calls added afterwards are handled. Each change flows onCallLogChanged → readNewCall →
 * getRuleForCall, then to queueCall or askAboutCall, with lastCallId as the state they share. The
 * static instance lets other code reach the running service, or see that none runs.
 */
package com.fenvidex.phone2crm.services;

import android.Manifest;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.ContentObserver;
import android.database.Cursor;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.provider.CallLog;
import android.text.TextUtils;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.fenvidex.phone2crm.ContactManager;
import com.fenvidex.phone2crm.Phone2CrmApplication;
import com.fenvidex.phone2crm.R;
import com.fenvidex.phone2crm.activity.DialogActivity;
import com.fenvidex.phone2crm.activity.MainActivity;
import com.fenvidex.phone2crm.database.DBManager;
import com.fenvidex.phone2crm.receivers.CommonBroadcastReceiver;
import com.fenvidex.phone2crm.structure.ContactInfo;
import com.fenvidex.phone2crm.tools.Log;
import com.fenvidex.phone2crm.tools.PaymentStatus;
import com.fenvidex.phone2crm.tools.ServerConfiguration;
import com.fenvidex.phone2crm.tools.Prefs;
import com.fenvidex.phone2crm.tools.Utils;

/**
 * The app's foreground service: it watches the phone's call log while the app is set up.
 */
public class Phone2CrmService extends Service {
    private static final String TAG = "Phone2CrmService";
    private static final int NOTIFICATION_ID = 1;
    /**
     * Set in onCreate and cleared in onDestroy, so it is null whenever no service is alive;
     * callers of getInstance must check for null.
     */
    private static Phone2CrmService instance;
    /**
     * Non-null only while registered: it is both the guard against a second registration and the
     * flag isCallObserverLive reports.
     */
    private ContentObserver callObserver;
    /** The newest call-log row already handled. */
    private long lastCallId;
    /**
     * Created in onCreate, so contact lookups work only after the service has been created.
     */
    private ContactManager contactManager;

    /**
     * Rule codes, as Prefs "rule" and rules.rule_id store them (1, or none, is always ask). "Never ask" saves the call
     * without asking: it is what DialogActivity's remembered "yes" stores and what Prefs.getRuleStr calls "ALWAYS".
     * RULE_SKIP is a personal contact ignored.
     */
    private static final int RULE_SKIP = -2;
    private static final int RULE_NEVER_ASK = 0;
    private static final int RULE_DONT_SAVE = 2;
    private static final int RULE_SAVE_AUTO = 3;

    public static Phone2CrmService getInstance() {
        return instance;
    }

    /** Starts the service, or lets the running one take up new settings and permissions. */
    public static void startServiceOrUpdate(Context context) {
        // The intent carries no extras. Every call ends in onStartCommand, which re-posts the
        // notification and retries the observer registration, and that is how newly granted
        // permissions are picked up.
        Intent intent = new Intent(context, Phone2CrmService.class);
        try {
            // From Android O a service started this way must call startForeground soon, which
            // onStartCommand does before anything else.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                context.startForegroundService(intent);
            else
                context.startService(intent);
        } catch (Exception e) {
            // A refused start is only logged; the caller gets no sign that the service is not
            // running.
            Log.e(TAG, "startServiceOrUpdate E: " + e.getMessage());
        }
    }

    public static void stopAndRestart(Context context) {
        // Stopping runs onDestroy, which unregisters the observer. The new start then runs
        // onCreate again, so settings and the newest call id are read afresh.
        context.stopService(new Intent(context, Phone2CrmService.class));
        startServiceOrUpdate(context);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        new ServerConfiguration(this).refreshSet(false);
        contactManager = new ContactManager(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Called on every start, not only the first, so each startForegroundService call is
        // answered with startForeground.
        startForeground(NOTIFICATION_ID, buildNotification());
        registerCallObserver();
        // START_STICKY lets the system recreate the service with a null intent; the intent is
        // never read here, so that case takes the same path.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        // The observer is unregistered before the instance is dropped, so no change callback
        // reaches a destroyed service.
        clearCallObserver();
        instance = null;
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    public boolean isCallObserverLive() {
        return callObserver != null;
    }

    /**
     * After this, isCallObserverLive is false, and the next onStartCommand registers a fresh
     * observer.
     */
    public void clearCallObserver() {
        if (callObserver != null) {
            getContentResolver().unregisterContentObserver(callObserver);
            callObserver = null;
        }
    }

    /** The call log can be watched only once READ_CALL_LOG is granted. */
    private void registerCallObserver() {
        // Returning when an observer exists keeps repeated starts from registering a second one,
        // which would handle every call twice.
        if (callObserver != null || ContextCompat.checkSelfPermission(this, Manifest.permission.READ_CALL_LOG)
                != PackageManager.PERMISSION_GRANTED)
            return;
        // The main-looper handler makes onChange, and with it lastCallId and all the queries
        // below, run on the main thread.
        callObserver = new ContentObserver(new Handler(Looper.getMainLooper())) {
            @Override
            public void onChange(boolean selfChange) {
                Log.d(TAG, "call log changed");
                onCallLogChanged();
            }
        };
        // Taken before registering, so calls already in the log are never asked about. When it is
        // 0 (an empty or unreadable log), the first change treats the newest row as new.
        lastCallId = getNewestCallId();
        try {
            // With notifyForDescendants set to true, changes to individual row URIs under the
            // calls table also fire.
            getContentResolver().registerContentObserver(CallLog.Calls.CONTENT_URI, true, callObserver);
        } catch (SecurityException e) {
            Log.e(TAG, "registerCallObserver E: " + e.getMessage());
            // Reset so that isCallObserverLive reports false and a later start tries again.
            callObserver = null;
        }
    }

    /** The newest call-log row's _ID, 0 for an empty or unreadable log. */
    private long getNewestCallId() {
        try (Cursor c = getContentResolver().query(CallLog.Calls.CONTENT_URI, new String[]{CallLog.Calls._ID},
                null, null, CallLog.Calls._ID + " DESC")) {
            return c != null && c.moveToFirst() ? c.getLong(0) : 0;
        } catch (Exception e) {
            Log.e(TAG, "getNewestCallId E: " + e.getMessage());
            return 0;
        }
    }

    /** A row added to the call log is a call that has just ended: the rules say whether to ask, queue or leave it. */
    private void onCallLogChanged() {
        ContactInfo call = readNewCall();
        // onChange also fires for edits and deletions. Those leave no row above lastCallId, so
        // readNewCall returns null and they are dropped.
        if (call == null)
            return;
        int rule = getRuleForCall(call);
        Log.d(TAG, "onCallLogChanged id: " + call.callHistoryId + " rule: " + rule);
        switch (rule) {
            case RULE_SKIP:
            case RULE_DONT_SAVE:
                break;
            case RULE_NEVER_ASK:
            case RULE_SAVE_AUTO:
                // saving without the log-a-call screen is paid for; unpaid, the call stays in the call history
                if (PaymentStatus.getStatusSubscr() == PaymentStatus.SUBSCR_YES)
                    queueCall(call);
                break;
            // Rule 1, an unset rule and any value not listed above all open the dialog.
            default:
                askAboutCall(call);
        }
    }

    /** The newest call-log row not seen yet, or null. */
    private ContactInfo readNewCall() {
        String[] projection = {CallLog.Calls._ID, CallLog.Calls.NUMBER, CallLog.Calls.CACHED_NAME,
                CallLog.Calls.DATE, CallLog.Calls.DURATION, CallLog.Calls.TYPE};
        try (Cursor c = getContentResolver().query(CallLog.Calls.CONTENT_URI, projection,
                CallLog.Calls._ID + " > ?", new String[]{String.valueOf(lastCallId)}, CallLog.Calls._ID + " DESC")) {
            if (c == null || !c.moveToFirst())
                return null;
            // Advanced before the other columns are read, so a row that throws below is not read
            // again.
            lastCallId = c.getLong(0);
            // A missing number becomes "", which getRuleForCall then rules under "0000000".
            String number = c.getString(1) == null ? "" : c.getString(1);
            String name = c.getString(2);
            // The call log's cached name is tried first, then the phone contacts; with neither,
            // the name is "".
            if (TextUtils.isEmpty(name)) {
                ContactInfo contact = lookupContact(number);
                name = contact == null ? "" : contact.name;
            }
            ContactInfo call = new ContactInfo();
            call.Set(lastCallId, -1, number, name, "", c.getLong(3), c.getLong(4), c.getInt(5));
            // callHistoryId is the call-log _ID; CallDetails.event keys its journal rows by this
            // value.
            call.callHistoryId = lastCallId;
            call.callHistoryName = name;
            call.crmId = "";
            return call;
        } catch (Exception e) {
            Log.e(TAG, "readNewCall E: " + e.getMessage());
            return null;
        }
    }

    /**
     * A personal contact is skipped while "ignore personal" (GlobalRule) is on; otherwise the number's own rule
     * (unknown numbers are ruled under "0000000", as DialogActivity saves them), else the global one, unset
     * meaning always ask.
     */
    private int getRuleForCall(ContactInfo call) {
        if (Prefs.getPrefsPtr().getPrefsBoolByKey("GlobalRule", false)) {
            ContactInfo contact = lookupContact(call.number);
            if (contact != null && contact.status == ContactManager.NUMBER_STATUS_PRIVATE)
                return RULE_SKIP;
        }
        // For example, both "" and "-1" are looked up as "0000000".
        String number = TextUtils.isEmpty(call.number) || call.number.startsWith("-") ? "0000000" : call.number;
        int rule = DBManager.getInfoFromRulesForNumber(null, number, call.name, true);
        // A result of -10 is taken as no stored rule. For example, a number with no rule and a
        // global "rule" of 2 gives RULE_DONT_SAVE.
        return rule != -10 ? rule : Prefs.getPrefsPtr().getPrefsIntByKey("rule");
    }

    /** The phone contact with its private/work marker, or null (none, or no contacts permission). */
    private ContactInfo lookupContact(String number) {
        try {
            return contactManager.getContactInfoByNumber(number);
        } catch (Exception e) {
            Log.e(TAG, "lookupContact E: " + e.getMessage());
            return null;
        }
    }

    /** Opens the after-call dialog; CommonBroadcastReceiver posts the notifications if it doesn't announce itself. */
    private void askAboutCall(ContactInfo call) {
        Intent tryIntent = new Intent(this, CommonBroadcastReceiver.class);
        tryIntent.putExtra(CommonBroadcastReceiver.BROADCAST_TYPE, CommonBroadcastReceiver.TRY_DLG_ACTIVITY_START);
        tryIntent.putExtra(CommonBroadcastReceiver.EXT_JSON, call.getJson().toString());
        // The broadcast goes out before startActivity, so the receiver has the call's JSON even
        // when the activity start throws below.
        sendBroadcast(tryIntent);

        Intent intent = new Intent(this, DialogActivity.class);
        intent.putExtra("phone", call.number);
        intent.putExtra("name", call.name);
        intent.putExtra("duration", call.duration);
        intent.putExtra("directionType", call.directionType);
        intent.putExtra("date", call.date);
        intent.putExtra("callHistoryId", call.callHistoryId);
        intent.putExtra("isMessage", false);
        // Needed because the activity is started from a service context, not from another
        // activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            startActivity(intent);
        } catch (Exception e) {
            Log.e(TAG, "askAboutCall E: " + e.getMessage());
        }
    }

    /** Puts the call in the queue (table calls) that LineService sends, dated by the call. */
    private void queueCall(ContactInfo call) {
        call.timeStamp = call.date;
        // The live service is launched only when the row was actually inserted.
        if (DBManager.getInstance().addCallToLocalDB(call))
            Utils.launchLiveService();
    }

    private Notification buildNotification() {
        // Tapping the notification opens MainActivity.
        PendingIntent pi = PendingIntent.getActivity(this, 0, new Intent(this, MainActivity.class), 0);
        return new NotificationCompat.Builder(this, Phone2CrmApplication.CHANNEL_ID)
                .setContentTitle(getString(R.string.notification_service_title))
                .setContentText(getString(R.string.notification_service_text))
                .setSmallIcon(R.drawable.ic_notification)
                .setContentIntent(pi)
                .build();
    }
}
