/*
 * Presents a list of document categories, each a DocumentAlbum holding a files list and a count,
 * and can hand control to a detail fragment that shows one category. Code 49 goes to
 * onDetailClosed; while detailShown is true, every other code is forwarded to the detail
 * fragment's handler. Transfer events add a received DocumentItem to its category, creating the
 * category if its name is new, and deletion events remove an item from the first category that
 * holds it. In both paths the count follows files.size(), the open detail list is refreshed when
 * it shows that category, and the selection count is updated.
 */
package com.pelnemex.airmoreplus.ui.files;

import android.os.Message;
import android.util.Log;

import com.pelnemex.airmoreplus.event.ResultMessage;
import com.pelnemex.airmoreplus.transfer.bus.event.TransferEvent;
import com.pelnemex.airmoreplus.ui.media.list.CategoryListFragment;
import com.pelnemex.mvpframe.presenter.FragmentPresenter;
import com.c.d.contacts.FileDao.FileType;
import com.media.data.model.DocumentAlbum;
import com.media.data.model.DocumentItem;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class DocumentPresenter extends FragmentPresenter<CategoryListFragment> {
    @Override
    protected Class<CategoryListFragment> getDelegateClass() {
        return CategoryListFragment.class;
    }

    @Override
    protected void handleMessage(Message msg) {
        super.handleMessage(msg);

        if (!isViewAttached()) {
            return;
        }

        if (49 == msg.what) {
            delegate.onDetailClosed();
        } else {
            // While the detail page is open, it handles the messages
            if (delegate.detailShown) {
                // Forwarding with sendEmptyMessage passes only the what code, and the local switch
                // is skipped for it.
                delegate.detailFragment.getHandler().sendEmptyMessage(msg.what);
                return;
            }

            switch (msg.what) {
                case 3:
                    delegate.onItemShare();
                    break;
                case 5:
                    delegate.handleBack();
                    break;
                case 7:
                    delegate.deleteSelected();
                    break;
                case 33:
                case 36:
                    delegate.copySelected();
                    break;
                case 37:
                case 40:
                    delegate.moveSelected();
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    protected void onInit() {
        super.onInit();
        delegate.setFragmentManager(getChildFragmentManager());
        delegate.hideLoading();
        EventBus.getDefault().register(this);
    }

    @Override
    public void onDestroy() {
        if (isViewAttached()) {
            // Pending tasks are cancelled only while the view is attached, and before the base
            // teardown and bus unregistration run.
            delegate.cancelPendingTasks();
        }
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    @Subscribe
    public void onTransferEvent(final TransferEvent event) {
        if (event.state != 15 || !isViewAttached() || !delegate.hasContentView()) {
            return;
        }

        // fileType 5 to 9 inclusive with transferType 2 or 3 qualifies; fileType 7 with
        // transferType 3 is handled, fileType 4 is not.
        if (event.fileType >= 5 && event.fileType <= 9 && (
                event.transferType == 2
                        || event.transferType == 3)) {

            getHandler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    // Only a DocumentItem whose parent is a DocumentAlbum can be placed; any other
                    // extra is skipped without a trace.
                    if (event.extra instanceof DocumentItem) {
                        DocumentItem fileModel = (DocumentItem) event.extra;
                        Log.d("TEST@@@@@", "FileModel:" + fileModel.toString());
                        if (fileModel.parent != null && fileModel.parent instanceof DocumentAlbum) {
                            DocumentAlbum fileCategoryModel = (DocumentAlbum) fileModel.parent;
                            addFile(fileCategoryModel, fileModel);
                        }
                    }
                }
            }, 50);
        }
    }

    @Subscribe
    public void onModelDeletedEvent(final ResultMessage resultMessage) {
        // Only code 20 is checked here; the attach and adapter checks run later inside the
        // runnable, so a view detached during the 50 ms delay is also caught.
        if (20 != resultMessage.code) {
            return;
        }

        getHandler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!isViewAttached() || delegate.categoryAdapter == null) {
                    return;
                }

                for (DocumentAlbum model : (List<DocumentAlbum>) delegate.categoryAdapter.getData()) {
                    // Categories without files, or without this payload, are skipped; the loop
                    // stops at the first category that held it, so only that one is changed.
                    if (model.files == null || !model.files.contains(resultMessage.payload)) {
                        continue;
                    }

                    model.files.remove(resultMessage.payload);
                    model.count = model.files.size();
                    delegate.categoryAdapter.notifyDataSetChanged();

                    if (delegate.detailShown
                            && delegate.detailFragment.getCategory().name.equals(model.name)) {
                        delegate.detailFragment.refreshList();
                    }
                    break;
                }

                // The selection count is refreshed even when no category contained the payload.
                delegate.updateSelectionCount();
            }
        }, 50);
    }

    /**
     * Returns the adapter category whose name equals the given one, matching by name and not by
     * object, or null when none matches.
     */
    private DocumentAlbum findCategory(DocumentAlbum FileCategoryModel){
        DocumentAlbum FileCategoryModel1 = null;
        for(DocumentAlbum model: (List<DocumentAlbum>) delegate.categoryAdapter.getData()){
            if(model.name.equals(FileCategoryModel.name)) {
                FileCategoryModel1 = model;
                break;
            }
        }
        return FileCategoryModel1;
    }

    public void addFile(DocumentAlbum fileCategoryModel, DocumentItem fileModel){
        if (!isViewAttached()) {
            return;
        }

        Log.d("TEST@@@@@", "fileCategoryModel:" + fileCategoryModel.toString() + "fileModel:" + fileModel.toString());

        DocumentAlbum categoryModel = findCategory(fileCategoryModel);

        if(categoryModel == null){
            // A new category starts with just this file and count 1, and the incoming
            // DocumentAlbum object itself is what the adapter receives.
            fileCategoryModel.files = new ArrayList<>(Arrays.asList(fileModel));
            fileCategoryModel.count = 1;

            // Doc and Xls categories get the display names WORD and EXCEL; other types keep their
            // displayName.
            if(fileCategoryModel.type == FileType.Doc){
                fileCategoryModel.displayName = "WORD";
            }
            else if(fileCategoryModel.type == FileType.Xls){
                fileCategoryModel.displayName = "EXCEL";
            }

            delegate.categoryAdapter.addItem(fileCategoryModel);
            delegate.categoryAdapter.notifyDataSetChanged();
        }
        else{
            // An existing category without a files list gets a new one; otherwise the file goes
            // first, so a category of 3 files becomes 4 with the new file at index 0.
            if(categoryModel.files == null){
                categoryModel.files = new ArrayList<>(Arrays.asList(fileModel));
                categoryModel.count = 1;
            }
            else{
                List<DocumentItem> data = categoryModel.files;
                data.add(0, fileModel);
                categoryModel.count = data.size();
            }

            // The detail list is refreshed only when the open page shows the category that just
            // changed.
            if(delegate.detailShown) {
                if (delegate.detailFragment.getCategory().name.equals(categoryModel.name)) {
                    delegate.detailFragment.refreshList();
                }
            }

            delegate.categoryAdapter.notifyDataSetChanged();
        }
        delegate.updateSelectionCount();
    }

    @Override
    public boolean onBackPressed() {
        if (isViewAttached() && delegate.hasContentView()) {
            // Back goes to the detail page first; if it does not consume it, select mode in the
            // category list is left; else false passes Back on.
            if (delegate.detailShown && delegate.detailFragment.onBackPressed()) {
                return true;
            } else if (delegate.categoryAdapter.isSelectMode()) {
                delegate.handleBack();
                return true;
            }
        }
        return false;
    }
}
