/*
 * Stores the corporate settings policy as JSON text in Prefs and checks proposed setting changes
 * against it. setAllSetting replaces the whole policy and clearSetting empties it. isAllowChange
 * reads the policy on every call, so changes to it apply at once.
 */
package com.fenvidex.phone2crm.tools;

import android.text.TextUtils;
import android.widget.Toast;

import com.fenvidex.phone2crm.Phone2CrmApplication;
import com.fenvidex.phone2crm.R;

import org.json.JSONObject;

/**
 * The settings policy that comes with an active corporate key (the server's "configuration").
 */
public class CorporateSets {
    private static final String PREFS_KEY = "corporate_sets";

    public static void setAllSetting(JSONObject config) {
        // The whole object replaces any earlier policy; keys are not merged.
        Prefs.getPrefsPtr().savePrefsByKey(PREFS_KEY, config.toString());
    }

    /** Back to the defaults: no restriction. */
    public static void clearSetting() {
        Prefs.getPrefsPtr().savePrefsByKey(PREFS_KEY, "");
    }

    /**
     * The stored configuration fixes a setting by naming the value it must keep, e.g.
     * {"rule":"1","save_record":"false"}. A change to another value is refused with a toast that
     * says so. For "save_to" the value is "<indices of the entities this CRM shows> <chosen index>":
     * the fixed entity binds only when this CRM shows it.
     * @return true when the change may be made (always, without a corporate configuration)
     */
    public static boolean isAllowChange(String key, String newValue) {
        String fixed = null;
        try {
            String sets = Prefs.getPrefsPtr().getPrefsByKey(PREFS_KEY);
            if (!TextUtils.isEmpty(sets)) {
                JSONObject config = new JSONObject(sets);
                if (config.has(key))
                    fixed = config.getString(key);
            }
        } catch (Exception e) {
            Log.e("CorporateSets", "isAllowChange E: " + e.getMessage());
        }
        // Allowed when there is no policy, when the key is absent, or when the stored text cannot
        // be parsed.
        if (fixed == null)
            return true;
        String value = newValue;
        if ("save_to".equals(key)) {
            // For example, with fixed "2": "023 1" splits into "023" and "1", and "023" contains
            // "2", so "1" is compared and refused. "13 1" is allowed because "13" lacks "2".
            String[] parts = newValue.split(" ");
            if (parts.length < 2 || !parts[0].contains(fixed))
                return true;
            value = parts[1];
        }
        // The comparison ignores case, so "False" matches a fixed "false".
        if (fixed.equalsIgnoreCase(value))
            return true;
        Log.d("CorporateSets", "isAllowChange refused " + key + ": " + newValue + " (fixed " + fixed + ")");
        // The application context lets the refusal toast show without an activity; Toast still
        // needs a thread with a looper.
        Toast.makeText(Phone2CrmApplication.getAppContext(), R.string.corporate_set_locked, Toast.LENGTH_LONG).show();
        return false;
    }
}
