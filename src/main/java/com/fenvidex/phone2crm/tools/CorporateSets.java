package com.fenvidex.phone2crm.tools;

import org.json.JSONObject;

/**
 * The settings policy that comes with an active corporate key (the server's "configuration").
 */
public class CorporateSets {
    private static final String PREFS_KEY = "corporate_sets";

    public static void setAllSetting(JSONObject config) {
        Prefs.getPrefsPtr().savePrefsByKey(PREFS_KEY, config.toString());
    }

    /** Back to the defaults: no restriction. */
    public static void clearSetting() {
        Prefs.getPrefsPtr().savePrefsByKey(PREFS_KEY, "");
    }
}
