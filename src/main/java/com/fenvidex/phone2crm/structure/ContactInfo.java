/*
 * Holds one call or message record, with its contact and CRM details, as public mutable fields,
 * and moves it through JSON and the voices table. Each Set overload overwrites a subset of the
 * fields and stamps timeStamp with the current wall-clock time. The overload that takes a
 * recording filename also inserts a voices row when that name is non-empty. getJson and setJson
 * share the CI_ key constants, so a record written by one can be read back by the other.
 * getContactInfoWithStr builds a new instance from a JSON string.
 */
package com.fenvidex.phone2crm.structure;

import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.fenvidex.phone2crm.database.DBManager;
import com.fenvidex.phone2crm.tools.Log;

import java.util.Date;

import org.json.JSONObject;

public class ContactInfo {

    private static final String TAG = "ContactInfo";

    /**
     * Milliseconds since the epoch. Every Set overload resets it to now, and so does the
     * constructor through Clear, so it stays 0 only if setJson later reads a missing key.
     */
    public long timeStamp = 0;

    /**
     * The constructor also sets -1 through Clear, but setJson stores 0 when the key is absent.
     */
    public int status = -1;

    public String number = "";
    public String name = "";

    /**
     * No Set overload touches this field. Only setJson changes it, and a missing key yields 0, not
     * -1.
     */
    public long tempContactId = -1;
    public String additionDeals;

    public String phoneNumberPre;
    public long date;
    public long duration;
    public long id;

    public String crmId;
    public String callHistoryName;
    public long callHistoryId;

    public int directionType;

    public String firstName;
    public String lastName;
    public String title;
    public String company;
    public String account;
    public String description;

    public String tmp;
    public int accountType;
    public String voice_record_filename;
    public boolean isMessage;
    public String note_record_filename;

    /**
     * Clear leaves id, directionType and the name, CRM and file fields at Java defaults: 0, false
     * or null.
     */
    public ContactInfo() {
        Clear();
    }

    /**
     * Sets status -1, empty number, name and prefix, date -1 and duration 0, and stamps timeStamp.
     */
    private void Clear() {
        Set(-1, "", "", "", -1, 0);
    }

    /**
     * Leaves id, directionType, description and the file fields as they were.
     */
    public void Set(int status, String number, String name, String phoneNumberPre, long date, long duration) {
        this.number = number;
        this.name = name;
        this.status = status;
        this.phoneNumberPre = phoneNumberPre;
        this.date = date;
        this.duration = duration;
        timeStamp = new Date().getTime();
    }

    public void Set(long id, int status, String number, String name, String phoneNumberPre, long date, long duration) {
        this.id = id;
        this.number = number;
        this.name = name;
        this.status = status;
        this.phoneNumberPre = phoneNumberPre;
        this.date = date;
        this.duration = duration;
        timeStamp = new Date().getTime();
    }

    /**
     * The widest overload. Besides assigning the fields, it writes the recording path to the
     * database on the caller's thread whenever voice_record_filename is non-empty. Each such call
     * issues a new INSERT.
     */
    public void Set(long id, int status,
                    String number, String name,
                    String phoneNumberPre, long date,
                    long duration, int directionType,
                    String voice_record_filename,
                    String description,
                    boolean isMessage, String note_record_filename) {
        this.id = id;
        this.number = number;
        this.name = name;
        this.status = status;
        this.phoneNumberPre = phoneNumberPre;
        this.date = date;
        this.voice_record_filename = voice_record_filename;
        this.duration = duration;
        this.directionType = directionType;
        this.timeStamp = new Date().getTime();
        this.description = description;
        this.isMessage = isMessage;
        this.note_record_filename = note_record_filename;
        // TextUtils.isEmpty is true for both null and "", so neither case touches the database.
        if (!TextUtils.isEmpty(voice_record_filename)) {
            saveVoiceInDb(id, voice_record_filename);
        }
    }

    /**
     * Binds id and path as statement arguments rather than concatenating them into the SQL. Any
     * exception is logged and swallowed, so Set never fails because of the database.
     */
    private void saveVoiceInDb(long id, String voice_record_filename) {
        Log.d(TAG, "saveVoiceInDb -> id: " + id + " | voice_record_filename: " + voice_record_filename);
        SQLiteDatabase db = null;
        try {
            db = DBManager.getInstance().openDatabase();
            String query = "INSERT INTO voices (history_id, path) VALUES (?,?);";
            db.execSQL(query, new Object[]{id, voice_record_filename});
        } catch (Exception e) {
            Log.e(TAG, "saveVoiceInDb E:" + e.getMessage());
        } finally {
            // Calls closeDatabase only when openDatabase returned, so the close is paired with a
            // completed open.
            if (db != null) DBManager.getInstance().closeDatabase();
        }
    }

    /**
     * Same as the seven-argument overload, plus directionType. The description, message and file
     * fields are left untouched.
     */
    public void Set(long id, int status, String number, String name, String phoneNumberPre, long date, long duration, int directionType) {
        this.id = id;
        this.number = number;
        this.name = name;
        this.status = status;
        this.phoneNumberPre = phoneNumberPre;
        this.date = date;
        this.duration = duration;
        this.directionType = directionType;
        this.timeStamp = new Date().getTime();
    }

    /**
     * Adds description and isMessage but writes no voices row, even if voice_record_filename was
     * set earlier.
     */
    public void Set(long id, int status, String number, String name, String phoneNumberPre, long date, long duration, int directionType, String description, boolean isMessage) {
        this.id = id;
        this.number = number;
        this.name = name;
        this.status = status;
        this.phoneNumberPre = phoneNumberPre;
        this.date = date;
        this.duration = duration;
        this.directionType = directionType;
        this.timeStamp = new Date().getTime();
        this.description = description;
        this.isMessage = isMessage;
    }

    /**
     * These keys are used by both setJson and getJson; renaming one breaks reading of JSON already
     * written. The "tmp" key is a literal in both methods instead.
     */
    public static final String CI_TIME_STAMP = "timeStamp";

    public static final String CI_STATUS = "status";

    public static final String CI_NUMBER = "number";
    public static final String CI_NAME = "name";

    public static final String CI_TEMP_CONT_ID = "tempContactId";

    public static final String CI_PH_NUMBER_PRE = "phoneNumberPre";
    public static final String CI_DATE = "date";
    public static final String CI_DURATION = "duration";
    public static final String CI_ID = "id";

    public static final String CI_CRM_ID = "crmId";
    public static final String CI_CALL_HISTORY_NAME = "callHistoryName";
    public static final String CI_CALL_HISTORY_ID = "callHistoryId";

    public static final String CI_DIRECT_TYPE = "directionType";

    public static final String CI_FIRST_NAME = "firstName";
    public static final String CI_LAST_NAME = "lastName";
    public static final String CI_TITLE = "title";
    public static final String CI_COMPANY = "company";
    public static final String CI_ACCOUNT = "account";
    public static final String CI_DESCRIPTION = "description";
    public static final String CI_ACCOUNT_TYPE = "accountType";
    public static final String CI_VOICE_RECORD_FILE = "voice_record_filename";
    public static final String CI_IS_MESSAGE = "isMessage";
    public static final String CI_NOTE_RECORD_FILE = "note_record_filename";

    /**
     * Returns null for null or empty input and for text that JSONObject cannot parse. Valid JSON
     * with missing keys still gives an object filled with opt defaults.
     */
    public static ContactInfo getContactInfoWithStr(String strInfo) {
        if (TextUtils.isEmpty(strInfo)) {
            Log.e(TAG, "getContactInfoWithStr Str Empty!");
            return null;
        }
        ContactInfo ci;
        try {
            ci = new ContactInfo();
            ci.setJson(new JSONObject(strInfo));
        } catch (Exception e) {
            Log.e(TAG, String.format("getContactInfoWithStr E: %s %s", e.getMessage(), strInfo));
            return null;
        }

        return ci;
    }

    /**
     * Every read uses opt, so missing keys never throw. They fall back to 0 for numbers and "" for
     * strings. Example: {"number":"123"} gives status 0, tempContactId 0, name "" and isMessage
     * false, replacing the constructor's -1 values.
     */
    public void setJson(JSONObject jsonInfo) {
        try {
            timeStamp = jsonInfo.optLong(CI_TIME_STAMP);
            status = jsonInfo.optInt(CI_STATUS);
            number = jsonInfo.optString(CI_NUMBER);
            name = jsonInfo.optString(CI_NAME);
            tempContactId = jsonInfo.optLong(CI_TEMP_CONT_ID);
            phoneNumberPre = jsonInfo.optString(CI_PH_NUMBER_PRE);
            date = jsonInfo.optLong(CI_DATE);
            duration = jsonInfo.optLong(CI_DURATION);
            id = jsonInfo.optLong(CI_ID);
            crmId = jsonInfo.optString(CI_CRM_ID);
            callHistoryName = jsonInfo.optString(CI_CALL_HISTORY_NAME);
            callHistoryId = jsonInfo.optLong(CI_CALL_HISTORY_ID);
            directionType = jsonInfo.optInt(CI_DIRECT_TYPE);
            firstName = jsonInfo.optString(CI_FIRST_NAME);
            lastName = jsonInfo.optString(CI_LAST_NAME);
            title = jsonInfo.optString(CI_TITLE);
            company = jsonInfo.optString(CI_COMPANY);
            account = jsonInfo.optString(CI_ACCOUNT);
            description = jsonInfo.optString(CI_DESCRIPTION);
            accountType = jsonInfo.optInt(CI_ACCOUNT_TYPE);
            voice_record_filename = jsonInfo.optString(CI_VOICE_RECORD_FILE);
            // Here false is passed explicitly, matching optBoolean's own default.
            isMessage = jsonInfo.optBoolean(CI_IS_MESSAGE, false);
            note_record_filename = jsonInfo.optString(CI_NOTE_RECORD_FILE);
            // Stored under the literal key "tmp", matching getJson.
            tmp = jsonInfo.optString("tmp");
        } catch (Exception e) {
            Log.d(TAG, "setJson E: " + e.getMessage());
        }

    }

    /**
     * org.json's put with a null value drops the key. So fields never assigned, such as crmId on
     * an object filled only by Set, are left out. Read back through setJson, they come back as ""
     * rather than null.
     */
    public JSONObject getJson() {
        JSONObject jsonInfo = new JSONObject();
        try {
            jsonInfo.put(CI_TIME_STAMP, timeStamp);

            jsonInfo.put(CI_STATUS, status);

            jsonInfo.put(CI_NUMBER, number);
            jsonInfo.put(CI_NAME, name);

            jsonInfo.put(CI_TEMP_CONT_ID, tempContactId);

            jsonInfo.put(CI_PH_NUMBER_PRE, phoneNumberPre);
            jsonInfo.put(CI_DATE, date);
            jsonInfo.put(CI_DURATION, duration);
            jsonInfo.put(CI_ID, id);

            jsonInfo.put(CI_CRM_ID, crmId);
            jsonInfo.put(CI_CALL_HISTORY_NAME, callHistoryName);
            jsonInfo.put(CI_CALL_HISTORY_ID, callHistoryId);

            jsonInfo.put(CI_DIRECT_TYPE, directionType);

            jsonInfo.put(CI_FIRST_NAME, firstName);
            jsonInfo.put(CI_LAST_NAME, lastName);
            jsonInfo.put(CI_TITLE, title);
            jsonInfo.put(CI_COMPANY, company);
            jsonInfo.put(CI_ACCOUNT, account);

            jsonInfo.put(CI_DESCRIPTION, description);
            jsonInfo.put(CI_ACCOUNT_TYPE, accountType);
            jsonInfo.put(CI_VOICE_RECORD_FILE, voice_record_filename);
            jsonInfo.put(CI_IS_MESSAGE, isMessage);
            jsonInfo.put(CI_NOTE_RECORD_FILE, note_record_filename);
            jsonInfo.put("tmp", tmp);
        } catch (Exception e) {
            Log.e(TAG, "getJson E: " + e.getMessage());
        }
        return jsonInfo;
    }

    /**
     * Prints every field, including tmp and the file names, and is meant for log output.
     */
    @Override
    public String toString() {
        return "ContactInfo{" +
                "timeStamp=" + timeStamp +
                ", status=" + status +
                ", number='" + number + '\'' +
                ", name='" + name + '\'' +
                ", tempContactId=" + tempContactId +
                ", phoneNumberPre='" + phoneNumberPre + '\'' +
                ", date=" + date +
                ", duration=" + duration +
                ", id=" + id +
                ", crmId='" + crmId + '\'' +
                ", callHistoryName='" + callHistoryName + '\'' +
                ", callHistoryId=" + callHistoryId +
                ", directionType=" + directionType +
                ", firstName='" + firstName + '\'' +
                ", lastName='" + lastName + '\'' +
                ", title='" + title + '\'' +
                ", company='" + company + '\'' +
                ", account='" + account + '\'' +
                ", description='" + description + '\'' +
                ", accountType=" + accountType +
                ", tmp=" + tmp +
                ", voice_record_filename='" + voice_record_filename + '\'' +
                ", isMessage=" + isMessage +
                ", note_record_filename='" + note_record_filename + '\'' +
                '}';
    }
}
