/*
 * Drives a StorageFragment that browses a device's files, with the device type held here and
 * pushed to the view. Numbered action-bar messages are turned into view operations, deleted
 * entries announced over EventBus are removed from the list, and back presses walk up the path
 * bar. onInit registers with EventBus and applies the type before the first root load; onDestroy
 * unregisters and releases the shared ConnectionManager, so the two stay paired. The view is
 * touched only while it is attached.
 */
package com.pelnemex.airmoreplus.ui.browse;

import android.os.Message;
import android.text.TextUtils;

import com.pelnemex.airmoreplus.event.ResultMessage;
import com.pelnemex.airmoreplus.ui.adapter3.ConnectionManager;
import com.pelnemex.airmoreplus.ui.album.StorageFragment;
import com.pelnemex.mvpframe.presenter.FragmentPresenter;
import com.pelnemex.samba.SmbDevice;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class DevFilePresenter extends FragmentPresenter<StorageFragment> {

    /**
     * Starts as DEV; whatever value is current when onInit runs is the one the view first
     * receives.
     */
    private SmbDevice.SmbType type = SmbDevice.SmbType.DEV;

    public void setType(SmbDevice.SmbType type) {
        this.type = type;
        // With no attached view only the field is stored, and onInit applies it later.
        if (isViewAttached()) {
            view.setDeviceType(type);
        }
    }

    @Override
    protected Class<StorageFragment> getDelegateClass() {
        return StorageFragment.class;
    }

    @Override
    protected void handleMessage(Message msg) {
        super.handleMessage(msg);
        // Messages that arrive after detachment are dropped, and codes not listed below fall
        // through with no effect.
        if (isViewAttached()) {
            // action bar commands
            switch (msg.what) {
                case 3:
                    view.onItemShare();
                    break;
                case 5:
                    view.reloadIfReady();
                    break;
                case 7:
                    view.deleteSelected();
                    break;
                case 35:
                    view.copySelected();
                    break;
                case 39:
                    view.moveSelected();
                    break;
            }
        }
    }

    @Override
    protected void onInit() {
        super.onInit();

        // Paired with the unregister in onDestroy; EventBus throws if the same instance is
        // registered twice.
        EventBus.getDefault().register(this);

        view.setDeviceType(type);
        view.reloadRoot();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        ConnectionManager.getInstance().release();
        EventBus.getDefault().unregister(this);
    }

    @Subscribe
    public void onModelDeletedEvent(final ResultMessage result) {
        // Only result code 99 belongs to this list; DevMusicPresenter, for example, reacts to 98
        // instead.
        if (99 != result.code)
            return;

        if (!isViewAttached() || view.fileAdapter == null) return;
        // Removal runs 50 ms later on the presenter's handler; if the list is left with 0 items,
        // refreshCurrent is called instead of showing an empty adapter.
        getHandler().postDelayed(new Runnable() {
            @Override
            public void run() {
                view.fileAdapter.getItems().remove(result.payload);
                view.fileAdapter.notifyDataSetChanged();
                if (view.fileAdapter.getCount() == 0) {
                    view.refreshCurrent();
                }
            }
        }, 50);
    }

    @Override
    public boolean onBackPressed() {
        // Back is consumed only when the view is ready: edit mode is left through reloadIfReady;
        // otherwise the path bar's parent is loaded, and an empty or null parent returns false so
        // the host handles back.
        if (isViewAttached() && view.isReady) {
            if (view.fileAdapter.isEditMode()) {
                view.reloadIfReady();
                return true;
            } else {
                //load parent path data
                String parentPath = view.pathBar.getParentPath();
                if (!TextUtils.isEmpty(parentPath)) {
                    view.refreshLayout.reset();
                    view.loadPath(parentPath);
                    return true;
                }
            }
        }

        return false;
    }
}
