/*
 * Fills the player's track info fields from a TrackInfo result and opens the track info dialog,
 * after removing the progress dialog and any earlier info dialog. Title and location always come
 * from the item.
 */
package com.elvovex.gudang_lagu_dangdut_lawas;

final class TrackInfoWithGenreCallback implements TrackInfoListener {

	final AudioItem item;
	final Audioplayer_1579955968_0886a982d8 outer;

	TrackInfoWithGenreCallback(Audioplayer_1579955968_0886a982d8 outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		outer.removeDialog(AudioPlayerActivity.DIALOG_PROGRESS);
		outer.cancelTrackInfoWork();
		outer.infoTitle = item.title;
		// A null result still opens the dialog, with artist, album and genre blanked so no values
		// from an earlier track remain.
		if (trackInfo != null) {
			outer.infoArtist = trackInfo.artist;
			outer.infoAlbum = trackInfo.album;
			outer.infoGenre = trackInfo.genre;
		} else {
			outer.infoArtist = "";
			outer.infoAlbum = "";
			outer.infoGenre = "";
		}
		outer.infoComment = "";
		outer.infoLocation = item.location;
		outer.removeTrackInfoDialog();
		outer.trackInfoShown = true;
		outer.forgetTrackInfoItem();
		outer.showDialog(AudioPlayerActivity.DIALOG_TRACK_INFO);
	}

}
