package com.pelnemex.airmore.iJetty.handlers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.os.Environment;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.net.URLEncoder;
import java.util.zip.ZipInputStream;

/**
 * The media API over HTTP on 127.0.0.1: media imported by the PC is listed from the media store and
 * deleted again; files, zip export, ranged downloads and the app list.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {MediaHost.Scanner.class, MediaHost.Wallpaper.class})
public class MediaApiTest extends ApiTestBase {

    // JUnit runs the superclass @Before first, so the server is already started and paired when
    // the media store is put in.
    @Before
    public void mediaStore() {
        MediaHost.install();
    }

    /** Imports one file, finds it in the list of the album that has it, deletes it; the list is then empty. */
    private static void importListDelete(String prefix, String fileName) throws Exception {
        // Three bytes are enough because the scanner picks the media type from the file extension
        // alone. The answer has one item per uploaded file.
        JSONObject item = new JSONArray(upload(prefix + "Import", "{}", fileName, new byte[]{1, 2, 3})).getJSONObject(0);
        assertEquals(fileName, item.getString("ShowName"));
        JSONArray albums = new JSONArray(post(prefix + "GetAlbum", ""));
        String album = null;
        // Keeps the last album with Count > 0; after one import, that is the album holding the
        // file. If no album qualifies, album stays null and the request carries "null".
        for (int i = 0; i < albums.length(); i++) {
            album = albums.getJSONObject(i).getInt("Count") > 0 ? albums.getJSONObject(i).getString("AlbumID") : album;
        }
        String list = "{\"AlbumID\":\"" + album + "\",\"Start\":0,\"Limit\":10}";
        assertEquals(item.getString("Path"), new JSONArray(post(prefix + "GetList", list)).getJSONObject(0).getString("Path"));

        String delete = "[{\"Path\":\"" + item.getString("Path") + "\"}]";
        // Doc DeleteMul takes the bare array; the other prefixes want it wrapped as {"Data":
        // [...]}.
        delete = prefix.equals("Doc") ? delete : "{\"Data\":" + delete + "}";
        // The answer lists the deleted items, one here.
        assertEquals(1, new JSONArray(post(prefix + "DeleteMul", delete)).length());
        assertFalse(new File(item.getString("Path")).exists());
        // An empty list shows that the store row went too, since the scanner removes rows of files
        // that are gone.
        assertEquals(0, new JSONArray(post(prefix + "GetList", list)).length());
    }

    @Test
    public void photosImportListDelete() throws Exception {
        importListDelete("Photo", "a.png");
    }

    @Test
    public void twoPhotosInOneUploadAreBothAnswered() throws Exception {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        // One data field followed by two file parts; each file must get its own item in the
        // answer.
        body.write("--XB\r\nContent-Disposition: form-data; name=\"data\"\r\n\r\n{}".getBytes("UTF-8"));
        for (String name : new String[]{"first.png", "second.png"}) {
            body.write(("\r\n--XB\r\nContent-Disposition: form-data; name=\"file\"; filename=\"" + name
                    + "\"\r\nContent-Type: application/octet-stream\r\n\r\n").getBytes("UTF-8"));
            body.write(new byte[]{1, 2, 3});
        }
        body.write("\r\n--XB--\r\n".getBytes("UTF-8"));
        String[] answer = request("POST", "/?Key=PhotoImport", "multipart/form-data; boundary=XB", body.toByteArray());
        assertEquals(2, new JSONArray(answer[1]).length());
    }

    @Test
    public void importedPhotoIsSetAsWallpaper() throws Exception {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // 8 x 6, so a swap of width and height would fail the checks below.
        Bitmap.createBitmap(8, 6, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        JSONObject item = new JSONArray(upload("PhotoImport", "{}", "w.png", png.toByteArray())).getJSONObject(0);
        assertEquals("true", post("PhoneSetWallpaper", "{\"Path\":\"" + item.getString("Path") + "\"}"));
        // The Wallpaper shadow keeps the bitmap it decoded from the stream.
        assertEquals(8, MediaHost.Wallpaper.image.getWidth());
        assertEquals(6, MediaHost.Wallpaper.image.getHeight());
    }

    @Test
    public void musicAndRingtonesImportListDelete() throws Exception {
        importListDelete("Music", "song.mp3");

        JSONObject ring = new JSONArray(upload("RingtoneImport", "{}", "ring.ogg", new byte[]{4})).getJSONObject(0);
        assertEquals("true", post("RingtoneSet", "{\"ID\":" + ring.getString("ID") + "}"));
        String page = "{\"Start\":0,\"Limit\":10}";
        assertEquals("ring.ogg", new JSONArray(post("RingtoneGetList", page)).getJSONObject(0).getString("ShowName"));
        // The delete answer is not checked; the empty list below is.
        post("RingtoneDeleteMul", "{\"Data\":[{\"Path\":\"" + ring.getString("Path") + "\"}]}");
        assertEquals(0, new JSONArray(post("RingtoneGetList", page)).length());
    }

    @Test
    public void videosImportListDelete() throws Exception {
        importListDelete("Video", "clip.mp4");
    }

    @Test
    public void documentsImportListDelete() throws Exception {
        importListDelete("Doc", "notes.pdf");
    }

    @Test
    public void filesListCreateImportZipDelete() throws Exception {
        String root = Environment.getExternalStorageDirectory().getAbsolutePath();
        // An empty FileSystem asks for the roots, and shared storage is expected second, at index
        // 1.
        JSONArray roots = new JSONArray(post("FileGetList", "{\"FileSystem\":\"\"}"));
        assertEquals("SDCard", roots.getJSONObject(1).getString("ShowName"));
        assertEquals(root, roots.getJSONObject(1).getString("Path"));

        post("FileCreateDirectory", "[{\"Directory\":\"" + root + "\",\"DirName\":\"box\"}]");
        upload("FileImport", "{\"Directory\":\"" + root + "/box\"}", "a.txt", "hello".getBytes("UTF-8"));
        JSONArray box = new JSONArray(post("FileGetList", "{\"Directory\":\"" + root + "/box\"}"));
        assertEquals("a.txt", box.getJSONObject(0).getString("ShowName"));

        // The paths go in the query string as a URL-encoded JSON array, and the body is empty.
        String paths = URLEncoder.encode("[\"" + root + "/box\"]", "UTF-8");
        String[] zip = request("POST", "/?Key=FileZipExport&Paths=" + paths, "text/plain", new byte[0]);
        ZipInputStream entries = new ZipInputStream(new ByteArrayInputStream(zip[1].getBytes("ISO-8859-1")));
        // Entry names start at the exported folder, so root/box/a.txt becomes "box/a.txt".
        assertEquals("box/a.txt", entries.getNextEntry().getName());
        assertEquals("hello", new BufferedReader(new InputStreamReader(entries)).readLine());

        post("FileDelete", "[{\"Path\":\"" + root + "/box\"}]");
        assertFalse(new File(root, "box").exists());
    }

    @Test
    public void downloadServesTheFileOrExactlyTheRangeAndOnlyToThePairedPc() throws Exception {
        byte[] data = new byte[300];
        for (int i = 0; i < data.length; i++) {
            // Byte i sits at offset i, so any slice shows where it was taken from.
            data[i] = (byte) i;
        }
        File file = new File(Environment.getExternalStorageDirectory(), "d.bin");
        FileOutputStream out = new FileOutputStream(file);
        out.write(data);
        out.close();

        assertEquals(new String(data, "ISO-8859-1"), request("GET", file.getPath(), null, null)[1]);
        // The Range is inclusive: 10-19 is 10 bytes, data[10..19], answered 206 with "bytes
        // 10-19/300".
        String[] part = request("GET", file.getPath(), "bytes=10-19", null);
        assertEquals("206", part[0]);
        assertEquals(new String(data, 10, 10, "ISO-8859-1"), part[1]);
        assertEquals("bytes 10-19/300", part[2]);

        post("PhoneDisconnect", "");
        // Once disconnected, the PC gets 401 for a download, and the Key=PhoneCheckAuthorization
        // query does not get round that.
        assertEquals("401", request("GET", file.getPath(), null, null)[0]);
        assertEquals("401", request("GET", file.getPath() + "?Key=PhoneCheckAuthorization", null, null)[0]);
    }

    @Test
    public void appListShowsInstalledAppsAndBacksUpTheApk() throws Exception {
        File apk = new File(Environment.getExternalStorageDirectory(), "notes.apk");
        FileOutputStream out = new FileOutputStream(apk);
        // These 6 bytes are the Size expected below.
        out.write("PK-apk".getBytes("UTF-8"));
        out.close();
        PackageInfo info = new PackageInfo();
        info.packageName = "com.example.notes";
        info.versionName = "2.1";
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = info.packageName;
        info.applicationInfo.sourceDir = apk.getPath();
        info.applicationInfo.nonLocalizedLabel = "Notes";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);

        JSONArray apps = new JSONArray(post("AppGetList", ""));
        JSONObject notes = null;
        for (int i = 0; i < apps.length(); i++) {
            // Keeps the last entry with the package name. If none matches, notes stays null and
            // the asserts below fail with a NullPointerException.
            notes = info.packageName.equals(apps.getJSONObject(i).getString("PackageName")) ? apps.getJSONObject(i) : notes;
        }
        assertEquals("Notes", notes.getString("ShowName"));
        assertEquals("2.1", notes.getString("Ver"));
        assertEquals(6, notes.getLong("Size"));
        // AppBackup serves the bytes of the apk at sourceDir.
        assertEquals("PK-apk", request("GET", "/?Key=AppBackup&Package=" + info.packageName, null, null)[1]);
    }
}
