package com.elvovex.gudang_lagu_dangdut_lawas;

/**
 * Shows the info dialog with only the item's title and location, clearing the fields that need
 * track details.
 */
final class ShowTrackDialogTask implements Runnable {
	final Audioplayer_1579958956_0cea68a19d outer;

	final AudioItem item;

	ShowTrackDialogTask(Audioplayer_1579958956_0cea68a19d audioplayer_1579958956_0cea68a19d, AudioItem ai) {
		outer = audioplayer_1579958956_0cea68a19d;
		item = ai;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);
		Audioplayer_1579958956_0cea68a19d.access$5300(outer);
		Audioplayer_1579958956_0cea68a19d.access$5500(outer);
		outer.infoTitle = item.title;
		outer.infoArtist = "";
		outer.infoAlbum = "";
		outer.infoYear = "";
		outer.infoComment = "";
		outer.infoLocation = item.location;
		Audioplayer_1579958956_0cea68a19d.access$5100(outer);
		outer.trackInfoShown = true;
		outer.showDialog(2);
	}
}
