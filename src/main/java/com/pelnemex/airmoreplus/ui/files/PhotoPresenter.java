/*
 * Drives a photo grid for one album group. loadAlbum hands the group to the view, and handler
 * message codes trigger select-all, leaving edit mode, delete, move or copy on the view. EventBus
 * events with code 5 that carry an ImageInfo remove that image from the grid. Registration with
 * the default EventBus happens in bindEventListener and unregistration in onDestroy through the
 * stored field, so bindEventListener must run before onDestroy. The back bar and the back key
 * either leave edit mode or send a null change to the observer set through setCallback.
 */
package com.pelnemex.airmoreplus.ui.files;

import android.os.Message;
import android.util.Log;
import android.view.View;

import com.pelnemex.airmoreplus.event.EventMessage;
import com.pelnemex.airmoreplus.sort.FileDateComparator;
import com.pelnemex.airmoreplus.ui.media.list.PhotoGridFragment2;
import com.pelnemex.airmoreplus.ui.model.ItemGroup;
import com.pelnemex.mvpframe.view.DataObserver;
import com.pelnemex.mvpframe.presenter.FragmentPresenter;
import com.media.data.model.ImageInfo;

import java.util.Collections;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class PhotoPresenter extends FragmentPresenter<PhotoGridFragment2> {
    private String tag = "PhotoFragment";
    private DataObserver listener;
    private ItemGroup host;
    private EventBus eventBus;
    public DataObserver<ImageInfo> imageCallback = new DataObserver<ImageInfo>() {
        @Override
        public void onChanged(ImageInfo data) {

        }
    };

    public void setCallback(DataObserver listener) {
        this.listener = listener;
    }

    public void loadAlbum(ItemGroup host) {
        this.host = host;
        viewDelegate.setData(host);
    }

    /**
     * Inserts at the front, then re-sorts the whole list with FileDateComparator, so the inserted
     * item ends wherever its date places it; the adapter is then told to redraw.
     */
    public void addImage(ImageInfo info) {
        viewDelegate.adapter.addItem(0, info);
        Collections.sort(viewDelegate.adapter.getItems(), new FileDateComparator());
        viewDelegate.adapter.notifyDataSetChanged();
    }

    public ItemGroup getGroup() {
        return this.host;
    }

    @Override
    protected Class<PhotoGridFragment2> getDelegateClass() {
        return PhotoGridFragment2.class;
    }

    @Override
    protected void bindEventListener() {
        super.bindEventListener();
        viewDelegate.setCallback(imageCallback);
        viewDelegate.backBar.backView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (viewDelegate.adapter.isEditMode()) {
                    viewDelegate.exitEditMode();
                }
                // Runs whether or not edit mode was active, so every back-bar tap ends with the
                // observer told of a null change.
                clearSelection();
            }
        });
        eventBus = EventBus.getDefault();
        eventBus.register(this);
    }

    @Override
    protected void handleMessage(Message message) {
        super.handleMessage(message);
        if (isViewAttached()) {
            // Codes 37 and 40 share the move action and 33 and 36 share copy; any other code is
            // ignored.
            switch (message.what) {
                case 3:
                    viewDelegate.selectAll();
                    break;
                case 5:
                    viewDelegate.exitEditMode();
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
    public void onResume() {
        super.onResume();
        // The null checks let a resume that comes before the view or its adapter exists pass
        // without a redraw.
        if (viewDelegate != null && viewDelegate.adapter != null) {
            viewDelegate.adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onDestroy() {
        eventBus.unregister(this);
        super.onDestroy();
    }

    @Subscribe
    public void onEventMainThread(final EventMessage event) {
        Log.d(tag, "onEventMainThread ImageGalleryEvent");
        // The removal runs 50 ms later on this presenter's handler rather than inside the bus
        // callback; only code 5 events whose payload is an ImageInfo remove anything.
        getHandler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (event.code == 5 && event.payload != null && event.payload instanceof ImageInfo) {
                    ImageInfo info = (ImageInfo) event.payload;
                    viewDelegate.removeItem(info);
                }
            }
        }, 50);
    }

    /**
     * Sends a null change to the observer; nothing happens if setCallback was never called.
     */
    private void clearSelection() {
        if (listener != null) {
            listener.onChanged(null);
        }
    }

    @Override
    public boolean onBackPressed() {
        if (isViewAttached()) {
            if (viewDelegate.viewLoaded) {
                if (viewDelegate.adapter.isEditMode()) {
                    viewDelegate.exitEditMode();
                } else {
                    clearSelection();
                }
            }
        }
        // Always returns true, so the back press is consumed even when the view is detached or not
        // loaded yet.
        return true;
    }

    public static PhotoPresenter newInstance() {
        return new PhotoPresenter();
    }
}
