/*
 * Shows a list of four permission explanations and a continue button that first scrolls the list
 * to its end, then leaves for CRM selection or MainActivity. Tapping a row opens a dialog with
 * that permission's title and message, chosen by row position. The order of rows in init and the
 * cases in the item click switch must therefore stay in step. The "firstOpenPerm" preference
 * relabels the button as back after the first completed pass, and it is saved as false whenever
 * continue leaves the screen.
 */
package com.fenvidex.phone2crm.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.fenvidex.phone2crm.R;
import com.fenvidex.phone2crm.tools.Prefs;
import com.fenvidex.phone2crm.tools.Utils;

import java.util.ArrayList;

public class PermissionActivity extends BaseActivity {
    private static final String TAG = "PermissionFragment";
    ListView listView;
    Button continueBtn;
    Typeface face;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_permission);
        init();
    }

    private void init() {
        // Defaults to true, so the screen counts as a first visit until continue has saved false.
        boolean isFirstOpen = Prefs.getPrefsPtr().getPrefsBoolByKey("firstOpenPerm", true);

        getSupportActionBar().hide();

        ArrayList<Permission> permissions = new ArrayList<>();

        // Each row holds a resolved icon string, a title and a message. The adapter shows only the
        // title.
        permissions.add(newPermission(R.string.icon_save, R.string.permissions_storage_title, R.string.permissions_storage_message));
        permissions.add(newPermission(R.string.faw_phone, R.string.permissions_manage_calls_title, R.string.permissions_manage_calls_message));
        permissions.add(newPermission(R.string.user_icon, R.string.permissions_contact_title, R.string.permissions_contact_message));
        permissions.add(newPermission(R.string.iconMicrophone, R.string.permission_record_audio_title, R.string.permissions_record_audio_message));

        listView = findViewById(R.id.permission_list);
        PermissionAdapter permissionAdapter = new PermissionAdapter(this, permissions);
        listView.setAdapter(permissionAdapter);

        continueBtn = findViewById(R.id.continueBtn);
        TextView btnText = findViewById(R.id.btn_text);
        face = Typeface.createFromAsset(getAssets(), "fontawesome-webfont.ttf");
        if(!isFirstOpen) {
            btnText.setText(R.string.back);
        }
        continueBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                ListView lv = findViewById(R.id.permission_list);
                // If the last row is not visible yet, the press jumps to it instead of leaving, so
                // the whole list is seen first. Example: with rows 0 to 3 and row 2 last visible,
                // the press selects row 3, and the next press continues.
                if (lv.getLastVisiblePosition() != lv.getAdapter().getCount() - 1) {
                    lv.setSelection(lv.getAdapter().getCount() - 1);
                } else {
                    Prefs prefs = new Prefs(PermissionActivity.this);
                    String typeCRM = prefs.getPrefsByKey("TypeCRM");
                    // No CRM chosen, meaning the placeholder "choosecrm" or an empty value, routes
                    // to ChooseCrmActivity. Otherwise the app goes to MainActivity.
                    if (TextUtils.equals(typeCRM, "choosecrm") || TextUtils.isEmpty(typeCRM)) {
                        Intent crmIntent = new Intent(PermissionActivity.this, ChooseCrmActivity.class);
                        startActivity(crmIntent);
                    } else {
                        Intent i = new Intent(PermissionActivity.this, MainActivity.class);
                        startActivity(i);
                    }
                    Prefs.getPrefsPtr().savePrefsByKey("firstOpenPerm", false);
                    finish();
                }
            }
        });

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // Zero means that no row matched. A position outside 0 to 3 leaves both ids at
                // zero and shows no dialog.
                int title = 0;
                int description = 0;
                switch (i) {
                    case 0:
                        title = R.string.permissions_storage_title;
                        description = R.string.permissions_storage_message;
                        break;
                    case 1:
                        title = R.string.permissions_manage_calls_title;
                        description = R.string.permissions_manage_calls_message;
                        break;
                    case 2:
                        title = R.string.permissions_contact_title;
                        description = R.string.permissions_contact_message;
                        break;
                    case 3:
                        title = R.string.permission_record_audio_title;
                        description = R.string.permissions_record_audio_message;
                        break;
                }
                if(title == 0 && description == 0)
                    return;
                Utils.showCustomInforamtionAlterDialog(PermissionActivity.this, title, description);
                Log.d(TAG, "GGggg, i: " + i);
            }
        });

    }

    /**
     * Reuses a recycled row view when one is given and sets only the title text on it.
     */
    private class PermissionAdapter extends ArrayAdapter<Permission> {
        public PermissionAdapter(Context context, ArrayList<Permission> permissions) {
            super(context, 0, permissions);
        }

        @Override
        public View getView(int i, View view, ViewGroup parent) {
            Permission permission = getItem(i);
            if (view == null) {
                view = LayoutInflater.from(getContext()).inflate(R.layout.permission_item_for_activity, parent, false);
            }

            TextView name = view.findViewById(R.id.title);
            name.setText(permission.getName());

            return view;
        }
    }

    /**
     * Holds strings already resolved from resources; newPermission does the lookup through
     * getString.
     */
    private class Permission {
        String item;
        String name;
        String description;

        public Permission(String item, String name, String description) {
            this.item = item;
            this.name = name;
            this.description = description;
        }

        public String getItem() {
            return item;
        }

        public void setItem(String item) {
            this.item = item;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public String getDescription() {
            return description;
        }

        public void setDescription(String description) {
            this.description = description;
        }
    }

    private Permission newPermission(int item, int name, int des) {
        return new Permission(getString(item), getString(name), getString(des));
    }

    public void onBackClick(View view) {
        onBackPressed();
        finish();
    }
}
