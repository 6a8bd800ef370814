/*
 * Holds the most recent playlist the playlist manager hands over after a load or an expansion,
 * replacing the one before.
 */
package com.quamebex;

/**
 * Stand-in for the audio player, which is not part of these files: only the two hooks the
 * playlist manager calls. It keeps the playlist they hand over for playback.
 */
public class AudioService {
    static Playlist playlist;

    static void playlistLoaded(Playlist loaded) { playlist = loaded; }

    static void playlistExpanded(Playlist expanded) { playlist = expanded; }
}
