package com.fenvidex.phone2crm.activity;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.fenvidex.phone2crm.R;

/**
 * Subscriptions: the personal plans and the corporate key.
 */
public class BillingActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_billing);
    }
}
