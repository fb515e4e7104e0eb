/*
 * Ends a failed track info lookup by closing the player's progress dialog and showing the
 * unable_to_get_track_info message as a long toast.
 */
package com.elvovex.gudang_lagu_dangdut_lawas;

import android.widget.Toast;

final class TrackInfoFailureTask implements Runnable {
	final Audioplayer_1579958956_0cea68a19d outer;

	TrackInfoFailureTask(Audioplayer_1579958956_0cea68a19d audioplayer) {
		outer = audioplayer;
	}

	@Override
	public final void run() {
		outer.removeDialog(AudioPlayerActivity.DIALOG_PROGRESS);
		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
