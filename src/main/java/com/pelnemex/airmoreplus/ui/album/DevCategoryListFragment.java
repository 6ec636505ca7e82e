/*
 * Lists the document categories of a connected SMB device with their file counts, and lets the
 * user open one category in an embedded file grid or select categories to delete, copy or move all
 * of their files. A load clears the old state, builds one entry per document type, fetches the
 * device's document tree and starts one background task per entry; each task gathers that type's
 * files sorted newest first, then sets the entry's count and file list on the main thread. The
 * list entries, the document tree and the adapter are shared by those tasks, the pull-to-refresh
 * path and the UI, and every rebuild of the adapter copies the entries and sorts them by name.
 * Select mode follows the FileActionListener callbacks: onItemDelete enters it, onItemCheck leaves
 * it, onItemOpen selects every row and onItemShare clears the selection; each change is reported
 * to the host activity as a PanelListener.
 */
package com.pelnemex.airmoreplus.ui.album;

import jcifs.smb.SmbException;

import android.app.Activity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;

import butterknife.ButterKnife;

import com.airmore.plus.R;
import com.pelnemex.common.log.Logger;
import com.pelnemex.common.thread.TaskExecutor;
import com.pelnemex.common.date.DateFormatter;
import com.pelnemex.airmoreplus.action.CopyLogic;
import com.pelnemex.airmoreplus.action.ItemDeleteLogic;
import com.pelnemex.airmoreplus.device.DeviceType;
import com.pelnemex.airmoreplus.helper.FileTypeMapper;
import com.pelnemex.airmoreplus.sort.ItemNameComparator;
import com.pelnemex.airmoreplus.ui.adapter2.GenericSelectAdapter;
import com.pelnemex.airmoreplus.ui.files.FileListPresenter;
import com.pelnemex.airmoreplus.ui.listener.FileActionListener;
import com.pelnemex.airmoreplus.ui.listener.PanelListener;
import com.pelnemex.airmoreplus.ui.model.FileTypeInfo;
import com.pelnemex.airmoreplus.ui.filelist.SelectBar;
import com.pelnemex.airmoreplus.ui.widget.StateLayout;
import com.pelnemex.airmoreplus.ui.widget.refresh.PullLayout;
import com.pelnemex.common.SambaHelper;
import com.pelnemex.mvpframe.view.DataObserver;
import com.pelnemex.smb.manager.SmbDevManager;
import com.pelnemex.samba.SmbFileInfo;
import com.media.data.model.DocumentAlbum;
import com.c.d.contacts.FileDao.FileType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 用于显示设备上的文档列表
 */
public class DevCategoryListFragment extends ConnSmbBaseFragment implements FileActionListener {

    /**
     * Prefix for the Logger error messages written by this screen.
     */
    private String logTag = "DevCategoryListDlg";
    private ListView listView;
    /**
     * Embedded grid that shows the files of one category; its callback hides it again and
     * refreshes this list.
     */
    public FileListPresenter photoGrid;
    private RelativeLayout albumListLayout;
    private FrameLayout photoGridContainer;
    /**
     * True while the grid container is visible; it is updated together with every visibility
     * change of photoGridContainer.
     */
    public boolean photoGridShown;

    /**
     * One list entry is built per type here, so the list holds five categories; loadItemFiles maps
     * each entry's type to the int type used when collecting files.
     */
    public static final FileType[] documentTypes = new FileType[]{
            FileType.Doc,
            FileType.Ppt,
            FileType.Xls,
            FileType.Txt,
            FileType.Pdf
    };

    private PanelListener host;
    public GenericSelectAdapter adapter;
    /**
     * Backing data for the adapter, cleared and refilled by createLoadingState. Its entries are
     * the same objects that the background loads fill with counts and files.
     */
    private List<FileTypeInfo> items = new ArrayList<>();
    private SelectBar headerView;
    private Activity activity;
    private android.support.v4.app.FragmentManager fragmentManager;

    /**
     * Document tree of the device keyed by category. It is cleared and replaced on each load, and
     * getFileList joins each key with an entry name to parse a timestamp.
     */
    private Map<String, List<SmbFileInfo>> categoryFiles;
    private PullLayout pullLayout;

    /**
     * Called by the grid; the Integer value is ignored, and the list is shown again with fresh
     * counts.
     */
    private DataObserver<Integer> photoGridListener = new DataObserver<Integer>() {
        @Override
        public void onChanged(Integer data) {
            refreshList();
        }
    };

    /**
     * Does nothing before the content view exists, because the container and the adapter are
     * created there.
     */
    public void refreshList() {
        if(hasContentView()){
            photoGridContainer.setVisibility(View.INVISIBLE);
            photoGridShown = false;
            adapter.notifyDataSetChanged();
            updateFileCount();
        }
    }

    public void setFragmentManager(android.support.v4.app.FragmentManager fragmentManager) {
        this.fragmentManager = fragmentManager;
    }

    /**
     * Clears any selection in the embedded grid and leaves select mode on this list, so content
     * reappears unselected. Does nothing before the view exists, since photoGrid and adapter are
     * created in onCreateContentView.
     */
    public void resumeContent() {
        if (!hasContentView()) {
            return;
        }
        if (photoGrid.isViewAttached() && photoGrid.delegate.adapter != null) {
            photoGrid.delegate.adapter.clearSelection();
        }
        if (adapter.isSelectMode()) {
            onCancelSelect();
        }
    }

    @Override
    public void initViews() {
        // Both fields must be set before super.initViews(), which may start loading and
        // rendering that reads host and activity. The host activity must implement PanelListener
        // or this cast throws.
        activity = getHostActivity();
        host = (PanelListener) getHostActivity();
        super.initViews();
    }

    @Override
    protected StateLayout.ViewState createLoadingState() {
        // Asks the executor to cancel tasks from an earlier load before the entries those tasks
        // would update are cleared.
        cancelPendingTasks();
        items.clear();
        if (categoryFiles != null) {
            categoryFiles.clear();
        }
        // Without a connection the entries stay empty, no tasks are scheduled, and ERROR is
        // returned.
        if (!SmbDevManager.getInstance().isConnected()) {
            return StateLayout.ViewState.ERROR;
        }
        List<FileTypeInfo> data = FileTypeInfo.fromTypes(documentTypes);
        items.addAll(data);
        // The tree must be assigned before scheduleItemLoads, because each task reads
        // categoryFiles through getFileList.
        categoryFiles = SmbDevManager.getInstance().getDocumentTree();
        scheduleItemLoads();
        return StateLayout.ViewState.SUCCEED;
    }

    /**
     * Collects the files of one type from every category of the tree and returns them newest
     * first. It returns null when the map is null and an empty list when nothing matches.
     */
    public List<SmbFileInfo> getFileList(Map<String, List<SmbFileInfo>> categoryFiles, int type) {
        if (categoryFiles != null) {
            List<SmbFileInfo> fileList = new ArrayList<>();
            Set<String> theCategory = categoryFiles.keySet();
            for (String category : theCategory) {
                List<SmbFileInfo> fileInfoList = categoryFiles.get(category);
                // Empty categories are skipped without any SMB call.
                if (fileInfoList.size() <= 0) {
                    continue;
                }
                // The category "other_sub" passes 1 as the fifth argument of collectFiles; every
                // other category passes 5.
                int filterType = category.equals("other_sub") ? 1 : 5;
                for (SmbFileInfo fileInfo : fileInfoList) {
                    try {
                        // The category key and the entry name, joined by a hyphen, form the text
                        // that is parsed as a date.
                        String time = category + "-" + fileInfo.name;
                        // The parsed value divided by 1000 is passed to collectFiles as its last
                        // argument.
                        long ts = DateFormatter.parse(time, DateFormatter.DATE) / 1000;
                        SmbDevManager.getInstance().collectFiles(fileList, fileInfo.toSmbFile(), type, true, filterType, ts);
                    } catch (SmbException e) {
                        Logger.error(logTag + " getFileList : " + e.getMessage());
                    }
                }
            }
            // Files gathered from all categories are merged, then sorted with
            // SambaHelper.timeDescending.
            Collections.sort(fileList, SambaHelper.timeDescending);
            return fileList;
        }
        return null;
    }

    @Override
    protected View onCreateContentView() {
        View v = inflater.inflate(R.layout.fragment_album, null);
        albumListLayout = ButterKnife.findById(v, R.id.rl_album_list);
        photoGridContainer = ButterKnife.findById(v, R.id.fl_photo_grid);

        headerView = new SelectBar(albumListLayout);
        // A blank count is shown until updateFileCount writes the real one.
        headerView.setCount(" ");
        headerView.setListener(this);
        headerView.selectText.setVisibility(View.GONE);
        pullLayout = ButterKnife.findById(albumListLayout, R.id.pull_layout);
        listView = ButterKnife.findById(albumListLayout, R.id.lv_list);

        // The list is shown first; the grid only appears after a row is tapped.
        photoGridContainer.setVisibility(View.INVISIBLE);
        photoGridShown = false;
        photoGrid = FileListPresenter.newInstance();
        photoGrid.setCallback(photoGridListener);
        // The grid fragment is attached only when a manager was supplied and isDestroyed() is false.
        // Otherwise it is logged and the grid stays detached, but photoGrid is still used later.
        if (null != fragmentManager && !fragmentManager.isDestroyed()) {
            fragmentManager.beginTransaction().add(R.id.fl_photo_grid, photoGrid).commit();
        }else {
            Logger.error(logTag+" FragmentManager : "+(fragmentManager == null ? "null" : fragmentManager.isDestroyed()));
        }

        // The adapter starts with the current entries. Sorting adapter.getItems() reorders the
        // adapter's own list in place, and row positions in the click handler refer to that sorted
        // order.
        adapter = new GenericSelectAdapter<>(getHostActivity());
        adapter.addItems(items);
        Collections.sort(adapter.getItems(), new ItemNameComparator());
        adapter.setSelectListener(adapterListener);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // In select mode a tap toggles that row and refreshes the counts; otherwise it
                // opens the category in the grid.
                if(adapter.isSelectMode()){
                    adapter.toggleSelect(position);
                    updateFileCount();
                }else {
                    FileTypeInfo entry = (FileTypeInfo) adapter.getItems().get(position);
                    // An entry has no files yet while its background load is still running or when
                    // that load found nothing, so the grid receives an empty list instead of null.
                    if(entry.files == null){
                        entry.files = new ArrayList<>();
                    }
                    photoGrid.loadCategory(DeviceType.SMB_DEV, entry);
                    photoGridContainer.setVisibility(View.VISIBLE);
                    photoGridShown = true;
                }
            }
        });

        pullLayout.setPullDownType(1);
        // Pulling down reloads on a worker thread through refreshData.
        pullLayout.setOnRefreshListener(new PullLayout.PullRefreshListener() {
            @Override
            public void onRefresh() {
                refreshData();
            }
        });
        return v;
    }

    private DataObserver<Integer> adapterListener = new DataObserver<Integer>() {
        @Override
        public void onChanged(Integer data) {
            // Counts in the header only change with the selection while select mode is on.
            if (adapter.isSelectMode()) {
                updateFileCount();
            }
        }
    };

    @Override
    public void onLoadFinished(StateLayout.ViewState viewState) {
        // The adapter is null when loading finishes before the content view exists; the following
        // updateFileCount then does nothing as well.
        if(adapter != null){
            adapter.clear();
            adapter.addItems(items);
            Collections.sort(adapter.getItems(), new ItemNameComparator());
            adapter.notifyDataSetChanged();
        }

        updateFileCount();
    }

    /**
     * Calls the base class's showLoading and then hideLoading straight after. The delete and move
     * callbacks use it when the list has become empty.
     */
    public void reloadState() {
        showLoading();

        hideLoading();
    }

    private void refreshData() {
        // createLoadingState runs on the executor here, and the adapter is rebuilt in a Runnable
        // posted to the root view.
        TaskExecutor.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                StateLayout.ViewState viewState = createLoadingState();
                // Nothing is posted once the fragment is destroyed or has no view, because the
                // adapter and pullLayout would be unusable.
                if (isDestroyed() || !hasContentView()) {
                    return;
                }
                getRootView().post(new Runnable() {
                    @Override
                    public void run() {
                        adapter.clear();
                        adapter.addItems(items);
                        Collections.sort(adapter.getItems(), new ItemNameComparator());
                        adapter.notifyDataSetChanged();

                        // The pull indicator is finished in both outcomes.
                        pullLayout.finishRefresh(0);
                        // On ERROR the entries are empty, so the list is cleared, select mode is
                        // left and reloadState runs.
                        if(viewState != StateLayout.ViewState.SUCCEED){
                            onCancelSelect();
                            reloadState();
                        }
                    }
                });
            }
        });
    }

    /**
     * The total comes from adapter.getFileCount(). In select mode the selected and total counts
     * also go to the header and the host; the total text is written in every case.
     */
    public void updateFileCount() {
        if (adapter != null) {
            int fileCount = adapter.getFileCount();
            if (adapter.isSelectMode()) {
                int selectedCount = adapter.getSelectedCount();
                headerView.setSelectCount(selectedCount, fileCount);
                host.onSelectCountChanged(selectedCount, fileCount);
            }
            // activity is set in initViews, which must run before this.
            String count = activity.getString(R.string.file_count, String.valueOf(fileCount));
            headerView.setCount(count);
        }
    }

    /**
     * Leaves select mode: pull scrolling is turned back on, the selection is cleared, the header
     * returns to normal and the host is told.
     */
    @Override
    public void onItemCheck() {
        if (!hasContentView()) {
            return;
        }
        pullLayout.setScroll(true);
        adapter.setSelectMode(false);
        adapter.deselectAll();
        headerView.showNormalState();
        host.onExitSelectMode();
    }

    /**
     * Enters select mode with pull scrolling turned off, shows the counts and select header, and
     * tells the host.
     */
    @Override
    public void onItemDelete() {
        if (!hasContentView()) {
            return;
        }
        pullLayout.setScroll(false);
        adapter.setSelectMode(true);
        updateFileCount();
        headerView.showSelectState();
        host.onEnterSelectMode();
    }

    /**
     * Selects every row while staying in select mode.
     */
    @Override
    public void onItemOpen() {
        if (!hasContentView()) {
            return;
        }
        adapter.selectAll();
        updateFileCount();
        headerView.showAllSelectedState();
    }

    /**
     * Clears every selection but keeps select mode and its header.
     */
    @Override
    public void onItemShare() {
        if (!hasContentView()) {
            return;
        }
        adapter.deselectAll();
        updateFileCount();
        headerView.showSelectState();
    }

    /**
     * Deletes every file of the selected categories; with no files in them nothing happens and
     * select mode stays on.
     */
    public void deleteSelected() {
        List<SmbFileInfo> selectedFiles = getSelectedFiles();
        // The selection is copied before the delete starts, so the callback still knows which
        // categories to empty.
        final List<DocumentAlbum> selected = new ArrayList<>(adapter.getSelectedItems());

        if (selectedFiles.size() > 0) {
            ItemDeleteLogic itemDeleteLogic = new ItemDeleteLogic(getHostActivity());
            itemDeleteLogic.setCallback(new ItemDeleteLogic.DeleteConfirmCallback() {
                @Override
                public void onDeleted(List<SmbFileInfo> values) {
                    // When the reported list of deleted files is empty, no entry changes, but the
                    // selection is still cleared and select mode ends.
                    if (values.size() > 0) {
                        for (DocumentAlbum sel : selected) {
                            int len = adapter.getItems().size();
                            for (int i = 0; i < len; i++) {
                                Object data = adapter.getItems().get(i);
                                if (data instanceof FileTypeInfo) {
                                    FileTypeInfo fileTypeInfo = (FileTypeInfo) data;
                                    // Entries are matched by name, so every row whose name equals
                                    // a selected item's name is emptied and its count set to 0.
                                    if (fileTypeInfo.name.equals(sel.name)) {
                                        if (fileTypeInfo.files != null) {
                                            fileTypeInfo.files.clear();
                                        }
                                        fileTypeInfo.count = 0;
                                    }
                                }
                            }
                        }
                    }
                    onDeselectAll();
                    onCancelSelect();
                    // reloadState runs only when the adapter holds no rows.
                    if (adapter.getCount() == 0) {
                        reloadState();
                    }
                }

                @Override
                public void onConfirm(boolean b) {

                }
            });
            itemDeleteLogic.deleteItems(selectedFiles, true);
        }
    }

    /**
     * Copies the files of the selected categories to the phone; counts stay as they are, and only
     * the selection and select mode end.
     */
    public void copySelected() {
        final List<SmbFileInfo> selectedFiles = getSelectedFiles();
        if (selectedFiles.size() > 0) {
            CopyLogic copyLogic = new CopyLogic(getHostActivity());
            copyLogic.setCallback((int count) -> {
                onDeselectAll();
                onCancelSelect();
            });
            // Same call as in moveSelected, except that the last argument is false here and true
            // there; only the move callback empties categories.
            copyLogic.copyToPhone(selectedFiles, 20, false);
        }
    }

    /**
     * Moves the files of the selected categories to the phone; when at least one file is moved,
     * the matching entries are emptied.
     */
    public void moveSelected() {
        final List<SmbFileInfo> selectedFiles = getSelectedFiles();
        final List<DocumentAlbum> selected = new ArrayList<>(adapter.getSelectedItems());

        if (selectedFiles.size() > 0) {
            CopyLogic copyLogic = new CopyLogic(getHostActivity());
            copyLogic.setCallback((int count) -> {
                // When count is 0, the entries keep their files and counts, but the selection and
                // select mode still end.
                if (count > 0) {
                    for (DocumentAlbum sel : selected) {
                        int len = adapter.getItems().size();
                        for (int i = 0; i < len; i++) {
                            Object data = adapter.getItems().get(i);
                            if (data instanceof FileTypeInfo) {
                                FileTypeInfo fileTypeInfo = (FileTypeInfo) data;
                                if (fileTypeInfo.name.equals(sel.name)) {
                                    if (fileTypeInfo.files != null) {
                                        fileTypeInfo.files.clear();
                                    }
                                    fileTypeInfo.count = 0;
                                }
                            }
                        }
                    }
                }
                onDeselectAll();
                onCancelSelect();
                if (adapter.getCount() == 0) {
                    reloadState();
                }
            });
            copyLogic.copyToPhone(selectedFiles, 20, true);
        }
    }

    /**
     * Flattens the selected categories into one list of files. For example, two selected
     * categories holding 3 files and no file list give 3 files; with nothing selected the list is
     * empty.
     */
    public List<SmbFileInfo> getSelectedFiles() {
        List<FileTypeInfo> selectedBuckets = new ArrayList<>(adapter.getSelectedItems());
        List<SmbFileInfo> selectedFiles = new ArrayList<>();
        for (FileTypeInfo bucketEntry : selectedBuckets) {
            if (bucketEntry.files != null) {
                selectedFiles.addAll(bucketEntry.files);
            }
        }
        return selectedFiles;
    }

    /**
     * Runnables from the latest scheduleItemLoads, kept so cancelPendingTasks can hand them to
     * TaskExecutor.cancel.
     */
    private List<Runnable> pendingTasks = new ArrayList<>();

    public void cancelPendingTasks() {
        for (Runnable r : pendingTasks) {
            TaskExecutor.getInstance().cancel(r);
        }
        pendingTasks.clear();
    }

    private void scheduleItemLoads() {
        // The loop runs over a copy of the entries, and each Runnable captures its own entry, so
        // each of the five categories gets one task.
        List<FileTypeInfo> entries = new ArrayList<>(items);
        for (FileTypeInfo entry : entries) {
            Runnable r = new Runnable() {
                @Override
                public void run() {
                    loadItemFiles(entry);
                }
            };
            // Each task is recorded before it is executed, so a cancel issued at any later point
            // can find it.
            pendingTasks.add(r);
            TaskExecutor.getInstance().execute(r);
        }
    }

    private void loadItemFiles(FileTypeInfo entry) {
        try {
            //转换 通过FileTypeInfo 返回对应的 FileType
            int type = FileTypeMapper.getTypeForCategory(entry.type);
            List<SmbFileInfo> files = getFileList(categoryFiles, type);

            // Types with no files get no update and keep their default count. Results arrive on a
            // worker thread and are applied on the main thread (the root view may not be attached
            // yet, and a post to it then can be lost); the entries are the list's items, so a list
            // built after them still shows their counts.
            if (files != null && files.size() > 0 && !isDestroyed()) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        entry.count = files.size();
                        entry.files = files;
                        if (null != adapter) {
                            adapter.notifyDataSetChanged();
                        }
                        updateFileCount();
                    }
                });
            }
        } catch (Exception e) {
            // Any exception from mapping or collecting is printed, and that entry keeps its
            // previous count and files.
            e.printStackTrace();
        }

    }

    /* The select-bar actions under the names this screen and its presenter call them by. */

    public void onCancelSelect() {
        onItemCheck();
    }

    /**
     * Same as onCancelSelect: leaves select mode through onItemCheck.
     */
    public void exitSelectionMode() {
        onItemCheck();
    }

    /**
     * Clears the selection through onItemShare while keeping select mode.
     */
    public void onDeselectAll() {
        onItemShare();
    }
}
