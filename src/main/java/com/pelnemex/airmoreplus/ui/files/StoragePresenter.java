/*
 * Presenter for a storage file browser. Handler message codes open an item, leave edit mode,
 * delete, move or copy on the view. Code 20 result events from the default EventBus remove the
 * matching entry from the file adapter. The back key first leaves edit mode, then walks up to the
 * parent path, and only otherwise lets the press through.
 */
package com.pelnemex.airmoreplus.ui.files;

import android.os.Message;
import android.text.TextUtils;

import com.pelnemex.airmoreplus.event.ResultMessage;
import com.pelnemex.airmoreplus.ui.media.list.StorageFragment;
import com.pelnemex.mvpframe.presenter.FragmentPresenter;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class StoragePresenter extends FragmentPresenter<StorageFragment> {
    private final String tag = "StorageFragment";

    @Override
    protected Class<StorageFragment> getDelegateClass() {
        return StorageFragment.class;
    }

    @Override
    protected void handleMessage(Message message) {
        super.handleMessage(message);
        if (isViewAttached()) {

            switch (message.what) {
                case 3:
                    viewDelegate.onItemOpen();
                    break;
                case 5:
                    viewDelegate.exitEditModeIfActive();
                    break;
                case 7:
                    viewDelegate.deleteSelected();
                    break;
                case 37:
                case 40:
                    viewDelegate.moveSelected();
                    break;
                case 33:
                case 36:
                    viewDelegate.copySelected();
                    break;
            }
        }
    }

    @Override
    protected void bindEventListener() {
        super.bindEventListener();
        EventBus.getDefault().register(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    @Subscribe
    public void onModelDeletedEvent(final ResultMessage event) {
        // The removal is posted 50 ms later on the handler; when it leaves the list empty, the
        // view reloads the current path.
        if (20 == event.code) {
            if (isViewAttached() && viewDelegate.fileAdapter != null) {
                getHandler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // Removes the first element equal to the payload, so a payload that is not
                        // in the list leaves it unchanged; fileAdapter is read again here, after
                        // the attach check.
                        viewDelegate.fileAdapter.getItems().remove(event.payload);
                        viewDelegate.fileAdapter.notifyDataSetChanged();
                        if (viewDelegate.fileAdapter.getCount() == 0) {
                            viewDelegate.refreshCurrentPath();
                        }
                    }
                }, 50);
            }
        }
    }

    @Override
    public boolean onBackPressed() {
        // Returns false, passing the press on, when the view is detached, not ready, or at a path
        // with no parent.
        if (isViewAttached() && viewDelegate.ready) {
            if (viewDelegate.fileAdapter.isEditMode()) {
                viewDelegate.exitEditModeIfActive();
                return true;
            }
            String path = viewDelegate.pathBar.getParentPath();
            // An empty or null parent path means there is nowhere higher to go; the pull layout is
            // reset before navigating.
            if (!TextUtils.isEmpty(path)) {
                viewDelegate.pullLayout.reset();
                viewDelegate.navigateTo(path);
                return true;
            }
        }
        return false;
    }
}
