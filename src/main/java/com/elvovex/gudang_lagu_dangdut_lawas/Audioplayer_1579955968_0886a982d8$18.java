package com.elvovex.gudang_lagu_dangdut_lawas;

/**
 * Shows track info with only the item's title and location, leaving the other fields blank.
 */
final class ShowTrackInfoRunnable implements Runnable {

	final AudioItem item;
	final Audioplayer_1579955968_0886a982d8 outer;

	ShowTrackInfoRunnable(Audioplayer_1579955968_0886a982d8 outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);
		Audioplayer_1579955968_0886a982d8.access$5300(outer);
		Audioplayer_1579955968_0886a982d8.access$5500(outer);
		outer.infoTitle = item.title;
		outer.infoArtist = "";
		outer.infoAlbum = "";
		outer.infoGenre = "";
		outer.infoComment = "";
		outer.infoLocation = item.location;
		Audioplayer_1579955968_0886a982d8.access$5100(outer);
		outer.trackInfoShown = true;
		outer.showDialog(2);
	}

}
