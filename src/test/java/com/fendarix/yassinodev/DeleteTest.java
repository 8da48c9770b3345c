/*
 * Tests the DELETE command. With the file in place, it is removed, and the item goes back to READY
 * and not cached, with a DELETED broadcast. With the file already gone, the item ends up not
 * cached and no DELETED is sent.
 */
package com.fendarix.yassinodev;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class DeleteTest extends ServiceTestSupport {

    /**
     * Puts an empty file at the URI's temp path and records it as downloaded, mimicking what a
     * finished download leaves.
     */
    private File cached(AudioCacheService service, String uri) throws Exception {
        File file = new File(service.getTempPath(uri));
        // The cache folder may not exist yet in the test's storage.
        file.getParentFile().mkdirs();
        assertTrue(file.createNewFile());
        service.setItemPath(uri, file.getPath());
        service.setItemDownloaded(uri, true);
        return file;
    }

    @Test
    public void deleteRemovesTheCachedFile() throws Exception {
        AudioCacheService service = startCacheService().get();
        File file = cached(service, "http://host/a.mp3");
        service.onStartCommand(action("DELETE").putExtra(EXTRA + "FROM_URI", "http://host/a.mp3"), 0, 2);
        // DeleteFileTask deletes off the main thread and reports back later, so the test waits for
        // the broadcast.
        await(() -> !received(AUDIO_CACHE + "broadcast.DELETED").isEmpty());

        Intent deleted = received(AUDIO_CACHE + "broadcast.DELETED").get(0);
        assertEquals("http://host/a.mp3", deleted.getStringExtra(EXTRA + "FROM_URI"));
        assertEquals(file.getPath(), deleted.getStringExtra(EXTRA + "TO_PATH"));
        assertFalse(file.exists() || service.isCached("http://host/a.mp3"));
        assertEquals(CacheState.READY, service.getItemState("http://host/a.mp3"));
    }

    @Test
    public void deleteOfAFileAlreadyGoneOnlyResetsTheItem() throws Exception {
        AudioCacheService service = startCacheService().get();
        // With the file removed first, File.delete in DeleteFileTask returns false, so
        // DeleteFileCallback sends no DELETED broadcast.
        assertTrue(cached(service, "http://host/b.mp3").delete());
        service.onStartCommand(action("DELETE").putExtra(EXTRA + "FROM_URI", "http://host/b.mp3"), 0, 2);
        // Drains queued main-looper work before the asserts.
        shadowOf(Looper.getMainLooper()).idle();

        assertFalse(service.isCached("http://host/b.mp3"));
        assertTrue(received(AUDIO_CACHE + "broadcast.DELETED").isEmpty());
    }
}
