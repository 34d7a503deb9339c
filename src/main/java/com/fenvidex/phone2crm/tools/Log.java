package com.fenvidex.phone2crm.tools;

import android.content.Context;

import java.io.File;
import java.io.FileWriter;
import java.text.SimpleDateFormat;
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
    private static final int LEVEL_TO_FILE = 5;
    private static String prefix = "";
    private static File logDir;

    public Log(Context context, String prefix, String dir) {
        Log.prefix = prefix;
        File base = context.getExternalFilesDir(null);
        logDir = new File(base != null ? base : context.getFilesDir(), dir);
        logDir.mkdirs();
    }

    public static File getLogDir() {
        return logDir;
    }

    public static void d(String tag, String msg) {
        d(tag, msg, 1);
    }

    public static void d(String tag, String msg, int level) {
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

    public static void hd(String tag, String msg) {
        d(tag, msg, 0);
    }

    public static void he(String tag, String msg) {
        e(tag, msg, 0);
    }

    private static synchronized void write(String kind, String tag, String msg, int level) {
        if (logDir == null || level > LEVEL_TO_FILE)
            return;
        Date now = new Date();
        String day = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(now);
        String time = new SimpleDateFormat("HH:mm:ss.SSS", Locale.US).format(now);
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
        File[] files = logDir == null ? null : logDir.listFiles();
        if (files == null || files.length <= maxFiles)
            return;
        Arrays.sort(files, (a, b) -> b.getName().compareTo(a.getName()));
        for (int i = maxFiles; i < files.length; i++)
            files[i].delete();
    }
}
