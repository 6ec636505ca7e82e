package com.pelnemex.common.storage;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * The media kind and MIME type of a file, by its extension.
 */
public class FileTypeUtil {
    public static final int TYPE_AUDIO = 1;
    public static final int TYPE_VIDEO = 2;
    public static final int TYPE_IMAGE = 3;

    /**
     * Keys are lowercase extensions without the dot. The map is filled only in the static block
     * and only read after that, so lookups from several threads need no lock.
     */
    private static final Map<String, FileType> TYPES = new HashMap<>();

    public static class FileType {
        public final int type;
        public final String mimeType;

        FileType(int type, String mimeType) {
            this.type = type;
            this.mimeType = mimeType;
        }
    }

    static {
        // A later add for the same extension would replace the earlier entry. Each extension
        // appears only once below.
        add(TYPE_AUDIO, "audio/mpeg", "mp3", "mpga");
        add(TYPE_AUDIO, "audio/mp4", "m4a");
        add(TYPE_AUDIO, "audio/x-wav", "wav");
        add(TYPE_AUDIO, "audio/amr", "amr");
        add(TYPE_AUDIO, "audio/x-ms-wma", "wma");
        add(TYPE_AUDIO, "audio/ogg", "ogg", "oga");
        add(TYPE_AUDIO, "audio/aac", "aac");
        add(TYPE_AUDIO, "audio/flac", "flac");
        add(TYPE_AUDIO, "audio/x-ape", "ape");
        add(TYPE_AUDIO, "audio/midi", "mid", "midi", "imy", "ota", "rtttl", "xmf");
        add(TYPE_VIDEO, "video/mpeg", "mpeg", "mpg");
        add(TYPE_VIDEO, "video/mp4", "mp4", "m4v");
        add(TYPE_VIDEO, "video/3gpp", "3gp", "3gpp");
        add(TYPE_VIDEO, "video/3gpp2", "3g2", "3gpp2");
        add(TYPE_VIDEO, "video/x-matroska", "mkv");
        add(TYPE_VIDEO, "video/webm", "webm");
        add(TYPE_VIDEO, "video/mp2ts", "ts");
        add(TYPE_VIDEO, "video/avi", "avi");
        add(TYPE_VIDEO, "video/x-ms-wmv", "wmv");
        add(TYPE_VIDEO, "video/x-ms-asf", "asf");
        add(TYPE_VIDEO, "video/x-flv", "flv");
        add(TYPE_VIDEO, "video/quicktime", "mov");
        add(TYPE_IMAGE, "image/jpeg", "jpg", "jpeg");
        add(TYPE_IMAGE, "image/gif", "gif");
        add(TYPE_IMAGE, "image/png", "png");
        add(TYPE_IMAGE, "image/x-ms-bmp", "bmp");
        add(TYPE_IMAGE, "image/vnd.wap.wbmp", "wbmp");
        add(TYPE_IMAGE, "image/webp", "webp");
    }

    private static void add(int type, String mimeType, String... extensions) {
        for (String extension : extensions) {
            TYPES.put(extension, new FileType(type, mimeType));
        }
    }

    /**
     * Null for a path without a known media extension.
     */
    public static FileType getFileType(String path) {
        if (path == null) {
            return null;
        }
        int dot = path.lastIndexOf('.');
        // Only the text after the last dot counts, and case does not matter: "A.B.MP4" gives
        // video/mp4 and "a." gives null. Locale.US makes "GIF" become "gif" under a Turkish locale
        // too. For "/x.mp3/file" the lookup is "mp3/file", which finds nothing.
        return dot < 0 ? null : TYPES.get(path.substring(dot + 1).toLowerCase(Locale.US));
    }

    /**
     * These take FileType.type. getFileType can return null, so check that first.
     */
    public static boolean isAudio(int type) {
        return type == TYPE_AUDIO;
    }

    public static boolean isVideo(int type) {
        return type == TYPE_VIDEO;
    }

    public static boolean isImage(int type) {
        return type == TYPE_IMAGE;
    }
}
