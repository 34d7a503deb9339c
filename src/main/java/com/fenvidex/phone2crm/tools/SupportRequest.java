/*
 * Builds and shows a support-request dialog in which the user types a description and chooses
 * whether logs are attached, then hands the description to Log.sendLogsByEmail.
 * createSupportDialog inflates the layout, shows the dialog and then wires its views in
 * initSupportDialog. The stored context is cast to Activity in both steps, so it must be one.
 */
package com.fenvidex.phone2crm.tools;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.fenvidex.phone2crm.R;
import com.fenvidex.phone2crm.util.Constants;

public class SupportRequest {

    private final Context context;

    public SupportRequest(Context context) {
        this.context = context;
    }

    public void createSupportDialog()
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.Mystyle_Dialog);
        // The cast throws ClassCastException if the context given to the constructor is not an
        // Activity.
        LayoutInflater inflater = ((Activity) context).getLayoutInflater();
        View view = inflater.inflate(R.layout.dlg_support, null);
        builder.setView(view);
        AlertDialog dlg = builder.create();

        if(dlg != null)
        {
            dlg.show();
            initSupportDialog(dlg, view);
        }
    }

    private void initSupportDialog(final AlertDialog dialog, View dialogView) {

        Button ok = (Button) dialogView.findViewById(R.id.btn_ok);
        Button cancel = (Button) dialogView.findViewById(R.id.btn_cancel);

        CheckBox chkBoxLog = (CheckBox) dialogView.findViewById(R.id.chkBoxLog);
        final EditText edtDesc = (EditText) dialogView.findViewById(R.id.edtDesc);

        // The checkbox starts from the saved SEND_WITH_LOGS preference, which is true when it was
        // never saved. Each toggle is written back at once, so the choice persists even if the
        // dialog is then cancelled.
        chkBoxLog.setChecked(Prefs.getPrefsPtr().getPrefsBoolByKey(Constants.SEND_WITH_LOGS, true));

        chkBoxLog.setOnCheckedChangeListener((buttonView, isChecked) -> {
            Prefs.getPrefsPtr().savePrefsByKey(Constants.SEND_WITH_LOGS, isChecked);
        });

        ok.setOnClickListener(v -> {
            String description = edtDesc.getText().toString();
            // An empty description keeps the dialog open: a toast is shown, the field gets focus
            // and the soft keyboard is requested so the user can type.
            if(TextUtils.isEmpty(description))
            {
                Toast.makeText(context, R.string.empty_descr, Toast.LENGTH_SHORT).show();
                edtDesc.requestFocus();
                InputMethodManager mgr = (InputMethodManager) context
                        .getSystemService(Context.INPUT_METHOD_SERVICE);
                mgr.showSoftInput(edtDesc, InputMethodManager.SHOW_IMPLICIT);
            }else
            {
                Activity activity = (Activity) context;
                String descr = edtDesc.getText().toString();
                // The dialog is closed only after the send request has been made.
                Log.sendLogsByEmail(activity, descr);
                dialog.cancel();
            }
        });

        cancel.setOnClickListener(v -> dialog.cancel());
    }
}
