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
        File dir = Prefs.getPrefsPtr().getSaveFolder() ? context.getExternalFilesDir(null) : null;
        return (dir != null ? dir : context.getFilesDir()).getAbsolutePath();
    }
}
