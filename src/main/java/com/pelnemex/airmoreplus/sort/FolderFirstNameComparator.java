/*
 * Orders DocumentItem objects with nulls last, then folders before other items, then within each
 * group alphabetically by name, ignoring case. compare casts both arguments, so other types throw
 * ClassCastException.
 */
package com.pelnemex.airmoreplus.sort;

import android.text.TextUtils;

import com.media.data.model.DocumentItem;

import java.io.File;
import java.util.Comparator;

/**
 *  文件夹、文件分别以文件名排的排序规则
 */
public class FolderFirstNameComparator implements Comparator {

    @Override
    public int compare(Object lhs, Object rhs) {
        return compareFiles((DocumentItem)lhs, (DocumentItem)rhs);
    }

    public int compareFiles(DocumentItem file1, DocumentItem file2) {
        if (file1 == null && file2 == null) {
            return 0;
        }
        if (file1 == null) {
            return 1;
        }
        if (file2 == null) {
            return -1;
        }

        if(file1.isFolder && file2.isFolder){
            return compareByName(file1, file2);
        }else if(!file1.isFolder && !file2.isFolder){
            return compareByName(file1, file2);
        }else if(file1.isFolder && !file2.isFolder){
            return -1;
        }else{
            return 1;
        }
    }

    private int compareByName(DocumentItem file1, DocumentItem file2) {
        // 优先按名称排序, 忽略大小写
        if (!TextUtils.isEmpty(file1.name) && !TextUtils.isEmpty(file2.name)) {
            // "b" against "A" compares "b" with "a", which is positive, so "A" comes first.
            return file1.name.toLowerCase().compareTo(file2.name.toLowerCase());
        }

        // Reached when either name is empty; both sides then use the last segment of path.
        File fileName1 = new File(file1.path);
        File fileName2 = new File(file2.path);
        return fileName1.getName().toLowerCase().compareTo(fileName2.getName().toLowerCase());
    }
}
