package com.provider.app;

/**
 * An installed package. appType 1 is a system app, 0 a user app; location 1 is external storage.
 */
public class AppInfo {
    public String packageName;
    public String showName;
    public String path;
    public String version;
    public int versionCode;
    public int appType;
    public int location;
    /**
     * Bytes of the file at path; 0 when path is null or the file is missing.
     */
    public long size;
    /**
     * Milliseconds.
     */
    public long modifyTime;
}
