/*
 * Attaches the shared player activity to one playlist manager. It passes that manager's class and
 * action prefix, EXTRA_PREFIX and the four track resource arrays to the superclass. The
 * load-intent, current-playlist and saving checks each forward to a static method of the manager.
 * The factory methods create a new task, callback or listener holding this activity, plus the
 * track where given, so they act on this instance.
 */
package com.elvovex.gudang_lagu_dangdut_lawas;

import android.content.Intent;

/**
 * Lists the playlist of {@link Audioplayer_1579959000_79f74426c4_PlaylistManager}.
 */
public class Audioplayer_1579959000_79f74426c4 extends AudioPlayerActivity {
    /**
     * This class never assigns these package-private fields, so they read null and false until
     * another package class sets them, for instance an object built below with this activity.
     */
    String lastError;
    String infoTitle;
    String infoArtist;
    String infoAlbum;
    String infoYear;
    String infoComment;
    String infoPath;
    boolean showingInfo;

    public Audioplayer_1579959000_79f74426c4() {
        super(Audioplayer_1579959000_79f74426c4_PlaylistManager.class,
                Audioplayer_1579959000_79f74426c4_PlaylistManager.getActionPrefix(), EXTRA_PREFIX,
                R.array.audioplayer_1579959000_files, R.array.audioplayer_1579959000_titles,
                R.array.audioplayer_1579959000_descriptions, R.array.audioplayer_1579959000_track_types);
    }

    @Override
    Intent createLoadIntent(String filename) {
        return Audioplayer_1579959000_79f74426c4_PlaylistManager.createLoadIntent(this, filename);
    }

    @Override
    Playlist getCurrentPlaylist() {
        return Audioplayer_1579959000_79f74426c4_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setCurrentPlaylist(Playlist playlist) {
        Audioplayer_1579959000_79f74426c4_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    boolean isSavingOrExpanding() {
        return Audioplayer_1579959000_79f74426c4_PlaylistManager.isSavingOrExpanding(this);
    }

    @Override
    Runnable createFailureTask() {
        return new TrackInfoErrorTask(this);
    }

    @Override
    Runnable createShowTask(AudioItem item) {
        return new ShowTrackPathTask(this, item);
    }

    @Override
    DataLoader.LoadCallback createLoadCallback(AudioItem item) {
        return new StreamResultCallback(this, item);
    }

    @Override
    TrackInfoListener createTrackInfoListener(AudioItem item) {
        return new TrackInfoFieldsListener(this, item);
    }

    @Override
    String getLastLoadError() {
        // Hands back lastError as is, which is null until something assigns it.
        return lastError;
    }

    @Override
    void appendTrackInfo(StringBuilder message) {
        // Emits title, artist, album, year, comment, then infoPath under the location label. The
        // call order is the message order, and unset fields arrive at appendField as null.
        appendField(message, R.string.label_title, infoTitle);
        appendField(message, R.string.label_artist, infoArtist);
        appendField(message, R.string.label_album, infoAlbum);
        appendField(message, R.string.label_year, infoYear);
        appendField(message, R.string.label_comment, infoComment);
        appendField(message, R.string.label_location, infoPath);
    }
}
