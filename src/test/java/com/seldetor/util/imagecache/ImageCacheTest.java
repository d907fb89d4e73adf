/*
 * Tests the thumbnail cache: disk file names are the MD5 hex of the key. A page thumbnail stored
 * through ImageCache must land at the file ThumbFile names, read back pixel for pixel, and be gone
 * from disk and memory once removed.
 */
package com.seldetor.util.imagecache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;

import com.seldetor.config.Global;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
// A plain Application: the cache needs only a context, not the app's start-up.
@Config(application = Application.class)
public class ImageCacheTest {

    @Test
    public void diskKeyIsTheMd5HexOfTheKeySoFileNamesSurviveRestarts() {
        // Thumbnails on disk are named by this hash; a different hash would orphan them.
        assertEquals("900150983cd24fb0d6963f7d28e17f72", ImageCache.hashKeyForDisk("abc"));
        assertEquals("d41d8cd98f00b204e9800998ecf8427e", ImageCache.hashKeyForDisk(""));
    }

    @Test
    public void pageThumbnailIsStoredWhereThumbFilePointsAndReadBackFromDisk() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // Points the page thumbnail folder at the cache's own folder, so the file
        // ThumbFile.getPageThumb names and the entry written below are in the same place.
        Global.PAGE_THUMB_DIR = ImageCache.getExternalCacheDir(context, Global.PAGE_THUMB_FOLDER_NAME).getPath();
        ImageCache.ImageCacheParams params = new ImageCache.ImageCacheParams(context, Global.PAGE_THUMB_FOLDER_NAME);
        ImageCache cache = ImageCache.findOrCreateCache(params, true);
        // Initialised explicitly so the bitmap added below also goes to disk, which the isFile
        // check needs.
        cache.initDiskCache();

        File pdf = File.createTempFile("book", ".pdf");
        // The key names page 2 of this PDF, the same file and page that getPageThumb is asked
        // about below.
        String key = new ThumbFile(pdf, 2).getKey();
        // A small 3 by 2 bitmap with two coloured pixels shows whether the read-back image keeps
        // its size and pixel positions.
        Bitmap bitmap = Bitmap.createBitmap(3, 2, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.WHITE);
        bitmap.setPixel(1, 0, Color.RED);
        bitmap.setPixel(2, 1, Color.BLUE);
        cache.addBitmapToCache(key, bitmap);

        // FileManager.deletePageThumb deletes this file, so it must be the cache entry.
        File thumb = ThumbFile.getPageThumb(pdf.getPath(), 2);
        assertTrue(thumb.isFile());

        Bitmap read = cache.getBitmapFromDiskCache(key);
        assertNotNull(read);
        assertEquals(3, read.getWidth());
        assertEquals(2, read.getHeight());
        assertEquals(Color.RED, read.getPixel(1, 0));
        assertEquals(Color.BLUE, read.getPixel(2, 1));
        assertEquals(Color.WHITE, read.getPixel(0, 1));

        // Removal must delete the file and drop the memory entry too.
        cache.removeImageFromCache(key);
        assertFalse(thumb.exists());
        assertNull(cache.getBitmapFromDiskCache(key));
        assertNull(cache.getBitmapFromMemCache(key));
    }
}
