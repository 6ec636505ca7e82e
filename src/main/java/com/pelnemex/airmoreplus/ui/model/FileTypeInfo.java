/*
 * Builds album-style entries for file types, one per FileDao.FileType, each with a lower-case
 * name, a zero count and a display label.
 */
package com.pelnemex.airmoreplus.ui.model;

import com.media.data.model.DocumentAlbum;
import com.c.d.contacts.FileDao;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class FileTypeInfo extends DocumentAlbum {

    /**
     * Null entries in the array are skipped, since fromType returns null for them; the result
     * keeps the array's order.
     */
    public static List<FileTypeInfo> fromTypes(FileDao.FileType[] fileTypes) {
        List<FileTypeInfo> list = new ArrayList<>();
        for (FileDao.FileType type : fileTypes) {
            FileTypeInfo typeInfo = fromType(type);
            if (typeInfo != null) {
                list.add(typeInfo);
            }
        }
        return list;
    }

    public static FileTypeInfo fromType(FileDao.FileType fileType) {
        if (fileType == null) return null;
        FileTypeInfo typeInfo = new FileTypeInfo();
        // Case conversion here and below uses the device's default locale.
        typeInfo.name = fileType.name().toLowerCase(Locale.getDefault());
        typeInfo.type = fileType;
        typeInfo.count = 0;
        // Doc and Xls get the fixed labels WORD and EXCEL; any other type shows its constant name
        // in upper case.
        if (fileType == FileDao.FileType.Doc) {
            typeInfo.displayName = "WORD";
        } else if (fileType == FileDao.FileType.Xls) {
            typeInfo.displayName = "EXCEL";
        } else {
            typeInfo.displayName = fileType.name().toUpperCase(Locale.getDefault());
        }
        return typeInfo;
    }
}
