/*
 * Runs LOAD, EXPAND and SAVE requests one after another on the IntentService worker thread and
 * passes results along through a static current playlist. LOAD reads a playlist file with
 * Playlist.Serializer and publishes the playlist if it is fresh enough. EXPAND rebuilds the
 * current playlist's tracks from four string-array resources with Playlist.Expander and may save
 * the result. SAVE writes the current playlist to a file. Each step records a LoadStatus in a
 * field and in shared preferences and ends with a local broadcast, while CANCEL and onDestroy stop
 * a running step through its Serializer or Expander.
 */
package com.telroto.serpientes;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/** Components for managing playlists in a background service. */
public class PlaylistManager extends IntentService {
    /**
     * Actions run one at a time on the IntentService worker thread. CANCEL is the exception:
     * onStartCommand acts on it at once, on the main thread.
     */
    private static final String INTENT_ACTION__LOAD
            = "com.telroto.serpientes.Audioplayer_1592175158_fdef71a685.PlaylistManager.action.LOAD";
    /**
     * EXPAND needs a current playlist from an earlier LOAD or from setCurrentPlaylist, and its
     * tracks come from the resource-id extras below.
     */
    private static final String INTENT_ACTION__EXPAND
            = "com.telroto.serpientes.Audioplayer_1592175158_fdef71a685.PlaylistManager.action.EXPAND";
    /**
     * SAVE writes whatever getCurrentPlaylist holds when the request runs to FILENAME.
     */
    private static final String INTENT_ACTION__SAVE
            = "com.telroto.serpientes.Audioplayer_1592175158_fdef71a685.PlaylistManager.action.SAVE";
    private static final String INTENT_ACTION__CANCEL
            = "com.telroto.serpientes.Audioplayer_1592175158_fdef71a685.PlaylistManager.action.CANCEL";
    /**
     * Read by LOAD, by SAVE and by EXPAND when it saves, and echoed in the loaded, not-loaded,
     * saved and error broadcasts.
     */
    private static final String INTENT_EXTRA__FILENAME
            = "com.telroto.serpientes.PlaylistManager.extra.FILENAME";
    /**
     * A long in milliseconds that is compared with the age of the file's own timestamp.
     */
    private static final String INTENT_EXTRA__MAX_AGE_MILLISECS
            = "com.telroto.serpientes.PlaylistManager.extra.MAX_AGE_MILLISECS";
    /**
     * Ids of string-array resources: this one gives each track's file, and the next three give
     * titles, descriptions and track types at the same index.
     */
    private static final String INTENT_EXTRA__FILES_RES_ID
            = "com.telroto.serpientes.PlaylistManager.extra.FILES_RES_ID";
    private static final String INTENT_EXTRA__TITLES_RES_ID
            = "com.telroto.serpientes.PlaylistManager.extra.TITLES_RES_ID";
    private static final String INTENT_EXTRA__DESCRIPTIONS_RES_ID
            = "com.telroto.serpientes.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String INTENT_EXTRA__TRACK_TYPES_RES_ID
            = "com.telroto.serpientes.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * Honoured only when the expand succeeds and FILENAME is not empty.
     */
    private static final String INTENT_EXTRA__SAVE_AFTER_EXPANDING
            = "com.telroto.serpientes.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Results go out through LocalBroadcastManager, so they reach only receivers inside this
     * process.
     */
    private static final String INTENT_BROADCAST__PLAYLIST_LOADED
            = "com.telroto.serpientes.Audioplayer_1592175158_fdef71a685.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String INTENT_BROADCAST__PLAYLIST_NOT_LOADED
            = "com.telroto.serpientes.Audioplayer_1592175158_fdef71a685.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    /**
     * Shared by all three actions; receivers tell them apart by its STATUS extra, such as
     * CANCELLED_LOADING, ERROR_EXPANDING or ERROR_SAVING.
     */
    private static final String INTENT_BROADCAST__ERROR
            = "com.telroto.serpientes.Audioplayer_1592175158_fdef71a685.PlaylistManager.broadcast.ERROR";
    private static final String INTENT_BROADCAST__PLAYLIST_EXPANDED
            = "com.telroto.serpientes.Audioplayer_1592175158_fdef71a685.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    /**
     * Sent only after the file was written and the status set to SAVED.
     */
    private static final String INTENT_BROADCAST__PLAYLIST_SAVED
            = "com.telroto.serpientes.Audioplayer_1592175158_fdef71a685.PlaylistManager.broadcast.PLAYLIST_SAVED";

    private static final String INTENT_EXTRA__STATUS
            = "com.telroto.serpientes.PlaylistManager.extra.STATUS";
    private static final String INTENT_EXTRA__PLAYLIST_ID
            = "com.telroto.serpientes.PlaylistManager.extra.PLAYLIST_ID";

    /**
     * Status is kept in these preferences as well as in the field, so the static queries can read
     * it without a service instance.
     */
    private static final String PREFERENCES_STATE_NAME
            = "com.telroto.serpientes.Audioplayer_1592175158_fdef71a685.PlaylistManager";
    private static final String PREFERENCE_STATUS = "STATUS";
    /**
     * 24 * 60 * 60 * 1000, the maximum age LOAD uses when the request carries none.
     */
    private static final long DAY_IN_MILLISECONDS = 86400000L;

    public static String getPreferencesName() {
        return PREFERENCES_STATE_NAME;
    }

    /**
     * Held statically so the loaded or expanded playlist outlives the service, which stops itself
     * once its queue is empty.
     */
    private static Playlist currentPlaylist;

    /**
     * The simple class name becomes the worker thread's name.
     */
    public PlaylistManager() { super(PlaylistManager.class.getSimpleName()); }

    /**
     * LOAD and EXPAND set it on the worker thread, and EXPAND and SAVE read it there.
     */
    static Playlist getCurrentPlaylist() { return currentPlaylist; }
    static void setCurrentPlaylist(Playlist playlist) { currentPlaylist = playlist; }

    /**
     * Volatile because the worker thread writes these while onStartCommand and onDestroy read or
     * cancel them from the main thread.
     */
    private volatile LoadStatus status = LoadStatus.UNKNOWN;
    /**
     * Each load and each save makes a new Serializer here, so a cancel reaches only the latest
     * one.
     */
    private volatile Playlist.Serializer playlistFile;
    /**
     * Set by each expand and kept afterwards; the LOAD branch also checks its cancel flag.
     */
    private volatile Playlist.Expander playlistExpander;
    /**
     * Only CANCEL sets it and nothing resets it, so once it is set every later LOAD or EXPAND
     * handled by this instance reports cancelled.
     */
    private volatile boolean cancelled;

    /**
     * Set in onCreate, which runs before any intent is handled.
     */
    private LocalBroadcastManager broadcastManager;

    static Intent createLoadIntent(Context context, String filename) {
        Intent serviceIntent = new Intent(INTENT_ACTION__LOAD, null,
                context, PlaylistManager.class);

        serviceIntent.putExtra(INTENT_EXTRA__FILENAME, filename);
        // A maximum age of 0 turns the freshness check off, so any readable file is accepted. When
        // the extra is absent, onHandleIntent falls back to one day.
        serviceIntent.putExtra(INTENT_EXTRA__MAX_AGE_MILLISECS, 0L);

        return serviceIntent;
    }

    /**
     * These queries read the stored status, so they show the last status set even after the
     * service has stopped.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        LoadStatus status = readStatus(context);

        return status == LoadStatus.LOADING || status == LoadStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == LoadStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        LoadStatus status = readStatus(context);

        return status == LoadStatus.SAVING || status == LoadStatus.EXPANDING;
    }

    /**
     * Falls back to UNKNOWN when nothing was stored. A stored string that is not a LoadStatus name
     * makes valueOf throw, so renaming constants breaks values saved earlier.
     */
    static LoadStatus readStatus(ContextWrapper context) {
        LoadStatus status = LoadStatus.UNKNOWN;
        SharedPreferences preferences
                = context.getSharedPreferences(PREFERENCES_STATE_NAME, MODE_PRIVATE);

        if (preferences != null && preferences.contains(PREFERENCE_STATUS)) {
            status = LoadStatus.valueOf(preferences.getString(
                    PREFERENCE_STATUS, LoadStatus.UNKNOWN.name()));
        }

        return status;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();

            // Handled here because onHandleIntent would only see CANCEL after the running load or
            // expand had finished.
            if (INTENT_ACTION__CANCEL.equals(action)) {
                // The flag alone stops nothing under way; the serializer and expander below are
                // stopped through their own state, which their loops poll.
                cancelled = true;

                if (playlistFile != null) {
                    playlistFile.state = Playlist.Serializer.State.CANCELLED;
                }

                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }

                // stopSelf without a start id ends the service even while intents are still
                // queued, and onDestroy follows.
                stopSelf();
            }
        }

        // CANCEL is still passed on and queued, and onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // A write that belongs to a save is left to finish. Any other read or write still in
        // progress is marked cancelled.
        if (status != LoadStatus.SAVING && playlistFile != null &&
                (playlistFile.state == Playlist.Serializer.State.READING ||
                playlistFile.state == Playlist.Serializer.State.WRITING)) {
            playlistFile.state = Playlist.Serializer.State.CANCELLED;
        }

        // An expand that has finished, in state EXPANDED, is left alone.
        if (playlistExpander != null && (playlistExpander.state == Playlist.Expander.State.LOADING
                || playlistExpander.state == Playlist.Expander.State.READING)) {
            playlistExpander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            if (INTENT_ACTION__LOAD.equals(action)) {
                final String filename;
                final long maxAgeMilliseconds;
                // Set before any work so isLoadingOrExpanding reports true while the file is read.
                setStatus(LoadStatus.LOADING);
                filename = intent.getStringExtra(INTENT_EXTRA__FILENAME);
                maxAgeMilliseconds
                        = intent.getLongExtra(INTENT_EXTRA__MAX_AGE_MILLISECS, DAY_IN_MILLISECONDS);

                // A missing or empty name ends at ERROR_LOADING before any Serializer is made.
                if (filename == null || "".equals(filename)) {
                    setStatus(LoadStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                // loadPlaylist sets FRESH, STALE, NOT_FOUND or ERROR_LOADING, or leaves LOADING
                // when the read was cancelled.
                Playlist playlist = loadPlaylist(filename, maxAgeMilliseconds);

                // A cancel wins over a result, even when a playlist was read.
                if (cancelled || (playlistFile != null && playlistFile.isCancelled())
                        || (playlistExpander != null && playlistExpander.isCancelled())) {
                    // Reported through the ERROR broadcast with the filename but no playlist id.
                    setStatus(LoadStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                } else if (playlist != null) {
                    Intent broadcastIntent = new Intent();

                    broadcastIntent.setAction(INTENT_BROADCAST__PLAYLIST_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // Published before the broadcast so receivers can fetch it with
                    // getCurrentPlaylist.
                    setCurrentPlaylist(playlist);
                    broadcastIntent.putExtra(INTENT_EXTRA__FILENAME, filename);
                    // Only a FRESH result reaches here, and loadPlaylist has already handed the
                    // playlist to AudioService.
                    broadcastIntent.putExtra(INTENT_EXTRA__PLAYLIST_ID, playlist.id);
                    broadcastManager.sendBroadcast(broadcastIntent);
                } else {
                    Intent broadcastIntent = new Intent();

                    broadcastIntent.setAction(INTENT_BROADCAST__PLAYLIST_NOT_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // The status tells receivers why nothing loaded, such as STALE, NOT_FOUND or
                    // ERROR_LOADING.
                    broadcastIntent.putExtra(INTENT_EXTRA__STATUS, status.name());
                    broadcastIntent.putExtra(INTENT_EXTRA__FILENAME, filename);
                    broadcastManager.sendBroadcast(broadcastIntent);
                }
            } else if (INTENT_ACTION__EXPAND.equals(action)) {
                // While EXPANDING is stored, isExpanding, isLoadingOrExpanding and
                // isSavingOrExpanding all report true.
                setStatus(LoadStatus.EXPANDING);

                // The current playlist supplies the id, name and metadata; its own tracks are not
                // kept, since the resource arrays replace them.
                Playlist unexpandedData = getCurrentPlaylist();
                Playlist playlist = null;

                if (unexpandedData != null) {
                    String id = unexpandedData.id;
                    // Missing ids default to 0, which is never a valid resource id, so
                    // getStringArray throws Resources.NotFoundException unless all four are
                    // supplied.
                    int filesResId = intent.getIntExtra(INTENT_EXTRA__FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(INTENT_EXTRA__TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(INTENT_EXTRA__DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(INTENT_EXTRA__TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(INTENT_EXTRA__FILENAME);
                    // A null FILENAME passes this check, and savePlaylist then ends at
                    // ERROR_SAVING; an empty one skips saving.
                    boolean save = !"".equals(filename) && intent.getBooleanExtra(
                            INTENT_EXTRA__SAVE_AFTER_EXPANDING, false);

                    // A cancel that arrived before this point skips the expand entirely.
                    if (cancelled) {
                        setStatus(LoadStatus.CANCELLED_EXPANDING);
                        broadcastError(null, unexpandedData.id);
                    } else if (unexpandedData != null) {
                        Resources resources = getResources();

                        if (resources != null) {
                            playlistExpander = new Playlist.Expander(unexpandedData.id,
                                    unexpandedData.name);

                            if (playlistExpander != null) {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);

                                playlistExpander.author = unexpandedData.author;
                                playlistExpander.category = unexpandedData.category;
                                playlistExpander.description = unexpandedData.description;
                                playlistExpander.language = unexpandedData.language;

                                // expand runs on this thread and can stop early when CANCEL or
                                // onDestroy calls playlistExpander.cancel.
                                playlist = playlistExpander
                                        .expand(files, titles, descriptions, trackTypes)
                                        .build();
                            }
                        }
                    }

                    // Checked before playlist: a cancelled expand still returns a partial playlist
                    // from build, and this branch keeps it from being published.
                    if (playlistExpander != null && playlistExpander.isCancelled()) {
                        setStatus(LoadStatus.CANCELLED_EXPANDING);
                        broadcastError(null, id);
                    } else if (playlist != null) {
                        setStatus(LoadStatus.EXPANDED);
                        // AudioService takes the expanded playlist only when it already holds one
                        // with this id.
                        AudioService.updatePlaylist(playlist);
                        Intent broadcastIntent = new Intent();

                        broadcastIntent.setAction(INTENT_BROADCAST__PLAYLIST_EXPANDED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Replaces the current playlist, so a later SAVE writes the expanded
                        // tracks.
                        setCurrentPlaylist(playlist);
                        broadcastIntent.putExtra(INTENT_EXTRA__PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(broadcastIntent);

                        // Saving follows the EXPANDED broadcast, so the status moves on from
                        // EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
                        if (save) {
                            savePlaylist(playlist, filename);
                        }
                    } else if (!cancelled) { // A cancel before expanding has been reported above
                        setStatus(LoadStatus.ERROR_EXPANDING);
                        broadcastError(null, id);
                    }
                } else {
                    // No current playlist, so the expand fails with no id to report.
                    setStatus(LoadStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (INTENT_ACTION__SAVE.equals(action)) {
                // Set even when the inputs are invalid; savePlaylist then goes straight to
                // ERROR_SAVING.
                setStatus(LoadStatus.SAVING);
                savePlaylist(getCurrentPlaylist(), intent.getStringExtra(INTENT_EXTRA__FILENAME));
            } else if (INTENT_ACTION__CANCEL.equals(action)) {
                // Already handled in onStartCommand();
            }
        }
    }

    private Playlist loadPlaylist(String filename, long maxAgeMilliseconds) {
        Playlist playlist = null;

        // A fresh Serializer for each load, stored in the field before the read so that CANCEL or
        // onDestroy can reach it mid-read.
        playlistFile = new Playlist.Serializer();

        if (playlistFile != null) try {
            // Age is measured from before the read. With a limit above 0, a timestamp in the
            // future gives a negative age and counts as stale. With the one-day limit, a file
            // 90000000 ms old is stale too.
            long now = System.currentTimeMillis();

            // read returns normally when cancelled, and the state check below tells that apart
            // from a finished read.
            playlistFile.read(this, filename);

            if (!playlistFile.isCancelled()
                    && playlistFile.state == Playlist.Serializer.State.READABLE) {
                // With the one-day limit, a file written 3600000 ms before now has an age of
                // 3600000, within 86400000, so it is FRESH.
                long age = now - playlistFile.timestamp;

                if (maxAgeMilliseconds <= 0 || !(age < 0
                            || age > maxAgeMilliseconds)) {
                    // Only a fresh file's playlist is built; a stale one is read and then dropped.
                    playlist = new Playlist(playlistFile, this);

                    setStatus(LoadStatus.FRESH);
                    AudioService.setPlaylist(playlist);
                } else {
                    setStatus(LoadStatus.STALE);
                }
            }
        } catch (FileNotFoundException exception) {
            // A missing file is reported as NOT_FOUND, apart from other read errors.
            setStatus(LoadStatus.NOT_FOUND);
        } catch (IOException exception) {
            exception.printStackTrace();
            // Covers unreadable files and bad JSON, which read wraps as IOException;
            // FileNotFoundException is a subclass, so its catch has to come first.
            setStatus(LoadStatus.ERROR_LOADING);
        }

        return playlist;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        // A null or empty filename or a null playlist skips the write and ends in ERROR_SAVING.
        boolean savePlaylist = playlist != null && filename != null && !"".equals(filename);

        if (savePlaylist) {
            setStatus(LoadStatus.SAVING);
            // Replaces the field so that CANCEL can reach this write; onDestroy leaves it alone
            // because the status is SAVING.
            playlistFile = new Playlist.Serializer(playlist);

            if (playlistFile == null) {
                return;
            } else try {
                // A cancel seen while the JSON is being built throws InterruptedIOException, an
                // IOException, so it ends as ERROR_SAVING.
                playlistFile.write(this, filename);
                setStatus(LoadStatus.SAVED);
                broadcastPlaylistSaved(filename);

                // This return is the only way out without ERROR_SAVING. Every failed check and
                // every IOException falls through to the error broadcast.
                return;
            } catch (IOException exception) {
                exception.printStackTrace();
            }
        }

        setStatus(LoadStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Callers set the status before calling broadcastError, which copies this field into its
     * STATUS extra.
     */
    private void setStatus(LoadStatus status) {
        // The field feeds the broadcasts and the stored copy feeds the static queries, and both
        // change together here on the worker thread.
        this.status = status;

        saveStatus(PREFERENCE_STATUS, status);
    }

    private void saveStatus(String key, LoadStatus value) {
        SharedPreferences preferences = getSharedPreferences(PREFERENCES_STATE_NAME, MODE_PRIVATE);

        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();

            if (editor != null) {
                editor.putString(key, value.name());

                // commit returns only after the value is stored, so readStatus sees the new status
                // as soon as setStatus returns.
                editor.commit();
            }
        }
    }

    /**
     * A null filename or id is left out of the extras rather than sent as null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();

        broadcastIntent.setAction(INTENT_BROADCAST__ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(INTENT_EXTRA__STATUS, status.name());

        if (filename != null) {
            broadcastIntent.putExtra(INTENT_EXTRA__FILENAME, filename);
        }

        if (playlistId != null) {
            broadcastIntent.putExtra(INTENT_EXTRA__PLAYLIST_ID, playlistId);
        }

        broadcastManager.sendBroadcast(broadcastIntent);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent broadcastIntent = new Intent();

        broadcastIntent.setAction(INTENT_BROADCAST__PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // The saved broadcast carries only the filename, not the playlist id.
        broadcastIntent.putExtra(INTENT_EXTRA__FILENAME, filename);
        broadcastManager.sendBroadcast(broadcastIntent);
    }
}
