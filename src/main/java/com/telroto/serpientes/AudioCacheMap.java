/*
 * Holds items in an access-ordered LinkedHashMap. Its removeEldestEntry evicts the oldest item
 * inside the put that overflowed, deletes that item's file and tells the DeleteListener. Setters
 * create items through obtain, and lookups that find nothing return "" or a new empty item rather
 * than null. Nearly every method locks the map itself, but status notifications run after the lock
 * is released. write and read turn the map into tab-separated lines and back in recency order, so
 * a saved and reloaded map evicts the same items first.
 */
package com.telroto.serpientes;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/**
 * The audio cache: key (the URI an item comes from) to item, at most maxSize items. When one more
 * would pass that, the least recently used item goes and its file is deleted.
 */
public class AudioCacheMap {
    public interface DeleteListener {
        void onDeleted(String fromUri, String toPath, boolean success);
    }

    /**
     * With maxSize 0, every put is evicted at once, so this shared instance never keeps an item.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    private static final Charset UTF_8 = Charset.forName("UTF-8");

    /**
     * Volatile so it can be swapped without the map's lock; each use copies it to a local before
     * the null check and the call.
     */
    volatile AudioCacheController.CacheStatusListener statusListener;
    volatile DeleteListener deleteListener;

    private final int maxSize;
    // Access order: each get or put moves the item to the end, so the eldest is the least recently used
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
        @Override
        protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
            // Runs after each put, and only one entry is dropped per put, which is enough because
            // a put adds at most one item.
            if (size() <= maxSize) {
                return false;
            }

            CacheItem item = eldest.getValue();
            File file = new File(item.path);
            // A file that is already gone counts as a successful delete.
            boolean success = !file.exists() || file.delete();
            DeleteListener listener = deleteListener;

            if (listener != null) {
                listener.onDeleted(item.key, item.path, success);
            }

            // The item is dropped even when its delete failed; only the listener learns of the
            // failure.
            return true;
        }
    };

    public AudioCacheMap(int maxSize, DeleteListener deleteListener) {
        this.maxSize = maxSize;
        this.deleteListener = deleteListener;
    }

    /**
     * The folder the audio files go to. Android sets java.io.tmpdir to the app's cache folder, so
     * no Context is needed.
     */
    public String getDirectory() {
        return new File(System.getProperty("java.io.tmpdir"), "audio_cache").getPath();
    }

    public String generateFileName(String key) {
        // A name-based UUID of the key's UTF-8 bytes, so the same key always maps to the same file
        // name inside getDirectory.
        return new File(getDirectory(), UUID.nameUUIDFromBytes(key.getBytes(UTF_8)).toString()).getPath();
    }

    /**
     * Callers hold the map's lock. The get moves an existing item to the most recent end, and
     * putting a new item may evict the eldest.
     */
    private CacheItem obtain(String key) {
        CacheItem item = items.get(key);

        if (item == null) {
            item = new CacheItem(key);
            items.put(key, item);
        }

        return item;
    }

    /**
     * The state is changed under the lock, and the listener is called only after the lock is
     * released.
     */
    public void setStatus(String key, CacheItem.CacheState state) {
        synchronized (this) {
            obtain(key).state = state;
        }

        notifyStatus(key, state);
    }

    public void setStatus(String key, int size, CacheItem.CacheState state) {
        synchronized (this) {
            CacheItem item = obtain(key);

            item.size = size;
            item.state = state;
        }

        notifyStatus(key, state);
    }

    private void notifyStatus(String key, CacheItem.CacheState state) {
        AudioCacheController.CacheStatusListener listener = statusListener;

        if (listener != null) {
            listener.onStatusChanged(key, state);
        }
    }

    /**
     * Unlike setStatus and add, setSize and setDownloaded leave unknown keys alone instead of
     * creating items.
     */
    public synchronized void setSize(String key, int size) {
        CacheItem item = items.get(key);

        if (item != null) {
            item.size = size;
        }
    }

    public synchronized void setDownloaded(String key, boolean downloaded) {
        CacheItem item = items.get(key);

        if (item != null) {
            item.downloaded = downloaded;
        }
    }

    public synchronized void add(String key, String path) {
        obtain(key).path = path;
    }

    public synchronized boolean contains(String key) {
        // containsKey does not count as an access, so the eviction order stays the same; the
        // get-based lookups below move the item to the most recent end.
        return items.containsKey(key);
    }

    public synchronized boolean isCached(String key) {
        CacheItem item = items.get(key);

        return item != null && item.downloaded;
    }

    public synchronized String getPath(String key) {
        CacheItem item = items.get(key);

        return item != null ? item.path : "";
    }

    public synchronized String getKey(String path) {
        // A linear scan over values, which does not change the access order.
        for (CacheItem item : items.values()) {
            if (item.path.equals(path)) {
                return item.key;
            }
        }

        return "";
    }

    public synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);

        return item != null ? item : CacheItem.empty();
    }

    /** Adds the other map's items; where both hold a key, the other's item stands. */
    public void mergeFrom(AudioCacheMap other) {
        ArrayList<CacheItem> otherItems;

        // Copies the other map's items under its lock, then puts them under this map's lock, never
        // holding both locks at once. The same CacheItem objects then live in both maps, and puts
        // past maxSize evict and delete files as usual.
        synchronized (other) {
            otherItems = new ArrayList<>(other.items.values());
        }

        synchronized (this) {
            for (CacheItem item : otherItems) {
                items.put(item.key, item);
            }
        }
    }

    /**
     * The cache file: one line an item, least recently used first, with its key, path, size,
     * downloaded flag and state, separated by tabs.
     */
    public synchronized void write(File file) throws IOException {
        Writer writer = new OutputStreamWriter(new FileOutputStream(file), UTF_8);

        try {
            for (CacheItem item : items.values()) {
                // Keys and paths must hold no tab or line break, since read splits on both.
                writer.write(item.key + "\t" + item.path + "\t" + item.size + "\t" + item.downloaded
                        + "\t" + item.state.name() + "\n");
            }
        } finally {
            writer.close();
        }
    }

    public synchronized void read(File file) throws IOException {
        BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(file), UTF_8));

        try {
            String line;

            while ((line = reader.readLine()) != null) {
                // A limit of -1 keeps trailing empty fields, so the field count is always the tab
                // count plus one.
                String[] fields = line.split("\t", -1);

                if (fields.length != 5) {
                    // Items from the lines before the bad one stay in the map.
                    throw new IOException("Not a cache line: " + line);
                }

                CacheItem item = new CacheItem(fields[0]);

                item.path = fields[1];
                // parseInt's NumberFormatException and valueOf's IllegalArgumentException are both
                // caught below. parseBoolean never throws and reads anything but "true" as false.
                item.size = Integer.parseInt(fields[2]);
                item.downloaded = Boolean.parseBoolean(fields[3]);
                item.state = CacheItem.CacheState.valueOf(fields[4]);
                // Lines come least recently used first, so the puts rebuild the saved order; more
                // lines than maxSize evict the earliest ones and delete their files.
                items.put(item.key, item);
            }
        } catch (IllegalArgumentException e) {
            throw new IOException("Not a cache file: " + file, e);
        } finally {
            reader.close();
        }
    }
}
