/*
 * Gives the rest of the app one static place to read and change the chosen CRM account. Each call
 * builds a fresh CrmLogInfo from the stored login row, and any change is saved back at once. The
 * constructor must run first, since it stores the context that getCrmLogInfo and getConfigureCRM
 * use; it also sets the multi-mode flag and drops any cached connector. When no row can be read,
 * getters fall back to an empty string or the given default, and setters do nothing.
 * getConfigureCRM caches one connector built by newConfigureCRM and rebuilds it only when the CRM
 * type or the Dynamics GP choice changes.
 */
package com.fenvidex.phone2crm;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;

import com.fenvidex.phone2crm.CRMS.ACTEssential;
import com.fenvidex.phone2crm.CRMS.ACTPremium;
import com.fenvidex.phone2crm.CRMS.Bitrix;
import com.fenvidex.phone2crm.CRMS.Capsule;
import com.fenvidex.phone2crm.CRMS.Dynamics;
import com.fenvidex.phone2crm.CRMS.Freshsales;
import com.fenvidex.phone2crm.CRMS.FreshsalesApi;
import com.fenvidex.phone2crm.CRMS.Highrise;
import com.fenvidex.phone2crm.CRMS.MegaPlan;
import com.fenvidex.phone2crm.CRMS.Bpm;
import com.fenvidex.phone2crm.CRMS.DynamicsGP;
import com.fenvidex.phone2crm.CRMS.Oro;
import com.fenvidex.phone2crm.CRMS.Agiled;
import com.fenvidex.phone2crm.CRMS.Apptivo;
import com.fenvidex.phone2crm.CRMS.Base;
import com.fenvidex.phone2crm.CRMS.Onepage;
import com.fenvidex.phone2crm.CRMS.Pipedrive;
import com.fenvidex.phone2crm.CRMS.PipelineDeals;
import com.fenvidex.phone2crm.CRMS.ProsperWorks;
import com.fenvidex.phone2crm.CRMS.Solve;
import com.fenvidex.phone2crm.CRMS.Sugar;
import com.fenvidex.phone2crm.CRMS.Vtiger;
import com.fenvidex.phone2crm.CRMS.Workbooks;
import com.fenvidex.phone2crm.CRMS.YetiForce;
import com.fenvidex.phone2crm.CRMS.Closeio;
import com.fenvidex.phone2crm.CRMS.Hubspot;
import com.fenvidex.phone2crm.CRMS.Infusionsoft;
import com.fenvidex.phone2crm.CRMS.Insightly;
import com.fenvidex.phone2crm.CRMS.Nimble;
import com.fenvidex.phone2crm.CRMS.SalesForce;
import com.fenvidex.phone2crm.database.DBManager;
import com.fenvidex.phone2crm.structure.CrmLogInfo;
import com.fenvidex.phone2crm.tools.EntityBaseConfig;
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
    /**
     * The application context rather than the caller's, so this static field holds no activity; it
     * stays null until the constructor runs.
     */
    private static Context context;
    private static boolean multiMode;
    /** The connector of the chosen CRM: one object, as the form screen calls it again between its steps. */
    private static EntityBaseConfig configureCRM;
    /**
     * Cache key for configureCRM: the CRM name, with "/GP" appended when Dynamics GP is chosen.
     */
    private static String configureCRMType;

    public CrmData(Context context, boolean isMulti) {
        CrmData.context = context.getApplicationContext();
        multiMode = isMulti;
        // A new CrmData forgets the cached connector, so the next getConfigureCRM call builds one
        // for the current type.
        configureCRM = null;
    }

    /** The login row, or null when the table has none. */
    public static CrmLogInfo getCrmLogInfo() {
        try {
            // Any failure while reading the row is logged and turned into null, and every caller
            // below checks for that null.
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
        // indexOf gives -1 for a type not in the array, and max turns that into 0, the first
        // entry. For example, an unlisted "foo" yields 0, while the third listed type yields 2.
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
        // A missing row counts as not logged in.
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
     * The connector of the stored CRM type, or null for a type without one. The same
     * object is returned while the type stays: NewCall configures, saves and reads one form through it.
     */
    public static EntityBaseConfig getConfigureCRM() {
        String type = GetJson.getCrmName(context, "");
        // Without the suffix, switching between Dynamics and Dynamics GP would keep the old
        // connector, because both share one type name.
        String typeMode = type + (Prefs.getPrefsPtr().isDynamicsGP() ? "/GP" : ""); // dynamics: two classes
        // A type without a connector leaves the cache null, so such a type is looked up again on
        // every call.
        if (configureCRM == null || !typeMode.equals(configureCRMType)) {
            configureCRM = newConfigureCRM(context, type);
            configureCRMType = typeMode;
        }
        return configureCRM;
    }

    private static EntityBaseConfig newConfigureCRM(Context ctx, String type) {
        switch (type) {
            case "pipedrive":
                return new Pipedrive(ctx);
            case "bitrix24":
                return new Bitrix(ctx);
            case "capsule":
                return new Capsule(ctx);
            case "vtiger":
                return new Vtiger(ctx);
            case "yetiforce":
                return new YetiForce(ctx);
            case "sugarcrm":
            // Sugar and Suite share one connector class.
            case "suitecrm":
                return new Sugar(ctx);
            case "dynamics":
                // The same Prefs flag that feeds the cache key decides which Dynamics connector is
                // built.
                return Prefs.getPrefsPtr().isDynamicsGP() ? new DynamicsGP(ctx) : new Dynamics(ctx);
            case "close":
                return new Closeio(ctx);
            case "hubspot":
                return new Hubspot(ctx);
            case "nimble":
                return new Nimble(ctx);
            case "insightly":
                return new Insightly(ctx);
            case "salesforce":
                return new SalesForce(ctx);
            case "infusionsoft":
                return new Infusionsoft(ctx);
            case "freshsales":
                return new Freshsales(ctx);
            case "freshsalesapi":
                return new FreshsalesApi(ctx);
            case "highrise":
                return new Highrise(ctx);
            case "actessential":
                return new ACTEssential(ctx);
            case "actpremium":
                return new ACTPremium(ctx);
            case "megaplan":
                return new MegaPlan(ctx);
            case "DynamicsGP CRM":
                return new DynamicsGP(ctx);
            case "bpm":
                return new Bpm(ctx);
            case "oro":
                return new Oro(ctx);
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
                // Any name not listed gets no connector, so callers of getConfigureCRM must handle
                // null.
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
        // keys and values are parallel arrays: index i of one pairs with index i of the other, so
        // both must keep the same order.
        String[] keys = {CrmLogInfo.URL, CrmLogInfo.LOGIN, CrmLogInfo.PASSWORD, CrmLogInfo.CRM_KEY, CrmLogInfo.SECRET_KEY};
        String[] values = {url, user, password, key, securityKey};
        // With keepStored true, an empty or null value is skipped; with it false, null is stored
        // as "". For example, url "a" and user "" with keepStored true change only the url.
        for (int i = 0; i < keys.length; i++)
            if (!keepStored || !TextUtils.isEmpty(values[i]))
                info.setAccountParam(keys[i], "value", values[i] == null ? "" : values[i]);
        // One save after the loop writes all the changed credentials together.
        info.save();
    }

    public static void setLogged(boolean logged) {
        CrmLogInfo info = getCrmLogInfo();
        if (info == null)
            return;
        info.setLogged(logged);
        info.save();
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
        // Each credential is blanked in memory and written by the single save below; the url is
        // left untouched.
        info.setCrmUserName("");
        info.setCrmPassword("");
        info.setCrmKey("");
        info.setCrmSecurityKey("");
        info.setLogged(false);
        info.save();
    }

    public static void setAccountParam(String key, String param, String value) {
        CrmLogInfo info = getCrmLogInfo();
        if (info == null)
            return;
        // param picks which attribute of the account entry named by key is written; the credential
        // helpers in this class pass "value".
        info.setAccountParam(key, param, value);
        info.save();
    }

    /** Reloads the chosen CRM's default log_set and save_set (after the Dynamics / Dynamics GP choice). */
    public static void setDfaultCurrentCrm(Context context) {
        // log_set is reloaded before save_set, both for the context passed in rather than the
        // stored one.
        Utils.updateDB(context, "log_set");
        Utils.updateDB(context, "save_set");
    }

    /** Stores the account's security key alone (a tenant key or token set the connector keeps there). */
    public static void saveCrmSecurityKey(String securityKey) {
        // null is stored as "", so this path never writes null.
        setAccountParam(CrmLogInfo.SECRET_KEY, "value", securityKey == null ? "" : securityKey);
    }

    /** The account's spare text (ttmp column): a connector's cached setting, such as Apptivo's date format. */
    public static String getTTmp() {
        CrmLogInfo info = getCrmLogInfo();
        // Both a missing row and a null column read as "".
        return info == null || info.ttmp == null ? "" : info.ttmp;
    }

    public static void setTTmp(String value) {
        CrmLogInfo info = getCrmLogInfo();
        if (info == null)
            return;
        // The value is written as given, null included, and saved at once.
        info.ttmp = value;
        info.save();
    }
}
