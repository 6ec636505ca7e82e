/*
 * Orders SmbFileInfo entries with nulls last, then directories before files, then within each
 * group alphabetically by name, ignoring case. compare casts both arguments, so other types throw
 * ClassCastException.
 */
package com.pelnemex.airmoreplus.sort;

import android.text.TextUtils;

import com.pelnemex.samba.SmbFileInfo;

import java.io.File;
import java.util.Comparator;

/**
 * 先文件夹，后文件，文件夹、文件分别以文件名排的排序规则
 */
public class DirFirstNameComparator implements Comparator {
    @Override
    public int compare(Object lhs, Object rhs) {
        return compareFiles((SmbFileInfo) lhs, (SmbFileInfo) rhs);
    }

    public int compareFiles(SmbFileInfo smbFileInfo1, SmbFileInfo smbFileInfo2) {
        if (smbFileInfo1 == null && smbFileInfo2 == null) {
            return 0;
        }
        if (smbFileInfo1 == null) {
            return 1;
        }
        if (smbFileInfo2 == null) {
            return -1;
        }

        if (smbFileInfo1.isDirectory && smbFileInfo2.isDirectory) {
            return compareByName(smbFileInfo1, smbFileInfo2);
        }else if(!smbFileInfo1.isDirectory && !smbFileInfo2.isDirectory){
            return compareByName(smbFileInfo1, smbFileInfo2);
        }else if(smbFileInfo1.isDirectory && !smbFileInfo2.isDirectory){
            return -1;
        }else{
            return 1;
        }
    }

    private int compareByName(SmbFileInfo smbFileInfo1, SmbFileInfo smbFileInfo2) {
        // 优先按名称排序, 忽略大小写
        if (!TextUtils.isEmpty(smbFileInfo1.name) && !TextUtils.isEmpty(smbFileInfo2.name)) {
            // "b" against "A" compares "b" with "a", which is positive, so "A" comes first.
            return smbFileInfo1.name.toLowerCase().compareTo(smbFileInfo2.name.toLowerCase());
        }


        // Reached when either name is empty; both sides then use the last segment of path, even
        // the side whose name is set.
        File fileName1 = new File(smbFileInfo1.path);
        File fileName2 = new File(smbFileInfo2.path);
        return fileName1.getName().toLowerCase().compareTo(fileName2.getName().toLowerCase());
    }
}
