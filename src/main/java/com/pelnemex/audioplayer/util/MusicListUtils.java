package com.pelnemex.audioplayer.util;

import com.pelnemex.audioplayer.model.MusicInfo;

import java.util.List;
import java.util.Locale;

public class MusicListUtils {

    /**
     * Index of the first track with this id, or -1 when the list has none.
     */
    public static int getPositionById(List<MusicInfo> list, int id) {
        // The first match wins when ids repeat.
        for (int i = 0; i < list.size(); i++) {
            if (list.get(i).id == id) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Milliseconds as minutes and seconds, e.g. 205000 gives "03:25".
     */
    public static String formatTime(long millis) {
        // Minutes are not wrapped into hours: 3725000 gives "62:05".
        long seconds = millis / 1000;
        return String.format(Locale.US, "%02d:%02d", seconds / 60, seconds % 60);
    }
}
