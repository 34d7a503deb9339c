package com.fenvidex.phone2crm.tools;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.fenvidex.phone2crm.GetJson;
import com.fenvidex.phone2crm.Phone2CrmApplication;
import com.fenvidex.phone2crm.R;
import com.fenvidex.phone2crm.interfaces.IAdditionPermition;
import com.fenvidex.phone2crm.services.LineService;
import com.fenvidex.phone2crm.structure.CrmLogInfo;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Static helpers shared by the screens, the services and the CRM connectors.
 */
public class Utils {
    private static final String TAG = "Utils";
    /** The maker's licence server (the same host as LogUsers). */
    private static final String CORPORATE_URL = "https://crm-logging.example/corporate/ct/";

    /** This build offers every CRM that has a connector, chosen by the user. */
    public static boolean isMulti() {
        return true;
    }

    public static boolean isDebugMode(Context context) {
        return (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }

    /** The text of a raw resource; "" for id 0 (a CRM type without that resource) or a read error. */
    public static String getDataFromRawResource(Context context, int rawId) {
        if (rawId == 0)
            return "";
        try (InputStream in = context.getResources().openRawResource(rawId)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            int n;
            while ((n = in.read(buf)) > 0)
                out.write(buf, 0, n);
            return out.toString("UTF-8");
        } catch (Exception e) {
            Log.e(TAG, "getDataFromRawResource E: " + e.getMessage());
            return "";
        }
    }

    /** Reloads the chosen CRM's default "log_set" or "save_set" into the stored login row. */
    public static void updateDB(Context context, String kind) {
        CrmLogInfo info = new CrmLogInfo(context);
        info.type = GetJson.getCrmName(context, "");
        if (TextUtils.equals(kind, "log_set"))
            info.log_set = getDataFromRawResource(context, GetJson.getLogSet(context));
        else
            info.save_set = getDataFromRawResource(context, GetJson.getSaveSet(context));
        info.save();
    }

    /** The number's digits only, so that one number written in two ways compares equal. */
    public static String normalizePhoneNumber(String phone) {
        return phone == null ? "" : phone.replaceAll("[^0-9]", "");
    }

    /** Today as the int yyyyMMdd. */
    public static int getTodayYYYYMMDD() {
        return Integer.parseInt(new SimpleDateFormat("yyyyMMdd", Locale.US).format(new Date()));
    }

    /** True when the yyyyMMdd date stored under prefKey is before today (or none is stored). */
    public static boolean isNextDay(Context context, String prefKey) {
        return Prefs.getIntPrefsByKey(context, prefKey, 0) < getTodayYYYYMMDD();
    }

    public static boolean isOnline(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    public static void showInforamtionAlterDialog(Context context, int titleRes, int msgRes) {
        new AlertDialog.Builder(context, R.style.Mystyle_Dialog)
                .setTitle(titleRes)
                .setMessage(msgRes)
                .setPositiveButton(android.R.string.ok, (dialog, which) -> dialog.dismiss())
                .show();
    }

    /** Puts the colour resource's value where the html has colorLiteral. */
    public static String corectColorInStr(Context context, String html, String colorLiteral, int colorRes) {
        String color = String.format("#%06x", ContextCompat.getColor(context, colorRes) & 0xFFFFFF);
        return html.replace(colorLiteral, color);
    }

    public static void loadBackgroundDrawable(Context context, View view, int drawableRes) {
        view.setBackground(ContextCompat.getDrawable(context, drawableRes));
    }

    /** Sends an analytics event; a null context means the application's. */
    public static void fbAnalytics(Context context, String event, String param1, String param2, String param3, int count) {
        try {
            Bundle bundle = new Bundle();
            bundle.putString("param1", param1);
            bundle.putString("param2", param2);
            bundle.putString("param3", param3);
            bundle.putLong(FirebaseAnalytics.Param.QUANTITY, count);
            FirebaseAnalytics.getInstance(context == null ? Phone2CrmApplication.getAppContext() : context)
                    .logEvent(event, bundle);
        } catch (Exception e) {
            Log.e(TAG, "fbAnalytics E: " + e.getMessage());
        }
    }

    /**
     * Opens the system screen that lets the app draw over other apps when that is not yet allowed.
     * @return true when the screen was started (the answer comes to onActivityResult with requestCode)
     */
    public static boolean isTryStartOverWindowsActivity(Activity activity, int requestCode) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.canDrawOverlays(activity))
            return false;
        activity.startActivityForResult(new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                Uri.parse("package:" + activity.getPackageName())), requestCode);
        return true;
    }

    /** Xiaomi's system asks for its own permission before an app may show a window from the background. */
    public static boolean isNeedAdditionPermition() {
        return "xiaomi".equalsIgnoreCase(Build.MANUFACTURER);
    }

    /** Opens the vendor's permission screen for this app; permType is the request code of the answer. */
    public static IAdditionPermition getAdditionPermitionClass() {
        return (context, permType) -> {
            Intent intent = new Intent("miui.intent.action.APP_PERM_EDITOR")
                    .putExtra("extra_pkgname", context.getPackageName());
            try {
                ((Activity) context).startActivityForResult(intent, permType);
                return true;
            } catch (Exception e) {
                Log.e(TAG, "isLaunchPermitionIntent E: " + e.getMessage());
                return false;
            }
        };
    }

    /** Starts the sender of queued calls and recordings. */
    public static void launchLiveService() {
        Context context = Phone2CrmApplication.getAppContext();
        context.startService(new Intent(context, LineService.class));
    }

    /** The app version and the device, for the maker's records. */
    public static String getAppInfo() {
        String version = "";
        try {
            Context context = Phone2CrmApplication.getAppContext();
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            version = info.versionName;
        } catch (Exception e) {
            Log.e(TAG, "getAppInfo E: " + e.getMessage());
        }
        return String.format("v.%s; Android %s; %s %s", version, Build.VERSION.RELEASE, Build.MANUFACTURER, Build.MODEL);
    }

    /** Asks the licence server about a corporate key. @return {response code, body} */
    public static String[] checkCorpKey(Context context, String corpKey, String email) {
        return corporateRequest("check_key.php", "key", corpKey, "email", email);
    }

    /** Asks the licence server for a trial corporate key. @return {response code, body} */
    public static String[] generateTrialKey(Context context, String tag, String email, String days, String type,
                                            String name, String company, String users, String state) {
        return corporateRequest("trial_key.php", "email", email, "days", days, "type", type, "name", name,
                "company", company, "users", users, "state", state);
    }

    private static String[] corporateRequest(String page, String... params) {
        try {
            RestClient client = new RestClient(CORPORATE_URL + page);
            client.addHeader("Content-Type", "application/x-www-form-urlencoded");
            for (int i = 0; i < params.length; i += 2)
                client.addParam(params[i], params[i + 1]);
            client.execute(2);
            return new String[]{String.valueOf(client.getResponseCode()), client.getResponse()};
        } catch (Exception e) {
            Log.e(TAG, "corporateRequest " + page + " E: " + e.getMessage());
            return null;
        }
    }

    /**
     * @return true when every permission is granted; otherwise, when request is set, asks for the
     * missing ones through the fragment (or the activity without one), whose onRequestPermissionsResult
     * gets requestCode.
     */
    public static boolean checkPermission(Activity activity, String[] permissions, int requestCode,
                                          boolean request, Fragment fragment) {
        boolean granted = true;
        for (String permission : permissions)
            granted &= ContextCompat.checkSelfPermission(activity, permission) == PackageManager.PERMISSION_GRANTED;
        if (!granted && request) {
            if (fragment != null)
                fragment.requestPermissions(permissions, requestCode);
            else
                ActivityCompat.requestPermissions(activity, permissions, requestCode);
        }
        return granted;
    }

    /** An information dialog: its title and text from resources, closed by OK. */
    public static void showCustomInforamtionAlterDialog(Context context, int titleRes, int textRes) {
        showInforamtionAlterDialog(context, titleRes, textRes);
    }

    /** Finalises the status of the calls the sender has finished with (DBManager.changeStatusCall), for the history pages. */
    public static void saveStatusCall() {
        com.fenvidex.phone2crm.database.DBManager.changeStatusCall();
    }

    /** True for a phone number: digits with the usual signs (+ - ( ) * # and spaces); false for a name such as "Bank". */
    public static boolean isDigitOnly(String str) {
        return str != null && str.replaceAll("[\\s+\\-()*#]", "").matches("\\d*");
    }
}
