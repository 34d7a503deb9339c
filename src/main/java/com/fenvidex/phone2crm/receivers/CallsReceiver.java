/*
 * Turns phone-state broadcasts into one recording per call. OFFHOOK starts AudioRecordPhoneCall on
 * a new file, and IDLE stops it and publishes the file if one was written. The sender takes the
 * published file through getAndClearAudioFile, which leaves the slot empty.
 */
package com.fenvidex.phone2crm.receivers;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import androidx.core.content.ContextCompat;

import com.fenvidex.phone2crm.FileHelper;
import com.fenvidex.phone2crm.tools.AudioRecordPhoneCall;
import com.fenvidex.phone2crm.tools.Log;
import com.fenvidex.phone2crm.tools.Prefs;

import java.io.File;

/**
 * Phone-state receiver: while call recording is on ("prefsisrecordcall" and RECORD_AUDIO) it records
 * each call from off-hook to idle into the recordings folder, and holds the last recording until
 * the sender takes it.
 */
public class CallsReceiver extends BroadcastReceiver {
    private static final String LOG_TAG = "CallsReceiver";
    private static File audioFile;
    /** Static: each broadcast gets a new receiver, and the call ends in another one than it began. */
    private static AudioRecordPhoneCall recorder;
    private static String recordingPath;

    @Override
    public void onReceive(Context context, Intent intent) {
        String state = intent.getStringExtra(TelephonyManager.EXTRA_STATE);
        Log.d(LOG_TAG, "onReceive state: " + state);
        if (TelephonyManager.EXTRA_STATE_OFFHOOK.equals(state)) {
            // A non-null recorder means a call is already being recorded, so a repeated OFFHOOK
            // doesn't start a second recording.
            if (recorder == null && isRecordOn(context))
                startRecord(context, intent.getStringExtra(TelephonyManager.EXTRA_INCOMING_NUMBER));
        } else if (TelephonyManager.EXTRA_STATE_IDLE.equals(state) && recorder != null) {
            recorder.stopRecord();
            if (recorder.isAudioFileExist())
                setAudioFile(new File(recordingPath));
            recorder = null;
        }
    }

    private static boolean isRecordOn(Context context) {
        return Prefs.getBoolPrefsByKey(context, "prefsisrecordcall", false)
                && ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO)
                == PackageManager.PERMISSION_GRANTED;
    }

    private static void startRecord(Context context, String number) {
        File dir = new File(FileHelper.getFilePath() + "/RecordedCalls");
        if (!dir.exists())
            dir.mkdirs();
        // The file name is the current time in milliseconds, "_", and the number with everything
        // but digits and "+" removed. For example, "+1 555-0100" gives "+15550100"; without a
        // number, the word "call" is used.
        recordingPath = new File(dir, System.currentTimeMillis() + "_"
                + (TextUtils.isEmpty(number) ? "call" : number.replaceAll("[^\\d+]", "")) + ".mp4").getAbsolutePath();
        recorder = new AudioRecordPhoneCall(context);
        recorder.setAudioFileName(recordingPath);
        recorder.startRecord();
        if (!recorder.isRecording()) {
            Log.e(LOG_TAG, "startRecord failed: " + recorder.getStrError());
            // A failed start leaves no recorder, so the IDLE that follows does nothing.
            recorder = null;
        }
    }

    /**
     * Synchronized with getAndClearAudioFile, because the file may be read from another thread.
     */
    private static synchronized void setAudioFile(File file) {
        audioFile = file;
    }

    /** The last call's recording, handed on once. */
    public static synchronized File getAndClearAudioFile() {
        File file = audioFile;
        audioFile = null;
        return file;
    }
}
