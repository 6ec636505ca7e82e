package com.pelnemex.airmore.iJetty.handlers;

import android.app.WallpaperManager;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import com.c.d.contacts.FakeProvider;

import java.io.File;
import java.io.InputStream;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * The phone's media store and media scanner, the host's part that Robolectric lacks: one files
 * table seen through content://media/&lt;volume&gt;/{file,images,audio,video}[/media][/id]; rows
 * are put in by the scanner, or by a test with insertRow("files", ...).
 */
public class MediaHost extends FakeProvider {

    /**
     * The index of a name is its media_type: file 0, images 1, audio 2, video 3.
     */
    private static final List<String> TYPES = Arrays.asList("file", "images", "audio", "video");

    /** Mounts the shared storage and puts the media store in, empty. */
    public static MediaHost install() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        return Robolectric.setupContentProvider(MediaHost.class, "media");
    }

    @Override
    public boolean onCreate() {
        super.onCreate();
        // One table holds every media type. volume defaults to "external", and the ringtone, alarm
        // and notification flags default to 0.
        db.execSQL("CREATE TABLE files (_id INTEGER PRIMARY KEY AUTOINCREMENT, volume TEXT DEFAULT 'external', media_type INTEGER DEFAULT 0,"
                + " _data TEXT, _display_name TEXT, title TEXT, mime_type TEXT, _size INTEGER, date_added INTEGER,"
                + " date_modified INTEGER, width INTEGER, height INTEGER, orientation INTEGER, duration INTEGER,"
                + " bucket_id TEXT, bucket_display_name TEXT, album TEXT, artist TEXT, album_id INTEGER,"
                + " artist_id INTEGER, is_music INTEGER, is_ringtone INTEGER DEFAULT 0, is_alarm INTEGER DEFAULT 0,"
                + " is_notification INTEGER DEFAULT 0)");
        return true;
    }

    /** The volume, the media type and a trailing id of the uri, then the caller's selection. */
    private static String where(Uri uri, String selection, String[] selectionArgs, List<String> args) {
        List<String> segments = uri.getPathSegments();
        StringBuilder where = new StringBuilder("volume = ?");
        // Segment 0 is the volume, for example "external".
        args.add(segments.get(0));
        int type = TYPES.indexOf(segments.get(1));
        // "file" (index 0) and unknown names (-1) add no type filter, so they see rows of every
        // type.
        if (type > 0) {
            where.append(" AND media_type = ?");
            args.add(String.valueOf(type));
        }
        String last = segments.get(segments.size() - 1);
        if (last.matches("\\d+")) {
            where.append(" AND _id = ?");
            args.add(last);
        }
        if (selection != null) {
            where.append(" AND (").append(selection).append(")");
            args.addAll(Arrays.asList(selectionArgs == null ? new String[0] : selectionArgs));
        }
        return where.toString();
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        List<String> args = new ArrayList<>();
        String where = where(uri, selection, selectionArgs, args);
        return db.query("files", projection, where, args.toArray(new String[0]), null, null, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // The volume comes from the uri and replaces any given value. The type segment is not
        // applied, so values must carry media_type themselves.
        values.put("volume", uri.getPathSegments().get(0));
        // SQLiteDatabase.insert gives -1 on failure, and the uri then ends in -1.
        return ContentUris.withAppendedId(uri, db.insert("files", null, values));
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        List<String> args = new ArrayList<>();
        return db.delete("files", where(uri, selection, selectionArgs, args), args.toArray(new String[0]));
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        List<String> args = new ArrayList<>();
        return db.update("files", values, where(uri, selection, selectionArgs, args), args.toArray(new String[0]));
    }

    /**
     * The wallpaper service: Robolectric 4.18.1's own shadow names SDK 36's WallpaperDescription
     * and fails to load on SDK 35, so this one stands in its place and keeps the image set.
     */
    @Implements(WallpaperManager.class)
    public static class Wallpaper {
        /**
         * Static, so a test can read it after the service call; it holds the last image set.
         */
        public static Bitmap image;

        @Implementation
        protected int setStream(InputStream data, Rect visibleCropHint, boolean allowBackup, int which) {
            image = BitmapFactory.decodeStream(data);
            return 1;
        }
    }

    /** The media scanner: files that exist get their row (replacing an old one), gone ones lose it. */
    @Implements(MediaScannerConnection.class)
    public static class Scanner {

        @Implementation
        protected static void scanFile(final Context context, final String[] paths, String[] mimeTypes,
                                       final MediaScannerConnection.OnScanCompletedListener callback) {
            // The scan runs on a new thread, so the callback never comes on the caller's thread.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    for (String path : paths) {
                        Uri uri = scan(context, new File(path));
                        if (callback != null) {
                            callback.onScanCompleted(path, uri);
                        }
                    }
                }
            }).start();
        }

        private static Uri scan(Context context, File file) {
            Uri files = MediaStore.Files.getContentUri("external");
            // The old row is deleted first, so a rescan replaces it, and a missing file ends with
            // no row and a null uri.
            context.getContentResolver().delete(files, "_data = ?", new String[]{file.getAbsolutePath()});
            if (!file.isFile()) {
                return null;
            }
            String name = file.getName().toLowerCase();
            // The type comes from the lower-cased extension only: jpg, png or gif give 1; mp3, ogg
            // or m4a give 2; mp4 or 3gp give 3; anything else gives 0.
            int type = name.matches(".*\\.(jpg|png|gif)") ? 1 : name.matches(".*\\.(mp3|ogg|m4a)") ? 2
                    : name.matches(".*\\.(mp4|3gp)") ? 3 : 0;
            ContentValues values = new ContentValues();
            values.put("media_type", type);
            values.put("_data", file.getAbsolutePath());
            values.put("_display_name", file.getName());
            // The title drops the last extension: "song.mp3" becomes "song".
            values.put("title", file.getName().replaceAll("\\.[^.]*$", ""));
            values.put("mime_type", URLConnection.guessContentTypeFromName(name));
            values.put("_size", file.length());
            // File times are in milliseconds and the store keeps seconds.
            values.put("date_added", file.lastModified() / 1000);
            values.put("date_modified", file.lastModified() / 1000);
            // Hashing the lower-cased parent path gives all files of one folder the same album.
            values.put("bucket_id", String.valueOf(file.getParent().toLowerCase().hashCode()));
            values.put("bucket_display_name", file.getParentFile().getName());
            values.put("is_music", type == 2 ? 1 : 0);
            Uri row = context.getContentResolver().insert(files, values);
            return ContentUris.withAppendedId(Uri.parse("content://media/external/" + TYPES.get(type)
                    + (type > 0 ? "/media" : "")), ContentUris.parseId(row));
        }
    }
}
