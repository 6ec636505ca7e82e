package com.pelnemex.common.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class UniquePathTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Uploads, copies and downloads save under this path, so an existing file is never overwritten.
     */
    @Test
    public void takenNamesGetTheNextFreeIndex() throws Exception {
        File photo = new File(folder.getRoot(), "a.jpg");
        // A free name comes back unchanged, as an absolute path.
        assertEquals(photo.getAbsolutePath(), CacheKeys.getUniqueFilePath(photo));

        assertTrue(photo.createNewFile());
        String second = CacheKeys.getUniqueFilePath(photo);
        // The index goes in parentheses before the extension: a.jpg becomes a(1).jpg.
        assertEquals(new File(folder.getRoot(), "a(1).jpg").getAbsolutePath(), second);

        assertTrue(new File(second).createNewFile());
        // With a(1).jpg taken, the next is a(2).jpg, still built from the base name "a".
        assertEquals(new File(folder.getRoot(), "a(2).jpg").getAbsolutePath(), CacheKeys.getUniqueFilePath(photo));
    }
}
