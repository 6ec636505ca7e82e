/*
 * Shows the image buckets from ImageDao as a list of albums, with a detail panel over the list,
 * pull-to-refresh, and a select mode for deleting, copying or moving albums. createLoadingState
 * rebuilds the shared albums list, putting albums named in a property file first. It then queues
 * one pool task per album; each task loads that album's images and posts back to the handler to
 * fill in the album and redraw the list. onCreateContentView wires the list, adapter, select bar
 * and detail fragment together. onLoadFinished and the pull-refresh path both copy albums into the
 * adapter, and the FileActionListener callbacks switch modes and keep the select bar and host
 * counts in step.
 */
package com.pelnemex.airmoreplus.ui.media.list;

import android.app.Activity;
import android.support.v4.app.FragmentManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;

import butterknife.ButterKnife;

import com.airmore.plus.R;
import com.pelnemex.common.PropertyReader;
import com.pelnemex.common.thread.TaskExecutor;
import com.pelnemex.common.date.DateFormatter;
import com.pelnemex.common.log.Logger;
import com.pelnemex.airmoreplus.action.CopyLogic;
import com.pelnemex.airmoreplus.action.FileDeleteLogic;
import com.pelnemex.airmoreplus.ui.adapter2.FileSelectAdapter;
import com.pelnemex.airmoreplus.ui.binding.LoadingDelegate;
import com.pelnemex.airmoreplus.ui.dialog2.ToastUtil;
import com.pelnemex.airmoreplus.ui.files.PhotoPresenter;
import com.pelnemex.airmoreplus.ui.filelist.SelectBar;
import com.pelnemex.airmoreplus.ui.listener.FileActionListener;
import com.pelnemex.airmoreplus.ui.listener.PanelListener;
import com.pelnemex.airmoreplus.ui.model.ItemGroup;
import com.pelnemex.airmoreplus.ui.widget.StateLayout.ViewState;
import com.pelnemex.airmoreplus.ui.widget.refresh.PullLayout;
import com.pelnemex.mvpframe.view.DataObserver;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.PauseOnScrollListener;
import com.media.data.model.FileEntry;
import com.media.data.model.FolderInfo;
import com.media.data.model.ImageInfo;
import com.c.d.contacts.ImageDao;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The fragment registers itself as its SelectBar's listener, so select-bar actions come back into
 * the onItem methods below.
 */
public class AlbumListFragment extends LoadingDelegate implements FileActionListener {
    private Activity activity;
    private String logTag = "AlbumListDlg";
    private FragmentManager fragmentManager;
    private PanelListener hostCallback;

    private RelativeLayout rootLayout;
    private SelectBar actionController;
    private PullLayout pullLayout;
    private ListView listView;
    private FrameLayout photoGridContainer;
    /**
     * Created anew each time the content view is built, and reused for every album opened from the
     * list.
     */
    public PhotoPresenter detailFragment;
    /**
     * True while photoGridContainer is shown: set by a list tap or by a finished load for the open
     * album, and cleared by detailClosedListener.
     */
    public boolean detailShown;

    /**
     * Shared between loading and display: createLoadingState refills it, possibly on an executor
     * thread during a refresh, and the adapter is refilled from it on the main thread;
     * loadAlbumItems later mutates the ItemGroup objects it holds.
     */
    private List<ItemGroup> albums = new ArrayList<ItemGroup>();
    /**
     * Passed to the detail fragment through setCallback; it hides the container, clears
     * detailShown and redraws the list.
     */
    private DataObserver<Integer> detailClosedListener = new DataObserver<Integer>() {
        @Override
        public void onChanged(Integer data) {
            photoGridContainer.setVisibility(View.INVISIBLE);
            detailShown = false;
            albumAdapter.notifyDataSetChanged();
        }
    };
    public FileSelectAdapter albumAdapter;

    /**
     * Must be called before onCreateContentView; with no manager, or a destroyed one, the detail
     * fragment is only logged and not added.
     */
    public void setFragmentManager(FragmentManager manager) {
        fragmentManager = manager;
    }

    /**
     * Back closes the open detail panel and leaves select mode; nothing happens unless
     * hasContentView() is true.
     */
    public void handleBack() {
        // 处理back事件
        if (hasContentView()) {
            // When the detail fragment has a delegate, that delegate is told to refresh if it has
            // already loaded.
            if (detailFragment.delegate != null) {
                detailFragment.delegate.refreshIfLoaded();
            }
            // Leaving select mode goes through onItemCheck, so the select bar and the host
            // activity are reset too.
            if (albumAdapter.isSelectMode()) {
                onItemCheck();
            }
        }
    }

    @Override
    public void initViews() {
        // Both fields are set before super.initViews(); the cast throws ClassCastException unless
        // the host activity implements PanelListener.
        activity = getHostActivity();
        hostCallback = (PanelListener) getHostActivity();
        super.initViews();
    }

    /**
     * Runs as the loading hook and also from refreshAlbums on a TaskExecutor thread. It returns
     * EMPTY only when there are no buckets; if every bucket is skipped it still returns SUCCEED
     * with an empty list.
     */
    @Override
    protected ViewState createLoadingState() {
        // 加载数据
        cancelPendingTasks();

        // The list is cleared before the query, so an EMPTY result leaves it empty.
        albums.clear();

        ImageDao dao = new ImageDao(getHostActivity(), false);
        List<FolderInfo> libraries = dao.listBuckets();
        if (libraries == null || libraries.size() == 0) {
            return ViewState.EMPTY;
        }
        // The match is exact and case-sensitive, and the names are not trimmed, so "Camera,
        // Screenshots" yields " Screenshots", which matches no album named "Screenshots".
        List<String> priorDirList = loadPriorDirNames();
        List<ItemGroup> priorAlbums = new ArrayList<>();
        List<ItemGroup> otherAlbums = new ArrayList<>();
        for (FolderInfo folderModel : libraries) {
            // Buckets with no images, and buckets whose first image cannot be found, never become
            // albums.
            if (folderModel.count < 1) {
                continue;
            }
            Log.d(logTag, "folderModel:"+folderModel.toString());
            // One extra query per bucket, to get the cover image path.
            ImageInfo coverImage = dao.findFirstByBucket(folderModel.id);
            if (coverImage == null) {
                continue;
            }
            ItemGroup album = new ItemGroup();
            album.copyFrom(folderModel);
            album.coverPath = coverImage.path;
            // Albums with an empty name always go to the unprioritised group, so an empty entry
            // in the property list can't match them.
            if (TextUtils.isEmpty(album.name)) {
                otherAlbums.add(album);
            } else if (priorDirList.contains(album.name)) {
                priorAlbums.add(album);
            } else {
                otherAlbums.add(album);
            }
        }
        // Each group keeps the bucket order, not the property order. For buckets Downloads,
        // Screenshots, Camera and the property "Camera,Screenshots", the result is Screenshots,
        // Camera, Downloads.
        albums.addAll(priorAlbums);
        albums.addAll(otherAlbums);

        // This runs only after albums is complete, so there is one task for each album kept.
        loadAlbumContents();

        return ViewState.SUCCEED;
    }

    /**
     * Splits the property value on commas. A null or empty value gives an empty list, so every
     * album falls into the unprioritised group.
     */
    private List<String> loadPriorDirNames() {
        String key = "priorDirNames";
        // The file is read again on every load, not cached.
        PropertyReader reader = new PropertyReader("/assets/pelnemex.properties");
        String dirNames = reader.getProperty(key);
        Log.d(logTag, "load "+key+" : "+dirNames);
        List<String> priorDirList = new ArrayList<>();
        if (!TextUtils.isEmpty(dirNames)) {
            Collections.addAll(priorDirList, dirNames.split(","));
        }
        Log.d(logTag, "load priorDirList : "+priorDirList);
        return priorDirList;
    }

    @Override
    protected View onCreateContentView() {
        // 创建View
        View view = inflater.inflate(R.layout.fragment_album, null);
        rootLayout = ButterKnife.findById(view, R.id.rl_album_list);
        photoGridContainer = ButterKnife.findById(view, R.id.fl_photo_grid);
        actionController = new SelectBar(rootLayout);
        // The label shows albums.size() as it is when the view is built; the count methods below
        // do not rewrite it.
        actionController.setCount(getHostActivity().getString(R.string.albums_count, ("" + albums.size())));
        actionController.setListener(this);
        pullLayout = ButterKnife.findById(rootLayout, R.id.pull_layout);
        listView = ButterKnife.findById(pullLayout, R.id.lv_list);
        photoGridContainer.setVisibility(View.INVISIBLE);
        detailShown = false;
        detailFragment = PhotoPresenter.newInstance();
        detailFragment.setCallback(detailClosedListener);
        // The detail panel is only attached when the manager exists and isDestroyed() is false; otherwise it
        // is logged and not added, though detailFragment is still created and used.
        if (fragmentManager != null && !fragmentManager.isDestroyed()) {
            fragmentManager.beginTransaction().add(R.id.fl_photo_grid, detailFragment).commit();
        } else {
            Logger.debug(logTag + " FragmentManager : " + (fragmentManager == null?"null":fragmentManager.isDestroyed()));
        }
        albumAdapter = new FileSelectAdapter(getHostActivity());
        // The adapter starts with whatever albums already holds; onLoadFinished refills it later.
        albumAdapter.addItems(albums);
        albumAdapter.setSelectListener(selectionListener);
        // The image loader pauses while the list scrolls and while it flings.
        listView.setOnScrollListener(new PauseOnScrollListener(ImageLoader.getInstance(), true, true));
        listView.setAdapter(albumAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // In select mode a tap toggles that row; otherwise it opens the album in the
                // detail panel. A null item does nothing.
                if (albumAdapter.isSelectMode()) {
                    albumAdapter.toggleSelection(position);
                    updateSelectionCount();
                } else {
                    ItemGroup item = (ItemGroup) albumAdapter.getItem(position);
                    if (item != null) {
                        detailFragment.loadAlbum(item);
                        photoGridContainer.setVisibility(View.VISIBLE);
                        detailShown = true;
                    }
                }
            }
        });
        pullLayout.setPullDownType(1);
        pullLayout.setOnRefreshListener(new PullLayout.PullRefreshListener() {
            @Override
            public void onRefresh() {
                // Reloads off the main thread instead of going through the loading state.
                refreshAlbums();
            }
        });
        return view;
    }

    @Override
    public void onLoadFinished(ViewState result) {
        // 处理结果
        if (albumAdapter != null) {
            albumAdapter.getItems().clear();
            albumAdapter.getSelectedItems().clear();
            albumAdapter.addItems(albums);
            albumAdapter.notifyDataSetChanged();
        }
        updateSelectionCount();
    }

    /**
     * Called after a refresh that is not SUCCEED, and after a delete or move that leaves the list
     * empty.
     */
    public void reload() {
        showLoading();
        hideLoading();
    }

    private void refreshAlbums() {
        TaskExecutor.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                // createLoadingState runs on this worker thread, and the adapter is touched only
                // inside the posted runnable. The checks happen before posting and are not
                // repeated inside it.
                final ViewState result = createLoadingState();
                if (!isDestroyed() && hasContentView()) {
                    getHandler().post(new Runnable() {
                        @Override
                        public void run() {
                            albumAdapter.getItems().clear();
                            albumAdapter.getSelectedItems().clear();
                            albumAdapter.addItems(albums);
                            albumAdapter.notifyDataSetChanged();
                            pullLayout.finishRefresh(0);
                            // On a non-SUCCEED result, select mode is left before the loading
                            // state is shown again.
                            if (result != ViewState.SUCCEED) {
                                onItemCheck();
                                reload();
                            }
                            updateSelectionCount();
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
            if (albumAdapter.isSelectMode()) {
                updateSelectionCount();
            }
        }
    };

    /**
     * For example, with 2 of 5 albums selected, both the select bar and the host get (2, 5).
     * Outside select mode nothing is sent.
     */
    public void updateSelectionCount() {
        if (albumAdapter != null && albumAdapter.isSelectMode()) {
            int selectCount = albumAdapter.getSelectedItems().size();
            int totalCount = albumAdapter.getCount();
            actionController.setSelectCount(selectCount, totalCount);
            hostCallback.onSelectChanged(selectCount, totalCount);
        }
    }

    @Override
    public void onItemCheck() {
        if (hasContentView()) {
            // 从编辑状态切换到正常状态
            pullLayout.setScroll(true);
            albumAdapter.setSelectMode(false);
            albumAdapter.deselectAll();
            this.actionController.showNormalMode();
            this.hostCallback.onEditModeExit();
        }
    }

    @Override
    public void onItemDelete() {
        if (hasContentView()) {
            // 切换到编辑状态
            pullLayout.setScroll(false);
            albumAdapter.setSelectMode(true);
            updateSelectionCount();
            this.actionController.showSelectAll();
            this.hostCallback.onEditModeEnter();
        }
    }

    @Override
    public void onItemOpen() {
        if (hasContentView()) {
            albumAdapter.selectAll();
            updateSelectionCount();
            this.actionController.showDeselectAll();
        }
    }

    @Override
    public void onItemShare() {
        if (hasContentView()) {
            albumAdapter.deselectAll();
            updateSelectionCount();
            this.actionController.showSelectAll();
        }
    }

    /**
     * Does nothing when the adapter returns no selected images. Once any file is deleted, every
     * selected album is removed from the list; when none are, a failure toast is shown.
     */
    public void deleteSelected() {
        List<ImageInfo> itemList = albumAdapter.getSelectedImages();
        if (itemList.size() > 0) {
            FileDeleteLogic deleteLogic = new FileDeleteLogic(getHostActivity());
            deleteLogic.setResultCallback(new FileDeleteLogic.DeleteResultCallback() {
                @Override
                public void onDeleted(List<FileEntry> deletedFiles) {
                    if (deletedFiles.size() > 0) {
                        // This must run before onItemShare, which deselects everything and would
                        // empty getSelectedItems().
                        albumAdapter.getItems().removeAll(albumAdapter.getSelectedItems());
                    } else {
                        ToastUtil.showFailed(getHostActivity());
                    }
                    onItemShare();
                    onItemCheck();
                    if (albumAdapter.getCount() == 0) {
                        reload();
                    }
                }
            });
            deleteLogic.deleteFiles(itemList, true);
        }
    }

    public void copySelected() {
        // The callback resets the selection whatever result it gets; the list itself is not
        // changed.
        final List<ImageInfo> itemList = albumAdapter.getSelectedImages();
        if (itemList.size() > 0) {
            CopyLogic copyLogic = new CopyLogic(getHostActivity());
            copyLogic.setCallback(new CopyLogic.CopyResultCallback() {
                @Override
                public void onResult(int result) {
                    onItemShare();
                    onItemCheck();
                }
            });
            copyLogic.copyToDevice(itemList, 22, false);
        }
    }

    public void moveSelected() {
        // The selection is copied up front because the callback removes these albums after the
        // selection has been cleared.
        final List<ImageInfo> itemList = new ArrayList<ImageInfo>(albumAdapter.getSelectedImages());
        final List<ItemGroup> groups = new ArrayList<ItemGroup>(albumAdapter.getSelectedItems());
        if (itemList.size() > 0) {
            CopyLogic copyLogic = new CopyLogic(getHostActivity());
            copyLogic.setCallback(new CopyLogic.CopyResultCallback() {
                @Override
                public void onResult(int result) {
                    // A positive result counts as success; otherwise the albums stay and only the
                    // selection is reset.
                    if (result > 0) {
                        // The list holds albums, so the selected albums are removed.
                        albumAdapter.getItems().removeAll(groups);
                    }
                    onItemShare();
                    onItemCheck();
                    if (albumAdapter.getCount() == 0) {
                        reload();
                    }
                }
            });
            copyLogic.copyToDevice(itemList, 22, true);
        }
    }

    /**
     * Holds the per-album tasks queued by the last load, so the next load can cancel them.
     */
    private List<Runnable> pendingTasks = new ArrayList<Runnable>();

    public void cancelPendingTasks() {
        for (Runnable item : pendingTasks) {
            // Uses the same named pool that loadAlbumContents submits to.
            TaskExecutor.getPool(logTag).cancel(item);
        }
        pendingTasks.clear();
    }

    private void loadAlbumContents() {
        // Iterates over a snapshot of albums; each task captures its own ItemGroup.
        for (final ItemGroup album : new ArrayList<>(albums)) {
            Runnable task = new Runnable() {
                @Override
                public void run() {
                    loadAlbumItems(album);
                }
            };
            pendingTasks.add(task);
            TaskExecutor.getPool(logTag).execute(task);
        }
    }

    /**
     * Runs on a pool thread: the query and the date keys are worked out there, and the ItemGroup
     * is changed only inside the posted runnable.
     */
    private void loadAlbumItems(final ItemGroup album) {
        ImageDao dao = new ImageDao(getHostActivity(), false);
        final List<ImageInfo> items = dao.queryImages(album.id);
        // A null query result leaves the album with its bucket count and no items.
        if (items == null) {
            return;
        }
        for (ImageInfo image : items) {
            // addedDate is in seconds, so it is multiplied by 1000 to get milliseconds before
            // formatting. The eight-digit yyyyMMdd string is parsed into a Long, so images from
            // the same day share a groupKey.
            image.groupKey = Long.valueOf(DateFormatter.format(image.addedDate * 1000L, "yyyyMMdd"));
        }
        getHandler().post(new Runnable() {
            @Override
            public void run() {
                // The album is updated before the destroyed check, so its fields are filled in
                // even if the view is already gone.
                album.count = items.size();
                album.items = (items == null?new ArrayList<ImageInfo>():items);
                if (isDestroyed() || albumAdapter == null) {
                    return;
                }
                ItemGroup detailGroup = detailFragment.getGroup();
                // This is an identity comparison: only the exact ItemGroup shown in the detail
                // panel is reloaded there. ItemGroups created by a later load never match one from
                // an earlier load.
                if (album == detailGroup) {
                    detailFragment.loadAlbum(album);
                    photoGridContainer.setVisibility(View.VISIBLE);
                    detailShown = true;
                }
                albumAdapter.notifyDataSetChanged();
            }
        });
    }
}
