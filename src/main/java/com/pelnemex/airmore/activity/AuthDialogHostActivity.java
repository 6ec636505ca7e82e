/*
 * Shows AuthDialog from a context that has no UI. start passes the remote IP in the intent, and
 * onCreate builds and shows the dialog. Whatever result the dialog reports is forwarded to the
 * BridgeRegistry status listener, after which the dialog is dismissed and the activity finishes
 * 300 ms later through the main-looper handler.
 */
package com.pelnemex.airmore.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.pelnemex.airmore.dialog.AuthDialog;
import com.pelnemex.airmore.bridge.BridgeRegistry;
import com.pelnemex.airmoreplus.GlobalApplication;

/**
 * Authorization dialog host activity
 */
public class AuthDialogHostActivity extends Activity {
    private static final String EXTRA_IP = "IP_KEY";
    private Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
        }
    };
    private AuthDialog dialog;

    /**
     * FLAG_ACTIVITY_NEW_TASK is required because the application context used here is not an
     * activity.
     */
    public static void start(String ipAddr) {
        Intent intent = new Intent(GlobalApplication.getAppContext(), AuthDialogHostActivity.class);
        intent.putExtra(EXTRA_IP, ipAddr);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        GlobalApplication.getAppContext().startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String ipAddr = getIntent().getStringExtra(EXTRA_IP);
        dialog = new AuthDialog(this);
        dialog.setRemoteAddr(ipAddr);
        // Status 1, 3 or 5 from the dialog is forwarded unchanged; status 5 arrives on the
        // dialog's countdown thread rather than the main thread.
        dialog.setListener(new AuthDialog.ResultListener() {
            @Override
            public void onResult(int status, String ipAddr) {
                BridgeRegistry.StatusListener statusListener = BridgeRegistry.getInstance().getStatusListener();
                if (statusListener != null) {
                    statusListener.onStatusChanged(status, ipAddr);
                }
                dialog.dismiss();
                finishDelayed();
            }
        });
        dialog.show();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // Keeps getIntent current for a reused instance; onCreate does not run again, so a dialog
        // already showing keeps its old address.
        setIntent(intent);
        super.onNewIntent(intent);
    }

    private void finishDelayed() {
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                finish();
            }
        }, 300);
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // Dismissing here keeps the dialog from leaking its window when the activity is destroyed.
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
        super.onDestroy();
    }
}
