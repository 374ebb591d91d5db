/*
 * Checks that AndroidFileSystem reports the activity's files and cache directories as absolute
 * paths. It sees a file only once the file exists on disk, finds packaged assets by name, and
 * returns the application context's AssetManager.
 */
package com.zf3.io;

import com.zf3.HostTest;

import java.io.File;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

public class AndroidFileSystemTest extends HostTest {
    @Test
    public void givesTheAppFoldersFilesAndAssets() throws Exception {
        AndroidFileSystem fs = new AndroidFileSystem();
        assertEquals(activity.getFilesDir().getAbsolutePath(), fs.filesDirectory());
        assertEquals(activity.getCacheDir().getAbsolutePath(), fs.cachesDirectory());
        File save = new File(fs.filesDirectory(), "save.bin");
        assertFalse(fs.fileExists(save.getPath()));
        assertTrue(save.createNewFile());
        assertTrue(fs.fileExists(save.getPath()));
        // Removed so the created file does not stay in the files directory.
        save.delete();
        // Passes only if beep.wav is packaged among the assets the test can see.
        assertTrue(fs.assetExists("beep.wav"));
        assertFalse(fs.assetExists("missing.wav"));
        assertSame(activity.getApplicationContext().getAssets(), fs.assetManager());
    }
}
