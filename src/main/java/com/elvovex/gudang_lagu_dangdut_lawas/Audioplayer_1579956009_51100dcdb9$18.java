package com.elvovex.gudang_lagu_dangdut_lawas;

final class Audioplayer_1579956009_51100dcdb9$18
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
        outer.infoTitle = item.title;
        outer.infoArtist = "";
        outer.infoAlbum = "";
        outer.infoYear = "";
        outer.infoComment = "";
        outer.infoSource = item.location;
        outer.removeTrackInfoDialog();
        outer.trackInfoLoaded = true;
        outer.showDialog(AudioPlayerActivity.DIALOG_TRACK_INFO);
    }

    Audioplayer_1579956009_51100dcdb9$18(Audioplayer_1579956009_51100dcdb9 activity, AudioItem item1)
    {
        outer = activity;
        item = item1;
    }
}
