/*
 * Shows document files grouped by FileDao type as a list, with a detail panel listing one group's
 * files, pull-to-refresh, and a select mode whose delete, copy and move act on every file of the
 * selected groups. createLoadingState loads each group's file list in the same pass, so no
 * per-group tasks are queued. onLoadFinished and the refresh path copy categories into the adapter
 * and sort them with ItemNameComparator. After a successful delete or move, the matching groups
 * are emptied rather than removed, and updateSelectionCount keeps the count label and the host's
 * select counts current.
 */
package com.pelnemex.airmoreplus.ui.media.list;

import android.app.Activity;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;

import butterknife.ButterKnife;

import com.airmore.plus.R;
import com.pelnemex.common.thread.TaskExecutor;
import com.pelnemex.common.log.Logger;
import com.pelnemex.airmoreplus.action.CopyLogic;
import com.pelnemex.airmoreplus.action.FileDeleteLogic;
import com.pelnemex.airmoreplus.device.DeviceType;
import com.pelnemex.airmoreplus.sort.ItemNameComparator;
import com.pelnemex.airmoreplus.ui.adapter2.GenericSelectAdapter;
import com.pelnemex.airmoreplus.ui.binding.LoadingDelegate;
import com.pelnemex.airmoreplus.ui.dialog2.ToastUtil;
import com.pelnemex.airmoreplus.ui.files.FileListPresenter;
import com.pelnemex.airmoreplus.ui.filelist.SelectBar;
import com.pelnemex.airmoreplus.ui.listener.FileActionListener;
import com.pelnemex.airmoreplus.ui.listener.PanelListener;
import com.pelnemex.airmoreplus.ui.widget.StateLayout.ViewState;
import com.pelnemex.airmoreplus.ui.widget.refresh.PullLayout;
import com.pelnemex.mvpframe.view.DataObserver;
import com.media.data.model.DocumentAlbum;
import com.media.data.model.DocumentItem;
import com.media.data.model.FileEntry;
import com.c.d.contacts.FileDao;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The fragment registers itself as its SelectBar's listener, so select-bar actions arrive at the
 * onItem methods below.
 */
public class CategoryListFragment extends LoadingDelegate implements FileActionListener {
    private Activity activity;
    private String logTag = "CategoryListDlg";
    private FragmentManager fragmentManager;
    private PanelListener hostCallback;

    private RelativeLayout rootLayout;
    private SelectBar actionController;
    private PullLayout pullLayout;
    private ListView listView;
    private FrameLayout photoGridContainer;
    public FileListPresenter detailFragment;
    public boolean detailShown;

    /**
     * Refilled by createLoadingState, possibly on an executor thread; the adapter takes its sorted
     * copy on the main thread.
     */
    private List<DocumentAlbum> categories = new ArrayList<DocumentAlbum>();
    /**
     * Also called through detailClosedListener; it does nothing until the content view exists, and
     * it refreshes the counts along with the list.
     */
    public void onDetailClosed() {
        if (hasContentView()) {
            photoGridContainer.setVisibility(View.INVISIBLE);
            detailShown = false;
            categoryAdapter.notifyDataSetChanged();
            updateSelectionCount();
        }
    }
    private DataObserver<Integer> detailClosedListener = new DataObserver<Integer>() {
        @Override
        public void onChanged(Integer data) {
            onDetailClosed();
        }
    };
    public GenericSelectAdapter categoryAdapter;

    /**
     * Kept in the same order as TYPE_ICONS, so index i pairs a type with its icon; a change to one
     * array needs the same change to the other.
     */
    public static final FileDao.FileType[] DOCUMENT_TYPES = {
            FileDao.FileType.Doc, FileDao.FileType.Ppt, FileDao.FileType.Xls,
            FileDao.FileType.Txt, FileDao.FileType.Pdf
    };
    public static final int[] TYPE_ICONS = {
            R.mipmap.ic_word, R.mipmap.ic_ppt, R.mipmap.ic_excel,
            R.mipmap.ic_txt, R.mipmap.ic_pdf
    };

    /**
     * Must be called before onCreateContentView, or the detail fragment is only logged and not
     * added.
     */
    public void setFragmentManager(FragmentManager manager) {
        fragmentManager = manager;
    }

    public void handleBack() {
        // 处理back事件
        if (hasContentView()) {
            if (detailFragment.delegate != null) {
                // When the detail fragment has a delegate, that delegate is told to refresh if it
                // is ready.
                detailFragment.delegate.refreshIfReady();
            }
            if (categoryAdapter.isSelectMode()) {
                onItemCheck();
            }
        }
    }

    @Override
    public void initViews() {
        activity = getHostActivity();
        // The cast throws ClassCastException unless the host activity implements PanelListener.
        hostCallback = (PanelListener) getHostActivity();
        super.initViews();
    }

    @Override
    protected ViewState createLoadingState() {
        // 加载数据
        cancelPendingTasks();

        // The list is cleared first, so an EMPTY result leaves no categories behind.
        categories.clear();
        FileDao dao = new FileDao(getHostActivity(), false);
        List<DocumentAlbum> libraries = dao.listGroups(DOCUMENT_TYPES);
        if (libraries == null || libraries.size() == 0) {
            return ViewState.EMPTY;
        }
        for (DocumentAlbum category : libraries) {
            // Each group comes with its files, which the detail list and the selection counts use.
            category.files = dao.listFilesByType(category.type);
            // Relabels the Doc and Xls groups; the other types keep the labels they were loaded
            // with.
            if (category.type == FileDao.FileType.Doc) {
                category.displayName = "WORD";
            } else if (category.type == FileDao.FileType.Xls) {
                category.displayName = "EXCEL";
            }
        }
        // Added in the order the DAO returned them; sorting happens only on the adapter's copy.
        categories.addAll(libraries);
        return ViewState.SUCCEED;
    }

    @Override
    protected View onCreateContentView() {
        // 创建View
        View view = inflater.inflate(R.layout.fragment_album, null);
        rootLayout = ButterKnife.findById(view, R.id.rl_album_list);
        photoGridContainer = ButterKnife.findById(view, R.id.fl_photo_grid);
        actionController = new SelectBar(rootLayout);
        actionController.setListener(this);
        // The selection text is hidden; updateSelectionCount puts the file count label in its
        // place.
        actionController.selectText.setVisibility(View.GONE);
        pullLayout = ButterKnife.findById(rootLayout, R.id.pull_layout);
        listView = ButterKnife.findById(rootLayout, R.id.lv_list);
        photoGridContainer.setVisibility(View.INVISIBLE);
        detailShown = false;
        detailFragment = FileListPresenter.newInstance();
        detailFragment.setCallback(detailClosedListener);
        if (fragmentManager != null && !fragmentManager.isDestroyed()) {
            fragmentManager.beginTransaction().add(R.id.fl_photo_grid, detailFragment).commit();
        } else {
            Logger.debug(logTag + " FragmentManager : " + (fragmentManager == null?"null":fragmentManager.isDestroyed()));
        }

        categoryAdapter = new GenericSelectAdapter(getHostActivity());
        categoryAdapter.addItems(categories);
        // The sort runs after the Doc and Xls groups are relabelled, so the new labels take part
        // in the ordering.
        Collections.sort(categoryAdapter.getItems(), new ItemNameComparator());
        categoryAdapter.setSelectListener(selectionListener);
        listView.setAdapter(categoryAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // In select mode a tap toggles that group; otherwise the group opens in the detail
                // panel.
                if (categoryAdapter.isSelectMode()) {
                    categoryAdapter.toggleSelection(position);
                    updateSelectionCount();
                } else {
                    // The position refers to the adapter's sorted list, not to categories.
                    DocumentAlbum category = (DocumentAlbum) categoryAdapter.getItems().get(position);
                    // A null file list is replaced with an empty one, so the detail panel always
                    // gets a list.
                    if (category.files == null) {
                        category.files = new ArrayList<DocumentItem>();
                    }
                    detailFragment.loadCategory(DeviceType.PHONE, category);
                    photoGridContainer.setVisibility(View.VISIBLE);
                    detailShown = true;
                }
            }
        });
        pullLayout.setPullDownType(1);
        pullLayout.setOnRefreshListener(new PullLayout.PullRefreshListener() {
            @Override
            public void onRefresh() {
                refreshCategories();
            }
        });
        return view;
    }

    @Override
    public void onLoadFinished(ViewState result) {
        // 处理结果
        if (categoryAdapter != null) {
            // The adapter is null before onCreateContentView has run, and then only the count
            // update runs. The items are re-sorted on every load, so the order does not depend on
            // the DAO.
            categoryAdapter.clearItems();
            categoryAdapter.addItems(categories);
            Collections.sort(categoryAdapter.getItems(), new ItemNameComparator());
            categoryAdapter.notifyDataSetChanged();
        }
        updateSelectionCount();
    }

    public void reload() {
        showLoading();
        hideLoading();
    }

    private void refreshCategories() {
        TaskExecutor.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                // Loads on the worker thread; the adapter and the pull layout are touched only in
                // the posted runnable.
                final ViewState result = createLoadingState();
                if (!isDestroyed() && hasContentView()) {
                    getHandler().post(new Runnable() {
                        @Override
                        public void run() {
                            categoryAdapter.clearItems();
                            categoryAdapter.addItems(categories);
                            Collections.sort(categoryAdapter.getItems(), new ItemNameComparator());
                            categoryAdapter.notifyDataSetChanged();
                            pullLayout.finishRefresh(0);
                            // On a non-SUCCEED result, select mode is left before the loading
                            // state is shown again.
                            if (result != ViewState.SUCCEED) {
                                onItemCheck();
                                reload();
                            }
                        }
                    });
                }
            }
        });
    }

    /**
     * Called by the adapter on selection changes; outside select mode the counts are left alone.
     */
    private DataObserver<Integer> selectionListener = new DataObserver<Integer>() {
        @Override
        public void onChanged(Integer data) {
            if (categoryAdapter.isSelectMode()) {
                updateSelectionCount();
            }
        }
    };

    /**
     * The label is updated in both modes, the selection counts only in select mode. For example, 3
     * selected with getTotalCount() of 12 sends (3, 12) to the bar and the host, and the label
     * gets "12".
     */
    public void updateSelectionCount() {
        if (categoryAdapter != null) {
            int totalCount = categoryAdapter.getTotalCount();
            if (categoryAdapter.isSelectMode()) {
                int selectCount = categoryAdapter.getSelectedCount();
                actionController.setSelectCount(selectCount, totalCount);
                hostCallback.onSelectChanged(selectCount, totalCount);
            }
            String categoryText = activity.getString(R.string.file_count, String.valueOf(totalCount));
            actionController.setCount(categoryText);
        }
    }

    @Override
    public void onItemCheck() {
        if (hasContentView()) {
            // 从编辑状态切换到正常状态
            pullLayout.setScroll(true);
            categoryAdapter.setSelectMode(false);
            categoryAdapter.deselectAll();
            this.actionController.showNormalMode();
            this.hostCallback.onEditModeExit();
        }
    }

    @Override
    public void onItemDelete() {
        if (hasContentView()) {
            // 切换到编辑状态
            pullLayout.setScroll(false);
            categoryAdapter.setSelectMode(true);
            updateSelectionCount();
            this.actionController.showSelectAll();
            this.hostCallback.onEditModeEnter();
        }
    }

    @Override
    public void onItemOpen() {
        if (hasContentView()) {
            categoryAdapter.selectAll();
            updateSelectionCount();
            this.actionController.showDeselectAll();
        }
    }

    @Override
    public void onItemShare() {
        if (hasContentView()) {
            categoryAdapter.deselectAll();
            updateSelectionCount();
            this.actionController.showSelectAll();
        }
    }

    public void deleteSelected() {
        List<DocumentItem> itemList = getSelectedFiles();
        // The selection is copied up front because onItemShare clears it before the callback is
        // finished with it.
        final List<DocumentAlbum> selected = new ArrayList<DocumentAlbum>(categoryAdapter.getSelectedItems());
        if (itemList.size() > 0) {
            FileDeleteLogic deleteLogic = new FileDeleteLogic(getHostActivity());
            deleteLogic.setResultCallback(new FileDeleteLogic.DeleteResultCallback() {
                @Override
                public void onDeleted(List<FileEntry> deletedFiles) {
                    // Groups are matched by name and emptied, with count set to 0, so they stay in
                    // the list. A delete that removes nothing shows a failure toast instead.
                    if (deletedFiles.size() > 0) {
                        List<DocumentAlbum> listGroups = categoryAdapter.getItems();
                        for (DocumentAlbum sel : selected) {
                            for (DocumentAlbum youAlbum : listGroups) {
                                if (youAlbum.name.equals(sel.name)) {
                                    if (youAlbum.files != null) {
                                        youAlbum.files.clear();
                                    }
                                    youAlbum.count = 0;
                                }
                            }
                        }
                    } else {
                        ToastUtil.showFailed(getHostActivity());
                    }
                    onItemShare();
                    onItemCheck();
                    if (categoryAdapter.getCount() == 0) {
                        reload();
                    }
                }
            });
            deleteLogic.deleteFiles(itemList, true);
        }
    }

    public void copySelected() {
        // The callback only resets the selection, whatever result it gets.
        final List<DocumentItem> itemList = getSelectedFiles();
        if (itemList.size() > 0) {
            CopyLogic copyLogic = new CopyLogic(getHostActivity());
            copyLogic.setCallback(new CopyLogic.CopyResultCallback() {
                @Override
                public void onResult(int result) {
                    onItemShare();
                    onItemCheck();
                }
            });
            copyLogic.copyToDevice(itemList, 20, false);
        }
    }

    public void moveSelected() {
        final List<DocumentItem> itemList = getSelectedFiles();
        final List<DocumentAlbum> selected = new ArrayList<DocumentAlbum>(categoryAdapter.getSelectedItems());
        if (itemList.size() > 0) {
            CopyLogic copyLogic = new CopyLogic(getHostActivity());
            copyLogic.setCallback(new CopyLogic.CopyResultCallback() {
                @Override
                public void onResult(int result) {
                    // A positive result empties each selected group, matched by name, exactly as a
                    // delete does.
                    if (result > 0) {
                        for (DocumentAlbum sel : selected) {
                            for (Object listItem : categoryAdapter.getItems()) {
                                if (listItem instanceof DocumentAlbum) {
                                    DocumentAlbum youAlbum = (DocumentAlbum)listItem;
                                    if (youAlbum.name.equals(sel.name)) {
                                        if (youAlbum.files != null) {
                                            youAlbum.files.clear();
                                        }
                                        youAlbum.count = 0;
                                    }
                                }
                            }
                        }
                    }
                    onItemShare();
                    onItemCheck();
                    if (categoryAdapter.getCount() == 0) {
                        reload();
                    }
                }
            });
            copyLogic.copyToDevice(itemList, 20, true);
        }
    }

    /**
     * Joins the files of every selected group; for example, groups with 3 and 2 files give 5
     * entries. Groups with null files add nothing, and no selection gives an empty list, so the
     * callers do nothing.
     */
    public List<DocumentItem> getSelectedFiles() {
        List<DocumentAlbum> selected = new ArrayList<DocumentAlbum>(categoryAdapter.getSelectedItems());
        List<DocumentItem> itemList = new ArrayList<DocumentItem>();
        for (DocumentAlbum album : selected) {
            if (album.files != null) {
                itemList.addAll(album.files);
            }
        }
        return itemList;
    }

    /**
     * Cleared by each createLoadingState call through cancelPendingTasks.
     */
    private List<Runnable> pendingTasks = new ArrayList<Runnable>();

    public void cancelPendingTasks() {
        for (Runnable item : pendingTasks) {
            // Cancels through TaskExecutor.getInstance(), not through a named pool.
            TaskExecutor.getInstance().cancel(item);
        }
        pendingTasks.clear();
    }
}
