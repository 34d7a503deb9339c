/*
 * Shows corporate plan controls when the corporate plan is allowed. In that case it puts the
 * stored corporate key in a read-only field, shows share and deactivate, and hides activate. It
 * also shows the buy offer when the stored expiry date is near or already past. Any exception
 * while building this state is logged, and the plain inflated view is returned.
 */
package com.fenvidex.phone2crm.fragments;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.fragment.app.Fragment;

import com.fenvidex.phone2crm.Phone2CrmApplication;
import com.fenvidex.phone2crm.R;
import com.fenvidex.phone2crm.tools.Log;
import com.fenvidex.phone2crm.tools.PaymentStatus;
import com.fenvidex.phone2crm.tools.Prefs;

import java.text.SimpleDateFormat;
import java.util.Date;

public class BillingSecondFragment extends Fragment {


    private static final String TAG = "BillingSecondFragment";
    public View view;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.billing_second_fragment, container, false);
        try {
            if (PaymentStatus.getAllowUseCorporatePlan()) {

                EditText editText = view.findViewById(R.id.etCorpKey);
                editText.setText(PaymentStatus.getCorporateKey());

                view.findViewById(R.id.btn_share).setVisibility(View.VISIBLE);
                view.findViewById(R.id.btn_deactivate).setVisibility(View.VISIBLE);
                view.findViewById(R.id.btn_activate).setVisibility(View.GONE);
                view.findViewById(R.id.etCorpKey).setEnabled(false); // Block edit corp key

                // The expiry is read from preferences as text starting with a yyyy-MM-dd date.
                String currDate = Prefs.getStringPrefsByKey(Phone2CrmApplication.getAppContext(), "expiredcorpdate");
                if (!TextUtils.isEmpty(currDate) && isShowButtonBuy(currDate)) {
                    view.findViewById(R.id.tvOfferBuyCorpKey).setVisibility(View.VISIBLE);
                    view.findViewById(R.id.btnBuyCorpKey).setVisibility(View.VISIBLE);
                }

                // Writes the text now in the field back as the corporate key, which is the value
                // just loaded into it.
                PaymentStatus.setCorporateKey(editText.getText().toString());
            }

        } catch (Exception e) {
            Log.e(TAG, "onCreateView E: " + e.getMessage());
        }

        return view;
    }

    /**
     * Parses the first 10 characters as yyyy-MM-dd and counts whole days from now, with integer
     * division truncating toward zero. If expiry is about 5.5 days ahead, the count is 5, which is
     * under 10, so the method returns true. If expiry passed 2.3 days ago, the count is -2, so it
     * also returns true.
     */
    private boolean isShowButtonBuy(String currDate) {
        try {
            Date startDate = new Date();

            final SimpleDateFormat sdfForDB = new SimpleDateFormat("yyyy-MM-dd");

            Date endDate = sdfForDB.parse(currDate.substring(0, 10));
            long difference = endDate.getTime() - startDate.getTime();
            long daysBetweenDates = difference / 1000 / 24 / 3600;
            Log.hd(TAG, "isShButB dif: " + daysBetweenDates);
            // A count of 0, meaning expiry less than a day ahead or less than a day past, returns
            // false, as do counts of 10 or more.
            if (daysBetweenDates < 0 || (daysBetweenDates > 0 && daysBetweenDates < 10)) {
                return true;
            }
        } catch (Exception e) {
            // A string shorter than 10 characters or one that fails to parse ends here, and the
            // offer stays hidden.
            Log.e(TAG, "isShButB E: " + e.getMessage());
        }
        return false;
    }

    @Override
    public void onPause() {
        Log.d(TAG, "onPause");
        super.onPause();
    }
}
