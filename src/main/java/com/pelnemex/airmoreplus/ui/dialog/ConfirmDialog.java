/*
 * Shows a yes/no prompt sized to 80% of the screen width. Its text and listeners are copied into
 * the views once, in onCreate, so they must be set before the first show. Touching outside does
 * not close it; the back key does, through the explicit dismiss.
 */
package com.pelnemex.airmoreplus.ui.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Bundle;
import android.text.SpannableString;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.airmore.plus.R;

/**
 *  提示
 */
public class ConfirmDialog extends AlertDialog {
    private TextView titleView;
    private TextView yesView;
    private TextView noView;
    private String titleText;
    private SpannableString messageText;
    private View.OnClickListener yesListener;
    private View.OnClickListener noListener;
    private Activity activity;

    public ConfirmDialog(Activity context) {
        super(context);
        activity = context;
    }

    public void setNoListener(View.OnClickListener l) {
        this.noListener = l;
    }

    public void setYesListener(View.OnClickListener l) {
        this.yesListener = l;
    }

    @Override
    public void setTitle(int resId) {
        // Resolves the string right away, because the views do not exist until onCreate. This text
        // is shown only when no message has been set.
        titleText = activity.getResources().getString(resId);
    }

    public void setMessage(SpannableString message){
        messageText = message;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_confirm);
        bindViews();
        applyWindowSize();
    }

    private void applyWindowSize() {
        //获取Dialog布局参数(即设置宽高)
        Display d = activity.getWindowManager().getDefaultDisplay(); // 为获取屏幕宽、高
        WindowManager.LayoutParams params = getWindow().getAttributes();
        // For example, a display 1080 px wide gives a window 864 px wide.
        params.width = (int) (d.getWidth() * 0.8);
        getWindow().setAttributes(params);

        setCanceledOnTouchOutside(false);
        setCancelable(false);
    }

    private void bindViews() {
        titleView = (TextView) findViewById(R.id.tv_title);
        yesView = (TextView) findViewById(R.id.tv_yes);
        noView = (TextView) findViewById(R.id.tv_no);
        // The yes listener is attached exactly as given, and this class does not add a dismiss to
        // it.
        yesView.setOnClickListener(yesListener);
        // With no no-listener, the button only dismisses; a supplied listener replaces this and
        // must dismiss on its own if it should close the dialog.
        if (noListener == null) {
            noView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismiss();
                }
            });
        } else {
            noView.setOnClickListener(noListener);
        }
        // A spannable message takes priority over the title text, and both are shown in the same
        // title view.
        if(messageText != null){
            titleView.setText(messageText);
        }else {
            titleView.setText(titleText);
        }
    }

    @Override
    public void onBackPressed() {
        // The dialog is not cancelable, so super's cancel has no effect and the explicit dismiss
        // is what closes it on back.
        super.onBackPressed();
        dismiss();
    }
}
