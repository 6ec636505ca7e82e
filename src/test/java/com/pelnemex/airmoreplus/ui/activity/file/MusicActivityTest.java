package com.pelnemex.airmoreplus.ui.activity.file;

import static com.pelnemex.airmoreplus.ui.activity.file.VideoActivityTest.file;
import static com.pelnemex.airmoreplus.ui.activity.file.VideoActivityTest.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Intent;

import com.airmore.plus.R;
import com.media.data.model.FileEntry;
import com.pelnemex.airmore.iJetty.handlers.MediaHost;
import com.pelnemex.airmoreplus.device.DeviceType;
import com.pelnemex.airmoreplus.ui.files.MusicFragment;
import com.pelnemex.airmoreplus.ui.files.ViewPagerFragmentPresenter;
import com.pelnemex.airmoreplus.ui.media.list.MusicListFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

/**
 * MusicActivity on the phone: the song list from MediaStore, sorted by name, and a song deleted
 * from it.
 */
@RunWith(RobolectricTestRunner.class)
public class MusicActivityTest {

    @Test
    public void listsSortsAndDeletesSongs() throws Exception {
        MediaHost media = MediaHost.install();
        File b = file("Music", "b.mp3", 20);
        File a = file("Music", "a.mp3", 10);
        // media_type 2 is MediaStore's audio type, and is_music is 1; b is inserted first with the
        // larger size and the later date.
        media.insertRow("files", "media_type", 2, "_display_name", "b.mp3", "title", "b", "_data", b.getPath(), "_size", 20,
                "date_modified", 20, "duration", 1000, "artist", "X", "is_music", 1);
        media.insertRow("files", "media_type", 2, "_display_name", "a.mp3", "title", "a", "_data", a.getPath(), "_size", 10,
                "date_modified", 10, "duration", 1000, "artist", "Y", "is_music", 1);

        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MusicActivity.class)
                .putExtra("DeviceType", DeviceType.PHONE);
        MusicActivity activity = Robolectric.buildActivity(MusicActivity.class, intent).setup().get();
        final ViewPagerFragmentPresenter pager = (ViewPagerFragmentPresenter) activity.getSupportFragmentManager()
                .findFragmentByTag(ViewPagerFragmentPresenter.class.getName());
        // Page 0 of the pager is the song list; its rows arrive from a background load.
        idleUntil(() -> ((MusicFragment) pager.viewDelegate.pagerAdapter.getFragmentAt(0)).viewDelegate.adapter.getCount() == 2);
        final MusicListFragment songs = ((MusicFragment) pager.viewDelegate.pagerAdapter.getFragmentAt(0)).viewDelegate;
        // b.mp3 leads by default, being larger and newer.
        assertEquals("b.mp3", ((FileEntry) songs.adapter.getItem(0)).name);

        songs.sortController.sortIcon.performClick();
        // Sorting by name puts a.mp3 first.
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_sort_name).performClick();
        assertEquals("a.mp3", ((FileEntry) songs.adapter.getItem(0)).name);

        // Select mode first, so the click on row 0 selects a.mp3 instead of playing it.
        songs.header.selectText.performClick();
        songs.listView.performItemClick(null, 0, 0);
        activity.findViewById(R.id.iv_delete).performClick();
        idleUntil(() -> ShadowDialog.getLatestDialog().findViewById(R.id.tv_yes) != null);
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_yes).performClick();
        idleUntil(() -> songs.adapter.getCount() == 1);
        assertEquals("b.mp3", ((FileEntry) songs.adapter.getItem(0)).name);
        // The delete reaches the disk, not only the list.
        assertFalse(a.exists());
    }
}
