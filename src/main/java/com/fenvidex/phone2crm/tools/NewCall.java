/*
 * Shows a form for creating or editing one CRM item (a call, task, deal or event-like type) and
 * hands the filled data back to the calling activity as a JSON string. onCreate picks the header
 * glyph and title from the "typeTask" extra and attaches swipe-to-close. It then asks CrmData's
 * configurator for the layout to inflate into the hubsp container, filling it from the "editData"
 * JSON when a "position" extra is present. The create button calls add(), which lets the same
 * configurator collect the views into JSON and finishes only when that succeeds. Cancel and back
 * simply close the screen without setting a result.
 */
package com.fenvidex.phone2crm.tools;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;

import com.amulyakhare.textdrawable.TextDrawable;
import com.fenvidex.phone2crm.CrmData;
import com.fenvidex.phone2crm.R;
import com.fenvidex.phone2crm.activity.BaseActivity;
import com.r0adkll.slidr.Slidr;
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog;
import com.wdullaer.materialdatetimepicker.time.TimePickerDialog;

import org.json.JSONException;
import org.json.JSONObject;

public class NewCall extends BaseActivity implements TimePickerDialog.OnTimeSetListener, DatePickerDialog.OnDateSetListener
{
    private static final String TAG = "NewCall";
    TextDrawable addDrawable;
    TextDrawable cancelDrawable;
    /**
     * text holds the font glyph chosen from typeTask; typeTask is the lowercased item type that
     * also selects the layout and the title.
     */
    String text, typeTask;
    TextDrawable icon;
    // code icon size
    private final static float SIZE_ICON = 28.0f;

    Menu optionsMenu;
    /**
     * editData is the JSON of the item being edited, and position is its index, echoed back so the
     * caller knows which entry to replace.
     */
    String editData;
    int position;
    boolean bEdit = false;


    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }


    @SuppressLint("SetTextI18n")
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_new_call_log);

        Typeface fontAwesomeFont = Typeface.createFromAsset(getAssets(), "fontawesome-webfont.ttf");

        LayoutInflater inflater = getLayoutInflater();
        LinearLayout localLinearLayout = findViewById(R.id.hubsp);

        // Defaults to "call" because a missing extra makes toLowerCase throw before the
        // assignment, leaving this value in place.
        typeTask = "call";
        try {
            typeTask = getIntent().getStringExtra("typeTask").toLowerCase();
        } catch (Exception exc) {
            Log.e(TAG, "onCreate E0: " + exc.getMessage());
        }

        // Event, meeting and appointment share one glyph, and any unrecognised type falls through
        // to the call glyph.
        switch (typeTask) {
            case "appointment":
            case "event":
            case "meeting":
                text = getString(R.string.icon_event);
                break;
            case "task":
                text = getString(R.string.icon_tasks);
                break;
            case "deal":
                text = getResources().getString(R.string.icon_deal);
                break;
            case "call":
            default:
                text = getResources().getString(R.string.icon_call);
                break;
        }

        // calculate the size of the font icon
        int iconSize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, SIZE_ICON, getResources().getDisplayMetrics());

        // Lets the user swipe the activity away, which ends it the same way the back button does.
        Slidr.attach(this);

        ActionBar actionBar = getSupportActionBar();
        actionBar.setBackgroundDrawable(getResources().getDrawable(R.color.colorExpGroup));

        LayoutInflater mInflater = (LayoutInflater) this.getSystemService(this.LAYOUT_INFLATER_SERVICE);
        View mView = mInflater.inflate(R.layout.tool_layout, null);
        TextView tv = mView.findViewById(R.id.tvTitleTest);
        // The title is the localized "create new" text plus the raw type, for example "task".
        tv.setText(getResources().getString(R.string.create_new) + ' ' + typeTask);

        actionBar.setDisplayOptions(androidx.appcompat.app.ActionBar.DISPLAY_SHOW_CUSTOM);
        actionBar.setCustomView(mView);

        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setDisplayShowCustomEnabled(true);

        // Check and close glyphs from the font-awesome asset are drawn on red rectangles at the
        // computed icon size; for example, 28sp at a scaled density of 2.0 gives 56px.
        addDrawable = TextDrawable.builder()
                .beginConfig()
                .textColor(getResources().getColor(R.color.text_color))
                .fontSize(iconSize) /* size in px */
                .toUpperCase()
                .useFont(fontAwesomeFont)
                .endConfig()
                .buildRect(getString(R.string.icon_check_btn), Color.RED);
        cancelDrawable = TextDrawable.builder()
                .beginConfig()
                .textColor(getResources().getColor(R.color.text_color))
                .fontSize(iconSize) /* size in px */
                .toUpperCase()
                .useFont(fontAwesomeFont)
                .endConfig()
                .buildRect(getString(R.string.icon_close_btn), Color.RED);

        // A position of -1 means create mode, so editData stays null and the form starts empty.
        position = getIntent().getIntExtra("position", -1);
        if (position != -1) {
            editData = getIntent().getStringExtra("editData");
        }

        try {
            // The configurator decides which layout matches the type and fills it, either from the
            // edited JSON or from the type alone.
            View localView = inflater.inflate(CrmData.getConfigureCRM().getInflateResourceId(typeTask), localLinearLayout, true);
            if (editData != null) {
                bEdit = true;
                JSONObject jsonItem = new JSONObject(editData);
                CrmData.getConfigureCRM().configureInflateView(this, jsonItem, localView);
            } else {
                Log.d(TAG, " typeTask: " + typeTask);
                CrmData.getConfigureCRM().configureInflateView(this, typeTask, localView);
            }
        } catch (Exception exc) {
            // Any failure while inflating, parsing editData or configuring the views shows a toast
            // and closes the screen, so the user never sees a half-built form.
            Log.e(TAG, "onCreate E: " + exc.getMessage());
            Toast.makeText(this, R.string.error_create_activity_edit, Toast.LENGTH_SHORT).show();
            this.finish();
        }
    } // onCreate


    public void onBackClick(View v)
    {
        onBackPressed();
    }


    public void onCancelBtn(View v)
    {
        onBackPressed();
    }


    /**
     * Errors thrown by add(), including JSON errors, are only logged, and the form stays open.
     */
    public void onCreateBtn(View v)
    {
        try {
            add();
        } catch (Exception exc) {
            Log.e(TAG, "onCreateBtn E: " + exc.getMessage());
        }
    } // onCreateBtn


    private void add() throws JSONException {
        // When the configurator reports that the input could not be saved, nothing happens, and
        // the user can correct the form and press create again.
        if (CrmData.getConfigureCRM().saveDataToJson()) {
            String retAdd = CrmData.getConfigureCRM().getConfigureDataJson().toString();
            Intent resultIntent = new Intent();
            resultIntent.putExtra("personGet", retAdd);

            // Only edit mode adds the position, so the caller can tell an update from a new item
            // by whether this extra is present.
            if (bEdit) {
                resultIntent.putExtra("position", position);
            }

            setResult(Activity.RESULT_OK, resultIntent);
            finish();
        }
    } // add


    @Override
    public void onDateSet(DatePickerDialog view, int year, int monthOfYear, int dayOfMonth)
    {
    }


    @Override
    public void onTimeSet(com.wdullaer.materialdatetimepicker.time.TimePickerDialog view, int hourOfDay, int minute, int second)
    {
    }

} // class
