/*
 * Exercises AudioCacheService under Robolectric through the binder a client would use. It checks
 * item bookkeeping, the DELETE action, and eviction once the cache passes its default size. Each
 * test binds a fresh service and often seeds it with a real empty file recorded as downloaded. A
 * Broadcasts receiver on the cache's broadcast prefix then records what the service sends. Before
 * each test the shared LocalBroadcastManager is reset so earlier services no longer receive, and
 * after each test the network is put back up because one test takes it down.
 */
package com.telroto.serpientes;

import android.app.Application;
import android.content.Intent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Prefix of the cache's broadcast actions; Broadcasts strips it, so the recorded events read
     * as "DELETED", "ERROR" or "STATUS_CHANGE".
     */
    static final String CACHE_BROADCAST = "com.telroto.serpientes.AudioCache.broadcast.";

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void freshBroadcasts() throws ReflectiveOperationException {
        Broadcasts.reset();
    }

    @After
    public void backOnline() {
        Broadcasts.setNetwork(app, true);
    }

    /**
     * Creates the service with Robolectric and returns it through the binder that onBind gives, so
     * tests reach it as a bound client would; the unchecked cast holds only while onBind returns a
     * ServiceBinder of this service.
     */
    @SuppressWarnings("unchecked")
    static AudioCacheService bind(Application app) {
        Intent intent = new Intent(app, AudioCacheService.class);
        AudioCacheService service = Robolectric.buildService(AudioCacheService.class, intent).create().get();

        return ((ServiceBinder<AudioCacheService>)service.onBind(intent)).getService();
    }

    /** A file in the cache folder recorded as the downloaded item of the key. */
    private static File cachedFile(AudioCacheService service, String key) throws IOException {
        // The nanoTime suffix gives each seeded file its own name, so two items seeded in one test
        // never share a path.
        File file = new File(service.getCacheDirectory(), "test-" + System.nanoTime());

        // The cache folder may not exist yet, so it is made first; the empty file then counts as
        // downloaded only because its path is added under the key and the item is marked saved.
        file.getParentFile().mkdirs();
        new FileOutputStream(file).close();
        service.cache.add(key, file.getPath());
        service.setItemSaved(key, true);

        return file;
    }

    @Test
    public void boundClientWorksOnTheCache() {
        Broadcasts broadcasts = new Broadcasts(app, CACHE_BROADCAST, "STATUS_CHANGE");
        AudioCacheService service = bind(app);

        // Only the two status setters are expected to broadcast STATUS_CHANGE, as the end of the
        // test checks; setItemSize and setItemSaved send none.
        service.setItemStatus("http://audio/1", CacheItem.CacheState.QUEUED);
        service.setItemStatusWithSize("http://audio/1", 10, CacheItem.CacheState.DOWNLOADING);
        service.setItemSize("http://audio/1", 20);
        // A status and a size alone do not make an item cached; isCached turns true only after
        // setItemSaved.
        assertFalse(service.isCached("http://audio/1"));
        service.setItemSaved("http://audio/1", true);

        CacheItem item = service.getItem("http://audio/1");

        assertTrue(service.containsItem("http://audio/1"));
        assertTrue(service.isCached("http://audio/1"));
        // The later setItemSize of 20 replaces the 10 given with DOWNLOADING, while the state
        // stays DOWNLOADING.
        assertEquals(20, item.size);
        assertEquals(CacheItem.CacheState.DOWNLOADING, item.state);
        // Unknown keys and paths give empty values rather than null: an item whose key is empty,
        // and empty path and key strings.
        assertEquals("", service.getItem("http://audio/none").key);
        assertFalse(service.containsItem("http://audio/none"));
        assertEquals("", service.getItemPath("http://audio/none"));
        assertEquals("", service.getItemKey("/no/such/path"));
        assertTrue(service.getCacheDirectory().length() > 0);

        assertEquals(Arrays.asList("STATUS_CHANGE", "STATUS_CHANGE"), broadcasts.events());
        assertEquals("QUEUED", broadcasts.received.get(0).getStringExtra("com.telroto.serpientes.extra.STATUS"));
        assertEquals("DOWNLOADING", broadcasts.received.get(1).getStringExtra("com.telroto.serpientes.extra.STATUS"));
        assertEquals("http://audio/1", broadcasts.received.get(1).getStringExtra("com.telroto.serpientes.extra.FILE"));
    }

    /**
     * Sends DELETE as startService would, with the key in the FROM_URI extra; the outcome is
     * reported as a DELETED or ERROR broadcast, which the tests await instead of checking right
     * away.
     */
    private void delete(AudioCacheService service, String key) {
        service.onStartCommand(new Intent("com.telroto.serpientes.AudioCache.action.DELETE", null, app, AudioCacheService.class)
            .putExtra("com.telroto.serpientes.extra.FROM_URI", key), 0, 1);
    }

    @Test
    public void deleteRemovesTheFileOfADownloadedItem() throws Exception {
        Broadcasts broadcasts = new Broadcasts(app, CACHE_BROADCAST, "DELETED", "ERROR");
        AudioCacheService service = bind(app);
        File file = cachedFile(service, "http://audio/delete");

        delete(service, "http://audio/delete");

        Intent deleted = broadcasts.await("DELETED");

        assertEquals("http://audio/delete", deleted.getStringExtra("com.telroto.serpientes.extra.FROM_URI"));
        assertFalse(file.exists());
        assertFalse(service.isCached("http://audio/delete"));
        // After deletion the key is no longer cached and its item reads READY.
        assertEquals(CacheItem.CacheState.READY, service.getItem("http://audio/delete").state);
    }

    @Test
    public void fileThatCannotBeDeletedGivesTheErrorBroadcast() throws Exception {
        Broadcasts broadcasts = new Broadcasts(app, CACHE_BROADCAST, "DELETED", "ERROR");
        AudioCacheService service = bind(app);
        // Not even root deletes a folder that still holds a file
        File folder = cachedFile(service, "http://audio/folder");

        // Swapping the recorded file for a folder that holds a child makes the service's delete of
        // that path fail, while the key still points at it.
        folder.delete();
        new File(folder, "inside").mkdirs();
        delete(service, "http://audio/folder");

        Intent error = broadcasts.await("ERROR");

        // The error message names the path the service tried, and only ERROR is sent, never
        // DELETED.
        assertEquals("Unable to delete " + folder.getPath(), error.getStringExtra("com.telroto.serpientes.extra.ERROR_MESSAGE"));
        assertTrue(service.isCached("http://audio/folder"));
        assertEquals(Arrays.asList("ERROR"), broadcasts.events());
    }

    @Test
    public void deleteLeavesAllAsItWasForUnknownKeysAndWithoutNetwork() throws Exception {
        AudioCacheService service = bind(app);
        File file = cachedFile(service, "http://audio/kept");

        // deleteItem returns false and changes nothing for an empty key, for an unknown key, and,
        // once the network is reported down, even for a known cached key.
        assertFalse(service.deleteItem(""));
        assertFalse(service.deleteItem("http://audio/unknown"));
        // setNetwork sends CONNECTIVITY_CHANGE so the service learns the network is down;
        // backOnline restores it after the test.
        Broadcasts.setNetwork(app, false);
        assertFalse(service.deleteItem("http://audio/kept"));
        assertTrue(file.exists());
        assertTrue(service.isCached("http://audio/kept"));
    }

    @Test
    public void pastTheSizeLimitTheLeastRecentlyUsedItemGoes() throws Exception {
        Broadcasts broadcasts = new Broadcasts(app, CACHE_BROADCAST, "DELETED");
        AudioCacheService service = bind(app);
        File first = cachedFile(service, "http://audio/first");
        File second = cachedFile(service, "http://audio/second");

        // Using the first item makes the second the least recently used
        service.getItem("http://audio/first");

        // Indexes 2 up to one below the default size, together with first and second, fill the
        // cache to exactly getDefaultCacheSize items, so nothing is evicted yet; with a size of
        // 10, keys 2 to 9 add 8 items for 10 in all.
        for (int index = 2; index < AudioCacheService.getDefaultCacheSize(); index++) {
            service.setItemStatus("http://audio/" + index, CacheItem.CacheState.READY);
        }

        assertTrue(second.exists());
        assertEquals(new ArrayList<String>(), broadcasts.events());

        // This one extra item puts the cache one past its limit, so exactly one item goes: second,
        // the least recently used, whose file is deleted with a DELETED broadcast, while first
        // stays because getItem counted as a use.
        service.setItemStatus("http://audio/one-more", CacheItem.CacheState.READY);

        List<String> events = broadcasts.events();

        assertEquals(Arrays.asList("DELETED"), events);
        assertEquals("http://audio/second", broadcasts.received.get(0).getStringExtra("com.telroto.serpientes.extra.FROM_URI"));
        assertFalse(second.exists());
        assertFalse(service.containsItem("http://audio/second"));
        assertTrue(first.exists());
        assertTrue(service.containsItem("http://audio/first"));
    }
}
