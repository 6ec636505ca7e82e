/*
 * Wires concrete host implementations into the BridgeRegistry singleton, so bridge code can reach
 * notifications, the activity stack, host screens and string resources without depending on them
 * directly. One install call sets five registry slots and leaves the status listener and action
 * callback as they were. Calling install again replaces each of those five slots with fresh
 * anonymous instances.
 */
package com.pelnemex.airmore.bridge;

import android.app.Activity;
import android.content.Context;

import com.airmore.plus.R;
import com.app.activity.ActivityStack;
import com.pelnemex.airmore.activity.AuthDialogHostActivity;
import com.pelnemex.airmore.activity.MPHostActivity;
import com.pelnemex.airmoreplus.GlobalApplication;

/**
 * 宿主 Bridge 安装器：把 BridgeRegistry 的各 Provider 接线到具体实现。
 */
public class HostBridgeInstaller {

    private static class SingletonHolder {
        public static final HostBridgeInstaller INSTANCE = new HostBridgeInstaller();
    }

    public static HostBridgeInstaller getInstance() {
        return SingletonHolder.INSTANCE;
    }

    /**
     * The notification provider captures the given context, and that context stays referenced for
     * as long as the provider is registered.
     */
    public void install(final Context context) {
        BridgeRegistry.NotificationProvider notificationProvider = new BridgeRegistry.NotificationProvider() {
            @Override
            public NotificationState getNotificationState() {
                // Each query builds a new foreground notification and a new NotificationState
                // instead of returning a cached one.
                return MusicNotificationManager.getInstance().startForeground(context);
            }
        };
        BridgeRegistry.getInstance().setNotificationProvider(notificationProvider);

        BridgeRegistry.ActivityProvider activityProvider = new BridgeRegistry.ActivityProvider() {
            @Override
            public Activity getActivity() {
                ActivityStack stack = ActivityStack.getInstance();
                // An empty stack yields null instead of asking for the top activity, so callers
                // have to handle the case where there is no activity.
                if (stack.getActivities().size() < 1) {
                    return null;
                }
                return stack.getTopActivity();
            }
        };
        BridgeRegistry.getInstance().setActivityProvider(activityProvider);

        BridgeRegistry.MainOpener mainOpener = new BridgeRegistry.MainOpener() {
            @Override
            public void open() {
                MPHostActivity.start();
            }
        };
        BridgeRegistry.getInstance().setMainOpener(mainOpener);

        BridgeRegistry.AlbumNames albumNames = new BridgeRegistry.AlbumNames() {
            @Override
            public String getPhotoAlbumName() {
                // Names are looked up on every call, not once at install time, so they follow the
                // app context's current resources.
                return GlobalApplication.getAppContext().getString(R.string.my_photo_album);
            }

            @Override
            public String getMusicAlbumName() {
                return GlobalApplication.getAppContext().getString(R.string.my_music_album);
            }
        };
        BridgeRegistry.getInstance().setAlbumNames(albumNames);

        BridgeRegistry.AuthOpener authOpener = new BridgeRegistry.AuthOpener() {
            @Override
            public void open(String uuid) {
                AuthDialogHostActivity.start(uuid);
            }
        };
        BridgeRegistry.getInstance().setAuthOpener(authOpener);
    }
}
