package com.fenvidex.phone2crm;

import android.content.Context;
import android.text.TextUtils;

import com.fenvidex.phone2crm.CRMS.Agiled;
import com.fenvidex.phone2crm.CRMS.Apptivo;
import com.fenvidex.phone2crm.CRMS.Base;
import com.fenvidex.phone2crm.CRMS.Bitrix;
import com.fenvidex.phone2crm.CRMS.Onepage;
import com.fenvidex.phone2crm.CRMS.Pipedrive;
import com.fenvidex.phone2crm.CRMS.PipelineDeals;
import com.fenvidex.phone2crm.CRMS.ProsperWorks;
import com.fenvidex.phone2crm.CRMS.Solve;
import com.fenvidex.phone2crm.CRMS.Sugar;
import com.fenvidex.phone2crm.CRMS.Vtiger;
import com.fenvidex.phone2crm.CRMS.Workbooks;
import com.fenvidex.phone2crm.CRMS.YetiForce;
import com.fenvidex.phone2crm.database.DBManager;
import com.fenvidex.phone2crm.structure.CrmLogInfo;
import com.fenvidex.phone2crm.tools.EntityBaseConfig;
import com.fenvidex.phone2crm.tools.Log;
import com.fenvidex.phone2crm.tools.Prefs;

import java.util.Arrays;

/**
 * The chosen CRM and its account: a static front over the login row (CrmLogInfo) of table log.
 * Every call reads the row afresh, so a change saved anywhere is seen at once.
 */
public class CrmData {
    private static final String TAG = "CrmData";
    private static Context context;
    private static boolean multiMode;
    /** The connector of the chosen CRM: one object, as the form screen calls it again between its steps. */
    private static EntityBaseConfig configureCRM;
    private static String configureCRMType;

    public CrmData(Context context, boolean isMulti) {
        CrmData.context = context.getApplicationContext();
        multiMode = isMulti;
        configureCRM = null;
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

    /**
     * The connector of the stored CRM type (JOBS.md's type keys), or null for a type without one. The same
     * object is returned while the type stays: NewCall configures, saves and reads one form through it.
     */
    public static EntityBaseConfig getConfigureCRM() {
        String type = GetJson.getCrmName(context, "");
        if (configureCRM == null || !type.equals(configureCRMType)) {
            configureCRM = newConfigureCRM(context, type);
            configureCRMType = type;
        }
        return configureCRM;
    }

    private static EntityBaseConfig newConfigureCRM(Context ctx, String type) {
        switch (type) {
            case "pipedrive":
                return new Pipedrive(ctx);
            case "bitrix24":
                return new Bitrix(ctx);
            case "vtiger":
                return new Vtiger(ctx);
            case "yetiforce":
                return new YetiForce(ctx);
            case "sugarcrm":
            case "suitecrm":
                return new Sugar(ctx);
            case "agiled":
                return new Agiled(ctx);
            case "zendesksell":
                return new Base(ctx);
            case "onepage":
                return new Onepage(ctx);
            case "pipelinedeals":
                return new PipelineDeals(ctx);
            case "copper":
                return new ProsperWorks(ctx);
            case "apptivo":
                return new Apptivo(ctx);
            case "solve":
                return new Solve(ctx);
            case "workbooks":
                return new Workbooks(ctx);
            default:
                Log.e(TAG, "getConfigureCRM: no connector for " + getCrmTypeFromSet());
                return null;
        }
    }

    public static boolean isMultiMode() {
        return multiMode;
    }

    public static String getCrmUrl() {
        CrmLogInfo info = getCrmLogInfo();
        return info == null ? "" : info.getCrmUrl();
    }

    public static String getCrmUserName() {
        CrmLogInfo info = getCrmLogInfo();
        return info == null ? "" : info.getCrmUserName();
    }

    public static String getCrmKey() {
        CrmLogInfo info = getCrmLogInfo();
        return info == null ? "" : info.getCrmKey();
    }

    public static String getCrmSecurityKey() {
        CrmLogInfo info = getCrmLogInfo();
        return info == null ? "" : info.getCrmSecurityKey();
    }

    /**
     * Stores the account's credentials: url, user name, password (or access token), key and security key
     * (or refresh token). With keepStored, an empty value leaves that credential as it is; without, every
     * credential takes the value given.
     */
    public static void saveCrmAccountInfo(String url, String user, String password, String key, String securityKey,
                                          boolean keepStored) {
        CrmLogInfo info = getCrmLogInfo();
        if (info == null)
            return;
        String[] keys = {CrmLogInfo.URL, CrmLogInfo.LOGIN, CrmLogInfo.PASSWORD, CrmLogInfo.CRM_KEY, CrmLogInfo.SECRET_KEY};
        String[] values = {url, user, password, key, securityKey};
        for (int i = 0; i < keys.length; i++)
            if (!keepStored || !TextUtils.isEmpty(values[i]))
                info.setAccountParam(keys[i], "value", values[i] == null ? "" : values[i]);
        info.save();
    }

    public static void setLogged(boolean logged) {
        CrmLogInfo info = getCrmLogInfo();
        if (info == null)
            return;
        info.setLogged(logged);
        info.save();
    }

    /** Signs out: every credential of the account cleared, not logged in. */
    public static void clearAccountCredential() {
        CrmLogInfo info = getCrmLogInfo();
        if (info == null)
            return;
        for (String k : new String[]{CrmLogInfo.URL, CrmLogInfo.LOGIN, CrmLogInfo.PASSWORD, CrmLogInfo.CRM_KEY,
                CrmLogInfo.SECRET_KEY})
            info.setAccountParam(k, "value", "");
        info.setLogged(false);
        info.save();
    }

    public static void setAccountParam(String key, String param, String value) {
        CrmLogInfo info = getCrmLogInfo();
        if (info == null)
            return;
        info.setAccountParam(key, param, value);
        info.save();
    }

    /** The account's spare text (ttmp column): a connector's cached setting, such as Apptivo's date format. */
    public static String getTTmp() {
        CrmLogInfo info = getCrmLogInfo();
        return info == null || info.ttmp == null ? "" : info.ttmp;
    }

    public static void setTTmp(String value) {
        CrmLogInfo info = getCrmLogInfo();
        if (info == null)
            return;
        info.ttmp = value;
        info.save();
    }
}
