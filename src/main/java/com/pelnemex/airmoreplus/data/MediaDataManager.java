/*
 * Runs paged queries over media, file and Contact data, reusing one lazily made query helper of
 * each kind, and can drop rows whose files no longer exist. Pages hold 200 rows ordered by
 * date_modified descending, with the offset written into the order clause. queryPagedItems keeps
 * pageOffset across calls so rows dropped from one page shift later offsets, and a call with
 * offset 0 resets it. queryAlbumsExcluding adds a resolved display name and an initial-letter sort
 * key to each row and leaves out rows already seen.
 */
package com.pelnemex.airmoreplus.data;

import android.content.Context;
import android.util.Log;

import com.pelnemex.common.date.DateFormatter;
import com.pelnemex.common.storage.MediaScanner;
import com.pelnemex.airmoreplus.fileutil.AlbumNameResolver;
import com.pelnemex.airmoreplus.fileutil.InitialLetterChecker;
import com.pelnemex.airmoreplus.fileutil.PinyinUtil;
import com.media.data.model.AudioItem;
import com.app.core.model.Contact;
import com.media.data.model.FileItem;
import com.media.data.model.ImageInfo;
import com.c.d.contacts.AudioProvider;
import com.c.d.contacts.FileQuery;
import com.c.d.contacts.ImageDao;
import com.c.d.contacts.RawContactDataStore;
import com.c.d.contacts.SqlUtils;

import java.util.ArrayList;
import java.util.List;

public class MediaDataManager {
    private AudioProvider imageQuery;

    private ImageDao audioQuery;

    private FileQuery fileQuery;

    private RawContactDataStore albumQuery;

    /**
     * The %s is replaced as plain text, e.g. offset 400 gives date_modified desc limit 200 offset
     * 400.
     */
    private final String sortOrderTemplate = "date_modified desc limit 200 offset %s";
    /**
     * Extra offset for rows dropped from earlier pages in queryPagedItems; reset only when offset
     * is 0.
     */
    int pageOffset = 0;

    private MediaDataManager() {
    }

    private static class MediaDataManagerHolder {
        public final static MediaDataManager INSTANCE = new MediaDataManager();
    }

    public static MediaDataManager getInstance() {
        return MediaDataManagerHolder.INSTANCE;
    }

    /**
     * Each getter reuses one helper and only updates its internal flag, so all callers share it
     * with its last setting and the context from its first creation.
     */
    private ImageDao getAudioQuery(Context context, boolean isInternal) {
        if (audioQuery == null) {
            audioQuery = new ImageDao(context, isInternal);
        } else {
            audioQuery.setInternal(isInternal);
        }
        return audioQuery;
    }

    private AudioProvider getImageQuery(Context context, boolean isInternal) {
        if (this.imageQuery == null) {
            this.imageQuery = new AudioProvider(context, isInternal);
        } else {
            imageQuery.setInternalStorage(isInternal);
        }
        return this.imageQuery;
    }

    private FileQuery getFileQuery(Context context, boolean isInternal) {
        if (this.fileQuery == null) {
            this.fileQuery = new FileQuery(context, isInternal);
        } else {
            fileQuery.setInternal(isInternal);
        }
        return this.fileQuery;
    }

    private RawContactDataStore getAlbumQuery(Context context) {
        if (this.albumQuery == null) {
            this.albumQuery = new RawContactDataStore(context);
        }
        return this.albumQuery;
    }

    // 按修改时间倒序分页查询，每页200条
    public List<ImageInfo> queryRecentItems(Context context, int offset, boolean removeNotExist, boolean userLocalImageUri) {
        String sortOrder = sortOrderTemplate.replace("%s", offset + "");
        ImageDao queryHelper = getAudioQuery(context, false);
        List<ImageInfo> list = queryHelper.queryList(null, null, null, sortOrder);
        // Null or empty results are returned as they are, so callers must handle null.
        if (list == null || list.size() == 0) {
            return list;
        }
        if (userLocalImageUri) {
            for (ImageInfo ii : list) {
                // modifiedTime is in seconds, so it is multiplied by 1000 for milliseconds, then
                // kept as a yyyyMMdd number.
                ii.groupKey = Long.valueOf(DateFormatter.format(ii.modifiedTime * 1000L, "yyyyMMdd"));
            }
        }
        if (removeNotExist) {
            List<ImageInfo> removeIds = new ArrayList<>();
            List<String> removePaths = new ArrayList<>();
            for (ImageInfo ii : list) {
                // Missing files are removed from the page and their paths passed to MediaScanner,
                // so the page may hold fewer than 200 rows.
                if (!ii.exists) {
                    removeIds.add(ii);
                    removePaths.add(ii.path);
                }
            }
            if (removeIds.size() > 0) {
                list.removeAll(removeIds);
                MediaScanner.scanFiles(context, removePaths.toArray(new String[removePaths.size()]), true);
            }
        }
        return list;
    }

    public List<AudioItem> queryPagedItems(Context context, int offset, boolean clearRemove) {
        // Offset 0 starts a fresh listing and clears the accumulated skip.
        if (offset == 0) {
            pageOffset = 0;
        }
        // e.g. offset 200 after 3 missing rows were dropped from earlier pages gives offset 203.
        String sortOrder = sortOrderTemplate.replace("%s", offset + pageOffset + "");
        List<AudioItem> result = getImageQuery(context, false).queryList(null, null, null, sortOrder);
        if (result == null || result.size() == 0) {
            return result;
        }
        if (clearRemove) {
            List<AudioItem> removeIds = new ArrayList<>();
            List<String> removePaths = new ArrayList<>();
            for (AudioItem ii : result) {
                if (!ii.exists) {
                    removeIds.add(ii);
                    removePaths.add(ii.path);
                }
            }
            if (removeIds.size() > 0) {
                result.removeAll(removeIds);
                // 跳过已删除的条目，保证下一页偏移正确
                pageOffset += removeIds.size();
            }
        }
        return result;
    }

    public List<AudioItem> queryLovedSongs(Context context, List<String> list, boolean clearRemove) {
        Log.d("test1", "loveMusicIds:" + list);
        // A null list passes null to SqlUtils.joinQuoted; the selection is _id followed directly
        // by whatever it returns.
        String[] args = list == null ? null : list.toArray(new String[list.size()]);
        String joinQuoted = SqlUtils.joinQuoted(args);
        AudioProvider queryHelper = getImageQuery(context, false);
        List<AudioItem> result = queryHelper.queryList(null, "_id" + joinQuoted, null, null);
        if (result == null || result.size() == 0) {
            return result;
        }
        if (clearRemove) {
            List<AudioItem> removeIds = new ArrayList<>();
            List<String> removePaths = new ArrayList<>();
            for (AudioItem ii : result) {
                if (!ii.exists) {
                    removeIds.add(ii);
                    removePaths.add(ii.path);
                }
            }
            // Missing songs are only dropped from the returned list; this method makes no
            // MediaScanner call.
            if (removeIds.size() > 0) {
                result.removeAll(removeIds);
            }
        }
        return result;
    }

    public List<FileItem> queryFiles(Context context, boolean removeNotExist) {
        FileQuery queryHelper = getFileQuery(context, false);
        // Not paged: queryAll fetches every row at once.
        List<FileItem> result = queryHelper.queryAll();
        if (result == null || result.size() == 0) {
            return result;
        }
        if (removeNotExist) {
            List<FileItem> removeIds = new ArrayList<>();
            List<String> removePaths = new ArrayList<>();
            for (FileItem ii : result) {
                if (!ii.exists) {
                    removeIds.add(ii);
                    removePaths.add(ii.path);
                }
            }
            if (removeIds.size() > 0) {
                result.removeAll(removeIds);
                MediaScanner.scanFiles(context, removePaths.toArray(new String[removePaths.size()]), true);
            }
        }
        return result;
    }

    /**
     * Same as queryAlbumsExcluding with no exclusion list.
     */
    public List<Contact> queryAlbums(Context context, int offset, int pageSize) {
        return queryAlbumsExcluding(context, offset, pageSize, null);
    }

    /**
     * A null page from queryRange gives an empty list, not null; each item's displayName is
     * overwritten before the sort key is derived.
     */
    public List<Contact> queryAlbumsExcluding(Context context, int offset, int pageSize, List<Contact> existsList) {
        RawContactDataStore albumQuery = getAlbumQuery(context);
        List<Contact> tmpList = albumQuery.queryRange(offset, pageSize, null);
        List<Contact> result = new ArrayList<>();
        if (tmpList != null) {
            for (Contact item : tmpList) {
                item.displayName = AlbumNameResolver.resolveName(context, item.contactId);
                // The side bar and headers group by the first letter of the name's pinyin, else "#".
                String pinyin = item.displayName == null ? "" : PinyinUtil.getInstance().toPinyin(item.displayName);
                // e.g. pinyin zhang, if startsWithLetter accepts it, gives Z; a null name, empty
                // pinyin or rejected start gives #.
                item.sortKey = pinyin.length() > 0 && InitialLetterChecker.startsWithLetter(pinyin)
                        ? pinyin.substring(0, 1).toUpperCase() : "#";
                // contains uses equals, so duplicates within the page and rows already in
                // existsList are skipped.
                if (!result.contains(item)) {
                    if (existsList == null || !existsList.contains(item)) {
                        result.add(item);
                    }
                }
            }
        }
        return result;
    }
}
