/*
 * Shows a non-cancelable transfer progress dialog with a title, a progress bar, the transferred
 * and total sizes, the speed and a cancel button. The caller feeds it byte counts through
 * updateProgress, which does nothing until the dialog is showing. The cancel handler can be set
 * before or after onCreate: it is stored, applied at once if the button exists, and applied again
 * when initViews looks up the views.
 */
package com.pelnemex.airmoreplus.ui.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.airmore.plus.R;
import com.pelnemex.airmoreplus.ui.dialog2.SizeFormatter;

public class TransferProgressDialog extends AlertDialog
{
    private String title;
    private TextView titleView;
    private ProgressBar progressBar;
    private TextView speedView;
    private TextView transferredView;
    private ImageView cancelButton;
    private Activity activity;
    private View.OnClickListener cancelListener;

    public void setCancelListener(View.OnClickListener cancelListener)
    {
        this.cancelListener = cancelListener;
        // The button exists only after onCreate; earlier calls are applied from the stored field
        // in initViews.
        if(cancelButton != null)
        {
            cancelButton.setOnClickListener(cancelListener);
        }
    }

    public TransferProgressDialog(Activity activity, String title)
    {
        super(activity);
        this.activity = activity;
        this.title = title;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_progress_bar);
        initViews();
        setupWindow();
    }

    private void setupWindow()
    {
        Display _display = activity.getWindowManager().getDefaultDisplay();
        WindowManager.LayoutParams _p = getWindow().getAttributes();
        _p.width = (int)(_display.getWidth() * 0.9);
        getWindow().setAttributes(_p);
        setCanceledOnTouchOutside(false);
        setCancelable(false);
    }

    private void initViews()
    {
        titleView = (TextView)findViewById(R.id.tv_title);
        progressBar = (ProgressBar)findViewById(R.id.pb_transfer);
        cancelButton = (ImageView)findViewById(R.id.iv_cancel);
        transferredView = (TextView)findViewById(R.id.tv_transferred);
        speedView = (TextView)findViewById(R.id.tv_speed);

        if(cancelListener != null)
        {
            cancelButton.setOnClickListener(cancelListener);
        }

        // A null or empty title leaves the layout's own title text in place.
        if(!TextUtils.isEmpty(title))
        {
            titleView.setText(title);
        }
    }

    public void updateProgress(long transferred, long total, long speed)
    {
        // Views are looked up in onCreate, so calls made before the dialog is shown are skipped
        // and leave no state behind.
        if(isShowing())
        {
            // progress is expressed in hundredths of a percent
            int percentage = 0;
            // A total of zero or less leaves the bar at 0 instead of dividing by zero.
            if(total > 0)
            {
                // For example, 512 of 2048 bytes gives 512 * 10000 / 2048 = 2500; the
                // multiplication is done in long before the cast, so it holds until transferred
                // nears 9.2e14.
                percentage = (int)(transferred * 10000 / total);
            }

            progressBar.setProgress(percentage);
            StringBuilder builder = new StringBuilder();
            builder.append(SizeFormatter.formatSize(activity, transferred));
            builder.append("/");
            builder.append(SizeFormatter.formatSize(activity, total));
            String progressInfo = builder.toString();
            // The speed is formatted like a size, with "/s" appended.
            String speedInfo = SizeFormatter.formatSize(activity, speed) + "/s";
            transferredView.setText(progressInfo);
            speedView.setText(speedInfo);
        }
    }
}
