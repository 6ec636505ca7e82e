/*
 * Browses local device storage in a list: the top level shows each existing storage volume, and
 * opening a folder lists its contents. navigateTo is the single loading path. It runs an AsyncTask
 * that lists the volumes or a directory off the main thread, then refills fileAdapter, sorts,
 * restores the saved scroll position for that path depth, updates the path bar and leaves
 * selection mode. Selection mode is entered through the path bar's select button and left through
 * onItemCheck; it swaps the path bar for a bottom bar, and the selected files can then be deleted,
 * copied or moved, with the folder reloaded after delete or move. The loading flag allows one
 * navigation at a time, and ready gates entry points until initView has built the views.
 */
package com.pelnemex.airmoreplus.ui.media.list;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.airmore.plus.R;
import com.pelnemex.common.storage.PathPermissions;
import com.pelnemex.airmoreplus.action.CopyLogic;
import com.pelnemex.airmoreplus.action.FileDeleteLogic;
import com.pelnemex.airmoreplus.data.AllDataManager;
import com.pelnemex.airmoreplus.data.AppSettings;
import com.pelnemex.airmoreplus.fileutil.FileOpener;
import com.pelnemex.airmoreplus.fileutil.StorageUtil;
import com.pelnemex.airmoreplus.helper.FileTypeMapper;
import com.pelnemex.airmoreplus.sort.FolderFirstDateComparator;
import com.pelnemex.airmoreplus.sort.FolderFirstNameComparator;
import com.pelnemex.airmoreplus.sort.FolderFirstSizeComparator;
import com.pelnemex.airmoreplus.ui.activity.HistoryPlayMusicActivity;
import com.pelnemex.airmoreplus.ui.activity.OnlyWatchGalleryActivity;
import com.pelnemex.airmoreplus.ui.activity.file.SearchActivity;
import com.pelnemex.airmoreplus.ui.adapter2.FileListAdapter;
import com.pelnemex.airmoreplus.ui.dialog2.ToastUtil;
import com.pelnemex.airmoreplus.ui.filelist.PathBar;
import com.pelnemex.airmoreplus.ui.filelist.SelectBar;
import com.pelnemex.airmoreplus.ui.filelist.SortBar;
import com.pelnemex.airmoreplus.ui.listener.FileActionListener;
import com.pelnemex.airmoreplus.ui.listener.PanelListener;
import com.pelnemex.airmoreplus.ui.listener.SortCallback;
import com.pelnemex.airmoreplus.ui.listener.SortSelectListener;
import com.pelnemex.airmoreplus.ui.popup.SortPopup;
import com.pelnemex.airmoreplus.ui.widget.refresh.PullLayout;
import com.pelnemex.audioplayer.model.MusicInfo;
import com.pelnemex.mvpframe.view.DataObserver;
import com.pelnemex.mvpframe.view.ViewDelegate;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.PauseOnScrollListener;
import com.media.data.model.DocumentItem;
import com.media.data.model.FileEntry;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class StorageFragment extends ViewDelegate implements SortSelectListener, FileActionListener {
    private String logTag = "StorageDlg";
    /**
     * Set at the end of initView; methods that touch views or the adapter do nothing while it is
     * false.
     */
    public boolean ready = false;
    private Activity activity;
    private PanelListener listener;
    private SelectBar bottomBar;
    private SortPopup popupMenu; // 排序弹出列表。
    private ListView listView;
    public PathBar pathBar;
    private FrameLayout hintLayout;
    private RelativeLayout loadingLayout, emptyLayout, errorLayout;
    public PullLayout pullLayout;
    public SortBar sortController; // 排序菜单控制器。
    public FileListAdapter fileAdapter; // 文件列表适配器。
    /**
     * Read once at construction; currentRoot takes the first entry, so this list must not be
     * empty.
     */
    private List<String> storagePaths = PathPermissions.getStoragePaths(); // 存储目录路径。
    /**
     * Root that navigateTo compares path lengths against to decide whether to show the volume
     * list; changed when a storage volume entry is opened.
     */
    private String currentRoot = storagePaths.get(0); // 当前根目录。

    /**
     * onItemCheck is the method that leaves selection mode here.
     */
    public void exitEditModeIfActive() {
        if (ready && fileAdapter.isSelectionMode()) {
            onItemCheck();
        }
    }

    @Override
    public int getLayoutId() {
        return R.layout.fragment_storage;
    }

    @Override
    public void initView() {
        super.initView();
        activity = getHostActivity();
        listener = (PanelListener) getHostActivity();

        bottomBar = new SelectBar(getRootView());
        bottomBar.setListener(this);

        pathBar = new PathBar(getRootView());
        hintLayout = (FrameLayout) findView(R.id.fl_hint_layout);
        loadingLayout = (RelativeLayout) findView(R.id.rl_loading_layout);
        emptyLayout = (RelativeLayout) findView(R.id.rl_empty_layout);
        errorLayout = (RelativeLayout) findView(R.id.rl_error_layout);
        hintLayout.setVisibility(View.VISIBLE);
        findView(R.id.rl_disconnect_layout).setVisibility(View.GONE);
        emptyLayout.findViewById(R.id.ll_empty_hint).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                refreshCurrentPath();
            }
        });
        errorLayout.findViewById(R.id.btn_retry).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                refreshCurrentPath();
            }
        });

        pullLayout = (PullLayout) findView(R.id.pull_layout);
        pullLayout.setPullDownType(2);
        pullLayout.setOnRefreshListener(new PullLayout.PullRefreshListener() {
            @Override
            public void onRefresh() {
                // Zeroes the saved position for this path's depth and every deeper one, so a
                // pulled refresh reopens the folder at the top.
                saveScrollPosition(pathBar.getCurrentPath(), 0, 0);
                refreshCurrentPath();
            }
        });

        sortController = new SortBar(pullLayout, 1);
        sortController.setListener(this);

        fileAdapter = new FileListAdapter<>(getHostActivity());
        fileAdapter.setActionListener(itemClickListener);
        fileAdapter.setSelectionListener(adapterListener);
        fileAdapter.clearAll();
        listView = (ListView) findView(R.id.lv_list);
        // The two true flags pause image loading while the list scrolls and while it flings.
        listView.setOnScrollListener(new PauseOnScrollListener(ImageLoader.getInstance(), true, true));
        listView.setAdapter(fileAdapter);

        bindPathBar();

        // Runs before ready is set; updateFooter only checks that fileAdapter exists.
        updateFooter();
        ready = true;

        // The first load shows the storage volumes, because navigateTo treats the separator alone
        // as the storage root.
        navigateTo(File.separator);
    }

    private FileListAdapter.StorageActionListener itemClickListener = new FileListAdapter.StorageActionListener() {
        @Override
        public void onItemOpen(int position, FileItemHolder2 holder, Object data) {
            // In selection mode folders cannot be selected; tapping a file toggles it and
            // refreshes the footer counts.
            if (fileAdapter.isSelectionMode()) {
                DocumentItem item = (DocumentItem) fileAdapter.getItem(position);

                if (item.isFolder) {
                    return;
                }

                fileAdapter.toggleSelection(position);
                updateFooter();
            } else {
                DocumentItem item = (DocumentItem) fileAdapter.getItem(position);

                // Opening a storage volume makes it the root for later navigations.
                if (storagePaths.contains(item.path)) {
                    currentRoot = item.path;
                }

                if (item.isFolder) {
                    // The scroll state is saved under the current path's depth before leaving, so
                    // returning to this folder restores it.
                    saveCurrentScroll();

                    String path = item.path;
                    // 本地操作需要在非UI线程刷新内容。
                    navigateTo(path);
                } else {
                    openFile(getHostActivity(), item);
                }
            }
        }

        @Override
        public void onItemSend(int position, FileItemHolder2 holder, Object data) {

        }

        @Override
        public void onItemDelete(int position, FileItemHolder2 holder, Object data) {

        }
    };

    /**
     * Keeps the footer counts current whenever the adapter reports a change during selection mode.
     */
    private DataObserver<Integer> adapterListener = new DataObserver<Integer>() {
        @Override
        public void onChanged(Integer integer) {
            if (fileAdapter.isSelectionMode()) {
                updateFooter();
            }
        }
    };

    /**
     * Type 3 goes to the music player with a one-item MusicInfo, type 2 to the gallery showing
     * only this path at position 0, and anything else to FileOpener. A missing file shows a toast
     * and opens nothing; any exception is printed and swallowed.
     */
    private void openFile(Activity activity, DocumentItem item) {
        String path = item.path;
        int type = FileTypeMapper.getTypeForFileName(path);

        try {
            File file = new File(path);

            if (!file.exists()) {
                ToastUtil.showToast(activity, R.string.file_not_exist);
                return;
            }

            if (type == 3) {
                MusicInfo musicInfo = new MusicInfo();
                musicInfo.path = path;
                musicInfo.id = 1;
                musicInfo.artist = activity.getString(R.string.unknown_singer);
                musicInfo.title = file.getName();
                musicInfo.nFrom = 6;

                HistoryPlayMusicActivity.start(activity, musicInfo);
            } else if (type == 2) {
                ArrayList<String> pathList = new ArrayList<>();
                pathList.add(path);

                Intent intent = new Intent(activity, OnlyWatchGalleryActivity.class);
                intent.putExtra("position", 0);
                intent.putStringArrayListExtra("PathList", pathList);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                OnlyWatchGalleryActivity.startActivityWithAnim(activity, intent);
            } else {
                FileOpener.openFile(this.activity, path);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 绑定路径栏事件。
     */
    private void bindPathBar() {
        // Picking a segment in the path bar resets the pull layout and loads that path.
        pathBar.setListener(new PathBar.PathListener() {
            @Override
            public void onPathSelected(String path) {
                pullLayout.reset();
                navigateTo(path);
            }
        });

        pathBar.selectButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The select button enters selection mode, which onItemDelete carries out in this
                // class.
                onItemDelete();
            }
        });
    }

    /**
     * 刷新当前路径。
     */
    public void refreshCurrentPath() {
        // Reloads through navigateTo, so a refresh requested while a load is still running is
        // dropped by the loading flag.
        if (ready) {
            String path = pathBar.getCurrentPath();

            if (!TextUtils.isEmpty(path)) {
                navigateTo(path);
            }
        }
    }

    @Override
    public void onDismiss() {
        // Opens search over the non-folder items of the current listing; they are handed over
        // through AllDataManager before the activity starts, not through the intent.
        Intent i = new Intent(activity, SearchActivity.class);
        i.putExtra("FileType", 20);
        List<DocumentItem> items = fileAdapter.getNonFolderItems();
        AllDataManager.getInstance().setItems(items);
        activity.startActivity(i);
    }

    @Override
    public void onSortSelected(int index, SortCallback callback) {
        // The popup is built once, with the first call's callback, and anchored under the sort
        // icon; later calls only show it again and move the highlighted index.
        if (popupMenu == null) {
            popupMenu = new SortPopup(activity, fileAdapter, index, callback);
            ((SortPopup) popupMenu.anchorView(sortController.sortIcon).offset(-5.0F, -3.0F).dimEnabled(false)
                    .gravity(Gravity.BOTTOM)
                    .showAnim(null))
                    .dismissAnim(null);
        }

        popupMenu.show();
        popupMenu.updateSelection(index);
    }

    /**
     * 更新底部栏信息。
     */
    private void updateFooter() {
        // Selected and total counts exclude folders, while the displayed file count uses getCount
        // and so includes them. The select button shows only outside selection mode and only when
        // at least one non-folder exists.
        if (fileAdapter != null) {
            int selectCount = fileAdapter.getSelectedItems().size();
            int totalCount = fileAdapter.countNonFolders();

            if (fileAdapter.isSelectionMode()) {
                bottomBar.updateSelectState(selectCount, totalCount);
                listener.onRangeChanged(selectCount, totalCount);
            }

            String count = activity.getString(R.string.file_count, String.valueOf(fileAdapter.getCount()));
            bottomBar.setCount(count);
            bottomBar.setSelectVisible(!fileAdapter.isSelectionMode() && totalCount > 0);
        }
    }

    /**
     * 更新空白状态。
     */
    private void updateEmptyState(List<DocumentItem> items) {
        // A null list means the listing failed and shows the error layout; an empty list shows the
        // empty layout; otherwise the list itself is shown. The path bar's select button needs at
        // least one non-folder.
        if (items == null) {
            errorLayout.setVisibility(View.VISIBLE);
            emptyLayout.setVisibility(View.INVISIBLE);
            loadingLayout.setVisibility(View.INVISIBLE);
            listView.setVisibility(View.INVISIBLE);
        } else {
            boolean empty = items.size() == 0;

            if (empty) {
                errorLayout.setVisibility(View.INVISIBLE);
                emptyLayout.setVisibility(View.VISIBLE);
                loadingLayout.setVisibility(View.INVISIBLE);
                listView.setVisibility(View.INVISIBLE);
            } else {
                errorLayout.setVisibility(View.INVISIBLE);
                emptyLayout.setVisibility(View.INVISIBLE);
                loadingLayout.setVisibility(View.INVISIBLE);
                listView.setVisibility(View.VISIBLE);
            }

            boolean selectMenuVisible = !empty && fileAdapter.countNonFolders() > 0;
            pathBar.setSelectVisible(selectMenuVisible);
        }
    }

    @Override
    public void onItemCheck() {
        // Leaves selection mode: hides the bottom bar, shows the path bar again, re-enables
        // pulling, clears the selection and tells the host the panel is open.
        if (ready) {
            bottomBar.selectBarLayout.setVisibility(View.INVISIBLE);
            pathBar.layout.setVisibility(View.VISIBLE);
            pullLayout.setScroll(true);
            fileAdapter.setSelectionMode(false);
            fileAdapter.clearSelection();
            bottomBar.showNormalMode();
            listener.onPanelOpen();
        }
    }

    @Override
    public void onItemDelete() {
        // Enters selection mode, the reverse of onItemCheck; pulling is disabled, so the list
        // cannot be refreshed mid-selection.
        if (ready) {
            bottomBar.selectBarLayout.setVisibility(View.VISIBLE);
            pathBar.layout.setVisibility(View.INVISIBLE);
            pullLayout.setScroll(false);
            fileAdapter.setSelectionMode(true);
            updateFooter();
            bottomBar.showSelectAllMode();
            listener.onPanelClose();
        }
    }

    @Override
    public void onItemOpen() {
        // Selects every non-folder entry and switches the bottom bar to its cancel-all state.
        if (ready) {
            fileAdapter.selectNonFolders();
            updateFooter();
            bottomBar.showCancelAllMode();
        }
    }

    @Override
    public void onItemShare() {
        // Clears the selection but stays in selection mode.
        if (ready) {
            fileAdapter.clearSelection();
            updateFooter();
            bottomBar.showSelectAllMode();
        }
    }

    /**
     * 删除已选中的文件。
     */
    public void deleteSelected() {
        List<DocumentItem> items = fileAdapter.getSelectedItems();

        if (items.size() > 0) {
            FileDeleteLogic logic = new FileDeleteLogic(getHostActivity());
            logic.setResultCallback(new FileDeleteLogic.DeleteResultCallback() {
                @Override
                public void onDeleted(List<FileEntry> files) {
                    // An empty result means nothing was deleted, so only a toast is shown.
                    // Otherwise the selection is cleared, selection mode is left, the scroll
                    // position is saved and the folder is reloaded to drop the deleted rows.
                    if (files.size() > 0) {
                        onItemShare();
                        onItemCheck();
                        saveCurrentScroll();
                        refreshCurrentPath();
                    } else {
                        ToastUtil.showDeleteFailedToast(getHostActivity());
                    }
                }
            });
            logic.deleteFiles(items, true);
        }
    }

    /**
     * 复制已选中的文件。
     */
    public void copySelected() {
        // getSelectedFiles returns the selected entries without folders, so only files are copied.
        List<DocumentItem> items = getSelectedFiles();

        if (items.size() > 0) {
            CopyLogic logic = new CopyLogic(getHostActivity());
            logic.setCallback(new CopyLogic.CopyResultCallback() {
                @Override
                public void onResult(int type) {
                    onItemShare();
                    onItemCheck();
                }
            });
            // The call is the same in moveSelected except for the last argument, true there; the
            // folder is not reloaded after a copy.
            logic.copyToDevice(items, 0, false);
        }
    }

    /**
     * 移动选中的文件。
     */
    public void moveSelected() {
        List<DocumentItem> items = getSelectedFiles();

        if (items.size() > 0) {
            CopyLogic logic = new CopyLogic(getHostActivity());
            logic.setCallback(new CopyLogic.CopyResultCallback() {
                @Override
                public void onResult(int type) {
                    onItemShare();
                    onItemCheck();
                    // A move takes files out of this folder, so the listing is reloaded and the
                    // scroll position kept.
                    saveCurrentScroll();
                    refreshCurrentPath();

                }
            });
            logic.copyToDevice(items, 0, true);
        }
    }

    /**
     * Returns a new list without folder entries; the adapter's selection itself is left unchanged.
     */
    private List<DocumentItem> getSelectedFiles() {
        List<DocumentItem> originalItems = fileAdapter.getSelectedItems();

        List<DocumentItem> items = new ArrayList<>();

        for (DocumentItem df : originalItems) {
            if (!df.isFolder) {
                items.add(df);
            }
        }

        return items;
    }

    /**
     * 进入目录。
     */
    public void navigateTo(String path) {
        // 防止重复加载。
        if (loading) {
            return;
        }

        // Cleared only in applyResult, so any navigateTo call made before the current load
        // finishes is ignored.
        loading = true;
        final String fullPath;

        // A trailing separator is appended so both forms of a path behave alike, e.g.
        // /storage/emulated/0 and /storage/emulated/0/.
        if (path.endsWith(File.separator)) {
            fullPath = path;
        } else {
            fullPath = path + File.separator;
        }

        // currentRoot is copied so the task keeps using the root in force when it was started.
        final String root = currentRoot;
        new AsyncTask<String, Void, List<DocumentItem>>() {
            private boolean isStorageRoot = false;

            @Override
            protected List<DocumentItem> doInBackground(String... params) {
                return loadInBackground(params);
            }

            @Override
            protected void onPostExecute(List<DocumentItem> items) {
                applyResult(items);
            }

            @Override
            protected void onPreExecute() {
                // The volume list is chosen for the separator alone or for any path shorter than
                // the root. For example, with root /storage/emulated/0 (19 chars), /storage/ (9
                // chars) shows the volume list. This branch also hides the select button, resets
                // all saved scroll positions and resets the pull layout.
                if (TextUtils.isEmpty(fullPath)
                        || File.separator.equals(fullPath)
                        || fullPath.length() < root.length()) {
                    isStorageRoot = true;
                    pathBar.selectButton.setVisibility(View.INVISIBLE);
                    resetScrollPositions();
                    pullLayout.reset();
                }

                errorLayout.setVisibility(View.INVISIBLE);
                emptyLayout.setVisibility(View.INVISIBLE);
                loadingLayout.setVisibility(View.VISIBLE);
                listView.setVisibility(View.INVISIBLE);
            }

            protected List<DocumentItem> loadInBackground(String... params) {
                String path = null;

                if (params != null && params.length >= 1) {
                    path = params[0];
                }

                List<DocumentItem> items;

                if (isStorageRoot) {
                    items = getStorageItems();
                } else {
                    items = StorageUtil.listFileInfos(new File(path),
                            false,
                            !AppSettings.getInstance().isDisplayHiddenFiles());
                }

                return items;
            }

            protected void applyResult(List<DocumentItem> items) {
                // The adapter is emptied and refilled, then sorted before notifying; at the volume
                // list the entries keep storagePaths order.
                fileAdapter.setStorageMode(isStorageRoot);
                fileAdapter.clearAll();
                fileAdapter.addItems(items);

                if (!isStorageRoot) {
                    sortFiles();
                }

                fileAdapter.notifyDataSetChanged();
                // Looked up by the depth of the path as passed in; a fresh 0,0 position comes back
                // when no slot applies.
                ScrollPosition scrollPosition = getScrollPosition(path);

                if (scrollPosition == null) {
                    listView.setSelectionFromTop(0, 0);
                } else {
                    listView.setAdapter(fileAdapter);
                    Log.d(logTag, "refreshList : " + scrollPosition.firstVisible + ", " + scrollPosition.offset);
                    listView.setSelectionFromTop(scrollPosition.firstVisible, scrollPosition.offset);
                }

                fileAdapter.notifyDataSetChanged();

                String spaceType = null;

                // The path bar label is the phone string for paths containing the primary storage
                // path, the SD string for paths containing the first secondary path, and null
                // otherwise.
                if (!TextUtils.isEmpty(fullPath)) {
                    if (fullPath.contains(PathPermissions.getPrimaryStoragePath())) {
                        spaceType = getHostActivity().getResources().getString(R.string.space_phone);
                    } else if (PathPermissions.getSecondaryStoragePaths().size() > 0
                            && fullPath.contains((CharSequence) PathPermissions.getSecondaryStoragePaths().get(0))) {
                        spaceType = getHostActivity().getResources().getString(R.string.space_sd);
                    }
                }

                pathBar.setPath(getHostActivity(), fullPath, root, spaceType, false);

                // Every completed load leaves selection mode and clears the selection.
                onItemCheck();
                updateEmptyState(items);
                loading = false;

                // Pulling is disabled on the volume list; anywhere else the refresh indicator is
                // finished.
                if (isStorageRoot) {
                    pullLayout.setScroll(false);
                } else {
                    pullLayout.finishRefresh(0);
                }
            }
        }.execute(new String[]{fullPath});
    }

    /**
     * 获取存储设备列表。
     */
    public List<DocumentItem> getStorageItems() {
        // Volumes whose path does not exist are skipped; the primary and secondary storage entries
        // are renamed to the phone and SD labels.
        List<DocumentItem> items = new ArrayList<>();

        for (String p : storagePaths) {
            File file = new File(p);

            if (!file.exists()) {
                continue;
            }

            DocumentItem item = DocumentItem.fromFile(file);

            if (item != null) {
                if (PathPermissions.getPrimaryStoragePath().equals(item.path)) {
                    item.name = getHostActivity().getResources().getString(R.string.space_phone);
                } else if (PathPermissions.getSecondaryStoragePaths().contains(item.path)) {
                    item.name = getHostActivity().getResources().getString(R.string.space_sd);
                }

                items.add(item);
            }
        }

        return items;
    }

    /**
     * 对列表进行排序。
     */
    private void sortFiles() {
        // Sort type 0 orders by date, 1 by name and 2 by size, each with folders first; any other
        // value leaves the list in loaded order.
        if (sortController == null || fileAdapter == null || fileAdapter.getCount() == 0) {
            return;
        }

        int type = sortController.getSortType();

        switch (type) {
            case 0:
                Collections.sort(fileAdapter.getItems(), new FolderFirstDateComparator());
                break;
            case 1:
                Collections.sort(fileAdapter.getItems(), new FolderFirstNameComparator());
                break;
            case 2:
                Collections.sort(fileAdapter.getItems(), new FolderFirstSizeComparator());
                break;
        }
    }

    /**
     * Mutable first visible index and pixel offset of that row's top, the two values
     * setSelectionFromTop takes.
     */
    public static class ScrollPosition {
        public ScrollPosition(int firstVisible, int offset) {
            this.firstVisible = firstVisible;
            this.offset = offset;
        }

        public int firstVisible;
        public int offset;
    }

    /**
     * Number of depth slots; paths that split into maxDepth or more segments are neither saved nor
     * restored.
     */
    private final int maxDepth = 20;
    public boolean loading = false;
    /**
     * One slot per path depth, filled with maxDepth zeroed entries by resetScrollPositions when
     * the volume list loads.
     */
    private final List<ScrollPosition> scrollPositions = new ArrayList<>();

    private void resetScrollPositions() {
        scrollPositions.clear();

        for (int i = 0; i < maxDepth; ++i) {
            scrollPositions.add(new ScrollPosition(0, 0));
        }
    }

    private void saveCurrentScroll() {
        // Takes the first visible index and the top of the first child, or 0 when the list has no
        // children.
        int firstVisiblePosition = listView.getFirstVisiblePosition();
        View c = listView.getChildAt(0);
        int top = (c != null) ? (c.getTop()) : 0;
        String path = pathBar.getCurrentPath();
        saveScrollPosition(path, firstVisiblePosition, top);
    }

    private void saveScrollPosition(String path, int firstVisiblePosition, int top) {
        if (TextUtils.isEmpty(path)) {
            return;
        }
        final String fullPath;

        if (path.endsWith(File.separator)) {
            fullPath = path;
        } else {
            fullPath = path + File.separator;
        }

        // Depth is the number of split segments: /storage/emulated/0/ gives an empty leading
        // segment plus three names, so 4, because trailing empty strings are dropped. The slot at
        // that depth is set and every deeper slot zeroed, so folders below open at the top.
        String[] pathNodes = fullPath.split(File.separator);

        if (pathNodes != null && pathNodes.length < maxDepth) {
            // Requires the list to have been filled by resetScrollPositions, which the first
            // navigateTo to the root does.
            ScrollPosition pos = scrollPositions.get(pathNodes.length);
            pos.firstVisible = firstVisiblePosition;
            pos.offset = top;

            for (int i = pathNodes.length + 1; i < maxDepth; ++i) {
                pos = scrollPositions.get(i);
                pos.firstVisible = 0;
                pos.offset = 0;
            }
        }
    }

    public ScrollPosition getScrollPosition(String path) {
        if (!TextUtils.isEmpty(path)) {
            final String fullPath;

            if (path.endsWith(File.separator)) {
                fullPath = path;
            } else {
                fullPath = path + File.separator;
            }
            String[] pathNodes = fullPath.split(File.separator);

            // Same depth rule as saveScrollPosition; the stored object itself is returned, so it
            // reflects later saves to that slot.
            if (pathNodes != null && pathNodes.length < scrollPositions.size()) {
                return scrollPositions.get(pathNodes.length);
            }
        }

        return new ScrollPosition(0, 0);
    }
}
