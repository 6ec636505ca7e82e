/*
 * Shows the loved-songs list, builds it from MediaDataManager using LoveSongManager's ids, and
 * sorts it by the SortBar choice. It also drives select mode, copy or cut to a device, removal
 * from favorites and a small play control bar. createLoadingState replaces dataList and runs
 * either through the LoadingDelegate base or on a TaskExecutor thread from loadData, which then
 * fills the adapter through the delegate's handler. Selection state lives in the adapter, and
 * updateCount plus the listener callbacks keep the SelectBar header and the host PanelListener in
 * step with it. When songs leave the list, the shared PersistDataManager queue is pruned and
 * playback can move to the next song that survives.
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
import com.pelnemex.common.thread.TaskExecutor;
import com.pelnemex.airmoreplus.action.CopyLogic;
import com.pelnemex.airmoreplus.action.FavoriteRemover;
import com.pelnemex.airmoreplus.data.AllDataManager;
import com.pelnemex.airmoreplus.data.AppSettings;
import com.pelnemex.airmoreplus.data.LoveSongManager;
import com.pelnemex.airmoreplus.data.MediaDataManager;
import com.pelnemex.airmoreplus.event.ResultMessage;
import com.pelnemex.airmoreplus.sort.FileDateComparator;
import com.pelnemex.airmoreplus.sort.FileNameComparator;
import com.pelnemex.airmoreplus.sort.FileSizeComparator;
import com.pelnemex.airmoreplus.ui.activity.PlayMusicActivity;
import com.pelnemex.airmoreplus.ui.activity.file.SearchActivity;
import com.pelnemex.airmoreplus.ui.adapter2.ItemAdapter;
import com.pelnemex.airmoreplus.ui.binding.LoadingDelegate;
import com.pelnemex.airmoreplus.ui.dialog2.ScrollPositionUtil;
import com.pelnemex.airmoreplus.ui.filelist.MusicControlBar;
import com.pelnemex.airmoreplus.ui.filelist.SelectBar;
import com.pelnemex.airmoreplus.ui.filelist.SortBar;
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
import com.pelnemex.mvpframe.view.DataObserver;
import com.media.data.model.AudioItem;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

/**
 * @brief 主界面音乐列表(搜索、添加到列表、删除)
 */

public class MusicListFragment2 extends LoadingDelegate implements ScrollListener, SortSelectListener, FileActionListener {

    private PanelListener callback;
    private SortPopup popupMenu;

    public SelectBar header;
    public PullLayout pullLayout;
    public ListView listView;
    public SortBar sortSelector;
    private RelativeLayout controlLayout;
    public MusicControlBar playControl;
    public ItemAdapter adapter;

    /**
     * Replaced on every load; the adapter is filled from it through addItems, and sorting works on
     * the adapter's items rather than on this list.
     */
    private List<AudioItem> dataList;

    private Activity activity;

    private String TAG = "MusicLoveListDlg";

    //file change listener
    private DataObserver<Integer> dataObserver = new DataObserver<Integer>() {
        @Override
        public void onChanged(Integer object) {
            // Item changes refresh the counts only while select mode is on.
            if (adapter.isSelectMode()) {
                updateCount();
            }
        }
    };

    /**
     * When select mode is on, onItemCheck turns it off; MusicWrapFragment calls this on every page
     * change.
     */
    public void refreshIfEditing() {
        if (hasContentView()) {
            if (adapter.isSelectMode()) onItemCheck();
        }
    }

    @Override
    public void initViews() {
        activity = this.getHostActivity();
        // The host activity must implement PanelListener, or this cast throws ClassCastException.
        callback = (PanelListener) getHostActivity();
        super.initViews();
    }

    @Override
    public StateLayout.ViewState createLoadingState() {
        //结束之前可能加载数据操作
        cancelLoad();
        // The previous list is emptied and then replaced by a fresh query.
        if (dataList != null) {
            dataList.clear();
        }
        // A null result maps to ERROR, an empty list to EMPTY, and anything else to SUCCEED.
        dataList = MediaDataManager.getInstance().queryLovedSongs(getHostActivity(), LoveSongManager.getInstance().getLoveSongIds(), true);
        Log.d(TAG, "mLoadData:" + (dataList == null ? "null" : dataList.size()));
        if (dataList == null) {
            return StateLayout.ViewState.ERROR;
        }
        if (dataList.size() <= 0) {
            return StateLayout.ViewState.EMPTY;
        }
        return StateLayout.ViewState.SUCCEED;
    }

    @Override
    protected View onCreateContentView() {
        View contentView = inflater.inflate(R.layout.fragment_music, null);

        header = new SelectBar(contentView);
        header.setListener(this);

        pullLayout = ButterKnife.findById(contentView, R.id.pull_layout);
        listView = ButterKnife.findById(pullLayout, R.id.lv_list);

        sortSelector = new SortBar(pullLayout);
        sortSelector.setListener(this);

        controlLayout = ButterKnife.findById(contentView, R.id.rl_music_control);
        playControl = new MusicControlBar(contentView);
        playControl.setListener(this);

        //文件适配器
        adapter = new ItemAdapter<>(getHostActivity(), 5);
        // dataList may already hold songs from createLoadingState, so the new adapter starts with
        // them.
        adapter.addItems(dataList);
        adapter.setDataObserver(dataObserver);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // In select mode a tap toggles that row's check; otherwise playback starts from
                // the tapped row.
                if (adapter.isSelectMode()) {
                    adapter.toggleSelect(position);
                    updateCount();
                } else {
                    //打开歌曲信息
                    playItem(position);
                }
            }
        });

        //下拉刷新监听
        pullLayout.setPullDownType(2);
        pullLayout.setOnRefreshListener(new PullLayout.PullRefreshListener() {
            @Override
            public void onRefresh() {
                // A pull-down refresh reloads on a worker thread through loadData.
                loadData();
            }
        });
        return contentView;
    }

    @Override
    public void onLoadFinished(StateLayout.ViewState viewState) {
        Log.d(TAG, "onLoadFinished");
        if (adapter != null) {
            adapter.clearItems();
            adapter.addItems(dataList);
            sortList();
            adapter.notifyDataSetChanged();
            MusicInfo musicInfo = PersistDataManager.getInstance().getCurrentMusic();
            if (musicInfo != null) {
                playControl.setMusicInfo(musicInfo);
            } else if (adapter.getCount() > 0) {
                playControl.setMusicInfo((MusicInfo) null);
                playControl.showSongPrompt();
            } else {
                playControl.setMusicInfo((MusicInfo) null);
            }
        }
        // updateCount is called even when adapter is null, because it does its own null check.
        updateCount();
    }

    /**
     * Sorts the adapter's own item list in place: type 0 sorts by date, 1 by name and 2 by size,
     * and any other value keeps the order. It returns early when there is no sort bar, no adapter
     * or no items. Callers run it before notifyDataSetChanged so the list redraws already sorted.
     */
    private void sortList() {
        if (sortSelector == null || adapter == null || adapter.getCount() == 0) {
            return;
        }
        switch (sortSelector.getSortType()) {
            case 0:
                Collections.sort(adapter.getItems(), new FileDateComparator());
                break;
            case 1:
                Collections.sort(adapter.getItems(), new FileNameComparator());
                break;
            case 2:
                Collections.sort(adapter.getItems(), new FileSizeComparator());
                break;
            default:
                break;
        }
    }

    public void reloadAll() {
        // Calls the base's showLoading and then hideLoading back to back.
        showLoading();
        hideLoading();
    }

    public void loadData() {
        // The query runs on a worker thread. The adapter is then updated through the delegate's
        // handler, and only if the delegate is not destroyed and still has its content view.
        TaskExecutor.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                final StateLayout.ViewState state = createLoadingState();
                if (isDestroyed()) {
                    return;
                }
                if (!hasContentView()) {
                    return;
                }
                getHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        adapter.clearItems();
                        adapter.addItems(dataList);
                        sortList();
                        adapter.notifyDataSetChanged();
                        pullLayout.finishRefresh(0);
                        // When the reload did not succeed (empty or error), select mode is turned
                        // off and reloadAll runs.
                        if (state != StateLayout.ViewState.SUCCEED) {
                            onItemCheck();
                            reloadAll();
                        }
                        updateCount();
                    }
                });
            }
        });
    }

    /**
     * With no adapter or no items, select mode is turned off and reloadAll runs after 50 ms.
     * Otherwise a background loadData runs, and the current rows stay on screen until the new list
     * is posted.
     */
    public void reloadIfNeeded() {
        if (this.adapter == null || this.adapter.getCount() == 0) {
            getHandler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    onItemCheck();
                    reloadAll();
                }
            }, 50);
        } else {
            loadData();
        }
    }

    /**
     * In select mode, the header gets the selected and total counts, and the host gets the
     * selected count with -1 as its second argument. For example, 3 of 10 selected gives
     * updateSelectState(3, 10) and onRangeChanged(3, -1). The count label is updated in every
     * mode.
     */
    private void updateCount() {
        if (adapter != null) {
            //调整顶部title
            int selectNum = adapter.getSelectedItems().size();
            int totalNum = adapter.getCount();
            if (adapter.isSelectMode()) {
                header.updateSelectState(selectNum, totalNum);
                //调整底部
                callback.onRangeChanged(selectNum, -1);
            }
            String countStr = activity.getString(R.string.music_count, String.valueOf(adapter.getCount()));
            header.setCount(countStr);
        }
    }

    /**
     * Turns select mode off. It re-enables pull scrolling, shows the control bar, clears every
     * check, puts the header in normal mode and tells the host onPanelOpen.
     */
    @Override
    public void onItemCheck() {
        if (hasContentView()) {
            pullLayout.setScroll(true);
            controlLayout.setVisibility(View.VISIBLE);
            adapter.setSelectMode(false);
            adapter.unselectAll();
            header.showNormalMode();
            callback.onPanelOpen();
        }
    }

    /**
     * Turns select mode on. It disables pull scrolling, hides the control bar, refreshes the
     * counts, shows the header's select-all mode and tells the host onPanelClose.
     */
    @Override
    public void onItemDelete() {
        if (hasContentView()) {
            pullLayout.setScroll(false);
            controlLayout.setVisibility(View.GONE);
            adapter.setSelectMode(true);
            updateCount();
            header.showSelectAllMode();
            callback.onPanelClose();
        }
    }

    /**
     * Checks every row, and the header switches to its cancel-all mode.
     */
    @Override
    public void onItemOpen() {
        if (hasContentView()) {
            adapter.selectAll();
            updateCount();
            header.showCancelAllMode();
        }
    }

    /**
     * Clears every check but stays in select mode, with the header back in select-all mode.
     */
    @Override
    public void onItemShare() {
        if (hasContentView()) {
            adapter.unselectAll();
            updateCount();
            header.showSelectAllMode();
        }
    }

    /**
     * Opens SearchActivity over the current list. The items go through the AllDataManager
     * singleton rather than the intent, and are set before startActivity.
     */
    @Override
    public void onDismiss() {
        Intent i = new Intent(activity, SearchActivity.class);
        i.putExtra("FileType", 3);
        i.putExtra("DataSourceFrom", 5);
        i.putExtra("DataSourceFavorite", true);//是否来自收藏的数据源
        AllDataManager.getInstance().setItems(adapter.getItems());
        activity.startActivity(i);
    }

    @Override
    public void onSortSelected(int sortType, SortCallback callback) {
        // The popup is built only once, with the first sortType and callback; later calls reuse
        // it, so the first callback stays attached and only the highlighted choice is updated.
        if (popupMenu == null) {
            //sort
            popupMenu = new SortPopup(activity, adapter, sortType, callback);
            popupMenu.anchorView(sortSelector.sortIcon)
                    .offset(-5, -3)
                    .dimEnabled(false)
                    .gravity(Gravity.BOTTOM)
                    .showAnim(null)
                    .dismissAnim(null);
        }
        popupMenu.show();
        popupMenu.updateSelection(sortType);
    }

    public void sendSelected() {
        // The adapter's selected-items list is passed on directly here, whereas cutToDevice copies
        // it because it later removes those items from the adapter.
        final List<AudioItem> selectList = adapter.getSelectedItems();
        if (selectList.size() > 0) {
            CopyLogic clogic = new CopyLogic(this.getHostActivity());
            clogic.setCallback(new CopyLogic.CopyResultCallback() {
                @Override
                public void onResult(int result) {
                    // Whatever the copy result, all checks are cleared and select mode is turned
                    // off.
                    onItemShare();
                    onItemCheck();
                }
            });
            //所有逻辑等判断后在执行
            clogic.copyToDevice(selectList, 3, false);
        }
    }

    public void cutToDevice() {
        // A copy of the selection is taken so it stays fixed while the same songs are removed from
        // the adapter's items in the callback.
        final List<AudioItem> selectList = new ArrayList<>(adapter.getSelectedItems());
        if (selectList.size() > 0) {
            CopyLogic clogic = new CopyLogic(this.getHostActivity());
            clogic.setCallback(new CopyLogic.CopyResultCallback() {
                @Override
                public void onResult(int result) {
                    // The playback queue is pruned before the result is checked, so this step runs
                    // whatever the result is.
                    stopPlaybackIfRemoved(selectList);
                    // Only a positive result removes the songs from the list and the favorites and
                    // posts the removal event.
                    if (result > 0) {
                        adapter.getItems().removeAll(selectList);
                        FavoriteRemover.removeFromFavorites(selectList);
                        postRemovedEvent(selectList);
                    }
                    onItemShare();
                    onItemCheck();
                    // When the list ends up empty, reloadAll runs.
                    if (adapter.getCount() == 0) {
                        MusicListFragment2.this.reloadAll();
                    }
                }
            });
            //所有逻辑等判断后在执行
            clogic.copyToDevice(selectList, 3, true);
        }
    }

    public void deleteSelected() {
        // FavoriteRemover removes the selected songs. Its callback uses the selection captured
        // here, not the removedItems argument it receives, to prune the queue and the list before
        // turning select mode off.
        final List<AudioItem> selectList = adapter.getSelectedItems();
        FavoriteRemover AdHelper = new FavoriteRemover(activity);
        AdHelper.setCallback(new FavoriteRemover.RemoveCallback() {
            @Override
            public void onRemoved(List<AudioItem> removedItems) {
                stopPlaybackIfRemoved(selectList);
                adapter.getItems().removeAll(selectList);
                onItemShare();
                onItemCheck();
                if (adapter.getCount() == 0) {
                    MusicListFragment2.this.reloadAll();
                }
            }
        });
        AdHelper.removeItems(selectList, true);
    }

    /**
     * Acts only when the current track came from this list, marked by nFrom 5 as toMusicInfo sets
     * it. Example: the queue is [A,B,C,D] and B plays at index 1. Removing B and C gives
     * removedInQueue [B,C], and the search from index 1 skips B and C and finds D. The queue is
     * stored as [A,D] and D is played. Removing only A finds B, the current track, so the queue is
     * stored without A and playback does not switch.
     */
    private void stopPlaybackIfRemoved(List<AudioItem> removedList) {
        MusicInfo musicInfo = PersistDataManager.getInstance().getCurrentMusic();
        int position = PersistDataManager.getInstance().getPlayIndex();

        if (musicInfo == null || musicInfo.nFrom != 5) {
            return;
        }
        List<Integer> removedIds = new ArrayList<>();
        for (AudioItem item : removedList) {
            removedIds.add(Integer.valueOf(item.id));
        }
        List<MusicInfo> queue = PersistDataManager.getInstance().getMusicList();
        List<MusicInfo> removedInQueue = filterMatching(queue, removedIds);
        MusicInfo nextMusic = findNextUnremoved(queue, musicInfo, position, removedIds);
        // The play state is read before the queue changes; state 3 leads to setSwitching(false)
        // before playById.
        int playingId = PersistDataManager.getInstance().getPlayState();

        if (removedInQueue.size() <= 0) {
            return;
        }
        // The pruned queue is handed back to PersistDataManager through addMusicList.
        queue.removeAll(removedInQueue);
        PersistDataManager.getInstance().addMusicList(queue);
        // An empty queue, no surviving song, or a survivor that is the current track all end here
        // without switching.
        if (queue.size() <= 0) {
            return;
        }
        if (nextMusic == null) {
            return;
        }
        if (nextMusic.id == musicInfo.id) {
            return;
        }
        if (playingId == 3) {
            PersistDataManager.getInstance().setSwitching(false);
        }
        PersistDataManager.getInstance().playById(nextMusic.id);
        // After the switch, state 2 triggers broadcastState.
        if (PersistDataManager.getInstance().getPlayState() == 2) {
            PersistDataManager.getInstance().broadcastState();
        }
    }

    /**
     * Keeps, in queue order, each candidate whose id appears in ids.
     */
    private List<MusicInfo> filterMatching(List<MusicInfo> candidates, List<Integer> ids) {
        List<MusicInfo> result = new ArrayList<>();
        for (MusicInfo candidate : candidates) {
            if (ids.contains(candidate.id)) {
                result.add(candidate);
            }
        }
        return result;
    }

    /**
     * Searches from currentPosition to the end and then wraps from 0, returning the first song
     * whose id was not removed. An out-of-range position counts as 0, and it returns null when the
     * queue is empty or every song was removed.
     */
    private MusicInfo findNextUnremoved(List<MusicInfo> queue, MusicInfo current, int currentPosition, List<Integer> removedIds) {
        int queueSize = queue.size();
        if (queueSize <= 0) {
            return null;
        }
        if (currentPosition >= queueSize || currentPosition < 0) {
            currentPosition = 0;
        }
        // subList returns views of the queue, so the two halves are not copied.
        List<MusicInfo> front = queue.subList(0, currentPosition);
        List<MusicInfo> tail = queue.subList(currentPosition, queueSize);
        for (int index = 0; index < tail.size(); index++) {
            MusicInfo candidate = tail.get(index);
            if (!removedIds.contains(candidate.id)) {
                return candidate;
            }
        }
        for (int index = 0; index < front.size(); index++) {
            MusicInfo candidate = front.get(index);
            if (!removedIds.contains(candidate.id)) {
                return candidate;
            }
        }
        return null;
    }

    private void postRemovedEvent(List<AudioItem> selectList) {
        ResultMessage msg;
        // Posts a type-3 ResultMessage carrying the moved songs on the default EventBus.
        msg = new ResultMessage(3, selectList);
        EventBus.getDefault().post(msg);
    }

    /**
     * Only local tracks in play state 2 or 3 are followed; network URLs return early. The scan
     * scrolls to the first row whose numeric id equals the current track's id.
     */
    public void restorePlaybackSelection() {
        if (this.isDestroyed()) {
            return;
        }
        if (!hasContentView()) {
            return;
        }
        MusicInfo musicInfo = PersistDataManager.getInstance().getCurrentMusic();
        int playId = PersistDataManager.getInstance().getPlayState();
        if (musicInfo == null || URLUtil.isNetworkUrl(musicInfo.path)) {
            return;
        }
        if ((playId == 2 || playId == 3)) {
            for (int i = 0; i < adapter.getCount(); i++) {
                AudioItem musicItem = (AudioItem) adapter.getItem(i);
                int itemId = Integer.valueOf(musicItem.id);
                if (musicInfo.id == itemId) {
                    this.scrollToPosition(i);
                    break;
                }
            }
        }
    }

    /**
     * Measures the first visible row's top and height (0 when no row is laid out) and asks
     * ScrollPositionUtil for a target row (first) and top offset (second). It returns when the
     * list is already there; otherwise it applies the target after 100 ms.
     */
    public void scrollToPosition(int position) {
        if (this.listView == null) {
            return;
        }
        int firstVisibleItemPosition = this.listView.getFirstVisiblePosition();
        int lastVisibleItemPosition = this.listView.getLastVisiblePosition();
        int itemCount = adapter.getCount();
        View firstVisibleItemView = this.listView.getChildAt(0);
        int firstItemTop = firstVisibleItemView == null ? 0 : firstVisibleItemView.getTop();
        int itemHeight = firstVisibleItemView == null ? 0 : firstVisibleItemView.getHeight();
        final Pair<Integer, Integer> scrollPosition = ScrollPositionUtil.computeScrollPosition(firstVisibleItemPosition, lastVisibleItemPosition, firstItemTop, itemHeight, itemCount, position);
        Log.d(TAG, "setListViewSelection scrollPosition: " + scrollPosition.first);
        if (firstVisibleItemPosition == scrollPosition.first && scrollPosition.second == firstItemTop) {
            return;
        }
        getHandler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!isDestroyed()) {
                    pullLayout.reset();
                    // The pull layout is reset and the adapter reattached before
                    // setSelectionFromTop moves the list to the target.
                    listView.setAdapter(adapter);
                    listView.setSelectionFromTop(scrollPosition.first, scrollPosition.second);
                    adapter.notifyDataSetChanged();
                }
            }
        }, 100);
    }

    /**
     * Stamps nFrom 5, which stopPlaybackIfRemoved uses to recognise tracks from this list.
     */
    public MusicInfo toMusicInfo(AudioItem ai) {
        MusicInfo mi = new MusicInfo();
        mi.id = Integer.valueOf(ai.id);
        mi.title = ai.title;
        mi.size = ai.size;
        mi.path = ai.path;
        mi.nFrom = 5;
        mi.artist = ai.artist;
        mi.album = ai.album;
        return mi;
    }

    public List<MusicInfo> toMusicInfoList(List<AudioItem> ais) {
        List<MusicInfo> mis = new ArrayList<>();
        for (AudioItem ai : ais) {
            mis.add(toMusicInfo(ai));
        }
        return mis;
    }

    /**
     * The list is built off the main thread from a copy of the adapter items taken at the click,
     * which position indexes.
     */
    private void playItem(final int position) {
        final List<AudioItem> snapshot = new ArrayList<>(adapter.getItems());
        TaskExecutor.getPool("PlayMusicThreadPool").execute(new Runnable() {
            @Override
            public void run() {
                List<MusicInfo> musicInfos = MusicListFragment2.this.toMusicInfoList(snapshot);
                PlayMusicActivity.launchPlayer(activity, musicInfos, musicInfos.get(position).id);
            }
        });
    }

    /**
     * Builds the queue from the adapter's current items on the calling thread and opens the player
     * at playId.
     */
    private void playAt(int playId) {
        List<MusicInfo> infos = toMusicInfoList(adapter.getItems());
        PlayMusicActivity.launchPlayer(activity, infos, playId);
    }

    /**
     * With a current track, state 2 (playing) pauses and any other resumes. With no track yet, this
     * list is queued and the bar's song is played.
     */
    @Override
    public void onScrollStart() {
        if (PersistDataManager.getInstance().getCurrentMusic() != null) {
            if (PersistDataManager.getInstance().getPlayState() == 2) {
                PersistDataManager.getInstance().pause();
            } else {
                PersistDataManager.getInstance().replay();
            }
        } else {
            if (playControl.musicInfo != null) {
                // Before the first play, the play mode stored in AppSettings is applied.
                PersistDataManager.getInstance().setPlayMode(AppSettings.getInstance().getMusicPlayMode());
                List<MusicInfo> infos = toMusicInfoList(adapter.getItems());
                PersistDataManager.getInstance().addMusicList(infos);
                PersistDataManager.getInstance().playById(playControl.musicInfo.id);
            }
        }
    }

    /**
     * Opens the player screen only when the bar holds a song. With no current track, the queue is
     * built from this list and starts at the bar's song. Otherwise the existing queue opens at its
     * current track.
     */
    @Override
    public void onScrollEnd() {
        if (playControl.musicInfo != null) {
            if (PersistDataManager.getInstance().getCurrentMusic() == null) {
                playAt(playControl.musicInfo.id);
            } else {
                List<MusicInfo> infos = PersistDataManager.getInstance().getMusicList();
                int playId = PersistDataManager.getInstance().getCurrentMusic().id;
                PlayMusicActivity.launchPlayer(activity, infos, playId);
            }
        }
    }

    /* The select-bar actions under the names the presenter calls them by. */

    public void exitSelection() {
        onItemCheck();
    }

    /**
     * Maps to onItemOpen, which checks every row.
     */
    public void selectAll() {
        onItemOpen();
    }
}
