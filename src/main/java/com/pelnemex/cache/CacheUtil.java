package com.pelnemex.cache;

import android.content.Context;
import android.util.Log;

import com.pelnemex.samba.SmbDevice;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Small objects kept as serialized files in the app's files folder.
 */
public class CacheUtil {
    private static final String TAG = "CacheUtil";

    /**
     * A null device deletes the file.
     */
    public static void saveSmbDevInfo(Context context, SmbDevice device, String fileName) {
        saveObject(context, device, fileName);
    }

    public static SmbDevice readSmbDevInfo(Context context, String fileName) {
        Object object = readObject(context, fileName);
        return object instanceof SmbDevice ? (SmbDevice) object : null;
    }

    public static void saveStringList(Context context, List<String> list, String fileName) {
        // Copied into an ArrayList, which is Serializable whatever list type the caller passes.
        saveObject(context, list == null ? null : new ArrayList<>(list), fileName);
    }

    @SuppressWarnings("unchecked")
    public static List<String> readStringList(Context context, String fileName) {
        Object object = readObject(context, fileName);
        // Only the list type is checked, not its elements.
        return object instanceof List ? (List<String>) object : null;
    }

    /**
     * Static synchronized: one lock for every file, so a read in this process never sees a write
     * half done.
     */
    private static synchronized void saveObject(Context context, Object object, String fileName) {
        if (context == null) {
            return;
        }
        File file = new File(context.getFilesDir(), fileName);
        // Null deletes the file, so a later read returns null as for a missing file.
        if (object == null) {
            file.delete();
            return;
        }
        try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(file))) {
            out.writeObject(object);
        } catch (Exception e) {
            Log.e(TAG, "save " + fileName + ": " + e.getMessage());
        }
    }

    private static synchronized Object readObject(Context context, String fileName) {
        if (context == null) {
            return null;
        }
        File file = new File(context.getFilesDir(), fileName);
        if (!file.exists()) {
            return null;
        }
        try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(file))) {
            return in.readObject();
        } catch (Exception e) {
            Log.e(TAG, "read " + fileName + ": " + e.getMessage());
            return null;
        }
    }
}
