package com.pelnemex.airmoreplus.fileutil;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.support.v4.content.FileProvider;
import android.util.Log;
import android.webkit.MimeTypeMap;

import com.pelnemex.airmoreplus.transfer.db.bean.DownloadInfo;
import com.pelnemex.common.SambaHelper;
import com.pelnemex.common.SmbUrlUtil;
import com.pelnemex.samba.SmbDevice;
import com.pelnemex.samba.SmbFileInfo;
import com.pelnemex.smb.manager.ConnectManager;

import java.io.File;
import java.util.List;
import java.util.Locale;

/**
 * Opens a file in an outside app chosen by the file's MIME type.
 */
public class FileOpener {

    private static final String TAG = "FileOpener";

    /**
     * A file on the phone. From Android 7 it is shared through the app's FileProvider
     * ("<package>.fileprovider").
     */
    public static void openFile(Activity activity, String path) {
        File file = new File(path);
        Intent intent = new Intent(Intent.ACTION_VIEW);
        Uri uri;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // The authority must match the provider declared in the manifest, and the file must
            // lie under one of its paths; otherwise getUriForFile throws IllegalArgumentException.
            uri = FileProvider.getUriForFile(activity, activity.getPackageName() + ".fileprovider", file);
            // Lets the receiving app read the content URI.
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        } else {
            uri = Uri.fromFile(file);
        }
        String ext = path.substring(path.lastIndexOf('.') + 1).toLowerCase(Locale.US);
        String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);
        intent.setDataAndType(uri, type == null ? "*/*" : type);
        try {
            activity.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Log.w(TAG, "openFile no app for " + type);
        }
    }

    /**
     * A file on the connected device, through the web server's HTTP URL for it.
     */
    public static void openFile(Activity activity, SmbFileInfo file) {
        SambaHelper.openFile(activity, file.path);
    }

    /**
     * The file at index of a finished transfer. A file saved on the device keeps the address the
     * device had then, so it is moved to the connected device's address first; a device must be
     * connected.
     */
    public static void openFiles(Activity activity, List<DownloadInfo> files, int index) {
        // index must lie within files.
        DownloadInfo info = files.get(index);
        String path = info.getSavePath();
        if (SmbUrlUtil.isSmbUrl(path)) {
            SmbDevice device = ConnectManager.getInstance().getConnectedDevice();
            // The address saved with the transfer is swapped for the connected device's wherever
            // it occurs in the path.
            if (!info.getDeviceIp().equals(device.getDeviceIp())) {
                path = path.replace(info.getDeviceIp(), device.getDeviceIp());
            }
            SambaHelper.openFile(activity, path);
        } else {
            openFile(activity, path);
        }
    }
}
