/*
 * Gives the app one shared proxy to a bound MediaService, reached through the RemoteMusicService
 * binder interface. init stores the context and builds the ServiceConnection, and bindService then
 * binds with auto-create. When the binder arrives it is wrapped into musicService and any
 * registered listener is told. Each forwarding method acts only while musicService is non-null,
 * prints and swallows RemoteException, and falls back to false, 0, -1, an empty list or null. So
 * init must precede bindService, and calls made before the connection completes do nothing and
 * return the fallback.
 */
package com.pelnemex.audioplayer.service;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;

import com.pelnemex.audioplayer.aidl.RemoteMusicService;
import com.pelnemex.audioplayer.util.MusicServiceCallback;
import com.pelnemex.audioplayer.model.MusicInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * just a proxy to invoke MediaService
 */

public class PersistDataManager {

    private final String tag = "PersistDataMgr";
    private Context context;
    /**
     * Null until onServiceConnected runs; every forwarding method checks it first.
     */
    public RemoteMusicService musicService;
    private ServiceConnection serviceConnection;
    private MusicServiceCallback listener;

    /**
     * Must run before bindService, which reads both context and serviceConnection; calling it
     * again replaces the connection object.
     */
    public void init(Context mContext) {
        context = mContext;
        createServiceConnection();
    }

    /**
     * The JVM creates the instance once, when getInstance first touches this holder class.
     */
    private static class SingletonHolder {
        public static final PersistDataManager instance = new PersistDataManager();
    }

    private PersistDataManager() {

    }

    public static PersistDataManager getInstance() {
        return SingletonHolder.instance;
    }

    /**
     * The connection only records the service; there is no unbind in the shown code, so
     * disconnection leaves the last reference in musicService.
     */
    private void createServiceConnection() {
        serviceConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName compName, IBinder boundService) {
                // The listener is notified only when the binder converts to a usable interface and
                // a listener is set.
                musicService = RemoteMusicService.RemoteMusicServiceStub.asInterface(boundService);
                if (musicService != null) {
                    if (listener != null) {
                        listener.onConnected(musicService);
                    }
                }
            }

            @Override
            public void onServiceDisconnected(ComponentName compName) {
            }
        };
    }

    public void bindService() {
        // binding to the service
        Intent intent = new Intent(context, MediaService.class);
        // BIND_AUTO_CREATE starts MediaService if it is not running. The connection arrives
        // asynchronously, so musicService is still null when this call returns.
        context.bindService(
                intent, serviceConnection, Context.BIND_AUTO_CREATE
        );
    }

    /**
     * A null list, or no connection, leaves the service's list untouched.
     */
    public void addMusicList(List<MusicInfo> lists) {
        if (lists != null && musicService != null) {
            try {
                musicService.setMusicList(lists);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * A fresh list is passed to the remote call to be filled and then returned. When not connected
     * or when the call fails, the caller gets an empty list rather than null.
     */
    public List<MusicInfo> getMusicList() {
        List<MusicInfo> musicList = new ArrayList<>();
        try {
            if (musicService != null) {
                musicService.getMusicList(musicList);
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return musicList;
    }

    /**
     * False means either that the service refused or that it was not reached; the caller cannot
     * tell which.
     */
    public boolean playById(int id) {
        if (musicService != null) {
            try {
                return musicService.playById(id);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        return false;
    }

    public boolean skipToPrevious() {
        if (musicService != null) {
            try {
                return musicService.skipToPrevious();
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        return false;

    }

    public boolean replay() {
        if (musicService != null) {
            try {
                return musicService.replay();
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        return false;
    }

    /**
     * True starts the next track at once; false prepares it and holds it paused.
     */
    public void setSwitching(boolean startRightNow) {
        if (musicService != null) {
            try {
                musicService.setStartRightNow(startRightNow);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Previous track by play mode: a random one in shuffle.
     */
    public void playPrevious() {
        if (musicService != null) {
            try {
                musicService.playPrevious();
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    public boolean pause() {
        if (musicService != null) {
            try {
                return musicService.pause();
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        return false;
    }

    /**
     * Seeks to a percentage of the track, 0 to 100.
     */
    public boolean seekTo(int percent) {
        if (musicService != null) {
            try {
                return musicService.seekTo(percent);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        return false;
    }

    public boolean skipToNext() {
        if (musicService != null) {
            try {
                return musicService.skipToNext();

            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }

        return false;
    }

    public boolean removeMusic(int position) {
        if (musicService != null) {
            try {
                return musicService.removeMusic(position);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        return false;
    }

    /**
     * The fallback 0 is also a valid playlist index, so a disconnected proxy looks like the first
     * track is selected.
     */
    public int getPlayIndex() {
        if (musicService != null) {

            try {
                return musicService.getPlayIndex();
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }

        return 0;
    }

    public int getPlayMode() {
        if (musicService != null) {
            try {
                return musicService.getPlayMode();
            } catch (RemoteException e) {
                e.printStackTrace();
            }

        }
        return 0;
    }

    /**
     * PlaybackController's state: 2 playing, 3 paused; -1 when not connected.
     */
    public int getPlayState() {
        if (musicService != null) {
            try {
                return musicService.getPlayState();
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        return -1;
    }

    /**
     * Position in milliseconds as reported by the service, or 0 when not connected.
     */
    public int getPosition() {
        if (musicService != null) {

            try {
                musicService.getPosition();
                return musicService.getPosition();
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }

        return 0;
    }

    public int getDuration() {
        if (musicService != null) {
            try {
                return musicService.getDuration();
            } catch (RemoteException e) {
                e.printStackTrace();
            }

        }
        return 0;
    }

    public void setPlayMode(int mode) {
        if (musicService != null) {
            try {
                musicService.setPlayMode(mode);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }

    }

    public int getPlayingId() {
        if (musicService != null) {

            try {
                return musicService.getPlayingId();
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        return 0;
    }

    /**
     * Catches any exception, not only RemoteException, and yields null both when disconnected and
     * on failure.
     */
    public MusicInfo getCurrentMusic() {
        if (musicService != null) {
            try {
                return musicService.getCurrentMusic();

            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return null;
    }

    /**
     * Asks the service to resend its current state broadcast, so listeners can resync.
     */
    public void broadcastState() {
        if (musicService != null) {
            try {
                musicService.sendBroadcast();
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    public void playNextByMode() {
        if (musicService != null) {
            try {
                musicService.playNextByMode();
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Forwards to the service's exit; compare release below, which the service handles separately.
     */
    public void exit() {
        if (musicService != null) {
            try {
                musicService.exit();
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    public void release() {
        if (musicService != null) {
            try {
                musicService.release();
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

}
