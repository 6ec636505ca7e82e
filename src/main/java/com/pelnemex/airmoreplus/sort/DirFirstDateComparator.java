/*
 * Orders SmbFileInfo entries with nulls last, then directories before files, then within each
 * group by modification time, newest first. compare casts both arguments, so other types throw
 * ClassCastException.
 */
package com.pelnemex.airmoreplus.sort;

import com.pelnemex.samba.SmbFileInfo;

import java.util.Comparator;

/**
 * 先文件夹，后文件，文件夹、文件分别以时间排的排序规则
 */
public class DirFirstDateComparator implements Comparator {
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
            return compareByDate(smbFileInfo1, smbFileInfo2);
        }else if(!smbFileInfo1.isDirectory && !smbFileInfo2.isDirectory){
            return compareByDate(smbFileInfo1, smbFileInfo2);
        }else if(smbFileInfo1.isDirectory && !smbFileInfo2.isDirectory){
            return -1;
        }else{
            return 1;
        }
    }

    private int compareByDate(SmbFileInfo smbFileInfo1, SmbFileInfo smbFileInfo2) {
        // The subtraction is reversed to give descending order. Times 100 and 200 give 200 - 100 =
        // 100, so the method returns 1 and the older entry sorts after.
        long result = smbFileInfo2.modifiedTime - smbFileInfo1.modifiedTime;

        if (result > 0) {
            return 1;
        } else if (result == 0) {
            return 0;
        } else {
            return -1;
        }
    }
}
