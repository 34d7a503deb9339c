/*
 * Runs the call and SMS history pages inside MainActivity under Robolectric and reads what their
 * expandable lists show. The pages are fed rows through PhoneLogProvider and through the app's own
 * calls table. Before each test, the call page's static fields are reset and the app is marked as
 * already opened, so start() lands on a main screen whose page loads from scratch. The helpers
 * turn a pager tab into its fragment, a list into "group:children" strings, and a child row into a
 * click or its sync icon's text. Every action is followed by an idle so posted loads and dialogs
 * finish before the asserts.
 */
package com.fenvidex.phone2crm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.provider.CallLog;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.fenvidex.phone2crm.activity.CreateCallLogActivity;
import com.fenvidex.phone2crm.activity.MainActivity;
import com.fenvidex.phone2crm.cache.CallListHistory;
import com.fenvidex.phone2crm.database.DBManager;
import com.fenvidex.phone2crm.fragments.CallHistoryBaseFragment;
import com.fenvidex.phone2crm.fragments.CallHistoryFragment;
import com.fenvidex.phone2crm.fragments.ConfigurationFragment;
import com.fenvidex.phone2crm.fragments.SmsHistoryFragment;
import com.fenvidex.phone2crm.services.LineService;
import com.fenvidex.phone2crm.tools.CallDetails;
import com.fenvidex.phone2crm.tools.Prefs;
import com.google.android.material.navigation.NavigationView;
import com.google.android.material.tabs.TabLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/** Call history and SMS history, from the app's start through the main screen. */
@RunWith(RobolectricTestRunner.class)
public class HistoryTest {
    /**
     * Milliseconds in a day. Calls placed one day back fall in the yesterday group, and calls five
     * days back fall in a group titled with their dd/MM/yyyy date.
     */
    private static final long DAY = 24L * 3600 * 1000;

    @Before
    public void freshProcess() throws Exception {
        // the page's statics live as long as the process; each test is a new one
        for (String name : new String[]{"loadedList", "staticOrderVal", "instance"}) {
            java.lang.reflect.Field f = CallHistoryFragment.class.getDeclaredField(name);
            f.setAccessible(true);
            // Each field gets its type's blank value: 0L for long, 0 for int, null otherwise. The
            // (Object) casts keep the nested conditional typed as Object; without them it would be
            // promoted to long and the null branch unboxed, throwing.
            f.set(null, f.getType() == long.class ? (Object) 0L : f.getType() == int.class ? (Object) 0 : null);
        }
        // install runs before any addCall or addSms. firstOpenApp false lets start() open the main
        // screen rather than the first-run flow.
        PhoneLogProvider.install();
        Prefs.getPrefsPtr().savePrefsByKey("firstOpenApp", false);
    }

    private static void grant(String... permissions) {
        // Granted through the shadow application, so the page's permission checks pass from then
        // on. A test that skips this sees the page without call log access.
        shadowOf((Application) RuntimeEnvironment.getApplication()).grantPermissions(permissions);
    }

    private static MainActivity start() throws Exception {
        // StartTest.startApp supplies the launch intent, and setup() takes the activity through
        // create, start and resume, so its first page is attached.
        return Robolectric.buildActivity(MainActivity.class, StartTest.startApp()).setup().get();
    }

    /** The tab page showing the pager's current item. */
    private static CallHistoryBaseFragment tab(Fragment page, int position) {
        ViewPager pager = page.getView().findViewById(R.id.pager);
        // Switching without smooth scrolling makes the pager create the page at once, and the idle
        // lets its load finish.
        pager.setCurrentItem(position, false);
        SettingsTest.idle();
        // instantiateItem hands back the fragment the adapter already holds for that position, so
        // the asserts read the page the pager shows.
        return (CallHistoryBaseFragment) ((androidx.fragment.app.FragmentStatePagerAdapter) pager.getAdapter())
                .instantiateItem(pager, position);
    }

    private static List<String> groups(CallHistoryBaseFragment tab) {
        ExpandableListView list = tab.getView().findViewById(R.id.listViewExp);
        List<String> names = new ArrayList<>();
        // No adapter means the page never loaded a list, as happens without the call log
        // permission; that reads as no groups.
        if (list.getExpandableListAdapter() == null)
            return names;
        // Each group reads as its name and child count; for example, two calls today give the
        // today label followed by ":2".
        for (int g = 0; g < list.getExpandableListAdapter().getGroupCount(); g++)
            names.add(((CallListHistory) list.getExpandableListAdapter().getGroup(g)).getGroupName()
                    + ":" + list.getExpandableListAdapter().getChildrenCount(g));
        return names;
    }

    private static void clickChild(CallHistoryBaseFragment tab, int group, int child) {
        ExpandableListView list = tab.getView().findViewById(R.id.listViewExp);
        // The list clicks by flat position, so the group and child are packed first and then
        // mapped through the groups currently expanded.
        int flat = list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(group, child));
        list.performItemClick(null, flat, child);
        SettingsTest.idle();
    }

    private static String syncState(CallHistoryBaseFragment tab, int group, int child) {
        ExpandableListView list = tab.getView().findViewById(R.id.listViewExp);
        // A fresh row is built for the child with no view to recycle, so its icon reflects the
        // adapter's current data.
        View row = list.getExpandableListAdapter().getChildView(group, child, false, null, list);
        // The state is read from the icon's content description, which the asserts compare with
        // the state strings.
        return row.findViewById(R.id.syncStateImageView).getContentDescription().toString();
    }

    @Test
    public void callHistoryShowsFourTabsByDayOpensNewCallsAndShowsStatusOfProcessedOnes() throws Exception {
        grant(Manifest.permission.READ_CALL_LOG);
        long now = System.currentTimeMillis();
        // There are four calls: one incoming five days back, a missed call one day back, and two
        // today, the newer one outgoing. chooseCrm picks a CRM so that a tap opens the log screen
        // instead of the settings.
        PhoneLogProvider.addCall(1, "15555550101", now - 5 * DAY, 30, CallLog.Calls.INCOMING_TYPE);
        PhoneLogProvider.addCall(2, "15555550102", now - DAY, 0, CallLog.Calls.MISSED_TYPE);
        PhoneLogProvider.addCall(3, "15555550103", now - 60_000, 61, CallLog.Calls.INCOMING_TYPE);
        PhoneLogProvider.addCall(4, "15555550104", now, 75, CallLog.Calls.OUTGOING_TYPE);
        SettingsTest.chooseCrm("vtiger", true);

        MainActivity main = start();
        Fragment page = SettingsTest.page(main);
        assertTrue("the call history is the first page", page instanceof CallHistoryFragment);
        assertEquals(4, ((TabLayout) page.getView().findViewById(R.id.tabs)).getTabCount());
        String older = new SimpleDateFormat("dd/MM/yyyy", Locale.US).format(now - 5 * DAY);
        String today = main.getString(R.string.today), yesterday = main.getString(R.string.yesterday);
        CallHistoryBaseFragment all = tab(page, 0);
        // Tab 0 holds every call, newest day first: two today, one yesterday and one dated five
        // days back.
        assertEquals(List.of(today + ":2", yesterday + ":1", older + ":1"), groups(all));
        // The other tabs split by direction: tab 1 has only the outgoing call, tab 2 the two
        // incoming calls, and tab 3 the missed one.
        assertEquals(List.of(today + ":1"), groups(tab(page, 1)));
        assertEquals(List.of(today + ":1", older + ":1"), groups(tab(page, 2)));
        assertEquals(List.of(yesterday + ":1"), groups(tab(page, 3)));

        // a new call opens the log-a-call screen with the call
        all = tab(page, 0);
        // Children run newest first, so row 0 of today is call 4, which has no calls row and shows
        // as not saved.
        assertEquals(main.getString(R.string.state_not_saved), syncState(all, 0, 0));
        clickChild(all, 0, 0);
        // The intent carries the call log entry as extras: its id 4 as callHistoryId, duration 75,
        // the exact date, the outgoing direction, and isMessage false.
        Intent log = shadowOf(main).getNextStartedActivity();
        assertEquals(CreateCallLogActivity.class.getName(), log.getComponent().getClassName());
        assertEquals("15555550104", log.getStringExtra("phone"));
        assertEquals(4, log.getLongExtra("callHistoryId", 0));
        assertEquals(75, log.getLongExtra("duration", 0));
        assertEquals(now, log.getLongExtra("date", 0));
        assertEquals(CallLog.Calls.OUTGOING_TYPE, log.getIntExtra("directionType", 0));
        assertFalse(log.getBooleanExtra("isMessage", true));

        // a call the sender is handling: pull to refresh shows its state, a tap its events
        DBManager.getInstance().openDatabase().execSQL(
                "insert into calls (phone_id, number, storageType, status) values (3, '15555550103', 'call', 10)");
        DBManager.getInstance().closeDatabase();
        // Two events for call 3, one successful and one failed; the status dialog later lists
        // both.
        CallDetails.event(3, "cr_contact", 1, "", "");
        CallDetails.event(3, "cr_call", -1, "", "");
        // onRefresh rereads the calls table, so row 1 of today, call 3, now shows the
        // in-processing state.
        all.onRefresh();
        assertEquals(main.getString(R.string.in_processing), syncState(all, 0, 1));
        clickChild(all, 0, 1);
        // Because call 3 has a calls row, its tap shows the events dialog instead of starting an
        // activity.
        assertNull("a processed call does not open the log screen", shadowOf(main).getNextStartedActivity());
        AlertDialog status = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView events = status.findViewById(R.id.lv_info);
        assertEquals(2, events.getAdapter().getCount());
        // Row 0 of the events dialog shows cr_contact, the first event recorded, by its display
        // string.
        View first = events.getAdapter().getView(0, null, events);
        assertEquals(main.getString(R.string.event_cr_contact),
                ((android.widget.TextView) first.findViewById(R.id.tvEvent)).getText().toString());

        // the sender's refresh after its pass (LineService.afterRun) reloads the open page, the new call included
        PhoneLogProvider.addCall(5, "15555550105", now - 30_000, 20, CallLog.Calls.INCOMING_TYPE);
        Thread.sleep(3100); // the page reloads the call log at most every 3 s
        main.sendBroadcast(new Intent(LineService.ACTION_NEED_REFRESH));
        SettingsTest.idle();
        // Call 5, thirty seconds old, joins today's group, which grows from two calls to three.
        assertEquals(List.of(today + ":3", yesterday + ":1", older + ":1"), groups(tab(page, 0)));
    }

    @Test
    public void tappingTheLastDayLoadsMoreCalls() throws Exception {
        grant(Manifest.permission.READ_CALL_LOG);
        long now = System.currentTimeMillis();
        // Sixty incoming calls one minute apart within the last hour, numbered 15555551001 to
        // 15555551060, so they all fall in today's group.
        for (int i = 1; i <= 60; i++)
            PhoneLogProvider.addCall(i, "1555555" + (1000 + i), now - (60 - i) * 60_000L, 10, CallLog.Calls.INCOMING_TYPE);
        SettingsTest.chooseCrm("vtiger", true);
        MainActivity main = start();
        CallHistoryBaseFragment all = tab(SettingsTest.page(main), 0);
        ExpandableListView list = all.getView().findViewById(R.id.listViewExp);
        // The first load stops at 50 of the 60 calls.
        assertEquals(50, list.getExpandableListAdapter().getChildrenCount(0));
        int lastGroup = list.getExpandableListAdapter().getGroupCount() - 1;
        // Tapping the header of the last group asks for the next batch; after the idle, today's
        // group holds all 60.
        list.performItemClick(null, list.getFlatListPosition(ExpandableListView.getPackedPositionForGroup(lastGroup)), lastGroup);
        SettingsTest.idle();
        list = all.getView().findViewById(R.id.listViewExp);
        assertEquals(60, list.getExpandableListAdapter().getChildrenCount(0));
    }

    @Test
    public void withoutACrmATapOpensSettingsAndWithoutPermissionThePageSaysItIsEmpty() throws Exception {
        // With no CRM and no READ_CALL_LOG, the list has no adapter and the empty view shows.
        MainActivity main = start();
        CallHistoryBaseFragment all = tab(SettingsTest.page(main), 0);
        assertTrue(groups(all).isEmpty());
        assertEquals(View.VISIBLE, all.getView().findViewById(R.id.list_empty_testt).getVisibility());

        grant(Manifest.permission.READ_CALL_LOG);
        // Granting the permission and adding a call change nothing until the page reloads. Going
        // to settings and back, after the wait, rebuilds the page with the call.
        PhoneLogProvider.addCall(1, "15555550101", System.currentTimeMillis(), 30, CallLog.Calls.INCOMING_TYPE);
        ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_settings, 0);
        Thread.sleep(3100); // the page reloads the call log at most every 3 s
        ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_call_logs, 0);
        all = tab(SettingsTest.page(main), 0);
        clickChild(all, 0, 0);
        // With no CRM chosen, tapping the call shows the choose_crm toast and switches the main
        // screen to the configuration page.
        assertEquals(main.getString(R.string.choose_crm), ShadowToast.getTextOfLatestToast());
        assertTrue(SettingsTest.page(main) instanceof ConfigurationFragment);
    }

    @Test
    public void smsHistoryShowsThreeTabsAndAMessageOpensTheLogScreenWithItsBody() throws Exception {
        grant(Manifest.permission.READ_SMS);
        long now = System.currentTimeMillis();
        // Three messages: one of type 1 from a number a minute ago, one of type 2 now, and one of
        // type 1 from a sender written in letters. logSMS must be on for the drawer to offer the
        // SMS page.
        PhoneLogProvider.addSms(1, "+15555550101", "Call me back", now - 60_000, 1);
        PhoneLogProvider.addSms(2, "+15555550102", "On my way", now, 2);
        PhoneLogProvider.addSms(3, "Bank", "Your code", now, 1);
        SettingsTest.chooseCrm("vtiger", true);
        Prefs.getPrefsPtr().savePrefsByKey("logSMS", true);

        MainActivity main = start();
        NavigationView nav = main.findViewById(R.id.nav_view);
        assertTrue(nav.getMenu().findItem(R.id.nav_sms_logs).isVisible());
        nav.getMenu().performIdentifierAction(R.id.nav_sms_logs, 0);
        Fragment page = SettingsTest.page(main);
        assertTrue(page instanceof SmsHistoryFragment);
        assertEquals(3, ((TabLayout) page.getView().findViewById(R.id.tabs)).getTabCount());
        // The group label is compared with the literal English word rather than the string
        // resource.
        String today = "Today";
        assertEquals("a sender that is a name is left out", List.of(today + ":2"), groups(tab(page, 0)));
        // Tab 1 holds the type 2 message, and tab 2 holds the remaining type 1 message from a
        // number.
        assertEquals(List.of(today + ":1"), groups(tab(page, 1)));
        CallHistoryBaseFragment in = tab(page, 2);
        assertEquals(List.of(today + ":1"), groups(in));

        clickChild(in, 0, 0);
        // A message opens the same log screen as a call, with isMessage set and its body under the
        // extra messsageBody.
        Intent log = shadowOf(main).getNextStartedActivity();
        assertEquals(CreateCallLogActivity.class.getName(), log.getComponent().getClassName());
        assertTrue(log.getBooleanExtra("isMessage", false));
        assertEquals("Call me back", log.getStringExtra("messsageBody"));
        assertEquals("+15555550101", log.getStringExtra("phone"));
    }
}
