/*
 * Shows one folder's images in a grid under date headers and switches between a normal browsing
 * mode and a selection mode. Images are loaded on a background pool, and the result goes back to
 * the UI thread through setData. setData refills the adapter, sorts it by date, clears the
 * selection and returns to normal mode. The four StateListener callbacks do the mode work:
 * onLoadFailed restores normal mode and the empty or loading hints, onLoadComplete enters
 * selection mode, onLoadStart selects every group, and onLoadSuccess clears the selection. Delete,
 * copy and move act on the adapter's selection, and their callbacks prune data.items and the
 * adapter together so that data.count matches the grid.
 */
package com.pelnemex.airmoreplus.ui.media.list;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import butterknife.ButterKnife;

import com.airmore.plus.R;
import com.pelnemex.base.task.CancelSignal;
import com.pelnemex.common.thread.TaskExecutor;
import com.pelnemex.common.date.DateFormatter;
import com.pelnemex.airmoreplus.action.CopyLogic;
import com.pelnemex.airmoreplus.action.FileDeleteLogic;
import com.pelnemex.airmoreplus.device.DeviceType;
import com.pelnemex.airmoreplus.sort.FileDateComparator;
import com.pelnemex.airmoreplus.ui.activity.ImageGalleryActivity;
import com.pelnemex.airmoreplus.ui.adapter2.StickyGridAdapter;
import com.pelnemex.airmoreplus.ui.dialog2.ToastUtil;
import com.pelnemex.airmoreplus.ui.listener.PanelListener;
import com.pelnemex.airmoreplus.ui.listener.StateListener;
import com.pelnemex.airmoreplus.ui.filelist.BackBar;
import com.pelnemex.airmoreplus.ui.filelist.DateTabs;
import com.pelnemex.airmoreplus.ui.model.ItemGroup;
import com.pelnemex.airmoreplus.ui.widget.refresh.PullLayout;
import com.pelnemex.mvpframe.view.DataObserver;
import com.pelnemex.mvpframe.view.ViewDelegate;
import com.c.d.contacts.ImageDao;
import com.media.data.model.FileEntry;
import com.media.data.model.ImageInfo;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.PauseOnScrollListener;
import com.tonicartos.widget.stickygridheaders.StickyGridHeadersGridView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * View delegate for the photo grid of one folder, grouped under sticky date headers. It is driven
 * by the back bar's StateListener callbacks and reports panel and selection changes to the host
 * activity.
 */
public class PhotoGridFragment2 extends ViewDelegate implements StateListener {

    private Activity activity;
    /**
     * Set by casting the host activity, so initViews throws a ClassCastException unless that
     * activity implements PanelListener.
     */
    private PanelListener host;

    /**
     * Folder being shown. loadPhotos rewrites its items and count in place, and the normal-mode
     * title reads its name.
     */
    public ItemGroup data;
    private FrameLayout hintLayout;
    private RelativeLayout emptyLayout;
    private LinearLayout emptyHint;
    private RelativeLayout loadingLayout;

    public BackBar backBar;
    public StickyGridAdapter adapter;
    public StickyGridHeadersGridView gridView;
    public PullLayout pullLayout;
    public DateTabs sortBar;
    /**
     * Used as the log tag and also as the name of the TaskExecutor pool that loads and cancels
     * runs.
     */
    private String tag = "PhotoGridDlg";
    /**
     * Last runnable submitted by loadPhotos, kept so that cancelPendingLoad can withdraw it.
     */
    private Runnable pendingLoad;
    /**
     * Stays false until initViews finishes. Every public entry point checks it, because the
     * views and adapter do not exist before then.
     */
    public boolean viewLoaded = false;

    @Override
    public int getLayoutId() {
        return R.layout.fragment_photo;
    }

    /**
     * Needs initViews to have run, because adapter and pullLayout are used without a viewLoaded
     * check.
     */
    public void setData(ItemGroup data) {
        Log.d(tag, "setData size:" + (data.items == null ? "null" : data.items.size()));
        this.data = data;
        adapter.clearAll();
        adapter.addItems(data.items);
        // Sorts the adapter's own item list in place after the copy, so data.items keeps its
        // original order.
        Collections.sort(adapter.getItems(), new FileDateComparator());
        adapter.clearSelections();

        // Ends in normal mode even if selection mode was active, since the old selections no
        // longer apply.
        switchInit();
        pullLayout.reset();
    }

    public void refreshIfLoaded(){
        if(viewLoaded) {
            // Only leaves selection mode. In normal mode nothing is redrawn.
            if (adapter.isSelectionMode()) {
                switchInit();
            }
        }
    }

    @Override
    public void initViews() {
        super.initViews();
        activity = getHostActivity();
        // The same activity serves as the context and as the receiver of panel and count
        // callbacks.
        host = (PanelListener) getHostActivity();
        backBar = new BackBar(getRootView());

        backBar.setStateListener(this);
        pullLayout = ButterKnife.findById(getRootView(), R.id.pull_layout);
        gridView = ButterKnife.findById(pullLayout, R.id.gv_grid);
        gridView.setStickyHeaderIsTranscluent(true);
        hintLayout = (FrameLayout) findView(R.id.fl_hint_layout);
        emptyLayout = (RelativeLayout) findView(R.id.rl_empty_layout);
        emptyHint = (LinearLayout) findView(R.id.ll_empty_hint);
        loadingLayout = (RelativeLayout) findView(R.id.rl_loading_layout);
        // The adapter must exist before setItemObserver and setAdapter below, and before any
        // header or item click reaches it.
        adapter = new StickyGridAdapter<>(activity);
        adapter.setItemObserver(itemClickListener);

        // Note: PauseOnScrollListener is used while Scrolling and Flinging.
        gridView.setOnScrollListener(new PauseOnScrollListener(ImageLoader.getInstance(), true, true));

        gridView.setAdapter(adapter);

        // Press for showing larger image:
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The gallery gets its list, start position and selection handler through static
                // setters, so these must run before the intent is launched.
                ImageGalleryActivity.setItems(DeviceType.PHONE, adapter.getItems(), position);
                ImageGalleryActivity.setSelectionHandler(adapter);
                Intent intent = new Intent(activity, ImageGalleryActivity.class);
                intent.putExtra("isSelected", adapter.isSelectionMode());
                ImageGalleryActivity.startActivityWithSlide(activity, intent);
            }
        });

        // Press for selecting all date items:
        gridView.setOnHeaderClickListener(new StickyGridHeadersGridView.OnHeaderClickListener() {
            @Override
            public void onHeaderClick(AdapterView<?> parent, View header, long headerId) {
                // Each header view carries its group's date key as a Long. A header without that
                // tag would fail on unboxing here.
                final long date = (Long) header.getTag(R.id.tag_data);
                // Header taps do nothing in normal mode. In selection mode a fully selected group
                // is cleared, and any other group is selected whole.
                if (adapter.isSelectionMode()) {
                    if (adapter.isGroupFullySelected(date)) {
                        adapter.setGroupSelected(date, false);
                    } else {
                        adapter.setGroupSelected(date, true);
                    }
                    updateCounts();
                }
            }
        });

        sortBar = new DateTabs(pullLayout);
        sortBar.dayTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Sort bar modes and adapter grouping use the same codes: 3 is day, 2 is month, 1
                // is year. Keep each pair in step.
                sortBar.setSortMode(3);
                adapter.setGrouping(3);
            }
        });
        sortBar.monthTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                sortBar.setSortMode(2);
                adapter.setGrouping(2);
            }
        });
        sortBar.yearTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                sortBar.setSortMode(1);
                adapter.setGrouping(1);
            }
        });

        // Default grouping
        sortBar.setSortMode(3);

        pullLayout.setPullDownType(2);
        pullLayout.setOnRefreshListener(new PullLayout.PullRefreshListener() {
            @Override
            public void onRefresh() {
                // Pull-to-refresh and a tap on the empty hint both start a fresh query.
                loadPhotos();
            }
        });

        emptyHint.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                loadPhotos();
            }
        });

        updateCounts();
        viewLoaded = true;
    }

    /**
     * pendingLoad is cleared after the cancel, so a second call does nothing.
     */
    public void cancelPendingLoad() {
        if (pendingLoad != null) {
            TaskExecutor.getPool(tag).cancel(pendingLoad);
            pendingLoad = null;
        }
    }

    /**
     * Each call first withdraws the previous run, so only the latest query is meant to update the
     * grid.
     */
    private void loadPhotos() {
        cancelPendingLoad();

        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                // This signal is local to one run. Calling cancel() on it skips both the query and
                // the UI update below.
                final CancelSignal cancel = new CancelSignal(false);
                // Skip the query when no folder is set
                if (data == null || TextUtils.isEmpty(data.id)) {
                    cancel.cancel();
                }
                List<ImageInfo> result = null;
                if (cancel.isActive()) {
                    // Queries the images of the folder whose id is data.id, using the host
                    // activity as the context.
                    result = new ImageDao(getHostActivity(), false).queryImages(data.id);
                }
                // A null result leaves every groupKey untouched, and later the data is not
                // replaced.
                if (result != null) {
                    for (ImageInfo info : result) {
                        // addedDate is in seconds, so it is scaled to milliseconds. For example,
                        // 1500000000 becomes 1500000000000, which is then formatted as the number
                        // yyyyMMdd and used as the header key.
                        info.groupKey = Long.valueOf(DateFormatter.format(info.addedDate * 1000L, "yyyyMMdd"));
                    }

                }
                // Copied to a final local so that the UI-thread runnable can capture it.
                final List<ImageInfo> finalResult = result;

                Activity activity = getHostActivity();
                // If the activity is gone or finishing, nothing is posted, so the pull layout's
                // refresh is not finished by this run.
                if (activity != null && !activity.isFinishing()) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (cancel.isActive()) {
                                if (finalResult != null) {
                                    // Reuses the list object that data.items already points to,
                                    // clearing it and adding the result. The result list is
                                    // adopted only when data.items is null.
                                    List items = PhotoGridFragment2.this.data.items;
                                    if (items == null) {
                                        items = finalResult;
                                    } else {
                                        items.clear();
                                        items.addAll(finalResult);
                                    }
                                    PhotoGridFragment2.this.data.items = items;
                                    PhotoGridFragment2.this.data.count = items.size();

                                    // setData then re-sorts the list, clears the selection and
                                    // returns to normal mode.
                                    PhotoGridFragment2.this.setData(PhotoGridFragment2.this.data);
                                }
                            }
                            // Runs even when the run was skipped or the result was null, so the
                            // refresh gesture always ends once the runnable is posted.
                            PhotoGridFragment2.this.pullLayout.finishRefresh(0);
                        }
                    });

                }

            }
        };
        TaskExecutor.getPool(tag).execute(runnable);
        // Recorded after submission. A run that finishes still stays recorded until the next
        // cancel.
        pendingLoad = runnable;
    }

    /**
     * Does nothing in normal mode. For example, with 3 of 12 items selected, both the back bar and
     * the host receive (3, 12).
     */
    public void updateCounts() {
        if (viewLoaded) {
            if (adapter.isSelectionMode()) {
                int selected = adapter.countSelected();
                int total = adapter.getCount();
                backBar.setSelectedCount(selected, total);
                host.onRangeChanged(selected, total);
            }
        }
    }

    /**
     * Returns the screen to normal mode: pull enabled, selection off and cleared, normal bar,
     * titled item count, and the panel reopened on the host.
     */
    @Override
    public void onLoadFailed() {
        Log.d(tag, "switchInit bLoadedView:" + viewLoaded + "size:" + adapter.getCount());
        if (viewLoaded) {
            pullLayout.setScroll(true);
            adapter.setSelectionMode(false);
            adapter.clearSelections();

            backBar.showNormalBar();
            // The title shows the item count, for example "Camera(12)". This reads data.name, so
            // data must be set before the view switches to normal mode.
            backBar.setTitle(data.name + ("(" + adapter.getCount() + ")"));

            host.onPanelOpen();
            if (adapter.getCount() == 0) {
                hintLayout.setVisibility(View.VISIBLE);
                gridView.setVisibility(View.INVISIBLE);
                // An empty grid with data.items still null means the first load has not arrived,
                // so the loading layout is shown in place of the empty layout.
                if (this.data != null && this.data.items == null) {
                    emptyLayout.setVisibility(View.INVISIBLE);
                    loadingLayout.setVisibility(View.VISIBLE);
                } else {
                    emptyLayout.setVisibility(View.VISIBLE);
                    loadingLayout.setVisibility(View.INVISIBLE);
                }

            } else {
                hintLayout.setVisibility(View.INVISIBLE);
                gridView.setVisibility(View.VISIBLE);
            }
            // Edit mode can only be entered when there is at least one item.
            backBar.setEditEnabled(adapter.getCount() > 0);
        }
    }

    /**
     * Enters selection mode. Pulling is turned off so that a refresh cannot replace the items
     * while they are being selected.
     */
    @Override
    public void onLoadComplete() {
        if (viewLoaded) {
            pullLayout.setScroll(false);
            adapter.setSelectionMode(true);
            updateCounts();
            backBar.showSelectAllButton();
            host.onPanelClose();
        }
    }

    @Override
    public void onLoadStart() {
        if (viewLoaded) {
            // Selects every date group, then refreshes the counts and flips the bar to offer
            // unselect-all.
            adapter.selectAllGroups();
            updateCounts();
            backBar.showUnselectAllButton();
        }
    }

    @Override
    public void onLoadSuccess() {
        if (viewLoaded) {
            // Clears the selection but stays in selection mode, unlike onLoadFailed.
            adapter.clearSelections();
            updateCounts();
            backBar.showSelectAllButton();
        }

    }

    /**
     * Notified by the adapter for item views. In selection mode it only recounts. Otherwise it
     * opens the gallery at the position stored in the view's tag, without a selection handler or
     * selection extra.
     */
    private DataObserver<View> itemClickListener = new DataObserver<View>() {
        @Override
        public void onChanged(View view) {
            if (adapter.isSelectionMode()) {
                updateCounts();
            } else {
                int position = (Integer) view.getTag(R.id.tag_data);
                if (PhotoGridFragment2.this.activity != null && !PhotoGridFragment2.this.activity.isFinishing()) {
                    ImageGalleryActivity.setItems(DeviceType.PHONE, adapter.getItems(), position);
                    Intent intent = new Intent(PhotoGridFragment2.this.activity, ImageGalleryActivity.class);
                    ImageGalleryActivity.startActivityWithSlide(PhotoGridFragment2.this.activity, intent);
                }
            }
        }
    };

    /**
     * The delete runs on the current selection. In the callback, whatever is still selected in the
     * adapter is removed from data.items and the adapter, but only if at least one file was
     * deleted.
     */
    public void deleteSelected() {
        if (!viewLoaded) {
            return;
        }
        final List<FileEntry> selected = adapter.getSelectedItems();

        if (selected.size() > 0) {
            final FileDeleteLogic deleteDlg = new FileDeleteLogic(activity);
            deleteDlg.setResultCallback(new FileDeleteLogic.DeleteResultCallback() {
                @Override
                public void onDeleted(List<FileEntry> deleted) {
                    if (deleted.size() > 0) {
                        List<FileEntry> selected = adapter.getSelectedItems();
                        if (data.items != null) {
                            data.items.removeAll(selected);
                        }
                        adapter.removeItems(selected);
                    } else {
                        ToastUtil.showDeleteFailedToast(getHostActivity());
                    }
                    // Count, selection and mode are reset whether or not the delete succeeded.
                    data.count = adapter.getCount();
                    unselectAll();
                    switchInit();
                    if (adapter.getCount() == 0) {
                        switchInit();
                    }
                }
            });
            deleteDlg.deleteFiles(selected, true);

        }
    }

    /**
     * Copy leaves the items in place, so the callback only clears the selection and returns to
     * normal mode, whatever the result is.
     */
    public void copySelected() {
        if (!viewLoaded) {
            return;
        }
        final List<FileEntry> selected = adapter.getSelectedItems();

        if (selected.size() > 0) {
            CopyLogic copyLogic = new CopyLogic(getHostActivity());
            copyLogic.setCallback(new CopyLogic.CopyResultCallback() {
                @Override
                public void onResult(final int result) {
                    unselectAll();
                    switchInit();
                }
            });
            // Differs from the call in moveSelected only in its last argument, false here and true
            // there.
            copyLogic.copyToDevice(selected, 2, false);
        }
    }

    public void moveSelected() {
        if (!viewLoaded) {
            return;
        }
        // Snapshot of the selection, so the callback removes exactly the entries handed to the
        // move, even if the adapter's selection changes meanwhile.
        final List<FileEntry> selected = new ArrayList<FileEntry>(adapter.getSelectedItems());

        if (selected.size() > 0) {
            CopyLogic copyLogic = new CopyLogic(getHostActivity());
            copyLogic.setCallback(new CopyLogic.CopyResultCallback() {
                @Override
                public void onResult(final int result) {
                    // Only a positive result removes the entries. Otherwise the grid is left
                    // unchanged and only the selection is reset.
                    if (result > 0) {
                        if (data.items != null) {
                            data.items.removeAll(selected);
                        }
                        adapter.removeItems(selected);
                    }
                    data.count = adapter.getCount();
                    unselectAll();
                    switchInit();
                    if (adapter.getCount() == 0) {
                        switchInit();
                    }
                }
            });
            copyLogic.copyToDevice(selected, 2, true);
        }

    }

    /**
     * Removes one entry from data.items, the adapter's selection and the adapter's items. A null
     * entry, null data or a missing adapter makes it a no-op.
     */
    public void removeItem(ImageInfo fileEntry) {
        if (fileEntry == null) {
            return;
        }
        if (data == null || adapter == null) {
            return;
        }
        if (data.items != null) {
            data.items.remove(fileEntry);
        }
        if (adapter.getSelectedItems().contains(fileEntry)) {
            adapter.getSelectedItems().remove(fileEntry);
        }
        if (adapter.getItems().contains(fileEntry)) {
            adapter.getItems().remove(fileEntry);
        }
        // The adapter's lists were edited directly, so the grid has to be told to redraw.
        adapter.notifyDataSetChanged();
        data.count = adapter.getCount();
        updateCounts();
        // An emptied grid goes back to normal mode, so that the empty hint is shown and edit mode
        // is disabled.
        if (adapter.getCount() == 0) {
            switchInit();
        }
    }

    /* The title-bar actions under the names this screen and its presenter call them by. */

    public void switchInit() {
        onLoadFailed();
    }

    public void exitEditMode() {
        onLoadFailed();
    }

    public void selectAll() {
        onLoadStart();
    }

    public void unselectAll() {
        onLoadSuccess();
    }
}
