/*
 * Lets the user choose where recordings go and stores the choice and its settings in Prefs. When
 * the CRM itself takes the files, the screen shows only a notice and wires no buttons. Otherwise
 * the form is filled from Prefs, and the Drive account can be picked from the system account
 * chooser or typed in. The FTP settings are checked on a background thread. Every successful
 * choice ends in showChosen, which redraws the status line from what Prefs now holds.
 */
package com.fenvidex.phone2crm.activity;

import android.accounts.AccountManager;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.fenvidex.phone2crm.R;
import com.fenvidex.phone2crm.tools.Log;
import com.fenvidex.phone2crm.tools.Prefs;
import com.fenvidex.phone2crm.util.FTPUtils;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.services.drive.DriveScopes;

import java.util.Collections;

/**
 * Where call recordings and voice notes go (Prefs.getVoiceCloud): a CRM that takes files gets them attached
 * (nothing to choose here); otherwise Google Drive, by the account of this phone the user picks or types, or an
 * FTP server whose settings pass FTPUtils.checkConnection. Choosing one turns the other off.
 */
public class CloudConfigureActivity extends BaseActivity {
    private static final String LOG_TAG = "CloudConfigureActivity";
    /**
     * Request code that onActivityResult matches for the account chooser.
     */
    private static final int REQUEST_ACCOUNT_PICKER = 1000;

    private TextView status;
    private EditText account, ftpIp, ftpPort, ftpLogin, ftpPassword, ftpFolder;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cloud_configure);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setTitle(R.string.cloud_title);
        }
        status = findViewById(R.id.cloud_status);
        account = findViewById(R.id.cloud_drive_account);
        ftpIp = findViewById(R.id.cloud_ftp_ip);
        ftpPort = findViewById(R.id.cloud_ftp_port);
        ftpLogin = findViewById(R.id.cloud_ftp_login);
        ftpPassword = findViewById(R.id.cloud_ftp_password);
        ftpFolder = findViewById(R.id.cloud_ftp_folder);

        Prefs prefs = Prefs.getPrefsPtr();
        // Returns before the fields are filled or listeners set, so in this mode none of the
        // choice buttons are wired.
        if ("crm".equals(prefs.getVoiceCloud())) {
            findViewById(R.id.cloud_choices).setVisibility(View.GONE);
            status.setText(getString(R.string.cloud_crm_attach, prefs.getPrefsByKey("NameCRM")));
            return;
        }
        account.setText(prefs.getGoogleDriveAccount());
        ftpIp.setText(prefs.getFtpIp());
        ftpPort.setText(prefs.getFtpPort());
        ftpLogin.setText(prefs.getFtpLogin());
        ftpPassword.setText(prefs.getFtpPassword());
        ftpFolder.setText(prefs.getFtpFolder());
        showChosen();

        // The chooser lists only Google-type accounts; the picked name only fills the field and is
        // used once the use button is pressed.
        findViewById(R.id.cloud_drive_choose).setOnClickListener(v -> startActivityForResult(
                AccountManager.newChooseAccountIntent(null, null, new String[]{"com.google"}, null, null, null, null),
                REQUEST_ACCOUNT_PICKER));
        findViewById(R.id.cloud_drive_use).setOnClickListener(v -> useDrive(account.getText().toString().trim()));
        findViewById(R.id.cloud_ftp_check).setOnClickListener(v -> checkFtp());
    }

    private void showChosen() {
        Prefs prefs = Prefs.getPrefsPtr();
        // Drive is checked first, so it wins when both prefs are set.
        if ("googledrive".equals(prefs.getVoiceCloud()))
            status.setText(getString(R.string.cloud_drive_set, prefs.getGoogleDriveAccount()));
        else if (prefs.getFtp())
            status.setText(getString(R.string.cloud_ftp_set, prefs.getFtpIp()));
        else
            status.setText(R.string.unconfigured_cloud);
    }

    /** Drive by an account of this phone (the one its Google sign-in holds); an unknown name changes nothing. */
    private void useDrive(String name) {
        // GoogleAccountCredential leaves the selected name null when the phone has no account of
        // that name, which is how an unknown name is caught.
        GoogleAccountCredential credential = GoogleAccountCredential.usingOAuth2(getApplicationContext(),
                Collections.singletonList(DriveScopes.DRIVE_FILE)).setSelectedAccountName(name);
        if (TextUtils.isEmpty(name) || credential.getSelectedAccountName() == null) {
            status.setText(getString(R.string.cloud_drive_no_account, name));
            return;
        }
        Prefs prefs = Prefs.getPrefsPtr();
        // FTP is turned off before Drive is stored, so only one destination stays active.
        prefs.setFtp(false);
        prefs.savePrefsByKey("accountName", name);
        prefs.setVoiceCloud("googledrive");
        Log.d(LOG_TAG, "Drive account set");
        showChosen();
    }

    /** Saves the FTP settings and checks them; FTP is used (and Drive turned off) only when the check passes. */
    private void checkFtp() {
        final Prefs prefs = Prefs.getPrefsPtr();
        // The settings are saved before the check, so they stay stored even when it fails; the
        // password is kept exactly as typed, untrimmed.
        prefs.setFtpIp(ftpIp.getText().toString().trim());
        prefs.setFtpPort(ftpPort.getText().toString().trim());
        prefs.setFtpLogin(ftpLogin.getText().toString().trim());
        prefs.setFtpPassword(ftpPassword.getText().toString());
        prefs.setFtpFolder(ftpFolder.getText().toString().trim());
        status.setText(R.string.cloud_ftp_checking);
        // The button stays disabled until the check ends, so only one check runs at a time.
        findViewById(R.id.cloud_ftp_check).setEnabled(false);
        // The network check runs off the main thread, where Android forbids network work; the
        // thread is named by LOG_TAG.
        new Thread(() -> {
            final boolean connected = new FTPUtils().checkConnection();
            runOnUiThread(() -> {
                findViewById(R.id.cloud_ftp_check).setEnabled(true);
                // A failed check also turns FTP off, whatever was set before.
                prefs.setFtp(connected);
                if (!connected) {
                    status.setText(R.string.cloud_ftp_failed);
                    return;
                }
                // A working FTP clears the stored Drive account.
                prefs.savePrefsByKey("accountName", "");
                prefs.setVoiceCloud("ftp");
                showChosen();
            });
        }, LOG_TAG).start();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled chooser or a result without a name leaves the field as it was.
        if (requestCode == REQUEST_ACCOUNT_PICKER && resultCode == RESULT_OK && data != null
                && data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME) != null)
            account.setText(data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Every menu item, the up arrow included, acts as Back.
        super.onBackPressed();
        return true;
    }
}
