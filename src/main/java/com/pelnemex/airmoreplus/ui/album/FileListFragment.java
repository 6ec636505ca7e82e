/*
 * Shows the list of SmbFileInfo items that SmbDevManager builds with getVideoTree and
 * collectVideos, with sorting, paging, pull-to-refresh, multi-selection and delete, copy and move.
 * createLoadingState fetches the map and list synchronously and picks ERROR, EMPTY or SUCCEED.
 * onCreateContentView then fills the adapter from files, and onLoadFinished refills and sorts it.
 * A pull runs reloadFiles: it reads the device on TaskExecutor and applies the result on the
 * handler. Paging goes through loadData, loadInBackground and onPageLoaded. Selection mode is
 * entered by onItemDelete and left by onItemCheck; delete, copy and move act on the adapter's
 * selection and then leave selection mode.
 */
package com.pelnemex.airmoreplus.ui.album;

import android.app.Activity;
import android.content.Intent;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import butterknife.ButterKnife;

import com.airmore.plus.R;
import com.pelnemex.airmoreplus.action.CopyLogic;
import com.pelnemex.airmoreplus.action.ItemDeleteLogic;
import com.pelnemex.airmoreplus.data.AllDataManager;
import com.pelnemex.airmoreplus.sort.FileDateComparator;
import com.pelnemex.airmoreplus.sort.FileNameComparator;
import com.pelnemex.airmoreplus.sort.FileSizeComparator;
import com.pelnemex.airmoreplus.ui.activity.file.SearchActivity;
import com.pelnemex.airmoreplus.ui.adapter2.SimpleListAdapter;
import com.pelnemex.airmoreplus.ui.filelist.SelectBar;
import com.pelnemex.airmoreplus.ui.filelist.SortBar;
import com.pelnemex.airmoreplus.ui.listener.FileActionListener;
import com.pelnemex.airmoreplus.ui.listener.PanelListener;
import com.pelnemex.airmoreplus.ui.listener.SortCallback;
import com.pelnemex.airmoreplus.ui.listener.SortSelectListener;
import com.pelnemex.airmoreplus.ui.popup.SortPopup;
import com.pelnemex.airmoreplus.ui.widget.StateLayout;
import com.pelnemex.airmoreplus.ui.widget.refresh.PullLayout;
import com.pelnemex.common.SambaHelper;
import com.pelnemex.common.thread.TaskExecutor;
import com.pelnemex.mvpframe.view.DataObserver;
import com.pelnemex.smb.manager.SmbDevManager;
import com.pelnemex.samba.SmbFileInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * 视频列表
 */
public class FileListFragment extends ConnSmbBaseFragment implements SortSelectListener, FileActionListener {

    /**
     * Backing adapter for the list; it is created in onCreateContentView(), so methods that touch
     * it guard with hasContentView() or a null check.
     */
    public SimpleListAdapter adapter;
    private String tag = "DevVideoListDlg";
    public SelectBar topBar;
    public PullLayout pullLayout;
    public ListView listView;
    public SortBar sortBar;
    /**
     * The adapter reports selection changes here; counts are refreshed only while selection mode
     * is on, so ordinary list updates don't push counts to the top bar or the host.
     */
    private DataObserver<Integer> selectionObserver = new DataObserver<Integer>() {
        @Override
        public void onChanged(Integer integer) {
            if (adapter.isSelectionMode()) {
                updateCountInfo();
            }
        }
    };
    private Activity activity;
    private PanelListener selectionCountListener;
    SortPopup popupMenu;
    private Map<String, List<SmbFileInfo>> groupedFiles;
    private List<SmbFileInfo> files;

    /**
     * Lets the host leave selection mode from outside. It does nothing before the content view
     * exists or when no selection is active, and uses onItemCheck as the single exit path.
     */
    public void exitSelectModeIfNeeded() {
        if (hasContentView()) {
            if (adapter.isSelectionMode()) {
                onItemCheck();
            }
        }
    }

    @Override
    public void initViews() {
        activity = getHostActivity();
        // The host activity must implement PanelListener, or this cast throws before
        // super.initViews runs.
        selectionCountListener = (PanelListener) getHostActivity();
        super.initViews();
    }

    @Override
    public StateLayout.ViewState createLoadingState() {
        // Stops any running page load first, then empties the previous lists in place, so no item
        // from the last fetch survives into this state.
        cancelLoad();
        if (files != null) {
            files.clear();
        }
        if (groupedFiles != null) {
            groupedFiles.clear();
        }

        // When not connected, files and groupedFiles keep their emptied or null contents, and the
        // result is ERROR without any device call.
        if (!SmbDevManager.getInstance().isConnected()) {
            return StateLayout.ViewState.ERROR;
        }

        groupedFiles = SmbDevManager.getInstance().getVideoTree();
        files = SmbDevManager.getInstance().collectVideos(groupedFiles);

        // Both a null list and an empty one map to EMPTY; only at least one item gives SUCCEED.
        if (files == null || files.size() <= 0) {
            return StateLayout.ViewState.EMPTY;
        } else {
            return StateLayout.ViewState.SUCCEED;
        }
    }

    @Override
    protected View onCreateContentView() {
        View view = inflater.inflate(R.layout.fragment_list, null);

        topBar = new SelectBar(view);
        topBar.setListener(this);

        pullLayout = ButterKnife.findById(view, R.id.pull_layout);

        // The list is looked up inside the pull layout, not the root view, so it must be a child
        // of pull_layout.
        listView = ButterKnife.findById(pullLayout, R.id.lv_list);
        // Filled from whatever createLoadingState() left in files before the view was created.
        adapter = new SimpleListAdapter<>(getHostActivity());
        adapter.addItems(files); /*添加新的元素集合*/
        //设置观察者1,使用适配器弹出的事件传递给选中事件监听器
        adapter.setObserver(selectionObserver);
        listView.setAdapter(adapter);
        // In selection mode a tap toggles position i and refreshes the counts; otherwise the
        // item's path is opened through SambaHelper.
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                if (adapter.isSelectionMode()) {
                    adapter.toggleSelection(i);
                    updateCountInfo();
                } else {
                    SmbFileInfo item = (SmbFileInfo) adapter.getItems().get(i);
                    SambaHelper.openFile(getHostActivity(), item.path);
                }
            }
        });

        sortBar = new SortBar(pullLayout);
        sortBar.setListener(this);


        pullLayout.setPullDownType(2);
        pullLayout.setOnRefreshListener(new PullLayout.PullRefreshListener() {
            @Override
            public void onRefresh() {

                reloadFiles();
            }
        });

        // Starts paging from the current item count, for example 0 when createLoadingState
        // returned ERROR or EMPTY.
        loadData(adapter.getCount());
        return view;
    }

    @Override
    public void onLoadFinished(StateLayout.ViewState state) {
        if (adapter != null) {
            adapter.clearAll();
            adapter.addItems(files);
            sortList();
            adapter.notifyDataSetChanged();
        }

        updateCountInfo();
    }

    /**
     * Sorts the adapter's backing list in place by the sort bar's type: 0 by date, 1 by name, 2 by
     * size, and any other value keeps the current order. Callers must notify the adapter
     * afterwards.
     */
    private void sortList() {
        if (sortBar == null || adapter == null || adapter.getCount() == 0) {
            return;
        }
        switch (sortBar.getSortType()) {
            case 0:
                Collections.sort(adapter.getItems(), new FileDateComparator());
                break;

            case 1:
                Collections.sort(adapter.getItems(), new FileNameComparator());
                break;

            case 2:
                Collections.sort(adapter.getItems(), new FileSizeComparator());
                break;
        }
    }

    /**
     * Used whenever the list has become empty or unavailable; it calls showLoading and then
     * hideLoading back to back.
     */
    public void updateEmptyView() {
        showLoading();
        hideLoading();
    }

    /**
     * The device calls run on a TaskExecutor thread, while fields, adapter and views change only
     * on the handler, so the UI is never touched off the main thread.
     */
    public void reloadFiles() {
        TaskExecutor.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                // The device is read here; the lists and the adapter are changed only inside the
                // posted runnable.
                final boolean connected = SmbDevManager.getInstance().isConnected();
                final Map<String, List<SmbFileInfo>> map = connected ? SmbDevManager.getInstance().getVideoTree() : null;
                final List<SmbFileInfo> list = connected ? SmbDevManager.getInstance().collectVideos(map) : null;

                // Drops the result if the fragment is gone or has no view by the time the device
                // answers, because the posted step uses adapter and pullLayout.
                if (isDestroyed() || !hasContentView()) {
                    return;
                }

                getHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        cancelLoad();
                        // Replaced, never cleared: a page load may still be walking the old map.
                        groupedFiles = map;
                        files = list;
                        // Same mapping as createLoadingState. Not connected gives ERROR; connected
                        // with 3 items gives SUCCEED; connected with a null or empty list gives
                        // EMPTY.
                        final StateLayout.ViewState state = !connected ? StateLayout.ViewState.ERROR
                                : (files != null && files.size() > 0 ? StateLayout.ViewState.SUCCEED
                                : StateLayout.ViewState.EMPTY);
                        adapter.clearAll();
                        adapter.addItems(files);
                        sortList();
                        adapter.notifyDataSetChanged();

                        // Ends the pull gesture's refresh indicator, whatever the state.
                        pullLayout.finishRefresh(0);

                        // On success paging resumes from the new count; otherwise selection mode
                        // is left and the empty view shown.
                        if (state == StateLayout.ViewState.SUCCEED) {
                            FileListFragment.this.loadData(adapter.getCount());
                        } else {
                            FileListFragment.this.onItemCheck();
                            updateEmptyView();
                        }

                        updateCountInfo();
                    }
                });
            }
        });
    }

    /**
     * Selection counts go to the top bar and the host only in selection mode. The title count is
     * always set, for example 12 items formats R.string.video_count with "12".
     */
    public void updateCountInfo() {
        if (adapter == null) {
            return;
        }

        int selectedCount = adapter.getSelectedItems().size();
        int totalCount = adapter.getCount();
        if (adapter.isSelectionMode()) {
            topBar.updateSelectState(selectedCount, totalCount);
            selectionCountListener.onRangeChanged(selectedCount, totalCount);
        }
        String videoCount = activity.getString(R.string.video_count, String.valueOf(adapter.getCount()));
        topBar.setCount(videoCount);
    }

    /**
     * Leaves selection mode. It re-enables pull scrolling, clears the selection, restores the
     * normal top bar and tells the host through onPanelOpen.
     */
    @Override
    public void onItemCheck() {
        if (!hasContentView()) {
            return;
        }

        pullLayout.setScroll(true);

        adapter.setSelectionMode(false);
        adapter.clearSelection();
        topBar.showNormalMode();
        selectionCountListener.onPanelOpen();
    }

    /**
     * Enters selection mode and locks pull scrolling so a drag can't refresh the list
     * mid-selection. It also switches the bar to its select-all button and tells the host through
     * onPanelClose.
     */
    @Override
    public void onItemDelete() {
        if (!hasContentView()) {
            return;
        }

        pullLayout.setScroll(false);

        adapter.setSelectionMode(true);
        updateCountInfo();
        topBar.showSelectAllMode();
        selectionCountListener.onPanelClose();
    }

    /**
     * Selects every item and switches the top bar to its cancel-all button; selection mode stays
     * on.
     */
    @Override
    public void onItemOpen() {
        if (!hasContentView()) {
            return;
        }

        adapter.selectAll();
        updateCountInfo();
        topBar.showCancelAllMode();
    }

    /**
     * Clears the selection but stays in selection mode, putting the select-all button back.
     */
    @Override
    public void onItemShare() {
        if (!hasContentView()) {
            return;
        }

        adapter.clearSelection();
        updateCountInfo();
        topBar.showSelectAllMode();
    }

    /**
     * Puts the current adapter items into AllDataManager before starting SearchActivity with extra
     * FileType 99.
     */
    @Override
    public void onDismiss() {
        Intent intent = new Intent(activity, SearchActivity.class);
        intent.putExtra("FileType", 99);
        AllDataManager.getInstance().setItems(adapter.getItems());
        activity.startActivity(intent);
    }

    /**
     * The popup is built once, with the first call's type and callback. Later calls reuse it and
     * change only the highlighted type. It anchors to the sort icon, without dimming or
     * animations.
     */
    @Override
    public void onSortSelected(int type, SortCallback callback) {
        if (popupMenu == null) {
            popupMenu = new SortPopup(activity, adapter, type, callback);
            SortPopup popupMenu1 = (SortPopup) popupMenu.anchorView(sortBar.sortIcon)
                    .offset(-5.0F, -3.0F)
                    .dimEnabled(false)
                    .gravity(Gravity.BOTTOM)
                    .showAnim(null);
            popupMenu1.dismissAnim(null);
        }
        popupMenu.show();
        popupMenu.updateSelection(type);
    }

    /**
     * Does nothing when no item is selected; otherwise ItemDeleteLogic runs with true as its
     * second argument.
     */
    public void deleteSelectedFiles() {
        List<SmbFileInfo> selectedItems = adapter.getSelectedItems();
        if (selectedItems.size() > 0) {
            ItemDeleteLogic logic = new ItemDeleteLogic(getHostActivity());
            logic.setCallback(new ItemDeleteLogic.DeleteConfirmCallback() {
                @Override
                public void onConfirm(boolean success) {
                }

                @Override
                public void onDeleted(List<SmbFileInfo> deleted) {
                    // An empty deleted list leaves the items as they are, but selection is still
                    // cleared and selection mode left.
                    if (deleted.size() > 0) {
                        // Removes only the items the callback reports as deleted.
                        adapter.getItems().removeAll(deleted);
                    }
                    // Clears the selection and refreshes counts first, then leaves selection mode;
                    // after that the empty view is shown if no item remains.
                    onItemShare();
                    onItemCheck();

                    if (adapter.getCount() == 0) {
                        updateEmptyView();
                    }
                }

            });
            logic.deleteItems(selectedItems, true);
        }
    }

    /**
     * Copies the selection to the phone; the list keeps its items, and selection mode is left when
     * CopyLogic reports its result.
     */
    public void copySelectedFiles() {
        List<SmbFileInfo> selectedItems = adapter.getSelectedItems();
        if (selectedItems.size() > 0) {

            CopyLogic copyLogic = new CopyLogic(getHostActivity());
            copyLogic.setCallback(new CopyLogic.CopyResultCallback() {
                @Override
                public void onResult(int success) {
                    onItemShare();
                    onItemCheck();
                }
            });
            copyLogic.copyToPhone(selectedItems, 4, false);
        }
    }

    public void moveSelectedFiles() {
        // Snapshot of the selection, so the items removed in onResult are exactly the ones passed
        // to copyToPhone, whatever the adapter's selection does in between.
        final List<SmbFileInfo> selected = new ArrayList<>(adapter.getSelectedItems());
        if (selected.size() > 0) {
            CopyLogic copyLogic = new CopyLogic(getHostActivity());
            copyLogic.setCallback(new CopyLogic.CopyResultCallback() {
                @Override
                public void onResult(int success) {
                    // only when any files were moved, remove them from the list.
                    if (success > 0) {
                        adapter.getItems().removeAll(selected);
                    }

                    onItemShare();
                    onItemCheck();

                    if (adapter.getCount() == 0) {
                        updateEmptyView();
                    }
                }
            });
            copyLogic.copyToPhone(selected, 4, true);
        }
    }

    /**
     * pageIndex is not used; every call returns collectVideos over the current groupedFiles.
     */
    @Override
    protected List loadInBackground(int pageIndex) {
        return SmbDevManager.getInstance().collectVideos(groupedFiles);
    }

    /**
     * Each non-empty page is appended and another load is requested from the new count; a null or
     * empty result ends the chain.
     */
    @Override
    protected void onPageLoaded(List result) {
        if (result != null && result.size() > 0) {
            adapter.addItems(result);
            adapter.notifyDataSetChanged();
            updateCountInfo();
            loadData(adapter.getCount());
        }
    }
}
