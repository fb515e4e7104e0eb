/*
 * Hooks the shared player activity up to one playlist manager, whose prefix here comes from
 * getPrefix. The constructor also passes the manager class, EXTRA_PREFIX and the arrays of files,
 * titles, descriptions and track types. The intent, playlist and saving hooks forward to the
 * manager's static methods. Each factory makes a new task, callback or listener given this
 * activity, and the track if any, so they act on this instance.
 */
package com.elvovex.gudang_lagu_dangdut_lawas;

import android.content.Intent;

/**
 * Lists the playlist of {@link Audioplayer_1579959034_3879bb0634_PlaylistManager}.
 */
public class Audioplayer_1579959034_3879bb0634 extends AudioPlayerActivity {
    /**
     * These package-private fields are not assigned anywhere in this class, so they begin null and
     * false; package classes, such as the objects created below with this activity, can fill them.
     */
    String lastError;
    String trackTitle;
    String trackArtist;
    String trackAlbum;
    String trackYear;
    String trackGenre;
    String trackPath;
    boolean showingTrackInfo;

    public Audioplayer_1579959034_3879bb0634() {
        super(Audioplayer_1579959034_3879bb0634_PlaylistManager.class,
                Audioplayer_1579959034_3879bb0634_PlaylistManager.getPrefix(), EXTRA_PREFIX,
                R.array.audioplayer_1579959034_files, R.array.audioplayer_1579959034_titles,
                R.array.audioplayer_1579959034_descriptions, R.array.audioplayer_1579959034_track_types);
    }

    @Override
    Intent createLoadIntent(String filename) {
        return Audioplayer_1579959034_3879bb0634_PlaylistManager.createLoadIntent(this, filename);
    }

    @Override
    Playlist getCurrentPlaylist() {
        return Audioplayer_1579959034_3879bb0634_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setCurrentPlaylist(Playlist playlist) {
        Audioplayer_1579959034_3879bb0634_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    boolean isSavingOrExpanding() {
        return Audioplayer_1579959034_3879bb0634_PlaylistManager.isSavingOrExpanding(this);
    }

    @Override
    Runnable createFailureTask() {
        return new UnableToGetTrackInfoTask(this);
    }

    @Override
    Runnable createShowTask(AudioItem item) {
        return new ShowTrackTitleAndPathTask(this, item);
    }

    @Override
    DataLoader.LoadCallback createLoadCallback(AudioItem item) {
        return new AudioItemLoadCallback(this, item);
    }

    @Override
    TrackInfoListener createTrackInfoListener(AudioItem item) {
        return new AudioItemTrackInfoListener(this, item);
    }

    @Override
    String getLastLoadError() {
        // Returns lastError as currently held, which is null until set.
        return lastError;
    }

    @Override
    void appendTrackInfo(StringBuilder message) {
        // Appends title, artist, album, year, genre and path in this order, with trackPath under
        // the location label. Unset fields are passed as null, and appendField deals with them.
        appendField(message, R.string.label_title, trackTitle);
        appendField(message, R.string.label_artist, trackArtist);
        appendField(message, R.string.label_album, trackAlbum);
        appendField(message, R.string.label_year, trackYear);
        appendField(message, R.string.label_genre, trackGenre);
        appendField(message, R.string.label_location, trackPath);
    }
}
