/*
 * Searches the configured CRM from a text box and returns the row the user picks. The search runs
 * find on a new thread; show then fills the list on the UI thread and stores the same array in
 * found. As a result, a row's position is the index of its object in found when pick builds the
 * result. find is static and needs only a Context, so it can run without this screen; join and key
 * keep the combined results free of repeats.
 */
package com.fenvidex.phone2crm.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.fenvidex.phone2crm.CrmData;
import com.fenvidex.phone2crm.R;
import com.fenvidex.phone2crm.database.DBManager;
import com.fenvidex.phone2crm.tools.EntityBaseConfig;
import com.fenvidex.phone2crm.tools.ErrorLog;
import com.fenvidex.phone2crm.tools.Log;
import com.fenvidex.phone2crm.tools.Utils;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Finds CRM objects by phone or name with the chosen CRM's connector and hands the one picked back to the
 * caller under "personGet" (the connector's object as JSON text: Id, Name, Phone, attributes.type, ...).
 * Extras: "filterValue", the text searched at once; "id", a CRM object whose related objects (the
 * connector's searchOtherObject, e.g. a person's deals) are searched instead.
 */
public class SearchActivity extends AppCompatActivity {
    private static final String TAG = "SearchActivity";

    /**
     * Replaced whole by each call to show; pick indexes it by list position.
     */
    private JSONArray found = new JSONArray();
    /**
     * Taken from the "id" extra; null or empty means an ordinary search.
     */
    private String objectId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search);
        setTitle(R.string.search_title);

        objectId = getIntent().getStringExtra("id");
        EditText edit = findViewById(R.id.search_edit);
        edit.setOnEditorActionListener((v, actionId, event) -> {
            // Only the keyboard's search key runs a search; other actions are left to the default
            // handling by returning false.
            if (actionId != EditorInfo.IME_ACTION_SEARCH)
                return false;
            search();
            return true;
        });
        findViewById(R.id.search_button).setOnClickListener(v -> search());
        ((ListView) findViewById(R.id.search_list)).setOnItemClickListener((parent, view, position, id) -> pick(position));

        String filter = getIntent().getStringExtra("filterValue");
        // With a non-empty "filterValue", the search starts at once, as if it had been typed and
        // submitted.
        if (!TextUtils.isEmpty(filter)) {
            edit.setText(filter);
            search();
        }
    }

    private void search() {
        final String query = ((EditText) findViewById(R.id.search_edit)).getText().toString().trim();
        findViewById(R.id.search_progress).setVisibility(View.VISIBLE);
        findViewById(R.id.search_empty).setVisibility(View.GONE);
        // The button stays disabled until show runs, so the button can't start a second search
        // while one is running.
        findViewById(R.id.search_button).setEnabled(false);
        new Thread(() -> {
            // find does network work, so it runs off the main thread; show touches views, so it
            // goes back through runOnUiThread.
            JSONArray res = find(this, query, objectId);
            runOnUiThread(() -> show(res));
        }).start();
    }

    /**
     * The objects the connector finds: with an object id, its related objects (searchOtherObject {q, id});
     * else, for a phone number, first the objects this number was saved to before (table contacts, fetched
     * by searchObjectID), then the connector's search by phone or name (searchObjectEvent), each object
     * once. Empty when nothing is found (ErrorLog may tell why).
     */
    static JSONArray find(Context context, String query, String objectId) {
        // Cleared first, so a message read after this search belongs to it.
        ErrorLog.clear();
        JSONArray res = new JSONArray();
        EntityBaseConfig crm = CrmData.getConfigureCRM();
        // With no CRM connector configured, the result is empty and carries a message for the
        // empty view.
        if (crm == null) {
            ErrorLog.set(0, context.getString(R.string.no_crm_connector), "");
            return res;
        }
        try {
            if (!TextUtils.isEmpty(objectId))
                return join(res, crm.searchOtherObject(context, new JSONObject().put("q", query).put("id", objectId)));
            // A query that Utils.isDigitOnly accepts is treated as a phone number: it is looked up
            // in the saved contacts and passed to searchObjectEvent with true.
            boolean isNumber = Utils.isDigitOnly(query);
            if (isNumber) {
                JSONArray known = DBManager.searchRowTableContacts(null, query);
                // Objects this number was saved to are added first, so they lead the list.
                if (known != null && known.length() > 0)
                    join(res, crm.searchObjectID(context, known));
            }
            // The name or phone search always runs; join drops any of its objects that are already
            // listed.
            join(res, crm.searchObjectEvent(context, query, isNumber));
        } catch (Exception e) {
            // An exception keeps what was gathered before it, for example the saved objects when
            // the phone search fails.
            Log.e(TAG, "find E: " + e.getMessage());
        }
        return res;
    }

    /** Adds to res the objects of add whose type and Id it doesn't hold yet. */
    private static JSONArray join(JSONArray res, JSONArray add) {
        // A null answer from a connector adds nothing.
        if (add == null)
            return res;
        // The keys of what res already holds, so an object found by both searches is listed once.
        List<String> keys = new ArrayList<>();
        for (int i = 0; i < res.length(); i++)
            keys.add(key(res.optJSONObject(i)));
        for (int i = 0; i < add.length(); i++) {
            JSONObject o = add.optJSONObject(i);
            // This also drops repeats inside add itself, since each new key is recorded at once.
            if (o != null && !keys.contains(key(o))) {
                keys.add(key(o));
                res.put(o);
            }
        }
        return res;
    }

    private static String key(JSONObject o) {
        JSONObject attr = o.optJSONObject("attributes");
        // For example, type "Lead" and Id "42" give "Lead/42". With no attributes the key is
        // "/42", so the same Id under different types counts as different objects.
        return (attr == null ? "" : attr.optString("type")) + "/" + o.optString("Id");
    }

    private void show(JSONArray res) {
        found = res;
        findViewById(R.id.search_progress).setVisibility(View.GONE);
        findViewById(R.id.search_button).setEnabled(true);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < res.length(); i++) {
            JSONObject o = res.optJSONObject(i);
            JSONObject attr = o.optJSONObject("attributes");
            String type = attr == null ? "" : attr.optString("type");
            String phone = o.optString("Phone");
            // For example, Name "Ann", type "Contact" and Phone "5550100" give "Ann (Contact)"
            // with "5550100" on a second line; empty parts are left out.
            rows.add(o.optString("Name") + (TextUtils.isEmpty(type) ? "" : " (" + type + ")")
                    + (TextUtils.isEmpty(phone) ? "" : "\n" + phone));
        }
        ((ListView) findViewById(R.id.search_list)).setAdapter(
                new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, rows));
        TextView empty = findViewById(R.id.search_empty);
        // With no rows, the empty text shows find's ErrorLog message if there is one, else
        // search_nothing_found.
        if (rows.isEmpty()) {
            String msg = ErrorLog.getViewMsg();
            empty.setText(TextUtils.isEmpty(msg) ? getString(R.string.search_nothing_found) : msg);
            empty.setVisibility(View.VISIBLE);
        }
    }

    private void pick(int position) {
        // Null when the position is past the end of found.
        JSONObject o = found.optJSONObject(position);
        if (o == null)
            return;
        // The whole object goes back as JSON text; leaving with Back gives the default canceled
        // result.
        setResult(RESULT_OK, new Intent().putExtra("personGet", o.toString()));
        finish();
    }
}
