/*
 * Checks a server for a newer app build, offers it in a dialog, downloads it with progress shown
 * in one notification, and starts installing the downloaded package. The constructor registers a
 * broadcast receiver, prepares the notification builder and wires an UpdateHelper listener.
 * requestUpdateCheck then starts the request, and the listener callbacks drive the dialog, the
 * notification and the install. Notification taps and dismissals come back as broadcasts carrying
 * a per-instance token, which the receiver matches before acting. The static checkUpdate limits
 * how often automatic checks run, and two version helpers keep the highest version seen in
 * preferences.
 */
package com.pelnemex.airmoreplus.data;

import android.app.Activity;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;
import android.view.View;
import android.widget.Toast;

import com.airmore.plus.R;
import com.pelnemex.common.ApkInstaller;
import com.pelnemex.common.network.NetUtils;
import com.pelnemex.common.prefs.PrefsStore;
import com.pelnemex.airmoreplus.fileutil.StorageUtil;
import com.pelnemex.airmoreplus.ui.dialog.UpdateDialog;
import com.app.update.UpdateHelper;
import com.app.update.UpdateInfo;
import com.app.update.UpdateListener;
import com.app.net.params.ApiParams;
import com.pelnemex.common.LocaleUtil;

import java.io.File;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

/**
 * 升级检查
 */

public class UpdateChecker {
    /**
     * Download folder and file name. The same pair is given to the downloader and used by
     * installApk to find the file.
     */
    private String downloadDir = StorageUtil.cachePath;
    private String apkFileName = "upgrade.apk";

    /**
     * Used only to host the update dialog; all other work goes through the application context.
     */
    private Activity activity;

    private Context appContext;

    private UpdateHelper updateManager;
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;

    /**
     * One fixed id, so each notify call replaces the same notification as the download moves
     * through its states.
     */
    private int notificationId = 106;
    /**
     * Set when an update is found, and read again by the receiver when a download is restarted
     * from the notification.
     */
    private UpdateInfo updateInfo;
    /**
     * When true, onNoUpdate shows no toast. checkUpdate always passes true.
     */
    private boolean manualCheck = false;

    /**
     * Registers a broadcast receiver on the application context. This instance releases it once
     * its notification can no longer send to it: no update, or the update dialog left without a
     * download.
     */
    public UpdateChecker(Activity activity) {
        this.activity = activity;
        appContext = activity.getApplicationContext();
        notificationManager = (NotificationManager) appContext.getSystemService(Context.NOTIFICATION_SERVICE);
        registerDownloadReceiver();
        initNotification();
        updateManager = new UpdateHelper(appContext);
        initCallbacks();
    }

    /**
     * Runs at most once per six hours, and only with a network. Example: a last check 7 hours ago
     * gives 25,200,000 ms, which is above 21,600,000, so a check runs; 5 hours ago does not. A
     * stored time in the future is reset to zero so it cannot block checks. The time is saved
     * before the request, so a failed check still counts.
     */
    public static void checkUpdate(Activity activity) {
        PrefsStore settings = PrefsStore.getInstance();
        long lastCheckTime = settings.get("base_info", "LAST_CHECK_TIME_KEY", 0L);
        long nowTime = System.currentTimeMillis();
        if (lastCheckTime > nowTime) {
            lastCheckTime = 0L;
        }
        //6 hours
        if (nowTime - lastCheckTime > 6 * 60 * 60 * 1000 && NetUtils.isNetworkAvailable(activity)) {
            settings.put("base_info", "LAST_CHECK_TIME_KEY", nowTime);
            new UpdateChecker(activity).requestUpdateCheck(true);
        }
    }

    private void initCallbacks() {
        updateManager.setListener(new UpdateListener() {
            @Override
            public void onCheckStart() {

            }

            @Override
            public void onNoUpdate() {
                unregisterDownloadReceiver();
                if (!manualCheck) {
                    Toast.makeText(appContext, appContext.getString(R.string.update_version_newest), Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onUpdateFound(int newInfo, Object response) {
                // Only a value of 1 counts as an update. Any other value releases the receiver
                // just as when no update exists.
                if (newInfo == 1) {
                    updateInfo = (UpdateInfo) response;
                    final String title = appContext.getString(R.string.update_dialog_title) + " (v" + updateInfo.version + ")";
                    String describe = null;

                    if (updateInfo.changelog != null && updateInfo.changelog.size() > 0) {
                        // The changelog is looked up by language key: the current locale's key
                        // first, then English. describe stays null when both are missing.
                        describe = updateInfo.changelog.get(LocaleUtil.getLanguageKey(Locale.getDefault().toString()));
                        if (TextUtils.isEmpty(describe)) {
                            describe = updateInfo.changelog.get("en");
                        }
                    }

                    // The dialog needs a live activity. Without one, nothing can lead to a
                    // download, so the receiver is released.
                    if (activity == null || activity.isFinishing()) {
                        unregisterDownloadReceiver();
                        return;
                    }

                    final UpdateDialog dialog = new UpdateDialog(activity);
                    dialog.setContent(title, describe);
                    dialog.setCancelListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dialog.dismiss();
                            unregisterDownloadReceiver();
                        }
                    });
                    dialog.setConfirmListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dialog.dismiss();
                            updateManager.downloadUpdate(updateInfo, downloadDir, apkFileName);
                            // Posts the notification at 0% right away; progress callbacks replace
                            // it through the same id.
                            notificationManager.notify(notificationId, notificationBuilder.build());
                        }
                    });
                    dialog.show();

                    // Recorded only when the dialog was actually shown.
                    saveLatestVersion(updateInfo.version);
                } else {
                    unregisterDownloadReceiver();
                }
            }

            @Override
            public void onProgress(int percent, int max) {
                // Scales to a percentage with integer division and clamps it to 0..100. For
                // example, 512 of 2048 gives 25.
                percent = percent * 100 / max;
                if (percent > 100) {
                    percent = 100;
                }
                if (percent < 0) {
                    percent = 0;
                }

                notificationBuilder.setContentTitle(appContext.getString(R.string.update_notifi_title_downloading));
                notificationBuilder.setContentText(appContext.getString(R.string.update_notifi_download_rogress) + percent + "%");
                notificationBuilder.setContentIntent(createActivityIntent(0));
                notificationBuilder.setProgress(100, percent, false);
                notificationManager.notify(notificationId, notificationBuilder.build());
            }

            @Override
            public void onDownloadStart() {

            }

            @Override
            public void onDownloadComplete() {
                final String info = appContext.getString(R.string.update_notifi_title_download_finish);
                // setProgress(0, 0, false) removes the bar, and autoCancel lets a tap clear the
                // notification. The tap sends the install broadcast.
                notificationBuilder.setContentTitle(info).setContentText(appContext.getString(R.string.update_notifi_click_install)).setProgress(0, 0, false);
                notificationBuilder.setAutoCancel(true);
                notificationBuilder.setContentIntent(createInstallIntent());

                notificationManager.notify(notificationId, notificationBuilder.build());
                // Start install
                Toast.makeText(appContext, info, Toast.LENGTH_SHORT).show();
                // Installation also starts at once, so tapping the notification is a second route
                // to the same installer.
                installApk();
            }

            @Override
            public void onDownloadCancelled() {

            }

            @Override
            public void onError() {
                // Stops the helper, then turns the notification into a retry. Tapping it sends the
                // download broadcast, which restarts the download with the kept updateInfo.
                updateManager.cancel();

                final String info = appContext.getString(R.string.update_notifi_title_download_fail);
                notificationBuilder.setContentTitle(info);
                notificationBuilder.setContentIntent(createDownloadIntent());
                notificationManager.notify(notificationId, notificationBuilder.build());
                Toast.makeText(appContext, info, Toast.LENGTH_SHORT).show();
            }
        });
    }


    /**
     * Releases the receiver if it is still registered when the object is finalized. The flag check
     * in unregisterDownloadReceiver turns a repeat release into a no-op.
     */
    @SuppressWarnings("all")
    @Override
    protected void finalize() throws Throwable {
        super.finalize();
        unregisterDownloadReceiver();
    }


    /**
     * The server URL can be overridden with the update.url system property; request parameters
     * come from ApiParams.
     */
    public void requestUpdateCheck(boolean manualCheck) {
        this.manualCheck = manualCheck;
        Map<String, String> paramsMap = ApiParams.build();
        updateManager.checkUpdate(System.getProperty("update.url", "https://support.vendor.example/api/client"), paramsMap);
    }

    /**
     * Sets the starting state shown before the first progress callback. On API 11 and later,
     * dismissing the notification sends the retry broadcast, which the receiver handles by
     * cancelling the download.
     */
    private void initNotification() {
        notificationBuilder = new NotificationCompat.Builder(appContext);
        notificationBuilder.setWhen(System.currentTimeMillis())
                .setContentIntent(createActivityIntent(0))
                .setOngoing(false)
                .setSmallIcon(R.mipmap.logo_am);

        notificationBuilder.setContentTitle(appContext.getString(R.string.update_notifi_title_wait_download));
        notificationBuilder.setContentText(appContext.getString(R.string.update_notifi_download_rogress) + "0%");
        notificationBuilder.setTicker(appContext.getString(R.string.update_notifi_title_start_download));

        notificationBuilder.setProgress(100, 0, false);
        if (android.os.Build.VERSION.SDK_INT >= 11) {
            notificationBuilder.setDeleteIntent(createRetryIntent());
        }
    }

    public PendingIntent createActivityIntent(int flags) {
        Intent intent = new Intent();
        PendingIntent pendingIntent = PendingIntent.getActivity(appContext, 0, intent, flags);
        return pendingIntent;
    }

    /**
     * Each broadcast uses its own request code (1, 2, 3) because PendingIntent matching ignores
     * extras. With one shared code, FLAG_UPDATE_CURRENT would make the three share one intent and
     * the last extras would win. setPackage limits delivery to this app.
     */
    public PendingIntent createDownloadIntent() {
        Intent intent = new Intent(UPDATE_DOWNLOAD_INTENT_ACTIONS);
        intent.setPackage(appContext.getPackageName());
        intent.putExtra(INTENT_ID_TAG, UPDATE_INTENT_ID_DOWNLOAD_TAG);
        intent.putExtra(INTENT_TOKEN_TAG, intentToken);
        return PendingIntent.getBroadcast(appContext, 1, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    public PendingIntent createRetryIntent() {
        Intent intent = new Intent(UPDATE_DOWNLOAD_INTENT_ACTIONS);
        intent.setPackage(appContext.getPackageName());
        intent.putExtra(INTENT_ID_TAG, UPDATE_INTENT_ID_RETRY_TAG);
        intent.putExtra(INTENT_TOKEN_TAG, intentToken);
        return PendingIntent.getBroadcast(appContext, 2, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    public PendingIntent createInstallIntent() {
        Intent intent = new Intent(UPDATE_DOWNLOAD_INTENT_ACTIONS);
        intent.setPackage(appContext.getPackageName());
        intent.putExtra(INTENT_ID_TAG, UPDATE_INTENT_ID_INSTALL_TAG);
        intent.putExtra(INTENT_TOKEN_TAG, intentToken);
        return PendingIntent.getBroadcast(appContext, 3, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * Acts only on this class's action and this instance's token, so broadcasts from another
     * UpdateChecker's notification or from another sender are ignored. A missing id reads as -1
     * and matches no case.
     */
    public BroadcastReceiver downloadReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (UPDATE_DOWNLOAD_INTENT_ACTIONS.equals(action)
                    && intentToken.equals(intent.getStringExtra(INTENT_TOKEN_TAG))) {
                int id = intent.getIntExtra(INTENT_ID_TAG, -1);
                switch (id) {
                    // The retry id, sent when the notification is dismissed, only cancels the
                    // running download.
                    case UPDATE_INTENT_ID_RETRY_TAG: {
                        if (updateManager != null) {
                            updateManager.cancel();
                        }
                    }
                    break;
                    case UPDATE_INTENT_ID_DOWNLOAD_TAG: {
                        if (updateInfo != null) {
                            updateManager.downloadUpdate(updateInfo, downloadDir, apkFileName);
                        }
                    }
                    break;
                    case UPDATE_INTENT_ID_INSTALL_TAG: {
                        installApk();
                    }
                    break;
                }
            }
        }
    };

    private static final String UPDATE_DOWNLOAD_INTENT_ACTIONS = "com.vendor.notifications.update.intent.action";
    private static final String INTENT_ID_TAG = "intent_id_tag";
    private static final String INTENT_TOKEN_TAG = "intent_token_tag";
    /**
     * A new random value for each instance, placed in every PendingIntent and checked by the
     * receiver.
     */
    private final String intentToken = UUID.randomUUID().toString();
    private static final int UPDATE_INTENT_ID_RETRY_TAG = 1;
    private static final int UPDATE_INTENT_ID_DOWNLOAD_TAG = 2;
    private static final int UPDATE_INTENT_ID_INSTALL_TAG = 3;

    /**
     * Tracks registration because unregisterReceiver throws IllegalArgumentException for a
     * receiver that is not registered. The flag lets several paths release the receiver without
     * that exception.
     */
    private boolean receiverRegistered;

    /**
     * Called once by the constructor. Registering on the application context lets the receiver
     * outlive the activity.
     */
    public void registerDownloadReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(UPDATE_DOWNLOAD_INTENT_ACTIONS);
        appContext.registerReceiver(downloadReceiver, filter);
        receiverRegistered = true;
    }

    private void unregisterDownloadReceiver() {
        if (receiverRegistered) {
            receiverRegistered = false;
            appContext.unregisterReceiver(downloadReceiver);
        }
    }

    /**
     * Falls back to the cache path if the folder field is null, then hands the file
     * downloadDir/apkFileName to the installer.
     */
    private void installApk() {
        if (downloadDir == null) {
            downloadDir = StorageUtil.cachePath;
        }
        File downloadApk = new File(downloadDir, apkFileName);
        ApkInstaller.install(appContext, downloadApk);

    }

    /**
     * Keeps the stored value as the highest version seen. It is replaced only when compareVersions
     * says the new one is greater, so an older server reply cannot lower it.
     */
    private void saveLatestVersion(String version) {
        if (TextUtils.isEmpty(version)) {
            return;
        }

        PrefsStore settings = PrefsStore.getInstance();
        if (UpdateHelper.compareVersions(version, settings.get("base_info", "LATEST_CHECK_VERSION_KEY", "")) > 0) {
            settings.put("base_info", "LATEST_CHECK_VERSION_KEY", version);
        }
    }

    /**
     * Returns the stored latest version when one exists and ignores the argument. Otherwise it
     * stores the argument and returns it, so the first call seeds the preference.
     */
    public static String resolveLatestVersion(String currentVersion) {
        PrefsStore settings = PrefsStore.getInstance();
        String latest = settings.get("base_info", "LATEST_CHECK_VERSION_KEY", "");
        if (TextUtils.isEmpty(latest)) {
            settings.put("base_info", "LATEST_CHECK_VERSION_KEY", currentVersion);
        } else {
            currentVersion = latest;
        }

        return currentVersion;
    }

}
