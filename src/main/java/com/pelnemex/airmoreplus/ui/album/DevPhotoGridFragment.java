/*
 * Shows the photos of one album, given as a FileGroup, from a connected SMB device in a
 * date-grouped sticky-header grid, with a selection mode for delete and copy actions. initWidget
 * builds the views and sets loaded, which gates most other methods; setData then loads the group's
 * files into the StickyGridAdapter and resets the screen through onLoadFailed. Pull-to-refresh and
 * taps on the empty hint rerun the folder scan on a pool named by TAG, one pending task at a time,
 * and the result comes back through setData on the UI thread. The StateListener callbacks switch
 * selection mode on and off, while the delete and copy callbacks keep data.files and data.count in
 * step with the adapter.
 */
package com.pelnemex.airmoreplus.ui.album;

import jcifs.smb.SmbFile;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.airmore.plus.R;
import com.pelnemex.airmoreplus.action.CopyLogic;
import com.pelnemex.airmoreplus.action.ItemDeleteLogic;
import com.pelnemex.airmoreplus.device.DeviceType;
import com.pelnemex.airmoreplus.ui.activity.ImageGalleryActivity;
import com.pelnemex.airmoreplus.ui.adapter2.StickyGridAdapter;
import com.pelnemex.airmoreplus.ui.dialog2.ToastUtil;
import com.pelnemex.airmoreplus.ui.listener.PanelListener;
import com.pelnemex.airmoreplus.ui.listener.StateListener;
import com.pelnemex.airmoreplus.ui.model.FileGroup;
import com.pelnemex.airmoreplus.ui.filelist.BackBar;
import com.pelnemex.airmoreplus.ui.filelist.DateTabs;
import com.pelnemex.airmoreplus.ui.widget.refresh.PullLayout;
import com.pelnemex.common.SambaHelper;
import com.pelnemex.base.task.CancelSignal;
import com.pelnemex.common.thread.TaskExecutor;
import com.pelnemex.mvpframe.view.DataObserver;
import com.pelnemex.mvpframe.view.ViewDelegate;
import com.pelnemex.smb.manager.SmbDevManager;
import com.pelnemex.samba.SmbFileInfo;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.PauseOnScrollListener;
import com.tonicartos.widget.stickygridheaders.StickyGridHeadersGridView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Photo grid of one album on a connected SMB device.
 */
public class DevPhotoGridFragment extends ViewDelegate implements StateListener {
    public DateTabs tabBar;
    public PullLayout pullLayout;
    public StickyGridHeadersGridView gridView;

    public StickyGridAdapter adapter;
    public BackBar backBar;

    /**
     * The album shown here. setData and the background load replace its file list, and its name,
     * id and path drive the title, the hint text and the refresh source.
     */
    private FileGroup data;

    private Activity activity;
    private PanelListener listener;

    private FrameLayout hintLayout;
    private RelativeLayout emptyLayout;
    private LinearLayout emptyHintLayout;
    private TextView noDataHint;
    private TextView secondHint;
    private RelativeLayout loadingLayout;

    private String TAG = "DevPhotoGridDlg";
    /**
     * False until initWidget has finished; the selection, state and action methods return early
     * while it is false.
     */
    public boolean loaded = false;

    /**
     * The last task handed to the pool, kept so cancelPendingTask can withdraw it.
     */
    private Runnable pendingTask;

    @Override
    public int getLayoutId() {
        return R.layout.fragment_photo;
    }

    /**
     * data must not be null; data.files may be null, which means not fetched yet, and in that case
     * onLoadFailed shows the loading layout.
     */
    public void setData(FileGroup data) {
        Log.d(TAG, "setData size:" + (data.files == null ? "null" : data.files.size()));
        this.data = data;
        adapter.clearAll();
        adapter.addItems(data.files);
        // Any old selection is cleared, and onLoadFailed returns the screen to normal mode with
        // either the grid or the matching hint.
        adapter.clearSelections();
        onLoadFailed();

        // Resets the pull layout once the new list is in place.
        pullLayout.reset();
    }

    /**
     * Leaves selection mode through onLoadFailed, but only once the widgets exist and selection
     * mode is on.
     */
    public void refreshIfLoaded() {
        if (loaded && adapter.isSelectionMode()) {
            onLoadFailed();
        }
    }

    @Override
    public void initWidget() {
        super.initWidget();
        activity = getHostActivity();
        // The host must implement PanelListener, or this cast throws ClassCastException.
        listener = (PanelListener) getHostActivity();
        backBar = new BackBar(getRootView());
        backBar.attachView(this);

        pullLayout = ButterKnife.findById(getRootView(), R.id.pull_layout);
        gridView = ButterKnife.findById(pullLayout, R.id.gv_grid);
        gridView.setStickyHeaderIsTranscluent(true);

        // Hint views toggled by onLoadFailed: the loading layout while the files are unknown, and
        // the empty layout when the album has none.
        hintLayout = (FrameLayout) findView(R.id.fl_hint_layout);
        emptyLayout = (RelativeLayout) findView(R.id.rl_empty_layout);
        emptyHintLayout = (LinearLayout) findView(R.id.ll_empty_hint);
        noDataHint = (TextView) findView(R.id.no_data_hint);
        secondHint = (TextView) findView(R.id.tv_second_hint);
        loadingLayout = (RelativeLayout) findView(R.id.rl_loading_layout);

        adapter = new StickyGridAdapter<SmbFileInfo>(activity);
        adapter.setHeaderClickListener(itemClickListener);
        gridView.setOnScrollListener(new PauseOnScrollListener(ImageLoader.getInstance(), true, true));
        gridView.setAdapter(adapter);
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // Hands the full list, the tapped position and the adapter, as selection handler,
                // to the gallery through static setters; the extra says whether selection mode is
                // on.
                ImageGalleryActivity.setItems(DeviceType.SMB_DEV, adapter.getItems(), i);
                ImageGalleryActivity.setSelectionHandler(adapter);
                Intent intent = new Intent(activity, ImageGalleryActivity.class);
                intent.putExtra("isSelected", adapter.isSelectionMode());
                ImageGalleryActivity.startActivityWithSlide(activity, intent);
            }
        });
        gridView.setOnHeaderClickListener(new StickyGridHeadersGridView.OnHeaderClickListener() {
            @Override
            public void onHeaderClick(AdapterView<?> adapterView, View view, long id) {
                // Header views carry their group id as a long under tag_data. In selection mode a
                // fully selected group is cleared and any other group is selected whole; outside
                // selection mode a header tap does nothing here.
                long itemId = (long) view.getTag(R.id.tag_data);
                if (adapter.isSelectionMode()) {
                    if (adapter.isGroupFullySelected(itemId)) {
                        adapter.setGroupSelected(itemId, false);
                    } else {
                        adapter.setGroupSelected(itemId, true);
                    }
                    updateSelection();
                }
            }
        });

        tabBar = new DateTabs(pullLayout);
        // Tab codes: 3 for day, 2 for month, 1 for year; each tab highlights itself and regroups
        // the adapter with the same code.
        tabBar.dayTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                tabBar.selectTab(3);
                adapter.setGrouping(3);
            }
        });
        tabBar.monthTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                tabBar.selectTab(2);
                adapter.setGrouping(2);
            }
        });
        tabBar.yearTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                tabBar.selectTab(1);
                adapter.setGrouping(1);
            }
        });
        tabBar.selectTab(3);
        pullLayout.setPullDownType(2);
        pullLayout.setOnRefreshListener(new PullLayout.PullRefreshListener() {
            @Override
            public void onRefresh() {
                loadPhotosAsync();
            }
        });
        // Tapping the empty hint retries the same background scan as pull-to-refresh.
        emptyHintLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                loadPhotosAsync();
            }
        });

        updateSelection();
        // From here on, the selection, state and action methods act instead of returning.
        loaded = true;
    }

    /**
     * Cancels the last submitted load on the TAG pool and forgets it; a null field means nothing
     * is pending.
     */
    public void cancelPendingTask() {
        if (pendingTask != null) {
            TaskExecutor.getPool(TAG).cancel(pendingTask);
            pendingTask = null;
        }
    }

    private void loadPhotosAsync() {
        // Only one album scan is pending at a time: a new refresh withdraws the previous one
        // first.
        cancelPendingTask();
        Runnable task = new Runnable() {
            @Override
            public void run() {
                final CancelSignal signal = new CancelSignal(false);
                // No album, or an album with an empty id, cancels the signal, so the folder is
                // never read, result stays null and only the refresh animation is ended.
                if (data == null || TextUtils.isEmpty(data.id)) {
                    signal.cancel();
                }
                List<SmbFileInfo> list = null;
                if (signal.isActive()) {
                    // Scans the album's folder at data.path and flattens the tree into one photo
                    // list.
                    SmbFile source = SambaHelper.newSmbFile(data.path);
                    Map<String, List<SmbFileInfo>> items = SmbDevManager.getInstance().getFileTree(source);
                    list = SmbDevManager.getInstance().collectPhotos(items);
                }
                final List<SmbFileInfo> result = list;
                Activity activity = getHostActivity();
                // A gone or finishing host drops the result without touching any view.
                if (activity == null || activity.isFinishing()) {
                    return;
                }

                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The signal is only set before the scan, so a cancelled scan or a null
                        // list leaves the album as it was.
                        if (signal.isActive() && result != null) {
                            // An existing files list is cleared and refilled in place, so any
                            // other holder of that list sees the new photos; with no list yet, the
                            // result itself is adopted. count follows the list, so 40 photos set
                            // data.count to 40, and then setData redraws.
                            List<SmbFileInfo> files = data.files;
                            if (files == null) {
                                files = result;
                            } else {
                                files.clear();
                                files.addAll(result);
                            }
                            data.files = files;
                            data.count = files.size();
                            setData(data);
                        }

                        // Ends the pull animation in every case that reaches the UI thread.
                        pullLayout.finishRefresh(0);
                    }
                });
            }
        };
        // Remembered only after submission, for cancelPendingTask.
        TaskExecutor.getPool(TAG).execute(task);
        pendingTask = task;
    }

    /**
     * Does nothing before initWidget finishes or outside selection mode; otherwise selected and
     * total go to the back bar and the host, for example 3 of 20.
     */
    public void updateSelection() {
        if (!loaded) {
            return;
        }
        if (adapter.isSelectionMode()) {
            int selected = adapter.countSelected();
            int total = adapter.getCount();
            backBar.updateSelectState(selected, total);
            listener.onRangeChanged(selected, total);
        }
    }

    @Override
    public void onLoadFailed() {
        // Leaves selection mode and redraws the normal screen; callers run it after any change to
        // the list. data must be set, since the title reads data.name.
        Log.d(TAG, "switchInit bLoadedView:" + loaded + "size:" + adapter.getCount());
        if (loaded) {
            pullLayout.setScroll(true);
            adapter.setSelectionMode(false);
            adapter.clearSelections();
            backBar.showNormalMode();
            // The title is the album name with the count, so a 20-photo album named Trip shows
            // Trip(20).
            backBar.setCount(data.name + "(" + adapter.getCount() + ")");
            listener.onPanelOpen();
            // An empty grid is hidden behind the hint. Files still null means not fetched yet, so
            // the loading view shows; an empty list shows the empty view, with USB-specific text
            // for the usb_album_id album.
            if (adapter.getCount() == 0) {
                hintLayout.setVisibility(View.VISIBLE);
                gridView.setVisibility(View.INVISIBLE);
                if (data != null && data.files == null) {
                    emptyLayout.setVisibility(View.INVISIBLE);
                    loadingLayout.setVisibility(View.VISIBLE);
                } else {
                    if (data.id != null && data.id.equals("usb_album_id")) {
                        noDataHint.setText(R.string.no_photo);
                        secondHint.setText(R.string.usb_pic_empty_hint);
                        secondHint.setVisibility(View.VISIBLE);
                    } else {
                        noDataHint.setText(R.string.loading_page_empty);
                        secondHint.setVisibility(View.GONE);
                    }
                    emptyLayout.setVisibility(View.VISIBLE);
                    loadingLayout.setVisibility(View.INVISIBLE);
                }
            } else {
                hintLayout.setVisibility(View.INVISIBLE);
                gridView.setVisibility(View.VISIBLE);
            }
            // The select button appears only when there is something to select.
            backBar.setSelectVisible(adapter.getCount() > 0);
        }
    }

    @Override
    public void onLoadComplete() {
        // Enters selection mode: pull scrolling off, counts pushed, select-all bar, host panel
        // closed; selection mode is set first because updateSelection returns outside it.
        if (loaded) {
            pullLayout.setScroll(false);
            adapter.setSelectionMode(true);
            updateSelection();
            backBar.showSelectAllMode();
            listener.onPanelClose();
        }
    }

    @Override
    public void onLoadStart() {
        if (loaded) {
            // Selects every group, then shows cancel-all.
            adapter.selectAllGroups();
            updateSelection();
            backBar.showCancelAllMode();
        }
    }

    @Override
    public void onLoadSuccess() {
        if (loaded) {
            // Clears the selection but stays in selection mode.
            adapter.clearSelections();
            updateSelection();
            backBar.showSelectAllMode();
        }
    }

    /**
     * Deletes the selected photos and refreshes the grid
     */
    public void deleteSelected() {
        if (!loaded) {
            return;
        }
        // An empty selection, or a call made before loaded is set, does nothing.
        List<SmbFileInfo> selected = adapter.getSelectedItems();
        if (selected.size() > 0) {
            ItemDeleteLogic deleteLogic = new ItemDeleteLogic(getHostActivity());
            deleteLogic.setCallback(new ItemDeleteLogic.DeleteConfirmCallback() {
                @Override
                public void onDeleted(List<SmbFileInfo> selected) {
                    if (selected.size() > 0) {
                        // Removes only the items the callback reports as deleted.
                        List<SmbFileInfo> deleted = new ArrayList<>(selected);
                        if (data.files != null) {
                            data.files.removeAll(deleted);
                        }
                        adapter.removeItems(deleted);
                    } else {
                        // An empty report is treated as a failure and shown as a toast.
                        ToastUtil.showDeleteFailedToast(getHostActivity());
                    }

                    // Refresh Adapter
                    data.count = adapter.getCount();
                    // With data.count synced to the adapter, the selection is cleared and
                    // selection mode is left, which also redraws the title and the hint.
                    onLoadSuccess();
                    onLoadFailed();

                    if (adapter.getCount() == 0) {
                        onLoadFailed();
                    }
                }

                // onConfirm is left empty; only onDeleted changes the list.
                @Override
                public void onConfirm(boolean result) {
                }
            });
            deleteLogic.deleteItems(selected, true);
        }
    }

    /**
     * Runs the copy logic on the selection without removing items from the grid
     */
    public void confirmDeleteSelected() {
        if (!loaded) {
            return;
        }
        // Copies the selection to the phone and, whatever status comes back, clears it and leaves
        // selection mode without removing any item.
        final List<SmbFileInfo> selected = adapter.getSelectedItems();
        if (selected.size() > 0) {
            CopyLogic copyLogic = new CopyLogic(getHostActivity());
            copyLogic.setCallback(new CopyLogic.CopyResultCallback() {
                @Override
                public void onResult(int status) {
                    onLoadSuccess();
                    onLoadFailed();
                }
            });
            copyLogic.copyToPhone(selected, 2, false);
        }
    }

    /**
     * Removes the selected items from the grid when the copy logic reports success
     */
    public void deleteSelectedNoConfirm() {
        if (!loaded) {
            return;
        }
        // Snapshot taken at the start, so later selection changes cannot alter what the callback
        // removes.
        final List<SmbFileInfo> selected = new ArrayList<>(adapter.getSelectedItems());
        if (selected.size() > 0) {
            CopyLogic copyLogic = new CopyLogic(getHostActivity());
            copyLogic.setCallback(new CopyLogic.CopyResultCallback() {
                @Override
                public void onResult(int successCount) {
                    // Any success removes the whole snapshot from the album and the adapter: with
                    // 5 items sent and 2 copied, all 5 go; with 0 copied, none do. data.count is
                    // synced either way.
                    if (successCount > 0) {
                        if (data.files != null) {
                            data.files.removeAll(selected);
                        }
                        adapter.removeItems(selected);
                    }
                    // Refresh Adapter
                    data.count = adapter.getCount();
                    onLoadSuccess();
                    onLoadFailed();

                    if (adapter.getCount() == 0) {
                        onLoadFailed();
                    }
                }
            });
            copyLogic.copyToPhone(selected, 2, true);
        }
    }

    /**
     * Remove item in photo list
     */
    public void removeItem(SmbFileInfo item) {
        // Needs an item, an album and an adapter; otherwise nothing happens.
        if (item == null || data == null || adapter == null) {
            return;
        }
        // Removes the item by equals from the album's files, the selection and the shown list,
        // then redraws and syncs data.count.
        if (data.files != null) {
            data.files.remove(item);
        }
        if (adapter.getSelectedItems().contains(item)) {
            adapter.getSelectedItems().remove(item);
        }
        if (adapter.getItems().contains(item)) {
            adapter.getItems().remove(item);
        }
        // Refresh adapter
        adapter.notifyDataSetChanged();
        data.count = adapter.getCount();
        updateSelection();

        // An emptied album switches to the empty hint through onLoadFailed.
        if (adapter.getCount() == 0) {
            onLoadFailed();
        }
    }

    /**
     * Click to play bigger image
     */
    private DataObserver<View> itemClickListener = new DataObserver<View>() {
        @Override
        public void onChanged(View view) {
            // Set on the adapter as its header click listener. In selection mode it only refreshes
            // the counts; otherwise tag_data gives the position, and the gallery opens there
            // without the selection handler or flag that the item click passes.
            if (adapter.isSelectionMode()) {
                updateSelection();
            } else {
                int position = (int) view.getTag(R.id.tag_data);
                // Uses the activity captured in initWidget and skips the launch if it is
                // finishing.
                if (activity != null && !activity.isFinishing()) {
                    ImageGalleryActivity.setItems(DeviceType.SMB_DEV, adapter.getItems(), position);
                    Intent intent = new Intent(activity, ImageGalleryActivity.class);
                    ImageGalleryActivity.startActivityWithSlide(activity, intent);
                }
            }
        }
    };
}
