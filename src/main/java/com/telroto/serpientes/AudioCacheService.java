/*
 * Runs as an Android service that owns the active audio cache map, keyed by source URI, and keeps
 * it in step with separate downloader, loader, saver and updater services. It starts those
 * services with intents, hears their results through local broadcast receivers, and re-announces
 * outcomes as AudioCache broadcasts. Downloads flow from download() to FileDownloader, then to
 * FileDownloaderReceiver, which updates item state and counts finished downloads down; when the
 * count reaches zero the service saves any unsaved changes and leaves the foreground. Loads run
 * through loadCache, AudioCacheLoader, AudioCacheLoaderReceiver and switchCache. A static registry
 * of maps by file name, the pending-key set and three timestamps are the state these paths share.
 */
package com.telroto.serpientes;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Receivers here are registered with LocalBroadcastManager, which delivers on the main thread, and
 * onStartCommand runs there too, so the handlers below and the start commands take turns rather
 * than overlapping.
 */
@SuppressWarnings("WeakerAccess")
public class AudioCacheService extends Service implements AudioCacheController {

    public AudioCacheService() {
    }

    /**
     * Registry of cache maps by cache file name, held statically so it outlives any one service
     * instance. startSaver, switchCache and the loader receiver's merge path add or remove
     * entries, and getCache reads them. It is created on the first registerCache call, so readers
     * must allow for null.
     */
    private static Map<String, AudioCacheMap> cacheMaps;

    /**
     * Null or empty names are ignored. A null map removes the entry for the name; a non-null map
     * replaces whatever was registered under it.
     */
    public static void registerCache(String fileName, AudioCacheMap map) {
        if (fileName != null && fileName.length() > 0) {
            if (cacheMaps == null) {
                cacheMaps = new ConcurrentHashMap<>();
            }

            if (cacheMaps != null) {
                if (map != null) {
                    cacheMaps.put(fileName, map);

                } else {
                    cacheMaps.remove(fileName);
                }
            }
        }
    }

    /**
     * Returns null when the name is empty, when nothing has been registered yet, or when no map is
     * stored for that name.
     */
    public static AudioCacheMap getCache(String fileName) {
        if (fileName != null && fileName.length() > 0 && cacheMaps != null) {
            return cacheMaps.get(fileName);
        }

        return null;
    }

    /**
     * Stores a true "notfound_" + fileName flag in the private "AudioCacheService" preferences;
     * apply() writes to disk asynchronously. The loader receiver calls it when a merge-and-delete
     * load finds no file and after a merged file has been deleted.
     */
    @SuppressWarnings("SameParameterValue")
    private static void markNotFound(Context context, String fileName) {
        if (fileName != null && fileName.length() > 0) {
            SharedPreferences preferences = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);

            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();

                if (editor != null) {
                    editor.putBoolean("notfound_" + fileName, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Declared above cache because field initializers run in textual order; the cache initializer
     * passes this listener, and moving it below would give the map null. Each deletion is reported
     * as a DELETED broadcast, or as an ERROR carrying an "unable to delete" message with the path.
     */
    private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener() {
        @Override
        public void onDeleted(String fromUri, String toPath, boolean success) {
            if (success) {
                broadcastDeleted(fromUri, toPath);

            } else {
                broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, toPath));
            }
        }
    };
    /**
     * Built at construction with the default size. onCreate replaces it only when it is null or
     * EMPTY; switchCache and the merge path of the loader receiver may later swap in a registered
     * map.
     */
    AudioCacheMap cache = new AudioCacheMap(getDefaultCacheSize(), deleteListener);

    /**
     * Single size used by all three places that build a map: this field's initializer, onCreate
     * and switchCache.
     */
    static int getDefaultCacheSize() {
        return 1024;
    }

    private AudioCacheLoaderReceiver loaderReceiver;
    /**
     * Attached in onCreate, switchCache and the merge path to whichever map is current. Each
     * change stamps lastChangeTime, which keeps hasUnsavedChanges true until a save that began
     * after it completes, then re-broadcasts the key and state name. It uses broadcastManager, so
     * it is attached only after onCreate has set that field.
     */
    private AudioCacheController.CacheStatusListener cacheStatusListener = new AudioCacheController.CacheStatusListener() {
        @Override
        public void onStatusChanged(String key, CacheItem.CacheState state) {
            lastChangeTime = System.currentTimeMillis();

            // Send a real-time status change message
            broadcastManager.sendBroadcast(new Intent()
                .setAction("com.telroto.serpientes.AudioCache.broadcast.STATUS_CHANGE")
                .addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra("com.telroto.serpientes.extra.STATUS", state.name())
                .putExtra("com.telroto.serpientes.extra.FILE", key));

            if (statusListener != null) {
                statusListener.onStatusChanged(key, state);
            }
        }
    };

    /**
     * Extra listener that receives each status change after the broadcast; when null only the
     * broadcast is sent.
     */
    private AudioCacheController.CacheStatusListener statusListener;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    private NotificationCompat.Builder notificationBuilder;
    LocalBroadcastManager broadcastManager;
    private NotificationManager notificationManager;
    /**
     * Name handed to the saver now running, or "" when idle. Saver results for other names are
     * ignored, and startSaver refuses a second save of this name until a result clears it.
     */
    private String savingFileName;
    /**
     * Name handed to the loader now running, or "" when idle; loadCache skips a request for this
     * name, and only loader CANCELLED, FILE_NOT_FOUND and ERROR results for it are acted on.
     */
    private String loadingFileName;
    /**
     * Load waiting for the current save to end; the saver receiver starts it on SAVED, CANCELLED
     * or ERROR and then resets it. "" means nothing is queued.
     */
    private String queuedFileName = "";
    /**
     * Cache file the active map belongs to. download() tags each request with it and downloader
     * events compare against it; it stays "" until switchCache sets it, and saveIfChanged does
     * nothing while it is empty.
     */
    String currentFileName = "";
    /**
     * These three times drive hasUnsavedChanges: lastChangeTime moves on each status change or
     * merge, saveStartTime when a save begins, and lastSaveTime takes saveStartTime only once that
     * save reports SAVED.
     */
    private long lastSaveTime;
    private long saveStartTime;
    private long lastChangeTime;
    /**
     * URIs of downloads started by download() or reported as DOWNLOADING that have not ended; null
     * when empty. Removing a key before counting down means a later end event for the same URI
     * fails isPending.
     */
    private Set<String> pendingKeys;
    /**
     * Downloads started by download() and not yet ended; reaching zero triggers saveIfChanged and
     * stopForeground.
     */
    private int activeDownloads;

    /**
     * Each bind hands out a new binder that wraps this service instance.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    /**
     * Returning true makes the system call onRebind, not onBind, when clients bind again after all
     * had unbound.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        // Allow rebind if this service is needed again
        return true;
    }

    /**
     * broadcastManager is set first because the status listener and each receiver registration
     * below depend on it.
     */
    @Override
    public void onCreate() {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);

        // Notification channels exist only from Android O. The "audio_cache" id must match the
        // builder's channel id; the channel is low importance, hidden on the lock screen, and has
        // no badge, lights or vibration.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            int importance = NotificationManager.IMPORTANCE_LOW;
            NotificationChannel notificationChannel = new NotificationChannel(
                "audio_cache",
                getString(R.string.audio_manager_notification_channel),
                importance
            );
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            notificationChannel.setShowBadge(false);
            notificationChannel.enableLights(false);
            notificationChannel.enableVibration(false);

            notificationManager.createNotificationChannel(notificationChannel);
        }

        // Create the new cache if it hasn't been created yet - assume it will always be the same size
        if (cache == null || cache == AudioCacheMap.EMPTY) {
            cache = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), deleteListener);
        }

        // Attaching the listener here, after broadcastManager exists, keeps status changes from
        // broadcasting through a null manager.
        cache.statusListener = cacheStatusListener;

        // Each receiver is registered only when its field is null, and onDestroy unregisters and
        // nulls it, so every registration has one matching unregister.
        if (downloaderReceiver == null) {
            // Now make sure that the download broadcast is set up
            IntentFilter intentFilter = new IntentFilter("com.telroto.serpientes.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("com.telroto.serpientes.FileDownloader.broadcast.DOWNLOADING");
            intentFilter.addAction("com.telroto.serpientes.FileDownloader.broadcast.PROGRESS");
            intentFilter.addAction("com.telroto.serpientes.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("com.telroto.serpientes.FileDownloader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            // Create a broadcast receiver to catch FileDownloader events
            downloaderReceiver = new FileDownloaderReceiver();

            if (downloaderReceiver != null) {
                broadcastManager.registerReceiver(downloaderReceiver, intentFilter);
            }
        }

        if (saverReceiver == null) {
            // Create an intent filter for the saver broadcasts
            IntentFilter intentFilter = new IntentFilter("com.telroto.serpientes.AudioCacheSaver.broadcast.SAVED");
            intentFilter.addAction("com.telroto.serpientes.AudioCacheSaver.broadcast.CANCELLED");
            intentFilter.addAction("com.telroto.serpientes.AudioCacheSaver.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            // Create a broadcast receiver to catch AudioCacheSaver events
            saverReceiver = new AudioCacheSaverReceiver();

            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, intentFilter);

                savingFileName = "";
            }
        }

        if (loaderReceiver == null) {
            // Create an intent filter for the loader broadcasts
            IntentFilter intentFilter = new IntentFilter("com.telroto.serpientes.AudioCacheLoader.broadcast.LOADED");
            intentFilter.addAction("com.telroto.serpientes.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            intentFilter.addAction("com.telroto.serpientes.AudioCacheLoader.broadcast.CANCELLED");
            intentFilter.addAction("com.telroto.serpientes.AudioCacheLoader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            // Create a broadcast receiver to catch AudioCacheLoader events
            loaderReceiver = new AudioCacheLoaderReceiver();

            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, intentFilter);

                loadingFileName = "";
            }
        }

        if (updaterReceiver == null) {
            // Create an intent filter for the updater broadcasts
            IntentFilter intentFilter = new IntentFilter("com.telroto.serpientes.AudioCacheUpdater.broadcast.SAVED");
            intentFilter.addAction("com.telroto.serpientes.AudioCacheUpdater.broadcast.CANCELLED");
            intentFilter.addAction("com.telroto.serpientes.AudioCacheUpdater.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            // Create a broadcast receiver to catch AudioCacheUpdater events
            updaterReceiver = new AudioCacheUpdaterReceiver();

            if (updaterReceiver != null) {
                broadcastManager.registerReceiver(updaterReceiver, intentFilter);
            }
        }
    }

    /**
     * Acts on FileDownloader events that belong to this cache: the download was tagged with
     * currentFileName, or the active map already holds the URI. For DOWNLOADED, downloads tagged
     * with another cache file are also forwarded to AudioCacheUpdater so that file records them.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String cacheFileName = intent.getStringExtra("com.telroto.serpientes.extra.AUDIO_CACHE_FILENAME");
            // False when switchCache has changed currentFileName since the download began; for
            // example, a download tagged "a.cache" while "b.cache" is now current.
            boolean isCurrent = cacheFileName != null && cacheFileName.equals(currentFileName);

            if ("com.telroto.serpientes.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("com.telroto.serpientes.extra.FROM_URI");

                // Marking the URI pending lets the matching DOWNLOADED, CANCELLED or ERROR event
                // find it with isPending.
                if (fromUri != null && fromUri.length() > 0 && (isCurrent || cache.contains(fromUri))) {
                    String toPath = intent.getStringExtra("com.telroto.serpientes.extra.TO_PATH");

                    cache.setStatus(fromUri, CacheItem.CacheState.DOWNLOADING);

                    addPending(fromUri);
                    broadcastDownloading(fromUri, toPath);
                }
            }

            if ("com.telroto.serpientes.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra("com.telroto.serpientes.extra.FROM_URI");

                if (fromUri != null && fromUri.length() > 0) {
                    // For a download tagged with another cache whose URI the active map also
                    // contains, both this block and the !isCurrent block below run for one event.
                    if (isCurrent || cache.contains(fromUri)) {
                        String toPath = intent.getStringExtra("com.telroto.serpientes.extra.TO_PATH");

                        cache.setDownloaded(fromUri, true);
                        cache.setStatus(fromUri, CacheItem.CacheState.DOWNLOADED);

                        // If there is an autoplay intent, run it
                        if (intent.getBooleanExtra("com.telroto.serpientes.extra.AUTOPLAY", false)) {
                            PendingIntent pendingIntent = intent.getParcelableExtra("com.telroto.serpientes.extra.AUTOPLAY_INTENT");

                            if (pendingIntent != null) {
                                try {
                                    pendingIntent.send();

                                } catch (PendingIntent.CanceledException e) {
                                    // Nothing to do if the autoplay intent was cancelled
                                }
                            }
                        }

                        // Read before removePending, because afterwards isPending is always false
                        // and a download not tagged with the current cache would never be counted
                        // down.
                        boolean countDown = isCurrent || isPending(fromUri);

                        removePending(fromUri);
                        broadcastDownloaded(fromUri, toPath);

                        // Decrement active downloads and leave the foreground once none are left
                        if (countDown) {
                            // activeDownloads rises once per download() call that starts the
                            // downloader, and falls here and in the CANCELLED, ERROR and
                            // updater handlers. The clamp to zero keeps the count from going
                            // negative when more end events arrive than starts were counted.
                            activeDownloads--;

                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }

                    // When the current map lacks the URI, the key is still pending, so the
                    // updater's SAVED result does the counting down; when the map has it, the key
                    // was already removed above and the updater result only re-broadcasts
                    // DOWNLOADED.
                    if (!isCurrent) {
                        // Update the cache "downloaded" status in real-time in the original cache
                        String toPath = intent.getStringExtra("com.telroto.serpientes.extra.TO_PATH");

                        if (
                            cacheFileName != null && !cacheFileName.isEmpty() &&
                            fromUri != null && !fromUri.isEmpty() &&
                            toPath != null && !toPath.isEmpty()
                        ) {
                            Intent serviceIntent = new Intent(
                                "com.telroto.serpientes.AudioCacheUpdater.action.SET_DOWNLOADED",
                                null,
                                getApplicationContext(),
                                AudioCacheUpdater.class
                            );

                            // Copies every downloader extra, including AUTOPLAY and
                            // AUTOPLAY_INTENT, so they reach the updater; the three puts that
                            // follow override the same-named keys with the values checked above.
                            if (intent != null) {
                                serviceIntent.putExtras(intent.getExtras());
                            }

                            serviceIntent.putExtra("com.telroto.serpientes.extra.AUDIO_CACHE_FILENAME", cacheFileName);
                            serviceIntent.putExtra("com.telroto.serpientes.extra.KEY", fromUri);
                            serviceIntent.putExtra("com.telroto.serpientes.extra.PATH", toPath);

                            // ContextCompat calls startForegroundService on Android O and later
                            // and plain startService on earlier versions.
                            ContextCompat.startForegroundService(AudioCacheService.this, serviceIntent);
                        }
                    }
                }
            }

            if ("com.telroto.serpientes.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("com.telroto.serpientes.extra.FROM_URI");

                if (fromUri != null && fromUri.length() > 0 && (isCurrent || cache.contains(fromUri))) {
                    long progressBytes = intent.getLongExtra("com.telroto.serpientes.extra.PROGRESS_BYTES", 0);
                    long totalBytes = intent.getLongExtra("com.telroto.serpientes.extra.TOTAL_BYTES", 0);
                    String message = "";
                    String toPath = intent.getStringExtra("com.telroto.serpientes.extra.TO_PATH");

                    if (toPath != null) {
                        // Keeps only the last path segment for the notification text, trying '/'
                        // first and then '\\'; for example "/data/cache/a1.mp3" shows as "a1.mp3",
                        // and a path with neither separator is shown whole.
                        int index = toPath.lastIndexOf('/');

                        if (index < 0) {
                            index = toPath.lastIndexOf('\\');
                        }

                        if (index >= 0) {
                            message = toPath.substring(index + 1);

                        } else {
                            message = toPath;
                        }
                    }

                    // setProgress takes ints, so the byte counts are cast; for 300000 of 1200000
                    // bytes the bar shows a quarter. A missing TOTAL_BYTES extra gives a maximum
                    // of 0.
                    Notification notification = getNotificationBuilder()
                        .setContentText(message)
                        .setProgress((int) totalBytes, (int) progressBytes, false)
                        .build();

                    // Uses the same id as startForeground, so the foreground notification is
                    // updated in place rather than a second one appearing.
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            }

            if ("com.telroto.serpientes.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.telroto.serpientes.extra.FROM_URI");

                // Returning here ends onReceive; the remaining action checks could not match this
                // event anyway.
                if (fromUri == null || fromUri.length() == 0 || (!isCurrent && !cache.contains(fromUri))) {
                    return;
                }

                cache.setStatus(fromUri, CacheItem.CacheState.CANCELLED);

                // Only current or pending downloads lower the count; the key is removed first so a
                // later updater event for this URI no longer passes isPending.
                if (isCurrent || isPending(fromUri)) {
                    removePending(fromUri);

                    activeDownloads--;

                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }

            if ("com.telroto.serpientes.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.telroto.serpientes.extra.FROM_URI");

                if (fromUri == null || fromUri.length() == 0 || (!isCurrent && !cache.contains(fromUri))) {
                    return;
                }

                cache.setStatus(fromUri, CacheItem.CacheState.ERROR);

                // A downloader message is sent as the FILE extra through broadcastError(String);
                // with no message the FILE extra is "".
                String message = intent.getStringExtra("com.telroto.serpientes.extra.ERROR_MESSAGE");

                if (message != null && message.length() > 0) {
                    broadcastError(message);

                } else {
                    broadcastError();
                }

                if (isCurrent || isPending(fromUri)) {
                    removePending(fromUri);

                    activeDownloads--;

                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }
        }
    }

    /**
     * Reacts to saver results for savingFileName only, so results of a superseded save are
     * ignored. Each matching result clears savingFileName so the next save can start, then runs
     * any queued load.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.telroto.serpientes.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String fileName = intent.getStringExtra("com.telroto.serpientes.extra.FILENAME");

                if (fileName != null && fileName.equals(savingFileName)) {
                    // Uses the start time, not the current time, so changes made while saving
                    // still count. Example: save starts at 1000, a status change at 1500, SAVED at
                    // 2000; lastSaveTime becomes 1000 and 1500 > 1000 leaves hasUnsavedChanges
                    // true.
                    lastSaveTime = saveStartTime;

                    broadcastSaved(fileName);

                    savingFileName = "";

                    // Execute queued load, if necessary
                    if (queuedFileName != null && queuedFileName.length() > 0) {
                        // loadCache resets the queue itself when it starts the load; the next line
                        // also resets it when loadCache skipped because that name was already
                        // loading.
                        loadCache(queuedFileName);
                        queuedFileName = "";
                    }
                }
            }

            if ("com.telroto.serpientes.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra("com.telroto.serpientes.extra.FILENAME");

                if (fileName != null && fileName.equals(savingFileName)) {
                    broadcastCancelled(fileName);

                    savingFileName = "";

                    // Execute queued load, if necessary
                    if (queuedFileName != null && queuedFileName.length() > 0) {
                        loadCache(queuedFileName);
                        queuedFileName = "";
                    }
                }
            }

            if ("com.telroto.serpientes.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("com.telroto.serpientes.extra.FILENAME");

                if (fileName != null && fileName.equals(savingFileName)) {
                    broadcastError();

                    savingFileName = "";

                    // Execute queued load, if necessary
                    if (queuedFileName != null && queuedFileName.length() > 0) {
                        loadCache(queuedFileName);
                        queuedFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Receives results of SET_DOWNLOADED requests sent for downloads tagged with another cache
     * file, keyed by the KEY extra. Only keys still pending are counted down, so each started
     * download is counted down once.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.telroto.serpientes.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String fromUri = intent.getStringExtra("com.telroto.serpientes.extra.KEY");

                if (fromUri != null && fromUri.length() > 0) {
                    String toPath = intent.getStringExtra("com.telroto.serpientes.extra.PATH");

                    // If there is an autoplay intent, run it
                    if (intent.getBooleanExtra("com.telroto.serpientes.extra.AUTOPLAY", false)) {
                        PendingIntent pendingIntent = intent.getParcelableExtra("com.telroto.serpientes.extra.AUTOPLAY_INTENT");

                        if (pendingIntent != null) {
                            try {
                                pendingIntent.send();

                            } catch (PendingIntent.CanceledException e) {
                                // Nothing to do if the autoplay intent was cancelled
                            }
                        }
                    }

                    // Still pending only when the downloader's DOWNLOADED handler did not remove
                    // it, that is, the current map lacked the URI; DOWNLOADED is re-broadcast in
                    // both branches.
                    if (isPending(fromUri)) {
                        removePending(fromUri);
                        broadcastDownloaded(fromUri, toPath);

                        activeDownloads--;

                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }

                    } else {
                        broadcastDownloaded(fromUri, toPath);
                    }
                }
            }

            if ("com.telroto.serpientes.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.telroto.serpientes.extra.KEY");

                if (fromUri != null && fromUri.length() > 0 && isPending(fromUri)) {
                    removePending(fromUri);

                    activeDownloads--;

                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }

            if ("com.telroto.serpientes.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.telroto.serpientes.extra.KEY");

                if (fromUri != null && fromUri.length() > 0 && isPending(fromUri)) {
                    removePending(fromUri);

                    activeDownloads--;

                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }
        }
    }

    /**
     * Handles two kinds of load. With MERGE_AND_DELETE, another file's map is folded into the
     * active one and that file is then removed; otherwise a LOADED for currentFileName completes a
     * switch started by switchCache.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.telroto.serpientes.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String fileName = intent.getStringExtra("com.telroto.serpientes.extra.FILENAME");

                if (fileName != null && fileName.length() > 0) {
                    // The merge path acts only when the loaded name differs from currentFileName
                    // and a map is registered for it; otherwise the event is dropped without
                    // touching loadingFileName.
                    if (intent.getBooleanExtra("com.telroto.serpientes.extra.MERGE_AND_DELETE", false)) {
                        if (fileName != null && fileName.length() > 0 && !fileName.equals(currentFileName)) {
                            // Expects the map for this file to be in the static registry under its
                            // name; a null result skips the merge entirely.
                            AudioCacheMap loadedCache = AudioCacheService.getCache(fileName);

                            if (loadedCache != null) {
                                if (loadedCache != null) {
                                    loadedCache.deleteListener = deleteListener;
                                    loadedCache.statusListener = cacheStatusListener;

                                    // Merge the old cache into the new one
                                    if (loadedCache != AudioCacheService.this.cache && AudioCacheService.this.cache != null) {
                                        // Entries of the active map are merged into the loaded
                                        // one, which then becomes the active map and is registered
                                        // under currentFileName, so later saves write it to the
                                        // current file.
                                        loadedCache.mergeFrom(AudioCacheService.this.cache);
                                    }

                                    // Assign the new cache to the cache reference
                                    AudioCacheService.this.cache = loadedCache;

                                    // Make sure the new cache is registered
                                    registerCache(currentFileName, AudioCacheService.this.cache);
                                }

                                // Now delete the old cache file
                                File file = getFileStreamPath(fileName);
                                // The old file is deleted in the background and the delete result
                                // is ignored; the merged data now lives only in memory until the
                                // next save.
                                String fileDeletePath = file.getAbsolutePath();

                                if (file.exists()) {
                                    new FileDeleteTask(new FileDeleteTask.DeleteResultListener() {
                                        @Override
                                        public void onDeleteResult(boolean success) {
                                        }
                                    }).execute(fileDeletePath);
                                }

                                // Mark the merged cache file as not found
                                markNotFound(AudioCacheService.this, fileName);

                                // Dropping the registry entry stops the deleted file's name from
                                // resolving to the merged map.
                                if (fileName != null && fileName.length() > 0 && cacheMaps != null) {
                                    cacheMaps.remove(fileName);
                                }

                                // Stamping a change makes the merged content count as unsaved, so
                                // the next saveIfChanged writes it under currentFileName.
                                lastChangeTime = System.currentTimeMillis();

                                broadcastLoaded(fileName);

                                return;
                            }
                        }

                    } else if (fileName.equals(currentFileName)) {
                        // Passing true merges the previous map into the registered one for this
                        // file before it becomes active, unless they are the same object.
                        switchCache(fileName, true);

                        // Clear the queued load for this file
                        if (fileName.equals(queuedFileName)) {
                            queuedFileName = "";
                        }

                        lastChangeTime = System.currentTimeMillis();

                        broadcastLoaded(fileName);

                        loadingFileName = "";
                    }
                }
            }

            if ("com.telroto.serpientes.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra("com.telroto.serpientes.extra.FILENAME");

                if (fileName != null && fileName.equals(loadingFileName)) {
                    broadcastCancelled(fileName);

                    loadingFileName = "";
                }
            }

            if ("com.telroto.serpientes.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String fileName = intent.getStringExtra("com.telroto.serpientes.extra.FILENAME");

                // A merge load that finds no file only sets the not-found flag; a plain load for
                // loadingFileName reports ERROR and clears the name.
                if (intent.getBooleanExtra("com.telroto.serpientes.extra.MERGE_AND_DELETE", false)) {
                    markNotFound(AudioCacheService.this, fileName);

                } else if (fileName != null && fileName.equals(loadingFileName)) {
                    broadcastError();

                    loadingFileName = "";
                }
            }

            if ("com.telroto.serpientes.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("com.telroto.serpientes.extra.FILENAME");

                // Errors from merge loads are dropped; only a plain load matching loadingFileName
                // reports ERROR.
                if (!intent.getBooleanExtra("com.telroto.serpientes.extra.MERGE_AND_DELETE", false) &&
                    fileName != null && fileName.equals(loadingFileName)) {
                    broadcastError();

                    loadingFileName = "";
                }
            }
        }
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    /**
     * Receivers are unregistered first so no results arrive mid-teardown. savingFileName is reset
     * before the final saveIfChanged so an unfinished save of the same file cannot block it; this
     * instance never hears that save's result.
     */
    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFileName = "";
        }

        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFileName = "";
        }

        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        saveIfChanged();

        // The map may stay in the static registry after the service is gone, so its listeners are
        // cleared to stop callbacks into this destroyed instance.
        if (cache != null) {
            cache.statusListener = null;
            cache.deleteListener = null;
        }

        cache = null;

        super.onDestroy();
    }

    /**
     * Built once and shared by download() and the PROGRESS handler, so text and progress set on it
     * carry into later builds until overwritten. The "audio_cache" channel id matches the one
     * created in onCreate.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                .setContentTitle(getString(R.string.status_downloading))
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setTicker("")
                .setOnlyAlertOnce(true)
                .setOngoing(true)
                .setShowWhen(false);
        }

        return notificationBuilder;
    }

    /**
     * download() calls this only when it starts the downloader. Each call raises activeDownloads,
     * and the downloader and updater handlers lower it.
     * startForeground keeps the service running while downloads are in progress.
     */
    private void startForegroundNotification(Notification notification) {
        activeDownloads++;

        // Display a notification so the service will keep trying to download stuff while the app is closed
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * This and the other broadcast helpers send through LocalBroadcastManager, so only receivers
     * in this app's process get them, and each adds CATEGORY_DEFAULT.
     */
    private void broadcastDownloading(String fromUri, String toPath) {
        // Tell the application that a download is now active!
        broadcastManager.sendBroadcast(new Intent()
            .setAction("com.telroto.serpientes.AudioCache.broadcast.DOWNLOADING")
            .addCategory(Intent.CATEGORY_DEFAULT)
            .putExtra("com.telroto.serpientes.extra.FROM_URI", fromUri)
            .putExtra("com.telroto.serpientes.extra.TO_PATH", toPath));
    }

    void broadcastDownloaded(String fromUri, String toPath) {
        // Tell the application the download was completed
        broadcastManager.sendBroadcast(new Intent()
            .setAction("com.telroto.serpientes.AudioCache.broadcast.DOWNLOADED")
            .addCategory(Intent.CATEGORY_DEFAULT)
            .putExtra("com.telroto.serpientes.extra.FROM_URI", fromUri)
            .putExtra("com.telroto.serpientes.extra.TO_PATH", toPath));
    }

    void broadcastDeleted(String fromUri, String toPath) {
        // Tell the application the item was deleted
        broadcastManager.sendBroadcast(new Intent()
            .setAction("com.telroto.serpientes.AudioCache.broadcast.DELETED")
            .addCategory(Intent.CATEGORY_DEFAULT)
            .putExtra("com.telroto.serpientes.extra.FROM_URI", fromUri)
            .putExtra("com.telroto.serpientes.extra.TO_PATH", toPath));
    }

    /**
     * Sends ERROR with an empty FILE extra, for failures not tied to one item, such as saver and
     * loader errors.
     */
    void broadcastError() {
        // Send error status
        broadcastManager.sendBroadcast(new Intent()
            .setAction("com.telroto.serpientes.AudioCache.broadcast.ERROR")
            .addCategory(Intent.CATEGORY_DEFAULT)
            .putExtra("com.telroto.serpientes.extra.FILE", ""));
    }

    private void broadcastError(String file) {
        // Send error status with the given value as the file extra
        broadcastManager.sendBroadcast(new Intent()
            .setAction("com.telroto.serpientes.AudioCache.broadcast.ERROR")
            .addCategory(Intent.CATEGORY_DEFAULT)
            .putExtra("com.telroto.serpientes.extra.FILE", file));
    }

    /**
     * Unlike both broadcastError variants, carries the message in ERROR_MESSAGE and the item key
     * in FILE.
     */
    void broadcastErrorMessage(String fromUri, String message) {
        // Send error status
        broadcastManager.sendBroadcast(new Intent()
            .setAction("com.telroto.serpientes.AudioCache.broadcast.ERROR")
            .addCategory(Intent.CATEGORY_DEFAULT)
            .putExtra("com.telroto.serpientes.extra.ERROR_MESSAGE", message)
            .putExtra("com.telroto.serpientes.extra.FILE", fromUri));
    }

    /**
     * Sent by download() when the file is already on disk and overwrite is false.
     */
    private void broadcastAlreadyInCache(String fromUri, String toPath) {
        // Tell the application the item was already in the cache
        broadcastManager.sendBroadcast(new Intent()
            .setAction("com.telroto.serpientes.AudioCache.broadcast.ALREADY_IN_CACHE")
            .addCategory(Intent.CATEGORY_DEFAULT)
            .putExtra("com.telroto.serpientes.extra.FROM_URI", fromUri)
            .putExtra("com.telroto.serpientes.extra.TO_PATH", toPath));
    }

    /**
     * Null-safe, since the set is dropped once empty and the key may be null.
     */
    boolean isPending(String fromUri) {
        return pendingKeys != null && fromUri != null && pendingKeys.contains(fromUri);
    }

    private void addPending(String key) {
        if (pendingKeys == null) {
            pendingKeys = new ArraySet<>();
        }

        pendingKeys.add(key);
    }

    /**
     * Sets the set back to null once its last key is removed, which is why isPending and
     * addPending check for null.
     */
    private void removePending(String key) {
        if (pendingKeys != null) {
            pendingKeys.remove(key);

            if (pendingKeys.isEmpty()) {
                pendingKeys = null;
            }
        }
    }

    /**
     * Skips null or empty names and a name already loading. loadingFileName is set before
     * startService so loader results can be matched to this request.
     */
    void loadCache(String fileName) {
        if (fileName != null && fileName.length() > 0 && !fileName.equals(loadingFileName)) {
            Intent intent = new Intent(AudioCacheService.this, AudioCacheLoader.class)
                .putExtra("com.telroto.serpientes.extra.FILENAME", fileName);

            loadingFileName = fileName;

            startService(intent);

            // Remove the filename from the queue if we are processing it
            if (fileName.equals(queuedFileName)) {
                queuedFileName = "";
            }
        }
    }

    /**
     * Saves the active map under the given name whether or not anything changed; startSaver
     * ignores empty names and a name already being saved.
     */
    void saveCache(String fileName) {
        startSaver(fileName, cache);
    }

    /**
     * Writes the active map to currentFileName only when hasUnsavedChanges is true.
     */
    private void saveIfChanged() {
        if (hasUnsavedChanges()) {
            startSaver(currentFileName, cache);
        }
    }

    @SuppressWarnings("SameParameterValue")
    private void startSaver(String fileName, AudioCacheMap cache) {
        if (fileName != null && fileName.length() > 0) {
            // A second request for the name already being saved is dropped, not queued.
            if (cache != null && !fileName.equals(savingFileName)) {
                Intent intent = new Intent(AudioCacheService.this, AudioCacheSaver.class);

                // The saver intent carries only the file name, so the map is placed in the static
                // registry under that name just before starting the saver.
                registerCache(fileName, cache);

                // Add the filename to the intent so save stuff can be identified if there are conflicts
                intent.putExtra("com.telroto.serpientes.extra.FILENAME", fileName);

                savingFileName = fileName;
                // Recorded so a later SAVED can set lastSaveTime to when this save began.
                saveStartTime = System.currentTimeMillis();

                ContextCompat.startForegroundService(AudioCacheService.this, intent);
            }
        }
    }

    void broadcastLoaded(String fileName) {
        broadcastManager.sendBroadcast(new Intent()
            .setAction("com.telroto.serpientes.AudioCache.broadcast.LOADED")
            .addCategory(Intent.CATEGORY_DEFAULT)
            .putExtra("com.telroto.serpientes.extra.FILENAME", fileName));
    }

    private void broadcastSaved(String fileName) {
        broadcastManager.sendBroadcast(new Intent()
            .setAction("com.telroto.serpientes.AudioCache.broadcast.SAVED")
            .addCategory(Intent.CATEGORY_DEFAULT)
            .putExtra("com.telroto.serpientes.extra.FILENAME", fileName));
    }

    void broadcastCancelled(String fileName) {
        broadcastManager.sendBroadcast(new Intent()
            .setAction("com.telroto.serpientes.AudioCache.broadcast.CANCELLED")
            .addCategory(Intent.CATEGORY_DEFAULT)
            .putExtra("com.telroto.serpientes.extra.FILENAME", fileName));
    }

    /**
     * True when the newest change came after the start of the last completed save; for example
     * change 1500 against save start 1000 is true, and change 900 against 1000 is false.
     */
    private boolean hasUnsavedChanges() {
        return lastChangeTime > lastSaveTime;
    }

    /**
     * Dispatches on the intent action; START and SET_ITEM only ensure the service is running, and
     * an unlisted action falls through to the return.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();

        if (action.equals("com.telroto.serpientes.AudioCache.action.START")) {
            // Nothing to do for this action

        } else if (action.equals("com.telroto.serpientes.AudioCache.action.SAVE_CACHE")) {
            String fileName = intent.getStringExtra("com.telroto.serpientes.extra.FILENAME");

            // An absent or empty FILENAME falls back to currentFileName; if that is also empty the
            // name stays null or empty and the save or load is skipped further down.
            if (fileName == null || fileName.length() == 0) {
                if (currentFileName != null && currentFileName.length() > 0) {
                    fileName = currentFileName;
                }
            }

            // With ONLY_IF_CHANGED true the save runs only when hasUnsavedChanges; without the
            // extra it always runs.
            if (!intent.getBooleanExtra("com.telroto.serpientes.extra.ONLY_IF_CHANGED", false) ||
                hasUnsavedChanges()) {
                saveCache(fileName);
            }

        } else if (action.equals("com.telroto.serpientes.AudioCache.action.LOAD_CACHE")) {
            String fileName = intent.getStringExtra("com.telroto.serpientes.extra.FILENAME");

            if (fileName == null || fileName.length() == 0) {
                if (currentFileName != null && currentFileName.length() > 0) {
                    fileName = currentFileName;
                }
            }

            loadCache(fileName);

        } else if (action.equals("com.telroto.serpientes.AudioCache.action.SET_ITEM")) {
            // Nothing to do for this action

        } else if (action.equals("com.telroto.serpientes.AudioCache.action.DOWNLOAD")) {
            String key = intent.getStringExtra("com.telroto.serpientes.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.telroto.serpientes.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.telroto.serpientes.extra.AUTOPLAY", false);
            PendingIntent autoplayIntent = intent.getParcelableExtra("com.telroto.serpientes.extra.AUTOPLAY_INTENT");

            download(key, overwrite, autoplay, autoplayIntent);

        } else if (action.equals("com.telroto.serpientes.AudioCache.action.DELETE")) {
            String key = intent.getStringExtra("com.telroto.serpientes.extra.FROM_URI");

            deleteItem(key);
        }

        // START_NOT_STICKY tells the system not to recreate the service after it is killed unless
        // new start requests are pending.
        return Service.START_NOT_STICKY;
    }

    /**
     * Makes the map for fileName active. With no registered map it registers a fresh empty one and
     * starts a load, whose LOADED result calls this again; with one registered it attaches the
     * listeners and, when wait is true, merges the previous map in first.
     */
    void switchCache(String fileName, boolean wait) {
        AudioCacheMap otherCache = getCache(fileName);

        if (otherCache == null) {
            // If the cache map isn't available, create it and start a load
            cache = new AudioCacheMap(getDefaultCacheSize(), deleteListener);
            cache.statusListener = cacheStatusListener;
            registerCache(fileName, cache);

            // Trigger an asynchronous cache load and return immediately
            loadCache(fileName);

        } else {
            otherCache.deleteListener = deleteListener;
            otherCache.statusListener = cacheStatusListener;

            // Merge the old cache into the new one
            if (wait &&
                cache != null &&
                otherCache != cache) {
                otherCache.mergeFrom(cache);
            }

            // Assign the new cache to the cache reference
            cache = otherCache;
        }

        // Set in both branches, so the LOADED result for this name matches currentFileName and
        // completes the switch.
        currentFileName = fileName;
    }

    public boolean queueDownload(String key) {
        return download(key, false, false, null);
    }

    /**
     * Returns true when the item is already pending, already on disk, or a download was started;
     * false when there is no map, the key is empty, or the network is unavailable.
     */
    public boolean download(String key, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        // A pending key means a download is already running, so nothing new starts and no extra
        // count is added.
        if (isPending(key)) {
            return true;
        }

        if (cache != null && key != null && key.length() > 0) {
            // The file is already in progress or downloaded
            if (!overwrite && cache.isCached(key)) {
                String outputFile = cache.getPath(key);

                // A cached entry whose file is missing falls through and is downloaded again.
                if (new File(outputFile).exists()) {
                    cache.setStatus(key, CacheItem.CacheState.READY);

                    broadcastAlreadyInCache(key, outputFile);

                    return true;
                }
            }

            // With no network the item's status is left unchanged and the method returns false.
            if (NetworkChecker.isAvailable()) {
                String outputFile;

                cache.setStatus(key, CacheItem.CacheState.QUEUED);

                // Create the cache directory if necessary - assume problems will be caught downstream
                File dir = new File(cache.getDirectory());
                // The mkdirs result is ignored; a directory that cannot be made surfaces as a
                // downloader error.
                dir.mkdirs();

                // Generate the file name
                outputFile = cache.generateFileName(key);

                // Add the file to the cache
                cache.add(key, outputFile);

                Intent downloadIntent = new Intent(AudioCacheService.this, FileDownloader.class);

                downloadIntent.putExtra("com.telroto.serpientes.extra.FROM_URI", key);
                downloadIntent.putExtra("com.telroto.serpientes.extra.TO_PATH", cache.getPath(key));
                downloadIntent.putExtra("com.telroto.serpientes.extra.ACCEPT_HEADER", "audio/*");
                downloadIntent.putExtra("com.telroto.serpientes.extra.AUTOPLAY", autoplay);
                // Tags the download with the active cache file so later downloader events can tell
                // whether they still belong to the current cache.
                downloadIntent.putExtra("com.telroto.serpientes.extra.AUDIO_CACHE_FILENAME", currentFileName);
                downloadIntent.putExtra("com.telroto.serpientes.extra.TIMESTAMP", System.currentTimeMillis());

                // If there is an intent to be launched after autoplay, add the extra
                if (autoplayIntent != null) {
                    downloadIntent.putExtra("com.telroto.serpientes.extra.AUTOPLAY_INTENT", autoplayIntent);
                }

                // The overwrite parameter only decides the cache check above; the downloader is
                // always sent false here.
                downloadIntent.putExtra("com.telroto.serpientes.extra.OVERWRITE", false);

                // Set an array list of unacceptable MIME types
                ArrayList<String> badTypes = new ArrayList<>();

                // Responses typed text/html are listed as unacceptable to the downloader.
                badTypes.add("text/html");

                downloadIntent.putStringArrayListExtra("com.telroto.serpientes.extra.UNACCEPTABLE_MIME_TYPES", badTypes);

                // Display a notification so the service will keep trying to download stuff while the app is closed
                startForegroundNotification(getNotificationBuilder().setContentText("").build());

                // The count was raised and foreground entered just before this call, so each
                // started download adds one to activeDownloads.
                startService(downloadIntent);

                // Marked pending after starting, so a repeated download() for this key returns
                // true at the top without starting another.
                addPending(key);

                return true;
            }
        }

        return false;
    }

    /**
     * Returns false with no map, an empty key, no network, or an item not cached; otherwise true,
     * meaning the delete was handled or started, not that it succeeded, since the result arrives
     * later through the task callback.
     */
    public boolean deleteItem(final String key) {
        if (cache == null || key == null || key.length() == 0) {
            return false;
        }

        if (!NetworkChecker.isAvailable() || !cache.isCached(key)) {
            return false;
        }

        final String path = cache.getPath(key);

        // An empty path returns true without changing anything.
        if (path != null && path.length() > 0) {
            if (new File(path).exists()) {
                new FileDeleteTask(new FileDeleteTask.DeleteResultListener() {
                    @Override
                    public void onDeleteResult(boolean success) {
                        if (success) {
                            // Mark the item as no longer downloaded
                            cache.setDownloaded(key, false);
                            cache.setStatus(key, CacheItem.CacheState.READY);

                            broadcastDeleted(key, path);

                        } else {
                            broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
                        }
                    }
                }).execute(path);

            } else {
                // The file is already gone; just mark the item as no longer downloaded
                cache.setDownloaded(key, false);
                // No DELETED broadcast is sent here; only the status change goes out through the
                // status listener.
                cache.setStatus(key, CacheItem.CacheState.READY);
            }
        }

        return true;
    }

    /**
     * These accessors forward to the active map and fall back to "", false or CacheItem.empty()
     * when the map is null, as it is after onDestroy.
     */
    public String getCacheDirectory() {
        if (cache != null) {
            return cache.getDirectory();
        }

        return "";
    }

    public void setItemSaved(String key, boolean saved) {
        if (cache != null) {
            cache.setDownloaded(key, saved);
        }
    }

    public void setItemStatus(String key, CacheItem.CacheState state) {
        if (cache != null) {
            cache.setStatus(key, state);
        }
    }

    public void setItemStatusWithSize(String key, int size, CacheItem.CacheState state) {
        if (cache != null) {
            cache.setStatus(key, size, state);
        }
    }

    public void setItemSize(String key, int size) {
        if (cache != null) {
            cache.setSize(key, size);
        }
    }

    public CacheItem getItem(String key) {
        if (cache != null) {
            return cache.getItem(key);

        } else {
            return CacheItem.empty();
        }
    }

    public boolean containsItem(String key) {
        if (cache != null) {
            return cache.contains(key);
        }

        return false;
    }

    public boolean isCached(String key) {
        if (cache != null) {
            return cache.isCached(key);
        }

        return false;
    }

    public String getItemPath(String key) {
        if (cache != null) {
            return cache.getPath(key);
        }

        return "";
    }

    public String getItemKey(String path) {
        if (cache != null) {
            return cache.getKey(path);
        }

        return "";
    }
}
