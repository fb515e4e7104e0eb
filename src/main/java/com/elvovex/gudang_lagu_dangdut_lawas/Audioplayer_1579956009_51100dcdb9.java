/*
 * Ties the shared player activity to one playlist manager. The constructor passes that manager's
 * class, its action prefix, an extra prefix and the four per-track resource arrays. Here the
 * current-playlist hooks map to the manager's getLoadedPlaylist and setLoadedPlaylist. The
 * load-intent and saving checks forward to the manager as well. The factories build a fresh task,
 * callback or listener around this activity, so those objects work on this instance.
 */
package com.elvovex.gudang_lagu_dangdut_lawas;

import android.content.Intent;

/**
 * Lists the playlist of {@link Audioplayer_1579956009_51100dcdb9_PlaylistManager}.
 */
public class Audioplayer_1579956009_51100dcdb9 extends AudioPlayerActivity {
    /**
     * The fields are package-private and never assigned in this class, so they stay null and false
     * until some class in the package, for example one built below with this activity, sets them.
     */
    String lastError;
    String infoTitle;
    String infoArtist;
    String infoAlbum;
    String infoYear;
    String infoComment;
    String infoSource;
    boolean trackInfoLoaded;

    public Audioplayer_1579956009_51100dcdb9() {
        super(Audioplayer_1579956009_51100dcdb9_PlaylistManager.class,
                Audioplayer_1579956009_51100dcdb9_PlaylistManager.getActionPrefix(), "com.example.gudang_lagu_dangdut_lawas.PlaylistManager.extra.",
                R.array.audioplayer_1579956009_files, R.array.audioplayer_1579956009_titles,
                R.array.audioplayer_1579956009_descriptions, R.array.audioplayer_1579956009_track_types);
    }

    @Override
    Intent createLoadIntent(String filename) {
        return Audioplayer_1579956009_51100dcdb9_PlaylistManager.createLoadIntent(this, filename);
    }

    @Override
    Playlist getCurrentPlaylist() {
        return Audioplayer_1579956009_51100dcdb9_PlaylistManager.getLoadedPlaylist();
    }

    @Override
    void setCurrentPlaylist(Playlist playlist) {
        Audioplayer_1579956009_51100dcdb9_PlaylistManager.setLoadedPlaylist(playlist);
    }

    @Override
    boolean isSavingOrExpanding() {
        return Audioplayer_1579956009_51100dcdb9_PlaylistManager.isSavingOrExpanding(this);
    }

    @Override
    Runnable createFailureTask() {
        return new TrackInfoUnavailableTask(this);
    }

    @Override
    Runnable createShowTask(AudioItem item) {
        return new ShowTrackSourceTask(this, item);
    }

    @Override
    DataLoader.LoadCallback createLoadCallback(AudioItem item) {
        return new StreamDetailsCallback(this, item);
    }

    @Override
    TrackInfoListener createTrackInfoListener(AudioItem item) {
        return new TrackTagsListener(this, item);
    }

    @Override
    String getLastLoadError() {
        // Returns lastError as it stands, which is null until it is set from outside this class.
        return lastError;
    }

    @Override
    void appendTrackInfo(StringBuilder message) {
        // Adds title, artist, album, year, comment and source in this order; infoSource goes under
        // the location label. Reordering the calls reorders the message, and unset fields reach
        // appendField as null.
        appendField(message, R.string.label_title, infoTitle);
        appendField(message, R.string.label_artist, infoArtist);
        appendField(message, R.string.label_album, infoAlbum);
        appendField(message, R.string.label_year, infoYear);
        appendField(message, R.string.label_comment, infoComment);
        appendField(message, R.string.label_location, infoSource);
    }
}
