package com.pelnemex.common.date;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class DateFolderTest {
    /**
     * Copies to the disc go to "yyyy-MM/dd/" (TransferTaskUtil.ensureSmbDateDir); the photo tree
     * reads the day back from the two folder names (SmbDevManager.collectPhotos).
     */
    @Test
    public void dateFoldersGiveBackTheirDay() {
        long day = DateFormatter.parse("2021-03-05", "yyyy-MM-dd");
        // 13 hours into the day must still give the same day's folders: "2021-03/05/".
        String path = DateFormatter.format(day + 13 * 3600 * 1000L, "yyyy-MM/dd/");
        assertEquals("2021-03/05/", path);

        String[] folders = path.split("/");
        // Joining the two folders gives "2021-03-05/". The parse must ignore the trailing "/" and
        // give back the day's start.
        assertEquals(day, DateFormatter.parse(folders[0] + "-" + folders[1] + "/", "yyyy-MM-dd"));
    }
}
