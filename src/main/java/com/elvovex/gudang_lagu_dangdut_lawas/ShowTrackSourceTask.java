/*
 * Shows the track info dialog for one item with only its title and location filled in, after
 * dismissing the progress dialog and dropping any pending track-info work.
 */
package com.elvovex.gudang_lagu_dangdut_lawas;

final class ShowTrackSourceTask
    implements Runnable
{
    final Audioplayer_1579956009_51100dcdb9 outer;
    final AudioItem item;

    @Override
    public final void run()
    {
        outer.removeDialog(AudioPlayerActivity.DIALOG_PROGRESS);
        outer.cancelTrackInfoWork();
        outer.forgetTrackInfoItem();
        // Artist, album, year and comment are blanked so values from an earlier track do not show.
        outer.infoTitle = item.title;
        outer.infoArtist = "";
        outer.infoAlbum = "";
        outer.infoYear = "";
        outer.infoComment = "";
        outer.infoSource = item.location;
        // Fields are set before the old info dialog is removed and the new one shown, so the
        // dialog carries this item's values.
        outer.removeTrackInfoDialog();
        outer.trackInfoLoaded = true;
        outer.showDialog(AudioPlayerActivity.DIALOG_TRACK_INFO);
    }

    ShowTrackSourceTask(Audioplayer_1579956009_51100dcdb9 activity, AudioItem audioItem)
    {
        outer = activity;
        item = audioItem;
    }
}
