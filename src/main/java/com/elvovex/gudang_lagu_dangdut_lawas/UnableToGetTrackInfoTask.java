/*
 * A Runnable for a failed lookup: it closes the progress dialog and shows a long toast with the
 * unable-to-get-track-info message instead of the track-info dialog.
 */
package com.elvovex.gudang_lagu_dangdut_lawas;

import android.widget.Toast;

final class UnableToGetTrackInfoTask implements Runnable {
    final Audioplayer_1579959034_3879bb0634 player;

    UnableToGetTrackInfoTask(Audioplayer_1579959034_3879bb0634 audioplayer) {
        player = audioplayer;
    }

    @Override
    public final void run() {
        player.removeDialog(AudioPlayerActivity.DIALOG_PROGRESS);
        Toast.makeText(player, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
