package com.pelnemex.imageutil;

import android.content.ContentResolver;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.media.ExifInterface;
import android.media.MediaMetadataRetriever;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Base64;
import android.webkit.URLUtil;

import com.pelnemex.common.log.Logger;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;

public class BitmapUtil {

    /**
     * convert bitmap to inputstream
     *
     * @param quality 0-100
     * @param format  compressFormat
     */
    public static InputStream bitmapToInputStream(Bitmap bmp, int quality, Bitmap.CompressFormat format) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // A null format falls back to PNG, which ignores quality.
        bmp.compress(null == format ? Bitmap.CompressFormat.PNG : format, quality, baos);
        return new ByteArrayInputStream(baos.toByteArray());
    }

    public static Bitmap drawableToBitmap(Drawable drawable) {
        if (null == drawable) {
            return null;
        }
        // Intrinsic sizes are -1 for drawables without one (for example colour drawables), which
        // makes createBitmap throw.
        int width = drawable.getIntrinsicWidth();
        int height = drawable.getIntrinsicHeight();
        Bitmap bitmap = Bitmap.createBitmap(width, height,
                drawable.getOpacity() != PixelFormat.OPAQUE ? Bitmap.Config.ARGB_8888
                        : Bitmap.Config.RGB_565);
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, width, height);
        drawable.draw(canvas);
        return bitmap;
    }

    /**
     * @param fileName
     * @return 旋转角度
     */
    public static int getExifRotation(String fileName) {
        int exifOrientation;
        int rotate = 0;
        try {
            ExifInterface exif = new ExifInterface(fileName);
            // 读取角度
            exifOrientation = exif.getAttributeInt(
                    ExifInterface.TAG_ORIENTATION, 1);

            switch (exifOrientation) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    rotate = 90;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    rotate = 180;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    rotate = 270;
                    break;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return rotate;
    }

    /**
     * Reads the file header once to size the sample factor; the caller decodes again with the
     * returned options.
     */
    public static BitmapFactory.Options getDecodeOptions(String path, int reqWidth, int reqHeight) {
        BitmapFactory.Options options = createDefaultOptions();

        BitmapFactory.decodeFile(path, options);
        calculateInSampleSize(options, reqWidth, reqHeight);

        return options;
    }

    /**
     * This consumes the stream for the bounds pass, so the same stream cannot be reused for the
     * pixel decode; loadBitmapFromUrl opens a fresh connection for that reason.
     */
    public static BitmapFactory.Options getDecodeOptions(InputStream inputStream, int reqWidth, int reqHeight) {
        BitmapFactory.Options options = createDefaultOptions();

        BitmapFactory.decodeStream(inputStream, null, options);

        calculateInSampleSize(options, reqWidth, reqHeight);
        return options;
    }

    public static BitmapFactory.Options getDecodeOptions(byte[] data, int reqWidth, int reqHeight) {
        BitmapFactory.Options options = createDefaultOptions();

        BitmapFactory.decodeByteArray(data, 0, data.length, options);

        calculateInSampleSize(options, reqWidth, reqHeight);
        return options;
    }

    private static BitmapFactory.Options createDefaultOptions() {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inScaled = false; // only use inSampleSize
        options.inDither = false;
        // First pass only reads outWidth and outHeight; no pixel memory is allocated.
        options.inJustDecodeBounds = true;
        options.inPurgeable = true;
        options.inInputShareable = true;
        return options;
    }

    private static void calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        // Decode bitmap with inSampleSize set
        options.inDither = false;
        // The bounds pass is finished by now; turning inJustDecodeBounds off makes the returned
        // options usable for the real pixel decode.
        options.inJustDecodeBounds = false;
        options.inSampleSize = 1;
        // Raw height and width of image
        final int width = options.outWidth;
        final int height = options.outHeight;

        // Missing bounds (undecodable input) or a non-positive target leaves inSampleSize at 1, so
        // the full image is decoded.
        if (width <= 0 || height <= 0 || reqWidth <= 0 || reqHeight <= 0) {
            return;
        }

        // Use the smaller of the width and height ratios as the sample size.
        options.inSampleSize = (int) Math.min(width * 1.0f / reqWidth, height * 1.0f / reqHeight);
    }

    /**
     * 根据路径加载图片
     *
     * @param path
     */
    public static Bitmap loadScaledBitmap(String path, final int reqWidth, final int reqHeight) {
        return decodeScaledBitmap(path, reqWidth, reqHeight, true);
    }

    /**
     * 根据路径加载图片
     *
     * @param path
     * @param reqWidth
     * @param reqHeight
     * @param isFlip    根据图片信息旋转
     */
    public static Bitmap decodeScaledBitmap(String path, final int reqWidth, final int reqHeight, boolean isFlip) {
        Bitmap tempBitmap = null;
        try {

            BitmapFactory.Options options = getDecodeOptions(path, reqWidth, reqHeight);

            Bitmap temp;
            try {
                // On failure the sample factor is raised by one and the decode retried once; a
                // second failure escapes to the outer catch for Exception only, while an Error
                // from the retry propagates to the caller.
                temp = BitmapFactory.decodeFile(path, options);
            } catch (Exception e) {
                options.inSampleSize++;
                temp = BitmapFactory.decodeFile(path, options);
            } catch (Error e) {
                options.inSampleSize++;
                temp = BitmapFactory.decodeFile(path, options);
            }

            if (null == temp) {
                return null;
            }

            if (isFlip) {
                int degree = getExifRotation(path);
                Matrix matrix = new Matrix();
                // The source is rotated first so that the crop uses the rotated aspect.
                matrix.setRotate(degree);
                Bitmap rotated = Bitmap.createBitmap(temp, 0, 0, temp.getWidth(), temp.getHeight(), matrix, true);
                if (rotated != temp) {
                    temp.recycle();
                    temp = rotated;
                }
                tempBitmap = centerCropBitmap(temp, reqWidth, reqHeight, null);
            } else {
                tempBitmap = centerCropBitmap(temp, reqWidth, reqHeight, null);
            }
            // centerCropBitmap may return its input unchanged (target below 1), so the source is
            // only recycled when a new bitmap was made.
            if (tempBitmap != temp && !temp.isRecycled()) {
                temp.recycle();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return tempBitmap;
    }

    /**
     * @param srcBitmap 源bitmap
     * @param targetW   目标宽
     * @param targetH   目标高
     * @param matrix    为null则不做变换
     * @return 裁剪后的bitmap
     */
    public static Bitmap centerCropBitmap(Bitmap srcBitmap, int targetW, int targetH,
                                          Matrix matrix) {
        if (null == srcBitmap) {
            return null;
        }
        final int picWidth = srcBitmap.getWidth();
        final int picHeight = srcBitmap.getHeight();
        // A non-positive target returns the same instance; callers compare identity before
        // recycling.
        if (targetW < 1 || targetH < 1) {
            return srcBitmap;
        }

        Bitmap dstBitmap;
        try {
            // Output is always ARGB_8888 at exactly the target size; an allocation failure returns
            // null instead of throwing.
            dstBitmap = Bitmap.createBitmap(targetW, targetH, Bitmap.Config.ARGB_8888);
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
            return null;
        }
        final Canvas canvas = new Canvas(dstBitmap);
        Paint paint = new Paint();
        Rect dst = new Rect(0, 0, targetW, targetH);
        paint.setDither(true);
        paint.setFilterBitmap(true);

        //如果高缩放比大于宽缩放比，按高等比例截宽缩放取中间，否则按宽等比例截高取中间。
        if (picWidth * 1f / targetW < picHeight * 1f / targetH) {
            // Source height that matches the target aspect at full width: 100 * 1000 / 100 = 1000
            // in the example above.
            int mCanvasHeight = (int) (targetH * picWidth * 1.0f / targetW);
            int y1 = (picHeight - mCanvasHeight) / 2;
            int y2 = (picHeight + mCanvasHeight) / 2;
            if (null != matrix) {
                canvas.setMatrix(matrix);
            }
            //截宽缩放，上下截掉无用高度,
            canvas.drawBitmap(srcBitmap, new Rect(0, y1, picWidth, y2), dst, paint);
        } else {
            // Source width that matches the target aspect at full height, mirroring the branch
            // above.
            int mCanvasWidth = (int) (targetW * picHeight * 1.0f / targetH);
            int x1 = (picWidth - mCanvasWidth) / 2;
            int x2 = (picWidth + mCanvasWidth) / 2;
            if (null != matrix) {
                canvas.setMatrix(matrix);
            }
            //截高缩放，左右截掉无用宽度
            canvas.drawBitmap(srcBitmap, new Rect(x1, 0, x2, picHeight), dst, paint);
        }

        return dstBitmap;
    }

    /**
     * 保存bitmap
     *
     * @param bmp
     * @param outpath
     * @param quality Hint to the compressor, 0-100. 0 meaning compress for small size, 100 meaning
     *                compress for max quality. Some formats, like PNG which is lossless, will ignore the
     *                quality setting
     */
    public static void saveBitmap(Bitmap bmp, String outpath, int quality) {
        FileOutputStream out = null;
        try {
            // A recycled bitmap is silently not written and no file is created.
            if (bmp.isRecycled()) {
                return;
            }
            out = new FileOutputStream(outpath);
            // Always PNG regardless of the path's extension, so quality has no effect here.
            bmp.compress(Bitmap.CompressFormat.PNG, quality, out);
            out.flush();
        } catch (Exception e) {
            Logger.error(e, "saveBitmap ex");
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * 得到视频缩略图
     *
     * @param videoPath 视频路径
     * @param isMicro   true - MICRO_KIND(96 x 96) ; false - MINI_KIND(512 x 384)
     */
    public static Bitmap getVideoThumbnail(String videoPath, boolean isMicro) {
        if (isMicro) {
            return ThumbnailUtils.createVideoThumbnail(videoPath, MediaStore.Images.Thumbnails.MICRO_KIND);
        }
        return ThumbnailUtils.createVideoThumbnail(videoPath, MediaStore.Images.Thumbnails.MINI_KIND);
    }

    /**
     * @param videoPath 视频路径
     * @param targetW   缩放宽
     * @param targetH   缩放高
     * @param isMicro   是否取MICRO_KIND缩略图
     */
    public static Bitmap getScaledVideoThumbnail(String videoPath, final int targetW, final int targetH,
                                                 boolean isMicro) {
        Bitmap temp = getVideoThumbnail(videoPath, isMicro);
        Bitmap bitmap = null;
        if (temp != null) {
            bitmap = centerCropBitmap(temp, targetW, targetH, null);
            if (bitmap != temp) {
                temp.recycle();
            }
        }
        return bitmap;
    }

    public static Bitmap getAlbumArtByPath(Context context, String path, int targetW, int
            targetH) {
        Long albumId = 0L;
        try {
            ContentResolver resolver = context.getContentResolver();
            String[] cols = new String[]{
                    MediaStore.Audio.Media.ALBUM_ID};
            Cursor cur = resolver.query(
                    MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, cols,
                    MediaStore.Audio.Media.DATA + "=?",
                    new String[]{path}, null);
            if (cur != null) {
                // When the query matches nothing the cursor is closed and the method returns
                // here. A null cursor leaves albumId at 0, which is still looked up.
                if (cur.moveToFirst() && cur.getCount() > 0) {
                    albumId = cur.getLong(0);
                } else {
                    cur.close();
                    return null;
                }
                cur.close();
            }
            // Only the first matching row's album id is used.
            return getScaledAlbumArt(context, albumId, targetW, targetH);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * 获取专辑封面
     *
     * @param context
     * @param albumId
     */
    public static Bitmap getAlbumArt(Context context, long albumId) {
        String path = getAlbumArtPath(context, albumId);
        Bitmap bitmap;
        // The album_art path is tried first; if it is empty or does not decode, the albumart
        // content URI is read instead.
        if (!TextUtils.isEmpty(path)) {
            bitmap = BitmapFactory.decodeFile(path);
            if (bitmap == null) {
                bitmap = getAlbumArtFromUri(context, albumId);
            }
        } else {
            bitmap = getAlbumArtFromUri(context, albumId);
        }
        return bitmap;
    }

    public static Bitmap getScaledAlbumArt(Context context, long albumId, int targetW, int targetH) {
        Bitmap bitmap = null;
        try {
            Bitmap temp = getAlbumArt(context, albumId);
            // A non-positive target returns the art at full size without cropping.
            if (targetW < 1 || targetH < 1) {
                return temp;
            } else {
                if (temp != null) {
                    bitmap = centerCropBitmap(temp, targetW, targetH, null);
                    if (bitmap != temp) {
                        temp.recycle();
                    }
                }
            }
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
        } catch (Exception e1) {
            e1.printStackTrace();
        }
        return bitmap;
    }

    /**
     * 获取专辑封面位图的存储路径
     *
     * @param context
     * @param albumId
     */
    private static String getAlbumArtPath(Context context, long albumId) {
        Uri uri = Uri.parse("content://media/external/audio/albums/" + albumId);
        String[] projection = new String[]{"album_art"};
        String path = null;
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(uri, projection, null,
                    null, null);
            if (cursor != null && cursor.moveToFirst()) {
                path = cursor.getString(0);
                // Closed here and nulled so the finally block does not close it twice.
                cursor.close();
                cursor = null;
            }
        } catch (Exception e) {
            Logger.error(e, "getAlbumArt ex");
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
        return path;
    }

    /**
     * 根据专辑ID查找专辑封面
     *
     * @param context
     * @param albumId
     */
    private static Bitmap getAlbumArtFromUri(Context context, long albumId) {
        Uri uri = Uri.parse("content://media/external/audio/albumart/" + albumId);
        InputStream in = null;
        try {
            in = context.getContentResolver().openInputStream(uri);
            // Null options decode at full size with no sampling.
            return BitmapFactory.decodeStream(in, null, null);
        } catch (Exception e) {
            Logger.debug("BitmapUtil", "getArtwork bitmap fail:" + e.getLocalizedMessage());
            return null;
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * get video frame
     *
     * @param videoPath
     * @param targetW
     * @param targetH
     */
    public static Bitmap getVideoFrame(String videoPath, int targetW, int targetH) {
        if (TextUtils.isEmpty(videoPath)) {
            return null;
        }
        MediaMetadataRetriever mmr = new MediaMetadataRetriever();
        Bitmap bitmap = null;
        try {
            if (URLUtil.isNetworkUrl(videoPath)) {
                // Network URLs go through the header-map overload; local paths use the plain
                // overload.
                mmr.setDataSource(videoPath, new HashMap<>());
            } else {
                mmr.setDataSource(videoPath);
            }
            Bitmap temp = mmr.getFrameAtTime();
            if (null == temp) {
                return null;
            }
            bitmap = centerCropBitmap(temp, targetW, targetH, null);
            if (bitmap != temp) {
                try {
                    temp.recycle();
                } catch (Exception ignored) {
                }
            }
        } catch (Exception ignored) {
        } finally {
            try {
                // The retriever is released on every path, including the early null returns.
                mmr.release();
            } catch (Exception ex) {
                // Ignore failures while cleaning up.
                ex.printStackTrace();
            }
        }
        return bitmap;
    }

    /**
     * 从embeddedPicture中获取视频缩略图，有的视频不支持
     *
     * @param videoPath
     * @param targetW
     * @param targetH
     */
    public synchronized static Bitmap getEmbeddedPictureThumbnail(String videoPath, int targetW, int targetH) {
        MediaMetadataRetriever mmr = new MediaMetadataRetriever();
        Bitmap bitmap = null;
        try {
            if (URLUtil.isNetworkUrl(videoPath)) {
                mmr.setDataSource(videoPath, new HashMap<>());
            } else {
                mmr.setDataSource(videoPath);
            }
            byte[] bytes = mmr.getEmbeddedPicture();

            if (bytes == null) {
                return null;
            }
            int length = bytes.length;
            // Below Lollipop, embedded pictures larger than 1 MiB are skipped entirely.
            if (length > 1024 * 1024 && Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                return null;
            }
            // Non-positive targets fall back to 160x160 so the sampled decode and crop still have
            // a size.
            if (targetW <= 0 || targetH <= 0) {
                targetW = 160;
                targetH = 160;
            }
            Bitmap temp = BitmapFactory.decodeByteArray(bytes, 0, bytes.length,
                    getDecodeOptions(bytes, targetW, targetH));
            if (null == temp) {
                return null;
            }
            if (length > 1024 * 1024) {
                // Integer division happens before ceil, so a 2.5 MiB picture gives 2, not 3; the
                // decoded bitmap is then shrunk by that whole factor, overriding the requested
                // target.
                double v = Math.ceil(length / (1024 * 1024));
                if (v > 0) {
                    targetW = (int) (temp.getWidth() / v);
                    targetH = (int) (temp.getHeight() / v);
                }
            }
            bitmap = centerCropBitmap(temp, targetW, targetH, null);
            if (bitmap != temp) {
                try {
                    temp.recycle();
                } catch (Exception ignored) {
                }
            }
        } catch (Exception ignored) {
        } finally {
            try {
                mmr.release();
            } catch (Exception ex) {
                // Ignore failures while cleaning up.
                ex.printStackTrace();
            }
        }
        return bitmap;
    }

    public static Bitmap getAppIconByPackage(Context context, String packageName, final int targetW,
                                             final int targetH) {
        Drawable drawable = null;
        PackageManager manager = context.getPackageManager();
        PackageInfo pkgInfo = null;
        try {
            pkgInfo = manager.getPackageInfo(packageName, 0);
            drawable = pkgInfo.applicationInfo.loadIcon(manager);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        } catch (OutOfMemoryError error) {
            error.printStackTrace();
        }
        return getScaledDrawable(drawable, targetW, targetH);
    }

    public static Bitmap getApkIcon(Context context, String archiveFilePath, final int targetW,
                                    final int targetH) {
        Drawable drawable = null;
        PackageManager pm = context.getPackageManager();
        PackageInfo info = pm.getPackageArchiveInfo(archiveFilePath,
                PackageManager.GET_ACTIVITIES);
        if (info != null) {
            try {
                ApplicationInfo appInfo = info.applicationInfo;
                if (appInfo == null) {
                    return null;
                }
                // 指向APK文件以便从中加载图标
                appInfo.sourceDir = archiveFilePath;
                appInfo.publicSourceDir = appInfo.sourceDir;
                drawable = pm.getApplicationIcon(appInfo);
            } catch (OutOfMemoryError error) {
                error.printStackTrace();
            }
        }
        return getScaledDrawable(drawable, targetW, targetH);
    }

    private static Bitmap getScaledDrawable(Drawable drawable, int targetW, int targetH) {
        if (drawable == null) {
            return null;
        }
        Bitmap bitmap = null;
        try {
            Bitmap temp = drawableToBitmap(drawable);
            // Non-positive targets return the full intrinsic-size bitmap.
            if (targetW < 1 || targetH < 1) {
                return temp;
            } else {
                if (temp != null) {
                    bitmap = centerCropBitmap(temp, targetW, targetH, null);
                    if (bitmap != temp) {
                        temp.recycle();
                    }
                }
            }
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
        }
        return bitmap;
    }

    public static Bitmap decodeBitmap(byte[] bytes) {
        // A null array throws here; only an empty one returns null.
        if (bytes.length == 0) {
            return null;
        }
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
    }

    public static Bitmap decodeBitmapFromBytes(byte[] bytes, int targetW, int targetH) {
        if (bytes.length == 0) {
            return null;
        }
        BitmapFactory.Options sampleSizeOption =
                BitmapUtil.getDecodeOptions(bytes, targetW, targetH);
        Bitmap bm = BitmapFactory.decodeByteArray(bytes, 0, bytes.length, sampleSizeOption);
        if (bm == null) {
            return null;
        }
        // Unlike the other loaders, the sampled bitmap is not recycled after cropping, so the
        // intermediate is left to the garbage collector.
        return BitmapUtil.centerCropBitmap(bm, targetW, targetH, null);
    }

    public static byte[] bitmapToPngBytes(Bitmap bitmap) {
        ByteArrayOutputStream outStream = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, outStream);
        return outStream.toByteArray();
    }

    public static String bitmapToBase64(Bitmap bitmap) {
        if (bitmap == null) {
            return null;
        }
        String result = null;
        ByteArrayOutputStream baos = null;
        try {
            baos = new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, baos);

            baos.flush();
            baos.close();

            byte[] bitmapBytes = baos.toByteArray();
            result = encodeBase64(bitmapBytes);
        } catch (Exception ignored) {
        } finally {
            try {
                // After a failed compress the stream is closed again here; closing a
                // ByteArrayOutputStream has no effect, so the double close is harmless.
                baos.flush();
                baos.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return result;
    }

    public static String encodeBase64(byte[] bytes) {
        // DEFAULT inserts line breaks every 76 characters, so the output is not a single-line
        // string.
        return Base64.encodeToString(bytes, Base64.DEFAULT);
    }

    public static byte[] decodeBase64(String base64) throws IllegalArgumentException {
        return Base64.decode(base64, Base64.DEFAULT);
    }

    private static final String PNG_BASE64_DATA_URI_PREFIX = "data:image/png;base64,";

    public static String toPngDataUri(String base64) {
        return PNG_BASE64_DATA_URI_PREFIX + base64;
    }

    public static String stripDataUriPrefix(String input) {
        if (TextUtils.isEmpty(input)) {
            return null;
        }

        // Known PNG and JPEG prefixes are stripped first; any other image data URI is cut after
        // its first comma. Example: "data:image/gif;base64,AAAA" gives "AAAA".
        if (input.startsWith(PNG_BASE64_DATA_URI_PREFIX)) {
            return input.substring(input.indexOf(PNG_BASE64_DATA_URI_PREFIX) + PNG_BASE64_DATA_URI_PREFIX.length());
        } else if (input.startsWith("data:image/jpeg;base64,")) {
            return input.substring(input.indexOf("data:image/jpeg;base64,") + "data:image/jpeg;base64,".length());
        } else if (input.startsWith("data:image/jpg;base64,")) {
            return input.substring(input.indexOf("data:image/jpg;base64,") + "data:image/jpg;base64,".length());
        } else if (input.startsWith("data:image/") && input.contains(",")) {
            return input.substring(input.indexOf(",") + 1);
        }
        // Input without a recognised data-URI prefix is returned unchanged; empty or null input
        // returns null.
        return input;

    }

    public static Bitmap loadBitmapFromUrl(String url, int targetWidth, int targetHeight) {
        Bitmap bitmap = null;
        InputStream in = null;
        try {
            in = openUrlStream(url);
            if (in == null) {
                return null;
            }
            // The header read uses up this stream, so it is closed and the URL fetched a second
            // time for the real decode.
            BitmapFactory.Options options = getDecodeOptions(in, targetWidth, targetHeight);

            in.close();
            in = openUrlStream(url);
            if (in == null) {
                return null;
            }

            // Two separate requests are made, so the second response must carry the same image for
            // the sampled options to fit.
            Bitmap decodeBitmap = BitmapFactory.decodeStream(in, new Rect(), options);
            if (decodeBitmap == null) {
                return null;
            }
            bitmap = BitmapUtil.centerCropBitmap(decodeBitmap, targetWidth,
                    targetHeight, null);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return bitmap;
    }

    public static InputStream openUrlStream(String urlstring) {
        try {
            URL url = new URL(urlstring);
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            // Only a 200 response yields a stream; other codes and any exception give null. The
            // connection is not disconnected here, so the caller's close of the stream is the only
            // cleanup.
            if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                return conn.getInputStream();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }
}
