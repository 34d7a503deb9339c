/*
 * Runs the send queue on one worker thread at a time, with all scheduling on the main thread.
 * queueCall stores a call and its record for any caller and starts the service. onStartCommand
 * cancels a waiting retry and calls run, which either starts a pass or sets startedAgain when one
 * is already running. A pass (sendAll) first gives bare calls their records, then sends each
 * record and saves its progress; afterRun, on the main thread, decides whether to pass again, stop
 * or wait. The worker, startedAgain and failedRuns fields are touched only on the main thread.
 */
package com.fenvidex.phone2crm.services;

import android.app.Service;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.text.TextUtils;

import com.fenvidex.phone2crm.CrmData;
import com.fenvidex.phone2crm.R;
import com.fenvidex.phone2crm.database.DBManager;
import com.fenvidex.phone2crm.receivers.CallsReceiver;
import com.fenvidex.phone2crm.structure.ContactInfo;
import com.fenvidex.phone2crm.tools.CallDetails;
import com.fenvidex.phone2crm.tools.EntityBaseConfig;
import com.fenvidex.phone2crm.tools.ErrorLog;
import com.fenvidex.phone2crm.tools.Log;
import com.fenvidex.phone2crm.tools.Prefs;
import com.fenvidex.phone2crm.tools.Utils;
import com.fenvidex.phone2crm.util.FTPUtils;
import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.http.FileContent;
import com.google.api.client.json.jackson2.JacksonFactory;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.DriveScopes;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The sender of queued calls to the chosen CRM. A queued call is a row of calls (status
 * CrmData.getBeginStatusCall()) and a row of records whose destination holds the call and its items; each
 * run takes every record with status below MAX_TRIES: the contact found by the number or created, the
 * call sent, each item sent, the call updated. Each step done is kept in the record, so a failed run
 * resumes at the failed step: the record's status counts the failed runs, and the next run comes after
 * MIN_SEC_BETWEEN_LAUNCH, doubling up to MAX_SEC_BETWEEN_LAUNCH. A record sent in full is deleted, then
 * DBManager.changeStatusCall sets the call's status from its details, and the history pages are told.
 */
public class LineService extends Service {
    private static final String TAG = "LineService";
    /**
     * In seconds. The waits after failed passes in a row are 5, 10, 20, 40, 80, 160 and 320, then
     * 600 from the eighth failed pass on.
     */
    public static long MIN_SEC_BETWEEN_LAUNCH = 5;
    public static long MAX_SEC_BETWEEN_LAUNCH = 600;
    /** records.status from which a record is no longer retried (the app's start looks for status below it). */
    public static final int MAX_TRIES = 80;
    /** records.type of a call with its items. */
    public static final int RECORD_CALL = 0;
    /** Registered by the history pages: CallHistoryBaseFragment (rows' states) and CallHistoryFragment (reload). */
    public static final String ACTION_ADAPTER_UPDATE = "com.magneticonemobileworks.talk2task.ex.adapter.update";
    public static final String ACTION_NEED_REFRESH = "com.magneticonemobileworks.ct.need.refresh";

    /**
     * Bound to the main looper: afterRun and the delayed retries run on the main thread, where the
     * worker and the flags are read and written.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * A single Runnable instance, so removeCallbacks can cancel the retry that postDelayed queued.
     */
    private final Runnable nextRun = this::run;
    private Thread worker;
    /**
     * The number of failed passes in a row; a pass that sends everything resets it, and it sets
     * the retry delay.
     */
    private int failedRuns;
    /** A start that came during a pass: the queue is read again when the pass is over. */
    private boolean startedAgain;

    /** Queues the call (dated by the call) and its items (CRM form JSONs) for the sender and starts it; false if not stored. */
    public static boolean queueCall(ContactInfo ci, JSONArray items) {
        // An empty crmId tells sendRecord that the CRM contact still has to be found or created.
        if (ci.crmId == null)
            ci.crmId = "";
        ci.timeStamp = ci.date;
        if (!DBManager.getInstance().addCallToLocalDB(ci))
            return false;
        addRecord(ci, items);
        // addRecord only logs its errors, so the record's presence is checked afterwards.
        if (!DBManager.existsInRecords(ci.callHistoryId))
            return false;
        Utils.launchLiveService();
        return true;
    }

    private static void addRecord(ContactInfo ci, JSONArray items) {
        takeRecording(ci);
        try {
            // The record's destination starts as {"call": ..., "items": [...]}; sendRecord later
            // adds callCrmId, uploaded, links and updated as the steps finish.
            JSONObject job = new JSONObject().put("call", ci.getJson()).put("items", items);
            DBManager.getInstance().insertIntoRecords(job.toString(), String.valueOf(ci.callHistoryId),
                    ci.note_record_filename, RECORD_CALL);
        } catch (Exception e) {
            Log.e(TAG, "addRecord E: " + e.getMessage());
        }
    }

    /** The call's own recording (CallsReceiver's last one, written while the call went on) goes with it. */
    private static void takeRecording(ContactInfo ci) {
        // Messages, and calls that already name a recording, are skipped without taking the held
        // file, which then stays for a later call.
        if (ci.isMessage || !TextUtils.isEmpty(ci.voice_record_filename))
            return;
        File rec = CallsReceiver.getAndClearAudioFile();
        // The file must have been changed between the call's start and one minute after its end.
        // For example, with a 30 s call the window runs from date to date + 90000 ms. A file
        // outside it is dropped, because getAndClearAudioFile has already cleared it.
        if (rec != null && rec.exists() && rec.lastModified() >= ci.date
                && rec.lastModified() <= ci.date + (ci.duration + 60) * 1000)
            ci.voice_record_filename = rec.getAbsolutePath();
    }

    /**
     * A call queued without the screen (the service's rules "save automatically" and "never ask": a row of
     * calls alone) gets its record here, as the entity the setting names (accountKey: 0 lead, 1 contact,
     * 2 account; contact when unset), the contact named as the call log names it.
     */
    private static void addRecordsForBareCalls() {
        List<ContactInfo> bare = new ArrayList<>();
        SQLiteDatabase db = DBManager.getInstance().openDatabase();
        // Selects calls still at the begin status that have no record yet; a record's history_id
        // is the call's phone_id.
        try (Cursor c = db.rawQuery("select phone_id, number, contact_name, date_time, duration, type, storageType from calls c"
                        + " where status=? and not exists (select * from records where history_id=c.phone_id)",
                new String[]{String.valueOf(CrmData.getBeginStatusCall())})) {
            // Read once for all the bare calls.
            int account = Prefs.getPrefsPtr().getAccount("");
            while (c.moveToNext()) {
                ContactInfo ci = new ContactInfo();
                String name = c.getString(2) == null ? "" : c.getString(2);
                ci.Set(c.getLong(0), 0, c.getString(1), name, "", c.getLong(3), c.getLong(4), c.getInt(5));
                ci.callHistoryId = ci.id;
                ci.callHistoryName = name;
                ci.isMessage = "message".equals(c.getString(6));
                ci.crmId = "";
                ci.description = "";
                ci.firstName = TextUtils.isEmpty(name) ? ci.number : name;
                ci.accountType = account < 0 ? 1 : account;
                bare.add(ci);
            }
        } catch (Exception e) {
            Log.e(TAG, "addRecordsForBareCalls E: " + e.getMessage());
        } finally {
            DBManager.getInstance().closeDatabase();
        }
        // The records are written after the cursor and database are closed, so the query is not
        // being read while records change.
        for (ContactInfo ci : bare)
            addRecord(ci, new JSONArray());
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A new start cancels the waiting retry and tries again at once.
        handler.removeCallbacks(nextRun);
        run();
        // Sticky: the system restarts the service after killing it. The intent, which may then be
        // null, is not read.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        handler.removeCallbacks(nextRun);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    private void run() {
        // A pass is already running, so afterRun will run the queue again instead of a second
        // worker starting.
        if (worker != null) {
            startedAgain = true;
            return;
        }
        startedAgain = false;
        worker = new Thread(() -> {
            boolean allSent = sendAll();
            // The result is handed to the main thread, where the fields are kept.
            handler.post(() -> afterRun(allSent));
        }, TAG);
        worker.start();
    }

    private void afterRun(boolean allSent) {
        worker = null;
        // The history pages are told after every pass, even a failed one, so they show the
        // records' new states.
        sendBroadcast(new Intent(ACTION_ADAPTER_UPDATE));
        sendBroadcast(new Intent(ACTION_NEED_REFRESH));
        // This is checked before allSent: a call queued during the pass may not have been read, so
        // the queue is read again without a wait.
        if (startedAgain) {
            run();
            return;
        }
        // With nothing left, the failure count is reset and the service stops until the next
        // start.
        if (allSent) {
            failedRuns = 0;
            stopSelf();
            return;
        }
        // For example, failedRuns 3 gives 5 << 3 = 40 s, and from 7 on (640 s) the 600 s cap
        // holds; taking the min with 20 keeps the shift small.
        long delay = MIN_SEC_BETWEEN_LAUNCH << Math.min(failedRuns++, 20);
        handler.postDelayed(nextRun, Math.min(delay, MAX_SEC_BETWEEN_LAUNCH) * 1000);
    }

    /** One pass over the queue; true when nothing is left to retry. */
    private boolean sendAll() {
        // Bare calls get their records first, so this pass sends them too.
        addRecordsForBareCalls();
        List<String[]> rows = new ArrayList<>();
        SQLiteDatabase db = DBManager.getInstance().openDatabase();
        // Records are read oldest first; those at MAX_TRIES or above are left out.
        try (Cursor c = db.rawQuery("select _id, history_id, destination from records where type=? and status<? order by _id",
                new String[]{String.valueOf(RECORD_CALL), String.valueOf(MAX_TRIES)})) {
            while (c.moveToNext())
                rows.add(new String[]{c.getString(0), c.getString(1), c.getString(2)});
        } catch (Exception e) {
            Log.e(TAG, "sendAll E: " + e.getMessage());
        } finally {
            DBManager.getInstance().closeDatabase();
        }
        boolean allSent = true;
        // &= evaluates sendRecord for every row, so one failed record doesn't stop the rest.
        for (String[] row : rows)
            allSent &= sendRecord(row[0], Long.parseLong(row[1]), row[2]);
        // This runs after every pass, whether or not everything was sent, so the calls' statuses
        // follow the records just changed or deleted.
        DBManager.changeStatusCall();
        return allSent;
    }

    /** Sends what is left of one queued call; the progress is saved either way. True when all is sent. */
    private boolean sendRecord(String recordId, long callId, String destination) {
        JSONObject job;
        ContactInfo ci;
        try {
            job = new JSONObject(destination);
            ci = ContactInfo.getContactInfoWithStr(job.getJSONObject("call").toString());
        } catch (Exception e) {
            Log.e(TAG, "sendRecord " + recordId + " E: " + e.getMessage());
            // An unreadable record is set straight to MAX_TRIES, so sendAll no longer reads it.
            return changeRecord(recordId, MAX_TRIES, destination, e.getMessage());
        }
        // This is the same array object as the one in job, so sent items removed from it are also
        // missing from job when it is saved.
        JSONArray items = job.optJSONArray("items");
        EntityBaseConfig crm = CrmData.getConfigureCRM();
        // Without a connector or a login, every step below is skipped and the run counts as
        // failed.
        boolean ok = crm != null && CrmData.isLogged();
        if (!ok)
            CallDetails.event(callId, "crm_login", -1, CrmData.getCrmTypeFromSet(), "");
        // Cleared so that ErrorLog.get at the end holds only this record's error.
        ErrorLog.clear();
        // step names the step under way, for the event logged if an exception ends the run.
        String step = "cr_contact";
        try {
            // Skipped once crmId is known, because the contact's id is written back into job's
            // "call" at the end of each run.
            if (ok && TextUtils.isEmpty(ci.crmId)) {
                JSONArray found = crm.searchObjectEvent(this, ci.number, true);
                if (found != null && found.length() > 0) {
                    // The first object found is taken as the contact. The id comes from "Id" in
                    // the search result but from "id" in the created object's JSON.
                    ci.crmId = found.getJSONObject(0).optString("Id");
                    CallDetails.event(callId, "find_contact", 1, ci.number, ci.crmId);
                } else {
                    String created = crm.createContactInCrm(this, ci);
                    ci.crmId = TextUtils.isEmpty(created) ? "" : new JSONObject(created).optString("id");
                }
                ok = !TextUtils.isEmpty(ci.crmId);
                if (ok)
                    exec("update calls set crm_id=? where phone_id=?", ci.crmId, callId);
            }
            step = "cr_call";
            // A callCrmId in job means the call was sent in an earlier run, so it isn't sent
            // again.
            if (ok && TextUtils.isEmpty(job.optString("callCrmId"))) {
                String callCrmId = crm.sendDataAboutCallToCrm(this, ci);
                ok = !TextUtils.isEmpty(callCrmId);
                if (ok)
                    job.put("callCrmId", callCrmId);
            }
            // Items go in order: each sent item leaves the array, and the first failure stops the
            // loop with its type in step.
            while (ok && items != null && items.length() > 0) {
                step = "cr_" + items.getJSONObject(0).optString("typeDataSend");
                ok = crm.sendDataToCrm(this, ci, items.getJSONObject(0));
                if (ok)
                    items.remove(0);
            }
            // A CRM that takes the files attaches them with the call; otherwise they are uploaded to Google Drive
            // or FTP and the call's "added later" note is replaced with where they went.
            String cloud = Prefs.getPrefsPtr().getVoiceCloud();
            step = "save_call_rec_cloud";
            // Skipped when the cloud is "crm" or the call was already updated.
            if (ok && !job.optBoolean("updated") && !"crm".equals(cloud))
                ok = uploadRecordings(callId, ci, cloud, job);
            step = "upd_descr_about_call";
            if (ok && !job.optBoolean("updated") && !"crm".equals(cloud)) {
                // The call's description is updated with the links gathered. With a cloud other
                // than Google Drive or FTP nothing is uploaded, and the links are empty.
                ok = crm.updateDataAboutCallToCrm(this, job.getString("callCrmId"), job.optString("links"));
                CallDetails.event(callId, "upd_descr_about_call", ok ? 1 : -1, job.getString("callCrmId"), "");
                // A false result is saved too, so the update is tried again in the next run.
                job.put("updated", ok);
            }
        } catch (Exception e) {
            Log.e(TAG, "sendRecord " + recordId + " E2: " + e.getMessage());
            CallDetails.event(callId, step, -1, String.valueOf(e.getMessage()), "");
            ok = false;
        }
        try {
            // Saved into job in every case, so the crmId found carries over to the next run.
            job.put("call", ci.getJson());
        } catch (Exception e) {
            Log.e(TAG, "sendRecord E3: " + e.getMessage());
        }
        if (ok) {
            // A record sent in full is deleted, so the next pass doesn't read it.
            exec("delete from records where _id=?", recordId);
            // the files went with the call (to the CRM or the cloud): removed from the phone when set
            if (Prefs.getPrefsPtr().getDeleteAfterUpload() && !TextUtils.isEmpty(Prefs.getPrefsPtr().getVoiceCloud()))
                for (String path : new String[]{ci.voice_record_filename, ci.note_record_filename})
                    if (Utils.isFileExists(path) && !new File(path).delete())
                        Log.e(TAG, "sendRecord: not deleted " + path);
            return true;
        }
        // On failure, job is kept with every step done for the next run, and status counts one
        // more failed run.
        return changeRecord(recordId, -1, job.toString(), ErrorLog.get());
    }

    /** Keeps a failed record's progress and error; status -1 counts one more failed run. Always false. */
    private static boolean changeRecord(String recordId, int status, String destination, String error) {
        // For example, a record at status 79 goes to 80 (MAX_TRIES) and sendAll stops reading it.
        if (status < 0)
            exec("update records set status=status+1, destination=?, crm_result=? where _id=?", destination, error, recordId);
        else
            exec("update records set status=?, destination=?, crm_result=? where _id=?", status, destination, error, recordId);
        return false;
    }

    /**
     * Errors are only logged, so callers can't tell a failed statement from one that ran.
     */
    private static void exec(String sql, Object... args) {
        SQLiteDatabase db = DBManager.getInstance().openDatabase();
        try {
            db.execSQL(sql, args);
        } catch (Exception e) {
            Log.e(TAG, "exec E: " + e.getMessage());
        } finally {
            DBManager.getInstance().closeDatabase();
        }
    }

    /**
     * Uploads the call's recording and voice note to Google Drive ("googledrive") or the FTP server ("ftp"), each
     * once: job "uploaded" keeps the files done, job "links" the lines for the call's description. False when an
     * upload failed (the record is retried); true with nothing to do.
     */
    private boolean uploadRecordings(long callId, ContactInfo ci, String cloud, JSONObject job) throws Exception {
        // Any other cloud has nothing to upload and counts as done.
        if (!"googledrive".equals(cloud) && !"ftp".equals(cloud))
            return true;
        JSONObject uploaded = job.optJSONObject("uploaded");
        // Maps each uploaded path to its link; it is kept in job so a retry skips files that were
        // already uploaded.
        if (uploaded == null)
            job.put("uploaded", uploaded = new JSONObject());
        String[][] files = {{ci.voice_record_filename, "save_call_rec_cloud", getString(R.string.cloud_link_call_rec)},
                {ci.note_record_filename, "save_voice_note_cloud", getString(R.string.cloud_link_voice_note)}};
        for (String[] f : files) {
            // Files that don't exist (no path set, or removed) are skipped, as are those uploaded
            // before.
            if (!Utils.isFileExists(f[0]) || uploaded.has(f[0]))
                continue;
            String link;
            try {
                link = "googledrive".equals(cloud) ? uploadToDrive(new File(f[0])) : uploadToFtp(new File(f[0]));
            } catch (Exception e) {
                Log.e(TAG, "uploadRecordings E: " + e);
                link = null;
            }
            CallDetails.event(callId, f[1], link == null ? -1 : 1, cloud, link == null ? "" : link);
            // Stops at the first failed upload; the files uploaded before it stay in uploaded and
            // links.
            if (link == null)
                return false;
            uploaded.put(f[0], link);
            String links = job.optString("links");
            // Each link is put into its string resource's format, one per line; for example, two
            // files give "call line\nnote line".
            job.put("links", (links.isEmpty() ? "" : links + "\n") + String.format(f[2], link));
        }
        return true;
    }

    /** The file into the Drive of the chosen account (its token from the phone's Google sign-in); its web link. */
    private String uploadToDrive(File file) throws java.io.IOException {
        // The DRIVE_FILE scope lets the app work only with files it creates; the account is the
        // one chosen in the settings.
        GoogleAccountCredential credential = GoogleAccountCredential.usingOAuth2(getApplicationContext(),
                Collections.singletonList(DriveScopes.DRIVE_FILE))
                .setSelectedAccountName(Prefs.getPrefsPtr().getGoogleDriveAccount());
        Drive drive = new Drive.Builder(AndroidHttp.newCompatibleTransport(), JacksonFactory.getDefaultInstance(), credential)
                .setApplicationName(getString(R.string.app_name)).build();
        Drive.Files.Create create = drive.files().create(new com.google.api.services.drive.model.File().setName(file.getName()),
                new FileContent("audio/mpeg", file)).setFields("id,webViewLink");
        // Direct upload sends the file in one request instead of through a resumable session.
        create.getMediaHttpUploader().setDirectUploadEnabled(true);
        // uploadRecordings treats a null link as a failed upload.
        return create.execute().getWebViewLink();
    }

    /** The file into the FTP settings' folder (FTPUtils); its ftp:// address, null when not stored. */
    private static String uploadToFtp(File file) {
        Prefs prefs = Prefs.getPrefsPtr();
        String folder = prefs.getFtpFolder();
        // For example, "calls" becomes "calls/"; an empty folder stays empty.
        if (!folder.isEmpty() && !folder.endsWith("/"))
            folder += "/";
        FTPUtils ftp = new FTPUtils();
        ftp.FtpUpload(file);
        // Runs on the sender's worker thread; a null answer counts as a failed upload.
        return ftp.doInBackground(prefs.getFtpIp(), prefs.getFtpPort(), prefs.getFtpLogin(), prefs.getFtpPassword(), folder);
    }
}
