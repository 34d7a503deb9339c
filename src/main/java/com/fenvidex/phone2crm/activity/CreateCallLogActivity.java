package com.fenvidex.phone2crm.activity;

import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.fenvidex.phone2crm.R;

/**
 * Log a call (or an SMS) to the CRM; opened with the call's extras: phone, name, date, duration,
 * directionType, callHistoryId, isMessage, messsageBody, isDialog, from.
 */
public class CreateCallLogActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_create_call_log);
        String name = getIntent().getStringExtra("name");
        ((TextView) findViewById(R.id.call_phone)).setText(getIntent().getStringExtra("phone"));
        ((TextView) findViewById(R.id.call_name)).setText(name == null ? "" : name);
    }
}
