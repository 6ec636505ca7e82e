/*
 * Shows an update prompt with a title, an HTML change log in a WebView and confirm and cancel
 * buttons, sized to half the display's height and 90% of its width. Content and listeners are only
 * stored by their setters and are read once in onCreate, so they must be set before the dialog is
 * first shown.
 */
package com.pelnemex.airmoreplus.ui.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Bundle;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.TextView;

import com.airmore.plus.R;

public class UpdateDialog extends AlertDialog
{
    private String title;
    private String logHtml;
    private Activity activity;
    private TextView titleView;
    private TextView yesView;
    private TextView noView;
    private WebView logView;
    private View.OnClickListener confirmListener;
    private View.OnClickListener cancelListener;

    public UpdateDialog(Activity activity)
    {
        super(activity);
        this.activity = activity;
    }

    /**
     * Values set after the dialog has been created are not shown, because only onCreate reads
     * them.
     */
    public void setContent(String title, String logHtml)
    {
        this.title = title;
        this.logHtml = logHtml;
    }

    public void setCancelListener(View.OnClickListener listener)
    {
        this.cancelListener = listener;
    }

    public void setConfirmListener(View.OnClickListener listener)
    {
        this.confirmListener = listener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_update);
        titleView = (TextView)findViewById(R.id.tv_title);
        yesView = (TextView)findViewById(R.id.tv_yes);
        noView = (TextView)findViewById(R.id.tv_no);
        logView =(WebView)findViewById(R.id.wv_update_log);
        logView.getSettings().setDefaultTextEncodingName("UTF-8");
        // Binds whatever listeners are stored at this point; a null listener leaves that button
        // without a handler.
        bindListeners();
        // Set here as well as in setupWindow, because setupWindow returns early when the activity
        // is gone or finishing.
        setCanceledOnTouchOutside(false);
        setCancelable(false);

        // With no HTML, the WebView stays blank.
        if(logHtml != null)
        {
            // The charset is given explicitly, and the data is passed as-is, not URL-encoded.
            logView.loadDataWithBaseURL(null, logHtml, "text/html", "UTF-8", null);
        }

        titleView.setText(title);
        setupWindow();
    }

    private void setupWindow()
    {
        // Skips sizing when there is no usable activity, and the window keeps its default size.
        if(activity == null || activity.isFinishing())
        {
            return;
        }

        Display _display = activity.getWindowManager().getDefaultDisplay();
        WindowManager.LayoutParams _p = getWindow().getAttributes();
        // For example, a 1920 by 1080 display gives a window 960 pixels high and 972 pixels wide.
        _p.height = (int)(_display.getHeight() * 0.5);
        _p.width = (int)(_display.getWidth() * 0.9);
        getWindow().setAttributes(_p);
        setCanceledOnTouchOutside(false);
        setCancelable(false);
    }

    private void bindListeners()
    {
        noView.setOnClickListener(cancelListener);
        yesView.setOnClickListener(confirmListener);
    }

}
