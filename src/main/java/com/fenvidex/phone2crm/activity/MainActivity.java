/*
 * Hosts the app's pages in one activity. Each drawer item becomes a fragment that replaces
 * whatever fills R.id.content_frame, and the toolbar menu opens the about and help screens as
 * separate activities. onCreate wires the drawer toggle and makes this class the item listener,
 * then selects the call history through the same listener path a tap would take. A static flag,
 * set in onCreate and cleared in onDestroy, lets other code ask whether this screen exists.
 */
package com.fenvidex.phone2crm.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;

import com.fenvidex.phone2crm.R;
import com.fenvidex.phone2crm.fragments.CallHistoryFragment;
import com.fenvidex.phone2crm.fragments.ConfigurationFragment;
import com.fenvidex.phone2crm.fragments.FaqFragment;
import com.fenvidex.phone2crm.fragments.PermissionsFragment;
import com.fenvidex.phone2crm.fragments.PrivacyPolicyFragment;
import com.fenvidex.phone2crm.fragments.RulesFragment;
import com.fenvidex.phone2crm.fragments.SmsHistoryFragment;
import com.fenvidex.phone2crm.fragments.SupportFragment;
import com.fenvidex.phone2crm.tools.Prefs;
import com.google.android.material.navigation.NavigationView;

/**
 * The main screen: a navigation drawer whose pages open in R.id.content_frame.
 */
public class MainActivity extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener {
    /**
     * Shared by all instances and read through isMainActivityLaunched; it is true from onCreate
     * until onDestroy.
     */
    private static boolean launched;

    public static boolean isMainActivityLaunched() {
        return launched;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        // The toggle draws the toolbar's drawer icon and opens or closes the drawer on tap;
        // syncState then sets the icon to match whether the drawer is open now.
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(this, drawer, toolbar,
                R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.addDrawerListener(toggle);
        toggle.syncState();
        NavigationView navigationView = findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);
        // the SMS page is offered only while SMS logging is on
        navigationView.getMenu().findItem(R.id.nav_sms_logs)
                .setVisible(Prefs.getPrefsPtr().getPrefsBoolByKey("logSMS", false));
        // On recreation (savedInstanceState not null) the fragment manager puts back the page that
        // was shown, so the first page is selected only on a fresh start; selecting it again would
        // replace the restored page.
        launched = true;
        // the call history is the first page
        if (savedInstanceState == null)
            navigationView.getMenu().performIdentifierAction(R.id.nav_call_logs, 0);
    }

    @Override
    protected void onDestroy() {
        launched = false;
        super.onDestroy();
    }

    @Override
    public boolean onNavigationItemSelected(@NonNull MenuItem item) {
        // Stays null for an id not listed below; then nothing is replaced and false is returned,
        // so the navigation view does not mark that item as checked.
        Fragment page = null;
        if (item.getItemId() == R.id.nav_rules) page = new RulesFragment();
        if (item.getItemId() == R.id.nav_support) page = new SupportFragment();
        // The permissions and privacy pages get their flag from openedFromMain; the other pages
        // are created bare or through their newInstance.
        if (item.getItemId() == R.id.nav_permissions) page = openedFromMain(new PermissionsFragment());
        if (item.getItemId() == R.id.nav_privacy) page = openedFromMain(new PrivacyPolicyFragment());
        if (item.getItemId() == R.id.nav_faq) page = new FaqFragment();
        if (item.getItemId() == R.id.nav_call_logs) page = CallHistoryFragment.newInstance();
        if (item.getItemId() == R.id.nav_sms_logs) page = SmsHistoryFragment.newInstance();
        if (item.getItemId() == R.id.nav_settings) page = new ConfigurationFragment();
        if (page != null) {
            // replace drops the page shown before, and no back-stack entry is added, so Back
            // leaves the activity instead of going to the previous page.
            getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, page).commit();
            setTitle(item.getTitle());
        }
        ((DrawerLayout) findViewById(R.id.drawer_layout)).closeDrawer(GravityCompat.START);
        return page != null;
    }

    @Override
    public void onBackPressed() {
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        // Back first closes an open drawer; only with the drawer closed does it reach the default
        // handling, which finishes the activity.
        if (drawer.isDrawerOpen(GravityCompat.START))
            drawer.closeDrawer(GravityCompat.START);
        else
            super.onBackPressed();
    }

    /** The onboarding pages shown as drawer pages: their "ok" variant, which goes back. */
    private static Fragment openedFromMain(Fragment page) {
        Bundle args = new Bundle();
        // The pages read this key from their arguments; setArguments has to run before the
        // fragment is added, so it is set here at creation.
        args.putBoolean("open_from_main_activity_bundle_key", true);
        page.setArguments(args);
        return page;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The inflated menu holds action_about and action_help, which onOptionsItemSelected
        // handles; returning true shows the menu.
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_about) {
            startActivity(new Intent(this, AboutActivity.class));
            return true;
        }
        if (item.getItemId() == R.id.action_help) {
            startActivity(new Intent(this, WizardActivity.class));
            return true;
        }
        // Any other item goes to the default handling.
        return super.onOptionsItemSelected(item);
    }
}
