/*
 * Shows a pull-to-refresh list of the files under StorageUtil.savePath that match a fixed set of
 * type codes, with sorting, multi-select and batch delete, copy and move. createLoadingState
 * replaces the items field. onLoadFinished, or the UI step that refreshListAsync posts, then
 * copies items into the adapter and sorts it before notifying. onItemDelete enters selection mode
 * and onItemCheck leaves it; both switch pull scrolling and call the host activity, as a
 * PanelListener, to close or open its panel. The adapter exists only after onCreateContentView, so
 * the selection actions check hasContentView first.
 */
package com.pelnemex.airmoreplus.ui.media.list;

import android.app.Activity;
import android.content.Intent;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import butterknife.ButterKnife;

import com.airmore.plus.R;
import com.pelnemex.airmoreplus.action.CopyLogic;
import com.pelnemex.airmoreplus.action.FileDeleteLogic;
import com.pelnemex.airmoreplus.data.AllDataManager;
import com.pelnemex.airmoreplus.fileutil.FileOpener;
import com.pelnemex.airmoreplus.fileutil.StorageUtil;
import com.pelnemex.airmoreplus.sort.FileDateComparator;
import com.pelnemex.airmoreplus.sort.FileNameComparator;
import com.pelnemex.airmoreplus.sort.FileSizeComparator;
import com.pelnemex.airmoreplus.ui.activity.file.SearchActivity;
import com.pelnemex.airmoreplus.ui.adapter2.ListSelectAdapter;
import com.pelnemex.airmoreplus.ui.binding.LoadingDelegate;
import com.pelnemex.airmoreplus.ui.filelist.SelectBar;
import com.pelnemex.airmoreplus.ui.filelist.SortBar;
import com.pelnemex.airmoreplus.ui.dialog2.ToastUtil;
import com.pelnemex.airmoreplus.ui.listener.FileActionListener;
import com.pelnemex.airmoreplus.ui.listener.PanelListener;
import com.pelnemex.airmoreplus.ui.listener.SortCallback;
import com.pelnemex.airmoreplus.ui.listener.SortSelectListener;
import com.pelnemex.airmoreplus.ui.popup.SortPopup;
import com.pelnemex.airmoreplus.ui.widget.StateLayout;
import com.pelnemex.airmoreplus.ui.widget.refresh.PullLayout;
import com.pelnemex.common.thread.TaskExecutor;
import com.pelnemex.mvpframe.view.DataObserver;
import com.media.data.model.DocumentItem;
import com.media.data.model.FileEntry;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class FileListFragment2 extends LoadingDelegate implements SortSelectListener, FileActionListener {

    public SelectBar titleBar;

    public PullLayout refreshLayout;

    public ListView listView;

    public ListSelectAdapter adapter;

    public SortBar sortMenu;

    private List<DocumentItem> items;

    private String tag = "OtherListDlg";

    /**
     * Type codes passed to StorageUtil.listFilteredFiles; a file is listed only if it matches one
     * of these eight codes.
     */
    private List<Integer> fileTypes = Arrays.asList(2,3,4,5,6,7,8,9);

    private Activity activity;

    private PanelListener selectionCallback;

    /**
     * Registered with the adapter in onCreateContentView. Changes that arrive outside selection
     * mode are ignored, so the selection counter in the title moves only while the user is
     * selecting.
     */
    private DataObserver<Integer> selectionListener = new DataObserver<Integer>() {
        @Override
        public void onChanged(Integer data) {
            if (adapter.isSelectionMode()) {
                updateTitle();
            }
        }
    };

    private SortPopup sortPopup;

    // ==================== 公共方法 ====================

    public void exitSelectionIfActive() {
        // The && short-circuits, so isSelectionMode is never called on an adapter that
        // onCreateContentView has not yet assigned.
        if (hasContentView() && adapter.isSelectionMode()) {
            onItemCheck();
        }
    }

    // ==================== 初始化 ====================

    @Override
    public void initViews() {
        activity = getHostActivity();
        // This cast throws ClassCastException if the host activity does not implement
        // PanelListener. Every selection-mode change is reported through it.
        selectionCallback = (PanelListener) getHostActivity();
        super.initViews();
    }

    @Override
    public StateLayout.ViewState createLoadingState() {
        cancelLoad();
        // The old list is emptied before the field points at the new result. A null result maps to
        // ERROR, an empty list to EMPTY, and anything else to SUCCEED.
        if(items != null)
        {
            items.clear();
        }
        items = StorageUtil.listFilteredFiles(StorageUtil.savePath, fileTypes,true);
        if (items == null) {
            return StateLayout.ViewState.ERROR;
        } else if (items.size() <= 0) {
            return StateLayout.ViewState.EMPTY;
        } else {
            return StateLayout.ViewState.SUCCEED;
        }

    }

    @Override
    protected View onCreateContentView() {
        View contentView = inflater.inflate(R.layout.fragment_list, null);
        titleBar = new SelectBar(contentView);
        titleBar.setListener(this);

        refreshLayout = ButterKnife.findById(contentView, R.id.pull_layout);
        listView = ButterKnife.findById(refreshLayout, R.id.lv_list);

        adapter = new ListSelectAdapter<>(getHostActivity());
        adapter.addItems(items);
        adapter.setSelectionListener(selectionListener);

        // 设置 ListView
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // In selection mode a tap toggles that row and refreshes the counter. Otherwise
                // the position indexes adapter.getItems() directly, and the file at entry.path is
                // opened.
                if (adapter.isSelectionMode()) {
                    adapter.toggleSelection(i);
                    updateTitle();
                } else {
                    DocumentItem entry = (DocumentItem) adapter.getItems().get(i);
                    FileOpener.openFile(getHostActivity(),entry.path);
                }
            }
        });

        // 设置 排序
        sortMenu = new SortBar(refreshLayout);
        sortMenu.setListener(this);

        // 设置 下拉刷新
        refreshLayout.setPullDownType(2);
        // A pull calls refreshListAsync, which runs createLoadingState on TaskExecutor and posts
        // the result back through getHandler().
        refreshLayout.setOnRefreshListener(new PullLayout.PullRefreshListener() {
            @Override
            public void onRefresh() {
                refreshListAsync();
            }
        });

        return contentView;
    }

    @Override
    public void onLoadFinished(StateLayout.ViewState result) {
        // Sorting comes before notifyDataSetChanged, so the first drawn order already follows the
        // current sort type. updateTitle runs even before the adapter exists; its own null check
        // returns early in that case.
        if (this.adapter != null) {
            adapter.clearAll();
            adapter.addItems(this.items);
            sortItems();
            adapter.notifyDataSetChanged();
        }
        updateTitle();
    }

    private void sortItems() {
        // Returns without sorting when there is no sort bar, no adapter or no rows. Otherwise the
        // list returned by getItems is sorted in place: type 0 by date, 1 by name, 2 by size. Any
        // other type keeps the order the items were added in. Callers notify the adapter
        // afterwards.
        if (sortMenu == null || this.adapter == null || this.adapter.getCount() == 0) {
            return;
        }
        switch (sortMenu.getSortType()) {
            case 0:
                Collections.sort(this.adapter.getItems(), new FileDateComparator());
                break;
            case 1:
                Collections.sort(this.adapter.getItems(), new FileNameComparator());
                break;
            case 2:
                Collections.sort(this.adapter.getItems(), new FileSizeComparator());
                break;
            default:
                break;
        }
    }

    /**
     * Used when a refresh fails or the list ends up empty; it calls the delegate's showLoading and
     * then hideLoading back to back.
     */
    public void reloadData() {
        showLoading();
        hideLoading();
    }

    public void refreshListAsync()
    {
        TaskExecutor.getInstance().execute(new Runnable() {
            @Override
            public void run() {

                // Runs on the executor thread. The check after it drops the result if the fragment
                // was destroyed, or lost its view, while loading, because the posted block touches
                // adapter and refreshLayout.
                final StateLayout.ViewState result = createLoadingState();
                if (isDestroyed() || !hasContentView()) {
                    return;
                }
                getHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        // Back on the handler's thread this does the same refill, sort and notify
                        // as onLoadFinished, then ends the pull. On ERROR or EMPTY it also leaves
                        // selection mode and calls reloadData.
                        adapter.clearAll();
                        adapter.addItems(items);
                        sortItems();
                        adapter.notifyDataSetChanged();
                        refreshLayout.finishRefresh(0);
                        if (result != StateLayout.ViewState.SUCCEED) {
                            onItemCheck();
                            reloadData();
                        }
                        updateTitle();
                    }
                });
            }
        });
    }

    // ==================== 工具方法 ====================

    /**
     * 更新标题
     */
    public void updateTitle() {
        if (adapter == null) {
            return;
        }
        // Example: with 3 of 10 rows selected in selection mode, (3, 10) goes to both the title
        // bar and the host's onRangeChanged. The file_count title is set in either mode from the
        // total row count.
        int selectedCount = adapter.getSelectedItems().size();
        int totalCount = adapter.getCount();

        if (adapter.isSelectionMode()) {
            titleBar.updateSelectState(selectedCount, totalCount);
            selectionCallback.onRangeChanged(selectedCount, totalCount);
        }
        String title = activity.getString(R.string.file_count, String.valueOf(adapter.getCount()));
        titleBar.setCount(title);
    }

    // ==================== 选择操作 ====================

    @Override
    public void onItemCheck() {
        // Leaves selection mode: re-enables pulling, clears the selection, restores the normal
        // title bar and calls the host's onPanelOpen. onItemDelete below does the reverse.
        if (hasContentView()) {
            refreshLayout.setScroll(true);
            adapter.setSelectionMode(false);
            adapter.clearSelection();
            titleBar.showNormalMode();
            selectionCallback.onPanelOpen();
        }
    }

    @Override
    public void onItemDelete() {
        if (hasContentView()) {
            // Pulling is disabled while selecting. updateTitle runs after setSelectionMode(true)
            // so that it takes its selection branch.
            refreshLayout.setScroll(false);
            adapter.setSelectionMode(true);
            updateTitle();
            titleBar.showSelectAllMode();
            selectionCallback.onPanelClose();
        }
    }

    @Override
    public void onItemOpen() {
        if (hasContentView()) {
            // Selects every row, and the title bar then offers cancel-all. onItemShare clears the
            // selection and offers select-all again; neither one leaves selection mode.
            adapter.selectAll();
            updateTitle();
            titleBar.showCancelAllMode();
        }
    }

    @Override
    public void onItemShare() {
        if (hasContentView()) {
            adapter.clearSelection();
            updateTitle();
            titleBar.showSelectAllMode();
        }
    }

    @Override
    public void onDismiss() {
        // Stores the adapter's current items in the AllDataManager singleton, then starts
        // SearchActivity with the FileType extra set to 20.
        Intent intent = new Intent(activity, SearchActivity.class);
        intent.putExtra("FileType",20);
        AllDataManager.getInstance().setItems(adapter.getItems());
        activity.startActivity(intent);
    }

    @Override
    public void onSortSelected(int position, SortCallback callback) {
        // The popup is built once, on the first call, from that call's position and callback.
        // Later calls reuse it and only update the highlighted position, so a callback passed on a
        // later call is not handed to it.
        if (sortPopup == null) {
            sortPopup = new SortPopup(activity,adapter,position,callback);
            sortPopup.anchorView(sortMenu.sortView).offset(-5f, -3f).dimEnabled(false).gravity(Gravity.BOTTOM).showAnim(null).dismissAnim(null);
        }
        sortPopup.show();
        sortPopup.updateSelection(position);
    }

    // ==================== 文件操作 ====================

    /**
     * 删除选中文件
     */
    public void deleteSelected() {
        // Does nothing when the selection is empty. In the callback, an empty deleted list shows
        // the failure toast instead of changing rows.
        List<DocumentItem> selected = adapter.getSelectedItems();
        if (selected.size() > 0) {
            FileDeleteLogic deleteLogic = new FileDeleteLogic(getHostActivity());
            deleteLogic.setResultCallback(new FileDeleteLogic.DeleteResultCallback() {
                @Override
                public void onDeleted(List<FileEntry> deletedList) {
                    if (deletedList.size() > 0) {
                        // Removes only the items the callback reports as deleted.
                        adapter.getItems().removeAll(deletedList);
                    } else {
                        ToastUtil.showDeleteFailedToast(getHostActivity());
                    }
                    // onItemShare first resets the selection and title, then onItemCheck leaves
                    // selection mode. Example: deleting the last 2 of 2 rows leaves getCount() at
                    // 0, which triggers reloadData.
                    onItemShare();
                    onItemCheck();
                    if (adapter.getCount() == 0) {
                        reloadData();
                    }
                }
            });
            deleteLogic.deleteFiles(selected,true);
        }
    }

    public void copySelected() {
        List<DocumentItem> selected = adapter.getSelectedItems();
        if (selected.size() > 0) {
            CopyLogic copyLogic = new CopyLogic(getHostActivity());
            copyLogic.setCallback(new CopyLogic.CopyResultCallback() {
                @Override
                public void onResult(int result) {
                    // Copying leaves the list unchanged, so the callback only resets selection
                    // state, whatever the result.
                    onItemShare();
                    onItemCheck();
                    onItemCheck();
                }
            });
            copyLogic.copyToDevice(selected,20, false);
        }
    }

    public void moveSelected() {
        // A copy of the selection, so the set removed in onResult stays fixed even if the
        // adapter's selection changes before the callback runs.
        final List<DocumentItem> selected = new ArrayList<>(adapter.getSelectedItems());
        if (selected.size() > 0) {
            CopyLogic copyLogic = new CopyLogic(getHostActivity());
            copyLogic.setCallback(new CopyLogic.CopyResultCallback() {
                @Override
                public void onResult(int result) {
                    // Rows are removed only when the result is positive; otherwise the list stays
                    // as it was and only the selection is reset.
                    if (result > 0) {
                        adapter.getItems().removeAll(selected);
                    }
                    onItemShare();
                    onItemCheck();
                    if (adapter.getCount() == 0) {
                        reloadData();
                    }
                }
            });
            copyLogic.copyToDevice(selected,20, true);
        }
    }

}
