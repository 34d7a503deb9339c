/*
 * Lets the user pick a CRM from a spinner. The spinner is filled from two parallel resource
 * arrays, display names and types. A selection saves the position, name and type to preferences
 * and calls Utils.updateDB for "save_set" and "log_set". When Utils.isMulti() is false, the
 * spinner is disabled, a logo layout is shown instead, and the update runs at once. All setup runs
 * in onStart, after the view has been created.
 */
package com.fenvidex.phone2crm.fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;

import com.fenvidex.phone2crm.R;
import com.fenvidex.phone2crm.tools.Log;
import com.fenvidex.phone2crm.tools.Prefs;
import com.fenvidex.phone2crm.tools.Utils;

public class SelectCrmFragment extends Fragment {
    private final String TAG = "SelectCrmFragment";

    public SelectCrmFragment() {}

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d(TAG, "onCreateView");
        return inflater.inflate(R.layout.fragment_select_crm, container, false);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Runs in onStart, after onCreateView, so getView() already returns the inflated layout
        // used below.
        setDataIntoSpinner();
        View v = getView();

        // If the logo can't be set, the error is logged and reported through Utils.fbAnalytics,
        // and setup goes on.
        try {
            ((ImageView) v.findViewById(R.id.crm_all_img)).setImageResource(R.drawable.logo_all_crms);
        } catch (Exception e) {
            Log.e(TAG, "onStart loadAllCRM E:" + e.getMessage());
            Utils.fbAnalytics(getView().getContext(), "ErrorLoadImg", null, null, null, 1);
        }

        Spinner spinner = (Spinner) v.findViewById(R.id.crm_spinner);
        Utils.loadBackgroundDrawable(getView().getContext(), spinner, R.drawable.spinner_background);

        View polygon = (View) v.findViewById(R.id.polygon);
        Utils.loadBackgroundDrawable(getView().getContext(), polygon, R.drawable.subtract);
    }

    /**
     * arrType and arrName must have the same length and order, because one selected position
     * indexes both.
     */
    private void setDataIntoSpinner() {
        final View v = getView();
        if (v == null) return;
        final Context context = getView().getContext();

        final String[] arrType = getResources().getStringArray(R.array.crm_types_array);
        final String[] arrName = getResources().getStringArray(R.array.crm_names_array);
        final Spinner spinner = (Spinner) v.findViewById(R.id.crm_spinner);
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(context, R.layout.spinner_row, R.id.spinner_srm_name, arrName);
        spinner.setAdapter(adapter);

        // Restores the saved spinner position, defaulting to the first entry.
        spinner.setSelection(Prefs.getIntPrefsByKey(context, "crm_position", 0));
        // With a single CRM the choice can't change, so the saved settings are pushed right away
        // and the spinner is locked.
        if (!Utils.isMulti()) {
            updateDB(context);
            spinner.setEnabled(false);
            showRequiredLayout(v, false);
        } else
            showRequiredLayout(v, true);

        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View itemSelected, int selectedItemPosition, long selectedId) {
                // The position is stored as an int through the static helper. Name and type are
                // stored as strings, keyed "NameCRM" and "TypeCRM".
                Prefs.saveIntPrefsByKey(context, "crm_position", selectedItemPosition);
                new Prefs(context).savePrefsByKey("NameCRM", arrName[selectedItemPosition]);
                new Prefs(context).savePrefsByKey("TypeCRM", arrType[selectedItemPosition]);
                Log.he(TAG, "changeTypeCrm: " + (arrType[selectedItemPosition]));
                updateDB(context);
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {
            }
        });
    }

    /**
     * Exactly one of the two layouts is visible: the spinner block for multi-CRM, the logo block
     * otherwise.
     */
    private void showRequiredLayout(View v, boolean multiCRM) {
        LinearLayout linearLayout = (LinearLayout) v.findViewById(R.id.crm_logo_linear);
        ConstraintLayout constLayout = (ConstraintLayout) v.findViewById(R.id.spinner_constraint);

        if (multiCRM) {
            constLayout.setVisibility(View.VISIBLE);
            linearLayout.setVisibility(View.GONE);
        } else {
            constLayout.setVisibility(View.GONE);
            linearLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Both updates share one try, so if "save_set" throws, "log_set" is skipped and only the error
     * is logged.
     */
    private void updateDB(Context context) {
        try {
            Utils.updateDB(context, "save_set");
            Utils.updateDB(context, "log_set");
        } catch (Exception e) {
            Log.e(TAG, "updateDB: " + e.getMessage());
        }
    }
}
