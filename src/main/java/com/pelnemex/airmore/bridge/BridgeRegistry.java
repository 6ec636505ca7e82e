/*
 * Holds one process-wide set of host callbacks that the bridge code looks up at run time: a
 * notification source, the current top activity, openers for the main screen and the authorization
 * dialog, album display names, a status listener and an action callback. Each slot is a plain
 * field that its setter replaces wholesale and its getter reads back. A getter therefore returns
 * null until something has set that slot, and callers have to check for that. The host is expected
 * to fill the slots at start-up, before other code queries them.
 */
package com.pelnemex.airmore.bridge;

import android.app.Activity;

/**
 * 与宿主app之间的回调注册表。
 */
public class BridgeRegistry {

    private StatusListener statusListener;
    private NotificationProvider notificationProvider;
    private ActivityProvider activityProvider;
    private MainOpener mainOpener;
    private AlbumNames albumNames;
    private ActionCallback actionCallback;
    private AuthOpener authOpener;

    private BridgeRegistry() {
    }

    /**
     * The holder class is loaded only on the first getInstance call, and the JVM initializes it
     * once, so INSTANCE is created lazily and exactly once without explicit locking.
     */
    private static class SingletonHolder {
        public static final BridgeRegistry INSTANCE = new BridgeRegistry();
    }

    public static BridgeRegistry getInstance() {
        return SingletonHolder.INSTANCE;
    }

    // 通知栏构建
    public interface NotificationProvider {
        NotificationState getNotificationState();
    }

    public void setNotificationProvider(NotificationProvider provider) {
        this.notificationProvider = provider;
    }

    public NotificationProvider getNotificationProvider() {
        return notificationProvider;
    }

    // 当前顶层 activity
    public interface ActivityProvider {
        Activity getActivity();
    }

    public void setActivityProvider(ActivityProvider provider) {
        this.activityProvider = provider;
    }

    public ActivityProvider getActivityProvider() {
        return activityProvider;
    }

    // 打开宿主界面
    public interface MainOpener {
        void open();
    }

    public void setMainOpener(MainOpener opener) {
        this.mainOpener = opener;
    }

    public MainOpener getMainOpener() {
        return mainOpener;
    }

    // 相册名称
    public interface AlbumNames {
        String getPhotoAlbumName();

        String getMusicAlbumName();
    }

    public void setAlbumNames(AlbumNames names) {
        this.albumNames = names;
    }

    public AlbumNames getAlbumNames() {
        return albumNames;
    }

    // 打开宿主授权弹框
    public interface AuthOpener {
        void open(String uuid);
    }

    public void setAuthOpener(AuthOpener opener) {
        this.authOpener = opener;
    }

    public AuthOpener getAuthOpener() {
        return authOpener;
    }

    // 状态回调接口
    public interface StatusListener {
        void onStatusChanged(int status, String msg);
    }

    public void setStatusListener(StatusListener listener) {
        this.statusListener = listener;
    }

    public StatusListener getStatusListener() {
        return this.statusListener;
    }

    /**
     * 通知宿主app执行动作
     */
    public interface ActionCallback {
        void execute();
    }

    public ActionCallback getActionCallback() {
        return this.actionCallback;
    }
}
