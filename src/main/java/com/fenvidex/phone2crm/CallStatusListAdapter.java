/*
 * Renders a list of event labels, each with a success or error icon, taking the row count from the
 * event list and the result code from the same index in the parallel result list. The result list
 * must therefore have at least as many entries as the event list.
 */
package com.fenvidex.phone2crm;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

public class CallStatusListAdapter extends BaseAdapter {
    private Context context;
    private final ArrayList<String> eventArr;
    private final ArrayList<Integer> resultArr;


    public CallStatusListAdapter(Context context, ArrayList<String> evArr, ArrayList<Integer> resArr) {
        this.context = context;
        this.eventArr = evArr;
        this.resultArr = resArr;
    }

    @Override
    public int getCount() {
        return eventArr.size();
    }

    @Override
    public Object getItem(int pos) {
        return null;
    }

    @Override
    public long getItemId(int pos) {
        return 0;
    }


    @Override
    public View getView(int position, View view, ViewGroup parent) {
        // The stored context is cast to Activity to get an inflater, so the adapter must be built
        // with an Activity; any other Context throws ClassCastException on the first row.
        LayoutInflater inflater = ((Activity) context).getLayoutInflater();
        // A recycled row view is reused as is, so every field below is set again on each call
        // rather than only at inflation.
        if (view == null) {
            view = inflater.inflate(R.layout.list_call_status, null);
        }

        TextView tvEvent = (TextView) view.findViewById(R.id.tvEvent);
        Button btnRefresh = (Button) view.findViewById(R.id.btnRefresh);
        ImageView imgResult = (ImageView) view.findViewById(R.id.imgResult);


        tvEvent.setText((String) eventArr.get(position));
        // The refresh button in the row layout is hidden on every row.
        btnRefresh.setVisibility(View.GONE);

        // Only a result of exactly -1 shows the error icon; any other value, such as 0 or 200,
        // shows the done icon.
        if (((int) resultArr.get(position)) == -1) {
            imgResult.setImageResource(R.drawable.ic_error);
        } else {
            imgResult.setImageResource(R.drawable.ic_done);
        }
        return view;
    }

    View.OnClickListener refreshClickListener = new View.OnClickListener() {
        public void onClick(View btn) {
            Toast.makeText(context, "Run re-save", Toast.LENGTH_SHORT).show();
        }
    };
}
