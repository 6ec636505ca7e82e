/*
 * Maps the numeric file-type codes produced by FileTypeMapper to icon resources in R.mipmap.
 */
package com.pelnemex.airmoreplus.helper;

import com.airmore.plus.R;

public class FileIconMapper {
    /**
     * Codes 2 and 22 both get the photo icon. Any code without a case falls to the unknown icon,
     * including 0, which FileTypeMapper gives for an unrecognised extension.
     */
    public static int getFileIconResId(int type) {
        switch (type) {
            case 1:
                return R.mipmap.ic_folder;
            case 2:
            case 22:
                return R.mipmap.ic_photo;
            case 3:
                return R.mipmap.ic_music;
            case 4:
                return R.mipmap.ic_video;
            case 5:
                return R.mipmap.ic_word;
            case 6:
                return R.mipmap.ic_ppt;
            case 7:
                return R.mipmap.ic_excel;
            case 8:
                return R.mipmap.ic_pdf;
            case 9:
                return R.mipmap.ic_txt;
            case 10:
                return R.mipmap.ic_apk;
            case 11:
                return R.mipmap.ic_zip;
            default:
                return R.mipmap.ic_unknown;
        }
    }
}
