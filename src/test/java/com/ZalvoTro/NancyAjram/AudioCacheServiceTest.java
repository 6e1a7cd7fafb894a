/*
 * Tests of AudioCacheService against a local HTTP server whose handler picks its response by path.
 * /page is served as HTML, /missing returns 404, /slow stalls halfway through until the latch
 * opens, and every other path returns the current body as audio. The service under test is only
 * created; the work it hands off goes through services it starts, which startNext builds and runs
 * one at a time. That work runs off the test thread, so waitFor polls the expected state while
 * idling the main looper. Broadcasts are read back in send order to check status changes, errors
 * and saves.
 */
package com.ZalvoTro.NancyAjram;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.Intent;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;

/** Downloads come from a server on 127.0.0.1 started here. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * The default response body. served is volatile because the server thread reads it while one
     * test replaces it.
     */
    private static final byte[] TONE = "RIFF tone data".getBytes();
    /**
     * Holds the /slow response open. tearDown opens it so that a blocked handler thread can finish
     * before the server stops.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    private volatile byte[] served = TONE;
    private HttpServer server;
    private String base;
    private ServiceController<AudioCacheService> controller;
    private AudioCacheService service;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system pick a free port, and a backlog of 0 takes the system default.
        // base is built from the port actually bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            exchange.getResponseHeaders().add("Content-Type", path.equals("/page") ? "text/html; charset=UTF-8" : "audio/x-wav");
            // A response length of 0 sends the body chunked with no length given. For /missing the
            // body is still written after the 404 status.
            exchange.sendResponseHeaders(path.equals("/missing") ? 404 : 200, 0);
            OutputStream body = exchange.getResponseBody();
            body.write(served);
            body.flush();
            // The first part is flushed before blocking, so the client can reach DOWNLOADING while
            // the rest waits on the latch.
            if (path.equals("/slow")) {
                try {
                    release.await();
                } catch (InterruptedException e) {
                    throw new RuntimeException(e);
                }
                body.write(TONE);
            }
            body.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        // The service is only created and is never sent a start command; its handed-off work
        // reaches the test as started-service intents.
        controller = Robolectric.buildService(AudioCacheService.class).create();
        service = controller.get();
    }

    @After
    public void tearDown() {
        release.countDown();
        server.stop(0);
    }

    /** Runs the service that the code under test started last, as the system would. */
    private static ServiceController<? extends Service> startNext() throws Exception {
        // Takes the next service intent the app started, builds that class from the intent's
        // component name, then creates it and delivers the intent with flags 0 and start id 1.
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        Class<? extends Service> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
        return Robolectric.buildService(type, intent).create().startCommand(0, 1);
    }

    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        // Polls up to 500 times at 10 ms each, about five seconds in all. Each pass idles the main
        // looper so that posted work and broadcasts run, and the final assert fails the test if
        // the condition never holds.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.getAsBoolean());
    }

    private static List<String> broadcasts(String action, String extra) {
        List<String> values = new ArrayList<>();
        for (Intent intent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            if (action.equals(intent.getAction())) {
                values.add(intent.getStringExtra(extra));
            }
        }
        return values;
    }

    private String download(String path) throws Exception {
        String uri = base + path;
        // Asks for a download without overwrite. The call must return true, and the start it
        // triggers is then run.
        assertTrue(service.download(uri, false, false));
        startNext();
        return uri;
    }

    @Test
    public void downloadsIntoTheCacheAndSavesTheIndexForTheNextService() throws Exception {
        // Loading the index file is queued and run; the wait ends once the service has taken
        // test_cache.dat as its cache file name.
        service.queueLoad("test_cache.dat");
        startNext();
        waitFor(() -> "test_cache.dat".equals(service.cacheFileName));

        String uri = download("/track.wav");
        waitFor(() -> service.getStatus(uri) == DownloadStatus.DOWNLOADED);
        assertTrue(service.isCached(uri));
        File file = new File(service.getFilePath(uri));
        assertArrayEquals(TONE, Files.readAllBytes(file.toPath()));
        // A successful download sends exactly three status broadcasts, in this order.
        assertEquals("[QUEUED, DOWNLOADING, DOWNLOADED]",
                broadcasts("com.ZalvoTro.NancyAjram.AudioCache.broadcast.STATUS_CHANGE", "com.ZalvoTro.NancyAjram.extra.STATUS").toString());

        // Destroying the service starts a saver, whose SAVED broadcast names the index file. A
        // fresh service loading that file then finds the uri cached at the same path.
        controller.destroy();
        startNext();
        waitFor(() -> broadcasts("com.ZalvoTro.NancyAjram.AudioCacheSaver.broadcast.SAVED", "com.ZalvoTro.NancyAjram.extra.FILENAME").contains("test_cache.dat"));

        AudioCacheService next = Robolectric.buildService(AudioCacheService.class).create().get();
        next.queueLoad("test_cache.dat");
        startNext();
        waitFor(() -> next.isCached(uri));
        assertEquals(file.getPath(), next.getFilePath(uri));
        file.delete();
    }

    @Test
    public void aWebPageOrAnErrorStatusIsNotCached() throws Exception {
        // Both the HTML page and the 404 end in ERROR with no file and an ERROR broadcast naming
        // the uri. Index 1 picks the /missing message, since /page was requested first.
        for (String path : new String[] {"/page", "/missing"}) {
            String uri = download(path);
            waitFor(() -> service.getStatus(uri) == DownloadStatus.ERROR);
            assertFalse(service.isCached(uri));
            assertFalse(new File(service.getFilePath(uri)).exists());
            assertTrue(broadcasts("com.ZalvoTro.NancyAjram.AudioCache.broadcast.ERROR", "com.ZalvoTro.NancyAjram.extra.FILE").contains(uri));
        }
        assertEquals("HTTP 404 Not Found", broadcasts("com.ZalvoTro.NancyAjram.AudioCache.broadcast.ERROR", "com.ZalvoTro.NancyAjram.extra.ERROR_MESSAGE").get(1));
    }

    @Test
    public void cancelDuringADownloadEndsCancelled() throws Exception {
        String uri = base + "/slow";
        service.download(uri, false, false);
        ServiceController<? extends Service> downloader = startNext();
        waitFor(() -> service.getStatus(uri) == DownloadStatus.DOWNLOADING);

        // Cancelling sends another start, which is delivered to the same downloader as start id 2
        // while /slow is still blocked. Opening the latch then lets the transfer go on, and it
        // must end CANCELLED with no file.
        service.cancelDownload(uri);
        downloader.withIntent(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()).startCommand(0, 2);
        release.countDown();
        waitFor(() -> service.getStatus(uri) == DownloadStatus.CANCELLED);
        assertFalse(service.isCached(uri));
        assertFalse(new File(service.getFilePath(uri)).exists());
    }

    @Test
    public void onlyADownloadWithOverwriteFetchesACachedFileAgain() throws Exception {
        String uri = download("/track.wav");
        waitFor(() -> service.isCached(uri));
        File file = new File(service.getFilePath(uri));
        // The server body changes, so a second fetch can be told apart from the cached copy.
        served = "RIFF another tone".getBytes();

        // Without overwrite the call still returns true but only broadcasts ALREADY_IN_CACHE with
        // the existing path. With overwrite, the file at the same path is fetched again and holds
        // the new bytes.
        assertTrue(service.download(uri, false, false));
        assertEquals("[" + file.getPath() + "]",
                broadcasts("com.ZalvoTro.NancyAjram.AudioCache.broadcast.ALREADY_IN_CACHE", "com.ZalvoTro.NancyAjram.extra.TO_PATH").toString());
        assertTrue(service.download(uri, true, false));
        startNext();
        waitFor(() -> service.getStatus(uri) == DownloadStatus.DOWNLOADED);
        assertEquals(file.getPath(), service.getFilePath(uri));
        assertArrayEquals(served, Files.readAllBytes(file.toPath()));
    }

    @Test
    public void deleteCachedFileRemovesTheFile() throws Exception {
        String uri = download("/track.wav");
        waitFor(() -> service.isCached(uri));
        File file = new File(service.getFilePath(uri));
        assertTrue(file.exists());

        // The cached state changes only later, so the test waits for it; afterwards the file is
        // gone and the status is back to READY.
        assertTrue(service.deleteCachedFile(uri));
        waitFor(() -> !service.isCached(uri));
        assertFalse(file.exists());
        assertEquals(DownloadStatus.READY, service.getStatus(uri));
    }
}
