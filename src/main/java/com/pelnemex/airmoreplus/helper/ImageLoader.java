/*
 * Supplies bitmap loaders of type ConnectionManager.ImageStrategy and Universal Image Loader
 * display options for albums, photos and icons, from one app-wide instance built on the
 * application context. Each strategy follows the same path: build a cache file path from the
 * source and the size, and decode that file if it exists. Otherwise it produces the bitmap from
 * its source and, if the result is non-null, saves it to that path on TaskExecutor so later loads
 * read it from disk. The embedded-picture strategy also records network sources that failed in the
 * shared failedKeys list and skips them afterwards. Several differently named getters return the
 * same strategy or options object.
 */
package com.pelnemex.airmoreplus.helper;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.URLUtil;
import android.widget.ImageView;

import com.airmore.plus.R;
import com.pelnemex.imageutil.BitmapUtil;
import com.pelnemex.common.util.CacheKeys;
import com.pelnemex.common.thread.TaskExecutor;
import com.pelnemex.airmoreplus.GlobalApplication;
import com.pelnemex.airmoreplus.fileutil.StorageUtil;
import com.pelnemex.airmoreplus.ui.adapter3.ConnectionManager;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.SimpleBitmapDisplayer;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class ImageLoader {

    private Context context;
    /**
     * Holds String.hashCode values of paths, so distinct paths with equal hashes share one entry.
     */
    public static final List<Integer> failedKeys = new ArrayList<>();

    private ImageLoader(Context context) {
        this.context = context;
    }

    public static ImageLoader getInstance() {
        return SingletonHolder.INSTANCE;
    }

    /**
     * The instance is created when this holder class first initializes, on the first getInstance
     * call or on direct access to INSTANCE.
     */
    public static class SingletonHolder {
        public static final ImageLoader INSTANCE = new ImageLoader(GlobalApplication.getAppContext());
    }

    private ConnectionManager.ImageStrategy videoFrameStrategy = new ConnectionManager.ImageStrategy() {
        @Override
        public Bitmap load(final String filePath, int width, int height) {

            Bitmap bitmap;

            // The width and height are part of the key, so each size of the same source is cached
            // as a separate file.
            String key = CacheKeys.buildCachePath(filePath, width, height, StorageUtil.cachePath);
            File file = new File(key);
            if (!file.exists()) {
                bitmap = BitmapUtil.getVideoFrame(filePath, width, width);

                if (bitmap != null) {
                    // Video frames and icons are saved at quality 100; album art and embedded
                    // pictures at 50.
                    saveAsync(bitmap, key, 100);
                }
            } else {
                // decodeFile returns null for an unreadable file, and that null is returned
                // without a new fetch.
                bitmap = BitmapFactory.decodeFile(key, null);
            }

            return bitmap;
        }
    };


    public ConnectionManager.ImageStrategy getVideoFrameStrategy() {
        return videoFrameStrategy;
    }

    /**
     * The bitmap is checked when the task runs, because it may have been recycled after being
     * queued.
     */
    private void saveAsync(final Bitmap bitmap, final String key, final int quality) {
        TaskExecutor.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                //save bitmap
                if (bitmap != null && !bitmap.isRecycled()) {
                    BitmapUtil.saveBitmap(bitmap, key, quality);
                }
            }
        });
    }

    /**
     * context is read at call time through the enclosing instance, so the constructor's assignment
     * is already in place.
     */
    private ConnectionManager.ImageStrategy albumArtStrategy = new ConnectionManager.ImageStrategy() {
        @Override
        public Bitmap load(String metaId, int width, int height) {
            Bitmap bitmap;

            // The sizes are passed as strings, a different buildCachePath call from the
            // video-frame one.
            String key = CacheKeys.buildCachePath(metaId, width + "", height + "", StorageUtil.cachePath);
            File file = new File(key);
            if (!file.exists()) {
                // metaId must parse as a long; otherwise Long.valueOf throws
                // NumberFormatException.
                bitmap = BitmapUtil.getScaledAlbumArt(context, Long.valueOf(metaId), width, height);
                if (bitmap != null) {
                    saveAsync(bitmap, key, 50);
                }
            } else {
                bitmap = BitmapFactory.decodeFile(key, null);
            }

            return bitmap;
        }
    };

    private ConnectionManager.ImageStrategy embeddedPictureStrategy = new ConnectionManager.ImageStrategy() {
        @Override
        public Bitmap load(final String filePath, int width, int height) {
            // A null or empty path returns null before any key is built.
            if (TextUtils.isEmpty(filePath)) {
                return null;
            }

            String key = CacheKeys.buildCachePath(filePath, width, height, StorageUtil.cachePath);
            Bitmap bitmap;
            File file = new File(key);
            if (!file.exists()) {
                Integer filePathHashCode = filePath.hashCode();
                // A network path whose load returned null is skipped on later calls and yields
                // null. Local paths are never recorded, so they are retried every time.
                if (!failedKeys.contains(filePathHashCode)) {
                    bitmap = BitmapUtil.getEmbeddedPictureThumbnail(filePath, width, height);
                    if (bitmap == null && URLUtil.isNetworkUrl(filePath)) {
                        failedKeys.add(filePathHashCode);
                    }
                } else {
                    bitmap = null;
                }
                if (bitmap != null) {
                    saveAsync(bitmap, key, 50);
                }
            } else {
                bitmap = BitmapFactory.decodeFile(key, null);
            }
            return bitmap;
        }
    };

    private ConnectionManager.ImageStrategy appIconStrategy = new ConnectionManager.ImageStrategy() {
        @Override
        public Bitmap load(String resPath, int width, int height) {
            Bitmap bitmap = null;
            // The package name string is the key source for app icons.
            String key = CacheKeys.buildCachePath(resPath, width + "", height + "", StorageUtil.cachePath);
            File file = new File(key);
            if (!file.exists()) {
                bitmap = BitmapUtil.getAppIconByPackage(context, resPath, width, height);
                if (bitmap != null) {
                    saveAsync(bitmap, key, 100);
                }
            } else {
                bitmap = BitmapFactory.decodeFile(key, null);
            }

            return bitmap;
        }
    };

    private ConnectionManager.ImageStrategy apkIconStrategy = new ConnectionManager.ImageStrategy() {
        @Override
        public Bitmap load(String resPath, int width, int height) {
            Bitmap bitmap = null;
            String key = CacheKeys.buildCachePath(resPath, width, height, StorageUtil.cachePath);
            File file = new File(key);
            if (!file.exists()) {

                bitmap = BitmapUtil.getApkIcon(context, resPath, width, height);
                if (bitmap != null) {
                    saveAsync(bitmap, key, 100);
                }
            } else {
                bitmap = BitmapFactory.decodeFile(key, null);
            }

            return bitmap;
        }
    };

    public ConnectionManager.ImageStrategy getApkIconStrategy() {
        return apkIconStrategy;
    }


    public ConnectionManager.ImageStrategy getEmbeddedPictureStrategy() {
        return embeddedPictureStrategy;
    }

    /**
     * RGB_565 uses 2 bytes per pixel, half of ARGB_8888, and IN_SAMPLE_INT downsamples by an
     * integer factor. The album placeholder stands in for loading, empty and failed images.
     */
    private DisplayImageOptions albumOptions = new DisplayImageOptions.Builder()
            .showImageOnLoading(R.mipmap.album_df)
            .showImageForEmptyUri(R.mipmap.album_df)
            .showImageOnFail(R.mipmap.album_df)
            .cacheInMemory(true)
            .cacheOnDisk(true)
            .considerExifParams(true)
            .displayer(new SimpleBitmapDisplayer())
            .imageScaleType(ImageScaleType.IN_SAMPLE_INT)
            .bitmapConfig(Bitmap.Config.RGB_565)
            .build();

    /**
     * Cancels a pending load on a recycled view. A cancelled load also clears the view's tag, so a
     * rebind to the same source starts the load again instead of taking it as shown.
     */
    public void cancelDisplay(ImageView view) {
        com.nostra13.universalimageloader.core.ImageLoader loader =
                com.nostra13.universalimageloader.core.ImageLoader.getInstance();
        if (loader.getLoadingUriForView(view) != null) {
            view.setTag(null);
        }
        loader.cancelDisplayTask(view);
    }

    public DisplayImageOptions getAlbumOptions() {
        return albumOptions;
    }

    public DisplayImageOptions getPhotoOptions() {
        return photoOptions;
    }

    private DisplayImageOptions photoOptions = new DisplayImageOptions.Builder()
            .showImageOnLoading(R.mipmap.photo_df)
            .showImageForEmptyUri(R.mipmap.photo_df)
            .showImageOnFail(R.mipmap.photo_df)
            .cacheInMemory(true)
            .cacheOnDisk(true)
            .considerExifParams(true)
            .displayer(new SimpleBitmapDisplayer())
            .imageScaleType(ImageScaleType.IN_SAMPLE_INT)
            .bitmapConfig(Bitmap.Config.RGB_565)
            .build();

    /**
     * Sets no failure image, unlike the album and photo options.
     */
    private DisplayImageOptions iconOptions = new DisplayImageOptions.Builder()
            .showImageOnLoading(R.mipmap.ic_photo)
            .showImageForEmptyUri(R.mipmap.ic_photo)
            .cacheInMemory(true)
            .cacheOnDisk(true)
            .considerExifParams(true)
            .displayer(new SimpleBitmapDisplayer())
            .imageScaleType(ImageScaleType.IN_SAMPLE_INT)
            .bitmapConfig(Bitmap.Config.RGB_565)
            .build();

    public DisplayImageOptions getIconOptions() {
        return iconOptions;
    }

    private ConnectionManager.ImageStrategy netImageStrategy = new ConnectionManager.ImageStrategy() {
        @Override
        public Bitmap load(String filePath, int width, int height) {
            Log.d("NetImageStrategy", filePath + ", size=" + width + "x" + height);
            Bitmap bitmap;

            // The key is built from the path's hash, so characters in the URL never reach the file
            // name.
            String key = CacheKeys.buildCachePath(String.valueOf(filePath.hashCode()), width, height, StorageUtil.cachePath);
            File file = new File(key);
            if (!file.exists()) {
                // Fetched at a fixed 160 by 160, while the cache key carries the requested width
                // and height.
                bitmap = BitmapUtil.loadBitmapFromUrl(filePath, 160, 160);
                if (bitmap != null) {
                    saveAsync(bitmap, key, 100);
                }
            } else {
                bitmap = BitmapFactory.decodeFile(key, null);
            }

            return bitmap;
        }
    };

    /**
     * The names the list rows and transfer rows ask for: strategies for loadThumbnail, options for
     * displayImage.
     */
    public ConnectionManager.ImageStrategy getVideoOptions() {
        return videoFrameStrategy;
    }

    public ConnectionManager.ImageStrategy getVideoStrategy() {
        return videoFrameStrategy;
    }

    /**
     * The same embedded-picture strategy as getAudioOptions, getAudioStrategy, getOptions and
     * getEmbeddedPictureStrategy.
     */
    public ConnectionManager.ImageStrategy getMusicOptions() {
        return embeddedPictureStrategy;
    }

    public ConnectionManager.ImageStrategy getAudioOptions() {
        return embeddedPictureStrategy;
    }

    public ConnectionManager.ImageStrategy getAudioStrategy() {
        return embeddedPictureStrategy;
    }

    public ConnectionManager.ImageStrategy getOptions() {
        return embeddedPictureStrategy;
    }

    /**
     * The same APK icon strategy as getApkIconStrategy and getStrategy.
     */
    public ConnectionManager.ImageStrategy getApkImageStrategy() {
        return apkIconStrategy;
    }

    public ConnectionManager.ImageStrategy getStrategy() {
        return apkIconStrategy;
    }

    /**
     * photoOptions, also returned by getPhotoOptions and getGridImageOptions.
     */
    public DisplayImageOptions getImageOptions() {
        return photoOptions;
    }

    public DisplayImageOptions getGridImageOptions() {
        return photoOptions;
    }

    /**
     * albumOptions, also returned by getAlbumOptions.
     */
    public DisplayImageOptions getDisplayOptions() {
        return albumOptions;
    }
}
