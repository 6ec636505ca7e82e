package com.pelnemex.audioplayer.aidl;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

import com.pelnemex.audioplayer.model.MusicInfo;

import java.util.List;

/**
 * The music service's interface, in the form of an AIDL interface; the service runs in the app's
 * process, so the binder is always local.
 */
public interface RemoteMusicService extends IInterface {

    void setMusicList(List<MusicInfo> list) throws RemoteException;

    /**
     * Adds the queued tracks to the given list.
     */
    void getMusicList(List<MusicInfo> out) throws RemoteException;

    boolean playById(int id) throws RemoteException;

    boolean skipToNext() throws RemoteException;

    boolean skipToPrevious() throws RemoteException;

    /**
     * Previous track by play mode (a random one in shuffle).
     */
    void playPrevious() throws RemoteException;

    boolean replay() throws RemoteException;

    boolean pause() throws RemoteException;

    boolean seekTo(int percent) throws RemoteException;

    void setStartRightNow(boolean startRightNow) throws RemoteException;

    void playNextByMode() throws RemoteException;

    boolean removeMusic(int position) throws RemoteException;

    void setPlayMode(int mode) throws RemoteException;

    int getPlayMode() throws RemoteException;

    int getPlayIndex() throws RemoteException;

    int getPlayState() throws RemoteException;

    int getPosition() throws RemoteException;

    int getDuration() throws RemoteException;

    int getPlayingId() throws RemoteException;

    MusicInfo getCurrentMusic() throws RemoteException;

    void sendBroadcast() throws RemoteException;

    void exit() throws RemoteException;

    /**
     * Posts the notification held by AudioPlayerManager.
     */
    void release() throws RemoteException;

    abstract class RemoteMusicServiceStub extends Binder implements RemoteMusicService {

        /**
         * Must match on both sides: attachInterface stores this object under it, and
         * queryLocalInterface looks it up by the same string.
         */
        private static final String DESCRIPTOR = "com.pelnemex.audioplayer.aidl.RemoteMusicService";

        public RemoteMusicServiceStub() {
            // Without this, queryLocalInterface would find nothing and asInterface would return
            // null even in the same process.
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * The service behind the binder, or null for a null or foreign binder.
         */
        public static RemoteMusicService asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            // A binder from another process yields null here, and no proxy is built for that case.
            IInterface local = binder.queryLocalInterface(DESCRIPTOR);
            if (local instanceof RemoteMusicService) {
                return (RemoteMusicService) local;
            }
            return null;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
