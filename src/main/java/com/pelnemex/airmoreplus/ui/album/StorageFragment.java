/*
 * Browses an SMB share, either the paired device's share or a LAN device, as a list of folders and
 * files. loadPath runs one listing at a time: onPreExecute on the UI thread decides whether the
 * target is the root or a subfolder, doInBackground connects and lists, and applyFiles fills
 * FileListAdapter, sorts it, restores the saved scroll and picks which of the disconnect, empty or
 * list views to show. Scroll positions are kept per folder depth, not per path, in a list of 20
 * slots that is refilled whenever a root-level load starts. Selection mode is switched on and off
 * through the FileActionListener callbacks, which keep the adapter, the path bar, the bottom
 * SelectBar and the host PanelListener in step. Copy, move and delete hand the selection to
 * CopyLogic or ItemDeleteLogic and then leave selection mode.
 */
package com.pelnemex.airmoreplus.ui.album;

import jcifs.smb.SmbFile;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.airmore.plus.R;
import com.pelnemex.airmoreplus.action.CopyLogic;
import com.pelnemex.airmoreplus.action.ItemDeleteLogic;
import com.pelnemex.airmoreplus.data.AllDataManager;
import com.pelnemex.airmoreplus.fileutil.FileOpener;
import com.pelnemex.airmoreplus.sort.DirFirstDateComparator;
import com.pelnemex.airmoreplus.sort.DirFirstNameComparator;
import com.pelnemex.airmoreplus.sort.DirFirstSizeComparator;
import com.pelnemex.airmoreplus.ui.activity.ConnSmbActivity;
import com.pelnemex.airmoreplus.ui.activity.HistoryPlayMusicActivity;
import com.pelnemex.airmoreplus.ui.activity.OnlyWatchGalleryActivity;
import com.pelnemex.airmoreplus.ui.activity.file.SearchActivity;
import com.pelnemex.airmoreplus.ui.adapter2.FileListAdapter;
import com.pelnemex.airmoreplus.ui.filelist.PathBar;
import com.pelnemex.airmoreplus.ui.filelist.SelectBar;
import com.pelnemex.airmoreplus.ui.filelist.SortBar;
import com.pelnemex.airmoreplus.ui.media.list.FileItemHolder2;
import com.pelnemex.airmoreplus.ui.listener.FileActionListener;
import com.pelnemex.airmoreplus.ui.listener.PanelListener;
import com.pelnemex.airmoreplus.ui.listener.SortCallback;
import com.pelnemex.airmoreplus.ui.listener.SortSelectListener;
import com.pelnemex.airmoreplus.ui.popup.SortPopup;
import com.pelnemex.airmoreplus.ui.dialog2.ToastUtil;
import com.pelnemex.airmoreplus.ui.widget.refresh.PullLayout;
import com.pelnemex.audioplayer.model.MusicInfo;
import com.pelnemex.common.log.Logger;
import com.pelnemex.common.SambaHelper;
import com.pelnemex.common.ServerConfig;
import com.pelnemex.common.SmbUrlUtil;
import com.pelnemex.mvpframe.view.DataObserver;
import com.pelnemex.mvpframe.view.ViewDelegate;
import com.pelnemex.airmoreplus.helper.FileTypeMapper;
import com.pelnemex.smb.manager.ConnectManager;
import com.pelnemex.smb.manager.SmbDevManager;
import com.pelnemex.samba.SmbDevice;
import com.pelnemex.samba.SmbDevice.SmbType;
import com.pelnemex.samba.SmbFileInfo;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.PauseOnScrollListener;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * 根节点下的存储目录和文件列表
 */
public class StorageFragment extends ViewDelegate implements SortSelectListener,FileActionListener{


    public PullLayout refreshLayout;
    public FileListAdapter fileAdapter;
    public SortBar sortHelper;
    public PathBar pathBar;
    private SelectBar bottomBar;
    private FrameLayout hintLayout;
    private RelativeLayout loadingLayout;
    private RelativeLayout emptyLayout;
    private RelativeLayout disconnectLayout;
    private TextView disconnectHint;
    private ListView listView;
    private Activity activity;
    private PanelListener selectionHost;
    /**
     * Root of the share being browsed, set by updateCurrentDevice. Both connection checks and
     * listings of the root path go through it.
     */
    private SmbFile currentDir;
    /**
     * Name filter for root-level listings, set only for DEV devices in reloadRoot.
     */
    private List<String> categoryNames;
    private SortPopup optionsPopup;

    private String logTag="DevStorageDlg";

    public boolean isReady=false;

    /**
     * Root path of the current share, as returned by SmbFile.getPath, or the separator when there
     * is no share. loadPath compares target paths with it to decide root or subfolder.
     */
    private String currentPath = File.separator;

    private SmbType deviceType = SmbType.DEV;

    /**
     * True while the list shows the share root. It is set in onPreExecute before each load starts.
     */
    private boolean isRootLevel=false;

    /**
     * updateDisconnectHint writes to disconnectHint, which initViews sets, so this must not be
     * called before initViews.
     */
    public void setDeviceType(SmbType deviceType) {
        this.deviceType = deviceType;
        updateDisconnectHint();
    }

    public boolean isLanBrowsing(){
        return  isRootLevel&&SmbType.LAN.equals(deviceType);
    }

    /**
     * This does not reload anything: once the views exist, it only leaves selection mode if the
     * adapter is in it.
     */
    public  void reloadIfReady(){
        if (isReady){
            if (fileAdapter.isSelectionMode()){
                onItemCheck();
            }
        }
    }

    @Override
    public void initViews() {
        super.initViews();

        activity=getHostActivity();
        // The host activity must implement PanelListener, or this cast throws ClassCastException.
        selectionHost = (PanelListener) getHostActivity();
        bottomBar = new SelectBar(getRootView());
        bottomBar.setListener(this);
        pathBar = new PathBar(getRootView());

        hintLayout=(FrameLayout)findView(R.id.fl_hint_layout);
        loadingLayout=(RelativeLayout)findView(R.id.rl_loading_layout);
        emptyLayout=(RelativeLayout)findView(R.id.rl_empty_layout);
        disconnectLayout=(RelativeLayout)findView(R.id.rl_disconnect_layout);
        disconnectHint=(TextView)findView(R.id.tv_disconnect_hint);
        hintLayout.setVisibility(View.VISIBLE);
        View rlError = findView(R.id.rl_error_layout);
        rlError.setVisibility(View.GONE);

        emptyLayout.findViewById(R.id.ll_empty_hint).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                refreshCurrent();
            }
        });
        disconnectLayout.findViewById(R.id.ll_disconnect_hint).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                refreshCurrent();
            }
        });
        // For a paired device this opens the connection guide. Otherwise it closes the host
        // activity with a slide-out, returning the user to the screen before it.
        disconnectLayout.findViewById(R.id.btn_how_to).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!isDestroyed()){
                    if (SmbType.DEV.equals(deviceType)){
                        ConnSmbActivity.start(activity);
                    }else {
                        activity.finish();
                        activity.overridePendingTransition(R.anim.translate_left_in, R.anim.translate_right_out);
                    }
                }
            }
        });


        refreshLayout = (PullLayout) findView(R.id.pull_layout);
        refreshLayout.setOnRefreshListener(new PullLayout.PullRefreshListener() {
            @Override
            public void onRefresh() {
                // Storing 0,0 for the current path makes the refreshed list start at the top, and
                // also clears the saved positions of all deeper levels.
                storeScrollPosition(pathBar.getCurrentPath(),0,0);
                refreshCurrent();
            }
        });
        sortHelper = new SortBar(refreshLayout);
        sortHelper.setListener(this);

        fileAdapter = new FileListAdapter<>(getHostActivity());
        fileAdapter.setActionListener(itemListener);
        fileAdapter.setSelectionListener(selectionObserver);
        fileAdapter.clearAll();
        listView = (ListView) findView(R.id.lv_list);
        // Universal Image Loader pauses loading while the list is scrolled or flung, so thumbnails
        // load only once the list settles.
        listView.setOnScrollListener(new PauseOnScrollListener(ImageLoader.getInstance(), true, true));
        listView.setAdapter(fileAdapter);

        initPathBar();

        updateCount();

        // Calls made before this flag is set, such as reloadIfReady, refreshCurrent and the
        // selection callbacks, are ignored.
        isReady = true;
    }

    private void disableScroll(){
        refreshLayout.setScroll(false);
    }

    /**
     * At the share root, pull-down is enabled only for LAN browsing, with pull type 1. At a DEV
     * root it is turned off. Inside subfolders it is always enabled with type 2.
     */
    private void updateScrollMode(){
        if (isRootLevel){
            if (isLanBrowsing()){
                refreshLayout.setPullDownType(1);
                refreshLayout.setScroll(true);
            }else {
                refreshLayout.setScroll(false);
            }
        }else {
            refreshLayout.setPullDownType(2);
            refreshLayout.setScroll(true);
        }
    }

    private void updateDisconnectHint() {
        if (SmbType.DEV.equals(deviceType)){
            disconnectHint.setText(R.string.loading_page_disconnect);
        }else {
            disconnectHint.setText(R.string.loading_page_lan_disconnect);
        }
    }

    /**
     * Sets the root and, for a DEV device, the four category names that limit the root listing,
     * then loads the root.
     */
    public void reloadRoot(){
        updateCurrentDevice();
        if (SmbType.DEV.equals(deviceType)){
            categoryNames= Arrays.asList("Picture", "Music", "Video", "File");
        }
        loadPath(currentPath);
    }

    private FileListAdapter.StorageActionListener itemListener = new FileListAdapter.StorageActionListener() {
        @Override
        public void onItemOpen(int position, FileItemHolder2 holder, Object data) {
            // In selection mode, folders cannot be selected and taps on them do nothing. A file
            // tap toggles its check and refreshes the counts.
            if(fileAdapter.isSelectionMode()) {
                SmbFileInfo fileInfo = ((SmbFileInfo)fileAdapter.getItem(position));
                if(fileInfo.isDirectory){
                    return;
                }
                fileAdapter.toggleSelection(position);
                updateCount();
            } else {
                SmbFileInfo fileInfo = ((SmbFileInfo)fileAdapter.getItem(position));
                if(fileInfo.isDirectory){
                    // The scroll of the current level is saved before entering the folder, so
                    // going back to this depth restores it.
                    saveCurrentScroll();
                    String catName = fileInfo.path;
                    loadPath(catName);
                } else {
                    try {
                        openFile(activity, fileInfo);
                    } catch (Exception e) {
                        Logger.error(e, "打开在线文件失败！");
                    }
                }
            }
        }
        @Override
        public void onItemSend(int position, FileItemHolder2 holder, Object data) {

        }
        @Override
        public void onItemDelete(int position, FileItemHolder2 holder, Object data) {

        }
    };

    /**
     * Any selection change from the adapter updates the counters, but only while selection mode is
     * on.
     */
    private DataObserver<Integer> selectionObserver = new DataObserver<Integer>(){
        @Override
        public void onChanged(Integer position) {
            if (fileAdapter.isSelectionMode()) {
                updateCount();
            }
        }
    };

    public boolean isLoading=false;

    /**
     * Sorts the list that getItems returns. Type 0 is by date, 1 by name and 2 by size, each
     * through a comparator named to put folders first. Any other type leaves the order as listed.
     */
    private void sortItems(){
        if (sortHelper == null || fileAdapter==null || fileAdapter.getCount() == 0){
            return;
        }

        switch (sortHelper.getSortType()){
            case 0:
                Collections.sort(fileAdapter.getItems(),new DirFirstDateComparator());
                break;
            case 1:
                Collections.sort(fileAdapter.getItems(),new DirFirstNameComparator());
                break;
            case 2:
                Collections.sort(fileAdapter.getItems(),new DirFirstSizeComparator());
                break;
        }

    }

    private void openFile(final Activity activity, SmbFileInfo file){
        // The check uses the share root, not the file, so an unreachable device is reported before
        // any per-file work. existsWithTimeout then catches a file that was removed since the
        // listing.
        if (!SambaHelper.tryConnect(currentDir, null)){
            ToastUtil.showNoDeviceToast(activity);
            return;
        }

        String path = file.path;
        int category = FileTypeMapper.getTypeForFileName(path);

        try {
            SmbFile smbFile=new SmbFile(path);
            if (!SambaHelper.existsWithTimeout(smbFile)) {
                ToastUtil.showToast(activity, R.string.file_not_exist);
                return;
            }

            // Audio is not read over SMB by the player: the SMB path is mapped to an HTTP URL on
            // the host and port from ServerConfig, and that URL is played.
            if (category == 3) { // 音频
                String playPath = SmbUrlUtil.toHttpUrl(path, ServerConfig.getInstance().getHost(), ServerConfig.getInstance().getPort());
                MusicInfo musicInfo = new MusicInfo();
                musicInfo.path = playPath;
                musicInfo.playType = 1;
                musicInfo.artist = activity.getString(R.string.unknown_singer);
                musicInfo.title = smbFile.getName();
                musicInfo.nFrom = 6;

                HistoryPlayMusicActivity.start(activity, musicInfo);
            } else if (category == 2) {    // 图片
                // The gallery gets a list with only this image, so position 0 always points at it.
                ArrayList<String> pathList = new ArrayList<>();
                String httpUrl = SmbUrlUtil.toHttpUrl(path, ServerConfig.getInstance().getHost(), ServerConfig.getInstance().getPort());
                pathList.add(httpUrl);

                int pIndex = 0;
                Intent localIntent = new Intent(activity, OnlyWatchGalleryActivity.class);
                localIntent.putExtra("position", pIndex);
                localIntent.putStringArrayListExtra("PathList", pathList);
                localIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                OnlyWatchGalleryActivity.startActivityWithAnim(activity, localIntent);
            } else if (category == 4) {
                SambaHelper.openFile(activity, path);
            } else { // 直接打开
                FileOpener.openFile(this.activity, file);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void initPathBar(){
        pathBar.setListener(new PathBar.PathListener() {
            @Override
            public void onPathSelected(String path) {
                // A tap on a path bar segment resets the pull layout and loads that path.
                refreshLayout.reset();
                loadPath(path);
            }
        });
        pathBar.selectButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The path bar's select button turns selection mode on.
                onItemDelete();
            }
        });
    }

    /**
     * Reloads the path shown in the path bar, after first looking up the device again. Nothing
     * loads before initViews has finished or while the path bar path is empty.
     */
    public void refreshCurrent(){
        updateCurrentDevice();
        if (isReady){
            String path = pathBar.getCurrentPath();
            if(!TextUtils.isEmpty(path)) {
                loadPath(path);
            }
        }

    }

    /**
     * For a DEV device the root always comes from SmbDevManager. Otherwise it changes only if the
     * connected device is a LAN device. If it is not, currentDir, currentPath and the path bar
     * root keep their old values.
     */
    private void updateCurrentDevice(){
        if (SmbType.DEV.equals(deviceType)){
            currentDir = SmbDevManager.getInstance().getShareSmbFile();
            setCurrentPath(currentDir);
        }else {
            SmbDevice smbDevice = ConnectManager.getInstance().getConnectedDevice();
            if (smbDevice!=null&&SmbType.LAN.equals(smbDevice.getSmbType())){
                currentDir = smbDevice.openSmbFile();
                setCurrentPath(currentDir);
                pathBar.setRootPath(smbDevice.getDeviceName());
            }
        }
    }

    private void setCurrentPath(SmbFile smbFile){
        currentPath = smbFile==null? File.separator:smbFile.getPath();
    }

    /**
     * Opens search with FileType 99. The non-folder items are passed through the AllDataManager
     * singleton, not in the Intent.
     */
    @Override
    public void onDismiss() {
        Intent intent = new Intent(activity, SearchActivity.class);
        intent.putExtra("FileType", 99);
        List<SmbFileInfo> searchFiles = fileAdapter.getNonFolderItems();
        AllDataManager.getInstance().setItems(searchFiles);
        activity.startActivity(intent);
    }

    @Override
    public void onSortSelected(int sortType, SortCallback callback) {
        // The popup is built once, with the adapter and callback of the first call. Later calls
        // reuse it and only move its highlighted option to sortType.
        if(optionsPopup == null){
            optionsPopup = new SortPopup(activity, fileAdapter, sortType, callback);
            optionsPopup
                    .anchorView(sortHelper.sortIcon)
                    .offset(-5,-3)
                    .dimEnabled(false)
                    .gravity(Gravity.BOTTOM)
                    .showAnim(null)
                    .dismissAnim(null);
        }

        optionsPopup.show();
        optionsPopup.updateSelection(sortType);
    }

    /**
     * The bottom bar's count text counts every item, folders included. The selected/total figures
     * sent to the bar and host count only non-folders. The select button appears only outside
     * selection mode and when at least one non-folder exists.
     */
    private void updateCount(){
        if (fileAdapter==null){
            return;
        }
        int currSelected = fileAdapter.getSelectedItems().size();
        int fileCount = fileAdapter.countNonFolders();
        if(fileAdapter.isSelectionMode()) {
            bottomBar.updateSelectState(currSelected, fileCount);
            selectionHost.onRangeChanged(currSelected, fileCount);
        }
        String countHint = activity.getString(R.string.file_count, String.valueOf(fileAdapter.getCount()));
        bottomBar.setCount(countHint);
        bottomBar.setSelectVisible(!fileAdapter.isSelectionMode()&&fileCount>0);
    }

    /**
     * A null list means the device could not be reached and shows the disconnect view. An empty
     * list shows the empty view. Any other list shows the list. The path bar's select button is
     * offered only when there are items that are not folders.
     */
    private void updateListVisibility(List<SmbFileInfo> files){
        if (files==null){
            disconnectLayout.setVisibility(View.VISIBLE);
            emptyLayout.setVisibility(View.INVISIBLE);
            loadingLayout.setVisibility(View.INVISIBLE);
            listView.setVisibility(View.INVISIBLE);
        }else{
            boolean isEmpty = files.size()==0;
            if (isEmpty) {
                disconnectLayout.setVisibility(View.INVISIBLE);
                emptyLayout.setVisibility(View.VISIBLE);
                loadingLayout.setVisibility(View.INVISIBLE);
                listView.setVisibility(View.INVISIBLE);
            } else {
                disconnectLayout.setVisibility(View.INVISIBLE);
                emptyLayout.setVisibility(View.INVISIBLE);
                loadingLayout.setVisibility(View.INVISIBLE);
                listView.setVisibility(View.VISIBLE);
            }

            boolean hasFiles = !isEmpty&&fileAdapter.countNonFolders()>0;
            pathBar.setSelectVisible(hasFiles);
        }
    }

    @Override
    public void onItemCheck() {
        if (isReady){
            bottomBar.selectBarLayout.setVisibility(View.INVISIBLE);
            pathBar.layout.setVisibility(View.VISIBLE);
            updateScrollMode();
            fileAdapter.setSelectionMode(false);
            fileAdapter.clearSelection();
            bottomBar.showNormalMode();
            selectionHost.onPanelOpen();
        }
    }

    @Override
    public void onItemDelete() {
        if (isReady){
            bottomBar.selectBarLayout.setVisibility(View.VISIBLE);
            pathBar.layout.setVisibility(View.INVISIBLE);
            disableScroll();
            fileAdapter.setSelectionMode(true);
            updateCount();
            bottomBar.showSelectAllMode();
            selectionHost.onPanelClose();
        }
    }

    @Override
    public void onItemOpen() {
        if (isReady){
            fileAdapter.selectNonFolders();
            updateCount();
            bottomBar.showCancelAllMode();
        }
    }

    @Override
    public void onItemShare() {
        if (isReady){
            fileAdapter.clearSelection();
            updateCount();
            bottomBar.showSelectAllMode();
        }
    }

    /**
     * Unlike copy and move, delete passes the raw selection to ItemDeleteLogic. Once deletion is
     * done, selection mode is closed and the current folder is reloaded at its saved scroll.
     */
    public void deleteSelected(){
        List<SmbFileInfo> selected = fileAdapter.getSelectedItems();
        if (selected.size()>0){
            ItemDeleteLogic deleteLogic=new ItemDeleteLogic(getHostActivity());
            deleteLogic.setCallback(new ItemDeleteLogic.DeleteConfirmCallback() {
                @Override
                public void onDeleted(List<SmbFileInfo> deletedFiles) {
                    onItemShare();
                    onItemCheck();
                    saveCurrentScroll();
                    refreshCurrent();
                }

                @Override
                public void onConfirm(boolean hasFailed) {
                }
            });
            deleteLogic.deleteItems(selected, true);
        }
    }

    /**
     * Copies only the selected files, since getSelectedFiles drops folders. The list is not
     * reloaded afterwards because the copy leaves the share unchanged.
     */
    public void copySelected(){
        List<SmbFileInfo> selected = getSelectedFiles();
        if (selected.size()>0){
            final CopyLogic logic = new CopyLogic(getHostActivity());
            logic.setCallback(new CopyLogic.CopyResultCallback() {
                @Override
                public void onResult(int result) {
                    onItemShare();
                    onItemCheck();
                }
            });
            logic.copyToPhone(selected, 0, false);
        }
    }

    /**
     * Moving calls copyToPhone with the last argument true, where copy passes false. The folder is
     * then reloaded because the moved files have left it.
     */
    public void moveSelected(){
        List<SmbFileInfo> selected = getSelectedFiles();
        if (selected.size()>0){
            final CopyLogic logic = new CopyLogic(getHostActivity());
            logic.setCallback(new CopyLogic.CopyResultCallback() {
                @Override
                public void onResult(int result) {
                    onItemShare();
                    onItemCheck();
                    saveCurrentScroll();
                    refreshCurrent();
                }
            });
            logic.copyToPhone(selected, 0, true);
        }
    }

    private List<SmbFileInfo> getSelectedFiles(){
        List<SmbFileInfo> selected=fileAdapter.getSelectedItems();
        List<SmbFileInfo> onlyFiles=new ArrayList<>();
        for(SmbFileInfo file:selected){
            if (!file.isDirectory)onlyFiles.add(file);
        }
        return onlyFiles;
    }

    /**
     * A call made while another load is still running is dropped, not queued. isLoading is cleared
     * only at the end of applyFiles.
     */
    public void loadPath(final String path) {
        if (isLoading){
            return;
        }
        isLoading=true;

        final String normalizedPath = path.endsWith(File.separator)?path:path+File.separator;

        // The root is captured now, so a device change during the load does not alter the
        // root-or-subfolder decision or the path bar's root.
        final String rootSource = currentPath;


        AsyncTask<String, Integer, List<SmbFileInfo>> asyncTask=new AsyncTask<String, Integer, List<SmbFileInfo>>(){
            @Override
            protected List<SmbFileInfo> doInBackground(String... params) {
                return queryFilesInBackground(params);
            }

            @Override
            protected void onPostExecute( List<SmbFileInfo> files) {
                applyFiles(files);
            }

            @Override
            protected void onPreExecute() {
                boolean isSubPath = !TextUtils.isEmpty(normalizedPath)
                        &&!File.separator.equals(normalizedPath)
                        &&normalizedPath.length()-1>rootSource.length();
                if (isSubPath){
                    isRootLevel = false;
                }else {
                    isRootLevel = true;
                    pathBar.selectButton.setVisibility(View.INVISIBLE);
                    // Reaching the root throws away every saved scroll position and creates the 20
                    // depth slots that storeScrollPosition relies on.
                    resetScrollPositions();
                    refreshLayout.reset();
                }
                disconnectLayout.setVisibility(View.INVISIBLE);
                emptyLayout.setVisibility(View.INVISIBLE);
                loadingLayout.setVisibility(View.VISIBLE);
                listView.setVisibility(View.INVISIBLE);
            }

            protected List<SmbFileInfo> queryFilesInBackground(String... params) {
                // A failed connection returns null, which applyFiles turns into the disconnect
                // view. A failed listing becomes an empty list, which shows the empty view
                // instead.
                boolean deviceConnected = SambaHelper.tryConnect(currentDir, null);
                if (!deviceConnected){
                    return null;
                }

                String path=null;
                if (params!=null&&params.length>=1){
                    path=params[0];
                }
                // isRootLevel was set in onPreExecute, which runs before this, so only root
                // listings are limited by the category names.
                List<String> categoryNames= StorageFragment.this.isRootLevel?StorageFragment.this.categoryNames:null;
                List<SmbFileInfo> files = queryFiles( path,categoryNames);
                return files==null?new ArrayList<SmbFileInfo>():files;
            }

            protected void applyFiles(List<SmbFileInfo> files){
                fileAdapter.clearAll();
                fileAdapter.addItems(files);
                fileAdapter.setShowCount(isLanBrowsing());
                sortItems();
                fileAdapter.notifyDataSetChanged();

                // Positions are looked up by the depth of the target path, so returning to a level
                // restores the scroll saved there.
                ScrollPosition scrollPosition = getScrollPosition(path);
                if(scrollPosition == null) {
                    listView.setSelectionFromTop(0, 0);
                } else {
                    listView.setAdapter(fileAdapter);
                    Log.d(logTag,"refreshList : "+scrollPosition.index+", "+scrollPosition.offset);
                    listView.setSelectionFromTop(scrollPosition.index, scrollPosition.offset);
                }

                fileAdapter.notifyDataSetChanged();
                //update title bar and bottom bar
                boolean isFromLan = SmbType.LAN.equals(deviceType);
                pathBar.setPath(getHostActivity(), normalizedPath, rootSource, null, isFromLan);

                // Every completed load also leaves selection mode, so a selection never carries
                // over to another folder.
                onItemCheck();
                updateListVisibility(files);

                isLoading=false;

                // finishRefresh is called only where pull-down is enabled, which is LAN roots and
                // every subfolder.
                if (isRootLevel){
                    updateScrollMode();
                    if (isLanBrowsing()){
                        refreshLayout.finishRefresh(0);
                    }
                }else {
                    refreshLayout.finishRefresh(0);
                }
            }
        };
        asyncTask.execute(normalizedPath);
    }



    /**
     * An empty path or the separator lists the share root in currentDir. Any other path opens its
     * own SmbFile. A null file returns null.
     */
    private List<SmbFileInfo> queryFiles(String path,List<String> names){
        SmbFile file = null;
        if(!TextUtils.isEmpty(path)&&!File.separator.equals(path)) {
            file = SambaHelper.newSmbFile(path);
        } else {
            file = this.currentDir;
        }
        if(file != null) {
            List<SmbFileInfo> list = SambaHelper.listFiles(file, true,false,names);
            return list;
        }
        return null;
    }



    /**
     * Number of depth slots for saved scroll positions. Paths that split into this many parts or
     * more are not remembered.
     */
    private final int pageSize = 20;

    private void resetScrollPositions() {
        scrollPositions.clear();
        for (int i=0;i<pageSize;i++){
            ScrollPosition scrollPosition = new ScrollPosition(0,0);
            scrollPositions.add(scrollPosition);
        }
    }

    /**
     * The offset is the pixel top of the first visible row, usually zero or negative when it is
     * partly scrolled off, and 0 when the list has no rows.
     */
    private void saveCurrentScroll(){
        int index=listView.getFirstVisiblePosition();
        View topView = listView.getChildAt(0);
        int offset = topView!=null? topView.getTop():0;
        storeScrollPosition(pathBar.getCurrentPath(),index,offset);
    }

    private void storeScrollPosition(String path,int index,int offset){
        if (TextUtils.isEmpty(path)){
            return;
        }
        String normalizedPath = path.endsWith(File.separator)?path:path+File.separator;
        String[] pathArray = normalizedPath.split(File.separator);
        if (pathArray!=null&&pathArray.length<pageSize){
            ScrollPosition scrollPosition = scrollPositions.get(pathArray.length);
            scrollPosition.index=index;
            scrollPosition.offset=offset;
            for (int i=pathArray.length+1;i<pageSize;i++){
                ScrollPosition clearPosition = scrollPositions.get(i);
                clearPosition.index=0;
                clearPosition.offset=0;
            }

        }
    }

    private final List<ScrollPosition> scrollPositions=new ArrayList<>();

    /**
     * Uses the same depth slot as storeScrollPosition. A path too deep for the list, or empty,
     * gets a new zero position.
     */
    public ScrollPosition getScrollPosition(String path) {
        if(!TextUtils.isEmpty(path)) {
            String normalizedPath = path.endsWith(File.separator)?path:path+File.separator;
            String[] pathArray = normalizedPath.split(File.separator);
            if (pathArray!=null&&pathArray.length<scrollPositions.size()){
                return scrollPositions.get(pathArray.length);
            }
        }
        return new ScrollPosition(0,0);
    }

    @Override
    public int getLayoutId() {
        return R.layout.fragment_storage;
    }

    /**
     * index is the adapter position of the first visible row, and offset is that row's top in
     * pixels, as ListView.setSelectionFromTop expects.
     */
    public static class ScrollPosition{
        public int index;
        public int offset;
        public ScrollPosition(int index,int offset){
            this.index=index;
            this.offset=offset;
        }
    }
}
