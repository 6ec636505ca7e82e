/*
 * Queries the MediaStore audio table, on either internal or external storage, and turns each row
 * into an AudioItem. setInternalStorage chooses the table URI and a default filter that countAll
 * and queryPage apply. Queries go through BaseProvider, which calls back into fromCursor and
 * cursorToItem for every row. Paging is done by appending limit and offset to the sort order
 * string.
 */
package com.c.d.contacts;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import com.media.data.model.AudioItem;
import com.app.data.util.StringUtils;
import com.pelnemex.common.util.CacheKeys;

import java.io.File;
import java.util.List;

public class AudioProvider extends BaseProvider<AudioItem> {

    private static final Uri externalUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
    private static final Uri internalUri = MediaStore.Audio.Media.INTERNAL_CONTENT_URI;

    /**
     * Projection used by queryByUri; it must hold every column cursorToItem reads, because
     * getColumnIndexOrThrow throws IllegalArgumentException for a missing one.
     */
    private static final String[] audioColumns = new String[]{
        MediaStore.Audio.Media.DISPLAY_NAME,
        MediaStore.Audio.Media.TITLE,
        MediaStore.Audio.Media.ALBUM,
        MediaStore.Audio.Media.ARTIST,
        MediaStore.Audio.Media.DATE_MODIFIED,
        MediaStore.Audio.Media.DATE_ADDED,
        MediaStore.Audio.Media.DURATION,
        MediaStore.Audio.Media._ID,
        MediaStore.Audio.Media.SIZE,
        MediaStore.Audio.Media.DATA,
        MediaStore.Audio.Media.ARTIST_ID,
        MediaStore.Audio.Media.ALBUM_ID,
        MediaStore.Audio.Media.IS_MUSIC,
        MediaStore.Audio.Media.IS_RINGTONE,
        MediaStore.Audio.Media.IS_ALARM,
        MediaStore.Audio.Media.IS_NOTIFICATION,
    };

    private static final String[] albumColumns = new String[]{
        MediaStore.Audio.Media.ALBUM_ID,
        MediaStore.Audio.Media.ALBUM,
        MediaStore.Audio.Media.ARTIST_ID,
        MediaStore.Audio.Media.ARTIST,
        "COUNT(" + MediaStore.Audio.Media.ALBUM_ID + ") AS total "
    };

    /**
     * Default where clause for countAll and queryPage: only music rows on internal storage, no
     * filter on external storage.
     */
    private String selection = null;

    public AudioProvider(Context context, boolean isInternal) {
        super(context);
        setInternalStorage(isInternal);
    }

    public void setInternalStorage(boolean isInternal) {
        // Calling this after construction switches the table and the default filter together.
        if (isInternal) {
            setUri(internalUri);
            selection = MediaStore.Audio.Media.IS_MUSIC + "=1";
        } else {
            setUri(externalUri);
            selection = null;
        }
    }

    public int countAll() {
        return countWhere(selection, null);
    }

    /**
     * @param where 查询条件
     */
    private int countWhere(String where, String[] selectionArgs) {
        Cursor cursor;
        // COUNT(*) as the only projection returns one row whose first column is the count.
        cursor = queryCursor(uri, new String[]{"COUNT(*)"}, where, selectionArgs, null);
        if (cursor == null) {
            // A null cursor gives -1, while a table with no matching rows gives 0.
            return -1;
        }
        int count = 0;
        if (cursor.moveToFirst()) {
            count = cursor.getInt(0);
        }
        closeCursor(cursor);
        return count;
    }

    public AudioItem queryByUri(Uri uri) {
        // The given uri is used as passed, not the one chosen by setInternalStorage, and only its
        // first row is read.
        return querySingle(queryCursor(uri, audioColumns, null, null, null));
    }

    /**
     * @param start 查询开始位置（大于等于0表示分页查询，开始位置不能小于0）
     * @param offset 查询条数
     */
    public List<AudioItem> queryPage(int start, int offset) {
        String order;
        // The limit rides in the sort order, which the provider appends after ORDER BY: start 20
        // and offset 10 yield date_modified desc limit 10 offset 20, the 21st to 30th newest rows.
        // A negative start or a non-positive offset returns all rows.
        if (start >= 0 && offset > 0) {
            order = MediaStore.Audio.Media.DATE_MODIFIED + " desc limit " + offset + " offset " + start;
        } else {
            order = MediaStore.Audio.Media.DATE_MODIFIED + " desc";
        }

        // A null projection returns every column, which cursorToItem needs.
        return queryList(null, selection, null, order);
    }

    /**
     * 查询铃声音频
     */
    public List<AudioItem> queryRingtones(int start, int offset) {
        // Rows flagged as ringtone, alarm or notification; the storage filter in selection is not
        // applied here.
        String where;
        where = MediaStore.Audio.Media.IS_RINGTONE + "=1" + " OR "
            + MediaStore.Audio.Media.IS_ALARM + "=1" + " OR "
            + MediaStore.Audio.Media.IS_NOTIFICATION + "=1";

        String order;
        if (start >= 0 && offset > 0) {
            order = MediaStore.Audio.Media.DATE_MODIFIED + " desc limit " + offset + " offset " + start;
        } else {
            order = MediaStore.Audio.Media.DATE_MODIFIED + " desc";
        }
        return queryList(null, where, null, order);
    }

    public AudioItem queryByPath(String path) {
        // Matches the exact stored file path; if several rows share it, the most recently modified
        // one is returned.
        String where = MediaStore.Audio.Media.DATA + " =?";
        String[] selectionArgs = new String[]{path};
        String order = MediaStore.Audio.Media.DATE_MODIFIED + " desc";
        return querySingle(queryCursor(uri, null, where, selectionArgs, order));
    }

    public AudioItem cursorToItem(Cursor cursor) {
        AudioItem item = new AudioItem();
        item.id = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.MediaColumns._ID));
        item.name = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.DISPLAY_NAME));
        item.title = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.TITLE));
        item.path = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.DATA));
        item.size = cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.SIZE));//文件大小
        item.modifiedTime = cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.DATE_MODIFIED));//修改时间
        item.addedDate = cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.DATE_ADDED));//创建时间
        // A null path becomes "", which never exists, so exists and canDelete are false.
        item.path = item.path == null ? "" : item.path;
        File file = new File(item.path);
        if (file.exists()) {//检查文件是否存在
            item.exists = true;
            // canDelete reflects write permission on the file itself.
            item.canDelete = file.canWrite();
        } else {
            item.exists = false;
            item.canDelete = false;
        }
        // Falls back to a name derived from the path by CacheKeys.getFileName when the display
        // name is empty.
        if (StringUtils.isEmpty(item.name)) {
            item.name = CacheKeys.getFileName(item.path);
        }
        item.duration = cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Audio.AudioColumns.DURATION));
        item.albumId = cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Audio.AudioColumns.ALBUM_ID));
        item.album = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.AudioColumns.ALBUM));
        item.artistId = cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Audio.AudioColumns.ARTIST_ID));
        item.artist = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.AudioColumns.ARTIST));

        // type is a bit set: music 1, ringtone 2, alarm 4, notification 8. A file flagged as both
        // music and ringtone gets 1 + 2 = 3.
        int type = 0;
        short isMusic = cursor.getShort(cursor.getColumnIndexOrThrow(MediaStore.Audio.AudioColumns.IS_MUSIC));
        if (isMusic == 1) {
            ++type;
        }

        short isRingtone = cursor.getShort(cursor.getColumnIndexOrThrow(MediaStore.Audio.AudioColumns.IS_RINGTONE));
        if (isRingtone == 1) {
            type+=2;
        }

        short isAlarm = cursor.getShort(cursor.getColumnIndexOrThrow(MediaStore.Audio.AudioColumns.IS_ALARM));
        if (isAlarm == 1) {
            type+=4;
        }

        short isNotification = cursor.getShort(cursor.getColumnIndexOrThrow(MediaStore.Audio.AudioColumns.IS_NOTIFICATION));
        if (isNotification == 1) {
            type+=8;
        }

        item.type = type;

        return item;
    }

    @Override
    public ContentValues toContentValues(AudioItem audioItem) {
        return null;
    }

    @Override
    public AudioItem fromCursor(Cursor cursor) {
        return cursorToItem(cursor);
    }
}
