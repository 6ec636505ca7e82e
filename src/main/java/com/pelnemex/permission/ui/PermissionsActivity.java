package com.pelnemex.permission.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;

import com.pelnemex.airmoreplus.GlobalApplication;
import com.pelnemex.permission.ResourceIds;

/**
 * Asks for the runtime permissions it is given. When one is refused and help is wanted, a dialog
 * explains why and offers the app's settings page or quitting; otherwise the screen just closes.
 */
public class PermissionsActivity extends Activity {
    private static final String EXTRA_PERMISSIONS = "permissions";
    private static final String EXTRA_SHOW_HELP = "show_help";
    private static final int REQUEST_CODE = 0;

    /**
     * Can be called with the application context from any thread: the screen opens in a new task.
     */
    public static void start(Context context, boolean showHelp, String[] permissions) {
        Intent intent = new Intent(context, PermissionsActivity.class);
        intent.putExtra(EXTRA_PERMISSIONS, permissions);
        intent.putExtra(EXTRA_SHOW_HELP, showHelp);
        // Needed to start an activity from a context that is not one.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(ResourceIds.StringIds.permission_title);
        String[] permissions = getIntent().getStringArrayExtra(EXTRA_PERMISSIONS);
        // Before M the permissions were granted at install, so there is nothing to ask.
        if (savedInstanceState == null && permissions != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            requestPermissions(permissions, REQUEST_CODE);
        } else if (savedInstanceState == null) {
            finish();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        boolean granted = true;
        // Empty results, as when the request is interrupted, leave granted true and the screen
        // closes.
        for (int result : grantResults) {
            granted &= result == PackageManager.PERMISSION_GRANTED;
        }
        if (granted || !getIntent().getBooleanExtra(EXTRA_SHOW_HELP, false)) {
            finish();
        } else {
            showHelpDialog();
        }
    }

    private void showHelpDialog() {
        new AlertDialog.Builder(this)
                .setTitle(ResourceIds.StringIds.help_title)
                .setMessage(ResourceIds.StringIds.help_text)
                .setCancelable(false)
                .setPositiveButton(ResourceIds.StringIds.settings, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                        // The package: URI opens this app's own details page.
                        intent.setData(Uri.parse("package:" + getPackageName()));
                        startActivity(intent);
                        // Closes at once; the permissions are not checked again on return.
                        finish();
                    }
                })
                .setNegativeButton(ResourceIds.StringIds.quit, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                        GlobalApplication.getInstance().exitApp();
                    }
                })
                .show();
    }
}
