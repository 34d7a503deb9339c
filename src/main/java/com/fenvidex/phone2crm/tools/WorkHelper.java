package com.fenvidex.phone2crm.tools;

import android.content.Context;

/**
 * Holds the application context for work started outside an activity.
 */
public class WorkHelper {
    private static Context context;

    public WorkHelper(Context context) {
        WorkHelper.context = context.getApplicationContext();
    }
}
