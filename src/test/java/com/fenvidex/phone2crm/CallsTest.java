/*
 * Drives the real app's after-call flow in Robolectric with two test content providers.
 * CallLogProvider holds the call log and sends a change notice for each new row; ContactsProvider
 * knows a single contact. startAppAndService logs in, runs the splash screen and starts
 * Phone2CrmService. call() then adds a row and idles the main looper, returning the activity
 * started, if any. Rule results come from DBManager and queued calls from the calls table. A
 * separate path sends phone-state broadcasts to CallsReceiver and checks the recorded file.
 */
package com.fenvidex.phone2crm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Looper;
import android.provider.CallLog;
import android.telephony.TelephonyManager;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.fenvidex.phone2crm.activity.CreateCallLogActivity;
import com.fenvidex.phone2crm.activity.CreateCallLogTest;
import com.fenvidex.phone2crm.activity.DialogActivity;
import com.fenvidex.phone2crm.activity.MainActivity;
import com.fenvidex.phone2crm.activity.OnboardingActivity;
import com.fenvidex.phone2crm.activity.SplashScreen;
import com.fenvidex.phone2crm.database.DBManager;
import com.fenvidex.phone2crm.receivers.CallsReceiver;
import com.fenvidex.phone2crm.services.Phone2CrmService;
import com.fenvidex.phone2crm.structure.CrmLogInfo;
import com.fenvidex.phone2crm.tools.Prefs;
import com.fenvidex.phone2crm.tools.QueryOnlyProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaRecorder;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.List;

/** After a call the service applies the rules, asks, queues; the receiver records. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = CallsTest.DeviceMediaRecorder.class)
public class CallsTest {
    /**
     * Ann's number is the only one ContactsProvider recognises; STRANGER finds no contact.
     */
    private static final String ANN = "+15550100";
    private static final String STRANGER = "+15550199";

    private Application app;
    private CallLogProvider callLog;
    /**
     * Static because ContactsProvider reads it from its own instance; setUp resets it, since a
     * static value outlives each test.
     */
    private static String annMarker;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        annMarker = null;
        // Registered under CallLog.AUTHORITY so that call-log queries and change notices reach
        // this provider.
        callLog = Robolectric.setupContentProvider(CallLogProvider.class, CallLog.AUTHORITY);
        // Answers the contact name, photo and marker lookups.
        Robolectric.setupContentProvider(ContactsProvider.class, "com.android.contacts");
        // Granted before every test; RECORD_AUDIO is not granted, and the recording test relies on
        // that.
        shadowOf(app).grantPermissions(Manifest.permission.READ_CALL_LOG);
    }

    /** The app starts logged in and onboarded, and the service it starts watches the call log. */
    public static void startAppAndService() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        CrmLogInfo login = CrmData.getCrmLogInfo();
        // Logged in and saved, and firstOpenApp false, so the splash screen is expected to open
        // MainActivity rather than onboarding.
        login.setLogged(true);
        login.save();
        Prefs.getPrefsPtr().savePrefsByKey("firstOpenApp", false);
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        android.app.Activity splash = Robolectric.buildActivity(SplashScreen.class, launch).setup().get();
        // Waits at most 50 × 100 ms, five seconds in all, for the splash screen to finish.
        for (int i = 0; i < 50 && !splash.isFinishing(); i++)
            Thread.sleep(100);
        assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        // Robolectric only records the service start, so the service is built and started by hand
        // and must report a live call observer before any call is made.
        Intent service = shadowOf(app).getNextStartedService();
        assertEquals(Phone2CrmService.class.getName(), service.getComponent().getClassName());
        Robolectric.buildService(Phone2CrmService.class, service).create().startCommand(0, 1);
        assertTrue(Phone2CrmService.getInstance().isCallObserverLive());
    }

    /** A call ends: its row lands in the call log. Returns the activity the app started, if any. */
    private Intent call(String number, long duration) {
        // Clears earlier starts so that the returned intent belongs to this call only.
        shadowOf(app).clearNextStartedActivities();
        callLog.add(number, duration);
        // Idling the main looper lets the change notice be handled before the next started
        // activity is read.
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(app).getNextStartedActivity();
    }

    private static int queued(String number) {
        // Counts only rows for the number whose storageType is 'call'; getSingleRow returns the
        // count as a string, which is parsed here.
        return Integer.parseInt(DBManager.getSingleRow(null,
                "select count(*) from calls where number = '" + number + "' and storageType = 'call'", 1)[0]);
    }

    /**
     * Checks that the started activity is DialogActivity, builds it from the same intent, and
     * returns the AlertDialog it shows.
     */
    private AlertDialog ask(Intent intent) {
        assertEquals(DialogActivity.class.getName(), intent.getComponent().getClassName());
        Robolectric.buildActivity(DialogActivity.class, intent).setup();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    @Test
    public void finishedCallIsAskedAndYesOpensTheLogScreenOverMain() throws Exception {
        startAppAndService();
        AlertDialog dialog = ask(call(ANN, 75));
        assertEquals("Ann Lee", ((TextView) dialog.findViewById(R.id.contact)).getText().toString());
        assertEquals(ANN, ((TextView) dialog.findViewById(R.id.phone)).getText().toString());
        // 75 seconds is shown as hours:minutes:seconds: 0 h, 1 min and 15 s give 00:01:15.
        assertEquals("00:01:15", ((TextView) dialog.findViewById(R.id.duration)).getText().toString());
        assertFalse(((TextView) dialog.findViewById(R.id.date)).getText().toString().isEmpty());
        assertNotNull("the contact's photo", ((ImageView) dialog.findViewById(R.id.icon)).getDrawable());

        ((CheckBox) dialog.findViewById(R.id.chBoxRules)).setChecked(true);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent log = shadowOf(app).getNextStartedActivity();
        assertEquals(CreateCallLogActivity.class.getName(), log.getComponent().getClassName());
        // started as one stack, recorded top first: MainActivity is beneath
        assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertEquals(ANN, log.getStringExtra("phone"));
        assertEquals(75, log.getLongExtra("duration", 0));
        assertEquals(CallLog.Calls.INCOMING_TYPE, log.getIntExtra("directionType", 0));
        // callHistoryId is the row id that add() has just assigned in the provider.
        assertEquals(callLog.lastId, log.getLongExtra("callHistoryId", 0));
        // "yes, remember" is the number's rule "never ask": its next call is queued without a question
        assertEquals(0, DBManager.getInfoFromRulesForNumber(null, ANN, "", true));
        CreateCallLogTest.paid(); // saving without the screen is paid for
        assertNull(call(ANN, 30));
        assertEquals(1, queued(ANN));
    }

    @Test
    public void noWithRuleTickedLeavesTheNumberAlone() throws Exception {
        startAppAndService();
        AlertDialog dialog = ask(call(STRANGER, 5));
        // STRANGER's lookup returns an empty cursor, so the dialog shows the unknown-number
        // string.
        assertEquals(app.getString(R.string.uknown_number), ((TextView) dialog.findViewById(R.id.contact)).getText().toString());
        ((CheckBox) dialog.findViewById(R.id.chBoxRules)).setChecked(true);
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(app).getNextStartedActivity());
        // No with the box ticked stores rule 2, don't save, for this number.
        assertEquals(2, DBManager.getInfoFromRulesForNumber(null, STRANGER, "", true));
        assertNull("don't save: not asked", call(STRANGER, 5));
        assertEquals(0, queued(STRANGER));
    }

    @Test
    public void globalRuleAndIgnorePersonalDecide() throws Exception {
        startAppAndService();
        CreateCallLogTest.paid(); // rules that save without asking are paid for
        // With no global rule saved, the app asks; each saveRules value below is judged by whether
        // an activity starts and whether the call is queued.
        assertNotNull("unset: always ask", call(STRANGER, 1));
        Prefs.getPrefsPtr().saveRules(2);
        assertNull("don't save", call(STRANGER, 1));
        assertEquals(0, queued(STRANGER));
        Prefs.getPrefsPtr().saveRules(0);
        assertNull("never ask", call(STRANGER, 1));
        assertEquals(1, queued(STRANGER));
        // save automatically queues the call for the sender without asking
        Prefs.getPrefsPtr().saveRules(3);
        assertNull(call(STRANGER, 1));
        assertEquals(2, queued(STRANGER));
        Prefs.getPrefsPtr().saveRules(1);
        assertNotNull("always ask", call(STRANGER, 1));

        // a contact marked private is skipped only while "ignore personal" is on
        annMarker = "phone2crm.private";
        // The global rule is still 1 at this point, so the marked contact is asked about until
        // GlobalRule is set true.
        assertNotNull(call(ANN, 1));
        Prefs.getPrefsPtr().savePrefsByKey("GlobalRule", true);
        assertNull(call(ANN, 1));
        assertEquals(0, queued(ANN));
    }

    @Test
    public void withoutTheDialogTheTwoNotificationsComeAndOpenTheirScreens() throws Exception {
        startAppAndService();
        call(ANN, 75); // the dialog is never created
        // A real-time wait, after which notification 5 must open OnboardingActivity and
        // notification 6 must open the log screen for the same call.
        Thread.sleep(2600);
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification warning = shadowOf(nm).getNotification(5);
        Notification info = shadowOf(nm).getNotification(6);
        assertNotNull(warning);
        assertNotNull(info);
        assertEquals(OnboardingActivity.class.getName(),
                shadowOf(warning.contentIntent).getSavedIntent().getComponent().getClassName());
        Intent log = shadowOf(info.contentIntent).getSavedIntent();
        assertEquals(CreateCallLogActivity.class.getName(), log.getComponent().getClassName());
        assertEquals(ANN, log.getStringExtra("phone"));
        assertEquals(callLog.lastId, log.getLongExtra("callHistoryId", 0));

        // when the dialog announces itself in time, nothing more is posted
        nm.cancelAll();
        // This time the dialog is built at once, and after the same wait id 6 must stay absent.
        ask(call(ANN, 75));
        Thread.sleep(2600);
        assertNull(shadowOf(nm).getNotification(6));
    }

    private void phoneState(String state) {
        // Sent as a real broadcast, then the looper is idled, so CallsReceiver handles each state
        // in turn before the next one is sent.
        app.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
                .putExtra(TelephonyManager.EXTRA_STATE, state));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void recordingOnKeepsTheCallsAudioUntilHandedOn() {
        phoneState(TelephonyManager.EXTRA_STATE_OFFHOOK);
        phoneState(TelephonyManager.EXTRA_STATE_IDLE);
        // Without the prefsisrecordcall preference, no file is kept.
        assertNull("recording off", CallsReceiver.getAndClearAudioFile());

        Prefs.saveBoolPrefsByKey(app, "prefsisrecordcall", true);
        phoneState(TelephonyManager.EXTRA_STATE_OFFHOOK);
        phoneState(TelephonyManager.EXTRA_STATE_IDLE);
        // With the preference set but no RECORD_AUDIO permission, still nothing is kept.
        assertNull("no microphone permission", CallsReceiver.getAndClearAudioFile());

        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // With permission, the full ringing, off-hook, idle sequence leaves a file under
        // FileHelper.getFilePath()/RecordedCalls.
        phoneState(TelephonyManager.EXTRA_STATE_RINGING);
        phoneState(TelephonyManager.EXTRA_STATE_OFFHOOK);
        phoneState(TelephonyManager.EXTRA_STATE_IDLE);
        File audio = CallsReceiver.getAndClearAudioFile();
        assertTrue(audio.exists());
        assertEquals(new File(FileHelper.getFilePath(), "RecordedCalls"), audio.getParentFile());
        assertNull("handed on once", CallsReceiver.getAndClearAudioFile());
    }

    /** The device's recorder opens its output file at prepare(); Robolectric's only keeps the path. */
    @Implements(MediaRecorder.class)
    public static class DeviceMediaRecorder extends ShadowMediaRecorder {
        @Implementation
        @Override
        protected void prepare() {
            // After the shadow stores its state, an empty file is created at the stored path so
            // that audio.exists() holds; an I/O error fails the test loudly.
            super.prepare();
            try {
                new RandomAccessFile(getOutputPath(), "rw").close();
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** The phone's call log (newest first), with a change notice on each new row as the phone gives. */
    public static class CallLogProvider extends QueryOnlyProvider {
        /**
         * Rows are kept newest first, with columns in the order of the list in query(): id,
         * number, cached name, date, duration, type.
         */
        private final List<Object[]> rows = new java.util.ArrayList<>();
        /**
         * The last id handed out; ids start at 1 and rise by one, and the tests compare
         * callHistoryId with it.
         */
        public long lastId;

        public void add(String number, long duration) {
            // Inserted at index 0 to keep the newest row first; the cached name is null and every
            // call is incoming.
            rows.add(0, new Object[]{++lastId, number, null, System.currentTimeMillis(), duration, CallLog.Calls.INCOMING_TYPE});
            // Sends the change notice the phone gives for a new call-log row.
            getContext().getContentResolver().notifyChange(CallLog.Calls.CONTENT_URI, null);
        }

        /** Answers the service's two queries: every row, or those after "_id > ?". */
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            List<String> all = java.util.Arrays.asList(CallLog.Calls._ID, CallLog.Calls.NUMBER, CallLog.Calls.CACHED_NAME,
                    CallLog.Calls.DATE, CallLog.Calls.DURATION, CallLog.Calls.TYPE);
            MatrixCursor c = new MatrixCursor(projection);
            for (Object[] row : rows) {
                // When args are present, only rows with an id above args[0] pass, and the
                // selection text itself is not read; for example, with lastId 2 and args {"1"},
                // only row 2 comes back.
                if (args != null && (long) row[0] <= Long.parseLong(args[0]))
                    continue;
                Object[] out = new Object[projection.length];
                for (int i = 0; i < out.length; i++)
                    out[i] = row[all.indexOf(projection[i])];
                c.addRow(out);
            }
            return c;
        }
    }

    /** The phone's contacts: Ann Lee (id 7) with a photo and, when annMarker is set, the app's private/work marker. */
    public static class ContactsProvider extends CallLogProvider {
        /**
         * Answers three kinds of query by URI path: a phone lookup, a contact photo, and contact
         * data rows.
         */
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            List<String> path = uri.getPathSegments();
            // Matches a phone_lookup whose number segment, with non-digits stripped, equals ANN
            // without its plus: both "+15550100" and "15550100" become 15550100.
            if (path.get(0).equals("phone_lookup") && path.get(1).replaceAll("\\D", "").equals(ANN.substring(1))) {
                MatrixCursor c = new MatrixCursor(new String[]{"_id", "number", "display_name", "type"});
                // Id 7 is the value that the data query below compares args[0] with.
                c.addRow(new Object[]{7, ANN, "Ann Lee", 2});
                return c;
            }
            // Any contacts/<a>/<b> path gets the photo, a 2 × 2 PNG drawn with ImageIO and placed
            // in data15.
            if (path.get(0).equals("contacts") && path.size() == 3) {
                MatrixCursor c = new MatrixCursor(new String[]{"data15"});
                ByteArrayOutputStream png = new ByteArrayOutputStream();
                try {
                    javax.imageio.ImageIO.write(new java.awt.image.BufferedImage(2, 2,
                            java.awt.image.BufferedImage.TYPE_INT_RGB), "png", png);
                } catch (IOException e) {
                    throw new IllegalStateException(e);
                }
                c.addRow(new Object[]{png.toByteArray()});
                return c;
            }
            // Every other query, STRANGER's lookup included, gets an empty data1/data2 cursor; the
            // one exception is a data query for contact 7 while annMarker is set, which gets a row
            // with the marker and ANN.
            MatrixCursor c = new MatrixCursor(new String[]{"data1", "data2"});
            if (path.get(0).equals("data") && annMarker != null && "7".equals(args[0]))
                c.addRow(new Object[]{annMarker, ANN});
            return c;
        }
    }
}
