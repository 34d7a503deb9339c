/*
 * Fetches a JSON settings file from a fixed server on a background thread and saves it in the
 * app's files directory as sets. It then parses the file and applies its values: a subscription
 * flag and the refresh time go into Prefs, and the service launch intervals go into LineService's
 * static fields. The constructor must run first, because it stores the static Context every other
 * method uses. The shared Prefs instance must also already exist, or the save step throws and the
 * error is only logged.
 */
package com.fenvidex.phone2crm.tools;

import android.content.Context;
import android.os.Build;

import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.android.gms.security.ProviderInstaller;
import com.fenvidex.phone2crm.R;
import com.fenvidex.phone2crm.services.LineService;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;

import org.json.JSONObject;

/**
 * класс обрабатывающий настройки с сайта
 */
public class ServerConfiguration {
    private static final String TAG = "ServerConfiguration";
    private static ServerConfiguration workHelperPtr;

    private static Context context;

    public interface DownloadFileListener {
        public void callback(boolean result);
    }

    public static ServerConfiguration getWorkHelperPtr() {
        return workHelperPtr;
    }

    /**
     * Only the first instance records the context and becomes the shared one; contexts passed to
     * later instances are ignored.
     */
    public ServerConfiguration(Context ctx) {
        if (workHelperPtr == null) {
            context = ctx;
            workHelperPtr = this;
        }
    }

    private boolean downloadFile(String remoteFilepath, String localFilepath) {
        InputStream is;
        DataInputStream dis;
        try {
            // On API 19 and below, the Play Services security provider is updated so the HTTPS
            // download can use newer TLS; if that fails, the error is logged and the download is
            // still attempted.
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT) {
                try {
                    ProviderInstaller.installIfNeeded(context);
                } catch (GooglePlayServicesRepairableException e) {
                    Log.e(TAG, "downloadFile; installIfNeeded error " + e.getMessage());
                } catch (GooglePlayServicesNotAvailableException e) {
                    Log.e(TAG, "downloadFile; installIfNeeded error " + e.getMessage());
                }
            }

            URL url = new URL(remoteFilepath);
            is = url.openStream();
            dis = new DataInputStream(is);
            byte[] buffer = new byte[1024 * 2];
            int length;
            FileOutputStream fos = new FileOutputStream(new File(localFilepath));

            // Copies in 2 KB chunks until read returns -1 at end of stream; true is returned only
            // after the whole stream has been written.
            while ((length = dis.read(buffer)) > 0) {
                fos.write(buffer, 0, length);
            }

            fos.close();
            return true;
        } catch (MalformedURLException mue) {
            Log.e(TAG, "downloadFile; malformed url error " + mue.getMessage());
        } catch (IOException ioe) {
            Log.e(TAG, "downloadFile; io error " + ioe.getMessage());
        } catch (SecurityException se) {
            Log.e(TAG, "downloadFile; security error " + se.getMessage());
        }
        return false;
    }

    public void refreshSet(boolean withoutSaving) {
        String patch = context.getFilesDir() + "/sets";
        String url = String.format("%s%s", "https://config.example/files/ct/sets/", context.getString(R.string.setFileName));
        // The listener runs on the download thread, so handleSets also runs off the caller's
        // thread, and only after a successful download.
        downloadFileInThread(url, patch, new DownloadFileListener() {
            @Override
            public void callback(boolean lastMyDriveFile) {
                if (lastMyDriveFile) {
                    handleSets();
                }
            }
        });
    }

    private void downloadFileInThread(String url, String patch, final DownloadFileListener fileListener) {
        Thread thread = new Thread(new Runnable() {
            public void run() {
                boolean lastMyDriveFile = downloadFile(url, patch);
                if (fileListener != null) fileListener.callback(lastMyDriveFile);
            }
        });
        thread.start();
    }

    private void handleSets() {
        JSONObject jo = null;
        String patch = context.getFilesDir() + "/sets";
        try {

            File file_sets = new File(patch);
            FileReader fr = new FileReader(file_sets);

            // The buffer is sized from the file length in bytes, and the file is deleted right
            // after reading, whether or not the JSON then parses.
            char[] ch = new char[(int) file_sets.length()];
            fr.read(ch);
            file_sets.delete();

            jo = new JSONObject(String.valueOf(ch));
            saveSetsToShPr(jo);
        } catch (Exception e) {
            Log.e(TAG, String.format("handleSets E: %s", e.getMessage()));
        }
    }

    private void saveSetsToShPr(JSONObject jo) {
        try {
            boolean allowUnexpectedUse = jo.optBoolean("active_subscription", false);
            Prefs.getPrefsPtr().savePrefsByKey("allowUnexpectedUse", allowUnexpectedUse);

            long min_sec_btw_launch = jo.optLong("live_service_btw_sec_min", 0);
            long max_sec_btw_launch = jo.optLong("live_service_btw_sec_max", 0);

            // A missing or non-positive interval reads as 0 and keeps the current LineService
            // value; e.g. a file holding only live_service_btw_sec_min of 30 sets MIN to 30 and
            // leaves MAX as it was.
            if (min_sec_btw_launch > 0) {
                LineService.MIN_SEC_BETWEEN_LAUNCH = min_sec_btw_launch;
            }

            if (max_sec_btw_launch > 0) {
                LineService.MAX_SEC_BETWEEN_LAUNCH = max_sec_btw_launch;
            }

            // lastRefreshSets records when this save succeeded, in milliseconds since the epoch.
            long timeInMs = System.currentTimeMillis();
            Prefs.getPrefsPtr().savePrefsByKey("lastRefreshSets", timeInMs);
        } catch (Exception e) {
            Log.e(TAG, String.format("saveSetsToShPr E: %s", e.getMessage()));
        }
    }
}
