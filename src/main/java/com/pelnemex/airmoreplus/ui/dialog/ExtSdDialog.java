/*
 * Shows a fixed-layout dialog with two buttons, sized to 90% of the screen width and 60% of its
 * height, that outside touches and back presses do not cancel. The listeners are read once in
 * onCreate, so they must be set before the dialog is first shown.
 */
package com.pelnemex.airmoreplus.ui.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Bundle;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.airmore.plus.R;

/**
 *  外置SD卡引导
 */
public class ExtSdDialog extends AlertDialog {
    /**
     * Used only to read the display size when sizing the window.
     */
    private Activity activity;
    private TextView yesView;
    private TextView noView;
    private View.OnClickListener yesListener;
    private View.OnClickListener noListener;

    public void setYesListener(View.OnClickListener l) {
        this.yesListener = l;
    }

    public void setNoListener(View.OnClickListener l) {
        this.noListener = l;
    }

    public ExtSdDialog(Activity context) {
        super(context);
        activity = context;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.dialog_extsd);
        yesView = (TextView) findViewById(R.id.tv_yes);
        noView = (TextView) findViewById(R.id.tv_no);
        // Listeners are bound right after the views are found and before the window is sized.
        bindListeners();
        setCanceledOnTouchOutside(false);
        setCancelable(false);
        applyWindowSize();
    }

    private void applyWindowSize() {
        //获取Dialog布局参数(即设置宽高)
        Display d = activity.getWindowManager().getDefaultDisplay(); // 为获取屏幕宽、高
        WindowManager.LayoutParams params = getWindow().getAttributes();
        // For example, a 1080x1920 display gives a 972x1152 window.
        params.height = (int) (d.getHeight() * 0.6);
        params.width = (int) (d.getWidth() * 0.9);
        getWindow().setAttributes(params);

        // Repeats the flags already set in onCreate.
        setCanceledOnTouchOutside(false);
        setCancelable(false);
    }

    /**
     * A null listener leaves its button with no click action.
     */
    private void bindListeners() {
        noView.setOnClickListener(yesListener);
        yesView.setOnClickListener(noListener);
    }
}
