/*
 * Links a MusicListFragment to the audio player. Action-bar codes are routed to view actions, and
 * the progress bar is driven from MusicAdapter.MSG_TICK messages. Play-state broadcasts are
 * followed through a local receiver, and transfer-complete and deletion events from EventBus
 * update the list. onInit builds a MusicAdapter on the presenter's handler, registers the receiver
 * and EventBus, and builds the list; onDestroy undoes both registrations and releases
 * ConnectionManager. PersistDataManager supplies the current track, duration, position and play
 * state. When autoPlay is set, transfer events are ignored and the empty USB hint is shown at
 * start.
 */
package com.pelnemex.airmoreplus.ui.browse;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.pelnemex.airmoreplus.event.ResultMessage;
import com.pelnemex.airmoreplus.data.AllDataManager;
import com.pelnemex.airmoreplus.sort.FileDateComparator;
import com.pelnemex.airmoreplus.sort.FileNameComparator;
import com.pelnemex.airmoreplus.sort.FileSizeComparator;
import com.pelnemex.airmoreplus.transfer.bus.event.TransferEvent;
import com.pelnemex.airmoreplus.ui.adapter3.ConnectionManager;
import com.pelnemex.airmoreplus.ui.album.MusicListFragment;
import com.pelnemex.audioplayer.helper.MusicAdapter;
import com.pelnemex.audioplayer.model.MusicInfo;
import com.pelnemex.audioplayer.service.PersistDataManager;
import com.pelnemex.mvpframe.presenter.FragmentPresenter;
import com.pelnemex.samba.SmbFileInfo;

import java.util.Collections;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class DevMusicPresenter extends FragmentPresenter<MusicListFragment> {

    private final String tag = "DevMusicFragment";
    /**
     * Set by newInstance before initialization; read in onInit and in onTransferEvent.
     */
    public boolean autoPlay = false;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Created along with the presenter, so the same instance is registered in onInit and
     * unregistered in onDestroy.
     */
    private MusicPlayReceiver playReceiver = new MusicPlayReceiver();
    /**
     * Presenter-owned and built on the handler, separate from view.musicAdapter, which is the list
     * adapter; the play-state broadcasts start and stop it.
     */
    private MusicAdapter musicAdapter;

    @Override
    protected Class<MusicListFragment> getDelegateClass() {
        return MusicListFragment.class;
    }

    @Override
    protected void handleMessage(Message msg) {
        super.handleMessage(msg);
        if (isViewAttached()) {
            // action bar commands and player progress updates
            switch (msg.what) {
                case 3:
                    view.onItemShare();
                    break;
                case 5:
                    view.exitEditModeIfNeeded();
                    break;
                case 7:
                    view.deleteWithDialog();
                    break;
                case 35:
                    view.transferSelected();
                    break;
                case 39:
                    view.deleteSelectedWithFiles();
                    break;
                case MusicAdapter.MSG_TICK:
                    // Ticks are ignored until both the player bar and its progress bar exist.
                    if (view.playerBar == null || view.playerBar.progressBar == null) {
                        return;
                    }
                    // Progress is derived from getDuration() as the total and getPosition() as
                    // the position, as read here; for example 30 over 120 gives 25.
                    int duration = PersistDataManager.getInstance().getDuration();
                    // A duration of zero or less would divide by zero below, so the bar is reset
                    // to 0 instead.
                    if (duration <= 0) {
                        view.playerBar.progressBar.setProgress(0);
                    } else {
                        int pos = PersistDataManager.getInstance().getPosition();
                        // Multiplying before dividing keeps integer precision: pos 45 with
                        // duration 200 gives 4500 / 200 = 22, whereas 45 / 200 * 100 would give 0.
                        int progress = pos * 100 / duration;
                        view.playerBar.progressBar.setProgress(progress);
                    }
                    break;
            }
        }
    }

    @Override
    protected void onInit() {
        super.onInit();

        //initialize broadcast related
        IntentFilter iF = new IntentFilter("com.pelnemex.music.broadcast");
        // Only this one action is matched, and onReceive checks the same string again.
        iF.addAction("com.pelnemex.music.broadcast");

        // The adapter exists before the receiver is registered; states 2, 3 and 4 in onReceive
        // call it without a null check.
        musicAdapter = new MusicAdapter(getHandler());
        // Only play state 2 puts the adapter into the playing state at startup.
        if (PersistDataManager.getInstance().getPlayState() == 2) {
            musicAdapter.start();
        }

        // localBroadcastManager is kept for the unregister in onDestroy, which therefore relies on
        // onInit having run.
        localBroadcastManager = LocalBroadcastManager.getInstance(getActivity());
        localBroadcastManager.registerReceiver(playReceiver, iF);

        if (autoPlay) {
            view.showUsbEmptyHint();
        }
        view.initMusicList();

        EventBus.getDefault().register(this);
    }

    @Override
    public void onResume() {
        super.onResume();

        if (isViewAttached()) {
            //current playing id update
            if (view.playerBar != null) {
                view.playerBar.setMusicInfo(PersistDataManager.getInstance().getCurrentMusic());
            }
            view.scrollToPlaying();

            // The shared paused flag makes the list rebuild on resume. The flag is then cleared on
            // every resume, whether or not the view is attached.
            if (AllDataManager.getInstance().paused) {
                view.initMusicList();
            }
        }

        AllDataManager.getInstance().paused = false;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        localBroadcastManager.unregisterReceiver(playReceiver);
        EventBus.getDefault().unregister(this);

        ConnectionManager.getInstance().release();
    }

    @Subscribe
    public void onTransferEvent(final TransferEvent event) {
        // Instances created with autoPlay never react to transfers.
        if (autoPlay) return;

        // Only state 15 with an attached content view goes on; fileType must be 3 and transferType
        // 0 or 1, and any other value returns early.
        if (event.state == 15 && isViewAttached() && view.hasContentView()) {
            if (event.fileType != 3) return;
            if (event.transferType != 0 && event.transferType != 1)
                return;

            getHandler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    // A missing or empty list gets refreshControls instead of a single inserted
                    // item.
                    if (view.musicAdapter == null || view.musicAdapter.getCount() == 0) {
                        view.refreshControls();
                        return;
                    }

                    view.musicAdapter.addItem(event.extra);

                    //sort adapter data
                    switch (view.sortMenu.getSortType()) {
                        case 0:
                            Collections.sort(view.musicAdapter.getItems(), new FileDateComparator());
                            break;
                        case 1:
                            Collections.sort(view.musicAdapter.getItems(), new FileNameComparator());
                            break;
                        case 2:
                            Collections.sort(view.musicAdapter.getItems(), new FileSizeComparator());
                            break;
                    }
                    view.musicAdapter.notifyDataSetChanged();

                    view.updateCountHint();

                }
            }, 50);
        }
    }

    @Subscribe
    public void onModelDeletedEvent(final ResultMessage result) {
        // Only result code 98 is handled here; code 99 is DevFilePresenter's.
        if (98 != result.code)
            return;

        if (!isViewAttached() || view.musicAdapter == null) return;
        getHandler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // For this code, the payload must be an SmbFileInfo, or the cast throws
                // ClassCastException inside the delayed runnable.
                view.removeMusic((SmbFileInfo) result.payload);
                view.musicAdapter.notifyDataSetChanged();
                // An emptied list is reloaded rather than left blank.
                if (view.musicAdapter.getCount() == 0) {
                    view.reloadMusicList();
                }
            }
        }, 50);
    }

    /**
     * Maps play-state broadcasts onto the player bar, the presenter's MusicAdapter and the list;
     * it does nothing once the view is detached.
     */
    private class MusicPlayReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            if (!isViewAttached()) {
                return;
            }

            if (intent.getAction().equals("com.pelnemex.music.broadcast")) {
                // musicInfo stays a fresh, empty MusicInfo unless the intent carries a "music"
                // bundle, in which case that bundle's "music" parcelable replaces it.
                MusicInfo musicInfo = new MusicInfo();
                Bundle bundle = intent.getBundleExtra("music");
                if (bundle != null) {
                    musicInfo = bundle.getParcelable("music");
                }
                // An intent without PLAY_STATE_NAME reads as -1, so it is handled like playback
                // completed.
                int playState = intent.getIntExtra("PLAY_STATE_NAME", -1);
                Log.d(tag, "onReceive playState:" + playState);
                switch (playState) {
                    case -1: // playback completed
                        if (view.playerBar != null) {
                            view.playerBar.setPlaying(false);
                        }
                        if (musicAdapter != null) {
                            musicAdapter.stop();
                        }
                        if (view.musicAdapter != null) {
                            view.musicAdapter.notifyDataSetChanged();
                        }
                        break;
                    case 0: // stopped
                        if (view.playerBar != null) {
                            view.playerBar.setMusicInfo(musicInfo);
                        }
                        break;
                    case 1: // play
                        if (view.playerBar != null) {
                            view.playerBar.setMusicInfo(musicInfo);
                        }
                        view.scrollToPlaying();
                        break;
                    case 2: // started
                        if (view.playerBar != null) {
                            view.playerBar.setPlaying(true);
                            // Here and in state 3, the adapter is started or stopped only when a
                            // player bar is present.
                            musicAdapter.start();
                        }
                        if (view.musicAdapter != null) {
                            view.musicAdapter.notifyDataSetChanged();
                        }
                        break;
                    case 3: // paused
                        if (view.playerBar != null) {
                            view.playerBar.setPlaying(false);
                            musicAdapter.stop();
                        }
                        if (view.musicAdapter != null) {
                            view.musicAdapter.notifyDataSetChanged();
                        }
                        break;
                    case 4: // playing file deleted
                        // This stops the adapter only; the player bar and the list are left as
                        // they are.
                        musicAdapter.stop();
                        break;
                    default:
                        break;
                }
            }
        }
    }

    @Override
    public boolean onBackPressed() {
        // Back is consumed only to leave edit mode; otherwise false lets the host handle it.
        if (isViewAttached() && view.hasContentView()) {
            if (view.musicAdapter.isEditMode()) {
                view.exitEditModeIfNeeded();
                return true;
            }
        }

        return false;
    }

    public static DevMusicPresenter newInstance(boolean isAutoPlay) {
        DevMusicPresenter presenter = new DevMusicPresenter();
        presenter.autoPlay = isAutoPlay;
        return presenter;
    }
}
