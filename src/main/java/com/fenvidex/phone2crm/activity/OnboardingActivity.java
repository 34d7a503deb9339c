/*
 * Runs the first-launch wizard as a chain of fragments in one container, or a single permission
 * step when the intent carries a code extra. onNextBtnClick, the click handler for the steps'
 * buttons, picks the next fragment from the clicked view's id: intro, CRM choice, paywall, privacy
 * consent, runtime permissions, overlay permission and an optional extra permission. Runtime
 * grants come back through onRequestPermissionsResult and settings screens through
 * onActivityResult, and both continue the chain from there. The isShowAllOnboard flag is set in
 * init and decides whether finishing only returns to MainActivity or also ends the first run. At
 * creation a subscription check is started, and its price details are saved to preferences.
 */
package com.fenvidex.phone2crm.activity;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.Spinner;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.android.billingclient.api.SkuDetails;
import com.fenvidex.phone2crm.CrmData;
import com.fenvidex.phone2crm.Phone2CrmApplication;
import com.fenvidex.phone2crm.R;
import com.fenvidex.phone2crm.billing.IBillingResult;
import com.fenvidex.phone2crm.billing.Subscriptions;
import com.fenvidex.phone2crm.fragments.AllowPopupFragment;
import com.fenvidex.phone2crm.fragments.PaywallFragment;
import com.fenvidex.phone2crm.fragments.PermissionsFragment;
import com.fenvidex.phone2crm.fragments.PrivacyPolicyFragment;
import com.fenvidex.phone2crm.fragments.SelectCrmFragment;
import com.fenvidex.phone2crm.fragments.UniquePermissionFragment;
import com.fenvidex.phone2crm.fragments.WizardFragment;
import com.fenvidex.phone2crm.services.Phone2CrmService;
import com.fenvidex.phone2crm.tools.Log;
import com.fenvidex.phone2crm.tools.Prefs;
import com.fenvidex.phone2crm.tools.Utils;
import com.fenvidex.phone2crm.util.Constants;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Observable;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

public class OnboardingActivity extends AppCompatActivity implements IBillingResult {

    private static final String TAG = "OnboardActivity";
    /**
     * Request code for the runtime permission dialog, matched in onRequestPermissionsResult.
     */
    private static final int ACTION_GET_PERMITION = 4470;
    /**
     * Values of the EXT_CODE extra that select a single step instead of the full wizard.
     */
    public static final String CODE_ONLY_OVER_WINDOW_PERM = "only_over_wind_perm";
    public static final String CODE_ONLY_ADD_PERM = "only_add_perm";

    /**
     * Request codes passed when a settings screen is opened, matched in onActivityResult.
     */
    private static final int ACTION_MANAGE_OVERLAY_PERMISSION_REQUEST_CODE = 4469;
    private static final int ACTION_MANAGE_ADDITION_PERMISSION_REQUEST_CODE = 4471;
    public static final String EXT_CODE = "code";
    /**
     * True for the full wizard and false when a known code asked for one step. It is read by
     * onBackPressed, the overlay-step branches and startMainActivityAndFinish.
     */
    private boolean isShowAllOnboard = true;


    /**
     * The layout must be set before init, because startFragment needs frame_container. The
     * activity passes itself as the IBillingResult listener, so billing results arrive in
     * onSubscriptionDetail and the two empty callbacks below.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_onboarding);
        setStatusBarColor();
        init();
        new Subscriptions(this, this)
                .checkSubscription();
    }

    @Override
    public void onBackPressed() {
        // In single-step mode, back leaves for MainActivity. In the full wizard, the default
        // handling pops the previous step, because every step after the first is added to the back stack.
        if (!isShowAllOnboard) {
            Log.d(TAG, "onBackPressed");
            startMainActivityAndFinish();
        } else
            super.onBackPressed();
    }

    private void setStatusBarColor() {
        // The status bar color needs API 21. The translucent flag is cleared and bar-background
        // drawing is enabled so that setStatusBarColor takes effect. On older devices the bar
        // keeps its default look.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(getResources().getColor(R.color.colorPrimary));
        }
    }

    /**
     * Chooses the first step from the EXT_CODE extra. Example: code "only_add_perm" shows only
     * UniquePermissionFragment with isShowAllOnboard false. No extras or an empty code shows
     * WizardFragment. An unknown code is logged, restores the flag to true and also falls back to
     * the wizard.
     */
    private void init() {
        Fragment srtartFragmant = null;
        String code = null;
        Bundle arguData = getIntent().getExtras();
        if (arguData != null)
            code = arguData.getString(EXT_CODE);
        if (TextUtils.isEmpty(code))
            srtartFragmant = new WizardFragment();
        else {
            isShowAllOnboard = false;
            // Logged for every non-empty code, unknown ones included, before the switch runs.
            Utils.fbAnalytics(this, "NotificationWarningClicked", null, null, null, 1);
            switch (code) {
                case CODE_ONLY_OVER_WINDOW_PERM:
                    srtartFragmant = new AllowPopupFragment();
                    break;
                case CODE_ONLY_ADD_PERM:
                    srtartFragmant = new UniquePermissionFragment();
                    break;
                default:
                    Log.e(TAG, "init UNKN CODE: " + code);
                    isShowAllOnboard = true;
                    srtartFragmant = new WizardFragment();
            }
        }

        startFragment(srtartFragmant);
    }

    /**
     * A null fragment is ignored. Each step replaces the previous one and is pushed on the back
     * stack, except the first one shown in the container.
     */
    private void startFragment(Fragment fragment) {
        if (fragment != null) {
            Log.hd(TAG, "startFragment");

            FragmentManager fm = getSupportFragmentManager();
            FragmentTransaction fragmentTransaction = fm.beginTransaction();
            fragmentTransaction.replace(R.id.frame_container, fragment);
            fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
            // The first fragment is not put on the back stack, so pressing back on the first step
            // leaves the activity instead of popping to an empty container.
            if (fm.findFragmentById(R.id.frame_container) != null)
                fragmentTransaction.addToBackStack(null);

            fragmentTransaction.commit();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.hd(TAG, "onResume");
    }


    /**
     * The placeholder "choosecrm" or a missing value counts as no choice. In that case a toast is
     * shown and the spinner, if the current step has one, is focused and opened so the user can
     * pick. The false result keeps the wizard on this step.
     */
    private boolean isSelectedCrm() {
        Prefs mPrefs = new Prefs(this);
        String typeCRM = mPrefs.getPrefsByKey("TypeCRM");
        if (TextUtils.equals(typeCRM, "choosecrm") || TextUtils.isEmpty(typeCRM)) {
            Toast.makeText(OnboardingActivity.this, getString(R.string.choose_you_crm), Toast.LENGTH_SHORT).show();
            Spinner spinner = findViewById(R.id.crm_spinner);
            if (spinner != null) {
                spinner.requestFocus();
                spinner.performClick();
            }
            return false;
        } else
            return true;
    }

    /**
     * A missing checkbox counts as consent, so the step is not blocked when the policy view is
     * absent.
     */
    private boolean isAllowPrivacy(CheckBox cb) {
        return (cb != null) ? cb.isChecked() : true;
    }

    /**
     * The progress view is shown and hidden within this one synchronous call. Ids that match no
     * case only toggle it.
     */
    public void onNextBtnClick(View view) {
        findViewById(R.id.pbChooseCrm).setVisibility(View.VISIBLE);
        switch (view.getId()) {
            case R.id.wizard_next_btn: {
                startFragment(new SelectCrmFragment());
            }
            break;
            case R.id.select_crm_next_btn: {
                if (isSelectedCrm())
                    startFragment(new PaywallFragment());
            }
            break;
            case R.id.paywall_skip_btn: {
                startFragment(new PrivacyPolicyFragment());
            }
            break;
            case R.id.policy_next_btn: {
                CheckBox cb_privacy = findViewById(R.id.policy_cb);
                if (isAllowPrivacy(cb_privacy)) {
                    startFragment(new PermissionsFragment());
                } else {
                    // Without consent, the callable makes the checkbox focusable and focused at
                    // once. After 200 ms the emitted false clears focus and focusability again, so
                    // the box only flashes into focus.
                    Observable.fromCallable(() -> {
                        focusableCheckBox(true, cb_privacy);
                        return false;
                    }).delay(200, TimeUnit.MILLISECONDS)
                            .subscribeOn(AndroidSchedulers.mainThread())
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribe(focus -> focusableCheckBox(focus, cb_privacy));
                }
            }
            break;
            case R.id.permissions_next_btn: {
                // If every required permission is already granted the step advances here.
                // Otherwise the system dialog is requested, and advancing happens in
                // onRequestPermissionsResult.
                if (isAllowedPermissions()) {
                    startFragment(new AllowPopupFragment());
                } else {
                    allowPermissions();
                }
            }
            break;
            case R.id.allow_popup_next_btn: {
                Log.d(TAG, "onNextBtnClick OVER WINDOW check: ");
                // On false the flow moves on here with the same branching that onActivityResult
                // uses after an overlay grant. On true this handler does nothing more.
                if (!Utils.isTryStartOverWindowsActivity(OnboardingActivity.this, ACTION_MANAGE_OVERLAY_PERMISSION_REQUEST_CODE)) {

                    if (!isShowAllOnboard) {
                        startMainActivityAndFinish();
                    } else {
                        if (Utils.isNeedAdditionPermition())
                            startFragment(new UniquePermissionFragment());
                        else
                            startMainActivityAndFinish();
                    }
                }
            }
            break;
            case R.id.allow_unique_permission_btn: {
                // The return value is ignored. The result comes back under the addition request
                // code, and onActivityResult then ends onboarding.
                Utils.getAdditionPermitionClass().isLaunchPermitionIntent(OnboardingActivity.this, ACTION_MANAGE_ADDITION_PERMISSION_REQUEST_CODE);
            }
            break;

        }

        findViewById(R.id.pbChooseCrm).setVisibility(View.GONE);
    }

    /**
     * Only the full wizard saves firstOpenApp as false and starts or updates the service, and the
     * service step runs only when CrmData reports a login. A single-step run just opens
     * MainActivity and closes.
     */
    private void startMainActivityAndFinish() {
        startActivity(new Intent(this, MainActivity.class));
        if (isShowAllOnboard) {
            if (CrmData.isLogged()) {
                Phone2CrmService.startServiceOrUpdate(this);
            }
            Prefs.getPrefsPtr().savePrefsByKey("firstOpenApp", false);
        }
        finish();
    }

    /**
     * For the overlay code, devices below API 23 count as granted, and a refusal keeps the user on
     * the current step. The addition code ends onboarding whatever resultCode says.
     */
    @Override
    protected void onActivityResult(int reqCode, int resultCode, Intent data) {
        Log.d(TAG, "onActivityResult reqCode: " + reqCode);
        super.onActivityResult(reqCode, resultCode, data);
        if (reqCode == ACTION_MANAGE_OVERLAY_PERMISSION_REQUEST_CODE) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                    && !Settings.canDrawOverlays(this)) {
                Log.d(TAG, "onActivityResult dont allow Over other");
            } else {
                if (!isShowAllOnboard) {
                    startMainActivityAndFinish();
                } else {
                    if (Utils.isNeedAdditionPermition())
                        startFragment(new UniquePermissionFragment());
                    else
                        startMainActivityAndFinish();
                }

            }
        } else if (reqCode == ACTION_MANAGE_ADDITION_PERMISSION_REQUEST_CODE) {
            startMainActivityAndFinish();
        }
    }

    /**
     * Walks the results with index i kept parallel to prm. The first denial shows a toast naming
     * that permission and returns without advancing, so the user can press next again. Example:
     * {GRANTED, DENIED} for {READ_CALL_LOG, X} may restart the service for the first entry, then
     * toasts about X and stops.
     */
    @Override
    public void onRequestPermissionsResult(int reqCode, String[] prm, int[] res) {
        Log.d(TAG, "onRequestPermissionsResult reqCode: " + reqCode);
        if (reqCode == ACTION_GET_PERMITION) {
            int i = 0;
            for (int r : res) {
                if (r != PackageManager.PERMISSION_GRANTED) {
                    String message = String.format(getString(R.string.permissionDenied), prm[i]);
                    Log.d(TAG, "onRequestPermissionsResult " + message);
                    Toast.makeText(OnboardingActivity.this, message, Toast.LENGTH_LONG).show();
                    return;
                } else if (Manifest.permission.READ_CALL_LOG.equals(prm[i])) {
                    // Once call-log reading is granted, a running service whose call observer is
                    // not live is stopped and restarted. When there is no instance, nothing is
                    // done.
                    Phone2CrmService srv = Phone2CrmService.getInstance();
                    if (srv != null && !srv.isCallObserverLive()) {
                        Phone2CrmService.stopAndRestart(Phone2CrmApplication.getAppContext());
                        Log.he(TAG, "onRequestPermRest stop & req service");
                    }
                    Log.he(TAG, "onRequestPermissionsResult ACTION_GET_PERMITION");
                }
                ++i;
            }
            // Reached only when no result was denied. An empty result array also gets here.
            Fragment fragment = new AllowPopupFragment();
            // On API 23 exactly, the step switch is posted to the main looper and preceded by a
            // 200 ms sleep on that thread, instead of committing straight from the callback.
            if (Build.VERSION.SDK_INT == 23) {
                new Handler().post(new Runnable() {
                    @Override
                    public void run() {
                        Log.hd(TAG, "onReqPermissionsResult delay!");
                        try {
                            Thread.sleep(200);
                        } catch (Exception e) {
                            Log.he(TAG, "delay E: " + e.getMessage());
                        }

                        startFragment(fragment);
                    }
                });
            } else
                startFragment(fragment);

        } else
            super.onRequestPermissionsResult(reqCode, prm, res);
    }

    /**
     * Requests only the entries of PERMISSIONS_REQUIRED not yet granted. Below API 23, or when
     * nothing is missing, no dialog appears and no callback follows.
     */
    private void allowPermissions() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

            ArrayList<String> permissionDenied = new ArrayList<String>();

            for (String permID : Constants.PERMISSIONS_REQUIRED) {
                if (ActivityCompat.checkSelfPermission(this, permID)
                        != PackageManager.PERMISSION_GRANTED) {
                    permissionDenied.add(permID);
                    Log.d(TAG, "allowPermissions add prm: " + permID);
                }
            }

            if (!permissionDenied.isEmpty()) {
                String[] dst = new String[permissionDenied.size()];
                permissionDenied.toArray(dst);
                ActivityCompat.requestPermissions(this,
                        dst,
                        ACTION_GET_PERMITION);
                Log.he(TAG, "allowPermissions requestPermis start");
            }
        }
    }

    /**
     * Below API 23 this is always true. Otherwise it returns false at the first required
     * permission that is not granted.
     */
    private boolean isAllowedPermissions() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            for (String permID : Constants.PERMISSIONS_REQUIRED) {
                if (ActivityCompat.checkSelfPermission(this, permID)
                        != PackageManager.PERMISSION_GRANTED) {
                    Log.d(TAG, "isAllowedPermissions add prm: " + permID);
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Passing true makes the box focusable and focused. Passing false reverses both.
     */
    private void focusableCheckBox(boolean is, CheckBox cb) {
        cb.setFocusableInTouchMode(is);
        if (is)
            cb.requestFocus();
        else
            cb.clearFocus();
    }

    /**
     * Stores a JSON object that maps each SKU id to its formatted price under "sku_prc5", e.g.
     * {"monthly":"$4.99"}. A null list stores nothing, a repeated id keeps the last price, and any
     * exception is only logged.
     */
    @Override
    public void onSubscriptionDetail(List<SkuDetails> skuDetailsList) {
        try {
            Log.hd(TAG, "onSubscriptionDetail: " + skuDetailsList);
            if (skuDetailsList != null) {
                JSONObject o = new JSONObject();
                for (SkuDetails details : skuDetailsList) {
                    o.put(details.getSku(), details.getPrice());
                }
                Log.he(TAG, String.format("sku All %s", o.toString()));
                Prefs.getPrefsPtr().savePrefsByKey("sku_prc5", o.toString());
            }
        } catch (Exception e) {
            Log.e(TAG, String.format("onSubscriptionDetail E: %s", e.getMessage()));
        }
    }

    /**
     * Corporate and purchase results are not used by onboarding. Only the subscription details are
     * kept.
     */
    @Override
    public void onCorporateResult(String type, String result) {

    }

    @Override
    public void onSubscriptionResult(String result) {

    }
}
