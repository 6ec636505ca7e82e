/*
 * Presenter for the album list: handler messages go to the album view or, while the photo grid is
 * visible, to the grid's handler. Finished transfers reported on the default EventBus are merged
 * into the album adapter. A transfer with state 15, file type 22 and transfer type 0 or 1, whose
 * extra is an SmbFileInfo, is matched to an album by the file's parent path. After 50 ms the file
 * is prepended to that album or a new album is appended, or, when the adapter is missing or empty,
 * all albums are reloaded. onInit registers the view's listener and this presenter on the bus, and
 * onDestroy removes both.
 */
package com.pelnemex.airmoreplus.ui.browse;

import android.os.Message;

import com.pelnemex.airmoreplus.transfer.bus.event.TransferEvent;
import com.pelnemex.airmoreplus.ui.album.AlbumListFragment;
import com.pelnemex.airmoreplus.ui.model.FileGroup;
import com.pelnemex.mvpframe.presenter.FragmentPresenter;
import com.pelnemex.samba.SmbFileInfo;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

/**
 * 相册列表界面
 */

public class FileSharePresenter extends FragmentPresenter<AlbumListFragment> {
    @Override
    protected Class<AlbumListFragment> getDelegateClass() {
        return AlbumListFragment.class;
    }

    /**
     * Unlike the category screen, no code is handled here while the grid is visible; all codes are
     * forwarded, and only 3, 5, 7, 35 and 39 act on the album view.
     */
    @Override
    protected void handleMessage(Message msg) {
        super.handleMessage(msg);

        if (!isViewAttached()) {
            return;
        }

        // sendEmptyMessage forwards only the what code of the message.
        if (viewDelegate.photoGridVisible) {
            viewDelegate.photoGridFragment.getHandler().sendEmptyMessage(msg.what);
            return;
        }

        switch (msg.what) {
            case 3:
                viewDelegate.onItemOpen();
                break;
            case 5:
                viewDelegate.exitSelectMode();
                break;
            case 7:
                viewDelegate.deleteSelected();
                break;
            case 35:
                viewDelegate.showMoveDialog();
                break;
            case 39:
                viewDelegate.showCopyDialog();
                break;
        }
    }

    /**
     * Albums are reloaded after EventBus registration, so a transfer that finishes during the
     * reload is still delivered to this presenter.
     */
    @Override
    protected void onInit() {
        super.onInit();

        viewDelegate.setFragmentManager(getChildFragmentManager());

        viewDelegate.registerEventListener();

        EventBus.getDefault().register(this);

        viewDelegate.reloadAlbums();
    }

    /**
     * The view's listener is removed only while the view is attached; the bus registration is
     * removed in every case.
     */
    @Override
    public void onDestroy() {
        if (isViewAttached()) {
            viewDelegate.unregisterEventListener();
        }

        EventBus.getDefault().unregister(this);

        super.onDestroy();
    }

    /**
     * Same filters as the category screen except that only file type 22 passes. The album is
     * looked up by parent path now, before the delay, while the add happens after 50 ms.
     */
    @Subscribe
    public void onTransferEvent(TransferEvent event) {
        if (event.state != 15 ||
                !isViewAttached() ||
                !viewDelegate.hasContentView()) {
            return;
        }
        if (event.fileType != 22 ||
                (event.transferType != 0 &&
                        event.transferType != 1)) {
            return;
        }

        if (!(event.extra instanceof SmbFileInfo)) {
            return;
        }

        final SmbFileInfo file = (SmbFileInfo) event.extra;
        final FileGroup group = viewDelegate.findAlbumByPath(file.parentPath);

        getHandler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // An incremental add needs a populated adapter; with no adapter or zero items the
                // full album list is rebuilt instead.
                if (viewDelegate.photoAdapter != null && viewDelegate.photoAdapter.getCount() != 0) {
                    addFile(group, file);
                } else {
                    viewDelegate.reloadAlbums();
                }
            }
        }, 50);
    }

    /**
     * True when any adapter item has an id equal to group's id; the album is matched by id, not by
     * path or name.
     */
    private boolean containsCategory(FileGroup group) {
        List<FileGroup> list = viewDelegate.photoAdapter.getItems();
        for (FileGroup item : list) {
            if (item.id.equals(group.id)) {
                return true;
            }
        }
        return false;
    }

    /**
     * For a known album, the adapter's own instance receives the file at index 0 and its recounted
     * size; an album whose files list is null is left unchanged. For an unknown album, the passed
     * group gets a one-file list and the file's parent path and is appended to the adapter. Counts
     * on the view are refreshed whenever the view is attached.
     */
    public void addFile(FileGroup group, SmbFileInfo file) {
        if (!isViewAttached()) {
            return;
        }

        if (containsCategory(group)) {
            FileGroup findGroup = null;
            List<FileGroup> list = viewDelegate.photoAdapter.getItems();
            for (FileGroup item : list) {
                if (item.id.equals(group.id)) {
                    findGroup = item;
                    break;
                }
            }

            if (findGroup != null && findGroup.files != null) {
                findGroup.files.add(0, file);
                findGroup.count = findGroup.files.size();

                // The visible grid gets the new item only when it is showing this album, compared
                // by id.
                if (viewDelegate.photoGridVisible &&
                        viewDelegate.photoGridFragment.getAlbum().id.equals(findGroup.id)) {
                    viewDelegate.photoGridFragment.addItem(file);
                }

                viewDelegate.photoAdapter.notifyDataSetChanged();
            }
        } else {
            List<SmbFileInfo> fileInfoList = new ArrayList<>();
            fileInfoList.add(file);

            group.files = fileInfoList;
            group.path = file.parentPath;
            group.count = fileInfoList.size();
            viewDelegate.photoAdapter.addItem(group);
            viewDelegate.photoAdapter.notifyDataSetChanged();
        }

        viewDelegate.updateCounts();
    }

    /**
     * The visible grid may consume back first; otherwise an active selection mode is exited, and
     * false means back was not handled here.
     */
    @Override
    public boolean onBackPressed() {
        if (isViewAttached() && viewDelegate.hasContentView()) {
            if (viewDelegate.photoGridVisible) {
                boolean handled = viewDelegate.photoGridFragment.onBackPressed();

                if (handled) {
                    return true;
                }
            }

            if (viewDelegate.photoAdapter.isSelectionMode()) {
                viewDelegate.exitSelectMode();
                return true;
            }
        }

        return false;
    }

    public static FileSharePresenter newInstance() {
        return new FileSharePresenter();
    }
}
