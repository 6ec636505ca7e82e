/*
 * Finds SMB hosts on the local Wi-Fi subnet by running a NetBIOS name lookup for each candidate
 * address on a task pool. startScan lists manual addresses first, then hosts 1 to 254 of the local
 * /24 prefix, and queues one probe per address. Each probe adds a found host to foundDevices and
 * notifies the listener. Each scan has one ScanCounter, also stored in currentScan; it counts
 * finished probes so the last one reports completion, and it lets probes from a replaced scan see
 * they are stale.
 */
package com.pelnemex.smb.manager;

import jcifs.netbios.NbtAddress;

import android.content.Context;
import android.text.TextUtils;

import com.pelnemex.common.log.Logger;
import com.pelnemex.common.network.NetUtils;
import com.pelnemex.common.thread.TaskExecutor;
import com.pelnemex.common.thread.TaskExecutor.TaskPool;
import com.pelnemex.samba.SmbDevice;
import com.pelnemex.samba.SmbDevice.SmbType;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class ScanManager {
    /**
     * Shared by all probes of one scan and locked while count changes; total is the number of
     * probes queued.
     */
    public static class ScanCounter {
        int count = 0;
        int total = 0;
    }

    private Context context;

    private String tag = "ScanLanDevice";

    /**
     * Host numbers put into the last octet of the local address, skipping 0 and 255.
     */
    private final int firstHost = 1;
    private final int lastHost = 254;

    private TaskPool scanPool;

    private List<SmbDevice> foundDevices = new CopyOnWriteArrayList<>();

    /**
     * Identity token of the scan in progress; each probe compares its own counter with it by
     * reference.
     */
    private volatile ScanCounter currentScan;

    private boolean scanning = false;

    private static class ScanManagerHolder {
        public static final ScanManager instance = new ScanManager();
    }

    private ScanManager() {

    }

    public static ScanManager getInstance() {
        return ScanManagerHolder.instance;
    }

    public void init(Context context) {
        this.context = context;
    }

    /**
     * Returns the live list, not a copy; it is cleared when a new scan starts.
     */
    public List<SmbDevice> getFoundDevices() {
        return foundDevices;
    }

    public void clearFoundDevices() {
        foundDevices.clear();
    }

    /**
     * A null type returns a copy of every found device; otherwise a new list with only devices of
     * that type.
     */
    public List<SmbDevice> getDevicesByType(SmbType smbType) {
        if (smbType == null) {
            return new ArrayList<>(foundDevices);
        }

        List<SmbDevice> foundDevices = new ArrayList<>(this.foundDevices);
        List<SmbDevice> resultDevices = new ArrayList<>();
        for (SmbDevice smbDevice : foundDevices) {
            if (smbType.equals(smbDevice.getSmbType())) {
                resultDevices.add(smbDevice);
            }
        }

        return resultDevices;
    }

    public boolean isScanning() {
        return scanning;
    }

    public void stopScan() {
        if (scanPool != null) {
            scanPool.shutdown();
            scanPool = null;
        }

        scanning = false;
    }

    public boolean startScan(Context context, List<String> manualIPs, ScanListener scanListener) {
        String localIP = NetUtils.getLocalIpAddress(this.context);
        // Returns false when Wi-Fi is not connected, the local address is invalid, or a scan is
        // already running.
        if (NetUtils.isWifiConnected(this.context) && NetUtils.isValidIp(localIP) && !scanning) {
            scanning = true;
            if (scanPool != null) {
                scanPool.shutdown();
            }
            TaskPool pool = TaskExecutor.createPool(60, 60, 5L);
            scanPool = pool;

            ScanCounter scanCounter = new ScanCounter();
            currentScan = scanCounter;

            clearFoundDevices();

            List<String> ips = new ArrayList<>();
            if (manualIPs != null) {
                ips.addAll(manualIPs);
            }

            List<String> probeIps = new ArrayList<>();
            // 手动设定IP和网段IP优先
            if (ips.size() > 0) {
                for (String ip : ips) {
                    // The local address is never probed, whether listed by hand or generated.
                    if (ip.equals(localIP)) {
                        continue;
                    }

                    probeIps.add(ip);
                }
            }

            for (int i = firstHost; i <= lastHost; i++) {
                String ip = buildHostAddress(localIP, i);
                if (ip.equals(localIP)) {
                    continue;
                }

                if (!ips.contains(ip)) {
                    probeIps.add(ip);
                }
            }

            // The finish count is known before any probe runs.
            scanCounter.total = probeIps.size();
            for (String ip : probeIps) {
                pool.execute(createProbeTask(ip, scanCounter, scanListener));
            }

            return true;
        }

        return false;
    }

    private String buildHostAddress(String ip, int host) {
        return ip.substring(0, ip.lastIndexOf(".") + 1) + host;
    }

    private Runnable createProbeTask(final String ip, final ScanCounter scanCounter, final ScanListener scanListener) {
        return new Runnable() {
            @Override
            public void run() {
                try {
                    NbtAddress nbtAddress = NbtAddress.getByName(ip);
                    // Only hosts for which the name is active and not a group name are kept as
                    // devices.
                    if (nbtAddress.isActive() && !nbtAddress.isGroupAddress()) {
                        String originName = nbtAddress.getHostName();
                        String deviceName = new String(originName.getBytes(), "UTF-8");
                        // A probe whose counter is no longer currentScan drops its result, so
                        // devices from a replaced scan never reach the list.
                        if (scanListener != null && !TextUtils.isEmpty(deviceName) && scanCounter == currentScan) {
                            String mac = toHex(nbtAddress.getMacAddress());
                            String uniqueId = buildUniqueId(mac, deviceName);

                            SmbDevice newDevice = new SmbDevice(deviceName, ip);
                            newDevice.setUniqueId(uniqueId);
                            newDevice.setMacAddress(mac);

                            Logger.debug(tag, "startScan device: " + newDevice.toString());
                            // Worker threads add to this copy-on-write list concurrently.
                            foundDevices.add(newDevice);
                            scanListener.onDeviceFound(newDevice);
                        }
                    }
                } catch (Exception e) {
                }

                // Every probe reaches this point, whether its lookup found a device, found nothing
                // or threw. Without that, count could fall short of total and the scan would never
                // finish.
                boolean finished;
                synchronized (scanCounter) {
                    scanCounter.count++;
                    finished = scanCounter.count == scanCounter.total;
                }

                // Only the last probe to end reports the scan finished, once.
                if (finished && scanCounter == currentScan) {
                    Logger.debug(tag, "Scan device end, count: " + foundDevices.size());

                    scanning = false;

                    if (scanListener != null) {
                        // Runs on a pool thread and passes the live foundDevices list.
                        scanListener.onScanFinished(foundDevices);
                    }
                }
            }
        };
    }

    /**
     * Writes each byte as two lowercase hex digits, so bytes 0x0A and 0xFF become "0aff"; null or
     * empty input gives "".
     */
    public static String toHex(byte[] bytes) {
        if (bytes == null || bytes.length <= 0) {
            return "";
        }

        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < bytes.length; i++) {
            String hex = Integer.toHexString(bytes[i] & 0xFF);
            if (hex.length() < 2) {
                builder.append(0);
            }
            builder.append(hex);
        }
        return builder.toString();
    }

    /**
     * Joins the MAC hex and the decimal hashCode of the name with an underscore; an empty name
     * leaves only the MAC and underscore, as in "0aff_".
     */
    public static String buildUniqueId(String mac, String deviceName) {
        StringBuilder builder = new StringBuilder();
        builder.append(mac);
        builder.append("_");
        if (!TextUtils.isEmpty(deviceName)) {
            builder.append(deviceName.hashCode());
        }

        return builder.toString();
    }

    /**
     * Both callbacks run on probe threads, not the thread that called startScan.
     */
    public interface ScanListener {
        void onDeviceFound(SmbDevice device);

        void onScanFinished(List<SmbDevice> devices);
    }
}
