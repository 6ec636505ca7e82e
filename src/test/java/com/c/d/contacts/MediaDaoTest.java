package com.c.d.contacts;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.Context;

import com.media.data.model.DocumentAlbum;
import com.media.data.model.DocumentItem;
import com.media.data.model.FileItem;
import com.media.data.model.FolderInfo;
import com.media.data.model.ImageInfo;
import com.pelnemex.airmore.iJetty.handlers.MediaHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class MediaDaoTest {

    /**
     * Photo albums, videos and document groups are read from MediaStore, newest first.
     */
    @Test
    public void foldersItemsAndGroupsComeFromMediaStore() {
        MediaHost media = MediaHost.install();
        // Type 1 rows are photos and type 3 rows are videos. The last three rows carry no
        // media_type and differ only in their file names.
        media.insertRow("files", "media_type", 1, "_display_name", "a.jpg", "_data", "/sdcard/DCIM/Camera/a.jpg", "_size", 100,
                "date_modified", 10, "width", 640, "bucket_id", "1", "bucket_display_name", "Camera");
        media.insertRow("files", "media_type", 1, "_display_name", "b.jpg", "_data", "/sdcard/DCIM/Camera/b.jpg", "_size", 50,
                "date_modified", 30, "bucket_id", "1", "bucket_display_name", "Camera");
        media.insertRow("files", "media_type", 1, "_display_name", "s.png", "_data", "/sdcard/Pictures/Shots/s.png", "_size", 7,
                "date_modified", 20, "bucket_id", "2", "bucket_display_name", "Shots");
        media.insertRow("files", "media_type", 3, "_display_name", "v.mp4", "_data", "/sdcard/Movies/v.mp4", "duration", 5000,
                "date_modified", 5, "bucket_id", "9", "bucket_display_name", "Movies");
        media.insertRow("files", "_data", "/sdcard/Download/x.PDF", "date_modified", 1);
        media.insertRow("files", "_data", "/sdcard/Download/y.docx", "date_modified", 2);
        media.insertRow("files", "_data", "/sdcard/Download/z.pdf", "date_modified", 3);
        Context context = RuntimeEnvironment.getApplication();

        ImageDao images = new ImageDao(context, false);
        List<FolderInfo> albums = images.listBuckets();
        // Camera holds a.jpg and b.jpg: count 2, size 100 + 50 = 150, cover b.jpg (date 30 against
        // 10), path its folder. Camera's newest photo (30) is newer than the newest in Shots (20).
        assertEquals(2, albums.size());
        assertEquals("Camera", albums.get(0).name);
        assertEquals(2, albums.get(0).count);
        assertEquals(150, albums.get(0).totalSize);
        assertEquals("/sdcard/DCIM/Camera/b.jpg", albums.get(0).coverPath);
        assertEquals("/sdcard/DCIM/Camera", albums.get(0).path);
        // Page 1 with page size 1 holds a.jpg, the older of the two Camera photos.
        List<ImageInfo> camera = images.listByBucketPaged("1", 1, 1);
        assertEquals("a.jpg", camera.get(0).name);
        assertEquals(640, camera.get(0).width);
        assertEquals("b.jpg", images.findFirstByBucket("1").name);

        FileQuery videos = new FileQuery(context, false);
        FileItem video = videos.findFirstItem(videos.listFolders().get(0).id);
        assertEquals(5000, video.duration);
        assertEquals("v.mp4", video.name);

        FileDao documents = new FileDao(context, false);
        // x.PDF and z.pdf give the PDF group its count of 2, so case does not matter; y.docx forms
        // the WORD group.
        List<DocumentAlbum> groups = documents.listGroups(new FileDao.FileType[]{FileDao.FileType.Pdf, FileDao.FileType.Doc});
        assertEquals(2, groups.get(0).count);
        assertEquals("WORD", groups.get(1).displayName);
        List<DocumentItem> pdfs = documents.listFilesByType(FileDao.FileType.Pdf);
        // Newest first: z.pdf (date 3) comes before x.PDF (date 1).
        assertEquals("z.pdf", pdfs.get(0).name);
        assertEquals("x.PDF", pdfs.get(1).name);
    }
}
