/*
 * Lists local videos with pull-to-refresh, sorting, a selection mode and batch delete, copy and
 * move actions. Files are queried in createLoadingState into the videos field, and the adapter is
 * refilled from it and sorted in onLoadFinished or, for refresh, in a runnable posted to the
 * handler after a background query. Selection mode is entered by onItemDelete and left by
 * onItemCheck, which also toggle pull scrolling, the action bar and the host's panel through
 * PanelListener. The action methods act on the adapter's selected items, and their callbacks clear
 * the selection, leave selection mode and reset the views once the list is empty.
 */
package com.pelnemex.airmoreplus.ui.media.list;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import butterknife.ButterKnife;

import com.airmore.plus.R;
import com.pelnemex.common.thread.TaskExecutor;
import com.pelnemex.airmoreplus.action.CopyLogic;
import com.pelnemex.airmoreplus.action.FileDeleteLogic;
import com.pelnemex.airmoreplus.data.AllDataManager;
import com.pelnemex.airmoreplus.data.MediaDataManager;
import com.pelnemex.airmoreplus.fileutil.FileOpener;
import com.pelnemex.airmoreplus.ui.activity.file.SearchActivity;
import com.pelnemex.airmoreplus.ui.adapter2.SimpleListAdapter;
import com.pelnemex.airmoreplus.ui.binding.LoadingDelegate;
import com.pelnemex.airmoreplus.ui.dialog2.ToastUtil;
import com.pelnemex.airmoreplus.ui.filelist.SelectBar;
import com.pelnemex.airmoreplus.ui.filelist.SortBar;
import com.pelnemex.airmoreplus.ui.listener.FileActionListener;
import com.pelnemex.airmoreplus.ui.listener.PanelListener;
import com.pelnemex.airmoreplus.ui.listener.SortCallback;
import com.pelnemex.airmoreplus.ui.listener.SortSelectListener;
import com.pelnemex.airmoreplus.ui.popup.SortPopup;
import com.pelnemex.airmoreplus.ui.widget.StateLayout.ViewState;
import com.pelnemex.airmoreplus.ui.widget.refresh.PullLayout;
import com.pelnemex.airmoreplus.sort.FileDateComparator;
import com.pelnemex.airmoreplus.sort.FileNameComparator;
import com.pelnemex.airmoreplus.sort.FileSizeComparator;
import com.pelnemex.mvpframe.view.DataObserver;
import com.media.data.model.FileEntry;
import com.media.data.model.FileItem;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class VideoListFragment extends LoadingDelegate implements SortSelectListener, FileActionListener {

    public SelectBar actionBar;
    public PullLayout pullLayout;
    public SortBar sortMenu;
    public ListView listView;
    public SimpleListAdapter adapter;

    private List<FileItem> videos;

    private Activity activity;
    private PanelListener listener;

    private SortPopup popup;

    private String tag3 = "VideoListDlg";

    /**
     * Pushes new counts to the bars whenever the adapter's selection changes, but only while
     * selection mode is on.
     */
    private DataObserver<Integer> selectionListener = new DataObserver<Integer>() {
        @Override
        public void onChanged(Integer data) {
            if (adapter.isSelectionMode()) {
                updateCount();
            }
        }
    };

    /**
     * Leaves selection mode only when the content view exists and selection mode is active;
     * otherwise it does nothing.
     */
    public void cancelSelectionIfActive() {
        if (hasContentView() && adapter.isSelectionMode()) {
            onItemCheck();
        }
    }

    @Override
    public void initViews() {
        activity = getHostActivity();
        // The host activity must implement PanelListener, or this cast throws ClassCastException.
        listener = (PanelListener) getHostActivity();
        super.initViews();
    }

    @Override
    public ViewState createLoadingState() {
        // Pending loading is cancelled before the list is replaced, and the previous list is
        // emptied before the new query result is assigned.
        cancelLoad();
        if(videos != null){
            videos.clear();
        }
        videos = MediaDataManager.getInstance().queryFiles(getHostActivity(), true);
        Log.d(tag3, "mLoadData:" + (videos == null ? "null" : videos.size()));
        // A null query result becomes ERROR and an empty one becomes EMPTY; for example, 0 videos
        // gives EMPTY and 5 gives SUCCEED.
        if (videos == null) {
            return ViewState.ERROR;
        }
        if (videos.size() > 0) {
            return ViewState.SUCCEED;
        } else {
            return ViewState.EMPTY;
        }
    }

    @Override
    protected View onCreateContentView() {
        View view = inflater.inflate(R.layout.fragment_list, null);

        actionBar = new SelectBar(view);
        actionBar.setListener(this);

        pullLayout = ButterKnife.findById(view, R.id.pull_layout);
        listView = ButterKnife.findById(pullLayout, R.id.lv_list);

        adapter = new SimpleListAdapter<>(getHostActivity());
        // The adapter starts from whatever videos holds when the content view is built;
        // onLoadFinished and refresh refill it later.
        adapter.addItems(videos);
        adapter.setSelectionListener(selectionListener);
        listView.setAdapter(adapter);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                // In selection mode a tap toggles that row and refreshes the counts; otherwise it
                // opens the file at the item's path.
                if (adapter.isSelectionMode()) {
                    adapter.toggleSelection(position);
                    updateCount();
                } else {
                    // The cast holds because the adapter is only filled from videos, a list of
                    // FileItem.
                    FileItem video = (FileItem) adapter.getItems().get(position);
                    FileOpener.openFile(getHostActivity(), video.path);
                }
            }
        });

        sortMenu = new SortBar(pullLayout);
        sortMenu.setListener(this);

        pullLayout.setPullDownType(2);
        pullLayout.setOnRefreshListener(new PullLayout.PullRefreshListener() {
            @Override
            public void onRefresh() {
                refresh();
            }
        });

        return view;
    }

    @Override
    public void onLoadFinished(ViewState viewState) {
        // The adapter is null until the content view exists, so only the count update runs before
        // then.
        if (adapter != null) {
            adapter.clearAll();
            adapter.addItems(videos);

            // Sorting runs after the refill, so new data always appears in the order chosen in the
            // sort bar.
            sortItems();

            adapter.notifyDataSetChanged();
        }
        // updateCount checks adapter for null itself, so this call is made in either case.
        updateCount();
    }

    public void resetViews() {
        showLoading();
        hideLoading();
    }

    public void refresh() {
        // The query runs on the executor thread and the adapter is changed only inside the
        // runnable posted to the handler.
        TaskExecutor.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                final ViewState state = createLoadingState();
                // If the fragment was destroyed or never built its view while the query ran, the
                // UI is left untouched.
                if (isDestroyed() || !hasContentView()) {
                    return;
                }

                getHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        adapter.clearAll();
                        adapter.addItems(videos);

                        sortItems();

                        adapter.notifyDataSetChanged();

                        // Ends the pull-to-refresh gesture once the list holds the new data.
                        pullLayout.finishRefresh(0);

                        // An EMPTY or ERROR result leaves selection mode and calls resetViews so
                        // the list's state is shown again.
                        if (state != ViewState.SUCCEED) {
                            onItemCheck();
                            resetViews();
                        }

                        updateCount();
                    }
                });
            }
        });
    }

    private void sortItems() {
        // Returns without sorting when the sort bar or adapter is null or the list is empty.
        if (sortMenu == null || adapter == null || adapter.getCount() == 0) {
            return;
        }

        // Sorts the adapter's item list in place: type 0 by date, 1 by name, 2 by size; any other
        // type leaves the order unchanged.
        switch (sortMenu.getSortType()) {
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

    public void updateCount() {
        if (adapter != null) {
            int selectedCount = adapter.getSelectedItems().size();
            int totalCount = adapter.getCount();
            // For example, with 3 of 10 selected, both the action bar and the host receive (3,
            // 10); outside selection mode they receive nothing.
            if (adapter.isSelectionMode()) {
                actionBar.updateSelectState(selectedCount, totalCount);
                listener.onRangeChanged(selectedCount, totalCount);
            }

            // The total count text is set in every mode.
            String countText = activity.getString(R.string.video_count, String.valueOf(adapter.getCount()));
            actionBar.setCount(countText);
        }
    }

    @Override
    public void onItemCheck() {
        // Leaves selection mode: pull scrolling is re-enabled, the selection is cleared, the bar
        // returns to normal and the host panel is opened.
        if (hasContentView()) {
            pullLayout.setScroll(true);
            adapter.setSelectionMode(false);
            adapter.clearSelection();
            actionBar.showNormalMode();
            listener.onPanelOpen();
        }
    }

    @Override
    public void onItemDelete() {

        // Enters selection mode and turns off pull scrolling, so a pull gesture does not refresh
        // the list while items are being picked.
        if (hasContentView()) {
            pullLayout.setScroll(false);
            adapter.setSelectionMode(true);
            updateCount();
            actionBar.showSelectAllMode();
            listener.onPanelClose();
        }
    }

    @Override
    public void onItemOpen() {
        // Selects every item and switches the bar to its cancel-all state.
        if (hasContentView()) {
            adapter.selectAll();
            updateCount();
            actionBar.showCancelAllMode();
        }
    }

    @Override
    public void onItemShare() {
        // Clears the selection but stays in selection mode, with the bar back in its select-all
        // state.
        if (hasContentView()) {
            adapter.clearSelection();
            updateCount();
            actionBar.showSelectAllMode();
        }
    }

    @Override
    public void onDismiss() {

        Intent intent = new Intent(activity, SearchActivity.class);
        intent.putExtra("FileType", 4);
        // The current adapter items are handed to AllDataManager before SearchActivity starts.
        AllDataManager.getInstance().setItems(adapter.getItems());
        activity.startActivity(intent);
    }

    @Override
    public void onSortSelected(int itemPosition, SortCallback callback) {
        // The popup is built once with the first position and callback; later calls reuse it and
        // only move its selection to the new position.
        if (popup == null) {
            popup = new SortPopup(activity, adapter, itemPosition, callback);
            popup.anchorView(sortMenu.sortIcon)
                    .offset(-5, -3)
                    .dimEnabled(false)
                    .gravity(Gravity.BOTTOM)
                    .showAnim(null)
                    .dismissAnim(null);
        }
        popup.show();
        popup.updateSelection(itemPosition);
    }

    public void deleteSelected() {
        List<FileItem> selectedItems = adapter.getSelectedItems();
        // Nothing happens when no item is selected.
        if (selectedItems.size() > 0) {
            FileDeleteLogic logic = new FileDeleteLogic(getHostActivity());
            logic.setResultCallback(new FileDeleteLogic.DeleteResultCallback() {
                @Override
                public void onDeleted(List<FileEntry> results) {
                    if (results.size() > 0) {
                        // Removes only the items the callback reports as deleted.
                        adapter.getItems().removeAll(results);
                    } else {
                        ToastUtil.showDeleteFailedToast(getHostActivity());
                    }
                    // The selection is cleared first and then selection mode is left, so the bars
                    // and host panel end in normal mode.
                    onItemShare();
                    onItemCheck();
                    // If the list became empty, resetViews is called.
                    if (adapter.getCount() == 0) {
                        resetViews();
                    }
                }
            });
            logic.deleteFiles(selectedItems, true);
        }
    }

    public void transferSelected() {
        List<FileItem> selectedItems = adapter.getSelectedItems();
        if (selectedItems.size() > 0) {
            CopyLogic logic = new CopyLogic(getHostActivity());
            logic.setCallback(new CopyLogic.CopyResultCallback() {
                @Override
                public void onResult(int successCount) {
                    // Only the selection and mode are reset; the list itself is not changed after
                    // this copy.
                    onItemShare();
                    onItemCheck();
                }
            });
            logic.copyToDevice(selectedItems, 4, false);
        }
    }

    public void removeSelected() {
        // The copy keeps the exact items passed to copyToDevice for removal, whatever the
        // adapter's selection holds when the callback runs.
        final List<FileItem> selectedItems = new ArrayList<>(adapter.getSelectedItems());
        if (selectedItems.size() > 0) {
            CopyLogic logic = new CopyLogic(getHostActivity());
            logic.setCallback(new CopyLogic.CopyResultCallback() {
                @Override
                public void onResult(int successCount) {
                    // Any successCount above 0 removes the whole snapshot from the list; with 0
                    // the list stays as it was.
                    if (successCount > 0) {
                        adapter.getItems().removeAll(selectedItems);
                    }
                    onItemShare();
                    onItemCheck();
                    if (adapter.getCount() == 0) {
                        resetViews();
                    }
                }
            });
            logic.copyToDevice(selectedItems, 4, true);
        }
    }
}
