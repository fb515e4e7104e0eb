/*
 * Runnable that closes the progress dialog, stops pending track-info work and shows the track-info
 * dialog with only the item's title and location, blanking the artist, album, year and comment
 * fields.
 */
package com.elvovex.gudang_lagu_dangdut_lawas;

final class ShowTrackPathTask implements Runnable {
	final Audioplayer_1579959000_79f74426c4 outer;
	final AudioItem item;

	ShowTrackPathTask(Audioplayer_1579959000_79f74426c4 outer, AudioItem item) {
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
	    outer.infoYear = "";
	    outer.infoComment = "";
	    outer.infoPath = item.location;
	    
	    outer.removeTrackInfoDialog();
	    outer.showingInfo = true;
	    outer.showDialog(AudioPlayerActivity.DIALOG_TRACK_INFO);
	}
}
