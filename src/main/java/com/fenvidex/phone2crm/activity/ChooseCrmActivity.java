/*
 * Lets the user pick a CRM before entering the app. init fills a spinner from two parallel
 * resource arrays of names and types. Each selection stores the position, name and type in
 * preferences and then refreshes two settings through Utils.updateDB. onStartClick reads the
 * stored type back and opens MainActivity only when a real type was chosen; otherwise it prompts
 * the user and reopens the spinner.
 */
package com.fenvidex.phone2crm.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.fenvidex.phone2crm.CrmData;
import com.fenvidex.phone2crm.R;
import com.fenvidex.phone2crm.services.Phone2CrmService;
import com.fenvidex.phone2crm.tools.Log;
import com.fenvidex.phone2crm.tools.Prefs;
import com.fenvidex.phone2crm.tools.Utils;

public class ChooseCrmActivity extends AppCompatActivity {

    private static final String TAG = "ChooseCrmActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_choose_crm);

        getSupportActionBar().hide();
        init();
    }

    private void init(){
        // The two arrays are matched by index: name i belongs to type i. A types array shorter
        // than the names array would throw on selecting a later entry.
        String[] typeCrm = getResources().getStringArray(R.array.crm_types_array);
        String[] nameCrm = getResources().getStringArray(R.array.crm_names_array);

        Spinner crmSpinner = findViewById(R.id.crmSpinner);
        crmSpinner.setAdapter(new ArrayAdapter<>(this, R.layout.spinner_row, R.id.spinner_srm_name, nameCrm));
        crmSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {

                // The position goes through the static int helper, while the name and type are
                // stored as strings under their own keys.
                Prefs.saveIntPrefsByKey(ChooseCrmActivity.this, "crm_position", i);
                new Prefs(ChooseCrmActivity.this).savePrefsByKey("NameCRM", nameCrm[i]);
                new Prefs(ChooseCrmActivity.this).savePrefsByKey("TypeCRM", typeCrm[i]);
                Log.he(TAG, "changeTypeCrm: "+typeCrm[i]);
                // updateDB runs on every selection, after all three values are stored.
                updateDB();
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

    }

    private void updateDB(){
        try {
            // Both calls share one try block, so if "save_set" throws, "log_set" is skipped and
            // only the message is logged.
            Utils.updateDB(ChooseCrmActivity.this, "save_set");
            Utils.updateDB(ChooseCrmActivity.this, "log_set");
        }catch (Exception ex){
            Log.e(TAG, "updateDB: "+ex.getMessage());
        }
    }

    public void onStartClick(View v){
        findViewById(R.id.pbChooseCrm).setVisibility(View.VISIBLE);
        // If the stored type is "choosecrm", or nothing has been saved so it is empty or null, the
        // else branch prompts instead of continuing.
        String crm = new Prefs(ChooseCrmActivity.this).getPrefsByKey("TypeCRM");
        if(!TextUtils.equals(crm, "choosecrm")
                && !TextUtils.isEmpty(crm)) {
            Intent i = new Intent(ChooseCrmActivity.this, MainActivity.class);
            startActivity(i);

            // MainActivity opens in either case, but the service is started or updated only when
            // CrmData reports a login.
            if(CrmData.isLogged()){
                Phone2CrmService.startServiceOrUpdate(ChooseCrmActivity.this);
            }

            // finish removes the chooser from the back stack, so pressing back in MainActivity
            // does not return here.
            finish();
            findViewById(R.id.pbChooseCrm).setVisibility(View.GONE);
        }else{

            Toast.makeText(this, getString(R.string.choose_you_crm), Toast.LENGTH_SHORT).show();
            Spinner crmSpinner = findViewById(R.id.crmSpinner);
            crmSpinner.requestFocus();
            // performClick opens the dropdown so the user can choose at once.
            crmSpinner.performClick();
            findViewById(R.id.pbChooseCrm).setVisibility(View.GONE);
        }

    }
}
