/*
 * Orders FileEntry objects alphabetically, ignoring case, with nulls last; the cast in compare
 * throws ClassCastException for other types.
 */
package com.pelnemex.airmoreplus.sort;

import android.text.TextUtils;

import com.media.data.model.FileEntry;

import java.io.File;
import java.util.Comparator;

public class FileNameComparator implements Comparator {

    @Override
    public int compare(Object lhs, Object rhs) {
        return compareFiles((FileEntry)lhs, (FileEntry)rhs);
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

        // 优先按名称排序, 忽略大小写
        if(!TextUtils.isEmpty(file1.name) && !TextUtils.isEmpty(file2.name)){
            // Both names are lowercased, so "b" against "A" is positive and "A" comes first.
            return file1.name.toLowerCase().compareTo(file2.name.toLowerCase());
        }


        // Used when either name is empty; both sides then compare the last segment of path.
        File fileName1 = new File(file1.path);
        File fileName2 = new File(file2.path);
        return fileName1.getName().toLowerCase().compareTo(fileName2.getName().toLowerCase());
    }
}
