/*
 * Runnable that removes the progress dialog and shows a long toast saying the track info could not
 * be obtained.
 */
package com.elvovex.gudang_lagu_dangdut_lawas;

import android.widget.Toast;

final class TrackInfoFailureRunnable implements Runnable {

	final Audioplayer_1579955968_0886a982d8 outer;

	TrackInfoFailureRunnable(Audioplayer_1579955968_0886a982d8 outer) {
		this.outer = outer;
	}

	@Override
	public final void run() {
		outer.removeDialog(AudioPlayerActivity.DIALOG_PROGRESS);
		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

}
