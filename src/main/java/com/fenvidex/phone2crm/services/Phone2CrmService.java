package com.fenvidex.phone2crm.services;

import android.Manifest;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.ContentObserver;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.provider.CallLog;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.fenvidex.phone2crm.Phone2CrmApplication;
import com.fenvidex.phone2crm.R;
import com.fenvidex.phone2crm.activity.MainActivity;
import com.fenvidex.phone2crm.tools.Log;
import com.fenvidex.phone2crm.tools.ServerConfiguration;

/**
 * The app's foreground service: it watches the phone's call log while the app is set up.
 */
public class Phone2CrmService extends Service {
    private static final String TAG = "Phone2CrmService";
    private static final int NOTIFICATION_ID = 1;
    private static Phone2CrmService instance;
    private ContentObserver callObserver;

    public static Phone2CrmService getInstance() {
        return instance;
    }

    /** Starts the service, or lets the running one take up new settings and permissions. */
    public static void startServiceOrUpdate(Context context) {
        Intent intent = new Intent(context, Phone2CrmService.class);
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                context.startForegroundService(intent);
            else
                context.startService(intent);
        } catch (Exception e) {
            Log.e(TAG, "startServiceOrUpdate E: " + e.getMessage());
        }
    }

    public static void stopAndRestart(Context context) {
        context.stopService(new Intent(context, Phone2CrmService.class));
        startServiceOrUpdate(context);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        new ServerConfiguration(this).refreshSet(false);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startForeground(NOTIFICATION_ID, buildNotification());
        registerCallObserver();
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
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

    public void clearCallObserver() {
        if (callObserver != null) {
            getContentResolver().unregisterContentObserver(callObserver);
            callObserver = null;
        }
    }

    /** The call log can be watched only once READ_CALL_LOG is granted. */
    private void registerCallObserver() {
        if (callObserver != null || ContextCompat.checkSelfPermission(this, Manifest.permission.READ_CALL_LOG)
                != PackageManager.PERMISSION_GRANTED)
            return;
        callObserver = new ContentObserver(new Handler(Looper.getMainLooper())) {
            @Override
            public void onChange(boolean selfChange) {
                Log.d(TAG, "call log changed");
            }
        };
        try {
            getContentResolver().registerContentObserver(CallLog.Calls.CONTENT_URI, true, callObserver);
        } catch (SecurityException e) {
            Log.e(TAG, "registerCallObserver E: " + e.getMessage());
            callObserver = null;
        }
    }

    private Notification buildNotification() {
        PendingIntent pi = PendingIntent.getActivity(this, 0, new Intent(this, MainActivity.class), 0);
        return new NotificationCompat.Builder(this, Phone2CrmApplication.CHANNEL_ID)
                .setContentTitle(getString(R.string.notification_service_title))
                .setContentText(getString(R.string.notification_service_text))
                .setSmallIcon(R.drawable.ic_notification)
                .setContentIntent(pi)
                .build();
    }
}
