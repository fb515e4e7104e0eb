/*
 * Binds the shared player activity to one playlist manager. The constructor hands the superclass
 * that manager's class, its action prefix, EXTRA_PREFIX and the resource arrays of files, titles,
 * descriptions and track types. The load-intent, playlist and saving checks forward to the
 * manager's static methods. Each task, callback and listener factory builds a new object that gets
 * this activity, and the track where one is given, so those objects work on this instance.
 */
package com.elvovex.gudang_lagu_dangdut_lawas;

import android.content.Intent;

/**
 * Lists the playlist of {@link Audioplayer_1579955968_0886a982d8_PlaylistManager}; its track
 * info shows the genre.
 */
public class Audioplayer_1579955968_0886a982d8 extends AudioPlayerActivity {
    /**
     * These fields are package-private and nothing in this class assigns them, so they start as
     * null and false. Classes in the package, such as the objects built below with this activity,
     * can set them.
     */
    String lastError;
    String infoTitle;
    String infoArtist;
    String infoAlbum;
    String infoGenre;
    String infoComment;
    String infoLocation;
    boolean trackInfoShown;

    public Audioplayer_1579955968_0886a982d8() {
        super(Audioplayer_1579955968_0886a982d8_PlaylistManager.class,
                Audioplayer_1579955968_0886a982d8_PlaylistManager.getActionPrefix(), EXTRA_PREFIX,
                R.array.audioplayer_1579955968_files, R.array.audioplayer_1579955968_titles,
                R.array.audioplayer_1579955968_descriptions, R.array.audioplayer_1579955968_track_types);
    }

    @Override
    Intent createLoadIntent(String filename) {
        return Audioplayer_1579955968_0886a982d8_PlaylistManager.createLoadIntent(this, filename);
    }

    @Override
    Playlist getCurrentPlaylist() {
        return Audioplayer_1579955968_0886a982d8_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setCurrentPlaylist(Playlist playlist) {
        Audioplayer_1579955968_0886a982d8_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    boolean isSavingOrExpanding() {
        return Audioplayer_1579955968_0886a982d8_PlaylistManager.isSavingOrExpanding(this);
    }

    @Override
    Runnable createFailureTask() {
        return new TrackInfoFailureRunnable(this);
    }

    @Override
    Runnable createShowTask(AudioItem item) {
        return new ShowTrackInfoRunnable(this, item);
    }

    @Override
    DataLoader.LoadCallback createLoadCallback(AudioItem item) {
        return new TrackLoadCallback(this, item);
    }

    @Override
    TrackInfoListener createTrackInfoListener(AudioItem item) {
        return new TrackInfoWithGenreCallback(this, item);
    }

    @Override
    String getLastLoadError() {
        // Returns whatever lastError holds at the time of the call, which is null until something
        // sets it.
        return lastError;
    }

    @Override
    void appendTrackInfo(StringBuilder message) {
        // Writes six fields in call order (title, artist, album, genre, comment, location), each
        // under its string-resource label. A field never set is passed as null, and appendField
        // decides how that shows.
        appendField(message, R.string.label_title, infoTitle);
        appendField(message, R.string.label_artist, infoArtist);
        appendField(message, R.string.label_album, infoAlbum);
        appendField(message, R.string.label_genre, infoGenre);
        appendField(message, R.string.label_comment, infoComment);
        appendField(message, R.string.label_location, infoLocation);
    }
}
