/*
 * Shows a non-cancelable prompt asking the user to accept or refuse a remote address, with a
 * countdown on the refuse label. Labels change only through the main-looper handler: message 1
 * shows the address and message 3 redraws the refuse label. A background thread ticks once per
 * second; if no button was pressed, it reports status 5 to the listener when it ends. Accept
 * reports 1, and refuse or the back key reports 3. Set the listener before show, because without
 * one, presses neither set decided nor report anything.
 */
package com.pelnemex.airmore.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.airmore.plus.R;

/**
 * Authorization dialog
 */
public class AuthDialog extends AlertDialog {
    private TextView remoteAddrView;
    private TextView acceptView, refuseView;
    private Activity activity;
    /**
     * Starts at 30; the countdown thread stops once it reaches 1, after 29 ticks of about one
     * second each.
     */
    private int countdown = 30;
    private String remoteAddr;
    private String refuseText;
    /**
     * Set by accept or refuse; it ends the countdown loop and suppresses the status 5 result.
     */
    private boolean decided = false;
    private ResultListener listener;

    private Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    // setRemoteAddr may run before show, while this view is still null. The
                    // message is handled only after the current main-thread work, so the view
                    // exists by then as long as show runs in that same work.
                    remoteAddrView.setText(remoteAddr);
                    break;
                case 3:
                    StringBuilder rejectMsgBuilder = new StringBuilder();
                    rejectMsgBuilder.append(refuseText);
                    rejectMsgBuilder.append(" (");
                    // Pads to two digits, so a countdown of 7 gives the refuse text followed by "
                    // (07)".
                    if (countdown < 10)
                        rejectMsgBuilder.append("0");
                    rejectMsgBuilder.append(countdown);
                    rejectMsgBuilder.append(")");
                    refuseView.setText(rejectMsgBuilder.toString());
                    break;
            }
        }
    };

    public AuthDialog(Activity activity) {
        super(activity);
        this.activity = activity;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.dialog_am_authorization);

        remoteAddrView = findViewById(R.id.tv_remote_addr);
        acceptView = findViewById(R.id.accept);
        refuseView = findViewById(R.id.refuse);

        acceptView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onAccept();
            }
        });
        refuseView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onRefuse();
            }
        });

        loadRefuseText();
        startCountdown();
        // Sizes the window last, once the content view is set.
        applyWindowWidth();
    }

    private void applyWindowWidth() {
        Display display = activity.getWindowManager().getDefaultDisplay();
        WindowManager.LayoutParams p = getWindow().getAttributes();
        Double width = Double.valueOf(display.getWidth());
        // Width is 80% of the display width, for example 1080 px gives 864 px.
        p.width = (int) (width * 0.80);
        getWindow().setAttributes(p);

        // With outside taps and cancel disabled, only the buttons, the back key or the countdown
        // can end the prompt.
        setCanceledOnTouchOutside(false);
        setCancelable(false);
    }

    private void loadRefuseText() {
        refuseText = getContext().getString(R.string.refuse);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        onRefuse();
    }

    private void startCountdown() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Each tick sends a redraw and then decrements; the handler reads countdown when
                // it runs, so the label can show the already decremented value.
                while (!decided && countdown > 1) {
                    handler.sendEmptyMessage(3);
                    countdown--;
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException ex) {
                        ex.printStackTrace();
                    }
                }
                // This runs on the countdown thread, so the listener receives status 5 off the
                // main thread.
                if (!decided && listener != null) {
                    listener.onResult(5, remoteAddr);
                }
            }
        }).start();
    }

    public void onAccept() {
        // Without a listener the press is ignored and the countdown keeps running.
        if (listener != null) {
            decided = true;
            listener.onResult(1, remoteAddr);
        }
    }

    public void onRefuse() {
        if (listener != null) {
            decided = true;
            listener.onResult(3, remoteAddr);
        }
    }

    public void setRemoteAddr(String remoteAddr) {
        this.remoteAddr = remoteAddr;
        handler.sendEmptyMessage(1);
    }

    public void setListener(ResultListener listener) {
        this.listener = listener;
    }

    public interface ResultListener {
        void onResult(int status, String ipAddr);
    }
}
