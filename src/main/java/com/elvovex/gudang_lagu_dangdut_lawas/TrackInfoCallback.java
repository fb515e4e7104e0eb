/*
 * Receives track details for one item and shows them in the player's track info dialog. It closes
 * the progress dialog, stops the lookup, and fills artist, album and year from the result or
 * blanks them when it is null. The item is forgotten only after the fields are set, just before
 * the dialog opens.
 */
package com.elvovex.gudang_lagu_dangdut_lawas;

final class TrackInfoCallback implements TrackInfoListener {
	final Audioplayer_1579958956_0cea68a19d outer;

	final AudioItem item;

	TrackInfoCallback(Audioplayer_1579958956_0cea68a19d audioplayer, AudioItem audioItem) {
		outer = audioplayer;
		item = audioItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		outer.removeDialog(AudioPlayerActivity.DIALOG_PROGRESS);
		outer.cancelTrackInfoWork();
		outer.infoTitle = item.title;
		if (trackInfo != null) {
			outer.infoArtist = trackInfo.artist;
			outer.infoAlbum = trackInfo.album;
			outer.infoYear = trackInfo.year;
		} else {
			outer.infoArtist = "";
			outer.infoAlbum = "";
			outer.infoYear = "";
		}
		outer.infoComment = "";
		outer.infoLocation = item.location;
		outer.removeTrackInfoDialog();
		outer.trackInfoShown = true;
		outer.forgetTrackInfoItem();
		outer.showDialog(AudioPlayerActivity.DIALOG_TRACK_INFO);
	}
}
