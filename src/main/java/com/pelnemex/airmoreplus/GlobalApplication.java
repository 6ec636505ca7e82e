/*
 * Application entry point that, on process start, reads manifest metadata and screen size into
 * static fields, then starts the app's modules in a fixed order. These are the core app and
 * database, a dated file logger, analytics, crash handling with optional upload of an earlier
 * crash log, the host bridge and its services, music playback, transfers, SMB device managers, the
 * listener service and the image loader. The static accessors return the context and instance set
 * in init, so they are null before onCreate. The image loader gets a decoder that caches half-size
 * copies of local images as files, and a disk cache that skips local files. exitApp tears down
 * services, finishes tracked activities and ends the process after half a second.
 */
package com.pelnemex.airmoreplus;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.multidex.MultiDex;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.WindowManager;

import com.pelnemex.airmore.AirMoreApp;
import com.pelnemex.airmore.bridge.HostBridgeInstaller;
import com.pelnemex.airmore.bridge.MusicNotificationManager;
import com.pelnemex.airmoreplus.data.AppSettings;
import com.pelnemex.airmoreplus.fileutil.AppMetaData;
import com.pelnemex.airmoreplus.fileutil.StorageUtil;
import com.pelnemex.airmoreplus.service.ListenerService;
import com.pelnemex.airmoreplus.transfer.TransferManager;
import com.pelnemex.airmoreplus.ui.activity.MicrosdHostActivity;
import com.pelnemex.airmoreplus.ui.adapter3.ConnectionManager;
import com.pelnemex.audioplayer.AudioPlayerManager;
import com.pelnemex.audioplayer.service.PersistDataManager;
import com.pelnemex.common.date.DateFormatter;
import com.pelnemex.imageutil.BitmapUtil;
import com.pelnemex.common.log.FileLogConfig;
import com.pelnemex.common.log.Logger;
import com.pelnemex.common.storage.PathPermissions;
import com.pelnemex.common.storage.PermissionHelper.PermissionCallback;
import com.pelnemex.common.thread.TaskExecutor;
import com.pelnemex.crash.CrashHandler;
import com.pelnemex.smb.manager.ConnectManager;
import com.pelnemex.smb.manager.ScanManager;
import com.pelnemex.smb.manager.SmbDevManager;
import com.pelnemex.samba.SmbDevice;
import com.nostra13.universalimageloader.cache.disc.impl.ext.LruDiskCache;
import com.nostra13.universalimageloader.cache.disc.naming.FileNameGenerator;
import com.nostra13.universalimageloader.cache.memory.impl.LruMemoryCache;
import com.nostra13.universalimageloader.core.DefaultConfigurationFactory;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.nostra13.universalimageloader.core.decode.BaseImageDecoder;
import com.nostra13.universalimageloader.core.decode.ImageDecodingInfo;
import com.nostra13.universalimageloader.core.download.BaseImageDownloader;
import com.nostra13.universalimageloader.core.download.ImageDownloader.Scheme;
import com.nostra13.universalimageloader.utils.IoUtils;
import com.nostra13.universalimageloader.utils.L;
import com.nostra13.universalimageloader.utils.MemoryCacheUtils;
import com.nostra13.universalimageloader.utils.StorageUtils;
import com.sdk.AnalyticsAgent;
import com.app.activity.ActivityStack;
import com.app.net.config.AppInfo;
import com.net.post.LogPoster;
import com.sdk.channel.util.ChannelUtil;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import org.litepal.LitePalApplication;

public class GlobalApplication extends Application {
    /**
     * Filled by initScreenMetrics during init; zero until then.
     */
    public static int screenWidth;
    public static int screenHeight;
    public static boolean logEnabled = true;

    private static Context appContext;
    private static GlobalApplication instance;

    private File cacheDirectory;

    /**
     * Bound to the main looper; exitApp uses it to delay the process exit, and handleMessage adds
     * no handling of its own.
     */
    public Handler mainHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

        }
    };

    public static Context getAppContext() {
        return appContext;
    }

    public static GlobalApplication getInstance() {
        return instance;
    }

    @Override
    public void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Installing MultiDex here, before onCreate, lets classes in secondary dex files load once
        // startup code needs them.
        MultiDex.install(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        init(getApplicationContext());
    }

    /**
     * appContext must be set before initMetaData, which passes it to ChannelUtil. An exception in
     * initModules is logged, but every module after the failing step stays uninitialized.
     */
    public void init(Context context) {
        appContext = context;
        instance = this;
        // Runs before initModules because analytics setup reads AppMetaData.category and
        // buildDate, and crash handling reads debugSwitch.
        initMetaData();

        initScreenMetrics();

        try {
            initModules();
        } catch (Exception e) {
            Logger.error(e, "GlobalApplication initModel ex");
        }
    }

    private void initModules() {
        AirMoreApp mAirMoreApp = AirMoreApp.getInstance().init(this);
        LitePalApplication.initialize(this);
        // The log file path must exist before the logger is configured, and the logger before the
        // first info call.
        String logPath = createRunningLogPath();
        initLogger(logPath);
        Logger.info("logPath:" + logPath);
        Logger.info(PathPermissions.describe(this));

        AnalyticsAgent
                .getInstance()
                .init(this)
                .setup("111", AppMetaData.category, AppMetaData.buildDate);

        // The crash handler is installed only when the manifest debug switch is off, so
        // crashHandler stays null in debug builds.
        if (!AppMetaData.debugSwitch) {

            crashHandler = CrashHandler.getInstance();
            String crashLog = StorageUtil.logPath + "/crash_log.txt";
            // The age limit is 2 × 24 × 60 × 60 × 1000 = 172,800,000 ms, two days.
            StorageUtil.deleteOlderThan(crashLog, 2 * 24 * 60 * 60 * 1000);
            crashHandler.init(getApplicationContext(), crashLog);
            // With "Send error reports" on, a crash log left by an earlier run goes to the log server.
            if (AppSettings.getInstance().isPostCrashLogToggle() && new File(crashLog).exists()) {
                // The upload runs on a TaskExecutor thread so network work stays off the main
                // thread during startup.
                TaskExecutor.getInstance().execute(new Runnable() {
                    @Override
                    public void run() {
                        LogPoster.postLog(AppInfo.getServerUrl(), crashLog, true);
                    }
                });
            }

        }

        HostBridgeInstaller.getInstance().install(this);

        // microsdListener is a field initializer, so it is already set when the services start and
        // may ask for SD card access.
        mAirMoreApp.startServices().setCallback(microsdListener);

        mAirMoreApp.setVersionInfo(32, "1.3.7");

        //初始化音乐有关
        AudioPlayerManager.getInstance().init(this).setNotification(MusicNotificationManager.getInstance().getMusicNotification(this));
        PersistDataManager.getInstance().init(this);
        PersistDataManager.getInstance().bindService();
        MusicNotificationManager.getInstance().register(getAppContext());
        TransferManager.getInstance().init(this);
        TransferManager.getInstance().registerWifiReceiver();

        ConnectManager.getInstance().init(this);
        SmbDevManager.getInstance().setContext(this);
        ScanManager.getInstance().init(this);
        // Only a saved device of type DEV is reconnected at startup; other types or no saved
        // device skip this.
        SmbDevice saveDev = ConnectManager.getInstance().getConnectedDevice();
        if (saveDev != null && SmbDevice.SmbType.DEV.equals(saveDev.getSmbType())) {
            SmbDevManager.getInstance().connectDevice(saveDev);
        }

        ListenerService.startListening(getAppContext());

        // Must run before any image load, and it sets cacheDirectory, which LoggingImageDecoder
        // reads.
        initImageLoader();

        ConnectionManager.configure(3, ConnectionManager.QueueMode.LIFO);
    }

    private String createRunningLogPath() {
        // Logs go into one folder per day, as logPath/<today>/running_log.txt, and an existing
        // file is reused.
        String dir = DateFormatter.today();
        String fullDirPath = StorageUtil.logPath + File.separator + dir;
        StorageUtil.createDir(fullDirPath);
        String logPath = fullDirPath + File.separator + "running_log.txt";
        File logFile = new File(logPath);
        if (!logFile.exists()) {
            try {
                // A failed create is only printed; the path is still returned and handed to the
                // logger.
                logFile.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return logPath;
    }

    private void initLogger(String logPath) {
        Logger.getLogger("AMP").addConfig(
                new FileLogConfig(logPath, true, true));

    }

    private void initImageLoader() {
        // An eighth of the heap limit: a 256 MB heap gives a 32 MB memory cache.
        int maxMemSize = (int) (Runtime.getRuntime().maxMemory() / 8);
        cacheDirectory = StorageUtils.getCacheDirectory(getAppContext());
        // Images are held in memory and on disk at no more than 480×800, and only one size per URI
        // stays in the memory cache.
        ImageLoaderConfiguration.Builder config = new ImageLoaderConfiguration.Builder(this)
                .memoryCacheExtraOptions(480, 800)
                .diskCacheExtraOptions(480, 800, null)
                .threadPoolSize(3)
                .threadPriority(3)
                .tasksProcessingOrder(QueueProcessingType.FIFO)
                .denyCacheImageMultipleSizesInMemory()
                .memoryCache(new LruMemoryCache(maxMemSize))
                .imageDownloader(new BaseImageDownloader(appContext))
                .imageDecoder(new LoggingImageDecoder(false));

        try {
            File cacheDir = StorageUtils.getIndividualCacheDirectory(getAppContext());
            // 80 × 1024 × 1024 = 83,886,080 bytes; if creating the cache throws, the configuration
            // is built without this disk cache.
            LoggingDiskCache diskCache = new LoggingDiskCache(cacheDir, fileNameGenerator, 80 * 1024 * 1024);
            config.diskCache(diskCache);
        } catch (IOException e) {
            L.e(e);
        }

        // Initialize the image loader with the configuration.
        ImageLoader.getInstance().init(config.build());
    }

    /**
     * Shared by the disk cache and the decoder, so both name cache files the same way; it is set
     * at construction, before initImageLoader runs.
     */
    private FileNameGenerator fileNameGenerator = DefaultConfigurationFactory.createFileNameGenerator();

    private class LoggingImageDecoder extends BaseImageDecoder {

        public LoggingImageDecoder(boolean loggingEnabled) {
            super(loggingEnabled);
        }

        @Override
        public Bitmap decode(ImageDecodingInfo decodingInfo) throws IOException {

            decodingInfo.getImageUri();

            String uri = decodingInfo.getOriginalImageUri();
            Scheme scheme = Scheme.ofUri(uri);
            switch (scheme) {
                case FILE:

                    ImageSize targetSize = decodingInfo.getTargetSize();
                    ImageScaleType scaleType = decodingInfo.getImageScaleType();

                    // The file cache is used only for file URIs decoded with IN_SAMPLE_INT toward
                    // a nonzero target size.
                    if (scaleType == ImageScaleType.IN_SAMPLE_INT && targetSize.getWidth() != 0 && targetSize.getHeight() != 0) {

                        // Both tests must hold: a 240×320 target takes this path, while 480×600
                        // falls through to the default decoder.
                        if (targetSize.getWidth() != 480 && targetSize.getHeight() != 800) {
                            // Local images are decoded at half the target size and the result is cached as a file
                            String cacheKey = MemoryCacheUtils.generateKey(uri, targetSize);
                            // The cache file for this uri and size.
                            File cacheFile = new File(cacheDirectory, fileNameGenerator.generate(cacheKey));
                            Bitmap bitmap;
                            if (cacheFile.exists()) {
                                bitmap = BitmapFactory.decodeFile(cacheFile.getAbsolutePath(), null);
                            } else {
                                String imgPath = Scheme.FILE.crop(uri);
                                // Loads at half the target: a 300×400 request is read at 150×200.
                                bitmap = BitmapUtil.loadScaledBitmap(imgPath, targetSize.getWidth() / 2,
                                        targetSize.getHeight() / 2);

                                if (bitmap != null) {

                                    final Bitmap scaled = bitmap;
                                    // Saving at quality 100 runs in the background, so the first
                                    // request returns the bitmap without waiting for the write.
                                    TaskExecutor.getInstance().execute(new Runnable() {

                                        @Override
                                        public void run() {
                                            BitmapUtil.saveBitmap(scaled, cacheFile.getAbsolutePath(), 100);

                                        }
                                    });
                                }
                            }
                            if (bitmap != null) {

                                return bitmap;
                            }
                        }

                    }
                    break;
            }
            // Other schemes, scale types and sizes, and a fast path that yields null, all use the
            // default decoder; any exception there returns null.
            try {
                return super.decode(decodingInfo);
            } catch (Exception e) {

                e.printStackTrace();
            }
            return null;
        }

    }

    private class LoggingDiskCache extends LruDiskCache {

        public LoggingDiskCache(File cacheDir, FileNameGenerator fileNameGenerator, long maxCacheSize) throws IOException {
            super(cacheDir, fileNameGenerator, maxCacheSize);
        }

        @Override
        public boolean save(String imageUri, InputStream imageStream, IoUtils.CopyListener listener) throws IOException {
            // Local files are not copied into the disk cache
            Scheme scheme = Scheme.ofUri(imageUri);
            switch (scheme) {
                case FILE:
                    // Returning false means local files are never copied into the disk cache; they
                    // are read from their own path.
                    return false;
            }
            return super.save(imageUri, imageStream, listener);
        }

        @Override
        public void clear() {
            super.clear();
            Log.d("MyLruDiskCache", "clear() getDirectory():" + getDirectory());
        }

    }

    private CrashHandler crashHandler;

    private void initMetaData() {
        try {
            ApplicationInfo appInfo = this.getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);
            // If the manifest has no metadata, the first line throws, the catch swallows it, and
            // every AppMetaData field keeps its prior value.
            AppMetaData.buildDate = appInfo.metaData.getString("build_date");
            AppMetaData.category = appInfo.metaData.getString("category");
            AppMetaData.versionLang = appInfo.metaData.getString("version_lang");
            AppMetaData.debugSwitch = appInfo.metaData.getBoolean("debug_switch");

            String channelMeta = ChannelUtil.getChannel(appContext);
            Log.e("initMetaData", AppMetaData.buildDate + AppMetaData.category + AppMetaData.debugSwitch + channelMeta);
            // With no stored channel, the manifest category is saved in the background for later
            // starts; a stored channel replaces the category.
            if (TextUtils.isEmpty(channelMeta)) {
                TaskExecutor.getInstance().execute(new Runnable() {
                    @Override
                    public void run() {
                        ChannelUtil.saveChannel(appContext, AppMetaData.category);
                    }
                });
            } else {
                AppMetaData.category = channelMeta;
            }
        } catch (Exception e1) {
            e1.printStackTrace();
        }
    }

    @SuppressLint("NewApi")
    private void initScreenMetrics() {
        DisplayMetrics dm = new DisplayMetrics();
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);

        // getRealMetrics, from API 17, includes system bars in the size; older devices report only
        // the app area.
        if (Build.VERSION.SDK_INT < 17) {

            wm.getDefaultDisplay().getMetrics(dm);
        } else {
            wm.getDefaultDisplay().getRealMetrics(dm);
        }

        screenWidth = dm.widthPixels;
        screenHeight = dm.heightPixels;

    }

    public static String getVersionName() {
        try {
            return getAppContext().getPackageManager().getPackageInfo(
                    appContext.getPackageName(), 0).versionName;
        } catch (Exception e) {

            e.printStackTrace();
        }
        // Null when the package lookup fails.
        return null;
    }

    public static int getVersionCode() {
        try {
            return getAppContext().getPackageManager().getPackageInfo(
                    appContext.getPackageName(), 0).versionCode;
        } catch (Exception e) {

            e.printStackTrace();
        }
        // Zero when the package lookup fails.
        return 0;
    }

    public void exitApp() {

        // Stops notifications and services first, then finishes every live tracked activity;
        // System.exit runs 500 ms later so those finishes can start before the process ends.
        MusicNotificationManager.getInstance().unregister(getAppContext());
        AirMoreApp.getInstance().stopServices();
        ListenerService.stopListening(getAppContext());
        List<Activity> list = ActivityStack.getInstance().getActivities();

        if (list != null) {
            for (Activity a : list) {
                if (a != null && !a.isFinishing()) {
                    a.finish();
                }
            }
        }
        mainHandler.postDelayed(new Runnable() {

            @Override
            public void run() {

                System.exit(0);
            }
        }, 500);
    }

    /**
     * Delegates SD card permission checks and requests to MicrosdHostActivity's static methods.
     */
    private PermissionCallback microsdListener = new PermissionCallback() {
        @Override
        public boolean hasAuth() {
            return MicrosdHostActivity.requestSdAuth();
        }

        @Override
        public void doAuth() {
            MicrosdHostActivity.startAuthActivity();
        }
    };

}
