package com.media.data.model;

/**
 * One file or media row. Times are in seconds since the epoch.
 */
public class FileEntry {
    public String id;
    public String name;
    public String title;
    public String path;
    public String parentPath;
    public String mimeType;
    public long size;
    /**
     * Seconds, so java.io.File times must be divided by 1000 before they go here.
     */
    public long modifiedTime;
    public long addedDate;
    /**
     * Day key as the number yyyyMMdd; 10001010 keeps an entry at the top.
     */
    public long groupKey;
    public boolean exists;
    public boolean canDelete;
    /**
     * The group the entry was listed under: a DocumentAlbum or a FolderInfo.
     */
    public Object parent;
}
