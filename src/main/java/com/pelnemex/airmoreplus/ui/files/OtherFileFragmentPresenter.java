/*
 * Presents a file list through a FileListFragment2 delegate. Handler messages become delete,
 * selection, open, copy and move calls on the delegate. EventBus events keep the adapter current:
 * a finished transfer of file type 10, 11 or 0 is inserted and re-sorted, and a deletion result
 * with code 20 is removed, both 50 ms later on the presenter's handler. The bus is registered in
 * onInit and released in onDestroy.
 */
package com.pelnemex.airmoreplus.ui.files;

import android.os.Message;
import android.util.Log;

import com.pelnemex.airmoreplus.event.ResultMessage;
import com.pelnemex.airmoreplus.sort.FileDateComparator;
import com.pelnemex.airmoreplus.sort.FileNameComparator;
import com.pelnemex.airmoreplus.sort.FileSizeComparator;
import com.pelnemex.airmoreplus.transfer.bus.event.TransferEvent;
import com.pelnemex.airmoreplus.ui.media.list.FileListFragment2;
import com.pelnemex.mvpframe.presenter.FragmentPresenter;

import java.util.Collections;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class OtherFileFragmentPresenter extends FragmentPresenter<FileListFragment2> {

    private final String tag = "OtherFileFragment";

    @Override
    protected Class<FileListFragment2> getDelegateClass() {
        return FileListFragment2.class;
    }

    /**
     * Once the view is detached, every message is dropped. Codes 33 and 36 both copy and 37 and 40
     * both move; unknown codes do nothing.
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


    /**
     * Filters on state 15 first, then on file type 10, 11 or 0 and transfer type 2 or 3. Only
     * after that does it check the view. Because of this order, the log line reports attachment
     * for every state-15 event, including ones later ignored.
     */
    @Subscribe
    public void onTransferEvent(final TransferEvent event) {
        if (event.state != 15) {
            return;
        }
        Log.d(tag, "isViewAttached():" + isViewAttached());
        if ((10 == event.fileType ||
                11 == event.fileType ||
                event.fileType == 0)) {
            if (event.transferType == 2 ||
                    event.transferType == 3) {
                if (!isViewAttached() || !viewDelegate.hasContentView()) {
                    return;
                }
                getHandler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // With no adapter or no rows, reloadData rebuilds the list, and the
                        // event's item is not added separately.
                        if (viewDelegate.adapter == null || viewDelegate.adapter.getCount() == 0) {
                            viewDelegate.reloadData();
                            return;
                        }
                        viewDelegate.adapter.addItem(event.extra);
                        // Re-sorts by the sort menu's type: 0 by date, 1 by name, 2 by size. Other
                        // values keep the order addItem left.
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
                        viewDelegate.updateTitle();
                    }
                }, 50);

            }
        }

    }


    /**
     * 接收到删除事件
     */
    @Subscribe
    public void onModelDeletedEvent(final ResultMessage msg) {
        // Only result code 20 is handled. Its payload is always removed as one item using equals;
        // there is no batch form here.
        if (msg.code != 20 || !isViewAttached()
                || viewDelegate.adapter == null) {
            return;
        }
        getHandler().postDelayed(new Runnable() {
            @Override
            public void run() {
                viewDelegate.adapter.getItems().remove(msg.payload);
                viewDelegate.adapter.notifyDataSetChanged();

                // An emptied list is refreshed through refreshListAsync.
                if (viewDelegate.adapter.getCount() == 0) {
                    viewDelegate.refreshListAsync();
                }
            }
        }, 50);

    }

    /**
     * Releases the bus subscription made in onInit.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);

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
}
