/*
 * Feeds an expandable list with the call history: groups are the CallListHistory entries of the
 * given list, and children are the ContactListInfo rows each group holds. Each child row shows the
 * name or number, a second line, the time, its position counting from 1, a direction icon or the
 * contact photo, and a sync icon. getSaveState picks that sync state from the calls table. It is
 * public and static, so other code can use the same five STATE_ values. Those constants double as
 * indexes into the icon and label arrays of getChildView.
 */
package com.fenvidex.phone2crm;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.fenvidex.phone2crm.cache.CallListHistory;
import com.fenvidex.phone2crm.database.DBManager;
import com.fenvidex.phone2crm.structure.ContactInfo;
import com.fenvidex.phone2crm.structure.ContactListInfo;
import com.fenvidex.phone2crm.tools.Log;

import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;

/**
 * The history list: one group per day (CallListHistory), one row per call or message, each row
 * showing where it stands in the CRM.
 */
public class ExAdapter extends BaseExpandableListAdapter {
    private static final String LOG_TAG = "ExAdapter";
    /**
     * The five states are 0 to 4 in this order because getChildView uses them directly as array
     * indexes.
     */
    public static final int STATE_NOT_SAVED = 0;
    public static final int STATE_IN_PROCESSING = 1;
    public static final int STATE_SAVED = 2;
    public static final int STATE_SAVED_WITH_ERRORS = 3;
    public static final int STATE_FAILED = 4;

    private final FragmentActivity context;
    /**
     * The list is read on every call and not copied; after its owner changes it,
     * notifyDataSetChanged must be called.
     */
    private final List<CallListHistory> groups;

    public ExAdapter(FragmentActivity context, List<CallListHistory> groups) {
        this.context = context;
        this.groups = groups;
    }

    /** Where the call (or message) stands: not in table calls, queued, or finished with its result. */
    public static int getSaveState(ContactInfo ci) {
        Integer status = null;
        // Opens the shared database through DBManager; the finally block closes it even when the
        // query throws, so opens and closes stay paired.
        SQLiteDatabase db = DBManager.getInstance().openDatabase();
        // A row matches by the phone's id and by kind, so a call and a message with the same id
        // are told apart; only the first matching row is read.
        try (Cursor c = db.rawQuery("select status from calls where phone_id=? and storageType=?",
                new String[]{String.valueOf(ci.id), ci.isMessage ? "message" : "call"})) {
            if (c.moveToFirst())
                status = c.getInt(0);
        } catch (Exception e) {
            Log.e(LOG_TAG, "getSaveState E: " + e.getMessage());
        } finally {
            DBManager.getInstance().closeDatabase();
        }
        // No row, or a failed query, means the item was never queued.
        if (status == null)
            return STATE_NOT_SAVED;
        // Any positive status counts as still in processing, whatever its exact value.
        if (status > 0)
            return STATE_IN_PROCESSING;
        if (status == DBManager.CALL_STATUS_SUCCESS)
            return STATE_SAVED;
        if (status == DBManager.CALL_STATUS_SUCCESS_WARNING)
            return STATE_SAVED_WITH_ERRORS;
        // Zero or negative statuses other than the two success codes fall here.
        return STATE_FAILED;
    }

    @Override
    public int getGroupCount() {
        return groups.size();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        return groups.get(groupPosition).getContactListInfo().size();
    }

    @Override
    public Object getGroup(int groupPosition) {
        return groups.get(groupPosition);
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        return groups.get(groupPosition).getContactListInfo().get(childPosition);
    }

    @Override
    public long getGroupId(int groupPosition) {
        // Ids are plain positions, which is why hasStableIds returns false.
        return groupPosition;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        // A recycled view is reused as it is, and only its text is reset.
        if (convertView == null)
            convertView = LayoutInflater.from(context).inflate(R.layout.exp_group_item, parent, false);
        ((TextView) convertView.findViewById(R.id.textGroup)).setText(groups.get(groupPosition).getGroupName());
        return convertView;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        if (convertView == null)
            convertView = LayoutInflater.from(context).inflate(R.layout.call_logs_list_item_view, parent, false);
        ContactListInfo row = (ContactListInfo) getChild(groupPosition, childPosition);
        ContactInfo ci = row.contactInfo;

        // A contact counts as unnamed when its name is empty or the literal "no", and then the
        // number is shown instead. The second line shows a message's text when it has one,
        // otherwise the phone label and the number. The time is formatted as 24-hour HH:mm in the
        // device locale.
        boolean noName = TextUtils.isEmpty(ci.name) || "no".equals(ci.name);
        ((TextView) convertView.findViewById(R.id.textViewName)).setText(noName ? ci.number : ci.name);
        ((TextView) convertView.findViewById(R.id.textViewPhone)).setText(ci.isMessage && !TextUtils.isEmpty(ci.description)
                ? ci.description : context.getString(R.string.phone) + ": " + ci.number);
        ((TextView) convertView.findViewById(R.id.textViewDateTime)).setText(
                new SimpleDateFormat("HH:mm", Locale.getDefault()).format(ci.date));
        ((TextView) convertView.findViewById(R.id.textViewPosition)).setText(String.valueOf(childPosition + 1));

        ImageView direction = convertView.findViewById(R.id.directionImageView);
        // Value 2 gets the outgoing icon, 3 and 5 get the missed icon, and every other value gets
        // the incoming icon.
        switch (ci.directionType) {
            case 2:
                direction.setImageResource(R.drawable.ic_call_out);
                break;
            case 3:
            case 5:
                direction.setImageResource(R.drawable.ic_call_missed);
                break;
            default:
                direction.setImageResource(R.drawable.ic_call_in);
                break;
        }
        // A contact photo, when the row has one, replaces the direction icon in the same
        // ImageView.
        if (!TextUtils.isEmpty(row.photoUri))
            direction.setImageURI(Uri.parse(row.photoUri));

        ImageView sync = convertView.findViewById(R.id.syncStateImageView);
        // A database query runs for every bound row, so the icon shows the table as it is when the
        // row is drawn.
        int state = getSaveState(ci);
        // Both arrays are indexed by the state; for example, STATE_SAVED (2) picks the third entry
        // of each, so both must keep the STATE_ order.
        int[] icons = {R.mipmap.cloud_sync_pending_my, R.mipmap.cloud_upload_black, R.mipmap.cloud_sync_ok_my,
                R.drawable.ic_warning, R.drawable.ic_error};
        int[] names = {R.string.state_not_saved, R.string.in_processing, R.string.state_saved,
                R.string.state_saved_with_errors, R.string.state_failed};
        sync.setImageResource(icons[state]);
        // The label goes into the content description, so screen readers announce the state.
        sync.setContentDescription(context.getString(names[state]));
        return convertView;
    }
}
