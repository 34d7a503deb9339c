/*
 * Explains the permissions the app asks for, as a list of icon, title and description rows with
 * one button below. The button first scrolls the list to its last row. Only when the last row is
 * already visible does it act: it goes back if the privacy policy was accepted, or otherwise
 * restarts MainActivity in a fresh task. The activityType argument only decides whether the button
 * label changes to back. The icon typeface loaded in onCreateView is shared by every row the
 * adapter builds.
 */
package com.fenvidex.phone2crm.fragments;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.fenvidex.phone2crm.R;
import com.fenvidex.phone2crm.activity.MainActivity;
import com.fenvidex.phone2crm.tools.Log;
import com.fenvidex.phone2crm.tools.Prefs;

import java.util.ArrayList;

public class PermissionFragment extends BaseFragment {

    private static final String TAG = "PermissionFragment";

    View myView;
    Button continueBtn;
    /**
     * Set from the activityType argument; false when no arguments are given.
     */
    boolean isAccesActivity;
    /**
     * Icon typeface; it must be loaded before the list draws its first row, because getView
     * applies it to every row.
     */
    Typeface face;
    ListView listView;

    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        Log.d(TAG, "onCreateView");
        myView = inflater.inflate(R.layout.fragment_permission, container, false);
        getActivity().setTitle(getActivity().getResources().getString(R.string.permissions));
        Bundle b = this.getArguments();
        isAccesActivity = false;
        if (b != null) {
            isAccesActivity = b.getBoolean("activityType");
        }
        continueBtn = (Button) myView.findViewById(R.id.continueBtn);
        TextView btnText = (TextView) myView.findViewById(R.id.btn_text);
        face = Typeface.createFromAsset(getActivity().getAssets(), "fontawesome-webfont.ttf");
        if (!isAccesActivity) {
            btnText.setText(R.string.back);
        }

        continueBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                ListView listView = (ListView) myView.findViewById((R.id.permission_list));
                Log.d(TAG, " getAdapter().getCount(): " + listView.getAdapter().getCount() + " getLastVisiblePosition: " + listView.getLastVisiblePosition());
                // Compares the last visible row with the last index. Example: with five
                // permissions and rows 0 to 3 visible, 3 != 4, so the list jumps to row 4 and this
                // click does nothing else.
                if (listView.getLastVisiblePosition() != listView.getAdapter().getCount() - 1) {
                    listView.setSelection(listView.getAdapter().getCount() - 1);
                } else {
                    // The _accept_policy preference counts as false when it was never saved.
                    if (Prefs.getPrefsPtr().getPrefsBoolByKey("_accept_policy", false)) {
                        getActivity().onBackPressed();
                    } else {
                        if (Prefs.getPrefsPtr().getPrefsBoolByKey("_accept_policy", false)) {
                            getActivity().onBackPressed();
                        } else {
                            // The policy is not accepted yet. This sets showPrivacyPolicyActivity
                            // and asks MainActivity to make the user choose a CRM system. The
                            // new-task and clear-task flags drop the current task, so back does
                            // not return here.
                            Intent intent = new Intent(getActivity(), MainActivity.class);
                            Prefs.getPrefsPtr().savePrefsByKey("showPrivacyPolicyActivity", true);
                            intent.putExtra("mustchoosecrmsystem", true);
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            startActivity(intent);
                        }
                    }
                }
            }
        });

        init(myView);

        return myView;
    }

    private void init(View rootView) {
        // Row order here is display order; the continue button treats the last entry as the end of
        // the list.
        ArrayList<Permission> arrayOfPermissions = new ArrayList<Permission>();
        arrayOfPermissions.add(newPermission(R.string.icon_save, R.string.permissions_storage_title, R.string.permissions_storage_message));
        arrayOfPermissions.add(newPermission(R.string.faw_phone, R.string.permissions_manage_calls_title, R.string.permissions_manage_calls_message));
        arrayOfPermissions.add(newPermission(R.string.faw_envelope_open, R.string.permissions_manage_sms_title,  R.string.permissions_manage_sms_message));
        arrayOfPermissions.add(newPermission(R.string.user_icon, R.string.permissions_contact_title, R.string.permissions_contact_message));
        arrayOfPermissions.add(newPermission(R.string.iconMicrophone, R.string.permission_record_audio_title, R.string.permissions_record_audio_message));

        listView = (ListView) rootView.findViewById(R.id.permission_list);
        PermissionAdapter adapter = new PermissionAdapter(getActivity(), arrayOfPermissions);
        listView.setAdapter(adapter);
    }

    /**
     * Resolves the icon, title and description string resources through the host activity, so the
     * fragment must be attached.
     */
    private Permission newPermission(int icon, int name, int description) {
        return new Permission(getActivity().getString(icon), getActivity().getString(name), getActivity().getString(description));
    }

    /**
     * Resource id 0 is passed to the base class because rows are inflated in getView, not by
     * ArrayAdapter itself.
     */
    private class PermissionAdapter extends ArrayAdapter {

        public PermissionAdapter(Context context, ArrayList permissions) {
            super(context, 0, permissions);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            Permission permission = (Permission) getItem(position);
            // Reuses a recycled row when one is given; only a null convertView inflates a new one.
            if (convertView == null) {
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.permission_item, parent, false);
            }
            TextView icon = (TextView) convertView.findViewById(R.id.icon);
            TextView title = (TextView) convertView.findViewById(R.id.title);
            TextView label = (TextView) convertView.findViewById(R.id.label);

            icon.setTypeface(face);
            icon.setText(permission.getItem());
            title.setText(permission.getName());
            label.setText(permission.getDescription());
            return convertView;
        }
    }

    /**
     * Holds the resolved strings for one row: item is the icon glyph text, shown with the icon
     * typeface.
     */
    private class Permission {

        String item, name, description;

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
}
