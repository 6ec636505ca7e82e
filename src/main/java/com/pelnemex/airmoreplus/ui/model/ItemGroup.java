/*
 * A FolderInfo with an added title and a list of ImageInfo items.
 */
package com.pelnemex.airmoreplus.ui.model;

import com.media.data.model.FolderInfo;
import com.media.data.model.ImageInfo;

import java.util.List;

public class ItemGroup extends FolderInfo {
    public String title;
    public List<ImageInfo> items;

    /**
     * Copies the seven FolderInfo fields over; title and items stay as they are.
     */
    public void copyFrom(FolderInfo folderInfo) {
        this.coverPath = folderInfo.coverPath;
        this.count = folderInfo.count;
        this.totalSize = folderInfo.totalSize;
        this.lastModified = folderInfo.lastModified;
        this.id = folderInfo.id;
        this.path = folderInfo.path;
        this.name = folderInfo.name;
    }
}
