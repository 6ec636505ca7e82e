/*
 * Drives a media file list from two sources: toolbar messages that arrive through handleMessage
 * and are routed by their what code to one FileListFragment action, and EventBus events that patch
 * the list in place. The bus subscription lives from onInit to onDestroy, so both subscriber
 * methods can only fire in between. Each subscriber checks its event on the posting thread, then
 * posts the list change to the presenter handler with a 50 ms delay and touches the adapter only
 * inside that runnable. onBackPressed consumes Back only while the adapter is in select mode.
 */
package com.pelnemex.airmoreplus.ui.browse;

import android.os.Message;

import com.pelnemex.airmoreplus.event.ResultMessage;
import com.pelnemex.airmoreplus.sort.FileDateComparator;
import com.pelnemex.airmoreplus.sort.FileNameComparator;
import com.pelnemex.airmoreplus.sort.FileSizeComparator;
import com.pelnemex.airmoreplus.transfer.bus.event.TransferEvent;
import com.pelnemex.airmoreplus.ui.adapter3.ConnectionManager;
import com.pelnemex.airmoreplus.ui.album.FileListFragment;
import com.pelnemex.mvpframe.presenter.FragmentPresenter;

import java.util.Collections;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

/**
 * Presenter for the media list; turns toolbar messages and bus events into calls on the
 * FileListFragment delegate.
 */
public class MediaPresenter extends FragmentPresenter<FileListFragment> {
    @Override
    protected Class<FileListFragment> getDelegateClass() {
        return FileListFragment.class;
    }

    @Override
    protected void handleMessage(Message msg) {
        super.handleMessage(msg);

        // The base class handles the message first; codes are dispatched only while a view is
        // attached, because every branch calls into delegate.
        if (!isViewAttached()) {
            return;
        }

        // A code without a case, for example 1, falls to default and is ignored.
        switch (msg.what) {
            case 3:
                this.delegate.onItemOpen();
                break;
            case 5:
                this.delegate.exitSelectModeIfNeeded();
                break;
            case 7:
                this.delegate.deleteSelectedFiles();
                break;
            case 35:
                this.delegate.copySelectedFiles();
                break;
            case 39:
                this.delegate.moveSelectedFiles();
                break;
            default:
                break;
        }

    }

    @Override
    protected void onInit() {
        super.onInit();
        delegate.hideLoading();
        // Registering after the load start means transfer events that arrive during the first load
        // go unheard; onTransferEvent also drops them until hasContentView is true.
        EventBus.getDefault().register(this);
    }

    @Subscribe
    public void onTransferEvent(final TransferEvent event) {
        // Only state 15 events pass, and only once the fragment has its content view; earlier
        // events are dropped, not queued.
        if (event.state != 15 || !isViewAttached() || !delegate.hasContentView()) {
            return;
        }

        // Only fileType 4 with transferType 0 or 1 changes this list; fileType 4 with transferType
        // 2, for example, is ignored.
        if (event.fileType == 4 && (
                event.transferType == 0
                        || event.transferType == 1)) {

            // The event is final so the delayed runnable can still read it when it runs 50 ms
            // later on the handler.
            getHandler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    // With no adapter or an empty one the new item is not inserted at all; only
                    // the empty view is refreshed.
                    if (delegate.adapter == null || delegate.adapter.getCount() == 0) {
                        delegate.updateEmptyView();
                        return;
                    }

                    delegate.adapter.addItem(event.extra);

                    // The list is re-sorted by the sort bar's current type so the added item lands
                    // in order; a type other than 0, 1 or 2 leaves it wherever addItem put it.
                    switch (delegate.sortBar.getSortType()) {
                        case 0:
                            Collections.sort(delegate.adapter.getData(), new FileDateComparator());
                            break;
                        case 1:
                            Collections.sort(delegate.adapter.getData(), new FileNameComparator());
                            break;
                        case 2:
                            Collections.sort(delegate.adapter.getData(), new FileSizeComparator());
                            break;
                    }

                    // Notifying after the sort lets the view redraw once with the final order, and
                    // the count text is then updated to include the new item.
                    delegate.adapter.notifyDataSetChanged();
                    delegate.updateCountInfo();
                }
            }, 50);
        }
    }

    @Subscribe
    public void onModelDeletedEvent(final ResultMessage resultMessage) {
        // Only code 99 is handled, and only when an adapter exists at the time the event arrives.
        if (99 != resultMessage.code
                || !isViewAttached()
                || delegate.adapter == null) {
            return;
        }

        getHandler().postDelayed(new Runnable() {
            @Override
            public void run() {
                delegate.adapter.getData().remove(resultMessage.payload);
                delegate.adapter.notifyDataSetChanged();

                // When the removal empties the list, the empty view is shown instead.
                if (delegate.adapter.getCount() == 0) {
                    delegate.updateEmptyView();
                }
            }
        }, 50);

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Unregistering stops the bus from calling this presenter after teardown; the
        // ConnectionManager singleton is released at the same point.
        EventBus.getDefault().unregister(this);
        ConnectionManager.getInstance().release();
    }

    @Override
    public boolean onBackPressed() {
        // Back first leaves select mode and reports it handled; otherwise false lets the caller
        // handle Back.
        if (isViewAttached() && delegate.hasContentView() && delegate.adapter.isSelectMode()) {
            delegate.exitSelectModeIfNeeded();
            return true;
        }
        return false;
    }
}
