/*
 * Shows the 50 most recent SMS messages in a three-tab pager with tabs for all, sent (outgoing
 * type) and received (incoming type) messages. Once READ_SMS is granted, init calls getCalls,
 * which reads the SMS provider and resolves each sender's display name and, when photos are
 * enabled, a contact photo URI. getCalls then groups each list by day label through
 * getCallListHistory. The groups are written into three CallsList objects, and setupViewPager
 * hands each one as the "list" argument to one CallHistoryBaseFragment per tab. Because onResume
 * runs init again, the lists and the pager are rebuilt on every resume.
 */
package com.fenvidex.phone2crm.fragments;

import android.app.Activity;
import android.content.ContentUris;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.CallLog;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.fenvidex.phone2crm.CrmData;
import com.fenvidex.phone2crm.R;
import com.fenvidex.phone2crm.cache.CallListHistory;
import com.fenvidex.phone2crm.cache.CallsList;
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

public class SmsHistoryFragment extends BaseFragment {
    private static final String LOG_TAG = "SmsHistoryFragment";
    private FragmentActivity myContext;
    ViewPager pager;
    TabLayout tabs;
    View myView;
    MyAdapter adapter;
    Fragment fragment;
    /**
     * Photo URI strings keyed by phone number, kept for the fragment's lifetime, so each number is
     * looked up at most once; a failed lookup is stored as an empty string and is not retried.
     */
    Map<String, String> mapUri = new HashMap<>();
    /**
     * Set on the first request so that init, which runs on every resume, does not ask again.
     */
    private boolean smsPermissionRequested = false;
    /**
     * init recreates these three CallsList objects and getCalls fills them, and setupViewPager
     * puts the same objects into the tab arguments, so getCalls must run before the pager is
     * built.
     */
    CallsList callList;
    CallsList callListIn;
    CallsList callListOut;

    List<CallListHistory> callHistory = new ArrayList<>();
    List<CallListHistory> callHistoryOut = new ArrayList<>();
    List<CallListHistory> callHistoryIn = new ArrayList<>();
    ArrayList<ContactListInfo> arrayOfUsers = null;
    ArrayList<ContactListInfo> arrayOfUsersOut = null;
    ArrayList<ContactListInfo> arrayOfUsersIn = null;
    ArrayList<ContactListInfo> arrayOfUsersMiss = null;
    /**
     * Scratch state for getCallListHistory: index i of mGroupsArray holds the messages of the
     * group named at index i of mGroupNames.
     */
    ArrayList<ArrayList<ContactListInfo>> mGroupsArray = null;
    ArrayList<String> mGroupNames = null;

    public static SmsHistoryFragment newInstance() {
        SmsHistoryFragment fragment = new SmsHistoryFragment();
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.activity_call_history, container, false);
        myView = view;
        tabs = view.findViewById(R.id.tabs);
        pager = (ViewPager) view.findViewById(R.id.pager);
        getActivity().setTitle("SMS Logs");
        // Any exception during setup is logged and the view is still returned, possibly with an
        // empty or partly built pager; init already builds the pager once, and the next three
        // lines build it again from the same lists.
        try {
            init(view);
            setupViewPager(pager);
            tabs.setupWithViewPager(pager);
            setupTabIcons();
        } catch (Exception e) {
            Log.e(LOG_TAG, "onCreateView E: " + e.getMessage());
        }
        return view;
    }
    /**
     * Rebuilds the three lists and the pager on each call. Without READ_SMS on API 23+, the
     * permission is requested once from the activity, and the pager is still built with empty lists
     * until a later onResume calls init again.
     */
    private void init(View view){
        callList = new CallsList(null);
        callListIn = new CallsList(null);
        callListOut = new CallsList(null);
        callHistory = new ArrayList<>();
        callHistoryIn = new ArrayList<>();
        callHistoryOut = new ArrayList<>();
        if (Build.VERSION.SDK_INT >= 23) {
            if (ContextCompat.checkSelfPermission(getActivity(), android.Manifest.permission.READ_SMS) != PackageManager.PERMISSION_GRANTED) {
                if (!smsPermissionRequested) {
                    smsPermissionRequested = true;
                    ActivityCompat.requestPermissions(getActivity(), new String[]{android.Manifest.permission.READ_SMS}, 1);
                }
            } else {
                getCalls();
            }
        } else {
            getCalls();
        }
        setupViewPager(pager);
        tabs.setupWithViewPager(pager);
        setupTabIcons();
    }
    @Override
    public void onAttach(@NonNull Activity activity) {
        // Kept as a reference to the host activity. A host
        // that is not a FragmentActivity throws ClassCastException here.
        myContext = (FragmentActivity) activity;
        super.onAttach(activity);
    }
    @Override
    public void onResume() {
        // init runs on every resume, including the first one right after onCreateView, which is
        // how the lists pick up a permission granted in the dialog; errors are printed and
        // ignored.
        super.onResume();
        try {
            init(myView);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Icons are set by position, so their order must match the all, out, in order in which
     * setupViewPager adds the pages.
     */
    private void setupTabIcons() {
        int[] tabIcons = {
                R.mipmap.sms_all,
                R.mipmap.sms_out,
                R.mipmap.sms_in
        };

        tabs.getTabAt(0).setIcon(tabIcons[0]);
        tabs.getTabAt(1).setIcon(tabIcons[1]);
        tabs.getTabAt(2).setIcon(tabIcons[2]);
    }


    /**
     * Builds a new adapter on each call with three CallHistoryBaseFragment pages, whose "list"
     * arguments are callList, callListOut and callListIn in that order, each with "maxclky" 0.
     */
    public void setupViewPager(ViewPager viewPager) {
        adapter = new MyAdapter(getChildFragmentManager());
        fragment = new CallHistoryBaseFragment();
        Bundle args = new Bundle();
        args.putParcelable("list", callList);
        args.putInt("maxclky", 0);
        fragment.setArguments(args);
        adapter.addFragment(fragment);
        fragment = new CallHistoryBaseFragment();
        Bundle args2 = new Bundle();
        args2.putParcelable("list", callListOut);
        args2.putInt("maxclky", 0);
        fragment.setArguments(args2);
        adapter.addFragment(fragment);
        fragment = new CallHistoryBaseFragment();
        Bundle args3 = new Bundle();
        args3.putParcelable("list", callListIn);
        args3.putInt("maxclky", 0);
        fragment.setArguments(args3);
        adapter.addFragment(fragment);

        viewPager.setAdapter(adapter);
        adapter.notifyDataSetChanged();
    }


    /**
     * Holds pages in insertion order; getCount is fixed at 3, so exactly three addFragment calls
     * must come before the adapter is set, or getItem indexes past the list.
     */
    public static class MyAdapter extends FragmentStatePagerAdapter {
        private final List<Fragment> mFragmentList = new ArrayList<>();
        Fragment fragment;

        public MyAdapter(FragmentManager fm) {
            super(fm);
        }
        private String getFragmentTag(int position) {
            return "android:switcher:" + R.id.pager + ":" + position;
        }
        public void addFragment(Fragment fragment) {
            mFragmentList.add(fragment);
        }

        @Override
        public Fragment getItem(int i) {
            return mFragmentList.get(i);
        }

        @Override
        public int getCount() {
            return 3;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // No titles, so the tabs show only the icons from setupTabIcons.
            return null;
        }
    }

    /**
     * Fills the three CallsList objects with day-grouped messages. Without READ_SMS on API 23+ it
     * requests the permission and returns early, leaving the lists empty. Each kept row goes into
     * the all list and into at most one of the out or in lists, depending on its type column.
     */
    public void getCalls() {
        callHistory = new ArrayList<>();
        callHistoryIn = new ArrayList<>();
        callHistoryOut = new ArrayList<>();
        if (arrayOfUsers != null) {
            arrayOfUsers.clear();
        }
        arrayOfUsers = new ArrayList<>();
        if (arrayOfUsersIn != null) {
            arrayOfUsersIn.clear();
        }
        arrayOfUsersIn = new ArrayList<>();
        if (arrayOfUsersOut != null) {
            arrayOfUsersOut.clear();
        }
        arrayOfUsersOut = new ArrayList<>();

        if (arrayOfUsersMiss != null) {
            arrayOfUsersMiss.clear();
        }
        arrayOfUsersMiss = new ArrayList<>();
        // Unlike init, this check requests the permission again without consulting
        // smsPermissionRequested.
        if (Build.VERSION.SDK_INT >= 23) {
            if (ActivityCompat.checkSelfPermission(getActivity(), android.Manifest.permission.READ_SMS) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(getActivity(), new String[]{android.Manifest.permission.READ_SMS}, 1);
                return;
            }
        }

        Uri uriInbox = Uri.parse("content://sms/");
        String[] projection = new String[]{"_id", "address", "person", "body", "date", "type"};
        // The sort string carries a limit clause, so only the 50 newest messages come back, newest
        // first; that order later makes the day groups appear newest first.
        Cursor c = getActivity().getContentResolver().query(uriInbox, projection, null, null, "date desc limit 50");

        arrayOfUsers = new ArrayList<>();
        arrayOfUsersMiss = new ArrayList<>();
        arrayOfUsersOut = new ArrayList<>();
        arrayOfUsersIn = new ArrayList<>();
        while (c.moveToNext()) {
            // read the sms data and store it in the list
            long id, date;
            // Per-row defaults; duration and prevId are only passed through to ContactInfo and the
            // debug log.
            String authorName = "Unknown";
            int duration = -3, type;
            String num, cached_number, cached_name;
            long prevId = -10;
            int cached_number_type = 0;
            String cachedPhoto = "";
            try {
                id = c.getLong(c.getColumnIndex("_id"));
                num = c.getString(c.getColumnIndex("address"));
                Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(num));

                // Rows whose address fails Utils.isDigitOnly are skipped entirely and appear in no
                // tab.
                if(!Utils.isDigitOnly(num)){
                    continue;
                }
                // An empty address, or one starting with "-", gets the unknown-number label and
                // the placeholder "0000000", which also turns off the photo lookup below.
                if(num.equals("") || num.startsWith("-")){
                    authorName = getString(R.string.uknown_number);
                    num = "0000000";
                }else{
                    // Takes the display name of the first contact matching the number; when there
                    // is no match, moveToFirst fails and getString throws, so the number itself
                    // becomes the name.
                    Cursor nameFromNumberCursor =
                            getActivity().getContentResolver().query(uri, new String[]{ContactsContract.PhoneLookup.DISPLAY_NAME}, null, null, null);
                    try {
                        nameFromNumberCursor.moveToFirst();
                        authorName = nameFromNumberCursor.getString(0);
                    } catch (Exception e) {
                        authorName = num;
                    } finally {
                        nameFromNumberCursor.close();
                    }
                }
                // The message body is stored in the field named cached_number, and cached_name
                // stays empty.
                cached_number = c.getString(c.getColumnIndex("body"));
                cached_name = "";
                date = c.getLong(c.getColumnIndex("date"));
                type = c.getInt(c.getColumnIndex("type"));
                if (CrmData.isDebugMode()) {
                    Log.d(LOG_TAG, "Date now:" + new java.util.Date().getTime() + " date:" + new java.util.Date(date).toString() + "(" + date + ") \nnumber: " + num +
                            " duration: " + duration + " type: " + type + "\ncached_name: " + authorName +
                            " cached_number: " + cached_number + " cached_number_type: " + cached_number_type +
                            " prevId: ", 4);
                }
                ContactInfo contactInfo = new ContactInfo();
                contactInfo.Set(id, -1, num, authorName, cached_name, date, prevId, type, cached_number, true);
                // The photo is looked up only when Constants.USE_PHOTO is on and the number is not
                // the placeholder; results come from mapUri when already cached.
                if(Constants.USE_PHOTO && !num.equals("0000000")){
                    if(mapUri.containsKey(num)){
                        cachedPhoto = mapUri.get(num);
                    }else{
                        Uri u = null;
                        // The task is started and get() then waits for its result, so each
                        // uncached number holds up this loop until its contact and photo lookups
                        // finish.
                        UpdateCallLogsListTask updateCallLogsListTask = new UpdateCallLogsListTask(getActivity(), num);
                        updateCallLogsListTask.execute();
                        u = updateCallLogsListTask.get();
                        if (u != null) {
                            // getPhotoUri returns the contact URI for the id with "/photo"
                            // appended; removing that suffix stores the plain contact URI.
                            cachedPhoto = u.toString().replace("/photo", "");
                        }
                        mapUri.put(num, cachedPhoto);
                    }
                }else{
                    cachedPhoto = "";
                }
                ContactListInfo c2 = new ContactListInfo(contactInfo, cachedPhoto, false);
                arrayOfUsers.add(c2);
                // The type column is compared with CallLog.Calls constants; a row of any other
                // type appears only in the all list.
                if (type == CallLog.Calls.OUTGOING_TYPE) {
                    arrayOfUsersOut.add(c2);
                } else if (type == CallLog.Calls.INCOMING_TYPE) {
                    arrayOfUsersIn.add(c2);
                }
            } catch (Exception e) {
                // A failure on one row is logged and only that row is dropped; the loop goes on
                // with the next message.
                Log.e(LOG_TAG, "Cursor.moveToNext(); E: " + e.getMessage());
            }
        }

        // close the cursor
        if (c != null) {
            try {
                c.close();
            } catch (Exception e) {
                Log.e(LOG_TAG, "Cursor.moveToNext(); Exception E: " + e.getMessage(), 1);
            }
        }

        // Grouping runs three times in sequence because getCallListHistory shares mGroupsArray and
        // mGroupNames; each call starts from fresh outer lists, so the groups returned by earlier
        // calls stay intact.
        callHistory = new ArrayList<>();
        callHistoryIn = new ArrayList<>();
        callHistoryOut = new ArrayList<>();
        callHistory = getCallListHistory(arrayOfUsers);
        Log.e(LOG_TAG, "arrayOfUsers : " + arrayOfUsers.size(), 1);
        callHistoryIn = getCallListHistory(arrayOfUsersIn);
        Log.e(LOG_TAG, "callHistoryIn : " + arrayOfUsersIn.size(), 1);
        callHistoryOut = getCallListHistory(arrayOfUsersOut);
        Log.e(LOG_TAG, "arrayOfUsersOut : " + arrayOfUsersOut.size(), 1);
        // The tab fragments read these assignments through the CallsList objects passed to them in
        // setupViewPager.
        callList.callListHistories = callHistory;
        callListIn.callListHistories = callHistoryIn;
        callListOut.callListHistories = callHistoryOut;
    }

    /**
     * Formats a millisecond timestamp as dd/MM/yyyy and replaces it with "Yesterday" or "Today"
     * when it equals the label for offset -1 or 0. For example, a timestamp from this morning
     * matches getYesterdayDateString(0) and returns "Today", while one from two days ago keeps its
     * date string.
     */
    public String formatDate(long d) {

        SimpleDateFormat fmt = new SimpleDateFormat("dd/MM/yyyy", Locale.US);
        String data = fmt.format(d);
        if (data.equalsIgnoreCase(getYesterdayDateString(-1))) {
            data = "Yesterday";
        }

        if (data.equalsIgnoreCase(getYesterdayDateString(0))) {
            data = "Today";
        }
        return data;
    }

    /**
     * Returns the current time shifted by the given number of calendar days: -1 gives the same
     * time yesterday, and 0 gives now.
     */
    private Date yesterday(int day) {
        final Calendar cal = Calendar.getInstance();
        cal.add(Calendar.DATE, day);
        return cal.getTime();
    }

    /**
     * Formats the shifted date as dd/MM/yyyy in the default locale, for comparison with formatted
     * message dates.
     */
    private String getYesterdayDateString(int day) {
        DateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy");
        return dateFormat.format(yesterday(day));
    }

    /**
     * Looks up contacts matching the encoded number and keeps the _ID of the last matching row;
     * the cursor is closed before returning.
     */
    public static int getContactIDFromNumber(String contactNumber,Context context)
    {
        contactNumber = Uri.encode(contactNumber);
        int phoneContactID = new Random().nextInt();;
        Cursor contactLookupCursor = context.getContentResolver().query(Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, contactNumber),new String[]{ContactsContract.PhoneLookup.DISPLAY_NAME, ContactsContract.PhoneLookup._ID},null,null,null);
        while(contactLookupCursor.moveToNext()){
            phoneContactID = contactLookupCursor.getInt(contactLookupCursor.getColumnIndexOrThrow(ContactsContract.PhoneLookup._ID));
        }
        contactLookupCursor.close();
        return phoneContactID;
    }

    /**
     * Returns a photo URI only if a Data row of the photo MIME type exists for the contact. Ids of
     * zero or less, a null cursor, no matching row or a query error all give null. The cursor is
     * closed in finally before the URI is built, since it is needed only for the existence check.
     */
    public Uri getPhotoUri(int contactId) {
        if (contactId <= 0) {
            return null;
        }

        Cursor cursor = null;
        try {
            cursor =
                    getActivity().getContentResolver()
                            .query(ContactsContract.Data.CONTENT_URI, null,
                                    ContactsContract.Data.CONTACT_ID + "="
                                            + contactId + " and "
                                            + ContactsContract.Data.MIMETYPE
                                            + "='"
                                            + ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE
                                            + "'", null,
                                    null);
            if (cursor != null) {
                if (!cursor.moveToFirst()) {
                    return null; // no photo
                }
            } else {
                return null; // error in cursor process
            }
        } catch (Exception e) {
            Log.e(LOG_TAG, "getPhotoUri E: " + e.getMessage());
            return null;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        Uri person = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, contactId);
        return Uri.withAppendedPath(person, ContactsContract.Contacts.Photo.CONTENT_DIRECTORY);
    }

    /**
     * Runs the contact-id and photo lookups for one number on a background thread; getCalls blocks
     * on its result with get().
     */
    private class UpdateCallLogsListTask extends AsyncTask<Void, Void, Uri> {

        Context context;
        String num;

        UpdateCallLogsListTask(Context context, String num) {
            this.context = context;
            this.num = num;
        }
        @Override
        protected Uri doInBackground(Void... arg0) {

            int contactId = 0;
            try {
                // Clears ErrorLog before the lookup; on failure, a non-empty message is stored
                // only when ErrorLog reports no error already.
                ErrorLog.clear();
                contactId = getContactIDFromNumber(num, context);
                return getPhotoUri(contactId);
            } catch (Exception e) {
                String err = e.getLocalizedMessage();
                Log.e(LOG_TAG, "UpdateContactInfoTask->doInBackground; E: " + err);
                if (!ErrorLog.isError() && !TextUtils.isEmpty(err)) {
                    ErrorLog.set(0, err, "");
                }
            }
            return null;
        }
    }

    /**
     * Wraps each day group and its label in a CallListHistory, in order of first appearance. Fresh
     * outer lists are created first, so getter does not clear groups returned by an earlier call.
     * For example, three messages sorted newest first, two from today and one from yesterday, give
     * [Today with 2 entries, Yesterday with 1]. A null or empty list gives an empty result.
     */
    List<CallListHistory> getCallListHistory(List<ContactListInfo> list) {
        mGroupsArray = new ArrayList<ArrayList<ContactListInfo>>();
        mGroupNames = new ArrayList<String>();
        List<CallListHistory> _li = new ArrayList<>();
        getter(list);
        for (int i = 0; i < mGroupNames.size(); i++) {
            CallListHistory _data = new CallListHistory(mGroupsArray.get(i),
                    mGroupNames.get(i));
            _li.add(_data);
        }
        return _li;
    }

    /**
     * Fills mGroupsArray and mGroupNames from mList; it always returns null, so callers rely only
     * on this side effect.
     */
    private List<ContactListInfo> getter(List<ContactListInfo> mList) {
        if (mGroupsArray == null) {
            mGroupsArray = new ArrayList<ArrayList<ContactListInfo>>();
        }

        if (mGroupNames == null) {
            mGroupNames = new ArrayList<String>();
        }

        mGroupsArray.clear();
        mGroupNames.clear();

        if (mList == null || mList.size() <= 0) {

            return null;
        }
        for (int i = 0; i < mList.size(); i++) {

            ContactListInfo contact = mList.get(i);
            // The day label is built the same way as in formatDate: dd/MM/yyyy, replaced by
            // "Yesterday" or "Today" on a match.
            SimpleDateFormat fmt = new SimpleDateFormat("dd/MM/yyyy", Locale.US);
            String data = fmt.format(contact.contactInfo.date);
            if (data.equalsIgnoreCase(getYesterdayDateString(-1))) {
                data = "Yesterday";
            }

            if (data.equalsIgnoreCase(getYesterdayDateString(0))) {
                data = "Today";
            }
            ArrayList<ContactListInfo> child = getChildByType(data);
            child.add(contact);
        }
        return null;
    }


    /**
     * Returns the list for a label and creates it when the label is new; the name and the list are
     * appended together so their indexes stay aligned.
     */
    private ArrayList<ContactListInfo> getChildByType(String type) {
        new SimpleDateFormat("dd/MM/yyyy", Locale.US);
        String groupName = type;
        int gIndex = getGroupArrayNumByType(groupName);
        if (gIndex >= 0) {
            return mGroupsArray.get(gIndex);
        }

        // New groupName, add new child ArrayList.
        ArrayList<ContactListInfo> mChild = new ArrayList<ContactListInfo>();
        mGroupNames.add(groupName);
        mGroupsArray.add(mChild);
        return mChild;
    }

    /* Check whether same name exists in group array. */
    private int getGroupArrayNumByType(String name) {
        if (mGroupNames == null) {
            return -1;
        }

        for (int i = 0; i < mGroupNames.size(); i++) {
            if (mGroupNames.get(i).equals(name)) {
                return i;
            }
        }
        return -1;
    }
}
