/*
 * Takes the metadata result for one item, clears the progress dialog and the pending lookup,
 * copies the title, path and metadata into the player's track fields, then shows the track-info
 * dialog built from them.
 */
package com.elvovex.gudang_lagu_dangdut_lawas;

final class AudioItemTrackInfoListener implements TrackInfoListener {
    final Audioplayer_1579959034_3879bb0634 player;
    final AudioItem item;

    AudioItemTrackInfoListener(Audioplayer_1579959034_3879bb0634 audioplayer, AudioItem audioItem) {
        player = audioplayer;
        item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {

        player.removeDialog(AudioPlayerActivity.DIALOG_PROGRESS);

        player.cancelTrackInfoWork();

        player.trackTitle = item.title;
        // A null result leaves artist, album and year as empty strings rather than null, and genre
        // is blanked in both cases.
        if (trackInfo == null) {
            player.trackArtist = "";
            player.trackAlbum = "";
            player.trackYear = "";
        } else {
            player.trackArtist = trackInfo.artist;
            player.trackAlbum = trackInfo.album;
            player.trackYear = trackInfo.year;
        }
        player.trackGenre = "";
        player.trackPath = item.location;

        player.removeTrackInfoDialog();
        player.showingTrackInfo = true;

        player.forgetTrackInfoItem();
        player.showDialog(AudioPlayerActivity.DIALOG_TRACK_INFO);

    }
}
