/*
 * A FolderInfo that also holds a list of SmbFileInfo entries.
 */
package com.pelnemex.airmoreplus.ui.model;

import com.pelnemex.samba.SmbFileInfo;
import com.media.data.model.FolderInfo;

import java.util.List;

public class FileGroup extends FolderInfo {
    public List<SmbFileInfo> files;
}
