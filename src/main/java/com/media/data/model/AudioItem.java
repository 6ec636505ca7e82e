package com.media.data.model;

/**
 * An audio row. Its duration is in milliseconds, while the inherited times are in seconds.
 */
public class AudioItem extends FileEntry {
    public String artist;
    public String album;
    public String url;
    public long albumId;
    public long artistId;
    /**
     * Milliseconds.
     */
    public long duration;
    /**
     * Bit set: 1 music, 2 ringtone, 4 alarm, 8 notification.
     */
    public int type;
}
