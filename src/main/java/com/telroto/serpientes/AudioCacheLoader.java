/*
 * Reads a saved cache file into a fresh AudioCacheMap on the IntentService worker thread and hands
 * it to AudioCacheService.registerCache. If onDestroy ran while the file was being read, the map
 * is not registered. Once a request is handled, it always ends with one local broadcast: LOADED,
 * CANCELLED, FILE_NOT_FOUND or ERROR. Each broadcast carries the file name and the request's
 * MERGE_AND_DELETE flag.
 */
package com.telroto.serpientes;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Reads the cache file FILENAME into a new map and registers it under that name with
 * AudioCacheService.registerCache.
 */
public class AudioCacheLoader extends IntentService {
    /** Set when the service is stopped before its work is done. */
    private volatile boolean cancelled;

    public AudioCacheLoader() {
        super(AudioCacheLoader.class.getSimpleName());
    }

    @Override
    public void onDestroy() {
        // onDestroy runs on the main thread while onHandleIntent may still be working, and the
        // flag is checked only after the whole file has been read.
        cancelled = true;

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }

        String fileName = intent.getStringExtra("com.telroto.serpientes.extra.FILENAME");
        File file = getFileStreamPath(fileName);
        String event = "ERROR";

        if (!file.isFile()) {
            event = "FILE_NOT_FOUND";

        } else {
            try {
                // The map gets the default size and no delete listener, so lines evicted during
                // the read lose their files and nothing reports it.
                AudioCacheMap cache = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);

                cache.read(file);

                // A map read by a stopped service is not registered
                if (cancelled) {
                    event = "CANCELLED";

                } else {
                    AudioCacheService.registerCache(fileName, cache);
                    event = "LOADED";
                }

            } catch (IOException e) {
                // The event stays ERROR, so a file that exists but does not parse still gets a
                // broadcast.
                e.printStackTrace();
            }
        }

        // The action ends in the event name, and MERGE_AND_DELETE is copied from the request
        // (false when absent) for the receiver.
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent()
            .setAction("com.telroto.serpientes.AudioCacheLoader.broadcast." + event)
            .addCategory(Intent.CATEGORY_DEFAULT)
            .putExtra("com.telroto.serpientes.extra.FILENAME", fileName)
            .putExtra("com.telroto.serpientes.extra.MERGE_AND_DELETE",
                intent.getBooleanExtra("com.telroto.serpientes.extra.MERGE_AND_DELETE", false)));
    }
}
