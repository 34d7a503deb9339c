package com.fenvidex.phone2crm.tools;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;

import com.fenvidex.phone2crm.GetJson;
import com.fenvidex.phone2crm.Phone2CrmApplication;
import com.fenvidex.phone2crm.R;
import com.fenvidex.phone2crm.interfaces.IAdditionPermition;
import com.fenvidex.phone2crm.services.LineService;
import com.fenvidex.phone2crm.structure.CrmLogInfo;
import com.google.firebase.analytics.FirebaseAnalytics;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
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

    /** The text of the raw resource of that name ("" when there is none). */
    public static String getDataFromRawResource(Context context, String rawName) {
        return getDataFromRawResource(context,
                context.getResources().getIdentifier(rawName, "raw", context.getPackageName()));
    }

    /** The device's date ("date") or time ("time") pattern for SimpleDateFormat; "" for another kind. */
    public static String getSystemDateFormat(Context context, String kind) {
        try {
            if ("date".equals(kind))
                return ((SimpleDateFormat) android.text.format.DateFormat.getDateFormat(context)).toPattern();
            if ("time".equals(kind))
                return android.text.format.DateFormat.is24HourFormat(context) ? "HH:mm" : "hh:mm a";
        } catch (Exception e) {
            Log.e(TAG, "getSystemDateFormat E: " + e.getMessage());
        }
        return "";
    }

    /** The text read with the pattern, in millis; 0 when it does not parse. */
    public static long getTimeInMillisecFromSpring1(String text, String pattern) {
        try {
            return new SimpleDateFormat(pattern, Locale.US).parse(text).getTime();
        } catch (Exception e) {
            Log.e(TAG, "getTimeInMillisecFromSpring1 E: " + e.getMessage());
            return 0;
        }
    }

    /** Seconds as "HH:MM" (hours and minutes; the seconds left over are dropped). */
    public static String ConvertSecondToHHMMString(int seconds) {
        return String.format(Locale.US, "%02d:%02d", seconds / 3600, seconds % 3600 / 60);
    }

    /** Loads the CRM's default save_set again when the raw one is of a newer version than the stored one. */
    public static void corectSaveSets(Context context) {
        try {
            CrmLogInfo info = new CrmLogInfo(context);
            int raw = new JSONObject(getDataFromRawResource(context, GetJson.getSaveSet(context)))
                    .optJSONObject("version").optInt("number");
            int stored = -1;
            try {
                stored = new JSONObject(info.save_set).optJSONObject("version").optInt("number");
            } catch (Exception ignored) {
            }
            if (stored < raw)
                updateDB(context, "save_set");
        } catch (Exception e) {
            Log.e(TAG, "corectSaveSets E: " + e.getMessage());
        }
    }

    /** Durations from 00:15 to 08:00 in steps of 15 minutes, as "HH:MM". */
    public static List<String> getTimeArrEvry15min() {
        List<String> list = new ArrayList<>();
        for (int m = 15; m <= 8 * 60; m += 15)
            list.add(String.format(Locale.US, "%02d:%02d", m / 60, m % 60));
        return list;
    }

    /** The numbers from..to as text. */
    public static String[] getSpicificArr(int from, int to) {
        String[] arr = new String[Math.max(to - from + 1, 0)];
        for (int i = 0; i < arr.length; i++)
            arr[i] = String.valueOf(from + i);
        return arr;
    }

    public static int strToInt(String s, int def) {
        try {
            return Integer.parseInt(s.trim());
        } catch (Exception e) {
            return def;
        }
    }

    /** At most max characters of s ("" for null); withDots marks a cut with "...". */
    public static String subStr(String s, int max, boolean withDots) {
        if (s == null)
            return "";
        if (s.length() <= max)
            return s;
        return s.substring(0, max) + (withDots ? "..." : "");
    }

    /** The description with the marker text added at its end. */
    public static String changeDescription(String description, String marker) {
        return (description == null ? "" : description) + marker;
    }

    /** The text with the marker replaced by add; without the marker in it, add is appended. */
    public static String modifyDescription(String text, String marker, String add) {
        if (text == null || "null".equals(text))
            text = "";
        if (!TextUtils.isEmpty(marker) && text.contains(marker))
            return text.replace(marker, add);
        return text + add;
    }

    /** True for a phone number: digits with an optional leading "+" and spaces, dashes or brackets. */
    public static boolean isDigitOnly(String s) {
        return !TextUtils.isEmpty(s) && s.matches("\\+?[0-9 ()\\-]+");
    }

    /** The address without the slashes and spaces at its end. */
    public static String trimEndingW(String url) {
        return url == null ? "" : url.replaceAll("[/\\s]+$", "");
    }

    /** The address with a scheme (https:// when it has none) and without the spaces around it. */
    public static String validAndFixURL(String url) {
        url = url == null ? "" : url.trim();
        if (!url.isEmpty() && !url.matches("(?i)^https?://.*"))
            url = "https://" + url;
        return url;
    }

    /** The MD5 digest of the text as lower-case hex. */
    public static String encryptor(String s) {
        try {
            StringBuilder sb = new StringBuilder();
            for (byte b : java.security.MessageDigest.getInstance("MD5").digest(s.getBytes("UTF-8")))
                sb.append(String.format("%02x", b));
            return sb.toString();
        } catch (Exception e) {
            Log.e(TAG, "encryptor E: " + e.getMessage());
            return s;
        }
    }

    public static boolean isFileExists(String path) {
        return !TextUtils.isEmpty(path) && new java.io.File(path).isFile();
    }

    /** The file's bytes in Base64 (one line). */
    public static String fileToBase64(String path) {
        try {
            return android.util.Base64.encodeToString(java.nio.file.Files.readAllBytes(new java.io.File(path).toPath()),
                    android.util.Base64.NO_WRAP);
        } catch (Exception e) {
            Log.e(TAG, "fileToBase64 E: " + e.getMessage());
            return "";
        }
    }

    /** The file name's extension without the dot ("" when it has none). */
    public static String getFileExt(String path) {
        String name = new java.io.File(path).getName();
        int dot = name.lastIndexOf('.');
        return dot < 0 ? "" : name.substring(dot + 1);
    }

    /** The message for a contact saved without a last name, which the CRM requires. */
    public static String getLastNameRequied() {
        Context context = Phone2CrmApplication.getAppContext();
        return String.format(context.getString(R.string.field_required), context.getString(R.string.last_name));
    }

    /**
     * The groups of the pattern's first match in str joined, with group numbGr replaced by replaceStr
     * (a key shown as "abcd...yz"); "" when nothing matches (as DynamicsGP's own helper).
     */
    public static String hidePartStr(String str, String patern, int numbGr, String replaceStr) {
        if (numbGr < 1 || str == null)
            return "";
        try {
            java.util.regex.Matcher pm = java.util.regex.Pattern.compile(patern).matcher(str);
            if (!pm.find() || pm.groupCount() < numbGr)
                return "";
            StringBuilder sb = new StringBuilder();
            for (int i = 1; i <= pm.groupCount(); i++)
                sb.append(i == numbGr ? replaceStr : pm.group(i));
            return sb.toString();
        } catch (Exception e) {
            Log.e(TAG, "hidePartStr; E: " + e.getMessage());
            return "";
        }
    }
}
