/*
 * Runnable that shows the track info dialog for an item with only its title and location, first
 * removing the progress dialog, cancelling pending track info work and blanking artist, album,
 * genre and comment.
 */
package com.elvovex.gudang_lagu_dangdut_lawas;

final class ShowTrackInfoRunnable implements Runnable {

	final AudioItem item;
	final Audioplayer_1579955968_0886a982d8 outer;

	ShowTrackInfoRunnable(Audioplayer_1579955968_0886a982d8 outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void run() {
		outer.removeDialog(AudioPlayerActivity.DIALOG_PROGRESS);
		outer.cancelTrackInfoWork();
		outer.forgetTrackInfoItem();
		outer.infoTitle = item.title;
		outer.infoArtist = "";
		outer.infoAlbum = "";
		outer.infoGenre = "";
		outer.infoComment = "";
		outer.infoLocation = item.location;
		outer.removeTrackInfoDialog();
		// Set before showDialog so the dialog is marked as shown once it opens.
		outer.trackInfoShown = true;
		outer.showDialog(AudioPlayerActivity.DIALOG_TRACK_INFO);
	}

}
