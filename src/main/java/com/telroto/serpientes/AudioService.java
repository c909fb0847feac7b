/*
 * Keeps one static playlist that PlaylistManager sets after each fresh load and replaces after an
 * expand with the same id; both methods lock on the class.
 */
package com.telroto.serpientes;

/**
 * Stand-in for the app's audio player, which is beyond these files: it only holds the playlist
 * that the playlist manager hands it. No playback.
 */
public class AudioService {
    /**
     * Read and written under the class lock by the two methods below.
     */
    static Playlist playlist;

    static synchronized void setPlaylist(Playlist playlist) {
        AudioService.playlist = playlist;
    }

    /** Replaces the playlist to play when the given one has the same id. */
    static synchronized void updatePlaylist(Playlist playlist) {
        if (AudioService.playlist != null && playlist != null && AudioService.playlist.id != null
                && AudioService.playlist.id.equals(playlist.id)) {
            AudioService.playlist = playlist;
        }
    }
}
