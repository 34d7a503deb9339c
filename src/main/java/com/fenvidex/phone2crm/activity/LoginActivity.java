/*
 * Builds one input per credential key and lets CrmLogInfo.fillAuthView label each one or hide it.
 * The login button takes one of three paths: OAuth opens OauthWebActivity; Dynamics GP stores the
 * fields and opens DynamicsGPAuthActivity; otherwise login stores them and runs runCrmLogin on a
 * worker thread. CrmData holds the logged-in flag that runCrmLogin sets and that the GP path
 * checks. Every successful path returns RESULT_OK and closes.
 */
package com.fenvidex.phone2crm.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.fenvidex.phone2crm.CRMS.DynamicsGPAuthActivity;
import com.fenvidex.phone2crm.CrmData;
import com.fenvidex.phone2crm.R;
import com.fenvidex.phone2crm.structure.CrmLogInfo;
import com.fenvidex.phone2crm.tools.EntityBaseConfig;
import com.fenvidex.phone2crm.tools.ErrorLog;
import com.fenvidex.phone2crm.tools.Log;
import com.fenvidex.phone2crm.tools.Prefs;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

/**
 * Log-in to the chosen CRM: one field for each credential that the CRM's log_set shows; the CRM's
 * connector checks them (crmLogin). A CRM whose account has auth_type "oauth" signs in on its own page
 * (OauthWebActivity) instead.
 */
public class LoginActivity extends AppCompatActivity {
    private static final String TAG = "LoginActivity";
    private static final int REQUEST_OAUTH = 1;
    private static final int REQUEST_GP = 2;
    /** The credentials of a log_set account, in the order they are shown. */
    static final String[] KEYS = {CrmLogInfo.URL, CrmLogInfo.LOGIN, CrmLogInfo.PASSWORD,
            CrmLogInfo.CRM_KEY, CrmLogInfo.SECRET_KEY};
    /**
     * Indexed like KEYS; each layout holds a TextInputEditText.
     */
    private final TextInputLayout[] fields = new TextInputLayout[KEYS.length];

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        ((TextView) findViewById(R.id.login_crm_name)).setText(Prefs.getPrefsPtr().getPrefsByKey("NameCRM"));
        LinearLayout container = findViewById(R.id.login_fields_container);
        CrmLogInfo info = CrmData.getCrmLogInfo();
        for (int i = 0; i < KEYS.length; i++) {
            fields[i] = new TextInputLayout(this);
            fields[i].addView(new TextInputEditText(fields[i].getContext()));
            container.addView(fields[i], new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
            // Without CrmLogInfo every field is hidden, and saveCredentials skips hidden fields.
            if (info != null)
                info.fillAuthView(KEYS[i], fields[i]);
            else
                fields[i].setVisibility(View.GONE);
        }
        findViewById(R.id.login_button).setOnClickListener(v -> {
            if ("oauth".equals(CrmData.getAccountParam("", "auth_type", "")))
                startActivityForResult(new Intent(this, OauthWebActivity.class), REQUEST_OAUTH);
            else if (Prefs.getPrefsPtr().isDynamicsGP()) { // GP signs in on its own page for the domain typed
                // The typed fields are stored before the GP page opens, and the domain is read
                // from CrmData after that.
                saveCredentials();
                startActivityForResult(new Intent(this, DynamicsGPAuthActivity.class)
                        .putExtra("domain", CrmData.getCrmUserName()), REQUEST_GP);
            } else
                login();
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // && binds tighter than ||. OAuth needs RESULT_OK, while GP is judged only by
        // CrmData.isLogged, whatever result code comes back.
        if (requestCode == REQUEST_OAUTH && resultCode == RESULT_OK || requestCode == REQUEST_GP && CrmData.isLogged()) {
            setResult(RESULT_OK);
            finish();
        }
    }

    /** Keeps what was typed in the account's credentials. */
    private void saveCredentials() {
        CrmLogInfo info = CrmData.getCrmLogInfo();
        if (info == null)
            return;
        for (int i = 0; i < KEYS.length; i++) {
            // Hidden fields leave their stored values as they were.
            if (fields[i].getVisibility() == View.VISIBLE)
                info.setAccountParam(KEYS[i], "value", fields[i].getEditText().getText().toString().trim());
        }
        // Writes the changed account parameters.
        info.save();
    }

    /** Saves the fields, then lets the connector log in off the main thread; the result is shown here. */
    private void login() {
        saveCredentials();
        // The button stays disabled until onLoginResult re-enables it.
        findViewById(R.id.login_progress).setVisibility(View.VISIBLE);
        findViewById(R.id.login_button).setEnabled(false);
        new Thread(() -> {
            String result = runCrmLogin(this);
            runOnUiThread(() -> onLoginResult(result));
        }).start();
    }

    /**
     * The connector's crmLogin with the stored credentials in ConnectionActivity's order (url, login,
     * password, security key); its answer, null
     * or "" on failure (ErrorLog then tells why). A success marks the account logged in.
     */
    static String runCrmLogin(android.content.Context context) {
        // Clearing first keeps an earlier attempt's message from showing. With no connector, the
        // result stays null and nothing goes into ErrorLog, so onLoginResult shows the generic
        // failure text.
        ErrorLog.clear();
        String result = null;
        try {
            EntityBaseConfig crm = CrmData.getConfigureCRM();
            if (crm != null)
                result = crm.crmLogin(context, CrmData.getCrmUrl(), CrmData.getCrmUserName(), CrmData.getCrmPassword(),
                        CrmData.getCrmSecurityKey());
        } catch (Exception e) {
            Log.e(TAG, "crmLogin E: " + e.getMessage());
        }
        // Any empty or null answer, including one after an exception, marks the account as not
        // logged in.
        CrmData.setLogged(!TextUtils.isEmpty(result));
        return result;
    }

    private void onLoginResult(String result) {
        findViewById(R.id.login_progress).setVisibility(View.GONE);
        findViewById(R.id.login_button).setEnabled(true);
        // A failure keeps the screen open with the typed values so the user can retry.
        if (TextUtils.isEmpty(result)) {
            String msg = ErrorLog.getViewMsg();
            Toast.makeText(this, TextUtils.isEmpty(msg) ? getString(R.string.login_failed) : msg, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this, R.string.login_ok, Toast.LENGTH_SHORT).show();
        setResult(RESULT_OK);
        finish();
    }
}
