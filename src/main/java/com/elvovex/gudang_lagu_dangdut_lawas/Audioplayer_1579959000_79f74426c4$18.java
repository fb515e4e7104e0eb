package com.elvovex.gudang_lagu_dangdut_lawas;

/**
 * This runnable shows dialog 2 with only the item's title and path, clearing the other info
 * fields.
 */
final class Audioplayer_1579959000_79f74426c4$18 implements Runnable {
	final Audioplayer_1579959000_79f74426c4 outer;
	final AudioItem item;

	Audioplayer_1579959000_79f74426c4$18(Audioplayer_1579959000_79f74426c4 outer, AudioItem item) {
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
	    outer.infoDetails = "";
	    outer.infoExtra = "";
	    outer.infoPath = item.location;
	    
	    outer.removeTrackInfoDialog();
	    outer.showingInfo = true;
	    outer.showDialog(AudioPlayerActivity.DIALOG_TRACK_INFO);
	}
}
