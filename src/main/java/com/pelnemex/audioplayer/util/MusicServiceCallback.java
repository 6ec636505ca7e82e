package com.pelnemex.audioplayer.util;

import com.pelnemex.audioplayer.aidl.RemoteMusicService;

/**
 * Told when PersistDataManager has bound the music service.
 */
public interface MusicServiceCallback {
    /**
     * Gets the service's interface, not the raw binder.
     */
    void onConnected(RemoteMusicService service);
}
