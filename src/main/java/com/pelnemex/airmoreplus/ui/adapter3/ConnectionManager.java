package com.pelnemex.airmoreplus.ui.adapter3;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.LruCache;
import android.widget.ImageView;

import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Thumbnail loader: a strategy makes the bitmap for a path on a worker thread, the result is kept
 * in a memory cache and set on the view if the view still wants that path.
 */
public class ConnectionManager {

    /**
     * Order in which waiting loads run; LIFO serves the rows the user scrolled to last first.
     */
    public enum QueueMode {
        FIFO, LIFO
    }

    /**
     * Makes the bitmap for a path at about the given size; runs off the main thread.
     */
    public interface ImageStrategy {
        Bitmap load(String path, int width, int height);
    }

    // Used when the view has no size yet.
    private static final int DEFAULT_SIZE = 200;

    private static int threadCount = 3;
    private static QueueMode queueMode = QueueMode.LIFO;
    private static ConnectionManager instance;

    private final ThreadPoolExecutor executor;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Map<ImageView, String> targets = new WeakHashMap<>();
    private final LruCache<String, Bitmap> memoryCache;

    /**
     * Takes effect for the instance made after this call.
     */
    public static void configure(int threads, QueueMode mode) {
        threadCount = threads;
        queueMode = mode;
    }

    public static synchronized ConnectionManager getInstance() {
        if (instance == null) {
            instance = new ConnectionManager();
        }
        return instance;
    }

    private ConnectionManager() {
        LinkedBlockingDeque<Runnable> queue;
        if (queueMode == QueueMode.LIFO) {
            queue = new LinkedBlockingDeque<Runnable>() {
                @Override
                public boolean offer(Runnable runnable) {
                    return offerFirst(runnable);
                }
            };
        } else {
            queue = new LinkedBlockingDeque<>();
        }
        executor = new ThreadPoolExecutor(threadCount, threadCount, 0L, TimeUnit.MILLISECONDS, queue);
        // One sixteenth of the heap, counted in KB.
        memoryCache = new LruCache<String, Bitmap>((int) (Runtime.getRuntime().maxMemory() / 1024 / 16)) {
            @Override
            protected int sizeOf(String key, Bitmap value) {
                return value.getByteCount() / 1024;
            }
        };
    }

    /**
     * Shows the cached bitmap at once, else loads it through the strategy; the view keeps its
     * current image until the bitmap is ready or when none can be made.
     */
    public void loadThumbnail(final String path, final ImageView view, final ImageStrategy strategy) {
        if (TextUtils.isEmpty(path) || view == null || strategy == null) {
            return;
        }
        final int width = sizeOf(view.getWidth(), view.getLayoutParams() == null ? 0 : view.getLayoutParams().width);
        final int height = sizeOf(view.getHeight(), view.getLayoutParams() == null ? 0 : view.getLayoutParams().height);
        final String key = path + "_" + width + "x" + height;
        synchronized (targets) {
            targets.put(view, key);
        }
        Bitmap cached = memoryCache.get(key);
        if (cached != null && !cached.isRecycled()) {
            view.setImageBitmap(cached);
            return;
        }
        executor.execute(new Runnable() {
            @Override
            public void run() {
                // A recycled row may already want another path; then the work is skipped.
                if (!isWanted(view, key)) {
                    return;
                }
                final Bitmap bitmap = strategy.load(path, width, height);
                if (bitmap == null) {
                    return;
                }
                memoryCache.put(key, bitmap);
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (isWanted(view, key)) {
                            view.setImageBitmap(bitmap);
                        }
                    }
                });
            }
        });
    }

    /**
     * Drops the waiting loads, the view targets and the memory cache; loads already running finish
     * without touching their views.
     */
    public void release() {
        executor.getQueue().clear();
        synchronized (targets) {
            targets.clear();
        }
        memoryCache.evictAll();
    }

    private boolean isWanted(ImageView view, String key) {
        synchronized (targets) {
            return key.equals(targets.get(view));
        }
    }

    private static int sizeOf(int measured, int param) {
        if (measured > 0) {
            return measured;
        }
        return param > 0 ? param : DEFAULT_SIZE;
    }
}
