/*
 * Shows one FileGroup album in a DevPhotoGridFragment. Action-bar codes are routed to view
 * actions, photos announced by EventMessage code 5 are removed, and selection clears are reported
 * to an outside DataObserver. setAlbum and addItem reach the view and its adapter directly, so
 * they need an attached, set-up view. onInit wires the view's select button and registers on
 * EventBus, and onDestroy unregisters before the base teardown. Back presses are always consumed.
 */
package com.pelnemex.airmoreplus.ui.browse;

import android.os.Message;
import android.util.Log;
import android.view.View;

import com.pelnemex.airmoreplus.event.EventMessage;
import com.pelnemex.airmoreplus.sort.FileSortIdComparator;
import com.pelnemex.airmoreplus.ui.model.FileGroup;
import com.pelnemex.airmoreplus.ui.album.DevPhotoGridFragment;
import com.pelnemex.mvpframe.view.DataObserver;
import com.pelnemex.mvpframe.presenter.FragmentPresenter;
import com.pelnemex.samba.SmbFileInfo;

import java.util.Collections;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

/**
 * 功能：照片相关业务
 */
public class DevPhotoPresenter extends FragmentPresenter<DevPhotoGridFragment> {

    private String tag = "DevPhotoFragment";
    /**
     * Kept so that onDestroy unregisters from the same bus instance used for registration.
     */
    private EventBus eventBus;
    private FileGroup album;
    /**
     * Receives onChanged(null) whenever the selection is cleared; nothing is called if it is
     * unset.
     */
    private DataObserver callback;

    public void setCallback(DataObserver callback) {
        this.callback = callback;
    }

    public void setAlbum(FileGroup album) {
        this.album = album;
        view.setData(album);
    }

    public void addItem(SmbFileInfo info) {
        view.adapter.insert(0, info);
        // Inserting at 0 then sorting by FileSortIdComparator lets the comparator fix the final
        // order.
        Collections.sort(view.adapter.getItems(), new FileSortIdComparator());
        view.adapter.notifyDataSetChanged();
    }

    public FileGroup getAlbum() {
        return album;
    }

    @Override
    protected Class<DevPhotoGridFragment> getDelegateClass() {
        return DevPhotoGridFragment.class;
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
                    view.refreshIfLoaded();
                    break;
                case 3:
                    view.onLoadStart();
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
        view.setCallback(listener);

        // The select button first leaves edit mode through refreshIfLoaded if it is active, and
        // then always reports a cleared selection.
        view.backBar.selectButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (view.adapter.isEditMode()) {
                    view.refreshIfLoaded();
                }
                clearSelection();
            }
        });

        eventBus = EventBus.getDefault();
        eventBus.register(this);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Redraws the grid on resume only when both the view and its adapter exist.
        if (view != null && view.adapter != null)
            view.adapter.notifyDataSetChanged();
    }

    @Override
    public void onDestroy() {
        // Unregisters before the base teardown runs.
        eventBus.unregister(this);
        super.onDestroy();
    }

    @Subscribe
    public void onEventMainThread(final EventMessage event) {
        Log.d(tag, "onEventMainThread ImageGalleryEvent");
        // Removal is delayed 50 ms; only code 5 with an SmbFileInfo payload acts.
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

    public DataObserver<SmbFileInfo> listener = new DataObserver<SmbFileInfo>() {
        @Override
        public void onChanged(SmbFileInfo data) {
        }
    };

    private void clearSelection() {
        if (callback != null) {
            callback.onChanged(null);
        }
    }

    @Override
    public boolean onBackPressed() {
        // Returns true in every case, so the host never handles back while this presenter is
        // current, even before the view has loaded.
        if (isViewAttached() && view.loaded) {
            if (view.adapter.isEditMode()) {
                view.refreshIfLoaded();
            } else {
                clearSelection();
            }
        }

        return true;
    }

    public static DevPhotoPresenter newInstance() {
        return new DevPhotoPresenter();
    }
}
