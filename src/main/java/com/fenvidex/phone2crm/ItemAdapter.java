/*
 * Renders list entries that are JSON strings as rows of entries_layout, showing title,
 * description, status, start and end dates, and a type icon and label. getView parses each entry
 * and catches every parse error, so a malformed entry shows as a partly or fully blank row instead
 * of crashing the list. The edit button starts NewCall for a result with the row position, type
 * and raw JSON. The delete button asks for confirmation and then removes the entry from itemList.
 * getCount and getItem read the itemList reference directly.
 */
package com.fenvidex.phone2crm;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;

import com.fenvidex.phone2crm.tools.Log;
import com.fenvidex.phone2crm.tools.NewCall;

import java.util.Calendar;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class ItemAdapter extends ArrayAdapter<String> {

    private static final String LOG_TAG = "ItemAdapter";
    /**
     * Request code passed with the edit intent. The hosting activity's result handler must check
     * for it to apply the edited entry back at the same position.
     */
    private static final int EDIT_ITEM_REQUEST = 2;
    private final Context context;
    private final List<String> itemList;
    private final String CALL_TYPE = "call";
    private final String TASK_TYPE = "task";
    private final String EVENT_TYPE = "event";
    private final String APPOINTMENT_TYPE = "appointment";
    private final String DEAL_TYPE = "deal";

    public ItemAdapter(Context context, int textViewResourceId, List<String> items) {
        super(context, textViewResourceId, items);
        this.context = context;
        this.itemList = items;
    }

    @Override
    public void add(String item) {
        super.add(item);
    }

    @Override
    public int getCount() {
        return this.itemList.size();
    }

    @Override
    public String getItem(int position) {
        return this.itemList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        View row = convertView;
        final String item;
        final ImageView imageView;
        final TextView edit;
        TextView deleteButton;
        final TextView datetime, repeat, status, custom, description;
        final TextView typeTaskTv;
        String typeTaskVal = "";

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // A recycled row keeps the text and visibility left by its previous entry, so every view
        // below is reset or overwritten on each bind.
        if (row == null) {
            row = inflater.inflate(R.layout.entries_layout, parent, false);
        }

        item = getItem(position);

        imageView = row.findViewById(R.id.thumbnail_image);
        edit = row.findViewById(R.id.edit);
        deleteButton = row.findViewById(R.id.delete);
        datetime = row.findViewById(R.id.recycle_date_time);
        repeat = row.findViewById(R.id.recycle_repeat_info);
        status = row.findViewById(R.id.recycle_status_info);
        // Cleared up front because status text is set only when a status value is found.
        status.setText("");
        custom = row.findViewById(R.id.recycle_custom_info);
        description = row.findViewById(R.id.recycle_description);
        typeTaskTv = row.findViewById(R.id.type_call);
        // The font is loaded from assets again on every bind, including for recycled rows.
        Typeface font = Typeface.createFromAsset(context.getAssets(), "fontawesome-webfont.ttf");
        edit.setTypeface(font);
        deleteButton.setTypeface(font);
        long vDateTime = 0, vEndDateTime = 0;

        java.text.DateFormat dateFormat = android.text.format.DateFormat.getDateFormat(context);

        String datetimeResult = "";
        String descResult = "";
        String statusVal = "";
        // An empty entry skips all parsing, so the row shows the default call icon, an empty type
        // label and no text.
        if (!TextUtils.isEmpty(item)) {
            try {
                JSONObject currentItem = new JSONObject(item);
                // getString throws when "typeDataSend" is missing, which jumps straight to the
                // outer catch. Title, description, dates and status then all stay empty.
                typeTaskVal = currentItem.getString("typeDataSend");

                if (!currentItem.isNull("titleEdit")) {
                    if (!currentItem.getJSONObject("titleEdit").isNull("value")) {
                        datetimeResult = currentItem.getJSONObject("titleEdit").getString("value");
                    }
                }
                // When both keys exist, "title" wins over "titleEdit" because it is read last.
                if (!currentItem.isNull("title")) {
                    if (!currentItem.getJSONObject("title").isNull("value")) {
                        datetimeResult = currentItem.getJSONObject("title").getString("value");
                    }
                }

                // Malformed description fields are skipped without aborting the row
                try {
                    // Keys are read in the order comments, description, notes, notesEdit, and the
                    // last one present wins. An exception keeps whatever value was set before the
                    // key that failed.
                    if (currentItem.has("comments")) {
                        descResult = currentItem.getJSONObject("comments").getString("value");
                    }
                    try {
                        if (currentItem.has("description")) {
                            descResult = currentItem.getJSONObject("description").getString("value");
                        }
                        if (currentItem.has("notes")) {
                            descResult = currentItem.getJSONObject("notes").getString("value");
                        }
                        if (currentItem.has("notesEdit")) {
                            descResult = currentItem.getJSONObject("notesEdit").getString("value");
                        }
                    } catch (Exception ignored) {
                    }
                } catch (Exception ignored) {
                }
                // The newline is added only when there is text to separate. For example, notes
                // "Call back" with additional_info "VIP" give "Call back\nVIP".
                if (!TextUtils.isEmpty(descResult)) {
                    descResult += "\n";
                }
                if (currentItem.has("additional_info")) {
                    // This read is not wrapped in its own try block. A malformed "additional_info"
                    // jumps to the outer catch, so dates and status are skipped.
                    descResult += currentItem.getJSONObject("additional_info").getString("value");
                }

                if (!currentItem.isNull("viewDateText")) {
                    if (!currentItem.getJSONObject("viewDateText").isNull("value")) {
                        // optLong falls back to -100 when the value is not numeric, which the date
                        // display below treats as "no date".
                        vDateTime = currentItem.getJSONObject("viewDateText").optLong("value", -100);
                    }
                }
                if (!currentItem.isNull("viewEndDateText")) {
                    if (!currentItem.getJSONObject("viewEndDateText").isNull("value")) {
                        vEndDateTime = currentItem.getJSONObject("viewEndDateText").optLong("value", -100);
                    }
                }

                try {
                    JSONObject obj = new JSONObject();
                    if (currentItem.has("status")) {
                        obj = currentItem.getJSONObject("status");
                    }
                    // "statusSpinner" overrides "status" when both exist. When neither exists, obj
                    // stays empty and the empty-value throw below leaves the status blank.
                    if (currentItem.has("statusSpinner")) {
                        obj = currentItem.getJSONObject("statusSpinner");
                    }
                    JSONArray statusArr = obj.optJSONArray("arr");
                    if (statusArr == null) {
                        statusVal = obj.optString("value");
                        if (TextUtils.isEmpty(statusVal))
                            throw new RuntimeException("statusSpinner - empty!");
                    } else {
                        String[] statusStringArr = new String[statusArr.length()];
                        for (int i = 0; i < statusStringArr.length; i++) {
                            statusStringArr[i] = statusArr.optString(i);
                        }
                        // With an "arr" list, "value" is an index: arr ["Open","Done"] with value
                        // 1 shows "Done". A missing index or -1 leaves the status blank, and an
                        // index past the end throws and is logged.
                        int statusInt = obj.optInt("value", -1);
                        if (statusInt > -1) {
                            statusVal = statusStringArr[statusInt];
                        }
                    }
                    if (!TextUtils.isEmpty(statusVal)) {
                        // Shown as the localized status label, a colon and the value.
                        String statusText = String.format("%s: %s", context.getString(R.string.status), statusVal);
                        status.setText(statusText);
                    }
                } catch (Exception e) {
                    Log.e(LOG_TAG, "status JO E: " + e.getMessage());
                }


            } catch (Exception e) {
                Log.e(LOG_TAG, "current item E: " + e.getMessage());
            }
        }

        if (!TextUtils.isEmpty(datetimeResult)) {
            datetime.setVisibility(View.VISIBLE);
            datetime.setText(datetimeResult);
        }
        if (TextUtils.isEmpty(datetimeResult))
            datetime.setVisibility(View.GONE);

        // 0, -2 and -100 mean "no date"; -1 means "now"
        if (vDateTime != 0 && vDateTime != -2 && vDateTime != -100) {
            long val = vDateTime;
            if (vDateTime == -1)
                val = Calendar.getInstance().getTimeInMillis();
            // getDateFormat gives the locale's date-only format, so the time part of the
            // millisecond value is not shown. A value of -1 shows today's date.
            repeat.setText(dateFormat.format(val));
        } else {
            repeat.setText("");
        }

        description.setText(descResult);

        if (vEndDateTime != 0 && vEndDateTime != -2 && vEndDateTime != -100) {
            long val = vEndDateTime;
            if (vEndDateTime == -1)
                val = Calendar.getInstance().getTimeInMillis();
            custom.setText(dateFormat.format(val));
        } else {
            custom.setText("");
        }

        // The call icon is the default, so an empty or unrecognized type still gets an image. Type
        // matching ignores case.
        Drawable dc = ResourcesCompat.getDrawable(context.getResources(), R.drawable.ic_call_task, context.getTheme());
        if (CALL_TYPE.equalsIgnoreCase(typeTaskVal)) {
            dc = ResourcesCompat.getDrawable(context.getResources(), R.drawable.ic_call_task, context.getTheme());
        }
        if (TASK_TYPE.equalsIgnoreCase(typeTaskVal)) {
            dc = ResourcesCompat.getDrawable(context.getResources(), R.drawable.ic_task, context.getTheme());
        }
        if (EVENT_TYPE.equalsIgnoreCase(typeTaskVal)) {
            dc = ResourcesCompat.getDrawable(context.getResources(), R.drawable.ic_event, context.getTheme());
        }
        if (APPOINTMENT_TYPE.equalsIgnoreCase(typeTaskVal)) {
            dc = ResourcesCompat.getDrawable(context.getResources(), R.drawable.ic_appointment, context.getTheme());
        }
        if (DEAL_TYPE.equalsIgnoreCase(typeTaskVal)) {
            dc = ResourcesCompat.getDrawable(context.getResources(), R.drawable.ic_deal, context.getTheme());
        }
        imageView.setImageDrawable(dc);
        // The label is upper-cased with the default locale. An entry without a type gets an empty
        // label.
        typeTaskTv.setText(typeTaskVal.toUpperCase());

        // A final copy is needed because the lambda below cannot capture typeTaskVal, which is
        // reassigned.
        final String typeTaskValFinal = typeTaskVal;
        // The entry is read from itemList when the button is clicked, not when the row was bound.
        // The context is cast to Activity to start the editor, so the adapter must be built with
        // an Activity context.
        edit.setOnClickListener(view -> {
            String editData = itemList.get(position);
            Intent intent = new Intent(getContext(), NewCall.class);
            intent.putExtra("position", position);
            intent.putExtra("typeTask", typeTaskValFinal);
            intent.putExtra("editData", editData);
            ((Activity) context).startActivityForResult(intent, EDIT_ITEM_REQUEST);
            Log.d(LOG_TAG, "Edit button Clicked ");
        });
        deleteButton.setOnClickListener(view -> {
            AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.Mystyle_Dialog);
            builder.setTitle(R.string.delete);
            builder.setMessage(R.string.activity_delete_ask);
            builder.setPositiveButton(R.string.yes, (dialog, which) -> {
                // The position was captured when the row was bound. notifyDataSetChanged rebinds
                // the visible rows, so later clicks use the shifted positions.
                itemList.remove(position);
                notifyDataSetChanged();
                Log.d(LOG_TAG, "Delete button Clicked YES");
                dialog.dismiss();
            });
            builder.setNegativeButton(R.string.no, (dialog, which) -> {
                dialog.dismiss();
                Log.d(LOG_TAG, "Delete button Clicked NO");
            });
            builder.show();
        });

        return row;
    }
}
