/*
 * Orders DocumentItem objects with nulls last, then folders before other items, then within each
 * group by modification time, newest first. compare casts both arguments, so other types throw
 * ClassCastException.
 */
package com.pelnemex.airmoreplus.sort;

import com.media.data.model.DocumentItem;

import java.util.Comparator;

/**
 * 文件夹、文件分别以时间排的排序规则
 */
public class FolderFirstDateComparator implements Comparator {

    @Override
    public int compare(Object lhs, Object rhs) {
        return compareFiles((DocumentItem) lhs, (DocumentItem) rhs);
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
            return compareByDate(file1, file2);
        }else if(!file1.isFolder && !file2.isFolder){
            return compareByDate(file1, file2);
        }else if(file1.isFolder && !file2.isFolder){
            return -1;
        }else{
            return 1;
        }

    }

    private int compareByDate(DocumentItem file1, DocumentItem file2) {
        // Times 100 and 200 give 200 - 100 = 100, which is positive, so the older item returns 1
        // and sorts after.
        long result = file2.modifiedTime - file1.modifiedTime;

        if(result > 0){
            return 1;
        }else if(result == 0){
            return 0;
        }else{
            return -1;
        }
    }
}
