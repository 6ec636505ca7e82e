/*
 * Orders DocumentAlbum objects by name, case-sensitive and ascending, so "Zoo" sorts before
 * "apple"; a null album or name throws NullPointerException.
 */
package com.pelnemex.airmoreplus.sort;

import com.media.data.model.DocumentAlbum;

import java.util.Comparator;

/**
 * 根据名称排序
 */
public class ItemNameComparator implements Comparator {

    @Override
    public int compare(Object lhs, Object rhs) {
        return compareFiles((DocumentAlbum)lhs, (DocumentAlbum)rhs);
    }

    public int compareFiles(DocumentAlbum file1, DocumentAlbum file2) {
        int result = file1.name.compareTo(file2.name);
        return result;
    }
}
