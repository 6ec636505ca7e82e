/*
 * Keeps the one current SMB connection for the app: the last saved device, persisted through
 * CacheUtil under a fixed file name, and the list of visible shares on it. init restores the saved
 * device and saveConnection replaces it. Both then start a background thread that connects and
 * lists the shares into zoneFiles. init must run first, since saving and clearing pass the stored
 * Context to CacheUtil.
 */
package com.pelnemex.smb.manager;

import jcifs.smb.SmbException;
import jcifs.smb.SmbFile;

import android.content.Context;

import com.pelnemex.common.log.Logger;
import com.pelnemex.common.SambaHelper;
import com.pelnemex.cache.CacheUtil;
import com.pelnemex.samba.SmbDevice;
import com.pelnemex.samba.SmbDevice.SmbType;

import java.util.ArrayList;
import java.util.List;

public class ConnectManager {
    private final String tag="ConnectManager";

    private SmbDevice connectedDevice;

    private Context context;
    private SmbFile[] zoneFiles;

    private final String lastDeviceFileName="LastConnedSmb.sdi";

    /**
     * The holder class loads on the first getInstance call, so the instance is created lazily and
     * once, under the JVM's class-initialization locking.
     */
    private static class ConnectManagerHolder {
        public static final ConnectManager instance = new ConnectManager();
    }

    private ConnectManager() {
        connectedDevice = null;
    }

    public static ConnectManager getInstance() {
        return ConnectManagerHolder.instance;
    }

    public void init(Context context) {
        this.context = context;
        connectedDevice = CacheUtil.readSmbDevInfo(context, lastDeviceFileName);
        refreshZoneFiles(connectedDevice);
    }

    public void saveConnection(SmbDevice smbDevice) {
        this.connectedDevice = smbDevice;
        CacheUtil.saveSmbDevInfo(context, connectedDevice,lastDeviceFileName);

        refreshZoneFiles(connectedDevice);
    }

    public void clearConnection() {
        connectedDevice = null;
        CacheUtil.saveSmbDevInfo(context, (SmbDevice)null,lastDeviceFileName);
    }

    public SmbDevice getConnectedDevice() {
        return connectedDevice;
    }

    /**
     * Tries a connection to the saved device's root on every call instead of reading its
     * connectState.
     */
    public boolean isConnected() {
        if (connectedDevice != null) {
            SmbFile zoneSmbFile = connectedDevice.openSmbFile();
            return SambaHelper.tryConnect(zoneSmbFile, null);
        }

        return false;
    }

    public boolean isDeviceConnected() {
        return connectedDevice != null && SmbType.DEV.equals(connectedDevice.getSmbType()) && isConnected();
    }

    /**
     * The load runs on another thread, so this can return null right after a load is started or
     * has failed; it then starts a new load, and a later call sees the result.
     */
    public SmbFile[] getZoneFiles() {
        if (zoneFiles == null && connectedDevice != null) {
            refreshZoneFiles(connectedDevice);
        }
        return zoneFiles;
    }

    /**
     * Each call starts a new thread; whichever finishes last decides zoneFiles.
     */
    private void refreshZoneFiles(final SmbDevice pDevice) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                zoneFiles = loadZoneFiles(pDevice);
            }
        }).start();
    }

    /**
     * Returns null when the device is null, the connection attempt fails, listing gives null, or
     * an SmbException is thrown.
     */
    public SmbFile[] loadZoneFiles(SmbDevice pDevice) {
        SmbFile[] result = null;
        if (pDevice != null) {
            try {
                SmbFile zoneSmbFile = pDevice.openSmbFile();
                if (SambaHelper.tryConnect(zoneSmbFile, null)) {
                    result = zoneSmbFile.listFiles();
                    if (result != null) {
                        List<SmbFile> subZoneFiles = new ArrayList<>();
                        for (SmbFile smbFile: result) {
                            // skip hidden shares whose names end with '$'
                            if (!smbFile.getName().endsWith("$/")) {
                                subZoneFiles.add(smbFile);
                            }
                        }

                        result = subZoneFiles.toArray(new SmbFile[subZoneFiles.size()]);
                    }
                }
            } catch (SmbException e) {
                Logger.error(e, "loadZoneSmbFile ex");
            }
        }
        return result;
    }
}
