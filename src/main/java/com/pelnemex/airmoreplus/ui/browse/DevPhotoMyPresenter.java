/*
 * Presents a device's photos in an AllPhotoGridFragment. Action-bar codes are mapped to view
 * actions, newly transferred files are inserted in sorted order, and files announced by
 * EventMessage code 5 are removed. onInit hides loading and registers on EventBus; onDestroy
 * unregisters and releases ConnectionManager.
 */
package com.pelnemex.airmoreplus.ui.browse;

import android.os.Message;

import com.pelnemex.airmoreplus.event.EventMessage;
import com.pelnemex.airmoreplus.sort.FileSortIdComparator;
import com.pelnemex.airmoreplus.transfer.bus.event.TransferEvent;
import com.pelnemex.airmoreplus.ui.adapter3.ConnectionManager;
import com.pelnemex.airmoreplus.ui.album.AllPhotoGridFragment;
import com.pelnemex.mvpframe.presenter.FragmentPresenter;
import com.pelnemex.samba.SmbFileInfo;

import java.util.Collections;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class DevPhotoMyPresenter extends FragmentPresenter<AllPhotoGridFragment> {

    private String tag = "DevPhotoMyFragment";

    @Override
    protected Class<AllPhotoGridFragment> getDelegateClass() {
        return AllPhotoGridFragment.class;
    }

    @Override
    protected void handleMessage(Message msg) {
        super.handleMessage(msg);
        if (isViewAttached()) {
            // action bar commands
            switch (msg.what) {
                case 7:
                    view.deleteSelected();
                    break;
                case 5:
                    view.refreshIfVisible();
                    break;
                case 3:
                    view.onItemOpen();
                    break;
                case 35:
                    view.confirmDeleteSelected();
                    break;
                case 39:
                    view.deleteSelectedNoConfirm();
                    break;
            }
        }
    }

    @Override
    protected void onInit() {
        super.onInit();
        view.hideLoading();
        EventBus.getDefault().register(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
        ConnectionManager.getInstance().release();
    }

    @Subscribe
    public void onTransferEvent(final TransferEvent event) {
        if (event.state == 15 && isViewAttached() && view.hasContentView()) {
            // Only fileType 2 with transferType 0 or 1 goes on; other events return early.
            if (event.fileType != 2) return;

            if (event.transferType != 0 && event.transferType != 1)
                return;

            getHandler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    // A missing or empty adapter triggers a full reload instead of inserting a
                    // single file.
                    if (view.adapter == null || view.adapter.getCount() == 0) {
                        view.reloadAll();
                        return;
                    }

                    // An extra that is not an SmbFileInfo is ignored.
                    if (event.extra instanceof SmbFileInfo) {
                        //add to first position
                        SmbFileInfo file = (SmbFileInfo) event.extra;
                        view.adapter.insert(0, file);
                        // The sort runs after the insert at index 0, so the comparator, not the
                        // insert, decides where the file ends up.
                        Collections.sort(view.adapter.getItems(), new FileSortIdComparator());
                        view.adapter.notifyDataSetChanged();

                        view.updateTitle();
                    }
                }
            }, 50);
        }
    }

    @Subscribe
    public void onEventMainThread(final EventMessage event) {
        // Every EventMessage is posted 50 ms later; only code 5 with an SmbFileInfo payload
        // removes anything.
        getHandler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (event.code == 5) {
                    if (event.payload != null && event.payload instanceof SmbFileInfo) {
                        SmbFileInfo file = (SmbFileInfo) event.payload;
                        view.removeItem(file);
                    }
                }
            }
        }, 50);
    }

    @Override
    public boolean onBackPressed() {
        if (isViewAttached() && view.hasContentView()) {
            // Back is consumed only while in edit mode, which refreshIfVisible leaves.
            if (view.adapter.isEditMode()) {
                view.refreshIfVisible();
                return true;
            }
        }

        return false;
    }

    public static DevPhotoMyPresenter newInstance() {
        return new DevPhotoMyPresenter();
    }
}
