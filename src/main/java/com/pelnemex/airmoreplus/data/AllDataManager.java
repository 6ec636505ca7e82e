/*
 * Holds one process-wide list of items plus public state flags, created lazily by a holder class
 * on the first getInstance call.
 */
package com.pelnemex.airmoreplus.data;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class AllDataManager {
    private final String tag = "AllDataManager";

    /**
     * getItems returns this same list, so callers see and can change it directly.
     */
    private List<Object> items = new ArrayList<>();

    public boolean dirty = false;

    public boolean paused = false;

    public boolean ready = false;

    public boolean busy = false;

    private static class AllDataManagerHolder {
        public final static AllDataManager INSTANCE = new AllDataManager();
    }

    private AllDataManager() {
    }

    public static AllDataManager getInstance() {
        return AllDataManagerHolder.INSTANCE;
    }

    public List<Object> pendingList = new ArrayList<>();

    public List<Object> getItems() {
        return items;
    }

    /**
     * Clears before copying, so passing getItems() itself leaves the list empty.
     */
    public void setItems(List list) {
        items.clear();
        Log.d(tag, "list size:" + list.size());

        items.addAll(list);

    }

}
