/*
 * Shows a folder listing in which the user picks a location. showPath loads one directory into the
 * shared adapter and records it as currentPath; tapping a directory row appends its absolute path
 * to pathHistory and calls showPath with it, while tapping a file opens it, and in selection mode
 * taps toggle rows instead. initViews must run before showPath, because it builds the adapter and
 * looks up the title view that showPath writes to.
 */
package com.pelnemex.airmoreplus.ui.binding;

import android.app.Activity;
import android.text.TextUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.airmore.plus.R;
import com.pelnemex.common.util.CacheKeys;
import com.pelnemex.airmoreplus.fileutil.FileOpener;
import com.pelnemex.airmoreplus.fileutil.StorageUtil;
import com.pelnemex.airmoreplus.ui.adapter2.FileListAdapter;
import com.pelnemex.airmoreplus.ui.media.list.FileItemHolder2;
import com.pelnemex.mvpframe.view.DataObserver;
import com.media.data.model.DocumentItem;

import java.io.File;
import java.util.LinkedList;
import java.util.List;
import com.pelnemex.mvpframe.view.ViewDelegate;

public class SelectPathPage extends ViewDelegate {

    public TextView titleText;

    public ImageView addDirIcon;

    public ListView dirList;

    public Button saveButton;

    public FileListAdapter dirAdapter;

    private Activity activity;

    /**
     * Each directory entered by tapping a row is appended here in order; the shown code only adds
     * to it.
     */
    public List<String> pathHistory = new LinkedList<>();

    public String currentPath;

    /**
     * Adapter callbacks; only opening an item does anything, while the send and delete callbacks
     * are left empty.
     */
    private FileListAdapter.StorageActionListener itemClickListener = new FileListAdapter.StorageActionListener() {

        @Override
        public void onItemOpen(int pos, FileItemHolder2 h, Object o) {
            // In selection mode a tap changes which rows are selected instead of navigating or
            // opening anything.
            if (dirAdapter.isSelectionMode()) {
                dirAdapter.toggleSelection(pos);
                updateSelectionCount();
            } else {
                DocumentItem docItem = (DocumentItem) dirAdapter.getItem(pos);
                if (docItem.path == currentPath) {
                    return;
                }
                File file = new File(docItem.path);
                // isDirectory is false for a path that does not exist as well as for a regular
                // file, so both cases go to FileOpener.
                if (file.isDirectory()) {
                    String index = file.getAbsolutePath();
                    pathHistory.add(index);
                    showPath(index);
                } else {
                    FileOpener.openFile(getHostActivity(), docItem.path);
                }
            }

        }

        @Override
        public void onItemSend(int pos, FileItemHolder2 h, Object o) {

        }

        @Override
        public void onItemDelete(int pos, FileItemHolder2 h, Object o) {

        }
    };

    private DataObserver<Integer> adapterChangeListener = new DataObserver<Integer>() {
        @Override
        public void onChanged(Integer o) {
            if (dirAdapter.isSelectionMode()) {
                updateSelectionCount();
            }
        }
    };


    //#region base


    @Override
    public void initViews() {
        super.initViews();
        activity = getHostActivity();

        titleText = (TextView) findView(R.id.tv_back);
        addDirIcon = (ImageView) findView(R.id.iv_add_dir);
        dirList = (ListView) findView(R.id.lv_dir_list);
        saveButton = (Button) findView(R.id.btn_save);

        // The adapter is built after activity is assigned, since it takes the host activity; its
        // items are emptied before it is attached, so the page starts blank until showPath fills
        // it.
        dirAdapter = new FileListAdapter<>(activity);
        dirAdapter.setActionListener(itemClickListener);
        dirAdapter.setSelectionListener(adapterChangeListener);
        dirAdapter.getItems().clear();
        dirList.setAdapter(dirAdapter);

    }

    @Override
    public int getLayoutId() {
        return R.layout.activity_select_path;
    }
    //#endregion

    //#region util

    public void showPath(String path) {
        // currentPath and the title are set first; with an empty or null path the adapter stays
        // cleared and no directory is read.
        currentPath = path;
        titleText.setText(CacheKeys.getFileName(path));

        dirAdapter.clearAll();
        if (!TextUtils.isEmpty(path)) {
            dirAdapter.addItems(StorageUtil.listFileInfos(new File(path), true, true));
            dirAdapter.setStorageMode(false);
            dirAdapter.notifyDataSetChanged();
        }
    }


    private void updateSelectionCount() {
        int selectCount = dirAdapter.getSelectedItems().size();

        int total = dirAdapter.getCount();


    }

    //#endregion
}
