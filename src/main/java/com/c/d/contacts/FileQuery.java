package com.c.d.contacts;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import com.app.data.util.StringUtils;
import com.media.data.model.FileItem;
import com.media.data.model.FolderInfo;

import java.io.File;
import java.util.List;

/**
 * Videos and their folders (buckets) from MediaStore.
 */
public class FileQuery extends BaseProvider<FileItem> {

    private static final Uri externalUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
    private static final Uri internalUri = MediaStore.Video.Media.INTERNAL_CONTENT_URI;

    /**
     * Exactly the columns that ImageDao.readBuckets reads; dropping one makes its
     * getColumnIndexOrThrow throw.
     */
    private static final String[] bucketColumns = new String[]{
        MediaStore.Video.Media.BUCKET_ID,
        MediaStore.Video.Media.BUCKET_DISPLAY_NAME,
        MediaStore.Video.Media.DATA,
        MediaStore.Video.Media.SIZE,
        MediaStore.Video.Media.DATE_MODIFIED,
    };

    private static final String newestFirst = MediaStore.Video.Media.DATE_MODIFIED + " desc";

    public FileQuery(Context context, boolean isInternal) {
        super(context);
        // The constructor and setInternal share this method, so the uri always matches the chosen
        // volume.
        setInternal(isInternal);
    }

    public void setInternal(boolean isInternal) {
        setUri(isInternal ? internalUri : externalUri);
    }

    /**
     * Every video, newest first.
     */
    public List<FileItem> queryAll() {
        return queryAll(newestFirst);
    }

    public FileItem queryByUri(Uri uri) {
        return querySingle(queryCursor(uri, null, null, null, null));
    }

    public FileItem findById(String id) {
        // The id is bound as an argument, not concatenated into the selection.
        return querySingle(queryCursor(uri, null, MediaStore.Video.Media._ID + " = ?", new String[]{id}, null));
    }

    /**
     * The newest video of the bucket, or null.
     */
    public FileItem findFirstItem(String bucketId) {
        return querySingle(queryCursor(uri, null, MediaStore.Video.Media.BUCKET_ID + " = ?",
                new String[]{bucketId}, newestFirst));
    }

    /**
     * @param position rows to skip
     * @param limit    rows to read
     */
    public List<FileItem> listItems(String bucketId, int position, int limit) {
        // limit and offset ride on the sort order; position 40 with limit 20 gives rows 41 to 60
        // of the bucket.
        return queryList(null, MediaStore.Video.Media.BUCKET_ID + " = ?", new String[]{bucketId},
                newestFirst + " limit " + limit + " offset " + position);
    }

    /**
     * One folder per bucket, ordered by its newest video; null when the query gives no cursor.
     */
    public List<FolderInfo> listFolders() {
        // Reuses the image fold because the video table has the same column names; readBuckets
        // closes the cursor.
        return ImageDao.readBuckets(queryCursor(uri, bucketColumns, null, null, newestFirst));
    }

    /**
     * Reads the row at the cursor's position; every column read must be in the cursor.
     */
    public FileItem readItem(Cursor cursor) {
        FileItem item = new FileItem();
        item.id = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Video.Media._ID));
        item.name = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Video.Media.DISPLAY_NAME));
        item.title = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Video.Media.TITLE));
        item.path = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Video.Media.DATA));
        item.mimeType = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Video.Media.MIME_TYPE));
        item.size = cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Video.Media.SIZE));
        item.addedDate = cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Video.Media.DATE_ADDED));
        item.modifiedTime = cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Video.Media.DATE_MODIFIED));
        // Duration, width and height must be in the cursor, so callers that project columns have
        // to include them.
        item.duration = cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Video.Media.DURATION));
        item.width = cursor.getInt(cursor.getColumnIndexOrThrow(MediaStore.Video.Media.WIDTH));
        item.height = cursor.getInt(cursor.getColumnIndexOrThrow(MediaStore.Video.Media.HEIGHT));
        // A null path becomes "" so that new File does not throw; such an item has exists and
        // canDelete false.
        item.path = item.path == null ? "" : item.path;
        File file = new File(item.path);
        item.exists = file.exists();
        item.canDelete = item.exists && file.canWrite();
        // Falls back to the last path segment, which is "" when the path is "".
        if (StringUtils.isEmpty(item.name)) {
            item.name = file.getName();
        }
        return item;
    }

    @Override
    public ContentValues toContentValues(FileItem fileItem) {
        // Videos are only read here.
        return null;
    }

    @Override
    public FileItem fromCursor(Cursor cursor) {
        return readItem(cursor);
    }
}
