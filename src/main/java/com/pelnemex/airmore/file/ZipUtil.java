package com.pelnemex.airmore.file;

import android.text.TextUtils;
import android.util.Log;

import com.pelnemex.common.log.Logger;
import com.pelnemex.common.util.CacheKeys;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class ZipUtil {
    private static FilenameFilter visibleFilter = new FilenameFilter() {
        @Override
        public boolean accept(File file, String name) {
            // 去掉隐藏文件
            return !TextUtils.isEmpty(name) && !name.startsWith(".");
        }
    };

    /**
     * 使用ZipOutputStream压缩文件/文件夹，结果到zip文件中
     *
     * @param filesPath 待压缩的文件路径数组
     * @param zipFile   最终压缩成的zip文件
     */
    public static void zipFiles(String[] filesPath, String zipFile) {
        if (filesPath == null || filesPath.length == 0 || zipFile == null) {
            Log.e("FileZip", "zipFiles Parameter Illegal");
            return;
        }

        OutputStream out = null;
        try {
            new File(zipFile).createNewFile();
            out = new FileOutputStream(zipFile);
            zipFiles(filesPath, out);
        } catch (Exception e) {
            e.printStackTrace();
            Log.e("FileZip", "ZipException zipFiles" + e.getMessage());
            File file = new File(zipFile);
            if (file.exists()) {
                file.delete();
            }
        } finally {
            closeQuietly(out);
        }
    }

    /**
     * @param filesPath Files to be zipped
     * @param out       Output stream
     */
    public static void zipFiles(String[] filesPath, OutputStream out) {
        if (filesPath == null || filesPath.length == 0 || out == null) {
            Logger.debug("FileZip", "zipFiles Parameter Illegal");
            closeQuietly(out);
            return;
        }


        Logger.debug("zipFiles filePaths:" + filesPath.length);
        ZipOutputStream zos = null;
        try {
            // 使用缓冲流
            zos = new ZipOutputStream(new BufferedOutputStream(out));
            List<String> fileNameList = new ArrayList<>();
            for (int i = 0; i < filesPath.length; i++) {
                File file = new File(filesPath[i]);
                if (!file.exists() || !file.canRead()) {
                    Logger.debug("FileZip", "zipFiles Path not exit or can't read." + filesPath[i]);
                    continue;
                }
                String entryFileName = file.getName();
                if (fileNameList.contains(entryFileName)) {
                    //同名情况，自动在文件名后添加索引数
                    String nameWithoutExtension = CacheKeys.getNameWithoutExtension(entryFileName);
                    String extensionName = CacheKeys.getExtension(entryFileName);
                    int duplicateIndex = 1;
                    while (fileNameList.contains(entryFileName)) {
                        if (TextUtils.isEmpty(extensionName)) {
                            entryFileName = nameWithoutExtension + "(" + duplicateIndex + ")";
                        } else {
                            entryFileName = nameWithoutExtension + "(" + duplicateIndex + ")" + "." + extensionName;
                        }
                        duplicateIndex++;
                    }
                }
                fileNameList.add(entryFileName);
                addFile(file, entryFileName, zos);
            }
            Logger.info("FileZip", "zipFiles finish.");
        } catch (Exception e) {
            Logger.error(e, "FileZip ZipException zipFiles Exception");
        } finally {
            closeQuietly(zos);
        }
    }

    /**
     * @param file        File
     * @param parentPath  Entry path
     * @param zipOutput   ZipOutputStream
     */
    private static void addFile(File file, String parentPath, ZipOutputStream zipOutput) throws IOException {
        //ZipEntry用于表示ZipFile与ZipInputStream中的一个zip压缩实体
        if (file.isDirectory()) {
            //Directory
            File[] files = file.listFiles(visibleFilter);//过滤隐藏文件
            //目录下没有任何文件时，将空目录也添加到压缩包去
            if ((files == null) || (files.length == 0)) {
                addEntry(zipOutput, parentPath + "/");
            }
            //下面对文件夹下的子目录及其下的文件进行递归操作
            if (files != null) {
                for (int i = 0; i < files.length; i++) {
                    addFile(files[i], parentPath + "/" + files[i].getName(), zipOutput);
                }
            }
        } else {
            //Single File
            byte[] data = new byte[2048];
            FileInputStream in = new FileInputStream(file);
            BufferedInputStream origin = new BufferedInputStream(in, 2048);
            //将子文件添加到当前目录
            if (addEntry(zipOutput, parentPath)) {
                int length;
                while ((length = origin.read(data, 0, data.length)) != -1) {
                    zipOutput.write(data, 0, length);
                }
            }
            //必须在完全读取到ZipEntry数据后再关闭输入流
            closeQuietly(origin);
        }
    }

    /**
     * 添加ZipEntry到ZipOutputStream中
     *
     * @param zipOutput ZipOutputStream
     * @param dstPath   zip路径名称
     * @return true 创建Entry成功，false 创建失败
     */
    private static boolean addEntry(ZipOutputStream zipOutput, String dstPath) {
        try {
            zipOutput.putNextEntry(new ZipEntry(dstPath));
            return true;
        } catch (IOException e) {
            Logger.error(e, "FileZip ZipException addNextEntry Exception");
            return false;
        }
    }

    private static void closeQuietly(OutputStream out) {
        if (out != null) {
            try {
                out.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private static void closeQuietly(InputStream in) {
        if (in != null) {
            try {
                in.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
