/*
 * Shows a modal dialog with a title, a message and up to three buttons, all of which getParams
 * supplies before the fragment is shown. onCreateView builds the view from the stored fields and
 * hides each button whose caption is empty. It wires every button to run its optional callback and
 * then cancel the dialog. A key listener, when one is given, takes over all key handling.
 */
package com.fenvidex.phone2crm.tools;

import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.fenvidex.phone2crm.R;

public class ShowDlg extends DialogFragment {

    private static final String TAG = "ShowDlg";
    String title, msg;

    String captionBtnPositive = null;
    String captionBtnNegative = null;
    String captionBtnOther = null;

    View.OnClickListener onClickPositBtn = null;
    View.OnClickListener onClickNegtBtn = null;
    View.OnClickListener onClickOtherBtn = null;
    DialogInterface.OnKeyListener onKeyListener = null;

    Button negativeBtn, positiveBtn, otherBtn;
    TextView txt_title;
    TextView txt_msg;



    /**
     * Only stores the arguments in fields, so it must run before the view is created, because
     * onCreateView reads them once. Any listener may be null, and a null or empty caption hides
     * its button.
     */
    public void getParams(String title, String msg, String captionBtnPositive, View.OnClickListener onClickPositBtn,
                           String captionBtnNegative, View.OnClickListener onClickNegtBtn,
                           String captionBtnOther, View.OnClickListener onClickOtherBtn,
                           DialogInterface.OnKeyListener onKeyListener){

        this.title = title;
        this.msg = msg;
        this.onClickPositBtn = onClickPositBtn;
        this.onClickNegtBtn = onClickNegtBtn;
        this.onClickOtherBtn = onClickOtherBtn;
        this.onKeyListener = onKeyListener;
        this.captionBtnPositive = captionBtnPositive;
        this.captionBtnNegative = captionBtnNegative;
        this.captionBtnOther = captionBtnOther;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Recreated by the system (the screen turned), the dialog has lost what getParams gave it:
        // its texts, buttons and click actions. It is closed rather than shown empty.
        if (savedInstanceState != null)
            dismiss();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        getDialog().getWindow().setBackgroundDrawableResource(R.drawable.rounded_dialog);
        View rootView = inflater.inflate(R.layout.custom_dialog, null);
        // Touching outside does not close the dialog, so only a button, or the back key when no
        // key listener is set, ends it.
        getDialog().setCanceledOnTouchOutside(false);
        positiveBtn = (Button) rootView.findViewById(R.id.positiveBtnCaption);
        negativeBtn = (Button) rootView.findViewById(R.id.negativeBtnCaption);
        otherBtn = (Button) rootView.findViewById(R.id.otherBtnCaption);
        txt_title = (TextView) rootView.findViewById(R.id.txt_title);
        txt_msg = (TextView) rootView.findViewById(R.id.txt_msg);



        // TextUtils.isEmpty treats null and "" alike, so passing null for captionBtnOther leaves
        // just two buttons. GONE also removes the hidden button's space from the layout.
        if(TextUtils.isEmpty(captionBtnPositive))
            positiveBtn.setVisibility(View.GONE);
        else positiveBtn.setText(captionBtnPositive);

        if(TextUtils.isEmpty(captionBtnNegative))
            negativeBtn.setVisibility(View.GONE);
        else negativeBtn.setText(captionBtnNegative);

        if(TextUtils.isEmpty(captionBtnOther))
            otherBtn.setVisibility(View.GONE);
        else otherBtn.setText(captionBtnOther);




        txt_title.setText(title);
        txt_msg.setText(msg);

        // The callback runs before cancel, so it still sees the dialog open. Cancel follows
        // whether or not a callback was given, so every visible button closes the dialog.
        negativeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(onClickNegtBtn!=null)
                onClickNegtBtn.onClick(view);
                getDialog().cancel();
            }
        });
        positiveBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(onClickPositBtn!=null)
                onClickPositBtn.onClick(view);
                getDialog().cancel();
            }
        });

        otherBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(onClickOtherBtn!=null)
                onClickOtherBtn.onClick(view);
                getDialog().cancel();
            }
        });


        // Returning true marks the key event handled, so with a listener set the dialog's default
        // handling, such as back cancelling it, never runs and the listener's own return value is
        // not used. Returning false leaves that default in place.
        getDialog().setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                if(onKeyListener!=null) {
                    onKeyListener.onKey(dialog, keyCode, event);
                    return true;
                }
                else return false;
            }
        });



        return rootView;
    }



}
