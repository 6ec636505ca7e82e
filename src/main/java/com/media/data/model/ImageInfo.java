package com.media.data.model;

/**
 * An image row; path, size and times come from FileEntry.
 */
public class ImageInfo extends FileEntry {
    public int width;
    public int height;
    public int orientation;
}
