/*
 * Keeps the ids of loved songs in memory and writes the whole list to a cache file through
 * CacheUtil after each change. The singleton loads the list once, on first getInstance, using the
 * application context; the mutators are synchronized, while getLoveSongIds hands out the live
 * list.
 */
package com.pelnemex.airmoreplus.data;

import android.content.Context;
import android.text.TextUtils;

import com.pelnemex.airmoreplus.GlobalApplication;
import com.pelnemex.cache.CacheUtil;

import java.util.ArrayList;
import java.util.List;

public class LoveSongManager {

    private Context context;

    private final String cacheFileName = "LoveSongIdList.cache";

    /**
     * Never null after loadIds; addLoveSong puts new ids first, so the list runs newest first.
     */
    private List<String> loveSongIds;

    private static class LoveSongManagerHolder {
        public final static LoveSongManager INSTANCE = new LoveSongManager();
    }

    private LoveSongManager() {
        loadIds();
    }

    public static LoveSongManager getInstance() {
        return LoveSongManagerHolder.INSTANCE;
    }

    private void loadIds() {
        context = GlobalApplication.getAppContext();
        loveSongIds = CacheUtil.readStringList(context, this.cacheFileName);
        if (loveSongIds == null) {
            loveSongIds = new ArrayList<>();
        }
    }

    /**
     * Returns the live list; changes made through it are not saved until a mutator writes the
     * file.
     */
    public List<String> getLoveSongIds() {
        return loveSongIds;
    }

    /**
     * The identity check stops clear from wiping the source when the caller passes this same list
     * back; that case just saves it.
     */
    public synchronized void setLoveSongIds(List<String> loveSongIds) {
        if (loveSongIds != this.loveSongIds) {
            this.loveSongIds.clear();
            this.loveSongIds.addAll(loveSongIds);
        }
        CacheUtil.saveStringList(this.context, loveSongIds, this.cacheFileName);
    }

    /**
     * Null or empty ids are ignored; duplicates are not checked, so adding an id twice stores it
     * twice.
     */
    public synchronized void addLoveSong(String id) {
        if (!TextUtils.isEmpty(id)) {
            this.loveSongIds.add(0, id);
            CacheUtil.saveStringList(this.context, this.loveSongIds, this.cacheFileName);
        }
    }

    /**
     * Removes only the first occurrence of id and saves even when nothing matched; returns whether
     * an entry was removed.
     */
    public synchronized boolean removeLoveSong(String id) {
        boolean ret = false;
        if (!TextUtils.isEmpty(id)) {
            ret = this.loveSongIds.remove(id);
            CacheUtil.saveStringList(this.context, this.loveSongIds, this.cacheFileName);
        }
        return ret;
    }
}
