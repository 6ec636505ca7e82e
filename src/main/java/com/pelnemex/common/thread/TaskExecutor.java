package com.pelnemex.common.thread;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Background threads: one shared pool for short jobs, one single-thread queue per name (jobs of
 * the same name run in order), and private pools that their owner shuts down.
 */
public class TaskExecutor {
    private static final int DEFAULT_THREADS = 5;
    private static TaskExecutor defaultExecutor;
    private static final Map<String, TaskExecutor> namedPools = new HashMap<>();

    final ThreadPoolExecutor executor;

    TaskExecutor(final String name, int coreSize, int maxSize, long keepAliveSeconds) {
        executor = new ThreadPoolExecutor(coreSize, maxSize, keepAliveSeconds, TimeUnit.SECONDS,
                new LinkedBlockingQueue<Runnable>(), new ThreadFactory() {
                    private final AtomicInteger count = new AtomicInteger();

                    @Override
                    public Thread newThread(Runnable r) {
                        // Threads are named name-1, name-2 and so on, in creation order.
                        return new Thread(r, name + "-" + count.incrementAndGet());
                    }
                });
        // Idle threads, core ones included, end after keepAliveSeconds, so a pool left in
        // namedPools holds no threads while unused.
        executor.allowCoreThreadTimeOut(true);
    }

    public static synchronized TaskExecutor getInstance() {
        if (defaultExecutor == null) {
            defaultExecutor = new TaskExecutor("TaskExecutor", DEFAULT_THREADS, DEFAULT_THREADS, 30L);
        }
        return defaultExecutor;
    }

    public static synchronized TaskExecutor getPool(String name) {
        // One executor per name. Nothing here removes entries, and with one thread the name's jobs
        // run in submit order.
        TaskExecutor pool = namedPools.get(name);
        if (pool == null) {
            pool = new TaskExecutor(name, 1, 1, 30L);
            namedPools.put(name, pool);
        }
        return pool;
    }

    /**
     * With an unbounded queue the pool never grows past coreSize threads.
     */
    public static TaskPool createPool(int coreSize, int maxSize, long keepAliveSeconds) {
        return new TaskPool(coreSize, maxSize, keepAliveSeconds);
    }

    public void execute(Runnable task) {
        // A null task is ignored instead of thrown on.
        if (task != null) {
            executor.execute(task);
        }
    }

    /**
     * Drops the task if it is still queued; a running task is not stopped.
     */
    public void cancel(Runnable task) {
        // Pass the same Runnable that was given to execute.
        executor.remove(task);
    }

    public static class TaskPool extends TaskExecutor {
        TaskPool(int coreSize, int maxSize, long keepAliveSeconds) {
            super("TaskPool", coreSize, maxSize, keepAliveSeconds);
        }

        /**
         * Queued tasks are dropped and running ones interrupted.
         */
        public void shutdown() {
            executor.shutdownNow();
        }
    }
}
