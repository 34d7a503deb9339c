/*
 * Hosts the subscription screens and sends every button of its fragments through
 * onBillingBtnClick. The buttons lead to the store purchase, the corporate key check, the trial
 * key request, or sharing or deactivating a key. On every creation the activity asks Subscriptions
 * for the current state, and the answers return through the IBillingResult callbacks, which store
 * prices and re-show the corporate page after a key check. showFragment is the only path that
 * changes the page, and it also refills the e-mail field from the stored value. Network steps
 * first check the connection and show a warning dialog when offline.
 */
package com.fenvidex.phone2crm.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.android.billingclient.api.SkuDetails;
import com.fenvidex.phone2crm.R;
import com.fenvidex.phone2crm.billing.Corporate;
import com.fenvidex.phone2crm.billing.IBillingResult;
import com.fenvidex.phone2crm.billing.Subscriptions;
import com.fenvidex.phone2crm.fragments.BillingFirstFragment;
import com.fenvidex.phone2crm.fragments.BillingSecondFragment;
import com.fenvidex.phone2crm.tools.CorporateSets;
import com.fenvidex.phone2crm.tools.Log;
import com.fenvidex.phone2crm.tools.PaymentStatus;
import com.fenvidex.phone2crm.tools.Prefs;
import com.fenvidex.phone2crm.tools.Utils;

import org.json.JSONObject;

import java.util.List;

/**
 * Subscriptions: the personal plans (BillingFirstFragment) and the corporate key (BillingSecondFragment, shown at
 * once with the extra "is_open_corporate_fragment"). The fragments' buttons call onBillingBtnClick.
 */
public class BillingActivity extends AppCompatActivity implements IBillingResult {
    private static final String TAG = "BillingActivity";
    /**
     * Preference key for the last valid e-mail: getEmail writes it and showFragment reads it back
     * into the form.
     */
    private static final String PREFS_USER_EMAIL = "prefsuseremail";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_billing);
        setTitle(R.string.billing_title);
        // Only on a fresh start: after a recreation the fragment manager restores the page itself,
        // and adding another would stack a second one.
        if (savedInstanceState == null) {
            boolean corporate = getIntent().getBooleanExtra("is_open_corporate_fragment", false);
            showFragment(corporate ? new BillingSecondFragment() : new BillingFirstFragment(), false);
        }
        // The answer brings the plans' prices (onSubscriptionDetail) and the active subscription.
        new Subscriptions(this, this).checkSubscription();
    }

    private void showFragment(Fragment fragment, boolean addToBackStack) {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction()
                .replace(R.id.billing_container, fragment);
        if (addToBackStack)
            transaction.addToBackStack(null);
        transaction.commit();
        // Runs the commit at once, so the new fragment's views, such as etEmail, exist for the
        // lookup below; otherwise findViewById would search the old page.
        getSupportFragmentManager().executePendingTransactions();
        EditText email = findViewById(R.id.etEmail);
        if (email != null)
            email.setText(Prefs.getStringPrefsByKey(this, PREFS_USER_EMAIL));
    }

    public void onBillingBtnClick(View view) {
        // Ids not listed here are ignored.
        switch (view.getId()) {
            case R.id.subscribe_button:
                buySubscription();
                break;
            case R.id.btn_corporate_key:
                // Added to the back stack, so Back returns to the plans.
                showFragment(new BillingSecondFragment(), true);
                break;
            case R.id.btn_activate:
                activateCorporateKey();
                break;
            case R.id.btn_share:
                // Shares the stored corporate key as plain text through the system chooser.
                startActivity(Intent.createChooser(new Intent(Intent.ACTION_SEND).setType("text/plain")
                        .putExtra(Intent.EXTRA_TEXT, PaymentStatus.getCorporateKey()), getString(R.string.share)));
                break;
            case R.id.btn_deactivate:
                // Clears the key, marks that a subscription is needed again and drops the
                // corporate settings; the page is then re-shown without a back-stack entry so it
                // reflects the cleared key.
                PaymentStatus.setCorporateKey(null);
                PaymentStatus.setNeedBuySubscriptStatus(true);
                CorporateSets.clearSetting();
                Toast.makeText(this, R.string.corp_key_deactivated, Toast.LENGTH_SHORT).show();
                showFragment(new BillingSecondFragment(), false);
                break;
            case R.id.btnBuyCorpKey:
                showBuyCorporateDlg();
                break;
            case R.id.btn_trial_key:
                showTrialKeyDlg();
                break;
            default:
                break;
        }
    }

    /**
     * Returns whether the device is online, showing a no-internet dialog when it is not; every
     * caller stops on false.
     */
    private boolean isOnline() {
        if (Utils.isOnline(this))
            return true;
        Utils.showInforamtionAlterDialog(this, R.string.warning, R.string.no_internet);
        return false;
    }

    /** Starts the store's purchase flow for the checked plan; its tag is the SKU. */
    private void buySubscription() {
        RadioGroup plans = findViewById(R.id.rg_billing_plans);
        // With no plan checked the id is -1 and findViewById returns null, so the method stops
        // before the online check and no dialog appears.
        RadioButton plan = findViewById(plans.getCheckedRadioButtonId());
        if (plan == null || !isOnline())
            return;
        String sku = plan.getTag().toString();
        new Subscriptions(this, this).buySubscription(sku);
        // The analytics event is logged when the flow starts, whatever its outcome.
        Utils.fbAnalytics(this, "Billing_Subscript_Clicked", "", "", sku, 1);
    }

    /** The user's e-mail from the corporate page, or null after showing what is wrong with it. */
    private String getEmail() {
        String email = ((EditText) findViewById(R.id.etEmail)).getText().toString().trim();
        // The trimmed text must match Android's e-mail pattern, which an empty field also fails.
        if (!Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
            Toast.makeText(this, R.string.enter_valid_email, Toast.LENGTH_SHORT).show();
            return null;
        }
        // PaymentStatus re-checks the key once a day with this e-mail.
        Prefs.saveStringPrefsByKey(this, PREFS_USER_EMAIL, email);
        return email;
    }

    private void activateCorporateKey() {
        // The key is checked first, so an empty key never leads to the e-mail toast.
        String corpKey = ((EditText) findViewById(R.id.etCorpKey)).getText().toString().trim();
        if (TextUtils.isEmpty(corpKey)) {
            Toast.makeText(this, R.string.enter_corp_key, Toast.LENGTH_SHORT).show();
            return;
        }
        String email = getEmail();
        if (email == null || !isOnline())
            return;
        // The result arrives in onCorporateResult with type CHECK_CORP_KEY_ASYNC.
        new Corporate(this, this).checkCorporateKey(corpKey, email);
    }

    private void showTrialKeyDlg() {
        // The e-mail is read from the page before the dialog opens, so a bad e-mail or no
        // connection means the dialog never shows.
        final String email = getEmail();
        if (email == null || !isOnline())
            return;
        View content = getLayoutInflater().inflate(R.layout.dlg_trial_key, null);
        final AlertDialog dialog = new AlertDialog.Builder(this, R.style.Mystyle_Dialog).setView(content).create();
        content.findViewById(R.id.btn_cancel).setOnClickListener(v -> dialog.cancel());
        content.findViewById(R.id.btn_ok).setOnClickListener(v -> {
            String name = ((EditText) content.findViewById(R.id.edtName)).getText().toString().trim();
            String company = ((EditText) content.findViewById(R.id.edtCompany)).getText().toString().trim();
            String users = ((EditText) content.findViewById(R.id.edtCountUsers)).getText().toString().trim();
            String state = ((EditText) content.findViewById(R.id.edtState)).getText().toString().trim();
            // Name, company and user count are required, while state may be empty; when a required
            // field is missing the dialog stays open.
            if (TextUtils.isEmpty(name) || TextUtils.isEmpty(company) || TextUtils.isEmpty(users)) {
                Toast.makeText(this, R.string.fill_all_fields, Toast.LENGTH_SHORT).show();
                return;
            }
            // A negative number of days asks for the default trial length.
            new Corporate(this, this).generateTrialKey(email, -1, name, company, users, state);
            // The dialog closes as soon as the request is sent, and the answer comes later in
            // onCorporateResult.
            dialog.dismiss();
        });
        dialog.show();
    }

    /** The vendor's page for a corporate key, as the paywall's corporate tab opens it. */
    private void showBuyCorporateDlg() {
        View content = getLayoutInflater().inflate(R.layout.dlg_corporate_plan, null);
        final AlertDialog dialog = new AlertDialog.Builder(this, R.style.Mystyle_Dialog).setView(content).create();
        content.findViewById(R.id.btn_cancel).setOnClickListener(v -> dialog.cancel());
        content.findViewById(R.id.btn_ok).setOnClickListener(v -> {
            String users = ((EditText) content.findViewById(R.id.edtCountUsers)).getText().toString();
            if (TextUtils.isEmpty(users)) {
                Toast.makeText(this, R.string.pls_enter_user, Toast.LENGTH_SHORT).show();
                return;
            }
            // The one-year button gives a package of 12 and any other choice gives 1; the user
            // count is URL-encoded before it joins the query.
            int months = ((RadioGroup) content.findViewById(R.id.rgSubs)).getCheckedRadioButtonId() == R.id.rb_1y ? 12 : 1;
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(
                    "https://vendor.example/corporate/crm/buy.php?x-product=ct&x-plane-type=corporate&x-package="
                            + months + "&x-total-users=" + Uri.encode(users))));
            dialog.cancel();
        });
        dialog.show();
    }

    // ------------------------ IBillingResult ------------------------

    /** Keeps the plans' prices under "sku_prc5", where BillingFirstFragment reads them. */
    @Override
    public void onSubscriptionDetail(List<SkuDetails> skuDetailsList) {
        try {
            // Maps each SKU to its display price.
            JSONObject prices = new JSONObject();
            for (SkuDetails details : skuDetailsList)
                prices.put(details.getSku(), details.getPrice());
            // An empty answer leaves any prices stored earlier in place.
            if (prices.length() == 0)
                return;
            Prefs.getPrefsPtr().savePrefsByKey("sku_prc5", prices.toString());
            Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.billing_container);
            // Only a plan page that has a view is redrawn here.
            if (fragment instanceof BillingFirstFragment && fragment.getView() != null)
                ((BillingFirstFragment) fragment).refreshPrices();
        } catch (Exception e) {
            Log.e(TAG, "onSubscriptionDetail E: " + e.getMessage());
        }
    }

    /** "" is no subscription (none bought, or no store to ask). */
    @Override
    public void onSubscriptionResult(String result) {
        Log.d(TAG, "onSubscriptionResult: " + result);
        // Any non-empty result is taken as an active subscription; its content is only logged.
        if (!TextUtils.isEmpty(result))
            Toast.makeText(this, R.string.have_subscription_message, Toast.LENGTH_LONG).show();
    }

    /**
     * Key check: Corporate has shown its message and set the plan; the page is shown anew for the new state
     * (after a deactivation the result is the corporate prompt). Trial key: the server's answer.
     */
    @Override
    public void onCorporateResult(String type, String result) {
        Log.d(TAG, "onCorporateResult " + type + ": " + result);
        // The answer may arrive while the screen is closing, and then no UI is touched.
        if (isFinishing())
            return;
        if (Corporate.CHECK_CORP_KEY_ASYNC.equals(type)) {
            // Only the corporate prompt text is shown again here, as a toast.
            if (TextUtils.equals(result, getString(R.string.text_for_corp)))
                Toast.makeText(this, result, Toast.LENGTH_LONG).show();
            // The page is rebuilt only when the corporate page is showing, so a plans page is
            // never replaced.
            if (getSupportFragmentManager().findFragmentById(R.id.billing_container) instanceof BillingSecondFragment)
                showFragment(new BillingSecondFragment(), false);
        } else if (Corporate.GENERATE_DEMO_KEY_ASYNC.equals(type)) {
            boolean accepted = false;
            try {
                // A reply without a "success" field, or one that is not JSON, counts as refused.
                accepted = new JSONObject(result).optBoolean("success", false);
            } catch (Exception e) {
                Log.e(TAG, "onCorporateResult E: " + e.getMessage());
            }
            new AlertDialog.Builder(this, R.style.Mystyle_Dialog)
                    .setMessage(accepted ? R.string.trial_key_sent : R.string.trial_key_refused)
                    .setPositiveButton(android.R.string.ok, (dialog, which) -> dialog.dismiss())
                    .show();
        }
    }
}
