/*
 * Saves a cache map that AudioCacheService already holds. The map is looked up by file name and
 * written with AudioCacheMap.write to the private file of the same name. The outcome goes out as a
 * SAVED or ERROR local broadcast. Each start request first puts the service in the foreground, and
 * AudioCacheUpdater calls the same showNotification.
 */
package com.telroto.serpientes;

import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/** Writes the cache map registered under FILENAME to that file in the app's files folder. */
public class AudioCacheSaver extends IntentService {
    /**
     * Shared with AudioCacheUpdater through showNotification, so both services post under the same
     * notification id.
     */
    private static final int NOTIFICATION_ID = 1;

    public AudioCacheSaver() {
        super(AudioCacheSaver.class.getSimpleName());
    }

    /**
     * A service started with startForegroundService must call startForeground at once on Android O
     * and later. The channel is the one AudioCacheService creates.
     */
    static void showNotification(Service service) {
        service.startForeground(NOTIFICATION_ID, new NotificationCompat.Builder(service, "audio_cache")
            .setSmallIcon(android.R.drawable.stat_sys_download)
            .build());
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Called on every start request, before the intent is queued for the worker thread.
        showNotification(this);

        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }

        String fileName = intent.getStringExtra("com.telroto.serpientes.extra.FILENAME");
        // With no map registered under that name, nothing is written and the event stays ERROR.
        AudioCacheMap cache = AudioCacheService.getCache(fileName);
        String event = "ERROR";

        if (cache != null) {
            try {
                // The map is written from its current contents under its own lock, replacing the
                // whole file.
                cache.write(getFileStreamPath(fileName));
                event = "SAVED";

            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        // The broadcast carries only the file name, in both the SAVED and the ERROR case.
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent()
            .setAction("com.telroto.serpientes.AudioCacheSaver.broadcast." + event)
            .addCategory(Intent.CATEGORY_DEFAULT)
            .putExtra("com.telroto.serpientes.extra.FILENAME", fileName));
    }
}
