/*
 * Builds the JSON text that a connected client receives about the device and its media, apps,
 * documents and files. Each public listing method queries one provider or the file system, maps
 * each record through a matching *Json helper, and returns the serialized array or object. Many
 * listings first check PathPermissions.getStoragePaths() and return "[]" when no storage path is
 * known. Photo albums merge every bucket whose path contains "/DCIM" into one main album with id
 * "MainAlbumID_Default", and photoList recognises that id to query DCIM images across buckets. Two
 * helpers outside JSON capture an activity screenshot and set the wallpaper from a file.
 */
package com.pelnemex.airmore.iJetty.json;

import android.app.Activity;
import android.app.WallpaperManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.os.Build;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.View;

import com.pelnemex.common.DeviceIdUtils;
import com.pelnemex.common.date.DateFormatter;
import com.pelnemex.common.display.DisplayUtils;
import com.pelnemex.imageutil.BitmapUtil;
import com.pelnemex.common.log.Logger;
import com.pelnemex.common.network.NetUtils;
import com.pelnemex.common.storage.PathPermissions;
import com.pelnemex.common.storage.PermissionHelper;
import com.pelnemex.airmore.AirMoreApp;
import com.pelnemex.airmore.bridge.BridgeRegistry;
import com.pelnemex.airmore.device.DeviceUtils;
import com.pelnemex.airmore.file.AppStorage;
import com.pelnemex.airmore.file.BatteryInfo;
import com.pelnemex.airmore.iJetty.server.WebService;
import com.provider.app.AppInfo;
import com.provider.app.AppProvider;
import com.media.data.model.AudioItem;
import com.media.data.model.DocumentAlbum;
import com.media.data.model.DocumentItem;
import com.media.data.model.FileItem;
import com.media.data.model.FolderInfo;
import com.media.data.model.ImageInfo;
import com.c.d.contacts.AudioProvider;
import com.c.d.contacts.FileDao;
import com.c.d.contacts.FileQuery;
import com.c.d.contacts.ImageDao;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * JSON 文本生成返回结果
 *
 */
public class ApiResponseBuilder {

    /**
     * Nests deviceInfo() under Value.Data beside the caller's msgId, giving
     * {"Key":"DevScanQRImage","Value":{"ID":msgId,"Data":{...}}}; msgId is copied through
     * unchanged.
     */
    public static String scanQrPayload(String msgId) throws JSONException {
        JSONObject result = new JSONObject();
        result.put("Key", "DevScanQRImage");
        JSONObject value = new JSONObject();
        value.put("ID", msgId);
        value.put("Data", deviceInfo());
        result.put("Value", value);
        return result.toString();
    }

    /**
     * Returns a JSONObject rather than a string so scanQrPayload can nest it. It carries the local
     * IP and WebService.port, the address where this device's server listens. Platform is fixed at
     * 1. DeviceName is taken from Build.BRAND here, while deviceDetails fills its DeviceName from
     * Build.MODEL.
     */
    public static JSONObject deviceInfo() throws JSONException {
        Context context = AirMoreApp.getContext();
        JSONObject devInfo = new JSONObject();
        devInfo.put("PrivateIP", NetUtils.getLocalIpAddress(context));
        devInfo.put("Port", WebService.port);
        devInfo.put("DeviceName", Build.BRAND);
        devInfo.put("IMEI", DeviceUtils.getDeviceId());
        devInfo.put("MAC", DeviceUtils.getMacAddress());
        devInfo.put("Model", Build.MODEL);
        devInfo.put("PhoneNumber", DeviceUtils.getPhoneNumber());
        devInfo.put("Resolution", DisplayUtils.getResolution(context));
        devInfo.put("SDKVersionName", Build.VERSION.RELEASE);
        devInfo.put("SerialNum", DeviceUtils.getSerialNumber());
        devInfo.put("Platform", 1);
        devInfo.put("AppVersionCode", AirMoreApp.getVersionCodeOrOverride());
        devInfo.put("AppVersionName", AirMoreApp.getVersionNameOrOverride());
        devInfo.put("AppName", AirMoreApp.getAppName());
        return devInfo;
    }

    /**
     * Fills one flat object with identity, storage, battery and content statistics. A
     * JSONException stops filling at the failing key: its stack trace is printed and the partly
     * filled object is still serialized, so a JSONException never makes this return null.
     */
    public static String deviceDetails() {
        Context context = AirMoreApp.getContext();
        JSONObject result = new JSONObject();
        try {
            result.put("Model", Build.MODEL);
            result.put("Brand", Build.BRAND);
            result.put("DeviceName", Build.MODEL);
            result.put("PhoneNumber", DeviceUtils.getPhoneNumber());
            result.put("IMEI", DeviceUtils.getDeviceId());
            result.put("IMSI", DeviceUtils.getSubscriberId());
            result.put("MAC", DeviceUtils.getMacAddress());
            result.put("SerialNum", DeviceUtils.getSerialNumber());
            result.put("DeviceSN", DeviceIdUtils.getDeviceId(context));
            result.put("Power", BatteryInfo.level);
            result.put("Resolution", DisplayUtils.getResolution(context));
            result.put("Root", DeviceUtils.isFeatureAvailable());
            result.put("SDKVersionID", Build.VERSION.SDK_INT);
            result.put("SDKVersionName", Build.VERSION.RELEASE);
            result.put("Platform", 1);
            result.put("AppVersionCode", AirMoreApp.getVersionCodeOrOverride());
            result.put("AppVersionName", AirMoreApp.getVersionNameOrOverride());
            result.put("Wifi", DeviceUtils.getWifiState());
            result.put("ExtSDSize", DeviceUtils.getSecondaryStorageTotalSize());
            result.put("ExtSDAvaSize", DeviceUtils.getSecondaryStorageAvailableSize());
            result.put("SDSize", DeviceUtils.getPrimaryStorageTotalSize());
            result.put("SDVAvaSize", DeviceUtils.getPrimaryStorageAvailableSize());
            result.put("MemoryAvaSize", DeviceUtils.getDataStorageAvailableSize());
            result.put("MemorySize", DeviceUtils.getDataStorageTotalSize());
            result.put("CallHistoryCount", DeviceUtils.getCallLogCount());
            result.put("ContactCount", DeviceUtils.getContactCount());
            result.put("MsgCount", DeviceUtils.getPhoneSmsCount());
            // Each statistics call returns a pair: index 0 is written under the count key and
            // index 1 under the size key, for images, audio and video alike.
            long[] imageStatistics = DeviceUtils.getImageStatistics(context);
            result.put("PicCount", imageStatistics[0]);
            result.put("PicSize", imageStatistics[1]);
            long[] statistics = DeviceUtils.getAudioStatistics(context);
            result.put("MusicCount", statistics[0]);
            result.put("MusicSize", statistics[1]);
            long[] videoStatistics = DeviceUtils.getVideoStatistics(context);
            result.put("VideoCount", videoStatistics[0]);
            result.put("VideoSize", videoStatistics[1]);
            // The app statistics use a different order than the media pairs: index 2 goes to
            // APKSize, index 0 to SystemApkCount and index 1 to UserApkCount.
            long[] appStatistics = DeviceUtils.getAppStatistics();
            result.put("APKSize", appStatistics[2]);
            result.put("SystemApkCount", appStatistics[0]);
            result.put("UserApkCount", appStatistics[1]);
        } catch (JSONException je) {
            je.printStackTrace();
        }
        return result.toString();
    }

    /**
     * ID is the current time in milliseconds. Null is returned only when building the object
     * throws JSONException.
     */
    public static String disconnectMessage() {
        JSONObject obj = new JSONObject();
        try {
            obj.put("ID", System.currentTimeMillis());
            obj.put("Name", "Disconnect");
            obj.put("Msg", "phone disconnect");
            return obj.toString();
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Yields at most one album, with the fixed id "1", whose Count is the number of all audio
     * items from the provider. It yields "[]" when no storage path is known.
     */
    public static String musicAlbums() throws JSONException {
        JSONArray rootArray = new JSONArray();
        if (PathPermissions.getStoragePaths().size() > 0) {
            String musicAlbumName = null;
            BridgeRegistry.AlbumNames albumNames = BridgeRegistry.getInstance().getAlbumNames();
            if (albumNames != null) {
                musicAlbumName = albumNames.getMusicAlbumName();
            }
            // The name from BridgeRegistry is used when present. A null registry entry or an empty
            // name falls back to "My Musics".
            if (TextUtils.isEmpty(musicAlbumName)) {
                musicAlbumName = "My Musics";
                Logger.info("default Album Name:" + musicAlbumName);
            }
            int audioCount = new AudioProvider(AirMoreApp.getContext(), false).countAll();
            JSONObject object = new JSONObject();
            object.put("AlbumID", "1");
            object.put("AlbumName", musicAlbumName);
            object.put("CanDelete", 1);
            object.put("CanDeleteAlbum", 0);
            object.put("CanImport", 1);
            object.put("Count", audioCount);
            object.put("MainAlbum", 0);
            object.put("Operator", 0);
            rootArray.put(object);
        }
        return rootArray.toString();
    }

    /**
     * Pages through all audio, skipping start items and taking up to count. Each item is mapped by
     * musicTrackJson, and a null list gives "[]".
     */
    public static String musicTracks(String albumId, int start, int count) throws JSONException {
        JSONArray rootArray = new JSONArray();
        if (PathPermissions.getStoragePaths().size() > 0) {
            List<AudioItem> audios = new AudioProvider(AirMoreApp.getContext(), false).queryPage(start, count);
            if (audios != null) {
                for (int i = 0; i < audios.size(); i++) {
                    AudioItem audio = audios.get(i);
                    rootArray.put(musicTrackJson(audio));
                }
            }
        }
        return rootArray.toString();
    }

    /**
     * Same mapping as musicTracks, but the rows come from queryRingtones with a page and limit.
     */
    public static String musicTracksPage(int page, int limit) throws JSONException {
        JSONArray rootArray = new JSONArray();
        if (PathPermissions.getStoragePaths().size() > 0) {
            AudioProvider audioProvider = new AudioProvider(AirMoreApp.getContext(), false);
            List<AudioItem> audios = audioProvider.queryRingtones(page, limit);
            if (audios != null) {
                for (int i = 0; i < audios.size(); i++) {
                    AudioItem audio = audios.get(i);
                    rootArray.put(musicTrackJson(audio));
                }
            }
        }
        return rootArray.toString();
    }

    /**
     * Shared by both track listings. The fields are copied as they are, with no unit conversion.
     */
    public static JSONObject musicTrackJson(AudioItem audio) throws JSONException {
        JSONObject object = new JSONObject();
        object.put("Album", audio.album);
        object.put("Artist", audio.artist);
        object.put("Duration", audio.duration);
        object.put("ID", audio.id);
        object.put("Path", audio.path);
        object.put("ShowName", audio.name);
        object.put("Size", audio.size);
        object.put("Exist", audio.exists);
        object.put("CanDelete", audio.canDelete);
        return object;
    }

    /**
     * Lists image buckets with all DCIM buckets merged into one main album placed first. Each
     * entry gets a cover path, a count and delete/import flags.
     */
    public static String photoAlbums() throws JSONException {
        JSONArray rootArray = new JSONArray();
        if (PathPermissions.getStoragePaths().size() > 0) {
            ImageDao provider = new ImageDao(AirMoreApp.getContext(), false);
            List<FolderInfo> folders = provider.listBuckets();
            // A null bucket list becomes an empty list, so the code below can take the else branch
            // and still add the default album.
            if (folders == null) {
                folders = new ArrayList<FolderInfo>();
            }

            // Holds the first image of the first DCIM bucket that has one. It is reused later as
            // the merged album's cover and stays null when no DCIM image is found.
            String coverPath = null;
            if (folders != null && folders.size() > 0) {
                List<FolderInfo> dcimAlbum = new ArrayList<FolderInfo>();
                //检查是否存在dcim文件夹
                int size = folders.size();
                for (int i=0; i<size; i++) {
                    FolderInfo folder = folders.get(i);
                    // This is a substring match, so both "/storage/emulated/0/DCIM/Camera" and
                    // "/storage/x/DCIM/Screenshots" count as DCIM buckets.
                    if (folder.path.contains("/DCIM")) {
                        dcimAlbum.add(folder);
                        if (coverPath == null) {
                            ImageInfo tmpImage = provider.findFirstByBucket(folder.id);
                            if (tmpImage != null) {
                                coverPath = tmpImage.path;
                            }
                        }
                    }
                }
                //合并dcim文件夹
                FolderInfo bigDcim = null;
                // The first DCIM bucket object is itself renamed and re-keyed, so it becomes the
                // merged album and its own count is the starting total.
                if (dcimAlbum.size() > 0) {
                    bigDcim = dcimAlbum.get(0);
                    bigDcim.name = "DCIM";
                    bigDcim.id = "MainAlbumID_Default";
                } else {
                    // With no DCIM bucket, a placeholder with count 0 stands in. In that case
                    // coverPath is still null.
                    bigDcim = defaultDcimAlbum();
                }
                // The renamed first bucket is also in dcimAlbum, so this removes it along with the
                // others. It is re-inserted at index 0 below; doing the insert before removeAll
                // would delete the merged album again.
                folders.removeAll(dcimAlbum);
                // Starts at 1 because bucket 0 already holds its own count. For example, Camera 10
                // and Screenshots 4 give DCIM 14.
                for (int i=1; i<dcimAlbum.size(); i++) {
                    FolderInfo folder = dcimAlbum.get(i);
                    bigDcim.count += folder.count;
                }
                //将dcim文件夹添加到第一位
                folders.add(0, bigDcim);
            } else {
                // No buckets at all: the list is just the default DCIM placeholder.
                folders.add(0, defaultDcimAlbum());
            }

            // Resolved once before the loop and applied only to the main album.
            String albumName = photoAlbumName();
            for (int i = 0; i < folders.size(); i++) {
                FolderInfo folder = folders.get(i);
                JSONObject object = new JSONObject();
                object.put("AlbumID", folder.id);
                // The merged or default entry carries the name "DCIM". It is shown under the
                // configurable album name and flagged MainAlbum 1.
                if ("DCIM".equals(folder.name)) {
                    object.put("AlbumName", albumName);
                    object.put("MainAlbum", 1);
                } else {
                    object.put("AlbumName", folder.name);
                    object.put("MainAlbum", 0);
                }
                object.put("CanDeleteAlbum", 0);
                // Under scoped storage, a granted SD-card path marks the album deletable and
                // importable whatever folder.canDelete says. Otherwise both flags mirror canDelete
                // as 1 or 0.
                if (AppStorage.isScopedStorage() && PermissionHelper.hasSdCardAccess(folder.path)) {
                    object.put("CanDelete", 1);
                    object.put("CanImport", 1);
                } else {
                    object.put("CanDelete", folder.canDelete ? 1 : 0);
                    object.put("CanImport", folder.canDelete ? 1 : 0);
                }
                object.put("Count", folder.count);
                object.put("Operator", 0);
                // The main album reuses the cover found during the merge. Android's org.json drops
                // a key whose value is null, so CoverPath is absent when no DCIM image was found.
                if ("MainAlbumID_Default".equals(folder.id)) {
                    object.put("CoverPath", coverPath);
                } else {
                    // Every other album queries its own first image, and an empty bucket gets an
                    // empty CoverPath.
                    ImageInfo selectedImage = provider.findFirstByBucket(folder.id);
                    if (selectedImage == null) {
                        object.put("CoverPath", "");
                    }else {
                        object.put("CoverPath", selectedImage.path);
                    }
                }
                rootArray.put(object);
            }
        }
        return rootArray.toString();
    }

    /**
     * Same lookup as the music album name, with the fallback "My Photo" for a null registry entry
     * or an empty name.
     */
    private static String photoAlbumName() {
        String albumName = null;
        BridgeRegistry.AlbumNames albumNames = BridgeRegistry.getInstance().getAlbumNames();
        if (albumNames != null) {
            albumName = albumNames.getPhotoAlbumName();
        }
        if (TextUtils.isEmpty(albumName)) {
            albumName = "My Photo";
            Logger.info("default Album Name:" + albumName);
        }
        return albumName;
    }

    /**
     * Builds the placeholder main album at AppStorage.dcimDir with count 0. canDelete reflects
     * write access only when the directory exists, and is false otherwise.
     */
    private static FolderInfo defaultDcimAlbum() {
        FolderInfo bigDcim = new FolderInfo();
        bigDcim.name = "DCIM";
        bigDcim.id = "MainAlbumID_Default";
        bigDcim.count = 0;
        bigDcim.path = AppStorage.dcimDir;
        File tmpFile = new File(bigDcim.path);
        if (tmpFile.exists()) {
            bigDcim.exists = true;
            bigDcim.canDelete = tmpFile.canWrite();
        } else {
            bigDcim.exists = false;
            bigDcim.canDelete = false;
        }
        return bigDcim;
    }

    /**
     * Pages images for one album. The main album id queries every image whose DATA column contains
     * DCIM, with the newest modification first. Any other id pages its own bucket.
     */
    public static String photoList(String albumId, int position, int limit) throws JSONException {
        JSONArray rootArray = new JSONArray();
        if (PathPermissions.getStoragePaths().size() > 0) {
            ImageDao imageDao = new ImageDao(AirMoreApp.getContext(), false);
            List<ImageInfo> images = null;
            if ("MainAlbumID_Default".equals(albumId)) {
                // Limit and offset are appended to the sort clause. For example, position 40 and
                // limit 20 give "... desc limit 20 offset 40", which are items 41 to 60.
                images = imageDao.queryList(null, MediaStore.Images.ImageColumns.DATA + " LIKE '%DCIM%'", null, MediaStore.Images.ImageColumns.DATE_MODIFIED + " desc limit " +limit + " offset " + position);
            } else {
                images = imageDao.listByBucketPaged(albumId, position, limit);
            }
            if (images != null) {
                for (int i=0; i<images.size(); i++) {
                    ImageInfo image = images.get(i);
                    rootArray.put(photoJson(image));
                }
            }
        }
        return rootArray.toString();
    }

    /**
     * addedDate and modifiedTime are in seconds and are scaled to milliseconds before formatting.
     * The long literal keeps the product in long arithmetic: 1,700,000,000 × 1000 is larger than
     * an int can hold.
     */
    public static JSONObject photoJson(ImageInfo image) throws JSONException {
        JSONObject object = new JSONObject();
        object.put("ID", image.id);
        object.put("CreateTime", DateFormatter.formatDateTime(image.addedDate * 1000L));
        object.put("ModifyTime", DateFormatter.formatDateTime(image.modifiedTime * 1000L));
        object.put("Path", image.path);
        object.put("ShowName", image.name);
        object.put("Size", image.size);
        object.put("Width", image.width);
        object.put("Height", image.height);
        // The EXIF rotation is read from the image file at path, once per image listed.
        object.put("Rotation", BitmapUtil.getExifRotation(image.path));
        object.put("Exist", image.exists);
        object.put("CanDelete", image.canDelete);
        return object;
    }

    /**
     * Merges folders from two FileQuery instances: the one built with false comes first, and
     * folders from the true one are appended unless their path starts with "/system". Unlike the
     * other listings, there is no storage-path check here.
     */
    public static String videoAlbums() throws JSONException {
        JSONArray rootArray = new JSONArray();
        FileQuery fileQuery = new FileQuery(AirMoreApp.getContext(), true);
        List<FolderInfo> ifolders = fileQuery.listFolders();
        FileQuery mediaQuery = new FileQuery(AirMoreApp.getContext(), false);
        List<FolderInfo> mfolders = mediaQuery.listFolders();
        if (mfolders == null) {
            mfolders = new ArrayList<FolderInfo>();
        }
        // The merged list can hold a folder from each source. Each folder becomes one album entry
        // below.
        if (ifolders != null) {
            for (FolderInfo i : ifolders) {
                if (!i.path.startsWith("/system")) {
                    mfolders.add(i);
                }
            }
        }

        if (mfolders != null && mfolders.size() > 0) {
            for (int i = 0; i < mfolders.size(); i++) {
                FolderInfo folder = mfolders.get(i);
                JSONObject object = new JSONObject();
                object.put("AlbumID", folder.id);
                object.put("AlbumName", folder.name);
                object.put("CanDeleteAlbum", 0);
                if (AppStorage.isScopedStorage() && PermissionHelper.hasSdCardAccess(folder.path)) {
                    object.put("CanDelete", 1);
                    object.put("CanImport", 1);
                } else {
                    object.put("CanDelete", folder.canDelete ? 1 : 0);
                    object.put("CanImport", folder.canDelete ? 1 : 0);
                }
                object.put("Count", folder.count);
                object.put("MainAlbum", 0);
                object.put("Operator", 0);
                // The cover is looked up in the false-flag query first, then in the true-flag
                // query. If neither finds an item, CoverPath is left as "".
                FileItem tmpMedia = mediaQuery.findFirstItem(folder.id);
                if (tmpMedia == null) {
                    tmpMedia = fileQuery.findFirstItem(folder.id);
                }
                if (tmpMedia == null) {
                    object.put("CoverPath", "");
                } else {
                    object.put("CoverPath", tmpMedia.path);
                }
                rootArray.put(object);
            }
        } else {
            // With no folders from either source, a single placeholder "Video" album with id
            // "MainAlbumID_Default" and count 0 is returned.
            JSONObject object = new JSONObject();
            object.put("AlbumID", "MainAlbumID_Default");
            object.put("AlbumName", "Video");
            object.put("CanDelete", 1);
            object.put("CanDeleteAlbum", 0);
            object.put("CanImport", 1);
            object.put("Count", 0);
            object.put("MainAlbum", 0);
            object.put("Operator", 0);
            object.put("CoverPath", "");
            rootArray.put(object);
        }
        return rootArray.toString();
    }

    /**
     * Pages the items of one folder, first from the false-flag query. When that gives null or
     * nothing, the same FileQuery is switched with setInternal(true) and the same page is asked
     * again.
     */
    public static String videoList(String albumId, int position, int limit) throws JSONException {
        JSONArray rootArray = new JSONArray();
        if (PathPermissions.getStoragePaths().size() > 0) {
            FileQuery fileQuery = new FileQuery(AirMoreApp.getContext(), false);
            List<FileItem> files = fileQuery.listItems(albumId, position, limit);
            if (files == null || files.size() == 0) {
                fileQuery.setInternal(true);
                files = fileQuery.listItems(albumId, position, limit);
            }
            // Whichever source answered is mapped by videoJson. If both return null, the result is
            // "[]".
            if (files != null) {
                for (int i = 0; i < files.size(); i++) {
                    FileItem file = files.get(i);
                    rootArray.put(videoJson(file));
                }
            }
        }
        return rootArray.toString();
    }

    /**
     * Times are in seconds and scaled to milliseconds before formatting, as in photoJson.
     */
    public static JSONObject videoJson(FileItem file) throws JSONException {
        JSONObject object = new JSONObject();
        object.put("CreateTime", DateFormatter.formatDateTime(file.addedDate * 1000L));
        object.put("Duration", file.duration);
        object.put("ID", file.id);
        object.put("ModifyTime", DateFormatter.formatDateTime(file.modifiedTime * 1000L));
        object.put("Path", file.path);
        object.put("ShowName", file.name);
        object.put("Size", file.size);
        object.put("Width", file.width);
        object.put("Height", file.height);
        object.put("Exist", file.exists);
        object.put("CanDelete", file.canDelete);
        return object;
    }

    /**
     * When excludeSystemApps is true, entries with appType 1 are skipped. Every other type is
     * kept, and a null list gives "[]".
     */
    public static String appList(boolean excludeSystemApps) throws JSONException {
        AppProvider appProvider = new AppProvider(AirMoreApp.getContext());
        List<AppInfo> apps = appProvider.listApps();
        JSONArray rootArray = new JSONArray();
        if (apps != null) {
            for (AppInfo app : apps) {
                if (excludeSystemApps && app.appType == 1) {
                    continue;
                }
                rootArray.put(appJson(app));
            }
        }
        return rootArray.toString();
    }

    /**
     * modifyTime goes to formatDate without the seconds-to-milliseconds scaling that photo and
     * video times get.
     */
    public static JSONObject appJson(AppInfo app) throws JSONException {
        JSONObject object = new JSONObject();
        object.put("APPPath", app.path);
        object.put("AppType", app.appType);
        object.put("Location", app.location);
        object.put("PackageName", app.packageName);
        object.put("ShowName", app.showName);
        object.put("Size", app.size);
        object.put("Ver", app.version);
        object.put("Vercode", app.versionCode);
        object.put("ModifyTime", DateFormatter.formatDate(app.modifyTime));
        return object;
    }

    /**
     * Lists the roots in a fixed order: "/" named System, the primary storage named SDCard, then
     * each existing secondary root.
     */
    public static String storageRoots() throws Exception {
        JSONArray array = new JSONArray();
        File root = new File("/");
        if (root.exists()) {
            array.put(fileJson(root, "System"));
        }
        if (PathPermissions.getPrimaryStoragePath() != null) {
            File sdroot = new File(PathPermissions.getPrimaryStoragePath());
            if (sdroot.exists()) {
                array.put(fileJson(sdroot, "SDCard"));
            }
        }
        if (PathPermissions.getSecondaryStoragePaths().size() > 0) {
            List<String> extroots = PathPermissions.getSecondaryStoragePaths();
            for (int i=0; i<extroots.size(); i++) {
                File extroot = new File(extroots.get(i));
                if (extroot.exists()) {
                    // The number suffix appears only with more than one secondary root, and it
                    // follows the list index. One root gives "ExtSDCard"; two give "ExtSDCard1"
                    // and "ExtSDCard2". If the first is missing, only "ExtSDCard2" appears.
                    array.put(fileJson(extroot, "ExtSDCard" + (extroots.size() > 1 ? (i+1) : "")));
                }
            }
        }
        return array.toString();
    }

    /**
     * A null or empty path returns "[]" without touching the disk. The order from
     * AppStorage.listFilesSorted is kept.
     */
    public static String fileList(String path) throws Exception {
        JSONArray array = new JSONArray();
        if (TextUtils.isEmpty(path)) {
            return array.toString();
        }
        File[] files = AppStorage.listFilesSorted(path);
        if (files != null) {
            for (File file : files) {
                // Names starting with "." are left out, so hidden files and folders never appear.
                if (!file.getName().startsWith(".")) {
                    array.put(fileJson(file, null));
                }
            }
        }
        return array.toString();
    }

    /**
     * FileType is 2 with Size 0 for a directory, and 1 with the byte length for anything else.
     * ModifyTime is the raw lastModified milliseconds, not a formatted string.
     */
    public static JSONObject fileJson(File file, String showName) throws JSONException {
        JSONObject object = new JSONObject();
        if (file.isDirectory()) {
            object.put("FileType", 2);
            object.put("Size", 0);
        } else {
            object.put("FileType", 1);
            object.put("Size", file.length());
        }

        // Under scoped storage, granted SD-card access overrides File.canWrite, as for the album
        // flags.
        if (AppStorage.isScopedStorage() && PermissionHelper.hasSdCardAccess(file.getAbsolutePath())){
            object.put("CanWrite", 1);
        } else {
            object.put("CanWrite", file.canWrite() ? 1 : 0);
        }
        object.put("ModifyTime", file.lastModified());
        object.put("Path", file.getAbsolutePath());
        // A non-empty showName replaces the file name. storageRoots uses this for its root labels.
        if (TextUtils.isEmpty(showName)) {
            object.put("ShowName", file.getName());
        } else {
            object.put("ShowName", showName);
        }
        return object;
    }

    /**
     * Captures the decor view's drawing cache and crops off the status bar. The result is scaled
     * by p on both axes. For example, p 0.5 on 1080×1920 with a 72-pixel bar gives 540×924. Null
     * is returned when the view or its cache is missing.
     */
    public static Bitmap screenshot(Activity activity, float p) {
        View currentView = activity.getWindow().getDecorView();
        if (currentView == null) {
            return null;
        }
        currentView.buildDrawingCache();
        Rect frame = new Rect();
        currentView.getWindowVisibleDisplayFrame(frame);
        // The top of the visible display frame is taken as the status-bar height. These rows are
        // skipped by the crop below.
        int statusBarHeight = frame.top;
        currentView.setDrawingCacheEnabled(true);
        Matrix matrix = new Matrix();
        matrix.postScale(p, p);
        Bitmap screenBmp = currentView.getDrawingCache();
        if (screenBmp == null) {
            return null;
        }
        //去除状态栏
        Bitmap imgBmp = Bitmap.createBitmap(screenBmp, 0, statusBarHeight, screenBmp.getWidth(), screenBmp.getHeight() - statusBarHeight, matrix, true);
        // Runs after createBitmap has produced the cropped and scaled copy, so the cache is
        // released only once it has been read.
        currentView.destroyDrawingCache();
        return imgBmp;
    }

    /**
     * Returns false when the file is missing or any exception occurs, and true once setStream
     * returns.
     */
    public static boolean setWallpaper(Context context, String filePath) {
        WallpaperManager manager = WallpaperManager.getInstance(context);
        try
        {
            File imgFile = new File(filePath);
            if (!imgFile.exists()) {
                return false;
            }
            boolean nextSetIsGif = false;
            // The extension check is case-insensitive, so ".GIF" counts too.
            if (filePath.toLowerCase().endsWith(".gif")) {
                nextSetIsGif = true;
            }
            InputStream is = null;
            if (nextSetIsGif) {
                // A GIF is decoded into a bitmap and re-encoded through BitmapUtil at quality 100,
                // and the decoded bitmap is recycled. If decoding fails, the stream stays null.
                Bitmap gifBmp = BitmapFactory.decodeFile(filePath);
                if (gifBmp != null) {
                    is = BitmapUtil.bitmapToInputStream(gifBmp, 100, null);
                    gifBmp.recycle();
                }
            }
            // Non-GIF files, and GIFs that failed to decode, are streamed from the file as they
            // are.
            if (is == null) {
                is = new FileInputStream(imgFile);
            }
            manager.setStream(is);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Runs only when a storage path exists and the SDK is at least 11. Documents are grouped over
     * seven file types, and each group is reported with CanDelete and CanImport fixed at 1.
     */
    public static String documentAlbums() throws JSONException {
        JSONArray rootArray = new JSONArray();
        if (PathPermissions.getStoragePaths().size() > 0 && Build.VERSION.SDK_INT >= 11) {
            FileDao provider = new FileDao(AirMoreApp.getContext(), false);
            List<DocumentAlbum> folders = provider.listGroups(new FileDao.FileType[]{FileDao.FileType.Doc, FileDao.FileType.Ppt, FileDao.FileType.Xls, FileDao.FileType.Txt, FileDao.FileType.Epub, FileDao.FileType.Pdf, FileDao.FileType.Zip});
            if (folders != null && folders.size() > 0) {
                for (int i=0; i<folders.size(); i++) {
                    DocumentAlbum folder = folders.get(i);
                    JSONObject object = new JSONObject();
                    object.put("AlbumID", folder.id);
                    object.put("AlbumName", folder.name);
                    object.put("CanDelete", 1);
                    object.put("CanDeleteAlbum", 0);
                    object.put("CanImport", 1);
                    object.put("Count", folder.count);
                    rootArray.put(object);
                }
            }
        }
        return rootArray.toString();
    }

    /**
     * Lists documents under the same storage and SDK conditions as documentAlbums.
     */
    public static String documentList(String albumId) throws JSONException {
        JSONArray rootArray = new JSONArray();
        if (PathPermissions.getStoragePaths().size() > 0 && Build.VERSION.SDK_INT >= 11) {
            FileDao fileDao = new FileDao(AirMoreApp.getContext(), false);
            FileDao.FileType type = null;
            FileDao.FileType[] types = FileDao.FileType.values();
            // albumId is matched case-insensitively to a FileType name, so "pdf" selects Pdf. If
            // nothing matches, type stays null and is passed on as null.
            for(FileDao.FileType item : types) {
                if (item.name().equalsIgnoreCase(albumId)) {
                    type = item;
                    break;
                }
            }
            List<DocumentItem> files = fileDao.listFilesByType(type);
            if (files != null) {
                for (int i=0; i<files.size(); i++) {
                    DocumentItem file = files.get(i);
                    rootArray.put(documentJson(file));
                }
            }
        }

        return rootArray.toString();
    }

    /**
     * ModifyTime is passed through unformatted, unlike the formatted photo and video times.
     */
    public static JSONObject documentJson(DocumentItem item) throws JSONException {
        JSONObject object = new JSONObject();
        object.put("ModifyTime", item.modifiedTime);
        object.put("Path", item.path);
        object.put("ShowName", item.name);
        object.put("Size", item.size);
        object.put("Exist", item.exists);
        object.put("CanDelete", item.canDelete);
        return object;
    }
}
