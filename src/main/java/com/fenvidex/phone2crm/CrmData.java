package com.fenvidex.phone2crm;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;

import com.fenvidex.phone2crm.database.DBManager;
import com.fenvidex.phone2crm.structure.CrmLogInfo;
import com.fenvidex.phone2crm.tools.Log;
import com.fenvidex.phone2crm.tools.Prefs;
import com.fenvidex.phone2crm.tools.Utils;

import java.util.Arrays;

/**
 * The chosen CRM and its account: a static front over the login row (CrmLogInfo) of table log.
 * Every call reads the row afresh, so a change saved anywhere is seen at once.
 */
public class CrmData {
    private static final String TAG = "CrmData";
    private static Context context;
    private static boolean multiMode;

    public CrmData(Context context, boolean isMulti) {
        CrmData.context = context.getApplicationContext();
        multiMode = isMulti;
    }

    /** The login row, or null when the table has none. */
    public static CrmLogInfo getCrmLogInfo() {
        try {
            return new CrmLogInfo(context);
        } catch (Exception e) {
            Log.e(TAG, "getCrmLogInfo E: " + e.getMessage());
            return null;
        }
    }

    /** The CRM type this installation is set to ("choosecrm" until one is chosen). */
    public static String getCrmTypeFromSet() {
        String type = Prefs.getPrefsPtr().getPrefsByKey("TypeCRM");
        return TextUtils.isEmpty(type) ? "choosecrm" : type;
    }

    /** The type's position in R.array.crm_types_array (parallel to crm_names_array); 0 if unknown. */
    public static int getNumberCRM(String type) {
        int pos = Arrays.asList(Phone2CrmApplication.getAppContext().getResources()
                .getStringArray(R.array.crm_types_array)).indexOf(type);
        return Math.max(pos, 0);
    }

    public static boolean isDebugMode() {
        return BuildConfig.DEBUG;
    }

    /** A call read from the phone starts in this status until the sender has handled it. */
    public static int getBeginStatusCall() {
        return DBManager.CALL_STATUS_BEGIN;
    }

    public static boolean isLogged() {
        CrmLogInfo info = getCrmLogInfo();
        return info != null && info.isLogged();
    }

    public static String getCrmPassword() {
        CrmLogInfo info = getCrmLogInfo();
        return info == null ? "" : info.getCrmPassword();
    }

    public static String getAccountParam(String key, String param, String defaultValue) {
        CrmLogInfo info = getCrmLogInfo();
        return info == null ? defaultValue : info.getAccountParam(key, param, defaultValue);
    }

    /** Shows or hides an option view (and names it) as the chosen CRM's save_set says; hidden without a login row. */
    public static void fillAdditionView(String key, View view) {
        CrmLogInfo info = getCrmLogInfo();
        if (info == null)
            view.setVisibility(View.GONE);
        else
            info.fillAdditionView(key, view);
    }

    /** Signs out: clears the active account's login, password, keys and the logged flag (the address stays). */
    public static void clearAccountCredential() {
        CrmLogInfo info = getCrmLogInfo();
        if (info == null)
            return;
        info.setCrmUserName("");
        info.setCrmPassword("");
        info.setCrmKey("");
        info.setCrmSecurityKey("");
        info.setLogged(false);
        info.save();
    }

    /** Reloads the chosen CRM's default log_set and save_set (after the Dynamics / Dynamics GP choice). */
    public static void setDfaultCurrentCrm(Context context) {
        Utils.updateDB(context, "log_set");
        Utils.updateDB(context, "save_set");
    }
}
