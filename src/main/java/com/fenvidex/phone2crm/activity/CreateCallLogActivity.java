/*
 * Turns the launching intent's extras into one ContactInfo, shows the call or message, and lets
 * the user attach a CRM object, form items and a voice note before queuing them. onCreate fills
 * ci, the views and the buttons. Child activities return JSON text under "personGet" to
 * onActivityResult: a contact result goes through pickContact to set ci.crmId and accountType, and
 * a form result lands in items, which the adapter shows. AudioRec broadcasts drive showVoiceNote.
 * save reads the form into ci, parses items into a JSONArray and passes both to
 * LineService.queueCall.
 */
package com.fenvidex.phone2crm.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.fenvidex.phone2crm.GetJson;
import com.fenvidex.phone2crm.GlobalVariables;
import com.fenvidex.phone2crm.ItemAdapter;
import com.fenvidex.phone2crm.R;
import com.fenvidex.phone2crm.fragments.PaywallFragment;
import com.fenvidex.phone2crm.services.LineService;
import com.fenvidex.phone2crm.structure.ContactInfo;
import com.fenvidex.phone2crm.tools.AudioRec;
import com.fenvidex.phone2crm.tools.Log;
import com.fenvidex.phone2crm.tools.NewCall;
import com.fenvidex.phone2crm.tools.PaymentStatus;
import com.fenvidex.phone2crm.tools.Utils;

import org.json.JSONArray;
import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.Locale;

/**
 * Log a call (or an SMS) to the CRM; opened with the call's extras: phone, name, date, duration,
 * directionType, callHistoryId, isMessage, messsageBody, isDialog, from. The user adds a note, the
 * contact's name, items made with NewCall on the CRM's forms (call, task, deal, ...) and a voice note;
 * save queues them all for the sender (LineService).
 */
public class CreateCallLogActivity extends BaseActivity {
    private static final String TAG = "CreateCallLogActivity";
    /**
     * Request code for a NewCall form; its result is appended to items.
     */
    public static final int NEW_ITEM_REQUEST = 1;
    /** ItemAdapter's request code for an edited item. */
    public static final int EDIT_ITEM_REQUEST = 2;
    /** The CRM contact picked with SearchActivity or made with CreateContactActivity. */
    public static final int SEARCH_CONTACT_REQUEST = 3;
    public static final int CREATE_CONTACT_REQUEST = 4;
    /**
     * Argument key that save sets to true in the PaywallFragment's bundle.
     */
    public static final String PAYWALL_ARG = "open_from_create_call_log_activity_bundle_key";

    /**
     * Each entry is the JSON object text of one form result, in the order the adapter shows it;
     * save parses each entry back with new JSONObject.
     */
    private final ArrayList<String> items = new ArrayList<>();
    private ItemAdapter adapter;
    /**
     * The single record this screen builds: extras fill it in onCreate, pickContact adds the CRM
     * target, and save adds the typed fields.
     */
    private ContactInfo ci;
    private AudioRec audioRec;
    private BroadcastReceiver audioReceiver;
    private Button recordBtn, playBtn;
    private TextView voiceInfo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_create_call_log);
        Intent in = getIntent();
        String phone = in.getStringExtra("phone");
        String name = in.getStringExtra("name");
        boolean isMessage = in.getBooleanExtra("isMessage", false);
        ci = new ContactInfo();
        // Missing extras fall back to these defaults: callHistoryId -1, date now, duration 0 and
        // direction 0, which callInfo shows as missed. The message body is read only when
        // isMessage is true.
        ci.Set(in.getLongExtra("callHistoryId", -1), 0, phone == null ? "" : phone, name == null ? "" : name, "",
                in.getLongExtra("date", System.currentTimeMillis()), in.getLongExtra("duration", 0),
                in.getIntExtra("directionType", 0), isMessage ? in.getStringExtra("messsageBody") : "", isMessage);
        // Keeps the id and name as they came in, because save may later overwrite ci.name with the
        // typed name.
        ci.callHistoryId = ci.id;
        ci.callHistoryName = ci.name;
        // An empty crmId means no CRM object has been picked yet; pickContact fills it.
        ci.crmId = "";
        ci.accountType = 1; // a contact: the one the call is logged for
        Log.d(TAG, "onCreate from: " + in.getStringExtra("from") + " dialog: " + in.getStringExtra("isDialog"));

        ((TextView) findViewById(R.id.call_phone)).setText(ci.number);
        ((TextView) findViewById(R.id.call_name)).setText(ci.name);
        ((TextView) findViewById(R.id.call_info)).setText(callInfo());
        // The name is split only when it is a real name rather than digits. With a limit of 2,
        // "Anna Maria Lopez" gives first name "Anna" and last name "Maria Lopez".
        if (!TextUtils.isEmpty(ci.name) && !Utils.isDigitOnly(ci.name)) {
            String[] parts = ci.name.trim().split("\\s+", 2);
            ((EditText) findViewById(R.id.contact_first_name)).setText(parts[0]);
            if (parts.length > 1)
                ((EditText) findViewById(R.id.contact_last_name)).setText(parts[1]);
        }

        // The search opens already filtered by this call's number; its pick comes back to
        // onActivityResult.
        findViewById(R.id.find_contact_btn).setOnClickListener(v -> startActivityForResult(
                new Intent(this, SearchActivity.class).putExtra("filterValue", ci.number), SEARCH_CONTACT_REQUEST));
        findViewById(R.id.create_contact_btn).setOnClickListener(v -> startActivityForResult(new Intent(Intent.ACTION_MAIN)
                .setClass(this, CreateContactActivity.class).putExtra("number", ci.number), CREATE_CONTACT_REQUEST));

        // The adapter shares the items list, so every change to items must be followed by
        // notifyDataSetChanged.
        adapter = new ItemAdapter(this, R.layout.entries_layout, items);
        ((ListView) findViewById(R.id.items_list)).setAdapter(adapter);
        addItemButtons();

        voiceInfo = findViewById(R.id.voice_note_info);
        recordBtn = findViewById(R.id.voice_note_record_btn);
        playBtn = findViewById(R.id.voice_note_play_btn);
        // The recording is named from the number and the call time in a fixed pattern; Locale.US
        // keeps the digits ASCII on any device locale.
        audioRec = new AudioRec(this, ci.number,
                new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date(ci.date)));
        GlobalVariables.audioRec = audioRec;
        recordBtn.setOnClickListener(v -> {
            if (audioRec.isRecording())
                audioRec.stopRecord();
            else
                audioRec.startRecord();
        });
        playBtn.setOnClickListener(v -> {
            if (audioRec.isPlaying())
                audioRec.stopPlaying();
            else
                audioRec.startPlaying();
        });
        // AudioRec broadcasts carry the seconds left under REST_SEC. The -1 default makes
        // showVoiceNote show the file size instead of a countdown.
        audioReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                showVoiceNote(intent.getIntExtra(AudioRec.REST_SEC, -1));
            }
        };
        // Paired with unregisterReceiver in onDestroy.
        registerReceiver(audioReceiver, new IntentFilter(AudioRec.BROADCAST_ACTION));

        findViewById(R.id.save_call_btn).setOnClickListener(v -> save());
    }

    @Override
    protected void onDestroy() {
        unregisterReceiver(audioReceiver);
        // Stops the recorder and the player so neither keeps running after the screen is gone.
        if (audioRec.isRecording())
            audioRec.stopRecord();
        if (audioRec.isPlaying())
            audioRec.stopPlaying();
        super.onDestroy();
    }

    /**
     * For a message the result is the date and time plus the body. For a call it is the direction,
     * the date and time, and the duration: direction 1 is in, 2 is out, and any other value,
     * including the default 0, is missed.
     */
    private String callInfo() {
        String when = DateFormat.getDateFormat(this).format(ci.date) + " " + DateFormat.getTimeFormat(this).format(ci.date);
        if (ci.isMessage)
            return when + "\n" + (ci.description == null ? "" : ci.description);
        int dir;
        switch (ci.directionType) {
            case 1:
                dir = R.string.direction_in;
                break;
            case 2:
                dir = R.string.direction_out;
                break;
            default:
                dir = R.string.direction_missed;
        }
        return getString(dir) + ", " + when + ", " + Utils.ConvertSecondToHHMMString((int) ci.duration);
    }

    /** One button per form the chosen CRM offers (the types of its config_data_send). */
    private void addItemButtons() {
        LinearLayout box = findViewById(R.id.add_item_buttons);
        try {
            // The CRM's config JSON is read from a raw resource, and each top-level key is one
            // form type that gets its own button.
            JSONObject config = new JSONObject(Utils.getDataFromRawResource(this, GetJson.getConfigData(this)));
            for (Iterator<String> it = config.keys(); it.hasNext(); ) {
                final String type = it.next();
                // A string resource named like the type gives the label. When there is none,
                // getIdentifier returns 0 and the raw type text is shown instead.
                int label = getResources().getIdentifier(type, "string", getPackageName());
                Button b = new Button(this);
                b.setTag(type);
                b.setText(getString(R.string.add_item, label == 0 ? type : getString(label)));
                b.setOnClickListener(v -> startActivityForResult(new Intent(this, NewCall.class)
                        .putExtra("typeTask", type), NEW_ITEM_REQUEST));
                // Width 0 with weight 1 shares the row equally among the buttons.
                box.addView(b, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
            }
        } catch (Exception e) {
            // A failure stops the loop: the buttons added so far stay and the rest are missing.
            Log.e(TAG, "addItemButtons E: " + e.getMessage());
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Every useful result carries "personGet"; cancelled results or results without it change
        // nothing.
        if (resultCode != RESULT_OK || data == null || data.getStringExtra("personGet") == null)
            return;
        String item = data.getStringExtra("personGet");
        if (requestCode == SEARCH_CONTACT_REQUEST || requestCode == CREATE_CONTACT_REQUEST) {
            pickContact(item);
            return;
        }
        // An edit replaces the item at its position only when that position is inside the list. An
        // edit with a bad position matches neither branch and is ignored.
        int position = data.getIntExtra("position", -1);
        if (requestCode == EDIT_ITEM_REQUEST && position >= 0 && position < items.size())
            items.set(position, item);
        else if (requestCode == NEW_ITEM_REQUEST)
            items.add(item);
        adapter.notifyDataSetChanged();
    }

    /**
     * The CRM object the call is logged for ({Id, Name, Type or attributes.type}): the sender sends the call
     * and its items to it instead of searching the number.
     */
    private void pickContact(String person) {
        try {
            // "Id" is required; without it getString throws, and crmId and the type keep their old
            // values. CreateContactActivity's result carries Type; search results are mapped from
            // attributes.type instead.
            JSONObject o = new JSONObject(person);
            ci.crmId = o.getString("Id");
            ci.accountType = o.has("Type") ? o.getInt("Type") : accountTypeOf(o.optJSONObject("attributes"));
            ((TextView) findViewById(R.id.crm_contact)).setText(o.optString("Name"));
        } catch (Exception e) {
            Log.e(TAG, "pickContact E: " + e.getMessage());
        }
    }

    /** ContactInfo.accountType of a search result's connector type ("Leads", "Persons", "Companies", "Deals", ...). */
    static int accountTypeOf(JSONObject attributes) {
        // Matches the type by lower-cased prefix: "Leads" gives 0, "Companies" or "Organizations"
        // give 2 and "Deals" gives 3. Anything else, such as "Persons", a missing attributes
        // object or an empty type, gives 1.
        String type = attributes == null ? "" : attributes.optString("type").toLowerCase(Locale.US);
        if (type.startsWith("lead"))
            return 0;
        if (type.startsWith("account") || type.startsWith("compan") || type.startsWith("organi"))
            return 2;
        return type.startsWith("deal") ? 3 : 1;
    }

    /**
     * Rebuilds the button labels from the recorder's state. Play is enabled only when a file
     * exists and nothing is being recorded. The info line shows the seconds left while recording,
     * otherwise the file size, or nothing when there is no file.
     */
    private void showVoiceNote(int restSec) {
        boolean exists = audioRec.isAudioFileExist();
        recordBtn.setText(audioRec.isRecording() ? R.string.voice_note_stop : R.string.voice_note_record);
        playBtn.setText(audioRec.isPlaying() ? R.string.voice_note_stop : R.string.voice_note_play);
        playBtn.setEnabled(exists && !audioRec.isRecording());
        if (audioRec.isRecording() && restSec >= 0)
            voiceInfo.setText(String.valueOf(restSec));
        else
            voiceInfo.setText(exists ? audioRec.getAudioFileName(AudioRec.audioRecFileProp.SIZE) : "");
    }

    /** The paywall (no skip button) while logging is not paid for; else the call and its items queued. */
    private void save() {
        // Without a subscription only the paywall is shown; nothing is read from the form or
        // queued.
        if (PaymentStatus.getStatusSubscr() != PaymentStatus.SUBSCR_YES) {
            Bundle args = new Bundle();
            args.putBoolean(PAYWALL_ARG, true);
            PaywallFragment paywall = new PaywallFragment();
            paywall.setArguments(args);
            findViewById(R.id.paywall_container).setVisibility(View.VISIBLE);
            getSupportFragmentManager().beginTransaction().replace(R.id.paywall_container, paywall).commit();
            return;
        }
        // Stopping first ends any ongoing recording before the file check below picks up its name.
        if (audioRec.isRecording())
            audioRec.stopRecord();
        ci.firstName = text(R.id.contact_first_name);
        ci.lastName = text(R.id.contact_last_name);
        ci.company = text(R.id.contact_company);
        if (TextUtils.isEmpty(ci.name)) // opened without a name (history page, notification): the one typed
            ci.name = (ci.firstName + " " + ci.lastName).trim();
        String note = text(R.id.call_description);
        // A message body follows the typed note: note "call back" with body "hi" gives "call
        // back\nhi", and an empty note gives just "hi".
        if (ci.isMessage && !TextUtils.isEmpty(ci.description))
            note = TextUtils.isEmpty(note) ? ci.description : note + "\n" + ci.description;
        ci.description = note;
        // When no name was typed at all, the number stands as the first name.
        if (TextUtils.isEmpty((ci.firstName + ci.lastName).trim()))
            ci.firstName = ci.number;
        if (audioRec.isAudioFileExist())
            ci.note_record_filename = audioRec.getAudioFileName(AudioRec.audioRecFileProp.FULLNAME);
        // A malformed item throws and stops the loop, so the items before it are sent and the ones
        // after it are dropped.
        JSONArray list = new JSONArray();
        try {
            for (String s : items)
                list.put(new JSONObject(s));
        } catch (Exception e) {
            Log.e(TAG, "save E: " + e.getMessage());
        }
        // The screen closes only when the call was queued, so on failure the user can try again
        // with everything still filled in.
        boolean queued = LineService.queueCall(ci, list);
        Toast.makeText(this, queued ? R.string.call_saved_queued : R.string.call_not_saved, Toast.LENGTH_SHORT).show();
        if (queued)
            finish();
    }

    /**
     * The field's text, trimmed.
     */
    private String text(int id) {
        return ((EditText) findViewById(id)).getText().toString().trim();
    }
}
