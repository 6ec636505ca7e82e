package com.c.d.contacts;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import com.app.data.util.StringUtils;
import com.media.data.model.FolderInfo;
import com.media.data.model.ImageInfo;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Images and their folders (buckets) from MediaStore.
 */
public class ImageDao extends BaseProvider<ImageInfo> {

    private static final Uri externalUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
    private static final Uri internalUri = MediaStore.Images.Media.INTERNAL_CONTENT_URI;

    /**
     * Exactly the columns that readBuckets reads; dropping one makes getColumnIndexOrThrow throw.
     */
    private static final String[] bucketColumns = new String[]{
        MediaStore.Images.Media.BUCKET_ID,
        MediaStore.Images.Media.BUCKET_DISPLAY_NAME,
        MediaStore.Images.Media.DATA,
        MediaStore.Images.Media.SIZE,
        MediaStore.Images.Media.DATE_MODIFIED,
    };

    private static final String newestFirst = MediaStore.Images.Media.DATE_MODIFIED + " desc";

    public ImageDao(Context context, boolean isInternal) {
        super(context);
        setInternal(isInternal);
    }

    public void setInternal(boolean isInternal) {
        setUri(isInternal ? internalUri : externalUri);
    }

    public ImageInfo findImageByUri(Uri uri) {
        return querySingle(queryCursor(uri, null, null, null, null));
    }

    /**
     * The newest image of the bucket, or null.
     */
    public ImageInfo findFirstByBucket(String bucketId) {
        return querySingle(queryCursor(uri, null, MediaStore.Images.Media.BUCKET_ID + " = ?",
                new String[]{bucketId}, newestFirst));
    }

    /**
     * All images of the bucket, newest first.
     */
    public List<ImageInfo> queryImages(String bucketId) {
        return queryList(null, MediaStore.Images.Media.BUCKET_ID + " = ?", new String[]{bucketId}, newestFirst);
    }

    /**
     * @param position rows to skip
     * @param limit    rows to read
     */
    public List<ImageInfo> listByBucketPaged(String bucketId, int position, int limit) {
        // position 40 with limit 20 gives images 41 to 60 of the bucket, newest first.
        return queryList(null, MediaStore.Images.Media.BUCKET_ID + " = ?", new String[]{bucketId},
                newestFirst + " limit " + limit + " offset " + position);
    }

    /**
     * One folder per bucket, ordered by its newest image; null when the query gives no cursor.
     */
    public List<FolderInfo> listBuckets() {
        return readBuckets(queryCursor(uri, bucketColumns, null, null, newestFirst));
    }

    public FolderInfo findBucket(String bucketId) {
        List<FolderInfo> buckets = readBuckets(queryCursor(uri, bucketColumns,
                MediaStore.Images.Media.BUCKET_ID + " = ?", new String[]{bucketId}, newestFirst));
        // Null when the query gives no cursor, and also when the bucket has no rows.
        return buckets == null || buckets.isEmpty() ? null : buckets.get(0);
    }

    /**
     * Folds image rows (newest first) into folders: the first row of a bucket gives its cover,
     * path and time, the others add to its count and size. Closes the cursor. The video table has
     * the same column names, so FileQuery reads its folders here too.
     */
    static List<FolderInfo> readBuckets(Cursor cursor) {
        // Null, not an empty list, so callers can tell a failed query from an empty table.
        if (cursor == null) {
            return null;
        }
        // Insertion order is first-seen order, so with newest-first rows the folders come ordered
        // by their newest item.
        Map<String, FolderInfo> buckets = new LinkedHashMap<>();
        try {
            while (cursor.moveToNext()) {
                String id = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.BUCKET_ID));
                String path = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA));
                // Rows with a null BUCKET_ID all fold into one folder under the null key.
                FolderInfo folder = buckets.get(id);
                if (folder == null) {
                    folder = new FolderInfo();
                    folder.id = id;
                    folder.name = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.BUCKET_DISPLAY_NAME));
                    folder.coverPath = path;
                    folder.lastModified = cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATE_MODIFIED));
                    // With a null path or no parent, the folder's path, exists and canDelete keep
                    // their defaults.
                    File dir = path == null ? null : new File(path).getParentFile();
                    if (dir != null) {
                        folder.path = dir.getAbsolutePath();
                        folder.exists = dir.exists();
                        folder.canDelete = folder.exists && dir.canWrite();
                    }
                    buckets.put(id, folder);
                }
                // For example, two rows of sizes 100 and 200 in one bucket give count 2, totalSize
                // 300, and the first (newest) row as cover.
                folder.count++;
                folder.totalSize += cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.SIZE));
            }
        } finally {
            // Closed even when a column is missing and getColumnIndexOrThrow throws.
            cursor.close();
        }
        return new ArrayList<>(buckets.values());
    }

    /**
     * Reads the row at the cursor's position; every column read must be in the cursor.
     */
    public ImageInfo readImage(Cursor cursor) {
        ImageInfo image = new ImageInfo();
        image.id = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.Media._ID));
        image.name = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DISPLAY_NAME));
        image.title = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.TITLE));
        image.path = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA));
        image.mimeType = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.MIME_TYPE));
        image.size = cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.SIZE));
        image.addedDate = cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATE_ADDED));
        image.modifiedTime = cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATE_MODIFIED));
        image.width = cursor.getInt(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.WIDTH));
        image.height = cursor.getInt(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.HEIGHT));
        // MediaStore's orientation in degrees (0, 90, 180 or 270).
        image.orientation = cursor.getInt(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.ORIENTATION));
        // A null path becomes "" so that new File does not throw; such an image has exists and
        // canDelete false.
        image.path = image.path == null ? "" : image.path;
        File file = new File(image.path);
        image.exists = file.exists();
        image.canDelete = image.exists && file.canWrite();
        if (StringUtils.isEmpty(image.name)) {
            image.name = file.getName();
        }
        return image;
    }

    @Override
    public ContentValues toContentValues(ImageInfo imageInfo) {
        // Images are only read here.
        return null;
    }

    @Override
    public ImageInfo fromCursor(Cursor cursor) {
        return readImage(cursor);
    }
}
