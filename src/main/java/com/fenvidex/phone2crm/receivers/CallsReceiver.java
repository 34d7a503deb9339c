package com.fenvidex.phone2crm.receivers;

import java.io.File;

/**
 * Holds the last call recording until the sender takes it.
 */
public class CallsReceiver {
    private static File audioFile;

    /** The last call's recording, handed on once. */
    public static synchronized File getAndClearAudioFile() {
        File file = audioFile;
        audioFile = null;
        return file;
    }
}
