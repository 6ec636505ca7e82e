/*
 * Presents the files of one DocumentAlbum on a FileListFragment and tells an outside DataObserver
 * when the user leaves the list. loadCategory must run before refreshList or getCategory, since
 * both read the stored category. The title bar back button clears select mode if active and then
 * always fires the callback with null, while system Back does only one of the two. Delete, share,
 * export and copy codes from handleMessage go to the matching delegate call, with delete chosen by
 * device type.
 */
package com.pelnemex.airmoreplus.ui.files;

import android.os.Message;
import android.view.View;

import com.pelnemex.airmoreplus.device.DeviceType;
import com.pelnemex.airmoreplus.ui.media.list.FileListFragment;
import com.pelnemex.mvpframe.view.DataObserver;
import com.pelnemex.mvpframe.presenter.FragmentPresenter;
import com.media.data.model.DocumentAlbum;
import com.media.data.model.DocumentItem;

public class FileListPresenter extends FragmentPresenter<FileListFragment> {
    /**
     * Set through setCallback and may stay null, which notifyCallback allows for.
     */
    private DataObserver callback;
    private DocumentAlbum category;

    public void setCallback(DataObserver callback) {
        this.callback = callback;
    }

    /**
     * Handed to the delegate in onInit; its onChanged does nothing with the item.
     */
    public DataObserver<DocumentItem> fileCallback = new DataObserver<DocumentItem>() {
        @Override
        public void onChanged(DocumentItem item) {
        }
    };


    public void loadCategory(DeviceType deviceType, DocumentAlbum category) {
        // The same object is kept so refreshList later rebuilds from its files list, including
        // changes made to it by callers after loading.
        this.category = category;
        delegate.setData(deviceType, category);
    }

    public DocumentAlbum getCategory() {
        return category;
    }

    public void refreshList() {
        // Clearing and re-adding makes the adapter match category.files exactly; when that leaves
        // no rows, onLoadFailed is called.
        delegate.adapter.clearData();
        delegate.adapter.addData(category.files);
        delegate.adapter.notifyDataSetChanged();

        delegate.updateTitle();

        if (delegate.adapter.getCount() == 0) {
            delegate.onLoadFailed();
        }
    }

    @Override
    protected Class<FileListFragment> getDelegateClass() {
        return FileListFragment.class;
    }

    @Override
    protected void onInit() {
        super.onInit();
        delegate.setCallback(fileCallback);
        delegate.titleBar.backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // In one click the back button clears select mode and then still fires the
                // callback.
                if (delegate.adapter.isSelectMode()) {
                    delegate.refreshIfReady();
                }

                notifyCallback();
            }
        });
    }

    @Override
    protected void handleMessage(Message msg) {
        super.handleMessage(msg);

        if (!isViewAttached()) {
            return;
        }

        switch (msg.what) {
            case 3:
                delegate.onLoadStart();
                break;
            case 5:
                delegate.refreshIfReady();
                break;
            case 7:
                // Delete depends on the device type: PHONE and SMB_DEV each use their own delete,
                // and any other type does nothing.
                if (DeviceType.PHONE.equals(delegate.deviceType)) {
                    delegate.deleteSelected();
                } else if (DeviceType.SMB_DEV.equals(delegate.deviceType)) {
                    delegate.deleteSelectedFromDevice();
                }
                break;
            case 33:
            case 36:
                delegate.shareSelected();
                break;
            case 35:
                delegate.exportSelected();
                break;
            case 39:
                delegate.exportSelectedFromDevice();
                break;
            case 37:
                delegate.copySelected();
                break;
            case 40:
                delegate.copySelected();
                break;
            default:
                break;
        }
    }

    /**
     * The observer receives null, not an item, as the signal that the list is being left.
     */
    private void notifyCallback() {
        if (callback != null) {
            callback.onChanged(null);
        }
    }

    @Override
    public boolean onBackPressed() {
        // Back is always reported as handled, even when the view is not ready and nothing happens.
        if (isViewAttached() && delegate.initialized) {
            if (delegate.adapter.isSelectMode()) {
                delegate.refreshIfReady();
            } else {
                notifyCallback();
            }
        }
        return true;
    }

    public static FileListPresenter newInstance(){
        FileListPresenter presenter = new FileListPresenter();
        return presenter;
    }

    /* The same calls under the names the device category list uses. */

    public DocumentAlbum getCurrentGroup() {
        return getCategory();
    }

    public void refreshSelection() {
        refreshList();
    }
}
