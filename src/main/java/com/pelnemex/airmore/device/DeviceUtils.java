/*
 * Reads device facts and changes a few device settings through static helpers; there are no
 * instances and no shared state except the cached MAC address. Storage figures come from StatFs
 * over the primary, secondary and data paths, with a block count times block size for each path.
 * The call log, contacts, SMS, media and app statistics come from content-provider queries or the
 * app provider. Permission-guarded methods return 0, "" or null when a runtime permission is
 * denied instead of querying. Most methods take their Context from the application's static
 * getContext, so that context must be ready before they are called.
 */
package com.pelnemex.airmore.device;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.provider.CallLog;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.pelnemex.common.PermissionUtils;
import com.pelnemex.common.log.Logger;
import com.pelnemex.common.storage.MediaScanner;
import com.pelnemex.common.storage.PermissionHelper;
import com.pelnemex.common.storage.PathPermissions;
import com.pelnemex.airmore.AirMoreApp;
import com.pelnemex.airmore.file.FeatureChecker;
import com.provider.app.AppInfo;
import com.provider.app.AppProvider;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * 获取手机设备信息 工具类
 *
 */
public class DeviceUtils {
    /**
     * MAC address shared by all callers. It stays null or empty until getMacAddress reads a
     * non-empty value, after which that value is returned without touching WifiManager again.
     */
    private static String macAddress;

    /**
     * Adds up capacity over each secondary storage path that exists. A path whose StatFs fails is
     * only logged, so the other paths still count, and the result is 0 when there are no secondary
     * paths.
     */
    @SuppressLint("NewApi")
    public static long getSecondaryStorageTotalSize() {
        long size = 0;
        if (PathPermissions.getSecondaryStoragePaths().size() > 0)
        {
            for (String item : PathPermissions.getSecondaryStoragePaths())
            {
                try {
                    // Missing paths are skipped before StatFs is built, so an absent card adds
                    // nothing instead of going to the catch.
                    if (!new File(item).exists()) continue;
                    StatFs fs = new StatFs(item);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                        size += fs.getBlockCountLong() * fs.getBlockSizeLong();
                    } else {
                        // Below API 18 the int getters are widened before multiplying so the
                        // product cannot overflow int, e.g. 4,000,000 blocks × 4096 bytes =
                        // 16,384,000,000, well beyond the int range.
                        size += (long) fs.getBlockCount() * (long) fs.getBlockSize();
                    }
                } catch (Exception e) {
                    Logger.debug("Function", "getSecondaryStorageTotalSize");
                }
            }
        }
        return size;
    }

    /**
     * Same walk as the secondary total, but each path adds its blocks available to applications
     * times block size, so the sum is the free space the app can use.
     */
    @SuppressLint("NewApi")
    public static long getSecondaryStorageAvailableSize() {
        long size = 0;
        if (PathPermissions.getSecondaryStoragePaths().size() > 0)
        {
            for (String item : PathPermissions.getSecondaryStoragePaths())
            {
                try {
                    if (!new File(item).exists()) continue;
                    StatFs fs = new StatFs(item);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                        size += fs.getAvailableBlocksLong() * fs.getBlockSizeLong();
                    } else {
                        size += (long) fs.getAvailableBlocks() * (long) fs.getBlockSize();
                    }
                } catch (Exception e) {
                    Logger.debug("Function", "getSecondaryStorageAvailableSize");
                }
            }
        }
        return size;
    }


    /**
     * Capacity of the single primary path, or 0 when that path is null or does not exist. There is
     * no try/catch here, so a StatFs failure reaches the caller.
     */
    @SuppressLint("NewApi")
    public static long getPrimaryStorageTotalSize() {
        long size = 0;
        if (PathPermissions.getPrimaryStoragePath() != null)
        {
            String primary = PathPermissions.getPrimaryStoragePath();
            if (new File(primary).exists())
            {
                StatFs fs = new StatFs(primary);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                    size = fs.getBlockCountLong() * fs.getBlockSizeLong();
                } else {
                    size = (long) fs.getBlockCount() * (long) fs.getBlockSize();
                }
            }
        }
        return size;
    }

    /**
     * Free space on the primary path, as available blocks times block size, or 0 when the path is
     * null or missing.
     */
    @SuppressLint("NewApi")
    public static long getPrimaryStorageAvailableSize() {
        long size = 0;
        if (PathPermissions.getPrimaryStoragePath() != null)
        {
            String primary = PathPermissions.getPrimaryStoragePath();
            if (new File(primary).exists())
            {
                StatFs fs = new StatFs(primary);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                    size = fs.getAvailableBlocksLong() * fs.getBlockSizeLong();
                } else {
                    size = (long) fs.getAvailableBlocks() * (long) fs.getBlockSize();
                }
            }
        }
        return size;
    }

    /**
     * Capacity of the partition holding Environment.getDataDirectory, using the same API-level
     * split as the other size methods.
     */
    @SuppressLint("NewApi")
    public static long getDataStorageTotalSize() {
        long size = 0;
        File file = Environment.getDataDirectory();
        if (file != null)
        {
            StatFs fs = new StatFs(file.getPath());
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                size = fs.getBlockCountLong() * fs.getBlockSizeLong();
            } else {
                size = (long) fs.getBlockCount() * (long) fs.getBlockSize();
            }
        }
        return size;
    }

    /**
     * Space available to applications on the data partition.
     */
    @SuppressLint("NewApi")
    public static long getDataStorageAvailableSize() {
        long size = 0;
        File file = Environment.getDataDirectory();
        if (file != null)
        {
            StatFs fs = new StatFs(file.getPath());
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                size = fs.getAvailableBlocksLong() * fs.getBlockSizeLong();
            } else {
                size = (long) fs.getAvailableBlocks() * (long) fs.getBlockSize();
            }
        }
        return size;
    }

    /**
     * Row count of the full call log. On devices with runtime permissions it returns 0 when
     * READ_CALL_LOG is denied. That early return still runs the finally block, where callLog is
     * still null.
     */
    public static int getCallLogCount() {
        int count = 0;
        Cursor callLog = null;
        try {
            Context context = AirMoreApp.getContext();
            if (PermissionUtils.isRuntimePermissionRequired()) {
                if (PermissionUtils.isPermissionDenied(context, Manifest.permission.READ_CALL_LOG)) {
                    return 0;
                }
            }
            // Null projection and selection, so every call-log row is counted.
            callLog = context.getContentResolver().query(CallLog.Calls.CONTENT_URI, null, null, null, null);

            if (callLog != null && callLog.getCount() > 0) {
                count = callLog.getCount();
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (callLog != null && !callLog.isClosed())
                callLog.close();
        }
        return count;
    }


    /**
     * Number of rows in the aggregated Contacts table. It is 0 when READ_CONTACTS is denied, the
     * query yields nothing, or an exception is caught.
     */
    public static int getContactCount() {
        int count = 0;
        Cursor cursor = null;
        try {
            Context context = AirMoreApp.getContext();
            if (PermissionUtils.isRuntimePermissionRequired()) {
                if (PermissionUtils.isPermissionDenied(context, Manifest.permission.READ_CONTACTS)) {
                    return 0;
                }
            }
            // Only _ID is projected, since only the row count is used.
            cursor = context.getContentResolver().query(ContactsContract.Contacts.CONTENT_URI,
                    new String[]{ContactsContract.Contacts._ID}, null, null, null);

            if (cursor != null && cursor.getCount() > 0) {
                count = cursor.getCount();
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // 关闭游标
            if (cursor != null)
                cursor.close();
        }
        Logger.debug("getContactCount() : " + count);
        return count;
    }


    /**
     * Counts SMS rows by walking every row of the sms content URI, so the cost grows with the
     * number of messages. Only rows with a non-null thread_id count.
     */
    public static int getPhoneSmsCount() {
        int count = 0;
        Cursor sms = null;
        try {
            Context context = AirMoreApp.getContext();
            if (PermissionUtils.isRuntimePermissionRequired()) {
                if (PermissionUtils.isPermissionDenied(context, Manifest.permission.READ_SMS)) {
                    return 0;
                }
            }
            sms = context.getContentResolver().query(Uri.parse("content://sms/"),
                    null, null, null, null);
            if (sms != null && sms.getCount() > 0) {
                if (sms.moveToFirst()) {
                    do {
                        // If thread_id is not a column, getColumnIndex gives -1 and getString
                        // throws on the first row. The catch then returns 0.
                        String threadId = sms.getString(sms.getColumnIndex("thread_id"));
                        if (threadId != null) {
                            count++;
                        }
                    } while (sms.moveToNext());
                }
            }
            Logger.debug("getPhoneSMSCount() : " + count);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (sms != null)
                sms.close();
        }
        return count;
    }

    /**
     * 获取应用信息
     */
    public static long[] getAppStatistics() {
        // Returns {user apps, system apps, summed size}. appType 1 counts as user and every other
        // value as system. For example, types 1, 1, 2 with sizes 10, 20, 30 give {2, 1, 60}, with
        // size in whatever unit AppInfo.size holds.
        List<AppInfo> appList = new AppProvider(AirMoreApp.getContext()).listApps();
        int nUserCount = 0, nSysCount = 0;
        long nUseSpace = 0;
        for (int i = 0; i < appList.size(); ++i) {
            AppInfo pkg = appList.get(i);
            if (pkg.appType == 1) {
                ++nUserCount;
            } else {
                ++nSysCount;
            }
            nUseSpace += pkg.size;
        }
        long[] app = new long[]{nUserCount, nSysCount, nUseSpace};
        return app;
    }

    /**
     * 视频库统计
     */
    public static long[] getVideoStatistics(Context context) {
        // Count and total bytes of every row in the external video table, with no filter.
        return queryMediaStatistics(context, MediaStore.Video.Media.EXTERNAL_CONTENT_URI, null);

    }

    /**
     * 音频库统计
     */
    public static long[] getAudioStatistics(Context context) {
        // Count and total bytes of every row in the external audio table.
        return queryMediaStatistics(context, MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null);
    }

    /**
     * 图片库统计
     */
    public static long[] getImageStatistics(Context context) {
        // Count and total bytes of every row in the external images table.
        return queryMediaStatistics(context, MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null);
    }

    /**
     * 查询媒体库统计
     */
    private static long[] queryMediaStatistics(Context context, Uri uri, String selection) {
        // Both values stay 0 when the query returns null or no first row, so callers get {0, 0}
        // rather than an exception in that case.
        long count = 0;
        long size = 0;
        // The provider receives two aggregate expressions as columns, so SQLite returns a single
        // row holding the count and the summed _size, cast to BIGINT so large libraries add up as
        // 64-bit values.
        String projection[] = {"COUNT(*)", "SUM(CAST(_size AS BIGINT))"};
        Cursor cursor = context.getContentResolver().query(uri, projection, selection, null, null);
        if (cursor != null && cursor.moveToFirst()) {
            count = cursor.getLong(0);
            size = cursor.getLong(1);
        }
        if (cursor != null && !cursor.isClosed())
            cursor.close();
        return new long[]{count, size};
    }

    /**
     * ringType 1 sets the call ringtone, 2 the notification sound, 3 the alarm, and any other
     * value sets all three. ringId is a MediaStore audio row id. It returns false only when that
     * id exists in neither audio table, and true otherwise.
     */
    public static boolean setRingtone(int ringType, int ringId) {
        Logger.debug("setRing  ringType:" + ringType + ", ringId:" + ringId);
        Context context = AirMoreApp.getContext();

        // 查询该音频id是否存在
        Uri itemUri = ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, ringId);
        Cursor query = context.getContentResolver().query(itemUri, null, null, null, null);

        // When the external table has no such row, itemUri is replaced with the internal-table
        // URI. Everything after this point then works on the internal row.
        if (query == null || query.getCount() == 0) {
            itemUri = ContentUris
                    .withAppendedId(MediaStore.Audio.Media.INTERNAL_CONTENT_URI, ringId);
            Cursor internalquery = context.getContentResolver().query(itemUri, null, null, null, null);
            if (internalquery == null || internalquery.getCount() == 0) {
                Logger.debug("setRing: audio not exist.");
                return false;
            }
        }

        ContentValues cv = new ContentValues();
        cv.put(MediaStore.Audio.Media.MIME_TYPE, "audio/*");
        switch (ringType) {
            // 来电铃声
            case 1: {
                cv.put(MediaStore.Audio.Media.IS_RINGTONE, true);
                RingtoneManager.setActualDefaultRingtoneUri(context, RingtoneManager.TYPE_RINGTONE, itemUri);
                break;
            }
            case 2: {
                cv.put(MediaStore.Audio.Media.IS_NOTIFICATION, true);
                RingtoneManager.setActualDefaultRingtoneUri(context, RingtoneManager.TYPE_NOTIFICATION, itemUri);
                break;
            }
            case 3: {
                cv.put(MediaStore.Audio.Media.IS_ALARM, true);
                RingtoneManager.setActualDefaultRingtoneUri(context, RingtoneManager.TYPE_ALARM, itemUri);
                break;
            }
            // Any unrecognised ringType marks the row for all three uses and makes it the default
            // for each.
            default: {
                cv.put(MediaStore.Audio.Media.IS_RINGTONE, true);
                cv.put(MediaStore.Audio.Media.IS_NOTIFICATION, true);
                cv.put(MediaStore.Audio.Media.IS_ALARM, true);
                RingtoneManager.setActualDefaultRingtoneUri(context, RingtoneManager.TYPE_RINGTONE, itemUri);
                RingtoneManager.setActualDefaultRingtoneUri(context, RingtoneManager.TYPE_NOTIFICATION, itemUri);
                RingtoneManager.setActualDefaultRingtoneUri(context, RingtoneManager.TYPE_ALARM, itemUri);
                break;
            }
        }
        // The row's flags are written after the system default is set. The method returns true
        // whether or not any row was changed.
        context.getContentResolver().update(itemUri, cv, null, null);
        return true;
    }

    /**
     * Maps FeatureChecker's result to 1 or 0, giving the int style that getWifiState also uses.
     */
    public static int isFeatureAvailable() {
        if (FeatureChecker.isAvailable())
            return 1;
        return 0;
    }

    /**
     * Tries three sources in order: the cache, the current connection info, and then a read after
     * briefly turning Wi-Fi on. It returns "" only when no WifiManager is available; if no value
     * was ever read, it returns the cache as it is, which may be null.
     */
    public static String getMacAddress() {
        if (!TextUtils.isEmpty(macAddress)) {
            return macAddress;
        }

        WifiManager wifi = (WifiManager) AirMoreApp.getContext().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        if (wifi == null)
            return "";
        WifiInfo info = wifi.getConnectionInfo();
        if (info != null)
            macAddress = info.getMacAddress();
        if (!TextUtils.isEmpty(macAddress))
            return macAddress;

        // enableWifi is true only when this call switched Wi-Fi from off to on. So disableWifi
        // runs only to undo that change and leaves a radio the user had on untouched.
        if (enableWifi()) {
            info = wifi.getConnectionInfo();
            if (info != null)
                macAddress = info.getMacAddress();
            disableWifi();
        }
        return macAddress;
    }

    /**
     * Returns 1 only for WIFI_STATE_ENABLED. Enabling, disabling, disabled and unknown all give 0.
     */
    public static int getWifiState() {
        WifiManager wifi = (WifiManager) AirMoreApp.getContext().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        int wifiState = wifi.getWifiState();
        if (WifiManager.WIFI_STATE_ENABLED == wifiState) {
            return 1;
        }
        return 0;
    }

    /**
     * Returns true only when Wi-Fi was off and setWifiEnabled(true) reported success. If it was
     * already on, or the call throws, the result is false.
     */
    public static boolean enableWifi() {
        WifiManager wifi = (WifiManager) AirMoreApp.getContext().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        boolean ret = false;
        try {
            if (wifi != null && !wifi.isWifiEnabled()) {
                ret = wifi.setWifiEnabled(true);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ret;
    }

    /**
     * Mirror of enableWifi: true only when Wi-Fi was on and the switch-off was accepted.
     * Exceptions are not caught here.
     */
    public static boolean disableWifi() {
        WifiManager wifi = (WifiManager) AirMoreApp.getContext().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        boolean ret = false;
        if (wifi != null && wifi.isWifiEnabled()) {
            ret = wifi.setWifiEnabled(false);
        }
        return ret;
    }


    /**
     * Falls back to the telephony device id when Build.SERIAL is empty, so the result comes from
     * whichever source answers first.
     */
    public static String getSerialNumber() {
        String serialNumber = Build.SERIAL;
        if (TextUtils.isEmpty(serialNumber)) {
            serialNumber = getDeviceId();
        }
        return serialNumber;
    }


    /**
     * Returns null when READ_PHONE_STATE is denied on runtime-permission devices. In every other
     * case it returns a string, "" when the number is unknown.
     */
    public static String getPhoneNumber() {
        String phoneNumber = null;
        try {
            Context context = AirMoreApp.getContext();
            if (PermissionUtils.isRuntimePermissionRequired()) {
                if (PermissionUtils.isPermissionDenied(context, Manifest.permission.READ_PHONE_STATE)) {
                    return null;
                }
            }
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            if (tm != null) {
                // An inner catch around getLine1Number logs that failure and leaves phoneNumber
                // null, which is turned into "" below.
                try {
                    phoneNumber = tm.getLine1Number();
                } catch (Exception e) {
                    Logger.debug("Function", "getPhoneNumber ex:" + e.getMessage());
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (TextUtils.isEmpty(phoneNumber))
            phoneNumber = "";
        return phoneNumber;
    }


    /**
     * Returns "" when READ_PHONE_STATE is denied or an exception is caught. When tm is null, the
     * call on it throws and the catch handles it; otherwise getDeviceId's result is returned as
     * given.
     */
    public static String getDeviceId() {
        String deviceId = "";
        try {
            Context context = AirMoreApp.getContext();
            if (PermissionUtils.isRuntimePermissionRequired()) {
                if (PermissionUtils.isPermissionDenied(context, Manifest.permission.READ_PHONE_STATE)) {
                    return "";
                }
            }
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            deviceId = tm.getDeviceId();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return deviceId;
    }

    /**
     * Same permission gate as getDeviceId, but with an explicit null check on the
     * TelephonyManager. The result is "" when the permission is denied or tm is null.
     */
    public static String getSubscriberId() {
        String subscriberId = "";
        try {
            Context context = AirMoreApp.getContext();
            if (PermissionUtils.isRuntimePermissionRequired()) {
                if (PermissionUtils.isPermissionDenied(context, Manifest.permission.READ_PHONE_STATE)) {
                    return "";
                }
            }
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            if (tm != null) {
                subscriberId = tm.getSubscriberId();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return subscriberId;
    }

    /**
     * True only when the SIM state is SIM_STATE_READY. Absent, locked and unknown SIM states, or a
     * missing TelephonyManager, give false.
     */
    public static boolean isSimReady() {
        boolean ret = false;
        TelephonyManager tm = (TelephonyManager) AirMoreApp.getContext().getSystemService(Context.TELEPHONY_SERVICE);
        if (tm != null) {
            int simState = tm.getSimState();
            Logger.debug("isCanUseSim(): " + simState);
            return simState == TelephonyManager.SIM_STATE_READY;
        }
        return ret;
    }

    /**
     * An empty or null path is refused with false; anything else goes to the File overload.
     */
    public static boolean deleteFile(Context context,String path) {
        if(TextUtils.isEmpty(path))
            return false;

        return deleteFile(context,new File(path));
    }

    /**
     * Deletes depth-first, because File.delete fails on a directory that still has children. The
     * results of the children are ignored, so the return value reflects only this file or
     * directory. A path that does not exist counts as deleted and returns true.
     */
    public static boolean deleteFile(Context context,File file) {
        boolean ret = false;
        if(file == null)
            return false;

        if(!file.exists())
        {
            Logger.error("file not exists : "+file.getAbsolutePath());
            return true;
        }

        if(file.isDirectory())
        {
            File[] files = file.listFiles();
            if(files != null)
            {
                for(File f : files)
                {
                    deleteFile(context,f);
                }
            }
        }

        // A file that cannot be written skips the plain delete and goes straight to the fallback
        // below.
        if(file.canWrite())
        {
            ret = file.delete();
        }else
        {
            Logger.error("file cann't write : "+file.getAbsolutePath());
        }

        if(!ret)
        {
            Logger.error("file delete fail : "+file.getAbsolutePath());

            // Only on SD-card paths, with the document API available and SD access already
            // granted, is the delete retried through PermissionHelper. Otherwise the false result
            // stands.
            if(PermissionHelper.isDocumentApiAvailable() && PermissionHelper.isOnSdCard(file.getAbsolutePath()))
            {
                if(PermissionHelper.hasSdCardAccess())
                {
                    ret = PermissionHelper.deleteFile(context,file);
                    if(!ret)
                    {
                        Logger.error("file delete fail2 :"+file.getAbsolutePath());
                    }
                }
            }
        }
        return ret;
    }

    /**
     * Deletes a tree like deleteFile and then passes every removed path to MediaScanner, so the
     * media library drops those entries. With a null context the deletion still happens but no
     * scan is requested.
     */
    public static boolean deleteFiles(Context context,String path)
    {
        if(TextUtils.isEmpty(path))
            return false;

        List<String> paths = new ArrayList<String>();//记录已经删除的文件，存入媒体库扫描
        // Paths are gathered during the walk and scanned once here; deleteFileBatch may already
        // have scanned and cleared earlier batches.
        boolean ret = deleteFileBatch(context,new File(path),paths);
        if(context != null)
        {
            MediaScanner.scanFiles(context, paths.toArray(new String[paths.size()]), true);
            paths.clear();
        }

        return ret;
    }

    /**
     * 记录删除的文件，删除完成后存入媒体库扫描
     */
    private static boolean deleteFileBatch(Context context,File file,List<String> paths)
    {
        // paths carries the pending scan list through the recursion. A null list simply turns off
        // recording and scanning.
        boolean ret = false;

        if(paths != null)
        {
            // The check runs at the start of every recursive call, before this file is handled,
            // and fires only when the list holds exactly 100 paths.
            if(paths.size() == 100)
            {
                if(context != null)
                {
                    //每满100个先提交一次扫描
                    MediaScanner.scanFiles(context,paths.toArray(new String[paths.size()]),true);
                    paths.clear();
                }
            }
        }

        if(file == null)
            return false;

        if(!file.exists())
        {
            if(paths != null)
            {
                // A path that is already gone is still recorded, so the scanner can drop any media
                // entry that points at it.
                paths.add(file.getAbsolutePath());
            }
            Logger.error("file not exists : "+file.getAbsolutePath());
            return true;
        }

        if(file.isDirectory())
        {
            File[] files = file.listFiles();
            if(files != null)
            {
                for(File f : files)
                {
                    // Children are deleted first and append their own paths, so child paths sit in
                    // the list before their parent's path.
                    deleteFileBatch(context,f,paths);
                }
            }
        }

        if(file.canWrite())
        {
            ret = file.delete();
        }else
        {
            Logger.error("file cann't write : "+file.getAbsolutePath());
        }

        // Only paths that were actually removed, by File.delete or by the PermissionHelper
        // fallback, are queued for scanning.
        if(ret)
        {
            if(paths != null)
            {
                paths.add(file.getAbsolutePath());
            }
        }else
        {
            Logger.error("file delete fail : "+file.getAbsolutePath());
            if(PermissionHelper.isDocumentApiAvailable() && PermissionHelper.isOnSdCard(file.getAbsolutePath()))
            {
                if(PermissionHelper.hasSdCardAccess())
                {
                    ret = PermissionHelper.deleteFile(context,file);
                    if(ret)
                    {
                        if(paths != null)
                        {
                            paths.add(file.getAbsolutePath());
                        }
                    }else
                    {
                        Logger.error("file delete fail2 : "+file.getAbsolutePath());
                    }
                }
            }
        }

        return ret;
    }

    /**
     * 卸载应用
     *
     * @param context 上下文
     * @param packageName 包名
     */
    public static void uninstallApp(Context context, String packageName) {
        // A "package:" URI with ACTION_DELETE opens the system uninstall confirmation for that
        // package; the user decides, and this method does not report the outcome.
        Uri packageURI = Uri.parse("package:" + packageName);
        Intent uninstallIntent = new Intent(Intent.ACTION_DELETE, packageURI);
        // FLAG_ACTIVITY_NEW_TASK lets the screen start from a non-Activity context such as an
        // application or service context.
        uninstallIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(uninstallIntent);
    }
}
