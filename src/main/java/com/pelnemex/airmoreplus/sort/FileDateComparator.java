/*
 * Orders FileEntry objects by modification time, newest first, with nulls last and no grouping of
 * folders.
 */
package com.pelnemex.airmoreplus.sort;

import com.media.data.model.FileEntry;

import java.util.Comparator;

public class FileDateComparator implements Comparator {

    @Override
    public int compare(Object lhs, Object rhs) {
        return compareFiles((FileEntry) lhs, (FileEntry) rhs);
    }

    public int compareFiles(FileEntry file1, FileEntry file2) {
        if (file1 == null && file2 == null) {
            return 0;
        }
        if (file1 == null) {
            return 1;
        }
        if (file2 == null) {
            return -1;
        }

        // Times 100 and 200 give 100, which is positive, so the older entry sorts after.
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
