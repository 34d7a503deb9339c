/*
 * Robolectric tests for where call recordings are stored and how the sender uploads them. Each
 * test signs in to a CRM kept by CrmStandIn, opens CloudConfigureActivity through the settings
 * page, and chooses FTP or Google Drive, or finds the choice hidden for a CRM that takes files. A
 * recorded call is then queued through LineService.queueCall, and runSender starts one sender pass
 * and waits for its refresh broadcast. Results are read from the storage, from the note on the CRM
 * activity and from the per-call detail rows that details formats.
 */
package com.fenvidex.phone2crm.activity;

import static com.fenvidex.phone2crm.tools.CrmSteps.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.fenvidex.phone2crm.CrmData;
import com.fenvidex.phone2crm.R;
import com.fenvidex.phone2crm.SettingsTest;
import com.fenvidex.phone2crm.database.DBManager;
import com.fenvidex.phone2crm.services.LineService;
import com.fenvidex.phone2crm.structure.ContactInfo;
import com.fenvidex.phone2crm.tools.CrmSteps;
import com.fenvidex.phone2crm.tools.Prefs;
import com.fenvidex.phone2crm.tools.Utils;

import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.services.drive.DriveScopes;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.impl.DefaultFtpServer;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.PropertiesUserManagerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.Collections;

import standin.CrmStandIn;
import standin.DriveServer;

/** Where recordings go, chosen on CloudConfigureActivity; the sender uploads each queued recording there. */
@RunWith(RobolectricTestRunner.class)
public class CloudConfigureTest {
    /**
     * Fixed bytes written as each recording, so uploads can be compared byte for byte.
     */
    private static final byte[] AUDIO = {7, 13, 0, 10, 13, 10, 42, -1};

    @Before
    public void setUp() throws Exception {
        // reset follows start so every test begins from CrmStandIn's reset state.
        CrmStandIn.start();
        CrmStandIn.reset();
    }

    /** Pipedrive (it takes no files) signed in as its OAuth sign-in leaves it. */
    private static CrmStandIn.Crm pipedrive() {
        CrmStandIn.Crm pipedrive = CrmStandIn.crm("pipedrive");
        CrmSteps.chooseCrm("pipedrive");
        // The CRM is given the same access token the app stores below, so the app's requests are
        // accepted.
        pipedrive.secrets.put("access", "at-test");
        CrmData.saveCrmAccountInfo("", "", "at-test", "", "rt-test", true);
        CrmData.setLogged(true);
        return pipedrive;
    }

    /** From the app's start: the settings page (drawer), then its "configure" button. */
    private static CloudConfigureActivity open() throws Exception {
        MainActivity main = SettingsTest.openSettings();
        main.findViewById(R.id.configure_button).performClick();
        // The click only records the start intent; the activity is built from it.
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(CloudConfigureActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(CloudConfigureActivity.class, intent).setup().get();
    }

    private static String status(CloudConfigureActivity screen) {
        return ((TextView) screen.findViewById(R.id.cloud_status)).getText().toString();
    }

    private static void type(CloudConfigureActivity screen, int id, String text) {
        ((EditText) screen.findViewById(id)).setText(text);
    }

    /** A finished call with its recording, queued for the sender as the log-a-call screen queues it. */
    private static File queueRecordedCall(long id) throws Exception {
        // Named after the call id in the cache directory; the tests later look for this name on
        // the server and check whether the file was deleted.
        File rec = new File(RuntimeEnvironment.getApplication().getCacheDir(), "call_" + id + ".mp3");
        Files.write(rec.toPath(), AUDIO);
        ContactInfo ci = new ContactInfo();
        // The call's start is set a minute in the past.
        ci.Set(id, -1, "+1 555 0142", "Ann Lee", "", System.currentTimeMillis() - 60000, 61, 1);
        ci.callHistoryId = id;
        ci.callHistoryName = "Ann Lee";
        ci.firstName = "Ann";
        ci.lastName = "Lee";
        ci.description = "Met at the fair";
        ci.accountType = 1;
        // This path links the recording to the call; without it the sender would have nothing to
        // upload.
        ci.voice_record_filename = rec.getPath();
        // queueCall returns true once the call is queued.
        assertTrue(LineService.queueCall(ci, new JSONArray()));
        return rec;
    }

    /** Runs the sender the app started until its pass is over. */
    private static void runSender() throws InterruptedException {
        // Skips other started services until LineService's intent; with none queued the loop
        // reaches a null intent and the test fails.
        Intent started;
        do
            started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        while (!LineService.class.getName().equals(started.getComponent().getClassName()));
        // Counted before the start so the wait ends only at a new pass; the broadcast list keeps
        // earlier ones, e.g. before is 1 on the second pass of the Drive test and the wait ends at
        // 2.
        int before = passes();
        // startCommand(0, 1) passes flags 0 and start id 1; the pass completes later, hence the
        // wait.
        Robolectric.buildService(LineService.class, started).create().startCommand(0, 1);
        waitFor("the sender's pass", () -> passes() > before);
    }

    /**
     * Counts every ACTION_NEED_REFRESH broadcast sent so far in the test; one is taken to mark a
     * finished pass.
     */
    private static int passes() {
        int n = 0;
        for (Intent i : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents())
            n += LineService.ACTION_NEED_REFRESH.equals(i.getAction()) ? 1 : 0;
        return n;
    }

    /**
     * Formats the call's detail rows as "event:result" pairs separated by spaces, e.g.
     * "cr_contact:1 cr_call:1"; with no rows it returns an empty string.
     */
    private static String details(long id) throws Exception {
        JSONArray rows = DBManager.getDetailsByCall(id);
        StringBuilder res = new StringBuilder();
        for (int i = 0; rows != null && i < rows.length(); i++)
            res.append(rows.getJSONObject(i).getString("event")).append(':').append(rows.getJSONObject(i).getInt("result")).append(' ');
        return res.toString().trim();
    }

    @Test
    public void ftpCheckedThenARecordingIsUploadedAndDeleted() throws Exception {
        CrmStandIn.Crm pipedrive = pipedrive();
        // A temporary home for the FTP user, with the "calls" folder the app is told to upload
        // into.
        File home = Files.createTempDirectory("ftp").toFile();
        assertTrue(new File(home, "calls").mkdir());
        FtpServerFactory factory = new FtpServerFactory();
        ListenerFactory listener = new ListenerFactory();
        listener.setServerAddress("127.0.0.1");
        // Port 0 lets the system pick a free port; it is read back from the listener after the
        // server starts.
        listener.setPort(0);
        factory.addListener("default", listener.createListener());
        BaseUser user = new BaseUser();
        user.setName("rec");
        user.setPassword("secret");
        user.setHomeDirectory(home.getPath());
        // Write permission lets the user store uploaded files.
        user.setAuthorities(Collections.singletonList(new WritePermission()));
        factory.setUserManager(new PropertiesUserManagerFactory().createUserManager());
        factory.getUserManager().save(user);
        FtpServer server = factory.createServer();
        server.start();
        try {
            int port = ((DefaultFtpServer) server).getListener("default").getPort();
            CloudConfigureActivity screen = open();
            type(screen, R.id.cloud_ftp_ip, "127.0.0.1");
            type(screen, R.id.cloud_ftp_port, String.valueOf(port));
            type(screen, R.id.cloud_ftp_login, "rec");
            // A wrong password first shows that a failed check leaves FTP unset.
            type(screen, R.id.cloud_ftp_password, "wrong");
            type(screen, R.id.cloud_ftp_folder, "calls");
            screen.findViewById(R.id.cloud_ftp_check).performClick();
            // The check runs in the background, so the test waits for the status text.
            waitFor("the failed check", () -> status(screen).equals(screen.getString(R.string.cloud_ftp_failed)));
            assertFalse(Prefs.getPrefsPtr().getFtp());

            type(screen, R.id.cloud_ftp_password, "secret");
            screen.findViewById(R.id.cloud_ftp_check).performClick();
            waitFor("the check", () -> status(screen).equals(screen.getString(R.string.cloud_ftp_set, "127.0.0.1")));
            // A passing check also switches the recording storage to "ftp".
            assertEquals("ftp", Prefs.getPrefsPtr().getVoiceCloud());

            File rec = queueRecordedCall(71);
            runSender();
            // The upload keeps the local file name inside the chosen folder.
            File stored = new File(home, "calls/" + rec.getName());
            assertArrayEquals(AUDIO, Files.readAllBytes(stored.toPath()));
            assertFalse(rec.exists()); // "delete after upload" is on unless unticked
            String note = pipedrive.table("activities").get(0).getString("note");
            assertTrue(note, note.contains(screen.getString(R.string.cloud_link_call_rec,
                    "ftp://127.0.0.1:" + port + "/calls/" + rec.getName())));
            // Four steps in order, each with result 1.
            assertEquals("cr_contact:1 cr_call:1 save_call_rec_cloud:1 upd_descr_about_call:1", details(71));
        } finally {
            server.stop();
        }
    }

    @Test
    public void driveTakesTheAccountOfThePhoneAndGetsTheRecording() throws Exception {
        CrmStandIn.Crm pipedrive = pipedrive();
        // The phone's account must exist for the Drive choice to accept its name.
        AccountManager accounts = AccountManager.get(RuntimeEnvironment.getApplication());
        Account ann = new Account("ann@example.com", "com.google");
        shadowOf(accounts).addAccount(ann);
        try (DriveServer drive = new DriveServer().grant("drive-token-ann").start()) {
            CloudConfigureActivity screen = open();
            // A name with no account on the phone gives a message naming it and leaves no storage
            // chosen.
            type(screen, R.id.cloud_drive_account, "bob@example.com");
            screen.findViewById(R.id.cloud_drive_use).performClick();
            assertEquals(screen.getString(R.string.cloud_drive_no_account, "bob@example.com"), status(screen));
            assertEquals("", Prefs.getPrefsPtr().getVoiceCloud());
            type(screen, R.id.cloud_drive_account, "ann@example.com");
            screen.findViewById(R.id.cloud_drive_use).performClick();
            assertEquals("googledrive", Prefs.getPrefsPtr().getVoiceCloud());

            // no Drive token from the phone's sign-in yet: the recording stays queued, then goes once there is one
            Prefs.getPrefsPtr().setDeleteAfterUpload(false);
            File rec = queueRecordedCall(72);
            runSender();
            assertEquals(0, drive.files.size());
            // The failed upload is stored with result -1 and the description step is skipped; the
            // record stays queued.
            assertEquals("cr_contact:1 cr_call:1 save_call_rec_cloud:-1", details(72));
            assertTrue(DBManager.existsInRecords(72));
            // The token is stored under the scope a Drive-file credential asks for, and it matches
            // the token DriveServer grants, so the next pass authenticates.
            accounts.setAuthToken(ann, GoogleAccountCredential.usingOAuth2(RuntimeEnvironment.getApplication(),
                    Collections.singletonList(DriveScopes.DRIVE_FILE)).getScope(), "drive-token-ann");
            // The first start intent was consumed, so runSender needs a new one.
            Utils.launchLiveService(); // the sender started again
            runSender();
            DriveServer.StoredFile file = drive.files.get(0);
            // Name and token are joined so one assertion shows both on a mismatch.
            assertEquals(rec.getName() + "|drive-token-ann", file.meta.getString("name") + "|" + file.token);
            assertArrayEquals(AUDIO, file.content);
            assertTrue(rec.exists()); // "delete after upload" unticked
            // The note now carries the Drive file's webViewLink.
            assertTrue(pipedrive.table("activities").get(0).getString("note").contains(file.meta.getString("webViewLink")));
            // A successful upload removes the queued record.
            assertFalse(DBManager.existsInRecords(72));
        }
    }

    @Test
    public void aCrmThatTakesFilesGetsTheRecordingAttached() throws Exception {
        CrmStandIn.Crm bitrix = CrmStandIn.crm("bitrix");
        CrmSteps.chooseCrm("bitrix24");
        // Bitrix24 signs in through a webhook URL built from CrmStandIn's address and the webhook
        // secret.
        LoginActivity login = CrmSteps.logIn(CrmStandIn.httpUrl("bitrix") + "/rest/1/" + bitrix.secret("webhook") + "/");
        waitFor("the login", login::isFinishing);
        CloudConfigureActivity screen = open();
        // A CRM that takes files hides the storage choices and the status names it from the
        // "NameCRM" preference.
        assertEquals(View.GONE, screen.findViewById(R.id.cloud_choices).getVisibility());
        assertEquals(screen.getString(R.string.cloud_crm_attach, Prefs.getPrefsPtr().getPrefsByKey("NameCRM")), status(screen));

        File rec = queueRecordedCall(73);
        runSender();
        JSONObject file = bitrix.table("files").get(0);
        // The attached file keeps the recording's name and its size equals AUDIO's length, 8
        // bytes.
        assertEquals(rec.getName() + "|" + AUDIO.length, file.getString("NAME") + "|" + file.getInt("SIZE"));
        assertFalse(rec.exists());
        assertFalse(DBManager.existsInRecords(73));
    }
}
