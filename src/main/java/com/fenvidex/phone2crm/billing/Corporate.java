/*
 * Checks corporate license keys and requests trial keys from a server through Utils, using an
 * AsyncTask. It then applies the JSON answer to PaymentStatus, preferences and corporate settings,
 * and passes a result to the listener tagged with the request type. Control goes from a public
 * method to AsyncKeyTasks: onPreExecute sets the trial days, doInBackground makes the network
 * call, and onPostExecute on the main thread calls getSuccess or getTrialKey, which both end in
 * onEndConnection. If no answer arrives, the key is deactivated unless the saved "expiredcorpdate"
 * is today or later. Server answers are arrays whose payload sits at index 1.
 */
package com.fenvidex.phone2crm.billing;

import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.widget.Toast;

import com.fenvidex.phone2crm.Phone2CrmApplication;
import com.fenvidex.phone2crm.R;
import com.fenvidex.phone2crm.tools.CorporateSets;
import com.fenvidex.phone2crm.tools.Log;
import com.fenvidex.phone2crm.tools.LogUsers;
import com.fenvidex.phone2crm.tools.PaymentStatus;
import com.fenvidex.phone2crm.tools.Prefs;
import com.fenvidex.phone2crm.tools.Utils;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONObject;

public class Corporate implements ICorporate {
    private final String TAG = "Corporate";

    //Async types
    public static final String CHECK_CORP_KEY_ASYNC = "check_corp_key_async";
    public static final String GENERATE_DEMO_KEY_ASYNC = "generate_demo_key_async";

    /**
     * Sent to the server as the license type when a trial key is requested.
     */
    private final String TYPE = "corporate";
    private final Context context;

    /**
     * Optional listener; with the one-argument constructor it stays null and onEndConnection drops
     * every result.
     */
    private IBillingResult iBillingResult;

    public Corporate(Context context) {
        this.context = context;
    }

    public Corporate(Context context, IBillingResult iBillingResult) {
        this.context = context;
        this.iBillingResult = iBillingResult;
    }

    @Override
    public void checkCorporateKey(String corpKey, String phoneEmail) {
        new AsyncKeyTasks(CHECK_CORP_KEY_ASYNC, corpKey, phoneEmail).execute();
    }

    @Override
    public void generateTrialKey(String phoneEmail, int expiredDays, String displayName, String companyName, String countUsers, String state) {
        new AsyncKeyTasks(GENERATE_DEMO_KEY_ASYNC, phoneEmail, expiredDays, displayName, companyName, countUsers, state).execute();
    }

    /**
     * Clears the stored key and marks a subscription as needed. It always reports under
     * CHECK_CORP_KEY_ASYNC with the corporate explanation text, even when the failed task was a
     * trial-key request.
     */
    private void payDeactivate() {
        try {
            Log.hd(TAG,"payCorpDeactivate");
            PaymentStatus.setCorporateKey(null);
            PaymentStatus.setNeedBuySubscriptStatus(true);
            Utils.fbAnalytics(null,"Key_Deactivate","", "", "", 1); // Event
            onEndConnection(CHECK_CORP_KEY_ASYNC, context.getResources().getString(R.string.text_for_corp));
        } catch (Exception e){
            Log.e(TAG, "payCorpDeactivate E: " + e.getMessage());
        }
    }

    private void getSuccess(String[] resultFromServer, String corpKey, String phoneEmail) {
        // An empty payload only records an analytics event; the listener is not called.
        if (TextUtils.isEmpty(resultFromServer[1])) {
            Utils.fbAnalytics(null, "Corporate_Check_Key_Result", "", "", "null", 1);
            return;
        }

        try {
            JSONObject joServerAnswer = new JSONObject(resultFromServer[1]);
            // getBoolean throws when "success" is missing or not boolean; the catch below then
            // logs it and the listener is not called.
            boolean success = joServerAnswer.getBoolean("success");
            PaymentStatus.setAllowUseCorporatePlan(success);
            Utils.fbAnalytics(null,"Corporate_Check_Key_Result","", "", success+"", 1); // Event
            // Send new expired date to activity
            String expDate = getExpiredData(resultFromServer[1]);
            String oldExpireDate = Prefs.getStringPrefsByKey(Phone2CrmApplication.getAppContext(), "expiredcorpdate");

            if (success) {
                String currentCorpKey = PaymentStatus.getCorporateKey();
                // The stored key is replaced only when it is empty or differs from the checked
                // key.
                if (TextUtils.isEmpty(currentCorpKey) || !corpKey.equals(currentCorpKey)) {
                    PaymentStatus.setCorporateKey(corpKey);
                }

                // Log registered key
                logUserData(corpKey, phoneEmail);

                // TextUtils.equals accepts nulls, so a null expDate that differs from a saved date
                // is also written.
                if (!TextUtils.equals(oldExpireDate, expDate)) {
                    Log.d(TAG, String.format("new expDate(%s)<>oldDate(%s)", expDate, oldExpireDate));
                    Prefs.saveStringPrefsByKey(Phone2CrmApplication.getAppContext(), "expiredcorpdate", expDate);
                }
            }
            // Sent for both success and failure; the data is the expiry date or null.
            onEndConnection(CHECK_CORP_KEY_ASYNC, expDate);
        } catch (Exception e) {
            Log.e(TAG,"getSuccess E: " + e.getMessage());
            Utils.fbAnalytics(null, "Corporate_Check_Key_Result", "", "", e.getMessage(), 1);
        }
    }

    /**
     * Reports the registered key together with the stored user key and CRM type, started with
     * execute().
     */
    private void logUserData(String corpKey, String phoneEmail) {
        String currentUserKey = Prefs.getStringPrefsByKey(context, "useruniquekey");
        String type = new Prefs(context).getPrefsByKey("TypeCRM");
        new LogUsers(context, phoneEmail, currentUserKey, corpKey, type, Utils.getAppInfo()).execute();
    }

    /**
     * Get expired date and other data from string
     * e.g. {"msg":"key_expired","success":false}
     * @param resultFromServer - received string from server, e.g. {"msg":"key_expired","success":false}, appeared after key check
     */
    private String getExpiredData(String resultFromServer) {
        // Never reassigned, so every return except the one inside "key_active" yields null.
        String expiredString = null;
        String stringMessage = null;
        if (TextUtils.isEmpty(resultFromServer)) {
            return expiredString;
        }
        try {
            JSONObject jo = new JSONObject(resultFromServer);
            // isNull is true both for a missing key and for a JSON null value.
            if( jo.isNull("success")){ 	// Check to prevent from code writing fail
                return expiredString;
            }
            jo.getBoolean("success"); // throws if "success" is not a boolean
            if(jo.isNull("msg")){ 		// Check to prevent from server incorrect message
                return expiredString;
            }
            String msg = jo.getString("msg");
            // Only "key_active" with an "expired" field returns early. A "key_active" answer
            // without that field breaks out and reaches the lines after the switch, which mark a
            // subscription as needed and disallow the corporate plan.
            switch (msg) {
                case "key_active":
                    setCorporateConfig(jo);
                    // Read before the status is reset below, so the toast appears only when the
                    // key changes the status from "subscription needed".
                    if(PaymentStatus.getNeedBuySubscriptStatus()){ // Show (corp. key activated) only when a subscription was required before
                        Toast.makeText(context, context.getResources().getString(R.string.corp_key_activated), Toast.LENGTH_SHORT).show();
                    }
                    PaymentStatus.setDateCorpKeyChecked(Utils.getTodayYYYYMMDD());
                    PaymentStatus.setNeedBuySubscriptStatus(false);
                    if (!jo.isNull("expired")) {
                        return jo.getString("expired");
                    }
                    break;
                case "key_expired":
                    stringMessage = context.getResources().getString(R.string.status_expired);
                    break;
                case "key_blocked":
                    stringMessage = context.getResources().getString(R.string.status_blocked);
                    break;
                default:
                    stringMessage = context.getResources().getString(R.string.code_key_not_found);
                    break;
            }
            PaymentStatus.setNeedBuySubscriptStatus(true);
            PaymentStatus.setAllowUseCorporatePlan(false);
            // For "key_active" the message stays null, so only the expired, blocked and unknown
            // answers show a toast.
            if(!TextUtils.isEmpty(stringMessage) && !TextUtils.equals(msg, "key_active")){
                Toast.makeText(context, stringMessage, Toast.LENGTH_LONG).show();
            }
        } catch (Exception e) {
            Log.e(TAG,"getExpiredData: " + e.getMessage());
        }
        return expiredString;
    }

    /**
     * Applies the "configuration" field, a JSON object in string form, to CorporateSets. If the
     * field is missing, empty or unparsable, the code falls through to clearing the settings; only
     * a successful apply returns early.
     */
    private void setCorporateConfig(JSONObject joServerAnswer) {
        try{
            if(joServerAnswer.has("configuration")){
                String configuration = joServerAnswer.getString("configuration");
                if(TextUtils.isEmpty(configuration)){
                    throw new Exception("Configuration is empty");
                }
                JSONObject joConfig = new JSONObject(configuration);
                Log.d(TAG, "setCorporateConfig joConfig: " + joConfig.toString());
                CorporateSets.setAllSetting(joConfig);
                return;
            }
        }catch (Exception e){
            Log.e(TAG, "setCorporateConfig E: " + e.getMessage());
        }
        CorporateSets.clearSetting(); // set default
    }

    /**
     * @param resultFromServer - server answer; the data is at index 1
     */
    private void getTrialKey(String[] resultFromServer){
        Utils.fbAnalytics(null, "Corporate_Get_Trial_Key", "", "", "", 1);
        // The trial payload goes to the listener unparsed, even when it is empty.
        onEndConnection(GENERATE_DEMO_KEY_ASYNC, resultFromServer[1]);
    }

    @Override
    public void onEndConnection(String type, String data) {
        if (iBillingResult != null) {
            iBillingResult.onCorporateResult(type, data);
        }
    }

    //Async task
    class AsyncKeyTasks extends AsyncTask<Void, Void, Void> {
        /**
         * Each constructor fills only its own fields; the rest keep null or 0, and expAmount is
         * derived in onPreExecute.
         */
        private String asyncType = null;
        private String corpKey = null;
        private String expAmount = null;
        private String name = null;
        private String company = null;
        private String users = null;
        private String state = null;
        private int days = 0;
        private final String phoneEmail;
        /**
         * Written in doInBackground and read in onPostExecute; AsyncTask makes the worker's field
         * writes visible on the main thread.
         */
        private String[] res;

        // Constructor for check key
        public AsyncKeyTasks(String asyncType, String corpKey, String phoneEmail) {
            this.asyncType = asyncType;
            this.corpKey = corpKey;
            this.phoneEmail = phoneEmail;
        }

        // Constructor for trial key generation
        public AsyncKeyTasks(String asyncType, String phoneEmail, int expAmount, String fullName, String companyName, String users, String state) {
            this.asyncType = asyncType;
            this.phoneEmail = phoneEmail;
            this.days = expAmount;
            this.name = fullName;
            this.company = companyName;
            this.users = users;
            this.state = state;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            switch (asyncType) {
                case GENERATE_DEMO_KEY_ASYNC:
                    // Only negative values become 30; zero is kept. For example -1 gives "30", 0
                    // gives "0" and 14 gives "14".
                    if (days < 0) {
                        days = 30;
                    }
                    expAmount = Integer.toString(days);
                    break;
                default:
                    break;
            }
        }

        @Override
        protected Void doInBackground(Void... params) {
            switch (asyncType) {
                case CHECK_CORP_KEY_ASYNC:
                    res = Utils.checkCorpKey(context, corpKey, phoneEmail);
                    break;
                case GENERATE_DEMO_KEY_ASYNC:
                    res = Utils.generateTrialKey(context, TAG, phoneEmail, expAmount, TYPE, name, company, users, state);
                    break;
                default:
                    break;
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // This applies to both task types, so a failed trial request can also deactivate the
            // corporate key.
            if (res == null) {
                // no answer: disable ability to use unless the saved expiry date is still valid
                if(!isExpiredCorpKeyDateOverToday()){
                    payDeactivate();
                }
                return;
            }
            switch (asyncType) {
                case CHECK_CORP_KEY_ASYNC:
                    getSuccess(res, corpKey, phoneEmail);
                    break;
                case GENERATE_DEMO_KEY_ASYNC:
                    getTrialKey(res);
                    break;
                default:
                    break;
            }
        }

        /**
         *  To prevent situation when Corporate Status is OFF (not bought) and connection lost
         * @return false if the saved expiry date is before today, otherwise true
         */
        private boolean isExpiredCorpKeyDateOverToday() {
            // Any exception below leaves this true, so a parse or preference failure never
            // deactivates the key.
            boolean expDateOverToday = true;
            try {
                // get if corp key has expired date and it is over today
                String strStr = Prefs.getStringPrefsByKey(Phone2CrmApplication.getAppContext(), "expiredcorpdate");
                Log.hd(TAG, "isExpiredCorpKeyDateOverToday: " + strStr);
                // A missing or empty saved date counts as still valid.
                if (TextUtils.isEmpty(strStr)) return true;

                String currentDate = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
                // Both strings are in yyyy-MM-dd form, so comparing them as text orders them as
                // dates. A saved date equal to today gives 0, which still counts as valid; only an
                // earlier date gives a negative result.
                int dateCompareResult = strStr.compareTo(currentDate);
                if(dateCompareResult < 0) expDateOverToday = false;
            } catch (Exception e){
                Log.e(TAG,"isExpiredCorpKeyDateOverToday E: " + e.getMessage());
            }
            return expDateOverToday;
        }
    }

}
