/*
 * Runnable that closes the progress dialog and shows a long toast saying track info could not be
 * obtained.
 */
package com.elvovex.gudang_lagu_dangdut_lawas;

import android.widget.Toast;

final class TrackInfoErrorTask implements Runnable {
	final Audioplayer_1579959000_79f74426c4 outer;

	TrackInfoErrorTask(Audioplayer_1579959000_79f74426c4 outer) {
		this.outer = outer;
	}

	@Override
	public final void run() {
	    outer.removeDialog(AudioPlayerActivity.DIALOG_PROGRESS);
	    Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
