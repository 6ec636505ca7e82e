/*
 * A one-button notice whose title and hint strings are resolved from resource ids before showing
 * and applied once in onCreate. Any string left empty hides its view. The window is 80% of the
 * screen width, and only the confirm button or the back key closes it.
 */
package com.pelnemex.airmoreplus.ui.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.airmore.plus.R;

public class HintDialog extends AlertDialog {
    private TextView titleView;
    private TextView hintView;
    private TextView confirmView;
    private String titleText;
    private String hintText;
    private Activity activity;

    public HintDialog(Activity context) {
        super(context);
        activity = context;
    }

    @Override
    public void setTitle(int resId) {
        // The text is stored rather than applied because the views are created in onCreate;
        // calling this after the first show changes nothing on screen.
        titleText = activity.getResources().getString(resId);
    }

    public void setMessage(int resId){
        hintText = activity.getResources().getString(resId);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.dialog_hint);
        bindViews();
        applyWindowSize();
    }

    private void applyWindowSize() {
        //获取Dialog布局参数(即设置宽高)
        Display d = activity.getWindowManager().getDefaultDisplay(); // 为获取屏幕宽、高
        WindowManager.LayoutParams params = getWindow().getAttributes();
        params.width = (int) (d.getWidth() * 0.8);
        getWindow().setAttributes(params);

        setCanceledOnTouchOutside(false);
        setCancelable(false);
    }

    private void bindViews() {
        titleView = (TextView) findViewById(R.id.tv_title);
        hintView = (TextView) findViewById(R.id.tv_hint);
        confirmView = (TextView) findViewById(R.id.tv_confirm);
        titleView.setText(titleText);
        hintView.setText(hintText);
        // A string that was never set stays null, which TextUtils.isEmpty treats as empty, so that
        // view is hidden instead of leaving a blank line.
        titleView.setVisibility(TextUtils.isEmpty(titleText)?View.GONE:View.VISIBLE);
        hintView.setVisibility(TextUtils.isEmpty(hintText)?View.GONE:View.VISIBLE);
        confirmView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
    }

    @Override
    public void onBackPressed() {
        // Cancel is disabled, so dismiss() is what closes the dialog.
        super.onBackPressed();
        dismiss();
    }
}
