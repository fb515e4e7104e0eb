/*
 * Shows the track info dialog for an item using only its title and location: it closes the
 * progress dialog, cancels and forgets pending track info work, blanks the other fields, and
 * replaces any open info dialog.
 */
package com.elvovex.gudang_lagu_dangdut_lawas;

final class ShowTrackDialogTask implements Runnable {
	final Audioplayer_1579958956_0cea68a19d outer;

	final AudioItem item;

	ShowTrackDialogTask(Audioplayer_1579958956_0cea68a19d audioplayer, AudioItem audioItem) {
		outer = audioplayer;
		item = audioItem;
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
		outer.infoLocation = item.location;
		outer.removeTrackInfoDialog();
		outer.trackInfoShown = true;
		outer.showDialog(AudioPlayerActivity.DIALOG_TRACK_INFO);
	}
}
