/*
 * Robolectric tests of the service's cache front. A fresh start has no items and sends nothing. A
 * bound client's status change reaches both the broadcast and its own listener exactly once. Temp
 * paths are stable per URI and keep the URI's extension.
 */
package com.fendarix.yassinodev;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest extends ServiceTestSupport {

    @Test
    public void startKeepsAnEmptyCache() {
        AudioCacheService service = startCacheService().get();
        assertEquals(CacheState.NONE, service.getItemState("http://host/a.mp3"));
        assertTrue(received.isEmpty());
    }

    @Test
    public void boundClientSetsStatusAndIsTold() throws Exception {
        AudioCacheService service = startCacheService().get();
        AudioCacheService bound = ((ServiceBinder) service.onBind(action("START"))).getService();
        List<String> told = new ArrayList<>();
        bound.setListener((uri, state) -> told.add(uri + " " + state));

        bound.setItemStatus("http://host/a.mp3", CacheState.READY);
        // The repeated READY is a no-op in changeState, which is why exactly one broadcast and one
        // listener call are expected below.
        bound.setItemStatus("http://host/a.mp3", CacheState.READY);
        // Waits until the first broadcast has been recorded before checking it.
        await(() -> !received.isEmpty());

        Intent change = received(AUDIO_CACHE + "broadcast.STATUS_CHANGE").get(0);
        assertEquals("http://host/a.mp3", change.getStringExtra(EXTRA + "FILE"));
        assertEquals("READY", change.getStringExtra(EXTRA + "STATUS"));
        assertEquals(1, received.size());
        assertEquals(List.of("http://host/a.mp3 READY"), told);
    }

    @Test
    public void tempPathIsOnePerUriAndKeepsTheExtension() {
        AudioCacheMap map = new AudioCacheMap();
        String a = map.getTempPath("http://host/a.mp3");
        assertEquals(a, map.getTempPath("http://host/a.mp3"));
        assertTrue(a.startsWith(map.getCacheDirPath()) && a.endsWith(".mp3"));
        // The b.ogg case checks that the extension follows the URI rather than being fixed to
        // .mp3.
        assertTrue(!a.equals(map.getTempPath("http://host/b.mp3")) && map.getTempPath("http://host/b.ogg").endsWith(".ogg"));
    }
}
