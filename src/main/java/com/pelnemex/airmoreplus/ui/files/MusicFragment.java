/*
 * Presents a music list through a MusicListFragment delegate. Handler messages become list actions
 * on the delegate, and each MusicAdapter.MSG_TICK moves the player bar's progress using
 * PersistDataManager. Playback broadcasts on the music action keep the bar, the selection and the
 * musicPlayer helper in step. From the EventBus, finished transfers are inserted and re-sorted,
 * and deletion results are removed; both updates run 50 ms later on the presenter's handler.
 * onInit registers the receiver and the bus, and onDestroy releases both.
 */
package com.pelnemex.airmoreplus.ui.files;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.pelnemex.airmoreplus.data.AllDataManager;
import com.pelnemex.airmoreplus.event.ResultMessage;
import com.pelnemex.airmoreplus.sort.FileDateComparator;
import com.pelnemex.airmoreplus.sort.FileNameComparator;
import com.pelnemex.airmoreplus.sort.FileSizeComparator;
import com.pelnemex.airmoreplus.transfer.bus.event.TransferEvent;
import com.pelnemex.airmoreplus.ui.media.list.MusicListFragment;
import com.pelnemex.audioplayer.helper.MusicAdapter;
import com.pelnemex.audioplayer.model.MusicInfo;
import com.pelnemex.audioplayer.service.PersistDataManager;
import com.pelnemex.mvpframe.presenter.FragmentPresenter;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class MusicFragment extends FragmentPresenter<MusicListFragment> {

    /**
     * Stays null until onInit creates it. onInit and the playback receiver start and stop it.
     */
    private MusicAdapter musicPlayer;
    private final String tag = "MusicFragment";
    private LocalBroadcastManager localBroadcastManager;

    /**
     * Created along with the presenter, so onInit registers and onDestroy unregisters the very
     * same instance.
     */
    private PlayStateReceiver receiver = new PlayStateReceiver();

    @Override
    protected Class<MusicListFragment> getDelegateClass() {
        return MusicListFragment.class;
    }

    /**
     * super runs first. While no view is attached, the message is dropped. Codes 33 and 36 share
     * the send path and 37 and 40 share the cut path; any other code is ignored.
     */
    @Override
    protected void handleMessage(Message msg) {
        super.handleMessage(msg);
        if (!isViewAttached()) {
            return;
        }
        switch (msg.what) {
            case 7:
                this.viewDelegate.deleteSelected();
                break;
            case 5:
                this.viewDelegate.exitSelection();
                break;
            case 3:
                this.viewDelegate.selectAll();
                break;
            case 33:
            case 36:
                this.viewDelegate.sendSelected();
                break;
            case 37:
            case 40:
                this.viewDelegate.cutToDevice();
                break;
            case MusicAdapter.MSG_TICK:
                // The progress is a percentage: position * 100 / duration, e.g. 3 s of 12 s
                // gives 25. A duration of zero or less would divide by zero, so it shows 0 instead.
                if (((MusicListFragment)viewDelegate).playerBar != null && ((MusicListFragment)viewDelegate).playerBar.progressBar != null) {
                    int total = PersistDataManager.getInstance().getDuration();
                    if (total <= 0) {
                        ((MusicListFragment)viewDelegate).playerBar.progressBar.setProgress(0);
                    } else {
                        int index = PersistDataManager.getInstance().getPosition();
                        ((MusicListFragment)viewDelegate).playerBar.progressBar.setProgress(index * 100 / total);
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * super runs first so the delegate exists. Then come the broadcast manager and the helper, and
     * last the two registrations that onDestroy undoes.
     */
    @Override
    protected void onInit() {
        super.onInit();

        localBroadcastManager = LocalBroadcastManager.getInstance(getActivity());

        // The helper receives this presenter's handler, and handleMessage reacts to
        // MusicAdapter.MSG_TICK on that handler.
        musicPlayer = new MusicAdapter(getHandler());
        // A persisted play state of 2 is the value the receiver answers with
        // updatePlayState(true). It starts the helper at once, so progress moves without waiting
        // for a broadcast.
        int playIndex = PersistDataManager.getInstance().getPlayState();
        if (2 == playIndex) {
            musicPlayer.start();
        }

        // The load starts before the receiver and bus are registered, so the first broadcast or
        // event finds the delegate already holding its data.
        viewDelegate.hideLoading();

        IntentFilter filter = new IntentFilter("com.pelnemex.music.broadcast");
        filter.addAction("com.pelnemex.music.broadcast");
        localBroadcastManager.registerReceiver(receiver, filter);

        // From here on, onTransferEvent and onModelDeletedEvent can be called until onDestroy
        // unregisters.
        EventBus.getDefault().register(this);
    }

    /**
     * Each time the screen resumes, the bar shows the persisted current track.
     * AllDataManager.ready acts as a one-shot request: it allows at most one refreshOnShow and is
     * cleared on every resume, even with no view attached, so a request made then is dropped.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (isViewAttached()) {
            if (((MusicListFragment)viewDelegate).playerBar != null) {
                ((MusicListFragment)viewDelegate).playerBar.updateMusic(PersistDataManager.getInstance().getCurrentMusic());
            }

            if (AllDataManager.getInstance().ready) {
                viewDelegate.refreshOnShow();
            }
        }
        AllDataManager.getInstance().ready = false;
    }

    /**
     * Undoes both registrations made in onInit.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        localBroadcastManager.unregisterReceiver(receiver);
        EventBus.getDefault().unregister(this);
    }


    /**
     * Only events with state 15, file type 3 and transfer type 2 or 3 are handled, and only when
     * the view is attached and showing content. EventBus's default mode delivers on the posting
     * thread, so the posted runnable moves the list change onto this presenter's handler, 50 ms
     * later.
     */
    @Subscribe
    public void onTransferEvent(final TransferEvent event) {
        if (event.state != 15) {
            return;
        }
        if (!isViewAttached()) {
            return;
        }

        if (viewDelegate.hasContentView() && event.fileType == 3) {

            if (event.transferType == 2 ||
                    event.transferType == 3) {
                getHandler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // A missing or empty adapter is not patched: refreshEmptyState handles
                        // that case, and the event's item is not added.
                        if (((MusicListFragment)viewDelegate).adapter == null || ((MusicListFragment)viewDelegate).adapter.getCount() == 0) {
                            viewDelegate.refreshEmptyState();
                            return;
                        }

                        ((MusicListFragment)viewDelegate).adapter.addItem(event.extra);
                        // After addItem, the list is re-sorted by the controller's current type: 0
                        // by date, 1 by name, 2 by size. Any other type keeps the order addItem
                        // left.
                        switch (((MusicListFragment)viewDelegate).sortController.getSortType()) {
                            case 0:
                                Collections.sort(((MusicListFragment)viewDelegate).adapter.getItems(), new FileDateComparator());
                                break;
                            case 1:
                                Collections.sort(((MusicListFragment)viewDelegate).adapter.getItems(), new FileNameComparator());
                                break;
                            case 2:
                                Collections.sort(((MusicListFragment)viewDelegate).adapter.getItems(), new FileSizeComparator());
                                break;
                        }

                        ((MusicListFragment)viewDelegate).adapter.notifyDataSetChanged();
                        viewDelegate.updateCount();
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
        // Only result code 3 is handled, and only with an attached view and an existing adapter.
        if (msg.code != 3 || !isViewAttached()
                || ((MusicListFragment)viewDelegate).adapter == null) {
            return;
        }

        getHandler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // An ArrayList payload is a batch: removeAll drops every row equal to one of its
                // items. Any other payload removes one equal row. For example, a list of two
                // deleted tracks removes both rows before a single notify.
                if (msg.payload instanceof ArrayList) {
                    ((MusicListFragment)viewDelegate).adapter.getItems().removeAll((Collection) msg.payload);
                } else {
                    ((MusicListFragment)viewDelegate).adapter.getItems().remove(msg.payload);
                }
                ((MusicListFragment)viewDelegate).adapter.notifyDataSetChanged();

                // Once the last row is gone, reloadData runs instead of leaving the list blank.
                if (((MusicListFragment)viewDelegate).adapter.getCount() == 0) {
                    viewDelegate.reloadData();
                }
            }
        }, 50);
    }

    /**
     * Returns true, consuming Back, only while the adapter is in select mode, after leaving
     * selection. Otherwise it returns false so the host handles Back.
     */
    @Override
    public boolean onBackPressed() {
        if (isViewAttached() && viewDelegate.hasContentView() && ((MusicListFragment)viewDelegate).adapter.isSelectMode()) {
            viewDelegate.exitSelection();
            return true;
        }
        return false;
    }

    public static MusicFragment newInstance() {
        return new MusicFragment();
    }

    /**
     * Mirrors playback broadcasts onto the player bar, the list and the helper. It does nothing
     * while no view is attached.
     */
    private class PlayStateReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (!isViewAttached()) {
                return;
            }
            final String action = intent.getAction();
            if (action.equals("com.pelnemex.music.broadcast")) {
                MusicInfo musicInfo = new MusicInfo();
                // Track details arrive as a Parcelable inside a Bundle extra under "music".
                // Without that bundle, an empty MusicInfo goes to the bar.
                Bundle bundle = intent.getBundleExtra("music");
                if (bundle != null) {
                    musicInfo = bundle.getParcelable("music");
                }
                // A missing PLAY_STATE_NAME extra defaults to -1, so such a broadcast is handled
                // as case -1 and stops the helper.
                int playState = intent.getIntExtra("PLAY_STATE_NAME", -1);
                Log.d(tag, "onReceive playState:" + playState);
                // State 0 swaps the shown track, and 1 does the same and reselects the playing
                // row. State 2 marks playing and starts the helper. States -1 and 3 mark stopped
                // and stop it. State 4 only stops it. Where a state marks play or stop, the
                // adapter is redrawn.
                switch (playState) {
                    case 1:
                        // 更新命令面板
                        if (((MusicListFragment)viewDelegate).playerBar != null) {
                            ((MusicListFragment)viewDelegate).playerBar.updateMusic(musicInfo);
                        }
                        viewDelegate.selectCurrentPlaying();
                        break;
                    case 0:
                        if (((MusicListFragment)viewDelegate).playerBar != null) {
                            ((MusicListFragment)viewDelegate).playerBar.updateMusic(musicInfo);
                        }
                        break;
                    case 2:
                        if (((MusicListFragment)viewDelegate).playerBar != null) {
                            ((MusicListFragment)viewDelegate).playerBar.updatePlayState(true);
                            musicPlayer.start();

                        }
                        if (((MusicListFragment)viewDelegate).adapter != null) {
                            ((MusicListFragment)viewDelegate).adapter.notifyDataSetChanged();
                        }
                        break;
                    case -1:
                        if (((MusicListFragment)viewDelegate).playerBar != null) {
                            ((MusicListFragment)viewDelegate).playerBar.updatePlayState(false);
                        }
                        if (musicPlayer != null) {
                            musicPlayer.stop();
                        }
                        if (((MusicListFragment)viewDelegate).adapter != null) {
                            ((MusicListFragment)viewDelegate).adapter.notifyDataSetChanged();
                        }
                        break;
                    case 3:
                        if (((MusicListFragment)viewDelegate).playerBar != null) {
                            ((MusicListFragment)viewDelegate).playerBar.updatePlayState(false);
                            musicPlayer.stop();
                        }
                        if (((MusicListFragment)viewDelegate).adapter != null) {
                            ((MusicListFragment)viewDelegate).adapter.notifyDataSetChanged();
                        }
                        break;
                    case 4:
                        musicPlayer.stop();
                        break;
                    default:
                        break;
                }
            }
        }
    }
}
