package com.pelnemex.common.log;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Writes a logger's lines to one file. Without append the file is emptied first; with
 * timestamp each line starts with the time, e.g. "2024-05-01 12:00:00.123 D/tag: text".
 */
public class FileLogConfig {
    /**
     * The index is the android.util.Log level: 2 (VERBOSE) gives 'V' through 7 (ASSERT) gives 'A'.
     * Levels 0, 1 and anything out of range print '?'.
     */
    private static final String LEVELS = "??VDIWEA";

    private final String path;
    private final boolean timestamp;
    /**
     * A SimpleDateFormat cannot be shared between threads. This one is used only inside the
     * synchronized write.
     */
    private final SimpleDateFormat timeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US);

    public FileLogConfig(String path, boolean append, boolean timestamp) {
        this.path = path;
        this.timestamp = timestamp;
        if (!append && path != null) {
            // The file is emptied once, here. Every later write appends.
            new File(path).delete();
        }
    }

    synchronized void write(int level, String tag, String text) {
        if (path == null) {
            return;
        }
        StringBuilder line = new StringBuilder();
        if (timestamp) {
            line.append(timeFormat.format(new Date())).append(' ');
        }
        line.append(level >= 0 && level < LEVELS.length() ? LEVELS.charAt(level) : '?')
                .append('/').append(tag).append(": ").append(text).append('\n');
        FileWriter writer = null;
        try {
            // The file is reopened for each line, so every line is written out and closed before
            // write returns.
            writer = new FileWriter(path, true);
            writer.write(line.toString());
        } catch (IOException ignored) {
            // A log line that cannot be written is dropped.
        } finally {
            if (writer != null) {
                try {
                    writer.close();
                } catch (IOException ignored) {
                }
            }
        }
    }
}
