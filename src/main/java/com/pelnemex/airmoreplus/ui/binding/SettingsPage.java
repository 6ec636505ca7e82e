/*
 * Binds the settings screen and fills it from the stored settings. initViews looks up the back
 * icon, then bindViews looks up the rows, toggles and texts, and only after that refreshToggles
 * copies the current values from AppSettings into them, so that order must stay. Toggles are plain
 * views whose selected state shows whether the option is on.
 */
package com.pelnemex.airmoreplus.ui.binding;

import android.app.Activity;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.airmore.plus.R;
import com.pelnemex.airmoreplus.data.AppSettings;
import com.pelnemex.airmoreplus.fileutil.StorageUtil;
import com.pelnemex.mvpframe.view.ViewDelegate;

public class SettingsPage extends ViewDelegate {

    public ImageView backIcon;

    /**
     * Public, and null until bindViews runs inside initViews.
     */
    public RelativeLayout wifiRow, storageRow, clearCacheRow, desktopNotificationRow;

    /**
     * Plain views used as toggles: their selected state, set in refreshToggles, stands for on or
     * off.
     */
    public View hiddenFilesToggle, autoUpdateToggle, errorReportToggle, audioToggle;

    public TextView cacheSizeText, appRootPathText, desktopHintText;

    private Activity activity;

    //#region base
    @Override
    public int getLayoutId() {
        return R.layout.activity_setting;
    }

    @Override
    public void initViews() {
        super.initViews();
        activity = getHostActivity();

        backIcon = (ImageView) findView(R.id.iv_back);

        bindViews();
        refreshToggles();


    }

    private void bindViews() {
        wifiRow = (RelativeLayout) findView(R.id.rl_device_wifi);
        storageRow = (RelativeLayout) findView(R.id.rl_default_storage);
        clearCacheRow = (RelativeLayout) findView(R.id.rl_clear_cache);
        desktopNotificationRow = (RelativeLayout) findView(R.id.rl_desktop_notification);
        cacheSizeText = (TextView) findView(R.id.tv_cache_size);
        hiddenFilesToggle = findView(R.id.toggle_display_hidden_files);
        autoUpdateToggle = findView(R.id.toggle_auto_check_update);
        errorReportToggle = findView(R.id.toggle_send_error_report);
        audioToggle = findView(R.id.toggle_task_finish_audio);
        appRootPathText = (TextView) findView(R.id.tv_app_root_path);
        desktopHintText = (TextView) findView(R.id.tv_desktop_notification_hint);

        //makes path scroll when it is too long
        appRootPathText.setSelected(true);
    }

    /**
     * Each toggle's selected state mirrors one boolean read from the AppSettings singleton;
     * nothing is written back to the settings here.
     */
    private void refreshToggles() {
        hiddenFilesToggle.setSelected(AppSettings.getInstance().isDisplayHiddenFiles());
        autoUpdateToggle.setSelected(AppSettings.getInstance().isAutoCheckVersionToggle());
        errorReportToggle.setSelected(AppSettings.getInstance().isPostCrashLogToggle());
        audioToggle.setSelected(AppSettings.getInstance().isTaskFinishPlayAudioToggle());

        // An unset root path, null or empty, is displayed as StorageUtil.savePath; for example an
        // empty stored value shows savePath, while any non-empty value is shown exactly as stored.
        String s = AppSettings.getInstance().getAppSaveRootPath();
        if (TextUtils.isEmpty(s)) {
            appRootPathText.setText(StorageUtil.savePath);
        } else {
            appRootPathText.setText(s);
        }

    }

    //#endregion


}
