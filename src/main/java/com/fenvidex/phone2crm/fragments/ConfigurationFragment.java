/*
 * Builds the settings screen where the user picks a CRM, logs in or out, and sets how calls,
 * recordings and storage are handled. onCreateView inflates the layout and fills the CRM spinner.
 * init binds every control to its stored preference, and each change listener asks
 * CorporateSets.isAllowChange before saving or rolls the control back. The login, choice and
 * permission flows end by replacing the fragment with a fresh instance, or by calling init again,
 * so the screen redraws from preferences. The fields hold the few values that are shared between
 * listeners: the last confirmed spinner position and whether the CRM data still needs
 * initialising.
 */
package com.fenvidex.phone2crm.fragments;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.telephony.TelephonyManager;
import android.text.Editable;
import android.text.Html;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.material.navigation.NavigationView;
import com.fenvidex.phone2crm.CrmData;
import com.fenvidex.phone2crm.FileHelper;
import com.fenvidex.phone2crm.GetJson;
import com.fenvidex.phone2crm.GlobalVariables;
import com.fenvidex.phone2crm.R;
import com.fenvidex.phone2crm.activity.BillingActivity;
import com.fenvidex.phone2crm.activity.CloudConfigureActivity;
import com.fenvidex.phone2crm.activity.ConnectionActivity;
import com.fenvidex.phone2crm.activity.LoginActivity;
import com.fenvidex.phone2crm.activity.OauthWebActivity;
import com.fenvidex.phone2crm.database.DBManager;
import com.fenvidex.phone2crm.tools.CorporateSets;
import com.fenvidex.phone2crm.tools.ErrorLog;
import com.fenvidex.phone2crm.tools.FieldList;
import com.fenvidex.phone2crm.tools.Log;
import com.fenvidex.phone2crm.tools.MSDynamicsCustom;
import com.fenvidex.phone2crm.tools.Prefs;
import com.fenvidex.phone2crm.tools.Utils;
import com.fenvidex.phone2crm.tools.WorkHelper;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Completable;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.io.File;
import java.util.Objects;
import java.util.concurrent.ExecutionException;

import org.json.JSONArray;

import smartdevelop.ir.eram.showcaseviewlib.GuideView;
import smartdevelop.ir.eram.showcaseviewlib.config.DismissType;
import smartdevelop.ir.eram.showcaseviewlib.listener.GuideListener;

public class ConfigurationFragment extends BaseFragment {
    private static final String TAG = "ConfigFragment";
    /**
     * Starts true and becomes false once a CRM has been picked through the spinner or updateDB has
     * run. While it is true, loginMethod runs updateDB before it opens the login flow.
     */
    private boolean isChooseCrm = true;
    private View mView;
    private RadioButton save_to_SD, save_to_main_memory;
    private TextView audioSize;
    private Spinner crm_spinner;
    private RadioGroup radioButtonGroup;
    private RadioButton leadRadioButton;
    private RadioButton contactRadioButton;
    private RadioButton accountRadioButton;
    /**
     * Spinner position of the last CRM the user confirmed. onItemSelected compares each new
     * selection with it, so restoring it programmatically after a cancel does not reopen a dialog.
     */
    private int oldpos;
    private RadioButton neverAsk;
    private RadioButton askAlways;
    private RadioButton dontSave;
    private RadioButton autoSave;
    private Button mLoginButton;
    private TextView cloudText;
    private LinearLayout autoEntity;
    private ScrollView mainScroll;

    /**
     * A fresh instance of this fragment, created in each onCreateView. onActivityResult swaps it
     * in so the whole screen is rebuilt after a login or field-list activity returns.
     */
    private Fragment fragment;
    /**
     * Request code that audioPermitionCheck passes to Utils.checkPermission.
     * onRequestPermissionsResult matches it to recognise the audio-record answer.
     */
    private static int GET_PERMITION_AUDIO_RECORD = 5570;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mView = inflater.inflate(R.layout.configuration_layout, container, false);
        // The new instance is only a replacement target for onActivityResult; it is not shown
        // until that swap happens.
        fragment = new ConfigurationFragment();
        // Any failure while relabelling this header is logged, and the rest of onCreateView
        // carries on.
        try {
            ((TextView)mView.findViewById(R.id.txt_vnote_settings)).setText(R.string.record_calls);
        } catch (Exception e) {  Log.e(TAG, "onCLick: "+e.getMessage());  }
        // requireNonNull throws if the fragment is not attached to an activity, so the title is
        // only set while attached.
        Objects.requireNonNull(getActivity()).setTitle(getActivity().getResources().getString(R.string.action_settings));
        // init must run before setSpinner because it assigns crm_spinner, which setSpinner
        // dereferences.
        init(mView);
        setSpinner(mView);

        return mView;
    }


    /**
     * Shared by all nine info icons. It maps the clicked view's id to a title and body string pair
     * and shows them in the app's info dialog.
     */
    View.OnClickListener onInfoListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int idRes = v.getId();
            int textRes=0, labelRes=0;
            switch (idRes) {
                case R.id.const_info_my_phone:
                    labelRes = R.string.my_phone_number;
                    textRes = R.string.text_my_phone_number;
                    break;
                case R.id.const_info_crm_prefs:
                    labelRes = R.string.crm_account_pref;
                    textRes = R.string.text_const_info_crm_prefs;
                    break;
                case R.id.const_info_rules:
                    labelRes = R.string.rules;
                    textRes = R.string.text_const_info_rules;
                    break;
                case R.id.const_info_save_as:
                    labelRes = R.string.save_call_as;
                    textRes = R.string.text_const_info_save_as;
                    break;
                case R.id.const_info_subs:
                    labelRes = R.string.my_subscription;
                    textRes = R.string.text_const_info_subs;
                    break;
                case R.id.const_info_vnote:
                    labelRes = R.string.how_to_save_calls_into_crm;
                    textRes = R.string.text_const_info_vnote;
                    break;
                case R.id.const_info_vnote_settings:
                    labelRes = R.string.record_calls;
                    textRes = R.string.text_info_vnote_settings;
                    break;
                case R.id.const_record_call_info:
                    labelRes = R.string.enable_call_rec;
                    textRes = R.string.text_enable_call_rec;
                    break;
                case R.id.const_info_test:
                    labelRes = R.string.test_connection;
                    textRes = R.string.text_const_info_test;
                    break;
            }
            // Both stay 0 when the id matches no case, so an unexpected view shows nothing instead
            // of a dialog with empty resources.
            if (textRes==0 && labelRes==0)  return;
            Utils.showCustomInforamtionAlterDialog(getActivity(), labelRes, textRes);
        }
    };

    /**
     * show intro tutorial
     *
     * @param title     title of dialog
     * @param what_to_do description of this step
     * @param viewID    id of view that have to be tutorial show
     */
    private void showIntro(String title, String what_to_do, int viewID, final int type) {
        // Shows one step of the guided tour over viewID. The dismiss callback for step type N
        // starts step N+1, so the steps form a chain from the CRM spinner to the test-connection
        // button.
        try {
        if (mView==null) {
            Log.e(TAG, "showIntro: mView == null");
            return;
        }
        // The context is captured once so the chained steps can still read strings inside the
        // dismiss callback.
        final Context context = getActivity();
        GuideView.Builder builder = new GuideView.Builder(context)
                .setTitle(title)
                .setContentText(what_to_do)
                .setTargetView(mView.findViewById(viewID))
                .setContentTextSize(12)//optional
                .setTitleTextSize(14)//optional
                .setDismissType(DismissType.outside)
                .setGuideListener(new GuideListener() {
                    @Override
                    public void onDismiss(View view) {

                        // Type 7 has no case, so dismissing the test-connection step ends the
                        // tour.
                        switch (type) {
                            case 1:
                                // When the login button is gone (already logged in), the break is
                                // skipped and control falls through into case 2. That jumps
                                // straight to the rules step, so 1 leads to 3 without showing step
                                // 2.
                                if (mView.findViewById(R.id.open_new_activity_button).getVisibility()
                                        == View.VISIBLE) {
                                    showIntro(context.getString(R.string.login),
                                            context.getString(R.string.click_auth_btn),
                                            R.id.open_new_activity_button,
                                            2);
                                    break;
                                }
                                // login button hidden: go on with the rules step
                            case 2:
                                showIntro(context.getString(R.string.rules),
                                        context.getString(R.string.text_const_info_rules),
                                        R.id.radio_button_group,
                                        3);
                                break;
                            case 3:
                                // The subscription row may be below the visible area, so the
                                // scroll view is moved to its top before the highlight is anchored
                                // to it.
                                mainScroll.scrollTo(0, mView.findViewById(R.id.const_chk_subscr).getTop());
                                showIntro(context.getString(R.string.my_subscription),
                                        context.getString(R.string.text_const_info_subs),
                                        R.id.const_chk_subscr,
                                        4);
                                break;
                            case 4:
                                showIntro(context.getString(R.string.how_to_save_calls_into_crm),
                                        context.getString(R.string.text_const_info_vnote),
                                        R.id.configure_button,
                                        5);
                                break;
                            case 5:
                                showIntro(context.getString(R.string.voise_note_settings),
                                        context.getString(R.string.text_info_vnote_settings),
                                        R.id.table_row_voice,
                                        6);
                                break;
                            case 6:
                                showIntro(context.getString(R.string.test_connection),
                                        context.getString(R.string.text_const_info_test),
                                        R.id.testconnection_button,
                                        7);
                                break;
                        }
                    }
                });
        // Any exception from building or showing the guide, such as a missing target view, is
        // caught below and logged with all four arguments.
        builder.build().show();
        } catch (Exception e) {
            Log.e(TAG, String.format("showIntro prm: title %s, text %s, type %d E: %s",
                    title, what_to_do, type, e.getMessage()));
        }
    }

    @Override
    public void onResume() {
        // The cloud label is refreshed before super.onResume. init then calls the same method
        // again, so the label matches the stored cloud after returning from the cloud setup
        // screen.
        voiceCloudConfiguration();
        super.onResume();
        // Runs again on every resume so all controls reflect preferences that another activity may
        // have changed.
        init(mView);
        // The tour runs once per install: the flag is read here and set straight after the post.
        if (!(boolean) Prefs.getBoolPrefsByKey(getActivity(), "prefstutorialshowedforconfig", false)) {
            Handler handler = new Handler();
            // The 100 ms delay lets the layout finish, so GuideView can measure the spinner it
            // points at.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    showIntro(getActivity().getResources().getString(R.string.crm),
                            getActivity().getResources().getString(R.string.choose_you_crm),
                            R.id.crmSpinner,
                            1);
                }
            }, 100);
            // The flag is saved at once, not after the tour, so an error in showIntro still stops
            // the tour from repeating.
            Prefs.saveBoolPrefsByKey(getActivity(), "prefstutorialshowedforconfig", true);
        }
    }

    /**
     * Spinner to choose your crm. Listener also
     */
    private void setSpinner(View v) {
        try {
            // Parallel arrays: index i in arrType is the stored type key for the display name at
            // index i in arrName, and both line up with spinner positions.
            final String[] arrType = getResources().getStringArray(R.array.crm_types_array);
            final String[] arrName = getResources().getStringArray(R.array.crm_names_array);

            ArrayAdapter adapter = new ArrayAdapter(getActivity(), R.layout.spinner_row, R.id.spinner_srm_name, arrName);

            crm_spinner.setAdapter(adapter);

            // The stored position is restored before the listener is attached, so this first
            // setSelection does not open a confirmation dialog.
            int position = Prefs.getIntPrefsByKey(getActivity(), "crm_position", 0);
            crm_spinner.setSelection(position);
            oldpos = crm_spinner.getSelectedItemPosition();
            AdapterView.OnItemSelectedListener spinnerListener = new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent,
                                           final View view, final int position, long id) {
                    // An equal position means no real change, for example a callback fired by
                    // restoring oldpos, and is ignored.
                    if (position != oldpos) {
                        // When the previous type is the "choosecrm" placeholder, nothing has been
                        // set up yet, so a plain confirmation is shown instead of the data-loss
                        // warning in the else branch.
                        if (TextUtils.equals(arrType[oldpos], "choosecrm")) {
                            WorkHelper.showDlg3(getActivity(),
                                                           arrName[position],
                            getResources().getString(R.string.choose_this_crm),
                                    getResources().getString(R.string.yes),
                                    new View.OnClickListener() {
                                        @Override
                                        public void onClick(View view) {
                                            // oldpos is updated first so the selection callback
                                            // fired by this call sees no change.
                                            // updateCrmInformation then wipes the old data and
                                            // saves the new type.
                                            crm_spinner.setSelection(position);
                                            oldpos = position;
                                            isChooseCrm = false;
                                            updateCrmInformation(position,
                                                    arrName[position], arrType[position]);

                                        }
                                    },

                                    getResources().getString(R.string.no), new View.OnClickListener() {
                                                                                @Override
                                                                                public void onClick(View view) {
                                                                                    // Putting the spinner back on oldpos fires
                                                                                    // onItemSelected again, but the position equals
                                                                                    // oldpos, so it does nothing.
                                                                                    crm_spinner.setSelection(oldpos);
                                                                                }
                                                                            },
                                                           null, null, null);
                        } else {
                            try {

                                // Switching from a real CRM shows the delete warning because
                                // confirming clears the local contacts and records tables.
                                WorkHelper.showDlg3(getActivity(),
                                        getResources().getString(R.string.change_crm_dlg),
                                                            getResources().getString(R.string.delete_msg_dlg),
                                                            getResources().getString(R.string.ok),
                                                            new View.OnClickListener() {
                                                                @Override
                                                                public void onClick(View view) {
                                                                    crm_spinner.setSelection(position);
                                                                    oldpos = position;
                                                                    isChooseCrm = false;
                                                                    updateCrmInformation(position,
                                                                            arrName[position], arrType[position]);
                                                                }
                                                            },
                                                            getResources().getString(R.string.cancel),

                                                            new View.OnClickListener() {
                                                                @Override
                                                                public void onClick(View view) {
                                                                    crm_spinner.setSelection(oldpos);
                                                                }
                                                            },
                                                            null, null, null);
                            }catch(Exception e){
                                Log.e(TAG, e.getMessage());
                            }

                        }
                        // The analytics event is sent as soon as a different position is picked,
                        // before and whatever the dialog answer.
                        Utils.fbAnalytics(getActivity(), "Config_Select_CRM", "",
                                arrType[position], "", 1);
                        Log.he(TAG, "changeTypeCrm 1: "
                                + arrType[position]);
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> arg0) {}
            };
            crm_spinner.setOnItemSelectedListener(spinnerListener);
        } catch (Exception e) {
            Log.e(TAG, "setSpinner: "+e.getMessage());
        }
    }

    private void updateCrmInformation(int position, String name, String type) {

        // The table wipe runs on an io thread, then updateDB (prefs tables and login) runs on the
        // main thread. The three preference writes below happen at once on the calling thread,
        // before the wipe finishes.
        Completable.fromAction(this::clearPredCRMData)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::updateDB, Throwable::printStackTrace);

        // crm_position drives the spinner restore in setSpinner. TypeCRM and NameCRM are what
        // showMyPhone, showSaveAs and loginMethod read.
        Prefs.saveIntPrefsByKey(getActivity(), "crm_position", position);
        new Prefs(getActivity()).savePrefsByKey("NameCRM", name);
        new Prefs(getActivity()).savePrefsByKey("TypeCRM", type);
    }
    private void clearPredCRMData() {
        // Every openDatabase is matched by closeDatabase in finally, so a failed delete still
        // releases the DBManager handle.
        SQLiteDatabase database = DBManager.getInstance().openDatabase();
        try {
            // Both tables are emptied, and contacts goes first. A failure on the first statement
            // skips the second, and the error is only logged.
            database.execSQL("delete from contacts");
            database.execSQL("delete from records");
        } catch (Exception e) {
            Log.e(TAG, "clearPredCRMData;E " + e.getMessage());
        } finally {
            DBManager.getInstance().closeDatabase();
            Log.d(TAG, "clearPredCRMData");
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Every result, whatever its request code (10001 from login, 202 from the field list),
        // leads to the same rebuild of the screen.
        super.onActivityResult(requestCode, resultCode, data);

        // Replacing the content frame with a new instance redraws all controls from the
        // preferences the finished activity may have changed.
        FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
        fragmentTransaction.replace(R.id.content_frame, fragment);
        fragmentTransaction.commit();
    }

    /**
     * Initializing and filling all view
     */
    private void init(View ven){
        // The record-settings block is reset to visible first, so a later init call shows it again
        // once the voice cloud is no longer "crm".
        mView.findViewById(R.id.configuration_record_call_settings1).setVisibility(View.VISIBLE);
        if (Objects.requireNonNull(Prefs.getPrefsPtr()).getVoiceCloud().equalsIgnoreCase("crm")) {
            mView.findViewById(R.id.configuration_record_call_settings1).setVisibility(View.GONE);
        }
        // init runs on create, on every resume and after openNewActivity. It re-finds the views
        // and re-attaches every listener each time.
        mainScroll = mView.findViewById(R.id.main_scroll);
        CheckBox stotistic_cb = ven.findViewById(R.id.globalRuleCBox);
        TextView loginStatus;
        loginStatus = ven.findViewById(R.id.loginStatus);
        crm_spinner = ven.findViewById(R.id.crmSpinner);
        // info buttons initialization
        final ConstraintLayout infoCrmPrefs, infoRules, infoSaveAs, infoSubscribe, infoVimeoVoice,
                infoVnote, testConnection, record_call_info, const_info_my_phone;
        infoCrmPrefs = ven.findViewById(R.id.const_info_crm_prefs);
        infoRules = ven.findViewById(R.id.const_info_rules);
        infoSaveAs = ven.findViewById(R.id.const_info_save_as);
        infoSubscribe = ven.findViewById(R.id.const_info_subs);
        infoVnote = ven.findViewById(R.id.const_info_vnote);
        infoVimeoVoice = ven.findViewById(R.id.const_info_vnote_settings);
        testConnection = ven.findViewById(R.id.const_info_test);
        record_call_info = ven.findViewById(R.id.const_record_call_info);
        const_info_my_phone = ven.findViewById(R.id.const_info_my_phone);

        // One shared listener serves all info icons; it tells them apart by view id.
        infoCrmPrefs.setOnClickListener(onInfoListener);
        infoRules.setOnClickListener(onInfoListener);
        infoSaveAs.setOnClickListener(onInfoListener);
        infoSubscribe.setOnClickListener(onInfoListener);
        infoVnote.setOnClickListener(onInfoListener);
        infoVimeoVoice.setOnClickListener(onInfoListener);
        testConnection.setOnClickListener(onInfoListener);
        record_call_info.setOnClickListener(onInfoListener);
        const_info_my_phone.setOnClickListener(onInfoListener);

        // Both helpers only show their sections when the stored CRM type is "bpm" and hide them
        // otherwise.
        showSaveAs(ven);
        showMyPhone(ven);

        mLoginButton = ven.findViewById(R.id.open_new_activity_button);
        Button logOutButton;
        final LinearLayout loginStatusLayout = ven.findViewById(R.id.linerLoginStatus);
        LinearLayout guideLayout = ven.findViewById(R.id.linearGuide);
        logOutButton = ven.findViewById(R.id.log_out_button);
        cloudText = ven.findViewById(R.id.choosen_cloud);
        audioSize = ven.findViewById(R.id.audiosize);
        Button subsribe_button = ven.findViewById(R.id.subscribe_button);
        Button clearButton = ven.findViewById(R.id.clear_button);
        final Button configureButton = ven.findViewById(R.id.configure_button);
        Button testConnectionButton = ven.findViewById(R.id.testconnection_button);
        save_to_main_memory = ven.findViewById(R.id.save_to_main_memory);
        save_to_SD = ven.findViewById(R.id.save_to_sd);

        final CheckBox deleteFromCloudCheckbox = ven.findViewById(R.id.cbDeleteAfterUpload);
        final RadioGroup saveAuto = ven.findViewById(R.id.auto_rg);
        RadioGroup saveFolderGroup = ven.findViewById(R.id.save_folder_group);
        radioButtonGroup = ven.findViewById(R.id.radio_button_group);
        leadRadioButton = ven.findViewById(R.id.lead_rb);
        contactRadioButton = ven.findViewById(R.id.contact_rb);
        accountRadioButton = ven.findViewById(R.id.account_rb);
        neverAsk = ven.findViewById(R.id.never_ask);
        askAlways = ven.findViewById(R.id.always_ask);
        dontSave = ven.findViewById(R.id.dont_save);
        CheckBox rulesCheckBox = ven.findViewById(R.id.globalRuleCBox);
        CheckBox getSMSCheckBox = ven.findViewById(R.id.getSMS);

        // Each radio button's tag selects which CRM-specific setup CrmData.fillAdditionView
        // applies to it, which may include hiding it. setAccType and the save-auto listener later
        // check that visibility.
        CrmData.fillAdditionView((String) leadRadioButton.getTag(), leadRadioButton);
        CrmData.fillAdditionView((String) contactRadioButton.getTag(), contactRadioButton);
        CrmData.fillAdditionView((String) accountRadioButton.getTag(), accountRadioButton);
        autoSave = ven.findViewById(R.id.save_automatically);
        autoEntity = ven.findViewById(R.id.auto_entity);

        rulesCheckBox.setVisibility(View.VISIBLE);

        // Computed on every init, so the label follows files that were added or removed while the
        // screen was away.
        audioSize.setText(getSaveFolderSize());

        //Drive
        configureButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Utils.fbAnalytics(getActivity(), "Config_Google_Drive_Set_Click",
                        "", "", "", 1);
                startActivity(new Intent(getActivity(), CloudConfigureActivity.class));
            }
        });
        // Set before the checkbox listener is attached further down, so restoring the stored value
        // does not trigger the corporate check.
        deleteFromCloudCheckbox.setChecked(Prefs.getPrefsPtr().getDeleteAfterUpload());

        // Test Connection
        testConnectionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Utils.fbAnalytics(getActivity(), "Config_Test_Connect_Click",
                        "", "", "", 1);
                startActivity(new Intent(getActivity(), ConnectionActivity.class));
            }
        });
        // Clear cache

        clearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // Company policy can lock deleting files. When "file_delete_after" may not be set
                // to "true", the tap is silently ignored.
                if (!CorporateSets.isAllowChange("file_delete_after", "true")) {
                    return;
                }
                AlertDialog.Builder builder1 = new AlertDialog.Builder(v.getContext(), R.style.Mystyle_Dialog);
                builder1.setCancelable(false)
                        .setTitle(R.string.delete_files_question)
                        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                // After the files are deleted, the size label is recomputed so it
                                // drops to the new total.
                                FileHelper.deleteAllRecords(getActivity());
                                audioSize.setText(getSaveFolderSize());
                            }
                        })
                        .setNegativeButton(getActivity().getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        });
                AlertDialog alert = builder1.create();
                alert.show();
            }
        });
        // set SD or not
        if (Objects.requireNonNull(Prefs.getPrefsPtr()).getSaveFolder()) {
            save_to_main_memory.setChecked(true);
        } else {
            save_to_SD.setChecked(true);
        }

        // Fills the chosen-cloud label; cloudText was assigned above, which this call needs.
        voiceCloudConfiguration();

        // listener to radio group with saving rules
        radioButtonGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // This listener is attached before the stored rule is checked further down. That
                // check fires it, and setRule then returns early because the index equals the
                // stored rule.
                setRule();
            }
        });

        // listener to radio group with auto save
        saveAuto.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // Remembered so that, if policy rejects the new choice, the button at this index
                // can be re-checked.
                int oldCheckedId = Prefs.getPrefsPtr().getPrefsIntByKey("accountKey");
                // find checked
                RadioButton radioButton = group.findViewById(checkedId);
                // guard
                if (radioButton == null) return;
                if (TextUtils.isEmpty(radioButton.getTag().toString())) return;
                String tag = radioButton.getTag().toString();
                if (TextUtils.isEmpty(tag)) return;

                int currentCheckedId;
                // Tags map to the stored accountKey: "lead" is 0, "contact" is 1, "account" is 2.
                // Any other tag is logged and nothing is saved.
                switch (tag) {
                    case "lead":
                        currentCheckedId = 0;
                        break;
                    case "contact":
                        currentCheckedId=1;
                        break;
                    case "account":
                        currentCheckedId=2;
                        break;
                    default:
                        Log.e(TAG, "contactLeadListener Unkn TAG");
                        return;
                };

                // Concatenates the indexes of visible children. With children 0 and 2 visible and
                // "account" picked, the policy value is "02 2".
                String idxCheckable = "";
               for (int idx = 0; idx < group.getChildCount(); idx++) {
                      if (group.getChildAt(idx).getVisibility() == View.VISIBLE)
                          idxCheckable += idx;
                }
                // find all unlocked fields (visible)
                if (CorporateSets.isAllowChange("save_to",idxCheckable + " " + currentCheckedId)) {
                    // Saved only when policy allows. The same key is what setAccType reads when
                    // the screen is rebuilt.
                    Prefs.getPrefsPtr().savePrefsByKey("accountKey", currentCheckedId);

                } else {
                    radioButton.setChecked(false);
                    // The bounds check keeps a stored -1 or an out-of-range key from indexing a
                    // missing child. In that case no button is left checked.
                    if (oldCheckedId > -1 && oldCheckedId < group.getChildCount()) ((RadioButton)group.getChildAt(oldCheckedId)).setChecked(true);
                }
            }
        });

        // listener to radio button for save place
        saveFolderGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // The group is read through the SD button alone, since the two buttons are
                // exclusive.
                boolean saveToSd = save_to_SD.isChecked();
                Log.he(TAG, "click saveToSD: "+saveToSd);
                if (CorporateSets.isAllowChange("file_save_sd", Boolean.toString(saveToSd))) {
                    // The stored flag means "main memory", so it is the inverse of the SD choice.
                    // The size label is recomputed for the new location.
                    Prefs.getPrefsPtr().setSaveFolder(!saveToSd);
                    audioSize.setText(getSaveFolderSize() );
                } else {
                    // On a policy refusal, the opposite button is checked back. That fires this
                    // listener again with the old value, which policy is expected to accept.
                    if (saveToSd) { save_to_main_memory.setChecked(true);
                    } else { save_to_SD.setChecked(true);}
                }
            }
        });

        // set Search with Dynamics custom fields checkbox visible only for Dynamics.
        if (TextUtils.equals(GetJson.getCrmName(getActivity(), ""), "dynamics")) {
            // The custom-fields checkbox is shown only when the CRM type matches and an account is
            // logged in; otherwise it keeps its layout default.
            if (CrmData.isLogged()) {
                //Contacts custom
                final CheckBox custom = ven.findViewById(R.id.search_dynamics_fields1);
                custom.setChecked(Prefs.getPrefsPtr().getPrefsBoolByKey("dynamicsCustom", false));
                custom.setVisibility(View.VISIBLE);
                custom.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        if (isChecked) {
                            Prefs.getPrefsPtr().savePrefsByKey("dynamicsCustom", true);
                            try {

                                // The type is checked again at tap time because the listener can
                                // outlive a CRM change made since init.
                                if (TextUtils.equals(GetJson.getCrmName(getActivity(), ""), "dynamics")) {
                                    AsyncTask<Void, Void, JSONArray> customContactTask;
                                    // doInBackground fetches the custom field list. onPostExecute
                                    // opens FieldList with it and does nothing when the fetch
                                    // returned null.
                                    customContactTask = new CustomContactTask(getActivity()).execute();
                                    // get() waits on the listener's thread until doInBackground
                                    // returns. The array it returns is not used here, because
                                    // onPostExecute handles it.
                                    customContactTask.get();

                                }
                            } catch (InterruptedException | ExecutionException e) {
                                e.printStackTrace();
                            }
                        } else {
                            Prefs.getPrefsPtr().savePrefsByKey("dynamicsCustom", false);
                        }
                    }
                });
            }
        }





        String status = "offline";
        if (CrmData.isLogged()) {
            status = "online";
        }
        // The text and the colour are both chosen from CrmData.isLogged(): the online resource
        // colour when logged in, red when not.
        loginStatus.setTextColor(CrmData.isLogged() ? getResources().getColor(R.color.onlineStatusColor) : Color.RED);
        loginStatus.setText(status);

        // While logged in, the CRM cannot be changed. The spinner is disabled, the drawables
        // switch to their unclickable forms, and logout replaces login.
        if (CrmData.isLogged()) {
            crm_spinner.setEnabled(false);
            ven.findViewById(R.id.polygon).setBackground(getResources().getDrawable(R.drawable.subtract_unclick));
            crm_spinner.setBackground(getResources().getDrawable(R.drawable.spinner_background_unclick));
            logOutButton.setVisibility(View.VISIBLE);
            mLoginButton.setVisibility(View.GONE);
            logOutButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    logout();
                }
            });
        } else {
            crm_spinner.setEnabled(true);
            // Below API 16, View.setBackground does not exist, so the older setBackgroundDrawable
            // is used for the same two drawables.
            if (Build.VERSION.SDK_INT < 16) {
                ven.findViewById(R.id.polygon).setBackgroundDrawable(getResources().getDrawable(R.drawable.subtract));
                crm_spinner.setBackgroundDrawable(getResources().getDrawable(R.drawable.spinner_background));
            } else {
                ven.findViewById(R.id.polygon).setBackground(getResources().getDrawable(R.drawable.subtract));
                crm_spinner.setBackground(getResources().getDrawable(R.drawable.spinner_background));
            }
            logOutButton.setVisibility(View.GONE);
            mLoginButton.setVisibility(View.VISIBLE);
        }
        // Regardless of login state, the spinner stays disabled unless Utils.isMulti() allows
        // choosing among several CRMs.
        if (!Utils.isMulti()) {
            crm_spinner.setEnabled(false);
        }

        boolean ruleChecked = Prefs.getPrefsPtr().getPrefsBoolByKey("GlobalRule", false);
        boolean  getSMSChecked = Prefs.getPrefsPtr().getPrefsBoolByKey("logSMS", false);

        rulesCheckBox.setChecked(ruleChecked);
        // The SMS checkbox is always hidden, but its stored value and listener are still set so
        // the preference stays in sync.
        getSMSCheckBox.setVisibility(View.GONE);
        getSMSCheckBox.setChecked(getSMSChecked);

        rulesCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (CorporateSets.isAllowChange("ignore_personal", Boolean.toString(isChecked))) {
                    Prefs.getPrefsPtr().savePrefsByKey("GlobalRule", isChecked);
                } else {
                    buttonView.setChecked(!isChecked);
                }
            }
        });

        getSMSCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                Prefs.getPrefsPtr().savePrefsByKey("logSMS", isChecked);
                // The SMS-log entry in the host activity's navigation drawer is shown or hidden to
                // match the checkbox.
                NavigationView navigationView = getActivity().findViewById(R.id.nav_view);
                Menu nav_menu = navigationView.getMenu();
                MenuItem smsLogs = nav_menu.findItem(R.id.nav_sms_logs);

                smsLogs.setVisible(isChecked);
                if (isChecked) {
                    // isVersionLess6 is true from API 23 up, where READ_SMS must be requested at
                    // run time; the request is only made when it is missing.
                    if (isVersionLess6() && ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_SMS)
                            != PackageManager.PERMISSION_GRANTED) {
                        ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.READ_SMS}, 1);
                    }
                }
            }
        });
        // The stored record flag is read before the checkbox is bound so it can first be corrected
        // against the real permission state.
        boolean recordCall = Prefs.getBoolPrefsByKey(Objects.requireNonNull(getContext()), "prefsisrecordcall", false);
        // From API 23 the user can revoke RECORD_AUDIO in system settings. A stored true without
        // the permission is reset to false and saved.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // test permissions
            if (recordCall && ActivityCompat.checkSelfPermission(getActivity(),
                    Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
               recordCall = false;
                Prefs.saveBoolPrefsByKey(Objects.requireNonNull(getContext()), "prefsisrecordcall", recordCall);
            }
        }
        final CheckBox chkRecordCall = ven.findViewById(R.id.chkRecordCall);
        // Checked before the listener is attached, so showing the stored state does not start the
        // permission flow.
        chkRecordCall.setChecked(recordCall);
        chkRecordCall.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                Log.he(TAG, "init record save change - check: "+isChecked);
                // check given permission
                if (!CorporateSets.isAllowChange("save_record", Boolean.toString(isChecked))) {
                    // Setting the box back fires this listener again with the old value, which
                    // goes through the same policy check.
                    chkRecordCall.setChecked(!isChecked);
                    return;
                }
                // check legal confirmation
                if (!(boolean) Prefs.getBoolPrefsByKey(Objects.requireNonNull(getContext()), "prefsisconfirmrecording", false) && isChecked)
                {
                    // Shown only when turning recording on before the legal notice has been
                    // confirmed. After one confirm, later toggles go straight to
                    // audioPermitionCheck.
                    String message = getContext().getString(R.string.recording_legal);
                    android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(getContext(), R.style.Mystyle_Dialog);
                    builder.setTitle("")
                            .setCancelable(false)
                            .setPositiveButton(getContext().getString(R.string.confirm), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    Prefs.saveBoolPrefsByKey(Objects.requireNonNull(getContext()), "prefsisconfirmrecording", true);
                                    // The confirmation is stored first, so the notice is not shown
                                    // again even if the permission request that follows is denied.
                                    audioPermitionCheck(isChecked);
                                }
                            })
                            .setNegativeButton(getContext().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    // Cancelling unchecks the box. That re-enters this listener
                                    // with false, which goes to audioPermitionCheck(false) and
                                    // stores false.
                                    chkRecordCall.setChecked(!isChecked);
                                }
                            });

                    // The message holds HTML. The flags overload of Html.fromHtml exists from API
                    // 24; older versions use the one-argument form.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        builder.setMessage(Html.fromHtml(message, Html.FROM_HTML_MODE_LEGACY));
                    } else {
                        builder.setMessage(Html.fromHtml(message));
                    }

                    final android.app.AlertDialog alertdialog = builder.create();
                    alertdialog.show();
                    // getButton returns the button only after show(), so the margin is applied
                    // after the dialog is displayed.
                    final Button negBut = alertdialog.getButton(DialogInterface.BUTTON_NEGATIVE);
                    // getLayoutParams takes (left, right, top, bottom), so this gives the cancel
                    // button a 10 px right margin and no other margins.
                    LinearLayout.LayoutParams parameter = (LinearLayout.LayoutParams)getLayoutParams(0, 10, 0, 0);
                    negBut.setLayoutParams(parameter);
                }
                else
                {
                    audioPermitionCheck(isChecked);
                }
            }
        });

        //  Login Button
        mLoginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loginMethod();
            }
        });
        loginStatusLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The status row acts as a login shortcut only while the login button is visible,
                // that is, while logged out.
                if(mLoginButton.getVisibility() == View.VISIBLE){
                    loginMethod();
                }
            }
        });
        View.OnClickListener guideListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Utils.fbAnalytics(getActivity(), "Config_YouTube_Guide",
                        "", "", "", 0);
                // Opens the guide video in whatever app handles a VIEW intent for this URI.
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://youtu.be/LNDySmLm-yo"));
                startActivity(intent);
            }
        };
        guideLayout.setOnClickListener(guideListener);
        Button guideBtn = ven.findViewById(R.id.youtubeBtn);
        guideBtn.setOnClickListener(guideListener);

        // Hidden first, then shown again only for rule 3, so the entity picker appears only with
        // the auto-save rule.
        autoEntity.setVisibility(View.GONE);
        // The stored rule index is also the index of the matching child in radioButtonGroup, which
        // is how setRule compares them.
        int rule = Prefs.getPrefsPtr().getPrefsIntByKey("rule");
        switch (rule) {
            case 0:
                neverAsk.setChecked(true);
                break;
            case 1:
                askAlways.setChecked(true);
                break;
            case 2:
                dontSave.setChecked(true);
                break;
            case 3:
                // setAccType checks the stored entity button. That fires the save-auto listener,
                // which re-saves the same accountKey after the policy check.
                autoSave.setChecked(true);
                autoEntity.setVisibility(View.VISIBLE);
                setAccType();
                break;
            default:
                // An unknown stored rule shows "ask always". The group listener then sees index 1
                // against a different stored value, so setRule runs its policy check and saves 1
                // if allowed.
                askAlways.setChecked(true);
                break;
        }
        deleteFromCloudCheckbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // The policy key is the same one that gates the clear-files button. A refused
                // change flips the box back, which re-enters this listener with the old value.
                if (CorporateSets.isAllowChange("file_delete_after", Boolean.toString(isChecked))) {
                    Prefs.getPrefsPtr().setDeleteAfterUpload(isChecked);

                } else {
                    deleteFromCloudCheckbox.setChecked(!isChecked);

                }
            }
        });
        subsribe_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {


                // The statistic and the analytics event are both recorded before BillingActivity
                // opens.
                Prefs.getPrefsPtr().sendStatistic(mTracker, ""
                        , "Buy Subscription"
                        , "Subscription Click on Configuration Activity"
                        , 1L);
                Utils.fbAnalytics(getActivity(), "Config_Subscription_Click",
                        "", "", "", 1);
                Intent intent = new Intent(getActivity(), BillingActivity.class);
                startActivity(intent);
            }
        });
    }

    /**
     * Turning recording off is saved at once. Turning it on is saved only when the permission is
     * already held, or later in onRequestPermissionsResult.
     */
    private void audioPermitionCheck(final boolean isChecked) {
        if (!isChecked) {
            Prefs.saveBoolPrefsByKey(Objects.requireNonNull(getContext()), "prefsisrecordcall", isChecked);
            return;
        }
        // When this returns false, nothing is saved here. onRequestPermissionsResult with
        // GET_PERMITION_AUDIO_RECORD finishes the job once the user answers.
        if (Utils.checkPermission(getActivity(),
                new String[]{Manifest.permission.RECORD_AUDIO},
                GET_PERMITION_AUDIO_RECORD, true, this)) {
            Prefs.saveBoolPrefsByKey(Objects.requireNonNull(getContext()), "prefsisrecordcall", isChecked);

        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Requests with other codes, such as READ_SMS code 1 from the SMS checkbox, go to the
        // superclass.
        Log.d(TAG, "onReqPermResult reqCode: "+requestCode);
        if (requestCode == GET_PERMITION_AUDIO_RECORD) {
            try {
                // The real permission state is checked instead of grantResults, so the outcome
                // matches what the system holds now.
                if (ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) {
                    Log.he(TAG, "onReqPermResult AUDIO_RECORD YES");
                    Prefs.saveBoolPrefsByKey(Objects.requireNonNull(getContext()), "prefsisrecordcall", true);
                    // Both flags are set on grant: recording is enabled and prefsdescraudiorecord
                    // is marked.
                    Prefs.saveBoolPrefsByKey(Objects.requireNonNull(getContext()), "prefsdescraudiorecord", true);
                } else {
                    CheckBox mSaveRecordCall = mView.findViewById(R.id.chkRecordCall);
                    // Unchecking runs the checkbox listener with false, which (when policy allows)
                    // saves recording as off, then a toast names the denied permission.
                    mSaveRecordCall.setChecked(false);
                    String message = String.format(getString(R.string.permissionDenied), Manifest.permission.RECORD_AUDIO);
                    Log.d(TAG, "onReqPermisResult AudioRec "+message);
                    Toast.makeText(getActivity(), message, Toast.LENGTH_LONG).show();
                }
            } catch (Exception e) {  Log.e(TAG,"onReqPermResult E: "+e.getMessage()); }
        } else
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
    /**
     * The argument order is (left, right, top, bottom), while setMargins takes (left, top, right,
     * bottom), so they are reordered below.
     */
    private ViewGroup.LayoutParams getLayoutParams(int left, int right, int top, int bottom) {
        LinearLayout.LayoutParams parameter = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        parameter.setMargins(left, top, right, bottom);
        return parameter;
    }

    /**
     * Shows the my-phone row only for the "bpm" CRM type; for every other type the row is hidden.
     */
    private void showMyPhone(final View ven) {
        final String chosenCrm = new Prefs(getActivity()).getPrefsByKey("TypeCRM");
        Log.d(TAG, "showMyPhone chosenCrm: "+chosenCrm);
        int vis = View.GONE;
        if (TextUtils.equals(chosenCrm, "bpm")) {
            vis = View.VISIBLE;
            EditText myPhoneMumber = ven.findViewById(R.id.etMyPhone);
            String savedPhoneNumber = Prefs.getPrefsPtr().getPrefsByKey("myphonnmbr");
            // With nothing saved yet, the SIM line number is used. The call may throw without
            // phone permission; the error is logged and the field stays empty.
            if (TextUtils.isEmpty(savedPhoneNumber)) {
                try {
                    @SuppressLint("HardwareIds") String phoneNumber = ((TelephonyManager) getActivity().getSystemService(Context.TELEPHONY_SERVICE)).getLine1Number();
                    savedPhoneNumber = phoneNumber;
                } catch (Exception e) {Log.e(TAG, "showMyPhone E: "+e.getMessage()); }
            }
            // The text is set before the watcher is added, so the prefilled SIM number is not
            // saved until the user edits it.
            myPhoneMumber.setText(savedPhoneNumber);

            myPhoneMumber.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    // Saved on every keystroke, so the preference always holds the field's current
                    // text.
                    Prefs.getPrefsPtr().savePrefsByKey("myphonnmbr", s.toString());
                }
                public void afterTextChanged(Editable s) {
                }
            });

        }
        ven.findViewById(R.id.myPhoneLinear).setVisibility(vis);
    }

    /**
     * Shows the "save call as" group only for the "bpm" CRM type, checks the button whose tag is
     * stored, and saves the tag on each change.
     */
    private void showSaveAs(final View ven) {
        final String chosenCrm = new Prefs(getActivity()).getPrefsByKey("TypeCRM");
        Log.d(TAG, "CHS_CRM_TAG chosenCrm: "+chosenCrm);
        int vis = View.GONE;
        if (TextUtils.equals(chosenCrm, "bpm")) {
            vis = View.VISIBLE;
            RadioGroup rg = ven.findViewById(R.id.rg_save_as);

            // An empty stored value falls back to the call-activity tag from resources, so a first
            // visit checks that button.
            String savedcalltype = new Prefs(getActivity()).getPrefsByKey("savecalltype");
            if (TextUtils.isEmpty(savedcalltype)) {
                savedcalltype = getString(R.string.tag_call_activity);
            }
            Log.d(TAG, "CHS_CRM_TAG chosenSaveType: "+savedcalltype);
            // The radio buttons are found by tag, so the stored value must equal one of their
            // tags.
            RadioButton rb = ven.findViewWithTag(savedcalltype);
            rb.setChecked(true);

            rg.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(RadioGroup group, int checkedId) {
                    // Each button's tag, not its id, is what gets saved, so the value survives
                    // layout changes to the ids.
                    View radioButton = ven.findViewById(checkedId);
                    String tag = radioButton.getTag().toString();
                    Log.d(TAG, "CHS_CRM_TAG chosenTag: "+tag);
                    new Prefs(getActivity()).savePrefsByKey("savecalltype", tag);
                }
            });
        }
        ven.findViewById(R.id.mainSaveAsLinear).setVisibility(vis);
    }

    /**
     * Three-way choice. With the "choosecrm" placeholder, the spinner is opened. With a CRM not
     * yet initialised, updateDB runs before login. Otherwise the login flow starts directly.
     */
    private void loginMethod() {
        final String nnnCrm = new Prefs(getActivity()).getPrefsByKey("TypeCRM");
        if (TextUtils.equals(nnnCrm, "choosecrm")) {
            crm_spinner.requestFocus();
            // performClick drops the spinner list open so the user picks a CRM before logging in.
            crm_spinner.performClick();
        } else if (isChooseCrm) {
            // updateDB resets the flag and then calls openNewActivity itself.
            updateDB();
        } else {
            openNewActivity();
        }
    }

    /**
     * Refreshes the save_set and log_set data through Utils, then starts login.
     * updateCrmInformation also calls it on the main thread once the old tables are cleared.
     */
    private void updateDB(){
        try {
                    Utils.updateDB(getActivity(), "save_set");
                    Utils.updateDB(getActivity(), "log_set");
                    // Cleared before login starts, so the next loginMethod goes straight to
                    // openNewActivity.
                    isChooseCrm = false;
                    openNewActivity();
        } catch (Exception e) {  Log.e(TAG, "updateDB: "+e.getMessage()); }
        return;
    }

    /**
     * True on API 23 (M) and above.
     */
    private boolean isVersionLess6() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
    }

    /**
     * Maps the stored voice-cloud key to the label under the cloud button. A key not listed in the
     * switch leaves the previous text.
     */
    private void voiceCloudConfiguration() {
        String cloudNow = Prefs.getPrefsPtr().getVoiceCloud();

        switch (cloudNow) {
            case "googledrive":
                cloudText.setText("Google Drive");
                break;
            case "ftp":
                cloudText.setText("FTP");
                break;
            // An empty key means no cloud is configured yet.
            case "":
                cloudText.setText(R.string.unconfigured_cloud);
                break;
            // For "crm" the label reads as upload-into plus the CRM name string; init also hides
            // the record settings in this case.
            case "crm":
                cloudText.setText(String.format("%s %s", getString(R.string.upload_into), getString(R.string.intro_crm_name)));
                break;
        }
    }

    /**
     * Asks for confirmation before signing out; cancel just closes the dialog.
     */
    private void logout(){
        AlertDialog.Builder builder1 = new AlertDialog.Builder(mView.getContext(), R.style.Mystyle_Dialog);
        builder1.setCancelable(false)
                .setTitle(getActivity().getResources().getString(R.string.wanna_sign_out))
                .setPositiveButton(getActivity().getResources().getString(R.string.sign_out), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // Credentials are cleared first, so the new fragment built below reads a
                        // logged-out state.
                        CrmData.clearAccountCredential();
                        Utils.fbAnalytics(getActivity(), "Config_CRM_Dissconnect",
                                "", "", "", 1);
                        // For this one CRM type, the global database id is reset to -1 so no stale
                        // record id is reused after signing out.
                        if (TextUtils.equals(GetJson.getCrmName(getActivity(),
                                ""), "workbooks")) {
                            GlobalVariables.workbooksDBId = -1;
                        }
                        // A new instance replaces this one so the whole screen redraws as logged
                        // out.
                        ConfigurationFragment fragment = new ConfigurationFragment();
                        FragmentTransaction transaction = getFragmentManager().beginTransaction();
                        transaction.replace(R.id.content_frame, fragment);
                        transaction.commit();
                    }
                })

                .setNegativeButton(getActivity().getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
        AlertDialog alert11 = builder1.create();
        alert11.show();
}

    /**
     * Returns the clear-button label showing the recordings folder size in whole kilobytes.
     */
    private String getSaveFolderSize() {
        String path =  FileHelper.getFilePath() + "/RecordedCalls";
        File file = new File(path);

        // The folder is created when missing, so a first run reports 0 and does not fail.
        if (!file.exists()) {
            file.mkdir();
        }
        // folderSize walks subfolders too, so nested recordings are counted.
        long audiofolder = folderSize(file);
        // Integer division rounds down: 1536 bytes shows as 1 and 1023 bytes as 0. The format
        // string is the clear text, then " %s ", then the unit text.
        String result = String.format(getActivity().getString(R.string.clear) + " %s " + getActivity().getString(R.string.file_size_in_k), String.valueOf(audiofolder / 1024));

        return result;
    }

    /**
     * Sums file lengths recursively. A null directory, or one that list() cannot read (not a
     * directory, or unreadable), counts as 0.
     */
    public static long folderSize(File directory) {
        if (directory==null) return 0;
        // The null check on list() protects the listFiles loop below, which would otherwise get
        // null.
        if (directory.list()==null) return 0;
        long length = 0;
        for (File file : directory.listFiles()) {
            if (file.isFile())
                length += file.length();
            else
                length += folderSize(file);
        }
        return length;
    }

    /**
     * Checks the auto-save entity button matching the stored accountKey, but only when that button
     * is visible.
     */
    private void setAccType() {
        Log.d(TAG, "setAccType");
        // Stored values 0, 1 and 2 are written by the save-auto listener. With a stored 1 and the
        // contact button hidden, nothing is checked.
        int accountTi = Prefs.getPrefsPtr().getPrefsIntByKey("accountKey");
        switch (accountTi) {

            case 0:
                if (leadRadioButton.getVisibility() == View.VISIBLE) {
                    leadRadioButton.setChecked(true);
                }
                break;
            case 1:
                if (contactRadioButton.getVisibility() == View.VISIBLE) {
                    contactRadioButton.setChecked(true);
                }
                break;
            case 2:
                if (accountRadioButton.getVisibility() == View.VISIBLE) {
                    accountRadioButton.setChecked(true);
                }
                break;

            // An unknown stored value checks the first visible button, in the order lead, contact,
            // account.
            default:
                if (leadRadioButton.getVisibility() == View.VISIBLE) {
                    leadRadioButton.setChecked(true);
                } else if (contactRadioButton.getVisibility() == View.VISIBLE) {
                    contactRadioButton.setChecked(true);
                } else if (accountRadioButton.getVisibility() == View.VISIBLE) {
                    accountRadioButton.setChecked(true);
                }
                break;
        }
    }

    /**
     * Runs on every change in the rules group. It compares the checked child's index with the
     * stored rule and saves it only when it differs and policy allows.
     */
    private void setRule() {
        int selectedId = radioButtonGroup.getCheckedRadioButtonId();
        View chk2 = radioButtonGroup.findViewById(selectedId);
        // The rule value is the child position in the group, not a view id, so the layout order
        // defines the numbering 0 to 3.
        int checkBtnIdx = radioButtonGroup.indexOfChild(chk2);
        int oldRule = Prefs.getPrefsPtr().getPrefsIntByKey("rule");

        // Programmatic re-checks, such as init restoring the saved rule or a rollback below, land
        // here and stop.
        if (checkBtnIdx == oldRule) return;

        // is rule change allowed
        if (!CorporateSets.isAllowChange("rule", Integer.toString(checkBtnIdx))) {
            Log.d(TAG, "setRule deny");
            int oldRadioSelection = oldRule;
            // Re-checking the old child fires this listener again; the index then equals the
            // stored rule and the call returns early.
            RadioButton rb = (RadioButton) radioButtonGroup.getChildAt(oldRadioSelection);
            rb.setChecked(true);
            return;
        }

        // Hidden first so that only rule 3 (auto-save) ends with the entity picker showing.
        autoEntity.setVisibility(View.GONE);
        switch (checkBtnIdx) {
            case 0:
                neverAsk.setChecked(true);
                break;
            case 1:
                askAlways.setChecked(true);
                break;
            case 2:
                dontSave.setChecked(true);
                break;
            case 3:
                autoSave.setChecked(true);
                autoEntity.setVisibility(View.VISIBLE);
                break;
        }

        //record into Stat
        Log.d(TAG, "setRule idx: "+checkBtnIdx, 5);
        // Only this line stores the new rule; all denied and unchanged cases have returned above.
        Prefs.getPrefsPtr().saveRules(checkBtnIdx);
    }

    /**
     * starting login activity
     */
    private void openNewActivity() {

        // Each login path needs the network, so an offline device gets a warning and nothing
        // starts.
        if (!Utils.isOnline(getActivity())) {
            Utils.showInforamtionAlterDialog(getActivity(), R.string.warning, R.string.no_internet);
            return;
        }
        String crmName = GetJson.getCrmName(getActivity(), "");

        // The CRM name comes from GetJson, not from the spinner, so the placeholder is caught even
        // when the spinner shows something else.
        if (TextUtils.equals(crmName, "choosecrm")) {
            Toast.makeText(getActivity(), getResources().getString(R.string.choose_crm), Toast.LENGTH_SHORT).show();
            return;
        }
        Utils.fbAnalytics(getActivity(), "Config_Login_Start", "", "", "", 1);
        // The seven listed CRM types use the in-app OAuth web flow when their account's auth_type
        // is "oauth"; otherwise they fall through to the normal login below.
        if ((TextUtils.equals(crmName, "nimble")
                || TextUtils.equals(crmName, "infusionsoft")
                || TextUtils.equals(crmName, "pipedrive")
                || TextUtils.equals(crmName, "hubspot")
                || TextUtils.equals(crmName, "capsule")
                || TextUtils.equals(crmName, "amo")
                || TextUtils.equals(crmName, "zoho"))
                && "oauth".equalsIgnoreCase(CrmData.getAccountParam("", "auth_type", ""))) {
            Utils.fbAnalytics(getActivity(), "Config_Login_Start_Oauth", "", "", "", 1);
            Intent mainIntent;
            mainIntent = new Intent(getActivity(), OauthWebActivity.class);
            startActivity(mainIntent);
        } else if (((TextUtils.equals(crmName, "Outlook CRM") && CrmData.getAccountParam("", "auth_type", "").equalsIgnoreCase("oauth")))) {
            Intent mainIntent;
            try {
                mainIntent = new Intent(getActivity(), Class.forName("entity.OutlookAuthActivity"));
            } catch (ClassNotFoundException e) {
                Log.e("LOG_TAG", "entity.OutlookAuthActivity not found; "+e.getMessage());
                return;
            }
            startActivity(mainIntent);
        } else {
            // All other types open LoginActivity with request 10001, whose result rebuilds this
            // fragment. The type tested in the branch below first asks which of its two variants
            // to use.
            if (!TextUtils.equals(crmName, "dynamics")) {
                Utils.fbAnalytics(getActivity(), "Config_Login_Start_Usually", "", "", "", 1);
                startActivityForResult(new Intent(getActivity(), LoginActivity.class), 10001);
            }
            // Dynamics: let the user choose between Dynamics and Dynamics GP
            if (TextUtils.equals(crmName, "dynamics")) {
                int checkedIdx = 0;

                // The dialog preselects the second item only when logged in and the GP flag is
                // set; otherwise the first item.
                if (CrmData.isLogged() && (Objects.requireNonNull(Prefs.getPrefsPtr()).isDynamicsGP()))
                    checkedIdx = 1;

                AlertDialog.Builder builder = new AlertDialog.Builder(mView.getContext(), R.style.Mystyle_Dialog);

                // The item order matters: index 0 stores the GP flag as false and index 1 stores
                // it as true.
                CharSequence items[] = new CharSequence[] {"Dynamics", "Dynamics GP"};
                builder.setSingleChoiceItems(items, checkedIdx, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Log.d(TAG, "openNewActivity; checked CRM #"+which, 3);
                    }
                });

                builder.setNegativeButton(R.string.cancel, null);
                builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Reads the radio choice from the list itself, because the single-choice
                        // callback above only logs it.
                        int choice = ((AlertDialog)dialog).getListView().getCheckedItemPosition();
                        Log.d(TAG, "openNewActivity; setPositiveButton, onClick: checked "+choice+" (1 - GP)", 3);

                        // Both branches differ only in the flag. setDfaultCurrentCrm runs after
                        // it, so CrmData picks up the chosen variant before LoginActivity starts.
                        if (choice == 0) {
                            Objects.requireNonNull(Prefs.getPrefsPtr()).setDynamicsGP(false);
                            CrmData.setDfaultCurrentCrm(getActivity());
                            Intent intent = new Intent(getActivity(), LoginActivity.class);
                            startActivityForResult(intent, 10001);
                        } else if (choice == 1) {
                            Objects.requireNonNull(Prefs.getPrefsPtr()).setDynamicsGP(true);
                            CrmData.setDfaultCurrentCrm(getActivity());
                            Intent intent = new Intent(getActivity(), LoginActivity.class);
                            startActivityForResult(intent, 10001);
                        }

                        Utils.fbAnalytics(getActivity(), "Config_Login_Start_Usually", "", "", "", 1);
                        dialog.dismiss();

                    }
                });
                builder.setTitle(R.string.choose_crm_type);
                AlertDialog srv = builder.create();
                srv.show();
            }
            // Runs right away, before any login result or dialog answer, so the screen reflects
            // what was just stored.
            init(mView);
        }
    }

    //////////////////  Get all custom fields (Dynamics) ///////////////////
    class CustomContactTask extends AsyncTask<Void, Void, JSONArray> {

        /**
         * Context used for the background field fetch and for building the FieldList intent.
         */
        Context context;

        CustomContactTask(Context context) {
            this.context = context;
        }

        @Override
        protected JSONArray doInBackground(Void... params) {

            try {
                // The error log is cleared before the fetch. Any exception is logged and turns
                // into a null result.
                ErrorLog.clear();
                return MSDynamicsCustom.listCustomFields(context);
            } catch (Exception e) { Log.e(TAG, "CustomContactTask -> doInBackground E: " + e.getMessage()); }
            return null;
        }

        @Override
        protected void onPostExecute(JSONArray jsonObject) {
            // Null means the fetch failed, and then no screen opens.
            if (jsonObject == null) return;

            Intent mainIntent = new Intent(context, FieldList.class);
            mainIntent.putExtra("name", jsonObject.toString());
            // The field list is passed as a JSON string extra. Request 202 returns through
            // onActivityResult, which rebuilds this fragment.
            startActivityForResult(mainIntent, 202);
        }
    }
}
