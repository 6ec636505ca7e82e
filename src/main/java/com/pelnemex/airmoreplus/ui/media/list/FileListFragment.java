/*
 * Shows one file category as a pull-to-refresh list with a select mode, a title that shows a
 * count, an empty hint, a sort popup and bulk actions. setData fills the adapter from
 * category.files. loadFileList queries the database on a background pool and posts the result to
 * the UI thread, where setData runs again. The StateListener callbacks switch modes:
 * onLoadComplete enters select mode, onLoadFailed returns to normal mode and refreshes the title
 * and empty views, onLoadStart selects all rows, and onLoadSuccess clears the selection. The bulk
 * actions hand the selection to helper classes whose callbacks remove the finished items from
 * category.files and from the adapter, then reset the mode. Most methods that touch views do
 * nothing until initViews sets initialized.
 */
package com.pelnemex.airmoreplus.ui.media.list;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.airmore.plus.R;
import com.pelnemex.airmoreplus.action.CopyLogic;
import com.pelnemex.airmoreplus.action.FileDeleteLogic;
import com.pelnemex.airmoreplus.action.ItemDeleteLogic;
import com.pelnemex.airmoreplus.data.AllDataManager;
import com.pelnemex.airmoreplus.device.DeviceType;
import com.pelnemex.airmoreplus.fileutil.FileOpener;
import com.pelnemex.airmoreplus.helper.FileTypeMapper;
import com.pelnemex.airmoreplus.ui.activity.file.SearchActivity;
import com.pelnemex.airmoreplus.ui.adapter2.ApkAdapter;
import com.pelnemex.airmoreplus.ui.listener.PanelListener;
import com.pelnemex.airmoreplus.ui.listener.SortCallback;
import com.pelnemex.airmoreplus.ui.listener.SortSelectListener;
import com.pelnemex.airmoreplus.ui.listener.StateListener;
import com.pelnemex.airmoreplus.ui.filelist.BackBar;
import com.pelnemex.airmoreplus.ui.filelist.SortBar;
import com.pelnemex.airmoreplus.ui.popup.SortPopup;
import com.pelnemex.airmoreplus.ui.dialog2.ToastUtil;
import com.pelnemex.airmoreplus.ui.widget.refresh.PullLayout;
import com.pelnemex.base.task.CancelSignal;
import com.pelnemex.common.thread.TaskExecutor;
import com.pelnemex.mvpframe.view.DataObserver;
import com.pelnemex.mvpframe.view.ViewDelegate;
import com.pelnemex.samba.SmbFileInfo;
import com.c.d.contacts.FileDao;
import com.media.data.model.DocumentAlbum;
import com.media.data.model.DocumentItem;
import com.media.data.model.FileEntry;

import java.util.ArrayList;
import java.util.List;

public class FileListFragment extends ViewDelegate implements StateListener, SortSelectListener {
    public ApkAdapter adapter;
    public ListView listView;
    public PullLayout pullLayout;
    public DeviceType deviceType;
    public SortBar refreshHelper;
    public DocumentAlbum category;
    public BackBar titleBar;
    /**
     * Set only as the last step of initViews; it guards the methods that use views and the adapter
     * created there.
     */
    public boolean initialized = false;
    /**
     * Also the name of the TaskExecutor pool that loaders run on and are cancelled from.
     */
    private String logTag = "FileListDlg";
    /**
     * The most recently submitted loader, kept so that cancelPendingLoad can withdraw it before a
     * new one starts.
     */
    private Runnable pendingTask;
    private RelativeLayout emptyHintLayout;
    private LinearLayout emptyHintContainer;
    private RelativeLayout loadingLayout;
    private SortPopup menuPopup;
    private Activity activity;
    private PanelListener host;
    /**
     * Registered on the adapter in initViews. While select mode is on, each change redraws the
     * selection count in the title; in normal mode the title shows only the total, so nothing is
     * redrawn.
     */
    private DataObserver<Integer> changeListener = new DataObserver<Integer>() {
        @Override
        public void onChanged(Integer data) {
            if (adapter.isSelectMode()) {
                updateTitle();
            }
        }
    };

    /**
     * Replaces the adapter contents with category.files, then drops back out of select mode via
     * onLoadFailed and resets the pull layout, so any earlier selection is lost.
     */
    public void setData(DeviceType type, DocumentAlbum category) {
        this.deviceType = type;
        this.category = category;
        // Requires initViews to have run first, because adapter and pullLayout are created there.
        adapter.clearItems();
        adapter.addItems(category.files);
        adapter.clearSelection();
        adapter.setAlbum(category);
        onLoadFailed();
        pullLayout.reset();
    }

    /**
     * Leaves select mode through onLoadFailed only when the views exist and select mode is on; in
     * every other case nothing happens.
     */
    public void refreshIfReady() {
        if (initialized) {
            if (adapter.isSelectMode()) {
                onLoadFailed();
            }
        }
    }

    @Override
    public int getLayoutId() {
        return R.layout.fragment_file;
    }

    @Override
    public void initViews() {
        super.initViews();
        activity = getHostActivity();
        // The host activity must implement PanelListener, or this cast throws ClassCastException.
        host = (PanelListener) getHostActivity();
        titleBar = new BackBar(getRootView());
        titleBar.setListener(this);
        emptyHintLayout = (RelativeLayout) findView(R.id.rl_empty_hint);
        emptyHintContainer = (LinearLayout) findView(R.id.ll_empty_hint);
        loadingLayout = (RelativeLayout) findView(R.id.rl_loading_layout);
        pullLayout = (PullLayout) findView(R.id.pull_layout);
        listView = (ListView) findView(R.id.lv_list);
        adapter = new ApkAdapter<>(activity);
        adapter.setListener(changeListener);
        listView.setAdapter(adapter);
        // In select mode a tap toggles that row's selection and updates the count. In normal mode
        // the tap opens the file in the way that suits the current device type.
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
                if (adapter.isSelectMode()) {
                    adapter.toggleSelection(position);
                    updateTitle();
                } else {
                    if (DeviceType.PHONE.equals(deviceType)) {
                        // For PHONE the list rows must be DocumentItem, and for SMB_DEV they must
                        // be SmbFileInfo; a row of any other type throws ClassCastException. Any
                        // other device type ignores the tap.
                        final DocumentItem item = (DocumentItem) adapter.getItems().get(position);
                        FileOpener.openFile(getHostActivity(), item.path);

                    } else if (DeviceType.SMB_DEV.equals(deviceType)) {
                        final SmbFileInfo item = (SmbFileInfo) adapter.getItems().get(position);
                        FileOpener.openFile(getHostActivity(), item);
                    }
                }
            }
        });
        refreshHelper = new SortBar(pullLayout);
        refreshHelper.setListener(this);
        pullLayout.setPullDownType(2);
        // Pulling down and tapping the empty hint both start the same reload.
        pullLayout.setOnRefreshListener(new PullLayout.PullRefreshListener() {
            @Override
            public void onRefresh() {
                loadFileList();
            }
        });
        emptyHintContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                loadFileList();
            }
        });
        // initialized is still false at this point, so this call has no effect. The title is first
        // drawn by a later onLoadFailed, for example the one setData makes.
        updateTitle();
        // Set last, so the guarded methods never run against views that are only partly built.
        initialized = true;
    }

    /**
     * Withdraws the last submitted loader from the logTag pool and forgets it. When no loader is
     * pending, nothing happens.
     */
    public void cancelPendingLoad() {
        if (pendingTask != null) {
            TaskExecutor.getPool(logTag).cancel(pendingTask);
            pendingTask = null;
        }
    }

    /**
     * Cancels any earlier loader and then submits a new one. The database query runs on the pool
     * thread; only the list update is posted back to the UI thread.
     */
    private void loadFileList() {
        cancelPendingLoad();
        Runnable loader = new Runnable() {
            @Override
            public void run() {
                // A new signal is made for each run. The posted UI runnable reads the same signal,
                // so the query and the list update reach the same decision.
                final CancelSignal signal = new CancelSignal(false);
                // Without a category, without a name, or for a device other than PHONE, the signal
                // is cancelled. The query below runs only while isActive still holds.
                if (category == null || TextUtils.isEmpty(category.name)
                        || !DeviceType.PHONE.equals(deviceType)) {
                    signal.cancel();
                }
                List item = null;
                if (signal.isActive()) {
                    final FileDao dao =  new FileDao(getHostActivity(), false);
                    // Fetches the files of category.type. This list refills category.files on the
                    // UI thread.
                    item = dao.listFilesByType(category.type);
                }
                final List result = item;
                Activity ref = getHostActivity();
                // If the activity is gone or finishing, the result is dropped and finishRefresh is
                // not called either.
                if(ref != null && !ref.isFinishing()){
                    ref.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Existing items are refilled in place, so any other holder of
                            // category.files sees the new contents. A null result leaves the old
                            // list unchanged, but the refresh indicator still stops.
                            if (signal.isActive() && result != null) {
                                List items = category.files;
                                if(items == null){
                                    items = result;
                                }else{
                                    items.clear();
                                    items.addAll(result);
                                }
                                category.files = items;
                                category.count = items.size();
                                setData(deviceType, category);
                            }
                            pullLayout.finishRefresh(0);
                        }
                    });
                }
            }
        };
        TaskExecutor.getPool(logTag).execute(loader);
        pendingTask = loader;
    }

    /**
     * In select mode the title shows the selected count and the total, and the host gets the same
     * pair. For example, 3 selected out of 10 rows gives showSelectionCount(3, 10) and
     * onRangeChanged(3, 10). In normal mode the title shows the name and the total.
     */
    public void updateTitle() {
        if (initialized) {
            if (adapter.isSelectMode()) {
                int selected = adapter.getSelectedItems().size();
                int total = adapter.getCount();
                titleBar.showSelectionCount(selected, total);
                host.onRangeChanged(selected, total);
            } else {
                updateTitleWithCount();
            }
        }
    }

    /**
     * Appends the count in parentheses to displayName. For example, a category named Documents
     * with 7 rows reads "Documents(7)". category must be non-null here.
     */
    private void updateTitleWithCount() {
        int count = adapter.getCount();
        titleBar.setTitle(this.category.displayName + "(" + count + ")");
    }

    /**
     * Returns the list to normal mode. It turns scrolling back on, ends select mode, clears the
     * selection, restores the titled count, reports the panel as open to the host, and switches
     * between the empty hint and the list. Title actions are enabled only while at least one row
     * remains.
     */
    @Override
    public void onLoadFailed() {
        if (initialized) {
            this.pullLayout.setScroll(true);
            this.adapter.setSelectMode(false);
            this.adapter.clearSelection();
            this.titleBar.resetTitle();
            this.host.onPanelOpen();
            updateTitleWithCount();
            if (this.adapter.getCount() == 0) {
                this.emptyHintLayout.setVisibility(View.VISIBLE);
                // INVISIBLE, not GONE, so the list keeps its space in the layout while the hint is
                // shown.
                this.listView.setVisibility(View.INVISIBLE);
            } else {
                this.emptyHintLayout.setVisibility(View.GONE);
                this.listView.setVisibility(View.VISIBLE);
            }
            this.titleBar.setActionsEnabled(this.adapter.getCount() > 0);
        }
    }

    @Override
    public void onLoadComplete() {
        if (initialized) {
            this.pullLayout.setScroll(false);
            this.adapter.setSelectMode(true);
            updateTitle();
            titleBar.updateEditState();
            host.onPanelClose();
        }
    }

    @Override
    public void onLoadStart() {
        if (initialized) {
            adapter.selectAll();
            updateTitle();
            titleBar.updateSelectAllState();
        }
    }

    @Override
    public void onLoadSuccess() {
        if (initialized) {
            adapter.clearSelection();
            updateTitle();
            titleBar.updateEditState();
        }
    }

    @Override
    public void onDismiss() {
        if (DeviceType.PHONE.equals(deviceType)) {
            Intent intent = new Intent(activity, SearchActivity.class);
            intent.putExtra("FileType", 20);
            AllDataManager.getInstance().setItems(adapter.getItems());
            activity.startActivity(intent);
        } else {
            Intent intent = new Intent(activity, SearchActivity.class);
            intent.putExtra("FileType", 99);
            AllDataManager.getInstance().setItems(adapter.getItems());
            activity.startActivity(intent);
        }
    }

    @Override
    public void onSortSelected(int type, SortCallback callback) {
        if (menuPopup == null) {
            this.menuPopup = new SortPopup(this.activity, this.adapter, type, callback);
            ((SortPopup) this.menuPopup.anchorView(this.refreshHelper.sortIcon).offset(-5.0f, -3.0f).dimEnabled(false).gravity(Gravity.BOTTOM).showAnim(null)).dismissAnim(null);
        }
        this.menuPopup.show();
        this.menuPopup.updateSelection(type);
    }

    /**
     * Deletes the selected files through FileDeleteLogic. The callback removes the reported items,
     * or shows a failure toast when the list it gets is empty.
     */
    public void deleteSelected() {
        if (!initialized) {
            return;
        }
        final List selectedItems = this.adapter.getSelectedItems();
        if (selectedItems.size() > 0) {
            FileDeleteLogic deleteLogic = new FileDeleteLogic(this.activity);
            deleteLogic.setResultCallback(new FileDeleteLogic.DeleteResultCallback() {
                @Override
                public void onDeleted(List<FileEntry> deletedItems) {
                    if (deletedItems.size() > 0) {
                        // Removes only the items the callback reports as deleted. The count is
                        // then recalculated and the fragment returns to normal mode.
                        category.files.removeAll(deletedItems);
                        adapter.getItems().removeAll(deletedItems);
                    } else {
                        ToastUtil.showDeleteFailedToast(getHostActivity());
                    }
                    category.count = adapter.getCount();
                    onLoadSuccess();
                    onLoadFailed();
                    if (adapter.getCount() == 0) {
                        onLoadFailed();
                    }
                }
            });
            deleteLogic.deleteFiles(selectedItems, true);
        }
    }

    /**
     * Passes the selection to CopyLogic with false as the last argument. The callback leaves both
     * lists untouched and, whatever successCount is, only clears the selection and returns to
     * normal mode.
     */
    public void shareSelected() {
        if (!initialized) {
            return;
        }
        final List selectedItems = this.adapter.getSelectedItems();
        if (selectedItems.size() > 0) {
            CopyLogic copyLogic = new CopyLogic(getHostActivity());
            copyLogic.setCallback(new CopyLogic.CopyResultCallback() {
                @Override
                public void onResult(int successCount) {
                    onLoadSuccess();
                    onLoadFailed();
                }
            });
            copyLogic.copyToDevice(selectedItems, FileTypeMapper.getTypeForCategory(category.type), false);
        }
    }

    /**
     * Copies the selection to the device with true as the last argument. When the copy succeeds,
     * the sent items are removed from the list.
     */
    public void copySelected() {
        if (!initialized) {
            return;
        }
        // Taken as a separate list so that the callback removes exactly the items that were sent,
        // even after the adapter's selection has changed.
        final List selectedItems = new ArrayList<>(this.adapter.getSelectedItems());
        if (selectedItems.size() > 0) {
            CopyLogic copyLogic = new CopyLogic(getHostActivity());
            copyLogic.setCallback(new CopyLogic.CopyResultCallback() {
                @Override
                public void onResult(int successCount) {
                    if (successCount > 0) {
                        category.files.removeAll(selectedItems);
                        adapter.getItems().removeAll(selectedItems);
                    }
                    category.count =  adapter.getCount();
                    onLoadSuccess();
                    onLoadFailed();
                    if (adapter.getCount() == 0) {
                        onLoadFailed();
                    }
                }
            });
            // When successCount is above zero, every sent item is removed from both lists, not
            // only as many as succeeded. For example, 2 successes out of 5 items still removes all
            // 5.
            copyLogic.copyToDevice(selectedItems, FileTypeMapper.getTypeForCategory(category.type), true);
        }
    }

    /**
     * Deletes the selected device entries through ItemDeleteLogic. Unlike deleteSelected, an empty
     * result shows no toast; the count is recomputed and the mode reset either way.
     */
    public void deleteSelectedFromDevice() {
        if (!initialized) {
            return;
        }
        final List selectedItems = this.adapter.getSelectedItems();
        if (selectedItems.size() > 0) {
            ItemDeleteLogic itemDeleteLogic = new ItemDeleteLogic(this.activity);
            itemDeleteLogic.setCallback(new ItemDeleteLogic.DeleteConfirmCallback() {
                @Override
                public void onDeleted(List<SmbFileInfo> deletedItems) {
                    if (deletedItems.size() > 0) {
                        category.files.removeAll(deletedItems);
                        adapter.getItems().removeAll(deletedItems);
                    }
                    category.count = adapter.getCount();
                    onLoadSuccess();
                    onLoadFailed();
                    if (adapter.getCount() == 0) {
                        onLoadFailed();
                    }
                }

                // Left empty, so the confirmation answer itself triggers nothing here; only
                // onDeleted changes the list.
                @Override
                public void onConfirm(boolean confirmed) {

                }
            });
            itemDeleteLogic.deleteItems(selectedItems, true);
        }
    }

    /**
     * Same call and callback as shareSelected: the exported rows stay in the list, and only the
     * selection and mode are reset.
     */
    public void exportSelected() {
        if (!initialized) {
            return;
        }
        final List selectedItems = this.adapter.getSelectedItems();
        if (selectedItems.size() > 0) {
            CopyLogic copyLogic = new CopyLogic(getHostActivity());
            copyLogic.setCallback(new CopyLogic.CopyResultCallback() {
                @Override
                public void onResult(int successCount) {
                    onLoadSuccess();
                    onLoadFailed();
                }
            });
            copyLogic.copyToDevice(selectedItems, FileTypeMapper.getTypeForCategory(this.category.type), false);
        }
    }

    /**
     * Works like copySelected: the selection is copied to a separate list and true is passed, so
     * any success removes every sent item from both lists.
     */
    public void exportSelectedFromDevice() {
        if (!initialized) {
            return;
        }
        final List selectedItems = new ArrayList<>(this.adapter.getSelectedItems());
        if (selectedItems.size() > 0) {
            CopyLogic copyLogic = new CopyLogic(getHostActivity());
            copyLogic.setCallback(new CopyLogic.CopyResultCallback() {
                @Override
                public void onResult(int successCount) {
                    if (successCount > 0) {
                        category.files.removeAll(selectedItems);
                        adapter.getItems().removeAll(selectedItems);
                    }
                    category.count = adapter.getCount();
                    onLoadSuccess();
                    onLoadFailed();
                    if (adapter.getCount() == 0) {
                        onLoadFailed();
                    }
                }
            });
            copyLogic.copyToDevice(selectedItems, FileTypeMapper.getTypeForCategory(category.type), true);
        }
    }
}
