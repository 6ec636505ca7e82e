package com.pelnemex.airmoreplus.sort;

import com.media.data.model.FileEntry;

import java.util.Comparator;

/**
 * 根据 groupKey 降序排序
 */
public class FileSortIdComparator implements Comparator {

    @Override
    public int compare(Object lhs, Object rhs) {
        return compareFiles((FileEntry) lhs, (FileEntry) rhs);
    }

    /**
     * Nulls sort last. Entries with groupKey 10001010 go after all others and tie with each other.
     * The rest sort by groupKey, largest first.
     */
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

        // groupKey 为 10001010 的排在最后
        if (file1.groupKey == 10001010 && file2.groupKey != 10001010) {
            return 1;
        } else if (file1.groupKey == 10001010 && file2.groupKey == 10001010) {
            return 0;
        } else if (file1.groupKey != 10001010 && file2.groupKey == 10001010) {
            return -1;
        }

        long result = file2.groupKey - file1.groupKey;

        if (result > 0) {
            return 1;
        } else if (result == 0) {
            return 0;
        } else {
            return -1;
        }
    }
}
