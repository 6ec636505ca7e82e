/*
 * Shows every picture on the connected SMB device in a date-grouped grid with sticky headers, plus
 * a selection mode for delete and copy actions. createLoadingState checks the connection, fetches
 * the device's picture tree into dataMap and flattens it with collectPhotos into dataList;
 * onCreateContentView and onLoadFinished copy dataList into the StickyGridAdapter. Pull-to-refresh
 * does the same fetch on TaskExecutor and swaps the lists on the UI thread through getHandler.
 * Paging runs loadData, then loadInBackground, then onPageLoaded, which appends the page and asks
 * for the next one. Selection state lives in the adapter, and updateTitle pushes its counts to the
 * SelectBar and to the host's PanelListener.
 */
package com.pelnemex.airmoreplus.ui.album;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;

import butterknife.ButterKnife;

import com.airmore.plus.R;
import com.pelnemex.airmoreplus.action.CopyLogic;
import com.pelnemex.airmoreplus.action.ItemDeleteLogic;
import com.pelnemex.airmoreplus.device.DeviceType;
import com.pelnemex.airmoreplus.ui.activity.ImageGalleryActivity;
import com.pelnemex.airmoreplus.ui.adapter2.StickyGridAdapter;
import com.pelnemex.airmoreplus.ui.listener.FileActionListener;
import com.pelnemex.airmoreplus.ui.listener.PanelListener;
import com.pelnemex.airmoreplus.ui.filelist.SelectBar;
import com.pelnemex.airmoreplus.ui.filelist.DateTabs;
import com.pelnemex.airmoreplus.ui.widget.StateLayout;
import com.pelnemex.airmoreplus.ui.widget.refresh.PullLayout;
import com.pelnemex.common.thread.TaskExecutor;
import com.pelnemex.mvpframe.view.DataObserver;
import com.pelnemex.smb.manager.SmbDevManager;
import com.pelnemex.samba.SmbFileInfo;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.PauseOnScrollListener;
import com.tonicartos.widget.stickygridheaders.StickyGridHeadersGridView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Photo grid of all pictures on the connected SMB device.
 */
public class AllPhotoGridFragment extends ConnSmbBaseFragment implements FileActionListener {
    public DateTabs tabBar;
    public PullLayout pullLayout;
    public StickyGridHeadersGridView gridView;

    public StickyGridAdapter adapter;
    public SelectBar selectBar;

    /**
     * Picture tree from SmbDevManager; loadInBackground flattens it again on every page, so it
     * must hold the current tree while paging runs.
     */
    private Map<String, List<SmbFileInfo>> dataMap;
    /**
     * Flat photo list that createLoadingState and loadDataAsync fill and that the adapter is
     * refilled from.
     */
    private List<SmbFileInfo> dataList;

    private Activity activity;
    /**
     * Host activity seen as a PanelListener; it is told when selection mode starts or ends and how
     * many items are selected.
     */
    private PanelListener listener;

    private String TAG = "DevPhotoMyGridDlg";

    /**
     * Leaves selection mode through onItemCheck, but only when the grid exists and is in selection
     * mode; otherwise does nothing.
     */
    public void refreshIfVisible() {
        if (hasContentView() && adapter.isSelectionMode()) {
            onItemCheck();
        }
    }

    @Override
    public void initWidget() {
        // The host must implement PanelListener, or this cast throws ClassCastException; both
        // fields are set before super.initWidget runs.
        activity = getHostActivity();
        listener = (PanelListener) getHostActivity();
        super.initWidget();
    }

    @Override
    public StateLayout.ViewState createLoadingState() {
        // Stops any page load first, so it cannot append to the lists that are cleared and
        // refetched here.
        cancelLoad();
        if (dataList != null) {
            dataList.clear();
        }
        if (dataMap != null) {
            dataMap.clear();
        }
        // When disconnected, reports ERROR with both lists left empty instead of reading the
        // device.
        if (!SmbDevManager.getInstance().isConnected()) {
            return StateLayout.ViewState.ERROR;
        }
        dataMap = SmbDevManager.getInstance().getPictureTree();
        dataList = SmbDevManager.getInstance().collectPhotos(dataMap);

        // A null or empty flattened list, such as a tree with no pictures, falls through to EMPTY.
        if (dataList != null && dataList.size() > 0) {
            return StateLayout.ViewState.SUCCEED;
        }

        return StateLayout.ViewState.EMPTY;
    }

    @Override
    protected View onCreateContentView() {
        // Uses dataList as filled by createLoadingState, so the success view is built only after a
        // load.
        View view = inflater.inflate(R.layout.fragment_all_photo, null);
        selectBar = new SelectBar(view);
        selectBar.setListener(this);
        pullLayout = ButterKnife.findById(view, R.id.pull_layout);
        gridView = ButterKnife.findById(pullLayout, R.id.gv_grid);
        gridView.setStickyHeaderIsTranscluent(true);
        adapter = new StickyGridAdapter<SmbFileInfo>(getHostActivity());
        adapter.addItems(dataList);
        adapter.setHeaderClickListener(clickListener);
        gridView.setOnScrollListener(new PauseOnScrollListener(ImageLoader.getInstance(), true, true));
        gridView.setAdapter(adapter);
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // Hands the whole adapter list and the tapped position to the gallery through
                // static setters, and the adapter as selection handler so picks made in the
                // gallery land in this grid; the extra tells the gallery whether selection mode is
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
            public void onHeaderClick(final AdapterView<?> adapterView, final View view, final long id) {
                // Header views carry their group id as a long under tag_data.
                long itemId = (long) view.getTag(R.id.tag_data);
                // Only in selection mode: a fully selected group is cleared, and a partly selected
                // or unselected group is selected whole, then the counts refresh; outside
                // selection mode a header tap does nothing here.
                if (adapter.isSelectionMode()) {
                    if (adapter.isGroupFullySelected(itemId)) {
                        adapter.setGroupSelected(itemId, false);
                    } else {
                        adapter.setGroupSelected(itemId, true);
                    }
                    updateTitle();
                }
            }
        });

        tabBar = new DateTabs(pullLayout);
        // Each tab highlights itself and regroups the adapter with the same code: 3 for day, 2 for
        // month, 1 for year.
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
        // Pull-to-refresh refetches the whole tree off the UI thread instead of going through
        // createLoadingState.
        pullLayout.setOnRefreshListener(new PullLayout.PullRefreshListener() {
            @Override
            public void onRefresh() {
                loadDataAsync();
            }
        });

        // Starts the paging chain, passing the current item count as the page argument.
        loadData(adapter.getCount());

        return view;
    }

    @Override
    public void onLoadFinished(StateLayout.ViewState state) {
        // adapter is null until the content view is built, so a load that finishes earlier only
        // updates the title, which also checks for null.
        if (adapter != null) {
            adapter.clearAll();
            adapter.addItems(dataList);
            adapter.notifyDataSetChanged();
        }

        updateTitle();
    }

    /**
     * Calls the base class's showLoading and then hideLoading back to back; used after a refresh
     * that did not succeed or when the grid has been emptied.
     */
    public void reloadAll() {
        showLoading();
        hideLoading();
    }

    private void loadDataAsync() {
        TaskExecutor.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                // The device is read here; the lists are replaced only on the UI thread below.
                final boolean connected = SmbDevManager.getInstance().isConnected();
                final Map<String, List<SmbFileInfo>> map = connected ? SmbDevManager.getInstance().getPictureTree() : null;
                final List<SmbFileInfo> list = connected ? SmbDevManager.getInstance().collectPhotos(map) : null;
                // The results are dropped if the fragment is gone or has no views by the time the
                // fetch ends.
                if (isDestroyed() || !hasContentView()) {
                    return;
                }

                getHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        // Stops the paging chain before the lists are swapped; paging restarts
                        // below only on success.
                        cancelLoad();
                        // Replaced, never cleared: a page load may still be walking the old map.
                        dataMap = map;
                        dataList = list;
                        // ERROR when disconnected, otherwise SUCCEED for at least one photo and
                        // EMPTY for none; for example, a connected device with a null or empty
                        // list gives EMPTY.
                        final StateLayout.ViewState state = !connected ? StateLayout.ViewState.ERROR
                                : (dataList != null && dataList.size() > 0 ? StateLayout.ViewState.SUCCEED
                                : StateLayout.ViewState.EMPTY);
                        adapter.clearAll();
                        adapter.addItems(dataList);
                        adapter.notifyDataSetChanged();
                        // Ends the pull animation whatever the outcome.
                        pullLayout.finishRefresh(0);

                        // On success, paging restarts from the new item count; any other state
                        // leaves selection mode and cycles the loading view.
                        if (state == StateLayout.ViewState.SUCCEED) {
                            loadData(adapter.getCount());
                        } else {
                            onItemCheck();
                            reloadAll();
                        }

                        updateTitle();
                    }
                });
            }
        });
    }

    /**
     * Counts come from the adapter. Selected and total reach the select bar and the host only in
     * selection mode, while the photo-count title is always set; for example, 12 items format
     * R.string.photo_count with "12".
     */
    public void updateTitle() {
        if (adapter != null) {
            int selected = adapter.countSelected();
            int total = adapter.getCount();
            if (adapter.isSelectionMode()) {
                selectBar.updateSelectState(selected, total);
                listener.onRangeChanged(selected, total);
            }

            int count = adapter.getCount();
            String photoTitle = activity.getString(R.string.photo_count, String.valueOf(count));
            selectBar.setCount(photoTitle);
        }
    }

    /**
     * Leaves selection mode: pull scrolling is back on, the selection is cleared, the bar is in
     * normal mode and the host panel reopens.
     */
    @Override
    public void onItemCheck() {
        if (hasContentView()) {
            pullLayout.setScroll(true);
            adapter.setSelectionMode(false);
            adapter.clearSelections();
            selectBar.showNormalMode();
            listener.onPanelOpen();
        }
    }

    /**
     * Enters selection mode: pull scrolling off, select-all bar, host panel closed; selection mode
     * is switched on before updateTitle so the counts are pushed.
     */
    @Override
    public void onItemDelete() {
        if (hasContentView()) {
            pullLayout.setScroll(false);
            adapter.setSelectionMode(true);
            updateTitle();
            selectBar.showSelectAllMode();
            listener.onPanelClose();
        }
    }

    /**
     * Selects every group, then switches the bar to its cancel-all state.
     */
    @Override
    public void onItemOpen() {
        if (hasContentView()) {
            adapter.selectAllGroups();
            updateTitle();
            selectBar.showCancelAllMode();
        }
    }

    /**
     * Clears the selection but stays in selection mode, offering select-all again.
     */
    @Override
    public void onItemShare() {
        if (hasContentView()) {
            adapter.clearSelections();
            updateTitle();
            selectBar.showSelectAllMode();
        }
    }

    /**
     * Deletes the selected photos and refreshes the grid
     */
    public void deleteSelected() {
        // An empty selection does nothing.
        List<SmbFileInfo> selected = adapter.getSelectedItems();
        if (selected.size() > 0) {
            ItemDeleteLogic deleteLogic = new ItemDeleteLogic(getHostActivity());
            deleteLogic.setCallback(new ItemDeleteLogic.DeleteConfirmCallback() {
                @Override
                public void onDeleted(List<SmbFileInfo> selected) {
                    if (selected.size() > 0) {
                        // Removes only the items the callback reports as deleted, straight from
                        // the adapter's item list; the notifyDataSetChanged call below redraws it.
                        adapter.getItems().removeAll(selected);
                    }
                    // Refresh Adapter
                    onItemShare();
                    // Together with onItemShare just above, this clears the selection and returns
                    // the grid to normal mode.
                    onItemCheck();

                    // An emptied grid falls back to the loading-view cycle.
                    if (adapter.getCount() == 0) {
                        reloadAll();
                    }
                }

                // onConfirm is left empty; only the onDeleted report changes the grid.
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
        // Copies the selection to the phone and, whatever status comes back, clears it and leaves
        // selection mode; no item is removed from the grid.
        final List<SmbFileInfo> selected = adapter.getSelectedItems();
        if (selected.size() > 0) {
            CopyLogic copyLogic = new CopyLogic(getHostActivity());
            copyLogic.setCallback(new CopyLogic.CopyResultCallback() {
                @Override
                public void onResult(int status) {
                    onItemShare();
                    onItemCheck();
                }
            });
            copyLogic.copyToPhone(selected, 2, false);
        }
    }

    /**
     * Removes the selected items from the grid when the copy logic reports success
     */
    public void deleteSelectedNoConfirm() {
        // A snapshot of the selection, so later changes to the adapter's selection cannot change
        // which items the callback removes.
        final List<SmbFileInfo> selected = new ArrayList<>(adapter.getSelectedItems());
        if (selected.size() > 0) {
            CopyLogic copyLogic = new CopyLogic(getHostActivity());
            copyLogic.setCallback(new CopyLogic.CopyResultCallback() {
                @Override
                public void onResult(int successCount) {
                    // Any success removes the whole snapshot: with 5 items sent and 3 copied, all
                    // 5 leave the grid; with 0 copied, none do.
                    if (successCount > 0) {
                        adapter.getItems().removeAll(selected);
                    }

                    // Refresh Adapter
                    onItemShare();
                    onItemCheck();

                    if (adapter.getCount() == 0) {
                        reloadAll();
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
        // With a null item or no adapter yet, there is nothing to do.
        if (item == null || adapter == null) {
            return;
        }
        // Removes the item by equals from the selection and from the item list, then redraws and
        // refreshes the counts; an emptied grid cycles the loading view.
        if (adapter.getSelectedItems().contains(item)) {
            adapter.getSelectedItems().remove(item);
        }
        if (adapter.getItems().contains(item)) {
            adapter.getItems().remove(item);
        }
        // Refresh adapter
        adapter.notifyDataSetChanged();
        updateTitle();

        if (adapter.getCount() == 0) {
            reloadAll();
        }
    }

    /**
     * Click to play bigger image
     */
    private DataObserver<View> clickListener = new DataObserver<View>() {
        // Registered on the adapter as its header click listener. In selection mode it only
        // refreshes the counts; otherwise the view's tag_data holds an Integer position and the
        // gallery opens there, without the selection handler or the flag that the grid's item
        // click passes.
        @Override
        public void onChanged(View view) {
            if (adapter.isSelectionMode()) {
                updateTitle();
            } else {
                if (view == null) {
                    return;
                }
                int index = (Integer) view.getTag(R.id.tag_data);
                Activity activity = getHostActivity();
                // Skips the launch when the host is gone or finishing.
                if (activity != null && !activity.isFinishing()) {
                    ImageGalleryActivity.setItems(DeviceType.SMB_DEV, adapter.getItems(), index);
                    Intent intent = new Intent(activity, ImageGalleryActivity.class);
                    ImageGalleryActivity.startActivityWithSlide(activity, intent);
                }
            }
        }
    };

    /**
     * Ignores page and flattens the current dataMap again, so each call returns the whole photo
     * list.
     */
    @Override
    protected List loadInBackground(int page) {
        return SmbDevManager.getInstance().collectPhotos(dataMap);
    }

    @Override
    protected void onPageLoaded(List list) {
        // Drops pages that arrive after the fragment has lost its views.
        if (isDestroyed() || !hasContentView()) {
            return;
        }
        // A non-empty page is appended and the next one is requested with the new count; a null or
        // empty page ends the chain.
        if (list != null && list.size() > 0) {
            adapter.addItems(list);
            adapter.notifyDataSetChanged();
            updateTitle();
            loadData(adapter.getCount());
        }
    }
}
