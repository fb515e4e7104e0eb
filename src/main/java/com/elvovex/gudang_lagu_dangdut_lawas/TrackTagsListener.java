/*
 * Fills the activity's track-info fields for one item from a tag lookup and shows the info dialog;
 * the title and source always come from the item itself.
 */
package com.elvovex.gudang_lagu_dangdut_lawas;

final class TrackTagsListener
    implements TrackInfoListener
{
    final Audioplayer_1579956009_51100dcdb9 outer;
    final AudioItem item;

    @Override
    public final void onTrackInfo(TrackInfo info)
    {
        outer.removeDialog(AudioPlayerActivity.DIALOG_PROGRESS);
        outer.cancelTrackInfoWork();
        outer.infoTitle = item.title;
        // A null result leaves artist, album and year empty instead of keeping values from an
        // earlier track.
        if(info != null)
        {
            outer.infoArtist = info.artist;
            outer.infoAlbum = info.album;
            outer.infoYear = info.year;
        } else
        {
            outer.infoArtist = "";
            outer.infoAlbum = "";
            outer.infoYear = "";
        }
        outer.infoComment = "";
        outer.infoSource = item.location;
        outer.removeTrackInfoDialog();
        outer.trackInfoLoaded = true;
        // Here the pending item is forgotten only after the fields are filled, just before the
        // dialog is shown.
        outer.forgetTrackInfoItem();
        outer.showDialog(AudioPlayerActivity.DIALOG_TRACK_INFO);
    }

    TrackTagsListener(Audioplayer_1579956009_51100dcdb9 activity, AudioItem audioItem)
    {
        outer = activity;
        item = audioItem;
    }
}
