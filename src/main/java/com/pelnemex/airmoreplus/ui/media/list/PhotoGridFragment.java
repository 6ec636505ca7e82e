/*
 * Shows recent phone photos in a grid with sticky date headers grouped by day, month or year, with
 * pull-to-refresh, group-wide selection and batch delete, copy and move. Data arrives in pages:
 * createLoadingState fills items with the page at offset 0. loadData is then called with the
 * adapter's current count, and onPageLoaded appends each page and asks for the next, so paging
 * stops at the first null or empty page. Taps on a photo open ImageGalleryActivity on the
 * adapter's items at that position. onItemDelete enters selection mode and onItemCheck leaves it,
 * and the host activity is told through PanelListener.
 */
package com.pelnemex.airmoreplus.ui.media.list;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;

import butterknife.ButterKnife;

import com.airmore.plus.R;
import com.pelnemex.airmoreplus.action.CopyLogic;
import com.pelnemex.airmoreplus.action.FileDeleteLogic;
import com.pelnemex.airmoreplus.data.MediaDataManager;
import com.pelnemex.airmoreplus.device.DeviceType;
import com.pelnemex.airmoreplus.ui.activity.ImageGalleryActivity;
import com.pelnemex.airmoreplus.ui.adapter2.StickyGridAdapter;
import com.pelnemex.airmoreplus.ui.binding.LoadingDelegate;
import com.pelnemex.airmoreplus.ui.filelist.DateTabs;
import com.pelnemex.airmoreplus.ui.filelist.SelectBar;
import com.pelnemex.airmoreplus.ui.dialog2.ToastUtil;
import com.pelnemex.airmoreplus.ui.listener.FileActionListener;
import com.pelnemex.airmoreplus.ui.listener.PanelListener;
import com.pelnemex.airmoreplus.ui.widget.StateLayout;
import com.pelnemex.airmoreplus.ui.widget.refresh.PullLayout;
import com.pelnemex.common.thread.TaskExecutor;
import com.pelnemex.mvpframe.view.DataObserver;
import com.media.data.model.FileEntry;
import com.media.data.model.ImageInfo;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.PauseOnScrollListener;
import com.tonicartos.widget.stickygridheaders.StickyGridHeadersGridView;

import java.util.ArrayList;
import java.util.List;

/**
 * 照片网格页
 */
public class PhotoGridFragment extends LoadingDelegate implements FileActionListener {

    public SelectBar titleBar;

    public PullLayout refreshLayout;

    public StickyGridHeadersGridView gridView;

    public StickyGridAdapter adapter;

    public DateTabs filterBar;

    private List<ImageInfo> items;

    private String tag = "PhotoAllGridDlg";

    private Activity activity;

    private PanelListener selectionCallback;

    /**
     * Set as the adapter's header click listener. In selection mode it only refreshes the title.
     * Otherwise the view's tag_data tag must hold an Integer position, and the gallery opens at
     * that position only if the host activity exists and is not finishing.
     */
    private DataObserver<View> itemListener = new DataObserver<View>() {
        @Override
        public void onChanged(View data) {
            if (adapter.isSelectionMode()) {
                updateTitle();
            }else if (data != null) {
                int position = (int) data.getTag(R.id.tag_data);
                Activity activity = getHostActivity();
                if (activity != null && !activity.isFinishing()) {
                    ImageGalleryActivity.setItems(DeviceType.PHONE, adapter.getItems(), position);
                    ImageGalleryActivity.startActivityWithSlide(
                            activity,
                            new Intent(activity, ImageGalleryActivity.class)
                    );
                }
            }
        }
    };

    // ==================== 公共方法 ====================

    public void exitSelectionIfActive() {
        if (hasContentView() && adapter.isSelectionMode()) {
            onItemCheck();
        }
    }

    // ==================== 初始化 ====================

    @Override
    public void initViews() {
        activity = getHostActivity();
        // This cast throws ClassCastException if the host activity does not implement
        // PanelListener.
        selectionCallback = (PanelListener) getHostActivity();
        super.initViews();
    }

    @Override
    public StateLayout.ViewState createLoadingState() {
        cancelLoad();
        // The old list is emptied before the field points at the new page. A null result maps to
        // ERROR, an empty list to EMPTY, and anything else to SUCCEED.
        if(items != null)
        {
            items.clear();
        }
        // Loads the first page, starting at offset 0; further pages come through loadInBackground.
        items = MediaDataManager.getInstance().queryRecentItems(getHostActivity(),0, true, true);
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
        View contentView = inflater.inflate(R.layout.fragment_all_photo, null);
        titleBar = new SelectBar(contentView);
        titleBar.setListener(this);

        refreshLayout = ButterKnife.findById(contentView, R.id.pull_layout);
        gridView = ButterKnife.findById(refreshLayout, R.id.gv_grid);
        gridView.setStickyHeaderIsTranscluent(true);

        adapter = new StickyGridAdapter<>(getHostActivity());
        adapter.addItems(items);
        adapter.setHeaderClickListener(itemListener);

        // 设置 GridView
        gridView.setOnScrollListener(new PauseOnScrollListener(ImageLoader.getInstance(),true, true));
        // The PauseOnScrollListener set above, with both flags true, pauses ImageLoader while the
        // grid scrolls and while it flings.
        gridView.setAdapter(adapter);
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // A tap opens the gallery in either mode. The adapter is passed in as its
                // selection handler, and the isSelected extra tells the gallery whether selection
                // mode is on.
                ImageGalleryActivity.setItems(DeviceType.PHONE, adapter.getItems(), position);
                ImageGalleryActivity.setSelectionHandler(adapter);

                Intent i = new Intent(activity, ImageGalleryActivity.class);
                i.putExtra("isSelected", adapter.isSelectionMode());
                ImageGalleryActivity.startActivityWithSlide(activity, i);
            }
        });
        gridView.setOnHeaderClickListener(new StickyGridHeadersGridView.OnHeaderClickListener() {
            @Override
            public void onHeaderClick(AdapterView<?> parent, View view, long itemId) {
                // The header view's tag_data tag must hold a Long group id. In selection mode a
                // fully selected group is deselected, and a partly selected or unselected group is
                // selected whole. Outside selection mode the tap does nothing.
                long group = (long)view.getTag(R.id.tag_data);
                if (adapter.isSelectionMode()) {
                    if (adapter.isGroupFullySelected(group)) {
                        adapter.setGroupSelected(group,false);
                    }else{
                        adapter.setGroupSelected(group,true);
                    }
                    updateTitle();
                }
            }
        });

        // 设置 筛选
        filterBar = new DateTabs(refreshLayout);
        // Each tab highlights its option and regroups the adapter with the same code: day uses 3,
        // month 2 and year 1.
        filterBar.dayTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                filterBar.selectOption(3);
                adapter.setGrouping(3);
            }
        });
        filterBar.monthTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                filterBar.selectOption(2);
                adapter.setGrouping(2);
            }
        });
        filterBar.yearTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                filterBar.selectOption(1);
                adapter.setGrouping(1);
            }
        });
        // At setup this only highlights the day tab; setGrouping is not called here.
        filterBar.selectOption(3);

        // 设置 下拉刷新
        refreshLayout.setPullDownType(2);
        refreshLayout.setOnRefreshListener(new PullLayout.PullRefreshListener() {
            @Override
            public void onRefresh() {
                loadAsync();
            }
        });

        // Starts paging after the first page. Example: if 40 items were already added, the next
        // request starts at offset 40.
        loadData(adapter.getCount());

        return contentView;
    }

    @Override
    public void onLoadFinished(StateLayout.ViewState result) {
        // Replaces the adapter's contents with items, which hold only the first page, rather than
        // appending to them.
        if (this.adapter != null) {
            adapter.clearAll();
            adapter.addItems(items);
            adapter.notifyDataSetChanged();
        }
        updateTitle();
    }

    public void reloadData() {
        showLoading();
        hideLoading();
    }

    private void loadAsync()
    {
        TaskExecutor.getInstance().execute(new Runnable() {
            @Override
            public void run() {

                // Runs on the executor thread. The result is dropped if the fragment was
                // destroyed, or lost its view, in the meantime, because the posted block touches
                // adapter and refreshLayout.
                final StateLayout.ViewState result = createLoadingState();
                if (isDestroyed() || !hasContentView()) {
                    return;
                }
                getHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        adapter.clearAll();
                        adapter.addItems(items);
                        adapter.notifyDataSetChanged();
                        refreshLayout.finishRefresh(0);
                        // On SUCCEED the first page is in place, so paging resumes from its count.
                        // On ERROR or EMPTY, selection mode is left and reloadData runs.
                        if (result == StateLayout.ViewState.SUCCEED) {
                            loadData(adapter.getCount());
                        }else{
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
        // Example: with 5 of 120 photos selected in selection mode, (5, 120) goes to the title bar
        // and the host. The photo_count title uses the full count in either mode.
        int selectedCount = adapter.countSelected();
        int totalCount = adapter.getCount();

        if (adapter.isSelectionMode()) {
            titleBar.updateSelectState(selectedCount, totalCount);
            selectionCallback.onRangeChanged(selectedCount, totalCount);
        }
        String title = activity.getString(R.string.photo_count, String.valueOf(adapter.getCount()));
        titleBar.setCount(title);
    }

    // ==================== 选择操作 ====================

    @Override
    public void onItemCheck() {
        if (hasContentView()) {
            refreshLayout.setScroll(true);
            adapter.setSelectionMode(false);
            adapter.clearSelections();
            titleBar.showNormalMode();
            selectionCallback.onPanelOpen();
        }
    }

    @Override
    public void onItemDelete() {
        if (hasContentView()) {
            refreshLayout.setScroll(false);
            // updateTitle runs after selection mode is switched on, so its selection branch
            // updates the counter.
            adapter.setSelectionMode(true);
            updateTitle();
            titleBar.showSelectAllMode();
            selectionCallback.onPanelClose();
        }
    }

    @Override
    public void onItemOpen() {
        if (hasContentView()) {
            // Selects every group, and the title bar then offers cancel-all. onItemShare below
            // clears everything again; neither one leaves selection mode.
            adapter.selectAllGroups();
            updateTitle();
            titleBar.showCancelAllMode();
        }
    }

    @Override
    public void onItemShare() {
        if (hasContentView()){
            adapter.clearSelections();
            updateTitle();
            titleBar.showSelectAllMode();
        }
    }

    // ==================== 文件操作 ====================

    /**
     * 删除选中文件
     */
    public void deleteSelected() {
        // Does nothing when the selection is empty. In the callback, only the reported entries are
        // removed through adapter.removeItems, and an empty report shows the failure toast. The
        // selection is then cleared and selection mode left, and an empty grid triggers
        // reloadData.
        List<ImageInfo> selected = adapter.getSelectedItems();
        if (selected.size() > 0) {
            FileDeleteLogic deleteLogic = new FileDeleteLogic(getHostActivity());
            deleteLogic.setResultCallback(new FileDeleteLogic.DeleteResultCallback() {
                @Override
                public void onDeleted(List<FileEntry> deletedList) {
                    if (deletedList.size() > 0) {
                        adapter.removeItems(deletedList);
                    } else {
                        ToastUtil.showDeleteFailedToast(getHostActivity());
                    }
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
        List<ImageInfo> selected = adapter.getSelectedItems();
        if (selected.size() > 0) {
            CopyLogic copyLogic = new CopyLogic(getHostActivity());
            copyLogic.setCallback(new CopyLogic.CopyResultCallback() {
                @Override
                public void onResult(int result) {
                    // Copying leaves the grid unchanged, so only selection state is reset.
                    onItemShare();
                    onItemCheck();
                }
            });
            copyLogic.copyToDevice(selected,2, false);
        }
    }

    public void moveSelected() {
        // A copy of the selection, so the photos removed after a successful move stay fixed even
        // if the adapter's selection changes before onResult. Nothing is removed when the result
        // is 0 or less.
        final List<ImageInfo> selected = new ArrayList<>(adapter.getSelectedItems());
        if (selected.size() > 0) {
            CopyLogic copyLogic = new CopyLogic(getHostActivity());
            copyLogic.setCallback(new CopyLogic.CopyResultCallback() {
                @Override
                public void onResult(int result) {
                    if (result > 0) {
                        adapter.removeItems(selected);
                    }
                    onItemShare();
                    onItemCheck();
                    if (adapter.getCount() == 0) {
                        reloadData();
                    }
                }
            });
            copyLogic.copyToDevice(selected,2, true);
        }
    }

    /**
     * Removes one photo from the adapter's selected list and item list, then refreshes the grid
     * and title. It reloads if the grid becomes empty, and ignores a null item or an adapter not
     * yet built.
     */
    public void removeItem(ImageInfo item) {
        if (item != null && adapter != null) {
            if (adapter.getSelectedItems().contains(item)) {
                adapter.getSelectedItems().remove(item);
            }
            if (adapter.getItems().contains(item)) {
                adapter.getItems().remove(item);
            }
            adapter.notifyDataSetChanged();
            updateTitle();
            if (adapter.getCount() == 0) {
                reloadData();
            }
        }
    }

    @Override
    protected List loadInBackground(int offset) {
        // Fetches the page at the given offset with the same flags as the first load in
        // createLoadingState.
        return MediaDataManager.getInstance().queryRecentItems(getHostActivity(),offset, true, true);
    }

    @Override
    protected void onPageLoaded(List list) {
        // A page that arrives after the fragment or its view is gone is discarded. A non-empty
        // page is appended, and the next page is requested at the new count; for example, 40 + 40
        // rows asks for offset 80. A null or empty page ends the chain.
        if (isDestroyed() || !hasContentView()) {
            return;
        }
        if (list != null && list.size() > 0) {
            adapter.addItems(list);
            adapter.notifyDataSetChanged();
            updateTitle();
            loadData(adapter.getCount());
        }

    }
}
