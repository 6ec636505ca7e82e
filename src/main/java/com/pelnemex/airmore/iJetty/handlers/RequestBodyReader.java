/*
 * Reads HTTP request bodies and saves multipart file uploads to storage. readBody collects body
 * lines until the first empty line. saveUploadedFiles walks the multipart parts in order. A JSON
 * form field sets the target directory, either directly or through resolveDirectory from an album
 * or file ID, plus an optional relative subfolder. The next file part is written there, or to the
 * caller's filePath if no directory was set. The directory state is cleared after each file, so
 * every file needs its own preceding field. Files are written through a plain file stream when the
 * path can be written directly, and through the document-permission helper otherwise.
 */
package com.pelnemex.airmore.iJetty.handlers;

import android.text.TextUtils;

import com.pelnemex.common.date.DateFormatter;
import com.pelnemex.common.log.Logger;
import com.pelnemex.common.util.CacheKeys;
import com.pelnemex.common.storage.PermissionHelper;
import com.pelnemex.airmore.AirMoreApp;
import com.media.data.model.FileItem;
import com.media.data.model.ImageInfo;
import com.c.d.contacts.FileQuery;
import com.c.d.contacts.ImageDao;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.fileupload.FileItemIterator;
import org.apache.commons.fileupload.FileItemStream;
import org.apache.commons.fileupload.FileUploadException;
import org.apache.commons.fileupload.servlet.ServletFileUpload;
import org.json.JSONObject;

public class RequestBodyReader {
    // 读取HTTP请求体的内容（遇到空行为止）
    public static String readBody(HttpServletRequest request) throws IOException {
        StringBuilder sb = new StringBuilder();
        BufferedReader reader = request.getReader();
        String line = reader.readLine();
        // Stops at end of stream or at the first empty line and joins lines without line breaks,
        // so "a\nb\n\nc" yields "ab".
        while (!TextUtils.isEmpty(line)) {
            sb.append(line);
            line = reader.readLine();
        }
        return sb.toString();
    }

    /**
     * Returns the absolute paths of saved files in upload order, or an empty array for a request
     * that is not multipart. Returns null when SD card access had to be requested, and then stops
     * reading parts.
     */
    public static String[] saveUploadedFiles(HttpServletRequest request, String filePath, int uploadType) throws FileUploadException, IOException {
        List<String> savePaths = new ArrayList<>();
        boolean isMultipart = ServletFileUpload.isMultipartContent(request);
        String dirPath = null;
        String relativePath = null;
        if (isMultipart) {
            // 创建一个新的文件上传处理程序
            ServletFileUpload upload = new ServletFileUpload();
            // -1 means no size limit for the whole request.
            upload.setSizeMax(-1);
            // 解析请求的内容提取文件数据
            FileItemIterator iterStream = upload.getItemIterator(request);
            while (iterStream.hasNext()) {
                FileItemStream item = iterStream.next();
                if (item.isFormField()) {
                    InputStream stream = item.openStream();
                    InputStreamReader isr = new InputStreamReader(stream, "utf-8");
                    BufferedReader br = new BufferedReader(isr);
                    StringBuilder sb = new StringBuilder();
                    String intemp;
                    while ((intemp = br.readLine()) != null) {
                        sb.append(intemp);
                    }
                    String content = sb.toString();
                    if (!TextUtils.isEmpty(content)) {
                        // relativePath is reset for every field, but dirPath keeps an earlier
                        // value unless this field sets it; invalid JSON sets dirPath to null.
                        relativePath = null;
                        try {
                            JSONObject json = new JSONObject(content);
                            if (json.has("Directory")) {
                                dirPath = json.getString("Directory");
                            } else if (json.has("AlbumID")) {
                                String id = json.getString("AlbumID");
                                // uploadType decides how the AlbumID is turned into a directory;
                                // see resolveDirectory.
                                dirPath = resolveDirectory(uploadType, id);
                            }
                            // optString gives an empty string when RelativePath is absent, so no
                            // subfolder is used.
                            relativePath = json.optString("RelativePath");
                        } catch (Exception e) {
                            dirPath = null;
                        }
                    }
                    Logger.debug("uploadByStream :" + item.getFieldName() + ", " + sb.toString());
                } else {
                    // With no directory field, the file goes to the caller's filePath and
                    // relativePath is not applied.
                    if (TextUtils.isEmpty(dirPath)) {
                        dirPath = filePath;
                    } else {
                        if (!CacheKeys.canWriteDirectly(dirPath)) {
                            if (PermissionHelper.isDocumentApiAvailable()) {
                                // If the target is on an SD card without granted access, access is
                                // requested and null is returned; this part and later parts are
                                // dropped, and files already written stay on disk but their paths
                                // are not returned.
                                if (PermissionHelper.isOnSdCard(dirPath) && !PermissionHelper.hasSdCardAccess()) {
                                    PermissionHelper.requestSdCardAccess(dirPath);
                                    return null;
                                }
                            }
                        }
                        // The subfolder is created (through the document helper for SD card paths)
                        // and is used only if it exists afterwards; otherwise the file is written
                        // to dirPath itself.
                        if (!TextUtils.isEmpty(relativePath)) {
                            String desDir = CacheKeys.joinPath(dirPath, CacheKeys.normalizePath(relativePath));
                            File dir = new File(desDir);
                            if(!dir.exists()) {
                                if(PermissionHelper.isDocumentApiAvailable()) {
                                    if (PermissionHelper.isOnSdCard(dirPath)) {
                                        PermissionHelper.makeDirectory(AirMoreApp.getContext(), dir);
                                    } else{
                                        dir.mkdirs();
                                    }
                                } else {
                                    dir.mkdirs();
                                }
                            }
                            if (dir.exists()) {
                                dirPath = desDir;
                            }
                        }
                    }

                    // Process the input stream
                    String fileName = item.getName();
                    if (TextUtils.isEmpty(fileName)) {
                        // A part with no name gets a name built from the current time in
                        // yyyyMMdd_HHmmss form.
                        fileName = "AirMore_upload_file_" + DateFormatter.format(System.currentTimeMillis(), "yyyyMMdd_HHmmss");
                    } else {
                        // Names that contain a separator are passed through CacheKeys.getFileName
                        // before use.
                        if (fileName.contains(File.separator)) {
                            fileName = CacheKeys.getFileName(fileName);
                        }
                    }
                    String savePath;
                    File fileSaved = new File(new File(dirPath), fileName);
                    // Rather than writing over an existing file, the path given by
                    // CacheKeys.getUniqueFilePath is used.
                    if (fileSaved.exists()) {
                        fileSaved = new File(CacheKeys.getUniqueFilePath(fileSaved));
                    }

                    OutputStream outStream;
                    try {
                        InputStream inputStream = item.openStream();
                        // Paths that can be written directly use a plain FileOutputStream; all
                        // others go through PermissionHelper.openOutputStream.
                        if (CacheKeys.canWriteDirectly(fileSaved.getAbsolutePath())) {
                            outStream = new FileOutputStream(fileSaved);
                        } else {
                            outStream = PermissionHelper.openOutputStream(AirMoreApp.getContext(), fileSaved);
                        }
                        byte[] buffer = new byte[1024 * 10];
                        int len = inputStream.read(buffer);
                        savePath = fileSaved.getAbsolutePath();
                        // Copies in 10 KB chunks until read returns -1 at the end of the stream.
                        while (len > 0) {
                            outStream.write(buffer, 0, len);
                            len = inputStream.read(buffer);
                        }
                        outStream.flush();
                        outStream.close();
                    } catch (Exception e) {
                        Logger.error(e, "uploadByStream Exception");
                        // On any failure the partial file is deleted and the loop ends; paths
                        // saved before it are still returned.
                        if (fileSaved.exists()) {
                            fileSaved.delete();
                        }
                        break;
                    }
                    savePaths.add(savePath);

                    Logger.debug("uploadByStream saveFile : " + savePath);

                    // 每个文件之后重新等待目录参数
                    dirPath = null;
                    relativePath = null;
                }
            }
        }

        String[] resultPaths = new String[savePaths.size()];
        return savePaths.toArray(resultPaths);

    }

    /**
     * Maps an ID to the parent folder of an existing item: type 3 takes the first image in that
     * bucket and type 2 looks up a file by ID. Other types, no match or a missing file give null,
     * which makes the upload use filePath.
     */
    private static String resolveDirectory(int uploadType, final String id) {
        String dirPath = null;
        switch (uploadType) {
            case 3: {
                ImageDao imageDao = new ImageDao(AirMoreApp.getContext(), false);
                ImageInfo imageInfo = imageDao.findFirstByBucket(id);
                if (imageInfo != null) {
                    File file = new File(imageInfo.path);
                    if (file.exists()) {
                        dirPath = file.getParent();
                    }
                }
            }
            break;
            case 2: {
                FileQuery fileQuery = new FileQuery(AirMoreApp.getContext(), false);
                FileItem fileItem = fileQuery.findById(id);
                if (fileItem != null) {
                    File file = new File(fileItem.path);
                    if (file.exists()) {
                        dirPath = file.getParent();
                    }
                }
            }
            break;
            default:
                break;
        }
        return dirPath;
    }
}
