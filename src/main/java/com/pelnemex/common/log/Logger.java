package com.pelnemex.common.log;

import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * App-wide log. Every line goes to logcat and to the files of each named logger that has a
 * FileLogConfig (GlobalApplication gives "AMP" the running log).
 */
public class Logger {
    private static final String DEFAULT_TAG = "AirMore";
    /**
     * Guarded by the class lock, both in getLogger and in write.
     */
    private static final Map<String, Logger> loggers = new HashMap<>();

    /**
     * Copy-on-write lets write iterate over the configs while addConfig adds from another thread.
     */
    private final List<FileLogConfig> configs = new CopyOnWriteArrayList<>();

    private Logger() {
    }

    /**
     * A name always maps to the same Logger for the life of the process, because loggers are never
     * removed.
     */
    public static synchronized Logger getLogger(String name) {
        Logger logger = loggers.get(name);
        if (logger == null) {
            logger = new Logger();
            loggers.put(name, logger);
        }
        return logger;
    }

    public Logger addConfig(FileLogConfig config) {
        if (config != null) {
            configs.add(config);
        }
        return this;
    }

    public static void debug(String msg) {
        write(Log.DEBUG, DEFAULT_TAG, msg, null);
    }

    public static void debug(String tag, String msg) {
        write(Log.DEBUG, tag, msg, null);
    }

    public static void info(String msg) {
        write(Log.INFO, DEFAULT_TAG, msg, null);
    }

    public static void info(String tag, String msg) {
        write(Log.INFO, tag, msg, null);
    }

    public static void warn(String msg) {
        write(Log.WARN, DEFAULT_TAG, msg, null);
    }

    public static void warn(String tag, String msg) {
        write(Log.WARN, tag, msg, null);
    }

    public static void error(String msg) {
        write(Log.ERROR, DEFAULT_TAG, msg, null);
    }

    public static void error(String tag, String msg) {
        write(Log.ERROR, tag, msg, null);
    }

    /**
     * The stack trace follows the message.
     */
    public static void error(Throwable e, String msg) {
        write(Log.ERROR, DEFAULT_TAG, msg, e);
    }

    /**
     * Each line goes to the files of every registered logger, not to one named logger. A null tag
     * shows as the default tag in logcat but is written as "null" to the files.
     */
    private static void write(int level, String tag, String msg, Throwable e) {
        // A null message becomes the text "null", so Log.println always gets text.
        String text = String.valueOf(msg);
        if (e != null) {
            text += "\n" + Log.getStackTraceString(e);
        }
        Log.println(level, tag == null ? DEFAULT_TAG : tag, text);
        List<Logger> targets;
        synchronized (Logger.class) {
            // The loggers are copied under the lock, so the file writes run outside it and
            // getLogger never waits on disk.
            targets = new ArrayList<>(loggers.values());
        }
        for (Logger logger : targets) {
            for (FileLogConfig config : logger.configs) {
                config.write(level, tag, text);
            }
        }
    }
}
