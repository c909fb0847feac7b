/*
 * Runs PlaylistManager's SAVE, load, EXPAND and CANCEL intents directly through onHandleIntent on
 * a Robolectric-built service. Each test checks the LoadStatus stored in shared preferences, the
 * broadcasts sent, the files written to the app's files folder, and the playlist made current and
 * handed to AudioService. Before each test the broadcast manager is reset, a receiver is
 * registered for the manager's result events, and a two-track playlist becomes current while
 * AudioService has none. Load tests read back a file saved earlier in the same test.
 */
package com.telroto.serpientes;

import android.app.Application;
import android.content.Context;
import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Action prefix of PlaylistManager, used as it stands; the extra keys below share EXTRA.
     */
    private static final String ACTION = "com.telroto.serpientes.Audioplayer_1592175158_fdef71a685.PlaylistManager.action.";
    private static final String EXTRA = "com.telroto.serpientes.PlaylistManager.extra.";

    private final Application app = RuntimeEnvironment.getApplication();
    private Broadcasts broadcasts;

    @Before
    public void fresh() throws ReflectiveOperationException {
        Broadcasts.reset();
        broadcasts = new Broadcasts(app, "com.telroto.serpientes.Audioplayer_1592175158_fdef71a685.PlaylistManager.broadcast.",
            "PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "ERROR", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED");
        // The expander builds the two-track playlist from parallel arrays of file, title,
        // description and type; descriptions has one entry only, and the load test expects the
        // second track's description back as an empty string.
        Playlist.Expander expander = new Playlist.Expander("id-1", "Snakes");

        expander.author = "Ana";
        expander.language = "es";
        PlaylistManager.setCurrentPlaylist(expander
            .expand(new String[] {"a.mp3", "b.mp3"}, new String[] {"A", "B"}, new String[] {"first"}, new String[] {"song", "song"})
            .build());
        // AudioService starts with no playlist, so the later assertSame checks show that loading
        // or expanding handed the playlist over.
        AudioService.setPlaylist(null);
    }

    /** Runs an Intent through the manager as its worker thread would, and gives the stored status. */
    private LoadStatus run(Intent intent) {
        // Calling onHandleIntent directly runs the work on the test thread, so the status is
        // already stored in preferences when readStatus reads it.
        PlaylistManager manager = Robolectric.buildService(PlaylistManager.class, intent).create().get();

        manager.onHandleIntent(intent);

        return PlaylistManager.readStatus(manager);
    }

    private Intent action(String action) {
        return new Intent(ACTION + action, null, app, PlaylistManager.class);
    }

    @Test
    public void saveWritesTheCurrentPlaylistOrReportsAnError() throws Exception {
        // With a file name, SAVE stores SAVED, sends PLAYLIST_SAVED with that name and writes the
        // file; without FILENAME it stores ERROR_SAVING and sends ERROR with that status, and with
        // no current playlist it also gives ERROR_SAVING.
        assertEquals(LoadStatus.SAVED, run(action("SAVE").putExtra(EXTRA + "FILENAME", "list.json")));
        assertEquals("list.json", broadcasts.await("PLAYLIST_SAVED").getStringExtra(EXTRA + "FILENAME"));
        assertTrue(app.getFileStreamPath("list.json").isFile());

        assertEquals(LoadStatus.ERROR_SAVING, run(action("SAVE")));
        assertEquals("ERROR_SAVING", broadcasts.await("ERROR").getStringExtra(EXTRA + "STATUS"));

        PlaylistManager.setCurrentPlaylist(null);
        assertEquals(LoadStatus.ERROR_SAVING, run(action("SAVE").putExtra(EXTRA + "FILENAME", "list.json")));
    }

    @Test
    public void loadReadsASavedPlaylist() throws Exception {
        run(action("SAVE").putExtra(EXTRA + "FILENAME", "load.json"));
        PlaylistManager.setCurrentPlaylist(null);

        // No MAX_AGE_MILLISECS is given, so a file saved moments ago loads as FRESH.
        assertEquals(LoadStatus.FRESH, run(PlaylistManager.createLoadIntent(app, "load.json")));
        assertEquals("id-1", broadcasts.await("PLAYLIST_LOADED").getStringExtra(EXTRA + "PLAYLIST_ID"));

        Playlist playlist = PlaylistManager.getCurrentPlaylist();

        assertEquals("Snakes", playlist.name);
        assertEquals("Ana", playlist.author);
        assertEquals("es", playlist.language);
        // The fixture never sets a category, so it comes back null after the save and load round
        // trip.
        assertNull(playlist.category);
        assertEquals(2, playlist.tracks.size());
        assertEquals("b.mp3", playlist.tracks.get(1).file);
        assertEquals("B", playlist.tracks.get(1).title);
        assertEquals("", playlist.tracks.get(1).description);
        assertEquals("song", playlist.tracks.get(1).trackType);
        // Loading hands the very same Playlist object to AudioService.
        assertSame(playlist, AudioService.playlist);
    }

    @Test
    public void loadReportsMissingEmptyAndStaleFiles() throws Exception {
        // A missing file gives NOT_FOUND under PLAYLIST_NOT_LOADED, while an empty file name gives
        // ERROR_LOADING under ERROR.
        assertEquals(LoadStatus.NOT_FOUND, run(PlaylistManager.createLoadIntent(app, "none.json")));
        assertEquals("NOT_FOUND", broadcasts.await("PLAYLIST_NOT_LOADED").getStringExtra(EXTRA + "STATUS"));

        assertEquals(LoadStatus.ERROR_LOADING, run(PlaylistManager.createLoadIntent(app, "")));
        broadcasts.await("ERROR");

        run(action("SAVE").putExtra(EXTRA + "FILENAME", "old.json"));
        // Sleeping 20 ms makes the file older than the 10 ms age limit, so load reports STALE and
        // leaves AudioService without a playlist; the limit is sent as a long (10L).
        Thread.sleep(20);
        assertEquals(LoadStatus.STALE, run(PlaylistManager.createLoadIntent(app, "old.json")
            .putExtra(EXTRA + "MAX_AGE_MILLISECS", 10L)));
        assertEquals("STALE", broadcasts.await("PLAYLIST_NOT_LOADED").getStringExtra(EXTRA + "STATUS"));
        assertNull(AudioService.playlist);
    }

    /**
     * EXPAND takes resource ids of platform string arrays for files, titles, descriptions and
     * track types; the test then compares the track count with the length of the files array.
     */
    private Intent expand() {
        return action("EXPAND")
            .putExtra(EXTRA + "FILES_RES_ID", android.R.array.phoneTypes)
            .putExtra(EXTRA + "TITLES_RES_ID", android.R.array.emailAddressTypes)
            .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", android.R.array.postalAddressTypes)
            .putExtra(EXTRA + "TRACK_TYPES_RES_ID", android.R.array.imProtocols);
    }

    @Test
    public void expandBuildsATrackForEachFileAndCanSave() throws Exception {
        String[] files = app.getResources().getStringArray(android.R.array.phoneTypes);

        // AudioService holds the current playlist before expanding, and afterwards must hold
        // whichever playlist is current.
        AudioService.setPlaylist(PlaylistManager.getCurrentPlaylist());

        // SAVE_AFTER_EXPANDING makes one intent expand and save, so the final status is SAVED;
        // awaiting PLAYLIST_SAVED after PLAYLIST_EXPANDED also checks that the save broadcast
        // comes second.
        assertEquals(LoadStatus.SAVED, run(expand()
            .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true)
            .putExtra(EXTRA + "FILENAME", "expanded.json")));
        assertEquals("id-1", broadcasts.await("PLAYLIST_EXPANDED").getStringExtra(EXTRA + "PLAYLIST_ID"));
        broadcasts.await("PLAYLIST_SAVED");

        Playlist playlist = PlaylistManager.getCurrentPlaylist();

        assertEquals(files.length, playlist.tracks.size());
        assertEquals(files[files.length - 1], playlist.tracks.get(files.length - 1).file);
        // Expansion keeps the author set on the fixture playlist.
        assertEquals("Ana", playlist.author);
        assertTrue(app.getFileStreamPath("expanded.json").isFile());
        assertSame(playlist, AudioService.playlist);
    }

    @Test
    public void cancelEndsALoadOrAnExpansion() throws Exception {
        // This manager takes CANCEL through onStartCommand, and that one cancel ends both the load
        // and the expansion it then handles, as CANCELLED_LOADING and CANCELLED_EXPANDING.
        PlaylistManager manager = Robolectric.buildService(PlaylistManager.class).create().get();

        // run builds a separate manager, which writes the file to load.
        run(action("SAVE").putExtra(EXTRA + "FILENAME", "cancel.json"));
        manager.onStartCommand(action("CANCEL"), 0, 1);

        manager.onHandleIntent(PlaylistManager.createLoadIntent(app, "cancel.json"));
        assertEquals(LoadStatus.CANCELLED_LOADING, PlaylistManager.readStatus(manager));
        // Cancellations go out as ERROR broadcasts; await moves past the first one, so the second
        // await finds the later ERROR.
        assertEquals("CANCELLED_LOADING", broadcasts.await("ERROR").getStringExtra(EXTRA + "STATUS"));

        manager.onHandleIntent(expand());
        assertEquals(LoadStatus.CANCELLED_EXPANDING, PlaylistManager.readStatus(manager));
        assertEquals("CANCELLED_EXPANDING", broadcasts.await("ERROR").getStringExtra(EXTRA + "STATUS"));
    }

    @Test
    public void statusQueriesReadTheStoredStatus() throws Exception {
        PlaylistManager manager = Robolectric.buildService(PlaylistManager.class).create().get();

        // Before any status is stored, readStatus gives UNKNOWN.
        assertEquals(LoadStatus.UNKNOWN, PlaylistManager.readStatus(manager));

        for (LoadStatus status : new LoadStatus[] {LoadStatus.LOADING, LoadStatus.EXPANDING, LoadStatus.SAVING, LoadStatus.FRESH}) {
            // Writes the status name under "STATUS" in the preferences named by
            // getPreferencesName, where readStatus looks; commit writes synchronously, so the next
            // read sees it.
            app.getSharedPreferences(PlaylistManager.getPreferencesName(), Context.MODE_PRIVATE)
                .edit().putString("STATUS", status.name()).commit();

            assertEquals(status, PlaylistManager.readStatus(manager));
            // EXPANDING counts both as loading and as saving: SAVING makes only
            // isSavingOrExpanding true, LOADING only isLoadingOrExpanding, and FRESH none of the
            // three.
            assertEquals(status == LoadStatus.LOADING || status == LoadStatus.EXPANDING,
                PlaylistManager.isLoadingOrExpanding(manager));
            assertEquals(status == LoadStatus.EXPANDING, PlaylistManager.isExpanding(manager));
            assertEquals(status == LoadStatus.SAVING || status == LoadStatus.EXPANDING,
                PlaylistManager.isSavingOrExpanding(manager));
        }
    }
}
