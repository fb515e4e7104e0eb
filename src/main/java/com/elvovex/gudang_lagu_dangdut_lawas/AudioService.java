package com.elvovex.gudang_lagu_dangdut_lawas;

/**
 * Stand-in for the audio player service, which is not part of this program: only the two hooks
 * the playlist managers call exist, and they keep the playlist the player would play.
 */
final class AudioService {
    /**
     * The field is volatile, so a playlist set on one thread is seen on others.
     */
    static volatile Playlist playlist;

    private AudioService() {
    }

    static void onPlaylistLoaded(Playlist loaded) {
        playlist = loaded;
    }

    static void onPlaylistExpanded(Playlist expanded) {
        playlist = expanded;
    }
}
