/*
 * Activity that shows the contact and lead custom fields as check boxes, ticked from the saved
 * choice. It saves the ticked names per kind. onCreate builds one list of boxes per KINDS entry,
 * and save walks those lists by the same index. A bad extra or setting leaves empty defaults, so
 * the screen shows nothing rather than failing.
 */
package com.fenvidex.phone2crm.tools;

import android.os.Bundle;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fenvidex.phone2crm.R;
import com.fenvidex.phone2crm.activity.BaseActivity;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Lists the MS Dynamics custom fields (extra "name": the JSON array MSDynamicsCustom.listCustomFields
 * gives, contact fields then lead fields) as check boxes; Save keeps the checked ones under the
 * "dynamicsCustomFields" setting ({"contact":[...],"lead":[...]}) and returns RESULT_OK.
 */
public class FieldList extends BaseActivity {
    public static final String PREF_KEY = "dynamicsCustomFields";
    private static final String LOG_TAG = "FieldList";
    private static final String[] KINDS = {"contact", "lead"};

    /**
     * Indexed like KINDS. Each kind gets a list even when it has no fields, so save can always
     * call get(k).
     */
    private final List<List<CheckBox>> boxes = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.field_list);
        LinearLayout container = findViewById(R.id.field_list_container);
        JSONArray lists = new JSONArray();
        JSONObject saved = new JSONObject();
        try {
            // Both parses share one try. If the extra fails to parse, the saved choice is never
            // read either, and both stay empty.
            lists = new JSONArray(getIntent().getStringExtra("name"));
            saved = new JSONObject(Prefs.getPrefsPtr().getPrefsByKey(PREF_KEY));
        } catch (Exception e) {
            Log.d(LOG_TAG, "onCreate: " + e.getMessage());
        }
        for (int k = 0; k < KINDS.length; k++) {
            List<CheckBox> kindBoxes = new ArrayList<>();
            boxes.add(kindBoxes);
            // Position 0 holds the contact fields and 1 the lead fields, with field names as the
            // object's keys; a missing object means no header and no boxes.
            JSONObject fields = lists.optJSONObject(k);
            if (fields == null)
                continue;
            TextView header = new TextView(this);
            header.setText(k == 0 ? R.string.custom_fields_contact : R.string.custom_fields_lead);
            container.addView(header);
            // A missing array becomes the text "null". A saved ["Phone"] yields text containing
            // "\"Phone\"", which ticks the Phone box below.
            String chosen = String.valueOf(saved.optJSONArray(KINDS[k]));
            for (Iterator<String> it = fields.keys(); it.hasNext(); ) {
                String field = it.next();
                // Names rejected by MSDynamicsCustom.checkString get no box, so they can never be
                // saved.
                if (!MSDynamicsCustom.checkString(field))
                    continue;
                CheckBox box = new CheckBox(this);
                box.setText(field);
                box.setChecked(chosen.contains("\"" + field + "\""));
                container.addView(box);
                kindBoxes.add(box);
            }
        }
        findViewById(R.id.field_list_save).setOnClickListener(v -> save());
    }

    private void save() {
        JSONObject choice = new JSONObject();
        try {
            for (int k = 0; k < KINDS.length; k++) {
                JSONArray names = new JSONArray();
                for (CheckBox box : boxes.get(k))
                    if (box.isChecked())
                        names.put(box.getText().toString());
                // A kind without ticked boxes is stored as an empty array, so saving replaces the
                // whole previous choice.
                choice.put(KINDS[k], names);
            }
        } catch (Exception e) {
            Log.e(LOG_TAG, "save E: " + e.getMessage());
        }
        // Written even after an exception, holding whatever kinds were filled before it.
        Prefs.getPrefsPtr().savePrefsByKey(PREF_KEY, choice.toString());
        setResult(RESULT_OK);
        finish();
    }
}
