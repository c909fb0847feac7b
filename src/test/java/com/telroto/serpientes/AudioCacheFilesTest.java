/*
 * Robolectric tests of how the audio cache service saves, loads, reloads and merges its cache
 * files. Helpers write and read these files directly through AudioCacheMap in the app's private
 * files directory. This lets a test prepare a file before the service loads it, and inspect what
 * the service saved. The service hands each file job to AudioCacheSaver or AudioCacheLoader, which
 * the test starts itself with Broadcasts.startNext and then waits for a SAVED, LOADED or ERROR
 * broadcast. Shared Broadcasts state is reset before every test.
 */
package com.telroto.serpientes;

import android.app.Application;
import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;

import static com.telroto.serpientes.AudioCacheServiceTest.CACHE_BROADCAST;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheFilesTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private Broadcasts broadcasts;

    @Before
    public void freshBroadcasts() throws ReflectiveOperationException {
        Broadcasts.reset();
        broadcasts = new Broadcasts(app, CACHE_BROADCAST, "SAVED", "LOADED", "ERROR");
    }

    /** Writes a cache file with one downloaded item, as a save would. */
    private void writeCacheFile(String fileName, String key) throws IOException {
        AudioCacheMap map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);

        map.add(key, "/audio/" + key);
        // Marked downloaded so that, once loaded, the key counts as cached and not just known.
        map.setDownloaded(key, true);
        // getFileStreamPath resolves the bare file name in the app's files directory, the same
        // place the tests have the service read it from.
        map.write(app.getFileStreamPath(fileName));
    }

    /**
     * Package-private and static so AudioCacheDownloadTest can check a file the service wrote.
     */
    static AudioCacheMap readCacheFile(Application app, String fileName) throws IOException {
        AudioCacheMap map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);

        map.read(app.getFileStreamPath(fileName));

        return map;
    }

    private Intent cacheAction(String action) {
        return new Intent("com.telroto.serpientes.AudioCache.action." + action, null, app, AudioCacheService.class);
    }

    @Test
    public void saveWritesTheCacheFileUnlessNothingChanged() throws Exception {
        AudioCacheService service = AudioCacheServiceTest.bind(app);

        // Size 7 and state QUEUED are both checked after reading the saved file back.
        service.setItemStatusWithSize("key", 7, CacheItem.CacheState.QUEUED);
        service.onStartCommand(cacheAction("SAVE_CACHE").putExtra("com.telroto.serpientes.extra.FILENAME", "saved.cache"), 0, 1);

        AudioCacheSaver saver = Broadcasts.startNext(AudioCacheSaver.class);

        assertNotNull(shadowOf(saver).getLastForegroundNotification());
        assertEquals("saved.cache", broadcasts.await("SAVED").getStringExtra("com.telroto.serpientes.extra.FILENAME"));

        CacheItem item = readCacheFile(app, "saved.cache").getItem("key");

        assertEquals(7, item.size);
        assertEquals(CacheItem.CacheState.QUEUED, item.state);

        // With ONLY_IF_CHANGED and no change since the last save, the request starts no saver.
        service.onStartCommand(cacheAction("SAVE_CACHE")
            .putExtra("com.telroto.serpientes.extra.FILENAME", "saved.cache")
            .putExtra("com.telroto.serpientes.extra.ONLY_IF_CHANGED", true), 0, 2);
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void switchLoadsASavedFileAndAMissingOneGivesAnError() throws Exception {
        writeCacheFile("switch.cache", "stored");
        AudioCacheService service = AudioCacheServiceTest.bind(app);

        service.switchCache("switch.cache", false);
        Broadcasts.startNext(AudioCacheLoader.class);

        assertEquals("switch.cache", broadcasts.await("LOADED").getStringExtra("com.telroto.serpientes.extra.FILENAME"));
        assertTrue(service.isCached("stored"));
        assertEquals("/audio/stored", service.getItemPath("stored"));

        // A missing file ends in ERROR and also drops the items loaded before.
        service.switchCache("no-such.cache", false);
        Broadcasts.startNext(AudioCacheLoader.class);
        broadcasts.await("ERROR");
        assertFalse(service.containsItem("stored"));
    }

    @Test
    public void reloadReadsTheCurrentFileAgainAndKeepsNewItems() throws Exception {
        writeCacheFile("reload.cache", "first");
        AudioCacheService service = AudioCacheServiceTest.bind(app);

        service.switchCache("reload.cache", false);
        Broadcasts.startNext(AudioCacheLoader.class);
        broadcasts.await("LOADED");

        // Added after the load and not in the file, so the reload below has to keep it.
        service.setItemStatus("gathered", CacheItem.CacheState.QUEUED);
        // The file on disk now holds a different key, which the reload has to pick up.
        writeCacheFile("reload.cache", "changed");
        service.onStartCommand(cacheAction("LOAD_CACHE"), 0, 1);
        Broadcasts.startNext(AudioCacheLoader.class);
        broadcasts.await("LOADED");

        assertTrue(service.isCached("changed"));
        assertEquals(CacheItem.CacheState.QUEUED, service.getItem("gathered").state);
    }

    @Test
    public void mergeAndDeleteTakesAnotherFileIntoTheCurrentCache() throws Exception {
        writeCacheFile("other.cache", "theirs");
        AudioCacheService service = AudioCacheServiceTest.bind(app);

        // main.cache doesn't exist yet, so the load ends in ERROR, and the test then adds an item
        // of its own.
        service.switchCache("main.cache", false);
        Broadcasts.startNext(AudioCacheLoader.class);
        broadcasts.await("ERROR");
        service.setItemStatus("mine", CacheItem.CacheState.READY);

        // The loader is started directly with MERGE_AND_DELETE, and FILENAME names the file to
        // merge into the current cache.
        app.startService(new Intent(app, AudioCacheLoader.class)
            .putExtra("com.telroto.serpientes.extra.FILENAME", "other.cache")
            .putExtra("com.telroto.serpientes.extra.MERGE_AND_DELETE", true));
        Broadcasts.startNext(AudioCacheLoader.class);

        assertEquals("other.cache", broadcasts.await("LOADED").getStringExtra("com.telroto.serpientes.extra.FILENAME"));
        assertTrue(service.isCached("theirs"));
        assertTrue(service.containsItem("mine"));
        // The merged items join the cache still registered as main.cache, and no cache is
        // registered under the merged file's name.
        assertSame(service.cache, AudioCacheService.getCache("main.cache"));
        assertNull(AudioCacheService.getCache("other.cache"));

        // The file is deleted after LOADED is sent, so the test polls for up to 500 rounds of 10
        // ms, about 5 seconds, and takes in broadcasts each round.
        for (int wait = 0; wait < 500 && app.getFileStreamPath("other.cache").exists(); wait++) {
            broadcasts.events();
            Thread.sleep(10);
        }

        assertFalse(app.getFileStreamPath("other.cache").exists());
    }
}
