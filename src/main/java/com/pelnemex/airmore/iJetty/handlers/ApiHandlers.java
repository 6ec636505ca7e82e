/*
 * Serves the HTTP API as static handlers. The API covers device details, screen capture, media
 * catalogs, ringtones, wallpaper, app install, uninstall and backup, file browsing, deletion,
 * uploads, zip export, and file and thumbnail streaming. Most handlers read a JSON body through
 * RequestBodyReader, pass the values to ApiResponseBuilder or DeviceUtils, and write plain text
 * through HttpResponses; JSON errors are only logged, which leaves the response empty. Uploads run
 * in two passes: handleUpload saves the files, then scanAndRespond suspends the request with a
 * Jetty Continuation until the Android media scanner has reported every file. When that happens,
 * the request is redispatched and handleUpload sends the stored "results" attribute. The deletion
 * handlers share one loop that removes each path, asks for SD card document access when a removal
 * fails there, and rescans whatever was removed.
 */
package com.pelnemex.airmore.iJetty.handlers;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.text.TextUtils;

import com.pelnemex.common.ApkInstaller;
import com.pelnemex.imageutil.BitmapUtil;
import com.pelnemex.common.codec.UrlCodec;
import com.pelnemex.common.date.DateFormatter;
import com.pelnemex.common.log.Logger;
import com.pelnemex.common.util.CacheKeys;
import com.pelnemex.common.storage.FileTypeUtil;
import com.pelnemex.common.storage.MediaScanner;
import com.pelnemex.common.storage.PermissionHelper;
import com.pelnemex.airmore.AirMoreApp;
import com.pelnemex.airmore.bridge.BridgeRegistry;
import com.pelnemex.airmore.device.DeviceUtils;
import com.pelnemex.airmore.file.AppStorage;
import com.pelnemex.airmore.file.ZipUtil;
import com.pelnemex.airmore.iJetty.json.ApiResponseBuilder;
import com.media.data.model.AudioItem;
import com.media.data.model.DocumentItem;
import com.media.data.model.FileItem;
import com.media.data.model.ImageInfo;
import com.c.d.contacts.AudioProvider;
import com.c.d.contacts.FileDao;
import com.c.d.contacts.FileQuery;
import com.c.d.contacts.ImageDao;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.fileupload.FileUploadException;
import org.eclipse.jetty.continuation.Continuation;
import org.eclipse.jetty.continuation.ContinuationSupport;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ApiHandlers {
    
    /**
     * Takes nothing from the request; it sends the device details string from ApiResponseBuilder
     * as text and also writes it to the debug log.
     */
    public static void getPhoneInfo(HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException {
        String data = ApiResponseBuilder.deviceDetails();
        Logger.debug(data);
        HttpResponses.sendText(response, data);
    }
    
    /**
     * Static guard shared by every refreshScreen call in the process. While one capture is
     * running, any overlapping call returns at once with an empty response. The flag is cleared in
     * finally, so an exception or early return never blocks later captures.
     */
    private static boolean isRefreshing = false;
    
    /**
     * Captures the foreground activity, encodes the bitmap as base64 and replies with a PNG data
     * URI. Every early return and caught exception leaves the response body empty, so the client
     * must treat an empty reply as "no frame".
     */
    public static void refreshScreen(HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException {
    
        // 并发控制
        if (isRefreshing) {
            return;
        }
    
        isRefreshing = true;
    
        try {
            // 向浏览器端写入base64编码格式的屏幕截图
            BridgeRegistry.ActivityProvider provider = BridgeRegistry.getInstance().getActivityProvider();
    
            // With no activity provider registered there is nothing to capture; the finally block
            // still resets the guard after this return.
            if (provider == null) {
                Logger.info("activityMgr is null");
                return;
            }
    
            // 获取当前界面
            Activity activity = provider.getActivity();
    
            if (activity == null) {
                Logger.info("last activity is null");
                return;
            }
    
            // A scale factor of 0.5 is passed to the screenshot helper, which keeps the payload
            // smaller than a full-size capture.
            Bitmap bitmap = ApiResponseBuilder.screenshot(activity, 0.5f);
            String base64Img = BitmapUtil.bitmapToBase64(bitmap);
    
            if (base64Img != null) {
                // A data URI can be placed straight into an image source on the browser side, with
                // no second request for the picture.
                HttpResponses.sendText(response, BitmapUtil.toPngDataUri(base64Img));
            } else {
                Logger.info("base64Img is null");
            }
        } catch (Exception e) {
            Logger.error(e, "PhoneRefreshScreen ex");
        } finally {
            isRefreshing = false;
        }
    }
    
    public static void getMusicAlbums(HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException {
        try {
            // The album listing needs no input; a JSONException while building it is caught below
            // and yields an empty response.
            String data = ApiResponseBuilder.musicAlbums();
            
            Logger.info(data);
            HttpResponses.sendText(response, data);
        } catch (JSONException e) {
            Logger.error(e, "MusicGetAlbum ex");
        }
    }


    public static void getMusicList(HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException {
        try {
            // The body must be a JSON object holding a string AlbumID and integers Start and
            // Limit. getString and getInt throw JSONException when a key is missing or cannot be
            // converted, and that ends in the catch with no reply. For example,
            // {"AlbumID":"7","Start":0,"Limit":50} passes those three values unchanged to
            // musicTracks.
            String requestData = RequestBodyReader.readBody(request);
            Logger.info(requestData);
            JSONObject requestJson = new JSONObject(requestData);
            String albumId = requestJson.getString("AlbumID");
            int start = requestJson.getInt("Start");
            int limit = requestJson.getInt("Limit");
            
            String respData = ApiResponseBuilder.musicTracks(albumId, start, limit);
            HttpResponses.sendText(response, respData);
        } catch (JSONException e) {
            Logger.error(e, "MusicGetList ex");
        }
    }
    
    public static void uploadAudioFiles(HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException {
        // Files are saved into AppStorage.musicDir and tagged with scan type 1, so the scan
        // callback looks each one up through AudioProvider and answers with music track JSON.
        handleUpload(request, response, AppStorage.musicDir, 1);
    }


    
    public static void scanAudioFiles(HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException {
        // Hands the request to deleteMediaFiles, which expects the paths under a "Data" array and
        // replies with the entries it removed.
        deleteMediaFiles(request, response, 1);
    }
    
    // ---------------- Ringtone ----------------
    
    public static void getRingtoneList(HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException {
        try {
            // The ringtone listing is a page of music tracks with no album filter; only the Start
            // and Limit integers are read from the body.
            String requestData = RequestBodyReader.readBody(request);
            Logger.info(requestData);
            JSONObject reqJson = new JSONObject(requestData);
            int start = reqJson.getInt("Start");
            int limit = reqJson.getInt("Limit");
            
            String respData = ApiResponseBuilder.musicTracksPage(start, limit);
            
            HttpResponses.sendText(response, respData);
        } catch (JSONException e) {
            Logger.error(e, "RingtoneGetList ex");
        }
    }
    
    public static void setRingtone(HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException {
        try {
            // Reads the integer "ID" and passes it to DeviceUtils.setRingtone together with the
            // constant 1. The boolean result is concatenated with an empty string, so the reply
            // body is literally "true" or "false".
            String requestData = RequestBodyReader.readBody(request);
            Logger.info(requestData);
            JSONObject reqJson = new JSONObject(requestData);
            int id = reqJson.getInt("ID");
            
            boolean ret = DeviceUtils.setRingtone(1, id);
            String respData = ret + "";
            HttpResponses.sendText(response, respData);
        } catch (JSONException e) {
            Logger.error(e, "RingtoneSet ex");
        }
    }
    
    public static void uploadPhotoFiles(HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException {
        // Saves into AppStorage.ringDir with scan type 1, so the scan callback handles these
        // uploads through the audio branch.
        handleUpload(request, response, AppStorage.ringDir, 1);
    }
    
    public static void scanPhotoFiles(HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException {
        // Same deletion path as the other media types; the body must be an object with a "Data"
        // array of entries that carry a "Path".
        deleteMediaFiles(request, response, 1);
    }
    
    public static void getPhotoAlbums(HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException {
        try {
            // No input; a JSONException thrown while building the photo album list ends with a log
            // entry and no reply.
            String data = ApiResponseBuilder.photoAlbums();
            
            Logger.info(data);
            HttpResponses.sendText(response, data);
        } catch (JSONException e) {
            Logger.error(e, "PhotoGetAlbum ex");
        }
    }

    public static void getPhotoList(HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException {
        try {
            // Takes the same AlbumID, Start and Limit body as the music and video lists; a missing
            // or malformed field leaves the response empty.
            String requestData = RequestBodyReader.readBody(request);
            Logger.info(requestData);
            JSONObject requestJson = new JSONObject(requestData);
            String albumId = requestJson.getString("AlbumID");
            int start = requestJson.getInt("Start");
            int limit = requestJson.getInt("Limit");
            
            String respData = ApiResponseBuilder.photoList(albumId, start, limit);
            HttpResponses.sendText(response, respData);
        } catch (JSONException e) {
            Logger.error(e, "PhotoGetList ex");
        }
    }

    public static void setWallpaper(HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException {
        try {
            String requestData = RequestBodyReader.readBody(request);
            Logger.info(requestData);
            JSONObject requestJson = new JSONObject(requestData);
            // The result stays false unless ApiResponseBuilder.setWallpaper reports success for
            // the given path with the application context. It is sent as "true" or "false" text.
            String path = requestJson.getString("Path");
            boolean result = false;
            
            if (path != null) {
                result = ApiResponseBuilder.setWallpaper(AirMoreApp.getContext(), path);
            }
            
            String respData = result + "";
            HttpResponses.sendText(response, respData);
        } catch (JSONException e) {
            Logger.error(e, "PhoneSetWallpaper ex");
        }
    }
    
    
    public static void uploadVideoFiles(HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException {
        // Saves into AppStorage.photoDir with scan type 3, so the scan callback resolves each file
        // through ImageDao and answers with photo JSON.
        handleUpload(request, response, AppStorage.photoDir, 3);
    }
    
    public static void scanVideoFiles(HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException {
        // Deletion uses the shared media routine with its "Data" array body shape.
        deleteMediaFiles(request, response, 3);
    }

    public static void getVideoAlbums(HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException {
        try {
            // Unlike most handlers here this one catches every Exception, so any failure in the
            // video album query ends with a log line and an empty reply.
            String data = ApiResponseBuilder.videoAlbums();
    
            Logger.info(data);
            HttpResponses.sendText(response, data);
        } catch (Exception e) {
            Logger.error(e, "VideoGetAlbum ex");
        }
    }

    public static void getVideoList(HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException {
        try {
            // Body shape matches the music and photo lists: string AlbumID plus integer Start and
            // Limit.
            String requestData = RequestBodyReader.readBody(request);
            Logger.info(requestData);
            JSONObject requestJson = new JSONObject(requestData);
            String albumId = requestJson.getString("AlbumID");
            int start = requestJson.getInt("Start");
            int limit = requestJson.getInt("Limit");
            
            String respData = ApiResponseBuilder.videoList(albumId, start, limit);
            HttpResponses.sendText(response, respData);
        } catch (JSONException e) {
            Logger.error(e, "VideoGetList ex");
        }
    }
    
    public static void uploadDocFiles(HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException {
        // Saves into AppStorage.videoDir with scan type 2, so the scan callback queries FileQuery
        // and formats each hit with videoJson.
        handleUpload(request, response, AppStorage.videoDir, 2);
    }
    
    public static void scanDocFiles(HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException {
        // Shares the media deletion routine; replies only when the "Data" array is present and
        // non-empty.
        deleteMediaFiles(request, response, 2);
    }

    public static void getAppList(HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException {
        try {
            // Passes true to appList and sends the resulting string unchanged.
            String respData = ApiResponseBuilder.appList(true);
            HttpResponses.sendText(response, respData);
        } catch (JSONException e) {
            Logger.error(e, "AppGetList ex");
        }
    }
    
    public static void installApp(HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException {
        try {
            // 从form-data中读取文件，保存到本地
            String[] filePaths = RequestBodyReader.saveUploadedFiles(request, AppStorage.cacheDir, -1);
            String result = "false";

            if (filePaths != null && filePaths.length > 0) {
                String path = filePaths[0];
                if (path.endsWith(".apk")) {
                    ApkInstaller.install(AirMoreApp.getContext(), path);
                    result = "true";
                }
            }
            
            HttpResponses.sendText(response, result);
        } catch (FileUploadException e) {
            Logger.error(e, "AppInstall ex");
        }
    }

    public static void uninstallApp(HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException {
        try {
            // The body is a JSON array and only its first element is used; it must carry
            // "PackageName". On that path the raw request body is echoed back as the reply. An
            // empty array or a missing key sends nothing, and any exception is logged.
            String requestData = RequestBodyReader.readBody(request);
            JSONArray requestArray = new JSONArray(requestData);
            if (requestArray.length() > 0) {
                JSONObject requestJson = requestArray.getJSONObject(0);
                if (requestJson.has("PackageName")) {
                    String packageName = requestJson.getString("PackageName");
                    DeviceUtils.uninstallApp(AirMoreApp.getContext(), packageName);
                    HttpResponses.sendText(response, requestData);
                }
            }
        } catch (Exception e) {
            Logger.error(e, "AppUninstall ex");
        }
    }

    
    
    public static void getDocAlbums(HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException {
        try {
            String data = ApiResponseBuilder.documentAlbums();
            Logger.info(data);
            
            HttpResponses.sendText(response, data);
        } catch (Exception e) {
            Logger.error(e, "DocGetAlbum ex");
        }
    }

    public static void getDocList(HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException {
        try {
            String requestData = RequestBodyReader.readBody(request);
            Logger.info(requestData);
            
            JSONObject requestJson = new JSONObject(requestData);
            String albumId = requestJson.getString("AlbumID");
    
            String respData = ApiResponseBuilder.documentList(albumId);
            HttpResponses.sendText(response, respData);
        } catch (JSONException e) {
            Logger.error(e, "DocGetList ex");
        }
    }
    
    public static void uploadAppFiles(HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException {
        handleUpload(request, response, AppStorage.docDir, -1);
    }
    
    // ---------------- File ----------------
    
    public static void deleteFilesAlias(HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException {
        // Behaves exactly like deleteFiles, whose body is a top-level JSON array rather than the
        // "Data" object used by the media deletion handlers.
        deleteFiles(request, response);
    }

    public static void createDirectory(HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException {
        try {
            // The body is a JSON array; only the first element is read, and it needs both
            // "Directory" and "DirName". The two are joined with "/". For example, Directory
            // "/sdcard/Download" and DirName "New" give "/sdcard/Download/New", and mkdirs also
            // creates any missing parents.
            String requestData = RequestBodyReader.readBody(request);
            JSONArray requestArray = new JSONArray(requestData);
            if (requestArray.length() > 0) {
                JSONObject requestJson = requestArray.getJSONObject(0);
               
                if (requestJson.has("Directory") && requestJson.has("DirName")) {
                    String directory = requestJson.getString("Directory");
                    String dirName = requestJson.getString("DirName");
    
                    File dirFile = new File(directory + "/" + dirName);
    
                    boolean suc = true;
                    // A path that already exists counts as success and is reported the same way as
                    // a newly created directory.
                    if (dirFile.exists()) {
    
                    } else {
                        // When a plain mkdirs fails, the document API fallback is tried only for
                        // SD card paths. If access is already granted, PermissionHelper creates
                        // the directory. Otherwise access is requested and suc stays false, which
                        // turns into the unauthorized reply below.
                        suc = dirFile.mkdirs();
                        if (!suc) {
                            suc = false;
                            if (PermissionHelper.isDocumentApiAvailable()) {

                                if (PermissionHelper.isOnSdCard(dirFile.getAbsolutePath())) {
                                    if (PermissionHelper.hasSdCardAccess()) {
                                        suc = PermissionHelper.makeDirectory(AirMoreApp.getContext(), dirFile.getAbsoluteFile());
                                    } else {
                                        // 请求授权
                                        PermissionHelper.requestSdCardAccess(dirFile.getAbsolutePath());
                                    }
                                }
                            }
                        }
                    }

                    // Without success the client receives an unauthorized response and no
                    // directory entry.
                    if (!suc) {
                        HttpResponses.sendUnauthorized(response, null);
                        return;
                    }
                    
                    Logger.info("FileCreateDirectory " + dirFile.getAbsolutePath() + " mkdirs:" + dirFile.exists());
                    
                    // The reply is a one-element array describing the directory with FileType 2
                    // and Size 0. If the directory still does not exist at this point, nothing is
                    // written.
                    if (dirFile.exists()) {
                        JSONArray resArray = new JSONArray();
                        JSONObject osipFileInfo = new JSONObject();
                        osipFileInfo.put("FileType", 2);
                        osipFileInfo.put("ModifyTime", dirFile.lastModified());
                        osipFileInfo.put("Path", dirFile.getAbsolutePath());
                        osipFileInfo.put("ShowName", dirFile.getName());
                        osipFileInfo.put("Size", 0);
                        
                        resArray.put(osipFileInfo);
                        
                        HttpResponses.sendText(response, resArray.toString());
                    }
                }
            }
        } catch (JSONException e) {
            Logger.error(e, "FileCreateDirectory ex");
        }
    }

    public static void getFileList(HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException {
        try {
            // The two keys are checked independently. A request carrying both "FileSystem" and
            // "Directory" gets the storage roots and the directory listing written one after the
            // other into the same response. A request with neither gets no reply.
            String requestData = RequestBodyReader.readBody(request);
            JSONObject reqJson = new JSONObject(requestData);
            // 如果请求包含FIleSystem字段，返回设备文件系统相关信息
            if (reqJson.has("FileSystem")) {
                String storageType = reqJson.getString("FileSystem");
                // storageRoots takes no argument, so every "FileSystem" value yields the same
                // list.
                String respData = ApiResponseBuilder.storageRoots();
    
                Logger.info("FileGetList FileSystem:" + respData);
                HttpResponses.sendText(response, respData);
            }
    
            // 如果请求包含Directory字段，返回指定目录下的文件列表
            if (reqJson.has("Directory")) {
                String dir = reqJson.getString("Directory");
    
                // The directory string goes to fileList unchanged; any exception, including a JSON
                // error, is caught below and only logged.
                String respData = ApiResponseBuilder.fileList(dir);
                HttpResponses.sendText(response, respData);
            }
        } catch (Exception e) {
            Logger.error(e, "FileGetList ex");
        }
    }

    public static void uploadFiles(HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException {
        // Saves into AppStorage.fileDir with type -1, so each scanned file is reported through the
        // document branch with FileType 1.
        handleUpload(request, response, AppStorage.fileDir, -1);
    }

    public static void deleteFiles(HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException {
        try {
            // The body must be a JSON array of objects. Each object with a non-empty "Path" is
            // passed to DeviceUtils.deleteFile, and each successful object is echoed back
            // unchanged. Failed deletions are simply left out, so the client finds failures by
            // comparing what it sent with what returns. For example, with three paths where only
            // the second fails on internal storage, the reply holds the first and third objects.
            String reqData = RequestBodyReader.readBody(request);
            Logger.info("FileDelete reqData: " + reqData);
            JSONArray reqJsonArray = new JSONArray(reqData);
            // An empty array produces no reply at all, because the whole response is built inside
            // this check.
            if (reqJsonArray.length() > 0) {
                JSONArray resJsonArray = new JSONArray();
                List<String> deletedPaths = new ArrayList<>();
                
                for (int i = 0; i < reqJsonArray.length(); i++) {
                    JSONObject jsonObject = reqJsonArray.getJSONObject(i);
    
                    if (jsonObject != null && jsonObject.has("Path")) {
                        String filePath = jsonObject.getString("Path");
                        
                        if (!TextUtils.isEmpty(filePath)) {
                            // 删除对应的图片、音频、视频、文件
                            if (DeviceUtils.deleteFile(AirMoreApp.getContext(), filePath)) {
                                // 删除成功
                                resJsonArray.put(jsonObject);
                                deletedPaths.add(filePath);
                            } else {
                                // 已尝试删除，可能需要权限
                                if (PermissionHelper.isDocumentApiAvailable() && PermissionHelper.isOnSdCard(filePath)) {
    
                                    if (PermissionHelper.hasSdCardAccess()) {
                                        // 删除失败
                                        
                                    } else {
                                        // 请求授权
                                        PermissionHelper.requestSdCardAccess(filePath);
    
                                        HttpResponses.sendUnauthorized(response, null);
                                        return;
                                    }
                                } else {
                                    // 删除失败
                                    
                                }
                            }
                        }
                    }
                }
                
                // Only removed paths are passed to MediaScanner, and an empty list skips the call
                // entirely.
                if (deletedPaths.size() > 0) {
                    String[] fileNames = deletedPaths.toArray(new String[deletedPaths.size()]);
                    // 让系统媒体库扫描删除
                    MediaScanner.scanFiles(AirMoreApp.getContext(), fileNames, true);
                }
                
                Logger.info("FileDelete respData: " + resJsonArray.toString());
                // The reply holds the original request objects of the deleted entries, in request
                // order.
                HttpResponses.sendText(response, resJsonArray.toString());
            }
        } catch (JSONException e) {
            Logger.error(e, "FileDelete ex");
        }
    }

    /**
     * Runs the same deletion loop as deleteFiles, but expects {"Data":[{"Path":...},...]}. A body
     * without "Data", or with an empty array, sends nothing; the scanType argument is not read in
     * this body.
     */
    private static void deleteMediaFiles(HttpServletRequest request, HttpServletResponse response, int scanType)
            throws ServletException, IOException {
        try {
            String reqData = RequestBodyReader.readBody(request);
            Logger.info("deleteMediaFile reqData: " + reqData);
    
            JSONObject reqJsonObject = new JSONObject(reqData);
            if (reqJsonObject.has("Data")) {
                JSONArray reqJsonArray = reqJsonObject.getJSONArray("Data");
                if (reqJsonArray != null && reqJsonArray.length() > 0) {
                    JSONArray resJsonArray = new JSONArray();
                    List<String> deletedPaths = new ArrayList<>();
                    for (int i = 0; i < reqJsonArray.length(); i++) {
                        JSONObject jsonObject = reqJsonArray.getJSONObject(i);
        
                        if (jsonObject != null && jsonObject.has("Path")) {
                            String filePath = jsonObject.getString("Path");
                            if (!TextUtils.isEmpty(filePath)) {
                                // 删除对应的图片、音频、视频、文件
                                if (DeviceUtils.deleteFile(AirMoreApp.getContext(), filePath)) {
                                    // 删除成功
                                    resJsonArray.put(jsonObject);
                                    deletedPaths.add(filePath);
                                } else {
                                    // 已尝试删除，可能需要权限
                                    if (PermissionHelper.isDocumentApiAvailable() && PermissionHelper.isOnSdCard(filePath)) {
                
                                        if (PermissionHelper.hasSdCardAccess()) {
                                            // 删除失败
                    
                                        } else {
                                            // 请求授权
                                            PermissionHelper.requestSdCardAccess(filePath);
                
                                            HttpResponses.sendUnauthorized(response, null);
                                            return;
                                        }
                                    } else {
                                        // 删除失败
                
                                    }
                                }
                            }
                        }
                    }
    
                    if (deletedPaths.size() > 0) {
                        String[] fileNames = deletedPaths.toArray(new String[deletedPaths.size()]);
                        // 让系统媒体库扫描删除
                        MediaScanner.scanFiles(AirMoreApp.getContext(), fileNames, true);
                    }
    
                    Logger.info(resJsonArray.toString());
                    // Reply contents match deleteFiles: the echoed objects of the paths that were
                    // removed.
                    HttpResponses.sendText(response, resJsonArray.toString());
                }
            }
        } catch (JSONException e) {
            Logger.error(e, "deleteMediaFile ex");
        }
    }

    /**
     * Runs twice for an upload that produces files. On the first pass the "results" attribute is
     * absent, so the files are saved and scanAndRespond suspends the request. When the scan
     * completes, Jetty redispatches the same request with the attribute set, so this pass skips
     * saving and sends the stored JSON. A null result from saving produces an unauthorized reply,
     * while an empty array is answered with "[]" straight away with no suspension.
     */
    private static void handleUpload(HttpServletRequest request, final HttpServletResponse response,
                                     String saveDir, final int scanType) throws ServletException, IOException {
        try {
            // This key must match the attribute name written by the completion callback in
            // scanAndRespond, or the second pass would save the files again.
            String suspendKey = "results";
            // 此处使用continuation，等待文件媒体库扫描完成
            String results = (String) request.getAttribute(suspendKey);

            // 第一次收到请求，保存文件，询问媒体库将文件加入媒体库
            if (results == null) {

                // 保存到本地
                String[] filePaths = RequestBodyReader.saveUploadedFiles(request, saveDir, scanType);
    
                if (filePaths == null) {
                    HttpResponses.sendUnauthorized(response, null);
                    return;
                }
                // After scanAndRespond has suspended the request, results is still null, so this
                // pass writes nothing and Jetty keeps the response open.
                if (filePaths != null && filePaths.length > 0) {
                    
                    // 询问媒体库将文件加入媒体库
                    scanAndRespond(request, response, filePaths, scanType);
                } else {
                    results = "[]";
                }
            }
            // 第二次收到请求
            if (results != null) {
                // Reached either on the redispatch with the scan results or at once with "[]" when
                // no files were saved.
                HttpResponses.sendText(response, results);
            }
        } catch (Exception e) {
            Logger.error(e, "fileUpload ex");
        }
    }

    /**
     * Suspends the request for up to 60000 ms (one minute), then asks the Android media scanner to
     * scan every saved path. The listener is called once per path and may run on another thread;
     * synchronized plus the remaining counter make only the final call publish the results.
     * Suspending before the scan starts means the callback always finds the continuation already
     * suspended.
     */
    private static void scanAndRespond(final HttpServletRequest request, final HttpServletResponse response, final String[] filePaths, final int type) {
        // 此处使用continuation，等待文件媒体库扫描完成
        final Continuation continuation = ContinuationSupport.getContinuation(request);
        continuation.setTimeout(60000);
        continuation.suspend(); // always suspend to start an async request
        
        
        MediaScannerConnection.scanFile(AirMoreApp.getContext(), filePaths, null, new MediaScannerConnection.OnScanCompletedListener() {

            // Each upload gets its own listener instance, so this array collects entries for this
            // request only.
            private final JSONArray resultArray = new JSONArray();
            // Starts at the number of saved paths. Each callback decrements it whether or not a
            // URI came back, so a file the scanner could not index still counts toward completion.
            private int remaining = filePaths.length;

            @Override
            public synchronized void onScanCompleted(String s, Uri uri) {
                if (uri != null) {
                    Logger.info("fileUpload scan uri:" + uri.toString());
                    // The type chooses the lookup. Type 1 queries AudioProvider and emits music
                    // track JSON, type 2 queries FileQuery and emits video JSON, and type 3
                    // queries ImageDao and emits photo JSON. Type -1 goes through FileDao as a
                    // document with FileType 1, and any other value adds nothing. A lookup that
                    // returns null skips that file, so the result array can be shorter than the
                    // number uploaded.
                    if (type != -1) {
                        switch (type) {
                            case 1: {
                                AudioProvider audioQuery = new AudioProvider(AirMoreApp.getContext(), false);
                                AudioItem audioItem = audioQuery.queryByUri(uri);
                                if (audioItem != null) {
                                    try {
                                        JSONObject osipJsonObject = ApiResponseBuilder.musicTrackJson(audioItem);
                                        resultArray.put(osipJsonObject);
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                }
                                break;
                            }
        
                            case 2: {
                                FileQuery fileQuery = new FileQuery(AirMoreApp.getContext(), false);
                                FileItem fileItem = fileQuery.queryByUri(uri);
                                if (fileItem != null) {
                                    try {
                                        JSONObject osipJsonObject = ApiResponseBuilder.videoJson(fileItem);
                                        resultArray.put(osipJsonObject);
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                }
                                break;
                            }
        
                            case 3: {
                                ImageDao imageQuery = new ImageDao(AirMoreApp.getContext(), false);
        
                                ImageInfo imageInfo = imageQuery.findImageByUri(uri);
                                if (imageInfo != null) {
                                    try {
                                        JSONObject osipJsonObject = ApiResponseBuilder.photoJson(imageInfo);
                                        resultArray.put(osipJsonObject);
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                }
                                break;
                            }
                            
                            default:
                                break;
                        }
                    } else {
                        FileDao fileDao = new FileDao(AirMoreApp.getContext(), false);
                        DocumentItem documentItem = fileDao.findByUri(uri);
                        if (documentItem != null) {
                            documentItem.path.endsWith(".apk");
                            
                            try {
                                JSONObject osipJsonObject = ApiResponseBuilder.documentJson(documentItem);
                                osipJsonObject.put("FileType", 1);
                                resultArray.put(osipJsonObject);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
    
                        }
                    }
                }
                
                // The decrement comes before the test. With two files, the first callback brings
                // remaining to 1 and returns, and the second brings it to 0 and falls through to
                // publish.
                if (--remaining > 0) {
                    return;
                }
                String results = resultArray.toString();
                // The attribute set on the continuation is what handleUpload reads back from the
                // request on redispatch.
                continuation.setAttribute("results", results);
                Logger.info("fileUpload results:" + results);
                // Resuming only while still suspended and not yet resumed guards against acting on
                // a continuation that has already left the suspended state.
                if (!continuation.isResumed() && continuation.isSuspended()) {
                    continuation.resume();
                }
                
            }
        });
    }

    public static void exportZipFile(HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException {
        // Both values come from query parameters. "Paths" is a JSON array of file paths, and
        // "Name" is used as the download name exactly as received.
        String pathsJsonStr = request.getParameter("Paths");
        String showNameBase64 = request.getParameter("Name");
        
        try {
            // A missing or empty "Paths" parameter answers with status 404 and no body.
            if (TextUtils.isEmpty(pathsJsonStr)) {
                response.setStatus(404);
                return;
            }

            // Malformed JSON or a non-string element throws here and is only logged, leaving the
            // status unset and the body empty.
            JSONArray pathsJsonArray = new JSONArray(pathsJsonStr);
            String[] paths = new String[pathsJsonArray.length()];
            
            for (int i = 0; i < pathsJsonArray.length(); i++) {
                String path = pathsJsonArray.getString(i);
                paths[i] = path;
            }
            
            String showName = showNameBase64;
            
            // Without a name, one is built from the current time in yyyyMMdd_HHmmss form: an
            // eight-digit date, an underscore and a six-digit time, followed by ".zip".
            if (TextUtils.isEmpty(showName)) {
                showName = "airmore_download_" + DateFormatter.format(System.currentTimeMillis(),
                        "yyyyMMdd_HHmmss") + ".zip";
            }
            
            // An empty array skips the download entirely, so nothing is written even though no
            // error is reported.
            if (paths.length > 0) {
                response.setStatus(HttpServletResponse.SC_OK);
                // The filename* form with UTF-8 and percent-encoding lets names outside ASCII
                // reach the browser intact.
                response.setHeader("Content-Disposition", "attachment;filename*=UTF-8''" + UrlCodec.encode(showName));
                response.setHeader("Content-Transfer-Encoding", "binary");
                response.setHeader("Connection", "Keep-Alive");
                response.setContentType("application/octet-stream");
                // The archive is written straight into the output stream while the files are
                // zipped, so its length is unknown up front and chunked transfer is declared
                // instead of a content length.
                response.setHeader("Transfer-Encoding", "chunked");
                
                ZipUtil.zipFiles(paths, response.getOutputStream());
            }
        } catch (Exception e) {
            Logger.error(e, "ExportZipFile ex");
        }
    }
    
    /**
     * 请求文件
     */
    public static void handleFileRequest(HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException {
        // The path info is treated as an absolute path on the device file system; "Export" and
        // "Shortcut" are query flags compared against "1".
        String export = request.getParameter("Export");
        String shortcut = request.getParameter("Shortcut");
        
        String path = request.getPathInfo();
        
        // A bare "/" carries no file path and is handled as an app icon or app backup request
        // driven by query parameters.
        if ("/".equals(path)) {
            handleAppRequest(request, response);
            return;
        }
        
        // smb://
        if (path.startsWith("/smb=")) {
            String smbPath = "smb://" + path.substring("/smb=".length());
            
            // 截掉 & 之后的部分
            if (smbPath.contains("&")) {
                smbPath = smbPath.substring(0, smbPath.indexOf("&"));
            }
            
            try {
                AudioServlet.sendAudio(request, response, smbPath);
            } catch (Exception e) {
            
            }
            return;
        }
        
        File file = new File(path);
        // A path that does not exist ends the request with no body and no explicit status.
        if (!file.exists()) {
            return;
        }
        
        // Export=1 takes priority and sends the file as a download. Shortcut=1 sends a thumbnail.
        // Otherwise the file is streamed with range support, which lets players seek.
        if ("1".equals(export)) {
            HttpResponses.sendAttachment(response, file, null);
        } else if ("1".equals(shortcut)) {
            sendImageThumbnail(request, response);
        } else {
            HttpResponses.sendFileRange(request, response, file);
        }
    }
    
    /**
     * 请求缩略图
     */
    private static void sendImageThumbnail(HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException {
        String modeStr = request.getParameter("Shortcut");
        String wStr = request.getParameter("Width");
        String hStr = request.getParameter("Height");
        String noRotateStr = request.getParameter("NoRotate");
        String path = request.getPathInfo();
        
        // 判断文件类型
        FileTypeUtil.FileType fileType = FileTypeUtil.getFileType(path);

        if (fileType == null) {
            return;
        }

        int w;
        int h;
        
        File originFile = new File(path);
        String originPath = originFile.getAbsolutePath();
        
        // The cache key is built from the original absolute path and the raw Width and Height
        // strings, before the 120 defaults are applied.
        String cachePath = CacheKeys.buildCachePath(originPath, wStr, hStr, AppStorage.cacheDir);
        File cacheFile = new File(cachePath);
        
        // An empty width or height falls back to 120. A non-numeric value makes Integer.valueOf
        // throw NumberFormatException, which is not caught in this method.
        w = TextUtils.isEmpty(wStr) ? 120 : Integer.valueOf(wStr);
        h = TextUtils.isEmpty(hStr) ? 120 : Integer.valueOf(hStr);
        if (FileTypeUtil.isAudio(fileType.type)) {
            
            // 音频，获取专辑图片
            if (cacheFile.exists()) {
                // 发送缓存
            } else {
                AudioProvider audioQuery = new AudioProvider(AirMoreApp.getContext(), false);
                
                // Audio thumbnails are the album art of the matching media store track. A file the
                // audio query does not know, or one without art, returns with no body.
                AudioItem item = audioQuery.queryByPath(originFile.getAbsolutePath());
                
                if (item == null) {
                    return;
                }

                Bitmap bitmap = BitmapUtil.getScaledAlbumArt(AirMoreApp.getContext(), item.albumId, w, h);
                if (bitmap == null) {
                    return;
                }
                
                // The bitmap is written to the cache with quality argument 50 and then recycled,
                // because only the cached file is sent from here on.
                BitmapUtil.saveBitmap(bitmap, cachePath, 50);
                bitmap.recycle();
            }
            
            HttpResponses.sendImage(response, new File(cachePath));
        } else if (FileTypeUtil.isImage(fileType.type)) {
            // 图片，获取缩略图
            if (TextUtils.isEmpty(wStr) && TextUtils.isEmpty(hStr)) {
                HttpResponses.sendFileRange(request, response, originFile);
            } else {
                if (cacheFile.exists()) {
                
                } else {
                    // The rotation flag is true unless NoRotate is exactly "1"; an absent
                    // parameter or any other value keeps it true.
                    Bitmap bitmap = BitmapUtil.decodeScaledBitmap(path, w, h, TextUtils.isEmpty(noRotateStr) || !noRotateStr.equals("1"));
                    
                    if (bitmap == null) {
                        return;
                    }
                    
                    BitmapUtil.saveBitmap(bitmap, cachePath, 50);
                    bitmap.recycle();
                }
                
                HttpResponses.sendImage(response, new File(cachePath));
            }
        } else if (FileTypeUtil.isVideo(fileType.type)) {
            // 视频，获取缩略图
            if (cacheFile.exists()) {
                // 发送缓存
            } else {
                // Video frames go through the same cache-or-generate sequence as the other types,
                // and the thumbnail helper is called with false as its last argument.
                Bitmap bitmap = BitmapUtil.getScaledVideoThumbnail(originFile.getAbsolutePath(), w, h, false);
                if (bitmap == null) {
                    return;
                }
                
                BitmapUtil.saveBitmap(bitmap, cachePath, 50);
                bitmap.recycle();
            }
            
            HttpResponses.sendImage(response, new File(cachePath));
        }
    }
    
    private static void handleAppRequest(HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException {
        // "Package" is required; without it the request ends silently. "Key" selects between
        // returning the app icon and downloading the installed package.
        String key = request.getParameter("Key");
        String pkgName = request.getParameter("Package");
        String wStr = request.getParameter("Width");
        String hStr = request.getParameter("Height");
        String path = request.getPathInfo();
    
        if (TextUtils.isEmpty(pkgName)) {
            return;
        }
        
        if ("AppGetIcon".equals(key)) {
    
            // Width and Height feed only the cache key; the icon itself is fetched with -1 for
            // both sizes and saved with quality argument 100.
            String cachePath = CacheKeys.buildCachePath(pkgName, wStr, hStr, AppStorage.cacheDir);
    
            File cacheFile = new File(cachePath);
            if (cacheFile.exists()) {
                // send cache
            } else {
                Bitmap bitmap = BitmapUtil.getAppIconByPackage(AirMoreApp.getContext(), pkgName, -1, -1);
                if (bitmap == null) {
                    return;
                }
    
                BitmapUtil.saveBitmap(bitmap, cachePath, 100);
                bitmap.recycle();
            }
            HttpResponses.sendImage(response, new File(cachePath));
        } else if ("AppBackup".equals(key)) {
            // The backup branch needs no size parameters; any other Key value writes nothing.
            sendAppPackage(pkgName, response);
        }
    }
    
    
    /**
     * Looks up the installed package and sends the file at its sourceDir as an attachment named
     * after the app label plus ".apk"; for example, a label "Notes" downloads as "Notes.apk". An
     * unknown package is logged with no reply, and a missing source file also leaves the response
     * empty.
     */
    public static void sendAppPackage(String packageName, HttpServletResponse response) throws ServletException, IOException {
        PackageManager packageManager = AirMoreApp.getContext().getPackageManager();

        PackageInfo packageInfo;
        try {
            packageInfo = packageManager.getPackageInfo(packageName, 0);
        
            String path = packageInfo.applicationInfo.sourceDir;
            String name = packageInfo.applicationInfo.loadLabel(packageManager).toString();

            File file = new File(path);
            if (file.exists()) {
                HttpResponses.sendAttachment(response, file, name + ".apk");
            }
        } catch (PackageManager.NameNotFoundException e) {
            Logger.error(e, "DownloadAppByPackName ex");
        }
    }
    
}
