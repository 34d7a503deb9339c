/*
 * Shows the subscription choices and puts store prices into the radio button labels. onCreateView
 * inflates the layout into the view field and shows the subscribe button only when the corporate
 * plan is not allowed. It then calls refreshPrices, which needs view to be set already.
 */
package com.fenvidex.phone2crm.fragments;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;

import androidx.fragment.app.Fragment;

import com.fenvidex.phone2crm.R;
import com.fenvidex.phone2crm.tools.Log;
import com.fenvidex.phone2crm.tools.PaymentStatus;
import com.fenvidex.phone2crm.tools.Prefs;

import org.json.JSONObject;

public class BillingFirstFragment extends Fragment {
    private static final String TAG = "BillingFirstFragment";

    public View view;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        view = inflater.inflate(R.layout.billing_first_fragment, container, false);


        // With the corporate plan allowed, the subscribe button is hidden.
        if(PaymentStatus.getAllowUseCorporatePlan()){
            view.findViewById(R.id.subscribe_button).setVisibility(View.GONE);
        }
        else {
            view.findViewById(R.id.subscribe_button).setVisibility(View.VISIBLE);
        }

        refreshPrices();

        return view;
    }

    /**
     * Reads a JSON object of prices stored under "sku_prc5" and returns without changes when it is
     * missing or empty.
     */
    public void refreshPrices() {
        try {
            String jsonPricesString = Prefs.getPrefsPtr().getPrefsByKey("sku_prc5");

            if (TextUtils.isEmpty(jsonPricesString)) {
                return;
            }

            JSONObject jsonObject = new JSONObject(jsonPricesString);

            // The two arrays are matched by index: the first button uses the first title, and so
            // on.
            int[] subscribeButtons = new int[]{R.id.rb_1m, R.id.rb_3m, R.id.rb_6m, R.id.rb_1y};
            int[] subscribeTitles = new int[]{R.string.subscribe_monthly, R.string.subscribe_three_month, R.string.subscribe_six_month, R.string.subsctibe_year};
            for (int i = 0; i < subscribeButtons.length; i++) {
                RadioButton btn = view.findViewById(subscribeButtons[i]);
                // Each button's tag is the key looked up in the price JSON. A missing key gives ""
                // and leaves the label as it was. A found price makes the label "<title>
                // (<price>)".
                String tag = (String)  btn.getTag();
                String price = jsonObject.optString(tag, "");
                if(!TextUtils.isEmpty(price))
                    btn.setText(String.format("%s (%s)", getActivity().getString(subscribeTitles[i]), price) );
            }
        }
        catch (Exception e)
        {
         // Invalid JSON or a missing button ends the loop, and the buttons handled before the
         // failure keep their new labels.
         Log.e(TAG, "refreshPrices E: " + e.getMessage());
        }
    }
}
