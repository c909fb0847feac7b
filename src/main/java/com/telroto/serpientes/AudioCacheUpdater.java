/*
 * Handles only the SET_DOWNLOADED action, on the worker thread. It takes the map registered for
 * the cache file, or else builds one from the file itself. It then records KEY as downloaded at
 * PATH and writes the whole map back to that file. The service runs in the foreground through
 * AudioCacheSaver.showNotification and ends with a SAVED or ERROR broadcast that echoes every
 * extra of the request.
 */
package com.telroto.serpientes;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Records in the cache file AUDIO_CACHE_FILENAME that KEY is downloaded at PATH, through the map
 * registered under that name, else through the file itself.
 */
public class AudioCacheUpdater extends IntentService {
    public AudioCacheUpdater() {
        super(AudioCacheUpdater.class.getSimpleName());
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        AudioCacheSaver.showNotification(this);

        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Any other action, or a null intent after a restart, is dropped without a broadcast.
        if (intent == null || !"com.telroto.serpientes.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {
            return;
        }

        String fileName = intent.getStringExtra("com.telroto.serpientes.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.telroto.serpientes.extra.KEY");
        String event = "ERROR";

        try {
            File file = getFileStreamPath(fileName);
            // A registered map is changed in place, so its status listener hears the DOWNLOADED
            // state.
            AudioCacheMap cache = AudioCacheService.getCache(fileName);

            if (cache == null) {
                // Otherwise a fresh map is used; when no file exists yet it starts empty, and the
                // write below creates the file.
                cache = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);

                if (file.isFile()) {
                    cache.read(file);
                }
            }

            // add creates the item if needed and moves it to the most recent end, which
            // setDownloaded relies on because it ignores unknown keys.
            cache.add(key, intent.getStringExtra("com.telroto.serpientes.extra.PATH"));
            cache.setDownloaded(key, true);
            cache.setStatus(key, CacheItem.CacheState.DOWNLOADED);
            // The file is rewritten only after all three changes, so a failed read above leaves it
            // untouched.
            cache.write(file);
            event = "SAVED";

        } catch (IOException e) {
            // The event stays ERROR, and the extras still go back so the receiver can match the
            // failure to its KEY.
            e.printStackTrace();
        }

        // The request's extras go back with the result: KEY, PATH, AUTOPLAY and AUTOPLAY_INTENT
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent()
            .setAction("com.telroto.serpientes.AudioCacheUpdater.broadcast." + event)
            .addCategory(Intent.CATEGORY_DEFAULT)
            .putExtras(intent));
    }
}
