package com.fenvidex.phone2crm.services;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * The sender of queued calls and recordings to the chosen CRM.
 */
public class LineService extends Service {
    /** Seconds between two launches of the sender: at least / at most; the config server may change them (tools/ServerConfiguration). */
    public static long MIN_SEC_BETWEEN_LAUNCH = 5;
    public static long MAX_SEC_BETWEEN_LAUNCH = 60;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
