/*
 * Presents image folders as ItemGroup entries on AlbumListFragment, with a detail fragment for one
 * group. While detailShown is true every message is forwarded to the detail fragment's handler.
 * Received images arrive through EventBus transfer events; each one's FolderInfo parent is copied
 * into a new ItemGroup and merged by name into the adapter list, either at the front of a matching
 * group or as a new one-image group. Bus registration runs from onInit until onDestroy.
 */
package com.pelnemex.airmoreplus.ui.files;

import android.os.Message;

import com.pelnemex.airmoreplus.transfer.bus.event.TransferEvent;
import com.pelnemex.airmoreplus.ui.media.list.AlbumListFragment;
import com.pelnemex.airmoreplus.ui.model.ItemGroup;
import com.pelnemex.mvpframe.presenter.FragmentPresenter;
import com.media.data.model.FolderInfo;
import com.media.data.model.ImageInfo;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class FolderPresenter extends FragmentPresenter<AlbumListFragment> {
    @Override
    protected Class<AlbumListFragment> getDelegateClass() {
        return AlbumListFragment.class;
    }

    @Override
    protected void handleMessage(Message msg) {
        super.handleMessage(msg);

        if (!isViewAttached()) {
            return;
        }

        // While the detail page is open, it handles the messages
        if (delegate.detailShown) {
            // Forwarding passes only msg.what; the local switch never sees a code while the detail
            // page is open.
            delegate.detailFragment.getHandler().sendEmptyMessage(msg.what);
            return;
        }

        switch (msg.what) {
            case 3:
                delegate.onItemOpen();
                break;
            case 7:
                delegate.deleteSelected();
                break;
            case 37:
            case 40:
                delegate.moveSelected();
                break;
            case 33:
            case 36:
                delegate.copySelected();
                break;
            case 5:
                delegate.handleBack();
                break;
            default:
                break;
        }
    }

    @Override
    protected void onInit() {
        super.onInit();
        delegate.setFragmentManager(getChildFragmentManager());
        EventBus.getDefault().register(this);
        delegate.hideLoading();
    }

    @Override
    public void onDestroy() {
        // Pending tasks are cancelled while the view is attached, and the bus is left before the
        // base teardown runs.
        if (isViewAttached()) {
            delegate.cancelPendingTasks();
        }
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    @Subscribe
    public void onTransferEvent(final TransferEvent event) {
        if (event.state != 15 || !isViewAttached() || !delegate.hasContentView()) {
            return;
        }

        // Only fileType 22 with transferType 2 or 3 is handled here.
        if (event.fileType == 22 && (
                event.transferType == 2
                        || event.transferType == 3)) {

            getHandler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    // With no adapter or no groups yet, the whole list is reloaded instead of
                    // merging the single image.
                    if (delegate.albumAdapter == null || delegate.albumAdapter.getCount() == 0) {
                        delegate.reload();
                        return;
                    }

                    if (event.extra instanceof ImageInfo) {
                        ImageInfo fileModel = (ImageInfo) event.extra;
                        if (fileModel.parent != null && fileModel.parent instanceof FolderInfo) {
                            FolderInfo folderInfo = (FolderInfo) fileModel.parent;
                            // The folder's data goes into a new ItemGroup through copyFrom, and
                            // addFileToCategory then matches it by name.
                            ItemGroup fileCategoryModel = new ItemGroup();
                            fileCategoryModel.copyFrom(folderInfo);
                            addFileToCategory(fileCategoryModel, fileModel);
                        }
                    }
                }
            }, 50);
        }
    }


    /**
     * True when any adapter group has the same name; name equality, not identity, decides.
     */
    private boolean hasCategory(ItemGroup FileCategoryModel){
        boolean hasCategory = false;
        for(ItemGroup model: delegate.albumAdapter.getData()){
            if(model.name.equals(FileCategoryModel.name)) {
                hasCategory = true;
                break;
            }
        }
        return hasCategory;
    }

    public void addFileToCategory(ItemGroup FileCategoryModel, ImageInfo FileModel){
        if (!isViewAttached()) {
            return;
        }

        if(hasCategory(FileCategoryModel)){
            ItemGroup old = null;
            for(ItemGroup model: delegate.albumAdapter.getData()){
                if(model.name.equals(FileCategoryModel.name)) {
                    old = model;
                    break;
                }
            }

            // A matched group whose items list is null is left unchanged and the adapter is not
            // notified.
            if(old != null && old.items != null){
                // The new image goes first, at index 0, and count is copied from the incoming
                // group.
                old.items.add(0, FileModel);
                old.count = FileCategoryModel.count;

                ItemGroup cateModel = delegate.detailFragment.getGroup();
                // The open detail page receives the image directly only when it shows a group of
                // the same name.
                if(delegate.detailShown && cateModel.name.equals(old.name)) {
                    delegate.detailFragment.addImage(FileModel);
                }

                delegate.albumAdapter.notifyDataSetChanged();
            }
        }
        else{
            // A new group holds just this image, which also becomes its cover, so its count is 1.
            List<ImageInfo> data = new ArrayList<>();
            data.add(FileModel);

            FileCategoryModel.items = data;
            FileCategoryModel.coverPath = FileModel.path;
            FileCategoryModel.count = data.size();

            delegate.albumAdapter.addItem(FileCategoryModel);
            delegate.albumAdapter.notifyDataSetChanged();
        }

        // The selection count is refreshed on both paths, including when the matched group had no
        // items list.
        delegate.updateSelectionCount();
    }

    @Override
    public boolean onBackPressed() {
        // Back goes to the detail page first, then clears select mode; otherwise false passes Back
        // on.
        if (isViewAttached() && delegate.hasContentView()) {
            if (delegate.detailShown && delegate.detailFragment.onBackPressed()) {
                return true;
            } else if (delegate.albumAdapter.isSelectMode()) {
                delegate.handleBack();
                return true;
            }
        }
        return false;
    }

    public static FolderPresenter newInstance(){
        return new FolderPresenter();
    }
}
