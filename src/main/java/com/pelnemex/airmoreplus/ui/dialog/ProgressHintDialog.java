/*
 * Shows a non-cancelable AlertDialog holding a single hint text, with its width set to 80% of the
 * activity's display. The hint is fixed at construction and applied when onCreate builds the
 * views, and no method changes it later.
 */
package com.pelnemex.airmoreplus.ui.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Bundle;
import android.view.Display;
import android.view.WindowManager;
import android.widget.TextView;

import com.airmore.plus.R;

public class ProgressHintDialog extends AlertDialog
{
    private String hint;
    private TextView hintView;
    private Activity activity;

    public ProgressHintDialog(Activity activity, String hint)
    {
        super(activity);
        this.activity = activity;
        this.hint = hint;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_progress);
        initViews();
        setupWindow();
    }

    private void setupWindow()
    {
        Display _display = activity.getWindowManager().getDefaultDisplay();
        WindowManager.LayoutParams _p = getWindow().getAttributes();
        // For example, a 1080-pixel-wide display gives a dialog 864 pixels wide; the cast drops
        // any fraction.
        _p.width = (int)(_display.getWidth() * 0.8);
        getWindow().setAttributes(_p);
        setCanceledOnTouchOutside(false);
        // Neither back presses nor outside touches close it, so the caller must dismiss it.
        setCancelable(false);
    }

    private void initViews()
    {
        hintView = (TextView)findViewById(R.id.tv_hint);
        hintView.setText(hint);
    }
}
