/*
 * Fixed values read across the app: the runtime permissions onboarding asks for, the preference
 * key for sending logs with a support request, and a switch for row photos.
 */
package com.fenvidex.phone2crm.util;

import android.Manifest;

public class Constants {
    /** Asked for during onboarding: the call log, contacts and phone state the app watches. */
    public static final String[] PERMISSIONS_REQUIRED = {
            Manifest.permission.READ_CALL_LOG,
            Manifest.permission.READ_PHONE_STATE,
            Manifest.permission.READ_CONTACTS,
            Manifest.permission.WRITE_CONTACTS,
    };

    /** Pref key: attach the zipped logs to a support request (the dialog's box, ticked by default). */
    public static final String SEND_WITH_LOGS = "send_with_logs";

    /** The history pages show the contact's photo on each row. */
    public static final boolean USE_PHOTO = true;
}
