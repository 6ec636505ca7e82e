/*
 * Classifies files into integer type codes and converts between those codes and FileDao.FileType
 * categories. A static table from lower-case extension, leading dot included, to code is filled
 * once at class load; getTypeForFileName reads it, and getTypeForFile adds the folder case. The
 * codes match the switch in FileIconMapper: 1 folder, 2 image, 3 audio, 4 video, 5 to 9 document
 * kinds, 10 apk, 11 archive and 0 unknown.
 */
package com.pelnemex.airmoreplus.helper;

import com.c.d.contacts.FileDao;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public class FileTypeMapper {
    private static final String[] IMAGE_EXTENSIONS = {".jpg", ".jpeg", ".gif", ".png", ".bmp", ".wbmp"};
    private static final String[] AUDIO_EXTENSIONS = {".mp3", ".wav", ".ape", ".ogg", ".midi", ".wma", ".aac", ".m4p", ".m4a", ".amr", ".flac"};
    private static final String[] VIDEO_EXTENSIONS = {".mp4", ".avi", ".rmvb", ".rm", ".asf", ".mkv", ".3gp", ".mov", ".flv", ".divx", ".navi", ".mpg", ".mpeg", "mpe", ".wmv", ".m4v", ".3gpp", ".3g2", ".3gpp2"};
    private static final String[] DOC_EXTENSIONS = {".doc", ".docx"};
    private static final String[] PPT_EXTENSIONS = {".ppt", ".pptx"};
    private static final String[] XLS_EXTENSIONS = {".xls", ".xlsx"};
    private static final String[] PDF_EXTENSIONS = {".pdf"};
    private static final String[] TXT_EXTENSIONS = {".txt"};
    private static final String[] ARCHIVE_EXTENSIONS = {".zip", ".rar", ".7z", ".gz"};
    private static final String[] APK_EXTENSIONS = {".apk"};
    /**
     * Written only by the static block below, which runs once at class initialization.
     */
    private static Map<String, Integer> EXTENSION_TO_TYPE = new HashMap();

    static {
        registerExtensions(DOC_EXTENSIONS, 5);
        registerExtensions(PPT_EXTENSIONS, 6);
        registerExtensions(XLS_EXTENSIONS, 7);
        registerExtensions(TXT_EXTENSIONS, 9);
        registerExtensions(PDF_EXTENSIONS, 8);
        registerExtensions(ARCHIVE_EXTENSIONS, 11);
        registerExtensions(APK_EXTENSIONS, 10);
        registerExtensions(IMAGE_EXTENSIONS, 2);
        registerExtensions(AUDIO_EXTENSIONS, 3);
        registerExtensions(VIDEO_EXTENSIONS, 4);
    }

    /**
     * Each extension is lower-cased before it is stored. A null array is skipped, and an extension
     * listed twice keeps the type registered last.
     */
    private static void registerExtensions(String[] extensions, int type) {
        if (extensions != null) {
            for (String extension : extensions) {
                EXTENSION_TO_TYPE.put(extension.toLowerCase(), Integer.valueOf(type));
            }
        }
    }

    public static int getTypeForFileName(String fileName) {
        Integer num;
        // fileName must be non-null. The substring starts at the last dot and keeps it, which is
        // why every key includes the dot. For example, "Photo.JPG" gives ".jpg" and code 2, and
        // "a.tar.gz" gives ".gz" and 11. A name with no dot, or an unlisted extension, gives 0.
        int lastIndexOf = fileName.lastIndexOf(".");
        if (lastIndexOf > -1) {
            String lowerCase = fileName.substring(lastIndexOf).toLowerCase();
            return (!EXTENSION_TO_TYPE.containsKey(lowerCase) || (num = EXTENSION_TO_TYPE.get(lowerCase)) == null) ? 0 : num.intValue();
        }
        return 0;
    }

    /**
     * A folder gives 1; a file is typed by its name.
     */
    public static int getTypeForFile(File file) {
        // isDirectory reads the file system; a path that does not exist is not a directory, so it
        // is typed by its name alone.
        return file.isDirectory() ? 1 : getTypeForFileName(file.getName());
    }

    /**
     * Null, and any category without a branch here, falls back to 9, the same code as Txt.
     */
    public static int getTypeForCategory(FileDao.FileType fileType) {
        if (fileType == null) {
            return 9;
        }
        return fileType == FileDao.FileType.Doc ? 5 : fileType == FileDao.FileType.Ppt ? 6 : fileType == FileDao.FileType.Xls ? 7 : fileType == FileDao.FileType.Pdf ? 8 : fileType == FileDao.FileType.Txt ? 9 : fileType == FileDao.FileType.Zip ? 11 : fileType == FileDao.FileType.Apk ? 10 : 9;
    }

    /**
     * Not an inverse of getTypeForCategory for every code: a code outside 5 to 11, such as 2 for
     * an image, maps to Txt, which maps back to 9.
     */
    public static FileDao.FileType getCategoryForType(int type) {
        switch (type) {
            case 5:
                return FileDao.FileType.Doc;
            case 6:
                return FileDao.FileType.Ppt;
            case 7:
                return FileDao.FileType.Xls;
            case 8:
                return FileDao.FileType.Pdf;
            case 9:
                return FileDao.FileType.Txt;
            case 10:
                return FileDao.FileType.Apk;
            case 11:
                return FileDao.FileType.Zip;
            default:
                return FileDao.FileType.Txt;
        }
    }
}
