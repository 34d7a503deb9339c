/*
 * Gathers static helpers used across the app: text and number formatting, URL and phone-number
 * clean-up, raw-resource and file reading, dialogs, permissions, contacts, analytics, and requests
 * to the licence server. The resource readers feed updateDB and corectSaveSets, which rebuild the
 * chosen CRM's stored settings in a CrmLogInfo row from the defaults packed with the app.
 * checkCorpKey and generateTrialKey both go through corporateRequest, which sends form fields with
 * RestClient and returns the status and the body. Almost every helper catches its exceptions, logs
 * them through Log under one tag and returns a neutral value such as "", 0, false or null, so
 * callers must check for those values rather than expect an exception.
 */
package com.fenvidex.phone2crm.tools;

import android.app.Activity;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.ContactsContract;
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
    /**
     * The tag under which every helper here logs its caught exceptions through Log.
     */
    private static final String TAG = "Utils";
    /** The maker's licence server (the same host as LogUsers). */
    private static final String CORPORATE_URL = "https://crm-logging.example/corporate/ct/";

    /** This build offers every CRM that has a connector, chosen by the user. */
    public static boolean isMulti() {
        // A constant true, so callers that branch on it always take the multi-CRM path.
        return true;
    }

    public static boolean isDebugMode(Context context) {
        // FLAG_DEBUGGABLE follows the build's debuggable setting, so the result depends on how the
        // app was built, not on any runtime switch.
        return (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }

    /** The text of a raw resource; "" for id 0 (a CRM type without that resource) or a read error. */
    public static String getDataFromRawResource(Context context, int rawId) {
        // Id 0 is what getIdentifier returns for a missing name, so the String overload below also
        // ends here and yields empty text.
        if (rawId == 0)
            return "";
        try (InputStream in = context.getResources().openRawResource(rawId)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            int n;
            // Reads in 4 KB blocks until read returns -1. The bytes are decoded once at the end as
            // UTF-8, so a multi-byte character split across two blocks stays intact.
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
        // The type is set to the CRM chosen now, so the saved row pairs the reloaded set with the
        // CRM whose defaults it came from.
        info.type = GetJson.getCrmName(context, "");
        // Only the exact kind "log_set" reloads log_set; any other value, null included, reloads
        // save_set. The other set keeps whatever the CrmLogInfo instance holds.
        if (TextUtils.equals(kind, "log_set"))
            info.log_set = getDataFromRawResource(context, GetJson.getLogSet(context));
        else
            info.save_set = getDataFromRawResource(context, GetJson.getSaveSet(context));
        info.save();
    }

    /** The number's digits only, so that one number written in two ways compares equal. */
    public static String normalizePhoneNumber(String phone) {
        // Example: "+7 (912) 345-67" becomes "791234567", and null gives an empty string.
        return phone == null ? "" : phone.replaceAll("[^0-9]", "");
    }

    /** Today as the int yyyyMMdd. */
    public static int getTodayYYYYMMDD() {
        // Locale.US keeps the digits ASCII so parseInt can read them.
        return Integer.parseInt(new SimpleDateFormat("yyyyMMdd", Locale.US).format(new Date()));
    }

    /** True when the yyyyMMdd date stored under prefKey is before today (or none is stored). */
    public static boolean isNextDay(Context context, String prefKey) {
        // A yyyyMMdd int orders like the calendar, because the year digits outweigh the month and
        // the month outweighs the day. A missing key reads as 0, which is below any real date, so
        // the result is true.
        return Prefs.getIntPrefsByKey(context, prefKey, 0) < getTodayYYYYMMDD();
    }

    public static boolean isOnline(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null manager and no active network both count as offline.
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    public static void showInforamtionAlterDialog(Context context, int titleRes, int msgRes) {
        // OK only dismisses; the dialog has no other buttons or callbacks.
        new AlertDialog.Builder(context, R.style.Mystyle_Dialog)
                .setTitle(titleRes)
                .setMessage(msgRes)
                .setPositiveButton(android.R.string.ok, (dialog, which) -> dialog.dismiss())
                .show();
    }

    /** Puts the colour resource's value where the html has colorLiteral. */
    public static String corectColorInStr(Context context, String html, String colorLiteral, int colorRes) {
        // The mask drops the alpha byte and %06x pads to six hex digits; for example, colour
        // 0xFF3366CC gives "#3366cc".
        String color = String.format("#%06x", ContextCompat.getColor(context, colorRes) & 0xFFFFFF);
        // Every occurrence of colorLiteral is replaced, not only the first.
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
            // count is stored as a long under the library's quantity key, next to the three string
            // parameters.
            bundle.putLong(FirebaseAnalytics.Param.QUANTITY, count);
            // Any failure here is logged and never reaches the caller.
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
        // Before Android M the overlay right is granted at install, so there is nothing to open. A
        // false result therefore also means the right is already held.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.canDrawOverlays(activity))
            return false;
        // The package: URI opens the settings page for this app rather than the general list.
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
        // The lambda casts context to Activity inside the try, so a non-Activity context, or a
        // device without this screen (ActivityNotFoundException), ends in false rather than a
        // crash.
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
        // Uses the application context, so it works from a service or receiver without an
        // Activity.
        Context context = Phone2CrmApplication.getAppContext();
        context.startService(new Intent(context, LineService.class));
    }

    /** The app version and the device, for the maker's records. */
    public static String getAppInfo() {
        String version = "";
        try {
            Context context = Phone2CrmApplication.getAppContext();
            // Flag 0 requests no extra package data; only versionName is read.
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            version = info.versionName;
        } catch (Exception e) {
            Log.e(TAG, "getAppInfo E: " + e.getMessage());
        }
        // If the lookup failed, the version part is empty, e.g. "v.; Android ...".
        return String.format("v.%s; Android %s; %s %s", version, Build.VERSION.RELEASE, Build.MANUFACTURER, Build.MODEL);
    }

    /** Asks the licence server about a corporate key. @return {response code, body} */
    public static String[] checkCorpKey(Context context, String corpKey, String email) {
        // Sends the key and the e-mail address as form fields to check_key.php; the result may be
        // null, as described at corporateRequest.
        return corporateRequest("check_key.php", "key", corpKey, "email", email);
    }

    /** Asks the licence server for a trial corporate key. @return {response code, body} */
    public static String[] generateTrialKey(Context context, String tag, String email, String days, String type,
                                            String name, String company, String users, String state) {
        // Sends the seven values as form fields to trial_key.php; names and values alternate in
        // the call below.
        return corporateRequest("trial_key.php", "email", email, "days", days, "type", type, "name", name,
                "company", company, "users", users, "state", state);
    }

    /**
     * params alternate name, value, name, value, and each pair becomes one form field on the
     * request.
     */
    private static String[] corporateRequest(String page, String... params) {
        try {
            RestClient client = new RestClient(CORPORATE_URL + page);
            client.addHeader("Content-Type", "application/x-www-form-urlencoded");
            // An odd count makes params[i + 1] run past the end, which the catch turns into a null
            // result.
            for (int i = 0; i < params.length; i += 2)
                client.addParam(params[i], params[i + 1]);
            client.execute(2);
            // Index 0 holds the HTTP status as text and index 1 the body, e.g. {"200", body}.
            return new String[]{String.valueOf(client.getResponseCode()), client.getResponse()};
        } catch (Exception e) {
            Log.e(TAG, "corporateRequest " + page + " E: " + e.getMessage());
            // Callers get null instead of an array on any failure, so they must test for it before
            // reading the status.
            return null;
        }
    }

    /** Logs a content-selection event: key as the item id, name and value as its name and type. */
    public static void firebaseAnalytics(Context context, String key, String name, String value) {
        try {
            Bundle bundle = new Bundle();
            // Uses the standard select-content event, so the values appear under the library's
            // item id, item name and content type fields.
            bundle.putString(FirebaseAnalytics.Param.ITEM_ID, key);
            bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, name);
            bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, value);
            FirebaseAnalytics.getInstance(context == null ? Phone2CrmApplication.getAppContext() : context)
                    .logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
        } catch (Exception e) {
            Log.e(TAG, "firebaseAnalytics E: " + e.getMessage());
        }
    }

    /** Like showInforamtionAlterDialog, for a text resource that holds HTML. */
    public static void showCustomInforamtionAlterDialog(Context context, int titleRes, int textRes) {
        // FROM_HTML_MODE_LEGACY separates block elements with blank lines, matching the older
        // Html.fromHtml behaviour.
        new AlertDialog.Builder(context, R.style.Mystyle_Dialog)
                .setTitle(titleRes)
                .setMessage(androidx.core.text.HtmlCompat.fromHtml(context.getString(textRes), androidx.core.text.HtmlCompat.FROM_HTML_MODE_LEGACY))
                .setPositiveButton(android.R.string.ok, (dialog, which) -> dialog.dismiss())
                .show();
    }

    /**
     * Opens the store page of appPackage (empty: this app); says notFoundMsg when no store app is there.
     */
    public static void RateApp(Activity activity, String appPackage, String notFoundMsg) {
        // An empty or null package falls back to this app's own package.
        String pkg = TextUtils.isEmpty(appPackage) ? activity.getPackageName() : appPackage;
        try {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + pkg)));
        } catch (android.content.ActivityNotFoundException e) {
            Log.e(TAG, "RateApp: " + e.getMessage());
            android.widget.Toast.makeText(activity, notFoundMsg, android.widget.Toast.LENGTH_LONG).show();
        }
    }

    /** The text of the raw resource of that name ("" when there is none). */
    public static String getDataFromRawResource(Context context, String rawName) {
        // getIdentifier returns 0 for an unknown name, which the int overload turns into empty
        // text.
        return getDataFromRawResource(context,
                context.getResources().getIdentifier(rawName, "raw", context.getPackageName()));
    }

    /** The device's date ("date") or time ("time") pattern for SimpleDateFormat; "" for another kind. */
    public static String getSystemDateFormat(Context context, String kind) {
        try {
            // getDateFormat returns a DateFormat, and the cast to SimpleDateFormat is needed for
            // toPattern. A format of another class throws here and ends in empty text.
            if ("date".equals(kind))
                return ((SimpleDateFormat) android.text.format.DateFormat.getDateFormat(context)).toPattern();
            // The time pattern follows only the 24-hour setting: "HH:mm" shows 14:05, while "hh:mm
            // a" shows 02:05 PM.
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
            // With Locale.US, month names and AM/PM must be in English, and the device's time zone
            // applies. A null or unparseable text throws and gives 0, which cannot be told apart
            // from the epoch.
            return new SimpleDateFormat(pattern, Locale.US).parse(text).getTime();
        } catch (Exception e) {
            Log.e(TAG, "getTimeInMillisecFromSpring1 E: " + e.getMessage());
            return 0;
        }
    }

    /** Loads the CRM's default save_set again when the raw one is of a newer version than the stored one. */
    public static void corectSaveSets(Context context) {
        try {
            CrmLogInfo info = new CrmLogInfo(context);
            // A missing resource gives empty text, and a set without a version object gives null;
            // both throw here and are caught by the outer catch, so nothing is reloaded.
            int raw = new JSONObject(getDataFromRawResource(context, GetJson.getSaveSet(context)))
                    .optJSONObject("version").optInt("number");
            // Stays -1 when the stored set is absent, is not JSON or has no version, so any raw
            // version of 0 or more wins.
            int stored = -1;
            try {
                stored = new JSONObject(info.save_set).optJSONObject("version").optInt("number");
            } catch (Exception ignored) {
            }
            // Example: stored 3 and raw 4 reload the set, while equal numbers keep the stored one.
            if (stored < raw)
                updateDB(context, "save_set");
        } catch (Exception e) {
            Log.e(TAG, "corectSaveSets E: " + e.getMessage());
        }
    }

    /** Durations from 00:15 to 08:00 in steps of 15 minutes, as "HH:MM". */
    public static List<String> getTimeArrEvry15min() {
        List<String> list = new ArrayList<>();
        // m runs 15, 30, ... 480, giving 32 entries; for example, m 75 becomes "01:15".
        for (int m = 15; m <= 8 * 60; m += 15)
            list.add(String.format(Locale.US, "%02d:%02d", m / 60, m % 60));
        return list;
    }

    /** The numbers from..to as text. */
    public static String[] getSpicificArr(int from, int to) {
        // Math.max makes a from greater than to give an empty array instead of a negative size;
        // for example, 2 and 4 give {"2", "3", "4"}.
        String[] arr = new String[Math.max(to - from + 1, 0)];
        for (int i = 0; i < arr.length; i++)
            arr[i] = String.valueOf(from + i);
        return arr;
    }

    public static int strToInt(String s, int def) {
        try {
            // Spaces around the number are allowed; null, empty or non-numeric text and values
            // beyond int range all return def.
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
        // The result is max + 3 characters long when dots are added; for example, "abcdef", 3,
        // true gives "abc...".
        return s.substring(0, max) + (withDots ? "..." : "");
    }

    /** The description with the marker text added at its end. */
    public static String changeDescription(String description, String marker) {
        // Null counts as empty, and the marker is added even when the text already holds it.
        return (description == null ? "" : description) + marker;
    }

    /** The text with the marker replaced by add; without the marker in it, add is appended. */
    public static String modifyDescription(String text, String marker, String add) {
        // The literal text "null" is treated as empty, just like a null reference.
        if (text == null || "null".equals(text))
            text = "";
        // Every occurrence of the marker is replaced; with an empty marker, add is always
        // appended.
        if (!TextUtils.isEmpty(marker) && text.contains(marker))
            return text.replace(marker, add);
        return text + add;
    }

    /** The address without the slashes and spaces at its end. */
    public static String trimEndingW(String url) {
        // Example: "host/path/ /" becomes "host/path", and null gives empty text.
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
            // %02x on a negative byte prints its unsigned value, so each byte gives exactly two
            // digits and the text is 32 characters long.
            for (byte b : java.security.MessageDigest.getInstance("MD5").digest(s.getBytes("UTF-8")))
                sb.append(String.format("%02x", b));
            return sb.toString();
        } catch (Exception e) {
            Log.e(TAG, "encryptor E: " + e.getMessage());
            // On failure the input is returned unchanged instead of a digest.
            return s;
        }
    }

    public static boolean isFileExists(String path) {
        // True only for a regular file; a directory, or an empty or null path, gives false.
        return !TextUtils.isEmpty(path) && new java.io.File(path).isFile();
    }

    /** The file's bytes in Base64 (one line). */
    public static String fileToBase64(String path) {
        try (InputStream in = new java.io.FileInputStream(path)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            int n;
            while ((n = in.read(buf)) > 0)
                out.write(buf, 0, n);
            // NO_WRAP leaves out line breaks, so the whole file comes back as one line; an
            // unreadable file gives empty text.
            return android.util.Base64.encodeToString(out.toByteArray(), android.util.Base64.NO_WRAP);
        } catch (Exception e) {
            Log.e(TAG, "fileToBase64 E: " + e.getMessage());
            return "";
        }
    }

    /** The file name's extension without the dot ("" when it has none). */
    public static String getFileExt(String path) {
        // getName is taken first, so a dot in a folder name is not read as the extension; for
        // example, "a/b.c/file.tar.gz" gives "gz" and "a/b.c/file" gives "".
        String name = new java.io.File(path).getName();
        int dot = name.lastIndexOf('.');
        return dot < 0 ? "" : name.substring(dot + 1);
    }

    /** The message for a contact saved without a last name, which the CRM requires. */
    public static String getLastNameRequied() {
        Context context = Phone2CrmApplication.getAppContext();
        // field_required must hold one %s, which receives the last-name label.
        return String.format(context.getString(R.string.field_required), context.getString(R.string.last_name));
    }
    /** A call's duration in seconds as HH:MM:SS, e.g. 75 gives "00:01:15". */
    public static String ConvertSecondToHHMMString(int seconds) {
        // Example: 3725 seconds give "01:02:05". Hours are not capped, so 360000 gives
        // "100:00:00".
        return String.format(Locale.US, "%02d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60);
    }

    /** True for a phone number as dialled or shown: digits, with only + - * # ( ) and spaces beside them. */
    public static boolean isDigitOnly(String str) {
        // The pattern needs at least one digit, so "" and "()" are false and "+1 (23) 4-5" is
        // true; a letter anywhere makes it false.
        return str != null && str.matches("[\\d+\\-*#() ]*\\d[\\d+\\-*#() ]*");
    }

    /** The phone contact's photo for this number, or null (no contact, no photo, or no contacts permission). */
    public static Bitmap retrieveContactPhoto(Context context, String phone) {
        if (TextUtils.isEmpty(phone))
            return null;
        // PhoneLookup matches the number the way the contacts provider does, so differently
        // formatted forms of one number can find the same contact; Uri.encode keeps + and # from
        // breaking the path.
        Uri lookup = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(phone));
        try (Cursor c = context.getContentResolver().query(lookup,
                new String[]{ContactsContract.PhoneLookup._ID}, null, null, null)) {
            // Only the first matching contact is used.
            if (c == null || !c.moveToFirst())
                return null;
            Uri contact = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, c.getLong(0));
            // openContactPhotoInputStream returns null when the contact has no photo, and a
            // missing contacts permission throws SecurityException, which the catch turns into
            // null.
            try (InputStream in = ContactsContract.Contacts.openContactPhotoInputStream(context.getContentResolver(), contact)) {
                return in == null ? null : BitmapFactory.decodeStream(in);
            }
        } catch (Exception e) {
            Log.e(TAG, "retrieveContactPhoto E: " + e.getMessage());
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
        // &= keeps checking every permission, and an empty array gives true.
        for (String permission : permissions)
            granted &= ContextCompat.checkSelfPermission(activity, permission) == PackageManager.PERMISSION_GRANTED;
        if (!granted && request) {
            // When a fragment makes the request, the result goes to that fragment's callback;
            // otherwise it goes to the activity's.
            if (fragment != null)
                fragment.requestPermissions(permissions, requestCode);
            else
                ActivityCompat.requestPermissions(activity, permissions, requestCode);
        }
        // The value reflects the state before any request, so while a request has just been
        // started the method still returns false.
        return granted;
    }

    /** Finalises the status of the calls the sender has finished with (DBManager.changeStatusCall), for the history pages. */
    public static void saveStatusCall() {
        com.fenvidex.phone2crm.database.DBManager.changeStatusCall();
    }

    /** The text rebuilt from the pattern's groups with group numbGr replaced ("" on no match); see MSDynamicsCustom. */
    public static String hidePartStr(String s, String regex, int numbGr, String replace) {
        return MSDynamicsCustom.hidePartStr(s, regex, numbGr, replace);
    }

    /** The XML text parsed into a DOM document (namespace-aware off), or null when it is not XML. */
    public static org.w3c.dom.Document getDocument(String xml) {
        if (TextUtils.isEmpty(xml))
            return null;
        try {
            // The default factory is not namespace-aware, so prefixed names are matched exactly as
            // written; any parse error returns null.
            return javax.xml.parsers.DocumentBuilderFactory.newInstance().newDocumentBuilder()
                    .parse(new org.xml.sax.InputSource(new java.io.StringReader(xml)));
        } catch (Exception e) {
            Log.e(TAG, "getDocument E: " + e.getMessage());
            return null;
        }
    }

    /** The times of a day every 30 minutes ("00:00" ... "23:30"): position i is i * 30 minutes. */
    public static String[] getTimeArrEvry30min() {
        String[] times = new String[48];
        for (int i = 0; i < times.length; i++)
            times[i] = String.format(java.util.Locale.US, "%02d:%02d", i / 2, i % 2 * 30);
        return times;
    }

    /** The text of the element's first descendant named tag, "" when it has none. */
    public static String getXmlValue(org.w3c.dom.Element element, String tag) {
        org.w3c.dom.NodeList nodes = element.getElementsByTagName(tag);
        // getElementsByTagName searches all descendants in document order, so the first match may
        // be nested deep, and its text includes that of its children.
        return nodes.getLength() == 0 ? "" : nodes.item(0).getTextContent();
    }
}
