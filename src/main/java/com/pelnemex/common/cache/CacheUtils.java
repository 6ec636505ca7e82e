package com.pelnemex.common.cache;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Lists of serializable items kept as one file in the app's files folder.
 */
public class CacheUtils {

    /**
     * Both methods lock the class, so within this process a load never reads a save that is still
     * being written. Any failure gives false.
     */
    public static synchronized <T extends Serializable> boolean saveList(Context context, List<T> list, String fileName) {
        ObjectOutputStream out = null;
        try {
            out = new ObjectOutputStream(new FileOutputStream(new File(context.getFilesDir(), fileName)));
            // Copying into an ArrayList means the written object is serializable even when the
            // given List type is not.
            out.writeObject(new ArrayList<>(list));
            return true;
        } catch (Exception e) {
            return false;
        } finally {
            try {
                if (out != null) {
                    out.close();
                }
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Null when the file is missing or unreadable.
     */
    @SuppressWarnings("unchecked")
    public static synchronized <T extends Serializable> List<T> loadList(Context context, String fileName) {
        // The cast is unchecked. A file saved with another item type loads without error and fails
        // later, where an item is used.
        File file = new File(context.getFilesDir(), fileName);
        if (!file.exists()) {
            return null;
        }
        ObjectInputStream in = null;
        try {
            in = new ObjectInputStream(new FileInputStream(file));
            return (List<T>) in.readObject();
        } catch (Exception e) {
            return null;
        } finally {
            try {
                if (in != null) {
                    in.close();
                }
            } catch (Exception ignored) {
            }
        }
    }
}
