package com.pelnemex.airmoreplus.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.airmore.plus.R;
import com.media.data.model.ImageInfo;
import com.pelnemex.airmoreplus.device.DeviceType;
import com.pelnemex.airmoreplus.ui.watchpic.ViewPager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * The photo grid hands the gallery three images and position 1: the counter reads 2/3, a swipe
 * moves it, and deleting the shown image through the menu removes its file and its page. Another
 * app's image VIEW intent (content or file Uri) resolves to the view-only viewer, which shows that
 * image.
 */
@RunWith(RobolectricTestRunner.class)
public class ImageGalleryActivityTest {

    /**
     * Writes a real 4×4 PNG under external storage's DCIM folder, so deleting through the menu has
     * an actual file to remove. The id and the name are both the file name.
     */
    static ImageInfo image(String name) throws Exception {
        File dir = new File(Environment.getExternalStorageDirectory(), "DCIM");
        dir.mkdirs();
        File file = new File(dir, name);
        FileOutputStream out = new FileOutputStream(file);
        Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        ImageInfo info = new ImageInfo();
        info.id = name;
        info.name = name;
        info.path = file.getPath();
        return info;
    }

    @Test
    public void counterAndDelete() throws Exception {
        List<ImageInfo> images = new ArrayList<>();
        images.add(image("a.png"));
        images.add(image("b.png"));
        images.add(image("c.png"));
        // The list and start position are handed over statically before the screen is built.
        // Position 1 is zero-based, so the counter shows it as 2 of 3.
        ImageGalleryActivity.setItems(DeviceType.PHONE, images, 1);
        ImageGalleryActivity activity = Robolectric.buildActivity(ImageGalleryActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), ImageGalleryActivity.class)).setup().get();
        TextView count = (TextView) activity.findViewById(R.id.tv_count);
        ViewPager pager = (ViewPager) activity.findViewById(R.id.vp_pager);
        assertEquals("2/3", count.getText().toString());
        assertEquals(1, pager.getCurrentItem());
        // Dragging from 80 % to 10 % of the width moves forward one page. The swipe back the other
        // way returns to 2/3.
        swipe(pager, 0.8f, 0.1f);
        assertEquals("3/3", count.getText().toString());
        swipe(pager, 0.1f, 0.8f);
        assertEquals("2/3", count.getText().toString());

        activity.findViewById(R.id.iv_menu).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_delete).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_yes).performClick();
        // The delete finishes asynchronously. The looper is idled until the adapter holds 2 pages
        // or 30 s pass, and the assertions below report a timeout.
        for (long end = System.currentTimeMillis() + 30000; pager.getAdapter().getCount() != 2 && System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        // Only the shown image's file goes; its neighbour stays.
        assertFalse(new File(images.get(1).path).exists());
        assertTrue(new File(images.get(0).path).exists());
        assertEquals(2, pager.getAdapter().getCount());
        // With page 2 of 3 removed, position 1 now holds c.png, so the counter reads 2/2.
        assertEquals("2/2", count.getText().toString());
    }

    @Test
    public void viewOnlyShowsDataUri() throws Exception {
        Uri uri = Uri.parse("content://com.example.viewer.files/shared/photo.png");
        // Width 40 (not 30) is what marks this image as the one decoded from this Uri.
        final byte[] bytes = png(40, 30);
        shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).registerInputStreamSupplier(uri,
                () -> new ByteArrayInputStream(bytes));
        viewIntentShows(uri, 40);
    }

    @Test
    public void viewIntentWithFileUriOpensViewer() throws Exception {
        File file = new File(Environment.getExternalStorageDirectory(), "Download/lake.png");
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), png(60, 20));
        viewIntentShows(Uri.fromFile(file), 60);
    }

    /** Another app's image VIEW intent resolves to the viewer, which shows the image alone (1/1). */
    static void viewIntentShows(Uri uri, int width) throws Exception {
        Intent intent = new Intent(Intent.ACTION_VIEW).setDataAndType(uri, "image/png");
        ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager()
                .resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY);
        // Resolution goes through the manifest's filters. The viewer must be exported or other
        // apps could not start it.
        assertEquals(OnlyWatchGalleryActivity.class.getName(), info.activityInfo.name);
        assertTrue(info.activityInfo.exported);
        // Made explicit so the built activity is the resolved component, with the same data and
        // type.
        intent.setClassName(info.activityInfo.packageName, info.activityInfo.name);
        ActivityController<OnlyWatchGalleryActivity> controller = Robolectric.buildActivity(OnlyWatchGalleryActivity.class, intent).setup();
        ViewPager pager = (ViewPager) controller.get().findViewById(R.id.vp_pager);
        ImageView image = (ImageView) pager.getChildAt(0).findViewById(R.id.ivt_image);
        // The image is decoded off the main thread. This polls until the drawable's width matches,
        // with a 30 s cap.
        for (long end = System.currentTimeMillis() + 30000; shownWidth(image) != width && System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertEquals("1/1", ((TextView) controller.get().findViewById(R.id.tv_count)).getText().toString());
        assertEquals(width, shownWidth(image));
        controller.pause().stop().destroy();
    }

    static byte[] png(int width, int height) {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        return png.toByteArray();
    }

    /** A finger dragged across the pager from one fraction of its width to another. */
    static void swipe(View pager, float from, float to) {
        // All events share down time t and come 10 ms apart. For example, a swipe from 0.8 to 0.1
        // puts step 5 at 0.45 of the width.
        long t = SystemClock.uptimeMillis();
        float y = pager.getHeight() / 2f;
        pager.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, pager.getWidth() * from, y, 0));
        for (int i = 1; i <= 10; i++) {
            float x = pager.getWidth() * (from + (to - from) * i / 10);
            pager.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, x, y, 0));
        }
        pager.dispatchTouchEvent(MotionEvent.obtain(t, t + 110, MotionEvent.ACTION_UP, pager.getWidth() * to, y, 0));
        // One second lets the pager settle on its page and update the counter.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    static int shownWidth(ImageView image) {
        // -1 means no drawable yet; it is never a real width.
        return image.getDrawable() == null ? -1 : image.getDrawable().getIntrinsicWidth();
    }
}
