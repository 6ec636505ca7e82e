/*
 * Lists music files from a connected SMB device or, in USB mode, from the file scanner's category
 * 3 list, in a pull-to-refresh list with a selection toolbar, a sort bar and a player control bar.
 * createLoadingState fetches the list and returns a view state, and onLoadFinished or
 * reloadMusicList then refills the adapter from musicList, sorts it and updates the counts. The
 * FileActionListener callbacks switch select mode on and off, show or hide the control bar and
 * report to the host PanelListener. Delete and copy actions work on a copy of the selection and
 * may move playback to a track that is not being removed. Each file becomes a MusicInfo whose id
 * is the hashCode of its SMB path, and that id is how rows and playing tracks are matched.
 */
package com.pelnemex.airmoreplus.ui.album;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;
import android.view.Gravity;
import android.view.View;
import android.webkit.URLUtil;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RelativeLayout;

import butterknife.ButterKnife;

import com.airmore.plus.R;
import com.pelnemex.airmoreplus.action.CopyLogic;
import com.pelnemex.airmoreplus.action.ItemDeleteLogic;
import com.pelnemex.airmoreplus.data.AllDataManager;
import com.pelnemex.airmoreplus.data.AppSettings;
import com.pelnemex.airmoreplus.data.FileScanManager;
import com.pelnemex.airmoreplus.sort.FileDateComparator;
import com.pelnemex.airmoreplus.sort.FileNameComparator;
import com.pelnemex.airmoreplus.sort.FileSizeComparator;
import com.pelnemex.airmoreplus.ui.activity.PlayMusicActivity;
import com.pelnemex.airmoreplus.ui.activity.file.SearchActivity;
import com.pelnemex.airmoreplus.ui.adapter2.ItemAdapter;
import com.pelnemex.airmoreplus.ui.filelist.MusicControlBar;
import com.pelnemex.airmoreplus.ui.filelist.SelectBar;
import com.pelnemex.airmoreplus.ui.filelist.SortBar;
import com.pelnemex.airmoreplus.ui.dialog2.ScrollPositionUtil;
import com.pelnemex.airmoreplus.ui.dialog2.ToastUtil;
import com.pelnemex.airmoreplus.ui.listener.FileActionListener;
import com.pelnemex.airmoreplus.ui.listener.PanelListener;
import com.pelnemex.airmoreplus.ui.listener.ScrollListener;
import com.pelnemex.airmoreplus.ui.listener.SortCallback;
import com.pelnemex.airmoreplus.ui.listener.SortSelectListener;
import com.pelnemex.airmoreplus.ui.popup.SortPopup;
import com.pelnemex.airmoreplus.ui.widget.StateLayout;
import com.pelnemex.airmoreplus.ui.widget.refresh.PullLayout;
import com.pelnemex.audioplayer.model.MusicInfo;
import com.pelnemex.audioplayer.service.PersistDataManager;
import com.pelnemex.common.log.Logger;
import com.pelnemex.common.thread.TaskExecutor;
import com.pelnemex.common.ServerConfig;
import com.pelnemex.common.SmbUrlUtil;
import com.pelnemex.mvpframe.view.DataObserver;
import com.pelnemex.smb.manager.SmbDevManager;
import com.pelnemex.samba.SmbFileInfo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class MusicListFragment
        extends ConnSmbBaseFragment
        implements FileScanManager.ScanEventListener, ScrollListener, SortSelectListener, FileActionListener {
    /**
     * Host activity, cached in initView and used for strings, dialogs and starting activities.
     */
    private Activity activity;
    /**
     * The same host activity cast to PanelListener; it receives edit-mode and selection-count
     * events.
     */
    private PanelListener pageCallback;
    public PullLayout pullLayout;
    public ListView listView;
    public SelectBar toolbar;

    /**
     * Replaced on every load by createLoadingState and copied into the adapter afterwards; null
     * after a failed fetch.
     */
    private List<SmbFileInfo> musicList;
    public ItemAdapter musicAdapter;
    /**
     * Set only by showUsbEmptyHint; it switches the load source to the file scanner and makes
     * removals also update the scanner's type 3 list.
     */
    private boolean usbMode = false;
    public MusicControlBar playerBar;
    private RelativeLayout controlLayout;

    private String tag = "DevMusicListDlg";
    public SortBar sortMenu;
    private SortPopup sortPopup;

    /**
     * Turns on USB mode and swaps the empty-state texts; the source switch takes effect on the
     * next createLoadingState.
     */
    public void showUsbEmptyHint() {
        usbMode = true;
        stateLayout.setEmptyHint(activity.getString(R.string.no_music));
        stateLayout.setSecondHint(activity.getString(R.string.usb_music_empty_hint));
    }

    public boolean isUsbMode() {
        return usbMode;
    }

    /**
     * Guarded by hasContentView because musicAdapter only exists once the content view has been
     * built.
     */
    public void exitEditModeIfNeeded() {
        if (hasContentView() && musicAdapter.isSelectMode()) {
            onItemCheck();
        }
    }

    @Override
    public void initView() {
        activity = getHostActivity();
        // The host must implement PanelListener, or this cast throws ClassCastException.
        pageCallback = (PanelListener) getHostActivity();
        super.initView();
    }

    @Override
    public StateLayout.ViewState createLoadingState() {
        cancelLoad();
        if (musicList != null) {
            musicList.clear();
        }
        if (!SmbDevManager.getInstance().isConnected()) {
            return StateLayout.ViewState.ERROR;
        }

        // USB mode reads scanner category 3, while normal mode asks the device manager for its
        // music list.
        if (isUsbMode()) {
            musicList = FileScanManager.getInstance().getCategoryFiles(3);
        } else {
            musicList = SmbDevManager.getInstance().getMusicList(false);
        }
        if (musicList == null) {
            return StateLayout.ViewState.ERROR;
        } else if (musicList.size() <= 0) {
            return StateLayout.ViewState.EMPTY;
        }

        return StateLayout.ViewState.SUCCEED;
    }

    @Override
    protected View onCreateContentView() {
        View rootView = inflater.inflate(R.layout.fragment_music, null);

        toolbar = new SelectBar(rootView);
        toolbar.setListener(this);

        pullLayout = ButterKnife.findById(rootView, R.id.pull_layout);
        listView = ButterKnife.findById(pullLayout, R.id.lv_list);

        sortMenu = new SortBar(pullLayout);
        sortMenu.setListener(this);

        controlLayout = ButterKnife.findById(rootView, R.id.rl_music_control);
        playerBar = new MusicControlBar(rootView);
        playerBar.setListener(this);

        // Type 7 is the same value later passed as DataSourceFrom and stored in MusicInfo.nFrom.
        musicAdapter = new ItemAdapter<SmbFileInfo>(getHostActivity(), 7);
        musicAdapter.setData(musicList);
        musicAdapter.setListener(dataChangeListener);
        listView.setAdapter(musicAdapter);
        // In select mode a tap toggles the row and refreshes the counts; otherwise playback starts
        // from the tapped position.
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (musicAdapter.isSelectMode()) {
                    musicAdapter.toggleSelect(position);
                    updateCountHint();
                } else {
                    playTrack(position);
                }
            }
        });

        pullLayout.setPullDownType(2);
        // A pull runs a full background reload, which ends the refresh animation with
        // finishRefresh(0).
        pullLayout.setOnRefreshListener(new PullLayout.PullRefreshListener() {
            @Override
            public void onRefresh() {
                reloadMusicList();
            }
        });
        return rootView;
    }

    @Override
    public void onLoadFinished(StateLayout.ViewState state) {
        if (musicAdapter != null) {
            musicAdapter.clearData();
            musicAdapter.setData(musicList);
            sortItems();
            musicAdapter.notifyDataSetChanged();

            final MusicInfo info = PersistDataManager.getInstance().getCurrentMusic();
            if (info != null) {
                playerBar.setMusicInfo(info);
            } else if (musicAdapter.getCount() > 0) {
                playerBar.setMusicInfo(null);
                playerBar.showSongPrompt();
            } else {
                playerBar.setMusicInfo(null);
            }
        }
        scrollToPlaying();
        updateCountHint();
    }

    /**
     * Before the content view exists (adapter null) it posts a reset of edit mode, controls and
     * counts 50 ms later; after that it does a full reload.
     */
    public void initMusicList() {
        if (musicAdapter == null) {
            getRootView().postDelayed(new Runnable() {
                @Override
                public void run() {
                    onItemCheck();
                    refreshControls();
                    updateCountHint();
                }
            }, 50);
        } else {
            reloadMusicList();
        }
    }

    /**
     * Sorts the adapter's data list in place: sort type 0 by date, 1 by name and 2 by size, and
     * any other value keeps the current order.
     */
    private void sortItems() {
        if (sortMenu == null || musicAdapter == null || musicAdapter.getCount() == 0) {
            return;
        }
        switch (sortMenu.getSortType()) {
            case 0:
                Collections.sort(musicAdapter.getData(), new FileDateComparator());
                break;
            case 1:
                Collections.sort(musicAdapter.getData(), new FileNameComparator());
                break;
            case 2:
                Collections.sort(musicAdapter.getData(), new FileSizeComparator());
                break;
        }
    }

    public void refreshControls() {
        showLoading();
        hideLoading();
    }

    /**
     * Loads on a TaskExecutor thread and stops if the fragment was destroyed meanwhile, then posts
     * the adapter update to the view's thread. finishRefresh runs on every outcome, and edit mode
     * and controls are reset whenever the result is not SUCCEED.
     */
    public void reloadMusicList() {
        TaskExecutor.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                final StateLayout.ViewState state = createLoadingState();
                if (isDestroyed() || !hasContentView()) {
                    return;
                }
                getRootView().post(new Runnable() {
                    @Override
                    public void run() {
                        musicAdapter.clearData();
                        musicAdapter.setData(musicList);
                        sortItems();
                        musicAdapter.notifyDataSetChanged();
                        pullLayout.finishRefresh(0);

                        if (state != StateLayout.ViewState.SUCCEED) {
                            onItemCheck();
                            refreshControls();
                        }
                        updateCountHint();
                    }
                });
            }
        });
    }

    /**
     * Refreshes counts on adapter changes, but only in select mode, where the toolbar shows
     * "selected of total".
     */
    private DataObserver<Integer> dataChangeListener = new DataObserver<Integer>() {
        @Override
        public void onChanged(Integer integer) {
            if (musicAdapter.isSelectMode()) {
                updateCountHint();
            }
        }
    };

    /**
     * In select mode it pushes selected and total counts to both the toolbar and the host, for
     * example 3 and 10 when 3 of 10 rows are checked; the total-count text is updated in every
     * mode.
     */
    public void updateCountHint() {
        if (musicAdapter != null) {
            int selectCount = musicAdapter.getSelected().size();
            int count = musicAdapter.getCount();
            if (musicAdapter.isSelectMode()) {
                toolbar.setSelectCount(selectCount, count);
                pageCallback.onSelectCountChanged(selectCount, count);
            }
            String hint = activity.getString(R.string.music_count, String.valueOf(musicAdapter.getCount()));
            toolbar.setCountText(hint);
        }
    }

    /**
     * Leaves select mode: re-enables pull scrolling, shows the player controls, clears the
     * selection and tells the host.
     */
    @Override
    public void onItemCheck() {
        if (hasContentView()) {
            pullLayout.setScroll(true);
            controlLayout.setVisibility(View.VISIBLE);
            musicAdapter.setSelectMode(false);
            musicAdapter.clearSelection();
            toolbar.showNormal();
            pageCallback.onEditModeExit();
        }
    }

    /**
     * Enters select mode: disables pull scrolling, hides the player controls and shows the
     * select-all button.
     */
    @Override
    public void onItemDelete() {
        if (hasContentView()) {
            pullLayout.setScroll(false);
            controlLayout.setVisibility(View.GONE);
            musicAdapter.setSelectMode(true);
            updateCountHint();
            toolbar.showSelectAll();
            pageCallback.onEditModeEnter();
        }
    }

    /**
     * Selects every row and switches the toolbar button to deselect-all.
     */
    @Override
    public void onItemOpen() {
        if (hasContentView()) {
            musicAdapter.selectAll();
            updateCountHint();
            toolbar.showDeselectAll();
        }
    }

    /**
     * Clears the selection but stays in select mode.
     */
    @Override
    public void onItemShare() {
        if (hasContentView()) {
            musicAdapter.clearSelection();
            updateCountHint();
            toolbar.showSelectAll();
        }
    }

    /**
     * Opens SearchActivity. The current rows are handed over through the AllDataManager singleton,
     * not the intent, so they are stored before startActivity.
     */
    @Override
    public void onDismiss() {
        Intent intent = new Intent(activity, SearchActivity.class);
        intent.putExtra("FileType", 98);
        intent.putExtra("DataSourceFrom", 7);
        AllDataManager.getInstance().setItems(musicAdapter.getData());
        activity.startActivity(intent);
    }

    /**
     * The popup is built once with the adapter and callback of the first call; later calls only
     * show it and move the highlight to sortName.
     */
    @Override
    public void onSortSelected(int sortName, SortCallback sortCallback) {
        if (sortPopup == null) {
            sortPopup = new SortPopup(activity, musicAdapter, sortName, sortCallback);
            sortPopup.anchorView(sortMenu.sortIcon).offset(-5, -3)
                    .dimEnabled(false).gravity(Gravity.BOTTOM)
                    .showAnim(null).dismissAnim(null);
        }
        sortPopup.show();
        sortPopup.updateSelection(sortName);
    }

    public void deleteWithDialog() {
        // The selection is copied so that later selection changes cannot alter the list handed to
        // ItemDeleteLogic.
        final List<SmbFileInfo> selected = new ArrayList<>(musicAdapter.getSelected());
        if (selected.size() > 0) {
            ItemDeleteLogic deleteLogic = new ItemDeleteLogic(getHostActivity());
            deleteLogic.setCallback(new ItemDeleteLogic.DeleteConfirmCallback() {
                @Override
                public void onConfirm(boolean deletePlaying) {
                    MusicInfo currentMusic = PersistDataManager.getInstance().getCurrentMusic();
                    if (!deletePlaying || currentMusic == null || TextUtils.isEmpty(SmbUrlUtil.fromHttpUrl(currentMusic.path))) {
                        return;
                    }
                    String path = SmbUrlUtil.fromHttpUrl(currentMusic.path);
                    for (SmbFileInfo fileInfo : selected) {
                        if (!path.equals(fileInfo.path)) continue;
                        if (PersistDataManager.getInstance().getPlayState() == 2) {
                            List<SmbFileInfo> list = musicAdapter.getSelected();
                            if (list.size() > 0) {
                                stopPlaybackFor(list);
                            }
                        }
                        break;
                    }
                }

                @Override
                public void onDeleted(List<SmbFileInfo> items) {
                    Logger.debug(tag, "onFinish deleted size: " + items.size());
                    if (items.size() > 0) {
                        removeMusicFromList(items);
                    } else {
                        ToastUtil.showDeleteFailedToast(activity);
                    }
                    onItemShare();
                    onItemCheck();
                    if (musicAdapter.getCount() == 0) {
                        refreshControls();
                    }
                }
            });
            deleteLogic.deleteItems(selected, true);
        }
    }


    public void removeMusic(SmbFileInfo file) {
        removeMusicFromList(Arrays.asList(file));
    }


    /**
     * Removal uses equals on SmbFileInfo. In USB mode the scanner's type 3 list is trimmed too, so
     * it matches the adapter.
     */
    private void removeMusicFromList(List<SmbFileInfo> filesList) {
        musicAdapter.getData().removeAll(filesList);
        if (isUsbMode()) {
            List<SmbFileInfo> list = FileScanManager.getInstance().getFilesOfType(3);
            if (list != null) {
                list.removeAll(filesList);
            }
        }
    }

    /**
     * Copies the selection to the phone with the third argument false; selection and select mode
     * are reset whatever the result.
     */
    public void transferSelected() {
        final List<SmbFileInfo> list = musicAdapter.getSelected();
        if (list.size() > 0) {
            CopyLogic copyLogic = new CopyLogic(getHostActivity());
            copyLogic.setCallback(new CopyLogic.CopyResultCallback() {
                @Override
                public void onResult(int result) {
                    onItemShare();
                    onItemCheck();
                }
            });
            copyLogic.copyToPhone(list, 3, false);
        }
    }

    /**
     * Same copy with the third argument true. Playback is moved off the copied tracks first, and
     * rows are removed only when the result is greater than 0.
     */
    public void deleteSelectedWithFiles() {
        final List<SmbFileInfo> deletes = new ArrayList<SmbFileInfo>(musicAdapter.getSelected());
        if (deletes.size() > 0) {
            CopyLogic copyLogic = new CopyLogic(getHostActivity());
            copyLogic.setCallback(new CopyLogic.CopyResultCallback() {
                @Override
                public void onResult(int result) {
                    stopPlaybackFor(deletes);
                    if (result > 0) {
                        removeMusicFromList(deletes);
                    }
                    onItemShare();
                    onItemCheck();
                    if (musicAdapter.getCount() == 0) {
                        refreshControls();
                    }
                }
            });
            copyLogic.copyToPhone(deletes, 3, true);
        }
    }

    /**
     * Acts only when the current track came from this source (nFrom 7). It collects the SMB paths,
     * finds queue entries that map back to them and picks a survivor from the stored play index.
     * It then stores the trimmed queue and plays the survivor if it differs from the current
     * track. The play state is read before the queue changes, so state 3 clears the switching flag
     * before playById.
     */
    private void stopPlaybackFor(List<SmbFileInfo> targetList) {
        MusicInfo playingMusic = PersistDataManager.getInstance().getCurrentMusic();
        int position = PersistDataManager.getInstance().getPlayIndex();
        if (playingMusic != null && playingMusic.nFrom == 7) {
            List<String> deletePathList = new ArrayList<>();
            for (SmbFileInfo fileInfo : targetList) {
                deletePathList.add(fileInfo.path);
            }
            List<MusicInfo> musicInfoList = PersistDataManager.getInstance().getMusicList();
            List<MusicInfo> deleteMusicInfoList = filterByPaths(musicInfoList, deletePathList);
            MusicInfo nextMusic = findNextPlayable(musicInfoList, playingMusic, position, deletePathList);
            int playType = PersistDataManager.getInstance().getPlayState();
            if (deleteMusicInfoList.size() > 0) {
                musicInfoList.removeAll(deleteMusicInfoList);
                PersistDataManager.getInstance().addMusicList(musicInfoList);
                if (musicInfoList.size() > 0 && nextMusic != null && nextMusic.id != playingMusic.id) {
                    if (playType == 3) {
                        PersistDataManager.getInstance().setSwitching(false);
                    }
                    PersistDataManager.getInstance().playById(nextMusic.id);
                    if (PersistDataManager.getInstance().getPlayState() == 2) {
                        PersistDataManager.getInstance().broadcastState();
                    }
                }
            }
        }
    }

    /**
     * Keeps queue order; each entry's HTTP path is converted back to an SMB path before it is
     * compared.
     */
    private List<MusicInfo> filterByPaths(List<MusicInfo> musicInfoList, List<String> deletePathList) {
        List<MusicInfo> result = new ArrayList<>();
        for (MusicInfo musicInfo : musicInfoList) {
            if (deletePathList.contains(SmbUrlUtil.fromHttpUrl(musicInfo.path))) {
                result.add(musicInfo);
            }
        }
        return result;
    }

    /**
     * Searches from position to the end, then wraps from the start to position-1, and returns the
     * first entry whose path is not being removed. For example, with 5 entries, position 2 and
     * entries 2 and 3 removed, it returns entry 4, and if 2, 3 and 4 are removed it returns entry
     * 0. An out-of-range position starts at 0.
     */
    private MusicInfo findNextPlayable(List<MusicInfo> musicInfoList, MusicInfo currentMusic, int position, List<String> deletePathList) {
        int size = musicInfoList.size();
        if (size <= 0) {
            return null;
        }
        int currentIndex = position;
        if (currentIndex >= size || currentIndex < 0) {
            currentIndex = 0;
        }
        // subList gives views over the queue, not copies, so the queue must not change while the
        // search runs.
        List<MusicInfo> firstHalf = musicInfoList.subList(0, currentIndex);
        List<MusicInfo> secondHalf = musicInfoList.subList(currentIndex, size);
        for (int i = 0; i < secondHalf.size(); i++) {
            MusicInfo musicInfo = secondHalf.get(i);
            if (!deletePathList.contains(SmbUrlUtil.fromHttpUrl(musicInfo.path))) {
                return musicInfo;
            }
        }
        for (int i = 0; i < firstHalf.size(); i++) {
            MusicInfo musicInfo = firstHalf.get(i);
            if (!deletePathList.contains(SmbUrlUtil.fromHttpUrl(musicInfo.path))) {
                return musicInfo;
            }
        }
        return null;
    }

    /**
     * Only runs for network-URL tracks in play state 2 or 3. It finds the first row whose path
     * hashCode equals the track id, the same key toMusicInfo assigns.
     */
    public void scrollToPlaying() {
        if (isDestroyed() || !hasContentView()) {
            return;
        }
        MusicInfo currentMusic = PersistDataManager.getInstance().getCurrentMusic();
        int playType = PersistDataManager.getInstance().getPlayState();
        if (currentMusic == null || !URLUtil.isNetworkUrl(currentMusic.path) ||
                (playType != 2 && playType != 3)) {
            return;
        }
        for (int position = 0; position < musicAdapter.getCount(); position++) {
            if (currentMusic.id == ((SmbFileInfo) musicAdapter.getData().get(position)).path.hashCode()) {
                scrollToPosition(position);
                return;
            }
        }
    }

    /**
     * Asks ScrollPositionUtil for the target first row and pixel offset, and does nothing if the
     * list is already there.
     */
    public void scrollToPosition(int position) {
        if (listView == null) {
            return;
        }
        int firstVisibleItem = listView.getFirstVisiblePosition();
        int lastVisibleItem = listView.getLastVisiblePosition();
        int totalItem = musicAdapter.getCount();

        // Save current scroll position
        View topView = listView.getChildAt(0);
        // With no visible child, both the offset and the row height count as 0.
        int top = (topView == null) ? 0 : topView.getTop();
        int itemHeight = (topView == null) ? 0 : topView.getHeight();

        Pair<Integer, Integer> scrollSetting =
                ScrollPositionUtil.computeScrollPosition(firstVisibleItem, lastVisibleItem, top, itemHeight, totalItem, position);
        final int targetFirst = scrollSetting.first;
        final int targetTop = scrollSetting.second;
        Log.d(tag, "setListViewSelection scrollPosition: " + targetFirst);
        if (firstVisibleItem == targetFirst && targetTop == top) {
            return;
        }
        // Runs 100 ms later and only if the fragment still exists; the adapter is set again before
        // the list is positioned.
        getRootView().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!isDestroyed()) {
                    pullLayout.reset();
                    listView.setAdapter(musicAdapter);
                    listView.setSelectionFromTop(targetFirst, targetTop);
                    musicAdapter.notifyDataSetChanged();
                }
            }
        }, 100);
    }

    /**
     * The id is the SMB path's hashCode, and the path becomes an HTTP URL on the configured server
     * host and port; SmbUrlUtil.fromHttpUrl is used elsewhere to map it back.
     */
    public MusicInfo toMusicInfo(SmbFileInfo fileInfo) {
        MusicInfo musicInfo = new MusicInfo();
        musicInfo.id = fileInfo.path.hashCode();
        musicInfo.path = SmbUrlUtil.toHttpUrl(fileInfo.path,
                ServerConfig.getInstance().getHost(), ServerConfig.getInstance().getPort());
        musicInfo.nFrom = 7;
        musicInfo.title = fileInfo.name;
        return musicInfo;
    }

    public List<MusicInfo> toMusicInfoList(List<SmbFileInfo> fileInfoList) {
        List<MusicInfo> musicInfoList = new ArrayList<>();
        for (SmbFileInfo fileInfo : fileInfoList) {
            musicInfoList.add(toMusicInfo(fileInfo));
        }
        return musicInfoList;
    }

    /**
     * The rows are copied on the UI thread so that later list changes cannot shift the index.
     * Conversion and launch run on the named pool, and a position outside the copy makes get throw
     * IndexOutOfBoundsException.
     */
    private void playTrack(final int position) {
        final List<SmbFileInfo> snapshot = new ArrayList<>(musicAdapter.getData());
        TaskExecutor taskExecutor = TaskExecutor.getPool("PlayMusicThreadPool");
        taskExecutor.execute(new Runnable() {
            @Override
            public void run() {
                List<MusicInfo> musicInfoList = toMusicInfoList(snapshot);
                PlayMusicActivity.launchPlayer(activity, musicInfoList, musicInfoList.get(position).id);
            }
        });
    }

    private void playFromPosition(int position) {
        List<MusicInfo> musicInfoList = toMusicInfoList(musicAdapter.getData());
        PlayMusicActivity.launchPlayer(activity, musicInfoList, position);
    }

    /**
     * With a loaded track, state 2 pauses and any other state replays. With none loaded but a
     * track on the bar, the whole list is queued with the saved play mode and the bar's track is
     * played by id.
     */
    @Override
    public void onScrollStart() {
        if (PersistDataManager.getInstance().getCurrentMusic() != null) {
            if (PersistDataManager.getInstance().getPlayState() == 2) {
                PersistDataManager.getInstance().pause();
            } else {
                PersistDataManager.getInstance().replay();
            }
        } else if (playerBar.musicInfo != null) {
            PersistDataManager.getInstance().setPlayMode(
                    AppSettings.getInstance().getMusicPlayMode());
            List<MusicInfo> musicInfoList = toMusicInfoList(musicAdapter.getData());
            PersistDataManager.getInstance().addMusicList(musicInfoList);
            PersistDataManager.getInstance().playById(playerBar.musicInfo.id);
        }
    }

    /**
     * Opens the player screen for the bar's track: through playFromPosition when nothing is
     * loaded, otherwise with the stored queue and the current id.
     */
    @Override
    public void onScrollEnd() {
        if (playerBar.musicInfo != null) {
            if (PersistDataManager.getInstance().getCurrentMusic() == null) {
                playFromPosition(playerBar.musicInfo.id);
            } else {
                List<MusicInfo> musicInfoList = PersistDataManager.getInstance().getMusicList();
                int playingId = PersistDataManager.getInstance().getCurrentMusic().id;
                PlayMusicActivity.launchPlayer(activity, musicInfoList, playingId);
            }
        }
    }

    /**
     * Every scan event reloads the list; the event name and args are not read.
     */
    @Override
    public void onScanEvent(String event, Object args) {
        if (isDestroyed() || !hasContentView()) {
            return;
        }
        reloadMusicList();
    }
}
