/*
 * Holds one application-wide Context and opens the three-button ShowDlg from any FragmentActivity.
 * The constructor must run before anything reads the static context, and the last instance built
 * wins. showDlg3 needs no instance: it creates a fresh dialog, gives it every caption and
 * listener, and then shows it through the activity's fragment manager.
 */
package com.fenvidex.phone2crm.tools;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

import androidx.fragment.app.FragmentActivity;

/**
 * Holds the application context for work started outside an activity.
 */
public class WorkHelper {
    /**
     * Static, so every WorkHelper and every static caller share the one value that the last
     * constructor call stored.
     */
    private static Context context;

    /**
     * Stores the application context rather than the given one, so the field does not keep an
     * activity alive after it is destroyed.
     */
    public WorkHelper(Context context) {
        WorkHelper.context = context.getApplicationContext();
    }

    /**
     * Shows ShowDlg with its title, text and up to three buttons; a button with no caption is hidden.
     * Each button runs its listener, then closes the dialog.
     */
    public static void showDlg3(FragmentActivity activity, String title, String msg,
                                String captionPositive, View.OnClickListener onPositive,
                                String captionNegative, View.OnClickListener onNegative,
                                String captionOther, View.OnClickListener onOther,
                                DialogInterface.OnKeyListener onKey) {
        ShowDlg dlg = new ShowDlg();
        // The parameters are handed over before show() so the dialog already has them when the
        // fragment manager displays it.
        dlg.getParams(title, msg, captionPositive, onPositive, captionNegative, onNegative,
                captionOther, onOther, onKey);
        // The tag "ShowDlg" lets the fragment manager find this dialog again.
        dlg.show(activity.getSupportFragmentManager(), "ShowDlg");
    }
}
