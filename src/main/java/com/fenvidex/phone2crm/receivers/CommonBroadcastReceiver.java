/*
 * Handles broadcasts sent to itself, dispatching on the "type" string extra. One type restarts or
 * updates Phone2CrmService, and the other two form a handshake that decides whether to fall back
 * to notifications. A TRY_DLG_ACTIVITY_START broadcast sets the shared static isNeedShowNotif flag
 * and starts a thread that waits TIME_DELAY_MSEC, and a DLG_ACTIVITY_STARTED broadcast arriving
 * within that wait clears the flag. If the flag is still set when the wait ends, the thread clears
 * it and posts a warning notification that opens onboarding. When a json extra was supplied, it
 * also posts a call-info notification that opens the call log screen.
 */
package com.fenvidex.phone2crm.receivers;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;
import android.text.format.DateUtils;

import androidx.core.app.NotificationCompat;

import com.fenvidex.phone2crm.Phone2CrmApplication;
import com.fenvidex.phone2crm.R;
import com.fenvidex.phone2crm.activity.CreateCallLogActivity;
import com.fenvidex.phone2crm.activity.OnboardingActivity;
import com.fenvidex.phone2crm.services.Phone2CrmService;
import com.fenvidex.phone2crm.structure.ContactInfo;
import com.fenvidex.phone2crm.tools.Log;
import com.fenvidex.phone2crm.tools.Prefs;
import com.fenvidex.phone2crm.tools.Utils;

import org.json.JSONObject;

public class CommonBroadcastReceiver extends BroadcastReceiver {
    private static final String TAG = "CommonBroadcastReceiver";

    public static final String BROADCAST_TYPE = "type";
    public static final String EXT_JSON = "json";

    public static final String PH2CRM_SERVICE_RESTART = "ph2crmsrvrest";
    public static final String TRY_DLG_ACTIVITY_START = "trydlgactst";
    public static final String DLG_ACTIVITY_STARTED = "dlactstrded";

    /**
     * Grace period in milliseconds that the dialog activity has to report DLG_ACTIVITY_STARTED
     * before notifications are posted.
     */
    private static final int TIME_DELAY_MSEC = 2000;
    /**
     * Shared by onReceive and the waiting threads: each TRY_DLG_ACTIVITY_START sets it, and
     * DLG_ACTIVITY_STARTED or the thread that posts clears it.
     */
    private static boolean isNeedShowNotif = true;
    /**
     * Lifetime of the info notification, multiplied to 60000 ms for setTimeoutAfter.
     */
    private static final int TIME_INFO_NOTIF_SEC = 60;

    @Override
    public void onReceive(final Context context, final Intent intent) {
        try {
            // A missing type extra leaves strType null, so the switch throws and the outer catch
            // only logs it.
            final String strType = intent.getStringExtra(BROADCAST_TYPE);

            switch (strType) {
                case PH2CRM_SERVICE_RESTART:
                    Log.d(TAG, "onReceive restart");
                    Phone2CrmService.startServiceOrUpdate(context);
                    break;
                case TRY_DLG_ACTIVITY_START:
                    Log.he(TAG, "onReceive TRY_DLG_ACTIVITY_START");
                    // Re-arming the flag on every attempt means a DLG_ACTIVITY_STARTED received
                    // before this attempt cannot suppress it.
                    isNeedShowNotif = true;

                    final String tmpStrJson = intent.getStringExtra(EXT_JSON);
                    // One-element array so the anonymous Runnable can capture a final reference
                    // while the value is filled in afterwards; a missing or malformed json leaves
                    // it null.
                    final JSONObject extJSON[] = {null};

                    if (!TextUtils.isEmpty(tmpStrJson)) {
                        try {
                            extJSON[0] = new JSONObject(tmpStrJson);
                        } catch (Exception eSetJSON) {
                            Log.e(TAG, "onReceive setjson E: " + eSetJSON.getMessage());
                        }
                    }

                    //запускаем выжидание в отдельном потоке, чтобы не тормозить UI
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                Thread.sleep(TIME_DELAY_MSEC);
                                Log.he(TAG, "onReceive TRY_DLG_ACTIVITY_START result: " + isNeedShowNotif);

                                if (isNeedShowNotif) {
                                    // Clearing before posting stops a second pending attempt from
                                    // posting again: with attempts at 0 ms and 500 ms and no
                                    // reply, the first thread posts at 2000 ms and the second
                                    // finds the flag false at 2500 ms.
                                    isNeedShowNotif = false;
                                    sendWarningNotification(context);
                                    sendInfoNotification(context, extJSON[0]);
                                }
                            } catch (Exception e2) {
                                Log.e(TAG, String.format("SEEK_CORP_KEY click ActivateBtn E: " + e2.getMessage()));
                            }
                        }
                    }).start();

                    break;
                case DLG_ACTIVITY_STARTED:
                    Log.he(TAG, "onReceive DLG_ACTIVITY_STARTED");
                    isNeedShowNotif = false;
                    break;
                default:
                    Log.e(TAG, "onReceive unkn type: " + strType);
                    break;
            }
        } catch (Exception e) {
            Log.e(TAG, "onReceive E: " + e.getMessage());
        }
    }

    /**
     * Sends an explicit broadcast to this receiver carrying only the type extra, using the
     * application context when none is given. No json extra is added, so a TRY_DLG_ACTIVITY_START
     * sent this way never produces the info notification.
     */
    public static void sendCommonBroadcast(final Context cCtx, final String strType) {
        final Context ctx = (cCtx != null) ? cCtx : Phone2CrmApplication.getAppContext();

        final Intent intent = new Intent(ctx, CommonBroadcastReceiver.class);
        intent.putExtra(BROADCAST_TYPE, strType);
        ctx.sendBroadcast(intent);

        Log.e(TAG, "sendCommonBroadcast : " + strType);
    }

    /**
     * Posts only when Utils.isNextDay passes for the lastShowNotifDate key, which this method sets
     * to today's date after a successful post.
     */
    private void sendWarningNotification(final Context context) {
        // не уведомляем
        if (!Utils.isNextDay(context, "lastShowNotifDate")) return;

        try {
            final NotificationManager mNotificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);

            // Channels exist only from API 26; both notifications here share this channel id,
            // which is created again before each post.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                final NotificationChannel notificationChannel = new NotificationChannel("channel_id_01", "CT_CHANNEL", NotificationManager.IMPORTANCE_HIGH);
                notificationChannel.setDescription("Channel description");
                notificationChannel.enableLights(true);
                notificationChannel.setLightColor(Color.RED);
                mNotificationManager.createNotificationChannel(notificationChannel);
            }

            final NotificationCompat.Builder notifBuilder = new NotificationCompat.Builder(context,"channel_id_01")
                .setSmallIcon(R.drawable.ic_warning)
                .setWhen(System.currentTimeMillis())
                .setContentTitle(context.getString(R.string.warning_notification_title))
                .setContentText(context.getString(R.string.warning_notification_body));


            final Intent notificationIntent = new Intent(context, OnboardingActivity.class);
            // The code extra defaults to only_add_perm and becomes only_over_wind_perm only on API
            // 23 and later when the app cannot draw overlays, since Settings.canDrawOverlays is
            // unavailable below API 23.
            String codeStr = "only_add_perm";

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (!Settings.canDrawOverlays(Phone2CrmApplication.getAppContext())) {
                    codeStr = "only_over_wind_perm";
                }
            }

            notificationIntent.putExtra("code", codeStr);
            // FLAG_CANCEL_CURRENT with request code 0 discards any earlier pending intent for the
            // same target so the new extras take effect.
            final PendingIntent contentIntent = PendingIntent.getActivity(context, 0, notificationIntent, PendingIntent.FLAG_CANCEL_CURRENT);
            notifBuilder.setContentIntent(contentIntent);
            

            // Вешаем уведомление
            final Notification notification = notifBuilder.build();
            notification.flags |= Notification.FLAG_AUTO_CANCEL;
            // Fixed id 5 makes a repost replace the previous warning, while the info notification
            // uses id 6, so the two are shown side by side.
            mNotificationManager.notify(5, notification);

            // запоминаем время
            Prefs.getPrefsPtr().savePrefsByKey("lastShowNotifDate", Utils.getTodayYYYYMMDD());
            Utils.fbAnalytics(context, "NotificationWarningCreated", null , null, null, 1);
        } catch (Exception e) {
            Log.e(TAG, "sendWarningNotif: E " + e.getMessage());
        }
    }

    private void sendInfoNotification(final Context context, final JSONObject joNotifPopupInfo) {
        // Without call data there is nothing to show, so only the warning notification is posted
        // for this attempt.
        if (null == joNotifPopupInfo) {
            Log.e(TAG, "sendInfoNotif JO = NULL dont show notif!");
            return;
        }

        try {
            final ContactInfo info = new ContactInfo();
            // The number, name, date, duration, directionType, callHistoryId and isMessage fields
            // read from the json feed the title and the tap intent.
            info.setJson(joNotifPopupInfo);

            final NotificationManager mNotificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                final NotificationChannel notificationChannel = new NotificationChannel("channel_id_01", "CT_CHANNEL", NotificationManager.IMPORTANCE_HIGH);
                notificationChannel.setDescription("Channel description");
                notificationChannel.enableLights(true);
                notificationChannel.setLightColor(Color.RED);
                mNotificationManager.createNotificationChannel(notificationChannel);
            }

            final String tCaption = info.name;
            // A missing name becomes an empty string, so the title is the number followed by two
            // spaces; for example, number 555 with no name gives "555  ".
            final String tTitle = TextUtils.isEmpty(tCaption) ? "" : tCaption;

            final NotificationCompat.Builder notifBuilder = new NotificationCompat.Builder(context,"channel_id_01")
                .setSmallIcon(R.drawable.ic_stat_notify)
                .setWhen(System.currentTimeMillis())
                .setTimeoutAfter(TIME_INFO_NOTIF_SEC * DateUtils.SECOND_IN_MILLIS)
                .setContentTitle(String.format("%s  %s", info.number, tTitle))
                .setContentText(context.getString(R.string.info_notification_text));

            // Tapping opens CreateCallLogActivity with the call fields as extras, from set to
            // notif, and FLAG_ACTIVITY_NEW_TASK.
            final Intent notificationIntent = new Intent(context, CreateCallLogActivity.class);
            notificationIntent.putExtra("from", "notif");
            notificationIntent.putExtra("phone", info.number);
            notificationIntent.putExtra("date", info.date);
            notificationIntent.putExtra("duration", info.duration);
            notificationIntent.putExtra("directionType", info.directionType);
            notificationIntent.putExtra("callHistoryId", info.callHistoryId);
            notificationIntent.putExtra("isMessage", info.isMessage);
            notificationIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            final PendingIntent contentIntent = PendingIntent.getActivity(context, 0, notificationIntent, PendingIntent.FLAG_CANCEL_CURRENT);
            notifBuilder.setContentIntent(contentIntent);

            // Вешаем уведомление
            final Notification notification = notifBuilder.build();
            // Auto-cancel removes the notification once tapped, in addition to the timeout set on
            // the builder.
            notification.flags |= Notification.FLAG_AUTO_CANCEL;

            mNotificationManager.notify(6, notification);
            Utils.fbAnalytics(context, "NotificationCallInfo", null , null, null, 1);
        } catch (Exception e) {
            Log.e(TAG, "sendInfoNotif: E " + e.getMessage());
        }
    }
}
