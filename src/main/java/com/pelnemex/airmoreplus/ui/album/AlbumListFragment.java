/*
 * Lists the picture albums of a connected SMB device and opens a photo grid for an album that is
 * tapped. createLoadingState builds the album list and publishes it by replacing the volatile
 * albums field; onLoadFinished, or the UI step posted by loadAlbumsInBackground, then copies it
 * into photoAdapter. Pull-to-refresh and scan events rerun createLoadingState on a TaskExecutor
 * thread. The SelectBar callbacks switch a select mode that drives the header, the host's panel
 * and the counts; delete and copy act on the files of the selected albums and then drop those
 * albums from the adapter. setFragmentManager must be called before the content view is created,
 * or the grid is not attached.
 */
package com.pelnemex.airmoreplus.ui.album;

import jcifs.smb.SmbFile;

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
import com.pelnemex.airmoreplus.action.CopyLogic;
import com.pelnemex.airmoreplus.action.ItemDeleteLogic;
import com.pelnemex.airmoreplus.data.FileScanManager;
import com.pelnemex.airmoreplus.ui.adapter.media.MediaAdapter;
import com.pelnemex.airmoreplus.ui.filelist.SelectBar;
import com.pelnemex.airmoreplus.ui.dialog2.ToastUtil;
import com.pelnemex.airmoreplus.ui.listener.FileActionListener;
import com.pelnemex.airmoreplus.ui.listener.PanelListener;
import com.pelnemex.airmoreplus.ui.model.FileGroup;
import com.pelnemex.airmoreplus.ui.browse.DevPhotoPresenter;
import com.pelnemex.airmoreplus.ui.widget.StateLayout;
import com.pelnemex.airmoreplus.ui.widget.refresh.PullLayout;
import com.pelnemex.mvpframe.view.DataObserver;
import com.pelnemex.smb.manager.SmbDevManager;
import com.pelnemex.samba.SmbFileInfo;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.PauseOnScrollListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

public class AlbumListFragment extends ConnSmbBaseFragment implements FileScanManager.ScanEventListener, FileActionListener {
    private RelativeLayout albumListContainer;
    private FrameLayout photoGridContainer;
    private SelectBar albumHeader;
    private PullLayout pullLayout;
    private ListView listView;

    /**
     * Created in onCreateContentView, so callers such as exitSelectMode reach it only behind
     * hasContentView.
     */
    public DevPhotoPresenter photoGridFragment;
    /**
     * Mirrors the grid container's visibility: set true when an album is tapped and false when the
     * grid reports back.
     */
    public boolean photoGridVisible;
    private android.support.v4.app.FragmentManager fragmentManager;
    public void setFragmentManager(android.support.v4.app.FragmentManager fragmentManager) {
        this.fragmentManager = fragmentManager;
    }

    public MediaAdapter photoAdapter;

    private Activity activity;
    private String logTag = "DevAlbumListDlg";
    private PanelListener panelListener;

    /**
     * Volatile because a background load reassigns it and the UI thread reads it.
     */
    private volatile List<FileGroup> albums = new ArrayList<>();

    public void exitSelectMode() {
        if (hasContentView()) {
            if (photoGridFragment.viewDelegate != null) {
                photoGridFragment.viewDelegate.refreshIfLoaded();
            }
            if (photoAdapter.isSelectMode()) {
                onItemCheck();
            }
        }
    }

    @Override
    public void initWidget() {
        activity = getHostActivity();
        panelListener = (PanelListener) getHostActivity();
        super.initWidget();
    }

    @Override
    protected StateLayout.ViewState createLoadingState() {
        // Replaced first with an empty list so that every state, including ERROR and EMPTY, leaves
        // no stale albums behind; a published list is never changed afterwards.
        albums = new ArrayList<>();
        // When disconnected, the ERROR state is returned with albums left empty.
        if (!SmbDevManager.getInstance().isConnected()) {
            return StateLayout.ViewState.ERROR;
        }

        // 加载相册
        List<SmbFile> contentSources = SmbDevManager.getInstance().getPictureList();
        if (contentSources != null && contentSources.size() > 0) {
            // Albums are ordered by plain String.compareTo on the SMB name, which is
            // case-sensitive, so "Zoo" sorts before "apple".
            Collections.sort(contentSources, new Comparator() {
                @Override
                public int compare(Object o1, Object o2) {
                    return compareSources((SmbFile) o1, (SmbFile) o2);
                }

                public int compareSources(SmbFile o1, SmbFile o2) {
                    return o1.getName().compareTo(o2.getName());
                }
            });
            List<FileGroup> myPictureAlbums = new ArrayList<>();
            List<FileGroup> otherAlbums = new ArrayList<>();
            for (SmbFile dir : contentSources) {
                Map<String, List<SmbFileInfo>> fileTree = SmbDevManager.getInstance().getFileTree(dir);
                List<SmbFileInfo> photos = SmbDevManager.getInstance().collectPhotos(fileTree);
                // The My Picture folder is kept even with no photos; any other folder whose photo
                // list is null or empty is skipped. Example: A with 3 photos, My Picture with 0
                // and B with 0 give [My Picture, USB album, A].
                boolean myPictureExists = dir.getPath().endsWith("/Picture/My Picture/");
                if (!myPictureExists && (photos == null || photos.size() <= 0)) {
                    continue;
                }
                FileGroup item = createAlbum(dir, photos);
                if (myPictureExists) {
                    myPictureAlbums.add(item); // My Picture只有一个，一样要放到最前面
                } else {
                    otherAlbums.add(item);
                }
            }
            // Usb目录缩略图文件夹
            myPictureAlbums.add(buildUsbAlbum());
            // The list is built locally and assigned in one step, so a reader never sees a partly
            // built list.
            List<FileGroup> loaded = new ArrayList<>(myPictureAlbums);
            loaded.addAll(otherAlbums);
            albums = loaded;
            return StateLayout.ViewState.SUCCEED; // 加载相册
        } else {
            return StateLayout.ViewState.EMPTY; // 没有任何图片
        }
    }

    /**
     * Returns an album with no files for the first picture root whose path is a prefix of the
     * given path, or null if none matches.
     */
    public FileGroup findAlbumByPath(String path) {
        FileGroup album = null;
        List<SmbFile> dirs = SmbDevManager.getInstance().getPictureList();
        for (SmbFile dir : dirs) {
            if (path.startsWith(dir.getPath())) {
                album = createAlbum(dir, null);
                break;
            }
        }
        return album;
    }

    /**
     * Synchronized because createLoadingState can run on both the UI thread and the executor.
     * Later loads refill the cached usbAlbum instead of creating a new one, so it stays the same
     * object that removeAlbums checks with contains.
     */
    private synchronized FileGroup buildUsbAlbum() {
        FileGroup album;
        List<SmbFileInfo> usbItems = FileScanManager.getInstance().getFilesOfType(2);
        if (usbAlbum == null) {
            album = createAlbum((SmbFile) null, usbItems);
            album.id = "usb_album_id"; // usb压缩文件夹固定名称
            album.name = activity.getString(R.string.usb_pic_album);
            usbAlbum = album;
        } else {
            album = usbAlbum;
            fillAlbum(album, usbItems);
        }
        return album;
    }

    /**
     * With a null dir, the id, name and path stay unset for the caller to fill in.
     */
    private FileGroup createAlbum(SmbFile dir, List<SmbFileInfo> files) {
        FileGroup album = new FileGroup();
        if (dir != null) {
            SmbFileInfo fileInfo = new SmbFileInfo(dir);
            album.id = fileInfo.id;
            album.name = fileInfo.name;
            album.path = fileInfo.path;
        }
        fillAlbum(album, files);
        return album;
    }

    /**
     * With 5 files, the cover becomes the first file's path, count becomes 5 and the same list is
     * kept. With a null or empty list, count is 0 and a new empty list is set, but coverPath is
     * not reset, so a reused album keeps its earlier cover.
     */
    private void fillAlbum(FileGroup album, List<SmbFileInfo> files) {
        if (files == null || files.size() == 0) {
            album.count = 0;
            album.files = new ArrayList<>();
        } else {
            album.coverPath = files.get(0).path;
            album.count = files.size();
            album.files = files;
        }
    }

    @Override
    protected View onCreateContentView() {
        View view = inflater.inflate(R.layout.fragment_album, null);

        albumListContainer = ButterKnife.findById(view, R.id.rl_album_list);
        photoGridContainer = ButterKnife.findById(view, R.id.fl_photo_grid);

        albumHeader = new SelectBar(albumListContainer);
        // The album count shown here is taken from albums at creation time.
        albumHeader.setCount(getHostActivity().getString(R.string.albums_count, "" + albums.size()));
        albumHeader.setListener(this);

        pullLayout = ButterKnife.findById(albumListContainer, R.id.pull_layout);
        listView = ButterKnife.findById(pullLayout, R.id.lv_list);

        // The grid stays hidden until an album is tapped.
        photoGridContainer.setVisibility(View.INVISIBLE);
        photoGridVisible = false;

        photoGridFragment = DevPhotoPresenter.newInstance();
        photoGridFragment.setCallback(photoLoadCallback);
        // The grid is only attached when a manager is present and its isDestroyed() check is false;
        // otherwise the state is only logged.
        if (fragmentManager != null && !fragmentManager.isDestroyed()) {
            fragmentManager.beginTransaction().add(R.id.fl_photo_grid, photoGridFragment).commit();
        } else {
            Logger.debug(logTag + " FragmentManager : " + ((fragmentManager == null) ? "null" : fragmentManager.isDestroyed()));
        }
        // 生成适配器
        photoAdapter = new MediaAdapter(getHostActivity());
        // The adapter starts with whatever albums holds now; later loads replace its items.
        photoAdapter.addItems(albums);
        photoAdapter.setListener(selectionCallback);
        // Image loading pauses during both scroll and fling.
        listView.setOnScrollListener(new PauseOnScrollListener(ImageLoader.getInstance(), true, true));
        listView.setAdapter(photoAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // 在选择模式
                if (photoAdapter.isSelectMode()) {
                    photoAdapter.toggleSelection(position);
                    // The header and panel counts are refreshed after each toggle.
                    updateCounts();
                } else {
                    // 单个不是选择模式，打开相册列表图
                    FileGroup album = (FileGroup) photoAdapter.getItem(position);
                    // 显示内容
                    if (album != null) {
                        photoGridFragment.setAlbum(album);
                        photoGridContainer.setVisibility(View.VISIBLE);
                        photoGridVisible = true;
                    }
                }
            }
        });

        pullLayout.setPullDownType(1);
        pullLayout.setOnRefreshListener(new PullLayout.PullRefreshListener() {
            @Override
            public void onRefresh() {
                // 重新加载
                loadAlbumsInBackground();
            }
        });

        return view;
    }

    @Override
    public void onLoadFinished(StateLayout.ViewState state) {
        if (photoAdapter != null) {
            photoAdapter.getItems().clear();
            // The selection is cleared along with the items, because the selected albums may no
            // longer exist.
            photoAdapter.getSelectedItems().clear();
            photoAdapter.addItems(albums);
            photoAdapter.notifyDataSetChanged();
        }
        updateCounts();
    }

    /**
     * Uses the same showLoading/hideLoading pair that the error page's retry uses in
     * ConnSmbBaseFragment.
     */
    public void reloadAlbums() {
        showLoading();
        hideLoading();
    }

    private void loadAlbumsInBackground() {
        TaskExecutor.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                // 加载相册
                final StateLayout.ViewState state = createLoadingState();
                // A slow load can outlive the fragment or its view, and then the result is
                // dropped.
                if (isDestroyed() || !hasContentView()) {
                    return;
                }
                // The adapter and views are only touched on the handler's thread.
                getHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        photoAdapter.getItems().clear();
                        photoAdapter.getSelectedItems().clear();
                        photoAdapter.addItems(albums);
                        photoAdapter.notifyDataSetChanged();
                        pullLayout.finishRefresh(0); // complete refreshing
                        // On ERROR or EMPTY, select mode is left and the loading state is rerun so
                        // the matching page is shown.
                        if (state != StateLayout.ViewState.SUCCEED) {
                            onItemCheck();
                            reloadAlbums();
                        }
                        updateCounts();
                    }
                });
            }
        });
    }

    /**
     * Runs only in select mode. With 2 of 7 albums selected, both the header and the panel
     * listener receive (2, 7); mode holds the selected count.
     */
    public void updateCounts() {
        if (photoAdapter != null && photoAdapter.isSelectMode()) {
            int mode = photoAdapter.getSelectedItems().size();
            int count = photoAdapter.getCount();
            albumHeader.updateSelectState(mode, count);
            panelListener.onRangeChanged(mode, count);
        }
    }

    /**
     * Called back by the grid: hides it and refreshes the album list.
     */
    private DataObserver<Integer> photoLoadCallback = new DataObserver<Integer>() {
        @Override
        public void onChanged(Integer result) {
            photoGridContainer.setVisibility(View.INVISIBLE);
            photoGridVisible = false;
            photoAdapter.notifyDataSetChanged();
        }
    };

    /**
     * Cached USB album, reused across loads by buildUsbAlbum.
     */
    private FileGroup usbAlbum = null;

    /**
     * Must be paired with unregisterEventListener; while registered, every scan event triggers a
     * background reload.
     */
    public void registerEventListener() {
        FileScanManager.getInstance().addListener(this);
    }

    public void unregisterEventListener() {
        FileScanManager.getInstance().removeListener(this);
    }

    @Override
    public void onScanEvent(String event, Object object) {
        // Any event type reloads the list, unless the fragment is destroyed.
        if (isDestroyed()) {
            return;
        }
        loadAlbumsInBackground();
    }

    private DataObserver<Integer> selectionCallback = new DataObserver<Integer>() {
        @Override
        public void onChanged(Integer result) {
            if (photoAdapter.isSelectMode()) {
                updateCounts();
            }
        }
    };

    @Override
    public void onItemCheck() {
        if (!hasContentView()) {
            return;
        }
        pullLayout.setScroll(true);
        photoAdapter.setSelectMode(false);
        photoAdapter.clearSelection();
        albumHeader.showNormalMode();
        panelListener.onPanelOpen();
    }

    @Override
    public void onItemDelete() {
        if (!hasContentView()) {
            return;
        }
        pullLayout.setScroll(false);
        photoAdapter.setSelectMode(true);
        updateCounts();
        albumHeader.showSelectAllMode();
        panelListener.onPanelClose();
    }

    @Override
    public void onItemOpen() {
        if (hasContentView()) {
            photoAdapter.refresh();
            updateCounts();
            albumHeader.showCancelAllMode();
        }
    }

    @Override
    public void onItemShare() {
        if (hasContentView()) {
            photoAdapter.clearSelection();
            updateCounts();
            albumHeader.showSelectAllMode();
        }
    }

    /**
     * Does nothing when no files are selected. On a non-empty delete result, all selected albums
     * are removed from the adapter; otherwise a failure toast is shown. Either way select mode is
     * left, and an emptied list is reloaded to show the empty state.
     */
    public void deleteSelected() {
        List<SmbFileInfo> selectedFiles = photoAdapter.getSelectedFiles();
        if (selectedFiles.size() > 0) {
            ItemDeleteLogic deleteLogic = new ItemDeleteLogic(getHostActivity());
            deleteLogic.setCallback(new ItemDeleteLogic.DeleteConfirmCallback() {
                @Override
                public void onDeleted(List<SmbFileInfo> result) {
                    if (result.size() > 0) {
                        removeAlbums(photoAdapter.getSelectedItems());
                    } else {
                        ToastUtil.showFailToast(getHostActivity());
                    }
                    onItemShare();
                    onItemCheck();
                    if (photoAdapter.getCount() == 0) {
                        reloadAlbums();
                    }
                }

                @Override
                public void onConfirm(boolean result) {
                }
            });
            deleteLogic.deleteItems(selectedFiles, true);
        }
    }

    /**
     * The albums parameter hides the field: only the adapter's items shrink, and the field is not
     * changed. Removing the USB album also drops the scan-result entry keyed 2.
     */
    private void removeAlbums(List<FileGroup> albums) {
        // 移除相册列表
        photoAdapter.getItems().removeAll(albums);
        if (usbAlbum != null && albums.contains(usbAlbum)) {
            FileScanManager.getInstance().getScanResults().remove(Integer.valueOf(2));
        }
    }

    /**
     * Unlike the copy path, this callback only leaves select mode and does not prune the list.
     */
    public void showMoveDialog() {
        List<SmbFileInfo> selectedFiles = photoAdapter.getSelectedFiles();
        if (selectedFiles.size() > 0) {
            CopyLogic moveLogic = new CopyLogic(getHostActivity());
            moveLogic.setCallback(new CopyLogic.CopyResultCallback() {
                @Override
                public void onResult(int count) {
                    onItemShare();
                    onItemCheck();
                }
            });
            moveLogic.copyToPhone(selectedFiles, 22, false);
        }
    }

    public void showCopyDialog() {
        List<SmbFileInfo> selectedFiles = new ArrayList<SmbFileInfo>(photoAdapter.getSelectedFiles());
        if (selectedFiles.size() > 0) {
            CopyLogic copyLogic = new CopyLogic(getHostActivity());
            copyLogic.setCallback(new CopyLogic.CopyResultCallback() {
                @Override
                public void onResult(int count) {
                    // Selected albums are removed only when at least one file was copied; an
                    // emptied list is then reloaded.
                    if (count > 0) {
                        removeAlbums(photoAdapter.getSelectedItems());
                    }
                    onItemShare();
                    onItemCheck();
                    if (photoAdapter.getCount() == 0) {
                        reloadAlbums();
                    }
                }
            });
            copyLogic.copyToPhone(selectedFiles, 22, true);
        }
    }
}
