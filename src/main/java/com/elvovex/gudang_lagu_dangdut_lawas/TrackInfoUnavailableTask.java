/*
 * Dismisses the progress dialog and shows a long toast saying the track info could not be got.
 */
package com.elvovex.gudang_lagu_dangdut_lawas;

import android.widget.Toast;

final class TrackInfoUnavailableTask
    implements Runnable
{
    final Audioplayer_1579956009_51100dcdb9 outer;

    @Override
    public final void run()
    {
        outer.removeDialog(AudioPlayerActivity.DIALOG_PROGRESS);
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    TrackInfoUnavailableTask(Audioplayer_1579956009_51100dcdb9 activity)
    {
        outer = activity;
    }
}
