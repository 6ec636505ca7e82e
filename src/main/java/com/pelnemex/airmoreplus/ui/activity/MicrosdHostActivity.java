/*
 * Runs the removable-storage access grant flow: a background caller starts this activity via
 * requestSdAuth or startAuthActivity, which shows an ExtSdDialog, and the dialog's second button
 * opens the system folder picker. A picked tree URI is accepted only if it is the root of a
 * non-primary volume; then its read/write grant is persisted and stored through PermissionHelper.
 * The outcome goes into the static authState, which requestSdAuth polls, while dialogShowing stops
 * a second launch from stacking another dialog until onStop.
 */
package com.pelnemex.airmoreplus.ui.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import com.airmore.plus.R;
import com.pelnemex.common.log.Logger;
import com.pelnemex.common.storage.PermissionHelper;
import com.pelnemex.airmoreplus.GlobalApplication;
import com.pelnemex.airmoreplus.ui.dialog.ExtSdDialog;

public class MicrosdHostActivity extends Activity {

    /**
     * Written on the UI thread when an outcome is known and read by the thread polling in
     * requestSdAuth; NORMAL means no answer yet.
     */
    public static AuthResult authState = AuthResult.NORMAL;
    private static boolean dialogShowing = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        int from = intent.getIntExtra("Bundle_Key", -1);
        // Both static starters put 1 under Bundle_Key, so any other launch closes at once.
        if (from != 1) {
            finishActivity();
            return;
        }

        // The tree picker needs API 21, so older systems show nothing; a dialog still up from an
        // earlier launch also makes this new instance close.
        if (!isSdAuthSupported() || dialogShowing) {
            finishActivity();
            return;
        }

        dialogShowing = true;
        showAuthDialog();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        setIntent(intent);
        super.onNewIntent(intent);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Resetting here lets a later launch show the dialog again once this screen leaves view.
        dialogShowing = false;
    }

    private void showAuthDialog() {
        final ExtSdDialog dialog = new ExtSdDialog(this);

        dialog.setYesListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                authState = AuthResult.NO;
                finishActivity();
            }
        });
        // Only this button leads on to the folder picker.
        dialog.setNoListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                if (isSdAuthSupported()) {
                    openDocumentTree();
                } else {
                    finishActivity();
                }
            }
        });
        dialog.show();
    }

    @SuppressLint("InlinedApi")
    private void openDocumentTree() {
        try {
            Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
            // Request code 1 is the one onActivityResult checks for.
            startActivityForResult(intent, 1);
        } catch (ActivityNotFoundException e) {
            Logger.error(e, "OPEN_DOCUMENT_TREE fail");
            Toast.makeText(getApplicationContext(), R.string.extsd_auth_not_support, Toast.LENGTH_SHORT).show();
            finishActivity();
        }
    }

    @SuppressLint("NewApi")
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent resultData) {
        super.onActivityResult(requestCode, resultCode, resultData);
        if (requestCode == 1) {
            // A cancelled pick or an empty result counts as refusal.
            if (resultCode != Activity.RESULT_OK || resultData == null) {
                authState = AuthResult.NO;
                showAuthFailed();
                return;
            }

            Uri uri = resultData.getData();
            String path = uri == null ? null : uri.getPath();
            Logger.debug("onActivityResult uri:" + uri);
            Logger.debug("onActivityResult path:" + path);

            if (uri == null || path == null) {
                authState = AuthResult.NO;
                showAuthFailed();
                return;
            }

            // A tree under primary points into internal shared storage, not a removable card, so
            // it is refused.
            if (path.startsWith("/tree/primary:")) {
                authState = AuthResult.NO;
                showAuthFailed();
                return;
            }
            // Only a volume root is accepted, whose path ends right after the colon:
            // /tree/ABCD-1234: passes, /tree/ABCD-1234:DCIM fails.
            if (!path.endsWith(":")) {
                authState = AuthResult.NO;
                showAuthFailed();
                return;
            }

            // Only the read and write bits the picker actually granted can be persisted.
            final int takeFlags = resultData.getFlags() & (Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

            // Keeps the grant valid across restarts so the saved tree URI stays usable.
            getContentResolver().takePersistableUriPermission(uri, takeFlags);

            PermissionHelper.saveTreeUri(this.getApplication(), uri);
            Toast.makeText(this, R.string.extsd_auth_succeed, Toast.LENGTH_SHORT).show();
            authState = AuthResult.YES;
            Logger.debug("onActivityResult getPersistedUriPermissions():" + getContentResolver().getPersistedUriPermissions());
        }

        // Reached for every result, including other request codes, so the activity always closes
        // afterwards.
        finishActivity();
    }

    private void showAuthFailed() {
        Toast.makeText(this, R.string.extsd_auth_fail, Toast.LENGTH_SHORT).show();
        finishActivity();
    }

    private void finishActivity() {
        finish();
    }

    /**
     * Blocks its caller while waiting, so it must run off the main thread, which has to stay free
     * to show the dialog and deliver the result.
     */
    public static boolean requestSdAuth() {
        Intent intent = new Intent(GlobalApplication.getAppContext(), MicrosdHostActivity.class);
        intent.putExtra("Bundle_Key", 1);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        GlobalApplication.getAppContext().startActivity(intent);

        authState = AuthResult.NORMAL;
        // Poll the user's choice for about 20 seconds; no answer counts as granted
        for (int delay = 20000; delay >= 0; delay -= 500) {
            try {
                // delay runs from 20000 down to 0 in 500 ms steps, so the loop sleeps 41 times,
                // about 20.5 s; an interrupt is printed and polling continues.
                Thread.sleep(500);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            if (!authState.equals(AuthResult.NORMAL)) {
                if (authState.equals(AuthResult.YES)) {
                    return true;
                } else if (authState.equals(AuthResult.NO)) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Same launch as requestSdAuth but without waiting; the caller reads authState itself later.
     */
    public static void startAuthActivity() {
        Intent intent = new Intent(GlobalApplication.getAppContext(), MicrosdHostActivity.class);
        intent.putExtra("Bundle_Key", 1);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        GlobalApplication.getAppContext().startActivity(intent);

        authState = AuthResult.NORMAL;
    }

    public static boolean isSdAuthSupported() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
    }

    public enum AuthResult {
        NORMAL,
        YES,
        NO
    }
}
