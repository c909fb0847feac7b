/*
 * Robolectric tests of the audio cache's download path against a local HTTP server that serves one
 * fixed body on three paths, changing only the status code and content type. Each test builds or
 * binds an AudioCacheService and queues a download. It then runs the FileDownloader, loader or
 * updater itself through Broadcasts.startNext and waits for the status broadcasts through the
 * Broadcasts helper. The server counts requests, so a test can tell whether a cached URI was
 * fetched again. Setup resets the shared Broadcasts state before starting the server, and teardown
 * stops it and turns the network back on.
 */
package com.telroto.serpientes;

import android.app.Application;
import android.app.PendingIntent;
import android.content.Intent;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import static com.telroto.serpientes.AudioCacheServiceTest.CACHE_BROADCAST;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheDownloadTest {
    /**
     * Every path answers with these bytes, even the HTML page and the 404, so a failed download
     * can't be told apart by its body, and a saved file can be compared byte for byte.
     */
    private static final byte[] SONG = "not really an mp3, but bytes all the same".getBytes();

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Counts requests on all paths; the server handlers run on the server's threads, so an atomic
     * counter is used.
     */
    private final AtomicInteger fetches = new AtomicInteger();
    private HttpServer server;

    @Before
    public void startServer() throws IOException, ReflectiveOperationException {
        Broadcasts.reset();
        // Port 0 lets the system pick a free port, which url() reads back from the running server.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/song.mp3", exchange -> answer(exchange, 200, "audio/mpeg"));
        server.createContext("/page.html", exchange -> answer(exchange, 200, "text/html; charset=utf-8"));
        server.createContext("/missing.mp3", exchange -> answer(exchange, 404, "audio/mpeg"));
        server.start();
    }

    private void answer(HttpExchange exchange, int code, String type) throws IOException {
        fetches.incrementAndGet();
        exchange.getResponseHeaders().set("Content-Type", type);
        // The declared length is SONG.length, so it must match the bytes written below or the
        // exchange ends short or too long.
        exchange.sendResponseHeaders(code, SONG.length);

        OutputStream body = exchange.getResponseBody();

        body.write(SONG);
        body.close();
    }

    @After
    public void stopServer() {
        server.stop(0);
        // Restored after every test, because noDownloadForAnEmptyKeyOrWithoutNetwork turns the
        // network off and later tests expect it on.
        Broadcasts.setNetwork(app, true);
    }

    private String url(String path) {
        // The nanoTime query makes every call a new cache key, so no test finds a URI that an
        // earlier test cached; contexts match on the path, so the query doesn't change which
        // handler answers.
        return "http://127.0.0.1:" + server.getAddress().getPort() + path + "?" + System.nanoTime();
    }

    private Intent download(String uri) {
        return new Intent("com.telroto.serpientes.AudioCache.action.DOWNLOAD", null, app, AudioCacheService.class)
            .putExtra("com.telroto.serpientes.extra.FROM_URI", uri);
    }

    /**
     * Keeps only STATUS_CHANGE broadcasts, in the order received, and collects their STATUS
     * extras, so a test can check the whole sequence of states.
     */
    private static List<String> statuses(Broadcasts broadcasts) {
        List<String> statuses = new ArrayList<>();

        broadcasts.events();

        for (Intent intent : broadcasts.received) {
            if (intent.getAction().endsWith("STATUS_CHANGE")) {
                statuses.add(intent.getStringExtra("com.telroto.serpientes.extra.STATUS"));
            }
        }

        return statuses;
    }

    @Test
    public void downloadFetchesANewUriIntoTheCache() throws Exception {
        Broadcasts broadcasts = new Broadcasts(app, CACHE_BROADCAST, "STATUS_CHANGE", "DOWNLOADING", "DOWNLOADED");
        String uri = url("/song.mp3");
        PendingIntent autoplay = PendingIntent.getBroadcast(app, 0, new Intent("test.AUTOPLAY"), PendingIntent.FLAG_IMMUTABLE);
        // startCommand delivers the DOWNLOAD intent with startId 1, as if the system had started
        // the service with it.
        AudioCacheService service = Robolectric.buildService(AudioCacheService.class, download(uri)
            .putExtra("com.telroto.serpientes.extra.AUTOPLAY", true)
            .putExtra("com.telroto.serpientes.extra.AUTOPLAY_INTENT", autoplay)).create().startCommand(0, 1).get();

        // The service is in the foreground as soon as the download is queued, before any fetch
        // happens.
        assertNotNull(shadowOf(service).getLastForegroundNotification());
        // FileDownloader doesn't run by itself here; the test starts it explicitly so the download
        // can proceed.
        Broadcasts.startNext(FileDownloader.class);

        Intent downloaded = broadcasts.await("DOWNLOADED");
        String path = service.getItemPath(uri);

        // An item goes QUEUED, then DOWNLOADING, then DOWNLOADED, and no state is skipped or
        // repeated.
        assertEquals(Arrays.asList("QUEUED", "DOWNLOADING", "DOWNLOADED"), statuses(broadcasts));
        assertTrue(broadcasts.events().contains("DOWNLOADING"));
        assertEquals(path, downloaded.getStringExtra("com.telroto.serpientes.extra.TO_PATH"));
        assertTrue(path.startsWith(service.getCacheDirectory()));
        assertEquals(uri, service.getItemKey(path));
        assertArrayEquals(SONG, Files.readAllBytes(new File(path).toPath()));
        assertTrue(service.isCached(uri));
        // The autoplay PendingIntent is fired when the download ends, and is recognised by its
        // test action.
        assertTrue(shadowOf(app).getBroadcastIntents().stream().anyMatch(intent -> "test.AUTOPLAY".equals(intent.getAction())));
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void aCachedUriIsFetchedAgainOnlyWithOverwrite() throws Exception {
        Broadcasts broadcasts = new Broadcasts(app, CACHE_BROADCAST, "DOWNLOADED", "ALREADY_IN_CACHE");
        String uri = url("/song.mp3");
        AudioCacheService service = Robolectric.buildService(AudioCacheService.class, download(uri)).create().startCommand(0, 1).get();

        Broadcasts.startNext(FileDownloader.class);
        broadcasts.await("DOWNLOADED");
        // Same URI again, without OVERWRITE, after it is cached.
        service.onStartCommand(download(uri), 0, 2);

        assertEquals(uri, broadcasts.await("ALREADY_IN_CACHE").getStringExtra("com.telroto.serpientes.extra.FROM_URI"));
        // No FileDownloader was started, and the server still saw one request.
        assertNull(shadowOf(app).getNextStartedService());
        assertEquals(1, fetches.get());

        // OVERWRITE forces a fresh fetch of a cached URI, so the count goes from 1 to 2.
        service.onStartCommand(download(uri).putExtra("com.telroto.serpientes.extra.OVERWRITE", true), 0, 3);
        Broadcasts.startNext(FileDownloader.class);
        broadcasts.await("DOWNLOADED");
        assertEquals(2, fetches.get());
    }

    @Test
    public void htmlOrAnHttpErrorEndsInErrorWithNoFile() throws Exception {
        Broadcasts broadcasts = new Broadcasts(app, CACHE_BROADCAST, "ERROR");
        AudioCacheService service = AudioCacheServiceTest.bind(app);

        // One URL fails on content type and the other on status code; both send the same bytes, so
        // each must be rejected on its headers alone.
        for (String uri : Arrays.asList(url("/page.html"), url("/missing.mp3"))) {
            assertTrue(service.queueDownload(uri));
            Broadcasts.startNext(FileDownloader.class);
            broadcasts.await("ERROR");

            // The item stays in the cache in state ERROR instead of being removed, but no file is
            // left behind.
            assertEquals(CacheItem.CacheState.ERROR, service.getItem(uri).state);
            assertFalse(new File(service.getItemPath(uri)).exists());
            assertFalse(service.isCached(uri));
        }

        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void noDownloadForAnEmptyKeyOrWithoutNetwork() {
        AudioCacheService service = AudioCacheServiceTest.bind(app);

        // An empty key is refused even with the network up; the second call is refused only
        // because the network is off.
        assertFalse(service.download("", false, false, null));
        Broadcasts.setNetwork(app, false);
        assertFalse(service.download(url("/song.mp3"), false, false, null));

        assertNull(shadowOf(app).getNextStartedService());
        assertNull(shadowOf(service).getLastForegroundNotification());
    }

    @Test
    public void aDownloadEndingAfterASwitchIsRecordedInItsOwnCacheFile() throws Exception {
        Broadcasts broadcasts = new Broadcasts(app, CACHE_BROADCAST, "DOWNLOADED");
        AudioCacheService service = AudioCacheServiceTest.bind(app);
        String uri = url("/song.mp3");

        service.switchCache("first.cache", false);
        Broadcasts.startNext(AudioCacheLoader.class);
        assertTrue(service.queueDownload(uri));

        // The downloader's intent is taken before the switch, so the download can be run after the
        // cache has changed.
        Intent downloadIntent = shadowOf(app).getNextStartedService();

        service.switchCache("second.cache", false);
        Broadcasts.startNext(AudioCacheLoader.class);
        // Runs the download on this thread through onHandleIntent, so it finishes while
        // second.cache is current.
        Robolectric.buildService(FileDownloader.class, downloadIntent).create().get().onHandleIntent(downloadIntent);
        broadcasts.events();

        // The result goes to an AudioCacheUpdater, which writes it into the file of the cache that
        // queued it.
        AudioCacheUpdater updater = Broadcasts.startNext(AudioCacheUpdater.class);

        assertNotNull(shadowOf(updater).getLastForegroundNotification());
        assertEquals(uri, broadcasts.await("DOWNLOADED").getStringExtra("com.telroto.serpientes.extra.FROM_URI"));

        AudioCacheMap first = AudioCacheFilesTest.readCacheFile(app, "first.cache");

        assertTrue(first.isCached(uri));
        assertArrayEquals(SONG, Files.readAllBytes(new File(first.getPath(uri)).toPath()));
        // The finished item lands in first.cache, and the current second.cache never gets it.
        assertFalse(service.containsItem(uri));
        assertTrue(shadowOf(service).isForegroundStopped());
    }
}
