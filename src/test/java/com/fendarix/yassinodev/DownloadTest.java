/*
 * Exercises the service's DOWNLOAD and cancel paths, and FileDownloader directly, against an
 * in-process HTTP server on a free loopback port. The server answers from the files map, returns
 * 404 for unknown paths, sends an HTML type for /page.mp3, and stalls /slow.mp3 halfway until
 * release opens. Tests send a DOWNLOAD intent, run the started downloader with runStartedService,
 * and then check the recorded broadcasts and files on disk.
 */
package com.fendarix.yassinodev;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;

@RunWith(RobolectricTestRunner.class)
public class DownloadTest extends ServiceTestSupport {
    private HttpServer server;
    /**
     * A concurrent map because handlers run on the server's pool threads while the tests put
     * bodies from the test thread.
     */
    private final Map<String, byte[]> files = new ConcurrentHashMap<>();
    /**
     * Holds back the second half of /slow.mp3; it is counted down in the cancel test and again in
     * stop, so no handler stays parked.
     */
    private final CountDownLatch release = new CountDownLatch(1);

    @Before
    public void serve() throws Exception {
        // Port 0 lets the system pick a free port, which url() reads back.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // A cached pool, so the blocked /slow.mp3 handler does not hold up other requests.
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            byte[] body = files.get(path);
            try (OutputStream out = exchange.getResponseBody()) {
                if (path.equals("/page.mp3")) {
                    exchange.getResponseHeaders().add("Content-Type", "text/html; charset=utf-8");
                    // The -1 length means no body; the text/html type leads to the "Unacceptable
                    // content-type." error checked below.
                    exchange.sendResponseHeaders(HttpURLConnection.HTTP_OK, -1);
                } else if (path.equals("/slow.mp3")) {
                    // Announces 200000 bytes but sends only 100000 before waiting, so the client
                    // has partial data on disk and is still reading.
                    exchange.sendResponseHeaders(HttpURLConnection.HTTP_OK, 200000);
                    out.write(new byte[100000]);
                    out.flush();
                    release.await();
                    out.write(new byte[100000]);
                } else if (body == null) {
                    // 404 is at least HTTP_BAD_REQUEST, so writeResponse throws an IOException
                    // whose message contains "404".
                    exchange.sendResponseHeaders(HttpURLConnection.HTTP_NOT_FOUND, -1);
                } else {
                    exchange.getResponseHeaders().add("Content-Type", "audio/mpeg");
                    exchange.sendResponseHeaders(HttpURLConnection.HTTP_OK, body.length);
                    out.write(body);
                }
            } catch (Exception e) {
                // the client went away
            }
        });
        server.start();
    }

    @After
    public void stop() {
        // Opens the latch before stopping, so a handler still blocked on /slow.mp3 can finish.
        release.countDown();
        server.stop(0);
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    private void download(AudioCacheService service, String uri, boolean overwrite) {
        Intent intent = action("DOWNLOAD").putExtra(EXTRA + "FROM_URI", uri)
                .putExtra(EXTRA + "OVERWRITE", overwrite).putExtra(EXTRA + "AUTOPLAY", true);
        service.onStartCommand(intent, 0, 2);
    }

    private void downloadAndRun(AudioCacheService service, String uri, boolean overwrite) throws Exception {
        // Counts DOWNLOADED broadcasts first, so the wait below ends on this download's broadcast
        // and not an earlier one.
        int done = received(AUDIO_CACHE + "broadcast.DOWNLOADED").size();
        download(service, uri, overwrite);
        runStartedService();
        await(() -> received(AUDIO_CACHE + "broadcast.DOWNLOADED").size() > done);
    }

    @Test
    public void downloadsIntoTheCacheAndKnowsWhatIsCached() throws Exception {
        AudioCacheService service = startCacheService().get();
        files.put("/a.mp3", new byte[] {1, 2, 3});
        files.put("/b.mp3", new byte[] {4, 5});
        downloadAndRun(service, url("/a.mp3"), false);
        downloadAndRun(service, url("/b.mp3"), false);

        assertArrayEquals(new byte[] {1, 2, 3}, Files.readAllBytes(new File(service.getFilePath(url("/a.mp3"))).toPath()));
        assertArrayEquals(new byte[] {4, 5}, Files.readAllBytes(new File(service.getFilePath(url("/b.mp3"))).toPath()));
        assertTrue(service.isCached(url("/a.mp3")) && service.isCached(url("/b.mp3")));
        // Index 0 is the first download, a.mp3, and its TO_PATH must match the path the map
        // recorded.
        Intent downloading = received(AUDIO_CACHE + "broadcast.DOWNLOADING").get(0);
        assertEquals(url("/a.mp3"), downloading.getStringExtra(EXTRA + "FROM_URI"));
        assertEquals(service.getFilePath(url("/a.mp3")), downloading.getStringExtra(EXTRA + "TO_PATH"));
        // Index 1 is the second DOWNLOADED, for b.mp3, and it carries the AUTOPLAY flag set in
        // download().
        Intent downloaded = received(AUDIO_CACHE + "broadcast.DOWNLOADED").get(1);
        assertEquals(url("/b.mp3"), downloaded.getStringExtra(EXTRA + "FROM_URI"));
        assertEquals(service.getFilePath(url("/b.mp3")), downloaded.getStringExtra(EXTRA + "TO_PATH"));
        assertTrue(downloaded.getBooleanExtra(EXTRA + "AUTOPLAY", false));

        // Without OVERWRITE, an item already cached gets ALREADY_IN_CACHE, so no downloader is run
        // and only the main looper is drained.
        download(service, url("/a.mp3"), false);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(url("/a.mp3"), received(AUDIO_CACHE + "broadcast.ALREADY_IN_CACHE").get(0).getStringExtra(EXTRA + "FROM_URI"));

        // A new body requested with OVERWRITE true must replace the cached bytes.
        files.put("/a.mp3", new byte[] {9});
        downloadAndRun(service, url("/a.mp3"), true);
        assertArrayEquals(new byte[] {9}, Files.readAllBytes(new File(service.getFilePath(url("/a.mp3"))).toPath()));
    }

    @Test
    public void failedDownloadsReportTheirError() throws Exception {
        AudioCacheService service = startCacheService().get();
        // Covers both failure kinds: a 404 and an HTML response under an .mp3 name.
        for (String path : new String[] {"/missing.mp3", "/page.mp3"}) {
            download(service, url(path), false);
            runStartedService();
            await(() -> service.getItemState(url(path)) == CacheState.ERROR);
            // No file may be left at the item's path in either failure case.
            assertFalse(new File(service.getFilePath(url(path))).exists());
        }
        // ERROR broadcasts arrive in loop order, so the 404 comes first.
        assertTrue(received(AUDIO_CACHE + "broadcast.ERROR").get(0).getStringExtra(EXTRA + "ERROR_MESSAGE").contains("404"));
        assertEquals("Unacceptable content-type.", received(AUDIO_CACHE + "broadcast.ERROR").get(1).getStringExtra(EXTRA + "ERROR_MESSAGE"));

        // A FileDownloader started without TO_PATH must fail with the invalid-parameters message;
        // the test waits for it as the third downloader ERROR, index 2.
        Robolectric.buildService(FileDownloader.class, new Intent(app, FileDownloader.class)
                .putExtra(EXTRA + "FROM_URI", url("/a.mp3"))).create().startCommand(0, 1);
        await(() -> received(DOWNLOADER + "broadcast.ERROR").size() == 3);
        assertEquals(app.getString(R.string.error_invalid_parameters),
                received(DOWNLOADER + "broadcast.ERROR").get(2).getStringExtra(EXTRA + "ERROR_MESSAGE"));
    }

    @Test
    public void cancelStopsTheRunningDownload() throws Exception {
        AudioCacheService service = startCacheService().get();
        String uri = url("/slow.mp3");
        download(service, uri, false);
        ServiceController<? extends android.app.Service> downloader = runStartedService();
        File file = new File(service.getFilePath(uri));
        // Waits until bytes are on disk, so the cancel hits a transfer that is really running.
        await(() -> service.getItemState(uri) == CacheState.DOWNLOADING && file.exists());

        // The started-service intent that follows is delivered to the downloader by hand on the
        // next line, and it should make the downloader stop itself.
        service.cancelDownload(uri);
        downloader.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 2);
        assertTrue(shadowOf(downloader.get()).isStoppedBySelf());
        downloader.destroy();
        // Once cancelled is set, the released read returns, the loop stops, and writeResponse
        // deletes the partial file.
        release.countDown();

        await(() -> !file.exists());
        // The item ends CANCELLED, not ERROR, and is not counted as cached.
        assertEquals(CacheState.CANCELLED, service.getItemState(uri));
        assertFalse(service.isCached(uri));
    }

    @Test
    public void folderTargetGetsTheNameFromTheUrl() throws Exception {
        files.put("/song.mp3", new byte[] {7});
        // TO_PATH names a folder, so the file name comes from the URL's last segment, song.mp3.
        File folder = app.getFilesDir();
        Robolectric.buildService(FileDownloader.class, new Intent(app, FileDownloader.class)
                .putExtra(EXTRA + "FROM_URI", url("/song.mp3"))
                .putExtra(EXTRA + "TO_PATH", folder.getPath())).create().startCommand(0, 1);
        await(() -> !received(DOWNLOADER + "broadcast.DOWNLOADED").isEmpty());
        assertArrayEquals(new byte[] {7}, Files.readAllBytes(new File(folder, "song.mp3").toPath()));
    }
}
