/*
 * Runs a connection test when the user presses the test button. It always starts a CRM login check
 * on a background task, and unless the voice cloud preference is "crm" it also starts a Google
 * Drive file listing on a second task. Each check appends coloured result lines to its own
 * container, llCrmData or llGDriveData, through showResultInView. Both checks share the counters
 * count and countTestStep, and each finished check calls closeProgressDialog once. When count
 * reaches countTestStep, the progress bar hides and the button is enabled again in its done style.
 * A Drive consent prompt reports back through onActivityResult, which either retries the Drive
 * check or records it as failed.
 */
package com.fenvidex.phone2crm.activity;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.googleapis.extensions.android.gms.auth.GooglePlayServicesAvailabilityIOException;
import com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.json.JsonFactory;
import com.google.api.client.json.jackson2.JacksonFactory;
import com.google.api.client.util.ExponentialBackOff;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.model.FileList;
import com.fenvidex.phone2crm.CrmData;
import com.fenvidex.phone2crm.R;
import com.fenvidex.phone2crm.tools.Log;
import com.fenvidex.phone2crm.tools.Prefs;
import com.fenvidex.phone2crm.tools.SupportRequest;
import com.fenvidex.phone2crm.tools.Utils;
import com.r0adkll.slidr.Slidr;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class ConnectionActivity extends BaseActivity {

    /**
     * JSON field names that parseResultData reads from a CRM test reply: an array under "keys"
     * whose objects carry "key", "value" and an optional "msg".
     */
    public static final String TEST_MSG = "msg";
    public static final String TEST_KEYS_JA = "keys";
    public static final String TEST_KEY = "key";
    public static final String TEST_VALUE = "value";
    private static final String LOG_TAG = "ConnectionActivity";
    private static final String PREF_ACCOUNT_NAME = "accountName";
    /**
     * Request code given to startActivityForResult for the Drive consent screen; onActivityResult
     * ignores results carrying any other code.
     */
    private static final int REQUEST_AUTHORIZATION = 1001;
    /**
     * A single Drive scope granting read access to file metadata only, which is enough for the
     * test listing.
     */
    private static final String[] SCOPES = {"https://www.googleapis.com/auth/drive.metadata.readonly"};
    private GoogleAccountCredential mCredential;
    /**
     * count is how many checks have reported in the current run, and countTestStep is how many are
     * expected (2 with Drive, 1 without). Both are reset on each press and are changed only from
     * main-thread callbacks.
     */
    private int count, countTestStep = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_connection);
        customizeActionBar();
        // Attaches the Slidr library's slide-to-close behaviour to this screen.
        Slidr.attach(this);

        init();
    }

    private void customizeActionBar() {

        final ActionBar abar = getSupportActionBar();
        abar.setDisplayHomeAsUpEnabled(true);
        abar.setBackgroundDrawable(getResources().getDrawable(R.color.colorExpGroup));
        View viewActionBar = getLayoutInflater().inflate(R.layout.tool_layout, null);
        ((TextView) viewActionBar.findViewById(R.id.tvTitleTest)).setText(getResources().getString(R.string.test_connection_head));

        // Shows only the inflated custom title view in the action bar.
        abar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        abar.setCustomView(viewActionBar);
    }

    /**
     * Builds the Drive credential, hides the results area, shows the info panel and wires the
     * support and test buttons; no check runs until the test button is pressed.
     */
    public void init() {
        // The credential must exist before any press, because getResultsFromApi reads its selected
        // account name.
        setmCredential();
        int lin = R.id.linear_connect;
        findViewById(lin).setVisibility(View.GONE);
        findViewById(R.id.info_connection).setVisibility(View.VISIBLE);
        Button btnLog = (Button) findViewById(R.id.button_log);
        btnLog.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                new SupportRequest(ConnectionActivity.this).createSupportDialog();
            }
        });
        final Button button = (Button) findViewById(R.id.button_test);
        button.setText(R.string.test_con_btn);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The button stays disabled until closeProgressDialog sees every expected check
                // finish, so a second press cannot start overlapping tasks on the same counters.
                view.setEnabled(false);
                count = 0;
                // Assume both the CRM and Drive checks will run; this drops to 1 below when Drive
                // is skipped. Setting it after sendCrmRequest is still in time, because the task's
                // onPostExecute runs on the main thread only after this handler returns. Example:
                // with voice cloud "crm", only UserLoginTask reports, so count goes from 0 to 1
                // and meets countTestStep 1.
                countTestStep = 2;
                ((ViewGroup) findViewById(R.id.llCrmData)).removeAllViews();
                ((ViewGroup) findViewById(R.id.llGDriveData)).removeAllViews();
                findViewById(R.id.info_connection).setVisibility(View.GONE);
                findViewById(R.id.linear_connect).setVisibility(View.VISIBLE);
                ((Button) findViewById(R.id.button_test)).setText(getResources().getString(R.string.test_con_btn));
                findViewById(R.id.button_test).setBackgroundResource(R.drawable.test_btn_bcgrnd);
                findViewById(R.id.view_test).setBackgroundResource(R.drawable.test_view_bcgrnd);
                // When offline, warn and re-enable the button at once; no task starts and the
                // counters stay unused.
                if (!Utils.isOnline(ConnectionActivity.this)) {
                    Utils.showInforamtionAlterDialog(ConnectionActivity.this, R.string.warning, R.string.no_internet);
                    view.setEnabled(true);

                } else {
                    sendCrmRequest();

                    String voiceCloud = Prefs.getPrefsPtr().getVoiceCloud();
                    // When recordings go to the CRM, the Drive check is skipped and its section
                    // hidden. Any other value, including null, runs the Drive check, because
                    // equalsIgnoreCase returns false for a null argument.
                    if ("crm".equalsIgnoreCase(voiceCloud)) {
                        countTestStep = 1;
                        findViewById(R.id.llGDriveConnection).setVisibility(View.GONE);
                    } else {
                        getResultsFromApi();
                    }
                }
            }
        });
    }

    /**
     * Appends one TextView reading "key - value" to the container targetLayer, with "(msg)" added
     * when msg is present. The text uses the normal colour on success and red on failure. Example:
     * key "A", value "B", msg "C" gives "A - B(C)". A line with an empty or null key or value is
     * silently dropped, and any exception is logged rather than thrown.
     */
    private void showResultInView(int targetLayer, boolean isSuccess, String key, String value, String msg) {

        try {

            if (!TextUtils.isEmpty(key) && !TextUtils.isEmpty(value)) {
                String text = String.format("%s - %s", key, value);
                if (!TextUtils.isEmpty(msg)) {
                    text += String.format("(%s)", msg);
                }
                ViewGroup targetView = (ViewGroup) findViewById(targetLayer);
                TextView textView = new TextView(this);
                textView.setText(text);
                if (isSuccess) {
                    textView.setTextColor(getResources().getColor(R.color.text_color));
                } else {
                    textView.setTextColor(getResources().getColor(R.color.red_color));
                }

                targetView.addView(textView);
            }
        } catch (Exception e) {
            Log.e(LOG_TAG, "showResultForCrmView E: " + e.getMessage());
        }
    }

    /**
     * Turns a multi-field CRM reply into one result line per element of its "keys" array, all
     * drawn in the same success colour. A null field becomes null and so drops that line in
     * showResultInView. A missing array or a malformed element ends the loop with a log entry, and
     * lines added before it stay on screen.
     */
    private void parseResultData(boolean isSuccess, JSONObject jo) {

        try {

            JSONArray ja = jo.getJSONArray(TEST_KEYS_JA);
            for (int i = 0; i < ja.length(); i++) {
                JSONObject joInner = ja.getJSONObject(i);
                String key = !joInner.isNull(TEST_KEY) ? joInner.getString(TEST_KEY) : null;
                String value= !joInner.isNull(TEST_VALUE) ? joInner.getString(TEST_VALUE) : null;
                String msg = !joInner.isNull(TEST_MSG) ? joInner.getString(TEST_MSG) : null;
                showResultInView(R.id.llCrmData, isSuccess, key, value, msg);
            }
        } catch (Exception e) {
            Log.e(LOG_TAG, "parseResultData E: " + e.getMessage());
        }
    }

    public void onBackClick(View view) {
        onBackPressed();
    }

    /**
     * Marks the CRM as logged out, then asks Prefs to authenticate if needed.
     */
    public void onCrmAuthClick(View v) {
        CrmData.setLogged(false);
        Prefs.getPrefsPtr().isAuthAndRequestIfNeed();
    }

    /**
     * Drive sign-in happens in CloudConfigureActivity, started without a request code. The test is
     * not rerun automatically when the user returns.
     */
    public void onGDriveAuthClick(View v) {
        Intent intent = new Intent(ConnectionActivity.this, CloudConfigureActivity.class);
        startActivity(intent);
    }

    /**
     * Logs the start event to analytics, then runs the CRM check on a background task.
     */
    public void sendCrmRequest() {

        Utils.fbAnalytics(ConnectionActivity.this, "TestConnectAct_Start", "", "", "", 1);
        new UserLoginTask(ConnectionActivity.this).execute();
    }

    /**
     * Called exactly once for each finished check. When count reaches countTestStep, it hides the
     * progress bar, switches the label and backgrounds to the done state and re-enables the
     * button. If a check never reports, the button stays disabled.
     */
    private void closeProgressDialog() {
        count++;
        if (count == countTestStep) {
            findViewById(R.id.progress_bar).setVisibility(View.GONE);
            ((Button) findViewById(R.id.button_test)).setText(getResources().getString(R.string.done));
            findViewById(R.id.button_test).setBackgroundResource(R.drawable.test_btn_bcgrnd_end);
            findViewById(R.id.view_test).setBackgroundResource(R.drawable.test_view_bcgrnd_end);
            findViewById(R.id.button_test).setEnabled(true);
        }
    }

    /**
     * Builds an OAuth2 credential for SCOPES with exponential backoff and selects the account
     * saved under accountName. getResultsFromApi reports a null selected name as a missing
     * account.
     */
    public void setmCredential() {
        mCredential = GoogleAccountCredential.usingOAuth2(
                getApplicationContext(), Arrays.asList(SCOPES))
                .setBackOff(new ExponentialBackOff());
        mCredential.setSelectedAccountName(Prefs.getPrefsPtr().getPrefsByKey(PREF_ACCOUNT_NAME));
    }

    /**
     * Checks its preconditions in a fixed order: Play services first, then a selected account,
     * then the network. The first failure is reported as one red Drive line followed by one
     * closeProgressDialog call. Only when all three pass does it start MakeRequestTask, whose
     * callbacks then do the reporting. The Drive auth button is shown only in the missing-account
     * case.
     */
    private void getResultsFromApi() {

        if (!isGooglePlayServicesAvailable()) {
            Log.d(LOG_TAG, "isGooglePlayServicesAvailable FAIL", 4);
            findViewById(R.id.btnAuthGDrive).setVisibility(View.GONE);
            showResultInView(R.id.llGDriveData, false, getResources().getString(R.string.con_connected), getResources().getString(R.string.con_error), getResources().getString(R.string.con_acquireGS));
            closeProgressDialog();
        } else if (mCredential.getSelectedAccountName() == null) {
            Log.d(LOG_TAG, "GOOGLE Need account FAIL", 4);
            findViewById(R.id.btnAuthGDrive).setVisibility(View.VISIBLE);
            showResultInView(R.id.llGDriveData, false, getResources().getString(R.string.con_connected), getResources().getString(R.string.con_error), getResources().getString(R.string.con_need_acc));
            closeProgressDialog();
        } else if (!Utils.isOnline(this)) {
            Log.d(LOG_TAG, "No network connection available", 4);
            findViewById(R.id.btnAuthGDrive).setVisibility(View.GONE);
            showResultInView(R.id.llGDriveData, false, getResources().getString(R.string.con_connected), getResources().getString(R.string.con_error), getResources().getString(R.string.con_no_network));
            closeProgressDialog();
        } else {
            new MakeRequestTask(mCredential).execute();
        }
    }

    /**
     * Returns true only for ConnectionResult.SUCCESS. Any other status counts as unavailable, and
     * no resolution dialog is offered.
     */
    private boolean isGooglePlayServicesAvailable() {
        GoogleApiAvailability apiAvailability =
                GoogleApiAvailability.getInstance();
        final int connectionStatusCode =
                apiAvailability.isGooglePlayServicesAvailable(this);
        return connectionStatusCode == ConnectionResult.SUCCESS;
    }

    /** The Drive authorisation screen answers here: granted runs the Drive check again, else it counts as failed. */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only the Drive consent request is handled here.
        if (requestCode != REQUEST_AUTHORIZATION)
            return;
        if (resultCode == RESULT_OK) {
            getResultsFromApi();
        } else {
            showResultInView(R.id.llGDriveData, false, getResources().getString(R.string.con_connected), getResources().getString(R.string.con_error), getResources().getString(R.string.con_need_acc));
            // Counts the Drive check here, because onCancelled skipped closeProgressDialog when it
            // opened the consent screen.
            closeProgressDialog();
        }
    }

    /**
     * Any menu item, including the home arrow, simply closes the screen.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        super.onBackPressed();
        return true;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Lists Drive files off the main thread to prove access. The listing itself is never shown;
     * only success or the kind of failure appears.
     */
    private class MakeRequestTask extends AsyncTask<Void, Void, List<String>> {
        private Drive mService = null;
        private Exception mLastError = null;

        MakeRequestTask(GoogleAccountCredential credential) {
            HttpTransport transport = AndroidHttp.newCompatibleTransport();
            JsonFactory jsonFactory = JacksonFactory.getDefaultInstance();

            mService = new com.google.api.services.drive.Drive.Builder(
                    transport, jsonFactory, credential)
                    .setApplicationName("Drive API Android Quickstart")
                    .build();
        }

        /**
         * Background task to call Drive API.
         *
         * @param params no parameters needed for this task.
         */
        @Override
        protected List<String> doInBackground(Void... params) {
            // Any exception is stored in mLastError and the task is cancelled, so onCancelled
            // reports the outcome instead of onPostExecute.
            try {
                return getDataFromApi();
            } catch (Exception e) {
                mLastError = e;
                cancel(true);
                return null;
            }
        }

        /**
         * Fetch a list of up to 10 file names and IDs.
         *
         * @return List of Strings describing files, or an empty list if no files
         * found.
         * @throws IOException
         */
        private List<String> getDataFromApi() throws IOException {

            List<String> fileInfo = new ArrayList<String>();
            // Requests a single page of at most ten entries, fetching only id and name; the
            // nextPageToken in the reply is not followed.
            FileList result = mService.files().list()
                    .setPageSize(10)
                    .setFields("nextPageToken, files(id, name)")
                    .execute();
            List<com.google.api.services.drive.model.File> files = result.getFiles();

            if (files != null) {
                for (com.google.api.services.drive.model.File file : files) {
                    fileInfo.add(String.format("%s (%s)\n",
                            file.getName(), file.getId()));
                }
            }
            return fileInfo;
        }

        @Override
        protected void onPreExecute() {
            findViewById(R.id.progress_bar).setVisibility(View.VISIBLE);
        }

        @Override
        protected void onPostExecute(List<String> output) {
            // Any completed listing, even an empty one, counts as a connected Drive.
            closeProgressDialog();
            Log.d(LOG_TAG, "TRY ADD FOLDER FAIL", 4);
            showResultInView(R.id.llGDriveData, true, getResources().getString(R.string.con_connected), getResources().getString(R.string.con_success), null);
        }

        @Override
        protected void onCancelled() {
            if (mLastError != null) {
                if (mLastError instanceof GooglePlayServicesAvailabilityIOException) {
                    Log.d(LOG_TAG, "Aquire Google Services FAIL", 4);
                    showResultInView(R.id.llGDriveData, false, getResources().getString(R.string.con_connected), getResources().getString(R.string.con_error), getResources().getString(R.string.con_acquireGS));
                    closeProgressDialog();
                } else if (mLastError instanceof UserRecoverableAuthIOException) {
                    // Drive needs the user's consent, so the consent screen opens here.
                    // closeProgressDialog is deferred to onActivityResult, which either retries or
                    // records the failure, so the check is still counted exactly once.
                    startActivityForResult(
                            ((UserRecoverableAuthIOException) mLastError).getIntent(),
                            ConnectionActivity.REQUEST_AUTHORIZATION);
                } else {
                    Log.d(LOG_TAG, String.format("The following error occurred: %s", mLastError.getMessage()), 4);
                    showResultInView(R.id.llGDriveData, false, getResources().getString(R.string.con_connected), getResources().getString(R.string.con_error), getResources().getString(R.string.con_follow_error) + mLastError.getMessage());
                    closeProgressDialog();
                }
            } else {
                // With no recorded error, the outcome is reported as a plain cancellation.
                Log.d(LOG_TAG, "Request cancelled. FAIL", 4);
                showResultInView(R.id.llGDriveData, false, getResources().getString(R.string.con_connected), getResources().getString(R.string.con_error), getResources().getString(R.string.con_cancelled));
                closeProgressDialog();
            }
        }
    }

    /**
     * Runs the CRM test login off the main thread using the stored URL, user name, password and
     * security key.
     */
    public class UserLoginTask extends AsyncTask<Void, Void, Boolean> {

        private final Context context;
        private String mCrmKey = "";
        private JSONObject jo = null;

        /**
         * These values are read once when the task is created, so onPostExecute saves exactly the
         * values that were tested.
         */
        private final String mUserName = CrmData.getCrmUserName();
        private final String mPassword = CrmData.getCrmPassword();

        private final String mCrmSecureKey = CrmData.getCrmSecurityKey();
        private final String mUrl = CrmData.getCrmUrl();

        UserLoginTask(Context context) {
            this.context = context;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            findViewById(R.id.progress_bar).setVisibility(View.VISIBLE);
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            try {
                // A non-empty reply counts as success. A reply that starts with "{" is also parsed
                // as JSON so per-field results can be shown. If that parse fails, the error is
                // logged, the login still counts as successful, and onPostExecute falls back to a
                // single success line.
                mCrmKey = CrmData.getConfigureCRM().crmTestAll(context, mUrl, mUserName, mPassword, mCrmSecureKey);
                Log.d(LOG_TAG, "crmTestAll mCrmKey: " + mCrmKey, 5);
                if (!TextUtils.isEmpty(mCrmKey)) {
                    if (mCrmKey.startsWith("{")) {
                        try {
                            jo = new JSONObject(mCrmKey);
                        } catch (Exception e) {
                            Log.e(LOG_TAG, "UserLoginTask doInBackground multy E: " + e.getMessage());
                        }
                    }

                    return true;
                }
            } catch (Exception e) {
                Log.e(LOG_TAG, "UserLoginTask doInBackground E: " + e.getLocalizedMessage());
            }

            // An empty reply or any exception from the test counts as failure.
            return false;
        }

        @Override
        protected void onPostExecute(Boolean success) {

            // On success, the tested settings are saved back and the CRM auth button is hidden. jo
            // then decides between per-field lines and one success line.
            if (success) {
                CrmData.setLogged(true);
                CrmData.saveCrmAccountInfo(mUrl, mUserName, mPassword, "", mCrmSecureKey, false);
                Log.d(LOG_TAG, "UserLoginTask Login Success", 4);
                Utils.fbAnalytics(ConnectionActivity.this, "TestConnectAct_End", "", "", success + "", 1);
                findViewById(R.id.btnAuthCrm).setVisibility(View.GONE);
                if (jo != null) {
                    parseResultData(success, jo);
                } else {
                    showResultInView(R.id.llCrmData, success, getResources().getString(R.string.con_connected), getResources().getString(R.string.con_success), null);
                }
            } else {
                // On failure, the CRM auth button appears so the user can sign in again.
                findViewById(R.id.btnAuthCrm).setVisibility(View.VISIBLE);
                showResultInView(R.id.llCrmData, success, getResources().getString(R.string.con_connected), getResources().getString(R.string.con_error), getResources().getString(R.string.con_need_acc));
                Log.d(LOG_TAG, "UserLoginTask Login Fail", 4);
            }
            // Counts the CRM check on both outcomes, so it contributes exactly one step to count.
            closeProgressDialog();
        }

        /**
         * A cancelled login still counts as a finished check, so the button is released.
         */
        @Override
        protected void onCancelled() {
            closeProgressDialog();
        }
    }
}
