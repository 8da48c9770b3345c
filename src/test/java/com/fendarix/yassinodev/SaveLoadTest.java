/*
 * Checks that the cache service writes item state to a file and restores it. Items set on one
 * service must come back in a fresh service. A file with an unknown state name must produce ERROR
 * and no LOADED. requestLoad must save the current file before loading the next one, and
 * destroying the service must write the loaded file. Each test sends a command or a binder call,
 * runs the service that the command started, and then polls the recorded broadcasts with await.
 */
package com.fendarix.yassinodev;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
public class SaveLoadTest extends ServiceTestSupport {

    private void load(AudioCacheService service, String filename) throws Exception {
        // The command is expected to start a service, so runStartedService must follow it. Without
        // that, getNextStartedService returns nothing and the LOADED broadcast never arrives.
        service.onStartCommand(action("LOAD_CACHE").putExtra(EXTRA + "FILENAME", filename), 0, 2);
        runStartedService();
    }

    private void awaitLoaded(String filename) throws InterruptedException {
        // Matching on the filename extra means an earlier LOADED broadcast, such as the one for
        // a.dat in requestLoadSavesTheCurrentFileFirst, cannot satisfy a wait for a later file.
        await(() -> received(AUDIO_CACHE + "broadcast.LOADED").stream()
                .anyMatch(intent -> filename.equals(intent.getStringExtra(EXTRA + "FILENAME"))));
    }

    @Test
    public void savedCacheLoadsInANewService() throws Exception {
        AudioCacheService service = startCacheService().get();
        service.setItemPath("http://host/a.mp3", "/cache/a.mp3");
        service.setItemDownloaded("http://host/a.mp3", true);
        service.setItemStatus("http://host/a.mp3", CacheState.DOWNLOADED);
        service.setItemPath("http://host/b.mp3", "/cache/b.mp3");
        // b gets a path and ERROR but no downloaded flag, so after loading the path and state must
        // survive while isCached stays false.
        service.setItemStatus("http://host/b.mp3", CacheState.ERROR);
        service.onStartCommand(action("SAVE_CACHE").putExtra(EXTRA + "FILENAME", "c.dat"), 0, 2);
        runStartedService();
        await(() -> !received(AUDIO_CACHE + "broadcast.SAVED").isEmpty());
        // This SAVE_CACHE has no filename extra, so the test waits for the default file name to
        // appear in the app's file directory.
        service.onStartCommand(action("SAVE_CACHE"), 0, 3);
        runStartedService();
        await(() -> app.getFileStreamPath("com.example.audiocache_cache.dat").exists());

        // A second instance proves the values come from c.dat and not from the first service's
        // memory.
        AudioCacheService other = startCacheService().get();
        load(other, "c.dat");
        awaitLoaded("c.dat");
        assertEquals("/cache/a.mp3", other.getFilePath("http://host/a.mp3"));
        assertTrue(other.isCached("http://host/a.mp3"));
        assertEquals(CacheState.DOWNLOADED, other.getItemState("http://host/a.mp3"));
        assertEquals("/cache/b.mp3", other.getFilePath("http://host/b.mp3"));
        assertTrue(!other.isCached("http://host/b.mp3") && other.getItemState("http://host/b.mp3") == CacheState.ERROR);
    }

    @Test
    public void unreadableCacheFileIsAnError() throws Exception {
        // Builds one record by hand whose state string matches no CacheState, so reading it back
        // must fail.
        Parcel parcel = Parcel.obtain();
        parcel.writeInt(1);
        parcel.writeString("http://host/a.mp3");
        parcel.writeString("/cache/a.mp3");
        parcel.writeInt(1);
        parcel.writeString("NO_SUCH_STATE");
        // Mode 0 is Context.MODE_PRIVATE, and the file goes into the app's file directory, the
        // same place the saves above write to.
        try (FileOutputStream out = app.openFileOutput("bad.dat", 0)) {
            out.write(parcel.marshall());
        }
        AudioCacheService service = startCacheService().get();
        load(service, "bad.dat");
        await(() -> !received(AUDIO_CACHE + "broadcast.ERROR").isEmpty());
        // ERROR alone is not enough; a load that fails partway must not also report LOADED.
        assertTrue(received(AUDIO_CACHE + "broadcast.LOADED").isEmpty());
    }

    @Test
    public void requestLoadSavesTheCurrentFileFirst() throws Exception {
        // Calls requestLoad through the binder's service object instead of an intent, so it only
        // queues a started service, which the runStartedService calls below then execute.
        AudioCacheService service = ((ServiceBinder) startCacheService().get().onBind(action("START"))).getService();
        service.requestLoad("a.dat");
        runStartedService();
        awaitLoaded("a.dat");

        service.setItemStatus("http://host/a.mp3", CacheState.READY);
        service.requestLoad("b.dat");
        // The first started service only saves a.dat, so a.dat must exist once SAVED arrives,
        // before b.dat is loaded.
        runStartedService();
        await(() -> !received(AUDIO_CACHE + "broadcast.SAVED").isEmpty());
        assertTrue(app.getFileStreamPath("a.dat").exists());
        runStartedService();
        awaitLoaded("b.dat");
        // The READY state set while a.dat was current must not carry over after the switch to
        // b.dat.
        assertEquals(CacheState.NONE, service.getItemState("http://host/a.mp3"));
    }

    @Test
    public void destroySavesTheCurrentFile() throws Exception {
        ServiceController<AudioCacheService> controller = startCacheService();
        load(controller.get(), "d.dat");
        awaitLoaded("d.dat");
        controller.destroy();
        // Destroying the service is expected to start the save as a new service, which has to be
        // run before d.dat can appear.
        runStartedService();
        await(() -> app.getFileStreamPath("d.dat").exists());
    }
}
