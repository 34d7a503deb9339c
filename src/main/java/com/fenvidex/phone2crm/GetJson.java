/*
 * Maps the CRM type saved under the "TypeCRM" preference to the raw resource ids of four JSON
 * configuration sets: data-send config, save settings, log settings and debug log settings. Each
 * getter resolves the type through getCrmName with an empty name, so reading any table can also
 * rewrite the stored type to "choosecrm" on a multi-CRM build. Matching is exact and
 * case-sensitive, and a type with no case logs an error and yields 0. Callers must treat 0 as "no
 * file" before opening the resource.
 */
package com.fenvidex.phone2crm;

import android.content.Context;
import android.text.TextUtils;

import androidx.appcompat.app.AppCompatActivity;

import com.fenvidex.phone2crm.tools.Log;
import com.fenvidex.phone2crm.tools.Prefs;
import com.fenvidex.phone2crm.tools.Utils;

public class GetJson extends AppCompatActivity
{
  private static final String TAG = "GetJson";

  /**
   * Returns name when it is non-empty, and otherwise the stored "TypeCRM" value, since
   * TextUtils.isEmpty treats null and "" alike. For example, getCrmName(c, "zoho") returns "zoho",
   * and getCrmName(c, "") returns whatever is saved. The multi-CRM check runs before either
   * branch, so even a call with an explicit name can overwrite the stored type.
   */
  public static String getCrmName(Context c, String name)
  {
    // Multi-CRM builds switch the stored CRM type to the chooser when checkFirstAction() holds
    if (Utils.isMulti() && new Prefs(c).checkFirstAction())
    {
      // The write happens before the read on the return line, so an empty-name call made in this
      // same pass already returns "choosecrm".
      new Prefs(c).savePrefsByKey("TypeCRM", "choosecrm");
      Log.he(TAG, "changeTypeCrm: choosecrm");
    }

    // The stored type must be non-null for the getters below, because a Java switch on a null
    // String throws NullPointerException instead of reaching default.
    return TextUtils.isEmpty(name) ? new Prefs(c).getPrefsByKey("TypeCRM") : name;
  }

  /**
   * Selects the send-configuration file. An empty name is passed so that only the stored type
   * decides, never a caller's value.
   */
  public static int getConfigData(Context context)
  {
    String typeCRM = getCrmName(context, "");
    switch (typeCRM)
    {
      case "zoho":
        return R.raw.config_data_send_zoho;
      case "bitrix24":
        return R.raw.config_data_send_bitrix;
      case "hubspot":
        return R.raw.config_data_send_hubspot;
      case "vtiger":
        return R.raw.config_data_send_vtiger;
      case "sugarcrm":
      // Several types share one file, and the groupings differ between the four tables.
      case "suitecrm":
        return R.raw.config_data_send_sugar;
      // In this table "choosecrm" gets the suite file on its own, while getSaveSet groups it with
      // sugarcrm and suitecrm.
      case "choosecrm":
        return R.raw.config_data_send_suite;
      case "close":
      case "agiled": // Agiled's form is Close's (activity_edit_task_closeio: title, duedate, duetime)
        return R.raw.config_data_send_closeio;
      case "insightly":
        return R.raw.config_data_send_insightly;
      case "freshsales":
        return R.raw.config_data_send_freshsales;
      case "dynamics":
        return R.raw.config_data_send_dynamics_;
      case "bpm":
        return R.raw.config_data_send_bpm;
      case "apptivo":
        return R.raw.config_data_send_apptivo;
      case "onepage":
        return R.raw.config_data_send_onepage;
      case "oro":
        return R.raw.config_data_send_oro;
      case "solve":
        return R.raw.config_data_send_solve;
      case "copper":
        return R.raw.config_data_send_prosperworks;
      case "pipelinedeals":
        return R.raw.config_data_send_pipelinedeals;
      case "pipedrive":
        return R.raw.config_data_send_pipedrive;
      case "infusionsoft":
        return R.raw.config_data_send_infusionsoft;
      case "capsule":
        return R.raw.config_data_send_capsule;
      case "highrise":
        return R.raw.config_data_send_highrise;
      case "yetiforce":
        return R.raw.config_data_send_yetiforce;
      case "megaplan":
        return R.raw.config_data_send_megaplan;
      case "salesforce":
        return R.raw.config_data_send_salesforce;
      case "actessential":
        return R.raw.config_data_send_essential;
      case "actpremium":
        return R.raw.config_data_send_premium;
      case "amo":
        return R.raw.config_data_send_amo;
      case "nimble":
        return R.raw.config_data_send_nimble;
      case "workbooks":
        return R.raw.config_data_send_workbooks;
      // "freshsalesapi" shares the freshsales file here and in getSaveSet, but it has its own
      // files in both log tables.
      case "freshsalesapi":
        return R.raw.config_data_send_freshsales;
      // This key has a space and capitals and must match exactly. The lowercase "dynamics" maps to
      // a different file.
      case "DynamicsGP CRM":
        return R.raw.config_data_send_dynamics;
      case "zendesksell":
        return R.raw.config_data_send_base;
      default:
        Log.e(TAG, "getConfigData unkn CRM: " + typeCRM);
    }

    // 0 is not a valid Android resource id, so a caller that opens it without a check fails for
    // any unknown type.
    return 0;
  }

  /**
   * Selects the save-settings file. It logs the resolved type on every call, which helps trace
   * what "TypeCRM" held when a lookup returned 0.
   */
  public static int getSaveSet(Context context)
  {
    String typeCRM = getCrmName(context, "");
    Log.he(TAG, "getSaveSet CRM: " + typeCRM);

    switch (typeCRM)
    {
      case "zoho":
        return R.raw.save_set_zoho;
      case "bitrix24":
        return R.raw.save_set_bitrix;
      case "hubspot":
        return R.raw.save_set_hubspot;
      case "vtiger":
        return R.raw.save_set_vtiger;
      // "agiled" uses the yetiforce save set here, while the config table sends it to closeio and
      // both log tables send it to sugar.
      case "agiled":
        return R.raw.save_set_yetiforce;
      case "sugarcrm":
      case "suitecrm":
      // All three Sugar-family types share one save set, so the suite file used elsewhere for
      // "choosecrm" never applies here.
      case "choosecrm":
        return R.raw.save_set_sugar;
      case "close":
        return R.raw.save_set_closeio;
      case "insightly":
        return R.raw.save_set_insightly;
      case "freshsales":
      case "freshsalesapi":
        return R.raw.save_set_freshsales;
      case "dynamics":
        return R.raw.save_set_dynamics_;
      case "bpm":
        return R.raw.save_set_bpm;
      case "apptivo":
        return R.raw.save_set_apptivo;
      case "onepage":
        return R.raw.save_set_onepage;
      case "oro":
        return R.raw.save_set_oro;
      case "solve":
        return R.raw.save_set_solve;
      case "copper":
        return R.raw.save_set_prosperworks;
      case "pipelinedeals":
        return R.raw.save_set_pipelinedeals;
      case "pipedrive":
        return R.raw.save_set_pipedrive;
      case "infusionsoft":
        return R.raw.save_set_infusionsoft;
      case "capsule":
        return R.raw.save_set_capsule;
      case "highrise":
        return R.raw.save_set_highrise;
      case "yetiforce":
        return R.raw.save_set_yetiforce;
      case "megaplan":
        return R.raw.save_set_megaplan;
      case "salesforce":
        return R.raw.save_set_salesforce;
      case "actessential":
        return R.raw.save_set_essential;
      case "actpremium":
        return R.raw.save_set_premium;
      case "amo":
        return R.raw.save_set_amo;
      case "nimble":
        return R.raw.save_set_nimble;
      case "workbooks":
        return R.raw.save_set_workbooks;
      case "DynamicsGP CRM":
        return R.raw.save_set_dynamics;
      case "zendesksell":
        return R.raw.save_set_base;
      default:
        Log.e(TAG, "getSaveSet unkn CRM: " + typeCRM);
    }

    return 0;
  }

  /**
   * Selects the log-settings file for the stored type. Its mapping matches getLogSetDebug except
   * for "suitecrm".
   */
  public static int getLogSet(Context context)
  {
    String typeCRM = getCrmName(context, "");

    switch (typeCRM)
    {
      case "zoho":
        return R.raw.log_set_zoho;
      case "bitrix24":
        return R.raw.log_set_bitrix;
      case "hubspot":
        return R.raw.log_set_hubspot;
      case "vtiger":
        return R.raw.log_set_vtiger;
      case "sugarcrm":
      case "suitecrm":
      // "suitecrm" and "agiled" read the sugar log set here, and only "choosecrm" gets the suite
      // file.
      case "agiled":
        return R.raw.log_set_sugar;
      case "choosecrm":
        return R.raw.log_set_suite;
      case "close":
        return R.raw.log_set_closeio;
      case "insightly":
        return R.raw.log_set_insightly;
      case "freshsales":
        return R.raw.log_set_freshsales;
      case "dynamics":
        return R.raw.log_set_dynamics_;
      case "bpm":
        return R.raw.log_set_bpm;
      case "apptivo":
        return R.raw.log_set_apptivo;
      case "onepage":
        return R.raw.log_set_onepage;
      case "oro":
        return R.raw.log_set_oro;
      case "solve":
        return R.raw.log_set_solve;
      case "copper":
        return R.raw.log_set_prosperworks;
      case "pipelinedeals":
        return R.raw.log_set_pipelinedeals;
      case "pipedrive":
        return R.raw.log_set_pipedrive;
      case "infusionsoft":
        return R.raw.log_set_infusionsoft;
      case "capsule":
        return R.raw.log_set_capsule;
      case "highrise":
        return R.raw.log_set_highrise;
      case "yetiforce":
        return R.raw.log_set_yetiforce;
      case "megaplan":
        return R.raw.log_set_megaplan;
      case "salesforce":
        return R.raw.log_set_salesforce;
      case "actessential":
        return R.raw.log_set_essential;
      case "actpremium":
        return R.raw.log_set_premium;
      case "amo":
        return R.raw.log_set_amo;
      case "nimble":
        return R.raw.log_set_nimble;
      case "freshsalesapi":
        return R.raw.log_set_freshsalesapi;
      case "workbooks":
        return R.raw.log_set_workbooks;
      case "DynamicsGP CRM":
        return R.raw.log_set_dynamics;
      case "zendesksell":
        return R.raw.log_set_base;
      default:
        Log.e(TAG, "getLogSet unkn CRM: " + typeCRM);
    }

    return 0;
  }

  /**
   * Selects the debug variant of the log settings. It uses the same stored-type lookup and returns
   * 0 on an unknown type.
   */
  public static int getLogSetDebug(Context context)
  {
    String typeCRM = getCrmName(context, "");

    switch (typeCRM)
    {
      case "zoho":
        return R.raw.log_set_debug_zoho;
      case "bitrix24":
        return R.raw.log_set_debug_bitrix;
      case "hubspot":
        return R.raw.log_set_debug_hubspot;
      case "actessential":
        return R.raw.log_set_debug_essential;
      case "vtiger":
        return R.raw.log_set_debug_vtiger;
      case "sugarcrm":
      case "agiled":
        return R.raw.log_set_debug_sugar;
      // Unlike getLogSet, "suitecrm" moves to the suite debug file together with "choosecrm".
      case "suitecrm":
      case "choosecrm":
        return R.raw.log_set_debug_suite;
      case "close":
        return R.raw.log_set_debug_closeio;
      case "insightly":
        return R.raw.log_set_debug_insightly;
      case "freshsales":
        return R.raw.log_set_debug_freshsales;
      case "dynamics":
        return R.raw.log_set_debug_dynamics_;
      case "DynamicsGP CRM":
        return R.raw.log_set_debug_dynamics;
      case "bpm":
        return R.raw.log_set_debug_bpm;
      case "apptivo":
        return R.raw.log_set_debug_apptivo;
      case "onepage":
        return R.raw.log_set_debug_onepage;
      case "oro":
        return R.raw.log_set_debug_oro;
      case "solve":
        return R.raw.log_set_debug_solve;
      case "copper":
        return R.raw.log_set_debug_prosperworks;
      case "pipelinedeals":
        return R.raw.log_set_debug_pipelinedeals;
      case "pipedrive":
        return R.raw.log_set_debug_pipedrive;
      case "infusionsoft":
        return R.raw.log_set_debug_infusionsoft;
      case "capsule":
        return R.raw.log_set_debug_capsule;
      case "highrise":
        return R.raw.log_set_debug_highrise;
      case "yetiforce":
        return R.raw.log_set_debug_yetiforce;
      case "megaplan":
        return R.raw.log_set_debug_megaplan;
      case "salesforce":
        return R.raw.log_set_debug_salesforce;
      case "actpremium":
        return R.raw.log_set_debug_premium;
      case "amo":
        return R.raw.log_set_debug_amo;
      case "nimble":
        return R.raw.log_set_debug_nimble;
      case "freshsalesapi":
        return R.raw.log_set_debug_freshsalesapi;
      case "workbooks":
        return R.raw.log_set_debug_workbooks;
      case "zendesksell":
        return R.raw.log_set_debug_base;
      default:
        Log.e(TAG, "getLogSetDebug unkn CRM: " + typeCRM);
    }

    return 0;
  }
}
