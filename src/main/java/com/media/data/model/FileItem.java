package com.media.data.model;

/**
 * A video row.
 */
public class FileItem extends FileEntry {
    /**
     * Milliseconds.
     */
    public long duration;
    /**
     * Pixel size of the video.
     */
    public int width;
    public int height;
}
