/*
 * Presents a photo grid through a PhotoGridFragment delegate. Handler messages become delegate
 * actions, and EventBus events are applied to the grid 50 ms later on the presenter's handler. An
 * EventMessage with code 5 and an ImageInfo payload removes that image. A finished transfer of
 * file type 2 inserts a copy of the transferred ImageInfo and re-sorts by date. The bus is
 * registered in onInit and released in onDestroy.
 */
package com.pelnemex.airmoreplus.ui.files;

import android.os.Message;
import android.util.Log;

import com.pelnemex.airmoreplus.event.EventMessage;
import com.pelnemex.airmoreplus.sort.FileDateComparator;
import com.pelnemex.airmoreplus.transfer.bus.event.TransferEvent;
import com.pelnemex.airmoreplus.ui.media.list.PhotoGridFragment;
import com.pelnemex.mvpframe.presenter.FragmentPresenter;

import java.util.Collections;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import com.media.data.model.ImageInfo;

public class PhotoAllFragmentPresenter extends FragmentPresenter<PhotoGridFragment> {
    private String tag = "PhotoAllFragment";

    @Override
    protected Class<PhotoGridFragment> getDelegateClass() {
        return PhotoGridFragment.class;
    }

    /**
     * Once the view is detached, every message is dropped. Codes 33 and 36 both copy and 37 and 40
     * both move.
     */
    @Override
    protected void handleMessage(Message msg) {
        super.handleMessage(msg);
        if (!isViewAttached()) {
            return;
        }
        switch (msg.what) {
            case 7:
                viewDelegate.deleteSelected();
                break;
            case 5:
                viewDelegate.exitSelectionIfActive();
                break;
            case 3:
                viewDelegate.onItemOpen();
                break;
            case 33:
            case 36:
                viewDelegate.copySelected();
                break;
            case 37:
            case 40:
                viewDelegate.moveSelected();
                break;
            default:
                break;
        }
    }

    @Override
    protected void onInit() {
        super.onInit();

        viewDelegate.hideLoading();
        EventBus.getDefault().register(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    /**
     * Every EventMessage schedules a task. The filter for code 5 with an ImageInfo payload runs
     * inside that task, 50 ms after delivery.
     */
    @Subscribe
    public void onEventMainThread(final EventMessage msg) {
        Log.d(tag,"onEventMainThread ImageGalleryEvent");

        getHandler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (msg.code == 5
                        && msg.payload != null
                        && msg.payload instanceof ImageInfo) {
                    ImageInfo imageInfo = (ImageInfo) msg.payload;
                    viewDelegate.removeItem(imageInfo);
                }
            }
        }, 50);
    }


    /**
     * Accepts state 15 only, with the view attached and showing content, for file type 2 and
     * transfer type 2 or 3.
     */
    @Subscribe
    public void onTransferEvent(final TransferEvent event) {
        if (event.state != 15) {
            return;
        }
        if (!isViewAttached() || !viewDelegate.hasContentView()) {
            return;
        }
        if (event.fileType == 2 &&
                (event.transferType == 2 ||
                        event.transferType == 3)) {
            getHandler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    // With a missing or empty adapter, reloadData runs and nothing is inserted.
                    if (viewDelegate.adapter == null || viewDelegate.adapter.getCount() == 0) {
                        viewDelegate.reloadData();
                        return;
                    }
                    // Only ImageInfo extras are inserted; any other extra is ignored.
                    if (event.extra instanceof ImageInfo) {
                        ImageInfo imageInfo = (ImageInfo) event.extra;
                        ImageInfo imageInfo1 = copyItem(imageInfo);
                        // The item goes in at index 0, but the date sort that follows decides its
                        // final place.
                        viewDelegate.adapter.addItem(0, imageInfo1);
                        Collections.sort(viewDelegate.adapter.getItems(), new FileDateComparator());
                        viewDelegate.adapter.notifyDataSetChanged();
                        viewDelegate.updateTitle();


                    }
                }
            }, 50);


        }


    }

    /**
     * Builds a new ImageInfo holding eleven fields of the source, so the grid keeps its own object
     * rather than the event's. Any field not listed keeps the value new ImageInfo() gives it.
     */
    private ImageInfo copyItem(ImageInfo imageInfo) {
        ImageInfo copy = new ImageInfo();
        copy.orientation = imageInfo.orientation;
        copy.name = imageInfo.name;
        copy.title = imageInfo.title;
        copy.mimeType = imageInfo.mimeType;
        copy.size = imageInfo.size;
        copy.width = imageInfo.width;
        copy.path = imageInfo.path;
        copy.id = imageInfo.id;
        copy.addedDate = imageInfo.addedDate;
        copy.modifiedTime = imageInfo.modifiedTime;
        copy.height = imageInfo.height;
        return copy;
    }

    /**
     * Returns true only when it leaves select mode; otherwise Back goes to the host.
     */
    @Override
    public boolean onBackPressed() {
        if (isViewAttached() && viewDelegate.hasContentView() && viewDelegate.adapter.isSelectMode()) {
            viewDelegate.exitSelectionIfActive();
            return true;
        }
        return false;
    }

    public static PhotoAllFragmentPresenter newInstance() {
        return new PhotoAllFragmentPresenter();
    }
}
