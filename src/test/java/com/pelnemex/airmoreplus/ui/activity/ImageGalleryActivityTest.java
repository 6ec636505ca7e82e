package com.pelnemex.airmoreplus.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Environment;
import android.os.Looper;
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
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * The photo grid hands the gallery three images and position 1: the counter reads 2/3, and
 * deleting the shown image through the menu removes its file and its page.
 */
@RunWith(RobolectricTestRunner.class)
public class ImageGalleryActivityTest {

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
        ImageGalleryActivity.setItems(DeviceType.PHONE, images, 1);
        ImageGalleryActivity activity = Robolectric.buildActivity(ImageGalleryActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), ImageGalleryActivity.class)).setup().get();
        TextView count = (TextView) activity.findViewById(R.id.tv_count);
        ViewPager pager = (ViewPager) activity.findViewById(R.id.vp_pager);
        assertEquals("2/3", count.getText().toString());
        assertEquals(1, pager.getCurrentItem());

        activity.findViewById(R.id.iv_menu).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_delete).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_yes).performClick();
        for (int i = 0; i < 300 && pager.getAdapter().getCount() != 2; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertFalse(new File(images.get(1).path).exists());
        assertTrue(new File(images.get(0).path).exists());
        assertEquals(2, pager.getAdapter().getCount());
        assertEquals("2/2", count.getText().toString());
    }
}
