/*
 * Reads the device call log, resolves contact names and photos, and shows the calls in four tabs
 * of a ViewPager: all, outgoing, incoming and missed. onCreateView runs init, which builds four
 * fresh CallsList holders and has getCalls fill them. getCalls queries the newest rows with a row
 * limit, sorts each entry into a per-type list, and groups every list by day label through
 * getCallListHistory before setupViewPager hands the holders to child pages. A broadcast receiver
 * reruns init when a refresh is requested. Static fields (max, staticOrderVal, loadedList,
 * instance) are shared across instances and read by static getters.
 */
package com.fenvidex.phone2crm.fragments;

import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.CallLog;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.fenvidex.phone2crm.R;
import com.fenvidex.phone2crm.cache.CallListHistory;
import com.fenvidex.phone2crm.cache.CallsList;
import com.fenvidex.phone2crm.services.Phone2CrmService;
import com.fenvidex.phone2crm.structure.ContactInfo;
import com.fenvidex.phone2crm.structure.ContactListInfo;
import com.fenvidex.phone2crm.tools.ErrorLog;
import com.fenvidex.phone2crm.tools.Log;
import com.fenvidex.phone2crm.tools.Utils;
import com.fenvidex.phone2crm.util.Constants;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;

public class CallHistoryFragment extends BaseFragment {
    /**
     * Row limit used by the last getCalls query; a request of 0 stores the default of 50 here.
     */
    static int staticOrderVal = 0;
    private static final int TIME_DELAY = 3000;
    /**
     * Heuristic state for contact lookups, reset by init: after the first entry with a cached
     * call-log name, k counts later entries without one, and once k is above 0 the Contacts lookup
     * is skipped for the rest of the pass.
     */
    boolean cachNameEmpty = true, firstBool = true;
    int k;
    /**
     * Holds the most recently created fragment, set in onCreate and returned by getInstance.
     */
    private static CallHistoryFragment instance;

    private static final String LOG_TAG = "CallHistoryFragment";
    private View myView;

    private FragmentActivity myContext;
    private TabLayout tabs;
    private ViewPager pager;
    /**
     * Start time in milliseconds of the last init reload, shared by all instances.
     */
    private static long loadedList;
    private boolean isCreateView = true;
    /**
     * Photo URI cache keyed by phone number; init does not reset it, so it lasts as long as the
     * fragment, and numbers cached with an empty string are looked up again.
     */
    private Map<String, String> mapUri = new HashMap<>();

    public static CallHistoryFragment newInstance() {
        return new CallHistoryFragment();
    }

    /**
     * Action the refresh receiver listens for; sending a broadcast with it reruns init.
     */
    public static final String BROADCAST_ACTION_NEED_REFRESH = "com.magneticonemobileworks.ct.need.refresh";

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState
    ) {
        myView = inflater.inflate(R.layout.activity_call_history, container, false);

        tabs = myView.findViewById(R.id.tabs);
        pager = myView.findViewById(R.id.pager);
        // init reads myContext for the title, so it must be assigned before init runs, as must
        // tabs and pager.
        myContext = getActivity();
        init(myView);
        // Registered after init, so the first load never comes from the receiver; onDestroyView
        // unregisters it.
        registerRefreshAdapter();

        return myView;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        instance = this;
    }

    public static CallHistoryFragment getInstance() {
        return instance;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        isCreateView = false;
    }

    /**
     * Number-to-name cache rebuilt by each init; the value "no" means a Contacts lookup found no
     * name, so it is not repeated.
     */
    private HashMap<String, String> mapName;
    private CallsList callList, callListIn, callListOut, callListMiss;

    private void init(View rootView) {
        Log.hd(LOG_TAG, "init");
        // Skips the reload when the previous one started less than TIME_DELAY (3000 ms) ago.
        // loadedList is static, but the skip applies only once this instance has built its lists.
        // getCallsCount sets it back to 0 on failure so the next call can retry at once.
        if (callList != null && loadedList + TIME_DELAY > System.currentTimeMillis()) {
            Log.hd(LOG_TAG, "init break");
            return;
        }
        loadedList = System.currentTimeMillis();

        // rootView is not read; the receiver passes null, and the fields set in onCreateView are
        // used instead.
        getActivity().setTitle(myContext.getString(R.string.call_history));

        mapName = new HashMap<>();
        cachNameEmpty = true;
        firstBool = true;
        k = 0;

        callList = new CallsList(null);
        callListIn = new CallsList(null);
        callListOut = new CallsList(null);
        callListMiss = new CallsList(null);
        arrayOfUsers = null; // the new lists are empty: getCalls fills them even when all was handled

        // From Android M the call log needs a runtime permission; without it getCalls is not
        // called, arrayOfUsers stays null, and onResume tries again.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            bVerBuildOver22 = true;
            if (ContextCompat.checkSelfPermission(getActivity(),
                    android.Manifest.permission.READ_CALL_LOG) == PackageManager.PERMISSION_GRANTED) {
                getCalls(0);
            }
        } else {
            getCalls(0);
        }

        // Must come after getCalls so the argument bundles carry the filled lists and the current
        // max.
        setupViewPager(pager);
        tabs.setupWithViewPager(pager);
        setupTabIcons();
    }

    /**
     * Call log size found by the last getCalls, or the highest row _id when the count came back 0.
     */
    public static int getCallsTotal() {
        return max;
    }

    public static int getOrderCallsValue() {
        return staticOrderVal;
    }

    @Override
    public void onResume() {
        super.onResume();

        // A null list means no load has run yet, typically because the permission was missing
        // during init.
        if (arrayOfUsers == null) {
            Log.hd(LOG_TAG, String.format("onResume arrayOfUsers == null: %b", arrayOfUsers == null));
            getCalls(0);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.hd(LOG_TAG, "onDestroy");
    }

    @Override
    public void onStop() {
        Log.hd(LOG_TAG, "onStop");
        super.onStop();
    }

    /**
     * Order matches the pages added in setupViewPager: all, outgoing, incoming, missed.
     */
    private int[] tabIcons = {
            R.drawable.ic_call,
            R.drawable.ic_call_out,
            R.drawable.ic_call_in,
            R.drawable.ic_call_missed,
    };

    /**
     * Splits the screen width into four parts and pads the two middle tabs toward each other by
     * half a part; with a width of 1080, svWidth is 270 and each pad is 135. Icons are set outside
     * the try, so a padding failure still leaves the icons in place.
     */
    private void setupTabIcons() {
        try {
            Display display = getActivity().getWindowManager().getDefaultDisplay();
            int width = display.getWidth();  // deprecated
            int parts = 4;
            int svWidth = width / parts;

            View tab2 = tabs.getTabAt(1).view;
            tab2.setPadding(0, 0, svWidth / 2, 0);

            View tab3 = tabs.getTabAt(2).view;
            tab3.setPadding(svWidth / 2, 0, 0, 0);
        } catch (Exception e) {
            Log.e(LOG_TAG, "setupTabIcons: " + e.getMessage());
        }
        tabs.getTabAt(0).setIcon(tabIcons[0]);
        tabs.getTabAt(1).setIcon(tabIcons[1]);
        tabs.getTabAt(2).setIcon(tabIcons[2]);
        tabs.getTabAt(3).setIcon(tabIcons[3]);
    }

    public void setupViewPager(ViewPager viewPager) {
        // A new adapter on each call; POSITION_NONE in MyAdapter makes the pager rebuild its pages
        // rather than keep stale ones.
        MyAdapter adapter = new MyAdapter(getChildFragmentManager());

        // All calls
        Fragment fragment = new CallHistoryBaseFragment();
        Bundle args = new Bundle();
        // Every page gets its list holder, the call total under "maxclky", and its tab index 0 to
        // 3 under "taborder".
        args.putParcelable("list", callList);
        args.putInt("maxclky", max);
        args.putInt("taborder", 0);
        fragment.setArguments(args);
        adapter.addFragment(fragment);

        // Outgoing
        fragment = new CallHistoryBaseFragment();
        args = new Bundle();
        args.putParcelable("list", callListOut);
        args.putInt("maxclky", max);
        args.putInt("taborder", 1);
        fragment.setArguments(args);
        adapter.addFragment(fragment);

        // Incoming
        fragment = new CallHistoryBaseFragment();
        args = new Bundle();
        args.putParcelable("list", callListIn);
        args.putInt("maxclky", max);
        args.putInt("taborder", 2);
        fragment.setArguments(args);
        adapter.addFragment(fragment);

        // Missed
        fragment = new CallHistoryBaseFragment();
        args = new Bundle();
        args.putParcelable("list", callListMiss);
        args.putInt("maxclky", max);
        args.putInt("taborder", 3);
        fragment.setArguments(args);
        adapter.addFragment(fragment);

        viewPager.setAdapter(adapter);
        adapter.notifyDataSetChanged();
    }

    private BroadcastReceiver br = null;

    private void registerRefreshAdapter() {
        try {
            br = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    Log.he(LOG_TAG, "onReceive refresh");
                    // Reruns the whole load; the 3000 ms check in init can turn this into a no-op.
                    init(null);
                }
            };
            // Reload the call history when a refresh is requested
            IntentFilter intentFilter = new IntentFilter(BROADCAST_ACTION_NEED_REFRESH);
            getContext().registerReceiver(br, intentFilter);
        } catch (Exception e) {
            Log.e(LOG_TAG, "registerRefreshAdapter E: " + e.getMessage());
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        Log.hd(LOG_TAG, "onDestroyView");
        if (br != null) {
            getContext().unregisterReceiver(br);
        }
    }

    /**
     * Pager adapter over a fixed list of pages. getCount always returns 4, so exactly four
     * addFragment calls must come before the pager asks for items. A null page title leaves the
     * tabs showing icons only.
     */
    public static class MyAdapter extends FragmentStatePagerAdapter {

        private final List<Fragment> mFragmentList = new ArrayList<>();
        Fragment fragment;

        MyAdapter(FragmentManager manager) {
            super(manager);
        }

        @Override
        public Fragment getItem(int position) {
            return mFragmentList.get(position);
        }

        @Override
        public int getCount() {
            return 4;
        }

        private void addFragment(Fragment fragment) {
            mFragmentList.add(fragment);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return null;
        }

        @Override
        public int getItemPosition(Object object) {
            // POSITION_NONE tells the pager every page has changed, so notifyDataSetChanged
            // recreates them.
            return POSITION_NONE;
        }
    }

    /**
     * Queries the whole call log and takes the zero-based position of the last row, so 120 rows
     * give 119 and a single row gives 0. When rows exist and the service's call observer is not
     * live, the service is restarted on Android M and above. On any failure it returns 0, and a
     * "Permission Denial" message also clears the service's call observer.
     */
    private int getCallsCount() {
        Cursor cursor = null;
        int count = 0;
        try {

            cursor = getActivity().getContentResolver().query(CallLog.Calls.CONTENT_URI, null, null, null, null);
            if (cursor.moveToLast()) {
                count = cursor.getPosition();
            }
            cursor.close();

            Phone2CrmService service = Phone2CrmService.getInstance();
            if (count > 0 && service != null && !service.isCallObserverLive()) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    Log.he(LOG_TAG, "getCallsCount stop & req service");
                    Phone2CrmService.stopAndRestart(getActivity());
                }
            }
        } catch (Exception e) {
            String sError = e.getMessage();
            Log.e(LOG_TAG, "getCallsCount E: " + sError);
            if (!TextUtils.isEmpty(sError) && sError.contains("Permission Denial")) {
                if (Phone2CrmService.getInstance() != null) {
                    Phone2CrmService.getInstance().clearCallObserver();
                }
            }
            // Clears the throttle timestamp so the next init reloads without waiting 3000 ms.
            loadedList = 0;
        }
        Log.d(LOG_TAG, "getCallsCount: " + count);
        return count;
    }

    /**
     * Call total shared with the child pages through "maxclky" and with getCallsTotal.
     */
    private static int max;

    /**
     * orderValue is the number of newest rows to load, and 0 means 50. Before loading it resets
     * the four per-type lists, then queries, resolves names and photos, classifies each row, and
     * finally rebuilds the day groups of the four CallsList holders, which init must already have
     * created.
     */
    public void getCalls(int orderValue) {
        Log.hd(LOG_TAG, String.format("getCalls orderValue: %d staticOrderVal: %d", orderValue, staticOrderVal));

        int getCallsCount = getCallsCount();
        max = getCallsCount;
        // Skips the reload when the previous limit already covers the whole log and lists exist;
        // for example a count of 30 with a previous limit of 50 returns at once.
        if (getCallsCount > 0 && staticOrderVal >= getCallsCount) {
            Log.d(LOG_TAG, "getCalls all handled: " + max);
            if (arrayOfUsers != null)
                return;
        }

        // Each old list is emptied before it is replaced with a new one.
        if (arrayOfUsers != null)
            arrayOfUsers.clear();
        arrayOfUsers = new ArrayList<>();

        if (arrayOfUsersIn != null)
            arrayOfUsersIn.clear();
        arrayOfUsersIn = new ArrayList<>();

        if (arrayOfUsersOut != null)
            arrayOfUsersOut.clear();
        arrayOfUsersOut = new ArrayList<>();

        if (arrayOfUsersMiss != null)
            arrayOfUsersMiss.clear();
        arrayOfUsersMiss = new ArrayList<>();

        ContactInfo ci;
        ContactListInfo contactListInfo;

        String[] projection = {
                CallLog.Calls._ID, CallLog.Calls.NUMBER,
                CallLog.Calls.DATE, CallLog.Calls.DURATION,
                CallLog.Calls.TYPE, CallLog.Calls.CACHED_NAME,
                CallLog.Calls.CACHED_NUMBER_LABEL, CallLog.Calls.CACHED_NUMBER_TYPE
        };

        Cursor curList = null;
        ContentResolver resolver = getActivity().getContentResolver();

        Uri uri = CallLog.Calls.CONTENT_URI;

        staticOrderVal = orderValue;
        if (orderValue == 0) {
            staticOrderVal = 50;
        }

        // Returning here leaves the four lists empty but non-null, so onResume does not retry, and
        // the CallsList holders keep their previous histories.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ActivityCompat.checkSelfPermission(getActivity(), android.Manifest.permission.READ_CALL_LOG) != PackageManager.PERMISSION_GRANTED) {
                return;
            }
        }

        Log.hd(LOG_TAG, String.format("getCalls staticOrderVal2: %d", staticOrderVal));
        // Start time used only to log how long the query took.
        Calendar dtStart = Calendar.getInstance();
        long startValue = dtStart.getTimeInMillis();
        try {
            // id ends as the smallest _id seen in this pass, and id_ is the current row's _id.
            long id = 0, id_ = 0;
            boolean zFirstVal = true;
            // From Android Q the limit and the descending sort on _ID go in query-argument bundle
            // keys; older versions put them in the sort string, such as "_id desc limit 50".
            if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                Bundle queryArgs = new Bundle();
                queryArgs.putInt(ContentResolver.QUERY_ARG_LIMIT, staticOrderVal);
                queryArgs.putInt(ContentResolver.QUERY_ARG_SORT_DIRECTION,
                        ContentResolver.QUERY_SORT_DIRECTION_DESCENDING);
                queryArgs.putStringArray(ContentResolver.QUERY_ARG_SORT_COLUMNS,
                        new String[]{CallLog.Calls._ID});

                curList = resolver.query(uri, projection, queryArgs, null);
            } else {
                curList = resolver.query(uri, projection,
                        null, null, CallLog.Calls._ID + " desc limit " + staticOrderVal);
            }
            if (null != curList && curList.getCount() > 0) {
                Calendar dtEnd = Calendar.getInstance();
                long diff = dtEnd.getTimeInMillis() - startValue;
                Log.hd(LOG_TAG, String.format("getCalls cursor: %d, time: %d", curList.getCount(), diff));

                int i = 0;
                while (curList.moveToNext()) {
                    // Extra guard in case the provider returns more rows than the limit.
                    if (i >= staticOrderVal) {
                        break;
                    }
                    // tracks how far the current entry got, for the error log
                    int curStep = 0;
                    try {
                        // Raw column names are the values of the CallLog.Calls constants in the
                        // projection.
                        int calllogColID = curList.getInt(curList.getColumnIndex("_id"));
                        long CallDate = curList.getLong(curList.getColumnIndex("date"));
                        long CallDuration = curList.getLong(curList.getColumnIndex("duration"));
                        int CallType = curList.getInt(curList.getColumnIndex("type"));
                        String PhNumber = curList.getString(curList.getColumnIndex("number"));
                        String call_name = curList.getString(curList.getColumnIndex("name"));

                        // These two values are read and thrown away; a missing column would throw
                        // and skip the row through the catch below.
                        curList.getString(curList.getColumnIndex("numberlabel"));
                        curList.getInt(curList.getColumnIndex("numbertype"));

                        if (zFirstVal) {
                            id = calllogColID;
                            zFirstVal = false;
                        }
                        id_ = calllogColID;
                        if (id_ < id)
                            id = id_;

                        curStep = 1;
                        // When the count query failed or found one row, the highest _id seen
                        // stands in for max.
                        if (getCallsCount == 0 && calllogColID > max)
                            max = calllogColID;

                        ci = new ContactInfo();
                        // Built first with the call log's cached name, and rebuilt below with a
                        // Contacts name when the cached one is empty.
                        ci.Set(id_, -1,
                                PhNumber, call_name, "",
                                CallDate, CallDuration, CallType);
                        curStep = 2;
                        // Example: row 1 has a cached name, so cachNameEmpty and firstBool turn
                        // false with k at 0 and the lookup still runs; row 2 has no name, so k
                        // becomes 1 and every later lookup is skipped.
                        if (!TextUtils.isEmpty(call_name) && firstBool == true) {
                            cachNameEmpty = false;
                            firstBool = false;
                        }
                        if (firstBool == false && TextUtils.isEmpty(call_name)) {
                            k += 1;
                        }

                        curStep = 3;
                        // look the number up in Contacts unless the call log already has cached names
                        if (!(cachNameEmpty == false && k > 0)) {   // fast method
                            curStep = 5;
                            // Empty means either never looked up or a lookup that failed, so it is
                            // tried again; "no" means looked up with no match.
                            String cachedName = mapName.get(PhNumber);
                            if (TextUtils.isEmpty(cachedName)) {
                                curStep = 7;
                                cachedName = getContactNameFromNumber(PhNumber);
                                mapName.put(PhNumber, cachedName);
                            }
                            // Only fills in a name when the call log had none, and never uses the
                            // "no" marker.
                            if (TextUtils.isEmpty(call_name) && !TextUtils.isEmpty(cachedName)
                                    && !"no".equals(cachedName)) {
                                ci.Set(id_, -1,
                                        PhNumber, cachedName, "",
                                        CallDate, CallDuration, CallType);
                            }
                        }
                        boolean bGetPhoto = Constants.USE_PHOTO;
                        String photoUri = "";
                        curStep = 12;
                        if (bGetPhoto && !PhNumber.equals("0000000")) {
                            if (!TextUtils.isEmpty(mapUri.get(PhNumber))) {
                                photoUri = mapUri.get(PhNumber);
                            } else {
                                // execute().get() blocks until the background task ends, so each
                                // uncached number adds a full lookup to this loop. "/photo" is
                                // stripped so the stored value is the contact's own URI, for
                                // example .../contacts/42/photo becomes .../contacts/42.
                                Uri uriContactPhoto = new UpdateCallLogsListTask(
                                        getActivity(), PhNumber).execute().get();
                                if (uriContactPhoto != null) {
                                    photoUri = uriContactPhoto.toString();
                                    photoUri = photoUri.replace("/photo", "");
                                    if (PhNumber.equals("554")) {
                                        Log.d(LOG_TAG, "uri photo 554 " + uriContactPhoto);
                                    }
                                }
                                // Stored even when empty, and empty entries are looked up again as
                                // noted at mapUri.
                                mapUri.put(PhNumber, photoUri);
                            }
                        }
                        curStep = 8;
                        contactListInfo = new ContactListInfo(ci, photoUri, false);

                        // Every row goes into the all list; missed and outgoing rows go to their
                        // own lists, and any other type value counts as incoming.
                        arrayOfUsers.add(contactListInfo);
                        if (CallType == CallLog.Calls.MISSED_TYPE) {
                            arrayOfUsersMiss.add(contactListInfo);
                        } else {
                            if (CallType == CallLog.Calls.OUTGOING_TYPE) {
                                arrayOfUsersOut.add(contactListInfo);
                            } else {
                                arrayOfUsersIn.add(contactListInfo);
                            }
                        }
                        // Counts only rows that finished, so a failed row does not use up the
                        // limit.
                        i++;
                    } catch (Exception e1) {
                        // A failure on one row is logged with its step and the loop goes on to the
                        // next row.
                        Log.e(LOG_TAG, String.format("getCalls step:%d E1:%s", curStep, e1.getMessage()));
                    }
                }
            }
        } catch (Exception e) {
            Log.e(LOG_TAG, "getCalls E: " + e.getMessage());
        } finally {
            if (curList != null) {
                curList.close();
            }
        }
        try {
            Utils.saveStatusCall();
            // Runs even when the query failed, so the holders then get empty or partial groups.
            callList.callListHistories = getCallListHistory(arrayOfUsers);
            callListIn.callListHistories = getCallListHistory(arrayOfUsersIn);
            callListOut.callListHistories = getCallListHistory(arrayOfUsersOut);
            callListMiss.callListHistories = getCallListHistory(arrayOfUsersMiss);

            Log.d(LOG_TAG, "getCalls arrayOfUsers sz: " + arrayOfUsers.size());
            Log.he(LOG_TAG, "getCalls arrayOfUsersIn sz: " + arrayOfUsersIn.size());
            Log.he(LOG_TAG, "getCalls arrayOfUsersMiss sz: " + arrayOfUsersMiss.size());
        } catch (Exception e) {
            Log.e(LOG_TAG, "getCalls E123: " + e.getMessage());
        }
    }

    /**
     * Formats a timestamp as dd/MM/yyyy and swaps in the "yesterday" or "today" string when it
     * matches the date one day back or the current date.
     */
    public String formatDate(long dt) {
        SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy", Locale.US);
        String val = sdf.format(dt);

        if (val.equalsIgnoreCase(getYesterdayDateString(-1))) {
            val = getString(R.string.yesterday);
        }
        if (val.equalsIgnoreCase(getYesterdayDateString(0))) {
            val = getString(R.string.today);
        }
        return val;
    }

    /**
     * Current time shifted by d days: -1 gives yesterday and 0 gives now.
     */
    private Date yesterday(int d) {
        final Calendar cal = Calendar.getInstance();
        cal.add(Calendar.DATE, d);
        return cal.getTime();
    }

    private String getYesterdayDateString(int d) {
        DateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy");
        return dateFormat.format(yesterday(d));
    }

    /**
     * Returns the display name of the first Contacts phone match, "no" when the query ran but
     * found no name, and an empty string when the query was skipped or threw.
     */
    private String getContactNameFromNumber(String numberParam) {
        String name = "";
        Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(numberParam));

        // Skips the query when nothing follows the phone lookup prefix, that is when the encoded
        // number is empty.
        if (!TextUtils.isEmpty(uri.toString().replace("content://com.android.contacts/phone_lookup/", ""))) {
            try {
                Cursor contactLookup = getActivity().getContentResolver().query(uri, new String[]{ContactsContract.Data.DISPLAY_NAME}, null, null, null);

                if (contactLookup != null && contactLookup.moveToFirst()) {
                    name = contactLookup.getString(contactLookup.getColumnIndex(ContactsContract.Data.DISPLAY_NAME));
                }
                if (contactLookup != null) {
                    try {
                        contactLookup.close();
                    } catch (Exception e) {
                        Log.e(LOG_TAG, "getContactNameFromNumber E2: " + e.getMessage());
                    }
                }
                if (TextUtils.isEmpty(name))
                    name = "no";
            } catch (Exception e) {
                Log.e(LOG_TAG, "getContactNameFromNumber E: " + e.getMessage());
            }
        }
        return name;
    }

    /**
     * Per-type entries of the last getCalls pass, in the cursor's newest-first order; null only
     * before the first pass.
     */
    private ArrayList<ContactListInfo> arrayOfUsers = null;
    private ArrayList<ContactListInfo> arrayOfUsersOut = null;
    private ArrayList<ContactListInfo> arrayOfUsersIn = null;
    private ArrayList<ContactListInfo> arrayOfUsersMiss = null;

    /**
     * Returns the _ID of the last row matching the number. The starting value is random, so a
     * number with no contact gets a random id; getPhotoUri only queries for ids above 0.
     */
    public static int getContactIDFromNumber(String contactNumber, Context context) {
        contactNumber = Uri.encode(contactNumber);
        int phoneContactID = new Random().nextInt();
        Cursor contactLookupCursor = context.getContentResolver().
                query(Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, contactNumber),
                        new String[]{ContactsContract.PhoneLookup.DISPLAY_NAME, ContactsContract.PhoneLookup._ID},
                        null, null, null);
        while (contactLookupCursor.moveToNext()) {
            phoneContactID = contactLookupCursor.getInt(contactLookupCursor.getColumnIndexOrThrow(ContactsContract.PhoneLookup._ID));
        }
        contactLookupCursor.close();

        return phoneContactID;
    }

    /**
     * Runs the number-to-contact-id and contact-id-to-photo lookups off the main thread; getCalls
     * waits on it with get().
     */
    private class UpdateCallLogsListTask extends AsyncTask<Void, Void, Uri> {
        Context context;
        String num;

        UpdateCallLogsListTask(Context c, String n) {
            context = c;
            num = n;
        }

        @Override
        protected Uri doInBackground(Void... nothing) {
            Uri uri = null;
            try {
                // ErrorLog is cleared per task, and later only the first non-empty error message
                // is kept.
                ErrorLog.clear();
                int callerIDcont = getContactIDFromNumber(num, context);
                uri = getPhotoUri(callerIDcont);

            } catch (Exception e) {
                String sMsg = e.getMessage();
                Log.e(LOG_TAG, "UpdateContactInfoTask->doInBackground; E: " + sMsg);
                if (!ErrorLog.isError()) {
                    if (!TextUtils.isEmpty(sMsg))
                        ErrorLog.set(0, sMsg, "");
                }
            }
            return uri;
        }
    }

    static boolean bVerBuildOver22;

    /**
     * Checks that the contact has at least one photo data row; if so it returns the contact URI
     * with the photo directory appended, so contactId 42 gives .../contacts/42/photo, and
     * otherwise null. The cursor is closed in finally even on the early returns.
     */
    public Uri getPhotoUri(int contactId) {
        if (contactId > 0) {
            Cursor cursor = null;
            try {
                cursor = getActivity().getContentResolver().query(ContactsContract.Data.CONTENT_URI,
                        null,
                        ContactsContract.Data.CONTACT_ID
                                + "="
                                + contactId
                                + " and "
                                + ContactsContract.CommonDataKinds.Photo.MIMETYPE
                                + "='"
                                + ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE
                                + "'", null, null);
                if (cursor != null) {
                    if (!cursor.moveToFirst()) {
                        return null;
                    }

                    Uri person = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI,
                            contactId);
                    return Uri.withAppendedPath(person, ContactsContract.Contacts.Photo.CONTENT_DIRECTORY);
                }
            } catch (Exception e) {
                String sMsg = e.getMessage();
                Log.e(LOG_TAG, "getPhotoUri E: " + sMsg);
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
        return null;
    }

    private List<ArrayList<ContactListInfo>> mGroupsArray = null;  // Call entries for each date group
    private List<String> mGroupNames = null;                            // Date group names

    /**
     * Groups a list by day label and pairs each group's name and entries by shared index into
     * CallListHistory objects. It works through the mGroupNames and mGroupsArray fields, so each
     * call replaces the previous result and calls must not overlap.
     */
    List<CallListHistory> getCallListHistory(List<ContactListInfo> contact_list) {
        mGroupsArray = new ArrayList<>();
        mGroupNames = new ArrayList<>();
        List<CallListHistory> callListHistories = new ArrayList<>();

        getter(contact_list);
        for (int i = 0; i < mGroupNames.size(); i++) {
            callListHistories.add(new CallListHistory(mGroupsArray.get(i), mGroupNames.get(i)));
        }

        return callListHistories;
    }

    /**
     * Fills the group fields in list order, so groups appear in order of first use, newest day
     * first for the newest-first call lists. The return value is always null.
     */
    private List<ContactListInfo> getter(List<ContactListInfo> list) {
        if (mGroupsArray == null)
            mGroupsArray = new ArrayList<>();
        if (mGroupNames == null)
            mGroupNames = new ArrayList<>();

        mGroupsArray.clear();
        mGroupNames.clear();

        if (list != null && list.size() > 0) {
            for (int i = 0; i < list.size(); i++) {
                ContactListInfo message = list.get(i);
                String formatedDate = formatDate(message.contactInfo.date);
                ArrayList<ContactListInfo> typesList = getChildByType(formatedDate);
                typesList.add(message);
            }
        }
        return null;
    }

    /**
     * Finds the group for a label or appends a new one, adding name and list together so their
     * indices stay aligned.
     */
    private ArrayList<ContactListInfo> getChildByType(String type) {
        int groupPosition = getGroupArrayNumByType(type);
        if (groupPosition >= 0) {
            return mGroupsArray.get(groupPosition);
        } else {
            ArrayList<ContactListInfo> newChildList = new ArrayList<>();
            mGroupNames.add(type);
            mGroupsArray.add(newChildList);
            return newChildList;
        }
    }

    /**
     * Linear search by exact label; -1 means no group yet.
     */
    private int getGroupArrayNumByType(String nameGroup) {
        if (mGroupNames == null) return -1;
        for (int i = 0; i < mGroupNames.size(); i++) {
            if (mGroupNames.get(i).equals(nameGroup)) {
                return i;
            }
        }
        return -1;
    }
}
