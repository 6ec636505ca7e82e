/*
 * Holds the app's user settings and hint flags as an in-memory copy of values kept in the shared
 * PrefsStore. The single instance is built lazily on the first getInstance call, and its
 * constructor reads every value once. App options come from the "setting_info" group, and hint and
 * guide state from the "tip_info" group. Getters return only the cached fields and never re-read
 * the store, so a value written to the store by other code is not seen here. Each setter writes
 * the store first and then updates its field, which keeps the two in step.
 */
package com.pelnemex.airmoreplus.data;

import android.text.TextUtils;

import com.pelnemex.common.prefs.PrefsStore;

import java.util.HashSet;
import java.util.Set;

/**
 * 提供设置App内部的一些参数设置
 */
public class AppSettings {
    /**
     * Shared preference store. Every read happens once in loadSettings, and every write goes
     * through the setters below.
     */
    private PrefsStore settingStore;

    /**
     * This is a field default only; loadSettings replaces it with the stored value, whose own
     * default is also 1.
     */
    private int diskSelectGuide = 1;

    /**
     * Private so that InstanceHolder is the sole creator. The store must be assigned before
     * loadSettings reads from it.
     */
    private AppSettings() {
        settingStore = PrefsStore.getInstance();
        loadSettings();
    }

    /**
     * The third argument of each get is the value used when the key has never been written. A
     * fresh install therefore starts with scan sound, crash log posting, version checks, finish
     * sound, remembered SMB passwords and the SMB share hint on, and the other toggles off.
     */
    private void loadSettings() {
        qrScanVoiceToggle = settingStore.get(SETTING_INFO, QRCODE_SCAN_VOICE_TOGGLE, true);
        postCrashLogToggle = settingStore.get(SETTING_INFO, CRASH_SET_TOGGLE, true);
        keepScreenOnToggle = settingStore.get(SETTING_INFO, KEEP_SCREEN_ON_TOGGLE, false);
        autoCheckVersionToggle = settingStore.get(SETTING_INFO, AUTO_CHECK_VERSION_TOGGLE, true);
        displayHiddenFiles = settingStore.get(SETTING_INFO, DISPLAY_HIDDEN_FILES, false);
        taskFinishPlayAudioToggle = settingStore.get(SETTING_INFO, TASK_FINISH_PLAY_AUDIO, true);

        appSaveRootPath = settingStore.get(SETTING_INFO, APP_SAVE_ROOT_PATH, "");
        internetToggle = settingStore.get(SETTING_INFO, INTERNET_TOGGLE, false);
        // Play mode is a plain int. This class does not restrict its range, and 0 is the default.
        musicPlayMode = settingStore.get(SETTING_INFO, MUSIC_PLAY_MODEL, 0);
        smbRememberPwd = settingStore.get(SETTING_INFO, SMB_REMEMBER_PWD, true);

        showHowToShareSmbHint = settingStore.get(TIP_INFO, SHOW_HOW_SHARE_SMB_HINT, true);
        shownServerRedPointVersion = settingStore.get(TIP_INFO, SHOWN_SERVER_RED_POINT_VERSION, 0);
        // The returned set is kept and later changed in place by hideServerHint. A new empty set
        // is the default when nothing is stored.
        serverHideNewHints = settingStore.get(TIP_INFO, SERVER_HIDE_NEW_HINT, new HashSet<String>());

        diskSelectGuide = settingStore.get(TIP_INFO, DISK_SELECT_GUIDE, 1);
    }

    /**
     * 二维码扫描是否开启音效，默认开启
     */
    private static final String QRCODE_SCAN_VOICE_TOGGLE = "QrScanVoiceToggle";
    //日志服务
    private static final String CRASH_SET_TOGGLE = "PostCrashLogToggle";
    //keep screen on
    private static final String KEEP_SCREEN_ON_TOGGLE = "KeepScreenOnToggle";
    private static final String AUTO_CHECK_VERSION_TOGGLE = "AutoCheckVersionToggle";
    //显示隐藏文件
    private static final String DISPLAY_HIDDEN_FILES = "DisplayHiddenFiles";
    //Task finish play audio
    private static final String TASK_FINISH_PLAY_AUDIO = "TaskFinishPlayAudioToggle";
    //Save 根路径, 本机的
    private static final String APP_SAVE_ROOT_PATH = "AppSaveRootPath";
    //Application内部设置, AppSettings...
    private static final String SETTING_INFO = "setting_info";

    private static final String SMB_REMEMBER_PWD = "SmbConnRememberPwd";

    //Control whether to show the hint content, tips...
    private static final String TIP_INFO = "tip_info";
    //Whether to show "How to share Smb file" Hint
    private static final String SHOW_HOW_SHARE_SMB_HINT = "ShowHowToShareSmbHintToggle";
    //Show the Server RedPoint version, Show RedPoint for every version ...
    private static final String SHOWN_SERVER_RED_POINT_VERSION = "ShownServerRedPointVersion";
    //Server hints the user has hidden
    private static final String SERVER_HIDE_NEW_HINT = "ServerHideNewHint";

    //Guide The disk select
    private static final String DISK_SELECT_GUIDE = "DiskSelectGuide";

    //可上外网
    private static final String INTERNET_TOGGLE = "InternetToggle";

    //播放模式
    private static final String MUSIC_PLAY_MODEL = "MusicPlayModel";

    /**
     * Holder idiom: the JVM runs this class's initializer once, on the first getInstance call, so
     * the instance is created lazily and without explicit locking.
     */
    private static class InstanceHolder {
        public static final AppSettings instance = new AppSettings();
    }

    /**
     * Cached copies of the stored values, filled by loadSettings. Only some of them have setters;
     * qrScanVoiceToggle, for example, can be read but not changed through this class.
     */
    private boolean qrScanVoiceToggle;
    private boolean postCrashLogToggle;
    private boolean keepScreenOnToggle;
    //自动检查升级
    private boolean autoCheckVersionToggle;
    private boolean displayHiddenFiles;
    private boolean taskFinishPlayAudioToggle;
    private String appSaveRootPath;
    private boolean internetToggle;
    private int musicPlayMode;

    private boolean smbRememberPwd;

    private boolean showHowToShareSmbHint;
    private int shownServerRedPointVersion;
    /**
     * URLs of server hints the user dismissed. isServerHintHidden consults this set and
     * hideServerHint grows it.
     */
    private Set<String> serverHideNewHints;


    public static AppSettings getInstance() {
        return InstanceHolder.instance;
    }

    public boolean isQrScanVoiceToggle() {
        return qrScanVoiceToggle;
    }

    public boolean isPostCrashLogToggle() {
        return postCrashLogToggle;
    }

    /**
     * Every setter uses the same order: persist first, then update the cached field. Any later
     * getter call on the singleton sees the new value at once.
     */
    public void setPostCrashLogToggle(boolean enableLogService) {
        settingStore.put(SETTING_INFO, CRASH_SET_TOGGLE, enableLogService);
        this.postCrashLogToggle = enableLogService;
    }

    public boolean isTaskFinishPlayAudioToggle() {
        return taskFinishPlayAudioToggle;
    }

    public void setTaskFinishPlayAudioToggle(boolean taskFinishPlayAudioToggle) {
        settingStore.put(SETTING_INFO, TASK_FINISH_PLAY_AUDIO, taskFinishPlayAudioToggle);
        this.taskFinishPlayAudioToggle = taskFinishPlayAudioToggle;
    }

    public boolean isAutoCheckVersionToggle() {
        return autoCheckVersionToggle;
    }

    public void setAutoCheckVersionToggle(boolean autoCheckVersionToggle) {
        settingStore.put(SETTING_INFO, AUTO_CHECK_VERSION_TOGGLE, autoCheckVersionToggle);
        this.autoCheckVersionToggle = autoCheckVersionToggle;
    }

    public boolean isDisplayHiddenFiles() {
        return displayHiddenFiles;
    }

    public void setDisplayHiddenFiles(boolean value) {
        settingStore.put(SETTING_INFO, DISPLAY_HIDDEN_FILES, value);
        this.displayHiddenFiles = value;
    }

    public String getAppSaveRootPath() {
        return appSaveRootPath;
    }

    public void setAppSaveRootPath(String appSaveRootPath) {
        settingStore.put(SETTING_INFO, APP_SAVE_ROOT_PATH, appSaveRootPath);
        this.appSaveRootPath = appSaveRootPath;
    }

    public void setMusicPlayMode(int playMode) {
        settingStore.put(SETTING_INFO, MUSIC_PLAY_MODEL, playMode);
        musicPlayMode = playMode;
    }

    public int getMusicPlayMode() {
        return musicPlayMode;
    }

    public boolean isSmbRememberPwd() {
        return smbRememberPwd;
    }

    public void setSmbRememberPwd(boolean smbRememberPwd) {
        settingStore.put(SETTING_INFO, SMB_REMEMBER_PWD, smbRememberPwd);
        this.smbRememberPwd = smbRememberPwd;
    }

    public boolean isInternetToggle() {
        return internetToggle;
    }

    public void setInternetToggle(boolean internetToggle) {
        settingStore.put(SETTING_INFO, INTERNET_TOGGLE, internetToggle);
        this.internetToggle = internetToggle;
    }

    public boolean isShowHowToShareSmbHint() {
        return showHowToShareSmbHint;
    }

    public void setShowHowToShareSmbHint(boolean showHowToShareSmbHint) {
        settingStore.put(TIP_INFO, SHOW_HOW_SHARE_SMB_HINT, showHowToShareSmbHint);
        this.showHowToShareSmbHint = showHowToShareSmbHint;
    }

    /**
     * Returns true whenever the given version differs from the one last recorded, in either
     * direction. For example, with 3 stored, an argument of 4 or 2 gives true and 3 gives false.
     */
    public boolean isNewRedPointVersion(int oldVersion) {
        return oldVersion != shownServerRedPointVersion;
    }

    /**
     * Writes only on a real change, so repeated calls with the same version cost no store write.
     */
    public void setShownServerRedPointVersion(int shownServerRedPointVersion) {
        if (shownServerRedPointVersion != this.shownServerRedPointVersion) {
            settingStore.put(TIP_INFO, SHOWN_SERVER_RED_POINT_VERSION, shownServerRedPointVersion);
            this.shownServerRedPointVersion = shownServerRedPointVersion;
        }
    }

    /**
     * Null or empty URLs count as hidden.
     */
    public boolean isServerHintHidden(String url) {
        if (TextUtils.isEmpty(url)) {
            return true;
        }
        return serverHideNewHints.contains(url);
    }

    /**
     * Null is ignored, and a URL already in the set causes no write. Otherwise the URL is added to
     * the cached set and the whole set is persisted.
     */
    public void hideServerHint(String url) {
        if (url == null || serverHideNewHints.contains(url)) {
            return;
        }

        serverHideNewHints.add(url);

        // Store an empty set first so the same set instance is written again afterwards
        settingStore.put(TIP_INFO, SERVER_HIDE_NEW_HINT, new HashSet<String>());
        settingStore.put(TIP_INFO, SERVER_HIDE_NEW_HINT, serverHideNewHints);
    }


    /**
     * Stored in the tip group like the other hint state; callers decide what the int means.
     */
    public void setDiskSelectGuide(int diskSelectGuide) {
        settingStore.put(TIP_INFO, DISK_SELECT_GUIDE, diskSelectGuide);
        this.diskSelectGuide = diskSelectGuide;
    }

    public int getDiskSelectGuide() {
        return diskSelectGuide;
    }
}
