/*
 * Connects the app to a Bitrix24 portal through its REST webhook URL, and drives the edit form for
 * tasks, calls and deals sent there. Every request URL starts from the webhook base that
 * getBitrixUrl derives from the saved CRM URL. Many requests go through bitrixRequest, which turns
 * newline-separated "key=value" lines into form parameters and returns the status code and the
 * body. Logging a call creates a crm.activity, then uploads any voice or note recording into a
 * per-user disk folder and appends a link to the activity description. The storage id, the folder
 * id and the deal stage list are cached in Prefs; the first two are "user:id" strings that are
 * cleared when an upload or a folder lookup fails. The form side fills defaults after inflation,
 * reads widgets back into the item configuration in saveDataToJson, and loads the stage spinner
 * from the cache or with a background task.
 */
package com.fenvidex.phone2crm.CRMS;

import android.content.Context;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.fenvidex.phone2crm.CrmData;
import com.fenvidex.phone2crm.R;
import com.fenvidex.phone2crm.interfaces.IBaseConfig;
import com.fenvidex.phone2crm.structure.ContactInfo;
import com.fenvidex.phone2crm.tools.CallDetails;
import com.fenvidex.phone2crm.tools.EntityBaseConfig;
import com.fenvidex.phone2crm.tools.ErrorLog;
import com.fenvidex.phone2crm.tools.Log;
import com.fenvidex.phone2crm.tools.Prefs;
import com.fenvidex.phone2crm.tools.RestClient;
import com.fenvidex.phone2crm.tools.Utils;

import java.io.File;
import java.net.HttpURLConnection;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Bitrix extends EntityBaseConfig implements IBaseConfig {
    private final String LOG_TAG = "Bitrix24";

    /**
     * Prefs key holding the raw crm.dealcategory.stage.list response; once it is non-empty,
     * afterConfigureInflateView parses it instead of calling the network.
     */
    private final String BITRIX_STAGE_LIST = "bitrixStageList";
    /**
     * Prefs key for the cached disk storage id, stored as "<user>:<storage id>" so that a value
     * cached for a different CRM user is ignored.
     */
    private final String BITRIX_STORAGE_ID_KEYS = "BitrixStorIdkey";
    /**
     * Same "<user>:<folder id>" format, for the upload folder found or created by
     * bitrixGetFolderIdForAttachFile.
     */
    private final String BITRIX_FOLDER_ID_KEYS = "BitrixFolderIdkey";
    private final String DEAL="deal";
    /**
     * Separator between "key=value" entries in the parameter strings given to bitrixRequest, which
     * splits on it; values that may hold a newline have their newlines turned into spaces before
     * they are added.
     */
    private final String CR = "\n";

    /**
     * Form defaults in epoch milliseconds, set by afterConfigureInflateView only when the saved
     * value is -1.
     */
    long startTime, endTime, startDate, endDate;
 /**
  * Stage names and their STATUS_ID codes, filled in parallel by getStage, so index i of one list
  * matches index i of the other and the stage spinner position can select the code.
  */
 private List<String> stageList = null;
 private List<String> stageCodeList = null;



    /**
     * Sets the date and time display formats for the form; a Japanese default locale replaces both
     * with patterns that use Japanese unit characters.
     */
    public Bitrix(Context context){
        super(context);
        this.setDateFormat("MM/dd/yyyy");
        this.setTimeFormat("HH:mm");
        if (Locale.getDefault().getLanguage().equalsIgnoreCase("ja")) {
            this.setDateFormat("yyyy年 MM月 dd日");
            this.setTimeFormat("HH時 mm分");
        }

    }

    @Override
    public void correctSaveSet(Context context) {
        Utils.corectSaveSets(context);
    }

 /**
  * Uploads a local file as base64 into the user's upload folder through disk.folder.uploadfile and
  * returns the file's DETAIL_URL. It returns null when no folder id is available and "" when the
  * file reads as empty. Any other failure also returns null, and in that case both cached ids are
  * cleared, so the next call resolves the storage and the folder again.
  */
 private String bitrixAttachFile(Context ctx, String fileName) {
      try {
          // Uses the cached folder id when one is stored for the current user; otherwise it looks
          // the folder up or creates it.
          int idFold = bitrixGetFolderIdForAttachFile(false);
          if (idFold <= -1) return null;
          String fld_id = "" + idFold;
          String fileB64 = Utils.fileToBase64(fileName);
          if (TextUtils.isEmpty(fileB64)) return "";
          Uri uri = Uri.parse(fileName);
          Log.d(LOG_TAG, "bitrixAttachFile " + uri.getLastPathSegment());
          String url = getBitrixUrl() + "disk.folder.uploadfile/";
          RestClient client = new RestClient(url);
          client.addHeader("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8");
          client.addParam("id", fld_id);
          // The upload name is the last path segment of the local path, sent both as
          // fileContent[0] and as data[NAME]; fileContent[1] carries the base64 body.
          client.addParam("fileContent[0]", uri.getLastPathSegment());
          client.addParam("fileContent[1]", fileB64);
          client.addParam("data[NAME]", uri.getLastPathSegment());

          client.execute(2);
          String response = client.getResponse();
          Log.d(LOG_TAG, String.format("bitrixAttachFile code: %s resp: %s ", client.getResponseCode(), response));
          if (client.getResponseCode() == HttpURLConnection.HTTP_OK) {
              JSONObject jo = new JSONObject(client.getResponse());
              // On a 200 the method returns here, so the caches below stay intact; a response
              // without DETAIL_URL gives "".
              return jo.getJSONObject("result").optString("DETAIL_URL");
          }
      } catch(Exception e){
          Log.e(LOG_TAG, "bitrixAttachFile E: " + e.getMessage());
      }
     Prefs.getPrefsPtr().savePrefsByKey(BITRIX_FOLDER_ID_KEYS, "");
     Prefs.getPrefsPtr().savePrefsByKey(BITRIX_STORAGE_ID_KEYS, "");
      return null;
  }

  /**
   * Resolves the id of a folder named "CT_Multi" that the current user created inside their
   * storage. Unless forceUpdate is set, the cached "user:id" value is tried first. Otherwise it
   * lists the storage's children, filtered by type, creator and name, and takes the first hit;
   * when nothing is found it creates the folder with disk.folder.addsubfolder. Each found or
   * created id is cached, and failure clears both caches and returns -1.
   */
  private int bitrixGetFolderIdForAttachFile(boolean forceUpdate) {
      // The storage lookup also honours forceUpdate, so the forced call in crmTestAll queries both
      // levels again.
      int idStorage = getStorageId(forceUpdate);
      if (idStorage == -1) return -1;
      String response;
      int idFolder = -1;
      String crmUserName = CrmData.getCrmUserName();
      if (!forceUpdate) {
          try {
              String prefVal = Prefs.getPrefsPtr().getPrefsByKey(BITRIX_FOLDER_ID_KEYS);
              if (!TextUtils.isEmpty(prefVal)) {
                  // Cache check: "7:123" splits into user "7" and id "123"; the id is used only
                  // when the user part equals the current CRM user name.
                  String[] arr = prefVal.split(":");
                  if (arr != null) {
                      if (arr[0].equals(crmUserName)) idFolder = Utils.strToInt(arr[1], -1);
                      else
                          Log.e(LOG_TAG, String.format("getFolderIdForAttachFile Err: ch user!"));
                  }
                  // A cache miss or a user mismatch leaves idFolder at -1, and the method falls
                  // through to the network lookup.
                  if (idFolder != -1) return idFolder;
              }
          } catch (Exception e) {
              Log.e(LOG_TAG, String.format("getFolderIdForAttachFile E1: %s", e.getMessage()));
          }
      }
      String url = getBitrixUrl();
      String idStor = "" + idStorage;
      RestClient client;
      try {
          url += "disk.folder.getchildren/";
          client = new RestClient(url);
          Log.d(LOG_TAG, String.format("getFolderIdForAttachFile stId:%d userId:%s url: %s", idStorage, crmUserName, "disk.folder.getchildren/"));
          client.addHeader("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8");
          client.addParam("id", idStor);
          client.addParam("filter[TYPE]", "folder");
          client.addParam("filter[CREATED_BY]", crmUserName);
          client.addParam("filter[NAME]", "CT_Multi");
          client.execute(1);
          response = client.getResponse();
          Log.d(LOG_TAG, String.format("getFolderIdForAttachFile code: %s resp: %s ", client.getResponseCode(), response));
      } catch (Exception e) {
          Log.e(LOG_TAG, "getFolderIdForAttachFile E: " + e.getMessage());
          Prefs.getPrefsPtr().savePrefsByKey(BITRIX_FOLDER_ID_KEYS, "");
          Prefs.getPrefsPtr().savePrefsByKey(BITRIX_STORAGE_ID_KEYS, "");
          return idFolder;
      }
      // Any non-200 answer to the lookup, or an empty result, falls through to creating the
      // folder.
      if (client.getResponseCode() == HttpURLConnection.HTTP_OK) {
          try {
              JSONObject jo = new JSONObject(response);
              int total = jo.optInt("total", 0);
              if (total > 0) {
                  JSONArray jsonArray = jo.optJSONArray("result");
                  if (jsonArray != null) {
                      // When several folders match, only the first one returned is used.
                      String folderUnitID = jsonArray.getJSONObject(0).optString("ID");
                      if (!TextUtils.isEmpty(folderUnitID)) {
                          Log.d(LOG_TAG, String.format("getFolderIdForAttachFile id: %s ", folderUnitID), 5);
                          // Cached as "<user>:<id>", for example "7:415".
                          Prefs.getPrefsPtr().savePrefsByKey(BITRIX_FOLDER_ID_KEYS, String.format("%s%s%s", crmUserName, ":", folderUnitID));
                          return Utils.strToInt(folderUnitID, -1);
                      }
                  }
              }
          } catch (Exception e) {
              Log.e(LOG_TAG, String.format("getFolderIdForAttachFile E1: %s", e.getMessage()));
          }
      }
      // no folder found: create it
      try {
          // The parent is the storage root id from getStorageId, and the name matches the filter
          // used above, so the next lookup finds this folder.
          String prm = "";
          prm = prm.concat("id=" + idStor + CR);
          prm = prm.concat("data[NAME]=" + "CT_Multi");
          String[] str = bitrixRequest(context, 1, "disk.folder.addsubfolder/", prm);
          if (client.getResponseCode() == HttpURLConnection.HTTP_OK) {
              try {
                  JSONObject jo = new JSONObject(str[1]);
                  // optInt falls back to 0 when ID is missing, and that 0 is then cached and
                  // returned.
                  int fold_id = jo.getJSONObject("result").optInt("ID", 0);
                  Prefs.getPrefsPtr().savePrefsByKey(BITRIX_FOLDER_ID_KEYS, String.format("%s%s%d", crmUserName, ":", fold_id));
                  return fold_id;
              } catch (Exception e) {
                  Log.d(LOG_TAG, String.format("getFolderIdForAttachFile E2: %s ", e.getMessage()));
              }
          }
      } catch (Exception e) {
          Log.e(LOG_TAG, "getFolderIdForAttachFile E: " + e.getMessage());
      }
      Prefs.getPrefsPtr().savePrefsByKey(BITRIX_FOLDER_ID_KEYS, "");
      Prefs.getPrefsPtr().savePrefsByKey(BITRIX_STORAGE_ID_KEYS, "");
      return idFolder;
  }

  /**
   * Finds the storage root folder id for the current user. User name "1" queries
   * disk.folder.getchildren and any other name queries disk.storage.getlist, both without
   * parameters. It scans the first "total" entries of result for an ENTITY_ID equal to the user
   * name, ignoring case, and returns that entry's ROOT_OBJECT_ID. A 401 with INVALID_CREDENTIALS,
   * and every other miss, give -1.
   */
  private int bitrixGetListStorageForNonAdmin() {
      int idStorage = -1;
      String response;
      String url = getBitrixUrl();
      String urlPatch;
      if ("1".equals(CrmData.getCrmUserName())) {
          urlPatch = "disk.folder.getchildren/";
      } else {
          urlPatch = "disk.storage.getlist/";
      }
      try {
          RestClient client = new RestClient(url + urlPatch);
          Log.d(LOG_TAG, "getListStorageForNonAdmin url: " + urlPatch);
          client.addHeader("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8");
          client.execute(1);
          response = client.getResponse();
          Log.d(LOG_TAG, String.format("getListStorageForNonAdmin code: %d response: %s ", client.getResponseCode(), response));
          if (client.getResponseCode() == HttpURLConnection.HTTP_OK) {
              JSONObject jo = new JSONObject(response);
              int total = jo.optInt("total", 0);
              if (total > 0) {
                  JSONArray jsonArray = jo.optJSONArray("result");
                  if (jsonArray != null) {
                      for (int i = 0; i < total; i++) {
                          JSONObject json = jsonArray.getJSONObject(i);
                          String entityId = json.getString("ENTITY_ID");
                          if (entityId.equalsIgnoreCase(CrmData.getCrmUserName())) {
                              String id = json.optString("ROOT_OBJECT_ID");
                              if (!TextUtils.isEmpty(id)) {
                                  Log.d(LOG_TAG, String.format("getListStorageForNonAdmin id: %s ", id));
                                  return Utils.strToInt(id, -1);
                              }
                          }
                      }
                  }
              }
          } else if (client.getResponseCode() == HttpURLConnection.HTTP_UNAUTHORIZED) {
              if (response.contains("INVALID_CREDENTIALS")) return -1;
          }
      } catch (Exception e) {
          Log.e(LOG_TAG, "getListStorageForNonAdmin E: " + e.getMessage());
      }
      return idStorage;
  }

    /**
     * Runs the connection test. It logs in first and returns an empty login result unchanged.
     * Otherwise it returns {"keys":[...]} with two key/value rows: the login status, and the
     * storage access status from a forced folder lookup. The second row reuses the success text,
     * unless the folder id is -1; then it shows the error text and adds any ErrorLog message as
     * "msg".
     */
    @Override
    public String crmTestAll(Context context, String CrmName, String CrmLogin, String CrmPassword, String CrmKey)
            throws Exception{
        Log.d(LOG_TAG, "crmTestAll");
        String val = crmLogin(context, CrmName, CrmLogin, CrmPassword, CrmKey);
        if (TextUtils.isEmpty(val)) return val;
        JSONObject jo = new JSONObject();
        JSONArray ja = new JSONArray();
        JSONObject json = new JSONObject();
        // set login status
        json.put("key", context.getResources().getString(R.string.con_connected));
        val = context.getResources().getString(R.string.con_success);
        json.put("value", val);
        ja.put(ja.length(), json);
        // set storage access status
        int id = bitrixGetFolderIdForAttachFile(true);
        json = new JSONObject();
        if (id == -1) {
            String s =  ErrorLog.get();
            if (!TextUtils.isEmpty(s)) json.put("msg", s);
            val = context.getResources().getString(R.string.con_error);
        }
        json.put("key", context.getResources().getString(R.string.storage_access));
        json.put("value", val);
        ja.put(ja.length(), json);
        jo.put("keys", ja);
        return jo.toString();
    }

    @Override
    public String crmLogin(Context context, String Url, String CrmLogin, String CrmPassword, String CrmKey) throws Exception{
        if (TextUtils.isEmpty(Url)) return "";
        return loginBitrix(context, Url);
    }

    /**
     * Returns the created activity id, or "" when no CRM URL is saved or the send fails.
     */
    @Override
    public String sendDataAboutCallToCrm(Context context, ContactInfo contactInfo) throws Exception {
        if (TextUtils.isEmpty(CrmData.getCrmUrl())) return "";
        return sendCallToBitrixCrm(context, contactInfo);
    }

    /**
     * Clears ErrorLog, checks the payload, then dispatches on typeDataSend: "task", "call" or the
     * DEAL constant, ignoring case. An unknown type or a missing CRM URL returns false.
     */
    @Override
    public boolean sendDataToCrm(Context context, ContactInfo contactInfo, JSONObject jsonObject) throws Exception {
        ErrorLog.clear();
        if (jsonObject == null) {
            Log.e(LOG_TAG, "sendDataToCrm: Empty JSON");
            ErrorLog.set(0, "Empty JSON", "", "");
            return false;
        }
        String typeDataSend = jsonObject.optString("typeDataSend");
        if (TextUtils.isEmpty(typeDataSend)) {
            Log.e(LOG_TAG, "sendDataToCrm: Unkn TypeDataSend");
            ErrorLog.set(0, "Unkn TypeDataSend", "", "");
            return false;
        }
        if (TextUtils.isEmpty(CrmData.getCrmUrl())) return false;

        if ("task".equalsIgnoreCase(typeDataSend))return sendTaskToBitrixCrm(context, contactInfo, jsonObject);
        else if ("call".equalsIgnoreCase(typeDataSend)) return sendCallToBitrixCrm(context, contactInfo, jsonObject);
        else if (DEAL.equalsIgnoreCase(typeDataSend)) return createDealsInBitrixCrm(context, contactInfo, jsonObject);
        return false;
    }

    @Override
    public String createContactInCrm(Context context, ContactInfo contactInfo) throws Exception {
        if (TextUtils.isEmpty(CrmData.getCrmUrl())) return "";
        return createContactInBitrixCrm(context, contactInfo);
    }

    @Override
    public JSONArray searchObjectEvent(Context context, String srchNumber, boolean exactSearch) throws Exception{
        // Returns null without a saved CRM URL; otherwise it returns the combined contact, lead
        // and company matches, which may be empty.
        if (TextUtils.isEmpty(CrmData.getCrmUrl())) return null;
        return getContactFromBitrixCrmByPhone(context, srchNumber);
    }

    @Override
    public JSONArray searchObjectID(Context context, JSONArray idNumber) throws Exception{
        // Each element of idNumber must carry "Id" and "Type"; the lookup itself is in
        // getContactFromBitrixById.
        if (TextUtils.isEmpty(CrmData.getCrmUrl())) return null;
        return getContactFromBitrixById(context, idNumber);
    }

    @Override
    public boolean updateDataAboutCallToCrm(Context context, String eventId, String filePath) throws Exception {
        // eventId is a crm.activity id, and filePath is the link that gets appended to that
        // activity's description.
        if (TextUtils.isEmpty(CrmData.getCrmUrl())) return false;
        return addCallRecordToTask(eventId, filePath);
    }

    /**
     * Normalizes the URL to the webhook base plus "profile" and calls it. On a 200 it saves the
     * account with CrmData.saveCrmAccountInfo, using the webhook base, the user ID and the trimmed
     * "NAME LAST_NAME", and returns that name. A network failure, a non-200 code or an empty name
     * return ""; only the first two set an ErrorLog message.
     */
    private String loginBitrix(Context ctx, String url) throws Exception {
        Log.d(LOG_TAG, "loginBitrix");
        if (!TextUtils.isEmpty(url)) {
            Log.he(LOG_TAG, "loginBitrix url: " + bitrixGetUrlWithWebhook(url, true));
            // A URL that already contains "profile" is used unchanged. Otherwise anything after
            // the token is dropped and "profile" is appended, so ".../rest/7/abc123/crm.lead.list"
            // becomes ".../rest/7/abc123/profile".
            if (!url.contains("profile")) {
                url = bitrixGetUrlWithWebhook(url, false);
                url += "profile";
            }
            String userId;
            // _url is the bare webhook base. It is what gets saved, so later calls through
            // getBitrixUrl start from it.
            String _url = bitrixGetUrlWithWebhook(url, false);
            RestClient client = new RestClient(url);
            Log.d(LOG_TAG, "loginBitrix url " + bitrixGetUrlWithWebhook(url, true));
            client.addHeader("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8");
            try {
                client.execute(1);
            } catch (Exception e) {
                ErrorLog.set(0, ctx.getString(R.string.unable_resolve_host), "");
                Log.e(LOG_TAG, "loginBitrix E0: " + e.getMessage());
                return "";
            }
            try {
                String response = client.getResponse();
                int code = client.getResponseCode();
                Log.d(LOG_TAG, "loginBitrix code: " + code + " response: " + response);
                if (code == HttpURLConnection.HTTP_OK) {
                    JSONObject json = new JSONObject(response);
                    json = json.getJSONObject("result");
                    String val = (json.optString("NAME") + " " + json.optString("LAST_NAME")).trim();
                    userId = json.optString("ID");
                    if (!TextUtils.isEmpty(val)) {
                        CrmData.saveCrmAccountInfo(_url, userId, "", val, "", true);
                        return val;
                    }
                } else ErrorLog.set(0, ctx.getString(R.string.url_invalid), "");
            } catch (Exception e) {
                Log.e(LOG_TAG, "loginBitrix E: " + e.getMessage());
            }
        }
        return "";
    }

/**
 * Looks up the id of the current user's disk storage root. The cached "user:id" value is used
 * unless forceUpdate is set or the value belongs to another user. Otherwise disk.storage.getlist
 * is paged with start, filtered to user storages of this user, and each user entry is checked two
 * ways: a NAME equal to the CRM key sets customId, and an ENTITY_ID equal to the user sets
 * storageId. A key match wins, and the first page that yields any match is cached and returned.
 */
private int getStorageId(boolean forceUpdate) {
    int storageId = -1, customId = -1;
    String crmUserName = CrmData.getCrmUserName();
    String name = "", _ID="";
    if (!forceUpdate) {
        try {
            String prefVal = Prefs.getPrefsPtr().getPrefsByKey(BITRIX_STORAGE_ID_KEYS);
            if (!TextUtils.isEmpty(prefVal)) {
                String[] arr = prefVal.split(":");
                if (arr != null) {
                    if (arr[0].equals(crmUserName)) storageId = Utils.strToInt(arr[1], -1);
                    else Log.e(LOG_TAG, String.format("getStorageId Err: ch user!"));
                }
                if (storageId != -1) return storageId;
            }
        } catch (Exception e) {
            Log.e(LOG_TAG, String.format("getStorageId E1: %s", e.getMessage()));
        }
    }
    try {
        ErrorLog.clear();
        String crmKey = CrmData.getCrmKey();
        String url = "disk.storage.getlist";
        Log.d(LOG_TAG, String.format("getStorageId url: %s", url));
        // start is the paging offset. It is replaced by the response's "next" value, and optInt
        // returns -1 when "next" is absent, which ends the loop after the last page.
        int start = 0;
        // page through the storage list until a matching user storage is found
        while (start >= 0) {
            String prm = "";
            prm = prm.concat("filter[ENTITY_TYPE]=" + "user" + CR);
            // Without a user name no ENTITY_ID filter is sent, so every user storage the webhook
            // can see is listed.
            if (!TextUtils.isEmpty(crmUserName)) prm = prm.concat("filter[ENTITY_ID]=" + crmUserName + CR);
            prm = prm.concat("start=" + start);
            Log.d(LOG_TAG, String.format("getStorageId url: %s start: %d", url, start));
            String[] str = bitrixRequest(context, 1, url, prm);
            // A network failure returns storageId, which is still -1 at this point.
            if (str == null) return storageId;
            if ((HttpURLConnection.HTTP_OK + "").equals(str[0])) {
                JSONObject jo = new JSONObject(str[1]);
                int total = jo.getInt("total");
                if (total > 0) {
                    start = jo.optInt("next", -1);
                    JSONArray ja = jo.optJSONArray("result");
                    for (int i = 0; i < ja.length(); i++) {
                        JSONObject json = (JSONObject) ja.get(i);
                        String type = json.optString("ENTITY_TYPE");
                        if ("user".equals(type)) {
                            name = json.optString("NAME");
                            _ID = json.optString("ENTITY_ID");
                            String stId = json.optString("ROOT_OBJECT_ID");
                            // A storage whose NAME equals the CRM key sets customId, so that
                            // storage is chosen over the user's own.
                            if (!TextUtils.isEmpty(name)) if (name.equals(crmKey))
                                customId = Integer.parseInt(stId);
                            if (!TextUtils.isEmpty(_ID)) if (_ID.equals(crmUserName)) {
                                storageId = Integer.parseInt(stId);
                                // The user's own storage becomes the fallback custom id when no
                                // key match has been seen yet.
                                if (customId == -1) customId = storageId;
                            }
                            // Stops scanning the page once the user's storage is also the chosen
                            // one; after a match no further pages are fetched.
                            if (customId > -1) if (storageId == customId) break;
                        }
                    }
                    if (customId != -1) storageId = customId;
                    if (customId != -1) {
                        if (TextUtils.isEmpty(crmUserName)) crmUserName = "";
                        // For example, user "7" with storage 15 is cached as "7:15", and an empty
                        // user name is cached as ":15".
                        Prefs.getPrefsPtr().savePrefsByKey(BITRIX_STORAGE_ID_KEYS, String.format("%s%s%d", crmUserName, ":", storageId));
                        return storageId;
                    }
                } else start = -1;
            } else {
                // A non-200 body is parsed for error_description, which goes to ErrorLog together
                // with the HTTP code. An insufficient_scope answer also clears the cache. The
                // method then returns -1 without paging further.
                JSONObject json = new JSONObject(str[1]);
                String error_desc = json.optString("error_description");
                if (!TextUtils.isEmpty(error_desc)) ErrorLog.set(Integer.parseInt(str[0]), "", error_desc);
                if (str[1].contains("insufficient_scope")) Prefs.getPrefsPtr().savePrefsByKey(BITRIX_STORAGE_ID_KEYS, "");
                return -1;
            }
        }
    } catch (Exception e) {
        Log.e(LOG_TAG, String.format("getStorageId E: %s", e.getMessage()));
    }
    return -1;
}

/**
 * Creates the CRM record chosen by getAccountType and returns {"name","id"} as a string, or "" on
 * failure. Type 2 goes to bitrixCrmAddCompany and returns the company title and id. Type 0 posts
 * crm.lead.add with a title, and type 1 posts crm.contact.add and links a company found or created
 * by name. Each outcome is recorded with CallDetails.event under cr_account, cr_lead or
 * cr_contact.
 */
private String createContactInBitrixCrm(Context ctx, ContactInfo contactInfo) throws Exception {
    String msgErr = "";
    int ok = 1;
    String msg, resp = "";
    JSONObject jo;
    RestClient client = null;
    String entity = "cr_account";
    try {
        int accType = getAccountType(contactInfo);
        if (accType == 2) {
            jo = new JSONObject();
            entity = "cr_account";
            int compId = bitrixCrmAddCompany(ctx, "", contactInfo);
            if (compId != -1) {
                jo.put("name", contactInfo.company.trim());
                jo.put("id", compId);
            } else return "";
            return jo.toString();
        } else if (accType == 0) {
            entity = "cr_lead";
            client = new RestClient(getBitrixUrl() + "crm.lead.add/");
            client.addParam("fields[COMPANY_TITLE]", contactInfo.company);
            client.addParam("fields[LAST_NAME]", contactInfo.lastName);
            // Clearing a first name that equals the last name keeps the title and NAME from
            // doubling, so "Ann"/"Ann" gives the title "Ann". This changes contactInfo itself.
            if (TextUtils.equals(contactInfo.lastName, contactInfo.firstName))
                contactInfo.firstName = "";
            // Title fallback: the trimmed "first last", else the company, else the phone number;
            // when all are empty no TITLE is sent.
            msg = String.format("%s %s", contactInfo.firstName, contactInfo.lastName).trim();
            if (TextUtils.isEmpty(msg)) msg = contactInfo.company;
            if (TextUtils.isEmpty(msg)) msg = contactInfo.number;
            if (!TextUtils.isEmpty(msg)) client.addParam("fields[TITLE]", msg);

        } else if (accType == 1) {
            entity = "cr_contact";
            client = new RestClient(getBitrixUrl() + "crm.contact.add/");
            if (!TextUtils.isEmpty(contactInfo.lastName))
                client.addParam("fields[LAST_NAME]", contactInfo.lastName);
            if (!TextUtils.isEmpty(contactInfo.company)) {
                // The company is looked up by exact title and created only when the search returns
                // nothing; -1 leaves COMPANY_ID unset.
                int id = bitrixCrmSerchOrAddCompany(ctx, contactInfo.company);
                if (id != -1) client.addParam("fields[COMPANY_ID]", String.valueOf(id));
            }
        }
        client.addHeader("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8");
        // Fields shared by leads and contacts: first name, one phone, comments and a fixed
        // SOURCE_ID.
        if (!TextUtils.isEmpty(contactInfo.firstName)) if (client != null) {
            client.addParam("fields[NAME]", contactInfo.firstName);
        }
        if (!TextUtils.isEmpty(contactInfo.number))
            client.addParam("fields[PHONE][0][VALUE]", contactInfo.number);
        if (!TextUtils.isEmpty(contactInfo.description))
            client.addParam("fields[COMMENTS]", contactInfo.description);
        client.addParam("fields[SOURCE_ID]", "Call Tracker");

        try {
            Log.d(LOG_TAG, "createContact");
            client.execute(2);
        } catch (Exception e) {
            ErrorLog.set(0, ctx.getString(R.string.unable_resolve_host), "");
            Log.e(LOG_TAG, "createContact E4: " + e.getMessage());
            CallDetails.event(contactInfo.callHistoryId, entity, -1, contactInfo.name, e.getMessage());
            return "";
        }
        resp = "";
        resp = client.getResponse();
        ok = 1;
       if (resp != null) {

           Log.d(LOG_TAG, String.format("createContact code %d resp: %s", client.getResponseCode(), resp));
           // A body without error_description counts as success, and its "result" is the new id;
           // the returned name is the trimmed "first last", which can be empty.
           jo = new JSONObject(resp);
           String errDescr = jo.optString("error_description");
           msg = (contactInfo.firstName + " " + contactInfo.lastName).trim();
           if (TextUtils.isEmpty(errDescr)) {
               JSONObject result = new JSONObject();
               result.put("name", msg) ;
               int id = jo.getInt("result");
               result.put("id", id);
               CallDetails.event(contactInfo.callHistoryId, entity, ok, msg, "" + id);
               return result.toString();
           } else {
               // The API's error_description becomes the message of the final CallDetails.event
               // below.
               resp = jo.getString("error_description");
               Log.e(LOG_TAG, "createContact Err: " + resp);
               msgErr = resp;
           }
       } else {
           CallDetails.event(contactInfo.callHistoryId, entity, -1, contactInfo.name, "");
           return "";
       }
    } catch (Exception e){
        Log.e(LOG_TAG, "createContact E: " + e.getMessage());
        msgErr = e.getMessage();
    }
    CallDetails.event(contactInfo.callHistoryId, entity, ok, contactInfo.name, msgErr);
      return "";
    }

    /**
     * Returns the id of a company whose TITLE equals compName exactly, among crm.company.list
     * results filtered by that title. A company is created through bitrixCrmAddCompany only when
     * the list is empty; if rows come back but none matches exactly, -1 is returned and nothing is
     * created. Network and parse errors also give -1.
     */
    private int bitrixCrmSerchOrAddCompany(Context ctx, String compName){
        int idComp = -1;
        try {
            String prm = "";
            // Newlines in the name become spaces, because bitrixRequest treats a newline as the
            // end of a parameter.
            prm = prm.concat("filter[TITLE]=" + compName.replaceAll("\n", " ") + CR);
            prm = prm.concat("select[1]=ID" + CR);
            prm = prm.concat("select[2]=TITLE" + CR);
            prm = prm.concat("select[3]=PHONE" + CR);

            String url = "crm.company.list/";
            Log.d(LOG_TAG, "serchOrAddCompany url: " + url);
            String[] str = bitrixRequest(ctx, 1, url, prm);
            if (str == null) return idComp;
            if ((HttpURLConnection.HTTP_OK + "").equals(str[0])) {
                JSONObject jo = new JSONObject(str[1]);
                int total = jo.getInt("total");
                if (total > 0) {
                    JSONArray ja = jo.optJSONArray("result");
                    for (int i = 0; i < ja.length(); i++) {
                        JSONObject json = (JSONObject) ja.get(i);
                        String company = json.optString("TITLE");
                        if (!TextUtils.isEmpty(company)) {
                            if (compName.equals(company)) {
                                idComp = json.optInt("ID");
                                Log.d(LOG_TAG, "serchOrAddCompany id: " + idComp);
                                return idComp;
                            }
                        }
                    }
                } else try {
                    idComp = bitrixCrmAddCompany(ctx, compName, null);
                } catch (Exception e) {
                    Log.d(LOG_TAG, "serchOrAddCompany E1: " + e.getMessage());
                }
            }
        } catch (Exception e) {
            Log.e(LOG_TAG, "serchOrAddCompany E: " + e.getMessage());
        }
        return idComp;
    }

    /**
     * Posts crm.company.add and returns the new id, or -1. With a non-empty compName, or with no
     * contactInfo, only the title is sent. With an empty compName and a contactInfo, the title
     * falls back to the company, then the name, then the number. In that case the phone, comments
     * and source description are added, and the event is filed under the contact's call history id
     * instead of 0.
     */
    private int bitrixCrmAddCompany(Context ctx, String compName, ContactInfo contactInfo) {
        int compId = -1, ok = 1;
        String msg = "";
        long callHistId = 0;
        String prm = "";
        String argName = compName;
        if (contactInfo != null) {
            if (TextUtils.isEmpty(compName)) {
                callHistId = contactInfo.callHistoryId;
                compName = contactInfo.company;
                if (TextUtils.isEmpty(compName)) {
                    // For example, an empty company and an empty name make the phone number the
                    // title.
                    if (TextUtils.isEmpty(contactInfo.name)) compName = contactInfo.number;
                    else compName = contactInfo.name;
                }
                prm = prm.concat("fields[PHONE][0][VALUE]=" + contactInfo.number);
                if (!TextUtils.isEmpty(contactInfo.description))
                    prm = prm.concat(CR + "fields[COMMENTS]=" + contactInfo.description.replaceAll("\n", " "));
                prm = prm.concat(CR + "fields[SOURCE_DESCRIPTION]=" + "Call Tracker");
            }
        }
        try {
            // A CR is put before TITLE only when earlier fields exist, so a title-only request is
            // the single line "fields[TITLE]=<name>".
            prm = prm.concat((prm.isEmpty() ? "" : CR) + "fields[TITLE]=" + compName.replaceAll("\n", " ") + CR);
            Log.d(LOG_TAG, String.format("addCompany params:  %s ", prm));
            String[] str = bitrixRequest(ctx, 2, "crm.company.add/", prm);
            if (str == null) {
                CallDetails.event(callHistId, "cr_account", -1, compName, "");
                return -1;
            }
            if ((HttpURLConnection.HTTP_OK + "").equals(str[0])) {
                JSONObject jo = new JSONObject(str[1]);
                // optInt gives 0 when "result" is absent or not a number, and that 0 is then
                // returned as the id.
                compId = jo.optInt("result");
                Log.d(LOG_TAG, String.format("addCompany added company: %s; id: %d", argName, compId));
                msg = "" + compId;
            } else ok = -1;
        } catch (Exception e) {
            ok = -1;
            msg = e.getMessage();
            Log.e(LOG_TAG, String.format("addCompany E: %s", msg));
        }
        // Recorded for every outcome except the null-request case above, with ok set to 1 or -1
        // and the id or error text as the message.
        CallDetails.event(callHistId, "cr_account", ok, compName, msg);
        return compId;
    }

    /**
     * Logs a finished phone call as a crm.activity for contactInfo.crmId and returns the activity
     * id, or "" on failure. After the activity is created, each existing recording file, voice
     * first and then note, is uploaded with bitrixAttachFile. Its link is then appended to the
     * activity through updateDataAboutCallToCrm, and each step is recorded with CallDetails.event.
     */
    private String sendCallToBitrixCrm(Context ctx, ContactInfo contactInfo) throws Exception {
        String response = "";
        String[] str = null;
        // The start is the call time plus one hour, and the end also adds the duration, multiplied
        // by 1000 so it is read as seconds. For a duration of 90 the end is date + 90000 + 3600000
        // ms before dateTimeConvert.
        long startDate = contactInfo.date + TimeUnit.HOURS.toMillis(1);
        long fromDate = contactInfo.date + (contactInfo.duration * 1000L) + TimeUnit.HOURS.toMillis(1);
        long startD = startDate, fromD = fromDate;
        String prm = "";
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        startDate = dateTimeConvert(startD, startD);
        fromDate = dateTimeConvert(fromD, fromD);

        // The pattern emits no letter T, so turning whitespace into T and T back into a space
        // leaves the plain "yyyy-MM-dd HH:mm:ss" text.
        String startTime = simpleDateFormat.format(new Date(startDate)).replaceAll("[\\s]", "T");
        String endTime = simpleDateFormat.format(new Date(fromDate)).replaceAll("[\\s]", "T");
        startTime = startTime.replace('T', ' ');
        endTime   = endTime.replace('T', ' ');
        prm = prm.concat("fields[OWNER_ID]=" + contactInfo.crmId + CR);
        int type;
        // Owner type: accountType 0 sends 1, 1 sends 3, and any other value sends 4, the same
        // mapping as the form-based overload.
        if (contactInfo.accountType == 0) type = 1;
        else if (contactInfo.accountType == 1) type = 3;
        else type = 4;
        prm = prm.concat(String.format("fields[OWNER_TYPE_ID]=%d", type) + CR);
        prm = prm.concat("fields[TYPE_ID]=2" + CR);
        // directionType 2 sends DIRECTION 2; every other value sends 1.
        if (contactInfo.directionType != 2) type = 1;
        else type = 2;
        prm = prm.concat(String.format("fields[DIRECTION]=%d", type) + CR);
        // An empty number is overwritten on contactInfo itself with a fixed digit string, so the
        // caller sees the changed value.
        if (TextUtils.isEmpty(contactInfo.number)) contactInfo.number = "33333333";
        prm = prm.concat("fields[COMMUNICATIONS][0][VALUE]=" + contactInfo.number + CR);
        prm = prm.concat("fields[START_TIME]=" + startTime + CR);
        prm = prm.concat("fields[END_TIME]=" + endTime + CR);
        // RESPONSIBLE_ID is the user id segment of the webhook URL, while AUTHOR_ID and EDITOR_ID
        // use the saved CRM user name.
        prm = prm.concat("fields[RESPONSIBLE_ID]=" + bitrixGetUserFromUrl() + CR);
        prm = prm.concat("fields[SUBJECT]=" + getDataSendTitle(ctx, "Call", contactInfo) + CR);
        prm = prm.concat("fields[COMPLETED]=Y" + CR);
        prm = prm.concat("0[STATUS]=2" + CR);
        prm = prm.concat("fields[AUTHOR_ID]=" + CrmData.getCrmUserName() + CR);
        prm = prm.concat("fields[EDITOR_ID]=" + CrmData.getCrmUserName() + CR);
        prm = prm.concat("fields[SOURCE_DESCRIPTION]=Call Tracker" + CR);
        if (!TextUtils.isEmpty(contactInfo.description))
            prm = prm.concat("fields[DESCRIPTION]=" + contactInfo.description.replaceAll("\n", " ") + CR);

        Log.d(LOG_TAG, "sendCall prm: " + prm);
        try {
            str = bitrixRequest(ctx, 2, "crm.activity.add/", prm);
            if (str == null){
                CallDetails.event(contactInfo.callHistoryId, "cr_call", -1, contactInfo.number, "NULL");
                return "";
            }
            if ((HttpURLConnection.HTTP_OK + "").equals(str[0])) {
                JSONObject jo = new JSONObject(str[1]);
                String actId = jo.getString("result");
                CallDetails.event(contactInfo.callHistoryId, "cr_call", 1, contactInfo.number, actId);
                // A failed upload still records save_call_rec_crm with ok -1; upd_descr_about_call
                // is recorded only when an upload link exists.
                if (Utils.isFileExists(contactInfo.voice_record_filename)) {
                    int ok = -1;
                    String voicePath;
                    voicePath = bitrixAttachFile(ctx, contactInfo.voice_record_filename);
                    if (!TextUtils.isEmpty(voicePath)) {
                        ok = 1;
                        Log.d(LOG_TAG, "sendCall  voicePath: " + voicePath, 10);
                        int updOk = 1;
                        if (!updateDataAboutCallToCrm(ctx, actId, voicePath)) updOk = -1;
                        CallDetails.event(contactInfo.callHistoryId, "upd_descr_about_call", updOk, contactInfo.voice_record_filename, voicePath);
                    }
                    CallDetails.event(contactInfo.callHistoryId, "save_call_rec_crm", ok, contactInfo.voice_record_filename, contactInfo.crmId);
                }
                if (Utils.isFileExists(contactInfo.note_record_filename)) {
                    int ok = -1;
                    String notePath;
                    notePath = bitrixAttachFile(ctx, contactInfo.note_record_filename);
                    if (!TextUtils.isEmpty(notePath)) {
                        ok = 1;
                        Log.d(LOG_TAG, "sendCall  notePath: " + notePath, 10);
                        int updOk = 1;
                        if (!updateDataAboutCallToCrm(ctx, actId, notePath)) updOk = -1;
                        CallDetails.event(contactInfo.callHistoryId, "upd_descr_about_call", updOk, contactInfo.note_record_filename, notePath);
                    }
                    CallDetails.event(contactInfo.callHistoryId, "save_voice_note_crm", ok, contactInfo.note_record_filename, contactInfo.crmId);
                }
                response = new JSONObject(str[1]).optString("result");
                return response;
            }
        } catch (Exception e) {
            Log.e(LOG_TAG, "sendCall E: " + e.getMessage());
        }
        // Reached on a non-200 code or an exception; the body is attached when a response was
        // received.
        CallDetails.event(contactInfo.callHistoryId, "cr_call", -1, contactInfo.number, (str != null) ? str[1] : null);
        return "";
    }

    /**
     * Creates a call activity from the edit-form values in jo and returns true only on a 200
     * response. Missing notes only set an ErrorLog message and do not stop the request. A date or
     * time field of -1 means now. All four values are shifted by one hour, and each date is merged
     * with its time by dateTimeConvert before formatting.
     */
    private boolean sendCallToBitrixCrm(Context ctx, ContactInfo contactInfo, JSONObject jo) throws Exception{
        if(TextUtils.isEmpty(jo.getJSONObject("notesEdit").optString("value"))) {
            ErrorLog.set(0, String.format(ctx.getString(R.string.field_required), Prefs.getPrefsPtr().getNameFieldWithType("description")), "");
        }
        char status = 'N';
        // Status spinner position 1 marks the activity completed. The same value plus one is sent
        // as STATUS, so position 0 sends 1 and position 1 sends 2.
        int stat = (int) jo.getJSONObject("statusSpinner").optLong("value");
        if (stat == 1) status = 'Y';

        long startDate = jo.getJSONObject("startDateText").getLong("value");
        if (startDate == -1) startDate = new Date().getTime();
        long endDate = jo.getJSONObject("endDateText").getLong("value");
        if (endDate == -1) endDate = new Date().getTime();
        long startTime = jo.getJSONObject("startTimeText").getLong("value");
        if (startTime == -1) startTime = new Date().getTime();
        long endTime = jo.getJSONObject("endTimeText").getLong("value");
        if (endTime == -1) endTime = new Date().getTime();

        startDate += TimeUnit.HOURS.toMillis(1);
        endDate += TimeUnit.HOURS.toMillis(1);
        startTime += TimeUnit.HOURS.toMillis(1);
        endTime += TimeUnit.HOURS.toMillis(1);

        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");
        SimpleDateFormat simpleTimeFormat = new SimpleDateFormat("HH:mm:ss");

        startDate = dateTimeConvert(startDate, startTime);
        endDate   = dateTimeConvert(endDate, endTime);

        String startDateFormat = simpleDateFormat.format(new Date(startDate)).replaceAll("[\\s]", "T");
        String startTimeFormat = simpleTimeFormat.format(new Date(startDate)).replaceAll("[\\s]", "T");

        String endDateFormat = simpleDateFormat.format(new Date(endDate)).replaceAll("[\\s]", "T");
        String endTimeFormat = simpleTimeFormat.format(new Date(endDate)).replaceAll("[\\s]", "T");

        String message = "", prm = "";
        prm = prm.concat("fields[OWNER_ID]=" + contactInfo.crmId + CR);
        int type = 4;
        if (contactInfo.accountType == 0) type = 1;
        else if (contactInfo.accountType == 1) type = 3;
        prm = prm.concat(String.format("fields[OWNER_TYPE_ID]=%d", type) + CR);
        if (TextUtils.isEmpty(contactInfo.number)) contactInfo.number = "33333333";
        prm = prm.concat("fields[COMMUNICATIONS][0][VALUE]=" + contactInfo.number + CR);
        prm = prm.concat("fields[START_TIME]=" + startDateFormat + " " + startTimeFormat + CR);
        prm = prm.concat("fields[END_TIME]=" + endDateFormat + " " + endTimeFormat + CR);
        prm = prm.concat("fields[RESPONSIBLE_ID]=" + bitrixGetUserFromUrl() + CR);
        prm = prm.concat("fields[AUTHOR_ID]=" + CrmData.getCrmUserName() + CR);
        prm = prm.concat("fields[EDITOR_ID]=" + CrmData.getCrmUserName() + CR);

        message = jo.getJSONObject("titleEdit").optString("value");
        if (!TextUtils.isEmpty(message)) message = message.replaceAll("\n", " ");
        prm = prm.concat("fields[SUBJECT]=" + message + CR);

        stat++;
        prm = prm.concat("0[STATUS]=" + stat + CR);
        message = jo.getJSONObject("notesEdit").optString("value");
        if (!TextUtils.isEmpty(message))
            prm = prm.concat("fields[DESCRIPTION]=" + message.replaceAll("\n", " ") + CR);

        // When the reminder box was checked, the spinner position plus one becomes NOTIFY_TYPE and
        // the typed number becomes NOTIFY_VALUE, so position 0 sends 1.
        if (jo.getJSONObject("rem_chb").optBoolean("value", false)) {
            int remTime = jo.getJSONObject("reminder_value").optInt("value");
            int type_rem = jo.getJSONObject("reminder_spinner").optInt("value");
            type_rem++;
            prm = prm.concat("fields[NOTIFY_TYPE]=" + type_rem + CR);
            prm = prm.concat("fields[NOTIFY_VALUE]=" + remTime + CR);
        }

        prm = prm.concat("fields[COMPLETED]=" + status + CR);
        prm = prm.concat("fields[TYPE_ID]=2" + CR);
        Log.d(LOG_TAG, "sendCall_jo  prm: " + prm);
        String [] str = bitrixRequest(ctx, 2, "crm.activity.add/", prm);
        if (str == null) return false;
        boolean ok = false;
        if ((HttpURLConnection.HTTP_OK + "").equalsIgnoreCase(str[0])) ok = true;
        return ok;
    }

    /**
     * Creates a task with tasks.task.add from the form, then binds it to the CRM record through
     * assignTaskToUser and returns that call's result. Dates are handled as in the call form: -1
     * means now, one hour is added, and dateTimeConvert merges date and time. DEADLINE repeats the
     * planned end.
     */
    private boolean sendTaskToBitrixCrm(Context ctx, ContactInfo contactInfo, JSONObject jo) throws Exception{
        // 67 is the char 'C'. It is kept for contacts and for any account type other than a lead.
        int taskNewStatus = 67;
        if(TextUtils.isEmpty(jo.getJSONObject("notesEdit").optString("value"))) {
            ErrorLog.set(0, String.format(ctx.getString(R.string.field_required), Prefs.getPrefsPtr().getNameFieldWithType("description")), "");
        }
        long startDate = jo.getJSONObject("startDateText").getLong("value");
        if (startDate == -1) startDate = new Date().getTime();
        long endDate = jo.getJSONObject("endDateText").getLong("value");
        if (endDate == -1) endDate = new Date().getTime();
        long startTime = jo.getJSONObject("startTimeText").getLong("value");
        if (startTime == -1) startTime = new Date().getTime();
        long endTime = jo.getJSONObject("endTimeText").getLong("value");
        if (endTime == -1) endTime = new Date().getTime();

        startDate += TimeUnit.HOURS.toMillis(1);
        endDate += TimeUnit.HOURS.toMillis(1);
        startTime += TimeUnit.HOURS.toMillis(1);
        endTime += TimeUnit.HOURS.toMillis(1);

        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");
        SimpleDateFormat simpleTimeFormat = new SimpleDateFormat("HH:mm:ss");

        startDate = dateTimeConvert(startDate, startTime);
        endDate   = dateTimeConvert(endDate, endTime);

        String startDateFormat = simpleDateFormat.format(new Date(startDate)).replaceAll("[\\s]", "T");
        String startTimeFormat = simpleTimeFormat.format(new Date(startDate)).replaceAll("[\\s]", "T");

        String endDateFormat = simpleDateFormat.format(new Date(endDate)).replaceAll("[\\s]", "T");
        String endTimeFormat = simpleTimeFormat.format(new Date(endDate)).replaceAll("[\\s]", "T");

        String message = "", prm = "";

        message = jo.getJSONObject("titleEdit").optString("value");
        if (!TextUtils.isEmpty(message)) message = message.replaceAll("\n", " ");
        prm = prm.concat("fields[TITLE]=" + message + CR);
        message = jo.getJSONObject("notesEdit").optString("value");
        if (!TextUtils.isEmpty(message)) prm = prm.concat("fields[DESCRIPTION]=" + message.replaceAll("\n", " ") + CR);
        prm = prm.concat("fields[RESPONSIBLE_ID]=" + bitrixGetUserFromUrl() + CR);
        prm = prm.concat("fields[START_DATE_PLAN]=" + startDateFormat + " " + startTimeFormat + CR);
        prm = prm.concat("fields[END_DATE_PLAN]=" + endDateFormat + " " + endTimeFormat + CR);
        prm = prm.concat("fields[DEADLINE]=" + endDateFormat + " " + endTimeFormat + CR);
        // Spinner position plus one, so position 0 sends STATUS 1.
        long val = jo.getJSONObject("statusSpinner").optLong("value") + 1;
        prm = prm.concat("fields[STATUS]=" + val + CR);

        String [] str;
        Log.d(LOG_TAG, "sendTask " + prm);
        str = bitrixRequest(ctx, 2, "tasks.task.add/", prm);
        if (str == null) return false;
        boolean ok = false;
        if ((HttpURLConnection.HTTP_OK + "").equals(str[0])) {
            // 'L' binds the task to a lead, 'C' to a contact
            if (contactInfo.accountType == 0) taskNewStatus = 76;
            else if (contactInfo.accountType == 1) taskNewStatus = 67;
            JSONObject json = new JSONObject(str[1]);
            json = json.getJSONObject("result");
            // The new task's id is read from result.task.id.
            String taskid = json.getJSONObject("task").getString("id");
            Log.he(LOG_TAG, String.format("sendTaskToBitrixCrm  taskid: %s", taskid));
            // newStatus is passed as a char, so the binding value becomes, for example, "L_42" for
            // lead 42.
            ok = assignTaskToUser(taskid, (char)taskNewStatus, contactInfo.crmId);
            return ok;
        }
       return false;
    }

    /**
     * Creates a deal with crm.deal.add and returns true only on a 200. The stage code comes from
     * stageVCode, stored by saveDataToJson. An empty probability or income field is left out.
     * CLOSEDATE is the due date plus one hour, formatted as a date followed by a "T00:00:00" time.
     */
    private boolean createDealsInBitrixCrm(Context ctx, ContactInfo contactInfo, JSONObject jo) throws Exception{
        String password = CrmData.getCrmPassword();
        String typeDataSend = jo.optString("typeDataSend");
        long dueDate = jo.getJSONObject("dueDateText").getLong("value");
        if (dueDate == -1) dueDate = new Date().getTime();
        dueDate += TimeUnit.HOURS.toMillis(1);
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");
        String dueDateFormat = simpleDateFormat.format(new Date(dueDate)).replaceAll("[\\s]", "T");

        String message = "", prm = "";
        // Lead and contact owners get types 1 and 3; other account types send no OWNER_TYPE_ID,
        // and only contacts get CONTACT_ID.
        if (contactInfo.accountType == 0) {
            prm = prm.concat("fields[OWNER_TYPE_ID]=1" + CR);
        } else if (contactInfo.accountType == 1) {
            prm = prm.concat("fields[OWNER_TYPE_ID]=3" + CR);
        }
        String msg = jo.getJSONObject("titleEdit").optString("value");
        if (!TextUtils.isEmpty(msg)) msg = msg.replaceAll("\n", " ");
        prm = prm.concat("fields[TITLE]=" + msg + CR);
        prm = prm.concat("fields[STAGE_ID]=" + jo.getJSONObject("stageVCode").optString("value") + CR);

        if (contactInfo.accountType == 1) {
            prm = prm.concat("fields[CONTACT_ID]=" + contactInfo.crmId + CR);
        }

        prm = prm.concat("fields[OPENED]=Y" + CR);
        prm = prm.concat("fields[ASSIGNED_BY_ID]=1" + CR);

        msg = jo.getJSONObject("probabilityEdit").optString("value");
        if (!msg.isEmpty()) prm = prm.concat("fields[PROBABILITY]=" + jo.getJSONObject("probabilityEdit").optString("value") + CR);
        // The currency value is resolved from the spinner's configuration entry by
        // getValueFromConfigSpinner.
        prm = prm.concat("fields[CURRENCY_ID]=" + getValueFromConfigSpinner(jo.getJSONObject("currencySpinner")) + CR);

        msg = jo.getJSONObject("incomeEdit").optString("value");
        if (!msg.isEmpty()) prm = prm.concat("fields[OPPORTUNITY]=" + jo.getJSONObject("incomeEdit").optString("value") + CR);

        prm = prm.concat("fields[CLOSEDATE]=" + dueDateFormat + "T00:00:00" + CR);

        message = jo.getJSONObject("notesEdit").optString("value");
        if (!TextUtils.isEmpty(message))
            prm = prm.concat("fields[COMMENTS]=" + message.replaceAll("\n", " ") + CR);

        Log.d(LOG_TAG, "createDeals " + prm);
        String [] str = bitrixRequest(ctx, 2, "crm.deal.add/", prm);
        if (str == null) return false;

        boolean ok = false;
        if ((HttpURLConnection.HTTP_OK + "").equalsIgnoreCase(str[0])) {
            ok = true;
        }
        return ok;
    }

    /**
     * Sends one request to the webhook base plus param and returns {status code as text, body},
     * with the code as text such as "200". When execute throws, it sets ErrorLog to the
     * unresolved-host message and returns null. type is passed straight to RestClient.execute.
     */
    private String [] bitrixRequest(Context ctx, int type, String param, String prm) {
        String[] str = new String[2];
        String url = getBitrixUrl() + param;
        RestClient client = new RestClient(url);
        Log.d(LOG_TAG, String.format("bitrixRequest url: %s", param));
        client.addHeader("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8");
        // parameters come as "key=value" lines
        if (!TextUtils.isEmpty(prm)) {
            // String.split drops trailing empty strings, so the CR that ends most parameter
            // strings adds no empty parameter; every non-empty line must contain '='.
            String[] arr = prm.split("\n");
            if (arr != null && arr.length > 0)
                for (int j = 0; j < arr.length; j++) {
                    // Everything after the first '=' is sent as the value, which may be empty.
                    String[] s = arr[j].split("=", 2);
                    client.addParam(s[0], s[1]);
                }
        }
        try {
            client.execute(type);
            String resp = client.getResponse();
            int code = client.getResponseCode();
            str[0] = code + "";
            Log.d(LOG_TAG, "bitrixRequest code: " + code + "; resp: " + Utils.subStr(resp, 10000, true));
            str[1] = resp;
            return str;
        } catch (Exception e) {
            ErrorLog.set(0, ctx.getString(R.string.unable_resolve_host), "");
            Log.e(LOG_TAG, "bitrixRequest E: " + e.getMessage());
        }
        return null;
    }

        /**
         * Queries crm.contact.list when fromPhone is true and crm.lead.list otherwise. It filters
         * by PHONE for a number, or by a name or title pattern for text. Each row is appended to
         * ja as Name, Id, Phone and attributes.type, either "Contacts" or "Leads". A network
         * failure or a non-200 response sets ErrorLog and adds nothing.
         */
        private void getContactOrLeadFromBitrix(Context ctx, JSONArray ja, String queryString, boolean fromPhone, boolean isNum) throws Exception {
            String urlPatch = "";
            String crType = "";
            if (!fromPhone) {
                urlPatch = "crm.lead.list/";
                crType = "Leads";
            } else {
                crType = "Contacts";
                urlPatch = "crm.contact.list/";
            }
            Log.d(LOG_TAG, "getContactOrLead url: " + urlPatch);
            String url = getBitrixUrl() + urlPatch;
            RestClient client = new RestClient(url);
            client.addHeader("Content-Type", "application/json");
            client.addHeader("accept-charset", "UTF-8");
            if (fromPhone) {
                if (isNum) client.addParam("filter[PHONE]", queryString);
                else client.addParam("filter[%25NAME]|filter[%25LAST_NAME]", queryString);
                    client.addParam("select[1]", "NAME");
                    client.addParam("select[2]", "LAST_NAME");
                    client.addParam("select[3]", "PHONE");
            } else {
                if (isNum) client.addParam("filter[PHONE]", queryString);
                else client.addParam("filter[%25TITLE]", queryString);
                    client.addParam("select[1]", "TITLE");
                    client.addParam("select[2]", "PHONE");
            }

            try {
                client.execute(1);
            } catch (Exception e) {
                ErrorLog.set(0, ctx.getString(R.string.unable_resolve_host), "");
                Log.e(LOG_TAG, "getContactOrLead E: " + e.getMessage());
                return;
            }
            Log.d(LOG_TAG, "getContactOrLead code: " + client.getResponseCode() + "; resp: " + client.getResponse());
            String response = client.getResponse();
            if (client.getResponseCode() == HttpURLConnection.HTTP_OK) {
                JSONObject jo = new JSONObject(response);
                // The loop runs to "total", not to the array length. A row that fails to parse
                // is skipped. A row without PHONE gets an empty phone.
                int total = Integer.parseInt(jo.optString("total"));
                JSONArray jsonArray = jo.optJSONArray("result");
            // These values carry across iterations, but each row reassigns every field before
            // using it.
            String first_name = "", last_name = "", id = "", phone_num = "";

                for (int i = 0; i < total; i++) {
                    try {
                        JSONObject json = jsonArray.getJSONObject(i);
                        JSONObject jsonobject = new JSONObject();
                        if (fromPhone) {
                            // org.json returns the text "null" for a JSON null, which is mapped to
                            // "" here. Leads put TITLE in the name with an empty last name, so
                            // their Name ends with a space.
                            first_name = json.optString("NAME").equalsIgnoreCase("null") ? "" :
                                    json.optString("NAME");
                            last_name = json.optString("LAST_NAME").equalsIgnoreCase("null") ? "" :
                                    json.optString("LAST_NAME");
                        } else {
                            first_name = json.optString("TITLE").equalsIgnoreCase("null") ? "" :
                                    json.optString("TITLE");
                            last_name = "";
                        }
                        JSONArray phones = json.optJSONArray("PHONE");
                        phone_num = (phones != null && phones.length() > 0) ? phones.getJSONObject(0).optString("VALUE") : "";
                        id = json.getString("ID");
                        jsonobject.put("Name", first_name + " " + last_name);
                        jsonobject.put("Id", "" + id);
                        jsonobject.put("Phone", phone_num);
                        jsonobject.put("attributes", new JSONObject().put("type", crType));
                        addToJSONArrayBitrix(ja, jsonobject);
                        Log.d(LOG_TAG, "getContactOrLead jo: " + jsonobject.toString());
                    } catch (Exception e) {
                        Log.e(LOG_TAG, "getContactOrLead E2: " + e.getMessage());
                    }
                }
                Log.d(LOG_TAG, "getContactOrLead ja: " + ja);
            } else ErrorLog.set(0, ctx.getString(R.string.unable_resolve_host), "");
        }

    /**
     * Searches crm.company.list and appends matches to ja with the type "Companies". The PHONE
     * filter is always sent, with '+' removed. A query that Utils.isDigitOnly rejects after
     * stripping also gets a TITLE pattern filter with the original text. Unlike the contact loop,
     * one bad row ends the loop and drops the rows after it.
     */
    private void getCompanyFromBitrix(Context ctx, JSONArray ja, String queryString, boolean fromPhone, boolean isNum) throws Exception {
        String prm = "", argPhone = queryString;
        // For example, "+4930123" is sent as the PHONE filter value "4930123".
        if (!queryString.isEmpty()) argPhone = queryString.replace("+", "");
        if (!Utils.isDigitOnly(argPhone)) {
            prm = prm.concat("filter[%25TITLE]=" + queryString + CR);
        }
        prm = prm.concat("filter[PHONE]=" + argPhone + CR);
        prm = prm.concat("select[1]=ID" + CR);
        prm = prm.concat("select[2]=TITLE" + CR);
        prm = prm.concat("select[3]=PHONE" + CR);
        String url = "crm.company.list/";
        Log.d(LOG_TAG, "getCompany");
        String[] str = bitrixRequest(ctx, 1, url, prm);
        // A null result or a non-200 code sets the unresolved-host ErrorLog message and adds
        // nothing.
        if (str != null && (HttpURLConnection.HTTP_OK + "").equals(str[0])) {
            JSONObject jo = new JSONObject(str[1]);
            int total = jo.getInt("total");
            if (total > 0) {
                try {
                    JSONArray ja_res = jo.optJSONArray("result");
                    String first_name, last_name;
                    String phone_num, id, company;
                    for (int i = 0; i < ja_res.length(); i++) {
                        JSONObject json = (JSONObject) ja_res.get(i), jsonobject;
                        company = json.optString("TITLE");
                        jsonobject = new JSONObject();
                        // The only caller passes fromPhone false, so the name comes from TITLE.
                        if (fromPhone) {
                            first_name = json.optString("NAME").equalsIgnoreCase("null") ? "" :
                                    json.optString("NAME");
                            last_name = json.optString("LAST_NAME").equalsIgnoreCase("null") ? "" :
                                    json.optString("LAST_NAME");
                        } else {
                            first_name = json.optString("TITLE").equalsIgnoreCase("null") ? "" :
                                    json.optString("TITLE");
                            last_name = "";
                        }
                        JSONArray phones = json.optJSONArray("PHONE");
                        phone_num = (phones != null && phones.length() > 0) ? phones.getJSONObject(0).optString("VALUE") : "";
                        id = json.getString("ID");
                        jsonobject.put("Name", first_name + " " + last_name);
                        jsonobject.put("Id", "" + id);
                        jsonobject.put("Phone", phone_num);
                        jsonobject.put("attributes", new JSONObject().put("type", "Companies"));
                        addToJSONArrayBitrix(ja, jsonobject);
                    }
                } catch (Exception e) {
                    Log.e(LOG_TAG, "getCompany E: " + e.getMessage());
                }
            }
            Log.d(LOG_TAG, "getCompany ja: " + ja);
        } else ErrorLog.set(0, ctx.getString(R.string.unable_resolve_host), "");
    }

    /**
     * Appends at index length(), so results keep the order in which the queries returned them.
     */
    private void addToJSONArrayBitrix(JSONArray jsonArray, JSONObject jsonObject){
        try {
            jsonArray.put(jsonArray.length(), jsonObject);
        } catch (JSONException e) {
            Log.e(LOG_TAG, "addToJSONArray E1: " + e.getMessage());
        }
    }

    /**
     * A query counts as a number if it has any character that is not a Latin or Cyrillic letter
     * or whitespace, so a digit or '+' makes isNum true. Results are collected in order: contacts,
     * then leads, then companies.
     */
    private JSONArray getContactFromBitrixCrmByPhone(Context ctx, String nameOrPhoneNumber) throws Exception {
        JSONArray ja = new JSONArray();
        boolean isNum = false;
        Pattern pattern = Pattern.compile("[^a-zA-ZА-яа-я\\s]");
        isNum = Boolean.valueOf(pattern.matcher(nameOrPhoneNumber).find());
        boolean fromPhone = true;
        // The three searches share ja. A network failure or non-200 answer in one of them only
        // sets ErrorLog, and the later searches still run.
        getContactOrLeadFromBitrix(ctx, ja, nameOrPhoneNumber, fromPhone, isNum);
        fromPhone = false;
        getContactOrLeadFromBitrix(ctx, ja, nameOrPhoneNumber, fromPhone, isNum);
        getCompanyFromBitrix(ctx, ja, nameOrPhoneNumber, fromPhone, isNum);
        Log.d(LOG_TAG, "getContactByPhone: " + ja);
        return ja;
    }

    /**
     * Returns the path segment after "rest/", the user id of the webhook; for ".../rest/7/abc123/"
     * it returns "7".
     */
    private String bitrixGetUserFromUrl(){
        String url = getBitrixUrl();
        String [] str = url.split("rest/");
        return str[1].split("/")[0];
    }

    /**
     * Returns "" when the saved URL does not match the webhook pattern.
     */
    private String getBitrixUrl(){
        String url = bitrixGetUrlWithWebhook(CrmData.getCrmUrl(), false);
        return url;
    }

    // forLog: masks the webhook token
    private String bitrixGetUrlWithWebhook(String url, boolean forLog){
        // Group 1 runs from the start through the token after "/rest/<digits>/"; group 2 stops
        // after the token's first character, and group 3 is its last character. For
        // ".../rest/7/abc123/profile" the base is ".../rest/7/abc123/" and the log form is
        // ".../rest/7/a...3". Empty or non-matching input returns "".
        String url_user = "";
        if (!TextUtils.isEmpty(url)) {
            Pattern WEBHOOK_URL_PATTERN = Pattern.compile("((.*\\/[^\\/]+\\/rest\\/\\d+\\/\\w)[^\\/]+(\\w))\\/*.*");
            Matcher matcher = WEBHOOK_URL_PATTERN.matcher(url);
            if (matcher.matches()) {
                if (forLog)url_user = matcher.group(2) + "..." + matcher.group(3);
                else url_user = matcher.group(1) + "/";
            }
        }
        return url_user;
    }

    /**
     * Posts tasks.task.update to set UF_CRM_TASK to "<prefix>_<crmId>". Any status other than 400
     * and 404 counts as success. Those two codes set an ErrorLog message and return false, and a
     * network failure also returns false.
     */
    private boolean assignTaskToUser(String id, char newStatus, String crmId) throws Exception{
        String response = "";
        String url = getBitrixUrl() + "tasks.task.update/";
        RestClient client = new RestClient(url);
        client.addHeader("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8");
        client.addParam("id", id);
        client.addParam("fields[UF_CRM_TASK][]", newStatus + "_" + crmId);
        try {
            Log.d(LOG_TAG, "assignTaskToUser");
            client.execute(1);
            response = client.getResponse();
            int code = client.getResponseCode();
            String msg = "assignTaskToUser code: " + code + "; " + id +", " + crmId +", " + newStatus + "; resp: " + Utils.subStr(response, 10000, true);
            Log.d(LOG_TAG, msg, 7);
            if(code != HttpURLConnection.HTTP_BAD_REQUEST && code != HttpURLConnection.HTTP_NOT_FOUND)
            return true;
            Log.e(LOG_TAG,"assignTaskToUser Err: " + Utils.subStr(response, 10000, true));
            ErrorLog.set(0,"Error assigning task to user." ,"");
            return false;
        } catch (Exception e) {
            Log.e(LOG_TAG, "assignTaskToUser E2: " + e.getMessage());
        }
        return false;

    }

    /**
     * Returns null on a network failure and "" on a 400.
     */
    private String getCallDescription(String callId) throws JSONException{
        String url = getBitrixUrl() + "crm.activity.get/";
        RestClient client = new RestClient(url);
        client.addParam("id", callId);
        try {
                Log.d(LOG_TAG, "getCallDescription");
                client.execute(1);
        } catch (Exception e) {
            Log.e(LOG_TAG, "getCallDescription E2: " + e.getMessage());
            return null;
        }

        if (client.getResponseCode() == HttpURLConnection.HTTP_BAD_REQUEST){
            Log.e(LOG_TAG, "getCallDescription err400: bad request");
            return "";
        }
        JSONObject jo = new JSONObject(client.getResponse());
        // optString gives "" when DESCRIPTION is absent.
        String descr = jo.optJSONObject("result").optString("DESCRIPTION");
        Log.d(LOG_TAG, "getCallDescription descr: " + descr);
        return descr;
    }

    /**
     * Appends an HTML link to a crm.activity description: it reads the current description first,
     * adds the link after it, and sends DESCRIPTION_TYPE 3 with it. It returns false when the
     * description read fails, when the update request fails, or when the update answers 400 or
     * 404.
     */
    private boolean addCallRecordToTask(String callId, String filePath) throws Exception{
        String prm = "";
        boolean ok = false;
        String descr = getCallDescription(callId);
        if (descr == null)
            return false;
        String url = getBitrixUrl() + "crm.activity.update/";
        RestClient client = new RestClient(url);
        client.addHeader("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8");
        client.addParam("id", callId);
        String title = "Call record file";
        // The title depends on whether the given path contains "_note"; in sendCallToBitrixCrm
        // that path is the uploaded file's DETAIL_URL.
        if (new File(filePath).getPath().contains("_note"))
            title = "Voice record file";
        prm = "<br><a href=" + filePath + " target=_blank>" + title + "</a>";
        // For example, an existing "Talked" becomes "Talked<br><a href=...>Call record file</a>",
        // while an empty or "null" description keeps only the link.
        if(!TextUtils.isEmpty(descr) && !"null".equals(descr)) prm = descr + prm;
        client.addParam("fields[DESCRIPTION]", prm);
        client.addParam("fields[DESCRIPTION_TYPE]", "3");
        try {
            Log.d(LOG_TAG, "addCallRecordToTask");
            client.execute(1);
        } catch (Exception e) {
            Log.e(LOG_TAG, "addCallRecordToTask E: " + e.getMessage());
            return ok;
        }
        String resp = client.getResponse();
        int code = client.getResponseCode();
        Log.d(LOG_TAG, "addCallRecordToTask; " +  code + " " + Utils.subStr(resp, 10000, true));
        ok = true;
        if(code == HttpURLConnection.HTTP_BAD_REQUEST || code == HttpURLConnection.HTTP_NOT_FOUND) {
            ok = false;
            ErrorLog.set(0,"Error adding record to call.", "");
        }
        return ok;
    }

 /**
  * Fetches each referenced record with crm.lead.get or crm.contact.get and returns objects with
  * Id, Name, Phone and attributes.type, or null when nothing was found. Type "0" means lead and
  * any other value means contact. A network failure or a 400 for any item returns null for the
  * whole batch, dropping results already collected.
  */
 private JSONArray getContactFromBitrixById(Context ctx, JSONArray ja) throws Exception {
    int lenArr = ja.length();
     Log.d(LOG_TAG, "getContactById incomArray: " + ja.toString());
    JSONArray jsonArray = new JSONArray();
     // An empty input returns null before any request is made.
     if (lenArr == 0) return null;
        for (int i=0; i < lenArr; i++){
            String id = ja.getJSONObject(i).getString("Id");
            String type;
            if (ja.getJSONObject(i).getString("Type").equals("0")) type = "lead";
            else type = "contact";
            String crType = "";
            String url = getBitrixUrl() + "crm.lead.get/";
            if (type.equalsIgnoreCase("contact")) {
                url = getBitrixUrl() + "crm.contact.get/";
                crType = "Contacts";
            } else crType = "Leads";

            Log.d(LOG_TAG, "getContactById id: " + id + "; type: " + type);
            RestClient client = new RestClient(url);
            client.addParam("id", id);
            try {
                client.execute(1);
            } catch (Exception e) {
                ErrorLog.set(0, ctx.getString(R.string.unable_resolve_host), "");
                Log.e(LOG_TAG, "getContactById E7: " + e.getMessage());
                return null;
            }

            if (client.getResponseCode() == HttpURLConnection.HTTP_OK) {
                JSONObject jo = new JSONObject(client.getResponse());
                // An empty JSON body also ends the whole batch with null.
                if (jo.length() < 1) return null;
                try {
                    JSONObject j = new JSONObject();
            String firstname = "", lastname = "", middlename = "", PhoneNumber = "";
            String crmId = jo.optJSONObject("result").optString("ID");

            if (type.equalsIgnoreCase("lead")) {
                firstname = jo.optJSONObject("result").optString("TITLE").equalsIgnoreCase("null") ?
                        "" : jo.optJSONObject("result").optString("TITLE");
                lastname = "";
                middlename = "";
            }else if (type.equalsIgnoreCase("contact")) {
                lastname = jo.optJSONObject("result").optString("LAST_NAME").equalsIgnoreCase("null") ?
                        "" : jo.optJSONObject("result").optString("LAST_NAME");
                // Contacts are named "LAST first middle": a space is prefixed to the first and
                // middle names, and leads use TITLE alone.
                firstname = jo.optJSONObject("result").optString("NAME").equalsIgnoreCase("null") ?
                        "" : " " + jo.optJSONObject("result").optString("NAME");
                middlename = jo.optJSONObject("result").optString("SECOND_NAME").equalsIgnoreCase("null") ?
                        "" : " " + jo.optJSONObject("result").optString("SECOND_NAME");
            }
                    // A record without phones throws here and is skipped by the catch below, so it
                    // is not added.
                    PhoneNumber = jo.optJSONObject("result").optJSONArray("PHONE").optJSONObject(0).optString("VALUE");
            j.put("Id", "" + crmId);
            j.put("Name", "" + lastname + firstname + middlename);
            j.put("Phone", "" + PhoneNumber);
            j.put("attributes", new JSONObject().put("type", crType));    // type - contact/lead
            jsonArray.put(jsonArray.length(), j);
        } catch (Exception e) {
            Log.e(LOG_TAG, "getContactById JSON E: " + e.getMessage());
        }
                Log.d(LOG_TAG, "getContactById jsonArray " + jsonArray.toString());
            }
            if (client.getResponseCode() == HttpURLConnection.HTTP_BAD_REQUEST) return null;
        }
        if (jsonArray.length() > 0) return jsonArray;
        else return null;
    }

    @Override
    public int getInflateResourceId(String dataSendType) {
        // Deals use the deal layout; every other send type uses the task layout.
        if (!dataSendType.equals("deal")) return R.layout.activity_edit_task_bitrix;
        return R.layout.activity_edit_deal_bitrix;
    }

    @Override
    public void afterConfigureInflateView() {
        // Fills form defaults once the layout is inflated. For tasks and calls, any date or time
        // whose saved value is -1 becomes now, and the end time becomes now plus 60 minutes and is
        // shown. The reminder box is then synced, and dateSetting receives the four tags. For
        // deals, an unset due date becomes now, and the stage spinner is filled from the cached
        // list or by a background fetch.
        long currTime = Calendar.getInstance().getTimeInMillis();
        if (!DEAL.equals(typeDataSend)) {
            TextView startDate = (TextView) mainParentView.findViewById(R.id.start_date_text);
            TextView startTime = (TextView) mainParentView.findViewById(R.id.start_time_text);
            TextView endDate = (TextView) mainParentView.findViewById(R.id.end_date_text);
            TextView endTime = (TextView) mainParentView.findViewById(R.id.end_time_text);
            try {
                JSONObject json = getItemConfigureJson(startDate.getTag().toString());
                if (json.getLong("value") == -1) {
                    this.startDate = currTime;
                    setValue(startDate.getTag().toString(), this.startDate);
                }
            } catch (Exception e) {
                Log.e(LOG_TAG, "afterConfigureInflateView  E3: " + e.getMessage());
            }
            try {
                JSONObject json = getItemConfigureJson(startTime.getTag().toString());
                if (json.getLong("value") == -1) {
                    this.startTime = currTime;
                    setValue(startTime.getTag().toString(), this.startTime);
                }
            } catch (Exception e) {
                Log.e(LOG_TAG, "afterConfigureInflateView E4: " + e.getMessage());
            }
            try {
                JSONObject json = getItemConfigureJson(endDate.getTag().toString());
                if (json.getLong("value") == -1) {
                    this.endDate = currTime;
                    setValue(endDate.getTag().toString(), this.endDate);
                }
            } catch (Exception e) {
                Log.e(LOG_TAG, "afterConfigureInflateView E5: " + e.getMessage());
            }
            SimpleDateFormat SDFTOD = new SimpleDateFormat(getTimeFormat());
             JSONObject json = getItemConfigureJson(endTime.getTag().toString());
            try {
                if (json.getLong("value") == -1) {
                    setValue(endTime.getTag().toString(), currTime + TimeUnit.MINUTES.toMillis(60));
                    this.endTime = currTime + TimeUnit.MINUTES.toMillis(60);
                    endTime.setText(SDFTOD.format(currTime + TimeUnit.MINUTES.toMillis(60)));
                }
            } catch (Exception e) {
                Log.e(LOG_TAG, "afterConfigureInflateView E6: " + e.getMessage());
            }

            CheckBox checkBox = (CheckBox) mainParentView.findViewById(R.id.remind_checkbox);
                json = getItemConfigureJson(checkBox.getTag().toString());
                boolean val = json.optBoolean("value", false);
                // The first click always fires the change listener, which shows or hides the
                // reminder row. The second click runs only when the box now differs from the saved
                // value, so the box ends up matching it: a saved false with an unchecked box gives
                // two clicks.
                checkBox.performClick();
                if (checkBox.isChecked() != val) checkBox.performClick();

            dateSetting( startDate.getTag().toString(),  startTime.getTag().toString(), endDate.getTag().toString(), endTime.getTag().toString());
        } else {
            TextView dueDate = (TextView) mainParentView.findViewById(R.id.due_date_text);
            try {
                JSONObject json = getItemConfigureJson(dueDate.getTag().toString());
                if (json.getLong("value") == -1)
                    setValue(dueDate.getTag().toString(), currTime);
            } catch (JSONException e) {
                Log.e(LOG_TAG, "afterConfigureInflateView E7: " + e.getMessage());
            }
            Spinner sp1 = (Spinner) mainParentView.findViewById(R.id.stage_spinner);
            String value = Prefs.getPrefsPtr().getPrefsByKey(BITRIX_STAGE_LIST);
            if (TextUtils.isEmpty(value)) {
                // With no cached stage list, GetBitrixStage fills the spinner after its network
                // call finishes.
                new GetBitrixStage(context, sp1).execute();
            } else {
                try {
                    getStage(new JSONObject(value));
                } catch (Exception e) {
                    Log.e(LOG_TAG, "afterConfigureInflateView E8: " + e.getMessage());
                }
                controlSpinnerCategory(sp1);

            }
            // Clears the "dateValue" Prefs entry each time a deal form is set up.
            Prefs.getPrefsPtr().savePrefsByKey("dateValue", "");

        }
    }

    @Override
    public void configureView(View view) {
        // Adds behaviour to tagged views after the base setup, matching tags case-insensitively
        // and leaving untagged views alone. A "texticon" TextView whose config type is "ico" gets
        // the fontawesome-webfont.ttf font from assets. The "rem_chb" CheckBox gets a listener
        // that stores its state in the config JSON and shows or hides the reminder row.
        super.configureView(view);
        String tag = (String) view.getTag();
        if (TextUtils.isEmpty(tag)) return;
        final JSONObject jo = getItemConfigureJson(tag);
        switch (tag.toLowerCase()){
            case "texticon":
                if (view instanceof TextView){
                    Typeface font = Typeface.createFromAsset(context.getAssets(), "fontawesome-webfont.ttf");
                    String type = jo.optString("type");
                    if (!TextUtils.isEmpty(type)) switch (type.toLowerCase()) {
                        case "ico": ((TextView) view).setTypeface(font);
                            break;
                    }
                }
                break;
            case "rem_chb":
                if (view instanceof CheckBox){
                    final LinearLayout ll = (LinearLayout) mainParentView.findViewById(R.id.remind_linearlayout);
                    CheckBox chb = (CheckBox) view;
                    chb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                            try {
                                // Writes into the same config object that sendCallToBitrixCrm
                                // later reads as "rem_chb".
                                jo.put("value", b);
                                if (b) {
                                    ll.setVisibility(View.VISIBLE);
                                } else {
                                    ll.setVisibility(View.GONE);
                                }
                            } catch (Exception e) {
                                Log.e(LOG_TAG, String.format("configureView; setOnCheckedChangeListener type: %s tag: %s E: %s", typeDataSend, tag, e.getMessage()));
                            }
                        }
                    });
                }
                break;
        }
    }

    @Override
    public boolean saveDataToJson() throws JSONException {
        // Copies the widgets into the item configuration and returns whether the form may be sent.
        // Title and notes are stored first, so they are kept even when validation fails. A checked
        // reminder with an empty value, or an empty title, shows a toast, focuses the field and
        // returns false.
        EditText editText = (EditText) mainParentView.findViewById(R.id.title_edit);
        EditText notes = (EditText) mainParentView.findViewById(R.id.note_edit);
        setValue(editText.getTag().toString(), editText.getText().toString());
        setValue(notes.getTag().toString(), notes.getText().toString());

        if (!DEAL.equals(typeDataSend)) {
            CheckBox checkBox = (CheckBox) mainParentView.findViewById(R.id.remind_checkbox);
            if (checkBox.isChecked()) {
                Spinner spinner = (Spinner) mainParentView.findViewById(R.id.reminder_spinner);
                EditText reminder_value = (EditText) mainParentView.findViewById(R.id.reminder_value);
                if(TextUtils.isEmpty(reminder_value.getText())) {
                    Toast.makeText(context, context.getString(R.string.error_field_required), Toast.LENGTH_LONG).show();
                    reminder_value.setFocusableInTouchMode(true);
                    reminder_value.requestFocus();
                    reminder_value.setError(context.getString(R.string.error_field_required));
                    return false;
                } else {
                    // The reminder type is stored as the spinner position, which is later sent
                    // plus one as NOTIFY_TYPE.
                    setValue(spinner.getTag().toString(), spinner.getSelectedItemPosition());
                    setValue(reminder_value.getTag().toString(), reminder_value.getText().toString());
                }
            }
             
            JSONObject json = getItemConfigureJson("startDateText");
            long startDate = json.getLong("value");

            // Start and end dates are copied under viewDateText and viewEndDateText; deals copy
            // their due date into viewDateText.
            setValue("viewDateText", startDate);
            json = getItemConfigureJson("endDateText");
            long endDate = json.getLong("value");
            setValue("viewEndDateText", endDate);

        } else {
            EditText income = (EditText) mainParentView.findViewById(R.id.income_edit);
            setValue(income.getTag().toString(), income.getText().toString());
            EditText probability = (EditText) mainParentView.findViewById(R.id.probability_edit);
            setValue(probability.getTag().toString(), probability.getText().toString());
            Spinner spinner = (Spinner) mainParentView.findViewById(R.id.currency_spinner);
            setValue(spinner.getTag().toString(), spinner.getSelectedItemPosition());
            spinner = (Spinner) mainParentView.findViewById(R.id.stage_spinner);
            setValue(spinner.getTag().toString(), spinner.getSelectedItemPosition());
            try {
                // The stage code is chosen by spinner position, which lines up because stageList
                // and stageCodeList are filled in the same order. A failed lookup only logs and
                // leaves the previous stageVCode.
                if (stageCodeList != null)
                    setValue("stageVCode", stageCodeList.get(spinner.getSelectedItemPosition()));
            } catch (Exception e){Log.e(LOG_TAG, "saveDataToJson E: " + e.getMessage());}
            JSONObject json = getItemConfigureJson("dueDateText");
            long endDate = json.getLong("value");
            setValue("viewDateText", endDate);
        }

        if ( !TextUtils.isEmpty(editText.getText()))return true;
        Toast.makeText(context, context.getString(R.string.error_field_required), Toast.LENGTH_LONG).show();
        editText.setFocusableInTouchMode(true);
        editText.requestFocus();
        editText.setError(context.getString(R.string.error_field_required));
        return false;
    }

    @Override
    public void setValue(String tag, long value) {
        super.setValue(tag, value);
    }

    @Override
    public void setValue(String tag, String value) {
        super.setValue(tag, value);
    }

    @Override
    public JSONObject getItemConfigureJson(String tag) {
        return super.getItemConfigureJson(tag);
    }

    public List<String> bitrixGetStage(Context ctx, String arg) {
        // Fetches crm.dealcategory.stage.list, stores the whole response under the stage-list key,
        // and returns the stage names, filling stageList and stageCodeList through getStage. It
        // returns null when there is no webhook URL, on a network failure (which sets ErrorLog),
        // on a non-200 code and on an empty body.
        Log.d(LOG_TAG, "bitrixGetStage:", 5);
        String url = getBitrixUrl();
        if (TextUtils.isEmpty(url)) return null;
        JSONObject jo = null;
        url += "crm.dealcategory.stage.list/";
        RestClient restClient = new RestClient(url);
        try {
            restClient.execute(1);
        } catch (Exception e) {
            ErrorLog.set(0, ctx.getString(R.string.unable_resolve_host), "");
            Log.e(LOG_TAG, "bitrixGetStage E77: " + e.getMessage());
            return null;
        }
        try {
            jo = new JSONObject(restClient.getResponse());
            if (restClient.getResponseCode() == HttpURLConnection.HTTP_OK) {
                if (jo.length() < 1) return null;
                Prefs.getPrefsPtr().savePrefsByKey(BITRIX_STAGE_LIST, jo.toString());
                return getStage(jo);
            }
        } catch (Exception e) {
            Log.e(LOG_TAG, "bitrixGetStage E88: " + e.getMessage());
        }
        return null;
    }

    private List<String> getStage(JSONObject jo) throws JSONException {
        // Rebuilds both lists from result, taking NAME and STATUS_ID from each entry. It returns
        // the name list, or null when result is missing or an entry fails, which leaves the lists
        // partly filled.
        stageList = new ArrayList<String>();
        stageCodeList = new ArrayList<String>();
        try {
            JSONArray ja = jo.optJSONArray("result");
            if (ja != null) {
                String name, id;
                for (int i = 0; i < ja.length(); i++) {
                    JSONObject json = (JSONObject) ja.get(i);
                    if (json == null) return null;
                    name = json.optString("NAME");
                    id = json.optString("STATUS_ID");
                    stageList.add(name);
                    stageCodeList.add(id);
                }
                return stageList;
            }
        } catch (Exception e) {
            Log.e(LOG_TAG, "bitrixGetStage E99: " + e.getMessage());
        }

        return null;
    }

    private void controlSpinnerCategory(Spinner spinner) {
        // Shows the stage row and binds the names when stageList exists, restoring the saved
        // position only when it is in range; otherwise it hides the row. It touches views, so
        // GetBitrixStage calls it from onPostExecute, which AsyncTask runs on the main thread.
        Log.d(LOG_TAG, "controlSpinnerCategory:", 5);
        if (stageList != null) {
            ((LinearLayout) mainParentView.findViewById(R.id.st_lay)).setVisibility(View.VISIBLE);
            JSONObject jo = getItemConfigureJson(spinner.getTag().toString());

            spinner.setAdapter(new ArrayAdapter<String>(context, R.layout.spinner_row_ex2, R.id.spinner_srm_name, stageList));
            int pos = jo.optInt("value", -1);
            if (pos > -1) if (pos < stageList.size()) spinner.setSelection(pos);
        } else ((LinearLayout) mainParentView.findViewById(R.id.st_lay)).setVisibility(View.GONE);
    }

    /**
     * Background loader for the stage list: doInBackground makes the network call off the main
     * thread, and onPostExecute then updates the spinner whether or not the fetch succeeded.
     */
    class GetBitrixStage extends AsyncTask<Void, Void, Void> {
        List<String> categ;
        Spinner sp;

        GetBitrixStage(Context ctx, Spinner spinner) {
            categ = new ArrayList<String>();
            this.sp = spinner;
        }

        protected Void doInBackground(Void... voids) {
            Log.d(LOG_TAG, "GeTInsightlyCategor->doInBackgr start", 5);

            try {
                categ = bitrixGetStage(context, "");
            } catch (Exception e) {
                Log.e(LOG_TAG, "GeTInsightlyCategor->doInBackgr E: " + e.getMessage());
            }
            return null;
        }

        protected void onPostExecute(Void v) {
            controlSpinnerCategory(sp);
        }
    }

}
