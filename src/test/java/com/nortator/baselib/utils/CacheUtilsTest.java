/*
 * Writes a small bitmap twice, once to a named file under the share-image folder and once to a
 * timestamped file under CacheUtils' root, then checks that deleteRecursive removes the whole
 * folder or a single file.
 */
package com.nortator.baselib.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.graphics.Bitmap;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class CacheUtilsTest {

    @Test
    public void savedBitmapsAreDeletedWithTheirFolder() {
        Application context = RuntimeEnvironment.getApplication();
        Bitmap bitmap = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
        File cacheDir = new File(context.getCacheDir(), "procalendar");

        String saved = CacheUtils.saveBitmap(cacheDir.getAbsolutePath() + "/" + CacheUtils.SHARE_IMAGE_DIR, "a.png", bitmap);
        // The saved path is the folder, a slash and the file name; the literal spells out
        // SHARE_IMAGE_DIR.
        assertEquals(cacheDir.getAbsolutePath() + "/分享的图片/a.png", saved);
        assertTrue(new File(saved).length() > 0);
        String timestamped = CacheUtils.saveBitmapToCache(bitmap);
        assertTrue(timestamped.startsWith(CacheUtils.getRootDir()) && new File(timestamped).isFile());

        // A null target means the app cache's "procalendar" folder, removed with all it holds.
        CacheUtils.deleteRecursive(context, null);
        assertFalse(cacheDir.exists());
        // A file target is deleted too; this check holds whether or not the folder removal already
        // took the file.
        CacheUtils.deleteRecursive(context, new File(timestamped));
        assertFalse(new File(timestamped).exists());
    }
}
