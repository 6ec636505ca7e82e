package com.media.data.model;

/**
 * A media folder (bucket).
 */
public class FolderInfo {
    public String id;
    public String name;
    public String path;
    public String coverPath;
    public int count;
    public long totalSize;
    /**
     * Seconds since the epoch.
     */
    public long lastModified;
    /**
     * Same meaning as the flags of the same name on FileEntry.
     */
    public boolean exists;
    public boolean canDelete;
}
