package com.fenvidex.phone2crm.activity;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.fenvidex.phone2crm.CrmData;
import com.fenvidex.phone2crm.R;
import com.fenvidex.phone2crm.structure.CrmLogInfo;
import com.fenvidex.phone2crm.tools.Prefs;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

/**
 * Log-in to the chosen CRM: one field for each credential that the CRM's log_set shows.
 */
public class LoginActivity extends AppCompatActivity {
    /** The credentials of a log_set account, in the order they are shown. */
    static final String[] KEYS = {CrmLogInfo.URL, CrmLogInfo.LOGIN, CrmLogInfo.PASSWORD,
            CrmLogInfo.CRM_KEY, CrmLogInfo.SECRET_KEY};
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
            if (info != null)
                info.fillAuthView(KEYS[i], fields[i]);
            else
                fields[i].setVisibility(View.GONE);
        }
        findViewById(R.id.login_button).setOnClickListener(v -> saveCredentials());
    }

    /** Keeps what was typed in the account's credentials. */
    private void saveCredentials() {
        CrmLogInfo info = CrmData.getCrmLogInfo();
        if (info == null)
            return;
        for (int i = 0; i < KEYS.length; i++) {
            if (fields[i].getVisibility() == View.VISIBLE)
                info.setAccountParam(KEYS[i], "value", fields[i].getEditText().getText().toString().trim());
        }
        info.save();
    }
}
