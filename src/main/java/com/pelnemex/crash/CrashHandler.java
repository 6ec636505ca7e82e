package com.pelnemex.crash;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Build;

import com.pelnemex.common.date.DateFormatter;

import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Writes every uncaught exception to the crash log, then hands it to the previous handler.
 */
public class CrashHandler implements Thread.UncaughtExceptionHandler {

    private Context context;
    private String logPath;
    private Thread.UncaughtExceptionHandler defaultHandler;

    private static class SingletonHolder {
        /**
         * Created once, on first getInstance; class initialisation runs once even when threads
         * race.
         */
        public static final CrashHandler INSTANCE = new CrashHandler();
    }

    private CrashHandler() {
    }

    public static CrashHandler getInstance() {
        return SingletonHolder.INSTANCE;
    }

    /**
     * Installs this handler for all threads; the crash log is appended at logPath.
     */
    public void init(Context context, String logPath) {
        this.context = context;
        this.logPath = logPath;
        // A second init keeps the handler found by the first, so a crash is not passed to itself.
        if (Thread.getDefaultUncaughtExceptionHandler() != this) {
            defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
        }
        Thread.setDefaultUncaughtExceptionHandler(this);
    }

    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        // The log is written first, since the previous handler may end the process.
        writeLog(thread, ex);
        if (defaultHandler != null) {
            defaultHandler.uncaughtException(thread, ex);
        }
    }

    private void writeLog(Thread thread, Throwable ex) {
        PrintWriter writer = null;
        try {
            // new File throws on a null logPath if init was not called. The catch below still lets
            // the crash reach the previous handler.
            File file = new File(logPath);
            if (file.getParentFile() != null) {
                file.getParentFile().mkdirs();
            }
            // Appends, so the file holds every crash in order.
            writer = new PrintWriter(new FileWriter(file, true));
            writer.println("time: " + new SimpleDateFormat(DateFormatter.DATE_TIME, Locale.US).format(new Date()));
            writer.println("version: " + versionOf(context));
            writer.println("device: " + Build.MANUFACTURER + " " + Build.MODEL + ", sdk " + Build.VERSION.SDK_INT);
            writer.println("thread: " + thread.getName());
            // Writes the full stack trace with its causes.
            ex.printStackTrace(writer);
            writer.println();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (writer != null) {
                writer.close();
            }
        }
    }

    private static String versionOf(Context context) {
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return info.versionName + " (" + info.versionCode + ")";
        } catch (Exception e) {
            return "unknown";
        }
    }
}
