/*
 * Shows one tab of call and message history as an expandable list built from the CallsList passed
 * in the fragment arguments, and routes taps on entries to a status dialog, a toast, or the
 * activity that creates a CRM log entry. onCreateView inflates the layout, reads the list and tab
 * order, builds the list through init, then registers a receiver that redraws the adapter when
 * ADAPTER_BROADCAST_ACTION arrives while the fragment is visible; onDestroyView unregisters it.
 * Pull-to-refresh and stopping at the bottom of the list both rebuild the list through init, and
 * the bottom case first asks CallHistoryFragment for 100 more calls on tabs with a non-negative
 * order. The list scroll position is kept in static fields, written when the create activity is
 * launched.
 */
package com.fenvidex.phone2crm.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.fenvidex.phone2crm.CallStatusListAdapter;
import com.fenvidex.phone2crm.ExAdapter;
import com.fenvidex.phone2crm.GetJson;
import com.fenvidex.phone2crm.R;
import com.fenvidex.phone2crm.activity.CreateCallLogActivity;
import com.fenvidex.phone2crm.cache.CallsList;
import com.fenvidex.phone2crm.database.DBManager;
import com.fenvidex.phone2crm.structure.ContactInfo;
import com.fenvidex.phone2crm.tools.CallDetails;
import com.fenvidex.phone2crm.tools.Log;
import com.fenvidex.phone2crm.tools.Utils;

import java.util.ArrayList;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONObject;

public class CallHistoryBaseFragment extends BaseFragment
        implements SwipeRefreshLayout.OnRefreshListener {
    /**
     * Intent action matched by the receiver registered in registerUpdateStatusAdapter; receiving
     * it only redraws the current adapter and does not rebuild it from cl.
     */
    public static final  String ADAPTER_BROADCAST_ACTION = "com.magneticonemobileworks.talk2task.ex.adapter.update";
    private final static String LOG_TAG                  = "CallHistoryBaseFragment";
    public static final  String MAX_CALLS_KEY            = "maxclky";
    public static final  String TAB_ORDER                = "taborder";
    private              View         myView;
    private              Fragment     fragment;
    private              int          orderVal       = 50;
    private              int          maxCalls       = 0;
    /**
     * Stays -1 when there is no arguments bundle and becomes -2 when the bundle lacks TAB_ORDER;
     * updateCalls only reloads calls when this is 0 or more.
     */
    private              int          tabOrder       = -1;
    /**
     * Set only from the "list" argument; init reads cl.callListHistories directly, so every
     * instance needs this argument before onCreateView runs.
     */
    private              CallsList    cl;
    /**
     * Chosen on each child click from ContactInfo.isMessage and passed to
     * DBManager.existsInCallsTable to pick the kind of stored record.
     */
    private              String       storageType;
    private              SwipeRefreshLayout swipeLayout;
    private              BroadcastReceiver  broadcastReceiver      = null;
    /**
     * Static, so the saved position is shared by every instance of this fragment and outlives a
     * single view.
     */
    private static       int          mListPosition;
    private static       int          mItemPosition;
    private static       Parcelable   mListState;

    public int getTabOrder() {
        return tabOrder;
    }

    /**
     * Redraws the adapter already set on the list; when init never set one (empty or null
     * history), the adapter lookup yields null and the failure is only logged.
     */
    public void notifyFragmentAdapterUpdate() {
        try {
            ExpandableListView mListView  = myView.findViewById(R.id.listViewExp);
            ExAdapter adapter = (ExAdapter) mListView.getExpandableListAdapter();
            adapter.notifyDataSetChanged();
        } catch (Exception e) {
            Log.e(LOG_TAG, "notifyFragmentAdapterUpdate E: " + e.getMessage());
        }
    }

    public Fragment getFragment() {
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        myView = inflater.inflate(R.layout.call_history_fragment, container, false);
        Bundle arguments = getArguments();
        if(arguments != null) {
            cl = arguments.getParcelable("list");
            // -2 marks a bundle without TAB_ORDER, unlike the -1 field default used when there is
            // no bundle at all.
            tabOrder = arguments.getInt(TAB_ORDER, -2);
        }

        swipeLayout = myView.findViewById(R.id.swiperefreshl);
        swipeLayout.setOnRefreshListener(this);

        TextView txtVw = myView.findViewById(R.id.list_empty_testt);
        txtVw.setText(R.string.list_empty);
        // The list is built before the receiver exists, so a broadcast always finds the view in
        // place.
        init(myView);
        Log.hd(LOG_TAG, "onCreateView " + tabOrder);

        // Registered once per created view and paired with the unregister in onDestroyView.
        registerUpdateStatusAdapter();
        return myView ;
    }

    @Override
    public void onResume() {
        super.onResume();

        Log.hd(LOG_TAG, "onResume " + tabOrder);
    }

    @Override
    public void onRefresh() {
        Log.hd(LOG_TAG, "onRefresh " + tabOrder);
        // Rebuilds a new adapter from cl, which may have been refilled; init runs synchronously,
        // so the spinner can be cleared right after.
        init(myView);
        swipeLayout.setRefreshing(false);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        Log.hd(LOG_TAG, "onDestroyView: " + tabOrder);
        if(broadcastReceiver != null)
            getContext().unregisterReceiver(broadcastReceiver);
    }

    @Override
    public void onAttachFragment(Fragment childFragment) {
        super.onAttachFragment(childFragment);
        // Keeps the most recently attached child fragment for getFragment.
        this.fragment = childFragment;
        Log.he(LOG_TAG, "onAttachFragment: " + tabOrder);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.hd(LOG_TAG, "onDestroy: " + tabOrder);
    }

    private void registerUpdateStatusAdapter() {
        try {
            broadcastReceiver = new BroadcastReceiver() {

                @Override
                public void onReceive(Context context, Intent intent) {
                    Log.he(LOG_TAG, "onReceive change statue: " + tabOrder);
                    // Hidden tabs skip the redraw; they pick up new data the next time init
                    // rebuilds them.
                    if(isVisible()) {
                        // requireNonNull throws if the fragment has already left its activity.
                        Objects.requireNonNull(getActivity()).runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                notifyFragmentAdapterUpdate();
                            }
                        });
                    } else {
                        Log.he(LOG_TAG, "onReceive fragment not visible: " + tabOrder);
                    }

                }
            };
            final IntentFilter intentFilter   = new IntentFilter(ADAPTER_BROADCAST_ACTION);
            getContext().registerReceiver(broadcastReceiver, intentFilter);
        } catch (Exception e) {
            Log.e(LOG_TAG, "registerUpdateStatusAdapter E: " + e.getMessage());
        }
    }

    /**
     * Does nothing to the list when callListHistories is null, shows the empty text when it is
     * empty, and otherwise builds a fresh ExAdapter and installs the scroll, child and group
     * listeners; countGroup is captured here, so the listeners keep the group count of this build.
     */
    private void init(final View v) {
        final ExpandableListView mListView  = v.findViewById(R.id.listViewExp);
        if(cl.callListHistories != null) {
            Log.hd(LOG_TAG, String.format("init %d cl.callListHistories.sz %d", tabOrder, cl.callListHistories.size()));
            if (cl.callListHistories.size() > 0) {
                v.findViewById(R.id.list_empty_testt).setVisibility(View.GONE);

                final ExAdapter adapter = new ExAdapter(getActivity(), cl.callListHistories);
                mListView.setAdapter(adapter);

                final int countGroup = adapter.getGroupCount();
                // Every group is expanded without animation so all child rows are visible at once.
                for (int i = 0; i < adapter.getGroupCount(); i++) {
                    mListView.expandGroup(i, false);
                }

                mListView.setOnScrollListener(new AbsListView.OnScrollListener() {

                    @Override
                    public void onScrollStateChanged(AbsListView absListView, int scrollState) {
                        // load more calls once the list is scrolled to the bottom and stopped
                        if (!absListView.canScrollList(View.SCROLL_AXIS_VERTICAL) && scrollState == SCROLL_STATE_IDLE) {
                            updateCalls(mListView, countGroup);
                        }
                    }

                    @Override
                    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                        CallHistoryFragment.getOrderCallsValue();
                        CallHistoryFragment.getCallsTotal();
                    }

                });

                mListView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
                    @Override
                    public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
                        try {
                            // Looks up the tapped entry in the same list the adapter was built
                            // from, by group index then child index.
                            final ContactInfo ci = cl.callListHistories.get(groupPosition).getContactListInfo().get(childPosition).contactInfo;
                            if(ci.isMessage)
                                storageType = "message";
                            else
                                storageType = "call";

                            // The "choosecrm" value means no CRM has been chosen yet, so the click
                            // is consumed and the configuration screen replaces the content
                            // instead.
                            String crmName = GetJson.getCrmName(getActivity(), "");
                            if (TextUtils.equals(crmName, "choosecrm")) {
                                Toast.makeText(getActivity(),
                                        getResources().getString(R.string.choose_crm),
                                        Toast.LENGTH_SHORT).show();

                                ConfigurationFragment fragment = new ConfigurationFragment();
                                FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                                FragmentTransaction transaction = fragmentManager.beginTransaction();
                                transaction.replace(R.id.content_frame, fragment);
                                transaction.commit();

                                return true;
                            }

                            // Already stored: detail rows from the database open the status
                            // dialog; without them a toast says it is still processing when a
                            // record exists, otherwise that it is already in the CRM.
                            if (DBManager.existsInCallsTable(ci.id, storageType)) {
                                final JSONArray jA = DBManager.getDetailsByCall(ci.id);
                                if(jA != null && jA.length() > 0) {
                                    showStatusInfoDialog(ci, jA);
                                } else {
                                    String s = getResources().getString(R.string.call) + " " +
                                            getResources().getString(R.string.toast_already_crm);
                                    if (DBManager.existsInRecords(ci.id)) {
                                        s = getResources().getString(R.string.in_processing);
                                    }
                                    Toast.makeText(getActivity(),
                                            s,
                                            Toast.LENGTH_LONG).show();
                                }
                            } else {
                                // Not stored yet but a pending record exists, so no new log is
                                // started and the click is reported as unhandled.
                                if (DBManager.existsInRecords(ci.id)) {
                                    Toast.makeText(getActivity(),
                                            getResources().getString(R.string.in_processing),
                                            Toast.LENGTH_LONG).show();
                                    return false;
                                }
                                if(!Utils.isOnline(getActivity())) {
                                    Utils.showInforamtionAlterDialog(getActivity(), R.string.warning, R.string.no_internet);
                                    return false;
                                }

                                // Extras read by CreateCallLogActivity; the message body is added
                                // only for messages.
                                Intent intent = new Intent(getActivity(), CreateCallLogActivity.class);
                                intent.putExtra("duration", ci.duration);
                                intent.putExtra("phone", ci.number);
                                intent.putExtra("date", ci.date);
                                intent.putExtra("callHistoryId", ci.id);
                                intent.putExtra("directionType", ci.directionType);
                                intent.putExtra("directionType", ci.directionType);
                                intent.putExtra("isMessage", ci.isMessage);
                                if (ci.isMessage)
                                    intent.putExtra("messsageBody", ci.description);

                                Log.hd(LOG_TAG, "onChildClick CreateCallLogActivity start!");
                                startActivity(intent);
                                // The position is saved after launching so the list can be put
                                // back where it was on return.
                                saveListPosition(mListView);
                            }
                        }  catch (Exception e) {
                            Log.e(LOG_TAG, "onChildClick E: " + e.getMessage());
                        }
                        // Every path that reaches here, including a caught exception, reports the
                        // click as handled.
                        return true;
                    }
                });


                mListView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
                    @Override
                    public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
                        // A tap on the group whose id equals the last group index (id 4 when there
                        // are 5 groups) loads more calls; returning false keeps the default expand
                        // and collapse.
                        if ((countGroup - 1) == id) {
                            updateCalls(mListView, countGroup);
                        }

                        return false;
                    }

                });

            } else {
                TextView emptyText = v.findViewById(R.id.list_empty_testt);
                emptyText.setVisibility(View.VISIBLE);
            }
        }
        // The banner is set up whether or not any history is shown.
        setImgViewBanner(v);
    }

    private void setListPosition(ExpandableListView mListView) {
        Log.he(LOG_TAG, "setListPosition pos: " + mListPosition);
        Log.he(LOG_TAG, "setListPosition mItemPosition: " + mItemPosition);
        Log.he(LOG_TAG, "setListPosition mListView: " + mListView);
        // Restores the saved list state, then the first visible row and its pixel offset, and
        // clears all three statics so the restore applies once.
        if(mListState != null) {
            mListView.onRestoreInstanceState(mListState);
        }
        if(mListPosition > 0)
            mListView.setSelectionFromTop(mListPosition,
                    mItemPosition);

        mListState = null;
        mListPosition = 0;
        mItemPosition = 0;
    }

    @Override
    public void onStart() {
        super.onStart();
        Log.hd(LOG_TAG, "onStart " + tabOrder);
    }

    @Override
    public void onStop() {
        super.onStop();
        Log.hd(LOG_TAG, "onStop " + tabOrder);
    }

    /**
     * mItemPosition is the top of the first visible child in pixels, for example -30 when that row
     * is partly scrolled off, and 0 when the list has no children.
     */
    private void saveListPosition(ExpandableListView mListView) {
        mListState = mListView.onSaveInstanceState();
        mListPosition = mListView.getFirstVisiblePosition();
        View v = mListView.getChildAt(0);
        mItemPosition = (v == null) ? 0 : (v.getTop());
    }

    private void setImgViewBanner(final View v) {
        final ImageView mImgView  = v.findViewById(R.id.imageViewBanner);
        mImgView.setImageResource(R.mipmap.banner);

        // Tapping the banner opens a fixed web page in the browser.
        mImgView.setOnClickListener(rowListener -> setBunnerClick());
    }

    private void showStatusInfoDialog(final ContactInfo ci,
                                      JSONArray jA) {

        // The dialog is shown before its content is filled, using views from the inflated layout.
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext(), R.style.Mystyle_Dialog);
        View datePickDlg = getLayoutInflater().inflate(R.layout.dlg_call_status, null);
        builder.setView(datePickDlg);

        final AlertDialog dialog = builder.create();
        dialog.show();

        initStatusInfoDlg(dialog, datePickDlg, ci, jA);
    }

    private void initStatusInfoDlg(final AlertDialog dialog, View contentView,
                                   ContactInfo ci,
                                   JSONArray jA) {
        String title = String.format("%s", getString(R.string.call));
        ArrayList<String> eventArrayList = new ArrayList<>();
        ArrayList<Integer> resArrayList = new ArrayList<>();
        // Each entry's event code becomes a display name; entries with an empty name are dropped
        // together with their result so both lists stay aligned by index, results default to 0,
        // and a malformed entry is logged and skipped.
        for(int i=0; i<jA.length(); i++) {
            try {
                JSONObject j = jA.getJSONObject(i);
                String name = CallDetails.getCodeName(getActivity(), j.optString("event", ""));
                if(!TextUtils.isEmpty(name)) {
                    eventArrayList.add(name);
                    resArrayList.add(j.optInt("result", 0));
                }
            } catch (Exception e) {
                Log.e(LOG_TAG, "initStatusInfoDlg E0: " + e.getMessage());
            }
        }

        TextView tv = contentView.findViewById(R.id.tv_main);
        Button btnCancel = contentView.findViewById(R.id.btn_ok);
        ListView lVw = contentView.findViewById(R.id.lv_info);
        CallStatusListAdapter callStatusListAdapter = new CallStatusListAdapter(getContext(),
                                                                                eventArrayList,
                                                                                resArrayList);
        lVw.setAdapter(callStatusListAdapter);

        tv.setText(title);
        // The single button only closes the dialog.
        btnCancel.setOnClickListener(v -> dialog.cancel());


    }

    private void updateCalls(ExpandableListView mListView, int countGroup) {
        // Asks for 100 more calls than CallHistoryFragment currently reports, so a value of 200
        // becomes a request for 300.
        int ordVal = CallHistoryFragment.getOrderCallsValue();
        ordVal += 100;
        // Only the call tabs (taborder 0-3) reload the call log; the SMS tabs have no taborder.
        if (tabOrder >= 0)
            CallHistoryFragment.getInstance().getCalls(ordVal);
        // Rebuilds the list from cl after the load request, then selects child 2 of the last group
        // of the previous build, keeping the view near where loading started.
        onRefresh();

        mListView.setSelectedChild(countGroup - 1, 2, true);

        Log.he(LOG_TAG, String.format("updateCalls orderVal: %d %d", tabOrder, ordVal));
    }

    private void setBunnerClick() {
        // Opens a fixed page in the browser; its query string only tags where the visit came from.
        Intent browserIntent = new Intent(Intent.ACTION_VIEW,
                Uri.parse("https://www.crm-migration.example/migration/crm/solve-migration-service/?utm_source=solve&utm_medium=banners&utm_campaign=BusinessCardReader"));
        startActivity(browserIntent);
    }

}
