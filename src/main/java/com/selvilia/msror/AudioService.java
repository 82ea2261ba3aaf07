/*
 * Keeps one static reference to the latest loaded playlist. An expansion clears it only when it is
 * the very same object, compared by identity, so a newer load is not lost.
 */
package com.selvilia.msror;

/**
 * Hears of the playlist manager's results. It keeps the playlist that was loaded, and lets go of
 * one that was expanded, since the expanded playlist replaces it.
 */
final class AudioService {

    private static Playlist playlist;

    private AudioService() {
    }

    static void onPlaylistLoaded(Playlist loaded) {
        playlist = loaded;
    }

    static void onPlaylistExpanded(Playlist expanded) {
        if (playlist == expanded) playlist = null;
    }
}
