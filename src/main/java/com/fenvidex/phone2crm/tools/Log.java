/*
 * Writes app log lines to logcat and, once the constructor has stored a prefix and a folder in
 * static fields, also appends them to one text file per day in that folder. All output goes
 * through the static d, i and e methods, which pass it on to the synchronized write method. Before
 * any instance exists, logDir is null and write returns at once, so lines reach logcat only.
 * clearOldLogs prunes the daily files, and sendLogsByEmail calls zipLogs to pack them into a
 * single attachment for a support e-mail built from Prefs and Utils.getAppInfo.
 */
package com.fenvidex.phone2crm.tools;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import androidx.core.content.FileProvider;

import com.fenvidex.phone2crm.R;
import com.fenvidex.phone2crm.util.Constants;

import java.io.File;
import java.io.FileWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;

/**
 * The app's logger: every line goes to logcat and, once an instance has been made, is appended to
 * a daily file in the logs folder that support requests attach.
 * Levels: 0 is the most important; a line whose level is above LEVEL_TO_FILE stays in logcat only.
 * hd and he mark lines that are always written (h = "history").
 */
public class Log {
    /**
     * Lines whose level is 0 to 5 go to the file. With the defaults (d and i use 1; e, hd and he
     * use 0) every line is written, and only a caller passing 6 or more keeps a line in logcat
     * alone.
     */
    private static final int LEVEL_TO_FILE = 5;
    /**
     * This is prepended to every logcat tag but not to the tag in the file; being static, the last
     * constructor call sets it for all callers.
     */
    private static String prefix = "";
    /**
     * Null until the constructor runs, which is what keeps write and the file helpers from
     * touching disk before then.
     */
    private static File logDir;

    public Log(Context context, String prefix, String dir) {
        Log.prefix = prefix;
        // getExternalFilesDir returns null when shared storage is unavailable, so the internal
        // files dir is used instead.
        File base = context.getExternalFilesDir(null);
        logDir = new File(base != null ? base : context.getFilesDir(), dir);
        // The result of mkdirs is ignored; if the folder cannot be made, each FileWriter fails and
        // write swallows the error.
        logDir.mkdirs();
    }

    public static File getLogDir() {
        return logDir;
    }

    public static void d(String tag, String msg) {
        d(tag, msg, 1);
    }

    public static void d(String tag, String msg, int level) {
        // String.valueOf turns a null message into the text "null", so logcat always gets a
        // non-null message.
        android.util.Log.d(prefix + tag, String.valueOf(msg));
        write("D", tag, msg, level);
    }

    public static void i(String tag, String msg) {
        i(tag, msg, 1);
    }

    public static void i(String tag, String msg, int level) {
        android.util.Log.i(prefix + tag, String.valueOf(msg));
        write("I", tag, msg, level);
    }

    public static void e(String tag, String msg) {
        e(tag, msg, 0);
    }

    public static void e(String tag, String msg, int level) {
        android.util.Log.e(prefix + tag, String.valueOf(msg));
        write("E", tag, msg, level);
    }

    /**
     * Level 0 is written for any LEVEL_TO_FILE of 0 or more, so these lines reach the file even if
     * that limit is lowered.
     */
    public static void hd(String tag, String msg) {
        d(tag, msg, 0);
    }

    public static void he(String tag, String msg) {
        e(tag, msg, 0);
    }

    /**
     * Synchronized on the class, so lines from different threads are appended whole, one after
     * another, to the same file.
     */
    private static synchronized void write(String kind, String tag, String msg, int level) {
        if (logDir == null || level > LEVEL_TO_FILE)
            return;
        // Day and time come from one Date, so a line written at midnight lands in the file of the
        // day its time stamp shows.
        Date now = new Date();
        // Locale.US keeps the digits ASCII; the day forms the file name as log_ plus the
        // yyyy-MM-dd text plus .txt, so each calendar day starts a new file.
        String day = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(now);
        String time = new SimpleDateFormat("HH:mm:ss.SSS", Locale.US).format(now);
        // The true argument appends, and the file is opened and closed for every line, so nothing
        // stays buffered if the process dies.
        try (FileWriter w = new FileWriter(new File(logDir, "log_" + day + ".txt"), true)) {
            w.write(time + " " + kind + "/" + tag + ": " + msg + "\n");
        } catch (Exception ignore) {
            // logging must never break the caller
        }
    }

    /**
     * Keeps the newest maxFiles log files and deletes the rest.
     */
    public static void clearOldLogs(Context context, int maxFiles) {
        // listFiles returns null when the folder is missing or unreadable; in that case, or when
        // there are maxFiles files or fewer, nothing is deleted.
        File[] files = logDir == null ? null : logDir.listFiles();
        if (files == null || files.length <= maxFiles)
            return;
        // Names are sorted in descending order, and the yyyy-MM-dd part of the log_ names sorts by
        // date, so the newest days come first. logs.zip sorts ahead of every log_ name (s comes
        // after _), so it counts as one of the kept files.
        Arrays.sort(files, (a, b) -> b.getName().compareTo(a.getName()));
        // Example: 10 files with maxFiles 7 delete indices 7, 8 and 9, the three last in the sort;
        // failed deletes are ignored.
        for (int i = maxFiles; i < files.length; i++)
            files[i].delete();
    }

    /**
     * Starts an e-mail to support with the description and the device info; when the support
     * dialog's box is ticked (Constants.SEND_WITH_LOGS), the logs folder goes along as one zip.
     */
    public static void sendLogsByEmail(Activity activity, String description) {
        Intent email = new Intent(Intent.ACTION_SEND);
        // message/rfc822 narrows the chooser to apps that handle e-mail.
        email.setType("message/rfc822");
        // The support address is read from Prefs at call time, not cached here.
        email.putExtra(Intent.EXTRA_EMAIL, new String[]{Prefs.getPrefsPtr().getEmailLog()});
        email.putExtra(Intent.EXTRA_SUBJECT, activity.getString(R.string.log_email_subject));
        email.putExtra(Intent.EXTRA_TEXT, description + "\n\n" + Utils.getAppInfo());
        // The option defaults to true, so logs are attached unless the user has turned it off.
        if (Prefs.getPrefsPtr().getPrefsBoolByKey(Constants.SEND_WITH_LOGS, true)) {
            File zip = zipLogs();
            if (zip != null) {
                // The authority must match a FileProvider declared as the package name plus
                // .fileprovider; a mismatch makes getUriForFile throw.
                Uri uri = FileProvider.getUriForFile(activity, activity.getPackageName() + ".fileprovider", zip);
                email.putExtra(Intent.EXTRA_STREAM, uri);
                // This grants the chosen mail app read access to the content URI, without which it
                // cannot open the attachment. When zipLogs returns null, the e-mail goes without
                // one.
                email.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            }
        }
        activity.startActivity(Intent.createChooser(email, activity.getString(R.string.log_email_subject)));
    }

    /** The log files zipped into logs.zip in the logs folder; null when there are none or zipping fails. */
    private static File zipLogs() {
        File[] files = logDir == null ? null : logDir.listFiles();
        if (files == null)
            return null;
        ArrayList<String> paths = new ArrayList<>();
        for (File f : files)
            if (f.isFile() && !f.getName().equals("logs.zip"))
                paths.add(f.getAbsolutePath());
        if (paths.isEmpty())
            return null;
        // The archive is written inside the logs folder under a fixed name, which is why the loop
        // above excludes that name.
        File zip = new File(logDir, "logs.zip");
        try {
            new Archive(paths.toArray(new String[0]), zip.getAbsolutePath()).zip();
            return zip;
        } catch (Exception e) {
            // This error line is itself written to the current day's file through e, at level 0.
            e("Log", "zipLogs E: " + e.getMessage());
            return null;
        }
    }

    /** Starts an e-mail to the given address with the given subject and body. */
    public static void sendSuggestionsByEmail(Activity activity, String to, String subject, String body) {
        // ACTION_SENDTO with a bare mailto: URI limits the chooser to e-mail apps; the recipient
        // comes from EXTRA_EMAIL.
        Intent email = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"));
        email.putExtra(Intent.EXTRA_EMAIL, new String[]{to});
        email.putExtra(Intent.EXTRA_SUBJECT, subject);
        email.putExtra(Intent.EXTRA_TEXT, body);
        activity.startActivity(Intent.createChooser(email, subject));
    }
}
