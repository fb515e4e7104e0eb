/*
 * Connects the shared player activity to one playlist manager. The superclass receives the manager
 * class, its action prefix, EXTRA_PREFIX and the arrays of files, titles, descriptions and track
 * types. The intent, playlist and saving-state hooks forward to the manager's static methods. Each
 * factory returns a new task, callback or listener built with this activity, and with the track
 * when one is passed, so results land on this instance.
 */
package com.elvovex.gudang_lagu_dangdut_lawas;

import android.content.Intent;

/**
 * Lists the playlist of {@link Audioplayer_1579958956_0cea68a19d_PlaylistManager}.
 */
public class Audioplayer_1579958956_0cea68a19d extends AudioPlayerActivity {
    /**
     * None of these are set in this class. Being package-private, they start as null and false and
     * can be written by package classes, such as the objects created below with this activity.
     */
    String lastError;
    String infoTitle;
    String infoArtist;
    String infoAlbum;
    String infoYear;
    String infoComment;
    String infoLocation;
    boolean trackInfoShown;

    public Audioplayer_1579958956_0cea68a19d() {
        super(Audioplayer_1579958956_0cea68a19d_PlaylistManager.class,
                Audioplayer_1579958956_0cea68a19d_PlaylistManager.getActionPrefix(), EXTRA_PREFIX,
                R.array.audioplayer_1579958956_files, R.array.audioplayer_1579958956_titles,
                R.array.audioplayer_1579958956_descriptions, R.array.audioplayer_1579958956_track_types);
    }

    @Override
    Intent createLoadIntent(String filename) {
        return Audioplayer_1579958956_0cea68a19d_PlaylistManager.createLoadIntent(this, filename);
    }

    @Override
    Playlist getCurrentPlaylist() {
        return Audioplayer_1579958956_0cea68a19d_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setCurrentPlaylist(Playlist playlist) {
        Audioplayer_1579958956_0cea68a19d_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    boolean isSavingOrExpanding() {
        return Audioplayer_1579958956_0cea68a19d_PlaylistManager.isSavingOrExpanding(this);
    }

    @Override
    Runnable createFailureTask() {
        return new TrackInfoFailureTask(this);
    }

    @Override
    Runnable createShowTask(AudioItem item) {
        return new ShowTrackDialogTask(this, item);
    }

    @Override
    DataLoader.LoadCallback createLoadCallback(AudioItem item) {
        return new ItemLoadCallback(this, item);
    }

    @Override
    TrackInfoListener createTrackInfoListener(AudioItem item) {
        return new TrackInfoCallback(this, item);
    }

    @Override
    String getLastLoadError() {
        // Gives back lastError unchanged, which is null before anything assigns it.
        return lastError;
    }

    @Override
    void appendTrackInfo(StringBuilder message) {
        // Appends title, artist, album, year, comment and location in exactly this order, each
        // with its label resource. Fields left unset are passed as null, and appendField handles
        // them.
        appendField(message, R.string.label_title, infoTitle);
        appendField(message, R.string.label_artist, infoArtist);
        appendField(message, R.string.label_album, infoAlbum);
        appendField(message, R.string.label_year, infoYear);
        appendField(message, R.string.label_comment, infoComment);
        appendField(message, R.string.label_location, infoLocation);
    }
}
