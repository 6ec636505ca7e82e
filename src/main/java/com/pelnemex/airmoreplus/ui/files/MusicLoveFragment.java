/*
 * Presents a music list through a MusicListFragment2 delegate. Handler messages become delegate
 * actions, and each MusicAdapter.MSG_TICK updates the play control's progress bar from
 * PersistDataManager. Broadcasts on the music action update the play control, the playing row and
 * the musicPlayer helper. On the EventBus it listens only for deletion results, which it removes
 * from the adapter 50 ms later. onInit registers the receiver and the bus, and onDestroy
 * unregisters them.
 */
package com.pelnemex.airmoreplus.ui.files;

import android.app.Activity;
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
import com.pelnemex.airmoreplus.ui.media.list.MusicListFragment2;
import com.pelnemex.audioplayer.helper.MusicAdapter;
import com.pelnemex.audioplayer.model.MusicInfo;
import com.pelnemex.audioplayer.service.PersistDataManager;
import com.pelnemex.mvpframe.presenter.FragmentPresenter;

import java.util.ArrayList;
import java.util.Collection;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class MusicLoveFragment extends FragmentPresenter<MusicListFragment2> {

    private MusicAdapter musicPlayer;
    /**
     * Set in onInit from getActivity(), and used only to obtain the LocalBroadcastManager.
     */
    private Activity activity;
    private LocalBroadcastManager localBroadcastManager;
    private final String tag = "MusicLoveFragment";

    /**
     * Created along with the presenter, so the same instance is registered in onInit and
     * unregistered in onDestroy.
     */
    private PlayStateReceiver receiver = new PlayStateReceiver();

    @Override
    protected Class<MusicListFragment2> getDelegateClass() {
        return MusicListFragment2.class;
    }

    /**
     * Nothing reaches the delegate once the view is detached. Codes 33 and 36 both send and 37 and
     * 40 both cut; unknown codes do nothing.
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
                // Progress is position * 100 / duration, e.g. 5 s of 20 s gives 25; a duration of zero or less
                // shows 0 to avoid dividing by zero.
                if (((MusicListFragment2)viewDelegate).playControl != null && ((MusicListFragment2)viewDelegate).playControl.progressBar != null) {
                    int total = PersistDataManager.getInstance().getDuration();
                    if (total <= 0) {
                        ((MusicListFragment2)viewDelegate).playControl.progressBar.setProgress(0);
                    } else {
                        int index = PersistDataManager.getInstance().getPosition();
                        ((MusicListFragment2)viewDelegate).playControl.progressBar.setProgress(index * 100 / total);
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * super runs first so the delegate exists. Then come the broadcast manager and the helper
     * bound to this presenter's handler, and last the registrations.
     */
    @Override
    protected void onInit() {
        super.onInit();

        activity = getActivity();

        localBroadcastManager = LocalBroadcastManager.getInstance(activity);

        musicPlayer = new MusicAdapter(getHandler());
        // Play state 2 is the value the receiver answers with updatePlayState(true). It starts the
        // helper at once, so progress resumes without a broadcast.
        int playIndex = PersistDataManager.getInstance().getPlayState();
        if (2 == playIndex) {
            musicPlayer.start();
        }

        viewDelegate.hideLoading();

        IntentFilter filter = new IntentFilter("com.pelnemex.music.broadcast");
        filter.addAction("com.pelnemex.music.broadcast");
        localBroadcastManager.registerReceiver(receiver, filter);
        EventBus.getDefault().register(this);
    }

    /**
     * Each resume shows the persisted current track and reselects the playing row.
     * AllDataManager.busy is a one-shot flag: it allows at most one reloadIfNeeded and is cleared
     * even when no view is attached, so a request made then is lost.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (isViewAttached()) {
            if (((MusicListFragment2)viewDelegate).playControl != null) {
                ((MusicListFragment2)viewDelegate).playControl.updateMusic(PersistDataManager.getInstance().getCurrentMusic());
            }

            viewDelegate.restorePlaybackSelection();

            if (AllDataManager.getInstance().busy) {
                viewDelegate.reloadIfNeeded();
            }
        }
        AllDataManager.getInstance().busy = false;
    }


    /**
     * Unregisters in the reverse order of onInit: the bus first, then the receiver.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
        localBroadcastManager.unregisterReceiver(receiver);
    }


    /**
     * 接收到删除事件
     */
    @Subscribe
    public void onModelDeletedEvent(final ResultMessage msg) {
        // Only result code 3 is handled, and only with a view attached and an adapter present.
        if (msg.code != 3 || !isViewAttached()
                || ((MusicListFragment2)viewDelegate).adapter == null) {
            return;
        }
        getHandler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // An ArrayList payload is a batch removed with removeAll; any other payload
                // removes a single equal row. For example, three deleted tracks sent as one list
                // leave three fewer rows after one notify.
                if (msg.payload instanceof ArrayList) {
                    ((MusicListFragment2)viewDelegate).adapter.getItems().removeAll((Collection) msg.payload);
                } else {
                    ((MusicListFragment2)viewDelegate).adapter.getItems().remove(msg.payload);
                }
                ((MusicListFragment2)viewDelegate).adapter.notifyDataSetChanged();
                // An emptied list triggers loadData rather than staying blank.
                if (((MusicListFragment2)viewDelegate).adapter.getCount() == 0) {
                    viewDelegate.loadData();
                }
            }
        }, 50);

    }

    /**
     * Consumes Back, returning true, only while the adapter is in select mode, and leaves
     * selection first. Otherwise it returns false.
     */
    @Override
    public boolean onBackPressed() {
        if (isViewAttached() && viewDelegate.hasContentView() && ((MusicListFragment2)viewDelegate).adapter.isSelectMode()) {
            viewDelegate.exitSelection();
            return true;
        }
        return false;
    }

    public static MusicLoveFragment newInstance() {
        return new MusicLoveFragment();
    }

    /**
     * This switch has no default branch, so play states other than -1 through 4 are only logged.
     */
    private class PlayStateReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (!isViewAttached()) {
                return;
            }
            final String action = intent.getAction();
            if (action.equals("com.pelnemex.music.broadcast")) {
                // If the "music" bundle is missing, an empty MusicInfo reaches the play control.
                MusicInfo musicInfo = new MusicInfo();
                Bundle bundle = intent.getBundleExtra("music");
                if (bundle != null) {
                    musicInfo = bundle.getParcelable("music");
                }
                // Defaults to -1 when the extra is absent, and the switch below treats -1 as stop.
                int playState = intent.getIntExtra("PLAY_STATE_NAME", -1);

                Log.d(tag, "onReceive playState:" + playState);

                // State 0 swaps the shown track, and 1 also reselects the playing row. State 2
                // marks playing and starts the helper. States -1 and 3 mark stopped and stop it.
                // State 4 only stops it.
                switch (playState) {
                    case 0:
                        if (((MusicListFragment2)viewDelegate).playControl != null) {
                            ((MusicListFragment2)viewDelegate).playControl.updateMusic(musicInfo);
                        }
                        break;
                    case 1:
                        // 更新命令面板
                        if (((MusicListFragment2)viewDelegate).playControl != null) {
                            ((MusicListFragment2)viewDelegate).playControl.updateMusic(musicInfo);
                        }
                        viewDelegate.restorePlaybackSelection();
                        break;
                    case 2:
                        if (((MusicListFragment2)viewDelegate).playControl != null) {
                            ((MusicListFragment2)viewDelegate).playControl.updatePlayState(true);
                            musicPlayer.start();
                        }
                        if (((MusicListFragment2)viewDelegate).adapter != null) {
                            ((MusicListFragment2)viewDelegate).adapter.notifyDataSetChanged();
                        }
                        break;
                    case -1:
                        if (((MusicListFragment2)viewDelegate).playControl != null) {
                            ((MusicListFragment2)viewDelegate).playControl.updatePlayState(false);
                        }
                        if (musicPlayer != null) {
                            musicPlayer.stop();
                        }
                        if (((MusicListFragment2)viewDelegate).adapter != null) {
                            ((MusicListFragment2)viewDelegate).adapter.notifyDataSetChanged();
                        }
                        break;
                    case 3:
                        if (((MusicListFragment2)viewDelegate).playControl != null) {
                            ((MusicListFragment2)viewDelegate).playControl.updatePlayState(false);
                            musicPlayer.stop();
                        }
                        if (((MusicListFragment2)viewDelegate).adapter != null) {
                            ((MusicListFragment2)viewDelegate).adapter.notifyDataSetChanged();
                        }
                        break;
                    case 4:
                        musicPlayer.stop();
                        break;
                }
            }
        }
    }
}
