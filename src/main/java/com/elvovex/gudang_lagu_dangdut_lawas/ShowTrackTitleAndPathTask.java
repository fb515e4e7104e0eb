/*
 * A Runnable that shows the track-info dialog with only the item's title and path, with artist,
 * album, year and genre all set to empty strings.
 */
package com.elvovex.gudang_lagu_dangdut_lawas;

final class ShowTrackTitleAndPathTask implements Runnable {
    final Audioplayer_1579959034_3879bb0634 player;
    final AudioItem item;

    ShowTrackTitleAndPathTask(Audioplayer_1579959034_3879bb0634 audioplayer, AudioItem audioItem) {
        player = audioplayer;
        item = audioItem;
    }

    @Override
    public final void run() {

        player.removeDialog(AudioPlayerActivity.DIALOG_PROGRESS);
        player.cancelTrackInfoWork();

        // Unlike AudioItemTrackInfoListener, forgetTrackInfoItem is called here before the fields are set.
        player.forgetTrackInfoItem();

        player.trackTitle = item.title;
        player.trackArtist = "";
        player.trackAlbum = "";
        player.trackYear = "";
        player.trackGenre = "";
        player.trackPath = item.location;
        // As in the listener, the previous track-info dialog is removed and the showing flag is
        // set before the dialog is shown.
        player.removeTrackInfoDialog();
        player.showingTrackInfo = true;
        player.showDialog(AudioPlayerActivity.DIALOG_TRACK_INFO);
    }
}
