/*
 * Ties the shared AudioPlayerActivity screen to one playlist manager: the constructor hands over
 * the manager class, its action prefix, the shared extra prefix and four string arrays, and each
 * override forwards to the manager's static method for the same purpose.
 */
package com.elvovex.gudang_lagu_dangdut_lawas;

import android.content.Intent;

/**
 * Lists the playlist of {@link Audioplayer_1579955670_c64e05b5ae_PlaylistManager}; this screen
 * has no track info.
 */
public class Audioplayer_1579955670_c64e05b5ae extends AudioPlayerActivity {

    public Audioplayer_1579955670_c64e05b5ae() {
        // The arrays go in files, titles, descriptions, track types order, matching indexes 0 to 3
        // of the base class.
        super(Audioplayer_1579955670_c64e05b5ae_PlaylistManager.class,
                Audioplayer_1579955670_c64e05b5ae_PlaylistManager.getActionPrefix(), EXTRA_PREFIX,
                R.array.audioplayer_1579955670_files, R.array.audioplayer_1579955670_titles,
                R.array.audioplayer_1579955670_descriptions, R.array.audioplayer_1579955670_track_types);
    }

    @Override
    Intent createLoadIntent(String filename) {
        return Audioplayer_1579955670_c64e05b5ae_PlaylistManager.createLoadIntent(this, filename);
    }

    @Override
    Playlist getCurrentPlaylist() {
        return Audioplayer_1579955670_c64e05b5ae_PlaylistManager.getLoadedPlaylist();
    }

    @Override
    void setCurrentPlaylist(Playlist playlist) {
        Audioplayer_1579955670_c64e05b5ae_PlaylistManager.setLoadedPlaylist(playlist);
    }

    @Override
    boolean isSavingOrExpanding() {
        return Audioplayer_1579955670_c64e05b5ae_PlaylistManager.isSavingOrExpanding(this);
    }
}
