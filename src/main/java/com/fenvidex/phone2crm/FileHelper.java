/*
 * Finds the folder the app stores its files under and empties its RecordedCalls subfolder,
 * deleting nested folders depth first.
 */
package com.fenvidex.phone2crm;

import android.content.Context;

import com.fenvidex.phone2crm.tools.Prefs;

import java.io.File;

/**
 * Where the app keeps its recordings.
 */
public class FileHelper {

    /** The base folder: the app's folder on the shared storage when "save folder" is on, else its private one. */
    public static String getFilePath() {
        Context context = Phone2CrmApplication.getAppContext();
        // getExternalFilesDir can return null when shared storage is unavailable, so the private
        // folder is also the fallback in that case.
        File dir = Prefs.getPrefsPtr().getSaveFolder() ? context.getExternalFilesDir(null) : null;
        return (dir != null ? dir : context.getFilesDir()).getAbsolutePath();
    }

    /** Deletes every recording in the recordings folder (getFilePath()/RecordedCalls); the folder stays. */
    public static void deleteAllRecords(Context context) {
        File[] files = new File(getFilePath(), "RecordedCalls").listFiles();
        // listFiles gives null when the folder does not exist or cannot be read, and then there is
        // nothing to delete.
        if (files == null)
            return;
        for (File file : files)
            deleteRecursive(file);
    }

    private static void deleteRecursive(File file) {
        File[] children = file.listFiles();
        if (children != null)
            for (File child : children)
                deleteRecursive(child);
        // Children go first because File.delete fails on a folder that is not empty; a failure is
        // only logged and the walk carries on.
        if (!file.delete())
            com.fenvidex.phone2crm.tools.Log.e("FileHelper", "deleteAllRecords can't delete " + file);
    }
}
