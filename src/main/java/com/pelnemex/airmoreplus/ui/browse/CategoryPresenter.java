/*
 * Presenter for the file-category list: it routes handler messages either to the category fragment
 * or, while the photo grid is open, to the grid's own handler. It also listens on the default
 * EventBus for finished transfers and delete results. A finished transfer with file type 5 to 9 is
 * mapped to a category, and the file is prepended to the adapter item with the same lowercase
 * name. A result with code 99 removes the payload from the item that holds it. Both event paths
 * run 50 ms later on the presenter handler and end by refreshing the adapter and the fragment's
 * file count; onInit registers on the bus and onDestroy unregisters.
 */
package com.pelnemex.airmoreplus.ui.browse;

import android.os.Message;
import android.util.Log;

import com.pelnemex.airmoreplus.event.ResultMessage;
import com.pelnemex.airmoreplus.helper.FileTypeMapper;
import com.pelnemex.airmoreplus.transfer.bus.event.TransferEvent;
import com.pelnemex.airmoreplus.ui.album.DevCategoryListFragment;
import com.pelnemex.airmoreplus.ui.model.FileTypeInfo;
import com.pelnemex.mvpframe.presenter.FragmentPresenter;
import com.pelnemex.samba.SmbFileInfo;
import com.c.d.contacts.FileDao.FileType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

/**
 * 全部文件界面
 */

public class CategoryPresenter extends FragmentPresenter<DevCategoryListFragment> {

    @Override
    protected Class<DevCategoryListFragment> getDelegateClass() {
        return DevCategoryListFragment.class;
    }

    /**
     * Message 49 refreshes the list even while the photo grid is shown; every other code goes to
     * the grid when it is visible, so codes 3, 5, 7, 35 and 39 act on this screen only when the
     * grid is hidden, and unknown codes are dropped.
     */
    @Override
    protected void handleMessage(Message msg) {
        super.handleMessage(msg);

        // Messages can still arrive after the view is gone, and every branch below dereferences
        // viewDelegate.
        if (!isViewAttached()) {
            return;
        }

        if (49 == msg.what) {
            viewDelegate.refreshList();
            return;
        }

        if (viewDelegate.photoGridShown) {
            // sendEmptyMessage passes on only the what code; arg fields and obj of the original
            // message are not forwarded.
            viewDelegate.photoGrid.getHandler().sendEmptyMessage(msg.what);
            return;
        }
        switch (msg.what) {
            case 3:
                viewDelegate.onItemShare();
                break;
            case 5:
                viewDelegate.exitSelectionMode();
                break;

            case 7:
                viewDelegate.resumeContent();
                break;
            case 35:
                viewDelegate.copySelected();
                break;
            case 39:
                viewDelegate.moveSelected();
                break;

        }
    }

    /**
     * The fragment gets its child fragment manager and reloads its state before the presenter
     * subscribes, so events are only delivered once the view is set up.
     */
    @Override
    protected void onInit() {
        super.onInit();
        viewDelegate.setFragmentManager(getChildFragmentManager());
        viewDelegate.reloadState();

        EventBus.getDefault().register(this);
    }

    /**
     * Pending view tasks are cancelled only while the view is attached; unregistering pairs with
     * the register in onInit, otherwise the default bus keeps this presenter as a subscriber and
     * keeps delivering events to it.
     */
    @Override
    public void onDestroy() {
        if (isViewAttached()) {
            viewDelegate.cancelPendingTasks();
        }

        super.onDestroy();

        EventBus.getDefault().unregister(this);
    }

    /**
     * Accepts only state 15, file type in the inclusive range 5 to 9, and transfer type 0 or 1,
     * and only while a content view exists; for example fileType 4 or 10 is ignored. The work is
     * posted with a 50 ms delay onto the presenter handler.
     */
    @Subscribe
    public void onTransferEvent(final TransferEvent event) {
        if (event.state != 15 ||
                !isViewAttached() ||
                !viewDelegate.hasContentView()) {
            return;
        }
        if (event.fileType < 5 ||
                event.fileType > 9 ||
                (event.transferType != 0 &&
                        event.transferType != 1)) {
            return;
        }

        getHandler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // Events whose extra is not an SmbFileInfo are dropped here, after the delay
                // rather than before it.
                if (event.extra instanceof SmbFileInfo) {
                    SmbFileInfo file = (SmbFileInfo) event.extra;
                    Log.d("TEST@@@@@", "FileModel:" + file.toString());
                    // The new category object only carries the name used for lookup;
                    // addFileToCategory changes the matching adapter item, not this object.
                    FileType type = FileTypeMapper.getCategoryForType(event.fileType);
                    FileTypeInfo category = createCategory(type);
                    addFileToCategory(category, file);
                }

            }
        }, 50);
    }

    /**
     * For code 99, removes event.payload from the first item whose list contains it (equals-based
     * contains and remove), then recounts that item from its list size. The break stops after one
     * item, and the file count is refreshed even when nothing matched.
     */
    @Subscribe
    public void onModelDeletedEvent(final ResultMessage event) {
        if (99 == event.code) {
            getHandler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    // Checked inside the runnable because the view can detach during the 50 ms
                    // delay.
                    if (!isViewAttached() || viewDelegate.adapter == null) {
                        return;
                    }

                    List<FileTypeInfo> items = viewDelegate.adapter.getItems();
                    for (FileTypeInfo item : items) {
                        if (item.files == null || !item.files.contains(event.payload)) {
                            continue;
                        }

                        item.files.remove(event.payload);
                        item.count = item.files.size();
                        viewDelegate.adapter.notifyDataSetChanged();

                        // 如果查看的是这个分组
                        if (viewDelegate.photoGridShown && viewDelegate.photoGrid.getCurrentGroup().name.equals(item.name)) {
                            viewDelegate.photoGrid.refreshSelection();
                        }

                        break;
                    }

                    viewDelegate.updateFileCount();
                }
            }, 50);
        }
    }

    /**
     * 根据文件类型创建一个 FileTypeInfo
     */
    private FileTypeInfo createCategory(FileType category) {
        // name is the enum constant's name lowercased with the default locale, for example Doc
        // becomes "doc"; findCategory matches adapter items by this name only.
        FileTypeInfo group = new FileTypeInfo();
        group.name = category.name().toLowerCase(Locale.getDefault());
        group.type = category;
        group.count = 0;

        // Doc and Xls get fixed labels; any other constant shows its own name uppercased.
        if (category == FileType.Doc) {
            group.displayName = "WORD";
        } else if (category == FileType.Xls) {
            group.displayName = "EXCEL";
        } else {
            group.displayName = category.name().toUpperCase(Locale.getDefault());
        }

        return group;
    }

    /**
     * Linear search by name over the adapter's items, returning the first match or null; it needs
     * viewDelegate.adapter to be non-null.
     */
    private FileTypeInfo findCategory(FileTypeInfo category) {
        List<FileTypeInfo> items = viewDelegate.adapter.getItems();
        for (FileTypeInfo item : items) {
            if (item.name.equals(category.name)) {
                return item;
            }
        }
        return null;
    }

    /**
     * Puts the file at index 0 of the matching item and keeps count equal to the list size. A
     * category that is not in the adapter is not added, but the file count is still refreshed.
     */
    public void addFileToCategory(FileTypeInfo category, SmbFileInfo file) {
        if (!isViewAttached()) {
            return;
        }
        Log.d("TEST@@@@@", "devCategoryModel:" + category.toString() + "sambaFile:" + file.toString());
        FileTypeInfo find = findCategory(category);
        if (find != null) {
            if (find.files == null) {
                // Arrays.asList alone is fixed-size; wrapping it in an ArrayList lets the later
                // add(0, …) here and remove in onModelDeletedEvent succeed.
                find.files = new ArrayList<>(Arrays.asList(file));
                find.count = 1;
            } else {
                List<SmbFileInfo> fileList = find.files;
                fileList.add(0, file);
                find.count = fileList.size();
            }

            // The open grid is refreshed only when it shows this same category, compared by name.
            if (viewDelegate.photoGridShown &&
                    viewDelegate.photoGrid.getCurrentGroup().name.equals(find.name)) {
                viewDelegate.photoGrid.refreshSelection();
            }
            viewDelegate.adapter.notifyDataSetChanged();
        }
        viewDelegate.updateFileCount();
    }

    /**
     * The open photo grid gets the first chance to consume back, then an active selection mode is
     * exited; false lets the caller handle back normally.
     */
    @Override
    public boolean onBackPressed() {
        if (isViewAttached() && viewDelegate.hasContentView()) {
            if (viewDelegate.photoGridShown) {
                boolean handled = viewDelegate.photoGrid.onBackPressed();

                if (handled) {
                    return true;
                }
            }

            if (viewDelegate.adapter.isSelectionMode()) {
                viewDelegate.exitSelectionMode();
                return true;
            }
        }

        return false;
    }
}
