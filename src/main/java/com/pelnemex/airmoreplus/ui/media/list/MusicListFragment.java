/*
 * Shows the device's music as a paged list with sorting, a select mode for bulk delete, send or
 * move, and a control bar tied to the shared player. createLoadingState fetches the first page
 * into items, onLoadFinished or reloadData copies it into the adapter and sorts it, and
 * onPageLoaded keeps requesting further pages with loadData until one comes back empty. The
 * select-bar and control-bar callbacks switch the adapter between normal and select mode and
 * report counts to the host's PanelListener. Removing files also prunes them from the player's
 * queue through PersistDataManager and can switch playback to the next track that survives.
 */
package com.pelnemex.airmoreplus.ui.media.list;

import android.app.Activity;
import android.content.Intent;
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
import com.pelnemex.common.log.Logger;
import com.pelnemex.common.thread.TaskExecutor;
import com.pelnemex.airmoreplus.action.CopyLogic;
import com.pelnemex.airmoreplus.action.FavoriteRemover;
import com.pelnemex.airmoreplus.action.FileDeleteLogic;
import com.pelnemex.airmoreplus.data.AllDataManager;
import com.pelnemex.airmoreplus.data.AppSettings;
import com.pelnemex.airmoreplus.data.MediaDataManager;
import com.pelnemex.airmoreplus.event.ResultMessage;
import com.pelnemex.airmoreplus.sort.FileDateComparator;
import com.pelnemex.airmoreplus.sort.FileNameComparator;
import com.pelnemex.airmoreplus.sort.FileSizeComparator;
import com.pelnemex.airmoreplus.ui.activity.PlayMusicActivity;
import com.pelnemex.airmoreplus.ui.activity.file.SearchActivity;
import com.pelnemex.airmoreplus.ui.adapter2.ItemAdapter;
import com.pelnemex.airmoreplus.ui.listener.FileActionListener;
import com.pelnemex.airmoreplus.ui.listener.PanelListener;
import com.pelnemex.airmoreplus.ui.listener.ScrollListener;
import com.pelnemex.airmoreplus.ui.listener.SortCallback;
import com.pelnemex.airmoreplus.ui.listener.SortSelectListener;
import com.pelnemex.airmoreplus.ui.binding.LoadingDelegate;
import com.pelnemex.airmoreplus.ui.filelist.MusicControlBar;
import com.pelnemex.airmoreplus.ui.filelist.SelectBar;
import com.pelnemex.airmoreplus.ui.filelist.SortBar;
import com.pelnemex.airmoreplus.ui.popup.SortPopup;
import com.pelnemex.airmoreplus.ui.dialog2.ScrollPositionUtil;
import com.pelnemex.airmoreplus.ui.dialog2.ToastUtil;
import com.pelnemex.airmoreplus.ui.widget.StateLayout;
import com.pelnemex.airmoreplus.ui.widget.refresh.PullLayout;
import com.pelnemex.audioplayer.model.MusicInfo;
import com.pelnemex.audioplayer.service.PersistDataManager;
import com.pelnemex.mvpframe.view.DataObserver;
import com.media.data.model.AudioItem;
import com.media.data.model.FileEntry;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

/**
 * 音乐列表页面
 */
public class MusicListFragment extends LoadingDelegate
        implements ScrollListener, SortSelectListener, FileActionListener {

    public ListView listView;
    public ItemAdapter adapter;
    public SelectBar header;
    public PullLayout pullLayout;
    public MusicControlBar playerBar;
    public SortBar sortController;

    /**
     * Log tag used by the Logger and Log calls in the move, playback-switch and scroll paths.
     */
    private String tag = "MusicListDlg";
    private SortPopup popupMenu;
    private Activity activity;
    private PanelListener listener;
    private RelativeLayout controlLayout;
    /**
     * First page from the most recent createLoadingState call; it is written on a worker thread in
     * reloadData and copied into the adapter on the UI thread.
     */
    private List<AudioItem> items;

    /**
     * 选择改变的观察者
     */
    private DataObserver<Integer> selectionObserver = new DataObserver<Integer>() {
        @Override
        public void onChanged(Integer position) {
            if (adapter.isSelectMode()) {
                updateCount();
            }
        }
    };

    /**
     * Leaves select mode only when the content view exists and select mode is on; the delete and
     * move callbacks call it after they finish.
     */
    public void refreshSelection() {
        if (hasContentView()) {
            if (adapter.isSelectMode()) {
                exitSelectMode();
            }
        }
    }

    @Override
    public void initViews() {
        // The cast needs the host activity to implement PanelListener, or a ClassCastException is
        // thrown here.
        this.activity = getHostActivity();
        this.listener = (PanelListener) getHostActivity();
        super.initViews();
    }

    @Override
    public StateLayout.ViewState createLoadingState() {
        // Stops any paging still running before the first page is queried again, so older pages
        // are not appended to the fresh data.
        cancelLoad();
        if (items != null) {
            items.clear();
        }

        // A null result from the query maps to ERROR and an empty list to EMPTY; only a non-empty
        // first page counts as SUCCEED.
        items = MediaDataManager.getInstance().queryPagedItems(getHostActivity(), 0, true);
        if (items == null) {
            return StateLayout.ViewState.ERROR;
        } else if (items.size() <= 0) {
            return StateLayout.ViewState.EMPTY;
        } else {
            return StateLayout.ViewState.SUCCEED;
        }
    }

    @Override
    protected View onCreateContentView() {
        View contentView = inflater.inflate(R.layout.fragment_music, null);

        header = new SelectBar(contentView);
        header.setListener(this);
        pullLayout = ButterKnife.findById(contentView, R.id.pull_layout);

        // 音乐列表
        listView = ButterKnife.findById(pullLayout, R.id.lv_list);
        sortController = new SortBar(pullLayout);
        sortController.setListener(this);

        // 音乐控制面板
        controlLayout = ButterKnife.findById(contentView, R.id.rl_music_control);
        playerBar = new MusicControlBar(contentView);

        // The adapter starts with the first page already held in items; the remaining pages arrive
        // later through onPageLoaded.
        adapter = new ItemAdapter(getHostActivity(), 3);
        adapter.addItems(items);
        playerBar.setListener(this);

        // 添加选择改变的观察者
        adapter.setSelectionObserver(selectionObserver);
        listView.setAdapter(adapter);
        // 点击列表项，播放音乐
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // In select mode a tap toggles that row and refreshes the counts instead of
                // starting playback.
                if (adapter.isSelectMode()) {
                    adapter.toggleSelection(position);
                    updateCount();
                } else {
                    playItem(position);
                }
            }
        });

        pullLayout.setPullDownType(2);
        pullLayout.setOnRefreshListener(new PullLayout.PullRefreshListener() {
            @Override
            public void onRefresh() {
                // Pull-to-refresh drops the list and rebuilds it from page 0 on a worker thread.
                reloadData();
            }
        });

        // Paging starts right away, with the adapter's current item count passed to loadData.
        loadData(adapter.getCount());
        return contentView;
    }

    @Override
    public void onLoadFinished(StateLayout.ViewState state) {
        // Swaps in the freshly loaded first page, re-applies the current sort and redraws the
        // list.
        if (adapter != null) {
            adapter.clearItems();
            adapter.addItems(items);
            sortItems();
            adapter.notifyDataSetChanged();
            MusicInfo musicInfo = PersistDataManager.getInstance().getCurrentMusic();
            if (musicInfo != null) {
                playerBar.setMusicInfo(musicInfo);
            } else {
                // With nothing playing, the bar is cleared; it shows a prompt to pick a song only
                // when the list has at least one track.
                if (adapter.getCount() > 0) {
                    playerBar.setMusicInfo((MusicInfo) null);
                    playerBar.showSongPrompt();
                } else {
                    playerBar.setMusicInfo((MusicInfo) null);
                }
            }
        }
        updateCount();
    }

    /**
     * Before the content view has built the adapter, only the select mode, empty state and count
     * are reset after a 50 ms delay; otherwise the whole list is reloaded.
     */
    public void refreshOnShow() {
        if (adapter == null) {
            this.getRootView().postDelayed(
                    new Runnable() {
                        @Override
                        public void run() {
                            exitSelectMode();
                            refreshEmptyState();
                            updateCount();
                        }
                    },
                    50
            );
        }
        else {
            reloadData();
        }
    }

    /**
     * 排序
     */
    private void sortItems() {
        // Sort type 0 orders by date, 1 by name and 2 by size; any other value leaves the order as
        // it is. The list from adapter.getItems() is sorted in place, so callers must call
        // notifyDataSetChanged afterwards.
        if (sortController != null && adapter != null && adapter.getCount() != 0) {
            switch (sortController.getSortType()) {
                case 0:
                    Collections.sort(adapter.getItems(), new FileDateComparator());
                    break;
                case 1:
                    Collections.sort(adapter.getItems(), new FileNameComparator());
                    break;
                case 2:
                    Collections.sort(adapter.getItems(), new FileSizeComparator());
                    break;
            }
        }
    }

    /**
     * Calls showLoading and then hideLoading at once, so the state layout is passed through
     * loading and left out of it with the current data.
     */
    public void refreshEmptyState() {
        showLoading();
        hideLoading();
    }

    /**
     * 重新加载数据
     */
    public void reloadData() {
        TaskExecutor.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                // createLoadingState runs the page-0 query here on the worker thread and replaces
                // items.
                StateLayout.ViewState state = createLoadingState();

                // The fragment may be destroyed or lack its view by the time the query returns, so
                // no UI work is posted in those cases.
                if (isDestroyed()) return;
                if (!MusicListFragment.this.hasContentView()) return;
                getRootView().post(new Runnable() {
                    @Override
                    public void run() {
                        adapter.clearItems();
                        adapter.addItems(items);
                        sortItems();
                        adapter.notifyDataSetChanged();
                        // The pull-to-refresh indicator is stopped whatever the result, so the
                        // refresh gesture always ends.
                        pullLayout.finishRefresh(0);
                        // Only a successful first page goes on to load further pages; an error or
                        // empty result leaves select mode and refreshes the empty state.
                        if (state == StateLayout.ViewState.SUCCEED) {
                            loadData(adapter.getCount());
                        } else {
                            exitSelectMode();
                            refreshEmptyState();
                        }
                        updateCount();
                    }
                });
            }
        });
    }

    /**
     * 更新音乐数量
     */
    public void updateCount() {
        // May run before onCreateContentView has built the adapter, as in refreshOnShow, so that
        // case is a no-op.
        if (adapter == null) return;
        final int selectedCount = adapter.getSelectedItems().size();
        final int totalCount = adapter.getCount();

        // The selected-of-total figures go to the header and to the host only in select mode; the
        // total-count text is updated every time.
        if (adapter.isSelectMode()) {
            header.updateSelectState(selectedCount, totalCount);
            listener.onRangeChanged(selectedCount, totalCount);
        }

        String count = activity.getString(
                R.string.music_count,
                String.valueOf(adapter.getCount())
        );

        header.setCount(count);
    }

    @Override
    public void onItemCheck() {
        if (!hasContentView()) return;

        pullLayout.setScroll(true);
        controlLayout.setVisibility(View.VISIBLE);
        adapter.setSelectMode(false);
        adapter.unselectAll();
        header.showNormalMode();
        listener.onPanelOpen();
    }

    @Override
    public void onItemDelete() {
        if (!hasContentView()) return;

        pullLayout.setScroll(false);
        controlLayout.setVisibility(View.GONE);
        adapter.setSelectMode(true);

        updateCount();

        header.showSelectAllMode();
        listener.onPanelClose();
    }

    @Override
    public void onItemOpen() {
        if (hasContentView()) {
            adapter.selectAll();
            updateCount();
            header.showCancelAllMode();
        }
    }

    @Override
    public void onItemShare() {
        if (hasContentView()) {
            adapter.unselectAll();
            updateCount();
            header.showSelectAllMode();
        }
    }

    @Override
    public void onDismiss() {
        Intent intent = new Intent(activity, SearchActivity.class);
        intent.putExtra("FileType", 3);
        intent.putExtra("DataSourceFrom", 3);

        AllDataManager.getInstance().setItems(adapter.getItems());

        activity.startActivity(intent);
    }

    @Override
    public void onSortSelected(int lastSortType, SortCallback callback) {
        // The popup is built once, with the first sort type and callback it receives; later calls
        // reuse it and only move its highlighted entry to lastSortType.
        if (popupMenu == null) {
            popupMenu = new SortPopup(activity, adapter, lastSortType, callback);
            popupMenu
                    .anchorView(sortController.sortIcon)
                    .offset(-5, -3)
                    .dimEnabled(false)
                    .gravity(Gravity.BOTTOM)
                    .showAnim(null)
                    .dismissAnim(null);
        }

        popupMenu.show();
        popupMenu.updateSelection(lastSortType);
    }

    /**
     * 删除选择的文件
     */
    public void deleteSelected() {
        // Copied so the delete callback works on the items selected at this moment, whatever
        // happens to the adapter's selection in the meantime.
        final List<AudioItem> selected = new ArrayList<>(adapter.getSelectedItems());

        if (selected.size() > 0) {
            FileDeleteLogic deleteLogic = new FileDeleteLogic(getHostActivity());
            deleteLogic.setResultCallback(new FileDeleteLogic.DeleteResultCallback() {
                @Override
                public void onDeleted(List<FileEntry> deletedFiles) {
                    // 判断正在播放的文件是否包括在删除范围内
                    stopPlayingRemoved(selected);
                    // If at least one file was deleted, every selected item is removed from the
                    // list and announced; if none was, only a failure toast is shown.
                    if (deletedFiles.size() > 0) {
                        adapter.getItems().removeAll(selected);
                        notifyRemoved(selected);
                    } else {
                        ToastUtil.showDeleteFailedToast(getHostActivity());
                    }
                    refreshSelection();
                    updateCount();

                    // When the last track has gone, the empty state is shown.
                    if (adapter.getCount() == 0) {
                        refreshEmptyState();
                    }
                }
            });
            deleteLogic.deleteFiles(selected, true);
        }
    }

    /**
     * 发送选择文件
     */
    public void sendSelected() {
        // The callback clears the selection and leaves select mode once copying reports a result,
        // whatever the done count.
        List<AudioItem> selectedList = adapter.getSelectedItems();
        if (selectedList.size() > 0) {
            CopyLogic copyLogic = new CopyLogic(getHostActivity());
            copyLogic.setCallback(new CopyLogic.CopyResultCallback() {
                @Override
                public void onResult(int doneCount) {
                    unselectAll();
                    exitSelectMode();
                }
            });
            // The same copyToDevice call as cutToDevice, but with the last flag false; the list is
            // not changed afterwards.
            copyLogic.copyToDevice(selectedList, 3, false);
        }
    }

    /**
     * 移到设备
     */
    public void cutToDevice() {
        // Snapshot of the selection for the move callback, as in deleteSelected.
        final List<AudioItem> selected = new ArrayList<>(adapter.getSelectedItems());

        if (selected.size() > 0) {
            CopyLogic copyLogic = new CopyLogic(getHostActivity());
            copyLogic.setCallback(new CopyLogic.CopyResultCallback() {
                @Override
                public void onResult(int doneCount) {
                    Logger.debug(tag, "cutToDev() selected size:" + selected.size() + ",doneCount:" + doneCount);

                    stopPlayingRemoved(selected);
                    if (doneCount > 0) {
                        adapter.getItems().removeAll(selected);
                        notifyRemoved(selected);
                    }
                    refreshSelection();
                    updateCount();
                    // 刷新空状态
                    if (adapter.getCount() == 0) {
                        refreshEmptyState();
                    }
                }
            });
            // Passes true as the last flag, and on any non-zero done count the callback drops all
            // selected items from this list.
            copyLogic.copyToDevice(selected, 3, true);
        }
    }

    /**
     * 被移出音乐列表后，切换到下一首未被移出的音乐
     */
    private void stopPlayingRemoved(List<AudioItem> removedFiles) {
        // Only queues marked with nFrom 5 or 3 are checked; toMusicInfo sets 3 for tracks queued
        // from this list.
        MusicInfo musicInfo = PersistDataManager.getInstance().getCurrentMusic();
        int position = PersistDataManager.getInstance().getPlayIndex();

        if (musicInfo != null && (musicInfo.nFrom == 5 || musicInfo.nFrom == 3)) {

            List<Integer> musicIds = new ArrayList<>();
            for (AudioItem item : removedFiles) {
                // Each item id is parsed as an integer to match MusicInfo.id; a non-numeric id
                // throws NumberFormatException.
                musicIds.add(Integer.valueOf(item.id));
            }

            List<MusicInfo> playerMusicList = PersistDataManager.getInstance().getMusicList();
            List<MusicInfo> removedMusics = filterRemoved(playerMusicList, musicIds);
            // The next track is found on the queue before any removal, using the stored play
            // index. For ids [10,11,12,13] at index 1 with 11 and 12 removed, it returns 13; with
            // 11, 12 and 13 removed it wraps to 10.
            MusicInfo music = findNextUnremoved(playerMusicList, musicInfo, position, musicIds);
            int lastPlayState = PersistDataManager.getInstance().getPlayState();
            Log.e(tag, "checkPlayMusic lastPlayState: " + lastPlayState);

            if (removedMusics.size() > 0) {
                playerMusicList.removeAll(removedMusics);
                PersistDataManager.getInstance().addMusicList(playerMusicList);
                // Playback moves only when some track remains and the next surviving track differs
                // from the current one. If the current track was not removed, the search returns
                // it and nothing is switched.
                if (playerMusicList.size() > 0 && music != null && music.id != musicInfo.id) {
                    if (lastPlayState == 3) {
                        PersistDataManager.getInstance().setSwitching(false);
                    }
                    PersistDataManager.getInstance().playById(music.id);
                    // After the switch, a play state of 2 is broadcast again.
                    if (PersistDataManager.getInstance().getPlayState() == 2) {
                        PersistDataManager.getInstance().broadcastState();
                    }
                }
            }
        }
    }

    /**
     * 过滤已删除的音乐
     */
    private List<MusicInfo> filterRemoved(List<MusicInfo> musicList, List<Integer> removedMusicIds) {
        // Collects every queue entry whose id is among the removed ids, duplicates included, so
        // removeAll can drop them all together.
        List<MusicInfo> removedMusics = new ArrayList<>();

        for (MusicInfo music : musicList) {
            if (removedMusicIds.contains(music.id)) {
                removedMusics.add(music);
            }
        }

        return removedMusics;
    }

    /**
     * 查找下一个未被删除的音乐
     *
     * @param musicList        音乐列表
     * @param current          当前播放的音乐
     * @param pos              当前音乐对应的位置
     * @param removedMusicsIds 表示哪些音乐已经被删除
     */
    private MusicInfo findNextUnremoved(List<MusicInfo> musicList, MusicInfo current, int pos, List<Integer> removedMusicsIds) {
        int size = musicList.size();
        // An empty queue yields null; an index outside the list is treated as 0, so the search
        // then scans the whole list from the start.
        if (size <= 0) return null;
        if (pos >= size || pos < 0) pos = 0;

        // The two subList views split the queue at pos: the current position and everything after
        // it are searched first, then the part before it, wrapping round once.
        List<MusicInfo> beforeMusicList = musicList.subList(0, pos);
        List<MusicInfo> afterMusicList = musicList.subList(pos, size);

        for (int i = 0; i < afterMusicList.size(); i++) {
            MusicInfo music = afterMusicList.get(i);
            if (!removedMusicsIds.contains(music.id)) {
                return music;
            }
        }

        for (int i = 0; i < beforeMusicList.size(); i++) {
            MusicInfo music = beforeMusicList.get(i);
            if (!removedMusicsIds.contains(music.id)) {
                return music;
            }
        }

        return null;
    }

    /**
     * 通知文件已从列表中移除
     */
    private void notifyRemoved(List<AudioItem> files) {
        // Besides removing the files from favorites, the ResultMessage tagged 3 is posted on the
        // default EventBus so subscribers can drop the same files.
        FavoriteRemover.removeFromFavorites(files);

        ResultMessage message = new ResultMessage(3, files);
        EventBus.getDefault().post(message);
    }

    /**
     * 滚动到正在播放音乐的位置
     */
    public void selectCurrentPlaying() {
        if (isDestroyed()) return;
        if (!hasContentView()) return;
        MusicInfo musicInfo = PersistDataManager.getInstance().getCurrentMusic();
        int currentPlayState = PersistDataManager.getInstance().getPlayState();

        // Nothing is scrolled for a network stream, for an empty player, or unless the play state
        // is 2 or 3.
        if (musicInfo == null || URLUtil.isNetworkUrl(musicInfo.path)) return;
        if (!(currentPlayState == 2 || currentPlayState == 3))
            return;

        // Linear scan comparing parsed item ids with the current track id; the first match is
        // scrolled to.
        for (int i = 0; i < adapter.getCount(); i++) {
            AudioItem item = (AudioItem) adapter.getItem(i);
            int musicId = Integer.valueOf(item.id);
            if (musicInfo.id == musicId) {
                scrollToPosition(i);
                break;
            }
        }
    }

    /**
     * 滚动到指定位置
     */
    public void scrollToPosition(final int scrollPosition) {
        if (this.listView == null) return;
        final Pair<Integer, Integer> scrollParams;
        // The first child's top and height, or 0 for both with no child, describe the current
        // scroll so ScrollPositionUtil can return the target row and its pixel offset.
        int first = listView.getFirstVisiblePosition();
        int last = listView.getLastVisiblePosition();
        int count = adapter.getCount();
        View v = listView.getChildAt(0);
        int top = (v == null) ? 0 : v.getTop();
        int height = (v == null) ? 0 : v.getHeight();

        scrollParams = ScrollPositionUtil
                .computeScrollPosition(first, last, top, height, count, scrollPosition);

        final int selection = scrollParams.first;
        final int offset = scrollParams.second;
        Log.d(tag, "setListViewSelection scrollPosition: " + selection);

        // Already at that row with the same offset, so nothing is scheduled.
        if (first == selection && offset == top) {
            return;
        }
        // After a 100 ms delay, the pull layout is reset, the adapter is set again and the row is
        // placed at the computed offset; the destroyed check guards against the fragment going
        // away during the delay.
        this.getRootView().postDelayed(new Runnable() {
            public void run() {
                if (isDestroyed()) return;
                pullLayout.reset();
                listView.setAdapter(adapter);
                listView.setSelectionFromTop(selection, offset);
                adapter.notifyDataSetChanged();
            }
        }, 100);
    }

    /**
     * Builds a player entry from a list item; nFrom is set to 3 so stopPlayingRemoved recognises
     * queues started from this list.
     */
    public MusicInfo toMusicInfo(AudioItem item) {
        MusicInfo music = new MusicInfo();
        music.id = Integer.valueOf(item.id);
        music.title = item.title;
        music.duration = item.duration;
        music.path = item.path;
        music.nFrom = 3;
        music.artist = item.artist;
        music.album = item.album;
        return music;
    }

    public List<MusicInfo> toMusicInfoList(List<AudioItem> source) {
        List<MusicInfo> musicList = new ArrayList<>();
        for (AudioItem item : source) {
            musicList.add(toMusicInfo(item));
        }
        return musicList;
    }

    private void playItem(final int position) {
        // The music list is built on the named worker pool, so large lists are converted off the
        // UI thread.
        final List<AudioItem> snapshot = new ArrayList<>(adapter.getItems());
        TaskExecutor
                .getPool("PlayMusicThreadPool")
                .execute(new Runnable() {
                    @Override
                    public void run() {
                        // 准备播放列表
                        List<MusicInfo> musicInfoList = toMusicInfoList(snapshot);
                        // The position is read against a copy of the adapter's list taken on the
                        // UI thread at the click, so later changes to the adapter do not affect it.
                        PlayMusicActivity.launchPlayer(activity, musicInfoList, musicInfoList.get(position).id);
                    }
                });
    }

    private void playList(int musicId) {
        // Builds the queue from the live adapter list on the calling thread, unlike playItem,
        // which converts a snapshot on a worker pool.
        List<MusicInfo> musicInfoList = toMusicInfoList(adapter.getItems());
        PlayMusicActivity.launchPlayer(activity, musicInfoList, musicId);
    }

    @Override
    public void onScrollStart() {
        // When the player has a current track, this toggles it: state 2 pauses and any other state
        // calls replay.
        if (PersistDataManager.getInstance().getCurrentMusic() != null) {
            // 播放列表中有当前播放的歌曲
            if (PersistDataManager.getInstance().getPlayState() == 2) {
                PersistDataManager.getInstance().pause();
            } else {
                // 恢复播放
                PersistDataManager.getInstance().replay();
            }
        } else {
            // With no current track but a song shown on the bar, the saved play mode is applied,
            // the whole list is queued and the bar's song starts.
            if (playerBar.musicInfo != null) {
                PersistDataManager.getInstance().setPlayMode(AppSettings.getInstance().getMusicPlayMode());
                List<MusicInfo> musicInfoList = toMusicInfoList(adapter.getItems());
                PersistDataManager.getInstance().addMusicList(musicInfoList);
                PersistDataManager.getInstance().playById(playerBar.musicInfo.id);
            }
        }
    }

    @Override
    public void onScrollEnd() {
        // Opens the player screen: with nothing playing it queues this list at the bar's song,
        // otherwise it reuses the player's own queue and current track.
        if (playerBar.musicInfo != null) {
            if (PersistDataManager.getInstance().getCurrentMusic() == null) {
                playList(playerBar.musicInfo.id);
            } else {
                List<MusicInfo> musicInfoList = PersistDataManager.getInstance().getMusicList();
                int musicId = PersistDataManager.getInstance().getCurrentMusic().id;
                PlayMusicActivity.launchPlayer(activity, musicInfoList, musicId);
            }
        }
    }

    /**
     * 从数据源中查询指定页的数据
     */
    @Override
    protected List loadInBackground(int page) {
        // Runs off the UI thread; the result is handed to onPageLoaded.
        return MediaDataManager.getInstance().queryPagedItems(getHostActivity(), page, true);
    }

    /**
     * 每次加载到页面前，处理每页的数据
     */
    @Override
    protected void onPageLoaded(List pageData) {
        // Each non-empty page is appended and the next load is requested from the new count; the
        // first empty or null page ends the chain and scrolls to the playing track.
        if (pageData != null && pageData.size() > 0) {
            adapter.addItems(pageData);
            adapter.notifyDataSetChanged();
            updateCount();
            loadData(adapter.getCount());
        } else {
            selectCurrentPlaying();
        }
    }

    /* The select-bar actions under the names this screen and its presenter call them by. */

    public void exitSelectMode() {
        onItemCheck();
    }

    public void exitSelection() {
        onItemCheck();
    }

    public void selectAll() {
        onItemOpen();
    }

    public void unselectAll() {
        onItemShare();
    }
}
