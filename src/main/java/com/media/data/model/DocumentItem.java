package com.media.data.model;

import java.io.File;

public class DocumentItem extends FileEntry {
    public boolean isFolder;

    public static DocumentItem fromFile(File file) {
        DocumentItem item = new DocumentItem();
        item.path = file.getAbsolutePath();
        item.name = file.getName();
        item.size = file.length();
        // File times are in milliseconds, FileEntry times in seconds: 1500000000123 ms gives
        // 1500000000.
        item.modifiedTime = file.lastModified() / 1000;
        // A missing file reads as size 0, time 0 and false for every flag.
        item.isFolder = file.isDirectory();
        item.exists = file.exists();
        item.canDelete = file.canWrite();
        return item;
    }
}
