/*
 * Settings screen in which rows open the Wi-Fi, storage-path and notification screens or clear the
 * cache, and four toggles flip their selected state and write the new value into AppSettings. The
 * storage row starts SelectPathActivity with request code 1, and onActivityResult applies the
 * returned path. The cache size is measured on a TaskExecutor thread on each onResume and after a
 * clear, then written to the page through the main handler. cacheSize is the value shared between
 * those two threads.
 */
package com.pelnemex.airmoreplus.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.format.Formatter;
import android.util.Log;
import android.view.View;

import com.airmore.plus.R;
import com.app.activity.ActivityStack;
import com.pelnemex.common.thread.TaskExecutor;
import com.pelnemex.common.util.CacheKeys;
import com.pelnemex.airmore.file.AppStorage;
import com.pelnemex.airmore.service.NotificationSettings;
import com.pelnemex.airmoreplus.data.AppSettings;
import com.pelnemex.airmoreplus.fileutil.StorageUtil;
import com.pelnemex.airmoreplus.ui.binding.SettingsPage;
import com.pelnemex.mvpframe.presenter.PresenterActivity;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;

/**
 * 设置界面
 */
public class SettingActivity extends PresenterActivity<SettingsPage> implements View.OnClickListener {

    private final String TAG = "SettingActivity";
    /**
     * Written by the background measurement and read by the runnable it posts to the main thread.
     */
    private long cacheSize = 0;
    /**
     * Subtracted from the measured cache size only when the size is at least this large.
     */
    private final int reservedBytes = 31;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        ActivityStack.getInstance().addActivity(this);
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onDestroy() {
        ActivityStack.getInstance().removeActivity(this);
        super.onDestroy();
    }

    @Override
    protected Class<SettingsPage> getDelegateClass() {
        return SettingsPage.class;
    }

    @Override
    protected void bindEventListener() {
        super.bindEventListener();
        viewDelegate.backIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finishWithAnimation();
            }
        });

        // All rows and toggles share this activity's onClick, which dispatches on the view id.
        viewDelegate.wifiRow.setOnClickListener(this);
        viewDelegate.storageRow.setOnClickListener(this);
        viewDelegate.clearCacheRow.setOnClickListener(this);
        viewDelegate.desktopNotificationRow.setOnClickListener(this);
        viewDelegate.hiddenFilesToggle.setOnClickListener(this);
        viewDelegate.autoUpdateToggle.setOnClickListener(this);
        viewDelegate.errorReportToggle.setOnClickListener(this);
        viewDelegate.audioToggle.setOnClickListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Measured on every resume, so returning from other screens refreshes the shown size.
        refreshCacheSize();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            //WiFi设置
            case R.id.rl_device_wifi:
                startActivity(new Intent(SettingActivity.this, DeviceWifiActivity.class));
                overridePendingTransition(R.anim.translate_right_in, R.anim.translate_left_out);
                break;

            //存储位置
            case R.id.rl_default_storage:
                // Request code 1 is matched in onActivityResult.
                startActivityForResult(new Intent(this, SelectPathActivity.class), 1);
                overridePendingTransition(R.anim.translate_right_in, R.anim.translate_left_out);
                break;

            //清除缓存
            case R.id.rl_clear_cache:
                clearCache();
                break;

            //桌面通知
            case R.id.rl_desktop_notification:
                NotificationSettings.openNotificationSettings(this);
                break;

            //隐藏文件
            case R.id.toggle_display_hidden_files:
                // Each toggle reads the view's selected state, inverts it and stores the inverse,
                // so the shown state and the stored setting change together; for example, a
                // selected toggle becomes unselected and its setting is set to false.
                boolean needShowHiddenFiles = viewDelegate.hiddenFilesToggle.isSelected();
                viewDelegate.hiddenFilesToggle.setSelected(!needShowHiddenFiles);
                AppSettings.getInstance().setDisplayHiddenFiles(!needShowHiddenFiles);
                break;

            //自动检测更新
            case R.id.toggle_auto_check_update:
                boolean needCheckVersion = viewDelegate.autoUpdateToggle.isSelected();
                viewDelegate.autoUpdateToggle.setSelected(!needCheckVersion);
                AppSettings.getInstance().setAutoCheckVersionToggle(!needCheckVersion);
                break;

            //发送错误报告
            case R.id.toggle_send_error_report:
                boolean needSendReport = viewDelegate.errorReportToggle.isSelected();
                viewDelegate.errorReportToggle.setSelected(!needSendReport);
                AppSettings.getInstance().setPostCrashLogToggle(!needSendReport);
                break;

            //建议任务完成后播放声音
            case R.id.toggle_task_finish_audio:
                boolean needAudio = viewDelegate.audioToggle.isSelected();
                viewDelegate.audioToggle.setSelected(!needAudio);
                AppSettings.getInstance().setTaskFinishPlayAudioToggle(!needAudio);
                break;

            default:
                break;
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finishWithAnimation();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // resultCode is not checked. When SelectPathActivity closes without a result (back press,
        // or an empty path), data is null and nothing changes.
        if (requestCode == 1 && data != null) {
            String selectedPath = data.getStringExtra("path");
            Log.d(TAG, "selectedPath : " + selectedPath);
            if (TextUtils.isEmpty(selectedPath)) {
                return;
            }

            File file = new File(selectedPath);
            // The path is applied only if it still exists, is writable and passes
            // AppStorage.initSaveDirs (which makes the app folders in it); otherwise the previous root is kept silently.
            if (file.exists() && file.canWrite() && AppStorage.initSaveDirs(selectedPath)) {
                viewDelegate.appRootPathText.setText(selectedPath);
                AppSettings.getInstance().setAppSaveRootPath(selectedPath);
            }
        }
    }

    private void refreshCacheSize() {
        TaskExecutor.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                String cachePath = StorageUtil.cachePath;
                // With no cache path nothing is measured or posted, so the shown size keeps its
                // previous text.
                if (!TextUtils.isEmpty(cachePath)) {
                    File cacheFolder = new File(cachePath);
                    cacheSize = CacheKeys.getFileSize(cacheFolder, true);
                    // For example, a 1000-byte cache shows as 969 bytes, while a 20-byte cache
                    // stays 20 because the subtraction is skipped below 31.
                    if (cacheSize >= reservedBytes) {
                        cacheSize = cacheSize - reservedBytes;
                    }
                    // The text is set on the main thread through the handler, 50 ms after the
                    // measurement.
                    getHandler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // Skips the update when the screen is finishing, since its views may
                            // already be going away.
                            if (SettingActivity.this == null || isFinishing()) {
                                return;
                            }

                            // formatShortFileSize renders the byte count in a short human-readable
                            // unit for the current locale.
                            String cacheSizeStr = Formatter.formatShortFileSize(getApplicationContext(), cacheSize);
                            viewDelegate.cacheSizeText.setText(cacheSizeStr);
                        }
                    }, 50);
                }
            }
        });
    }

    /**
     * The toast appears immediately. The deletion, the image loader's disk cache clear, and the size refresh all run off
     * the UI thread, in that order.
     */
    private void clearCache() {
        viewDelegate.showToast(getString(R.string.dialog_deleting_hint));
        TaskExecutor.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                String cachePath = StorageUtil.cachePath;
                CacheKeys.deleteFile(new File(cachePath), true);
                ImageLoader.getInstance().clearDiskCache();
                // Called from the worker thread, this submits a new measuring task rather than
                // measuring inline.
                refreshCacheSize();
            }
        });
    }

    /**
     * Used by the back icon and the back key, so leaving this screen always uses the slide-out
     * animation.
     */
    private void finishWithAnimation() {
        finish();
        overridePendingTransition(R.anim.translate_left_in, R.anim.translate_right_out);
    }
}
