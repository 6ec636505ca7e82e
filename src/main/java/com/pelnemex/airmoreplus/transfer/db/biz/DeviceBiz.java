/*
 * Keeps DeviceInfo rows in LitePal and mirrors them in an in-memory list held by one shared
 * instance. refreshCache reloads the whole list from the database. saveDevice and deleteDevice
 * write to the database first and change the list only when that write succeeds, while
 * updateDevice writes and then reloads everything. Readers get a copy of the list through
 * getDevicesCache, or check it by unique id through containsDevice.
 */
package com.pelnemex.airmoreplus.transfer.db.biz;

import android.text.TextUtils;
import android.util.Log;

import com.pelnemex.common.log.Logger;
import com.pelnemex.airmoreplus.transfer.db.bean.DeviceInfo;

import java.util.ArrayList;
import java.util.List;

import org.litepal.crud.DataSupport;

public class DeviceBiz {
    /**
     * Empty until refreshCache or saveDevice fills it.
     */
    private List<DeviceInfo> devices = new ArrayList<>();

    private static class DeviceBizHolder {
        public static final DeviceBiz instance = new DeviceBiz();
    }

    public static DeviceBiz getInstance() {
        return DeviceBizHolder.instance;
    }

    /**
     * Returns a new list, so callers can change it without altering the cache; the DeviceInfo
     * objects inside are the cached ones.
     */
    public List<DeviceInfo> getDevicesCache() {
        List<DeviceInfo> infos = new ArrayList<>(devices);
        return infos;
    }

    public synchronized void refreshCache() {
        try {
            long begin = System.currentTimeMillis();
            List<DeviceInfo> temp = queryAllDevices();
            // Clearing before adding means an empty table leaves an empty cache. If
            // queryAllDevices throws, this line is never reached and the old entries stay.
            devices.clear();
            if (null != temp && temp.size() > 0) {
                devices.addAll(temp);
            }
            Logger.debug("DeviceBiz", "queryDeviceInfoToCache size: " + devices.size() + ", cost time: " + (System.currentTimeMillis() - begin));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public List<DeviceInfo> queryAllDevices() {
        return DataSupport.findAll(DeviceInfo.class);
    }

    /**
     * 校验是否已经存在
     */
    public DeviceInfo findByUniqueId(String uid) {
        // Only the first match is used; null is returned when no row has this uniqueId.
        List<DeviceInfo> list = DataSupport.where("uniqueId =  ?", uid).find(DeviceInfo.class);
        DeviceInfo deviceInfo = null;
        if (list != null && list.size() > 0) {
            deviceInfo = list.get(0);
        }
        return deviceInfo;
    }

    public boolean containsDevice(DeviceInfo device) {
        // A null device, an empty unique id or an empty cache all give false without searching.
        if (device == null || TextUtils.isEmpty(device.getUniqueId()) || devices == null || devices.size() == 0) {
            return false;
        }

        for (DeviceInfo cacheDevice : devices) {
            if (device.getUniqueId().equals(cacheDevice.getUniqueId())) {
                return true;
            }
        }

        return false;
    }

    public synchronized void saveDevice(DeviceInfo deviceInfo) {
        if (deviceInfo != null) {
            // The object joins the cache only after save() reports success.
            if (deviceInfo.save()) {
                devices.add(deviceInfo);
            }
        }
    }

    public synchronized void deleteDevice(DeviceInfo deviceInfo) {
        // delete() returns the number of rows removed; the list entry goes only when that is above
        // 0, matched by equals on the passed object.
        if (deviceInfo != null && deviceInfo.delete() > 0) {
            devices.remove(deviceInfo);
        }
    }

    public void updateDevice(DeviceInfo newInfo) {
        if (null != newInfo) {
            Log.d("DeviceBiz", "update DeviceInfo :" + newInfo.toString());
            // The stored row is found by uniqueId to get its database id, and newInfo's fields are
            // written onto that row. With no match, nothing is written and the cache is not
            // reloaded.
            DeviceInfo oldInfo = findByUniqueId(newInfo.getUniqueId());
            if (null != oldInfo) {
                newInfo.update(oldInfo.getId());
                refreshCache();
            }
        }
    }
}
