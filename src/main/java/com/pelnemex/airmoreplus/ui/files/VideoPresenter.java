/*
 * Presenter for a video list. Handler message codes trigger opening, cancelling a selection,
 * delete, remove or transfer on the view, and two kinds of EventBus events change the list. A
 * transfer event with state 15, file type 4 and transfer type 2 or 3 adds the transferred item and
 * re-sorts by the current sort menu choice. A code 4 result event removes the deleted item. Both
 * list changes run 50 ms after the event on the presenter's handler, and an empty list leads to a
 * view reset or refresh.
 */
package com.pelnemex.airmoreplus.ui.files;

import android.os.Message;

import com.pelnemex.airmoreplus.event.ResultMessage;
import com.pelnemex.airmoreplus.sort.FileDateComparator;
import com.pelnemex.airmoreplus.sort.FileNameComparator;
import com.pelnemex.airmoreplus.sort.FileSizeComparator;
import com.pelnemex.airmoreplus.transfer.bus.event.TransferEvent;
import com.pelnemex.airmoreplus.ui.media.list.VideoListFragment;
import com.pelnemex.mvpframe.presenter.FragmentPresenter;

import java.util.Collections;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class VideoPresenter extends FragmentPresenter<VideoListFragment> {
    private final String tag = "VideoFragment";

    @Override
    protected Class<VideoListFragment> getDelegateClass() {
        return VideoListFragment.class;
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
                    viewDelegate.cancelSelectionIfActive();
                    break;
                case 7:
                    viewDelegate.deleteSelected();
                    break;
                case 37:
                case 40:
                    viewDelegate.removeSelected();
                    break;
                case 33:
                case 36:
                    viewDelegate.transferSelected();
                    break;
            }
        }
    }

    @Override
    protected void bindEventListener() {
        super.bindEventListener();
        viewDelegate.hideLoading();
        // The load starts before registering, so events come in only after loading has been started.
        EventBus.getDefault().register(this);
    }

    @Subscribe
    public void onTransferEvent(final TransferEvent event) {
        if (event.state == 15) {
            // All of these checks must pass before anything is posted; failing any one drops the
            // event with no effect.
            if (isViewAttached() && viewDelegate.hasContentView()) {
                if (event.fileType == 4) {
                    if (event.transferType == 2 || event.transferType == 3) {
                        getHandler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                // Checked when the runnable runs, not when the event arrived: a
                                // missing or empty adapter makes the view reset instead of
                                // receiving the single new item.
                                if (viewDelegate.adapter == null || viewDelegate.adapter.getCount() == 0) {
                                    viewDelegate.resetViews();
                                } else {
                                    viewDelegate.adapter.addItem(event.extra);
                                    // Re-sorts after adding, by date for sort type 0, name for 1
                                    // and size for 2; any other value leaves the list as addItem
                                    // left it.
                                    switch (viewDelegate.sortMenu.getSortType()) {
                                        case 0:
                                            Collections.sort(viewDelegate.adapter.getItems(), new FileDateComparator());
                                            break;
                                        case 1:
                                            Collections.sort(viewDelegate.adapter.getItems(), new FileNameComparator());
                                            break;
                                        case 2:
                                            Collections.sort(viewDelegate.adapter.getItems(), new FileSizeComparator());
                                            break;
                                    }
                                    viewDelegate.adapter.notifyDataSetChanged();
                                    viewDelegate.updateCount();
                                }
                            }
                        }, 50);
                    }
                }
            }
        }
    }

    @Subscribe
    public void onModelDeletedEvent(final ResultMessage event) {
        if (4 == event.code) {
            if (isViewAttached() && viewDelegate.adapter != null) {
                getHandler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // Removes the first element equal to the payload; if that empties the
                        // list, the view refreshes.
                        viewDelegate.adapter.getItems().remove(event.payload);
                        viewDelegate.adapter.notifyDataSetChanged();
                        if (viewDelegate.adapter.getCount() == 0) {
                            viewDelegate.refresh();
                        }
                    }
                }, 50);
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    @Override
    public boolean onBackPressed() {
        // Only edit mode consumes the back press here; otherwise false lets the caller handle it.
        if (isViewAttached() && viewDelegate.hasContentView()) {
            if (viewDelegate.adapter.isEditMode()) {
                viewDelegate.cancelSelectionIfActive();
                return true;
            }
        }
        return false;
    }
}
