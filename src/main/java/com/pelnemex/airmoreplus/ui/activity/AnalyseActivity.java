/*
 * Shows storage usage for the phone or an SMB device, chosen by the DeviceType extra of the
 * starting intent, and opens per-category file screens for that same device type.
 * bindEventListener wires the title bar, the two storage-source toggles, the progress arc and the
 * category rows, marks local storage as current and schedules a first load 500 ms later.
 * loadTotalData gathers totals on a background executor (SMB disk space from the connected share,
 * otherwise local or SD stats by showingLocal) and posts the result to the handler to refresh the
 * chart. isLoading drops repeated requests while one is running.
 */
package com.pelnemex.airmoreplus.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.airmore.plus.R;
import com.app.activity.ActivityStack;
import com.pelnemex.common.thread.TaskExecutor;
import com.pelnemex.common.log.Logger;
import com.pelnemex.airmoreplus.device.DeviceType;
import com.pelnemex.airmoreplus.helper.StorageUtil;
import com.pelnemex.airmoreplus.ui.activity.file.FileActivity;
import com.pelnemex.airmoreplus.ui.activity.file.MusicActivity;
import com.pelnemex.airmoreplus.ui.activity.file.OtherFileActivity;
import com.pelnemex.airmoreplus.ui.activity.file.PhotoActivity;
import com.pelnemex.airmoreplus.ui.activity.file.VideoActivity;
import com.pelnemex.airmoreplus.ui.binding.AnalysePage;
import com.pelnemex.common.SambaHelper;
import com.pelnemex.mvpframe.presenter.PresenterActivity;
import com.pelnemex.samba.SmbFileInfo;
import com.pelnemex.smb.manager.SmbDevManager;

public class AnalyseActivity extends PresenterActivity<AnalysePage> {
    private StorageUtil storageStats;
    /**
     * Created in bindEventListener, then shut down and cleared in onDestroy.
     */
    private TaskExecutor.TaskPool taskPool;
    private String tag = "AnalyseActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        ActivityStack.getInstance().addActivity(this);
        // Read before super.onCreate so the delegate has it during base setup; a missing extra
        // yields null, and then neither title branch below matches.
        viewDelegate.deviceType = (DeviceType) getIntent().getSerializableExtra("DeviceType");
        super.onCreate(savedInstanceState);
        // Any other type, or null, keeps the chart's default title.
        if (DeviceType.PHONE.equals(viewDelegate.deviceType)) {
            viewDelegate.storageChart.setTitleRes(R.string.head_phone);
        } else if (DeviceType.SMB_DEV.equals(viewDelegate.deviceType)) {
            viewDelegate.storageChart.setTitleRes(R.string.head_device);
        }
    }

    @Override
    protected void onDestroy() {
        ActivityStack.getInstance().removeActivity(this);
        if (taskPool != null) {
            taskPool.shutdown();
            taskPool = null;
        }
        super.onDestroy();
    }

    @Override
    protected Class<AnalysePage> getDelegateClass() {
        return AnalysePage.class;
    }

    @Override
    protected void bindEventListener() {
        super.bindEventListener();
        taskPool = TaskExecutor.createPool(1, 1, 5L);
        viewDelegate.storageChart.titleBar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeActivity();
            }
        });
        // These toggles read stats directly on the UI thread rather than through loadTotalData,
        // and flip showingLocal for later reloads.
        viewDelegate.phoneText.setOnClickListener(localClickListener);
        viewDelegate.sdText.setOnClickListener(discClickListener);
        viewDelegate.arcProgress.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping the arc reloads the totals; the tap is ignored while a load is still
                // running.
                loadTotalData();
            }
        });

        viewDelegate.musicLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startDeviceActivity(MusicActivity.class, viewDelegate.deviceType);
            }
        });
        viewDelegate.picLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startDeviceActivity(PhotoActivity.class, viewDelegate.deviceType);
            }
        });
        viewDelegate.videoLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startDeviceActivity(VideoActivity.class, viewDelegate.deviceType);
            }
        });
        viewDelegate.docLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startDeviceActivity(FileActivity.class, viewDelegate.deviceType);
            }
        });
        viewDelegate.otherLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startDeviceActivity(OtherFileActivity.class, viewDelegate.deviceType);
            }
        });
        // Set before the delayed load runs, so the first non-SMB load reads local storage.
        showingLocal = true;
        //本地
        getHandler().postDelayed(new Runnable() {
            @Override
            public void run() {
                loadTotalData();
            }

        }, 500);

        storageStats = new StorageUtil(this);
    }

    private View.OnClickListener localClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // showingLocal also decides what later arc-triggered reloads read for non-SMB devices.
            showingLocal = true;
            viewDelegate.phoneText.setSelected(true);
            viewDelegate.sdText.setSelected(false);

            StorageUtil.StorageStats statsLocal = StorageUtil.getLocalStats();
            viewDelegate.refreshStorage(statsLocal);
        }
    };

    private View.OnClickListener discClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            showingLocal = false;
            viewDelegate.phoneText.setSelected(false);
            viewDelegate.sdText.setSelected(true);

            // Selecting the SD source clears showingLocal, so an arc tap afterwards reloads SD
            // stats.
            StorageUtil.StorageStats statsSd = StorageUtil.getSdStats();
            viewDelegate.refreshStorage(statsSd);
        }
    };

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        closeActivity();
    }

    /**
     * Written on the UI thread and read by the loader on a worker thread.
     */
    private boolean showingLocal;
    private boolean isLoading = false;
    private boolean  isDestroyed = false;
    /**
     * 加载存储空间统计数据
     */
    public void loadTotalData() {
        // Set on the calling thread and cleared on the worker once stats are read, before the UI
        // post; a tap after that point can start another load even if the refresh has not shown
        // yet.
        if (isLoading) {
            return;
        }
        isLoading = true;
        TaskExecutor.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                StorageUtil.StorageStats stats = null;
                // For SMB, total and available stay 0 when not connected, when no share item
                // exists, or when getDiskSpace returns null; otherwise index 0 is total and index
                // 1 available.
                if (DeviceType.SMB_DEV.equals(viewDelegate.deviceType)) {
                    long[] spaceInfo = null;
                    if(SmbDevManager.getInstance().isConnected()){
                        SmbFileInfo discShareFile =  SmbDevManager.getInstance().getShareFileItem();
                        Logger.debug(tag, "loadTotalData discShareFile: " + (discShareFile == null ? "null" : discShareFile.name));
                        if(discShareFile != null){
                            spaceInfo = SambaHelper.getDiskSpace(discShareFile.toSmbFile());
                        }
                    }
                    stats = new StorageUtil.StorageStats();
                    stats.total = spaceInfo == null ? 0 : spaceInfo[0];
                    stats.available = spaceInfo == null ? 0 : spaceInfo[1];
                } else if (showingLocal) {
                    stats = StorageUtil.getLocalStats();
                } else {
                    stats = StorageUtil.getSdStats();
                }

                isLoading = false;
                final StorageUtil.StorageStats finalStats = stats;
                getHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        // The post can arrive after teardown; without a delegate there is no chart
                        // to refresh.
                        if(!hasDelegate()){
                            return;
                        }
                        viewDelegate.refreshStorage(finalStats);
                    }
                });
            }
        });
    }

    /**
     * 界面关闭
     */
    private void closeActivity() {
        // Same slide-out close as the back key path.
        finish();
        overridePendingTransition(R.anim.translate_left_in, R.anim.translate_right_out);
    }

    /**
     * 进入相应的activity
     */
    public void startDeviceActivity(Class activityClass, DeviceType deviceType) {
        // Navigation is skipped once the activity is finishing; the target gets the device type
        // under the same "DeviceType" key this screen reads in onCreate.
        if (!isFinishing()) {
            Intent intent = new Intent(this, activityClass);
            intent.putExtra("DeviceType", deviceType);
            startActivity(intent);
            overridePendingTransition(R.anim.translate_right_in, R.anim.translate_left_out);
        }
    }

}
