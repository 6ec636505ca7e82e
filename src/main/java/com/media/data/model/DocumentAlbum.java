package com.media.data.model;

import com.c.d.contacts.FileDao;

import java.util.List;

/**
 * A group of documents of one type. name is the lower-case type name, displayName the label shown.
 */
public class DocumentAlbum {
    public String id;
    public String name;
    public String displayName;
    public FileDao.FileType type;
    public int count;
    public boolean builtin;
    /**
     * Raw List: callers cast its elements themselves.
     */
    public List files;
}
